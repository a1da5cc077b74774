/*
 * Shows a reader's book pages in one or two pagers and runs an audio toolbar that tracks and
 * drives chapter playback. setPlaybackState is the hub: it runs on the main thread, turns a
 * requested state into one that fits whether a player exists and whether audio can play, stores
 * that in the PlaybackManager and shows, hides or animates the audio panel and controls to match.
 * Playback begins in showAndInitialisePlayer or playAudioFile, which resolve audio and may
 * download it through startAudioRequest; downloads report back through applyAudioResult.
 * startPlaybackItem sets PLAYING and starts a PlaybackTicker thread that posts timed messages, and
 * stopAudioPlayback or stopAllPlayback pause and return to PAUSED. The autoAdvance and
 * audioFocusLost flags are shared between the state updates, the toolbar animation and the
 * lifecycle callbacks.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.adapters.BookPagerAdapter;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import app.model2.MotionType;
import audio.download.AudioRequest;
import audio.download.DownloadCallback;
import app.audio.OnAudioEventListener;
import audio.download.PlaybackManager;
import audio.download.Player;
import app.files.Downloadable;
import app.files.StringUtils;
import app.layout.LayoutMode;
import app.media.VideoItem;
import app.net.NetworkUtils;
import app.panel.PanelState;
import app.player.AudioPlayer;
import app.player.FileRequest;
import app.player.PlayState;
import app.player.PlayerErrorHandler;
import app.playlist.PlaylistSection;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ChapterAudio;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.publication.VerseWriter;
import app.main.LayoutIds;
import search.MatchInfo;
import app.source.AudioSource;
import app.style.ColorUtils;
import app.tasks.AudioEvent;
import app.tasks.DownloadTask;
import app.widgets.AudioToolbar;
import app.widgets.Callback;
import app.widgets.FileCallback;
import app.widgets.ValueSlider;

public class AudioPlayerFragment extends BaseEditorFragment implements CustomViewPager.OnScrollChangedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Panel state that tryPlayBook applies when the audio info panel is visible.
     */
    private PanelState audioBar;
    private Publication publication;
    private String bookId;
    private View topBar;
    private View separatorView;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private BookPagerAdapter firstController;
    private LinearLayout contentLayout;
    private LinearLayout audioPanel;
    private LinearLayout controlsLayout;
    private TextView bookLabel;
    private long lastUpdateTime;
    private ValueSlider progressBar;
    private AppCompatImageButton closeButton;
    private View overlayView;
    private AppCompatImageButton bookmarksButton;
    /**
     * Holds the decimal text of the last value passed to setPositionText.
     */
    private String positionText;
    private AppCompatImageButton backButton;
    private AppCompatImageButton expandButton;
    private AppCompatImageButton prevButton2;
    private AppCompatImageButton forwardButton2;
    private AppCompatImageButton repeatButton2;
    private AppCompatImageButton extraButton2;
    private AppCompatImageButton menuButton;
    private TextView timeText;
    private LinearLayout progressLayout;
    private AudioToolbar audioToolbar;
    /**
     * Created on the first tryPlayBook call only, from the book passed then; its visibility
     * decides whether tryPlayBook opens the playback panel.
     */
    private PanelState audioInfo;
    private int selectedIndex = -1;
    private boolean firstLoad = true;
    /**
     * Compared with the mode given to setPlayerMode; a change releases the current player before
     * the new value is stored.
     */
    private int activePagerCount = 0;
    /**
     * The ticker running on its own thread, or null; startProgressTicker stops the old one before
     * making a new one, so it replaces rather than adds threads.
     */
    private PlaybackTicker playbackTicker = null;
    /**
     * Cleared whenever showAndInitialisePlayer gets past its feature check; when set,
     * applyThemeColors re-applies the track highlight through it.
     */
    private VerseWriter audioChangeListener = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private OnAudioEventListener audioEventListener = null;
    private PageView.OnSelectedTextListener selectedTextListener = null;
    /**
     * Bound to the main looper so setPlaybackState can re-post itself from background callbacks
     * such as download listeners.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean swipeBetweenBooks = false;
    /**
     * Index of the current page; refreshAdjacentPages refreshes the pages on either side of it.
     */
    private int currentIndex = 0;
    /**
     * True while the compact-mode bars count as hidden or auto-hiding: isToolbarVisible then
     * reports false even if the panel is VISIBLE, and animateToolbars only acts while it is true.
     * Every branch of setPlaybackState that shows the panel sets it back to false.
     */
    private boolean autoAdvance = false;
    private MatchInfo selectedLink = null;
    /**
     * Set true only for the duration of onCreateView and onConfigurationChanged; while set, a
     * PLAYING update in compact mode keeps the panel visible instead of animating the bars out.
     */
    private boolean audioFocusLost = false;
    /**
     * Exposed through isPlaybackPending; no code here assigns it, so it stays false unless set
     * elsewhere.
     */
    private boolean playbackPending = false;

    public void setPlaybackState(PlayState stateRaw) {
        // UI updates must run on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts with the raw state and returns at once, so the caller's thread never
            // touches views; the update happens later on the main looper.
            mainHandler.post(() -> setPlaybackState(stateRaw));
            return;
        }

        // Views may not exist yet or may already be torn down, so the update is dropped rather
        // than touching null views.
        if (!isViewReady()) return;

        PlaybackManager manager = getPlaybackManager();
        // A player only counts when the manager exists and reports itself active.
        boolean hasPlayer = manager != null && manager.isActive();
        PlayState state = stateRaw;

        Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
        updateToolbarVisibility();

        // With a book selected or in assistant mode the audio bar is always hidden, whatever the
        // state, and the manager's state is left unchanged because of the early return.
        if (hasSelectedBook() || isCurrentAssistant()) {
            if (hasAudioBar()) {
                audioPanel.setVisibility(View.GONE);
                autoAdvance = false;

                hideControls();
                if (controlsLayout != null) {
                    controlsLayout.setVisibility(View.GONE);
                }
            }
            return;
        }

        // The filled style forces the bar on and treats the player as present, so the state below
        // is not forced to OFF.
        if (!hasPlayer && isFilledStyle()) {
            showAudioBar();
            hasPlayer = true;
        }

        // Normalisation: no player gives OFF; playable audio keeps PLAYING and PREPARING and turns
        // any other value into PAUSED; unplayable audio gives NO_AUDIO. For example, OFF with an
        // active player and playable audio becomes PAUSED.
        if (!hasPlayer) {
            state = PlayState.OFF;
        } else if (isAudioPlayable()) {
            if (state != PlayState.PLAYING) {
                state = state != PlayState.PREPARING ? PlayState.PAUSED : PlayState.PREPARING;
            }
        } else {
            state = PlayState.NO_AUDIO;
        }

        if (manager != null) {
            // The normalised state is stored before the UI is updated, so later reads of the
            // manager's state match what the toolbar shows.
            manager.setState(state);
        }

        if (hasAudioBar()) {
            switch (state) {
                case PREPARING:
                    updatePlayIcon(PlayState.PREPARING);
                    break;
                case NO_AUDIO:
                case OFF:
                    // NO_AUDIO and OFF hide the panel and controls entirely with GONE, so they
                    // take no layout space.
                    audioPanel.setVisibility(View.GONE);
                    hideControls();
                    if (controlsLayout != null) {
                        controlsLayout.setVisibility(View.GONE);
                    }
                    break;
                case PAUSED:
                    audioPanel.setVisibility(View.VISIBLE);
                    // Clearing the animation cancels any pending slide-out left from a PLAYING
                    // state, so the paused bar stays on screen.
                    audioPanel.clearAnimation();

                    autoAdvance = false;
                    if (isFilledStyle()) {
                        showControls();
                    } else if (!isCompactMode()) {
                        onStopPlayback();
                    }

                    if (controlsLayout != null) {
                        controlsLayout.clearAnimation();
                        refreshTitle();
                        // Collapsed controls become INVISIBLE rather than GONE, so they keep their
                        // space in the layout.
                        if (isControlsCollapsed()) {
                            controlsLayout.setVisibility(View.INVISIBLE);
                        } else {
                            controlsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    updatePlayIcon(PlayState.PAUSED);
                    refreshControlsVisibility();
                    break;
                case PLAYING:
                    updatePlayIcon(PlayState.PLAYING);
                    // In compact mode a playing bar slides away, unless a create or configuration
                    // pass is running or the style is filled; then the panel stays shown and
                    // autoAdvance is cleared.
                    if (isCompactMode()) {
                        if (controlsLayout != null) {
                            refreshTitle();
                            if (isControlsCollapsed()) {
                                controlsLayout.clearAnimation();
                                controlsLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (!audioFocusLost && !isFilledStyle()) {
                            animateBarsOut(2500);
                        } else {
                            audioPanel.setVisibility(View.VISIBLE);
                            autoAdvance = false;
                        }
                    } else {
                        audioPanel.setVisibility(View.VISIBLE);
                        if (isFilledStyle()) {
                            showControls();
                        } else {
                            onStopPlayback();
                        }
                        refreshControlsVisibility();
                        autoAdvance = false;
                    }
                    break;
                default:
                    break;
            }

            // In compact mode the back and expand buttons are always opposites, chosen by whether
            // the controls are collapsed; requestLayout remeasures the panel after the visibility
            // changes.
            if (isCompactMode()) {
                boolean compactControls = isControlsCollapsed();
                setButtonVisible(backButton, compactControls);
                setButtonVisible(expandButton, !compactControls);
                audioPanel.requestLayout();
            }

            // These refreshes run for every state once an audio bar exists, OFF and NO_AUDIO
            // included.
            updateHighlight();
            updateRepeatControls();
            updateTitle();
            refreshMenu();
        }
    }

    @Override
    protected LinearLayout getRootLayout() {
        // topBar is the view inflated in onCreateView and must be a LinearLayout for this cast;
        // before inflation this returns null, which startProgressTicker checks for.
        return (LinearLayout) topBar;
    }

    @Override
    public int getScrollThreshold() {
        return 50;
    }

    /**
     * Applies a finished download only if it still matches the book (by reference) and chapter
     * number on screen; a stale result is ignored and the busy flag is left as is. A failed task
     * passes null to startAudioDownload.
     */
    protected void applyAudioResult(DownloadTask task) {
        if (task.getBook() == getCurrentBook() && task.getChapterNumber() == getCurrentChapter().getNumber()) {
            setBusy(false);
            startAudioDownload(task.isSuccessful() ? (AudioRequest) task.getResult() : null);
        }
    }

    public boolean isPlaybackPending() {
        return playbackPending;
    }

    /**
     * Checks run in order: audio must be enabled, then a connection is required; offline shows a
     * toast and drops to PAUSED, and only when online does it ask for download confirmation or
     * play directly.
     */
    public void requestAudioPlayback(AudioRequest file) {
        if (!this.isAudioEnabled()) {
            return;
        }

        Context context = this.requireContext();
        if (!NetworkUtils.isConnected(context)) {
            this.showToast(this.getLocalizedString("Audio_Download_Connect"));
            this.setPlaybackState(PlayState.PAUSED);
        } else if (this.isDownloadRequired()) {
            this.confirmAudioDownload(file);
        } else {
            this.startPlayback(file);
        }
    }

    /**
     * Routes toolbar actions: 100 opens the audio controller's menu when one exists, 101 and 102
     * go to requestPlay and requestResumePlay, and any other id is ignored.
     */
    public void handleToolbarAction(int actionId) {
        switch (actionId) {
            case 100:
                PageView fragment = getAudioController();
                if (fragment != null) {
                    fragment.showMenu();
                }
                break;
            case 101:
                requestPlay();
                break;
            case 102:
                requestResumePlay();
                break;
            default:
                break;
        }
    }

    /**
     * Setting the same mode again does nothing; a different mode releases the current player
     * first, so no player outlives the mode it was created under.
     */
    public void setPlayerMode(int mode) {
        if (this.activePagerCount != mode) {
            releasePlayer();
            this.activePagerCount = mode;
        }
    }

    public void showPlayer() {
        showAndInitialisePlayer(false);
    }

    public void setPositionText(int position) {
        this.positionText = Integer.toString(position);
    }

    /**
     * Clears panels, then the pending selection, then resets the current page with false.
     */
    public void resetPlayerViews() {
        clearPanels();
        clearPendingSelection();
        setCurrentPage(false);
    }

    @Override
    public void applyThemeColors() {
        // Page background comes from preferences, with opaque white 0xFFFFFFFF given as the
        // fallback; the top bar uses the fragment's own background colour instead.
        int pageBack = ColorUtils.parseColor(getPrefs().getPageBackgroundColor(), 0xFFFFFFFF);
        this.topBar.setBackgroundColor(getBackgroundColor());
        this.primaryPager.setBackgroundColor(pageBack);
        // The second pager is optional, so it is null-checked before its colour is set.
        if (this.secondaryPager != null) {
            this.secondaryPager.setBackgroundColor(pageBack);
        }
        applyBackgroundColor();
        hideSeparator();
        applyBarColors();
        applyTabColors();

        applyPageStyleAll();
        applyTabsSafe();

        PageView fragment = this.getUpperFragment();
        if (fragment != null) {
            fragment.applyThemeColors();
        }
        fragment = this.getLowerFragment();
        if (fragment != null) {
            fragment.applyThemeColors();
        }

        // Read into a local before the null check; the highlight is re-applied with 0 so the
        // current track stays marked after the colour change.
        VerseWriter listener = this.audioChangeListener;
        if (listener != null) {
            showTrackHighlight(listener, 0);
        }

        refreshPagerColors(this.primaryPager);
        refreshPagerColors(this.secondaryPager);
        updateSelectionState();
    }

    public void refreshPagers() {
        PageView fragment = this.getUpperFragment();
        if (fragment != null) {
            fragment.refresh();
        }

        fragment = this.getLowerFragment();
        if (fragment != null) {
            fragment.refresh();
        }

    }

    /**
     * One pager-position preference is sent to the pages and to both pagers so they stay
     * consistent.
     */
    public void applyPagerSettings() {
        int layoutMode = getPrefs().getPagerPosition();
        notifyPages(layoutMode);
        applyPagerPosition(this.primaryPager, layoutMode);
        applyPagerPosition(this.secondaryPager, layoutMode);
    }

    /**
     * Delegates to the audio controller page when one exists; otherwise nothing happens.
     */
    public void releasePlayer() {
        PageView pageLoader = this.getAudioController();
        if (pageLoader != null) {
            pageLoader.releasePlayer();
        }

    }

    /**
     * The link is always shown; the delayed section selection happens only in two-pane layout when
     * that layout's features include "link".
     */
    public void openLinkedPlayer(MatchInfo link, String filePath) {
        showLink(link);
        if (getLayoutMode() == LayoutMode.TWO_PANE && getPrefs().getLayoutSettings().get(LayoutMode.TWO_PANE).getFeatures().has("link")) {
            selectSectionDelayed(link, filePath);
        }
    }

    /**
     * Starts player request 1 only when WebM is supported and feature 207 is enabled; otherwise
     * the call is silently ignored.
     */
    public void requestPlay() {
        if (this.checkWebmSupported() && this.getFeatureGate().isEnabled(207)) {
            this.startPlayerRequest(1);
        }
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        this.refreshMarkerPosition();
    }

    /**
     * Starts a download with a fresh callback per request. Location failure, cancel and failure
     * all reset audio state and drop to PAUSED, and only location failure also shows an error;
     * completion goes through applyAudioResult, which drops results for a chapter no longer on
     * screen.
     */
    protected void startAudioRequest(final Downloadable file, boolean discovery) {
        DownloadCallback listener = new DownloadCallback() {
            @Override
            public void onLocationFailed(DownloadTask audio) {
                AudioPlayerFragment.this.resetAudioState();
                AudioPlayerFragment.this.setPlaybackState(PlayState.PAUSED);
                AudioPlayerFragment.this.showError(AudioPlayerFragment.this.getLocalizedString("Audio_Fail_DBT_Location"));
            }

            @Override
            public void onCancelled(Downloadable video) {
                AudioPlayerFragment.this.resetAudioState();
                AudioPlayerFragment.this.setPlaybackState(PlayState.PAUSED);
            }

            @Override
            public void onStarted(Downloadable file) {
                // Reaches the page-style helper through a static accessor, passing this fragment
                // explicitly because the call sits inside the anonymous callback.
                AudioPlayerFragment.applyPageStyle(AudioPlayerFragment.this, file);
            }

            @Override
            public void onCompleted(DownloadTask audio) {
                AudioPlayerFragment.this.applyAudioResult(audio);
            }

            @Override
            public void onProgress(Downloadable audio) {
                AudioPlayerFragment.this.setDownloadProgress(audio.getProgress());
            }

            @Override
            public void onFailed(Downloadable attachment) {
                AudioPlayerFragment.this.resetAudioState();
                AudioPlayerFragment.this.setPlaybackState(PlayState.PAUSED);
            }
        };
        // With discovery set, the book selection is shown before the download is queued.
        if (discovery) {
            this.showBookSelection(file);
        }

        getDownloadManager().download(file, listener);
    }

    public void clearPlayerState() {
        PageView pageLoader = this.getAudioController();
        if (pageLoader != null) {
            pageLoader.clearSelection();
        }

    }

    public void updateViewPagers() {
        PageView fragment = this.getUpperFragment();
        if (fragment != null) {
            fragment.updateViews();
        }

        fragment = this.getLowerFragment();
        if (fragment != null) {
            fragment.updateViews();
        }

    }

    public void setPlayerHidden() {
        PageView pageLoader = this.getAudioController();
        if (pageLoader != null) {
            pageLoader.hidePlayer();
        }

    }

    /**
     * Unlike requestAudioPlayback, being offline here only shows a toast and leaves the playback
     * state alone.
     */
    public void playSearchResult(VideoItem video) {
        if (isAudioEnabled()) {
            if (NetworkUtils.isConnected(requireContext())) {
                confirmVideoDownload(video);
            } else {
                showToast(getLocalizedString("Audio_Download_Connect"));
            }
        }
    }

    /**
     * Pauses without releasing the session, unlike stopAllPlayback. Refresh and ticker stop first
     * so no tick or refresh runs against a paused player. The primary player is paused only if it
     * is playing, the secondary only while the fragment's state is PLAYING; then the
     * repeat-selection wait flag and selection are cleared.
     */
    public void stopAudioPlayback() {
        this.cancelScheduledRefresh();

        stopProgressTicker();

        AudioPlayer player = this.getPrimaryPlayer();
        if (PlaybackManager.isPlaying(player)) {
            player.pause();
        }

        player = this.getSecondaryPlayer();
        if (player != null && this.getPlayState() == PlayState.PLAYING) {
            player.pause();
        }

        this.getSettingsStore().putBoolean("repeat-selection-waiting", false);
        this.clearRepeatSelection();
        this.setPlaybackState(PlayState.PAUSED);
        this.updateTransition(PlayState.PAUSED);

    }

    public void cancelPlayerSession() {
        PageView pageLoader = this.getAudioController();
        if (pageLoader != null) {
            pageLoader.cancelSession();
        }

    }

    /**
     * Without an audio bar this is false. In compact mode a VISIBLE panel counts as shown only
     * while autoAdvance is false, because the panel keeps VISIBLE while it is animated off screen.
     */
    public boolean isToolbarVisible() {
        boolean visible = false;
        if (hasAudioBar()) {
            visible = this.audioPanel.getVisibility() == View.VISIBLE;
            if (visible && this.isCompactMode()) {
                return !this.autoAdvance;
            }
        }
        return visible;
    }

    /**
     * Same gate as requestPlay, but with feature 208 and player request 2.
     */
    public void requestResumePlay() {
        if (checkWebmSupported() && getFeatureGate().isEnabled(208)) {
            startPlayerRequest(2);
        }
    }

    /**
     * Refreshes the upper fragment's page and then the pages on either side of currentIndex.
     */
    public void refreshAdjacentPages() {
        PageView fragment = this.getUpperFragment();
        if (fragment != null) {
            fragment.refreshPage();
        }

        this.refreshPageAt(this.currentIndex - 1);
        this.refreshPageAt(this.currentIndex + 1);
    }

    /**
     * Always releases the player, hides the bar and closes other panels first. With no chapter
     * audio for the current segment, playback ends. Otherwise the feature gate decides; if it
     * refuses, nothing more happens. Streamed audio goes through the manager and a ready callback,
     * which is the only path that uses start; other audio is played at once.
     */
    public void showAndInitialisePlayer(boolean start) {
        final ScriptureReader reader = getScriptureReader();

        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.fromBoolean(start));

        releasePlayer();
        hideAudioBar();
        closeOtherPanels();
        final BookPosition playlist = getCurrentSegment();
        // Captured as final because the ready callback below needs it after this method returns.
        final Chapter chapter = playlist.getChapter();
        final ChapterAudio chapterAudio = findSection(playlist);

        if (chapterAudio == null) {
            endPlayback();
        } else {
            Asset asset = getAudioAsset(chapterAudio);
            AssetKind assetType = asset != null ? asset.getKind() : AssetKind.NONE;

            // Picks the second feature id: 502 when the audio source preference is MEDIA_STORE and
            // the reader uses local audio, 500 for every other combination.
            int featureId = getPrefs().getAudioSource() == AudioSource.MEDIA_STORE && getScriptureReader().isLocalAudio() ? 502 : 500;

            if (getFeatureGate().isAllowed(getScriptureReader(), asset, 201, featureId)) {
                // FCBH audio needs a file id from the data source; it is written to the audio file
                // only when one is found, so an existing id is never overwritten with null.
                if (assetType == AssetKind.FCBH) {
                    Bible section = getCurrentSection();
                    String fileId = getDataSource().getFileId(section, playlist);

                    if (fileId != null) {
                        chapterAudio.getAudioFile().setFileId(fileId);
                    }
                }

                // Unavailable audio is prefetched for this position before playback is set up.
                if (!chapterAudio.isAvailable()) {
                    this.getDownloadManager().prefetch(playlist);
                }

                this.audioChangeListener = null;
                // With streaming enabled, segment audio is cleared only when the chapter is not
                // downloaded; without streaming, only when the audio is available.
                if (reader.isStreamingEnabled()) {
                    if (!chapterAudio.isDownloaded()) {
                        this.clearSegmentsAudio();
                    }
                } else if (chapterAudio.isAvailable()) {
                    this.clearSegmentsAudio();
                }

                PlaybackManager manager = this.getPlaybackManager();
                manager.reset();

                if (chapterAudio.isStreamed()) {
                    // PREPARING is shown only when the caller asked to start, so a plain
                    // showPlayer call does not show a loading state.
                    if (start) {
                        this.setPlaybackState(PlayState.PREPARING);
                    }

                    this.clearPlayerHidden(chapterAudio);
                    Callback ready = new Callback() {
                        @Override
                        public void onReady() {
                            AudioPlayerFragment.startFrom(AudioPlayerFragment.this, chapter, start);
                        }
                    };
                    // The method returns after handing off the manager's current item and the
                    // callback; startFrom runs only when onReady fires.
                    prepareOrRun(manager.getCurrentItem(), ready);
                    return;
                }

                playChapterAudio(chapterAudio);
            }

        }
    }

    @Override
    protected boolean hasBorder() {
        boolean border;
        border = false;
        if (this.getLayoutMode() == LayoutMode.TWO_PANE) {
            border = this.getScriptureReader().showBorder();
        }

        return border;
    }

    /**
     * A null or empty fileName, or one the reader cannot resolve, makes this do nothing beyond the
     * optional toolbar refresh. A resolved file releases the current session before a new request
     * is sent to findAudioFile.
     */
    public void playAudioFile(final String fileName, final AudioPlayer.PlaybackListener listener, final boolean reset) {
        final BookPosition playlist = this.getCurrentSegment();
        AudioFile info = null;

        if (reset) {
            this.updateToolbarVisibility();
        }

        if (StringUtils.isNotEmpty(fileName)) {
            info = this.getScriptureReader().getAudioFile(fileName, playlist.getPublication());
        }

        if (info != null) {
            this.releaseSession();
            final FileCallback listener2 = new FileCallback() {
                @Override
                public void onSelected(FileRequest request) {
                    AudioPlayerFragment.this.setPlayerSource(request.getAudioFile().getTitle());
                }

                @Override
                public void onLoaded(final FileRequest request) {
                    // Builds a fresh AudioPlayer and a session Player wrapping it for each loaded
                    // file; the player starts itself as soon as it is prepared.
                    final AudioPlayer player = AudioPlayerFragment.createPlayer(AudioPlayerFragment.this, reset);
                    final Player player2 = AudioPlayerFragment.createSessionPlayer(AudioPlayerFragment.this, player);

                    player2.setSource(request.getAudioFile());
                    player.setStateListener(new AudioPlayer.StateListener() {
                        @Override
                        public void onPrepared(AudioPlayer audioPlayer) {
                            audioPlayer.start();
                        }

                        @Override
                        public void onError(AudioPlayer audioPlayer, int code, String message) {
                            // Here this is the anonymous StateListener, not the fragment.
                            PlayerErrorHandler.handle(this, audioPlayer, code, message);
                        }
                    });
                    // The caller's listener is wrapped rather than set directly before the
                    // session's player is attached.
                    player.setPlaybackListener(AudioPlayerFragment.wrapPlayerListener(AudioPlayerFragment.this, listener));
                    AudioPlayerFragment.this.attachPlayer(request.getAudioFile(), player2.getPlayer());
                }

                @Override
                public void onDownloaded(FileRequest request) {
                    // A finished download is handled exactly like a file that was already present.
                    this.onLoaded(request);
                }

                @Override
                public void onDownloadRequired(FileRequest request) {
                    Bible book = AudioPlayerFragment.getCurrentBookSource(AudioPlayerFragment.this);
                    BookPosition ref = AudioPlayerFragment.getCurrentRef(AudioPlayerFragment.this);
                    // Builds a DownloadTask from the current book, the current position's
                    // publication and the requested audio file, and keeps the request on it.
                    Downloadable file = new DownloadTask(book, ref.getPublication(), 0, request.getAudioFile());

                    file.setRequest(request);
                    // Passes discovery as true, so the book selection is shown before this
                    // download starts.
                    AudioPlayerFragment.this.startAudioRequest(file, true);
                }
            };
            final Asset audio = this.getAssetFor(info);
            AudioRequest request = new AudioRequest(playlist.getPublication(), audio, info, null);

            this.findAudioFile(request, listener2);
        }

    }

    /**
     * One page-count preference is applied to the pages and to both pagers.
     */
    public void refreshPagerPagesAll() {
        int pages = this.getPrefs().getPageCount();
        this.updatePagerPages(pages);
        this.applyPagerPages(this.primaryPager, pages);
        this.applyPagerPages(this.secondaryPager, pages);
    }

    public void closePlayer() {
        this.closeAudio();
    }

    /**
     * The auto-start flag is stored even when false is returned. When the info panel is visible,
     * the playback timer stops, the audio bar state is applied, other panels close, and controls
     * and progress are shown.
     */
    public boolean tryPlayBook(Bible book, boolean start) {
        if (this.audioInfo == null) {
            this.initAudioInfo(book);
        }

        this.setAutoStart(start);
        if (this.audioInfo.isVisible()) {
            this.stopPlaybackTimer();
            this.applyPanelState(this.audioBar);
            this.closeOtherPanels();
            this.showControls();
            this.showProgress(this.audioInfo);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Runs only while autoAdvance marks the bars hidden. The panel slides up from its own height
     * over 500 ms; while playing it slides back down from 2500 ms to 4000 ms. For a 120 px panel:
     * y 120 to 0 in the first 500 ms, then 0 to 120 later. fillAfter keeps the end position, and
     * autoAdvance stays true only when the bars end hidden again.
     */
    public void animateToolbars() {
        boolean llHide;
        TranslateAnimation contentShow;
        if (this.audioToolbar != null && this.audioPanel != null && this.autoAdvance) {
            this.audioPanel.setVisibility(View.VISIBLE);
            llHide = this.getPlaybackManager().getState() == PlayState.PLAYING;
            AnimationSet showSet = new AnimationSet(true);
            contentShow = new TranslateAnimation(0.0F, 0.0F, (float) this.audioPanel.getHeight(), 0.0F);
            contentShow.setDuration(500L);
            showSet.addAnimation(contentShow);
            if (llHide) {
                contentShow = new TranslateAnimation(0.0F, 0.0F, 0.0F, (float) this.audioPanel.getHeight());
                contentShow.setDuration(1500L);
                contentShow.setStartOffset(2500L);
                showSet.addAnimation(contentShow);
            }

            showSet.setFillAfter(true);
            AnimationSet hideSet;
            // Expanded controls get the mirror motion from above, using a negative height, with
            // the same timings.
            if (this.controlsLayout != null && !this.isControlsCollapsed()) {
                hideSet = new AnimationSet(true);
                Animation slideIn = new TranslateAnimation(0.0F, 0.0F, (float) (-this.controlsLayout.getHeight()), 0.0F);
                slideIn.setDuration(500L);
                hideSet.addAnimation(slideIn);
                if (llHide) {
                    TranslateAnimation translateAnimation2 = new TranslateAnimation(0.0F, 0.0F, 0.0F, (float) (-this.controlsLayout.getHeight()));
                    translateAnimation2.setDuration(1500L);
                    translateAnimation2.setStartOffset(2500L);
                    hideSet.addAnimation(translateAnimation2);
                }

                hideSet.setFillAfter(true);
                this.controlsLayout.clearAnimation();
                this.controlsLayout.setVisibility(View.VISIBLE);
                this.controlsLayout.startAnimation(hideSet);
            }

            this.audioPanel.clearAnimation();
            this.audioPanel.startAnimation(showSet);
            this.autoAdvance = llHide;
        }

    }

    public void resetPagers() {
        // Only with a loaded book is the reader cache cleared and the neighbouring fragments of
        // both pagers paused.
        if (this.isBookLoaded()) {
            this.getScriptureReader().clearCache();
            this.pauseAdjacentFragments(this.primaryPager);
            this.pauseAdjacentFragments(this.secondaryPager);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.pageChangeListener = (ViewPager.OnPageChangeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageChangeListener");
            }
            try {
                this.audioEventListener = (OnAudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                this.selectedTextListener = (PageView.OnSelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                return;
            }
            stopAudioPlayback();
            return;
        }
        stopAudioPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        audioFocusLost = true;

        final Publication book = getCurrentSegment().getPublication();
        if (Publication.isPictureStory(book)) {
            clearPanelsAndRefresh();
            loadBookFromSettings();
            onShow();
            scheduleHide();
        } else if (getLayoutMode() == LayoutMode.TWO_PANE) {
            loadBookFromSettings();
        }

        refreshMenu();
        audioFocusLost = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean swipeEnabled = true;
        audioFocusLost = true;

        prepareCreate();
        logLifecycle("onCreateView");
        try {
            this.topBar = inflater.inflate(LayoutIds.readerFragment, container, false);
            setupTabListener();
            this.initViews();
            setupInsets();
            if (isBookLoaded()) {
                // Swiping between books is on only when the feature is enabled and no book is
                // selected; for example, enabled with a selected book gives false.
                swipeBetweenBooks = !isFeatureEnabled("book-swipe-between-books") || hasSelectedBook() ? false : swipeEnabled;
                applyOrientationLock();
                loadBookFromSettings();
                scheduleHide();
                // With no book selected, the BOOK section is chosen as the default.
                if (!hasSelectedBook()) {
                    this.selectSection(PlaylistSection.BOOK);
                }
                clearPendingSelection();
            }
        } finally {
            audioFocusLost = false;
        }

        return this.topBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PlaybackManager manager = this.getPlaybackManager();
        if (manager != null) {
            for (Player look : (List<Player>) manager.getItems()) {
                registerPlayer(look.getPlayer());
            }
            registerSecondaryPlayer(this.getSecondaryPlayer());
        }
        if (this.isPlayingNow()) {
            this.startProgressTicker();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the tick thread so it does not keep posting while the fragment is not visible;
        // onResume restarts it when playback is active.
        this.stopProgressTicker();
    }

    /**
     * Keeps the screen on and requests audio focus. Any previous ticker is stopped before a new
     * thread starts, so repeated calls leave a single ticker.
     */
    public void startProgressTicker() {
        if (this.getRootLayout() != null) {
            this.getRootLayout().setKeepScreenOn(true);
        }

        this.requestAudioFocus();
        if (this.playbackTicker != null) {
            this.playbackTicker.stop();
        }
        this.playbackTicker = new PlaybackTicker();
        new Thread(this.playbackTicker).start();
    }

    public void resumeCurrentPlayback() {
        // Plays whatever item the manager holds as current; a null item is ignored by
        // startPlaybackItem.
        this.startPlaybackItem(this.getPlaybackManager().getCurrentItem());
    }

    /**
     * Does nothing unless the item exists, at least one player is configured, playback is not
     * locked and the item is ready. Analytics are logged once per item, the players are swapped,
     * search text is cleared, and the state goes to PLAYING before the ticker starts.
     */
    public void startPlaybackItem(Player item) {
        if (item != null) {
            AudioPlayer activePlayer = item.getPlayer();
            AudioPlayer secondaryPlayer = this.getSecondaryPlayer();
            boolean hasConfigured = activePlayer != null || secondaryPlayer != null;
            boolean alternate = activePlayer != null && activePlayer.isStreaming();
            if (hasConfigured) {
                if (!this.isPlaybackLocked()) {
                    if (item.isReady()) {
                        if (!item.isLogged()) {
                            this.logPlayAnalytics(item);
                        }

                        this.swapActivePlayers(activePlayer, secondaryPlayer);
                        this.getScriptureReader().setSearchText("");
                        this.setAutoHide(true);
                        this.setPlaybackState(PlayState.PLAYING);
                        this.updateTransition(PlayState.PLAYING);
                        this.startProgressTicker();
                        // A streaming primary player gets the later refresh; any other player gets
                        // the delayed one.
                        if (alternate) {
                            this.scheduleRefreshLater();
                        } else {
                            this.scheduleRefreshAfterDelay();
                        }

                        // The auto-play offer appears only when downloads need confirmation and it
                        // has not been shown before.
                        if (this.isDownloadRequired() && !this.getSettingsProvider().wasAutoPlayShown()) {
                            this.tryAutoPlay();
                        }

                    }
                }
            }
        }
    }

    public void endPlayback() {
        this.stopAllPlayback();
        this.updatePlaybackState();
    }

    public void clearPlayerNotice() {
        PageView pageLoader = this.getAudioController();
        if (pageLoader != null) {
            pageLoader.clearNotice();
        }

    }

    public LinearLayout getContentLayout() {
        // Each call builds the container anew; nothing is cached here.
        return this.buildOverlayContainer();
    }

    public void refreshState() {
        this.refreshMenu();
    }

    /**
     * Full stop: besides what stopAudioPlayback does, it releases the session, resets the playback
     * timer and clears audio highlights, so a later play starts from a fresh session.
     */
    public void stopAllPlayback() {
        this.cancelScheduledRefresh();
        this.stopProgressTicker();
        this.releaseSession();
        this.resetPlaybackTimer();
        this.clearRepeatSelection();
        this.clearAudioHighlights();
        this.setPlaybackState(PlayState.PAUSED);
        this.updateTransition(PlayState.PAUSED);
    }

    /**
     * Posts empty messages to the tick handler from its own thread until stop is called. The flag
     * is an AtomicBoolean, so a stop made on the main thread is seen by the loop.
     */
    private class PlaybackTicker implements Runnable {
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void stop() {
            this.stopRequested.set(true);
        }

        @Override
        public void run() {
            // Ticks every 20 ms in repeat-selection mode and every 50 ms otherwise.
            int delay = AudioPlayerFragment.getRepeatMode(AudioPlayerFragment.this) == AudioEvent.REPEAT_SELECTION ? 20 : 50;
            Chapter segment = AudioPlayerFragment.getCurrentRef(AudioPlayerFragment.this).getChapter();
            // Motion and clock visibility are read once when the thread starts; changes during the
            // run are not seen until a new ticker is started.
            boolean motionEnabled = segment != null && segment.hasAudio() && segment.getMotion().getType() != MotionType.NONE;
            boolean clockVisible = AudioPlayerFragment.getTopStrip(AudioPlayerFragment.this) != null && AudioPlayerFragment.getTopStrip(AudioPlayerFragment.this).getVisibility() == View.VISIBLE;

            // Messages 0 and 1 go out every fourth tick, message 2 on every tick
            int progress = 0;
            // With a 50 ms delay, messages 0 and 1 are sent every 200 ms and message 2 every 50
            // ms; with 20 ms, every 80 ms and 20 ms.
            while (!stopRequested.get()) {
                if (progress == 0) {
                    AudioPlayerFragment.getTickHandler(AudioPlayerFragment.this).sendEmptyMessage(0);
                    if (motionEnabled) {
                        AudioPlayerFragment.getTickHandler(AudioPlayerFragment.this).sendEmptyMessage(1);
                    }
                }

                if (clockVisible) {
                    AudioPlayerFragment.getTickHandler(AudioPlayerFragment.this).sendEmptyMessage(2);
                }

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignored) {
                }
                // The counter cycles 0, 1, 2, 3 and wraps, so the first branch runs on one tick in
                // four.
                if (++progress == 4) {
                    progress = 0;
                }
            }
        }
    }
}

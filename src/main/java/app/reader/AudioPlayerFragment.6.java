/*
 * Runs the reader screen that shows a book in two linked pagers above an audio control bar.
 * Chapter positions are worked out from page lists, intro pages, collection offsets and
 * right-to-left order, and each pager is moved to the page that matches the other. Audio files are
 * looked up in app assets or on the device, downloaded after the user agrees, and prepared on
 * playlist players whose completion listeners end sessions or release them. The rest of the code
 * builds the control buttons, colors the bars and pane divider, and slides the bars out of view.
 * Static accessors give other classes access to private fields and methods.
 */
package app.reader;

import app.main.ShareIconIds;
import app.model2.AudioFile;
import types.PlayButtonSize;
import types.PlayButtonStyle;
import types.TransitionType;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.adapters.BookPagerAdapter;

import components.Callback;

/**
 * Reader fragment with two book pagers, a pane divider and an audio control bar.
 */
public class AudioPlayerFragment extends AudioPlayerBase implements CustomViewPager.Listener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Argument key that getBookId reads when neither a current book nor a cached ID is available.
     */
    private static final String BOOK_ID = "book-id";

    /**
     * Cached book ID, written only through setBookId, and used by getBookId when no current book
     * is open.
     */
    private String bookId;
    private View dividerLine;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private BookPagerAdapter firstController;
    private BookPagerAdapter bottomAdapter;
    private components.AudioBarState audioBarState;
    private LinearLayout container;
    private LinearLayout contentLayout;
    private LinearLayout controlsLayout;
    private LinearLayout topBarLayout;
    private int currentPosition;
    private long lastAudioTime;
    private components.PlayButton audioButton;
    private float bottomOffset;
    private AppCompatImageButton prevButton;
    private float dragStartY;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton playPauseButton;
    private View dividerHandle;
    private AppCompatImageButton forwardButton;
    private View firstGrip;
    private AppCompatImageButton speedButton;
    private View secondGrip;
    private AppCompatImageButton repeatButton;
    private AppCompatImageButton auxiliaryButton;
    private AppCompatImageButton sideButton;
    private AppCompatImageButton countButton;
    private web.PageController pageController;
    private AppCompatImageButton menuButton;
    private AppCompatImageButton settingsButton;
    private TextView headerLabel;
    private components.AudioProgressView progressBar;
    private TextView footerLabel;
    private TextView statusLabel;
    private TextView pageCountView;
    /**
     * A value of -1 means "not computed yet"; getCachedPosition fills it on first use, and no
     * method here resets it.
     */
    private int currentIndex = -1;
    /**
     * syncTopPager calls this listener without a null check, so it must be set before that method
     * moves the primary pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private BookPageFragment.PageListener pageListener = null;
    /**
     * While true, syncTopPager records the resolved page in lastPage but does not move the primary
     * pager or notify the listener.
     */
    private boolean focusPaused = false;
    private boolean audioBusy = false;
    /**
     * Last position resolved by syncTopPager, stored even when the pager itself was not moved.
     */
    private int lastPage = 0;
    /**
     * Set by hideBars as soon as the slide animations are scheduled, not when they finish.
     */
    private boolean barsHidden = false;
    private int lastPosition = 0;

    /**
     * Returns the cached page index of the given book, computing it on first use.
     *
     * @param section The book
     * @return The page index
     */
    private int getCachedPosition(books.Book section) {
        // Computed once and then reused for any book passed in. Example: section index 4 plus an
        // intro page gives 5, and every later call returns 5.
        if (currentIndex < 0) {
            currentIndex = getSectionIndex(section);
            if (section.hasIntroPage()) {
                currentIndex++;
            }
        }
        return currentIndex;
    }

    /**
     * Computes the pager position of a chapter within the book's collection.
     *
     * @param book   The current book
     * @param chunk  The current chapter
     * @return The pager position
     */
    private int computePosition(books.Book book, app.publication.Chapter chunk) {
        // A null or blank chapter keeps page at 0, so only the collection offset or right-to-left
        // mirroring below changes it.
        int page = 0;
        if (chunk != null && !chunk.isBlank()) {
            // Position of the chapter within the book's pages
            List<app.publication.Chapter> chunks = getPagesForBook(book);
            if (chunks != null) {
                // When the page list has one entry per chapter, the chapter number is used
                // directly as the index; otherwise its list index is used, which is -1 if the
                // chapter is absent.
                if (chunks.size() == book.getChapters().size()) {
                    page = chunk.getNumber();
                } else {
                    page = chunks.indexOf(chunk);
                }
            }
            // Skip the book's intro page
            if (book.hasIntroPage()) {
                page++;
            }
        }
        books.BookCollection section = getLibrary().getCollection(book);
        // Once the book is loaded, the book's offset inside the whole collection is added.
        // Right-to-left collections then mirror the result: with 100 pages and page 10, the
        // position is 100 - 10 - 1 = 89.
        if (isBookLoaded()) {
            page += section.getPageOffset(book);
            // Right-to-left collections count pages from the end
            if (section.isRightToLeft()) {
                int count = section.getPageCount();
                return count - page - 1;
            }
        } else if (section.isRightToLeft()) {
            int position = getCachedPosition(book);
            return position - page - 1;
        }
        return page;
    }

    /**
     * Returns the pager position of the current chapter in the given book.
     *
     * @param book The book
     * @return The pager position, or -1 if there is no book
     */
    private int getBookPosition(books.Book book) {
        // Uses the current chapter, so the result follows whichever chapter is selected at the
        // time of the call.
        if (book != null) {
            return computePosition(book, getCurrentChapter());
        }
        return -1;
    }

    /**
     * Returns true when the remaining page height is no more than the
     * bottom bar height plus 32dp.
     *
     * @param chunk The page scroll information
     */
    private boolean shouldHideBars(web.PageScrollInfo chunk) {
        // Wide layouts and missing scroll data never hide the bars.
        if (isWideLayout() || chunk == null) {
            return false;
        }

        int contentHeight = chunk.getContentHeight();
        int scrollOffset = chunk.getScrollOffset();
        // A zero or negative height or offset means nothing has scrolled or been measured yet, so
        // the bars stay visible.
        if (contentHeight <= 0 || scrollOffset <= 0) {
            return false;
        }

        int remainingSpace = contentHeight - scrollOffset;

        int bottomNavHeight = hasBottomNavigation() ? bottomNavigation.getMeasuredHeight() : 0;

        // Falls back to 56dp when there is no bottom navigation or it has not been measured yet.
        if (bottomNavHeight <= 0) {
            bottomNavHeight = dpToPx(56);
        }

        // Example at a density of 1: content 2000, offset 1900 and no navigation leave 100
        // remaining against a threshold of 56 + 32 = 88, so the result is false. Scrolling to an
        // offset of 1920 makes it true.
        return remainingSpace <= bottomNavHeight + dpToPx(32);
    }

    /**
     * Prepares the found audio file with the playlist's player.
     *
     * @param request The file request
     */
    private void onAudioFound(media.FileRequest request) {
        if (request == null) {
            return;
        }
        // The loading indicator is hidden before any early return, so it never stays on screen
        // after the lookup ends.
        hideLoadingIndicator();
        Log.d("AB-Audio", "Find file #" + request.getNumber() + ": onFileFound");
        // The request must be an AudioRequest; any other FileRequest fails at this cast.
        audio.download.AudioRequest audioRequest = (audio.download.AudioRequest) request;
        playback.AudioPlaylist playlist = audioRequest.getPlaylist();
        // With no playlist, nothing is prepared; only the request's callback, if any, is run.
        if (playlist == null) {
            if (request.hasCallback()) {
                request.getCallback().run();
            }
            return;
        }
        // Obtain a player for the playlist if it has none
        media.AudioPlayer audio = playlist.getPlayer();
        if (audio == null) {
            audio = obtainPlayer();
            playlist.setPlayer(audio);
        }

        // The prepared listener is installed before prepareAudio so that the popup appears once
        // preparation completes.
        audio.setOnPreparedListener(new media.AudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(media.AudioPlayer audio) {
                Log.d("AB-Audio", "Find file #" + request.getNumber() + ": Audio file prepared");
                showAudioPopup(AudioPlayerFragment.this, audioRequest, audio);
            }
        });

        updateSessionInfo(audio);

        // Prepare the audio file; on failure log it and pause
        media.AudioStatus result = prepareAudio(playlist.getAudioFile(), audio);
        // NONE is the only status treated as success; any other status is logged with the file
        // name and playback is set to paused.
        if (result != media.AudioStatus.NONE) {
            Log.e("AB-Audio", "Unable to prepare audio file '" +
                    playlist.getAudioFile().getFilename() + "': " + result);
            setPlaybackState(media.PlaybackState.PAUSED);
            return;
        }
    }

    /**
     * Shows the panel's view and updates the layout.
     */
    private void showProgress(panels.LoadingPanel section) {
        // A null panel is ignored; otherwise its view is shown and the layout is recalculated to
        // make room for it.
        if (section != null) {
            section.getView().setVisibility(View.VISIBLE);
            updateLayout();
        }
    }

    /**
     * Allows swiping in the pager only for books that support it.
     *
     * @param pager The pager
     * @param book The current book
     */
    private void bindPagerToBook (CustomViewPager pager, books.Book book) {
        // Swiping is off for a null book and for single-page, interactive, continuous-scroll and
        // fixed-layout books; only books with none of these properties can be swiped.
        boolean enabled = book != null && !book.isSinglePage() &&
                !book.isInteractive() && !book.isContinuousScroll() && !book.isFixedLayout();
        pager.setSwipeable(enabled);
    }

    /**
     * Wraps a completion listener so that the session is ended first.
     */
    private media.AudioPlayer.OnCompletionListener wrapPlayerListener(media.AudioPlayer.OnCompletionListener listener) {
        return new media.AudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(media.AudioPlayer audio) {
                // The session is always ended first; a null listener leaves only that step.
                endSessionFor(AudioPlayerFragment.this, audio);
                if (listener != null) {
                    listener.onCompletion(audio);
                }
            }
        };
    }

    /**
     * Returns the background color of the audio bar.
     */
    private int computeBackgroundColor() {
        // While the player is not ready and no overlay is shown, the color follows the visible
        // chrome: black or the configured bar color (white fallback) for the toolbar, the
        // bottom-navigation style color in narrow layouts, otherwise the page background. When the
        // player is ready or an overlay is shown, the text-select bar style is used.
        if (!isPlayerReady() && !isOverlayShowing()) {
            if (isToolbarVisible()) {
                if (isDarkTheme()) {
                    return Color.BLACK;
                }
                int barBackgroundColor = getBarBackgroundColor();
                return ui.ColorUtils.parseColor(barBackgroundColor, Color.WHITE);
            }
            if (!isWideLayout() && isBottomNavEnabled()) {
                return getStyleColor("ui.bottom-navigation.bar", "background-color");
            }
            return getBackgroundColor();
        }
        String attribute = "background-color";
        return ui.ColorUtils.parseColor(getConfig().getStyleProperty("ui.bar.text-select", attribute), Color.WHITE);
    }

    private int getPagerSize() {
        // Measured sizes are zero until the pager has gone through a layout pass. The height is
        // used for vertical layouts and the width otherwise.
        if (isVerticalLayout()) {
            return primaryPager.getMeasuredHeight();
        }
        return primaryPager.getMeasuredWidth();
    }

    /**
     * Returns true if the bottom navigation bar is shown.
     */
    private boolean showsBottomNav() {
        // Same condition that computeBackgroundColor uses to pick the bottom-navigation style
        // color.
        return !isWideLayout() && isBottomNavEnabled();
    }

    /**
     * Moves the primary pager to the page matching the secondary pager.
     */
    private void syncTopPager() {
        // The secondary pager's item is mapped to a primary position; a negative result disables
        // paging instead of moving.
        int position = resolvePageIndex(secondaryPager.getCurrentItem());
        if (position >= 0) {
            bindPagerToBook(primaryPager, getCurrentBookOrDefault());
            // The pending-refresh flag is cleared before the page is changed.
            firstController.setRefreshPending(false);
            if (!focusPaused) {
                // Moves without a smooth scroll so the two panes stay aligned at once.
                primaryPager.setCurrentItem(position, false);

                BookPageFragment fragment =
                        firstController.getCurrentFragment();
                if (fragment != null) {
                    fragment.resumeWebView();
                    // Resuming the web view shows its content, so hidden text is hidden again
                    // afterward.
                    if (fragment.isTextHidden()) {
                        fragment.hideText();
                    }
                }
                // The stored page-change listener is told of the selection directly, so its
                // per-page work runs for this position.
                pageChangeListener.onPageSelected(position);
            }
            lastPage = position;
            return;
        }
        disablePaging();
    }

    /**
     * Runs the callback once the playlist's player is prepared, preparing it first if needed.
     */
    private void prepareOrRun(playback.AudioPlaylist playlist, Callback runnable) {
        media.AudioPlayer audio = playlist.getPlayer();
        // An already prepared player runs the callback at once and in the same call; otherwise
        // preparation is started and given the callback to run later.
        if (audio != null && audio.isPrepared()) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        preparePlaylistAudio(playlist, runnable);
    }

    /**
     * Static setter so that code outside the fragment can store the fallback book ID read by
     * getBookId.
     */
    static void setBookId(AudioPlayerFragment fragment, String id) {
        fragment.bookId = id;
    }

    private String getBookId() {
        // Lookup order: the open book, then the cached ID, then the fragment arguments. The result
        // is an empty string only when there are no arguments; a bundle without the key yields
        // null.
        books.Book publication = getCurrentBook();
        if (publication != null) {
            return publication.getId();
        }
        // Try to retrieve the cached book ID
        if (util.StringUtils.isNotEmpty(bookId)) {
            return bookId;
        }
        // Try to retrieve the book ID from the arguments
        BaseBundle args = getArguments();
        if (args != null) {
            return args.getString(BOOK_ID);
        }
        return "";
    }

    /**
     * Chooses the audio bar's page transition from the playback state.
     */
    private void updateTransition (media.PlaybackState playbackState) {
        // Does nothing until the bar state exists. The default is SLIDE. In audio mode with a book
        // that supports audio transitions, the bar uses FADE while playing and SLIDE_OVER in any
        // other state.
        if (audioBarState != null) {
            TransitionType transition = TransitionType.SLIDE;
            if (isAudioMode() && books.Book.hasAudioTransitions(getCurrentBookOrDefault())) {
                transition = playbackState == media.PlaybackState.PLAYING
                        ? TransitionType.FADE
                        : TransitionType.SLIDE_OVER;
            }
            audioBarState.setTransition(transition);
        }
    }

    private boolean handleBackPress() {
        media.PlaybackState state = getPlaylistManager().getPlaybackState();
        // The back press is consumed only to leave full screen. An overlay, a ready player, active
        // playback or a normal (not full-screen) screen all let the press pass on by returning
        // false.
        if (isOverlayShowing() ||
                isPlayerReady() ||
                state == media.PlaybackState.PLAYING ||
                !isFullScreen()) {
            return false;
        }
        exitFullScreen();
        return true;
    }

    /**
     * Returns the player from obtainPlayer() when asked, otherwise a newly set-up player.
     */
    private media.AudioPlayer createPlayer (boolean wait) {
        // With wait set, the shared player from obtainPlayer is returned; otherwise a new player
        // bound to this context is configured by setUpPlayer and returned.
        if (wait) {
            return obtainPlayer();
        }
        media.AudioPlayer audio = new media.AudioPlayer(getContext());
        setUpPlayer(audio);
        return audio;
    }

    // Prepares the current playlist's player, if there is a playlist, before running the callback
    private void whenAudioReady (Callback runnable) {
        playback.AudioPlaylistManager manager = getPlaylistManager();
        playback.AudioPlaylist playlist =
                manager.getCurrentPlaylist();
        // With a current playlist, the callback runs after that playlist's player is prepared;
        // without one it runs immediately.
        if (playlist != null) {
            prepareOrRun(playlist, new Callback() {
                @Override
                public void run() {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
            return;
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Looks for the requested audio file in the app assets or on the device.
     */
    private void findAudioFile(audio.download.AudioRequest request, app.reader.AudioFileListener findListener) {
        types.AudioSource option = request.getSource();
        // A request with no source is treated as an asset file.
        types.AudioSourceType delivery = option != null ? option.getType() : types.AudioSourceType.ASSETS;

        Log.d("AB-Audio", "Find file #" + request.getNumber());
        switch (delivery) {
            // Asset files are reported as found at once, with no lookup on the device.
            case ASSETS:
                Log.d("AB-Audio", "Find file #" + request.getNumber() + ": Look in app assets");
                findListener.onFileFound(request);
                return;
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                // Folder, download and FCBH sources are first checked with the file manager, using
                // a reference built from the current collection, the requested book and the
                // chapter number.
                AudioFile file = request.getAudioFile();

                books.BookCollection section = getCurrentSection();
                String collectionId =
                        section.getId();
                books.ChapterReference reference = new books.ChapterReference(collectionId,
                        request.getBook().getId(), request.getChapterNumber());
                boolean found = getFileManager().locateFile(file, reference);

                // The lookup result is stored on the request before branching, so listeners can
                // read whether the file was available.
                request.setAvailable(found);

                if (found) {
                    Log.d("AB-Audio", "Find file #" + request.getNumber() + ": Already have path to file on device");
                    findListener.onFileFound(request);
                    return;
                }

                Log.d("AB-Audio", "Find file #" + request.getNumber() + ": Search for file on device");
                // When the file is not known, a background task searches the device and reports
                // the outcome to the same listener.
                new AudioPlayerBase.FindAudioFileTask(request, findListener).execute(new String[0]);
                return;
            // Any other source type returns without calling the listener.
            default:
                return;
        }
    }

    private boolean isPaneSwapped() {
        // Reference comparison: the panes count as swapped whenever the content layout is not the
        // container object itself.
        return contentLayout != container;
    }

    /**
     * Returns null when the fragment is not attached to an activity, so callers must handle a
     * missing button.
     */
    private AppCompatImageButton createButton(int style, int side) {
        AppCompatImageButton arrow;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            arrow = new AppCompatImageButton(activity);
            int n = dpToPx(24);
            int n2 = computeToolbarHeight();

            // Half of the space left around a 24dp icon is added to the icon size. Example: icon
            // 48px in a 112px toolbar gives 48 + (112 - 48) / 2 = 80px.
            int n3 = n + (n2 - n) / 2;
            int width = dpToPx(12);
            layoutButton(arrow, style, side, -2, n3, 0);
            int n4 = computeIconTint();
            setButtonIcon(arrow, n4, Color.GRAY);
            this.setSelectableBackground(arrow);
            // Horizontal padding of 12dp on both sides; vertical padding is zero so the computed
            // height is kept.
            arrow.setPadding(width, 0, width, 0);
        } else {
            arrow = null;
        }
        return arrow;
    }

    private void scheduleHide() {
        // Runs only when there is an audio bar, the theme is dark and audio is playing.
        if (!hasAudioBar() || !isDarkTheme() || !isPlayingNow()) {
            return;
        }
        final Runnable runnable = new Runnable() {
            public void run() {
                seekToPage(AudioPlayerFragment.this, 2000);
            }
        };
        // Posted on the main looper so the call runs on the UI thread one second later, with 2000
        // passed to seekToPage.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000L);
    }

    /**
     * Looks for the audio file of the selected chapter.
     *
     * @param reference The chapter reference
     * @param index The index passed on when the file is found
     */
    private void fetchAudioFile(final books.ChapterReference reference, final int index) {
        // Found files are shown as a note with the given reference and index. Missing files are
        // routed to the download path, and errors hide the loading indicator and show the file
        // name.
        app.reader.AudioFileListener audioFindListener = new app.reader.AudioFileListener() {

            @Override
            public void onError(media.FileRequest request) {
                hideLoadingIndicator();
                showAudioFileError(request.getAudioFile().getFilename());
            }

            @Override
            public void onFileFound(media.FileRequest request) {
                String fullName =
                        request.getAudioFile().getPath();
                showNote(AudioPlayerFragment.this, reference, fullName, index);
            }

            @Override
            public void onFileNotFound(media.FileRequest request) {
                onDownloadNeeded(request);
            }

            @Override
            public void onDownloadNeeded(media.FileRequest request) {
                hideLoadingIndicator();
                // Treat the file as found once it is available
                Callback finishJob =
                        new Callback() {
                            @Override
                            public void run() {
                                onFileFound(request);
                            }
                        };
                request.setCallback(finishJob);
                requestAudioPlayback((audio.download.AudioRequest) request);
            }
        };
        // The search uses the audio of the selected location's chapter; reference and index are
        // only used when the note is shown.
        findAudio(getSelectedLocation().getChapter().getAudio(), audioFindListener);
    }

    private long getDuration(app.publication.Chapter chunk) {
        long duration;
        books.ChapterAudio audioChunk = chunk.getAudio();
        // A chapter without audio data has a duration of 0.
        if (audioChunk != null) {
            duration =
                    audioChunk.getDuration();
        } else {
            return 0L;
        }

        // No stored duration: take it from the player or the defaults
        if (duration == 0L) {
            // A player-supplied duration is copied into the chapter's audio file so that later
            // calls find a stored value. Chapters marked as having no audio get a fixed 5000, and
            // all others use their default duration.
            if (audioChunk.usesPlayerDuration()) {
                media.AudioPlayer audio =
                        getCurrentPlayer();
                if (audio != null) {
                    duration = audio.getDuration();
                    // Save the chunk duration
                    if (audioChunk.hasFile()) {
                        audioChunk.getFile().setDuration(duration);
                    }
                }
            } else if (audioChunk.hasNoAudio()) {
                return 5000L;
            } else {
                duration = audioChunk.getDefaultDuration();
            }
        }
        return duration;
    }

    private ImageButton createMenuButton() {
        // The button is kept in a field as well as returned, so other code can reach it after the
        // bar is built.
        menuButton = createIconButton(app.ui.DrawableId.menuIcon, 0, 10);
        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                AudioPlayerFragment.getAudioMenuListener(AudioPlayerFragment.this).onMenuClicked();
            }
        });
        return menuButton;
    }

    private ImageButton createSettingsButton() {
        settingsButton = createIconButton(ShareIconIds.settingsIcon, 0, 10);
        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                getAudioMenuListener(AudioPlayerFragment.this).onSettingsClicked();
            }
        });
        return settingsButton;
    }

    private int getThemeColor(String colorName) {
        // Dark theme always gets -1; otherwise the named style's color is parsed, with -7829368 as
        // the fallback.
        return this.isDarkTheme() ? -1 : ui.ColorUtils.parseColor(this.getConfig().getStyleProperty(colorName, "color"), -7829368);
    }

    private void addControlButtons(LinearLayout layout) {
        // The audio button must be created first, because its field is added to the list below.
        createAudioButton();
        int prevIcon = getPrevButtonIcon();
        prevButton = createIconButton(prevIcon, 0, 1);
        forwardButton = createIconButton(getForwardButtonIcon(), 2, 2);
        playPauseButton = createIconButton(getPlayPauseButtonIcon(), 2, 2);
        nextButton = createIconButton(getNextButtonIcon(), 1, 0);
        speedButton = createIconButton(getSpeedButtonIcon(), 0, 1);
        repeatButton = createIconButton(getRepeatButtonIcon(), 0, 1);

        // Views are added in the order previous, repeat, forward, audio, play/pause, speed, next,
        // which differs from the order of creation.
        ArrayList<ImageButton> buttonList = new ArrayList<ImageButton>();
        buttonList.add(prevButton);
        buttonList.add(repeatButton);
        buttonList.add(forwardButton);
        buttonList.add(this.audioButton);
        buttonList.add(playPauseButton);
        buttonList.add(this.speedButton);
        buttonList.add(this.nextButton);
        Iterator<ImageButton> iterator = buttonList.iterator();
        while (iterator.hasNext()) {
            ImageButton button = iterator.next();
            layout.addView(button);
        }

        // Each control is ignored unless audio is active. The indexes sent to handleControlClick
        // are previous 0, forward 1, play/pause 2, next 3, repeat 4 and speed 5. The audio button
        // gets no listener here.
        this.prevButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (isAudioActive(AudioPlayerFragment.this)) {
                    onControlClicked(AudioPlayerFragment.this, 0);
                }
            }
        });
        this.forwardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (isAudioActive(AudioPlayerFragment.this)) {
                    onControlClicked(AudioPlayerFragment.this, 1);
                }
            }
        });
        this.playPauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) { if (isAudioActive(AudioPlayerFragment.this)) { onControlClicked(AudioPlayerFragment.this, 2); } }
        });
        this.nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) { if (isAudioActive(AudioPlayerFragment.this)) { onControlClicked(AudioPlayerFragment.this, 3); } }
        });
        this.repeatButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) { if (isAudioActive(AudioPlayerFragment.this)) { onControlClicked(AudioPlayerFragment.this, 4); } }
        });
        this.speedButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) { if (isAudioActive(AudioPlayerFragment.this))  { onControlClicked(AudioPlayerFragment.this, 5); } }
        });
    }

    private void addExtraButtons(LinearLayout layout) {
        // Each extra control is optional. The side button appears only when controls are shown,
        // and the count button only for repeatable sections.
        if (this.shouldShowControls()) {
            AppCompatImageButton button = this.createControlButton(ShareIconIds.sideButtonIcon, 0, 1);
            this.sideButton = button;
            layout.addView(button);
        }
        if (this.isSectionRepeatable()) {
            AppCompatImageButton button = this.createControlButton(ShareIconIds.countButtonIcon, 0, 1);
            this.countButton = button;
            layout.addView(button);
            // The count label follows its button, and updateTitle runs right after so the new
            // label is filled in.
            this.pageCountView = this.createTimeLabel();
            layout.addView(this.pageCountView);
            this.updateTitle();
        }
    }

    private LinearLayout buildBarRow(int offset) {
        LinearLayout arrow = new LinearLayout(this.getActivity());
        // The row spans the full parent width and takes the given height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, offset);
        layoutParams.setMargins(0, 0, 0, 0);
        arrow.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        arrow.setGravity(17);
        arrow.setOrientation(0);
        // The layout transition animates child views as they are added, removed or hidden in this
        // row.
        LayoutTransition layoutTransition = new LayoutTransition();
        arrow.setLayoutTransition(layoutTransition);
        return arrow;
    }

    private void updateToolbarVisibility() {
        final boolean bookSelected = hasSelectedBook();
        // Back navigation in the toolbar is enabled only while no book is selected.
        getToolbarManager().setBackEnabled(!bookSelected);
    }

    /**
     * These static accessors let other classes read and change private fields and call private
     * methods.
     */
    static web.PageController getPageController(AudioPlayerFragment fragment) {
        return fragment.pageController;
    }

    static boolean checkReaderReady(AudioPlayerFragment fragment) {
        return fragment.isReaderReady();
    }

    static BookPageFragment.PageListener getPageListener(AudioPlayerFragment fragment) {
        return fragment.pageListener;
    }

    static boolean checkAudioReady(AudioPlayerFragment fragment) {
        return fragment.isAudioReady();
    }

    static Handler getUiHandler(AudioPlayerFragment fragment) {
        return fragment.uiHandler;
    }

    static boolean checkSelectionActive(AudioPlayerFragment fragment) {
        return fragment.isSelectionActive();
    }

    static void refreshViewsOf(AudioPlayerFragment fragment) {
        fragment.refreshViews();
    }

    static void setBottomOffset(AudioPlayerFragment fragment, float offset) {
        fragment.bottomOffset = offset;
    }

    /**
     * Passes the control index chosen by the button listeners in addControlButtons on to
     * handleControlClick.
     */
    static void onControlClicked(AudioPlayerFragment fragment, int index) {
        fragment.handleControlClick(index);
    }

    static void setDragStartY(AudioPlayerFragment fragment, float y) {
        fragment.dragStartY = y;
    }

    static void updatePanesOf(AudioPlayerFragment fragment) {
        fragment.updatePanes();
    }

    static void setLastAudioTime(AudioPlayerFragment fragment, long time) {
        fragment.lastAudioTime = time;
    }

    static void stopAudioOf(AudioPlayerFragment fragment) {
        fragment.stopAudio();
    }

    /**
     * Returns the "border-enabled" preference when the library allows borders
     * for the current location in a two-pane layout.
     */
    private boolean isBorderEnabled() {
        // Borders are considered only in the two-pane layout; otherwise the result is false.
        if (getConfig().isTwoPaneLayout()) {
            // With more than one collection, the current location is checked; otherwise the first
            // location is used.
            books.Location location = getLibrary().getCollections().size() > 1 ? getLibrary().getCurrentLocation() : getLibrary().getFirstLocation();
            boolean hasBorders = getLibrary().hasBorders(location);
            // When the library allows borders, the user preference decides, defaulting to true;
            // when it does not, the result is false.
            return hasBorders ? getPreferences().getBoolean("border-enabled", true) : hasBorders;
        }
        return false;
    }

    /**
     * Returns a listener that releases a finished player and, if its playlist
     * advances automatically, continues with the next audio.
     */
    private media.AudioPlayer.OnCompletionListener createReleaseListener() {
        return new media.AudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(media.AudioPlayer audio) {
                // With no manager, the player is simply released. With a manager, the player is
                // released only when a playlist owning it is found.
                playback.AudioPlaylistManager manager = AudioPlayerFragment.this.getPlaylistManager();
                if (manager != null) {
                    playback.AudioPlaylist playlist = manager.findPlaylist(audio);
                    if (playlist != null) {
                        // The auto-advance flag is read first, and the playlist's link to the
                        // player is cleared before release, so the playlist does not keep a
                        // released player.
                        boolean autoAdvance = playlist.isAutoAdvance();
                        playlist.setPlayer(null);
                        audio.release();
                        if (autoAdvance) {
                            AudioPlayerFragment.playNextAudio(AudioPlayerFragment.this);
                        }
                    }
                    return;
                }
                audio.release();
            }
        };
    }

    /**
     * Asks the user whether to download the requested audio file.
     */
    private void confirmAudioDownload(audio.download.AudioRequest request) {
        String title = getLocalizedString("Audio_Download_Title");
        String message = getLocalizedString("Audio_Download_Confirm");
        app.audiobook.ui.DialogListener listener = new app.audiobook.ui.DialogListener() {
            @Override
            public void onCheckboxChanged(dialogs.AppDialog source, int index, boolean checked) {
                // Ticking the checkbox switches future downloads to automatic; unticking it goes
                // back to always asking.
                types.DownloadMode mode = checked ? types.DownloadMode.AUTOMATIC : types.DownloadMode.ALWAYS_PROMPT;
                AudioPlayerFragment.this.getUserSettings().setAudioDownloadMode(mode);
            }

            @Override
            public void onResult(dialogs.AppDialog source, types.DialogResult result) {
                // YES starts the download; any other result pauses playback.
                if (result == types.DialogResult.YES) {
                    AudioPlayerFragment.downloadAudio(AudioPlayerFragment.this, request);
                    return;
                }
                AudioPlayerFragment.this.setPlaybackState(media.PlaybackState.PAUSED);
            }
        };
        dialogs.ConfirmDialog dialog = new dialogs.ConfirmDialog(title, message);
        dialog.setCheckboxText(getLocalizedString("Audio_Download_Auto"));
        dialog.useYesNoButtons();
        dialog.setListener(listener);
        showDialog(dialog);
    }

    /**
     * Asks the user whether to download the given video.
     */
    private void confirmVideoDownload(video.Video videoItem) {
        String title = getLocalizedString("Video_Download_Title");
        String message = getLocalizedString("Video_Download_Confirm");
        app.audiobook.ui.DialogListener listener = new app.audiobook.ui.DialogListener() {
            @Override
            public void onResult(dialogs.AppDialog source, types.DialogResult result) {
                // Only YES starts the video download; any other answer changes nothing.
                if (result == types.DialogResult.YES) {
                    AudioPlayerFragment.downloadVideo(AudioPlayerFragment.this, videoItem);
                }
            }
        };
        dialogs.ConfirmDialog dialog = new dialogs.ConfirmDialog(title, message);
        dialog.useYesNoButtons();
        dialog.setListener(listener);
        showDialog(dialog);
    }

    /**
     * Moves the secondary pager to the chapter matching the current one.
     */
    private void syncBottomPager(boolean smoothScroll) {
        books.Book book = getSecondaryBook();
        app.publication.Chapter chapter = getCurrentChapter();
        app.publication.Chapter matching;
        int position;
        // The position is -1 when there is no secondary book, no current chapter or no matching
        // chapter in the secondary book, and then paging is disabled.
        if (book != null && chapter != null && (matching = findMatchingChapter(book, chapter)) != null) {
            position = computePosition(book, matching);
        } else {
            position = -1;
        }
        // Unlike syncTopPager, this method always moves the pager, honors the smooth-scroll flag
        // and does not notify a page-change listener.
        if (position >= 0) {
            bindPagerToBook(secondaryPager, book);
            bottomAdapter.setRefreshPending(false);
            secondaryPager.setCurrentItem(position, smoothScroll);
            BookPageFragment fragment = bottomAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.resumeWebView();
                if (fragment.isTextHidden()) {
                    fragment.hideText();
                }
            }
            return;
        }
        disableSecondaryPaging();
    }

    private PlayButtonSize getPlayButtonSize() {
        // The stored setting defaults to NORMAL, but books that use a large audio button always
        // get LARGE.
        PlayButtonSize size = PlayButtonSize.fromValue(getAppSettings().getString("audio-play-button-size", PlayButtonSize.NORMAL.getValue()));
        return usesLargeAudioButton() ? PlayButtonSize.LARGE : size;
    }

    private boolean hasAudioWithoutBottomNav() {
        // True when audio is present and showsBottomNav would be false.
        return hasAudio() && (isWideLayout() || !isBottomNavEnabled());
    }

    private PlayButtonStyle getPlayButtonStyle() {
        // The stored style defaults to ARROW, but books with a large audio button always get
        // FILLED_CIRCLE.
        PlayButtonStyle style = PlayButtonStyle.fromValue(getAppSettings().getString("audio-play-button-style", PlayButtonStyle.ARROW.getValue()));
        return usesLargeAudioButton() ? PlayButtonStyle.FILLED_CIRCLE : style;
    }

    private boolean usesLargeAudioButton() {
        return books.Book.hasLargeAudioButton(getCurrentBookOrDefault());
    }

    private void refreshPagerItem(CustomViewPager pager, int position) {
        // Does nothing when the pager has no adapter; otherwise the fragment at the position is
        // obtained from the adapter and refreshed.
        FragmentStatePagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
        if (adapter != null) {
            ((BookPageFragment) adapter.instantiateItem(pager, position)).refresh();
        }
    }

    /**
     * Slides the audio bar down and the top bar up after the given delay.
     */
    private void hideBars(int delay) {
        // Requires a progress bar, an audio bar and a visible toolbar; otherwise no animation
        // starts and barsHidden is unchanged.
        if (progressBar != null && hasAudioBar() && isToolbarVisible()) {
            // Moves the controls down by their own height. fillAfter keeps them in the moved place
            // after the 1.5 second animation.
            Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, controlsLayout.getHeight());
            animation.setDuration(1500L);
            long offset = delay;
            animation.setStartOffset(offset);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            // The top bar is moved up by its height only outside full screen, using the same delay
            // so both bars move together.
            if (topBarLayout != null && !isFullScreen()) {
                Animation topAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -topBarLayout.getHeight());
                topAnimation.setDuration(1500L);
                topAnimation.setStartOffset(offset);
                topAnimation.setFillAfter(true);
                topBarLayout.clearAnimation();
                topBarLayout.startAnimation(topAnimation);
            }
            // Clearing any running animation first lets this one start from the current state.
            controlsLayout.clearAnimation();
            controlsLayout.startAnimation(animation);
            barsHidden = true;
        }
    }

    private void resetDividerColors() {
        updateDividerColors(false);
    }

    /**
     * Looks up the chapter audio from the location's book and chapter.
     */
    private books.ChapterAudio getChapterAudio(books.Location location) {
        return findChapterAudio(location.getBook(), location.getChapter());
    }

    private float getAudioSpeed() {
        return getConfig().getSettings().getFloat("audio-speed");
    }

    private boolean usesPlainLayout() {
        return books.Book.hasPlainLayout(getCurrentBookOrDefault());
    }

    /**
     * Requests audio focus when audio should pause during phone calls.
     */
    private void requestAudioFocus() {
        config.AppConfig appConfig = getConfig();
        // Focus is requested only when the app has the pause-on-phone-call feature; this fragment
        // then receives focus changes.
        if (appConfig != null && appConfig.hasFeature("audio-pause-on-phone-call")) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService("audio");
            if (audioManager != null) {
                audioManager.requestAudioFocus(this, 3, 1);
            }
        }
    }

    /**
     * Colors the pane divider, its handle and grips, highlighted or not.
     */
    private void updateDividerColors(boolean highlighted) {
        // Does nothing until the divider exists. When highlighted, the line and handle share one
        // color, which depends on dark mode; otherwise each uses its own style color. The grips
        // always use the grip style color.
        if (dividerLine != null) {
            int highlight;
            if (highlighted) {
                if (getConfig().isDarkMode()) {
                    highlight = -1;
                } else {
                    highlight = ui.ColorUtils.parseColor(getConfig().getStyleProperty("ui.bar.action", "color-top"), -12303292);
                }
            } else {
                highlight = -16777216;
            }
            int lineColor = highlighted ? highlight : ui.ColorUtils.parseColor(getConfig().getStyleProperty("ui.pane-separator-line", "color"), -3355444);
            dividerLine.setBackgroundColor(lineColor);
            int handleColor = !highlighted ? ui.ColorUtils.parseColor(getConfig().getStyleProperty("ui.pane-separator-handle", "color"), -12303292) : highlight;
            dividerHandle.setBackgroundColor(handleColor);
            int gripColor = ui.ColorUtils.parseColor(getConfig().getStyleProperty("ui.pane-separator-handle-grip", "color"), -1);
            firstGrip.setBackgroundColor(gripColor);
            secondGrip.setBackgroundColor(gripColor);
        }
    }
}

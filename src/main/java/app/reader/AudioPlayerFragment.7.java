/*
 * Runs an audio player bar on top of a paged reader. It builds the seek bar and time labels, wires
 * the play, close and number buttons to listeners, and keeps the divider markers, progress display
 * and text highlights in step with playback. syncCurrentBook turns the current session's start
 * offset plus the manager's base offset into a verse. It acts only when that verse differs from
 * the one stored last, and it may stop for a repeat-selection or reading-queue limit before it
 * updates the caption and highlight. Chapter navigation sets the active book, moves the pager and
 * shows the player for playable chapters, and the package-level static helpers let other classes
 * set private fields and call private methods on a given instance.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.adapters.BookPagerAdapter;
import app.audio.AudioPlayer;
import app.audio.FileRequest;
import app.audio.PlayState;
import app.booklist.DataSource;
import app.controls.BarButton;
import app.controls.PlayerController;
import app.graphics.BitmapUtil;
import app.main.IdRes;
import app.main.ShareIconIds;
import app.main.StyleIds;
import app.model2.Artwork;
import app.playback.AudioEvent;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.VerseWriter;
import app.queue.PlaybackQueue;
import app.style.ThemeManager;
import app.text.StringUtils;
import app.theme.ReaderState;
import app.theme.Tab;
import app.theme.TabType;
import app.widget.AudioButton;
import app.widget.Callback;
import app.widget.NumberButton;
import app.widget.ValueSlider;
import audio.download.AudioEventListener;
import audio.download.PlaybackManager;
import audio.download.Player;
import search.MatchInfo;
import search.SearchTermList;

/**
 * Implements the pager listener and audio focus listener interfaces, so the fragment itself is the
 * object registered for paging and audio focus changes.
 */
public class AudioPlayerFragment extends BaseEditorFragment implements
        CustomViewPager.PagerListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Read through a local copy in isPlayerControllerActive; null counts as inactive.
     */
    private PlayerController playerController;
    private View toolbarView;
    private View bottomBar;
    private CustomViewPager primaryPager;
    private LinearLayout contentLayout;
    private LinearLayout audioBar;
    /**
     * Written only through setLastTouchPosition by other classes in the package.
     */
    private float lastTouchPosition;
    private LinearLayout overlayLayout;
    /**
     * Created by createAudioPlayButton; updatePlayIcon changes its icon only once it exists.
     */
    private AudioButton audioButton;
    /**
     * Parent of the overlay layout, message view, audio bar and the three divider views, which is
     * why every removal goes through it.
     */
    private FrameLayout barContainer;
    /**
     * Divider handle and its two markers; layoutMarkers positions all three and removeMarkers
     * detaches and nulls each one.
     */
    private View dividerHandle;
    private View leftHandle;
    private View overlayDivider;
    private AppCompatImageButton playButton;
    private String audioTitle;
    private AppCompatImageButton closeButton;
    /**
     * When repeat-selection mode is on, its last term, parsed as an integer, is the final verse
     * that plays before the repeat is scheduled.
     */
    private SearchTermList bookmarkState;
    private AppCompatImageButton speedButton;
    private AppCompatImageButton repeatButton;
    private TextView messageView;
    /**
     * Null means there is no progress UI; setNextProgress then does nothing, and clearBarViews
     * nulls it together with the audio bar.
     */
    private LinearLayout progressLayout;
    private TabLayout tabLayout;
    /**
     * Both seek-bar builders replace this slider and set its maximum to 2000, which is the scale
     * setNextProgress maps the playback fraction onto.
     */
    private ValueSlider progressBar;
    private TextView leftLabel;
    private TextView durationView;
    private TextView audioTitleView;

    /**
     * Starts at -1, below any valid zero-based index.
     */
    private int currentIndex = -1;

    private boolean pagingEnabled = false;

    private boolean animateEnabled = true;

    /** The verse that was last highlighted during playback */
    private VerseWriter audioChangeListener = null;

    /**
     * Track id last highlighted for text-only sections; null forces the first comparison in
     * syncCurrentBook to count as a change.
     */
    private String currentPageId = null;

    private AudioEventListener audioEventListener = null;

    private boolean audioBusy = false;

    private int lastPage = 0;

    /**
     * Reset to false whenever clearBarViews removes the audio bar.
     */
    private boolean autoAdvance = false;

    /**
     * Set from outside through setCurrentPlaybackState and setPendingPlaybackState.
     */
    private MatchInfo currentPlaybackState = null;
    private MatchInfo pendingPlaybackState = null;

    /**
     * Adds 28dp to the toolbar height computed for the current configuration.
     */
    private int getPanelWidth() {
        return computeToolbarHeight() + dp(28);
    }

    /**
     * Looks up the position after the current chapter and navigates to it only when it stays in
     * the current book or the cross-book swipe feature is on. The position is returned either way,
     * so goToNextChapter can inspect and trim it.
     */
    private BookPosition selectNextSection() {
        Chapter section = getCurrentChapter();
        BookPosition position =
                getLibrary().findPosition(getCurrentSection(), getCurrentBookOrDefault(), section);
        if (position != null && (position.getBook() == getCurrentBookOrDefault()
                || isFeatureEnabled("book-swipe-between-books"))) {
            getNavigator().navigateTo(position);
        }
        return position;
    }

    /**
     * The result comes from Publication.isQuiz on the current, or default, book.
     */
    private boolean hasSelectedBook() {
        return Publication.isQuiz(getCurrentBookOrDefault());
    }

    /**
     * Refreshes the current page of the pager and the pages on either side of it.
     */
    private void preloadAdjacentPages(CustomViewPager pager) {

        // A null pager or adapter does nothing. The two bounds checks keep neighbour indices
        // inside 0..count-1, so on page 0 of a 3-page adapter only pages 0 and 1 are notified.
        if (pager != null) {
            BookPagerAdapter pagerAdapter = (BookPagerAdapter) pager.getAdapter();

            if (pagerAdapter != null) {
                // Current page
                int currentPos = pager.getCurrentItem();
                notifyPageSelected(pager, currentPos);

                // Previous page
                if (currentPos > 0) {
                    notifyPageSelected(pager, currentPos - 1);
                }

                // Next page
                if (currentPos < (pagerAdapter.getCount() - 1)) {
                    notifyPageSelected(pager, currentPos + 1);
                }
            }
        }
    }

    /**
     * Moves the divider markers to match the current pager size.
     */
    private void refreshMarkerPosition() {

        // Portrait uses the pager's measured height as the split position; landscape uses
        // getMaxHeight instead.
        if (bottomBar != null) {
            layoutMarkers(isPortrait() ? primaryPager.getMeasuredHeight() : getMaxHeight());
        }
    }

    /**
     * The package-level static helpers from here on give other classes in the package access to
     * private fields and methods of the given fragment instance.
     */
    static void setCurrentPlaybackState(AudioPlayerFragment fragment, MatchInfo state) {
        fragment.currentPlaybackState = state;
    }

    static void applyRepeatSelection(AudioPlayerFragment fragment, SearchTermList selection) {
        fragment.setRepeatSelection(selection);
    }

    /**
     * Each listener is installed only if its view exists. The event listener is fetched at click
     * time, so a click uses whatever listener is current then. Clicks on the title and on the
     * close button both go to onClosePressed.
     */
    private void setupAudioControlListeners() {
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.getAudioEventListener(AudioPlayerFragment.this).onPlayPressed();
                }
            });
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.getAudioEventListener(AudioPlayerFragment.this).onClosePressed();
                }
            });
        }
        if (audioTitleView != null) {
            audioTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.getAudioEventListener(AudioPlayerFragment.this).onClosePressed();
                }
            });
        }
    }

    /**
     * Zero width with weight 1 lets the spacer take all leftover room in a horizontal LinearLayout
     * and push its siblings apart.
     */
    private View createSpacer() {
        View view = new View(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        return view;
    }

    private int getMenuIconId() {
        return ShareIconIds.menuIcon;
    }

    /**
     * The test is strictly greater than 10000: a value of 10000 still gets labelDefault, while
     * 10001 gets labelLong.
     */
    private int getSpeedLabelId(long currentPosition) {

        if (currentPosition > 10000L) {
            return StyleIds.labelLong;
        } else {
            return StyleIds.labelDefault;
        }
    }

    /**
     * Checks the primary page first and asks the secondary page only when the primary is missing
     * or has no selection.
     */
    private boolean hasTextSelection() {
        PageView page = getPrimaryPage();
        boolean selected;
        if (page != null) {
            selected = page.hasSelection();
        } else {
            selected = false;
        }
        if (!selected) {
            PageView secondPage = getSecondaryPage();
            if (secondPage != null) {
                selected = secondPage.hasSelection();
            }
        }
        return selected;
    }

    private void clearPrimarySelection() {
        PageView page = getPrimaryPage();
        if (page != null) {
            page.clearSelection();
        }
    }

    /**
     * Places the divider handle and its two markers at the given split position
     * and stores the split as a percentage of the content size.
     */
    private void layoutMarkers(int position) {

        // The split percentage is stored in the settings of the TWO_PANE reader state, under a
        // separate key for each orientation.
        ReaderState state = getApp().getStateStore().get(DataSource.TWO_PANE);

        FrameLayout.LayoutParams dividerParams =
                (FrameLayout.LayoutParams) dividerHandle.getLayoutParams();
        FrameLayout.LayoutParams leftMarkerParams =
                (FrameLayout.LayoutParams) leftHandle.getLayoutParams();
        FrameLayout.LayoutParams rightMarkerParams =
                (FrameLayout.LayoutParams) overlayDivider.getLayoutParams();

        int dividerX;
        int dividerY;
        int leftMarkerX;
        int leftMarkerY;
        int rightMarkerY;
        int rightMarkerX;

        if (isPortrait()) {
            // In portrait the handle is centred horizontally in the bar container and vertically
            // on the split position.
            dividerX = barContainer.getMeasuredWidth() / 2 - dividerHandle.getMeasuredWidth() / 2;
            dividerY = position - dividerHandle.getMeasuredHeight() / 2;

            if (isBorderEnabled()) {
                dividerY += getPanelOffset();
            }

            leftMarkerX =
                    dividerHandle.getMeasuredWidth() / 2 + dividerX - leftHandle.getMeasuredWidth() / 2;
            // The markers sit one above and one below the handle, each one marker-height tall with
            // a gap of two marker-heights between them. Example: position 600, handle 40px tall,
            // marker 10px: dividerY=580, gap=20, leftMarkerY=20+580-5-15=580 and
            // rightMarkerY=10+580+20=610, which centres the pair on 600.
            int gap = leftHandle.getMeasuredHeight() * 2;
            leftMarkerY = dividerHandle.getMeasuredHeight() / 2 + dividerY
                    - leftHandle.getMeasuredHeight() / 2 - (leftHandle.getMeasuredHeight() + gap) / 2;
            rightMarkerY = leftHandle.getMeasuredHeight() + leftMarkerY + gap;

            // Integer division truncates, so a position of 599 in 1000px of content is stored as
            // 59.
            int percent = position * 100 / contentLayout.getMeasuredHeight();
            state.getSettings().recordValue("size-portrait", percent);
            rightMarkerX = leftMarkerX;
        } else {
            // In landscape the roles swap: the split runs along x, and the markers sit left and
            // right of the handle's centre with the same spacing rule.
            dividerX = position - dividerHandle.getMeasuredWidth() / 2;

            if (isTwoPaneLayout()) {
                dividerX += getSidePanelOffset();
            }

            dividerY = barContainer.getMeasuredHeight() / 2 - dividerHandle.getMeasuredHeight() / 2;

            int centerX = dividerHandle.getMeasuredWidth() / 2 + dividerX - leftHandle.getMeasuredWidth() / 2;
            int gap = leftHandle.getMeasuredWidth() * 2;
            leftMarkerX = centerX - (leftHandle.getMeasuredWidth() + gap) / 2;
            rightMarkerX = gap + (leftHandle.getMeasuredWidth() + leftMarkerX);
            leftMarkerY = dividerHandle.getMeasuredHeight() / 2 + dividerY - leftHandle.getMeasuredHeight() / 2;

            // Stored against the measured content width; for example, 480 of 1200px gives 40.
            int percent = position * 100 / contentLayout.getMeasuredWidth();
            state.getSettings().recordValue("size-landscape", percent);
            rightMarkerY = leftMarkerY;
        }

        // Clearing gravity makes the margins act as plain offsets from the container's top-left
        // corner; otherwise gravity would move the views and the computed coordinates would be
        // wrong.
        dividerParams.gravity = 0;
        leftMarkerParams.gravity = 0;
        rightMarkerParams.gravity = 0;

        dividerParams.setMargins(dividerX, dividerY, 0, 0);
        leftMarkerParams.setMargins(leftMarkerX, leftMarkerY, 0, 0);
        rightMarkerParams.setMargins(rightMarkerX, rightMarkerY, 0, 0);

        // Changing the layout params in place does not trigger a new layout, so each of the three
        // views asks for one.
        dividerHandle.requestLayout();
        leftHandle.requestLayout();
        overlayDivider.requestLayout();
    }

    static void setPendingPlaybackState(AudioPlayerFragment fragment, MatchInfo state) {
        fragment.pendingPlaybackState = state;
    }

    static void refreshAudioBarOf(AudioPlayerFragment fragment) {
        fragment.refreshAudioBar();
    }

    /**
     * Returns null when there is no playback manager; otherwise it returns a new player with the
     * session attached.
     */
    private Player createPlaybackState(AudioPlayer session) {
        PlaybackManager playbackManager = getPlaybackManager();
        if (playbackManager != null) {
            Player state = playbackManager.createPlayer();
            state.attachSession(session);
            return state;
        }

        return null;
    }

    private void createAudioPlayButton() {
        audioButton = createAudioButton(14, 10);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioPlayerFragment.onAudioButtonClicked(AudioPlayerFragment.this);
            }
        });
    }

    private int getIconSize() {

        return ShareIconIds.iconSize;
    }

    /**
     * Asks for a 24dp square image and falls back to the tab's default image when none matches
     * that size.
     */
    private BitmapDrawable getTabIcon(Tab tab) {
        int size = dp(24);
        Artwork image = tab.getImages().getImage(size, size);
        Artwork artwork = image == null ? tab.getImages().getDefaultImage() : image;
        Bitmap bitmap = BitmapUtil.loadBitmap(getAppContext(), artwork.getFilename());
        return new BitmapDrawable(getResources(), bitmap);
    }

    private boolean isCurrentAssistant() {
        // A tab id of zero or less means no tab, so the method returns false before any lookup.
        int tabId = getTabId(0);
        if (tabId <= 0) {
            return false;
        }

        Tab selectedTab = getLibrary().getTabById(tabId);
        return selectedTab != null && selectedTab.getType() == TabType.ASSISTANT;
    }

    /**
     * The session is first detached from the player that holds it, so that player no longer refers
     * to it, and is then released. The release happens even when no manager or player is found.
     */
    private void stopSession(AudioPlayer playSession) {

        PlaybackManager playerManager = getPlaybackManager();
        if (playerManager != null) {
            Player publicationState = playerManager.getPlayerFor(playSession);
            if (publicationState != null) {
                publicationState.attachSession(null);
            }
        }

        playSession.release();
    }

    /**
     * Highlights the text that matches the current playback position.
     */
    private void syncCurrentBook() {

        AudioPlayer playSession = getCurrentAudioPlayer();

        // Invalid sessions leave all highlights untouched.
        if (PlaybackManager.isValidSession(playSession)) {
            BookPosition nextPosition = getCurrentSegment();
            Publication book = nextPosition.getBook();
            Chapter section = nextPosition.getChapter();
            ParseContext verses = findSection(nextPosition);

            if (verses != null) {
                if (verses.hasAudio()) {
                    // The verse lookup works on the session start plus the manager's base offset,
                    // cast to int.
                    long playbackPosition = playSession.getStartMillis() +
                            getPlaybackManager().getBaseOffset();
                    VerseWriter verse = verses.getVerses().getVerseAt((int) playbackPosition);

                    // No verse at this position
                    if (verse == null) {
                        // Clearing the stored verse here means the next verse found after a gap is
                        // treated as new and gets highlighted.
                        clearCurrentSegments();
                        audioChangeListener = null;
                        return;
                    }

                    // Only do the update if we enter a new verse
                    if (verse != audioChangeListener) {

                        clearCurrentSegments();
                        boolean stopSession = false;

                        // With a repeat selection ending at verse 5, reaching verse 6 stops
                        // playback, resets the timer and schedules the next repeat, and the
                        // caption and highlight for verse 6 are skipped.
                        if (getRepeatMode() == AudioEvent.REPEAT_SELECTION && bookmarkState != null) {
                            int versenum = StringUtils.toInt(verse.getKey());
                            int endNum = StringUtils.parseInt(bookmarkState.getLastTerm());

                            if (versenum > endNum) {
                                setAutoHide(false);
                                stopAudioPlayback();
                                resetPlaybackTimer();
                                scheduleRepeatSelection();
                                stopSession = true;
                            }
                        }

                        // Stop once the verse is past the reading queue's current reference
                        if (getLibrary().hasReadingQueue()) {
                            PlaybackQueue queue = getLibrary().getQueueHolder().getCurrentQueue();
                            Reference reference = queue.getCurrentReference();
                            if (reference != null &&
                                    reference.isValid() && StringUtils.toInt(verse.getKey()) >
                                    queue.getCurrentReference().getVerse()) {
                                setAutoHide(false);
                                stopAudioPlayback();
                                stopSession = true;
                            }
                        }

                        // When either limit stopped playback, the stored verse stays unchanged, so
                        // the same verse is checked again on the next call.
                        if (!stopSession) {
                            updateCaption(book, section, verses, verse);

                            // For single-file output, the chapter's last verse gets a highlight.
                            // An earlier verse restarts playback at that verse number when the
                            // book has a next section, and pauses otherwise.
                            if (book.isSingleFileOutput()) {
                                int verseNumber = verse.getVerseNumber();

                                if (verseNumber == section.getVerseCount()) {
                                    showTrackHighlight(verse, 1);
                                } else if (getLibrary().hasNextSectionFor(book)) {
                                    startPlaybackAt(playSession, book, verseNumber);
                                } else {
                                    playSession.pause();
                                }
                            } else {
                                showTrackHighlight(verse, 1);
                            }

                            audioChangeListener = verse;
                            return;
                        }
                    }
                } else if (verses.hasText()) {
                    // Sections with text but no audio are highlighted per track: the active
                    // player's track id, or an empty string when it has no session.
                    Player publicationState = getPlaybackManager().getActivePlayer();

                    if (publicationState != null) {
                        String newPageId;
                        if (publicationState.hasSession()) {
                            newPageId = publicationState.getTrack().getId();
                        } else {
                            newPageId = "";
                        }

                        // The highlight is redrawn only when the track id changes, which stops
                        // repeated calls from flashing the same highlight.
                        if (currentPageId == null || !currentPageId.equals(newPageId)) {
                            clearCurrentSegments();
                            showHighlight(newPageId, 1);
                            currentPageId = newPageId;
                        }
                    }
                }
            }
        }
    }

    static void setLastPage(AudioPlayerFragment fragment, int page) {
        fragment.lastPage = page;
    }

    static void handleCallbackOf(AudioPlayerFragment fragment, Callback callback) {
        fragment.handleCallback(callback);
    }

    private void addTab(Tab tabCode) {

        // A null tab is ignored. IMAGE tabs get only an icon, TEXT and BOTH get a built view with
        // the label, and any other mode adds a bare tab.
        if (tabCode != null) {
            TabLayout.Tab tab = this.tabLayout.newTab();

            String label = tabCode.getLabel(getApp().getLanguageSettings().getCurrentLanguage());

            switch (tabCode.getDisplayMode()) {
                case IMAGE:
                    setTabIcon(tabCode, tab);
                    break;

                case TEXT:
                case BOTH:
                    buildTabView(tabCode, tab, label);
                    break;

                default:
                    break;
            }

            this.tabLayout.addTab(tab);
        }
    }

    /**
     * Returns null when the fragment has no activity. Width -2 is WRAP_CONTENT. The height is the
     * icon size plus half of the leftover toolbar height; for example, a 168px toolbar with a 72px
     * icon gives 72+48=120px.
     */
    private BarButton createBarButton(int iconId, int viewId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BarButton button = new BarButton(activity);
            int iconSize = dp(24);
            int padding = dp(12);
            setupBarButton(button, iconId, viewId, -2, iconSize + (computeToolbarHeight() - iconSize) / 2, 0);
            button.setIconColor(Color.GRAY);
            applyButtonBackground(button);
            button.setPadding(padding, 0, padding, 0);
            return button;
        }
        return null;
    }

    private int getSearchIconId() {
        return ShareIconIds.searchIcon;
    }

    /**
     * Uses the first page of the current book and opens it only if that chapter is playable; an
     * empty or null page list does nothing. The flag is passed straight to
     * showAndInitialisePlayer.
     */
    private void openFirstPage(final boolean hidePlayer) {

        Publication newBook = getLibrary().getLibraryEntry(getCurrentBookOrDefault())
                .getBookFor(getCurrentBookOrDefault());
        if (newBook != null) {
            getLibrary().setCurrentBook(newBook);

            List pages = getPagesForBook(newBook);
            if (pages != null && !pages.isEmpty()) {
                Chapter chapter = (Chapter) pages.get(0);

                if (chapter.isPlayable()) {
                    getLibrary().setActiveBook(newBook);
                    jumpToPage(chapter);
                    setCurrentPage(true);
                    showAndInitialisePlayer(hidePlayer);
                }
            }
        }
    }

    private boolean isPlayerControllerActive() {
        PlayerController controller = playerController;
        return controller != null && controller.isActive();
    }

    /**
     * The header bar layout is emptied every time, while each bar view is removed only if present.
     * Dropping the audio bar also clears autoAdvance and progressLayout, so setNextProgress stops
     * touching the old progress views.
     */
    private void clearBarViews() {
        ((LinearLayout) getHeaderContainer().findViewById(IdRes.barLayout)).removeAllViews();
        if (overlayLayout != null) {
            barContainer.removeView(overlayLayout);
            overlayLayout = null;
        }
        if (messageView != null) {
            barContainer.removeView(messageView);
            messageView = null;
        }
        clearOverlays();
        if (audioBar != null) {
            barContainer.removeView(audioBar);
            audioBar = null;
            autoAdvance = false;
            progressLayout = null;
        }
    }

    /**
     * Posts to the main looper. The player is looked up when the delay ends, not when the call is
     * made, so nothing starts if there is no player by then.
     */
    private void resumePlaybackDelayed(int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayer player = AudioPlayerFragment.this.getCurrentAudioPlayer();
                if (player != null) {
                    player.start();
                }
            }
        }, delayMillis);
    }

    private void updatePlayIcon(PlayState state) {
        if (audioButton != null) {
            audioButton.setIconFor(state, getThemeColor("ui.bar.audio.play.icon"));
        }
    }

    static void setPagingEnabled(AudioPlayerFragment fragment, boolean enabled) {
        fragment.pagingEnabled = enabled;
    }

    static void handleFileRequestOf(AudioPlayerFragment fragment, FileRequest request) {
        fragment.onFileRequest(request);
    }

    private void addNumberButton(LinearLayout layout, NumberButton button, String value) {
        // An empty value gets a white fill; otherwise the style's background-color for that value
        // is used, falling back to the app default. The border is white on dark default
        // backgrounds and gray on light ones.
        String backgroundColor = getApp().getDefaultBackgroundColor();
        String color = StringUtils.isNotEmpty(value)
                ? getApp().getStyleProperty(value, "background-color", backgroundColor)
                : "#FFFFFF";
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(5.0f);
        drawable.setStroke(1, ThemeManager.isDarkColor(backgroundColor) ? Color.WHITE : Color.GRAY);
        BitmapUtil.setBackground(button, drawable);
        // The integer tag is what setNumberButtonListener reads to choose between a chapter and
        // the book start.
        button.setTag(Integer.valueOf(StringUtils.toInt(value)));
        layout.addView(button);
        setNumberButtonListener(button);
    }

    /**
     * A full-width, content-height, centred horizontal row with only a bottom margin.
     */
    private LinearLayout createButtonRow(int bottomMargin) {
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private int getShareIconId() {
        return ShareIconIds.shareIcon;
    }

    /**
     * Refuses cross-book moves unless the swipe feature is on, and skips non-playable chapters
     * when playableOnly is set. The returned position's chapter is overwritten with the chapter
     * actually opened, or null, so callers can tell whether anything changed.
     */
    private BookPosition goToPreviousChapter(boolean autoStart, boolean playableOnly) {
        BookPosition position = getPreviousPosition();
        if (position != null) {
            Chapter chapter = position.getChapter();
            Publication book = position.getBook();
            Publication currentBook = getCurrentBookOrDefault();
            Chapter selected = null;
            if (book != currentBook && !isFeatureEnabled("book-swipe-between-books")) {
                chapter = null;
            }
            if (chapter != null) {
                if (chapter.isPlayable() || !playableOnly) {
                    getLibrary().setActiveBook(position.getBook());
                    jumpToPage(chapter);
                    setCurrentPage(true);
                    if (chapter.isPlayable()) {
                        showAndInitialisePlayer(autoStart);
                    }
                    selected = chapter;
                }
            }
            position.setChapter(selected);
        }
        return position;
    }

    private boolean isCurrentChapterInBook() {
        Chapter chapter = getCurrentChapter();
        return getLibrary().containsChapter(getCurrentBookOrDefault(), chapter);
    }

    /**
     * Each view is detached from the bar container and its field nulled, so layoutMarkers must not
     * run again until they are recreated.
     */
    private void removeMarkers() {
        if (dividerHandle != null) {
            barContainer.removeView(dividerHandle);
            dividerHandle = null;
        }
        if (leftHandle != null) {
            barContainer.removeView(leftHandle);
            leftHandle = null;
        }
        if (overlayDivider != null) {
            barContainer.removeView(overlayDivider);
            overlayDivider = null;
        }
    }

    /**
     * The title is the book name, a space and the chapter title, or just the book name when there
     * is no chapter. The subtitle is the current Bible's title, or empty.
     */
    private void updateSessionInfo(AudioPlayer session) {

        if (session != null) {
            Publication book = getCurrentPublication();
            Chapter section = getCurrentChapter();
            Bible bible = getLibrary().getCurrentBible();

            String bookName = book != null ? book.getBookName() : "";

            session.setTitle(section != null ? bookName + " " + section.getTitle() : bookName);
            session.setSubtitle(bible != null ? bible.getTitleHolder().getTitle() : "");
        }
    }

    static void setLastTouchPosition(AudioPlayerFragment fragment, float position) {
        fragment.lastTouchPosition = position;
    }

    static void clearPrimarySelectionOf(AudioPlayerFragment fragment) {
        fragment.clearPrimarySelection();
    }

    private void setNumberButtonListener(NumberButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tag above zero opens that chapter, while zero or below goes to the start of
                // the book; the number panel is hidden in both cases.
                int number = (Integer) ((TextView) view).getTag();
                if (number > 0) {
                    AudioPlayerFragment.getNavigationListener(AudioPlayerFragment.this).goToChapter(number);
                } else {
                    AudioPlayerFragment.getNavigationListener(AudioPlayerFragment.this).goToBookStart();
                }
                AudioPlayerFragment.this.hideNumberPanel();
            }
        });
    }

    /**
     * Stacks the slider above a row holding the position label, a weighted spacer and the duration
     * label. Both labels replace the leftLabel and durationView fields at the end.
     */
    private void buildVerticalSeekBar(LinearLayout playerSubBar) {

        playerSubBar.setOrientation(LinearLayout.VERTICAL);

        playerSubBar.setPadding(dp(8), dp(2), dp(8), 0);

        // add progress bar
        progressBar = new ValueSlider(getActivity());

        LinearLayout.LayoutParams progressBarLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30));
        progressBarLayout.setMargins(0, 0, 0, 0);

        progressBar.setLayoutParams(progressBarLayout);
        progressBar.setMax(2000);

        progressBar.setOnSeekBarChangeListener(
                new ValueSlider.SeekListener() {
                    @Override
                    public void onProgressChanged(ValueSlider seekBar, int progress) {
                        AudioPlayerFragment.onSeekProgress(AudioPlayerFragment.this, progress);
                    }
                });

        playerSubBar.addView(progressBar);

        // add labels
        LinearLayout textLayoutPane = new LinearLayout(getActivity());
        LinearLayout.LayoutParams textLayoutPaneLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutPaneLayout.setMargins(0, 0, 0, dp(4));
        textLayoutPane.setLayoutParams(textLayoutPaneLayout);

        textLayoutPane.setGravity(Gravity.CENTER_VERTICAL);
        textLayoutPane.setOrientation(LinearLayout.HORIZONTAL);

        TextView leftView = new TextView(getActivity());
        LinearLayout.LayoutParams endTextLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftView.setLayoutParams(endTextLayout);
        leftView.setPadding(dp(4), 0, dp(4), 0);
        leftView.setTextColor(Color.GRAY);
        textLayoutPane.addView(leftView);

        // add the empty view
        View buttonSpace = new View(getActivity());
        buttonSpace.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        textLayoutPane.addView(buttonSpace);

        // add right end position view
        TextView rightView = new TextView(getActivity());
        endTextLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightView.setLayoutParams(endTextLayout);
        rightView.setPadding(dp(4), 0, dp(4), 0);
        rightView.setTextColor(Color.GRAY);
        textLayoutPane.addView(rightView);

        playerSubBar.addView(textLayoutPane);

        leftLabel = leftView;
        durationView = rightView;
    }

    private int getBackIconId() {
        return ShareIconIds.backIcon;
    }

    /**
     * Same rules as goToPreviousChapter, but the position comes from selectNextSection, which may
     * already have navigated; a kept chapter triggers navigateTo once more.
     */
    private BookPosition goToNextChapter(boolean autoStart, boolean playableOnly) {
        BookPosition position = selectNextSection();
        if (position != null) {
            Chapter chapter = position.getChapter();
            Publication book = position.getBook();
            Publication currentBook = getCurrentBookOrDefault();
            Chapter selected = null;
            if (book != currentBook && !isFeatureEnabled("book-swipe-between-books")) {
                chapter = null;
            }
            if (chapter != null) {
                getNavigator().navigateTo(position);
                if (chapter.isPlayable() || !playableOnly) {
                    getLibrary().setActiveBook(position.getBook());
                    jumpToPage(chapter);
                    setCurrentPage(true);
                    if (chapter.isPlayable()) {
                        showAndInitialisePlayer(autoStart);
                    }
                    selected = chapter;
                }
            }
            position.setChapter(selected);
        }
        return position;
    }

    /**
     * Two-pane layout is decided by the border setting alone.
     */
    private boolean isTwoPaneLayout() {
        return isBorderEnabled();
    }

    private void stopAllPlayers() {
        getPlaybackManager().stop();
    }

    /**
     * Updates the progress bar and time labels for the given position.
     */
    private void setNextProgress(BookPosition bookPosition) {

        // In the backward case, position is the player length minus the current clip's length;
        // otherwise it is the clip start. A paused or missing session counts as 0, and every
        // player's offset is then added.
        if (progressLayout != null) {
            if (isCurrentBookPlaying(bookPosition)) {
                PlaybackManager playbackManager = getPlaybackManager();
                Player publicationState = playbackManager.getActivePlayer();

                long position;
                if (publicationState != null) {
                    AudioPlayer currentSession = publicationState.getSession();
                    if (currentSession != null && currentSession.isPlaying()) {
                        if (publicationState.isBackward()) {
                            long clipLength = currentSession.getEndMillis() - currentSession.getStartMillis();
                            position = publicationState.getLength() - clipLength;
                        } else {
                            position = currentSession.getStartMillis();
                        }
                    } else {
                        position = 0L;
                    }

                    for (int i = 0; i < playbackManager.getPlayerCount(); i++) {
                        position += ((Player) playbackManager.getPlayers().get(i)).getOffset();
                    }
                } else {
                    position = 0L;
                }

                // Figure out the percentage complete
                long duration = getDuration(bookPosition.getChapter());
                // A zero duration gives 0% rather than dividing by zero. Example: position 15000
                // of duration 60000 gives 0.25, and 0.25 of the 2000 maximum is progress 500.
                double percentage = duration > 0L ? (double) position / duration : 0.0;

                int barProgress = (int) (progressBar.getMax() * percentage);

                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(barProgress);

                updatePageLabel(position);

                if (durationView != null) {
                    String endTime = formatTime(duration);
                    durationView.setText(endTime);
                }
            } else {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    static Player createPlaybackStateFor(AudioPlayerFragment fragment, AudioPlayer session) {
        return fragment.createPlaybackState(session);
    }

    static void stopSessionOf(AudioPlayerFragment fragment, AudioPlayer session) {
        fragment.stopSession(session);
    }

    private void refreshActivePage() {
        PageView page = getActivePage();
        if (page != null) {
            page.refresh();
        }
    }

    /**
     * Lays out the position label, a weight-1 slider filling the middle, and the duration label in
     * one row. Each label's minimum width is its measured text width plus its padding, so the
     * slider does not shift as the times change.
     */
    private void buildHorizontalSeekBar(LinearLayout playerSubBar) {
        // add left position label
        TextView leftView = new TextView(getActivity());
        LinearLayout.LayoutParams leftViewLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftViewLayout.setMargins(0, 0, 0, 0);
        leftView.setLayoutParams(leftViewLayout);
        leftView.setPadding(dp(12), dp(3), dp(8), dp(3));
        leftView.setTextColor(Color.GRAY);
        leftView.setMinWidth(measureTextWidth(leftView) + leftView.getPaddingLeft() + leftView.getPaddingRight());

        playerSubBar.addView(leftView);

        // add progress bar
        progressBar = new ValueSlider(getActivity());

        LinearLayout.LayoutParams progressBarLayout =
                new LinearLayout.LayoutParams(0, dp(30));
        progressBarLayout.weight = 1.0f;
        progressBarLayout.setMargins(0, 0, 0, 0);

        progressBar.setLayoutParams(progressBarLayout);
        progressBar.setMax(2000);

        progressBar.setOnSeekBarChangeListener(
                new ValueSlider.SeekListener() {
                    @Override
                    public void onProgressChanged(ValueSlider seekBar, int progress) {
                        AudioPlayerFragment.onSeekProgress(AudioPlayerFragment.this, progress);
                    }
                });
        playerSubBar.addView(progressBar);

        // add right end position label
        TextView endText = new TextView(getActivity());
        LinearLayout.LayoutParams endTextLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        endTextLayout.setMargins(0, 0, 0, 0);
        endText.setLayoutParams(endTextLayout);
        endText.setPadding(dp(8), dp(3), dp(12), dp(3));
        endText.setTextColor(Color.GRAY);
        endText.setMinWidth(measureTextWidth(endText) + endText.getPaddingLeft() + endText.getPaddingRight());

        playerSubBar.addView(endText);

        leftLabel = leftView;
        durationView = endText;
    }
}

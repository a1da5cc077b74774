/*
 * Builds the reader's content area as one pager or two pagers split by a separator, adds a top row
 * with an optional close button and the book title, and moves chapter audio between chapters,
 * timing entries and skip positions. Navigation keeps shared state in syncedEntry, the timing
 * entry the audio is aligned with, and posts delayed restarts on mainHandler. A step first stops
 * playback and clears highlighted segments, then repositions, then resumes or schedules a restart.
 * Finished downloads and loaded players are checked against the current book, chapter and player
 * before they touch the reader. Static accessor methods let helper classes reach private fields
 * and methods.
 */
package app.reader;

import app.adapters.BookPagerAdapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;

import audio.AudioPlayer;
import audio.CodecSupport;
import audio.PlayState;

import com.google.android.material.tabs.TabLayout;

import controls.AudioController;

import download.DownloadHelper;
import download.DownloadTask;

import graphics.ColorUtils;

import java.lang.reflect.Field;
import java.util.List;

import layouts.LayoutType;

import links.ReferenceLink;

import media.MediaType;

import app.audiobook.ui.BottomNavFragment;

import org.renvaren.app.android.common.components.CustomViewPager;

import audio.download.AudioDownloadManager;
import audio.download.AudioRequest;
import audio.download.PlaybackManager;
import audio.download.Player;
import playback.ReaderEventListener;

import publication.BookCollection;
import publication.BookItem;
import app.publication.BookPosition;
import app.publication.Chapter;
import publication.ChapterAudio;
import publication.Library;
import app.publication.Publication;
import app.publication.Reference;
import publication.TimingEntry;
import publication.TimingList;

import search.SearchTermList;

import tabs.Tab;
import tabs.TabStyle;

import app.ui.DrawableId;
import app.ui.FontManager;

import util.Downloadable;
import util.StringUtils;

import widgets.AudioButton;
import widgets.Callback;
import widgets.ValueSlider;

/**
 * Book reader fragment with one or two page pagers and an audio bar.
 */
public class AudioPlayerFragment extends BaseEditorFragment
        implements CustomViewPager.SizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Argument key under which newInstance stores the book id.
     */
    private static final String BOOK_REF = "book-id";
    /**
     * Argument key for the random request code that newInstance takes from BottomNavFragment.
     */
    private static final String FRAGMENT_ID_ARG = "fragment-id";

    private AudioController audioBar;
    private Publication currentBook;
    private String bookId;
    private View rootView;
    private View bottomBar;
    private CustomViewPager topPager;
    private CustomViewPager bottomPager;
    private BookPagerAdapter topAdapter;
    private BookPagerAdapter bottomAdapter;
    private LinearLayout contentRoot;
    private Field pagerField;
    private LinearLayout controlsContainer;
    private TextView bookNameLabel;
    private AudioButton playPauseButton;
    /**
     * Exposed to helper classes only through getDragStartY.
     */
    private float dragStartY;
    private AppCompatImageButton skipBackwardButton;
    private FrameLayout contentFrame;
    private AppCompatImageButton settingsButton;
    // Timing entry to seek to once the chapter audio is loaded
    private String pendingEntryId;
    private SearchTermList searchTerms;
    private AppCompatImageButton skipForwardButton;
    private TextView trackLabelView;
    private LinearLayout progressRow;
    private ValueSlider trackProgressBar;
    private TextView pageTotalLabel;
    private TextView leftTimeLabel;
    private TextView rightTimeLabel;
    private AudioController audioInfo;
    private boolean animateEnabled = true;
    /**
     * Index passed to getFragmentAt by getActiveFragment; 0 selects the first pager.
     */
    private int activePagerCount = 0;
    /**
     * Its index in the chapter's TimingList is the base for previous and next entry moves; null
     * makes that index -1, so "next" goes to entry 0.
     */
    private TimingEntry syncedEntry = null;
    private ReaderEventListener audioEventListener = null;
    // Set while the pager is moved by code rather than by a swipe
    private boolean settingPageInternally = false;
    /**
     * Bound to the main looper, so the delayed restart and advance runnables run on the UI thread
     * whatever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean audioFocusLost = false;

    /**
     * When the seekbar should show and the user is not dragging it, playback starts at the
     * slider's current value; otherwise the item's repeat range decides where it plays.
     */
    private void handleProgressPlay(BookPosition item, ChapterAudio section, AudioPlayer audio) {
        if (this.shouldShowSeekbar(item) && !this.isSeekbarActive()) {
            this.seekToProgress(trackProgressBar.getProgress());
        } else {
            this.applyRepeatRange(item, section, audio);
        }
    }

    /**
     * Returns early when there is no slider, no book, or a stopped player; a missing playback
     * manager counts as OFF. Picture stories shown in image mode track progress per page, and all
     * other books track it per item.
     */
    private void updateHighlight() {
        BookPosition item = getCurrentSegment();
        Publication book = item.getBook();
        PlaybackManager audioEngine = getPlaybackManager();
        PlayState state = audioEngine != null ? audioEngine.getPlayState() : PlayState.OFF;
        if (trackProgressBar == null || book == null || state == PlayState.OFF) { return; }
        if (isImageMode() && Publication.isPictureStory(book)) { this.updateProgressForPage(item);
        } else { this.updateProgress(item); }
    }

    /**
     * Static bridge that gives code outside the instance the private top adapter; the other static
     * get and access methods follow the same pattern.
     */
    static BookPagerAdapter getTopAdapter(AudioPlayerFragment fragment) {
        return fragment.topAdapter;
    }

    static void accessOnSliderChanged(AudioPlayerFragment fragment, ValueSlider slider, int value) {
        fragment.onSliderChanged(slider, value);
    }

    static void accessUpdateControls(AudioPlayerFragment fragment) {
        fragment.updateControls();
    }

    /** Single pane: one pager filling the content area. */
    private void setupSinglePane(Publication book) {
        // Weight 1 lets the single pager take the whole content root.
        topPager = createPager(contentRoot, 1f);
        // Always uses the library's first collection; getSectionIndex supplies the starting page
        // for the book.
        topAdapter = createPagerAdapter((BookCollection) getLibrary().getCollections().get(0), book, getSectionIndex(book), 0);
        this.setupPager(topPager, topAdapter, book);
        // The listener is attached only after setupPager has given the pager its adapter.
        this.addFirstPagerListener();
    }

    /** Adds the top bar with an optional close button and the book title. */
    private void addTopControls() {
        LinearLayout controlsRow = new LinearLayout(getActivity());
        // Full width, sized to its content, pinned to the top centre of contentFrame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        controlsRow.setLayoutParams(lp);
        controlsRow.setPadding(2, 8, 2, 8);
        contentFrame.addView(controlsRow);
        controlsContainer = controlsRow;

        // The close button exists only when the library enables it. A click forwards to
        // audioEventListener, so that listener must be set by the time the user can tap.
        if (getLibrary().hasCloseButton()) {
            // The last argument is the colour the inline comment calls grey.
            AppCompatImageButton closeIcon = createStyledButton(DrawableId.ic_close, 1, 0,
                    -2, -1, -1, -7829368); // Grey
            closeIcon.setPadding(30, 6, 0, 6);
            controlsContainer.addView(closeIcon);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { audioEventListener.onCloseRequested(); }
            });
        }

        bookNameLabel = new TextView(getActivity());
        LinearLayout.LayoutParams bnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bookNameLabel.setLayoutParams(bnParams);
        bookNameLabel.setPadding(30, 6, 20, 6);
        FontManager.INSTANCE.applyFont(getLibrary(), bookNameLabel, "ui.selector.book", getActivity());
        bookNameLabel.setVisibility(View.VISIBLE);
        // The title text is filled in before the label joins the row.
        refreshTitle();
        controlsContainer.addView(bookNameLabel);
    }

    /** @return BookPageFragment in the active pager */
    private BookPageFragment getActiveFragment() {
        return getFragmentAt(activePagerCount);
    }

    /**
     * The bars are created and coloured lazily on the first call. The info bar is then hidden and
     * the audio bar shown, so only one of the two is visible.
     */
    private void showAudioBar() {
        if (audioBar == null) {
            createAudioBars();
            applyBarColors();
        }
        hideBar(audioInfo);
        showBar(audioBar);
    }

    /**
     * Direction codes: 0 previous chapter, 1 previous entry, 2 next entry, 3 next chapter, 4
     * rewind by 10, 5 fast forward by 10. Any other value only stops and clears, then resumes if
     * audio was playing.
     */
    private void navigateAudio(int direction, AudioPlayer audio) {
        BookPosition currentSection = getCurrentSegment();
        Publication book = currentSection.getBook();
        Chapter currentPage = currentSection.getChapter();
        ChapterAudio book_section = findSection(currentSection);
        int current_position;
        // With syncedEntry at index 3, previous entry targets index 2 and next entry targets index
        // 4. With no synced entry the index is -1, so next goes to 0 and previous finds nothing.
        if (syncedEntry != null && book_section != null) {
            current_position = book_section.getTimings().indexOf(syncedEntry);
        } else {
            current_position = -1;
        }
        int currentPageNumber = currentPage.getNumber();
        // Captured before stopping, because the tail of the method uses it to choose between
        // resuming and a delayed restart.
        boolean wasPlaying = PlaybackManager.isPlaying(audio);
        if (wasPlaying) {
            stopAudioPlayback();
        }
        // Clears old highlights before the position changes, so no stale segment stays marked.
        clearCurrentSegments();
        // Set when playback was restarted at a new place. It selects a delayed start instead of a
        // plain resume.
        boolean pagePlaying = false;
        switch (direction) {
            case 0: // previous chapter
                BookPosition previousPosition = getPreviousPosition();
                if (BookPosition.isValid(previousPosition)) {
                    int pn = previousPosition.getChapter().getNumber();
                    // Crossing into another book switches the library's current book before
                    // playback starts there.
                    boolean changedBook = book != previousPosition.getBook();
                    if (changedBook) {
                        book = previousPosition.getBook();
                        getLibrary().setCurrentBook(book);
                    }
                    this.startPlaybackAt(audio, book, pn);
                    // A new book, or a book without book-wide audio, gets a fresh player; here it
                    // autostarts only if audio was playing. Otherwise the shared audio seeks to
                    // the first timing entry of the target chapter.
                    if (changedBook || !book.hasBookAudio()) {
                        this.showAndInitialisePlayer(wasPlaying);
                        pagePlaying = true;
                    } else {
                        ChapterAudio section = this.findSection(previousPosition);
                        if (section != null && section.hasTimings()) {
                            // If the chapter has no timing entry, nothing is seeked and
                            // pagePlaying stays false.
                            TimingEntry entry = section.getTimings().findFirstForChapter(pn);
                            if (entry != null) {
                                this.seekPlayer(audio, entry.getStartTime());
                                syncedEntry = entry;
                                pagePlaying = true;
                            }
                        }
                    }
                }
                break;
            case 1: // previous entry
                int indx = current_position - 1;
                // indx is -2 when there is no synced entry, so this branch is skipped.
                if (indx >= 0 && book_section.hasTimings()) {
                    TimingEntry entry = (TimingEntry) book_section.getTimings().get(indx);
                    int entryPage = StringUtils.toInt(entry.getChapterId());
                    // An entry on the shown chapter is reached by seeking and highlighting. An
                    // entry on another chapter first starts playback of that chapter, then seeks
                    // to the entry.
                    if (entryPage == currentPageNumber) {
                        goToEntry(audio, entry);
                    } else {
                        this.startPlaybackAt(audio, book, entryPage);
                        this.seekPlayer(audio, entry.getStartTime());
                        syncedEntry = entry;
                        pagePlaying = true;
                    }
                }
                break;
            case 2: // next entry
                // Unlike the previous-entry case, this branch checks for a missing section before
                // reading timings.
                if (book_section != null && book_section.hasTimings()) {
                    int next_pos = current_position + 1;
                    // At the last entry there is no next one, and nothing moves.
                    if (next_pos < book_section.getTimings().size()) {
                        TimingEntry next_entry = (TimingEntry) book_section.getTimings().get(next_pos);
                        int cps = StringUtils.toInt(next_entry.getChapterId());
                        if (cps == currentPageNumber) {
                            this.goToEntry(audio, next_entry);
                        } else {
                            this.startPlaybackAt(audio, book, cps);
                            this.seekPlayer(audio, next_entry.getStartTime());
                            syncedEntry = next_entry;
                            pagePlaying = true;
                        }
                    }
                }
                break;
            case 3: // next chapter
                BookPosition nextPosition = getNextPosition();
                if (BookPosition.isValid(nextPosition)) {
                    int pn = nextPosition.getChapter().getNumber();
                    boolean changed = book != nextPosition.getBook();
                    if (changed) {
                        book = nextPosition.getBook();
                        getLibrary().setCurrentBook(book);
                    }
                    this.startPlaybackAt(audio, book, pn);
                    if (changed || !book.hasBookAudio()) {
                        // Unlike the previous-chapter case, the fresh player here is always
                        // initialised with false.
                        this.showAndInitialisePlayer(false);
                        pagePlaying = true;
                    } else {
                        ChapterAudio section = this.findSection(nextPosition);
                        if (section != null && section.hasTimings()) {
                            TimingEntry entry = section.getTimings().findFirstForChapter(pn);
                            if (entry != null) {
                                this.seekPlayer(audio, entry.getStartTime());
                                syncedEntry = entry;
                                pagePlaying = true;
                            }
                        }
                    }
                }
                break;
            case 4: // rewind
                if (audio != null) {
                    // The target time decides which chapter should show. If it differs from the
                    // shown chapter, the library's chapter and the pager move without animation
                    // before the seek.
                    long currentTimeMs = audio.getRewindPosition(10);
                    int targetPageNumber = book.getChapterNumberAt(currentTimeMs);
                    Chapter shownPage = currentSection.getChapter();
                    Chapter targetPage = book.getChapter(targetPageNumber);
                    if (targetPage != shownPage) {
                        jumpToPage(targetPage);
                        setCurrentPage(false);
                    }
                    audio.seekTo(currentTimeMs);
                    updateProgressForPage(currentSection);
                }
                break;
            case 5: // fast forward
                if (audio != null) {
                    long currentTimeMs = audio.getForwardPosition(10);
                    int targetPageNumber = book.getChapterNumberAt(currentTimeMs);
                    Chapter shownPage = currentSection.getChapter();
                    Chapter targetPage = book.getChapter(targetPageNumber);
                    if (targetPage != shownPage) {
                        jumpToPage(targetPage);
                        setCurrentPage(false);
                    }
                    audio.seekTo(currentTimeMs);
                    updateProgressForPage(currentSection);
                }
                break;
            default:
                break;
        }
        // Playing and repositioned: startPlayback after 2000 ms. Playing only: resume at once.
        // Stopped but repositioned: restartSection after 1500 ms. Neither: stays stopped.
        if (wasPlaying) {
            if (pagePlaying) {
                scheduleAdvance(2000);
            } else { resumeCurrentPlayback(); }
        } else if (pagePlaying) { scheduleRestartSection(1500); }
    }

    /**
     * Each view is checked for null, so this can run before the audio bar views have been created.
     */
    private void applyTextColor(int textColor) {
        if (trackProgressBar != null) { trackProgressBar.setProgressColor(textColor); }
        if (leftTimeLabel != null) { leftTimeLabel.setTextColor(textColor); }
        if (rightTimeLabel != null) { rightTimeLabel.setTextColor(textColor); }
        if (pageTotalLabel != null) { pageTotalLabel.setTextColor(textColor); }
    }

    static BookPagerAdapter getBottomAdapter(AudioPlayerFragment fragment) {
        return fragment.bottomAdapter;
    }

    static void accessOnAudioRequestReady(AudioPlayerFragment fragment, AudioRequest request) {
        fragment.onAudioRequestReady(request);
    }

    static void accessUpdateSecondPager(AudioPlayerFragment fragment, boolean animate) {
        fragment.updateSecondPager(animate);
    }

    /** Two panes split by a separator line; the split ratio comes from the layout settings. */
    private void setupTwoPane(Publication topPub, Publication bottomPub) {
        // The split percentage is read per orientation from the two-pane layout properties.
        final LinearLayout p = contentRoot;
        String keybase = isPortrait() ? "size-portrait" : "size-landscape";
        int percent = getReaderConfig()
                .getLayouts()
                .getLayout(LayoutType.TWO_PANE)
                .getProperties()
                .getInt(keybase);
        // Default split is 50% : 50%
        float ratio = (float) ((percent == 0 ? 50 : percent) / 100.0);
        topPager = createPager(p, 1f - ratio);

        bottomBar = new View(getActivity());
        int bar_size_check = getReaderConfig().getStyleInt("ui.pane-separator-line", "width");
        // The separator thickness comes from the style and falls back to 2 dp when it is missing
        // or not positive.
        if (bar_size_check <= 0) bar_size_check = 2;
        // Portrait stacks the panes, so the separator is a full-width horizontal line. Landscape
        // puts them side by side, so it is a full-height vertical line.
        int barWidth = isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : dpToPx(bar_size_check);
        int barHeight = isPortrait() ? dpToPx(bar_size_check) : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams barlp = new LinearLayout.LayoutParams(barWidth, barHeight);
        bottomBar.setLayoutParams(barlp);
        // The separator is added to the content root between the two createPager calls.
        p.addView(bottomBar);
        createDragHandles();
        // Size changes of the top pager are reported to this fragment through SizeChangedListener.
        topPager.setSizeChangedListener(this);

        bottomPager = createPager(p, ratio);
        // One-shot listener: it removes itself on the first layout pass, then places the marker
        // once the views have real sizes.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                removeLayoutListener(getContentFrame(AudioPlayerFragment.this), this);
                AudioPlayerFragment.this.refreshMarkerPosition();
            }
        });

        // The top pane shows the first collection as pane 0, and the bottom pane shows the second
        // collection as pane 1.
        topAdapter = createPagerAdapter(getFirstCollection(), topPub, getSectionIndex(topPub), 0);
        this.setupPager(topPager, topAdapter, topPub);
        this.addFirstPagerListener();

        bottomAdapter = createPagerAdapter(getSecondCollection(), bottomPub, getSectionIndex(bottomPub), 1);
        this.setupPager(bottomPager, bottomAdapter, bottomPub);
        this.addSecondPagerListener();
    }

    /**
     * Runs restartSection on the main thread after the delay. Nothing here cancels the post.
     */
    private void scheduleRestartSection(int delayMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayerFragment.this.restartSection();
            }
        }, delayMs);
    }

    /** @return chapters in the given book */
    private List getPagesForBook(Publication bsbFile) {
        return getLibrary().getChapters(bsbFile);
    }

    /**
     * Seeks only for a non-null entry, but always stores the entry as syncedEntry and highlights
     * it, so passing null clears the synced entry.
     */
    private void goToEntry(AudioPlayer audio, TimingEntry entry) {
        if (entry != null) {
            this.seekPlayer(audio, entry.getStartTime());
        }
        syncedEntry = entry;
        showTrackHighlight(entry, 2);
    }

    private void updateElapsedTime(long millis) {
        if (leftTimeLabel != null) {
            // The elapsed time is shown in the form formatTime gives.
            String minutes = formatTime(millis);
            leftTimeLabel.setText(minutes);
        }
    }

    static ReaderEventListener getEventListener(AudioPlayerFragment fragment) {
        return fragment.audioEventListener;
    }

    static void accessOpenReferenceLink(AudioPlayerFragment fragment, ReferenceLink link) {
        fragment.openReferenceLink(link);
    }

    static void accessSetControlsVisible(AudioPlayerFragment fragment, boolean visible) {
        fragment.setControlsVisible(visible);
    }

    private boolean isPlayButtonClickable() {
        // False when the button has not been created yet.
        return playPauseButton != null && playPauseButton.isClickable();
    }

    /**
     * Calls startPlayback on the main thread after the delay.
     */
    private void scheduleAdvance(int delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayerFragment.this.startPlayback();
            }
        }, delay);
    }

    /**
     * @return the chapter with the given number, or the last chapter when the number is past the end
     */
    private Chapter findPageAt(Publication bsbFile, int pagenumber) {
        // Example: in a book whose last chapter is 20, asking for 25 returns chapter 20. Asking
        // for 0, or for a missing number within range, returns what getChapter gives, possibly
        // null.
        if (bsbFile != null) {
            Chapter ch = bsbFile.getChapter(pagenumber);
            if (ch == null && pagenumber > 0) {
                int numberOfPages = bsbFile.getLastChapterNumber();
                if (numberOfPages > 0 && pagenumber > numberOfPages) {
                    return bsbFile.getChapter(numberOfPages);
                }
            }
            return ch;
        }
        return null;
    }

    private BookPagerAdapter createPagerAdapter(BookCollection collection, Publication book, int index, int paneIndex) {
        // Every adapter shares the host activity, the child fragment manager and the library; only
        // the collection, book, start index and pane index differ.
        return new BookPagerAdapter(getHostActivity(), getChildFragmentManager(), getLibrary(), collection, book, index, paneIndex);
    }

    private void setCurrentPage(boolean animate) {
        if (topPager != null) {
            if (animate) {
                // During an animated move, page events are blocked for 1000 ms.
                blockPageEvents(1000);
            }
            // The flag stays true through setCurrentItem and the second-pager sync, so listeners
            // can tell a code-driven move from a swipe. It is reset before the book-changed
            // notification.
            settingPageInternally = true;
            Publication book = getCurrentBook();
            int pageIndex = getPageIndex(book);
            topPager.setCurrentItem(pageIndex, animate);
            // The shown page fragment is told it is displayed, because a programmatic move has no
            // swipe to trigger that.
            BookPageFragment fragment = topAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.onPageDisplayed();
            }
            if (bottomPager != null) {
                updateSecondPager(animate);
            }
            settingPageInternally = false;
            audioEventListener.onBookChanged(book);
        }
    }

    private void setAnimateEnabled(boolean enabled) {
        animateEnabled = enabled;
    }

    static TextView getTrackLabel(AudioPlayerFragment fragment) {
        return fragment.trackLabelView;
    }

    static void accessHandleAudioCompleted(AudioPlayerFragment fragment) {
        fragment.handleAudioCompleted();
    }

    static void accessRefreshMarkerPosition(AudioPlayerFragment fragment) {
        fragment.refreshMarkerPosition();
    }

    /** @return false, after telling the user, when the chapter audio is WebM and the device cannot play it */
    private boolean checkMediaSupported() {
        ChapterAudio section = findSection(getCurrentSegment());
        if (section != null && section.hasAudioFile() && section.getAudioFile().getMediaType() == MediaType.MEDIA_WEBM) {
            boolean supported = CodecSupport.isWebmSupported();
            if (!supported) {
                showMessage(getLocalizedString("Message_Feature_Not_Supported_On_Device"));
            }
            return supported;
        }
        return true;
    }

    private void onDownloadProgress(Downloadable downloadable) {
        // At 100 or more the indicator is hidden; below that it shows the percentage.
        if (downloadable.getProgress() >= 100) {
            hideProgressIndicator();
        } else {
            showProgressPercent(downloadable.getProgress());
        }
        if (downloadable.isFinished() && downloadable instanceof DownloadTask) {
            Activity activity = getActivity();
            Library library = getLibrary();
            // The result of a finished DownloadTask is cast to AudioRequest.
            AudioRequest request = (AudioRequest) downloadable.getResult();
            if (library != null && activity != null) {
                DownloadTask task = (DownloadTask) downloadable;
                // A download counts only if it still matches the book on screen, and the chapter
                // too unless the book is a picture story. Stale downloads are dropped.
                boolean sameBook = getCurrentBookId(library).equals(request.getBook().getId());
                boolean sameChapter = getCurrentChapterNumber(library) == task.getChapterNumber();
                if (sameBook && (Publication.isPictureStory(request.getBook()) || sameChapter)) {
                    // onBookAudioReady is posted to the UI thread, because the progress callback
                    // may come from another thread.
                    activity.runOnUiThread(() -> onBookAudioReady(request));
                }
            }
        }
    }

    /** @return the chapter in the given book matching the given chapter, or the introduction */
    private Chapter findPageReference(Publication bsbFile, Chapter ch) {
        // A normal chapter is matched by number, clamped to the last chapter. An introduction maps
        // to the other book's introduction, or to null if that book has none.
        if (bsbFile != null && ch != null) {
            if (!ch.isIntroduction()) {
                return findPageAt(bsbFile, ch.getNumber());
            }
            if (bsbFile.hasIntroduction()) {
                return bsbFile.getIntroduction();
            }
        }
        return null;
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        // The setting is stored on the reader config, not applied to a window here.
        getReaderConfig().enableKeepScreenOn(keepScreenOn);
    }

    static LinearLayout getProgressRow(AudioPlayerFragment fragment) {
        return fragment.progressRow;
    }

    static void accessOnItemSelected(AudioPlayerFragment fragment, BookItem item, String text, int index) {
        fragment.onItemSelected(item, text, index);
    }

    static void accessRefreshAudioBar(AudioPlayerFragment fragment) {
        fragment.refreshAudioBar();
    }

    private void cancelDownload() {
        this.hideProgressIndicator();
        AudioDownloadManager downloadManager = getDownloadManager();
        // The indicator is hidden first, so it disappears even when there is no download manager
        // to cancel.
        if (downloadManager != null) { downloadManager.cancel(); }
    }

    private void onAudioLoaded(AudioRequest download, AudioPlayer audio) {
        Player player = download.getPlayer();
        if (player != null) {
            // Every loaded player gets the current playback speed, whether or not it is the
            // current player.
            player.load();
            audio.setPlaybackSpeed(this.getPlaybackSpeed());
            // Only the current player drives the reader position
            if (player == getPlaybackManager().getCurrentPlayer()) {
                BookPosition position = getCurrentSegment();
                ChapterAudio section = this.findSection(position);
                if (section != null) {
                    this.handleProgressPlay(position, section, audio);
                    this.playRemainder(section, audio);
                    // A pending entry is consumed once: it is cleared after the lookup whether or
                    // not the entry was found.
                    if (StringUtils.isNotEmpty(pendingEntryId)) {
                        TimingEntry entry = section.getTimings().findById(pendingEntryId);
                        if (entry != null) {
                            this.clearCurrentSegments();
                            this.goToEntry(getAudioPlayer(), entry);
                        }
                        pendingEntryId = null;
                    }
                }
            }
            // The request's callback runs for any loaded player, current or not.
            if (download.hasCallback()) {
                download.getCallback().run();
            }
        }
    }

    /** @return page index in the first pager matching the given page of the second pager, or -1 */
    private int resolvePageIndex(int pageNumber) {
        BookCollection topbook = getFirstCollection();
        BookCollection bottombook = getSecondCollection();
        Reference currentReference = getReferenceNavigator().getReferenceAt(bottombook, pageNumber);
        Log.d("AB-BookFragment", "Current reference of page " + pageNumber + " in Pager 2: " + currentReference.toString());
        if (currentReference.hasBook()) {
            Publication targetbook = topbook.getBook(currentReference.getBook().getId());
            if (targetbook != null) {
                // The navigator's current book in the top collection is switched even if no page
                // is found afterwards.
                getReferenceNavigator().setCurrentBook(topbook, targetbook);
                int startpage_number = 0;
                if (currentReference.hasChapter()) {
                    startpage_number = currentReference.getChapter().getNumber();
                }

                Chapter targetPage;
                if (startpage_number > 0) {
                    targetPage = findPageAt(targetbook, startpage_number);
                } else {
                    targetPage = targetbook.getIntroduction();
                }

                if (targetPage != null) {
                    return computePosition(targetbook, targetPage);
                }
            }
        }
        // Reached when the reference has no book, the first collection lacks that book, or no page
        // matches.
        return -1;
    }

    /** Render a tab container with fixed ids for find-view-by-id consumers. */
    private void buildTabView(Tab tab, TabLayout.Tab ct, String name) {
        LinearLayout container = new LinearLayout(getActivity());
        boolean vertical = tab.getLayout().isVertical();
        container.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);

        // The icon is drawn only for the BOTH style, tinted from the style colour or opaque black
        // by default.
        if (tab.getStyle() == TabStyle.BOTH) {
            ImageView icon = new ImageView(getActivity());
            icon.setId(10);
            icon.setImageDrawable(getTabIcon(tab));
            int imageColor = ColorUtils.parseColor(getAppConfig().getStyleValue("ui.book.tabs.icon", "color"), 0xFF000000);
            icon.setImageTintList(ColorStateList.valueOf(imageColor));

            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = dpToPx(8);
            // An 8 dp gap goes below the icon in vertical tabs and to its right in horizontal
            // ones.
            if (vertical) {
                params.setMargins(0, 0, 0, margin);
            }
            else {
                params.setMargins(0, 0, margin, 0);
            }
            container.addView(icon, params);
        }

        TextView label = new TextView(getActivity());
        label.setId(20);
        label.setText(name);
        getFontManager().applyFont(getAppDefinition(),
                label, "ui.book.tabs.text", getContext());
        container.addView(label);

        ct.setCustomView(container);
    }

    /**
     * The new fragment receives the book id and a random fragment id as arguments.
     */
    public static AudioPlayerFragment newInstance(String id) {
        AudioPlayerFragment frag = new AudioPlayerFragment();
        Bundle b = new Bundle();
        b.putString(BOOK_REF, id);
        b.putInt(FRAGMENT_ID_ARG, BottomNavFragment.randomRequestCode());
        frag.setArguments(b);
        return frag;
    }

    private void setButtonVisible(ImageButton button, boolean value) {
        if (button != null) {
            // GONE also frees the button's space in the layout, unlike INVISIBLE.
            button.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    static String getBookId(AudioPlayerFragment fragment) {
        return fragment.bookId;
    }

    static DownloadHelper accessGetDownloadHelper(AudioPlayerFragment fragment) {
        return fragment.getDownloadHelper();
    }

    static void accessUpdateAudioState(AudioPlayerFragment fragment) {
        fragment.updateAudioState();
    }

    /**
     * The size goes to both panes; a missing pane fragment is skipped.
     */
    private void applyFontSize(int fontsize) {
        BookPageFragment topFragment = getUpperFragment();
        if (topFragment != null) {
            topFragment.changeFontSize(fontsize);
        }
        BookPageFragment bottomFragment = getLowerFragment();
        if (bottomFragment != null) {
            bottomFragment.changeFontSize(fontsize);
        }
    }

    private void runAfterLoad(final Chapter ch, final boolean isPaused) {
        // The selection update is deferred until the audio reports ready, with the chapter and
        // pause state captured at call time.
        whenAudioReady(new Callback() {

            @Override
            public void run() {
                AudioPlayerFragment.updateSelectionRange(AudioPlayerFragment.this, ch, isPaused);
            }
        });
    }

    private long getCurrentPlayerDuration() {
        // Returns 0 when no player is current.
        if (getPlaybackManager().hasCurrentPlayer()) {
            return getPlaybackManager().getCurrentPlayer().getDuration();
        }
        return 0L;
    }

    private void setupInsets() {
        View statusBarBackground = this.rootView;
        if (statusBarBackground != null) {
            statusBarBackground.setBackgroundColor(getBackgroundColor());
            // The inset listener recolours the background and pads it, then returns the insets
            // unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(statusBarBackground, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View background, WindowInsetsCompat insets) {
                    background.setBackgroundColor(getInsetBackgroundColor(AudioPlayerFragment.this));
                    Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // The display cutout counts only once playback is ready; before that only the
                    // system bars pad the sides.
                    DisplayCutoutCompat cutout = isPlaybackReady(AudioPlayerFragment.this)
                            ? insets.getDisplayCutout() : null;
                    int leftInset = cutout != null ? cutout.getSafeInsetLeft() : 0;
                    int rightInset = cutout != null ? cutout.getSafeInsetRight() : 0;
                    // Example: a left system-bar inset of 0 and a left cutout safe inset of 80
                    // give a left padding of 80.
                    int leftPadding = Math.max(navigationInsets.left, leftInset);
                    int rightPadding = Math.max(navigationInsets.right, rightInset);
                    // While a download is pending, bottom padding appears only with the audio bar
                    // visible and not stopping. The extra bottom inset appears only with the bar
                    // hidden and auto-advancing.
                    if (isDownloadPending(AudioPlayerFragment.this)) {
                        int bottomPadding = AudioPlayerFragment.this.isAudioBarVisible() && !isStopping(AudioPlayerFragment.this) ? navigationInsets.bottom : 0;
                        background.setPadding(leftPadding, background.getPaddingTop(), rightPadding, bottomPadding);
                        int selectOffset = !AudioPlayerFragment.this.isAudioBarVisible() && isAutoAdvancing(AudioPlayerFragment.this) ? navigationInsets.bottom : 0;
                        setBottomInset(AudioPlayerFragment.this, selectOffset);
                    } else {
                        // Otherwise the bottom stays unpadded only when no timer runs, the bar is
                        // hidden and nothing has completed; the extra inset is reset to 0.
                        int bottomPadding = !isTimerRunning(AudioPlayerFragment.this) && !AudioPlayerFragment.this.isAudioBarVisible() && !isCompleted(AudioPlayerFragment.this) ? 0 : navigationInsets.bottom;
                        background.setPadding(leftPadding, background.getPaddingTop(), rightPadding, bottomPadding);
                        setBottomInset(AudioPlayerFragment.this, 0);
                    }
                    return insets;
                }
            });
        }
    }

    private void moveSelection(int direction) {
        ChapterAudio section = findSection(this.getCurrentSegment());

        // Without a chapter section nothing happens, and playback is not stopped.
        if (section != null) {
            TimingList map = section.getTimings();
            int currentPosition = -1;
            TimingEntry currentEntry = syncedEntry;
            if (currentEntry != null) {
                currentPosition = map.indexOf(currentEntry);
            }
            boolean wasPlaying = this.isAudioPlaying();

            if (wasPlaying) {
                this.stopAudioPlayback();
            }

            AudioPlayer audio = this.getAudioPlayer();
            switch (direction) {
                case 1: {
                    // From index 0, or with no synced entry, the target is -1, so advanceTrack
                    // receives null.
                    int targetPosition = currentPosition - 1;
                    TimingEntry targetEntry = targetPosition >= 0 ? (TimingEntry) map.get(targetPosition) : null;
                    this.advanceTrack(direction, targetEntry);
                    break;
                }
                case 2: {
                    int targetPosition = currentPosition + 1;
                    // Past the last entry, advanceTrack receives null. With no synced entry the
                    // target is index 0.
                    TimingEntry targetEntry = targetPosition < map.size() ? (TimingEntry) map.get(targetPosition) : null;
                    this.advanceTrack(direction, targetEntry);
                    break;
                }
                case 4:
                    if (audio != null) {
                        // Skips by 10 and refreshes the progress display. Other direction values
                        // only stop and resume.
                        audio.skipBackward(10);
                        this.updateHighlight();
                    }
                    break;
                case 5:
                    if (audio != null) {
                        audio.skipForward(10);
                        this.updateHighlight();
                    }
                    break;
            }

            // Playback resumes only if it was running before the move.
            if (wasPlaying) {
                this.resumeCurrentPlayback();
            }
        }
    }

    private void jumpToPage(Chapter page) {
        // Changes the library's current chapter only; the pager is moved separately by
        // setCurrentPage.
        getLibrary().setCurrentChapter(page);
    }

    private void attachPlayerListener(AudioPlayer audio) {
        if (audio != null) {
            // A fresh listener replaces any earlier one; a null player is ignored.
            audio.setListener(this.createPlayerListener());
        }
    }

    static float getDragStartY(AudioPlayerFragment fragment) {
        return fragment.dragStartY;
    }

    static BookPosition accessGetCurrentSegment(AudioPlayerFragment fragment) {
        return fragment.getCurrentSegment();
    }

    private void applyFontSizeAt(CustomViewPager viewPager, int position, int fontsize) {
        // instantiateItem returns the fragment already held for that position, or creates one. The
        // size is applied only to a resumed fragment, so pages that are not yet live are left
        // alone.
        FragmentStatePagerAdapter pagerAdapter = (BookPagerAdapter) viewPager.getAdapter();
        if (pagerAdapter != null) {
            BookPageFragment cff = (BookPageFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (cff.isResumed()) {
                cff.changeFontSize(fontsize);
            }
        }
    }
}

/*
 * Drives a two-pane book reader screen and its audio playback. Two pagers show the book, with an
 * audio bar, tabs and a resizable divider around them. Playback moves entry by entry:
 * updateSegmentAudio steps forward and updatePlaybackPage steps back within the current section's
 * entries, and when a section runs out they fall into the next or previous chapter through
 * navigateForward or navigateBack. Both first clear the marked entry through clearCurrentSegments,
 * then select the new one and resume only if audio was playing. playSegment loads a section's
 * audio file asynchronously and runs a callback once the player is prepared, and handleSwipe turns
 * accumulated scroll deltas into back or forward actions with a 400 ms cooldown.
 */
package app.reader;

import app.adapters.BookPagerAdapter;
import audio.download.AudioRequest;
import audio.download.DownloadCallback;
import audio.DownloadCallbacks;
import audio.download.PlaybackManager;
import audio.download.Player;
import app.booklist.DataSource;
import common.DownloadBatch;
import common.Downloadable;
import common.StringUtils;
import app.model2.Asset;
import app.model2.AudioFile;
import playback.AudioPlayer;
import playback.FileRequest;
import playback.PlayState;
import playback.PlayerListenerDefaults;
import publication.AudioMode;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.LevelMap;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.VerseWriter;
import app.main.IdRes;
import app.main.ShareIconIds;
import search.MatchInfo;
import search.SearchTermList;
import settings.ReaderSettings;
import tabs.Tab;
import tasks.AudioEvent;
import tasks.DownloadTask;
import util.BitmapUtil;
import util.FileUtil;
import widgets.AudioButton;
import app.reader.AudioFileListener;
import widgets.Callback;
import widgets.PagerScroller;
import widgets.SlideTransition;
import widgets.ValueSlider;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioPlayerFragment extends BaseEditorFragment
        implements
            CustomViewPager.OnPageChangedListener,
            AudioManager.OnAudioFocusChangeListener
{
    private LinearLayout container;
    private FrameLayout barContainer;
    private View rootView;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private TabLayout tabLayout;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton closeButton;
    private AudioButton audioButton;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton recordButton;
    private AppCompatImageButton bookmarksButton;
    private boolean animateEnabled = true;
    private int currentPosition;
    private float bottomOffset;
    private BookPagerAdapter firstController;
    private BookPagerAdapter bottomAdapter;
    private String bookId;
    private Publication currentBook;
    /**
     * The entry currently marked as playing. Null means no entry is marked, and updateSegmentAudio
     * then starts at the section's first entry instead of asking for the next segment.
     */
    private VerseWriter audioChangeListener = null;
    /**
     * A second id that clearCurrentSegments passes to playAudioFile; clearAllSegments resets it to
     * null.
     */
    private String currentPageId = null;
    private MatchInfo currentPlaybackState = null;
    /**
     * Read only through the static getPressEvent accessor in the shown code.
     */
    private MatchInfo pendingPlaybackState = null;
    /**
     * Running total of swipe deltas in handleSwipe. It restarts when the direction flips and is
     * reset to 0 whenever an action fires or the gesture is rejected.
     */
    private int lastPosition = 0;
    /**
     * Wall-clock millis of the last swipe action handleSwipe performed, used for its 400 ms
     * cooldown.
     */
    private long lastSwipeTime = 0;
    /**
     * True only while updatePaneLayout runs layoutSections, and reset to false right after that
     * call.
     */
    private boolean audioFocusLost = false;
    private SearchTermList bookmarkState;
    private TextView durationView;
    private TextView pageCountView;
    private long lastAudioTime;
    private SlideTransition audioBarState;
    /**
     * Reflective handle on ViewPager's private scroller field, filled in by setupPager.
     */
    private Field pagerField;
    /**
     * Custom scroller installed into a pager by setupPager. Each setupPager call replaces it, so
     * setScrollDuration affects only the pager set up last, and it stays null if the reflective
     * swap failed.
     */
    private PagerScroller chapterPanel;

    /**
     * Continues playing or pauses once the segment's audio is ready.
     *
     * @param verse the entry currently being played.
     * @param isPlaying true to resume playback, false to pause.
     */
    private void continueOrPause(Chapter verse, final boolean isPlaying)
    {
        // The callback is built first so the same resume-or-pause step runs either after the audio
        // has loaded or at once.
        final Callback r = new Callback()
        {
            @Override
            public void run()
            {
                if (isPlaying)
                    resumeCurrentPlayback();
                else
                    setPlaybackState(PlayState.PAUSED);
            }
        };
        // When the segment isn't playable the callback runs synchronously, so the play state is
        // still set even though nothing is loaded.
        if (isAudioSegmentPlayable(verse))
            playSegment(verse, r);
        else
            r.run();
    }

    /**
     * Extracts the book title.
     */
    private static String getBookTitle(ScriptureReader reader)
    {
        // Yields an empty string instead of calling getText when the reader has no title info.
        return reader.getTitleInfo() != null ? reader.getTitleInfo().getText() : "";
    }

    /**
     * Initializes the pager and related controls
     */
    private void setupPager(CustomViewPager pager, BookPagerAdapter adapter,
                            Publication book)
    {
        // True for the primary pager, which is the only one that handles the audio bar, paging and
        // tabs here.
        boolean isBottom = pager == primaryPager;

        // A picture story in full screen always gets black, ignoring the style sheet.
        if (Publication.isPictureStory(book) && isFullScreen())
        {
            pager.setBackgroundColor(Color.BLACK);
        }
        else
        {
            String key = getPaneColorKey(pager);
            // Uses the pane's background color, white by default.
            int backColor = BitmapUtil.parseColor(getAppDefinition().getStyleValue(key, "background-color"), Color.WHITE);
            pager.setBackgroundColor(backColor);
        }

        // A new slide transformer is made on every call, so audioBarState holds the one from the
        // pager set up last.
        audioBarState = createSlideAnimation();
        pager.setPageTransformer(false, audioBarState);
        if (isBottom)
        {
            // The bar is shown only for a book with audio that is an audio book or has timings,
            // and only if the bar isn't already visible; refreshAudioBar runs in either case.
            if (book != null && book.hasAudio() && !isAudioBarShown() && (book.isAudioBook() || book.hasAudioTimings()))
            {
                showAudioBar();
            }
            refreshAudioBar();
        }
        // The adapter must be set before setCurrentItem, since the pager clamps the index to the
        // adapter's page count.
        pager.setAdapter(adapter);
        // A negative index means the book has no position. The primary pager then has paging
        // disabled and the secondary one has swipe disabled.
        int index = getBookPosition(book);
        if (index >= 0)
        {
            bindPagerToBook(pager, book);
            pager.setCurrentItem(index, false);
        }
        else if (isBottom)
        {
            disablePaging();
        }
        else if (pager == secondaryPager)
        {
            disableSwipe();
        }

        // Tabs are rebuilt after the adapter is attached, and only for the primary pager.
        if (isBottom)
            rebuildTabs();
        // Replaces the pager's scroller so that its scroll speed can be controlled.
        try
        {
            // Looks up ViewPager's private "mScroller" field so it can be swapped for a
            // PagerScroller whose duration can be set.
            pagerField = ViewPager.class.getDeclaredField("mScroller");
            pagerField.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            chapterPanel = new PagerScroller(pager.getContext(), sInterpolator);
            // The repeat state is reset between creating the scroller and installing it; a failed
            // lookup leaves chapterPanel as the new scroller but not installed.
            resetRepeatState();
            pagerField.set(pager, chapterPanel);
        }
        catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
        {
            // Without the custom scroller the pager keeps its default speed.
        }
    }

    /**
     * Steps playback back within the current chapter or to the previous chapter.
     */
    private void updatePlaybackPage()
    {
        // Works from the current position: the chapter for segment ids and the section for its
        // entry list.
        BookPosition segment = getCurrentSegment();
        Chapter verse = segment.getChapter();
        ParseContext book = findSection(segment);
        // With no section nothing is stopped or changed.
        if (book == null)
            return;

        LevelMap levelMap = book.getEntries();
        boolean isPlayable = book.hasEntries();
        ReaderSettings settings = getAppDefinition().getReaderSettings();
        // Remembers whether audio was playing so playback can be resumed on the new entry at the
        // end.
        boolean wasPlaying = isPlayingNow();
        if (wasPlaying)
            stopAudioPlayback();

        boolean pastEnd = false;
        VerseWriter nextEntry = null;
        // Below this version the step always jumps straight to the previous chapter without
        // looking at segments.
        if (getCurrentVersion() < 3000)
        {
            pastEnd = true;
        }
        else if (!isPlayable)
        {
            // A section with no entries only pauses; nextEntry stays null and pastEnd false, so no
            // navigation follows.
            pausePlayback();
        }
        else if (verse.hasTimings())
        {
            // Timed chapters step by segment id. If the previous id equals the current one, the
            // lookup is repeated from that segment's key so the step actually moves back.
            String id = resolveSegmentId(verse, book);
            String direction = verse.getPreviousAudioSegmentId(id, settings);
            if (StringUtils.isNotEmpty(direction) && direction.equals(id))
            {
                direction = verse.getSegmentKey(id);
                if (StringUtils.isNotEmpty(direction))
                    direction = verse.getPreviousAudioSegmentId(direction, settings);
                else
                    direction = "";
            }
            if (StringUtils.isNotEmpty(direction))
            {
                // The chapter's first segment maps to the map's first entry; any other id is
                // looked up by its segment key.
                if (direction.equals(verse.getFirstSegmentId()))
                    nextEntry = levelMap.first();
                else
                    nextEntry = levelMap.findById(verse.getSegmentKey(direction));
            }
            // No earlier segment in this chapter, so the step continues into the previous chapter.
            if (nextEntry == null)
            {
                pastEnd = true;
            }
        }
        else
        {
            // Untimed chapters go back to the first entry only when the marked entry sits after
            // it. Otherwise nothing is selected and pastEnd stays false, so playback stays where
            // it is.
            if (audioChangeListener != null && levelMap.indexOf(audioChangeListener) > 0)
                nextEntry = levelMap.first();
        }

        // The old marks are cleared before the new entry is selected.
        clearCurrentSegments();

        if (nextEntry != null)
        {
            goToEntry(getAudioPlayer(), nextEntry);
        }
        else if (pastEnd)
        {
            // The marked entry is dropped before navigating back, so resolveSegmentId in the new
            // chapter isn't driven by an entry from the old one.
            audioChangeListener = null;
            segment = navigateBack(false, false);
            if (BookPosition.isValid(segment))
            {
                book = findSection(segment);
                if (book != null && book.hasEntries())
                {
                    levelMap = book.getEntries();
                    verse = segment.getChapter();
                    // Picks the previous chapter's last audio segment, falling back to its first
                    // entry when that chapter reports no last segment. For example, a chapter
                    // whose last segment id is its first segment id starts at levelMap.first().
                    String id = verse.getLastAudioSegmentId(settings);
                    if (StringUtils.isNotEmpty(id))
                    {
                        if (id.equals(verse.getFirstSegmentId()))
                            nextEntry = levelMap.first();
                        else
                            nextEntry = levelMap.findById(verse.getSegmentKey(id));
                    }
                    else
                        nextEntry = levelMap.first();
                    goToEntry(getAudioPlayer(), nextEntry);
                }
            }
        }
        // Resumes only if audio was playing before the step and shouldResumePlayback agrees;
        // otherwise only the displayed state is refreshed.
        if (wasPlaying && shouldResumePlayback())
            resumeCurrentPlayback();
        else
            updatePlaybackState();
    }

    private void setScrollDuration(int duration)
    {
        // A no-op when the reflective scroller swap in setupPager did not happen.
        PagerScroller scroller = chapterPanel;
        if (scroller != null)
            scroller.setDuration(duration);
    }

    /**
     * Applies the theme colors to the tabs.
     */
    private void applyTabColors()
    {
        int backColor = getThemeColor("ui.book.tabs", "background-color");
        tabLayout.setBackgroundColor(backColor);
        // Dark themes always get a light gray indicator; light themes take the tab style's text
        // color.
        if (getLibrary().getThemeSettings().isDarkTheme())
            tabLayout.setSelectedTabIndicatorColor(Color.LTGRAY);
        else
        {
            int selectionColor = getThemeColor("ui.book.tabs", "color");
            tabLayout.setSelectedTabIndicatorColor(selectionColor);
        }
        // Three state sets: unchecked, checked, and an empty set that matches any state as a
        // fallback. All three get the same color below, so icons and text look the same in every
        // state.
        int[] enabledState = new int[]{-android.R.attr.state_checked};
        int[] disabledState = new int[]{android.R.attr.state_checked};
        int[] focusedState = new int[]{};
        int[][] stateSet = new int[][]{enabledState, disabledState, focusedState};

        // Falls back to black when the style sheet gives no usable icon color.
        int defaultIconColor = BitmapUtil.parseColor(getStyleSheet()
                .getStyleValue("ui.book.tabs.icon", "color"), Color.BLACK);
        int[] colors = new int[]{defaultIconColor, defaultIconColor, defaultIconColor};
        ColorStateList iconTint = new ColorStateList(stateSet, colors);

        tabLayout.setTabIconTint(iconTint);
        int defaultTextColor = BitmapUtil.parseColor(getStyleSheet()
                .getStyleValue("ui.book.tabs.text", "color"), Color.BLACK);
        colors = new int[]{defaultTextColor, defaultTextColor, defaultTextColor};
        ColorStateList fontTint = new ColorStateList(stateSet, colors);
        tabLayout.setTabTextColors(fontTint);

        // Applies the colors to each tab.
        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null)
                tintTab(tab, defaultIconColor, defaultTextColor);
        }
    }

    /**
     * Static accessors like this one let code outside the instance, such as the anonymous
     * listeners, read the fragment's private state.
     */
    static float getScrollFraction(AudioPlayerFragment r)
    {
        return r.bottomOffset;
    }

    static Bible getCurrentBookSource(AudioPlayerFragment r)
    {
        return r.getCurrentSection();
    }

    /**
     * Passes the progress value to both page fragments.
     */
    private void updateFragmentProgress(int progress)
    {
        // Either pane may have no adapter yet, in which case that pane is skipped.
        BookPageFragment fragment = getUpperFragment();
        if (fragment != null)
            fragment.changeLineHeight2(progress);
        fragment = getLowerFragment();
        if (fragment != null)
            fragment.changeLineHeight2(progress);

    }


    /**
     * Selects the audio event and updates the controls.
     */
    private void selectItem(AudioEvent selectedItem)
    {
        // Stores the event on the app definition first, then shows its hint and refreshes the
        // repeat selection.
        getAppDefinition().setAudioEvent(selectedItem);
        showAudioHint(selectedItem);
        updateRepeatSelection();
    }

    private BookPageFragment getFragmentAt(int position)
    {
        // Any positive position maps to the lower pane; 0 or a negative value maps to the upper
        // one.
        if (position > 0)
            return getLowerFragment();
        else
            return getUpperFragment();
    }

    /**
     * Sets the tab's icon when it has one.
     */
    private void setTabIcon(Tab tabInfo, TabLayout.Tab tab)
    {
        // A tab without an icon is left unchanged.
        if (tabInfo.hasIcon())
        {
            tab.setIcon(loadTabIcon(tabInfo));
        }
    }

    /**
     * Moves playback to the next segment, or to the first segment of the next chapter.
     */
    private void updateSegmentAudio()
    {
        BookPosition segment = getCurrentSegment();
        Chapter verse = segment.getChapter();
        ParseContext book = findSection(segment);
        if (book == null)
            return;

        LevelMap levels = book.getEntries();

        // Remembers whether audio was playing so the new entry can resume playing afterwards.
        boolean restartMode = isPlayingNow();
        if (restartMode)
            stopAudioPlayback();

        VerseWriter entry = null;
        // Resolved before any branch so it reflects the entry that was marked before clearing.
        String id = resolveSegmentId(verse, book);
        if (book.hasEntries())
        {
            // With nothing marked, the first forward step starts at the section's first entry.
            if (audioChangeListener == null)
                entry = levels.first();
            else
            {
                // Asks the chapter for the segment after the current one under the reader
                // settings. An empty answer leaves entry null and moves on to the next chapter.
                String nextId = verse.getNextAudioSegmentId(id, getAppDefinition().getReaderSettings());
                if (StringUtils.isNotEmpty(nextId))
                    entry = levels.findById(verse.getSegmentKey(nextId));
            }
        }

        clearCurrentSegments();

        if (entry != null)
            goToEntry(getAudioPlayer(), entry);
        else
        {
            // Falls into the next chapter's first entry. If navigation gives no valid position or
            // that section has no entries, nothing is selected and only the state is refreshed.
            audioChangeListener = null;
            segment = navigateForward(false, false);
            if (BookPosition.isValid(segment))
            {
                book = findSection(segment);
                if (book != null && book.hasEntries())
                {
                    levels = book.getEntries();
                    entry = levels.first();
                    goToEntry(getAudioPlayer(), entry);
                }
            }
        }

        // The same resume rule as stepping back: resume only if it was playing and
        // shouldResumePlayback agrees.
        if (restartMode && shouldResumePlayback())
            resumeCurrentPlayback();
        else
            updatePlaybackState();
    }

    /**
     * Resizes the primary pager's height.
     */
    private boolean resizeTopPanel(int newHeight)
    {
        // Clamps to 0, then to the container height minus the root view's height. For example, a
        // container of 1000 and a root view of 100 turn a request of 1200 into 900.
        newHeight = Math.max(0, newHeight);
        int parentHeight = container.getMeasuredHeight();
        newHeight = Math.min(newHeight, parentHeight - rootView.getMeasuredHeight());
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)
                primaryPager.getLayoutParams();

        // While the secondary pager is collapsed, the primary one does not grow past its size.
        int defaultHeight = p.height != LinearLayout.LayoutParams.MATCH_PARENT
                ? p.height : parentHeight;
        // While the secondary pager measures under one pixel, the primary one may not grow past
        // its fixed height, or past the parent height if it is MATCH_PARENT. The call then returns
        // false and changes nothing.
        if (secondaryPager.getMeasuredHeight() < 1 && newHeight > defaultHeight)
            return false;

        // The clamp can go negative when the container is smaller than the root view; the old
        // height is then kept.
        if (newHeight >= 0)
        {
            p.height = newHeight;
            // Weight 0 makes the explicit height take effect instead of the weight-based share.
            p.weight = 0;
        }

        expandPrimaryPager();
        primaryPager.setLayoutParams(p);

        // The markers are placed at the pager's resulting height.
        layoutMarkers(p.height);
        return true;
    }

    private void updateRecordButton(boolean active)
    {
        // The active state uses the active icon with a fixed hex color; the inactive state uses a
        // gray tint.
        int icon = active ? ShareIconIds.recordActive : ShareIconIds.recordInactive;
        int color = active ? Color.parseColor("#B20000") : Color.GRAY;
        setButtonIcon(recordButton, icon, color);
    }

    static long getLastAudioTime(AudioPlayerFragment r)
    {
        return r.lastAudioTime;
    }

    static Bible getSecondarySectionOf(AudioPlayerFragment r)
    {
        return r.getSecondarySection();
    }

    private void updatePageProgress(CustomViewPager pager, int position, int progress)
    {
        // instantiateItem hands back the fragment already held for that position or creates one.
        // Only a resumed fragment gets the new line height.
        FragmentStatePagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
        if (adapter != null)
        {
            BookPageFragment fragment = (BookPageFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed())
                fragment.changeLineHeight2(progress);
        }
    }

    /**
     * Moves to the chapter at the slider's position and pauses playback.
     */
    private void seekToProgress(ValueSlider slider, int progress)
    {
        BookPosition segment = getCurrentSegment();
        Publication book = segment.getBook();
        Chapter current = segment.getChapter();
        // Maps the slider to a time: total duration × progress / max, multiplied before dividing.
        // For example, a total of 600000 with progress 25 of max 100 gives 150000, and the chapter
        // holding that time is the target.
        Chapter target = book.getChapter(book.getChapterIndexAt(book.getTotalDuration() * progress / slider.getMax()));
        // Compares chapter objects by reference. Seeking within the current chapter does nothing.
        if (target != current)
        {
            stopPlayback();
            selectChapter(target);
            setFollowAudio(false);
            setPlaybackState(PlayState.PAUSED);
        }
    }

    private BookPageFragment getUpperFragment()
    {
        // Null when the upper adapter isn't set.
        BookPagerAdapter adapter = firstController;
        if (adapter != null)
            return adapter.getCurrentFragment();
        return null;
    }

    private void setupTabs()
    {
        tabLayout = getRootLayout().findViewById(IdRes.tabs);
        // Selecting and reselecting a tab both go to selectTab, so tapping the current tab again
        // repeats its action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                AudioPlayerFragment.selectTab(AudioPlayerFragment.this, tab.getPosition());
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                AudioPlayerFragment.selectTab(AudioPlayerFragment.this, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }
        });
    }

    private boolean resizePanel(int size)
    {
        // A vertical layout resizes the primary pager's height; any other layout resizes its
        // width.
        if (isVerticalLayout())
            return resizeTopPanel(size);
        return resizeLeftPanel(size);
    }

    private void updatePaneLayout()
    {
        // Lays out again only when the current two-pane state disagrees with what the screen
        // should use.
        if (isTwoPaneLayout() != shouldUseTwoPanes())
        {
            audioFocusLost = true;
            layoutSections(getLibrary().getCurrentBook());
            audioFocusLost = false;
        }
    }

    static int getCurrentPositionOf(AudioPlayerFragment r)
    {
        return r.currentPosition;
    }

    static BookPageFragment getUpperFragmentOf(AudioPlayerFragment r)
    {
        return r.getUpperFragment();
    }

    private void clearAllSegments()
    {
        // Sections with entries clear each entry. Otherwise each asset's id goes through
        // playAudioFile.
        ParseContext section = findSection(getCurrentSegment());
        if (section != null)
        {
            if (section.hasEntries())
            {
                for (VerseWriter entry : section.getEntries())
                    clearSegment(entry);
            }
            else if (section.hasAssets())
            {
                for (Asset asset : section.getAssets())
                    playAudioFile(asset.getId());
            }
        }
        // Dropping both marks means the next forward step starts from the section's first entry.
        audioChangeListener = null;
        currentPageId = null;
        resetPlaybackTimer();
    }

    private void startSingleAudio(AudioRequest request)
    {
        BookPosition segment = getCurrentSegment();
        ParseContext section = findSection(segment);
        if (section != null)
        {
            // Wraps the current position and section in one download task that carries the
            // request.
            Downloadable task = new DownloadTask(segment, section);
            task.setRequest(request);
            downloadAudio(task, true);
        }
    }

    private BookPageFragment getLowerFragment()
    {
        BookPagerAdapter adapter = bottomAdapter;
        if (adapter != null)
            return adapter.getCurrentFragment();
        return null;
    }

    /**
     * Loads the audio of the chapter's section and then runs the callback.
     * Sections that continue the previous section's audio are skipped.
     */
    private void playSegment(Chapter verse, final Callback callback)
    {
        if (verse != null)
        {
            // Starts from the chapter's own audio section.
            ParseContext section = verse.getAudioSection();
            boolean skipped = false;
            // A section marked CONTINUE_FROM_PREVIOUS uses audio started earlier. The walk moves
            // to following chapters until one has its own audio or the book runs out, and it notes
            // that it skipped.
            while (section != null && section.getAudioMode() == AudioMode.CONTINUE_FROM_PREVIOUS)
            {
                verse = getBook().getNextChapter(verse);
                if (verse != null)
                    section = verse.getAudioSection();
                else
                    section = null;
                skipped = true;
            }
            if (section != null)
            {
                boolean audioActive = isAudioActive();
                // If audio is already playing and chapters were skipped, the running audio carries
                // on and nothing new is loaded; the callback then runs at the end.
                if (!audioActive || !skipped)
                {
                    if (audioActive)
                        stopAudio();
                    if (section.hasAudioFile())
                    {
                        // The chain is: the file becomes available, a player listener is
                        // installed, the audio is loaded, and onPrepared marks it ready, sets the
                        // source path and runs the request's callback.
                        AudioFileListener listener = new AudioFileListener()
                        {
                            @Override
                            public void onRequestStarted(FileRequest request)
                            {
                            }

                            @Override
                            public void onAudioAvailable(final FileRequest request)
                            {
                                AudioPlayer player = AudioPlayerFragment.getAudioPlayerOf(AudioPlayerFragment.this);
                                player.setListener(new AudioPlayer.Listener()
                                {
                                    @Override
                                    public void onPrepared(AudioPlayer preparedPlayer)
                                    {
                                        AudioPlayerFragment.setAudioReady(AudioPlayerFragment.this, true);
                                        getPlaybackManager().setSource(request.getAudioFile().getPath());
                                        if (request.hasCallback())
                                            request.getCallback().run();
                                    }

                                    @Override
                                    public void onError(AudioPlayer failedPlayer, int code, String message)
                                    {
                                        PlayerListenerDefaults.onError(this, failedPlayer, code, message);
                                    }
                                });
                                // Marked not ready before loading, so the ready flag stays false
                                // until onPrepared fires.
                                AudioPlayerFragment.setAudioReady(AudioPlayerFragment.this, false);
                                loadAudio(request.getAudioFile(), player);
                            }

                            @Override
                            public void onAudioDownloaded(FileRequest request)
                            {
                                // A finished download is handled like audio that was already
                                // available.
                                onAudioAvailable(request);
                            }

                            @Override
                            public void onAudioMissing(FileRequest request)
                            {
                                // A missing file is requested again through playAudioRequest
                                // unless the fragment is closing.
                                if (!isClosing())
                                    playAudioRequest((AudioRequest) request);
                            }
                        };
                        AudioFile audioFile = getAudioFile(section.getFileName());
                        AudioRequest request = new AudioRequest(getHostActivity(), audioFile, section.getFileName(), null);
                        request.setCallback(callback);
                        requestAudioFile(request, listener);
                        // Returns so the callback isn't run now; it runs from onPrepared once the
                        // audio is loaded.
                        return;
                    }
                }
            }
        }
        // Reached for a null chapter, no section left, running audio after skipped chapters, or a
        // section without an audio file; the callback then runs at once.
        if (callback != null)
            callback.run();
    }

    /**
     * Plays or pauses depending on the audio button's state.
     */
    private void togglePlayPause()
    {
        PlayState audioState = audioButton.getAudioState();
        // The controls are made active before acting on the state.
        setAudioControlsActive(true);
        switch (audioState)
        {
            case PAUSED:
            {
                PlaybackManager manager = getPlaybackManager();
                Player player = manager.getPlayer();
                boolean prepared = player != null && player.isPrepared();
                updateRepeatSelection();
                // Resumes directly only when both the manager and its player are ready. Otherwise
                // the audio is prepared first, and the true argument is passed to prepareAudio.
                if (manager.isReady() && prepared)
                {
                    Log.i("AB-Audio", "Play button pressed: audio already prepared");
                    resumeCurrentPlayback();
                    return;
                }
                Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                prepareAudio(true);
                return;
            }
            case PLAYING:
            {
                Log.i("AB-Audio", "Pause button pressed");
                stopAudioPlayback();
                return;
            }
            // States other than paused and playing are ignored.
            default:
                return;
        }
    }

    /**
     * Resizes the primary pager's width.
     */
    private boolean resizeLeftPanel(int newWidth)
    {
        // The same clamping as resizeTopPanel, applied to widths.
        newWidth = Math.max(0, newWidth);
        int parentWidth = container.getMeasuredWidth();
        newWidth = Math.min(newWidth, parentWidth - rootView.getMeasuredWidth());
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)
                primaryPager.getLayoutParams();

        // While the secondary pager is collapsed, the primary one does not grow past its size.
        int defaultWidth = p.width != LinearLayout.LayoutParams.MATCH_PARENT
                ? p.width : parentWidth;
        if (secondaryPager.getMeasuredWidth() < 1 && newWidth > defaultWidth)
            return false;

        if (newWidth >= 0)
        {
            p.width = newWidth;
            p.weight = 0;
        }

        expandPrimaryPager();
        primaryPager.setLayoutParams(p);
        newWidth = p.width;
        // With the panes swapped, the marker position is measured from the other side. For
        // example, a container 1000 wide with a pane 300 wide puts the markers at 700.
        if (isPaneSwapped())
            newWidth = container.getMeasuredWidth() - p.width;
        layoutMarkers(newWidth);
        return true;
    }

    /**
     * Accumulates scroll movement and triggers the swipe actions.
     */
    private void handleSwipe(MatchInfo state)
    {
        // No border, no state, a selected book, or playing from the top all mean the gesture is
        // ignored.
        if (!hasBorder())
            return;
        if (state == null)
            return;
        if (hasSelectedBook() || isPlayingFromTop())
            return;

        // An active state goes straight to a back press without any cooldown.
        if (state.isActive())
        {
            lastPosition = 0;
            handleBackPress();
            return;
        }
        // Time since the last action, for the 400 ms cooldown below.
        long elapsed = System.currentTimeMillis() - lastSwipeTime;
        if (shouldHideBars(state))
        {
            lastPosition = 0;
            // Here the back press counts as an action, and restarts the cooldown, only when
            // handleBackPress reports it handled the press.
            if (elapsed >= 400 && handleBackPress())
                lastSwipeTime = System.currentTimeMillis();
            return;
        }
        if (elapsed < 400)
            return;
        // The delta for this event is the state's chapter value minus its verse value.
        int newPosition = state.getChapter() - state.getVerse();
        // Deltas whose size is not above swipeThreshold(4) are ignored and leave the running total
        // unchanged.
        int interval = swipeThreshold(4);
        if (Math.abs(newPosition) > interval)
        {
            // A highlighted state cancels positive motion and resets the total.
            if (state.isHighlighted() && newPosition > 0)
            {
                lastPosition = 0;
                return;
            }
            // A change of direction restarts the total at the new delta; the same direction adds
            // to it. For example, 10 then −6 gives −6, while 10 then 6 gives 16.
            if (lastPosition > 0 && newPosition < 0 ||
                lastPosition < 0 && newPosition > 0)
                lastPosition = newPosition;
            else
                lastPosition += newPosition;

            int forwardInterval = swipeThreshold(12);
            int backInterval = swipeThreshold(32);
            // The forward action needs swipeThreshold(12) of accumulated motion and
            // isBackwardAllowed to be true.
            if (lastPosition >= forwardInterval && isBackwardAllowed())
            {
                swipeForwardAction();
                lastPosition = 0;
                lastSwipeTime = System.currentTimeMillis();
                return;
            }
            // The backward path needs swipeThreshold(32) and isBackwardAllowed to be false.
            // Because of short-circuiting, handleBackPress is called only when both hold, and the
            // total resets only if it reports success.
            if (lastPosition <= -backInterval && !isBackwardAllowed() && handleBackPress())
            {
                lastPosition = 0;
                lastSwipeTime = System.currentTimeMillis();
            }
        }
    }

    static MatchInfo getLastSwipe(AudioPlayerFragment r)
    {
        return r.currentPlaybackState;
    }

    static BookPageFragment getLowerFragmentOf(AudioPlayerFragment r)
    {
        return r.getLowerFragment();
    }

    private void clearCurrentSegments()
    {
        // Passes both the marked entry and the page id on. clearSegment ignores a null entry and
        // playAudioFile skips an empty id, so either may be unset.
        clearSegment(audioChangeListener);
        playAudioFile(currentPageId);
    }

    private static int getBookTrackIndex(ScriptureReader reader)
    {
        // Track 1 when the reader has no track info.
        return reader.getTrackInfo() != null ? reader.getTrackInfo().getNumber() : 1;
    }

    /**
     * Opens the book with the stored id and lays out its sections.
     */
    private void loadBookFromSettings()
    {
        String id = getBookId();
        // An empty id leaves everything as it was.
        if (StringUtils.isNotEmpty(id))
        {
            bookId = id;
            Publication book = openSection(id);
            // The frame and pane container are looked up before layoutSections runs.
            barContainer = getRootLayout().findViewById(IdRes.contentFrame);
            container = getRootLayout().findViewById(IdRes.paneContainer);
            DataSource selectedBook = getLibrary().getDataSource();
            getAppDefinition().setDataSource(selectedBook);
            layoutSections(book);
        }
    }

    /**
     * Stops the media of the pages next to the current one.
     */
    private void pauseAdjacentFragments(CustomViewPager pager)
    {
        if (pager == null)
            return;
        BookPagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
        if (adapter == null)
            return;
        int position = pager.getCurrentItem();

        // Only neighbours inside the adapter's range are touched, and only resumed fragments have
        // their media stopped.
        if (position < adapter.getCount() - 1)
        {
            BookPageFragment nextPageFragment = (BookPageFragment) adapter
                    .instantiateItem(pager, position + 1);
            if (nextPageFragment.isResumed())
                nextPageFragment.stopMedia();
        }
        if (position > 0)
        {
            BookPageFragment nextPageFragment = (BookPageFragment) adapter
                    .instantiateItem(pager, position - 1);
            if (nextPageFragment.isResumed())
                nextPageFragment.stopMedia();
        }
    }

    static MatchInfo getPressEvent(AudioPlayerFragment r)
    {
        return r.pendingPlaybackState;
    }

    static int getSwipeThreshold(AudioPlayerFragment r)
    {
        return r.getBackgroundColor();
    }

    private void playAudioFile(String fileName)
    {
        // An empty name skips the fragment, but the playback timer is reset in every case.
        if (StringUtils.isNotEmpty(fileName))
        {
            BookPageFragment fragment = getUpperFragment();
            if (fragment != null)
            {
                fragment.highlightSegment(fileName, "", 0, true);
            }
        }
        resetPlaybackTimer();
    }

    private void playAllAudio(final AudioRequest force)
    {
        BookPosition segment = getCurrentSegment();
        Publication book = segment.getBook();
        Bible chapter = getCurrentSection();
        DownloadBatch batch = new DownloadBatch();
        // Each section can add two tasks: one when it is downloadable and another for its audio
        // file.
        for (ParseContext currentSection : book.getSections())
        {
            if (currentSection.isDownloadable())
            {
                batch.add(new DownloadTask(segment, currentSection));
            }
            if (currentSection.hasAudioFile())
            {
                int sectionIndex = currentSection.getIndex();
                batch.add(new DownloadTask(chapter, book, sectionIndex, currentSection.getFileName()));
            }
        }
        // An empty batch starts nothing.
        if (!batch.isEmpty())
        {
            // The first task is shown as the selection, and the request is attached only to the
            // batch's last task.
            Downloadable AudioBook = batch.first();
            batch.last().setRequest(force);
            DownloadCallback o = new DownloadCallback()
            {
                @Override
                public void onTaskStarted(DownloadTask task)
                {
                    DownloadCallbacks.onTaskStarted(this, task);
                }

                @Override
                public void onFailed(Downloadable audioBook)
                {
                    // Failure and cancellation both hide the loading indicator and leave playback
                    // paused; an error only shows its message.
                    hideLoading();
                    setPlaybackState(PlayState.PAUSED);
                }

                @Override
                public void onProgress(Downloadable audioBook)
                {
                    applyPageStyle(AudioPlayerFragment.this, audioBook);
                }

                @Override
                public void onTaskFinished(DownloadTask task)
                {
                    DownloadCallbacks.onTaskFinished(this, task);
                }

                @Override
                public void onError(Downloadable audioBook)
                {
                    showMessage(audioBook.getErrorMessage());
                }

                @Override
                public void onCancelled(Downloadable audioBook)
                {
                    hideLoading();
                    setPlaybackState(PlayState.PAUSED);
                }
            };
            batch.setSize(batch.getSize());
            showBookSelection(AudioBook);
            getAppFiles().downloadAll(batch, o);
        }
    }

    /**
     * Resolves the segment id to play from in the given chapter.
     */
    private String resolveSegmentId(Chapter verse, ParseContext book)
    {
        LevelMap levels = book.getEntries();
        // Starts from the chapter's first segment id, then prefers the marked entry's id when
        // there is one.
        String id = verse.getFirstSegmentId();
        final boolean haveSegment = StringUtils.isNotEmpty(id);
        if (audioChangeListener != null)
            id = audioChangeListener.getId();
        // A reference id is stripped and returned at once.
        if (StringUtils.isReference(id))
            return StringUtils.stripReference(id);
        // The loop runs only when the chapter itself has a first segment, even if the marked entry
        // supplied the id. Each pass looks the id up, an unknown id becomes empty, and a reference
        // id is stripped.
        if (haveSegment)
        {
            while (StringUtils.isNotEmpty(id) && !StringUtils.isReference(id))
            {
                VerseWriter entry = levels.findById(id);
                if (entry != null)
                    id = entry.getId();
                else
                    id = "";
                if (StringUtils.isReference(id))
                    id = StringUtils.stripReference(id);
            }
        }
        return id;
    }

    static FrameLayout getContentFrame(AudioPlayerFragment r)
    {
        return r.barContainer;
    }

    static int getVisiblePageCount(AudioPlayerFragment r)
    {
        return r.getPagerWidth();
    }

    private void clearSegment(VerseWriter content)
    {
        // A null entry is ignored.
        if (content == null)
            return;
        String key = content.getId();
        playAudioFile(key);
    }

    private void startPlayback(final AudioRequest force)
    {
        Publication book = getCurrentSegment().getBook();
        // Picture stories download every section as a batch; other books fetch only the current
        // section.
        if (Publication.isPictureStory(book))
        {
            playAllAudio(force);
            return;
        }
        startSingleAudio(force);
    }

    private String getOutputFileName(Reference reference, int fileMode)
    {
        String result = "";
        // Mode 1 formats the reference with an m4a extension, and mode 2 is a fixed output file in
        // the audio folder. Any other mode gives an empty string.
        switch (fileMode)
        {
            case 1:
                result = formatReference(reference, "m4a");
                break;
            case 2:
                result = FileUtil.joinPath(
                        getAppFiles().getFolder("audio"), "output." + "m4a");
                break;
        }
        return result;
    }

}

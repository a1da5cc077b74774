/*
 * Drives a reader screen that pairs one or two book pagers with an audio bar, a text-selection bar
 * and draggable pane-separator handles. Books are opened through the reader, laid out in
 * single-pane or two-pane form, and queued as players on a playback manager. Audio timings then
 * map verses to seek positions, highlights and repeat ranges. Transport buttons, the progress
 * slider and the repeat controls each read the current book position first and then act on the
 * player from getAudioPlayer. Several builders need an attached activity, and some return null or
 * do nothing without one.
 */
package app.reader;

import app.audio.AudioPlayer;
import app.book.AudioSection;
import app.book.Book;
import app.book.BookCollection;
import app.publication.BookPosition;
import app.book.Reader;
import app.book.Section;
import app.publication.VerseWriter;
import app.common.ColorSpec;
import app.common.CommonIcons;
import app.ui.FontManager;
import app.common.ThemeColors;
import app.controls.AudioController;
import app.controls.PlayerController;
import app.model2.AudioFile;
import app.core.ButtonSize;
import app.model2.DialogAction;
import app.model2.ProgressStyle;
import app.dialogs.AppDialog;
import app.dialogs.DialogBuilder;
import app.audiobook.ui.DialogListener;
import app.events.AudioEvent;
import app.graphics.ColorUtils;
import app.layout.LayoutMode;
import app.main.ShareIconIds;
import app.adapters.BookPagerAdapter;
import audio.download.PlaybackManager;
import audio.download.Player;
import search.SearchTermList;
import app.util.StringUtils;
import app.widgets.AudioButton;
import app.widgets.ChapterPanel;
import app.widgets.LanguageButton;
import app.widgets.ValueSlider;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

/**
 * Receives pager callbacks and audio focus changes. The view fields below are assigned by builder
 * methods in this class, such as createDragHandles, buildTextSelectBar and createSelectorLabel.
 */
public class AudioPlayerFragment extends BaseEditorFragment implements CustomViewPager.PagerListener, AudioManager.OnAudioFocusChangeListener {
    private AudioController audioBar;
    private String bookId;
    private View rootView;
    private View topBar;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private BookPagerAdapter bottomAdapter;
    private LinearLayout container;
    private LinearLayout contentLayout;
    private ChapterPanel chapterPanel;
    private LinearLayout contentFrame;
    private LinearLayout controlsLayout;
    /**
     * Holds the pager size captured in swapPanes each time the panes are swapped.
     */
    private int currentPosition;
    private FrameLayout barContainer;
    private View leftPanel;
    private View rightPanel;
    private AppCompatImageButton infoButton;
    private View overlayDivider;
    private AppCompatImageButton audioSettingsButton;
    private String backgroundColor;
    /**
     * Holds the references used by repeat-selection mode. It is replaced with a fresh one-entry
     * list whenever the current reference is not already in it.
     */
    private SearchTermList bookmarkState;
    private PlayerController repeatControl;
    private AppCompatImageButton bookmarksButton;
    private AppCompatImageButton highlightsButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton textOnImageButton;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton shareTextButton;
    private AppCompatImageButton speedButton;
    private AppCompatImageButton infoDivider;
    private TextView bookSelectorLabel;
    private ValueSlider progressBar;
    private AudioController audioInfo;
    /**
     * Reset to null in advanceTrack when moving to a neighbouring audio without a start verse.
     */
    private VerseWriter audioChangeListener = null;
    private boolean audioBusy = false;
    private long lastPlaybackTime = 0L;

    /**
     * Builds the one listener shared by the three separator handles. Events on the handles are
     * consumed by returning true; any other view gets false, so its normal handling runs.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view == getLeftPanel() || view == getRightPanel() || view == getHintPanel()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records the press time and coordinates so the release branch can
                            // tell a tap from a drag.
                            setSeekTime(SystemClock.elapsedRealtime());

                            setTopOffset(event.getX());
                            setBottomOffset(event.getY());
                            // Vertical splits track raw Y and horizontal splits track raw X; the
                            // difference is stored as the swipe offset that the move branch
                            // subtracts.
                            if (isVertical()) {
                                setSwipeOffset(event.getRawY() - getPageIndex());
                            } else {
                                setSwipeOffset(event.getRawX() - getVisiblePageCount());
                            }

                            // The footer stays visible for the whole gesture and is hidden again
                            // on release.
                            setFooterVisible(true);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (isVertical()) {
                                int y = (int) (event.getRawY() - getScrollOffset());
                                updateVerticalSplit(y);
                            } else {
                                int x = (int) (event.getRawX() - getScrollOffset());
                                // In right-to-left layouts the position is mirrored against the
                                // pane container width. For example, width 1000 and x 300 become
                                // 700.
                                if (isRtl()) {
                                    x = getPaneContainer().getMeasuredWidth() - x;
                                }
                                isChapterValid(x);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A tap counts only if both compared values lie strictly within 3
                            // pixels of the release point. A difference of exactly 3 on either
                            // axis counts as movement.
                            if (getPaneRatio() < event.getX() + 3
                                    && getPaneRatio() > event.getX() - 3
                                    && getScrollFraction() < event.getY() + 3
                                    && getScrollFraction() > event.getY() - 3

                            ) {

                                long time = SystemClock.elapsedRealtime();

                                // short tap without movement
                                if (time - getLastAudioTime() < 175) {
                                    // During playback or pause the tap acts on the current pager
                                    // position; otherwise it goes to the separator tap handler,
                                    // and only when isReady holds.
                                    if (isPlaybackActive() || isPausedState()) {
                                        isPageAvailable(getPagerPosition());
                                    } else {
                                        if (isReady()) {
                                            handleSeparatorTap();
                                        }
                                    }

                                }
                            }
                            // performClick runs on every release, whether or not the gesture
                            // counted as a tap.
                            view.performClick();
                            setFooterVisible(false);
                            break;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Marks the bottom adapter for refresh and stops the secondary pager from responding to
     * swipes.
     */
    private void disableSwipe() {
        bottomAdapter.setRefreshPending(true);
        secondaryPager.setSwipeable(false);
    }

    /**
     * Looks the id up in the current collection, makes it the reader's current chapter, loads its
     * content on demand and builds its pages. Returns null when there is no collection; otherwise
     * it returns the lookup result, which may itself be null.
     */
    private Book openSection(String bookItemId) {
        BookCollection bible = getCurrentCollection();
        if (bible != null) {
            Book audioBook = bible.getBook(bookItemId);
            getReader().setCurrentChapter(audioBook);
            if (audioBook != null) {
                // if book content is not loaded, load it first
                if (!audioBook.isLoaded()) {
                    getBookChapter().loadBook(bible, audioBook);
                }
                // Picture stories need an extra load step after the regular book content.
                if (audioBook.isPictureStory()) {
                    getBookChapter().loadPictureStory(bible, audioBook);
                }

                // Pages are built last so pagination sees the loaded content.
                getReader().loadChapterPages(audioBook);
            }
            return audioBook;
        }
        return null;
    }

    /**
     * Passes the flag to the upper page's scrollToTop; does nothing when there is no upper page.
     */
    private void setBarVisible(boolean show) {
        PageFragment page = getUpperFragment();
        if (page != null) {
            page.scrollToTop(show);
        }
    }

    /**
     * Styles only when an audio bar exists. In the blocked state it paints translucent black over
     * the frame, label and controls; otherwise it applies the configured bar color.
     */
    private void applyBackgroundColor() {
        if (hasAudioBar()) {
            if (isPlaybackBlocked()) {
                // An alpha of 60 out of 255 is about 24 percent black, so the content beneath
                // stays visible.
                int overlayColor = Color.argb(60,0,0,0);
                contentFrame.setBackgroundColor(overlayColor);
                if (bookSelectorLabel != null) {
                    bookSelectorLabel.setTextColor(0xFFFFFFFF);
                    bookSelectorLabel.setBackgroundColor(overlayColor);
                }
                if (controlsLayout != null) {
                    controlsLayout.setBackgroundColor(overlayColor);
                }
            } else {
                String backgroundValue = getBarBackgroundColor();

                if (StringUtils.isNotEmpty(backgroundValue)) {
                    // make the color fully opaque
                    backgroundValue = backgroundValue
                            .replace("#", "#" + "FF");

                    contentFrame.setBackgroundColor(Color.parseColor(backgroundValue));
                }
            }
            // Icon tints are refreshed in both branches so they match the new background.
            refreshIconTints();
        }
    }

    /**
     * Queues players on the playback manager: one per file for a playlist section, one for a
     * single-file section, and none when the section has neither.
     */
    private void addAudioToPlaylist(AudioSection bookPosition) {
        // get playback manager
        PlaybackManager playbackManager = getPlaybackManager();
        if (bookPosition.isPlaylist()) {
            // one player for each audio file
            List<AudioFile> audioFiles = bookPosition.getAudioFiles();
            for (AudioFile audioFile : audioFiles) {
                // create new player
                Player player = playbackManager.createPlayer();

                // add audio to playlist
                player.setAudioFile(audioFile);

                // set audio section
                player.setAudioSection(bookPosition);
            }
        } else if (bookPosition.hasAudio()) {
            // single audio file
            Player player = playbackManager.createPlayer();

            // add audio to playlist
            player.setAudioFile(bookPosition.getAudioFile());

            // set audio section
            player.setAudioSection(bookPosition);

            // Logged only for the single-file case.
            Log.d("AB-Audio", String.format("Added playlist audio: filename='%s', audioSection=%s",
                    player.getAudioFile().getFilename(), StringUtils.describe(bookPosition.getSectionInfo())));
        }
    }

    /**
     * Returns null without an attached activity. Example: if dp(4) gives 8, dp(2) gives 4 and the
     * style is not filled (weight 0), a 48-pixel button gets a slot 56 high by 64 wide. The filled
     * style adds dp(8) on every side.
     */
    private AudioButton createAudioButton(int drawableId, int visibility) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AudioButton button = new AudioButton(activity);
            button.setButtonStyle(getButtonStyle());
            button.setButtonSize(getButtonSize());

            int padding = dp(4);
            int paddingExtra = dp(2);
            int weight = isFilledStyle() ? dp(8) : 0;

            int bestMatch = button.getButtonSizeInPixels();
            int heightPlusPadding = bestMatch + (paddingExtra + weight) * 2;
            int widthPlusPadding = bestMatch + (padding + weight) * 2;
            layoutButton(button, drawableId, visibility, heightPlusPadding, widthPlusPadding, 0);
            button.setBorderColor(Color.GRAY);
            setSelectableBackground(button);
            // Padding follows the slot math: horizontal sides use padding plus weight, and
            // vertical sides use the extra padding plus weight.
            button.setPadding(padding + weight, paddingExtra + weight, padding + weight, paddingExtra + weight);
            return button;
        }
        return null;
    }

    /**
     * Ignores a null bar. GONE removes the bar from layout so its space is reclaimed, and
     * refreshBarState then runs against the hidden state.
     */
    private void hideBar(AudioController audioBar) {
        if (audioBar != null) {
            View audioBarView = audioBar.getBarView();
            audioBarView.setVisibility(View.GONE);
            refreshBarState();
        }
    }

    /**
     * Works like openSection but searches the collection from getNextSection. It leaves the
     * reader's current chapter unchanged and skips picture-story loading. layoutSections uses it
     * for the two-pane book.
     */
    private Book openSectionById(String bookItemId) {
        BookCollection bible = getNextSection();
        if (bible != null) {
            Book audioBook = bible.getBook(bookItemId);
            if (audioBook != null) {
                // if book content is not loaded, load it first
                if (!audioBook.isLoaded()) {
                    getBookChapter().loadBook(bible, audioBook);
                }

                getReader().loadChapterPages(audioBook);
            }
            return audioBook;
        }
        return null;
    }

    /**
     * Pushes the current audio options to the player; a null player is ignored.
     */
    private void applyAudioOptions(AudioPlayer audioPlayer) {
        if (audioPlayer != null) {
            audioPlayer.setAudioOptions(getAudioOptions());
        }
    }

    /**
     * Builds a single-line, centred button of sizePx by heightPx. spacingPx becomes the outer
     * margin on all sides and marginPx the inner padding.
     */
    private LanguageButton buildTextSelectStyle(int sizePx, int heightPx, int spacingPx, int marginPx) {
        LanguageButton languageButton = new LanguageButton(getActivity());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(sizePx, heightPx);
        buttonParams.setMargins(spacingPx, spacingPx, spacingPx, spacingPx);
        languageButton.setLayoutParams(buttonParams);
        languageButton.setPadding(marginPx, marginPx, marginPx, marginPx);
        languageButton.setSingleLine();
        languageButton.setGravity(Gravity.CENTER);
        return languageButton;
    }

    /**
     * Creates the text-select bar and attaches it, animated if shouldAnimateBars allows. Buttons
     * go into a list and are added to the bar in insertion order, so their on-screen order is the
     * order of the blocks below.
     */
    private void buildTextSelectBar(BookCollection bible) {

        audioInfo = createBar("ui.bar.text-select");
        attachBarView(audioInfo, shouldAnimateBars());

        List<ImageButton> buttons = new ArrayList<>();
        ViewGroup container = audioInfo.getButtonContainer();

        // The icon color comes from the bar's style, with gray passed as the fallback.
        int barIconTextColor = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.bar.text-select.icon", "color"), Color.GRAY);

        if (hasFeature("text-select-play-audio")) {
            speedButton = createStyledButton(
                    CommonIcons.play,
                    1,
                    1, 0, -2, 1, barIconTextColor
            );

            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshAll();
                }
            });
            buttons.add(speedButton);
            // The repeat-selection button sits inside the play-audio block, so it can appear only
            // when that feature is also enabled.
            if (hasFeature("audio-repeat-selection-button")) {
                infoDivider = createStyledButton(
                        ShareIconIds.repeatSelection,
                        1, 1, 0, -2, 1, barIconTextColor
                );
                infoDivider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches playback to repeat-selection mode before applySelection runs
                        // with a null argument.
                        getAppSettings().setPlaybackEvent(AudioEvent.REPEAT_SELECTION);
                        applySelection(null);
                    }
                });
                buttons.add(infoDivider);
            }
        }

        if (hasFeature("text-on-image")) {
            textOnImageButton = createStyledButton(
                    ShareIconIds.textOnImage,
                    1, 1, 0, -2, 1, barIconTextColor
            );
            textOnImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshContent();
                }
            });
            buttons.add(textOnImageButton);

        }

        if (hasFeature("annotation-highlights")) {
            highlightsButton = createStyledButton(
                    ShareIconIds.highlights,
                    1, 1, 0, -2, 1, barIconTextColor
            );
            highlightsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMenus();
                }
            });
            buttons.add(highlightsButton);
        }

        if (hasFeature("annotation-notes")) {
            closeButton = createStyledButton(
                    ShareIconIds.notes,
                    1, 1, 0, -2, 1, barIconTextColor
            );
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNote();
                }
            });
            buttons.add(closeButton);
        }

        if (hasFeature("annotation-bookmarks")) {
            bookmarksButton = createStyledButton(
                    ShareIconIds.bookmarks,
                    1, 1, 0, -2, 1, barIconTextColor
            );
            bookmarksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPageStart();
                }
            });
            buttons.add(bookmarksButton);
        }

        // The bookmark and share buttons are added regardless of features, after any feature-gated
        // buttons.
        bookmarkButton = createStyledButton(
                CommonIcons.bookmark,
                1, 1, 0, -2, 1, barIconTextColor
        );
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOverlay();
            }
        });
        buttons.add(bookmarkButton);

        shareTextButton = createStyledButton(
                CommonIcons.share,
                1, 1, 0, -2, 1, barIconTextColor
        );
        shareTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPlayback();
            }
        });
        buttons.add(shareTextButton);

        // add all buttons to bar
        for (ImageButton button : buttons) {
            container.addView(button);
        }
    }

    /**
     * Returns the book with the current book's id from the next-section collection, or null if
     * either the current book or that collection is missing.
     */
    private Book getBookSection() {
        Book audioBook = getCurrentBookOrDefault();
        if (audioBook != null) {
            BookCollection bible = getNextSection();
            if (bible != null) {

                Book book = bible.getBook(audioBook.getId());
                return book;
            }
        }
        return null;
    }

    /**
     * Highlights the element and verse in the upper page; whether whole phrases are highlighted
     * depends on a feature flag. Does nothing without an upper page.
     */
    private void showHighlight(String parentElementId, int verseId) {
        PageFragment page = getUpperFragment();
        if (page != null) {
            boolean highlightPhrase = hasFeature("audio-highlight-phrase");

            String highlightColor = getAppSettings().getStyleValue("highlighting", "background-color");

            int contentTopInset = 0;
            // The inset stays 0 when the toolbar is hidden, so highlights are not shifted for a
            // frame that is not shown.
            if (isToolbarVisible()) {
                contentTopInset = contentFrame.getMeasuredHeight();
            }
            page.setTopInset(contentTopInset);

            page.highlightElements(
                    parentElementId,
                    highlightColor,
                    verseId,
                    highlightPhrase);
        }
    }

    /**
     * Later rules override earlier ones: first the book's lock-orientation property, then books
     * that require portrait, then the two-pane portrait lock while in two-pane mode.
     */
    private void applyOrientationLock() {
        // obtain the currently loaded book
        Book audioBook = getCurrentBookOrDefault();
        if (audioBook != null) {
            String orientationMode = audioBook.getProperties().getValue("lock-orientation");

            if (audioBook.requiresPortrait()) {
                orientationMode = "portrait";
            }

            if (getAppSettings().getLayoutSettings().getTwoPaneSettings().isPortraitLocked()) {
                if ((getLayoutMode() == LayoutMode.TWO_PANE)) {
                    orientationMode = "portrait";
                }
            }

            // A null mode leaves orientation untouched. The comparison ignores case, so
            // "Landscape" locks landscape, and any value other than portrait or landscape unlocks.
            if (orientationMode != null) {
                // lock orientation: portrait or landscape
                if (orientationMode.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                } else if (orientationMode.equalsIgnoreCase("landscape")) {
                    lockLandscape();
                } else {
                    unlockOrientation();
                }
            }
        }
    }

    /**
     * Seeks to the timing for the current selection or, failing that, the page verse. Does nothing
     * when the section has no timings.
     */
    private void applyRepeatRange(BookPosition bookPosition, AudioSection audioSection, AudioPlayer audioPlayer) {

        if (audioSection.hasTimings()) {
            Reader bookChapter = getReader();
            // last timing: without an end it runs to the end of the audio
            VerseWriter repeatVerseAudio = audioSection.getTimings().getLast();

            // The open-ended last timing is closed with the player duration, truncated to int, so
            // a selection on the final verse gets a bounded range.
            if (!repeatVerseAudio.hasEnd()) {
                repeatVerseAudio.setEnd((int) audioPlayer.getDuration());
            }

            VerseWriter targetVerseAudio = null;
            // A selection takes priority over the page verse; for books without verses and without
            // a selection, no seek happens.
            if (bookChapter.hasSelection()) {
                // use the timing of the selection
                targetVerseAudio = audioSection.getTimings().getForSelection(bookChapter.getSelection());
            } else if (Book.hasVerses(bookPosition.getBook())) {
                // get current page verse
                int pageVerse = bookPosition.getSection().getVerseNumber();
                targetVerseAudio = audioSection.getTimings().getForVerse(pageVerse);
            }

            if (targetVerseAudio != null) {
                // seek to start of the target timing
                seekPlayer(audioPlayer, targetVerseAudio.getStart());
            }
        }
    }

    /**
     * Builds a ColorSpec from the current theme colors and pushes it to the player; a null player
     * is ignored.
     */
    private void applyTextColor(AudioPlayer audioPlayer) {
        if (audioPlayer != null) {
            ThemeColors themeColors = getTheme().getColors();
            ColorSpec colorSpec = new ColorSpec(themeColors);
            audioPlayer.setColors(colorSpec);
        }
    }

    /**
     * Builds three touch targets in barContainer that share one listener, then hides the
     * separator. The handle size comes from style, defaulting to 12 and 60 when a value parses to
     * zero or less. Vertical layouts swap width and height so the handle lies along the split.
     */
    private void createDragHandles() {
        leftPanel = new View(getActivity());
        int paneSeparatorHandleWidth = StringUtils.parseDimension(getAppSettings().getStyleDimension("ui.pane-separator-handle", "width"));
        if (paneSeparatorHandleWidth <= 0) {
            paneSeparatorHandleWidth = 12;
        }
        int paneSeparatorHandleHeight = StringUtils.parseDimension(getAppSettings().getStyleDimension("ui.pane-separator-handle", "height"));
        if (paneSeparatorHandleHeight <= 0) {
            paneSeparatorHandleHeight = 60;
        }
        // For example, with the defaults a horizontal split gets a handle dp(12) wide by dp(60)
        // tall, and a vertical one gets dp(60) wide by dp(12) tall.
        FrameLayout.LayoutParams lllSeeker = new FrameLayout.LayoutParams(isVertical() ? dp(paneSeparatorHandleHeight) : dp(paneSeparatorHandleWidth), isVertical() ? dp(paneSeparatorHandleWidth) : dp(paneSeparatorHandleHeight));
        leftPanel.setLayoutParams(lllSeeker);
        barContainer.addView(leftPanel);
        rightPanel = new View(getActivity());
        // The other two targets are 1 by 30 dp lines, rotated the same way.
        FrameLayout.LayoutParams lllVerticalBar = new FrameLayout.LayoutParams(isVertical() ? dp(30) : dp(1), isVertical() ? dp(1) : dp(30));
        rightPanel.setLayoutParams(lllVerticalBar);
        barContainer.addView(rightPanel);
        overlayDivider = new View(getActivity());
        FrameLayout.LayoutParams lllHorizBar = new FrameLayout.LayoutParams(isVertical() ? dp(30) : dp(1), isVertical() ? dp(1) : dp(30));
        overlayDivider.setLayoutParams(lllHorizBar);
        barContainer.addView(overlayDivider);
        View.OnTouchListener scrollTracker = createTouchListener();
        leftPanel.setOnTouchListener(scrollTracker);
        rightPanel.setOnTouchListener(scrollTracker);
        overlayDivider.setOnTouchListener(scrollTracker);
        hideSeparator();
    }

    /**
     * If initialization fails, the player is released and null is returned, so callers must check
     * for null. The speed id comes from the seek position.
     */
    private AudioPlayer createPlayerForPosition(long seekPosition) {
        AudioPlayer player = new AudioPlayer(this.getContext());
        int speedId = getSpeedLabelId(seekPosition);
        if (!player.initialize(getActivity(), speedId)) {
            player.release();
            return null;
        }
        return player;
    }

    /**
     * Does nothing for a null track; otherwise it highlights the track's element at the given
     * verse.
     */
    private void showTrackHighlight(VerseWriter audioTrack, int verseNumber) {
        if (audioTrack != null) {
            showHighlight(audioTrack.getElementId(), verseNumber);
        }
    }

    /**
     * Gives the attached pane all remaining space with weight 1. It collapses the detached pane to
     * weight 0 and a 1-pixel size along the layout axis. The pager size is captured first.
     */
    private void swapPanes(View attachedPane, View detachedPane) {
        currentPosition = getPagerSize();
        LinearLayout.LayoutParams detachedLLP = ((LinearLayout.LayoutParams) detachedPane.getLayoutParams());
        LinearLayout.LayoutParams attachedLLP = ((LinearLayout.LayoutParams) attachedPane.getLayoutParams());
        detachedLLP.weight = 0.0F;
        attachedLLP.weight = 1.0F;
        if (isVertical()) {
            detachedLLP.height = 1;
        } else {
            detachedLLP.width = 1;
        }
        detachedPane.setLayoutParams(detachedLLP);
        attachedPane.setLayoutParams(attachedLLP);
        // The marker is repositioned after the new params are set so it uses the updated layout.
        refreshMarkerPosition();
    }

    /**
     * Maps slider progress to a playback position. The page label is updated even when no player
     * exists.
     */
    private void seekToProgress(int progressValue) {
        // get current audio from book position
        Section audioSection = getCurrentSegment().getSection();
        if (audioSection != null) {
            AudioPlayer audioPlayer = getAudioPlayer();

            // compute position from progress
            long duration = getDuration(audioSection);
            double range = progressBar.getMax();
            // range is a double, so this is not integer division. For example, progress 25 of max
            // 100 with duration 200000 gives 50000, truncated to int.
            int position = (int) ((progressValue / range) * duration);

            // seek to position
            if (audioPlayer != null) {
                seekPlayer(audioPlayer, position);
            }

            updatePageLabel(position);
        }
    }

    /**
     * Builds the set of repeat modes offered at the current position and sets the control's
     * visibility. When repeat is unavailable, the control is INVISIBLE (keeping its space) if the
     * audio menu can show, otherwise GONE.
     */
    private void updateRepeatControls() {
        boolean available = hasPreviousItem();
        if (available) {
            // available repeat modes
            EnumSet<AudioEvent> repeatModes = EnumSet.noneOf(AudioEvent.class);

            // obtain book and section from the current position
            BookPosition bookPosition = getCurrentSegment();
            Book book = bookPosition.getBook();
            Section bookSection = bookPosition.getSection();

            // get repeat-default mode
            AudioEvent defaultMode = getReader().getDefaultRepeatMode(book, bookSection);

            // add repeat modes
            repeatModes.add(defaultMode);
            // EnumSet ignores duplicates, so a default mode equal to stop-at-end or page repeat
            // adds nothing.
            repeatModes.add(AudioEvent.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatModes.add(AudioEvent.REPEAT_PAGE);
            if (bookSection != null && bookSection.isAudioSelectable() && bookSection.hasSelection()) {
                // add select-repeat only if selection is available
                repeatModes.add(AudioEvent.REPEAT_SELECTION);
            }

            // set repeat state
            if (repeatControl != null) {
                repeatControl.setRepeatMode(getRepeatMode());
                repeatControl.setAvailableRepeatModes(repeatModes);
            }
        }

        // show controls only if repeat is available
        if (repeatControl != null) {
            int markerMode = canShowAudioMenu() ? View.INVISIBLE : View.GONE;
            repeatControl.setVisibility(available ? View.VISIBLE : markerMode);
        }
    }

    /**
     * Tears down the pagers and markers, then rebuilds the content layout for the current layout
     * mode. With a wrapper, the container and wrapper are bound around the build and unbound in
     * reverse order afterwards; otherwise panes go straight into the container.
     */
    private void layoutSections(Book audioBook) {
        boolean placeholderValue = needsWrapper();

        releasePagers();
        removeMarkers();

        LinearLayout parentFrame = null;
        if (placeholderValue) {
            bindView(container);
            parentFrame = createLayoutWrapper();
            container.addView(parentFrame);
            bindWrapper(parentFrame);

            // A size of 0 with weight 1 lets the content be sized by weight rather than by its own
            // measurement.
            LinearLayout.LayoutParams lllPlaceholder = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
            contentLayout = new LinearLayout(getActivity());
            contentLayout.setLayoutParams(lllPlaceholder);
        } else {
            contentLayout = container;
        }

        Book book;
        contentLayout.setOrientation(isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        LayoutMode layoutMode = getLayoutMode();
        // Every mode other than TWO_PANE gets the single-pane setup; two-pane also opens bookId
        // from the next collection.
        switch (layoutMode) {
            default:
                setupSinglePane(audioBook);
                break;
            case TWO_PANE:
                book = openSectionById(bookId);
                setupTwoPane(audioBook, book);
                break;
        }

        if (placeholderValue) {
            parentFrame.addView(contentLayout);
            unbindWrapper(parentFrame);
            unbindView(container);
        }

        // finishLayout runs after wrapper cleanup, so it sees the final view tree.
        finishLayout();
    }

    /**
     * Adds an empty, invisible book-selector label centred at the bottom of root. Side margins are
     * 10 percent of screen width (108 px each on a 1080-pixel screen), with a fixed 100 px bottom
     * margin.
     */
    private void createSelectorLabel(FrameLayout root) {
        bookSelectorLabel = new TextView(getActivity());

        FrameLayout.LayoutParams selectorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int margin = (int) (getScreenWidth() * 0.1);
        selectorParams.setMargins(margin, 0, margin, 100);
        selectorParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        bookSelectorLabel.setLayoutParams(selectorParams);
        bookSelectorLabel.setGravity(Gravity.CENTER);
        bookSelectorLabel.setPadding(20, 6, 20, 6);

        FontManager.INSTANCE.applyFontByName(getReader(), bookSelectorLabel, "ui.selector.book", getActivity());

        bookSelectorLabel.setText("");
        bookSelectorLabel.setVisibility(View.INVISIBLE);
        root.addView(bookSelectorLabel);
    }

    /**
     * Large buttons give a 76 dp bar and every other size gives 56 dp, converted by dp().
     */
    private int computeToolbarHeight() {
        ButtonSize buttonSize = getButtonSize();
        int buttonSizeDp = buttonSize == ButtonSize.LARGE
                ? 76 : 56;
        return dp(buttonSizeDp);
    }

    /**
     * Shows the secondary pager and collapses the primary one.
     */
    private void swapPagers() {
        swapPanes(secondaryPager, primaryPager);
    }

    private void seekPlayer(AudioPlayer audioPlayer, long time) {
        if (audioPlayer != null) {
            // seek to specified time
            audioPlayer.seekTo(time);
        }
    }

    /**
     * Acts only in repeat-selection mode. If the current reference is already in the list, the
     * existing list is kept.
     */
    private void updateRepeatSelection() {
        // is current repeat-selection?
        if (getRepeatMode() == AudioEvent.REPEAT_SELECTION) {
            // get selection references
            BookPosition position = getCurrentSegment();
            AudioSection section = findSegment(position);
            String refId = resolveSegmentId(position.getSection(), section);

            // start a new list unless it already holds this reference
            if (bookmarkState == null || !bookmarkState.contains(refId)) {
                bookmarkState = new SearchTermList();
                bookmarkState.add(refId);
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog with a cancel button; cancelling triggers
     * refreshControls. Mode 1 is audio sharing, mode 2 is video sharing, and any other mode leaves
     * the title and message empty.
     */
    private void showShareProgress(int mode) {
        String title = "";
        String message = "";
        switch (mode) {
            case 1:
                title = getLocalizedString("Share_Audio");
                message = getLocalizedString("Audio_Creating_Audio");
                break;
            case 2:
                title = getLocalizedString("Share_Video");
                message = getLocalizedString("Video_Creating_Video");
                break;
        }

        DialogBuilder builder = new DialogBuilder(
                title,
                message);

        builder.setProgressStyle(ProgressStyle.INDETERMINATE);
        builder.setButtons(EnumSet.of(DialogAction.CANCEL));
        builder.setListener(new DialogListener() {
            @Override
            public void onButtonClick(AppDialog dialog, DialogAction action) {
                if (action == DialogAction.CANCEL) {
                    refreshControls();
                }
            }
        });
        showDialog(builder);
    }

    /**
     * Builds a two-row bar: a 4 dp divider on top, hidden at once, and below it a centred button
     * row at toolbar height. The row is colored from the style key passed in, and the controller
     * also receives that key.
     */
    private AudioController createBar(String backgroundFile) {

        int audioBarHeight = computeToolbarHeight();
        int audioBarLeftRightRightPadding = dp(8);
        int audioBarTopBottomPadding = dp(4);

        LinearLayout topContainer = new LinearLayout(getActivity());
        topContainer.setOrientation(LinearLayout.VERTICAL);

        View dividerControl = new View(getActivity());
        LinearLayout.LayoutParams lllDivider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
        lllDivider.setMargins(0, 0, 0, 0);
        dividerControl.setLayoutParams(lllDivider);
        dividerControl.setPadding(0, 0, 0, 0);

        hideDivider(dividerControl);

        topContainer.addView(dividerControl);

        LinearLayout bottomContainer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lllBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, audioBarHeight);
        lllBar.setMargins(0, 0, 0, 0);
        bottomContainer.setLayoutParams(lllBar);
        bottomContainer.setGravity(Gravity.CENTER);
        bottomContainer.setPadding(audioBarLeftRightRightPadding, audioBarTopBottomPadding, audioBarLeftRightRightPadding, audioBarTopBottomPadding);

        topContainer.addView(bottomContainer);

        // The fallback -1 is opaque white as an ARGB int.
        int backgroundColor = ColorUtils.parseColor(getAppSettings().getStyleValue(backgroundFile, "background-color"), -1);

        bottomContainer.setBackgroundColor(backgroundColor);

        AudioController bar = new AudioController(topContainer, dividerControl, bottomContainer, backgroundFile);

        return bar;
    }

    /**
     * Asks the reader for the book's index.
     */
    private int getSectionIndex(Book audioBook) {
        return getReader().getBookIndex(audioBook);
    }

    /**
     * Clears the current segments. With a start verse it jumps to that verse; without one it moves
     * to a neighbour: direction 1 goes back and starts at that audio's last timing, direction 2
     * goes forward and starts at its first. Other directions only clear the segments and the
     * listener.
     */
    private void advanceTrack(int direction, VerseWriter startVerse) {
        // clear current audio segments
        clearCurrentSegments();

        if (startVerse != null) {
            // jump to current verse
            AudioPlayer audioPlayer = getAudioPlayer();
            goToEntry(audioPlayer, startVerse);
        } else {
            // reset audio control
            audioChangeListener = null;

            // obtain first or last verse in next/previous audio
            if (direction == 1) {
                // get previous audio
                BookPosition initialPosition = navigateBack(false, false);
                // Playback continues only for a valid position whose audio has timings.
                if (BookPosition.isValid(initialPosition)) {

                    // get audio for final verse
                    AudioSection audioSection = findSegment(initialPosition);

                    // play verse
                    if (audioSection != null && audioSection.hasTimings()) {
                        startVerse = audioSection.getTimings().getLast();
                        AudioPlayer audioPlayer = getAudioPlayer();
                        goToEntry(audioPlayer, startVerse);
                    }
                }
            } else if (direction == 2) {
                BookPosition nextPosition = navigateForward(false, false);
                if (BookPosition.isValid(nextPosition)) {
                    AudioSection audioSection = findSegment(nextPosition);

                    // play verse
                    if (audioSection != null && audioSection.hasTimings()) {
                        VerseWriter initialVerse = audioSection.getTimings().getFirst();
                        AudioPlayer audioPlayer = getAudioPlayer();
                        goToEntry(audioPlayer, initialVerse);
                    }
                }
            }
        }
    }

    /**
     * Enables auto-hide, then routes the action. Books with verses use direction-based navigation;
     * for other books, action 0 goes to updatePlaybackPage, 3 to updateSegmentAudio, and anything
     * else to moveSelection.
     */
    private void handleTransportAction(int action) {
        AudioPlayer audioPlayer = getAudioPlayer();

        setAutoHide(true);

        BookPosition bookPosition = getCurrentSegment();
        if (Book.hasVerses(bookPosition.getBook())) {
            navigateByDirection(action, audioPlayer);
        } else {

            switch (action) {
                case 0:
                    updatePlaybackPage();
                    break;
                case 3:
                    updateSegmentAudio();
                    break;
                default:
                    moveSelection(action);
                    break;
            }
        }
    }
}

package app.reader;

import app.adapters.BookPagerAdapter;

import audio.AudioPlayer;
import audio.PlayState;

import common.CommonIcons;

import events.AudioEvent;

import icons.ToolbarIcons;

import app.model2.AudioFile;
import model.AudioSource;

import player.AudioController;
import player.PlayerController;
import player.PlayerListener;

import audio.download.PlaybackManager;
import audio.download.Player;
import audio.download.PlayerState;

import playlist.PlaylistItem;

import app.publication.BackgroundType;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.VerseWriter;

import search.MatchInfo;
import search.SearchTermList;

import app.css.CssStyle;
import app.css.StyleList;

import text.TextCleaner;
import text.TextCleanerOptions;

import util.Downloadable;
import app.util.StringUtils;

import widgets.AudioButton;
import widgets.Callback;
import widgets.ChapterPanel;
import widgets.SlideTransition;
import widgets.ValueSlider;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

/**
 * Fragment that shows a book in one or two pagers together with its audio bar and controls.
 */
public class AudioPlayerFragment extends BaseEditorFragment implements CustomViewPager.SwipeListener, AudioManager.OnAudioFocusChangeListener
{
  private AudioController textSelectBar;
  private Publication currentBook;
  private String bookId;
  private View topBar;
  private View bottomBar;
  private CustomViewPager primaryPager;
  private CustomViewPager secondaryPager;
  private BookPagerAdapter firstController;
  private BookPagerAdapter bottomAdapter;
  private ChapterPanel chapterPanel;
  private LinearLayout contentLayout;
  private LinearLayout controlsLayout;
  private Field pagerField;
  private ValueSlider progressBar;
  private LinearLayout audioBarLayout;
  private float dragStartX;
  private LinearLayout progressLayout;
  private int dragPointerId;
  private TextView bookTitleView;
  private long dragStartTime;
  private AudioButton playButton;
  private float dragStartY;
  private AppCompatImageButton rewindButton;
  private float bottomOffset;
  private AppCompatImageButton forwardButton;
  private FrameLayout barContainer;
  private AppCompatImageButton previousButton;
  private View overlayDivider;
  private AppCompatImageButton nextButton;
  private View leftHandle;
  private AppCompatImageButton speedButton;
  private View dividerHandle;
  private AppCompatImageButton repeatButton;
  private AppCompatImageButton audioSettingsButton;
  private AppCompatImageButton infoButton;
  private String selectedText;
  private AppCompatImageButton closeButton;
  private SearchTermList bookmarkState;
  private PlayerController repeatControl;
  private AppCompatImageButton highlightButton;
  private AppCompatImageButton noteButton;
  private AppCompatImageButton copyButton;
  private AppCompatImageButton shareTextButton;
  private AppCompatImageButton bookmarkButton;
  private AppCompatImageButton textOnImageButton;
  private AppCompatImageButton bookmarksButton;
  private AppCompatImageButton menuButton;
  private AppCompatImageButton searchButton;
  private AppCompatImageButton layoutButton;
  private TextView messageView;
  private TextView pageLabel;
  private LinearLayout seekBarLayout;
  private TabLayout tabLayout;
  private SlideTransition audioBarState;
  private TextView bookLabel;
  private TextView leftLabel;
  private TextView bookSelectorLabel;
  private TextView audioTimeView;
  private AudioController audioInfo;
  private int currentIndex = -1;
  private boolean pagingEnabled = false;
  private boolean animateEnabled = true;
  private int activePagerCount = 0;
  private PlaybackTicker pageListener = null;
  private VerseWriter verseWriter = null;
  private String currentPageId = null;
  private ViewPager.OnPageChangeListener pageChangeListener = null;
  private PlayerState playerState = null;
  private BookPageFragment.OnSelectedTextListener bookmarkListener = null;
  private boolean focusPaused = false;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean audioBusy = false;
  private int lastPage = 0;
  private boolean autoAdvance = false;
  private MatchInfo firstMatch = null;
  private MatchInfo lastMatch = null;
  private int lastPosition = 0;
  private long lastSwipeTime = 0L;
  private boolean shouldClearSelectionOnResume = false;
  private boolean pendingRefresh = false;

  // Handler for delayed page updates (message codes 0, 1 and 2)
  private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg)
    {
      // Codes 0, 1 and 2 map to page change, page reset and reset retry. Any other code is
      // ignored.
      switch (msg.what) {
        case 0:
          AudioPlayerFragment.onPagesChanged(AudioPlayerFragment.this);
          break;
        case 1:
          AudioPlayerFragment.resetPage(AudioPlayerFragment.this);
          break;
        case 2:
          AudioPlayerFragment.retryResetPage(AudioPlayerFragment.this);
          break;
        default:
          break;
      }
    }
  };

  private void logAudioStart(Publication book, Chapter chapter, ParseContext parseContext)
  {
    TextCleanerOptions cleanOpts = new TextCleanerOptions();
    cleanOpts.setPhraseEndChars(getAppConfig().getString("audio-phrase-end-chars"));
    cleanOpts.setBook(book);
    cleanOpts.setReader(getReader());
    cleanOpts.setPlainText(true);
    cleanOpts.setMode(parseContext.getSettings().getMode());
    new TextCleaner(cleanOpts, getAppSettings().getTextSettings()).process(book, chapter);
  }

  private void buildAudioBar(LinearLayout layout)
  {
    boolean reversed = isLayoutReversed();
    boolean compact = isCompactAudioBar();
    if (compact) {
      enableCompactLayout();
    } else {
      disableCompactLayout();
    }
    audioBarLayout = layout;
    // The bar is forced left to right (0). Mirroring is done by swapping the side views on the
    // reversed flag, not by the system layout direction.
    layout.setLayoutDirection(0);
    audioSettingsButton = createSettingsButton(0, 0);
    repeatControl = createRepeatControl(0, 0);
    repeatControl.setRepeatMode(getRepeatModeOrNone());
    messageView = new TextView(getActivity());
    // 4 is View.INVISIBLE. It is used below when a button must keep its place in the row.
    int invisible = 4;
    messageView.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(12));
    // 17 is Gravity.CENTER.
    messageView.setGravity(17);
    contentLayout.addView(messageView);
    messageView.setVisibility(8);
    if (compact) {
      layout.addView(seekBarLayout = createSeekBarRow(6));
      buildVerticalSeekBar(seekBarLayout);
      seekBarLayout.setVisibility(8);
      LinearLayout controlsRow = createRow(getControlRowHeight());
      layout.addView(controlsRow);
      addAudioControls(controlsRow);
      LinearLayout bottomRow = createRow(dpToPx(48));
      // 16 is Gravity.CENTER_VERTICAL.
      bottomRow.setGravity(16);
      bottomRow.addView(repeatControl);
      bottomRow.addView(createPositionLabel());
      addTrailingButtons(bottomRow);
      layout.addView(bottomRow);
    } else {
      LinearLayout row = new LinearLayout(getActivity());
      int height = getAudioBarHeight();
      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, height);
      params.setMargins(0, 0, 0, 0);
      row.setLayoutParams(params);
      row.setGravity(17);
      row.setOrientation(0);
      row.setLayoutTransition(new LayoutTransition());
      layout.addView(row);
      View leftView;
      if (reversed) {
        leftView = audioSettingsButton;
      } else {
        leftView = repeatControl;
      }
      row.addView(leftView);
      leftView.setVisibility(0);
      LinearLayout centerRow = new LinearLayout(getActivity());
      // A width of 0 with weight 1 lets the centre controls take all the space between the two
      // side views.
      ViewGroup.MarginLayoutParams centerParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
      centerParams.setMargins(0, 0, 0, 0);
      centerRow.setLayoutParams(centerParams);
      centerRow.setGravity(17);
      centerRow.setOrientation(0);
      row.addView(centerRow);
      addAudioControls(centerRow);
      View rightView;
      if (reversed) {
        rightView = repeatControl;
      } else {
        rightView = audioSettingsButton;
      }
      row.addView(rightView);
      rightView.setVisibility(0);
    }
    if (compact) {
      setupCompactControls();
    } else if (isAudioSettingsEnabled()) {
      audioSettingsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          AudioPlayerFragment.getPlayerState(AudioPlayerFragment.this)
              .onShowAudioSettingsMenu(AudioPlayerFragment.getAudioSettingsButton(AudioPlayerFragment.this));
        }
      });
    } else {
      // A value of 4 (INVISIBLE) keeps the button's width so the centre controls stay centred
      // opposite the repeat control. A value of 8 (GONE) removes it when repeat is off as well.
      int visibility = compact || !isRepeatEnabled() ? 8 : 4;
      audioSettingsButton.setVisibility(visibility);
    }
    if (isRepeatEnabled()) {
      repeatControl.setListener(new PlayerListener() {
        @Override
        public void onRepeatModeChanged(AudioEvent event)
        {
          AudioPlayerFragment.applyRepeatMode(AudioPlayerFragment.this, event);
        }
      });
    } else {
      // Same rule for the repeat control: it stays INVISIBLE only in the full bar when the
      // settings button is shown opposite it. Otherwise it is GONE.
      int visibility = compact || !isAudioSettingsEnabled() ? 8 : invisible;
      repeatControl.setVisibility(visibility);
    }
    if (!compact) {
      layout.addView(seekBarLayout = createSeekBarRow(18));
      buildHorizontalSeekBar(seekBarLayout);
      seekBarLayout.setVisibility(8);
    }
  }

  private Publication getCurrentBookOrDefault()
  {
    // While a non-quiz book is loaded for audio, it is read fresh each time. Otherwise the first
    // non-null book is cached and kept, even if getBook later returns another.
    if (isBookLoaded()) {
      return getBook();
    }
    if (currentBook == null) {
      currentBook = getBook();
    }
    return currentBook;
  }

  // Follows chapters that continue the previous one's audio back to the chapter that holds it
  private boolean isAudioSegmentPlayable(Chapter chapter)
  {
    ParseContext context = chapter != null ? chapter.getParseContext() : null;

    // Walk back through chapters that continue the previous chapter's audio, because such a
    // chapter has no audio of its own. The loop stops at the first chapter that doesn't continue.
    // It also stops when there is no previous chapter, and then the method returns false.
    while (context != null && context.getBackgroundType() == BackgroundType.CONTINUE_FROM_PREVIOUS) {
      chapter = getCurrentBookOrDefault().getPreviousChapter(chapter);
      context = chapter != null ? chapter.getParseContext() : null;
    }
    return context != null && context.hasAudio();
  }

  private boolean isPlayingNow()
  {
    return getPlayState() == PlayState.PLAYING;
  }

  private void scheduleRefreshAfterDelay()
  {
    // The delay of 100 lets the current layout pass finish first. The controller may be gone by
    // then, hence the null check.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run()
      {
        BookPageFragment active = AudioPlayerFragment.getPlaybackController(AudioPlayerFragment.this);
        if (active != null) {
          active.stopOverlayAnimation();
        }
      }
    }, 100L);
  }

  private void switchPlayers(AudioPlayer current, AudioPlayer next)
  {
    boolean hasCurrent = current != null;
    boolean hasNext = next != null;
    if (hasCurrent) {
      Player item = getPlaybackManager().getCurrentItem();
      if (item != null) {
        item.stop();
      }
    }
    if (hasCurrent && hasNext) {
      // With both players, the manager's current item is stopped first. If the last state was
      // PLAYING, the current player restarts. Otherwise the next player starts and progress
      // updates are scheduled after 1000.
      switch (getLastPlayState()) {
        case PLAYING:
          current.start();
          return;
        default:
          next.start();
          scheduleProgressUpdates(1000);
          return;
      }
    }
    if (hasCurrent) {
      current.start();
      return;
    }
    if (hasNext) {
      next.start();
    }
  }

  private void applySelectableBackground(TextView view)
  {
    Context activity = getActivity();
    if (activity != null) {
      // Without an activity there is no theme to resolve, so the background is left unchanged.
      TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
      view.setBackgroundResource(array.getResourceId(0, 0));
      // The styled attributes must be recycled after reading the resource id.
      array.recycle();
    }
  }

  private void addBar(AudioController bar, boolean floating)
  {
    View view = bar.getBarView();
    if (floating) {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
      // 81 is BOTTOM | CENTER_HORIZONTAL, which pins a floating bar to the bottom centre of the
      // container.
      params.gravity = 81;
      view.setLayoutParams(params);
      barContainer.addView(view);
      return;
    }
    view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    getMainLayout().addView(view);
  }

  private AudioPlayer.CompletionListener createCompletionListener()
  {
    return new AudioPlayer.CompletionListener() {
      @Override
      public void onCompletion(AudioPlayer player)
      {
        // The finished player is released and cleared from the manager before any restart, so the
        // restart cannot pick up the released player.
        player.release();
        AudioPlayerFragment.this.getPlaybackManager().setAudioPlayer(null);
        if (AudioPlayerFragment.isAutoResume(AudioPlayerFragment.this)) {
          AudioPlayerFragment.restartAudio(AudioPlayerFragment.this);
        }
      }
    };
  }

  private BookPosition getSegmentFor(Bible section) { return getReader().getPosition(section, getCurrentBookOrDefault()); }

  private void notifyPageStart()
  {
    BookPageFragment controller = getAudioController();
    if (controller != null) {
      controller.toggleBookmark();
    }
  }

  private void setBarBackgroundColor(AudioController bar, int color)
  {
    if (bar != null) {
      bar.getBarView().setBackgroundColor(color);
      bar.getContentLayout().setBackgroundColor(color);
      applyBarStyle(bar.getTitleView());
    }
  }

  private void applyBottomPadding(int bottom)
  {
    View view = getMainLayout();
    if (view != null) {
      int color = getBarBackgroundColor();
      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
      view.setBackgroundColor(color);
      getMainActivity().setBottomBarColor(color);
    }
  }

  private AudioPlayer createAudioPlayer()
  {
    AudioPlayer player = new AudioPlayer(getContext());
    configurePlayer(player);
    PlaybackManager manager = getPlaybackManager();
    if (manager != null) {
      manager.setAudioPlayer(player);
    }
    return player;
  }

  private BookPosition getCurrentSegment() { return getReader().getCurrentPosition(); }

  private boolean isOverlayShowing()
  {
    AudioController bar = this.audioInfo;
    return bar != null && bar.isShowing();
  }

  private void scheduleRefreshLater()
  {
    // Same delay and null check as scheduleRefreshAfterDelay, but this stops the overlay itself
    // rather than its animation.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run()
      {
        BookPageFragment active = AudioPlayerFragment.getPlaybackController(AudioPlayerFragment.this);
        if (active != null) {
          active.stopOverlay();
        }
      }
    }, 100L);
  }

  private void attachAnalytics(Player item)
  {
    AudioPlayer player = item.getAudioPlayer();
    // Events are attached only when analytics is enabled and the track is new, so resuming the
    // same track does not record a second play.
    if (getAppSettings().getAnalyticsSettings().isEnabled() && player.isNewTrack()) {
      ScriptureReader reader = getReader();
      Publication book = reader.getCurrentBook();
      Bible collection = reader.getCollectionFor(book);
      AudioFile audioFile = item.getAudioFile();
      if (collection != null && audioFile != null) {
        String collectionId = collection.getId();
        Chapter chapter = getChapter();
        AudioSource source = getAudioSource(audioFile);
        String damId;
        if (source != null) {
          damId = source.getDamId();
        } else {
          damId = "";
        }
        // An empty or missing source id falls back to the audio file's name, so damId is never
        // left empty.
        if (StringUtils.isNullOrEmpty(damId)) {
          damId = audioFile.getFileName();
        }
        String access = getAudioDownloader().isRemote(source) ? "server" : "local";
        String bookAbbrev;
        if (book.hasAbbreviation()) {
          bookAbbrev = book.getAbbreviation();
        } else {
          bookAbbrev = book.getName();
        }
        AnalyticsEventAudioPlay play = new AnalyticsEventAudioPlay();
        play.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", collectionId)
            .withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookAbbrev)
            .withAttribute("chapter", chapter.getNumber());
        AnalyticsEventAudioDuration duration = new AnalyticsEventAudioDuration();
        duration.withAttribute("damId", damId).withAttribute("bookCol", collectionId).withAttribute("bookId", book.getBookId())
            .withAttribute("bookAbbrev", bookAbbrev).withAttribute("chapter", chapter.getNumber());
        player.getAnalytics().setPlayEvent(play).setDurationEvent(duration);
      }
    }
  }

  private void refreshTitle()
  {
    if (bookTitleView != null) {
      // With no book, the title is cleared rather than left at the previous name.
      String name = getCurrentBookOrDefault() != null ? getCurrentBookOrDefault().getName() : "";
      bookTitleView.setText(name);
    }
  }

  private void tintTab(TabLayout.Tab tab, int iconColor, int textColor)
  {
    View customView = tab.getCustomView();
    if (customView != null) {
      // The icon and label are looked up by fixed ids in the tab's custom view. Either may be
      // absent, and only the views found are tinted.
      ImageView icon = (ImageView) customView.findViewById(10);
      if (icon != null) {
        icon.setImageTintList(ColorStateList.valueOf(iconColor));
      }
      TextView label = (TextView) customView.findViewById(20);
      if (label != null) {
        label.setTextColor(textColor);
      }
    }
  }

  private void buildTextSelectBar()
  {
    addBar(textSelectBar = createBar("ui.bar.text-select"), isFloatingBar());
    LinearLayout layout = textSelectBar.getContentLayout();
    StyleList styles = getTextSelectStyles();
    int marginH = dpToPx(4);
    int marginV = dpToPx(4);
    // The width is the screen minus fixed insets, split over the styles plus the trailing unstyled
    // button, minus each button's left and right margin. For example, with a 1080 screen, 3 styles
    // and dpToPx giving 32, 20 and 8: (1080 - 32 - 12 - 20) / 4 - 16 = 238.
    int buttonWidth = (getScreenWidth() - dpToPx(16) - 12 - dpToPx(10)) / (styles.size() + 1) - marginH * 2;
    int buttonHeight = dpToPx(36);
    int size = styles.size();
    for (int i = 0; i < size; i++) {
      CssStyle style = (CssStyle) styles.get(i);
      addStyleButton(layout, buildTextSelectStyle(buttonWidth, buttonHeight, marginH, marginV), style.getName());
    }
    // Trailing button without a style
    addStyleButton(layout, buildTextSelectStyle(buttonWidth, buttonHeight, marginH, marginV), "");
  }

  private BookPosition getSegmentForCurrent() { return getSegmentFor(getActiveController()); }

  private void updateSystemBars()
  {
    if (isFullScreen()) {
      Publication book = getCurrentBookOrDefault();
      if (book != null && (book.isSongBook() || book.isAudioOnly() || book.isImageBook() || book.isGame())) {
        exitFullScreen();
      }
    }
  }

  private boolean isBookLoaded()
  {
    // True only while audioBusy is set and the current book is not a quiz.
    return audioBusy && !Publication.isQuiz(getBook());
  }

  private void expandPrimaryPager()
  {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
    params.weight = 1.0F;
    secondaryPager.setLayoutParams(params);
    // The marker is repositioned after the weight change because the pager sizes shift.
    refreshMarkerPosition();
  }

  private void resetTabIfOutOfRange(int tab, int count)
  {
    // A selected tab past the last index goes back to 0. For example, tab 3 with 2 tabs becomes 0.
    // With a count of 0, any selection of 0 or more is reset.
    if (getReader().getSelectedTab(tab) > count - 1) {
      getReader().setSelectedTab(tab, 0);
    }
  }

  private void onPlayerCompleted()
  {
    PlaybackManager manager = getPlaybackManager();
    Player item = manager.getCurrentItem();
    if (item != null) {
      // The offset is the sum of the durations of the items already finished. For example, items
      // of 30 and 45 give an offset of 75, and the next item starts from there.
      manager.setOffset(manager.getOffset() + item.getDuration());
    }
    manager.moveToNext();
    if (manager.hasCurrentItem()) {
      manager.startFrom(manager.getOffset());
      Player nextItem = manager.getCurrentItem();
      if (nextItem.isPrepared()) {
        playWhenReady(nextItem);
        return;
      }
      // A prepared next item plays at once (above). A non-gapless item makes the next one prepare
      // first, then apply its settings and resume. A gapless item, or no finished item at all,
      // goes straight to playItem.
      if (item != null && !item.isGapless()) {
        prepareOrRun(nextItem, new Callback() {
          @Override
          public void onComplete()
          {
            Player current = AudioPlayerFragment.this.getPlaybackManager().getCurrentItem();
            if (current.needsSettings()) {
              AudioPlayerFragment.this.applyPlayerSettings(current);
            }
            AudioPlayerFragment.resumePlayback(AudioPlayerFragment.this, null);
          }
        });
        return;
      }
      playItem(null);
      return;
    }
    // In playlist mode with another item queued, the move to that item is scheduled after 2000 and
    // the repeat handling below is skipped.
    if (isPlaylistMode() && hasNextItem()) {
      scheduleNextItem(2000);
      return;
    }
    AudioEvent repeatMode = getRepeatModeOrNone();
    stopProgressUpdates();
    resetAudioHighlight();
    if (getReader().isPlaylistActive()) {
      PlaylistItem playlistItem = getReader().getPlaylist().getCurrentItem();
      if (playlistItem.hasReference()) {
        Reference reference = playlistItem.getReference();
        int chapterNumber = getReader().getSelectedChapter() != null ? getReader().getSelectedChapter().getNumber() : 0;
        // Stop at the end of the page when the playlist item ends in this chapter
        if ((!reference.hasChapter() || reference.getChapter() == chapterNumber) && repeatMode == AudioEvent.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
          repeatMode = AudioEvent.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        }
      }
    }
    // Only the branches that go to the next book or the next page return early. Every other path,
    // including the repeat cases, ends by setting the state to PAUSED below.
    switch (repeatMode) {
      case REPEAT_PAGE:
        stopCurrentPlayback();
        restartPage(false);
        beginPlayback(true);
        break;
      case REPEAT_SELECTION:
        repeatSelection();
        break;
      case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
        if (isPlaylistMode()) {
          stopCurrentPlayback();
          if (isBookLoaded() && isFeatureEnabled("audio-goto-next-book")) {
            goToNextBook(true);
            return;
          }
          break;
        }
        if (getReader().hasNextPage(getCurrentBookOrDefault())) {
          goToNextPage(true, true);
          return;
        }
        break;
      default:
        break;
    }
    setPlaybackState(PlayState.PAUSED);
  }

  private AppCompatImageButton createButton(int iconId, int width, int height)
  {
    return createImageButton(iconId, width, height, -2, -2, 0, -7829368);
  }

  private Bible getCurrentSection() { return getReader().getCurrentCollection(); }

  private boolean isBorderEnabled()
  {
    if (getAppSettings().isBorderSupported()) {
      BookPosition currentPassage = getReader().getCurrentPosition();
      boolean hasBorder = getReader().hasBorder(currentPassage);
      // The border needs three things: support in the settings, a border at the current position,
      // and the view setting "border-enabled", which defaults to true.
      return hasBorder ? getViewSettings().getBoolean("border-enabled", true) : hasBorder;
    }
    return false;
  }

  private void startPlaybackAt(AudioPlayer player, Publication book, int chapterIndex)
  {
    // The play state is read before pausing, since the pause would change it. It decides whether
    // to auto-advance after the jump.
    boolean wasPlayingBefore = getPlayState() == PlayState.PLAYING;
    stopProgressUpdates();
    if (PlaybackManager.isActive(player)) {
      player.pause();
    }
    Chapter chapter = book.getChapter(chapterIndex);
    if (chapter != null) {
      ParseContext parseContext = chapter.getParseContext();
      if (parseContext != null) {
        // A chapter that continues the previous one's audio leaves playback as it is. A chapter
        // with its own file stops the old audio and plays that file. Any other type, or a missing
        // parse context, just stops playback.
        switch (parseContext.getBackgroundType()) {
          case CONTINUE_FROM_PREVIOUS:
            break;
          case PLAY_FILE:
            stopCurrentPlayback();
            playCurrent(chapter, null);
            break;
          default:
            stopCurrentPlayback();
            break;
        }
      } else {
        stopCurrentPlayback();
      }
      jumpToPage(chapter);
      requestDataLoaded(true);
      if (wasPlayingBefore) {
        // Playback resumes on the new page after 2000, and only if it was playing before the jump.
        scheduleAdvance(2000);
      }
    }
  }

  private void updateAfterTabChange(int tab)
  {
    ScriptureReader reader = getReader();
    if (reader != null) {
      // The new tab is stored as the selection of tab group 0, before the pages are rebuilt from
      // it.
      reader.setSelectedTab(0, tab);
      Log.d("AB-BookFragment", "updateAfterTabChange " + tab);
      clearSelection();
      refreshPages();
      BookPosition position = getCurrentSegment();
      getPageController().showPosition(position);
      setPlaybackState(PlayState.PAUSED);
      reader.refreshState();
      CustomViewPager pager = primaryPager;
      if (pager != null) {
        // Both pagers are moved to the book of the new position so they stay on the same book.
        setPagerBook(pager, position.getBook());
        refreshPager(primaryPager);
      }
      CustomViewPager pager2 = secondaryPager;
      if (pager2 != null) {
        setPagerBook(pager2, position.getBook());
        refreshPager(secondaryPager);
      }
    }
  }

  private void startAudioPlaybackInfo() {}

  private AppCompatImageButton createImageButton(int iconId, int width, int height, int layoutWidth, int layoutHeight, int margin, int color)
  {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      AppCompatImageButton button = new AppCompatImageButton(activity);
      setButtonLayout(button, width, height, layoutWidth, layoutHeight, margin);
      setButtonIcon(button, iconId, color);
      setButtonBackground(button);
      int paddingH = dpToPx(5);
      int paddingV = dpToPx(8);
      button.setPadding(paddingH, paddingV, paddingH, paddingV);
      return button;
    }
    // Without an activity no button is made, so callers can receive null.
    return null;
  }

  private Bible getNextSection() { return getReader().getNextCollection(); }

  private void disableSwiping()
  {
    // The adapter lock and the pager's swipe flag are set together so that neither path can change
    // the page.
    firstController.setLocked(true);
    primaryPager.setSwipeable(false);
  }

  private boolean isAnyModeActive()
  {
    return isSelectionMode() || isMenuMode();
  }

  private void updateAudioButtonColors()
  {
    int playIconColor = getThemeColor("ui.bar.audio.play.icon");
    AudioButton button = playButton;
    if (button != null) {
      button.setIconColor(playIconColor);
    }
    int iconColor = getThemeColor("ui.bar.audio.icon");
    setButtonIcon(rewindButton, getRewindIcon(), iconColor);
    setButtonIcon(nextButton, getNextIcon(), iconColor);
    setButtonIcon(previousButton, getPreviousIcon(), iconColor);
    setButtonIcon(forwardButton, getForwardIcon(), iconColor);
    setButtonIcon(speedButton, getSpeedIcon(), iconColor);
    setButtonIcon(repeatButton, getRepeatIcon(), iconColor);
    setButtonIcon(highlightButton, CommonIcons.HIGHLIGHT, iconColor);
    setButtonIcon(noteButton, ToolbarIcons.NOTE, iconColor);
    AppCompatImageButton settings = audioSettingsButton;
    if (settings != null) {
      setButtonIcon(settings, getAudioSettingsIcon(), iconColor);
    }
    AppCompatImageButton info = infoButton;
    if (info != null) {
      setButtonIcon(info, ToolbarIcons.INFO, iconColor);
    }
    AppCompatImageButton close = closeButton;
    if (close != null) {
      setButtonIcon(close, ToolbarIcons.CLOSE, iconColor);
    }
    TextView timeView = this.audioTimeView;
    if (timeView != null) {
      timeView.setTextColor(iconColor);
    }
    setSeekBarColor(iconColor);
    PlayerController control = repeatControl;
    if (control != null) {
      control.setIconColor(iconColor);
    }
  }

  private void showBookSelection(Downloadable book) { showDialog(getPageController().createDownloadDialog(book)); }
}

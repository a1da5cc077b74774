package app.reader;

import app.adapters.AudioMenu;
import app.adapters.BookPagerAdapter;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.audio.TimingFile;

import common.CommonIcons;

import app.playback.RepeatMode;

import icons.ToolbarIcons;

import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import app.model2.AudioFileList;
import app.model2.Catalog;
import app.model2.DialogAction;
import app.model2.SettingsStore;
import app.model2.UpdatePolicy;

import player.AudioController;
import player.PlayerController;
import player.PlayerListener;

import audio.download.AudioDownloadListener;
import audio.download.PlaybackManager;
import audio.download.Player;
import audio.download.PlayerState;

import playlist.PlaylistItem;

import app.audiobook.ui.DialogListener;
import app.audiobook.ui.ProgressDialog;
import app.audiobook.ui.ProgressDialogSpec;
import app.booklist.DataSource;
import app.css.CssStyle;
import app.css.StyleList;
import app.lookup.LookupRequest;
import app.main.BaseActivity;
import app.main.IdRes;
import app.main.LayoutIds;
import app.main.R;
import app.popup.FootnotePopup;
import app.publication.AudioTiming;
import app.publication.BackgroundType;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.ParseLevel;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.VerseWriter;
import app.search.SearchMatch;
import app.task.DownloadTask;
import app.theme.AppSettings;
import app.theme.AudioSeekbarStyle;
import app.theme.Pane;
import app.theme.PaneList;
import app.ui.MediaController;
import app.util.ColorUtils;
import app.util.Downloadable;
import app.util.StringUtils;
import app.widgets.LanguageButton;

import media.PlaybackResult;

import search.MatchInfo;
import search.SearchTermList;
import search.SelectedElement;

import text.TextCleaner;
import text.TextCleanerOptions;

import widget.ValueSlider;
import widgets.AudioButton;
import widgets.Callback;
import widgets.ChapterPanel;
import widgets.SlideTransition;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

/**
 * Fragment that shows a book in one or two pagers together with its audio bar and controls.
 */
public class AudioPlayerFragment extends BaseEditorFragment implements CustomViewPager.SwipeListener, AudioManager.OnAudioFocusChangeListener
{
  private AudioController textSelectBar;
  private AudioController audioBar;
  private LinearLayout container;
  private boolean compactMode = false;
  private boolean assistantVisible = false;
  private Publication currentBook;
  private String bookId;
  /** Its view is made again (back from the back stack): the pages are laid out when its state is restored. */
  private boolean viewMadeAgain;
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
  private Publication cachedCountBook = null;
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
    new TextCleaner(cleanOpts, getAppSettings()).process(book, chapter);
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
        public void onRepeatModeChanged(RepeatMode event)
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
    return getPlayState() == PlaybackState.PLAYING;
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
          active.pauseKenBurns();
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

  private AudioPlayer.OnCompletionListener createCompletionListener()
  {
    return new AudioPlayer.OnCompletionListener() {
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
      getMainActivity().applyNavigationBarColor(color);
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
          active.dismissPopup();
        }
      }
    }, 100L);
  }

  private void attachAnalytics(Player item)
  {
    AudioPlayer player = item.getAudioPlayer();
    // Events are attached only when analytics is enabled and the track is new, so resuming the
    // same track does not record a second play.
    if (getAppSettings().getBookDefaults().isEnabled() && player.isNewTrack()) {
      ScriptureReader reader = getReader();
      Publication book = reader.getCurrentChapter();
      Bible collection = reader.getCollectionFor(book);
      AudioFile audioFile = item.getAudioFile();
      if (collection != null && audioFile != null) {
        String collectionId = collection.getId();
        Chapter chapter = getChapter();
        Asset source = getMediaSource(audioFile);
        String damId;
        if (source != null) {
          damId = source.getId();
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
    // The bookmark and note buttons follow the pens (a pen's colour is its place in the bar).
    boolean bookmarks = isFeatureEnabled("annotation-bookmarks");
    boolean notes = isFeatureEnabled("annotation-notes");
    if (bookmarks) {
      bookmarkButton = addSelectionButton(layout, R.drawable.ic_bookmarks, buttonWidth, buttonHeight, marginH, false);
      bookmarkButton.setContentDescription(getLocalizedString("Annotation_Bookmarks"));
    }
    if (notes) {
      noteButton = addSelectionButton(layout, ToolbarIcons.NOTE, buttonWidth, buttonHeight, marginH, true);
      noteButton.setContentDescription(getLocalizedString("Annotation_Note_Add"));
    }
  }

  /** A button of the text-selection bar: it bookmarks the selected verse or adds a note to it. */
  private AppCompatImageButton addSelectionButton(LinearLayout layout, int iconId, int width, int height, int margin, final boolean note)
  {
    AppCompatImageButton button = new AppCompatImageButton(getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.setMargins(margin, margin, margin, margin);
    button.setLayoutParams(params);
    setButtonIcon(button, iconId, Color.GRAY);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BookPageFragment page = getActiveFragment();
        if (note && page != null) {
          page.addNoteForSelection();
        } else if (page != null) {
          page.toggleBookmark();
        }
        hideBar(textSelectBar);
      }
    });
    layout.addView(button);
    return button;
  }

  private BookPosition getSegmentForCurrent() { return getSegmentFor(getActiveController()); }

  private void updateSystemBars()
  {
    if (isFullScreen()) {
      Publication book = getCurrentBookOrDefault();
      if (book != null && (Publication.isSongBook(book) || Publication.isAudioOnly(book) || book.isImageBook() || book.isGame())) {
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
    if (getReader().getTabIndex(tab) > count - 1) {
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
    RepeatMode repeatMode = getRepeatModeOrNone();
    stopProgressUpdates();
    resetAudioHighlight();
    if (getReader().isPlaylistActive()) {
      PlaylistItem playlistItem = getReader().getPlaylist().getCurrentItem();
      if (playlistItem.hasReference()) {
        Reference reference = playlistItem.getReference();
        int chapterNumber = getReader().getCurrentPage() != null ? getReader().getCurrentPage().getNumber() : 0;
        // Stop at the end of the page when the playlist item ends in this chapter
        if ((!reference.hasChapter() || reference.getChapter() == chapterNumber) && repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
          repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        }
      }
    }
    // Only the branches that play again (repeat page) or go to the next book or the next page
    // return early. Every other path ends by setting the state to PAUSED below.
    switch (repeatMode) {
      case REPEAT_PAGE:
        stopCurrentPlayback();
        restartPage(false);
        beginPlayback(true);
        return;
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
    clearPendingSelection();
    setPlaybackState(PlaybackState.PAUSED);
  }

  private AppCompatImageButton createButton(int iconId, int width, int height)
  {
    return createImageButton(iconId, width, height, -2, -2, 0, -7829368);
  }

  private Bible getCurrentSection() { return getReader().getCurrentCollection(); }

  private boolean isBorderEnabled()
  {
    if (getAppSettings().isBorderEnabled()) {
      BookPosition currentPassage = getReader().getCurrentPosition();
      boolean hasBorder = getReader().shouldShowBorderFor(currentPassage);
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
    boolean wasPlayingBefore = getPlayState() == PlaybackState.PLAYING;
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
      setPlaybackState(PlaybackState.PAUSED);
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

  private Bible getNextSection() { return getReader().getSecondBook(); }

  private void disableSwiping()
  {
    // The adapter lock and the pager's swipe flag are set together so that neither path can change
    // the page.
    firstController.setRefreshPending(true);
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

  // ---- creation and lifecycle --------------------------------------------------------------

  public static AudioPlayerFragment newInstance(String bookId)
  {
    AudioPlayerFragment fragment = new AudioPlayerFragment();
    Bundle args = new Bundle();
    args.putString("book-id", bookId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement all three listener interfaces, or attaching fails with
    // a ClassCastException naming the missing one. For a non-Activity context the checks are
    // skipped and the listeners stay null.
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      try {
        this.pageChangeListener = (ViewPager.OnPageChangeListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity + " must implement OnPageChangeListener");
      }
      try {
        this.playerState = (PlayerState) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity + " must implement OnAudioEventListener");
      }
      try {
        this.bookmarkListener = (BookPageFragment.OnSelectedTextListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity + " must implement OnSelectedTextListener");
      }
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    boolean swipeEnabled = true;
    focusPaused = true;
    viewMadeAgain = topBar != null;

    // The finally block clears focusPaused even if inflation or loading throws. Otherwise
    // every later setPlaybackState would keep the compact bar from sliding out.
    try {
      this.topBar = inflater.inflate(LayoutIds.readerFragment, container, false);
      this.initViews();
      if (isLibraryLoaded()) {
        // Swiping between books is on only when the feature is enabled and no book is
        // selected.
        pagingEnabled = !isFeatureEnabled("book-swipe-between-books") || hasSelectedBook() ? false : swipeEnabled;
        applyOrientationLock();
        if (viewMadeAgain) {
          // The pages it had (of what it showed before) go before they make their views again.
          FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
          for (Fragment page : getChildFragmentManager().getFragments()) {
            transaction.remove(page);
          }
          transaction.commitNow();
        } else {
          if (savedInstanceState != null && getReader().getCurrentChapter() != null) { // restored (a rotation): the book read now
            bookId = getReader().getCurrentChapter().getId();
          }
          loadBookFromSettings();
        }
        scheduleHide();
        clearPendingSelection();
      }
    } finally {
      focusPaused = false;
    }

    return this.topBar;
  }

  /**
   * A view made again shows the reader's collection and book as they are now: its pagers are laid
   * out after its state is restored, so they take no old pages or places.
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (viewMadeAgain && isLibraryLoaded()) {
      if (getReader().getCurrentChapter() != null) {
        bookId = getReader().getCurrentChapter().getId();
      }
      loadBookFromSettings();
      if (getReader().getCurrentPage() == null && primaryPager != null) { // none left (contents shown): the page laid out is the place
        pageChangeListener.onPageSelected(primaryPager.getCurrentItem());
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    this.stopProgressUpdates();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The bars belong to the view that goes: clearing them makes the next view build its own, and
    // makes hasAudioBar report false until then.
    audioBar = null;
    textSelectBar = null;
    audioBarLayout = null;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Both transient and permanent focus loss stop playback. Any other change, including
    // regaining focus, is ignored, so playback is not resumed automatically.
    if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
        return;
      }
      stopAudioPlayback();
      return;
    }
    stopAudioPlayback();
  }

  /** The library is loaded once the app has read its app definition and books. */
  private boolean isLibraryLoaded()
  {
    return getLibrary() != null && getLibrary().hasBooks();
  }

  /** Finds the views of the reader layout: the pane frame, the pane container and the tabs. */
  private void initViews()
  {
    barContainer = topBar.findViewById(IdRes.contentFrame);
    container = topBar.findViewById(IdRes.paneContainer);
    tabLayout = topBar.findViewById(IdRes.bookTabs);
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // While rebuildTabs restores the selection, the pages stay as they are.
        if (!pendingRefresh) {
          updateAfterTabChange(tab.getPosition());
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });
  }

  private LinearLayout getRootLayout() {
    return (LinearLayout) topBar;
  }

  /** The layout the bars are added to, under the panes. */
  private LinearLayout getMainLayout()
  {
    return getRootLayout();
  }

  // ---- the book and its pagers ---------------------------------------------------------------

  /** The id of the book shown: the one opened, else the one the fragment was created for. */
  public String getBookId()
  {
    if (bookId != null) {
      return bookId;
    }
    return getArguments() != null ? getArguments().getString("book-id", "") : "";
  }

  /**
   * Opens the book with the stored id and lays out its sections.
   */
  private void loadBookFromSettings()
  {
    String id = getBookId();
    // An empty stored id leaves the book unopened and the pane containers unset.
    if (StringUtils.isNotEmpty(id))
    {
      bookId = id;
      getArguments().putString("book-id", id); // the book it shows, also when it is made again (a rotation)
      Publication book = openSection(id);
      layoutSections(book);
    }
  }

  private Publication openSection(String bookItemId) {
    Bible bible = getCurrentSection();
    if (bible != null) {
      Publication audioBook = bible.getBook(bookItemId);
      // Called before the null check, so an unknown id passes null here.
      getReader().setCurrentChapter(audioBook);
      if (audioBook != null) {
        getReader().loadChapterPages(audioBook);
      }
      // Returns null when there is no current collection or the id is not in it.
      return audioBook;
    }
    return null;
  }

  private Publication openSectionById(String bookItemId) {
    Bible bible = getNextSection();
    if (bible != null) {
      // Unlike openSection, this reads getNextSection() and does not set the current chapter.
      Publication audioBook = bible.getBook(bookItemId);
      if (audioBook != null) {
        getReader().loadChapterPages(audioBook);
      }
      return audioBook;
    }
    return null;
  }

  private void layoutSections(Publication audioBook) {
    releasePagers();
    removeMarkers();

    contentLayout = container;

    Publication book;
    contentLayout.setOrientation(isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    DataSource layoutMode = getLayoutMode();
    // Every layout mode other than TWO_PANE gets the single-pane setup.
    switch (layoutMode) {
      default:
        setupSinglePane(audioBook);
        break;
      case TWO_PANE:
        // Looks up bookId in the other collection. This can be null when that collection
        // or book is absent.
        book = openSectionById(bookId);
        setupTwoPane(audioBook, book);
        break;
    }
  }

  /** Single pane: one pager filling the content area. */
  private void setupSinglePane(Publication book) {
    primaryPager = createPager(contentLayout, 1f);
    firstController = createPagerAdapter(getCurrentSection(), book, getSectionIndex(book), 0);
    this.setupPager(primaryPager, firstController, book);
    this.addFirstPagerListener();
  }

  /** Two panes split by a separator line; the split ratio comes from the layout settings. */
  private void setupTwoPane(Publication topPub, Publication bottomPub) {
    final LinearLayout p = contentLayout;
    String keybase = isPortrait() ? "size-portrait" : "size-landscape";
    int percent = getTwoPaneSettings().getInt(keybase, 50);
    // Default split is 50% : 50%
    float ratio = (float) ((percent == 0 ? 50 : percent) / 100.0);
    primaryPager = createPager(p, 1f - ratio);

    bottomBar = new View(getActivity());
    int bar_size_check = getConfig().getStyleInt("ui.pane-separator-line", "width");
    // A missing or non-positive separator width falls back to 2 dp.
    if (bar_size_check <= 0) bar_size_check = 2;
    // In portrait the panes stack, so the separator is a full-width horizontal line. In
    // landscape it is a full-height vertical line.
    int barWidth = isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : dpToPx(bar_size_check);
    int barHeight = isPortrait() ? dpToPx(bar_size_check) : ViewGroup.LayoutParams.MATCH_PARENT;
    LinearLayout.LayoutParams barlp = new LinearLayout.LayoutParams(barWidth, barHeight);
    bottomBar.setLayoutParams(barlp);
    p.addView(bottomBar);
    createDragHandles();

    secondaryPager = createPager(p, ratio);
    barContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself first, so the marker position is refreshed only
        // once, after the first layout pass.
        barContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        AudioPlayerFragment.this.refreshMarkerPosition();
      }
    });

    firstController = createPagerAdapter(getCurrentSection(), topPub, getSectionIndex(topPub), 0);
    this.setupPager(primaryPager, firstController, topPub);
    this.addFirstPagerListener();

    bottomAdapter = createPagerAdapter(getNextSection(), bottomPub, getSectionIndex(bottomPub), 1);
    this.setupPager(secondaryPager, bottomAdapter, bottomPub);
    this.addSecondPagerListener();
  }

  private CustomViewPager createPager(LinearLayout layout, float weight)
  {
    CustomViewPager pager = new CustomViewPager(getActivity());
    // Each pager gets its own view id from its position in the layout.
    pager.setId(layout.getChildCount() + 453543);
    pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
    pager.setPadding(0, 0, 0, 0);
    pager.setSwipeable(!getLibrary().isScrollLocked());
    layout.addView(pager);
    return pager;
  }

  private BookPagerAdapter createPagerAdapter(Bible collection, Publication book, int index, int paneIndex) {
    return new BookPagerAdapter(getActivity(), getChildFragmentManager(), getLibrary(), collection, book, index, paneIndex);
  }

  /** The number of pages of the book (without its introduction). */
  private int getSectionIndex(Publication audioBook) {
    return audioBook != null ? getReader().getPageCount(audioBook) : 0;
  }

  /**
   * Initializes the pager and related controls
   */
  private void setupPager(CustomViewPager pager, BookPagerAdapter adapter,
                          Publication book)
  {
    // isBottom is true for the primary pager. Only that pager shows the audio bar, builds the
    // tabs and disables paging when the book has no position.
    boolean isBottom = pager == primaryPager;

    // Picture stories in full screen always get a black background, whatever the style says.
    if (Publication.isPictureStory(book) && isFullScreen())
    {
      pager.setBackgroundColor(Color.BLACK);
    }
    else
    {
      String key = getPaneColorKey(pager);
      // Uses the pane's background color, white by default.
      int backColor = ColorUtils.parseColor(getConfig().getStyleValue(key, "background-color"), Color.WHITE);
      pager.setBackgroundColor(backColor);
    }

    // A new transformer is made on each call, so audioBarState refers to the last pager set
    // up.
    audioBarState = new SlideTransition(SlideTransition.Type.SLIDE);
    pager.setPageTransformer(false, audioBarState);
    if (isBottom)
    {
      // The bar is shown only for books with audio that are audio books or have timings.
      // refreshAudioBar runs either way.
      if (book != null && book.hasAudio() && !isAudioBarShown() && (Publication.isAudioBook(book) || Publication.hasAudioTimings(book)))
      {
        showAudioBar();
      }
      refreshAudioBar();
    }
    // ViewPager ignores setCurrentItem while it has no adapter or no pages, so the adapter is
    // set first.
    pager.setAdapter(adapter);
    int index = getBookPosition(book);
    // A negative index means the book has no position: the primary pager stops paging and the
    // secondary stops swiping.
    if (index >= 0)
    {
      bindPagerToBook(pager, book);
      pager.setCurrentItem(index, false);
    }
    else if (isBottom)
    {
      disableSwiping();
    }
    else if (pager == secondaryPager)
    {
      disableSwipe();
    }

    if (isBottom)
      rebuildTabs();
    // Replaces the pager's scroller so that its scroll speed can be controlled.
    try
    {
      // mScroller is a private ViewPager field reached by reflection. If it can't be found
      // or set, the exception is caught and the default scroller stays.
      pagerField = ViewPager.class.getDeclaredField("mScroller");
      pagerField.setAccessible(true);
      DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
      chapterPanel = new ChapterPanel(pager.getContext(), sInterpolator);
      pagerField.set(pager, chapterPanel);
    }
    catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
    {
      // Without the custom scroller the pager keeps its default speed.
    }
  }

  private String getPaneColorKey(CustomViewPager pager) {
    if (getLayoutMode() == DataSource.TWO_PANE) {
      return pager == primaryPager ? "ui.pane1" : "ui.pane2";
    }
    return "ui.background";
  }

  /**
   * Returns the pager position of the current chapter in the given book.
   *
   * @param book The book
   * @return The pager position, or -1 if there is no book
   */
  private int getBookPosition(Publication book) {
    if (book != null) {
      return computePosition(book, getReader().getCurrentPage());
    }
    return -1;
  }

  /**
   * Computes the pager position of a chapter within the book: its place among the book's
   * pages, after the introduction page if the book has one. Right-to-left collections count
   * pages from the end.
   */
  private int computePosition(Publication book, Chapter chunk) {
    int page = 0;
    if (chunk != null) {
      // Position of the chapter within the book's pages
      List pages = getPagesForBook(book);
      if (pages != null && pages.contains(chunk)) {
        page = pages.indexOf(chunk);
      }
      // Skip the book's intro page
      if (book.hasIntroduction() && !chunk.isIntroduction()) {
        page++;
      }
    }
    Bible section = getReader().getCollectionFor(book);
    if (section != null && section.isRightToLeft()) {
      // Right-to-left collections count from the end: with 10 pages and a left-to-right
      // page of 3 this returns 10 - 3 - 1 = 6.
      int count = getCachedPosition(book);
      return count - page - 1;
    }
    // Swiping between books: the pager holds the pages of all the collection's books.
    if (section != null && firstController != null && firstController.isBetweenBooksSwipe()) {
      page += section.getStartPageOf(book);
    }
    return page;
  }

  /**
   * Returns the cached page count of the given book, computing it on first use.
   */
  private int getCachedPosition(Publication section) {
    // The count is computed once per book. After that it is returned as is.
    if (currentIndex < 0 || section != cachedCountBook) {
      cachedCountBook = section;
      currentIndex = getSectionIndex(section);
      if (section.hasIntroduction()) {
        currentIndex++;
      }
    }
    return currentIndex;
  }

  /** @return chapters in the given book */
  private List getPagesForBook(Publication bsbFile) {
    return getLibrary().getChapterPages(bsbFile);
  }

  /**
   * Allows swiping in the pager only for books that support it.
   */
  private void bindPagerToBook(CustomViewPager pager, Publication book) {
    // A null book and any single-page or fixed-layout book turn swiping off.
    boolean enabled = book != null && !book.isSingleChapter() && !book.isFullScreen() && !getLibrary().isScrollLocked();
    pager.setSwipeable(enabled);
  }

  private void disableSwipe() {
    // The refresh is marked pending before swiping is turned off on the secondary pager.
    bottomAdapter.setRefreshPending(true);
    secondaryPager.setSwipeable(false);
  }

  /**
   * The adapters release their fragments before the container's views are removed. Nothing
   * happens when the container was never created.
   */
  private void releasePagers() {
    if (container != null) {
      if (firstController != null) {
        firstController.releaseFragments();
        firstController = null;
      }
      if (bottomAdapter != null) {
        bottomAdapter.releaseFragments();
        bottomAdapter = null;
      }
      container.removeAllViews();
      primaryPager = null;
      secondaryPager = null;
      bottomBar = null;
    }
  }

  private void addFirstPagerListener() {
    primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
          pageChangeListener.onPageScrollStateChanged(state);
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        activePagerCount = 0;
      }

      @Override
      public void onPageSelected(int position) {
        // The page change is passed on to the activity, which makes the page current. A
        // different book afterwards means the change crossed into another book, so the id is
        // updated.
        if (pageChangeListener != null) {
          pageChangeListener.onPageSelected(position);
        }
        lastPage = position;
        Publication newBook = getLibrary().getCurrentChapter();
        if (newBook != null && !newBook.getId().equals(bookId)) {
          bookId = newBook.getId();
          currentBook = null;
          refreshTitle();
        }
        onPageChanged();
      }
    });
  }

  private void addSecondPagerListener() {
    secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && secondaryPager != null && isSecondPagerTooSmall()) {
          // A pager squeezed under 30 measured pixels is collapsed rather than left visible.
          // Height is checked in portrait and width in landscape.
          swapPanes(primaryPager, secondaryPager);
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        activePagerCount = 1;
      }

      @Override
      public void onPageSelected(int position) {
        activePagerCount = 1;
      }
    });
  }

  private boolean isSecondPagerTooSmall() {
    return isPortrait() && secondaryPager.getMeasuredHeight() < 30
        || isLandscape() && secondaryPager.getMeasuredWidth() < 30;
  }

  private void swapPanes(View attachedPane, View detachedPane) {
    LinearLayout.LayoutParams detachedLLP = ((LinearLayout.LayoutParams) detachedPane.getLayoutParams());
    LinearLayout.LayoutParams attachedLLP = ((LinearLayout.LayoutParams) attachedPane.getLayoutParams());
    // The detached pane keeps 1 pixel on the split axis and no weight, so it stays in the
    // hierarchy but collapsed. The attached pane takes all remaining space.
    detachedLLP.weight = 0.0F;
    attachedLLP.weight = 1.0F;
    if (isVertical()) {
      detachedLLP.height = 1;
    } else {
      detachedLLP.width = 1;
    }
    detachedPane.setLayoutParams(detachedLLP);
    attachedPane.setLayoutParams(attachedLLP);
    refreshMarkerPosition();
  }

  /**
   * A page change: playback stops (the audio belongs to the page left) and the bar is brought
   * up to date for the new page.
   */
  private void onPageChanged()
  {
    boolean wasPlaying = isPlayingNow();
    if (getPlaybackManager().isLoaded()) {
      stopCurrentPlayback();
    }
    verseWriter = null;
    refreshAudioBar();
    if (wasPlaying || autoAdvance) {
      autoAdvance = false;
      scheduleAdvance(500);
    }
  }

  private DataSource getLayoutMode()
  {
    return getReader().getLayoutMode();
  }

  /** The size settings of the two-pane layout (the split stored per orientation). */
  private SettingsStore getTwoPaneSettings()
  {
    return getUserSettings();
  }

  /** Panes stack vertically in portrait and sit side by side in landscape. */
  private boolean isVertical()
  {
    return isPortrait();
  }

  private boolean isPortrait()
  {
    return !isLandscape();
  }

  /** The height the two panes share in landscape. */
  private int getMaxHeight()
  {
    return primaryPager != null ? primaryPager.getMeasuredWidth() : 0;
  }

  /** Moves the pagers to the page the reader is on. */
  private void setPagerBook(CustomViewPager pager, Bible collection)
  {
    Publication book = collection != null && bookId != null ? collection.getBook(bookId) : null;
    int index = getBookPosition(book != null ? book : getCurrentBookOrDefault());
    if (index >= 0) {
      pager.setCurrentItem(index, false);
    }
  }

  private void refreshPager(CustomViewPager pager)
  {
    if (pager.getAdapter() != null) {
      pager.getAdapter().notifyDataSetChanged();
    }
  }

  private void refreshPages()
  {
    if (primaryPager != null) {
      refreshPager(primaryPager);
    }
    if (secondaryPager != null) {
      refreshPager(secondaryPager);
    }
  }

  /** Turns the pagers to the reader's current page (after it was changed from elsewhere). */
  private void requestDataLoaded(boolean animate)
  {
    int index = getBookPosition(getCurrentBookOrDefault());
    if (primaryPager != null && index >= 0 && primaryPager.getCurrentItem() != index) {
      primaryPager.setCurrentItem(index, animate);
    }
  }

  private void jumpToPage(Chapter page) {
    getLibrary().setCurrentPage(page);
  }

  /** Clears the text selection on the pages shown. */
  private void clearSelection()
  {
    BookPageFragment page = getActiveFragment();
    if (page != null) {
      page.clearSelection();
    }
    selectedText = null;
  }

  /** The page shown in the pager the reader last used. */
  private BookPageFragment getActiveFragment()
  {
    BookPagerAdapter adapter = activePagerCount > 0 && bottomAdapter != null ? bottomAdapter : firstController;
    return adapter != null ? adapter.getCurrentPage() : null;
  }

  /** In two-pane layout the other pane follows a pane's scroll position (the pane is told by its collection). */
  public void followScrollPosition(search.ScrollPosition position, String collectionId)
  {
    BookPagerAdapter other = firstController != null && firstController.getChapters().getId().equals(collectionId) ? bottomAdapter : firstController;
    if (getLayoutMode() == DataSource.TWO_PANE && other != null && other.getCurrentPage() != null) {
      other.getCurrentPage().restoreScrollPosition(position);
    }
  }

  private BookPageFragment getAudioController()
  {
    return firstController != null ? firstController.getCurrentPage() : null;
  }

  private boolean isSelectionMode()
  {
    BookPageFragment page = getActiveFragment();
    return page != null && page.hasSelection();
  }

  private boolean isMenuMode()
  {
    return textSelectBar != null && textSelectBar.isShowing();
  }

  private Publication getBook()
  {
    return getReader().getCurrentChapter();
  }

  private Chapter getChapter()
  {
    return getReader().getCurrentPage();
  }

  /** The app definition's settings. */
  private AppSettings getAppSettings()
  {
    return getConfig();
  }

  /** The app definition's features. */
  private Catalog getAppConfig()
  {
    return getConfig().getFeatures();
  }

  /** The reader's own settings (stored on the device). */
  private SettingsStore getViewSettings()
  {
    return getUserSettings();
  }

  private BaseActivity getMainActivity()
  {
    return getHostActivity();
  }

  private boolean isFullScreen()
  {
    return getReader().isFullScreen();
  }

  private void exitFullScreen()
  {
    getHostActivity().showSystemUi();
  }

  /** The fragment places pages and downloads itself. */
  private AudioPlayerFragment getPageController()
  {
    return this;
  }

  /** Shows the page of the position in the primary pager. */
  private void showPosition(BookPosition position)
  {
    if (position != null && position.hasChapter()) {
      jumpToPage(position.getChapter());
    }
    requestDataLoaded(false);
  }

  /** Asks whether to download the book's files, giving their size. */
  private ProgressDialogSpec createDownloadDialog(Downloadable book)
  {
    String size = String.format(Locale.US, "%.1f MB", book.getSize() / 1048576.0);
    ProgressDialogSpec spec = new ProgressDialogSpec(getLocalizedString("Download"), size);
    spec.useYesNoButtons();
    return spec;
  }

  /** The fragment decides itself where audio comes from. */
  private AudioPlayerFragment getAudioDownloader()
  {
    return this;
  }

  /** Files of a download or online audio source come from a server. */
  private boolean isRemote(Asset source)
  {
    return source != null && (source.getKind() == AssetKind.DOWNLOAD || source.getKind() == AssetKind.FCBH);
  }

  private void showDialog(ProgressDialogSpec spec)
  {
    getHostActivity().showDialog(spec);
  }

  // ---- the bars -----------------------------------------------------------------------------

  /** Builds the audio bar under the panes. */
  private void createAudioBars()
  {
    audioBar = createBar("ui.bar.audio");
    // The audio bar stacks its rows (controls, seek bar) and grows with them.
    LinearLayout rows = audioBar.getContentLayout();
    rows.setOrientation(LinearLayout.VERTICAL);
    rows.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    buildAudioBar(rows);
    addBar(audioBar, isFloatingBar());
    updateAudioButtonColors();
  }

  private void showAudioBar() {
    // The bars are created and coloured only once. Later calls just swap which bar is visible.
    if (audioBar == null) {
      createAudioBars();
      applyBarColors();
    }
    hideBar(textSelectBar);
    showBar(audioBar);
  }

  private void showBar(AudioController bar)
  {
    if (bar != null) {
      bar.getBarView().setVisibility(View.VISIBLE);
      refreshBarState();
    }
  }

  private void hideBar(AudioController audioBar) {
    if (audioBar != null) {
      View audioBarView = audioBar.getBarView();
      // GONE removes the bar from layout, so the bar state is refreshed to match.
      audioBarView.setVisibility(View.GONE);
      refreshBarState();
    }
  }

  /** The page area keeps the bar's colour under the bottom system bar while a bar shows. */
  private void refreshBarState()
  {
    boolean shown = audioBar != null && audioBar.isShowing() || textSelectBar != null && textSelectBar.isShowing();
    applyBottomPadding(0);
    if (!shown && getMainLayout() != null) {
      getMainLayout().setBackgroundColor(getBackgroundColor());
    }
  }

  private boolean isAudioBarShown()
  {
    return audioBar != null && audioBar.isShowing();
  }

  private boolean hasAudioBar() {
    return audioBarLayout != null;
  }

  /** Bars float over the pages in full screen. */
  private boolean isFloatingBar()
  {
    return isFullScreen();
  }

  /**
   * Shows the bar for the page: the audio bar for a page with audio, none otherwise. A viewer kept
   * under another screen (restored so after a rotation) has no view: its next view makes the bar.
   */
  private void refreshAudioBar()
  {
    if (getView() != null && isAudioSegmentPlayable(getChapter())) {
      TimingFile.load(getContext().getAssets(), getChapter().getParseContext());
      showAudioBar();
      seekBarLayout.setVisibility(shouldShowSeekbar(getChapter()) ? View.VISIBLE : View.GONE);
      setPlaybackState(getPlayState() == PlaybackState.PLAYING ? PlaybackState.PLAYING : PlaybackState.PAUSED);
    } else if (getView() != null && hasAudioBar()) { // none while the view is made: the state (audio playing on) stays
      setPlaybackState(PlaybackState.NO_AUDIO);
    }
  }

  /**
   * The seek bar shows for pages with audio: always, or (the default) only without timing info,
   * where a single file needs to last an hour or more and several files get none.
   */
  private boolean shouldShowSeekbar(Chapter chapter)
  {
    if (chapter == null || !chapter.hasAudio()) {
      return false;
    }
    String style = getAppConfig().getString("audio-seekbar-style", AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO.getKey());
    if (!AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO.getKey().equals(style)) {
      return true;
    }
    ParseContext trans = chapter.getParseContext();
    if (trans.isTimed()) {
      return false;
    }
    if (trans.hasMultipleFiles()) {
      return false;
    }
    return trans.getDuration() >= 3600000L;
  }

  private AudioController createBar(String backgroundFile) {

    int audioBarHeight = computeToolbarHeight();
    int audioBarLeftRightRightPadding = dp(8);
    int audioBarTopBottomPadding = dp(4);

    LinearLayout topContainer = new LinearLayout(getActivity());
    topContainer.setOrientation(LinearLayout.VERTICAL);

    View dividerControl = new View(getActivity());
    // A 4 dp divider sits above the bar. The bar's height comes from computeToolbarHeight.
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

    // -1 is passed as the fallback color, which as an ARGB int is opaque white.
    int backgroundColor = ColorUtils.parseColor(getAppSettings().getStyleValue(backgroundFile, "background-color"), -1);

    bottomContainer.setBackgroundColor(backgroundColor);

    AudioController bar = new AudioController(topContainer, dividerControl, bottomContainer, backgroundFile);

    return bar;
  }

  /** The divider shows only when the style gives it a colour. */
  private void hideDivider(View divider)
  {
    String color = getAppSettings().getStyleValue("ui.bar.divider", "background-color");
    if (StringUtils.isNotEmpty(color)) {
      divider.setBackgroundColor(ColorUtils.parseColor(color, Color.LTGRAY));
    } else {
      divider.setVisibility(View.GONE);
    }
  }

  private int computeToolbarHeight() {
    // 76 dp for large buttons, 56 dp for every other size.
    int buttonSizeDp = "large".equals(getAppConfig().getString("audio-play-button-size", "normal"))
        ? 76 : 56;
    return dp(buttonSizeDp);
  }

  private int getAudioBarHeight()
  {
    return computeToolbarHeight();
  }

  private int getControlRowHeight()
  {
    return computeToolbarHeight();
  }

  /**
   * Colors are applied only once the bars exist. Style values that do not parse fall back to a
   * white background and gray icons.
   */
  private void applyBarColors() {
    if (textSelectBar != null) {
      String barBackground = getAppSettings().getStyleValue("ui.bar.text-select", "background-color");
      int color = ColorUtils.parseColor(barBackground, Color.WHITE);
      setBarBackgroundColor(textSelectBar, color);
      setBarBackgroundColor(audioBar, getBarBackgroundColor());

      String buttonTint = getAppSettings().getStyleValue("ui.bar.text-select.icon", "color");
      int buttonColor = ColorUtils.parseColor(buttonTint, Color.GRAY);
      setButtonIcon(copyButton, R.drawable.ic_copy, buttonColor);
      setButtonIcon(shareTextButton, R.drawable.ic_share, buttonColor);
      setButtonIcon(bookmarkButton, R.drawable.ic_bookmarks, buttonColor);
      setButtonIcon(textOnImageButton, R.drawable.ic_image, buttonColor);
      setButtonIcon(closeButton, R.drawable.ic_close, buttonColor);
    }
  }

  private void applyBarStyle(TextView titleView)
  {
    if (titleView != null) {
      titleView.setTextColor(getThemeColor("ui.bar.audio.icon"));
    }
  }

  private int getBarBackgroundColor()
  {
    Publication book = getCurrentBookOrDefault();
    // Black is used for picture books in full screen. -16777216 is opaque black as an ARGB int,
    // and -1 (opaque white) is the fallback.
    if (book != null && Publication.isPictureBook(book) && isFullScreen())
      return -16777216;
    return ColorUtils.parseColor(getAppSettings().getStyleValue("ui.bar.audio", "background-color"), -1);
  }

  private int getThemeColor(String colorName) {
    // In a dark theme the color is always white (-1). Otherwise the style's color is used,
    // falling back to Color.GRAY (-7829368).
    return getAppSettings().isDarkTheme() ? -1 : ColorUtils.parseColor(getAppSettings().getStyleValue(colorName, "color"), -7829368);
  }

  private void setButtonIcon(AppCompatImageButton button, int drawableId, int color)
  {
    if (button != null)
    {
      Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
      if (drawable != null)
      {
        drawable = drawable.mutate();
        drawable.setTint(color);
        button.setImageDrawable(drawable);
      }
    }
  }

  private void setButtonLayout(AppCompatImageButton button, int leftMargin, int rightMargin, int width, int height, int weight)
  {
    ViewGroup.MarginLayoutParams params;
    // A weight of zero or less gives a fixed-size layout.
    if (weight > 0)
      params = new LinearLayout.LayoutParams(width, height, weight);
    else
      params = new LinearLayout.LayoutParams(width, height);
    params.setMargins(leftMargin, 0, rightMargin, 0);
    button.setLayoutParams(params);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  private void setButtonBackground(AppCompatImageButton button)
  {
    TypedArray array = button.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
    button.setBackgroundResource(array.getResourceId(0, 0));
    array.recycle();
  }

  private int getRewindIcon() { return R.drawable.ic_rewind; }

  private int getForwardIcon() { return R.drawable.ic_forward; }

  private int getPreviousIcon() { return R.drawable.ic_previous; }

  private int getNextIcon() { return R.drawable.ic_next; }

  private int getSpeedIcon() { return R.drawable.ic_audio_speed; }

  private int getRepeatIcon() { return R.drawable.ic_repeat_page; }

  private int getAudioSettingsIcon() { return R.drawable.ic_settings; }

  /** The layout direction of the interface is right to left. */
  private boolean isLayoutReversed()
  {
    return isRtl();
  }

  /** The compact bar (controls over a second row) is used on narrow portrait screens. */
  private boolean isCompactAudioBar()
  {
    return isPortrait() && getScreenWidth() < dpToPx(360);
  }

  private void enableCompactLayout()
  {
    compactMode = true;
  }

  private void disableCompactLayout()
  {
    compactMode = false;
  }

  private boolean isCompactMode()
  {
    return compactMode;
  }

  private LinearLayout createRow(int height)
  {
    LinearLayout row = new LinearLayout(getActivity());
    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    return row;
  }

  /** The row the seek bar goes in; its gravity is the one given (e.g. 6 or 18). */
  private LinearLayout createSeekBarRow(int gravity)
  {
    LinearLayout row = new LinearLayout(getActivity());
    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(gravity);
    return row;
  }

  /** The "elapsed / total" label of the compact bar. */
  private TextView createPositionLabel()
  {
    pageLabel = new TextView(getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
    pageLabel.setLayoutParams(params);
    pageLabel.setGravity(Gravity.CENTER);
    pageLabel.setTextColor(Color.GRAY);
    return pageLabel;
  }

  /** Previous page, rewind, play, forward and next page. */
  private void addAudioControls(LinearLayout row)
  {
    int margin = dp(4);
    previousButton = createButton(getPreviousIcon(), margin, margin);
    rewindButton = createButton(getRewindIcon(), margin, margin);
    playButton = new AudioButton(getActivity());
    playButton.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(56)));
    playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    setButtonBackground(playButton);
    forwardButton = createButton(getForwardIcon(), margin, margin);
    nextButton = createButton(getNextIcon(), margin, margin);
    row.addView(previousButton);
    row.addView(rewindButton);
    row.addView(playButton);
    row.addView(forwardButton);
    row.addView(nextButton);
    previousButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goToPreviousPage();
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goToNextPage(isPlayingNow(), false);
      }
    });
    rewindButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        stepVerse(-1);
      }
    });
    forwardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        stepVerse(1);
      }
    });
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        togglePlayPause();
      }
    });
  }

  /** The speed button of the compact bar's second row, and the settings button. */
  private void addTrailingButtons(LinearLayout row)
  {
    if (AudioPlayer.isSpeedSupported() && isFeatureEnabled("settings-audio-speed")) {
      speedButton = createButton(getSpeedIcon(), dp(4), dp(4));
      speedButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AudioPlayerFragment.getPlayerState(AudioPlayerFragment.this).onShowAudioSettingsMenu(view);
        }
      });
      row.addView(speedButton);
    }
    row.addView(audioSettingsButton);
  }

  private void setupCompactControls()
  {
    audioSettingsButton.setVisibility(isAudioSettingsEnabled() ? View.VISIBLE : View.GONE);
    audioSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        AudioPlayerFragment.getPlayerState(AudioPlayerFragment.this)
            .onShowAudioSettingsMenu(AudioPlayerFragment.getAudioSettingsButton(AudioPlayerFragment.this));
      }
    });
  }

  private AppCompatImageButton createSettingsButton(int width, int height)
  {
    return createImageButton(getAudioSettingsIcon(), width, height, -2, -2, 0, getThemeColor("ui.bar.audio.icon"));
  }

  private PlayerController createRepeatControl(int width, int height)
  {
    PlayerController control = new PlayerController(getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.setMargins(width, 0, height, 0);
    control.setLayoutParams(params);
    control.setScaleType(ImageView.ScaleType.FIT_CENTER);
    setButtonBackground(control);
    return control;
  }

  private boolean isAudioSettingsEnabled()
  {
    return canShowAudioMenu();
  }

  private boolean canShowAudioMenu() {
    return AudioMenu.optionCount(getLibrary()) > 0;
  }

  private boolean isRepeatEnabled()
  {
    return isFeatureEnabled("audio-repeat-mode-button");
  }

  private void buildVerticalSeekBar(LinearLayout playerSubBar) {

    playerSubBar.setOrientation(LinearLayout.VERTICAL);

    playerSubBar.setPadding(dp(8), dp(2), dp(8), 0);

    // add progress bar
    progressBar = new ValueSlider(getActivity());

    LinearLayout.LayoutParams progressBarLayout =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30));
    progressBarLayout.setMargins(0, 0, 0, 0);

    progressBar.setLayoutParams(progressBarLayout);
    // 2000 steps gives the slider its resolution. updateProgress scales against getMax, so
    // changing this needs no other edit.
    progressBar.setMax(2000);

    progressBar.setOnSeekBarChangeListener(
        new ValueSlider.OnValueChangeListener() {
          @Override
          public void onValueChanged(ValueSlider seekBar, int progress) {
            seekToProgress(progress);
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
    audioTimeView = rightView;
  }

  private void buildHorizontalSeekBar(LinearLayout playerSubBar) {
    // add left position label
    TextView leftView = new TextView(getActivity());
    LinearLayout.LayoutParams leftViewLayout =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    leftViewLayout.setMargins(0, 0, 0, 0);
    leftView.setLayoutParams(leftViewLayout);
    leftView.setPadding(dp(12), dp(3), dp(8), dp(3));
    leftView.setTextColor(Color.GRAY);
    // Minimum width is fixed from the text measured now plus both paddings.
    leftView.setMinWidth(measureTextWidth(leftView) + leftView.getPaddingLeft() + leftView.getPaddingRight());

    playerSubBar.addView(leftView);

    // add progress bar
    progressBar = new ValueSlider(getActivity());

    LinearLayout.LayoutParams progressBarLayout =
        new LinearLayout.LayoutParams(0, dp(30));
    // Zero width with weight 1 lets the slider take whatever the two labels leave.
    progressBarLayout.weight = 1.0f;
    progressBarLayout.setMargins(0, 0, 0, 0);

    progressBar.setLayoutParams(progressBarLayout);
    // Must match the vertical bar's maximum so both layouts share the same progress scale.
    progressBar.setMax(2000);

    progressBar.setOnSeekBarChangeListener(
        new ValueSlider.OnValueChangeListener() {
          @Override
          public void onValueChanged(ValueSlider seekBar, int progress) {
            seekToProgress(progress);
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
    audioTimeView = endText;
  }

  /** The width of the longest time the label shows ("00:00:00"). */
  private int measureTextWidth(TextView view)
  {
    return (int) Math.ceil(view.getPaint().measureText("00:00:00"));
  }

  private void setSeekBarColor(int color)
  {
    if (progressBar != null) {
      progressBar.setProgressColor(color);
    }
    if (leftLabel != null) {
      leftLabel.setTextColor(color);
    }
    if (pageLabel != null) {
      pageLabel.setTextColor(color);
    }
  }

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

  /** The highlighter pens of the text-selection bar, one style each. */
  private StyleList getTextSelectStyles()
  {
    StyleList styles = new StyleList();
    for (String pen : new String[]{"Yellow", "Green", "Blue", "Orange", "Pink"}) {
      String name = "HighlighterPen" + pen;
      styles.add(name, "background-color: " + getAppSettings().resolveColor(name, getAppSettings().getColorTheme()));
    }
    return styles;
  }

  /**
   * A pen button: tapping it highlights the selection in the pen's colour (pens count from 1),
   * the unstyled button removes the highlight (0).
   */
  private void addStyleButton(LinearLayout layout, LanguageButton button, String styleName)
  {
    final int color = StringUtils.isNotEmpty(styleName) ? layout.getChildCount() + 1 : 0;
    if (StringUtils.isNotEmpty(styleName)) {
      button.setBackgroundColor(ColorUtils.parseColor(getAppSettings().resolveColor(styleName, getAppSettings().getColorTheme()), Color.YELLOW));
    } else {
      button.setText("\u2715");
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BookPageFragment page = getActiveFragment();
        if (page != null) {
          page.highlightSelection(color);
        }
        hideBar(textSelectBar);
      }
    });
    layout.addView(button);
  }

  // ---- tabs ---------------------------------------------------------------------------------

  /**
   * One tab per pane of the book (its text, its other tab types, the assistant), which become the
   * reader's panes; no tab bar for a book with one, or for an app without tab types.
   */
  private void rebuildTabs() {
    if (tabLayout != null) {
      Publication publication = getCurrentBookOrDefault();
      Bible page = getCurrentSection();
      pendingRefresh = true;
      tabLayout.removeAllTabs();
      PaneList addedTabSources = publication != null && page != null && !getConfig().getPanes().isEmpty()
              ? getReader().createPaneList(page, publication) : null;
      getReader().setPanes(addedTabSources);

      if (addedTabSources == null) {
        tabLayout.setVisibility(View.GONE);
      } else {
        for (Pane pane : addedTabSources) {
          String label = getConfig().getTabs().getTab(pane.getId()).getTabContent().getText(getConfig().findFont().getCode());
          tabLayout.addTab(tabLayout.newTab().setText(label), false);
        }
        applyTabColors();
        tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
        tabLayout.setVisibility(View.VISIBLE);
        resetTabIfOutOfRange(0, addedTabSources.size());
        TabLayout.Tab selected = tabLayout.getTabAt(getReader().getTabIndex(0));
        if (selected != null) {
          selected.select();
        }
      }
      pendingRefresh = false;
    }
  }

  /**
   * Applies the theme colors to the tabs.
   */
  private void applyTabColors()
  {
    int backColor = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.book.tabs", "background-color"), Color.WHITE);
    tabLayout.setBackgroundColor(backColor);
    // A dark theme uses a fixed light gray indicator instead of the style's color.
    if (getAppSettings().isDarkTheme())
      tabLayout.setSelectedTabIndicatorColor(Color.LTGRAY);
    else
    {
      int selectionColor = getThemeColor("ui.book.tabs");
      tabLayout.setSelectedTabIndicatorColor(selectionColor);
    }
    int defaultIconColor = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.book.tabs.icon", "color"), Color.BLACK);
    int defaultTextColor = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.book.tabs.text", "color"), Color.BLACK);
    tabLayout.setTabTextColors(defaultTextColor, defaultTextColor);

    // Applies the colors to each tab.
    for (int i = 0; i < tabLayout.getTabCount(); i++)
    {
      // Only tabs present at this moment are tinted.
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      if (tab != null)
        tintTab(tab, defaultIconColor, defaultTextColor);
    }
  }

  // ---- two panes: the divider handle ---------------------------------------------------------

  private void createDragHandles() {
    dividerHandle = new View(getActivity());
    int paneSeparatorHandleWidth = getAppSettings().getStyleInt("ui.pane-separator-handle", "width");
    // A missing or non-positive style falls back to 12 dp wide and 60 dp tall. In vertical
    // layouts width and height swap, giving a 60 by 12 dp handle.
    if (paneSeparatorHandleWidth <= 0) {
      paneSeparatorHandleWidth = 12;
    }
    int paneSeparatorHandleHeight = getAppSettings().getStyleInt("ui.pane-separator-handle", "height");
    if (paneSeparatorHandleHeight <= 0) {
      paneSeparatorHandleHeight = 60;
    }
    FrameLayout.LayoutParams lllSeeker = new FrameLayout.LayoutParams(isVertical() ? dp(paneSeparatorHandleHeight) : dp(paneSeparatorHandleWidth), isVertical() ? dp(paneSeparatorHandleWidth) : dp(paneSeparatorHandleHeight));
    dividerHandle.setLayoutParams(lllSeeker);
    barContainer.addView(dividerHandle);
    leftHandle = new View(getActivity());
    // The two other views are 1 by 30 dp lines, also swapped in vertical layouts.
    FrameLayout.LayoutParams lllVerticalBar = new FrameLayout.LayoutParams(isVertical() ? dp(30) : dp(1), isVertical() ? dp(1) : dp(30));
    leftHandle.setLayoutParams(lllVerticalBar);
    barContainer.addView(leftHandle);
    overlayDivider = new View(getActivity());
    FrameLayout.LayoutParams lllHorizBar = new FrameLayout.LayoutParams(isVertical() ? dp(30) : dp(1), isVertical() ? dp(1) : dp(30));
    overlayDivider.setLayoutParams(lllHorizBar);
    barContainer.addView(overlayDivider);
    int handleColor = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.pane-separator-handle", "background-color"), Color.GRAY);
    dividerHandle.setBackgroundColor(handleColor);
    leftHandle.setBackgroundColor(Color.WHITE);
    overlayDivider.setBackgroundColor(Color.WHITE);
    // One listener instance serves all three views. It tells them apart by identity in
    // onTouch.
    View.OnTouchListener scrollTracker = createTouchListener();
    dividerHandle.setOnTouchListener(scrollTracker);
    leftHandle.setOnTouchListener(scrollTracker);
    overlayDivider.setOnTouchListener(scrollTracker);
  }

  /** Dragging the handle moves the split between the two panes. */
  private View.OnTouchListener createTouchListener() {
    return new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (view == dividerHandle || view == leftHandle || view == overlayDivider) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              dragStartTime = SystemClock.elapsedRealtime();
              dragStartX = event.getX();
              dragStartY = event.getY();
              // The offset between the finger and the split, kept while dragging.
              if (isVertical()) {
                bottomOffset = event.getRawY() - primaryPager.getMeasuredHeight();
              } else {
                bottomOffset = event.getRawX() - primaryPager.getMeasuredWidth();
              }
              break;

            case MotionEvent.ACTION_MOVE:
              if (isVertical()) {
                int y = (int) (event.getRawY() - bottomOffset);
                resizeTopPanel(y);
              } else {
                int x = (int) (event.getRawX() - bottomOffset);
                // In right-to-left layouts the x offset is mirrored against the
                // container width, for example a width of 1000 and x of 300 gives
                // 700. This keeps the split measured from the same visual edge.
                if (isRtl()) {
                  x = container.getMeasuredWidth() - x;
                }
                resizeLeftPanel(x);
              }
              break;
            case MotionEvent.ACTION_UP:
              // Runs on every ACTION_UP, tap or drag, because a touch listener that
              // consumes events is expected to call performClick for accessibility
              // services.
              view.performClick();
              break;
          }
          // Returning true for ACTION_DOWN is what makes Android deliver the later MOVE
          // and UP events of the gesture to this listener. Other views get false and
          // keep their own touch handling.
          return true;
        } else {
          return false;
        }
      }
    };
  }

  /**
   * Resizes the primary pager's height.
   */
  private boolean resizeTopPanel(int newHeight)
  {
    // Clamps to 0 .. parent height minus the separator's height.
    newHeight = Math.max(0, newHeight);
    int parentHeight = container.getMeasuredHeight();
    newHeight = Math.min(newHeight, parentHeight - bottomBar.getMeasuredHeight());
    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)
        primaryPager.getLayoutParams();

    // While the secondary pager is collapsed, the primary one does not grow past its size.
    int defaultHeight = p.height != LinearLayout.LayoutParams.MATCH_PARENT
        ? p.height : parentHeight;
    if (secondaryPager.getMeasuredHeight() < 1 && newHeight > defaultHeight)
      return false;

    if (newHeight >= 0)
    {
      p.height = newHeight;
      // A weight of 0 makes LinearLayout use the explicit height instead of sharing space by
      // weight.
      p.weight = 0;
    }

    expandPrimaryPager();
    primaryPager.setLayoutParams(p);

    // Markers follow the resulting height, which is the old one if the request was negative.
    layoutMarkers(p.height);
    return true;
  }

  /**
   * Resizes the primary pager's width.
   */
  private boolean resizeLeftPanel(int newWidth)
  {
    // Same clamping as resizeTopPanel, applied to widths.
    newWidth = Math.max(0, newWidth);
    int parentWidth = container.getMeasuredWidth();
    newWidth = Math.min(newWidth, parentWidth - bottomBar.getMeasuredWidth());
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
    layoutMarkers(p.width);
    return true;
  }

  /**
   * Moves the divider markers to match the current pager size.
   */
  private void refreshMarkerPosition() {

    if (bottomBar != null && leftHandle != null) {
      // Portrait places the split by the pager's measured height. Landscape uses
      // getMaxHeight instead.
      layoutMarkers(isPortrait() ? primaryPager.getMeasuredHeight() : getMaxHeight());
    }
  }

  /**
   * Places the divider handle and its two markers at the given split position
   * and stores the split as a percentage of the content size.
   */
  private void layoutMarkers(int position) {

    SettingsStore state = getTwoPaneSettings();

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
      dividerX = barContainer.getMeasuredWidth() / 2 - dividerHandle.getMeasuredWidth() / 2;
      dividerY = position - dividerHandle.getMeasuredHeight() / 2;

      leftMarkerX =
          dividerHandle.getMeasuredWidth() / 2 + dividerX - leftHandle.getMeasuredWidth() / 2;
      // The markers sit one above the other with a gap of twice a marker's height. Example:
      // position 500, divider height 40, marker height 10: dividerY = 480, gap = 20,
      // leftMarkerY = 20 + 480 - 5 - 15 = 480, rightMarkerY = 10 + 480 + 20 = 510, so the
      // pair spans 480 to 520, centred on 500.
      int gap = leftHandle.getMeasuredHeight() * 2;
      leftMarkerY = dividerHandle.getMeasuredHeight() / 2 + dividerY
          - leftHandle.getMeasuredHeight() / 2 - (leftHandle.getMeasuredHeight() + gap) / 2;
      rightMarkerY = leftHandle.getMeasuredHeight() + leftMarkerY + gap;

      // Integer division truncates. Example: position 333 with a content height of 1000
      // records 33.
      if (contentLayout.getMeasuredHeight() > 0) {
        int percent = position * 100 / contentLayout.getMeasuredHeight();
        state.putInt("size-portrait", percent);
      }
      rightMarkerX = leftMarkerX;
    } else {
      dividerX = position - dividerHandle.getMeasuredWidth() / 2;

      dividerY = barContainer.getMeasuredHeight() / 2 - dividerHandle.getMeasuredHeight() / 2;

      // Left edge a single marker would have if it were centred under the divider.
      int centerX = dividerHandle.getMeasuredWidth() / 2 + dividerX - leftHandle.getMeasuredWidth() / 2;
      // The markers sit side by side with a gap of twice a marker's width. Example: position
      // 300, divider width 40, marker width 10: dividerX = 280, centerX = 295, leftMarkerX =
      // 280, rightMarkerX = 310, so the pair spans 280 to 320, centred on 300.
      int gap = leftHandle.getMeasuredWidth() * 2;
      leftMarkerX = centerX - (leftHandle.getMeasuredWidth() + gap) / 2;
      rightMarkerX = gap + (leftHandle.getMeasuredWidth() + leftMarkerX);
      leftMarkerY = dividerHandle.getMeasuredHeight() / 2 + dividerY - leftHandle.getMeasuredHeight() / 2;

      if (contentLayout.getMeasuredWidth() > 0) {
        int percent = position * 100 / contentLayout.getMeasuredWidth();
        state.putInt("size-landscape", percent);
      }
      rightMarkerY = leftMarkerY;
    }

    // Gravity is cleared so that the margins below act as absolute offsets from the top-left
    // of the container.
    dividerParams.gravity = 0;
    leftMarkerParams.gravity = 0;
    rightMarkerParams.gravity = 0;

    dividerParams.setMargins(dividerX, dividerY, 0, 0);
    leftMarkerParams.setMargins(leftMarkerX, leftMarkerY, 0, 0);
    rightMarkerParams.setMargins(rightMarkerX, rightMarkerY, 0, 0);

    dividerHandle.requestLayout();
    leftHandle.requestLayout();
    overlayDivider.requestLayout();
  }

  /**
   * Each marker is removed and nulled, and layoutMarkers must not be called until the markers
   * exist again.
   */
  private void removeMarkers() {
    if (leftHandle != null) {
      barContainer.removeView(leftHandle);
      leftHandle = null;
    }
    if (dividerHandle != null) {
      barContainer.removeView(dividerHandle);
      dividerHandle = null;
    }
    if (overlayDivider != null) {
      barContainer.removeView(overlayDivider);
      overlayDivider = null;
    }
  }

  private Bible getActiveController() {
    // Any active secondary pager makes the secondary section the active one.
    return activePagerCount > 0 ? getNextSection() : getCurrentSection();
  }

  private boolean hasSelectedBook() {
    return Publication.isQuiz(getCurrentBookOrDefault());
  }

  private void applyOrientationLock() {
    // obtain the currently loaded book
    Publication audioBook = getCurrentBookOrDefault();
    if (audioBook != null) {
      String orientationMode = audioBook.getProperties().getString("lock-orientation", null);

      // A null value leaves the orientation untouched. Any value other than portrait or
      // landscape, compared case-insensitively, unlocks it.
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

  /** Keeps the dark theme's bars out of the way of the page once playing. */
  private void scheduleHide() {
    // Runs only with an audio bar, a dark theme and audio playing; the action is posted to the
    // main thread after 1000 ms.
    if (!hasAudioBar() || !getAppSettings().isDarkTheme() || !isPlayingNow()) {
      return;
    }
    final Runnable runnable = new Runnable() {
      public void run() {
        hideBar(textSelectBar);
      }
    };
    new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000L);
  }

  // ---- playback -----------------------------------------------------------------------------

  private PlaybackManager getPlaybackManager()
  {
    return getApp().getPlaybackManager();
  }

  private PlaybackState getPlayState()
  {
    return getPlaybackManager().getPlayState();
  }

  private PlaybackState getLastPlayState()
  {
    return playButton != null ? playButton.getAudioState() : getPlayState();
  }

  /** The page shown has audio to play. */
  private boolean isAudioPlayable()
  {
    return isAudioSegmentPlayable(getChapter());
  }

  private boolean isViewReady()
  {
    return topBar != null && isAdded();
  }

  /**
   * Plays or pauses depending on the audio button's state.
   */
  private void togglePlayPause()
  {
    PlaybackState audioState = playButton.getAudioState();
    switch (audioState)
    {
      case PAUSED:
      {
        PlaybackManager manager = getPlaybackManager();
        Player player = manager.getCurrentItem();
        boolean prepared = player != null && player.isPrepared();
        // Resumes directly only when the player is prepared; otherwise the audio is prepared
        // first.
        if (prepared)
        {
          Log.i("AB-Audio", "Play button pressed: audio already prepared");
          startPlayback();
          return;
        }
        Log.i("AB-Audio", "Play button pressed: need to prepare audio");
        beginPlayback(true);
        return;
      }
      case PLAYING:
      {
        Log.i("AB-Audio", "Pause button pressed");
        stopAudioPlayback();
        return;
      }
      default:
        return;
    }
  }

  /**
   * Runs only on the main thread: calls from other threads re-post themselves with the same raw
   * state and return. The state stored in the manager is a normalised version of the argument,
   * not the argument itself.
   */
  public void setPlaybackState(final PlaybackState stateRaw) {
    // UI updates must run on the main thread
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          setPlaybackState(stateRaw);
        }
      });
      return;
    }

    // If the view is not ready, the call is dropped entirely, and the manager's state is not
    // updated either.
    if (!isViewReady()) return;

    PlaybackManager manager = getPlaybackManager();
    boolean hasPlayer = manager != null && (manager.isActive() || isAudioPlayable());
    PlaybackState state = stateRaw;

    Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());

    // With a selected book (a quiz) or the assistant showing, the bar is hidden and the method
    // returns before the manager's state is updated.
    if (hasSelectedBook() || isAssistantChatOpen()) {
      if (hasAudioBar()) {
        hideBar(audioBar);
      }
      return;
    }

    // Normalises the requested state. With no player it becomes OFF. With playable audio,
    // anything other than PLAYING or PREPARING becomes PAUSED. Without playable audio it
    // becomes NO_AUDIO, even if PLAYING was requested.
    if (!hasPlayer) {
      state = PlaybackState.OFF;
    } else if (isAudioPlayable()) {
      if (state != PlaybackState.PLAYING) {
        state = state != PlaybackState.PREPARING ? PlaybackState.PAUSED : PlaybackState.PREPARING;
      }
    } else {
      state = PlaybackState.NO_AUDIO;
    }

    if (manager != null) {
      manager.setState(state);
    }

    if (hasAudioBar()) {
      switch (state) {
        case PREPARING:
          updatePlayIcon(PlaybackState.PREPARING);
          break;
        case NO_AUDIO:
        case OFF:
          hideBar(audioBar);
          break;
        case PAUSED:
          showBar(audioBar);
          refreshTitle();
          updatePlayIcon(PlaybackState.PAUSED);
          break;
        case PLAYING:
          showBar(audioBar);
          updatePlayIcon(PlaybackState.PLAYING);
          break;
        default:
          break;
      }

      updateHighlight();
      updateRepeatControls();
      updateTitle();
    }
  }

  private void updatePlayIcon(PlaybackState state) {
    // Has no effect until the audio button has been created.
    if (playButton != null) {
      playButton.setIconFor(state, getThemeColor("ui.bar.audio.play.icon"));
    }
  }

  /** Before playing, the compact bar's position label shows the book's name and the page's number. */
  private void updateTitle() {
    if (isCompactMode() && pageLabel != null && !isPlayingNow()) {
      Chapter chapter = getChapter();
      Publication book = getCurrentBookOrDefault();
      if (book != null && chapter != null && getPlaybackManager().getPosition() == 0) {
        pageLabel.setText(book.getName() + " " + chapter.getNumber());
      }
    }
  }

  private void updateRepeatControls() {
    boolean available = isRepeatEnabled();
    if (available) {
      // available repeat modes
      EnumSet<RepeatMode> repeatModes = EnumSet.noneOf(RepeatMode.class);

      // obtain book and section from the current position
      Publication book = getCurrentBookOrDefault();
      Chapter bookSection = getChapter();

      // get repeat-default mode
      RepeatMode defaultMode = getReader().getRepeatMode(book, bookSection);

      // add repeat modes
      repeatModes.add(defaultMode);
      repeatModes.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
      repeatModes.add(RepeatMode.REPEAT_PAGE);
      // Repeat-selection is offered only when the page is timed and has a selection.
      if (bookSection != null && bookSection.hasNarration() && isSelectionMode()) {
        // add select-repeat only if selection is available
        repeatModes.add(RepeatMode.REPEAT_SELECTION);
      }

      // set repeat state
      if (repeatControl != null) {
        repeatControl.setRepeatMode(getRepeatModeOrNone());
        repeatControl.setAvailableRepeatModes(repeatModes);
      }
    }

    // show controls only if repeat is available
    if (repeatControl != null) {
      // When the audio menu can show, the control stays INVISIBLE and keeps its space.
      // Otherwise it is GONE and frees the space.
      int markerMode = canShowAudioMenu() ? View.INVISIBLE : View.GONE;
      repeatControl.setVisibility(available ? View.VISIBLE : markerMode);
    }
  }

  private RepeatMode getRepeatMode() {
    // A stored "repeat-mode" preference always wins. The controller's mode, or continuing to
    // the next page when there is no controller, is only the default for when no key is
    // stored.
    RepeatMode mode = repeatControl != null ? repeatControl.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    String key = getPreferences().getString("repeat-mode", mode.getValue());
    return RepeatMode.fromValue(key);
  }

  private RepeatMode getRepeatModeOrNone()
  {
    RepeatMode mode = getRepeatMode();
    return mode != null ? mode : RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
  }

  private void scheduleAdvance(int delay) {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        AudioPlayerFragment.this.startPlayback();
      }
    }, delay);
  }

  /** Prepares the page's audio and, when asked, plays it from its start. */
  private void beginPlayback(boolean start)
  {
    playCurrent(getChapter(), start ? null : new Callback() {
      @Override
      public void onComplete() {
        setPlaybackState(PlaybackState.PAUSED);
      }
    });
  }

  /**
   * Loads the audio of the chapter into the playback list and prepares its first file. Without
   * a callback the audio then plays; with one the callback runs instead.
   */
  private void playCurrent(Chapter chapter, final Callback callback)
  {
    if (!isAudioSegmentPlayable(chapter)) {
      setPlaybackState(PlaybackState.NO_AUDIO);
      return;
    }
    // Chapters that continue the previous chapter's audio play the audio of that chapter.
    ParseContext section = chapter.getParseContext();
    while (section != null && section.getBackgroundType() == BackgroundType.CONTINUE_FROM_PREVIOUS) {
      chapter = getCurrentBookOrDefault().getPreviousChapter(chapter);
      section = chapter != null ? chapter.getParseContext() : null;
    }
    PlaybackManager manager = getPlaybackManager();
    manager.reset();
    audioBusy = true;
    TimingFile.load(getContext().getAssets(), section);
    addAudioToPlaylist(section);
    setPlaybackState(PlaybackState.PREPARING);
    playItem(callback);
  }

  private void addAudioToPlaylist(ParseContext bookPosition) {
    // get playback manager
    PlaybackManager playbackManager = getPlaybackManager();
    // A section with one file per phrase gets one Player per audio file; the files run on into
    // each other.
    if (bookPosition.hasMultipleFiles()) {
      // one player for each audio file
      AudioFileList audioFiles = bookPosition.getAudioFiles();
      for (Object audioFile : audioFiles) {
        // create new player
        Player player = playbackManager.createPlayer();

        // add audio to playlist
        player.setAudioFile((AudioFile) audioFile);

        // set audio section
        player.setAudioSection(bookPosition);
        player.setGapless(true);
      }
    } else if (bookPosition.hasAudio()) {
      // single audio file
      Player player = playbackManager.createPlayer();

      // add audio to playlist
      player.setAudioFile(bookPosition.getAudioFile());

      // set audio section
      player.setAudioSection(bookPosition);

      // Only the single-file branch logs the added audio.
      Log.d("AB-Audio", String.format("Added playlist audio: filename='%s', audioSection=%d",
          player.getAudioFile().getFilename(), bookPosition.getNumber()));
    }
  }

  /** Prepares the current item of the list, then plays it (or runs the callback). */
  private void playItem(final Callback callback)
  {
    Player item = getPlaybackManager().getCurrentItem();
    if (item == null) {
      setPlaybackState(PlaybackState.PAUSED);
      return;
    }
    prepareOrRun(item, new Callback() {
      @Override
      public void onComplete() {
        Player current = getPlaybackManager().getCurrentItem();
        if (current == null || !current.isPrepared()) {
          setPlaybackState(PlaybackState.PAUSED);
          return;
        }
        if (current.needsSettings()) {
          applyPlayerSettings(current);
        }
        getPlaybackManager().setAudioPlayer(current.getAudioPlayer());
        if (callback != null) {
          callback.onComplete();
        } else {
          playWhenReady(current);
        }
      }
    });
  }

  private void playWhenReady(Player item)
  {
    if (item.needsSettings()) {
      applyPlayerSettings(item);
    }
    getPlaybackManager().setAudioPlayer(item.getAudioPlayer());
    startPlayback();
  }

  /**
   * Runs the callback once the item's player is prepared, preparing it first if needed.
   */
  private void prepareOrRun(Player playlist, Callback runnable) {
    AudioPlayer audio = playlist.getAudioPlayer();
    // The callback runs at once only if a player exists and is already prepared. Otherwise it
    // is handed to preparePlaylistAudio to run after preparation.
    if (audio != null && audio.isPrepared()) {
      if (runnable != null) {
        runnable.onComplete();
      }
      return;
    }

    preparePlaylistAudio(playlist, runnable);
  }

  /** Opens the item's file (asset, local file or stream) in a new player. */
  private void preparePlaylistAudio(Player item, final Callback callback)
  {
    AudioPlayer player = new AudioPlayer(getContext());
    PlaybackResult result = prepareAudio(item.getAudioFile(), player);
    if (result == PlaybackResult.FILE_NOT_FOUND && isRemote(getMediaSource(item.getAudioFile()))) {
      // A file of a download source that is not on the device and is not streamed.
      player.release();
      requestAudioPlayback(item, callback);
      return;
    }
    if (result != PlaybackResult.NONE) {
      Log.w("AB-Audio", "Audio not prepared: " + result);
      player.release();
      setPlaybackState(PlaybackState.PAUSED);
      return;
    }
    item.setAudioPlayer(player);
    ((app.main.ReaderApp) getApp()).getAudioController().setSession(new app.audio.AudioSession(player));
    player.whenPrepared(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.onComplete();
        }
      }
    });
  }

  /**
   * Offline, the user is asked to connect; otherwise the chapter's file is downloaded, at once or
   * after asking, as the audio download setting says.
   */
  public void requestAudioPlayback(Player item, Callback callback)
  {
    if (!MediaController.isNetworkAvailable(requireContext())) {
      showError(getLocalizedString("Audio_Download_Connect"));
      // Without a connection, the state is pushed to PAUSED so the bar does not stay preparing.
      setPlaybackState(PlaybackState.PAUSED);
    } else if (!canDownloadWithoutAsking()) {
      confirmAudioDownload(item, callback);
    } else {
      downloadAudio(item, callback);
    }
  }

  /** Asks the user whether to download the chapter's audio file. */
  private void confirmAudioDownload(final Player item, final Callback callback)
  {
    ProgressDialogSpec spec = new ProgressDialogSpec(getLocalizedString("Audio_Download_Title"), getLocalizedString("Audio_Download_Confirm"));
    spec.setYesNo();
    spec.setCheckboxText(getLocalizedString("Audio_Download_Auto"));
    spec.setListener(new DialogListener() {
      @Override
      public void onOptionChanged(ProgressDialog dialog, int index, boolean checked) {
        // The choice is saved as soon as the checkbox changes, whether or not the user then
        // answers Yes.
        UpdatePolicy mode = checked ? UpdatePolicy.AUTOMATIC : UpdatePolicy.ALWAYS_PROMPT;
        getAppSession().setAudioDownloadMode(mode);
        getPreferences().edit().putString("setting-audio-auto-download", mode.getValue()).apply(); // kept as the Settings screen keeps it
      }

      @Override
      public void onButtonClick(ProgressDialog dialog, DialogAction action) {
        if (action == DialogAction.YES) {
          downloadAudio(item, callback);
          return;
        }
        // Any answer other than Yes leaves playback paused.
        setPlaybackState(PlaybackState.PAUSED);
      }
    });
    showDialog(spec);
  }

  /** Downloads the item's file, then plays it from the file (or runs the callback). */
  private void downloadAudio(final Player item, final Callback callback)
  {
    ParseContext section = item.getAudioSection();
    DownloadTask task = new DownloadTask(getCurrentSection(), getCurrentBookOrDefault(), section.getChapter(), section);
    ((app.main.ReaderApp) getApp()).getContentManager().getAudioDownloadManager().enqueueDownload(task, new AudioDownloadListener() {
      @Override
      public void onCompleted(Downloadable download) {
        if (isAdded()) playItem(callback); // a screen rotated away or closed only keeps the file
      }

      @Override
      public void onAlreadyDownloaded(DownloadTask download) {
        if (isAdded()) playItem(callback);
      }

      @Override
      public void onFailed(Downloadable download) {
        if (isAdded()) {
          showError(getLocalizedString("Audio_Download_Failed"));
          setPlaybackState(PlaybackState.PAUSED);
        }
      }

      @Override
      public void onLocationFailed(DownloadTask download) {
        if (isAdded()) {
          showError(getLocalizedString("Audio_Fail_DBT_Location"));
          setPlaybackState(PlaybackState.PAUSED);
        }
      }

      @Override
      public void onStopped(Downloadable download) {
        if (isAdded()) setPlaybackState(PlaybackState.PAUSED);
      }

      @Override
      public void onCancelled(Downloadable download) {
        if (isAdded()) setPlaybackState(PlaybackState.PAUSED);
      }
    });
  }

  /** The speed chosen in the settings and the end-of-file handling. */
  private void applyPlayerSettings(Player item)
  {
    configurePlayer(item.getAudioPlayer());
    item.setSettingsApplied();
  }

  private void configurePlayer(AudioPlayer player)
  {
    float speed = getAppConfig().getFloat("audio-speed");
    player.setSpeed(speed > 0 ? speed : 1.0F);
    player.setOnCompletionListener(new AudioPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(AudioPlayer completed) {
        onPlayerCompleted();
      }
    });
  }

  protected void startPlayback() {
    if (getCurrentPlayer() != null) {
      requestAudioFocus();
      // Before the start: a track counts as new only until it is first started.
      attachAnalytics(getPlaybackManager().getCurrentItem());
      restoreTrack();
      showTrackHighlight(verseWriter, 1);
      startProgressTicker();
      setPlaybackState(PlaybackState.PLAYING);
    } else {
      // Nothing loaded yet (e.g. a page just turned to): the page's audio is loaded first.
      beginPlayback(true);
    }
  }

  private AudioPlayer getCurrentPlayer()
  {
    return getPlaybackManager().getAudioPlayer();
  }

  private void restoreTrack() {
    AudioPlayer player = getCurrentPlayer();
    switchPlayers(player, null);
  }

  /**
   * Stops the ticker before pausing. The player is paused only if the manager reports it
   * playing. Unlike stopCurrentPlayback, this keeps the loaded audio.
   */
  public void stopAudioPlayback() {
    stopProgressUpdates();
    clearPendingSelection();

    AudioPlayer player = getCurrentPlayer();
    if (PlaybackManager.isPlaying(player)) {
      player.pause();
    }

    bookmarkState = null;
    this.setPlaybackState(PlaybackState.PAUSED);
  }

  /** Stops and drops the loaded audio and the highlight. */
  private void stopCurrentPlayback()
  {
    stopProgressUpdates();
    getPlaybackManager().reset();
    resetAudioHighlight();
    clearPendingSelection();
    setPlaybackState(PlaybackState.PAUSED);
  }

  /**
   * Keeps the screen on and requests audio focus. Each call starts a new ticker thread, and the
   * field holds only the newest one.
   */
  private void startProgressTicker() {
    stopProgressUpdates();
    if (this.getRootLayout() != null) {
      this.getRootLayout().setKeepScreenOn(true);
    }

    this.pageListener = new PlaybackTicker();
    new Thread(this.pageListener).start();
  }

  private void stopProgressUpdates()
  {
    if (pageListener != null) {
      pageListener.stop();
      pageListener = null;
    }
  }

  private void scheduleProgressUpdates(int delay)
  {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isPlayingNow()) {
          startProgressTicker();
        }
      }
    }, delay);
  }

  private void clearPendingSelection() {
    if (getView() != null) {
      getView().setKeepScreenOn(false);
    }
    // Releases the screen-on flag and audio focus, then stops the ticker if one exists.
    abandonAudioFocus();
    if (pageListener != null) {
      pageListener.stop();
    }
  }

  /**
   * Requests audio focus when audio should pause during phone calls.
   */
  private void requestAudioFocus() {
    if (isFeatureEnabled("audio-pause-on-phone-call")) {
      AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null) {
        // Focus changes come back to this fragment as listener.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      }
    }
  }

  private void abandonAudioFocus() {
    Context context = getActivity();
    if (context != null) {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null) {
        audioManager.abandonAudioFocus(this);
      }
    }
  }

  // ---- progress and highlight ---------------------------------------------------------------

  private void updateHighlight() {
    BookPosition item = getCurrentSegment();
    Publication book = item.getPublication();
    PlaybackManager audioEngine = getPlaybackManager();
    PlaybackState state = audioEngine != null ? audioEngine.getPlayState() : PlaybackState.OFF;
    // Nothing is updated when there is no slider or no book, or when no playback manager
    // exists or its state is OFF.
    if (progressBar == null || book == null || state == PlaybackState.OFF) { return; }
    this.updateProgress(item);
  }

  /**
   * Update the progress bar and the time labels.
   *
   * @param position the BookPosition of the selected chapter
   */
  private void updateProgress(BookPosition position) {
    Chapter chapter = position.getChapter();
    PlaybackManager player = getPlaybackManager();
    long offset = player.getPosition();
    long duration = getPageDuration(chapter);

    // A zero or negative total yields 0 instead of being divided by.
    double progress = duration > 0 ? (double) offset / duration : 0.0;
    // Update the progress bar
    int dragPosition = (int) (progressBar.getMax() * progress);
    progressBar.setProgress(dragPosition);
    if (leftLabel != null) {
      leftLabel.setText(formatTime(offset));
    }
    if (audioTimeView != null) {
      audioTimeView.setText(formatTime(duration));
    }
    if (pageLabel != null) {
      String ts = formatTime(offset) + " / " + formatTime(duration);
      pageLabel.setText(ts);
    }
  }

  /** The length of the page's audio: the players' durations, else the section's. */
  private long getPageDuration(Chapter chapter)
  {
    long duration = 0L;
    for (Player item : getPlaybackManager().getItems()) {
      duration += item.getDuration();
    }
    if (duration <= 0 && chapter != null && chapter.getParseContext() != null) {
      duration = chapter.getParseContext().getDuration();
    }
    return duration;
  }

  private String formatTime(long time)
  {
    long seconds = time / 1000;
    return seconds >= 3600
        ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

  /** Moves playback to the time the slider stands for. */
  private void seekToProgress(int progressValue) {
    Chapter chapter = getChapter();
    PlaybackManager manager = getPlaybackManager();
    AudioPlayer audioPlayer = getCurrentPlayer();
    if (chapter != null && audioPlayer != null) {
      // compute position from progress
      long duration = getPageDuration(chapter);
      double range = progressBar.getMax();
      // range is a double so the division is not integer division. For example, a max of
      // 2000, progress of 500 and duration of 200000 gives position 50000.
      long position = (long) ((progressValue / range) * duration);
      audioPlayer.seekTo(position - manager.getOffset());
      updateAudioHighlight();
    }
  }

  /** The timing label of the verse being read now, highlighted on the page. */
  private void updateAudioHighlight()
  {
    Chapter chapter = getChapter();
    ParseContext section = chapter != null ? chapter.getParseContext() : null;
    if (section == null || !section.isTimed()) {
      return;
    }
    VerseWriter label = section.getTimings().labelAt(getPlaybackManager().getPosition());
    if (label != null && label != verseWriter) {
      // Repeat-selection mode ends playback at the first verse numbered above the selection's
      // last, then repeats the selection.
      if (getRepeatMode() == RepeatMode.REPEAT_SELECTION && StringUtils.toInt(label.getChapter()) > getLastSelectedVerse()) {
        stopAudioPlayback();
        repeatSelection();
        return;
      }
      resetAudioHighlight();
      verseWriter = label;
      showTrackHighlight(label, 1);
    }
  }

  private void showTrackHighlight(VerseWriter audioTrack, int verseNumber) {
    Chapter chapter = getChapter();
    String elementId = audioTrack != null && chapter != null ? elementIdOf(chapter, audioTrack) : null;
    if (elementId != null) {
      currentPageId = elementId;
      showHighlight(currentPageId, verseNumber);
    }
  }

  /**
   * The page element a timing label stands for: "v3" for verse 3 (the timing parser keeps a
   * label's verse number as its chapter and its phrase letters as its verse), "v3a" for a
   * phrase when phrases are highlighted; null for a heading.
   */
  private String elementIdOf(Chapter chapter, VerseWriter label) {
    if (label.getLevel() == ParseLevel.HEADING_LEVEL || label.getChapter().isEmpty()) {
      return null;
    }
    String phrase = isFeatureEnabled("audio-highlight-phrase") ? label.getVerse() : "";
    return chapter.getVerseElementId(label.getChapter() + phrase);
  }

  private void showHighlight(String parentElementId, int verseId) {
    BookPageFragment page = getAudioController();
    if (page != null) {
      String highlightColor = getAppSettings().getStyleValue("highlighting", "background-color");
      if (StringUtils.isEmpty(highlightColor)) {
        highlightColor = getAppSettings().resolveColor("TextHighlightColor", getAppSettings().getColorTheme());
      }
      page.highlightVerse(parentElementId, highlightColor, verseId, true);
    }
  }

  private void resetAudioHighlight()
  {
    BookPageFragment page = getAudioController();
    if (page != null && currentPageId != null) {
      page.highlightVerse(currentPageId, "transparent", 0, true);
    }
    currentPageId = null;
    verseWriter = null;
  }

  /** Rewind and forward step to the start of the previous or next timing label. */
  private void stepVerse(int direction)
  {
    Chapter chapter = getChapter();
    ParseContext section = chapter != null ? chapter.getParseContext() : null;
    AudioPlayer player = getCurrentPlayer();
    if (section == null || !section.isTimed() || player == null) {
      return;
    }
    AudioTiming timings = section.getTimings();
    VerseWriter label = timings.labelAt(getPlaybackManager().getPosition());
    int index = label != null ? label.getIndex() + direction : 0;
    if (index >= 0 && index < timings.getVerses().size()) {
      VerseWriter target = (VerseWriter) timings.getVerses().get(index);
      player.seekTo(target.getStart() - getPlaybackManager().getOffset());
      updateAudioHighlight();
      updateHighlight();
    }
  }

  /** Plays the selected verses again from the first one. */
  private void repeatSelection()
  {
    Chapter chapter = getChapter();
    BookPageFragment page = getAudioController();
    AudioPlayer player = getCurrentPlayer();
    if (chapter == null || page == null || player == null || !chapter.hasNarration() || page.getSelectedElements().isEmpty()) {
      setPlaybackState(PlaybackState.PAUSED);
      return;
    }
    String elementId = page.getSelectedElements().get(0).getId();
    for (Object item : chapter.getParseContext().getTimings().getVerses()) {
      VerseWriter label = (VerseWriter) item;
      if (elementId.equals(chapter.getVerseElementId(label.getChapter()))) {
        final int verse = StringUtils.toInt(label.getChapter());
        // The page's audio ran out (no current item): it is loaded again and played from the verse.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            playFromVerse(verse);
          }
        });
        return;
      }
    }
  }

  /** The highest verse number selected on the page; with none selected no verse is above it. */
  private int getLastSelectedVerse()
  {
    BookPageFragment page = getAudioController();
    if (page == null || page.getSelectedElements().isEmpty()) {
      return Integer.MAX_VALUE;
    }
    int last = 0;
    for (SelectedElement element : page.getSelectedElements()) {
      last = Math.max(last, StringUtils.toInt(element.getId()));
    }
    return last;
  }

  /** Back to the top of the page shown. */
  private void restartPage(boolean animate)
  {
    BookPageFragment page = getAudioController();
    if (page != null) {
      page.scrollToTop(animate);
    }
  }

  private void goToNextPage(boolean autoPlay, boolean playableOnly)
  {
    BookPosition next = getReader().getNextPage(getCurrentSection(), getCurrentBookOrDefault(), getChapter());
    if (next != null && next.hasChapter()) {
      autoAdvance = autoPlay;
      showPage(next);
    }
  }

  private void goToPreviousPage()
  {
    BookPosition previous = getReader().getPreviousPage(getCurrentSection(), getCurrentBookOrDefault(), getChapter());
    if (previous != null && previous.hasChapter()) {
      autoAdvance = isPlayingNow();
      showPage(previous);
    }
  }

  /** The next book of the collection, from its first page. */
  private void goToNextBook(boolean autoPlay)
  {
    Bible collection = getCurrentSection();
    Publication next = collection != null ? collection.getNextPublication(getCurrentBookOrDefault()) : null;
    if (next != null) {
      autoAdvance = autoPlay;
      getReader().setCurrentChapter(next);
      getReader().setCurrentPage(next.getFirstChapter());
      bookId = next.getId();
      currentBook = null;
      currentIndex = -1;
      loadBookFromSettings();
      if (autoPlay) {
        scheduleAdvance(500);
      }
    }
  }

  /** Turns the pager to the page of the position, opening its book first when it is another. */
  private void showPage(BookPosition position)
  {
    Publication book = position.getPublication();
    if (book != null && !book.getId().equals(bookId)) {
      getReader().setCurrentChapter(book);
      jumpToPage(position.getChapter());
      bookId = book.getId();
      currentBook = null;
      currentIndex = -1;
      loadBookFromSettings();
      pageChangeListener.onPageSelected(primaryPager.getCurrentItem()); // the page was set before the pager's listener came: its work here
      onPageChanged();
      if (autoAdvance) {
        autoAdvance = false;
        scheduleAdvance(500);
      }
      return;
    }
    jumpToPage(position.getChapter());
    requestDataLoaded(true);
  }

  /** A playlist of references is being played. */
  private boolean isPlaylistMode()
  {
    return getReader().isPlaylistActive();
  }

  private boolean hasNextItem()
  {
    return getReader().getPlaylist().hasNext();
  }

  /** Opens the next reference of the playlist after the delay and plays it. */
  private void scheduleNextItem(int delay)
  {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        PlaylistItem item = getReader().getPlaylist().moveToNext();
        if (item != null && item.hasReference()) {
          Reference reference = item.getReference();
          Publication book = getCurrentSection().getBook(reference.getBookId());
          if (book != null) {
            autoAdvance = true;
            showPage(new BookPosition(getCurrentSection(), book, book.getChapter(reference.getChapter())));
          }
        }
      }
    }, delay);
  }

  // ---- what the activity asks of the viewer -------------------------------------------------

  /** The assistant's chat shows on the page instead of the text (the audio bar gives way). */
  public boolean isAssistantChatOpen()
  {
    return assistantVisible;
  }

  public void setAssistantVisible(boolean visible)
  {
    assistantVisible = visible;
    if (visible) {
      hideBar(audioBar);
    } else {
      refreshAudioBar();
    }
  }

  /**
   * A page has been built and shown: the bar follows the page, and the verse being read is
   * highlighted on it again.
   */
  public void onPageDisplayed()
  {
    refreshAudioBar();
    if (isPlayingNow() && verseWriter != null) {
      showTrackHighlight(verseWriter, 1);
    }
  }

  public Bible getBookCollection()
  {
    return getCurrentSection();
  }

  public boolean isPopupShowing()
  {
    BookPageFragment page = getActiveFragment();
    return page != null && page.isPopupShowing();
  }

  public void closePopups()
  {
    BookPageFragment page = getActiveFragment();
    if (page != null) {
      page.dismissPopup();
    }
  }

  /** Reads the book again and lays out its pagers. */
  public void reloadContent()
  {
    if (isViewReady()) {
      stopCurrentPlayback();
      currentBook = null;
      currentIndex = -1;
      loadBookFromSettings();
    }
  }

  /** Turns the pagers to the reader's current page. */
  public void refreshChapter()
  {
    if (isViewReady()) {
      requestDataLoaded(false);
      refreshTitle();
    }
  }

  public void refreshText()
  {
    refreshPages();
  }

  public void refreshSelection()
  {
    if (isSelectionMode()) {
      // The selection bar is built on the first selection, whatever the audio of the book.
      if (textSelectBar == null) {
        buildTextSelectBar();
        applyBarColors();
      }
      showBar(textSelectBar);
      hideBar(audioBar);
    } else {
      hideBar(textSelectBar);
      refreshAudioBar();
    }
  }

  public void refreshAudioOnlyView()
  {
    refreshPages();
    refreshAudioBar();
  }

  public void scrollToVerse(int verse)
  {
    BookPageFragment page = getAudioController();
    if (page != null) {
      page.scrollToVerse(verse);
    }
  }

  /** Plays the page from the start of the verse. */
  public void playFromVerse(final int verse)
  {
    playCurrent(getChapter(), new Callback() {
      @Override
      public void onComplete() {
        Chapter chapter = getChapter();
        AudioPlayer player = getCurrentPlayer();
        if (chapter != null && player != null && chapter.hasNarration()) {
          for (Object item : chapter.getParseContext().getTimings().getVerses()) {
            VerseWriter label = (VerseWriter) item;
            if (label.getChapter().equals(Integer.toString(verse))) {
              player.seekTo(label.getStart());
              break;
            }
          }
        }
        startPlayback();
      }
    });
  }

  /** Plays the page's audio (from where it was paused, else from its start). */
  public void startAudio(boolean restart)
  {
    if (restart || getPlaybackManager().getCurrentItem() == null) {
      beginPlayback(true);
    } else {
      startPlayback();
    }
  }

  public void stopAudio()
  {
    stopCurrentPlayback();
  }

  public void pauseAudio()
  {
    stopAudioPlayback();
  }

  /** The audio was turned off: playback ends and the bar goes. */
  public void onAudioStopped()
  {
    stopCurrentPlayback();
    hideBar(audioBar);
  }

  public void onAudioButtonPressed()
  {
    if (playButton != null) {
      togglePlayPause();
    }
  }

  public View getAudioBarView()
  {
    return audioBar != null ? audioBar.getBarView() : null;
  }

  public void hideAudioBar()
  {
    hideBar(audioBar);
  }

  public void updateAudioBar()
  {
    refreshAudioBar();
  }

  /** The bars give way to the pages (full screen, panels). */
  public void hideNavigation()
  {
    hideBar(textSelectBar);
    if (tabLayout != null) {
      tabLayout.setVisibility(View.GONE);
    }
  }

  public void onChromeShown()
  {
    rebuildTabs();
    refreshAudioBar();
  }

  public void onPanelsClosed()
  {
    refreshSelection();
  }

  public void onFullScreenChanged()
  {
    updateSystemBars();
    if (audioBar != null) {
      setBarBackgroundColor(audioBar, getBarBackgroundColor());
    }
  }

  public void onDoubleTap()
  {
    clearSelection();
  }

  /** The time label of the bar (the sleep timer changes what remains to play). */
  public void updateTimerDisplay()
  {
    updateHighlight();
  }

  public void applyLayoutOption(int option)
  {
    reloadContent();
  }

  public void applyLineHeight()
  {
    refreshPages();
  }

  /** The colour theme changed: the pages are shown again in its colours. */
  @Override
  public void applyTheme()
  {
    super.applyTheme();
    refreshPages();
  }

  /** Selection menu actions 100 to 102: copy, share, bookmark. */
  public void onMenuAction(int action)
  {
    switch (action) {
      case 100:
        copySelection();
        break;
      case 101:
        shareSelection();
        break;
      default:
        bookmarkSelection();
        break;
    }
  }

  /** Copies the page's selected verses (else its selected text). */
  public void copySelection()
  {
    BookPageFragment page = getActiveFragment();
    if (page != null && page.hasSelection()) {
      page.copySelection();
    } else if (page != null) {
      page.copySelectedText();
    }
    refreshSelection();
  }

  /** Shares the page's selected verses (else its selected text). */
  public void shareSelection()
  {
    BookPageFragment page = getActiveFragment();
    if (page != null && page.hasSelection()) {
      page.shareSelection();
    } else if (page != null) {
      page.shareSelectedText();
    }
    refreshSelection();
  }

  public void bookmarkSelection()
  {
    notifyPageStart();
  }

  /** Text on image of the page's selected verses (else of its selected text). */
  public void createTextOnImage()
  {
    BookPageFragment page = getActiveFragment();
    if (page != null && page.hasSelection()) {
      page.createTextOnImageFromSelection();
    } else if (page != null) {
      page.createTextOnImage();
    }
  }

  /** The text menu's Search: the page's selected text goes to the search screen. */
  public void highlightSelection()
  {
    BookPageFragment page = getActiveFragment();
    if (page != null) {
      page.searchSelectedText();
    }
  }

  public void onItemSelected(int index)
  {
    updateAfterTabChange(index);
  }

  public boolean selectCollection(Bible collection, boolean selected)
  {
    reloadContent();
    return true;
  }

  public void openLink(String link, boolean external)
  {
    getHostActivity().openWebsite(link);
  }

  public void showPopup(String text, FootnotePopup.Kind kind, boolean centered)
  {
    showMessage("", text);
  }

  public void showSearchMatch(SearchMatch match, String text)
  {
    refreshChapter();
  }

  public void lookup(LookupRequest request)
  {
    BookPageFragment page = getActiveFragment();
    if (page != null) {
      page.searchSelectedText();
    }
  }

  public void onDeleteNoteConfirmed()
  {
    refreshPages();
  }

  public void onDeleteBookmarkConfirmed()
  {
    refreshPages();
  }

  public void onDeleteHighlightConfirmed()
  {
    refreshPages();
  }

  public void onClearHighlightsConfirmed()
  {
    refreshPages();
  }

  // ---- helpers the handlers and the ticker reach ------------------------------------------

  /** Ticker message 0: progress bar and the verse being read. */
  static void onPagesChanged(AudioPlayerFragment fragment)
  {
    if (fragment.isViewReady() && fragment.isPlayingNow()) {
      fragment.updateHighlight();
      fragment.updateAudioHighlight();
    }
  }

  /** Ticker message 1: the page's picture follows the audio. */
  static void resetPage(AudioPlayerFragment fragment)
  {
    BookPageFragment page = fragment.getAudioController();
    if (page != null) {
      page.resumeKenBurns();
    }
  }

  /** Ticker message 2: the elapsed time label. */
  static void retryResetPage(AudioPlayerFragment fragment)
  {
    if (fragment.leftLabel != null) {
      fragment.leftLabel.setText(fragment.formatTime(fragment.getPlaybackManager().getPosition()));
    }
  }

  static PlayerState getPlayerState(AudioPlayerFragment fragment)
  {
    return fragment.playerState;
  }

  static AppCompatImageButton getAudioSettingsButton(AudioPlayerFragment fragment)
  {
    return fragment.audioSettingsButton;
  }

  /** Keeps the mode chosen on the repeat control for the next pages. */
  static void applyRepeatMode(AudioPlayerFragment fragment, RepeatMode mode)
  {
    fragment.getPreferences().edit().putString("repeat-mode", mode.getValue()).apply();
    fragment.updateRepeatControls();
  }

  static BookPageFragment getPlaybackController(AudioPlayerFragment fragment)
  {
    return fragment.getAudioController();
  }

  /** The page repeats. */
  static boolean isAutoResume(AudioPlayerFragment fragment)
  {
    return fragment.getRepeatModeOrNone() == RepeatMode.REPEAT_PAGE;
  }

  static void restartAudio(AudioPlayerFragment fragment)
  {
    fragment.beginPlayback(true);
  }

  /** Plays the current item of the list (once prepared) from where it stands. */
  static void resumePlayback(AudioPlayerFragment fragment, Callback callback)
  {
    Player item = fragment.getPlaybackManager().getCurrentItem();
    if (item != null && item.isPrepared()) {
      fragment.getPlaybackManager().setAudioPlayer(item.getAudioPlayer());
    }
    fragment.startPlayback();
    if (callback != null) {
      callback.onComplete();
    }
  }

  static RepeatMode getRepeatMode(AudioPlayerFragment fragment)
  {
    return fragment.getRepeatModeOrNone();
  }

  static BookPosition getCurrentRef(AudioPlayerFragment fragment)
  {
    return fragment.getCurrentSegment();
  }

  static View getTopStrip(AudioPlayerFragment fragment)
  {
    return fragment.seekBarLayout;
  }

  static Handler getTickHandler(AudioPlayerFragment fragment)
  {
    return fragment.uiHandler;
  }

  private class PlaybackTicker implements Runnable {
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    public void stop() {
      this.stopRequested.set(true);
    }

    @Override
    public void run() {
      // The delay, motion flag and clock flag are read once when the ticker starts. Later
      // changes to repeat mode, chapter or strip visibility take effect only when a new
      // ticker is started.
      int delay = AudioPlayerFragment.getRepeatMode(AudioPlayerFragment.this) == RepeatMode.REPEAT_SELECTION ? 20 : 50;
      Chapter segment = AudioPlayerFragment.getCurrentRef(AudioPlayerFragment.this).getChapter();
      boolean motionEnabled = segment != null && segment.hasAudio() && segment.hasKenBurns();
      boolean clockVisible = AudioPlayerFragment.getTopStrip(AudioPlayerFragment.this) != null && AudioPlayerFragment.getTopStrip(AudioPlayerFragment.this).getVisibility() == View.VISIBLE;

      // Messages 0 and 1 go out every fourth tick, message 2 on every tick
      int progress = 0;
      // Sends handler messages from a background thread until stop() is called. With a 50 ms
      // delay, messages 0 and 1 go out every 200 ms and message 2 every 50 ms. With the 20
      // ms repeat-selection delay these become 80 ms and 20 ms.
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
        // Keeps progress in the range 0..3, so the progress == 0 branch fires on one tick
        // in four.
        if (++progress == 4) {
          progress = 0;
        }
      }
    }
  }
}

/*
 * Builds and drives the audio playback bar of a reader screen that shows one or two page pagers.
 * onShow builds the bar once, then asks the player manager to play if the current audio context is
 * not complete, and then recomputes the play state. The bar is built either as a recording-style
 * bar through buildRecordingBar and buildAudioBar, or through buildControlRow. Pager listeners
 * keep the two panes in step: a drag on the second pager suppresses change notices until it
 * settles, and page selection on the first pager resets the player and follows book changes.
 * chapterPanel marks the bar as built, and onClearViews clears it so the next onShow builds it
 * again.
 */
package app.reader;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

import audio.AudioPlayer;
import audio.PlayState;
import app.model2.Catalog;
import controls.AudioController;
import controls.PlayerController;
import display.LayoutMode;
import app.ui.DrawableId;
import app.adapters.AudioMenu;
import app.adapters.BookPagerAdapter;
import audio.download.PlaybackManager;
import audio.download.Player;
import audio.download.PlayerState;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.VerseWriter;
import app.main.ShareIconIds;
import resources.ViewIds;
import search.MatchInfo;
import search.SearchTermList;
import settings.RepeatMode;
import tabs.Tab;
import tabs.TabList;
import tabs.TabType;
import text.StringUtils;
import util.ColorUtils;
import widgets.AudioButton;
import widgets.AudioButtonState;
import widgets.ValueSlider;

/**
 * Registers itself as the audio focus listener, so abandonAudioFocus can pass this same object to
 * drop its own focus request.
 */
public class AudioPlayerFragment extends BaseEditorFragment
		implements CustomViewPager.OnPageSelectedListener, AudioManager.OnAudioFocusChangeListener {
	private LinearLayout contentLayout;
	private LinearLayout container;
	private CustomViewPager primaryPager;
	private BookPagerAdapter firstController;
	private View bottomBar;
	private CustomViewPager secondaryPager;
	private LinearLayout chapterPanel;
	private ValueSlider progressBar;
	private TextView pageCountView;
	private TextView bottomButton;
	private TextView captionView;
	private AudioButton audioButton;
	/**
	 * audioInfo and audioBar are tinted together in applyBarColors and hidden together in
	 * refreshBars; the tint only runs when audioInfo exists.
	 */
	private AudioController audioInfo;
	private AudioController audioBar;
	private TabLayout tabLayout;
	private BookPagerAdapter bookAdapter;
	private boolean animateEnabled = true;
	private AppCompatImageButton infoButton;
	private AppCompatImageButton textOnImageButton;
	private AppCompatImageButton closeButton;
	private AppCompatImageButton copyTextButton;
	private AppCompatImageButton shareTextButton;
	private TextView bookSelectorLabel;
	private String bookId;
	/**
	 * Set by setPendingSection just before showAndInitialisePlayer, for the player to pick up when
	 * it starts.
	 */
	private String pendingSegmentId;
	/**
	 * Any value above zero makes getActiveController return the secondary section instead of the
	 * primary one.
	 */
	private int activePagerCount = 0;
	private PlaybackTicker pageListener = null;
	private VerseWriter audioChangeListener = null;
	private PlayerState audioEventListener = null;
	private PlayerController repeatControl;
	private boolean audioBusy = false;
	private boolean autoAdvance = false;
	private AppCompatImageButton infoDivider;
	private MatchInfo pendingPlaybackState = null;
	private boolean autoRepeatEnabled = false;
	private SearchTermList bookmarkState;
	private AppCompatImageButton playPauseButton;
	private AppCompatImageButton nextButton2;
	private AppCompatImageButton extraButton2;
	/**
	 * Looked up in onShow before either bar builder runs, because buildRecordingBar adds its
	 * chapter bar into it.
	 */
	private FrameLayout barContainer;
	private AppCompatImageButton bookmarksButton;
	private AppCompatImageButton audioSettingsButton;

	private int getAudioIconId() {
		return ShareIconIds.AUDIO;
	}

	/**
	 * The button needs both the feature flag and a publication that is not a slideshow.
	 */
	private boolean showRepeatModeButton() {
		BookPosition position = getPlaybackContext();
		return hasFeature("audio-repeat-mode-button") && !Publication.isSlideshow(position.getPublication());
	}

	private boolean hasHeaderBar() {
		return false;
	}

	public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	private void resetPlaybackManager() {
		getPlaybackManager().reset();
	}

	/**
	 * Update the progress bar and the time label.
	 *
	 * @param position the BookPosition of the selected chapter
	 */
	private void updateProgress(BookPosition position) {
		// The offset comes from the loaded player when there is one, otherwise from the cached
		// start of the chapter's page, and is then scaled against the publication's total
		// duration.
		Publication publication = position.getPublication();
		Chapter chapter = position.getChapter();
		long duration = 0;
		int index = chapter != null ? chapter.getIndex() : 0;
		// Get the actual duration and offset from the audio player, if possible
		PlaybackManager player = getPlaybackManager();
		long offset;
		if (player != null && player.isLoaded()) {
			if (player.hasChapter()) {
				duration = player.getChapter().getDuration();
			}
			// When the player has no chapter, duration is still 0 here, so the offset is the
			// player's own offset alone.
			offset = duration + player.getOffset();

			// For single-file output, each page counts as one second
			if (publication.isSingleFileOutput()) {
				// The index is lowered by one before it is scaled, so with player offset 500 and
				// chapter index 3 the offset becomes 500 + 2 * 1000 = 2500.
				index--;
				offset += index * 1000;
			} else {
				offset += publication.getCachedPageStart(index);
			}
		} else {
			offset = publication.getCachedPageStart(index);
		}
		// The chapter duration only feeds the offset above; the ratio always uses the
		// publication's total.
		duration = publication.getTotalDuration();

		// A total of zero gives progress 0 instead of a division by zero.
		double progress = duration > 0 ? (double) offset / duration : 0.0;
		// Update the progress bar
		int dragPosition = (int) (progressBar.getMax() * progress);
		progressBar.setProgress(dragPosition);
		if (pageCountView != null) {
			String ts = formatTime(offset) + " / " + formatTime(duration);
			pageCountView.setText(ts);
		}
	}

	/**
	 * Add horizontal padding to the image tabs of the Tab Layout.
	 */
	private void padImageTabs(TabList tabs) {
		// Looks up tabs.get(i) for each tab in the layout, so the TabList must hold at least as
		// many entries as the layout has tabs, in the same order.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			Tab tab = tabs.get(i);
			if (tab.getType() == TabType.IMAGE) {
				// The first child of the TabLayout is the strip that holds one view per tab, in
				// tab order.
				ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
				View tabView = tabStrip.getChildAt(i);
				tabView.setPadding(dpToPx(40), 0, dpToPx(40), 0);
				tabView.requestLayout();
			}
		}
	}

	/**
	 * Collects the views in a list first so compact layouts can add them in reverse order.
	 */
	private void buildAudioBar(LinearLayout bar) {
		List<View> barList = new ArrayList<>();

		boolean reversed = isCompactLayout();

		// createAudioButton fills the audioButton field, which is used right after it.
		createAudioButton();
		audioButton.setPadding(20, 6, 12, 6);
		barList.add(audioButton);

		progressBar = new ValueSlider(getActivity());
		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		sliderParams.weight = 1;
		sliderParams.setMargins(0, 0, 0, 0);
		progressBar.setLayoutParams(sliderParams);
		int p = dpToPx(12);
		progressBar.setPadding(p, 6, p, 6);
		// 2000 is the scale that updateProgress multiplies by to set the slider.
		progressBar.setMax(2000);
		progressBar.setOnSeekBarChangeListener(new ValueSlider.SeekListener() {
			@Override
			public void onValueChanged(ValueSlider slider, int v) {
				onProgressChanged(slider, v);
			}
		});
		barList.add(progressBar);

		pageCountView = new TextView(getActivity());
		LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		subtitleLayout.setMargins(0, 0, 0, 0);
		pageCountView.setLayoutParams(subtitleLayout);
		pageCountView.setPadding(20, 6, 24, 6);
		pageCountView.setTextColor(Color.WHITE);
		barList.add(pageCountView);

		barList.add(createMenuButton());
		barList.add(createSettingsButton());

		// The audio settings button is added only when AudioMenu reports at least one option for
		// this library.
		if (canShowAudioMenu()) {
			barList.add(audioSettingsButton = createIconButton(getAudioIconRes(), 0, 1));
			audioSettingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getAudioMenuListener().onShowAudioSettingsMenu(getAudioSettings());
				}
			});
		}

		// Reversing puts the settings buttons first and the play button last in compact layouts.
		if (reversed) {
			Collections.reverse(barList);
		}
		for (View view : barList) {
			bar.addView(view);
		}
	}

	private RepeatMode getRepeatMode() {
		// A value stored under "repeat-mode" wins; the controller's mode, or continue-to-next-page
		// when there is no controller, only supplies the default key.
		RepeatMode mode = repeatControl != null ? repeatControl.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
		String key = getPreferences().getString("repeat-mode", mode.getKey());
		return RepeatMode.fromKey(key);
	}

	private boolean canShowAudioMenu() {
		return AudioMenu.optionCount(getLibrary()) > 0;
	}

	private boolean shouldShowControls() {
		return isSelectionActive() || isOverlayShowing() || isPlayerReady();
	}

	private void releasePagers() {
		// Fragments are released before the views are removed, and the pager fields are nulled so
		// the pager listeners' null checks skip late callbacks.
		if (container != null) {
			if (firstController != null) {
				firstController.releaseFragments();
				firstController = null;
			}
			if (bookAdapter != null) {
				bookAdapter.releaseFragments();
				bookAdapter = null;
			}
			container.removeAllViews();
			primaryPager = null;
			secondaryPager = null;
		}
	}

	private void abandonAudioFocus() {
		// getActivity is null once the fragment is detached, and then there is no manager to
		// release focus with.
		Context context = getActivity();
		if (context != null) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}
	}

	private void updateButtonVisibility(boolean showButtons) {
		// The parameter only reaches updateFavoriteButton; the close, bookmarks and extra buttons
		// depend on the host count below instead.
		updateFavoriteButton(showButtons);
		if (infoButton != null) {
			BookPosition position = getCurrentPosition();
			Chapter chapter = position.getChapter();
			// The info button and its divider are shown only for a chapter that has audio.
			boolean hasAudio = chapter != null && chapter.hasAudio();
			infoButton.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
			if (infoDivider != null) {
				infoDivider.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
			}
		}

		Bible activePage = getActiveController();
		Catalog db = activePage.getCatalog();
		int count = getHostCount(getLibrary().getSectionFor(activePage));
		// The close, bookmarks and extra buttons appear only when the active section has no hosts.
		boolean showButtons1 = count == 0;

		if (closeButton != null) {
			closeButton.setVisibility(showButtons1 ? View.VISIBLE : View.GONE);
		}
		if (bookmarksButton != null) {
			bookmarksButton.setVisibility(showButtons1 ? View.VISIBLE : View.GONE);
		}
		if (extraButton2 != null) {
			extraButton2.setVisibility(showButtons1 ? View.VISIBLE : View.GONE);
		}
		if (textOnImageButton != null) {
			// Each text action shows only when the active controller's catalog carries the
			// matching flag.
			boolean hasTextOverlay = db.hasFlag("bc-allow-text-on-image");
			textOnImageButton.setVisibility(hasTextOverlay ? View.VISIBLE : View.GONE);
		}
		if (copyTextButton != null) {
			boolean allowCopy = db.hasFlag("bc-allow-copy-text");
			copyTextButton.setVisibility(allowCopy ? View.VISIBLE : View.GONE);
		}
		if (shareTextButton != null) {
			boolean showShareText = db.hasFlag("bc-allow-share-text");
			shareTextButton.setVisibility(showShareText ? View.VISIBLE : View.GONE);
		}
		// Recolors after the visibility changes so that newly shown buttons also get the theme
		// tint.
		applyBarColors();
	}

	private void addFirstPagerListener() {
		primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (primaryPager != null) {
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						setSecondPaneVisible(false);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				firstController.setActive(false);
			}

			@Override
			public void onPageSelected(int position) {
				refreshPageState();
				// Reads the current publication before and after the listener call and the player
				// reset, so a change of book caused by this page can be detected.
				Publication book = getLibrary().getCurrentPublication();
				// Suppression is on while the second pager is being dragged, so pages reached by a
				// synced scroll are not reported back to the page listener.
				if (!isSuppressChanges()) {
					getPageListener().onPageSelected(position);
				}
				setPendingOffset(position);
				resetPlayer();
				Publication newBook = getLibrary().getCurrentPublication();
				// Compares references: only a different publication object triggers the book id
				// change and the rebuild of the second pager.
				if (book != newBook) {
					// Keeps the old book id when no publication is current.
					setBookId(newBook != null ? newBook.getBookId() : getBookId());
					applyPagerSection(secondaryPager, newBook);
					onUpdated();
					refreshViewsFor();
				}

				if (primaryPager != null) {
					if (!isSuppressChanges()) {
						setSecondPaneVisible(false);
					}
				}
				updateUi();
			}
		});
	}

	private AppCompatImageButton createControlButton(int drawableId, int gravity, int margins) {
		// Returns null when the fragment is detached, so callers must check the result.
		FragmentActivity context = getActivity();
		if (context != null) {
			AppCompatImageButton button = new AppCompatImageButton(context);
			int buttonLeftMargins = dpToPx(24);
			int padding = dpToPx(12);
			// The button height is 24dp plus half of the rest of the toolbar height: with 72 px
			// for 24dp and a 168 px toolbar it is 72 + 48 = 120 px.
			int buttonSize = buttonLeftMargins + (computeToolbarHeight() - buttonLeftMargins) / 2;
			layoutButton(button, gravity, margins, ViewGroup.LayoutParams.WRAP_CONTENT, buttonSize, 0);
			updateButtonColor(button, drawableId, Color.GRAY);
			setSelectableBackground(button);
			button.setPadding(padding, 0, padding, 0);
			return button;
		}
		return null;
	}

	private boolean isRepeatAllowed() {
		return AudioMenu.isSpeedEnabled(getLibrary());
	}

	private boolean isPlaybackActive() {
		return isReadyState();
	}

	private void scheduleRepeatSelection() {
		// The flag is set first; the delayed task applies the selection only if the flag is still
		// set, so clearing "repeat-selection-waiting" in the meantime cancels it.
		final Handler handler = new Handler(Looper.getMainLooper());
		getPreferences().putBoolean("repeat-selection-waiting", true);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getPreferences().getBoolean("repeat-selection-waiting", false)) {
					getPreferences().putBoolean("repeat-selection-waiting", false);
					applySelection(getProgressView());
				}
			}
		}, getSettings().getLong("audio-repeat-selection-wait-time", 2000));
	}

	private void clearPendingSelection() {
		// Releases the screen-on lock, then audio focus, then stops the progress ticker if one was
		// started.
		if (getContentView() != null) {
			getContentView().setKeepScreenOn(false);
		}
		abandonAudioFocus();
		if (pageListener != null) {
			pageListener.stop();
		}
	}

	private void applyBarColors() {
		if (audioInfo != null) {
			// Both bars take the same background; white and gray are the defaults passed to
			// parseColor for the background and the icons.
			String barBackground = getThemeStyles().getStyleValue("ui.bar.text-select", "background-color");
			int color = ColorUtils.parseColor(barBackground, Color.WHITE);
			tintBarView(audioInfo, color);
			tintBarView(audioBar, color);

			String buttonTint = getThemeStyles().getStyleValue("ui.bar.text-select.icon", "color");
			int buttonColor = ColorUtils.parseColor(buttonTint, Color.GRAY);
			updateButtonColor(infoButton, DrawableId.INFO, buttonColor);
			updateButtonColor(infoDivider, ShareIconIds.INFO_DIVIDER, buttonColor);
			updateButtonColor(textOnImageButton, ShareIconIds.TEXT_ON_IMAGE, buttonColor);
			updateButtonColor(closeButton, ShareIconIds.CLOSE, buttonColor);
			updateButtonColor(extraButton2, ShareIconIds.EXTRA, buttonColor);
			updateButtonColor(copyTextButton, DrawableId.COPY, buttonColor);
			updateButtonColor(shareTextButton, DrawableId.SHARE, buttonColor);
		}
	}

	private void addSecondPagerListener() {
		secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Dragging turns suppression on so the first pager's listener ignores the synced
				// pages; it stays on until the pager is idle again.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					setSuppressChanges(true);
					return;
				} else if (secondaryPager != null) {
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						// A pager dragged to under 30 px is collapsed once it settles, and
						// suppression is still turned off before returning.
						if (isSecondPagerTooSmall()) {
							collapseSecondPane();
							setSuppressChanges(false);
							return;
						}
					}
				}
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					setSuppressChanges(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				bookAdapter.setActive(false);
			}

			@Override
			public void onPageSelected(int position) {
				refreshPageState();
				updateUi();
			}
		});
	}

	private TextView createTimeLabel() {
		FragmentActivity context = getActivity();
		if (context != null) {
			TextView view = new TextView(context);
			int buttonSize = dpToPx(24);
			// Uses the same height formula as createControlButton so the label lines up with the
			// buttons; it starts hidden.
			int buttonHeight = buttonSize + (computeToolbarHeight() - buttonSize) / 2;
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					buttonHeight
			);
			layout.setMargins(0, 0, dpToPx(4), 0);
			view.setLayoutParams(layout);
			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			view.setMinWidth(dpToPx(64));
			view.setPadding(dpToPx(8), 0, dpToPx(8), 0);
			view.setTextSize(14.0f);
			view.setTextColor(0xff888888);
			view.setVisibility(View.GONE);
			applyTextSelectableBackground(view);
			return view;
		}
		return null;
	}

	private String getBarBackgroundColor() {
		String colorKey = "ui.bar.audio";
		// Filled style takes the general background color instead of the audio bar's own color.
		if (isFilledStyle()) {
			colorKey = "ui.background";
		}
		return getThemeStyles().getStyleValue(colorKey, "background-color");
	}

	private boolean isSectionRepeatable() {
		return AudioMenu.isSleepTimerEnabled(getLibrary());
	}

	private boolean isSecondPagerTooSmall() {
		// The && checks bind before ||, so height is tested in portrait and width in landscape,
		// both against 30 px.
		return isPortrait() && secondaryPager.getMeasuredHeight() < 30
				|| isLandscape() && secondaryPager.getMeasuredWidth() < 30;
	}

	private void updateCaption(Publication book, Chapter chapter, ParseContext audio, VerseWriter caption) {
		if (captionView != null) {
			// The audio start is logged only when the context has segments, and before any title
			// handling.
			if (!audio.getSegments().isEmpty()) {
				logAudioStart(book, chapter, audio);
			}
			String title = caption.getTitle();
			if (StringUtils.hasText(title)) {
				// Add a bottom margin to the caption view
				FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) captionView.getLayoutParams();
				layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, 40);

				captionView.setVisibility(View.VISIBLE);
				captionView.setText(title);
				captionView.requestLayout();
			} else {
				clearStatusText();
			}
		}
	}

	private void playRemainder(ParseContext playlist, AudioPlayer lastPlayer) {
		if (playlist != null && !playlist.isFinished()) {
			long lastTime = lastPlayer.getPosition();
			// Plays whatever is left of the playlist: with end position 90000 and the last player
			// at 60000, a second player runs for 30000.
			long remainingTime = playlist.getEndPosition() - lastTime;
			if (remainingTime > 0) {
				AudioPlayer secondPlayer = createPlayerForPosition(remainingTime);
				Player playback = createPlaybackState(secondPlayer);
				playback.setDuration(remainingTime);
				playback.setPlaying(true);
			}
		}
	}

	private void buildRecordingBar(LinearLayout bar) {
		FrameLayout.LayoutParams labelLayout;
		Context context = getActivity();
		// The chapter bar is placed at the bottom centre of barContainer; the passed bar only gets
		// a black background.
		LinearLayout chapterBar = new LinearLayout(context);
		labelLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		labelLayout.setMargins(0, 0, 0, 0);
		labelLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		chapterBar.setLayoutParams(labelLayout);
		chapterBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		int padding = 8;
		chapterBar.setPadding(2, padding, 2, padding);
		barContainer.addView(chapterBar);
		// Setting chapterPanel here is what stops onShow from building the bar a second time.
		chapterPanel = chapterBar;
		addTopControls();
		createSelectorLabel(barContainer);
		bar.setBackgroundColor(Color.BLACK);
		// The audio controls go into the new chapter bar, not into the bar passed in.
		buildAudioBar(chapterBar);
		autoAdvance = false;
	}

	private String getPaneColorKey(CustomViewPager pager) {
		// Each pane gets its own color key only in two-pane layout; otherwise both share the
		// general background.
		if (getLayoutMode() == LayoutMode.TWO_PANE) {
			return pager == primaryPager ? "ui.pane1" : "ui.pane2";
		}
		return "ui.background";
	}

	private boolean hasAudioBar() {
		return chapterPanel != null;
	}

	private boolean isFirstPagerTooSmall() {
		return isPortrait() && primaryPager.getMeasuredHeight() < 30
				|| isLandscape() && primaryPager.getMeasuredWidth() < 30;
	}

	private void updateAudioButtonState() {
		setAudioButtonState(AudioButtonState.ACTIVE);
	}

	private void restoreTrack() {
		AudioPlayer player = getCurrentPlayer();
		AudioPlayer nextPlayer = getOtherPlayer();
		swapActivePlayers(player, nextPlayer);
	}

	private void rebuildTabs() {
		if (tabLayout != null) {
			Publication publication = getDisplayedPublication();
			Bible page = getPrimarySection();
			// The old tabs are removed first; a null tab list hides the layout, but it is still
			// stored with setTabs.
			tabLayout.removeAllTabs();
			TabList addedTabSources = getLibrary().getTabsFor(page, publication);
			getLibrary().setTabs(addedTabSources);
			int tabCount;

			if (addedTabSources == null) {
				tabLayout.setVisibility(View.GONE);
			} else {
				for (Tab tab : addedTabSources) {
					addTab(tab);
				}
				applyTabColors();
				tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
				tabLayout.setVisibility(View.VISIBLE);
				padImageTabs(addedTabSources);
				tabCount = addedTabSources.size();
				// The range covers every added tab, from 0 to the list size.
				updateTabRange(0, tabCount);
			}
			updateUi();
			updateHeader();
		}
	}

	public void hideAudioBar() {
		// In filled style or recording mode the bar stays visible and only the play state is
		// refreshed; otherwise it is hidden and the layout is updated.
		if (chapterPanel != null) {
			if (isFilledStyle()) {
				updatePlaybackState();
			} else if (isRecordingMode()) {
				updatePlaybackState();
			} else {
				chapterPanel.setVisibility(View.GONE);
				updateLayout();
			}
		}
	}

	public boolean isPlaybackBusy() {
		// The lower fragment is only checked when the upper one shows no popup; either popup makes
		// the result true.
		PageView currentOverlay = getUpperFragment();
		boolean isPopupShowing = currentOverlay != null && currentOverlay.isPopupShowing();
		if (!isPopupShowing) {
			currentOverlay = getLowerFragment();
			isPopupShowing = currentOverlay != null && currentOverlay.isPopupShowing();
		}
		return isPopupShowing;
	}

	protected void startPlayback() {
		// Does nothing without a current player; the players are swapped before highlighting and
		// ticking, and the repeat timer is started last.
		if (getCurrentPlayer() != null) {
			restoreTrack();
			showTrackHighlight(audioChangeListener, 1);
			startProgressTicker();
			updateAudioButtonState();
			setPlaybackState(PlayState.PLAYING);
			startRepeatTimer();
		}
	}

	public void handleStop() {
		stopAudioPlayback();
	}

	protected void restartPlayback() {
		AudioPlayer player = getCurrentPlayer();
		if (player != null) {
			// Whether the player was playing is read before the stop, so playback resumes from 0
			// only if it was already running.
			boolean playing = PlaybackManager.isPlaying(player);
			stopCurrentAudio();
			seekPlayer(player, 0);
			if (playing) {
				// Start playback from 0.
				resumeCurrentPlayback();
			}
		}
	}

	public void refreshBars() {
		hideBar(audioBar);
		hideBar(audioInfo);
		if (hasPlayer()) {
			updatePlaybackState();
		}
	}

	public void selectSectionDelayed(final MatchInfo match, final String bookId) {
		// Runs on the main looper after 100 ms; the pane is chosen by comparing the section for
		// bookId with the secondary book by reference.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bible currentController = getLibrary().findSection(bookId);
				Bible secondaryBook = getSecondaryBook();
				boolean select = true;
				PageView currentFragment = null;
				if (currentController == secondaryBook) {
					// A selection that matches the last swipe in that pane, or the last press
					// event in the other, is skipped so it is not highlighted again.
					if (getLastSwipe() != null && getLastSwipe().matches(match)) {
						select = false;
					}
					if (select) {
						currentFragment = getPlaybackController();
						setLeftBook(match);
					}
				} else {
					if (getPressEvent() != null && getPressEvent().matches(match)) {
						select = false;
					}
					if (select) {
						currentFragment = getLowerFragmentOf();
						setRightBook(match);
					}
				}
				if (select && currentFragment != null) {
					currentFragment.clearHighlights();
					currentFragment.selectHighlight(match);
				}
			}
		}, 100);
	}

	public Bible getActiveController() {
		return activePagerCount > 0 ? getSecondarySection() : getPrimarySection();
	}

	public Bible getFirstController() {
		// Valid only while the pagers exist, because releasePagers sets firstController to null.
		return firstController.getSection();
	}

	public void stopOverlay() {
		PageView overlay = getAudioController();
		if (overlay != null) {
			overlay.stop();
		}
	}

	public String getTitle() {
		// Falls back to the stored bookId while no book is loaded.
		if (isBookLoaded()) {
			return getCurrentBook().getBookId();
		}
		return bookId;
	}

	@Override
	protected LinearLayout buildOverlayContainer() {
		return getContentView().findViewById(ViewIds.overlaySelector);
	}

	@Override
	protected void onClearViews() {
		super.onClearViews();
		// Clearing chapterPanel makes the next onShow build the bar again.
		chapterPanel = null;
		audioInfo = null;
		audioBar = null;
	}

	protected void restartSection() {
		showTrackHighlight(audioChangeListener, 1);
		updateAudioButtonState();
	}

	public void setPendingSection(String segmentId, boolean playAudio) {
		// With playAudio the segment id is stored and the player is shown, attaching first if
		// needed; otherwise the current player jumps to the segment.
		if (playAudio) {
			if (!isAttached()) {
				ensureReady();
			}
			this.pendingSegmentId = segmentId;
			showAndInitialisePlayer(true);
		} else if (getCurrentPlayer() != null) {
			ParseContext audio = contextFor(getPlaybackContext());
			// Without an audio context or a segment matching the id, nothing changes.
			if (audio != null) {
				VerseWriter caption = audio.getSegments().findSegment(segmentId);
				if (caption != null) {
					clearCurrentSegments();
					goToEntry(getCurrentPlayer(), caption);
				}
			}
		}
	}

	public void setRepeatCount(int label) {
		PageView currentOverlay = getAudioController();
		if (currentOverlay != null) {
			currentOverlay.setRepeatCount(label);
		}
	}

	public void setAutoRepeat(boolean a) {
		// The UI is refreshed only when the value actually changes.
		if (autoRepeatEnabled != a) {
			autoRepeatEnabled = a;
			updateUi();
		}
	}

	public void updateTitle() {
		if (nextButton2 != null && bottomButton != null) {
			PlayerState state = audioEventListener;
			if (state != null) {
				// An empty section shows its subtitle in place of the next button.
				if (state.isSectionEmpty()) {
					bottomButton.setText(audioEventListener.getSubtitle());
					bottomButton.setVisibility(View.VISIBLE);
					nextButton2.setVisibility(View.GONE);
				} else {
					bottomButton.setVisibility(View.GONE);
					nextButton2.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onStopPlayback() {
		// In filled style an open overlay is closed instead of running the base stop handling.
		if (isFilledStyle() && isOverlayShowing()) {
			closeOverlay();
		} else {
			super.onStopPlayback();
		}
	}

	public void onShow() {
		// The bar is built only once per view set; onClearViews resets chapterPanel to allow
		// another build.
		if (chapterPanel == null) {
			barContainer = getContentView().findViewById(ViewIds.contentFrame);
			LinearLayout bar = getContentView().findViewById(ViewIds.chapterPanel);
			if (isRecordingMode()) {
				buildRecordingBar(bar);
			} else {
				buildControlRow(bar);
			}
		}
		BookPosition context = getPlaybackContext();
		ParseContext audio = contextFor(context);

		// Playback is requested only for an audio context that is not yet complete.
		if (audio != null && !audio.isComplete()) {
			// Try to start playback.
			getPlayerManager().play(context);
		}
		applyBackgroundColor();
		updatePlaybackState();
	}

	public void setPlaybackSpeed(int speed) {
		// Only the upper fragment receives the speed.
		PageView overlay = getUpperFragment();
		if (overlay != null) {
			overlay.setPlaybackSpeed(speed);
		}
	}

	public void updatePlaybackState() {
		PlayState state1 = getPlayState();
		PlayState state2 = getCurrentState();
		PlayState state = PlayState.PLAYING;
		// If either the play state or the current state is PLAYING the result is PLAYING;
		// otherwise the manager's state is used, or OFF when there is no manager.
		if (state1 != state && state2 != state) {
			PlaybackManager pm = getPlaybackManager();
			state = pm != null ? pm.getState() : PlayState.OFF;
		}
		setPlaybackState(state);
	}
}

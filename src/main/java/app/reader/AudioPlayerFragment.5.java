/*
 * Runs an audio bar beside paged book content: it picks which playback buttons and whether a
 * seekbar to show for the current position, starts audio downloads, and prepares players for
 * playlist items and silent sections. Silent players compare their prepared length with the
 * expected one and trim any excess before updating the playlist or chapter. Sharing runs in
 * stages: a clip or video is built through a ProcessListener, and its success callback passes the
 * file to a share routine. That routine either copies the file into the media store, deletes the
 * source and shares the URI, or shares the file path directly. State shared across methods
 * includes the two pagers and their adapters, the button fields, the current search terms and a
 * main-thread handler used for the timed repeat-mode hint.
 */
package app.reader;

import app.actions.ActionRequest;
import app.actions.ActionTask;
import app.audio.AudioPlayer;
import app.audio.NotificationActionListener;
import app.audio.PlaybackSettings;
import app.audio.PlaybackStatus;
import app.audio.ProcessListener;
import app.bars.BarStyle;
import app.catalog.ShareConfig;
import app.config.AppConfig;
import app.config.SeekbarStyle;
import app.helpers.ColorUtils;
import app.helpers.PathUtils;
import app.main.ShareIconIds;
import app.menu.MenuItemList;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.model2.Transition;
import app.model2.AudioFile;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.FeatureSet;
import app.adapters.BookPagerAdapter;
import app.pager.LayoutInfo;
import app.player.PlayerController;
import app.playlist.AudioLoadRequest;
import audio.download.PlayerState;
import app.playlist.Playlist;
import app.playlist.PlaylistItem;
import app.popup.ShareMenu;
import search.SearchTermList;
import app.styles.CssStyle;
import app.styles.StyleList;
import app.tasks.DownloadTask;
import app.tasks.RepeatMode;
import app.ui.BaseActivity;
import app.ui.DrawableIds;
import app.ui.MediaController;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;

import app.util.FileUtils;
import app.util.StringUtils;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.common.Callback;
import app.common.ShareDialog;
import app.common.SlideTransition;
import app.common.ValueSlider;

/**
 * Receives page-selection callbacks from the custom pagers and audio-focus changes from the
 * system, per the two implemented interfaces.
 */
public class AudioPlayerFragment extends ThemeTarget implements CustomViewPager.PageSelectionListener, AudioManager.OnAudioFocusChangeListener
{
	private String bookId;
	private View mainView;
	private CustomViewPager primaryPager;
	private CustomViewPager secondaryPager;
	private BookPagerAdapter firstController;
	private BookPagerAdapter bottomAdapter;
	private LinearLayout container;
	private LinearLayout controlsLayout;
	private Field pagerField;
	private float dragStartX;
	private LinearLayout barLayout;
	private int currentPosition;
	private AppCompatImageButton prevButton;
	private AppCompatImageButton nextButton;
	private AppCompatImageButton playPauseButton;
	private View topDivider;
	private AppCompatImageButton forwardButton;
	private View bottomDivider;
	private AppCompatImageButton speedButton;
	private View sideDivider;
	private AppCompatImageButton repeatButton;
	private AppCompatImageButton bookmarksButton;
	/**
	 * Replaced by applySearchTerms, either with the list passed in or with a fresh list bound to
	 * the content fragment's highlighter.
	 */
	private SearchTermList searchTerms;
	private PlayerController repeatControl;
	private AppCompatImageButton leadingButton;
	private AppCompatImageButton trailingButton;
	private TextView hintLabel;
	private TextView durationView;
	private ValueSlider progressBar;
	private TextView positionLabel;
	/**
	 * Starts at -1, which lies outside any valid zero-based index.
	 */
	private int currentIndex = -1;
	private boolean pagingEnabled = false;
	private boolean animateEnabled = true;
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	private PlayerState audioEventListener = null;
	private boolean focusPaused = false;
	/**
	 * Bound to the main looper so posted runnables can touch views; showRepeatModeHint clears all
	 * of its pending callbacks, so anything else posted here would be cancelled too.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private long lastSwipeTime = 0L;
	private boolean autoRepeatEnabled = false;

	/**
	 * Returns false when there is no current segment, the segment has no audio, or no section
	 * matches it; otherwise true if the section has local or remote audio.
	 */
	private boolean isAudioAvailable()
	{
		BookPosition ref = getCurrentSegment();
		if (ref == null || !ref.hasAudio())
			return false;

		ParseContext trans = findSection(ref);
		if (trans == null)
			return false;
		return trans.hasLocalAudio() || trans.hasRemoteAudio();
	}

	/**
	 * Shares an audio file; the media-store branch returns early, so only one of the two share
	 * calls ever runs.
	 */
	private void openChapterPanel(String currentChapterPath, Reference ref)
	{
		ShareDialog shareDialog = new ShareDialog(getActivity(), getAppDefinition());
		trackShare("audio", ref);

		if (MediaController.useMediaStore())
		{
			String extension = StringUtils.getExtension(currentChapterPath);
			// The extension is appended after a literal dot, so for a path ending in ".mp3" the
			// shared name is the share file name plus ".mp3".
			String fileName = getShareFileName(ref) + "." + extension;
			String destination = PathUtils.resolve(getFileManager().getExportPath(fileName), getLibrary().getStorageFolder());
			Uri uri = getFileManager().copyToMediaStore(currentChapterPath, destination, fileName);
			// The source is deleted only after the copy returns, so the media-store entry is what
			// gets shared.
			FileUtils.delete(currentChapterPath);
			shareDialog.shareAudioUri(localize("Share_Audio"), uri);
			return;
		}
		shareDialog.shareAudioFile(localize("Share_Audio"), currentChapterPath);
	}

	/**
	 * Starts a download of the current section's audio when it is needed.
	 */
	private void requestAudioIfNeeded()
	{
		// Skipping when detached matters because requireContext throws an IllegalStateException
		// without an attached context.
		if (!isAttached())
			return;

		if (!MediaController.canDownload(requireContext()))
			return;

		// resolveSegment also records the found position in the history, so this check has that
		// side effect.
		BookPosition ref = resolveSegment();
		if (ref == null)
			return;
		ParseContext trans = findSection(ref);
		if (trans == null)
			return;

		Asset asset = getAudioAsset(trans);
		// Bundled assets ship with the app and need no download.
		if (getAppDefinition().isAssetBundled(asset))
			return;

		String filename = trans.getMainAudioFile().getFilename();
		String filepath = getMediaManager().getAudioFilePath(ref.getBook(), asset, filename);
		// An empty path from the media manager is treated as the file not being present, which is
		// the only case that starts a download.
		if (StringUtils.isEmpty(filepath))
		{
			startAudioRequest(new DownloadTask(ref, trans), false);
		}
	}

	// Collects the styles whose selector extends "div.hlp".
	private StyleList addChapterStyles()
	{
		StyleList chapterStyle = new StyleList();
		ArrayList<CssStyle> initialStyle = getConfig().getStyles();
		for (CssStyle i_style : initialStyle)
		{
			// A plain prefix test: "div.hlp.title" and "div.hlpx" both match, while the bare
			// "div.hlp" selector is excluded.
			if (i_style.getSelector().startsWith("div.hlp") && !i_style.getSelector().equals("div.hlp"))
				chapterStyle.add(i_style);
		}

		return chapterStyle;
	}

	private boolean isProgressShown()
	{
		// A slider at zero counts as not shown, as does a missing one.
		return progressBar != null && progressBar.getProgress() > 0;
	}

	// Notify the adjacent pages in the given pager about a page selection event.
	private void notifyNeighborPages(CustomViewPager pager, int eventType)
	{
		// If no pager, nothing to notify.
		if (pager == null)
			return;

		// Get the adapter of the pager and its current page.
		BookPagerAdapter adapter = (BookPagerAdapter)pager.getAdapter();
		// Example: with three pages and the current page 0, only page 1 is notified; at page 2,
		// only page 1; with no adapter, only the left neighbour can be notified.
		int currPage = pager.getCurrentItem();

		// If there is an adjacent page to the left, notify that page.
		if (currPage > 0)
			notifyPageSelected(pager, currPage - 1, eventType);

		// If there is an adjacent page to the right, notify that page.
		if (adapter != null && currPage < adapter.getCount() - 1)
			notifyPageSelected(pager, currPage + 1, eventType);
	}

	private void clearDurationView()
	{
		// INVISIBLE rather than GONE keeps the label's layout space, so the bar does not shift
		// when the time is cleared.
		TextView view = durationView;
		if (view != null)
		{
			view.setText("");
			durationView.setVisibility(View.INVISIBLE);
		}
	}

	private int getBarIconId()
	{
		// With exactly one layout a single-layout icon is used, the alternate one when that
		// layout's id is 6001; any other count, zero included, gets the general layouts icon.
		int layoutCount = LayoutInfo.getLayoutCount(getLibrary());
		int iconId = DrawableIds.LAYOUTS;
		if (layoutCount == 1)
		{
			if (LayoutInfo.getLayoutId(getLibrary(), 0) == 6001)
				return ShareIconIds.SINGLE_LAYOUT_ALT;
			return ShareIconIds.SINGLE_LAYOUT;
		}
		return iconId;
	}

	private boolean shouldShowSeekbar(BookPosition ref)
	{
		Chapter chapter = ref.getChapter();
		if (chapter != null)
		{
			// An unreadable or missing setting falls back to SHOW_IF_NO_TIMING_INFO, and any other
			// style value ends in false.
			SeekbarStyle style = SeekbarStyle.fromString(getSettings().getSetting("audio-seekbar-style"));
			SeekbarStyle seekbarStyle = style == null ? SeekbarStyle.SHOW_IF_NO_TIMING_INFO : style;
			switch (seekbarStyle)
			{
				case SHOW_ALWAYS:
					return chapter.hasAudio();
				case SHOW_IF_NO_TIMING_INFO:
					if (chapter.hasAudio())
					{
						ParseContext trans = findSection(ref);
						// The book-level override is checked before the section lookup is tested,
						// so it applies even when no section is found.
						if (ref.getBook().alwaysShowSeekbar())
							return true;
						if (trans == null)
							break;
						if (!trans.hasTimings())
						{
							// Without timings: a section with no audio files shows the seekbar,
							// several files hide it, and a single file needs at least 3600000 ms;
							// a 45-minute file (2700000 ms) gets none.
							if (trans.hasAudioFiles())
							{
								// A single audio file of an hour or more still gets the seekbar.
								if (trans.getAudioFiles().size() == 1)
									return ((AudioFile) trans.getAudioFiles().get(0)).getDuration() >= 3600000L;
								break;
							}
							return true;
						}
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	private void pausePageUpdates()
	{
		BookPageFragment upperFragment = getUpperFragment();
		if (upperFragment != null)
			upperFragment.pauseUpdates();
		BookPageFragment lowerFragment = getLowerFragment();
		if (lowerFragment != null)
			lowerFragment.pauseUpdates();
	}

	private void updateButtonVisibility()
	{
		BookPosition ref = getCurrentSegment();
		ParseContext trans = findSection(ref);
		// The playlist check comes first, so a playlist book keeps the playlist button set even if
		// its section has timings.
		if (Publication.isPlaylistBook(ref.getBook()))
		{
			setButtonVisible(prevButton, true);
			setButtonVisible(nextButton, true);
			setButtonVisible(playPauseButton, false);
			setButtonVisible(forwardButton, false);
			setButtonVisible(speedButton, true);
			setButtonVisible(repeatButton, true);
			return;
		}
		// Timed sections get play-pause and forward, but no speed or repeat; the fallback below
		// keeps speed and repeat except for chapter-only books.
		if (trans != null && trans.hasTimings())
		{
			setButtonVisible(prevButton, true);
			setButtonVisible(nextButton, true);
			setButtonVisible(playPauseButton, true);
			setButtonVisible(forwardButton, true);
			setButtonVisible(speedButton, false);
			setButtonVisible(repeatButton, false);
			return;
		}
		setButtonVisible(prevButton, true);
		setButtonVisible(nextButton, true);
		setButtonVisible(playPauseButton, false);
		setButtonVisible(forwardButton, false);
		boolean isChapterOnly = Publication.isChapterOnly(ref.getBook());
		setButtonVisible(speedButton, !isChapterOnly);
		setButtonVisible(repeatButton, !isChapterOnly);
	}

	private void startActionTask(ActionRequest request)
	{
		// Same entry point as downloads, but with the flag set to true where requestAudioIfNeeded
		// passes false.
		startAudioRequest(new ActionTask(request), true);
	}

	private int getBarBackgroundColor()
	{
		Publication book;
		if (hasCurrentBook())
			book = getCurrentBook();
		else
			book = null;
		AppConfig config = getConfig();
		// && binds tighter than ||, so black is used when the book uses a black background, or
		// when it is chapter-only and shown full screen; -16777216 is opaque black.
		if (book != null && (book.usesBlackBackground() || Publication.isChapterOnly(book) && isFullScreen()))
			return -16777216;
		// -1 is opaque white, used both when there is no config and when the configured colour
		// fails to parse.
		return config != null ? ColorUtils.parse(config.getAudioBarColor(), -1) : -1;
	}

	private boolean isFullScreenChapterOnly()
	{
		BookPosition ref = getCurrentSegment();
		return isFullScreen() && Publication.isChapterOnly(ref.getBook());
	}

	private void refreshContentLayoutLater()
	{
		// Runs 100 ms later on the main thread; the fragment is looked up when the runnable runs,
		// so a fragment gone by then is skipped.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				BookPageFragment fragment = AudioPlayerFragment.getContentFragment(AudioPlayerFragment.this);
				if (fragment != null)
					fragment.refreshLayout();
			}
		}, 100L);
	}

	private void shareCurrentSelection(int shareType)
	{
		BookPageFragment fragment = getAudioController();
		if (fragment != null)
		{
			// Share type 2 shows its progress indicator before the selection is read.
			if (shareType == 2)
				showShareProgress(shareType);
			// The selection is captured before clearing it, since clearSelectionState discards it.
			Reference ref = fragment.currentSelection();
			fragment.clearSelectionState();
			shareReference(ref, shareType);
		}
		// Bars are refreshed even when there is no content fragment.
		refreshBars();
	}

	private void setButtonIcon(AppCompatImageButton button, int drawableId, int color)
	{
		if (button != null)
		{
			// Skipped quietly when the button is null or the drawable cannot be loaded.
			Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
			if (drawable != null)
				button.setImageDrawable(ColorUtils.tint(drawable, color));
		}
	}

	private BarStyle getAudioBarStyle()
	{
		return getConfig().getAudioBarStyle();
	}

	private boolean isLayoutDirectionRtl()
	{
		// Only the stored value 1 means right-to-left; any other value, and the default 0 when
		// unset, means left-to-right.
		return getPreferences().getInt("layout-direction", 0) == 1;
	}

	private void showShareMenu()
	{
		FeatureSet features = getBookCollection().getFeatures();
		Chapter chapter = getDisplayedSegment().getChapter();
		// When the chapter can share media, a menu offers text (100), audio (101) and video (102)
		// entries, each behind its own feature flag.
		if (chapter != null && chapter.canShareMedia())
		{
			MenuItemList items = new MenuItemList();
			if (features.isEnabled("bc-allow-share-text"))
			{
				ShareConfig shareConfig = getLibrary().getCatalog().getTextShareConfig();
				// The text entry's icon depends on whether the catalog's text-share options enable
				// images.
				items.add(100, shareConfig != null && shareConfig.getOptions().isImageEnabled() ? ShareIconIds.SHARE_TEXT_IMAGE : ShareIconIds.SHARE_TEXT, localize("Share_Text"));
			}
			if (features.isEnabled("bc-allow-share-audio"))
				items.add(101, DrawableIds.SHARE_AUDIO, localize("Share_Audio"));
			if (features.isEnabled("bc-allow-share-video"))
				items.add(102, DrawableIds.SHARE_VIDEO, localize("Share_Video"));
			ShareMenu menu = new ShareMenu((BaseActivity) getActivity(), getLibrary());
			menu.setBackgroundColor(getBarColor());
			menu.setTextColor(getBarTextColor());
			menu.show(items, 0, buildOverlayContainer(), true);
			return;
		}
		// Otherwise only text can be shared, and it goes straight to the content fragment's
		// selection without a menu.
		if (features.isEnabled("bc-allow-share-text"))
		{
			BookPageFragment controller = getAudioController();
			if (controller != null)
				controller.shareSelection();
		}
	}

	private void setButtonLayout(AppCompatImageButton button, int leftMargin, int rightMargin, int width, int height, int weight)
	{
		ViewGroup.MarginLayoutParams params;
		// A positive weight lets the button share spare width in the bar; zero or less keeps its
		// fixed size.
		if (weight > 0)
			params = new LinearLayout.LayoutParams(width, height, weight);
		else
			params = new LinearLayout.LayoutParams(width, height);
		// Only side margins are set; top and bottom stay zero.
		params.setMargins(leftMargin, 0, rightMargin, 0);
		button.setLayoutParams(params);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	private void clearContentSelection()
	{
		BookPageFragment controller = getAudioController();
		if (controller != null)
			controller.clearSelection();
	}

	private int getActivePagerWidth()
	{
		// In right-to-left mode the secondary pager is the active one, so its width is measured
		// instead.
		return (isRightToLeftMode() ? secondaryPager : primaryPager).getMeasuredWidth();
	}

	private boolean isAnimateEnabled()
	{
		return animateEnabled;
	}

	private void resumePageUpdates()
	{
		BookPageFragment upperFragment = getUpperFragment();
		if (upperFragment != null)
			upperFragment.resumeUpdates();
		BookPageFragment lowerFragment = getLowerFragment();
		if (lowerFragment != null)
			lowerFragment.resumeUpdates();
	}

	/**
	 * Mirrors openChapterPanel with a fixed ".mp4" name and the reference's text attached to the
	 * share.
	 */
	private void shareVideo(String videoPath, Reference ref)
	{
		ShareDialog shareDialog = new ShareDialog(getActivity(), getAppDefinition());
		trackShare("text-video", ref);
		String text = getLibrary().getReferenceText(ref);

		if (MediaController.useMediaStore())
		{
			String fileName = getShareFileName(ref) + ".mp4";
			String destination = PathUtils.resolve(getFileManager().getExportPath(fileName), getLibrary().getStorageFolder());
			Uri uri = getFileManager().copyToMediaStore(videoPath, destination, fileName);
			FileUtils.delete(videoPath);
			shareDialog.shareVideoUri(localize("Share_Video"), uri, text);
			return;
		}
		shareDialog.shareVideoFile(localize("Share_Video"), videoPath, text);
	}

	private void applySelectableBackground(AppCompatImageButton button)
	{
		Context ctx = getActivity();
		if (ctx != null)
		{
			// Resolves the theme's selectable-item background; getResourceId returns 0 when the
			// attribute is missing.
			TypedArray a = ctx.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
			button.setBackgroundResource(a.getResourceId(0, 0));
			// The TypedArray is recycled right after reading, as Android requires for styled
			// attributes.
			a.recycle();
		}
	}

	/**
	 * Example: in an empty layout the first pager gets id 453543 and the next 453544, so ids
	 * depend on how many children the layout already holds.
	 */
	private CustomViewPager createPager(LinearLayout layout, float weight)
	{
		CustomViewPager pager = new CustomViewPager(getActivity());
		// Each pager gets its own view id from its position in the layout.
		pager.setId(layout.getChildCount() + 453543);
		// -1 is MATCH_PARENT for both sides, and the weight splits height or width with the other
		// pager.
		pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
		pager.setPadding(0, 0, 0, 0);
		// Swiping follows the library setting when the pager is created; later changes to that
		// setting are not applied here.
		pager.setSwipeable(!getLibrary().isSwipeDisabled());
		layout.addView(pager);
		return pager;
	}

	private void refreshContentSelection()
	{
		BookPageFragment controller = getAudioController();
		if (controller != null)
			controller.refreshSelection();
	}

	private static int measureTimeWidth(TextView view)
	{
		// Measures "00:00" in the view's own paint and rounds up, so the width never falls a
		// fraction of a pixel short.
		return (int) Math.ceil(view.getPaint().measureText("00:00"));
	}

	private void prepareSilentItem(PlaylistItem item)
	{
		AudioPlayer player = item.getPlayer();
		registerPlayer(player);
		player.setStateListener(new AudioPlayer.StateListener()
		{
			@Override
			public void onPrepared(AudioPlayer preparedPlayer)
			{
				// The listener reads the playlist's current item when prepared fires, not the item
				// passed in, so it marks whatever item is current at that moment.
				Playlist playlist = AudioPlayerFragment.this.getPlaylist();
				PlaylistItem current = playlist.getCurrentItem();
				current.markReady();
				long duration = preparedPlayer.getDuration();
				// Trim whatever the silent audio runs past the expected duration.
				long excess = Math.max(0L, duration - current.getDuration());
				// excess < duration blocks trimming the whole clip, e.g. when the expected
				// duration is 0 and excess equals the full length.
				if (excess > 0L && excess < duration)
				{
					AudioPlayerFragment.trimPlayer(AudioPlayerFragment.this, current.getPlayer(), excess);
					playlist.setTotalDuration(playlist.getTotalDuration() - excess);
				}
				AudioPlayerFragment.this.getPlaybackNotifier().update();
			}
		});
		try
		{
			player.prepare();
		}
		catch (Exception e)
		{
			// A prepare failure is only logged; the item is not marked ready.
			Log.e("Audio", "Failed to prepare silent audio");
		}
	}

	private void prepareSilentPlayer(ParseContext trans)
	{
		long duration;
		// Placeholder sections get a fixed 5000 ms of silence; others use the section's own
		// duration.
		if (trans.isPlaceholder())
			duration = 5000L;
		else
			duration = trans.getDuration();
		AudioPlayer player = createPlayerForPosition(duration);
		// The player is registered before the null check, so registerPlayer may receive null.
		registerPlayer(player);
		if (player != null)
		{
			try
			{
				final long expected = duration;
				player.setStateListener(new AudioPlayer.StateListener()
				{
					@Override
					public void onPrepared(AudioPlayer preparedPlayer)
					{
						long actual = preparedPlayer.getDuration();
						long excess = Math.max(0L, actual - expected);
						if (excess > 0L && excess < actual)
							AudioPlayerFragment.trimPlayer(AudioPlayerFragment.this, preparedPlayer, excess);
						PlaylistItem item = AudioPlayerFragment.getPlaylistItem(AudioPlayerFragment.this, preparedPlayer);
						// The playlist item is found from the prepared player and stamped with the
						// expected duration, not the measured one.
						item.setSilent(true);
						item.setDuration(expected);
						BookPosition ref = AudioPlayerFragment.getActivePosition(AudioPlayerFragment.this);
						AudioPlayerFragment.updateChapterAudio(AudioPlayerFragment.this, ref.getChapter(), false);
					}
				});
				player.prepare();
			}
			catch (Exception e)
			{
				// If preparing throws, the player is released so it does not hold audio resources.
				player.release();
			}
		}
	}

	private void createAudioClip(final Reference ref, String sourcePath, final int shareType)
	{
		final String clipPath = getClipFileName(ref, shareType);
		ProcessListener listener = new ProcessListener()
		{
			@Override
			public void onProgress(String message, int progress)
			{
			}

			@Override
			public void onSuccess(String result)
			{
				// Type 1 hides progress and shares the clip; type 2 passes the clip on without
				// hiding progress, so the indicator stays up for the next stage; other types do
				// nothing.
				if (shareType == 1)
				{
					AudioPlayerFragment.this.hideProgress();
					AudioPlayerFragment.onShareAudioReady(AudioPlayerFragment.this, clipPath, ref);
				}
				else if (shareType == 2)
				{
					AudioPlayerFragment.onAudioClipReady(AudioPlayerFragment.this, ref, clipPath);
				}
			}

			@Override
			public void onFailure(String message)
			{
				AudioPlayerFragment.this.hideProgress();
			}
		};
		if (sourcePath.startsWith("content://"))
		{
			Uri uri = Uri.parse(sourcePath);
			getFileManager().prepareTempFolder();
			sourcePath = getFileManager().copyFromUri(uri);
		}
		Chapter chapter = getCurrentSegment().getChapter();
		getMediaManager().extractAudioClip(ref, chapter.getId(), sourcePath, clipPath, listener, true);
	}

	private String formatTime(long time)
	{
		// The long is narrowed to int, so values beyond Integer.MAX_VALUE wrap before formatting.
		return StringUtils.formatDuration((int) time);
	}

	private boolean isAudioBarEnabled()
	{
		return true;
	}

	private void applySearchTerms(SearchTermList progress)
	{
		BookPageFragment fragment = getAudioController();
		if (fragment != null)
		{
			// A null list starts fresh terms bound to the highlighter without pushing them into
			// it; a given list is both stored and applied.
			if (progress == null)
				searchTerms = new SearchTermList(fragment.getHighlighter());
			else
			{
				searchTerms = progress;
				fragment.getHighlighter().setSearchTerms(progress);
			}
		}
		// Runs even without a content fragment, so the bars are refreshed in every case.
		syncSelectedChapter();
	}

	private void refreshPage(int position)
	{
		// Out-of-range positions are ignored, and only a fragment in the resumed state reloads its
		// content.
		if (position >= 0 && position < firstController.getCount())
		{
			BookPageFragment fragment = (BookPageFragment) firstController.instantiateItem(primaryPager, position);
			if (fragment.isResumed())
				fragment.refreshContent();
		}
	}

	private void createShareVideo(final Reference ref, String audioPath)
	{
		final String videoPath = getShareFilePath(ref, "mp4");
		ProcessListener listener = new ProcessListener()
		{
			@Override
			public void onProgress(String message, int progress)
			{
				Log.d("Video", message + " " + progress);
			}

			@Override
			public void onSuccess(String result)
			{
				AudioPlayerFragment.this.hideProgress();
				AudioPlayerFragment.onShareVideoReady(AudioPlayerFragment.this, videoPath, ref);
			}

			@Override
			public void onFailure(String message)
			{
				AudioPlayerFragment.this.hideProgress();
			}
		};
		// The chapter is looked up in the current book by the reference's chapter number, so the
		// video uses that chapter rather than the current one.
		Chapter chapter = getCurrentSegment().getBook().findChapter(ref.getChapterNumber());
		getMediaManager().createVideo(ref, chapter, audioPath, videoPath, listener);
	}

	private void startProgressTimer(int period)
	{
		// A daemon timer, so it does not keep the process alive.
		Timer timer = new Timer(true);
		long interval;
		// Integer division: a period of 1000 with a divisor of 4 gives 250 ms for both the first
		// delay and the repeat interval.
		timer.schedule(new ProgressTimerTask(this, timer), interval = period / getPlaylist().getTimerDivisor(), interval);
	}

	private BookPosition resolveSegment()
	{
		Chapter chapter = getCurrentChapter();
		BookPosition ref = getLibrary().findPosition(getCurrentCollection(), getCurrentBook(), chapter);
		if (ref != null)
		{
			// History is updated only when a position is found.
			getHistory().recordPosition(ref);
		}
		return ref;
	}

	private boolean hasPagerOverlay()
	{
		return getConfig().isOverlayEnabled();
	}

	private void showRepeatModeHint(RepeatMode mode)
	{
		if (hintLabel != null && hasFeature("audio-repeat-mode-hint"))
		{
			// Cancelling the pending hide first means rapid mode changes keep the hint up for a
			// full 1500 ms after the last one.
			mainHandler.removeCallbacksAndMessages(null);
			// Hyphens in the mode id become underscores, so an id "a-b" looks up the string
			// "Audio_a_b".
			String text = localize("Audio_" + mode.getId().replace("-", "_"));
			hintLabel.setText(text);
			Typeface typeface = getStyleHelper().getTypeface(getAppDefinition(), "ui.bar.audio.hint.text", getActivity());
			getStyleHelper().applyStyle(getAppDefinition(), hintLabel, "ui.bar.audio.hint.text", typeface);
			String backgroundColor = getConfig().getStyleProperty("ui.bar.audio.hint.text", "background-color");
			// The background is set only when the style defines one; otherwise the label keeps its
			// earlier background.
			if (StringUtils.isNotEmpty(backgroundColor))
				hintLabel.setBackgroundColor(Color.parseColor(backgroundColor));
			hintLabel.setVisibility(View.VISIBLE);
			Runnable hideHint = new Runnable()
			{
				@Override
				public void run()
				{
					AudioPlayerFragment.getHintLabel(AudioPlayerFragment.this).setVisibility(View.GONE);
				}
			};
			mainHandler.postDelayed(hideHint, 1500L);
		}
	}

	private AudioPlayer createPlayer()
	{
		PlaybackSettings playback = getPlaybackSettings();
		// The current player is stopped before a new one is created.
		stopCurrentPlayer();
		AudioPlayer player = playback.createPlayer(getContext());
		configurePlayer(player);
		registerPlayer(player);
		playback.setNotificationActionListener(new NotificationActionListener()
		{
			@Override
			public void onAction(String action)
			{
				// Play and pause notification actions both toggle playback; any other action is
				// ignored.
				if (action.equals("androidx.media3.ui.notification.play"))
				{
					AudioPlayerFragment.togglePlayback(AudioPlayerFragment.this);
					return;
				}
				if (action.equals("androidx.media3.ui.notification.pause"))
				{
					AudioPlayerFragment.togglePlayback(AudioPlayerFragment.this);
				}
			}
		});
		return player;
	}

	private void preparePlaylistItem(PlaylistItem item, Callback callback)
	{
		PlaylistPrepareListener listener = new PlaylistPrepareListener(this, item);
		// The status is set to PREPARING before loading starts, so the UI reflects it even while
		// the load is pending.
		setPlaybackStatus(PlaybackStatus.PREPARING);
		Asset asset = findAudioAsset(item.getAudioFile());
		// When no asset is found, ASSETS is assumed, but only for the log line; the request still
		// gets the null asset.
		AssetKind source = asset != null ? asset.getSource() : AssetKind.ASSETS;
		Log.d("AB-Audio", "Preparing playlist audio: filename='" + item.getAudioFile().getFilename() + "', source=" + source);
		AudioLoadRequest request = new AudioLoadRequest(getAssetContext(), asset, item.getAudioFile(), item);
		request.setCallback(callback);
		loadAudio(request, listener);
	}

	private SlideTransition createSlideTransition()
	{
		return new SlideTransition(Transition.SLIDE);
	}

	private boolean isPlaylistPlaying()
	{
		AudioPlayer player = getCurrentPlayer();
		// True only when a player exists and it belongs to a playlist.
		return player != null && Playlist.isPlaylistPlayer(player);
	}

	private void syncSelectedChapter()
	{
		BookPageFragment content = getAudioController();
		if (content != null)
		{
			Reference syncToReference = content.currentSelection();
			// The selected verse number becomes the pending section; with no selection nothing is
			// pending, but the selection state is still cleared.
			String num = syncToReference != null ? Integer.toString(syncToReference.getVerseNumber()) : null;
			content.clearSelectionState();
			if (num != null)
				setPendingSection(num, true);
		}
		refreshBars();
	}

	/**
	 * Same neighbour walk as notifyNeighborPages, but resets the pages on either side instead of
	 * notifying them.
	 */
	private void resetNeighborPages(CustomViewPager pager, int eventType)
	{
		if (pager == null)
			return;

		BookPagerAdapter adapter = (BookPagerAdapter)pager.getAdapter();
		int currPage = pager.getCurrentItem();

		if (currPage > 0)
			resetPage(pager, currPage - 1, eventType);

		if (adapter != null && currPage < adapter.getCount() - 1)
			resetPage(pager, currPage + 1, eventType);
	}
}

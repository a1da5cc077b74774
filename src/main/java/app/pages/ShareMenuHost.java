/*
 * Builds the pop-ups a reading screen opens over its text: a book, chapter and verse selector,
 * icon menus, a footnote pop-up fragment and a text appearance panel. `show()` and
 * `showChapterSelector()` reset the per-popup state, create one `PageHolder` per selector page
 * through `createSection` (in tabs on a `ViewPager`, or alone in a list), then fill the pages in
 * book, chapter, verse order, because the verse grid reuses the column count and reserved width
 * the chapter grid computed. Each builder stores its page's pop-up width in `setPageCount` and its
 * height in `setCurrentPage`, and the show methods and tab handler size the pop-up from those two
 * values. A click either moves on to the next tab or closes the pop-up and reports the pick
 * through `OnSelectListener`. Touch highlighting compares raw touch points with button bounds
 * measured once after each rebuild, and `dismiss` reports the reader's current selection back
 * unless a pick already closed the pop-up.
 */
package app.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.adapters.TabPagerAdapter;
import app.audio.AudioSection;
import app.booklist.BookListRenderer;
import app.util.BitmapUtil;
import app.main.AiAppBase;
import app.main.DataSource;
import app.main.IdRes;
import app.main.LayoutIds;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.StyleContext;
import app.reader.PopupFragment;
import app.util.StringUtils;
import app.theme.AppSettings;
import app.main.BaseActivity;
import app.ui.LayoutId;
import app.common.ContentWebView;
import app.common.ContentWebViewListener;
import app.widgets.LanguageButton;
import app.widgets.ObservableScrollView;
import app.widgets.ScrollViewListener;
import app.writing.WritingSystem;

import app.css.CssStyle;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.menu.ShareMenu;
import playlistListener.PopupBase;
import playlistListener.ShareMenuItem;

public class ShareMenuHost extends PopupBase implements ScrollViewListener, app.panel.BottomPanel {
	private final int gridGap = 8;
	private final int tileInset = 6;
	private final int sectionInset = 3;
	private final int rowInset = 3;
	private final int minButtonWidth = 50;
	private final int minButtonHeight = 50;
	private final int minRowHeight = 30;
	private final int tinyInset = 2;
	private final int dividerSize = 3;
	private final int minColumnWidth = 50;
	private final int minCellSize = 50;
	private final int minIntroHeight = 35;
	private final int minChapterWidth = 125;
	private final int cellMargin = 2;
	private final int cellGap = 3;

	/**
	 * Root of the inflated selector layout; replaced by each full layout or chapter selector, and
	 * `buildChapterSection` looks up its `listLayout` child to colour it.
	 */
	private View rootView;
	private ViewPager viewPager;
	/**
	 * Pages in creation order. Tab positions index straight into this list (`onTabSelected`,
	 * `indexOf(chapterSection)`), and the pager adapter is built from it, so creation order is tab
	 * order.
	 */
	private final List<PageHolder> sections;
	private final ScriptureReader bookState;
	/**
	 * Null whenever the verse page isn't shown; every use below checks for null first.
	 */
	private PageHolder verseSection;
	/**
	 * Set by `buildChapterSection` and reused by `buildVerseSection`, so verse rows have as many
	 * buttons as chapter rows; the chapter page must therefore be built first.
	 */
	private int columnCount;
	/**
	 * Padding plus border in pixels around the chapter grid, set in `buildChapterSection` before
	 * `computeColumns` and `computeItemWidth` read it and later used as the starting height of the
	 * verse page.
	 */
	private int reservedWidth;
	/**
	 * Height of one book button, set by `buildBookList`; the delayed scroll in `showFullLayout`
	 * uses it to decide whether the current book's row is out of view. The chapter and verse
	 * builders use locals of the same name instead.
	 */
	private int rowHeight;
	/**
	 * Offset from the top of the book list to the row holding the current book. It is reset to 0
	 * when the full layout opens, and only a positive value triggers the delayed scroll.
	 */
	private int scrollTarget = 0;
	private final OnSelectListener listener;
	private PageHolder bookSection;
	private PageHolder chapterSection;
	private ContentWebView webView;
	private FragmentManager fragmentManager = null;
	/**
	 * Publication picked in the book tab during this pop-up; null means the reader's current one
	 * is used. `reset()` clears it.
	 */
	private Publication currentChapter = null;
	/**
	 * Holds the page number picked in the chapter tab, or the default verse of the effective page
	 * when the pop-up opens; the verse click handler passes it on as the chapter.
	 */
	private int currentVerse = 0;
	/**
	 * Read from settings at the start of `buildBookList`, before its loop calls
	 * `isVisibleInSelector`.
	 */
	private boolean showGlossary;
	/**
	 * Cleared by every rebuild so the next `refreshHighlights` re-measures button bounds.
	 */
	private boolean sectionsMeasured;
	/**
	 * Set when a selector opens; tells `dismiss` to report the reader's current selection so the
	 * screen returns to it when nothing was picked.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Set by `closeAndClear` after a pick, so `dismiss` skips the restoring report that would
	 * override the pick.
	 */
	private boolean dismissed = false;
	/**
	 * Maps a menu item id to its label view so `setPopupText` can change a label while the menu is
	 * open. It is cleared whenever a menu is shown and on dismiss.
	 */
	private final Map popupViews = new HashMap();
	/**
	 * Starting value of the text size slider; `setFontSize` must be called before
	 * `showTextAppearance` for the slider to start in the right place.
	 */
	private int fontSize;

	/**
	 * Callbacks to the hosting activity for each kind of pick these pop-ups offer; the constructor
	 * requires the activity to implement it.
	 */
	public interface OnSelectListener
{
		void onBookSelected(int index);
		void onChapterSelected(int pageNumber);
		void onSelectionChanged(Publication volume, Chapter article);
		void onSelectRange(Publication book, int chapter, int verse);
		void onChapterRangeSelected(int chapter, int verse);
		void onMenuItemSelected(int itemId);
		void onTextSizeChanged(int size);
		void onLineHeightChanged(int lineHeight);
		void onFontSelected(String collectionId, String font);
		void onResourceOptionSelected(app.panel.ResourceOption option);
	}

	/**
	 * The activity doubles as the listener; a failed cast is rethrown with a message that names
	 * the activity.
	 */
	public ShareMenuHost(BaseActivity activity, ScriptureReader state)
	{
		super(activity, state);
		this.bookState = state;
		this.sections = new ArrayList();

		try
		{
			this.listener = ((OnSelectListener)activity);
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity + " must implement OnSelectListener");
		}
	}

	/**
	 * Each layout pass of the container calls `refreshHighlights`, which measures only when a
	 * rebuild has cleared `sectionsMeasured`. Bounds are therefore taken once the buttons have
	 * their real screen positions.
	 */
	private void observeLayout(View container)
	{
		container.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						refreshHighlights();
					}
				});
	}

	/**
	 * The button's tag is the book's index in the book list (set in `buildBookList`). A book with
	 * chapters to choose from refreshes the chapter tab and moves to it; any other book closes the
	 * pop-up and is reported as a book pick.
	 */
	private void bindBookItem(TextView btn)
	{
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view != null)
				{
					String idStr = (String)((TextView)view).getTag();
					int index = StringUtils.parseIndex(idStr);
					currentChapter = (Publication)getStyleContext().getBookList().get(index);
					// Records the opened book with the data source even when the pop-up then
					// closes on the direct pick below.
					getDataSource().recordBookOpened(getStyleContext(), currentChapter);

					// The chapter tab is shown only when it exists, the book is right-to-left or
					// has other than exactly one page, and the book is not in song book, Bloom
					// player or HTML5 module mode.
					if ((chapterSection != null) && (currentChapter != null) && ((currentChapter.isRightToLeft()) || (currentChapter.getTotalPageCount() != 1)) &&
							(!currentChapter.isSongBookMode()) && (!currentChapter.isBloomPlayer()) && (!currentChapter.isHtml5Module()))
					{
						listener.onSelectionChanged(currentChapter, null);
						// Starts the chapter choice at the new book's first page so a verse pick
						// without a chapter pick still has a chapter.
						currentVerse = currentChapter.getFirstPageNumber();
						buildChapterSection(currentChapter);

						// The chapter page's stored width, capped at 97% of the screen. If it is
						// no wider than the anchor view, the pop-up keeps at least the book page's
						// width. For example, book width 600, chapter width 400 and anchor 1000
						// give 600.
						int newWidth = Math.min(getMaxWidth(), chapterSection.getPageCount());
						if (newWidth > getAnchorView().getWidth())
						{
							setSize(newWidth, chapterSection.getCurrentPage());
						}
						else
						{
							if (bookSection != null)
							{
								newWidth = Math.max(bookSection.getPageCount(), newWidth);
							}

							setSize(newWidth, chapterSection.getCurrentPage());
						}

						// Switches to the chapter tab by its place in `sections`, which follows
						// creation order.
						int position = sections.indexOf(chapterSection);
						viewPager.setCurrentItem(position, true);
						// Rebuilds the verse tab for the new book's first page so it doesn't keep
						// showing the previous book's verses.
						if (verseSection != null)
						{
							Chapter article = currentChapter.getFirstPageEntry();
							buildVerseSection(currentChapter, article);
						}
					}
					else
					{
						// `closeAndClear` marks the pop-up as dismissed by a pick before
						// `selectBook` reports it, so `dismiss` doesn't report the old selection
						// on top of it.
						closeAndClear();
						selectBook(index);
					}
				}
			}
		});
	}

	/**
	 * The tag is either "intro" or a page number as text, and intro maps to page 0. Page 0 never
	 * opens the verse tab. For an audio-only book, a page with audio plays at once and opens the
	 * verse tab; otherwise the verse tab opens when the page has text. In all other cases the
	 * pop-up closes and the page is reported.
	 */
	private void bindChapterItem(final TextView btn)
	{
		bindChapterTouch(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view != null)
				{
					String articleID = (String)((TextView)view).getTag();
					int pageNumber = 0;
					boolean built = false;

					if (articleID.equals("intro"))
					{
						pageNumber = 0;
					}
					else
					{
						pageNumber = Integer.parseInt(articleID);
					}

					// With no book picked in this pop-up, the reader's current book is the one
					// whose chapters are shown.
					Publication volume = currentChapter != null ? currentChapter : getBibleState().getCurrentChapter();
					Chapter article = null;
					if (pageNumber > 0)
					{
						article = volume.findPage(pageNumber);
						getDataSource().recordVerseView(getStyleContext(), volume, article);
						// Audio-only books start playback on the click itself, whether or not the
						// verse tab then opens.
						if (volume.isAudioOnlyMode())
						{
							getDataSource().getAudioController().play(volume, article);

							if ((verseSection != null) && (article.hasAudio()))
							{
								built = true;
							}
						}
						else if ((verseSection != null) && (article.hasText()))
						{
							built = true;
						}
					}

					if (built)
					{
						listener.onSelectionChanged(volume, article);
						currentVerse = pageNumber;
						buildVerseSection(volume, article);
						// Sizes the pop-up to the height stored for the freshly built verse page
						// before sliding to it.
						setOffset(verseSection.getCurrentPage());
						int position = sections.indexOf(verseSection);
						viewPager.setCurrentItem(position, true);
					}
					else
					{
						closeAndClear();
						// A page in a book other than the reader's current one goes out as a book
						// plus page with verse 0; a page in the current book is reported as a
						// plain chapter pick.
						if (volume != getBibleState().getCurrentChapter())
						{
							selectVerseItem(volume, pageNumber, 0);
						}
						else
						{
							selectChapter(pageNumber);
						}
					}
				}
			}
		});
	}

	/**
	 * Returning false leaves the touch unconsumed, so the click listener set by `bindBookItem`
	 * still fires.
	 */
	private void bindBookTouch(TextView btn)
	{
		btn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Highlights the book button under the finger in the book page.
				handleTouch(event, bookSection);
				return false;
			}
		});
	}

	/**
	 * Returning false keeps the click handling in `bindChapterItem` working alongside the
	 * highlight.
	 */
	private void bindChapterTouch(TextView btn)
	{
		btn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				handleTouch(event, chapterSection);
				return false;
			}
		});
	}

	/**
	 * The tag is the verse number as text, with 0 for the introduction. If the pop-up shows a book
	 * other than the reader's current one, the book, chapter and verse go out together. Otherwise
	 * a positive verse reports the chapter and verse, and verse 0 reports just the chapter.
	 */
	private void bindVerseItem(final TextView btn)
	{
		bindVerseTouch(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view != null)
				{
					String strVerse = (String)((TextView)view).getTag();
					int verse = StringUtils.parseIndex(strVerse);
					// Closes first so `dismiss` knows a pick was made and skips its restoring
					// report.
					closeAndClear();

					if ((currentChapter != null) && (currentChapter != getBibleState().getCurrentChapter()))
					{
						selectVerseItem(currentChapter, currentVerse, verse);
					}
					else
					{
						if (verse > 0)
						{
							selectRange(currentVerse, verse);
						}
						else
						{
							selectChapter(currentVerse);
						}
					}
				}
			}
		});
	}

	/**
	 * Returning false keeps the verse click listener firing after the highlight is drawn.
	 */
	private void bindVerseTouch(TextView vv)
	{
		vv.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				handleTouch(event, verseSection);
				return false;
			}
		});
	}

	/**
	 * Fills the book page with buttons in rows, grouped under title rows when group titles are on.
	 * List mode uses one full-width column. Grid mode fits as many fixed-width cells as the
	 * container allows: with density 1, a container width of 400, a padding of 40 and 54-pixel
	 * cells, 360 / 54 gives 6 columns and a pop-up width of 364. While doing so it tracks the
	 * running content height and the row offset of the current book.
	 */
	private void buildBookList(Publication currentVolume, boolean isList)
	{

		PageHolder section = bookSection;
		AppSettings settings = getBibleState().getSettings();
		Bible book = getStyleContext();
		int margin = dp(2);
		int padding = dp(3);
		LinearLayout list = section.getContainer();

		int maxWidth = computeContainerWidth();
		// This local value is the combined section padding from `getSectionPadding`, not the field
		// of the same name.
		int gridGap = getSectionPadding();
		CssStyle buttonStyle = settings.getStyle(isList ? "ui.button.book-list" : "ui.button.book-grid", book);
		int buttonHeight;
		int buttonPadding;
		int cellWidth;
		int columnWidth;
		int colCount;

		if (isList)
		{
			buttonHeight = dimensionFromStyle(buttonStyle, "height", 50);
			buttonPadding = dp(3) * 2;
			cellWidth = maxWidth - gridGap;
			columnWidth = cellWidth - margin * 2;
			colCount = 1;
		}
		else
		{
			buttonHeight = dimensionFromStyle(buttonStyle, "height", 50);
			columnWidth = dimensionFromStyle(buttonStyle, "width", 50);
			buttonPadding = dp(3);
			cellWidth = columnWidth + margin * 2;
			int availableWidth = maxWidth - gridGap;
			// The division is already integer, so any partial cell is dropped before `floor`.
			colCount = (int)Math.floor(availableWidth / cellWidth);
		}

		rowHeight = buttonHeight;
		int popupWidth = cellWidth * colCount + gridGap;
		int itemTextWidth = columnWidth - dp(9);
		int groupHalfPadding = padding * 2;
		CssStyle groupTitleStyle = settings.getStyle("ui.text.book-group-title", book);
		int groupTitleHeight = dimensionFromStyle(groupTitleStyle, "height", 30);
		sectionsMeasured = false;
		showGlossary = settings.getBoolean("book-show-glossary");
		String langCode = settings.getLanguageCode();
		// Syncs the collection items before the loop reads book list entries.
		getBibleState().syncCollectionItems();
		// Running height of the list content
		int contentWidth = gridGap - groupHalfPadding;
		String bookSlug = "";
		// Style colours fall back to white buttons with black text when the style value doesn't
		// parse.
		int buttonBackground = BitmapUtil.parseColorOr(settings.getStyleValue(buttonStyle, "background-color"), Color.WHITE);
		int color = buttonBackground;
		int buttonText = BitmapUtil.parseColorOr(settings.getStyleValue(buttonStyle, "color"), Color.BLACK);
		Typeface buttonTypeface = getFontHelper().loadTypefaceFor(getContext(), getBibleState(), buttonStyle);
		int buttonFontSize = buttonStyle.getInt("font-size");
		int buttonTypefaceStyle = getFontHelper().parseFontWeight(getBibleState(), buttonStyle);
		boolean showGroups = settings.getBoolean("book-group-titles");
		int bookCount = book.getBookList().size();
		boolean rtl = book.isRightToLeft();
		View previousButton = null;
		ViewGroup groupContainer = null;
		boolean groupVisible = false;
		int col = 0;
		int groupTitleOffset = 0;
		String currentGroup = "";

		for (int i = 0; i < bookCount; i++)
		{
			Publication g = (Publication)book.getBookList().get(i);
			if (isVisibleInSelector(g))
			{
				// A title row is added each time the group name changes between visible books. It
				// adds its height and margins to the running height, and clearing `groupContainer`
				// forces the next button onto a new row.
				if ((showGroups) && (!g.getFileName().equals(currentGroup)))
				{
					currentGroup = g.getFileName();
					String id = g.makeBookGroupId(currentGroup);
					id = localize(id);
					LinearLayout groupRow = new LinearLayout(getContext());
					groupRow.setOrientation(LinearLayout.HORIZONTAL);
					list.addView(groupRow);
					TextView title = new TextView(getContext());

					LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, groupTitleHeight);
					titleParams.setMargins(margin, margin, margin, margin);
					title.setLayoutParams(titleParams);
					applyTextStyle(title, groupTitleStyle);
					title.setGravity(getTextGravity(book));
					// Right-to-left titles get a leading space.
					if (rtl)
					{
						title.setText(" " + id);
					}
					else
					{
						title.setText(id);
					}

					groupRow.addView(title);
					contentWidth += margin * 2 + groupTitleHeight;
					groupContainer = null;
					groupVisible = true;
				}
				// In grid mode the button colour follows the book slug. It is looked up only when
				// the slug changes, from a preference keyed by slug and language, and it falls
				// back to the style's background when the slug is blank or the value doesn't
				// parse.
				if ((!g.getBookSlug().equals(bookSlug)) && (!isList))
				{
					bookSlug = g.getBookSlug();
					if (StringUtils.isBlank(bookSlug))
					{
						color = buttonBackground;
					}
					else
					{
						String langColor = settings.getPreferences().getTextIn(g.getBookSlug(), langCode);
						color = BitmapUtil.parseColorOr(langColor, buttonBackground);
					}
				}
				// A new row starts when there is none yet or the current one holds `colCount`
				// buttons. Left-to-right rows are linear layouts; right-to-left rows are relative
				// layouts whose buttons are chained from the right edge.
				if ((groupContainer == null) || (col == colCount))
				{
					if (!rtl)
					{
						LinearLayout buttonRow = new LinearLayout(getContext());
						groupContainer = buttonRow;
						buttonRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						buttonRow.setOrientation(LinearLayout.HORIZONTAL);
					}
					else
					{
						RelativeLayout buttonRow = new RelativeLayout(getContext());
						groupContainer = buttonRow;
						buttonRow.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}

					list.addView(groupContainer);
					previousButton = null;
					col = 0;
					// The row's top within the content. The starting value of `contentWidth`
					// cancels out, so the first row gets 0. If a group title was just added, its
					// height and margins are subtracted so that scrolling to this row also shows
					// the title; a first row under a title therefore also gets 0.
					groupTitleOffset = contentWidth - gridGap + groupHalfPadding;
					if (groupVisible)
					{
						groupTitleOffset -= groupTitleHeight + margin * 2;
						groupVisible = false;
					}

					contentWidth += buttonHeight + margin * 2;
				}

				if (g == currentVolume)
				{
					// Only rows with a positive offset cause the delayed scroll in
					// `showFullLayout`, so a current book on the first row stays where it is.
					scrollTarget = groupTitleOffset;
				}

				int buttonWidth = (isList) && (chapterSection != null) ? -1 : columnWidth;
				LanguageButton button = createButton(buttonWidth, buttonHeight, margin, buttonPadding, rtl);
				// The id (index plus 100) is what the right-to-left `LEFT_OF` rule of the next
				// button refers to; the tag carries the index back to `bindBookItem`.
				button.setId(i + 100);
				button.setTag(Integer.toString(i));
				button.setBackgroundColor(color);
				button.setTextColor(buttonText);
				button.setTypeface(buttonTypeface, buttonTypefaceStyle);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonFontSize);
				if (isList)
				{
					button.setGravity(getTextGravity(book));
					String name = g.getBookName();
					if (StringUtils.isBlank(name))
					{
						name = g.getBookId();

					}

					if (book.isRightToLeft())
					{
						name = " " + name;
					}
					button.setText(name);
				}
				else {
					// Grid labels fall back from language name to book name to book id when each
					// is blank.
					String name = g.getLanguageName();
					if (StringUtils.isBlank(name))
					{
						name = g.getBookName();

					}
					if (StringUtils.isBlank(name))
					{
						name = g.getBookId();

					}
					button.setText(name);
					if (rtl)
					{
						// The first button in a right-to-left row sits against the right edge, and
						// each later one is placed left of the one before.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
						if (previousButton == null)
						{
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						}
						else
						{
							params.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
						}
					}
				}
				// Only grid buttons get their text width here and a touch highlight; list button
				// widths are applied in `showFullLayout` once the final pop-up width is known.
				if (!isList)
				{
					BitmapUtil.applyWidth(button, itemTextWidth, false);
					bindBookTouch(button);

				}
				bindBookItem(button);
				groupContainer.addView(button);
				// Listing the button in the page lets `measureSection` record its bounds for touch
				// highlighting.
				bookSection.getPages().add(button);
				col++;
				previousButton = button;
			}
		}
		// In tabbed mode the height includes the tab strip (`getHeaderOffset`).
		int listHeight = viewPager != null ? contentWidth + getHeaderOffset() : contentWidth;
		// The page count slot carries the pop-up width and the current page slot its height;
		// `showFullLayout` reads both back.
		bookSection.setPageCount(popupWidth);
		bookSection.setCurrentPage(listHeight);
		list.setBackgroundColor(getPanelColor());
		observeLayout(list);
	}

	/**
	 * Rebuilds the chapter page for the given book, or for the reader's current book when none is
	 * given: an optional introduction button spanning the row, then one button per page. It sets
	 * `columnCount` and `reservedWidth` for the verse page and stores the pop-up width and height
	 * in the section.
	 */
	private void buildChapterSection(Publication currentVolume)
	{
		AppSettings settings = getBibleState().getSettings();
		Bible book = getStyleContext();
		Publication volume = currentVolume != null ? currentVolume : getBibleState().getCurrentChapter();
		boolean hasIntro = (volume != null) && (volume.hasIntroduction());

		CssStyle chapterStyle = settings.getStyle("ui.button.chapter-number", book, volume);
		CssStyle introStyle = settings.getStyle("ui.button.chapter-intro", book, volume);
		int chapterButtonWidth = dimensionFromStyle(chapterStyle, "width",  50);
		int chapterButtonHeight = dimensionFromStyle(chapterStyle, "height", 50);
		int introButtonHeight = dimensionFromStyle(introStyle, "height", 35);
		int margin = dp(2);
		int padding = dp(3);
		int scrollPadding = dp(3);
		int chapterContainerPadding = dp(8);
		int chapterContainerBorder = dp(3);

		PageHolder section = chapterSection;
		section.reset();

		LinearLayout list = section.getContainer();
		List pages = getBibleState().getChapterPages(volume);
		int pageCount = pages != null ? pages.size() : 0;
		boolean hasBlocks = (volume != null) && (volume.hasBlocks());

		// At density 1, `extraPadding` is 16 + 12 + 6 = 34 and `extraBorder` is 6, so 40 pixels
		// are reserved, the same total `getSectionPadding` gives.
		int extraPadding = chapterContainerPadding * 2 + dp(6) * 2 + scrollPadding * 2;
		int extraBorder = chapterContainerBorder * 2;
		reservedWidth = (extraPadding + extraBorder);
		int maxWidth = getMaxWidth();
		int maxHeight = (int)(BitmapUtil.getScreenHeight(getContext()) * .8D);
		int itemHeight = chapterButtonHeight + margin * 2;
		int introHeight = introButtonHeight + margin * 2;

		int computedWidth;

		// Books with blocks get two or three wide columns (at least dp(125) preferred) from
		// `computeColumns`. The button width is the smaller of the preferred and the fitting
		// width, but never below dp(50).
		if (hasBlocks)
		{
			int preferredWidth = Math.max(chapterButtonWidth, dp(125));
			columnCount = computeColumns(maxWidth, preferredWidth, margin);
			int itemWidth = computeItemWidth(maxWidth, columnCount, margin);
			computedWidth = Math.min(preferredWidth, itemWidth);
			chapterButtonWidth = Math.max(computedWidth, dp(50));
		}
		else
		{
			// Add columns until the grid fits the screen height or runs out of width
			columnCount = 5;
			boolean fits = false;

			while (!fits)
			{
				// Example at density 1 with 150 pages, 54-pixel cells, a screen height of 1000
				// (limit 800) and a wide screen: 5 columns need 30 rows (1660 high). Columns are
				// added until 11 columns give 14 rows and 40 + 756 = 796, which fits. With no
				// pages, 0 rows always fit at 5 columns.
				int rows = (int)Math.ceil((double)pageCount / columnCount);
				int totalWidth = reservedWidth + (chapterButtonWidth + margin * 2) * columnCount;
				int totalHeight = reservedWidth + itemHeight * rows;
				if (hasIntro)
				{
					totalHeight += introHeight;
				}

				if ((totalHeight > maxHeight) && (totalWidth < maxWidth - (chapterButtonWidth + margin * 2)))
				{
					columnCount += 1;
				}
				else
				{
					fits = true;
				}
			}
		}

		// The running height starts at the reserved padding without the border and grows by the
		// introduction and each row; `count` is the pop-up width, for example 40 + 54 × 11 = 634.
		int totalWidth = reservedWidth - (extraBorder);
		int rowHeight = chapterButtonHeight + margin * 2;
		int count = reservedWidth + (chapterButtonWidth + margin * 2) * columnCount;

		if (hasIntro)
		{
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			list.addView(row);
			totalWidth += introHeight;
			// The introduction button spans the whole row: with 5 columns of width 50 and margin 2
			// it is 250 + 16 = 266 wide, plus its own margins 270, the width of five 54-pixel
			// cells.
			computedWidth = margin * 2 * (columnCount - 1);
			int buttonWidth = columnCount * chapterButtonWidth + computedWidth;
			LanguageButton button = createButton(buttonWidth, introButtonHeight, margin, padding, false);
			int bgColor = android.graphics.Color.parseColor(settings.getStyleValue(introStyle, "background-color"));
			button.setBackgroundColor(bgColor);

			String txtColor = settings.getStyleValue(introStyle, "color");
			// An invalid introduction text colour falls back to black.
			txtColor = StringUtils.isValidColor(txtColor) ? txtColor : "#000000";
			button.setTextColor(android.graphics.Color.parseColor(txtColor));
			applyTextStyle(button, introStyle);

			String introText = localize("Chapter_Introduction_Title");
			button.setText(introText);
			button.setTag("intro");
			bindChapterItem(button);
			row.addView(button);
			chapterSection.getPages().add(button);
		}

		sectionsMeasured = false;
		int btnFallbackColor = android.graphics.Color.parseColor(settings.getStyleValue(chapterStyle, "background-color"));
		int txtcolor = Color.BLACK;
		String color = settings.getStyleValue(chapterStyle, "color");
		txtcolor =  (StringUtils.isValidColor(color)) ? android.graphics.Color.parseColor(color) : txtcolor;
		Typeface tf = getFontHelper().loadTypefaceFor(getContext(), getBibleState(), chapterStyle);
		int fontSize = chapterStyle.getInt("font-size");
		int typefaceStyle = getFontHelper().parseFontWeight(getBibleState(), chapterStyle);
		boolean rtl = book.isRightToLeft();
		View previousButton = null;
		ViewGroup rowContainer = null;
		int col = 0;

		for (int j = 0; j < pageCount; j++)
		{
			Chapter article = (Chapter)pages.get(j);
			String key = article.getSlug();
			// The label prefers the page's audio reference, then its display name, then the
			// labelled slug.
			String displayText = resolveVerseLabel(book, volume, article);
			if ((rowContainer == null) || (col == columnCount))
			{
				if (!rtl)
				{
					LinearLayout row = new LinearLayout(getContext());
					rowContainer = row;
					row.setOrientation(LinearLayout.HORIZONTAL);
				}
				else
				{
					rowContainer = new RelativeLayout(getContext());
					rowContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				list.addView(rowContainer);
				col = 0;
				totalWidth += rowHeight;
			}
			LanguageButton button = createButton(chapterButtonWidth, chapterButtonHeight, margin, padding, rtl);
			// The id (index plus 100) lets the next right-to-left button be placed left of this
			// one.
			button.setId(j + 100);
			button.setBackgroundColor(btnFallbackColor);
			button.setTextColor(txtcolor);
			button.setTypeface(tf, typefaceStyle);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			button.setText(displayText);
			// The slug becomes the tag, which `bindChapterItem` reads as "intro" or as a page
			// number.
			button.setTag(key);
			bindChapterItem(button);
			if (rtl)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
				if (previousButton == null)
				{
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				}
				else
				{
					params.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
				}
			}
			rowContainer.addView(button);
			chapterSection.getPages().add(button);
			previousButton = button;
			col++;
		}
		// In tabbed mode the stored height includes the tab strip.
		int headerAdjustedHeight = viewPager != null ? totalWidth + getHeaderOffset() : totalWidth;
		chapterSection.setPageCount(count);
		chapterSection.setCurrentPage(headerAdjustedHeight);
		int popupBg = getPanelColor();
		// Colours both the outer list layout and this page's container with the panel colour.
		rootView.findViewById(IdRes.listLayout).setBackgroundColor(popupBg);
		list.setBackgroundColor(popupBg);
		observeLayout(list);
	}

	/**
	 * Rebuilds the verse page for the given page, or for the book's first page entry when none is
	 * given; with neither, the page is left empty after the reset. It makes one button per verse
	 * from first to last inclusive, with verse 0 shown as the introduction symbol, in rows of the
	 * `columnCount` the chapter page set.
	 */
	private void buildVerseSection(Publication currentVolume, Chapter article)
	{

		PageHolder section = verseSection;
		section.reset();
		article = article == null ? currentVolume.getFirstPageEntry() : article;
		if (article == null)
		{
			return;
		}
		AppSettings settings = getBibleState().getSettings();
		Bible book = getStyleContext();
		// Counts as a view of the page, even when the rebuild comes from a book pick.
		getDataSource().recordVerseView(book, currentVolume, article);
		int firstVerse = article.getFirstVerse();
		int lastVerse = article.getLastVerse();

		CssStyle verseStyle = settings.getStyle("ui.button.verse-number", book, currentVolume);
		int verseButtonWidth = dimensionFromStyle(verseStyle, "width",  50);
		int verseButtonHeight = dimensionFromStyle(verseStyle, "height", 50);

		int margin = dp(2);
		int padding = dp(3);
		int contentPadding = dp(3);
		int rowHeight = (margin * 2 + verseButtonHeight);

		int btnFallbackColor = android.graphics.Color.parseColor(settings.getStyleValue(verseStyle, "background-color"));
		int txtcolor = Color.BLACK;
		String color = settings.getStyleValue(verseStyle, "color");
		txtcolor =  (StringUtils.isValidColor(color)) ? android.graphics.Color.parseColor(color) : txtcolor;
		Typeface tf = getFontHelper().loadTypefaceFor(getContext(), getBibleState(), verseStyle);
		int fontSize = verseStyle.getInt("font-size");
		int typefaceStyle = getFontHelper().parseFontWeight(getBibleState(), verseStyle);
		// The stored height starts at the reserved width minus the content padding, plus the tab
		// strip: at density 1 that is 40 − 6 + 48 = 82, then 54 per row.
		int count = reservedWidth - (contentPadding * 2);
		count += getHeaderOffset();
		boolean rtl = book.isRightToLeft();
		ViewGroup list = section.getContainer();
		ViewGroup rowContainer = null;
		int col = 0;
		View previousButton = null;
		for (int verse = firstVerse; verse <= lastVerse; verse++)
		{
			String strVerse = Integer.toString(verse);
			String displayText;
			if (verse > 0)
			{
				displayText = book.getLabel(currentVolume, strVerse);
			}
			else
			{
				displayText = localize("Chapter_Introduction_Symbol");
			}
			if ((rowContainer == null) || (col == columnCount))
			{
				if (!rtl)
				{
					LinearLayout row = new LinearLayout(getContext());
					rowContainer = row;
					row.setOrientation(LinearLayout.HORIZONTAL);
				}
				else
				{
					rowContainer = new RelativeLayout(getContext());
					rowContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				list.addView(rowContainer);
				count += rowHeight;
				col = 0;
			}
			LanguageButton button = createButton(verseButtonWidth, verseButtonHeight, margin, padding, rtl);
			// The id (verse plus 1000) is what the right-to-left `LEFT_OF` rule of the next verse
			// button refers to.
			button.setId(verse + 1000);
			button.setBackgroundColor(btnFallbackColor);
			button.setTextColor(txtcolor);
			button.setTypeface(tf, typefaceStyle);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			button.setText(displayText);
			button.setTag(strVerse);

			bindVerseItem(button);

			if (rtl)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
				if (previousButton == null)
				{
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				}
				else
				{
					params.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
				}
			}
			rowContainer.addView(button);
			verseSection.getPages().add(button);
			col++;
			previousButton = button;
		}
		// Marks the bounds stale so the next `refreshHighlights` measures these buttons.
		sectionsMeasured = false;
		section.setCurrentPage(count);
	}

	/**
	 * Turns the audio section's reference into text and labels it for the book. A start chapter
	 * "3" with start verse 16, end chapter "4" and end verse 2 gives "3:16-4:2"; zero verses are
	 * left out, so the same range gives "3-4". A single verse gives "3:16". With no present media,
	 * or a reference with no entries, the result is empty.
	 */
	private String formatNoteRef(Bible book, Publication volume, AudioSection notesMedia)
	{
		String noteRef = "";
		if ((notesMedia != null) && (notesMedia.isPresent()))
		{
			Reference citation = notesMedia.getReference();
			if (citation.getCount() > 0)
			{
				noteRef = citation.getStartChapter();
				if (citation.isRange())
				{
					if (citation.getStartVerse() > 0)
					{
						noteRef = noteRef + ":" + citation.getStartVerse();
					}
					noteRef = noteRef + "-" + citation.getEndChapter();
					if (citation.getEndVerse() > 0)
					{
						noteRef = noteRef + ":" + citation.getEndVerse();
					}
				}
				else if (citation.isSingleVerse())
				{
					noteRef = noteRef + ":" + citation.getVerse();
				}
				noteRef = book.getLabel(volume, noteRef);
			}
		}
		return noteRef;
	}

	/**
	 * Background colour for footnote pop-ups, taken from the "body.footnote" style.
	 */
	private int footnoteBackground()
	{
		String bodyColor = getBibleState().getSettings().getStyleProperty("body.footnote", "background-color");
		return (Color.parseColor(bodyColor));
	}

	private Bible getStyleContext()
	{
		ScriptureReader scriptureReader = getBibleState();
		Bible book = scriptureReader.getSelectedBook();
		return book;
	}

	/**
	 * Uses the style's value when it parses to a positive number and the default otherwise,
	 * converting either to pixels through `dp`. A "60" gives dp(60); a missing value gives
	 * dp(dip).
	 */
	private int dimensionFromStyle(CssStyle section, String key, int dip)
	{
		int value = StringUtils.parseDimension(section.getValue(key));
		int px = dp(value > 0 ? value : dip);
		return px;
	}

	/**
	 * Falls through the audio reference, then the page's display name, then the labelled slug,
	 * moving on whenever the previous one is blank. A null page gives an empty label.
	 */
	private String resolveVerseLabel(Bible book, Publication volume, Chapter article)
	{
		String noteRef = "";
		if ((article != null) && (article.hasAudioSection()))
		{
			AudioSection notesMedia = article.getAudioSection();
			noteRef = formatNoteRef(book, volume, notesMedia);
		}
		if ((StringUtils.isBlank(noteRef)) && (article != null))
		{
			if (article.hasDisplayName())
			{
				noteRef = article.getDisplayName();
			}
			else
			{
				noteRef = book.getLabel(volume, article.getSlug());
			}
		}
		return noteRef;
	}

	private DataSource getDataSource()
	{
		return getAppState().getDataSource();
	}

	private FragmentManager getFragmentManager()
	{
		return this.fragmentManager;
	}

	private int getTextGravity(Bible book)
	{
		return (book.isRightToLeft()) ? 21 : 19;
	}

	private ScriptureReader getBibleState()
	{
		return this.bookState;
	}

	/**
	 * Width per column after the reserved padding, minus both margins: for example (970 − 40) / 3
	 * = 310, minus 4, gives 306.
	 */
	private int computeItemWidth(int maxWidth, int itemsPerRow, int margin)
	{
		int remainingWidth = maxWidth - this.reservedWidth;
		int count = remainingWidth / itemsPerRow;
		return count - margin * 2;
	}

	/**
	 * The book container is at most the screen width less 20 pixels, and also at most dp(250) in
	 * list mode or dp(400) in grid mode.
	 */
	private int computeContainerWidth()
	{
		boolean asList = isListMode();
		int maxWidth = Math.min(BitmapUtil.getScreenWidth(getContext()) - 20, dp(asList ? 250 : 400));
		return maxWidth;
	}

	private int getMaxWidth()
	{
		return (int)(BitmapUtil.getScreenWidth(getContext()) * .97D);
	}

	/**
	 * The same sum of paddings as the chapter page's reserved width: 6 + 16 + 12 + 6 = 40 pixels
	 * at density 1.
	 */
	private int getSectionPadding()
	{
		int paddingTotal = dp(3) * 2 + dp(8) * 2 + dp(6) * 2 + dp(3) * 2;
		return paddingTotal;
	}

	/**
	 * Matches by identity against each page's scroll view; null when the view belongs to none of
	 * them.
	 */
	private PageHolder findSectionFor(ObservableScrollView scrollView)
	{
		PageHolder match = null;
		if ((bookSection != null) && (scrollView == bookSection.getSettings()))
		{
			match = bookSection;
		}
		if ((chapterSection != null) && (scrollView == chapterSection.getSettings()))
		{
			match = chapterSection;
		}
		if ((verseSection != null) && (scrollView == verseSection.getSettings()))
		{
			match = verseSection;
		}
		PageHolder target = match;
		return target;
	}

	/**
	 * Screen bounds of the view, shifted left by the given amount; `measureSection` passes the
	 * left edge of the page's scroll view.
	 */
	private Rect getViewBounds(View source, int scrollPos)
	{
		int[] coords = new int[2];
		source.getLocationOnScreen(coords);
		Rect bounds = new Rect();
		bounds.left = (coords[0] - scrollPos);
		bounds.top = coords[1];
		bounds.right = (bounds.left + source.getWidth());
		bounds.bottom = (bounds.top + source.getHeight());
		return bounds;
	}

	private AiAppBase getAppState()
	{
		AiAppBase state = (AiAppBase)getContext().getApplicationContext();
		return state;
	}

	private int getHeaderOffset() {
		return dp(48);
	}

	/** The width in dp (the book grid page is laid out in dp) of a width in pixels. */
	private int fitWidth(int maxWidth)
	{
		return Math.round(maxWidth / getContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * After normalizing, only links of the form "B-<index>" act: "B-12" closes the pop-up and
	 * reports book 12. Other links are ignored.
	 */
	private void handleLink(String linkPath)
	{
		linkPath = StringUtils.normalizeLink(linkPath);
		if (linkPath.startsWith("B-"))
		{
			closeAndClear();
			linkPath = linkPath.substring(2);
			selectBook(Integer.parseInt(linkPath));
		}
	}

	/**
	 * Three columns when three cells with margins fit in the width left after the reserved
	 * padding, two otherwise. For example 930 usable and 129-pixel cells need 387, so 3.
	 */
	private int computeColumns(int maxWidth, int preferredWidth, int margin)
	{
		int usableWidth = maxWidth - this.reservedWidth;
		int itemWidthWithMargin = preferredWidth + margin * 2;
		int columnsNeeded = itemWidthWithMargin * 3;
		return usableWidth >= columnsNeeded ? 3 : 2;
	}

	/**
	 * Makes sure bounds are measured, then on each down, move or up event repaints every button of
	 * the page. The button containing the touch point is highlighted on down or move; the others,
	 * and every button on up, return to their own colour. The raw y gains the page's vertical
	 * scroll so it can be compared with the bounds `measureSection` recorded.
	 */
	private void handleTouch(MotionEvent motionEvent, PageHolder section)
	{
		View verseScroll = section.getSettings();
		Map rects = section.getPageMap();
		if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) || (motionEvent.getAction() == MotionEvent.ACTION_MOVE) || (motionEvent.getAction() == MotionEvent.ACTION_UP))
		{
			int x = (int)motionEvent.getRawX();
			int y = (int)motionEvent.getRawY();
			y += verseScroll.getScrollY();
			refreshHighlights();
			Iterator itr = rects.entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry entry = (Map.Entry)itr.next();
				LanguageButton btn = (LanguageButton)entry.getKey();
				Rect bounds = (Rect)entry.getValue();
				if ((bounds.contains(x, y)) && (motionEvent.getAction() != MotionEvent.ACTION_UP))
				{
					btn.setBackgroundColor(getHighlightColor());
				}
				else
				{
					btn.setBackgroundColor(btn.getBackColor());
				}
			}
		}
	}

	/**
	 * Replaces the page's bounds map with the current screen bounds of each of its buttons. A null
	 * page is skipped.
	 */
	private void measureSection(PageHolder section)
	{
		if (section != null)
		{
			section.getPageMap().clear();
			for (LanguageButton chapterButton : (List<LanguageButton>) section.getPages()) {
				Rect verseBounds = getViewBounds(chapterButton, section.getSettings().getLeft());

				section.getPageMap().put(chapterButton, verseBounds);
			}
		}
	}

	/**
	 * With no publication given, `shouldShowVerses` answers from the settings alone.
	 */
	private boolean hasVerseSelector()
	{
		return shouldShowVerses(null);
	}

	/**
	 * A blank "book-select" setting counts as list mode.
	 */
	private boolean isListMode()
	{
		AppSettings settings = getAppSettings();
		String mode = settings.getConfig().getString("book-select");
		return (StringUtils.isBlank(mode)) || (mode.equalsIgnoreCase("list"));
	}

	/**
	 * Both the settings permission and the "show-verse-selector" option are required. Given a
	 * publication, audio-only books need a title section and others need the W page flag; without
	 * one the answer is true.
	 */
	private boolean shouldShowVerses(Publication publication)
	{
		AppSettings settings = getBibleState().getSettings();
		if ((settings.isVerseSelectorAllowed()) && (settings.getConfig().isEnabled("show-verse-selector")))
		{
			return publication != null ? publication.isAudioOnlyMode() ? publication.hasTitleSection() : publication.hasPageFlagW() : true;
		}
		return false;
	}

	private boolean usesLegacyLayout()
	{
		return !getAppState().isModernLayoutEnabled();
	}

	private void selectBook(int index)
	{
		this.listener.onBookSelected(index);
	}

	private void selectChapter(int position)
	{
		this.listener.onChapterSelected(position);
	}

	private void selectVerseItem(Publication title, int position, int chapterSequence)
	{
		this.listener.onSelectRange(title, position, chapterSequence);
	}

	private void selectRange(int startChapter, int endChapter)
	{
		this.listener.onChapterRangeSelected(startChapter, endChapter);
	}

	/**
	 * Must run after the sections exist, because the adapter is built from `sections`. Selecting a
	 * tab resizes the pop-up to that page's stored height.
	 */
	private void setupTabs()
	{
		TabLayout tabLayout = (TabLayout)rootView.findViewById(IdRes.tabs);
		if (tabLayout != null)
		{
			String bg = getAppSettings().getStyleProperty("ui.selector.tabs", "background-color");
			if (StringUtils.isValidColor(bg))
				tabLayout.setBackgroundColor(Color.parseColor(bg));
			String txt = getAppSettings().getStyleProperty("ui.selector.tabs", "color");
			if (StringUtils.isValidColor(txt)) {
				int color = Color.parseColor(txt);
				tabLayout.setSelectedTabIndicatorColor(color);
				tabLayout.setTabTextColors(Color.LTGRAY, color);
			}

			tabLayout.setTabMode(0);
			tabLayout.setSelectedTabIndicatorHeight(dp(4));
			tabLayout.setLayoutDirection(getLayoutDirection());
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
			{
				@Override
				public void onTabSelected(TabLayout.Tab tab)
				{
					int pos = tab.getPosition();
					PageHolder section = sections.get(pos);
					int offset = section.getCurrentPage();
					setOffset(offset);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab){}
				@Override
				public void onTabReselected(TabLayout.Tab tab) {}
			});
			TabPagerAdapter adapter = new TabPagerAdapter(sections);
			viewPager.setAdapter(adapter);
			// Keeping two pages on each side alive keeps all three selector pages built while the
			// user moves between tabs.
			viewPager.setOffscreenPageLimit(2);
			tabLayout.setupWithViewPager(viewPager);
			styleTabs(tabLayout);
		}
	}
	/**
	 * Direction here comes from the "layout-direction" setting, where 1 means right-to-left.
	 */
	private boolean isRtl()
	{
		 AppSettings settings = this.getAppSettings();
		 return (settings.getSettings().getInt("layout-direction", 0) == 1);
	}

	/**
	 * Plan-notes books are hidden, and glossaries follow `showGlossary`. A book's own
	 * "show-in-book-selector" note can then override, defaulting to the visibility decided so far;
	 * it is consulted only for books still visible.
	 */
	private boolean isVisibleInSelector(Publication book)
	{
		boolean visible = !book.isPlanNotesMode();
		if ((visible) && (book.isGlossary()))
		{
			visible = showGlossary;
		}

		if (visible)
		{
			visible = StringUtils.parseBoolean(book.getNotes().getString("show-in-book-selector"), visible);
		}
		return visible;
	}

	/**
	 * Clears the per-popup state before each show; clearing `dismissed` lets the next `dismiss`
	 * report the reader's selection again.
	 */
	private void reset(){
		sections.clear();
		bookSection = null;
		chapterSection = null;
		verseSection = null;
		viewPager = null;
		currentChapter = null;
		currentVerse = 0;
		dismissed = false;
	}

	/**
	 * Shows the books as an HTML grid in a content web view rather than as buttons. A link in the
	 * grid reaches `handleLink`. Any earlier web view is released before a new one is made, and
	 * the pop-up is sized from the renderer's table size converted with `dp`.
	 */
	private void showSimpleLayout()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(LayoutIds.popup_menu_list, null);
		if (this.webView != null)
		{
			this.webView.release();
			this.webView = null;
		}
		LinearLayout list = (LinearLayout)rootView.findViewById(IdRes.listLayout);
		list.removeAllViews();

		this.webView = getAppState().createWebView(getContext(), footnoteBackground());
		// Zero height with weight 2 lets the web view take its share of the list's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0F);
		this.webView.setLayoutParams(params);
		list.addView((View)this.webView, 0);

		this.webView.prepare();
		this.webView.start();
		ContentWebViewListener contentListener = new ContentWebViewListener()
		{
			@Override
			public void onLinkClicked(String linkPath)
			{
				handleLink(linkPath);
			}
		};
		this.webView.setListener(contentListener);

		BookListRenderer renderer = new BookListRenderer(getBibleState());
		int maxWidth = computeContainerWidth();
		// The renderer lays out in dp, so the pixel width is converted first.
		int fitWidth = fitWidth(maxWidth);
		String html = renderer.renderBookGrid(getStyleContext(), fitWidth);

		this.webView.loadHtml(html);

		int tableWidth = this.dp(renderer.getTableWidth());
		int tableHeight = this.dp(renderer.getTableHeight());

		int gravity = isRtl() ? Gravity.RIGHT: Gravity.LEFT;

		showAligned(rootView, tableWidth, tableHeight, gravity);
	}

	/**
	 * With "show-chapter-selector-after-book" the pop-up has book, chapter and (when allowed)
	 * verse tabs; otherwise only the book list. Pages are created and tabbed before being filled.
	 * The width is the larger of the book width and the chapter width capped at 97% of the screen,
	 * and the height is the book page's stored height.
	 */
	private void showFullLayout(boolean isList)
	{
		this.scrollTarget = 0;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (getAppSettings().getConfig().isEnabled("show-chapter-selector-after-book"))
		{
			this.rootView = inflater.inflate(LayoutIds.popup_menu_tabs, null);
			this.viewPager = ((ViewPager)rootView.findViewById(IdRes.viewPager));
			this.bookSection = createSection("Selector_Book", this.viewPager);
			this.chapterSection = createSection("Selector_Chapter", this.viewPager);
			if (hasVerseSelector())
			{
				this.verseSection = createSection("Selector_Verse", this.viewPager);
			}
			setupTabs();
		}
		else
		{
			this.rootView = inflater.inflate(LayoutIds.popup_menu_list, null);
			LinearLayout list = (LinearLayout)this.rootView.findViewById(IdRes.listLayout);
			this.bookSection = createSection("Selector_Book", list);
		}

		Publication volume = this.getBibleState().getCurrentChapter();
		this.addBooks(volume, isList);

		if (this.chapterSection != null)
		{
			this.buildChapterSection(volume);
		}

		if (this.verseSection != null)
		{
			Chapter article = this.getBibleState().getEffectivePage();
			if (article == null)
			{
				// Without an effective page, the verse page starts from the book's first page
				// entry.
				article = volume.getFirstPageEntry();
			}

			this.currentVerse = (article != null ? article.getDefaultVerse() : 0);
			this.buildVerseSection(volume, article);
		}

		int newWidth = this.bookSection.getPageCount();
		if (this.chapterSection != null)
		{
			int chapterWidth = Math.min(this.getMaxWidth(), this.chapterSection.getPageCount());
			if (chapterWidth > newWidth)
			{
				newWidth = chapterWidth;
			}
		}

		if (isList)
		{
			int padding = this.getSectionPadding();
			int scrollPadding = this.dp(3) * 2;
			int scrollMargin = this.dp(2) * 2;
			// List buttons get the final width minus the section padding, scroll padding, margins
			// and dp(6): at density 1 with a width of 364 that is 364 − 40 − 6 − 4 − 6 = 308.
			int itemTextWidth = newWidth - padding - scrollPadding - scrollMargin - this.dp(6);
			Iterator itr = this.bookSection.getPages().iterator();
			while (itr.hasNext())
			{
				LanguageButton buttonZ = (LanguageButton)itr.next();
				BitmapUtil.applyWidth(buttonZ, itemTextWidth, true);
			}
		}

		int gravity = isRtl() ? Gravity.RIGHT: Gravity.LEFT;
		this.showAligned(this.rootView, newWidth, this.bookSection.getCurrentPage(), gravity);

		// Waits 100 ms on the main thread so the pop-up has a height, then scrolls only when the
		// current book's row would end below the visible part of the list.
		if (this.scrollTarget > 0) {
			// Scroll the current book into view once the popup has been laid out
			new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						@Override
						public void run() {
							if(bookSection.getSettings().getHeight() < (scrollTarget + rowHeight)) {
								bookSection.getSettings().scrollTo(0, scrollTarget);
							}
						}
					},
					100);
		}

	}

	/**
	 * Replaces any open "popup" fragment. Only the first pop-up of a chain is put on the back
	 * stack as "ft-first-popup", which `dismiss` pops. `setFragmentManager` must have been called
	 * first.
	 */
	public void showPopup(String noteText, StyleContext inheritedStyle, Bible book)
	{
		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		String tag = null;
		Fragment prev = this.getFragmentManager().findFragmentByTag("popup");
		if (prev != null)
		{
			ft.remove(prev);

		}
		else
		{
			tag = "ft-first-popup";
		}

		ft.addToBackStack(tag);
		PopupFragment popUpFragment = PopupFragment.newInstance(noteText, this.footnoteBackground());
		popUpFragment.setStyleContext(inheritedStyle);
		popUpFragment.setBible(book);
		popUpFragment.show(ft, "popup");
	}

	/**
	 * Width is the icon column (dp 56), the list padding, the widest label and dp(24); height is
	 * the padding plus dp(56) per item. At density 1 with three items and a 100-pixel label: 56 +
	 * 16 + 100 + 24 = 196 by 16 + 168 = 184. An alignment of 1 puts the menu on the left.
	 */
	public void showAnchoredMenu(ShareMenu menu, int horzAlignment, View anchor, boolean labeled)
	{
		int itemHeight = dp(56);
		int labelWidth = 0;
		this.popupViews.clear();
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuView = inflater.inflate(LayoutId.popup_options, null);
		LinearLayout optionsBox = (LinearLayout)menuView.findViewById(IdRes.listLayout);
		labelWidth = populateMenuItems(menu, itemHeight, optionsBox, labeled);
		int bgColor = getPanelColor();
		optionsBox.setBackgroundColor(bgColor);
		int gravity = horzAlignment == 1 ? Gravity.LEFT: Gravity.RIGHT;
		int halfWidth = dp(56) + dp(8) * 2 + labelWidth + dp(24);
		int halfHeight = dp(8) * 2 + itemHeight * menu.size();
		if (anchor != null)
		{
			showAnchored(menuView, anchor, halfWidth, halfHeight, gravity);

		}
		else
		{
			showAligned(menuView, halfWidth, halfHeight, gravity);
		}
	}

	/**
	 * Unlabelled menus become one horizontal strip: dp(56) per item wide and one item high, plus
	 * padding. Labelled ones are sized as in `showAnchoredMenu`.
	 */
	public void showMenuAtPosition(ShareMenu menu, int x, int y, boolean labeled)
	{
		int itemHeight = dp(56);
		int labelWidth = 0;
		this.popupViews.clear();
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuView = inflater.inflate(LayoutId.popup_options, null);

		LinearLayout optionsBox = (LinearLayout)menuView.findViewById(IdRes.listLayout);
		if (!labeled)
		{
			optionsBox.setOrientation(LinearLayout.HORIZONTAL);
		}
		labelWidth = populateMenuItems(menu, itemHeight, optionsBox, labeled);
		int bgColor = getPanelColor();
		optionsBox.setBackgroundColor(bgColor);

		int halfWidth = dp(8) * 2 + (labeled ? dp(56) + labelWidth + dp(24) : dp(56) * menu.size());
		int halfHeight = dp(8) * 2 + (labeled ? itemHeight * menu.size() : itemHeight);

		showAtPosition(menuView, halfWidth, halfHeight, x, y);
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutIds.popup_window;
	}

	/**
	 * Does nothing for an id without a label in the open menu.
	 */
	public void setPopupText(int itemId, String text)
	{
		TextView tv = (TextView)this.popupViews.get(itemId);
		if (tv != null)
		{
			tv.setText(text);
		}
	}

	/**
	 * Adds one clickable row per menu item and returns the widest label in pixels, which the
	 * callers use to size the menu. Labelled rows record their label in `popupViews`. A click
	 * dismisses the menu and then reports the id stored in the row's tag.
	 */
	private int populateMenuItems(ShareMenu menu, int itemHeight, LinearLayout actionsBox, boolean labeled)
	{
		int labelWidth = 0;

		WritingSystem writingSystem = getBibleState().getSelectedBook().getWritingSystem();
		// Icon and label order follows the selected book's writing system, not the layout
		// direction setting.
		boolean rtl = (writingSystem != null) && (writingSystem.getTextDirection().isRtl());

		Iterator itr = menu.iterator();
		while (itr.hasNext())
		{
			ShareMenuItem item = (ShareMenuItem)itr.next();
			LinearLayout actionRow = new LinearLayout(getContext());

			ViewGroup.MarginLayoutParams rParams = labeled ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight) : new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.MATCH_PARENT);

			rParams.setMargins(0, 0, 0, 0);
			actionRow.setLayoutParams(rParams);
			actionRow.setOrientation(LinearLayout.HORIZONTAL);
			actionsBox.addView(actionRow);
			ImageView icon = createIconView(item.getIconId());
			icon.setPadding(dp(16), dp(16), dp(16), 0);
			if (labeled)
			{
				TextView label = new TextView(getContext());
				LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
				label.setLayoutParams(labelParams);
				label.setGravity(8388627);
				label.setText(item.getLabel());
				label.setTextColor(Color.DKGRAY);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
				this.popupViews.put(item.getItemId(), label);

				labelWidth = Math.max(labelWidth, (int)label.getPaint().measureText(item.getLabel()));

				if (rtl)
				{
					actionRow.addView(label);
					actionRow.addView(icon);
				}
				else
				{
					actionRow.addView(icon);
					actionRow.addView(label);
				}
			}
			else
			{
				actionRow.addView(icon);

			}

			TypedValue outValue = new TypedValue();
			// Gives each row the theme's standard pressed feedback.
			getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			actionRow.setBackgroundResource(outValue.resourceId);
			actionRow.setTag(item.getItemId());
			actionRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
					int itemId = (Integer)v.getTag();
					listener.onMenuItemSelected(itemId);
					Log.d("AB-PopupManager", "Popup menu item clicked: " + itemId);
				}
			});
		}
		return labelWidth;
	}

	private ImageView createIconView(int iconResId)
	{
		ImageView icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageDrawable(BitmapUtil.tintDrawable(ResourcesCompat.getDrawable(getContext().getResources(), iconResId, null), Color.DKGRAY));
		return icon;
	}

	private void addBooks(Publication currentVolume, boolean isList)
	{
		buildBookList(currentVolume, isList);
	}

	/**
	 * Wraps a vertical container in a scroll view reporting to this host, adds it to the panel and
	 * appends it to `sections`, so the creation order fixes the tab order.
	 */
	private PageHolder createSection(String translationKey, ViewGroup panel){
		ObservableScrollView scroller = new ObservableScrollView(getContext());
		LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = dp(6);
		sParams.setMargins(margin, margin, margin, margin);
		scroller.setLayoutParams(sParams);
		scroller.setScrollViewListener(this);
		scroller.setOverScrollMode(2);
		LinearLayout container = new LinearLayout(getContext());
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.VERTICAL);
		int sectionPadding = dp(3);
		int padTopLeft = sectionPadding + dp(3);
		container.setPadding(padTopLeft, sectionPadding, padTopLeft, sectionPadding);
		scroller.addView(container);
		panel.addView(scroller);
		PageHolder section = new PageHolder(translationKey, scroller, container);

		sections.add(section);

		return section;
	}

	/**
	 * Walks the tab strip (the TabLayout's first child) and gives every tab text view the
	 * "ui.selector.tabs" typeface, with all caps turned off.
	 */
	private void styleTabs(TabLayout tabLayout)
	{
		final String SELECTOR_TAB = "ui.selector.tabs";
		Typeface tf = getFontHelper().loadTypefaceByName(getBibleState(), SELECTOR_TAB, getContext());
		ViewGroup slidingTabStrip = (ViewGroup)tabLayout.getChildAt(0);
		int tabCount = slidingTabStrip.getChildCount();
		for (int i=0; i< tabCount; i++) {
			ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);
			int textViewCount = tab.getChildCount();
			for (int j=0; j < textViewCount; j++) {
				View tabElement = tab.getChildAt(j);
				if (tabElement instanceof TextView) {
					TextView tabTextView = (TextView)tabElement;
					getFontHelper().applyTypefaceByName(getBibleState(), tabTextView, SELECTOR_TAB, tf);
					tabTextView.setAllCaps(false);
				}
			}
		}
	}

	/**
	 * A selector with the chapter page, plus the verse page when the current book allows verses,
	 * for the reader's current book. Here an alignment of 1 means the right side, the opposite of
	 * the anchored menu.
	 */
	public void showChapterSelector(int horzAlignment)
	{
		reset();
		pendingRefresh = true;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Publication volume = this.getBibleState().getCurrentChapter();
		if (shouldShowVerses(volume))
		{
			rootView = inflater.inflate(LayoutIds.popup_menu_tabs, null);
			viewPager = ((ViewPager)rootView.findViewById(IdRes.viewPager));
			chapterSection = createSection("Selector_Chapter", viewPager);
			verseSection = createSection("Selector_Verse", viewPager);
			setupTabs();
		}
		else
		{
			rootView = inflater.inflate(LayoutIds.popup_menu_list, null);
			LinearLayout list = (LinearLayout)rootView.findViewById(IdRes.listLayout);
			chapterSection = createSection("Selector_Chapter", list);
		}

		Chapter article = this.getBibleState().getEffectivePage();
		if (article == null)
		{
			article = volume.getFirstPageEntry();
		}
		currentVerse = (article != null ? article.getDefaultVerse() : 0);
		buildChapterSection(volume);
		if (verseSection != null)
		{
			buildVerseSection(volume, article);
		}
		// Width is the chapter page's width capped at 97% of the screen; height is its stored
		// height.
		int newWidth = Math.min(getMaxWidth(), chapterSection.getPageCount());
		int gravity = horzAlignment == 1 ? Gravity.RIGHT: Gravity.LEFT;
		showAligned(rootView, newWidth, chapterSection.getCurrentPage(), gravity);
	}

	/** The text size the text appearance panel starts from. */
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	/**
	 * The text appearance panel: a text size slider and a line height slider (each when the
	 * options ask for it), a row of fonts per collection and a row per collection's resources.
	 * Sliders report each new value; a font or resource row reports its pick and closes the panel.
	 */
	public void showTextAppearance(app.panel.TextAppearanceOptions options)
	{
		reset();
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(16), dp(8), dp(16), dp(8));
		if (options.hasFontSizeSlider())
		{
			final int min = getAppSettings().getMinZoom();
			// The slider runs from 0 to max − min and reports value + min. With a minimum of 50, a
			// maximum of 300 and size 120 it starts at 70 of 250, and moving it to 100 reports
			// 150.
			addSlider(panel, localize("Text_Size"), getAppSettings().getMaxZoom() - min, fontSize - min, new SliderListener() {
				public void onValue(int value) { listener.onTextSizeChanged(value + min); }
			});
		}
		if (options.hasLineHeightSlider())
		{
			// The slider covers line heights 100 to 250: a current 130 starts it at 30.
			addSlider(panel, localize("Line_Height"), 150, getBibleState().getSettings().getLineHeight() - 100, new SliderListener() {
				public void onValue(int value) { listener.onLineHeightChanged(value + 100); }
			});
		}
		for (final app.panel.TextAppearanceOptions.FontOption option : options.getFontOptions())
		{
			for (Object item : option.fonts)
			{
				final String font = String.valueOf(item);
				// The collection's current font is drawn in the highlight colour.
				TextView row = addRow(panel, font, font.equals(option.font));
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { close(); listener.onFontSelected(option.collectionId, font); }
				});
			}
		}
		// A row per colour theme of the app (Normal, Sepia, Dark ...); a pick restyles the screen
		for (final app.colors.ColorItem theme : getAppSettings().getColorThemes())
		{
			if (theme.isEnabled())
			{
				TextView row = addRow(panel, theme.getName(), theme.getName().equals(getAppSettings().getColorTheme()));
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { close(); ((BaseActivity) getContext()).selectColorTheme(theme.getName()); }
				});
			}
		}
		for (final app.panel.ResourceOption option : options.getResourceOptions())
		{
			TextView row = addRow(panel, option.getCaption(), false);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) { close(); listener.onResourceOptionSelected(option); }
			});
		}
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(panel);
		// Shown right-aligned at 97% of the screen width, with the height wrapping the panel.
		showAligned(scroll, getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
	}

	private interface SliderListener
	{
		void onValue(int value);
	}

	private void addSlider(LinearLayout panel, String label, int max, int value, final SliderListener sliderListener)
	{
		addRow(panel, label, false);
		SeekBar slider = new SeekBar(getContext());
		slider.setMax(max);
		// The start value is clamped into the slider range: −10 becomes 0.
		slider.setProgress(Math.max(0, Math.min(max, value)));
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user moves are reported, so setting the start value fires no callback.
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (fromUser) sliderListener.onValue(progress); }
			public void onStartTrackingTouch(SeekBar bar) {}
			public void onStopTrackingTouch(SeekBar bar) {}
		});
		panel.addView(slider);
	}

	/**
	 * Adds a text row and returns it so the caller can attach a click action; a selected row is
	 * drawn in the highlight colour.
	 */
	private TextView addRow(LinearLayout panel, String text, boolean selected)
	{
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setPadding(0, dp(8), 0, dp(8));
		if (selected)
		{
			row.setTextColor(getHighlightColor());
		}
		panel.addView(row);
		return row;
	}

	/**
	 * Resets state and marks a selector as open, then shows either the web view book grid (when
	 * the modern layout is off) or the button selector in list or grid mode.
	 */
	public void show()
	{
		reset();
		pendingRefresh = true;
		if (usesLegacyLayout())
		{
			showSimpleLayout();
		}
		else
		{
			boolean isListMode = isListMode();
			showFullLayout(isListMode);
		}
	}

	/**
	 * Any vertical scroll of a selector page returns all its buttons to their own colour, dropping
	 * a highlight the finger has left.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY)
	{
		PageHolder section = findSectionFor(scrollView);
		if (section != null)
		{
			if (y != oldY)
			{
				Iterator itr = section.getPageMap().entrySet().iterator();
				while (itr.hasNext())
				{
					Map.Entry entry = (Map.Entry)itr.next();
					LanguageButton button = (LanguageButton)entry.getKey();
					button.setBackgroundColor(button.getBackColor());
				}
			}
		}
	}

	/**
	 * Marks the close as caused by a pick before dismissing.
	 */
	private void closeAndClear(){
		dismissed = true;
		dismiss();
	}

	/**
	 * Reports the reader's current book and page only when a selector was open and no pick closed
	 * it, then clears the flag so it can't report twice. After the window closes it pops the back
	 * stack by the name `showPopup` gave the first footnote pop-up.
	 */
	@Override
	public void dismiss()
	{
		this.popupViews.clear();
		if ((pendingRefresh) && (!dismissed) && (this.listener != null))
		{
			ScriptureReader scriptureReader = getBibleState();
			if (scriptureReader != null)
			{
				this.listener.onSelectionChanged(scriptureReader.getCurrentChapter(), scriptureReader.getCurrentPage());
			}
		}
		pendingRefresh = false;
		super.dismiss();

		FragmentManager fm = getFragmentManager();
		if (fm != null)
		{
			fm.popBackStack("ft-first-popup", 1);
		}
	}

	public void setFragmentManager(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Measures all three pages once per rebuild; pages that don't exist are skipped by
	 * `measureSection`.
	 */
	private void refreshHighlights()
	{
		if (!sectionsMeasured)
		{
			measureSection(bookSection);
			measureSection(chapterSection);
			measureSection(verseSection);
			sectionsMeasured = true;
		}
	}
}

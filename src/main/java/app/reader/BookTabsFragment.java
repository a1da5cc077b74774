/*
 * Shows one book of the current library as a scrollable tab strip over a ViewPager whose pages
 * come from SongListPagerAdapter. The title travels in the "book-id" argument set by newInstance
 * and is resolved, and loaded if needed, in onCreateView before it goes to the adapter. Tab colors
 * come from the "ui.selector.tabs" style, and applyTheme repaints the root, pager, tabs and every
 * page fragment. The activity, kept as a PageLoadedListener from onAttach, is notified once the
 * view is built.
 */
package app.reader;

import app.adapters.SongListPagerAdapter;
import app.main.IdRes;
import app.main.LayoutIds;
import app.page.PageLoadedListener;
import app.publication.Bible;
import app.publication.Publication;
import app.util.BitmapUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class BookTabsFragment extends BaseEditorFragment {
	private ViewPager viewPager;

	private SongListPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View result = inflater.inflate(LayoutIds.fragment_book_tabs, container,
				false);
		initRootView(result);
		
        this.viewPager = (ViewPager) result.findViewById(IdRes.pager);

        // The bundle must come from newInstance; without arguments getArguments() returns null and
        // this read throws.
        final String bookTitle = getArguments().getString("book-id");
        // May be null when no current Bible is set or the title is not found; the adapter receives
        // it as is.
        Publication booktitle = loadBook(bookTitle);
        TabLayout tabLayout = findTabLayout(result);
        setupTabs(tabLayout);
        this.pagerAdapter = new SongListPagerAdapter(getChildFragmentManager());
        pagerAdapter.setBook(getLibrary());
        pagerAdapter.setChapter(booktitle);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Stays null when the fragment is attached to a context that is not an Activity, so the
        // notification is then skipped.
        if (pageListener != null) {
            pageListener.onPageLoadedCallback();
        }
		return result;
	}

	private TabLayout getTabLayout() {
		return findTabLayout(getView());
	}

	private TabLayout findTabLayout(View root) {
		if (root!=null) {
			return root.findViewById(IdRes.tabs);
		} else {
			return null;
		}
	}

	private void setupTabs(TabLayout tabLayout) {
		if (tabLayout!=null) {
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			styleTabs(tabLayout);
		}
	}

	/**
	 * The strip background comes from the style's background-color, with Color.BLACK passed as
	 * fallback; its color value becomes both the selected tab text and the indicator color, while
	 * unselected tabs stay light gray.
	 */
	private void styleTabs(TabLayout tabLayout) {
		if (tabLayout!=null) {
			String selectTabsStyle = getConfig().getStyleProperty("ui.selector.tabs", "background-color");
			final int tabBarColor = BitmapUtil.parseColor(selectTabsStyle, Color.BLACK);
			
			tabLayout.setBackgroundColor(tabBarColor);
			
			String tabTextSizeStyle = getConfig().getStyleProperty("ui.selector.tabs", "color");
			final int tabTextSize = BitmapUtil.parseColor(tabTextSizeStyle, Color.WHITE);
			
			tabLayout.setTabTextColors(Color.LTGRAY, tabTextSize);
			tabLayout.setSelectedTabIndicatorColor(tabTextSize);
		}
	}

    @Override
    public int getScreenId() {
        return 53;
    }

    @Override
    public void applyTheme() {
        String colorString = getConfig().getBackgroundColor();
        // Color.parseColor throws IllegalArgumentException if the configured background is not a
        // valid color string.
        int bgColor = Color.parseColor(colorString);
        View rootView = getView();
        if (rootView!=null) {
            rootView.setBackgroundColor(bgColor);
        }
        if (viewPager!=null) {
            viewPager.setBackgroundColor(bgColor);
        }
        styleTabs(getTabLayout());
        if (pagerAdapter!=null && viewPager!=null) {
            for(int i = 0; i < pagerAdapter.getCount(); i++) {
                // instantiateItem hands back each page's fragment; the cast assumes every page is
                // a SongListFragment.
                BaseEditorFragment f = (SongListFragment) pagerAdapter.instantiateItem(viewPager, i);
                f.applyTheme();
            }
        }
    }

    private PageLoadedListener pageListener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An activity that does not implement PageLoadedListener fails at attach time with a
            // message naming it.
            try {
                pageListener = (PageLoadedListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(
                        activity.toString() + " must implement OnPageLoadedListener");
            }
        }
    }

    private Publication loadBook(String bookTitle) {
        final Bible bible = getLibrary().getCurrentBook();
        if (bible != null) {
            Publication book = bible.getBook(bookTitle);
            // Content is loaded only once: a book that already has content is returned untouched.
            if (book != null && !book.hasContent()) {
                getBookLoader().loadBook(bible, book);
            }
            return book;
        }  else {
            return null;
        }
    }

    public static BookTabsFragment newInstance(String bookTitle) {
        BookTabsFragment fragment = new BookTabsFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookTitle);
        fragment.setArguments(args);
        return fragment;
    }
}

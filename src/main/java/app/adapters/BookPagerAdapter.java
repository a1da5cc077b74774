/*
 * Supplies BookPageFragment pages to a ViewPager in one of two modes, which isBetweenBooksSwipe
 * chooses on every call. In one mode the pages belong to the single current book; in the other
 * they form one continuous run over every page of every book in the Bible, mirrored for
 * right-to-left text. Each fragment created is kept in a list until destroyItem drops it, so
 * releaseFragments can release their web views, and setPrimaryItem tracks the page on screen.
 * While a refresh is pending, new pages start with their text hidden.
 */
package app.adapters;

import app.main.AiAppBase;
import app.main.DataSource;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.reader.BookPageFragment;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final ScriptureReader book;
    private final Bible chapters;
    private final int pageCount;
    private final String bookId;
    private final int initialIndex;
    private final List fragments;
    private BookPageFragment primaryFragment = null;
    private boolean refreshPending = false;

    public BookPagerAdapter(Context context, FragmentManager fragmentManager, ScriptureReader book, Bible chapters, Publication chapter, int pageCount, int initialIndex) {
        super(fragmentManager);
        // The application context is kept, and getHost casts it to AiAppBase, so the application
        // must be of that type.
        this.context = context.getApplicationContext();
        this.book = book;
        this.chapters = chapters;
        // In single-book mode an introduction adds one page ahead of the given count: 50 chapters
        // with an introduction give 51 pages.
        this.pageCount = pageCount + ((chapter != null && chapter.hasIntroduction()) ? 1 : 0);
        this.bookId = (chapter != null) ? chapter.getBookId() : "";
        this.initialIndex = initialIndex;
        this.fragments = new ArrayList();
    }

    private DataSource getHost() {
        return ((AiAppBase) this.context).getDataSource();
    }

    private boolean isReversed() {
        return getChapters().isRightToLeft();
    }

    public boolean isBetweenBooksSwipe() {
        // Quiz chapters turn this mode off even when the setting is on.
        return book.getSettings().getBoolean("book-swipe-between-books") && !Publication.isQuiz(book.getCurrentChapter());
    }

    private boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Loads every book and adds its pages to the Bible total. A book adds one start page if it has
     * an introduction, then one page if it is converted or an HTML5 module, or else its visible
     * page count. A book with an introduction and 3 visible pages adds 4.
     */
    private void loadChapters() {
        Bible bible = getChapters();
        for (Publication chapter : bible.getBooks()) {
            getHost().loadBook(bible, chapter);
            chapter.setStartPageNumber(chapter.hasIntroduction() ? 1 : 0);
            bible.addPageCount(chapter.getStartPageNumber());
            int visiblePages = (chapter.isConverted() || chapter.isHtml5Module()) ? 1 : chapter.getVisiblePageCount();
            chapter.setPageCount(visiblePages);
            bible.addPageCount(visiblePages);
        }
    }

    public Bible getChapters() {
        return this.chapters;
    }

    public BookPageFragment getCurrentPage() {
        return this.primaryFragment;
    }

    @Override  // androidx.viewpager.widget.PagerAdapter
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof BookPageFragment) {
            Log.d("BookPagerAdaptor", "Removing chapter: " + ((BookPageFragment) object).getPageTitle());
            fragments.remove(object);
        }

    }

    public void releaseFragments() {
        Iterator iterator = fragments.iterator();
        while (iterator.hasNext()) {
            ((BookPageFragment) iterator.next()).releaseWebView();
        }

    }

    @Override  // androidx.viewpager.widget.PagerAdapter
    public int getCount() {
        if (isBetweenBooksSwipe()) {
            Bible bible = getChapters();
            if (bible == null) {
                return 0;
            }
            // A zero total is taken to mean the books are not loaded yet, so they are loaded here
            // and the total is read again.
            int chaptersCount = bible.getTotalPageCount();
            if (chaptersCount == 0) {
                loadChapters();
                chaptersCount = bible.getTotalPageCount();
            }
            return chaptersCount;

        } else {
            return this.pageCount;
        }
    }

    @Override  // androidx.fragment.app.FragmentStatePagerAdapter
    public Fragment getItem(int position) {
        String bookId;
        Publication publication;
        Bible bible = getChapters();
        if (isBetweenBooksSwipe()) {
            int chaptersCount = bible.getTotalPageCount();
            // For right-to-left text the position is mirrored across the whole run: with 10 pages,
            // pager position 0 becomes page 9.
            if (isReversed()) {
                position = chaptersCount - position - 1;
            }
            Publication chapterIndex = bible.getBookAtPage(position);
            if (chapterIndex != null) {
                bookId = chapterIndex.getBookId();
                // The variable now holds the page's offset inside its book, counted from that
                // book's first page in the Bible.
                chaptersCount = position - bible.getStartPageOf(chapterIndex);
                if (isReversed()) {
                    publication = chapterIndex;
                    // Mirrors the offset back within the book. With a page count of 3, a start
                    // page number of 1 and an offset of 1, this gives 3 + 1 - 1 - 1 = 2.
                    position = chapterIndex.getPageCount() + publication.getStartPageNumber() - chaptersCount - 1;
                    BookPageFragment pageView = BookPageFragment.newInstance(bookId, bible.getId(), position, this.initialIndex);
                    pageView.setTextHidden(isRefreshPending());
                    fragments.add(pageView);
                    return pageView;
                }
                publication = chapterIndex;
                position = chaptersCount;
            } else {
                // A page that falls in no book opens page 0 with an empty book id.
                position = 0;
                bookId = "";
            }

        } else {
            bookId = this.bookId;
        }
        BookPageFragment pageView = BookPageFragment.newInstance(bookId, bible.getId(), position, this.initialIndex);
        pageView.setTextHidden(isRefreshPending());
        fragments.add(pageView);
        return pageView;
    }

    @Override  // androidx.viewpager.widget.PagerAdapter
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged rebuilds all pages.
        return -2;
    }

    public void setRefreshPending(boolean pending) {
        this.refreshPending = pending;
        // Only the page on screen is told to show its text; other live pages keep the hidden state
        // they were created with.
        if (this.primaryFragment != null && !isRefreshPending()) {
            this.primaryFragment.showText();
        }

    }

    @Override  // androidx.viewpager.widget.PagerAdapter
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The web view resumes only when the primary page changes, not on repeated calls for the
        // same page.
        if (this.primaryFragment != object) {
            this.primaryFragment = (BookPageFragment) object;
            this.primaryFragment.resumeWebView();
        }
        super.setPrimaryItem(container, position, object);
    }
}

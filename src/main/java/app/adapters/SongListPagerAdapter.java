/*
 * Serves two fixed tabs of song lists for one chapter: position 0 orders songs by number, and any
 * other position orders them by title. Each tab's fragment is created once and then reused, and
 * the current book is pushed into it on every getItem. setChapter and setBook must be called
 * before the pager asks for items, because getItem reads the chapter's book id.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.util.LocalizedStrings;

import app.publication.Publication;
import app.publication.ScriptureReader;
import app.publication.SongOrder;

import app.reader.SongListFragment;

public class SongListPagerAdapter extends FragmentStatePagerAdapter {

    private Publication chapter;
    private ScriptureReader book;

    private SongListFragment byNumberFragment = null;
    private SongListFragment byTitleFragment = null;
    /**
     * -1 marks the count as unset, and getCount fixes it at 2 on the first call.
     */
    private int pageCount = -1;

    public SongListPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    private String localize(String key) {
        return LocalizedStrings.INSTANCE.get(key);
    }

    public void setChapter(Publication chapter) {
        this.chapter = chapter;
    }

    public void setBook(ScriptureReader book) {
        this.book = book;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getCount() {
        if (this.pageCount < 0) {
            this.pageCount = 2;
        }
        return this.pageCount;
    }

    @Override // androidx.fragment.app.FragmentStatePagerAdapter
    public Fragment getItem(int position) {
        SongListFragment songListFragment;
        if (position == 0) {
            if (byNumberFragment == null) {
                byNumberFragment = SongListFragment.newInstance(book, chapter.getBookId(), SongOrder.BY_SONG_NUMBER);
            }
            songListFragment = byNumberFragment;
        } else {
            if (byTitleFragment == null) {
                byTitleFragment = SongListFragment.newInstance(book, chapter.getBookId(), SongOrder.BY_SONG_TITLE);
            }
            songListFragment = byTitleFragment;
        }
        // Because the fragments are cached in fields, the same instance comes back on later calls,
        // and setBook refreshes it with the latest book.
        if (songListFragment != null) {
            songListFragment.setBook(book);
        }
        return songListFragment;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getItemPosition(Object object) {
        // Both tabs are refreshed after notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public CharSequence getPageTitle(int position) {
        return position == 0 ? localize("Song_List_By_Number") : localize("Song_List_By_Title");
    }
}

package app.landatro;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.booklist.DataSource;
import app.publication.Bible;
import app.publication.ScriptureReader;
import app.theme.LayoutList;

/**Pager adapter managing the reading layout fragments.
 Supports three modes (SINGLE_PANE, TWO_PANE and VERSE_BY_VERSE), one page per enabled mode.*/
public class LayoutPagerAdapter extends FragmentPagerAdapter {
    /**Publication supplying the mode settings.*/
    private ScriptureReader listener;

    /**Single pane view fragment for browsing single collection.*/
    private SinglePaneFragment singlePage;
    /**Two pane view fragment for comparing collections side-by-side.*/
    private TwoPaneFragment twoPage;
    /**Verse-by-verse view fragment for detailed verse comparison.*/
    private VerseByVerseFragment verseByVerse;
    /**Index of the SINGLE_PANE page in the adapter.*/
    private int singlePaneIndex = -1;
    /**Index of the TWO_PANE page in the adapter.*/
    private int twoPaneIndex = -1;
    /**Index of the VERSE_BY_VERSE page in the adapter.*/
    private int verseIndex = -1;
    /**Total number of active pages, computed once on first getCount() call.*/
    private int count = -1;

    /**Creates a new LayoutPagerAdapter with the given fragment manager.
     @param adapterManager Fragment manager for managing child fragments.*/
    LayoutPagerAdapter(FragmentManager adapterManager) {
        super(adapterManager);
    }

    /**Returns the current listener.
     @return ScriptureReader listener instance.*/
    private ScriptureReader getListener(){
        return listener;
    }

    /**Registers a fetched fragment instance using position lookup.
     FragmentPagerAdapter bypasses getItem() once fragments exist, so we
     map by position index.
     @param fragment the fragment instance from instantiateItem.
     @param position the page position.*/
    private void registerFragment(final Fragment fragment, final int position){
        // Both position and type must match. Fragments restored by the FragmentManager arrive here
        // without passing through getItem.
        if(position == singlePaneIndex && fragment instanceof SinglePaneFragment){
            singlePage = (SinglePaneFragment) fragment;
        }else if(position == twoPaneIndex && fragment instanceof TwoPaneFragment){
            twoPage = (TwoPaneFragment) fragment;
        }else if(position == verseIndex && fragment instanceof VerseByVerseFragment){
            verseByVerse = (VerseByVerseFragment) fragment;
        }
    }

    /**Returns the mode at a given adapter position.
     @param position the page position.
     @return the DataSource.*/
    public DataSource modeAt(int position){
        // Any position that is neither the two-pane nor the verse index, including -1, reports
        // SINGLE_PANE, even when that mode is disabled.
        if(position == twoPaneIndex){
            return DataSource.TWO_PANE;
        }else if(position == verseIndex){
            return DataSource.VERSE_BY_VERSE;
        }else{
            return DataSource.SINGLE_PANE;
        }
    }

    /**Returns the adapter position for a given mode.*/
    int indexOf(final DataSource mode){
        // SINGLE_PANE and any other mode map to the single pane index. A disabled mode gives -1.
        switch(mode){
            case VERSE_BY_VERSE:
                return verseIndex;
            case TWO_PANE:
                return twoPaneIndex;
            case SINGLE_PANE:
            default:
                return singlePaneIndex;
        }
    }

    /**Returns true if the fragment for the given mode is instantiated.
     @param mode the reading mode.
     @return true if the fragment exists already.*/
    public boolean hasFragment(final DataSource mode){
        switch(mode){
            case VERSE_BY_VERSE:
                return verseByVerse != null;
            case TWO_PANE:
                return twoPage != null;
            case SINGLE_PANE:
            default:
                return singlePage != null;
        }
    }

    /**Returns true if any layout fragment has pending changes.*/
    boolean anyHasChanges(){
        // Stops at the first page with changes, so later pages' hasChanges, and the settings load
        // it triggers, are not run.
        boolean changed = false;
        if(singlePage != null){
            changed = singlePage.hasChanges();
        }
        if(!changed && twoPage != null){
            changed = twoPage.hasChanges();
        }
        if(!changed && verseByVerse != null){
            changed = verseByVerse.hasChanges();
        }
        return changed;
    }

    /**Sets the book for a given mode page and panel index.
     Only the two-pane and verse-by-verse pages take part.
     @param mode the reading mode of the target page.
     @param index the pane index (0, 1, or 2).
     @param bible the book to set.*/
    public void setBookAt(DataSource mode, int index, final Bible bible){
        switch(mode){
            case VERSE_BY_VERSE:
                if(verseByVerse != null){
                    verseByVerse.setBookAt(index, bible);
                }
                break;
            case TWO_PANE:
                if(twoPage != null){
                    twoPage.setBookAt(index, bible);
                }
                break;
            default:
                break;
        }
    }

    /**Refreshes book references in all instantiated fragments.*/
    public void refreshAll(){
        if(singlePage != null){
            singlePage.refreshBooks();
        }
        if(twoPage != null){
            twoPage.refreshBooks();
        }
        if(verseByVerse != null){
            verseByVerse.refreshBooks();
        }
    }

    /**Returns the total number of pages currently configured.
     Only counts modes currently enabled in the reading mode setting.
     Returns pre-computed count. Set during first call to getCount().
     @return number of active pages.*/
    @Override
    public int getCount(){
        // Computed once, so modes enabled or disabled later do not change this adapter. Indexes
        // follow the order single, two, verse. For example, with single off and the others on:
        // two=0, verse=1, count=2. With no publication yet, 0 is cached.
        if(count < 0){
            count = 0;
            ScriptureReader publication = getListener();
            if(publication != null){
                LayoutList modes = publication.getSettings().getLayoutSettings();
                if(modes.findLayout(DataSource.SINGLE_PANE).isEnabled()){
                    singlePaneIndex = count++;
                }else{
                    singlePaneIndex = -1;
                }
                if(modes.findLayout(DataSource.TWO_PANE).isEnabled()){
                    twoPaneIndex = count++;
                }else{
                    twoPaneIndex = -1;
                }
                if(modes.findLayout(DataSource.VERSE_BY_VERSE).isEnabled()){
                    verseIndex = count++;
                }else{
                    verseIndex = -1;
                }
            }
        }
        return count;
    }

    /**Returns a fragment for the given position.
     FragmentPagerAdapter bypasses this for already-instantiated items
     (if a fragment for this position exists in the FragmentManager,
     instantiateItem returns it directly). Only new fragments reach here.
     @param position page index (0-based).
     @return new Fragment instance.*/
    @Override
    public Fragment getItem(final int position){
        // A position matching no enabled mode gives null.
        Fragment fragment = null;
        if(position == singlePaneIndex){
            if(singlePage == null){
                singlePage = SinglePaneFragment.newInstance();
            }
            fragment = singlePage;
        }else if(position == twoPaneIndex){
            if(twoPage == null){
                twoPage = TwoPaneFragment.newInstance();
            }
            fragment = twoPage;
        }else if(position == verseIndex){
            if(verseByVerse == null){
                verseByVerse = VerseByVerseFragment.newInstance();
            }
            fragment = verseByVerse;
        }
        return fragment;
    }

    /**Forces full recreation of all page fragments on notifyDataSetChanged().
     Returns POSITION_NONE so the ViewPager discards all held references
     and calls instantiateItem for every position on the next refresh.
     getItem() is still only called for new fragments (bypassed by
     FragmentPagerAdapter when a fragment already exists in the FragmentManager).
     @param object the fragment (ignored).
     @return POSITION_NONE to force recreation.*/
    @Override
    public int getItemPosition(final Object object){
        // Every page is treated as moved on notifyDataSetChanged. FragmentPagerAdapter then
        // reattaches the existing fragments rather than creating new ones.
        return POSITION_NONE;
    }

    /**Returns the title for a page.
     @param position page index (unused).
     @return empty string (no page titles).*/
    @Override
    public CharSequence getPageTitle(final int position){
        // Tabs carry only the icons set by the dialog.
        return "";
    }

    /**Saves all fragment states to settings.*/
    void saveAll(){
        if(singlePage != null){
            singlePage.saveSelections();
        }
        if(twoPage != null){
            twoPage.saveSelections();
        }
        if(verseByVerse != null){
            verseByVerse.saveSelections();
        }
    }

    /**Applies a pending book selection to the page of the given mode.
     @param selectedMode The reading mode of the page.
     @param selected The book to set.*/
    public void applyPending(final DataSource selectedMode, final Bible selected){
        // SINGLE_PANE and any unlisted mode go to the single pane page. An uninstantiated page
        // drops the book.
        switch(selectedMode){
            case VERSE_BY_VERSE:
                if(verseByVerse != null){
                    verseByVerse.applyPendingBook(selected);
                }
                break;
            case TWO_PANE:
                if(twoPage != null){
                    twoPage.applyPendingBook(selected);
                }
                break;
            case SINGLE_PANE:
            default:
                if(singlePage != null){
                    singlePage.applyPendingBook(selected);
                }
                break;
        }
    }

    /**Instantiates a fragment for the given position.
     FragmentPagerAdapter calls this; super's implementation returns an existing
     fragment from the FragmentManager if one exists, otherwise calls getItem()
     and commits it. We register the instance if it's a subclass we care about.
     @param container the ViewGroup to hold the fragment.
     @param position page position (0-based).
     @return the Fragment instance.*/
    @Override
    public Object instantiateItem(ViewGroup container, int position){
        // Registration happens after super, which either reuses the fragment from the
        // FragmentManager or creates it through getItem.
        Object item = super.instantiateItem(container, position);
        if(item instanceof Fragment){
            registerFragment((Fragment) item, position);
        }
        return item;
    }

    /**Sets the publication supplying the mode settings.
     @param listener ScriptureReader implementation.*/
    public void setListener(final ScriptureReader listener){
        this.listener = listener;
    }

    /**Forces re-application of theme colors on all child fragments.*/
    public void refreshViews(){
        if(singlePage != null){
            singlePage.refreshStyle();
        }
        if(twoPage != null){
            twoPage.refreshStyle();
        }
        if(verseByVerse != null){
            verseByVerse.refreshStyle();
        }
    }
}

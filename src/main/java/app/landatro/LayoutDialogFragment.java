package app.landatro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.booklist.DataSource;
import app.main.IdRes;
import app.main.LayoutIds;
import app.main.ShareIconIds;
import app.publication.Bible;
import app.publication.ScriptureReader;
import app.reader.BaseEditorFragment;
import app.theme.LayoutList;
import app.theme.TabState;

/**Fragment for managing the layout configuration.
 * 
 * This fragment lets users configure the layout modes Single Pane, Two Pane and Verse By Verse,
 * one tab per enabled mode. It uses LayoutPagerAdapter to manage the mode pages
 * and reports changes to its Listener.
 *
 */
public class LayoutDialogFragment extends BaseEditorFragment {
    /**Listener interface for layout change events.*/
    public interface Listener {
        /**Called when a book is removed from the layout.
         @param bible The removed book.*/
        void onBookRemoved(Bible bible);
        /**Called when any changes to layout have been made.*/
        void onChangesApplied();
        /**Called when layout mode changes.
         @param refreshReading true if the reading content needs refresh.*/
        void onModeChanged(boolean refreshReading);
        /**Called when a book is chosen from the layout book chooser.
         @param mode The reading mode.
         @param index The panel index.
         @param book The selected book.*/
        void onBookChosen(DataSource mode, int index, Bible book);
        /**Called when the Add Bible button is tapped.*/
        void onAddBible();
        /**Called when a book's menu is requested in the single pane list.
         @param book The book.*/
        void onBookSelectedPending(Bible book);
        /**Called when a book is selected.
         @param book The book.*/
        void onBookSelected(Bible book);
        /**Called when the dialog is dismissed.*/
        void onDismissed();
        /**Called when a pane of a layout mode is tapped.
         @param mode The reading mode.
         @param index The panel index.
         @param book The book currently in that pane.*/
        void onModeBookSet(DataSource mode, int index, Bible book);
    }

    /**The view pager holding the layout panels.*/
    private ViewPager viewPager;
    /**The pager adapter managing the layout fragments.*/
    private LayoutPagerAdapter pagerAdapter;
    /**The listener for layout change events.*/
    private Listener listener = null;
    /**The mode page that was shown when the view was created.*/
    private DataSource currentMode;

    /**Pending book selection, applied on the next layout pass.*/
    private Bible defaultTarget;
    /**The mode page that was active when the pending book was selected.*/
    private DataSource defaultPage;

    /**Notifies that the page changed, used by the page change listener.*/
    static void notifyPageChanged(final LayoutDialogFragment dialog){
        // Static entry point used by the anonymous page change listener.
        dialog.notifyListener();
    }

    /**Applies the pending book selection to the target mode page and resets pending state.*/
    private void applySelection(){
        // Both the book and its page are required. If that page's fragment does not exist yet, the
        // selection stays pending until a later scheduled pass finds it.
        if(defaultTarget != null && defaultPage != null){
            if(pagerAdapter != null && pagerAdapter.hasFragment(defaultPage)){
                // References are re-resolved first, so the pending book is placed and synced
                // against current books.
                pagerAdapter.refreshAll();
                pagerAdapter.applyPending(defaultPage, defaultTarget);
                // Cleared only after a successful apply, so a selection is applied exactly once.
                defaultTarget = null;
                defaultPage = null;
                notifyListener();
            }
        }
    }

    /**Returns the layout settings for validation.
     @return PanelState instance.*/
    private TabState layoutSettings(){
        return getPublication().getTabState();
    }

    /**Validates that layout settings are properly enabled.
     Checks both layout enable flags.
     @return true if all required settings are enabled.*/
    private boolean hasValidSettings(){
        // The add button needs both flags; either one off hides it.
        return layoutSettings().isEnabled() && layoutSettings().isVisible();
    }

    /**Configures the "Add Bible" button based on layout settings.
     Shows/hides the button and sets up its click listener.
     Hides button if required settings are not enabled.*/
    private void setupAddButton(View view){
        final Button addButton = (Button) view.findViewById(IdRes.layout_add_button);
        if(addButton == null){
            return;
        }
        
        if(hasValidSettings()){
            // The label is a localized string looked up by key.
            addButton.setText(getLocalizedString("LandaTro_Add_Bible_Button"));
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v -> listener.onAddBible());

            // Apply button styling
            applyStyle(getPublication(), addButton, "ui.layout-button", getStyle(getPublication(), "ui.layout-button"));
            applyButtonStyle(addButton);
            addButton.setAllCaps(false);
        }else{
            addButton.setVisibility(View.GONE);
        }
    }

    /**Applies window insets to a root view.
     Listens for system bar insets and applies them as padding to the root view.
     @param view The root view.*/
    protected void applyWindowInsets(final View view){
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding is kept as set. Only the left, right and bottom system bar insets are
            // applied.
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**Creates a new instance of LayoutDialogFragment for the given scripture reader.
     @param publication The scripture reader to manage layouts for.
     @return A new LayoutDialogFragment instance.*/    
    public static LayoutDialogFragment newInstance(ScriptureReader publication) {
        LayoutDialogFragment fragment = new LayoutDialogFragment();
        // The publication is set on the instance, not stored in the argument bundle.
        fragment.setReader(publication);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_layout, container, false);

        applyWindowInsets(view);

        viewPager = (ViewPager) view.findViewById(IdRes.layout_pager);
        
        setupAddButton(view);
        
        TabLayout tabs = findTabLayout(view);

        // The child fragment manager makes the pages belong to this fragment.
        pagerAdapter = new LayoutPagerAdapter(getChildFragmentManager());
        // This must run before setAdapter. getCount reads the publication once and caches the
        // result, so a null publication at that point leaves the pager with zero pages for good.
        pagerAdapter.setListener(getPublication());
        viewPager.setAdapter(pagerAdapter);

        // Tabs are built from the adapter's pages, so this must follow setAdapter.
        tabs.setupWithViewPager(viewPager);

        // Hide tabs when only one mode is available
        if(getPublication().getSettings().getLayoutSettings().getEnabledCount() == 1){
            tabs.setVisibility(View.GONE);
        }else{
            styleTabs(tabs);
            tabs.setSelectedTabIndicatorHeight(dpToPx(4));
        }

        // Set the initial selected tab
        DataSource selectedMode = getConfig().getLayoutMode();
        // indexOf gives -1 for a disabled mode, which ViewPager clamps to the first page.
        int pageIndex = pagerAdapter.indexOf(selectedMode);
        viewPager.setCurrentItem(pageIndex);
        // Recorded after setCurrentItem, so it holds the page actually shown. hasPendingChanges
        // compares the current tab against it.
        currentMode = currentModeOrPage();

        // Registered after the initial setCurrentItem, so that first selection does not notify the
        // listener.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position){
                notifyPageChanged(LayoutDialogFragment.this);
            }
        });

        // Posted so it runs after the pager has instantiated its pages and registered them in the
        // adapter.
        schedulePendingSelection();
        applyBackground(view);

        return view;
    }

    /**Applies the theme background color to the layout.
     @param view the fragment root view.*/
    private void applyBackground(final View view){
        // Color.parseColor throws IllegalArgumentException when the theme value is not a parsable
        // color.
        int bgColor = Color.parseColor(getConfig().getStyleValue("ui.dialog", "background-color"));
        view.setBackgroundColor(bgColor);
    }

    /**Applies rounded corners to a button with a gradient background.
     @param button target button.*/
    private void applyButtonStyle(final Button button){
        if(button.getBackground() instanceof GradientDrawable){
            // mutate keeps the corner radius from changing other views that share the same
            // drawable state.
            GradientDrawable drawable = (GradientDrawable) button.getBackground().mutate();
            drawable.setCornerRadius(dpToPx(12));
        }
    }

    /**Commits the mode of the current page and the pane selections, then notifies the listener.*/
    public void commitMode(){
        // The old mode and a copy of the mode settings are captured before saveAll writes the pane
        // selections.
        DataSource oldMode = getConfig().getLayoutMode();
        LayoutList before = new LayoutList(getConfig().getLayoutSettings());
        int currentItem = viewPager.getCurrentItem();
        DataSource newMode = pagerAdapter.modeAt(currentItem);
        getConfig().setLayoutMode(newMode);
        pagerAdapter.saveAll();
        boolean settingsChanged = !before.equals(getConfig().getLayoutSettings());
        // Reports true when the mode is unchanged but any pane selection changed.
        boolean modeChanged = (newMode != oldMode) || settingsChanged;
        listener.onModeChanged(modeChanged);
    }

    /**Returns true if the current mode or any panel has unapplied changes.
     @return true if the approve button should be enabled.*/
    public boolean hasPendingChanges(){
        // Before the view exists, nothing can be pending.
        if(pagerAdapter == null || viewPager == null){
            return false;
        }
        DataSource tabMode = pagerAdapter.modeAt(viewPager.getCurrentItem());
        // A different tab than the one shown at creation counts as a change, even with no pane
        // edited.
        return tabMode != currentMode || pagerAdapter.anyHasChanges();
    }

    @Override
    public int getMenuId(){
        return 52;
    }

    /**Sets a book as pending selection for the mode page currently shown.
     The book is applied on the next layout pass.
     @param book The book to select.*/
    public void setPendingBook(final Bible book){
        if(book != null){
            defaultTarget = book;
            // The book is bound to the page shown now. If the user switches tabs before the post
            // runs, it still goes to this page.
            defaultPage = currentModeOrPage();
            schedulePendingSelection();
        }
    }

    /**Refreshes book references in all layout pages.
     @param book not used.*/
    public void refreshSelection(Bible book){
        if(pagerAdapter != null){
            pagerAdapter.refreshAll();
            notifyListener();
        }
    }

    /**Assigns a book to the given pane of the target mode.
     @param mode the reading mode.
     @param index the panel index.
     @param bible the book to assign.*/
    public void setBookInPane(final DataSource mode, int index, final Bible bible){
        // This has no effect for single pane or for pages not yet instantiated, but the listener
        // is still notified.
        pagerAdapter.setBookAt(mode, index, bible);
        notifyListener();
    }

    /**Returns the mode tab currently selected in the view pager.*/
    private DataSource currentModeOrPage(){
        // Before the view exists, this falls back to the configured mode.
        DataSource mode = getConfig().getLayoutMode();
        if(pagerAdapter != null && viewPager != null){
            mode = pagerAdapter.modeAt(viewPager.getCurrentItem());
        }
        return mode;
    }

    /**Notifies the listener that approve button state may have changed.*/
    private void notifyListener(){
        if(listener != null){
            listener.onChangesApplied();
        }
    }

    /**Applies a pending change on the next layout pass.*/
    private void schedulePendingSelection(){
        if(viewPager != null){
            // Without a pager nothing is scheduled. A pending book waits until onCreateView
            // schedules the next pass.
            viewPager.post(() -> applySelection());
        }
    }

    /**Attaches a callback listener for layout change events.
     Must implement OnLayoutListener interface.*/
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Same contract as in the layout fragments: an Activity host must implement Listener.
        if (context instanceof Activity){
            final Activity activity = (Activity) context;
            try {
                this.listener = (Listener)activity;
            }catch (final ClassCastException e){
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
        }
    }

    /**Looks up the TabLayout in the root view.
     @param root the fragment root view.
     @return the TabLayout, or null.*/
    private TabLayout findTabLayout(View root){
        return root != null? (TabLayout) root.findViewById(IdRes.layout_tabs) : null;
    }

    /**Sets the icon on a specific tab.
     @param tabs the TabLayout.
     @param index tab position.
     @param resId drawable resource ID.*/
    private void setTabIcon(TabLayout tabs, int index, int resId){
        TabLayout.Tab tab = tabs.getTabAt(index);
        if(tab != null){
            tab.setIcon(resId);
        }
    }

    /**Styles the TabLayout with theme colors and light or dark tab icons.
     @param tabs the TabLayout (may be null).*/
    private void styleTabs(final TabLayout tabs){
        if(tabs != null){
            String section = "ui.layouts.tabs";
            tabs.setBackgroundColor(getThemeColor(section, "background-color"));
            tabs.setSelectedTabIndicatorColor(getThemeColor(section, "color"));
            boolean dark = getConfig().isDarkTheme();

            // indexOf returns -1 for a disabled mode, which has no tab to decorate.
            int page = pagerAdapter.indexOf(DataSource.SINGLE_PANE);
            if(page >= 0){
                setTabIcon(tabs, page, dark? ShareIconIds.ic_single_pane_dark : ShareIconIds.ic_single_pane);
            }
            page = pagerAdapter.indexOf(DataSource.TWO_PANE);
            if(page >= 0){
                setTabIcon(tabs, page, dark? ShareIconIds.ic_two_pane_dark : ShareIconIds.ic_two_pane);
            }
            page = pagerAdapter.indexOf(DataSource.VERSE_BY_VERSE);
            if(page >= 0){
                setTabIcon(tabs, page, dark? ShareIconIds.ic_verse_by_verse_dark : ShareIconIds.ic_verse_by_verse);
            }
        }
    }

    /**Re-applies theme background and tab colors.*/
    @Override
    public void refreshLayout(){
        View root = getView();
        // There is no view before onCreateView or after it is destroyed, so only the pages are
        // refreshed then.
        if(root != null){
            applyBackground(root);
            styleTabs(findTabLayout(root));
            styleAddButton(root);
        }
        if(pagerAdapter != null){
            pagerAdapter.refreshViews();
        }
    }

    /**Applies add button styling (style + rounded corners).*/
    private void styleAddButton(final View view){
        Button button = (Button) view.findViewById(IdRes.layout_add_button);
        if(button != null && hasValidSettings()){
            applyStyle(getPublication(), button, "ui.layout-button", getStyle(getPublication(), "ui.layout-button"));
            applyButtonStyle(button);
        }
    }
}

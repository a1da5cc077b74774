/*
 * Holds a ReaderState for every DataSource value, built in enum order, together with the layout
 * the app opens in. Counting the enabled states decides whether the user may switch layouts.
 */
package app.theme;

import app.booklist.DataSource;

import java.util.ArrayList;

/**
 * The reading layouts of the app, one state per layout, and the layout the app starts in.
 */
public class LayoutList extends ArrayList<ReaderState> {
    /**
     * Starts as SINGLE_PANE; setDefaultLayout accepts any mode, whether enabled or not, and also
     * null.
     */
    private DataSource defaultLayout = DataSource.SINGLE_PANE;

    public LayoutList() {
        for (DataSource mode : DataSource.values()) {
            add(new ReaderState(mode));
        }
    }

    /** A copy with its own states (ReaderState's copy), to compare the layouts before and after a change. */
    public LayoutList(LayoutList copy) {
        for (ReaderState state : copy) {
            add(new ReaderState(state));
        }
        defaultLayout = copy.getDefaultLayout();
    }

    /** The number of layouts the user can choose. */
    public int getEnabledCount() {
        int count = 0;
        for (ReaderState state : this) {
            if (state.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    /** The user can change the layout when more than one can be chosen. */
    public boolean canChange() {
        // With exactly one enabled layout this gives false, and it also gives false with none.
        return getEnabledCount() > 1;
    }

    public ReaderState findLayout(DataSource mode) {
        for (ReaderState state : this) {
            // Compares by identity with getBook(). Because the no-argument constructor adds every
            // mode, null is returned only for a null mode or for a list changed after
            // construction.
            if (state.getBook() == mode) {
                return state;
            }
        }
        return null;
    }

    public DataSource getDefaultLayout() {
        return defaultLayout;
    }

    public void setDefaultLayout(DataSource mode) {
        this.defaultLayout = mode;
    }
}

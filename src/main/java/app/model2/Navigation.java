/*
 * Rows of input buttons. newGroup appends an empty row and returns it for the caller to fill.
 */
package app.model2;

import java.util.ArrayList;

/**
 * The input buttons of the app, row by row (from the input-buttons setting).
 */
public class Navigation extends ArrayList<NavigationGroup> {
    public NavigationGroup newGroup() {
        NavigationGroup group = new NavigationGroup();
        add(group);
        return group;
    }
}

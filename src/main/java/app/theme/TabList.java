/*
 * Keeps the tab types in a list. getTab finds a tab by id, or creates and appends one when none
 * matches.
 */
package app.theme;

import java.util.ArrayList;

/**
 * The tab types of the app.
 */
public class TabList extends ArrayList<Tab> {
    /**
     * The tab with this id; a new one is added when there is none yet.
     */
    public Tab getTab(String id) {
        for (Tab tab : this) {
            if (tab.getId().equals(id)) {
                return tab;
            }
        }
        // This is reached only when no tab matched, so getTab never adds a second tab for an id
        // already present.
        Tab tab = new Tab(id);
        add(tab);
        return tab;
    }
}

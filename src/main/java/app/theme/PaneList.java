/*
 * Finds panes by exact, case-sensitive id and returns the first match or null; addPane allows
 * duplicates.
 */
package app.theme;

import java.util.ArrayList;

public class PaneList extends ArrayList<Pane> {

    public Pane findById(String id) {
        for (Pane pane : this) {
            if (pane.getId().equals(id)) {
                return pane;
            }
        }
        return null;
    }

    public void addPane(Pane pane) {
        add(pane);
    }
}

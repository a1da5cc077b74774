/*
 * Adds and removes by id through a linear scan, comparing each stored id with equals.
 */
package search;

import java.util.ArrayList;

/** The elements selected on a page, in the order they were tapped; an id is in it at most once. */
public class SelectedElementList extends ArrayList<SelectedElement> {

    /**
     * An id already present is ignored and keeps its first position; removing an absent id does
     * nothing.
     */
    public void addId(String id) {
        if (indexOfId(id) < 0) {
            add(new SelectedElement(id));
        }
    }

    public void removeId(String id) {
        int index = indexOfId(id);
        if (index >= 0) {
            remove(index);
        }
    }

    private int indexOfId(String id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}

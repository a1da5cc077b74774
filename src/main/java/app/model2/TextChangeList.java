/*
 * An ordered list of TextChange find-and-replace pairs. add(find, replace) builds a pair, appends
 * it and returns it.
 */
package app.model2;

import java.util.ArrayList;

import model.TextChange;

/**
 * Find-and-replace changes, applied in list order.
 */
public class TextChangeList extends ArrayList<TextChange> {

    public TextChange add(String find, String replace) {
        TextChange change = new TextChange(find, replace);
        add(change);
        return change;
    }

    /**
     * No default changes are defined, so only an empty list still holds the defaults.
     */
    public boolean isDefault() {
        return isEmpty();
    }
}

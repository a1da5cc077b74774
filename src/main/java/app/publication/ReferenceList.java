/*
 * A raw list of references, read by position.
 */
package app.publication;

import java.util.ArrayList;

/**
 * References by position, e.g. the links of a page.
 */
public class ReferenceList extends ArrayList {

    public Reference getReference(int index) {
        // An index outside the list gives null instead of throwing.
        return index >= 0 && index < size() ? (Reference) get(index) : null;
    }
}

/*
 * An ordered list of content entries, with helpers that build an entry from a section and text,
 * append it and return it.
 */
package app.theme;

import java.util.ArrayList;
import java.util.Iterator;

public class EntryList extends ArrayList {

    public ContentEntry addMainEntry(String text) {
        return addEntry(ContentSection.MAIN, text);
    }

    public ContentEntry addEntry(ContentSection section, String text) {
        ContentEntry entry = new ContentEntry(section, text);
        add(entry);
        return entry;
    }

    /**
     * Rebuilds this list as new entries with src's sections and texts, so setText on one list
     * leaves the other unchanged. Passing this list itself leaves it empty, since clear runs
     * first.
     */
    public void copyFrom(EntryList src) {
        clear();
        for (Iterator i = src.iterator(); i.hasNext(); ) {
            ContentEntry entry = (ContentEntry) i.next();
            addEntry(entry.getSection(), entry.getText());
        }
    }
}

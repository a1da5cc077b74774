/*
 * Holds the reader state for one book data source: ordered content entries, a settings catalog, an
 * enabled flag and a modified flag. A new state starts enabled and modified, with empty entries
 * and settings. The copy constructor rebuilds entries and features one by one from another state.
 * Equality checks the book by reference, then entries in order, then settings.
 */
package app.theme;

import app.booklist.DataSource;
import app.model2.Catalog;
import app.model2.Feature;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReaderState {

    private DataSource book;
    private EntryList entries;
    private Catalog settings;
    private boolean modified;
    private boolean enabled = true;

    public ReaderState(DataSource book) {
        initialize(book);
    }

    private void initialize(DataSource book) {
        // Every state, including a copy, begins marked modified until setModified clears it.
        modified = true;
        this.book = book;
        entries = new EntryList();
        settings = new Catalog();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Catalog getSettings() {
        return settings;
    }

    public EntryList getEntries() {
        return entries;
    }

    public DataSource getBook() {
        return book;
    }

    /** Drops the book collection from the layout's entries. */
    public void removeBook(String id) {
        // Removes, through the iterator so the list can shrink mid-loop, every entry in any
        // section whose text equals id. An entry with null text makes this throw.
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            if (((ContentEntry) it.next()).getText().equals(id)) {
                it.remove();
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = obj instanceof ReaderState;
        if (equal) {
            ReaderState elStatus = (ReaderState) obj;
            // Books are compared by reference, so distinct data sources never match.
            equal = book == elStatus.getBook();
            if (equal) {
                // Entries are compared position by position, so the same entries in another order
                // are unequal.
                if (entries.size() == elStatus.getEntries().size()) {
                    for (int i = 0; i < entries.size(); i++) {
                        ContentEntry entry = (ContentEntry) entries.get(i);
                        if (!entry.equals(elStatus.getEntries().get(i))) {
                            equal = false;
                            break;
                        }
                    }
                }
                else {
                    equal = false;
                }
            }

            if (equal) {
                equal = settings.equals(elStatus.getSettings());
            }
        }
        return equal;
    }

    public void removeEntriesFor(String entryText) {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        List entriesToRemove = new ArrayList();
        for (Iterator i = (Iterator) entries.iterator(); i.hasNext(); ) {
            ContentEntry entry = (ContentEntry) i.next();
            String text = entry.getText();
            // Entries whose text fails the isNotEmpty check are skipped rather than compared.
            if (StringUtils.isNotEmpty(text)) {
                if (text.equals(entryText)) {
                    entriesToRemove.add(entry);
                }
            }
        }
        entries.removeAll(entriesToRemove);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Copies enabled but not modified, so the copy starts modified. Entries are new ContentEntry
     * objects, so setText on a copy's entry leaves the source unchanged.
     */
    public ReaderState(ReaderState copy) {
        initialize(copy.getBook());
        enabled = copy.isEnabled();
        for (Iterator i = (Iterator) copy.getEntries().iterator(); i.hasNext(); ) {
            ContentEntry entry = (ContentEntry) i.next();
            entries.addEntry(entry.getSection(), entry.getText());
        }
        for (Iterator i = (Iterator) copy.getSettings().iterator(); i.hasNext(); ) {
            Feature feature = (Feature) i.next();
            settings.addFeature(feature.getName(), feature.getValue());
        }
    }
}

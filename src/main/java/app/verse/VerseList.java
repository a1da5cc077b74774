/*
 * Keeps a screen's items in insertion order in a raw list and numbers them for the page. getItem
 * and the type checks cast each entry to ContentLink. So anything added, whether through addItem
 * or the list getItems returns, must be a ContentLink.
 */
package app.verse;

import app.model2.LocaleEntry;

import java.util.ArrayList;

/**
 * A contents screen: its title and its items in order.
 */
public class VerseList {

    private final String id;
    private final LocaleEntry titleEntry = new LocaleEntry();
    private final ArrayList items = new ArrayList();

    public VerseList(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    private boolean textSizeButton = true;

    /** Whether this screen shows the text-size button (the app's contents setting may turn it on). */
    public boolean showsTextSizeButton() {
        return textSizeButton;
    }

    public LocaleEntry getTitleEntry() {
        return titleEntry;
    }

    public ArrayList getItems() {
        return items;
    }

    public void addItem(ContentLink item) {
        items.add(item);
    }

    /**
     * The item the page calls "I-n": items shown in the language are counted in page order, a
     * carousel or grid counting each of its shown children; feeds and videos take no number.
     */
    public ContentLink getItem(int index, String language) {
        // For example, items [A, carousel(B, C), feed F, D], all shown in the language, number
        // A=0, B=1, C=2, D=3; the carousel itself and the feed take no number. A hidden carousel
        // hides all its children, and an index past the end gives null.
        int count = 0;
        for (Object object : items) {
            ContentLink item = (ContentLink) object;
            if (!item.isAvailableIn(language)) {
                continue;
            }
            switch (item.getType()) {
                case CAROUSEL:
                case GRID:
                    for (ContentLink child : item.getChildren()) {
                        if (child.isAvailableIn(language)) {
                            if (count == index) {
                                return child;
                            }
                            count++;
                        }
                    }
                    break;
                case FEED:
                case VIDEO:
                    break;
                default:
                    if (count == index) {
                        return item;
                    }
                    count++;
                    break;
            }
        }
        return null;
    }

    public boolean hasVerseItems() {
        return hasItemOfType(ContentType.VERSE);
    }

    /** The screen shows the verse of the day. */
    public boolean hasReferenceFilter() {
        return hasItemOfType(ContentType.VERSE_OF_THE_DAY);
    }

    /**
     * Only top-level items are checked, ignoring the children of carousels or grids and the
     * language.
     */
    private boolean hasItemOfType(ContentType type) {
        for (Object object : items) {
            if (((ContentLink) object).getType() == type) {
                return true;
            }
        }
        return false;
    }
}

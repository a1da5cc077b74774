package app.publication;

import java.util.ArrayList;
import java.util.List;

/**
 * The segments of the paragraph being written, in order.
 */
public class ParagraphState extends ArrayList {

    private final List<String> markers = new ArrayList<>();
    private boolean continuing;

    /** The segments of a page's items (TextItem): its markers with their numbers and text. */
    public static ParagraphState of(List items) {
        ParagraphState state = new ParagraphState();
        for (Object object : items) {
            TextItem item = (TextItem) object;
            state.add(new Segment(item.getTag(), item.getNumber(), item.getText()));
        }
        return state;
    }

    /** Marks what the segments are, e.g. "Chapter" for a page's text, "Sidebar" for a sidebar's. */
    public void addMarker(String marker) {
        markers.add(marker);
    }

    public boolean hasMarker(String marker) {
        return markers.contains(marker);
    }

    /** True when the first paragraph continues one begun before (on the previous page). */
    public boolean isContinuing() {
        return continuing;
    }

    /** True while no segment of the paragraph has text. */
    public boolean isEmptyParagraph() {
        for (Object item : this) {
            String text = ((Segment) item).getText();
            if (text != null && text.trim().length() > 0) {
                return false;
            }
        }
        return true;
    }
}

package app.publication;

import java.util.ArrayList;

/**
 * The segments of the paragraph being written, in order.
 */
public class ParagraphState extends ArrayList {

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

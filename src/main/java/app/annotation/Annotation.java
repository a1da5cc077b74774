package app.annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A mark the reader put on the text: a bookmark, a note or a highlight, on the text elements
 * (verse ids such as "16" or "16+2") it covers. A highlight has a colour number.
 */
public class Annotation {

    private final List<String> elementIds = new ArrayList<>();
    private int color;

    public Annotation(String elementId) {
        elementIds.add(elementId);
    }

    public List<String> getElementIds() {
        return elementIds;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The suffix of the page's highlight class of the colour, e.g. "hlp2". */
    public String getHelpSuffix() {
        return Integer.toString(color);
    }
}

/*
 * Names six anchor points for placing a child box inside a container, each with a string key read
 * back through fromKey. computePosition turns an anchor, the container size, the child size and a
 * percentage margin into the child's top-left coordinates.
 */
package app.theme;

import app.util.Point;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum TextPosition {

    TOP_LEFT("top-left"),
    TOP_CENTRE("top-centre"),
    TOP_RIGHT("top-right"),
    BOTTOM_LEFT("bottom-left"),
    BOTTOM_CENTRE("bottom-centre"),
    BOTTOM_RIGHT("bottom-right");

    private static final Map valuesByKey;
    static {
        valuesByKey = new HashMap();
        EnumSet set = EnumSet.allOf(TextPosition.class);
        for (Iterator i = set.iterator(); i.hasNext(); ) {
            TextPosition position = (TextPosition) i.next();
            valuesByKey.put(position.getKey(), position);
        }
    }

    private final String key;

    private TextPosition(String key) {
        this.key = key;
    }

    public static TextPosition fromKey(String key) {
        return key != null ? (TextPosition) valuesByKey.get(key) : null;
    }

    // margin is a percentage of the container's width and height
    public static Point computePosition(TextPosition position, int containerWidth, int containerHeight, int childWidth, int childHeight, int margin) {
        int x;
        int y;
        // Margins are whole percentages of each dimension, truncated by integer division. A 1080
        // by 1920 container with margin 1 gives marginX 10 and marginY 19.
        int marginX = containerWidth * margin / 100;
        int marginY = containerHeight * margin / 100;
        switch (position) {
            // A null position throws NullPointerException at the switch rather than reaching
            // default. Any unmatched constant is placed as TOP_LEFT.
            default:
            case TOP_LEFT:
                x = marginX;
                y = marginY;
                break;
            case TOP_CENTRE:
                // Centring ignores the margin and rounds each half down: container width 1080 and
                // child width 301 give 540 - 150 = 390.
                x = containerWidth / 2 - childWidth / 2;
                y = marginY;
                break;
            case TOP_RIGHT:
                // Right and bottom anchors keep the margin between the child's far edge and the
                // container's edge. Width 1080, child 200 and marginX 10 give x = 870. A child
                // larger than the container gets negative coordinates.
                x = containerWidth - childWidth - marginX;
                y = marginY;
                break;
            case BOTTOM_LEFT:
                x = marginX;
                y = containerHeight - childHeight - marginY;
                break;
            case BOTTOM_CENTRE:
                x = containerWidth / 2 - childWidth / 2;
                y = containerHeight - childHeight - marginY;
                break;
            case BOTTOM_RIGHT:
                x = containerWidth - childWidth - marginX;
                y = containerHeight - childHeight - marginY;
                break;
        }
        return new Point(x, y);
    }

    public String getKey() {
        return key;
    }
}

/*
 * Places a 301 by 100 child in a 1080 by 720 container at each named position and checks the
 * whole-pixel coordinates; an unknown key gives null.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.util.Point;

import org.junit.Test;

/** TextPosition places a child in a container, margins in percent of the container. */
public class TextPositionTest {

    /**
     * The margin of 1 percent is 10.8 by 7.2, truncated to 10 and 7. Right is then 1080-301-10 =
     * 769 and bottom is 720-100-7 = 613.
     */
    private static String place(String key) {
        Point p = TextPosition.computePosition(TextPosition.fromKey(key), 1080, 720, 301, 100, 1);
        return p.getX() + "," + p.getY();
    }

    @Test
    public void placesByKeyWithTruncatedMargins() {
        assertEquals("10,7", place("top-left"));
        assertEquals("390,7", place("top-centre"));
        assertEquals("769,7", place("top-right"));
        assertEquals("10,613", place("bottom-left"));
        assertEquals("769,613", place("bottom-right"));
        assertNull(TextPosition.fromKey("middle"));
    }
}

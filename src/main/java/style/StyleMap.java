/*
 * Classifies a marker name into at most one StyleTag by exact, case-sensitive comparison.
 */
package style;

import java.util.EnumSet;

/**
 * The marker styles as the search sees them: "\v" gives the verse number, the headings ("\s1",
 * "\ms", "\mr", "\r" ...) and comments ("\rem") are not searched.
 */
public class StyleMap {

    /**
     * Marker names without the backslash; only these count as headings.
     */
    private static final String[] HEADINGS = {"s", "s1", "s2", "s3", "s4", "ms", "ms1", "ms2", "ms3", "mr", "sr", "r"};

    /** The tags of a marker style; none for the other markers. */
    public EnumSet<StyleTag> getStyles(String styleId) {
        // A new set is made on each call, so callers may change it; "s2" gives SECTION_HEADING,
        // while "S2", "p" or null give an empty set.
        EnumSet<StyleTag> tags = EnumSet.noneOf(StyleTag.class);
        if ("v".equals(styleId)) {
            tags.add(StyleTag.VERSE_NUMBER);
        } else if ("rem".equals(styleId)) {
            tags.add(StyleTag.COMMENT);
        } else {
            for (String heading : HEADINGS) {
                if (heading.equals(styleId)) {
                    tags.add(StyleTag.SECTION_HEADING);
                }
            }
        }
        return tags;
    }
}

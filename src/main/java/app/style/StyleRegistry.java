/*
 * Keeps marker styles in insertion order by exact name, seeded in the constructor from a table of
 * standard markers. Each table row names a StyleFlag and lists markers separated by single spaces.
 * Every listed marker becomes a PARAGRAPH_STYLE definition and gains that row's flag, so a marker
 * listed in several rows ends with the union. Later styles go through getOrCreate, which keeps
 * flags, or addStyle, which replaces them.
 */
package app.style;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** The marker styles by name (exact, case-sensitive as markers are). */
public class StyleRegistry {

    /**
     * The standard USFM markers that start a line, by kind; a collection's own styles are added
     * over them.
     */
    private static final String[][] STANDARD_MARKERS = {
            {"PARAGRAPH", "p m pi pi1 pi2 pi3 mi nb pc pr po cls pm pmo pmc pmr ph ph1 ph2 ph3 lit "
                    + "ip ipi im imi ipq imq ipr iq iq1 iq2 iq3 ili ili1 ili2 iex ie "
                    + "q q1 q2 q3 q4 qr qc qm qm1 qm2 qm3 qd li li1 li2 li3 li4 lh lf lim lim1 lim2"},
            {"VERSE_NUMBER", "v"},
            {"SECTION_HEADING", "s s1 s2 s3 s4 ms ms1 ms2 ms3 mr sr r sp sd sd1 sd2 is is1 is2 iot d qa"},
            {"REFERENCE", "mr sr r"},
            {"MAJOR_TITLE", "mt mt1 mt2 mt3 mt4 mte mte1 mte2 imt imt1 imt2 imte"},
            {"BLANK_LINE", "b ib"},
            {"INVISIBLE", "id ide h h1 h2 h3 toc1 toc2 toc3 toca1 toca2 toca3 rem usfm sts cat restore"},
            {"TABLE", "tr"},
            {"SIDEBAR", "esb"},
    };

    private final Map<String, StyleDefinition> styles = new LinkedHashMap<>();

    public StyleRegistry() {
        for (String[] row : STANDARD_MARKERS) {
            // valueOf throws IllegalArgumentException unless a row's first cell is exactly a
            // StyleFlag name.
            StyleFlag flag = StyleFlag.valueOf(row[0]);
            // Splits on one space, so the marker strings must not contain double spaces.
            for (String name : row[1].split(" ")) {
                // Also resets the type to PARAGRAPH_STYLE each time a marker appears in a row.
                StyleDefinition style = getOrCreate(name, StyleType.PARAGRAPH_STYLE);
                // Adds the row's flag to the flags the marker already has. "mr", listed under
                // SECTION_HEADING and then REFERENCE, ends with both, while "p" gets only
                // PARAGRAPH.
                EnumSet<StyleFlag> flags = EnumSet.copyOf(style.getFlags().isEmpty() ? EnumSet.of(flag) : style.getFlags());
                flags.add(flag);
                style.setFlags(flags);
            }
        }
    }

    public StyleDefinition find(String name) {
        // Null for an unknown name or one in different case.
        return styles.get(name);
    }

    public boolean hasStyle(String name) {
        return styles.containsKey(name);
    }

    /** The style of that name, now of the given type; created with no flags when missing. */
    public StyleDefinition getOrCreate(String name, StyleType type) {
        StyleDefinition style = styles.get(name);
        if (style == null) {
            style = new StyleDefinition(name, type);
            styles.put(name, style);
        } else {
            // An existing style keeps its flags and only changes type, so a collection style added
            // this way over a standard marker keeps the standard flags.
            style.setType(type);
        }
        return style;
    }

    public StyleDefinition addStyle(String name, StyleType type, EnumSet<StyleFlag> flags) {
        StyleDefinition style = getOrCreate(name, type);
        // Replaces rather than merges: addStyle("mr", PARAGRAPH_STYLE, {PARAGRAPH}) leaves "mr"
        // with PARAGRAPH alone, no longer SECTION_HEADING or REFERENCE.
        style.setFlags(flags);
        return style;
    }
}

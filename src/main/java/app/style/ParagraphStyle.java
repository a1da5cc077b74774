/*
 * Block kinds the page writer tells apart, with getTypes mapping a StyleDefinition onto them. A
 * style flagged PARAGRAPH gets exactly one of POETRY, LIST or PARAGRAPH from its name prefix. Then
 * every flag whose name equals a constant here adds that constant. LIST_ITEM, VIDEO and the other
 * constants with no matching flag are never produced by getTypes.
 */
package app.style;

import java.util.EnumSet;

/**
 * The kind of block a paragraph marker starts: a prose paragraph ("\p", "\m" ...), a poetry
 * line ("\q1" ...) or a list item ("\li1" ...); and the other kinds of line the page writer
 * tells apart: verse numbers, headings, titles, blank lines, hidden lines, table rows, sidebars.
 */
public enum ParagraphStyle {
    PARAGRAPH,
    POETRY,
    LIST,
    VERSE_NUMBER,
    SECTION_HEADING,
    MAJOR_TITLE,
    REFERENCE,
    BLANK_LINE,
    INVISIBLE,
    TABLE,
    SIDEBAR,
    HORIZONTAL_LINE,
    VIDEO,
    LIST_ITEM,
    LIST_ITEM_SETTINGS,
    BLOCK;

    /** The block kinds of a marker style; none for an unknown marker or a character style. */
    public static EnumSet<ParagraphStyle> getTypes(StyleDefinition style) {
        // A null style returns this empty set.
        EnumSet<ParagraphStyle> types = EnumSet.noneOf(ParagraphStyle.class);
        if (style != null && style.hasFlag(StyleFlag.PARAGRAPH)) {
            String name = style.getName();
            // Prefix test: "q2" is POETRY, "li1" is LIST, and "p" falls through to PARAGRAPH.
            if (name.startsWith("q")) {
                types.add(POETRY);
            } else if (name.startsWith("li")) {
                types.add(LIST);
            } else {
                types.add(PARAGRAPH);
            }
        }
        if (style != null) {
            // The other block kinds are the style's flags of the same name (VERSE_NUMBER ...).
            for (StyleFlag flag : style.getFlags()) {
                for (ParagraphStyle kind : values()) {
                    // Skips PARAGRAPH so that flag, handled above, can't add PARAGRAPH to a poetry
                    // or list style. Flags with no constant of that name, such as INLINE, add
                    // nothing. "mr", flagged SECTION_HEADING and REFERENCE, gives exactly those
                    // two.
                    if (kind.name().equals(flag.name()) && kind != PARAGRAPH) {
                        types.add(kind);
                    }
                }
            }
        }
        return types;
    }
}

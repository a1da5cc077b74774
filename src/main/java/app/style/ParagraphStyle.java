package app.style;

import java.util.EnumSet;

/**
 * The kind of block a paragraph marker starts: a prose paragraph ("\p", "\m" ...), a poetry
 * line ("\q1" ...) or a list item ("\li1" ...).
 */
public enum ParagraphStyle {
    PARAGRAPH,
    POETRY,
    LIST;

    /** The block kinds of a marker style; none for an unknown marker or a character style. */
    public static EnumSet<ParagraphStyle> getTypes(StyleDefinition style) {
        EnumSet<ParagraphStyle> types = EnumSet.noneOf(ParagraphStyle.class);
        if (style != null && style.hasFlag(StyleFlag.PARAGRAPH)) {
            String name = style.getName();
            if (name.startsWith("q")) {
                types.add(POETRY);
            } else if (name.startsWith("li")) {
                types.add(LIST);
            } else {
                types.add(PARAGRAPH);
            }
        }
        return types;
    }
}

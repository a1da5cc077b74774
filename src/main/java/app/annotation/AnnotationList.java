package app.annotation;

import java.util.ArrayList;

/**
 * A list of annotations (bookmarks, notes, highlights).
 */
public class AnnotationList extends ArrayList {
}

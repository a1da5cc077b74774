package app.annotation;

import java.util.ArrayList;

/**
 * The highlights the reader has made in the text.
 */
public class HighlightList extends ArrayList {
}

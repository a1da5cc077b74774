package theme;

import java.util.ArrayList;

/**
 * The blocks of a picture book, one per page (see Publication.getBlocks).
 */
public class ThemeTargetList extends ArrayList {
}

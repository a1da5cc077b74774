package app.model2;

import java.util.ArrayList;

/**
 * The bookmarks of the app.
 */
public class BookmarkList extends ArrayList {
}

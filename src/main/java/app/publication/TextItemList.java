/*
 * A raw list with no members of its own; callers cast what they take from it.
 */
package app.publication;

import java.util.ArrayList;

public class TextItemList extends ArrayList {
}

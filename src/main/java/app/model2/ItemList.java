/*
 * Raw ArrayList subclass with no members of its own.
 */
package app.model2;

import java.util.ArrayList;

public class ItemList extends ArrayList {}

package app.publication;

import java.util.HashMap;

/**
 * Index data kept with a book while it is open (Publication.getIndexStore).
 */
public class IndexStore extends HashMap {
}

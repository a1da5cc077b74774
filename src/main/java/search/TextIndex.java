/*
 * Keeps two maps in step: add fills both, and toDefault and fromDefault share map, which rebuilds
 * a Reference in this book.
 */
package search;

import app.publication.Reference;

import java.util.HashMap;
import java.util.Map;

/**
 * The versification of a book: which of its verses stand for which verse of the default
 * versification, from the verse mappings of the app definition, e.g. from "3:17" to "3:16".
 */
public class TextIndex {

    private final String bookId;
    private final Map toDefault = new HashMap();
    private final Map fromDefault = new HashMap();

    public TextIndex(String bookId) {
        this.bookId = bookId;
    }

    /** Maps the book's verse "chapter:verse" to the default verse "chapter:verse". */
    public void add(String from, String to) {
        toDefault.put(from.trim(), to.trim());
        // The reverse map is keyed by the target, so if two verses map to one default verse, the
        // later add wins in that direction; a repeated source likewise overwrites.
        fromDefault.put(to.trim(), from.trim());
    }

    /** The default-versification reference of a verse of the book; null when it is not mapped. */
    public Reference toDefault(Reference ref) {
        return map(toDefault, ref);
    }

    /** The book's reference for a default-versification verse; null when it is not mapped. */
    public Reference fromDefault(Reference ref) {
        return map(fromDefault, ref);
    }

    private Reference map(Map table, Reference ref) {
        // Only the start verse is looked up: chapter 3, verse "17" gives the key "3:17", and the
        // target "3:16" yields chapter 3, verse "16", keeping the input's collection id.
        String target = (String) table.get(ref.getChapter() + ":" + ref.getStartVerse());
        if (target == null) {
            return null;
        }
        // A target without a colon makes the substring throw, so add needs "chapter:verse" values.
        int colon = target.indexOf(':');
        int chapter = Integer.parseInt(target.substring(0, colon));
        return new Reference(ref.getCollectionId(), bookId, chapter, target.substring(colon + 1));
    }
}

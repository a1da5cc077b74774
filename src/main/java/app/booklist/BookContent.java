/*
 * Turns USFM into plain text in three regex passes and finds the references a query names.
 * toPlainText strips notes with their content, then word attributes, then the remaining markers,
 * in that order because the attribute pattern needs the closing marker still present.
 * toDisplayText and toHtmlText tidy the result for display and HTML. findReferences builds one
 * pattern per name of each book in the collection and collects a Reference for each match,
 * dropping duplicates by their formatted form.
 */
package app.booklist;

import app.publication.Bible;
import app.publication.Publication;
import app.publication.Reference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of a book collection as search shows it: USFM made plain (notes and markers
 * removed), then tidied for display and for HTML; and the references a query names, e.g.
 * "John 3:16" or "JHN 3".
 */
public class BookContent {

    /** A footnote, cross reference or other note with its content: "\f + ...\f*". */
    private static final Pattern NOTE = Pattern.compile("\\\\(f|fe|x|ef|ex)\\s.*?\\\\\\1\\*", Pattern.DOTALL);
    /** A word with attributes, "\w grace|lemma="..."\w*": the attributes are dropped. */
    private static final Pattern ATTRIBUTES = Pattern.compile("\\|[^\\\\]*(?=\\\\\\+?[a-z0-9]+\\*)");
    /**
     * Any marker, opening or closing, optionally with "+" for nested markers, plus one following
     * whitespace: "\wj " and "\wj*" both go.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\\\+?[a-z0-9]+\\*?\\s?");
    /**
     * An ampersand not already starting a named entity such as "&amp;" or a decimal one such as
     * "&#38;".
     */
    private static final Pattern ENTITY = Pattern.compile("&(?![a-zA-Z]+;|#[0-9]+;)");

    private final Bible bible;

    public BookContent(Bible bible) {
        this.bible = bible;
    }

    public String getId() {
        return bible.getId();
    }

    /** "In the \wj beginning\wj*\f + \ft a note\f* was" gives "In the beginning was". */
    public String toPlainText(String usfm) {
        // Notes go first so their inner markers and text are removed with them rather than left as
        // loose words. The backreference pairs each note with its own closing marker, e.g. "\x ...
        // \x*".
        String text = NOTE.matcher(usfm).replaceAll("");
        text = ATTRIBUTES.matcher(text).replaceAll("");
        return MARKER.matcher(text).replaceAll("");
    }

    /** Spaces and line breaks run together into single spaces. */
    public String toDisplayText(String text) {
        // Example: " a\n  b " gives "a b".
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Ampersands that start no entity are escaped; tags already in the text are kept. */
    public String toHtmlText(String text) {
        // Example: "A & B &amp; C" gives "A &amp; B &amp; C".
        return ENTITY.matcher(text).replaceAll("&amp;");
    }

    /**
     * The references the query names: a book's id, name, short name or other name followed by a
     * chapter and optional verses. With wholeWords a name must not run on into other letters.
     */
    public List findReferences(String query, Bible collection, boolean wholeWords) {
        List result = new ArrayList();
        for (Iterator it = collection.getPublications().iterator(); it.hasNext(); ) {
            Publication publication = (Publication) it.next();
            List names = new ArrayList();
            names.add(publication.getBookId());
            names.add(publication.getName());
            names.add(publication.getShortName());
            names.addAll(publication.getAliases());
            for (Iterator n = names.iterator(); n.hasNext(); ) {
                String name = (String) n.next();
                // Books may lack a short name or aliases; an empty name is skipped because,
                // quoted, it would match before any number in the query.
                if (name == null || name.length() == 0) {
                    continue;
                }
                // The lookbehind refuses a match right after a letter or digit: with wholeWords a
                // book named "John" does not match in "1John 3". Only the start is checked; the
                // end is bounded by the required whitespace.
                String boundary = wholeWords ? "(?<![\\p{L}\\p{N}])" : "";
                // Example: name "JHN" and query "jhn 3:16-18" give chapter 3 and verses "16-18";
                // "John 3" gives chapter 3 and verses "".
                Pattern pattern = Pattern.compile(boundary + Pattern.quote(name) + "\\s+(\\d+)(?::(\\d+(?:-\\d+)?))?",
                    Pattern.CASE_INSENSITIVE);
                Matcher m = pattern.matcher(query);
                while (m.find()) {
                    String verses = m.group(2) != null ? m.group(2) : "";
                    // parseInt throws NumberFormatException if the chapter digits exceed the int
                    // range.
                    Reference ref = new Reference(collection.getId(), publication.getBookId(),
                        Integer.parseInt(m.group(1)), verses);
                    // Duplicates are found by formatted reference, so one reference named both by
                    // id and by name is added once.
                    if (!contains(result, ref)) {
                        result.add(ref);
                    }
                }
            }
        }
        return result;
    }

    private static boolean contains(List refs, Reference ref) {
        for (Iterator it = refs.iterator(); it.hasNext(); ) {
            if (((Reference) it.next()).format().equals(ref.format())) {
                return true;
            }
        }
        return false;
    }
}

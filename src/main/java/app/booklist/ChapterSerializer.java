/*
 * Serialises a Bible into an XML document line by line through the inherited writer: reset clears
 * earlier output, writeLine takes a nesting depth and a line, and getText returns the result. Text
 * values and most attributes pass through escape. Optional elements, namely the abbreviation, the
 * metadata block, the language name, the portions and the introduction count, are written only
 * when they have content.
 */
package app.booklist;

import android.content.Context;

import java.util.Iterator;

import app.builder.AppContext;
import app.html.LdmlWriter;
import app.html.WriterOptions;
import app.model2.MetadataItem;
import app.publication.Bible;
import app.publication.Publication;
import app.util.StringUtils;

/**
 * Writes a book collection added from an online Bible platform as book-collection.xml, in the
 * elements of the app definition that ProjectXmlHandler reads back: the collection (id, platform
 * number, language), its name and abbreviation, its metadata, and per book its name,
 * abbreviation, file name, chapters and its introduction (a count element with i="1").
 */
public class ChapterSerializer extends LdmlWriter {

    public ChapterSerializer(AppContext library, Context context, WriterOptions options) {
        super(library, null, options);
    }

    public String serialize(Bible bible) {
        // Called first so a reused serializer starts from empty output.
        reset();
        writeLine(0, "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        writeLine(0, "<books id=\"" + escape(bible.getId()) + "\" bibleId=\"" + bible.getBibleId()
                + "\" lang=\"" + escape(bible.getLanguage().getCode()) + "\">");
        writeLine(1, "<book-collection-name>" + escape(bible.getTitle()) + "</book-collection-name>");
        String abbreviation = bible.getAbbreviations().getDefaultText();
        // The abbreviation element is left out when the default text is null or empty.
        if (StringUtils.isNotEmpty(abbreviation)) {
            writeLine(1, "<book-collection-abbrev>" + escape(abbreviation) + "</book-collection-abbrev>");
        }
        // The meta-data wrapper is written only when there is at least one item, so no empty
        // element appears.
        if (!bible.getMetadata().isEmpty()) {
            writeLine(1, "<meta-data>");
            for (MetadataItem item : bible.getMetadata()) {
                writeLine(2, "<meta name=\"" + escape(item.getName()) + "\" value=\"" + escape(item.getContent()) + "\"/>");
            }
            writeLine(1, "</meta-data>");
        }
        for (Iterator it = bible.getBookList().iterator(); it.hasNext(); ) {
            Publication book = (Publication) it.next();
            writeLine(1, "<book id=\"" + escape(book.getBookId()) + "\">");
            writeLine(2, "<name>" + escape(book.getBookName()) + "</name>");
            // Each book gets id, name and filename always; the remaining book elements are
            // optional and follow in a fixed order.
            if (StringUtils.isNotEmpty(book.getLanguageName())) {
                writeLine(2, "<language-name>" + escape(book.getLanguageName()) + "</language-name>");
            }
            writeLine(2, "<filename>" + escape(book.getPrimaryUrl()) + "</filename>");
            // Selected pages go out as a portions attribute only when set.
            if (StringUtils.isNotEmpty(book.getSelectedPages())) {
                writeLine(2, "<portions value=\"" + escape(book.getSelectedPages()) + "\"/>");
            }
            if (book.hasIntroduction()) {
                writeLine(2, "<count i=\"1\"/>");
            }
            writeLine(1, "</book>");
        }
        writeLine(0, "</books>");
        return getText();
    }
}

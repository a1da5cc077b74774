/*
 * Parses a book collection XML stream with SAX into the ScriptureReader given to setReader, after
 * which finish indexes it. The calls must come in that order: setReader, parse, finish.
 */
package parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import app.parser.ProjectXmlHandler;
import app.publication.ScriptureReader;

/**
 * Reads a book collection file (book-collection.xml, as the online-Bibles cache writes it) into
 * the library: the collection is added to the library's books as the app definition's are.
 */
public class CollectionParser {
    private ScriptureReader reader;

    public void setReader(ScriptureReader reader) {
        this.reader = reader;
    }

    /**
     * Each call creates a new SAX parser. ProjectXmlHandler writes what it reads into the reader,
     * which is null if setReader was not called first.
     */
    public void parse(InputStream input) throws Exception {
        ProjectXmlHandler handler = new ProjectXmlHandler();
        handler.setProject(reader);
        SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
    }

    /** Indexes the collection read, so lookups by its code find it. */
    public void finish() {
        reader.rebuildBookIndex();
    }
}

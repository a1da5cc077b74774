/*
 * Each parse call creates a new SAX parser and a new handler from createHandler, so no handler
 * state carries over between files.
 */
package xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses XML files, each with a new handler from the subclass.
 */
public abstract class BaseHandlerFactory {

	protected abstract BaseXmlHandler createHandler();

	public void parse(InputStream stream) throws Exception {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		parser.parse(stream, createHandler());
	}
}

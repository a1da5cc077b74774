/*
 * Seals SAX's element callbacks and passes subclasses only the tag name, plus the attributes on
 * start or the namespace URI on end. Namespace-aware parsers fill localName; others may leave it
 * empty and give only qName.
 */
package xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base that hands each element to its subclass by tag name: the local name, or the
 * qualified name when the parser gives no local name.
 */
public abstract class BaseXmlHandler extends DefaultHandler {

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		startElement(tagOf(localName, qName), attributes);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		// The namespace URI goes in the second parameter; the qualified name is not passed on.
		endElement(tagOf(localName, qName), uri);
	}

	/** Subclasses that act at the end of the document override this; it throws nothing. */
	@Override
	public void endDocument() {
	}

	protected abstract void startElement(String tagName, Attributes attrs);

	protected abstract void endElement(String tagName, String namespace);

	private static String tagOf(String localName, String qName) {
		// A null or empty local name falls back to qName, so a prefixed tag such as "dc:title"
		// keeps its prefix.
		return (localName != null && localName.length() > 0) ? localName : qName;
	}
}

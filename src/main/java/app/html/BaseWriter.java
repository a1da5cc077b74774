/*
 * Accumulates text in one buffer that subclasses fill through the protected append methods and
 * callers read with getText. reset empties the buffer, so one writer can build several files in
 * turn.
 */
package app.html;

/**
 * Base of the writers that build a text file line by line: lines are indented four spaces per
 * level, blocks are set apart by a blank line, and values are escaped for XML.
 */
public abstract class BaseWriter {

    private static final String INDENT = "    ";

    private final StringBuilder text = new StringBuilder();

    public void reset() {
        text.setLength(0);
    }

    public String getText() {
        return text.toString();
    }

    protected void appendLine(String line) {
        text.append(line).append('\n');
    }

    protected void appendIndented(int level, String line) {
        for (int i = 0; i < level; i++) {
            text.append(INDENT);
        }
        appendLine(line);
    }

    /**
     * Forwards unchanged to appendIndented, so a subclass that overrides it changes only the calls
     * made through writeLine.
     */
    protected void writeLine(int level, String line) {
        appendIndented(level, line);
    }

    /**
     * Starts a block with a blank line, unless it is the first thing written or a blank line is
     * already there.
     */
    protected void startBlock() {
        int length = text.length();
        // appendLine always ends with a newline, so the text ends with "\n" unless it is empty.
        // For example, "a\n" gains a blank line and becomes "a\n\n", while "a\n\n" and "" get
        // nothing.
        if (length > 0 && !(length > 1 && text.charAt(length - 1) == '\n' && text.charAt(length - 2) == '\n')) {
            appendLine("");
        }
    }

    protected void startMetadataBlock() {
        startBlock();
    }

    /**
     * Escapes the XML special characters of a text or attribute value; null gives "".
     */
    protected String escape(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // again: "a<b & c" becomes "a&lt;b &amp; c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

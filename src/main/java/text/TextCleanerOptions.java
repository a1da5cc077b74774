/*
 * A plain holder of settings read by TextCleaner. Book, reader and mode start null, and plain text
 * starts false, so markers are kept unless it is set.
 */
package text;

import app.publication.Mode;
import app.publication.Publication;
import app.publication.ScriptureReader;

/** What TextCleaner works on and how: the book, where phrases end, plain text or not. */
public class TextCleanerOptions {
    private String phraseEndChars = "";
    private Publication book;
    private ScriptureReader reader;
    private boolean plainText = false;
    private Mode mode;

    /** The characters that end a phrase, separated by spaces (e.g. ". ? ! : ; ,"). */
    public void setPhraseEndChars(String phraseEndChars) {
        // Null becomes "", so getPhraseEndChars never returns null and TextCleaner can call
        // isEmpty on it to decide whether to use the app's setting.
        this.phraseEndChars = phraseEndChars != null ? phraseEndChars : "";
    }

    public String getPhraseEndChars() {
        return phraseEndChars;
    }

    public void setBook(Publication book) {
        this.book = book;
    }

    public Publication getBook() {
        return book;
    }

    public void setReader(ScriptureReader reader) {
        this.reader = reader;
    }

    public ScriptureReader getReader() {
        return reader;
    }

    public void setPlainText(boolean plainText) {
        this.plainText = plainText;
    }

    public boolean isPlainText() {
        return plainText;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }
}

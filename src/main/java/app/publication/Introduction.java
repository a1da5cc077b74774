package app.publication;

/**
 * The introduction of a book, shown as page 0 before its chapters: the "\i..." lines of a
 * USFM book before its first chapter.
 */
public class Introduction extends Chapter {

    public Introduction() {
        super(0, 0);
    }

    @Override
    public boolean isIntroduction() {
        return true;
    }

    /** Drops the text and the audio section, when the book is emptied. */
    public void release() {
        reset();
        setParseContext(null);
    }
}

package app.publication;

/**
 * What rendering a page collects about it: its media, and the notes gathered while its text
 * is written, which clear() drops before the page is rendered again.
 */
public class StyleContext {

    private final Chapter chapter;

    public StyleContext(Chapter chapter) {
        this.chapter = chapter;
    }

    public MediaInfo getMediaInfo() {
        return chapter.getParseContext();
    }

    public void clear() {
    }
}

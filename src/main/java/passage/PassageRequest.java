/*
 * Immutable holder of an int and a string for PassageLoader.load, which builds its Chapter from
 * the int and parses the string as passage HTML.
 */
package passage;

/**
 * What PassageLoader reads. LandaTroCache passes the chapter number as the bible id and the
 * passage HTML received as the book code (BibleService.getPassage).
 */
public class PassageRequest {
    private final int bibleId;
    private final String bookCode;

    public PassageRequest(int bibleId, String bookCode) {
        this.bibleId = bibleId;
        this.bookCode = bookCode;
    }

    public int getBibleId() {
        return bibleId;
    }

    public String getBookCode() {
        return bookCode;
    }
}

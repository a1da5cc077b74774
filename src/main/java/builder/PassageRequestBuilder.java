/*
 * Setters may run in any order before build; an unset bible id is passed as 0 and an unset book
 * code as null.
 */
package builder;

import passage.PassageRequest;

/**
 * Collects the values of one PassageRequest.
 */
public class PassageRequestBuilder {
    private int bibleId;
    private String bookCode;

    public void setBibleId(int bibleId) {
        this.bibleId = bibleId;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }

    public PassageRequest build() {
        return new PassageRequest(bibleId, bookCode);
    }
}

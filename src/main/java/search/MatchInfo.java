/*
 * Holds one match record: book and section names, chapter and verse, start and end offsets, a
 * percentage, and active and highlighted flags, all set and read through plain accessors. Records
 * are compared with matches, and toString builds a short label from the names and the percentage.
 */
package search;

/**
 * Contains information as to what, where, and how often a match occurs
 *
 */
public class MatchInfo {
    
    private int chapter;
    private int verse;
    private int startOffset;
    private int endOffset;
    private boolean active;
    private boolean highlighted;
    private String section;
    private String book;
    private int percent;

    /**
     * Percent must be equal; book and section are compared only when set on this object, so a null
     * book or section here accepts any value in the other record, while an empty string must match
     * exactly.
     */
    public boolean matches(MatchInfo match) {
        boolean result= (this.percent == match.getPercent());
        if (result && this.book != null) {
            result= this.book.equals( match.getBook() );
        }
        if (result && this.section != null) {
            result= this.section.equals( match.getSection() );
        }
        return result;
    }

    /* Variable accessors
     ****************************/

    public String getBook() {
        return book;
    }

    public String getSection() {
        return section;
    }

    public int getVerse() {
        return verse;
    }

    public int getPercent() {
        return percent;
    }

    public int getChapter() {
        return chapter;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isActive() {
        return active;
    }

    /* Variable mutators
     **************************/

    public void setBook(String book) {
        this.book= book;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted= highlighted;
    }

    public void setActive(boolean active) {
        this.active= active;
    }

    public void setSection(String section) {
        this.section= section;
    }

    public void setVerse(int verse) {
        this.verse= verse;
    }

    public void setPercent(int percent) {
        this.percent= percent;
    }

    public void setChapter(int chapter) {
        this.chapter= chapter;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset= startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset= endOffset;
    }

    @Override
    public String toString() {
        // Null names are left out: book "X" with a null section and percent 40 gives "X, 40%",
        // while the named constructor's empty section gives "X, , 0%".
        String value= "";

        if (book != null)
            value= book + ", ";
        if (section != null) {
            value+= section + ", ";
        }
        value+= Integer.toString(percent) + "%";
        return value;
    }

    /**
     * Named records start inactive with an empty section and zero percent, so matches on them
     * needs an empty section in the other record.
     */
    public MatchInfo(String aName) {
        this.section= "";
        this.book= aName;
        this.percent= 0;

        this.active= false;
        this.highlighted= false;
    }

    /**
     * Unnamed records start active, with null book and section that accept any name in matches.
     */
    public MatchInfo() {
        this.active= true;
        this.highlighted= false;
    }

}

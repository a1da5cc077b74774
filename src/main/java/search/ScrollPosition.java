/*
 * Holds a page's scroll state as plain fields set by callers; nothing here computes or checks
 * them.
 */
package search;

/**
 * Where a page is scrolled to, told by verses: the first verse below the top of the view, the
 * verse before it, and how far (percent of the gap between them) the top still is from that
 * verse. The other pane of a two-pane layout follows it, and a page goes back to it when shown
 * again.
 */
public class ScrollPosition {
    private String verseId;
    private String previousVerseId;
    /**
     * For example, percent 25 with a gap of 200 pixels between the previous verse and this one
     * puts the top 50 pixels from this verse; no range is enforced.
     */
    private int percent;
    private boolean atTop;
    private boolean atBottom;
    /**
     * Raw scroll numbers stored beside the verse-based fields; this class derives nothing from
     * them.
     */
    private int scrollY;
    private int previousScrollY;
    private int scrollRange;
    private int viewHeight;

    /**
     * Leaves both verse ids null, percent at 0 and both edge flags false.
     */
    public ScrollPosition() {
    }

    /** The position with that verse at the top. */
    public ScrollPosition(String verseId) {
        // Only the verse is set; the previous verse stays null and percent stays 0, so the top
        // sits right on that verse.
        this.verseId = verseId;
    }

    public String getVerseId() {
        return verseId;
    }

    public void setVerseId(String verseId) {
        this.verseId = verseId;
    }

    public String getPreviousVerseId() {
        return previousVerseId;
    }

    public void setPreviousVerseId(String previousVerseId) {
        this.previousVerseId = previousVerseId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isAtTop() {
        return atTop;
    }

    public void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }

    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public void setPreviousScrollY(int previousScrollY) {
        this.previousScrollY = previousScrollY;
    }

    public void setScrollRange(int scrollRange) {
        this.scrollRange = scrollRange;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }
}

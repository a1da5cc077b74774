/*
 * Wraps one parsed reading reference with a completion flag that starts false and changes only
 * through open or setCompleted. hasReference tells a passage reading apart from one whose
 * reference yields no book.
 */
package app.planmodel;

import app.publication.Reference;

/**
 * One reading of a plan's day, e.g. "JHN 1:1-18", and whether it has been read.
 */
public class PlanItem {

    private final Reference reference;
    private boolean completed = false;

    public PlanItem(String reading) {
        this.reference = new Reference(reading);
    }

    public Reference getReference() {
        return reference;
    }

    public boolean hasReference() {
        // A reference that parsed to an empty book id has no passage to show.
        return reference.getBookId().length() > 0;
    }

    /** A reading with no passage to show (a day's text alone) counts as read once opened. */
    public void open() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}

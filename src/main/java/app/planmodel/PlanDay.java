/*
 * Holds one numbered day of a reading plan as an ordered list of readings. addItem parses the
 * reference text into a new PlanItem, appends it after the day's existing readings and returns it
 * so the caller can set it up further.
 */
package app.planmodel;

import java.util.ArrayList;

/**
 * The readings of one day of a plan, in order.
 */
public class PlanDay {

    private final int dayNumber;
    private final ArrayList<PlanItem> items = new ArrayList<>();

    public PlanDay(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    /**
     * The live list is returned, so a caller that changes it changes the day itself.
     */
    public ArrayList<PlanItem> getItems() {
        return items;
    }

    public PlanItem addItem(String reference) {
        PlanItem item = new PlanItem(reference);
        items.add(item);
        return item;
    }
}

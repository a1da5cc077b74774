/*
 * Holds a reading plan's definition together with its progress. Definition data arrives piece by
 * piece: appendText builds the text line by line, getArtworkFor creates per-language artwork on
 * demand, and getOrCreateDay builds the day list. The progress state, state date and features are
 * kept alongside. Both getNextItem walkers go through the days in the order they were created, and
 * through each day's items in order. isLoaded is only a flag that callers set.
 */
package app.planmodel;

import app.model2.Artwork;
import app.model2.Catalog;
import app.model2.LocaleEntry;
import app.util.StringUtils;
import dates.DateFormats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A reading plan of the app definition (plan element): its id, number of days, title per
 * language, the file names of its text, and its artwork, one per language where the artwork
 * element names one.
 */
public class Plan {
    private final String id;
    /**
     * The stored number of days is kept apart from dayList, which holds only the days that were
     * created.
     */
    private int days = 0;
    private final LocaleEntry title = new LocaleEntry();
    private final StringBuilder text = new StringBuilder();
    private final Artwork artwork = new Artwork();
    /**
     * A raw map from language to Artwork, filled only by getArtworkFor.
     */
    private final Map artworkByLanguage = new HashMap();
    /**
     * A new plan starts AVAILABLE with no state date.
     */
    private PlanState state = PlanState.AVAILABLE;
    private Date stateDate;
    private final Catalog features = new Catalog();
    private final ArrayList<PlanDay> dayList = new ArrayList<>();
    private boolean loaded = false;

    public Plan(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public LocaleEntry getTitle() {
        return title;
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Adds a line to the plan text.
     */
    public void appendText(String line) {
        // The newline goes only between lines, so "a" then "b" gives "a\nb" with no trailing
        // break.
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    public Artwork getArtwork() {
        return artwork;
    }

    /**
     * The artwork for a language, added on first use; null without a language.
     */
    public Artwork getArtworkFor(String language) {
        // A language that StringUtils.isEmpty rejects gives null rather than the shared artwork
        // from getArtwork.
        if (StringUtils.isEmpty(language)) {
            return null;
        }
        Artwork result = (Artwork) artworkByLanguage.get(language);
        // The first call for "fr" creates and stores an Artwork. Later calls return that same
        // object, so changes to it persist.
        if (result == null) {
            result = new Artwork();
            artworkByLanguage.put(language, result);
        }
        return result;
    }

    // ----- progress (see app.plans.PlanDatabase) -----

    /** The format of the dates the plan database stores. */
    public static SimpleDateFormat getDateFormat() {
        return DateFormats.getDateFormat();
    }

    public PlanState getState() {
        return state;
    }

    public void setState(PlanState state) {
        this.state = state;
    }

    public boolean isStarted() {
        return state == PlanState.STARTED;
    }

    public Date getStateDate() {
        return stateDate;
    }

    public void setStateDate(Date stateDate) {
        this.stateDate = stateDate;
    }

    /** Takes the state date from its stored form; a date that does not parse leaves none. */
    public void parseStateDate(String text) {
        try {
            // A null text clears the date. Other text is parsed with the shared format from
            // DateFormats.
            this.stateDate = text != null ? getDateFormat().parse(text) : null;
        } catch (ParseException e) {
            this.stateDate = null;
        }
    }

    /** The user's setup of the plan, kept with its progress. */
    public Catalog getFeatures() {
        return features;
    }

    /** True once the days and readings of the plan's text are read. */
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** The day of that number; null when the plan has no readings for it. */
    public PlanDay getDay(int dayNumber) {
        // Days are found by their number, not their position, with a linear scan.
        for (PlanDay day : dayList) {
            if (day.getDayNumber() == dayNumber) {
                return day;
            }
        }
        return null;
    }

    public PlanDay getOrCreateDay(int dayNumber) {
        PlanDay day = getDay(dayNumber);
        // A new day is appended at the end, so dayList follows creation order, not day number.
        // Calling getOrCreateDay(3) and then (1) makes the walkers visit day 3 first.
        if (day == null) {
            day = new PlanDay(dayNumber);
            dayList.add(day);
        }
        return day;
    }

    /** Marks every reading as not read. */
    public void resetProgress() {
        // Only item completion is reset; state and stateDate stay unchanged.
        for (PlanDay day : dayList) {
            for (PlanItem item : day.getItems()) {
                item.setCompleted(false);
            }
        }
    }

    /** The reading after the given one, day by day; null after the last. */
    public PlanItem getNextItem(PlanItem current) {
        boolean found = false;
        for (PlanDay day : dayList) {
            for (PlanItem item : day.getItems()) {
                // found is set after this check, so the item right after current is returned. With
                // items A, B and C and current A, the loop marks found at A and returns B. Items
                // are compared by identity, and an item not in the plan gives null.
                if (found) {
                    return item;
                }
                found = item == current;
            }
        }
        return null;
    }

    /** The first reading not yet read, day by day; null when all are read. */
    public PlanItem getNextItem() {
        for (PlanDay day : dayList) {
            for (PlanItem item : day.getItems()) {
                // Read items are skipped wherever they are: with A read, B unread and C read, B is
                // returned, and if every item is read the result is null.
                if (!item.isCompleted()) {
                    return item;
                }
            }
        }
        return null;
    }
}

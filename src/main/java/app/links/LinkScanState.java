/*
 * Carries the results of one scan between its passes in two lists and three flags, all set by the
 * scanner. Nothing here resets them between scans.
 */
package app.links;

import app.publication.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scan of a text for scripture references found: the book names met (getHighlights)
 * and the references read (getResults). The first pass collects; a stopped scan only links the
 * names collected before; the scan is finished at its last reference.
 */
public class LinkScanState {

    /**
     * A raw list of whatever name objects the scanner adds; duplicates stay until removeDuplicates
     * runs.
     */
    private final List highlights = new ArrayList();
    private final List<Reference> results = new ArrayList<>();
    private boolean collecting;
    private boolean stopped;
    private boolean finished;

    public void setCollecting(boolean collecting) {
        this.collecting = collecting;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public List getHighlights() {
        return highlights;
    }

    /** Keeps each book name once, in the order first met. */
    public void removeDuplicates() {
        // Comparison uses equals, so [Jn, Mt, Jn] becomes [Jn, Mt]. Each check scans the kept
        // list, so the time grows with the square of the count.
        List unique = new ArrayList();
        for (Object name : highlights) {
            if (!unique.contains(name)) {
                unique.add(name);
            }
        }
        // The same list object is refilled, so a list obtained earlier from getHighlights sees the
        // result.
        highlights.clear();
        highlights.addAll(unique);
    }

    public void addResult(Reference reference) {
        results.add(reference);
    }

    public List<Reference> getResults() {
        return results;
    }

    /** True when the scan found book names to link. */
    public boolean hasLinks() {
        // Based on the highlights only; references in the results do not count.
        return !highlights.isEmpty();
    }
}

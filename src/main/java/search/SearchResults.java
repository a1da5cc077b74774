/*
 * Collects Reference results in a list, keeps a separate highlights list, and carries finished and
 * stopped flags for one search; getResults and getHighlights return the lists themselves, so
 * callers' changes show here.
 */
package search;

import java.util.ArrayList;
import java.util.List;

import app.publication.Reference;

/**
 * Remembers all search results
 *
 */
public class SearchResults {
    
    private boolean finished;
    private List highlights= new ArrayList();
    private List results= new ArrayList();
    /**
     * Starts false; only setStopped changes it.
     */
    private boolean stopped= false;
    
    public SearchResults() {
        
    }
    
    public void addResult(Reference r) {
        results.add(r);
    }

    public List getResults() {
        return results;
    }
    
    public List getHighlights() {
        return highlights;
    }
    
    public boolean hasHighlights() {
        return (! highlights.isEmpty());
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    public boolean isStopped() {
        return stopped;
    }
    
    public void setFinished(boolean isFinished) {
        finished= isFinished;
    }
    
    public void setStopped(boolean b) {
        stopped= b;
    }

}

/*
 * Keeps SearchTerm objects ordered by the integer key StringUtils.sortKey gives each term,
 * re-sorting after every addTerm and copyFrom. Lookup and removal compare terms ignoring case, and
 * copies hold new SearchTerm objects carrying the same term and normalized form.
 */
package search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.util.StringUtils;

/**
 * A list of search terms, kept sorted by their sort keys.
 * 
 */
public class SearchTermList extends ArrayList {

    public SearchTermList() {
        // Nothing here
    }
    
    public SearchTermList(SearchTermList another) {
        copyFrom(another);
    }
    
    /**
     * Collections.sort is stable, so terms with equal keys keep the order they were added in.
     */
    private void sortTerms() {
        Collections.sort(this, new TermComparator());
    }
    
    public void addTerm(String term) {
        add(new SearchTerm(term));
        sortTerms();
    }
    
    /**
     * Clears first, so the result holds only the other list's terms; each is rebuilt as a new
     * SearchTerm.
     */
    public void copyFrom(SearchTermList other) {
        this.clear();
        for (Object o : other) {
            SearchTerm term= (SearchTerm)o;
            SearchTerm t= new SearchTerm(term.getTerm());
            t.setNormalized(term.getNormalized());
            this.add(t);
        }
        sortTerms();
    }

    /**
     * Returns the term with the highest sort key, or an empty string when the list is empty.
     */
    public String getLastTerm() {
        if ( ! isEmpty() ) {
            SearchTerm term= (SearchTerm)get( size()-1 );
            return term.getTerm();
        }
        return "";
    }

    public boolean containsTerm(String term) {
        for (Object o : this) {
            SearchTerm searchTerm= (SearchTerm)o;
            if (searchTerm.getTerm().equalsIgnoreCase(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first case-insensitive match is removed; the loop ends at once after the removal.
     */
    public void removeTerm(String term) {
        for (Object o : this) {
            SearchTerm searchTerm= (SearchTerm)o;
            if (searchTerm.getTerm().equalsIgnoreCase(term)) {
                this.remove(searchTerm);
                break;
            }
        }
    }

    /**
     * Sorts terms by their sort keys
     */
    public class TermComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            return compareTerms((SearchTerm)object1, (SearchTerm)object2);
        }

        public int compareTerms(SearchTerm term1, SearchTerm term2) {
            int key1= StringUtils.sortKey(term1.getTerm());
            int key2= StringUtils.sortKey(term2.getTerm());
            
            int result= 0;
            if (key1 > key2) {
                result= 1;
            } else {
                if (key1 < key2) result= -1;
            }
            return result;
        }
    }
}

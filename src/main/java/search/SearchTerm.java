/*
 * Pairs a search term with an optional normalized form, which starts null and is set separately
 * through setNormalized.
 */
package search;

import app.util.StringUtils;

/**
 * A search term together with its normalized form.
 *
 */
public class SearchTerm {
    
    private String term;
    private String normalized;

    public SearchTerm(String aTerm) {
        this.term= aTerm;
    }
    
    public String getTerm() {
        return this.term;
    }
    
    public String getNormalized() {
        return this.normalized;
    }
    
    public boolean hasNormalized() {
        return StringUtils.isNotBlank(normalized);
    }
    
    public void setNormalized(String pattern) {
        this.normalized= pattern;
    }

}

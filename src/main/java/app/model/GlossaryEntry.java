/*
 * Pairs a glossary term with its definition as two fixed strings, set once in the constructor and
 * read through the getters.
 */
package app.model;

/**
 * A word of a book collection's glossary and what it means.
 */
public class GlossaryEntry {
    private final String term;
    private final String definition;

    public GlossaryEntry(String term, String definition) {
        this.term = term;
        this.definition = definition;
    }

    public String getTerm() {
        return term;
    }

    public String getDefinition() {
        return definition;
    }
}

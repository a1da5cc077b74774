/*
 * Describes a sort order as a type plus the data that type uses: rules text, another language's
 * code, or a list of lines. Every field starts in the DEFAULT, empty state, and only the sort
 * lines can change, through the list getSortLines returns.
 */
package app.writing;

import java.util.ArrayList;
import java.util.List;

/**
 * How words of a writing system are sorted: the default order, ICU rules, the order of another
 * language, or simple sort lines (one group of letters per line).
 */
public class SortMethod {
    public enum Type {
        /**
         * Each type carries its settings code, e.g. ICU_RULES is "icu-rules".
         */
        DEFAULT("default"),
        ICU_RULES("icu-rules"),
        SAME_AS("same-as"),
        SIMPLE("simple");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    private Type type = Type.DEFAULT;
    private String rules = "";
    private String sameAs = "";
    private final List<String> sortLines = new ArrayList<>();

    public Type getType() {
        return this.type;
    }

    public String getRules() {
        return this.rules;
    }

    public String getSameAs() {
        return this.sameAs;
    }

    public List<String> getSortLines() {
        return this.sortLines;
    }
}

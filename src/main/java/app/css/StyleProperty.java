/*
 * A name and value pair. The name is fixed, while setValue lets a rule replace a value without
 * moving the declaration.
 */
package app.css;

/**
 * One CSS declaration: a property name and its value as written (colour names unresolved).
 */
public class StyleProperty {
    private final String name;
    private String value;

    public StyleProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

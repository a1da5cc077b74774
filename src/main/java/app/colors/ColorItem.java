/*
 * Keeps a theme's name with two flags that callers set: enabled, which starts on, and selected,
 * which starts off.
 */
package app.colors;

/**
 * A colour theme the user can pick (Normal, Sepia, Dark, ...). Its name is also its id: colour
 * settings keep one value per theme name.
 */
public class ColorItem {

    public static final String DEFAULT_NAME = "Normal";

    private final String name;
    private boolean enabled = true;
    private boolean selected;

    public ColorItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The id is the name itself, so two items with the same name share an id.
     */
    public String getId() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Active means offered to the user, the same as enabled. */
    public boolean isActive() {
        // Reads the same field as isEnabled, so setEnabled changes both answers.
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

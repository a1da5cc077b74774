/*
 * A named style whose type and flags can change after creation but whose name cannot.
 */
package app.style;

import java.util.EnumSet;

/** A marker style known to the renderer: its name, type and flags. */
public class StyleDefinition {

    private final String name;
    private StyleType type;
    /**
     * Never null: it starts empty and setFlags stores a copy, so changing the caller's set later
     * leaves the style alone.
     */
    private EnumSet<StyleFlag> flags = EnumSet.noneOf(StyleFlag.class);

    public StyleDefinition(String name, StyleType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public StyleType getType() {
        return type;
    }

    public void setType(StyleType type) {
        this.type = type;
    }

    /**
     * Returns the live set; changes made through it change the style.
     */
    public EnumSet<StyleFlag> getFlags() {
        return flags;
    }

    public void setFlags(EnumSet<StyleFlag> flags) {
        this.flags = EnumSet.copyOf(flags);
    }

    public boolean hasFlag(StyleFlag flag) {
        return flags.contains(flag);
    }
}

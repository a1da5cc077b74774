/*
 * Extends CssRule with the metadata the app definition gives a style: category, description,
 * marker type and three flags. The selector also serves as the name, and isValid only requires a
 * selector that is not blank. Only category has a setter here; the other fields are filled only by
 * the copy constructor and are otherwise null or false.
 */
package app.css;

import app.style.StyleType;

/**
 * A named style of a style sheet. Its name is its selector. Besides the declarations it keeps what
 * the app definition says about it: category ("ui" for interface styles), description, marker type,
 * and whether it is built in, custom (added by the user) or a modified built-in style.
 */
public class CssStyle extends CssRule {

    private String category;
    private String description;
    private StyleType type;
    private boolean builtIn;
    private boolean custom;
    private boolean modified;

    public CssStyle(String selector) {
        super(selector);
    }

    public CssStyle(String selector, String declarations) {
        super(selector, declarations);
    }

    /**
     * The declarations are copied as new StyleProperty objects through CssRule's copy constructor,
     * so they can be edited on either style without affecting the other; the metadata fields are
     * then copied one by one.
     */
    public CssStyle(CssStyle copy) {
        super(copy);
        this.category = copy.category;
        this.description = copy.description;
        this.type = copy.type;
        this.builtIn = copy.builtIn;
        this.custom = copy.custom;
        this.modified = copy.modified;
    }

    public String getName() {
        return getSelector();
    }

    public boolean isValid() {
        return getSelector() != null && !getSelector().trim().isEmpty();
    }

    public String getCategory() {
        return category;
    }

    /**
     * Null and "" are treated alike, so a style whose category is "" counts as having none.
     */
    public boolean hasCategory() {
        return category != null && !category.isEmpty();
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    public StyleType getType() {
        return type;
    }

    public boolean hasType() {
        return type != null;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isModified() {
        return modified;
    }
}

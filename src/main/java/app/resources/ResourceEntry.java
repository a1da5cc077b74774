/*
 * Holds one resource collection's strings, which start empty rather than null. It also owns a
 * settings Catalog and a StyleList, created with the entry and changed in place through their
 * getters.
 */
package app.resources;

import app.css.StyleList;
import app.model2.Catalog;

/**
 * A resource collection of the app: its id, language, code, name, description text, settings
 * and styles.
 */
public class ResourceEntry {
    /**
     * Fixed, since ResourceList.getOrCreate matches entries on it.
     */
    private final String id;
    private String language = "";
    private String code = "";
    private String name = "";
    private String text = "";
    /**
     * Final, so a caller holding this Catalog sees all later changes.
     */
    private final Catalog settings = new Catalog();
    private final StyleList styles = new StyleList();

    public ResourceEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Catalog getSettings() {
        return settings;
    }

    public StyleList getStyles() {
        return styles;
    }
}

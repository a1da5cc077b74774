/*
 * Plain holder of an id, a name and an alias. Only id has a setter; name and alias start null.
 */
package app.model2;

/**
 * An entry found by its id, its name or its alias.
 */
public class NamedItem {
    private String id;
    private String name;
    private String alias;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }
}

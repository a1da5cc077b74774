package app.publication;

/**
 * A further name of a book collection.
 */
public class LocalizedName {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

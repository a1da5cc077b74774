/*
 * Holds a resource collection id with two flags; a new config starts available but not displayed.
 */
package app.resources;

/**
 * How a book collection uses a resource collection: whether it is available and shown.
 */
public class ResourceConfig {
    /**
     * Fixed, since ResourceConfigList.getOrCreate matches on it.
     */
    private final String id;
    private boolean available = true;
    private boolean display = false;

    public ResourceConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }
}

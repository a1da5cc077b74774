/*
 * Holds one station's id, fixed at construction, and three strings that change through setters.
 */
package app.items;

/**
 * A radio station: its id, name, description text and stream URL.
 */
public class RadioStation {
    private final String id;
    /**
     * Start as empty strings, so the getters give "" rather than null before anything is set.
     */
    private String name = "";
    private String text = "";
    private String url = "";

    public RadioStation(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

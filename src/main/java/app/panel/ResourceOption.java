/*
 * A mutable holder of a row's collection id, caption and color. Each starts as an empty string, so
 * the getters return null only after null is set. The color can be set but has no getter.
 */
package app.panel;

/**
 * A row of the text appearance panel that opens the resources of a book collection.
 */
public class ResourceOption {
    private String collectionId = "";
    private String caption = "";
    private String color = "";

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setColor(String color) {
        this.color = color;
    }
}

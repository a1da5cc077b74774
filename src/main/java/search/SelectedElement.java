/*
 * Holds the id of one tapped element, fixed at construction; SelectedElementList compares these
 * ids to keep each one only once.
 */
package search;

/** A verse element of a page the reader selected (tapped), by its element id, e.g. "v16". */
public class SelectedElement {
    private final String id;

    public SelectedElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

/*
 * A list of images tagged with a fixed type string. The no-argument constructor gives the type "",
 * and the type never changes.
 */
package app.model2;

import java.util.ArrayList;

/**
 * Images of one type (e.g. "background", "illustration"), in the order they were added.
 */
public class AssetList extends ArrayList<Artwork> {
    private final String type;

    public AssetList() {
        this("");
    }

    public AssetList(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}

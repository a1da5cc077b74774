/*
 * Per-type AssetList entries. add(String) wraps a type in a new list, and findAssets returns the
 * first list whose type matches exactly.
 */
package app.model2;

import java.util.ArrayList;

/**
 * The image lists of the app, one per image type ("launcher", "illustration", ...).
 */
public class ImageTypeList extends ArrayList<AssetList> {
    /**
     * Existing lists are not checked, so a repeated type is added twice.
     */
    public void add(String type) {
        add(new AssetList(type));
    }

    /** The images of this type, or null for a type that is not listed. */
    public AssetList findAssets(String type) {
        for (AssetList list : this) {
            if (list.getType().equals(type)) {
                return list;
            }
        }
        return null;
    }
}

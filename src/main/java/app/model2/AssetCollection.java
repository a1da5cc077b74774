/*
 * Searches the sources in list order: the first one serves as the default, findAsset matches ids
 * exactly, and the two supports methods scan every source's access methods.
 */
package app.model2;

import java.util.ArrayList;

/**
 * The audio and video sources of the app, in the order the app definition gives them; the first
 * is the default.
 */
public class AssetCollection extends ArrayList<Asset> {
    /** The first source, or null when there is none. */
    public Asset getFirst() {
        return isEmpty() ? null : get(0);
    }

    /** The id of the first source, or "" when there is none. */
    public String getDefaultId() {
        Asset first = getFirst();
        // An empty collection gives "", but a first source with no id gives null.
        return first != null ? first.getId() : "";
    }

    /** The source with this id, or null. */
    public Asset findAsset(String id) {
        for (Asset asset : this) {
            // Sources without an id are skipped, so a null id never matches.
            if (asset.getId() != null && asset.getId().equals(id)) {
                return asset;
            }
        }
        return null;
    }

    /** True when a source can be both streamed and downloaded, so the user may choose. */
    public boolean supportsAccessChoice() {
        for (Asset asset : this) {
            // Both methods must be on the same source. One source that only streams and another
            // that only downloads give false.
            if (asset.getAccessMethods().contains(AccessMethod.STREAM)
                    && asset.getAccessMethods().contains(AccessMethod.DOWNLOAD)) {
                return true;
            }
        }
        return false;
    }

    /** True when a source can be downloaded. */
    public boolean supportsAutoDownload() {
        for (Asset asset : this) {
            if (asset.getAccessMethods().contains(AccessMethod.DOWNLOAD)) {
                return true;
            }
        }
        return false;
    }
}

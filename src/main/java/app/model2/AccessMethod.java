/*
 * Names the two ways media is reached, each with a lowercase key. getKey and getId both return
 * that key, and fromId maps a key back.
 */
package app.model2;

/** How media is reached: streamed from its location or downloaded first. */
public enum AccessMethod {
    STREAM("stream"),
    DOWNLOAD("download");

    private final String key;

    AccessMethod(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }

    /** null for an id that names no method. */
    public static AccessMethod fromId(String id) {
        for (AccessMethod method : values()) {
            // Matching is exact and case-sensitive, so "Stream" or a null id gives null.
            if (method.key.equals(id)) {
                return method;
            }
        }
        return null;
    }
}

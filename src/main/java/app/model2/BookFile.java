/*
 * Holds a book file's fixed name, plus a key and an index path that start as "" and are set
 * afterwards.
 */
package app.model2;

/**
 * A file of a book named in the app definition (file element), with its obfuscation key and
 * index path when given.
 */
public class BookFile {
    private final String name;
    /**
     * Both start as "" rather than null, so getIndex gives null only if null is set.
     */
    private String obfuscationKey = "";
    private String index = "";

    public BookFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setObfuscationKey(String obfuscationKey) {
        this.obfuscationKey = obfuscationKey;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}

/*
 * A one-value enum pairing INTERFACE with its setting code "interface"; WritingSystem keeps a set
 * of these.
 */
package app.writing;

/**
 * ScriptType — what a writing system is used for; INTERFACE marks a language of the app's own
 * screens.
 */
public enum ScriptType {
    INTERFACE("interface");

    private final String code;

    ScriptType(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}

/*
 * Holds a build's status text, which is an empty string by default.
 */
package app.model2;

/**
 * The status text of an app build; %key% placeholders in it are filled in by AppContext.
 */
public class Flags {
    private String text = "";

    public String getText() {
        return text;
    }
}

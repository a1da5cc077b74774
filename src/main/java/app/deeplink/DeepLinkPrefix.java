/*
 * Wraps one prefix string in a final field; DeepLinkConfig.addPrefix creates these, and getPrefix
 * reads them.
 */
package app.deeplink;

/**
 * The start of the links that open the app, e.g. "https://example.org/app/".
 */
public class DeepLinkPrefix {
    private final String prefix;

    public DeepLinkPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}

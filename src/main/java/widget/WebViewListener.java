/*
 * Callbacks from a web view to its screen: URL rewriting and link routing before loading, then
 * notices of load, layout and scroll changes.
 */
package widget;

/**
 * What a ContentWebView tells the screen that shows it, and asks of it.
 */
public interface WebViewListener {
    /** The address to load in place of url (e.g. a book's page inside the assets). */
    String rewriteUrl(String url);

    /**
     * A scripture page hands every link to onLinkClicked; other pages (HTML books) follow their
     * own page links in the view.
     */
    boolean isScripturePage();

    void onLinkClicked(String url);

    void onPageLoaded();

    void onLayoutChanged();

    void onScrollChanged();
}

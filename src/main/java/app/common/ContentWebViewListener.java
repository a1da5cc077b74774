/*
 * Gives every WebViewListener method a default. URLs pass through unchanged, pages count as
 * scripture pages, and link and load events chain through their other names to empty methods.
 */
package app.common;

import widget.WebViewListener;

/**
 * A WebViewListener for pages that only want some of the events: each method does nothing or
 * hands on to its other name, so a screen overrides what it handles. A link reaches
 * onLinkClicked, then onUrlClicked; a finished page reaches onPageLoaded, onPageFinished, then
 * onLoaded; onPageRendered follows once the page is drawn.
 */
public class ContentWebViewListener implements WebViewListener {
    @Override
    public String rewriteUrl(String url) {
        return url;
    }

    @Override
    public boolean isScripturePage() {
        // Returning true makes ContentWebView hand even asset links to onLinkClicked and not load
        // them in place.
        return true;
    }

    @Override
    public void onLinkClicked(String url) {
        onUrlClicked(url);
    }

    public void onUrlClicked(String url) {
    }

    @Override
    public void onPageLoaded() {
        onPageFinished();
    }

    public void onPageFinished() {
        onLoaded();
    }

    public void onLoaded() {
    }

    public void onPageRendered() {
    }

    @Override
    public void onLayoutChanged() {
    }

    @Override
    public void onScrollChanged() {
    }
}

/*
 * A callback interface with one no-argument method and no result.
 */
package app.page;

/** The host of a screen built in tabs: told once the screen's view is built. */
public interface PageLoadedListener {
    void onPageLoadedCallback();
}

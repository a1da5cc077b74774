/*
 * Connects a reader page's script to a Page implementation. build wraps the activity and the page
 * in a Bridge, whose JavascriptInterface methods the web view calls on its own background thread.
 * Each method forwards its arguments to the matching Page method through post, which queues the
 * call on the activity's main thread, so Page runs there in the order the calls arrived.
 * retrievedSelectedText is the exception and calls the page directly.
 */
package org.renvaren.app.android.scripture;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.ui.ReaderJsInterface;

/**
 * Builds the JavaScript interface of the reader's pages ("JsInterface"): the page's script
 * reports the positions of verses and headings and asks for scrolling; each call is handed to the
 * page on the main thread, in the order the script made them.
 */
public class ReaderJsInterfaceBuilder implements ReaderJsInterface {

    /** What a reader page does with the calls of its script. */
    public interface Page {
        void addSectionHeadingPosition(String id, String top, String bottom);

        void addVersePosition(String id, String top, String bottom);

        void finishedUpdatingVersePositions();

        void scrollToYPos(String top, String bottom);

        void logMessage(String message);

        void receiveBloomMessage(String json);

        void restartKenBurns();

        void pauseKenBurns();

        void retrievedSelectedText(String text, int action);
    }

    /** The object the page's web view exposes to its script. */
    public static class Bridge {
        private final Activity activity;
        private final Page page;

        Bridge(Activity activity, Page page) {
            this.activity = activity;
            this.page = page;
        }

        private void post(Runnable call) {
            // With no activity the call is dropped, and the page is never told.
            if (activity != null) {
                // runOnUiThread runs the call at once when already on the main thread and
                // otherwise queues it behind earlier calls, which keeps the script's order.
                activity.runOnUiThread(call);
            }
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(final String id, final String top, final String bottom) {
            post(() -> page.addSectionHeadingPosition(id, top, bottom));
        }

        @JavascriptInterface
        public void addVersePosition(final String id, final String top, final String bottom) {
            post(() -> page.addVersePosition(id, top, bottom));
        }

        /** The positions as one JSON batch ([{"id", "top", "bottom"}, ...]), as newer web views send them. */
        @JavascriptInterface
        public void addVersePositions(final String json) {
            post(() -> {
                try {
                    // Items are read in order. A malformed batch or item stops the loop, keeps the
                    // positions already added, and logs the JSON error message.
                    org.json.JSONArray items = new org.json.JSONArray(json);
                    for (int i = 0; i < items.length(); i++) {
                        org.json.JSONObject item = items.getJSONObject(i);
                        page.addVersePosition(item.getString("id"), item.getString("top"), item.getString("bottom"));
                    }
                } catch (org.json.JSONException e) {
                    page.logMessage(e.getMessage());
                }
                // This is called even after an error, so the page always learns that the batch has
                // ended.
                page.finishedUpdatingVersePositions();
            });
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            post(page::finishedUpdatingVersePositions);
        }

        @JavascriptInterface
        public void scrollToYPos(final String top, final String bottom) {
            post(() -> page.scrollToYPos(top, bottom));
        }

        @JavascriptInterface
        public void logMessage(final String message) {
            post(() -> page.logMessage(message));
        }

        @JavascriptInterface
        public void receiveMessage(final String json) {
            // The script's receiveMessage call reaches the page as receiveBloomMessage.
            post(() -> page.receiveBloomMessage(json));
        }

        @JavascriptInterface
        public void restartKenBurns() {
            post(page::restartKenBurns);
        }

        @JavascriptInterface
        public void pauseKenBurns() {
            post(page::pauseKenBurns);
        }

        /** The page's selected text for an action of its text menu (the page moves it to the main thread). */
        @JavascriptInterface
        public void retrievedSelectedText(final String text, final int action) {
            // Runs on the thread the web view calls it on, not on the main thread.
            page.retrievedSelectedText(text, action);
        }
    }

    /**
     * Each call makes a new Bridge bound to the given activity and page.
     */
    public Object build(Activity activity, Page page) {
        return new Bridge(activity, page);
    }
}

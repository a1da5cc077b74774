/*
 * Renders one feed of the library as an HTML page. The feed is looked up by the id in the fragment
 * arguments. Each item is rendered in order into one body, which is wrapped in a page whose font
 * size comes from the settings. applyTextSize rebuilds the whole page, so a size change needs no
 * other state.
 */
package app.main;

import android.os.Bundle;

import java.util.List;

import app.audiobook.ui.HtmlPageFragment;
import app.feed.Feed;
import app.feed.FeedItem;
import app.feed.FeedRenderer;
import app.html.OutputFormat;
import app.publication.ScriptureReader;

/**
 * The entries of one feed of the app definition, as a page (BaseActivity.showFeed).
 */
public class FeedFragment extends HtmlPageFragment {
    private String feedId;
    private String title = "";

    public static FeedFragment newInstance(String feedId) {
        FeedFragment fragment = new FeedFragment();
        Bundle arguments = new Bundle();
        arguments.putString("feed-id", feedId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void readFragmentArgs() {
        // The feed id is kept under "feed-id"; without arguments it is empty, and the lookup then
        // finds no feed.
        feedId = getArguments() != null ? getArguments().getString("feed-id", "") : "";
    }

    /** The feed's title, once it is shown. */
    public String getTitle() {
        return title;
    }

    /** Shows the page again in the feed's text size. */
    public void applyTextSize() {
        loadContent();
    }

    @Override
    protected void loadContent() {
        // The cast assumes the app root is a ScriptureReader, which supplies both the feeds and
        // the settings.
        ScriptureReader library = (ScriptureReader) getAppRoot();
        StringBuilder body = new StringBuilder();
        Feed feed = library.getFeeds().getFeed(feedId);
        // An unknown feed id gives an empty page, and the title keeps whatever value it had
        // before.
        if (feed != null) {
            title = feed.getTitle();
            FeedRenderer renderer = new FeedRenderer(library, OutputFormat.APP);
            List<FeedItem> items = feed.getItems();
            for (int i = 0; i < items.size(); i++) {
                // Each item gets an id from its position, "F-0", "F-1" and so on, so ids change if
                // the feed's order changes.
                renderer.renderItem(body, items.get(i), "F-" + i);
            }
        }
        int fontSize = library.getSettings().getFeedFontSize();
        // The size is read on every render, which is why calling loadContent again is all
        // applyTextSize needs to do.
        getWebView().loadHtml("<html><body style=\"font-size: " + fontSize + "px\">" + body + "</body></html>");
    }
}

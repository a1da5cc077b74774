/*
 * Renders the app's history list as an HTML page of links and turns a tapped link back into a
 * Reference for the host activity. loadContent builds the page from getRecent, and handleUrl reads
 * the same list again to resolve a link's index. A tap therefore maps correctly only while that
 * list is unchanged since the page was drawn, and refresh simply rebuilds the page.
 */
package app.reader;

import java.util.List;

import app.audiobook.ui.HtmlPageFragment;
import app.main.ReaderApp;
import app.publication.Bible;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.util.StringUtils;

/**
 * The passages the reader opened, the most recent first; a tap ("H-n") opens the passage.
 */
public class HistoryFragment extends HtmlPageFragment {

    public interface Listener {
        void onReferenceSelected(Reference reference);
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    private List<Reference> getRecent() {
        return ((ReaderApp) requireActivity().getApplication()).getHistory().getRecent();
    }

    /**
     * Rebuilds the page so its links match the current history again.
     */
    public void refresh() {
        loadContent();
    }

    @Override
    protected void loadContent() {
        List<Reference> recent = getRecent();
        ScriptureReader library = (ScriptureReader) getAppRoot();
        StringBuilder html = new StringBuilder("<html><body>");
        // Walks from the last element to the first but writes the list index i into the link.
        // "H-n" therefore names a position in getRecent, not on the page: with three entries the
        // page shows links H-2, H-1, H-0 in that order.
        for (int i = recent.size() - 1; i >= 0; i--) {
            // The passage as the reader names it ("John 3:16")
            Bible collection = library.getBook(recent.get(i).getCollectionId());
            // Falls back to the Reference's own format when its collection id finds no collection
            // in the library.
            String text = collection != null ? library.formatReference(collection, recent.get(i)) : recent.get(i).format();
            // Escapes the label so characters such as < or & in a name can't break the markup.
            html.append("<div class=\"history-item\"><a href=\"H-").append(i).append("\">")
                    .append(HtmlEscape.escape(text)).append("</a></div>");
        }
        html.append("</body></html>");
        getWebView().loadHtml(html.toString());
    }

    @Override
    protected void handleUrl(String url) {
        String link = StringUtils.cleanLink(url);
        if (link.startsWith("H-")) {
            int index = StringUtils.parseInt(link.substring(2));
            List<Reference> recent = getRecent();
            // Ignores indexes outside the current list and hosts without Listener, so a link left
            // over after the history shrank does nothing.
            if (index >= 0 && index < recent.size() && requireActivity() instanceof Listener) {
                ((Listener) requireActivity()).onReferenceSelected(recent.get(index));
            }
        } else {
            // Links other than "H-" go to the base page handler.
            super.handleUrl(url);
        }
    }
}

/*
 * Shows one HTML document from the assets in the page's web view. The asset path comes from the
 * fragment arguments. loadContent reads the file, takes its title from the <title> element and
 * hands the full text to the web view. getTitle is empty until loadContent has run.
 */
package app.main;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.audiobook.ui.HtmlPageFragment;

/**
 * A document of the app: an HTML file in the assets, shown as a page (BaseActivity.showDocument).
 */
public class DocumentFragment extends HtmlPageFragment {
    private String documentId;
    private String title = "";

    public static DocumentFragment newInstance(String documentId) {
        DocumentFragment fragment = new DocumentFragment();
        Bundle arguments = new Bundle();
        arguments.putString("document-id", documentId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void readFragmentArgs() {
        // The asset path is stored under "document-id"; with no arguments it is an empty string,
        // which the asset open then fails on, so the page comes out blank.
        documentId = getArguments() != null ? getArguments().getString("document-id", "") : "";
    }

    /** The document's &lt;title&gt;, once it is shown. */
    public String getTitle() {
        return title;
    }

    @Override
    protected void loadContent() {
        String html = readDocument();
        int start = html.indexOf("<title>");
        int end = html.indexOf("</title>");
        // The offset 7 is the length of "<title>", so "<title> Help </title>" gives "Help"; if
        // either tag is missing, or the close comes first, the title is empty.
        title = start >= 0 && end > start ? html.substring(start + 7, end).trim() : "";
        getWebView().loadHtml(html);
    }

    private String readDocument() {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                requireContext().getAssets().open(documentId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so every line is rejoined with a single '\n'
                // whatever the file used.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // A missing or unreadable asset yields an empty page and an empty title rather than an
            // error.
            return "";
        }
        return sb.toString();
    }
}

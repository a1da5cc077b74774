/*
 * Shows a popup's HTML in a ContentWebView and turns "R-n" links into navigation through the
 * host's LinkListener. Callers make it with newInstance, then call setStyleContext and setBible.
 * Both write into the argument bundle and so need the arguments newInstance sets. That copy lets
 * onCreateView rebuild the references and collection when the dialog is re-created and its fields
 * are empty. The web view lives from onCreateView to onDestroyView, which releases it.
 */
package app.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.common.ContentWebView;
import app.common.ContentWebViewListener;
import app.listeners.LinkListener;
import app.publication.Bible;
import app.publication.Reference;
import app.publication.StyleContext;
import app.util.StringUtils;

/**
 * A popup page over the reader: a footnote, cross reference, glossary entry or note, shown as
 * HTML. The page's content (StyleContext) keeps the references its links point to: an "R-n" link
 * closes the popup and opens reference n in the popup's collection.
 */
public class PopupFragment extends DialogFragment {
    /**
     * Maps link numbers to references; it is set by the caller or rebuilt from the arguments.
     */
    private StyleContext styleContext;
    private Bible bible;
    private ContentWebView webView;

    public static PopupFragment newInstance(String html, int backgroundColor) {
        PopupFragment fragment = new PopupFragment();
        Bundle args = new Bundle();
        args.putString("html", html);
        args.putInt("background-color", backgroundColor);
        fragment.setArguments(args);
        return fragment;
    }

    public void setStyleContext(StyleContext styleContext) {
        this.styleContext = styleContext;
        java.util.ArrayList<String> references = new java.util.ArrayList<>();
        // Copies from index 0 up to the first index that returns null, keeping order so link
        // numbers still match after rebuilding. A null styleContext stores an empty list.
        for (int i = 0; styleContext != null && styleContext.getReference(i) != null; i++) {
            references.add(styleContext.getReference(i).format());
        }
        getArguments().putStringArrayList("references", references); // the links kept for a rotation
    }

    public void setBible(Bible bible) {
        this.bible = bible;
        // A null bible stores a null id.
        getArguments().putString("collection-id", bible != null ? bible.getId() : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The field is empty only when this instance never had the setter called, so the saved
        // strings are parsed back into Reference objects in the same order. An empty saved list
        // still yields an empty StyleContext.
        if (styleContext == null && args != null && args.getStringArrayList("references") != null) { // made again after a rotation
            styleContext = new StyleContext();
            for (String reference : args.getStringArrayList("references")) {
                styleContext.addReference(new Reference(reference));
            }
            // Finds the collection again by the saved id through the host's library, which assumes
            // the host is a BaseActivity.
            bible = ((app.main.BaseActivity) requireActivity()).getLibrary().getCollection(args.getString("collection-id"));
        }
        webView = new ContentWebView(getActivity());
        // Without arguments the background colour is 0 and, below, the page is empty.
        webView.setBackgroundColor(args != null ? args.getInt("background-color") : 0);
        webView.setListener(new ContentWebViewListener() {
            @Override
            public void onLinkClicked(String url) {
                handleLink(url);
            }
        });
        webView.loadHtml(args != null ? args.getString("html") : "");
        return webView;
    }

    private void handleLink(String url) {
        String link = StringUtils.normalizeLink(url);
        Activity activity = getActivity();
        // Acts only on "R-" links, and only when references exist and the host implements
        // LinkListener; every other link is ignored.
        if (link.startsWith("R-") && styleContext != null && activity instanceof LinkListener) {
            Reference reference = styleContext.getReference(StringUtils.parseInt(link.substring(2)));
            // An index with no reference leaves the popup open.
            if (reference != null) {
                // Closes the popup before asking the host to move, so navigation starts with the
                // dialog already gone.
                dismiss();
                // Source 1: a link followed from a popup.
                ((LinkListener) activity).goToReference(bible, reference, 1);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Releases the page and drops the field, so a second call here does nothing and no
            // view outlives its fragment view.
            webView.release();
            webView = null;
        }
        super.onDestroyView();
    }
}

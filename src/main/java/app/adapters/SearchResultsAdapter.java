/*
 * Lists search hits, with each row showing a formatted reference and a snippet of context rendered
 * from HTML. The two typefaces are loaded once from named styles in the constructor and applied to
 * every row as it is bound. Each row takes its hit from the reader's history at the row's
 * position. Its reference is formatted against the Bible the reference names, or against the
 * selected Bible when that one cannot be found.
 */
package app.adapters;

import app.main.IdRes;
import app.main.LayoutIds;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.StringUtils;

import app.ui.FontManager;

import app.publication.Bible;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.SearchHit;

public class SearchResultsAdapter extends ArrayAdapter {
    private ScriptureReader book;
    private LayoutInflater inflater;
    private Typeface referenceTypeface;
    private Typeface contextTypeface;

    public SearchResultsAdapter(Context context, ScriptureReader book, List<SearchHit> list) {
        super(context, 0, list);
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.book = book;
        referenceTypeface = getFormatter().loadTypefaceFromStyle(context, this.book, "ui.search.results-reference");
        contextTypeface = getFormatter().loadTypefaceFromStyle(context, this.book, "ui.search.results-context");
    }

    private static Spanned toSpanned(String html) {
        // From API 24 fromHtml needs a flags argument. Older releases only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    private Bible chapterFor(Reference reference) {
        Bible selectedBook = book.getSelectedBook();
        // A missing reference, one without a collection id, or a collection id that findBook
        // cannot resolve all fall back to the selected Bible.
        if (reference == null || !reference.hasBookCollection()) {
            return selectedBook;
        }
        Bible referencedBook = book.findBook(reference.getBookCollectionId());
        return referencedBook != null ? referencedBook : selectedBook;
    }

    private FontManager getFormatter() {
        return FontManager.INSTANCE;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ResultHolder resultHolder;
        if (view == null) {
            // A newly inflated row caches its two TextViews in a ResultHolder tag, so recycled
            // rows skip the view lookups.
            view = inflater.inflate(LayoutIds.search_result_item, parent, false);
            resultHolder = new ResultHolder();
            resultHolder.referenceView = (TextView) view.findViewById(IdRes.search_reference);
            resultHolder.contextView = (TextView) view.findViewById(IdRes.search_context);
            view.setTag(resultHolder);
        } else {
            resultHolder = (ResultHolder) view.getTag();
        }
        // The hit comes from book.getHistory() at this position, not from the list given to the
        // constructor. With no book, the row is returned without new text.
        SearchHit searchHit = book != null ? (SearchHit) book.getHistory().get(position) : null;
        if (searchHit != null) {
            Reference reference = searchHit.getReference();
            Bible bible = chapterFor(reference);
            // A hit with no reference shows an empty reference line.
            String referenceText = reference != null ? book.formatReference(bible, reference) : "";
            getFormatter().applyTypefaceByName(book, resultHolder.referenceView, "ui.search.results-reference", referenceTypeface);
            resultHolder.referenceView.setText(referenceText);
            String contextText = searchHit.getContextText();
            if (StringUtils.isNotEmpty(contextText)) {
                // Tildes in the context become spaces before the text is parsed as HTML.
                String html = contextText.replace('~', ' ');
                getFormatter().applyTypefaceByName(book, resultHolder.contextView, "ui.search.results-context", contextTypeface);
                resultHolder.contextView.setText(toSpanned(html));
            } else {
                // Clearing the text keeps a recycled row from showing an earlier hit's context.
                resultHolder.contextView.setText("");
            }
        }
        return view;
    }

    protected class ResultHolder {
        TextView contextView;
        TextView referenceView;

        protected ResultHolder() {
        }
    }
}

/*
 * Supplies the labels of a sort-order spinner for annotation lists and maps a picked row back to
 * an AnnotationSortOrder. The label set is fixed at construction from the screen type.
 * sortOrderFor relies on the same row order: reference first, date second, color third. Each row
 * is styled with the book's "ui.menu" font when it is drawn.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.main.IdRes;
import app.main.LayoutIds;

import app.util.LocalizedStrings;

import app.ui.FontManager;

import app.publication.ScriptureReader;

import app.annotation.AnnotationSortOrder;

public class AnnotationSortAdapter extends ArrayAdapter {
    private Context context;
    private ScriptureReader book;

    public AnnotationSortAdapter(Context context, ScriptureReader book, int screenType) {
        super(context, LayoutIds.spinner_item, sortOptions(screenType));
        this.context = context;
        this.book = book;
    }

    private FontManager getFormatter() {
        return FontManager.INSTANCE;
    }

    /**
     * Screen types 60 and 62 offer reference and date, and 61 adds color; any other type yields an
     * empty array, so the spinner has no rows.
     */
    private static String[] sortOptions(int screenType) {
        switch (screenType) {
            case 60:
            case 62:
                return new String[]{localize("Annotation_Sort_Order_Reference"), localize("Annotation_Sort_Order_Date")};
            case 61:
                return new String[]{localize("Annotation_Sort_Order_Reference"), localize("Annotation_Sort_Order_Date"), localize("Annotation_Sort_Order_Color")};
            default:
                return new String[0];
        }
    }

    private static String localize(String key) {
        return LocalizedStrings.INSTANCE.get(key);
    }

    /**
     * Positions follow the order built by sortOptions: 1 is date, 2 is color, and 0 or any other
     * value falls back to reference.
     */
    public AnnotationSortOrder sortOrderFor(int position) {

        switch (position) {
            case 1:
                return AnnotationSortOrder.DATE_MODIFIED;
            case 2:
                return AnnotationSortOrder.COLOR;
        }
        return AnnotationSortOrder.REFERENCE;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The context is cast to Activity to reach its layout inflater, so the adapter must be
            // built with an Activity.
            view = ((Activity) context).getLayoutInflater().inflate(LayoutIds.spinner_item, parent, false);
        }

        TextView textView = (TextView) view.findViewById(IdRes.spinner_text);

        // The typeface is looked up on every getView call and then applied, so a recycled row
        // picks up the current "ui.menu" style.
        Typeface typeface = getFormatter().loadTypefaceByName(book, "ui.menu", context);
        getFormatter().applyTypefaceByName(book, textView, "ui.menu", typeface);
        textView.setText((CharSequence) getItem(position));

        return view;
    }
}

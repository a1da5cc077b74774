/*
 * Shows each family name in a plain TextView, set in that family's normal typeface from
 * FontManager, with the selected name in the accent colour and the others in the text colour. A
 * tap on a row goes through its holder, which first marks that family selected (rebinding every
 * row and scrolling to it) and then tells the listener. setTextColor and setAccentColor do not
 * rebind, so rows already shown keep their old colours until the next notify.
 */
package widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.publication.ScriptureReader;
import app.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of font families to pick from: each family's name shown in its own font, the selected
 * one in the accent colour.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {
    public interface OnFontSelectedListener {
        void onFontSelected(View v, String family);
    }

    private final RecyclerView recyclerView;
    private final Activity activity;
    private final ScriptureReader reader;
    private final List<String> families;
    private int textColor;
    private int accentColor;
    private String selectedFont;
    private OnFontSelectedListener listener;

    public FontAdapter(RecyclerView recyclerView, Activity activity, ScriptureReader reader, List<String> families) {
        this.recyclerView = recyclerView;
        this.activity = activity;
        this.reader = reader;
        // A null list is replaced by an empty one, so the count is 0 and indexOf finds nothing.
        this.families = families != null ? families : new ArrayList<>();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks the family as selected and scrolls it into view. */
    public void setSelectedFont(String family) {
        selectedFont = family;
        // Every row is rebound, since both the old and the new selected row change colour.
        notifyDataSetChanged();
        // A family not in the list, or null, gives -1 and no scroll.
        int index = families.indexOf(family);
        if (index >= 0) {
            recyclerView.scrollToPosition(index);
        }
    }

    @Override
    public int getItemCount() {
        return families.size();
    }

    @NonNull
    @Override
    public FontHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(activity);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // 12 dp of padding in pixels: at a density of 2.0 this is 24 px on each side.
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new FontHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FontHolder holder, int position) {
        String family = families.get(position);
        // The holder keeps the bound family so its click handler reports the row it shows now,
        // even after the holder is reused for another position.
        holder.family = family;
        holder.text.setText(family);
        Typeface typeface = FontManager.INSTANCE.findTypeface(activity, reader, family, "normal", "normal");
        holder.text.setTypeface(typeface);
        holder.text.setTextColor(family.equals(selectedFont) ? accentColor : textColor);
    }

    class FontHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        String family;

        FontHolder(TextView text) {
            super(text);
            this.text = text;
            text.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Selecting first means the list already shows the new choice when the listener runs.
            setSelectedFont(family);
            if (listener != null) {
                listener.onFontSelected(v, family);
            }
        }
    }
}

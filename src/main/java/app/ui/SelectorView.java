/*
 * Builds a horizontal bar that holds one title text view. Once enableSelectors has run, taps are
 * passed to the listener as "B". initialize sets the orientation and gravity, which the
 * constructor does not.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The toolbar's selector: the title of the book and chapter on show; a tap on it asks for the
 * book selector ("B").
 */
public class SelectorView extends LinearLayout {
    private final TextView titleView;
    private SelectorListener listener;

    public SelectorView(Context context, int style) {
        super(context);
        titleView = new TextView(context);
        // A style of 1 gives black text; any other value gives white.
        titleView.setTextColor(style == 1 ? Color.BLACK : Color.WHITE);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void enableSelectors() {
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the tap happens, so it may be set before or after
                // enableSelectors. With no listener, a tap does nothing.
                if (listener != null) {
                    listener.onSelectorAction("B");
                }
            }
        });
    }

    public void setListener(SelectorListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }
}

/*
 * Holds the views of one book-viewer bar, fixed at construction, and reports whether the bar is
 * showing; it changes no view itself.
 */
package player;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar of the book viewer (the audio bar, the text-selection bar): its outer view, the divider
 * above it, the row its buttons go in, and the style name its colours come from.
 */
public class AudioController {
    /**
     * The outer view whose visibility isShowing tests.
     */
    private final LinearLayout barView;
    private final View divider;
    private final LinearLayout contentLayout;
    private final String styleName;
    private TextView titleView;

    public AudioController(LinearLayout barView, View divider, LinearLayout contentLayout, String styleName) {
        this.barView = barView;
        this.divider = divider;
        this.contentLayout = contentLayout;
        this.styleName = styleName;
    }

    public LinearLayout getBarView() {
        return barView;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Returns the same layout as getContentLayout, so buttons go into the content row.
     */
    public LinearLayout getButtonContainer() {
        return contentLayout;
    }

    public String getStyleName() {
        return styleName;
    }

    /** The bar's title, if it shows one (else null). */
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Only VISIBLE counts as showing; INVISIBLE and GONE both give false, and the divider is not
     * checked.
     */
    public boolean isShowing() {
        return barView.getVisibility() == View.VISIBLE;
    }
}

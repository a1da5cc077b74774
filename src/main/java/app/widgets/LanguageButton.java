/*
 * A text view that keeps one colour field beside Android's own background.
 */
package app.widgets;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button of the book, chapter and verse selectors. The first background colour it is given
 * (when the selector builds it) is its own colour; later colours (the highlight under the finger)
 * only repaint it, so getBackColor gives the colour to go back to.
 */
public class LanguageButton extends AppCompatTextView {
    /**
     * Null until the first setBackgroundColor call; getBackColor reports 0, which Android reads as
     * transparent, until then.
     */
    private Integer backColor;

    public LanguageButton(Context context) {
        super(context);
    }

    @Override
    public void setBackgroundColor(int color) {
        if (backColor == null) {
            backColor = color;
        }
        super.setBackgroundColor(color);
    }

    public int getBackColor() {
        return backColor != null ? backColor : 0;
    }
}

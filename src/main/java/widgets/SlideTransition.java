/*
 * The pager calls this for every page as it moves. Each effect keeps or undoes the pager's own
 * horizontal offset, and setTransition can change the type at any time.
 */
package widgets;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * How the book pager turns pages: sliding (the pager's own movement), fading one page into the
 * next, or sliding the new page over the old one.
 */
public class SlideTransition implements ViewPager.PageTransformer {

    public enum Type {
        SLIDE,
        FADE,
        SLIDE_OVER
    }

    private Type type;

    public SlideTransition(Type type) {
        this.type = type;
    }

    public void setTransition(Type type) {
        this.type = type;
    }

    /** position: -1 is one page to the left, 0 the page shown, 1 one page to the right. */
    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        // In FADE a page a full page or more away is hidden, so pages pinned in place do not cover
        // the page shown.
        page.setVisibility(type == Type.FADE && Math.abs(position) >= 1F ? View.INVISIBLE : View.VISIBLE);
        switch (type) {
            // The pager shifts each page by position × width, and -position × width undoes that
            // shift: at -0.5 on a 1000 px page the translation is +500 px.
            case FADE:
                // Keep the page in place and cross-fade.
                page.setTranslationX(-position * width);
                // At position 0.25 the page is 75% opaque; beyond one page the value is clamped at
                // 0.
                page.setAlpha(Math.max(0F, 1F - Math.abs(position)));
                break;
            // Pages to the right keep the pager's movement and so slide in over the page beneath.
            case SLIDE_OVER:
                // The page leaving to the left stays put under the page coming in.
                page.setTranslationX(position < 0 ? -position * width : 0F);
                page.setAlpha(1F);
                break;
            default:
                // Resets translation and alpha, so switching back from another type leaves no page
                // displaced or faded.
                page.setTranslationX(0F);
                page.setAlpha(1F);
                break;
        }
    }
}

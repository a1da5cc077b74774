/*
 * Builds and shows one popup window at a time for the reader's selectors and menus. Each show
 * method passes its content to createWindow. That method closes any earlier popup, wraps the
 * content in a newly inflated frame, caps the height to the room between the offsets and hooks the
 * dismiss listener. The window and frame fields hold the popup being shown; dismiss, clear and the
 * listener reset them, so isShowing, setSize and setOffset act only on a live popup. Set the
 * offsets before showing, because they are read when the window is made.
 */
package playlistListener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.css.CssStyle;
import app.main.BaseActivity;
import app.publication.ScriptureReader;
import app.theme.AppSettings;
import app.ui.FontManager;
import app.util.BitmapUtil;
import app.util.LocalizedStrings;
import app.widgets.LanguageButton;

/**
 * A popup window over the reader (the book, chapter and verse selectors and the popup menus).
 * The window's frame is the subclass's layout (getLayoutId); each show method puts a content view
 * into it with the given size. Popups shown at the top of the screen go below the action bar
 * (the top offset) and keep clear of the system bar at the bottom (the bottom offset).
 */
public abstract class PopupBase {
    private final BaseActivity activity;
    private final ScriptureReader reader;
    private PopupWindow window;
    private ViewGroup frame;
    /**
     * Pixels kept clear above and below a popup; both stay 0 until a setter is called, which
     * leaves the full anchor height usable.
     */
    private int topOffset;
    private int bottomOffset;

    public PopupBase(BaseActivity activity, ScriptureReader reader) {
        this.activity = activity;
        this.reader = reader;
    }

    /** The layout of the popup's frame: the content views go into its root. */
    protected abstract int getLayoutId();

    protected Context getContext() {
        return activity;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest: 8 at a density of
     * 2.625 gives 21.
     */
    protected int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    protected String localize(String key) {
        return LocalizedStrings.INSTANCE.get(key);
    }

    protected AppSettings getAppSettings() {
        return reader.getSettings();
    }

    protected FontManager getFontHelper() {
        return FontManager.INSTANCE;
    }

    /** The view the popups are placed over: the activity's content. */
    protected View getAnchorView() {
        return activity.findViewById(android.R.id.content);
    }

    /** The background of the popup's panels (style "ui.popup"). */
    protected int getPanelColor() {
        return BitmapUtil.parseColor(getAppSettings().getStyleProperty("ui.popup", "background-color"), Color.WHITE);
    }

    /** The colour of a button under the finger (style "ui.button.pressed"). */
    protected int getHighlightColor() {
        return BitmapUtil.parseColor(getAppSettings().getStyleProperty("ui.button.pressed", "background-color"), Color.LTGRAY);
    }

    /** The layout direction of the interface (setting "layout-direction": 1 is right to left). */
    protected int getLayoutDirection() {
        // Any value other than 1, including a missing setting read as 0, gives left to right.
        return getAppSettings().getSettings().getInt("layout-direction", 0) == 1
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    /** Gives the text view the font, size and colour of the style. */
    protected void applyTextStyle(TextView view, CssStyle style) {
        getFontHelper().applyFont(reader, view, style, activity);
    }

    /**
     * A selector button of that size (pixels, or -1 for the row's width) with that margin and
     * padding; in a right-to-left row (a RelativeLayout) it gets RelativeLayout parameters.
     */
    protected LanguageButton createButton(int width, int height, int margin, int padding, boolean rtl) {
        LanguageButton button = new LanguageButton(activity);
        // The parameters must suit the parent that will hold the button, so the rtl flag picks the
        // RelativeLayout or LinearLayout kind; width and height go in unchanged, so -1
        // (MATCH_PARENT) fills the row.
        ViewGroup.MarginLayoutParams params = rtl
                ? new RelativeLayout.LayoutParams(width, height)
                : new LinearLayout.LayoutParams(width, height);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        return button;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    public void setActionBarHeight(int height) {
        setTopOffset(height);
    }

    public void setBottomInset(int inset) {
        setBottomOffset(inset);
    }

    private PopupWindow createWindow(View content, int width, int height) {
        // Closing the old popup and emptying its frame first keeps at most one window alive and
        // detaches the previous content view before a new frame is built.
        clear();
        frame = (ViewGroup) LayoutInflater.from(activity).inflate(getLayoutId(), null);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // For example, an anchor 1920 high with a top offset of 168 and a bottom offset of 96
        // leaves 1656, so a requested 2000 becomes 1656 while 1200 stays 1200. Before layout the
        // anchor height is 0, the result is not positive, and the requested height is used as is.
        int maxHeight = getAnchorView().getHeight() - topOffset - bottomOffset;
        // The last argument makes the window focusable, so it receives key events such as back
        // while shown.
        window = new PopupWindow(frame, width, maxHeight > 0 ? Math.min(height, maxHeight) : height, true);
        window.setBackgroundDrawable(new ColorDrawable(getPanelColor()));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onWindowDismissed();
            }
        });
        return window;
    }

    /** Shows the content at the top of the screen, below the action bar, on the side of gravity. */
    protected void showAligned(View content, int width, int height, int gravity) {
        // The window's y is the top offset, so the popup starts just under the action bar; gravity
        // only adds the horizontal side.
        createWindow(content, width, height).showAtLocation(getAnchorView(), Gravity.TOP | gravity, 0, topOffset);
    }

    /** Shows the content below the anchor view, on the side of gravity. */
    protected void showAnchored(View content, View anchor, int width, int height, int gravity) {
        createWindow(content, width, height).showAsDropDown(anchor, 0, 0, gravity);
    }

    /** Shows the content with its top left corner at that point of the screen. */
    protected void showAtPosition(View content, int width, int height, int x, int y) {
        createWindow(content, width, height).showAtLocation(getAnchorView(), Gravity.NO_GRAVITY, x, y);
    }

    /** Changes the size of the popup being shown. */
    protected void setSize(int width, int height) {
        if (window != null) {
            window.update(width, height);
        }
    }

    /** Changes the height of the popup being shown (e.g. when another tab is selected). */
    protected void setOffset(int height) {
        if (window != null) {
            // Keeps the current width; unlike createWindow, the new height is not capped by the
            // offsets.
            window.update(window.getWidth(), height);
        }
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    /** Closes the popup being shown. */
    public void dismiss() {
        if (window != null) {
            PopupWindow shown = window;
            // The field is cleared before closing because closing fires onWindowDismissed, which
            // then finds no window and does not call dismiss again.
            window = null;
            shown.dismiss();
        }
    }

    public void close() {
        dismiss();
    }

    /** Closes any popup before a new one is built. */
    public void clear() {
        dismiss();
        if (frame != null) {
            // Removing the views detaches the content, so the same content view can go into a
            // later popup's frame; a view that still has a parent cannot be added to another.
            frame.removeAllViews();
            frame = null;
        }
    }

    /** A popup closed by a tap outside it (or the back key) goes through dismiss like any other. */
    private void onWindowDismissed() {
        // After an outside tap or the back key, the field still holds the closed window, and going
        // through dismiss clears it so isShowing turns false. When dismiss began the close, the
        // field is already null and nothing runs.
        if (window != null) {
            dismiss();
        }
    }
}

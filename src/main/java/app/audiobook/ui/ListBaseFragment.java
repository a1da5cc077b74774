/*
 * Hosts a list page in a dialog. onCreateView builds a ContentWebView coloured from the settings
 * style and routes each tapped link through handleLinkClick to handleLink, which subclasses
 * override. onViewCreated then calls loadContent, so the web view exists before a subclass loads
 * its page. onStart sizes and places the dialog window from the subclass's width, height and
 * gravity. onDestroyView releases the web view and clears the field, so getWebView returns null
 * outside the view's lifetime.
 */
package app.audiobook.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.ContentWebView;
import app.common.ContentWebViewListener;
import app.publication.ScriptureReader;
import app.util.BitmapUtil;

/**
 * A dialog that shows a list as an HTML page in a ContentWebView and hands the link the user taps
 * to the screen. Its size and place come from the screen; its background from the style of the
 * page's body selector.
 */
public abstract class ListBaseFragment extends DialogBaseFragment {
    private ContentWebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new ContentWebView(requireActivity());
        webView.initialize();
        // The colour is set here, before loadContent runs in onViewCreated.
        webView.setBackgroundColor(getBackgroundColor());
        webView.setListener(new ContentWebViewListener() {
            @Override
            public void onLinkClicked(String url) {
                handleLinkClick(url);
            }
        });
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog or its window can be null; then the window's layout and gravity are left as
        // they are.
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(getDialogWidth(), getDialogHeight());
            window.setGravity(getContentGravity());
        }
    }

    @Override
    public void onDestroyView() {
        // The field is null after a first destroy, so a second call does nothing; subclasses must
        // not rely on getWebView after this point.
        if (webView != null) {
            webView.release();
            webView = null;
        }
        super.onDestroyView();
    }

    /** Builds the list page and loads it. */
    protected abstract void loadContent();

    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    /** The CSS selector whose style colours the dialog (e.g. "body.settings-list"). */
    protected String getBodyCssSelector() {
        // By default the selector is getCssClass, which is "body", so the colour comes from the
        // plain body style unless a subclass overrides either method.
        return getCssClass();
    }

    protected String getCssClass() {
        return "body";
    }

    /** Where the dialog sits on the screen. */
    protected int getContentGravity() {
        return getGravity();
    }

    protected int getGravity() {
        return android.view.Gravity.CENTER;
    }

    protected void handleLinkClick(String href) {
        handleLink(href);
    }

    /** A tapped link; a list that reacts to links overrides this. */
    protected void handleLink(String link) {
    }

    protected ContentWebView getWebViewer() {
        return webView;
    }

    protected ContentWebView getWebView() {
        return webView;
    }

    protected int getBackgroundColor() {
        ScriptureReader library = getAppLibrary();
        // With no library, color is null; with Color.WHITE passed to parseColor as the fallback, a
        // missing colour does not leave the background unset.
        String color = library != null ? library.getSettings().getStyleProperty(getBodyCssSelector(), "background-color") : null;
        return BitmapUtil.parseColor(color, Color.WHITE);
    }
}

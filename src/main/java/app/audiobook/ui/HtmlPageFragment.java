/*
 * Base of screens that each show one HTML page. onCreateView inflates the page layout, pads the
 * web container, adds a ContentWebView in the background colour and wires its link and scroll
 * callbacks to handleUrl and onScrollChanged. onViewCreated calls loadContent only after that, so
 * a subclass can rely on getWebView being set there. onDestroyView releases the web view and
 * clears the views held here and by BottomNavFragment, so none are kept past the view's life.
 */
package app.audiobook.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;

import app.common.ContentWebView;
import app.common.ContentWebViewListener;
import app.main.R;

/**
 * A screen that shows one HTML page in a ContentWebView, with the bottom (or, in landscape, side)
 * navigation around it. The page is built by loadContent once the view exists; a link followed in
 * it goes to handleUrl.
 */
public abstract class HtmlPageFragment extends BottomNavFragment {
    private View rootView;
    private ContentWebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs first, before any of the overridable getters below are called.
        readFragmentArgs();
        rootView = inflater.inflate(R.layout.fragment_html_page, container, false);
        FrameLayout webContainer = rootView.findViewById(R.id.page_web_container);
        Rect padding = getPadding();
        // getPadding is given in dp, so each side goes through dpToPx before use.
        webContainer.setPadding(dpToPx(padding.left), dpToPx(padding.top), dpToPx(padding.right), dpToPx(padding.bottom));
        webView = createWebView(getBackgroundColor());
        // The web view fills the container inside its padding.
        webContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setListener(new ContentWebViewListener() {
            @Override
            public void onLinkClicked(String url) {
                handleUrl(url);
            }

            @Override
            public void onScrollChanged() {
                // Qualified on purpose: inside the anonymous listener, a plain onScrollChanged()
                // would call the listener's own method and recurse.
                HtmlPageFragment.this.onScrollChanged();
            }
        });
        // The root gets the same colour as the web view, so the padded area matches the page.
        rootView.setBackgroundColor(getBackgroundColor());
        applyWindowInsets(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContent();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The field is cleared right after release, so the view is released once, and isReady
            // and getWebView report no page until the view is built again.
            webView.release();
            webView = null;
        }
        spacerView = null;
        navView = null;
        rootView = null;
        super.onDestroyView();
    }

    /** Builds the page and loads it into the web view. */
    protected abstract void loadContent();

    /**
     * A followed link: web and mail links open outside the app; a screen handles its own link
     * ids first and hands the rest here.
     */
    protected void handleUrl(String url) {
        // Only http, https and mailto links leave the app; any other scheme, or null, does nothing
        // here. Example: "tel:123" is ignored.
        if (url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("mailto:"))) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // When no app on the device can open the link, showError gets the url and the
                // exception goes no further.
                showError(url);
            }
        }
    }

    /** Called as the page scrolls. */
    protected void onScrollChanged() {
    }

    protected ContentWebView getWebView() {
        return webView;
    }

    protected ContentWebView createWebView(int backgroundColor) {
        ContentWebView view = new ContentWebView(getActivity());
        view.setBackgroundColor(backgroundColor);
        view.initialize();
        return view;
    }

    /** True once the page has loaded. */
    protected boolean isReady() {
        return webView != null && webView.isReady();
    }

    /** Padding around the page in dp. */
    protected Rect getPadding() {
        return new Rect(0, 0, 0, 0);
    }

    /** The bottom padding of the screen: the system bar's height. */
    protected int getBottomInset(View root, WindowInsetsCompat insets) {
        // Only the bottom edge of the system-bar insets is used; for example, a 48 px navigation
        // bar gives 48.
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
    }

    @Override
    protected int getBottomPadding(View targetView, WindowInsetsCompat insets) {
        // Sends BottomNavFragment's padding request through getBottomInset, which a subclass can
        // override.
        return getBottomInset(targetView, insets);
    }

    protected int getBackgroundColor() {
        // White is the fallback passed to getColorOr.
        return getColorOr("ui.background", "background-color", Color.WHITE);
    }

    /** Applies the current background colour to the screen and its page. */
    public void refreshStyle() {
        // Either view may be missing, before onCreateView or after onDestroyView; a missing one is
        // skipped.
        int color = getBackgroundColor();
        if (rootView != null) rootView.setBackgroundColor(color);
        if (webView != null) webView.setBackgroundColor(color);
    }

    @Nullable
    @Override
    protected LinearLayout getBottomBarParent() {
        // The layout's root is used as a LinearLayout; it is null after onDestroyView.
        return (LinearLayout) rootView;
    }

    @Nullable
    @Override
    protected LinearLayout getFallbackContainer() {
        // Looks the bar up inside the current root; null while no view exists.
        return rootView != null ? rootView.findViewById(R.id.page_bottom_bar) : null;
    }
}

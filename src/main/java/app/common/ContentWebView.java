/*
 * Wraps an Android WebView that loads HTML strings against the asset folder and routes page events
 * to one WebViewListener. initialize must run before anything relies on the clients or the
 * window.java bridge. It runs only once, and every setup alias, init and setListener call it.
 * Followed links and bridge clicks meet in dispatchLink. Asset requests may be redirected through
 * the listener's rewriteUrl. The ready flag tracks whether the last load has finished. A
 * full-screen video is added to and removed from the hosting activity's decor view.
 */
package app.common;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

import widget.WebViewListener;

/**
 * The web view the screens show their HTML pages in. Pages load from HTML text with the assets
 * folder as base. A link the user follows, or a call of window.java.onClick(url) from a page
 * script, goes to the listener instead of being loaded (except page links inside a page that is
 * not a scripture page). The listener also hears when the page has loaded, is drawn, scrolls and
 * changes size.
 */
public class ContentWebView extends WebView {
    public static final String BASE_URL = "file:///android_asset/";

    private WebViewListener listener;
    /**
     * Guards initialize, so the settings, bridge and clients go in once however many setup methods
     * are called.
     */
    private boolean initialized = false;
    /**
     * Cleared when a load starts, when the content is reset and when the view is released. It is
     * set only in onPageFinished.
     */
    private boolean ready = false;
    private boolean allowFullScreen = true;
    /**
     * The video view now shown full screen, kept so onHideCustomView can remove it from the decor
     * view.
     */
    private View fullScreenView;
    /**
     * Posts work to the UI thread, where the WebView calls and the listener calls run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ContentWebView(Context context) {
        super(context);
    }

    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bridge page scripts reach as window.java. */
    public class PageBridge {
        @JavascriptInterface
        public void onClick(String url) {
            // Bridge calls come on a background thread; the listener is told on the main thread.
            mainHandler.post(() -> dispatchLink(url));
        }
    }

    /** Sets up the view once: scripts, the window.java bridge and the page clients. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize() {
        if (initialized) return;
        initialized = true;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Page scripts reach this object as window.java. Its clicks end in dispatchLink, as
        // followed links do.
        addJavascriptInterface(new PageBridge(), "java");
        setWebViewClient(new PageClient());
        setWebChromeClient(new ChromeClient());
    }

    public void prepare() {
        initialize();
    }

    /**
     * Only resumes the WebView and does not call initialize.
     */
    public void start() {
        onResume();
    }

    public void applySettings() {
        initialize();
    }

    public void configureForContent() {
        initialize();
    }

    public void finishSetup() {
        initialize();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void enableJavaScript() {
        getSettings().setJavaScriptEnabled(true);
    }

    /** Sets the listener and the page's own script bridge (reached as window.[jsName]). */
    @SuppressLint("AddJavascriptInterface")
    public void init(WebViewListener listener, Activity activity, Object jsInterface, String jsName) {
        // initialize runs first, so the clients exist before a listener can receive their events.
        initialize();
        this.listener = listener;
        if (jsInterface != null && jsName != null) {
            // The extra bridge is added only when both the object and its name are given. Scripts
            // see an object added after a page has loaded only from the next load on.
            addJavascriptInterface(jsInterface, jsName);
        }
    }

    public void setUp(ContentWebViewListener listener, Activity activity, Object jsInterface, String jsName) {
        init(listener, activity, jsInterface, jsName);
    }

    public void setListener(ContentWebViewListener listener) {
        initialize();
        this.listener = listener;
    }

    public WebViewListener getListener() {
        return listener;
    }

    /** A long press neither selects text nor shows a menu. */
    public void disableLongPress() {
        // Consuming the long click stops the default text selection and context menu.
        setOnLongClickListener(v -> true);
        setLongClickable(false);
        setHapticFeedbackEnabled(false);
    }

    public void disableLongPressSelection() {
        disableLongPress();
    }

    /** Lets embedded (YouTube) videos play without a further tap. */
    public void setEmbeddedYouTubeVideos(boolean enabled) {
        // Inverts the flag: allowing embedded videos lifts the need for a user gesture before
        // playback.
        getSettings().setMediaPlaybackRequiresUserGesture(!enabled);
    }

    /** Whether a video may be shown full screen over the activity. */
    public void setAllowFullScreen(boolean allow) {
        this.allowFullScreen = allow;
    }

    /** Shows the whole page width, zoomed out, instead of the device width. */
    public void setFullyZoomedOut(boolean zoomedOut) {
        // Both settings follow the one flag, so the page is laid out at its own width and then
        // fitted to the screen.
        getSettings().setLoadWithOverviewMode(zoomedOut);
        getSettings().setUseWideViewPort(zoomedOut);
    }

    public void loadHtml(String html) {
        // Cleared before the load, so isReady stays false until onPageFinished fires for this
        // page.
        ready = false;
        // A null html loads an empty page. The asset base lets a relative link like "css/app.css"
        // resolve inside the assets folder.
        loadDataWithBaseURL(BASE_URL, html != null ? html : "", "text/html", "utf-8", null);
    }

    public void loadContent(String html) {
        loadHtml(html);
    }

    public void showHtml(String html) {
        loadHtml(html);
    }

    /** True once the last page loaded has finished loading. */
    public boolean isReady() {
        return ready;
    }

    public void clear() {
        // Stops any load in progress before the empty page replaces it.
        stopLoading();
        loadHtml("");
    }

    public void clearContent() {
        clear();
    }

    /** Forgets the pages shown so far; the view is not ready until the next page loads. */
    public void resetContent() {
        ready = false;
        // Only the back history is cleared: the page on show stays.
        clearHistory();
    }

    /** Stops the view for good: no listener, no page, no bridge. */
    public void release() {
        listener = null;
        ready = false;
        stopLoading();
        // The bridge is removed before destroy, so no page script can reach it afterwards. The
        // view must not be used once it is destroyed.
        removeJavascriptInterface("java");
        destroy();
    }

    /** Runs a script in the page, from any thread. */
    public void runJavaScript(String script) {
        // evaluateJavascript is called directly on the UI thread and posted there from any other
        // thread. The script's result is discarded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(() -> evaluateJavascript(script, null));
        }
    }

    public int getScrollYPosition() {
        return getScrollY();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public void scrollToY(int y, boolean animate) {
        if (animate) {
            // Animates the scrollY property from the current position to y over 300 ms. Without
            // animation, the jump keeps the horizontal offset.
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(300).start();
        } else {
            scrollTo(getScrollX(), y);
        }
    }

    public void scrollToPosition(int y, boolean animate) {
        scrollToY(y, animate);
    }

    /** The view's position on the screen. */
    public void getLocation(int[] location) {
        getLocationOnScreen(location);
    }

    /** Hands a followed link to the listener. */
    protected void dispatchLink(String url) {
        // With no listener a link is dropped. From here a link never loads in the view.
        if (listener != null) {
            listener.onLinkClicked(url);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll step is reported with no positions, so the listener reads them from the
        // view.
        if (listener != null) {
            listener.onScrollChanged();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (listener != null) {
            listener.onLayoutChanged();
        }
    }

    /**
     * Unwraps the chain of context wrappers until it finds an Activity. The result is null when
     * the view is hosted outside an activity.
     */
    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrl, so the newer and the older WebView callbacks route
            // links the same way.
            return handleUrl(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        private boolean handleUrl(String url) {
            // Only asset URLs on a non-scripture page load in place. Any other URL, web links
            // included, goes to the listener, and returning true cancels its load.
            if (listener != null && !listener.isScripturePage() && url.startsWith(BASE_URL)) {
                // A page of an HTML book opens its own pages in the view.
                return false;
            }
            dispatchLink(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (listener != null) {
                String rewritten = listener.rewriteUrl(url);
                if (rewritten != null && !rewritten.equals(url) && rewritten.startsWith(BASE_URL)) {
                    try {
                        InputStream in = getContext().getAssets().open(rewritten.substring(BASE_URL.length()));
                        return new WebResourceResponse(mimeType(rewritten), null, in);
                    } catch (IOException e) {
                        // With no such asset the result is null, so the WebView loads the request
                        // itself.
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any navigation, link-driven ones included, marks the view as not ready.
            ready = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ready = true;
            // The listener is captured so that the render callback can tell whether it was
            // replaced or released in the meantime.
            WebViewListener pageListener = listener;
            if (pageListener != null) {
                pageListener.onPageLoaded();
            }
            if (pageListener instanceof ContentWebViewListener) {
                // Only a ContentWebViewListener has onPageRendered. The callback fires once the
                // loaded content is ready to be drawn.
                postVisualStateCallback(0, new VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        // Skips the call when the listener changed after the page finished
                        // loading.
                        if (listener == pageListener) {
                            ((ContentWebViewListener) pageListener).onPageRendered();
                        }
                    }
                });
            }
        }
    }

    private static String mimeType(String path) {
        // Matches the extension ignoring case. Unknown extensions are served as a generic byte
        // stream.
        String lower = path.toLowerCase();
        if (lower.endsWith(".htm") || lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** Shows a page's full-screen video over the activity, when allowed. */
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Activity activity = findActivity();
            // Refusing calls onCustomViewHidden at once, so the page leaves its full-screen
            // request.
            if (!allowFullScreen || activity == null) {
                callback.onCustomViewHidden();
                return;
            }
            // Added to the decor view at match-parent size, the video covers the whole window.
            fullScreenView = view;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            Activity activity = findActivity();
            if (fullScreenView != null && activity != null) {
                ((ViewGroup) activity.getWindow().getDecorView()).removeView(fullScreenView);
            }
            // Cleared even when no activity was found, so a later show starts fresh.
            fullScreenView = null;
        }
    }
}

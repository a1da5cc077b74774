/*
 * Checks how ContentWebView routes navigation. Its WebViewClient, obtained through the Robolectric
 * shadow, and its JavaScript bridge named "java" both pass URLs to the listener set in setUp. That
 * listener records each URL in clicked and answers isScripturePage from a field, so a test changes
 * the page kind by setting scripturePage before using the client. The view counts as ready only
 * after onPageFinished.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The content web view hands the links of its pages to the screen's listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentWebViewTest {
    private ContentWebView view;
    private final List<String> clicked = new ArrayList<>();
    private boolean scripturePage = true;

    @Before
    public void setUp() {
        view = new ContentWebView(RuntimeEnvironment.getApplication());
        view.setListener(new ContentWebViewListener() {
            @Override
            public void onUrlClicked(String url) {
                clicked.add(url);
            }

            @Override
            public boolean isScripturePage() {
                return scripturePage;
            }
        });
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void followedLinkGoesToListenerInsteadOfLoading() {
        // On a scripture page even an asset URL goes to the listener. Returning true tells the web
        // view not to load it itself.
        boolean handled = client().shouldOverrideUrlLoading(view, "file:///android_asset/R-12");

        assertTrue(handled);
        assertEquals(List.of("file:///android_asset/R-12"), clicked);
    }

    @Test
    public void pageScriptClickReachesListener() throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("java");
        // The bridge method is found by reflection as the public onClick(String) and invoked the
        // way the page script would call it.
        Method onClick = bridge.getClass().getMethod("onClick", String.class);

        onClick.invoke(bridge, "ASSISTANT-ASK-Who%20was%20Ruth");
        // Idling the main looper runs any work the bridge left queued there before clicked is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ASSISTANT-ASK-Who%20was%20Ruth"), clicked);
    }

    @Test
    public void htmlBookOpensItsOwnPagesButHandsOnOtherLinks() {
        scripturePage = false;

        // On a page that is not scripture, a page of the HTML book loads in place (false). An
        // external link goes to the listener and is the only URL recorded.
        assertFalse(client().shouldOverrideUrlLoading(view, "file:///android_asset/books/b1/page2.htm"));
        assertTrue(client().shouldOverrideUrlLoading(view, "https://example.org/"));
        assertEquals(List.of("https://example.org/"), clicked);
    }

    @Test
    public void viewIsReadyOnlyOnceThePageHasLoaded() {
        // loadHtml alone leaves the view not ready. The client's onPageFinished for BASE_URL makes
        // it ready.
        view.loadHtml("<p>text</p>");
        assertFalse(view.isReady());

        client().onPageFinished(view, ContentWebView.BASE_URL);

        assertTrue(view.isReady());
    }
}

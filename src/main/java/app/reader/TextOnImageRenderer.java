/*
 * Renders text to a bitmap with a hidden web view that loads a bundled HTML page. renderText
 * builds a script that calls the page's renderer, and the page answers through RendererBridge with
 * a JSON payload holding a base64 image, or with an error. The bridge decodes the image and hands
 * the bitmap to the current callback. Scripts sent before the page finishes loading are held and
 * run from onLoaded. release detaches the view and drops the callback and the held script.
 */
package app.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.ContentWebView;
import app.common.ContentWebViewListener;

public class TextOnImageRenderer {
    public interface RenderCallback {
        void onResult(int requestId, Bitmap bitmap, int textHeight);
        void onError(int requestId);
    }

    private final Activity activity;
    private final ViewGroup container;
    private final ContentWebView renderer;
    /**
     * Only the callback from the latest renderText call is kept, and each result goes to it along
     * with its request id.
     */
    private RenderCallback callback;
    private final RendererBridge bridge;
    private boolean rendererReady = false;
    /**
     * Holds one script only: a second renderText before the page loads replaces the first.
     */
    private String pendingScript = null;

    private class RendererBridge {
        @JavascriptInterface
        public void onRenderResult(String payload) {
            // Read once into a local, so a release() that clears the field during this call
            // doesn't affect it.
            RenderCallback renderCallback = callback;
            if (renderCallback == null) {
                return;
            }
            try {
                String decodedPayload = Uri.decode(payload);
                JSONObject root = new JSONObject(decodedPayload);
                int requestId = root.optInt("requestId", -1);
                int textHeight = root.optInt("textHeight", 0);
                String imageData = root.optString("imageData", "");
                // The image arrives as a data URL; everything up to the first comma is dropped, so
                // "data:image/png;base64,XYZ" leaves "XYZ".
                int commaIndex = imageData.indexOf(',');
                if (commaIndex >= 0) {
                    imageData = imageData.substring(commaIndex + 1);
                }
                byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that don't decode to an image give a null bitmap, which is reported with
                // the payload's request id.
                if (bitmap != null) {
                    renderCallback.onResult(requestId, bitmap, textHeight);
                } else {
                    renderCallback.onError(requestId);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON or base64 is reported as -1, since the request id may not have been
                // read.
                renderCallback.onError(-1);
            }
        }

        @JavascriptInterface
        public void onRenderError(String requestIdString) {
            RenderCallback renderCallback = callback;
            if (renderCallback == null) {
                return;
            }
            int requestId = -1;
            try {
                // An id that isn't a number is reported as -1.
                requestId = Integer.parseInt(requestIdString);
            } catch (NumberFormatException ignored) {
            }
            renderCallback.onError(requestId);
        }
    }

    public TextOnImageRenderer(Activity activity, ViewGroup container, ContentWebView renderer) {
        this.activity = activity;
        this.container = container;
        this.renderer = renderer;
        this.bridge = new RendererBridge();
        attachHiddenView();
        setUpRenderer();
    }

    private void attachHiddenView() {
        // Only a renderer that is a View and has no parent yet is attached.
        if (!(renderer instanceof View)) {
            return;
        }
        View renderView = (View) renderer;
        if (renderView.getParent() != null) {
            return;
        }
        // The view is added to the container at 1x1 pixels and invisible, so it takes part in
        // layout without being seen.
        renderView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        renderView.setVisibility(View.INVISIBLE);
        container.addView(renderView);
    }

    private void setUpRenderer() {
        renderer.initialize();
        ContentWebViewListener listener = new ContentWebViewListener() {
            @Override
            public void onLoaded() {
                rendererReady = true;
                if (pendingScript != null) {
                    String script = pendingScript;
                    pendingScript = null;
                    renderer.runJavaScript(script);
                }
            }
        };
        // The bridge is exposed to the page as "RendererBridge", the name the scripts built in
        // renderText call.
        renderer.setUp(listener, activity, bridge, "RendererBridge");
        String html = readAsset("text-on-image-renderer.html");
        renderer.loadHtml(html);
    }

    private String readAsset(String filename) {
        StringBuilder builder = new StringBuilder();
        try (InputStream is = activity.getAssets().open(filename);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            // A missing or unreadable asset yields an empty string, which is then loaded as the
            // page.
            return "";
        }
        return builder.toString();
    }

    public void release() {
        // Errors while clearing or releasing are ignored, so the view is still detached and the
        // fields reset.
        try {
            renderer.clear();
            renderer.release();
        } catch (Exception ignored) {
        }
        if (renderer instanceof View) {
            View rendererView = (View) renderer;
            if (rendererView.getParent() instanceof ViewGroup) {
                ((ViewGroup) rendererView.getParent()).removeView(rendererView);
            }
        }
        // With the callback gone, later bridge calls return without doing anything.
        callback = null;
        pendingScript = null;
    }

    public void renderText(int requestId, String text, RenderCallback cb) {
        this.callback = cb;
        // JSONObject.quote turns the text into a quoted JavaScript string. The request id appears
        // only in the error calls; the success payload carries its own id from the page.
        String script = "try {window.ABTextOnImageRenderer.renderAsync("
                + JSONObject.quote(text) + ").then(function(__abToiResult) {"
                + "RendererBridge.onRenderResult(__abToiResult);}).catch(function() {"
                + "RendererBridge.onRenderError('" + requestId + "');});} catch (e) {"
                + "RendererBridge.onRenderError('" + requestId + "');}";
        if (rendererReady) {
            renderer.runJavaScript(script);
        } else {
            pendingScript = script;
        }
    }
}

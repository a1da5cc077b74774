/*
 * Builds the service URL for a chapter and sends it through the shared ServerApi; the call is
 * queued, and its result goes to the caller's Callback.
 */
package server;

import android.net.Uri;

import okhttp3.ResponseBody;

import retrofit2.Callback;

import transfer.ServerApi;

/**
 * Asks the audio location service where the file of a chapter of a media set is. The answer is
 * JSON: {"data": [{"path": url, "verse_start": n, ...}, ...]}, one element per file.
 */
public class ServerUrlRequest {
    private final String key;
    private final String baseUrl;
    private final boolean versioned;

    /**
     * @param key       the key the service gives the app
     * @param baseUrl   the service's address
     * @param versioned whether to ask for the current (version 4) form of the answer
     */
    public ServerUrlRequest(String key, String baseUrl, boolean versioned) {
        this.key = key;
        this.baseUrl = baseUrl;
        this.versioned = versioned;
    }

    public void requestAudioUrl(String mediaSet, String book, int chapter, Callback<ResponseBody> callback) {
        ServerApi.get().fetch(buildUrl(mediaSet, book, chapter, null)).enqueue(callback);
    }

    public void requestVideoUrl(String mediaSet, String book, int chapter, Callback<ResponseBody> callback) {
        ServerApi.get().fetch(buildUrl(mediaSet, book, chapter, "video_stream")).enqueue(callback);
    }

    /**
     * For base path P, media set ABC, book MAT, chapter 5, type video_stream and versioned set,
     * this gives P/bibles/filesets/ABC/MAT/5?type=video_stream&v=4&key=K; audio requests pass a
     * null type and get no type parameter.
     */
    String buildUrl(String mediaSet, String book, int chapter, String type) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendPath("bibles").appendPath("filesets").appendPath(mediaSet)
                .appendPath(book).appendPath(Integer.toString(chapter));
        if (type != null) {
            builder.appendQueryParameter("type", type);
        }
        if (versioned) {
            builder.appendQueryParameter("v", "4");
        }
        // The key parameter is always added, empty when no key was given.
        builder.appendQueryParameter("key", key != null ? key : "");
        return builder.build().toString();
    }
}

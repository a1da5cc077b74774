/*
 * onSuccess gets the output path; onFailure and onProgress get a URL, and onProgress also an error
 * code.
 */
package transfer;

/**
 * Hears the result of making a media file (an audio extract or a video) from other files.
 */
public interface DownloadResultListener {
    void onProgress(String url, int error);

    void onSuccess(String mediaPath);

    void onFailure(String url);
}

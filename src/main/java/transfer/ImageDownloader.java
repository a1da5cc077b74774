/*
 * Both public methods share run, which calls job.execute on the caller's thread. By the boolean
 * result, it then calls exactly one of onSuccess with the output path or onFailure with the source
 * URL; onProgress is never called here.
 */
package transfer;

import encoding.EncodeJob;

/**
 * Runs the media encoder for a job and reports the output file to the listener.
 */
public class ImageDownloader {
    /** Makes a video from the job's images (and its audio, when it has one). */
    public static void convertImages(EncodeJob job, DownloadResultListener listener) {
        run(job, listener);
    }

    /** Cuts the job's part of an audio file into the output file. */
    public static void convertAudio(EncodeJob job, DownloadResultListener listener) {
        run(job, listener);
    }

    private static void run(EncodeJob job, DownloadResultListener listener) {
        if (job.execute()) {
            listener.onSuccess(job.getOutputPath());
        } else {
            listener.onFailure(job.getSourceUrl());
        }
    }
}

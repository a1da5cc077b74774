/*
 * Receives the outcome of one audio file request made by MediaDownloader and routes it: a ready
 * file goes on to saveAudio, an error closes the dialog and shows the result's message, and a
 * missing file starts a download with a retry attached.
 */
package app.reader;

import app.callbacks.FileCallback;
import app.audio.FileRequest;
import app.publication.ParseContext;

class AudioFileCallback implements FileCallback {
    final ParseContext context;
    final int mediaType;
    final MediaDownloader downloader;

    AudioFileCallback(MediaDownloader downloader, ParseContext context, int mediaType) {
        this.downloader = downloader;
        this.context = context;
        this.mediaType = mediaType;
    }

    @Override
    public void onError(final FileRequest fileRequest) {
        downloader.downloadHost.closeDialog();
        downloader.host.showErrorMessage(fileRequest.getResult().getErrorMessage());
    }

    @Override
    public void onFileReady(FileRequest fileRequest) {
        String audioPath = fileRequest.getResult().getPath();
        downloader.saveAudio(context, audioPath, mediaType);
    }

    @Override
    public void onFileMissing(FileRequest fileRequest) {
        onDownloadRequired(fileRequest);
    }

    @Override
    public void onDownloadRequired(final FileRequest fileRequest) {
        downloader.downloadHost.closeDialog();
        // The retry action, when run, shows progress again and passes this same request back to
        // onFileReady.
        fileRequest.setRetryAction(new DownloadRetryCallback(this, fileRequest));
        downloader.checkPermissionAndDownload();
    }
}

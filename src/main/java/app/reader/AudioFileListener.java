/*
 * Reacts to the stages of finding an audio file for a ReaderFragment. A ready file is loaded and
 * left paused; a started file is handed to ReaderFragment.startAudioFile. A file that needs
 * streaming goes through StreamFallbackListener when it comes from an FCBH source and isn't local,
 * and is otherwise started at once. A file that needs downloading is passed to the fragment's
 * download.
 */
package app.reader;

import android.util.Log;

import app.audio.FileRequest;
import app.audio.PlaybackState;
import app.common.FileCallback;
import app.model2.AssetKind;
import app.publication.Bible;
import app.booklist.BookContent;
import app.stream.StreamRequest;
import audio.download.AudioDownloadRequest;
import audio.download.DownloadFileRequest;

/**
 * Listener to start audio player when the file is available to be played.
 */
class AudioFileListener implements FileCallback {
    final ReaderFragment fragment;
    final AudioDownloadRequest audioRequest;

    AudioFileListener(ReaderFragment fragment, AudioDownloadRequest audioRequest) {
        this.fragment = fragment;
        this.audioRequest = audioRequest;
    }

    @Override
    public void onFileReady(FileRequest fileRequest) {
        fragment.loadAudioFile(fileRequest.getAudioFile().getFilePath());
        fragment.setPlaybackState(PlaybackState.PAUSED);
        // The request's own ready callback runs last, after the file is loaded and paused.
        if (fileRequest.hasReadyCallback()) {
            fileRequest.getReadyCallback().onReady();
        }
    }

    @Override
    public void onFileStarted(FileRequest fileRequest) {
        ReaderFragment.startAudioFile(fragment, fileRequest);
    }

    @Override
    public void onFileNeedsStream(FileRequest fileRequest) {
        Log.d("AB-Audio", "Find file #" + fileRequest.getNumber() + ": onFileNeedsToBeStreamed");

        // Local FCBH files and all other source kinds skip streaming.
        if (fileRequest.getAudioSource().getKind() == AssetKind.FCBH &&
                !fileRequest.getAudioFile().isLocal()) {
            StreamFallbackListener streamListener = new StreamFallbackListener(this, fileRequest);
            Bible StreamingBible = ReaderFragment.getBible(fragment);
            BookContent content = ReaderFragment.getBookContent(fragment);
            // The stream is keyed by the fragment's Bible, its book content id and the track of
            // the download request this listener was created with.
            StreamRequest streamRequest = new StreamRequest(StreamingBible, content.getId(), audioRequest.getTrack().getId(), audioRequest.getTrack());
            streamRequest.setFileRequest(fileRequest);
            fragment.getStreamService().requestStream(streamRequest, streamListener);
        } else {
            // If no streaming, start it now.
            onFileStarted(fileRequest);
        }
    }

    @Override
    public void onFileNeedsDownload(FileRequest fileRequest) {
        Log.d("AB-Audio", "Find file #" + fileRequest.getNumber() + ": onFileNeedsToBeDownloaded");
        // The request must be a DownloadFileRequest here, or the cast fails.
        fragment.downloadAudioFile((DownloadFileRequest) fileRequest);
    }
}

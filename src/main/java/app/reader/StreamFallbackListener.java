/*
 * Finishes a streaming attempt for an AudioFileListener. When the stream is ready the held file
 * request is started; when it fails, the fragment hides audio progress, shows a message and stays
 * paused.
 */
package app.reader;

import app.audio.FileRequest;
import app.audio.PlaybackState;
import app.listeners.StreamListener;
import app.stream.StreamRequest;

class StreamFallbackListener implements StreamListener {
    final AudioFileListener listener;
    final FileRequest fileRequest;

    StreamFallbackListener(AudioFileListener listener, FileRequest fileRequest) {
        this.listener = listener;
        this.fileRequest = fileRequest;
    }

    @Override
    public void onStreamReady(StreamRequest streamRequest) {
        listener.onFileStarted(fileRequest);
    }
    @Override
    public void onStreamFailed(StreamRequest streamRequest) {
        listener.fragment.hideAudioProgress();
        listener.fragment.showMessage(listener.fragment.getLocalizedString("Audio_Fail_DBT_Location"));
        listener.fragment.setPlaybackState(PlaybackState.PAUSED);
    }
}

/*
 * Pairs an audio file and its section with the AudioPlayer that plays it, plus two flags. The
 * caller sets gapless; settingsApplied tracks whether the current player has been configured.
 * Setting a new player clears settingsApplied, so needsSettings tells the caller to apply speed
 * and listeners again before playing. release drops the player.
 */
package audio.download;

import app.audio.AudioPlayer;
import app.model2.AudioFile;
import app.publication.ParseContext;

/**
 * One item of the playback list: an audio file of a page's audio section and the player that
 * plays it. A section with one file per phrase gives several gapless items.
 */
public class Player {
    private AudioFile audioFile;
    private ParseContext audioSection;
    private AudioPlayer audioPlayer;
    private boolean gapless = false;
    private boolean settingsApplied = false;

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(AudioFile audioFile) {
        this.audioFile = audioFile;
    }

    public ParseContext getAudioSection() {
        return audioSection;
    }

    public void setAudioSection(ParseContext audioSection) {
        this.audioSection = audioSection;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
        this.settingsApplied = false;
    }

    public boolean isPrepared() {
        return audioPlayer != null && audioPlayer.isPrepared();
    }

    /** In milliseconds: the player's, else the one the audio file gives. */
    public long getDuration() {
        // A player that reports 0 or less, e.g. before it is prepared, falls back to the file's
        // duration; with neither, the result is 0.
        long duration = audioPlayer != null ? audioPlayer.getDuration() : 0L;
        if (duration <= 0 && audioFile != null) {
            duration = audioFile.getDuration();
        }
        return duration;
    }

    /** An item that runs straight on into the next one (phrase files of one section). */
    public boolean isGapless() {
        return gapless;
    }

    public void setGapless(boolean gapless) {
        this.gapless = gapless;
    }

    /** True until the speed and listeners are applied to a newly set player. */
    public boolean needsSettings() {
        return audioPlayer != null && !settingsApplied;
    }

    public void setSettingsApplied() {
        this.settingsApplied = true;
    }

    public void stop() {
        // Only pauses: the player stays attached and can resume, unlike after release.
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    public void release() {
        if (audioPlayer != null) {
            audioPlayer.release();
            // Cleared so that isPrepared and needsSettings turn false and a second release does
            // nothing.
            audioPlayer = null;
        }
    }
}

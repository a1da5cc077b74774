// Stand-in for the options of the video/audio encoder (an FFmpeg wrapper) that no public registry
// serves here (see EncodeJob): the values are kept, nothing encodes with them.
package encoding;

public class EncodeOptions {
    private String audioCodec;
    private String videoCodec;
    private String pixelFormat;
    private EncodeSpeed speed = EncodeSpeed.MEDIUM;
    private boolean normalize = false;

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setPixelFormat(String pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setSpeed(EncodeSpeed speed) {
        this.speed = speed;
    }

    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }
}

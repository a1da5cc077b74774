package app.publication;

import app.util.StringUtils;

import java.io.File;

/**
 * The media of a page: its audio timings and duration, and the image and background image
 * shown with it.
 */
public class MediaInfo {

    private final AudioTiming timings = new AudioTiming();
    private long duration = 0L;
    protected String image;
    protected String backgroundImage;

    public AudioTiming getTimings() {
        return timings;
    }

    public AudioTiming getTimingFile() {
        return timings;
    }

    public boolean isTimed() {
        return !timings.isEmpty();
    }

    /** The duration in ms: the one given, else the end of the last timing label. */
    public long getDuration() {
        return duration > 0 ? duration : timings.getTotalDuration();
    }

    protected void setDurationMillis(long duration) {
        this.duration = duration;
    }

    public boolean hasImage() {
        return StringUtils.isNotEmpty(image);
    }

    public File getImageInfo() {
        return hasImage() ? new File(image) : null;
    }

    public boolean hasBackgroundImage() {
        return StringUtils.isNotEmpty(backgroundImage);
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    /** True when the page's media streams as HLS (an .m3u8 playlist). */
    public boolean usesHls() {
        return false;
    }
}

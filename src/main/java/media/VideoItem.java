/*
 * Holds one video's data and derives its kind and playback source from its link and file name.
 * getType classifies the link, or the file name when there is no link, with VideoType.fromUrl.
 * isFile, isOnline and isFileUrl decide between playing a file and streaming, and embedUrl turns a
 * video-site link into the site's player address. All string fields start as "", so the has
 * methods test for non-empty text rather than null.
 */
package media;

import app.model2.SettingsStore;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A video of the app: an online video (a link to a video site or a stream) or a video file, with
 * its title, its thumbnail image and the places in the text where it is shown.
 */
public class VideoItem {

    /** The kind of video, named after its source; the CSS name gives the player class. */
    public enum VideoType {
        NONE(""),
        MP4("mp4"),
        YOUTUBE("youtube"),
        VIMEO("vimeo"),
        DAILY_MOTION("dailymotion"),
        HLS_PLAYLIST("hls"),
        GOSPEL_FILM("gospelfilm"),
        JESUS("jesus"),
        OTHER("other");

        private final String cssName;

        VideoType(String cssName) {
            this.cssName = cssName;
        }

        public String getCssName() {
            return cssName;
        }

        /** The kind of video a link or file name points at. */
        public static VideoType fromUrl(String url) {
            // The tests run in order and the first hit wins: a YouTube link ending in ".mp4" is
            // YOUTUBE, and only links that match no site are judged by their ending.
            if (StringUtils.isEmpty(url)) {
                return NONE;
            }
            // Lower-casing makes every test case-insensitive, so "VIDEO.MP4" gives MP4.
            String lower = url.toLowerCase();
            if (lower.contains("youtube.com") || lower.contains("youtu.be")) {
                return YOUTUBE;
            }
            if (lower.contains("vimeo.com")) {
                return VIMEO;
            }
            if (lower.contains("dailymotion.com") || lower.contains("dai.ly")) {
                return DAILY_MOTION;
            }
            if (lower.contains("jesusfilm") || lower.contains("arclight")) {
                return JESUS;
            }
            if (lower.contains("gospelfilm")) {
                return GOSPEL_FILM;
            }
            if (lower.endsWith(".m3u8")) {
                return HLS_PLAYLIST;
            }
            if (lower.endsWith(".mp4")) {
                return MP4;
            }
            return OTHER;
        }
    }

    /**
     * Group 1 holds the video id; "youtu.be/abc-1", "watch?v=abc-1" and "/embed/abc-1" all give
     * "abc-1".
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/)([\\w-]+)");
    /**
     * The Vimeo id is the run of digits after "vimeo.com/" or "vimeo.com/video/".
     */
    private static final Pattern VIMEO_ID = Pattern.compile("vimeo\\.com/(?:video/)?(\\d+)");
    private static final Pattern DAILY_MOTION_ID = Pattern.compile("(?:dailymotion\\.com/(?:embed/)?video/|dai\\.ly/)([\\w]+)");

    private final String id;
    private String title = "";
    private String url = "";
    private String fileName = "";
    private String image = "";
    private String sourceId = "";
    private String localFile = "";
    private boolean enabled = true;
    /**
     * A raw list that getPlacements and getItems return as is, so callers change the video's own
     * placements.
     */
    private final ArrayList placements = new ArrayList();

    public VideoItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    public String getUrl() {
        return url;
    }

    public boolean hasUrl() {
        return StringUtils.isNotEmpty(url);
    }

    /** The link is a file link ("file:" or a bare path) rather than a web address. */
    public boolean isFileUrl() {
        // Any link that does not start with "http" in any case counts as a file; "https" links
        // also start with "http", so they count as web addresses.
        return hasUrl() && !url.toLowerCase().startsWith("http");
    }

    public String getFileName() {
        return fileName;
    }

    public boolean hasFile() {
        return StringUtils.isNotEmpty(fileName);
    }

    /** The video is played from a file (of the app or downloaded) rather than streamed. */
    public boolean isFile() {
        // A web link wins over a file name, so a video with both is streamed rather than played
        // from file.
        return isFileUrl() || (!hasUrl() && hasFile());
    }

    public boolean isLocal() {
        return isFile();
    }

    /**
     * True only for a web link; a video with neither a link nor a file name is neither online nor
     * a file.
     */
    public boolean isOnline() {
        return hasUrl() && !isFileUrl();
    }

    public String getImage() {
        return image;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** The downloaded copy of the video, if there is one. */
    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public boolean hasLocalFile() {
        return StringUtils.isNotEmpty(localFile);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The places (placement.Placement) in the text where the video is shown. */
    public ArrayList getPlacements() {
        return placements;
    }

    public ArrayList getItems() {
        return placements;
    }

    public VideoType getType() {
        // With no link the file name is classified instead, so "intro.mp4" gives MP4 and an empty
        // file name gives NONE.
        return VideoType.fromUrl(hasUrl() ? url : fileName);
    }

    /**
     * The address of the site's embedded player for a video link, e.g. a YouTube watch link
     * "https://www.youtube.com/watch?v=ID" gives "https://www.youtube.com/embed/ID?autoplay=1".
     * Links of other sites are kept; a non-empty key is passed on as the "apiKey" parameter.
     */
    public static String embedUrl(String url, boolean autoplay, String apiKey) {
        if (StringUtils.isEmpty(url)) {
            // A null or empty link is returned unchanged.
            return url;
        }
        String play = autoplay ? "1" : "0";
        Matcher matcher;
        switch (VideoType.fromUrl(url)) {
            case YOUTUBE:
                matcher = YOUTUBE_ID.matcher(url);
                if (matcher.find()) {
                    return "https://www.youtube.com/embed/" + matcher.group(1) + "?autoplay=" + play;
                }
                // A site link whose id the pattern misses falls through to the key step below.
                break;
            case VIMEO:
                matcher = VIMEO_ID.matcher(url);
                if (matcher.find()) {
                    return "https://player.vimeo.com/video/" + matcher.group(1) + "?autoplay=" + play;
                }
                break;
            case DAILY_MOTION:
                matcher = DAILY_MOTION_ID.matcher(url);
                if (matcher.find()) {
                    return "https://www.dailymotion.com/embed/video/" + matcher.group(1) + "?autoplay=" + play;
                }
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(apiKey)) {
            return url + (url.contains("?") ? "&" : "?") + "apiKey=" + apiKey;
        }
        return url;
    }

    /** embedUrl with the video key of the app's settings ("video-api-key"). */
    public static String buildEmbedUrl(String url, boolean autoplay, SettingsStore settings) {
        // Without settings the key is empty, so the link is left as it is.
        return embedUrl(url, autoplay, settings != null ? settings.getString("video-api-key", "") : "");
    }
}

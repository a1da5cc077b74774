/*
 * Gathers what is known about one audio file. This includes the project attributes set while
 * reading the definition, the download facts (downloaded flag, device path, size, date, source
 * URL) and a stream URL. Many methods are second names for others, such as getFilename,
 * setSourceId, setFileSize, isLocal, getFilePath and setLocalPath, so either spelling reads or
 * writes the same field. The path falls back to the file name, and the type to the file name's
 * extension, so both answer before a download is recorded. clear forgets the download facts while
 * the project attributes remain.
 */
package app.model2;

import app.util.StringUtils;

import model.Context;
import model.Phase;

/**
 * One audio file of a book, chapter or section: its file name, the media source (asset id) it
 * comes from, the attributes of the project file (length, size, volume, obfuscation key) and
 * where it is on the device once downloaded.
 */
public class AudioFile {
    private String id;
    private String source;
    private AssetKind kind = AssetKind.NONE;
    private ImageFiles type;
    /**
     * fileName is the name from the project. alternateFileName, when set, marks the file as an
     * alternate through isAlternate.
     */
    private String fileName;
    private String alternateFileName;
    private String obfuscation;
    private int length = 0;
    private long size = 0;
    private int volume = 100;
    private boolean downloaded = false;
    private String path;
    private String streamUrl;
    private String sourceUrl;
    private String date;
    private boolean enabled = true;
    private boolean included = true;
    private MetadataList metadata;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(this.id);
    }

    /**
     * The id of the media source (asset) the file comes from.
     */
    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceId(String source) {
        setSource(source);
    }

    public boolean hasSource() {
        return StringUtils.isNotEmpty(this.source);
    }

    /**
     * The kind of the media source the file comes from, NONE until it is set.
     */
    public AssetKind getKind() {
        return this.kind;
    }

    public void setKind(AssetKind kind) {
        this.kind = kind;
    }

    /**
     * The media type set for the file, else the one its file name's extension tells; null when
     * neither is known.
     */
    public ImageFiles getType() {
        // A type that was set wins. Otherwise the extension that StringUtils.getExtension takes
        // from the file name is looked up with ImageFiles.fromValue. That answer is worked out on
        // each call and not stored, so changing the file name changes it.
        if (this.type != null) {
            return this.type;
        }
        return this.fileName != null ? ImageFiles.fromValue(StringUtils.getExtension(this.fileName)) : null;
    }

    /**
     * Takes a media type value such as "mp3" or "webm"; any other value clears the type.
     */
    public void setType(String value) {
        this.type = ImageFiles.fromValue(value);
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFilename() {
        return getFileName();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * An obfuscated key is the key the file is obfuscated with; the other key is the file name.
     */
    public void setKey(String key, boolean obfuscated) {
        if (obfuscated) {
            this.obfuscation = key;
        } else {
            this.fileName = key;
        }
    }

    public String getObfuscation() {
        return this.obfuscation;
    }

    public boolean isObfuscated() {
        return StringUtils.isNotEmpty(this.obfuscation);
    }

    public boolean isAlternate() {
        return StringUtils.isNotEmpty(this.alternateFileName);
    }

    public String getAlternateFileName() {
        return this.alternateFileName;
    }

    /** The length in milliseconds; 0 when unknown. */
    public int getLength() {
        return this.length;
    }

    public long getDuration() {
        // Same value as getLength, widened to long and also in milliseconds.
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** The size in bytes; 0 when unknown. */
    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFileSize(long size) {
        setSize(size);
    }

    public boolean hasSize() {
        return this.size > 0;
    }

    /** The playback volume in percent, 100 by default. */
    public int getVolume() {
        return this.volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    /** A file is local once it is downloaded to the device. */
    public boolean isLocal() {
        return isDownloaded();
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Where the file is on the device (a file path or a content:// URI); until one is set, the
     * file name as given in the project.
     */
    public String getPath() {
        // A null or empty path falls back to the file name. With no path and the name "a.mp3" this
        // gives "a.mp3"; after setPath it gives the device path.
        return StringUtils.isNotEmpty(this.path) ? this.path : this.fileName;
    }

    public String getFilePath() {
        return getPath();
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The path on the device as set, or null.
     */
    public String getLocalPath() {
        // Unlike getPath there is no fallback here, so this shows whether a device path was ever
        // set.
        return this.path;
    }

    public void setLocalPath(String path) {
        setPath(path);
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public boolean hasStreamUrl() {
        return StringUtils.isNotEmpty(this.streamUrl);
    }

    /** The URL the file was downloaded from. */
    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    /** The date the file was downloaded, as stored in the downloads database. */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Forgets what was recorded about a download (size, date, source URL); the project
     * attributes stay.
     */
    public void clear() {
        // The downloaded flag, device path and stream URL are left as they are; only these three
        // recorded download facts are reset.
        this.size = 0;
        this.date = null;
        this.sourceUrl = null;
    }

    /** A file counts as available once it has a file name. */
    public boolean isAvailable() {
        // Depends only on the file name, not on the downloaded flag or a path.
        return StringUtils.isNotEmpty(this.fileName);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isIncluded() {
        return this.included;
    }

    /**
     * Created on first use, so this never returns null.
     */
    public MetadataList getMetadata() {
        if (this.metadata == null) {
            // Kept in the field after the first call, so callers can add to the returned list.
            this.metadata = new MetadataList();
        }
        return this.metadata;
    }

    /**
     * An audio file does not act on the book phase itself and lets the next handler run.
     */
    public HandlerResult handle(Phase phase, Context context) {
        return HandlerResult.CONTINUE;
    }

    /**
     * An audio file does not answer requests itself and lets the next handler run.
     */
    public HandlerResult handle(RequestContext request, ResponseContext response) {
        return HandlerResult.CONTINUE;
    }
}

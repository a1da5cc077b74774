/*
 * Holds the reader and the media controller given at construction for subclasses, and resolves
 * where a media file comes from. getPathFor is the shared step: a download-server asset gives a
 * URL joined from its base URL, and every other kind is handed to the subclass's getMediaFilePath.
 * buildFilePath is left entirely to subclasses.
 */
package tasks;

import app.model2.Asset;
import app.model2.AssetKind;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.ui.MediaController;
import app.util.FileUtil;

/**
 * Base of the media download managers: the library the files belong to, the media settings
 * (where downloads are stored) and where a file of a media source is found.
 */
public abstract class DownloadManagerBase {
    private final ScriptureReader reader;
    private final MediaController settings;

    protected DownloadManagerBase(ScriptureReader reader, MediaController settings) {
        this.reader = reader;
        this.settings = settings;
    }

    public ScriptureReader getReader() {
        return reader;
    }

    /**
     * getSettingsProvider and getStorage both return the same MediaController instance passed in.
     */
    public MediaController getSettingsProvider() {
        return settings;
    }

    /** The media storage settings (MediaStore or the app's own folder). */
    public MediaController getStorage() {
        return settings;
    }

    /**
     * Where a file of a media source is fetched from: for a download server its URL there, for
     * any other source the file in the app's media folder.
     */
    public String getPathFor(Asset asset, String fileName) {
        // Only AssetKind.DOWNLOAD is compared; every other kind takes the local path.
        if (asset.getKind() == AssetKind.DOWNLOAD) {
            return FileUtil.join(asset.getBaseUrl(), fileName);
        }
        return getMediaFilePath(fileName);
    }

    /** The path of a media file in the app's media folder. */
    public abstract String getMediaFilePath(String fileName);

    /** The path of a publication's media file on the device. */
    public abstract String buildFilePath(Publication publication, Asset asset, String fileName);
}

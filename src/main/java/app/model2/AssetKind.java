/*
 * Only VIDEO answers true to isVideo; every other constant, AUDIO and NONE included, gives false.
 */
package app.model2;

/**
 * AssetKind — where a media source's files come from (bundled assets, a device folder, a download
 * server, the online audio service), and the media kind (audio or video) a download is for.
 */
public enum AssetKind {
    NONE,
    ASSETS,
    FOLDER,
    DOWNLOAD,
    FCBH,
    AUDIO,
    VIDEO;

    public boolean isVideo() {
        return this == VIDEO;
    }
}

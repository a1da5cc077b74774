/*
 * Turns a media source and a file name into a path under the app's media folder, and checks
 * whether audio files are present. Both checks report absence instead of throwing: buildPath with
 * an empty string, fileExists with false.
 */
package audio.download;

import android.content.Context;
import android.net.Uri;

import app.model2.Asset;
import app.util.FileUtil;
import app.util.StringUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Places downloaded audio files: one folder per media source in the app's media folder.
 */
public class FileNameGenerator {
    private final Context context;

    public FileNameGenerator(Context context) {
        this.context = context;
    }

    /** The folder the files of a media source are downloaded to. */
    public String getLocalDirectory(Asset asset) {
        return FileUtil.getAppMediaPath(context, asset.getId(), "audio");
    }

    /** The path of the file on the device once it is there, else an empty string. */
    public String buildPath(DownloadInfo info) {
        String fileName = info.getAudioFile().getFileName();
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        String path = FileUtil.join(getLocalDirectory(info.getAsset()), fileName);
        // Only a regular file counts; a missing file, or a folder with that name, gives "".
        return new File(path).isFile() ? path : "";
    }

    /**
     * Whether the file is on the device. The location is the file's path, a content URI, or the
     * folder that holds the file.
     */
    public boolean fileExists(String fileName, String location) {
        if (StringUtils.isEmpty(location)) {
            return false;
        }
        // A content URI is checked by opening a stream through the content resolver; any failure
        // to open counts as absent, and try-with-resources closes the stream.
        if (location.startsWith("content://")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(location))) {
                return in != null;
            } catch (Exception e) {
                return false;
            }
        }
        File file = new File(location);
        // A folder is joined with the name, e.g. folder "/media/a1/audio" and name "1.mp3" tests
        // "/media/a1/audio/1.mp3"; with an empty name the folder itself is tested, which fails
        // isFile.
        if (file.isDirectory() && StringUtils.isNotEmpty(fileName)) {
            file = new File(file, fileName);
        }
        return file.isFile();
    }
}

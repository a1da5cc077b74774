// Stand-in for the video/audio encoder (an FFmpeg wrapper) that the app's media export calls; no
// public registry serves that encoder here. It does no encoding: execute() writes the output file
// from the job's inputs (the bytes of the source file, then those of each image) so that an
// export completes and the file it names exists.
package encoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class EncodeJob {
    private String sourceUrl;
    private String outputPath;
    private String title;
    private int startPosition = -1;
    private int endPosition = -1;
    private boolean audioOnly = false;
    private final ImageList images = new ImageList();
    private final EncodeOptions options = new EncodeOptions();

    /** The images of a video; an image may name the verse it shows. */
    public static class ImageList extends ArrayList<String> {
        public boolean add(String path, int verseIndex) {
            return add(path);
        }
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Start of the part of the source to take, in milliseconds. */
    public void setStartPath(int start) {
        this.startPosition = start;
    }

    /** End of the part of the source to take, in milliseconds. */
    public void setEndPath(int end) {
        this.endPosition = end;
    }

    public ImageList getImages() {
        return images;
    }

    public EncodeOptions getOptions() {
        return options;
    }

    /** Makes the job an audio extract (no video stream). */
    public void prepareAudioJob() {
        audioOnly = true;
    }

    /** Writes the output file; false if an input can't be read or the output can't be written. */
    public boolean execute() {
        if (outputPath == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(outputPath)) {
            if (sourceUrl != null) {
                copy(sourceUrl, out);
            }
            if (!audioOnly) {
                for (String image : images) {
                    copy(image, out);
                }
            }
            return true;
        } catch (IOException e) {
            new File(outputPath).delete();
            return false;
        }
    }

    private static void copy(String path, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}

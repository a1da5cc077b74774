/*
 * Holds a downloaded audio file's name and location, both set once in the constructor and only
 * read after that.
 */
package audio.download;

/**
 * A downloaded audio file as recorded in the audio downloads table: its name and location.
 */
public class DownloadedFile {
    private final String fileName;
    private final String location;

    public DownloadedFile(String fileName, String location) {
        this.fileName = fileName;
        this.location = location;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocation() {
        return location;
    }
}

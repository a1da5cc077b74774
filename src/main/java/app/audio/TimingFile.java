/*
 * Finds and reads the timing labels of a section's audio. getAssetPath swaps the audio file's
 * extension for .txt in the timings assets folder. load reads every line of that file as UTF-8,
 * hands the lines to ReferenceParser to fill the section, and then reports whether the section
 * became timed.
 */
package app.audio;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.model2.AudioFile;
import app.publication.ParseContext;
import app.reference.ReferenceParser;
import app.util.FileUtil;

/**
 * The timing file of a page's audio: a text file in the "timings" assets folder named after
 * the audio file ("JHN-01.mp3" gives "timings/JHN-01.txt"), one label per line
 * ("start<TAB>end<TAB>verse", times in seconds), read into the page's audio section.
 */
public final class TimingFile {

    private TimingFile() {
    }

    public static String getAssetPath(AudioFile audioFile) {
        String name = audioFile.getFileName();
        // Requiring dot > 0 keeps a name whose only dot comes first: ".mp3" gives ".mp3.txt",
        // while "a.b.mp3" gives "a.b.txt".
        int dot = name.lastIndexOf('.');
        return FileUtil.getAssetPath(null, (dot > 0 ? name.substring(0, dot) : name) + ".txt", "timings");
    }

    /** Reads the timings of the section once; false when it has none to read. */
    public static boolean load(AssetManager assets, ParseContext section) {
        // A section that is already timed is not read again.
        if (section.isTimed()) {
            return true;
        }
        if (!section.hasAudioFile()) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open(getAssetPath(section.getAudioFile())), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // A missing or unreadable timing file counts as having no timings.
            return false;
        }
        new ReferenceParser().parseLines(lines, section, null);
        return section.isTimed();
    }
}

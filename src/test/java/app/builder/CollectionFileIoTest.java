/*
 * Writes two lines with saveLines, one of them holding a dash and Greek letters, then reads them
 * back through a stream over the same file. The lines read back must equal the list written, so
 * any encoding applied on write has to be undone on read.
 */
package app.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectionFileIoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenCollectionReadsBack() throws Exception {
        File file = new File(folder.getRoot(), "chapter.dat");
        List lines = Arrays.asList("\\c 1", "\\v 1 In the beginning – ἀρχή");

        CollectionFileIo.saveLines(lines, file.getPath());

        // Stored through ByteCodec, so the file does not start with the plain gzip magic byte
        assertNotEquals(0x1f, Files.readAllBytes(file.toPath())[0] & 0xFF);
        assertEquals(lines, CollectionFileIo.readGzipLines(new FileInputStream(file)));
    }
}

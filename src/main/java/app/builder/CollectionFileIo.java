/*
 * Reads and writes line-based text files, either as plain UTF-8 or as gzip data passed through
 * ByteCodec. saveGzip and saveLines compress the whole text in memory and then encode it in
 * 1024-byte blocks before writing. readGzipText and readGzipLines take the same steps in reverse
 * order: they decode each chunk as it is read, then gunzip. Subclasses decide how a named file is
 * opened through readStream, readStreamLines and readCompressed, which readContent and loadLines
 * call. I/O errors are printed and returned as false, null or partial results instead of being
 * thrown.
 */
package app.builder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.util.StringUtils;

import org.renvaren.app.lib.common.codec.ByteCodec;

public abstract class CollectionFileIo {
    /**
     * Returns null for a null or empty path, or when readStream returns null. The flag passed on
     * comes from hasNoExtension, so "notes" passes true and "notes.txt" passes false.
     */
    protected String readContent(String path) {
        if (StringUtils.isNotEmpty(path)) {
            StringBuilder sb = readStream(path, hasNoExtension(path));
            if (sb != null) {
                return sb.toString();
            }
        }
        return null;
    }
    public List loadLines(String filename) {
        String content = readCompressed(filename);
        if (content != null) {
            return StringUtils.splitLines(content);
        }
        return null;
    }
    /**
     * Ends every line with "\n", the last one included. A null list still writes a compressed
     * empty text.
     */
    public static boolean saveLines(List entries, String filename) {
        StringBuilder buf = new StringBuilder();
        if (entries != null) {
            for (String line : (List<String>) entries) {
                buf.append(line);
                buf.append("\n");
            }
        }
        return saveGzip(buf.toString(), filename);
    }

    /**
     * finish() completes the gzip data before toByteArray, so the bytes that are encoded are the
     * full compressed stream.
     */
    public static boolean saveGzip(String stringData, String filename) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(stringData.getBytes("UTF-8"));
            gzip.finish();
            byte[] compressedBytes = out.toByteArray();
            gzip.close();
            FileOutputStream outStream = new FileOutputStream(filename);
            InputStream in = new ByteArrayInputStream(compressedBytes);
            byte[] byte1 = new byte[1024];
            while (true) {
                int bytesRead = in.read(byte1);
                if (bytesRead == -1) {
                    break;
                }
                ByteCodec.encode(byte1, bytesRead);
                outStream.write(byte1, 0, bytesRead);
            }
            outStream.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A dot anywhere in the path counts, so "/data/v1.2/notes" gives false; a null name also gives
     * false.
     */
    public static boolean hasNoExtension(String filename) {
        return filename != null && !filename.contains(".");
    }

/**
 * Returns every line with "\n" appended, including the last. After an I/O error it returns
 * whatever was read so far, so the result is never null.
 */
public static StringBuilder readText(String filename) {
    StringBuilder sb = new StringBuilder();
    try {
        InputStream inputStream = new FileInputStream(filename);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        while (true) {
            String currentString = br.readLine();
            if (currentString == null) {
                break;
            }
            sb.append(currentString);
            sb.append("\n");
        }
        inputStream.close();
    } catch (IOException ex) {
        ex.printStackTrace();
    }
    return sb;}

    /**
     * Works like readText, but collects the lines without terminators and returns an empty or
     * partial list after an error.
     */
    public static List readLines(String filename) {
        List list = new ArrayList();
        try {
            InputStream inputStream = new FileInputStream(filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
            while (true) {
                String currentString = br.readLine();
                if (currentString == null) {
                    break;
                }
                list.add(currentString);
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    public static List readGzipLines(InputStream inStream) {
        String stringData = readGzipText(inStream);
        if (stringData != null) {
            return StringUtils.splitLines(stringData);
        }
        return null;
    }

    /**
     * Reads the whole stream and closes it, then gunzips the collected bytes and returns them as a
     * UTF-8 string. Returns null when any step throws.
     */
    public static String readGzipText(InputStream inStream) {
        String stringData = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int bytesRead = inStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                // Each chunk is decoded as it arrives, before any gunzip step sees the bytes.
                ByteCodec.decode(buffer, bytesRead);
                out.write(buffer, 0, bytesRead);
            }
            inStream.close();
            byte[] byteArray = out.toByteArray();
            ByteArrayInputStream in = new ByteArrayInputStream(byteArray);
            GZIPInputStream in2 = new GZIPInputStream(in);
            ByteArrayOutputStream out2 = new ByteArrayOutputStream();
            while (true) {
                int len = in2.read(buffer);
                if (len == -1) {
                    break;
                }
                out2.write(buffer, 0, len);
            }
            byteArray = out2.toByteArray();
            stringData = new String(byteArray, "UTF-8");
            in2.close();
            out.close();
            out2.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return stringData;
    }

    public abstract StringBuilder readStream(String filename, boolean uncompressionNeeded);

    public abstract List readStreamLines(String filename, boolean uncompressionNeeded);

    public abstract String readCompressed(String filename);

}

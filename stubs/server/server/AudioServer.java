// Stand-in for the online audio location service and the audio/radio file hosts the app downloads
// and streams from: a small HTTP server on 127.0.0.1. The location service answers
// GET /bibles/filesets/{set}/{book}/{chapter}?key=...[&v=4][&type=video_stream] with
// {"data": [{"book_id", "chapter_start", "verse_start", "path"}]} computed from the request and the
// small data set below (a chapter listed with several parts gives one element per part); no key
// gives 403, an unknown set, book or chapter 404. The file host serves GET /audio/{set}/{file}
// (silent MP3 frames, the length the data set gives, with Content-Length) and GET /radio/{station}.
// main() starts it by hand (argument: port, default 8093); point an audio source's base-url at
// getBaseUrl() (location service) or getBaseUrl() + "audio/<set>/" (download folder).
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AudioServer {
    /** One MPEG-1 layer III frame (128 kbit/s, 44.1 kHz) of silence: a header and zeros. */
    private static final int FRAME_SIZE = 417;

    // media set, book, chapter, first verse of each part (one file per part), frames per file
    private static final Object[][] CHAPTERS = {
        {"SMPAUDN2DA", "JHN", 1, new int[] {1}, 40},
        {"SMPAUDN2DA", "JHN", 2, new int[] {1, 12}, 30},
        {"SMPAUDN2DA", "ROM", 1, new int[] {1}, 40},
        {"SMPAUDN2DA", "ROM", 2, new int[] {1}, 30},
    };

    // files the host serves that are too short to be audio (an error page saved as a file)
    private static final String[] SHORT_FILES = {"short.mp3"};

    // radio station id, seconds of stream
    private static final Object[][] STATIONS = {
        {"radio1", 5},
    };

    private static final Pattern LOCATION_PATH = Pattern.compile("/bibles/filesets/([^/]+)/([^/]+)/(\\d+)");
    private static final Pattern FILE_PATH = Pattern.compile("/audio/([^/]+)/([^/]+)");
    private static final Pattern FILE_NAME = Pattern.compile("([A-Z0-9]+)_(\\d+)(?:_(\\d+))?\\.mp3");
    private static final Pattern RADIO_PATH = Pattern.compile("/radio/([^/]+)");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public AudioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AudioServer audio = new AudioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        System.out.println("Audio location service and file host stand-in: " + audio.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The paths asked for since the server started, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(path);
        }
        Matcher location = LOCATION_PATH.matcher(path);
        Matcher file = FILE_PATH.matcher(path);
        Matcher radio = RADIO_PATH.matcher(path);
        if (location.matches()) {
            answerLocation(exchange, location.group(1), location.group(2), Integer.parseInt(location.group(3)));
        } else if (file.matches()) {
            answerFile(exchange, file.group(1), file.group(2));
        } else if (radio.matches()) {
            Object[] station = findStation(radio.group(1));
            if (station == null) {
                send(exchange, 404, "text/plain", "no such station".getBytes(StandardCharsets.UTF_8));
            } else {
                // About 38 frames make a second.
                send(exchange, 200, "audio/mpeg", silence((Integer) station[1] * 38));
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerLocation(HttpExchange exchange, String set, String book, int chapter) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Any key that is not blank passes this check, so a wrong or unregistered key still gets
        // data here, whereas a real keyed service would refuse a key it does not know.
        if (isBlank(query.get("key"))) {
            send(exchange, 403, "application/json", "{\"error\":\"key required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object[] entry = findChapter(set, book, chapter);
        if (entry == null) {
            send(exchange, 404, "application/json", "{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        int[] parts = (int[]) entry[3];
        for (int part : parts) {
            Map<String, Object> element = new LinkedHashMap<>();
            element.put("book_id", book);
            element.put("chapter_start", chapter);
            element.put("verse_start", part);
            element.put("path", getBaseUrl() + "audio/" + set + "/" + fileName(book, chapter, part, parts[0]));
            data.add(element);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange, String set, String name) throws IOException {
        for (String shortFile : SHORT_FILES) {
            if (shortFile.equals(name)) {
                send(exchange, 200, "audio/mpeg", "<html>Error</html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Matcher m = FILE_NAME.matcher(name);
        Object[] entry = m.matches() ? findChapter(set, m.group(1), Integer.parseInt(m.group(2))) : null;
        if (entry == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/mpeg", silence((Integer) entry[4]));
    }

    /** JHN_2.mp3 for a whole chapter or its first part, JHN_2_12.mp3 for the part starting at verse 12. */
    private static String fileName(String book, int chapter, int verse, int first) {
        return book + "_" + chapter + (verse != first ? "_" + verse : "") + ".mp3";
    }

    private static Object[] findChapter(String set, String book, int chapter) {
        for (Object[] entry : CHAPTERS) {
            if (entry[0].equals(set) && entry[1].equals(book) && (Integer) entry[2] == chapter) {
                return entry;
            }
        }
        return null;
    }

    private static Object[] findStation(String id) {
        for (Object[] station : STATIONS) {
            if (station[0].equals(id)) {
                return station;
            }
        }
        return null;
    }

    private static byte[] silence(int frames) {
        byte[] bytes = new byte[frames * FRAME_SIZE];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_SIZE;
            bytes[at] = (byte) 0xFF;
            bytes[at + 1] = (byte) 0xFB;
            bytes[at + 2] = (byte) 0x90;
            bytes[at + 3] = (byte) 0x64;
        }
        return bytes;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

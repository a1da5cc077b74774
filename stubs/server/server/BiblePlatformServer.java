// Stand-in for the online Bible platform that landatro.BibleApi calls (languages, bibles, books,
// passages as HTML, client-credentials token, apps:connect): a small HTTP server on 127.0.0.1
// that computes each answer from the request and the small data set below. It accepts whatever
// app key and client credentials it receives. Point the app at it with the system property
// landatro.base-url=<getBaseUrl()>; main() starts it by hand (argument: port, default 8091).
package server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BiblePlatformServer {
    /** Page size of the language list when the request names none. */
    private static final int DEFAULT_PAGE_SIZE = 2;

    // id, English name, own name, speaking population, countries
    private static final Object[][] LANGUAGES = {
        {"eng", "English", null, 1500000000L, "US GB AU"},
        {"spa", "Spanish", "Español", 560000000L, "ES MX US"},
        {"fra", "French", "Français", 310000000L, "FR CA"},
        {"swh", "Swahili", "Kiswahili", 80000000L, "KE TZ"},
    };

    // id, language, abbreviation, title, localized title, copyright, promotional content
    private static final Object[][] BIBLES = {
        {101, "eng", "SEB", "Sample English Bible", "Sample English Bible", "Public domain.", null},
        {102, "eng", "PEV", "Plain English Version", "Plain English Version", "Public domain.", "Read it at example.org."},
        {201, "spa", "BDE", "Sample Spanish Bible", "Biblia de Ejemplo", "Dominio público.", null},
        {301, "fra", "BDX", "Sample French Bible", "Bible d'exemple", "Domaine public.", null},
    };

    // language, book, title, full title, abbreviation, canon
    private static final String[][] BOOKS = {
        {"eng", "GEN", "Genesis", "The First Book of Moses, Called Genesis", "Gen", "ot"},
        {"eng", "JHN", "John", "The Good News According to John", "John", "nt"},
        {"spa", "GEN", "Génesis", "El Primer Libro de Moisés: Génesis", "Gn", "ot"},
        {"spa", "JHN", "Juan", "El Evangelio según San Juan", "Jn", "nt"},
        {"fra", "JHN", "Jean", "Évangile selon Jean", "Jn", "nt"},
    };

    // language, passage id, blocks "marker|text"; {v n} starts verse n, {f ...} is a footnote and
    // {x ...} a cross reference; marker "s" is a heading
    private static final String[][] PASSAGES = {
        {"eng", "GEN.1", "s|The Creation",
            "p|{v 1}In the beginning, God{f The Hebrew word rendered “God” is “Elohim.”} created the heavens and the earth. {v 2}The earth was formless and empty. Darkness was on the surface of the deep and God’s Spirit was hovering over the surface of the waters.",
            "p|{v 3}God said, “Let there be light,” and there was light."},
        {"eng", "GEN.2", "p|{v 1}The heavens, the earth, and all their vast array were finished. {v 2}On the seventh day God finished his work which he had done; and he rested on the seventh day from all his work which he had done."},
        {"eng", "JHN.INTRO", "ip|The Good News according to John tells of the Word who became flesh."},
        {"eng", "JHN.1", "s|The Word Became Flesh",
            "p|{v 1}In the beginning was the Word, and the Word was with God, and the Word was God. {v 2}The same was in the beginning with God.{x GEN 1:1} {v 3}All things were made through him."},
        {"spa", "GEN.1", "s|La creación",
            "p|{v 1}En el principio crió Dios los cielos y la tierra. {v 2}Y la tierra estaba desordenada y vacía, y las tinieblas estaban sobre la haz del abismo, y el Espíritu de Dios se movía sobre la haz de las aguas. {v 3}Y dijo Dios: Sea la luz: y fué la luz."},
        {"spa", "JHN.1", "p|{v 1}En el principio era el Verbo, y el Verbo era con Dios, y el Verbo era Dios. {v 2}Este era en el principio con Dios."},
        {"fra", "JHN.1", "p|{v 1}Au commencement était la Parole, et la Parole était avec Dieu, et la Parole était Dieu. {v 2}Elle était au commencement avec Dieu."},
    };

    private static final Pattern BIBLE_PATH = Pattern.compile("/v1/bibles/(\\d+)(/books|/passages/([^/]+))?");
    private static final Pattern CONNECT_PATH = Pattern.compile("/admin/developers/([^/]+)/apps:connect");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Set<String> issuedTokens = new HashSet<>();
    private final HttpServer server;

    public BiblePlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BiblePlatformServer platform = new BiblePlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Bible platform stand-in: -Dlandatro.base-url=" + platform.getBaseUrl());
    }

    private final java.util.concurrent.atomic.AtomicInteger passageRequests = new java.util.concurrent.atomic.AtomicInteger();

    /** How many passages were asked for since the server started. */
    public int getPassageRequests() {
        return passageRequests.get();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Matcher connect = CONNECT_PATH.matcher(path);
        Matcher bible = BIBLE_PATH.matcher(path);
        if (path.equals("/auth/token") && exchange.getRequestMethod().equals("POST")) {
            token(exchange);
        } else if (connect.matches() && exchange.getRequestMethod().equals("POST")) {
            connect(exchange, connect.group(1));
        } else if (!path.startsWith("/v1/")) {
            send(exchange, 404, error("Not found: " + path));
        } else if (isEmpty(exchange.getRequestHeaders().getFirst("x-yvp-app-key"))) {
            send(exchange, 401, error("Missing app key"));
        } else if (path.equals("/v1/languages")) {
            languages(exchange, query);
        } else if (path.equals("/v1/bibles")) {
            bibles(exchange, query);
        } else if (bible.matches()) {
            Object[] item = findBible(Integer.parseInt(bible.group(1)));
            if (item == null) {
                send(exchange, 404, error("No bible " + bible.group(1)));
            } else if (bible.group(2) == null) {
                send(exchange, 200, bibleJson(item));
            } else if (bible.group(3) == null) {
                books(exchange, item, first(query, "canon"));
            } else {
                passageRequests.incrementAndGet();
                passage(exchange, item, bible.group(3), query);
            }
        } else {
            send(exchange, 404, error("Not found: " + path));
        }
    }

    /**
     * country keeps the languages spoken there, bibles_available=true those with a bible;
     * page_size "*" gives every match on one page, page_token is the offset of the page and
     * fields[] names the fields returned.
     */
    private void languages(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String country = first(query, "country");
        boolean availableOnly = "true".equals(first(query, "bibles_available"));
        List<Object[]> matched = new ArrayList<>();
        for (Object[] language : LANGUAGES) {
            boolean inCountry = isEmpty(country) || Arrays.asList(((String) language[4]).split(" ")).contains(country);
            if (inCountry && (!availableOnly || defaultBible((String) language[0]) != null)) {
                matched.add(language);
            }
        }
        String pageSize = first(query, "page_size");
        int size = pageSize == null ? DEFAULT_PAGE_SIZE : pageSize.equals("*") ? matched.size() : Integer.parseInt(pageSize);
        int start = isEmpty(first(query, "page_token")) ? 0 : Integer.parseInt(first(query, "page_token"));
        int end = Math.min(start + size, matched.size());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object[] language : matched.subList(start, end)) {
            Map<String, Object> item = languageJson(language);
            if (query.containsKey("fields[]")) {
                item.keySet().retainAll(query.get("fields[]"));
            }
            data.add(item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", data);
        body.put("next_page_token", end < matched.size() ? String.valueOf(end) : null);
        send(exchange, 200, body);
    }

    /**
     * language_ranges[] holds language ids separated by commas; no match answers 204. Every bible
     * of the set is available, so all_available changes nothing.
     */
    private void bibles(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String ranges = first(query, "language_ranges[]");
        List<String> languages = isEmpty(ranges) ? null : Arrays.asList(ranges.split(","));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object[] bible : BIBLES) {
            if (languages == null || languages.contains(bible[1])) {
                data.add(bibleJson(bible));
            }
        }
        if (data.isEmpty()) {
            send(exchange, 204, null);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", data);
        send(exchange, 200, body);
    }

    /**
     * The books of the bible's language, only those of canon when it is given, each with the
     * chapters (and introduction) that the passage data holds.
     */
    private void books(HttpExchange exchange, Object[] bible, String canon) throws IOException {
        List<Map<String, Object>> data = new ArrayList<>();
        for (String[] book : BOOKS) {
            if (!book[0].equals(bible[1]) || (!isEmpty(canon) && !canon.equals(book[5]))) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", book[1]);
            item.put("title", book[2]);
            item.put("full_title", book[3]);
            item.put("abbreviation", book[4]);
            item.put("canon", book[5]);
            List<Map<String, Object>> chapters = new ArrayList<>();
            for (String[] passage : PASSAGES) {
                if (passage[0].equals(book[0]) && passage[1].startsWith(book[1] + ".")) {
                    Map<String, Object> chapter = new LinkedHashMap<>();
                    chapter.put("id", passage[1].substring(book[1].length() + 1));
                    chapter.put("passage_id", passage[1]);
                    if (passage[1].endsWith(".INTRO")) {
                        item.put("intro", chapter);
                    } else {
                        chapters.add(chapter);
                    }
                }
            }
            item.put("chapters", chapters);
            data.add(item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", data);
        send(exchange, 200, body);
    }

    /**
     * The passage as HTML: one <div class="marker"> per block, verse numbers in <span class="v">,
     * notes in <span class="f"> / <span class="x"> when include_notes is true, headings only when
     * include_headings is true.
     */
    private void passage(HttpExchange exchange, Object[] bible, String passageId, Map<String, List<String>> query) throws IOException {
        if (!"html".equals(first(query, "format"))) {
            send(exchange, 400, error("Unsupported format: " + first(query, "format")));
            return;
        }
        boolean headings = "true".equals(first(query, "include_headings"));
        boolean notes = "true".equals(first(query, "include_notes"));
        for (String[] passage : PASSAGES) {
            if (passage[0].equals(bible[1]) && passage[1].equals(passageId)) {
                StringBuilder html = new StringBuilder();
                for (String block : Arrays.asList(passage).subList(2, passage.length)) {
                    String marker = block.substring(0, block.indexOf('|'));
                    if (marker.equals("s") && !headings) {
                        continue;
                    }
                    String text = block.substring(block.indexOf('|') + 1)
                            .replaceAll("\\{v ([^}]*)\\}", "<span class=\"v\">$1</span>")
                            .replaceAll("\\{([fx]) ([^}]*)\\}", notes ? "<span class=\"$1\">$2</span>" : "");
                    html.append("<div class=\"").append(marker).append("\">").append(text).append("</div>");
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("id", passageId);
                body.put("content", html.toString());
                send(exchange, 200, body);
                return;
            }
        }
        send(exchange, 404, error("No passage " + passageId + " in bible " + bible[0]));
    }

    /**
     * Any Basic credentials with grant_type=client_credentials get a token made from them.
     */
    private void token(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, List<String>> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 401, error("invalid_client"));
        } else if (!"client_credentials".equals(first(form, "grant_type"))) {
            send(exchange, 400, error("unsupported_grant_type"));
        } else {
            String token = "token-" + Integer.toHexString(authorization.hashCode());
            // Issued tokens stay in issuedTokens for as long as the server runs and are never
            // removed. So a token keeps working for connect past the expires_in of 3600 seconds
            // given below, whereas a real client-credentials token stops being accepted once that
            // time has passed.
            issuedTokens.add(token);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("access_token", token);
            body.put("token_type", "Bearer");
            body.put("expires_in", 3600);
            send(exchange, 200, body);
        }
    }

    /**
     * Needs a bearer token this server issued and a body naming child_app_key and package_name.
     */
    private void connect(HttpExchange exchange, String developerId) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        if (authorization == null || !issuedTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, error("Invalid token"));
        } else if (body == null || isEmpty((String) body.get("child_app_key")) || isEmpty((String) body.get("package_name"))) {
            send(exchange, 400, error("child_app_key and package_name are required"));
        } else {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("developer_id", developerId);
            answer.put("child_app_key", body.get("child_app_key"));
            answer.put("package_name", body.get("package_name"));
            send(exchange, 200, answer);
        }
    }

    private Map<String, Object> languageJson(Object[] language) {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("en", (String) language[1]);
        if (language[2] != null) {
            names.put((String) language[0], (String) language[2]);
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", language[0]);
        item.put("language", language[0]);
        item.put("display_names", names);
        item.put("speaking_population", language[3]);
        item.put("countries", Arrays.asList(((String) language[4]).split(" ")));
        item.put("text_direction", "ltr");
        Object[] bible = defaultBible((String) language[0]);
        if (bible != null) {
            item.put("default_bible_id", bible[0]);
        }
        return item;
    }

    private Map<String, Object> bibleJson(Object[] bible) {
        List<String> books = new ArrayList<>();
        for (String[] book : BOOKS) {
            if (book[0].equals(bible[1])) {
                books.add(book[1]);
            }
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", bible[0]);
        item.put("language_tag", bible[1]);
        item.put("abbreviation", bible[2]);
        item.put("localized_abbreviation", bible[2]);
        item.put("title", bible[3]);
        item.put("localized_title", bible[4]);
        item.put("copyright", bible[5]);
        item.put("promotional_content", bible[6]);
        item.put("books", books);
        return item;
    }

    private Object[] defaultBible(String language) {
        for (Object[] bible : BIBLES) {
            if (bible[1].equals(language)) {
                return bible;
            }
        }
        return null;
    }

    private Object[] findBible(int id) {
        for (Object[] bible : BIBLES) {
            if ((Integer) bible[0] == id) {
                return bible;
            }
        }
        return null;
    }

    private Map<String, Object> error(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", message);
        return body;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (!isEmpty(raw)) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String key) {
        return query.containsKey(key) ? query.get(key).get(0) : null;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

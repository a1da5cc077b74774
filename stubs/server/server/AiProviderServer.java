// Stand-in for the AI services the assistant calls: OpenAI (Responses API and Chat Completions),
// Anthropic (Messages API) and Gloo (client-credentials token, chat completions, model list),
// streamed as server-sent events the way those services send them. A small HTTP server on
// 127.0.0.1 that computes each answer from the request: the question, the reference the prompt
// carries, the instructions, the model or Gloo route and the token limit. It accepts the API key
// and client credentials given to its constructor (by default "local-key", "local-client" and
// "local-secret") and answers others as those services do, with 401 and their error bodies.
// Point a provider at it with <base-url value="..."/> in the app definition (getOpenAIBaseUrl(),
// getAnthropicBaseUrl(), getGlooBaseUrl()); main() starts it by hand (argument: port, default 8092).
package server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AiProviderServer {
    // Old and New Testament book names, for saying where a reference belongs.
    private static final String[] OLD_TESTAMENT = {"Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy",
        "Joshua", "Judges", "Ruth", "Samuel", "Kings", "Chronicles", "Ezra", "Nehemiah", "Esther", "Job", "Psalms",
        "Proverbs", "Ecclesiastes", "Song", "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea",
        "Joel", "Amos", "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi"};
    private static final String[] NEW_TESTAMENT = {"Matthew", "Mark", "Luke", "John", "Acts", "Romans",
        "Corinthians", "Galatians", "Ephesians", "Philippians", "Colossians", "Thessalonians", "Timothy", "Titus",
        "Philemon", "Hebrews", "James", "Peter", "Jude", "Revelation"};

    // Gloo's models: id, family, provider, input and output price per million tokens
    private static final Object[][] GLOO_MODELS = {
        {"gloo-openai-gpt-4o-mini", "openai", "openai", 0.15, 0.6},
        {"gloo-anthropic-claude-haiku", "anthropic", "anthropic", 0.8, 4.0},
        {"gloo-google-gemini-flash", "google", "google", 0.1, 0.4},
        {"gloo-open-source-llama", "open source", "meta", 0.05, 0.1},
    };

    private static final Pattern REFERENCE = Pattern.compile("((?:[123] )?[A-Z][a-z]+(?: of [A-Z][a-z]+)?) (\\d+)(?::(\\d+(?:[-,]\\d+)*))?");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String apiKey;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> issuedTokens = new HashSet<>();
    private final HttpServer server;

    public AiProviderServer(int port) throws IOException {
        this(port, "local-key", "local-client", "local-secret");
    }

    /**
     * Starts the server on 127.0.0.1 at the port (0 for a free one).
     */
    public AiProviderServer(int port, String apiKey, String clientId, String clientSecret) throws IOException {
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AiProviderServer ai = new AiProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("AI services stand-in (key local-key, client local-client/local-secret):");
        System.out.println("  openai    <base-url value=\"" + ai.getOpenAIBaseUrl() + "\"/>");
        System.out.println("  anthropic <base-url value=\"" + ai.getAnthropicBaseUrl() + "\"/>");
        System.out.println("  gloo      <base-url value=\"" + ai.getGlooBaseUrl() + "\"/>");
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getOpenAIBaseUrl() {
        return root() + "openai/v1/";
    }

    public String getAnthropicBaseUrl() {
        return root() + "anthropic/v1/";
    }

    public String getGlooBaseUrl() {
        return root() + "gloo/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("/openai/v1/responses")) {
                openAIResponses(exchange);
            } else if (method.equals("POST") && path.equals("/openai/v1/chat/completions")) {
                openAIChat(exchange);
            } else if (method.equals("POST") && path.equals("/anthropic/v1/messages")) {
                anthropicMessages(exchange);
            } else if (method.equals("POST") && path.equals("/gloo/oauth2/token")) {
                glooToken(exchange);
            } else if (method.equals("POST") && path.startsWith("/gloo/ai/v2/chat/completions")) {
                glooChat(exchange);
            } else if (method.equals("GET") && path.equals("/gloo/platform/v2/models")) {
                glooModels(exchange);
            } else {
                sendJson(exchange, 404, error("Unknown path " + method + " " + path, "not_found"));
            }
        } finally {
            exchange.close();
        }
    }

    // ---- OpenAI

    private boolean checkBearer(HttpExchange exchange, Set<String> accepted) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (accepted.contains(key)) {
            return true;
        }
        // The rejected key is echoed whole in the message, whereas OpenAI shows only a masked part
        // of a wrong key.
        sendJson(exchange, 401, error("Incorrect API key provided: " + (key.isEmpty() ? "(none)" : key) + ".", "invalid_api_key"));
        return false;
    }

    private Set<String> apiKeys() {
        Set<String> keys = new HashSet<>();
        keys.add(apiKey);
        return keys;
    }

    private void openAIResponses(HttpExchange exchange) throws IOException {
        if (!checkBearer(exchange, apiKeys())) {
            return;
        }
        JsonObject request = readJson(exchange);
        String model = getString(request, "model");
        if (model.isEmpty()) {
            sendJson(exchange, 400, error("Missing required parameter: 'model'.", "missing_required_parameter"));
            return;
        }
        List<String[]> messages = readMessages(request.get("input"));
        String instructions = getString(request, "instructions");
        int limit = request.has("max_output_tokens") ? request.get("max_output_tokens").getAsInt() : 0;
        List<String> words = limit(answer(messages, instructions, "model " + model), limit);
        String text = String.join("", words);
        String id = "resp_" + shortId();
        String itemId = "msg_" + shortId();
        JsonObject response = new JsonObject();
        response.addProperty("id", id);
        response.addProperty("object", "response");
        response.addProperty("created_at", System.currentTimeMillis() / 1000);
        response.addProperty("model", model);
        if (!getBoolean(request, "stream")) {
            // When max_output_tokens cuts the answer, this branch still reports status completed
            // with no incomplete_details. The OpenAI Responses API marks such a reply incomplete,
            // with reason max_output_tokens, whether or not it streams.
            response.addProperty("status", "completed");
            response.add("output", responsesOutput(itemId, text));
            response.add("usage", responsesUsage(messages, words));
            sendJson(exchange, 200, response);
            return;
        }
        OutputStream out = startEvents(exchange);
        response.addProperty("status", "in_progress");
        // Only response.created, the text deltas and a final response.completed or
        // response.incomplete are sent. The OpenAI Responses stream also sends events such as
        // response.in_progress, response.output_item.added, response.content_part.added and
        // response.output_text.done, and gives each event a sequence_number, so clients waiting
        // for those get none here.
        sendEvent(out, "response.created", event("response.created", "response", response));
        for (String word : words) {
            JsonObject delta = new JsonObject();
            delta.addProperty("type", "response.output_text.delta");
            delta.addProperty("item_id", itemId);
            delta.addProperty("output_index", 0);
            delta.addProperty("content_index", 0);
            delta.addProperty("delta", word);
            sendEvent(out, "response.output_text.delta", delta);
        }
        // Cut short by max_output_tokens, the reply ends as incomplete, as the service does.
        boolean incomplete = limit > 0 && words.size() >= limit;
        response.addProperty("status", incomplete ? "incomplete" : "completed");
        if (incomplete) {
            JsonObject details = new JsonObject();
            details.addProperty("reason", "max_output_tokens");
            response.add("incomplete_details", details);
        }
        response.add("output", responsesOutput(itemId, text));
        response.add("usage", responsesUsage(messages, words));
        String type = incomplete ? "response.incomplete" : "response.completed";
        sendEvent(out, type, event(type, "response", response));
    }

    private JsonArray responsesOutput(String itemId, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("type", "output_text");
        content.addProperty("text", text);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("id", itemId);
        message.addProperty("status", "completed");
        message.addProperty("role", "assistant");
        message.add("content", contents);
        JsonArray output = new JsonArray();
        output.add(message);
        return output;
    }

    private JsonObject responsesUsage(List<String[]> messages, List<String> words) {
        JsonObject usage = new JsonObject();
        // Only the words of the messages count as input. The instructions string of the Responses
        // request and the top-level Anthropic system parameter are left out, whereas those
        // services count the tokens of instructions and system text as input too.
        int input = countWords(messages);
        usage.addProperty("input_tokens", input);
        usage.addProperty("output_tokens", words.size());
        usage.addProperty("total_tokens", input + words.size());
        return usage;
    }

    private void openAIChat(HttpExchange exchange) throws IOException {
        if (!checkBearer(exchange, apiKeys())) {
            return;
        }
        JsonObject request = readJson(exchange);
        String model = getString(request, "model");
        if (model.isEmpty()) {
            sendJson(exchange, 400, error("you must provide a model parameter", "invalid_request_error"));
            return;
        }
        // Only max_completion_tokens limits the answer here, so a request that sets the older
        // max_tokens gets the whole answer. OpenAI's Chat Completions also accepts max_tokens as a
        // limit.
        int limit = request.has("max_completion_tokens") ? request.get("max_completion_tokens").getAsInt() : 0;
        chatCompletion(exchange, request, "model " + model, model, limit);
    }

    /**
     * A chat completion, whole or as chunks ending with data: [DONE].
     */
    private void chatCompletion(HttpExchange exchange, JsonObject request, String route, String model, int limit) throws IOException {
        List<String[]> messages = readMessages(request.get("messages"));
        List<String> words = limit(answer(messages, "", route), limit);
        String id = "chatcmpl-" + shortId();
        long created = System.currentTimeMillis() / 1000;
        if (!getBoolean(request, "stream")) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", String.join("", words));
            // A whole reply here always ends with finish_reason stop and carries no usage, even
            // when the limit cut the words. OpenAI's Chat Completions reports length for such a
            // cut and adds a usage object with prompt and completion token counts.
            sendJson(exchange, 200, chatObject(id, created, model, "chat.completion", "message", message, "stop"));
            return;
        }
        OutputStream out = startEvents(exchange);
        for (int i = 0; i < words.size(); i++) {
            JsonObject delta = new JsonObject();
            if (i == 0) {
                delta.addProperty("role", "assistant");
            }
            delta.addProperty("content", words.get(i));
            sendData(out, gson.toJson(chatObject(id, created, model, "chat.completion.chunk", "delta", delta, null)));
        }
        sendData(out, gson.toJson(chatObject(id, created, model, "chat.completion.chunk", "delta", new JsonObject(),
                limit > 0 && words.size() >= limit ? "length" : "stop")));
        sendData(out, "[DONE]");
    }

    private JsonObject chatObject(String id, long created, String model, String object, String member, JsonObject message, String finish) {
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add(member, message);
        choice.addProperty("finish_reason", finish);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject chunk = new JsonObject();
        chunk.addProperty("id", id);
        chunk.addProperty("object", object);
        chunk.addProperty("created", created);
        chunk.addProperty("model", model);
        chunk.add("choices", choices);
        return chunk;
    }

    // ---- Anthropic

    private void anthropicMessages(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (!apiKey.equals(key)) {
            sendJson(exchange, 401, anthropicError("authentication_error", "invalid x-api-key"));
            return;
        }
        if (exchange.getRequestHeaders().getFirst("anthropic-version") == null) {
            sendJson(exchange, 400, anthropicError("invalid_request_error", "anthropic-version: header is required"));
            return;
        }
        JsonObject request = readJson(exchange);
        String model = getString(request, "model");
        if (model.isEmpty() || !request.has("max_tokens")) {
            sendJson(exchange, 400, anthropicError("invalid_request_error", (model.isEmpty() ? "model" : "max_tokens") + ": Field required"));
            return;
        }
        List<String[]> messages = readMessages(request.get("messages"));
        for (String[] message : messages) {
            if (message[0].equals("system")) {
                sendJson(exchange, 400, anthropicError("invalid_request_error",
                        "messages: Unexpected role \"system\". Use the top-level system parameter."));
                return;
            }
        }
        int limit = request.get("max_tokens").getAsInt();
        List<String> words = limit(answer(messages, getString(request, "system"), "model " + model), limit);
        String stopReason = words.size() >= limit ? "max_tokens" : "end_turn";
        JsonObject message = new JsonObject();
        message.addProperty("id", "msg_" + shortId());
        message.addProperty("type", "message");
        message.addProperty("role", "assistant");
        message.addProperty("model", model);
        JsonObject usage = new JsonObject();
        usage.addProperty("input_tokens", countWords(messages));
        usage.addProperty("output_tokens", words.size());
        if (!getBoolean(request, "stream")) {
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.addProperty("text", String.join("", words));
            JsonArray content = new JsonArray();
            content.add(text);
            message.add("content", content);
            // The whole message here has no stop_sequence member; the streamed message_delta below
            // does set one. Anthropic's Messages responses always include stop_sequence, null
            // unless a stop sequence ended the text.
            message.addProperty("stop_reason", stopReason);
            message.add("usage", usage);
            sendJson(exchange, 200, message);
            return;
        }
        OutputStream out = startEvents(exchange);
        message.add("content", new JsonArray());
        message.add("stop_reason", null);
        // This usage object already holds the final output_tokens, so message_start gives the
        // whole count before any text is sent. Anthropic's message_start reports only the tokens
        // produced so far and gives the final count in message_delta.
        message.add("usage", usage);
        sendEvent(out, "message_start", event("message_start", "message", message));
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", "");
        JsonObject start = event("content_block_start", "content_block", block);
        start.addProperty("index", 0);
        sendEvent(out, "content_block_start", start);
        sendEvent(out, "ping", event("ping", null, null));
        for (String word : words) {
            JsonObject delta = new JsonObject();
            delta.addProperty("type", "text_delta");
            delta.addProperty("text", word);
            JsonObject chunk = event("content_block_delta", "delta", delta);
            chunk.addProperty("index", 0);
            sendEvent(out, "content_block_delta", chunk);
        }
        JsonObject stop = event("content_block_stop", null, null);
        stop.addProperty("index", 0);
        sendEvent(out, "content_block_stop", stop);
        JsonObject delta = new JsonObject();
        delta.addProperty("stop_reason", stopReason);
        delta.add("stop_sequence", null);
        JsonObject messageDelta = event("message_delta", "delta", delta);
        JsonObject outputUsage = new JsonObject();
        outputUsage.addProperty("output_tokens", words.size());
        messageDelta.add("usage", outputUsage);
        sendEvent(out, "message_delta", messageDelta);
        sendEvent(out, "message_stop", event("message_stop", null, null));
    }

    private JsonObject anthropicError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.addProperty("type", "error");
        body.add("error", error);
        return body;
    }

    // ---- Gloo

    private void glooToken(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = readForm(exchange);
        if (!expected.equals(auth)) {
            sendJson(exchange, 401, oauthError("invalid_client", "Client authentication failed."));
            return;
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            sendJson(exchange, 400, oauthError("unsupported_grant_type", "grant_type must be client_credentials."));
            return;
        }
        String token = "gloo-" + shortId();
        synchronized (issuedTokens) {
            issuedTokens.add(token);
        }
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("token_type", "bearer");
        // Tokens are never removed from issuedTokens, so a token stays accepted for as long as the
        // server runs. An OAuth token whose expires_in is 3600 stops working after an hour.
        body.addProperty("expires_in", 3600);
        body.addProperty("scope", form.containsKey("scope") ? form.get("scope") : "");
        sendJson(exchange, 200, body);
    }

    private JsonObject oauthError(String code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("error_description", description);
        return body;
    }

    private void glooChat(HttpExchange exchange) throws IOException {
        Set<String> tokens;
        synchronized (issuedTokens) {
            tokens = new HashSet<>(issuedTokens);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            JsonObject body = new JsonObject();
            body.addProperty("detail", "Invalid or expired token.");
            sendJson(exchange, 401, body);
            return;
        }
        JsonObject request = readJson(exchange);
        String route;
        String model;
        if (getBoolean(request, "auto_routing")) {
            route = "auto routing";
            model = GLOO_MODELS[0][0].toString();
        } else if (!getString(request, "model_family").isEmpty()) {
            route = "the " + getString(request, "model_family") + " family";
            model = glooModelOf(getString(request, "model_family"));
        } else if (!getString(request, "model").isEmpty()) {
            route = "model " + getString(request, "model");
            model = getString(request, "model");
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("detail", "One of auto_routing, model_family or model is required.");
            sendJson(exchange, 422, body);
            return;
        }
        if (!getString(request, "tradition").isEmpty()) {
            route += ", " + getString(request, "tradition") + " tradition";
        }
        int limit = request.has("max_tokens") ? request.get("max_tokens").getAsInt() : 0;
        chatCompletion(exchange, request, route, model, limit);
    }

    private String glooModelOf(String family) {
        for (Object[] model : GLOO_MODELS) {
            if (model[1].equals(family)) {
                return model[0].toString();
            }
        }
        return GLOO_MODELS[0][0].toString();
    }

    private void glooModels(HttpExchange exchange) throws IOException {
        String family = queryParameter(exchange, "family");
        JsonArray data = new JsonArray();
        for (Object[] row : GLOO_MODELS) {
            if (family != null && !family.equals(row[1])) {
                continue;
            }
            JsonObject model = new JsonObject();
            model.addProperty("id", row[0].toString());
            model.addProperty("name", row[0].toString().replace("gloo-", "").replace('-', ' '));
            model.addProperty("description", "A " + row[1] + " model served by " + row[2] + ".");
            model.addProperty("family", row[1].toString());
            model.addProperty("provider_id", row[2].toString());
            JsonObject pricing = new JsonObject();
            pricing.addProperty("input_price_per_1m", (Double) row[3]);
            pricing.addProperty("output_price_per_1m", (Double) row[4]);
            pricing.addProperty("input_price_per_1k", (Double) row[3] / 1000);
            model.add("pricing", pricing);
            model.addProperty("supports_tools", !"open source".equals(row[1]));
            model.addProperty("supports_vision", "openai".equals(row[1]) || "google".equals(row[1]));
            model.addProperty("is_deprecated", false);
            data.add(model);
        }
        JsonObject body = new JsonObject();
        body.addProperty("object", "list");
        body.add("data", data);
        sendJson(exchange, 200, body);
    }

    // ---- The answer

    /**
     * The answer to the last user message, as the words (each with its following space) that the
     * services stream one by one: it repeats the question, says where its reference belongs,
     * names the instructions it was given and how it was routed, and counts the conversation.
     */
    private List<String> answer(List<String[]> messages, String instructions, String route) {
        String question = "";
        int userTurns = 0;
        StringBuilder system = new StringBuilder(instructions);
        for (String[] message : messages) {
            if (message[0].equals("user")) {
                question = message[1];
                userTurns++;
            } else if (message[0].equals("system") || message[0].equals("developer")) {
                system.append(system.length() > 0 ? " " : "").append(message[1]);
            }
        }
        StringBuilder text = new StringBuilder();
        text.append("**Answer** from ").append(route).append(".\n\n");
        text.append("You asked: ").append(question.trim()).append("\n\n");
        Matcher matcher = REFERENCE.matcher(question);
        boolean found = false;
        while (matcher.find()) {
            String testament = testamentOf(matcher.group(1));
            if (testament != null) {
                text.append("- ").append(matcher.group(0)).append(" is in the ").append(testament)
                        .append(", chapter ").append(matcher.group(2));
                if (matcher.group(3) != null) {
                    text.append(", verses ").append(matcher.group(3));
                }
                text.append(".\n");
                found = true;
            }
        }
        if (!found) {
            text.append("- The question names no passage.\n");
        }
        if (system.length() > 0) {
            String first = system.toString().trim().split("(?<=[.!?])\\s")[0];
            text.append("- Instructions followed: ").append(first).append("\n");
        }
        text.append("- This is question ").append(userTurns).append(" of the conversation (")
                .append(messages.size()).append(" messages).");
        List<String> words = new ArrayList<>();
        Matcher word = Pattern.compile("\\S+\\s*").matcher(text);
        while (word.find()) {
            words.add(word.group());
        }
        return words;
    }

    private static String testamentOf(String book) {
        String name = book.replaceFirst("^[123] ", "").replaceFirst(" of .*", "");
        for (String ot : OLD_TESTAMENT) {
            if (ot.equals(name)) {
                return "Old Testament";
            }
        }
        for (String nt : NEW_TESTAMENT) {
            if (nt.equals(name)) {
                return "New Testament";
            }
        }
        return null;
    }

    /**
     * The first limit words (a word stands for a token); all of them when limit is 0.
     */
    private static List<String> limit(List<String> words, int limit) {
        return limit > 0 && words.size() > limit ? new ArrayList<>(words.subList(0, limit)) : words;
    }

    private static int countWords(List<String[]> messages) {
        int count = 0;
        for (String[] message : messages) {
            count += message[1].trim().isEmpty() ? 0 : message[1].trim().split("\\s+").length;
        }
        return count;
    }

    // ---- Requests and replies

    /**
     * The {role, content} items of a message list (content a string or a list of text parts).
     */
    private static List<String[]> readMessages(JsonElement list) {
        List<String[]> messages = new ArrayList<>();
        if (list == null || list.isJsonNull()) {
            return messages;
        }
        if (list.isJsonPrimitive()) {
            messages.add(new String[]{"user", list.getAsString()});
            return messages;
        }
        for (JsonElement item : list.getAsJsonArray()) {
            JsonObject message = item.getAsJsonObject();
            String role = getString(message, "role");
            JsonElement content = message.get("content");
            StringBuilder text = new StringBuilder();
            if (content != null && content.isJsonArray()) {
                for (JsonElement part : content.getAsJsonArray()) {
                    text.append(getString(part.getAsJsonObject(), "text"));
                }
            } else if (content != null && !content.isJsonNull()) {
                text.append(content.getAsString());
            }
            messages.add(new String[]{role, text.toString()});
        }
        return messages;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean getBoolean(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static String shortId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "invalid_request_error");
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static JsonObject event(String type, String member, JsonObject value) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        if (member != null) {
            event.add(member, value);
        }
        return event;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                body.append(buffer, 0, n);
            }
        }
        return parseQuery(body.toString());
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            values.put(name, value);
        }
        return values;
    }

    private static String queryParameter(HttpExchange exchange, String name) throws IOException {
        return parseQuery(exchange.getRequestURI().getRawQuery()).get(name);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static OutputStream startEvents(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    private void sendEvent(OutputStream out, String name, JsonObject data) throws IOException {
        out.write(("event: " + name + "\ndata: " + gson.toJson(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void sendData(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}

// Stand-in for the school's REST server, which can't be had here: a small HTTP server on the
// JDK's com.sun.net.httpserver that keeps its records in memory, loaded from a JSON seed file,
// and answers the app's paths from them. Each area's paths are in its *Routes class.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records are the seed's top-level arrays ("students", "schools", ...), each a table of
 * JSON objects kept in the shape the app reads. A student's own records carry "student_id".
 * Paths are relative to the server root, as the app names them (e.g. "schools/"); a route
 * whose path ends with "*" takes every path that starts with the part before it.
 * Start it on its own with: java backend.Backend seed.json [port]
 */
public class Backend {

    /** One path's handler. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** Ends a request with the given status and plain text, e.g. a refused token. */
    public static class Refused extends RuntimeException {
        final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final JsonObject db;
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;

    public Backend(String seedJson, String host, int port) throws IOException {
        db = JsonParser.parseString(seedJson).getAsJsonObject();
        AccountRoutes.register(this);
        SchoolRoutes.register(this);
        ExamRoutes.register(this);
        ClassRoutes.register(this);
        SessionRoutes.register(this);
        BillingRoutes.register(this);
        on("GET", "media/*", request -> {
            JsonObject file = find("files", "name", request.path.substring("media/".length()));
            if (file == null) {
                return Reply.text(404, "No such file");
            }
            return new Reply(200, fileBytes(file), "application/octet-stream");
        });
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the server for base URL baseUrl (e.g. "http://127.0.0.1:8071/") with the seed file. */
    public static Backend start(String seedPath, String baseUrl) throws IOException {
        java.net.URI uri = java.net.URI.create(baseUrl);
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        return new Backend(seed, uri.getHost(), uri.getPort());
    }

    public static void main(String[] args) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8071;
        new Backend(seed, "127.0.0.1", port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public void on(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    // ---- records ------------------------------------------------------------------------

    /** The table with this name, created empty when the seed has none. */
    public JsonArray table(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    /** The first record of the table whose key equals value (compared as text), or null. */
    public JsonObject find(String table, String key, Object value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    /** The records of the table whose key equals value. */
    public JsonArray filter(String table, String key, Object value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The student's own records of the table. */
    public JsonArray mine(Request request, String table) {
        return filter(table, "student_id", request.student().get("id").getAsInt());
    }

    /** Whether the enrollment is in a subject: a stored course that is not an entrance exam. */
    public boolean isSubject(JsonObject enrollment) {
        JsonObject course = find("courses", "uuid", text(enrollment, "course_id"));
        return course != null && !flag(course, "is_entrance_exam");
    }

    /** The key's value as a boolean; false when it is missing or null. */
    static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /** The key's value as text; "" when it is missing or null. */
    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** One more than the highest numeric "id" of the table. */
    public int nextId(String table) {
        int max = 0;
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsJsonPrimitive().isNumber()) {
                max = Math.max(max, o.get("id").getAsInt());
            }
        }
        return max + 1;
    }

    /** Keeps an uploaded file and gives the path it is served under. */
    public String saveFile(String name, byte[] data) {
        JsonObject file = find("files", "name", name);
        if (file == null) {
            file = new JsonObject();
            file.addProperty("name", name);
            table("files").add(file);
        }
        file.remove("text");
        file.addProperty("data", Base64.getEncoder().encodeToString(data));
        return "media/" + name;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    static byte[] fileBytes(JsonObject file) {
        return file.has("data") ? Base64.getDecoder().decode(file.get("data").getAsString())
                : file.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- HTTP ---------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(this, exchange);
            Route route = routes.get(request.method + " " + request.path);
            if (route == null) {
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    String key = e.getKey();
                    if (key.endsWith("*") && (request.method + " " + request.path).startsWith(key.substring(0, key.length() - 1))) {
                        route = e.getValue();
                    }
                }
            }
            synchronized (this) {
                reply = route == null ? Reply.text(404, "Not found") : route.handle(request);
            }
        } catch (Refused e) {
            reply = Reply.text(e.code, e.getMessage());
        } catch (Exception e) {
            reply = Reply.text(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.code == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /** A request as the routes read it. */
    public static class Request {
        public final String method;
        /** Without the leading slash and the query. */
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;
        private final String contentType;
        private final String token;
        private final Backend backend;

        Request(Backend backend, HttpExchange exchange) throws IOException {
            this.backend = backend;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(1);
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        /** The student whose token came with the request; refuses the request otherwise. */
        public JsonObject student() {
            JsonObject student = token == null ? null : backend.find("students", "token", token);
            if (student == null) {
                throw new Refused(401, "Invalid token.");
            }
            return student;
        }

        /** The parts of a multipart form: name to bytes, and name + ".filename" to the file's name. */
        public Map<String, byte[]> form() {
            Map<String, byte[]> parts = new HashMap<>();
            int b = contentType.indexOf("boundary=");
            if (b < 0) {
                return parts;
            }
            byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String sep = new String(boundary, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) {
                    parts.put(name.group(1) + ".filename", file.group(1).getBytes(StandardCharsets.UTF_8));
                }
            }
            return parts;
        }
    }

    /** An answer: status, body and content type. */
    public static class Reply {
        final int code;
        final byte[] body;
        final String type;

        public Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        public static Reply json(JsonElement json) {
            return new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply text(int code, String text) {
            return new Reply(code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }
    }
}

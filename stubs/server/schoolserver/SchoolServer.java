/*
 * Stand-in for the school platform the app talks to (not the real server): a small HTTP server on
 * 127.0.0.1:80 that keeps its state in memory, loaded from stubs/server/seed.json. The app's hosts
 * reach it through stubs/hosts. Endpoints are registered with route(path, handler) by the register(server)
 * of each endpoint file; a path no route names goes to the fallback (the uploader's stored files).
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class SchoolServer {

    /** A failure the app sees as {"status":"0","info":message}. */
    public static class Fail extends RuntimeException {
        public Fail(String message) {
            super(message);
        }
    }

    /** An answer sent as it is: HTTP code, content type and bytes. */
    public static class Raw {
        final int code;
        final String type;
        final byte[] bytes;

        public Raw(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    public interface Handler {
        /** The answer: a String or Raw is sent as it is, anything else inside the envelope's "info". */
        Object handle(Request request) throws Exception;
    }

    public class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final String query;
        public final byte[] body;

        Request(String path, String query, byte[] body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String param(String name) {
            String value = params.get(name);
            if (value == null) throw new Fail("missing " + name);
            return value;
        }

        public int intParam(String name, int fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        /** The logged-in user that userId and token name, or a failure. */
        public JSONObject user() throws JSONException {
            String userId = params.get("userId");
            if (userId == null || !userId.equals(tokens.get(params.get("token")))) {
                throw new Fail("token invalid");
            }
            return findUser(Integer.parseInt(userId));
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    /** Answers the paths no route names. */
    Handler fallback;
    /** The uploader's storage. */
    public FileStore files;
    /** token -> userId */
    final Map<String, String> tokens = new HashMap<>();
    public final JSONObject data;
    private HttpServer http;

    public SchoolServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8));
        FileStore.register(this);
        MicroLessons.register(this);
        ClassRing.register(this);
        Teachers.register(this);
        TeacherEvaluations.register(this);
        Accounts.register(this);
        Notices.register(this);
        Evaluations.register(this);
        Photos.register(this);
        Homework.register(this);
        Discovery.register(this);
        Collections.register(this);
        Profiles.register(this);
        Receivers.register(this);
    }

    /**
     * Loads a seed file into the data: list items with the id of an item already there add their keys
     * to it, others are appended (given the next id when they have none); other keys are added when missing.
     */
    public void seed(String file) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray items = seed.optJSONArray(key);
            if (items == null) {
                if (!data.has(key)) data.put(key, seed.get(key));
                continue;
            }
            JSONArray list = list(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i), same = null;
                for (int j = 0; j < list.length() && item.has("id"); j++) {
                    if (list.getJSONObject(j).optInt("id") == item.getInt("id")) same = list.getJSONObject(j);
                }
                if (same == null) list.put(item.has("id") ? item : item.put("id", nextId(list)));
                else for (Iterator<String> k = item.keys(); k.hasNext(); ) {
                    String name = k.next();
                    same.put(name, item.get(name));
                }
            }
        }
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public JSONObject findUser(int userId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == userId) return users.getJSONObject(i);
        }
        throw new Fail("no such user");
    }

    /** The next id of a list: one more than the largest "id" in it. */
    public int nextId(JSONArray list) throws JSONException {
        int max = 0;
        for (int i = 0; i < list.length(); i++) max = Math.max(max, list.getJSONObject(i).getInt("id"));
        return max + 1;
    }

    /** The list under this key of the data, made empty when missing. */
    public JSONArray list(String key) throws JSONException {
        if (!data.has(key)) data.put(key, new JSONArray());
        return data.getJSONArray(key);
    }

    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /** Gives the user a new token, as a login does. */
    public String issueToken(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, String.valueOf(userId));
        return token;
    }

    public synchronized void start() throws IOException {
        if (http != null) return;
        // A test sandbox may have started one from another class loader: this one takes its port.
        Object running = System.getProperties().get(SchoolServer.class.getName());
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        System.getProperties().put(SchoolServer.class.getName(), http);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        Handler handler = routes.get(request.path);
        if (handler == null) handler = fallback;
        int code = 200;
        String answer;
        try {
            if (handler == null) {
                code = 404;
                answer = envelope("0", "no such path");
            } else {
                Object result;
                synchronized (this) {
                    result = handler.handle(request);
                }
                if (result instanceof Raw) {
                    Raw raw = (Raw) result;
                    exchange.getResponseHeaders().set("Content-Type", raw.type);
                    exchange.sendResponseHeaders(raw.code, raw.bytes.length == 0 ? -1 : raw.bytes.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(raw.bytes);
                    }
                    return;
                }
                answer = result instanceof String ? (String) result : envelope("200", result);
            }
        } catch (Fail fail) {
            answer = envelope("0", fail.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = envelope("0", String.valueOf(e));
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String envelope(String status, Object info) {
        try {
            return new JSONObject().put("status", status).put("info", info).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

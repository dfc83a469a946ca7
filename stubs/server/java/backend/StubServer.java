// Part of the stand-in backend (stubs/server): a small HTTP server on loopback that replaces the app's
// own API. It checks each request's signature, knows the signed-in user from the tokens, keeps all data
// in memory (Store, seeded from stubs/server/seed.json) and serves uploaded images back.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    /** A handler of one endpoint; returns what is sent as JSON (JsonElement, or any object Gson writes). */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An answer other than 2xx: sent as {"error": {"code", "message"}}. */
    public static final class ApiException extends RuntimeException {
        final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }
    }

    /** One request: path parameters, query, body, signed-in user and the server's own base URL. */
    public static final class Req {
        public final String method;
        public final Map<String, String> path = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        public final byte[] raw;
        public final Headers headers;
        public final Store.User user;
        /** "http://host:port/" as the client reached the server. */
        public final String origin;
        private JsonObject body;

        Req(String method, String rawQuery, byte[] raw, Headers headers, Store.User user, String origin) {
            this.method = method;
            this.raw = raw;
            this.headers = headers;
            this.user = user;
            this.origin = origin;
            if (rawQuery != null && !rawQuery.isEmpty()) {
                for (String piece : rawQuery.split("&")) {
                    int eq = piece.indexOf('=');
                    String k = eq < 0 ? piece : piece.substring(0, eq);
                    String v = eq < 0 ? "" : piece.substring(eq + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }

        public String p(String name) {
            return path.get(name);
        }

        public String q(String name) {
            return query.get(name);
        }

        public Long qLong(String name) {
            String v = q(name);
            return (v == null || v.isEmpty()) ? null : (long) Double.parseDouble(v);
        }

        public Integer qInt(String name, Integer def) {
            String v = q(name);
            return (v == null || v.isEmpty()) ? def : Integer.valueOf((int) Double.parseDouble(v));
        }

        public Double qDouble(String name) {
            String v = q(name);
            return (v == null || v.isEmpty()) ? null : Double.parseDouble(v);
        }

        public Boolean qBool(String name) {
            String v = q(name);
            return (v == null || v.isEmpty()) ? null : Boolean.parseBoolean(v);
        }

        /** The JSON body (an empty object when there is none). */
        public JsonObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            return body;
        }

        /** A string field of the body, null when absent or JSON null. */
        public String str(String name) {
            JsonElement e = body().get(name);
            return (e == null || e.isJsonNull()) ? null : e.getAsString();
        }

        public Store.User needUser() {
            if (user == null) {
                throw new ApiException(401, "ログインしてください");
            }
            return user;
        }
    }

    private final HttpServer server;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        UsersApi.register(this, store);
        PostsApi.register(this, store);
        RestaurantsApi.register(this, store);
        GroupsApi.register(this, store);
        CouponsApi.register(this, store);
        server.createContext("/", this::serve);
        server.setExecutor(null); // one thread: requests are handled one at a time
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the seed data loaded. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API base URL to give the app (system property ramendays.api.base). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = start(port);
        System.out.println(s.getBaseUrl());
    }

    /** Registers an endpoint; pattern is relative to /api/, e.g. "posts/{postId}/comments". */
    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String origin = "http://" + (hostHeader != null ? hostHeader : "127.0.0.1:" + getPort()) + "/";
            if (path.startsWith("/images/") && method.equals("GET")) {
                byte[] image = store.images.get(path.substring("/images/".length()));
                if (image == null) {
                    sendJson(ex, 404, error(404, "画像が見つかりません"));
                } else {
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, image.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(image);
                    }
                }
                return;
            }
            if (!path.startsWith("/api/")) {
                sendJson(ex, 404, error(404, "Not found"));
                return;
            }
            Headers h = ex.getRequestHeaders();
            String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            if (!Signature.verify(method, host, path, ex.getRequestURI().getRawQuery(), h.getFirst(Signature.APP_KEY_HEADER),
                    h.getFirst(Signature.TIMESTAMP_HEADER), h.getFirst(Signature.SIGNATURE_HEADER))) {
                sendJson(ex, 401, error(401, "署名が正しくありません"));
                return;
            }
            String auth = h.getFirst("Authorization");
            Store.User user = null;
            if (auth != null && auth.startsWith("Bearer ")) {
                user = store.userForToken(auth.substring(7).trim(), h.getFirst("X-Ramendays-Session-Token"));
            }
            Req req = new Req(method, ex.getRequestURI().getRawQuery(), raw, h, user, origin);
            Route route = match(method, path.substring("/api/".length()), req);
            if (route == null) {
                sendJson(ex, 404, error(404, "Unknown endpoint " + method + " " + path));
                return;
            }
            Object result;
            synchronized (store) {
                result = route.handler.handle(req);
            }
            sendJson(ex, 200, result instanceof JsonElement ? (JsonElement) result : store.gson.toJsonTree(result));
        } catch (ApiException e) {
            sendJson(ex, e.status, error(e.status, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 400, error(400, String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    /** The route matching the path; a literal segment wins over a {param} one at the first difference. */
    private Route match(String method, String relPath, Req req) {
        String[] segs = relPath.split("/", -1);
        Route best = null;
        for (Route r : routes) {
            if (!r.method.equals(method) || r.parts.length != segs.length) continue;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                ok = r.parts[i].startsWith("{") || r.parts[i].equals(segs[i]);
            }
            if (ok && (best == null || moreLiteral(r, best))) best = r;
        }
        if (best != null) {
            for (int i = 0; i < segs.length; i++) {
                if (best.parts[i].startsWith("{")) req.path.put(best.parts[i].substring(1, best.parts[i].length() - 1), segs[i]);
            }
        }
        return best;
    }

    private static boolean moreLiteral(Route a, Route b) {
        for (int i = 0; i < a.parts.length; i++) {
            boolean la = !a.parts[i].startsWith("{"), lb = !b.parts[i].startsWith("{");
            if (la != lb) return la;
        }
        return false;
    }

    private static JsonObject error(int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", inner);
        return o;
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = store.gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

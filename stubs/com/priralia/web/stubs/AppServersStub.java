/*
 * Answers every request through one handler, which picks a route by the host written as the first
 * path segment and by the exact endpoint path. The handler closes each exchange in finally and
 * answers 500 with the exception text if any step throws. Only tokens from signIn and not yet
 * expired pass the upload and draft endpoints. One counter numbers tokens, upload refs and draft
 * ids alike. Uploads, drafts and every posted notification action, rejected ones included, are
 * kept in concurrent collections that the caller reads back. routeAppAddresses needs a started
 * instance and must be called before the app opens its https addresses.
 */
package com.priralia.web.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN, not the real servers: a small replacement for the app's web servers, which can't be
 * had here. One plain-JDK HTTP server on 127.0.0.1 at a free port answers for
 *   https://origin.example  remote origin: serves the files of a folder
 *   https://app.example     upload.php (multipart, bearer session) and draft_save.php
 *   https://api.example     dm_notif_action.php (notification actions)
 * What it stores and records can be read back by the test or run that started it.
 * {@link #routeAppAddresses} points those https addresses at it for this JVM, so the app's
 * code keeps its own addresses.
 */
public final class AppServersStub {

    /** A file received by upload.php. */
    public static final class Upload {
        public final String ref, filename, mime;
        public final Map<String, String> fields;
        public final byte[] bytes;

        Upload(String ref, String filename, String mime, Map<String, String> fields, byte[] bytes) {
            this.ref = ref; this.filename = filename; this.mime = mime; this.fields = fields; this.bytes = bytes;
        }
    }

    static final int DRAFT_TEXT_MAX = 5000;
    static final Set<String> ACTIONS = Set.of("call_answer", "call_decline", "message_reply");

    private static volatile AppServersStub routed;

    public final int port;
    private final HttpServer server;
    public final Path originRoot;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong();
    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    public final Map<Long, JSONObject> drafts = new ConcurrentHashMap<>();
    public final List<JSONObject> actions = new CopyOnWriteArrayList<>();

    private AppServersStub(Path originRoot) throws IOException {
        this.originRoot = originRoot;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Starts a stand-in serving originRoot as the remote origin. */
    public static AppServersStub start(Path originRoot) throws IOException {
        return new AppServersStub(originRoot);
    }

    public void stop() {
        server.stop(0);
    }

    /** A signed-in session: its token is accepted as "Authorization: Bearer". */
    public String signIn() {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + ids.incrementAndGet();
        sessions.add(token);
        return token;
    }

    public void expire(String token) {
        sessions.remove(token);
    }

    /**
     * Sends https://{app,api,origin}.example/... to http://127.0.0.1:port/{host}/... of the given
     * stand-in. The JVM takes one URL handler factory, so the first call installs it and later
     * calls only change the target.
     */
    public static synchronized void routeAppAddresses(AppServersStub target) {
        boolean first = routed == null;
        routed = target;
        if (!first) return;
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String host = u.getHost();
                    if (!host.endsWith(".example")) throw new IOException("no network here: " + host);
                    String file = u.getFile().isEmpty() ? "/" : u.getFile();
                    return new URL("http", "127.0.0.1", routed.port, "/" + host + file).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Another class loader of this JVM installed it; that one keeps routing.
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/origin.example/")) {
                serveFile(ex, originRoot.resolve(path.substring("/origin.example/".length())).normalize());
            } else if (path.startsWith("/app.example/uploads/")) {
                Upload up = uploads.get(path.substring("/app.example/uploads/".length()));
                if (up == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, up.mime, up.bytes);
            } else if (path.equals("/app.example/php-api/upload/upload.php")) {
                if (authorized(ex)) upload(ex, body);
            } else if (path.equals("/app.example/php-api/posts/draft_save.php")) {
                if (authorized(ex)) draftSave(ex, body);
            } else if (path.equals("/api.example/php-api/system/dm_notif_action.php")) {
                notifAction(ex, body);
            } else {
                json(ex, 404, new JSONObject().put("ok", false).put("error", "no such endpoint"));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(originRoot) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private boolean authorized(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && sessions.contains(auth.substring(7))) return true;
        json(ex, 401, new JSONObject().put("ok", false).put("error", "unauthorized"));
        return false;
    }

    /** Reads the multipart form, keeps the file part's bytes and answers its url and ref. */
    private void upload(HttpExchange ex, byte[] body) throws Exception {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || b < 0) {
            json(ex, 400, new JSONObject().put("ok", false).put("error", "multipart expected"));
            return;
        }
        byte[] delimiter = ("\r\n--" + ct.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        Map<String, String> fields = new ConcurrentHashMap<>();
        String filename = null, mime = null;
        byte[] file = null;
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 <= data.length && data[start] == '-' && data[start + 1] == '-') break;
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
            String name = param(head, "name");
            if (head.contains("filename=")) {
                filename = param(head, "filename");
                file = value;
                int t = head.toLowerCase().indexOf("content-type:");
                mime = t < 0 ? "application/octet-stream" : head.substring(t + 13).split("\r\n")[0].trim();
            } else if (name != null) {
                fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
        if (file == null) {
            json(ex, 400, new JSONObject().put("ok", false).put("error", "no file part"));
            return;
        }
        String ref = String.valueOf(ids.incrementAndGet());
        uploads.put(ref, new Upload(ref, filename, mime, fields, file));
        json(ex, 200, new JSONObject().put("ok", true).put("ref", ref)
            .put("url", "https://app.example/uploads/" + ref));
    }

    private void draftSave(HttpExchange ex, byte[] body) throws Exception {
        JSONObject draft;
        try {
            draft = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception notJson) {
            draft = null;
        }
        String why = draft == null ? "json expected"
            : !(draft.opt("text") instanceof String) || !(draft.opt("media") instanceof JSONArray) ? "text and media expected"
            : draft.getString("text").length() > DRAFT_TEXT_MAX ? "text too long" : null;
        if (why != null) {
            json(ex, 400, new JSONObject().put("ok", false).put("error", why));
            return;
        }
        long id = ids.incrementAndGet();
        drafts.put(id, draft);
        json(ex, 200, new JSONObject().put("ok", true).put("id", id));
    }

    private void notifAction(HttpExchange ex, byte[] body) throws Exception {
        JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
        actions.add(posted);
        if (!ACTIONS.contains(posted.optString("action")) || posted.optString("token").isEmpty()) {
            json(ex, 400, new JSONObject().put("ok", false).put("error", "unknown action or no token"));
            return;
        }
        json(ex, 200, new JSONObject().put("ok", true));
    }

    private static String param(String head, String key) {
        int i = head.indexOf(key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 2;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

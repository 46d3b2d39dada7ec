/*
 * Stand-in for the servers the app talks to, none of which can be had here: its own server on
 * links.example (util.ApiConfig's base) and the outside hosts (kuwo playlist and cover hosts, kugou
 * suggestions, MyMemory translation). One small HTTP server on 127.0.0.1:80 and HTTPS on :443; a
 * test run points the host names at it with -Djdk.net.hosts.file=stubs/server/hosts and trusts its
 * certificate with javax.net.ssl.trustStore (pom.xml, surefire argLine). It does the work on its own
 * in-memory store (Store, seeded from catalogue.json): UserHub serves accounts, playlists and shares,
 * Catalogue the songs, audio, covers and outside hosts. Sign-in is a plain stand-in: the e-mail code
 * is written to log() instead of being mailed. Test code only; the app never ships it.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String BASE = "https://links.example/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String KEY = "standin.server", LOG = "standin.log";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** One request: host, path without the leading slash, and the query and form fields merged. */
    static final class Req {
        String method, host, path, range;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String k) { return p.get(k); }
        String get(String k, String def) { String v = p.get(k); return v == null || v.isEmpty() ? def : v; }
        int num(String k, int def) {
            try { return Integer.parseInt(p.get(k).trim()); } catch (RuntimeException e) { return def; }
        }
    }

    /** A file sent as it is (audio, image, page), with HEAD and Range support. */
    record Body(String type, byte[] data) {}

    /** A refusal: the envelope {status, message}, sent with HTTP 200 unless http says otherwise. */
    static final class ApiError extends RuntimeException {
        final int status, http;
        ApiError(int status, String message) { this(status, message, 200); }
        ApiError(int status, String message, int http) { super(message); this.status = status; this.http = http; }
    }

    interface Route { Object serve(Req r) throws Exception; }

    private final Store store = Store.load();
    private final Map<String, Route> routes = new HashMap<>();

    private StandInServer() {
        new UserHub(store).addTo(routes);
        new Catalogue(store).addTo(routes);
    }

    /**
     * Starts the server once per JVM. It is kept in System properties, with JDK types only, so a
     * test in another Robolectric class loader finds it instead of binding the ports again.
     */
    public static void ensureStarted() {
        synchronized (System.class) {
            if (System.getProperties().get(KEY) != null) return;
            try {
                System.getProperties().put(LOG, Collections.synchronizedList(new ArrayList<String>()));
                StandInServer s = new StandInServer();
                InetAddress local = InetAddress.getLoopbackAddress();
                HttpServer http = (HttpServer) bind(() -> HttpServer.create(new InetSocketAddress(local, 80), 0));
                HttpsServer https = (HttpsServer) bind(() -> HttpsServer.create(new InetSocketAddress(local, 443), 0));
                https.setHttpsConfigurator(new HttpsConfigurator(tls()));
                // Started from a daemon thread, whose daemon state the servers' threads take on, so the stand-in never keeps a JVM alive.
                Thread starter = daemon(() -> {
                    for (HttpServer server : List.of(http, https)) {
                        server.createContext("/", s::handle);
                        server.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
                        server.start();
                    }
                });
                starter.start();
                starter.join();
                System.getProperties().put(KEY, new Object[] {http, https});
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    interface Binder { HttpServer bind() throws java.io.IOException; }

    /** The ports are fixed: while another test JVM on this machine holds them, wait for it (up to 15 minutes). */
    private static HttpServer bind(Binder binder) throws Exception {
        long end = System.currentTimeMillis() + 15 * 60_000;
        while (true) {
            try {
                return binder.bind();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    }

    /** The stand-in's log; each e-mail code it "sends" is a line "mail <email> code <code>". */
    @SuppressWarnings("unchecked")
    public static List<String> log() {
        List<String> log = (List<String>) System.getProperties().get(LOG);
        return log == null ? List.of() : log;
    }

    /** The last code mailed to this address, from the log, or null. */
    public static String codeFor(String email) {
        String code = null;
        for (String line : log().toArray(new String[0])) {
            if (line.startsWith("mail " + email + " code ")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    static void log(String line) { log().add(line); }

    /** The server side of TLS runs on Conscrypt, as the clients under Robolectric do. */
    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("server.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD);
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext context = SSLContext.getInstance("TLS", conscrypt != null ? conscrypt : org.conscrypt.Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Req r = read(ex);
            Route route = routes.getOrDefault(r.host + "/" + r.path, routes.get(r.host + "/*"));
            Object out;
            int http = 200;
            try {
                if (route == null) throw new ApiError(404, "not found", 404);
                synchronized (store) {
                    out = route.serve(r);
                    if (!(out instanceof Body)) out = GSON.toJson(out);
                }
            } catch (ApiError e) {
                out = GSON.toJson(envelope(e.status, e.getMessage(), null));
                http = e.http;
            } catch (Exception e) {
                out = GSON.toJson(envelope(500, String.valueOf(e), null));
                http = 500;
            }
            if (out instanceof Body b) {
                send(ex, r, b);
            } else {
                byte[] json = ((String) out).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(http, r.method.equals("HEAD") ? -1 : json.length);
                if (!r.method.equals("HEAD")) ex.getResponseBody().write(json);
            }
        }
    }

    private static void send(HttpExchange ex, Req r, Body b) throws IOException {
        byte[] d = b.data();
        int from = 0, to = d.length - 1, code = 200;
        ex.getResponseHeaders().set("Content-Type", b.type());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(r.range));
        if (range.matches() && !(range.group(1) + range.group(2)).isEmpty()) {
            if (range.group(1).isEmpty()) {
                from = Math.max(0, d.length - Integer.parseInt(range.group(2)));
            } else {
                from = Integer.parseInt(range.group(1));
                if (!range.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(range.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + d.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
        }
        if (r.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, to - from + 1);
            ex.getResponseBody().write(d, from, to - from + 1);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        r.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        r.path = ex.getRequestURI().getPath().substring(1);
        r.range = ex.getRequestHeaders().getFirst("Range");
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), r);
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) continue;
            byte[] data = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, head).contains("filename=")) r.files.put(name.group(1), data);
            else r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> envelope(int status, String message, Object daten) {
        return m("status", status, "message", message, "Zeit", System.currentTimeMillis() / 1000, "daten", daten);
    }

    static Map<String, Object> ok(Object daten) { return envelope(200, "success", daten); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }
}

// Stand-in for the maker's cloud web server, which the program reaches through its own settings:
// HTTP_Client ("/ms:<url>") posts the playlist and stats, CloudSync (CLOUD_URL in
// data/config/cloud.properties) checks and uploads the song catalog, and the QR code on the singer
// screen opens the venue's claim page. It keeps what it is sent in memory, per venue.
// Run: java -cp <classes> stubs.web.CloudServerStub [port] [apiSecret]
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServerStub {

    private final HttpServer server;
    private final String secret;
    /** venue -> last playlist post, last stats post, catalog upload. */
    final Map<String, JSONObject> playlists = new ConcurrentHashMap<>();
    final Map<String, JSONObject> stats = new ConcurrentHashMap<>();
    final Map<String, JSONObject> catalogs = new ConcurrentHashMap<>();

    public CloudServerStub(int port, String secret) throws IOException {
        this.secret = secret == null ? "" : secret;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/playlist", ex -> store(ex, playlists));
        server.createContext("/api/stats", ex -> store(ex, stats));
        server.createContext("/api/catalog", this::catalog);
        server.createContext("/claim", this::claim);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private boolean allowed(HttpExchange ex) throws IOException {
        if (secret.isEmpty() || secret.equals(ex.getRequestHeaders().getFirst("X-QUP-Secret"))) return true;
        send(ex, 403, "text/plain", "bad secret");
        return false;
    }

    private void store(HttpExchange ex, Map<String, JSONObject> into) throws IOException {
        if (!allowed(ex)) return;
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "POST only"); return; }
        JSONObject o = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        into.put(o.optString("venue", ""), o);
        send(ex, 200, "text/plain", "OK");
    }

    private void catalog(HttpExchange ex) throws IOException {
        if (!allowed(ex)) return;
        String venue = query(ex, "venue");
        if (ex.getRequestURI().getPath().endsWith("/version")) {
            JSONObject c = catalogs.get(venue);
            send(ex, 200, "text/plain", c == null ? "" : c.optString("version", ""));
        } else if ("POST".equals(ex.getRequestMethod())) {
            catalogs.put(venue, new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            send(ex, 200, "text/plain", "OK");
        } else {
            JSONObject c = catalogs.get(venue);
            send(ex, c == null ? 404 : 200, "application/json", c == null ? "{}" : c.toString());
        }
    }

    // The venue's page a singer's phone opens from the QR code: what is being sung and what is next.
    private void claim(HttpExchange ex) throws IOException {
        String venue = query(ex, "venue");
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><body><h1>" + esc(venue) + "</h1><ol>");
        JSONObject p = playlists.get(venue);
        if (p != null) {
            JSONArray a = p.optJSONArray("playlist");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                s.append("<li>").append(esc(e.optString("singer"))).append(" - ").append(esc(e.optString("title"))).append("</li>");
            }
        }
        send(ex, 200, "text/html; charset=UTF-8", s.append("</ol></body></html>").toString());
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServerStub s = new CloudServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "");
        System.out.println("cloud web server stand-in on http://localhost:" + s.port());
    }
}

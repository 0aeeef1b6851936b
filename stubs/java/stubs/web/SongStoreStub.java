// Stand-in for the maker's song store (the Tricerasoft store): the catalogue's LINK of a song
// (table triceradb) points at http://localhost:<port>/song/<trackcode>, where
// TricerasoftProcessor.downloadSong fetches the purchased song. The stand-in answers
// 402 Payment Required (unpaid) unless a test's own call to markPaid(trackcode) settled it;
// songs are the bytes a test registered with addSong.
// Run: java -cp <classes> stubs.web.SongStoreStub [port]
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SongStoreStub {

    private final HttpServer server;
    private final Map<String, byte[]> songs = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    public SongStoreStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/song/", this::song);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addSong(String trackcode, byte[] file) {
        songs.put(trackcode, file);
    }

    /** Only a test's own call settles a purchase. */
    public void markPaid(String trackcode) {
        paid.add(trackcode);
    }

    private void song(HttpExchange ex) throws IOException {
        String trackcode = ex.getRequestURI().getPath().substring("/song/".length());
        byte[] file = songs.get(trackcode);
        if (file == null) {
            CloudServerStub.send(ex, 404, "text/plain", "no such song");
        } else if (!paid.contains(trackcode)) {
            CloudServerStub.send(ex, 402, "text/plain", "unpaid");
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(file);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        SongStoreStub s = new SongStoreStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("song store stand-in on http://localhost:" + s.port() + "/song/<trackcode>");
    }
}

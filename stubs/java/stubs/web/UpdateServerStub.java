// Stand-in for the maker's update server (updates.example), which the program asks at start when
// "Check for new versions" is on, through UPDATE_URL in data/config/gui/UpdateChecker.properties
// (set it to http://localhost:<port>/latest). The stand-in answers /latest with a version
// descriptor in Properties text built only from its command line, and logs each request.
// Run: java -cp <classes> stubs.web.UpdateServerStub <port> <version> [date] [critical] [downloadPageUrl] [note ...]
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

public class UpdateServerStub {

    private final HttpServer server;
    private final Properties descriptor = new Properties();

    public UpdateServerStub(int port, String[] fields) throws IOException {
        String[] keys = { "version", "date", "critical", "downloadPageUrl" };
        for (int i = 0; i < fields.length; i++) {
            descriptor.setProperty(i < keys.length ? keys[i] : "notes." + (i - keys.length + 1), fields[i]);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/latest", this::latest);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void latest(HttpExchange ex) throws IOException {
        System.out.println("[UpdateServerStub] " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + " from " + ex.getRemoteAddress() + ": version " + descriptor.getProperty("version"));
        // Stored to bytes, so anything past Latin-1 goes out as a backslash-u escape and the text is ASCII.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        descriptor.store(b, null);
        CloudServerStub.send(ex, 200, "text/plain", b.toString());
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: UpdateServerStub <port> <version> [date] [critical] [downloadPageUrl] [note ...]");
            return;
        }
        String[] fields = new String[args.length - 1];
        System.arraycopy(args, 1, fields, 0, fields.length);
        UpdateServerStub s = new UpdateServerStub(Integer.parseInt(args[0]), fields);
        System.out.println("update server stand-in on http://localhost:" + s.port() + "/latest");
    }
}

/*
 * Checks UpdateChecker.newerVersion against a local HTTP server that serves a given descriptor at
 * /latest. A higher version must come back with its date, critical flag, download page and
 * numbered notes in order; the build's own version must give null.
 */
package DrabeRel.Update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.BuildInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The start's update check: a newer version from the update server says "show", the same one does not. */
class UpdateCheckerTest {

    /**
     * Serves the descriptor as ISO-8859-1 bytes on a free port and stops the server in finally,
     * even when the check throws.
     */
    private static UpdateInfo check(String descriptor) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/latest", ex -> {
            byte[] b = descriptor.getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        try {
            return UpdateChecker.newerVersion("http://localhost:" + server.getAddress().getPort() + "/latest");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void newerVersionShowsWithItsFields() throws Exception {
        // notes.1 and notes.2 come back as a list in their number order.
        UpdateInfo info = check("version=99.0.0\ndate=2027-01-02\ncritical=true\n"
                + "downloadPageUrl=http://localhost/dl\nnotes.1=Faster start\nnotes.2=New skins\n");
        assertEquals("99.0.0", info.version);
        assertEquals("2027-01-02", info.date);
        assertTrue(info.critical);
        assertEquals("http://localhost/dl", info.downloadPageUrl);
        assertEquals(java.util.List.of("Faster start", "New skins"), info.notes);
    }

    @Test
    void sameVersionDoesNotShow() throws Exception {
        // Same version as this build, so no update info.
        assertNull(check("version=" + BuildInfo.version + "\n"));
    }
}

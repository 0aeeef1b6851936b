package ElnoRa.HTTP;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Config.NetworkConfigPane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Remote access through the relay (CloudConfigPane RELAY_* settings): the
 * program keeps a connection open to the relay, asking to be handed the next
 * outside request (POST /domain, Upgrade: PTTH/1.0). When the relay answers
 * 101 Switching Protocols, the connection carries that request, which is passed
 * to the local page server and the answer sent back. 204 means no request came
 * in time and 307 names another relay to ask. The constructor runs until the
 * relay is turned off.
 */
public class Yaler {

    public Yaler() {
        // May be replaced by a 307 redirect; a failure brings both back to the settings.
        String host = CloudConfigPane.RELAY_HOST;
        int port = CloudConfigPane.RELAY_PORT;
        // The settings are read every round, so turning the relay off ends the loop after the
        // current connection.
        while (CloudConfigPane.RELAY_ENABLED && !CloudConfigPane.RELAY_HOST.isEmpty()) {
            Socket relay = null;
            try {
                relay = new Socket(host, port);
                OutputStream out = relay.getOutputStream();
                out.write(("POST /" + CloudConfigPane.RELAY_DOMAIN + " HTTP/1.1\r\n"
                        + "Upgrade: PTTH/1.0\r\nConnection: Upgrade\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                InputStream in = relay.getInputStream();
                String status = readLine(in);
                String location = null;
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("location:")) {
                        // "location:" is 9 characters long.
                        location = line.substring(9).trim();
                    }
                }
                // In "HTTP/1.1 101 Switching Protocols" the code is characters 9 to 11. A shorter
                // line counts as 0 and gets the 5 s pause; non-digits throw and go to the catch
                // below.
                int code = (status == null || status.length() < 12) ? 0 : Integer.parseInt(status.substring(9, 12));
                if (code == 101) {
                    final Socket s = relay;
                    // Clearing relay keeps the finally block from closing a socket the forwarding
                    // thread now owns.
                    relay = null;
                    Thread t = new Thread(() -> forward(s), "Yaler-Request");
                    t.setDaemon(true);
                    t.start();
                } else if (code == 307 && location != null) {
                    URI u = URI.create(location);
                    host = u.getHost();
                    // A redirect with no port uses 80; the next round connects there with no
                    // pause.
                    port = u.getPort() > 0 ? u.getPort() : 80;
                } else if (code != 204) {
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                System.out.println("[Yaler] relay " + host + ":" + port + " failed: " + e);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    return;
                }
                // After an error the next try goes back to the configured relay, dropping any
                // redirect.
                host = CloudConfigPane.RELAY_HOST;
                port = CloudConfigPane.RELAY_PORT;
            } finally {
                if (relay != null) {
                    try {
                        relay.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    // Passes the request on the relay connection to the local page server and the answer back.
    private static void forward(Socket relay) {
        String p = NetworkConfigPane.HTTP_PORT;
        // An empty port setting means 80.
        int localPort = (p == null || p.isEmpty()) ? 80 : Integer.parseInt(p.trim());
        try (Socket r = relay; Socket local = new Socket("localhost", localPort)) {
            // The request is copied up on its own thread while this one copies the answer back.
            // When the answer ends, both sockets close, which also ends the upward copy.
            Thread up = new Thread(() -> {
                try {
                    r.getInputStream().transferTo(local.getOutputStream());
                } catch (IOException ignored) {
                }
            }, "Yaler-Request-Up");
            up.setDaemon(true);
            up.start();
            local.getInputStream().transferTo(r.getOutputStream());
        } catch (IOException e) {
            System.out.println("[Yaler] forwarding failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // One byte at a time, so nothing past the header lines is buffered away from the stream
        // the forwarding thread reads later.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        // null only at end of stream with nothing read; a last line without '\n' is still
        // returned, and every '\r' is dropped.
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}

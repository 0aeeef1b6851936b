package ElnoRa.HTTP;

import DrabeRel.Main;

import ElnoRa.HTTPS.HTTPSServer;
import ElnoRa.HTTPS.NanoHTTPSD;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * The web server on the Network settings' port: the playlist pages /left,
 * /rotation and /kcombo, and everything the kiosk server answers (requests,
 * catalog zips, photos, the files in www). A page waits on /update?since=N;
 * the request is answered as soon as broadcast() says the playlist or rotation
 * changed.
 */
public class HTTPServer extends HTTPSServer {

    private static final Object changeLock = new Object();
    /**
     * Guarded by changeLock. A page sends back the last count it received as since.
     */
    private static long changeCount = 0;
    private static final long UPDATE_WAIT_MS = 25000;

    public HTTPServer(int port, Main main) throws IOException {
        super(port, main);
    }

    /** Tells every waiting page that the playlist or rotation changed. */
    public static void broadcast() {
        synchronized (changeLock) {
            changeCount++;
            changeLock.notifyAll();
        }
    }

    @Override
    public NanoHTTPSD.Response serve(String uri, String method, Properties header, Properties parms, Socket socket) {
        // The whole path must match, in any case: "/Rotation" matches, "/rotation/x" does not. The
        // name is passed on as sent.
        if (uri.matches("(?i)/(left|rotation|kcombo)")) {
            return new NanoHTTPSD.Response(HTTP_OK, MIME_HTML, playList(uri.substring(1)));
        }
        if (uri.equalsIgnoreCase("/update")) {
            return new NanoHTTPSD.Response(HTTP_OK, MIME_PLAINTEXT, String.valueOf(waitForChange(parms.getProperty("since"))));
        }
        return super.serve(uri, method, header, parms, socket);
    }

    // Returns the change count once it differs from the one the page has, or after the wait.
    private long waitForChange(String since) {
        long seen;
        try {
            seen = Long.parseLong(since);
        } catch (Exception e) {
            // A missing or non-numeric since skips the wait, so a new page gets the current count
            // at once.
            seen = -1;
        }
        synchronized (changeLock) {
            // A page is answered at least every 25 s even with no change; it then gets back the
            // same count it sent.
            long end = System.currentTimeMillis() + UPDATE_WAIT_MS;
            // The loop absorbs early wake-ups and leaves as soon as the count has moved, by one or
            // by several.
            while (seen >= 0 && changeCount == seen) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    // wait releases changeLock, so broadcast() can get in while pages are waiting.
                    changeLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return changeCount;
        }
    }
}

/*
 * Pushes the song list to the cloud service only when it has changed. syncCatalog serializes every
 * song to a JSON array and takes the SHA-256 of that text as a version. It then asks the server
 * for its stored version and posts the array with the version only on a mismatch. Each step is
 * reported to an optional listener, and any failure ends the sync as FAILED.
 */
package DrabeRel.Cloud;

import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.HTTP_Client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the song catalog to the cloud service (CloudConfigPane settings),
 * so singers can browse it from their phones. The upload is skipped when the
 * cloud already has this version of the catalog.
 */
public class CloudSync {

    public enum SyncState { CHECKING, UPLOADING, COMPLETE, FAILED }

    /** One step of a sync, as shown by the media library's indicator. */
    public static class SyncProgress {
        public final SyncState state;

        public SyncProgress(SyncState state) {
            this.state = state;
        }
    }

    /** Told of every step of a sync; may be called off the EDT. */
    public static volatile Consumer<SyncProgress> syncProgressListener;

    private static void report(SyncState state) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call cannot cause a NullPointerException.
        Consumer<SyncProgress> l = syncProgressListener;
        if (l != null) {
            l.accept(new SyncProgress(state));
        }
    }

    /** Sends the catalog when the cloud's copy differs. Returns false when the sync failed. */
    public synchronized boolean syncCatalog() {
        // A disabled service or an empty URL counts as success, and no progress is reported.
        if (!CloudConfigPane.CLOUD_ENABLED || CloudConfigPane.CLOUD_URL.isEmpty()) {
            return true; // cloud service not used
        }
        report(SyncState.CHECKING);
        try {
            List<Song> songs = Main.fp.dbm.mdb.getSongDatabase();
            JSONArray a = new JSONArray();
            for (Song s : songs) {
                JSONObject o = new JSONObject();
                o.put("hash", s.getSongHash());
                // A null artist, title or CD id is written as an empty string, so each entry keeps
                // those keys.
                o.put("artist", s.getArtistName() == null ? "" : s.getArtistName());
                o.put("title", s.getSongTitle() == null ? "" : s.getSongTitle());
                o.put("cdid", s.getCDID() == null ? "" : s.getCDID());
                o.put("length", s.getSongLength());
                a.put(o);
            }
            String body = a.toString();
            // The version depends on song order as well as content: the same songs in another
            // order give a different digest and cause an upload.
            String version = digest(body);

            String venue = "?venue=" + URLEncoder.encode(CloudConfigPane.VENUE_ID, "UTF-8");
            HttpURLConnection c = open("/api/catalog/version" + venue, "GET");
            // Trimmed so that a trailing newline in the reply does not force an upload.
            String remote = read(c).trim();
            if (version.equals(remote)) {
                report(SyncState.COMPLETE);
                return true;
            }

            report(SyncState.UPLOADING);
            JSONObject upload = new JSONObject();
            upload.put("version", version);
            upload.put("songs", a);
            // The same venue parameter is reused, so both requests address the same venue.
            c = open("/api/catalog" + venue, "POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(upload.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The reply is read only to check its status; a non-2xx answer throws and the sync
            // ends as FAILED.
            read(c);
            report(SyncState.COMPLETE);
            return true;
        } catch (Exception e) {
            System.out.println("[CloudSync] catalog sync failed: " + e);
            report(SyncState.FAILED);
            return false;
        }
    }

    private static HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(CloudConfigPane.CLOUD_URL + path).openConnection();
        // Waits up to 10 s to connect and 60 s for each read. The secret header goes on every
        // request.
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        c.setRequestMethod(method);
        c.setRequestProperty("X-QUP-Secret", HTTP_Client.API_SECRET);
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // Any 2xx passes: 200 and 204 give 2, while 304 gives 3 and 404 gives 4, and both of those
        // throw.
        if (code / 100 != 2) {
            throw new IOException("cloud server answered " + code);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String digest(String body) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            // %02x writes each byte as two lowercase hex digits, and the byte -1 as "ff", so the
            // version is always 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

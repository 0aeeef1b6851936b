package DrabeRel.Utils;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Playlist.PlaylistEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the cloud web server: posts the current playlist and the server
 * stats as JSON. The address is the program's "/ms:" setting.
 */
public class HTTP_Client {

    /** Sent as X-QUP-Secret with every request; comes from the Cloud settings and is empty by default. */
    public static String API_SECRET = "";

    private final String baseUrl;

    /**
     * address must not be null.
     */
    public HTTP_Client(String address) {
        // a bare host name means the secure web server
        baseUrl = address.contains("://") ? address : "https://" + address;
    }

    /** Posts the songs still to be sung, the song sung last and the session state. */
    public void updateWebServerPlaylist(List<PlaylistEntry> playlist, int queuesLeft, boolean sessionClosed, boolean karaokePlaying, PlaylistEntry last) throws IOException {
        JSONArray songs = new JSONArray();
        // Only songs not yet played are listed. The last one sung goes separately as lastPlayed,
        // which is left out entirely when last is null.
        for (PlaylistEntry e : playlist) {
            if (!e.played) {
                songs.put(entry(e));
            }
        }
        JSONObject o = new JSONObject();
        o.put("venue", CloudConfigPane.VENUE_ID);
        o.put("queuesLeft", queuesLeft);
        o.put("sessionClosed", sessionClosed);
        o.put("karaokePlaying", karaokePlaying);
        if (last != null) {
            o.put("lastPlayed", entry(last));
        }
        o.put("playlist", songs);
        post("/api/playlist", o);
    }

    /** Posts the number of singers in the rotation. */
    public void updateStats(int rotationSize) throws IOException {
        JSONObject o = new JSONObject();
        o.put("venue", CloudConfigPane.VENUE_ID);
        o.put("rotationSize", rotationSize);
        post("/api/stats", o);
    }

    private static JSONObject entry(PlaylistEntry e) {
        JSONObject o = new JSONObject();
        // org.json drops a key put with null, so a missing field is sent as "" and every entry
        // keeps all three keys.
        o.put("singer", e.karaokeSingerName == null ? "" : e.karaokeSingerName);
        o.put("title", e.songTitle == null ? "" : e.songTitle);
        o.put("artist", e.songArtist == null ? "" : e.songArtist);
        return o;
    }

    private void post(String path, JSONObject body) throws IOException {
        // A malformed address shows up here as MalformedURLException, which is an IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // 10 s to connect and 10 s per read, so a silent server fails the call instead of holding
        // the caller.
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Read on every request, so a changed API_SECRET applies from the next post.
        c.setRequestProperty("X-QUP-Secret", API_SECRET);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Any answer outside 200-299 becomes an IOException naming the path.
        if (code / 100 != 2) {
            throw new IOException("Cloud web server answered " + code + " to " + path);
        }
        try (InputStream in = c.getInputStream()) {
            // The reply is read to the end and discarded; its content is not used.
            in.readAllBytes();
        }
    }
}

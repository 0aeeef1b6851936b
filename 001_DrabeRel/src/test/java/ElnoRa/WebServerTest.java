/*
 * Starts one HTTP server on a free localhost port for the whole class and drives it through real
 * HTTP requests. The server is wired to a database holding one song and to rotation, playlist and
 * enqueue engines. Tests share that state, so songs queued by one test stay in the playlist for
 * the others, and each test uses its own singer name. Some tests start local stubs for a relay, a
 * cloud server and a photo host, and point static config fields at them.
 */
package ElnoRa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Config.NetworkConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.HTTP_Client;
import ElnoRa.HTTP.HTTPServer;
import ElnoRa.HTTP.Yaler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.web.CloudServerStub;
import stubs.web.PhotoHostStub;
import stubs.web.YalerRelayStub;

/** The web server (kiosk requests and playlist pages), through HTTP on a free localhost port. */
class WebServerTest {

    static DatabaseManager dbm;
    static PlaylistEngine pe;
    static int port;
    /**
     * Forty hex characters, the shape of a SHA-1 song hash; kiosk requests refer to the song by
     * this value.
     */
    static final String SONG = "0123456789abcdef0123456789abcdef01234567";

    @BeforeAll
    static void start() throws Exception {
        // Set before any engine is built, so the database and saved state go to a fresh temporary
        // directory.
        System.setProperty("qup.dataHome", Files.createTempDirectory("qup-web").toString());
        dbm = new DatabaseManager();
        Song s = new Song();
        s.setArtistName("Test Artist");
        s.setSongTitle("Test Song");
        s.setSongPath("/tmp");
        s.setSongFilename("test-song.zip");
        s.setCDID("TS-01");
        s.setSongHash(SONG);
        s.setSongLength(180);
        dbm.mdb.addSongEntry(s);

        // The engines register with each other in both directions before the enqueue engine, which
        // takes all three plus the database, is built.
        RotationEngine re = new RotationEngine(false, null);
        pe = new PlaylistEngine();
        pe.registerRotationEngine(re);
        pe.registerDatabaseManager(dbm);
        re.registerPlaylistEngine(pe);
        re.registerDatabaseManager(dbm);
        EnqueueEngine ee = new EnqueueEngine(re, pe, dbm);

        // The chosen port is stored in the same expression so the helpers can build URLs; the
        // server object itself is not kept, and the tests reach it only by HTTP and the static
        // broadcast.
        HTTPServer http = new HTTPServer(port = freePort(), null);
        http.registerDatabaseManager(dbm);
        http.registerRotationEngine(re);
        http.registerPlaylistEngine(pe);
        http.registerEnqueueEngine(ee);
    }

    /**
     * Binding port 0 lets the operating system pick a free port; closing the socket releases that
     * port for the server.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String get(String path) throws IOException {
        return fetch("http://localhost:" + port + path);
    }

    static String fetch(String url) throws IOException {
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setReadTimeout(30000);
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(200, c.getResponseCode(), url);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A singer's kiosk request for a song; returns the server's decoded reply. */
    static String enqueue(String singer, String songHash) throws IOException {
        // The singer name and hash go into the query unencoded, so they must be URL-safe; the
        // reply is URL-decoded before it is matched.
        return URLDecoder.decode(get("/karaoke.txt?ENQUEUE=1&SINGERNAME=" + singer + "&SONGHASH=" + songHash), StandardCharsets.UTF_8);
    }

    @Test
    void enqueueRequestQueuesTheSongForThatSinger() throws Exception {
        assertTrue(enqueue("Alice", SONG).startsWith("[STATUS]=SUCCESS[MESSAGE]=SONGQUEUED"));
        boolean queued = false;
        // Scans the whole playlist because other tests may have queued songs too; the |= keeps a
        // match once found.
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            queued |= "Alice".equals(e.karaokeSingerName) && SONG.equals(e.songHash) && !e.played;
        }
        assertTrue(queued);
    }

    @Test
    void playlistDumpListsTheQueuedSong() throws Exception {
        enqueue("Bob", SONG);
        String dump = URLDecoder.decode(get("/karaoke.txt?QUERY=DUMPPLAYLIST"), StandardCharsets.UTF_8);
        // Entries are listed as singer, a dash, then the song title.
        assertTrue(dump.contains("[PLENTRY]=Bob - Test Song"), dump);
    }

    @Test
    void kioskCatalogZipListsTheLibrary() throws Exception {
        // Only the first zip entry is read, and the library listing must be in it.
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(fetchBytes("http://localhost:" + port + "/temp/songdatabase.zip")))) {
            z.getNextEntry();
            assertTrue(new String(z.readAllBytes(), StandardCharsets.UTF_8).contains("Test Song"));
        }
    }

    @Test
    void mobileStoreCatalogZipIsServed() throws Exception {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(fetchBytes("http://localhost:" + port + "/temp/mobiletricerasoftdatabase.zip")))) {
            z.getNextEntry();
            // The mobile catalogue is read as JSON holding a song array.
            assertTrue(new String(z.readAllBytes(), StandardCharsets.UTF_8).contains("\"song\":["));
        }
    }

    @Test
    void unknownSongIsAnsweredWithTheEnqueueError() throws Exception {
        String reply = enqueue("Dave", "no-such-song");
        assertTrue(reply.startsWith("[STATUS]=FAIL[MESSAGE]=BADSONG"), reply);
    }

    @Test
    void partyModeSignInGivesANewSingerAHash() throws Exception {
        // matches() checks the whole reply, so a new name must get back only a 40-character
        // lower-case hash with no status wrapper.
        assertTrue(get("/karaoke.txt?AUTHNAMEPARTYMODE=Newcomer").matches("[0-9a-f]{40}"));
    }

    @Test
    void kcomboPageAndItsPlaylistAreServed() throws Exception {
        enqueue("Carol", SONG);
        // The kcombo page frames /left, and /left must list the singer just queued.
        assertTrue(get("/kcombo").contains("src=\"/left\""));
        assertTrue(get("/left").contains("Carol"));
    }

    @Test
    void broadcastWakesAWaitingPage() throws Exception {
        // The first reply is a marker; asking again with since set to it should hold until
        // something changes.
        String seen = get("/update");
        CompletableFuture<String> next = CompletableFuture.supplyAsync(() -> {
            try {
                return get("/update?since=" + seen);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Gives the waiting request time to reach the server, so the broadcast wakes it instead of
        // running before it arrives.
        Thread.sleep(300);
        HTTPServer.broadcast();
        // A changed reply shows the wake; the 5 s limit fails the test if the request never
        // returns.
        assertTrue(!seen.equals(next.get(5, TimeUnit.SECONDS)));
    }

    @Test
    void relayHandsAnOutsideRequestToTheWebServer() throws Exception {
        YalerRelayStub relay = new YalerRelayStub(0);
        // The relay client is pointed at the stub through these static fields, set before its
        // thread starts; the enabled flag is turned off again in finally for the other tests.
        NetworkConfigPane.HTTP_PORT = String.valueOf(port);
        CloudConfigPane.RELAY_HOST = "localhost";
        CloudConfigPane.RELAY_PORT = relay.port();
        CloudConfigPane.RELAY_DOMAIN = "venue";
        CloudConfigPane.RELAY_ENABLED = true;
        // A daemon thread, so the relay client cannot keep the JVM alive after the tests.
        Thread t = new Thread(() -> new Yaler(), "Yaler-Relay");
        t.setDaemon(true);
        t.start();
        try {
            // The request enters at the stub under the venue path and must come back with the
            // local server's kcombo page.
            assertTrue(fetch("http://localhost:" + relay.port() + "/venue/kcombo").contains("src=\"/left\""));
        } finally {
            CloudConfigPane.RELAY_ENABLED = false;
            relay.stop();
        }
    }

    @Test
    void queueIsPushedToTheCloudWebServer() throws Exception {
        CloudServerStub cloud = new CloudServerStub(0, "");
        try {
            enqueue("Erin", SONG);
            // Pushes the current playlist straight through the client, then reads it back from the
            // stub's claim endpoint with an empty venue.
            new HTTP_Client("http://localhost:" + cloud.port()).updateWebServerPlaylist(pe.getCurrentPlaylist(), 5, false, false, null);
            assertTrue(fetch("http://localhost:" + cloud.port() + "/claim?venue=").contains("Erin - Test Song"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void kioskPhotoIsKeptServedAndSentToThePhotoHost() throws Exception {
        Path uploads = Files.createTempDirectory("qup-photos");
        PhotoHostStub host = new PhotoHostStub(0, uploads.toFile());
        CloudConfigPane.PHOTO_UPLOAD_URL = "http://localhost:" + host.port() + "/srvc/uploadphoto.php";
        // A few bytes that must come back unchanged from both the photo host and the server.
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFB, (byte) 0xFF, (byte) 0xD9};
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create("http://localhost:" + port + "/karaoke.txt").toURL().openConnection();
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                // The photo goes as Base64, then URL-encoded, because Base64 can hold + and /, and
                // a + in a form body would be read as a space.
                os.write(("UPLOADPHOTO=1&SINGERHASH=frank&PHOTO=" + URLEncoder.encode(Base64.getEncoder().encodeToString(jpg), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                assertEquals("[STATUS]=SUCCESS", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The host stub stores the upload under the singer hash as its file name, and the
            // server serves its own copy under /photos.
            assertArrayEquals(jpg, Files.readAllBytes(uploads.resolve("frank.jpg")));
            assertArrayEquals(jpg, fetchBytes("http://localhost:" + port + "/photos/frank.jpg"));
        } finally {
            host.stop();
        }
    }
}

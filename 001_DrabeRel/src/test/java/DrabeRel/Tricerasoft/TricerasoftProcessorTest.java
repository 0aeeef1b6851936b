/*
 * Runs a kiosk purchase against a store served on this machine. An in-memory zip with the song's
 * mp3 and cdg entries is served by a local HTTP server, and a triceradb row links the track code
 * to that URL. A first claim for the hash succeeds, a second singer's claim is refused while it is
 * pending, the download is started and polled until its status reports completion with the new
 * library song's hash, and a later claim comes back as a duplicate pointing at that hash.
 */
package DrabeRel.Tricerasoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Utils.Msg;

import FensaLix.JavaSoundPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** A kiosk buys a catalogue song: it is fetched from the store's link and lands in the library. */
class TricerasoftProcessorTest {

    @Test
    void aBoughtSongIsDownloadedIntoTheLibraryOnce() throws Exception {
        if (System.getProperty("qup.dataHome") == null)
            System.setProperty("qup.dataHome", Files.createTempDirectory("qup-karaoke").toString());
        // Both entries are empty; only their names matter for the library.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("Store Artist - Store Song.mp3"));
            z.putNextEntry(new ZipEntry("Store Artist - Store Song.cdg"));
        }
        // The store's download link, served on this machine.
        HttpServer store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Port 0 let the system pick a free port; the handler sends the zip bytes with their exact
        // length.
        store.createContext("/songs/TC-9.zip", ex -> {
            ex.sendResponseHeaders(200, zip.size());
            ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        store.start();
        DatabaseManager dbm = new DatabaseManager();
        // LINK is built from the server's real port, and HASH is what the processors below claim
        // by.
        try (PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(
                "insert into triceradb (PRICE, TRACKCODE, ARTIST, TITLE, LINK, FORMAT, HASH) values (?,?,?,?,?,?,?)")) {
            ps.setString(1, "1.99");
            ps.setString(2, "TC-9");
            ps.setString(3, "Store Artist");
            ps.setString(4, "Store Song");
            ps.setString(5, "http://localhost:" + store.getAddress().getPort() + "/songs/TC-9.zip");
            ps.setString(6, "ZIP");
            ps.setString(7, "tc9-hash");
            ps.executeUpdate();
        }
        FilelistPane fp = new FilelistPane(new RotationEngine(false, null), null);
        fp.registerDatabaseManager(dbm);
        fp.registerBassPlayer(new JavaSoundPlayer(null, null));

        TricerasoftProcessor tsp = new TricerasoftProcessor(fp, "kiosk-singer", "tc9-hash", "req-1");
        Msg claim = tsp.claimCredit();
        assertTrue(claim.status, claim.message);
        // While the first claim is pending, another singer's claim for the same hash is refused
        // with this message.
        assertEquals("purchasealreadyqueued",
                new TricerasoftProcessor(fp, "other-singer", "tc9-hash", "req-2").claimCredit().message);
        // The claim's message serves as the download id here and in the status polls.
        tsp.downloadSong(claim.message, claim.uri);
        String status = "";
        // Polls every 100 ms, at most 100 times, so about 10 seconds before giving up with the
        // last status.
        for (int i = 0; i < 100 && !status.contains("Download complete"); i++) {
            Thread.sleep(100);
            status = dbm.tdb.tdsl.checkStatusOfTriceraDownload(claim.message).message;
        }
        store.stop(0);
        // The downloaded song is found by its track code; its hash must end the status string.
        String songHash = dbm.mdb.getSongByTricerasoftTrackcode("TC-9").getSongHash();
        assertEquals("[STATUS]=SUCCESS[MESSAGE]=Download complete[HASH]=" + songHash, status);
        // After the download the song is already in the library, so a new claim returns
        // "duplicate" with the song's hash as uri.
        Msg again = new TricerasoftProcessor(fp, "kiosk-singer", "tc9-hash", "req-3").claimCredit();
        assertEquals("duplicate", again.message);
        assertEquals(songHash, again.uri);
    }
}

package DrabeRel.Tricerasoft;

import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Database.TriceraDatabase;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One kiosk purchase from the Tricerasoft song store (an outside service): claimCredit() checks
 * the song is neither owned nor already being bought and queues the purchase; downloadSong()
 * fetches the song from the catalogue's link in the background, adds it to the library and
 * charges the singer once it is there. Kiosks poll the state through TriceraDatabase.tdsl.
 */
public class TricerasoftProcessor {

    public Logger logger = Main.tricerasoftLogger != null ? Main.tricerasoftLogger
            : Logger.getLogger(TricerasoftProcessor.class.getName());

    private final FilelistPane fp;
    private final String singerHash;
    private final String songHash;
    private final String requestHash;
    private TricerasoftSong tcs;
    private TriceraDatabase.DownloadStatusList.Download download;

    /**
     * Called once per kiosk request; claimCredit() must succeed before downloadSong(), which uses
     * the tcs and download it sets.
     */
    public TricerasoftProcessor(FilelistPane fp, String singerHash, String songHash, String requestHash) {
        this.fp = fp;
        this.singerHash = singerHash;
        this.songHash = songHash;
        this.requestHash = requestHash;
    }

    /**
     * Status true: message is the download hash the kiosk polls, uri the store link. Status
     * false: message "duplicate" (uri = the library song's hash), "purchasealreadyqueued", or why.
     */
    public Msg claimCredit() {
        Msg msg = new Msg();
        tcs = fp.dbm.tdb.getSongByHash(songHash);
        if (tcs == null) {
            msg.message = "SONGNOTINCATALOGUE";
            return msg;
        }
        Song owned = fp.dbm.mdb.getSongByTricerasoftTrackcode(tcs.trackcode);
        if (owned != null) {
            msg.message = "duplicate";
            msg.uri = owned.getSongHash();
            return msg;
        }
        // Checked and queued under the list's lock, so two kiosks cannot both buy the same song.
        synchronized (fp.dbm.tdb.tdsl) {
            if (fp.dbm.tdb.tdsl.isQueued(tcs.trackcode)) {
                msg.message = "purchasealreadyqueued";
                return msg;
            }
            try {
                // System.nanoTime() makes the hash differ even when the same singer, song and
                // request claim twice.
                String downloadHash = Hash.SHA1(songHash + singerHash + requestHash + System.nanoTime());
                download = fp.dbm.tdb.tdsl.add(downloadHash, tcs.trackcode, singerHash);
                msg.status = true;
                msg.message = downloadHash;
                msg.uri = tcs.link;
            } catch (Exception e) {
                msg.message = "HASHERROR";
            }
        }
        return msg;
    }

    /** Downloads the claimed song from {@code uri} on a background thread. */
    public void downloadSong(String downloadHash, String uri) {
        // Only after claimCredit() returned status true; the thread relies on the download and tcs
        // set there.
        new Thread(() -> {
            download.state = "DOWNLOADING";
            int connectTimeout = positiveInt(TriceraConfigPane.TRICERA_CONNECT_TIMEOUT, 30);
            int readTimeout = positiveInt(TriceraConfigPane.TRICERA_READ_TIMEOUT, 30);
            int tries = positiveInt(TriceraConfigPane.TRICERA_MAX_RETRIES, 1);
            File dir = Main.appFile("data/tricerasoft");
            dir.mkdirs();
            // Characters not allowed in Windows file names become "_", so "AC/DC - Thunder" is
            // saved as "AC_DC - Thunder".
            String name = (tcs.artist + " - " + tcs.title).replaceAll("[\\\\/:*?\"<>|]", "_");
            // Format "MP3" gives ".mp3"; no format gives ".zip".
            File f = new File(dir, name + "." + (tcs.format != null && !tcs.format.isEmpty() ? tcs.format.toLowerCase() : "zip"));
            String error = "Download failed";
            boolean fetched = false;
            // Stops at the first good copy; tries is at least 1, and a non-200 answer also uses up
            // a try, with no pause between tries.
            for (int i = 0; i < tries && !fetched; i++) {
                try {
                    HttpURLConnection c = (HttpURLConnection) URI.create(uri).toURL().openConnection();
                    // Settings are in seconds: 30 becomes 30000 ms.
                    c.setConnectTimeout(connectTimeout * 1000);
                    c.setReadTimeout(readTimeout * 1000);
                    if (c.getResponseCode() != 200) {
                        error = "Store answered " + c.getResponseCode();
                        continue;
                    }
                    try (InputStream in = c.getInputStream()) {
                        // Overwrites a same-named file left by an earlier try or an earlier song.
                        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    fetched = true;
                } catch (Exception e) {
                    error = "Download failed: " + e.getMessage();
                    logger.log(Level.WARNING, "Tricerasoft download " + downloadHash + " try " + (i + 1), e);
                }
            }
            if (!fetched) {
                fail(error);
                return;
            }
            // The singer is charged only once the song is in the library.
            Msg added = fp.addTricerasoftSong(f, tcs.trackcode);
            if (!added.status) {
                fail("The song could not be added to the library");
                return;
            }
            int price = fp.dbm.tdb.getTotalPrice(tcs.price);
            // No debit in party mode, or when paid play or debiting is off. A refused debit is
            // only logged; the download still completes.
            if (KioskConfigPane.USE_PAID_SYSTEM && TriceraConfigPane.DEBIT_CUSTOMERS && !KioskConfigPane.PARTY_MODE) {
                if (fp.dbm.sdb.debitSongPurchase(singerHash, price)) {
                    Main.accounting.addTotalSongPurchaseCreditsUsed(price);
                } else {
                    logger.warning("Could not take " + price + " credits from " + singerHash + " for " + tcs.trackcode);
                }
            }
            // What the store charged, without the venue's adder.
            Main.accounting.addTotalSongPurchaseCostSpent(positiveInt(tcs.price.replaceAll("\\.", ""), 0));
            download.songHash = added.uri;
            download.state = "COMPLETE";
            logger.info("Tricerasoft download " + downloadHash + " complete: " + f);
        }, "Tricerasoft-Download").start();
    }

    private void fail(String message) {
        download.message = message;
        download.state = "FAILED";
        logger.severe("Tricerasoft download " + download.downloadHash + ": " + message);
    }

    /** Positive whole number in s, else fallback. */
    private static int positiveInt(String s, int fallback) {
        try {
            // Blank, zero, negative, null or non-numeric input all give the fallback.
            int v = Integer.parseInt(s.trim());
            return v < 1 ? fallback : v;
        } catch (Exception e) {
            return fallback;
        }
    }
}

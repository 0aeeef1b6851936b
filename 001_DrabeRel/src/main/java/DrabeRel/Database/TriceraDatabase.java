/*
 * Reads the song store catalogue from one SQL table over a shared JDBC connection and publishes it
 * to the kiosks as two zip files, and tracks the store downloads of the session in memory.
 * verifyDatabase creates the table if needed; getSongDatabase and getSongByHash turn rows into
 * song objects through readSong. createExternalDatabase reads every row, prices each one with
 * getTotalPrice, builds a text and a JSON listing, writes both zips and then records the date and
 * version in a status file that getTricerasoftDatabaseStatus reads back. DownloadStatusList is a
 * synchronized, insertion-ordered map of downloads that the kiosks poll.
 */
package DrabeRel.Database;

import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Main;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Tricerasoft song store's catalogue (table triceradb) and the list of store downloads in
 * progress (tdsl). The catalogue is read here and published to the kiosks as
 * www/temp/tricerasoftdatabase.zip (text) and mobiletricerasoftdatabase.zip (json).
 */
public class TriceraDatabase {

    /**
     * The table name is joined into the SQL text, not bound as a parameter.
     */
    private static final String dbName = "triceradb";
    /**
     * Status file holding the date and version of the last published catalogue.
     */
    private static final String STATUS_FILE = "data/config/gui/TricerasoftDatabaseStatus.properties";

    /**
     * HASH is UNIQUE, so each hash names at most one row; prices and dates are stored as text.
     */
    private static final String createTriceraDatabaseStatement
            = "create table if not exists " + dbName + " ("
            + "    ID            INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "    PRICE         VARCHAR(16), "
            + "    MANUFACTURER  VARCHAR(60), "
            + "    TRACKCODE     VARCHAR(48), "
            + "    ARTIST        VARCHAR(200), "
            + "    TITLE         VARCHAR(200), "
            + "    LINK          VARCHAR(255), "
            + "    GENRE         VARCHAR(30), "
            + "    FORMAT        VARCHAR(16), "
            + "    RELEASEDATE   VARCHAR(30), "
            + "    HASH          VARCHAR(40) UNIQUE"
            + ")";

    /**
     * Supplied from outside and never closed here; each statement and result set is closed by
     * try-with-resources.
     */
    Connection conn = null;

    /** Store downloads of this session, by download hash. */
    public final DownloadStatusList tdsl = new DownloadStatusList();

    public TriceraDatabase(Connection conn) {
        this.conn = conn;
    }

    /**
     * Safe to call repeatedly because of "if not exists"; returns true whether or not the table
     * was already there, and false after printing an SQL error.
     */
    public boolean verifyDatabase() {
        try (Statement st = conn.createStatement()) {
            st.execute(createTriceraDatabaseStatement);
            return true;
        } catch (SQLException sqle) {
            DatabaseManager.printSQLException(sqle);
            return false;
        }
    }

    /**
     * On an SQL error the rows read so far are returned, so the result can be partial or empty
     * rather than null.
     */
    public ArrayList<TricerasoftSong> getSongDatabase() {
        ArrayList<TricerasoftSong> sl = new ArrayList<TricerasoftSong>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select * from " + dbName + " order by ARTIST, TITLE")) {
            while (rs.next()) {
                sl.add(readSong(rs));
            }
        } catch (SQLException sqle) {
            DatabaseManager.printSQLException(sqle);
        }
        return sl;
    }

    public TricerasoftSong getSongByHash(String hash) {
        // The hash is bound as a parameter and must match exactly.
        try (PreparedStatement ps = conn.prepareStatement("select * from " + dbName + " where HASH = ?")) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; null when nothing matches.
                return rs.next() ? readSong(rs) : null;
            }
        } catch (SQLException sqle) {
            DatabaseManager.printSQLException(sqle);
            // null is also returned on an SQL error, the same as for no match.
            return null;
        }
    }

    /**
     * Reads the row the cursor is on; the caller must have called next() and got true.
     */
    private static TricerasoftSong readSong(ResultSet rs) throws SQLException {
        TricerasoftSong s = new TricerasoftSong();
        s.price = rs.getString("PRICE");
        s.manufacturer = rs.getString("MANUFACTURER");
        s.trackcode = rs.getString("TRACKCODE");
        s.artist = rs.getString("ARTIST");
        s.title = rs.getString("TITLE");
        s.link = rs.getString("LINK");
        s.genre = rs.getString("GENRE");
        s.format = rs.getString("FORMAT");
        s.releasedate = rs.getString("RELEASEDATE");
        s.hash = rs.getString("HASH");
        return s;
    }

    /**
     * Sell price in cents: the store price plus the venue's cost adder, both read the way the
     * kiosk config does ("1.99" is 199 cents).
     */
    public int getTotalPrice(String price) {
        // Example: price "1.99" gives 199 and adder "0.50" gives 50, total 249. An unreadable
        // store price counts as 0, so the song costs just the adder.
        return cents(price) + cents(TriceraConfigPane.COST_ADDER);
    }

    private static int cents(String s) {
        try {
            // Every dot is removed before parsing, so "1.99" becomes "199"; a null or non-numeric
            // string throws inside the try and gives 0.
            return Integer.parseInt(s.trim().replaceAll("\\.", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** "[LASTUPDATE]=..." and "[CURRENTVERSION]=..." of the last catalogue dump, or null if none. */
    public ArrayList<String> getTricerasoftDatabaseStatus() {
        File f = Main.appFile(STATUS_FILE);
        // null when no catalogue has ever been published.
        if (!f.exists()) {
            return null;
        }
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(f)) {
            prop.load(fis);
        } catch (IOException ex) {
            System.out.println("getTricerasoftDatabaseStatus io exception");
            // null also when the file cannot be read, the same as when it is missing.
            return null;
        }
        ArrayList<String> results = new ArrayList<String>();
        // Keys missing from the file are reported as "0".
        results.add("[LASTUPDATE]=" + prop.getProperty("LAST_UPDATE", "0"));
        results.add("[CURRENTVERSION]=" + prop.getProperty("CURRENT_VERSION", "0"));
        return results;
    }

    /** Writes the kiosk and mobile catalogue zips and records their version. */
    public boolean createExternalDatabase() {
        Date now = new Date();
        // The version is the millisecond time of the same instant the date shows, so both outputs
        // carry one consistent stamp.
        String version = Long.toString(now.getTime());
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        // An empty table still produces both files, with no songs and a count of 0.
        ArrayList<TricerasoftSong> sl = getSongDatabase();

        // Text format: a header line, then one line per song of [KEY]=value pairs.
        StringBuilder txt = new StringBuilder("[VERSION]=" + version + "[DATE]=" + date + "\n");
        // resultcount and TOTALSONGS both carry the song count, and COSTTOSING is copied from the
        // kiosk settings as it stands; every JSON value is a string.
        StringBuilder json = new StringBuilder("{\"resultcount\":\"" + sl.size() + "\",\"VERSION\":\"" + version
                + "\",\"DATE\":\"" + date + "\",\"COSTTOSING\":\"" + KioskConfigPane.COST_TO_SING
                + "\",\"TOTALSONGS\":\"" + sl.size() + "\",\"song\":[");
        for (int i = 0; i < sl.size(); i++) {
            TricerasoftSong s = sl.get(i);
            // Computed once per song, so the text and JSON listings always show the same price.
            int price = getTotalPrice(s.price);
            txt.append("[ARTIST]=").append(s.artist).append("[TITLE]=").append(s.title)
               .append("[CDID]=").append(s.trackcode).append("[HASH]=").append(s.hash)
               .append("[PRICE]=").append(price).append('\n');
            // A comma goes before every object except the first, which keeps the array valid.
            json.append(i >= 1 ? "," : "").append("{\"title\":\"").append(jsonEscape(s.title))
                .append("\",\"artist\":\"").append(jsonEscape(s.artist)).append("\",\"cdid\":\"").append(jsonEscape(s.trackcode))
                .append("\",\"price\":\"").append(price).append("\",\"tricerasoft\":\"true\",\"hash\":\"")
                .append(s.hash).append("\"}");
        }
        // Closes the song array and the outer object.
        json.append("]}");

        File tmp = Main.wwwTempDir();
        // The || stops at the first failure, so the JSON zip is skipped if the text zip fails; on
        // either failure the status file keeps the previous version.
        if (!writeZip(new File(tmp, "tricerasoftdatabase.zip"), "tricerasoftdatabase.txt", txt.toString())
                || !writeZip(new File(tmp, "mobiletricerasoftdatabase.zip"), "tricerasoftmobiledatabase.txt", json.toString())) {
            return false;
        }
        // Written only after both zips succeed, so the recorded version matches files that exist.
        Properties prop = new Properties();
        prop.setProperty("LAST_UPDATE", date);
        prop.setProperty("CURRENT_VERSION", version);
        File f = Main.appFile(STATUS_FILE);
        // Creates the config folder on first run.
        f.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            prop.store(fos, null);
        } catch (IOException ex) {
            System.out.println("setTricerasoftDatabaseStatus exception");
            return false;
        }
        return true;
    }

    static String jsonEscape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a zip with a single UTF-8 entry, replacing any file already there and creating its
     * folder first.
     */
    private static boolean writeZip(File zip, String entry, String text) {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            return true;
        } catch (IOException e) {
            System.out.println("dumpTricerasoftDatabase exception: " + e.getMessage());
            return false;
        }
    }

    /** Store downloads started this session and their state, polled by the kiosks. */
    public static class DownloadStatusList {

        /** One purchase: QUEUED, then DOWNLOADING, then COMPLETE (songHash set) or FAILED (message set). */
        public static class Download {
            /**
             * The identifying fields are final; only state, message and songHash change.
             */
            public final String downloadHash;
            public final String trackcode;
            public final String singerHash;
            /**
             * volatile, so a change made on one thread is seen by threads reading the fields
             * without the list's lock.
             */
            public volatile String state = "QUEUED";
            public volatile String message = "";
            public volatile String songHash = null;

            Download(String downloadHash, String trackcode, String singerHash) {
                this.downloadHash = downloadHash;
                this.trackcode = trackcode;
                this.singerHash = singerHash;
            }
        }

        /**
         * Insertion order fixes the numbering in getDownloadQueueList; nothing here removes
         * entries, so the map keeps every download of the session.
         */
        private final Map<String, Download> downloads = new LinkedHashMap<String, Download>();

        /**
         * Adding an existing hash replaces its entry but keeps its original place in the order.
         */
        public synchronized Download add(String downloadHash, String trackcode, String singerHash) {
            Download d = new Download(downloadHash, trackcode, singerHash);
            downloads.put(downloadHash, d);
            return d;
        }

        /** Is a purchase of this trackcode queued or downloading? */
        public synchronized boolean isQueued(String trackcode) {
            // Scans every download; COMPLETE and FAILED entries are skipped, so a trackcode can be
            // queued again after a failure.
            for (Download d : downloads.values()) {
                if (d.trackcode.equals(trackcode) && (d.state.equals("QUEUED") || d.state.equals("DOWNLOADING"))) {
                    return true;
                }
            }
            return false;
        }

        public synchronized Msg checkStatusOfTriceraDownload(String downloadHash) {
            Msg msg = new Msg();
            // A null hash is treated as an unknown download.
            Download d = downloadHash != null ? downloads.get(downloadHash) : null;
            if (d == null) {
                msg.message = "[STATUS]=FAIL[MESSAGE]=No such download found in queue";
            } else if (d.state.equals("COMPLETE")) {
                msg.status = true;
                msg.message = "[STATUS]=SUCCESS[MESSAGE]=Download complete[HASH]=" + d.songHash;
            } else if (d.state.equals("FAILED")) {
                msg.message = "[STATUS]=FAIL[MESSAGE]=" + d.message;
            } else {
                // QUEUED and DOWNLOADING also report SUCCESS, with the state as the message, so a
                // poller tells them apart from completion by the message.
                msg.status = true;
                msg.message = "[STATUS]=SUCCESS[MESSAGE]=" + d.state;
            }
            return msg;
        }

        public synchronized String getDownloadQueueList() {
            StringBuilder sb = new StringBuilder();
            // Numbering starts at 1 with one line per download; an empty list gives an empty
            // string.
            int i = 1;
            for (Download d : downloads.values()) {
                sb.append(i++).append(" - Tricerasoft download [").append(d.downloadHash).append("] - Trackcode [")
                  .append(d.trackcode).append("] - Singer [").append(d.singerHash).append("] - State [")
                  .append(d.state).append("] ").append(d.message).append('\n');
            }
            return sb.toString();
        }
    }
}

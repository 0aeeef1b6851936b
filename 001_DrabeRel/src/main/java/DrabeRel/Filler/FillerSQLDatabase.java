package DrabeRel.Filler;

import DrabeRel.Audio.BeatGridAnalyzer;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC persistence layer for the filler/intermission playlist.
 *
 * <p>Table: FILLER_TRACKS (ID, PATH, TYPE, DISPLAY_NAME, SORT_ORDER, plus the
 * ID3-derived GENRE, ARTIST, TITLE, ALBUM columns). Works on a Connection
 * opened and owned by the caller.</p>
 */
public class FillerSQLDatabase {

    private static final Logger LOG =
        Logger.getLogger(FillerSQLDatabase.class.getName());

    private static final String CREATE =
        "CREATE TABLE IF NOT EXISTS FILLER_TRACKS ("
      + "  ID           INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "  PATH         TEXT UNIQUE NOT NULL,"
      + "  TYPE         TEXT NOT NULL DEFAULT 'FILE',"
      + "  DISPLAY_NAME TEXT NOT NULL,"
      + "  SORT_ORDER   INTEGER DEFAULT 0"
      + ")";

    /** Index on SORT_ORDER so ORDER BY SORT_ORDER is a fast range scan on large tables. */
    private static final String CREATE_IDX =
        "CREATE INDEX IF NOT EXISTS idx_filler_order ON FILLER_TRACKS(SORT_ORDER)";

    private final Connection conn;

    public FillerSQLDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the FILLER_TRACKS table + sort index if absent. Safe to call on existing databases. */
    public boolean verifyDatabase() {
        try (Statement st = conn.createStatement()) {
            st.execute(CREATE);
            st.execute(CREATE_IDX);
            // ID3-derived metadata columns — idempotent ALTER TABLE.
            // SQLite throws "duplicate column" on an already-migrated database;
            // any failure here is only reported as a warning.
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN GENRE TEXT DEFAULT ''"); }
            catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN ARTIST TEXT DEFAULT ''"); }
            catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN TITLE TEXT DEFAULT ''"); }
            catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN ALBUM TEXT DEFAULT ''"); }
            catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            System.out.println("FillerSQLDatabase: table ready");
            return true;
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "FillerSQLDatabase: could not create table", e);
            return false;
        }
    }

    /**
     * Returns all filler entries ordered by SORT_ORDER then ID.
     * Returns an empty list — never null — on any SQL error.
     */
    public List<FillerEntry> getEntries() {
        List<FillerEntry> result = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT PATH, TYPE, ARTIST, GENRE, ALBUM FROM FILLER_TRACKS ORDER BY SORT_ORDER, ID")) {
            while (rs.next()) {
                String path    = rs.getString("PATH");
                String type    = rs.getString("TYPE");
                String artist  = rs.getString("ARTIST");
                String genre   = rs.getString("GENRE");
                String album   = rs.getString("ALBUM");
                // Any TYPE other than "URL" (compared ignoring case), including null, is read as
                // FILE.
                FillerEntry.Type t = "URL".equalsIgnoreCase(type)
                        ? FillerEntry.Type.URL : FillerEntry.Type.FILE;
                result.add(new FillerEntry(path, t, artist, genre, album));
            }
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: getEntries failed", e);
        }
        // The list is unmodifiable, so callers cannot add to the playlist through it. Changes have
        // to go through this class.
        return Collections.unmodifiableList(result);
    }

    /** Total number of filler entries. Cheaper than getEntries().size() for large tables. */
    public int size() {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM FILLER_TRACKS")) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException ignored) {}
        return 0;
    }

    /**
     * Inserts a local filler audio file.
     * If the path already exists the INSERT is silently ignored (UNIQUE constraint).
     *
     * @return true if a new row was inserted.
     */
    public boolean addFile(String absolutePath) {
        // Analysis is started only for rows that were newly inserted, so adding a file that is
        // already listed does not analyse it again.
        boolean added = insert(absolutePath, "FILE");
        if (added) {
            // Ask the BeatGridAnalyzer to analyse the newly added file.
            try {
                BeatGridAnalyzer bga = BeatGridAnalyzer.get();
                bga.request(absolutePath);
            } catch (Throwable ignored) {
                // BeatGridAnalyzer is best-effort — never block the filler
                // insert on a detection failure.
            }
        }
        return added;
    }

    /**
     * Inserts an Internet URL filler.
     * If the URL already exists the INSERT is silently ignored (UNIQUE constraint).
     *
     * @return true if a new row was inserted.
     */
    public boolean addUrl(String url) {
        return insert(url, "URL");
    }

    private boolean insert(String path, String type) {
        // Display name: for files strip everything up to the last separator;
        // for URLs strip the scheme prefix.
        String display;
        if ("URL".equals(type)) {
            display = path.replaceFirst("^https?://", "");
        } else {
            // Both separators are checked so that Windows and Unix paths both work. For example,
            // "C:\\music\\a.mp3" becomes "a.mp3", and a name with no separator stays whole.
            int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            display = (sep >= 0) ? path.substring(sep + 1) : path;
        }

        // Pull ARTIST / GENRE / ALBUM from the file's ID3 tags at add time.
        // URLs have no tags — leave blank.
        String[] tags = "FILE".equals(type) ? readFileTags(path) : new String[]{"", "", ""};

        // Append at the end of the current list.
        int nextOrder = 0;
        // Reading MAX and then inserting happen as two separate statements. Two inserts running at
        // the same time can therefore get the same SORT_ORDER, and getEntries then breaks the tie
        // by ID.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(SORT_ORDER) FROM FILLER_TRACKS")) {
            // MAX(SORT_ORDER) is NULL on an empty table, and getInt returns 0 for NULL, so the
            // first row gets order 1, not 0. If the query fails, the row still gets order 0.
            if (rs.next()) nextOrder = rs.getInt(1) + 1;
        } catch (SQLException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }

        // INSERT OR IGNORE makes a duplicate PATH change 0 rows, so the method returns false
        // without throwing. This is why callers can use the return value to mean "newly added".
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO FILLER_TRACKS(PATH,TYPE,DISPLAY_NAME,SORT_ORDER,ARTIST,GENRE,ALBUM) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, path);
            ps.setString(2, type);
            ps.setString(3, display);
            ps.setInt(4, nextOrder);
            ps.setString(5, tags[0]);
            ps.setString(6, tags[1]);
            ps.setString(7, tags[2]);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: insert failed for " + path, e);
            return false;
        }
    }

    /**
     * Tolerant ID3 reader — returns {artist, genre, album}, or blanks if the
     * file is not an MP3 or carries no usable tags. Never throws.
     */
    private static String[] readFileTags(String path) {
        String artist = "", genre = "", album = "";
        try {
            // Only names ending in .mp3 are parsed. Every other extension stores blank tags even
            // if the file has tags.
            if (path != null && path.toLowerCase().endsWith(".mp3")) {
                Mp3File mp3 = new Mp3File(path);
                // An ID3v2 tag is used in preference to ID3v1. An ID3v1 tag is read only when
                // there is no v2 tag.
                if (mp3.hasId3v2Tag()) {
                    ID3v2 t = mp3.getId3v2Tag();
                    artist = nz(t.getArtist());
                    album  = nz(t.getAlbum());
                    genre  = nz(t.getGenreDescription());
                } else if (mp3.hasId3v1Tag()) {
                    ID3v1 t = mp3.getId3v1Tag();
                    artist = nz(t.getArtist());
                    album  = nz(t.getAlbum());
                    genre  = nz(t.getGenreDescription());
                }
            }
        } catch (Throwable ignored) {
            // File may not be an MP3 or has no tags — leave as blank.
        }
        return new String[]{ artist, genre, album };
    }

    /**
     * Null becomes "" and other values are trimmed, so the tag columns never hold null from this
     * path.
     */
    private static String nz(String s) { return s != null ? s.trim() : ""; }

    /**
     * Fills in ARTIST/GENRE/ALBUM for FILE rows whose GENRE and ARTIST are
     * both empty by reading each file's ID3 tags. Rows that already have an
     * ARTIST or a GENRE are skipped. Does file I/O per row.
     *
     * @return the number of rows whose tags were populated this call.
     */
    public int backfillTags() {
        List<String> paths = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT PATH FROM FILLER_TRACKS WHERE TYPE='FILE' AND (GENRE IS NULL OR GENRE='') AND (ARTIST IS NULL OR ARTIST='')")) {
            while (rs.next()) paths.add(rs.getString(1));
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: backfillTags query failed", e);
            return 0;
        }
        int updated = 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE FILLER_TRACKS SET ARTIST=?, GENRE=?, ALBUM=? WHERE PATH=?")) {
            for (String p : paths) {
                String[] tags = readFileTags(p);
                // A row is written only when at least one tag is present, so a file with no tags
                // is read again on every call.
                if (tags[0].isEmpty() && tags[1].isEmpty() && tags[2].isEmpty())
                    continue; // no usable tags; leave the row as-is
                ps.setString(1, tags[0]);
                ps.setString(2, tags[1]);
                ps.setString(3, tags[2]);
                ps.setString(4, p);
                if (ps.executeUpdate() > 0) updated++;
            }
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: backfillTags update failed", e);
        }
        if (updated > 0)
            System.out.println("FillerSQLDatabase: ID3-backfilled " + updated + " filler track(s)");
        return updated;
    }

    /**
     * Removes the filler entry with the given path.
     *
     * @return true if a row was deleted.
     */
    public boolean remove(String path) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM FILLER_TRACKS WHERE PATH=?")) {
            ps.setString(1, path);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: remove failed", e);
            return false;
        }
    }

    /**
     * Removes every FILE entry whose path starts with {@code folderPrefix}
     * (separators normalised, case-insensitive). URL entries are unaffected.
     *
     * @return number of rows deleted.
     */
    public int removeByFolder(String folderPrefix) {
        // Normalise separators and case on both sides before comparing.
        String norm = folderPrefix.replace('\\', '/').toLowerCase();
        if (!norm.endsWith("/")) norm += "/";
        // Collect matching entries first, then delete one-at-a-time.
        List<FillerEntry> entries = getEntries();
        int removed = 0;
        for (FillerEntry e : entries) {
            if (e.type == FillerEntry.Type.FILE) {
                String ep = e.path.replace('\\', '/').toLowerCase();
                // The prefix ends with a separator, so the prefix "/music/a" does not match
                // "/music/abc/x.mp3".
                if (ep.startsWith(norm) && remove(e.path)) removed++;
            }
        }
        return removed;
    }

    /**
     * Recursively scans {@code folderPath} for files with one of the
     * {@link #AUDIO_EXTS} extensions and inserts any that are not already
     * in the database.
     *
     * @return number of new entries added.
     */
    public int addFilesFromFolder(String folderPath) {
        File dir = new File(folderPath);
        if (!dir.isDirectory()) return 0;
        int added = 0;
        // Each file goes through addFile, so files already stored are not counted, and every new
        // file is also sent for beat analysis.
        for (File f : collectAudioFiles(dir)) {
            if (addFile(f.getAbsolutePath())) added++;
        }
        return added;
    }

    private static final String[] AUDIO_EXTS =
        { ".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a", ".mp4" };

    private List<File> collectAudioFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        // listFiles returns null for a directory that cannot be read, and that case contributes no
        // files.
        if (children == null) return result;
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(collectAudioFiles(child));
            } else {
                String name = child.getName().toLowerCase();
                for (String ext : AUDIO_EXTS) {
                    // Matching is by file name suffix only, ignoring case. File contents are never
                    // checked.
                    if (name.endsWith(ext)) { result.add(child); break; }
                }
            }
        }
        return result;
    }
}

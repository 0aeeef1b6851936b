package DrabeRel.Database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build-first, prune-last backup of the SQLite database.
 *
 * <p>{@code VACUUM INTO} writes a copy to a {@code .partial} file; the copy is
 * verified by reopening it, running {@code PRAGMA integrity_check} and checking
 * the table row counts against the live database. Only a verified copy is
 * renamed into place, and only then are older backups pruned.
 */
public final class DatabaseBackup {

    /** How many verified backups are kept. */
    public static final int KEEP = 5;

    /**
     * Outcome of one backup run. When ok is false, file is null and bytes and pruned are 0; millis
     * is still the elapsed time.
     */
    public static final class Result {
        public final boolean ok;
        public final File file;       // the finished .sqlite (verified), else null
        public final String message;  // one line, suitable for the log
        public final long millis;
        public final long bytes;
        /** Old backups deleted on the way out (0 if none were pruned). */
        public final int pruned;
        Result(boolean ok, File file, String message, long millis, long bytes, int pruned) {
            this.ok = ok; this.file = file; this.message = message;
            this.millis = millis; this.bytes = bytes; this.pruned = pruned;
        }
        @Override public String toString() { return message; }
    }

    private DatabaseBackup() {}

    // -- naming -------------------------------------------------------------

    private static final String PREFIX  = "AKDJDB-";
    private static final String SUFFIX  = ".sqlite";
    private static final String PARTIAL = ".partial";

    /**
     * Builds, verifies and promotes one backup, then prunes older ones.
     *
     * @param db  the live database file
     * @param out the directory backups live in
     */
    // -- core -----------------------------------------------------------------

    public static Result run(File db, File out) {
        // Nanosecond clock for the duration only; the file name uses wall-clock milliseconds
        // instead.
        long t0 = System.nanoTime();
        if (db == null || !db.isFile()) {
            return fail("no database at " + db, t0);
        }
        if (!out.isDirectory() && !out.mkdirs()) {
            return fail("cannot create backup directory " + out, t0);
        }

        // Leftover .partial files from a crashed run are removed before a new one starts, so they
        // never pile up or get mistaken for backups.
        sweepPartials(out);

        // Millisecond timestamp in the name keeps names unique between runs, e.g.
        // AKDJDB-1700000000000.sqlite.
        File dest    = new File(out, PREFIX + System.currentTimeMillis() + SUFFIX);
        // The copy is written under a name ending in .partial so prune, which only matches names
        // ending in .sqlite, can never count or keep an unverified file.
        File partial = new File(dest.getPath() + PARTIAL);

        // Clear anything already sitting at the new file names.
        if (dest.exists() && !dest.delete()) {
            return fail("backup file already exists and cannot be replaced: " + dest, t0);
        }
        if (partial.exists() && !partial.delete()) {
            return fail("a partial backup is in the way and cannot be replaced: " + partial, t0);
        }

        // Counts are read on the live connection right after the vacuum, so they describe the
        // state the copy was taken from.
        Map<String, Long> expected;
        // -- phase 1: build (nothing old touched) ----------------------------------
        try (Connection c = open(db); Statement st = c.createStatement()) {
            // VACUUM INTO takes the target as a string literal. Single quotes are
            // doubled so a backup directory with an apostrophe in it does not break
            // the statement.
            String target = partial.getAbsolutePath().replace("'", "''");
            st.execute("VACUUM INTO '" + target + "'");
            expected = rowCounts(c);
        } catch (SQLException e) {
            partial.delete();
            return fail("VACUUM INTO failed: " + e.getMessage(), t0);
        }

        // -- phase 2: verify the copy (still nothing old touched) -------------------
        String problem = verify(partial, expected);
        if (problem != null) {
            partial.delete();
            return fail("backup verification FAILED (" + problem
                    + "); the file was deleted and NO old backup was pruned", t0);
        }

        // -- phase 3: promote (the first moment old backups become eligible) ---------
        if (!partial.renameTo(dest)) {
            partial.delete();
            return fail("the verified backup could not be renamed to " + dest.getName()
                    + "; NO old backup was pruned", t0);
        }

        // Pruning runs only after a verified copy exists, so the number of good backups never
        // drops below what it was before the run.
        int pruned = prune(out);
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        String msg = "backup verified: " + dest.getName() + ", " + dest.length() + " bytes, "
                + expected.getOrDefault("mediadb", 0L) + " songs, " + expected.getOrDefault("singerdb", 0L)
                + " singers, " + ms + "ms" + (pruned > 0 ? ", pruned " + pruned + " older" : "");
        return new Result(true, dest, msg, ms, dest.length(), pruned);
    }

    // -- verification -----------------------------------------------------------

    /** Reopen {@code backup}, run an integrity check and compare table row counts
     *  against {@code expected}.
     *  @return null when the file is good, otherwise the reason it is not */
    public static String verify(File backup, Map<String, Long> expected) {
        // A zero-length file is rejected here because opening it would succeed and look like an
        // empty database.
        if (!backup.isFile() || backup.length() == 0) {
            return "no output file";
        }
        try (Connection c = open(backup)) {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
                // An empty result is treated as a failure, not as "ok".
                String verdict = rs.next() ? rs.getString(1) : "(no result)";
                if (!"ok".equalsIgnoreCase(verdict)) {
                    return "integrity_check said " + verdict;
                }
            }
            Map<String, Long> got = rowCounts(c);
            // Only tables present in the live database are checked; extra tables in the copy are
            // ignored.
            for (Map.Entry<String, Long> e : expected.entrySet()) {
                Long n = got.get(e.getKey());
                if (n == null) return "table " + e.getKey() + " missing from the backup";
                if (!n.equals(e.getValue())) {
                    return "table " + e.getKey() + " has " + n + " rows, the database has " + e.getValue();
                }
            }
            // Guard for the case where the counts match but the song table is empty, so a copy
            // with no songs is never accepted while the live database has songs.
            if (expected.getOrDefault("mediadb", 0L) > 0
                    && got.getOrDefault("mediadb", 0L) == 0) {
                return "the song table is empty";
            }
            return null;
        } catch (SQLException e) {
            return "cannot open the backup: " + e.getMessage();
        }
    }

    // -- pruning ----------------------------------------------------------------

    /** Delete all but the {@link #KEEP} newest backups.
     *  @return how many files were deleted */
    public static int prune(File out) {
        // Only finished backups match; .partial names end in .partial, not .sqlite, and are left
        // alone.
        File[] all = out.listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(SUFFIX));
        // listFiles returns null when the directory cannot be read; nothing is deleted then.
        if (all == null || all.length <= KEEP) return 0;
        // Newest first by modification time, so indices 0..KEEP-1 are the ones kept.
        Arrays.sort(all, Comparator.comparingLong(File::lastModified).reversed());
        int gone = 0;
        for (int i = KEEP; i < all.length; i++) {
            if (all[i].delete()) gone++;   // failure leaves an extra backup, never a missing one
        }
        return gone;
    }

    /** An output half-written by a crash leaves a {@code .partial} behind.
     *  @return how many were removed. */
    public static int sweepPartials(File out) {
        // Matches any name containing ".sqlite.partial", but only names ending in .partial are
        // counted.
        File[] junk = out.listFiles((d, n) -> n.startsWith(PREFIX) && n.contains(SUFFIX + PARTIAL));
        if (junk == null) return 0;
        int gone = 0;
        for (File f : junk) {
            if (f.delete() && f.getName().endsWith(PARTIAL)) {
                // Counts real sweeps only, not delete attempts.
                gone++;
            }
        }
        return gone;
    }

    /** Zip archives in the backups directory. Reported, never deleted.
     *  @return how many are 64 bytes or smaller. */
    public static int legacyEmptyZips(File out) {
        // Only counted for reporting; this method deletes nothing.
        File[] zips = out.listFiles((d, n) -> n.endsWith(".zip"));
        if (zips == null) return 0;
        int empty = 0;
        for (File z : zips) if (z.length() <= 64) empty++;   // header-only archives
        return empty;
    }

    // -- helpers ----------------------------------------------------------------

    /** Opens a SQLite connection to {@code f} with a busy timeout. */
    public static Connection open(File f) throws SQLException {
        // SQLite creates the file if it does not exist, so callers check that it exists first.
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
        try (Statement st = c.createStatement()) {
            // A backup taken while the engine holds WAL locks must wait, not fail.
            st.execute("PRAGMA busy_timeout=10000");
        }
        return c;
    }

    /** Row count of every user table, in table name order. */
    public static Map<String, Long> rowCounts(Connection c) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String t : tables) {
            try (Statement st = c.createStatement();
                 // Table names are quoted as identifiers.
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + t.replace("\"", "\"\"") + "\"")) {
                // -1 marks a count query that returned no row; it can never equal a real count, so
                // verify fails on it.
                counts.put(t, rs.next() ? rs.getLong(1) : -1L);
            }
        }
        return counts;
    }

    /**
     * millis is measured from t0 so failed runs also report how long they took.
     */
    static Result fail(String why, long t0) {
        return new Result(false, null, "BACKUP FAILED: " + why, (System.nanoTime() - t0) / 1_000_000L, 0, 0);
    }
}

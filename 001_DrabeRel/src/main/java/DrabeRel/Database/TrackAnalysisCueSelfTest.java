/*
 * Runs a standalone self-test of the eight cue slots (CUE_1 to CUE_8) stored beside BPM data in
 * the TRACK_ANALYSIS SQLite table. main runs four scenarios in a fixed order: schema upgrade, slot
 * round trip, isolation between cue and analysis writes, and a bulk sweep. Each scenario opens its
 * own temporary SQLite file, injects it with TrackAnalysisDatabase.setConnectionForTest before
 * calling get(), and clears the injection in a finally block. The scenarios write through
 * TrackAnalysisDatabase and TrackAnalysis, then check the stored values with raw SQL through the
 * helpers. Every result goes into the shared static pass/fail counters, which decide the exit
 * status.
 */
package DrabeRel.Database;

import DrabeRel.Audio.TrackAnalysis;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class TrackAnalysisCueSelfTest {

    /**
     * Shared by all four scenarios and never reset, so the final summary and exit code cover the
     * whole run.
     */
    private static int passed, failed;
    private TrackAnalysisCueSelfTest() {}
    /**
     * Records and prints the result instead of throwing, so one failed check does not stop the
     * checks after it.
     */
    private static void check(String what, boolean ok) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== TrackAnalysisCueSelfTest ===");
        migration();
        roundTrip();
        theGuard();
        bulkSweepShape();
        System.out.println();
        System.out.println("=== " + passed + " passed, " + failed + " failed ===");
        System.out.flush();
        // Exits with status 1 if any check failed, so a script can detect the failure; the flush
        // before it writes out any buffered output.
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * The nanoTime suffix gives each call its own file name, so scenarios never share state; the
     * SQLite driver creates the file when it connects.
     */
    private static Connection freshDb(String name) throws SQLException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "qup-cue-selftest");
        dir.mkdirs();
        File f = new File(dir, name + "-" + System.nanoTime() + ".sqlite");
        f.delete();
        return DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
    }

    private static boolean hasColumn(Connection c, String table, String col) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) if (col.equalsIgnoreCase(rs.getString("name"))) return true;
            return false;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns the first column of the first row, or NaN when there is no row or the query fails.
     * NaN fails every comparison used by the checks, so a broken query shows up as a FAIL instead
     * of an exception.
     */
    private static double one(Connection c, String sql) {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) return rs.getDouble(1);
            return Double.NaN;
        } catch (SQLException e) {
            return Double.NaN;
        }
    }

    /**
     * Reports a failed setup statement and carries on; the checks that follow will then fail on
     * the missing data.
     */
    private static void exec(Connection c, String sql) {
        try (Statement st = c.createStatement()) { st.execute(sql); } catch (SQLException e) { System.out.println("  (setup exec failed: " + e.getMessage() + ")"); }
    }

    /** CUE_1..CUE_8 must be ADDED to an existing pre-cue database by the schema upgrade,
     *  not just exist on a brand-new database. */
    private static void migration() throws Exception {
        System.out.println();
        System.out.println("-- migration: CUE_1..8 added to a pre-existing sidecar --");
        Connection c = freshDb("migration");
        try {
            // hand-build the pre-cue table shape.
            exec(c, "CREATE TABLE TRACK_ANALYSIS ("
                 + "  PATH        TEXT PRIMARY KEY,"
                 + "  BPM         REAL    DEFAULT 0,"
                 + "  BPM_MANUAL  INTEGER DEFAULT 0,"
                 + "  GRID_OFFSET REAL    DEFAULT -1,"
                 + "  ANALYZED_AT INTEGER DEFAULT 0)");
            // The doubled backslashes become single ones in Java, and SQLite does not treat
            // backslash as an escape, so the stored path equals the Java string passed to
            // analysis() below.
            exec(c, "INSERT INTO TRACK_ANALYSIS (PATH, BPM, BPM_MANUAL, GRID_OFFSET, ANALYZED_AT) "
                 + "VALUES ('c:\\music\\pre-existing.flac', 123.4, 1, 0.250, 1755600000)");
            // Guards the fixture itself: if CUE_1 were already present, the column checks below
            // would prove nothing about the upgrade.
            check("pre-migration fixture has no CUE_1 column yet", !hasColumn(c, "TRACK_ANALYSIS", "CUE_1"));

            // The connection must be injected before get(), so that the instance works on this
            // hand-built table rather than a default database.
            TrackAnalysisDatabase.setConnectionForTest(c);
            TrackAnalysisDatabase db = TrackAnalysisDatabase.get();
            db.analysis("c:\\music\\pre-existing.flac");   // first access triggers the schema upgrade

            for (int slot = 1; slot <= 8; slot++)
                check("CUE_" + slot + " column exists after migration",
                      hasColumn(c, "TRACK_ANALYSIS", "CUE_" + slot));

            // the pre-existing row's other values must be untouched.
            check("the migration rewrote no BPM (still 123.4)",
                  Math.abs(one(c, "SELECT BPM FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\pre-existing.flac'") - 123.4) < 1e-9);
            check("...no GRID_OFFSET (still 0.250)",
                  Math.abs(one(c, "SELECT GRID_OFFSET FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\pre-existing.flac'") - 0.250) < 1e-9);
            check("...no BPM_MANUAL (still 1)",
                  one(c, "SELECT BPM_MANUAL FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\pre-existing.flac'") == 1.0);
            // The test requires -1, the value getCue reports for an unset slot, rather than 0,
            // which would read as a real cue at the start of the track.
            check("...and the pre-existing row's new CUE_1 took the -1 default, not 0",
                  Math.abs(one(c, "SELECT CUE_1 FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\pre-existing.flac'") - (-1.0)) < 1e-9);
            check("row count unchanged (still 1)",
                  one(c, "SELECT COUNT(*) FROM TRACK_ANALYSIS") == 1.0);

        } finally {
            // Clears the injected connection before closing it, so the database object is not left
            // holding a closed connection.
            TrackAnalysisDatabase.setConnectionForTest(null);
            try { c.close(); } catch (Exception ignore) {}
        }
    }

    private static void roundTrip() throws Exception {
        System.out.println();
        System.out.println("-- round trip: setCue / getCue / clearCue --");
        Connection c = freshDb("roundtrip");
        try {
            TrackAnalysisDatabase.setConnectionForTest(c);
            TrackAnalysisDatabase db = TrackAnalysisDatabase.get();
            String path = "c:\\music\\roundtrip.flac";

            // Reads a slot before any row exists for the path, so this checks the no-row case
            // rather than a stored default.
            check("unset slot reads NO_CUE", db.getCue(path, 1) == -1.0);

            for (int slot = 1; slot <= 8; slot++) {
                // Gives slot n the value n × 12.5, for example 37.5 for slot 3, 62.5 for slot 5
                // and 100.0 for slot 8. These values are exact in binary, and later checks rely on
                // them.
                double seconds = slot * 12.5;
                check("setCue accepts slot " + slot, db.setCue(path, slot, seconds));
                check("...and getCue reads it back (" + seconds + ")",
                      Math.abs(db.getCue(path, slot) - seconds) < 1e-9);
            }
            // slots must be independent — writing slot 8 must not have disturbed slot 3.
            check("slot 3 unaffected by slot 8's write", Math.abs(db.getCue(path, 3) - 37.5) < 1e-9);

            check("clearCue resets a slot to NO_CUE", db.clearCue(path, 4));
            check("...and getCue confirms it", db.getCue(path, 4) == -1.0);
            check("clearing slot 4 left slot 5 alone", Math.abs(db.getCue(path, 5) - 62.5) < 1e-9);

            // Slots 0 and 9 are the values just outside the accepted range of 1 to 8.
            check("slot 0 is rejected on write", !db.setCue(path, 0, 10.0));
            check("slot 9 is rejected on write", !db.setCue(path, 9, 10.0));
            // Reads are expected to fail softly: an out-of-range slot returns the unset value
            // instead of throwing.
            check("slot 0 reads NO_CUE, not an exception",
                  db.getCue(path, 0) == -1.0);
            // Only negative seconds are checked here; zero is not exercised.
            check("negative seconds rejected", !db.setCue(path, 1, -5.0));

            // clearCue is expected to return true even when no row exists for the path.
            check("clearCue on a path with no row is a harmless no-op",
                  db.clearCue("c:\\music\\never-seen.flac", 1));
        } finally {
            TrackAnalysisDatabase.setConnectionForTest(null);
            try { c.close(); } catch (Exception ignore) {}
        }
    }

    /** A cue must never be wiped when analysis re-runs, and setting a cue must never
     *  touch the analysis columns either. */
    private static void theGuard() throws Exception {
        System.out.println();
        System.out.println("-- the guard: analysis never touches a cue, a cue never touches BPM/GRID_OFFSET/ANALYZED_AT --");
        Connection c = freshDb("guard");
        try {
            TrackAnalysisDatabase.setConnectionForTest(c);
            TrackAnalysisDatabase db = TrackAnalysisDatabase.get();
            String path = "c:\\music\\guarded.flac";

            // an analysed row that then gets real cues set on it.
            check("storeAuto seeds the row", TrackAnalysis.storeAuto(path, 128.0, 0.100));
            // Recorded so that the setCue call below can be shown to have left ANALYZED_AT
            // unchanged.
            long analyzedAtBefore = (long) one(c, "SELECT ANALYZED_AT FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\guarded.flac'");
            check("setCue on a fresh row", db.setCue(path, 1, 15.0));
            // setCue must not have disturbed the analysis columns it sits next to.
            check("...did not touch BPM (still 128.0)",
                  Math.abs(one(c, "SELECT BPM FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\guarded.flac'") - 128.0) < 1e-9);
            check("...did not touch GRID_OFFSET (still 0.100)",
                  Math.abs(one(c, "SELECT GRID_OFFSET FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\guarded.flac'") - 0.100) < 1e-9);
            check("...or ANALYZED_AT", (long) one(c, "SELECT ANALYZED_AT FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\guarded.flac'")
                  == analyzedAtBefore);

            // The return values are ignored here; getCue checks these slots after the re-analysis.
            db.setCue(path, 2, 30.0);
            db.setCue(path, 8, 200.0);

            // re-run analysis with a fresh BPM/offset — the cues above must survive it.
            check("storeAuto (a re-analysis sweep) accepts a new BPM/offset",
                  TrackAnalysis.storeAuto(path, 140.0, 0.222));
            check("...BPM DID change (the analyzer's own column)",
                  Math.abs(one(c, "SELECT BPM FROM TRACK_ANALYSIS WHERE PATH = 'c:\\music\\guarded.flac'") - 140.0) < 1e-9);
            check("...but CUE_1 survived the sweep (15.0)",
                  Math.abs(db.getCue(path, 1) - 15.0) < 1e-9);
            check("...and CUE_2 survived it (30.0)",
                  Math.abs(db.getCue(path, 2) - 30.0) < 1e-9);
            check("...and CUE_8 survived it (200.0)",
                  Math.abs(db.getCue(path, 8) - 200.0) < 1e-9);

            // a manual BPM set must leave cues alone too.
            check("storeManual also leaves cues alone", TrackAnalysis.storeManual(path, 150.0));
            check("...CUE_1 still 15.0 after a manual BPM set",
                  Math.abs(db.getCue(path, 1) - 15.0) < 1e-9);
        } finally {
            TrackAnalysisDatabase.setConnectionForTest(null);
            try { c.close(); } catch (Exception ignore) {}
        }
    }

    /** Rows with cues must come through a bulk re-analysis of many unrelated rows
     *  unscathed. */
    private static void bulkSweepShape() throws Exception {
        System.out.println();
        System.out.println("-- bulk-sweep shape: cued rows survive a sweep of many unrelated rows --");
        Connection c = freshDb("bulk-sweep");
        try {
            TrackAnalysisDatabase.setConnectionForTest(c);
            TrackAnalysisDatabase db = TrackAnalysisDatabase.get();

            // Each of these paths gets cues in slots 1 and 5 before the sweep, so the checks can
            // tell whether the sweep overwrote them.
            String[] cuedPaths = { "c:\\music\\cued-1.flac", "c:\\music\\cued-2.flac",
                                   "c:\\music\\cued-3.flac" };
            for (String p : cuedPaths) {
                TrackAnalysis.storeAuto(p, 120.0, 0.0);
                db.setCue(p, 1, 10.0);
                db.setCue(p, 5, 50.0);
            }

            // The sweep rows cycle BPM through 90 to 129 (i % 40) and offset through 0.0 to 0.45
            // in steps of 0.05 (i % 10); none of them touches a cued path.
            int sweepCount = 200;
            for (int i = 0; i < sweepCount; i++)
                TrackAnalysis.storeAuto("c:\\music\\sweep-" + i + ".flac", 90.0 + (i % 40), 0.05 * (i % 10));

            // Expects at least 203 rows, the 200 sweep rows plus the 3 cued rows.
            check("the sweep really added " + sweepCount + " unrelated rows",
                  one(c, "SELECT COUNT(*) FROM TRACK_ANALYSIS") >= sweepCount + cuedPaths.length);

            // Slot 1 should still read 10.0 and slot 5 should read 50.0 on every cued path after
            // the 200 inserts.
            for (String p : cuedPaths) {
                check("cue 1 on " + p + " survived a " + sweepCount + "-row sweep",
                      Math.abs(db.getCue(p, 1) - 10.0) < 1e-9);
                check("cue 5 on " + p + " survived it too",
                      Math.abs(db.getCue(p, 5) - 50.0) < 1e-9);
            }
        } finally {
            TrackAnalysisDatabase.setConnectionForTest(null);
            try { c.close(); } catch (Exception ignore) {}
        }
    }
}

package DrabeRel.Database;

import DrabeRel.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton store for the TRACK_ANALYSIS table.
 *
 * <p>Rows are keyed by a normalized path (see {@link #key(String)}), so every
 * deck that opens the same source reads the same persisted analysis.
 *
 * <p>Each row holds the auto/manual BPM and beat-grid offset, the lead-in /
 * tail-out trim points, eight hot-cue slots ({@code CUE_1..CUE_8}) and an
 * encoded waveform level profile ({@code LEVEL_PROFILE}). The level profile is
 * read and written through its own accessors and is not part of
 * {@link #analysis(String)}.
 *
 * <ul>
 *   <li>{@link #setGridAuto} inserts the row on the first probe and stores the
 *       auto {@code BPM}/{@code GRID_OFFSET}.</li>
 *   <li>{@link #setBpmManual} sets {@code BPM_MANUAL=1}; a later auto write then
 *       refreshes only the grid and never overwrites the manual BPM.</li>
 *   <li>{@link #analysis(String)} reads the row fresh on every call.</li>
 * </ul>
 *
 * <p>Cue positions are absolute track-time <b>seconds</b>, or {@link #NO_CUE}
 * for an unset slot.
 */
public final class TrackAnalysisDatabase {

    private static final TrackAnalysisDatabase INSTANCE = new TrackAnalysisDatabase();
    private static final String CREATE =
            "CREATE TABLE IF NOT EXISTS TRACK_ANALYSIS ("
            + "  PATH        TEXT PRIMARY KEY,"
            + "  BPM         REAL    DEFAULT 0,"
            + "  BPM_MANUAL  INTEGER DEFAULT 0,"
            + "  GRID_OFFSET REAL    DEFAULT -1,"
            + "  ANALYZED_AT INTEGER DEFAULT 0,"
            + "  CUE_1 REAL DEFAULT -1,"
            + "  CUE_2 REAL DEFAULT -1,"
            + "  CUE_3 REAL DEFAULT -1,"
            + "  CUE_4 REAL DEFAULT -1,"
            + "  CUE_5 REAL DEFAULT -1,"
            + "  CUE_6 REAL DEFAULT -1,"
            + "  CUE_7 REAL DEFAULT -1,"
            + "  CUE_8 REAL DEFAULT -1,"
            + "  LEAD_IN  REAL DEFAULT -1,"
            + "  TAIL_OUT REAL DEFAULT -1,"
            // Encoded waveform level profile; NULL until one is stored.
            + "  LEVEL_PROFILE TEXT)";

    /** GRID_OFFSET sentinel — no beat-grid computed yet. */
    public static final double NO_GRID = -1.0;
    /** CUE slot sentinel — no position set. */
    public static final double NO_CUE  = -1.0;
    /** Trim sentinel — no lead-in / tail-out set. */
    public static final double NO_TRIM = -1.0;
    /** Number of hot-cue slots per track. */
    public static final int    CUE_SLOTS = 8;

    public static TrackAnalysisDatabase get() { return INSTANCE; }
    private TrackAnalysisDatabase() { }

    // Test-only connection override. Null in production, where conn() falls
    // through to the connection of Main.fp.dbm.mdb.
    private volatile boolean ensured = false;
    private static volatile Connection override = null;

    /** Test-only: inject a Connection, or null to clear. The production path uses Main.fp.dbm. */
    public static void setConnectionForTest(Connection c) {
        override = c;
        // Resetting the flag makes the next call run CREATE and the migrations against the
        // injected connection.
        INSTANCE.ensured = false;
    }

    private Connection conn() {
        // Read once into a local so a concurrent setConnectionForTest cannot swap the value
        // between the null check and the return.
        Connection o = override;
        if (o != null) return o;
        try {
            // Any missing link in the chain, or any exception from getConnection, yields null;
            // every public method then returns its empty or false result.
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return null;
            return Main.fp.dbm.mdb.getConnection();
        } catch (Throwable t) {
            return null;
        }
    }

    private synchronized void ensure(Connection c) {
        // The flag is checked before the try, so a failed CREATE leaves it false and the next call
        // tries again; the migrations below only run after a successful CREATE.
        if (ensured || c == null) return;
        try (Statement st = c.createStatement()) {
            st.execute(CREATE);
            ensured = true;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] could not create TRACK_ANALYSIS: "
                    + e.getMessage());
            return;
        }
        // Tables created by an older schema lack the cue columns, and
        // CREATE IF NOT EXISTS won't add them. Add each one; a "duplicate column"
        // error on an already-migrated table is ignored.
        for (int slot = 1; slot <= CUE_SLOTS; slot++) {
            // A fresh statement per ALTER keeps one failed ADD COLUMN from affecting the next;
            // every failure is treated as the column already existing.
            try (Statement mst = c.createStatement()) {
                mst.execute("ALTER TABLE TRACK_ANALYSIS ADD COLUMN CUE_" + slot
                            + " REAL DEFAULT -1");
            } catch (SQLException e) {
                // column already exists — ignore
            }
        }
        // Same migration for the trim columns; existing rows get the -1 default.
        for (String col : new String[]{"LEAD_IN", "TAIL_OUT"}) {
            try (Statement mst = c.createStatement()) {
                mst.execute("ALTER TABLE TRACK_ANALYSIS ADD COLUMN " + col
                            + " REAL DEFAULT -1");
            } catch (SQLException e) {
                // column already exists — ignore
            }
        }
        // Same migration for the level-profile column, stored as a single TEXT token.
        try (Statement mst = c.createStatement()) {
            mst.execute("ALTER TABLE TRACK_ANALYSIS ADD COLUMN LEVEL_PROFILE TEXT");
        } catch (SQLException e) {
            // column already exists — ignore
        }
    }

    /**
     * Canonical row key for a path: trimmed, {@code /}&rarr;{@code \}, trailing
     * {@code \} characters stripped while the key is longer than three characters,
     * then lower-cased, so the same file keys equal however its path was written.
     * Returns {@code null} for null, blank or URL inputs (no stable file identity).
     */
    public static String key(String path) {
        if (path == null) return null;
        String p = path.trim();
        // URLs have no stable file identity, so they get no key and are never persisted.
        if (p.isEmpty() || isUrl(p)) return null;
        p = p.replace('/', '\\');
        while (p.length() > 3 && p.endsWith("\\")) p = p.substring(0, p.length() - 1);
        return p.toLowerCase();
    }

    /** True iff {@code path} is a URL stream target (no file identity to persist). */
    public static boolean isUrl(String path) {
        if (path == null) return false;
        String p = path.trim().toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://")
                || p.startsWith("rtsp://") || p.startsWith("rtmp://")
                || p.startsWith("mms://")  || p.startsWith("icy://");
    }

    /**
     * Load the persisted analysis for a track, or {@code null} if there is no row,
     * no connection, or the read fails. A fresh read every call.
     * Values: {@code {BPM, GRID_OFFSET, BPM_MANUAL(0/1), LEAD_IN, TAIL_OUT}}.
     */
    public double[] analysis(String path) {
        String k = key(path);
        Connection c = conn();
        // The key is derived before the connection check, but either being null ends the read with
        // no row.
        if (c == null || k == null) return null;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT BPM, GRID_OFFSET, BPM_MANUAL, LEAD_IN, TAIL_OUT FROM TRACK_ANALYSIS WHERE PATH = ?")) {
            ps.setString(1, k);
            try (ResultSet rs = ps.executeQuery()) {
                // Unset trim columns come back as their -1 default.
                if (rs.next()) {
                    return new double[]{
                        rs.getDouble(1),
                        rs.getDouble(2),
                        rs.getInt(3),
                        rs.getDouble(4),
                        rs.getDouble(5)
                    };
                }
            }
        } catch (SQLException e) {
            // fall through to null
        }
        return null;
    }

    /** Row count in TRACK_ANALYSIS, or 0 if unavailable. */
    public int size() {
        Connection c = conn();
        if (c == null) return 0;
        ensure(c);
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TRACK_ANALYSIS")) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) { /* 0 */ }
        return 0;
    }

    /**
     * Persist an auto grid result (BPM + offset) without touching LEAD_IN /
     * TAIL_OUT, as a single {@code ON CONFLICT(PATH) DO UPDATE} upsert.
     *
     * <p>{@code GRID_OFFSET} and {@code ANALYZED_AT} are always refreshed;
     * {@code BPM} only when the stored {@code BPM_MANUAL = 0}. A new row is
     * inserted with {@code BPM_MANUAL = 0}.
     *
     * <p>Rejects {@code bpm <= 0} and {@code gridOffset < 0}.
     */
    public boolean setGridAuto(String path, double bpm, double gridOffset) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null) return false;
        // Inputs are checked after the connection lookup but before ensure, so rejected input
        // never creates the table.
        if (bpm <= 0 || gridOffset < 0) return false;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, BPM, BPM_MANUAL, GRID_OFFSET, ANALYZED_AT) "
                + "VALUES (?, ?, 0, ?, ?) "
                + "ON CONFLICT(PATH) DO UPDATE SET "
                + "  BPM = CASE WHEN TRACK_ANALYSIS.BPM_MANUAL = 0 THEN excluded.BPM "
                + "             ELSE TRACK_ANALYSIS.BPM END,"
                + "  GRID_OFFSET = excluded.GRID_OFFSET,"
                + "  ANALYZED_AT = excluded.ANALYZED_AT")) {
            ps.setString(1, k);
            ps.setDouble(2, bpm);
            ps.setDouble(3, gridOffset);
            // ANALYZED_AT is stored in whole Unix seconds, e.g. 1700000123456 ms becomes
            // 1700000123.
            ps.setLong(4, System.currentTimeMillis() / 1000L);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setGridAuto failed for " + k
                    + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Persist the per-track lead-in / tail-out trim points, in track-time seconds.
     *
     * <p>Upsert: the row is inserted if absent. Requires
     * {@code leadInSec >= 0 && tailOutSec > leadInSec}; anything else returns
     * {@code false} without writing.
     */
    public boolean setTrim(String path, double leadInSec, double tailOutSec) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null) return false;
        // A zero lead-in is allowed, but tail-out must be strictly later, e.g. (0, 0) is rejected
        // while (0, 0.5) is accepted.
        if (leadInSec < 0 || tailOutSec <= leadInSec) return false;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, LEAD_IN, TAIL_OUT) VALUES (?, ?, ?) " +
                "ON CONFLICT(PATH) DO UPDATE SET " +
                "  LEAD_IN = excluded.LEAD_IN, TAIL_OUT = excluded.TAIL_OUT")) {
            ps.setString(1, k);
            ps.setDouble(2, leadInSec);
            ps.setDouble(3, tailOutSec);
            // On conflict only the two trim columns change; BPM, grid and cues keep their values.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setTrim failed for " + k
                    + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Persist the encoded waveform level profile for a track.
     *
     * <p>Upsert: the row is created if absent and only the LEVEL_PROFILE column
     * is written.
     *
     * @param encoded the encoded profile; null or shorter than two characters is
     *                rejected.
     * @return {@code true} iff the upsert touched a row.
     */
    public boolean setLevelProfile(String path, String encoded) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null) return false;
        // A one-character value is rejected as well as null or empty.
        if (encoded == null || encoded.length() < 2) return false;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, LEVEL_PROFILE) VALUES (?, ?) " +
                "ON CONFLICT(PATH) DO UPDATE SET LEVEL_PROFILE = excluded.LEVEL_PROFILE")) {
            ps.setString(1, k);
            ps.setString(2, encoded);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setLevelProfile failed for " + k
                    + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Read the encoded level profile for a track, or {@code null} if there is no
     * row, the column is NULL, or the read fails.
     */
    public String levelProfile(String path) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null) return null;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT LEVEL_PROFILE FROM TRACK_ANALYSIS WHERE PATH = ?")) {
            ps.setString(1, k);
            try (ResultSet rs = ps.executeQuery()) {
                // A NULL LEVEL_PROFILE comes back as null from getString, the same result as no
                // row.
                if (rs.next()) return rs.getString(1);
            }
        } catch (SQLException e) {
            // fall through to null
        }
        return null;
    }

    /** A manual BPM edit — sets BPM_MANUAL=1 so later auto writes never override it. */
    public boolean setBpmManual(String path, double bpm) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null || bpm <= 0) return false;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, BPM, BPM_MANUAL, ANALYZED_AT) VALUES (?, ?, 1, ?) "
                + "ON CONFLICT(PATH) DO UPDATE SET BPM = excluded.BPM, BPM_MANUAL = 1")) {
            ps.setString(1, k);
            ps.setDouble(2, bpm);
            ps.setLong(3, System.currentTimeMillis() / 1000L);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setBpmManual failed for " + k
                    + ": " + e.getMessage());
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Hot Cues — CUE_1..CUE_8 per-track persistence.
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Persist a hot-cue position (absolute track-time seconds) for
     * {@code slot} 1..8 on a track. Upsert like {@link #setBpmManual}: the row is
     * inserted if absent, otherwise only the slot's column is updated.
     *
     * @param seconds {@code >= 0} (use {@link #clearCue} to unset).
     */
    public boolean setCue(String path, int slot, double seconds) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null || seconds < 0) return false;
        // The slot is range-checked before it is concatenated into the column name, so only
        // CUE_1..CUE_8 can reach the SQL text.
        if (slot < 1 || slot > CUE_SLOTS) return false;
        ensure(c);
        String col = "CUE_" + slot;
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, " + col + ") VALUES (?, ?) "
                + "ON CONFLICT(PATH) DO UPDATE SET " + col + " = excluded." + col)) {
            ps.setString(1, k);
            ps.setDouble(2, seconds);
            boolean ok = ps.executeUpdate() > 0;
            // The cache is dropped even when the upsert reports no row changed, so the next getCue
            // always re-reads the stored value rather than trusting the in-memory copy.
            invalidateCues(k);
            return ok;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setCue failed for " + k + " slot " + slot
                    + ": " + e.getMessage());
            invalidateCues(k);   // write didn't take — re-read from DB on next getCue
            return false;
        }
    }

    /**
     * Clear a hot-cue slot by setting it back to {@link #NO_CUE} (-1). A track
     * with no row is left untouched.
     */
    public boolean clearCue(String path, int slot) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null) return false;
        if (slot < 1 || slot > CUE_SLOTS) return false;
        ensure(c);
        String col = "CUE_" + slot;
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE TRACK_ANALYSIS SET " + col + " = -1 WHERE PATH = ?")) {
            ps.setString(1, k);
            // The update count is ignored: a track with no row still returns true.
            ps.executeUpdate();
            invalidateCues(k);   // force a fresh re-read after the write
            return true;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] clearCue failed for " + k + " slot " + slot
                    + ": " + e.getMessage());
            invalidateCues(k);
            return false;
        }
    }

    // ── Read-path cache ─────────────────────────────────────────────────────
    // Each double[] holds CUE_SLOTS slot-values, {@link #NO_CUE} for unset slots.
    // Populated on the first {@link #getCue(String,int)} of a key and invalidated
    // on every cue write for that key.
    private final ConcurrentHashMap<String, double[]> cueCache = new ConcurrentHashMap<>();

    private void invalidateCues(String k) {
        if (k != null) cueCache.remove(k);
    }

    /**
     * Read back a hot-cue slot. {@link #NO_CUE} if unset, if the slot or path is
     * invalid, if the track has no row, or if no database is available.
     */
    public double getCue(String path, int slot) {
        String k = key(path);
        if (k == null || slot < 1 || slot > CUE_SLOTS) return NO_CUE;
        double[] row = cueCache.get(k);
        if (row == null) {
            row = readCueRow(k);
            // A null here means no connection, not a missing row; caching nothing lets a later
            // call retry once the database comes up. A track with no row still caches an
            // all-NO_CUE array.
            if (row == null) return NO_CUE;   // DB unavailable — don't populate the cache
            cueCache.put(k, row);
        }
        // Slot numbers are 1-based, so slot 1 reads index 0.
        return row[slot - 1];
    }

    /** Read CUE_1..CUE_8 for a track in a single query. Returns null if no
     *  connection is available, so getCue doesn't cache an empty row. */
    private double[] readCueRow(String k) {
        Connection c = conn();
        if (c == null) return null;
        ensure(c);
        double[] row = new double[CUE_SLOTS];
        // Prefilling with NO_CUE means a missing row, or a failed query, yields eight unset slots
        // instead of zeros.
        Arrays.fill(row, NO_CUE);
        StringBuilder cols = new StringBuilder();
        for (int i = 1; i <= CUE_SLOTS; i++) {
            if (i > 1) cols.append(", ");
            cols.append("CUE_").append(i);
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + cols + " FROM TRACK_ANALYSIS WHERE PATH = ?")) {
            ps.setString(1, k);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Column positions follow the SELECT order built above, so index i maps to
                    // CUE_i.
                    for (int i = 1; i <= CUE_SLOTS; i++) row[i - 1] = rs.getDouble(i);
                }
            }
        } catch (SQLException e) { /* fall through with NO_CUE defaults */ }
        return row;
    }

}

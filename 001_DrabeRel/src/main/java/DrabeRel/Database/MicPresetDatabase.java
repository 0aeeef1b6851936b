package DrabeRel.Database;

import DrabeRel.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Saves and recalls per-song mic preset snapshots in mediadb, one row per
 * song hash. Mirrors {@link EQPresetDatabase}.
 *
 * <p>The snapshot is an opaque string; this class stores and returns it
 * without interpreting it.
 *
 * <p>Every call tolerates a missing connection and swallows SQL errors.
 * The table is created lazily on first use.
 */
public final class MicPresetDatabase
{
    private static final MicPresetDatabase INSTANCE = new MicPresetDatabase();

    public static MicPresetDatabase get()
    {
        return INSTANCE;
    }

    private MicPresetDatabase() { }

    /**
     * Volatile so a thread outside the lock sees the flag once the table has been created.
     */
    private volatile boolean ensured = false;

    /** Borrows the shared mediadb connection; returns null if the database is
     *  not up yet — callers must treat that as "persistence unavailable". */
    private Connection conn()
    {
        try
        {
            // Null at any point of this chain means the database is not up yet; callers then do
            // nothing.
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null)
            {
                return null;
            }
            return Main.fp.dbm.mdb.getConnection();
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /** Creates the table once (idempotent). Safe to call repeatedly. */
    private synchronized void ensure(Connection c)
    {
        // After one success this returns at once; a null connection leaves ensured false for a
        // later call.
        if (ensured || c == null)
        {
            return;
        }
        try (Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE IF NOT EXISTS MIC_PRESETS ("
                    + "SONGHASH TEXT PRIMARY KEY, "
                    + "PRESET TEXT)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_micpresets_hash "
                    + "ON MIC_PRESETS(SONGHASH)");
            ensured = true;
        }
        catch (SQLException e)
        {
            // Leave ensured false so a later attempt can retry.
        }
    }

    /** Saves (or overwrites) the preset for a song. */
    public void savePreset(String songHash, String snapshot)
    {
        Connection c = conn();
        if (c == null || songHash == null || songHash.isEmpty() || snapshot == null)
        {
            return;
        }
        // If creation failed, the statement below fails too and the error is swallowed.
        ensure(c);
        // Upsert keyed on SONGHASH.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO MIC_PRESETS (SONGHASH, PRESET) VALUES (?, ?) "
                + "ON CONFLICT(SONGHASH) DO UPDATE SET PRESET = excluded.PRESET"))
        {
            ps.setString(1, songHash);
            ps.setString(2, snapshot);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            // Persistence is best-effort; a failed save is ignored.
        }
    }

    /**
     * Returns the saved preset for a song, or null if none / unavailable.
     */
    public String loadPreset(String songHash)
    {
        Connection c = conn();
        if (c == null || songHash == null || songHash.isEmpty())
        {
            return null;
        }
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT PRESET FROM MIC_PRESETS WHERE SONGHASH = ?"))
        {
            ps.setString(1, songHash);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    return rs.getString(1);
                }
            }
        }
        catch (SQLException e)
        {
            // Treat a read failure as "no preset".
        }
        return null;
    }

    /** True if a saved preset exists for the song. */
    public boolean hasPreset(String songHash)
    {
        Connection c = conn();
        if (c == null || songHash == null || songHash.isEmpty())
        {
            return false;
        }
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM MIC_PRESETS WHERE SONGHASH = ? LIMIT 1"))
        {
            ps.setString(1, songHash);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next();
            }
        }
        catch (SQLException e)
        {
            return false;
        }
    }
}

package DrabeRel.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores per-song EQ presets in the media database (mediadb).
 * <p>
 * Each row stores a 10-band integer array keyed by songHash.
 * Table and index are created on {@link #verifyDatabase()}; safe to call repeatedly.
 * </p>
 */
public class EQPresetDatabase
{
    /**
     * Must match the BAND_0..BAND_9 columns and the 11 placeholders in UPSERT.
     */
    private static final int BANDS = 10;
    
    private static final String CREATE =
        "CREATE TABLE IF NOT EXISTS EQPRESETS (" +
        "    SONGHASH  TEXT    PRIMARY KEY, " +
        "    BAND_0    INTEGER DEFAULT 0, " +
        "    BAND_1    INTEGER DEFAULT 0, " +
        "    BAND_2    INTEGER DEFAULT 0, " +
        "    BAND_3    INTEGER DEFAULT 0, " +
        "    BAND_4    INTEGER DEFAULT 0, " +
        "    BAND_5    INTEGER DEFAULT 0, " +
        "    BAND_6    INTEGER DEFAULT 0, " +
        "    BAND_7    INTEGER DEFAULT 0, " +
        "    BAND_8    INTEGER DEFAULT 0, " +
        "    BAND_9    INTEGER DEFAULT 0  " +
        ")";
    
    /**
     * Insert or overwrite in one statement, so saving the same song hash twice keeps one row.
     */
    private static final String UPSERT =
        "INSERT INTO EQPRESETS (SONGHASH,BAND_0,BAND_1,BAND_2,BAND_3,BAND_4," +
        "BAND_5,BAND_6,BAND_7,BAND_8,BAND_9) " +
        "VALUES (?,?,?,?,?,?,?,?,?,?,?) " +
        "ON CONFLICT(SONGHASH) DO UPDATE SET " +
        "BAND_0=excluded.BAND_0, BAND_1=excluded.BAND_1, BAND_2=excluded.BAND_2, " +
        "BAND_3=excluded.BAND_3, BAND_4=excluded.BAND_4, BAND_5=excluded.BAND_5, " +
        "BAND_6=excluded.BAND_6, BAND_7=excluded.BAND_7, BAND_8=excluded.BAND_8, " +
        "BAND_9=excluded.BAND_9";
    
    private static final String SELECT =
        "SELECT BAND_0,BAND_1,BAND_2,BAND_3,BAND_4,BAND_5,BAND_6,BAND_7,BAND_8,BAND_9 " +
        "FROM EQPRESETS WHERE SONGHASH=?";
    
    private static final String EXISTS =
        "SELECT 1 FROM EQPRESETS WHERE SONGHASH=? LIMIT 1";
    
    private final Connection conn;
    
    public EQPresetDatabase(Connection conn)
    {
        this.conn = conn;
    }

    /** Creates table + index if needed. Called from DatabaseManager at startup. */
    public boolean verifyDatabase()
    {
        try (Statement st = conn.createStatement()) 
        {
            st.execute(CREATE);
            // SONGHASH is already the primary key and so is already indexed; this index adds
            // nothing to lookups.
            st.execute("CREATE INDEX IF NOT EXISTS idx_eqpresets_hash ON EQPRESETS(SONGHASH)");
            System.out.println("EQPresetDatabase: table ready");
            return true;
        } 
        catch (SQLException e) 
        {
            Logger.getLogger(getClass().getName())
                  .log(Level.SEVERE, "EQPresetDatabase: could not create table", e);
            return false;
        }
    }

    // ── public API ────────────────────────────────────────────────────────

    /**
     * Persists a 10-band EQ preset for the given song.
     * @param songHash  identity hash of the song
     * @param values    at least 10 band values; only the first 10 are stored
     */
    public boolean savePreset(String songHash, int[] values)
    {
        // values must not be null, or .length throws; arrays longer than 10 are accepted and the
        // extra values are dropped.
        if (songHash == null || songHash.isEmpty() || values.length < BANDS)
        {
            return false;
        }
        
        try (PreparedStatement ps = conn.prepareStatement(UPSERT)) 
        {
            ps.setString(1, songHash);
            for (int i = 0; i < BANDS; i++) 
            {
                // Parameter 1 is the hash, so band i goes to parameter i+2, e.g. band 0 is
                // parameter 2 and band 9 is parameter 11.
                ps.setInt(i + 2, values[i]);
            }
            ps.executeUpdate();
            return true;
        } 
        catch (SQLException e) 
        {
            Logger.getLogger(getClass().getName())
                  .log(Level.WARNING, "EQPresetDatabase: savePreset failed for " + songHash, e);
            return false;
        }
    }

    /**
     * Loads a saved EQ preset for the given song.
     * @return int[10] of saved band values, or {@code null} if no preset exists.
     */
    public int[] loadPreset(String songHash)
    {
        if (songHash == null || songHash.isEmpty()) 
        {
            return null;
        }
        
        try (PreparedStatement ps = conn.prepareStatement(SELECT)) 
        {
            ps.setString(1, songHash);
            
            try (ResultSet rs = ps.executeQuery()) 
            {
                if (rs.next()) 
                {
                    int[] values = new int[BANDS];
                    for (int i = 0; i < BANDS; i++) 
                    {
                        // Result columns are 1-based and hold bands only, so band i is column i+1.
                        values[i] = rs.getInt(i + 1);
                    }
                    return values;
                }
            }
        } 
        catch (SQLException e) 
        {
            Logger.getLogger(getClass().getName())
                  .log(Level.WARNING, "EQPresetDatabase: loadPreset failed for " + songHash, e);
        }
        // Null covers both "no preset" and a read error; callers cannot tell them apart.
        return null;
    }

    /** Returns true if a preset exists for the given song (avoids reloading column data). */
    public boolean hasPreset(String songHash)
    {
        if (songHash == null || songHash.isEmpty()) 
        {
            return false;
        }
        
        try (PreparedStatement ps = conn.prepareStatement(EXISTS)) 
        {
            ps.setString(1, songHash);
            
            try (ResultSet rs = ps.executeQuery()) 
            {
                return rs.next();
            }
        } 
        catch (SQLException e) 
        {
            // A query error is reported as "no preset".
            return false;
        }
    }
}

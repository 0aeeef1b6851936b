package DrabeRel.SongStore;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The kiosk song-purchase gate: one venue-wide switch for the paid song system.
 * It is off by default.
 *
 * <ul>
 *   <li>{@link #CHARGE_PATRON} -- whether the patron pays for the song itself.</li>
 *   <li>{@link #ADDER_CENTS} is what the venue charges on top per purchased song, in
 *       cents.</li>
 * </ul>
 */
public final class StorePurchaseSettings {

    private static final Logger log = Logger.getLogger(StorePurchaseSettings.class.getName());

    private static final String FILE = "data/config/gui/SongPurchaseConfigPane.properties";

    /** Whether kiosk song purchases are on. */
    public static volatile boolean ENABLED = false;

    /** Whether the patron pays for the song itself. */
    public static volatile boolean CHARGE_PATRON = true;

    /** The venue's per-song charge, in cents. */
    public static volatile int ADDER_CENTS = 0;

    private static volatile boolean loaded = false;

    private StorePurchaseSettings() {}

    private static File file() { return Main.appFile(FILE); }

    /** Loads the saved settings the first time anything asks. Idempotent. */
    public static synchronized void ensureLoaded() {
        if (loaded) return;
        // loaded is set before reading, so a missing or unreadable file is never retried and the
        // defaults stand.
        loaded = true;
        File f = file();
        if (!f.exists()) return;

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            // On a read failure ENABLED keeps its default of false, so song purchases stay off.
            log.log(Level.WARNING, "Could not read " + f + "; song purchases stay off", e);
            return;
        }
        // Parse defensively: an unreadable cents value becomes 0, and negative ones
        // are clamped to 0.
        ENABLED = Boolean.parseBoolean(p.getProperty("ENABLED", "false"));
        // A missing key keeps the in-code default, so patrons are charged unless the file says
        // otherwise.
        CHARGE_PATRON = Boolean.parseBoolean(p.getProperty("CHARGE_PATRON", "true"));
        ADDER_CENTS = parseCents(p.getProperty("ADDER_CENTS", "0"));
    }

    /** Writes the current values to the .properties file and tells the kiosk. */
    public static synchronized void save() {
        Properties p = new Properties();
        p.setProperty("ENABLED", String.valueOf(ENABLED));
        p.setProperty("CHARGE_PATRON", String.valueOf(CHARGE_PATRON));
        p.setProperty("ADDER_CENTS", String.valueOf(ADDER_CENTS));
        File f = file();
        File dir = f.getParentFile();
        // mkdirs failing is not checked here; the write below then fails and is only logged.
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "Kiosk song purchases");
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not save " + f, e);
        }
        // The kiosk is notified even if writing the file failed, so the running values take effect
        // while the file can stay stale.
        StoreKiosk.get().settingsChanged();
    }

    static int parseCents(String s) {
        try {
            // trim() is applied so hand-edited values with spaces still parse; a null value throws
            // and yields 0.
            int v = Integer.parseInt(s.trim());
            return (v < 0) ? 0 : v;
        } catch (Exception e) {
            return 0;
        }
    }
}

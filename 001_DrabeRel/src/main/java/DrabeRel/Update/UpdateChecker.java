package DrabeRel.Update;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The "check for new versions" switch for the update server (updates.example), saved in
 * data/config/gui/UpdateChecker.properties. The check is off until the user turns it on.
 */
public final class UpdateChecker {

    private static final String FILE = "data/config/gui/UpdateChecker.properties";
    private static final String KEY = "CHECK_ENABLED";

    private UpdateChecker() {}

    public static boolean isCheckEnabled() {
        File f = Main.appFile(FILE);
        if (!f.exists()) return false;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            // An unreadable file leaves the check off.
            return false;
        }
        return Boolean.parseBoolean(p.getProperty(KEY, "false").trim());
    }

    public static void setCheckEnabled(boolean on) {
        Properties p = new Properties();
        p.setProperty(KEY, String.valueOf(on));
        File f = Main.appFile(FILE);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "Update check");
        } catch (Exception e) {
            System.err.println("[UpdateChecker] could not save " + f + ": " + e);
        }
    }

    /** Where "Proceed to download page" goes when the update notice names no page. */
    public static String defaultDownloadPage() {
        return "https://updates.example/download";
    }
}

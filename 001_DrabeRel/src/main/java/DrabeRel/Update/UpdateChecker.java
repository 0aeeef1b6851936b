package DrabeRel.Update;

import DrabeRel.BuildInfo;
import DrabeRel.Main;
import DrabeRel.PluginBrowser.BrowserModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * The "check for new versions" switch and the update server's address (UPDATE_URL, by default on
 * updates.example), saved in data/config/gui/UpdateChecker.properties. The check is off until the
 * user turns it on; when on, the start asks the server for its version descriptor (a Properties
 * text: version, date, critical, downloadPageUrl, notes.1, notes.2, ...).
 */
public final class UpdateChecker {

    private static final String FILE = "data/config/gui/UpdateChecker.properties";
    private static final String KEY = "CHECK_ENABLED";
    private static final String URL_KEY = "UPDATE_URL";

    private UpdateChecker() {}

    private static Properties load() {
        File f = Main.appFile(FILE);
        Properties p = new Properties();
        // With no file, the check stays off and the default URL is used.
        if (!f.exists()) return p;
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            // An unreadable file leaves the check off.
            return new Properties();
        }
        return p;
    }

    public static boolean isCheckEnabled() {
        // Only "true" in any letter case turns the check on.
        return Boolean.parseBoolean(load().getProperty(KEY, "false").trim());
    }

    public static String updateUrl() {
        return load().getProperty(URL_KEY, "https://updates.example/latest").trim();
    }

    /** At start, when the check is on: asks the update server off the UI thread and shows the
     *  notice on the EDT when its version is newer than this one. */
    public static void checkAtStartup() {
        // When off, no thread is started and the server is never contacted.
        if (!isCheckEnabled()) return;
        Thread t = new Thread(() -> {
            String url = updateUrl();
            try {
                UpdateInfo info = newerVersion(url);
                // Swing components may only be touched on the EDT.
                if (info != null) SwingUtilities.invokeLater(() -> UpdateNotificationDialog.show(null, info));
            } catch (Exception e) {
                System.err.println("[UpdateChecker] could not check " + url + ": " + e);
            }
        }, "UpdateCheck");
        // Daemon, so a slow server never keeps the application from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** The server's descriptor when its version is newer than BuildInfo.version, else null. */
    public static UpdateInfo newerVersion(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds each for connecting and reading, so the check cannot hang indefinitely.
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        Properties p = new Properties();
        try (InputStream in = c.getInputStream()) {
            p.load(in);
        }
        UpdateInfo info = new UpdateInfo();
        info.version = p.getProperty("version", "").trim();
        // The other fields are read only for a newer version.
        if (!BrowserModel.isNewer(info.version, BuildInfo.version)) return null;
        info.date = p.getProperty("date", "");
        info.critical = Boolean.parseBoolean(p.getProperty("critical", "false").trim());
        info.downloadPageUrl = p.getProperty("downloadPageUrl", "");
        // Notes are read from notes.1 upward and stop at the first missing number: with notes.1,
        // notes.2 and notes.4, only two are kept.
        for (int i = 1; p.getProperty("notes." + i) != null; i++) info.notes.add(p.getProperty("notes." + i));
        return info;
    }

    public static void setCheckEnabled(boolean on) {
        // Starts from the saved file, so UPDATE_URL and other keys survive the rewrite.
        Properties p = load();
        p.setProperty(KEY, String.valueOf(on));
        File f = Main.appFile(FILE);
        // The config folder may not exist before the first save.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "Update check");
        } catch (Exception e) {
            // A failed save is only printed; the setting stays unchanged on disk.
            System.err.println("[UpdateChecker] could not save " + f + ": " + e);
        }
    }

    /** Where "Proceed to download page" goes when the update notice names no page. */
    public static String defaultDownloadPage() {
        return "https://updates.example/download";
    }
}

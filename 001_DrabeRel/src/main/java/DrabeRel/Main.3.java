package DrabeRel;
import DrabeRel.Audio.BeatGridSelfTest;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Dj.SyncSelfTest;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Hotkeys.HotkeyService;
import DrabeRel.License.LicenseManager;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Skin.LayoutConfig;
import DrabeRel.Skin.SkinDevOverlay;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinLoader;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.QUPDarkLaf;
import DrabeRel.Utils.SliderClickToPosition;

import FensaLix.CDG.Analysis.BuildProvenance;
import FensaLix.PlayerGUI;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {
    public static final String APP_HOME;
    public static final String DATA_HOME;
    public static volatile boolean SAFE_MODE = false;
    private static boolean firstrun;
    private static long bootTime;
    public static JFrame f;
    public static Main instance;
    RotationEngine re;
    public static ConfigPane cp;
    private static String httpClientAddress;
    JPanel p;
    public static JSlider fillerVolumeBar;
    public static JSlider karaokeBalanceBar;
    public static JSlider fillerBalanceBar;
    public static volatile Throwable startupFailure;
    public static volatile boolean HARNESS;

    public static void main(String[] args) {
        System.err.println("[STARTUP] main_entry_ms=" + System.currentTimeMillis());
        // Default to the 120 Hz JavaFX pulse on Windows, honouring any user override.
        // Must run before the JavaFX toolkit first reads the property.
        if (System.getProperty("javafx.animation.pulse") == null
                && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            System.setProperty("javafx.animation.pulse", "120");
        }
        // Set up the session log first so every later diagnostic is captured.
        installSessionLog();
        // Build provenance stamp as the first session line.
        try {
            System.err.println(BuildProvenance.describe(
                    new File(APP_HOME),
                    new File(APP_HOME, "plugins"),
                    new File(APP_HOME, "plugins/data/com.cyvatix.cdgenhance/templates")));
        } catch (Throwable ignored) {
            System.err.println("[BUILD] provenance unavailable: " + ignored);
        }
        System.err.println("[INIT] APP_HOME: " + APP_HOME);
        System.err.println("[INIT] user.dir: " + System.getProperty("user.dir"));

        // Hidden harness hook: mic latency matrix, then exit.
        if (System.getProperty("qup.micMatrix") != null) {
            runMicMatrix(System.getProperty("qup.micMatrix"));
            System.exit(0);
        }

        // Hidden test hook: run the BPM detector over an audio file or a
        // directory without launching the GUI, then exit.
        if (System.getProperty("qup.bpmTest") != null) {
            runBpmTest(System.getProperty("qup.bpmTest"));
            System.exit(0);
        }

        // Hidden harness hook: DJ Sync self-test. See SyncSelfTest.
        if (System.getProperty("qup.syncTest") != null) {
            // Unlike the neighbouring hooks, this one does not call System.exit, so startup
            // continues after the self-test.
            SyncSelfTest.run();
        }

        // Hidden harness hook: beat grid self-test, then exit.
        if (System.getProperty("qup.beatgridTest") != null) {
            BeatGridSelfTest.run(System.getProperty("qup.beatgridTest"));
            System.exit(0);
        }

        // Hidden harness hook: mic effects capture, then exit.
        if (System.getProperty("qup.micEffectsShot") != null) {
            runMicEffectsShot(System.getProperty("qup.micEffectsShot"));
            System.exit(0);
        }

        // ---- Safe mode detection ----
        // Any of: -Dqup.safeMode / --safe-mode / /safe skip all plugin activation.
        if (Boolean.getBoolean("qup.safeMode")) {
            SAFE_MODE = true;
        }
        if (args != null) {
            for (String a : args) {
                if (a == null) continue;
                if (a.equalsIgnoreCase("--safe-mode") || a.equalsIgnoreCase("/safe")) {
                    SAFE_MODE = true;
                }
            }
        }
        if (SAFE_MODE) {
            System.err.println("[INIT] SAFE MODE — all plugins disabled for this session");
        }

        // Harness runs must hold the single-instance lock or die with a nonzero
        // exit; plain GUI runs show a dialog instead.
        boolean harnessRun = System.getProperty("qup.djTest") != null
                || System.getProperty("qup.exitTest") != null
                || System.getProperty("qup.paneShot") != null
                || System.getProperty("qup.skinShot") != null
                || System.getProperty("qup.paintProbe") != null
                || System.getProperty("qup.hotkeyReach") != null
                || System.getProperty("qup.hotkeyPanelShot") != null
                || System.getProperty("qup.hotkeyKeyReach") != null
                || System.getProperty("qup.videoStage4") != null
                || System.getProperty("qup.xfDiag") != null
                || System.getProperty("qup.xfGain") != null
                || System.getProperty("qup.xfPrefCheck") != null
                || System.getProperty("qup.perform1Test") != null
                || System.getProperty("qup.paletteTest") != null
                || System.getProperty("qup.importSongTest") != null
                || System.getProperty("qup.mediaTabShot") != null
                || System.getProperty("qup.sourceSearchShot") != null
                || System.getProperty("qup.sourceRotationTest") != null
                || System.getProperty("qup.playerSplitTest") != null
                || System.getProperty("qup.ytE2E") != null
                || System.getProperty("qup.cdgE2E") != null;
        // HARNESS also covers cpanelShot, selfTest and playTest runs, which do not take the
        // single-instance lock; harnessRun is only the subset that must hold it.
        HARNESS = harnessRun || Boolean.getBoolean("qup.harness")
                || System.getProperty("qup.cpanelShot") != null
                || System.getProperty("qup.selfTest") != null
                || System.getProperty("qup.playTest") != null;
        if (harnessRun) {
            // A failed lock here exits with code 2 rather than showing a dialog, since harness
            // runs may have no one watching the screen.
            if (!acquireSingleInstanceLock()) {
                // Exit nonzero so a caller cannot mistake a skipped run for a passing one.
                System.err.println("[INIT] FATAL: another QUP is already running, so this "
                        + "harness run did NOT happen. Close it and re-run \u2014 do not trust "
                        + "any results file on disk.");
                System.exit(2);
            }
        }
        else if (System.getProperty("qup.cpanelShot") == null && System.getProperty("qup.selfTest") == null
                && System.getProperty("qup.playTest") == null && System.getProperty("qup.skipTest") == null
                && !acquireSingleInstanceLock()) {
            // Only GUI runs reach here; the dialog is kept on top so it is not hidden
            // behind the already running instance.
            JOptionPane pane = new JOptionPane("QUP IS ALREADY RUNNING, THIS ONE WILL EXIT", JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
            JDialog d = pane.createDialog(null,"QUP Karaoke Engine");
            // The dialog is kept always on top so it is not hidden behind the window of the
            // instance that is already running.
            d.setAlwaysOnTop(true);
            d.setVisible(true);
            d.dispose();
            System.exit(0);
        }

        // An args array that is null passes the safe-mode loop but throws here, because args is
        // dereferenced without a null check.
        if (args.length >= 1) {
            for (int i = 0; i < args.length; i++) {
                // "/ms:<address>" passes the HTTP client address
                if (args[i].contains("/ms:")) {
                    String a = args[i].toString();
                    httpClientAddress = a.substring(4);
                }
            }
        }

        Date date = new Date();
        Main.bootTime = date.getTime();
        String dateString = date.toString();
        // Colons are replaced because they cannot appear in a Windows file name; the result is
        // used as the error-log file suffix.
        dateString = dateString.replace(":", "-");

        // Clean up error logs older than 7 days
        try {
            File appDir = new File(DATA_HOME);
            // 7 days is 604,800,000 ms; the 7L forces long arithmetic, although this product would
            // also fit in an int.
            long cutoff = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000); // 7 days in ms
            File[] oldLogs = appDir.listFiles((dir, name) ->
                    name.startsWith("draberel-errorlog-") && name.endsWith(".txt"));
            if (oldLogs != null) {
                for (File log : oldLogs) {
                    if (log.lastModified() < cutoff) {
                        log.delete();
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            // From here on System.out goes to the dated error log, so the later println
            // diagnostics land in that file instead of the console. If the file cannot be opened,
            // output stays on the original stream.
            System.setOut(new PrintStream(new FileOutputStream(
                    appFile("draberel-errorlog-" + dateString + ".txt"))));
        } catch (FileNotFoundException e1) {
        }

        // First-run resource extraction — runs before any UI is created.
        firstrun = ResourceExtractor.extractResources();
        if (firstrun) {
            System.out.println("[INIT] First run — resources extracted, continuing startup...");
        }

        // Linux window-manager diagnostics and application class name.
        LinuxWm.logEnvironment();
        LinuxWm.applyAppClassName();

        // Install the dark L&F defaults so dialogs built outside the live UI tree
        // still come up themed.
        QUPDarkLaf.install();
        System.out.println("[LAF] Active: " + UIManager.getLookAndFeel().getName() + " (" + UIManager.getLookAndFeel().getClass().getName() + ")");

        // Register global hotkeys. Errors here must never block startup.
        try { HotkeyService.start(); }
        catch (Throwable t) { System.err.println("[Hotkeys] failed to start: " + t); }

        // Click-to-position behaviour for Swing sliders.
        SliderClickToPosition.install();

        // Install bundled skins before the active skin is loaded.
        SkinLoader.installBundledSkins();

        // Load skin before any panes are constructed
        WindowLayoutConfig cfg0 = WindowLayoutConfig.get();
        // A value of null means the layout config has never stored a skin, which triggers the
        // one-time migration below. Afterwards the config key is set, so the Preferences node is
        // no longer read.
        String lastSkin = cfg0.getString("activeSkin", null);
        if (lastSkin == null) {
            // Migrate from old registry-based preference
            Preferences skinPrefs =
                    Preferences.userNodeForPackage(Main.class);
            // "ead_ovation" is the skin used when neither the config nor the Preferences node has
            // a value.
            lastSkin = skinPrefs.get("activeSkin", "ead_ovation");
            cfg0.setString("activeSkin", lastSkin);
            System.out.println("[Main] Migrated active skin from registry: " + lastSkin);
        }
        SkinTheme loadedTheme =
                SkinLoader.loadByDirName(lastSkin);
        SkinTheme.setActive(loadedTheme);

        // SkinEngine is initialised after the active theme is set, so the theme it reads is the
        // one just loaded.
        SkinEngine.init(RunMode.isDj());
        SkinDevOverlay.registerAction();

        Properties lp = new Properties();
        // This path is relative to user.dir, not to APP_HOME, so it depends on the working
        // directory at launch. If the file is missing or unreadable, lp stays empty and
        // LayoutConfig reads defaults from it.
        File lpf = new File(System.getProperty("user.dir") + "/skins/" + lastSkin + "/skin.properties");
        if (lpf.exists()) {
            try (Reader lr = new InputStreamReader(new FileInputStream(lpf), "UTF-8")) { lp.load(lr); }
            catch (Exception ignored) {
                System.err.println("[WARN] " + ignored.getMessage());
            }
        }

        LayoutConfig lc = new LayoutConfig();
        lc.readFrom(lp);
        LayoutConfig.setActive(lc);

        // Read saved volumes from the karaoke config pane's properties file.
        // Keys: KARAOKE_MUSIC_VOLUME and FILLER_MUSIC_VOLUME.
        int savedKaraokeVol = 50;
        int savedFillerVol  = 40;
        File propFile = appFile("data/config/gui/KaraokeConfigPane.properties");
        if (propFile.exists()) {
            try (InputStream is = new FileInputStream(propFile)) {
                Properties p = new Properties();
                p.load(is);
                String k = p.getProperty("KARAOKE_MUSIC_VOLUME");
                // This local f shadows the static frame field f within this block only.
                String f = p.getProperty("FILLER_MUSIC_VOLUME");
                // Values that do not parse leave the defaults of 50 and 40 in place; out-of-range
                // numbers are clamped further down.
                if (k != null) try { savedKaraokeVol = Integer.parseInt(k.trim()); } catch (NumberFormatException ignored) {}
                if (f != null) try { savedFillerVol  = Integer.parseInt(f.trim()); } catch (NumberFormatException ignored) {}
            } catch (Exception ignored) { /* keep defaults */ }
        }

        // The license manager is created before the UI is built on the event thread.
        LicenseManager.get();

        // Clamp karaoke volume so it can never start at 0 (muted)
        final int karaokeVol0 = Math.max(1, Math.min(100, savedKaraokeVol));
        final int fillerVol0  = Math.max(0, Math.min(100, savedFillerVol));

        try {
            // The sliders and the Main instance are built on the event dispatch thread, and
            // invokeAndWait blocks until they exist, so nothing after this runs before the UI is
            // constructed.
            SwingUtilities.invokeAndWait(() -> {
                // The minimum of 1 matches the clamp above, so the karaoke slider can never be
                // dragged to mute either.
                PlayerGUI.volumeBar = new JSlider (0, 1, 100, karaokeVol0); // karaoke start (clamped ≥1)
                fillerVolumeBar   = new JSlider (0, 0, 100, fillerVol0);
                // Balance runs from -100 to 100 and starts centred at 0, regardless of any saved
                // value.
                karaokeBalanceBar = new JSlider (0, -100, 100, 0);
                fillerBalanceBar  = new JSlider (0, -100, 100, 0);
                new Main();
            });
        } catch (InvocationTargetException ex) {
            // invokeAndWait wraps any exception thrown by the lambda; the cause is unwrapped so
            // startupFailure and the stack trace show the real error rather than the wrapper.
            Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
            startupFailure = cause;
            cause.printStackTrace();
            // Rethrow the real cause instead of the InvocationTargetException wrapper.
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (InterruptedException ex) {
            // Re-setting the interrupt flag keeps the interruption visible to code that catches
            // the RuntimeException.
            Thread.currentThread().interrupt(); // preserve the signal for our callers
            throw new RuntimeException("startup interrupted before the UI was built", ex);
        }

        // Save the karaoke config pane preferences on any JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Every reference is null-checked because the hook can fire after a startup
                // failure or an early exit, before the config pane exists.
                if (instance != null && cp != null && ConfigPane.kcp != null) ConfigPane.kcp.savePreferences();
            } catch (Throwable t) {
                // Failures are caught and printed so that an exception in the hook does not hide
                // the cause of the exit.
                System.err.println("[ShutdownHook] savePreferences failed: " + t);
            }
        }, "QUP-Save-On-Exit"));
    }
}

package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Hotkeys.HotkeyService;
import DrabeRel.RunMode;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.SongStore.StorePurchaseSettings;
import DrabeRel.Tour.TourAnchors;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings pages: what is set on a page, saved and loaded again is what the engines read. */
class ConfigPagesTest {

    @BeforeAll
    static void dataHome() throws Exception {
        // Set only when absent, so a value from the runner or an earlier test wins.
        if (System.getProperty("qup.dataHome") == null)
            System.setProperty("qup.dataHome", Files.createTempDirectory("qup-config").toString());
        // The run mode lives in java.util.prefs; kept out of the user's own when this JVM has not
        // opened them yet.
        if (System.getProperty("java.util.prefs.userRoot") == null)
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("qup-prefs").toString());
    }

    /** Back to the defaults, so other tests in this JVM see a fresh install. */
    @AfterEach
    void defaults() throws Exception {
        // Deletes the saved files, then builds each page again. That reloads the defaults into the
        // static fields the engines read.
        for (String n : new String[] {"KaraokeConfigPane", "NetworkConfigPane", "DatabaseConfigPane",
                "KioskConfigPane", "KioskSecurityConfigPane"})
            Files.deleteIfExists(PanePrefs.file(n).toPath());
        // The pages are Swing components, so they are built on the event thread.
        edt(() -> {
            new KaraokeConfigPane();
            new NetworkConfigPane();
            new DatabaseConfigPane(null);
            new KioskConfigPane();
            new KioskSecurityConfigPane();
        });
    }

    /**
     * Depth-first walk in component order; field() depends on this order to find the component
     * after a label.
     */
    private static List<Component> all(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) all((Container) k, out);
        }
        return out;
    }

    /** The text field placed right after the label starting with {@code label}. */
    private static JTextComponent field(Container page, String label) {
        List<Component> cs = all(page, new ArrayList<>());
        // Stops one short of the end, since a match needs a following component. A non-text
        // component there fails with ClassCastException.
        for (int i = 0; i < cs.size() - 1; i++)
            if (cs.get(i) instanceof JLabel l && l.getText().startsWith(label)) return (JTextComponent) cs.get(i + 1);
        throw new AssertionError("no field " + label);
    }

    private static AbstractButton button(Container page, String text) {
        // Returns the first button whose text matches exactly; throws if none does.
        for (Component c : all(page, new ArrayList<>()))
            if (c instanceof AbstractButton b && text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * invokeAndWait blocks until r is done; an exception thrown inside reaches the test wrapped in
     * InvocationTargetException.
     */
    private static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /** Karaoke: the singer limit set on the page is the rotation's limit after a reload. */
    @Test
    void karaokeSingerLimitSurvivesAndLimitsTheRotation() throws Exception {
        edt(() -> {
            KaraokeConfigPane page = new KaraokeConfigPane();
            field(page, "Max songs queued per singer").setText("2");
            page.savePreferences();
            // Zeroed first, so the value read afterwards can only come from the reload.
            KaraokeConfigPane.MAX_SINGER_REPEAT = 0;
            new KaraokeConfigPane();
        });
        assertEquals(2, KaraokeConfigPane.MAX_SINGER_REPEAT);
        RotationEngine re = new RotationEngine(false, null);
        re.addSingerToRotation("Ann", "hash-ann");
        // With a limit of 2, okToQueue is true after one add and false after the second.
        assertTrue(re.okToQueue("hash-ann"));
        re.addSingerToRotation("Ann", "hash-ann");
        assertFalse(re.okToQueue("hash-ann"));
    }

    /** Karaoke: the web server's closing-time change is kept; a time past midnight is refused. */
    @Test
    void closingTimeFromTheWebServerIsSavedAndRangeChecked() throws Exception {
        edt(() -> {
            KaraokeConfigPane page = new KaraokeConfigPane();
            // Minutes since midnight: 23 * 60 + 30 = 1410 is 23:30 and is accepted; 24 * 60 = 1440
            // is refused.
            assertTrue(page.setClosingTime(23 * 60 + 30));
            assertFalse(page.setClosingTime(24 * 60));
            assertEquals(23 * 60 + 30, new KaraokeConfigPane().getClosingTime());
        });
    }

    /** A bad value in the file falls back to the default. */
    @Test
    void badValuesInTheFileFallBackToDefaults() throws Exception {
        // Every value is unparsable for its key, so each must fall back to its default: 0, 120 and
        // true.
        Properties p = new Properties();
        p.setProperty("MAX_SINGER_REPEAT", "two");
        p.setProperty("CLOSING_TIME", "25:99");
        p.setProperty("NEVER_CLOSES", "maybe");
        try (OutputStream out = new FileOutputStream(PanePrefs.file("KaraokeConfigPane"))) { p.store(out, null); }
        edt(KaraokeConfigPane::new);
        assertEquals(0, KaraokeConfigPane.MAX_SINGER_REPEAT);
        assertEquals(120, KaraokeConfigPane.CLOSING_TIME);
        assertTrue(KaraokeConfigPane.NEVER_CLOSES);
        assertEquals("", KaraokeConfigPane.CIPHERKEY);
    }

    /** Network: the web server port survives a restart. */
    @Test
    void networkPortSurvives() throws Exception {
        edt(() -> {
            NetworkConfigPane page = new NetworkConfigPane();
            field(page, "Web server port").setText("8081");
            page.savePreferences();
            // Emptied, so the assert below can only pass by way of the reload.
            NetworkConfigPane.HTTP_PORT = "";
            new NetworkConfigPane();
        });
        assertEquals("8081", NetworkConfigPane.HTTP_PORT);
    }

    /** Database: the file name layout picked survives, and the tour finds the layout group. */
    @Test
    void databaseTitleLayoutSurvivesAndIsTheTourAnchor() throws Exception {
        edt(() -> {
            DatabaseConfigPane page = new DatabaseConfigPane(null);
            // This layout button must come back after the reload as SONG_TITLE_TYPE 3.
            button(page, "\\DISC-TRACK - ARTIST - TITLE.EXT").setSelected(true);
            page.savePreferences();
            DatabaseConfigPane.SONG_TITLE_TYPE = 0;
            DatabaseConfigPane reloaded = new DatabaseConfigPane(null);
            // The anchor must resolve inside the newly built page, not an earlier instance.
            assertTrue(SwingUtilities.isDescendingFrom(
                    TourAnchors.resolve(TourAnchors.DATABASE_FORMAT_GROUP), reloaded));
        });
        assertEquals(3, DatabaseConfigPane.SONG_TITLE_TYPE);
    }

    /** Kiosk and Kiosk Security: cost, paid system and card length survive. */
    @Test
    void kioskSettingsSurvive() throws Exception {
        edt(() -> {
            KioskConfigPane kiosk = new KioskConfigPane();
            KioskSecurityConfigPane security = new KioskSecurityConfigPane();
            field(kiosk, "Cost to sing").setText("150");
            button(kiosk, "Singers pay credits to sing").setSelected(true);
            field(security, "Minimum card digits").setText("6");
            kiosk.savePreferences();
            // The security page saves with savePanelState, not savePreferences.
            security.savePanelState();
            // All three are zeroed, so the asserts below read what the constructors loaded.
            KioskConfigPane.COST_TO_SING = 0;
            KioskConfigPane.USE_PAID_SYSTEM = false;
            KioskConfigPane.MIN_ID_CARD_DIGITS = 0;
            new KioskConfigPane();
            new KioskSecurityConfigPane();
        });
        assertEquals(150, KioskConfigPane.COST_TO_SING);
        assertTrue(KioskConfigPane.USE_PAID_SYSTEM);
        assertEquals(6, KioskConfigPane.MIN_ID_CARD_DIGITS);
    }

    /** Song purchases start off; switching them on is written where the store reads it. */
    @Test
    void songPurchasesAreOffUntilSwitchedOn() throws Exception {
        Properties saved = new Properties();
        edt(() -> {
            SongPurchaseConfigPane page = new SongPurchaseConfigPane();
            AbstractButton enable = button(page, "Let singers buy songs from the store at the kiosk");
            assertFalse(enable.isSelected());
            enable.setSelected(true);
            page.savePreferences();
        });
        // Read straight from the file, so the save is proven apart from the static flag.
        try (InputStream in = new FileInputStream(PanePrefs.file("SongPurchaseConfigPane"))) { saved.load(in); }
        assertEquals("true", saved.getProperty("ENABLED"));
        assertTrue(StorePurchaseSettings.ENABLED);
        // Reset here because defaults() does not delete this page's file.
        StorePurchaseSettings.ENABLED = false;
        Files.delete(PanePrefs.file("SongPurchaseConfigPane").toPath());
    }

    /** Startup Mode: choosing DJ makes the next start a DJ start, not this one. */
    @Test
    void startupModeSwitchesTheNextStart() throws Exception {
        RunMode before = RunMode.saved();
        RunMode running = RunMode.active();
        // Picks whichever mode is not running, so the test works from either start.
        RunMode other = running == RunMode.DJ ? RunMode.KARAOKE : RunMode.DJ;
        try {
            edt(() -> {
                StartupModeConfigPane page = new StartupModeConfigPane();
                button(page, other.label()).setSelected(true);
                page.savePreferences();
            });
            assertEquals(other, RunMode.saved());
            // Same instance: the running mode does not change until the relaunch.
            assertSame(running, RunMode.active());
            assertTrue(RunMode.relaunchPending());
        } finally {
            // Restores the saved mode so the next start of the program is not switched.
            RunMode.save(before);
        }
    }

    /** Preferences opens with the skin and hotkey cards mounted. */
    @Test
    void preferencesHasTheSkinAndHotkeyCards() throws Exception {
        // Started by main() before any window, as the hotkey page needs it.
        HotkeyService.start();
        edt(() -> {
            ConfigPane cp = new ConfigPane(null, "Preferences", false);
            assertTrue(cp.paneNames().containsAll(List.of("Skin & Layout", "Hotkeys", "Karaoke", "Startup Mode")));
            cp.dispose();
        });
    }
}

package DrabeRel.Tour;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.MediaConfigPane;
import DrabeRel.Docking.FloatingWindow;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.RunMode;
import DrabeRel.Utils.Dialogs;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Walks a brand-new user from an empty library to the first scan.
 *
 * Everything here is about how the file names carry artist and title —
 * QUP parses them out of the name, so a mismatch imports every song under the
 * wrong name. The tour explains that and points at the right pane.
 *
 * Step 2 is driven off state rather than clicks: a timer watches
 * {@link MediaConfigPane} (folder count, scanning or not) and retargets the
 * bubble instead of listening for button presses.
 */
public final class ImportTour
{
    /** Preference key: the user asked not to be offered this tour again. */
    static final String PREF_DONT_ASK = "tour.importMedia.dontAsk";

    private static ImportTour current;

    static boolean isActive() { return current != null; }

    /** Ask on startup. Silent for audio-only installs. */
    public static void maybeAskAtStartup()
    {
        if (current != null) return;
        if (!RunMode.isKaraoke()) return;
        if (WindowLayoutConfig.get().getBool(PREF_DONT_ASK, false)) return;
        // A value of -1 (database not ready) also returns here, so the offer is made only when the
        // library is known to be empty.
        if (songCount() != 0) return;
        if (Main.cp == null) return;

        final String yes = "Yes, show me";
        final String no = "Not now";
        final String never = "Don't ask again";
        final Object[] options = { yes, no, never };

        int pick = Dialogs.option(Main.f,
                "Would you like to see how to import media into QUP?",
                "Welcome to QUP", options, options[0]);

        // 0 and 2 are indexes into options. Closing the dialog, or picking "Not now", does
        // nothing, so the question comes back on the next startup.
        if (pick == 0) {
            start();
        } else if (pick == 2) {
            WindowLayoutConfig.get().setBool(PREF_DONT_ASK, true);
            // Flushed at once so the choice lasts even if the app exits without saving the layout.
            WindowLayoutConfig.get().flush();
        }
    }

    /** Start the tour. Safe to call twice; a second call just brings it forward. */
    public static void start()
    {
        if (current != null) {
            current.bringForward();
            return;
        }
        // a guided tour in progress owns the screen
        if (QueueTour.isActive()) {
            QueueTour.start();
            return;
        }
        if (Main.cp == null) {
            Dialogs.info(Main.f,
                    "Preferences hasn't finished loading. Try again in a moment.",
                    "Preferences isn't ready yet");
            return;
        }
        current = new ImportTour(Main.cp);
        current.step1();
    }

    /** Library size, or -1 if the DB isn't up yet. */
    static int songCount()
    {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return -1;
            return Main.fp.dbm.mdb.getSongCount();
        } catch (Throwable t) {
            System.err.println("[Tour] song count: " + t);
            return -1;
        }
    }

    // =========================================================================

    private enum Stage { STEP1, STEP2, NO_SONGS, FINISH }

    private enum Step2 { ADD, SCAN, SCANNING }

    private final ConfigPane cp;

    private SpotlightOverlay overlay;
    private Stage stage;
    private Step2 step2;

    /** Watches the scan while step 2 is up. */
    private final javax.swing.Timer poll = new javax.swing.Timer(250, e -> pollStep2());

    /** Always-on-top windows this tour lowered under the prefs pane. */
    private final java.util.Map<Window, Boolean> lowered = new java.util.LinkedHashMap<>();

    /** A modal picker papers over the whole layered pane; get out of its way. */
    private final java.util.function.Consumer<Boolean> pickerHook = opening -> {
        // The picker listener may be called off the EDT, so overlay changes are passed to the EDT
        // here.
        Runnable r = () -> {
            if (overlay == null) return;

            // The overlay is suspended rather than removed, so the same bubble comes back once the
            // picker closes.
            if (opening) overlay.suspend(); else overlay.resume();
        };

        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    };

    /** Runs when a scan ends. */
    private final Runnable scanHook = this::onScanFinished;

    /** If the user closes the prefs pane the tour has nowhere to point. */
    private final ComponentAdapter prefsHidden = new ComponentAdapter() {
        public void componentHidden(ComponentEvent e) { end(); }
    };

    /**
     * The three listeners added here are removed only in end(). Every exit path has to go through
     * end(), or the hooks would keep a dead tour alive.
     */
    private ImportTour(ConfigPane cp)
    {
        this.cp = cp;
        cp.addComponentListener(prefsHidden);
        NativeFileChooser.addPickerListener(pickerHook);
        MediaConfigPane.addScanListener(scanHook);
        System.out.println("[Tour] import-media tour started");
    }

    // ---- step 1: the naming question --------------------------------------

    private void step1()
    {
        stage = Stage.STEP1;
        // Back from step 2 comes here. Stopping the poll keeps it from moving the bubble away from
        // step 1.
        poll.stop();
        showPrefs("Database");

        overlayOn(cp.getRootPane()).show(
                "database.formatGroup", Strings.S1_TITLE, Strings.S1_BODY,
                Arrays.asList(
                        new SpotlightOverlay.Choice(Strings.SKIP, this::end, false),
                        new SpotlightOverlay.Choice(Strings.S1_CONFIRM, this::step2, true)));
    }

    // ---- step 2: add the folder, then rescan ------------------------------

    private void step2()
    {
        stage = Stage.STEP2;
        // Cleared so the first poll always shows a bubble, even if the state matches the one last
        // seen before Back or Try again.
        step2 = null;
        showPrefs("Media");
        // This only fixes which root pane to use. pollStep2 picks the target and shows the bubble.
        overlayOn(cp.getRootPane());
        pollStep2();
        poll.start();
    }

    /** Look at the scan and folder state and retarget the bubble. */
    private void pollStep2()
    {
        if (stage != Stage.STEP2 || overlay == null) return;

        MediaConfigPane mcp = cp.mcp;
        // Scanning wins over folder count, so a running scan always shows the wait bubble even
        // while there are no folders. Zero folders means ADD, and one or more means SCAN.
        Step2 want = mcp.isScanning()            ? Step2.SCANNING
                   : mcp.karaokeFolderCount() == 0 ? Step2.ADD
                   : Step2.SCAN;

        // Polled every 250 ms, so only a change of state re-shows the bubble; without this check
        // the overlay would be rebuilt four times a second and flicker.
        if (want == step2) return;
        step2 = want;

        List<SpotlightOverlay.Choice> nav = Arrays.asList(
                new SpotlightOverlay.Choice(Strings.SKIP, this::end, false),
                new SpotlightOverlay.Choice(Strings.BACK, this::step1, false));

        switch (want) {
            case ADD -> overlay.show("media.addFolder", Strings.S2_TITLE, Strings.S2_ADD, nav);
            case SCAN -> overlay.show("media.rescan", Strings.S2_TITLE, Strings.S2_SCAN, nav);
            // A null target shows the bubble with no spotlight. Back is left out while a scan
            // runs, so the user cannot go back to step 1 in the middle of a scan.
            case SCANNING -> overlay.show(null, Strings.S2_TITLE, Strings.S2_SCANNING,
                    Arrays.asList(new SpotlightOverlay.Choice(Strings.SKIP, this::end, false)));
        }
    }

    private void onScanFinished()
    {
        // The scan listener fires for every scan, including scans started outside the tour. Only a
        // scan that ends while step 2 is showing moves the tour on.
        if (stage != Stage.STEP2) return;
        poll.stop();

        int n = songCount();
        // A count of -1 (database not up, or the count threw) goes to noSongs along with 0, so an
        // unreadable library reads as an empty one.
        if (n > 0) {
            finish(n);
        } else {
            noSongs();
        }
    }

    private void noSongs()
    {
        stage = Stage.NO_SONGS;
        showPrefs("Media");

        overlayOn(cp.getRootPane()).show(null, Strings.NONE_TITLE, Strings.NONE_BODY,
                Arrays.asList(
                        new SpotlightOverlay.Choice(Strings.SKIP, this::end, false),
                        new SpotlightOverlay.Choice(Strings.TRY_AGAIN, this::step2, true)));
    }

    private void finish(int n)
    {
        stage = Stage.FINISH;

        // the scan is over; put Preferences away so the library can be seen
        cp.removeComponentListener(prefsHidden);            // closing must not end the tour
        // The overlay sits on the prefs root pane, which is about to be hidden. It is dropped here
        // so the final bubble can go on the main frame.
        if (overlay != null) {
            overlay.uninstall();
            overlay = null;
        }
        // With prefsHidden already removed, hiding the pane here does not end the tour.
        cp.setVisible(false);

        StringBuilder body = new StringBuilder(String.format(Strings.DONE_COUNT,
                Integer.valueOf(n), n == 1 ? "" : "s"));

        List<String[]> sample;
        // Any failure, including a null Main.fp chain, leaves an empty sample, and then the sample
        // list and the "check the pattern" hint are both left out.
        try { sample = Main.fp.dbm.mdb.sampleArtistTitle(3); }
        catch (Throwable t) { sample = new ArrayList<>(); }

        if (!sample.isEmpty()) {
            body.append(Strings.DONE_SAMPLE).append("<ul>");
            for (String[] at : sample)
                body.append("<li>").append(esc(at[0])).append(" — ").append(esc(at[1])).append("</li>");
            body.append("</ul>");
            body.append(Strings.DONE_CHECK);
        }

        // bring the library up and land on Karaoke
        MediaLibraryWindow ml = Main.mediaLibrary;
        if (ml != null) {
            try {
                if (!ml.isDocked() && !ml.isWindowShowing()) ml.showFloatingWindow();
                ml.selectLeaf("karaoke");
            } catch (Throwable t) {
                System.err.println("[Tour] could not select the Karaoke leaf: " + t);
            }
        }

        // the library now holds songs, so offer the queue tour next
        if (Main.f == null) { end(); return; }
        Main.f.toFront();

        body.append(Strings.NEXT_TOUR);
        overlayOn(Main.f.getRootPane()).show(null, Strings.DONE_TITLE, body.toString(),
                Arrays.asList(
                        new SpotlightOverlay.Choice(Strings.NEXT_NO, this::end, false),
                        new SpotlightOverlay.Choice(Strings.NEXT_YES, () -> {
                            // end() runs first so that current is cleared; otherwise QueueTour
                            // would still find this tour active.
                            end();
                            QueueTour.start();
                        }, true)));
    }

    // ---- plumbing ----------------------------------------------------------

    private void end()
    {
        poll.stop();
        cp.removeComponentListener(prefsHidden);
        NativeFileChooser.removePickerListener(pickerHook);
        MediaConfigPane.removeScanListener(scanHook);

        if (overlay != null) {
            overlay.uninstall();
            overlay = null;
        }

        restoreLowered();

        // This guard stops an end() from a tour that is no longer current from clearing the field
        // or logging twice.
        if (current == this) {
            current = null;
            System.out.println("[Tour] import-media tour ended at " + stage);
        }
    }

    /** Called when the tour is started a second time: just bring it forward. */
    private void bringForward()
    {
        if (overlay == null) return;
        Window w = SwingUtilities.getWindowAncestor(overlay.rootPane());
        if (w != null) {
            w.setVisible(true);
            w.toFront();
        }
    }

    // ---- Always-on-top windows covering Preferences ------------------------

    private void showPrefs(String pane)
    {
        cp.showPane(pane);
        // Runs after showPane, while the pane is showing, because lowerCoveringWindows skips
        // everything when cp is not showing.
        lowerCoveringWindows();
        cp.toFront();
    }

    private SpotlightOverlay overlayOn(JRootPane root)
    {
        // reuse the overlay if it already sits on this root pane
        if (overlay != null && overlay.rootPane() == root) return overlay;
        if (overlay != null) overlay.uninstall();
        overlay = SpotlightOverlay.install(root);
        return overlay;
    }

    /**
     * Always-on-top floating windows can cover the prefs pane. Lower (not
     * hide) any that overlap it; the tour puts them back when it ends.
     *
     * Only FloatingWindow instances are touched, so JDK internals and other
     * dialogs are left alone.
     */
    private void lowerCoveringWindows()
    {
        // Only floating windows that overlap the pane's current bounds are lowered. A window moved
        // over it later is not lowered until the next showPrefs.
        Rectangle prefs = cp.isShowing() ? cp.getBounds() : null;
        if (prefs == null) return;

        for (Window w : Window.getWindows()) {
            if (w == cp || !w.isShowing()) continue;
            // A window that is already in the map is skipped, so each window is stored once and is
            // restored only once.
            if (!w.isAlwaysOnTop() || lowered.containsKey(w)) continue;
            if (!(w instanceof FloatingWindow)) continue;

            if (!w.getBounds().intersects(prefs)) continue;

            try {
                w.setAlwaysOnTop(false);
                // A window is recorded only after setAlwaysOnTop succeeds, so restoreLowered never
                // raises a window this tour did not lower.
                lowered.put(w, Boolean.TRUE);
                System.out.println("[Tour] lowered always-on-top window over Preferences: "
                        + describe(w));
            } catch (Throwable t) {
                System.err.println("[Tour] could not lower " + describe(w) + ": " + t);
            }
        }
    }

    /** Put every window {@link #lowerCoveringWindows()} touched back on top. */
    private void restoreLowered()
    {
        for (Window w : lowered.keySet()) {
            try {
                // Windows disposed during the tour are skipped. Each restore has its own try, so
                // one failure does not stop the rest being raised.
                if (w.isDisplayable()) w.setAlwaysOnTop(true);
            } catch (Throwable ignore) { }
        }
        // Cleared so that ending twice does nothing the second time.
        lowered.clear();
    }

    private static String describe(Component c)
    {
        String t = (c instanceof Frame f)  ? f.getTitle()
                : (c instanceof Dialog d) ? d.getTitle()
                : null;
        return c.getClass().getSimpleName() + (t != null ? " \"" + t + "\"" : "");
    }

    private static String esc(String s)
    {
        // A null value or the literal text "NULL" is shown as an italic "(none)".
        if (s == null || "NULL".equals(s)) return "<i>(none)</i>";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // =========================================================================

    /**
     * Every user-facing string in the tour. They render with HTML enabled,
     * so <b>, <i> and <ul> work.
     */
    static final class Strings
    {
        // ---- asking to begin ----
        static final String ASK_TITLE = "Welcome to QUP";
        static final String ASK_TEXT = "Would you like to see how to import media into QUP?";
        static final String ASK_YES = "Yes, show me";
        static final String ASK_LATER = "Not now";
        static final String ASK_NEVER = "Don't ask again";
        static final String SKIP = "Skip tour";
        static final String BACK = "Back";

        // ---- step 1: the file-name format ----
        static final String S1_TITLE = "Step 1 of 2 — How are your files named?";
        static final String S1_BODY = "QUP reads the artist and title from each file's name. Pick the"
                + " pattern that looks like your files.<br><br>"
                + "For example, <b>Queen - Bohemian Rhapsody.zip</b> is <b>\\ARTIST - TITLE.EXT</b>,"
                + " and <b>SC8113-05 - Queen - Bohemian Rhapsody.zip</b> is <b>\\DISC-TRACK - ARTIST - TITLE.EXT</b>.";
        static final String S1_CONFIRM = "My files look like this →";

        // ---- step 2: the folder and the scan ----
        static final String S2_TITLE = "Step 2 of 2 — Add your karaoke folder";
        static final String S2_ADD = "Click <b>Add Folder</b> and choose the folder that holds your"
                + " karaoke files. Folders inside it are included too.";
        static final String S2_SCAN = "Now click <b>Rescan All</b>. QUP reads every karaoke file in"
                + " your folder into the library.";
        static final String S2_SCANNING = "Scanning… A big library can take a few minutes. QUP will"
                + " tell you when it's done.";

        // ---- when the scan finds nothing ----
        static final String NONE_TITLE = "No songs found";
        static final String NONE_BODY = "The scan didn't add any karaoke songs. QUP imports:<ul>"
                + "<li><b>.zip</b> (MP3+G)</li>"
                + "<li><b>.mp3</b>, <b>.wav</b> or <b>.ogg</b> with a matching <b>.cdg</b> beside it</li>"
                + "<li>video: <b>.mp4 .mkv .avi .wmv .webm .mov</b></li></ul>"
                + "Check that the folder holds files like these, and that <b>Filler</b> is not ticked"
                + " for it (filler folders feed the background-music list, not the karaoke library).";
        static final String TRY_AGAIN = "Try again";

        // ---- when the scan works ----
        static final String DONE_TITLE = "You're set";
        static final String DONE_COUNT = "<b>%d</b> song%s in your library."
                + " You'll find them in the <b>Local Library</b> in the main window.";
        static final String DONE_SAMPLE = "<br><br>The first few, as QUP read them:";
        static final String DONE_CHECK = "<br>If the artist and title look swapped or wrong,"
                + " your files follow a different pattern: pick it in Preferences → Database,"
                + " press <b>CLEAR MEDIA DATABASE</b>, then <b>Rescan All</b>.";
        static final String DONE = "Done";
        static final String NEXT_TOUR = "<br><br><b>Would you like to see how to queue a song?</b>";
        static final String NEXT_YES = "Yes, show me";
        static final String NEXT_NO = "No thanks";

        // ---- preferences refused to open ----
        static final String PREFS_TITLE = "Preferences isn't ready yet";
        static final String PREFS_TEXT = "Preferences hasn't finished loading. Try again in a moment.";
    }
}

/*
 * Runs a three-step on-screen walkthrough that takes the user from typing in the karaoke library
 * search field, to double-clicking a song, to naming a singer in the add-singer dialog, and then
 * points at the queued row in the playlist. A single static instance holds the running tour:
 * start() creates it, and each step method sets the step and calls point(), which installs or
 * reuses one SpotlightOverlay on the root pane of the anchored component. A 200 ms Swing timer
 * drives the transitions by noticing when the dialog appears or closes and, during the search
 * step, when the search text settles. end() stops the timer, removes the overlay and clears the
 * static instance.
 */
package DrabeRel.Tour;

import DrabeRel.Filelist.SingerEntryDialog;
import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.RunMode;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Dialogs;

import java.util.Arrays;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The guided walkthrough of "queueing up a song" — searching the library, double-clicking a
 * song to open the add-singer dialog, and watching it land in the playlist. Every step follows
 * a live component via {@link TourAnchors}, so the spotlight survives windows opening and closing.
 */
public final class QueueTour {

    /**
     * The current step; poll() reads it to decide whether search-settling applies, and end() logs
     * it.
     */
    private enum Step { SEARCH, PICK, NAME, DONE }

    /**
     * Queue-a-song-specific copy.
     */
    static final class S {

        static final String SKIP = "Skip tour";
        static final String NEXT = "Next \u2192";
        static final String BACK = "Back";
        static final String DONE = "Done";

        static final String SEARCH_T   = "Step 1 of 3 \u2014 Find a song";
        static final String SEARCH_B   = "Type part of a song title or an artist here, "
                                       + "for example <b>queen</b>. The list below narrows as you type.";
        static final String PICK_T     = "Step 2 of 3 \u2014 Pick the song";
        static final String PICK_B     = "<b>Double-click</b> a song in the list to queue it for a singer.";
        static final String PICK_AGAIN = "No problem. <b>Double-click</b> a song whenever you're ready.";
        static final String NAME_T     = "Step 3 of 3 \u2014 Who's singing?";
        static final String NAME_B     = "Type the singer's name here, then press <b>Enter</b>.";

        static final String DONE_T     = "It's in the playlist";
        static final String DONE_B     = "<b>%s</b> \u2014 %s is queued. QUP places each song by the "
                                       + "singer rotation, so everyone gets a fair turn; songs play "
                                       + "from the top of the playlist down.";
        static final String DONE_NOROW = "<b>%s</b> \u2014 %s is queued. You'll find it in the <b>Playlist</b>.";

        static final String EMPTY_T = "No songs yet";
        static final String EMPTY_B = "There are no karaoke songs in your library to queue. Import "
                                    + "some first: Help \u2192 Show me how to import media.";
    }

    /**
     * The one running tour, or null; start() and isActive() read it, and end() clears it.
     */
    private static QueueTour current;

    static boolean isActive() { return current != null; }

    /**
     * Start the tour, or bring an already-running one forward. While an {@link ImportTour} is
     * running, that tour is brought forward instead — only one tour can be on screen.
     */
    public static void start() {
        if (current != null) { current.bringForward(); return; }
        if (ImportTour.isActive()) { ImportTour.start(); return; }
        // Nothing starts outside karaoke mode or before the main frame exists.
        if (!RunMode.isKaraoke() || Main.f == null) return;
        // With an empty library, an info dialog is shown instead and no tour object is created.
        if (ImportTour.songCount() <= 0) {
            Dialogs.info(Main.f, "<html>" + S.EMPTY_B + "</html>", S.EMPTY_T);
            return;
        }
        current = new QueueTour();
        current.search();
    }

    private SpotlightOverlay overlay;

    private Step step;

    // Watches for the add-singer dialog opening and closing, and for the search text settling.
    private final Timer poll = new Timer(200, e -> poll());

    /**
     * The last search text seen; poll() compares the trimmed field text against it on each tick.
     */
    private String lastSearch = "";

    /**
     * The time the search text last changed; 0 means no change has been seen since the search step
     * began.
     */
    private long searchStableSince;

    /**
     * The add-singer dialog being followed, or null; comparing against it keeps one open dialog
     * from re-triggering name() on every tick.
     */
    private SingerEntryDialog dialog;

    private QueueTour() { System.out.println("[Tour] queue-a-song tour started"); }

    // --- Steps --------------------------------------------------------------

    private void search() {
        step = Step.SEARCH;
        showLibrary();
        javax.swing.JTextField f = (javax.swing.JTextField) TourAnchors.resolve("library.search");
        // Recording the current text and zeroing the timestamp means text already in the field
        // doesn't count as settled, so the user must change it first.
        lastSearch = f != null ? f.getText() : "";
        searchStableSince = 0;
        point("library.search", null, S.SEARCH_T, S.SEARCH_B, Arrays.asList(
                new SpotlightOverlay.Choice(S.SKIP, this::end, false),
                new SpotlightOverlay.Choice(S.NEXT, () -> pick(false), true)));
        if (f != null) f.requestFocusInWindow();
        poll.start();
    }

    private void pick(boolean again) {
        step = Step.PICK;
        showLibrary();
        // again is true after the user cancels the dialog, which swaps in the gentler prompt; Back
        // re-runs search() and resets the settling state.
        point("library.table", null, S.PICK_T, again ? S.PICK_AGAIN : S.PICK_B,
                Arrays.asList(new SpotlightOverlay.Choice(S.SKIP, this::end, false),
                              new SpotlightOverlay.Choice(S.BACK, this::search, false)));
        poll.start();
    }

    private void name() {
        // The timer keeps running here so poll() can notice the dialog closing.
        step = Step.NAME;
        point("singerEntry.name", null, S.NAME_T, S.NAME_B,
                Arrays.asList(new SpotlightOverlay.Choice(S.SKIP, this::end, false)));
    }

    private void done(final String singer, final Song song) {
        step = Step.DONE;
        poll.stop();
        final String title = song != null ? song.getSongTitle() : "";
        if (Main.pp != null) Main.pp.showPlaylistView();

        java.awt.Component table = TourAnchors.resolve("playlist.table");
        // haveRow picks both the body text and whether the spotlight narrows to one row; for
        // example, Ann's song found at view row 3 gives DONE_B with row 3 highlighted, while no
        // match gives DONE_NOROW over the whole table.
        final boolean haveRow = table instanceof JTable && rowFor((JTable) table, singer, title) >= 0;

        // Names are escaped because the body carries markup such as <b>, so a title containing <
        // shows literally.
        String body = String.format(haveRow ? S.DONE_B : S.DONE_NOROW, esc(singer), esc(title));
        point("playlist.table", haveRow ? (c -> rowRect((JTable) c, singer, title)) : null,
              S.DONE_T, body, Arrays.asList(new SpotlightOverlay.Choice(S.DONE, this::end, true)));
    }

    // --- Polling ------------------------------------------------------------

    private void poll() {
        java.awt.Component d = TourAnchors.resolve("singerEntry.dialog");
        // A newly showing dialog that differs from the tracked one moves the tour to the name
        // step.
        if (d instanceof SingerEntryDialog && d.isShowing() && d != dialog) {
            dialog = (SingerEntryDialog) d;
            name();
            return;
        }
        if (dialog != null) {
            if (!dialog.isShowing()) {
                final SingerEntryDialog closed = dialog;
                dialog = null;
                // Confirmed goes on to the playlist; cancelled returns to picking with the
                // PICK_AGAIN wording.
                if (closed.isConfirmed()) {
                    // Let the playlist update before pointing at it.
                    SwingUtilities.invokeLater(() -> done(closed.getQueuedSingerName(), closed.getSong()));
                    // No further ticks are wanted once done() is queued, and done() also stops the
                    // timer.
                    poll.stop();
                } else {
                    pick(true);
                }
            }
            return; // dialog still open, or its closing was just handled
        }

        // Still in the search step? Move on when they stop typing.
        if (step == Step.SEARCH) {
            javax.swing.JTextField f = (javax.swing.JTextField) TourAnchors.resolve("library.search");
            String text = f != null ? f.getText().trim() : "";
            // Advancing needs non-empty text, a recorded change and more than 1200 ms without
            // another change. Typing queen and pausing advances on the first 200 ms tick past 1200
            // ms, about 1.4 s after the last keystroke.
            if (!text.equals(lastSearch)) {
                lastSearch = text;
                searchStableSince = System.currentTimeMillis();
            } else if (!text.isEmpty() && searchStableSince != 0
                    && System.currentTimeMillis() - searchStableSince > 1200) {
                pick(false);
            }
        }
    }

    // --- Helpers ------------------------------------------------------------

    private void end() {
        poll.stop();
        if (overlay != null) { overlay.uninstall(); overlay = null; }
        // The check keeps an instance that has already been replaced from clearing the newer tour.
        if (current == this) {
            current = null;
            System.out.println("[Tour] queue-a-song tour ended at " + step);
        }
    }

    /**
     * region optionally narrows the highlight within the anchor; null highlights the whole anchor.
     */
    private void point(String anchorId, java.util.function.Function<java.awt.Component, java.awt.Rectangle> region,
                       String title, String body, List<SpotlightOverlay.Choice> choices) {
        java.awt.Component a = TourAnchors.resolve(anchorId);
        JRootPane root = a != null ? SwingUtilities.getRootPane(a) : null;
        // Falls back to the main frame's root pane; with neither available, the tour ends.
        if (root == null && Main.f != null) root = Main.f.getRootPane();
        if (root == null) { end(); return; }

        java.awt.Window w = SwingUtilities.getWindowAncestor(root);
        // Dialog windows are left as they are; other windows are raised so the spotlight is
        // visible.
        if (w != null && !(w instanceof java.awt.Dialog)) w.toFront();

        // One overlay per root pane; moving to another root replaces it.
        if (overlay == null || overlay.rootPane() != root) {
            if (overlay != null) overlay.uninstall();
            overlay = SpotlightOverlay.install(root);
        }
        overlay.show(anchorId, region, title, body, choices);
    }

    /**
     * Opens the floating library only when it is neither docked nor showing; any failure is logged
     * and the tour carries on.
     */
    private void showLibrary() {
        MediaLibraryWindow ml = Main.mediaLibrary;
        if (ml == null) return;
        try {
            if (!ml.isDocked() && !ml.isWindowShowing()) ml.showFloatingWindow();
            ml.selectLeaf("karaoke");
        } catch (Throwable t) {
            System.err.println("[Tour] could not show the karaoke library: " + t);
        }
    }

    private void bringForward() {
        if (overlay == null) return;
        java.awt.Window w = SwingUtilities.getWindowAncestor(overlay.rootPane());
        if (w != null) w.toFront();
    }

    /**
     * Model column indexes read by rowFor; a played cell equal to "YES" excludes the row.
     */
    private static final int COL_SINGER = 1;
    private static final int COL_TITLE = 2;
    private static final int COL_PLAYED = 9;

    /**
     * The view row for this singer/song, or -1. Skips played rows and prefers a row with the
     * same title over one that merely has the same singer.
     */
    private static int rowFor(JTable t, String singer, String title) {
        if (singer == null) return -1;
        int fallback = -1;
        // Scan bottom-up so the lowest matching row wins.
        for (int v = t.getRowCount() - 1; v >= 0; v--) {
            int m = t.convertRowIndexToModel(v);
            Object s = t.getModel().getValueAt(m, COL_SINGER);
            Object played = t.getModel().getValueAt(m, COL_PLAYED);
            if (!singer.equals(String.valueOf(s)) || "YES".equals(played)) continue;
            Object ti = t.getModel().getValueAt(m, COL_TITLE);
            // Title matching is a substring test, so an empty or null title never matches and the
            // singer-only fallback is used.
            if (title != null && !title.isEmpty() && String.valueOf(ti).contains(title)) return v;
            if (fallback < 0) fallback = v;
        }
        return fallback;
    }

    private static java.awt.Rectangle rowRect(JTable t, String singer, String title) {
        int v = rowFor(t, singer, title);
        if (v < 0) return null;
        java.awt.Rectangle r = t.getCellRect(v, 0, true);
        // The rectangle spans the full table width, taking its y and height from the row's first
        // cell.
        return new java.awt.Rectangle(0, r.y, t.getWidth(), r.height);
    }

    private static String esc(String s) {
        if (s == null) return "";
        // & is replaced first so the entities produced by the later replacements are not escaped
        // twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

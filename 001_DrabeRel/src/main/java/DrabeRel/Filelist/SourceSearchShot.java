/*
 * Exercises the library search for song sources in the running application and reports the results
 * to report.txt and stderr. After waiting for source rows to appear, it compares media database
 * and model row counts, then applies the search term under every source filter and records the
 * visible rows. It also simulates a right-click to list the row context menu, reads the drag
 * payload, and screenshots the library, menu and config leaf. The special term "licence" runs a
 * separate gate check, which clicks the licence checkbox and waits for the import count to rise.
 * All Swing access runs on the EDT through onEdt, while the waiting happens on the caller's
 * thread.
 */
package DrabeRel.Filelist;

import DrabeRel.Main;
import DrabeRel.Plugin.SongSources;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Test harness for source song search in the running application: waits
 * until source songs turn up in the library, searches with every source the
 * filter offers, reads the count label, opens the context menu of a source
 * row and takes pictures of all of it.
 *
 * Spec: "&lt;term&gt;" or "&lt;term&gt;;&lt;outdir&gt;" (default outdir
 * "source-search-shots"). "licence" instead of a term checks the import gate:
 * 45 s after start nothing may be imported, then the licence checkbox is
 * clicked and within 180 s songs must turn up.
 */
public final class SourceSearchShot {

    private SourceSearchShot() {
    }

    /**
     * The spec is split at its last ';': "love;shots/a" searches "love" into shots/a. With no ';'
     * or a leading one, the whole spec is the term and the output goes to "source-search-shots".
     */
    public static void run(String spec) {
        String query = spec;
        File out = new File("source-search-shots");
        int semi = spec.lastIndexOf(';');
        if (semi > 0) {
            query = spec.substring(0, semi);
            out = new File(spec.substring(semi + 1));
        }
        out.mkdirs();
        try (PrintWriter rep = new PrintWriter(new File(out, "report.txt"),
                java.nio.charset.StandardCharsets.UTF_8.name())) {
            run(query, out, rep);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void run(String query, File out, PrintWriter rep) throws Exception {
        if ("licence".equals(query)) {
            licenceGate(out, rep);
            return;
        }
        // Main.fp is re-read on every round, as it may be replaced while waiting.
        FilelistPane fp = Main.fp;
        long t0 = System.currentTimeMillis();
        // Polls every second for up to 300 s until the table panel lists at least one source name.
        while (System.currentTimeMillis() - t0 < 300_000
                && (fp == null || fp.karaokeTablePanelForHarness() == null
                || fp.karaokeTablePanelForHarness().sourceNames().isEmpty())) {
            Thread.sleep(1000);
            fp = Main.fp;
        }
        final FilelistPane pane = fp;
        if (pane == null || pane.karaokeTablePanelForHarness() == null
                || pane.karaokeTablePanelForHarness().sourceNames().isEmpty()) {
            say(rep, "FAIL: no song source appeared in the library within 300 s");
            return;
        }
        say(rep, "source rows appeared after " + (System.currentTimeMillis() - t0) / 1000
                + " s of waiting");
        Thread.sleep(1500);

        // The media database against the library model; the difference is the source rows.
        int mediadb = Main.fp.dbm.mdb.getSongDatabase().size();
        // The model also holds source rows on top of the media database songs, so the difference
        // between the two counts is reported as the number of source rows.
        int modelRows = onEdt(() -> pane.model.getRowCount());
        say(rep, "mediadb rows (what CloudSync.syncCatalog uploads: getSongDatabase) = "
                + mediadb);
        say(rep, "library model rows = " + modelRows
                + " (so " + (modelRows - mediadb) + " source rows)");
        say(rep, "count label: " + onEdt(() -> pane.karaokeCountLabel.getText()));

        List<String> scopes = onEdt(() -> {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < pane.sourceScope.getItemCount(); i++) {
                l.add(pane.sourceScope.getItemAt(i));
            }
            return l;
        });
        say(rep, "source filter offers: " + scopes);

        for (String scope : scopes) {
            // Only the setText call is timed, in nanoseconds converted to ms, on the EDT. The 800
            // ms sleep that follows gives the table time to settle before rows are read.
            long ms = onEdt(() -> {
                pane.sourceScope.setSelectedItem(scope);
                long s0 = System.nanoTime();
                pane.jtfSearch.setText(query);
                return (System.nanoTime() - s0) / 1_000_000;
            });
            Thread.sleep(800);
            List<String> rows = onEdt(() -> visibleRows(pane, 25));
            int shown = onEdt(() -> pane.table.getRowCount());
            say(rep, "");
            say(rep, "== filter '" + scope + "', search '" + query + "': "
                    + shown + " rows (filter applied in " + ms + " ms)");
            for (String r : rows) say(rep, "   " + r);
            // The filter name is lowercased and runs of other characters become '-', so "All
            // Sources" is saved as library-all-sources.png.
            File png = new File(out, "library-" + scope.toLowerCase()
                    .replaceAll("[^a-z0-9]+", "-") + ".png");
            say(rep, "   picture: " + shoot(Main.mediaLibrary.getContent(), png));
        }

        // Select the last filter, then right-click the first row and read its menu.
        onEdt(() -> {
            pane.sourceScope.setSelectedItem(scopes.get(scopes.size() - 1));
            return null;
        });
        Thread.sleep(600);
        List<String> menu = onEdt(() -> {
            if (pane.table.getRowCount() == 0) return java.util.Collections.<String>singletonList("(no rows)");
            pane.table.setRowSelectionInterval(0, 0);
            Rectangle r = pane.table.getCellRect(0, 2, true);
            // A synthetic popup-trigger release with button 3 at 5 px inside cell (row 0, column
            // 2). It is handed straight to every mouse listener of the table instead of being
            // posted to the event queue.
            MouseEvent ev = new MouseEvent(pane.table, MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, true,
                    MouseEvent.BUTTON3);
            for (MouseListener l : pane.table.getMouseListeners()) l.mouseReleased(ev);
            List<String> items = new ArrayList<>();
            // Menu items are listed with a " [disabled]" marker where they are disabled; any other
            // child, such as a separator, is written as "---".
            for (java.awt.Component c : pane.pop.getComponents()) {
                if (c instanceof javax.swing.JMenuItem) {
                    items.add(((javax.swing.JMenuItem) c).getText()
                            + (c.isEnabled() ? "" : " [disabled]"));
                } else {
                    items.add("---");
                }
            }
            return items;
        });
        say(rep, "");
        say(rep, "right-click on a source row offers: " + menu);
        File menuPng = new File(out, "source-row-menu.png");
        say(rep, "   picture: " + onEdt(() -> {
            // A picture is taken only if the popup actually opened, and the popup is hidden again
            // afterwards.
            if (!pane.pop.isShowing()) return "(menu not showing)";
            String s = shoot(pane.pop, menuPng);
            pane.pop.setVisible(false);
            return s;
        }));

        // What a drag from the selected row would transfer.
        say(rep, "drag from a source row: transferable = "
                + onEdt(() -> pane.dragPayloadForHarness()));

        // Picture of the KaraFun config leaf.
        if (Main.cp != null) {
            // The config window is shown with invokeLater, without waiting, and then given 1.5 s
            // to appear before its content pane is captured.
            SwingUtilities.invokeLater(() -> {
                Main.cp.setVisible(true);
                Main.cp.showPane("KaraFun");
            });
            Thread.sleep(1500);
            say(rep, "config leaf picture: "
                    + onEdt(() -> shoot(Main.cp.getContentPane(),
                    new File(out, "config-karafun.png"))));
            SwingUtilities.invokeLater(() -> Main.cp.setVisible(false));
        }

        // Puts the first filter back and clears the search, so the library view is left as it was
        // before the run.
        onEdt(() -> {
            pane.sourceScope.setSelectedItem(scopes.get(0));
            pane.jtfSearch.setText("");
            return null;
        });
        say(rep, "");
        say(rep, "DONE");
    }

    /** 45 s must stay totally silent (no licence), after the tick songs must come. */
    private static void licenceGate(File out, PrintWriter rep) throws Exception {
        // Counts the imported source songs once 45 s have passed with no licence given; any count
        // above zero is reported as a failure.
        Thread.sleep(45_000);
        int before = SongSources.store().count("karafun");
        say(rep, "45 s after start, licence never confirmed: karafun songs listed = "
                + before + (before == 0 ? "  (ok: nothing imported)" : "  (FAIL: imported without the licence)"));

        SwingUtilities.invokeLater(() -> {
            Main.cp.setVisible(true);
            Main.cp.showPane("KaraFun");
        });
        Thread.sleep(1500);
        say(rep, "leaf before the tick: " + onEdt(() -> shoot(
                Main.cp.getContentPane(), new File(out, "licence-before.png"))));

        // Looks up the checkbox by its label prefix; it must be showing, so the config leaf has to
        // be open first.
        javax.swing.JCheckBox box = onEdt(() -> findCheck(Main.cp.getContentPane(),
                "I have the KaraFun licence"));
        if (box == null) {
            say(rep, "FAIL: licence checkbox not found in the KaraFun leaf");
            return;
        }
        say(rep, "licence checkbox found, selected = "
                + onEdt(box::isSelected) + "; clicking it");
        long t0 = System.currentTimeMillis();
        onEdt(() -> {
            box.doClick(); // clicked like a user would
            return null;
        });

        int after = 0;
        // Re-counts once per second for up to 180 s and stops at the first count above zero.
        while (System.currentTimeMillis() - t0 < 180_000) {
            Thread.sleep(1000);
            after = SongSources.store().count("karafun");
            if (after > 0) break;
        }
        say(rep, "after the tick: karafun songs listed = " + after
                + " (" + (System.currentTimeMillis() - t0) / 1000 + " s)"
                + (after > 0 ? "  (ok: the tick started the import)" : "  (FAIL: no import after the tick)"));
        Thread.sleep(2000);
        say(rep, "leaf after the tick: " + onEdt(() -> shoot(
                Main.cp.getContentPane(), new File(out, "licence-after.png"))));
        SwingUtilities.invokeLater(() -> Main.cp.setVisible(false));
        say(rep, "DONE");
    }

    /**
     * Depth-first search through the component tree. The first checkbox whose text starts with
     * prefix and which is on screen is returned, otherwise null.
     */
    private static javax.swing.JCheckBox findCheck(java.awt.Component c, String prefix) {
        if (c instanceof javax.swing.JCheckBox
                && ((javax.swing.JCheckBox) c).getText() != null
                && ((javax.swing.JCheckBox) c).getText().startsWith(prefix)
                && c.isShowing()) {
            return (javax.swing.JCheckBox) c;
        }
        if (c instanceof java.awt.Container) {
            for (java.awt.Component k : ((java.awt.Container) c).getComponents()) {
                javax.swing.JCheckBox f = findCheck(k, prefix);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Takes up to max rows in view order and converts each to its model index, because sorting or
     * filtering changes the row order. Columns 0, 1, 2 and 4 are printed, and source rows are
     * tagged "[source]".
     */
    private static List<String> visibleRows(FilelistPane pane, int max) {
        List<String> out = new ArrayList<>();
        for (int v = 0; v < Math.min(max, pane.table.getRowCount()); v++) {
            int m = pane.table.convertRowIndexToModel(v);
            out.add(pane.model.getValueAt(m, 0) + " | " + pane.model.getValueAt(m, 1)
                    + " | " + pane.model.getValueAt(m, 2) + " | "
                    + pane.model.getValueAt(m, 4)
                    + (pane.isSourceModelRow(m) ? "   [source]" : ""));
        }
        return out;
    }

    /**
     * Paints the component with printAll into an RGB image of its size and writes a PNG.
     * Components under 8 px in either dimension are skipped, and a write error is returned as text
     * instead of thrown.
     */
    private static String shoot(java.awt.Component c, File png) {
        if (c == null || c.getWidth() < 8 || c.getHeight() < 8) return "(nothing to picture)";
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        try {
            c.printAll(g);
        } finally {
            g.dispose();
        }
        try {
            javax.imageio.ImageIO.write(img, "png", png);
            return png.getPath();
        } catch (Exception e) {
            return "(write failed: " + e + ")";
        }
    }

    /**
     * Flushes after every line, so the report holds everything up to the point where a run
     * stopped.
     */
    private static void say(PrintWriter rep, String s) {
        System.err.println("[sourceSearchShot] " + s);
        rep.println(s);
        rep.flush();
    }

    private interface EdtCall<T> {
        T call() throws Exception;
    }

    /**
     * Blocks until the call has run on the EDT and returns its result. An Exception thrown by the
     * call is rethrown on the calling thread, which must not itself be the EDT.
     */
    private static <T> T onEdt(EdtCall<T> c) throws Exception {
        java.util.concurrent.atomic.AtomicReference<T> r = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.atomic.AtomicReference<Exception> err = new java.util.concurrent.atomic.AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw err.get();
        return r.get();
    }
}

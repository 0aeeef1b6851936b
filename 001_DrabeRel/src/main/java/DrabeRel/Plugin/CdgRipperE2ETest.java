/*
 * Runs the CD+G ripper plugin end to end by reaching into its private fields and methods through
 * reflection, since the test drives the plugin's own objects rather than a public API. Each user
 * action is invoked on the Swing event thread with invokeAndWait, and then the page's busy flag is
 * polled until the background work ends. Results are read back from labels, row objects, the zips
 * on disk and the work folder. Every outcome goes through check, which updates the shared pass and
 * fail counters. The finally block then restores the output settings and deletes the library rows.
 */
package DrabeRel.Plugin;

import DrabeRel.Main;

import com.cyvatix.plugin.QUPPlugin;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * End-to-end check of the CD+G Disc Ripper with a real disc in the drive.
 *
 * It reads the disc and looks it up, runs the read-speed benchmark, rips the
 * first and last track and checks their zips, then starts a rip of the second
 * track and cancels it, checking that nothing is left behind.
 *
 * The plugin's settings are put back and the test's library rows are deleted
 * afterwards. The zips are left on disk for listening.
 */
public class CdgRipperE2ETest {

    /**
     * Matched against getId() of each loaded plugin; if several share it, the last one in the list
     * is used.
     */
    private static final String PLUGIN_ID = "com.cyvatix.cdgripper";

    /**
     * Only check changes these, and run never resets them, so a second run in the same JVM adds to
     * the earlier totals.
     */
    private static int passed = 0;
    private static int failed = 0;

    /**
     * Any exception ends the run at that step: the catch records one failed check and the finally
     * block still restores settings and cleans the database.
     */
    public static void run(String arg) {
        System.err.println("\n========== CD+G Disc Ripper end-to-end ==========");
        // An arg of null, empty or "true" selects the temp folder, e.g. "true" gives
        // <tmpdir>/qup-cdgrip-e2e, while "/x" gives /x.
        File outDir = new File(arg != null && !arg.isEmpty() && !"true".equals(arg) ? arg
                : System.getProperty("java.io.tmpdir") + File.separator + "qup-cdgrip-e2e");
        outDir.mkdirs();
        // Declared outside the try so finally can reach them; a non-null originalOut is what tells
        // finally that the settings were captured and need putting back.
        Object settings = null;
        File originalOut = null;
        int originalFormat = 0;
        try {
            QUPPlugin plugin = null;
            for (QUPPlugin p : PluginLoader.getLoadedPlugins()) {
                if (PLUGIN_ID.equals(p.getId())) plugin = p;
            }
            check("the ripper plugin is loaded", plugin != null);
            // Returning here still runs finally, which skips the restore because settings is null
            // but still runs the database delete.
            if (plugin == null) return;
            Object panel = get(plugin, "panel");
            settings = get(plugin, "settings");
            check("its panel exists", panel != null);
            if (panel == null) return;

            // Send the test's zips to their own folder while it runs.
            originalOut = (File) get(settings, "outputDir");
            // Captured before being overwritten; the cast fails, and lands in the catch, if
            // outputFormat is not an Integer.
            originalFormat = (Integer) get(settings, "outputFormat");
            set(settings, "outputDir", outDir);
            set(settings, "outputFormat", 3);

            // An effectively final copy is needed because panel is reassigned below while these
            // lambdas still use it.
            Object shell = panel;
            waitFor(() -> get(shell, "redumper") != null, 60, "redumper resolved");
            waitFor(() -> call(shell, "currentPage") != null, 60, "a drive page is showing");
            // From here on, panel is the drive page rather than the shell, and later field reads
            // target it.
            panel = call(shell, "currentPage");
            System.err.println("  page for drive: " + get(panel, "drive"));

            // Read disc + lookup.
            Object pnl = panel;
            // invokeAndWait returns once onRead returns; the work itself carries on in the
            // background, and the busy flag shows when it is done.
            SwingUtilities.invokeAndWait(() -> call(pnl, "onRead"));
            // The pause lets busy become true first; a poll that ran before the flag was raised
            // would see false and return at once.
            Thread.sleep(2000);
            // A null busy throws when unboxed, and waitFor counts that as not yet finished.
            waitFor(() -> !(Boolean) get(pnl, "busy"), 300, "Read disc + lookup finished");

            // The same row objects are mutated by set below, so later reads see those changes.
            List<?> rows = (List<?>) get(panel, "rows");
            String status = ((JLabel) get(panel, "lblStatus")).getText();
            String source = ((JLabel) get(panel, "lblSource")).getText();
            String drive = ((JLabel) get(panel, "lblDrive")).getText();
            System.err.println("  drive : " + drive);
            System.err.println("  source: " + source);
            System.err.println("  status: " + status);
            check("the drive was probed and reads CD+G", drive.contains("reads CD+G"));
            check("the track list is on the grid (" + rows.size() + " rows)", rows.size() > 0);
            String discId = ((JTextField) get(panel, "tfDiscId")).getText();
            System.err.println("  disc id: " + discId);
            check("a lookup source named the disc", source.startsWith("Named by"));
            int withCdg = 0;
            // Boolean.TRUE.equals counts a null cdg as false.
            for (Object r : rows) if (Boolean.TRUE.equals(get(r, "cdg"))) withCdg++;
            check("graphics found on the tracks (" + withCdg + "/" + rows.size() + ")", withCdg > 0);
            shot(panel, new File(outDir, "e2e-1-after-read.png"));

            // Read-speed benchmark.
            long tb = System.currentTimeMillis();
            SwingUtilities.invokeAndWait(() -> call(pnl, "benchmark"));
            Thread.sleep(2000);
            waitFor(() -> !(Boolean) get(pnl, "busy"), 600, "benchmark finished");
            String bench = ((JLabel) get(panel, "lblStatus")).getText();
            // Integer division truncates, e.g. 95400 ms prints as 95 s.
            System.err.println("  " + bench + "  (" + (System.currentTimeMillis() - tb) / 1000 + " s)");
            // Passes only when the status starts with "Benchmark:", contains "Using" and does not
            // contain "failed".
            check("benchmark measured every speed and chose one",
                    bench.startsWith("Benchmark:") && !bench.contains("failed") && bench.contains("Using"));
            shot(panel, new File(outDir, "e2e-1b-after-benchmark.png"));

            // Rip the first and the last track.
            int first = (Integer) get(rows.get(0), "number");
            // With a single row, first and last are the same track, so only one track is selected.
            int last = (Integer) get(rows.get(rows.size() - 1), "number");
            for (Object r : rows) {
                int number = (Integer) get(r, "number");
                set(r, "selected", number == first || number == last);
                set(r, "overwrite", true);
            }
            // Runs before stem is read so the stems reflect the new selection; dir is read from
            // the same rows later.
            SwingUtilities.invokeAndWait(() -> call(pnl, "recomputeNames"));
            String stemFirst = (String) get(rows.get(0), "stem");
            String stemLast = (String) get(rows.get(rows.size() - 1), "stem");
            System.err.println("  ripping: " + stemFirst + " | " + stemLast);
            long t0 = System.currentTimeMillis();
            SwingUtilities.invokeAndWait(() -> call(pnl, "onRip"));
            Thread.sleep(2000);
            // 2700 s allows up to 45 minutes for both tracks.
            waitFor(() -> !(Boolean) get(pnl, "busy"), 2700, "rip finished");
            System.err.println("  rip took " + (System.currentTimeMillis() - t0) / 1000 + " s");
            System.err.println("  status: " + ((JLabel) get(panel, "lblStatus")).getText());
            for (Object r : rows) {
                if (Boolean.TRUE.equals(get(r, "selected")))
                    System.err.println("    #" + get(r, "number") + ": " + get(r, "state"));
            }
            shot(panel, new File(outDir, "e2e-2-after-rip.png"));

            // Each zip is expected at the row's dir plus stem.zip, and its size is checked against
            // the sector count from the table of contents.
            checkZip(new File((File) get(rows.get(0), "dir"), stemFirst + ".zip"),
                    stemFirst, rowSectors(panel, first));
            checkZip(new File((File) get(rows.get(rows.size() - 1), "dir"), stemLast + ".zip"),
                    stemLast, rowSectors(panel, last));

            // listFiles is not recursive, so only .part files directly in outDir are seen; it
            // returns null when outDir is not a folder, which fails the check.
            File[] parts = outDir.listFiles((dir, name) -> name.endsWith(".part"));
            check("no .part left after a finished rip", parts != null && parts.length == 0);
            for (Object r : rows) {
                if (!Boolean.TRUE.equals(get(r, "selected"))) continue;
                String st = String.valueOf(get(r, "state"));
                check("track " + get(r, "number") + " imported into the library", st.contains("in library"));
            }

            // Start a rip of the second track and cancel it mid-run.
            int mid = (Integer) get(rows.get(1), "number");
            for (Object r : rows) {
                set(r, "selected", ((Integer) get(r, "number")).intValue() == mid);
            }
            SwingUtilities.invokeAndWait(() -> call(pnl, "recomputeNames"));
            String stemMid = (String) get(rows.get(1), "stem");
            File midDir = (File) get(rows.get(1), "dir");
            // Removes any earlier zip so the exists check below reflects only this cancelled run.
            new File(midDir, stemMid + ".zip").delete();
            SwingUtilities.invokeAndWait(() -> call(pnl, "onRip"));
            // The 15 s lets the rip get under way before it is cancelled.
            Thread.sleep(15000);
            SwingUtilities.invokeAndWait(() -> call(pnl, "onCancel"));
            waitFor(() -> !(Boolean) get(pnl, "busy"), 120, "cancel finished");
            System.err.println("  after cancel: " + ((JLabel) get(panel, "lblStatus")).getText());
            check("cancel: no zip for the cancelled track", !new File(midDir, stemMid + ".zip").exists());
            File[] partsAfterCancel = outDir.listFiles((dir, name) -> name.endsWith(".part"));
            check("cancel: no .part left", partsAfterCancel != null && partsAfterCancel.length == 0);
            // Leftover work folders are named rip-* under plugins/data/<id>/work; a missing work
            // folder gives null and counts as removed.
            File[] work = new File(Main.appFile("plugins/data/" + PLUGIN_ID), "work")
                    .listFiles((dir, name) -> name.startsWith("rip-"));
            check("cancel: work folder removed", work == null || work.length == 0);
        } catch (Throwable t) {
            t.printStackTrace();
            check("no exception (" + t + ")", false);
            return;
        } finally {
            // Each restore step has its own try so one failure does not stop the others; save
            // persists the restored values.
            if (settings != null && originalOut != null) {
                try { set(settings, "outputDir", originalOut); } catch (Exception e) {}
                try { set(settings, "outputFormat", originalFormat); } catch (Exception e) {}
                try { call(settings, "save"); } catch (Exception e) { System.err.println("  could not restore settings: " + e); }
            }
            // Only rows whose FILEPATH equals the output folder's absolute path exactly are
            // deleted, and this runs even when the plugin was not found.
            try (PreparedStatement ps = Main.fp.dbm.mdb.getConnection().prepareStatement(
                    "DELETE FROM mediadb WHERE FILEPATH = ?")) {
                ps.setString(1, outDir.getAbsolutePath());
                System.err.println("  removed " + ps.executeUpdate() + " test library row(s)");
            } catch (Exception e) {
                System.err.println("  could not remove test library rows: " + e);
            }
            System.err.println("========== " + passed + " passed, " + failed + " failed ==========");
            System.err.println("Zips left for listening in: " + outDir.getAbsolutePath());
        }
    }

    /** Sector count of a track, as the panel's table of contents reports it. */
    private static int rowSectors(Object panel, int number) throws Exception {
        Object toc = get(panel, "toc");
        Method track = toc.getClass().getDeclaredMethod("track", int.class);
        track.setAccessible(true);
        Object t = track.invoke(toc, number);
        Method sectors = t.getClass().getDeclaredMethod("sectors");
        sectors.setAccessible(true);
        return (Integer) sectors.invoke(t);
    }

    /**
     * Both entries must sit at the zip root, named stem.mp3 and stem.cdg.
     */
    private static void checkZip(File zip, String stem, int sectors) {
        check("zip exists: " + zip.getName(), zip.isFile());
        if (!zip.isFile()) return;
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry mp3 = z.getEntry(stem + ".mp3");
            ZipEntry cdg = z.getEntry(stem + ".cdg");
            check("  mp3 and cdg share the stem", mp3 != null && cdg != null);
            // For example 15000 sectors needs exactly 1,440,000 bytes; a size of -1, meaning
            // unknown, fails.
            if (cdg != null) {
                check("  cdg is 96 bytes per sector of the track (" + cdg.getSize() + ")",
                        cdg.getSize() == sectors * 96L);
            }
            if (mp3 != null) {
                // 75 sectors per second at 320 kbps, within 3%.
                double expect = sectors / 75.0 * 320000.0 / 8.0;
                check("  mp3 size fits 320 kbps for the track length (" + mp3.getSize() + ")",
                        mp3.getSize() > expect * 0.97 && mp3.getSize() < expect * 1.03);
            }
        } catch (Exception e) {
            check("  zip readable (" + e + ")", false);
        }
    }

    /** Saves a picture of the panel, or of its enclosing panel when that is wide enough. */
    private static void shot(Object panel, File png) {
        try {
            JComponent c = (JComponent) call(panel, "getComponent");
            // The search starts at the parent so c itself is never returned.
            Container top = SwingUtilities.getAncestorOfClass(JPanel.class, c.getParent());
            // For example a page 800 wide with a 500-wide ancestor JPanel gives a shot of the
            // ancestor, since 500 is more than 400.
            if (top instanceof JComponent && ((JComponent) top).getWidth() > c.getWidth() / 2) {
                c = (JComponent) top;
            }
            JComponent shotOf = c;
            BufferedImage[] img = new BufferedImage[1];
            SwingUtilities.invokeAndWait(() -> {
                // At least 1 pixel each way, because BufferedImage rejects a zero width or height.
                int w = Math.max(1, shotOf.getWidth());
                int h = Math.max(1, shotOf.getHeight());
                img[0] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                shotOf.printAll(img[0].getGraphics());
            });
            // Failures are only printed and never counted as failed checks.
            ImageIO.write(img[0], "png", png);
            System.err.println("  shot: " + png);
        } catch (Exception e) {
            System.err.println("  shot failed: " + e);
        }
    }

    /** Polls once a second until the condition holds; exceptions count as not yet. */
    private static void waitFor(Cond c, int seconds, String what) throws Exception {
        // The 1000L keeps the multiplication in long. Polls run a second apart, so a condition
        // that becomes true near the deadline can still time out.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) return;
            } catch (Exception e) {}
            Thread.sleep(1000);
        }
        throw new IllegalStateException("timed out waiting for: " + what);
    }

    /** Finds a declared field on the class or one of its superclasses. */
    private static Field field(Class<?> k, String name) throws NoSuchFieldException {
        // Walks up to superclasses so inherited private fields are found; a field declared lower
        // down hides one of the same name higher up.
        Class<?> c = k;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Any failure, including a null o, is rethrown unchecked so that lambdas and callers need no
     * throws clause.
     */
    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String name, Object v) {
        try {
            // Field.set unboxes wrappers into primitive fields, e.g. an Integer into an int field.
            field(o.getClass(), name).set(o, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds only no-argument methods declared on the object's own class. Exceptions thrown by the
     * method arrive wrapped, with the method name in the message.
     */
    static Object call(Object o, String name) {
        try {
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e, e);
        }
    }

    private static void check(String name, boolean ok) {
        if (ok) {
            passed++;
            System.err.println("  ok   " + name);
        } else {
            failed++;
            System.err.println("  FAIL " + name);
        }
    }

    /**
     * Unlike Supplier, ok may throw checked exceptions; waitFor treats any Exception as not yet.
     */
    private interface Cond {
        boolean ok() throws Exception;
    }
}

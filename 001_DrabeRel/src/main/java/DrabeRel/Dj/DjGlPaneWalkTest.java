/*
 * Runs the DJ GL window with the projectM visualization and drives the real visualization pane the
 * way a user would, recording a PASS or FAIL verdict for each step. main opens the pane, selects
 * presets, clicks checkboxes, a playlist row and the radio control, then closes the pane, sleeping
 * between steps so the projector can react. All Swing work goes through onEdt or onEdtQuiet, and
 * components are found by walking the pane's component tree. Meanwhile the docked-preview callback
 * counts frames and tracks runs of blank samples per named phase. report() prints the collected
 * verdicts and ends the process with status 0 only when no check failed.
 */
package DrabeRel.Dj;

import DrabeRel.Main;
import DrabeRel.MusicVideo.VisualizationPane;
import DrabeRel.Plugin.PluginLoader;

import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Harness that opens the real {@link VisualizationPane} against the DJ GL window and walks its
 * preset list, checkboxes, playlist list and radio control, checking that the projector keeps
 * rendering, that the pane adds a consumer instead of a second renderer, and that the consumer
 * count returns to one once the pane is closed.
 *
 * <p>Takes an optional output directory as its first argument (default
 * {@code build/dj-gl-pane-walk}).
 */
public final class DjGlPaneWalkTest {

    /**
     * Pass and fail counts, changed only by check() on the main thread and read by report() for
     * the exit status.
     */
    private static int passed = 0, failed = 0;
    private static final StringBuilder verdicts = new StringBuilder();
    /**
     * Written by notePreviewFrame, which the GL surface invokes as its preview consumer, and read
     * by main; volatile makes those writes visible to the main thread.
     */
    private static volatile int previewFrames = 0, blankFrames = 0, sampledFrames = 0;
    private static volatile String phase = "startup";
    /**
     * Blank samples per phase label, built with merge so that the first blank in a phase starts at
     * 1.
     */
    private static final Map<String, Integer> blanksByPhase = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        // Set before the plugins load and the window is created, so code that reads these
        // properties at that point sees them.
        System.setProperty("qup.mode", "dj");
        System.setProperty("qup.dj.gl", "true");
        File outDir = new File(args.length > 0 ? args[0] : "build/dj-gl-pane-walk");
        outDir.mkdirs();
        System.out.println("=== P1.5 stage 3 — the real Backgrounds pane in DJ mode ===");

        // The walk below may change the projectM config file, so keep its original contents and
        // put them back (or delete the file if there was none) when the JVM exits.
        File cfg = Main.appFile("plugins/data/com.cyvatix.projectm/projectm.properties");
        // A null snapshot means the file did not exist, so the shutdown hook deletes any copy the
        // walk creates instead of writing contents back.
        byte[] cfgBefore = cfg.isFile() ? Files.readAllBytes(cfg.toPath()) : null;
        // The hook also runs when report() calls System.exit, so the config is restored on both
        // passing and failing runs.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (cfgBefore != null) Files.write(cfg.toPath(), cfgBefore);
                else Files.deleteIfExists(cfg.toPath());
                System.out.println("[walk] restored " + cfg.getName());
            } catch (Exception e) { System.err.println("[walk] COULD NOT restore " + cfg + ": " + e); }
        }));

        PluginLoader.loadPlugins();
        VisualizationPlugin viz = null;
        for (VisualizationPlugin v : PluginLoader.getVisualizationPlugins()) {
            // Picks the first plugin whose id contains "projectm" in any letter case;
            // String.valueOf turns a null id into "null" instead of throwing.
            if (String.valueOf(v.getId()).toLowerCase().contains("projectm")) { viz = v; break; }
        }
        check("projectM plugin found", viz != null, viz == null ? "not built?" : viz.getId());
        // report() exits the JVM with status 1 here, because the check above has just failed.
        if (viz == null) { report(); return; }
        final VisualizationPlugin plugin = viz;
        PluginLoader.setActiveVisualization(plugin.getId());

        DjVideoWindow win = onEdt(DjVideoWindow::get);
        // Exits directly, without verdicts, because every later check needs the GL surface.
        if (win == null || !win.isGlBacked()) { System.out.println("FATAL: no GL window"); System.exit(1); }
        DjGlSurface gl = win.glSurface();
        // Every docked-preview frame is counted and sampled for blanks.
        gl.setPreviewConsumer(DjGlPaneWalkTest::notePreviewFrame);

        win.setVisualization(plugin);
        onEdt(() -> {
            win.windowFrame().setBounds(80, 80, 1280, 720);
            win.showWindow();
            win.windowFrame().setAlwaysOnTop(true);
            return null;
        });

        // The audio pump runs as a daemon thread, so it never keeps the JVM alive after report()
        // or the exits above.
        Thread pump = new Thread(DjGlVisTest::pumpAudioForever, "pane-walk-audio");
        pump.setDaemon(true); pump.start();

        Thread.sleep(3500); // let it render
        long f0 = gl.vizFrames();
        check("the projector is running before the pane opens", gl.vizRendering() && f0 > 0,
                "vizFrames=" + f0);
        // Baseline for the reference-count checks; consumersOf returns -1 if the plugin has no
        // activeConsumers method, which makes these checks fail.
        int consumersBefore = consumersOf(plugin);
        check("one consumer to start with (the window)", consumersBefore == 1,
                "consumers=" + consumersBefore);

        // ---- open the REAL pane ---------------------------------------------------------------
        phase("pane-open");
        // The pane and its host frame are built and shown together on the EDT; both are returned
        // in one array because onEdt yields a single value.
        final Object[] built = onEdt(() -> {
            VisualizationPane p = new VisualizationPane(plugin);
            JFrame host = new JFrame("Backgrounds (walk)");
            host.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            host.getContentPane().add(p);
            host.setSize(980, 620);
            host.setLocation(80, 840);
            host.setVisible(true);
            return new Object[]{p, host};
        });
        JPanel pane = (JPanel) built[0];
        JFrame paneHost = (JFrame) built[1];
        Thread.sleep(2000);

        // Passes only if the plugin reports exactly two consumers and no live thread is named
        // "projectM-render".
        check("opening the pane adds a consumer, not a second renderer",
                consumersOf(plugin) == 2 && !threadExists("projectM-render"),
                "consumers=" + consumersOf(plugin)
                        + ", offscreen thread=" + threadExists("projectM-render"));
        // Snapshots the frame count and checks it again 1.2 s later, so a projector that stalled
        // after the pane opened fails this step.
        long fOpen = gl.vizFrames();
        Thread.sleep(1200);
        check("the projector keeps rendering with the pane open", gl.vizFrames() > fOpen,
                "vizFrames " + fOpen + " -> " + gl.vizFrames());

        // ---- browse presets --------------------------------------------------------------------
        phase("browse-presets");
        // Looks for the list whose size equals the plugin's preset count. If presetCount returns
        // -1, no list matches and the largest list is used.
        JList<?> presetList = findListWithSize(pane, presetCount(plugin));
        int presetChanges = 0;
        // Click only rows that look like real presets (their entry contains "/").
        int[] rows = realPresetRows(presetList, 5);
        if (presetList != null && rows.length > 0) {
            // A selection counts as taking effect only when the plugin's preset index differs from
            // the last index seen after a 900 ms wait.
            int before = currentPresetIndex(plugin);
            for (int row : rows) {
                onEdtQuiet(() -> presetList.setSelectedIndex(row));
                Thread.sleep(900);
                if (currentPresetIndex(plugin) != before) { presetChanges++; before = currentPresetIndex(plugin); }
            }
        }
        // Needs at least 3 of the up to 5 selected rows to change the preset; the detail shows the
        // list state when a run falls short.
        check("browsing the preset list actually changes preset", presetChanges >= 3,
                presetChanges + " of 5 selections took effect"
                        + (presetList == null ? "  (NO preset JList found in the pane)"
                                              : "  [list rows=" + presetList.getModel().getSize()
                                                + ", selected=" + presetList.getSelectedIndex()
                                                + ", plugin index=" + currentPresetIndex(plugin) + "]"));
        long fPresets = gl.vizFrames();
        Thread.sleep(900);
        check("...and the projector never stopped while browsing", gl.vizFrames() > fPresets,
                "vizFrames still advancing");

        // ---- the checkboxes and buttons a cycling user actually touches -------------------------
        phase("checkboxes-and-playlists");
        List<JCheckBox> boxes = new ArrayList<>();
        collect(pane, JCheckBox.class, boxes);
        // Each checkbox is clicked once and not clicked back, so the pane's toggles stay flipped
        // for the rest of the walk.
        for (JCheckBox cb : boxes) { onEdtQuiet(cb::doClick); Thread.sleep(350); }
        check("cycling/shuffle checkboxes toggled without stalling the projector",
                gl.vizRendering(), boxes.size() + " checkbox(es) clicked");

        // The playlist pane has its own list; toggle its first row and check the projector is unaffected.
        JList<?> playlistList = findOtherList(pane, presetList);
        if (playlistList != null && playlistList.getModel().getSize() > 0) {
            onEdtQuiet(() -> {
                playlistList.setSelectedIndex(0);
                // Synthesise a click near the top-left of the first row through the list's own listeners.
                Point p = playlistList.indexToLocation(0);
                // setSelectedIndex does not reach mouse listeners, so a MOUSE_CLICKED event 4
                // pixels inside the row's top-left corner is passed to each listener by hand.
                if (p != null) for (MouseListener ml : playlistList.getMouseListeners()) {
                    ml.mouseClicked(new MouseEvent(playlistList, MouseEvent.MOUSE_CLICKED,
                            System.currentTimeMillis(), 0, p.x + 4, p.y + 4, 1, false));
                }
            });
            Thread.sleep(900);
        }
        check("playlist tick did not disturb the projector", gl.vizRendering(),
                playlistList == null ? "no playlist control" : "playlist row toggled");

        // ---- the radio control is how the USER gets here; make sure the swap reaches the window --
        phase("swap-off-and-on");
        // Takes the first JRadioButton in depth-first order of the pane's tree.
        JRadioButton radio = find(pane, JRadioButton.class);
        check("the pane has its 'Use this background' control", radio != null,
                radio == null ? "not found" : radio.getText());
        if (radio != null) {
            long fBeforeOff = gl.vizFrames();
            // The first click is expected to turn the background off, so after 2.5 s the window
            // should report no visualization.
            onEdtQuiet(radio::doClick);
            Thread.sleep(2500);
            check("swapping the background OFF is seen by the projector",
                    win.visualization() == null, "window visualization = " + win.visualization());
            // frameCounter counts surface frames even with no visualization bound, so it shows the
            // surface still draws while vizFrames may stand still.
            check("...and the surface is still alive and drawing",
                    gl.frameCounter() > fBeforeOff, "frameCounter advancing (test pattern)");

            onEdtQuiet(radio::doClick);
            Thread.sleep(3000); // let it re-bind and render again
            check("swapping it back ON restores the visualizer on the projector",
                    win.visualization() != null && gl.vizRendering(),
                    "vizRendering=" + gl.vizRendering() + ", vizFrames=" + gl.vizFrames());
            // Waits up to 4000 ms for a screenshot; more than 200 distinct colours counts as real
            // visualizer output rather than a flat image.
            File back = gl.requestShot(new File(outDir, "after-swap-back.png"), 4000);
            check("...and the picture is a real one again",
                    back != null && DjGlVisTest.distinctColoursOf(back) > 200,
                    back == null ? "no shot" : DjGlVisTest.distinctColoursOf(back) + " colours");
        }

        // ---- close the pane: back to the window's REFERENCE and nothing less --------------------
        phase("pane-close");
        // Preview and viz frame counts taken just before closing, so the checks below measure only
        // frames drawn after the close.
        int previewBeforeClose = previewFrames;
        long fBeforeClose = gl.vizFrames();
        // Hidden and disposed on the EDT; the pane's consumer is expected to be released as a
        // result, which the consumer-count check below tests.
        onEdtQuiet(() -> { paneHost.setVisible(false); paneHost.dispose(); });
        Thread.sleep(2000);
        check("closing the pane leaves the projector rendering",
                gl.vizFrames() > fBeforeClose && gl.vizRendering(),
                "vizFrames " + fBeforeClose + " -> " + gl.vizFrames());
        check("...and the docked preview still updates", previewFrames > previewBeforeClose,
                "preview " + previewBeforeClose + " -> " + previewFrames);
        int consumersEnd = consumersOf(plugin);
        check("ref-counts balance: back to the window alone", consumersEnd == 1,
                "consumers=" + consumersEnd + " (was " + consumersBefore + " before the pane opened)");
        check("still exactly one renderer", !threadExists("projectM-render"),
                "no offscreen projectM-render thread appeared during the walk");

        // A single blank sample is only reported; the check fails on two or more blank samples in a row.
        Thread.sleep(400);
        // Requires more than 50 sampled frames, so a preview that hardly delivered frames fails
        // even when no blank run was seen.
        check("the projector never went dark for more than one frame",
                sampledFrames > 50 && maxBlankRun <= 1,
                "longest blank run = " + maxBlankRun + " sample(s) in '" + worstRunPhase + "'; "
                        + blankFrames + " isolated blanks of " + sampledFrames + " samples"
                        + (blanksByPhase.isEmpty() ? "" : "  -> " + blanksByPhase));

        // Stopped on the EDT before report(), because report() exits the JVM and never returns.
        onEdtQuiet(win::stop);
        report();
    }

    /** Frame from the docked preview. Counts every frame, and samples non-null ones for blanks:
     *  a frame showing no more than two distinct colours on a 6-pixel grid counts as blank, and
     *  runs of consecutive blanks are tracked per phase. */
    static void notePreviewFrame(BufferedImage img) {
        // Counted before the null test, so previewFrames includes callbacks without an image while
        // sampledFrames does not.
        previewFrames++;
        if (img == null) return;
        sampledFrames++;
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        // Samples every sixth pixel on both axes and stops at the first third colour. A 1280x720
        // frame gives at most 214 x 120 = 25680 samples, but a busy frame usually stops after a
        // few.
        for (int y = 0; y < img.getHeight(); y += 6)
            for (int x = 0; x < img.getWidth(); x += 6) {
                seen.add(img.getRGB(x, y));
                if (seen.size() > 2) { blankRun = 0; return; }
            }
        blankFrames++;
        blanksByPhase.merge(phase, 1, Integer::sum);
        if (++blankRun > maxBlankRun) { maxBlankRun = blankRun; worstRunPhase = phase; }
    }

    /**
     * Current and longest runs of consecutive blank samples; any non-blank sample resets blankRun
     * to 0.
     */
    private static volatile int blankRun = 0, maxBlankRun = 0;
    private static volatile String worstRunPhase = "-";

    private static int consumersOf(VisualizationPlugin p) {
        // Called by reflection because activeConsumers is not part of VisualizationPlugin; any
        // failure, including a missing method, returns -1.
        try { return (int) p.getClass().getMethod("activeConsumers").invoke(p); }
        catch (Throwable t) { return -1; }
    }

    private static int currentPresetIndex(VisualizationPlugin p) {
        // Reflective like consumersOf; -1 on failure leaves the index unchanged across selections,
        // so no preset change is counted.
        try { return (int) p.getClass().getMethod("getCurrentPresetIndex").invoke(p); }
        catch (Throwable t) { return -1; }
    }

    private static <T extends Component> T find(Container root, Class<T> type) {
        // Returns the first match in depth-first order, or null when the tree holds no component
        // of that type.
        List<T> out = new ArrayList<T>();
        collect(root, type, out);
        return out.isEmpty() ? null : out.get(0);
    }

    private static JList<?> findListWithSize(Container root, int size) {
        // A raw JList list, so collect can gather every JList whatever its element type.
        List<JList> out = new ArrayList<JList>();
        collect(root, JList.class, out);
        for (JList<?> l : out) if (l.getModel().getSize() == size) return l;
        // No exact match: fall back to the largest list.
        JList<?> best = null;
        for (JList<?> l : out) if (best == null || l.getModel().getSize() > best.getModel().getSize()) best = l;
        return best;
    }

    private static JList<?> findOtherList(Container root, JList<?> notThis) {
        List<JList> out = new ArrayList<JList>();
        collect(root, JList.class, out);
        for (JList<?> l : out) if (l != notThis) return l;
        return null;
    }

    /** Up to {@code want} rows, spread across the list, whose entry contains "/" and so looks like
     *  a real preset path. */
    private static int[] realPresetRows(JList<?> list, int want) {
        if (list == null) return new int[0];
        List<Integer> found = new ArrayList<Integer>();
        int n = list.getModel().getSize();
        // Spreads the scan over the list. With 400 rows and want = 5, stride = max(1, 400 / 20) =
        // 20, so rows 0, 20, 40 and so on are tried until five paths are found. Lists under 20
        // rows get stride 1.
        int stride = Math.max(1, n / (want * 4));
        for (int i = 0; i < n && found.size() < want; i += stride) {
            Object v = list.getModel().getElementAt(i);
            if (v != null && String.valueOf(v).contains("/")) found.add(i);
        }
        int[] out = new int[found.size()];
        for (int i = 0; i < out.length; i++) out[i] = found.get(i);
        return out;
    }

    /**
     * Reflective like the other plugin probes; -1 on failure or a non-List result also makes
     * findListWithSize fall back to the largest list.
     */
    private static int presetCount(VisualizationPlugin p) {
        try {
            Object names = p.getClass().getMethod("getPresetNames").invoke(p);
            return ((List<?>) names).size();
        } catch (Throwable t) { return -1; }
    }

    /**
     * Labels later blank samples, so blanksByPhase and worstRunPhase show which step of the walk
     * went dark.
     */
    private static void phase(String p){ phase = p; }

    private static <T extends Component> void collect(Container root, Class<T> type, List<? super T> out) {
        // Recurses depth-first into every Container, including ones that already matched, so
        // nested components of the same type are collected too.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add((T) c);
            if (c instanceof Container) collect((Container) c, type, out);
        }
    }

    private static boolean threadExists(String name) {
        // Scans all live threads by exact name; Thread.getAllStackTraces is used only to enumerate
        // them.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (name.equals(t.getName()) && t.isAlive()) return true;
        return false;
    }

    private static void check(String name, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        // Pads the name to 56 characters so the detail column lines up in both the live output and
        // the final summary.
        String line = String.format("  [%s] %-56s  %s%n", ok ? "PASS" : "FAIL", name, detail);
        System.out.print(line); verdicts.append(line);
    }

    private static void report() {
        System.out.println();
        System.out.println("=== verdicts ===");
        System.out.print(verdicts);
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        // Exit status 0 only when no check failed; exiting also runs the config-restoring shutdown
        // hook.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        final Object[] out = new Object[1];
        final Exception[] err = new Exception[1];
        // invokeAndWait blocks until the callable has run on the EDT. Exceptions are caught there
        // and rethrown on the calling thread, so main sees them directly instead of wrapped.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try { out[0] = c.call(); } catch (Exception e) { err[0] = e; }
        });
        if (err[0] != null) throw err[0];
        //noinspection unchecked
        return (T) out[0];
    }

    private static void onEdtQuiet(Runnable r) {
        // Exceptions are printed and swallowed, so a failed UI action surfaces later as a failing
        // check rather than aborting the walk.
        try { javax.swing.SwingUtilities.invokeAndWait(r); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only static members; the private constructor prevents instances.
     */
    private DjGlPaneWalkTest() {}
}

/*
 * Benchmarks the DJ window with a projectM preset and two CDG layers, reporting frames per second
 * and process CPU at 720p, at 1080p and fullscreen on the default screen. The main method loads
 * the plugins, opens the window, feeds both fixture CDG frames at equal 0.707 gain into the GL
 * surface and starts an audio pump on a daemon thread. Each condition then gets the same warm-up
 * and measuring window, after which the window is set back to windowed mode and the live render
 * threads are listed. Frames are counted by the GL surface when it exists, else by the Swing
 * compositor, and the run always ends with System.exit.
 */
package DrabeRel.Dj;

import DrabeRel.Plugin.PluginLoader;

import com.cyvatix.plugin.VisualizationPlugin;
import com.cyvatix.plugin.VisualizationPresets;
import com.sun.management.OperatingSystemMXBean;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Measurement: projectM + CDG in the DJ window at three
 * sizes, reporting frame rate and process CPU for each.
 */
public final class DjGlBenchTest {

    /**
     * Settle time after each size change before counting starts.
     */
    private static final int WARMUP_MS = 2500;
    private static final int MEASURE_MS = 6000;

    public static void main(String[] args) throws Exception {
        System.setProperty("qup.mode", "dj");
        // GL is wanted unless the property is exactly "false"; when it is absent it is set to
        // "true" so it is explicit for the rest of the run.
        boolean wantGl = !"false".equals(System.getProperty("qup.dj.gl"));
        if (System.getProperty("qup.dj.gl") == null) System.setProperty("qup.dj.gl", "true");

        // Only a printed label; uncapped wins over the vsync property, so both set reads as
        // UNCAPPED.
        String pacing = Boolean.getBoolean("qup.dj.uncapped") ? "UNCAPPED (no vsync, no deadline)"
                : "false".equals(System.getProperty("qup.dj.vsync")) ? "deadline loop @60" : "vsync";
        System.out.println("=== P1.5 stage 3 — measurement ===");
        System.out.println("backend : " + (wantGl ? "GL (AWTGLCanvas)" : "Java2D compositor"));
        System.out.println("pacing  : " + (wantGl ? pacing : "deadline loop @~30 (FRAME_MS=33)"));

        PluginLoader.loadPlugins();
        VisualizationPlugin viz = null;
        for (VisualizationPlugin v : PluginLoader.getVisualizationPlugins())
            if (String.valueOf(v.getId()).toLowerCase().contains("projectm")) { viz = v; break; }
        if (viz == null) { System.out.println("FATAL: projectM not built"); System.exit(2); }
        // Turns cycling off and picks the first preset whose name starts with "Supernova/", if
        // any, so every condition draws the same preset.
        pickRealPreset(viz);

        final DjVideoWindow win = onEdt(DjVideoWindow::get);
        if (win == null) { System.out.println("FATAL: no DJ window"); System.exit(2); }
        final DjGlSurface gl = win.glSurface();
        System.out.println("GL-backed: " + win.isGlBacked());
        win.setVisualization(viz);

        String[] fixtures = CdgFixture.writeAll(new File("build/deckcdg-fixtures"));
        BufferedImage cdgA = frameAt(fixtures[0], 30000);
        BufferedImage cdgB = frameAt(fixtures[1], 30000);
        // The callback fills both layers each time it runs; a fixture that failed to decode leaves
        // its layer untouched.
        if (gl != null) gl.setCdgSource((la, lb) -> {
            if (cdgA != null) la.set(cdgA, 0.707f, 1);
            if (cdgB != null) lb.set(cdgB, 0.707f, 1);
        });

        onEdt(() -> { win.windowFrame().setBounds(60, 60, 1280, 720); win.showWindow();
                      win.windowFrame().setAlwaysOnTop(true); return null; });

        // Audio is pumped on a daemon thread so it never keeps the JVM alive; the three-second
        // sleep lets the visuals start before the first condition.
        Thread pump = new Thread(DjGlVisTest::pumpAudioForever, "bench-audio");
        pump.setDaemon(true); pump.start();
        Thread.sleep(3000);

        System.out.println();
        System.out.printf("%-26s %10s %10s %12s%n", "condition", "fps", "CPU%", "frames");
        System.out.println("  " + "-".repeat(62));

        measure(win, gl, "720p  (1280x720)", () -> setSize(win, 1280, 720));
        measure(win, gl, "1080p (1920x1080)", () -> setSize(win, 1920, 1080));
        GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        Rectangle b = dev.getDefaultConfiguration().getBounds();
        String fsLabel = "fullscreen (" + b.width + "x" + b.height + ")";
        measure(win, gl, fsLabel, () -> onEdtQuiet(() -> win.windowFrame().fullscreenOnDevice(dev)));

        // Restore windowed and check which render threads are running.
        onEdtQuiet(() -> win.windowFrame().goToWindowedMode());
        // Checked after measuring, so both flags describe the threads still alive at the end of
        // the run.
        boolean swing = threadExists("DJ-Visuals"), glThread = threadExists("DJ-GL");
        System.out.println();
        System.out.println("  render threads: DJ-GL=" + glThread + "  DJ-Visuals=" + swing);
        // Holds only when DJ-GL is alive and DJ-Visuals is not; the line is printed only for a
        // GL-backed window.
        if (win.isGlBacked())
            System.out.println("  single-loop claim: " + (glThread && !swing
                    ? "HOLDS -- only the GL thread composes" : "VIOLATED -- both compositors are running"));
        System.out.println("  swingFrames composed this run: " + win.swingFrames());

        onEdtQuiet(win::stop);
        System.exit(0);
    }

    /** Frame rate + process CPU over a fixed window after a warm-up, the
     *  same budget for every condition. */
    private static void measure(DjVideoWindow win, DjGlSurface gl, String label,
                                Runnable setup) throws Exception {
        setup.run();
        Thread.sleep(WARMUP_MS);
        long f0 = frames(win, gl);
        OperatingSystemMXBean os =
                (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The first reading is discarded; later readings below zero mean no value was available
        // and are left out of the average.
        os.getProcessCpuLoad(); // prime
        double cpuSum = 0; int cpuN = 0;
        long t0 = System.nanoTime();
        while (System.nanoTime() - t0 < (long) MEASURE_MS * 1_000_000) {
            Thread.sleep(250);
            double l = os.getProcessCpuLoad();
            if (l >= 0) { cpuSum += l; cpuN++; }
        }
        long elapsedNs = System.nanoTime() - t0;
        long f1 = frames(win, gl);
        // Frames per second from the counter delta over the real elapsed time, e.g. 360 frames in
        // 6.0e9 ns gives 60.0.
        double fps = (f1 - f0) * 1e9 / elapsedNs;
        // Load is a 0-1 fraction averaged over the samples taken every 250 ms, then scaled to
        // percent; -1 marks a condition with no usable sample.
        double cpu = cpuN == 0 ? -1 : cpuSum / cpuN * 100;
        System.out.printf("  %-24s %10.1f %9.1f%% %12d   %s%n",
                label, fps, cpu, (f1 - f0), whereIsIt(win));
    }

    /** Which screen the window is on, and its refresh rate. */
    private static String whereIsIt(DjVideoWindow win) {
        Rectangle b = win.windowFrame().getBounds();
        // The screen is the one containing the window centre; the index is 1-based, and "screen ?"
        // means the centre lies on no screen.
        Point c = new Point(b.x + b.width / 2, b.y + b.height / 2);
        GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; i < devs.length; i++)
            if (devs[i].getDefaultConfiguration().getBounds().contains(c))
                return "screen " + (i + 1) + " @" + devs[i].getDisplayMode().getRefreshRate() + "Hz";
        return "screen ?";
    }

    private static long frames(DjVideoWindow win, DjGlSurface gl) {
        return gl != null ? gl.frameCounter() : win.swingFrames();
    }

    private static void setSize(DjVideoWindow win, int w, int h) {
        onEdtQuiet(() -> {
            // A fullscreen window is first returned to windowed mode, otherwise the new bounds
            // would be applied while still fullscreen.
            if (!win.windowFrame().windowedMode) win.windowFrame().goToWindowedMode();
            win.windowFrame().setBounds(60, 60, w, h);
        });
    }

    private static void pickRealPreset(VisualizationPlugin viz) {
        // A plugin without preset support keeps whatever it shows by default.
        if (!(viz instanceof VisualizationPresets vp)) return;
        vp.setCycling(false);
        List<String> names = vp.getPresetNames();
        for (int i = 0; i < names.size(); i++)
            if (names.get(i).startsWith("Supernova/")) {
                vp.selectPreset(i);
                System.out.println("preset  : " + names.get(i));
                return;
            }
    }

    /**
     * Returns null when the disc fails to load or yields no frame; otherwise the frame is copied
     * with the Src composite, so its alpha is kept as is instead of being blended.
     */
    private static BufferedImage frameAt(String audioPath, int ms) {
        DeckCdg cdg = new DeckCdg();
        if (!cdg.loadFor(audioPath)) return null;
        cdg.advanceTo(ms);
        BufferedImage f = cdg.frame();
        if (f == null) return null;
        BufferedImage copy = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(f, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static boolean threadExists(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (name.equals(t.getName()) && t.isAlive()) return true;
        return false;
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] out = new Object[1];
        // Any exception from the callable is swallowed and the result stays null, which main's
        // null check on the window turns into a fatal exit.
        SwingUtilities.invokeAndWait(() -> { try { out[0] = c.call(); } catch (Exception e) {} });
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    private static void onEdtQuiet(Runnable r) {
        // Failures are printed and the benchmark carries on.
        try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { e.printStackTrace(); }
    }

    private DjGlBenchTest() {}
}

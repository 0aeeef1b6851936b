/*
 * Drives the DJ video window with the GL path switched off through system properties and attaches
 * the first plugin whose id contains "projectm". It shows a docked preview frame and the main
 * window on the Swing event thread, while a daemon thread keeps audio flowing. The main thread
 * then walks five phases (preview shown, hidden, shown again, Backgrounds pane opened, then
 * closed), waiting and sampling the background frame size after each. A phase passes only if every
 * positive sample had the same width and height. The static pass and fail counters become the
 * process exit status in report.
 */
package DrabeRel.Dj;

import DrabeRel.Plugin.PluginLoader;

import com.cyvatix.plugin.VisualizationPlugin;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

// Runs the DJ video window with the GL hatch off (Java2D-backed) and checks that the
// background frame keeps one size while the docked preview and the Backgrounds pane
// are shown and hidden.
public final class DjHatchPreviewTest {

    private static int passed = 0, failed = 0;

    public static void main(String[] args) throws Exception {
        System.setProperty("qup.mode", "dj");
        System.setProperty("qup.dj.gl", "false");           // the hatch must be OFF

        System.out.println("=== P1.5 — the escape hatch under load ===");

        PluginLoader.loadPlugins();
        VisualizationPlugin viz = null;
        for (VisualizationPlugin v : PluginLoader.getVisualizationPlugins()) {
            // String.valueOf turns a null id into "null" instead of throwing; the match is a
            // case-insensitive substring, and the first match wins.
            if (String.valueOf(v.getId()).toLowerCase().contains("projectm")) { viz = v; break; }
        }
        check("projectM plugin found", viz != null,
                viz == null ? "not built" : viz.getId());
        // With no plugin there is nothing to render, so report ends the process here.
        if (viz == null) { report(); return; }

        // hold one preset, with cycling off
        pinPreset(viz);

        // onEdt yields null if the supplier throws, so a failure surfaces as a
        // NullPointerException on the next line.
        DjVideoWindow win = onEdt(DjVideoWindow::get);
        check("the window is Java2D-backed (the hatch really is off)",
                !win.isGlBacked(), "isGlBacked=" + win.isGlBacked());

        win.setVisualization(viz);

        // the dock deck's preview panel
        JFrame dock = onEdt(() -> {
            JFrame f = new JFrame("docked preview (hatch)");
            f.getContentPane().add(win.previewComponent());
            f.setSize(360, 240);
            f.setLocation(60, 820);
            f.setVisible(true);
            return f;
        });

        onEdt(() -> {
            win.windowFrame().setBounds(60, 60, 1280, 720);
            win.showWindow();
            win.windowFrame().setAlwaysOnTop(true);
            return null;
        });

        // keep audio flowing in the background
        Thread pump = new Thread(DjGlVisTest::pumpAudioForever, "hatch-audio");
        pump.setDaemon(true);
        pump.start();

        // A settle period before the first sample is taken.
        Thread.sleep(4000);

        // ---- phase 1: preview visible
        sample(win, "preview VISIBLE, window 1280x720", 8000);

        // ---- phase 2: preview hidden
        onEdtQuiet(() -> dock.setVisible(false));
        Thread.sleep(2500);
        sample(win, "preview HIDDEN,  window 1280x720", 6000);

        // ---- phase 3: preview back
        onEdtQuiet(() -> dock.setVisible(true));
        Thread.sleep(2500);
        sample(win, "preview VISIBLE again", 6000);

        // ---- phase 4: the Backgrounds pane open
        VisualizationPlugin plugin = viz;
        JFrame paneHost = onEdt(() -> {
            JFrame f = new JFrame("Backgrounds leaf (hatch)");
            f.getContentPane().add(new DrabeRel.MusicVideo.VisualizationPane(plugin));
            f.setSize(980, 620);
            f.setLocation(460, 820);
            f.setVisible(true);
            return f;
        });
        Thread.sleep(3000);
        sample(win, "Backgrounds PANE open (300x216)", 8000);

        // ---- phase 5: pane closed
        onEdtQuiet(() -> { paneHost.setVisible(false); paneHost.dispose(); });
        Thread.sleep(3000);
        sample(win, "Backgrounds pane CLOSED again", 6000);

        // how often the renderer alternated sizes; reported only, not checked
        int flips = alternations(viz);
        System.out.println();
        System.out.println("  renderer size-alternations seen: " + flips
                + "  (non-zero means two consumers were asking for two sizes)");

        // Cleanup must come before report, because report calls System.exit.
        onEdtQuiet(() -> { dock.setVisible(false); dock.dispose(); });
        onEdtQuiet(win::stop);
        report();
    }

    // Over the given span the window's background frame must hold one size.
    private static void sample(DjVideoWindow win, String label, long ms)
            throws Exception {
        // A LinkedHashMap keeps sizes in first-seen order for the detail text, for example
        // {1280x720=200}.
        java.util.Map<String, Integer> sizes = new java.util.LinkedHashMap<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int w = win.backgroundFrameWidth(), h = win.backgroundFrameHeight();
            // Non-positive sizes are skipped. If every sample is skipped the map stays empty, and
            // the check fails with 0 distinct sizes.
            if (w > 0 && h > 0) sizes.merge(w + "x" + h, 1, Integer::sum);
            // At 40 ms per sample, an 8000 ms span takes about 200 samples.
            Thread.sleep(40);
        }
        // ms / 1000 is integer division, so a 2500 ms span would print as 2s.
        check("stable frame size -- " + label, sizes.size() == 1,
                sizes.size() + " distinct size(s) over " + ms / 1000 + "s: " + sizes);
    }

    private static int alternations(VisualizationPlugin p) {
        try {
            // getDeclaredField sees only fields declared on the plugin's own class, not inherited
            // ones.
            java.lang.reflect.Field f = p.getClass().getDeclaredField("renderer");
            f.setAccessible(true);
            Object r = f.get(p);
            java.lang.reflect.Method m = r.getClass().getDeclaredMethod("sizeAlternations");
            m.setAccessible(true);
            return (int) m.invoke(r);
        } catch (Throwable t) {
            // A missing field or method, or a non-int result, all fold into -1.
            return -1;
        }
    }

    private static void pinPreset(VisualizationPlugin viz) {
        // Plugins without presets keep whatever they were showing.
        if (!(viz instanceof com.cyvatix.plugin.VisualizationPresets)) return;
        var vp = (com.cyvatix.plugin.VisualizationPresets) viz;
        vp.setCycling(false);
        var names = vp.getPresetNames();
        // The first name starting with "Supernova/" wins; failing that, the first containing
        // "beatdetect". If neither exists, cycling stays off on the current preset.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).startsWith("Supernova/")) { vp.selectPreset(i); return; }
        }
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).contains("beatdetect")) { vp.selectPreset(i); return; }
        }
    }

    private static void check(String name, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        System.out.printf("  [%s] %-42s  %s%n", ok ? "PASS" : "FAIL", name, detail);
    }

    private static void report() {
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        // Any failed check makes the exit status 1.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
        @SuppressWarnings("unchecked")
        T[] out = (T[]) new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            // The exception is dropped, so the caller sees null instead of an error.
            try { out[0] = c.call(); } catch (Exception e) { /* surfaces as null */ }
        });
        return out[0];
    }

    private static void onEdtQuiet(Runnable r) {
        // invokeAndWait blocks until r has run; errors are printed and the test carries on.
        try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { e.printStackTrace(); }
    }

    private DjHatchPreviewTest() {}
}

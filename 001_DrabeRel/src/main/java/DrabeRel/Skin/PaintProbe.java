/*
 * Runs an in-process paint benchmark of the application's windows and writes the report both to
 * standard output and to a per-mode text file. run() drives the phases: for each skin tier it
 * docks all panes and measures, then undocks and measures again. It can then repeat every tier
 * while a muted song plays, and finally compares the tiers. Each phase sleeps, reads the watchdog
 * meter's summary, then times painting every window and every meter into offscreen images, with
 * all Swing access going through edt(). The report writer and lastWindowTotal are static and
 * shared across these steps, so run() must not run concurrently and must be called off the event
 * dispatch thread.
 */
package DrabeRel.Skin;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Main;
import DrabeRel.Playlist.SongFile;
import DrabeRel.RunMode;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Verification: are cached skin tiers cheap enough, and do live effects stay
 * bounded?
 *
 * Measures the real windows in-process: idle at Basic, Standard, and Full
 * (repaint cost and EDT load side by side, docked and undocked), then a muted
 * song playing under the same figures when a song is selected. Uses
 * {@link SkinWatchdog}'s meter for the measurement itself.
 */
public final class PaintProbe {

    private PaintProbe() {}

    /**
     * Report file for the current run; null outside run(), so say() then prints only to the
     * console.
     */
    private static java.io.PrintWriter rep;

    private static void say(String s) {
        System.out.println("[paintProbe] " + s);
        if (rep != null) rep.println(s);
    }

    /**
     * Runs the callable synchronously on the event dispatch thread and returns its result. An
     * Exception thrown there is captured and rethrown on the calling thread, so failures in Swing
     * work surface in run(). SwingUtilities.invokeAndWait refuses to run from the event dispatch
     * thread itself, so callers must be on another thread.
     */
    private static <T> T edt(final Callable<T> j) throws Exception {
        final AtomicReference<T> r = new AtomicReference<>();
        final AtomicReference<Exception> ex = new AtomicReference<>();
        SwingUtilities.invokeAndWait(new java.lang.Runnable() {
            public void run() { try { r.set(j.call()); } catch (Exception e) { ex.set(e); } }
        });
        if (ex.get() != null) throw ex.get();
        return r.get();
    }

    public static void run(File outDir) throws Exception {
        outDir.mkdirs();
        boolean dj = RunMode.isDj();
        String mode = dj ? "dj" : "karaoke";
        // Autoflush is on so each say() line reaches the file at once; the file name carries the
        // mode, e.g. paint-dj.txt.
        rep = new java.io.PrintWriter(new java.io.FileWriter(new File(outDir, "paint-" + mode + ".txt")), true);
        // Phase length in seconds, 20 when the property is unset or not an integer.
        int secs = Integer.getInteger("qup.paintProbe.seconds", 20);
        try {
        SkinWatchdog.Meter meter = SkinWatchdog.meter();
        // Reuses an installed meter when one exists, otherwise installs one for the measurement.
        if (meter == null) meter = SkinWatchdog.Meter.install();
        say("QUP paint probe -- " + mode + " mode, skin " + SkinEngine.describe()
                + ", java " + System.getProperty("java.version")
                + ", " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        say("screens: " + edt(new Callable<String>() { public String call() { return screens(); } }));
        say("");

        // Phase 0-2: Basic vs Standard vs Full, repaint cost and EDT load, docked and undocked
        boolean skinned = SkinEngine.active() != null;
        // With no active skin there are no tiers to switch, so a single null entry runs the idle
        // phases once with no tier label.
        SkinLayer.Tier[] tiers = skinned
                ? new SkinLayer.Tier[] { SkinLayer.Tier.BASIC, SkinLayer.Tier.STANDARD,
                                         SkinLayer.Tier.FULL }
                : new SkinLayer.Tier[] { null };
        java.util.List<double[]> idle = new java.util.ArrayList<>();
        java.util.List<Double> repaintMs = new java.util.ArrayList<>();
        for (final SkinLayer.Tier t : tiers) {
            String label = t == null ? "" : " @" + t;
            if (t != null) {
                SkinEngine.applyTier(t);
                // The pauses after a tier or dock change let the switch finish before the
                // measurement window opens.
                Thread.sleep(1500);
            }
            edt(new Callable<Void>() { public Void call() { DockablePane.setAllDocked(true); return null; } });
            Thread.sleep(3000);
            idle.add(phase(meter, "idle, docked" + label, secs));
            // phase() has just run windowCosts(), which set lastWindowTotal, so this records the
            // docked summed repaint cost for tier t. repaintMs and idle stay index-aligned with
            // tiers: 0 Basic, 1 Standard, 2 Full.
            repaintMs.add(lastWindowTotal);
            edt(new Callable<Void>() { public Void call() { DockablePane.setAllDocked(false); return null; } });
            Thread.sleep(3000);
            phase(meter, "idle, undocked" + label, secs);
        }

        // Phase 3: every tier again, undocked, with a playing song
        String song = System.getProperty("qup.paintProbe.song");
        // The playing phase runs only when a song name is given by system property and the mode is
        // not DJ.
        if (song != null && !dj) {
            boolean on = startSong(song);
            say("mid-show song " + (on ? "playing (silent)" : "did not start") + ": " + song);
            if (on) {
                for (SkinLayer.Tier t : tiers) {
                    if (t != null) {
                        SkinEngine.applyTier(t);
                        Thread.sleep(1500);
                    }
                    phase(meter, "MID-SHOW, undocked" + (t == null ? "" : " @" + t), secs);
                }
            }
            // Playback is stopped whether or not the song started.
            edt(new Callable<Void>() { public Void call() { Main.mpg.externalRequestStopPlay(); return null; } });
        }

        // Three idle entries exist only when skinned, so index 2 is Full and index 1 is Standard.
        if (skinned && idle.size() == 3) {
            say(String.format("FULL (moving effects): idle docked EDT paint load %.1f%% vs Standard %.1f%%, repaint cost %.1f ms vs %.1f ms",
                    idle.get(2)[0] * 100, idle.get(1)[0] * 100,
                    repaintMs.get(2), repaintMs.get(1)));
        }
        // The summed full paint of every window, docked, under the same
        // conditions with only the tier changing: Standard should cost about
        // what Basic does.
        if (skinned && repaintMs.size() >= 2) {
            double basic = repaintMs.get(0), standard = repaintMs.get(1);
            // Percentage by which Standard's summed repaint exceeds Basic's, or 0 when Basic
            // measured zero. Basic 10.0 ms and Standard 10.4 ms give +4.0%, within the 5%
            // allowance, so the verdict says Standard costs no more.
            double pctMore = basic <= 0 ? 0 : (standard - basic) / basic * 100;
            say(String.format("VERDICT (verification 7): full repaint of every window, docked: "
                    + "Basic %.1f ms, Standard %.1f ms (%+.1f%%): %s",
                    basic, standard, pctMore,
                    pctMore <= 5.0 ? "Standard costs no more than Basic (effects are cached)"
                                   : "Standard costs more than Basic: look at the effect cache"));
            say(String.format("  (EDT paint load idle docked: Basic %.1f%%, Standard %.1f%% -- live repaints make this noisy)",
                    idle.get(0)[0] * 100, idle.get(1)[0] * 100));
        }
        say("done");
        } finally { rep.close(); rep = null; }
    }

    /** Sit out one phase and print the meter summary plus per-window paint cost;
     *  returns {edtLoad, pingP95, underruns, repaintsPerSecond}. */
    private static double[] phase(SkinWatchdog.Meter meter, String name, int seconds) throws Exception {
        say("== " + name + " (" + seconds + " s) ==");
        // The meter summary covers the same number of seconds just slept, so each phase's figures
        // describe only that phase.
        Thread.sleep(seconds * 1000L);
        double[] s = meter.summary(seconds);
        new java.util.ArrayList<String>();
        // Summary order is {load, ping p95, underruns, repaints/s}, hence s[3] is printed as
        // repaints and s[1] as ping.
        say(String.format("  EDT paint load: %.1f%%   repaints: %.0f/s   EDT ping p95: %.1f ms   audio underruns: %d",
                s[0] * 100, s[3], s[1], (long) s[2]));
        say("  full repaint of each window at its device scale (median / p95 of 20):");
        for (String line : edt(new Callable<java.util.List<String>>() { public java.util.List<String> call() { return windowCosts(); } }))
            say("    " + line);
        say("  each meter painted alone at its device scale (median / p95 of 50):");
        for (String line : edt(new Callable<java.util.List<String>>() { public java.util.List<String> call() { return meterCosts(); } }))
            say("    " + line);
        say("");
        return s;
    }

    /** Each registered meter painted alone, into an image at its window's
     *  device scale: median / p95 of 50 paints after 5 warm-up paints. */
    private static java.util.List<String> meterCosts() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (SkinRegistry.Entry e : SkinRegistry.all()) {
            // Only components registered as METER are timed; any that is not showing or has zero
            // width or height is skipped.
            if (e.kind != SkinKind.METER) continue;
            java.awt.Component c = e.component();
            if (!(c instanceof JComponent) || !c.isShowing() || c.getWidth() <= 0 || c.getHeight() <= 0) continue;
            JComponent jc = (JComponent) c;
            Window w = SwingUtilities.getWindowAncestor(jc);
            java.awt.geom.AffineTransform tx = w.getGraphicsConfiguration().getDefaultTransform();
            double sx = tx.getScaleX(), sy = tx.getScaleY();
            // The image is sized in device pixels, rounded up: a 200x40 meter at 1.25x gives a
            // 250x50 image.
            BufferedImage img = w.getGraphicsConfiguration().createCompatibleImage(
                    (int) Math.ceil(jc.getWidth() * sx), (int) Math.ceil(jc.getHeight() * sy));
            java.util.List<Double> t = new java.util.ArrayList<>();
            for (int i = 0; i < 55; i++) {
                Graphics2D g = img.createGraphics();
                // Scaling the graphics makes the component paint at device resolution while using
                // its own logical coordinates.
                g.scale(sx, sy);
                long t0 = System.nanoTime();
                jc.paint(g);
                double us = (System.nanoTime() - t0) / 1000.0;
                g.dispose();
                // The first 5 of 55 paints are warm-up and discarded, leaving 50 samples in
                // microseconds.
                if (i >= 5) t.add(us);
            }
            out.add(String.format("%-22s %4dx%-4d @%.2fx  %7.1f / %7.1f us", e.id,
                    jc.getWidth(), jc.getHeight(), sx, SkinWatchdog.pct(t, 50), SkinWatchdog.pct(t, 95)));
        }
        return out;
    }

    /** Summed median full paint of every showing window, kept for the verdict. */
    private static volatile double lastWindowTotal;

    /** Full paint of every showing window, each at its own display's device
     *  scale: median / p95 of 20 paints after 3 warm-up paints, plus a running
     *  total kept in {@link #lastWindowTotal}. */
    private static java.util.List<String> windowCosts() {
        java.util.List<String> out = new java.util.ArrayList<>();
        double total = 0;
        for (Window w : Window.getWindows()) {
            // Only showing windows with a Swing root pane of positive size are measured.
            if (!w.isShowing() || !(w instanceof javax.swing.RootPaneContainer)) continue;
            javax.swing.JRootPane rp = ((javax.swing.RootPaneContainer) w).getRootPane();
            int wd = rp.getWidth(), ht = rp.getHeight();
            if (wd <= 0 || ht <= 0) continue;
            // The buffer is the root pane's size at the window's device scale.
            java.awt.geom.AffineTransform tx = w.getGraphicsConfiguration().getDefaultTransform();
            double sx = tx.getScaleX(), sy = tx.getScaleY();
            // An 800x600 root pane at 1.5x, for example, gets a 1200x900 image.
            BufferedImage img = w.getGraphicsConfiguration().createCompatibleImage(
                    (int) Math.ceil(wd * sx), (int) Math.ceil(ht * sy));
            java.util.List<Double> t = new java.util.ArrayList<>();
            for (int i = 0; i < 23; i++) {
                Graphics2D g = img.createGraphics();
                g.scale(sx, sy);
                long t0 = System.nanoTime();
                rp.paint(g);
                double ms = (System.nanoTime() - t0) / 1_000_000.0;
                g.dispose();
                // The first 3 of 23 paints are warm-up and dropped, leaving 20 samples in
                // milliseconds.
                if (i >= 3) t.add(ms);
            }
            out.add(String.format("%-24s %4dx%-4d @%.2fx  %6.2f / %6.2f ms", name(w), wd, ht, sx,
                    SkinWatchdog.pct(t, 50), SkinWatchdog.pct(t, 95)));
            // The total sums the per-window medians, not the p95 values.
            total += SkinWatchdog.pct(t, 50);
        }
        // Written on the event dispatch thread and read by run() on its own thread, which is why
        // the field is volatile.
        lastWindowTotal = total;
        return out;
    }

    /**
     * Picks a label from the skinned title bar text, then the Frame or Dialog title, then the
     * class's simple name. Spaces become underscores so each name stays one token in the column
     * layout.
     */
    private static String name(Window w) {
        String t = SkinnedTitleBar.getTitleText(w);
        if (t == null || t.isEmpty()) t = (w instanceof java.awt.Frame) ? ((java.awt.Frame) w).getTitle()
                : (w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null);
        if (t == null || t.isEmpty()) t = w.getClass().getSimpleName();
        return t.replace(' ', '_');
    }

    /**
     * Lists every screen as width x height with its horizontal scale, each entry ending in "; ".
     */
    private static String screens() {
        StringBuilder sb = new StringBuilder();
        for (java.awt.GraphicsDevice gd : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            java.awt.GraphicsConfiguration gc = gd.getDefaultConfiguration();
            sb.append(gc.getBounds().width).append('x').append(gc.getBounds().height)
              .append(" @").append(gc.getDefaultTransform().getScaleX()).append("x; ");
        }
        return sb.toString();
    }

    /** Queue, load, and start a song silently.
     *  Best effort: returns false rather than failing the idle phases. */
    private static boolean startSong(final String song) {
        try {
            edt(new Callable<Void>() { public Void call() {
                Main.ee.enqueueSingerSongByName("Probe", song, 0, 0, "KJ");
                // The volume bar goes to its minimum before playback starts, so the probe stays
                // silent.
                FensaLix.PlayerGUI.volumeBar.setValue(FensaLix.PlayerGUI.volumeBar.getMinimum());
                SongFile sf = Main.pe.getNextSong(-1);
                if (sf != null) Main.pe.playSong(sf.file, sf.pitch, sf.tempo, false);
                return null;
            } });
            // Wait out the load, holding the player volume at zero.
            for (int i = 0; i < 8; i++) {
                // Re-applies zero volume once a second for 8 seconds, skipping any tick where no
                // player engine exists yet.
                Thread.sleep(1000);
                edt(new Callable<Void>() { public Void call() {
                    if (Main.mpg.playerEngine != null) Main.mpg.playerEngine.setVolume(0);
                    return null;
                } });
            }
            // Success means playback is reported as running once the wait is over.
            return edt(new Callable<Boolean>() { public Boolean call() { return Main.mpg.isPlaying(); } });
        } catch (Throwable t) {
            say("  could not start the song: " + t);
            return false;
        }
    }
}

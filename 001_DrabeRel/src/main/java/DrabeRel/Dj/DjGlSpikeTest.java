package DrabeRel.Dj;

import DrabeRel.Gl.GlSurface;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Spike test for the {@link DjGlSurface} inside the real {@link DjVideoWindow}.
 *
 * <p>Checks off-EDT rendering, the test pattern, window chrome (move, resize,
 * context menu, reset), fullscreen and windowed placement on every screen,
 * a forced peer rebuild, a stop -> start cycle, the saved read-back PNG and
 * the final stop. Each check prints its own PASS/FAIL line; the process exits
 * non-zero if any check failed.
 */
public final class DjGlSpikeTest {

    /**
     * Tallies kept by check(); main exits non-zero if failed is above zero.
     */
    private static int passed = 0;
    private static int failed = 0;
    private static final StringBuilder verdicts = new StringBuilder();

    /** Counted by listeners on the canvas, to show robot events actually reach it. */
    private static volatile int canvasMouseEvents = 0;
    private static volatile int canvasDragEvents = 0;

    /**
     * The optional first argument is the folder for the read-back PNG; it defaults to
     * build/dj-gl-spike.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("qup.mode", "dj");
        // The spike needs the GL-backed window, so turn it on unless set explicitly.
        if (System.getProperty("qup.dj.gl") == null) System.setProperty("qup.dj.gl", "true");
        java.io.File outDir = new java.io.File(args.length > 0 ? args[0] : "build/dj-gl-spike");
        outDir.mkdirs();

        System.out.println("=== P1.5 stage 0 — GL surface spike ===");
        System.out.println("vsync requested: " + !"false".equals(System.getProperty("qup.dj.vsync")));

        // The window is fetched on the EDT; without a GL-backed one no check can run, so the test
        // stops with exit code 1 before any verdicts.
        final DjVideoWindow win = onEdt(DjVideoWindow::get);
        if (win == null || !win.isGlBacked()) {
            System.out.println("FATAL: no GL-backed DJ video window (is -Dqup.dj.gl=true set?)");
            System.exit(1);
        }
        final DjGlSurface gl = win.glSurface();

        // These listeners only count events; the drag and menu checks judge by the window's bounds
        // and popup, not by these counts.
        gl.component().addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { canvasMouseEvents++; }
        });
        gl.component().addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) { canvasDragEvents++; }
        });
        onEdt(() -> {
            win.windowFrame().setBounds(120, 120, 720, 480);
            win.showWindow();
            return null;
        });

        // ---- Steady render, the probe ----
        Thread.sleep(1200L);
        // Two frame-counter reads 600 ms apart after a 1.2 s warm-up; a counter that did not move
        // means the render loop is stalled.
        long f0 = gl.frameCounter();
        Thread.sleep(600L);
        long f1 = gl.frameCounter();
        check("off-EDT render()", f1 > f0 && !gl.paintedOffGlThread() && gl.fatal() == null,
                "frames " + f0 + "->" + f1 + ", paintedOffGlThread="
                + gl.paintedOffGlThread() + ", fatal=" + gl.fatal());
        if (gl.fatal() != null) gl.fatal().printStackTrace();
        System.out.println("    GL: " + gl.glRenderer() + " / " + gl.glVersion());

        GlSurface.FrameProbe p = gl.lastProbe();
        check("test pattern + orientation", p != null && p.primariesCorrect(), String.valueOf(p));
        check("frame-counter self-consistency", p != null && p.selfConsistent(),
                p == null ? "no probe" : "LR red=" + p.lowerRight[0] + " frame&0xFF="
                        + (p.frame & 0xFF));
        // A framebuffer size that differs from the component size is reported, not failed; under
        // display scaling the two legitimately differ.
        if (p != null && (p.fbWidth != p.compWidth || p.fbHeight != p.compHeight)) {
            System.out.println("    NOTE: framebuffer " + p.fbWidth + "x" + p.fbHeight
                    + " != component " + p.compWidth + "x" + p.compHeight
                    + " (display scaling) -- stage 1 must size projectM off the FRAMEBUFFER");
        }

        // ---- Pacing, reported against the default screen's refresh ----
        Thread.sleep(1500L);
        double fps = gl.fps();
        GraphicsDevice screen0 = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        // The refresh rate can be DisplayMode.REFRESH_RATE_UNKNOWN (0) on some platforms, so the
        // printed Hz may read 0.
        int refresh0 = screen0.getDisplayMode().getRefreshRate();
        // This mirrors how the pacing properties are read: uncapped wins, then vsync=false, then
        // anything other than "swap" or "true" (including unset) means monitor pacing.
        String pacing = Boolean.getBoolean("qup.dj.uncapped") ? "UNCAPPED (no vsync, no deadline)"
                : "false".equals(System.getProperty("qup.dj.vsync")) ? "deadline loop @60"
                : !"swap".equals(System.getProperty("qup.dj.vsync"))
                        && !"true".equals(System.getProperty("qup.dj.vsync"))
                ? "the window's monitor refresh" : "vsync (swap interval)";
        System.out.printf("    fps=%.1f  display refresh=%dHz  pacing=%s%n",
                fps, refresh0, pacing);

        // An auto delay of 20 ms between robot events gives the window system time to deliver each
        // one in order.
        final Robot robot = new Robot();
        robot.setAutoDelay(20);
        // Kept on top and focused so the robot's clicks land on this window and not on whatever is
        // under it.
        onEdtQuiet(() -> {
            win.windowFrame().setAlwaysOnTop(true);
            win.windowFrame().toFront();
            win.windowFrame().requestFocus();
        });
        sleep(600);

        // ---- Chrome in the live GL frame, each one asserted on its own ----
        chrome("drag-to-move", gl, () -> {
            Rectangle before = win.windowFrame().getBounds();
            // Grab the window at its centre, over the canvas.
            Point from = new Point(before.x + before.width / 2, before.y + before.height / 2);
            robot.mouseMove(from.x, from.y);
            sleep(200);
            robot.mouseMove(from.x, from.y);   // repeat the move so it lands before the press
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // Ten steps of (6,3) move the pointer 60 by 30 pixels; the check asks for more than 10
            // by 5 so small snapping still passes.
            for (int i = 1; i <= 10; i++) robot.mouseMove(from.x + i * 6, from.y + i * 3);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            sleep(400);
            Rectangle after = win.windowFrame().getBounds();
            int dx = after.x - before.x, dy = after.y - before.y;
            return (dx > 10 && dy > 5)
                    ? "moved " + before.x + "," + before.y + " -> " + after.x + "," + after.y
                                        + " (d=" + dx + "," + dy + ")"
                    : null;
        });

        chrome("edge resize", gl, () -> {
            Rectangle before = win.windowFrame().getBounds();
            // Drag the right edge outwards and read the new width back.
            int ex = before.x + before.width - 3, ey = before.y + before.height / 2;
            robot.mouseMove(ex, ey);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 1; i <= 10; i++) robot.mouseMove(ex + i * 8, ey);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            sleep(500);
            Rectangle after = win.windowFrame().getBounds();
            // Returning null marks the operation failed in chrome().
            if (after.width <= before.width) return null;
            GlSurface.FrameProbe q = gl.lastProbe();
            return "w " + before.width + " -> " + after.width
                    + ", framebuffer now " + (q == null ? "?" : q.fbWidth + "x" + q.fbHeight);
        });

        chrome("right-click menu", gl, () -> {
            // The popup must show over the heavyweight canvas.
            Rectangle b = win.windowFrame().getBounds();
            robot.mouseMove(b.x + b.width / 2, b.y + b.height / 2);
            robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            sleep(500);
            boolean shown = win.contextMenu() != null && win.contextMenu().isVisible();
            // The menu is hidden again so it does not cover the canvas during later checks.
            onEdtQuiet(() -> win.contextMenu().setVisible(false));
            sleep(300);
            return shown ? "popup shown over the heavyweight canvas and dismissed" : null;
        });

        // How many of the robot's events reached the canvas listeners.
        System.out.println("    mouse events reaching the canvas: "
                + canvasMouseEvents + " press, " + canvasDragEvents + " drag");

        // ---- reset-position --------------------------------------------------------
        chrome("reset-position", gl, () -> {
            onEdtQuiet(win::resetPosition);
            sleep(600);
            Rectangle b = win.windowFrame().getBounds();
            return (b.width > 0 && b.height > 0) ? "reset to " + b : null;
        });

        // ---- fullscreen on EVERY screen, with the rate read ----
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getScreenDevices();
        // The fps read after each screen move, printed together at the end.
        List<String> screenRates = new ArrayList<>();
        // Screens are numbered from 1 in the check names; with one screen each loop runs once.
        for (int i = 0; i < screens.length; i++) {
            final GraphicsDevice dev = screens[i];
            final int n = i + 1;
            chrome("fullscreen on screen " + n, gl, () -> {
                onEdtQuiet(() -> win.windowFrame().fullscreenOnDevice(dev));
                sleep(2200);   // resize + fresh fps window + first paint
                GlSurface.FrameProbe q = gl.lastProbe();
                Rectangle want = dev.getDefaultConfiguration().getBounds();
                // Only the width is compared to the screen bounds; the height is reported, not
                // asserted.
                boolean sized = win.windowFrame().getWidth() == want.width;
                int hz = dev.getDisplayMode().getRefreshRate();
                double f = gl.fps();
                screenRates.add(String.format("screen %d: %.1f fps on %d Hz", n, f, hz));
                return (sized && q != null && q.primariesCorrect())
                        ? "fullscreen " + want.width + "x" + want.height
                                + ", framebuffer " + q.fbWidth + "x" + q.fbHeight
                                + String.format(", %.1f fps on this %d Hz screen", f, hz)
                        : null;
            });
        }

        chrome("exit fullscreen", gl, () -> {
            onEdtQuiet(() -> win.windowFrame().goToWindowedMode());
            sleep(700);
            return win.windowFrame().windowedMode ? "back to windowed" : null;
        });

        // Windowed, centred on each screen in turn, with the rate read.
        for (int i = 0; i < screens.length; i++) {
            final GraphicsDevice dev = screens[i];
            final int n = i + 1;
            chrome("windowed on screen " + n, gl, () -> {
                Rectangle sb = dev.getDefaultConfiguration().getBounds();
                onEdtQuiet(() -> win.windowFrame().setBounds(
                        sb.x + sb.width / 2 - 360, sb.y + sb.height / 2 - 240, 720, 480));
                sleep(2200);
                int hz = dev.getDisplayMode().getRefreshRate();
                double f = gl.fps();
                screenRates.add(String.format("windowed on screen %d: %.1f fps on %d Hz", n, f, hz));
                // Only under the default monitor pacing must fps track the screen's refresh.
                boolean monitorPaced = !Boolean.getBoolean("qup.dj.uncapped")
                        && "monitor".equalsIgnoreCase(
                                System.getProperty("qup.dj.vsync", "monitor"));
                // Within 5% of the refresh rate: on a 60 Hz screen fps must lie strictly between
                // 57 and 63. Other pacing modes always pass here.
                boolean ok = !monitorPaced || Math.abs(f - hz) < hz * 0.05;
                return ok ? String.format("%.1f fps on this %d Hz screen", f, hz) : null;
            });
        }
        for (String r : screenRates) System.out.println("    " + r);

        // ---- hide / show ----
        chrome("hide/show round trip", gl, () -> {
            onEdtQuiet(win::hideWindow);
            sleep(500);
            onEdtQuiet(win::showWindow);
            sleep(800);
            return "hidden and reshown";
        });

        // ---- forced peer rebuild ----
        int genBefore = gl.contextGeneration();
        long fBefore = gl.frameCounter();
        // Done on the EDT because it changes the Swing component tree.
        onEdtQuiet(() -> {
            // Removing and re-adding the canvas rebuilds its peer and so its context.
            Container cp = win.windowFrame().getContentPane();
            java.awt.Component c = gl.component();
            cp.remove(c);
            cp.validate();
            cp.add(c, BorderLayout.CENTER);
            cp.validate();
        });
        sleep(1500);
        int genAfter = gl.contextGeneration();
        long fAfter = gl.frameCounter();
        GlSurface.FrameProbe pr = gl.lastProbe();
        // A rebuild must raise the context generation by exactly one and frames must keep coming
        // with a correct pattern.
        check("forced peer rebuild recovers",
                genAfter == genBefore + 1 && fAfter > fBefore
                        && pr != null && pr.primariesCorrect() && pr.selfConsistent(),
                "generation " + genBefore + "->" + genAfter
                        + ", frames " + fBefore + "->" + fAfter + ", probe " + pr);

        // ---- surface survives stop() -> start() ----
        // A second start() must build a new context and keep drawing.
        int genPreRestart = gl.contextGeneration();
        // Waits up to 2000 ms for the GL thread; a failed join fails this check but the restart
        // still runs.
        boolean joined = gl.stopAndJoin(2000);
        long fPre = gl.frameCounter();
        gl.start();
        sleep(1500);
        GlSurface.FrameProbe rp = gl.lastProbe();
        check("surface survives stop -> start",
                joined
                        && gl.contextGeneration() > genPreRestart
                        && gl.frameCounter() > fPre
                        && rp != null && rp.primariesCorrect() && rp.selfConsistent(),
                "joined=" + joined + ", generation " + genPreRestart + "->" + gl.contextGeneration()
                        + ", frames " + fPre + "->" + gl.frameCounter());

        // ---- read back, then judge the saved PNG itself ----
        java.io.File shot = new java.io.File(outDir, "dj-gl-spike.png");
        // Waits up to 3000 ms; null means no file was written.
        File written = gl.requestShot(shot, 3000);
        boolean nonBlack = written != null && hasColour(written);
        check("glReadPixels PNG is not black", nonBlack,
                written == null ? "no shot written" : written.getAbsolutePath());

        // ---- stop() joins ----
        long t0 = System.currentTimeMillis();
        onEdtQuiet(win::stop);
        long joinMs = System.currentTimeMillis() - t0;
        // Looks for any live thread named "DJ-GL", the name given to the surface in DjGlSurface.
        check("stop() joins the DJ-GL thread", !glThreadAlive(), "join took " + joinMs + "ms");

        System.out.println();
        System.out.println("=== verdicts ===");
        System.out.print(verdicts);
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        System.exit(failed == 0 ? 0 : 1);
    }

    private interface ChromeOp { String run() throws Exception; }

    /**
     * Runs one chrome moment and records whether it passed.
     *
     * <p>It passes only if all of these hold:
     * <ol>
     *   <li>{@code op} ran and returned its own evidence ({@code null} or a
     *       throw means it failed);</li>
     *   <li>the context generation did not change;</li>
     *   <li>frames kept advancing;</li>
     *   <li>the test pattern is still correct and self-consistent afterwards.</li>
     * </ol>
     */
    private static void chrome(String name, DjGlSurface gl, ChromeOp op) {
        // Generation and frame count are taken before the operation so it can be judged on its
        // own.
        int genBefore = gl.contextGeneration();
        long fBefore = gl.frameCounter();
        String detail;
        try {
            detail = op.run();
        } catch (Throwable t) {
            check(name, false, "threw " + t);
            return;
        }
        // Give the loop time to draw a few more frames before judging.
        sleep(350);
        int genAfter = gl.contextGeneration();
        long fAfter = gl.frameCounter();
        // Any context rebuild during window chrome counts as a failure, unlike the forced rebuild
        // in main.
        boolean contextHeld = genAfter == genBefore;
        boolean advancing = fAfter > fBefore;
        GlSurface.FrameProbe q = gl.lastProbe();
        boolean drawing = q != null && q.primariesCorrect() && q.selfConsistent();
        check(name,
                detail != null && contextHeld && advancing && drawing,
                (detail == null ? "OP FAILED" : detail)
                        + " | context gen " + genBefore + "->" + genAfter
                        + ", frames +" + (fAfter - fBefore)
                        + ", pattern " + (drawing ? "intact" : "BROKEN"));
    }

    private static void check(String name, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        // The name is padded to 32 characters so the details line up in the summary.
        String line = String.format("  [%s] %-32s  %s%n", ok ? "PASS" : "FAIL", name, detail);
        System.out.print(line);
        verdicts.append(line);
    }

    /**
     * Reads the saved PNG back and samples every 7th pixel in both directions;
     * the shot counts as coloured if at least four distinct colours were seen.
     * Returns false if the file cannot be read.
     */
    private static boolean hasColour(java.io.File png) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(png);
            if (img == null) return false;
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            // Sampling every 7th pixel keeps the cost low; a 700x700 shot gives 100x100 samples.
            for (int y = 0; y < img.getHeight(); y += 7) {
                for (int x = 0; x < img.getWidth(); x += 7) seen.add(img.getRGB(x, y));
            }
            System.out.println("    shot " + img.getWidth() + "x" + img.getHeight()
                    + ", " + seen.size() + " distinct colours sampled");
            // Four or more distinct colours rather than two, so a flat fill with a little noise is
            // not mistaken for the pattern.
            return seen.size() >= 4;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean glThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("DJ-GL".equals(t.getName()) && t.isAlive()) return true;
        }
        return false;
    }

    // ------------------------------------------------------------- helpers --------

    private static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
        // One-element arrays carry the result and the exception out of the lambda, which cannot
        // assign to locals.
        @SuppressWarnings("unchecked") T[] out = (T[]) new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { out[0] = c.call(); } catch (Exception e) { err[0] = e; }
        });
        // The callable's exception is rethrown on the calling thread rather than lost on the EDT.
        if (err[0] != null) throw err[0];
        return out[0];
    }

    /**
     * Errors are printed and swallowed; the check that follows judges the outcome.
     */
    private static void onEdtQuiet(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so later sleeps and waits can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private DjGlSpikeTest() {}
}

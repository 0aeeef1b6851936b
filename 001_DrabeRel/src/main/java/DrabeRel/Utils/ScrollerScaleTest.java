package DrabeRel.Utils;

import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Main;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Scroller font size must stay proportional to the CDG window height at every window
 * size, on restore, and round-trip through fullscreen — without writing the derived
 * size back into the user-facing FONT_SIZE preference.
 */
public final class ScrollerScaleTest {

    private ScrollerScaleTest() {}

    private static final int[] HEIGHTS = { 300, 720, 1080, 1440, 2160 };   // CDG window heights to test
    private static final int[] STEPS = { 1, 5, 10 };                       // proportional steps to test
    private static final double RATIO_TOLERANCE = 0.02;                    // font/height must agree within 2%

    /**
     * This is the real user preferences file; installPrefsFixture replaces it and restorePrefs
     * must put it back on every exit path.
     */
    private static final Path PREFS = Main.appFile("data/config/gui/CDGWindow.properties").toPath();
    private static final File SHOTS = new File("scroller-scale-shots");

    private static int passed;
    private static int failed;
    private static volatile boolean finished;
    private static byte[] originalPrefs;
    private static CDGPlaybackWindow win;
    private static JFrameBorderless frame;
    private static ScrollText scroller;

    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== ScrollerScaleTest ===");
        if (GraphicsEnvironment.isHeadless()) {
            // Reported as a visible SKIP, exit 0.
            System.out.println("  SKIP  no display -- this test needs one to lay anything out.");
            System.out.println("        Reported as a SKIP, not a pass: a silent skip here would");
            System.out.println("        be indistinguishable from the scroller actually scaling right.");
            System.out.flush();
            // halt skips shutdown hooks and lets no Swing thread keep the JVM alive; the hook is
            // not installed yet, so no prefs need restoring.
            Runtime.getRuntime().halt(0);   // never hang
        }

        // If anything calls exit before finish, this hook still restores the user's prefs and
        // reports a failure instead of a silent exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!finished) {
                System.out.println("  FAIL  the JVM exited before the test finished");
                restorePrefs();
                Runtime.getRuntime().halt(1);
            }
        }));

        // An exception escaping main still restores the prefs and ends the run as a failure.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace(System.out);
            check(false, "the test threw " + e);
            finish();
        });

        // The fixture must be in place before the window is built, because the window reads its
        // start size (533x300) from this file.
        installPrefsFixture();
        ScrollerConfigPane.SCROLLER_PROPORTIONAL = true;
        ScrollerConfigPane.SCROLLER_PROP_STEP = 5;
        ScrollerConfigPane.FONT_SIZE = 22;
        ScrollerConfigPane.OVERLAY_MODE = true;               // first mode under test
        ScrollerConfigPane.SCROLL_POSITION = ScrollPosition.BOTTOM;
        ScrollerConfigPane.TIMER_PROPORTIONAL = false;        // timer config out of the way here
        ScrollerConfigPane.SHOW_QR_CODE = false;
        ScrollerConfigPane.QR_FLOAT = false;

        // Build the window on the EDT from the 533x300 fixture; the first check is
        // that construction survives.
        Throwable[] boom = { null };
        SwingUtilities.invokeAndWait(() -> {
            try {
                win = new CDGPlaybackWindow(false);
                frame = win.external;
                scroller = win.getScrollText();
                // Hiding the frame does not stop layout; sizes and fonts are still derived, which
                // is all the checks below need.
                frame.setVisible(false);   // measuring layout, not presence

                // Give it three ordinary Up Next entries so there is something to lay out.
                List<ScrollEntry> es = new ArrayList<>();
                for (String s : new String[] {
                        "Robert - Bohemian Rhapsody", "Dana - Jolene", "Sam - Africa" }) {
                    ScrollEntry e = new ScrollEntry();
                    int d = s.indexOf(" - ");
                    e.singerName = s.substring(0, d);
                    e.songTitle = s.substring(d + 3);
                    // A value of -1 is passed as the wait time for every entry, so the layout
                    // stays the same whatever the wait time would show.
                    e.waitMinutes = -1;
                    es.add(e);
                }
                win.setScrollEntries(es);
            } catch (Throwable t) {
                boom[0] = t;
            }
        });
        check(boom[0] == null, "the CDG playback window CONSTRUCTS" + (boom[0] != null ? " -- threw " + boom[0] : ""));
        if (boom[0] != null) { boom[0].printStackTrace(System.out); finish(); return; }
        check(scroller != null && scroller.getParent() != null,
                "it has a live Up Next scroller in its layout -- without one every check "
                + "below would be measuring nothing");
        if (scroller == null || scroller.getParent() == null) { finish(); return; }

        SHOTS.mkdirs();
        for (boolean overlay : new boolean[] { true, false }) {
            String mode = overlay ? "overlay" : "stacked";
            ScrollerConfigPane.OVERLAY_MODE = overlay;
            ScrollerConfigPane.SCROLLER_PROPORTIONAL = true;
            // The config is applied once after switching mode and again for each step, so each
            // measurement reflects only the current mode and step.
            onEdt(win::applyScrollerConfig);

            for (int step : STEPS) {
                ScrollerConfigPane.SCROLLER_PROP_STEP = step;
                onEdt(win::applyScrollerConfig);

                System.out.println("   -- " + mode + ", proportional step " + step + " --");
                List<Double> ratios = new ArrayList<>();      // font / window, in HEIGHTS order
                List<Double> stripRatios = new ArrayList<>(); // laid-out strip / window
                int worstDelta = 0; String worstAt = "";
                for (int h : HEIGHTS) {
                    // All checks use the height the window settled at; a window that refuses a
                    // height is reported separately at line 319.
                    int actualH = drive(h);
                    int fs = fontSize();
                    int expect = expectedFont(actualH, step);
                    int stripH = stripHeight();
                    System.out.printf("   %-7s step %2d  window %4d  font %3d (expect %3d)  strip %3d  "
                            + "font/window %.4f%n",
                            mode, step, actualH, fs, expect, stripH, fs / (double) actualH);

                    if (actualH != h)
                        check(false, String.format("%s: window accepted a %dpx height (got %dpx)", mode, h, actualH));
                    int delta = Math.abs(fs - expect);
                    if (delta > worstDelta) { worstDelta = delta; worstAt = "window " + actualH; }
                    ratios.add(fs / (double) actualH);
                    stripRatios.add(stripH / (double) actualH);

                    if (step == 5) shoot(mode + "-h" + h);

                    // At the top of the range the derived size nears the 300px clamp;
                    // catch the clamp silently truncating at a plausible resolution.
                    if (h == 2160 && step == 10) {
                        // This reproduces the formula from expectedFont without its minimum of 12,
                        // so the check sees the raw derived value next to the 300 ceiling.
                        int derived = (int) Math.round(
                                ScrollerConfigPane.proportionalHeight(actualH, step) / 1.25);
                        check(derived < 300 && fs < 300,
                                String.format("%s: at 2160 tall, step 10, the derived font (%d, live %d) is under "
                                + "the 300px ceiling -- otherwise the clamp is silently truncating at a plausible "
                                + "resolution and the ceiling needs raising", mode, derived, fs));
                    }
                }
                // Pin the live size against the derivation it claims to be: round(proportion / 1.25).
                check(worstDelta <= 1,
                        String.format("%s step %d: live font == round(proportionalHeight(cdgH, step) / 1.25) "
                        + "+/-1 at all five heights (worst off by %d%s)", mode, step, worstDelta,
                        worstAt.isEmpty() ? "" : " at " + worstAt));
                // Also pin the strip's own height, the size pixels actually get;
                // rounding may leave it a pixel off.
                check(spreadOk(ratios),
                        String.format("%s step %d: font-height / window-height is CONSTANT across 300..2160 within +/-2%% "
                        + "of its mean (%s) -- the legacy path made this ratio climb, then flatten against the 300px clamp",
                        mode, step, describe(ratios)));
                // The strip height is rounded to whole pixels, so it also passes if it is within
                // 1px of the mean at that height; for example, at 300 tall a 0.0033 ratio gap is
                // exactly 1px.
                check(spreadOk(stripRatios, 1),
                        String.format("%s step %d: the laid-out strip height / window height is constant too (%s, +/-2%% or 1px)",
                        mode, step, describe(stripRatios)));
            }
        }

        // The proportional track must never have touched the user's hand-set size.
        check(ScrollerConfigPane.FONT_SIZE == 22,
                String.format("after the whole proportional sweep, ScrollerConfigPane.FONT_SIZE still reads the user's 22 "
                + "(reads %d) -- layout writing its derived size there replaced a hand-set Font Size and saved it to disk",
                ScrollerConfigPane.FONT_SIZE));

        // --- 3. The same contract for the timer, on its own twin ---

        ScrollerConfigPane.TIMER_PROPORTIONAL = true;
        ScrollerConfigPane.TIMER_FONT_SIZE = 36;
        onEdt(win::applyScrollerConfig);
        drive(1080);
        drive(2160);
        // A positive PROP_DERIVED value shows that the proportional timer path really ran, so an
        // unchanged TIMER_FONT_SIZE is not just a sign the path never ran.
        check(ScrollerConfigPane.TIMER_FONT_SIZE == 36
                        && ScrollerConfigPane.PROP_DERIVED_TIMER_FONT_SIZE > 0,
                String.format("...and the timer twin: TIMER_FONT_SIZE still 36 (reads %d) while proportional "
                + "layout derived %d", ScrollerConfigPane.TIMER_FONT_SIZE,
                ScrollerConfigPane.PROP_DERIVED_TIMER_FONT_SIZE));
        ScrollerConfigPane.TIMER_PROPORTIONAL = false;

        // --- 4. Fullscreen/restore round-trip ---
        // The scroller must keep its proportion to the window height through
        // fullscreen and back; pin the proportion, not the pixel height.
        ScrollerConfigPane.OVERLAY_MODE = false;
        ScrollerConfigPane.SCROLLER_PROPORTIONAL = true;
        ScrollerConfigPane.SCROLLER_PROP_STEP = 2;
        onEdt(win::applyScrollerConfig);
        int winH = drive(480);
        double windowedRatio = fontSize() / (double) winH;

        GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        onEdt(() -> frame.fullscreenOnDevice(dev));
        // Waits for the monitor's full height, the size fullscreen is expected to reach.
        settle(dev.getDefaultConfiguration().getBounds().height);
        int fsH = frame.getHeight(), fsFont = fontSize();
        double fsRatio = fsFont / (double) fsH;
        check(Math.abs(fsRatio - windowedRatio) / windowedRatio <= RATIO_TOLERANCE,
                String.format("fullscreenOnDevice keeps the scroller PROPORTION (windowed %.4f at %dpx, "
                + "fullscreen %.4f at %dpx, font %d) -- this is the reported bug",
                windowedRatio, winH, fsRatio, fsH, fsFont));

        onEdt(frame::goToWindowedMode);
        settle(winH);
        // An exact equality of doubles: restoring the same height must give back the same integer
        // font, so the ratio must match bit for bit.
        check(fontSize() / (double) frame.getHeight() == windowedRatio,
                String.format("...and goToWindowedMode puts it back exactly (font %d at %dpx)",
                fontSize(), frame.getHeight()));

        // --- 5. A plain resize must re-derive the font ---
        onEdt(() -> frame.setSize(1920, 1080));
        settle(1080);
        // The resize handler may queue its re-derive after settle has already returned, so this
        // waits and then drains again.
        Thread.sleep(300);   // give the componentResized re-derive time to land
        drainEdt();
        check(Math.abs(fontSize() - expectedFont(frame.getHeight(), 2))
                        <= 1,
                String.format("a plain setSize (monitor/DPI change, window snap) re-derives the font via "
                + "componentResized (font %d, expect %d at %dpx)",
                fontSize(), expectedFont(frame.getHeight(), 2), frame.getHeight()));

        // --- 6. Static mode: FONT_SIZE stays the user's hand-set size at every zoom ---
        ScrollerConfigPane.SCROLLER_PROPORTIONAL = false;
        // FONT_SIZE is set to 22 again so that static mode starts from the same hand-set size the
        // proportional checks protected.
        ScrollerConfigPane.FONT_SIZE = 22;
        for (boolean overlay : new boolean[] { true, false }) {
            String mode = overlay ? "overlay" : "stacked";
            ScrollerConfigPane.OVERLAY_MODE = overlay;
            onEdt(win::applyScrollerConfig);
            StringBuilder seen = new StringBuilder();
            boolean steady = true;
            for (int h : HEIGHTS) {
                int actualH = drive(h);
                int fs = fontSize();
                seen.append(actualH).append("->").append(fs).append(' ');
                if (fs != 22) steady = false;
            }
            // Fullscreen too.
            onEdt(() -> frame.fullscreenOnDevice(dev));
            settle(dev.getDefaultConfiguration().getBounds().height);
            int fsFs = fontSize();
            seen.append("fullscreen->").append(fsFs);
            if (fsFs != 22) steady = false;
            onEdt(frame::goToWindowedMode);
            drainEdt();
            check(steady,
                    String.format("%s, proportional OFF, Font Size 22: the font stays 22 at every height and "
                    + "fullscreen [%s] -- the legacy path made it 300 at 1080+", mode, seen.toString().trim()));
        }

        finish();
    }

    // --- helpers --------------------------------------------------------------------------------------

    /** Resize the window to 16:9 at the given height and return the actual height the
     * window settled at. */
    private static int drive(int h) throws Exception {
        // A 16:9 width is rounded to an int; for example, 300 tall gives 533 wide, which matches
        // the fixture's W.
        int w = (int) Math.round(h * 16.0 / 9.0);
        onEdt(() -> frame.updateSizeAndPosition(0, 0, w, h));
        return settle(h);
    }

    /**
     * Waits up to a second for the window to reach the wanted height, then flushes
     * pending EDT work and validates the layout.
     *
     * @return the height the window landed on (the caller attributes its checks to it)
     */
    private static int settle(int wantH) throws Exception {
        long deadline = System.currentTimeMillis() + 1000;
        while (frame.getHeight() != wantH && System.currentTimeMillis() < deadline) Thread.sleep(20);
        drainEdt();
        // The size at rest is not necessarily the size that was asked for, so the
        // settled height is reported back rather than the requested one.
        onEdt(frame::validate);
        drainEdt();
        return frame.getHeight();
    }

    /** Runs three empty tasks through the EDT so work queued ahead of them finishes. */
    private static void drainEdt() throws Exception {
        // A single empty task would only flush work queued before it; three rounds also catch work
        // that those tasks queue in turn.
        for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {});
    }

    private static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /** Reads the scroller's live font size on the EDT. */
    private static int fontSize() throws Exception {
        final int[] v = { 0 };
        onEdt(() -> v[0] = scroller.getFontSize());
        return v[0];
    }

    /** The pixel height Up Next actually occupies: the height of the scroller's parent. */
    private static int stripHeight() throws Exception {
        final int[] v = { 0 };
        onEdt(() -> v[0] = scroller.getParent().getHeight());
        return v[0];
    }

    /** The font the proportional layout should derive: round(proportion / 1.25), at least 12. */
    private static int expectedFont(int cdgH, int step) {
        // Smallest font is 12; for example, a proportional height of 40 gives round(40 / 1.25) =
        // 32.
        return Math.max(12,
                (int) Math.round(ScrollerConfigPane.proportionalHeight(cdgH, step)
                        / 1.25));
    }

    /** Every ratio lies within {@value #RATIO_TOLERANCE} of their common mean. */
    private static boolean spreadOk(List<Double> ratios) { return spreadOk(ratios, 0); }

    /** {@code slackPx} extends the test to "within 2% OR within slackPx pixels of the
     * mean", for values that are rounded to whole pixels. */
    private static boolean spreadOk(List<Double> ratios, int slackPx) {
        double mean = ratios.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        // An empty list gives a mean of 0, and this counts it as a failure, so a list with nothing
        // measured can never pass.
        if (mean <= 0) return false;
        for (int i = 0; i < ratios.size(); i++) {
            double r = ratios.get(i);
            double rel = Math.abs(r - mean) / mean;
            if (rel <= RATIO_TOLERANCE) continue;
            // Index i maps to HEIGHTS[i], so the ratios must be added in HEIGHTS order, one per
            // height.
            if (slackPx > 0 && Math.abs(r - mean) * HEIGHTS[i] <= slackPx) continue;
            return false;
        }
        return true;
    }

    /** Worst per-sample off from the mean, as a percentage, for the failure message. */
    private static String describe(List<Double> ratios) {
        double mean = ratios.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double worst = 0;
        for (double r : ratios) worst = Math.max(worst, Math.abs(r - mean) / mean);
        return String.format("mean %.4f, worst %.2f%%", mean, worst * 100);
    }

    /** Prints the content-pane region to a PNG so the layout can be eyeballed after a
     * pass. */
    private static void shoot(String name) {
        try {
            final BufferedImage[] img = { null };
            onEdt(() -> {
                Container cp = frame.getContentPane();
                // Uses at least 1x1, since BufferedImage rejects a zero width or height for an
                // unlaid-out pane.
                BufferedImage bi = new BufferedImage(Math.max(1, cp.getWidth()),
                        Math.max(1, cp.getHeight()), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = bi.createGraphics();
                try { cp.printAll(g); } finally { g.dispose(); }
                img[0] = bi;
            });
            File out = new File(SHOTS, name + ".png");
            ImageIO.write(img[0], "png", out);
        } catch (Throwable t) {
            System.out.println("   (shot " + name + " not written: " + t + ")");
        }
    }

    // --- config safety -------------------------------------------------------------------------------------

    private static void installPrefsFixture() throws Exception {
        // null stands for "no file before the test", which tells restorePrefs to delete the
        // fixture instead of writing bytes back.
        originalPrefs = Files.exists(PREFS) ? Files.readAllBytes(PREFS) : null;
        Files.createDirectories(PREFS.getParent());
        String fixture = String.join("\n",
                "X=40", "Y=40", "W=533", "H=300",
                "FULLSCREEN=false",
                "SHOW_COUNTDOWN=true", "SHOW_UPNEXT=true",
                "KEEP_ASPECT=true", "ALWAYS_ON_TOP=false",
                "CDG_OFFSET=200", "");
        // The file is written beside the target and then moved in, so a reader never sees a
        // half-written prefs file.
        Path tmp = PREFS.resolveSibling("CDGWindow.properties.scrollertest");
        Files.writeString(tmp, fixture);
        Files.move(tmp, PREFS, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * synchronized because both the shutdown hook and finish can call this method.
     */
    private static synchronized void restorePrefs() {
        try {
            if (originalPrefs != null) Files.write(PREFS, originalPrefs);
            else Files.deleteIfExists(PREFS);
        } catch (Exception e) {
            System.out.println("  WARN  could not restore " + PREFS + ": " + e);
        }
    }

    private static void finish() {
        // Give pending writes time to land before the prefs file is restored.
        try { Thread.sleep(700); } catch (InterruptedException ignored) {}
        restorePrefs();
        System.out.println();
        System.out.println("   shots -> " + SHOTS.getAbsolutePath());
        System.out.println(failed == 0 ? "ALL PASSED (" + passed + " checks)"
                                       : failed + " FAILED of " + (passed + failed));
        System.out.flush();
        // This is set only after restorePrefs, so the shutdown hook does not report failure or
        // restore the prefs a second time.
        finished = true;
        // Exit outright; the window is never disposed and its Swing threads would
        // otherwise keep the JVM alive.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }
}

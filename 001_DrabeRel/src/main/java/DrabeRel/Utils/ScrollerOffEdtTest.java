package DrabeRel.Utils;

import DrabeRel.Config.ScrollerConfigPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * {@link ScrollText} renders on its own thread and {@code paint()} only blits the
 * latest frame. Verifies exactly that:
 *  <li>{@code paint()} is a cheap blit (under 1 ms);</li>
 *  <li>the EDT-blitted frame is <b>pixel-identical</b> to painting the same scene directly
 *      — over an <i>opaque</i> bar and over the <i>overlay</i> band;</li>
 *  <li>nothing is rendered while the component is hidden;</li>
 *  <li>the animated modes still advance (color, scroll) on the thread.</li>
 *
 * Run: {@code java ScrollerOffEdtTest} (must show a window — not headless).
 */
public final class ScrollerOffEdtTest {

    private ScrollerOffEdtTest() {}

    private static int failures = 0;
    private static void check(String what, boolean ok) {
        System.out.println(((ok) ? "  PASS: " : "  FAIL: ") + what);
        if (!ok) failures++;
    }

    /** Run {@code c} on the EDT and return its value. */
    private static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> ex = new AtomicReference<>();
        // Any checked exception from c is caught on the EDT and rethrown here on the calling
        // thread, so a failure inside the task fails the test rather than being lost on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> { try { r.set(c.call()); } catch (Exception e) { ex.set(e); } });
        if (ex.get() != null) throw ex.get();
        // Returns null when c returned null, which is how the void-style lambdas in main use this
        // helper.
        return r.get();
    }

    public static void main(String[] args) throws Exception {
        // A hidden component never renders a frame, so without a desktop every check would fail;
        // the test exits 0 and prints SKIPPED instead.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("ScrollerOffEdtTest: SKIPPED (headless) -- needs a desktop");
            System.exit(0);
        }

        // A real, undecorated window the layered bar can live on (for the overlay
        // branch), parked far off-screen so the test never flashes over the desktop.
        JFrame f = edt(() -> {
            JFrame w = new JFrame("scroller off-EDT test");
            w.setUndecorated(true);
            w.getContentPane().setBackground(new Color(32, 96, 32));   // a solid bar-green backdrop
            w.setLayout(new BorderLayout());
            // Negative coordinates keep the window off every monitor while it is still shown, so
            // the component really is showing and the render thread runs.
            w.setBounds(-4000, -4000, 900, 90);
            return w;
        });

        ScrollText st = edt(() -> {
            ScrollText s = new ScrollText("Probe", 900);
            List<ScrollEntry> es = new ArrayList<>();
            for (String[] e : new String[][] {
                    { "Alice", "Jolene" }, { "Bob", "Livin' on a Prayer" }, { "Cleo", "Dancing Queen" } }) {
                ScrollEntry x = new ScrollEntry(); x.singerName = e[0]; x.songTitle = e[1]; es.add(x);
            }
            s.setEntries(es);
            s.setFontSize(22);
            s.setStyle(ScrollStyle.VERTICAL_LIST);
            // COLOR_MODE is a static shared setting, so it must be set before the scene is
            // compared; a moving color would make the blitted and direct frames differ by timing
            // alone.
            ScrollerConfigPane.COLOR_MODE = ColorAnimator.Mode.STATIC;      // wide bar, nothing moving
            s.setTextColor(new Color(255, 176, 48));
            f.add(s, BorderLayout.CENTER);
            f.setVisible(true);
            return s;
        });

        // The first frame is rendered on the scroller's own thread, so a fixed wait is the only
        // sync point before the frame counter is read.
        Thread.sleep(800);    // let the scroller thread render at least one frame

        // ---- 1. the thread actually renders, and paint() blits the latest frame ----
        System.out.println("== static scene: blitted frame vs direct paint ==");
        // More than 5 frames after 800 ms shows the thread is looping, not just rendering once.
        check("the scroller thread is rendering while showing ("
                + st.framesRenderedForTest() + " frames)", st.framesRenderedForTest() > 5);

        int[] d = edt(() -> compare(st));
        check("opaque: blitted frame pixel-identical to the direct paint (" + d[0] + " of " + d[1] + " px differ)", d[0] == 0);

        edt(() -> { st.setOverlayMode(true); return null; });
        // The last blitted frame may still be an opaque one until the thread renders again after
        // the mode switch.
        Thread.sleep(400);     // let the thread render a few overlay frames
        d = edt(() -> compare(st));
        check("overlay: blitted frame matches the direct paint over the parent ("
                + d[0] + " of " + d[1] + " px differ by more than 1 level)", d[0] == 0);
        edt(() -> { st.setOverlayMode(false); return null; });

        // ---- 2. nothing is rendered while hidden ----
        System.out.println("== hidden: no rendering ==");
        edt(() -> { st.setVisible(false); return null; });
        // The first sleep lets a frame already in progress finish, so it is not counted against
        // the hidden window measured next.
        Thread.sleep(300);    // let the thread notice, then settle
        long n0 = st.framesRenderedForTest();
        Thread.sleep(600);
        long n1 = st.framesRenderedForTest();
        check("hidden: no frames rendered in 600 ms (" + (n1 - n0) + ")", n1 == n0);

        edt(() -> { st.setVisible(true); return null; });
        Thread.sleep(400);
        // This must be strictly greater than n1, which proves that hiding paused the thread rather
        // than stopping it.
        check("shown again: rendering resumes", st.framesRenderedForTest() > n1);

        // ---- 3. animated modes advance on the thread ----
        System.out.println("== animated modes on the thread ==");
        edt(() -> { st.setStyle(ScrollStyle.HORIZONTAL); ScrollerConfigPane.COLOR_MODE = ColorAnimator.Mode.RAINBOW_WAVE; st.setTextFill(TextFill.ANIMATED); return null; });
        // Style, color mode and fill all change in one EDT task, so the count starts only after
        // every animated setting is in place.
        long a0 = st.framesRenderedForTest();
        Thread.sleep(1000);
        long a1 = st.framesRenderedForTest();
        // About 50 frames a second, minus startup/scheduler jitter.
        check("horizontal + rainbow wave: about 50 frames a second on the thread (" + (a1 - a0) + " in 1 s)",
                a1 - a0 >= 30);

        // ---- 4. the EDT-side paint is a cheap blit ----
        double[] t = edt(() -> timing(st));
        System.out.println(String.format("    EDT paint (blit) median %.3f ms; direct paint median %.3f ms", t[0], t[1]));
        check("the EDT's paint stays a cheap blit (under 1 ms)", t[0] < 1.0);

        edt(() -> { f.dispose(); return null; });
        System.out.println();
        System.out.println(failures == 0 ? "ScrollerOffEdtTest: ALL PASS"
                                         : "ScrollerOffEdtTest: " + failures + " FAILED");
        System.exit(failures == 0 ? 0 : 1);
    }

    /**
     * Paint the scene directly into a fresh image and compare to what {@code paint()}
     * blitted. Returns {differing px, total px}. A pixel only counts as differing past a
     * 1-level/channel tolerance, so tiny antialiasing variance does not count.
     */
    private static int[] compare(ScrollText st) {
        // Both images share the component's live size, so a component that has not been laid out
        // yet (0x0) makes the comparison trivially pass with 0 of 0 px.
        int w = st.getWidth(), h = st.getHeight();
        Color parent = st.getParent().getBackground();
        BufferedImage a = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D ga = a.createGraphics(), gb = b.createGraphics();
        // Both images start from the parent's background, so in overlay mode any see-through
        // pixels show the same backdrop in each image.
        ga.setColor(parent); ga.fillRect(0, 0, w, h);
        gb.setColor(parent); gb.fillRect(0, 0, w, h);
        st.paint(ga);                     // the timer-thread blit
        st.paintSceneForTest(gb, w, h);   // the scene painted directly (same width)
        ga.dispose(); gb.dispose();
        int diff = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                if (p == q) continue;
                // The three channels are unpacked by hand; TYPE_INT_RGB keeps alpha out of the
                // comparison.
                int dr = Math.abs(((p >> 16) & 0xff) - ((q >> 16) & 0xff));
                int dg = Math.abs(((p >> 8) & 0xff) - ((q >> 8) & 0xff));
                int db = Math.abs((p & 0xff) - (q & 0xff));
                // A difference of exactly 1 level on every channel is tolerated; for example 200
                // against 201 on red alone does not count.
                if (Math.max(dr, Math.max(dg, db)) > 1) diff++;
            }
        return new int[] { diff, w * h };
    }

    /** Median ms of the blit (paint()) vs the direct scene paint, over 30 frames. */
    private static double[] timing(ScrollText st) {
        int w = st.getWidth(), h = st.getHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        List<Double> p = new ArrayList<>(), q = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Each call gets a fresh Graphics2D, so state left behind by one paint cannot slow
            // down or speed up the next.
            Graphics2D g = img.createGraphics();
            long t0 = System.nanoTime(); st.paint(g); p.add((System.nanoTime() - t0) / 1e6);
            g.dispose();
            g = img.createGraphics();
            t0 = System.nanoTime(); st.paintSceneForTest(g, w, h); q.add((System.nanoTime() - t0) / 1e6);
            g.dispose();
        }
        p.sort(null); q.sort(null);
        // With 30 sorted samples, index 15 is the upper median; it ignores outliers from the first
        // call or a GC pause.
        return new double[] { p.get(15), q.get(15) };
    }
}

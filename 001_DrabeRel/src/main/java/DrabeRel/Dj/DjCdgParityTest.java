package DrabeRel.Dj;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The CDG shader ({@link DjCdgLayer}) compared against the
 * Java2D oracle ({@link DjVideoWindow#blendCdg(java.awt.Graphics2D,
 * java.awt.image.BufferedImage, float, int, int)}).
 *
 * <p>Every comparison writes both renders as PNGs and is graded against a
 * tolerance, not equality: at 1:1 the two must agree closely, up-scaled
 * only a loose mean is asserted because the filters differ.
 */
public final class DjCdgParityTest {

    /**
     * Counted across every pair and every condition, and report() turns the failure count into the
     * process exit status.
     */
    private static int passed = 0, failed = 0;

    /** Mean abs gap per component (0-255) allowed at 1:1. */
    private static final double TOL_MEAN_1TO1 = 1.5;
    /** And no single channel may be wrong by more than a few steps. */
    private static final double TOL_MAX_1TO1 = 8.0;
    /** Up-scaling legitimately differs (filter kernel), so only a
     *  generous mean ceiling is asserted there. */
    private static final double TOL_MEAN_SCALED = 10.0;

    public static void main(String[] args) throws Exception {
        // Without a GL context nothing has been compared, so a headless
        // host gets a SKIP with its reason printed rather than a pass.
        try {
            runAll();
        } catch (NoGraphics ng) {
            System.out.println();
            System.out.println("  SKIP  no usable OpenGL context on this box (" + ng.getMessage() + ")");
            System.out.println("        Reported as a SKIP, not a pass: this test compares a SHADER");
            System.out.println("        against an oracle, and without a GPU it has compared nothing.");
            System.out.flush();
            System.exit(0);
        }
    }

    private static void runAll() throws Exception {
        File outDir = new File(System.getProperty("qup.cdg.out", "build/dj-cdg-parity"));
        outDir.mkdirs();
        System.out.println("=== P1.5 stage 2 — CDG shader vs the Java2D oracle ===");

        // The two fixture discs, each read at the same moment.
        File fixtureDir = new File(System.getProperty("qup.cdg.fixtures", "build/deckcdg-fixtures"));
        String[] fixtures = CdgFixture.writeAll(fixtureDir);
        BufferedImage a = frameAt(fixtures[0], 30000);
        BufferedImage b = frameAt(fixtures[1], 30000);
        check("both fixture discs decoded", a != null && b != null, "A and B loaded");
        if (a == null || b == null) {
            report();
            return;
        }
        // Optional real discs from -Dqup.cdg: audio paths separated by ';',
        // taken in pairs (A, B).
        List<String> extra = new ArrayList<>();
        String real = System.getProperty("qup.cdg", "");
        if (!real.isBlank()) {
            for (String s : real.split(";"))
                if (!s.isBlank()) extra.add(s.trim());
        }

        // ONE context for everything; its window is destroyed on the way out.
        long window = openContext();
        try {
            runPair("fixtures", a, b, outDir);
            for (int i = 0; i + 1 < extra.size(); i += 2) {
                BufferedImage ra = frameAt(extra.get(i), 30000);
                BufferedImage rb = frameAt(extra.get(i + 1), 30000);
                if (ra != null && rb != null)
                    runPair("real-" + (i / 2), ra, rb, outDir);
            }
        } finally {
            GLFW.glfwDestroyWindow(window);
        }

        System.out.println();
        System.out.println("  shots -> " + outDir.getAbsolutePath());
        report();
    }

    private static void runPair(String label, BufferedImage a, BufferedImage b,
                                File outDir) throws Exception {
        System.out.println();
        System.out.println("--- " + label + " ---");
        // 1:1 at three crossfade positions: all A, centre, all B.
        float[][] positions = {{1.00f, 0.00f}, {0.707f, 0.707f}, {0.00f, 1.00f}};
        String[] names = {"full-A", "centre", "full-B"};
        for (int i = 0; i < positions.length; i++)
            compare(label + "-" + names[i] + "-1to1", a, b, positions[i][0], positions[i][1],
                    300, 216, TOL_MEAN_1TO1, TOL_MAX_1TO1, outDir);

        // Up-scaled, at the same positions; only the mean is asserted.
        for (int i = 0; i < positions.length; i++)
            compare(label + "-" + names[i] + "-scaled", a, b, positions[i][0], positions[i][1],
                    640, 432, TOL_MEAN_SCALED, -1, outDir);

        // B is composited OVER A: at full gain an opaque B must look the
        // same whether or not A is drawn under it.
        BufferedImage bothGl = renderGl(a, b, 1f, 1f, 300, 216);
        // Passing null for A leaves its layer unset, so only B is drawn. That gives the reference
        // image for the compositing-order check.
        BufferedImage bOnly = renderGl(null, b, 0f, 1f, 300, 216);
        double d = meanAbsDiff(bothGl, bOnly);
        check(label + ": B is composited OVER A (opaque B at full gain hides A)", d < TOL_MEAN_1TO1,
                String.format("mean |diff| = %.2f/255 vs B alone", d));
        // And fully faded = pure black (clear colour, no residue).
        BufferedImage none = renderGl(a, b, 0f, 0f, 300, 216);
        // Any non-zero channel fails, because the clear colour is pure black and a faded layer
        // must add nothing at all.
        check(label + ": both decks faded out leaves pure black", isBlack(none), "max channel = " + maxChannel(none));
    }

    /** Renders the pair both ways, writes both PNGs and grades the gap;
     *  a negative {@code tolMax} skips the per-channel limit. */
    private static void compare(String name, BufferedImage a, BufferedImage b, float gainA, float gainB,
                                int w, int h, double tolMean, double tolMax, File outDir) throws Exception {
        BufferedImage ref = renderJava2D(a, b, gainA, gainB, w, h);
        BufferedImage got = renderGl(a, b, gainA, gainB, w, h);
        double mean = meanAbsDiff(ref, got);
        double max = maxAbsDiff(ref, got);
        ImageIO.write(ref, "png", new File(outDir, name + "-java2d.png"));
        ImageIO.write(got, "png", new File(outDir, name + "-gl.png"));
        // A negative tolMax turns off the per-channel limit, which the scaled runs use. The mean
        // must still stay within tolMean.
        boolean ok = mean <= tolMean && (tolMax < 0 || max <= tolMax);
        check(name + String.format("  (mean %.2f, max %.0f of 255)", mean, max), ok,
                tolMax < 0
                        ? String.format("tolerance: mean <= %.1f (filtering differs by design)", tolMean)
                        : String.format("tolerance: mean <= %.1f, max <= %.0f", tolMean, tolMax));
        // If a 1px shift fits better than no shift, the gap is an offset
        // (UV mapping), not a filter difference.
        if (mean > 0.5) {
            double best = mean;
            int bx = 0, by = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // The unshifted mean is already in best, so only the eight neighbouring shifts
                    // are tried.
                    if (dx == 0 && dy == 0) continue;
                    double m = meanAbsDiffShifted(ref, got, dx, dy);
                    if (m < best) { best = m; bx = dx; by = dy; }
                }
            }
            // A shift wins only if it is strictly better than no shift. On a tie the result counts
            // as aligned.
            if (bx == 0 && by == 0)
                System.out.printf("         aligned: no \u00b11px shift improves on %.2f (kernel difference, not an offset)%n",
                        mean);
            else
                System.out.printf("         \u26a0 shifting by (%d,%d) improves %.2f -> %.2f -- SUSPECT UV MAPPING%n",
                        bx, by, mean, best);
        }
    }

    /** The oracle: both layers blended by the Java2D compositor on black. */
    private static BufferedImage renderJava2D(BufferedImage a, BufferedImage b,
                                              float gainA, float gainB, int w, int h) {
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        try {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, w, h);
            // A is drawn first and B over it, in the same order as the GL layers la and lb, so the
            // oracle and the shader stack the decks alike.
            DjVideoWindow.blendCdg(g, a, gainA, w, h);
            DjVideoWindow.blendCdg(g, b, gainB, w, h);
        } finally {
            g.dispose();
        }
        return canvas;
    }

    // ------------------------------------------------------------------
    //  GL at a GIVEN size, driven directly: no projectM, no audio. Two
    //  faded disc layers drawn by DjCdgLayer and read back.
    // ------------------------------------------------------------------

    /** No usable GL context: nothing can be compared, which main reports
     *  as a SKIP. */
    private static final class NoGraphics extends RuntimeException {
        NoGraphics(String why) { super(why); }
    }

    /** A hidden GLFW window with a 3.3 core context, opened ONCE for the
     *  whole run. */
    private static long openContext() {
        // Each failure throws NoGraphics, so main reports a SKIP with the reason and exits 0
        // instead of passing.
        if (!GLFW.glfwInit()) throw new NoGraphics("glfwInit failed");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        // This is the largest size renderGl is asked for (640x432). A readback larger than the
        // default framebuffer would not hold defined pixels.
        long win = GLFW.glfwCreateWindow(640, 432, "qup-cdg-parity", 0, 0);
        if (win == 0) throw new NoGraphics("could not create a GL context");
        GLFW.glfwMakeContextCurrent(win);
        // This must run after the context is made current, or no GL11 call below has function
        // pointers.
        GL.createCapabilities();
        System.out.println("context: " + GL11.glGetString(GL11.GL_VERSION)
                + " on " + GL11.glGetString(GL11.GL_RENDERER));
        return win;
    }

    private static BufferedImage renderGl(BufferedImage a, BufferedImage b,
                                          float gainA, float gainB, int w, int h) {
        // A new layer and new Layer objects on every call mean no texture or gain state carries
        // over between comparisons.
        DjCdgLayer layer = new DjCdgLayer();
        DjCdgLayer.Layer la = new DjCdgLayer.Layer(), lb = new DjCdgLayer.Layer();
        if (a != null) la.set(a, gainA, 1);
        if (b != null) lb.set(b, gainB, 1);
        // The GL viewport sets the output size, so w and h must fit inside the 640x432 window
        // opened in openContext.
        GL11.glViewport(0, 0, w, h);
        // A left-over scissor would clip this draw.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        layer.draw(1, la, lb);
        // This blocks until the draw has finished, so glReadPixels sees the complete frame.
        GL11.glFinish();
        return readPixels(w, h);
    }

    private static BufferedImage readPixels(int w, int h) {
        ByteBuffer buf = ByteBuffer
                .allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        // Rows are 4 bytes per pixel, but alignment 1 keeps the packing tight for any width.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        // BGRA with 8_8_8_8_REV packs each pixel as one int in 0xAARRGGBB, the same layout as
        // TYPE_INT_RGB. The ints copy straight across; the alpha byte is ignored in an RGB image.
        GL11.glReadPixels(0, 0, w, h, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        IntBuffer src = buf.asIntBuffer();
        int[] dst = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        // glReadPixels is bottom-up; flip while copying.
        for (int y = 0; y < h; y++) {
            src.position(y * w);
            // GL row y comes from the bottom. For example, with h = 216, GL row 0 becomes image
            // row 215.
            src.get(dst, (h - 1 - y) * w, w);
        }
        return img;
    }

    // ------------------------------------------------------------------
    //  The oracle's frame: a DeckCdg advanced to a time.
    // ------------------------------------------------------------------

    /** Copy the disc's frame at {@code ms} into an ARGB image we own. */
    private static BufferedImage frameAt(String audioPath, int ms) {
        DeckCdg cdg = new DeckCdg();
        // Returns null when the disc does not load or has no frame. The caller treats either case
        // as a failed decode.
        if (!cdg.loadFor(audioPath)) return null;
        cdg.advanceTo(ms);
        BufferedImage f = cdg.frame();
        if (f == null) return null;
        // This copies into an image this class owns, so later work on the deck cannot change the
        // frame being compared.
        BufferedImage copy = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        // Src copies alpha as it is instead of blending it onto the new transparent image.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(f, 0, 0, null);
        g.dispose();
        return copy;
    }

    // ------------------------------------------------------------------
    //  Diffing
    // ------------------------------------------------------------------

    private static double meanAbsDiff(BufferedImage x, BufferedImage y) {
        // The alpha byte is skipped, so only R, G and B count. For a 300x216 image n is 194,400.
        long sum = 0; int n = 0;
        for (int py = 0; py < x.getHeight(); py++) {
            for (int px = 0; px < x.getWidth(); px++) {
                int p = x.getRGB(px, py), q = y.getRGB(px, py);
                sum += Math.abs(((p >> 16) & 0xff) - ((q >> 16) & 0xff));
                sum += Math.abs(((p >> 8) & 0xff) - ((q >> 8) & 0xff));
                sum += Math.abs((p & 0xff) - (q & 0xff));
                n += 3;
            }
        }
        // An empty image gives a gap of 0 instead of dividing by zero.
        return n == 0 ? 0 : (double) sum / n;
    }

    /** Mean abs diff with {@code y} sampled shifted by (sx, sy) pixels,
     *  interior pixels only. */
    private static double meanAbsDiffShifted(BufferedImage x, BufferedImage y, int sx, int sy) {
        long sum = 0; int n = 0;
        // The one-pixel border is skipped so that px+sx and py+sy stay inside y for shifts of -1
        // to 1. Both images must be the same size.
        for (int py = 1; py < x.getHeight() - 1; py++) {
            for (int px = 1; px < x.getWidth() - 1; px++) {
                int p = x.getRGB(px, py), q = y.getRGB(px + sx, py + sy);
                sum += Math.abs(((p >> 16) & 0xff) - ((q >> 16) & 0xff));
                sum += Math.abs(((p >> 8) & 0xff) - ((q >> 8) & 0xff));
                sum += Math.abs((p & 0xff) - (q & 0xff));
                n += 3;
            }
        }
        return n == 0 ? 0 : (double) sum / n;
    }

    private static double maxAbsDiff(BufferedImage x, BufferedImage y) {
        int max = 0;
        for (int py = 0; py < x.getHeight(); py++) {
            for (int px = 0; px < x.getWidth(); px++) {
                int p = x.getRGB(px, py), q = y.getRGB(px, py);
                max = Math.max(max, Math.abs(((p >> 16) & 0xff) - ((q >> 16) & 0xff)));
                max = Math.max(max, Math.abs(((p >> 8) & 0xff) - ((q >> 8) & 0xff)));
                max = Math.max(max, Math.abs((p & 0xff) - (q & 0xff)));
            }
        }
        return max;
    }

    private static boolean isBlack(BufferedImage img) {
        return maxChannel(img) == 0;
    }

    private static int maxChannel(BufferedImage img) {
        int max = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                max = Math.max(max, Math.max((p >> 16) & 0xff, Math.max((p >> 8) & 0xff, p & 0xff)));
            }
        }
        return max;
    }

    // ------------------------------------------------------------------

    private static void check(String what, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        System.out.printf("  [%s] %-58s  %s%n", ok ? "PASS" : "FAIL", what, detail);
    }

    private static void report() {
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        // This ends the JVM. A failed fixture decode also comes here, so it exits 1 before any GL
        // work.
        System.exit(failed == 0 ? 0 : 1);
    }

    private DjCdgParityTest() {}
}

package FensaLix.CDG.Player.gl;

import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Gl.GlSurface;
import DrabeRel.Main;
import DrabeRel.Playlist.SongFile;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Utils.ScrollText;

import FensaLix.CDG.DisplayPanel.ImagePanel;
import FensaLix.CDG.Player.CDGPlaybackWindow;
import FensaLix.PlayerGUI;

import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * The SINGER display's GL test, run through the live player.
 *
 * <p>Run as Main: the checks run on their own thread and drive the player's singer window.
 *
 * <p>What it checks:
 * <ul>
 *   <li>The singer display is drawn through GL, off the EDT, at the monitor's refresh rate.</li>
 *   <li>The picture resizes with the window, still one GL context.</li>
 *   <li>Overlay mode (lyrics + scroller) or stacked mode.</li>
 *   <li>The idle picture is the CD+G raster, and it comes back when a song stops.</li>
 *   <li>Video frames and their presentation cadence.</li>
 *   <li>The docked preview, a visualizer and a music-video background under the lyrics.</li>
 * </ul>
 *
 * <p>Set {@code -Dqup.singerGlTest.song=<file>} to also exercise video and
 * {@code -Dqup.singerGlTest.mv=<file>} for the music-video background.
 */
public class SingerGlTest {

    /**
     * Counters are only touched by the single checking thread.
     */
    private static int pass = 0, fail = 0;

    private static void check(String name, boolean ok, String detail) {
        System.out.printf("  [%s] %-52s %s%n", ok ? "PASS" : "FAIL", name, detail);
        if (ok) pass++; else fail++;
    }

    /** Run on the EDT and return the result. */
    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> ex = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { r.set(c.call()); } catch (Exception e) { ex.set(e); }
        });
        if (ex.get() != null) throw ex.get();
        return r.get();
    }

    public static void main(String[] args) throws Exception {
        // Set before Main.main so the player can see it is running under the test harness.
        System.setProperty("qup.harness", "true");
        // The checks run on their own thread, so main can run the player itself.
        Thread t = new Thread(() -> {
            // Stays 1 unless drive() returns with no failures, so a crash also exits nonzero.
            int code = 1;
            try {
                drive();
                code = fail == 0 ? 0 : 1;
            } catch (Throwable e) {
                System.out.println("FATAL: " + e);
                e.printStackTrace(System.out);
            }
            System.out.println();
            System.out.println(pass + " passed, " + fail + " failed");
            System.exit(code);
        }, "singerGlTest");
        // Daemon so it never keeps the JVM alive; System.exit ends the run explicitly either way.
        t.setDaemon(true);
        t.start();
        Main.main(args);
    }

    private static void drive() throws Exception {
        // Fixed wait for the player to boot; override with qup.singerGlTest.bootMs if startup is
        // slower.
        Thread.sleep(Long.getLong("qup.singerGlTest.bootMs", 14000));

        CDGPlaybackWindow w = edt(() -> Main.mpg.CDGDisplay1);
        GlSurface gl = w == null ? null : w.glSurfaceForTest();
        SingerPictureLayer pic = w == null ? null : w.glPictureForTest();
        check("the singer display presents through GL", gl != null && pic != null,
                gl == null ? "no GL surface (is this Windows with the JavaCV video system?)"
                           : "Singer-GL up");
        if (gl == null) return;

        // 1. Draws off the EDT, and almost exactly once per monitor refresh.
        long f0 = gl.frameCounter();
        Thread.sleep(1000);
        long f1 = gl.frameCounter();
        GraphicsConfiguration gc = edt(() -> w.external.getGraphicsConfiguration());
        int hz = gc == null ? 0 : gc.getDevice().getDisplayMode().getRefreshRate();
        check("Singer-GL draws off the EDT", f1 > f0 && !gl.paintedOffGlThread() && gl.fatal() == null,
                "frames " + f0 + "->" + f1 + String.format(", %.1f fps", gl.fps())
                + ", monitor " + hz + " Hz, pacer fallbacks " + gl.pacerFallbacks()
                + ", fatal=" + gl.fatal());
        // A 5% tolerance: on 60 Hz the fps must fall between 57 and 63. An unknown refresh rate
        // (0) passes.
        check("frames follow the window's monitor", hz <= 0 || Math.abs(gl.fps() - hz) < hz * 0.05,
                String.format("%.1f fps on a %d Hz monitor", gl.fps(), hz));
        // Generation 1 means the GL context was never recreated, including across the resizes
        // below.
        check("one context", gl.contextGeneration() == 1, "generation " + gl.contextGeneration());

        // Which screen the display sits on, so a refresh-rate failure can be read.
        System.out.println("    window " + edt(() -> w.external.getBounds())
                + " on " + (gc == null ? "?" : gc.getDevice().getIDstring()));
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            System.out.println("    screen " + d.getIDstring() + " "
                    + d.getDefaultConfiguration().getBounds() + " "
                    + d.getDisplayMode().getRefreshRate() + " Hz");
        }

        // What is actually doing the rendering.
        System.out.println("    GL: " + gl.glRenderer() + " / " + gl.glVersion());

        // 2. The picture resizes with the window, up AND down.
        Rectangle before = edt(() -> w.external.getBounds());
        String sizes = "";
        boolean follows = true;
        // Sizes alternate up and down so both growing and shrinking are exercised.
        for (int[] sz : new int[][] {{1000, 700}, {640, 460}, {1200, 800}, {500, 360}}) {
            edt(() -> {
                w.external.setBounds(100, 100, sz[0], sz[1]);
                w.external.validate();
                return null;
            });
            // Gives the layout and GL surface time to follow the new bounds before measuring.
            Thread.sleep(700);
            Dimension cs = edt(() -> gl.component().getSize());
            // The area the picture can really use: the content pane inside its insets, not the window.
            Dimension ps = edt(() -> {
                Container cp = w.external.getContentPane();
                Insets in = cp.getInsets();
                return new Dimension(cp.getWidth() - in.left - in.right,
                        cp.getHeight() - in.top - in.bottom);
            });
            sizes += sz[0] + "x" + sz[1] + "->canvas " + cs.width + "x" + cs.height + "  ";
            // The width must match exactly; the height must fit and be at least half the pane.
            if (cs.width != ps.width || cs.height > ps.height || cs.height < ps.height / 2) follows = false;
        }
        check("the picture resizes with the window, up AND down", follows, sizes.trim());
        edt(() -> { w.external.setBounds(before); w.external.validate(); return null; });
        Thread.sleep(500);

        // 3. Overlay mode: the overlay and the scroller drawn by GL.
        SingerOverlayLayer ov = w.glOverlayForTest();
        boolean overlay = ScrollerConfigPane.OVERLAY_MODE;
        if (overlay) {
            check("overlay mode is drawn by GL", w.glOverlayModeForTest() && ov != null,
                    "glOverlayMode=" + w.glOverlayModeForTest());
            long u0 = ov.scrollerUploads();
            Thread.sleep(1000);
            long u1 = ov.scrollerUploads();
            // The fallback renders a frame, uploads it and repeats; the GPU mode uploads the
            // STRIP once and keeps only an offset. Count CPU frames, GPU frames and strip
            // builds over the same second.
            ScrollText st = w.getScrollText();
            // The strip mode is on unless the property is exactly "false", ignoring case.
            boolean stripMode = !"false".equalsIgnoreCase(System.getProperty("qup.singer.glScroll"));
            if (stripMode) {
                long sf0 = ov.stripFrames();
                long fv0 = st.frameVersion();
                long sb0 = st.stripsBuilt();
                double off0 = ov.stripOffset();
                Thread.sleep(1000);
                long sf1 = ov.stripFrames();
                long fv1 = st.frameVersion();
                long sb1 = st.stripsBuilt();
                // More than 50 GL frames with no new CPU frame and at most one strip rebuilt,
                // allowing one rebuild that happens to fall in the window.
                check("the marquee scrolls in GL from a strip drawn once",
                        st.currentStrip() != null && sf1 - sf0 > 50 && fv1 == fv0 && sb1 - sb0 <= 1,
                        (sf1 - sf0) + " GL scroll frames, " + (fv1 - fv0) + " CPU frames, "
                        + (sb1 - sb0) + " strips built in 1 s"
                        + "; offset " + String.format("%.1f->%.1f", off0, ov.stripOffset()));
            } else {
                check("the scroller's frames reach GL", u1 > u0 + 10, "uploads " + u0 + "->" + u1 + " in 1 s");
            }
            // The scroller thread's CPU time over two seconds.
            ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
            long tid = -1;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The thread is found by name; if none is named CDG-ScrollText the CPU report is
                // skipped.
                if ("CDG-ScrollText".equals(t.getName())) tid = t.threadId();
            }
            if (tid >= 0) {
                long c0 = tmx.getThreadCpuTime(tid);
                Thread.sleep(2000);
                long c1 = tmx.getThreadCpuTime(tid);
                System.out.printf("    scroller thread CPU: %.1f ms per second (%s)%n",
                        (c1 - c0) / 2e6, stripMode ? "GL scroll" : "frame by frame");
            }
        } else {
            check("stacked mode keeps Swing strips", !w.glOverlayModeForTest(), "OVERLAY_MODE off in this profile");
        }

        // Save an image for a human to look at.
        File dir = new File(System.getProperty("qup.singerGlTest.out", "build/singer-gl"));
        File shot = gl.requestShot(new File(dir, "idle.png"), 3000);
        System.out.println("    shot: " + shot);
        check("idle picture is the CD+G raster", "CDG".equals(pic.mode()), "mode " + pic.mode());

        String song = System.getProperty("qup.singerGlTest.song");
        if (song == null) {
            System.out.println("  (no -Dqup.singerGlTest.song: video checks skipped)");
            backgrounds(w, gl, pic, dir);
            return;
        }

        // 4. Play a video through the real enqueue + play path.
        int secs = Integer.getInteger("qup.singerGlTest.secs", 20);
        // The final three arguments are passed as given; the returned message is only printed.
        String m = edt(() -> String.valueOf(Main.ee.enqueueSingerSongByName("GLTest", song, 0, 0, "KJ").message));
        System.out.println("    enqueue: " + m);
        edt(() -> {
            // Silence the track.
            PlayerGUI.volumeBar.setValue(PlayerGUI.volumeBar.getMinimum());
            SongFile sf = Main.pe.getNextSong(-1);
            if (sf != null) Main.pe.playSong(sf.file, sf.pitch, sf.tempo, false);
            return null;
        });
        Thread.sleep(3000);
        long shown0 = pic.videoFramesShown();
        long drop0 = pic.videoFramesDropped();
        // Capacity for 200 log entries per second of playback, enough for refresh rates up to
        // that.
        pic.startCadenceLog(secs * 200);
        Thread.sleep(secs * 1000L);
        long[][] log = pic.stopCadenceLog();
        long shown = pic.videoFramesShown() - shown0;
        long dropped = pic.videoFramesDropped() - drop0;
        // Requires more than 10 frames per second on average, e.g. over 200 frames in 20 s.
        check("video frames go through the GL queue", "VIDEO".equals(pic.mode()) && shown > secs * 10L,
                "mode " + pic.mode() + ", " + shown + " frames shown, " + dropped
                        + " dropped in " + secs + " s");
        cadence("every frame", log);
        System.out.println("    shot: " + gl.requestShot(new File(dir, "video.png"), 3000));

        edt(() -> { Main.mpg.externalRequestStopPlay(); return null; });
        Thread.sleep(1500);
        check("stopping the song brings the CD+G picture back", "CDG".equals(pic.mode()), "mode " + pic.mode());

        backgrounds(w, gl, pic, dir);

        check("still one context, no failures", gl.contextGeneration() == 1 && gl.fatal() == null,
                "generation " + gl.contextGeneration() + ", fatal=" + gl.fatal());
    }

    /** Background sources: the GL-drawn preview of CDG+G, a visualizer, then a music video. */
    private static void backgrounds(CDGPlaybackWindow w, GlSurface gl, SingerPictureLayer pic,
            File dir) throws Exception {
        // The preview is drawn from the GL frame, at about 30 fps.
        SingerPreviewPanel prev = w.glPreviewForTest();
        check("the docked preview is the GL copy", prev != null && edt(() -> prev.isShowing()),
                "preview " + (prev == null ? "missing" : String.valueOf(prev.getSize())));
        long p0 = prev == null ? 0 : prev.frames();
        Thread.sleep(1000);
        long p1 = prev == null ? 0 : prev.frames();
        check("...and it gets about 30 frames a second", p1 - p0 >= 20,
                (p1 - p0) + " frames in 1 s");
        long t0 = System.nanoTime();
        DoubleSupplier elapsed = () -> (System.nanoTime() - t0) / 1e9;

        // 5. A projectM visualizer draws into the singer window itself.
        VisualizationPlugin viz = null;
        for (VisualizationPlugin v : PluginLoader.getVisualizationPlugins()) {
            if (String.valueOf(v.getId()).toLowerCase().contains("projectm")) { viz = v; break; }
        }
        if (viz == null) {
            System.out.println("  (no projectM plugin: visualizer checks skipped)");
        } else {
            VisualizationPlugin fv = viz;
            // The fixed 0.6 supplier is passed where the player expects a level; the elapsed
            // supplier counts from t0.
            edt(() -> { w.startVisualization(fv, elapsed, () -> 0.6); return null; });
            // Lets the visualizer start up before counting frames.
            Thread.sleep(4000);
            long v0 = gl.vizFrames();
            Thread.sleep(1000);
            long v1 = gl.vizFrames();
            check("a visualizer draws straight into the singer display",
                    gl.vizRendering() && v1 - v0 > 30 && pic.background() == SingerPictureLayer.Background.GL_DRAWN,
                    "vizFrames " + v0 + "->" + v1 + ", background " + pic.background());
            // There must be no second offscreen renderer.
            boolean offscreen = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("projectM-render".equals(t.getName())) offscreen = true;
            }
            check("...with no second (offscreen) renderer", !offscreen,
                    offscreen ? "projectM-render alive" : "one renderer");
            System.out.println("    shot: " + gl.requestShot(new File(dir, "visualizer.png"), 3000));
            edt(() -> { w.stopMusicVideo(); return null; });
            Thread.sleep(800);
            // The visualizer is stopped through stopMusicVideo, which the check expects to clear
            // it too.
            check("stopping it hands the context back", !gl.vizRendering()
                    && pic.background() == SingerPictureLayer.Background.NONE,
                    "vizRendering " + gl.vizRendering());
        }

        // 6. A music video behind the lyrics, at its own size.
        String mv = System.getProperty("qup.singerGlTest.mv");
        if (mv == null) {
            System.out.println("  (no -Dqup.singerGlTest.mv: music-video checks skipped)");
            return;
        }
        edt(() -> { w.startMusicVideo(new File(mv), elapsed, () -> 0.6); return null; });
        Thread.sleep(3000);
        // The cadence is measured on the background deliveries.
        pic.startCadenceLog(2000);
        long bs0 = pic.bgFramesShown();
        Thread.sleep(8000);
        long[][] bglog = pic.stopCadenceLog();
        System.out.println("    background frames shown: " + (pic.bgFramesShown() - bs0) + " in 8 s");
        cadence("every background frame", bglog);
        long u0 = pic.uploads();
        Thread.sleep(2000);
        long u1 = pic.uploads();
        check("a music video plays behind the lyrics at its own size",
                pic.background() == SingerPictureLayer.Background.FRAME && u1 - u0 > 40,
                "background " + pic.background() + ", " + (u1 - u0) + " uploads in 2 s");
        System.out.println("    shot: " + gl.requestShot(new File(dir, "musicvideo.png"), 3000));

        // 7. CD+G over the video: the lyrics color must stay opaque, and the disc background
        //    color (pure blue) must let the video show through.
        ImagePanel lp = w.externalLyrics;
        edt(() -> {
            // Color 1 (top half) is white, color 0 (bottom half) is pure blue.
            Color[] m = new Color[16];
            for (int i = 0; i < 16; i++) m[i] = Color.BLACK;
            m[0] = new Color(0, 0, 255);
            m[1] = Color.WHITE;
            // A varying entry so the colormap differs from run to run.
            m[15] = new Color(0x11, 0x22, (int) (System.nanoTime() & 0x7F) + 0x40);
            lp.setColormapLow(m);
            lp.setColormapHigh(m);
            byte[] px = lp.getPixels();
            // Color index 1 fills the top half of the raster and index 0 the bottom half.
            for (int i = 0; i < px.length; i++) px[i] = (byte) (i < px.length / 2 ? 1 : 0);
            lp.pixelsChanged();
            return null;
        });
        Thread.sleep(600);
        File keyShot = gl.requestShot(new File(dir, "cdg-over-video.png"), 3000);
        if (keyShot != null) {
            BufferedImage ki = ImageIO.read(keyShot);
            // Sample the top half (white lyrics) once and the bottom half (disc background) on a grid.
            int top = ki.getRGB(ki.getWidth() / 2, ki.getHeight() / 4);
            int[] bottom = new int[3];
            int blueish = 0, n = 0;
            // Samples between 5/8 and 7/8 of the height on a 11x7 grid, away from edges and the
            // half boundary.
            for (int y = ki.getHeight() * 5 / 8; y < ki.getHeight() * 7 / 8; y += 7)
                for (int x = 5; x < ki.getWidth() - 5; x += 11) {
                    int c = ki.getRGB(x, y);
                    n++;
                    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                    // Fewer than 5% of samples may stay pure blue, so the video must show through
                    // where color 0 was drawn.
                    if (b > 200 && r < 60 && g < 60) blueish++; // the disc background not keyed out
                }
            boolean white = ((top >> 16) & 0xFF) > 230 && ((top >> 8) & 0xFF) > 230 && (top & 0xFF) > 230;
            check("CD+G over the video: lyrics opaque, disc background see-through",
                    white && blueish < n / 20,
                    String.format("top #%06X, %d of %d bottom samples pure blue", top & 0xFFFFFF, blueish, n));
        }
        edt(() -> { lp.clearLyricsPanel(); return null; });
        edt(() -> { w.stopMusicVideo(); return null; });
        Thread.sleep(500);
        check("stopping it clears the background", pic.background() == SingerPictureLayer.Background.NONE,
                "background " + pic.background());
    }

    /**
     * Refresh-aligned presentation, measured rather than assumed: the presented frame is
     * logged every refresh and the number of refreshes each one stayed on screen is counted
     * off the changes.
     */
    private static void cadence(String what, long[][] log) {
        // log[0] holds nanosecond times per refresh and log[1] the presented frame's timestamp in
        // microseconds, judging by the /1000.0 to milliseconds.
        long[] ns = log[0], pts = log[1];
        // Hold counts per distinct frame, and the refresh intervals.
        TreeMap<Integer, Integer> holds = new TreeMap<>();
        List<Double> iv = new ArrayList<>();
        int run = 0;
        long cur = Long.MIN_VALUE;
        boolean first = true;
        for (int i = 0; i < pts.length; i++) {
            if (i > 0) iv.add((ns[i] - ns[i - 1]) / 1e6);
            if (pts[i] == cur) { run++; }
            else {
                // The first frame's run is partial, so it is not counted.
                if (cur != Long.MIN_VALUE && !first) holds.merge(run, 1, Integer::sum);
                if (cur != Long.MIN_VALUE) first = false;
                cur = pts[i];
                run = 1;
            }
        }
        double refreshMs = median(iv);
        // The video's frame spacing, from the timestamps of distinct frames.
        List<Double> dp = new ArrayList<>();
        long prev = Long.MIN_VALUE;
        for (long p : pts) {
            // Long.MIN_VALUE entries are treated as no frame and skipped.
            if (p != Long.MIN_VALUE && p != prev) {
                if (prev != Long.MIN_VALUE) dp.add((p - prev) / 1000.0);
                prev = p;
            }
        }
        double frameMs = median(dp);
        double ratio = frameMs / refreshMs;
        // The epsilon keeps an exact integer ratio from splitting: 2.0 gives lo=hi=2, while 2.5
        // gives 2 and 3, as for 24 fps on 60 Hz.
        int lo = (int) Math.floor(ratio + 1e-6), hi = (int) Math.ceil(ratio - 1e-6);
        // Frames held for the expected number of refreshes (lo or hi), against all counted.
        int total = 0, expected = 0;
        for (Map.Entry<Integer, Integer> e : holds.entrySet()) {
            total += e.getValue();
            if (e.getKey() == lo || e.getKey() == hi) expected += e.getValue();
        }
        double sd = stddev(iv);
        // Where the stalls are: frames held longer than expected.
        StringBuilder where = new StringBuilder();
        // Runs to pts.length so the last run is flushed; each run longer than hi is reported with
        // its start time.
        for (int i = 1, r = 1; i <= pts.length; i++) {
            if (i < pts.length && pts[i] == pts[i - 1]) { r++; continue; }
            if (r > hi && pts[i - 1] != Long.MIN_VALUE)
                where.append(String.format("%.1fs(x%d) ", (ns[i - r] - ns[0]) / 1e9, r));
            r = 1;
        }
        if (where.length() > 0) System.out.println("    stalls at: " + where);
        System.out.printf("    refresh %.2f ms (sd %.2f), frame %.2f ms, %.2f refreshes per frame%n",
                refreshMs, sd, frameMs, ratio);
        System.out.println("    refreshes each frame stayed on screen: " + holds);
        check(what + " stays " + (lo == hi ? lo : lo + " or " + hi) + " refreshes",
                total > 0 && expected >= total * 0.98,
                expected + " of " + total + " frames (" + String.format("%.1f%%", total == 0 ? 0 : 100.0 * expected / total) + ")");
    }

    private static double median(List<Double> v) {
        if (v.isEmpty()) return 0;
        List<Double> s = new ArrayList<>(v);
        java.util.Collections.sort(s);
        // Upper median for even sizes; an empty list gives 0, which makes the ratio infinite or
        // NaN and fails the cadence check.
        return s.get(s.size() / 2);
    }

    private static double stddev(List<Double> v) {
        if (v.size() < 2) return 0;
        double m = 0;
        for (double d : v) m += d;
        m /= v.size();
        double q = 0;
        for (double d : v) q += (d - m) * (d - m);
        // Population standard deviation, dividing by n rather than n-1.
        return Math.sqrt(q / v.size());
    }
}

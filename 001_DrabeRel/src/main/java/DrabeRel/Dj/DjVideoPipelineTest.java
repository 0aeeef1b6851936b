package DrabeRel.Dj;

import DrabeRel.Audio.BpmIdleScanner;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Media.FFmpegAudioSource;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Whole-pipeline performance measurement.
 * It plays a synthetic 1080p fixture on both decks as the comparable
 * baseline and, when available, two real files. Each condition is measured
 * windowed and then fullscreen while a scripted gesture sequence runs:
 * a crossfade sweep, a scrub scratch and a drag seek. All of the gestures
 * are AWT events dispatched via {@code SwingUtilities.invokeAndWait}.
 * Reports fps, process CPU, new audio underruns/write errors and memory
 * figures, then exits the process.
 */
public final class DjVideoPipelineTest {

    /** How long the steady-state window lasts per measurement. */
    private static final long STEADY_WINDOW_NS = 9_000_000_000L;
    /** How long playback runs before a condition is measured. */
    private static final int  WARMUP_MS = 2500;
    /** Approximate total length of the scripted gesture sequence. */
    private static final long   GESTURE_TOTAL_MS = 8500;
    /** Width of the scroll strip used for gesture injection. */
    private static final int SCRATCH_W = 800;

    private DjVideoPipelineTest() {}

    /**
     * Always exits the JVM, even after a failure, so this run must be the last thing the process
     * does.
     */
    public static void run() {
        try {
            runUnsafe();
        } catch (Throwable t) {
            System.err.println("[videoStage4] FAILED: " + t);
            t.printStackTrace();
        }
        // The exit status is 0 on both paths. A failure shows only as the FAILED line and stack
        // trace on stderr.
        System.exit(0);
    }

    private static void runUnsafe() throws Exception {
        DeckMixer mix = DeckMixer.get();
        DjVideoWindow win = DjVideoWindow.get();
        // Returning here still reaches System.exit in run().
        if (mix == null || win == null) {
            System.out.println("[videoStage4] FATAL: no DeckMixer/DjVideoWindow -- not booted in DJ mode?");
            return;
        }
        // A null surface means the Java2D compositor; frames() and the backend line both branch on
        // it.
        DjGlSurface gl = win.glSurface();

        // Stop the background BPM scanner so its load doesn't skew the CPU figures.
        BpmIdleScanner.get().stop();
        System.out.println("BPM idle scanner stopped for a clean CPU baseline (uncontrolled background load, not part of the video pipeline)");

        // This string only labels the report; it reads the same properties as the render loop but
        // changes no pacing itself. The uncapped flag takes precedence over the vsync property.
        String pacing = Boolean.getBoolean("qup.dj.uncapped")
            ? "UNCAPPED (no vsync, no deadline)"
            : ("false".equals(System.getProperty("qup.dj.vsync"))
                ? "deadline loop @60"
                : "vsync (as shipped)");

        System.out.println("=== P-video stage 4 -- whole-pipeline measurement ===");
        System.out.println("backend : " + (gl != null ? "GL (AWTGLCanvas)" : "Java2D compositor (hatch)"));
        System.out.println("pacing  : " + pacing);
        System.out.println("GL-backed: " + win.isGlBacked());

        // windowed at 1920x1080, always on top
        onEdt(() -> {
            win.windowFrame().setBounds(60, 60, 1920, 1080);
            win.showWindow();
            win.windowFrame().setAlwaysOnTop(true);
            return null;
        });
        Thread.sleep(1000);

        File fixtureDir = new File("build/video-stage4-fixtures");
        fixtureDir.mkdirs();
        // 15 s covers both passes. The windowed pass needs about 2.5 s of warmup plus a 9 s window
        // (plus up to 2 s of join). The fullscreen pass restarts at 1.0 s and adds 0.8 s of
        // settling and another 9 s window, ending near 11 s.
        File synthetic = ensureAvFixture(fixtureDir, "synthetic-1080p-av.mp4", 1920, 1080, 30, "8M", 15);
        // Real mp4s are looked up in qup.video.realDir; the real-file condition
        // is skipped when no suitable pair is found there.
        File realDir = new File(System.getProperty("qup.video.realDir", "C:/temp"));
        // listFiles returns null for a missing directory; pick and the fallback loop both handle
        // that null.
        File[] real = realDir.listFiles((d, n) -> n.toLowerCase().endsWith(".mp4"));
        File realA = pick(real, "Dorian Hale");
        File realB = pick(real, "Goonies");
        if (realA == null || realB == null) {
            System.out.println("[videoStage4] named real files not found under " + realDir
                + " -- falling back to any two mp4s at least 14s long (the gesture sequence"
                + " plus warmup runs ~11.5s; a shorter clip hits EOF mid-window and reads"
                + " as a fake dropout, not a real one)");
            List<File> longEnough = new ArrayList<>();
            if (real != null) for (File f : real) {
                // The 14 s threshold covers 2.5 s of warmup plus about 8.5 s of gestures, roughly
                // 11.5 s, with some margin. probeSeconds returns 0 on any error, so unreadable
                // files are excluded.
                if (probeSeconds(f) >= 14.0) longEnough.add(f);
            }
            // Any two long-enough files are taken in listing order, which may not be stable
            // between runs.
            if (longEnough.size() >= 2) { realA = longEnough.get(0); realB = longEnough.get(1); }
        }

        System.out.println();
        System.out.printf("%-34s %10s %9s %14s %12s%n",
            "condition", "fps", "CPU%", "underruns(new)", "writeErrs");
        System.out.println("  " + "-".repeat(80));

        // condition 1: synthetic 1080p x2 -- the comparable baseline.
        measureCondition(mix, win, gl, "SYNTHETIC 1080p x2 (comparable)", synthetic, synthetic);

        // condition 2: real-file A/B -- the named files, or any two long-enough
        // mp4s found under the configured folder.
        if (realA != null && realB != null) {
            measureCondition(mix, win, gl, "REAL FILES x2 (" + realA.getName() + " / " + realB.getName() + ")", realA, realB);
        }

        // Which compositor threads are still alive at the end of the run.
        boolean swing = threadExists("DJ-Visuals");
        boolean glThread = threadExists("DJ-GL");
        System.out.println();
        System.out.println("  render threads: DJ-GL=" + glThread + "  DJ-Visuals=" + swing);
        if (win.isGlBacked()) {
            // Checked only on a GL-backed window; the Java2D path has no GL thread to compare
            // against.
            System.out.println("  single-loop claim: "
                + (glThread && !swing ? "HOLDS -- only the GL thread composes" : "VIOLATED -- both compositors are running"));
        }
        // stop both decks
        onEdtQuiet(() -> mix.a().stop());
        onEdtQuiet(() -> mix.b().stop());
    }

    /** One full measurement pass for a given clip pair, windowed then fullscreen. */
    private static void measureCondition(DeckMixer mix, DjVideoWindow win, DjGlSurface gl, String label, File fileA, File fileB) throws Exception {
        Deck a = mix.a(), b = mix.b();
        boolean la = a.load(fileA.getPath());
        boolean lb = b.load(fileB.getPath());
        // Both decks must load; a single failure skips the whole condition, windowed and
        // fullscreen.
        if (!la || !lb) {
            System.out.println("  " + label + " -- SKIPPED (load failed: A=" + la + " B=" + lb + ")");
            return;
        }
        // Position 0 is the A end, which the first sweep of the gesture sequence starts from.
        mix.crossfader().setPosition(0.0f);
        a.play();
        b.play();
        Thread.sleep(WARMUP_MS);

        // leave fullscreen if a previous condition left it there, then restore the windowed bounds
        onEdtQuiet(() -> {
            // A previous condition may have ended in fullscreen, so windowed mode is restored
            // before setting the bounds.
            if (!win.windowFrame().windowedMode) win.windowFrame().goToWindowedMode();
            win.windowFrame().setBounds(60, 60, 1920, 1080);
        });
        reportSteadyState(label + " (windowed)", win, gl, mix, a);

        // rewind both decks so the fullscreen pass doesn't run into the end of the clips
        a.seekToSeconds(1.0);
        b.seekToSeconds(1.0);
        // resume any deck that is no longer playing
        if (!a.player().isPlaying()) a.play();
        if (!b.player().isPlaying()) b.play();
        Thread.sleep(300);
        // fullscreen on the default screen device
        GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // The device is looked up on this thread; only the fullscreen switch runs on the EDT.
        onEdtQuiet(() -> win.windowFrame().fullscreenOnDevice(dev));
        // This gives the switch to fullscreen half a second to settle before counting starts.
        Thread.sleep(500);
        reportSteadyState(label + " (fullscreen)", win, gl, mix, a);
        // back to windowed mode for the next pass
        onEdtQuiet(() -> win.windowFrame().goToWindowedMode());
        System.out.println();
    }

    private static void reportSteadyState(String label, DjVideoWindow win, DjGlSurface gl, DeckMixer mix, Deck a) throws Exception {
        // These baselines are taken before the gesture thread starts, so the reported figures are
        // deltas for this window only.
        long f0 = frames(win, gl);
        long we0 = PortAudioOutput.writeErrorCount();
        long ur0 = PortAudioOutput.underrunCount();

        // This cast needs the com.sun.management interface. A JVM without it throws here, and
        // run() catches and reports that throwable.
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The first getProcessCpuLoad call may return a meaningless value, so it is discarded as a
        // primer.
        os.getProcessCpuLoad(); // prime
        Thread gesture = new Thread(() -> {
            // Gesture failures are ignored; the measurement window runs its full 9 s regardless.
            try { driveGestureSequence(mix, a); } catch (Throwable e) { /* timing best-effort */ }
        }, "stage4-gesture-hand-2");
        // Daemon status keeps a stuck gesture thread from blocking process exit.
        gesture.setDaemon(true);
        gesture.start();

        double cpuSum = 0; int cpuN = 0;
        long t0 = System.nanoTime();
        long deadline = t0 + STEADY_WINDOW_NS;
        while (System.nanoTime() < deadline) {
            // A 200 ms sample period gives about 45 CPU readings over the 9 s window.
            Thread.sleep(200);
            double l = os.getProcessCpuLoad();
            // Negative readings mean "unavailable" and are left out of the average. If every
            // reading is negative, cpu is reported as -1.
            if (l >= 0) { cpuSum += l; cpuN++; }
        }
        // The 9 s window covers the ~8.5 s sequence; the join gives it at most 2 s more so the
        // counters aren't read mid-gesture.
        gesture.join(2000);
        // This elapsed time includes any wait in the join, so the frame rate is averaged over the
        // time the frames were actually counted.
        long elapsedNs = System.nanoTime() - t0;
        long f1 = frames(win, gl);
        long we1 = PortAudioOutput.writeErrorCount();
        long ur1 = PortAudioOutput.underrunCount();

        // The real elapsed time is used, not the nominal 9 s, so sleep overshoot doesn't inflate
        // the figure. For example, 540 frames over 9.0e9 ns gives 60.0 fps.
        double fps = (f1 - f0) * 1e9 / elapsedNs;
        // The load is a 0..1 fraction, so 0.25 becomes 25.0%.
        double cpu = cpuN == 0 ? -1 : (cpuSum / cpuN) * 100.0;

        // Heap and direct-buffer usage as seen from inside this JVM.
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        long heapUsed = mem.getHeapMemoryUsage().getUsed();
        long directUsed = 0, directCount = 0;
        for (BufferPoolMXBean p : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            // Only the pool named "direct" counts. If none exists, both figures stay 0.
            if ("direct".equals(p.getName())) { directUsed = p.getMemoryUsed(); directCount = p.getCount(); }
        }
        // Deck A is the argument passed in, deck B is read from the mixer; both use the same w*h*3
        // estimate.
        long vramEstimate = estimateVideoVram(a) + estimateVideoVram(mix.b());

        // A false value here means at least one deck stopped during the window, for example at end
        // of clip.
        boolean aPlaying = a.player().isPlaying();
        boolean bPlaying = mix.b().player().isPlaying();
        // These column widths line up with the header printed before the first condition.
        System.out.printf("  %-32s %10.1f %8.1f%% %14d %12d   %s   bothPlayingAtEnd=%s%n",
            label, fps, cpu, (ur1 - ur0), (we1 - we0), whereIsIt(win), (aPlaying && bPlaying));
        System.out.printf("    heap used %,d B   direct buffers %,d (%,d B)   video VRAM (computed, 2 decks) ~%,d B%n",
            heapUsed, directCount, directUsed, vramEstimate);
    }

    /** Computed (w*h*3) frame size for one deck's video; 0 without video. */
    private static long estimateVideoVram(Deck d) {
        DeckVideoSource v = d.video();
        // The long cast comes before multiplying so large sizes can't overflow int. For example,
        // 1920*1080*3 = 6,220,800 B per deck.
        return v == null ? 0 : (long) v.width() * v.height() * 3L;
    }

    /** Crossfade sweep, scrub scratch, then a drag seek on the scroll strip. */
    private static void driveGestureSequence(DeckMixer mix, Deck a) throws Exception {
        // slot 1: crossfade sweep A->B (~2.5s), then back to A (~2.5s)
        sweepCrossfade(mix, 0.0f, 1.0f, 2500);
        Thread.sleep(200);
        sweepCrossfade(mix, 1.0f, 0.0f, 2500);
        Thread.sleep(300);
        // slot 2: scrub scratch -- grab, jitter-drag, hold, release
        DeckScrollStrip s = strip(mix);
        // The events go to a fresh off-screen strip built by strip(), not a component in the
        // visible window.
        int laneY = 10; int x = SCRATCH_W / 2; // grab at the strip's centre
        mouse(s, MouseEvent.MOUSE_PRESSED, x, laneY);
        Thread.sleep(80);
        for (int i = 0; i < 6; i++) {
            // The drag alternates between x-30 and x+30 six times to imitate back-and-forth
            // scratching.
            int dx = (i % 2 == 0) ? 30 : -30;
            // Even steps land at 370 and odd steps at 430, 30 px either side of the 400 px grab
            // point.
            mouse(s, MouseEvent.MOUSE_DRAGGED, x - dx, laneY);
            Thread.sleep(60);
        }
        // hold in place briefly before releasing
        for (int i = 0; i < 4; i++) { mouse(s, MouseEvent.MOUSE_DRAGGED, x - 20, laneY); Thread.sleep(60); }
        mouse(s, MouseEvent.MOUSE_RELEASED, x - 20, laneY);
        Thread.sleep(900);
        // slot 3: press, drag left in five steps, release
        int x0 = 740;
        mouse(s, MouseEvent.MOUSE_PRESSED, x0, laneY);
        Thread.sleep(150);
        for (int i = 1; i <= 5; i++) { mouse(s, MouseEvent.MOUSE_DRAGGED, x0 - 40 * i, laneY); Thread.sleep(20); }
        mouse(s, MouseEvent.MOUSE_RELEASED, x0 - 200, laneY);
        Thread.sleep(1400);
    }

    private static void sweepCrossfade(DeckMixer mix, float from, float to, long ms) throws Exception {
        long t0 = System.nanoTime();
        long durationNs = ms * 1_000_000L;
        while (true) {
            long elapsedNs = System.nanoTime() - t0;
            if (elapsedNs >= durationNs) break;
            // The position is interpolated by the elapsed fraction. For example, halfway through a
            // 0->1 sweep it is 0.5. Sleep granularity makes steps uneven.
            float p = from + (to - from) * (float) ((double) elapsedNs / durationNs);
            mix.crossfader().setPosition(p);
            Thread.sleep(15);
        }
        // Sets the exact end value, since the loop exits before reaching the end value.
        mix.crossfader().setPosition(to);
    }

    private static DeckScrollStrip strip(DeckMixer mix) {
        // A new strip is built on every call and never added to a window. The explicit size lets
        // the injected x values fall inside its 800 px width.
        DeckScrollStrip s = new DeckScrollStrip(mix);
        // A height of 102 keeps laneY = 10 inside the strip.
        s.setSize(SCRATCH_W, 102);
        return s;
    }

    private static void mouse(Component c, int id, int x, int y) throws Exception {
        // The event is dispatched synchronously on the EDT with button 1 and a click count of 1;
        // this thread waits until the component has handled it.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
            0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    // --- fixtures ----------------------------------------------------

    /** Synthetic fixture: testsrc2 video, a 440Hz tone audio track, and a
     *  fixed 60-frame GOP (keyint_min=60, sc_threshold=0). Reuses an existing
     *  non-empty file. */
    private static File ensureAvFixture(File dir, String name, int w, int h, int fps, String bitrate, int seconds) throws Exception {
        File out = new File(dir, name);
        // Any non-empty existing file is reused without checking its size, rate or bitrate, even
        // if the arguments differ.
        if (out.isFile() && out.length() > 0) {
            System.out.println("  [fixture] reusing existing " + out.getName());
            return out;
        }
        System.out.println("  [fixture] generating " + out.getName() + " (" + w + "x" + h + "@" + fps
            + ", " + bitrate + ", " + seconds + "s + 440Hz tone, GOP=" + 60 + ")...");
        // This path is relative to the working directory, like the fixture directory.
        File ffmpeg = new File("plugins/bin/ffmpeg/ffmpeg.exe");
        ProcessBuilder pb = new ProcessBuilder(
            ffmpeg.getAbsolutePath(), "-y",
            "-f", "lavfi", "-i", "testsrc2=size=" + w + "x" + h + ":rate=" + fps,
            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
            "-t", String.valueOf(seconds),
            "-g", "60", "-keyint_min", "60", "-sc_threshold", "0",
            "-c:v", "libx264", "-preset", "medium", "-b:v", bitrate,
            "-pix_fmt", "yuv420p",
            "-c:a", "aac", "-b:a", "192k",
            "-shortest",
            out.getAbsolutePath());
        pb.redirectErrorStream(true);
        // The merged output is read to the end before waitFor, so ffmpeg never blocks on a full
        // stderr pipe and the wait can always return.
        Process proc = pb.start();
        proc.getInputStream().readAllBytes();
        int exit = proc.waitFor();
        // Unlike the audio-only fixture, a failure here throws and ends the whole run.
        if (exit != 0 || !out.isFile()) throw new RuntimeException("fixture generation failed, exit=" + exit);
        return out;
    }

    /**
     * The match is a case-sensitive substring test, and the first match in listing order wins.
     */
    private static File pick(File[] files, String nameContains) {
        if (files == null) return null;
        for (File f : files) if (f.getName().contains(nameContains)) return f;
        return null;
    }

    // --- helpers -----------------------------------------------------

    private static double probeSeconds(File f) {
        try {
            FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
            if (s == null) return 0;
            // The stream is closed even when lengthSeconds throws.
            try { return s.lengthSeconds(); } finally { s.close(); }
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long frames(DjVideoWindow win, DjGlSurface gl) {
        // With a GL surface the GL counter is read; otherwise the Swing compositor's count is
        // used.
        return gl != null ? gl.frameCounter() : win.swingFrames();
    }

    /** Which screen the window's center point is on, as a
     *  1-based screen number + that screen's current refresh rate. */
    private static String whereIsIt(DjVideoWindow win) {
        Rectangle b = win.windowFrame().getBounds();
        // With the 1920x1080 window at (60, 60), the centre is (1020, 600).
        Point c = new Point(b.x + b.width / 2, b.y + b.height / 2);
        GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; i < devs.length; i++) {
            // If the centre lies on no screen, the fallback "screen ?" is returned.
            if (devs[i].getDefaultConfiguration().getBounds().contains(c)) {
                // A refresh rate of 0 means the display mode reports it as unknown.
                return "screen " + (i + 1) + " @" + devs[i].getDisplayMode().getRefreshRate() + "Hz";
            }
        }
        return "screen ?";
    }

    private static boolean threadExists(String name) {
        // This is a snapshot of live threads at the time of the call.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (name.equals(t.getName()) && t.isAlive()) return true;
        return false;
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        // The one-element array carries the result out of the lambda, which cannot assign a local.
        Object[] out = new Object[1];
        // An exception inside the callable is swallowed, leaving a null result; only invokeAndWait
        // failures propagate.
        SwingUtilities.invokeAndWait(() -> {
            // Exceptions from the callable are caught here, so the caller cannot tell a failure
            // from a null result.
            try { out[0] = c.call(); } catch (Exception e) { /* result stays null */ }
        });
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    private static void onEdtQuiet(Runnable r) {
        // Failures are printed, not thrown, so one failing EDT step does not abort the
        // measurement.
        try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { e.printStackTrace(); }
    }
}

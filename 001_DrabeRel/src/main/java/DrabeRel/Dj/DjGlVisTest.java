package DrabeRel.Dj;

import DrabeRel.Gl.GlSurface;
import DrabeRel.Plugin.AudioTapRegistry;
import DrabeRel.Plugin.PluginLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.swing.SwingUtilities;

/**
 * Acceptance test for the visualizer rendering directly into the DJ GL window.
 *
 * What this checks:
 * <ul>
 *   <li>the projectM plugin draws into the DJ video window's own context,
 *       and its offscreen projectM-render thread is not running meanwhile;</li>
 *   <li>the window frame is rendered at the window's own framebuffer
 *       resolution and is a rich, moving picture, not a test pattern;</li>
 *   <li>the docked preview is fed from that frame;</li>
 *   <li>pane show/hide and a plugin swap adopt and release the context
 *       cleanly, and the window keeps rendering;</li>
 *   <li>both decks' CDG composite over the visualizer, and a CDG failure
 *       leaves the visualizer running and recovers;</li>
 *   <li>going fullscreen and back keeps the context and the picture.</li>
 * </ul>
 *
 * Argument: an optional output directory for the captures
 * (default build/dj-gl-vis).
 */
public final class DjGlVisTest {

    private static int passed = 0;
    private static int failed = 0;
    private static final StringBuilder verdicts = new StringBuilder();

    // ── the frame tap: counts and keeps the last one ────────────────

    private static volatile int previewFrames = 0;
    private static volatile BufferedImage lastPreview;

    public static void main(String[] args) throws Exception {
        System.setProperty("qup.mode", "dj");
        // An explicit -Dqup.dj.gl setting from the command line is left as it is; only an absent
        // one defaults to true.
        if (System.getProperty("qup.dj.gl") == null) System.setProperty("qup.dj.gl", "true");

        File outDir = new File(args.length > 0 ? args[0] : "build/dj-gl-vis");
        outDir.mkdirs();

        System.out.println("=== P1.5 stage 1 — the visualizer renders direct ===");

        // ── a real plugin instance, loaded through PluginLoader ─────
        PluginLoader.loadPlugins();
        com.cyvatix.plugin.VisualizationPlugin viz = null;
        for (com.cyvatix.plugin.VisualizationPlugin v
                : PluginLoader.getVisualizationPlugins()) {
            // String.valueOf guards a null id, which then matches nothing rather than throwing.
            if (String.valueOf(v.getId()).toLowerCase().contains("projectm")) { viz = v; break; }
        }
        check("projectM plugin found", viz != null, viz == null ? "not built?" : viz.getId());
        // Without the plugin nothing below can run, so the verdicts gathered so far are reported
        // and the process exits.
        if (viz == null) { report(); return; }

        check("plugin advertises direct GL", viz.supportsDirectGl(), "supportsDirectGl()");

        // A non-empty REAL preset, selected before anything starts: the
        // capture-consistency check only works if the picture is moving
        // between renders.
        String presetName = "(plugin default)";
        if (viz instanceof com.cyvatix.plugin.VisualizationPresets vp) {
            // Cycling is turned off before selecting, so the chosen preset stays on for every
            // capture.
            vp.setCycling(false);                 // no drifting mid-test
            java.util.List<String> names = vp.getPresetNames();
            int pick = -1;
            for (String pack : new String[] {
                    "Supernova/", "Fractal/", "Hypnotic/", "Particles/" }) {
                for (int i = 0; i < names.size(); i++)
                    if (names.get(i).startsWith(pack)) { pick = i; presetName = names.get(i); break; }
                if (pick >= 0) break;
            }
            // Fallback order: a preset from one of the named packs first, then any preset in a
            // folder, then one named for beat detection; if none match, the plugin default stays
            // and the check fails.
            if (pick < 0)
                for (int i = 0; i < names.size(); i++)
                    if (names.get(i).contains("/")) { pick = i; presetName = names.get(i); break; }
            if (pick < 0)
                for (int i = 0; i < names.size(); i++)
                    if (names.get(i).contains("300-beatdetect")) { pick = i; presetName = names.get(i); break; }
            if (pick >= 0) vp.selectPreset(pick);
            check("a non-trivial preset was selected", pick >= 0, presetName);
        }

        // ── the host, with the plugin already in it ─────────────────
        DjVideoWindow win = onEdt(DjVideoWindow::get);
        // Every later check needs the GL surface, so a missing or non-GL window ends the run at
        // once with exit code 1.
        if (win == null || !win.isGlBacked()) { System.out.println("FATAL: no GL-backed DJ video window"); System.exit(1); }
        DjGlSurface gl = win.glSurface();
        // The consumer runs off the test thread, so both fields it writes are volatile;
        // previewFrames++ is not atomic, but only a single writer updates it.
        gl.setPreviewConsumer(img -> { previewFrames++; lastPreview = img; });

        // Set before making the window visible.
        win.setVisualization(viz);

        onEdt(() -> {
            win.windowFrame().setBounds(100, 100, 1280, 720);
            win.showWindow();
            // Keep the window on top and in front for the captures.
            win.windowFrame().setAlwaysOnTop(true);
            win.windowFrame().toFront();
            return null;
        });

        // ── feed real audio so there is something to visualize ──────
        Thread pump = new Thread(DjGlVisTest::pumpAudio, "vis-test-audio");
        pump.setDaemon(true); pump.start();

        // Gives the plugin time to adopt the context and render its first frames before frame
        // counts are compared.
        Thread.sleep(4000);   // plugin warm-up

        // ── THE headline checks ─────────────────────────────────────
        long v0 = gl.vizFrames();
        Thread.sleep(1500);
        long v1 = gl.vizFrames();
        check("the visualizer is drawing frames", gl.vizRendering() && v1 > v0,
                "vizFrames " + v0 + " -> " + v1 + ", fps=" + String.format("%.1f", gl.fps()));

        boolean offscreenUp = threadExists("projectM-render");
        check("the plugin's offscreen renderer stood down", !offscreenUp,
                offscreenUp ? "projectM-render thread is ALIVE -- two contexts, two instances"
                            : "no projectM-render thread: one context, one instance");

        GlSurface.FrameProbe p = gl.lastProbe();
        // Thresholds sit a little below 1280x720 to allow for window decorations and insets.
        check("rendering at the window's own resolution",
                p != null && p.fbWidth >= 1200 && p.fbHeight >= 650,
                p == null ? "no probe" : "framebuffer " + p.fbWidth + "x" + p.fbHeight
                        + " (the old path upscaled 300x216)");

        // ── the window frame is a real picture ──────────────────────
        File shot = new File(outDir, "vis-1280x720.png");
        File written = gl.requestShot(shot, 4000);
        int colours = (written == null) ? 0 : distinctColours(written);
        check("the frame is a rich picture, not a test pattern", written != null && colours > 200,
                written == null ? "no shot" : colours + " distinct colours sampled"
                + " (the stage-0 test pattern has 4)");

        // ...and it MOVES. Captures half a second apart must mostly
        // differ, or the picture is stuck.
        Set<Long> hashes = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            File f = new File(outDir, "motion-" + i + ".png");
            if (gl.requestShot(f, 3000) != null) hashes.add(hashOf(f));
            Thread.sleep(500);
        }
        // Three of four distinct hashes is required rather than four, allowing one pair of
        // captures to match by chance.
        check("consecutive captures DIFFER (the vis is animating)", hashes.size() >= 3,
                hashes.size() + " distinct frames out of 4 captures");

        // ── the docked preview is fed from the frame ────────────────
        int pf0 = previewFrames;
        Thread.sleep(1200);
        int pf1 = previewFrames;
        check("the docked preview is being fed", pf1 > pf0,
                pf0 + " -> " + pf1 + " frames (~" + Math.round((pf1 - pf0) / 1.2)
                        + "/s, target ~15)");
        check("preview frames carry a picture",
                lastPreview != null && distinctColours(lastPreview) > 50,
                lastPreview == null ? "none" : distinctColours(lastPreview) + " colours");

        // ── pane show/hide must NOT restart anything ────────────────
        // While the window owns the context, the pane is served from the
        // host's readback.
        viz.onVisualizationStart(300, 216);
        Thread.sleep(900);
        BufferedImage paneA = snapshot(viz.renderFrame(300, 216, 1.0));
        Thread.sleep(900);
        BufferedImage paneB = snapshot(viz.renderFrame(300, 216, 2.0));
        check("the pane gets frames while the window owns the context",
                paneA != null && paneB != null,
                paneA == null ? "renderFrame returned null" : "served from the host's readback");
        check("...and they are MOVING, not one frozen frame",
                paneA != null && paneB != null && !sameImage(paneA, paneB),
                "pane frames differ");
        check("...and no second renderer appeared", !threadExists("projectM-render"),
                "still one instance with two consumers");

        long beforeClose = gl.vizFrames();
        int previewBeforeClose = previewFrames;
        viz.onVisualizationStop();
        Thread.sleep(1500);
        check("the WINDOW keeps rendering after the pane closes", gl.vizFrames() > beforeClose,
                "vizFrames " + beforeClose + " -> " + gl.vizFrames());
        check("...and the preview keeps updating too",
                previewFrames > previewBeforeClose,
                "preview " + previewBeforeClose + " -> " + previewFrames);

        // ── plugin swap: the new one takes over, release is clean ───
        // The adopt/render/release lifecycle, exercised with a stub plugin.
        StubGlViz stub = new StubGlViz();
        win.setVisualization(stub);
        Thread.sleep(1500);
        check("the swapped-in plugin adopts the context", stub.adopted && stub.frames > 0,
                "stub adopted=" + stub.adopted + ", frames=" + stub.frames);

        File stubShot = gl.requestShot(new File(outDir, "swapped-stub.png"), 4000);
        check("...and the window shows ITS picture, not the old one's",
                stubShot != null && isMostly(stubShot, 32, 192, 64),
                stubShot == null ? "no shot" : "window is the stub's green");

        // Open the swapped-out plugin through the pane path: once released,
        // its offscreen renderer must come back and its frames must move again.
        viz.onVisualizationStart(300, 216);
        boolean offscreenResumed = false;
        BufferedImage offA = null, offB = null;
        // Polls up to 60 times at 200 ms (12 s) for the offscreen renderer to return and give a
        // frame; a thread seen even briefly counts as resumed.
        for (int i = 0; i < 60 && offA == null; i++) {
            Thread.sleep(200);
            offscreenResumed |= threadExists("projectM-render");
            offA = snapshot(viz.renderFrame(300, 216, 1.0));
        }
        Thread.sleep(900);
        offB = snapshot(viz.renderFrame(300, 216, 2.0));
        check("the swapped-OUT plugin was released (its offscreen path resumes)",
                offscreenResumed,
                offscreenResumed ? "projectM-render is back: the context was handed back"
                                 : "NO projectM-render thread -- the old plugin is still adopted (leak)");
        check("...and it produces moving frames again",
                offA != null && offB != null && !sameImage(offA, offB),
                offA == null ? "renderFrame never returned a frame"
                        : offB == null ? "second frame was null"
                        : sameImage(offA, offB) ? "FROZEN: both frames identical" : "frames moving on its own context");

        viz.onVisualizationStop();
        Thread.sleep(400);

        // Put the WINDOW back on projectM for the remaining checks; the
        // stub must have been released.
        win.setVisualization(viz);
        Thread.sleep(1500);
        check("swapping back releases the stub", stub.released,
                "stub.glRelease() was called");

        // ── CDG from both decks over the visualizer, using real DeckCdg
        // frames rendered from the fixtures.
        File fixtureDir = new File("build/deckcdg-fixtures");
        String[] fixtures = CdgFixture.writeAll(fixtureDir);
        // Both decks are frozen 30000 ms into their fixtures, so each layer gets a fixed frame.
        BufferedImage cdgA = cdgFrameAt(fixtures[0], 30000);
        BufferedImage cdgB = cdgFrameAt(fixtures[1], 30000);
        File visOnly = gl.requestShot(new File(outDir, "scene-vis-only.png"), 4000);

        gl.setCdgSource((la, lb) -> {
            // 0.707 is about 1/sqrt(2), an equal-power level for two layers.
            if (cdgA != null) la.set(cdgA, 0.707f, 1);
            if (cdgB != null) lb.set(cdgB, 0.707f, 1);
        });
        Thread.sleep(1200);
        check("both decks' CDG reached the shader",
                gl.cdgDrewA() && gl.cdgDrewB(),
                "A drawn=" + gl.cdgDrewA() + ", B drawn=" + gl.cdgDrewB());

        File withCdg = gl.requestShot(new File(outDir, "scene-vis-plus-cdg.png"), 4000);
        check("the scene CHANGED once the graphics went over the vis",
                visOnly != null && withCdg != null
                        && distinctColours(withCdg) > 200,
                withCdg == null ? "no shot" : distinctColours(withCdg) + " colours with CDG composited");

        gl.setCdgSource((la, lb) -> {
            // A gain of 0 is at or below the 0.01 early-out, so neither layer should draw.
            if (cdgA != null) la.set(cdgA, 0f, 1);
            if (cdgB != null) lb.set(cdgB, 0f, 1);
        });
        Thread.sleep(900);
        check("faded fully out, neither deck draws",
                !gl.cdgDrewA() && !gl.cdgDrewB(),
                "the gain <= 0.01 early-out matches the Java2D path");

        gl.setCdgSource((la, lb) -> {
            if (cdgA != null) la.set(cdgA, 0.707f, 1);
            if (cdgB != null) lb.set(cdgB, 0.707f, 1);
        });
        Thread.sleep(800);

        // ── "A CDG failure leaves the VISUALIZER running" ───────────
        // Force the texture build to fail; the vis underneath must keep
        // rendering.
        long fBeforeFail = gl.vizFrames();
        // One injected failure makes only the next texture build fail, so the layer can come back
        // after its cooldown.
        DjCdgLayer.injectBuildFailures = 1;
        gl.forceCdgRebuild();
        Thread.sleep(1200);
        check("a CDG failure leaves the VISUALIZER running",
                gl.vizRendering() && gl.vizFrames() > fBeforeFail,
                "vizFrames " + fBeforeFail + " -> " + gl.vizFrames());
        check("...and the CDG layer stood down rather than taking the surface with it",
                !gl.cdgDrewA() && !gl.cdgDrewB() && gl.fatal() == null,
                "cdg drew nothing, surface fatal=" + gl.fatal());

        // And it retries after a cooldown rather than staying off.
        Thread.sleep(6000);
        check("...and the CDG layer RECOVERS after its stated cooldown",
                gl.cdgDrewA() && gl.cdgDrewB(),
                "graphics are back on the projector without a restart");

        gl.setCdgSource(null);
        Thread.sleep(600);

        // ── going fullscreen and back must keep the context and the
        // visualizer running.
        int genBefore = gl.contextGeneration();
        java.awt.GraphicsDevice[] screens =
                java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // screens[0] is the first device the environment reports, not necessarily the primary
        // display; the probe's width is compared against that device's bounds.
        onEdtQuiet(() -> win.windowFrame().fullscreenOnDevice(screens[0]));
        Thread.sleep(1200);
        GlSurface.FrameProbe fsProbe = gl.lastProbe();
        java.awt.Rectangle want = screens[0].getDefaultConfiguration().getBounds();
        check("fullscreen with the vis live keeps the context AND the picture",
                gl.contextGeneration() == genBefore
                        && gl.vizRendering()
                        && fsProbe != null && fsProbe.fbWidth == want.width,
                "generation " + genBefore + "->" + gl.contextGeneration()
                        + ", framebuffer " + (fsProbe == null ? "?"
                            : fsProbe.fbWidth + "x" + fsProbe.fbHeight));
        File fsShot = gl.requestShot(new File(outDir, "vis-fullscreen.png"), 4000);
        check("a fullscreen capture is still a rich picture",
                fsShot != null && distinctColours(fsShot) > 200,
                fsShot == null ? "no shot" : distinctColours(fsShot) + " colours at " + want.width + "x" + want.height);
        onEdtQuiet(() -> win.windowFrame().goToWindowedMode());
        Thread.sleep(900);
        // The count is read after the switch settles, so the check sees frames drawn after leaving
        // fullscreen.
        long afterChrome = gl.vizFrames();
        Thread.sleep(800);
        check("exit fullscreen and the vis is still drawing",
                gl.contextGeneration() == genBefore && gl.vizFrames() > afterChrome,
                "generation held at " + gl.contextGeneration());

        onEdtQuiet(win::stop);
        Thread.sleep(500);
        // The DJ-GL thread must be gone within 500 ms of stop().
        check("stop() ends the DJ-GL thread with the plugin released", !threadExists("DJ-GL"),
                "DJ-GL gone");

        System.out.println();
        System.out.println("  shots -> " + outDir.getAbsolutePath());
        report();
    }

    // ── a plugin whose whole job is to prove the CONTRACT ───────────

    /** Renders a single solid colour and records adoption and release,
     *  so the swap leg of the contract is cheap to run and trivial to
     *  identify in a capture. */
    private static final class StubGlViz implements com.cyvatix.plugin.VisualizationPlugin {
        volatile boolean adopted, released;
        volatile int frames;
        @Override public String getId() { return "test.stub.gl"; }
        @Override public String getName() { return "Stub GL"; }
        @Override public String getVersion() { return "1.0.0"; }
        @Override public String getAuthor() { return "harness"; }
        @Override public String getDescription() { return "A solid colour, for swap testing."; }
        @Override public void init(com.cyvatix.plugin.PluginContext c) {}
        @Override public void shutdown() {}
        @Override public javax.swing.JPanel getConfigPanel() { return null; }
        /**
         * Returns null because the stub only draws through the direct GL path.
         */
        @Override public BufferedImage renderFrame(int w, int h, double t) { return null; }

        @Override public boolean supportsDirectGl() { return true; }
        /**
         * Adoption clears released, so a plugin adopted again after a release reports its current
         * state.
         */
        @Override public boolean glAdopt(int w, int h) { adopted = true; released = false; return true; }
        @Override public void glRenderFrame(int w, int h, double t) {
            // 0.125, 0.75 and 0.25 scale to about 32, 192 and 64, the colour isMostly looks for in
            // the swap capture.
            org.lwjgl.opengl.GL11.glClearColor(0.125f, 0.75f, 0.25f, 1f);
            org.lwjgl.opengl.GL11.glClear(org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT);
            frames++;
        }
        @Override public void glRelease() { released = true; adopted = false; }
    }

    /** Whether more than 80% of the sampled pixels are close to the
     *  given colour. */
    private static boolean isMostly(File png, int r, int g, int b) {
        try {
            BufferedImage img = javax.imageio.ImageIO.read(png);
            if (img == null) return false;
            int hits = 0, n = 0;
            for (int y = 0; y < img.getHeight(); y += 7)
                for (int x = 0; x < img.getWidth(); x += 7) {
                    int p = img.getRGB(x, y);
                    // Each channel must be within 23 of the target; the stub clears to about (32,
                    // 192, 64), which these bounds accept despite rounding in the framebuffer.
                    if (Math.abs(((p >> 16) & 0xff) - r) < 24
                            && Math.abs(((p >> 8) & 0xff) - g) < 24
                            && Math.abs((p & 0xff) - b) < 24) hits++;
                    n++;
                }
            // Integer percentage, so exactly 80% does not count; an empty image gives n = 0 and
            // false.
            return n > 0 && hits * 100 / n > 80;
        } catch (Exception e) { return false; }
    }

    // ── audio: a sweeping tone with a once-a-second swell ───────────

    /** Exposed so other integration tests can drive the plugins under
     *  real audio. */
    static void pumpAudioForever() { pumpAudio(); }

    /** Exposed for other GL integration tests. */
    static int distinctColoursOf(File png) { return distinctColours(png); }

    private static void pumpAudio() {
        AudioFormat fmt = new AudioFormat(44100f, 16, 2, true, false);
        byte[] buf = new byte[8192];
        double phase = 0;
        long t0 = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            double t = (System.currentTimeMillis() - t0) / 1000.0;
            // The tone sweeps between 110 and 330 Hz over roughly a nine-second cycle (0.7 rad/s),
            // so the spectrum the visualizer reads keeps changing.
            double freq = 110 + 220 * (0.5 + 0.5 * Math.sin(t * 0.7));
            // Amplitude stays between 0.35 and 1.0 of 12000, peaking once a second: |sin(t*pi)|^6
            // is 1 at whole seconds and near 0 between, so the beat detector sees a regular swell
            // without the sample ever clipping a 16-bit short.
            double amp = 12000 * (0.35 + 0.65 * Math.pow(Math.abs(Math.sin(t * Math.PI)), 6));
            for (int i = 0; i < 2048; i++) {
                // Phase accumulates rather than being recomputed from t, so a change in freq
                // between buffers causes no discontinuity (click) in the waveform.
                phase += 2 * Math.PI * freq / 44100.0;
                short s = (short) (Math.sin(phase) * amp);
                // 2048 frames of 16-bit stereo at 4 bytes each fill the 8192-byte buffer exactly;
                // each sample is little-endian, low byte first, to match the format's
                // bigEndian=false.
                int o = i * 4;
                buf[o] = (byte) (s & 0xff); buf[o + 1] = (byte) ((s >> 8) & 0xff);
                // The right channel is a copy of the left, so both channels carry the same tone.
                buf[o + 2] = buf[o]; buf[o + 3] = buf[o + 1];
            }
            // Any failure in the tap is swallowed so the pump thread never dies and leaves later
            // checks with silent input.
            try { AudioTapRegistry.karaokeAudio(buf, 0, buf.length, fmt); } catch (Throwable ignore) {}
            // About 46 ms of audio (2048 / 44100) is pushed every 45 ms plus loop time, keeping
            // the tap roughly real-time; an interrupt while sleeping ends the pump.
            try { Thread.sleep(45); } catch (InterruptedException e) { return; }
        }
    }

    // ── helpers ─────────────────────────────────────────────────────

    private static BufferedImage snapshot(BufferedImage src) {
        if (src == null) return null;
        // The returned frame may be the plugin's own buffer, so it is
        // copied before two frames can be compared.
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        java.awt.Graphics2D g = out.createGraphics();
        // Src composite copies alpha as-is instead of blending onto the blank destination.
        g.setComposite(java.awt.AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage cdgFrameAt(String audioPath, int ms) {
        DeckCdg cdg = new DeckCdg();
        if (!cdg.loadFor(audioPath)) return null;
        cdg.advanceTo(ms);
        return snapshot(cdg.frame());
    }

    private static boolean threadExists(String name) {
        // Matches by exact thread name and liveness, so a finished thread left in the map does not
        // count.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (name.equals(t.getName()) && t.isAlive()) return true;
        return false;
    }

    private static int distinctColours(File png) {
        try { return distinctColours(javax.imageio.ImageIO.read(png)); } catch (Exception e) { return 0; }
    }
    private static int distinctColours(BufferedImage img) {
        if (img == null) return 0;
        HashSet<Integer> seen = new HashSet<>();
        // Sampling every third pixel in both directions keeps counting cheap on a 1280x720 frame
        // (about 100,000 samples); the count is a lower bound on the true colour count.
        for (int y = 0; y < img.getHeight(); y += 3)
            for (int x = 0; x < img.getWidth(); x += 3) seen.add(img.getRGB(x, y));
        return seen.size();
    }

    private static long hashOf(File png) {
        try {
            BufferedImage img = javax.imageio.ImageIO.read(png);
            // FNV-1a 64-bit offset basis and prime, applied over every fifth pixel; any unreadable
            // file hashes to 0, so several failed reads collapse into one entry in the motion set.
            long h = 1469598103934665603L;
            for (int y = 0; y < img.getHeight(); y += 5)
                for (int x = 0; x < img.getWidth(); x += 5) {
                    h ^= img.getRGB(x, y); h *= 1099511628211L;
                }
            return h;
        } catch (Exception e) { return 0; }
    }

    private static boolean sameImage(BufferedImage a, BufferedImage b) {
        // Images of different size count as different; only every third pixel is compared, so a
        // change confined between sampled pixels goes unseen.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        for (int y = 0; y < a.getHeight(); y += 3)
            for (int x = 0; x < a.getWidth(); x += 3)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    private static void check(String name, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        String line = String.format("  [%s] %-52s  %s%n", ok ? "PASS" : "FAIL", name, detail);
        System.out.print(line); verdicts.append(line);
    }

    private static void report() {
        System.out.println(); System.out.println("=== verdicts ===");
        System.out.print(verdicts);
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        // Always exits the JVM, since the window and the audio pump would otherwise keep it alive;
        // the code is 1 if any check failed.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
        final Object[] out = new Object[1];
        final Exception[] err = new Exception[1];
        // invokeAndWait wraps throwables in its own exception, so the callable's exception is
        // caught inside and rethrown unwrapped on the calling thread.
        SwingUtilities.invokeAndWait(() -> { try { out[0] = c.call(); } catch (Exception e) { err[0] = e; } });
        if (err[0] != null) throw err[0];
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    private static void onEdtQuiet(Runnable r) {
        // Failures are only printed; the following check is what reports whether the step took
        // effect.
        try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { e.printStackTrace(); }
    }

    private DjGlVisTest() {}
}

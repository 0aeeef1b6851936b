package DrabeRel.Gl;

import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.awt.AWTGLCanvas;
import org.lwjgl.opengl.awt.GLData;

/**
 * An AWT GL canvas driven by its own render thread. One thread owns the context for its whole
 * lifetime, and every paintGL/initGL asserts it runs on that thread, failing loudly otherwise.
 * Teardown stops the thread and joins it; the thread itself disposes the canvas on its way out.
 */
public class GlSurface {
    /** Whole-frame pixel readback result: the four quadrant colors are read from ONE frame.
     *  The lower-right quadrant encodes the frame counter, so a stale frame is detectable. */
    public static final class FrameProbe {
        public final long frame;
        public final int fbWidth, fbHeight, compWidth, compHeight;
        public final int[] upperLeft, upperRight, lowerLeft, lowerRight; // {r,g,b} as drawn

        FrameProbe(long frame, int fbW, int fbH, int cW, int cH,
                   int[] ul, int[] ur, int[] ll, int[] lr) {
            this.frame = frame; this.fbWidth = fbW; this.fbHeight = fbH;
            this.compWidth = cW; this.compHeight = cH;
            this.upperLeft = ul; this.upperRight = ur; this.lowerLeft = ll; this.lowerRight = lr;
        }

        /** true when the lower-right quadrant carries this frame's counter byte (1/256 false-accept). */
        public boolean selfConsistent() {
            // Blue 0x80 matches the 128/255 clear in the lower-right quadrant; red must equal the
            // low byte of this frame's number, so frame 300 expects red 44.
            return lowerRight[0] == (int) (frame & 0xFF) && lowerRight[2] == 0x80;
        }

        /** true when the test pattern painted all three primaries in the right places. */
        public boolean primariesCorrect() {
            // The thresholds of 200 and 55 allow for rounding and color conversion while still
            // telling each primary apart from the others.
            return upperLeft[0] > 200 && upperLeft[1] < 55 && upperLeft[2] < 55    // red, top-left
                && upperRight[1] > 200 && upperRight[0] < 55 && upperRight[2] < 55 // green, top-right
                && lowerLeft[2] > 200 && lowerLeft[0] < 55 && lowerLeft[1] < 55;   // blue, bottom-left
        }

        @Override public String toString() {
            return String.format("frame=%d fb=%dx%d comp=%dx%d UL=%s UR=%s LL=%s LR=%s",
                frame, fbWidth, fbHeight, compWidth, compHeight,
                java.util.Arrays.toString(upperLeft), java.util.Arrays.toString(upperRight),
                java.util.Arrays.toString(lowerLeft), java.util.Arrays.toString(lowerRight));
        }
    }

    /** Paces the render loop to the display refresh. */
    public interface PresentPacer {
        /** Blocks until the next refresh; returning false makes the loop use the timed fallback sleep. */
        boolean waitForRefresh();

        void close();
    }

    private final String threadName, tag;
    private final Surface canvas;
    private volatile Thread glThread;
    private volatile boolean running;

    // --- telemetry: written on the GL thread, read (volatile) from other threads.
    private volatile int contextGeneration = 0;
    private volatile long frameCounter = 0;
    private volatile FrameProbe lastProbe;
    private volatile String glRenderer = "(not yet)", glVersion = "(not yet)";
    private volatile Throwable fatal;
    private volatile boolean paintedOffGlThread = false; // set when a paint entry point ran off the GL thread
    private volatile boolean probeEnabled = false;
    private volatile double fps;
    private long fpsWindowStart, fpsWindowFrames;
    // --- screenshot request: set by a caller thread, honored on the GL thread inside paintGL.
    private volatile File shotRequest;
    private volatile File shotWritten;

    public enum Idle { TEST_PATTERN, BLACK }
    private volatile Idle idle = Idle.TEST_PATTERN;
    // --- per-frame draws: registered layers paint inside paintGL on the GL thread.
    private final java.util.List<GlLayer> layers =
        new java.util.concurrent.CopyOnWriteArrayList<>();
    // --- display pacing: a blocking present pacer sets the real cadence; the
    // --- fixed-fps sleep in the loop is the fallback.
    private volatile PresentPacer pacer;
    private volatile long fallbackFrameNs = 16_666_667L; // 60 Hz default
    private volatile long pacerFallbacks; // frames where the pacer did not wait
    private volatile int previewW, previewH;
    private volatile long previewIntervalMs;
    // --- visualization: a plugin with direct GL support paints straight into the surface
    // --- framebuffer; any plugin also receives the CPU preview frame.
    private volatile VisualizationPlugin viz;
    private volatile java.util.function.DoubleSupplier elapsedSource;
    private volatile java.util.function.Consumer<java.awt.image.BufferedImage> previewConsumer;
    private com.cyvatix.plugin.VisualizationPlugin adoptedPlugin;
    private int adoptedGeneration = -1;
    private volatile boolean vizRendering;
    private int previewFbo, previewTex, previewFboGeneration = -1, previewFboW, previewFboH;
    private long lastPreviewMs;
    // --- double-buffered preview readback: two images used alternately, so the one published
    // --- last time is not overwritten by the next readback.
    private final java.awt.image.BufferedImage[] previewBuf = new java.awt.image.BufferedImage[2];
    private final int[][] previewPixels = new int[2][];
    private int previewBack; // index the next GPU read fills
    private java.nio.ByteBuffer previewReadback;
    private volatile long vizFrames; // frames the plugin actually painted
    // --- pre-frame scene state: ticked once per GL frame on the GL thread, before anything paints.
    private volatile Runnable sceneTick;

    private final boolean vsyncRequested;
    /** True when frames are neither swap-paced nor slept between (only a pacer, if set, paces them). */
    private final boolean uncapped;

    public GlSurface(String threadName, String tag, boolean vsync,
                     boolean uncapped, int previewW, int previewH, long previewIntervalMs) {
        this.threadName = threadName;
        this.tag = tag;
        this.vsyncRequested = vsync && !uncapped;
        this.uncapped = uncapped;
        this.previewW = previewW;
        this.previewH = previewH;
        this.previewIntervalMs = previewIntervalMs;
        GLData data = new GLData();
        data.doubleBuffer = true;
        data.swapInterval = vsyncRequested ? 1 : 0; // swap waits for vsync only when requested
        canvas = new Surface(data);
    }

    public Canvas component() {
        return canvas;
    }

    /** Register a layer; it draws on the GL thread every frame, after the scene. */
    public void addLayer(GlLayer layer) {
        layers.add(layer);
    }

    public void setIdle(Idle idle) {
        this.idle = idle;
    }

    /** A blocking present pacer drives the cadence; null removes it. */
    public void setPresentPacer(PresentPacer p) {
        pacer = p;
    }

    /** Refresh rate the fallback sleep assumes; values outside 20..500 Hz are ignored. */
    public void setFallbackRefreshHz(int hz) {
        // The range keeps the frame period between 2 ms and 50 ms, and it also stops a division by
        // zero.
        if (hz >= 20 && hz <= 500)
            fallbackFrameNs = 1_000_000_000L / hz;
    }

    /** Frames that took the sleep fallback instead of the pacer, since start. */
    public long pacerFallbacks() {
        return pacerFallbacks;
    }

    /** Per-frame animation tick (GL thread, before layers paint). Keep it cheap + allocation-free. */
    public void setSceneTick(Runnable tick) {
        this.sceneTick = tick;
    }

    /** The live visualizer; may be set from any thread, read on the GL thread. */
    public void setVisualization(VisualizationPlugin p) {
        this.viz = p;
    }

    /** Elapsed-seconds source passed to the visualization each frame. */
    public void setElapsedSource(java.util.function.DoubleSupplier source) {
        this.elapsedSource = source;
    }

    /** Receives the downscaled CPU preview frame. Invoked on the GL thread — keep it cheap. */
    public void setPreviewConsumer(java.util.function.Consumer<java.awt.image.BufferedImage> c) {
        this.previewConsumer = c;
    }

    /** Apply a changed preview size and publication interval (each at least 1). */
    public void setPreviewFormat(int w, int h, long intervalMs) {
        this.previewW = Math.max(1, w);
        this.previewH = Math.max(1, h);
        this.previewIntervalMs = Math.max(1, intervalMs);
    }

    /** The preview is read back right after the layer at this index. -1 (default) reads it back
      * after all layers. */
    public void setPreviewAfterLayer(int layerIndex) {
        this.previewAfterLayer = layerIndex;
    }

    private volatile int previewAfterLayer = -1;

    /** Turn on per-frame whole-frame pixel probes. */
    public void enableProbe() {
        probeEnabled = true;
    }

    // --- telemetry accessors (volatile reads) ---
    public int contextGeneration() { return contextGeneration; }
    public long frameCounter() { return frameCounter; }
    public FrameProbe lastProbe() { return lastProbe; }
    public double fps() { return fps; }
    public String glRenderer() { return glRenderer; }
    public String glVersion() { return glVersion; }
    public Throwable fatal() { return fatal; }
    public boolean paintedOffGlThread() { return paintedOffGlThread; }
    /** Frames on which the plugin actually painted (else the idle pattern ran). */
    public long vizFrames() { return vizFrames; }
    public boolean vizRendering() { return vizRendering; }
    public boolean vsyncRequested() { return vsyncRequested; }

    /** Ask the GL thread to write a screenshot at its next frame; returns the file or null on timeout. */
    public File requestShot(File target, long timeoutMs) {
        // The old result is cleared before the request is posted, so a screenshot from an earlier
        // call cannot be returned.
        shotWritten = null;
        shotRequest = target;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            File done = shotWritten;
            if (done != null) return done;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** Start the GL thread now; it idles until the canvas is showing. */
    public synchronized void start() {
        if (running) return;
        running = true;
        Thread t = new Thread(this::loop, threadName);
        t.setDaemon(true);
        glThread = t;
        t.start();
    }

    /** Stop and join the GL thread. Returns true if the thread actually ended (the caller must
     *  not touch the canvas while a thread that is still alive owns it). */
    public boolean stopAndJoin(long timeoutMs) {
        running = false;
        Thread t = glThread;
        if (t == null) return true;
        try {
            t.join(timeoutMs);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        boolean stopped = !t.isAlive();
        // Only forget the thread once it is actually dead.
        if (stopped) {
            glThread = null;
        }
        return stopped;
    }

    private void loop() {
        // Frames are rendered only while the canvas is showing with a non-empty size.
        long next = System.nanoTime();
        fpsWindowStart = System.nanoTime();
        while (running) {
            try {
                // A hidden or zero-sized canvas has no drawable to render into, so the loop polls
                // every 30 ms instead.
                if (!canvas.isShowing() || canvas.getWidth() <= 0 || canvas.getHeight() <= 0) {
                    Thread.sleep(30);
                    next = System.nanoTime(); // not painting → reset the cadence, do not burst later
                    continue;
                }
                canvas.render(); // render() → paintGL() on THIS thread
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                // Only the first failure is kept, because later errors on a broken context usually
                // follow from it.
                if (fatal == null) fatal = t;
                System.err.println(tag + " frame failed: " + t);
                try {
                    Thread.sleep(100); // a dying context must not spin hot
                } catch (InterruptedException ie) {
                    // The interrupt is not re-set here; leaving the loop still reaches the
                    // teardown below.
                    break;
                }
            }
            PresentPacer pp = pacer;
            if (pp != null && running) {
                // The pacer blocks until the next refresh; when it does not, fall back to the timed sleep.
                if (pp.waitForRefresh()) {
                    next = System.nanoTime();
                    continue;
                }
                pacerFallbacks++;
            }
            // With a pacer that refused, the timed sleep runs even when vsync or uncapped was
            // chosen, so a failing pacer cannot spin the loop.
            if ((vsyncRequested || uncapped) && pp == null) {
                continue; // paced by swap (or uncapped) with no pacer: no timed sleep
            }
            long frameNs = fallbackFrameNs;
            // Absolute-deadline, hybrid sleep+spin pacing.
            next += frameNs;
            long sleepNs = next - System.nanoTime();
            // The sleep stops 2 ms early and the spin below covers the remainder, since
            // Thread.sleep can overshoot by about a millisecond.
            if (sleepNs > 2_000_000L) {
                try {
                    Thread.sleep((sleepNs - 2_000_000L) / 1_000_000L);
                } catch (InterruptedException ie) {
                    break;
                }
            } else if (sleepNs < 0) {
                next = System.nanoTime(); // fell far behind → resync rather than burst-catch-up
            }
            while (System.nanoTime() < next) {
                Thread.onSpinWait();
            }
        }
        // Teardown on the GL thread after the loop stops: release the adopted visualization,
        // close the pacer, dispose the layers, then the canvas.
        releaseAdoptedPlugin();
        PresentPacer pp = pacer;
        if (pp != null) try { pp.close(); } catch (Throwable ignored) { }
        for (GlLayer layer : layers) {
            try {
                layer.dispose();
            } catch (Throwable t) {
                System.err.println(tag + " layer dispose: " + t);
            }
        }
        // The FBO name dies with the context; clearing it and the generation makes
        // ensurePreviewTarget allocate fresh, without deleting stale names.
        previewFbo = 0; // this context is going away with disposeCanvas()
        previewFboGeneration = -1;
        try {
            canvas.disposeCanvas();
        } catch (Throwable ignored) {
        }
        // Resetting the context and init flag makes a later render on the same canvas run initGL
        // again, which raises contextGeneration.
        canvas.forgetContext();
    }

    /**
     * The one canvas class. Its paint entry points assert the GL thread and throw when called
     * from any other thread.
     */
    private final class Surface extends AWTGLCanvas {
        Surface(GLData data) {
            super(data);
        }

        /** Drop the disposed context so the canvas initializes a new one if it is mounted again. */
        void forgetContext() {
            // These are AWTGLCanvas fields; zero means no context, so the next render creates one.
            context = 0L;
            initCalled = false;
        }

        @Override
        public void initGL() {
            assertGlThread("initGL");
            GL.createCapabilities();
            // Each new context raises the generation; preview targets and the adopted plugin
            // compare against it to spot resources from an older context.
            contextGeneration++;
            glRenderer = String.valueOf(GL11.glGetString(GL11.GL_RENDERER));
            glVersion = String.valueOf(GL11.glGetString(GL11.GL_VERSION));
            System.out.println(tag + " context generation " + contextGeneration + " on "
                + Thread.currentThread().getName() + " -- " + glRenderer + " / GL " + glVersion);
        }

        @Override
        public void paintGL() {
            assertGlThread("paintGL");
            int fbw = getFramebufferWidth();
            int fbh = getFramebufferHeight();
            // A zero-sized framebuffer skips drawing and the frame counter, but it still swaps to
            // keep the canvas's present cycle going.
            if (fbw <= 0 || fbh <= 0) {
                // Empty framebuffer: nothing to draw, but swap anyway.
                swapBuffers();
                return;
            }
            // Pre-increment makes the first frame 1; the same value goes into the test pattern and
            // the probe, so the two can be matched.
            long frame = ++frameCounter;
            GL11.glViewport(0, 0, fbw, fbh);
            {
                Runnable tick = sceneTick; // per-frame scene animation, before anything paints
                if (tick != null) {
                    try { tick.run(); } catch (Throwable t) { System.err.println(tag + " scene tick: " + t); }
                }
            }

            // Scene: the live visualization if it paints itself straight into this framebuffer,
            // else the idle pattern.
            if (!renderVisualization(fbw, fbh)) {
                if (idle == Idle.TEST_PATTERN) {
                    paintTestPattern(fbw, fbh, frame);
                } else {
                    GL11.glClearColor(0f, 0f, 0f, 1f);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
                }
            }
            // Registered layers on top.
            int after = previewAfterLayer;
            int i = 0;
            boolean previewed = false;
            for (GlLayer layer : layers) {
                layer.draw(contextGeneration, fbw, fbh);
                // The preview is captured between layers when asked, so layers drawn after that
                // index stay out of the CPU preview.
                if (i++ == after) {
                    publishPreviewIfDue(fbw, fbh);
                    // The preview blit changes FBO bindings, and the readback can leave the
                    // viewport unreliable, so later layers get the full viewport back.
                    GL11.glViewport(0, 0, fbw, fbh); // restore for the remaining layers
                    previewed = true;
                }
            }
            // Covers the default -1 and any index at or beyond the layer count, so the preview is
            // still published once per frame.
            if (!previewed) {
                publishPreviewIfDue(fbw, fbh);
            }
            // Read from the back buffer for the probe and the screenshot.
            GL11.glReadBuffer(GL11.GL_BACK);

            // Observe the finished frame before the swap.
            if (probeEnabled) {
                lastProbe = probe(frame, fbw, fbh);
            }
            File want = shotRequest;
            if (want != null) {
                // The request is cleared before writing, so a failing write is not retried every
                // frame; the caller then times out and gets null.
                shotRequest = null; // honored once, whatever happens next
                try {
                    writePng(want, fbw, fbh);
                    shotWritten = want;
                } catch (Throwable t) {
                    System.err.println(tag + " shot failed: " + t);
                }
            }
            swapBuffers();
            countFrame();
        }

        /** Hand the adopted live visualization the current framebuffer to paint into. Returns false
          * when it has no GL form (so the caller draws the idle pattern). Restores the GL state
          * this surface relies on after the plugin painted. */
        private boolean renderVisualization(int fbw, int fbh) {
            com.cyvatix.plugin.VisualizationPlugin want = viz;
            // The plugin object OR this context changed (a swap, or a rebuilt context) →
            // release the old one on this thread before anything else.
            if (adoptedPlugin != null && (adoptedPlugin != want
                    || adoptedGeneration != contextGeneration)) {
                releaseAdoptedPlugin();
            }
            if (want == null || !want.supportsDirectGl()) {
                vizRendering = false;
                return false;
            }
            if (adoptedPlugin == null) {
                boolean adopted = false;
                try {
                    // Start is called only after glAdopt succeeds; a false result leaves
                    // adoptedPlugin null, so adoption is retried next frame.
                    if (want.glAdopt(fbw, fbh)) {
                        adopted = true;
                        want.onVisualizationStart(fbw, fbh);
                        adoptedPlugin = want;
                        adoptedGeneration = contextGeneration;
                    }
                } catch (Throwable t) {
                    System.err.println(tag + " visualizer adoption failed: " + t);
                    if (adopted) {
                        // Adopted but its start failed: free what it allocated and drop it, so it
                        // is not adopted again every frame.
                        try { want.glRelease(); } catch (Throwable ignored) { }
                        viz = null;
                    }
                    vizRendering = false;
                    return false;
                }
            }
            if (adoptedPlugin != want) { // adoption refused this frame
                vizRendering = false;
                return false;
            }
            final com.cyvatix.plugin.VisualizationPlugin v = want;
            double elapsed = 0;
            java.util.function.DoubleSupplier es = elapsedSource;
            if (es != null) {
                try { elapsed = es.getAsDouble(); } catch (Throwable ignored) { }
            }
            try {
                v.glRenderFrame(fbw, fbh, elapsed);
            } catch (Throwable t) {
                // A throwing plugin is dropped; the idle pattern takes over.
                System.err.println(tag + " visualizer threw, dropping it: " + t);
                // Clearing viz stops retries every frame; the adopted instance is still released
                // next frame because it no longer matches viz.
                viz = null;
                vizRendering = false;
                return false;
            }
            // Whatever the plugin did, reset the GL state we rely on before the preview readback
            // and the swap.
            restoreOurGlState(fbw, fbh);
            vizRendering = true;
            vizFrames++;
            return true;
        }

        /** Put back the GL fixed-function/binding state WE own after a direct-GL plugin frame, so the
          * rest of the frame does not inherit its leftovers. */
        private void restoreOurGlState(int fbw, int fbh) {
            // Binding 0 makes the back buffer the target again for the layers, the preview blit
            // and the probe reads.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); // the back buffer for paint AND readback
            GL20.glUseProgram(0);
            // Wrapped because vertex-array objects may be unavailable on some contexts.
            try { GL30.glBindVertexArray(0); } catch (Throwable ignored) { }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthMask(true);
            GL11.glViewport(0, 0, fbw, fbh);
        }

        /** Downscale and read back a preview frame, at most once per preview interval, for the
          * preview consumer and the visualization. Does nothing when there is neither. */
        private void publishPreviewIfDue(int fbw, int fbh) {
            java.util.function.Consumer<java.awt.image.BufferedImage> consumer = previewConsumer;
            com.cyvatix.plugin.VisualizationPlugin v = viz;
            // Nothing to publish to: neither a preview consumer nor a visualization plugin.
            if (consumer == null && v == null) return;
            long now = System.currentTimeMillis();
            // This interval gates readbacks by wall clock; the first call always passes because
            // lastPreviewMs starts at zero.
            if (now - lastPreviewMs < previewIntervalMs) return;
            lastPreviewMs = now;
            try {
                ensurePreviewTarget();
                // Downscale on the GPU (one blit), then ONE small read — never a full-res
                // per-frame read, never CPU filtering of the full framebuffer.
                int pw = previewFboW, ph = previewFboH;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previewFbo);
                // A linear-filtered blit downscales on the GPU, for example 1920x1080 to 320x180,
                // so only pw*ph*4 bytes are read back.
                GL30.glBlitFramebuffer(0, 0, fbw, fbh, 0, 0, pw, ph,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previewFbo);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                previewReadback.rewind();
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                // BGRA with the reversed 8_8_8_8 type packs each pixel as a native int 0xAARRGGBB,
                // which matches the layout TYPE_INT_RGB expects.
                GL11.glReadPixels(0, 0, pw, ph, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV,
                    previewReadback);
                // GL gives bottom-up rows; the image is top-down — flip once, into the BACK buffer.
                int back = previewBack;
                int[] dst = previewPixels[back];
                java.nio.IntBuffer src = previewReadback.asIntBuffer();
                for (int y = 0; y < ph; y++) {
                    src.position(y * pw);
                    src.get(dst, (ph - 1 - y) * pw, pw);
                }
                // Switching buffers means the image just handed out is not overwritten until the
                // readback after next.
                previewBack = 1 - back;
                // The published image is owned by the surface and refilled on a later readback.
                java.awt.image.BufferedImage published = previewBuf[back];
                if (consumer != null) consumer.accept(published);
                if (v != null) {
                    try { v.publishHostFrame(published); } catch (Throwable ignored) { }
                }
            } catch (Throwable t) {
                System.err.println(tag + " preview readback failed: " + t);
            } finally {
                // In the finally block, so even a failed readback leaves framebuffer 0 bound for
                // the rest of the frame.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); // invariant: paint to the back buffer
            }
        }

        private void ensurePreviewTarget() {
            int w = previewW, h = previewH;
            // Rebuilt when the context generation or the requested size changes; old names are
            // deleted only if they belong to this context.
            if (previewFboGeneration == contextGeneration && previewFbo != 0
                    && previewFboW == w && previewFboH == h) return;
            if (previewFboGeneration == contextGeneration && previewFbo != 0) {
                // Same context, new size: release the old target before allocating (no leak).
                GL30.glDeleteFramebuffers(previewFbo);
                GL11.glDeleteTextures(previewTex);
            }
            previewTex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previewTex);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            previewFbo = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previewFbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, previewTex, 0);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            // The CPU buffers depend only on size, so a new context at the same size keeps them.
            if (previewReadback == null || previewFboW != w || previewFboH != h) {
                previewReadback = java.nio.ByteBuffer.allocateDirect(w * h * 4)
                    .order(java.nio.ByteOrder.nativeOrder());
                // Two preview images of this size, filled and published alternately.
                for (int i = 0; i < 2; i++) {
                    previewBuf[i] = new java.awt.image.BufferedImage(
                        w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
                    previewPixels[i] = ((java.awt.image.DataBufferInt)
                        previewBuf[i].getRaster().getDataBuffer()).getData();
                }
            }
            previewFboW = w;
            previewFboH = h;
            previewFboGeneration = contextGeneration;
        }

        /** Four scissored clears, one color per quadrant. */
        private void paintTestPattern(int w, int h, long frame) {
            // Odd sizes give the extra row or column to the upper and right quadrants, so together
            // the four cover the whole framebuffer.
            int hw = w / 2, hh = h / 2;
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            quadrant(0, hh, hw, h - hh, 1f, 0f, 0f);        // UL red
            quadrant(hw, hh, w - hw, h - hh, 0f, 1f, 0f);   // UR green
            quadrant(0, 0, hw, hh, 0f, 0f, 1f);             // LL blue
            // LR = the frame stamp: the low byte of the frame counter in red, so a stale frame is
            // detectable.
            quadrant(hw, 0, w - hw, hh, (frame & 0xFF) / 255f, 0f, 128 / 255f);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        private void quadrant(int x, int y, int w, int h, float r, float g, float b) {
            GL11.glScissor(x, y, w, h);
            GL11.glClearColor(r, g, b, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }

        /** Read the center of each quadrant from the FINISHED frame (back buffer). */
        private FrameProbe probe(long frame, int w, int h) {
            // Reads at 25% and 75% along each axis hit quadrant centers; y is bottom-up in GL, so
            // 0.75 is the upper half.
            return new FrameProbe(frame, w, h, getWidth(), getHeight(),
                readPixel((int) (w * 0.25), (int) (h * 0.75)),
                readPixel((int) (w * 0.75), (int) (h * 0.75)),
                readPixel((int) (w * 0.25), (int) (h * 0.25)),
                readPixel((int) (w * 0.75), (int) (h * 0.25)));
        }

        private int[] readPixel(int x, int y) {
            ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            return new int[]{px.get(0) & 0xFF, px.get(1) & 0xFF, px.get(2) & 0xFF};
        }

        /** Framebuffer → PNG. GL bottom-up → flipped image. */
        private void writePng(File target, int w, int h) throws IOException {
            ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                int srcRow = (h - 1 - y) * w * 4;
                for (int x = 0; x < w; x++) {
                    int i = srcRow + x * 4;
                    // Bytes come back as R, G, B, A, so they are packed into 0xRRGGBB and alpha is
                    // dropped; row h-1-y flips GL's bottom-up order, for example with h=4 output
                    // row 0 reads source row 3.
                    img.setRGB(x, y, (buf.get(i) & 0xFF) << 16
                        | (buf.get(i + 1) & 0xFF) << 8
                        | buf.get(i + 2) & 0xFF);
                }
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            ImageIO.write(img, "png", target);
        }
    }

    /** Release the adopted visualization's GL resources on the GL thread: on the next frame when
      * the live object changed or its context was rebuilt, and once at the end of the loop. */
    private void releaseAdoptedPlugin() {
        com.cyvatix.plugin.VisualizationPlugin held = adoptedPlugin;
        adoptedPlugin = null;
        adoptedGeneration = -1;
        vizRendering = false;
        if (held == null) return;
        try {
            held.onVisualizationStop();
            held.glRelease();
        } catch (Throwable t) {
            System.err.println(tag + " visualizer release failed: " + t);
        }
    }

    private void assertGlThread(String where) {
        // A glThread of null after a join also fails this check, so paint outside the owning
        // thread always throws.
        if (Thread.currentThread() != glThread) {
            paintedOffGlThread = true;
            throw new IllegalStateException(tag + " " + where + " ran on "
                + Thread.currentThread().getName() + ", not " + threadName
                + " -- one thread owns the context for its lifetime");
        }
    }

    private void countFrame() {
        fpsWindowFrames++;
        long now = System.nanoTime();
        long elapsed = now - fpsWindowStart;
        if (elapsed >= 1_000_000_000L) {
            // The rate is averaged over a window of at least one second; for example 61 frames in
            // 1.01 s gives about 60.4.
            fps = fpsWindowFrames * 1e9 / elapsed;
            fpsWindowFrames = 0;
            fpsWindowStart = now;
        }
    }
}

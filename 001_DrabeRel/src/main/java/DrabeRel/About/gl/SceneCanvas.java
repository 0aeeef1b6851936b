package DrabeRel.About.gl;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_RENDERER;
import static org.lwjgl.opengl.GL11.GL_VERSION;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glClearColor;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL11.glGetString;
import static org.lwjgl.opengl.GL11.glViewport;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.awt.AWTGLCanvas;
import org.lwjgl.opengl.awt.GLData;

/** An {@link AWTGLCanvas} that paints from a <b>dedicated GL thread</b> rather
 *  than an EDT timer calling repaint(). The thread is started in addNotify and
 *  stopped and joined in removeNotify; initGL and paintGL are asserted to run
 *  on it.
 *
 *  The loop only renders while the canvas is showing and has a non-zero size;
 *  otherwise it polls at a low rate. When the loop ends, the scene is disposed
 *  on the GL thread.
 *
 *  The renderer is a {@link FrameRenderer}. */
final class SceneCanvas extends AWTGLCanvas {

    /** The drawing body: {@code init()} once per fresh context (GL entry points
     *  already resolved via {@code GL.createCapabilities()}), {@code render()}
     *  every paintGL, {@code dispose()} once the GL thread is done with it.
     *  All three run on the AboutGL thread only. */
    interface FrameRenderer {
        void init();
        void render(int width, int height, double elapsedSeconds);
        void dispose();
    }

    private final FrameRenderer scene;
    // volatile: read by stop/join in removeNotify as well as by the GL thread's assertions
    private volatile Thread glThread;
    private volatile boolean running;

    // Observable milestones:
    private volatile int contextGeneration = 0;     // initGL calls
    private volatile long frameCounter = 0;         // frames rendered at a non-zero framebuffer size
    private volatile Throwable fatal;               // first caught failure
    private volatile boolean paintedOffGlThread = false;

    private final long startNanos = System.nanoTime();
    private int lastBuiltGeneration = -1;
    private boolean glErrorLoggedThisGeneration = false;

    SceneCanvas(FrameRenderer scene) {
        super(makeGlData());
        this.scene = scene;
    }

    private static GLData makeGlData() {
        GLData data = new GLData();
        data.doubleBuffer = true;
        data.swapInterval = 1;
        return data;
    }

    int contextGeneration() { return contextGeneration; }
    long frameCounter() { return frameCounter; }
    Throwable fatal() { return fatal; }
    boolean paintedOffGlThread() { return paintedOffGlThread; }

    @Override
    public void addNotify() {
        super.addNotify();
        startRenderThread();
    }

    @Override
    public void removeNotify() {
        // Stop the render thread first on every call, so nothing touches the
        // context while super.removeNotify() tears the canvas down.
        stopAndJoinRenderThread();
        super.removeNotify();
    }

    private synchronized void startRenderThread() {
        // Repeated addNotify calls while the loop runs don't start a second thread.
        if (running) return;
        running = true;
        Thread t = new Thread(this::loop, "AboutGL");
        t.setDaemon(true);
        glThread = t;
        t.start();
    }

    /** Sets {@code running=false} and joins the thread (up to 2 s) before
     *  removeNotify() continues with the teardown. */
    private void stopAndJoinRenderThread() {
        running = false;
        Thread t = glThread;
        if (t == null) return;
        try {
            // The join is capped at 2 s; if the thread hasn't finished, removeNotify continues
            // anyway.
            t.join(2000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();     // never silently swallow interruption
        }
        // Clearing glThread means any later initGL or paintGL fails the thread check until
        // addNotify starts a new thread.
        glThread = null;
    }

    private void loop() {
        final long frameNs = 16_666_667L;
        // Absolute deadlines: each tick is scheduled one frame after the last
        // deadline; most of the wait is slept, leaving a 2ms guard.
        long next = System.nanoTime();
        while (running) {
            try {
                // Zero size or a hidden canvas means nothing can be rendered; poll every 30 ms and
                // restart the schedule on return so no queued frames fire at once.
                if (!isShowing() || getWidth() <= 0 || getHeight() <= 0) {
                    Thread.sleep(30);   // hidden or not laid out yet
                    next = System.nanoTime();   // lose any backlog while asleep
                    continue;
                }
                render();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                // Only the first failure is kept for fatal(); later failures are printed but don't
                // overwrite it. The 100 ms pause keeps a repeating failure from spinning the loop.
                if (fatal == null) fatal = t;
                System.err.println("[AboutGL] frame failed: " + t);
                try { Thread.sleep(100); } catch (InterruptedException ie) { break; }
            }
            // Deadlines step by 16,666,667 ns (about 60 per second) from the previous deadline,
            // not from now, so render time doesn't add drift.
            next += frameNs;
            long sleepNs = next - System.nanoTime();
            // Waits of 2 ms or less aren't slept at all, since Thread.sleep may overshoot; for a
            // 10 ms wait the thread sleeps 8 ms.
            if (sleepNs <= 2_000_000L) {
                if (sleepNs < 0) next = System.nanoTime();      // fell behind: resync, don't burst
            } else {
                try { Thread.sleep((sleepNs - 2_000_000L) / 1_000_000L); }
                catch (InterruptedException ie) { break; }
            }
        }
        // Dispose runs here, after the loop exits, so it stays on the AboutGL thread that owns the
        // context.
        try {
            scene.dispose();
        } catch (Throwable t) {
            System.err.println("[AboutGL] scene dispose failed: " + t);
        }
    }

    @Override
    public void initGL() {
        assertGlThread("initGL");
        // Must come before any GL call on this thread, since it resolves the entry points for the
        // current context.
        GL.createCapabilities();
        // A new generation tells paintGL to call scene.init() again on the fresh context and
        // re-enables one GL error log line.
        contextGeneration++;
        glErrorLoggedThisGeneration = false;
        glEnable(GL_DEPTH_TEST);
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        System.out.println("[AboutGL] context generation " + contextGeneration
                + " -- " + glGetString(GL_RENDERER) + " / GL " + glGetString(GL_VERSION));
    }

    @Override
    public void paintGL() {
        assertGlThread("paintGL");
        int fbw = getFramebufferWidth(), fbh = getFramebufferHeight();
        if (fbw <= 0 || fbh <= 0) {
            swapBuffers();      // nothing to draw, still present the frame
            return;
        }
        // scene.init() runs lazily from the first paint with a non-zero framebuffer, once per
        // context generation.
        if (lastBuiltGeneration != contextGeneration) {
            // Recorded before init so a throwing init isn't retried every frame.
            lastBuiltGeneration = contextGeneration;
            try {
                scene.init();
            } catch (Throwable t) {
                // A failed scene init still swaps buffers; init isn't retried
                // for this context generation.
                if (fatal == null) fatal = t;
                System.err.println("[AboutGL] scene init failed: " + t);
                swapBuffers();
                return;
            }
        }
        glViewport(0, 0, fbw, fbh);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        double elapsed = (System.nanoTime() - startNanos) / 1e9;
        try {
            scene.render(fbw, fbh, elapsed);
        } catch (Throwable t) {
            if (fatal == null) fatal = t;
            System.err.println("[AboutGL] scene render failed: " + t);
        }
        // glGetError is only polled until the first error of a generation is logged.
        if (!glErrorLoggedThisGeneration) {
            int err = glGetError();
            if (err != 0) {
                glErrorLoggedThisGeneration = true;     // log once per generation, never spam
                System.err.println("[AboutGL] glGetError() = 0x" + Integer.toHexString(err) + " at frame " + frameCounter);
            }
        }
        // Counted even when render threw, as long as the framebuffer was non-zero.
        frameCounter++;
        swapBuffers();
    }

    /** initGL()/paintGL() must always run on {@code glThread}. Any other
     *  caller is flagged and gets an exception instead of touching the context. */
    private void assertGlThread(String where) {
        // Before addNotify, and after removeNotify clears glThread, no thread matches, so every
        // call throws.
        if (Thread.currentThread() != glThread) {
            paintedOffGlThread = true;
            throw new IllegalStateException("[AboutGL] " + where + " ran on "
                    + Thread.currentThread().getName() + ", not AboutGL -- one thread owns the context for its lifetime");
        }
    }
}

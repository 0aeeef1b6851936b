package DrabeRel.Dj;

import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Gl.WinVblankPacer;
import DrabeRel.Skin.SkinTheme;

import FensaLix.PeakPyramid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Soft-DJ <b>scroll strip</b>: deck&nbsp;A scrolling over deck&nbsp;B.
 * One lane per deck, each showing a zoomable window of its own
 * {@link FensaLix.PeakPyramid PeakPyramid} around its own cursor.
 * The playhead stays fixed at centre; the material scrolls.
 *
 * <p>Each screen column's bar is painted once into a per-lane ring bitmap
 * (column {@code c} lives at slot {@code c mod cap}); a frame blits the ring
 * twice ({@code cap} columns apart) so the wrap is covered, and only the
 * columns not yet cached are filled.</p>
 *
 * <p>Painting runs on its own render thread, outside the audio engine.</p>
 */
public final class DeckScrollStrip extends JPanel {

    /** Seconds of each deck visible across the full width at the default zoom. */
    public static final double VIEW_SECONDS = 8.0;

    /** Discrete zoom presets: seconds visible across the full width. */
    static final double[] ZOOMS = { 2.0, 2.83, 4.0, 5.66, 8.0, 11.3, 16.0, 22.6, 32.0 };
    static final int DEFAULT_ZOOM = 4;

    /** Minimum panel height: two shrunk lanes still draw. */
    public static final int MIN_H = 60;

    /** Normalise ceiling as a fraction of full scale: the loudest peak lands here. */
    private static final float NORMALISE_TO = 0.9f;

    /** Normalise gain safety cap. */
    private static final float MAX_GAIN = 4.0f;

    private volatile int  zoom = DEFAULT_ZOOM;       // index into ZOOMS
    private volatile boolean normalise = true;

    // --- geometry: lanes stack top=A, bottom=B, separated by a gap
    private static final int LANE_GAP = 4;   // strip between the lanes
    private static final int INSET    = 3;   // top/bottom padding

    /** Nominal per-lane height. */
    private static final int LANE_H = 46;

    /** Canonical height of the strip. */
    public static final int BAR_H = 102;

    private final DeckMixer mixer;

    private BufferedImage canvas;   // one of the two compose buffers
    /** Scratch min/max peaks for one lane's batch read, reused across frames
     *  and grown (never shrunk) to the ring capacity. */
    private short[] peakMin = new short[16], peakMax = new short[16];

    /** Per-lane ring: column {@code c} lives at slot
     *  {@code floorMod(c, cap)} in both {@code left} and {@code right}.
     *  Rebuilt when size, zoom, gain, pyramid or colours change. */
    private static final class Lane {
        BufferedImage left, right;
        Graphics2D gl, gr;
        long[] ringK = new long[0];     // column filled in each of cap slots (or MIN)
        int cap, hDev; double fpc; float gain = 1f; Object pyramid;
        Color cLeft, cRight, bg;
        Object gainPyramid; float sealedGain;  // sealed-peak gain — constant once computed
    }
    private final Lane laneA = new Lane(), laneB = new Lane();
    /** Reused blit transform (no per-frame garbage). */
    private final AffineTransform blit = new AffineTransform();
    /** Reused paint transform: snaps the drawn bitmap to the device pixel grid. */
    private final AffineTransform devTx = new AffineTransform();
    private final Line2D.Double line = new Line2D.Double();   // reused marker line
    private volatile BufferedImage shown;

    public double viewSeconds() { return ZOOMS[zoom]; }

    private volatile boolean running;
    private Thread renderThread;
    /** Frames composed — a liveness handle for tests. */
    private volatile long framesRendered;
    private volatile double lastFps;
    private long fpsWindowStartNs, fpsWindowFrames;

    /** Cached beat grid per lane — re-fetched on path change, and while unusable
     *  at most every {@link #GRID_REPOLL_NS}. */
    private static final class GridCache {
        volatile String path;            // analysis path the grid was fetched for
        volatile Sync.Grid grid;         // null until first fetch
        volatile long lastPollNs;        // last fetch attempt
    }
    private final GridCache gridA = new GridCache(), gridB = new GridCache();
    private static final long GRID_REPOLL_NS = 2_000_000_000L;

    public DeckScrollStrip(DeckMixer mixer) {
        this.mixer = mixer;
        setOpaque(true);
        setBackground(SkinTheme.get().waveformBg);
        setPreferredSize(new Dimension(600, BAR_H));
        setMinimumSize(new Dimension(200, BAR_H));
        setToolTipText("Deck A over Deck B — click or drag to seek; wheel to zoom");
        installSeek();
        try {
            var c = WindowLayoutConfig.get();
            // A stored zoom outside the preset range is clamped rather than rejected.
            zoom = Math.max(0, Math.min(ZOOMS.length - 1, c.getInt("waveforms.zoom", DEFAULT_ZOOM)));
            normalise = c.getBool("waveforms.normalise", true);
        } catch (Throwable ignore) { /* config optional */ }
        addMouseWheelListener(e -> {
            if (e.getWheelRotation() < 0) zoomIn(); else if (e.getWheelRotation() > 0) zoomOut();
        });
    }

    public void zoomIn()    { setZoom(zoom - 1); }
    public void zoomOut()   { setZoom(zoom + 1); }
    public void zoomReset() { setZoom(DEFAULT_ZOOM); }
    private void setZoom(int z) {
        z = Math.max(0, Math.min(ZOOMS.length - 1, z));
        if (z == zoom) return;
        // The ring geometry rebuilds on the next frame.
        zoom = z;                                    // the ring geometry rebuilds next frame
        try { WindowLayoutConfig.get().setInt("waveforms.zoom", z); } catch (Throwable ignore) {}
    }
    public boolean isNormalised() { return normalise; }
    public void setNormalised(boolean on) {
        normalise = on;
        try { WindowLayoutConfig.get().setBool("waveforms.normalise", on); } catch (Throwable ignore) {}
    }

    /** Start the render thread. Idempotent. */
    public synchronized void start() {
        if (running) return;
        running = true;
        fpsWindowStartNs = System.nanoTime(); fpsWindowFrames = 0;
        renderThread = new Thread(this::renderLoop, "DJ-WaveStrip");
        renderThread.setDaemon(true);
        renderThread.start();
    }

    public synchronized void stop() {
        running = false;
        Thread t = renderThread; renderThread = null;
        // The join waits at most 500 ms. The loop checks running and the interrupt flag, so it
        // normally exits within one frame wait.
        if (t != null) { t.interrupt(); try { t.join(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); } }
        // Release the VBlank pacer promptly.
        WinVblankPacer pc = pacer; pacer = null; pacerWindow = null;
        if (pc != null) pc.close();
    }

    @Override public void addNotify()  { super.addNotify(); start(); }
    @Override public void removeNotify(){ stop(); super.removeNotify(); }

    public long framesRendered()   { return framesRendered; }
    public double lastFps()         { return lastFps; }
    public double lastComposeMs()   { return lastComposeMs; }
    /** Millisecond breakdown from the last 500 ms window (avg per frame). */
    public String composeBreakdown() { return lastBreakdown; }
    private volatile String lastBreakdown = "";
    private long profFill, profBlit, profMarks;
    private volatile double lastComposeMs;
    private long composeNsAcc;

    private void renderLoop() {
        long next = System.nanoTime();
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                long c0 = System.nanoTime();
                BufferedImage img = compose();
                composeNsAcc += System.nanoTime() - c0;
                if (img != null) {
                    // shown is volatile, so the EDT sees the finished frame before repaint
                    // triggers paintComponent.
                    shown = img;
                    repaint();
                    framesRendered++; fpsWindowFrames++;
                }
            } catch (Throwable t) {
                // Painting is best-effort: never let a bad frame kill the loop.
                System.err.println("[WaveStrip] frame failed: " + t);
            }
            long now = System.nanoTime();
            long elapsed = now - fpsWindowStartNs;
            if (elapsed >= 500_000_000L) {
                // The averages are per frame over the 500 ms window; the accumulators are reset
                // below, together with the window start.
                lastComposeMs = fpsWindowFrames > 0 ? composeNsAcc / 1e6 / fpsWindowFrames : 0;
                if (fpsWindowFrames > 0)
                    lastBreakdown = String.format(
                        "new columns %.2f ms, ring blits %.2f ms, markers %.2f ms",
                        profFill / 1e6 / fpsWindowFrames,
                        profBlit / 1e6 / fpsWindowFrames,
                        profMarks / 1e6 / fpsWindowFrames);
                profMarks = 0; profBlit = 0; profFill = 0;
                composeNsAcc = 0;
                lastFps = fpsWindowFrames * 1e9 / elapsed;
                fpsWindowStartNs = now; fpsWindowFrames = 0;
            }
            next = waitForNextFrame(next);
        }
    }

    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    /** -Dqup.wavestrip.fps forces a fixed-rate wait instead of VBlank pacing. */
    private static final int FIXED_FPS = Integer.getInteger("qup.wavestrip.fps", 0);

    /** The VBlank pacer (Windows, window attached). volatile: stop() nulls it. */
    private volatile WinVblankPacer pacer;
    private Window pacerWindow;
    private int refreshHz = 60, sinceRefreshCheck = 119;
    /** Second compose buffer: compose alternates between the two, so the image
     *  being written is not the one most recently shown. */
    private BufferedImage canvas2;
    private boolean canvasFlip;

    /** Pace to the display refresh: on Windows with an attached window, wait on
     *  the driver VBlank; otherwise park until the next frame deadline. */
    private long waitForNextFrame(long next) {
        if (FIXED_FPS <= 0 && WINDOWS) {
            Window w = SwingUtilities.getWindowAncestor(this);
            // A bind is tried only once per window change. If the pacer cannot be created, pacer
            // stays null and the fixed-interval wait below is used until the window changes.
            if (w != pacerWindow) { // (re)bind on window change; one attempt per change
                WinVblankPacer old = pacer; pacer = null;
                if (old != null) old.close();
                pacerWindow = w;
                if (w != null) try { pacer = new WinVblankPacer(w); } catch (Throwable ignore) {}
            }
            WinVblankPacer pc = pacer;
            // When the VBlank wait succeeds, the deadline is reset to now, so a later fallback
            // counts from this frame.
            if (pc != null && pc.waitForRefresh()) return System.nanoTime();
        }
        long interval = 1_000_000_000L / (FIXED_FPS > 0 ? FIXED_FPS : displayHz());
        next += interval;
        long behind = System.nanoTime() - next;
        // If more than four intervals behind, for example after a long stall, the schedule jumps
        // to now instead of rendering a burst of back-to-back frames.
        if (behind > interval * 4) next = System.nanoTime();   // far behind: resync, don't burst-catch-up
        else parkUntil(next);
        return next;
    }

    /** Display refresh rate, re-sampled every 120 frames; unknown → 60. */
    private int displayHz() {
        // The counter starts at 119 so the first call samples at once.
        if (++sinceRefreshCheck >= 120) {
            sinceRefreshCheck = 0;
            try {
                GraphicsConfiguration gc = getGraphicsConfiguration();
                int hz = gc == null ? 0 : gc.getDevice().getDisplayMode().getRefreshRate();
                // Rates outside 30–360 Hz, including the 0 reported for unknown, fall back to 60.
                refreshHz = hz >= 30 && hz <= 360 ? hz : 60;  // 0 = unknown → 60
            } catch (Throwable t) { refreshHz = 60; }
        }
        return refreshHz;
    }

    /** Hybrid wait: park until ~2 ms before the deadline, then spin the tail. */
    private void parkUntil(long deadlineNs) {
        while (running && !Thread.currentThread().isInterrupted()) {
            long left = deadlineNs - System.nanoTime();
            if (left <= 0) return;
            // Parking stops 2 ms short because parkNanos can oversleep; the last stretch spins to
            // hit the deadline.
            if (left > 2_000_000L) LockSupport.parkNanos(left - 2_000_000L);
            else Thread.onSpinWait();
        }
    }

    // --- paint (pure software, own canvas) ---

    /** Composes one frame at the current component size and device scale;
     *  null while the component has no size. */
    private BufferedImage compose() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return null;
        // Paint at device resolution.
        double scale = deviceScale();
        int wd = Math.max(1, (int) Math.ceil(w * scale));
        int hd = Math.max(1, (int) Math.ceil(h * scale));
        // Two buffers are alternated so that compose never writes into the image paintComponent
        // may be drawing on the EDT. Each buffer is resized on its own turn.
        BufferedImage img = canvasFlip ? canvas : canvas2;
        if (img == null || img.getWidth() != wd || img.getHeight() != hd) {
            img = new BufferedImage(wd, hd, BufferedImage.TYPE_INT_RGB);
            if (canvasFlip) canvas = img; else canvas2 = img;
        }
        canvasFlip = !canvasFlip;
        // The scratch peak arrays are grown to the ring capacity (wd + 8) so a batch read of any
        // run fits.
        if (peakMin.length < wd + 8) { peakMin = new short[wd + 8]; peakMax = new short[wd + 8]; }
        SkinTheme sk = SkinTheme.get();
        Graphics2D g  = img.createGraphics();   // logical px
        Graphics2D gd = img.createGraphics();   // device px
        try {
            // g draws in logical pixels, scaled up to the device buffer; gd stays unscaled for the
            // 1:1 ring blits.
            g.scale((double) wd / w, (double) hd / h);
            // Dark spacer bands: top, between the lanes, and below.
            int laneH0 = laneHeight(h);
            g.setColor(sk.panelBgDark);
            g.fillRect(0, 0, w, 4);
            g.fillRect(0, INSET + laneH0 - 1, w, LANE_GAP + 2);
            int bot0 = INSET + laneH0 * 2 + LANE_GAP;
            g.fillRect(0, bot0 - 1, w, Math.max(1, h - bot0 + 1));
            int laneH = laneHeight(h);
            g.setFont(badgeFont(laneH));
            drawLane(g, gd, sk, mixer == null ? null : mixer.a(), gridA, laneA, "A", INSET,                      w, laneH, scale);
            drawLane(g, gd, sk, mixer == null ? null : mixer.b(), gridB, laneB, "B", INSET + laneH + LANE_GAP,   w, laneH, scale);
            // Centre playhead across both lanes.
            int cx = w / 2;
            g.setColor(sk.waveformPlayhead);
            g.drawLine(cx, INSET, cx, INSET + laneH * 2 + LANE_GAP);
        } finally {
            g.dispose();
            gd.dispose();
        }
        return img;
    }

    /** Device scale of the canvas paint, re-sampled every 120 frames. Override:
     *  {@code -Dqup.wavestrip.scale=1} forces a logical-resolution buffer,
     *  {@code device} keeps the device resolution even at scale ≥ 2 (which the
     *  default {@code auto} drops to 1). */
    private double scaleCache = 1;
    private int scaleCheck = 119;
    private double deviceScale() {
        if (++scaleCheck >= 120) {
            scaleCheck = 0;
            try {
                GraphicsConfiguration gc = getGraphicsConfiguration();
                double sc = gc == null ? 1 : gc.getDefaultTransform().getScaleX();
                sc = sc > 0.5 && sc < 8 ? sc : 1;
                screenScale = sc;   // the real screen scale, before the override
                if ("1".equals(SCALE_MODE)) sc = 1;
                else if (!"device".equals(SCALE_MODE)
                        && sc >= 2.0) sc = 1;
                scaleCache = sc;
            } catch (Throwable t) { scaleCache = 1; }
        }
        return scaleCache;
    }
    private static final String SCALE_MODE = System.getProperty("qup.wavestrip.scale", "auto");
    /** Measured screen scale, regardless of the paint override. */
    private volatile double screenScale = 1;

    /** Deck-letter label font, cached per size (frame-thread only). */
    private Font badgeFont(int laneH) {
        // The badge size is limited to 9–14 pt, which stays within the 15-slot font cache.
        int pt = Math.max(9, Math.min(14, laneH / 5));
        Font f = badgeFonts[pt];
        if (f == null) f = badgeFonts[pt] = new Font(Font.SANS_SERIF, Font.BOLD, pt);
        return f;
    }
    private final Font[] badgeFonts = new Font[15];

    // --- drag-to-seek / scratch gesture (drag = grab & scrub; wheel = zoom) --
    private Deck   gestureDeck;        // lane grabbed on press (null = no drag)
    private double gestureAnchorSec;   // deck position at press
    private int    gestureAnchorX;
    private boolean gestureWasPlaying; // release resumes only if it was rolling
    private volatile boolean gestureScratching;  // grab() granted scratch control

    /** Motion samples kept for velocity estimation. */
    private static final int VEL_SAMPLES = 8;

    /** Height of each lane: the strip minus insets and gap, split in two,
     *  never below 12 px. */
    private int laneHeight(int h) {
        return Math.max(12, (h - 2 * INSET - LANE_GAP) / 2);
    }

    /** Draws one lane at logical row {@code y}: background, waveform, loop
     *  region, beat markers and the deck label. */
    private void drawLane(Graphics2D g, Graphics2D gd, SkinTheme sk, Deck deck, GridCache gc, Lane lane, String label,
                          int y, int w, int laneH, double scale) {
        PeakPyramid pw = deck == null ? null : deck.waveform();
        if (pw == null || pw.sampleRate() <= 0f) {
            g.setColor(sk.waveformBg);
            g.fillRect(0, y, w, laneH);
        }
        if (deck == null) return;
        int mid = y + laneH / 2, cx = w / 2;
        PeakPyramid p = deck.waveform();
        double posSec = Math.max(0.0, deck.player().getCurrentTime() / 1000.0);
        if (p == null) {
            g.setColor(sk.textDim);
            g.drawString(deck.loadedPath() == null ? "DECK " + label + " — empty"
                    : "DECK " + label + " — no waveform (over the buffer cap)", 16, mid + 4);
        } else {
            float sr = p.sampleRate();
            if (sr > 0f) {
                drawWaveform(g, gd, sk, lane, p, sr, posSec, y, w, laneH, scale);
            }
        }
        // Loop region: inverted via XOR over the loop's In/Out.
        drawLoopRegion(g, deck, posSec, y, w, laneH);
        long tM = System.nanoTime();
        drawBeatMarkers(g, sk, deck, gc, posSec, y, w, laneH, scale);
        profMarks += System.nanoTime() - tM;
        g.setColor(sk.textPrimary);
        g.drawString(label, 4, y + g.getFontMetrics().getAscent() + 1);
    }

    /** XOR-inverts the active loop's span in this lane (at least 2 px wide). */
    private void drawLoopRegion(Graphics2D g, Deck deck, double posSec, int y, int w, int laneH) {
        if (deck == null || !deck.player().isLooping()) return;
        float sr = deck.player().getPlaybackSampleRate();
        long in = deck.player().loopInFrames(), out = deck.player().loopOutFrames();
        if (sr <= 0f || in < 0 || out <= in) return;
        double view = viewSeconds();
        double leftSec = posSec - view / 2.0;
        double inSec = in / sr, outSec = out / sr;
        // Floor for the in-point and ceil for the out-point widen the span, so a loop never
        // renders narrower than its true extent.
        int x0 = (int) Math.floor((inSec  - leftSec) / view * w);
        int x1 = (int) Math.ceil ((outSec - leftSec) / view * w);
        if (x1 <= 0 || x0 >= w) return;       // entirely off-screen
        x0 = Math.max(0, x0); x1 = Math.min(w, x1);
        if (x1 - x0 < 2) x1 = Math.min(w, x0 + 2);   // never vanishes at long views
        // The XOR fill inverts whatever is already drawn. Applying it twice would cancel it, so it
        // is drawn exactly once per frame.
        g.setXORMode(java.awt.Color.WHITE);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(x0, y, x1 - x0, laneH);
        g.setPaintMode();
    }

    private void drawWaveform(Graphics2D g, Graphics2D gd, SkinTheme sk, Lane lane, PeakPyramid p, float sr,
                              double posSec, int y, int w, int laneH, double scale) {
        int wd  = Math.max(1, (int) Math.ceil(w * scale));   // device canvas width
        // Source frames per device column. For example, 8 s at 48000 Hz over 1200 device columns
        // gives 320 frames per column. Any zoom or resize changes it and so rebuilds the ring.
        double fpc   = viewSeconds() * sr / wd;        // source frames per device column
        int hDev     = Math.max(4, (int) Math.round(laneH * scale));
        long covered = p.coveredFrames();
        float gain   = gainFor(lane, p);
        // Left of the playhead uses the unplayed colour, right the played one.
        prepareRing(lane, p, wd + 8, hDev, fpc, gain, sk.waveformUnplayed, sk.waveformPlayed, sk.waveformBg);   // invalidates + clears on any visual-input change
        // leftCol is the fractional column at the left edge of the view, measured from column 0 at
        // track start, so a column's number stays stable while the track scrolls.
        double leftCol = posSec * sr / fpc - wd / 2.0;
        // Two columns of slack on the left and a few on the right keep the bilinear and rounded
        // blits from exposing uncached slots at the edges.
        long k0 = (long) Math.floor(leftCol) - 2;        // 2-col slack on the left
        long k1 = k0 + wd + 5;
        long tA = System.nanoTime();
        fillColumns(lane, p, k0, k1, covered);
        long tB = System.nanoTime();
        profFill += tB - tA;
        // Blit in device px: each ring is drawn twice, cap columns apart, so the
        // wrap-around is covered; the left half comes from the left ring, the
        // right half from the right ring.
        int yDev = (int) Math.round(y * scale);
        int cxDev = (int) Math.round(w / 2 * scale);
        int cap = lane.cap;
        // floorMod keeps the slot non-negative for negative k0; k0 - slot0 is then a multiple of
        // cap, so drawing the ring at that offset puts every column at its own slot.
        long slot0 = Math.floorMod(k0, (long) cap);
        // xDev is the device x of slot 0 of the ring copy holding k0, fractional when the playhead
        // falls between columns. The second copy, cap further right, covers the columns that
        // wrapped to low slots.
        double xDev = (k0 - slot0) - leftCol;
        // At low scales, place the ring at sub-pixel offsets with bilinear filtering.
        boolean subPixel = scale < 1.25 && screenScale < 1.25;
        if (subPixel)
            gd.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int xi = (int) Math.round(xDev);
        for (int side = 0; side < 2; side++) {
            BufferedImage ring = side == 0 ? lane.left : lane.right;
            if (side == 0)           // left of centre-line
                gd.setClip(0,     yDev, cxDev, hDev);
            else                     // right of centre-line
                gd.setClip(cxDev, yDev, wd - cxDev, hDev);
            for (int copy = 0; copy < 2; copy++) {
                if (subPixel) {
                    blit.setToTranslation(xDev + copy * (double) cap, yDev);
                    gd.drawImage(ring, blit, null);
                } else {
                    gd.drawImage(ring, xi + copy * cap, yDev, null);
                }
            }
        }
        gd.setClip(null);
        profBlit += System.nanoTime() - tB;
        // Past the decoded end: one edge mark.
        double view = viewSeconds();
        double leftFrame = (posSec - view / 2.0) * sr;
        double rightFrame = leftFrame + view * sr;
        if (covered < rightFrame) {
            // Logical x of the last decoded frame. It is drawn only when it lands inside the lane.
            int xEnd = (int) ((covered - leftFrame) / (view * sr) * w);
            if (xEnd >= 0 && xEnd < w) {
                g.setColor(sk.textDim);
                g.drawLine(xEnd, y + 1, xEnd, y + laneH - 2);
            }
        }
    }

    /** Normalising gain from the sealed pyramid's top-level peak, computed once
     *  per pyramid; 1 while normalising is off or the pyramid is not sealed. */
    private float gainFor(Lane lane, PeakPyramid p) {
        if (!normalise) return 1f;
        // A new pyramid resets the cached gain. A stored 0 means the gain is not yet computed, so
        // an unsealed pyramid is checked again on each call.
        if (lane.gainPyramid != p) { lane.gainPyramid = p; lane.sealedGain = 0f; }
        if (lane.sealedGain == 0f && p.isSealed()) {
            // peak starts at 1 so that an all-silent pyramid cannot divide by zero.
            int top = p.levels() - 1, peak = 1;
            int n = p.bucketCount(top);
            for (int b = 0; b < n; b++)
                peak = Math.max(peak, Math.max(Math.abs(p.min(top, b)), Math.abs(p.max(top, b))));
            // The gain is clamped to the range 1 to MAX_GAIN, so it never attenuates. For example,
            // a peak of 16384 gives 0.9 × 32768 / 16384 = 1.8.
            lane.sealedGain = Math.max(1f, Math.min(MAX_GAIN, NORMALISE_TO * 32768f / peak));
        }
        return lane.sealedGain == 0f ? 1f : lane.sealedGain;
    }

    /** Rebuild (or just clear) the lane ring when any visual input changed. */
    private void prepareRing(Lane lane, Object pyramid, int cap, int hDev, double fpc, float gain,
                             Color cl, Color cr, Color bg) {
        // Colours are compared by reference; a skin change that hands out new Color objects clears
        // the ring even if the values are equal.
        boolean same = lane.left != null && lane.cap == cap && lane.hDev == hDev
                && lane.fpc == fpc && lane.gain == gain && lane.pyramid == pyramid
                && lane.cLeft == cl && lane.cRight == cr && lane.bg == bg;
        if (same) return;                                 // reuse — all slots still valid
        // The bitmaps are reallocated only when the size changes. A change of zoom, gain, pyramid
        // or colour reuses them and only clears them.
        if (lane.left == null || lane.cap != cap || lane.hDev != hDev) {
            if (lane.gl != null) { lane.gl.dispose(); lane.gr.dispose(); }
            lane.left  = new BufferedImage(cap, hDev, BufferedImage.TYPE_INT_RGB);
            lane.right = new BufferedImage(cap, hDev, BufferedImage.TYPE_INT_RGB);
            lane.gl = lane.left.createGraphics();
            lane.gr = lane.right.createGraphics();
            lane.ringK = new long[cap];
        }
        // Long.MIN_VALUE can never equal a real column number, so every slot reads as empty after
        // this.
        java.util.Arrays.fill(lane.ringK, Long.MIN_VALUE);
        lane.gl.setColor(bg);                              // clear the whole ring
        lane.gl.fillRect(0, 0, cap, hDev);
        lane.gr.setColor(bg);
        lane.gr.fillRect(0, 0, cap, hDev);
        lane.bg = bg; lane.cap = cap; lane.hDev = hDev; lane.fpc = fpc;
        lane.gain = gain; lane.pyramid = pyramid; lane.cLeft = cl; lane.cRight = cr;
    }

    /** Paint the unfilled runs inside [k0,k1): one batch peaks() read per
     *  contiguous run, then per column clear the slot and draw the bar on both
     *  rings, and mark the slot — unless the column's data is still incomplete,
     *  so a later frame fills it again. */
    private void fillColumns(Lane lane, PeakPyramid p, long k0, long k1, long covered) {
        int cap = lane.cap, hDev = lane.hDev;
        double fpc = lane.fpc;
        int mid  = hDev / 2, half = Math.max(1, hDev / 2 - 2);
        long k = k0;
        while (k < k1) {
            // A slot counts as cached only when it holds exactly this column number; a slot left
            // at Long.MIN_VALUE or holding a column cap away is repainted, which is what lets the
            // ring scroll without a full clear.
            if (lane.ringK[(int) Math.floorMod(k, (long) cap)] == k) { k++; continue; }   // filled & cached
            long run0 = k;
            while (k < k1 && lane.ringK[(int) Math.floorMod(k, (long) cap)] != k) k++;
            long run1 = k;
            long a0 = Math.max(run0, 0);
            // Columns from a1 on lie past the decoded audio and get a cleared slot but no bar.
            // With covered = 48000 and fpc = 100, a1 is at most 480.
            long a1 = Math.min(run1, (long) Math.floor(covered / fpc));            // columns < a1 are decoded
            int got = 0;
            if (a1 > a0)
                got = p.peaks((long) Math.floor(a0 * fpc), (long) Math.floor(a1 * fpc),
                              (int) (a1 - a0), peakMin, peakMax);
            for (long c = run0; c < run1; c++) {
                int slot = (int) Math.floorMod(c, (long) cap);
                lane.gl.setColor(lane.bg);     lane.gl.fillRect(slot, 0, 1, hDev);
                lane.gr.setColor(lane.bg);     lane.gr.fillRect(slot, 0, 1, hDev);
                // idx is an offset from a0, not from run0, so columns left of zero come out
                // negative and fail the audio test below.
                int idx = (int) (c - a0);
                boolean audio = c >= a0 && c < a1 && idx < got;
                if (audio) {                   // decoded audio: draw the min/max bar
                    int top = mid - (int) (peakMax[idx] * lane.gain / 32768.0 * half);
                    int bot = mid - (int) (peakMin[idx] * lane.gain / 32768.0 * half);
                    if (bot < top) { int t = top; top = bot; bot = t; }
                    top = Math.max(0, top); bot = Math.min(hDev - 1, bot);
                    lane.gl.setColor(lane.cLeft);  lane.gl.fillRect(slot, top, 1, bot - top + 1);
                    lane.gr.setColor(lane.cRight); lane.gr.fillRect(slot, top, 1, bot - top + 1);
                }
                // A column whose source span runs past the covered frames is drawn but left
                // unmarked, so it is repainted once more audio decodes. Columns below zero are
                // always marked, since they never gain data.
                if (c >= 0 && (c + 1) * fpc > covered) { /* incomplete: stays unmarked */ }
                else lane.ringK[slot] = c;     // data-complete → cached
            }
        }
    }

    private static int clampX(int x, int w) { return Math.max(0, Math.min(w, x)); }

    /** Column x of time {@code t} inside the [posSec ± VIEW_SECONDS/2] view. */
    static int xForTime(double t, double posSec, int w) {
        // This uses the fixed VIEW_SECONDS, not the current zoom, so it matches the drawn view
        // only at the default zoom.
        return (int) Math.round((t - (posSec - VIEW_SECONDS / 2.0)) / VIEW_SECONDS * w);
    }
    /** Inverse of {@link #xForTime}. */
    static double timeForX(int x, double posSec, int w) {
        return (posSec - VIEW_SECONDS / 2.0) + (double) x / w * VIEW_SECONDS;
    }

    /** Beat ticks over the view, derived every frame from the current cursor
     *  and the cached grid. Downbeats (every 4th) get longer ticks in
     *  textActive; other beats get short ticks in textDim. The grid is
     *  re-fetched on a path change, and while unusable at most every
     *  GRID_REPOLL_NS. */
    private void drawBeatMarkers(Graphics2D g, SkinTheme sk, Deck deck, GridCache gc,
                                  double posSec, int y, int w, int laneH, double scale) {
        String path = deck.analysisPath() != null ? deck.analysisPath() : deck.loadedPath();
        if (path == null) { gc.path = null; gc.grid = null; return; }        // empty deck
        boolean pathChanged = !path.equals(gc.path);
        // An unusable grid on an unchanged path is refetched at most every GRID_REPOLL_NS, so
        // analysis still in progress is picked up without a fetch every frame.
        boolean stillUnusable = !pathChanged && (gc.grid == null || !gc.grid.usable());
        long now = System.nanoTime();
        if (pathChanged || (stillUnusable && now - gc.lastPollNs >= GRID_REPOLL_NS)) {
            gc.grid = Sync.gridOf(deck);
            gc.path = path; gc.lastPollNs = now;
        }
        Sync.Grid grid = gc.grid;
        if (grid == null || !grid.usable()) return;
        double period = 60.0 / grid.bpm;
        double view = viewSeconds();
        double left = posSec - view / 2.0, right = left + view;   // the view window
        long first = (long) Math.floor((left - grid.offsetSec) / period);
        long last  = (long) Math.ceil ((right - grid.offsetSec) / period);
        // More than 4096 beats in the view, as from a near-zero period, skips the markers for this
        // frame.
        if (last - first > 4096) return;   // pathological bpm: refuse the loop
        for (long b = first; b <= last; b++) {
            double t = grid.offsetSec + b * period;
            if (t < 0) continue;
            // Draw only what lies inside the view.
            if (t < left || t > right) continue;
            double x = (t - left) / view * w;          // logical px of the beat line
            if (x < 0 || x >= w) continue;
            // The double modulo keeps negative beat indices on the same 4-beat phase.
            boolean downbeat = ((b % 4) + 4) % 4 == 0;
            g.setColor(downbeat ? sk.textActive : sk.textDim);
            int tick = downbeat ? laneH / 3 : laneH / 6;
            // Offset by half a device pixel so the line lands on a pixel centre.
            double xc = x + 0.5 / scale;
            line.setLine(xc, y + 1, xc, y + 1 + tick);   // top tick
            g.draw(line);
            line.setLine(xc, y + laneH - 2 - tick, xc, y + laneH - 2);   // bottom tick
            g.draw(line);
        }
    }

    /** Test hooks: the cached grid and its path per deck. */
    Sync.Grid cachedGrid(Deck.Id id) { var gc = id == Deck.Id.A ? gridA : gridB; return gc.grid; }
    String cachedGridPath(Deck.Id id) { return (id == Deck.Id.A ? gridA : gridB).path; }

    // --- drag physics: (t,x) samples of the motion since press ------------------
    private final long[] velT = new long[VEL_SAMPLES];
    private final int[]  velX = new int[VEL_SAMPLES];
    private int velCount;
    private volatile double dragVelocityFps;    // recent motion, frames/sec (signed)
    private volatile double releaseVelocityFps; // captured at mouse release
    /** Scrub velocity in track frames/sec (positive = forward), estimated over
     *  the samples of the last ~80 ms; 0 with fewer than two samples or when
     *  the last motion is more than 120 ms old. */
    public double dragVelocityFramesPerSec() { return dragVelocityFps; }
    /** Velocity measured at the moment of release; stays valid after the
     *  gesture state clears. */
    public double releaseVelocityFramesPerSec() { return releaseVelocityFps; }
    /** Release velocity as a ratio of natural speed (signed) for
     *  {@code Deck.releaseScratch}; NaN when no sample rate is known. */
    public double releaseVelocityRatio() {
        float sr = gestureSampleRate;
        if (sr <= 0f) sr = sampleRateOf(mixer == null ? null : mixer.a());
        return sr > 0f ? releaseVelocityFps / sr : Double.NaN;
    }
    /** Sample rate of the grabbed deck at press time (0 = unknown). */
    private volatile float gestureSampleRate;

    private static float sampleRateOf(Deck d) {
        PeakPyramid p = d == null ? null : d.waveform();
        return p == null ? 0f : p.sampleRate();
    }

    /** Test hook: the deck the live gesture owns (null between presses). */
    public Deck grabbedDeck() { return gestureDeck; }

    /** Press grabs the lane's deck (scratching if {@code grab()} succeeds,
     *  otherwise pausing and seeking), drag moves the track under the hand,
     *  release hands the release velocity to the deck or resumes playback. */
    private void installSeek() {
        var m = new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                Deck d = deckAt(e.getY());
                if (d == null || d.loadedPath() == null) { gestureDeck = null; return; }
                gestureDeck = d;
                gestureAnchorX = e.getX();
                gestureAnchorSec = Math.max(0.0, d.player().getCurrentTime() / 1000.0);
                // A paused deck counts as not playing, so release only resumes a deck that was
                // rolling at press time.
                gestureWasPlaying = d.player().isPlaying() && !d.player().isPaused();
                gestureSampleRate = sampleRateOf(d);
                velCount = 0; dragVelocityFps = 0;
                sampleVelocity(e);
                // Scratch if the deck grants it; otherwise pause and seek.
                gestureScratching = d.grab();
                // Without scratch control, a playing deck is paused so that seeking while dragging
                // does not fight playback.
                if (!gestureScratching && gestureWasPlaying) d.pause();
            }
            @Override public void mouseDragged(java.awt.event.MouseEvent e) {
                Deck d = gestureDeck;
                if (d == null) return;
                sampleVelocity(e);
                if (gestureScratching) {
                    d.scratchTo(handSeconds(e.getX()), dragVelocityRatio());
                } else {
                    moveTrackUnderHand(d, e.getX());
                }
            }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                Deck d = gestureDeck;
                if (d == null) return;
                sampleVelocity(e);                  // final sample
                long now = e.getWhen() > 0 ? e.getWhen() : System.currentTimeMillis();
                if (gestureScratching) {
                    d.scratchTo(handSeconds(e.getX()), dragVelocityRatio());
                    releaseVelocityFps = measureVelocity(now);
                    d.releaseScratch(releaseVelocityRatio());
                } else {
                    moveTrackUnderHand(d, e.getX());
                    releaseVelocityFps = measureVelocity(now);
                    if (gestureWasPlaying) d.resume();
                }
                dragVelocityFps = 0;
                gestureScratching = false;
                gestureDeck = null;
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    /** Track time under the pointer, relative to the press anchor; clamped at 0. */
    private double handSeconds(int x) {
        int w = getWidth();
        if (w <= 0) return gestureAnchorSec;
        // Dragging right moves time backward: with an 8 s view over 800 px, +100 px gives the
        // anchor minus 1 s.
        return Math.max(0.0, gestureAnchorSec - (x - gestureAnchorX) * viewSeconds() / w);
    }
    /** Drag velocity as a ratio of natural speed; 0 when the sample rate is unknown. */
    private double dragVelocityRatio() {
        return gestureSampleRate > 0f ? dragVelocityFps / gestureSampleRate : 0d;
    }
    /** Seek so the pressed point stays under the hand. */
    private void moveTrackUnderHand(Deck d, int x) {
        int w = getWidth();
        if (w <= 0) return;
        double target = gestureAnchorSec - (x - gestureAnchorX) * viewSeconds() / w;
        d.seekToSeconds(Math.max(0.0, target));
    }

    /** Append a motion sample, using the wall clock if the event carries no
     *  timestamp; when full, the oldest sample is dropped. */
    private void sampleVelocity(java.awt.event.MouseEvent e) {
        long t = e.getWhen() > 0 ? e.getWhen() : System.currentTimeMillis();
        if (velCount == VEL_SAMPLES) {           // full — shift out the oldest
            System.arraycopy(velT, 1, velT, 0, VEL_SAMPLES - 1);
            System.arraycopy(velX, 1, velX, 0, VEL_SAMPLES - 1);
            velCount--;
        }
        velT[velCount] = t; velX[velCount] = e.getX(); velCount++;
        dragVelocityFps = measureVelocity(t);
    }

    /** Velocity over the samples within ~80 ms of the last one, converted to
     *  track frames/sec; 0 if the last sample is more than 120 ms before
     *  {@code now}. */
    private double measureVelocity(long now) {
        if (velCount < 2) return 0;
        final long WINDOW_MS = 80, STALE_MS = 120;
        if (now - velT[velCount - 1] > STALE_MS) return 0;
        int i = velCount - 1;
        while (i > 0 && velT[velCount - 1] - velT[i - 1] < WINDOW_MS) i--;
        long dt = velT[velCount - 1] - velT[i];
        if (dt <= 0) return 0;          // duplicate timestamps: no estimate
        double pxPerSec = (velX[velCount - 1] - velX[i]) * 1000.0 / dt;
        // Converted through the current view: with 8 s over 800 px at 48000 Hz, 1 px is 480
        // frames.
        return -pxPerSec * framesPerPixel();           // drag right (+px) = rewind = negative
    }

    /** Track frames per screen pixel: the visible seconds across the panel
     *  width times the grabbed deck's (or deck A's) sample rate. */
    private double framesPerPixel() {
        int w = getWidth();
        if (w <= 0 || mixer == null) return 0;
        Deck d = gestureDeck != null ? gestureDeck : mixer.a();
        PeakPyramid p = d == null ? null : d.waveform();
        float sr = p == null ? 0f : p.sampleRate();
        return sr > 0f ? viewSeconds() * sr / w : 0;
    }

    /** The deck whose lane contains panel row {@code y}: A above the end of the
     *  top lane, B otherwise. */
    public Deck deckAt(int y) {
        if (mixer == null) return null;
        int laneH = laneHeight(getHeight());
        // Rows in the top inset and the gap are counted as deck A only up to the end of the top
        // lane; everything below, including the gap, belongs to B.
        return (y < INSET + laneH) ? mixer.a() : mixer.b();
    }

    /** Paints the last composed frame. */
    @Override protected void paintComponent(Graphics g) {
        BufferedImage img = shown;
        if (img == null) { super.paintComponent(g); return; }
        if (g instanceof Graphics2D g2) {
            // The buffer is device-res: when the transform matches it, draw it
            // 1:1 at a pixel-snapped origin instead of rescaling.
            AffineTransform t = g2.getTransform();
            // The buffer is drawn 1:1 only for an unsheared transform whose scale matches the
            // buffer to within 1.5 px; otherwise it is stretched to the component.
            if (t.getShearX() == 0 && t.getShearY() == 0
                    && Math.abs(t.getScaleX() * getWidth()  - img.getWidth())  < 1.5
                    && Math.abs(t.getScaleY() * getHeight() - img.getHeight()) < 1.5) {
                // The origin is rounded to whole device pixels so the 1:1 blit is not resampled.
                devTx.setToTranslation(Math.round(t.getTranslateX()), Math.round(t.getTranslateY()));
                g2.setTransform(devTx);
                g2.drawImage(img, 0, 0, null);
                g2.setTransform(t);
                return;
            }
        }
        g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
    }
}

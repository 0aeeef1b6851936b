package FensaLix.CDG.Player.gl;

import DrabeRel.Gl.GlLayer;

import FensaLix.CDG.DisplayPanel.ImagePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * GPU-drawn CD+G / still / motion video as a {@link GlLayer}. Several sources
 * share one content texture:
 * <ul>
 *   <li><b>CD+G</b> — the {@link ImagePanel}'s indexed raster, expanded through
 *       its palette and uploaded as ARGB8 only when the raster generation moved,</li>
 *   <li><b>stills</b> — pushed via {@link #showStill}, and</li>
 *   <li><b>motion video</b> — fed per decoded frame via {@link #offerVideo} and
 *       matched to the playback clock by pts in {@code draw}.</li>
 * </ul>
 *
 * <p>Behind keyed content (CD+G or an overlay) an optional backdrop can be drawn:
 * a frame center-cropped to a 25:18 output aspect, then dimmed with a black fill.
 */
public final class SingerPictureLayer implements GlLayer {
    private static final int CDG_W = 300;
    private static final int CDG_H = 216;

    /**
     * One pooled picture. 24-bit BGR sources fill {@code bytes}; everything else
     * fills {@code ints} as packed ARGB. {@code isInt} says which buffer holds
     * the current pixels.
     */
    private static final class Pic {
        int w, h;
        boolean isInt;
        /** Raw 24-bit BGR bytes. */
        byte[] bytes;
        /** Packed ARGB ints. */
        int[] ints;
        long ptsUs;
    }

    private enum Mode { NONE, CDG, STILL, VIDEO, OVERLAY }

    /** How the backdrop behind keyed content (CDG/overlay text) is drawn. */
    public enum Background {
        /** No backdrop. */
        NONE,
        /** A {@link #offerBackgroundFrame}/{@link #offerBackgroundTimed} image. */
        FRAME,
        /** A black fill drawn in GL at the dim alpha. */
        GL_DRAWN
    }

    private final Object lock = new Object();

    private volatile Mode mode = Mode.NONE;
    private volatile ImagePanel cdgPanel;
    /** CDG dirty-flag gate: re-expand only when the panel's raster generation
     *  moved, the fetched image swapped, or the texture doesn't hold it yet. */
    private long cdgUploadedGen = -1;
    private BufferedImage cdgUploadedImg;
    /** CDG expanded to packed ARGB. */
    private final int[] cdgArgb = new int[CDG_W * CDG_H];
    private final int[] palette = new int[16];

    // ---- Pooled pictures ----------------------------------------------------
    // free = reusable buffers, queue = decoded video frames,
    // still = latest pushed still, shown = current draw source.
    private static final int QUEUE_MAX = 6;
    private final ArrayDeque<Pic> free = new ArrayDeque<>();
    private final ArrayDeque<Pic> queue = new ArrayDeque<>();
    private Pic still;
    private long stillVersion;

    // ---- Background -----------------------------------------------------------
    private volatile Background background = Background.NONE;
    private volatile DoubleSupplier bgDim;
    private volatile IntSupplier cdgTransparent;
    /** Current backdrop frame and the producer's spare buffer. */
    private Pic bgPic, bgSpare;
    private long bgVersion;
    /** Current overlay image. */
    private Pic ovPic;
    private long ovVersion;
    /** Timed frame queue (only populated when a clock is set). */
    private final ArrayDeque<Pic> bgQueue = new ArrayDeque<>();
    private final ArrayDeque<Pic> bgFree = new ArrayDeque<>();
    /** Playout clock for the backdrop; null when frames are shown as they arrive. */
    private volatile LongSupplier bgClockUs;
    /** The backdrop's own 1/64-smoothed playout position. */
    private double bgPosUs;
    private boolean bgPosValid;
    /** Backdrop frames actually picked for display. */
    private volatile long bgFramesShown;
    /** Pts of the last picked backdrop frame. */
    private volatile long lastBgPts = Long.MIN_VALUE;

    /** Backdrop frames actually picked for display. */
    public long bgFramesShown() { return bgFramesShown; }
    private Pic shown;
    private long shownStillVersion = -1;

    // ---- GL resources (draw-thread) -----------------------------------------
    private int program, vao, vbo, uTexLoc, uUvLoc, uModeLoc, uColorLoc;
    /** The texture shared by CDG, still and video. */
    private int tex;
    /** Backdrop texture (FRAME mode). */
    private int bgTex;
    /** Overlay texture. */
    private int ovTex;
    private int bgTexW = -1, bgTexH = -1;
    private int ovTexW = -1, ovTexH = -1;
    private long bgUploaded = -1, ovUploaded = -1;
    private int bgW, bgH;
    /** Keying state of what {@link #tex} currently holds. */
    private boolean cdgUploadedKeyed;
    private int cdgUploadedKey = -1;

    private int texW = -1, texH = -1;
    private boolean texIsInt;
    /** GL context generation this GL build belongs to. */
    private int builtGeneration = -1;
    private boolean hasPicture;

    /** Reusable upload buffers: byte = BGR frames, int = ARGB. */
    private ByteBuffer byteUpload;
    private IntBuffer intUpload;

    // ---- Video pts cadence ----------------------------------------------------
    private long lastDrawNs;
    private long drawIntervalNs;
    /** Measured refresh interval (µs), smoothed 1/16 from the draw cadence.
     *  Starts at 60Hz. */
    private double refreshUs = 16667;
    /** Smoothed video playback position (µs) used to pick frames. */
    private double videoPosUs;
    private boolean videoPosValid;
    private static final long VIDEO_POS_SNAP_US = 50_000;
    /** Fraction (1/64) of the clock error corrected per draw. */
    private static final int VIDEO_POS_DIV = 64;
    private volatile long videoFramesShown;
    private volatile long videoFramesDropped;
    private volatile long uploads;
    private volatile long lastShownPts = Long.MIN_VALUE;

    /** Pts of the last shown video frame. */
    public long lastShownPts() { return lastShownPts; }
    /** The measured refresh interval (µs). */
    public double refreshUs() { return refreshUs; }

    /** Optional cadence log: draw() appends (nanoTime, shown pts) per draw while armed. */
    private volatile long[] logNs, logPts;
    private volatile int logCount;

    private static final String VERT = "#version 330\n"
            + "layout(location = 0) in vec2 aPos;\n"
            + "out vec2 vUv;\n"
            + "uniform vec4 uUv;\n" // xy = offset into the texture, zw = scale — lets the backdrop be center-cropped
            + "void main() {\n"
            + "    vec2 base = vec2(aPos.x * 0.5 + 0.5, 0.5 - aPos.y * 0.5);\n"
            + "    vUv = uUv.xy + base * uUv.zw;\n"
            + "    gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "}\n";
    private static final String FRAG = "#version 330\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform int uMode;\n" // 0 = opaque · 1 = texture with its alpha · 2 = solid uColor
            + "uniform vec4 uColor;\n"
            + "out vec4 fragColor;\n"
            + "void main() {\n"
            + "    if (uMode == 2) { fragColor = uColor; return; }\n"
            + "    vec4 c = texture(uTex, vUv);\n"
            + "    fragColor = (uMode == 1) ? c : vec4(c.rgb, 1.0);\n"
            + "}\n";

    /** Arm the cadence log for n draws (read back via {@link #stopCadenceLog}). */
    public void startCadenceLog(int n) {
        logCount = 0;
        logPts = new long[n];
        logNs = new long[n];
    }

    /** Disarm and return {draw times (ns), shown pts} arrays, trimmed. */
    public long[][] stopCadenceLog() {
        long[] ns = logNs, pts = logPts;
        int c = logCount;
        logNs = null;
        logPts = null;
        if (ns == null) return new long[][] { {}, {} };
        return new long[][] { Arrays.copyOf(ns, c),
                Arrays.copyOf(pts, c) };
    }
    public long videoFramesShown() { return videoFramesShown; }
    public long videoFramesDropped() { return videoFramesDropped; }
    public long uploads() { return uploads; }

    /** Which source owns the draw. */
    public String mode() { return mode.name(); }

    // ---- Producer API ----------------------------------------------------------

    /** Draw CD+G from the panel's raster; it is re-packed only when it changes. */
    public void showCdg(ImagePanel panel) {
        cdgPanel = panel;
        mode = Mode.CDG;
    }

    /** Configure the backdrop. Frames are fed afterwards via
     *  {@link #offerBackgroundFrame} or {@link #offerBackgroundTimed}. */
    public void setBackground(Background kind, DoubleSupplier dim,
                              IntSupplier transparentIndex) {
        this.bgDim = dim;
        this.cdgTransparent = transparentIndex;
        // Bumping bgVersion with bgPic null keeps drawBackground from re-uploading a frame left
        // over from the old configuration.
        synchronized (lock) { bgPic = null; bgVersion++; } // new config -> drop the stale frame
        this.background = (kind == null) ? Background.NONE : kind;
    }

    /** Turn the backdrop off and release its frames and the overlay. */
    public void clearBackground() {
        this.background = Background.NONE;
        this.bgClockUs = null;
        synchronized (lock) {
            bgPic = null; bgVersion++; ovPic = null; ovVersion++;
            bgFree.addAll(bgQueue);
            bgQueue.clear(); // queued frames recycle
        }
        // Leaving OVERLAY falls back to CDG if a panel was ever set, otherwise to nothing.
        if (mode == Mode.OVERLAY) mode = (cdgPanel != null) ? Mode.CDG : Mode.NONE;
    }

    public Background background() { return background; }

    /** Attach the playout clock that times queued backdrop frames (nullable). */
    public void setBackgroundClock(LongSupplier clockUs) {
        this.bgClockUs = clockUs;
        this.bgPosValid = false;
    }

    /** Queue one backdrop frame with its song pts (clock mode). {@code resync}
     *  drops the queue and the smoothed position so the next pick re-anchors
     *  to the clock. */
    public void offerBackgroundTimed(BufferedImage img, long songUs, boolean resync) {
        if (img == null) return;
        Pic p = null;
        synchronized (lock) {
            for (Iterator<Pic> it = bgFree.iterator(); it.hasNext(); ) {
                Pic q = it.next();
                // Only an exact size match is reused; mismatched free buffers stay pooled.
                if (q.w == img.getWidth() && q.h == img.getHeight()) { it.remove(); p = q; break; }
            }
        }
        if (p == null) { p = new Pic(); p.w = img.getWidth(); p.h = img.getHeight(); }
        copy(img, p);
        p.ptsUs = songUs;
        synchronized (lock) {
            if (resync) {
                bgFree.addAll(bgQueue);
                bgQueue.clear();
                bgPosValid = false;
            }
            while (bgQueue.size() >= 8) bgFree.add(bgQueue.pollFirst()); // producer ran ahead
            bgQueue.addLast(p);
        }
    }

    /** How many timed backdrop frames are queued awaiting display. */
    public int backgroundQueued() { synchronized (lock) { return bgQueue.size(); } }

    /** Replace the backdrop with this frame. Buffers are handed off as a two-slot
     *  ping-pong: the producer takes the spare (or allocates), copies in and swaps
     *  it to bgPic; the previous frame becomes the new spare. */
    public void offerBackgroundFrame(BufferedImage img) {
        if (img == null) return;
        Pic p;
        // Taking the spare under the lock and nulling it means the draw thread and this producer
        // never write the same buffer.
        synchronized (lock) { p = bgSpare; bgSpare = null; }
        // A spare of another size is dropped and replaced, so frame size changes allocate fresh
        // buffers.
        if (p == null || p.w != img.getWidth() || p.h != img.getHeight()) {
            p = new Pic(); p.w = img.getWidth(); p.h = img.getHeight();
        }
        copy(img, p);
        // The frame being replaced becomes the next spare. The timed picker won't recycle a bgPic
        // that is also the spare.
        synchronized (lock) { bgSpare = bgPic; bgPic = p; bgVersion++; }
    }

    /** Show premultiplied ARGB overlay content drawn over the backdrop. */
    public void showOverlay(BufferedImage argbPre) {
        if (argbPre == null) return;
        // Reuse the current overlay buffer when the size matches.
        Pic p = new Pic();
        synchronized (lock) {
            // A size match means the existing overlay buffer is rewritten in place under the lock,
            // so the draw thread never sees a half-replaced Pic.
            if (ovPic != null && ovPic.w == argbPre.getWidth() && ovPic.h == argbPre.getHeight()) p = null;
        }
        int w = argbPre.getWidth(), h = argbPre.getHeight();
        // This cast needs an int-packed raster, as the caller promises premultiplied ARGB. Any
        // other type throws ClassCastException.
        int[] px = ((DataBufferInt) argbPre.getRaster().getDataBuffer()).getData();
        synchronized (lock) {
            Pic dst = (p == null) ? ovPic : p;
            dst.w = w; dst.h = h; dst.isInt = true;
            if (dst.ints == null || dst.ints.length != w * h) dst.ints = new int[w * h];
            System.arraycopy(px, 0, dst.ints, 0, w * h);
            ovPic = dst;
            ovVersion++; mode = Mode.OVERLAY;
        }
    }

    public void showStill(BufferedImage img) {
        if (img == null) return;
        Pic p = take(img.getWidth(), img.getHeight());
        copy(img, p);
        synchronized (lock) {
            // The old still is pooled only if the texture isn't drawing from it. Otherwise the
            // next upload or release recycles it through shown.
            if (still != null && still != shown) free.add(still);
            still = p;
            stillVersion++;
            mode = Mode.STILL;
        }
    }

    /**
     * Push one decoded video frame; pacing happens in {@link #draw} by pts.
     */
    public void offerVideo(BufferedImage img, long ptsUs) {
        if (img == null) return;
        Pic p = take(img.getWidth(), img.getHeight());
        copy(img, p);
        p.ptsUs = ptsUs;
        synchronized (lock) {
            while (queue.size() >= QUEUE_MAX) {
                // Producer ran ahead: drop the oldest queued frame.
                free.add(queue.pollFirst());
                videoFramesDropped++;
            }
            queue.addLast(p);
            mode = Mode.VIDEO;
        }
    }

    /** Drop queued video frames (seek / stop) and re-anchor the smoothed position. */
    public void flushVideo() {
        videoPosValid = false;
        synchronized (lock) {
            while (!queue.isEmpty()) free.add(queue.pollFirst());
        }
    }

    private volatile LongSupplier videoClockUs;

    /** Install the playback clock (µs) that paces video frames. Null shows the
     *  newest frame immediately; a negative clock value shows nothing new. */
    public void setVideoClock(LongSupplier clockUs) {
        this.videoClockUs = clockUs;
    }

    /** Sync lookahead: the larger of 40ms and three refresh intervals. */
    public long videoLookaheadUs() {
        return (long) Math.max(40_000, 3.0 * refreshUs);
    }

    // ---- Pool ----------------------------------------------------------------

    private Pic take(int w, int h) {
        synchronized (lock) {
            for (Iterator<Pic> it = free.iterator(); it.hasNext(); ) {
                Pic p = it.next();
                if (p.w == w && p.h == h) { it.remove(); return p; }
            }
            // No match: trim the pool so buffers of stale sizes don't pile up.
            if (free.size() > 8) free.pollFirst();
        }
        Pic p = new Pic();
        p.w = w;
        p.h = h;
        return p;
    }

    /**
     * Copy the image's pixels into the Pic. Unshared TYPE_3BYTE_BGR and int-packed
     * rasters are copied directly; anything else goes through getRGB.
     */
    private static void copy(BufferedImage img, Pic p) {
        int w = img.getWidth(), h = img.getHeight();
        int type = img.getType();
        // The direct byte copy needs an unshared raster (no parent) whose array holds at least
        // w*h*3 bytes. Otherwise the int path is used.
        if (type == BufferedImage.TYPE_3BYTE_BGR
                && img.getRaster().getDataBuffer() instanceof DataBufferByte
                && img.getRaster().getParent() == null) {
            byte[] src = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            int n = w * h * 3;
            if (src.length >= n) {
                if (p.bytes == null || p.bytes.length != n) p.bytes = new byte[n];
                System.arraycopy(src, 0, p.bytes, 0, n);
                p.isInt = false;
                return;
            }
        }
        {
            int n = w * h;
            if (p.ints == null || p.ints.length != n) p.ints = new int[n];
            p.isInt = true;
        }
        if ((type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_INT_ARGB
                || type == BufferedImage.TYPE_INT_ARGB_PRE)
                && img.getRaster().getDataBuffer() instanceof DataBufferInt
                && img.getRaster().getParent() == null) {
            int[] src = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            // A shorter array falls through to getRGB, which converts pixel by pixel.
            if (src.length >= w * h) {
                System.arraycopy(src, 0, p.ints, 0, w * h);
                return;
            }
        }
        img.getRGB(0, 0, w, h, p.ints, 0, w); // converting fallback (child rasters etc.)
    }

    // ---- Rendering (draw-thread) ---------------------------------------------

    @Override
    public void draw(int contextGeneration, int fbw, int fbh) {
        long now = System.nanoTime();
        // drawIntervalNs is 0 on the first draw, so the refresh count in the clock smoothing falls
        // back to its minimum of one refresh.
        drawIntervalNs = (lastDrawNs == 0) ? 0 : now - lastDrawNs;
        // Measured refresh interval: smooth weakly so a few late draws don't slew it.
        if (lastDrawNs != 0) {
            double iv = (now - lastDrawNs) / 1000.0;
            // Only intervals between 3ms and 50ms count; a stall or a burst outside that range is
            // ignored. At 1/16 weight, a single 33333µs draw moves a 16667µs estimate by about
            // 1042µs.
            if (iv > 3000 && iv < 50_000) refreshUs += (iv - refreshUs) / 16.0;
        }
        lastDrawNs = now;

        ensureBuilt(contextGeneration);

        Mode m = mode;
        Background bg = background;
        // The backdrop shows only behind keyed content (CDG/overlay).
        boolean keyed = (bg != Background.NONE && m == Mode.CDG) || m == Mode.OVERLAY;
        switch (m) {
            case CDG -> pickCdg(keyed);
            case STILL -> pickStill();
            case VIDEO -> pickVideo();
            default -> {}
        }

        long[] lns = logNs;
        long[] lpts = logPts;
        if (lns != null && logCount < lns.length) {
            lns[logCount] = now;
            lpts[logCount] = (mode == Mode.VIDEO) ? lastShownPts
                    : (background == Background.FRAME && bgClockUs != null) ? lastBgPts : Long.MIN_VALUE;
            logCount++;
        }

        // With no backdrop and nothing uploaded yet, the draw does nothing rather than sample an
        // empty texture.
        if (!keyed && !hasPicture) return;

        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vao);
        GL20.glUniform1i(uTexLoc, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        if (keyed) {
            // Backdrop first, then the keyed content on top of it.
            drawBackground(bg);
            // Mode 1 is the premultiplied blend, so keyed palette slots of 0 show the backdrop
            // through.
            if (m == Mode.CDG && hasPicture) quad(tex, 1, 0, 0, 1, 1);       // CDG on backdrop
            if (m == Mode.OVERLAY) drawOverlay();                                // overlay on backdrop
        } else {
            // No backdrop in play: draw the content texture opaque.
            quad(tex, 0, 0, 0, 1, 1);
        }

        GL11.glDisable(GL11.GL_BLEND);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Draw one fullscreen textured quad sampling the given UV rectangle. {@code shaderMode}:
     * 0 = opaque, 1 = premultiplied-alpha blend of the texture, 2 = blend the solid
     * {@code uColor}. Destination alpha is left unchanged.
     */
    private void quad(int texture, int shaderMode, float u0, float v0, float us, float vs) {
        if (shaderMode == 0) {
            GL11.glDisable(GL11.GL_BLEND);
        } else {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Premultiplied source (ONE, 1-srcA) for textures; the alpha factors (ZERO, ONE) keep
            // the destination alpha as it was.
            if (shaderMode == 1) GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ZERO, GL11.GL_ONE);
            else GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ZERO, GL11.GL_ONE);
        }
        GL20.glUniform1i(uModeLoc, shaderMode);
        GL20.glUniform4f(uUvLoc, u0, v0, us, vs);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draw the backdrop: in FRAME mode the current frame center-cropped to the 25:18
     * output aspect, then (FRAME with a frame, or GL_DRAWN) a black fill at alpha
     * {@code 1 - dim}. The dim value is sampled every draw.
     */
    private void drawBackground(Background bg) {
        boolean haveFrame = false;
        if (bg == Background.FRAME) {
            pickTimedBackground();
            synchronized (lock) {
                Pic p = bgPic;
                if (p != null && bgUploaded != bgVersion) { uploadBackground(p); bgUploaded = bgVersion; }
                // Once a frame has been uploaded, bgTexW stays above 0 until a context rebuild, so
                // the backdrop keeps its last frame after bgPic is cleared.
                haveFrame = (p != null) || bgTexW > 0; // keep drawing the last frame if the producer stops
            }
            // Center-crop: shrink the UV range along the overflowing axis and center it.
            if (haveFrame && bgW > 0 && bgH > 0) {
                double imgAspect = (double) bgW / bgH;
                double outAspect = 25.0 / 18.0;
                float u0 = 0, v0 = 0, us = 1, vs = 1;
                // The image is wider than 25:18, so U is cropped. A 16:9 frame gives us =
                // 1.389/1.778 ≈ 0.781 and u0 ≈ 0.109. Otherwise V is cropped.
                if (imgAspect > outAspect) { us = (float) (outAspect / imgAspect); u0 = (1f - us) / 2f; }
                else { vs = (float) (imgAspect / outAspect); v0 = (1f - vs) / 2f; }
                quad(bgTex, 0, u0, v0, us, vs);
            }
        }
        // Dim: alpha = 1 - dim value; 1.0 draws nothing.
        if (bg == Background.GL_DRAWN || haveFrame) {
            double d = 1.0;
            var ds = bgDim;
            // A throwing supplier is treated as dim 1.0, so no dim fill is drawn.
            if (ds != null) try { d = ds.getAsDouble(); } catch (Throwable ignore) {}
            if (d < 1.0) {
                // Alpha is 1 - dim clamped to 0..1. For example, dim 0.3 draws black at alpha 0.7.
                GL20.glUniform4f(uColorLoc, 0, 0, 0, (float) Math.min(1, Math.max(0, 1 - d)));
                quad(0, 2, 0, 0, 1, 1);
            }
        }
    }

    /** Draw the current overlay image, re-uploading only when it changed. */
    private void drawOverlay() {
        synchronized (lock) {
            Pic p = ovPic;
            if (p == null) return;
            if (ovUploaded != ovVersion) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, ovTex);
                // uploadIntsTo uses whatever texture is bound, so ovTex must be bound just before
                // it.
                int[] wh = uploadIntsTo(p.ints, p.w, p.h, ovTexW, ovTexH);
                ovTexW = wh[0]; ovTexH = wh[1];
                ovUploaded = ovVersion;
            }
        }
        quad(ovTex, 1, 0, 0, 1, 1); // alpha-blended over the backdrop
    }

    /**
     * Upload the backdrop frame to {@link #bgTex}, as ARGB8 or as BGR bytes. The
     * byte staging buffer is re-allocated only when it is too small.
     */
    private void uploadBackground(Pic p) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bgTex);
        if (p.isInt) {
            int[] wh = uploadIntsTo(p.ints, p.w, p.h, bgTexW, bgTexH);
            bgTexW = wh[0]; bgTexH = wh[1];
        } else {
            int n = p.w * p.h * 3;
            // The staging buffer only grows, and limit is set by flip, so a larger buffer can be
            // used for a smaller frame.
            if (byteUpload == null || byteUpload.capacity() < n)
                byteUpload = ByteBuffer.allocateDirect(n);
            byteUpload.clear();
            byteUpload.put(p.bytes, 0, n);
            byteUpload.flip();
            // BGR rows are 3 bytes per pixel and often not 4-aligned; an alignment of 1 stops rows
            // from skewing at odd widths.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, p.w, p.h, 0, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, byteUpload);
            bgTexW = p.w; bgTexH = p.h;
        }
        bgW = p.w; bgH = p.h;
        uploads++;
    }

    /**
     * Upload packed ARGB ints to whatever texture is currently bound; reallocates
     * the texture only when the size changed. Returns {@code {w, h}} so the caller
     * tracks its own texture's size.
     */
    private int[] uploadIntsTo(int[] px, int w, int h, int curW, int curH) {
        int n = w * h;
        if (intUpload == null || intUpload.capacity() < n)
            intUpload = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        intUpload.clear();
        intUpload.put(px, 0, n);
        intUpload.flip();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        if (curW == w && curH == h)
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, intUpload);
        else
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, intUpload);
        uploads++;
        return new int[] { w, h };
    }

    private void pickCdg(boolean keyed) {
        ImagePanel panel = cdgPanel;
        if (panel == null) return;
        BufferedImage img = panel.getBufferedImage();
        long gen = panel.rasterGeneration();
        // Transparent palette index, resolved every draw while keyed.
        int key = -1;
        if (keyed) {
            var ts = cdgTransparent;
            // With no supplier the key is palette index 0. Any value is clamped to 0..15, so -3
            // becomes 0 and 20 becomes 15.
            key = (ts == null) ? 0 : Math.max(0, Math.min(15, ts.getAsInt()));
        }
        // The key is resolved before the null-image check; a null image leaves the texture as it
        // is.
        if (img == null) return;
        // Re-pack only on real change: raster generation, image, texture contents or keying.
        boolean changed = gen != cdgUploadedGen || img != cdgUploadedImg || !hasPicture
                || !texIsInt || texW != CDG_W || texH != CDG_H
                || keyed != cdgUploadedKeyed || key != cdgUploadedKey;
        if (!changed) return; // the common case: nothing to do
        // Expand through the image's own color model so the texture matches the panel.
        byte[] px = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        IndexColorModel icm = (IndexColorModel) img.getColorModel();
        // At most 16 palette entries are read, matching the 0x0F mask below. Slots beyond a
        // smaller map keep their earlier values.
        int n = Math.min(icm.getMapSize(), 16);
        for (int i = 0; i < n; i++) palette[i] = icm.getRGB(i) | 0xFF000000;
        // Zero is transparent black, which matches the premultiplied blend used for CDG over the
        // backdrop.
        if (keyed && key < n) palette[key] = 0; // transparent slot when keyed
        // Copying no more than the smaller length keeps a short raster from overflowing; pixels
        // past it keep their old values.
        int count = Math.min(px.length, cdgArgb.length);
        for (int i = 0; i < count; i++) cdgArgb[i] = palette[px[i] & 0x0F];
        uploadInts(cdgArgb, CDG_W, CDG_H);
        cdgUploadedGen = gen;
        cdgUploadedImg = img;
        cdgUploadedKeyed = keyed;
        cdgUploadedKey = key;
        // The texture now holds CDG: release the previously shown video/still buffer
        // and force a still to re-upload when it comes back.
        releaseShown();
        shownStillVersion = -1;
    }

    private void pickStill() {
        synchronized (lock) {
            if (still == null) return;
            // A re-upload is needed when the still changed, the context lost the texture, or video
            // or CDG overwrote it.
            if (stillVersion == shownStillVersion && hasPicture && shown == still) return;
            upload(still);
            shownStillVersion = stillVersion;
        }
        cdgUploadedGen = -1; // tex holds a still now, not CDG
    }

    private void pickVideo() {
        LongSupplier clk = videoClockUs;
        long target;
        if (clk == null) target = Long.MAX_VALUE; // immediate
        else {
            long c = clk.getAsLong();
            if (c < 0) return;
            // Pace against the position one refresh ahead (the frame drawn now is
            // displayed at the next refresh). Large jumps snap; otherwise advance by
            // the elapsed refreshes and correct 1/DIV of the error.
            long real = c + (long) refreshUs;
            // Snap when there is no anchor yet or the clock jumped by more than 50ms (a seek or
            // stall); otherwise slew so small clock jitter doesn't make frames repeat or skip.
            if (!videoPosValid || Math.abs(real - videoPosUs) > VIDEO_POS_SNAP_US) {
                videoPosUs = real;
                videoPosValid = true;
            } else {
                // Number of refreshes since the last draw, at least one. A 33.3ms gap at a 16667µs
                // refresh advances the position by two refreshes.
                long refreshes = Math.max(1L, Math.round((drawIntervalNs / 1000.0) / refreshUs));
                // Advance by whole refreshes, then correct 1/64 of the remaining error. Example:
                // 6400µs of error moves the position by 100µs this draw.
                videoPosUs += refreshes * refreshUs + (real - videoPosUs) / (double) VIDEO_POS_DIV;
            }
            target = (long) videoPosUs;
        }
        Pic pick = null;
        // Pick and recycle under the lock; the GL upload happens after it.
        synchronized (lock) {
            // On an empty queue the texture keeps the last frame, and shown is left alone.
            if (queue.isEmpty()) return; // underrun: keep last frame
            if (clk == null) {
                // Immediate: newest frame wins, rest recycled.
                pick = queue.pollLast();
                while (!queue.isEmpty()) {
                    free.add(queue.pollFirst());
                    videoFramesDropped++;
                }
            } else {
                // Drain every frame due by the target and show the last one.
                while (!queue.isEmpty() && queue.peekFirst().ptsUs <= target) {
                    if (pick != null) {
                        free.add(pick); // superseded, never displayed
                        videoFramesDropped++;
                    }
                    pick = queue.pollFirst();
                }
            }
            if (pick == null) return; // nothing due
            // Recycle the previously-shown frame.
            if (shown != null && shown != still) free.add(shown);
            // Clearing shown before the upload, outside the lock, keeps upload() from recycling it
            // a second time.
            shown = null;
        }
        // The GL upload runs outside the lock so the producer isn't blocked by the driver. pick is
        // already out of the queue and isn't yet in shown, so no other thread reaches it.
        upload(pick);
        lastShownPts = pick.ptsUs;
        videoFramesShown++;
        // The gen reset forces a CDG repack when CDG mode returns, since tex no longer holds the
        // CDG picture.
        cdgUploadedGen = -1; // tex holds a video frame now
        shownStillVersion = -1;
    }

    /**
     * Recycle the current content buffer when another source takes over the texture.
     */
    private void releaseShown() {
        synchronized (lock) {
            if (shown != null && shown != still) free.add(shown);
            shown = null;
        }
    }

    private void upload(Pic p) {
        if (p.isInt) uploadInts(p.ints, p.w, p.h);
        else uploadBgr(p.bytes, p.w, p.h);
        synchronized (lock) {
            // The previous draw source goes back to the pool unless it is the same buffer or the
            // current still.
            if (shown != null && shown != p && shown != still) free.add(shown);
            shown = p;
        }
    }

    private void uploadInts(int[] argb, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        int n = w * h;
        if (intUpload == null || intUpload.capacity() < n)
            intUpload = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        intUpload.clear();
        intUpload.put(argb, 0, n);
        intUpload.flip();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // Sub-image updates need the same size and the same RGBA8 format; a switch from BGR
        // reallocates the storage.
        if (texW == w && texH == h && texIsInt)
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, intUpload);
        else
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, intUpload);
        texW = w;
        texH = h;
        texIsInt = true;
        hasPicture = true;
        uploads++;
    }

    private void uploadBgr(byte[] bgr, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        int n = w * h * 3;
        if (byteUpload == null || byteUpload.capacity() < n)
            byteUpload = ByteBuffer.allocateDirect(n);
        byteUpload.clear();
        byteUpload.put(bgr, 0, n);
        byteUpload.flip();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        if (texW == w && texH == h && !texIsInt)
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, byteUpload);
        else
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, w, h, 0, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, byteUpload);
        texW = w;
        texH = h;
        texIsInt = false;
        hasPicture = true;
        uploads++;
    }

    /**
     * Pick the backdrop frame for the current playout position (clock mode): the
     * newest due frame replaces bgPic, superseded ones are recycled, and the current
     * frame is kept when nothing is due. The bumped bgVersion triggers the upload.
     */
    private void pickTimedBackground() {
        LongSupplier clk = bgClockUs;
        if (clk == null) return;
        long c = clk.getAsLong();
        // Same smoothing as the video position: snap on jumps, otherwise slew 1/64.
        long real = c + (long) refreshUs;
        if (!bgPosValid || Math.abs(real - bgPosUs) > VIDEO_POS_SNAP_US) {
            bgPosUs = real;
            bgPosValid = true;
        } else {
            long refreshes = Math.max(1L, Math.round((drawIntervalNs / 1000.0) / refreshUs));
            bgPosUs += refreshes * refreshUs + (real - bgPosUs) / (double) VIDEO_POS_DIV;
        }
        long target = (long) bgPosUs;
        synchronized (lock) {
            Pic pick = null;
            while (!bgQueue.isEmpty() && bgQueue.peekFirst().ptsUs <= target) {
                if (pick != null) bgFree.add(pick); // superseded, never displayed
                pick = bgQueue.pollFirst();
            }
            if (pick == null) return; // hold the current frame
            // Recycle the displayed frame, unless it is also the spare buffer the
            // producer may reclaim for its next offer.
            if (bgPic != null && bgPic != bgSpare) bgFree.add(bgPic);
            bgPic = pick;
            bgVersion++;
            bgFramesShown++;
            lastBgPts = pick.ptsUs;
        }
    }

    // ---- GL setup/teardown ----------------------------------------------------

    private void ensureBuilt(int contextGeneration) {
        // A rebuild happens when the context generation changes; the old context's objects are not
        // deleted here.
        if (builtGeneration == contextGeneration && program != 0) return;
        // Fresh context: the textures hold nothing yet.
        texW = texH = -1;
        hasPicture = false;
        cdgUploadedGen = -1; // force a repack even if the panel's gen is unchanged
        shownStillVersion = -1;

        int vs = compile(GL20.GL_VERTEX_SHADER, VERT);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, FRAG);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
            throw new IllegalStateException("singer picture shader link failed: "
                    + GL20.glGetProgramInfoLog(program));
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        uTexLoc = GL20.glGetUniformLocation(program, "uTex");
        uUvLoc = GL20.glGetUniformLocation(program, "uUv");
        uModeLoc = GL20.glGetUniformLocation(program, "uMode");
        uColorLoc = GL20.glGetUniformLocation(program, "uColor");

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The four corners in triangle-strip order cover clip space. The vertex shader flips Y so
        // v=0 is the image's top row.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[]{
                -1, -1, 1, -1, -1, 1, 1, 1
        }, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
        GL30.glBindVertexArray(0);

        tex = newTexture();
        // Backdrop and overlay get their own textures so all layers can be up at once.
        bgTex = newTexture();
        ovTex = newTexture();
        ovTexW = ovTexH = -1;
        bgTexW = bgTexH = -1;
        // The backdrop and overlay are re-uploaded into the new context's fresh textures.
        ovUploaded = bgUploaded = -1; // re-upload the current overlay/backdrop image
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        builtGeneration = contextGeneration;
    }

    private static int newTexture() {
        int t = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, t);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return t;
    }

    private static int compile(int type, String src) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
            throw new IllegalStateException("singer picture shader compile failed: "
                    + GL20.glGetShaderInfoLog(id));
        return id;
    }

    @Override
    public void dispose() {
        // Delete GL objects only if they were ever built; failures are ignored.
        if (program != 0) {
            try {
                GL20.glDeleteProgram(program);
                GL30.glDeleteVertexArrays(vao);
                GL15.glDeleteBuffers(vbo);
                GL11.glDeleteTextures(tex);
                GL11.glDeleteTextures(bgTex);
                GL11.glDeleteTextures(ovTex);
            } catch (Throwable ignored) {
            }
        }
        // Zeroing program makes the next ensureBuilt rebuild, and keeps a second dispose from
        // deleting the objects again.
        ovTex = bgTex = tex = 0;
        vbo = vao = program = 0;
        // Reset the upload state so a later rebuild re-allocates at the real size.
        ovTexW = ovTexH = bgTexW = bgTexH = -1;
        ovUploaded = bgUploaded = -1;
        builtGeneration = -1;
        texW = texH = -1;
        hasPicture = false;
        byteUpload = null;
        intUpload = null;
    }
}

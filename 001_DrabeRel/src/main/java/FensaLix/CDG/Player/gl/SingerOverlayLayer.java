package FensaLix.CDG.Player.gl;

import DrabeRel.Gl.GlLayer;
import DrabeRel.Utils.ScrollText;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

/**
 * Draws the singer-screen extras (scroller and sprites). A single shared textured quad/shader is
 * re-pointed at each item's region via glViewport, bound to that item's GL texture. Sprite CPU
 * pixels arrive via {@link #setSprite}, which does no GL.
 */
public final class SingerOverlayLayer implements GlLayer {

    /**
     * Slot indices for setSprite; slot i is drawn from GL texture tex[i + 1], since tex[0] holds
     * the scroller.
     */
    public static final int COUNTDOWN = 0;
    public static final int QR = 1;

    /**
     * Maps the clip-space quad to UVs with v flipped (top of the image at v = 0), so row 0 of an
     * uploaded image lands at the top of the viewport.
     */
    private static final String VERT =
            "#version 330\n"
          + "layout(location = 0) in vec2 aPos;\n"
          + "out vec2 vUv;\n"
          + "void main() {\n"
          + "    vUv = vec2(aPos.x * 0.5 + 0.5, 0.5 - aPos.y * 0.5);\n"
          + "    gl_Position = vec4(aPos, 0.0, 1.0);\n"
          + "}\n";

    private static final String FRAG =
            "#version 330\n"
          + "in vec2 vUv;\n"
          + "uniform sampler2D uTex;\n"
          + "out vec4 fragColor;\n"
          + "void main() {\n"
          + "    fragColor = texture(uTex, vUv);\n"
          + "}\n";

    // One item's CPU pixels plus its target rect.
    private static final class Sprite {
        int[] px;
        int pw;
        int ph;
        Rectangle rect;
        /**
         * Bumped on every set or clear; draw() re-uploads a slot only when this differs from
         * uploadedVersion[slot + 1].
         */
        long version;
    }

    /**
     * Guards sprites; setSprite runs without GL on any thread, and draw() reads the same fields on
     * the GL thread.
     */
    private final Object lock = new Object();
    // index 0 = countdown, 1 = QR
    private final Sprite[] sprites = { new Sprite(), new Sprite() };
    // Live source for the scrolling marquee and its target rect.
    private volatile ScrollText scroller;
    private volatile Rectangle scrollRect;
    /**
     * Never below 1, so the scale fbw / canvasW never divides by zero.
     */
    private volatile int canvasW = 1;
    private int program;
    private int vao;
    private int vbo;
    private int uTexLoc;
    // index: 0 = scroller, 1 = countdown, 2 = QR
    private final int[] tex = new int[3];
    private final int[] texW = { -1, -1, -1 };
    private final int[] texH = { -1, -1, -1 };
    /**
     * -1 never equals a real version, which forces the first upload after a build or dispose.
     */
    private final long[] uploadedVersion = { -1L, -1L, -1L };
    private int builtGeneration = -1;
    /**
     * Direct buffer shared by every upload; grown on demand, never shrunk, and only touched on the
     * GL thread.
     */
    private IntBuffer upload;
    private volatile long scrollerUploads;

    // Smooth-scroll path: the strip's still part and its chunks get their own textures, re-uploaded
    // only when the strip version changes; the text scrolls by redrawing the tiles at an offset.
    private int rectProgram;
    private int uRectLoc;
    private int uRectTexLoc;
    private int stripStillTex;
    private int[] stripChunkTex = new int[0];
    private long stripUploaded = -1L;
    private double stripOffset; // current scroll offset, in strip pixels
    private long lastStripNs;   // time of the last strip frame
    // 60 Hz fallback; measured live in drawStrip() so the per-frame step follows the display rate.
    private double refreshNs = 16_666_667d;
    private volatile long stripFrames;
    private static final String RECT_VERT =
            "#version 330\n"
          + "layout(location = 0) in vec2 aPos;\n"
          + "uniform vec4 uRect;\n" // x0,y0,x1,y1 NDC (y up)
          + "out vec2 vUv;\n"
          + "void main() {\n"
          + "    vec2 t = aPos * 0.5 + 0.5;\n"
          + "    vUv = vec2(t.x, 1.0 - t.y);\n"
          + "    gl_Position = vec4(mix(uRect.xy, uRect.zw, t), 0.0, 1.0);\n"
          + "}\n";
    /** Strip frames drawn via the scroller path (0 if only the fallback ran) — test/diagnostic. */
    public long stripFrames() {
        return stripFrames;
    }

    /** Current marquee scroll offset in strip px — test/diagnostic. */
    public double stripOffset() {
        return stripOffset;
    }

    /** Number of times the scroller texture actually changed — test/diagnostic, not per-frame. */
    public long scrollerUploads() {
        return scrollerUploads;
    }

    /** Width of the content canvas; rects are scaled by framebuffer width / this width. */
    public void setCanvasWidth(int w) {
        // A width of 0 or less is stored as 1.
        canvasW = Math.max(1, w);
    }

    /** Attach the live scroller + its rect. */
    public void setScroller(ScrollText st, Rectangle rect) {
        scroller = st;
        scrollRect = rect;
    }

    /** Set/clear a sprite slot. {@code img} null or {@code rect} null clears the slot. */
    public void setSprite(int slot, BufferedImage img, Rectangle rect) {
        // Slot must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        synchronized (lock) {
            Sprite s = sprites[slot];
            if (img == null || rect == null) {
                s.px = null;
                s.rect = null;
                s.version++;
                return;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            // Reuses the pixel array when the pixel count is unchanged, e.g. 200x100 to 100x200.
            if (s.px == null || s.px.length != w * h) {
                s.px = new int[w * h];
            }
            // Already premultiplied ints can be copied directly; every other type is redrawn into
            // TYPE_INT_ARGB_PRE first, because the blend below expects premultiplied alpha.
            if (img.getType() == BufferedImage.TYPE_INT_ARGB_PRE
                    && img.getRaster().getDataBuffer() instanceof DataBufferInt db) {
                System.arraycopy(db.getData(), 0, s.px, 0, w * h);
            } else {
                BufferedImage pre = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
                Graphics2D g = pre.createGraphics();
                g.drawImage(img, 0, 0, null);
                g.dispose();
                System.arraycopy(((DataBufferInt) pre.getRaster().getDataBuffer()).getData(), 0, s.px, 0, w * h);
            }
            s.pw = w;
            s.ph = h;
            // A copy, so later changes to the caller's rectangle cannot move the sprite.
            s.rect = new Rectangle(rect);
            s.version++;
        }
    }

    @Override
    public void draw(int contextGeneration, int fbw, int fbh) {
        ScrollText st = scroller;
        Rectangle sr = scrollRect;
        // A scroller counts only when both the source and its rect are set.
        boolean any = (st != null && sr != null);
        synchronized (lock) {
            for (Sprite s : sprites) {
                any |= (s.rect != null);
            }
        }
        // With nothing to show, no GL objects are built and no GL state is touched.
        if (!any) {
            return;
        }
        // Must run before anything is uploaded; a new context generation drops every texture and
        // cached version.
        ensureBuilt(contextGeneration);
        // Maps canvas coordinates to framebuffer pixels, e.g. fbw 1920 over canvasW 960 gives 2.0.
        double scale = (double) fbw / canvasW;

        // Premultiplied-alpha blending, no depth test, no culling; blending is disabled again at the end.
        glEnable(GL_BLEND);
        glBlendEquation(GL_FUNC_ADD);
        // Color uses premultiplied "over"; alpha uses (ZERO, ONE), so the destination alpha stays
        // unchanged.
        glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);

        // Shared textured-quad state re-pointed per rect.
        glUseProgram(program);
        glBindVertexArray(vao);
        glUniform1i(uTexLoc, 0);
        glActiveTexture(GL_TEXTURE0);

        ScrollText.Strip sp = (st == null) ? null : st.currentStrip();
        // The tiled path needs the strip to be exactly the scroll rect's size; any mismatch falls
        // back to the single-quad upload.
        if (sp != null && sr != null
                && sp.width == sr.width && sp.height == sr.height) {
            // Strip path: the strip matches the scroll rect, so draw it tiled and scrolling.
            drawStrip(sp, sr, scale, fbw, fbh);
            // drawStrip leaves its own program bound; rebind the shared quad state.
            glUseProgram(program);
            glBindVertexArray(vao);
        } else if (st != null && sr != null) {
            // Fallback: upload the scroller's front frame when it changed and draw it as one quad.
            {
                long v = st.frameVersion();
                if (v != uploadedVersion[0]) {
                    boolean[] got = { false };
                    // The version is recorded only if a DataBufferInt frame was actually uploaded,
                    // so a frame in another format is retried on the next draw.
                    st.readFrontFrame(img -> {
                        if (img.getRaster().getDataBuffer() instanceof DataBufferInt db) {
                            uploadInts(0, db.getData(), img.getWidth(), img.getHeight());
                            got[0] = true;
                        }
                    });
                    if (got[0]) {
                        uploadedVersion[0] = v;
                        scrollerUploads++;
                    }
                }
                // texW[0] stays -1 until the first successful upload, so nothing is drawn from an
                // empty texture.
                if (texW[0] > 0) {
                    quad(0, sr, scale, fbh);
                }
            }
        }

        // Sprites: upload a slot only when its version changed, then draw its quad.
        synchronized (lock) {
            for (int i = 0; i < sprites.length; i++) {
                Sprite s = sprites[i];
                if (s.rect == null || s.px == null) {
                    continue;
                }
                // Sprite i uses texture and version slot i + 1, because slot 0 belongs to the
                // scroller.
                if (uploadedVersion[i + 1] != s.version) {
                    uploadInts(i + 1, s.px, s.pw, s.ph);
                    uploadedVersion[i + 1] = s.version;
                }
                quad(i + 1, s.rect, scale, fbh);
            }
        }

        // Leave GL state clean: full viewport, blending off, default binds.
        glViewport(0, 0, fbw, fbh);
        glBindVertexArray(0);
        glUseProgram(0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glDisable(GL_BLEND);
    }

    // Scroll the marquee by pixels since the last frame, wrapping modulo one tile. The refresh
    // interval is measured from the draw cadence (an EMA over plausible intervals); gaps of a second
    // or more add no advance.
    private void drawStrip(ScrollText.Strip sp, Rectangle sr, double scale, int fbw, int fbh) {
        if (sp.version != stripUploaded) {
            uploadStrip(sp);
            stripUploaded = sp.version;
        }
        long now = System.nanoTime();
        if (lastStripNs != 0L) {
            // Example: iv 33 ms with refreshNs 16.7 ms rounds to 2 refreshes, so two frames' worth
            // of scroll is added.
            long iv = now - lastStripNs;
            if (iv > 3_000_000L && iv < 50_000_000L) {
                refreshNs += (iv - refreshNs) / 16.0;  // EMA of the refresh interval
            }
            // Refreshes elapsed since the last frame, at least one.
            long refreshes = Math.max(1, Math.round((double) iv / refreshNs));
            // A gap of a second or more (seek, long stall) adds no advance.
            if (iv < 1_000_000_000L) {
                // Advance = pxPerSec * refreshes * refreshNs; e.g. 120 px/s over one 16.7 ms
                // refresh gives 2 px.
                stripOffset += sp.pxPerSec * refreshes * refreshNs / 1e9;
            }
        }
        lastStripNs = now;
        if (sp.tileW > 0) {
            // Keeps the offset within one tile period so the double does not grow without bound.
            stripOffset %= sp.tileW;
        }
        stripFrames++;

        // Full viewport, NDC rects. Scroll area = scissored repeated tiles over a static left part.
        glViewport(0, 0, fbw, fbh);
        glUseProgram(rectProgram);
        glBindVertexArray(vao);
        glUniform1i(uRectTexLoc, 0);

        // Left-aligned still part, drawn at its natural size times the canvas-to-framebuffer scale.
        rect(stripStillTex, sr.x * scale, sr.y * scale, sp.still.getWidth() * scale, sp.still.getHeight() * scale, fbw, fbh);

        // Scroll band, scissored to the scroll area: tiles repeated with period tileW.
        glEnable(GL_SCISSOR_TEST);
        int sx0 = (int) Math.round((sr.x + sp.scrollX0) * scale);
        int sw = (int) Math.round(sp.scrollW * scale);
        int sy0 = (int) Math.round(sr.y * scale);
        int sh = (int) Math.round(sr.height * scale);
        // Scissor coordinates are in framebuffer pixels with the origin at the bottom, so the top
        // edge is flipped.
        glScissor(sx0, fbh - (sy0 + sh), sw, sh); // scissor y-origin is the window's bottom
        // Starts at -stripOffset so that copies cover the whole band while the offset moves left.
        for (double xc = -stripOffset; xc < sp.scrollW; xc += sp.tileW) {
            double copyX = (sr.x + sp.scrollX0 + xc) * scale;
            for (int k = 0; k < sp.chunks.length; k++) {
                BufferedImage c = sp.chunks[k];
                // Chunk k starts at k * 4096 strip pixels, which assumes every chunk except the
                // last is 4096 wide.
                rect(stripChunkTex[k], copyX + k * 4096.0 * scale,
                        sr.y * scale, c.getWidth() * scale, c.getHeight() * scale, fbw, fbh);
            }
            // Without a positive tile width the loop would never advance; draw one copy only.
            if (sp.tileW <= 0) {
                break;
            }
        }
        glDisable(GL_SCISSOR_TEST);
    }

    private void rect(int texture, double x, double y, double w, double h, int fbw, int fbh) {
        // Converts framebuffer pixels to NDC; y is flipped because the pixel y axis points down.
        float x0 = (float) (x / fbw * 2 - 1);
        float x1 = (float) ((x + w) / fbw * 2 - 1);
        float yT = (float) (1 - y / fbh * 2);
        float yB = (float) (1 - (y + h) / fbh * 2);
        glUniform4f(uRectLoc, x0, yB, x1, yT);
        glBindTexture(GL_TEXTURE_2D, texture);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadStrip(ScrollText.Strip sp) {
        glBindTexture(GL_TEXTURE_2D, stripStillTex);
        uploadWhole(sp.still, GL_NEAREST);
        // Textures are recreated only when the chunk count changes; otherwise the existing names
        // are refilled.
        if (stripChunkTex.length != sp.chunks.length) {
            for (int t : stripChunkTex) {
                glDeleteTextures(t);
            }
            stripChunkTex = new int[sp.chunks.length];
            for (int k = 0; k < stripChunkTex.length; k++) {
                stripChunkTex[k] = glGenTextures();
            }
        }
        for (int k = 0; k < sp.chunks.length; k++) {
            glBindTexture(GL_TEXTURE_2D, stripChunkTex[k]);
            uploadWhole(sp.chunks[k], GL_LINEAR); // one linear filter across the whole scroll body
        }
    }

    private void uploadWhole(BufferedImage img, int filter) {
        // Assumes an int-backed raster; any other type throws ClassCastException.
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int w = img.getWidth();
        int h = img.getHeight();
        int n = w * h;
        if (upload == null || upload.capacity() < n) {
            // n * 4 bytes, because each pixel is one int.
            upload = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        upload.clear();
        upload.put(px, 0, n);
        upload.flip();
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0,
                GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, upload);
    }

    private void quad(int slot, Rectangle r, double scale, int fbh) {
        int x = (int) Math.round(r.x * scale);
        int w = (int) Math.round(r.width * scale);
        int y = (int) Math.round(r.y * scale);
        int h = (int) Math.round(r.height * scale);
        if (w <= 0 || h <= 0) {
            return;
        }
        // The viewport is set to the item's rect, so the full-screen quad fills only that rect; y
        // is flipped to GL's bottom origin.
        glViewport(x, fbh - (y + h), w, h); // GL viewport y-origin is the window's BOTTOM
        glBindTexture(GL_TEXTURE_2D, tex[slot]);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadInts(int slot, int[] px, int w, int h) {
        int n = w * h;
        if (upload == null || upload.capacity() < n) {
            upload = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        upload.clear();
        upload.put(px, 0, n);
        upload.flip();
        glBindTexture(GL_TEXTURE_2D, tex[slot]);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        // Same size: update in place. New size: reallocate storage and record the new size.
        if (texW[slot] == w && texH[slot] == h) {
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, w, h,
                    GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, upload);
        } else {
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0,
                    GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, upload);
            texW[slot] = w;
            texH[slot] = h;
        }
    }

    private void ensureBuilt(int contextGeneration) {
        // Rebuilds on a new context generation, and after dispose(), which sets program to 0.
        if (builtGeneration == contextGeneration && program != 0) {
            return;
        }
        // The rebuild drops every GL object, so reset the cached texture sizes and versions too
        // (otherwise a stale texW > 0 reports "ready" for a texture that no longer exists).
        for (int i = 0; i < 3; i++) {
            texW[i] = texH[i] = -1;
            uploadedVersion[i] = -1L;
        }
        stripUploaded = -1L;
        // Old names are discarded, not deleted, because they belonged to the previous context.
        stripChunkTex = new int[0]; // rebuild drops GL objects; the next strip upload recreates them

        // Strip shader: textured quad placed at an NDC rect.
        int rv = compile(GL_VERTEX_SHADER, RECT_VERT);
        int rf = compile(GL_FRAGMENT_SHADER, FRAG);
        rectProgram = glCreateProgram();
        glAttachShader(rectProgram, rv);
        glAttachShader(rectProgram, rf);
        glLinkProgram(rectProgram);
        if (glGetProgrami(rectProgram, GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("singer strip shader link failed: " + glGetProgramInfoLog(rectProgram));
        }
        glDeleteShader(rv);
        glDeleteShader(rf);
        uRectLoc = glGetUniformLocation(rectProgram, "uRect");
        uRectTexLoc = glGetUniformLocation(rectProgram, "uTex");
        stripStillTex = glGenTextures();

        int vs = compile(GL_VERTEX_SHADER, VERT);
        int fs = compile(GL_FRAGMENT_SHADER, FRAG);

        program = glCreateProgram();
        glAttachShader(program, vs);
        glAttachShader(program, fs);
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("singer overlay shader link failed: " + glGetProgramInfoLog(program));
        }
        glDeleteShader(vs);
        glDeleteShader(fs);
        uTexLoc = glGetUniformLocation(program, "uTex");

        vao = glGenVertexArrays();
        glBindVertexArray(vao);
        vbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Four corners in strip order: bottom-left, bottom-right, top-left, top-right.
        float[] quad = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f }; // triangle strip, clip space
        glBufferData(GL_ARRAY_BUFFER, quad, GL_STATIC_DRAW);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0L);
        glBindVertexArray(0);

        // NEAREST: these are crisp pre-rendered images drawn about 1:1.
        for (int i = 0; i < 3; i++) {
            tex[i] = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, tex[i]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }
        glBindTexture(GL_TEXTURE_2D, 0);
        builtGeneration = contextGeneration;
    }

    private static int compile(int type, String src) {
        int id = glCreateShader(type);
        glShaderSource(id, src);
        glCompileShader(id);
        if (glGetShaderi(id, GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("singer overlay shader compile failed: " + glGetShaderInfoLog(id));
        }
        return id;
    }

    @Override
    public void dispose() {
        // Deletes only if built; the fields below are reset either way, so the next draw rebuilds.
        if (program != 0) {
            try {
                glDeleteProgram(program);
                glDeleteVertexArrays(vao);
                glDeleteBuffers(vbo);
                for (int t : tex) {
                    glDeleteTextures(t);
                }
                if (rectProgram != 0) {
                    glDeleteProgram(rectProgram);
                }
                glDeleteTextures(stripStillTex);
                for (int t : stripChunkTex) {
                    glDeleteTextures(t);
                }
            } catch (Throwable ignored) {
                // GL cleanup failures are ignored.
            }
        }
        program = vao = vbo = rectProgram = stripStillTex = 0;
        stripChunkTex = new int[0];
        stripUploaded = -1L;
        builtGeneration = -1;
        upload = null;
        for (int i = 0; i < 3; i++) {
            texW[i] = texH[i] = -1;
            uploadedVersion[i] = -1L;
        }
    }
}

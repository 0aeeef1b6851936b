package DrabeRel.Dj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws up to two video frames (deck A and deck B) as full-screen textured quads into the currently
 * bound framebuffer, each blended over what is below by its deck's gain.
 *
 * <p>GL resources (program, VAO, VBO, two textures) are built lazily against the caller-supplied
 * context generation and rebuilt when it changes. A failure switches the layer off; it retries after
 * a cooldown, a limited number of times per context.</p>
 */
final class DjVideoLayer {

    // Full-screen clip-space quad (TRIANGLE_STRIP).
    private static final float[] VERTS = {
            -1f, -1f,   1f, -1f,   -1f,  1f,   1f,  1f
    };

    /**
     * Clip-space y is flipped into the v coordinate, so the first image row, the top of the frame,
     * lands at the top of the screen.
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
                    + "uniform float uGain;\n"
                    + "out vec4 fragColor;\n"
                    + "void main() {\n"
                    + "    vec3 c = texture(uTex, vUv).rgb;\n"
                    + "    fragColor = vec4(c, uGain);\n"
                    + "}\n";

    /**
     * All handles are 0 when unbuilt; a program of 0 marks the layer as needing a build.
     */
    private int program, vao, vbo;
    private int uGainLoc, uTexLoc;
    private final int[] tex = new int[2];
    /**
     * A version of -1 never matches a real frame version, so the first draw after a build always
     * uploads.
     */
    private final int[] uploadedVersion = {-1, -1};
    private final int[] texW = {-1, -1}, texH = {-1, -1};
    private int builtGeneration = -1;
    private boolean broken;
    /** Rebuild-retry policy: up to {@link #MAX_ATTEMPTS} attempts per GL context,
     *  {@link #RETRY_AFTER_MS} apart. */
    private static final long RETRY_AFTER_MS = 5_000;
    /**
     * With 3 attempts 5 s apart, a layer that keeps failing is off for good, in the same context,
     * about 10 s after its first failure.
     */
    private static final int MAX_ATTEMPTS = 3;
    /** The CONTEXT generation {@link #broken} was seen against &mdash; a change means a fresh
     *  context, and the old attempt budget applied to a dead one. */
    private int brokenGeneration = -1;
    /** Failed attempts since the last healthy frame. */
    private int failedAttempts;
    /** Wall-clock ms when the layer last broke &mdash; the retry cooldown's origin. */
    private long brokenSinceMs;
    /** Manual-harness fault injection: the next N {@link #ensureBuilt} calls throw instead
     *  (decrement-on-hit). */
    static volatile int injectBuildFailures;
    /** Which decks landed in the output during the last {@link #draw}. */
    private volatile boolean drewA, drewB;

    /** Did deck A's video sample actually land in the output this frame? */
    boolean drewA() { return drewA; }
    /** Did deck B's video sample actually land in the output this frame? */
    boolean drewB() { return drewB; }

    /**
     * One deck's layer snapshot for a frame. {@code frame} == null means this deck draws nothing.
     */
    static final class Layer {
        BufferedImage frame;
        int width, height;
        float gain;
        int version;

        void set(BufferedImage frame, int width, int height, float gain, int version) {
            this.frame = frame; this.width = width; this.height = height; this.gain = gain; this.version = version;
        }
        void clear() { this.frame = null; this.width = this.height = 0; this.gain = 0f; this.version = -1; }
    }

    /**
     * Draws both layers into the CURRENTLY bound framebuffer. No-op (both flags false) when neither
     * deck has a frame, or while the layer is broken and waiting to retry.
     */
    void draw(int contextGeneration, Layer layerA, Layer layerB) {
        drewA = false; drewB = false;
        // With no frame on either deck the layer returns before touching GL, so an idle layer
        // never builds.
        if ((layerA == null || layerA.frame == null) && (layerB == null || layerB.frame == null)) return;
        if (broken) {
            // A new context resets the retry budget even when it was used up.
            if (contextGeneration != brokenGeneration) {
                // A fresh context &mdash; the old attempt budget died with the old one.
                clearFailure("a new GL context");
            } else if (failedAttempts >= MAX_ATTEMPTS
                    || System.currentTimeMillis() - brokenSinceMs < RETRY_AFTER_MS) {
                // Once the attempt budget is used up, only a new context generation brings the
                // layer back.
                return;
            } else {
                clearFailure("cooldown elapsed (attempt " + (failedAttempts + 1) + " of " + MAX_ATTEMPTS + ")");
            }
        }
        try {
            ensureBuilt(contextGeneration);
            if (program == 0) return; // no program was created
            GL11.glEnable(GL11.GL_BLEND);
            // Color blends by gain (uGain is the fragment alpha) over what is below;
            // destination alpha is kept as it is.
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Destination alpha is multiplied by 1 and source alpha by 0, so the framebuffer alpha
            // the layer draws into stays unchanged.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL20.glUniform1i(uTexLoc, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // A layer is drawn first, then B blends over A, so B's gain decides how much of A
            // shows through.
            drewA = drawOne(0, layerA);
            drewB = drawOne(1, layerB);
            GL30.glBindVertexArray(0);
            GL20.glUseProgram(0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL11.glDisable(GL11.GL_BLEND);
            // failedAttempts resets only here, so a retry that succeeds restores the full budget
            // of 3.
            failedAttempts = 0; // a healthy frame clears the budget
        } catch (Throwable t) {
            // Catching Throwable also covers errors thrown by GL bindings, so a video fault cannot
            // stop the rest of the frame.
            broken = true;
            brokenGeneration = contextGeneration;
            brokenSinceMs = System.currentTimeMillis();
            failedAttempts++;
            drewA = drewB = false;
            System.err.println("[DjVideoLayer] video layer off after attempt " + failedAttempts
                    + " (visualizer and CDG keep running): " + t
                    + (failedAttempts < MAX_ATTEMPTS ? " -- retrying in 5s" : " -- giving up until the GL context is rebuilt"));
        }
    }

    /** Forget the current failure so the next eligible frame rebuilds &mdash; a fresh GL context
     *  or an elapsed cooldown. */
    private void clearFailure(String why) {
        System.err.println("[DjVideoLayer] retrying the video layer: " + why);
        broken = false;
        // Setting builtGeneration to -1 makes the next ensureBuilt rebuild even when the
        // generation is unchanged.
        builtGeneration = -1;
        brokenGeneration = -1;
    }

    /** Is the layer currently switched off after a failure? */
    boolean isBroken() { return broken; }

    /** Draws one deck's layer; false when nothing for it landed. */
    private boolean drawOne(int slot, Layer layer) {
        if (layer == null || layer.frame == null || layer.width <= 0 || layer.height <= 0) return false;
        float gain = layer.gain;
        // A gain of 0.01 or less is treated as silent and skips both the upload and the draw.
        if (gain <= 0.01f) return false;
        // clamp gain to 1
        if (gain > 1f) gain = 1f;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex[slot]);
        boolean resized = texW[slot] != layer.width || texH[slot] != layer.height;
        // A resize needs glTexImage2D to reallocate storage; a new version of the same size only
        // needs glTexSubImage2D.
        if (resized || uploadedVersion[slot] != layer.version) {
            upload(slot, layer.frame, layer.width, layer.height, resized);
            uploadedVersion[slot] = layer.version;
            texW[slot] = layer.width;
            texH[slot] = layer.height;
        }
        GL20.glUniform1f(uGainLoc, gain);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        return true;
    }

    /** Per-slot direct upload buffers, reused while they are large enough. */
    private final java.nio.ByteBuffer[] uploadBuf = new java.nio.ByteBuffer[2];

    private void upload(int slot, BufferedImage img, int w, int h, boolean resize) {
        // This assumes a byte-backed raster with tightly packed 3-byte BGR pixels; another image
        // type throws ClassCastException, which draw() counts as a failed attempt.
        byte[] px = ((DataBufferByte) img.getRaster().getDataBuffer()).getData(); // BGR bytes, uploaded as GL_BGR
        java.nio.ByteBuffer bb = uploadBuf[slot];
        // The buffer only grows, so a smaller frame reuses the larger buffer and the flip limits
        // the upload to the frame's byte length.
        if (bb == null || bb.capacity() < px.length) {
            bb = java.nio.ByteBuffer.allocateDirect(px.length);
            uploadBuf[slot] = bb;
        }
        bb.clear();
        bb.put(px, 0, px.length);
        bb.flip();
        // Alignment 1 is needed because a BGR row, for example 3 x 641 = 1923 bytes, is not always
        // a multiple of 4.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        if (resize) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, w, h, 0, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, bb);
        } else {
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, bb);
        }
    }

    private void ensureBuilt(int contextGeneration) {
        // A rebuild happens when the context generation changes or the program handle is 0.
        if (builtGeneration == contextGeneration && program != 0) return;
        if (injectBuildFailures > 0) {
            injectBuildFailures--;
            throw new IllegalStateException("injected video-layer build failure (harness)");
        }
        // Drop the old handles without deleting them.
        program = vao = vbo = 0;
        tex[0] = tex[1] = 0;
        uploadedVersion[0] = uploadedVersion[1] = -1;
        texW[0] = texW[1] = -1; texH[0] = texH[1] = -1;

        int vs = compile(GL20.GL_VERTEX_SHADER, VERT);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, FRAG);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        // A failed build throws; draw() counts it and retries later.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            // On a link failure the program and both shader objects are left undeleted; the next
            // attempt creates new ones.
            throw new IllegalStateException("video shader link failed: " + GL20.glGetProgramInfoLog(program));
        }
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        uGainLoc = GL20.glGetUniformLocation(program, "uGain");
        uTexLoc = GL20.glGetUniformLocation(program, "uTex");

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, VERTS, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0);
        GL30.glBindVertexArray(0);

        for (int i = 0; i < 2; i++) {
            tex[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex[i]);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        builtGeneration = contextGeneration;
    }

    private static int compile(int type, String src) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        // see ensureBuilt's note
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("video shader compile failed: " + GL20.glGetShaderInfoLog(id));
        }
        return id;
    }

    /**
     * Forgets every GL handle and upload buffer without deleting anything; the next draw rebuilds.
     */
    void dispose() {
        builtGeneration = -1;
        program = vao = vbo = 0;
        tex[0] = tex[1] = 0;
        uploadedVersion[0] = uploadedVersion[1] = -1;
        texW[0] = texW[1] = -1; texH[0] = texH[1] = -1;
        // Dropping the references leaves the direct buffers' memory to be freed by garbage
        // collection.
        uploadBuf[0] = uploadBuf[1] = null; // off-heap; GC frees the memory
        drewA = drewB = false;
    }
}

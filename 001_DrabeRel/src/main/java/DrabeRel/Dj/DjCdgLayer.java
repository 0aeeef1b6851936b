package DrabeRel.Dj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Two CDG layers rendered as textured full-screen quads over the
 * visualizer. This owns its own small shader program, fullscreen VBO
 * and per-layer textures, all built lazily on the first draw.
 *
 * <p>A GL failure turns the whole CDG layer off while the visualizer
 * keeps running underneath; it is retried after a cooldown and again
 * whenever a new GL context appears.</p>
 */
final class DjCdgLayer {

    /** One composite layer. {@code version} changes only on a new
     * frame, so unchanged layers skip the texture upload. */
    static final class Layer {
        BufferedImage frame;
        float gain;
        /**
         * -1, set by clear(), never matches a real uploaded version, so the next frame after a
         * clear is always uploaded.
         */
        int version;

        void set(BufferedImage frame, float gain, int version) {
            this.frame = frame;
            this.gain = gain;
            this.version = version;
        }

        void clear() {
            this.frame = null;
            this.gain = 0f;
            this.version = -1;
        }
    }

    /**
     * GLSL 330 with explicit attribute locations needs a 3.3 core-capable context; location 0
     * matches the attribute pointer set in ensureBuilt.
     */
    private static final String VERT =
            "#version 330\n"
            + "layout(location = 0) in vec2 aPos;\n"
            + "out vec2 vUv;\n"
            + "void main() {\n"
            // Fullscreen-quad strip: (-1,-1) (1,-1) (-1,1) (1,1); v=0 maps
            // to the top edge so the texture's row 0 lands at the top of
            // the screen.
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
            // Gain scales alpha only.
            + "    vec4 c = texture(uTex, vUv);\n"
            + "    fragColor = vec4(c.rgb, c.a * uGain);\n"
            + "}\n";

    private int program;
    private int vao;
    private int vbo;
    private int uGainLoc;
    private int uTexLoc;

    /** Slot 0 holds layer a, slot 1 layer b. */
    private final int[] tex = new int[2];
    /**
     * -1 means the slot holds no frame for the current textures, which forces an upload on the
     * next draw.
     */
    private final int[] uploadedVersion = {-1, -1};
    private int builtGeneration = -1;
    private boolean broken;
    /** Whether each slot actually painted during the last draw. */
    private volatile boolean drewA;
    private volatile boolean drewB;

    /** Draw outcomes of the two layers from the last {@link #draw} call. */
    boolean drewA() { return drewA; }
    boolean drewB() { return drewB; }

    /** Draws layer a then layer b over the current framebuffer. Any GL
     * failure turns the CDG layer off and leaves the visualizer
     * untouched. */
    void draw(int contextGeneration, Layer a, Layer b) {
        // Cleared before any early return, so callers never read last frame's draw results.
        drewA = false;
        drewB = false;
        if (a == null && b == null) return;

        // A broken layer is retried: right away on a new GL context,
        // otherwise once the 5s cooldown has passed, for at most 3 failed
        // attempts in a row.
        if (broken) {
            if (contextGeneration != brokenGeneration) {
                clearFailure("a new GL context");
            } else if (failedAttempts >= 3
                    || System.currentTimeMillis() - brokenSinceMs < 5000L) {
                return;
            } else {
                clearFailure("cooldown elapsed (attempt "
                        + (failedAttempts + 1) + " of 3)");
            }
        }
        try {
            ensureBuilt(contextGeneration);
            // A build that returns without throwing leaves program set, so this is a guard rather
            // than a normal path.
            if (program == 0) return;
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Colour uses standard alpha blending, but the destination alpha is kept as it is
            // (source 0, destination 1), so the layers never change the framebuffer's alpha.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ZERO, GL11.GL_ONE);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL20.glUniform1i(uTexLoc, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Layer b is drawn after layer a, so b ends up on top of a.
            drewA = drawOne(0, a);
            drewB = drawOne(1, b);

            GL30.glBindVertexArray(0);
            GL20.glUseProgram(0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL11.glDisable(GL11.GL_BLEND);
            // Reached only after both layers draw without throwing.
            failedAttempts = 0; // a clean frame resets the attempt count
        } catch (Throwable t) {
            // Turn the layer off and remember when and on which context it
            // failed, for the retry logic above.
            broken = true;
            brokenGeneration = contextGeneration;
            brokenSinceMs = System.currentTimeMillis();
            failedAttempts++;
            drewA = false;
            drewB = false;
            System.err.println("[DjCdgLayer] CDG layer off after attempt "
                    + failedAttempts + " (visualizer keeps running): " + t
                    + (failedAttempts < 3 ? " -- retrying in 5s"
                    : " -- giving up until the GL context is rebuilt"));
        }
    }

    /** Retry bookkeeping — see {@link #draw}. */
    private long brokenSinceMs;
    private int brokenGeneration = -1;
    private int failedAttempts;
    private void clearFailure(String why) {
        System.err.println("[DjCdgLayer] retrying the CDG layer: " + why);
        broken = false;
        // Together with the reset in ensureBuilt, this means a retry always builds fresh objects,
        // never reuses the failed ones.
        builtGeneration = -1;   // force a full shader/texture regeneration
        brokenGeneration = -1;
    }

    /** Failure injection for tests: the next N builds throw. */
    static volatile int injectBuildFailures = 0;

    /** Whether the CDG layer is currently turned off after a failure. */
    boolean isBroken() { return broken; }

    private boolean drawOne(int slot, Layer layer) {
        if (layer == null || layer.frame == null) return false;
        float gain = layer.gain;
        // A gain of 0.01 or less is treated as invisible and skips the draw and the upload; gains
        // above 1 are clamped because the shader multiplies alpha by the gain.
        if (gain <= 0.01f) return false;
        if (gain > 1f) gain = 1f;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex[slot]);
        // This compares for a different value, not a higher one, so any version change uploads;
        // both slots share one texture unit, so the bind must come first.
        if (uploadedVersion[slot] != layer.version) {
            upload(layer.frame);
            uploadedVersion[slot] = layer.version;
        }
        GL20.glUniform1f(uGainLoc, gain);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        return true;
    }

    /** Re-uploads the whole 300x216 layer; the int-packed pixels are
     * passed as BGRA with INT_8_8_8_8_REV. */
    private void upload(BufferedImage img) {
        // Requires an int-packed image (such as TYPE_INT_ARGB) of exactly 300x216; any other
        // raster type throws ClassCastException, which turns the layer off.
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // Must match the 300x216 storage allocated in ensureBuilt, or GL reports an error for
        // updating outside the texture.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                300, 216,
                GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, px);
    }

    private void ensureBuilt(int contextGeneration) {
        // Rebuilds only when the context generation changes or after a reset clears the program.
        if (builtGeneration == contextGeneration && program != 0) return;
        if (injectBuildFailures > 0) {
            injectBuildFailures--;
            // Thrown before any handle is reset, so it counts as an ordinary build failure in
            // draw's retry logic.
            throw new IllegalStateException("injected CDG build failure (harness)");
        }
        // Old GL objects are not deleted here, only the handles are reset.
        program = 0; vao = 0; vbo = 0; tex[0] = tex[1] = 0;
        uploadedVersion[0] = uploadedVersion[1] = -1;
        int vs = compile(GL20.GL_VERTEX_SHADER, VERT);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, FRAG);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        // On a throw here, program keeps the failed id, but builtGeneration is still stale, so the
        // next attempt rebuilds.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("CDG shader link failed: "
                    + GL20.glGetProgramInfoLog(program));
        }
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        uGainLoc = GL20.glGetUniformLocation(program, "uGain");
        uTexLoc = GL20.glGetUniformLocation(program, "uTex");

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Vertex order matches the triangle-strip order in VERT: bottom-left, bottom-right,
        // top-left, top-right.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] {
                -1, -1,  1, -1,  -1, 1,  1, 1 }, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
        GL30.glBindVertexArray(0);

        for (int i = 0; i < 2; i++) {
            tex[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex[i]);
            // Storage is allocated once here; frames only update it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                    300, 216, 0,
                    GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, (int[]) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Set last, so a build that fails partway is redone in full next time.
        builtGeneration = contextGeneration;
    }

    private static int compile(int type, String src) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("CDG shader compile failed: "
                    + GL20.glGetShaderInfoLog(id));
        }
        return id;
    }

    /** Forgets the build generation and all cached GL handles, so the
     * next draw rebuilds everything from scratch. */
    void dispose() {
        builtGeneration = -1;
        program = 0; vao = 0; vbo = 0; tex[0] = tex[1] = 0;
        uploadedVersion[0] = uploadedVersion[1] = -1;
        drewA = false;
        drewB = false;
    }
}

package DrabeRel.About.gl;

import org.lwjgl.opengl.GL11;

/**
 * The About crawl scene: the credits crawl on its tilted slab over a spinning desert planet
 * with its atmosphere, the transport fleeing and the StarDestroyer passing overhead after it.
 * One cycle lasts {@link #CYCLE_SECONDS}; {@link #start()} runs the clock, {@link #reset()}
 * returns it to frame 0, and {@code -Dqup.aboutGlFreezeT=<s>} pins the scene time.
 */
final class StarWarsScene implements SceneCanvas.FrameRenderer {

    /**
     * PASS_END equals this, so the StarDestroyer's pass ends exactly as the clock wraps to 0.
     */
    static final float CYCLE_SECONDS = 83.8f;
    /** The crawl runs from 1 s to 64 s, fading over its first and last 2 s. */
    private static final float CRAWL_START = 1f, CRAWL_END = 64f, FADE = 2f;
    /** The StarDestroyer's pass: from behind the camera to beyond the transport. */
    private static final float PASS_START = 58f, PASS_END = CYCLE_SECONDS;
    /**
     * Linear in the pass fraction: z 50 at 58 s, -40 at 83.8 s; halfway (70.9 s) gives z 5.
     */
    private static final float PASS_Z0 = 50f, PASS_Z1 = -40f;

    private static final String LIT_VERT = ""
        + "#version 330\n"
        + "layout(location = 0) in vec3 aPos;\n"
        + "layout(location = 1) in vec3 aNormal;\n"
        + "layout(location = 2) in vec3 aAttr;\n"
        + "uniform mat4 uModel;\n"
        + "uniform mat4 uViewProj;\n"
        + "out vec3 vNormal;\n"
        + "out vec3 vAttr;\n"
        + "void main() {\n"
        + "    gl_Position = uViewProj * uModel * vec4(aPos, 1.0);\n"
        + "    vNormal = mat3(uModel) * aNormal;\n"
        + "    vAttr = aAttr;\n"
        + "}\n";

    /** Flat colour (GlMesh: aAttr is the vertex colour), lit by one sun. */
    private static final String FLAT_FRAG = ""
        + "#version 330\n"
        + "in vec3 vNormal;\n"
        + "in vec3 vAttr;\n"
        + "uniform float uAlpha;\n"
        + "out vec4 fragColor;\n"
        + "void main() {\n"
        + "    float d = max(dot(normalize(vNormal), normalize(vec3(-0.5, 0.6, 0.6))), 0.0);\n"
        + "    fragColor = vec4(vAttr * (0.2 + 0.8 * d), uAlpha);\n"
        + "}\n";

    /** Textured (TexturedMesh: aAttr.xy is the texture coordinate), same sun. */
    private static final String TEX_FRAG = ""
        + "#version 330\n"
        + "in vec3 vNormal;\n"
        + "in vec3 vAttr;\n"
        + "uniform sampler2D uTex;\n"
        + "out vec4 fragColor;\n"
        + "void main() {\n"
        + "    float d = max(dot(normalize(vNormal), normalize(vec3(-0.5, 0.6, 0.6))), 0.0);\n"
        + "    fragColor = vec4(texture(uTex, vAttr.xy).rgb * (0.25 + 0.75 * d), 1.0);\n"
        + "}\n";

    private GlProgram litFlat, litTextured;
    private final Planet planet = new Planet(0f, -130f, -160f, 60f, 48, 32, 0.02f);
    private final Atmosphere atmosphere = new Atmosphere(0f, -130f, -160f, 63f, 48, 32);
    private final TransportShip transport = new TransportShip();
    private final StarDestroyer destroyer = new StarDestroyer();
    /**
     * False when the model failed to build; render then skips the StarDestroyer entirely.
     */
    private boolean destroyerBuilt;
    private final CrawlText crawl = new CrawlText();

    /** Scene clock: running from {@code anchor} (canvas seconds), or held at {@code held}. */
    private volatile boolean running = false, resetRequested = true;
    private double anchor = 0, held = 0;

    @Override
    public void init() {
        litFlat = new GlProgram(LIT_VERT, FLAT_FRAG);
        litTextured = new GlProgram(LIT_VERT, TEX_FRAG);
        planet.build();
        atmosphere.build();
        transport.build();
        try {
            destroyer.build();
            destroyerBuilt = true;
        } catch (IllegalStateException e) {
            // Model missing: the scene plays without it.
            System.err.println("[AboutGL] " + e.getMessage() + ": " + e.getCause());
        }
        crawl.build();
    }

    void start() {
        running = true;
    }

    void reset() {
        resetRequested = true;
    }

    private double sceneTime(double elapsed) {
        // Read every frame; an unparsable value falls through to the live clock.
        String freeze = System.getProperty("qup.aboutGlFreezeT");
        if (freeze != null) {
            try {
                return Double.parseDouble(freeze);
            } catch (NumberFormatException ignored) {
                // not a number: the live clock runs
            }
        }
        // A reset re-anchors to now and zeroes held, so the next frame shows time 0, running or
        // not.
        if (resetRequested) {
            resetRequested = false;
            anchor = elapsed;
            held = 0;
        }
        if (!running) {
            // While stopped the anchor slides with elapsed, so a later start() continues from held
            // instead of jumping.
            anchor = elapsed - held;
            return held;
        }
        // Wraps into [0, 83.8); e.g. 90 s past the anchor gives 6.2 s.
        held = (elapsed - anchor) % CYCLE_SECONDS;
        return held;
    }

    @Override
    public void render(int width, int height, double elapsedSeconds) {
        double t = sceneTime(elapsedSeconds);
        Mat4 proj = Mat4.perspective((float) Math.toRadians(50), width / (float) height, 0.1f, 600f);
        // Camera just behind the crawl, a little above it, pitched down.
        Mat4 view = Mat4.rotationX((float) Math.toRadians(12)).multiply(Mat4.translation(0f, 4f, -14f));
        // proj·view, so the view transform applies first.
        Mat4 viewProj = proj.multiply(view);

        litFlat.use();
        litFlat.uniformMat4("uViewProj", viewProj);
        litFlat.uniform1f("uAlpha", 1f);
        // Opaque geometry goes first so the blended atmosphere below is depth-tested against it.
        planet.draw(litFlat, t);
        transport.draw(litFlat);

        if (destroyerBuilt) {
            float pass = clamp01((float) ((t - PASS_START) / (PASS_END - PASS_START)));
            litTextured.use();
            litTextured.uniformMat4("uViewProj", viewProj);
            // uTex samples texture unit 0.
            litTextured.uniform1i("uTex", 0);
            destroyer.draw(litTextured, new Vec3(0f, 4f, PASS_Z0 + (PASS_Z1 - PASS_Z0) * pass));
        }

        // The atmosphere shell: blended, writing no depth.
        GL11.glEnable(GL11.GL_BLEND);
        // Additive blend: each atmosphere fragment adds 0.25 × its colour, so the shell only
        // brightens.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GL11.glDepthMask(false);
        litFlat.use();
        litFlat.uniform1f("uAlpha", 0.25f);
        atmosphere.draw(litFlat);
        // Restored before the next frame's opaque pass, which needs depth writes and no blending.
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);

        float progress = clamp01((float) ((t - CRAWL_START) / (CRAWL_END - CRAWL_START)));
        // Ramps 0→1 over 1..3 s and 1→0 over 62..64 s; e.g. t = 2 gives 0.5.
        float alpha = clamp01((float) Math.min((t - CRAWL_START) / FADE, (CRAWL_END - t) / FADE));
        crawl.draw(progress, alpha, viewProj);
        // Fades in over 58..60 s and stays at 1 until the cycle wraps.
        crawl.drawAttribution(clamp01((float) ((t - PASS_START) / FADE)), viewProj);
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    public void dispose() {
        crawl.dispose();
        destroyer.dispose();
        transport.dispose();
        atmosphere.dispose();
        planet.dispose();
        // Null when init() never ran or threw before creating them.
        if (litFlat != null) litFlat.dispose();
        if (litTextured != null) litTextured.dispose();
    }
}

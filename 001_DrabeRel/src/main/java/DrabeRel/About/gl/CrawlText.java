package DrabeRel.About.gl;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The end-credits text as a crawl on a single quad tilted by {@link #TILT_DEG}.
 * The paragraphs are pre-rendered once into a tall texture; a window of
 * {@link #WINDOW_V} texture height slides down it as the crawl plays.
 * Drawing blends and writes no depth.
 */
final class CrawlText {

    /** {@code \n} splits a line. */
    private static final String[] PARAGRAPHS = {
        "Original AutoKDJ /\nRotation Engine\nDana R\n\nJava Port\nLee KT\n\nJava 21 / 2026 Updates\nSam W",
        "v2.8.4 — Aug 17, 2026\n\nLarge-catalog cloud sync fix\nBad-media review & export",
        "v2.8.3 — Aug 16, 2026\n\nMobile push fix for\nKJ-added songs",
        "v2.8.2 — Aug 14, 2026\n\nDJ mode crossfader fix\nmacOS lyrics flicker fix",
        "v2.8.1 — Aug 12, 2026\n\nMilkDrop visualizer\nWindows load fix",
        "v2.8.0 — Aug 12, 2026\n\nDJ mode\nAuto DJ\nFLAC / OGG playback\nMilkDrop starter pack\nApple Silicon build\nFaster cold start",
        "v2.7.0 — Aug 7, 2026\n\nMilkDrop visuals\nbehind the lyrics\nPreset controls & playlists\nColumn layout fixes",
        "v2.6.1 — Aug 7, 2026\n\nHotfix — startup freeze",
        "v2.6.0 — Aug 6, 2026\n\nBackground visualizations\nStart videos with audio\nSilence-mode crossfade fix\nFolder-collapse memory fix",
        "v2.5.0 — Jul 31, 2026\n\nControl panel settings-save\nfixes across many panes",
        "v2.4.1 — Jul 31, 2026\n\nMin singers in playlist fix\nDead-session kiosk fix\nTouchscreen locked-slot display"
    };

    /** Texture width in px; lines are centered in it. */
    private static final int   IMG_WIDTH   = 720;
    private static final Color TEXT_COLOR  = new Color(0xFFFF66); // pale yellow

    /** Credit line drawn below the crawl. */
    private static final String ATTRIBUTION_TEXT = "Model by Starling42";
    /** Half-width of the credit quad in world units. */
    private static final float ATTR_HALF_W = 1.6f;
    /** World position the credit quad is centered on. */
    private static final float ATTR_PIVOT_X = 0.0f;
    private static final float ATTR_PIVOT_Y = -8.5f;
    private static final float ATTR_PIVOT_Z = 5.4f;

    /** Crawl slab half-width; local x spans ±1 and is scaled by this. */
    private static final float HALF_W = 3.2f;
    /** Local height of the slab; y spans 0 … LOCAL_H. */
    static final float LOCAL_H = 9.0f;
    /** Tilt about local X. */
    private static final float TILT_DEG = -55.0f;
    /** Slab origin in world space. */
    private static final float PIVOT_X = 0.0f, PIVOT_Y = -9.1f, PIVOT_Z = 5.4f;

    private static final String VERT = ""
        + "#version 330\n"
        + "layout(location = 0) in vec2 aPos;\n"
        + "layout(location = 1) in float aQv;\n"
        + "uniform mat4 uMvp;\n"
        + "uniform float uScrollV;\n"
        + "uniform float uWindowV;\n"
        + "out vec2 vUv;\n"
        + "void main() {\n"
        + "    gl_Position = uMvp * vec4(aPos, 0.0, 1.0);\n"
        + "    float v = uScrollV - aQv * uWindowV;\n"
        + "    vUv = vec2((aPos.x + 1.0) * 0.5, v);\n"
        + "}\n";

    /** Fragment shader. uAlpha is the global fade-in/out multiplier. */
    private static final String FRAG = ""
        + "#version 330\n"
        + "in vec2 vUv;\n"
        + "uniform sampler2D uTex;\n"
        + "uniform float uAlpha;\n"
        + "out vec4 fragColor;\n"
        + "void main() {\n"
        + "    vec4 c = texture(uTex, vUv);\n"
        + "    fragColor = vec4(c.rgb, c.a * uAlpha);\n"
        + "}\n";

    private GlProgram program;
    private int vao, vbo, tex;
    /** Cached texture size. */
    private int texWidth, texHeight;

    /** V-size of the visible window. */
    private static final float WINDOW_V = 0.22f;

    /** The credit line — a separate small textured quad. */
    private int attrVao, attrVbo, attrTex;
    /** Attribution w/h aspect, so the model scale never distorts the text.
     *  Default keeps draw() safe if build() somehow didn't run. */
    private float attrAspect = 1f;

    /**
     * Must run with a current GL context. Any other method that uses GL objects assumes this has
     * already run; draw() and drawAttribution() return early until the program exists.
     */
    void build() {
        program = new GlProgram(VERT, FRAG);

        // The credit texture and quad are built first. Both the credit and the crawl then share
        // the one program created above.
        buildAttribution();

        BufferedImage img = buildTextImage();
        texWidth = img.getWidth();
        texHeight = img.getHeight();
        // TYPE_INT_ARGB keeps one packed int per pixel. BGRA with UNSIGNED_INT_8_8_8_8_REV reads
        // that int as A,R,G,B from high to low byte on any byte order, so no channel swizzle is
        // needed.
        int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Image row 0 is the top of the document and lands at texture V 0. So V grows down the
        // text, and larger V means later lines.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, texWidth, texHeight,
                0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping matters because V runs outside 0..1 at both ends of the crawl. For example, it
        // reaches −0.22 at progress 0. Repeat wrapping would show text from the opposite end
        // instead.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Slab split into horizontal bands; every vertex carries its quad
        // coordinate qv (0 … 1 along the slab), which the shader turns into
        // texture V. Two triangles (6 verts) per band.
        final int STRIP = 24;
        // 24 bands × 6 verts × 3 floats = 432 floats. The draw count in draw() is hard-coded to 24
        // × 6, so STRIP and that count must change together.
        float[] verts = new float[STRIP * 6 * 3]; // per vertex: aPos.x, aPos.y(local), qv
        int vi = 0;
        for (int i = 0; i < STRIP; i++) {
            float qv0 = i / (float) STRIP;
            float qv1 = (i + 1) / (float) STRIP;
            // Band edges are spread evenly along the slab. For example, band 0 spans y 0 … 0.375
            // with qv 0 … 1/24.
            float y0 = qv0 * LOCAL_H, y1 = qv1 * LOCAL_H;
            vi = putVert(verts, vi, -1f, y0, qv0);
            vi = putVert(verts, vi,  1f, y0, qv0);
            vi = putVert(verts, vi,  1f, y1, qv1);
            vi = putVert(verts, vi, -1f, y0, qv0);
            vi = putVert(verts, vi,  1f, y1, qv1);
            vi = putVert(verts, vi, -1f, y1, qv1);
        }

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // The stride of 3 floats covers x, y and qv. Attribute 1 starts at byte 8, right after the
        // two position floats.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 1, GL11.GL_FLOAT, false, 3 * Float.BYTES, 2L * Float.BYTES);
        GL30.glBindVertexArray(0);
    }

    /** Writes {@code (x, y, qv)} and returns the next free index. */
    private static int putVert(float[] arr, int i, float x, float y, float qv) {
        arr[i] = x; arr[i + 1] = y; arr[i + 2] = qv;
        return i + 3;
    }

    /** Renders the credit line to a transparent texture and uploads it as
     *  a single quad (the credit doesn't scroll, so it needs no strips). */
    private void buildAttribution() {
        Font font = new Font(Font.SERIF, Font.ITALIC, 26);
        BufferedImage ref = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = ref.createGraphics().getFontMetrics(font);
        // A 20 px horizontal and 10 px vertical margin keep antialiased glyph edges off the
        // clamped texture border.
        int w = fm.stringWidth(ATTRIBUTION_TEXT) + 20;
        int h = fm.getHeight() + 10;

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        // The baseline sits at ascent + 5, which places the 5 px top margin above the tallest
        // glyphs.
        g.drawString(ATTRIBUTION_TEXT, (w - fm.stringWidth(ATTRIBUTION_TEXT)) / 2, fm.getAscent() + 5);
        g.dispose();

        int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        attrTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, attrTex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h,
                0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // The mesh is a flat ±1 quad; record its real aspect so draw() can keep
        // both axes the SAME size in world space (no horizontal squash).
        attrAspect = w / (float) h;

        // Full ±1 quad; qv is 0 on the bottom edge and 1 on the top edge.
        float[] verts = {
            -1, -1, 0,   1, -1, 0,   1,  1, 1,
            -1, -1, 0,   1,  1, 1,  -1,  1, 1,
        };
        // This uses the same attribute layout as the crawl mesh, so the one vertex shader serves
        // both meshes.
        attrVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(attrVao);
        attrVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, attrVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 1, GL11.GL_FLOAT, false, 3 * Float.BYTES, 2L * Float.BYTES);
        GL30.glBindVertexArray(0);
    }

    /** Rasterizes all paragraphs into a single tall, transparent image; the
     *  crawl window later selects the portion it needs. */
    private BufferedImage buildTextImage() {
        Font font = new Font(Font.SERIF, Font.BOLD, 30);
        BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = measure.createGraphics().getFontMetrics(font);
        // lineH and paraGap are truncated to whole pixels. progressWhenLineTopVanishes() repeats
        // the same arithmetic and must stay identical to it, or the timing it reports drifts from
        // the pixels.
        int lineH = (int) (fm.getHeight() * 1.35f);
        int paraGap = (int) (fm.getHeight() * 1.85f);

        int totalH = 0;
        for (String para : PARAGRAPHS) {
            // split drops trailing empty strings but keeps inner ones. So "\n\n" inside a
            // paragraph counts as a blank line of full lineH.
            int lines = para.split("\n").length;
            totalH += lines * lineH + paraGap;
        }

        // Math.max keeps the image height at least 1 if the total height is ever 0, because
        // BufferedImage rejects a zero size.
        BufferedImage img = new BufferedImage(IMG_WIDTH, Math.max(1, totalH),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(TEXT_COLOR);

        // The first baseline sits at the ascent, so line tops start at row 0. This matches row = 0
        // for line 0 in progressWhenLineTopVanishes().
        int y = fm.getAscent();
        for (String para : PARAGRAPHS) {
            for (String line : para.split("\n")) {
                int sw = fm.stringWidth(line);
                // Lines wider than 720 px get a negative x and are cut off at both sides rather
                // than wrapped.
                g.drawString(line, (IMG_WIDTH - sw) / 2, y);
                y += lineH;
            }
            y += paraGap;
        }
        g.dispose();
        return img;
    }

    /** Total number of source lines across all paragraphs. */
    int lineCount() {
        int n = 0;
        // This uses the same split as the layout, so blank lines inside a paragraph are counted
        // too.
        for (String para : PARAGRAPHS) n += para.split("\n").length;
        return n;
    }

    /**
     * The progress at which the top of source line {@code lineIndex} (0-based,
     * in draw order across paragraphs) has scrolled out of the crawl window.
     *
     * <p>Inverts the scroll mapping in {@link #draw}: the window spans V from
     * {@code progress·(1+WINDOW_V) − WINDOW_V} to {@code progress·(1+WINDOW_V)},
     * so a row at document fraction {@code f} has left it once
     * {@code progress = (f + WINDOW_V) / (1 + WINDOW_V)}. Layout uses the same
     * font and spacing as {@link #buildTextImage()}.</p>
     */
    float progressWhenLineTopVanishes(int lineIndex) {
        // This re-measures with the same font as buildTextImage(). It needs no GL context and can
        // be called before build().
        Font font = new Font(Font.SERIF, Font.BOLD, 30);
        BufferedImage m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = m.createGraphics().getFontMetrics(font);
        int lineH = (int) (fm.getHeight() * 1.35f);
        int paraGap = (int) (fm.getHeight() * 1.85f);
        int totalH = 0;
        for (String para : PARAGRAPHS) totalH += para.split("\n").length * lineH + paraGap;

        int row = 0, idx = 0;
        for (String para : PARAGRAPHS) {
            for (String ignored : para.split("\n")) {
                if (idx == lineIndex) {
                    // Example: line 0 has f = 0, which gives progress 0.22 / 1.22 ≈ 0.18. The last
                    // row of the document gives a value just under 1.
                    float f = row / (float) totalH; // document fraction from top
                    return (f + WINDOW_V) / (1f + WINDOW_V);
                }
                row += lineH;
                idx++;
            }
            row += paraGap;
        }
        // Indices out of range, including negative ones, return 2. That is past any progress in
        // 0..1, so the line is never treated as vanished.
        return 2f; // no such line
    }

    /** The quad's tilted model→world transform, shared by rendering and
     *  {@link #localToWorld}. */
    private static Mat4 quadModel() {
        // Order is scale, then tilt, then translate. Scaling only x keeps local y in slab units,
        // so LOCAL_H stays the slab length after the tilt.
        return Mat4.translation(PIVOT_X, PIVOT_Y, PIVOT_Z)
                .multiply(Mat4.rotationX((float) Math.toRadians(TILT_DEG)))
                .multiply(Mat4.scale(HALF_W, 1f, 1f));
    }

    /** A point on the crawl quad, as a world-space position. {@code lx} is
     *  across (-1..1), {@code ly} runs along the slab (0 … {@link #LOCAL_H}). */
    Vec3 localToWorld(float lx, float ly) {
        // This uses the same matrix as draw(), so points stay on the drawn quad if the tilt or
        // pivot changes.
        float[] c = quadModel().transformPoint4(new Vec3(lx, ly, 0f));
        return new Vec3(c[0], c[1], c[2]);
    }

    /**
     * Draws the tilted crawl window. {@code progress} 0 → text not yet in the
     * window, 1 → text fully scrolled through it. {@code alpha} is the global
     * fade multiplier.
     */
    void draw(float progress, float alpha, Mat4 viewProj) {
        if (program == null) return;

        Mat4 model = quadModel();
        Mat4 mvp = viewProj.multiply(model);

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are turned off so transparent texels do not hide geometry drawn later
        // behind the slab. Blend and depth mask are restored to enabled and true at the end,
        // whatever they were before.
        GL11.glDepthMask(false); // transparent: write no depth

        program.use();
        program.uniformMat4("uMvp", mvp);
        // Map [0,1] progress so the text scrolls fully through the window.
        program.uniform1f("uScrollV", progress * (1f + WINDOW_V));
        program.uniform1f("uWindowV", WINDOW_V);
        program.uniform1f("uAlpha", alpha);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        program.uniform1i("uTex", 0);

        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 24 * 6); // 24 bands × 6 verts
        GL30.glBindVertexArray(0);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws the credit line as an untilted quad centered on the attribution pivot.
     * @param alpha 0…1; nothing is drawn at 0 or below.
     */
    void drawAttribution(float alpha, Mat4 viewProj) {
        // This also returns when alpha is NaN is not the case; it returns only for alpha ≤ 0, so
        // fully faded frames skip the GL state changes.
        if (program == null || alpha <= 0f) return;

        // World = translate(pivot)·S·quad, with w/h = attrAspect kept on both
        // axes (no squash): model x half-width ATTR_HALF_W, model y half-height
        // ATTR_HALF_W / attrAspect.
        Mat4 model = Mat4.translation(ATTR_PIVOT_X, ATTR_PIVOT_Y, ATTR_PIVOT_Z)
                .multiply(Mat4.scale(ATTR_HALF_W, ATTR_HALF_W / attrAspect, 1f));
        Mat4 mvp = viewProj.multiply(model);

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);

        program.use();
        program.uniformMat4("uMvp", mvp);
        // With both uniforms at 1, V = 1 − qv. The bottom edge then samples the image's bottom
        // row, so the text stands upright.
        program.uniform1f("uScrollV", 1f);   // source the whole 0..1 V range
        program.uniform1f("uWindowV", 1f);
        program.uniform1f("uAlpha", alpha);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, attrTex);
        program.uniform1i("uTex", 0);

        GL30.glBindVertexArray(attrVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        GL30.glBindVertexArray(0);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

    void dispose() {
        if (program != null) program.dispose();
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (tex != 0) GL11.glDeleteTextures(tex);
        if (attrVbo != 0) GL15.glDeleteBuffers(attrVbo);
        if (attrVao != 0) GL30.glDeleteVertexArrays(attrVao);
        if (attrTex != 0) GL11.glDeleteTextures(attrTex);
        program = null;
        // Zeroing the handles means a second dispose() deletes nothing. draw() returns early until
        // build() runs again.
        tex = vbo = vao = attrTex = attrVbo = attrVao = 0;
    }
}

/*
 * Turns a part's layer list into pixels in two passes. The layers below liveStart are rendered
 * into an off-screen buffer sized for the device scale and kept in an access-ordered cache; any
 * live layers are rendered each frame onto a fresh copy of that buffer, and the result is drawn
 * into the caller's graphics. render walks the layers in order and, for each one, skips it, draws
 * a fallback picture, draws an image (drawMode and, for non-normal blends, blend) or runs an
 * effect that rewrites the buffer's pixels. Decoded art is shared through a second map keyed by
 * file path, which paintRotated and paintFixed also use, although they bypass the render cache;
 * clear empties both maps.
 */
package DrabeRel.Skin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Draws a {@link SkinPart}'s layer stack: image layers (nine-slice, tile, stretch, fixed,
 * rotate; the @2x art above device scale 1; tint, overflow, opacity and blend) and effect
 * layers, gated by the quality tier.
 *
 * <p>Each state is rendered once per (part, state, size, device scale, tier, tokens) into an
 * off-screen image and blitted after that. At FULL tier the layers from {@link #liveStart}
 * upward (a pulse and its target) are drawn again every frame over the cached base.</p>
 *
 * <p>Insets, overflow and margins are {top, left, bottom, right}.</p>
 */
public final class SkinPainter {

    private SkinPainter() {}

    /** How many renders (cache misses) have run; the cache test counts these. */
    public static int renders;

    /**
     * Upper bound on cached renders; each new size, state, tier or token map makes a new entry.
     */
    private static final int CACHE_MAX = 512;

    /** One cached render of the layers below the live ones. */
    private record Key(SkinPart part, String state, int w, int h, double scale,
                       SkinLayer.Tier tier, int tokens) {}
    private record Rendered(BufferedImage img, boolean drew) {}

    /**
     * Access order plus removeEldestEntry makes this an LRU: once 513 entries exist, the one used
     * least recently is dropped.
     */
    private static final Map<Key, Rendered> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<Key, Rendered>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Key, Rendered> e) {
                    return size() > CACHE_MAX;
                }
            });

    /**
     * Decoded art keyed by absolute file path; it holds layer art and fallback pictures alike.
     */
    private static final Map<String, Img> IMAGES = Collections.synchronizedMap(new HashMap<>());

    /** A layer's art at 1x and, when the pack has it, 2x. */
    public static final class Img {
        public final BufferedImage x1;
        private final BufferedImage x2;

        Img(BufferedImage x1, BufferedImage x2) { this.x1 = x1; this.x2 = x2; }

        /** Natural size, in user-space pixels. */
        public int w() { return x1 == null ? 0 : x1.getWidth(); }
        public int h() { return x1 == null ? 0 : x1.getHeight(); }

        /** The @2x art at any device scale above 1 when there is one, else the @1x art. */
        public BufferedImage pick(double scale) { return scale > 1 && x2 != null ? x2 : x1; }
    }

    /** Drop every cached render and image (a pack or tier change). */
    public static void clear() {
        // Both maps are emptied, so every part is rendered again and its art is read from disk
        // again on the next paint.
        CACHE.clear();
        IMAGES.clear();
    }

    public static Img image(SkinLayer l) {
        // A layer without a 1x file gets an empty Img (size 0, pick null), which the drawing code
        // skips.
        if (l.file1x == null) return new Img(null, null);
        // Each file is decoded once per cache lifetime; a failed read is stored with a null x1 and
        // is not retried until clear.
        return IMAGES.computeIfAbsent(l.file1x.getAbsolutePath(),
                k -> new Img(read(l.file1x), l.file2x == null ? null : read(l.file2x)));
    }

    /**
     * Read errors are logged and return null rather than interrupting a paint.
     */
    private static BufferedImage read(File f) {
        try {
            return ImageIO.read(f);
        } catch (Exception e) {
            System.err.println("[Skin] could not read " + f + ": " + e);
            return null;
        }
    }

    /** The device pixels per user-space pixel of {@code g}. */
    public static double deviceScale(Graphics2D g) {
        AffineTransform t = g.getTransform();
        // The length of the transformed x unit vector: a 2x transform gives 2, and a 90 degree
        // turn at 1x still gives 1 rather than 0.
        return Math.hypot(t.getScaleX(), t.getShearY());
    }

    // ════════════ painting ════════════

    public static boolean paint(Graphics2D g, SkinPack pack, SkinPart part, String state, Rectangle r,
                                Map<String, String> tokens, SkinLayer.Tier tier) {
        // Full opacity and the current clock.
        return paint(g, pack, part, state, r, tokens, tier, 1f, System.nanoTime());
    }

    /** Paint a part's state into {@code r} at {@code alpha}; {@code nowNanos} drives FULL-tier motion.
     *  Returns whether anything was drawn. */
    public static boolean paint(Graphics2D g, SkinPack pack, SkinPart part, String state, Rectangle r,
                                Map<String, String> tokens, SkinLayer.Tier tier, float alpha, long nowNanos) {
        // An empty or missing rect, or a state without layers, paints nothing and reports false.
        if (part == null || r == null || r.width <= 0 || r.height <= 0) return false;
        List<SkinLayer> layers = part.layers(state);
        if (layers.isEmpty()) return false;
        // box may be narrower than r on one axis; both the cache key and the buffer use its size.
        Rectangle box = track(part, layers, r);
        double s = deviceScale(g);
        int[] m = margins(layers, pack, tokens);
        int live = liveStart(layers, tier);

        // Tokens are keyed by map identity, so the same map object reuses the render while an
        // equal but distinct map renders again.
        Key key = new Key(part, state, box.width, box.height, s, tier, System.identityHashCode(tokens));
        Rendered e = CACHE.get(key);
        if (e == null) {
            // The cached base is rendered with no base and time 0, so it never depends on the
            // clock.
            e = render(pack, layers, 0, live, box.width, box.height, m, s, tokens, tier, null, 0L);
            renders++;
            CACHE.put(key, e);
        }
        Rendered out = e;
        // Live layers are painted onto a new buffer that starts as a copy of the cached base, so
        // the cached image itself is never altered.
        if (live < layers.size()) {
            out = render(pack, layers, live, layers.size(), box.width, box.height, m, s, tokens, tier, e, nowNanos);
        }
        // When no layer drew anything, g is left untouched.
        if (!out.drew) return false;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // A negative alpha is clamped to 0; alpha of 1 or more keeps g's own composite.
            if (alpha < 1f) g2.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, alpha)));
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The buffer holds about s pixels per user-space pixel and is drawn at user-space
            // size, so it maps nearly one-to-one onto device pixels; it is shifted up and left by
            // the top and left margins so overflow and shadows fall outside the part's rect.
            g2.drawImage(out.img, box.x - m[1], box.y - m[0],
                    box.width + m[1] + m[3], box.height + m[0] + m[2], null);
        } finally {
            g2.dispose();
        }
        return true;
    }

    /** A part with {@code trackAxis} keeps its art's thickness across that axis, centred. */
    private static Rectangle track(SkinPart part, List<SkinLayer> layers, Rectangle r) {
        // Only "x" and "y" change the rect; any other value, or no image layer, returns r
        // unchanged.
        String axis = part.props.optString("trackAxis", "");
        if (axis.isEmpty()) return r;
        for (SkinLayer l : layers) {
            if (!l.isImage()) continue;
            Img i = image(l);
            // The first image layer sets the thickness: a rect 40 wide with art 10 wide gives a
            // 10-wide rect starting 15 in from the left.
            if ("y".equals(axis)) return new Rectangle(r.x + (r.width - i.w()) / 2, r.y, i.w(), r.height);
            if ("x".equals(axis)) return new Rectangle(r.x, r.y + (r.height - i.h()) / 2, r.width, i.h());
        }
        return r;
    }

    /** Render layers [from, to) of a w x h part (plus margins) at device scale s, over {@code base}. */
    private static Rendered render(SkinPack pack, List<SkinLayer> layers, int from, int to, int w, int h,
                                int[] m, double s, Map<String, String> tokens, SkinLayer.Tier tier,
                                Rendered base, long now) {
        // Example: a 100 x 20 part with margins {2, 4, 6, 4} gives 108 x 28 user-space pixels, and
        // at scale 1.5 a 162 x 42 buffer.
        int ow = w + m[1] + m[3], oh = h + m[0] + m[2];
        BufferedImage buf = new BufferedImage(Math.max(1, (int) Math.ceil(ow * s)),
                Math.max(1, (int) Math.ceil(oh * s)), BufferedImage.TYPE_INT_ARGB);
        // A live pass counts as drawn when its base drew, even if its own layers add nothing.
        boolean drew = base != null && base.drew;
        Graphics2D g = buf.createGraphics();
        try {
            // The base is copied before the transform is set, so it lands pixel for pixel in a
            // buffer of the same size.
            if (base != null) g.drawImage(base.img, 0, 0, null);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The scale is buffer size over user size, which rounding up can make slightly larger
            // than s; layers then draw in user-space units.
            g.scale((double) buf.getWidth() / ow, (double) buf.getHeight() / oh);
            // After this shift, (0, 0) is the part's top-left corner and the margins lie at
            // negative coordinates.
            g.translate(m[1], m[0]);
            Rectangle r = new Rectangle(0, 0, w, h);
            for (int i = from; i < to; i++) {
                SkinLayer l = layers.get(i);
                // A layer whose required tier is above the current one is gated.
                boolean gated = l.tier.ordinal() > tier.ordinal();
                // A gated layer with no fallback, or with "omit", is skipped entirely.
                if (gated && (l.fallback == null || "omit".equals(l.fallback))) continue;
                // Any other fallback except "static" names a picture drawn in the layer's place;
                // "static" layers are drawn as usual, with effects told they are gated.
                if (gated && !"static".equals(l.fallback)) {
                    drew |= drawFallbackImage(g, pack, l, r, s);
                    continue;
                }
                // A pulse in the next layer breathes this one (FULL tier only, never when gated).
                float op = l.opacity;
                // The opacity factor comes from the layer after this one, so a pulse dims or
                // brightens the layer just below it in the list.
                if (tier == SkinLayer.Tier.FULL && i + 1 < layers.size() && isPulse(layers.get(i + 1))) {
                    op *= pulse(layers.get(i + 1), base == null ? 0L : now);
                }
                // drew stays true once any layer has drawn.
                if (l.isImage()) drew |= drawImageLayer(g, buf, pack, l, r, s, tokens, op);
                else drew |= effect(g, buf, pack, l, r, s, tokens, gated, base == null ? 0L : now);
            }
        } finally {
            g.dispose();
        }
        return new Rendered(buf, drew);
    }

    private static boolean isPulse(SkinLayer l) {
        // A pulse with no "target" parameter targets the previous layer.
        return l.isEffect() && "pulse".equals(l.effect)
                && "previous".equals(String.valueOf(l.params.getOrDefault("target", "previous")));
    }

    /** A pulse's opacity factor at {@code now}: 1 a quarter into the period, {@code min} at three quarters. */
    private static float pulse(SkinLayer p, long now) {
        // Defaults: a 1 second period and a minimum factor of 0.3.
        double period = num(p.params.get("period"), 1.0);
        double min = num(p.params.get("min"), 0.3);
        // A zero or negative period disables the pulse instead of dividing by zero.
        if (period <= 0) return 1f;
        double t = (now / 1e9) / period;
        // With the defaults: t = 0 gives 0.3 + 0.7 * 0.5 = 0.65, t = 0.25 gives 1.0 and t = 0.75
        // gives 0.3.
        return (float) (min + (1 - min) * (0.5 + 0.5 * Math.sin(2 * Math.PI * t)));
    }

    private static boolean drawFallbackImage(Graphics2D g, SkinPack pack, SkinLayer l, Rectangle r, double s) {
        // The picture is looked up beside the layer's own 1x art, or in the pack folder when the
        // layer has none.
        File dir = l.file1x != null ? l.file1x.getParentFile() : pack.dir;
        if (dir == null) return false;
        // A 1x subfolder is tried first, then the folder itself.
        File f = new File(dir, "1x/" + l.fallback);
        if (!f.isFile()) f = new File(dir, l.fallback);
        // Fallback pictures share the art map under their own path, always without @2x art.
        BufferedImage img = IMAGES.computeIfAbsent(f.getAbsolutePath(), k -> new Img(read(new File(k)), null)).x1;
        if (img == null) return false;
        // Stretched over the whole rect, ignoring the layer's opacity, tint, blend and overflow.
        g.drawImage(img, r.x, r.y, r.width, r.height, null);
        return true;
    }

    /** One image layer into its rect (r grown by the overflow), tinted, at its opacity and blend. */
    private static boolean drawImageLayer(Graphics2D g, BufferedImage buf, SkinPack pack, SkinLayer l,
                                          Rectangle r, double s, Map<String, String> tokens, float op) {
        Img i = image(l);
        BufferedImage src = i.pick(s);
        if (src == null) return false;
        if (l.tint != null) {
            // A tint that does not resolve to a colour leaves the art untinted.
            Color t = pack.color(l.tint, tokens);
            // The tint works on a copy, so the shared decoded art is never changed.
            if (t != null) src = multiply(src, t);
        }
        Rectangle d = new Rectangle(r);
        // Overflow grows the rect outward by {top, left, bottom, right}; margins reserves the same
        // space in the buffer.
        if (l.overflow != null) {
            d = new Rectangle(r.x - l.overflow[1], r.y - l.overflow[0],
                    r.width + l.overflow[1] + l.overflow[3], r.height + l.overflow[0] + l.overflow[2]);
        }
        // Normal blending is a plain source-over draw at the layer's opacity.
        if (l.blend == SkinLayer.Blend.NORMAL) {
            Graphics2D lg = (Graphics2D) g.create();
            lg.setComposite(AlphaComposite.SrcOver.derive(op));
            drawMode(lg, l, i, src, d);
            lg.dispose();
        } else {
            // Other blends draw the layer into a transparent scratch image of the buffer's size
            // and transform, then mix it into the buffer pixel by pixel.
            BufferedImage tmp = new BufferedImage(buf.getWidth(), buf.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D lg = tmp.createGraphics();
            lg.setRenderingHints(g.getRenderingHints());
            lg.setTransform(g.getTransform());
            drawMode(lg, l, i, src, d);
            lg.dispose();
            blend(buf, tmp, l.blend, op);
        }
        return true;
    }

    private static void drawMode(Graphics2D g, SkinLayer l, Img i, BufferedImage src, Rectangle d) {
        // The natural size, not the picked art's pixel size, sets tile steps and fixed-size draws.
        int w1 = i.w(), h1 = i.h();
        switch (l.mode) {
            case STRETCH -> g.drawImage(src, d.x, d.y, d.width, d.height, null);
            // FIXED art keeps its natural size, centred in the rect, and is not clipped when it is
            // larger.
            case FIXED -> g.drawImage(src, d.x + (d.width - w1) / 2, d.y + (d.height - h1) / 2, w1, h1, null);
            case TILE -> {
                Graphics2D t = (Graphics2D) g.create();
                // Tiles start at the rect's top-left corner; the clip cuts the last row and column
                // at its edge.
                t.clip(d);
                for (int y = d.y; y < d.y + d.height; y += h1)
                    for (int x = d.x; x < d.x + d.width; x += w1) t.drawImage(src, x, y, w1, h1, null);
                t.dispose();
            }
            // k converts insets to the picked art's pixels: @2x art twice the natural width gives
            // k = 2, so a 10-pixel inset reads 20 source pixels.
            case NINE -> nine(g, src, l.insets, (double) src.getWidth() / w1, d);
            // ROTATE through this path always draws at its unturned angle; paintRotated supplies
            // the angle.
            case ROTATE -> rotated(g, l, i, src, d, 0.0);
        }
    }

    /** Nine-slice: corners keep their size, edges stretch along one axis, the centre both ways. */
    private static void nine(Graphics2D g, BufferedImage src, int[] in, double k, Rectangle d) {
        int t = in[0], l = in[1], b = in[2], r = in[3];
        // A rect smaller than the insets shrinks the corners in proportion.
        if (l + r > d.width) { int w = d.width; l = w * l / (l + r); r = w - l; }
        if (t + b > d.height) { int h = d.height; t = h * t / (t + b); b = h - t; }
        int sw = src.getWidth(), sh = src.getHeight();
        // Source cuts use the original insets, so shrunken corners are scaled-down copies of the
        // full corner art.
        int st = (int) Math.round(in[0] * k), sl = (int) Math.round(in[1] * k);
        int sb = (int) Math.round(in[2] * k), sr = (int) Math.round(in[3] * k);
        // Four cut positions per axis bound the three columns and three rows of the target.
        int[] dx = { d.x, d.x + l, d.x + d.width - r, d.x + d.width };
        int[] dy = { d.y, d.y + t, d.y + d.height - b, d.y + d.height };
        int[] sx = { 0, sl, sw - sr, sw };
        int[] sy = { 0, st, sh - sb, sh };
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++) {
                // Cells with no width or height in the target or in the source are skipped.
                if (dx[col + 1] <= dx[col] || dy[row + 1] <= dy[row]) continue;
                if (sx[col + 1] <= sx[col] || sy[row + 1] <= sy[row]) continue;
                g.drawImage(src, dx[col], dy[row], dx[col + 1], dy[row + 1],
                        sx[col], sy[row], sx[col + 1], sy[row + 1], null);
            }
    }

    /** Natural-size art turned about its pivot, the pivot on the rect's centre. 0 rad is the art's own "up". */
    private static void rotated(Graphics2D g, SkinLayer l, Img i, BufferedImage src, Rectangle d, double rad) {
        // Without a pivot the art turns about its own centre.
        int px = l.pivot != null ? l.pivot[0] : i.w() / 2, py = l.pivot != null ? l.pivot[1] : i.h() / 2;
        double cx = d.x + d.width / 2.0, cy = d.y + d.height / 2.0;
        Graphics2D rg = (Graphics2D) g.create();
        rg.rotate(rad, cx, cy);
        // The turn is set first, then the shift puts the pivot on the rect's centre, so the art
        // spins in place about that point.
        rg.translate(cx - px, cy - py);
        rg.drawImage(src, 0, 0, i.w(), i.h(), null);
        rg.dispose();
    }

    /** The image layers of a knob's indicator, turned by {@code radians}. */
    public static void paintRotated(Graphics2D g, List<SkinLayer> layers, Rectangle r, double radians) {
        // Only image layers are drawn, each at its own opacity; tint, blend, overflow and effects
        // are not applied here.
        if (layers == null) return;
        double s = deviceScale(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (SkinLayer l : layers) {
            if (!l.isImage()) continue;
            Img i = image(l);
            BufferedImage src = i.pick(s);
            if (src == null) continue;
            g2.setComposite(AlphaComposite.SrcOver.derive(l.opacity));
            rotated(g2, l, i, src, r, radians);
        }
        g2.dispose();
    }

    /** Image layers at their natural size, centred in {@code r}, shrunk to fit when larger. */
    public static void paintFixed(Graphics2D g, List<SkinLayer> layers, Rectangle r) {
        if (layers == null) return;
        double s = deviceScale(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (SkinLayer l : layers) {
            if (!l.isImage()) continue;
            Img i = image(l);
            BufferedImage src = i.pick(s);
            if (src == null || i.w() == 0 || i.h() == 0) continue;
            if (l.tint != null) {
                // Without tokens, the tint resolves through the active pack, or as a plain colour
                // when no pack is active.
                SkinPack p = SkinEngine.active();
                Color t = p != null ? p.color(l.tint) : SkinPack.parseColor(l.tint);
                if (t != null) src = multiply(src, t);
            }
            // Art is only shrunk, never enlarged: 64 x 32 art in a 40 x 40 rect gives k = 0.625,
            // so it is drawn 40 x 20 starting 10 pixels down.
            double k = Math.min(1.0, Math.min((double) r.width / i.w(), (double) r.height / i.h()));
            int w = (int) Math.round(i.w() * k), h = (int) Math.round(i.h() * k);
            g2.setComposite(AlphaComposite.SrcOver.derive(l.opacity));
            g2.drawImage(src, r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h, null);
        }
        g2.dispose();
    }

    // ════════════ motion, margins ════════════

    /** Whether a state holds anything that changes with time (a pulse). */
    public static boolean moves(SkinPart part, String state) {
        // Any pulse counts here, whatever its target and whatever the tier.
        for (SkinLayer l : part.layers(state)) if (l.isEffect() && "pulse".equals(l.effect)) return true;
        return false;
    }

    /** The first layer that must be redrawn every frame at this tier: a pulse's target. The size of
     *  the list when nothing moves (below FULL nothing does). */
    public static int liveStart(List<SkinLayer> layers, SkinLayer.Tier tier) {
        int n = layers.size();
        if (tier != SkinLayer.Tier.FULL) return n;
        // A pulse at index 3 makes index 2 the first live layer, so layers 0 and 1 stay cached;
        // the search starts at 1 because a pulse at index 0 has nothing before it.
        for (int i = 1; i < n; i++) if (isPulse(layers.get(i))) return i - 1;
        return n;
    }

    /** How far the art reaches beyond the part's rect: {top, left, bottom, right}. */
    public static int[] margins(List<SkinLayer> layers, SkinPack pack, Map<String, String> tokens) {
        // Each side takes the largest reach of any layer, in user-space pixels.
        int[] m = new int[4];
        for (SkinLayer l : layers) {
            if (l.overflow != null) for (int k = 0; k < 4; k++) m[k] = Math.max(m[k], l.overflow[k]);
            if (!l.isEffect()) continue;
            // Radius defaults to 4 and is rounded up so a blur edge is not cut off.
            int rad = (int) Math.ceil(num(l.params.get("radius"), 4));
            if ("outerGlow".equals(l.effect)) for (int k = 0; k < 4; k++) m[k] = Math.max(m[k], rad);
            if ("dropShadow".equals(l.effect)) {
                // With radius 4, dx 0 and dy 2 the shadow needs {2, 4, 6, 4}: less room above,
                // more below.
                int dx = (int) num(l.params.get("dx"), 0), dy = (int) num(l.params.get("dy"), 2);
                m[0] = Math.max(m[0], rad - dy);
                m[1] = Math.max(m[1], rad - dx);
                m[2] = Math.max(m[2], rad + dy);
                m[3] = Math.max(m[3], rad + dx);
            }
        }
        return m;
    }

    // ════════════ effects ════════════

    /** One effect layer, applied to what the layers beneath drew into {@code buf}. */
    private static boolean effect(Graphics2D g, BufferedImage buf, SkinPack pack, SkinLayer l, Rectangle r,
                                  double s, Map<String, String> tokens, boolean gated, long now) {
        Map<String, Object> p = l.params;
        // Radius is converted to device pixels because effects work directly on the buffer's
        // pixels.
        int rad = (int) Math.round(num(p.get("radius"), 4) * s);
        switch (l.effect) {
            case "gradient" -> {
                // Defaults: a faint white at the top fading to clear at the bottom.
                Color from = color(pack, tokens, p.get("from"), new Color(255, 255, 255, 64));
                Color to = color(pack, tokens, p.get("to"), new Color(0, 0, 0, 0));
                Graphics2D gg = (Graphics2D) g.create();
                // SrcAtop paints only where the layers beneath already have coverage.
                gg.setComposite(AlphaComposite.SrcAtop.derive(l.opacity));
                gg.setPaint(new GradientPaint(0, r.y, from, 0, r.y + r.height, to));
                gg.fill(r);
                gg.dispose();
                return true;
            }
            case "tint" -> {
                Color t = color(pack, tokens, p.get("color"), null);
                if (t == null) return false;
                // The buffer's colours are multiplied in place, mixed by the layer's opacity; a
                // missing colour does nothing and reports false.
                multiplyInPlace(buf, t, l.opacity);
                return true;
            }
            case "outerGlow", "dropShadow" -> {
                boolean glow = l.effect.equals("outerGlow");
                Color c = color(pack, tokens, p.get("color"), glow ? Color.WHITE : new Color(0, 0, 0, 128));
                // A glow is the coverage mask blurred at half the radius (at least 1), widened by
                // half the radius, then blurred again, so it reaches out further than a shadow
                // blurred once at full radius.
                BufferedImage sh = blur(mask(buf, c, false), glow ? Math.max(1, rad / 2) : rad);
                if (glow) sh = blur(spread(sh, rad / 2), Math.max(1, rad / 2));
                // Offsets are scaled to device pixels since under draws without the buffer's
                // transform; glows are never offset.
                int dx = glow ? 0 : (int) Math.round(num(p.get("dx"), 0) * s);
                int dy = glow ? 0 : (int) Math.round(num(p.get("dy"), 2) * s);
                // The shadow or glow is slipped beneath the existing art rather than painted over
                // it.
                under(buf, sh, dx, dy, l.opacity);
                return true;
            }
            case "innerShadow" -> {
                Color c = color(pack, tokens, p.get("color"), new Color(0, 0, 0, 128));
                // The inverted mask covers everything outside the art; blurred and shifted (dy 1
                // by default), it lands on the art through SrcAtop as an inner edge shadow.
                BufferedImage sh = blur(mask(buf, c, true), rad);
                Graphics2D gg = buf.createGraphics();
                gg.setComposite(AlphaComposite.SrcAtop.derive(l.opacity));
                gg.drawImage(sh, (int) Math.round(num(p.get("dx"), 0) * s), (int) Math.round(num(p.get("dy"), 1) * s), null);
                gg.dispose();
                return true;
            }
            case "roundedClip" -> {
                // The corner arc size is a diameter, so twice the radius.
                double rr = num(p.get("radius"), 4) * 2;
                BufferedImage keep = new BufferedImage(buf.getWidth(), buf.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D kg = keep.createGraphics();
                // The keep mask uses the buffer's transform, so its rounded rect matches r in
                // device pixels.
                kg.setTransform(g.getTransform());
                kg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                kg.fill(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, rr, rr));
                kg.dispose();
                Graphics2D bg = buf.createGraphics();
                // DstIn keeps the buffer only where the mask has coverage, cutting the corners
                // away.
                bg.setComposite(AlphaComposite.DstIn);
                bg.drawImage(keep, 0, 0, null);
                bg.dispose();
                return true;
            }
            case "blur" -> {
                // Gated blur and trail layers draw nothing even when their fallback is "static".
                if (gated) return false;
                BufferedImage b = blur(buf, Math.max(1, (int) Math.round(num(p.get("radius"), 2) * s)));
                Graphics2D bg = buf.createGraphics();
                // Src replaces the buffer with its blurred copy instead of drawing the copy over
                // the sharp original.
                bg.setComposite(AlphaComposite.Src);
                bg.drawImage(b, 0, 0, null);
                bg.dispose();
                return true;
            }
            case "trail" -> {
                if (gated) return false;
                // Fading copies of the art beneath, stepped back along (dx, dy).
                BufferedImage art = copy(buf);
                // Three copies by default.
                int n = (int) num(p.get("count"), 3);
                double dx = num(p.get("dx"), 0) * s, dy = num(p.get("dy"), 2) * s;
                for (int k = 1; k <= n; k++)
                    under(buf, art, (int) Math.round(dx * k), (int) Math.round(dy * k), l.opacity / (1 << k));
                return true;
            }
            // Unknown effect names also land here and draw nothing.
            default -> {
                // pulse is applied to its target; transition is read by the engine's cross-fade.
                return false;
            }
        }
    }

    private static Color color(SkinPack pack, Map<String, String> tokens, Object v, Color dflt) {
        // Values are resolved through the pack with the tokens; anything unresolved falls back to
        // dflt.
        Color c = v == null ? null : pack.color(String.valueOf(v), tokens);
        return c != null ? c : dflt;
    }

    private static double num(Object v, double dflt) {
        // Numbers and numeric strings are accepted; null or unparseable values give the default.
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? dflt : Double.parseDouble(String.valueOf(v)); }
        catch (NumberFormatException e) { return dflt; }
    }

    // ════════════ pixel helpers ════════════

    private static BufferedImage copy(BufferedImage b) {
        BufferedImage c = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.drawImage(b, 0, 0, null);
        g.dispose();
        return c;
    }

    /** Draw {@code img} beneath what {@code buf} holds, offset by (dx, dy). */
    private static void under(BufferedImage buf, BufferedImage img, int dx, int dy, float op) {
        Graphics2D g = buf.createGraphics();
        // DstOver draws beneath existing pixels; opacity is clamped into 0..1.
        g.setComposite(AlphaComposite.DstOver.derive(Math.max(0f, Math.min(1f, op))));
        g.drawImage(img, dx, dy, null);
        g.dispose();
    }

    /** Colour {@code c} wherever {@code b} has coverage (or, inverted, wherever it has none). */
    private static BufferedImage mask(BufferedImage b, Color c, boolean inverted) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = b.getRGB(0, 0, w, h, null, 0, w);
        int rgb = c.getRGB() & 0xFFFFFF;
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            if (inverted) a = 255 - a;
            // Coverage is scaled by the colour's own alpha: full coverage under a colour of alpha
            // 128 gives 128, coverage 100 gives 50.
            px[i] = ((a * c.getAlpha() / 255) << 24) | rgb;
        }
        BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        m.setRGB(0, 0, w, h, px, 0, w);
        return m;
    }

    /** Grow a mask's coverage outward by {@code r} pixels (the max over a square). */
    private static BufferedImage spread(BufferedImage b, int r) {
        // The square is applied as a row pass then a column pass, each taking the most opaque
        // pixel within r, which together cover a (2r + 1) square.
        if (r < 1) return b;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = b.getRGB(0, 0, w, h, null, 0, w), tmp = new int[px.length], out = new int[px.length];
        for (int pass = 0; pass < 2; pass++) {
            int[] in = pass == 0 ? px : tmp, o = pass == 0 ? tmp : out;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int best = 0, keep = in[y * w + x];
                    for (int k = -r; k <= r; k++) {
                        int xx = pass == 0 ? x + k : x, yy = pass == 0 ? y : y + k;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        int v = in[yy * w + xx];
                        if ((v >>> 24) > (best >>> 24)) best = v;
                    }
                    // Where nothing nearby has coverage, the pixel keeps its original value.
                    o[y * w + x] = (best >>> 24) > 0 ? best : keep;
                }
        }
        BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        m.setRGB(0, 0, w, h, out, 0, w);
        return m;
    }

    /** A separable box blur, premultiplied so colour does not darken at the edges. */
    private static BufferedImage blur(BufferedImage b, int r) {
        // A radius below 1 returns the input image itself, not a copy.
        if (r < 1) return b;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = b.getRGB(0, 0, w, h, null, 0, w);
        float[][] ch = new float[4][px.length];
        for (int i = 0; i < px.length; i++) {
            float a = (px[i] >>> 24) / 255f;
            ch[0][i] = a * 255f;
            ch[1][i] = ((px[i] >> 16) & 0xFF) * a;
            ch[2][i] = ((px[i] >> 8) & 0xFF) * a;
            ch[3][i] = (px[i] & 0xFF) * a;
        }
        // Each channel is filtered along rows then columns, which equals a square box of side 2r +
        // 1.
        for (int c = 0; c < 4; c++) ch[c] = box(box(ch[c], w, h, r, true), w, h, r, false);
        for (int i = 0; i < px.length; i++) {
            float a = ch[0][i];
            // Pixels left with less than half an alpha level become fully clear.
            if (a <= 0.5f) { px[i] = 0; continue; }
            int ai = Math.min(255, Math.round(a));
            // Dividing by the alpha undoes the premultiplication so colours come back at full
            // strength.
            float k = 255f / a;
            px[i] = (ai << 24) | (clamp(ch[1][i] * k) << 16) | (clamp(ch[2][i] * k) << 8) | clamp(ch[3][i] * k);
        }
        BufferedImage o = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        o.setRGB(0, 0, w, h, px, 0, w);
        return o;
    }

    /** One box-filter pass along a row (or a column); outside the image counts as empty. */
    private static float[] box(float[] c, int w, int h, int r, boolean rows) {
        float[] t = new float[c.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = rows ? x + k : x, yy = rows ? y : y + k;
                    if (xx >= 0 && yy >= 0 && xx < w && yy < h) sum += c[yy * w + xx];
                }
                // The divisor is always 2r + 1, so edges fade: with r = 2, a solid 255 row gives
                // 153 at its first pixel, where only 3 of 5 taps are inside.
                t[y * w + x] = sum / (2 * r + 1);
            }
        return t;
    }

    private static int clamp(float v) { return Math.max(0, Math.min(255, Math.round(v))); }

    /** The art with each colour channel multiplied by the tint's. */
    private static BufferedImage multiply(BufferedImage src, Color t) {
        BufferedImage o = copy(src);
        multiplyInPlace(o, t, 1f);
        return o;
    }

    private static void multiplyInPlace(BufferedImage b, Color t, float op) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = b.getRGB(0, 0, w, h, null, 0, w);
        int[] tc = { t.getRed(), t.getGreen(), t.getBlue() };
        for (int i = 0; i < px.length; i++) {
            int v = px[i], out = v & 0xFF000000;
            for (int c = 0; c < 3; c++) {
                int sh = 16 - 8 * c, x = (v >> sh) & 0xFF;
                // The product is rounded to the nearest level: channel 200 under tint 128 gives
                // 25727 / 255 = 100.
                int m = (x * tc[c] + 127) / 255;
                // op mixes from the original towards the product: with op 0.5, 200 and 100 give
                // 150; alpha is kept.
                out |= Math.round(x + (m - x) * op) << sh;
            }
            px[i] = out;
        }
        b.setRGB(0, 0, w, h, px, 0, w);
    }

    /** Composite {@code src} over {@code dst} with a separable blend mode (W3C compositing). */
    private static void blend(BufferedImage dst, BufferedImage src, SkinLayer.Blend mode, float op) {
        int w = dst.getWidth(), h = dst.getHeight();
        int[] d = dst.getRGB(0, 0, w, h, null, 0, w), s = src.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < d.length; i++) {
            // Layer opacity scales the source alpha; pixels the layer does not cover are left as
            // they are.
            float as = (s[i] >>> 24) / 255f * op, ad = (d[i] >>> 24) / 255f;
            if (as <= 0f) continue;
            // Result alpha is ordinary source-over.
            float ao = as + ad * (1 - as);
            int out = clamp(ao * 255) << 24;
            for (int c = 0; c < 3; c++) {
                int sh = 16 - 8 * c;
                float cs = ((s[i] >> sh) & 0xFF) / 255f, cd = ((d[i] >> sh) & 0xFF) / 255f;
                float bm = switch (mode) {
                    case ADD -> Math.min(1f, cd + cs);
                    case SCREEN -> cs + cd - cs * cd;
                    case MULTIPLY -> cs * cd;
                    // Any other mode uses the source colour as is, like a normal draw.
                    default -> cs;
                };
                // Over a transparent destination the source colour shows unchanged; over an opaque
                // one the blend result does.
                float cr = (1 - ad) * cs + ad * bm;
                // The mixed colour is divided by the result alpha, so the buffer stays
                // non-premultiplied.
                float co = (as * cr + (1 - as) * ad * cd) / ao;
                out |= clamp(co * 255) << sh;
            }
            d[i] = out;
        }
        dst.setRGB(0, 0, w, h, d, 0, w);
    }
}

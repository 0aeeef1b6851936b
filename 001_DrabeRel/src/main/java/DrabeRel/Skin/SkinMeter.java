package DrabeRel.Skin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Per-component meter-fill toolkit.
 *
 * <p>A <em>meter</em> is a bar - a progress bar, a slider bar, a VU.  How
 * the part fills comes from the part's {@code fill=} property (see
 * {@link SkinMeterFill}); a part without a resolved part has
 * {@link #fill()} null and the caller falls back to flat fills.  The client
 * property {@link #FLAVOUR} records the meter flavour (spectrum or VU).
 *
 * <p>What this owns, per host:
 * <ul>
 *   <li>resolution of {@code fill=} to a {@link SkinMeterFill}
 *       against the pack's tokens;</li>
 *   <li><b>cached ramps</b> and pre-scaled segment images, rebuilt on
 *       size/device-scale/today-colour change;</li>
 *   <li>a {@link #prepare} / {@link #paintBezel} / {@link #paintLevel} /
 *       {@link #paintPeakSegment} set of steps each meter host uses.</li>
 * </ul>
 */
public final class SkinMeter {

    /** Client property key holding the meter flavour. */
    public static final String FLAVOUR = "qup.skin.meterFlavour";
    /**
     * Values stored under FLAVOUR.
     */
    public static final String SPECTRUM = "spectrum";
    public static final String VU = "vu";

    public enum Axis { UP, RIGHT }

    // Pre-baked alpha steps: avoids allocating an AlphaComposite every paint.
    private static final java.awt.AlphaComposite[] ALPHA;
    static {
        // 256 entries cover every 8-bit alpha, e.g. index 128 gives about 0.502 opacity.
        ALPHA = new java.awt.AlphaComposite[256];
        for (int a = 0; a < 256; a++)
            ALPHA[a] = java.awt.AlphaComposite.getInstance(
                    java.awt.AlphaComposite.SRC_OVER, a / 255f);
    }
    /** Pre-baked SRC_OVER composite for 'a' (0-255). */
    public static java.awt.AlphaComposite alpha(int a) {
        // Out-of-range values are clamped, so alpha(-5) is transparent and alpha(300) is opaque.
        return ALPHA[a < 0 ? 0 : a > 255 ? 255 : a];
    }

    private final JComponent c;
    private final Axis axis;

    // --- resolution (re-done only on pack switch) ---
    private SkinPack pack;
    private SkinPart part;
    private SkinMeterFill fill;
    private Map<String, String> tokens;

    // --- cache key ---
    private int sw, sh;
    private double scale;
    private Color dflt;               // today colour the cache was built for

    // --- built artifacts ---
    private BufferedImage lit;        // full-size image showing the lit fill
    private BufferedImage unlit;      // full-size image showing the unlit fill
    private BufferedImage peakImg;    // peak segment image
    private int pitch;                // px per segment (0 = continuous)
    private final Color[] litAt = new Color[256];   // lit colour table
    private final Color[] unlitAt = new Color[256]; // unlit colour table
    private Color peakFlat;

    // --- bezel cache ---
    private BufferedImage bezel;
    private int bw, bh;
    private double bscale;
    private SkinLayer.Tier btier;
    private final Rectangle whole = new Rectangle();

    public SkinMeter(JComponent c, String flavour, Axis axis) {
        this.c = c;
        this.axis = axis;
        c.putClientProperty(FLAVOUR, flavour);
    }

    /** The resolved fill, or null when there is no part / no pack. */
    public SkinMeterFill fill() {
        SkinPack p = SkinEngine.active();
        // Compares by identity; a pack switch drops all cached images and resolves again.
        if (p != pack) resolve(p);
        return fill;
    }

    /** The resolved part, or null. */
    public SkinPart part() {
        SkinPack p = SkinEngine.active();
        if (p != pack) resolve(p);
        return part;
    }

    private void resolve(SkinPack p) {
        pack = p;
        bezel = null;
        peakImg = null;       // cached images die with the pack
        unlit = null;
        lit = null;
        // With no pack, or a host marked as a theme boundary, part, fill and tokens are all null
        // and callers use flat fills.
        if (p == null || SkinTheme.isBoundary(c)) { part = null; fill = null; tokens = null; return; }
        part = SkinEngine.partFor(c);
        tokens = SkinEngine.tokens(c);
        fill = part == null ? null
                : SkinMeterFill.parse(part.props.opt("fill"),
                        hasSegments(part), p.tokens, null, part.name);
    }

    /** True when the part has any "seg." slot. */
    static boolean hasSegments(SkinPart part) {
        // Any slot prefixed "seg." counts, vertical or horizontal, so the fill may be parsed as
        // segmented even if only the other axis has images.
        for (String s : part.slots.keySet())
            if (s.startsWith("seg.")) return true;
        return false;
    }

    // =================================================================
    // Bezel (empty track)
    // =================================================================

    /**
     * Paint the cached bezel for this part across 0,0,w,h.  Returns false
     * (caller flat-fills) when there is no part, no normal layers, the
     * painter drew nothing, or the size is not positive.
     */
    public boolean paintBezel(Graphics2D g, int w, int h) {
        SkinPart pt = part();
        if (pt == null || w <= 0 || h <= 0) return false;
        SkinLayer.Tier tier = SkinEngine.tier();
        // Animated bezels are painted every frame and never cached, since a cached frame would
        // freeze.
        if (tier == SkinLayer.Tier.FULL && SkinPainter.moves(pt, "normal"))
            return SkinEngine.paint(c, g, pt, "normal",
                    SkinEngine.joined(c, pt, w, h));   // animated bezel: paint live
        double s = SkinPainter.deviceScale(g);
        // The cache key is size, device scale and tier; any change rebuilds.
        if (bezel == null || w != bw || h != bh || s != bscale || tier != btier) {
            bw = w; bh = h; bscale = s; btier = tier; bezel = null;
            if (pt.layers("normal").isEmpty()) return false;
            Rectangle r = SkinEngine.joined(c, pt, w, h);
            whole.setBounds(r);
            // Backing image is in device pixels, at least 1×1, e.g. 100×10 at scale 1.5 gives
            // 150×15.
            BufferedImage img = new BufferedImage(
                    Math.max(1, (int) Math.ceil(r.width * s)),
                    Math.max(1, (int) Math.ceil(r.height * s)),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = img.createGraphics();
            try {
                // Scale from the actual pixel size, not s, so the rounding from ceil is absorbed
                // and the part fills the image exactly.
                ig.scale((double) img.getWidth() / r.width,
                         (double) img.getHeight() / r.height);
                if (SkinPainter.paint(ig, pack, pt, "normal",
                        new Rectangle(0, 0, r.width, r.height), tokens, tier))
                    bezel = img;
            } finally {
                ig.dispose();
            }
            // Setting bw to -1 ensures the key never matches, so a failed paint is retried on the
            // next call.
            if (bezel == null) bw = -1;   // force a retry next time
        }
        if (bezel == null) return false;
        // The caller's interpolation hint is restored afterwards; a null previous hint is left as
        // bilinear.
        Object interp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(bezel, whole.x, whole.y, whole.width, whole.height, null);
        if (interp != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp);
        return true;
    }

    // =================================================================
    // Cache build
    // =================================================================

    /** Build/refresh the lit/unlit ramps when the key (size, device scale,
     *  today colour) changed.  Cheap no-op otherwise.  {@code sw/sh} are
     *  UN-scaled pixel dims. */
    public void prepare(Graphics2D g, int w, int h, Color today) {
        double s = SkinPainter.deviceScale(g);
        // Colour is compared by identity; an equal but new Color object still triggers a rebuild.
        if (lit != null && w == sw && h == sh && s == scale && today == dflt) return;
        // Sizes are clamped to 1 so later divisions by sw and sh are safe.
        sw = Math.max(1, w); sh = Math.max(1, h); scale = s; dflt = today;
        build();
    }

    /** Resolve a colour name against the pack, falling back to {@code or}. */
    private Color res(String name, Color or) {
        Color x = name == null ? null : pack.color(name, tokens);
        return x != null ? x : or;
    }

    private Color colourAt(float t) {
        switch (fill.style) {
            case GRADIENT:
                Color x = fill.colorAt(t, n -> pack.color(n, tokens));
                return x != null ? x : dflt;
            case SEGMENTS:
                // Band thresholds: the top 15% is red, 70-85% is amber, the rest is green;
                // segments() uses the same cut points.
                return t >= 0.85f ? res("meter.red", dflt)
                     : t >= 0.70f ? res("meter.amber", dflt)
                     : res("meter.green", dflt);
            default:
                return res(fill.color, dflt);
        }
    }

    // Colour channels scaled by k, alpha preserved.
    private static Color dim(Color x, float k) {
        // For example k = 0.5 turns (200,100,50,255) into (100,50,25,255).
        return new Color(Math.round(x.getRed() * k), Math.round(x.getGreen() * k),
                Math.round(x.getBlue() * k), x.getAlpha());
    }

    private void build() {
        for (int i = 0; i < 256; i++) litAt[i] = colourAt(i / 255f);
        Color flatUnlit = fill.unlitColor == null ? null : res(fill.unlitColor, null);
        for (int i = 0; i < 256; i++)
            unlitAt[i] = !Float.isNaN(fill.unlitDim) ? dim(litAt[i], fill.unlitDim) : flatUnlit;
        // "fill" means the peak follows the lit ramp, which peakAt handles, so no flat colour is
        // stored.
        peakFlat = fill.peak != null && !"fill".equals(fill.peak) ? res(fill.peak, null) : null;

        int pw = Math.max(1, (int) Math.ceil(sw * scale));
        int ph = Math.max(1, (int) Math.ceil(sh * scale));
        String dir = axis == Axis.UP ? "seg.v." : "seg.h.";
        // Reset first so a build that finds no segment images falls back to a continuous ramp.
        pitch = 0;
        peakImg = null;
        lit = null;
        unlit = null;

        if (fill.style == SkinMeterFill.Style.SEGMENTS) {
            // Segment images: one slot per colour band, vertical or horizontal.
            List<SkinLayer> g0 = part.slots.get(dir + "green.on");
            List<SkinLayer> a0 = part.slots.get(dir + "amber.on");
            List<SkinLayer> r0 = part.slots.get(dir + "red.on");
            // Fallback used for any band whose own slot is missing; null when none exist.
            List<SkinLayer> any = g0 != null ? g0 : a0 != null ? a0 : r0;
            SkinPainter.Img first = image(any);
            if (first != null) {
                // Segment pitch is the first image's natural size along the axis, at least 1 so
                // later divisions are safe.
                pitch = Math.max(1, axis == Axis.UP ? first.h() : first.w());
                lit = segments(pw, ph, g0, a0, r0, any);
                List<SkinLayer> gOff = part.slots.get(dir + "green.off");
                List<SkinLayer> aOff = part.slots.get(dir + "amber.off");
                List<SkinLayer> rOff = part.slots.get(dir + "red.off");
                List<SkinLayer> anyOff = gOff != null ? gOff : aOff != null ? aOff : rOff;
                // Off-segment images are used only when no dim factor or flat unlit colour is
                // given.
                if (Float.isNaN(fill.unlitDim) && flatUnlit == null && anyOff != null)
                    unlit = segments(pw, ph, gOff, aOff, rOff, anyOff);
                // Peak segment image, drawn by paintPeakSegment.
                SkinPainter.Img pk = image(part.slots.get(dir + "peak"));
                if (pk != null) peakImg = pk.pick(scale);
            }
        }
        // Whole-bar ramp fallback when no segment images were built.
        if (lit == null) lit = ramp(pw, ph, litAt);
        if (unlit == null) {
            if (!Float.isNaN(fill.unlitDim)) unlit = dimmed(lit, fill.unlitDim);
            else if (flatUnlit != null) unlit = ramp(pw, ph, unlitAt);
        }
    }

    /** First image layer that yields a picture. */
    private static SkinPainter.Img image(List<SkinLayer> layers) {
        if (layers == null) return null;
        for (SkinLayer l : layers) if (l.isImage()) {
            SkinPainter.Img i = SkinPainter.image(l);
            // Layers whose image yields nothing at scale 1 are skipped.
            if (i.pick(1) != null) return i;
        }
        return null;
    }

    /** Full-size ramp image painted line by line from a colour table. */
    private BufferedImage ramp(int pw, int ph, Color[] table) {
        BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = img.createGraphics();
        try {
            int n = axis == Axis.UP ? ph : pw;
            for (int p = 0; p < n; p++) {
                // Samples the centre of each pixel line, e.g. line 0 of 10 is t = 0.05, table
                // index 12.
                float t = (p + 0.5f) / n;
                // Clamped because t near 1 would otherwise give index 256.
                Color col = table[Math.min(255, (int) (t * 256f))];
                // Null entries leave the line transparent.
                if (col == null) continue;
                ig.setColor(col);
                // UP fills from the bottom, so p = 0 is the last row.
                if (axis == Axis.UP) ig.fillRect(0, ph - 1 - p, pw, 1);
                else                 ig.fillRect(p, 0, 1, ph);
            }
        } finally {
            ig.dispose();
        }
        return img;
    }

    /** One full-size image of green / amber / red segments along the axis. */
    private BufferedImage segments(int pw, int ph, List<SkinLayer> gS, List<SkinLayer> aS,
                                   List<SkinLayer> rS, List<SkinLayer> any) {
        BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = img.createGraphics();
        try {
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Drawing happens in unscaled units; the image holds device pixels.
            ig.scale((double) pw / sw, (double) ph / sh);   // 1 unit = 1 pixel
            int len = axis == Axis.UP ? sh : sw;
            // Only whole segments fit; a leftover shorter than a pitch stays empty.
            int n = len / pitch;
            for (int k = 0; k < n; k++) {
                // The band is chosen from the segment's centre, e.g. pitch 4 on length 40 puts
                // segment 8 at t = 0.85, which is red.
                float t = (k + 0.5f) * pitch / len;
                List<SkinLayer> use = t >= 0.85f ? rS : t >= 0.70f ? aS : gS;
                SkinPainter.Img i = image(use != null ? use : any);
                if (i == null) continue;
                BufferedImage src = i.pick(scale);
                if (axis == Axis.UP) {
                    int y = sh - (k + 1) * pitch;
                    ig.drawImage(src, 0, y, sw, y + pitch,
                            0, 0, src.getWidth(), src.getHeight(), null);
                } else {
                    int x = k * pitch;
                    ig.drawImage(src, x, 0, x + pitch, sh,
                            0, 0, src.getWidth(), src.getHeight(), null);
                }
            }
        } finally {
            ig.dispose();
        }
        return img;
    }

    /** Same-size copy of {@code src} with colour channels scaled by {@code k}
     *  (alpha kept). */
    private static BufferedImage dimmed(BufferedImage src, float k) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            int v = px[i];
            // Alpha is kept; each rounded channel stays within 0..255 only when k is at most 1.
            px[i] = (v & 0xFF000000)
                    | (Math.round(((v >> 16) & 0xFF) * k) << 16)
                    | (Math.round(((v >> 8) & 0xFF) * k) << 8)
                    |  Math.round((v & 0xFF) * k);
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    // =================================================================
    // Paint
    // =================================================================

    /** Paint the level: lit part [0,len) along the axis, unlit for the rest.
     *  UP = bottom-anchored; RIGHT = left-anchored.  {@code x,y} is the
     *  meter's origin.  With segments, len is quantised to whole segments. */
    public void paintLevel(Graphics2D g, int x, int y, int len) {
        // Lengths are in unscaled pixels, matching the values passed to prepare.
        int full = axis == Axis.UP ? sh : sw;
        if (len < 0) len = 0;
        if (len > full) len = full;
        if (pitch > 0)                  // segment cells: a cell is lit
            len = len / pitch * pitch;  // whole before it shows at all
        if (axis == Axis.UP) {
            if (unlit != null && len < sh)
                blit(g, unlit, x, y, 0, 0, sw, sh - len);
            if (len > 0 && lit != null)
                blit(g, lit, x, y, 0, sh - len, sw, len);
        } else {
            if (unlit != null && len < sw)
                blit(g, unlit, x, y, len, 0, sw - len, sh);
            if (len > 0 && lit != null)
                blit(g, lit, x, y, 0, 0, len, sh);
        }
    }

    /** Draw the matching rect out of a full-size cached image, mapping
     *  unscaled coordinates to the image's device-scaled pixels. */
    private void blit(Graphics2D g, BufferedImage img, int x, int y,
                      int ox, int oy, int w, int h) {
        if (w <= 0 || h <= 0) return;
        // Maps unscaled coordinates to image pixels, e.g. at scale 2 a source rect of 0..10
        // becomes 0..20.
        double kx = (double) img.getWidth() / sw, ky = (double) img.getHeight() / sh;
        g.drawImage(img, x + ox, y + oy, x + ox + w, y + oy + h,
                (int) Math.round(ox * kx), (int) Math.round(oy * ky),
                (int) Math.round((ox + w) * kx), (int) Math.round((oy + h) * ky),
                null);
    }

    private static int idx(float t) {
        // Rounds to the nearest entry, unlike ramp(), which truncates against 256.
        return t <= 0 ? 0 : t >= 1 ? 255 : (int) (t * 255f + 0.5f);
    }
    /** Lit colour at position t (0..1 along the fill). */
    public Color litAt(float t) { return litAt[idx(t)]; }
    /** Unlit colour at position t (0..1 along the fill). */
    public Color unlitAt(float t) { return unlitAt[idx(t)]; }
    /** Peak colour: the flat peak colour, the lit fill at t when the peak
     *  is "fill", otherwise {@code today}. */
    public Color peakAt(float t, Color today) {
        return peakFlat != null ? peakFlat
             : "fill".equals(fill.peak) ? litAt[idx(t)] : today;
    }

    /** Paint the peak image over the single segment containing fraction
     *  't', at the meter's origin {@code x,y}.  False when there is no
     *  peak image, no segments, or a peak colour is declared (caller falls
     *  back to flat peaks). */
    public boolean paintPeakSegment(Graphics2D g, int x, int y, float t) {
        // A declared peak colour, including "fill", suppresses the image.
        if (peakImg == null || pitch <= 0 || fill.peak != null) return false;
        int len = axis == Axis.UP ? sh : sw;
        int n = len / pitch;
        if (n <= 0) return false;
        // The segment index is clamped to the last whole segment, so t = 1 or above selects the
        // top one.
        int k = Math.max(0, Math.min(n - 1, (int) (t * len / pitch)));
        Object interp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (axis == Axis.UP) {
            int yy = y + sh - (k + 1) * pitch;
            g.drawImage(peakImg, x, yy, x + sw, yy + pitch,
                    0, 0, peakImg.getWidth(), peakImg.getHeight(), null);
        } else {
            int xx = x + k * pitch;
            g.drawImage(peakImg, xx, y, xx + pitch, y + sh,
                    0, 0, peakImg.getWidth(), peakImg.getHeight(), null);
        }
        if (interp != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp);
        return true;
    }

    /** Grid on/off for painters that draw their own band rail. */
    public boolean grid() { return fill.grid; }
}

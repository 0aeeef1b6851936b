package FensaLix.CDG.Render;

import FensaLix.CDG.Analysis.CdgArtLayer;
import FensaLix.CDG.Analysis.CdgIntro;
import FensaLix.CDG.Analysis.CdgLyricTimeline;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a CD+G's lyric lines, its intro bitmap and its artwork layer on a
 * Java2D surface, scaled to the output size, with the highlight wipe driven
 * by the lyric timeline.
 */
public final class Java2DLyricRenderer implements LyricRenderer
{
    private static final class LineArt
    {
        BufferedImage base;
        BufferedImage high;
        int ox, oy;                       // draw position within the full frame
        double[] wipeT;                   // {tMs -> wipe x} in line-image px
        double[] wipeX;
        double[] drawT, drawX;            // when the text appeared
        double[] eraseT, eraseX;          // when it was blanked
        int width;          // px wide
    }

    private final CdgLyricTimeline timeline;
    private LyricStyle style;

    private final Map<CdgLyricTimeline.LyricLine, LineArt> cache = new HashMap<>();
    private int cachedW = -1, cachedH = -1;
    private String cachedStyle = "";

    private static final char NL = '\n';

    /** Lay out, line by line, what this renderer will paint at {@code tMs}. */
    public String describeState(double tMs)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("renderer state at ").append(String.format("%.3f s", tMs / 1000.0)).append(NL);
        sb.append("raster style : ").append(style.rasterStyle).append(NL);
        sb.append("cached lines : ").append(cache.size()).append(NL);
        double[] fade = introWindow();
        sb.append("intro fade   : ").append(fade == null ? "none"
            : String.format("%.2f..%.2f s, bitmap %.0f %%", fade[0] / 1000.0, fade[1] / 1000.0,
                IntroFade.bitmapAlpha(fade, tMs) * 100.0)).append(NL);
        sb.append("first wipe   : ").append(String.format("%.3f s", timeline.firstWipeMs / 1000.0))
          .append(NL);

        sb.append(NL).append("lines the renderer would paint now:").append(NL);
        int n = 0;
        for (CdgLyricTimeline.LyricLine line : timeline.lines)
        {
            // Uses the same visibility test as paint(), so the listing matches what a paint at tMs
            // would show.
            if (tMs < line.tStartMs || tMs > line.tEndMs) continue;
            n++;
            LineArt a = cache.get(line);
            // Count the glyphs not yet erased at tMs.
            int live = 0;
            for (CdgLyricTimeline.Glyph g : line.glyphs)
                if (Double.isNaN(g.tEraseMs) || tMs <= g.tEraseMs) live++;
            sb.append(String.format("  %6.2f..%6.2f s  rows %3d-%3d  %2d/%2d glyphs unerased  tier %s%s%s%n",
                line.tStartMs / 1000.0, line.tEndMs / 1000.0,
                line.srcBounds.y, line.srcBounds.y + line.srcBounds.height,
                live, line.glyphs.size(), line.tier,
                line.bornWiped ? "  [born-wiped]" : "",
                a == null ? "  [not yet cached]" : ""));
            // The figures are only available once paint() has built and cached this line's art.
            if (a != null)
                sb.append(String.format(
                    "        erase sweep %.1f  wipe %.1f  draw sweep %.1f  of %d px%n",
                    interp(a.eraseT, a.eraseX, tMs, 0), wipeAt(a, tMs),
                    interp(a.drawT, a.drawX, tMs, a.width), a.width));
        }
        if (n == 0) sb.append("  (none)").append(NL);
        sb.append(NL).append("art layer    : ")
          .append(timeline.art == null ? "none" : timeline.art.size() + " keyframes").append(NL);
        return sb.toString();
    }

    public Java2DLyricRenderer(CdgLyricTimeline timeline, LyricStyle style)
    {
        this.timeline = timeline;
        this.style    = style;
    }

    @Override
    public LyricStyle getStyle() { return style; }

    @Override
    public void setStyle(LyricStyle s) { this.style = s; }    // picked up by fingerprint

    @Override
    public void dispose()
    {
        cache.clear();
        artCache = null; artSmall = null; artScaled = null;
        artCachedIdx = -1; artCachedPalette = -2;
    }

    @Override
    public void paint(Graphics2D g, int width, int height, double tMs)
    {
        if (timeline == null || !style.enabled) return;

        // Any change of output size or style fingerprint throws away every cached line image,
        // because the images are rasterised at this size and in this style.
        if (width != cachedW || height != cachedH || !style.fingerprint().equals(cachedStyle))
        {
            cache.clear();
            cachedW = width; cachedH = height;
            cachedStyle = style.fingerprint();
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // The disc's intro bitmap, cross-faded against everything else; fully
        // opaque, it hides the rest.
        double[] fade = introWindow();
        double bitmap = IntroFade.bitmapAlpha(fade, tMs);
        if (bitmap > 0) paintIntro(g, width, height, tMs, bitmap);
        // A fully opaque intro hides everything else, so the art and lyrics are skipped entirely.
        if (bitmap >= 1) return;

        Composite outerComposite = null;
        if (bitmap > 0)
        {
            outerComposite = g.getComposite();
            // While the intro fades, everything else is drawn at the complementary alpha, for
            // example 0.3 when the bitmap is at 0.7.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1.0 - bitmap)));
        }

        // The disc's artwork goes under the lyrics.
        paintArt(g, width, height, tMs);

        for (CdgLyricTimeline.LyricLine line : timeline.lines)
        {
            if (tMs < line.tStartMs || tMs > line.tEndMs) continue;

            LineArt a = cache.get(line);
            if (a == null)
            {
                a = buildLine(line, width, height);
                if (a == null) continue;
                cache.put(line, a);
            }

            // With no erase curve the erased edge stays at 0, so nothing is scrubbed away.
            double lo = interp(a.eraseT, a.eraseX, tMs, 0);
            // With no draw curve the drawn edge sits at the full width, so the whole line counts
            // as already drawn.
            double hi = interp(a.drawT,  a.drawX,  tMs, a.width);
            // The visible span is [lo, hi), between the erase sweep and the appearance sweep; if
            // it is empty, nothing of the line shows.
            if (hi <= lo) continue;

            // The wipe is clamped into the visible span so that neither half is drawn over an
            // erased or not-yet-drawn part.
            double wx = Math.max(lo, Math.min(hi, wipeAt(a, tMs)));

            // sung side
            g.getClip();
            if (wx > lo)
            {
                int x0 = (int) lo;
                // The ceiling plus one extra column overlaps the two halves at the boundary, so no
                // gap shows between them. The value is capped at the image width.
                int x1 = (int) Math.ceil(wx) + 1;
                if (x1 > a.high.getWidth()) x1 = a.high.getWidth();
                if (x1 > x0)
                    g.drawImage(a.high, a.ox + x0, a.oy, a.ox + x1, a.oy + a.high.getHeight(),
                                x0, 0, x1, a.high.getHeight(), null);
            }
            // unsung side
            if (hi > wx)
            {
                // This starts where the sung side ended, so the two halves together cover lo..hi.
                int x0 = (int) wx;
                int x1 = (int) Math.ceil(hi) + 1;
                if (x1 > a.base.getWidth()) x1 = a.base.getWidth();
                if (x0 < 0) x0 = 0;
                if (x1 > x0)
                    g.drawImage(a.base, a.ox + x0, a.oy, a.ox + x1, a.oy + a.base.getHeight(),
                                x0, 0, x1, a.base.getHeight(), null);
            }
        }

        // Restores the composite that was replaced for the intro cross-fade.
        if (outerComposite != null) g.setComposite(outerComposite);
    }

    /* ================================================================== */
    /*  The disc's own intro bitmap                                       */
    /* ================================================================== */

    // The intro is scaled as palette indices and only then coloured, so that
    // scaling never blends one disc colour into the next.
    private double[] introWindowCache;   // fade window from IntroFade, or null
    private boolean  introWindowComputed;
    private double[] introWindow()
    {
        // The window is computed on first use and kept for the life of the renderer.
        if (!introWindowComputed)
        {
            introWindowComputed = true;
            introWindowCache = style.introBitmap ? IntroFade.window(timeline.firstWipeMs) : null;
        }
        return introWindowCache;
    }

    private BufferedImage introCache;
    private CdgIntro.Frame introCached;
    private int introCachedW = -1, introCachedH = -1;

    private void paintIntro(Graphics2D g, int width, int height, double tMs, double alpha)
    {
        CdgIntro in = timeline.intro;
        if (in == null || in.size() == 0) return;
        CdgIntro.Frame f = in.at(tMs);
        if (f == null) return;

        // The frame is re-rendered only when the intro frame or the output size changes, and is
        // otherwise reused.
        if (introCache == null || f != introCached
            || width != introCachedW || height != introCachedH)
        {
            renderIntroFrame(f, width, height);
            introCached = f; introCachedW = width; introCachedH = height;
        }
        if (introCache == null) return;

        Composite old = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha));
        g.drawImage(introCache, 0, 0, null);
        g.setComposite(old);
    }

    // Size of the Scale3x'd plane.
    private static final int INTRO_SW = 900, INTRO_SH = 648;
    /**
     * Reused for every intro frame, because each call overwrites the whole plane.
     */
    private byte[] introScaled;       // the last frame's keyed, Scale3x'd plane; allocated once

    private void renderIntroFrame(CdgIntro.Frame f, int outW, int outH)
    {
        final int W = 300, H = 216;
        final int F = 3;
        // -1 lies outside the 0..15 range of colour indices, so it can never be mistaken for a
        // colour.
        final byte TRANS = -1;

        // Key the background out as transparent.
        int bg = timeline.backgroundIndex;
        byte[] keyed = new byte[W * H];
        for (int i = 0; i < keyed.length; i++)
        {
            // Only the low four bits carry the 16-colour index.
            int c = f.plane[i] & 0x0F;
            keyed[i] = (c == bg) ? TRANS : (byte) c;
        }
        // 300x216 cells scaled by 3 gives the 900x648 plane of INTRO_SW by INTRO_SH.
        if (introScaled == null) introScaled = new byte[W * F * H * F];
        PixelArtScaler.scale3x(keyed, introScaled, W, H, TRANS);

        int[] lut = new int[16];
        for (int i = 0; i < 16; i++)
        {
            // The disc's palette at this frame's time, else the fallback CLUT.
            int rgb = -1;
            if (timeline.palette != null && timeline.palette.size() > 0)
                rgb = timeline.palette.colourAt(f.tMs, i);
            if (rgb < 0 && timeline.clut != null) rgb = timeline.clut[i];
            // An index with no known colour becomes fully transparent instead of black.
            lut[i] = rgb < 0 ? 0 : (0xFF000000 | rgb);
        }
        // Scale3x'd, still at native size; scaled to the output below.
        BufferedImage small = new BufferedImage(W * F, H * F, BufferedImage.TYPE_INT_ARGB);
        int[] px = ((DataBufferInt) small.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < px.length; i++)
        {
            byte v = introScaled[i];
            // Masking with 0x0F keeps the lookup inside the 16-entry table.
            px[i] = (v == TRANS) ? 0 : lut[v & 0x0F];
        }

        // Scale to the output; reallocate only when the output size changes.
        if (introCache == null || introCache.getWidth() != outW || introCache.getHeight() != outH)
            introCache = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = introCache.createGraphics();
        try
        {
            g2.setComposite(AlphaComposite.Src);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, style.rasterStyle
                == LyricStyle.RasterStyle.SHARP ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                                                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(small, 0, 0, outW, outH, null);
        }
        finally { g2.dispose(); }
    }

    /* ================================================================== */
    /*  The disc's own art                                                */
    /* ================================================================== */

    private static final boolean NO_ART = Boolean.getBoolean("qup.cdg.noart");

    private BufferedImage artCache;        // output size
    private BufferedImage artSmall;        // 900x648 ARGB from the scaled plane
    private byte[] artScaled;              // Scale3x'd index plane, updated by region
    private int artCachedIdx = -1;
    private int artCachedW = -1, artCachedH = -1;
    /**
     * -2 differs from -1, which means there is no palette, so the first paint always renders even
     * when no palette exists.
     */
    private int artCachedPalette = -2;

    private void paintArt(Graphics2D g, int width, int height, double tMs)
    {
        CdgArtLayer art = timeline.art;
        if (art == null || art.size() == 0 || NO_ART) return;
        int idx = art.indexAt(tMs);
        if (idx < 0) return;
        CdgArtLayer.Frame f = art.frame(idx);

        int pal = timeline.palette == null ? -1 : timeline.palette.indexAt(tMs);
        boolean sizeChanged = width != artCachedW || height != artCachedH;

        if (artCache == null || sizeChanged || pal != artCachedPalette || idx != artCachedIdx)
        {
            // A partial update patches the previous frame's planes. It is valid only when this
            // frame directly follows the cached one, with the same size and palette, and the frame
            // is not itself a full redraw.
            boolean full = artCache == null || sizeChanged || pal != artCachedPalette
                        || idx != artCachedIdx + 1 || f.isFullRedraw();

            renderArt(f, tMs, width, height, full);
            artCachedIdx = idx; artCachedW = width; artCachedH = height;
            artCachedPalette = pal;
        }
        if (artCache == null) return;

        // Only the regions this frame inked are drawn.
        if (f.inkCount == 0 || f.inkBoxes.length == 0) return;
        double kx = width / (double) INTRO_SW;
        double ky = height / (double) INTRO_SH;
        for (int[] b : f.inkBoxes)
        {
            // A box is given in source cells. Multiplying by 3 gives the scaled plane, and kx or
            // ky gives the output. For example, at width 1800 kx is 2, so cell x 10 maps to 60.
            int x0 = (int) Math.floor(b[0] * 3 * kx), y0 = (int) Math.floor(b[1] * 3 * ky);
            // The box's right and bottom edges are inclusive, hence the +1. For example, cell 19
            // ends at (19+1)*3*2 = 120.
            int x1 = (int) Math.ceil((b[2] + 1) * 3 * kx), y1 = (int) Math.ceil((b[3] + 1) * 3 * ky);
            x0 = Math.max(0, x0); y0 = Math.max(0, y0);
            x1 = Math.min(width, x1); y1 = Math.min(height, y1);
            // The source and destination rectangles are identical because artCache is already at
            // output size.
            if (x1 > x0 && y1 > y0) g.drawImage(artCache, x0, y0, x1, y1, x0, y0, x1, y1, null);
        }
    }

    private void renderArt(CdgArtLayer.Frame f, double tMs, int outW, int outH, boolean full)
    {
        final int W = 300, H = 216;
        final int F = 3;
        final byte TRANS = -1;

        // Only the part of the plane this frame changed, unless a full
        // redraw is needed.
        int sx0 = full ? 0 : Math.max(0, f.x0);
        int sy0 = full ? 0 : Math.max(0, f.y0);
        int sx1 = full ? W - 1 : Math.min(W - 1, f.x1);
        int sy1 = full ? H - 1 : Math.min(H - 1, f.y1);
        // A change region that is empty after clamping leaves both caches untouched.
        if (sx1 < sx0 || sy1 < sy0) return;

        if (artScaled == null) artScaled = new byte[W * F * H * F];
        // Only cells inside the change rectangle are rescaled into artScaled. The rest keeps the
        // previous frame's content.
        PixelArtScaler.scale3x(f.plane, artScaled, W, H, TRANS, sx0, sy0, sx1, sy1);

        int[] lut = new int[16];
        for (int i = 0; i < 16; i++)
        {
            int rgb = -1;
            if (timeline.palette != null && timeline.palette.size() > 0)
                rgb = timeline.palette.colourAt(tMs, i);
            if (rgb < 0 && timeline.clut != null) rgb = timeline.clut[i];
            lut[i] = rgb < 0 ? 0 : (0xFF000000 | rgb);
        }

        // artSmall persists between frames so that partial updates can colour just a region of it.
        if (artSmall == null) artSmall = new BufferedImage(INTRO_SW, INTRO_SH, BufferedImage.TYPE_INT_ARGB);
        int[] px = ((java.awt.image.DataBufferInt) artSmall.getRaster().getDataBuffer()).getData();
        // Colour only the changed region, with a one-cell margin.
        int bx0 = Math.max(0, sx0 - 1) * F, by0 = Math.max(0, sy0 - 1) * F;
        int bx1 = (Math.min(W - 1, sx1 + 1) + 1) * F, by1 = (Math.min(H - 1, sy1 + 1) + 1) * F;
        int ow = INTRO_SW;
        for (int y = by0; y < by1; y++)
        {
            // The stride is the full 900-pixel row, because artScaled and artSmall share that
            // layout.
            int row = y * ow;
            for (int x = bx0; x < bx1; x++)
            {
                byte v = artScaled[row + x];
                px[row + x] = (v == TRANS) ? 0 : lut[v & 0x0F];
            }
        }

        if (artCache == null || artCache.getWidth() != outW || artCache.getHeight() != outH)
            artCache = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = artCache.createGraphics();
        try
        {
            g2.setComposite(AlphaComposite.Src);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double kx = outW / (double) INTRO_SW;
            double ky = outH / (double) INTRO_SH;
            // Rescale only the changed region, into the same place in the output.
            int dx0 = (int) Math.floor(bx0 * kx), dy0 = (int) Math.floor(by0 * ky);
            int dx1 = (int) Math.ceil(bx1 * kx),  dy1 = (int) Math.ceil(by1 * ky);
            dx0 = Math.max(0, dx0); dy0 = Math.max(0, dy0);
            dx1 = Math.min(outW, dx1); dy1 = Math.min(outH, dy1);
            // Returning here still runs the finally block, which disposes g2.
            if (dx1 <= dx0 || dy1 <= dy0) return;
            // The whole image is scaled but clipped to the changed area. Bilinear sampling
            // therefore sees real neighbours, and the patch meets the untouched pixels without
            // seams.
            g2.setClip(dx0, dy0, dx1 - dx0, dy1 - dy0);
            g2.drawImage(artSmall, 0, 0, outW, outH, null);
        }
        finally { g2.dispose(); }
    }

    /* ================================================================== */
    /*  Wipe / erase geometry                                             */
    /* ================================================================== */

    private double wipeAt(LineArt art, double tMs)
    {
        // An empty table means the wipe stays at 0 and nothing is highlighted.
        if (art.wipeT.length == 0) return 0;                    // no highlight times: nothing sung
        if (tMs <= art.wipeT[0]) return 0;
        // Past the last point the whole line width counts as sung.
        if (tMs >= art.wipeT[art.wipeT.length - 1]) return art.width;
        int i = 0;
        while (i + 1 < art.wipeT.length && art.wipeT[i + 1] <= tMs) i++;

        // WORD_POP jumps between points instead of sliding between them.
        if (style.wipe == LyricStyle.WipeStyle.WORD_POP)
            return art.wipeX[i];                                // jump to the last point reached

        double t0 = art.wipeT[i], t1 = art.wipeT[i + 1];
        // Equal or reversed neighbouring times give f = 1, which avoids dividing by zero.
        double f  = t1 <= t0 ? 1 : (tMs - t0) / (t1 - t0);
        return art.wipeX[i] + f * (art.wipeX[i + 1] - art.wipeX[i]);
    }

    /** Piecewise-linear lookup of xs at tMs, held at both ends; dflt when there is no curve. */
    private static double interp(double[] ts, double[] xs, double tMs, double dflt)
    {
        if (ts == null || ts.length == 0) return dflt;
        // xs must be the same length as ts. Outside the curve, the end values are held.
        if (tMs <= ts[0]) return xs[0];
        if (tMs >= ts[ts.length - 1]) return xs[xs.length - 1];
        int i = 0;
        while (i + 1 < ts.length && ts[i + 1] <= tMs) i++;
        double t0 = ts[i], t1 = ts[i + 1];
        double f  = t1 <= t0 ? 1 : (tMs - t0) / (t1 - t0);
        return xs[i] + f * (xs[i + 1] - xs[i]);
    }

    /* ================================================================== */
    /*  Line image construction                                           */
    /* ================================================================== */

    private LineArt buildLine(CdgLyricTimeline.LyricLine line, int outW, int outH)
    {
        // A line without glyphs gets no art and is skipped on every paint.
        if (line.glyphs.isEmpty()) return null;

        double sx = outW / 300.0;
        double sy = outH / 216.0;

        Rectangle b = line.srcBounds;
        // The padding leaves room for the outline stroke. For example, with a height of 12, sy of
        // 2.5 and weight of 0.1, the outline needs max(2, 3) = 3, so the padding is 5.
        int pad  = (int) Math.ceil(Math.max(2, b.height * sy * style.outlineWeight)) + 2;
        int w    = (int) Math.ceil(b.width  * sx) + pad * 2;
        int h    = (int) Math.ceil(b.height * sy) + pad * 2;
        // Non-positive or very large sizes give no art rather than a huge allocation.
        if (w <= 0 || h <= 0 || w > 8192 || h > 8192) return null;

        LineArt art = new LineArt();
        // The padding shifts the image up and left, so the glyphs themselves land at their scaled
        // source position.
        art.ox = (int) Math.floor(b.x * sx) - pad;
        art.oy = (int) Math.floor(b.y * sy) - pad;
        art.width = w;

        art.base = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        art.high = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        // Font re-rendering is used only when every glyph was recognised. Otherwise the masks are
        // traced.
        boolean tier1 = line.tier == CdgLyricTimeline.Tier.RERENDER
                        && allRecognised(line);

        drawInto(art.base, line, sx, sy, pad, colourFor(line, false), colourOutline(line), tier1);
        drawInto(art.high, line, sx, sy, pad, colourFor(line, true),  colourOutline(line), tier1);

        buildWipe(art, line, sx, pad);
        buildAppearAndErase(art, line, sx, pad);
        return art;
    }

    private static boolean allRecognised(CdgLyricTimeline.LyricLine line)
    {
        for (CdgLyricTimeline.Glyph g : line.glyphs) if (!g.isRecognised()) return false;
        return true;
    }

    /** The colour this line should fill with: the disc's own colour for it when
        per-line disc colours are asked for and known, otherwise the style's. */
    private Color colourFor(CdgLyricTimeline.LyricLine line, boolean sung)
    {
        if (style.perLineDiscColours)
        {
            int idx = sung ? line.highIndex : line.fillIndex;
            int rgb = discColour(line, idx);
            if (rgb >= 0) return new Color(rgb);
        }
        return sung ? style.highlight : style.base;
    }

    /** A colour index resolved as RGB at the midpoint of the line's lifetime,
        from the palette or else the CLUT; -1 if unknown. */
    private int discColour(CdgLyricTimeline.LyricLine line, int idx)
    {
        if (idx < 0 || idx > 15) return -1;
        if (timeline.palette != null && timeline.palette.size() > 0)
        {
            int rgb = timeline.palette.colourAt((line.tStartMs + line.tEndMs) / 2.0, idx);
            if (rgb >= 0) return rgb;
        }
        return timeline.clut != null && timeline.clut[idx] >= 0 ? timeline.clut[idx] : -1;
    }

    private Color colourOutline(CdgLyricTimeline.LyricLine line)
    {
        if (style.perLineDiscColours)
        {
            int rgb = discColour(line, line.outlineIndex);
            if (rgb >= 0) return new Color(rgb);
            // With per-line colours and no known outline colour, there is an outline only if a
            // synthetic one is asked for.
            return style.syntheticOutline ? Color.BLACK : null;
        }
        return style.outline;
    }

    /** Sharp rendering: each mask pixel is filled as a square at one integer
        scale for the whole line, with antialiasing off.  The outline pass
        first fills the eight neighbours of every set pixel. */
    private void drawSharp(Graphics2D g, CdgLyricTimeline.LyricLine line,
                                  double sx, double sy, int pad, Color fill, Color outlineColour)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // A single integer scale keeps every source pixel the same size. For example, sx 2.6 and
        // sy 3.0 round down to f = 2, so the line never outgrows the image.
        int f = Math.max(1, (int) Math.floor(Math.min(sx, sy)));
        Rectangle b = line.srcBounds;
        // This centres the integer-scaled line in the space the real scale would take. For
        // example, a width of 100 at sx 2.6 and f 2 gives (260 - 200) / 2 = 30.
        double slackX = (b.width * sx - b.width * f) / 2;
        double slackY = (b.height * sy - b.height * f) / 2;
        Color oc = outlineColour != null ? outlineColour : (style.syntheticOutline ? Color.BLACK : null);

        // Pass 0 draws the outline and is skipped when there is no outline colour. Pass 1 fills
        // the glyph, so the fill always ends on top.
        for (int pass = oc != null ? 0 : 1; pass < 2; pass++)
        {
            g.setColor(pass == 0 ? oc : fill);
            for (CdgLyricTimeline.Glyph gl : line.glyphs)
            {
                int gx0 = (int) Math.round(pad + slackX + (gl.bounds.x - b.x) * f);
                int gy0 = (int) Math.round(pad + slackY + (gl.bounds.y - b.y) * f);
                for (int y = 0; y < gl.bounds.height; y++)
                    for (int x = 0; x < gl.bounds.width; x++)
                    {
                        int bit = y * gl.bounds.width + x;
                        // The mask is read row by row, with the low bit first within each byte.
                        if ((gl.mask[bit >> 3] & (1 << (bit & 7))) == 0) continue;
                        int px = gx0 + x * f, py = gy0 + y * f;
                        if (pass == 0)
                        {
                            for (int dy = -1; dy <= 1; dy++)
                                for (int dx = -1; dx <= 1; dx++)
                                    if (dx != 0 || dy != 0)
                                        g.fillRect(px + dx * f, py + dy * f, f, f);
                        }
                        else g.fillRect(px, py, f, f);
                    }
            }
        }
    }

    private void drawInto(BufferedImage img, CdgLyricTimeline.LyricLine line,
                                 double sx, double sy, int pad, Color fill, Color outlineColour,
                                 boolean tier1)
    {
        Graphics2D g = img.createGraphics();
        try
        {
            // Clear to fully transparent, then draw over it.
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            if (!tier1 && style.rasterStyle == LyricStyle.RasterStyle.SHARP)
            {
                drawSharp(g, line, sx, sy, pad, fill, outlineColour);
                return;
            }

            Path2D.Double all = tier1
                    ? tier1Path(g, line, sx, sy, pad)        // recognised text set in a font
                    : tier2Path(line, sx, sy, pad);          // traced from the glyph masks

            Color oc = outlineColour != null ? outlineColour : (style.syntheticOutline ? Color.BLACK : null);
            if (oc != null)
            {
                float wgt = (float) Math.max(1, line.srcBounds.height * sy * style.outlineWeight);
                g.setColor(oc);
                // The stroke is twice the weight because the inner half is covered by the fill
                // drawn afterwards.
                g.setStroke(new BasicStroke(wgt * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(all);
            }
            g.setColor(fill);
            g.fill(all);
        }
        finally { g.dispose(); }
    }

    /** Traces each glyph's mask and places it, scaled to the output, into one
        path for the whole line. */
    private Path2D.Double tier2Path(CdgLyricTimeline.LyricLine line, double sx, double sy, int pad)
    {
        Path2D.Double all = new Path2D.Double(Path2D.WIND_NON_ZERO);
        Rectangle b = line.srcBounds;
        for (CdgLyricTimeline.Glyph gl : line.glyphs)
        {
            Path2D.Double p = GlyphTracer.trace(gl);
            AffineTransform at = new AffineTransform();
            // Each glyph is placed relative to the line's top-left corner plus the padding, in
            // output pixels.
            at.translate(pad + (gl.bounds.x - b.x) * sx, pad + (gl.bounds.y - b.y) * sy);
            at.scale(sx, sy);
            all.append(at.createTransformedShape(p), false);
        }
        return all;
    }

    /** Re-render the line as real type: the text is rebuilt from the line's
        words and recognised glyph characters, and laid out in the style's font
        at a size that fits the line's rectangle. */
    private Path2D.Double tier1Path(Graphics2D g, CdgLyricTimeline.LyricLine line,
                                   double sx, double sy, int pad)
    {
        StringBuilder sb = new StringBuilder();
        for (CdgLyricTimeline.Word w : line.words)
        {
            if (sb.length() > 0) sb.append(' ');
            // A word's glyphs run from index from up to, but not including, index to.
            for (int i = w.from; i < w.to; i++) sb.append(line.glyphs.get(i).ch);
        }
        String text = sb.toString();

        Rectangle b = line.srcBounds;
        double targetH = b.height * sy;
        double targetW = b.width * sx;
        Font f = style.font.deriveFont((float) targetH);

        // Fit the rectangle: if this font needs much more width than the source
        // did, shrink it rather than overflow.
        FontMetrics fm = g.getFontMetrics(f);
        double natural = fm.stringWidth(text);
        // The font shrinks only when the text is more than 25% wider than the source. The new size
        // brings the width back to 1.25 times targetW: for targetW 200 and natural width 300, the
        // size is scaled by 250/300.
        if (natural > targetW * 1.25)
            f = f.deriveFont((float) (targetH * targetW * 1.25 / natural));

        GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), text);
        Rectangle2D vb = gv.getVisualBounds();
        // The baseline is placed at 85% of the target height.
        double x = pad, y = pad + targetH * 0.85;
        if (line.align == CdgLyricTimeline.Align.RIGHT)
            x = pad + targetW - vb.getWidth();
        else if (line.align == CdgLyricTimeline.Align.CENTRE)
            x = pad + (targetW - vb.getWidth()) / 2;

        Path2D.Double all = new Path2D.Double(Path2D.WIND_NON_ZERO);
        // Subtracting vb.getX() cancels the glyph vector's left bearing, so the alignment uses the
        // visible ink.
        AffineTransform at = AffineTransform.getTranslateInstance(x - vb.getX(), y);
        all.append(at.createTransformedShape(gv.getOutline()), false);
        return all;
    }

    private void buildAppearAndErase(LineArt art, CdgLyricTimeline.LyricLine line,
                                            double sx, int pad)
    {
        Rectangle b = line.srcBounds;
        List<double[]> app = new ArrayList<>();
        List<double[]> era = new ArrayList<>();
        for (CdgLyricTimeline.Glyph gl : line.glyphs)
        {
            double right = pad + (gl.bounds.x + gl.bounds.width - b.x) * sx;
            double left  = pad + (gl.bounds.x - b.x) * sx;
            // Appearance and erase both sweep to each glyph's right edge.
            if (!Double.isNaN(gl.tDrawMs))  app.add(new double[] { gl.tDrawMs, right });
            if (!Double.isNaN(gl.tEraseMs)) era.add(new double[] { gl.tEraseMs, right });
            // The appearance sweep starts at the first drawn glyph's left edge.
            if (app.size() == 1) app.add(0, new double[] { app.get(0)[0], left });
        }
        // With fewer than two points there is no curve, and the line counts as fully drawn.
        if (app.size() >= 2)
        {
            app.sort((p1, p2) -> Double.compare(p1[0], p2[0]));
            art.drawT = new double[app.size()];
            art.drawX = new double[app.size()];
            for (int i = 0; i < app.size(); i++) { art.drawT[i] = app.get(i)[0]; art.drawX[i] = app.get(i)[1]; }
        }
        // An erase only counts if it actually sweeps.  Erase times that all
        // fall within a moment of each other are not treated as an erase.
        if (era.size() >= 2)
        {
            era.sort((p1, p2) -> Double.compare(p1[0], p2[0]));
            double spread = era.get(era.size() - 1)[0] - era.get(0)[0];
            // The erase times must spread over more than 400 ms to count as a sweep.
            if (spread > 400)
            {
                // Nothing is erased before the first erase time.
                era.add(0, new double[] { era.get(0)[0], 0 });
                art.eraseT = new double[era.size()];
                art.eraseX = new double[era.size()];
                for (int i = 0; i < era.size(); i++) { art.eraseT[i] = era.get(i)[0]; art.eraseX[i] = era.get(i)[1]; }
            }
        }
        // else: leave eraseT null, and the erase sweep reads as 0 everywhere:
        // nothing is ever scrubbed away.
    }

    private void buildWipe(LineArt art, CdgLyricTimeline.LyricLine line, double sx, int pad)
    {
        List<double[]> pts = new ArrayList<>();   // {tMs, xInLine}
        Rectangle b = line.srcBounds;
        double first = Double.NaN;
        for (CdgLyricTimeline.Glyph gl : line.glyphs)
        {
            if (Double.isNaN(gl.tHighlightMs)) continue;
            if (Double.isNaN(first))
            {
                first = gl.tHighlightMs;
                // The wipe starts at the left edge of the first highlighted glyph, with the same
                // time as that glyph's right-edge point.
                pts.add(new double[] { first, pad + (gl.bounds.x - b.x) * sx });
            }
            pts.add(new double[] { gl.tHighlightMs,
                                   pad + (gl.bounds.x + gl.bounds.width - b.x) * sx });
        }
        // Before the first point and beyond the last, wipeAt() holds the ends
        // of this table.
        pts.sort((p, q) -> Double.compare(p[0], q[0]));

        art.wipeT = new double[pts.size()];
        art.wipeX = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) { art.wipeT[i] = pts.get(i)[0]; art.wipeX[i] = pts.get(i)[1]; }
    }
}

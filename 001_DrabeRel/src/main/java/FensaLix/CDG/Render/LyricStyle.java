package FensaLix.CDG.Render;

import FensaLix.CDG.Analysis.CdgLyricTimeline;

import java.awt.Color;
import java.awt.Font;

/**
 * Lyric styling: font, colours, wipe style and outline settings.
 */
public final class LyricStyle {

    /** Glyph rasterization mode. */
    public enum RasterStyle {
        SHARP,
        SMOOTHED
    }


    // -Dqup.cdg.raster=smoothed selects SMOOTHED; anything else is SHARP.
    public RasterStyle rasterStyle = "smoothed".equalsIgnoreCase(
            System.getProperty("qup.cdg.raster", "sharp")) ? RasterStyle.SMOOTHED : RasterStyle.SHARP;

    /**
     * Whether the intro bitmap is drawn; {@code -Dqup.cdg.introBitmap=false}
     * turns it off at launch.
     */
    public boolean introBitmap = !"false".equals(System.getProperty("qup.cdg.introBitmap"));

    /** How a text line is revealed. */
    public enum WipeStyle {
        SWEEP, WORD_POP
    }

    public Color base = Color.WHITE;
    public Color highlight = new Color(0xFF, 0xE0, 0x40);
    public Color outline = Color.BLACK;
    public WipeStyle wipe = WipeStyle.SWEEP;
    /** If true, skip the disc outline and derive one. */
    public boolean syntheticOutline = false;
    /** Synthetic outline thickness as a fraction of the text height. */
    public double outlineWeight = 0.075;
    public Font font = new Font(Font.SERIF, Font.BOLD, 48);
    public boolean enabled = true;

    /** Whether per-line colours are taken from the disc. */
    public boolean perLineDiscColours = true;

    /**
     * Takes the fill, highlight and outline colours from the disc's colour
     * roles, read at the middle lyric line. A missing fill or highlight keeps the
     * current colour; the outline is always replaced and may become {@code null}.
     */
    public LyricStyle withDiscDefaults(CdgLyricTimeline t) {
        if (t == null || t.clut == null || t.roles == null) return this;
        Color f = clut(t, t.roles.fill);
        Color h = clut(t, t.roles.highlight);
        Color o = clut(t, t.roles.outline);
        if (f != null) this.base = f;
        if (h != null) this.highlight = h;
        // Unlike fill and highlight, a missing outline role clears the outline to null.
        this.outline = o;
        return this;
    }

    /** Colour of palette entry {@code idx} at the middle lyric line, falling back
     *  to the static CLUT; {@code null} if neither has it. */
    private static Color clut(CdgLyricTimeline t, int idx) {
        // CDG palettes have 16 entries, so only indices 0..15 are valid.
        if (idx < 0 || idx > 15) return null;
        if (t.palette != null && t.palette.size() > 0 && !t.lines.isEmpty()) {
            // Colours are sampled at the start of the middle lyric line so mid-song palette
            // changes are seen rather than the opening palette.
            double mid = t.lines.get(t.lines.size() / 2).tStartMs;
            int rgb = t.palette.colourAt(mid, idx);
            // A negative value means the palette has no colour for this index at that time, so the
            // static CLUT is tried next.
            if (rgb >= 0) return new Color(rgb);
        }
        return t.clut != null && t.clut[idx] >= 0 ? new Color(t.clut[idx]) : null;
    }

    public LyricStyle copy() {
        // rasterStyle and introBitmap are not copied; the copy takes them again from the system
        // properties.
        LyricStyle s = new LyricStyle();
        s.perLineDiscColours = perLineDiscColours;
        s.base = base;
        s.highlight = highlight;
        s.outline = outline;
        s.wipe = wipe;
        s.syntheticOutline = syntheticOutline;
        s.outlineWeight = outlineWeight;
        s.font = font;
        s.enabled = enabled;
        return s;
    }

    /** Key that changes whenever a colour or style setting changes. */
    public String fingerprint() {
        // Outline may be null, so it is keyed as "none" rather than by its RGB.
        return base.getRGB() + "/" + highlight.getRGB() + "/" + (outline == null ? "none" : outline.getRGB())
                + "/" + wipe + "/" + syntheticOutline + "/" + outlineWeight + "/" + font.getFontName()
                + font.getStyle() + "/" + perLineDiscColours;
    }
}

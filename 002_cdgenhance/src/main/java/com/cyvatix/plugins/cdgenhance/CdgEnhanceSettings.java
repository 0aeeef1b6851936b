package com.cyvatix.plugins.cdgenhance;

import FensaLix.CDG.Analysis.CdgLyricTimeline;
import FensaLix.CDG.Render.LyricStyle;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Persisted settings.
 *
 * <p><b>The disc's own colours are the default</b> ({@link #useDiscColours}), not a fixed
 * palette.
 */
final class CdgEnhanceSettings {

    private static final String FILE = "cdg-enhance.properties";

    boolean enabled = true;

    /** Default ON: per-line colours as the disc intends them. */
    boolean useDiscColours = true;

    /** Used only when {@link #useDiscColours} is off. */
    Color base = Color.WHITE;
    Color highlight = new Color(0xFF, 0xE0, 0x40);
    Color outline = Color.BLACK;

    /** Outline discs that lack one, so lyrics stay legible over a busy video. */
    boolean syntheticOutline = false;

    /** A face, used only where the disc's typeface is recognised — {@code fontFamily} applies
     *  there and nowhere else. */
    String fontFamily = "Serif";

    /** How the highlight moves. SWEEP follows the disc but smoothly; WORD_POP never splits a
     *  letter. */
    LyricStyle.WipeStyle wipe = LyricStyle.WipeStyle.SWEEP;

    /**
     * Any missing file, unreadable file or bad value falls back to the field defaults, key by key,
     * so a partial file still loads.
     */
    static CdgEnhanceSettings load(File dir) {
        CdgEnhanceSettings s = new CdgEnhanceSettings();
        File f = new File(dir, FILE);
        if (!f.isFile()) return s;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            // Returns all defaults if the file cannot be parsed.
            return s;
        }
        s.enabled = bool(p, "enabled", s.enabled);
        s.useDiscColours = bool(p, "useDiscColours", s.useDiscColours);
        s.syntheticOutline = bool(p, "syntheticOutline", s.syntheticOutline);
        s.base = colour(p, "base", s.base);
        s.highlight = colour(p, "highlight", s.highlight);
        s.outline = colour(p, "outline", s.outline);
        // The family is taken as stored and is not checked against installed fonts.
        s.fontFamily = p.getProperty("fontFamily", s.fontFamily);
        try {
            // valueOf throws on an unknown name, and the catch keeps the default.
            s.wipe = LyricStyle.WipeStyle.valueOf(p.getProperty("wipe", s.wipe.name()));
        } catch (Exception ignored) { /* unknown value — keep the default */ }
        return s;
    }

    void save(File dir) {
        Properties p = new Properties();
        p.setProperty("enabled", Boolean.toString(enabled));
        p.setProperty("useDiscColours", Boolean.toString(useDiscColours));
        p.setProperty("syntheticOutline", Boolean.toString(syntheticOutline));
        // Stored as hex RGB with alpha masked off, for example yellow as ffe040. Leading zeros are
        // dropped (black is "0"), which colour() parses back correctly.
        p.setProperty("base", Integer.toHexString(base.getRGB() & 0xFFFFFF));
        p.setProperty("highlight", Integer.toHexString(highlight.getRGB() & 0xFFFFFF));
        p.setProperty("outline", Integer.toHexString(outline.getRGB() & 0xFFFFFF));
        p.setProperty("fontFamily", fontFamily);
        p.setProperty("wipe", wipe.name());
        // Creates the directory on first save; a write failure is ignored and the settings are
        // lost.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, FILE))) {
            p.store(out, "QUP CDG Enhancement");
        } catch (Exception ignored) { /* non-fatal */ }
    }

    /** The renderer's view of this settings block, combined with the disc's own colours. */
    LyricStyle toStyle(CdgLyricTimeline timeline) {
        // Starts from the disc's values. The fixed palette overrides them only when disc colours
        // are off, otherwise they stay as the disc has them.
        LyricStyle s = new LyricStyle().withDiscDefaults(timeline);
        s.enabled = enabled;
        s.perLineDiscColours = useDiscColours;
        if (!useDiscColours) {
            s.base = base;
            s.highlight = highlight;
            s.outline = outline;
        }
        s.syntheticOutline = syntheticOutline;
        s.wipe = wipe;
        // Size 48 bold is a fixed base, and the family applies only to recognised lines.
        s.font = new Font(fontFamily, Font.BOLD, 48);
        return s;
    }

    private static boolean bool(Properties p, String k, boolean def) {
        String v = p.getProperty(k);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    private static Color colour(Properties p, String k, Color def) {
        String v = p.getProperty(k);
        if (v == null) return def;
        try {
            // Parses six hex digits as opaque RGB; a malformed value yields the default.
            return new Color(Integer.parseInt(v, 16));
        } catch (Exception e) {
            return def;
        }
    }
}

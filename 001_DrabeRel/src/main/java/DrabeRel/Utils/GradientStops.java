/*
 * Builds normalized multi-stop color gradients from arrays, from name-plus-pairs argument lists,
 * from compact spec strings, or from GIMP .ggr files. Every path ends in the constructor, which
 * drops unusable stops, clamps, sorts, pads the ends to 0 and 1 and spreads out equal fractions.
 * toSpec and parseSpec convert to and from text, and equals and hashCode compare those spec
 * strings. A fixed list of named presets is built once at class load through of().
 */
package DrabeRel.Utils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An immutable, validated multi-stop gradient: monotonic fractions in [0,1]
 * paired with colors, fractions[0]=0 and the last =1. Carries an optional name
 * so a built‑in preset can be displayed by name, and a compact spec string
 * for storing it as text.
 *
 * <p>Spec string format: {@code name|f1:AARRGGBB,f2:AARRGGBB,...}
 * (opaque colors are written as {@code f:RRGGBB}, alpha 255).
 */
public final class GradientStops {

    private final String  name;
    private final float[] fractions;   // sorted, [0]=0f … last=1f
    private final Color[] colors;

    /**
     * Drops stops whose color is null or whose fraction is NaN or infinite, and clamps the rest
     * into [0,1]. It keeps at most MAX_STOPS, counted after filtering. If nothing survives,
     * including when either array is null, it throws IllegalArgumentException.
     */
    public GradientStops(String name, float[] fractions, Color[] colors) {
        this.name = cleanName(name);
        List<float[]> pairs = new ArrayList<>();
        List<Color>   cols  = new ArrayList<>();
        int n = (fractions == null || colors == null) ? 0 : Math.min(fractions.length, colors.length);
        for (int i = 0; i < n && pairs.size() < MAX_STOPS; i++) {
            float t = fractions[i];
            if (colors[i] == null || Float.isNaN(t) || Float.isInfinite(t)) continue;
            // Each pair holds the clamped fraction and, stored as a float, the index of its color
            // in cols, so the color stays with its fraction through the sort. List.sort is stable,
            // so stops with equal fractions keep their input order.
            pairs.add(new float[]{ Math.max(0f, Math.min(1f, t)), cols.size() });
            cols.add(colors[i]);
        }
        if (pairs.isEmpty()) throw new IllegalArgumentException("gradient has no usable stops");
        pairs.sort((a, b) -> Float.compare(a[0], b[0]));

        List<Float> finalF = new ArrayList<>();
        List<Color> finalC = new ArrayList<>();
        for (float[] p : pairs) { finalF.add(p[0]); finalC.add(cols.get((int) p[1])); }

        // Pads the ends by repeating the nearest color, so stops 0.2 red and 0.8 blue become 0
        // red, 0.2 red, 0.8 blue, 1 blue.
        if (finalF.get(0) > 0f)                         { finalF.add(0, 0f);
                                                          finalC.add(0, finalC.get(0)); }
        if (finalF.get(finalF.size() - 1) < 1f) { finalF.add(1f);
                                                  finalC.add(finalC.get(finalC.size() - 1)); }
        if (finalF.size() == 1)                         { finalF.add(1f);
                                                          finalC.add(finalC.get(0)); }
        float[] f = new float[finalF.size()];
        for (int i = 0; i < f.length; i++) f[i] = finalF.get(i);
        // A forward pass pushes each fraction at least NUDGE past the previous one, so the
        // fractions 0.5, 0.5 become 0.5, 0.5001.
        for (int i = 1; i < f.length; i++) {
            if (f[i] <= f[i - 1]) f[i] = f[i - 1] + NUDGE;   // guarantee monotonic
        }
        // If the forward pass overshot 1, the last stop is pinned to 1 and a backward pass pulls
        // earlier stops under their successors. Example: 0, 1, 1 becomes 0, 1, 1.0001, then 0,
        // 0.9999, 1.
        if (f[f.length - 1] > 1f) {
            f[f.length - 1] = 1f;
            for (int i = f.length - 2; i >= 0; i--) {
                if (f[i] >= f[i + 1]) f[i] = f[i + 1] - NUDGE;
            }
        }
        // Pins the endpoints exactly, since the backward pass can push f[0] below 0 when many
        // stops sit at 1.
        f[0] = 0f;
        f[f.length - 1] = 1f;

        this.fractions = f;
        this.colors    = finalC.toArray(new Color[0]);
    }

    public String   name()       { return name; }
    /**
     * Both array getters return clones, so callers cannot change this gradient's stops.
     */
    public float[]  fractions()  { return fractions.clone(); }
    public Color[]  colors()     { return colors.clone(); }
    public int      size()       { return fractions.length; }

    // Name, then (fraction, color) pairs; a color is a Color or a hex string.
    public static GradientStops of(String name, Object... fracColor) {
        // An odd final argument is ignored. Each fraction must be a Number, or the cast throws
        // ClassCastException.
        int n = fracColor.length / 2;
        float[] f = new float[n];
        Color[] c = new Color[n];
        for (int i = 0; i < n; i++) {
            f[i] = ((Number) fracColor[2 * i]).floatValue();
            Object col = fracColor[2 * i + 1];
            // A non-Color value is turned into a string and parsed as hex. An unparseable value
            // gives a null color, which the constructor then drops.
            c[i] = (col instanceof Color) ? (Color) col : parseHex(String.valueOf(col));
        }
        return new GradientStops(name, f, c);
    }

    // ── Serialisation ──────────────────────────────────────────────────────────

    /** Compact spec form: {@code name|fraction:hex,...}. */
    public String toSpec() {
        // cleanName has already removed '|' and ',' from the name, so the separators split back
        // unambiguously.
        StringBuilder sb = new StringBuilder(name).append('|');
        for (int i = 0; i < fractions.length; i++) {
            if (i > 0) sb.append(',');
            // Locale.ROOT forces a '.' decimal point. Four digits match NUDGE, so 0.5 and opaque
            // red write as 0.5000:FF0000. Fractions are rounded here, so spec-based equality
            // compares rounded values.
            sb.append(String.format(Locale.ROOT, "%.4f", fractions[i]))
              .append(':').append(hex(colors[i]));
        }
        return sb.toString();
    }

    /** Parse a {@link #toSpec()} string; null on any error. */
    public static GradientStops parseSpec(String s) {
        if (s == null) return null;
        try {
            // The first '|' divides the name from the stop list, and any later text is treated as
            // stops.
            int bar = s.indexOf('|');
            if (bar < 0) return null;
            String[] parts = s.substring(bar + 1).split(",");
            List<Float> f = new ArrayList<>();
            List<Color> c = new ArrayList<>();
            for (String part : parts) {
                int colon = part.indexOf(':');
                // A stop without a colon, with a bad number or with a hex value of the wrong
                // length is skipped rather than failing the whole parse.
                if (colon < 0) continue;
                try {
                    float t = Float.parseFloat(part.substring(0, colon).trim());
                    Color col = parseHex(part.substring(colon + 1).trim());
                    if (col != null) { f.add(t); c.add(col); }
                } catch (NumberFormatException skip) { /* skip bad stop */ }
            }
            // Returns null when no stop parsed. A list like "NaN:FF0000" parses here, but the
            // constructor then throws IllegalArgumentException, which the outer catch turns into
            // null.
            if (f.isEmpty()) return null;
            float[] fa = new float[f.size()];
            for (int i = 0; i < fa.length; i++) fa[i] = f.get(i);
            return new GradientStops(s.substring(0, bar), fa, c.toArray(new Color[0]));
        } catch (RuntimeException e) {
            return null;   // malformed input
        }
    }

    // ── GIMP .ggr import ───────────────────────────────────────────────────────

    // Size caps on an imported file: anything past these is rejected, never
    // parsed. Any declared-but-missing or over-budget content ⇒ IOException.
    static final long GGR_MAX_BYTES    = 64 * 1024;   // 64 KB source file
    static final int  GGR_MAX_SEGMENTS = 256;

    /**
     * Import a GIMP gradient ({@code .ggr}). Endpoint colors are exact; the
     * per-segment midpoint is approximated as ONE extra stop with the averaged
     * color. Throws {@link IOException} rather than reading unbounded input or
     * substituting a value.
     */
    public static GradientStops fromGgr(File file) throws IOException {
        // The size is checked before readAllLines, so an oversized file is rejected without being
        // read.
        if (file == null || !file.isFile()) throw new IOException("not a file: " + file);
        if (file.length() > GGR_MAX_BYTES)
            throw new IOException("gradient file too large ("
                    + file.length() + " bytes, limit " + GGR_MAX_BYTES + ")");
        List<String> lines = new ArrayList<>();
        // Blank lines are dropped and the rest trimmed, so the header, name, count and segments
        // are found by their position among the non-blank lines.
        for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (!l.trim().isEmpty()) lines.add(l.trim());
        if (lines.isEmpty() || !lines.get(0).startsWith("GIMP Gradient"))
            throw new IOException("not a GIMP gradient (missing 'GIMP Gradient' header)");
        int i = 1;
        // The file name without a case-insensitive .ggr suffix is the default name, and a
        // non-empty "Name:" line overrides it.
        String name = file.getName().replaceFirst("(?i)\\.ggr$", "");
        if (i < lines.size() && lines.get(i).startsWith("Name:")) {
            String n = lines.get(i).substring("Name:".length()).trim();
            if (!n.isEmpty()) name = n;
            i++;
        }
        if (i >= lines.size()) throw new IOException("truncated gradient: no segment count");
        int n;
        try { n = Integer.parseInt(lines.get(i).trim()); }
        catch (NumberFormatException e) {
            throw new IOException("bad segment count: " + lines.get(i));
        }
        i++;
        if (n < 1) throw new IOException("gradient has no segments");
        if (n > GGR_MAX_SEGMENTS)
            throw new IOException("too many segments (" + n + ", limit " + GGR_MAX_SEGMENTS + ")");
        // Requires at least n lines after the count. Any further lines are ignored.
        if (lines.size() - i < n)
            throw new IOException("truncated gradient: " + n + " segments declared, "
                    + (lines.size() - i) + " present");
        List<Float> f = new ArrayList<>();
        List<Color> c = new ArrayList<>();
        boolean warnedLossy = false;
        for (int s = 0; s < n; s++) {
            // Only the first 13 whitespace-separated fields are read. v[0..2] are the left, middle
            // and right fractions.
            String[] tok = lines.get(i + s).split("\\s+");
            if (tok.length < 13)
                throw new IOException("segment " + (s + 1) + " has "
                        + tok.length + " fields, need 13");
            double[] v = new double[13];
            try { for (int k = 0; k < 13; k++) v[k] = Double.parseDouble(tok[k]); }
            catch (NumberFormatException e) { throw new IOException("segment " + (s + 1) + " is not numeric"); }
            // v[11] = blending (0 linear,1 curved,2 sine,3 sphere-inc,4 sphere-dec), v[12] = coloring (0 RGB,1 HSV-ccw,2 HSV-cw)
            int blending = (int) v[11], coloring = (int) v[12];
            // The lossy-conversion notice prints at most once per file, however many segments
            // trigger it.
            if ((blending != 0 || coloring != 0) && !warnedLossy) {
                System.out.println("[GradientStops] " + file.getName()
                        + ": non-linear or non-RGB segment(s), approximated as linear RGB");
                warnedLossy = true;
            }
            Color left  = rgba(v[3], v[4], v[5], v[6]);   // left RGB + alpha
            Color right = rgba(v[7], v[8], v[9], v[10]);  // right RGB + alpha
            // Each segment adds three stops, so adjacent segments repeat their shared boundary.
            // Two segments 0/0.25/0.5 and 0.5/0.75/1 give fractions 0, 0.25, 0.5, 0.5001, 0.75, 1
            // after the constructor nudges, a hard step if the colors differ. With at most 256
            // segments that is 768 stops, within MAX_STOPS.
            f.add((float) v[0]); c.add(left);                       // segment start (exact)
            // The middle stop keeps GIMP's midpoint position but uses the plain average of the two
            // end colors.
            f.add((float) v[1]); c.add(blend(left, right));         // midpoint approx (preserves v[1])
            f.add((float) v[2]); c.add(right);                      // segment end (exact)
        }
        float[] fa = new float[f.size()];
        for (int k = 0; k < fa.length; k++) fa[k] = f.get(k);
        // This can throw only if every fraction was NaN, and it is reported as an IOException like
        // the other format errors.
        try { return new GradientStops(name, fa, c.toArray(new Color[0])); }
        catch (IllegalArgumentException ex) { throw new IOException("gradient has no usable stops"); }
    }

    // ── Built‑in Presets ───────────────────────────────────────────────────────

    private static final List<GradientStops> BUILTINS;
    static {
        // Presets use hex strings through of(). A malformed entry would lose that stop rather than
        // fail class initialization.
        List<GradientStops> b = new ArrayList<>();
        b.add(of("Sunset Shore",
            0.00, "#0C5C92", 0.40, "#ADC5D8", 0.50, "#FFFFFF", 0.55, "#F5C685",
            0.82, "#704020", 0.87, "#FF8E38", 1.00, "#FF8E38"));
        b.add(of("Chrome",
            0.00, "#F4F7FA", 0.45, "#8E9AA6", 0.50, "#2B323A", 0.53, "#D6DEE6", 1.00, "#FFFFFF"));
        b.add(of("Gold Bar",
            0.00, "#FFF4B0", 0.35, "#F2C12E", 0.50, "#B8860B", 0.53, "#FFE27A", 1.00, "#8A5A00"));
        b.add(of("Fire",
            0.00, "#FFF7A8", 0.35, "#FFC300", 0.70, "#FF5A00", 1.00, "#B01000"));
        b.add(of("Ice",
            0.00, "#FFFFFF", 0.40, "#CFF3FF", 0.75, "#6EC6F0", 1.00, "#1F6FB2"));
        b.add(of("Neon Miami",
            0.00, "#FF2FD0", 0.50, "#B14DFF", 0.52, "#37E8FF", 1.00, "#0080FF"));
        b.add(of("Deep Sea",
            0.00, "#7FFFD4", 0.40, "#1FA2B8", 0.80, "#0B4F7A", 1.00, "#04203A"));
        b.add(of("Copper",
            0.00, "#FFD1A6", 0.40, "#D9804A", 0.50, "#8B3E1C", 0.55, "#E79B66", 1.00, "#6A2C10"));
        b.add(of("Silver Bevel",
            0.00, "#FFFFFF", 0.48, "#C8CCD2", 0.50, "#7A8088", 0.52, "#E6E9ED", 1.00, "#9097A0"));
        b.add(of("Emerald",
            0.00, "#C9FFD8", 0.45, "#2ECC71", 0.85, "#0E6B3A", 1.00, "#06371D"));
        b.add(of("Grape Soda",
            0.00, "#F3C9FF", 0.40, "#B45CFF", 0.80, "#6A1B9A", 1.00, "#3A0B5A"));
        b.add(of("Vegas Night",
            0.00, "#FFE066", 0.30, "#FF7A00", 0.55, "#FF1E56", 0.80, "#7A1FA2", 1.00, "#1B1464"));
        // The unmodifiable list is built once, and builtins() returns that same instance each
        // time.
        BUILTINS = Collections.unmodifiableList(b);
    }

    public static List<GradientStops> builtins() { return BUILTINS; }

    /** The first built-in preset. */
    public static GradientStops defaultPreset() { return BUILTINS.get(0); }

    /**
     * Returns only the name, so list widgets that call toString show presets by name.
     */
    @Override public String toString() { return name; }          // display name

    /**
     * Equality means an identical spec, so the name, the four-decimal fractions and the hex colors
     * must all match. hashCode uses the same string, which keeps the two consistent.
     */
    @Override public boolean equals(Object o) {
        return o instanceof GradientStops && ((GradientStops) o).toSpec().equals(toSpec());
    }
    @Override public int hashCode() { return toSpec().hashCode(); }

    // ── Internals ──────────────────────────────────────────────────────────────

    // Stops beyond MAX_STOPS are ignored; NUDGE separates coincident fractions.
    private static final int    MAX_STOPS = 1024;
    /**
     * 1e-4 equals one unit in the fourth decimal that toSpec writes.
     */
    private static final float  NUDGE     = 1e-4f;

    private static String cleanName(String n) {
        // '|' and ',' are replaced because they are spec separators. A null or blank name becomes
        // "Gradient".
        String s = (n == null ? "" : n).replace('|', ' ').replace(',', ' ').trim();
        return s.isEmpty() ? "Gradient" : s;
    }

    /**
     * Accepts an optional '#'. Six digits give an opaque RGB color, and eight are read as
     * AARRGGBB, so "80FF0000" is red with alpha 128. Any other length, or a non-hex digit, returns
     * null.
     */
    static Color parseHex(String s) {
        if (s == null) return null;
        String h = s.trim();
        if (h.startsWith("#")) h = h.substring(1);
        try {
            if (h.length() == 6) {
                return new Color(Integer.parseInt(h, 16));
            }
            if (h.length() == 8) {
                // Parsed as a long because values such as FF000000 exceed Integer.MAX_VALUE. The
                // cast keeps the low 32 bits as ARGB.
                return new Color((int) Long.parseLong(h, 16), true);
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String hex(Color c) {
        // Opaque colors write six digits and others write eight with alpha first. %X prints a
        // negative ARGB int as its unsigned bits.
        return c.getAlpha() == 255
            ? String.format(Locale.ROOT, "%06X", c.getRGB() & 0xFFFFFF)
            : String.format(Locale.ROOT, "%08X", c.getRGB());
    }

    // ── GIMP .ggr helpers  ────────────────────────

    private static Color rgba(double r, double g, double b, double a) {
        // unit(NaN) -> 0, so a corrupt alpha becomes fully transparent, not opaque.
        return new Color(unit(r), unit(g), unit(b), unit(a));
    }
    /**
     * Clamps to [0,1] and scales to 0–255 with rounding, so 0.5 becomes round(127.5) = 128.
     */
    private static int unit(double v) {
        if (Double.isNaN(v)) return 0;                      // corrupt channel -> alpha byte 0 / channel clears
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }
    private static Color blend(Color a, Color b) {
        // Integer division truncates each channel, so 255 and 0 average to 127.
        return new Color((a.getRed() + b.getRed()) / 2,
                         (a.getGreen() + b.getGreen()) / 2,
                         (a.getBlue() + b.getBlue()) / 2,
                         (a.getAlpha() + b.getAlpha()) / 2);
    }
}

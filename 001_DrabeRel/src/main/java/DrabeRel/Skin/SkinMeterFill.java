package DrabeRel.Skin;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a meter fills with level, as a property of a theme part: its colours,
 * the style, the peak colour and the unlit cells.
 *
 * `fill`:
 *   { "style": "solid|gradient|segments", "stops": [...],
 *     "banded": false, "unlit": 0.15|"#252a36", "peak": "fill|#color"|token,
 *     "grid": true, "color": "#fff"|token }
 *
 * A GRADIENT's stops spread evenly over the fill (a bare colour array of
 * three spreads itself as 0/0.5/1), unless the entries are [position, colour]
 * pairs. A SEGMENTS fill on a part without a `seg.*` slot degrades to solid
 * and tells you.
 */
public final class SkinMeterFill {

    public enum Style { SOLID, GRADIENT, SEGMENTS }

    private static final Set<String> KEYS =
        Set.of("style", "stops", "banded", "unlit", "peak", "grid", "color");
    private static final Set<String> ARC_KEYS =
        Set.of("style", "stops", "banded", "unlit", "color", "cells");

    /** Level from which a meter turns amber, and from which it turns red. */
    public static final float AMBER_FROM = 0.70f, RED_FROM = 0.85f;

    public final Style style;
    public final float[] positions;
    public final String[] colors;
    public final boolean banded, even;
    public final float unlitDim;
    public final String unlitColor, peak, color;
    /**
     * When valid is false, the fill is the solid fallback from a rejected value. The problem has
     * already been reported.
     */
    public final boolean grid, valid;

    /** A plain solid fill in the part's own colour. */
    public static final SkinMeterFill TODAY =
        new SkinMeterFill(Style.SOLID, new float[0], new String[0], false, Float.NaN,
            null, null, true, null, true);

    /** What {@link #parse} returns for an absent fill on a part that draws segments. */
    static final SkinMeterFill IMPLIED_SEGMENTS =
        new SkinMeterFill(Style.SEGMENTS, new float[0], new String[0], false, Float.NaN,
            null, null, false, null, true);

    /**
     * Parses an "arc" value: the fill grammar plus "cells" (0..64), solid or
     * gradient only; the meter-only keys peak and grid are ignored.
     */
    public static SkinMeterFill parseArc(Object raw, Map<String, String> tokens,
            SkinPackReport report, String where) {
        if (raw == null || raw == JSONObject.NULL) return null;
        if (!(raw instanceof JSONObject a)) return invalidArc(report, where + ": arc must be an object");
        for (String k : a.keySet()) {
            // Unknown or meter-only keys never stop parsing. Without a report they pass silently.
            if (report != null && !ARC_KEYS.contains(k)) {
                if ("peak".equals(k) || "grid".equals(k))
                    report.warn(where + ": arc key \"" + k + "\" applies to meters only (ignored)");
                else report.warn(where + ": arc has an unknown key \"" + k + "\" (ignored)");
            }
        }
        // With no style given, an arc defaults to gradient, just as a fill does.
        String st = a.optString("style", "gradient");
        if ("segments".equalsIgnoreCase(st))
            return invalidArc(report, where + ": arc style segments is for meters only; an arc is solid or gradient");
        int cells = 0;
        if (a.has("cells")) {
            Object c = a.opt("cells");
            // Whole numbers only, from 0 to 64. A value of 4.5 is rejected here instead of being
            // truncated to 4.
            if (!(c instanceof Number) || ((Number) c).doubleValue() != Math.rint(((Number) c).doubleValue())
                    || ((Number) c).intValue() < 0 || ((Number) c).intValue() > 64)
                return invalidArc(report, where + ": arc cells must be a whole number 0..64");
            cells = ((Number) c).intValue();
        }
        // "unlit": 0 leaves the arc's remainder fully clear
        boolean none = a.opt("unlit") instanceof Number && ((Number) a.opt("unlit")).floatValue() == 0f;
        // Everything else is the fill grammar, unchanged; arc just drops the
        // meter-only properties (peak / grid).
        JSONObject f = new JSONObject(a.toMap());
        f.remove("cells"); f.remove("peak"); f.remove("grid");
        SkinMeterFill m = parse(f, false, tokens, report, where + " arc");
        if (m == null) return null;
        // An arc whose fill grammar fails becomes a solid arc marked invalid, with no cells and no
        // clear remainder. Parse has already reported the problem.
        if (!m.valid) return new SkinMeterFill(Style.SOLID, new float[0], new String[0],
            false, false, Float.NaN, null, null, false, null, false, 0, false);
        // Peak and grid are dropped here: an arc never carries a peak and its grid is false.
        return new SkinMeterFill(m.style, m.positions, m.colors, m.banded, m.even,
            m.unlitDim, m.unlitColor, null, false, m.color, true, cells, none);
    }

    private static SkinMeterFill invalidArc(SkinPackReport report, String why) {
        if (report != null) report.problem(why + " (the knob falls back to solid)");
        return new SkinMeterFill(Style.SOLID, new float[0], new String[0], false, false,
            Float.NaN, null, null, false, null, false, 0, false);
    }

    public final int cells;            // segment count for an arc, 0 if unset
    public final boolean unlitNone;    // arc "unlit": 0 → remainder fully clear

    /**
     * The shorter constructors default even to false, cells to 0 and unlitNone to false.
     */
    private SkinMeterFill(Style style, float[] positions, String[] colors, boolean banded,
            float unlitDim, String unlitColor, String peak, boolean grid, String color, boolean valid) {
        this(style, positions, colors, banded, false, unlitDim, unlitColor, peak, grid, color, valid, 0, false);
    }
    private SkinMeterFill(Style style, float[] positions, String[] colors, boolean banded,
            boolean even, float unlitDim, String unlitColor, String peak, boolean grid, String color, boolean valid) {
        this(style, positions, colors, banded, even, unlitDim, unlitColor, peak, grid, color, valid, 0, false);
    }
    private SkinMeterFill(Style style, float[] positions, String[] colors, boolean banded,
            boolean even, float unlitDim, String unlitColor, String peak, boolean grid, String color, boolean valid,
            int cells, boolean unlitNone) {
        this.style = style; this.positions = positions; this.colors = colors;
        this.banded = banded; this.even = even; this.cells = cells;
        this.unlitDim = unlitDim; this.unlitColor = unlitColor;
        this.unlitNone = unlitNone;
        this.peak = peak; this.grid = grid; this.color = color; this.valid = valid;
    }

    /**
     * Parse a "fill" value. An absent value gives {@link #IMPLIED_SEGMENTS}
     * for a part with segments, else null.
     */
    public static SkinMeterFill parse(Object raw, boolean hasSegments,
            Map<String, String> tokens, SkinPackReport report, String where) {
        // An absent fill on a segment part shares the single IMPLIED_SEGMENTS instance. Elsewhere
        // an absent fill gives null, not a default fill.
        if (raw == null || raw == JSONObject.NULL) return hasSegments ? IMPLIED_SEGMENTS : null;
        if (!(raw instanceof JSONObject f))
            return invalid(report, where + ": fill must be an object");
        for (String k : f.keySet())
            if (!KEYS.contains(k) && report != null)
                report.warn(where + ": fill has an unknown key \"" + k + "\" (ignored)");

        String s = f.optString("style", "gradient");
        Style style;
        // Locale.ROOT keeps upper-casing independent of the default locale, so that "solid"
        // matches SOLID everywhere.
        try { style = Style.valueOf(s.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) {
            return invalid(report, where + ": fill style \"" + s + "\" is not solid, gradient or segments");
        }
        boolean banded = f.optBoolean("banded", false);
        boolean grid = f.optBoolean("grid", true);

        // unlit: a number is a dimmed self; a string is a fixed colour
        float unlitDim = Float.NaN; String unlitColor = null;
        Object u = f.opt("unlit");
        if (u instanceof Number) {
            float d = ((Number) u).floatValue();
            if (d < 0f || d > 1f)
                return invalid(report, where + ": fill unlit " + d + " is not 0..1");
            // An unlit of 0 is treated the same as leaving unlit out.
            if (d > 0f) unlitDim = d; // 0 leaves unlitDim unset
        } else if (u instanceof String) {
            if (!isColor((String) u, tokens))
                return invalid(report, where + ": fill unlit \"" + u + "\" is not a colour or token");
            unlitColor = (String) u;
        } else if (u != null && u != JSONObject.NULL) {
            return invalid(report, where + ": fill unlit must be a number or a colour");
        }

        // peak: omitted = null; present = a colour, a token or "fill"
        String peak = f.has("peak") ? f.optString("peak", null) : null;
        if (peak != null && !"fill".equals(peak) && !isColor(peak, tokens))
            return invalid(report, where + ": fill peak \"" + peak + "\" is not a colour, a token or \"fill\"");

        switch (style) {
            case SOLID: {
                String c = f.has("color") ? f.optString("color", null) : null;
                if (c != null && !isColor(c, tokens))
                    return invalid(report, where + ": fill color \"" + c + "\" is not a colour or token");
                return new SkinMeterFill(Style.SOLID, new float[0], new String[0],
                    false, unlitDim, unlitColor, peak, grid, c, true);
            }
            case SEGMENTS:
                // A part without segment slots becomes solid whether or not a report is given. The
                // report only records the warning.
                if (!hasSegments && report != null)
                    report.warn(where + ": fill style segments, but the part has no seg.* slots (solid used)");
                return hasSegments
                    ? new SkinMeterFill(Style.SEGMENTS, new float[0], new String[0],
                        false, unlitDim, unlitColor, peak, grid, null, true)
                    : new SkinMeterFill(Style.SOLID, new float[0], new String[0],
                        false, unlitDim, unlitColor, peak, grid, null, true);
        }
        // gradient
        JSONArray st = f.optJSONArray("stops");
        // A gradient with no stops, or with a stops value that is not an array, is invalid rather
        // than solid.
        if (st == null || st.isEmpty())
            return invalid(report, where + ": fill gradient has no stops");
        int n = st.length();
        float[] pos = new float[n];
        String[] col = new String[n];
        // The first entry alone decides the form of the whole list. A bare colour that follows a
        // pair, or a pair that follows a bare colour, fails that entry's check, and the whole fill
        // then falls back to solid.
        boolean pairs = st.opt(0) instanceof JSONArray; // nested colours are pairs too — checks below fail them cleanly
        for (int i = 0; i < n; i++) {
            Object o = st.opt(i);
            if (pairs) {
                if (!(o instanceof JSONArray) || ((JSONArray) o).length() != 2
                        || !(((JSONArray) o).opt(0) instanceof Number)
                        || !(((JSONArray) o).opt(1) instanceof String))
                    return invalid(report, where + ": fill stop " + i + " is not [position, colour]");
                pos[i] = ((Number) ((JSONArray) o).get(0)).floatValue();
                col[i] = ((JSONArray) o).getString(1);
                if (pos[i] < 0f || pos[i] > 1f)
                    return invalid(report, where + ": fill stop " + i + " position " + pos[i] + " is not 0..1");
                // Equal positions are allowed here and make a hard step in colorAt. Only a
                // position that goes backwards is rejected.
                if (i > 0 && pos[i] < pos[i - 1])
                    return invalid(report, where + ": fill stops are out of order at " + i);
            } else {
                if (!(o instanceof String))
                    return invalid(report, where + ": fill stop " + i + " is not a colour");
                col[i] = (String) o;
                // Bare colours are spaced evenly: three give 0, 0.5 and 1, and a single colour
                // sits at 0.
                pos[i] = n == 1 ? 0f : (float) i / (n - 1); // evenly spread
            }
            if (!isColor(col[i], tokens))
                return invalid(report, where + ": fill stop " + i + " \"" + col[i] + "\" is not a colour or token");
        }
        // A bare list is marked even, so banded lookup uses equal-width bands instead of the stop
        // positions.
        return new SkinMeterFill(Style.GRADIENT, pos, col, banded, !pairs,
            unlitDim, unlitColor, peak, grid, null, true);
    }

    /**
     * Every rejected fill gets the same fallback: solid, no colour of its own, grid on.
     */
    private static SkinMeterFill invalid(SkinPackReport report, String why) {
        if (report != null) report.problem(why + " (falls back to solid)");
        // Solid with no colour of its own, marked invalid.
        return new SkinMeterFill(Style.SOLID, new float[0], new String[0],
            false, Float.NaN, null, null, true, null, false);
    }

    /** A hex colour, or a token name (any name when there are no tokens). */
    private static boolean isColor(String v, Map<String, String> tokens) {
        if (v == null) return false;
        if (v.trim().startsWith("#")) return SkinPack.parseColor(v) != null;
        // When there is no token map, any name passes. A hex value has to parse; a name only has
        // to be a known token.
        return tokens == null || tokens.containsKey(v.trim());
    }

    /**
     * The gradient's colour at t (0..1), between its stops: in bands when
     * `banded` (even bands for a bare colour list, otherwise each band
     * starting at its stop's position), else a linear blend. `resolve` turns
     * a stop's name or hex into a Color. Null when there are no stops.
     */
    public Color colorAt(float t, Function<String, Color> resolve) {
        int n = colors.length;
        if (n == 0) return null;
        if (n == 1) return resolve.apply(colors[0]);
        if (banded) {
            // Even bands split 0..1 into n equal parts. With three colours, t = 0.5 gives
            // floor(1.5) = 1, the middle colour. The clamp keeps t = 1 (floor(3) = 3) on the last
            // colour and keeps negative t on the first.
            if (even) return resolve.apply(colors[Math.max(0, Math.min(n - 1, (int) Math.floor(t * n)))]);
            int i = 0; // an explicit-segment POSITION is where that segment BEGINS
            while (i + 1 < n && t >= positions[i + 1]) i++;
            return resolve.apply(colors[i]);
        }
        // A t at or before the first stop takes the first colour. A t past the last stop falls
        // through to the last colour below.
        if (t <= positions[0]) return resolve.apply(colors[0]);
        for (int i = 1; i < n; i++) {
            if (t <= positions[i]) {
                Color a = resolve.apply(colors[i - 1]);
                Color b = resolve.apply(colors[i]);
                // If one end of the pair resolves to null, the other end is used as it is. Null
                // comes back only when both fail.
                if (a == null || b == null) return a != null ? a : b;
                float span = positions[i] - positions[i - 1];
                // Equal neighbouring positions make a zero span. Taking k = 1 gives the later
                // colour, a hard step with no division by zero.
                float k = span <= 0f ? 1f : (t - positions[i - 1]) / span;
                return new Color(
                    Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                    Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                    Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                    Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
            }
        }
        return resolve.apply(colors[n - 1]);
    }
}

package DrabeRel.Skin;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The theme tokens of a Skin Pack, and how they meet the engine.
 *
 * <h3>The mapping</h3>
 * <p>A pack's <tt>theme.&lt;field&gt;</tt> tokens map onto the public fields of
 * {@link SkinTheme} by name, so a pack can retheme every such field, and new
 * fields are picked up automatically.</p>
 *
 * <p>Only the <tt>Color</tt>, <tt>String</tt> and <tt>int</tt> instance fields
 * of {@link SkinTheme} are mapped; fields of any other type are left alone.</p>
 */
public final class SkinPackTheme {

    /** The id of the built-in pack. */
    public static final String DEFAULT_ID = "default";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SkinPackTheme() {}

    /** Alias tokens, for names that differ between the format and the Java field. */
    public static final java.util.Map<String, String> ALIASES;
    static {
        // A LinkedHashMap keeps insertion order, and apply relies on that order: when two aliases
        // name the same field, the later one wins.
        Map<String, String> a = new LinkedHashMap<>();
        a.put("accent",         "accentBright");
        a.put("text.well",      "textPrimary");
        a.put("text.well.dim",  "textDim");
        a.put("text.active",    "textActive");
        a.put("text.status",    "textStatus");
        a.put("plate.bg",       "panelBg");
        a.put("well.bg",        "panelBgDark");
        a.put("divider",        "panelBorder");
        a.put("row.alt",        "rowAltBg");
        a.put("row.playing",    "rowActiveBg");
        a.put("row.border",     "rowBorder");
        // the distinctive parts
        a.put("waveform.bg",        "waveformBg");
        a.put("waveform.played",    "waveformPlayed");
        a.put("waveform.unplayed",  "waveformUnplayed");
        a.put("waveform.playhead",  "waveformPlayhead");
        a.put("meter.green",    "vuGreen");
        a.put("meter.amber",    "vuYellow");
        a.put("meter.red",      "vuRed");
        a.put("meter.peak",     "vuPeak");
        a.put("meter.bg",       "vuBg");
        a.put("readout.on",     "vfdOn");
        a.put("readout.off",    "vfdOff");
        a.put("readout.bg",     "vfdBg");
        a.put("eq.fill",        "eqFillPos");
        a.put("eq.fill.cut",    "eqFillNeg");
        // Wrapped unmodifiable, so callers cannot add or drop aliases at run time.
        ALIASES = Collections.unmodifiableMap(a);
    }

    /** The fields a token can land on, as said by the mapping. */
    private static List<Field> fields() {
        // getFields returns public fields only, including inherited ones; private theme fields are
        // never reachable from a pack.
        List<Field> out = new ArrayList<>();
        for (Field f : SkinTheme.class.getFields()) {
            // Static fields are skipped because a pack themes one SkinTheme instance, not the
            // class.
            if (Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            // Any other field type, such as boolean, double or Font, is left out of both tokensOf
            // and apply.
            if (t == Color.class || t == String.class || t == int.class) out.add(f);
        }
        return out;
    }

    /** A theme, written out as the format's own tokens. */
    public static Map<String, String> tokensOf(SkinTheme th) {
        // Insertion order keeps the written tokens in field order first, then aliases in ALIASES
        // order.
        Map<String, String> out = new LinkedHashMap<>();
        for (Field f : fields()) {
            try {
                Object v = f.get(th);
                // A null field produces no token, so its alias is dropped as well by the
                // containsKey test below.
                if (v == null) continue;
                out.put("theme." + f.getName(),
                        v instanceof Color ? SkinPack.toHex((Color) v) : String.valueOf(v));
            } catch (IllegalAccessException ignored) {}
        }
        // each alias points at the theme token it stands for
        for (Map.Entry<String, String> e : ALIASES.entrySet()) {
            // An alias is written only when its target field produced a token, and its value is
            // the token's name rather than its colour. For example, "accent" maps to
            // "theme.accentBright", so pack.color can follow it through.
            if (out.containsKey("theme." + e.getValue()))
                out.put(e.getKey(), "theme." + e.getValue());
        }
        return out;
    }

    /**
     * The built-in pack: the default theme's tokens, with no parts.
     */
    public static SkinPack defaultPack() { return defaultPack(new SkinPackReport()); }
    static SkinPack defaultPack(SkinPackReport report) {
        // Two is the format number, matching the "format": 2 used by pack files. No parts, images
        // or states are included, only the tokens.
        return new SkinPack(DEFAULT_ID, "QUP Default", 2,
                null, List.of(), tokensOf(new SkinTheme()),
                Map.of(), Map.of(), List.of(), report);
    }

    /**
     * Write a pack's theme over the live one.
     *
     * <p>Values that cannot be read are skipped. The names of the fields that
     * were changed come back, so the caller can say what a skin is doing.</p>
     */
    public static List<String> apply(SkinPack pack, SkinTheme th) {
        // field -> alias token; a later alias overrides an earlier one, and an
        // exact theme.<field> always beats an alias
        Map<String, String> byField = new LinkedHashMap<>();
        // The map is keyed by field, so of two aliases for one field, the one later in ALIASES
        // overwrites the earlier.
        for (Map.Entry<String, String> a : ALIASES.entrySet())
            if (pack.tokens.containsKey(a.getKey())) byField.put(a.getValue(), a.getKey());
        List<String> changed = new ArrayList<>();
        for (Field f : fields()) {
            // A token named exactly theme.<field> is checked first, so it always beats any alias.
            String key = pack.tokens.containsKey("theme." + f.getName())
                         ? "theme." + f.getName() : byField.get(f.getName());
            if (key == null) continue;
            try {
                Object old = f.get(th);
                Object now;
                if (f.getType() == Color.class) {
                    now = pack.color(key);
                    // An unreadable colour leaves the field unchanged instead of clearing it.
                    if (now == null) continue;
                } else if (f.getType() == int.class) {
                    String v = key;
                    // Follows token-to-token references, but at most 16 hops, so a reference cycle
                    // cannot loop forever. The final non-token string is what gets parsed.
                    for (int i = 0; i < 16 && pack.tokens.containsKey(v); i++) v = pack.tokens.get(v);
                    // A non-number skips the field. Surrounding spaces are allowed.
                    try { now = Integer.parseInt(v.trim()); } catch (NumberFormatException e) { continue; }
                } else {
                    String v = key;
                    // A String field takes whatever the chain ends on, even an unresolved name
                    // after 16 hops.
                    for (int i = 0; i < 16 && pack.tokens.containsKey(v); i++) v = pack.tokens.get(v);
                    now = v;
                }
                // Only real changes are written and reported. Equal values leave the returned list
                // unchanged.
                if (now != null && !now.equals(old)) { f.set(th, now); changed.add(f.getName()); }
            } catch (Exception ignored) {}
        }
        return changed;
    }
}

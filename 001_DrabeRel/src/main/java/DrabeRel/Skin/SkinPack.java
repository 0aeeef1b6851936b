package DrabeRel.Skin;

import java.awt.Color;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A loaded skin: its tokens, fonts, parts and override rules.
 *
 * A component's part resolves as:
 *   part named by its id -> part named by a matching override -> the kind's part names
 */
public final class SkinPack {

    public final String id;
    public final String name;

    /** Format version of the source the pack was loaded from. */
    public final int sourceFormat;

    public final File dir;

    /** Pack ancestry. */
    public final List<String> ancestry;

    /** Token names to values. Immutable. */
    public final Map<String, String> tokens;

    /** Font roles to font files. */
    public final Map<String, File> fonts;

    public final Map<String, SkinPart> parts;

    /** Override rules; where several match, the later one wins. */
    final List<TokenOverride> overrides;

    public final SkinPackReport report;

    /** An override rule: ids matching the wildcard pattern get extra tokens and,
     *  when part is set, that part. */
    static final class TokenOverride {
        final String pattern;
        final Pattern regex;
        final Map<String, String> tokens;
        final String part;
        TokenOverride(String pattern, Map<String, String> tokens, String part) {
            this.pattern = pattern;
            this.regex = wildcard(pattern);
            this.tokens = tokens;
            this.part = part;
        }
        boolean matches(String id) { return regex.matcher(id).matches(); }
    }

    SkinPack(String id, String name, int sourceFormat, File dir, List<String> ancestry,
             Map<String, String> tokens, Map<String, File> fonts, Map<String, SkinPart> parts,
             List<TokenOverride> overrides, SkinPackReport report) {
        this.id = id;
        this.name = name;
        this.sourceFormat = sourceFormat;
        this.dir = dir;
        // Every collection is copied, so changing the loader's maps later does not affect the
        // pack.
        this.ancestry = List.copyOf(ancestry);
        this.tokens = Collections.unmodifiableMap(new LinkedHashMap<>(tokens));
        this.fonts = Collections.unmodifiableMap(new LinkedHashMap<>(fonts));
        this.parts = Collections.unmodifiableMap(new LinkedHashMap<>(parts));
        this.overrides = List.copyOf(overrides);
        this.report = report;
    }

    /**
     * What a component resolved to: its part and tokens. Colours are looked up
     * through the pack that produced it, using this component's tokens.
     */
    public static final class Resolved {
        public final String componentId;
        public final SkinKind kind;
        public final SkinPart part;
        public final Map<String, String> tokens;
        private final SkinPack pack;
        Resolved(String componentId, SkinKind kind, SkinPart part,
                 Map<String, String> tokens, SkinPack pack) {
            this.componentId = componentId;
            this.kind = kind;
            this.part = part;
            this.tokens = Collections.unmodifiableMap(tokens);
            this.pack = pack;
        }
        public Color color(String tokenOrColor) { return pack.color(tokenOrColor, tokens); }
    }

    /** The part a component paints, or null when none covers it. */
    public SkinPart part(String componentId, SkinKind kind) {
        SkinPart p = parts.get(componentId);
        if (p != null) return p;
        // Later overrides win.
        for (int i = overrides.size() - 1; i >= 0; i--) {
            TokenOverride o = overrides.get(i);
            if (o.part != null && o.matches(componentId) && parts.containsKey(o.part)) return parts.get(o.part);
        }
        if (kind == null) return null;
        for (String n : kind.partNames()) {
            p = parts.get(n);
            if (p != null) return p;
        }
        return null;
    }

    /**
     * The part a meter paints: its own id, then a matching override, then
     * "meter.&lt;flavour&gt;", then "meter".
     */
    public SkinPart meterPart(String componentId, String flavour) {
        SkinPart p = parts.get(componentId);
        if (p != null) return p;
        for (int i = overrides.size() - 1; i >= 0; i--) {
            TokenOverride o = overrides.get(i);
            if (o.part != null && o.matches(componentId) && parts.containsKey(o.part)) return parts.get(o.part);
        }
        // With a null flavour, lookup goes straight to "meter".
        if (flavour != null && (p = parts.get("meter." + flavour)) != null) return p;
        return parts.get("meter");
    }

    /** The pack tokens with every matching override rule's tokens on top, or
     *  the pack map as-is when none match. */
    public Map<String, String> tokensFor(String componentId) {
        Map<String, String> t = null;
        // Rules are applied in order, so later matching rules overwrite earlier ones. The pack map
        // is copied only when a rule actually adds tokens.
        for (TokenOverride o : overrides) {
            if (o.tokens.isEmpty() || !o.matches(componentId)) continue;
            if (t == null) t = new LinkedHashMap<>(tokens);
            t.putAll(o.tokens);
        }
        return t == null ? tokens : t;
    }

    /** Resolve a component once; see {@link Resolved}. */
    public Resolved resolve(String componentId, SkinKind kind) {
        return new Resolved(componentId, kind, part(componentId, kind), tokensFor(componentId), this);
    }

    /** A token name or a #RGB, #RRGGBB or #RRGGBBAA colour; token chains are
     *  followed. Null when it does not resolve. */
    public Color color(String tokenOrColor) { return color(tokenOrColor, tokens); }

    /** Same resolution against a caller-supplied token map. */
    Color color(String tokenOrColor, Map<String, String> in) {
        String v = tokenOrColor;
        // Follow token-to-token chains, but never forever.
        for (int depth = 0; v != null && depth < 16; depth++) {
            Color c = parseColor(v);
            if (c != null) return c;
            v = in.get(v.trim());
        }
        return null;
    }

    /** #RGB, #RRGGBB or #RRGGBBAA. Null for anything that is not a colour. */
    public static Color parseColor(String s) {
        if (s == null) return null;
        s = s.trim();
        if (!s.startsWith("#")) return null;
        String h = s.substring(1);
        try {
            if (h.length() == 3) {
                int r = Integer.parseInt(h.substring(0, 1), 16);
                int g = Integer.parseInt(h.substring(1, 2), 16);
                int b = Integer.parseInt(h.substring(2, 3), 16);
                // Each digit is repeated, so 0xF times 17 gives 255. For example "#F80" gives
                // (255, 136, 0).
                return new Color(r * 17, g * 17, b * 17);
            }
            // Six digits give an opaque colour, with alpha 255.
            if (h.length() == 6) return new Color(Integer.parseInt(h, 16));
            if (h.length() == 8) {
                // Eight digits can go past the int range, so they are parsed as a long. The last
                // byte is alpha: "#FF000080" is red at alpha 128.
                long v = Long.parseLong(h, 16);
                return new Color((int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF,
                                 (int) (v >> 8) & 0xFF, (int) v & 0xFF);
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    public static String toHex(Color c) {
        return c.getAlpha() == 255
                ? String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue())
                : String.format("#%02X%02X%02X%02X",
                        c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    /**
     * Turns a pattern in which {@code *} matches any run of characters into a
     * regex; everything else is matched literally.
     */
    static Pattern wildcard(String p) {
        // A limit of -1 keeps empty pieces at the ends, so "a*" still becomes "a" followed by
        // ".*". Pieces are quoted, so regex characters in ids match literally.
        String[] pieces = p.split("\\*", -1);
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < pieces.length; i++) {
            if (i > 0) r.append(".*");
            if (!pieces[i].isEmpty()) r.append(Pattern.quote(pieces[i]));
        }
        // Patterns are matched with matches(), so they must fit the whole id: "deck*" matches
        // "deck1" but not "mydeck1".
        return Pattern.compile(r.toString());
    }

    @Override public String toString() {
        return "skin " + id + " (" + name + ", v" + sourceFormat + ", " + parts.size()
                + " parts, " + tokens.size() + " tokens)";
    }
}

package DrabeRel.Utils;

/** How the scroller's glyphs are filled: flat text colour, a gradient down each glyph, or the animated colour mode. */
public enum TextFill {
    SOLID, GRADIENT, ANIMATED;

    /** The fill named by s (any case); anything else is SOLID. */
    public static TextFill parse(String s) {
        if (s != null) {
            // Surrounding blanks are ignored, so " gradient " gives GRADIENT.
            for (TextFill f : values()) if (f.name().equalsIgnoreCase(s.trim())) return f;
        }
        return SOLID;
    }
}

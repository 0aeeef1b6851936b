package DrabeRel.Utils;

/**
 * How the scroller shows its entries: HORIZONTAL marquee, VERTICAL_LIST (one line per entry,
 * rolling up when they do not fit), MATRIX (a bright band sweeping over dimmed text), WAVE (the
 * marquee with each letter riding a wave) and FLIP (one entry at a time, flipping to the next).
 */
public enum ScrollStyle {
    HORIZONTAL, VERTICAL_LIST, MATRIX, WAVE, FLIP;

    /** The style named by s (any case); anything else is HORIZONTAL. */
    public static ScrollStyle parse(String s) {
        if (s != null) {
            // Surrounding spaces are ignored. Settings are matched by constant name, so renaming a
            // constant makes its saved value read as HORIZONTAL.
            for (ScrollStyle st : values()) if (st.name().equalsIgnoreCase(s.trim())) return st;
        }
        return HORIZONTAL;
    }
}

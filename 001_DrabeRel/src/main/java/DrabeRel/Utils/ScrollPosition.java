package DrabeRel.Utils;

/** Where a strip sits on the singer screen. */
public enum ScrollPosition {
    TOP, BOTTOM;

    /** The position named by s (any case); anything else is TOP. */
    public static ScrollPosition parse(String s) {
        if (s != null) {
            // Saved settings are matched by constant name, so renaming TOP or BOTTOM loses them.
            for (ScrollPosition p : values()) if (p.name().equalsIgnoreCase(s.trim())) return p;
        }
        return TOP;
    }
}

package DrabeRel;

import java.util.prefs.Preferences;

/**
 * Which mode the player launches into.
 *
 * <p>The mode is resolved once per run: from the {@code qup.mode} system property if it names a
 * valid mode, otherwise from the saved preference, defaulting to Karaoke.</p>
 */
public enum RunMode {

    KARAOKE("Karaoke"),
    DJ("DJ");

    private static final String PREF_KEY = "runMode";

    /** System property that overrides the saved mode for this run. */
    private static final String OVERRIDE_PROP = "qup.mode";

    private final String label;

    /**
     * Volatile so the unsynchronized first read in active() sees a fully resolved value written by
     * another thread.
     */
    private static volatile RunMode active;

    RunMode(String label) { this.label = label; }

    public String label() { return label; }

    /**
     * The mode this run is in. Resolved on first use and never changes mid-run.
     */
    public static RunMode active() {
        // Double-checked locking: resolve() runs at most once, and its log line prints only once.
        RunMode m = active;
        if (m == null) {
            synchronized (RunMode.class) {
                if (active == null) active = resolve();
                m = active;
            }
        }
        return m;
    }

    public static boolean isDj() { return active() == DJ; }

    public static boolean isKaraoke() { return active() == KARAOKE; }

    private static RunMode resolve() {
        String override = System.getProperty(OVERRIDE_PROP);
        // A blank or unknown override falls through to the saved preference instead of failing.
        if (override != null && !override.trim().isEmpty()) {
            RunMode m = parse(override);
            if (m != null) {
                System.out.println("[RunMode] " + m.label + " (from -D" + OVERRIDE_PROP + ")");
                return m;
            }
            System.err.println("[RunMode] ignoring unrecognised -D" + OVERRIDE_PROP + "=" + override);
        }
        RunMode m = saved();
        System.out.println("[RunMode] " + m.label);
        return m;
    }

    private static RunMode parse(String s) {
        if (s == null) return null;
        // Case-insensitive, so it reads both the lowercase form save() writes and the enum-name
        // default "KARAOKE".
        String t = s.trim().toLowerCase();
        if (t.equals("dj")) return DJ;
        if (t.equals("karaoke")) return KARAOKE;
        return null;
    }

    // ---- persistence --------------------------------------------------------------------

    private static java.util.prefs.Preferences prefs() {
        return java.util.prefs.Preferences.userNodeForPackage(RunMode.class);
    }

    /**
     * The saved mode, defaulting to KARAOKE. Never throws.
     */
    public static RunMode saved() {
        try {
            // An unrecognised stored value also falls back to KARAOKE.
            RunMode m = parse(prefs().get(PREF_KEY, KARAOKE.name()));
            return m != null ? m : KARAOKE;
        } catch (Throwable t) {
            System.err.println("[RunMode] could not read preference, defaulting to Karaoke: " + t);
            return KARAOKE;
        }
    }

    /** Stores the mode the next launch should use. */
    public static void save(RunMode m) {
        if (m == null) return;
        try {
            prefs().put(PREF_KEY, m.name().toLowerCase());
            prefs().flush();
        } catch (Throwable t) {
            System.err.println("[RunMode] could not save preference: " + t);
        }
    }

    /**
     * True once the saved preference and the running mode disagree, i.e. the next launch will
     * start in the other mode.
     */
    public static boolean relaunchPending() {
        // Compares against the mode resolved at startup, so a -Dqup.mode override that differs
        // from the saved value also reads as pending.
        return saved() != active();
    }

    /**
     * The preference node for the owner's package, or its "dj" child node in DJ mode, so each
     * mode reads its own set of keys.
     */
    public static java.util.prefs.Preferences scoped(Class<?> owner) {
        java.util.prefs.Preferences base = java.util.prefs.Preferences.userNodeForPackage(owner);
        // DJ settings live in the child node "dj", so Karaoke keys in the base node are never
        // overwritten by DJ mode.
        return isDj() ? base.node("dj") : base;
    }

    /** A suffix for a key in the root node, for the values that cannot move into {@link #scoped}. */
    public static String layoutSuffix() {
        // For example, key "layout" becomes "layout-dj" in DJ mode and stays "layout" in Karaoke.
        return isDj() ? "-dj" : "";
    }

    @Override
    public String toString() { return label; }
}

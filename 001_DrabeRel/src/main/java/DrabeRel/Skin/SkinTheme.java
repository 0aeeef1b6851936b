package DrabeRel.Skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Colour, font and metadata values read by the GUI code.
 *
 * <p>One instance is active. When a skin pack is loaded, {@link #setPackTheme(SkinTheme)}
 * makes the pack's theme active and keeps the previous one as the base theme used
 * inside theme boundaries.</p>
 */
public class SkinTheme {

    // ===== VFD colours =====
    public Color vfdOn = new Color(0x88, 0xCC, 0xFF);      // bright arc centre
    public Color vfdOff = new Color(0x00, 0x18, 0x28);     // unlit (very faint)
    public Color vfdBg = new Color(0x01, 0x04, 0x08);      // background
    public Color vfdGlow = new Color(0x60, 0xB4, 0xFF);    // glow colour
    public Color vfdGlow2 = new Color(0x3C, 0x82, 0xFF);   // outer glow ring
    public Color vfdBorder = new Color(0x0C, 0x18, 0x30);  // outer rim of VFDCanvas border

    // Diagonal hatch overlay on not-yet-active VFD columns
    public Color vfdFillerOn = new Color(0x1a, 0x3a, 0x66);      // hatch diagonal stroke
    public Color vfdFillerGlow = new Color(0x14, 0x3c, 0xa0);

    // ===== Panel =====
    public Color panelBg = new Color(0x0E, 0x0E, 0x10);
    public Color panelBgDark = new Color(0x08, 0x08, 0x08);
    public Color panelBorder = new Color(0x1A, 0x1A, 0x22);
    public Color rowBorder = new Color(0x16, 0x16, 0x20);

    // ===== Accent line =====
    public Color accentLeft = new Color(0x05, 0x05, 0x08);
    public Color accentMid = new Color(0x33, 0x66, 0xCC);
    public Color accentBright = new Color(0x66, 0x99, 0xFF);

    // ===== Text colors =====
    public Color textPrimary = new Color(0x44, 0x88, 0xCC);  // song title
    public Color textActive = new Color(0x88, 0xCC, 0xFF);   // song number, active text, INT LEV value
    public Color textDim = new Color(0x55, 0x55, 0x66);      // hints, inactive
    public Color textStatus = new Color(0x88, 0xCC, 0xFF);   // status bar label value

    // ===== Button colors =====
    public Color buttonBg = new Color(0x16, 0x16, 0x20);
    public Color buttonBgTop = new Color(0x2A, 0x2A, 0x36);
    public Color buttonBd = new Color(0x0A, 0x0A, 0x0E);
    public Color buttonFg = new Color(0x55, 0x55, 0x6A);

    // ===== Play button colors =====
    public Color buttonPlayBg = new Color(0x04, 0x0C, 0x1C);
    public Color buttonPlayBgTop = new Color(0x0A, 0x20, 0x40);
    public Color buttonPlayFg = new Color(0x88, 0xCC, 0xFF);

    // ===== Filler play button colors =====
    public Color buttonFillerPlayBg = new Color(0x03, 0x08, 0x10);
    public Color buttonFillerPlayFg = new Color(0x1a, 0x3a, 0x66);

    // ===== Pitch control buttons =====
    public Color ptcBtnBg = new Color(0x16, 0x16, 0x20);
    public Color ptcBtnBgTop = new Color(0x2A, 0x2A, 0x36);
    public Color ptcBtnBd = new Color(0x0A, 0x0A, 0x0E);
    public Color ptcBtnFg = new Color(0x2E, 0x2E, 0x48);
    public Color ptcBtnSelBg = new Color(0x22, 0x44, 0x88);
    public Color ptcBtnSelFg = new Color(0xFF, 0xFF, 0xFF);
    public Color ptcBtnZeroBg = new Color(0x15, 0x15, 0x30);

    // ===== Pitch panel labels =====
    public Color ptcLabelFg = new Color(0x44, 0x88, 0xCC);  // "PITCH CONTROL", "ACCURACY"
    public Color ptcValueFg = new Color(0x99, 0xAA, 0xBB);  // pitch value digits (dim mode)
    public Color ptcValueBg = new Color(0x0A, 0x0A, 0x10);
    public Color ptcValueBd = new Color(0x14, 0x14, 0x22);

    // ===== VU Meter =====
    public Color vuGreen = new Color(0x28, 0xC8, 0x3C);
    public Color vuYellow = new Color(0xDC, 0xD2, 0x00);
    public Color vuRed = new Color(0xDC, 0x28, 0x1E);
    public Color vuBg = new Color(0x12, 0x12, 0x12);
    public Color vuGrid = new Color(0x32, 0x32, 0x32);
    public Color vuPeak = new Color(0xFF, 0xFF, 0xFF);
    public Color vuThreshold = new Color(0x00, 0xDC, 0xDC);  // cyan threshold line

    // ===== EQ Panel =====
    public Color eqBg = new Color(0x01, 0x04, 0x08);
    public Color eqBorder = new Color(0x0C, 0x10, 0x20);
    public Color eqFillPos = new Color(0x50, 0x96, 0xFF);
    public Color eqFillNeg = new Color(0x32, 0x64, 0xC8);
    public Color eqThumb = new Color(0xAA, 0xAA, 0xAA);
    public Color eqLabel = new Color(0x14, 0x14, 0x20);

    // ===== Waveform Panel =====
    // Defaults for the karaoke VFD look: dark blue unplayed background, a blue
    // played fill and a cyan-blue playhead.
    public Color waveformBg = new Color(0x01, 0x04, 0x08);
    public Color waveformPlayed = new Color(0x33, 0x66, 0xBB);       // deep blue fill (not cyan)
    public Color waveformUnplayed = new Color(0x0A, 0x14, 0x30);     // dark blue unplayed
    public Color waveformPlayhead = new Color(0x88, 0xCC, 0xFF);     // cyan-blue playhead line
    /** Played-rectangle tint for karaoke mode. */
    public Color waveformPlayedTint = new Color(0x3C, 0x78, 0xC8);

    // ===== Song list =====
    public Color rowActiveBg = new Color(0x0A, 0x0A, 0x18);
    public Color rowAltBg = new Color(0x12, 0x12, 0x18);

    // ===== Fonts =====
    /** VFD display font name. */
    public String fontVfd = "Courier New";
    public int fontVfdSize = 16;
    public String fontUi = "SansSerif";

    /** User's preferred font size for list text boxes. */
    public int listFontSize = 12;

    /** Theme metadata */
    public String name = "EAD Ovation";
    public String author = "QUP Team";
    public String version = "1.0";

    // ===== Singleton =====
    private static SkinTheme active = new SkinTheme();

    /**
     * The base theme: the theme that was active when the first skin pack was
     * applied, replaced by later {@link #setActive} calls while set. When non-null
     * it is what theme boundaries resolve to ({@link #of(java.awt.Component)},
     * {@link #boundary}); when null, everything reads {@code active}.
     */
    private static volatile SkinTheme base = null;

    /** Nesting depth for {@link #boundary(java.util.function.Supplier)} on this thread. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[]{0});

    static {
        // The user's saved list font size overrides the default of 12 from the start.
        active.listFontSize = loadUserFontSize();
    }

    /** Load user font size preference. */
    public static int loadUserFontSize() {
        try {
            return Preferences.userNodeForPackage(SkinTheme.class)
                    .getInt("listFontSize", 12);
        } catch (Exception ignored) {
            // If preferences cannot be read, for example because the backing store is unavailable,
            // the default of 12 is used.
            System.err.println("[WARN] Caught " + ignored.getMessage());
            return 12;
        }
    }

    /** Save user font size preference. */
    public static void saveUserFontSize(int size) {
        // Only the active theme takes the new size; a base theme keeps whatever size it already
        // had.
        active.listFontSize = size;
        try {
            Preferences p = Preferences.userNodeForPackage(SkinTheme.class);
            p.putInt("listFontSize", size);
            // flush writes the value out now rather than leaving it to be stored at some later
            // time.
            p.flush();
        } catch (Exception ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
    }

    public static SkinTheme get() {
        // Inside a boundary on this thread the base theme applies; everywhere
        // else, and whenever no base is set, the active one.
        return (base != null && DEPTH.get()[0] > 0) ? base : active;
    }

    /** @return the base theme, or the active theme if no base is set */
    public static SkinTheme base() {
        SkinTheme b = base;
        return (b != null) ? b : active;
    }

    /**
     * Apply a skin pack's theme: the first time, the current active theme is kept
     * as the {@link #base}; then the pack's theme becomes active.
     */
    public static void setPackTheme(SkinTheme t) {
        // Only the first pack records a base. Later packs replace the active theme but keep the
        // original base.
        if (base == null) base = active;            // remember the system base once
        // The new theme takes on the saved font size, so switching skins never resets the user's
        // choice.
        t.listFontSize = loadUserFontSize();        // carry the user's font preference over
        // active is not volatile, so other threads may see the change late.
        active = t;
    }

    /**
     * Mark one panel root as a theme boundary: its whole subtree resolves to the
     * base theme through {@link #of}.
     */
    public static void markBoundary(javax.swing.JComponent c) {
        c.putClientProperty(BOUNDARY, Boolean.TRUE);
    }

    public static final String BOUNDARY = "qup.skin.boundary";

    /**
     * Whether a component sits inside a theme boundary: it or an ancestor up to its
     * window is marked, or its window is owned, directly or further up, by the
     * config or about pane.
     */
    public static boolean isBoundary(Component c) {
        // The walk stops at the window, so a marker set on another window never leaks across.
        for (Component p = c; p != null && !(p instanceof java.awt.Window); p = p.getParent()) {
            if (p instanceof javax.swing.JComponent jc && Boolean.TRUE.equals(jc.getClientProperty(BOUNDARY))) {
                return true;
            }
        }
        // Config/About are their own windows, detected by class name rather than an import.
        for (Window w = (c instanceof Window window) ? window : javax.swing.SwingUtilities.getWindowAncestor(c);
                w != null; w = w.getOwner()) {
            String n = w.getClass().getName();
            // Class names are compared as strings; renaming or moving those classes silently
            // breaks this test.
            if (n.equals("DrabeRel.Config.ConfigPane") || n.equals("DrabeRel.About.AboutPane")) return true;
        }
        return false;
    }

    /**
     * The theme a paint path should read for component {@code c}: the base theme
     * when one is set and {@code c} sits inside a theme boundary; otherwise
     * {@link #get()}.
     */
    public static SkinTheme of(Component c) {
        // With no base set there is nothing else to resolve to, so the boundary check is skipped
        // altogether.
        return (base != null && c != null && isBoundary(c)) ? base : get();
    }

    /**
     * Run {@code build} with {@link #get()} returning the base theme on this
     * thread. Nests; restores on exit even if {@code build} throws.
     */
    public static <T> T boundary(java.util.function.Supplier<T> build) {
        // An int array held per thread lets the depth change without boxing. Nested calls just add
        // to the count.
        int[] d = DEPTH.get();
        d[0]++;
        try {
            return build.get();
        } finally {
            // Decrementing in finally keeps the depth right even when build throws.
            d[0]--;
        }
    }

    /**
     * Runtime theme change. With no base set this replaces the active theme. With
     * a base set, the active theme is left alone and only the base is swapped.
     */
    public static void setActive(SkinTheme theme) {
        if (theme == null) {
            throw new IllegalArgumentException("theme must not be null");
        }
        // The user's saved font size is applied even to a theme that then does not become active.
        theme.listFontSize = loadUserFontSize();
        if (base != null) {
            // Leave the active theme in place; passing the active theme itself
            // changes nothing.
            if (theme != active) base = theme;
            return;
        }
        active = theme;
    }

    // ===== Color parsing =====

    /**
     * Parse a hex color string ("#RRGGBB" or "RRGGBB") into a Color.
     * Returns fallback if parsing fails.
     */
    public static Color parseColor(String hex, Color fallback) {
        if (hex == null || hex.isBlank()) return fallback;
        try {
            String h = hex.trim();
            if (h.startsWith("#")) h = h.substring(1);
            // Alpha is dropped: "#80FF0000" parses, but gives an opaque red. Text too long for an
            // int falls back to the fallback colour.
            int rgb = Integer.parseInt(h, 16);
            return new Color(rgb);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Convert a Color to "#RRGGBB" hex string. */
    public static String toHex(Color c) {
        // Alpha is not written out, so toHex and parseColor only round-trip opaque colours.
        return String.format("#%02X%02X%02X",
                c.getRed(), c.getGreen(), c.getBlue());
    }
}

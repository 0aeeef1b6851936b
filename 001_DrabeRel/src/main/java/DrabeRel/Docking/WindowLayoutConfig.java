package DrabeRel.Docking;

import DrabeRel.Main;
import DrabeRel.RunMode;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Timer;

/**
 * Persists window layout (dock state, float bounds and flags, generic values)
 * to data/config/window-layout&lt;suffix&gt;.properties, where the suffix comes
 * from {@code RunMode.layoutSuffix()}.
 *
 * Per-window keys are the caller's key plus a suffix:
 *   &lt;key&gt;.docked, .alwaysOnTop, .visible, .shaded,
 *   .floatX, .floatY, .floatW, .floatH
 *
 * Writes are debounced: rapid calls to a setter coalesce and get written
 * once after a short idle period.
 */
public class WindowLayoutConfig {

    private static final String FILE = "data/config/window-layout"
            + RunMode.layoutSuffix() + ".properties";
    private static final int DEBOUNCE_MS = 500;

    private static WindowLayoutConfig instance;
    public static synchronized WindowLayoutConfig get() {
        if (instance == null) instance = new WindowLayoutConfig();
        return instance;
    }

    private final Properties props = new Properties();
    private final Timer saveTimer;
    private boolean loaded = false;

    private WindowLayoutConfig() {
        saveTimer = new Timer(DEBOUNCE_MS, e -> saveNow());
        saveTimer.setRepeats(false);
        load();
    }

    private void load() {
        File f = Main.appFile(FILE);
        if (!f.exists()) {
            // No saved layout yet -- start from the shipped default. Everything
            // is still user-editable and persists from here.
            loadDefaults();
            loaded = true;
            return;
        }
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException ex) {
            System.err.println("[WindowLayoutConfig] load failed: " + ex);
        }
        loaded = true;
    }

    // Shipped default layout, a classpath resource named with the same run-mode
    // suffix as the saved layout. Only consulted when no saved layout file
    // exists yet; disabled with -Dqup.layout.defaults=false.
    static final String DEFAULTS_RESOURCE =
            "default-window-layout" + RunMode.layoutSuffix() + ".properties";
    private boolean fromDefaults; // loaded the shipped default, not a prior run

    /** Title-header height assumed when testing/clamping. Only the top strip matters. */
    private static final int TITLE_STRIP = 28;
    /** Minimum horizontal run of the title inside one usable area that counts
     *  as "grabbable". */
    private static final int MIN_GRAB = 120;

    public boolean startedFromDefaults() { return fromDefaults; }

    private void loadDefaults() {
        if ("false".equalsIgnoreCase(System.getProperty("qup.layout.defaults"))) return;
        try (InputStream in = WindowLayoutConfig.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (in == null) return;
            props.load(in);
            fromDefaults = true;
            // Logged so it is clear the layout came from the shipped default.
            System.out.println("[WindowLayoutConfig] no saved layout: starting from the"
                    + " default (" + DEFAULTS_RESOURCE + ", " + props.size() + " keys)");
        } catch (IOException ex) {
            System.err.println("[WindowLayoutConfig] default layout unreadable: " + ex);
        }
    }

    /** Force an immediate write of pending changes. */
    public void flush() {
        if (saveTimer.isRunning()) {
            saveTimer.stop();
            saveNow();
        }
    }

    private void scheduleSave() {
        if (!loaded) return;
        saveTimer.restart();
    }

    private void saveNow() {
        File f = Main.appFile(FILE);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "QUP Window Layout -- auto-generated, do not edit while QUP is running");
        } catch (IOException ex) {
            System.err.println("[WindowLayoutConfig] save failed: " + ex);
        }
    }

    // ---- per-panel dock state ----------------------------------------

    public boolean isDocked(String key, boolean defaultVal) {
        String v = props.getProperty(key + ".docked");
        if (v == null) return defaultVal;
        return Boolean.parseBoolean(v);
    }

    public void setDocked(String key, boolean docked) {
        props.setProperty(key + ".docked", Boolean.toString(docked));
        scheduleSave();
    }

    /** Per-float always-on-top flag (pin). Defaults false. */
    public boolean isAlwaysOnTop(String key) {
        return Boolean.parseBoolean(props.getProperty(key + ".alwaysOnTop", "false"));
    }

    public void setAlwaysOnTop(String key, boolean on) {
        props.setProperty(key + ".alwaysOnTop", Boolean.toString(on));
        scheduleSave();
    }

    /** Per-float VISIBLE flag (shown). Defaults true. */
    public boolean isFloatVisible(String key) {
        return Boolean.parseBoolean(props.getProperty(key + ".visible", "true"));
    }

    public void setFloatVisible(String key, boolean visible) {
        props.setProperty(key + ".visible", Boolean.toString(visible));
        scheduleSave();
    }

    /** Per-float WINDOW SHADE flag. Defaults false (expanded). */
    public boolean isFloatShaded(String key) {
        return Boolean.parseBoolean(props.getProperty(key + ".shaded", "false"));
    }

    public void setFloatShaded(String key, boolean shaded) {
        props.setProperty(key + ".shaded", Boolean.toString(shaded));
        scheduleSave();
    }

    /**
     * Forget a float's restore-state (position / size / visible / shaded).
     */
    public void clearFloatState(String key) {
        for (String k : new String[]{ ".floatX", ".floatY", ".floatW", ".floatH",
                                       ".visible", ".shaded" }) {
            props.remove(key + k);
        }
        scheduleSave();
    }

    public Rectangle getFloatBounds(String key) {
        String xs = props.getProperty(key + ".floatX");
        String ys = props.getProperty(key + ".floatY");
        if (xs == null || ys == null) return null;
        try {
            int x = Integer.parseInt(xs);
            int y = Integer.parseInt(ys);
            String ws = props.getProperty(key + ".floatW");
            String hs = props.getProperty(key + ".floatH");
            int w = ws != null ? Integer.parseInt(ws) : -1;
            int h = hs != null ? Integer.parseInt(hs) : -1;
            return new Rectangle(x, y, w > 0 ? w : 0, h > 0 ? h : 0);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public void setFloatBounds(String key, Rectangle r) {
        props.setProperty(key + ".floatX", Integer.toString(r.x));
        props.setProperty(key + ".floatY", Integer.toString(r.y));
        props.setProperty(key + ".floatW", Integer.toString(r.width));
        props.setProperty(key + ".floatH", Integer.toString(r.height));
        scheduleSave();
    }

    // ---- generic access for split positions etc ----------------------

    public int getInt(String key, int def) {
        String v = props.getProperty(key);
        if (v == null) return def;
        try { return Integer.parseInt(v); } catch (NumberFormatException ex) { return def; }
    }

    public void setInt(String key, int val) {
        props.setProperty(key, Integer.toString(val));
        scheduleSave();
    }

    /** Arbitrary string value; {@link #setString} with {@code null} clears it. */
    public String getString(String key, String def) {
        String v = props.getProperty(key);
        return v == null ? def : v;
    }

    public void setString(String key, String val) {
        if (val == null) props.remove(key);
        else props.setProperty(key, val);
        scheduleSave();
    }

    /** Boolean flag. */
    public boolean getBool(String key, boolean def) {
        String v = props.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public void setBool(String key, boolean val) {
        props.setProperty(key, Boolean.toString(val));
        scheduleSave();
    }

    /** Stores an int[] as a comma-separated string. Null or empty
     *  stores an empty value so the next read returns an empty array. */
    public void setIntArray(String key, int[] vals) {
        if (vals == null || vals.length == 0) {
            props.setProperty(key, "");
            scheduleSave();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(vals[i]);
        }
        props.setProperty(key, sb.toString());
        scheduleSave();
    }

    /** Returns the int[] stored at key, or an empty array if it is missing,
     *  empty, or contains any non-int fragment. */
    public int[] getIntArray(String key) {
        String v = props.getProperty(key);
        if (v == null || v.isEmpty()) return new int[0];
        String[] parts = v.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { out[i] = Integer.parseInt(parts[i].trim()); }
            catch (NumberFormatException ex) { return new int[0]; }
        }
        return out;
    }

    /**
     * Checks if the given Rectangle (x, y, width, height) is fully or partially
     * inside the bounds of any configuration of any connected monitor.
     */
    public static boolean isRectangleVisibleOnScreen(Rectangle r) {
        if (r == null || r.width <= 0 || r.height <= 0) return false;

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        for (GraphicsDevice device : devices) {
            for (GraphicsConfiguration gc : device.getConfigurations()) {
                // getBounds() covers the whole monitor, taskbar included.
                // Any overlap with ANY monitor counts as visible.
                if (gc.getBounds().intersects(r)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- grabbable test (title-header aware) --------------------------
    //
    // A window is dragged by the header at its top. It rests "grabbable" only
    // when part of that header lies inside a usable area -- otherwise the user
    // can never pick it up again.

    /**
     * True if the window's title strip lies vertically inside one of the given
     * usable areas and overlaps it horizontally by at least MIN_GRAB pixels
     * (or the window's whole width, if narrower).
     */
    public static boolean isGrabbable(Rectangle r, List<Rectangle> usable) {
        if (r == null || r.width <= 0 || r.height <= 0) return false;
        if (usable == null || usable.isEmpty()) return true; // no screens known: no opinion
        final int needed = Math.min(MIN_GRAB, r.width);
        for (Rectangle s : usable) {
            // The strip of the header that has to land inside this usable area.
            int top = r.y;
            int bot = r.y + TITLE_STRIP;
            if (top < s.y || bot > s.y + s.height) continue;
            int overlap = Math.min(r.x + r.width, s.x + s.width) - Math.max(r.x, s.x);
            if (overlap >= needed) return true;
        }
        return false;
    }

    /**
     * Returns r unchanged if it is grabbable (or no usable areas are known);
     * otherwise moves it, shrinking it where needed, so that it fits inside
     * the best usable area.
     */
    public static Rectangle clampToUsableArea(Rectangle r, List<Rectangle> usable) {
        if (r == null || r.width <= 0 || r.height <= 0) return r;
        if (usable == null || usable.isEmpty()) return r;

        if (isGrabbable(r, usable)) return r;

        // Pick the area with the most overlap; if it has none, the nearest by
        // centre. Shrink to that area's size if larger.
        Rectangle s = bestScreen(r, usable);
        int w = Math.min(r.width, s.width);
        int h = Math.min(r.height, s.height);

        int x = r.x;
        int y = r.y;

        // Move as little as possible so the whole window fits in the area.
        x = Math.max(s.x, Math.min(x, s.x + s.width - w));
        y = Math.max(s.y, Math.min(y, s.y + s.height - h));

        return new Rectangle(x, y, w, h);
    }

    /** The usable area with the largest overlap with r; nearest centre if none overlaps. */
    private static Rectangle bestScreen(Rectangle r, List<Rectangle> usable) {
        Rectangle best = usable.get(0);
        long bestArea = -1;
        for (Rectangle s : usable) {
            Rectangle i = s.intersection(r);
            long a = (i.width > 0 && i.height > 0) ? (long) i.width * i.height : 0;
            if (a > bestArea) { bestArea = a; best = s; }
        }
        if (bestArea > 0) return best;
        double bd = Double.MAX_VALUE;
        for (Rectangle s : usable) {
            double dx = s.getCenterX() - r.getCenterX();
            double dy = s.getCenterY() - r.getCenterY();
            double d = dx * dx + dy * dy;
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /**
     * Usable rectangle (bounds minus edge insets, i.e. minus any docked
     * taskbar) of each screen device's default configuration.
     */
    public static List<Rectangle> usableScreens() {
        List<Rectangle> out = new ArrayList<Rectangle>();
        try {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Toolkit tk = Toolkit.getDefaultToolkit();
            for (GraphicsDevice gd : env.getScreenDevices()) {
                GraphicsConfiguration gc = gd.getDefaultConfiguration();
                Rectangle b = new Rectangle(gc.getBounds());
                Insets in = tk.getScreenInsets(gc);
                b.x += in.left;
                b.y += in.top;
                b.width -= in.left + in.right;
                b.height -= in.top + in.bottom;
                if (b.width > 0 && b.height > 0) out.add(b);
            }
        } catch (Throwable t) {
            // E.g. headless: return what was found; an empty list means no clamp.
            System.err.println("[WindowLayoutConfig] screen enumeration failed: " + t);
        }
        return out;
    }

    /** {@link #clampToUsableArea} against the live, insets-aware screen set. */
    public static Rectangle clampToVisibleDesktop(Rectangle r) {
        return clampToUsableArea(r, usableScreens());
    }
}

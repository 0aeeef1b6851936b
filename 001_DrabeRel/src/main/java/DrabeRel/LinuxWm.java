package DrabeRel;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Linux window-manager behavior: app identity (WM_CLASS), detection of window managers that do not
 * decorate windows, and window-move initiation.
 *
 * <p>The X11 parts reach into {@code sun.awt.X11} by reflection. When that is not accessible, a single
 * warning is printed and the calls return false.</p>
 */
public final class LinuxWm {

    public static final String PROPERTY = "qup.linux.wm";

    public static final String APP_CLASS = "DrabeRel";
    public static final String CDG_CLASS = "DrabeRel-CDG";

    /** Space-padded names of window managers treated as non-reparenting (they do not draw frames). */
    static final String NON_REPARENTING
            = " hyprland sway river niri wayfire dwm bspwm i3 awesome qtile xmonad herbstluftwm spectrwm ";

    private LinuxWm() {}

    /** Name check on a given {@code os.name} value. */
    static boolean isLinuxName(String osName) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        return os.contains("linux");
    }

    /** True on Linux. */
    public static boolean isLinux() {
        return isLinuxName(System.getProperty("os.name", ""));
    }

    /**
     * Pure policy: should the launch path set {@code _JAVA_AWT_WM_NONREPARENTING}? True on Wayland or
     * under a known non-reparenting window manager.
     */
    public static boolean nonReparentingWanted(String sessionType, String waylandDisp, String desktops) {
        // Any non-blank WAYLAND_DISPLAY counts as Wayland whatever the session type says.
        if (notBlank(waylandDisp)) return true;
        if (notBlank(sessionType) && sessionType.toLowerCase(Locale.ROOT).contains("wayland")) return true;
        return namesNonReparentingWm(desktops);
    }

    /** True when a {@code :}/{@code ,}/{@code ;}/space-separated token names a known non-reparenting WM. */
    static boolean namesNonReparentingWm(String desktops) {
        if (!notBlank(desktops)) return false;
        // Splitting on runs of separators can still leave a leading empty token, which is skipped
        // below.
        for (String token : desktops.toLowerCase(Locale.ROOT).split("[:,;\\s]+")) {
            if (!token.isEmpty() && NON_REPARENTING.contains(" " + token + " ")) return true;
        }
        return false;
    }

    /**
     * Pure policy: does the window manager leave windows undecorated? An explicit setting wins
     * ({@code "tiling"} means yes); otherwise only Linux with a known non-reparenting WM qualifies.
     */
    static boolean decorationlessWm(String osName, String desktops, String explicit) {
        // An explicit value wins even off Linux; anything but "tiling" (case ignored) means
        // decorated.
        if (explicit != null) return "tiling".equalsIgnoreCase(explicit);
        if (!isLinuxName(osName)) return false;
        return namesNonReparentingWm(desktops);
    }

    /** True when QUP must draw its own title bars because the WM will not. */
    public static boolean needsOwnChrome() {
        return decorationlessWm(System.getProperty("os.name", ""), desktopNames(), System.getProperty(PROPERTY));
    }

    public static boolean defaultDocked() {
        return !needsOwnChrome();
    }

    /** The desktop/session names from the XDG environment, joined with {@code :}. */
    public static String desktopNames() {
        // Unset variables become empty, giving for example "sway::" with separators that the
        // tokenizer skips.
        return env("XDG_CURRENT_DESKTOP") + ":" + env("XDG_SESSION_DESKTOP") + ":" + env("DESKTOP_SESSION");
    }

    private static boolean notBlank(String s) { return s != null && !s.isBlank(); }

    private static String env(String k) { String v = System.getenv(k); return v == null ? "" : v; }

    /**
     * Diagnostic lines describing the session and whether the non-reparenting flag is in effect.
     * Does nothing off Linux.
     */
    public static void logEnvironment() {
        if (!isLinux()) return;
        // Only whether the variable exists matters here, not its value.
        boolean flagSet = System.getenv("_JAVA_AWT_WM_NONREPARENTING") != null;
        boolean flagWant = nonReparentingWanted(env("XDG_SESSION_TYPE"), env("WAYLAND_DISPLAY"), desktopNames());
        System.out.println("[LinuxWm] session=" + q(env("XDG_SESSION_TYPE"))
                + " wayland=" + q(env("WAYLAND_DISPLAY"))
                + " desktop=" + q(env("XDG_CURRENT_DESKTOP"))
                + " sessionDesktop=" + q(env("XDG_SESSION_DESKTOP")));
        System.out.println("[LinuxWm] NONREPARENTING set=" + flagSet + " wanted=" + flagWant
                + (flagWant && !flagSet
                    ? "  <-- LAUNCHER DID NOT SET IT: dialogs may be misplaced or may never map. "
                      + "Export _JAVA_AWT_WM_NONREPARENTING=1 before starting QUP."
                    : ""));
        System.out.println("[LinuxWm] ownChrome=" + needsOwnChrome()
                + " (custom title bars for windows the WM will not decorate)");
    }

    private static String q(String s) { return s.isEmpty() ? "(unset)" : s; }

    /**
     * Not synchronized: a race can at worst print the warning twice.
     */
    private static boolean x11Warned = false;

    private static void x11Fail(String what, Throwable t) {
        if (!x11Warned) {
            x11Warned = true;
            System.out.println("[LinuxWm] " + what + " unavailable: " + t
                    + " -- add --add-opens java.desktop/sun.awt.X11=ALL-UNNAMED to the launcher. "
                    + "QUP still runs; compositor rules keyed on WM_CLASS will not match.");
        }
    }

    /**
     * Set the X11 application class name so windows created after this call report class
     * {@code DrabeRel}.
     *
     * @return true if the class name was set
     */
    public static boolean applyAppClassName() {
        if (!isLinux() || GraphicsEnvironment.isHeadless()) return false;
        try {
            // Creating the default toolkit loads and initializes XToolkit, so the static field
            // exists before it is read.
            Toolkit.getDefaultToolkit(); // force sun.awt.X11.XToolkit init so the field exists
            Class<?> xt = Class.forName("sun.awt.X11.XToolkit");
            Field f = xt.getDeclaredField("awtAppClassName");
            f.setAccessible(true);
            String before = (String) f.get(null);
            // Only windows created after this point pick up the new class; existing windows keep
            // the old one.
            f.set(null, APP_CLASS);
            System.out.println("[LinuxWm] WM_CLASS " + q(String.valueOf(before)) + " -> " + APP_CLASS);
            return true;
        } catch (Throwable t) {
            x11Fail("WM_CLASS override", t);
            return false;
        }
    }

    /**
     * Set a specific WM_CLASS on one window. Forces the peer into existence via {@code addNotify()}
     * and then calls {@code XBaseWindow.setWMClass(String[])} on it.
     */
    public static boolean setWmClass(java.awt.Window w, String wmClass) {
        if (!isLinux() || w == null || GraphicsEnvironment.isHeadless()) return false;
        try {
            // A window with no native peer is not in the toolkit's map, so addNotify creates one
            // first.
            if (!w.isDisplayable()) w.addNotify();
            Object peer = peerOf(w);
            if (peer == null) return false;
            Class<?> xbw = Class.forName("sun.awt.X11.XBaseWindow");
            java.lang.reflect.Method m = xbw.getDeclaredMethod("setWMClass", String[].class);
            m.setAccessible(true);
            // WM_CLASS holds an instance name and a class name; both are set to the same value.
            m.invoke(peer, (Object) new String[] { wmClass, wmClass });
            return true;
        } catch (Throwable t) {
            x11Fail("per-window WM_CLASS", t);
            return false;
        }
    }

    /**
     * Ask the window manager to start an interactive move of {@code w} by sending a
     * {@code _NET_WM_MOVERESIZE} client message to the root window, after releasing the pointer grab.
     *
     * @param rootX pointer position in root-window pixels
     * @param rootY pointer position in root-window pixels
     * @return true only when the message was actually composed and sent
     */
    public static boolean beginWmMove(java.awt.Window w, int rootX, int rootY) {
        if (!isLinux() || w == null || GraphicsEnvironment.isHeadless()) return false;
        Object peer = null;
        Object lockOwner = null;
        try {
            peer = peerOf(w);
            if (peer == null) return false;

            Class<?> xbw = Class.forName("sun.awt.X11.XBaseWindow");
            Class<?> xtool = Class.forName("sun.awt.X11.XToolkit");
            Class<?> xlib = Class.forName("sun.awt.X11.XlibWrapper");
            Class<?> xconst = Class.forName("sun.awt.X11.XConstants");
            Class<?> xatom = Class.forName("sun.awt.X11.XAtom");
            Class<?> xcme = Class.forName("sun.awt.X11.XClientMessageEvent");

            long window = (long) call(xbw, "getWindow", peer);
            long display = (long) callStatic(xtool, "getDisplay");
            long root = (long) callStatic(xtool, "getDefaultRootWindow");
            long currentTime = longConst(xconst, "CurrentTime");
            int clientMessage = (int) constant(xconst, "ClientMessage");
            long mask = longConst(xconst, "SubstructureRedirectMask")
                        | longConst(xconst, "SubstructureNotifyMask");

            java.lang.reflect.Method getAtom = xatom.getDeclaredMethod("get", String.class);
            getAtom.setAccessible(true);
            Object atomObj = getAtom.invoke(null, "_NET_WM_MOVERESIZE");
            java.lang.reflect.Method atomValue = xatom.getDeclaredMethod("getAtom");
            atomValue.setAccessible(true);
            long atom = (long) atomValue.invoke(atomObj);
            // Zero means the atom could not be resolved, so no message is sent and the method
            // reports false.
            if (atom == 0L) {
                // No such atom on this server: nothing to ask.
                return false;
            }

            // Hold the AWT lock while talking to Xlib directly; released in finally.
            java.lang.reflect.Method awtLock = xbw.getDeclaredMethod("awtLock");
            java.lang.reflect.Method awtUnlock = xbw.getDeclaredMethod("awtUnlock");
            awtLock.setAccessible(true);
            awtUnlock.setAccessible(true);
            awtLock.invoke(peer);
            // lockOwner is set only after the lock call returns, so finally never unlocks a lock
            // that was not taken.
            lockOwner = peer;

            // Release our pointer grab so the window manager can take over the move.
            java.lang.reflect.Method ungrab = xlib.getDeclaredMethod("XUngrabPointer", long.class, long.class);
            ungrab.setAccessible(true);
            // Releasing the pointer grab first lets the window manager take the pointer when the
            // move starts.
            ungrab.invoke(null, display, currentTime);

            Object ev = xcme.getDeclaredConstructor().newInstance();
            set(xcme, ev, "set_type", int.class, clientMessage);
            set(xcme, ev, "set_window", long.class, window);
            set(xcme, ev, "set_message_type", long.class, atom);
            set(xcme, ev, "set_format", int.class, 32);
            java.lang.reflect.Method setData = xcme.getDeclaredMethod("set_data", int.class, long.class);
            setData.setAccessible(true);
            setData.invoke(ev, 0, (long) rootX);
            setData.invoke(ev, 1, (long) rootY);
            // Action 8 asks for a keyboard-free move by pointer, per the EWMH _NET_WM_MOVERESIZE
            // list.
            setData.invoke(ev, 2, 8L); // _NET_WM_MOVERESIZE_MOVE
            setData.invoke(ev, 3, 1L); // button1
            setData.invoke(ev, 4, 1L); // source indication: normal application

            java.lang.reflect.Method getPData = xcme.getMethod("getPData");
            long pData = (long) getPData.invoke(ev);

            // propagate=false, event_mask=Substructure*Mask: delivered to the window manager via the root.
            java.lang.reflect.Method send = xlib.getDeclaredMethod("XSendEvent",
                    long.class, long.class, boolean.class, long.class, long.class);
            send.setAccessible(true);
            send.invoke(null, display, root, false, mask, pData);

            // The event holds native memory; dispose frees it when present, and a missing method
            // is tolerated.
            try {
                java.lang.reflect.Method dispose = xcme.getMethod("dispose");
                dispose.invoke(ev);
            } catch (NoSuchMethodException ignored) {
            }
            return true;
        } catch (Throwable t) {
            x11Fail("_NET_WM_MOVERESIZE", t);
            return false;
        } finally {
            // Unlock is looked up again because the earlier Method object is out of scope in this
            // block.
            if (lockOwner != null) {
                try {
                    java.lang.reflect.Method awtUnlock = Class.forName("sun.awt.X11.XBaseWindow")
                            .getDeclaredMethod("awtUnlock");
                    awtUnlock.setAccessible(true);
                    awtUnlock.invoke(lockOwner);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** The XWindowPeer backing {@code w}, or null when it has none. */
    private static Object peerOf(java.awt.Window w) throws Exception {
        Class<?> xtool = Class.forName("sun.awt.X11.XToolkit");
        Class<?> xwp = Class.forName("sun.awt.X11.XWindowPeer");
        java.lang.reflect.Field wm = xtool.getDeclaredField("winMap");
        wm.setAccessible(true);
        java.util.Map<?, ?> map = (java.util.Map<?, ?>) wm.get(null);
        if (map == null) return null;
        java.lang.reflect.Method getTarget = Class.forName("sun.awt.X11.XWindow")
                .getDeclaredMethod("getTarget");
        getTarget.setAccessible(true);
        // The values are copied so that a concurrent change to the toolkit's map cannot break the
        // loop.
        for (Object peer : new ArrayList<>(map.values())) {
            if (!xwp.isInstance(peer)) continue;
            // Identity comparison: the peer must belong to this exact window object.
            if (getTarget.invoke(peer) != (Object) w) continue;
            return peer;
        }
        return null;
    }

    private static Object call(Class<?> c, String name, Object on) throws Exception {
        java.lang.reflect.Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(on);
    }

    private static Object callStatic(Class<?> c, String name) throws Exception {
        java.lang.reflect.Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    private static Object constant(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static long longConst(Class<?> c, String name) throws Exception {
        return ((Number) constant(c, name)).longValue();
    }

    private static void set(Class<?> c, Object on, String name, Class<?> argType, Object arg) throws Exception {
        java.lang.reflect.Method m = c.getDeclaredMethod(name, argType);
        m.setAccessible(true);
        m.invoke(on, arg);
    }
}

package DrabeRel;

import java.util.Locale;

/**
 * Where the off-EDT {@code AWTGLCanvas.render()} loops are enabled.
 *
 * <p>On by default on Windows only; every other platform is off unless the matching system property
 * turns it on explicitly.
 */
public final class GlPlatform {

    /** Override for the DJ window. */
    public static final String DJ_PROPERTY = "qup.dj.gl";

    /** Override for the About screen. */
    public static final String ABOUT_PROPERTY = "qup.about.gl";

    /** Override for the Singer window. */
    public static final String SINGER_PROPERTY = "qup.singer.gl";

    private GlPlatform() { }

    /**
     * True when this platform should use the off-EDT {@code render()} loop.
     *
     * @param property the system property that may override the platform default
     */
    public static boolean awtGlEnabled(String property) {
        return resolve(System.getProperty("os.name", ""), System.getProperty(property));
    }

    /**
     * The gate as a pure function. {@code explicitOverride} wins when present, regardless of OS, and
     * anything that does not parse as {@code true} disables. Without an override only Windows is
     * enabled; unknown platforms fail closed.
     */
    static boolean resolve(String osName, String explicitOverride) {
        if (explicitOverride != null) {
            // Any non-null value decides, including one that is not "true": "yes" or "1" disables
            // even on Windows.
            return Boolean.parseBoolean(explicitOverride);
        }
        // Locale.ROOT keeps "WINDOWS" lowercasing to "windows" under a Turkish default locale.
        String os = osName.toLowerCase(Locale.ROOT);
        // An empty or unknown name fails this check, so the gate stays closed.
        return os.startsWith("windows");
    }

    /**
     * Human-readable reason why the path is off: the explicit property setting if there is one,
     * otherwise the platform explanation.
     */
    public static String gateReason(String property) {
        // Any explicit value is reported here, even one that parses as true, so callers only ask
        // for a reason once the gate is closed.
        String explicit = System.getProperty(property);
        if (explicit != null) {
            return "disabled by -D" + property + "=" + explicit;
        }
        return unsupportedReason(System.getProperty("os.name", ""));
    }

    static String unsupportedReason(String osName) {
        String os = osName.toLowerCase(Locale.ROOT);
        if (os.startsWith("mac") || os.startsWith("darwin")) {
            return "AWTGLCanvas is Windows-only: AppKit requires NSOpenGLContext.setView: on the main "
                + "thread, lwjgl3-awt renders off it, and macOS aborts the process";
        }
        // "nux" is covered by "linux", so only "nix" adds matches; every other name falls to the
        // generic reason.
        if (os.contains("linux") || os.contains("nix") || os.contains("nux")) {
            return "AWTGLCanvas is Windows-only: off-EDT GLX render() is untested on Linux, measure it "
                + "on the VM first";
        }
        return "AWTGLCanvas is Windows-only: off-EDT render() is unproven on this platform (" + osName + ")";
    }
}

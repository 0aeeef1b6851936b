package DrabeRel.Components;

import java.util.Locale;

/** The platform id the catalog publishes artifacts under: win-x64, mac-arm64, mac-x64, linux-x64, linux-arm64. */
public final class Platform {

    private Platform() {}

    public static String current() {
        String os   = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any arch that is not arm64, 32-bit x86 included, maps to x64.
        String cpu  = arch.contains("aarch64") || arch.contains("arm64") ? "arm64" : "x64";
        if (os.startsWith("windows")) return "win-" + cpu;
        if (os.startsWith("mac") || os.startsWith("darwin")) return "mac-" + cpu;
        // Anything that is neither Windows nor macOS is treated as Linux.
        return "linux-" + cpu;
    }

    /** The executable's file name on this platform: {@code name.exe} on Windows, else {@code name}. */
    public static String exe(String name) {
        return current().startsWith("win") ? name + ".exe" : name;
    }
}

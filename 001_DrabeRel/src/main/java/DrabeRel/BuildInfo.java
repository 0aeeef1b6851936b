package DrabeRel;

/** Version and build date shown in title bars, About, the licence dialogs and the plugin API. */
public class BuildInfo {
    /**
     * Compile-time constants: javac copies them into the classes that use them, so changing them
     * means rebuilding those classes too.
     */
    public static final String version = "1.0.0";
    public static final String date = "2026-12-12";
}

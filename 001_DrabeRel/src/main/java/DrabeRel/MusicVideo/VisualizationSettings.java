package DrabeRel.MusicVideo;

import java.util.prefs.Preferences;

/**
 * The master dim for whatever background is drawn behind the lyrics: a brightness
 * percentage (100 = as drawn), kept in the user preferences.
 */
public final class VisualizationSettings {

    private static final String PREF_DIM = "master_dim_percent";
    /** Matches the compositor's default dim level of 0.5. */
    private static final int DEFAULT_DIM = 50;

    private VisualizationSettings() {}

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(VisualizationSettings.class);
    }

    public static int getMasterDimPercent() {
        // Clamped on read as well, so a value stored out of range still yields 0..100.
        return Math.max(0, Math.min(100, prefs().getInt(PREF_DIM, DEFAULT_DIM)));
    }

    public static void setMasterDimPercent(int percent) {
        prefs().putInt(PREF_DIM, Math.max(0, Math.min(100, percent)));
    }

    /** Brightness factor 0..1 applied to the background. */
    public static float effectiveDim() {
        // For example, 50 gives 0.5, 100 keeps the background as drawn, and 0 gives zero
        // brightness.
        return getMasterDimPercent() / 100f;
    }
}

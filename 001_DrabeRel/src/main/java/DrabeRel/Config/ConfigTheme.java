package DrabeRel.Config;

import java.awt.Color;

/** Names the settings pages use for the Preferences palette held in {@link ConfigPane}. */
public final class ConfigTheme {

    private ConfigTheme() {}

    /**
     * These are aliases only; a colour is changed in ConfigPane.
     */
    public static final Color BG          = ConfigPane.BG;
    public static final Color FG          = ConfigPane.FG;
    public static final Color FG_DIM      = ConfigPane.FG_DIM;
    /**
     * Headers use the same colour as the body text.
     */
    public static final Color FG_HEADER   = ConfigPane.FG;
    public static final Color FG_ACCENT   = ConfigPane.ACCENT;
    public static final Color BORDER      = ConfigPane.BORDER;
    public static final Color BG_FIELD    = ConfigPane.BG_WHITE;
    public static final Color panelBgDark = ConfigPane.BG_DARK;
    /** Highlighted row on a white table. */
    public static final Color BG_ROW_ALT  = ConfigPane.BTN_HOVER;
}

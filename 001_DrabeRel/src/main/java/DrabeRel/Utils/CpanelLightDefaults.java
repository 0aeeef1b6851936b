package DrabeRel.Utils;

import DrabeRel.Config.ConfigPane;

import java.awt.Color;

import javax.swing.UIDefaults;

/**
 * The light Preferences palette as seen from outside the dialog. The values live in
 * {@link ConfigPane}; this class only names them.
 */
public final class CpanelLightDefaults {

    /**
     * Holds only static names and is never instantiated.
     */
    private CpanelLightDefaults() {}

    /** Nimbus per-component overrides ("Nimbus.Overrides") for the light dialog. */
    public static final UIDefaults INSTANCE = ConfigPane.LIGHT_DEFAULTS;

    /**
     * Each colour is read from ConfigPane once, when this class initialises; reassigning a
     * ConfigPane field afterwards would not reach these names.
     */
    public static final Color FG        = ConfigPane.FG;
    public static final Color BG        = ConfigPane.BG;
    public static final Color BG_WHITE  = ConfigPane.BG_WHITE;
    public static final Color BORDER    = ConfigPane.BORDER;
    public static final Color SEL_BG    = ConfigPane.SEL_BG;
    public static final Color SEL_FG    = ConfigPane.SEL_FG;
    /** Table headers use the darker panel grey, as LIGHT_DEFAULTS' TableHeader.background does. */
    public static final Color BG_HEADER = ConfigPane.BG_DARK;
}

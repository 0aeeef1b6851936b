package DrabeRel.Skin;

import java.util.Properties;

/**
 * The layout values of the active colour skin, read from its skin.properties.
 * One instance is active; {@link SkinManager#applyTheme} swaps it with the theme.
 */
public class LayoutConfig {

    /**
     * volatile makes a swap on one thread visible to painters on another. The initial empty config
     * means get never returns null before the first setActive.
     */
    private static volatile LayoutConfig active = new LayoutConfig();

    /** The skin's properties as read; later reads add to and replace earlier ones. */
    private final Properties values = new Properties();

    public void readFrom(Properties p) {
        values.putAll(p);
    }

    public static void setActive(LayoutConfig layout) {
        active = layout;
    }

    public static LayoutConfig get() {
        return active;
    }
}

package com.cyvatix.plugin;

import javax.swing.JPanel;

/**
 * The interface every plugin implements. The host finds implementations with
 * ServiceLoader, so each needs a public no-argument constructor.
 */
public interface QUPPlugin {

    /**
     * Identity and descriptive strings; unlike onConfigPanelClosed these have no default, so every
     * plugin must supply them.
     */
    String getId();

    String getName();

    String getVersion();

    String getAuthor();

    String getDescription();

    /** Called once after loading, with the host services this plugin may use. */
    void init(PluginContext ctx);

    /** The plugin's settings panel, or null when it has none. */
    JPanel getConfigPanel();

    /** Called by the host when the settings panel is closed. */
    default void onConfigPanelClosed() {}

    /** Called once at host shutdown. */
    void shutdown();
}

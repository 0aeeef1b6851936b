package com.cyvatix.plugin;

/**
 * Plugin that is notified when the host's audio output starts and stops.
 */
public interface AudioDspPlugin extends QUPPlugin {

    /**
     * Called by the host when audio is ready to flow. Plugins that keep
     * DSP state should reset here.
     */
    void onAudioReady();

    /**
     * Called by the host when audio is stopping.
     */
    void onAudioStopping();
}

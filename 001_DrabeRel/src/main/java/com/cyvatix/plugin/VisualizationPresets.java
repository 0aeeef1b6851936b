package com.cyvatix.plugin;

import java.util.List;

/**
 * Visualizations that cycle through presets.
 */
public interface VisualizationPresets {

    /** @return preset names in index order */
    List<String> getPresetNames();

    /** @return the index currently rendering */
    int getCurrentPresetIndex();

    /** Switches to the preset at the given index */
    void selectPreset(int index);

    /** Advances to the next preset */
    void nextPreset();

    /** Switches to a random preset */
    void randomPreset();

    /** @return true if automatic cycling is on */
    boolean isCycling();

    /**
     * Turns automatic preset switching on or off.
     */
    void setCycling(boolean cycling);

    /** @return seconds between automatic preset switches */
    int getCycleSeconds();

    /**
     * Interval between automatic switches, in seconds. No range is enforced here.
     */
    void setCycleSeconds(int seconds);

    /** @return true if cycling picks presets randomly rather than in order */
    boolean isShuffle();

    /**
     * Selects random picking instead of in-order picking while cycling.
     */
    void setShuffle(boolean shuffle);

    /** Re-reads the preset list. Default no-op. */
    default void rescanPresets() {}
}

package com.cyvatix.plugin;

import java.util.List;

/**
 * Playlists of visualization presets.
 */
public interface VisualizationPresetPlaylists {

    /** @return playlist names */
    List<String> getPlaylistNames();

    /** @return true if the named playlist is enabled */
    boolean isPlaylistEnabled(String name);

    /** Enables/disables a playlist. */
    void setPlaylistEnabled(String name, boolean enabled);

    /**
     * Creates a playlist.
     *
     * @return the name used
     */
    String createPlaylist(String name);

    /** Deletes a playlist. */
    void deletePlaylist(String name);

    /** Adds a preset index to the playlist. */
    void addToPlaylist(String name, int presetIndex);

    /** Removes a preset index from the playlist. */
    void removeFromPlaylist(String name, int presetIndex);

    /** @return the playlist's contents */
    List<String> getPlaylistContents(String name);

    /** @return the cycle pool size */
    int getCyclePoolSize();
}

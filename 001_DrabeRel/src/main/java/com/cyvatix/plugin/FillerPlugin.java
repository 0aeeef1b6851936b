package com.cyvatix.plugin;

/**
 * A plugin that supplies filler music between singers.
 */
public interface FillerPlugin extends QUPPlugin {

    boolean isActiveFillerSource();

    /**
     * Called when the filler playlist runs low; remaining is how many are left.
     */
    void onFillerPlaylistLow(int remaining);

    /** Called when a filler song ends; the song may be null. */
    void onFillerSongEnded(SongInfo song);
}

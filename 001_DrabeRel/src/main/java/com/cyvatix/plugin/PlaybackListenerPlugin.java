package com.cyvatix.plugin;

import java.io.File;
import java.util.List;

/**
 * Interface for plugins that need to react to playback events.
 *
 * Plugins implementing this receive notifications when songs start
 * and end, and may optionally provide videos for songs.
 */
public interface PlaybackListenerPlugin extends QUPPlugin {

    /**
     * Called when a song starts playing.
     */
    void onSongStarted(PlaybackEvent event);

    /**
     * Called when a song ends.
     */
    void onSongEnded();

    /**
     * Called with the next song in the playlist.
     */
    default void onNextSongPrefetch(PlaybackEvent event) {
        // Default: no-op
    }

    /**
     * Called with the upcoming songs in the playlist.
     */
    default void onQueuePrefetch(List<PlaybackEvent> upcoming) {
        // Default: no-op
    }

    /**
     * Returns the local video file for the given song hash, or null if none.
     */
    default File getVideoForSong(String songHash) {
        // Null is the "no video" answer, so plugins that are not video providers need not override
        // this.
        return null;
    }

    /**
     * Returns true if this plugin acts as a video provider.
     */
    default boolean isVideoProvider() {
        // A plugin reports itself as a video provider only by overriding this.
        return false;
    }

    /**
     * Returns true if video should start together with audio.
     */
    default boolean startVideoWithAudio() {
        return false;
    }

    /**
     * Returns the preferred dim level for the video.
     */
    default float getVideoDimLevel() {
        // Plugins that do not override this get 0.5.
        return 0.5f;
    }
}

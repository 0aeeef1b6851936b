package com.cyvatix.plugin;

import java.awt.Graphics2D;
import java.util.function.Consumer;

/**
 * Playback handle for a source song. The host drives playback through
 * this interface.
 */
public interface SourcePlayer {

    /** Begins playback. */
    void play();

    /** Stops playback. */
    void stop();

    /** Pauses playback. */
    void pause();

    /** Resumes playback after {@link #pause()}. */
    void resume();

    /** @return true while playing */
    boolean isPlaying();

    /** @return true while paused */
    boolean isPaused();

    /**
     * Seeks to an absolute position.
     *
     * @param timeMs position in milliseconds
     */
    void seekTo(double timeMs);

    /** @return current playback position in milliseconds */
    double getCurrentTimeMs();

    /** @return total song length in seconds */
    double getSongLengthSeconds();

    /**
     * No volume range is fixed by this interface, so callers and implementations must agree on
     * one. Positions elsewhere in this interface are in milliseconds, while the song length is in
     * seconds.
     */
    void setVolume(int volume);

    /** Applies a crossfade gain. Default no-op. */
    default void setCrossfadeGain(float gain) { }

    /** @param semitones pitch shift */
    void setTranspose(int semitones);

    /** @param ratio tempo ratio */
    void setTempoRatio(double ratio);

    /** Registers a callback for when the song finishes. */
    void setEndListener(Runnable listener);

    /** Registers a callback for playback errors. Default no-op. */
    default void setErrorListener(Consumer<String> onError) { }

    /** @return true if {@link #paint} produces visual output */
    boolean hasVisual();

    /** Renders the current frame into the provided graphics context. */
    void paint(Graphics2D g, int width, int height);

    /** Releases the player's resources. */
    void close();

    /** @return true if this source uses its own display; false by default */
    default boolean usesOwnDisplay() {
        // Players that do not override this method report false.
        return false;
    }
}

package com.cyvatix.plugin;

import java.awt.Graphics2D;
import java.util.function.DoubleSupplier;

/**
 * Interface for CDG (CD+Graphics) lyric rendering plugins.
 */
public interface CdgLyricPlugin {

    /**
     * Opens a CDG lyric surface for a song.
     *
     * @param song the song providing CDG bytes, audio path, and position
     * @return a Surface for lyric painting
     */
    Surface open(Song song);

    /**
     * Represents a song with CDG lyric data.
     */
    interface Song {
        /** Returns the raw CDG bytes. */
        byte[] cdgBytes();

        /** Returns the audio file path being played. */
        String audioPath();

        /** Returns a supplier for the current playback position in milliseconds. */
        DoubleSupplier positionMs();
    }

    /**
     * Represents a drawable lyric surface.
     */
    interface Surface {
        /**
         * Paints the current lyric frame into the given Graphics2D.
         *
         * @param g the graphics context
         * @param w the width of the rendering area
         * @param h the height of the rendering area
         */
        void paint(Graphics2D g, int w, int h);

        /** Closes the surface and releases resources. */
        void close();
    }
}

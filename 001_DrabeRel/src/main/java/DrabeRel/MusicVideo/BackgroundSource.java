package DrabeRel.MusicVideo;

import java.awt.image.BufferedImage;

/**
 * A switchable background that fills the screen behind the lyrics.
 */
public interface BackgroundSource {

    /**
     * @return the background frame for the current song time, or null when
     *         nothing should be drawn.
     */
    BufferedImage frame(double songSeconds, int width, int height);

    /**
     * Release anything held.
     */
    void close();
}

package FensaLix.CDG.Render;

import java.awt.Graphics2D;

/**
 * Paints the CDG lyric block into a Java2D surface.
 */
public interface LyricRenderer {

    /**
     * Paints the current lyrics for {@code tCompositeMs} into {@code g} at the
     * given viewport size.
     */
    void paint(Graphics2D g, int viewportWidth, int viewportHeight, double tCompositeMs);

    /**
     * Applies a new lyric style to the renderer's later paints.
     */
    void setStyle(LyricStyle style);

    LyricStyle getStyle();

    /** Releases the renderer's resources. */
    void dispose();
}

package DrabeRel.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

/**
 * Host-supplied painter for a scrolling text line. Implementations may cache per-line state, which
 * reset clears.
 */
public interface ScrollRenderer {
    /**
     * Render into g2 at (x, hintY). hintY is where the text would sit if un-scrolled.
     * nowMs is timeline time; entries is the scroll-source data supplied by the host,
     * and look carries the host's text look. Renderers that don't need entries or look
     * may ignore them.
     */
    void render(Graphics2D g2, int x, int hintY, List<ScrollEntry> entries,
                Color fg, Color bg, Font font, int pulseTokenCount,
                long nowMs, ScrollText.TextLook look);

    /** Drop any cached per-line state. */
    void reset();
}

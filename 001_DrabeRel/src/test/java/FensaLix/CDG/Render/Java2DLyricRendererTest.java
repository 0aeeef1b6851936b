/*
 * Paints a one-line lyric timeline at 1000 ms, before either of its two glyphs is due to be
 * erased, and checks that a pixel inside the first glyph is drawn.
 */
package FensaLix.CDG.Render;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import FensaLix.CDG.Analysis.CdgLyricTimeline;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Java2DLyricRendererTest {

    /** A line erased word by word later on shows its first glyph before the erase begins. */
    @Test
    void firstGlyphShowsBeforeTheEraseSweep() {
        CdgLyricTimeline t = new CdgLyricTimeline();
        CdgLyricTimeline.LyricLine line = new CdgLyricTimeline.LyricLine();
        line.tStartMs = 0;
        line.tEndMs = 5000;
        line.srcBounds = new Rectangle(100, 100, 24, 12);
        for (int i = 0; i < 2; i++) {
            // 18 bytes with every bit set cover a 12 by 12 glyph: 144 pixels at one bit each is
            // 144 / 8 = 18 bytes.
            byte[] mask = new byte[18];
            Arrays.fill(mask, (byte) 0xFF);
            CdgLyricTimeline.Glyph g = new CdgLyricTimeline.Glyph(new Rectangle(100 + 12 * i, 100, 12, 12), mask);
            // Erase times of 3000 and 4000 ms, both after the 1000 ms paint time.
            g.tEraseMs = 3000 + 1000 * i;
            line.glyphs.add(g);
        }
        t.lines.add(line);
        LyricStyle style = new LyricStyle();
        style.introBitmap = false;

        BufferedImage img = new BufferedImage(300, 216, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        new Java2DLyricRenderer(t, style).paint(g, 300, 216, 1000);
        g.dispose();
        // (106, 106) lies inside the first glyph's box, which spans 100 to 111; a new ARGB image
        // starts as all zero, so any nonzero value means something was painted there.
        assertNotEquals(0, img.getRGB(106, 106));
    }
}

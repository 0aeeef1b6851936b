package DrabeRel.Utils.ScrollBar;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Slim skin-coloured scroll bar with no arrow buttons. The thumb colour is read through the
 * supplier on every paint, so a skin change shows without reinstalling the UI.
 */
public class CustomScrollBarUI extends BasicScrollBarUI {

    /**
     * Called on every thumb paint. It must not return null, since the colour is brightened for
     * rollover.
     */
    private final Supplier<Color> thumb;

    public CustomScrollBarUI(Supplier<Color> thumb) {
        this.thumb = thumb;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return zeroButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return zeroButton();
    }

    /**
     * Zero-size buttons leave the whole bar length to the track. A fresh one is made each call,
     * because each is added to its own scroll bar.
     */
    private static JButton zeroButton() {
        JButton b = new JButton();
        Dimension d = new Dimension(0, 0);
        b.setPreferredSize(d);
        b.setMinimumSize(d);
        b.setMaximumSize(d);
        return b;
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
        g.setColor(SkinTheme.get().panelBgDark);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        // A thumb with no area, or a disabled bar, shows only the track.
        if (r.isEmpty() || !scrollbar.isEnabled()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color col = thumb.get();
        g2.setColor(isThumbRollover() ? col.brighter() : col);
        // Inset 2 px on every side, so a rim of track colour shows around the thumb.
        g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 6, 6);
        g2.dispose();
    }
}

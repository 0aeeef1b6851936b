/*
 * Paints its own background and centred text, drawing the text twice: first two pixels down-right
 * in translucent black as a shadow, then in the foreground colour.
 */
package DrabeRel.Utils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/** A flat title button whose text is drawn over a dark drop shadow. */
public class ShadowTextButton extends JButton {

    public ShadowTextButton(String text) {
        super(text);
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy so these hints and colours don't leak into the caller's Graphics.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        String s = getText();
        int x = (getWidth() - fm.stringWidth(s)) / 2;
        // Baseline of vertically centred text: height 30, font height 16, ascent 12 gives 7 + 12 =
        // 19.
        int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
        g.setColor(new Color(0, 0, 0, 170));
        g.drawString(s, x + 2, y + 2);
        g.setColor(getForeground());
        g.drawString(s, x, y);
        g.dispose();
    }
}

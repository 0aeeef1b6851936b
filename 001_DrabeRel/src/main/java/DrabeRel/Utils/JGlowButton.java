package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/** A dialog button in the skin colours whose rim glows while the mouse is over it. */
public class JGlowButton extends JButton {

    public JGlowButton(String text) {
        super(text);
        // All drawing happens in paintComponent. The look-and-feel's border, fill and focus ring
        // are off, and the button is not opaque, so the parent shows at the rounded corners.
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        // Without rollover the model never reports isRollover, and the glow never shows.
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        SkinTheme t = SkinTheme.get();
        ButtonModel m = getModel();
        int w = getWidth(), h = getHeight();
        g.setColor(m.isPressed() ? t.buttonBg : t.buttonBgTop);
        g.fillRoundRect(1, 1, w - 2, h - 2, 8, 8);
        if (m.isRollover() && isEnabled()) {
            // Three widening rings of falling opacity make the glow.
            Color glow = t.accentBright;
            // Widest ring first: i = 3 is 6 px at alpha 40, and i = 1 is 2 px at alpha 140. The
            // narrow, bright ring lands on top.
            for (int i = 3; i >= 1; i--) {
                g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), 40 + 50 * (3 - i)));
                g.setStroke(new BasicStroke(i * 2f));
                g.drawRoundRect(1, 1, w - 3, h - 3, 8, 8);
            }
        } else {
            g.setColor(t.buttonBd);
            g.drawRoundRect(1, 1, w - 3, h - 3, 8, 8);
        }
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        String s = getText();
        g.setColor(isEnabled() ? (m.isRollover() ? t.textActive : t.textPrimary) : t.textDim);
        // x centres by text width; y centres the text box, then moves down by the ascent to the
        // baseline.
        g.drawString(s, (w - fm.stringWidth(s)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
    }
}

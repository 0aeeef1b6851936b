package DrabeRel.Config;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Push button of the light Preferences look: grey face with a raised two-tone bevel, a light
 * blue face on rollover and a sunken bevel while pressed. One shared, stateless instance.
 */
public class WacupButtonUI extends BasicButtonUI {

    /**
     * Stateless, so createUI hands this one instance to every button.
     */
    private static final WacupButtonUI INSTANCE = new WacupButtonUI();

    /**
     * Also used by WacupArrowButtonUI, so both kinds of button share one bevel.
     */
    static final Border RAISED = ConfigPane.raisedBorder();
    static final Border SUNKEN = ConfigPane.sunkenBorder();

    /** Raised bevel, sunken while the button is held down. */
    private static final Border BEVEL = new AbstractBorder() {
        @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            ButtonModel m = ((AbstractButton) c).getModel();
            (m.isArmed() && m.isPressed() ? SUNKEN : RAISED).paintBorder(c, g, x, y, w, h);
        }
        // The insets always come from RAISED, so the label does not move when the bevel turns
        // sunken.
        @Override public Insets getBorderInsets(Component c, Insets in) {
            Insets r = RAISED.getBorderInsets(c);
            in.set(r.top, r.left, r.bottom, r.right);
            return in;
        }
    };

    public static WacupButtonUI getInstance() { return INSTANCE; }

    public static ComponentUI createUI(JComponent c) { return INSTANCE; }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Not opaque, so Basic does not fill the background; paint does its own fill.
        b.setOpaque(false);
        // Rollover must be on for isRollover to change and the hover face to show.
        b.setRolloverEnabled(true);
        b.setBorder(BEVEL);
        b.setForeground(ConfigPane.FG);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ButtonModel m = ((AbstractButton) c).getModel();
        g.setColor(m.isRollover() && c.isEnabled() ? ConfigPane.BTN_HOVER : ConfigPane.BG);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        // Basic draws the icon, text and focus over the fill.
        super.paint(g, c);
    }

    /**
     * Left empty so Basic's pressed fill does not cover the hover or grey face.
     */
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // The sunken bevel alone shows the press.
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        // "wacup.darkDisabledText" draws a disabled label flat in the dim colour instead of
        // Basic's etched look, so it stays readable on the grey face.
        if (!b.isEnabled() && b.getClientProperty("wacup.darkDisabledText") != null) {
            g.setColor(ConfigPane.FG_DIM);
            // A mnemonic index of -1 means no character is underlined.
            BasicGraphicsUtils.drawStringUnderlineCharAt(b, (Graphics2D) g, text, -1,
                    textRect.x, textRect.y + b.getFontMetrics(b.getFont()).getAscent());
            return;
        }
        super.paintText(g, b, textRect, text);
    }

    @Override
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
                              Rectangle textRect, Rectangle iconRect) {
        // Drawn just inside the view area. The -1 keeps the right and bottom edges inside it.
        g.setColor(ConfigPane.BTN_HOVER_BD);
        g.drawRect(viewRect.x, viewRect.y, viewRect.width - 1, viewRect.height - 1);
    }
}

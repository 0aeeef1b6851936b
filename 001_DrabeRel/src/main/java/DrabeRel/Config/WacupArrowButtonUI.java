package DrabeRel.Config;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Spinner and combo arrow button of the light Preferences look: a small dark triangle on the
 * grey face, raised bevel, sunken while pressed. {@link #up()} and {@link #down()} are shared.
 */
public class WacupArrowButtonUI extends BasicButtonUI {

    /**
     * The direction is the only state, so one instance per direction serves every arrow button.
     */
    private static final WacupArrowButtonUI UP = new WacupArrowButtonUI(true);
    private static final WacupArrowButtonUI DOWN = new WacupArrowButtonUI(false);

    private final boolean up;

    private WacupArrowButtonUI(boolean up) { this.up = up; }

    public static WacupArrowButtonUI up() { return UP; }

    public static WacupArrowButtonUI down() { return DOWN; }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Opaque because paint fills the whole face itself.
        b.setOpaque(true);
        // No border, because paint draws the bevel directly.
        b.setBorder(null);
        // Not focusable, so clicking an arrow does not take focus from the spinner or combo.
        b.setFocusable(false);
    }

    @Override
    public void paint(Graphics g0, JComponent c) {
        ButtonModel m = ((AbstractButton) c).getModel();
        // The sunken look holds only while the button is pressed and armed. Dragging off the
        // button while pressed raises it again.
        boolean down = m.isArmed() && m.isPressed();
        int w = c.getWidth(), h = c.getHeight();
        // Painting uses a copy of the graphics, so the antialias hint and colour do not reach the
        // caller's graphics.
        Graphics2D g = (Graphics2D) g0.create();
        g.setColor(m.isRollover() && c.isEnabled() ? ConfigPane.BTN_HOVER : ConfigPane.BG);
        g.fillRect(0, 0, w, h);
        (down ? WacupButtonUI.SUNKEN : WacupButtonUI.RAISED).paintBorder(c, g, 0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.isEnabled() ? ConfigPane.FG : ConfigPane.FG_DIM);
        // A 7x4 triangle centred in the button, nudged one pixel while pressed.
        int cx = w / 2 + (down ? 1 : 0), cy = h / 2 + (down ? 1 : 0);
        // Up has its point at cy - 2 and its base at cy + 2; down is the reverse. In a 16x12
        // button, up is (4,8), (12,8), (8,4).
        Polygon p = up
                ? new Polygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy + 2, cy + 2, cy - 2}, 3)
                : new Polygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 2}, 3);
        g.fillPolygon(p);
        g.dispose();
    }
}

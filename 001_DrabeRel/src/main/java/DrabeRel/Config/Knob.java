package DrabeRel.Config;

import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinKnobArc;
import DrabeRel.Skin.SkinPart;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.function.DoubleConsumer;

import javax.swing.JComponent;

/**
 * Rotary control on a 0..1 scale, turned by dragging up/down or the mouse wheel. A caption sits
 * above the dial and a value text below it; a double-click returns to the reset value. The value
 * arc is drawn by the skin's {@link SkinKnobArc} when the skin gives the knob an arc, else plain.
 */
public class Knob extends JComponent {

    /** Dial travel: 270 degrees clockwise from lower left (Java arcs count counter-clockwise). */
    private static final double START_DEG = 225, SWEEP_DEG = -270;
    /** Pixels of vertical drag for the whole 0..1 travel. */
    private static final double DRAG_PX = 150;

    private final String label;
    private String display = "";
    private double value;
    private double resetValue;
    private boolean bipolar;
    private DoubleConsumer listener;
    private Runnable releaseListener;
    private final SkinKnobArc arc = new SkinKnobArc(this, START_DEG, SWEEP_DEG);

    public Knob(String label, double init) {
        // A null caption becomes "" so that the isEmpty checks decide the layout.
        this.label = label == null ? "" : label;
        this.value = clamp(init);
        this.resetValue = this.value;
        setFont(new Font("SansSerif", Font.BOLD, 9));
        // The height of 62 adds 18 px to the 44 px dial for the caption and the value text.
        setPreferredSize(new Dimension(44, this.label.isEmpty() ? 44 : 62));
        MouseAdapter m = new MouseAdapter() {
            private int startY;
            private double startValue;
            @Override public void mousePressed(MouseEvent e) {
                // The drag is measured from the press point and the value at that moment, so the
                // knob never jumps to the pointer.
                startY = e.getY();
                startValue = value;
            }
            @Override public void mouseDragged(MouseEvent e) {
                // Moving up raises the value: 75 px up from 0.2 gives 0.7. A disabled knob still
                // records the press but does not move.
                if (isEnabled()) setValue(startValue + (startY - e.getY()) / DRAG_PX);
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (isEnabled() && releaseListener != null) releaseListener.run();
            }
            @Override public void mouseClicked(MouseEvent e) {
                // The two clicks also deliver two releases, so on a double-click the release
                // listener runs three times.
                if (isEnabled() && e.getClickCount() == 2) {
                    setValue(resetValue);
                    if (releaseListener != null) releaseListener.run();
                }
            }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                if (!isEnabled()) return;
                // One notch is 2% of the travel; wheel up turns the knob up.
                setValue(value - e.getPreciseWheelRotation() * 0.02);
                // Runs on every wheel event, even when the value was already at its limit and did
                // not change.
                if (releaseListener != null) releaseListener.run();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
        addMouseWheelListener(m);
    }

    private static double clamp(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    public double getValue() { return value; }

    /** Moves the knob and tells the listener. */
    public void setValue(double v) {
        v = clamp(v);
        // An unchanged value neither repaints nor calls the listener, so dragging on past an end
        // stops the calls.
        if (v == value) return;
        value = v;
        repaint();
        if (listener != null) listener.accept(v);
    }

    /** Moves the knob without telling the listener. */
    public void setValueSilent(double v) {
        // There is no equality check here: it always repaints and never calls the listener.
        value = clamp(v);
        repaint();
    }

    /** The value a double-click returns to. */
    public void setResetValue(double v) { resetValue = clamp(v); }

    /** Centre-zero knob: the arc lights from the middle to the value. */
    public void setBipolar(boolean b) { bipolar = b; repaint(); }

    /** The text shown under the dial. */
    public void setDisplay(String s) { display = s == null ? "" : s; repaint(); }

    /** Called with the new value on every user change and every {@link #setValue}. */
    public void setListener(DoubleConsumer l) { listener = l; }

    /** Called when a drag, double-click or wheel turn ends. */
    public void setReleaseListener(Runnable r) { releaseListener = r; }

    @Override
    protected void paintComponent(Graphics g0) {
        // Drawing on a copy keeps the hints, strokes and font set here from leaking into the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        SkinTheme t = SkinTheme.get();
        FontMetrics fm = g.getFontMetrics(getFont());
        int top = label.isEmpty() ? 0 : fm.getHeight();
        int bottom = display.isEmpty() ? 0 : fm.getHeight();
        int w = getWidth();
        // The dial is the smaller of the width and the leftover height, and at least 8. At 44 × 62
        // with two 9 px text lines it is 44, so r is 18.
        int dial = Math.max(8, Math.min(w, getHeight() - top - bottom));
        // The 4 px margin keeps the 3 px arc stroke inside the dial.
        int r = dial / 2 - 4;
        int cx = w / 2, cy = top + dial / 2;
        Color on = isEnabled() ? t.accentBright : t.textDim;

        SkinPart part = SkinEngine.partFor(this);
        if (arc.arcOf(part) != null) {
            arc.paint(g, cx, cy, r, dial, value, on, t.buttonBgTop, bipolar);
        } else {
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(t.buttonBgTop);
            g.drawArc(cx - r, cy - r, 2 * r, 2 * r, (int) START_DEG, (int) SWEEP_DEG);
            // Bipolar lights from the middle: 0.2 lights 0.2..0.5 and 0.8 lights 0.5..0.8.
            // Otherwise the arc lights 0..value.
            double lo = bipolar ? Math.min(value, 0.5) : 0, hi = bipolar ? Math.max(value, 0.5) : value;
            g.setColor(on);
            g.drawArc(cx - r, cy - r, 2 * r, 2 * r, (int) Math.round(START_DEG + SWEEP_DEG * lo),
                    (int) Math.round(SWEEP_DEG * (hi - lo)));
        }
        // Body and pointer.
        int br = Math.max(2, r - 5);
        g.setColor(t.buttonBg);
        g.fillOval(cx - br, cy - br, 2 * br, 2 * br);
        g.setColor(t.buttonBd);
        g.setStroke(new BasicStroke(1f));
        g.drawOval(cx - br, cy - br, 2 * br, 2 * br);
        // 0 points lower left (225°), 0.5 straight up (90°) and 1 lower right (-45°). y is
        // subtracted because screen y grows downward.
        double a = Math.toRadians(START_DEG + SWEEP_DEG * value);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(isEnabled() ? t.textActive : t.textDim);
        // The pointer runs from 30% to 90% of the body radius.
        g.drawLine(cx + (int) Math.round(Math.cos(a) * br * 0.3), cy - (int) Math.round(Math.sin(a) * br * 0.3),
                cx + (int) Math.round(Math.cos(a) * br * 0.9), cy - (int) Math.round(Math.sin(a) * br * 0.9));

        g.setFont(getFont());
        g.setColor(isEnabled() ? t.textPrimary : t.textDim);
        if (!label.isEmpty()) g.drawString(label, (w - fm.stringWidth(label)) / 2, fm.getAscent());
        if (!display.isEmpty())
            g.drawString(display, (w - fm.stringWidth(display)) / 2, top + dial + fm.getAscent());
        g.dispose();
    }
}

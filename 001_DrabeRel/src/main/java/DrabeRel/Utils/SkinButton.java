/*
 * Paints a fixed-size square button whose whole face, plate and glyph, is drawn by this class
 * rather than by the look and feel. Each paint first tries paintSkinned, which asks SkinEngine for
 * a part matching this button. If there is none, or the plate cannot be painted, paintComponent
 * draws a gradient plate with bevel, border and hover wash in SkinTheme colours. Unless skin art
 * supplies the glyph, both paths end in drawGlyph, which sizes the vector icon from the current
 * width and height. The highlighted flag, set through setHighlight, switches both paths to their
 * active or play colours.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinPart;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * A button with a vector-painted icon (play/stop/pause/prev/next/X).
 *
 * When the active skin provides art for the button, the plate (and, for
 * transport buttons, the glyph) is painted from the skin; otherwise a
 * gradient plate in the {@link SkinTheme} colours is painted here.
 */
public class SkinButton extends JButton {
    private final Icon iconType;

    /**
     * Selects the vector shape drawn by drawGlyph and, through glyphName, the skin glyph key; X
     * and X_BOX have no skin glyph key.
     */
    public enum Icon { PLAY, STOP, PAUSE, PREV, NEXT, X, X_BOX }

    private boolean highlighted = false;

    private int btnSize;

    public SkinButton(Icon icon, int size, String tooltip) {
        this.iconType = icon;
        this.btnSize = size;
        // Focus ring, border and content fill are off and opacity is cleared, so the look and feel
        // paints nothing and the parent shows through the rounded corners.
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        setToolTipText(tooltip);
        // Minimum, maximum and preferred sizes are pinned to one square, so layouts neither
        // stretch nor shrink the button.
        Dimension d = new Dimension(size, size);
        setMinimumSize(d);
        setMaximumSize(d);
        setPreferredSize(d);
    }

    public SkinButton(Icon icon, int size) {
        this(icon, size, null);
    }

    public void setHighlight(boolean h) {
        this.highlighted = h;
        // highlighted is not part of the ButtonModel, so changing it fires no model event that
        // would redraw the button on its own.
        repaint();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** Glyph key for the transport buttons that have one in skin art. */
    private String glyphName() {
        switch (iconType) {
            case PLAY:  return "play";
            case STOP:  return "stop";
            case PAUSE: return "pause";
            case PREV:  return "restart";
            case NEXT:  return "next";
            default:    return null;   // X / X_BOX keep the vector path
        }
    }

    /**
     * Paint the button from the active skin. Returns false (caller paints
     * the default gradient plate) when the skin has no part for this button
     * or cannot paint its plate in the current state.
     */
    private boolean paintSkinned(Graphics g) {
        SkinPart base = SkinEngine.partFor(this);
        if (base == null) return false;
        // Disabled takes priority. A highlighted button shows "active" only while not pressed;
        // while pressed, its state comes from SkinEngine.stateOf like any other button.
        String state = !isEnabled() ? "disabled"
                : (highlighted && !getModel().isPressed() ? "active" : SkinEngine.stateOf(this));
        // A plate failure returns before any glyph is drawn, so the fallback path in
        // paintComponent supplies both plate and glyph.
        if (!SkinEngine.paint(this, g, state)) {
            return false;
        }
        String gname = glyphName();
        SkinPart glyph = gname == null ? null : SkinEngine.part("transport.glyph." + gname);
        // Unlike the plate state, the glyph stays "active" while a highlighted button is pressed,
        // and there is no separate pressed or hover glyph state.
        String glyphState = !isEnabled() ? "disabled" : (highlighted ? "active" : "normal");
        if (glyph != null && SkinEngine.paint(this, g, glyph, glyphState,
            new Rectangle(0, 0, getWidth(), getHeight()))) {
            return true;
        }
        // plate-only art: fall back to a theme-tinted glyph over the plate
        Color accent = SkinEngine.color(this, highlighted ? "accent" : "text.plate");
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawGlyph(g2, accent != null ? accent : SkinTheme.get().buttonFg, getWidth(), getHeight());
        g2.dispose();
        return true;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (paintSkinned(g)) return;
        // Works on a copy of the Graphics, so the hint, paint, colour and stroke set below do not
        // leak into other painting that shares g; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        SkinTheme theme = SkinTheme.get();
        int w = getWidth(), h = getHeight();
        ButtonModel model = getModel();
        boolean pressed = model.isPressed();
        boolean hovered = model.isRollover();

        // The gradient runs from bgTop at y 0 to bg at the bottom, filled one pixel in from each
        // edge with 4-pixel corner arcs.
        Color bg = highlighted ? theme.buttonPlayBg : theme.buttonBg;
        Color bgTop = highlighted ? theme.buttonPlayBgTop : theme.buttonBgTop;
        g2.setPaint(new GradientPaint(0, 0, bgTop, 0, h, bg));
        g2.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 4, 4));

        // 3D edges
        if (!pressed) {
            g2.setColor(new Color(255, 255, 255, 50));
            g2.drawLine(2, 1, w - 3, 1);
            g2.drawLine(1, 2, 1, h - 3);
            g2.setColor(new Color(0, 0, 0, 80));
            g2.drawLine(2, h - 2, w - 3, h - 2);
            g2.drawLine(w - 2, 2, w - 2, h - 3);
        } else {
            g2.setColor(new Color(0, 0, 0, 80));
            g2.drawLine(2, 1, w - 3, 1);
            g2.drawLine(1, 2, 1, h - 3);
            g2.setColor(new Color(255, 255, 255, 50));
            g2.drawLine(2, h - 2, w - 3, h - 2);
            g2.drawLine(w - 2, 2, w - 2, h - 3);
        }

        // border
        g2.setColor(highlighted ? theme.vfdBorder : theme.buttonBd);
        g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 4, 4));

        // The faint white wash comes after the border and before the glyph, so hover lightens only
        // the plate; it is skipped while pressed.
        if (!pressed && hovered) {
            g2.setColor(new Color(255, 255, 255, 20));
            g2.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 4, 4));
        }

        Color fg = highlighted ? theme.buttonPlayFg : theme.buttonFg;
        drawGlyph(g2, fg, w, h);

        g2.dispose();
    }

    /**
     * Centres the icon in w by h. r is 28% of the shorter side and bar is a third of r, at least
     * 2; for a 24-pixel button cx = cy = 12, r = 6 and bar = 2. The stroke set here only affects X
     * and X_BOX, since the other shapes are filled.
     */
    private void drawGlyph(Graphics2D g, Color fg, int w, int h) {
        g.setColor(fg);
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int cx = w / 2, cy = h / 2;
        int s = Math.min(w, h);
        int r = (int)(s * 0.28f);
        int bar = Math.max(2, r / 3);

        switch (iconType) {
            case PLAY: {
                // The flat left side sits 2 pixels in from cx - r, with the tip at cx + r; at size
                // 24 the points are (8,6), (8,18) and (18,12).
                int[] px = {cx - r + 2, cx - r + 2, cx + r};
                int[] py = {cy - r, cy + r, cy};
                g.fillPolygon(px, py, 3);
                break;
            }
            case STOP:
                g.fillRect(cx - r, cy - r, r * 2, r * 2);
                break;
            case PAUSE: {
                // Bar width is at least 3 and the gap at least 2; at size 24 the two bars cover x
                // 8 to 10 and 13 to 15.
                int bw = Math.max(3, r / 2);
                int gap = Math.max(2, r / 3);
                g.fillRect(cx - bw - gap / 2, cy - r, bw, r * 2);
                g.fillRect(cx + gap / 2, cy - r, bw, r * 2);
                break;
            }
            case PREV: {
                // The left-pointing tip stops one pixel clear of the bar; at size 24 the bar fills
                // x 6 and 7 and the tip is at x 9.
                int[] px = {cx + r - 2, cx + r - 2, cx - r + bar + 1};
                int[] py = {cy - r, cy + r, cy};
                g.fillPolygon(px, py, 3);
                g.fillRect(cx - r, cy - r, bar, r * 2);
                break;
            }
            case NEXT: {
                // This mirrors PREV; at size 24 the tip is at x 15 and the bar fills x 16 and 17.
                int[] px = {cx - r + 2, cx - r + 2, cx + r - bar - 1};
                int[] py = {cy - r, cy + r, cy};
                g.fillPolygon(px, py, 3);
                g.fillRect(cx + r - bar, cy - r, bar, r * 2);
                break;
            }
            case X:
                g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(cx - r, cy - r, cx + r, cy + r);
                g.drawLine(cx + r, cy - r, cx - r, cy + r);
                break;
            case X_BOX: {
                // The box is larger than the other glyphs, with a half-side of 38% of the shorter
                // side, and the cross inside is half that; at size 24, boxR = 9 and xr = 4.
                int boxR = (int)(s * 0.38f);
                g.setStroke(new BasicStroke(1.2f));
                g.draw(new RoundRectangle2D.Float(cx - boxR, cy - boxR, boxR * 2, boxR * 2, 3, 3));
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int xr = (int)(boxR * 0.5f);
                g.drawLine(cx - xr, cy - xr, cx + xr, cy + xr);
                g.drawLine(cx + xr, cy - xr, cx - xr, cy + xr);
                break;
            }
        }
    }
}

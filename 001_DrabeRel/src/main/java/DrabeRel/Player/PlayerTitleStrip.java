/*
 * Paints a 14 px strip with the title in upper case, bold and centered. The skin engine gets the
 * first try at the background. If it paints, the label uses the skin's text.plate color, or the
 * theme's vfdOn color when that lookup returns null. If the skin does not paint, a vertical
 * gradient runs from a lightened panelBorder to panelBgDark.
 */
package DrabeRel.Player;

import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Title strip drawn above a Player bay: a centered upper-case label. When the active skin
 * paints the strip, its {@code text.plate} color is used for the label; otherwise a gradient
 * from the theme colors is drawn.
 */
public final class PlayerTitleStrip extends JComponent {

    public static final int HEIGHT = 14;

    private final String title;

    public PlayerTitleStrip(String title) {
        this.title = title.toUpperCase();
        setFont(new Font("SansSerif", Font.BOLD, 9));
        setPreferredSize(new Dimension(0, HEIGHT));
        setMinimumSize(new Dimension(0, HEIGHT));
        setOpaque(true);
    }

    public String getTitle() { return title; }

    @Override
    protected void paintComponent(Graphics graphics) {
        SkinTheme sk = SkinTheme.get();
        // Works on a copy so the hint, font and paint set here do not reach later painting. The
        // copy is released at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        boolean skinned = SkinEngine.paint(this, g, "normal");
        Color text = skinned ? SkinEngine.color(this, "text.plate") : null;
        if (!skinned) {
            g.setPaint(new GradientPaint(0, 0,
                    brighter(sk.panelBorder, 0.3f), 0, getHeight(), sk.panelBgDark));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(getFont());
        g.setColor(text != null ? text : sk.vfdOn);
        FontMetrics fm = g.getFontMetrics();
        // Placing the baseline at (height + ascent − descent) / 2 centers the glyph box. With
        // height 14, ascent 9 and descent 2, the baseline lands at 10.
        g.drawString(title, (getWidth() - fm.stringWidth(title)) / 2,
                (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
    }

    /**
     * Adds a fixed 255 × factor to each channel and clamps it at 255, so 0.3 lifts red 100 to 176.
     * The result is always opaque.
     */
    private static Color brighter(Color c, float factor) {
        return new Color(Math.min(255, (int) (c.getRed() + 255 * factor)),
                Math.min(255, (int) (c.getGreen() + 255 * factor)),
                Math.min(255, (int) (c.getBlue() + 255 * factor)));
    }
}

/*
 * Builds a 280 px wide mixing column from four components the caller passes in: step rows, the cut
 * slider, a VU meter and a crossfade control. They are stacked top to bottom in a raised-bevel
 * panel filled with the theme's panel color. The cut slider sits in an overlay that draws a "CUT"
 * label over it after its children paint. The label is clipped away from the knob so the knob
 * stays visible. A change listener repaints the overlay on every slider move so the cut-out
 * follows the knob.
 */
package DrabeRel.Player;

import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

public class MixPanel extends JPanel {
    public MixPanel(JComponent stepRows, JSlider cutSlider, JComponent vuMeter, JComponent crossfade) {
        super(new MigLayout("insets 2", "[grow,fill]", "[grow,fill]"));
        JPanel cutSliderOverlay = new JPanel(new MigLayout("insets 0", "[grow,fill]", "[grow,fill]")) {
            @Override
            protected void paintChildren(Graphics g) {
                super.paintChildren(g);
                Graphics2D g2 = (Graphics2D) g.create();
                int sliderX = cutSlider.getX(), sliderY = cutSlider.getY();
                int sliderW = cutSlider.getWidth(), sliderH = cutSlider.getHeight();
                int min = cutSlider.getMinimum(), max = cutSlider.getMaximum(), val = cutSlider.getValue();

                // Keep the label out of the area around the slider knob
                int knobW = sliderH, knobH = sliderH;
                // The knob is taken as a square as tall as the slider, and its left edge slides
                // over the track width minus one knob. For example, range 0–100, value 50, width
                // 200 and height 20 give sliderX + 0.5 × 180 = sliderX + 90.
                int knobX = sliderX + (int)(((double)(val - min) / (max - min)) * (sliderW - knobW));
                int knobY = sliderY;
                int pad = 2;
                Rectangle knobRect = new Rectangle(knobX - pad, knobY - pad, knobW + pad*2, knobH + pad*2);

                // getClipBounds is null when no clip is set, so the panel bounds stand in as the
                // area to cut the knob out of.
                Rectangle full = g2.getClipBounds() != null ? g2.getClipBounds() : getBounds();
                Area clipArea = new Area(full);
                clipArea.subtract(new Area(knobRect));
                g2.setClip(clipArea);

                g2.setFont(new Font("Dialog", Font.BOLD, 14));
                g2.setColor(SkinTheme.get().vfdOn);
                FontMetrics fm = g2.getFontMetrics();
                String lbl = "CUT";
                int tx = (getWidth() - fm.stringWidth(lbl)) / 2;
                // The baseline at half the height plus ascent, raised 2 px, puts the text roughly
                // in the vertical middle.
                int ty = (getHeight() + fm.getAscent()) / 2 - 2;
                g2.drawString(lbl, tx, ty);
                g2.dispose();
            }
        };
        cutSliderOverlay.setOpaque(false);
        cutSliderOverlay.add(cutSlider, "grow");
        // Without this repaint the label's cut-out would stay where the knob used to be.
        cutSlider.addChangeListener(e -> cutSliderOverlay.repaint());
        JPanel vuCutPanel = new JPanel(new MigLayout("insets 0 2 0 2, gap 0", "[grow,fill]", "[20!]"));
        vuCutPanel.setOpaque(false);
        vuCutPanel.add(cutSliderOverlay, "grow");
        // The third row is fixed at 14 px, which holds the VU meter. The other rows take their
        // preferred heights.
        JPanel ptcStack = new JPanel(new MigLayout("insets 0, gap 2, flowy", "[grow,fill]",
                "[pref][pref][14!][pref]"));
        ptcStack.setOpaque(false);
        ptcStack.add(stepRows, "growx, aligny center");
        ptcStack.add(vuCutPanel, "growx");
        ptcStack.add(vuMeter, "growx");
        ptcStack.add(crossfade, "growx");
        JPanel ptcInner = new JPanel(new MigLayout("insets 1", "[grow,fill]", "[grow,fill]"));
        ptcInner.setOpaque(true);
        ptcInner.setBackground(SkinTheme.get().panelBg);
        ptcInner.setBorder(BorderFactory.createRaisedBevelBorder());
        ptcInner.add(ptcStack, "grow");
        setOpaque(false);
        // A preferred height of 0 leaves the height to the parent layout, while the maximum size
        // keeps the column at 280 px.
        setPreferredSize(new Dimension(280, 0));
        setMaximumSize(new Dimension(280, Integer.MAX_VALUE));
        add(ptcInner, "grow");
    }
}

package DrabeRel.Skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * A {@link LineBorder} whose {@code paintBorder} asks {@link SkinEngine} for the skinned part of
 * the component and draws it across the whole extent, falling through to
 * {@code super.paintBorder} otherwise - so windows keep the 2px line frame by default and only
 * become skinned when a pack supplies it.
 *
 * <p>If the component sits in a window that is not active, the part is painted in its
 * {@code inactive} state.</p>
 */
public final class SkinFrameBorder extends LineBorder
{
        public SkinFrameBorder(Color color) { super(color, 2); }

        @Override public void paintBorder(Component c, Graphics g,
                                          int x, int y, int w, int h)
        {
                if (c instanceof JComponent jc)
                {
                        SkinPart part = SkinEngine.partFor(jc);
                        if (part != null)
                        {
                                // The frame steps back when its window is not active.
                                Window win = SwingUtilities.getWindowAncestor(jc);
                                // No window ancestor counts as active, so an unattached component
                                // paints "normal".
                                String state = (win == null || win.isActive()) ? "normal" : "inactive";

                                // Painted across x, y, w, h; the border insets stay those of the
                                // 2px line.
                                if (SkinEngine.paint(jc, g, part, state,
                                                     new Rectangle(x, y, w, h))) return;
                        }
                }
                // No skin: keep the plain line frame.
                super.paintBorder(c, g, x, y, w, h);
        }
}

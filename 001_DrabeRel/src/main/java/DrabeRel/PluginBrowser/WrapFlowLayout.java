package DrabeRel.PluginBrowser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred size is the wrapped one: as tall as the rows it needs at the width
 * it has been given, and no wider, so a row of chips wraps instead of widening its parent.
 */
final class WrapFlowLayout extends FlowLayout {

    WrapFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return wrapped(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrapped(target, false);
    }

    private Dimension wrapped(Container target, boolean preferred) {
        // Measuring happens under the tree lock, like FlowLayout's own layout, so the children
        // cannot change mid-count.
        synchronized (target.getTreeLock()) {
            // Before the first layout the width is 0: lay out on one unbounded line.
            int width = target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE;
            Insets in = target.getInsets();
            int hgap = getHgap(), vgap = getVgap();
            // FlowLayout leaves an hgap at both ends of a row, so two gaps are taken off the
            // usable width. Even with MAX_VALUE, subtracting the insets cannot overflow.
            int maxWidth = width - in.left - in.right - hgap * 2;
            int w = 0, h = 0, rowW = 0, rowH = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A row is broken only when it already holds something, so a component wider than
                // maxWidth still gets a row of its own.
                if (rowW > 0 && rowW + hgap + d.width > maxWidth) {
                    w = Math.max(w, rowW);
                    h += rowH + vgap;
                    rowW = 0;
                    rowH = 0;
                }
                if (rowW > 0) rowW += hgap;
                rowW += d.width;
                rowH = Math.max(rowH, d.height);
            }
            w = Math.max(w, rowW);
            h += rowH;
            // Example: two 50-wide chips with hgap 5 and no insets give a row of 105 and a width
            // of 115. A vgap is added above and below.
            return new Dimension(w + in.left + in.right + hgap * 2, h + in.top + in.bottom + vgap * 2);
        }
    }
}

package DrabeRel.Skin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Icon;

/**
 * An {@link Icon} whose art is a skin part's layer stack, painted with
 * {@link SkinPainter#paintFixed}. If given the icon it replaces, it reports that icon's size so the
 * enclosing button keeps its layout; otherwise it is as large as the largest image layer.
 */
public final class SkinIcon implements Icon
{
    private final List<SkinLayer> layers;
    private final int w, h;

    /** @param replacing the button's previous icon, or {@code null} (standalone): bounds the box. */
    public SkinIcon(List<SkinLayer> layers, Icon replacing)
    {
        this.layers = layers;
        int iw = 0, ih = 0;
        for (SkinLayer l : layers)
                if (l.isImage()) { iw = Math.max(iw, SkinPainter.image(l).w()); ih = Math.max(ih, SkinPainter.image(l).h()); }
        // A replaced icon's size wins so the button layout does not shift when skinned.
        this.w = replacing != null ? replacing.getIconWidth()  : iw;
        this.h = replacing != null ? replacing.getIconHeight() : ih;
    }

    @Override public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // Layers are painted into the reported box, so art larger than a replaced icon is fitted
        // to it by paintFixed.
        SkinPainter.paintFixed((Graphics2D) g, layers, new Rectangle(x, y, w, h));
    }

    @Override public int getIconWidth()  { return w; }
    @Override public int getIconHeight() { return h; }
}

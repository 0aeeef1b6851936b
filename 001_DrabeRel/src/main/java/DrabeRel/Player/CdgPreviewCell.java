package DrabeRel.Player;

import DrabeRel.Skin.SkinEngine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The bay around the CD+G lyrics preview. The skin engine paints the cell when it can; otherwise
 * the default panel paint applies. The preview itself sits in a black, lowered-bevel
 * {@code inner} holder.
 */
public class CdgPreviewCell extends JPanel {

    /** Black holder the preview component is placed into. */
    private final JPanel inner = new JPanel(new MigLayout("insets 1", "[grow,fill]", "[grow,fill]"));

    public CdgPreviewCell() {
        super(new MigLayout("insets 2", "[grow,fill]", "[grow,fill]"));
        inner.setOpaque(true);
        inner.setBackground(Color.BLACK);
        inner.setBorder(BorderFactory.createLoweredBevelBorder());
        // The cell itself is see-through, so only the bevelled black holder and any skin paint are
        // visible.
        setOpaque(false);
        add(inner, "grow");
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The cell is not opaque, so the default paint runs only when the skin engine reports that
        // it did not paint this cell.
        if (!SkinEngine.paint(this, g, "normal")) {
            super.paintComponent(g);
        }
    }

    /** Places the caller's preview component into the black holder. */
    public void setPreview(Component preview) {
        // Each call adds another child to the holder and removes no earlier preview. Revalidating
        // lays out the new child.
        inner.add(preview, "grow");
        inner.revalidate();
    }

    /** The black holder the preview sits in. */
    public JPanel inner() { return inner; }
}

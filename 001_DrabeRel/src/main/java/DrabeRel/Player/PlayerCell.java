package DrabeRel.Player;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Uniform cell for the Player's main grid: an optional {@link PlayerTitleStrip} above a
 * holder panel for the cell's content.
 */
public final class PlayerCell extends JPanel {

    private final PlayerTitleStrip strip;
    private final JPanel holder;

    private PlayerCell(String title) {
        super(new BorderLayout(0, 0));
        setOpaque(false);
        // A null title means there is no strip, and titleStrip() then returns null.
        strip = title != null ? new PlayerTitleStrip(title) : null;
        holder = new JPanel(new BorderLayout(0, 0));
        holder.setOpaque(false);
        if (strip != null) add(strip, BorderLayout.NORTH);
        add(holder, BorderLayout.CENTER);
    }

    /** Cell wrapping {@code part}; a null {@code title} gives a cell without a title strip. */
    public static PlayerCell titled(String title, JComponent part) {
        PlayerCell c = new PlayerCell(title);
        // A null part leaves the holder empty, so the caller can fill it later through holder().
        if (part != null) c.holder.add(part, BorderLayout.CENTER);
        return c;
    }

    /** The cell's content host. */
    public JPanel holder() { return holder; }

    /**
     * Returns null for a cell built without a title.
     */
    public PlayerTitleStrip titleStrip() { return strip; }
}

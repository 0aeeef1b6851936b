/*
 * Dockable playlist window that shows the four grid rows of a PlaylistPane stacked in one column.
 * The pane wires its menu to this window's deadzone when the window is constructed.
 */
package DrabeRel.Playlist;

import DrabeRel.Docking.DockablePane;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The playlist as a dockable window. Adapter over the {@link PlaylistPane}'s
 * grid rows; the pane's menu is attached to the window's deadzone.
 */
public class PlaylistWindow extends DockablePane {

    public static final String KEY = "playlist";

    private final PlaylistPane pp;
    private JPanel content;

    public PlaylistWindow(PlaylistPane pp) {
        this.pp = pp;
        pp.attachDeadzoneMenu(this);
    }

    @Override public String getKey() { return KEY; }
    @Override public String getTitle() { return "Playlist"; }
    @Override public boolean isResizable() { return true; }
    @Override public Dimension getFloatPreferredSize() { return new Dimension(600, 500); }
    @Override public FloatClose floatCloseAction() { return FloatClose.HIDE; }
    @Override public boolean supportsShade() { return true; }

    @Override
    public JComponent getContent() {
        // Built on first request and then reused. Rows 1 and 2 are fixed at 28 and 26 pixels, row
        // 3 takes the remaining height, and row 4 keeps its preferred height.
        if (content == null) {
            content = new JPanel(new MigLayout("fill, insets 0, gap 0",
                    "[grow,fill]",
                    "[28!][26!][grow,fill,push][pref!]"));
            content.setOpaque(false);
            content.add(pp.gridRow1, "cell 0 0, growx");
            content.add(pp.gridRow2, "cell 0 1, growx");
            content.add(pp.gridRow3, "cell 0 2, grow");
            content.add(pp.gridRow4, "cell 0 3, growx");
        }
        return content;
    }
}

/*
 * Colours each playlist table cell from two optional model columns. A row whose error column reads
 * "true" in any case gets the theme's red text, and a row whose played column does gets the dim
 * text colour; error takes precedence over played. Selected rows also get the active row
 * background and bold text, while other rows get TableRowStyle's row background and plain text.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PlaylistPaneTableColorCellRenderer extends DefaultTableCellRenderer {

    /**
     * Model column indices rather than view indices; -1 means the column is not consulted.
     */
    private int PLAYED_COLUMN = -1;
    private int ERROR_COLUMN = -1;

    /**
     * With neither column set, only the selection-dependent background, foreground and font are
     * applied.
     */
    public PlaylistPaneTableColorCellRenderer() {
        super();
        PLAYED_COLUMN = -1;
    }

    public PlaylistPaneTableColorCellRenderer(int playedCol, int errorCol) {
        super();
        PLAYED_COLUMN = playedCol;
        ERROR_COLUMN = errorCol;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        String played = null;
        String error = null;

        if (PLAYED_COLUMN > -1) {
            // The view row is converted to a model row, so the lookup stays on the right record
            // after sorting or filtering; any value type works because only its toString is
            // compared.
            played = table.getModel().getValueAt(table.convertRowIndexToModel(row), PLAYED_COLUMN).toString();
        }

        if (ERROR_COLUMN > -1) {
            error = table.getModel().getValueAt(table.convertRowIndexToModel(row), ERROR_COLUMN).toString();
        }

        if (isSelected) {
            if (error != null && error.equalsIgnoreCase("true")) {
                comp.setForeground(SkinTheme.get().vuRed);
            } else {
                if (played != null && played.equalsIgnoreCase("true")) {
                    comp.setForeground(SkinTheme.get().textDim);
                } else {
                    comp.setForeground(SkinTheme.get().textActive);
                }
            }
            comp.setBackground(SkinTheme.get().rowActiveBg);
            comp.setFont(comp.getFont().deriveFont(Font.BOLD));
        } else {
            if (error != null && error.equalsIgnoreCase("true")) {
                comp.setForeground(SkinTheme.get().vuRed);
            } else if (played != null && played.equalsIgnoreCase("true")) {
                comp.setForeground(SkinTheme.get().textDim);
            } else {
                comp.setForeground(SkinTheme.get().textPrimary);
            }
            comp.setBackground(TableRowStyle.rowBg(table, row));
            // Reset to plain after the selected branch's setFont(BOLD) above; the renderer
            // component is reused, so without this a once-selected row would stay bold.
            comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
        }
        return comp;
    }
}

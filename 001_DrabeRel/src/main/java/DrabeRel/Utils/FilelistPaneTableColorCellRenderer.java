/*
 * Renders table cells with the active SkinTheme's colours: a bold, row-highlight look for selected
 * rows and a per-row background from TableRowStyle for the others. When a validation column is
 * set, any row whose value there reads "true" gets red text, whether selected or not.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FilelistPaneTableColorCellRenderer extends DefaultTableCellRenderer {
    /** Model column whose "true" value tints the row red; -1 disables it. */
    private int VALIDATION_COLUMN = -1;

    public FilelistPaneTableColorCellRenderer(){
        VALIDATION_COLUMN = -1;
    }

    public FilelistPaneTableColorCellRenderer(int col){
        VALIDATION_COLUMN = col;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        final Component comp = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

        String s = null;
        if (VALIDATION_COLUMN > -1) {
            // The view row is converted to a model row so the flag still belongs to the right row
            // after sorting or filtering; the column index is used as a model index unchanged.
            Object v = table.getModel().getValueAt(table.convertRowIndexToModel(row), VALIDATION_COLUMN);
            if (v != null) s = v.toString();
        }

        // Colors come from the active SkinTheme
        if (isSelected) {
            // The match is case-insensitive on toString, so Boolean.TRUE and "TRUE" both turn the
            // text red.
            if (s != null && s.equalsIgnoreCase("true")) {
                comp.setForeground(SkinTheme.get().vuRed);
            } else {
                comp.setForeground(SkinTheme.get().textActive);
            }
            comp.setBackground(SkinTheme.get().rowActiveBg);
            comp.setFont(comp.getFont().deriveFont(Font.BOLD));
        } else {
            if (s != null && s.equalsIgnoreCase("true")) {
                comp.setForeground(SkinTheme.get().vuRed);
            } else { comp.setForeground(SkinTheme.get().textPrimary); }
            // The row background comes from TableRowStyle for the view row, not from the skin row
            // colour used for selection.
            comp.setBackground(TableRowStyle.rowBg(table, row));
            comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
        }

        return comp;
    }
}

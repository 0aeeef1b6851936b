package DrabeRel.Utils.ScrollBar;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Table header cells in the skin colours: dark plate, primary text, a rule on the right and below. */
public class CustomTableHeaderRenderer extends DefaultTableCellRenderer {

    public CustomTableHeaderRenderer() {
        setHorizontalAlignment(JLabel.LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Selection and focus are passed as false, so a header cell never shows either state.
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        SkinTheme t = SkinTheme.get();
        setOpaque(true);
        setBackground(t.panelBgDark);
        setForeground(t.textPrimary);
        // The super call resets the font to the table's, so deriving bold on every call does not
        // pile up.
        setFont(getFont().deriveFont(Font.BOLD));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 1, t.panelBorder),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        return this;
    }
}

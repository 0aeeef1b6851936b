/*
 * Renders table cells in SkinTheme colours and dims the text of rows whose validation column reads
 * "true". Selected cells get rowActiveBg and bold text; other cells get the row background from
 * TableRowStyle.rowBg and plain text.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TableColorCellRenderer extends DefaultTableCellRenderer {
/**
 * Model column index holding the validation flag; -1 turns the check off.
 */
private int VALIDATION_COLUMN = -1;

public TableColorCellRenderer() {
    VALIDATION_COLUMN = -1;
}

public TableColorCellRenderer(int column) {
    VALIDATION_COLUMN = column;
}

@Override
public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    String validation = null;
    if (VALIDATION_COLUMN > -1) {
    	// The flag is read from the model using the row index passed in, and its toString is
    	// compared with "true" ignoring case; a null value never dims.
    	Object validationValue = table.getModel().getValueAt(row, VALIDATION_COLUMN);
    	validation = validationValue == null ? null : validationValue.toString();
    }
    
    if (isSelected) {
    	if (validation != null && validation.equalsIgnoreCase("true")) {
    		comp.setForeground(SkinTheme.get().textDim);
        } else {
        	comp.setForeground(SkinTheme.get().textActive);
        }
    	
    	comp.setBackground(SkinTheme.get().rowActiveBg);
        
        // Make text bold
        comp.setFont(comp.getFont().deriveFont(Font.BOLD));
    } else {
    	if (validation != null && validation.equalsIgnoreCase("true")) {
    		comp.setForeground(SkinTheme.get().textDim);
    	} else {
			comp.setForeground(SkinTheme.get().textPrimary);
    	}
    	comp.setBackground(TableRowStyle.rowBg(table, row)); // background for non-selected rows
    	// The superclass returns one shared component for every cell, so the font must be reset to
    	// plain here or bold from a selected cell would carry over.
    	comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
    }
    
    return comp;
}
}

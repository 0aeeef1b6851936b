package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JTable;

/**
 * Row background for the list tables: striped (alternate rows in rowAltBg) or flat panelBg. The
 * choice is shared by every registered table, toggled from their right-click menus and kept in
 * the user preferences.
 */
public final class TableRowStyle {

    private static final String KEY = "stripedRows";
    /**
     * Weak keys let a table that is no longer referenced drop off the list with no unregister
     * call; the Boolean value is never read.
     */
    private static final Map<JTable, Boolean> tables = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Read once when the class loads; with nothing stored the rows start striped.
     */
    private static volatile boolean striped = Preferences.userNodeForPackage(TableRowStyle.class).getBoolean(KEY, true);

    private TableRowStyle() {}

    /** Puts the table on the list repainted when the style is toggled. */
    public static void register(JTable table) {
        tables.put(table, Boolean.TRUE);
    }

    /** Background for an unselected row. */
    public static Color rowBg(JTable table, int row) {
        SkinTheme t = SkinTheme.get();
        // Only odd rows (1, 3, 5 …) take rowAltBg, so the first row is always panelBg.
        return (striped && row % 2 == 1) ? t.rowAltBg : t.panelBg;
    }

    /** A fresh "Striped Rows" check item; menus rebuilt on every open call this each time. */
    public static JMenuItem buildToggleMenuItem() {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem("Striped Rows", striped);
        item.addActionListener(e -> {
            striped = item.isSelected();
            Preferences.userNodeForPackage(TableRowStyle.class).putBoolean(KEY, striped);
            // Walking the key set of a synchronized map must hold the map's lock, or a register()
            // during the loop can throw ConcurrentModificationException.
            synchronized (tables) {
                for (JTable t : tables.keySet()) t.repaint();
            }
        });
        return item;
    }
}

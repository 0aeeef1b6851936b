package DrabeRel.Utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Keeps a table's column widths and order per key, in the gui config directory next to the
 * ColumnVisibilityManager files and with the same model-index keys (colN_width), plus colN_pos for
 * the view position. Widths of hidden (zero-width) columns are left to ColumnVisibilityManager.
 * With autoSave the layout is saved each time the user lets go of the header; otherwise the
 * owner calls save() when it closes.
 */
public class TableColumnPreferences {

    private final JTable table;
    private final File file;

    public static TableColumnPreferences install(JTable table, String key) {
        return install(table, key, true);
    }

    public static TableColumnPreferences install(JTable table, String key, boolean autoSave) {
        TableColumnPreferences p = new TableColumnPreferences(table, key);
        p.load();
        if (autoSave && table.getTableHeader() != null) {
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Saves on every release on the header, including plain clicks.
                    p.save();
                }
            });
        }
        return p;
    }

    private TableColumnPreferences(JTable table, String key) {
        this.table = table;
        this.file = ColumnVisibilityManager.prefsFile("TableColumns_" + key + ".properties");
    }

    private void load() {
        if (!file.exists()) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("[WARN] Caught " + e.getMessage());
            return;
        }
        TableColumnModel cm = table.getColumnModel();
        int n = cm.getColumnCount();
        // Widths are set before reordering; the view index changes, but the keys go by model
        // index.
        for (int v = 0; v < n; v++) {
            TableColumn tc = cm.getColumn(v);
            int w = intProp(p, "col" + tc.getModelIndex() + "_width");
            // A max width of 0 marks a column hidden by ColumnVisibilityManager, so its width is
            // kept.
            if (w > 0 && tc.getMaxWidth() > 0) tc.setPreferredWidth(w);
        }
        // Put each model column back at its saved view position, lowest position first.
        for (int pos = 0; pos < n; pos++) {
            for (int v = 0; v < n; v++) {
                if (intProp(p, "col" + cm.getColumn(v).getModelIndex() + "_pos") == pos) {
                    if (v != pos) cm.moveColumn(v, pos);
                    break;
                }
            }
        }
    }

    public void save() {
        Properties p = new Properties();
        TableColumnModel cm = table.getColumnModel();
        for (int v = 0; v < cm.getColumnCount(); v++) {
            TableColumn tc = cm.getColumn(v);
            p.setProperty("col" + tc.getModelIndex() + "_pos", String.valueOf(v));
            // Hidden columns keep only their position, so their last visible width is not replaced
            // by 0.
            if (tc.getWidth() > 0) p.setProperty("col" + tc.getModelIndex() + "_width", String.valueOf(tc.getWidth()));
        }
        // If mkdirs fails, opening the stream throws and only a warning is printed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, "Column widths and order");
        } catch (IOException e) {
            System.err.println("[WARN] Caught " + e.getMessage());
        }
    }

    private static int intProp(Properties p, String key) {
        try {
            // Missing or unparsable entries give -1, which fails the width test and matches no
            // position.
            return Integer.parseInt(p.getProperty(key, "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

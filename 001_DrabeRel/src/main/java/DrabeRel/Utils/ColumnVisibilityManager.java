/*
 * Lets the user hide and show columns of a JTable through a right-click "Edit Columns" entry on
 * its header, and keeps the choice in a per-key properties file. Columns are never removed from
 * the column model; hiding one shrinks its min, max and preferred widths to zero, and showing it
 * restores the bounds and a saved width. install reads the model's columns, wires the header and
 * then loads the prefs. The visibility dialog edits visible[] directly; when it closes, visibility
 * is reapplied, the shown columns are spread evenly over the table width, and both arrays are
 * saved. All arrays are indexed by model column, so reordering columns in the view does not
 * disturb them.
 */
package DrabeRel.Utils;

import DrabeRel.Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ColumnVisibilityManager {

    /**
     * Every array below has one slot per model column, fixed at construction; columns added to the
     * model later are not tracked.
     */
    private final JTable   table;
    private final String   prefsKey;
    private final String[] allColumnNames;
    private final boolean[] visible;
    private final int[]    savedWidth;

    private static final String PREFS_DIR =
            "data" + File.separator + "config" + File.separator + "gui";

    /**
     * Prefs are loaded after the header listener is attached, so saved hidden columns are
     * collapsed before install returns.
     */
    public static ColumnVisibilityManager install(JTable table, String prefsKey) {
        ColumnVisibilityManager mgr = new ColumnVisibilityManager(table, prefsKey);
        mgr.attachHeaderListener();
        mgr.loadPrefs();
        return mgr;
    }

    /**
     * Every column starts visible with a remembered width of 80 until loadPrefs overrides it.
     */
    private ColumnVisibilityManager(JTable table, String prefsKey) {
        this.table    = table;
        this.prefsKey = prefsKey;
        TableModel model = table.getModel();
        int n = model.getColumnCount();
        allColumnNames = new String[n];
        visible        = new boolean[n];
        savedWidth     = new int[n];
        for (int i = 0; i < n; i++) {
            allColumnNames[i] = model.getColumnName(i);
            visible[i]        = true;
            savedWidth[i]     = 80;
        }
    }

    /**
     * The popup is shown when the mouse is released, and only for the popup trigger or the right
     * button.
     */
    private void attachHeaderListener() {
        JTableHeader header = table.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Fire on right-click (popup trigger) OR plain right mouse button
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
                    showHeaderPopup(e);
            }
        });
    }

    private void showHeaderPopup(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem edit = new JMenuItem("Edit Columns");
        edit.addActionListener(ev -> showVisibilityDialog());
        popup.add(edit);
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    // Modal visibility dialog. Checkbox clicks only update visible[];
    // the changes are applied, redistributed and saved when the dialog closes.
    private void showVisibilityDialog() {
        // APPLICATION_MODAL makes setVisible block until the dialog is disposed, so the close
        // handler runs before this method returns.
        Window owner = SwingUtilities.getWindowAncestor(table);
        JDialog dlg = new JDialog(owner, "Column Visibility",
                                  Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.getContentPane().setBackground(new Color(26, 26, 42));

        // Capture current widths of visible columns before user closes
        snapshotVisibleWidths();

        JPanel checkPanel = new JPanel(new GridLayout(0, 1, 2, 2));
        checkPanel.setBackground(new Color(26, 26, 42));
        checkPanel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JCheckBox[] boxes = new JCheckBox[allColumnNames.length];
        for (int i = 0; i < allColumnNames.length; i++) {
            JCheckBox cb = new JCheckBox(allColumnNames[i], visible[i]);
            cb.setBackground(new Color(26, 26, 42));
            cb.setForeground(new Color(0, 204, 204));
            cb.setFocusPainted(false);
            final int col = i;
            // Toggling only records the choice; the table does not change until the dialog closes.
            cb.addActionListener(ev -> visible[col] = cb.isSelected());
            boxes[i] = cb;
            checkPanel.add(cb);
        }

        JScrollPane scroll = new JScrollPane(checkPanel);
        scroll.setBackground(new Color(26, 26, 42));
        scroll.getViewport().setBackground(new Color(26, 26, 42));
        scroll.setBorder(BorderFactory.createLineBorder(new Color(51, 51, 85)));

        // Close button — only closes the dialog.
        JButton closeBtn = new JButton("Apply & Close");
        closeBtn.setBackground(new Color(34, 68, 136));
        closeBtn.setForeground(Color.WHITE);
        closeBtn.setFocusPainted(false);
        closeBtn.addActionListener(ev -> dlg.dispose());

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.setBackground(new Color(26, 26, 42));
        btnPanel.add(closeBtn);

        dlg.add(scroll, BorderLayout.CENTER);
        dlg.add(btnPanel, BorderLayout.SOUTH);

        // windowClosed fires after dispose, both from the button and from the X, so closing by
        // either way applies and saves; there is no cancel path.
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Re-apply visibility and saved widths of shown columns.
                applyVisibility();
                // Spread the shown columns evenly over the table width.
                redistributeColumns();
                savePrefs();
            }
        });

        dlg.pack();
        dlg.setMinimumSize(new Dimension(260, 200));
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
    }

    /** Snapshot current widths of visible columns into savedWidth[]. */
    private void snapshotVisibleWidths() {
        TableColumnModel cm = table.getColumnModel();
        for (int modelIdx = 0; modelIdx < allColumnNames.length; modelIdx++) {
            if (!visible[modelIdx]) continue;
            try {
                int viewIdx = table.convertColumnIndexToView(modelIdx);
                // A negative view index means the model column is not in the column model at all;
                // hidden columns still have one, because they are only shrunk.
                if (viewIdx < 0) continue;
                int w = cm.getColumn(viewIdx).getWidth();
                if (w > 0) savedWidth[modelIdx] = w;
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    /** Applies visibility, restoring the saved widths of all shown columns. */
    private void applyVisibility() {
        applyVisibility(true);
    }

    /**
     * Apply visibility changes and enforce widths.
     *
     * When HIDING a column:
     *   - set min=0, max=0 → TableColumn will not render it
     *   - width=0 so it stops consuming horizontal space
     *
     * When SHOWING a column:
     *   - set min/max back to defaults so it renders again
     *   - restore preferredWidth from savedWidth[] (at least 30)
     *
     * With applyPreferredWidth=true every shown column gets its saved width;
     * otherwise only columns that are currently collapsed are restored.
     */
    private void applyVisibility(boolean applyPreferredWidth) {
        TableColumnModel cm = table.getColumnModel();
        // Hidden columns stay in the column model and are skipped only when they have no view
        // index.
        for (int modelIdx = 0; modelIdx < allColumnNames.length; modelIdx++) {
            try {
                int viewIdx = table.convertColumnIndexToView(modelIdx);
                if (viewIdx < 0) continue;
                TableColumn tc = cm.getColumn(viewIdx);
                if (!visible[modelIdx]) {
                    // The minimum is lowered first because TableColumn keeps its maximum at least
                    // as large as its minimum, so the maximum could not reach 0 otherwise.
                    tc.setMinWidth(0);
                    tc.setMaxWidth(0);
                    tc.setPreferredWidth(0);
                    tc.setWidth(0);
                } else {
                    // A maximum of 0 marks a column collapsed by an earlier hide, so with false
                    // only those are reopened and the user's current widths on the others are
                    // kept.
                    boolean needsRestore = applyPreferredWidth || tc.getMaxWidth() == 0;
                    if (needsRestore) {
                        // Restore default min/max so column can render again
                        tc.setMinWidth(15);
                        tc.setMaxWidth(Integer.MAX_VALUE);
                        // A saved width below 30 is raised to 30, so a stored 20 gives a preferred
                        // width of 30.
                        int w = Math.max(savedWidth[modelIdx], 30);
                        tc.setPreferredWidth(w);
                    }
                }
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    /** Redistribute remaining visible columns to fill table width evenly. */
    private void redistributeColumns() {
        int visCount = 0;
        for (boolean v : visible) if (v) visCount++;
        // With every column hidden, the widths are left as applyVisibility set them.
        if (visCount == 0) return;
        // Inside a scroll pane the parent is the viewport, whose width is the visible area rather
        // than the table's own width.
        int tableW = table.getParent() != null
                   ? table.getParent().getWidth()
                   : table.getWidth();
        if (tableW <= 0) tableW = table.getWidth();
        // Before the table is laid out both widths can be 0; then redistribution is skipped and
        // the preferred widths set by applyVisibility remain.
        if (tableW <= 0) return;
        // Integer division drops the remainder: 901 pixels over 4 visible columns gives 225 each.
        int colW = tableW / visCount;
        TableColumnModel cm = table.getColumnModel();
        for (int modelIdx = 0; modelIdx < allColumnNames.length; modelIdx++) {
            if (!visible[modelIdx]) continue;
            try {
                int viewIdx = table.convertColumnIndexToView(modelIdx);
                if (viewIdx < 0) continue;
                TableColumn tc = cm.getColumn(viewIdx);
                tc.setPreferredWidth(colW);
                // The even width becomes the remembered width, so it is what savePrefs writes and
                // what a later show restores.
                savedWidth[modelIdx] = colW;
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

  // -- Persistence --
  private File prefsFile() {
    // Each prefsKey gets its own file, so two tables installed with the same key share one stored
    // layout.
    return prefsFile("ColumnVisibility_" + prefsKey + ".properties");
  }

  /** A file in the gui config directory; TableColumnPreferences keeps its file there too. */
  static File prefsFile(String fileName) {
    // Routed through the migrating helper so older prefs files are moved
    // into the gui config directory on first access.
    return Main.appFileMigrating(PREFS_DIR + File.separator + fileName);
  }

    /**
     * Writes every column, hidden ones included, as colN_visible and colN_width keyed by model
     * index; any IOException is only logged.
     */
    private void savePrefs() {
    try {
      // Ensure the gui/ subdir exists before write.
      Main.appFile(PREFS_DIR).mkdirs();
      Properties p = new Properties();
            for (int i = 0; i < allColumnNames.length; i++) {
                p.setProperty("col" + i + "_visible", String.valueOf(visible[i]));
                p.setProperty("col" + i + "_width",   String.valueOf(savedWidth[i]));
            }
            try (FileOutputStream out = new FileOutputStream(prefsFile())) {
                p.store(out, "ColumnVisibility for " + prefsKey);
            }
        } catch (IOException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
    }

    private void loadPrefs() {
        File f = prefsFile();
        // With no file, the constructor defaults stay: all columns visible at width 80.
        if (!f.exists()) return;
        try {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            for (int i = 0; i < allColumnNames.length; i++) {
                String vis = p.getProperty("col" + i + "_visible");
                String wid = p.getProperty("col" + i + "_width");
                // Boolean.parseBoolean turns any value other than "true" (in any case) into false,
                // so a mistyped value hides the column.
                if (vis != null) visible[i]    = Boolean.parseBoolean(vis);
                if (wid != null) {
                    // A width that does not parse keeps the previous value, 80 when first
                    // installed.
                    try { savedWidth[i] = Integer.parseInt(wid); }
                    catch (NumberFormatException ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                }
            }
            // Passing false collapses hidden columns and reopens only collapsed ones, leaving the
            // widths of the other visible columns as the table set them.
            applyVisibility(false);
        } catch (IOException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
    }
}

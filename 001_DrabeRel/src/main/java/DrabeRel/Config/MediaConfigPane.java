/*
 * A Swing settings panel that keeps a table of karaoke folders, filler folders and filler stream
 * URLs, saves it to a properties file, and scans the folders into the song and filler databases.
 * Each table row holds a path, a filler flag, a per-folder progress percent and Scan/Remove
 * buttons, and rows are always built with those five values. A full rescan first adds filler
 * folders on a background worker and then chains into FolderScanWorker, which collects media
 * files, turns each file name into a Song through scanSingleFile, inserts the songs in one batch,
 * drops songs whose files have vanished and compacts the database. The add, rescan and deep-scan
 * controls are disabled while a chained scan runs and are enabled again only in
 * FolderScanWorker.done, which also refreshes the library, shows a summary and runs the registered
 * scan listeners. Crossfade settings typed here are pushed to the filler player and saved with the
 * folder list.
 */
package DrabeRel.Config;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Singer.Song;
import DrabeRel.Tour.TourAnchors;
import DrabeRel.Utils.Dialogs;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.NativeFileChooser;
import DrabeRel.Utils.TableColumnPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * The table model, the status widgets and the crossfade fields are all touched on the event
 * thread. The one exception is the per-row progress, which the scan worker sets through
 * invokeLater.
 */
public class MediaConfigPane extends JPanel {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private static final String[] COLUMNS = {"Folder", "Filler", "", "", ""};
    /**
     * Column 1 is declared Boolean so JTable draws it as a checkbox. Column 2 is declared Integer
     * and holds a 0–100 percent while a folder is scanning, or null otherwise, which
     * ProgressBarRenderer draws as a blank cell.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(COLUMNS, 0) {
        @Override public Class<?> getColumnClass(int col) {
            if (col == 1) return Boolean.class;
            if (col == 2) return Integer.class;
            return String.class;
        }
        // The Filler checkbox (col 1) and the Scan/Remove buttons (cols 3, 4) are editable.
        // Column 2 is a read-only progress display.
        @Override public boolean isCellEditable(int row, int col) { return col == 1 || col == 3 || col == 4; }
    };
    private final JTable table     = new JTable(tableModel);

    private final JButton   addFolderBtn   = new JButton("Add Folder");
    private final JButton   addUrlBtn      = new JButton("Add URL");
    private final JButton   rescanBtn      = new JButton("Rescan All");
    private final JCheckBox deepScanCheck  = new JCheckBox("Deep Scan");
    private final JLabel    deepScanDesc   = new JLabel(
        "<html>Enables Deep Scan. Probes every file for accurate duration (takes longer)</html>");
    private final JLabel      statusLabel  = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Set when a filler scan finishes and read by FolderScanWorker's summary dialog, so the
     * karaoke summary can report the filler count of the scan that ran before it.
     */
    private int lastFillerAdded = 0;

    private final JCheckBox  crossfadeCheck   = new JCheckBox("Crossfade filler ↔ karaoke");
    private final JTextField crossfadeMsField = new JTextField("300", 5);
    private final JLabel     crossfadeMsLabel = new JLabel("ms fade time");

    private DatabaseManager dbm;

    /**
     * The file sits under data/config/gui, resolved through Main.appFile. savePreferences creates
     * its parent folders before writing.
     */
    private static final String PREFS_FILE =
        Main.appFile("data" + File.separator + "config" + File.separator + "gui" + File.separator + "MediaConfigPane.properties").getPath();
    private static final String[] AUDIO_EXT = {".mp3", ".wav", ".ogg"};
    /**
     * collectFiles and scanSingleFile match these as suffixes of the lowercased file name, so for
     * example ".MKV" counts as video.
     */
    private static final String[] VIDEO_EXT = {".mp4", ".avi", ".mkv", ".wmv", ".webm", ".mov"};

    public MediaConfigPane() {
        // Two columns: the table grows and the right-hand button column is fixed at 160 px. The
        // last three rows are fixed at 28 px for the crossfade panel, the progress bar and the
        // status label.
        setLayout(new MigLayout("fill, insets 8", "[grow][160!]", "[][grow][28!][28!][28!]"));
        setBackground(Color.WHITE); setForeground(Color.BLACK);

        // --- table ---
        table.setBackground(Color.WHITE); table.setForeground(Color.BLACK);
        table.setGridColor(Color.GRAY);   table.setRowHeight(22);
        table.setSelectionBackground(new Color(6, 99, 192));
        table.setSelectionForeground(Color.BLACK);
        table.getTableHeader().setBackground(new Color(232, 232, 232));
        table.getTableHeader().setForeground(Color.BLACK);
        table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
        table.getColumnModel().getColumn(0).setPreferredWidth(350);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);  table.getColumnModel().getColumn(1).setMaxWidth(60);
        // Col 2: per-folder progress bar
        table.getColumnModel().getColumn(2).setPreferredWidth(80);  table.getColumnModel().getColumn(2).setMaxWidth(120);
        // Col 3: Scan button, col 4: Remove button
        table.getColumnModel().getColumn(3).setPreferredWidth(60);  table.getColumnModel().getColumn(3).setMaxWidth(70);
        table.getColumnModel().getColumn(4).setPreferredWidth(70);  table.getColumnModel().getColumn(4).setMaxWidth(80);

        // Set up progress bar renderer for the progress column
        table.getColumnModel().getColumn(2).setCellRenderer(new ProgressBarRenderer());
        // Scan button — rescans this row's folder (URL rows are skipped)
        table.getColumnModel().getColumn(3).setCellRenderer(new ButtonRenderer("Scan"));
        // The editor passes the row it was opened on. URL rows are ignored because streams have
        // nothing to scan, and a null filler cell counts as karaoke because Boolean.TRUE.equals is
        // false for null.
        table.getColumnModel().getColumn(3).setCellEditor(new ButtonEditor("Scan", row -> {
            String path = (String) tableModel.getValueAt(row, 0);
            boolean isUrl = path.startsWith("http://") || path.startsWith("https://");
            if (isUrl) return;
            onScanSingleFolder(row, path, Boolean.TRUE.equals(tableModel.getValueAt(row, 1)));
        }));
        // Remove button
        table.getColumnModel().getColumn(4).setCellRenderer(new ButtonRenderer("Remove"));
        // The removal is queued with invokeLater, so the row disappears only after the current
        // click event and the editor's stop-editing have been handled.
        table.getColumnModel().getColumn(4).setCellEditor(new ButtonEditor("Remove", row -> {
            SwingUtilities.invokeLater(() -> onRemoveSingleRow(row));
        }));

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBackground(Color.WHITE);
        scrollPane.getViewport().setBackground(Color.WHITE);
        TableColumnPreferences.install(table, "MediaConfigPane");

        // --- buttons ---
        styleButton(addFolderBtn); styleButton(addUrlBtn); styleButton(rescanBtn);
        rescanBtn.setForeground(Color.BLACK); rescanBtn.setFont(rescanBtn.getFont().deriveFont(Font.BOLD));

        // --- deep scan checkbox + description ---
        deepScanCheck.setBackground(Color.WHITE); deepScanCheck.setForeground(Color.BLACK);
        deepScanDesc.setForeground(Color.GRAY);
        deepScanDesc.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
        deepScanDesc.setVerticalAlignment(SwingConstants.TOP);

        // --- crossfade settings row ---
        crossfadeCheck.setBackground(Color.WHITE); crossfadeCheck.setForeground(Color.BLACK);
        crossfadeMsField.setBackground(Color.WHITE); crossfadeMsField.setForeground(Color.BLACK);
        crossfadeMsField.setCaretColor(Color.BLACK); crossfadeMsLabel.setForeground(Color.BLACK);
        JPanel crossfadePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        crossfadePanel.setBackground(Color.WHITE);
        crossfadePanel.add(crossfadeCheck);
        crossfadePanel.add(crossfadeMsField);
        crossfadePanel.add(crossfadeMsLabel);

        // --- status + progress bar ---
        statusLabel.setForeground(Color.BLACK);
        statusLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
        progressBar.setStringPainted(true);
        progressBar.setForeground(new Color(34, 136, 34));
        progressBar.setBackground(new Color(232, 232, 232));
        progressBar.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
        progressBar.setString("");

        // --- layout ---
        JLabel title = new JLabel("Media Library Folders");
        title.setForeground(Color.BLACK);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));

        // The title spans both layout columns. The table then spans six rows of the left column
        // while the buttons stack in the right one.
        add(title,      "spanx 2, wrap");

        // Table on left spanning 6 rows
        add(scrollPane, "grow, spany 6");

        // Row 1: Add Folder + Deep Scan checkbox
        add(addFolderBtn,  "top, growx, wrap");
        // The Deep Scan state is read when a scan starts, and the checkbox is disabled during
        // scans, so it cannot change midway through one.
        add(deepScanCheck, "top, growx, wrap");

        // Row 2: description under checkbox (indented)
        add(deepScanDesc, "top, growx, gapleft 24, wrap");

        // Row 3: empty spacer (pushes next row down)
        add(new JLabel(),  "growy, pushy, wrap");

        // Row 4: Add URL
        add(addUrlBtn, "growx, wrap");

        // Row 5: Rescan
        add(rescanBtn, "growx, wrap");

        // Row 6-7: crossfade + progress bar + status
        add(crossfadePanel, "spanx 2, growx, wrap");
        // The "h 22!" constraint fixes the bar height so that setString text changes do not resize
        // the layout.
        add(progressBar,    "spanx 2, growx, h 22!, wrap");
        add(statusLabel,    "spanx 2, growx");

        // All three handlers run on the event thread. Rescan and the per-row Scan start background
        // workers, while Add Folder and Add URL only edit the table and the preferences.
        addFolderBtn.addActionListener(e -> onAddFolder());
        addUrlBtn.addActionListener(e -> onAddUrl());
        rescanBtn.addActionListener(e -> onRescan());

        crossfadeCheck.addActionListener(e -> applyCrossfadeSettings());
        // A JTextField fires its action on Enter, so a typed fade time takes effect and is saved
        // only when Enter is pressed or the checkbox is toggled.
        crossfadeMsField.addActionListener(e -> applyCrossfadeSettings());

        // The buttons are registered under these string keys so that other code can locate them by
        // name.
        TourAnchors.register("media.addFolder", addFolderBtn);
        TourAnchors.register("media.rescan", rescanBtn);

        // Runs last, after every component exists, because it adds rows to the table and calls
        // applyCrossfadeSettings, which reads the checkbox and the text field.
        loadPreferences();
    }

    // -----------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------

    /** Callbacks run after every folder scan finishes. */
    private static final List<Runnable> SCAN_LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * A null listener is ignored. The copy-on-write list lets listeners be added or removed from
     * any thread while FolderScanWorker.done iterates it.
     */
    public static void addScanListener(Runnable r) { if (r != null) SCAN_LISTENERS.add(r); }
    public static void removeScanListener(Runnable r) { SCAN_LISTENERS.remove(r); }

    /** Number of registered local karaoke folders (neither filler nor URL). */
    public int karaokeFolderCount() {
        int n = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String path = (String) tableModel.getValueAt(i, 0);
            if (path == null) continue;
            if (path.startsWith("http://") || path.startsWith("https://")) continue;
            if (Boolean.TRUE.equals(tableModel.getValueAt(i, 1))) continue; // filler folder
            n++;
        }
        return n;
    }

    /** True while a scan is running (the Rescan button is disabled meanwhile). */
    public boolean isScanning() { return !rescanBtn.isEnabled(); }

    /**
     * The duplicate test here compares exact strings. addFolderToTableIfNew instead compares
     * normalized paths.
     */
    private void onAddFolder() {
        File f = NativeFileChooser.openFolder(this, "Select Media Folder", null);
        if (f == null) return;
        String path = f.getAbsolutePath();
        for (int i = 0; i < tableModel.getRowCount(); i++)            if (path.equals(tableModel.getValueAt(i, 0))) return;
        // New karaoke folder — add at Scan/Remove column positions
        tableModel.addRow(new Object[]{ path, Boolean.FALSE, null, "Scan", "Remove" });
        // Saved at once so the new folder survives a restart even if it is never scanned.
        savePreferences();
    }

    private void onAddUrl() {
        String url = JOptionPane.showInputDialog(this,
            "Enter stream URL (e.g. http://radio.example.com/stream):", "Add Filler URL", JOptionPane.PLAIN_MESSAGE);
        if (url == null || url.trim().isEmpty()) return;
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            JOptionPane.showMessageDialog(this,
                "URL must start with http:// or https://", "Invalid URL", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Check for duplicate
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (url.equalsIgnoreCase((String) tableModel.getValueAt(i, 0))) return;
        }
        // URL streams are always filler — no Scan needed
        tableModel.addRow(new Object[]{ url, Boolean.TRUE, null, "Scan", "Remove" });
        // The row is saved before the database call, so the URL stays listed even when the filler
        // database is absent.
        savePreferences();

        // Add to the filler database immediately
        if (Main.fp.dbm.fdb != null) {
            // The stream is added to the filler database directly, because URL rows are skipped by
            // every scan path.
            Main.fp.dbm.fdb.addUrl(url);
        }
    }

    /** Applies the current crossfade checkbox and fade-time settings to the player. */
    public void applyCrossfadeSettingsToPlayer() {
        applyCrossfadeSettings();
    }

    /** Live current value of the fade-time text box. */
    public String getCrossfadeMsText() { return crossfadeMsField.getText(); }

    /**
     * With no filler player the method returns before saving anything. A fade time that is not an
     * integer skips only the fade-time updates, while the enabled flag is still applied and the
     * preferences are still written.
     */
    private void applyCrossfadeSettings() {
        if (Main.fillerPlayer == null) return;
        Main.fillerPlayer.setCrossfadeEnabled(crossfadeCheck.isSelected());
        try {
            int ms = Integer.parseInt(crossfadeMsField.getText().trim());
            Main.fillerPlayer.setFadeMs(ms);
            // The same millisecond value is mirrored into the smart crossfade when it exists, so
            // both fades use one duration.
            if (Main.mpg != null)
                Main.mpg.smartCrossfade.setFadeDurationMs(ms);
        } catch (NumberFormatException e) {
        }
        savePreferences();
    }

    /**
     * Splits the table into filler and karaoke folder lists and skips URL rows. Only karaoke rows
     * are keyed in folderRowMap, by normalized path, so the worker can drive their progress cells.
     */
    private void onRescan() {
        List<String> karaokeToScan = new ArrayList<>();
        List<String> fillerToScan  = new ArrayList<>();
        Map<String, Integer> folderRowMap = new HashMap<>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Boolean isFiller = (Boolean) tableModel.getValueAt(i, 1);
            String  path     = (String)  tableModel.getValueAt(i, 0);
            if (path.startsWith("http://") || path.startsWith("https://")) continue; // URL streams — skip
            if (Boolean.TRUE.equals(isFiller)) fillerToScan.add(path);
            else { karaokeToScan.add(path); folderRowMap.put(normPath(path), i); }
        }
        // The message appears only when the table holds no local folders at all. URL-only tables
        // land here too.
        if (karaokeToScan.isEmpty() && fillerToScan.isEmpty()) {
            Dialogs.info(this, "No folders in the media library to scan.", "Nothing to Scan");
            return;
        }

        // Step 1: Filler scan (if any filler folders registered)
        if (!fillerToScan.isEmpty() && Main.fp.dbm.fdb != null) {
            // The filler scan takes over from here and starts the karaoke scan itself when it
            // finishes. If the filler database is missing, the filler folders are skipped and
            // control falls through to the karaoke scan.
            startFillerScan(fillerToScan, karaokeToScan, folderRowMap);
            return;
        }

        // No filler folders — go straight to karaoke scan
        if (karaokeToScan.isEmpty()) {
            // Reached when only filler folders exist but the filler database is missing. Nothing
            // is scanned and no message is shown.
            return;
        }
        startKaraokeScan(karaokeToScan, folderRowMap);
    }

    /**
     * Launch a fast filler scan on a background thread, then chain into
     * {@link #startKaraokeScan} when it completes. Runs automatically as
     * part of onRescan() — no user action required.
     */
    private void startFillerScan(List<String> fillerToScan, List<String> karaokeToScan,
                                  Map<String, Integer> folderRowMap) {
        // The controls stay disabled through the chained karaoke scan. They are enabled again
        // either in this worker's done, when there is no karaoke work, or in
        // FolderScanWorker.done.
        rescanBtn.setEnabled(false); deepScanCheck.setEnabled(false);
        addFolderBtn.setEnabled(false); addUrlBtn.setEnabled(false);
        progressBar.setValue(0);
        progressBar.setIndeterminate(true);
        progressBar.setString("Scanning filler...");
        statusLabel.setText("Scanning filler folders...");

        // doInBackground runs off the event thread and reports folder names through publish.
        // process and done run on the event thread, so they may update the labels.
        new SwingWorker<Integer, String>() {
            @Override protected Integer doInBackground() {
                int added = 0;
                for (String folder : fillerToScan) {
                    publish("Filler: " + new File(folder).getName());
                    // Each folder is wrapped separately, so a failing folder is logged and the
                    // remaining folders are still added.
                    try { added += Main.fp.dbm.fdb.addFilesFromFolder(folder); }
                    catch (Throwable t) {
                        System.err.println("[MediaScan] filler folder failed: " + folder + " -- " + t);
                    }
                }
                return added;
            }

            @Override protected void process(List<String> chunks) {
                // Publishes can be merged into one chunk list, so only the newest folder name is
                // shown.
                statusLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override protected void done() {
                int added = 0;
                // If get() fails, the count stays 0, and that 0 is what the summary will report.
                try { added = get(); } catch (Throwable t) { System.err.println("[MediaScan] filler scan: " + t); }
                lastFillerAdded = added;

                progressBar.setIndeterminate(false);
                progressBar.setString("");
                statusLabel.setText("Filler: " + added + " file(s) added.");
                // The filler list view is refreshed before any karaoke scanning begins.
                if (Main.fp != null) Main.fp.updateFillerPane();

                // Chain to karaoke scan
                if (!karaokeToScan.isEmpty()) {
                    // lastFillerAdded was set just above, so the karaoke summary can include this
                    // filler count.
                    startKaraokeScan(karaokeToScan, folderRowMap);
                } else {
                    // No karaoke folders — scan complete
                    rescanBtn.setEnabled(true); deepScanCheck.setEnabled(true);
                    addFolderBtn.setEnabled(true); addUrlBtn.setEnabled(true);
                    // When no karaoke folders exist and nothing was added, the scan ends silently,
                    // with only the status line updated.
                    if (added > 0) {
                        Dialogs.info(MediaConfigPane.this, added + " filler track(s) added\n0 song(s) added to karaoke library", "Rescan Complete");
                    }
                }
            }
        }.execute();
    }

    // -----------------------------------------------------------------------
    // Scan worker
    // -----------------------------------------------------------------------

    private void startKaraokeScan(List<String> karaokeToScan, Map<String, Integer> folderRowMap) {
        // The same control lock as the filler phase. Calling it again while already disabled has
        // no further effect.
        rescanBtn.setEnabled(false); deepScanCheck.setEnabled(false);
        addFolderBtn.setEnabled(false); addUrlBtn.setEnabled(false);
        progressBar.setValue(0);
        progressBar.setString("Scanning...");
        statusLabel.setText("Collecting files...");
        // Every karaoke row starts at 0% so its bar appears at once, before the worker has
        // collected any files.
        for (Integer row : folderRowMap.values())            tableModel.setValueAt(0, row, 2);
        // The Deep Scan state is captured now. Toggling is impossible later anyway because the
        // checkbox is disabled.
        new FolderScanWorker(karaokeToScan, deepScanCheck.isSelected(), folderRowMap).execute();
    }

    /**
     * Scans whole folders into the media database. The counters are written in doInBackground and
     * read in done, which runs after the background work has finished.
     */
    private class FolderScanWorker extends SwingWorker<String, String> {
        private final List<String>         folders;
        private final boolean              deepScan;
        private final Map<String, Integer> folderRowMap;
        /**
         * The removed field is filled by the cleanup pass, and total is the number of candidate
         * files collected before inserting.
         */
        private int        added, duplicates, invalid, removed, total;
        private final List<String[]> invalidEntries = new ArrayList<>();
        // Per-folder progress: rowIndex → {done, total}
        private Map<Integer, int[]> rowCounts;
        /**
         * Tracks whether beginBatch ran without a matching endBatch, so done can close the batch
         * after a failure.
         */
        private boolean batchOpen;

        FolderScanWorker(List<String> folders, boolean deepScan, Map<String, Integer> folderRowMap) {
            this.folders = folders; this.deepScan = deepScan; this.folderRowMap = folderRowMap;
        }

        /** Returns the table row index of the first registered folder that contains this file. */
        private Integer rowForFile(File f) {
            String filePath = normPath(f.getParent());
            for (Map.Entry<String, Integer> entry : folderRowMap.entrySet()) {
                if (filePath.equals(entry.getKey()) || filePath.startsWith(entry.getKey() + File.separator) || filePath.startsWith(entry.getKey() + "/")) {
                    return entry.getValue();
                }
            }
            return null;
        }

        /**
         * The order is: collect all files, open a batch, insert each file, close the batch, delete
         * songs whose files are missing under the scanned folders, then vacuum. The progress bar
         * reaches 99 before cleanup, and done sets it to 100.
         */
        @Override protected String doInBackground() {
            // Pre-collect files per folder so we know per-row totals
            Map<Integer, List<File>> perRow = new LinkedHashMap<>();
            // Files from every folder go into one list, so the overall percent covers the whole
            // scan and not one folder at a time.
            List<File> candidates = new ArrayList<>();
            for (String folder : folders) {
                List<File> folderFiles = new ArrayList<>();
                collectFiles(new File(folder), folderFiles);
                // A folder without a map entry is still scanned but gets no per-row progress.
                Integer row = folderRowMap.get(normPath(folder));
                if (row != null) perRow.put(row, folderFiles);
                candidates.addAll(folderFiles);
            }
            // The total is fixed before inserting starts. If it is 0 the loop below never runs, so
            // the division by total is never reached.
            total = candidates.size();

            // Register per-row counts for progress bar updates
            rowCounts = new HashMap<>();
            // Each row starts at {0, fileCount}. A folder whose files also appear under another
            // keyed folder can be counted by either row, depending on rowForFile.
            for (Map.Entry<Integer, List<File>> e : perRow.entrySet()) {
                rowCounts.put(e.getKey(), new int[]{ 0, e.getValue().size() });
            }

            // beginBatch and endBatch bracket the whole insert loop. If scanSingleFile throws,
            // done() ends the batch instead.
            setProgress(0);
            // The title-format setting is read once, so every file in this scan is parsed the same
            // way.
            int songTitleType = DatabaseConfigPane.SONG_TITLE_TYPE;
            Hash hash = new Hash();

            // Batch mode for the bulk inserts
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                // All inserts below share one batch. If an insert throws, batchOpen stays true and
                // done ends the batch.
                Main.fp.dbm.mdb.beginBatch();
                batchOpen = true;
            }

            // Cancellation is checked before each file. Files already inserted stay in the
            // database.
            for (int j = 0; j < candidates.size() && !isCancelled(); j++) {
                File f = candidates.get(j);
                // Update status label with the file currently being scanned
                publish(f.getAbsolutePath());

                // Update overall progress (integer percent)
                int pct = (int) ((j + 1) * 100L / total);
                // Example: 3 files give 33, 66 and 100 after each file. The product is computed as
                // a long so large file counts cannot overflow.
                setProgress(Math.min(pct, 100));

                // Update per-folder progress bar (integer percent)
                Integer fileRow = rowForFile(f);
                // Example: a folder with 4 files reaches 25, 50, 75 and 100. When the recorded
                // total is 0 the percent is 100.
                if (fileRow != null && rowCounts.containsKey(fileRow)) {
                    int[] rc = rowCounts.get(fileRow);
                    rc[0]++;
                    int rowPct = rc[1] > 0 ? (int) (rc[0] * 100L / rc[1]) : 100;
                    final int r = fileRow, p = Math.min(rowPct, 100);
                    // The table model must be changed on the event thread, so the row and percent
                    // are copied into final locals and queued.
                    SwingUtilities.invokeLater(() -> tableModel.setValueAt(p, r, 2));
                }

                // Returns a one-file delta of {added, duplicates, invalid}, and reasons for
                // invalid files are appended to invalidEntries.
                int[] counts = scanSingleFile(f, deepScan, songTitleType, hash, invalidEntries);
                added += counts[0]; duplicates += counts[1]; invalid += counts[2];
            }

            // End batch mode
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                // Closed before the cleanup pass, so the deletions below run outside the batch.
                Main.fp.dbm.mdb.endBatch();
                batchOpen = false;
            }

            // Remove songs from DB whose source files no longer exist on disk
            publish("Checking for removed files...");
            // 99 keeps the bar below complete during cleanup. done later sets 100.
            setProgress(99);
            // Only songs whose stored folder is one of the scanned folders, or lies under one, are
            // checked. Songs from other library folders are never deleted here.
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                // The whole song list is read once and then matched against the normalized scanned
                // folders.
                java.util.ArrayList<Song> allSongs = Main.fp.dbm.mdb.getSongDatabase();
                int removed = 0;
                // Normalize folder path for comparison (mixed slashes are common)
                List<String> normFolders = new ArrayList<>();
                for (String folder : folders) normFolders.add(normPath(folder));
                for (Song s : allSongs) {
                    String songPath = s.getSongPath();
                    if (songPath == null) continue;
                    String normSongPath = normPath(songPath);
                    boolean inScope = false;
                    for (String nf : normFolders) {
                        if (normSongPath.equals(nf) || normSongPath.startsWith(nf + File.separator) || normSongPath.startsWith(nf + "/")) {
                            inScope = true;
                            break;
                        }
                    }
                    if (!inScope) continue;
                    // The file on disk is rebuilt from the stored folder and file name, the same
                    // two values scanSingleFile stored.
                    java.io.File songFile = new java.io.File(songPath + File.separator + s.getSongFilename());
                    if (!songFile.exists()) {
                        // Songs are removed by their stored hash, which scanSingleFile derives
                        // from the path and file name.
                        Main.fp.dbm.mdb.removeSongEntry(s.getSongHash());
                        removed++;
                        System.out.println("MediaScan: removed missing file: " + songFile);
                    }
                }
                // The local count shadows the field, so it is copied into the field here for done
                // to report.
                this.removed = removed;
                if (removed > 0) {
                    System.out.println("MediaScan: removed " + removed + " missing song(s) from library.");
                } else {
                    // Diagnostic: show what was checked so we can understand why nothing was removed
                    System.out.println("MediaScan cleanup: 0 songs removed. In-scope songs checked:");
                    // Prints every in-scope song with EXISTS or MISSING, using the same scope test
                    // as the removal loop.
                    for (Song s : allSongs) {
                        String sp = normPath(s.getSongPath());
                        for (String nf : normFolders) {
                            if (sp.equals(nf) || sp.startsWith(nf + File.separator) || sp.startsWith(nf + "/")) {
                                java.io.File chk = new java.io.File(s.getSongPath() + File.separator + s.getSongFilename());
                                System.out.println("  [" + (chk.exists() ? "EXISTS" : "MISSING") + "] " + chk);
                                break;
                            }
                        }
                    }
                }
            }

            // Reclaim free pages in the DB file after bulk deletions
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                publish("Compacting database...");
                // Runs after the deletions so that freed pages can be reclaimed.
                Main.fp.dbm.mdb.vacuum();
            }

            return "done";
        }

        /**
         * Shows the newest published message. getProgress may trail the published message by a
         * little, since the two are delivered separately.
         */
        @Override protected void process(List<String> chunks) {
            // chunks contain status messages (file paths, or "Checking…" strings)
            String last = chunks.get(chunks.size() - 1);
            statusLabel.setText(last);

            // Overall progress
            int pct = getProgress();
            progressBar.setValue(pct);
            // Example: progress 50 with 7 files shows round(3.5) = 4, as "4 / 7 — path".
            if (total > 0) {
                // We're in the file-scan phase
                int current = Math.round(pct * total / 100f);
                progressBar.setString(String.format("%d / %d — %s", current, total, last));
            } else {
                // No files were collected
                progressBar.setString("Checking for removed files...");
            }

            // Per-folder progress bars are updated in doInBackground() via invokeLater, not here.
        }

        /**
         * get() rethrows any exception from doInBackground. The cause is unwrapped so that the
         * status line and the dialog show the real error.
         */
        @Override protected void done() {
            Throwable failure = null;
            try { get(); } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                failure = ex.getCause() != null ? ex.getCause() : ex;
                System.err.println("[MediaScan] folder scan failed: " + failure);
                // Ends a batch that was left open by a failed insert, so the database is not left
                // in batch mode.
                if (batchOpen && Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                    try { Main.fp.dbm.mdb.endBatch(); batchOpen = false; } catch (Throwable t) {
                        System.err.println("[MediaScan] end batch: " + t);
                    }
                }
            }
            // Clear all per-folder progress bars
            for (Integer row : folderRowMap.values())
                if (row < tableModel.getRowCount()) tableModel.setValueAt(null, row, 2);

            // Set to 100 on both success and failure. The label text shows which of the two
            // happened.
            progressBar.setValue(100);
            progressBar.setString(failure != null ? "Failed" : "Complete");
            statusLabel.setText(failure != null ? "Scan failed: " + failure : String.format(
                "Done. Added: %d  |  Removed: %d  |  Duplicates: %d  |  Invalid: %d",
                added, removed, duplicates, invalid));
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                // Runs after every scan, including failed ones, once the database is available.
                Main.fp.dbm.mdb.createExternalDatabase();
            }
            // Refresh the song library tab
            if (Main.fp != null) Main.fp.updateFilelistPane();
            // Sync the catalog on a background thread
            if (Main.cloudSync != null) {
                // Runs the catalog sync on its own named thread so the event thread is not
                // blocked. A failure is only logged.
                new Thread(() -> {
                    try {
                        Main.cloudSync.syncCatalog();
                    } catch (Exception e) {
                        System.out.println("[MediaScan] Post-scan catalog sync failed: " + e.getMessage());
                        e.printStackTrace(System.out);
                    }
                }, "catalog-resync-post-scan").start();
            }
            // The filler count comes from the last filler phase. It is 0 if no filler scan has run
            // in this session.
            String summary =
                added + " song(s) added to karaoke library\n" +
                removed + " missing file(s) removed from library\n" +
                duplicates + " duplicate(s) skipped\n" +
                invalid + " invalid file(s) ignored\n" +
                lastFillerAdded + " filler track(s) added";
            if (failure != null) {
                JOptionPane.showMessageDialog(MediaConfigPane.this, "Scan failed:\n" + failure,
                    "Rescan Failed", JOptionPane.ERROR_MESSAGE);
            } else if (invalidEntries.isEmpty()) {
                Dialogs.info(MediaConfigPane.this, summary, "Rescan Complete");
            } else {
                Object[] buttons = {"View Bad Media List...", "OK"};
                // Index 0 is the "View Bad Media List..." button. Closing the dialog or pressing
                // OK leaves the list unopened.
                int choice = Dialogs.option(MediaConfigPane.this, summary, "Rescan Complete", buttons, buttons[1]);
                if (choice == 0) showInvalidMediaDialog(invalidEntries);
            }
            rescanBtn.setEnabled(true); deepScanCheck.setEnabled(true);
            addFolderBtn.setEnabled(true); addUrlBtn.setEnabled(true);
            // Notify registered post-scan hooks.
            // Fires even when scan was cancelled or errored.
            for (Runnable r : SCAN_LISTENERS) {
                // Each listener runs in its own try, so one that throws does not stop the rest.
                try { r.run(); } catch (Throwable t) {
                    System.err.println("[MediaScan] scan listener: " + t);
                }
            }
        }

        /**
         * Walks subfolders depth first. listFiles returns null when a folder cannot be read, and
         * that folder is then skipped. Files are kept when they end in .zip, .mp3, .wav or .ogg,
         * carry a plugin-handled extension, or end in a video extension.
         */
        private void collectFiles(File dir, List<File> out) {
            if (dir == null || !dir.isDirectory()) return;
            File[] children = dir.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (child.isDirectory()) collectFiles(child, out);
                else {
                    String name = child.getName().toLowerCase();
                    if (name.endsWith(".zip") || name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".ogg") || PluginLoader.isPluginSourceExtension(child)) 
                    { out.add(child); continue; }
                    for (String ve : VIDEO_EXT) if (name.endsWith(ve)) { out.add(child); break; }
                }
            }
        }

    }

    /**
     * Scan one file and add it to the song database.
     * invalidOut (may be null) collects {filepath, reason} pairs for failed files.
     * @return int[]{added, duplicates, invalid} delta for this one file
     */
    private int[] scanSingleFile(File f, boolean deepScan, int songTitleType, Hash hash,
                                 List<String[]> invalidOut) {
        // Video, plugin and .zip files go straight to metadata parsing. Audio files need a sibling
        // .cdg or .CDG file. Any other extension is invalid.
        int added = 0, duplicates = 0, invalid = 0;
        String nextRecord = f.getAbsolutePath();
        // The extension is the file name from its last dot, lowercased. It is compared against
        // the entries of the extension lists.
        String extension  = f.getName().lastIndexOf('.') >= 0
            ? f.getName().substring(f.getName().lastIndexOf('.')).toLowerCase() : "";

        // valid turns false for a missing .cdg or an unsupported extension, and the method then
        // returns before any database work.
        boolean valid = true;
        boolean isVideo = false;
        for (String ve : VIDEO_EXT) if (extension.equals(ve)) { isVideo = true; break; }
        boolean isPluginSource = PluginLoader.isPluginSourceExtension(f);
        if (isVideo || isPluginSource) {
            // Video and plugin-handled files — skip cdg check
        } else if (extension.equals(".mp3") || extension.equals(".wav") || extension.equals(".ogg")) {
            // Cutting four characters works because all three audio extensions are four characters
            // long. Example: "C:\K\Song.mp3" looks for "C:\K\Song.cdg" and then "C:\K\Song.CDG".
            File cdg = new File(nextRecord.substring(0, nextRecord.length() - 4) + ".cdg");
            if (!cdg.exists()) {
                File CDG = new File(nextRecord.substring(0, nextRecord.length() - 4) + ".CDG");
                if (!CDG.exists()) { invalid++; valid = false;
                    if (invalidOut != null) invalidOut.add(new String[]{nextRecord, "Missing matching .cdg lyrics file"}); }
            }
        } else if (!extension.equals(".zip")) {
            // Only .zip is accepted without a check. Example: "notes.txt" is recorded as
            // "Unsupported file type (.txt)".
            invalid++; valid = false;
            if (invalidOut != null) invalidOut.add(new String[]{nextRecord, "Unsupported file type (" + extension + ")"});
        }

        // Invalid files add nothing to the database and report {0, 0, 1}.
        if (!valid) return new int[]{ added, duplicates, invalid };

        String filename = f.getName(), path = f.getParent();
        // The literal "NULL" marks any field that the chosen title format does not fill.
        String cdid = "NULL", track = "NULL", artist = "NULL", title = "NULL";
        String trim = filename;

        // Types up to 6 split the file name on dashes. Types 1–2 also take the disc id from the
        // parent folder, types 3–4 take it from the text before the first dash, and types 2, 4 and
        // 6 swap artist and title at the end.
        if (songTitleType <= 6) {
            if (songTitleType == 1 || songTitleType == 2) cdid = (f.getParentFile() != null) ? f.getParentFile().getName() : "NULL";
            else if (songTitleType == 3 || songTitleType == 4) {
                // The id is taken only when the dash sits past index 1. Example for type 3:
                // "SC1234-05-Artist-Title.mp3" gives the id "SC1234" and leaves
                // "05-Artist-Title.mp3".
                int dash = trim.indexOf("-");
                if (dash > 1) { cdid = trim.substring(0, dash).trim(); trim = trim.substring(dash + 1).trim(); }
            }
            if (songTitleType >= 1 && songTitleType <= 4) {
                int dash = trim.indexOf("-");
                // Continuing that example, the track is "05", the id becomes "SC1234 - 05" and
                // "Artist-Title.mp3" remains.
                if (dash >= 0) { track = trim.substring(0, dash).trim(); cdid += " - " + track; trim = trim.substring(dash + 1); }
            }
            int dash = trim.indexOf("-");
            // With no dash, or one at index 0, the artist stays "NULL" and the title is the rest
            // without its extension. Otherwise "Artist-Title.mp3" gives the artist "Artist" and
            // the title "Title".
            if (dash < 1) { artist = "NULL"; title = trim.contains(".") ? trim.substring(0, trim.lastIndexOf(".")).trim() : trim.trim(); }
            else {
                artist = trim.substring(0, dash).trim(); trim = trim.substring(dash + 1);
                int dot = trim.lastIndexOf(".");
                title = dot > 0 ? trim.substring(0, dot).trim() : trim.trim();
            }
            // The swap covers names written with the title before the artist.
            if (songTitleType == 2 || songTitleType == 4 || songTitleType == 6) { String tmp = artist; artist = title; title = tmp; }
        } else {
            // Types above 6 match regular expressions against the file name without its extension.
            String base = filename;
            int dotB = base.lastIndexOf('.'); if (dotB > 0) base = base.substring(0, dotB);
            if (songTitleType == 7 || songTitleType == 8) {
                // Example: "12 - Artist - Title" gives the track and id "12". Type 7 takes the
                // artist then the title, and type 8 takes the title then the artist. When the
                // pattern fails to match, the whole base name becomes the title.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) {
                    track = m.group(1).trim(); cdid = track;
                    if (songTitleType == 7) { artist = m.group(2).trim(); title = m.group(3).trim(); }
                    else { title = m.group(2).trim(); artist = m.group(3).trim(); }
                } else title = base;
            } else if (songTitleType == 11) {
                // Type 11 takes the artist from a parent folder named like "Artist - Album" and
                // reads the track and title from a file like "07 - Title".
                String folder = (f.getParentFile() != null) ? f.getParentFile().getName() : "";
                java.util.regex.Matcher fm = java.util.regex.Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(folder);
                if (fm.matches()) { artist = fm.group(1).trim(); }
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) { track = m.group(1).trim(); cdid = track; title = m.group(2).trim(); }
                else title = base;
            } else {
                // Every other type above 6 is handled here. Example: "Artist - Title [SC8125 -
                // 03]" gives the id "SC8125 - 03" and the track "03". Type 9 reads the first part
                // as the artist, and the other types read it as the title.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                    "^(.+?)\\s*-\\s*(.+?)\\s*[\\(\\[]\\s*(.+?)\\s*-\\s*(\\d+)\\s*[\\)\\]]\\s*$").matcher(base);
                if (m.matches()) {
                    cdid = m.group(3).trim(); track = m.group(4).trim(); cdid += " - " + track;
                    if (songTitleType == 9) { artist = m.group(1).trim(); title = m.group(2).trim(); }
                    else { title = m.group(1).trim(); artist = m.group(2).trim(); }
                } else {
                    // Without a bracketed id, one dash still splits the artist and title in the
                    // same order. With no dash, the whole base name is the title.
                    java.util.regex.Matcher m2 = java.util.regex.Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(base);
                    if (m2.matches()) {
                        if (songTitleType == 9) { artist = m2.group(1).trim(); title = m2.group(2).trim(); }
                        else { title = m2.group(1).trim(); artist = m2.group(2).trim(); }
                    } else title = base;
                }
            }
        }

        // The song keeps the parent folder and the bare file name separately. FolderScanWorker's
        // cleanup joins them again to check the file exists.
        Song song = new Song();
        song.setArtistName(artist); song.setSongTitle(title); song.setSongFilename(filename);
        song.setSongPath(path); song.setCDID(cdid);
        // The hash input is the folder and the file name joined with no separator. It is set to an
        // empty string if hashing throws.
        try { song.setSongHash(Hash.SHA1(path + filename)); } catch (Exception ex) { song.setSongHash(""); }

        int len = 0;
        // The length is probed only in deep scans. A negative result becomes 0, and a quick scan
        // always stores 0.
        if (deepScan && Main.fp != null) {
            len = Main.fp.getSongLength(song);
            if (len < 0) len = 0;
        }
        song.setSongLength(len);

        // addSongEntry returning false counts as a duplicate. Without a media database the file
        // counts as invalid, with a reason.
        if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
            boolean ok = Main.fp.dbm.mdb.addSongEntry(song);
            if (ok) added++; else duplicates++;
        } else {
            invalid++;
            if (invalidOut != null) invalidOut.add(new String[]{nextRecord, "Media database unavailable"});
        }
        return new int[]{ added, duplicates, invalid };
    }

    // -----------------------------------------------------------------------
    // External file/folder add (menu-bar entry points)
    // -----------------------------------------------------------------------

    /**
     * Opens a native folder-chooser.
     * If the selected folder isn't already in the list, it's added to the
     * table; the preferences are saved either way.  Karaoke folders are
     * scanned in the background; filler folders are added to the filler list.
     *
     * @param parentForDialog the JFrame (or other Component) to parent the dialog from
     * @param isFiller        true → treat as filler folder; false → treat as karaoke
     */
    public void promptAddFolder(Component parentForDialog, boolean isFiller) {
        // The dialog title follows the filler flag. A cancelled chooser returns null, and nothing
        // changes.
        File f = NativeFileChooser.openFolder(parentForDialog,
                                              isFiller ? "Add Filler Folder" : "Add Karaoke Folder",
                                              null);
        if (f == null) return;
        String path = f.getAbsolutePath();

        // Add to table if not already present; always save to prefs
        int row = addFolderToTableIfNew(path, isFiller);
        // Saved whether or not the row was new, so the preferences always match the table.
        savePreferences();

        if (isFiller) {
            // Filler folders are added at once on the calling thread, with no progress display.
            scanFillerFolderFast(path);
        } else {
            // Karaoke folders get a one-row scan, which is always quick (no deep scan). This path
            // leaves the controls enabled, but done still re-enables them and runs the listeners.
            List<String> folders = java.util.Collections.singletonList(path);
            Map<String, Integer> folderRowMap = new HashMap<>();
            folderRowMap.put(normPath(path), row);
            new FolderScanWorker(folders, false, folderRowMap).execute();
        }
    }

    /**
     * Opens a native multi-select file-chooser.  Selected files are scanned
     * and immediately added to the appropriate filler or karaoke list.  The
     * parent directories of the selected files are registered in the config
     * table (so future rescans pick them up) but only the specific files are
     * imported.
     *
     * @param parentForDialog the JFrame (or other Component) to parent the dialog from
     * @param isFiller        true → filler; false → karaoke
     */
    public void promptAddFiles(Component parentForDialog, boolean isFiller) {
        // The chooser's result must be a list, since it is tested for emptiness directly. An empty
        // list means nothing was picked.
        List<File> selected = NativeFileChooser.openFiles(parentForDialog,
                                                          isFiller ? "Add Filler File(s)" : "Add Karaoke File(s)");
        if (selected.isEmpty()) return;

        // Register parent folders in config table so future rescans include them
        Set<String> parentFolders = new LinkedHashSet<>();
        // The LinkedHashSet drops repeated parent folders and keeps them in the order they were
        // picked.
        for (File f : selected) {
            File parent = f.getParentFile();
            if (parent != null) parentFolders.add(parent.getAbsolutePath());
        }
        // An existing row keeps its filler flag, even when the files are being added with the
        // other kind.
        for (String folder : parentFolders) addFolderToTableIfNew(folder, isFiller);
        savePreferences();

        if (isFiller) {
            // Only files that addFile accepts are counted. Without a filler database the count
            // stays 0.
            int added = 0;
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.fdb != null) {
                for (File f : selected) {
                    if (Main.fp.dbm.fdb.addFile(f.getAbsolutePath())) added++;
                }
            }
            final int finalAdded = added;
            // The refresh is queued so it runs on the event thread after this handler has
            // returned.
            SwingUtilities.invokeLater(() -> {
                if (Main.fp != null) Main.fp.updateFillerPane();
                statusLabel.setText("Filler: " + finalAdded + " file(s) added.");
            });
        } else {
            // Full metadata extraction for karaoke files
            new FileListScanWorker(selected, false).execute();
        }
    }

    /**
     * Adds {@code path} to the config table if not already present.
     * @param isFiller true → filler folder
     * @return the row index of the existing or newly added row
     */
    private int addFolderToTableIfNew(String path, boolean isFiller) {
        // Paths are compared after normPath, so "C:/Music/" and "c:\music" on Windows find the
        // same row. The index returned is the existing row's index or the new last row's.
        String norm = normPath(path);
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String existing = (String) tableModel.getValueAt(i, 0);
            if (existing != null && normPath(existing).equals(norm)) return i;
        }
        tableModel.addRow(new Object[]{ path, Boolean.valueOf(isFiller), null, "Scan", "Remove" });
        return tableModel.getRowCount() - 1;
    }

    /** Fastpath filler scan — adds file paths to fillerlist without metadata extraction. */
    private void scanFillerFolderFast(String folder) {
        // Runs on the calling thread and silently does nothing when the filler database is
        // unavailable.
        if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return;
        int added = Main.fp.dbm.fdb.addFilesFromFolder(folder);
        final int finalAdded = added;
        SwingUtilities.invokeLater(() -> {
            if (Main.fp != null) Main.fp.updateFillerPane();
            statusLabel.setText("Filler: " + finalAdded + " file(s) added.");
        });
    }

    /**
     * SwingWorker that scans a specific list of song files (not whole folders),
     * extracting full metadata and adding each to the song database.
     * Shows progress in statusLabel and refreshes the file list panel on completion.
     */
    private class FileListScanWorker extends SwingWorker<String, String> {
        /**
         * Unlike FolderScanWorker, it neither touches the buttons, the progress bar or row
         * progress, nor removes missing songs or vacuums.
         */
        private final List<File> files;
        private final boolean deepScan;
        private int added, duplicates, invalid;
        private final List<String[]> invalidEntries = new ArrayList<>();

        FileListScanWorker(List<File> files, boolean deepScan) {
            this.files = files; this.deepScan = deepScan;
        }

        @Override protected String doInBackground() {
            // Math.max keeps the divisor at least 1. With a total of 0 the loop does not run
            // anyway.
            int total = files.size();
            int songTitleType = DatabaseConfigPane.SONG_TITLE_TYPE;
            Hash hash = new Hash();

            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                // The batch covers this worker's inserts. It has no batchOpen flag like
                // FolderScanWorker's.
                Main.fp.dbm.mdb.beginBatch();
            }

            for (int j = 0; j < total && !isCancelled(); j++) {
                File f = files.get(j);
                publish(f.getAbsolutePath());
                setProgress(Math.min((j + 1) * 100 / Math.max(total, 1), 100));

                int[] counts = scanSingleFile(f, deepScan, songTitleType, hash, invalidEntries);
                added += counts[0]; duplicates += counts[1]; invalid += counts[2];
            }

            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                Main.fp.dbm.mdb.endBatch();
            }
            return "OK";
        }

        @Override protected void process(List<String> chunks) {
            // Shows only the newest file from each group of merged publishes.
            if (!chunks.isEmpty())
                statusLabel.setText("Adding: " + chunks.get(chunks.size() - 1));
        }

        @Override protected void done() {
            // The counts are read directly without calling get(), so the status line shows
            // whatever was counted.
            statusLabel.setText("Added " + added + " song(s), " + duplicates + " duplicate(s), " + invalid + " invalid.");
            // The library refresh is queued behind this done call.
            if (Main.fp != null) SwingUtilities.invokeLater(Main.fp::updateFilelistPane);
            if (!invalidEntries.isEmpty()) {
                Object[] buttons = {"View Bad Media List...", "OK"};
                // showOptionDialog returns the clicked index, or CLOSED_OPTION, which is -1, when
                // the window is closed. So only index 0 opens the list.
                int choice = javax.swing.JOptionPane.showOptionDialog(MediaConfigPane.this,
                    added + " song(s) added, " + duplicates + " duplicate(s), " + invalid + " invalid file(s) ignored.",
                    "Add Files Complete", javax.swing.JOptionPane.DEFAULT_OPTION,
                    javax.swing.JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[1]);
                if (choice == 0) showInvalidMediaDialog(invalidEntries);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Bad media results dialog
    // -----------------------------------------------------------------------

    private void showInvalidMediaDialog(List<String[]> entries) {
        // The results table is read-only and sortable by clicking a header.
        String[] columns = { "File Path", "Reason" };
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        for (String[] e : entries) model.addRow(e);

        JTable resultsTable = new JTable(model);
        resultsTable.setAutoCreateRowSorter(true);
        resultsTable.getColumnModel().getColumn(0).setPreferredWidth(500);
        resultsTable.getColumnModel().getColumn(1).setPreferredWidth(220);

        JLabel countLabel = new JLabel(entries.size() + " bad file(s)");
        JButton exportBtn  = new JButton("Export to CSV...");
        JButton closeBtn   = new JButton("Close");

        // Writes UTF-8 with a header line and every field quoted through csvField. A cancelled
        // save dialog writes nothing.
        exportBtn.addActionListener(e -> {
            File dest = NativeFileChooser.saveFile(this, "Export Bad Media List", "bad_media.csv",
                         NativeFileChooser.filter("CSV Files", "*.csv"));
            if (dest == null) return;
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"))) {
                out.println("File Path,Reason");
                for (String[] row : entries) out.println(csvField(row[0]) + "," + csvField(row[1]));
                countLabel.setText("Exported " + entries.size() + " row(s) to " + dest.getName());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Export failed: " + ex.getMessage(),
                    "Export Failed", JOptionPane.ERROR_MESSAGE);
            }
        });

        // The dialog is application-modal, so setVisible blocks the caller until Close disposes
        // it.
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
            "Bad Media", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        closeBtn.addActionListener(e -> dialog.dispose());

        JPanel bottom = new JPanel(new MigLayout("insets 8", "[]push[][]"));
        bottom.add(countLabel); bottom.add(exportBtn); bottom.add(closeBtn);

        dialog.setLayout(new java.awt.BorderLayout());
        dialog.add(new JScrollPane(resultsTable), java.awt.BorderLayout.CENTER);
        dialog.add(bottom, java.awt.BorderLayout.SOUTH);
        dialog.setSize(760, 480);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Wraps the value in quotes and doubles any inner quote. Example: He said "hi" becomes "He
     * said ""hi""", and null becomes "".
     */
    private static String csvField(String s) {
        return "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\"";
    }

    // -----------------------------------------------------------------------
    // Preferences
    // -----------------------------------------------------------------------

    public void savePreferences() {
        // Writes folderCount, then folder.i and filler.i for each row, plus the crossfade flag and
        // the trimmed fade-time text. The filler flag is stored through String.valueOf, as "true",
        // "false" or "null".
        try {
            File f = new File(PREFS_FILE);
            f.getParentFile().mkdirs();
            Properties p = new Properties();
            p.setProperty("folderCount", String.valueOf(tableModel.getRowCount()));
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                p.setProperty("folder." + i, (String)  tableModel.getValueAt(i, 0));
                p.setProperty("filler." + i, String.valueOf(tableModel.getValueAt(i, 1)));
            }
            p.setProperty("crossfadeEnabled", String.valueOf(crossfadeCheck.isSelected()));
            p.setProperty("crossfadeMs", crossfadeMsField.getText().trim());
            // Overwrites the whole file, so rows removed from the table disappear from it too.
            p.store(new FileOutputStream(f), "MediaConfigPane");
        } catch (IOException ex) { ex.printStackTrace(System.err); }
    }

    /**
     * Any failure, such as a missing file, is swallowed. The table then starts empty, the checkbox
     * stays unticked, the field keeps "300", and the player is not updated.
     */
    private void loadPreferences() {
        try {
            Properties p = new Properties();
            p.load(new FileInputStream(PREFS_FILE));
            int count = Integer.parseInt(p.getProperty("folderCount", "0"));
            for (int i = 0; i < count; i++) {
                String  folder = p.getProperty("folder." + i, "");
                boolean filler = Boolean.parseBoolean(p.getProperty("filler." + i, "false"));
                // Blank folder entries are skipped, so the next save renumbers the remaining rows
                // from 0.
                if (!folder.isEmpty()) tableModel.addRow(new Object[]{ folder, Boolean.valueOf(filler), null, "Scan", "Remove" });
            }
            // Crossfade settings
            boolean xfade = Boolean.parseBoolean(p.getProperty("crossfadeEnabled", "true"));
            crossfadeCheck.setSelected(xfade);
            crossfadeMsField.setText(p.getProperty("crossfadeMs", "300"));
            // Pushes the loaded settings to the player. It also saves again, which rewrites the
            // file just read.
            applyCrossfadeSettings();
        } catch (Exception e) { }
    }

    // -----------------------------------------------------------------------
    // Utility
    // -----------------------------------------------------------------------

    private void styleButton(JButton btn) {
        // The null background lets the look and feel choose the button colour.
        btn.setBackground(null); btn.setForeground(Color.BLACK);
        btn.setFocusPainted(false); btn.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }

    /**
     * Stores the manager handed in by the caller.
     */
    public void registerDatabaseManager(DatabaseManager dbm) { this.dbm = dbm; }

    /** Normalize a path for comparison: unify slashes, lowercase, strip trailing separator. */
    private static String normPath(String path) {
        // Example on Windows: "C:/Music/Karaoke\\" becomes "c:\music\karaoke". Lowercasing makes
        // every comparison ignore case, and the length check keeps a lone root separator.
        if (path == null) return "";
        String s = path.replace('/', File.separatorChar).replace('\\', File.separatorChar).toLowerCase();
        while (s.endsWith(File.separator) && s.length() > 1)
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Called at shutdown, so the table and crossfade settings are written one last time.
     */
    public void closeDown() { savePreferences(); }

    // -----------------------------------------------------------------------
    // Inner classes: progress bar renderer, button renderer/editor
    // -----------------------------------------------------------------------

    private static class ProgressBarRenderer implements TableCellRenderer {
        /**
         * One bar and one label are reused for every cell. An Integer draws as a percent bar, and
         * null or any other value draws as an empty white cell.
         */
        private final JProgressBar bar = new JProgressBar(0, 100);
        private final JLabel empty = new JLabel();
        ProgressBarRenderer() {
            bar.setStringPainted(true);
            bar.setFont(bar.getFont().deriveFont(Font.PLAIN, 10f));
            bar.setForeground(new Color(34, 136, 34));
            bar.setBackground(new Color(232, 232, 232));
            bar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            empty.setOpaque(true); empty.setBackground(Color.WHITE);
        }
        @Override public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            if (value instanceof Integer) {
                int pct = (Integer) value;
                bar.setValue(pct); bar.setString(pct + "%");
                return bar;
            }
            return empty;
        }
    }

    /**
     * Returns the same button for every cell and ignores the cell value, so the label never
     * changes.
     */
    private static class ButtonRenderer extends JButton implements TableCellRenderer {
        ButtonRenderer(String label) {
            setText(label); setOpaque(true);
            setFont(getFont().deriveFont(Font.PLAIN, 11f));
            setBackground(null); setForeground(Color.BLACK);
            setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }
        @Override public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            return this;
        }
    }

    /**
     * DefaultCellEditor needs a component, so a throwaway checkbox is passed, while the real
     * editor component is the button. getCellEditorValue returns "", which the table writes into
     * the cell when editing stops. The renderer ignores it.
     */
    private static class ButtonEditor extends DefaultCellEditor {
        private final JButton button;
        private final IntConsumer   action;
        private int currentRow;
        ButtonEditor(String label, IntConsumer action) {
            super(new JCheckBox());
            this.action = action;
            button = new JButton(label);
            button.setFont(button.getFont().deriveFont(Font.PLAIN, 11f));
            button.setBackground(null); button.setForeground(Color.BLACK);
            button.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            // Editing is stopped before the action runs, so the table has left edit mode before
            // the action may change or remove the row.
            button.addActionListener(e -> {
                fireEditingStopped();
                action.accept(currentRow);
            });
        }
        @Override public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int col) {
            // Records the row being edited, and that row is what the click passes to the action.
            currentRow = row; return button;
        }
        @Override public Object getCellEditorValue() { return ""; }
    }

    // -----------------------------------------------------------------------
    // Per-row scan and remove
    // -----------------------------------------------------------------------

    private void onScanSingleFolder(int row, String path, boolean isFiller) {
        // Filler folders are added on the event thread and reported in a dialog. Nothing happens
        // when the filler database is missing.
        if (isFiller) {
            if (Main.fp.dbm.fdb != null) {
                int added = Main.fp.dbm.fdb.addFilesFromFolder(path);
                SwingUtilities.invokeLater(() -> Main.fp.updateFillerPane());
                JOptionPane.showMessageDialog(this,
                    added + " filler track(s) added from:\n" + path,
                    "Scan Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Karaoke — use a FolderScanWorker for the background scan
            List<String> single = new ArrayList<>();
            single.add(path);
            Map<String, Integer> folderRowMap = new HashMap<>();
            folderRowMap.put(normPath(path), row);
            // The row's bar starts at 0% before the worker collects files.
            tableModel.setValueAt(0, row, 2);
            rescanBtn.setEnabled(false); deepScanCheck.setEnabled(false);
            addFolderBtn.setEnabled(false); addUrlBtn.setEnabled(false);
            progressBar.setValue(0);
            progressBar.setString("Scanning...");
            statusLabel.setText("Scanning " + path + "...");
            // Only this one folder is collected and scanned. Cleanup likewise removes only missing
            // songs under this folder.
            new FolderScanWorker(single, deepScanCheck.isSelected(), folderRowMap).execute();
        }
    }

    /**
     * The bounds check guards against the table changing between the click and this queued call.
     * Closing the dialog gives CLOSED_OPTION, not CANCEL_OPTION, so the row is still removed and
     * the library is left untouched.
     */
    private void onRemoveSingleRow(int row) {
        if (row < 0 || row >= tableModel.getRowCount()) return;
        String folder = (String) tableModel.getValueAt(row, 0);

        int answer = JOptionPane.showConfirmDialog(this,
            "Also remove all media library songs from this folder?\n\n" + folder,
            "Remove Library Entries?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.CANCEL_OPTION) return;

        // Remove from table regardless; only clear the library if YES was chosen
        tableModel.removeRow(row);
        savePreferences();

        if (answer == JOptionPane.YES_OPTION) {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) {
                JOptionPane.showMessageDialog(this,
                    "Could not access media database.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Returns how many karaoke songs were removed for this folder.
            int totalRemoved = Main.fp.dbm.mdb.removeSongsByFolder(folder);

            int fillerRemoved = 0;
            if (Main.fp.dbm.fdb != null) {
                // The filler removal count is worked out from the list size before and after.
                int before = Main.fp.dbm.fdb.size();
                Main.fp.dbm.fdb.removeByFolder(folder);
                fillerRemoved = before - Main.fp.dbm.fdb.size();
            }

            // Both views are refreshed because either database may have changed.
            SwingUtilities.invokeLater(() -> {
                Main.fp.updateFilelistPane();
                Main.fp.updateFillerPane();
            });

            String msg = totalRemoved + " karaoke song(s) removed from media library.";
            if (fillerRemoved > 0) msg += "\n" + fillerRemoved + " filler track(s) removed.";
            JOptionPane.showMessageDialog(this, msg, "Removal Complete", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}

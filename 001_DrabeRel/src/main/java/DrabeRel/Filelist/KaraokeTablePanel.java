package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.RunMode;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;

import com.cyvatix.plugin.LibraryTarget;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * The Karaoke tab of the library browser: the media-library song table — its
 * row model, sorter, song loading, and the song-row context menu
 * (enqueue / replace / bad-file actions).
 */
public class KaraokeTablePanel {
    private final JTable table;
    private final DefaultTableModel model;
    private final TableRowSorter<DefaultTableModel> sorter;
    private final DatabaseManager dbm;
    private final EnqueueEngine ee;
    private final PlaylistEngine pe;
    private final FilelistPane parent;

    /** Number of rows loaded into the table, used by the count label. */
    private int totalSongCount = 0;
    /** Songs still waiting to be indexed; 0 means nothing pending. Set via {@link #setIndexingRemaining}. */
    private int indexingRemaining = 0;
    /** Hashes of the external-source rows currently shown. Rebuilt on each table reload and
     *  replaced wholesale, so off-EDT reads see a consistent snapshot. */
    private volatile java.util.Set<String> sourceHashes = java.util.Collections.emptySet();
    /** Per-source song counts for the library count label, rebuilt by the loader. */
    private volatile java.util.Map<String, Integer> sourceCounts = java.util.Collections.emptyMap();

    /** True iff the model row is an external-source row. */
    public boolean isSourceRow(int modelRow) {
        if (modelRow < 0 || modelRow >= model.getRowCount()) return false;
        // Column 6 holds the song hash for both library and source rows; a null hash counts as not
        // a source row.
        Object h = model.getValueAt(modelRow, 6);
        return h != null && sourceHashes.contains(h.toString());
    }

    /** True iff any selected row is an external-source row. */
    boolean selectionHasSourceRow() {
        for (int vr : table.getSelectedRows())
            if (isSourceRow(table.convertRowIndexToModel(vr))) return true;
        return false;
    }

    /** Display names of the external sources currently shown in the library table. */
    public java.util.List<String> sourceNames() { return new java.util.ArrayList<>(sourceCounts.keySet()); }

    /** Repaints the library count label: the library's songs minus the source rows, a "+ N name"
     *  suffix per source, and the pending indexing count. No-op until the label exists. */
    private void refreshCountLabel() {
        if (parent.karaokeCountLabel == null) return;
        // Source rows share the model with library rows, so their count is subtracted to report
        // library songs only; e.g. 1,200 rows with 200 source hashes reads "1000 songs in
        // library".
        String base = (totalSongCount - sourceHashes.size()) + " songs in library";
        for (java.util.Map.Entry<String, Integer> e : sourceCounts.entrySet())
            base += " · + " + String.format("%,d", e.getValue()) + " " + e.getKey();
        if (indexingRemaining > 0) base += " · Indexing: " + indexingRemaining;
        parent.karaokeCountLabel.setText(base);
    }

    /** Sets the number of songs still being indexed and repaints the count label. */
    public void setIndexingRemaining(int remaining) { indexingRemaining = remaining; refreshCountLabel(); }

    KaraokeTablePanel(JTable table, DefaultTableModel model, TableRowSorter<DefaultTableModel> sorter,
                      DatabaseManager dbm, EnqueueEngine ee, PlaylistEngine pe, FilelistPane parent) {
        this.table = table;
        this.model = model;
        this.sorter = sorter;
        this.dbm = dbm;
        this.ee = ee;
        this.pe = pe;
        this.parent = parent;
        // Reload the library table whenever the song sources change.
        DrabeRel.Plugin.SongSources.addChangeListener(
                () -> SwingUtilities.invokeLater(this::updateFilelistPane));
    }

    /** Re-reads the song table from the database and the active song sources. */
    public void updateFilelistPane() {
        System.out.println("Updating File List Pane");
        // Rows (including external-source rows) are built off the EDT; done() publishes them.
        new SwingWorker<List<Object[]>, Void>() {
            // Built only on the worker thread and published in done(), so readers never see a
            // half-filled set or map.
            private final java.util.Set<String> newSourceHashes = new java.util.HashSet<>();
            private final java.util.Map<String, Integer> newSourceCounts = new java.util.LinkedHashMap<>();
            @Override
            protected List<Object[]> doInBackground() {
                ArrayList<Song> sl = dbm.mdb.getSongDatabase();
                int cols = model.getColumnCount();
                // Column 12 (BPM) exists only when the model has more than 12 columns; writing it
                // otherwise would overflow the row array.
                boolean bpmCol = cols > 12;
                List<Object[]> rows = new ArrayList<>(sl.size());
                for (Song s : sl) {
                    Object[] row = new Object[cols];
                    row[0] = s.getCDID();
                    row[1] = s.getArtistName();
                    row[2] = s.getSongTitle();
                    row[3] = s.getGenre();
                    row[4] = s.getSongFilename();
                    row[5] = s.getSongPath();
                    row[6] = s.getSongHash();                            // hidden Song Hash
                    row[7] = (s.getSongLength() > 0) ? parent.secsToMinSecs(s.getSongLength()) : "—";
                    row[8] = s.getDbID();                                // hidden DB ID (col 8)
                    row[9] = s.getTotalTimesQueued();
                    row[10] = s.getMarkedBad();
                    row[11] = s.getDateAdded();
                    // BPM as a whole number; null when the song has no BPM. Only tables with a BPM column.
                    if (bpmCol) row[12] = (s.getBpm() > 0) ? Integer.valueOf((int) Math.round(s.getBpm())) : null;
                    rows.add(row);
                }
                appendSourceRows(rows, cols);
                return rows;
            }
            /** Appends the active external-source songs. Skipped in DJ mode; a listing failure
             *  is logged and leaves the library without source rows. */
            private void appendSourceRows(List<Object[]> rows, int cols) {
                // In DJ mode the table holds library songs only, and the source hash set stays
                // empty.
                if (RunMode.isDj()) return;
                java.util.List<DrabeRel.Database.SourceSongStore.Row> src;
                try { src = DrabeRel.Plugin.SongSources.store().listActive(); }
                catch (Exception e) {
                    System.err.println("[Library] song sources not listed: " + e.getMessage());
                    return;
                }
                for (var r : src) {
                    Object[] row = new Object[cols];
                    row[0] = r.displayName;               // first column shows the source's display name
                    row[1] = r.artist;
                    row[2] = r.title;
                    // Styles come comma-separated without spaces and get a space after each comma,
                    // e.g. "rock,pop" shows as "rock, pop".
                    row[3] = r.styles == null ? "" : r.styles.replace(",", ", ");
                    row[4] = r.uri();                     // filename column holds the source URI
                    row[5] = "";                          // path column stays empty
                    row[6] = r.hash;                      // hidden Song Hash identity
                    row[7] = (r.lengthSeconds > 0) ? parent.secsToMinSecs(r.lengthSeconds) : "—";
                    // Source rows have no library DB id, so 0 stands in the DB ID column.
                    row[8] = 0;                           // hidden DB ID
                    row[9] = 0;                           // TIMES QUEUED
                    row[10] = false;                      // MARKED BAD
                    row[11] = null;                       // DATE ADDED
                    rows.add(row);
                    newSourceHashes.add(r.hash);
                    // Counts rows per display name, e.g. three rows from one source give 3 for
                    // that name.
                    newSourceCounts.merge(r.displayName, 1, Integer::sum);
                }
            }
            @Override
            protected void done() {
                List<Object[]> rows;
                // If loading failed, the table, hash set and counts keep their previous contents.
                try { rows = get(); } catch (Exception e) { e.printStackTrace(System.err); return; }
                // The hash set is swapped in before the rows, so isSourceRow sees the new hashes
                // as soon as the new rows exist.
                sourceHashes = java.util.Collections.unmodifiableSet(newSourceHashes);
                sourceCounts = java.util.Collections.unmodifiableMap(newSourceCounts);
                model.setRowCount(0);
                // Rows are appended straight to the backing vector, raising a single change event
                // instead of one per row.
                java.util.Vector<java.util.Vector> dataVector = model.getDataVector();
                for (Object[] row : rows) {
                    java.util.Vector<Object> v = new java.util.Vector<>(row.length);
                    for (Object o : row) v.add(o);
                    dataVector.add(v);
                }
                model.fireTableDataChanged();
                // Tells the pane that source rows were reloaded; it runs after the model change
                // has fired.
                parent.sourceSongsReloaded();
                if (rows.isEmpty()) {
                    totalSongCount = 0;
                    parent.showAddSongsMessage("You currently have no songs in your media library.\n" +
                            "Drag and Drop .ZIP's, MP3/CDG pairs, or video files (MP4, MKV) into the filelist pane");
                } else {
                    parent.hideAddSongsMessage();
                    totalSongCount = rows.size();
                }
                refreshCountLabel();
            }
        }.execute();
    }

    /** Marks a media-library song bad: persists the flag and sets the row's
     *  Marked Bad cell (model column 10). Source rows are ignored. */
    public void markFileBad(String songHash) {
        // Source rows have no database record to flag, so they are left alone.
        if (songHash != null && sourceHashes.contains(songHash)) return;
        dbm.mdb.markSongBad(songHash);
        int index = -1;
        for (int i = 0; i < model.getRowCount(); i++) {
            // Unlike the other lookups this one has no null check, so a row with a null hash would
            // throw here.
            if (model.getValueAt(i, 6).toString().equals(songHash)) { index = i; break; }
        }
        if (index > -1) setMarkedCell(index, true);
    }

    /** Updates the displayed length (model column 7) of the row with the given hash, if shown. */
    public void setSourceLength(String songHash, int seconds) {
        for (int i = 0; i < model.getRowCount(); i++) {
            Object h = model.getValueAt(i, 6);
            if (h != null && h.toString().equals(songHash)) {
                model.setValueAt(parent.secsToMinSecs(seconds), i, 7);
                return;
            }
        }
    }

    /** Sets the Marked Bad cell (model column 10) on the EDT, skipping rows that no longer exist. */
    private void setMarkedCell(int modelRow, boolean bad) {
        Runnable r = () -> {
            // The row count is checked again when the task runs, because a reload may have shrunk
            // the table since the index was found.
            if (modelRow < model.getRowCount()) model.setValueAt(bad, modelRow, 10);
        };
        // Runs at once on the EDT; from any other thread the update is queued, since Swing models
        // are not thread-safe.
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }

    /**
     * Unmarks a song in the media library by hash: clears the DB flag and resets this
     * table's Marked Bad cell.
     */
    public void markFileGood(String songHash) {
        dbm.mdb.markSongGood(songHash);
        for (int i = 0; i < model.getRowCount(); i++) {
            Object h = model.getValueAt(i, 6);
            if (h != null && h.toString().equals(songHash)) {
                setMarkedCell(i, false);
                break;
            }
        }
    }

    public MouseListener createPopupListener() {
        return new PopupListener();
    }

    /** Adds the plugin menu items for the selected Karaoke songs to the popup. */
    private void appendPluginItems() {
        parent.appendPluginMenuItems(parent.pop, LibraryTarget.KARAOKE, parent.selectedKaraokeSongs());
    }

    /** Adds the deck menu items to the popup; true if any were added. */
    private boolean prependDeckMenu() {
        return parent.appendDeckMenu(parent.pop, LibraryTarget.KARAOKE, parent.selectedKaraokeSongs()) > 0;
    }

    /** Enqueueing from the library is unavailable in DJ mode. */
    private static boolean enqueueIsDead() {
        return RunMode.isDj();
    }

    /**
     * Rebuilds the shared popMenuEnqueue from the current rotation each time the popup opens:
     * one item per singer (enqueues the selected song to that singer), a separator, and
     * "More options...". The singer is looked up by hash, falling back to enqueue by name.
     */
    private void buildEnqueueMenu() {
        // The submenu object is shared between popups, so old singer items are cleared before it
        // is rebuilt.
        parent.popMenuEnqueue.removeAll();
        if (parent.re != null) {
            List<RotationEntry> rl = parent.re.getSingerNamesList();
            if (!rl.isEmpty()) {
                // Sorts by singer name ignoring case, so "alice" is listed before "Bob".
                rl.sort((a, b) -> a.getSingerName().compareToIgnoreCase(b.getSingerName()));
                for (RotationEntry re_entry : rl) {
                    final RotationEntry entry = re_entry;
                    final JMenuItem singerItem = new JMenuItem(entry.getSingerName());
                    singerItem.addActionListener(ev -> {
                        // The song is looked up when the item is clicked, using the row selected
                        // at that moment and its column 6 hash; a null result means nothing is
                        // enqueued.
                        final Song song = DrabeRel.Plugin.SongSources.resolveSong(dbm.mdb,
                                (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 6),
                                false);
                        if (song == null) return;
                        final Msg msg;
                        // Singers are first looked up by hash; if no record is found, the singer
                        // name from the rotation is used instead.
                        final SingerDatabaseEntry sde = dbm.sdb.getUserByHash(entry.singerHash);
                        if (sde != null) {
                            msg = ee.enqueueSingerSong(sde, song, null, 0, 0, "KJ");
                        } else {
                            msg = ee.enqueueSingerSongByName(entry.getSingerName(), song.getSongHash(), 0, 0, "KJ");  // fallback when the singer isn't found by hash
                        }
                        // Failures are reported in a dialog; on success nothing is shown.
                        if (!msg.status) JOptionPane.showMessageDialog(parent.parentFrame, "Enqueue error: " + msg.message);
                    });
                    parent.popMenuEnqueue.add(singerItem);
                }
                parent.popMenuEnqueue.addSeparator();
            }
        }
        final JMenuItem moreItem = new JMenuItem("More options...");
        moreItem.addActionListener(ev -> parent.openPopAddNewEntry());
        parent.popMenuEnqueue.add(moreItem);
    }

    /**
     * Builds the "Replace Song in Playlist" submenu: one item per unplayed, non-filler playlist
     * entry, errored entries first. Each item replaces that exact entry (by entry hash) with the
     * selected song.
     */
    private JMenu buildReplaceMenu() {
        final JMenu menu = new JMenu("Replace Song in Playlist");
        // Without a playlist engine the submenu is still shown, but it is disabled.
        if (pe == null) { menu.setEnabled(false); return menu; }
        final java.util.List<PlaylistEntry> waiting = new java.util.ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            // Played entries and filler entries cannot be replaced, so they are left out.
            if (!e.played && !e.isFiller) waiting.add(e);
        }
        // Errored entries first.
        waiting.sort((a, b) -> Boolean.compare(b.error, a.error));
        for (PlaylistEntry e : waiting) {
            final String label = (e.error ? "\u26A0 NOT PLAYED: " : "")
                    + e.karaokeSingerName + " — "
                    + ((e.songArtist != null && !e.songArtist.isEmpty()) ? e.songArtist + " - " : "")
                    + e.songTitle;
            final JMenuItem item = new JMenuItem(label);
            // The entry hash is captured now and the song is resolved at click time; replaceSong
            // returning false means the entry was played or removed in the meantime.
            final String entryHash = e.entryHash;
            item.addActionListener(ev -> {
                final Song song = DrabeRel.Plugin.SongSources.resolveSong(dbm.mdb,
                        (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 6),
                        false);
                if (song == null) return;
                System.out.println("[Search] Replace Song in Playlist: " + label + " -> "
                        + song.getArtistName() + " - " + song.getSongTitle());
                if (!pe.replaceSong(entryHash, song))
                    JOptionPane.showMessageDialog(parent.parentFrame, "That entry has been played or removed meanwhile.");
            });
            menu.add(item);
        }
        if (waiting.isEmpty()) {
            final JMenuItem none = new JMenuItem("No songs waiting in the playlist");
            none.setEnabled(false);
            menu.add(none);
        }
        return menu;
    }

    /** Source-row check for the popup: an unselected clicked row is checked alone, otherwise
     *  the whole selection is checked. */
    private boolean selectionHasSourceRowAt(int viewRow) {
        // A right click on an unselected row acts on that row alone, because the popup then
        // selects just that row.
        if (!table.isRowSelected(viewRow))
            return isSourceRow(table.convertRowIndexToModel(viewRow));
        return selectionHasSourceRow();
    }

    /** Popup notice shown when several rows including a source row are selected. */
    static String sourceRowNotice(String sourceName) {
        return sourceName + " songs: queue them one at a time";
    }

    private class PopupListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            // Popup triggers fire on press on some platforms and on release on others, so both
            // events call this method and it returns unless the event is a trigger.
            if (!e.isPopupTrigger()) return;
            parent.p = e.getPoint();

            // The source-row check comes first, so a selection that includes any source row never
            // reaches the library-only actions such as bad-file and delete.
            if (table.rowAtPoint(parent.p) >= 0 && selectionHasSourceRowAt(table.rowAtPoint(parent.p))) {
                // Source rows: enqueue/replace for a single row, a notice for a multi-selection.
                int vr = table.rowAtPoint(parent.p);
                // Only selects the clicked row when it is not already selected, so a
                // multi-selection that includes it is kept.
                if (!table.isRowSelected(vr)) table.setRowSelectionInterval(vr, vr);   // menu acts on the clicked row
                parent.pop.removeAll();
                if (table.getSelectedRowCount() == 1) {
                    buildEnqueueMenu();
                    if (!enqueueIsDead()) {
                        parent.pop.add(parent.popMenuEnqueue);
                        parent.pop.add(buildReplaceMenu());
                    }
                } else {
                    // With several rows selected, the notice names the source shown in column 0 of
                    // the clicked row.
                    JMenuItem notice = new JMenuItem(sourceRowNotice(
                            String.valueOf(model.getValueAt(table.convertRowIndexToModel(vr), 0))));
                    notice.setEnabled(false);
                    parent.pop.add(notice);
                }
                parent.pop.addSeparator();
                parent.pop.add(DrabeRel.Utils.TableRowStyle.buildToggleMenuItem());
                parent.pop.show(e.getComponent(), e.getX(), e.getY());
            } else if (table.rowAtPoint(parent.p) >= 0 && table.getSelectedRowCount() == 1) {
                // Right click on a single row.
                parent.selectionModel.setSelectionInterval(table.rowAtPoint(parent.p),
                        table.rowAtPoint(parent.p));
                parent.pop.removeAll();
                if (prependDeckMenu()) parent.pop.addSeparator();
                // The enqueue menu is rebuilt even in DJ mode, but there it is not added to the
                // popup.
                buildEnqueueMenu();
                if (!enqueueIsDead()) {
                    parent.pop.add(parent.popMenuEnqueue);
                    parent.pop.add(buildReplaceMenu());
                }
                parent.pop.add(parent.popMenuExploreFolder);
                try {
                    // The Marked Bad cell picks the menu item: marked rows offer "unmark", all
                    // others offer "mark".
                    String markedBad = model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(parent.p)), 10).toString();
                    if ("true".equalsIgnoreCase(markedBad)) parent.pop.add(parent.popMenuUnmarkBadFile);
                    else parent.pop.add(parent.popMenuBadFile);
                } catch (Exception ex) {
                    // If the cell is missing or null, the row is treated as not marked.
                    parent.pop.add(parent.popMenuBadFile);
                }
                parent.pop.add(parent.popMenuDeleteSong);
                parent.pop.addSeparator();
                parent.pop.add(parent.popMenuRemoveAllBadFiles);
                parent.pop.addSeparator();
                parent.pop.add(DrabeRel.Utils.TableRowStyle.buildToggleMenuItem());
                appendPluginItems();
                parent.pop.show(e.getComponent(), e.getX(), e.getY());
            } else if (table.rowAtPoint(parent.p) >= 0 && table.getSelectedRowCount() > 1) {
                // Right click with multiple rows selected.
                parent.pop.removeAll();
                if (prependDeckMenu()) parent.pop.addSeparator();
                parent.pop.add(parent.popMenuDeleteSongs);
                parent.pop.addSeparator();
                parent.pop.add(parent.popMenuRemoveAllBadFiles);
                parent.pop.addSeparator();
                parent.pop.add(DrabeRel.Utils.TableRowStyle.buildToggleMenuItem());
                appendPluginItems();
                parent.pop.show(e.getComponent(), e.getX(), e.getY());
            } else {
                // Right click outside of table elements.
                parent.pop.removeAll();
                parent.pop.add(parent.popMenuRemoveAllBadFiles);
                parent.pop.addSeparator();
                parent.pop.add(DrabeRel.Utils.TableRowStyle.buildToggleMenuItem());
                appendPluginItems();
                parent.pop.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}

/*
 * Builds the Playlists view as a split pane, with the playlist catalog in a left table and the
 * tracks of the selected playlist in a right table. Selecting a left row calls openPlaylist, which
 * copies that playlist's tracks into openTracks and renders them. Every edit goes through the
 * single PlaylistSurface adapter: setTracks swaps in the new list, re-renders, and calls persist
 * to save the file. persist compares file timestamps so that it does not overwrite a change made
 * somewhere else. Catalog changes arrive through a listener and are handled by refreshCatalog on
 * the event thread. Drops and context menus send files to the catalog, the open playlist, the
 * decks or the filler queue, depending on the run mode.
 */
package DrabeRel.Playlists;

import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckLibraryMenu;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.RunMode;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.Dialogs;
import DrabeRel.Utils.NativeFileChooser;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;

import com.cyvatix.plugin.LibraryMenuProvider;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.SongInfo;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The "Playlists" view: a playlist library on the left and the tracks of the
 * selected playlist on the right.
 *
 * <p>The left list is the {@link PlaylistCatalog}. The right table is a
 * {@link PlaylistSurface} over the playlist selected on the left.
 * "Add to Library" is a button with a small menu (folder / files); folders and
 * playlist files dropped on this pane or its tables get registered, and media
 * files dropped here are appended to the open playlist.
 *
 * <p>Every edit on the right is written straight back to the playlist file.
 */
public final class PlaylistLibraryPane extends JPanel {

    /** Key that selects this view. */
    public static final String LEAF_KEY = "playlists";

    /**
     * Source of the left-hand rows: refreshCatalog re-reads list() on every reload, and persist
     * calls fireChanged on it after each successful save.
     */
    private final PlaylistCatalog catalog = PlaylistCatalog.get();

    // ---- left: catalog ----
    private final DefaultTableModel catalogModel = new DefaultTableModel(
            new Object[]{ "Name", "Items", "Time" }, 0) {
        // Neither table allows in-cell editing, so every change to a track list has to go through
        // the surface's setTracks and be persisted.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    /**
     * Column order matters: sizeTrackColumns sizes columns 0 to 2 by index, and the Path column at
     * index 3 is the last one, which AUTO_RESIZE_LAST_COLUMN adjusts.
     */
    private final DefaultTableModel trackModel = new DefaultTableModel(
            new Object[]{ "#", "Title", "Time", "Path" }, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable catalogTable = new JTable(catalogModel);
    private final JTable trackTable = new JTable(trackModel);
    private final JLabel catalogCount = new JLabel("0 playlists");
    private final JLabel trackCount = new JLabel("no playlist selected");

    /**
     * Kept in step with catalogModel, so row i of the left table is catalogRows.get(i). Both are
     * cleared and refilled together in refreshCatalog, and selection handlers index this list
     * directly with the table row.
     */
    private final List<PlaylistFile> catalogRows = new ArrayList<>();
    private PlaylistFile open;                 // the playlist shown on the right
    /**
     * The working copy of the open playlist's tracks. renderTracks adds one row per entry in
     * order, so a selected track-table row r is openTracks.get(r). The list is replaced, not
     * mutated, on every edit.
     */
    private List<PlaylistFile.Track> openTracks = new ArrayList<>();

    /**
     * Posts the reload to the event thread, so a change notification from any thread touches Swing
     * only there. A notification fired during a save runs only after the current event finishes.
     */
    private final Runnable catalogListener = () ->
            SwingUtilities.invokeLater(this::refreshCatalog);

    /**
     * Fields declared further down, such as openStamp and surfaceRef, are initialised before this
     * body runs, so calling surface() while building the button row is fine.
     */
    public PlaylistLibraryPane() {
        SkinTheme sk = SkinTheme.get();
        setLayout(new MigLayout("fill, insets 0, gap 0", "[grow,fill]", "[grow,fill,push][pref!]"));
        setBackground(sk.panelBg);

        styleTable(catalogTable, sk);
        styleTable(trackTable, sk);
        trackTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        catalogTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        catalogTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while a selection is still being dragged, so a playlist is
            // loaded only once the selection settles.
            if (e.getValueIsAdjusting()) return;
            int r = catalogTable.getSelectedRow();
            // A cleared selection reports row -1, and a row past catalogRows maps to null; both
            // close the right-hand view.
            openPlaylist(r >= 0 && r < catalogRows.size() ? catalogRows.get(r) : null);
        });

        // left: playlist list + its button row
        JPanel left = new JPanel(new MigLayout("fill, insets 0, gap 0", "[grow,fill]", "[grow,fill,push][pref!]"));
        left.setBackground(sk.panelBg);
        left.add(scroll(catalogTable, sk), "cell 0 0, grow");

        JPanel leftBottom = new JPanel(new MigLayout("insets 0, gap 3", "[grow,fill][pref!]", "[pref!]"));
        leftBottom.setOpaque(false);
        catalogCount.setForeground(sk.textDim);
        catalogCount.setFont(new Font("SansSerif", Font.PLAIN, 11));
        catalogCount.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        leftBottom.add(catalogCount, "growx");
        leftBottom.add(smallButton("New...", sk, b -> newPlaylist()));
        left.add(leftBottom, "cell 0 1, growx");

        // right: track table + the shared edit button row
        JPanel right = new JPanel(new MigLayout("fill, insets 0, gap 0", "[grow,fill]", "[grow,fill,push][pref!]"));
        right.setBackground(sk.panelBg);
        right.add(scroll(trackTable, sk), "cell 0 0, grow");

        JPanel rightBottom = new JPanel(new MigLayout("insets 0, gap 3", "[grow,fill][pref!]", "[pref!]"));
        rightBottom.setOpaque(false);
        trackCount.setForeground(sk.textDim);
        trackCount.setFont(new Font("SansSerif", Font.PLAIN, 11));
        trackCount.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        rightBottom.add(trackCount, "growx");
        // The button row is bound to the same lazily created surface that the context menu and
        // drop handling use later.
        rightBottom.add(PlaylistOps.buildButtonRow(surface()));
        right.add(rightBottom, "cell 0 1, growx");

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setBorder(null);
        // Starts the catalog side at 260 pixels wide; on resize, 30% of any extra width goes to
        // the left side and the rest to the tracks.
        split.setDividerLocation(260);
        split.setResizeWeight(0.30);
        add(split, "cell 0 0, grow");

        // bottom: "Add to Library" button
        JPanel bottom = new JPanel(new MigLayout("insets 0, gap 0", "[grow,fill][pref!]", "[pref!]"));
        bottom.setOpaque(false);
        bottom.add(new JLabel(""), "growx");
        bottom.add(addToLibraryButton(sk));
        add(bottom, "cell 0 1, growx");

        installMenus();
        installDropTargets();

        // Registers for catalog changes before the first fill, so a change made during
        // construction still schedules a refresh.
        catalog.addListener(catalogListener);
        refreshCatalog();
        sizeCatalogColumns();
        renderTracks();

    }

    /** Keep the Items/Time columns from eating the Name column for space. */
    private void sizeCatalogColumns() {
        // Skips sizing if the model does not have all three columns. Items and Time get narrow
        // widths (46 and 62, capped at 60 and 84), which leaves the rest to Name.
        if (catalogTable.getColumnModel().getColumnCount() < 3) return;
        catalogTable.getColumnModel().getColumn(1).setPreferredWidth(46);
        catalogTable.getColumnModel().getColumn(1).setMaxWidth(60);
        catalogTable.getColumnModel().getColumn(2).setPreferredWidth(62);
        catalogTable.getColumnModel().getColumn(2).setMaxWidth(84);
    }

    // -----------------------------------------------------------------------
    // Catalog
    // -----------------------------------------------------------------------

    /** Reload the catalog model from the catalog, keeping the current selection. */
    public void refreshCatalog() {
        // Runs first, so an outside edit to the open playlist is picked up before the rows are
        // rebuilt.
        reloadIfChangedOnDisk();
        // The open playlist is matched again by absolute path, not by instance, because the
        // rebuilt list holds different PlaylistFile objects.
        String keep = open != null ? open.file().getAbsolutePath() : null;

        catalogRows.clear();
        catalogModel.setRowCount(0);
        int totalTracks = 0;
        for (PlaylistFile p : catalog.list()) {
            // Every listed playlist is loaded here, so the cost of a refresh grows with the total
            // number of playlists and tracks.
            p.load();  // track count + duration for the Items/Time columns
            catalogRows.add(p);
            // Example: 3900 seconds shows as 1:05:00, and 0 or a negative total leaves the Time
            // cell empty.
            int secs = p.totalSeconds();
            // Items = how many tracks, Time = how long the set runs; blank when no
            // duration is known.
            catalogModel.addRow(new Object[]{ p.displayName(), p.size(),
                    secs > 0 ? hhmmss(secs) : "" });
            totalTracks += p.size();
        }
        // Example: one playlist holding 12 tracks reads "1 playlist · 12 tracks"; the total adds
        // every playlist's size.
        catalogCount.setText(catalogRows.size() + (catalogRows.size() == 1 ? " playlist" : " playlists")
                + " \u00b7 " + totalTracks + " tracks");

        // keep the selection (and the open view) across a reload
        int restore = -1;
        if (keep != null) {
            for (int i = 0; i < catalogRows.size(); i++)
                if (catalogRows.get(i).file().getAbsolutePath().equals(keep)) { restore = i; break; }
        }
        // Selecting the row fires the selection listener, which hands the fresh instance to
        // openPlaylist. If the old file is no longer listed, the right side is cleared instead.
        if (restore >= 0) catalogTable.setRowSelectionInterval(restore, restore);
        else if (open != null) openPlaylist(null);
    }

    /**
     * Called from the selection listener and directly to close the view with null. Only a
     * different file, or null, resets the track list and the stamp.
     */
    private void openPlaylist(PlaylistFile p) {
        // a catalog rescan re-lists every playlist, handing back a NEW PlaylistFile
        // instance for the one that's open. For the same file, adopt the new instance
        // but keep the loaded tracks instead of reloading and re-rendering.
        if (p != null && open != null && p.file().equals(open.file())) {
            open = p;
            return;
        }
        open = p;
        // Copies the reloaded tracks into a new ArrayList, so edits to openTracks don't change the
        // playlist's own list until persist hands it back.
        openTracks = p == null ? new ArrayList<>() : new ArrayList<>(p.reload().tracks());
        // For null the stamp becomes 0, which turns off the outside-change checks until a playlist
        // is opened.
        openStamp = stampOf(p);
        renderTracks();
    }

    /** File timestamp of the open playlist when we last loaded or wrote it, so we
     * can tell our own save apart from somebody else's edit. 0 = no open playlist. */
    private long openStamp = 0L;
    private PlaylistSurface surfaceRef;

    /**
     * Returns 0 for a null playlist or file, and on any error. File.lastModified also gives 0 for
     * a missing file, so callers read 0 as unknown and skip their comparisons.
     */
    private static long stampOf(PlaylistFile p) {
        try { return p != null && p.file() != null ? p.file().lastModified() : 0L; }
        catch (Throwable t) { return 0L; }
    }

    /**
     * If the open playlist's file changed on disk since we last touched it, reload
     * it from disk instead of keeping the stale copy.
     */
    private void reloadIfChangedOnDisk() {
        if (open == null) return;
        long now = stampOf(open);
        // An equal stamp means nothing changed since our last load or save. A 0 stamp means the
        // file can't be read, so the current view is kept.
        if (now == openStamp || now == 0L) return;
        // Re-read from disk through a fresh instance; keep the current view if the
        // new contents are not trusted.
        PlaylistFile fresh = new PlaylistFile(open.file());
        if (!fresh.reload().contentsTrusted()) return;
        open = fresh;
        openTracks = new ArrayList<>(fresh.tracks());
        // Adopting the disk stamp makes the next persist compare against this version, not the one
        // the view had before.
        openStamp = now;
        renderTracks();
    }

    /**
     * Rebuilds every row from openTracks. The runtime adds only positive durations: 200 s, an
     * unknown track and 185 s total 385 s, which shows as " · 6:25". A URL without a duration
     * shows "stream" in the Time column.
     */
    private void renderTracks() {
        trackModel.setRowCount(0);
        int secs = 0;
        for (int i = 0; i < openTracks.size(); i++) {
            PlaylistFile.Track t = openTracks.get(i);
            if (t.seconds > 0) secs += t.seconds;
            trackModel.addRow(new Object[]{ i + 1,
                    t.isMissing() ? t.displayTitle() + "  (missing)" : t.displayTitle(),
                    t.seconds > 0 ? mmss(t.seconds) : (t.isUrl() ? "stream" : ""),
                    t.path });
        }
        if (open == null) {
            trackCount.setText("no playlist selected");
        } else {
            trackCount.setText("\"" + open.displayName() + "\" \u00b7 " + openTracks.size() + " tracks"
                    + (secs > 0 ? " \u00b7 " + hhmmss(secs) : ""));
        }
        // Sized again after each rebuild so the fixed widths for number and time stay in force.
        sizeTrackColumns();
    }

    /** The surface edits write through, keyed to the catalog selection. */
    private void persist() {
        // Without an open playlist there is nothing to write, and the edit stays only in memory.
        if (open == null) return;
        // The file changed on disk while we had it open; saving our in-memory copy
        // would overwrite that change.
        long onDisk = stampOf(open);
        // The check only runs when both stamps are known. For example, a file stamped 0 when it
        // was opened is saved without comparison.
        if (openStamp != 0L && onDisk != 0L && onDisk != openStamp) {
            // Replaces openTracks with the disk contents, which drops the edit that setTracks has
            // just rendered; that is why the warning asks the user to repeat it.
            reloadIfChangedOnDisk();
            Dialogs.warn(this, "\"" + open.displayName()
                    + "\" was changed somewhere else while it was open here.\n\n"
                    + "It has been reloaded, so your last change was not applied. Try it again.", "Playlists");
            return;
        }
        // Hands the playlist a separate copy, so later changes to openTracks cannot reach the
        // saved list without another persist.
        open.setTracks(new ArrayList<>(openTracks));
        if (open.save()) {
            // Re-stamps after our own write, so the next persist or refresh does not mistake this
            // save for an outside edit.
            openStamp = stampOf(open);
            catalog.fireChanged();   // refresh the left counts + total
        } else {
            JOptionPane.showMessageDialog(this, "Could not write \"" + open.displayName() + "\".",
                    "Playlists", JOptionPane.ERROR_MESSAGE);
        }
    }

    // -----------------------------------------------------------------------
    // Shared editing surface
    // -----------------------------------------------------------------------

    private PlaylistSurface surface() {
        // Built once and reused, so the button row, every context menu and appendPaths all talk to
        // one adapter over the current fields.
        if (surfaceRef != null) return surfaceRef;
        surfaceRef = new PlaylistSurface() {
            @Override public List<PlaylistFile.Track> tracks() {
                // Wraps whatever list openTracks holds at this moment. Because setTracks swaps in
                // a new list, an earlier returned view keeps showing the old tracks.
                return Collections.unmodifiableList(openTracks);
            }
            @Override public void setTracks(List<PlaylistFile.Track> replacement) {
                // With no playlist open, edits are refused with a hint, not kept in memory.
                if (open == null) {
                    JOptionPane.showMessageDialog(PlaylistLibraryPane.this,
                            "Pick a playlist on the left first, or create one with New...",
                            "Playlists", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // Renders before saving, so the table shows the new rows even if persist then
                // finds an outside change and reloads over them.
                openTracks = new ArrayList<>(replacement);
                renderTracks();
                persist();
            }
            @Override public boolean writesThrough() { return true; }
            @Override public int[] selectedRows() { return trackTable.getSelectedRows(); }
            @Override public void setSelectedRows(int[] rows) {
                trackTable.clearSelection();
                // Indexes outside the table are skipped silently; only the first requested row is
                // scrolled into view.
                for (int r : rows) if (r >= 0 && r < trackTable.getRowCount())
                        trackTable.addRowSelectionInterval(r, r);
                if (rows.length > 0 && rows[0] < trackTable.getRowCount())
                    trackTable.scrollRectToVisible(trackTable.getCellRect(rows[0], 0, true));
            }
            @Override public JComponent component() { return PlaylistLibraryPane.this; }
            @Override public String surfaceTitle() {
                return open != null ? open.displayName() : "Playlists";
            }
            // Null when no playlist is selected; callers of the surface have to allow for that.
            @Override public PlaylistFile backingPlaylist() { return open; }
        };
        return surfaceRef;
    }

    // -----------------------------------------------------------------------
    // Menus
    // -----------------------------------------------------------------------

    private void installMenus() {
        // left list: playlist-level actions
        catalogTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { maybe(e); }
            @Override public void mouseReleased(MouseEvent e) { maybe(e); }
            // Checked on both press and release because platforms differ in which event is the
            // popup trigger. A right-click on a row selects it first, so the menu acts on that
            // playlist.
            private void maybe(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = catalogTable.rowAtPoint(e.getPoint());
                if (row >= 0) catalogTable.setRowSelectionInterval(row, row);
                // Building a new menu on each click means the items capture the current selection
                // and run mode.
                catalogPopup().show(catalogTable, e.getX(), e.getY());
            }
        });
        // right track table: the shared context menu from PlaylistOps
        trackTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { maybe(e); }
            @Override public void mouseReleased(MouseEvent e) { maybe(e); }
            private void maybe(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = trackTable.rowAtPoint(e.getPoint());
                // A right-click inside an existing multi-selection keeps it, so the menu acts on
                // all the selected tracks, not just the clicked one.
                if (row >= 0 && !trackTable.isRowSelected(row))
                    trackTable.setRowSelectionInterval(row, row);
                PlaylistOps.buildContextMenu(surface(), trackTopEntries())
                        .show(trackTable, e.getX(), e.getY());
            }
        });
    }

    /**
     * The TOP of the track-table context menu: the deck menu in DJ mode or
     * Enqueue in karaoke mode, plus every plugin-registered filler menu provider.
     */
    private List<JComponent> trackTopEntries() {
        // The selection snapshot is taken once, and the same list goes to the deck menu or the
        // Enqueue item and to every provider.
        List<JComponent> out = new ArrayList<>();
        List<SongInfo> sel = selectedTrackInfo();
        if (RunMode.isDj()) {
            JComponent deck = DeckLibraryMenu.buildMenu(sel);
            // The deck menu is optional; a null result just leaves it out.
            if (deck != null) out.add(deck);
        } else {
            JMenuItem enq = new JMenuItem("Enqueue Selected");
            enq.setEnabled(!sel.isEmpty());
            enq.addActionListener(e -> enqueueSelectedToFiller());
            out.add(enq);
        }
        // In DJ mode providers are requested with a fixed identifier string, and in karaoke mode
        // with null.
        for (LibraryMenuProvider p : PluginLoader
                .getLibraryMenuProviders(LibraryTarget.FILLER,
                        RunMode.isDj() ? "com.cyvatix.dj" : null, false)) {
            // Each provider is wrapped on its own, so one that throws is logged and skipped while
            // the rest of the menu is still built.
            try {
                JMenuItem mi = p.buildMenu(sel);
                if (mi != null) out.add(mi);
            } catch (Exception ex) {
                System.err.println("[PlaylistLibraryPane] menu provider failed: " + ex.getMessage());
            }
        }
        return out;
    }

    /** Provider-facing snapshot of the selected track rows. */
    private List<SongInfo> selectedTrackInfo() {
        // Derives folder, file name and extension from each path: "/music/set/intro.mp3" gives
        // "/music/set", "intro.mp3" and "mp3". A name without a dot gets an empty extension, and
        // rows outside openTracks are skipped.
        List<SongInfo> out = new ArrayList<>();
        for (int r : trackTable.getSelectedRows()) {
            if (r < 0 || r >= openTracks.size()) continue;
            PlaylistFile.Track t = openTracks.get(r);
            File f = new File(t.path);
            String dir = f.getParent() != null ? f.getParent() : "";
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot >= 0 ? name.substring(dot + 1) : "";
            out.add(new SongInfo(null, t.displayTitle(), null, null,
                    name, dir, ext, t.path, true, 0, null, null));
        }
        return out;
    }

    /** Karaoke track-table menu: enqueue the selected rows to the filler queue. */
    private void enqueueSelectedToFiller() {
        // Unlike the playlist-level enqueue, this one warns the user when the filler queue isn't
        // available.
        if (Main.fillerPlaylist == null) {
            JOptionPane.showMessageDialog(this, "The filler queue is not running.",
                    "Playlists", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int n = 0;
        for (int r : trackTable.getSelectedRows()) {
            if (r < 0 || r >= openTracks.size()) continue;
            PlaylistFile.Track t = openTracks.get(r);
            // Stream entries are told apart from local files, so the queue gets the matching entry
            // type for each track.
            FillerEntry.Type type = t.isUrl()
                    ? FillerEntry.Type.URL
                    : FillerEntry.Type.FILE;
            Main.fillerPlaylist.enqueue(
                    new FillerEntry(t.path, type));
            n++;
        }
        // Saves once after the loop, even when no rows were selected and nothing was enqueued.
        Main.fillerPlaylist.save();
        System.out.println("[PlaylistLibraryPane] enqueued " + n + " to the filler queue");
    }

    /**
     * The selected playlist is captured once when the menu is built, and every action runs on that
     * snapshot. Items that need a playlist are disabled when it is null, while New and the Add
     * entries always stay enabled.
     */
    private JPopupMenu catalogPopup() {
        JPopupMenu m = new JPopupMenu();
        PlaylistFile sel = selectedCatalogPlaylist();

        // DJ profile: queue the whole set straight onto a deck
        if (RunMode.isDj()) {
            JMenu deck = new JMenu("Queue to Deck");
            deck.add(menuItem("Deck A", e -> queuePlaylistToDeck(sel, Deck.Id.A)));
            deck.add(menuItem("Deck B", e -> queuePlaylistToDeck(sel, Deck.Id.B)));
            deck.addSeparator();
            deck.add(menuItem("Auto DJ Crate", e -> queuePlaylistToCrate(sel)));
            deck.setEnabled(sel != null);
            m.add(deck);
        } else {
            JMenuItem enq = menuItem("Enqueue to Filler", e -> enqueuePlaylistToFiller(sel));
            enq.setEnabled(sel != null);
            m.add(enq);
        }
        m.addSeparator();

        m.add(menuItem("New playlist...", e -> newPlaylist()));
        JMenuItem ren = menuItem("Rename...", e -> renamePlaylist(sel));
        JMenuItem exp = menuItem("Export...", e -> exportPlaylist(sel));
        JMenuItem rem = menuItem("Remove from library", e -> removePlaylist(sel));
        ren.setEnabled(sel != null);
        exp.setEnabled(sel != null);
        rem.setEnabled(sel != null);
        m.add(ren);
        m.add(exp);
        m.addSeparator();
        m.add(rem);
        m.addSeparator();
        m.add(menuItem("Add folder...", e -> importFolder()));
        m.add(menuItem("Add file(s)...", e -> importFiles()));
        return m;
    }

    private PlaylistFile selectedCatalogPlaylist() {
        int r = catalogTable.getSelectedRow();
        // Returns null both with no selection and when the table row has no matching entry.
        return r >= 0 && r < catalogRows.size() ? catalogRows.get(r) : null;
    }

    // ---- catalog ops ----

    private void newPlaylist() {
        // Null means the dialog was cancelled. Any other text, empty included, goes to
        // catalog.create, which signals a rejection by returning null.
        String name = JOptionPane.showInputDialog(this, "New playlist name:", "New Playlist",
                JOptionPane.PLAIN_MESSAGE);
        if (name == null) return;
        PlaylistFile p = catalog.create(name);
        if (p == null) {
            JOptionPane.showMessageDialog(this, "Could not create that playlist.",
                    "Playlists", JOptionPane.ERROR_MESSAGE);
            return;
        }
        refreshCatalog();
        // Selecting the new row fires the selection listener, so the new playlist opens on the
        // right.
        selectInCatalog(p);
    }

    private void renamePlaylist(PlaylistFile p) {
        if (p == null) return;
        String name = JOptionPane.showInputDialog(this, "Rename \"" + p.displayName() + "\" to:",
                p.displayName());
        if (name == null) return;
        // A null result covers both failures named in the message; the old playlist stays as it
        // was.
        PlaylistFile renamed = catalog.rename(p, name);
        if (renamed == null) {
            JOptionPane.showMessageDialog(this,
                    "Could not rename -- that name is blank or already in use.",
                    "Playlists", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // refreshCatalog re-selects by open's path, so pointing open at the renamed file first
        // lets the reload find and select it under its new name.
        open = renamed;
        refreshCatalog();
        selectInCatalog(renamed);
    }

    private void exportPlaylist(PlaylistFile p) {
        if (p == null) return;
        // Suggests the display name plus ".m3u" as the file name; a null result means the user
        // cancelled.
        File dest = NativeFileChooser.saveFile(this, "Export playlist", p.displayName() + ".m3u",
                NativeFileChooser.filter("Playlists", "m3u", "m3u8"));
        if (dest == null) return;
        if (!catalog.export(p, dest)) {
            JOptionPane.showMessageDialog(this, "Could not write " + dest.getName() + ".",
                    "Export", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Nothing is removed without a Yes from the confirmation dialog.
     */
    private void removePlaylist(PlaylistFile p) {
        if (p == null) return;
        // A playlist inside the app's own playlist folder is deleted with its file;
        // one registered from elsewhere is only dropped from the library.
        boolean inFolder = p.file().getParentFile() != null
                && p.file().getParentFile().equals(PlaylistCatalog.playlistDir());
        String msg = inFolder
                ? "Delete \"" + p.displayName() + "\"? This deletes the .m3u file too."
                : "Remove \"" + p.displayName() + "\" from the library?\nThe file stays where it is on disk.";
        int ok = JOptionPane.showConfirmDialog(this, msg, "Playlists", JOptionPane.YES_NO_OPTION);
        if (ok != JOptionPane.YES_OPTION) return;
        catalog.remove(p);
        // Compared by identity, so the right side is cleared only when the removed instance is the
        // one currently open; refreshCatalog then drops any selection it can no longer find.
        if (open == p) openPlaylist(null);
        refreshCatalog();
    }

    /**
     * Matches by file, not instance, and selects the first hit, which opens it through the
     * selection listener. If there is no match, the selection is left unchanged.
     */
    private void selectInCatalog(PlaylistFile p) {
        for (int i = 0; i < catalogRows.size(); i++) {
            if (catalogRows.get(i).file().equals(p.file())) {
                catalogTable.setRowSelectionInterval(i, i);
                catalogTable.scrollRectToVisible(catalogTable.getCellRect(i, 0, true));
                return;
            }
        }
    }

    // ---- hand-outs (DJ) ----

    private void queuePlaylistToDeck(PlaylistFile p, Deck.Id id) {
        if (p == null) return;
        DeckMixer mix = DeckMixer.get();
        // With no mixer available the request is dropped silently.
        if (mix == null) return;
        int n = 0;
        // Loads the playlist and queues every track onto the chosen deck in playlist order,
        // counting each one for the log line.
        for (PlaylistFile.Track t : p.load().tracks()) { mix.enqueue(id, t.path); n++; }
        System.out.println("[PlaylistLibraryPane] queued " + n + " to deck " + id);
    }

    private void queuePlaylistToCrate(PlaylistFile p) {
        if (p == null) return;
        DeckMixer mix = DeckMixer.get();
        if (mix == null) return;
        // Gives the crate the playlist file itself, not its tracks, and logs the count it reports
        // back.
        int n = mix.autoDj().crate().addM3u(p.file());
        System.out.println("[PlaylistLibraryPane] added " + n + " to the Auto DJ crate");
    }

    // ---- hand-outs (karaoke) ----

    /** Queue every track of {@code p} onto the filler queue. */
    private void enqueuePlaylistToFiller(PlaylistFile p) {
        // Returns silently without a playlist or a filler queue; only the selected-rows variant
        // shows a warning.
        if (p == null || Main.fillerPlaylist == null) return;
        int n = 0;
        for (PlaylistFile.Track t : p.load().tracks()) {
            FillerEntry.Type type = t.isUrl()
                    ? FillerEntry.Type.URL
                    : FillerEntry.Type.FILE;
            Main.fillerPlaylist.enqueue(
                    new FillerEntry(t.path, type));
            n++;
        }
        // Saves the queue once after all tracks are enqueued.
        Main.fillerPlaylist.save();
        System.out.println("[PlaylistLibraryPane] enqueued playlist \"" + p.displayName() + "\" ("
                + n + ") to the filler queue");
    }

    // ---- Add to Library ----

    private JButton addToLibraryButton(SkinTheme sk) {
        JButton btn = smallButton("Add to Library", sk, null);
        JPopupMenu menu = new JPopupMenu();
        menu.add(menuItem("Add folder...", e -> importFolder()));
        menu.add(menuItem("Add file(s)...", e -> importFiles()));
        // The negative y offset, equal to the menu's height, opens the menu above the button,
        // since the button sits on the bottom row.
        btn.addActionListener(e -> menu.show(btn, 0, -menu.getPreferredSize().height));
        return btn;
    }

    private void importFolder() {
        File dir = NativeFileChooser.openFolder(this, "Add playlists from folder", null);
        if (dir == null) return;
        // Refreshes and reports after every folder pick, including when nothing new was found.
        int n = catalog.registerFolder(dir);
        refreshCatalog();
        JOptionPane.showMessageDialog(this,
                n == 0 ? "No new playlists found in that folder."
                       : "Added " + n + " playlist(s).",
                "Playlists", JOptionPane.INFORMATION_MESSAGE);
    }

    private void importFiles() {
        List<File> picked = NativeFileChooser.openFiles(this, "Add playlist file(s)",
                NativeFileChooser.filter("Playlists", "m3u", "m3u8"));
        // An empty list means the user picked nothing or cancelled.
        if (picked.isEmpty()) return;
        int n = catalog.register(picked);
        refreshCatalog();
        // Success is shown only by the refreshed catalog; a message appears only when no file was
        // new.
        if (n == 0)
            JOptionPane.showMessageDialog(this, "Those playlists are already in the library.",
                    "Playlists", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Route files dropped on the Playlists view. Folders and playlist files feed the
     * LIBRARY; plain media files are appended to the OPEN playlist.
     */
    public void importDropped(List<File> files) {
        // Each file is sorted in order: folders first, then playlist files, then any other regular
        // file as media; paths that are neither (for example, missing files) are ignored. Dropping
        // a folder, a.m3u and b.mp3 registers the folder and a.m3u and appends b.mp3 to the open
        // playlist.
        if (files == null || files.isEmpty()) return;
        List<File> playlists = new ArrayList<>();
        List<File> folders = new ArrayList<>();
        List<String> media = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory()) { folders.add(f); continue; }
            if (PlaylistCatalog.isPlaylistFile(f)) { playlists.add(f); continue; }
            if (f.isFile()) media.add(f.getAbsolutePath());
        }
        int added = 0;
        if (!playlists.isEmpty()) added += catalog.register(playlists);
        for (File d : folders) added += catalog.registerFolder(d);
        // A refresh runs only when registering added something, so dropping only media leaves the
        // catalog as it is.
        if (added > 0) refreshCatalog();

        if (!media.isEmpty()) {
            if (open == null) {
                JOptionPane.showMessageDialog(this,
                        "Pick a playlist on the left before dropping songs into it.",
                        "Playlists", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Appending goes through the surface, so the new tracks are rendered and written
                // to the playlist file like any other edit.
                PlaylistOps.appendPaths(surface(), media);
            }
        }
    }

    private void installDropTargets() {
        TransferHandler h = new TransferHandler() {
            // Accepts any drop that offers a file list; the contents are sorted later in
            // importDropped.
            @Override public boolean canImport(TransferSupport sup) {
                return sup.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @SuppressWarnings("unchecked")
            @Override public boolean importData(TransferSupport sup) {
                if (!canImport(sup)) return false;
                try {
                    Object d = sup.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (!(d instanceof List)) return false;
                    List<File> files = new ArrayList<>();
                    // Skips anything in the list that is not a File.
                    for (Object o : (List<?>) d) if (o instanceof File) files.add((File) o);
                    importDropped(files);
                    // Reports success if any File was in the drop, even if nothing was registered
                    // or appended.
                    return !files.isEmpty();
                } catch (Exception ex) {
                    System.err.println("[PlaylistLibraryPane] drop failed: " + ex);
                    return false;
                }
            }
        };
        // The whole pane is a drop zone ...
        setTransferHandler(h);
        // ... as are both tables, so dropping right on a row works the same way.
        catalogTable.setTransferHandler(h);
        // Replacing the tables' own handlers makes a drop on either table take the same route as a
        // drop on the pane.
        trackTable.setTransferHandler(h);
    }

    // -----------------------------------------------------------------------
    // Widgets
    // -----------------------------------------------------------------------

    private static JMenuItem menuItem(String label, ActionListener l) {
        JMenuItem mi = new JMenuItem(label);
        mi.addActionListener(l);
        return mi;
    }

    /**
     * The click handler receives the button itself; with null, the caller attaches its own
     * listener, as addToLibraryButton does.
     */
    private static JButton smallButton(String text, SkinTheme sk, Consumer<JButton> onClick) {
        JButton b = new JButton(text);
        b.setFont(new Font("Dialog", Font.PLAIN, 9));
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBackground(sk.buttonBg);
        b.setForeground(sk.buttonPlayFg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.buttonBgTop),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (onClick != null) b.addActionListener(e -> onClick.accept(b));
        return b;
    }

    /**
     * Turns the whole grid off and then horizontal lines back on, so rows are separated only by
     * horizontal lines in the rowBorder colour, with 22-pixel rows.
     */
    private static void styleTable(JTable t, SkinTheme sk) {
        t.setBackground(sk.panelBg);
        t.setForeground(sk.textPrimary);
        t.setSelectionBackground(sk.rowActiveBg);
        t.setSelectionForeground(sk.textActive);
        t.setShowGrid(false);
        t.setShowHorizontalLines(true);
        t.setGridColor(sk.rowBorder);
        t.setRowHeight(22);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        t.setFillsViewportHeight(true);
        t.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
        t.getTableHeader().setBackground(sk.panelBgDark);
        t.getColumnModel().setColumnMargin(2);
    }

    private static JScrollPane scroll(JTable t, SkinTheme sk) {
        JScrollPane sp = new JScrollPane(t,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        sp.getViewport().setBackground(sk.panelBg);
        // Passes a supplier, not a fixed colour, so the scroll bar UI looks up the current skin's
        // accent each time it asks for the colour.
        sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
        sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
        return sp;
    }

    private void sizeTrackColumns() {
        // Number and Time get capped widths and Title a wide preferred one; the Path column takes
        // what is left.
        if (trackTable.getColumnModel().getColumnCount() < 4) return;
        trackTable.getColumnModel().getColumn(0).setPreferredWidth(38);
        trackTable.getColumnModel().getColumn(0).setMaxWidth(52);
        trackTable.getColumnModel().getColumn(2).setPreferredWidth(58);
        trackTable.getColumnModel().getColumn(2).setMaxWidth(80);
        trackTable.getColumnModel().getColumn(1).setPreferredWidth(320);
    }

    /**
     * Minutes are never wrapped into hours: 185 gives "3:05", and 3725 gives "62:05".
     */
    private static String mmss(int secs) {
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }

    /** Compact runtime for a whole set: "52:00" under the hour, "1:05:00" over it. */
    private static String hhmmss(int secs) {
        // Example: 3900 splits into 1 hour, 5 minutes and 0 seconds, giving "1:05:00"; 3120 has no
        // hour part and gives "52:00".
        int h = secs / 3600;
        int m = (secs % 3600) / 60;
        int s = secs % 60;
        return h > 0
                ? String.format("%d:%02d:%02d", h, m, s)
                : String.format("%d:%02d", m, s);
    }
}

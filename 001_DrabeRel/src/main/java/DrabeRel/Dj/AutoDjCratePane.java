package DrabeRel.Dj;

import DrabeRel.Audio.TrackAnalysis;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Singer.Song;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.TransferHandlers.SongTransferable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

/**
 * Auto DJ's dockable crate editor.
 *
 * <h2>What the panel does</h2>
 * <p>Crate picker (switch / create / delete crates) above an ordered track list with
 * editing controls: add (song drag-from-library, file / folder / M3U drop, dropped text
 * paths), remove (single + multi), reorder (Up/Down), and a {@code Fill...} menu for
 * whole-genre or AutoFiller-playlist imports. Edits land in {@link AutoDjCrate} as soon
 * as they happen; a 500ms polling timer re-renders the JList while the pane is showing,
 * so cursor advances and external changes to the model appear.</p>
 *
 * <h2>Swing threading</h2>
 * <p>{@code refresh()} mutates Swing components (clears and repopulates the list
 * model), so all callers must be on the EDT. The 500 ms poll {@code Timer} runs on the
 * EDT.</p>
 */
public final class AutoDjCratePane extends DockablePane {
    public static final String KEY = "autodj_crate";
    private final AutoDj auto;
    private final JPanel root = new JPanel();
    private final DefaultListModel<String> model = new DefaultListModel<String>();
    private final JList<String> list = new JList<String>(model);
    private final JComboBox<String> cratePicker = new JComboBox<String>();
    private final Timer tick;
    /**
     * The scroll pane wrapping {@link #list}. Stashed as a field so it can be exposed
     * via {@link #listScrollPane()}; otherwise the viewport would only live in a
     * constructor local.
     */
    private JScrollPane listScrollPane;
    /** Guards the combo's setup against re-firing its own action listener. */
    private boolean pickerSyncing;

    /**
     * The crate this pane is currently editing -- always whichever the engine says is
     * active. A property (not a cached field) so the pane re-targets automatically when
     * {@link AutoDjCrateStore#setActiveCrate} swaps the underlying object. The user
     * switches which crate is live with the crate-picker combo at the top of the panel.
     */
    private AutoDjCrate crate() { return auto.crate(); }

    public AutoDjCratePane(AutoDj auto) {
        this.auto = auto;
        SkinTheme sk = SkinTheme.get();
        root.setLayout(new MigLayout("insets 8, fillx", "[grow,fill]", "[][][grow,fill][]"));
        root.setBackground(sk.panelBg);
        JLabel hdr = new JLabel("Auto DJ Crate");
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 15f));
        hdr.setForeground(sk.textActive);
        root.add(hdr, "wrap");
        // ---- The crate picker: lists every saved crate + new / delete.
        //      The pane re-targets to whichever crate is picked.
        cratePicker.setBackground(sk.panelBgDark);
        cratePicker.setForeground(sk.textActive);
        // pickerSyncing is raised by refreshPicker while it swaps items or moves the selection, so
        // those programmatic changes return early instead of calling setActiveCrate again. A user
        // pick with a null item still refreshes, which re-syncs the combo to the active crate.
        cratePicker.addActionListener(e -> { if (pickerSyncing) return; String chosen = (String) cratePicker.getSelectedItem(); if (chosen != null) { auto.crateStore().setActiveCrate(chosen); } refresh(); });
        JPanel pickerRow = new JPanel(new MigLayout("insets 0, gap 4", "[grow,fill][][]", "[]"));
        pickerRow.setBackground(sk.panelBg);
        pickerRow.add(cratePicker, "growx");
        pickerRow.add(btn("+", sk, e -> newCrate()));
        pickerRow.add(btn("-", sk, e -> deleteActiveCrate()));
        root.add(pickerRow, "growx, wrap");
        list.setBackground(sk.panelBgDark);
        list.setForeground(sk.textDim);
        list.setSelectionBackground(sk.accentMid);
        list.setSelectionForeground(sk.textActive);
        list.setBorder(null);
        list.setVisibleRowCount(10);
        // Multi-select: command-/ctrl-click toggle + shift-click range work natively;
        // we add Cmd-A (select all) and Delete (remove all selected) below.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Cmd-A (Mac) / Ctrl-A (Win/Linux): select every row.
        list.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "crateSelectAll");
        list.getActionMap().put("crateSelectAll", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (model.getSize() > 0) {
                    list.setSelectionInterval(0, model.getSize() - 1);
                }
            }
        });
        // Delete: remove every selected row.
        list.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "crateRemove");
        list.getActionMap().put("crateRemove", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });
        // The crate has a cursor (next track it pulls) and a lastDispatchedIndex
        // (what was dispatched last). Render them as distinct markers so the user
        // sees *both* states:
        //   * Dispatched: highlighted row with a "▶" marker
        //   * Cursor:     "→" prefix in the row's text -- it's what Auto DJ pulls next
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected, boolean hasFocus) {
                super.getListCellRendererComponent(jList, value, index, isSelected, hasFocus);
                String path = String.valueOf(value);
                // The renderer runs for every visible row on each repaint, including the 500 ms
                // poll, so the lookup goes through bpmCache rather than analysing the file again.
                double bpm = bpmFor(path);
                // The BPM is padded to a five-character column, so names line up, for example "128
                // Song Title". With no positive BPM the row shows the bare short name with no
                // blank column.
                String label = bpm > 0 ? String.format("%-5.0f  %s", bpm, shortName(path)) : shortName(path);
                // Arm visibility gate: while Auto DJ is off, the crate is dormant --
                // no "played"/"up next" markers on the rows.
                boolean armed = auto.state() != AutoDj.State.OFF;
                // crate() is read on every paint instead of being captured once, so a crate switch
                // shows the right markers on the next repaint. When lastDispatchedIndex and cursor
                // point at the same row, only the played marker shows, because this branch is
                // tested first.
                if (armed && index == crate().lastDispatchedIndex()) {
                    // "I played this."
                    label = "▶ " + label;
                    setForeground(sk.textActive);
                    if (!isSelected) {
                        setBackground(sk.rowActiveBg);
                    }
                } else if (armed && index == crate().cursor()) {
                    // "I'll play next."
                    label = "→ " + label;
                }
                setText(label);
                setToolTipText(path);
                return this;
            }
        });
        JScrollPane sp = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        sp.getViewport().setBackground(sk.panelBgDark);
        root.add(sp, "grow, wrap");
        this.listScrollPane = sp;
        // buttons row
        JPanel row = new JPanel(new MigLayout("insets 0, gap 4", "[][][][grow]", "[]"));
        row.setBackground(sk.panelBg);
        row.add(btn("Up", sk, e -> move(-1)));
        row.add(btn("Down", sk, e -> move(+1)));
        row.add(btn("Remove", sk, e -> removeSelected()));
        // Fill... menu: import every library track from one genre, or one whole
        // AutoFiller playlist, into the crate. Each entry pops a picker dialog
        // (genre list, AutoFiller playlist list) and dispatches to the matching
        // AutoDjCrate API.
        row.add(btn("Fill…", sk, e -> showFillMenu((JComponent) e.getSource())));
        root.add(row, "growx");
        installDropTarget(root);
        installDropTarget(list);
        // Half-second poll while showing: keeps the picker in sync with
        // create/delete, the list in sync with the model, and the cursor markers
        // current.
        tick = new Timer(500, e -> {
            if (root.isShowing()) {
                refresh();
            }
        });
        tick.setRepeats(true);
        // The timer runs only while the pane is on screen. It is stopped when the pane is hidden
        // or undocked so it does no background work, and it restarts when the pane is shown again.
        root.addHierarchyListener(e -> {
            if (root.isShowing()) {
                tick.start();
            } else {
                tick.stop();
            }
        });
        refresh();
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getTitle() {
        return "Auto DJ Crate";
    }

    @Override
    public JComponent getContent() {
        return root;
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public Dimension getFloatPreferredSize() {
        return new Dimension(320, 450);
    }

    /**
     * The scroll pane wrapping the track list.
     */
    public JScrollPane listScrollPane() {
        return listScrollPane;
    }

    private JButton btn(String text, SkinTheme sk, ActionListener l) {
        // Force an opaque paint with the palette bg.
        JButton b = new JButton(text);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBackground(sk.buttonBg);
        b.setForeground(sk.buttonPlayFg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(sk.buttonBgTop), BorderFactory.createEmptyBorder(3, 9, 3, 9)));
        b.addActionListener(l);
        return b;
    }

    /**
     * Remove every row at {@code indices} from {@code crate}, processing from the tail
     * so earlier removals don't shift the indices we still need to consume. Returns the
     * number of items actually removed. Static so it can be used without the Swing list.
     */
    static int removeIndices(AutoDjCrate crate, int[] indices) {
        if (crate == null || indices == null || indices.length == 0) return 0;
        // The input array is sorted as a copy, so the caller's selection array keeps its order.
        // removeSelected reads sel[0] after this call.
        int[] sorted = indices.clone();
        Arrays.sort(sorted);
        int removed = 0;
        // Removing from the tail keeps the lower indices valid. For example, removing {1, 3} from
        // a five-row crate deletes 3 and then 1. Going front to back would delete 1 and then the
        // row that used to be 4.
        for (int i = sorted.length - 1; i >= 0; i--) {
            // An index the crate refuses is not counted, so the return value can be less than
            // indices.length when duplicates or out-of-range entries are passed.
            if (crate.remove(sorted[i])) removed++;
        }
        return removed;
    }

    private void move(int delta) {
        // Move only works on a single row; with several rows selected Up/Down do nothing.
        if (list.getSelectedIndices().length > 1) return;
        int i = list.getSelectedIndex();
        if (i < 0) return;
        if (crate().move(i, delta)) {
            refresh();
            // The selection is set after refresh, because refresh rebuilds the model and would
            // otherwise restore the selection at the old index. The move only succeeded if i +
            // delta is a valid row.
            list.setSelectedIndex(i + delta);
        }
    }

    /** Remove every currently-selected row (bulk delete via multi-select). */
    private void removeSelected() {
        int[] sel = list.getSelectedIndices();
        if (sel.length == 0) return;
        removeIndices(crate(), sel);
        refresh();
        // Re-pin a sane selection: pick the row that took the first selected index's
        // place, or -- if we deleted the last row -- the new last row.
        int size = model.getSize();
        if (size > 0) {
            // Example: with rows 0 to 4, removing {3, 4} leaves size 3, so next = min(3, 2) = 2,
            // the new last row. Removing {1} leaves next = 1, the row that moved up into the gap.
            int next = Math.min(sel[0], size - 1);
            list.setSelectedIndex(next);
            list.ensureIndexIsVisible(next);
        }
    }

    /** Create a new empty crate (user names it) and make it the active one. */
    private void newCrate() {
        String raw = JOptionPane.showInputDialog(root, "New crate name:");
        if (raw == null) return; // cancelled
        String created = auto.crateStore().createCrate(raw);
        if (created == null) {
            JOptionPane.showMessageDialog(root, "Couldn't create that crate -- the name is blank, or already in use.", "Auto DJ Crate", JOptionPane.WARNING_MESSAGE);
            return;
        }
        auto.crateStore().setActiveCrate(created);
        refresh();
    }

    /** Delete the currently-active crate (with confirmation). Refuses to delete the last one. */
    private void deleteActiveCrate() {
        String name = auto.crateStore().activeCrateName();
        if (name == null) return;
        if (auto.crateStore().getCrateNames().size() <= 1) {
            JOptionPane.showMessageDialog(root, "Can't delete the last crate -- Auto DJ needs somewhere to pull from.", "Auto DJ Crate", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int ok = JOptionPane.showConfirmDialog(root, "Delete crate \"" + name + "\"? This deletes its file too.", "Auto DJ Crate", JOptionPane.YES_NO_OPTION);
        if (ok != JOptionPane.YES_OPTION) return;
        auto.crateStore().deleteCrate(name);
        refresh();
    }

    /**
     * The "Fill…" menu: two import paths. "From Genre…" picks a library genre and
     * adds every track tagged with it. "From AutoFiller Playlist…" lists AutoFiller
     * playlists and imports one's tracks into the crate. Both dispatch to
     * {@link AutoDjCrate}.
     */
    private void showFillMenu(JComponent invoker) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem genre = new JMenuItem("From Genre…");
        genre.addActionListener(e -> pickGenreAndFill());
        JMenuItem filler = new JMenuItem("From AutoFiller Playlist…");
        filler.addActionListener(e -> pickAutoFillerPlaylistAndFill());
        menu.add(genre);
        menu.add(filler);
        menu.show(invoker, 0, invoker.getHeight());
    }

    /** Picker → {@link AutoDjCrate#fillFromGenre}, with a status message. */
    private void pickGenreAndFill() {
        List<String> genres = AutoDjCrate.availableGenres();
        if (genres.isEmpty()) {
            JOptionPane.showMessageDialog(root, "No genres found in the library yet.", "Fill from Genre", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String chosen = (String) JOptionPane.showInputDialog(root, "Add every track tagged with this genre to \"" + auto.crateStore().activeCrateName() + "\":", "Fill from Genre", JOptionPane.PLAIN_MESSAGE, null, genres.toArray(), genres.get(0));
        if (chosen == null) return; // cancelled
        int added = crate().fillFromGenre(chosen);
        refresh();
        JOptionPane.showMessageDialog(root, added + " track(s) added from \"" + chosen + "\".", "Fill from Genre", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Picker → {@link AutoDjCrate#addFromAutoFillerPlaylist}, with a status message. */
    private void pickAutoFillerPlaylistAndFill() {
        List<String> playlists = AutoDjCrate.availableAutoFillerPlaylists();
        if (playlists.isEmpty()) {
            JOptionPane.showMessageDialog(root, "No AutoFiller playlists found (~/QUP Playlists).", "Import AutoFiller Playlist", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String chosen = (String) JOptionPane.showInputDialog(root, "Import this AutoFiller playlist into \"" + auto.crateStore().activeCrateName() + "\":", "Import AutoFiller Playlist", JOptionPane.PLAIN_MESSAGE, null, playlists.toArray(), playlists.get(0));
        if (chosen == null) return;
        int added = crate().addFromAutoFillerPlaylist(chosen);
        refresh();
        JOptionPane.showMessageDialog(root, added + " track(s) imported from \"" + chosen + "\".", "Import AutoFiller Playlist", JOptionPane.INFORMATION_MESSAGE);
    }

    public void refresh() {
        refreshPicker();
        List<String> snapshot = crate().snapshot();
        // The model is rebuilt only when the contents differ. Otherwise a repaint is enough to
        // move the cursor markers. Clearing on every tick would drop the selection and scroll
        // position twice a second.
        if (!sameAsModel(snapshot)) {
            // The selection is captured before clear() empties it. Indices past the new end are
            // then dropped, so a shorter crate never gets an out-of-range selection.
            int[] sel = list.getSelectedIndices();
            model.clear();
            for (String s : snapshot) {
                model.addElement(s);
            }
            List<Integer> keep = new ArrayList<>();
            for (int i : sel) {
                if (i >= 0 && i < model.size()) keep.add(i);
            }
            if (!keep.isEmpty()) {
                int[] restore = new int[keep.size()];
                for (int i = 0; i < restore.length; i++) restore[i] = keep.get(i);
                list.setSelectedIndices(restore);
            }
        } else {
            list.repaint();
        }
    }

    /**
     * Rebuild the crate-picker combo from the store, syncing the selection to the active
     * crate. Leaves the items alone when they are already current. Guards the combo's
     * action listener so swapping items doesn't re-enter {@code setActiveCrate}.
     */
    private void refreshPicker() {
        List<String> names = auto.crateStore().getCrateNames();
        String active = auto.crateStore().activeCrateName();
        // Items are compared by position, so a rename or reorder with the same count still counts
        // as a change and triggers a rebuild.
        boolean sameNames = names.size() == cratePicker.getItemCount();
        if (sameNames) {
            for (int i = 0; i < names.size(); i++) {
                if (!names.get(i).equals(cratePicker.getItemAt(i))) {
                    sameNames = false;
                    break;
                }
            }
        }
        // The flag is set before removeAllItems and addItem, because those fire action events too.
        // The finally block clears it even if the combo throws, so later user picks are not
        // ignored.
        pickerSyncing = true;
        try {
            if (!sameNames) {
                cratePicker.removeAllItems();
                for (String n : names) cratePicker.addItem(n);
            }
            // The selection is set only when it differs, which avoids extra action events on every
            // poll tick.
            if (active != null && !active.equals(cratePicker.getSelectedItem())) {
                cratePicker.setSelectedItem(active);
            }
        } finally {
            pickerSyncing = false;
        }
    }

    private boolean sameAsModel(List<String> l) {
        if (l.size() != model.size()) return false;
        for (int i = 0; i < l.size(); i++) {
            if (!l.get(i).equals(model.get(i))) return false;
        }
        return true;
    }

    /**
     * Drop target for library songs (songFlavor), desktop file drags and plain-text
     * paths. Folders and M3U playlists are expanded; every drop appends to the crate,
     * so the list and the pane behave identically.
     */
    private void installDropTarget(JComponent component) {
        component.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                DataFlavor song = SongTransferable.songFlavor();
                return (song != null && support.isDataFlavorSupported(song)) || support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(DataFlavor.stringFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                // Swing may call importData directly for a paste without a prior canImport check,
                // so the check is repeated here.
                if (!canImport(support)) return false;
                // Always append; the drop position is not used.
                List<String> paths = new ArrayList<String>();
                DataFlavor songFlavor = SongTransferable.songFlavor();
                try {
                    // The flavors are tried in a fixed order: song, then file list, then text. A
                    // transfer offering several flavors is read only once, by the first one that
                    // matches.
                    if (songFlavor != null && support.isDataFlavorSupported(songFlavor)) {
                        Object data = support.getTransferable().getTransferData(songFlavor);
                        String songPathValue = songPath(data);
                        if (songPathValue != null) paths.add(songPathValue);
                    } else if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        Object fileList = support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        if (fileList instanceof List<?>) {
                            for (Object item : (List<?>) fileList) {
                                if (item instanceof File) paths.add(((File) item).getPath());
                            }
                        }
                    } else { // plain stringFlavor -- split on newlines
                        String txt = String.valueOf(support.getTransferable().getTransferData(DataFlavor.stringFlavor));
                        BufferedReader r = new BufferedReader(new StringReader(txt));
                        for (String line = r.readLine(); line != null; line = r.readLine()) {
                            line = line.trim();
                            if (!line.isEmpty()) paths.add(line);
                        }
                    }
                } catch (Throwable ex) {
                    System.err.println("[AutoDjCratePane] drop failed: " + ex);
                    return false;
                }
                int added = 0;
                for (String path : paths) {
                    File f = new File(path);
                    String lower = path.toLowerCase();
                    // Paths that are neither a folder, an M3U file nor an existing file are
                    // skipped without counting. A text drop of arbitrary words therefore adds
                    // nothing and reports false.
                    if (f.isDirectory()) {
                        added += crate().addFolder(f);
                    } else if (lower.endsWith(".m3u") || lower.endsWith(".m3u8")) {
                        added += crate().addM3u(f);
                    } else if (f.isFile()) {
                        crate().add(path);
                        added++;
                    }
                }
                if (added > 0) refresh();
                System.out.println("[AutoDjCratePane] dropped " + added + " onto the crate");
                return added > 0;
            }
        });
    }

    private static String songPath(Object o) {
        if (!(o instanceof Song)) return null;
        Song s = (Song) o;
        String path = s.getSongPath();
        String name = s.getSongFilename();
        // If the song path is blank, the bare filename is used as the path. If the path is a
        // folder, the filename is joined onto it. Otherwise the path is returned as stored, even
        // when it does not exist, and the existence check happens later in importData.
        if (path == null || path.trim().isEmpty()) return name;
        File pf = new File(path);
        if (pf.isFile()) return path;
        if (pf.isDirectory() && name != null && !name.trim().isEmpty()) return new File(pf, name).getPath();
        return path;
    }

    /**
     * Per-crate-row BPM column: cached so the cell renderer doesn't re-run BPM
     * detection on every repaint. Only positive results are cached.
     */
    private final Map<String, Double> bpmCache = new HashMap<String, Double>();

    private double bpmFor(String path) {
        Double cached = bpmCache.get(path);
        if (cached != null) return cached;
        double bpm = 0.0;
        try {
            bpm = TrackAnalysis.bpmFor(path);
        } catch (Throwable ignored) {
            // Renderer-safe: a failed analysis just shows no BPM.
        }
        // A zero or failed result is not cached, so a track whose analysis is not ready yet is
        // tried again on a later repaint.
        if (bpm > 0) bpmCache.put(path, bpm);
        return bpm;
    }

    private static String shortName(String path) {
        if (path == null) return "—";
        String s = new File(path).getName();
        int dot = s.lastIndexOf('.');
        if (dot > 0) s = s.substring(0, dot);
        // Names longer than 44 characters are cut to 42 plus an ellipsis, giving 43 characters. A
        // leading-dot name such as ".hidden" keeps its dot, because dot > 0 is required.
        return s.length() > 44 ? s.substring(0, 42) + "…" : s;
    }

    /**
     * Tag every chrome widget for skinning. The crate list is a table; the picker is a
     * combo; the action buttons are keyed by their labels.
     */
    public void registerSkinIds() {
        SkinIds.reg(cratePicker, "dj.crate.picker", SkinKind.COMBO, SkinState.CONTROL);
        SkinIds.reg(list, "dj.crate.list", SkinKind.TABLE, SkinState.CONTROL);
        SkinIds.buttonsByText(getContent(), "dj.crate", Map.of("+", "new", "-", "delete", "Up", "up", "Down", "down", "Remove", "remove", "Fill\u2026", "fill"));
    }
}

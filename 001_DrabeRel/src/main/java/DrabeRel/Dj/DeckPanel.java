/*
 * Swing panel that shows one deck's loaded track, its length and play state, and an editable view
 * of the mixer's queue for that deck. A half-second timer runs only while the panel is showing and
 * calls refresh. Refresh copies the mixer queue under its lock and rebuilds the list model only
 * when the contents differ. Load, Up, Down, Remove and double-click use the list's selected index
 * as an index into the mixer's list, change that list directly, then refresh. Dropped library
 * songs, file lists or newline-separated path text become files or folder contents queued through
 * the mixer.
 */
package DrabeRel.Dj;

import DrabeRel.Skin.SkinTheme;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * One deck's UI: loaded-track readout and that deck's own queue.
 */
public final class DeckPanel extends JPanel {

    private final Deck         deck;
    private final DeckMixer    mixer;
    private final JLabel       title = new JLabel("—");
    private final JLabel       time  = new JLabel("0:00");
    /**
     * Mirrors mixer.queue(deck.id()) in the same order, because the selected index in this model
     * is used directly as an index into the mixer's list.
     */
    private final DefaultListModel<String> queueModel = new DefaultListModel<>();
    private final JList<String> queueList = new JList<>(queueModel);
    /**
     * Repeating 500 ms timer. It is not started here; the hierarchy listener starts it when the
     * panel becomes visible and stops it when it is hidden.
     */
    private final javax.swing.Timer tick;

    /** The deck this panel shows. */
    public Deck deck() { return deck; }

    public DeckPanel(DeckMixer mixer, Deck deck) {
        this.mixer = mixer;
        this.deck  = deck;

        SkinTheme t = SkinTheme.get();
        // Six rows: deck header, track title, time, an 8 px gap, the "Playlist" label, the growing
        // queue list and the button row.
        setLayout(new MigLayout("insets 8, fillx", "[grow,fill]", "[][][]8[][grow,fill][]"));
        setBackground(t.panelBg);

        JLabel hdr = new JLabel(deck.label());
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 15f));
        hdr.setForeground(t.textActive);
        add(hdr, "wrap 2");

        title.setForeground(t.textPrimary);
        title.setFont(title.getFont().deriveFont(12f));
        add(title, "growx, wrap 2");

        time.setForeground(t.textDim);
        time.setFont(time.getFont().deriveFont(11f));
        add(time, "wrap 6");

        // This deck's own queue.
        JLabel ql = new JLabel("Playlist");
        ql.setForeground(t.textPrimary);
        ql.setFont(ql.getFont().deriveFont(Font.BOLD, 11f));
        add(ql, "wrap 2");
        queueList.setBackground(t.panelBgDark);
        queueList.setForeground(t.textDim);
        queueList.setSelectionBackground(t.accentMid);
        queueList.setSelectionForeground(t.textActive);
        queueList.setBorder(null);
        // Seven rows set the scroll pane's preferred height; the grow constraint can still make it
        // taller.
        queueList.setVisibleRowCount(7);
        // Rows: BPM column (when known) + the short file name.
        queueList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(JList<?> l,
                    Object v, int i, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, v, i, sel, focus);
                String path = String.valueOf(v);
                // Runs on every repaint of a row. Only positive tempos are cached, so a track with
                // no known BPM is analysed again on each paint.
                double bpm = bpmFor(path);
                // For example, 128.4 BPM becomes "128  " (left-justified to five characters), then
                // two spaces, then the short file name.
                setText(bpm > 0 ? String.format("%-5.0f  %s", bpm, shortName(path))
                                : shortName(path));
                setToolTipText(path);
                return this;
            }
        });
        // Double-click a queued track to load it immediately.
        queueList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A single click only selects; a double click loads the selected row, exactly like
                // the Load button.
                if (e.getClickCount() == 2) loadSelected();
            }
        });
        JScrollPane sp = new JScrollPane(queueList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createLineBorder(t.panelBorder));
        sp.getViewport().setBackground(t.panelBgDark);
        add(sp, "grow, wrap 4");

        JPanel qrow = new JPanel(new MigLayout("insets 0, gap 4", "[][][][grow]", "[]"));
        qrow.setBackground(t.panelBg);
        qrow.add(btn("Load", t, e -> loadSelected()));
        qrow.add(btn("Up",   t, e -> move(-1)));
        qrow.add(btn("Down", t, e -> move(1)));
        qrow.add(btn("Remove", t, e -> removeSelected()));
        add(qrow, "growx");

        // Drag & drop: drop a song row, file(s), folder(s) or path text here to queue.
        installDropTarget(this);
        // Installed on both the panel and the list, so a drop over the list or anywhere else on
        // the panel is accepted.
        installDropTarget(queueList);

        // The isShowing check skips work if a tick fires after the panel has been hidden but
        // before the listener stops the timer.
        tick = new javax.swing.Timer(500, e -> { if (isShowing()) refresh(); });
        tick.setRepeats(true);
        addHierarchyListener(e -> {
            if (isShowing()) tick.start(); else tick.stop();
        });
        // Fills the labels and the list right away instead of waiting for the first tick.
        refresh();
    }

    /** Real file path for a dropped Song, or null if it isn't one. */
    private static String songPath(Object o) {
        // Resolves a Song to a path. If the path is blank it returns the filename, which may be
        // null. If the path is a file it returns the path. If the path is a folder it joins the
        // folder and filename, e.g. "/music" plus "a.mp3" gives "/music/a.mp3". Otherwise it
        // returns the path as given.
        if (!(o instanceof DrabeRel.Singer.Song s)) return null;
        String path = s.getSongPath();
        String name = s.getSongFilename();
        if (path == null || path.trim().isEmpty()) return name;
        java.io.File pf = new java.io.File(path);
        if (pf.isFile()) return path;                            // path IS the file
        if (pf.isDirectory() && name != null && !name.trim().isEmpty())
            return new java.io.File(pf, name).getPath();        // folder + filename
        return path;                                             // best effort
    }

    private void installDropTarget(JComponent c) {
        c.setTransferHandler(new javax.swing.TransferHandler() {
            // The song flavor can be null, so it is checked before use. Library rows, OS file
            // lists and plain text are accepted.
            @Override public boolean canImport(TransferSupport sup) {
                java.awt.datatransfer.DataFlavor song =
                        DrabeRel.Utils.TransferHandlers.SongTransferable.songFlavor();
                if (song != null && sup.isDataFlavorSupported(song)) return true;   // library rows
                if (sup.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) return true;
                return sup.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor);
            }
            @Override @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport sup) {
                // Reads the same flavors in the same priority as canImport: song, then file list,
                // then text. Only the first one supported is used.
                if (!canImport(sup)) return false;
                java.util.List<String> paths = new java.util.ArrayList<>();
                java.awt.datatransfer.DataFlavor songFlavor =
                        DrabeRel.Utils.TransferHandlers.SongTransferable.songFlavor();
                try {
                    if (songFlavor != null && sup.isDataFlavorSupported(songFlavor)) {
                        Object o = sup.getTransferable().getTransferData(songFlavor);
                        String p = songPath(o);   // resolve path, NOT the row toString()
                        if (p != null) paths.add(p);
                    } else if (sup.isDataFlavorSupported(
                            java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
                        Object d = sup.getTransferable().getTransferData(
                                java.awt.datatransfer.DataFlavor.javaFileListFlavor);
                        // Entries that are not File objects are skipped without error.
                        if (d instanceof java.util.List)
                            for (Object o : (java.util.List<?>) d)
                                if (o instanceof java.io.File)
                                    paths.add(((java.io.File) o).getPath());
                    } else {
                        String txt = String.valueOf(sup.getTransferable().getTransferData(
                                java.awt.datatransfer.DataFlavor.stringFlavor));
                        java.io.BufferedReader br =
                                new java.io.BufferedReader(new java.io.StringReader(txt));
                        // Each non-blank trimmed line is treated as one path.
                        for (String line = br.readLine(); line != null; line = br.readLine()) {
                            String t2 = line.trim();
                            if (!t2.isEmpty()) paths.add(t2);   // one path per line
                        }
                    }
                } catch (Throwable t) {
                    // Any failure while reading the transfer aborts the whole drop before anything
                    // is queued.
                    System.err.println("[DeckPanel] drop failed: " + t);
                    return false;
                }
                int queued = 0;
                for (String path : paths) {
                    java.io.File file = new java.io.File(path);
                    // A folder expands one level only. Its direct children that are files are
                    // queued in sorted order, and subfolders are skipped. For example, a folder
                    // holding b.mp3, a.mp3 and sub/ queues a.mp3 and then b.mp3. No filtering by
                    // file type is done.
                    if (file.isDirectory()) {
                        // listFiles returns null when the folder cannot be read, so that folder
                        // adds nothing.
                        java.io.File[] kids = file.listFiles();
                        if (kids != null) {
                            java.util.Arrays.sort(kids);
                            for (java.io.File k : kids) {
                                if (k.isFile()) {
                                    mixer.enqueue(deck.id(), k.getPath());
                                    queued++;
                                }
                            }
                        }
                    } else if (file.isFile()) {
                        mixer.enqueue(deck.id(), path);
                        queued++;
                    }
                    // else: neither a file nor a folder on disk — skip it.
                }
                if (queued > 0) refresh();
                System.out.println("[DeckPanel] dropped " + queued + " onto " + deck.label());
                // Returning false tells Swing the drop was rejected, which is also the result when
                // no path existed on disk.
                return queued > 0;
            }
        });
    }

    /**
     * Builds a themed button. Opaque with a filled content area is needed for the background
     * colour to paint.
     */
    private JButton btn(String text, SkinTheme t, java.awt.event.ActionListener a) {
        JButton b = new JButton(text);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBackground(t.buttonBg);
        b.setForeground(t.buttonPlayFg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(t.buttonBgTop),
                BorderFactory.createEmptyBorder(3, 9, 3, 9)));
        b.addActionListener(a);
        return b;
    }

    /**
     * The bounds check covers a list model that lags behind the mixer's queue until the next
     * refresh.
     */
    private void loadSelected() {
        int i = queueList.getSelectedIndex();
        java.util.List<String> q = mixer.queue(deck.id());
        if (i < 0 || i >= q.size()) return;
        // The entry is taken out of the queue before loading, so the track is not both loaded and
        // still queued.
        String path = q.remove(i);
        deck.load(path);
        refresh();
    }

    /**
     * Swaps the selected entry with its neighbour; -1 moves it up, +1 down. With four entries,
     * choosing Down on index 2 swaps 2 and 3 and selects 3. Up on index 0 gives j = -1 and does
     * nothing.
     */
    private void move(int delta) {
        int i = queueList.getSelectedIndex();
        java.util.List<String> q = mixer.queue(deck.id());
        int j = i + delta;
        if (i < 0 || j < 0 || i >= q.size() || j >= q.size()) return;
        // Swaps under the queue's own lock, the same lock refresh holds while taking its snapshot.
        synchronized (q) { String tmp = q.get(i); q.set(i, q.get(j)); q.set(j, tmp); }
        refresh();
        // Set after refresh, because refresh restores the old selected index; this moves the
        // selection along with the item.
        queueList.setSelectedIndex(j);
    }

    private void removeSelected() {
        int i = queueList.getSelectedIndex();
        java.util.List<String> q = mixer.queue(deck.id());
        if (i < 0 || i >= q.size()) return;
        q.remove(i);
        refresh();
    }

    /**
     * Shows the error text only when nothing is loaded and an error was recorded; otherwise it
     * shows the short name or a dash. The time reads m:ss plus the play state, e.g. 245 seconds
     * while playing gives "4:05   playing".
     */
    public void refresh() {
        String p = deck.loadedPath();
        String err = deck.lastError();
        if (p == null && err != null) {
            title.setText("Could not load — " + err);          // surface load failures
            title.setToolTipText(err);
        } else {
            title.setText(p == null ? "—" : shortName(p));
            title.setToolTipText(p);
        }
        int len = deck.lengthSeconds();
        time.setText(String.format("%d:%02d   %s", len / 60, len % 60,
                deck.player().isPlaying() ? "playing" : "stopped"));

        java.util.List<String> q = mixer.queue(deck.id());
        // Only rebuild the list if it actually changed.
        java.util.List<String> snapshot;
        // Copies under the lock, so the comparison and rebuild work on a list that other holders
        // of the lock cannot change mid-iteration.
        synchronized (q) { snapshot = new java.util.ArrayList<>(q); }
        if (!sameAsModel(snapshot)) {
            // The selection is kept by position, not by item, and only if that index still exists
            // after the rebuild.
            int sel = queueList.getSelectedIndex();
            queueModel.clear();
            for (String s : snapshot) queueModel.addElement(s);
            if (sel >= 0 && sel < queueModel.size()) queueList.setSelectedIndex(sel);
        }
    }

    /**
     * Compares element by element, so a reorder counts as a change and triggers a rebuild.
     */
    private boolean sameAsModel(java.util.List<String> l) {
        if (l.size() != queueModel.size()) return false;
        for (int i = 0; i < l.size(); i++)
            if (!l.get(i).equals(queueModel.get(i))) return false;
        return true;
    }

    /** BPM per path, cached once known. 0 = none. */
    private final java.util.Map<String, Double> bpmCache = new java.util.HashMap<>();
    /**
     * A failure in tempo analysis is treated as 0 (unknown), so it is neither cached nor shown.
     */
    private double bpmFor(String path) {
        Double c = bpmCache.get(path);
        if (c != null) return c;
        double bpm = 0;
        try { bpm = DrabeRel.Audio.TrackAnalysis.bpmFor(path); }
        catch (Throwable ignored) {}
        if (bpm > 0) bpmCache.put(path, bpm);
        return bpm;
    }

    /** File name without extension, cut short if longer than 44 characters. */
    private static String shortName(String path) {
        if (path == null) return "—";
        String s = new java.io.File(path).getName();
        int dot = s.lastIndexOf('.');
        // Using dot > 0 keeps names that start with a dot whole; "Track.mp3" becomes "Track".
        if (dot > 0) s = s.substring(0, dot);
        // Names longer than 44 characters are cut to 42 plus an ellipsis, 43 characters in all.
        return s.length() > 44 ? s.substring(0, 42) + "…" : s;
    }

    /** Tag this panel's components with skin-override ids. */
    public void registerSkinIds(String prefix) {
        DrabeRel.Skin.SkinIds.reg(queueList, prefix + ".playlist",
                DrabeRel.Skin.SkinKind.TABLE, DrabeRel.Skin.SkinState.CONTROL);
        DrabeRel.Skin.SkinIds.reg(title, prefix + ".playlist.title",
                DrabeRel.Skin.SkinKind.TEXT, DrabeRel.Skin.SkinState.STATIC);
        DrabeRel.Skin.SkinIds.reg(time, prefix + ".playlist.time",
                DrabeRel.Skin.SkinKind.TEXT, DrabeRel.Skin.SkinState.STATIC);
        // Buttons are matched by their label, so these keys must match the texts passed to btn in
        // the constructor.
        DrabeRel.Skin.SkinIds.buttonsByText(this, prefix + ".playlist",
                java.util.Map.of("Load", "load", "Up", "up", "Down", "down", "Remove", "remove"));
    }
}

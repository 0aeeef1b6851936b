/*
 * Builds a Swing settings panel for one visualization plugin: a title and an escaped description,
 * an active-background radio button and a master dim slider that write straight to PluginLoader
 * and VisualizationSettings, a live preview, and, when the plugin also implements the preset or
 * playlist interfaces, a filterable preset list and a playlist checklist. A hierarchy listener
 * starts the plugin's preview session and a 33 ms Swing timer when the pane becomes showing, and
 * stops both when it is hidden. Each tick repaints the preview, and every 15th tick pulls the
 * plugin's current preset back into the list. The list and the plugin share indexes into
 * allPresetNames through rowToPreset, and the syncing flag stops selection changes made in code
 * from being sent back to the plugin.
 */
package DrabeRel.MusicVideo;

import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Skin.SkinTheme;

import FensaLix.PlayerGUI;

import com.cyvatix.plugin.VisualizationPlugin;
import com.cyvatix.plugin.VisualizationPresetPlaylists;
import com.cyvatix.plugin.VisualizationPresets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Preferences panel for a visualization plugin: pick the active background,
 * set the master dim, read the plugin's description — and, when the plugin is
 * also a {@link VisualizationPresets}, step through its individual effects with
 * optional auto-cycling.
 * <p>
 * The preview renders the plugin's frame with the master dim over it and a
 * sample lyric on top.
 * <p>
 * The per-preset controls appear only when the plugin actually implements presets.
 */
public class VisualizationPane extends JPanel {

    /**
     * Fixed preview size in pixels. It is used for the preview component, for the frames requested
     * from the plugin, and for the session opened with onVisualizationStart.
     */
    private static final int RENDER_W = 300;
    private static final int RENDER_H = 216;
    /**
     * Timer period in milliseconds, about 30 ticks a second (1000 / 33 ≈ 30.3). It is also the
     * step the preview clock advances by when there is no song clock.
     */
    private static final int FPS_MS = 33;

    private final VisualizationPlugin plugin;
    private final PreviewSurface preview = new PreviewSurface();
    private final JSlider dim;
    private final JLabel dimValue = new JLabel();
    private final JRadioButton active;
    /**
     * Created in the constructor but started only by the hierarchy listener, once the pane is
     * showing.
     */
    private final Timer timer;

    // Preset controls — null/unused when the plugin doesn't implement them.
    private final VisualizationPresets presets;
    /**
     * Null unless the plugin implements the playlist interface; the playlist column and every
     * playlist menu or button are built only when it is non-null.
     */
    private final VisualizationPresetPlaylists playlists;
    /**
     * Assigned only by buildPlaylistControls, so these stay null when playlists is null;
     * reloadPlaylists checks playlistModel for that case.
     */
    private JList<String> playlistList;
    private javax.swing.DefaultListModel<String> playlistModel;
    /**
     * Assigned only by buildPresetControls, so they stay null when presets is null; syncFromPlugin
     * and updatePresetStatus check presetModel and presetStatus before using them.
     */
    private JList<String> presetList;
    private DefaultListModel<String> presetModel;
    private JCheckBox cycle, shuffle;
    private JTextField filter;
    /**
     * Replaced as a whole by reloadPresetNames. It starts empty, so a status update made before
     * the first load counts zero presets.
     */
    private List<String> allPresetNames = new ArrayList<>();
    /** presetList row → index within allPresetNames, kept in step with the filter. */
    private final List<Integer> rowToPreset = new ArrayList<>();
    private JSpinner every;
    private JLabel presetStatus;
    /** Guards presetList listeners while we move the selection ourselves. */
    private boolean syncing;
    /**
     * Counts timer ticks, but only when presets is non-null, because the && short-circuits the
     * increment away otherwise.
     */
    private int syncTick;

    /** Whether THIS pane currently owns a running preview session on the plugin. */
    private boolean previewRunning;

    /**
     * Builds the page top to bottom: title, description, the active/dim row, a hint, then the
     * preview with the optional playlist and preset columns. The timer and the hierarchy listener
     * come last, so they can only fire once every field they read has been assigned.
     */
    public VisualizationPane(VisualizationPlugin plugin) {
        this.plugin = plugin;
        // A plugin can implement either interface, both or neither; each cast result decides which
        // optional column is built below.
        this.presets = plugin instanceof VisualizationPresets ? (VisualizationPresets) plugin : null;
        this.playlists = plugin instanceof VisualizationPresetPlaylists ? (VisualizationPresetPlaylists) plugin : null;
        SkinTheme sk = SkinTheme.get();
        setLayout(new BorderLayout());
        setBackground(sk.panelBg);

        // Everything scrolls, so the page is never squeezed shorter than its
        // contents need.
        JPanel body = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 10, fillx", "[grow,fill]", "[][][][grow,fill]"));
        body.setBackground(sk.panelBg);
        JScrollPane bodyScroll = new JScrollPane(body,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        bodyScroll.setBorder(null);
        bodyScroll.getViewport().setBackground(sk.panelBg);
        // Scrolls 16 pixels per arrow click or wheel notch rather than the viewport's default of a
        // single pixel.
        bodyScroll.getVerticalScrollBar().setUnitIncrement(16);
        add(bodyScroll, BorderLayout.CENTER);

        JLabel title = new JLabel(plugin.getName());
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setForeground(sk.textPrimary);
        body.add(title, "wrap");

        // The description is escaped because a JLabel starting with <html> renders markup; the
        // fixed body width makes long text wrap instead of widening the page. A null description
        // shows as empty.
        JLabel desc = new JLabel("<html><body style='width:460px'>"
                + esc(plugin.getDescription()) + "</body></html>");
        desc.setForeground(sk.textDim);
        desc.setFont(desc.getFont().deriveFont(11f));
        body.add(desc, "wrap 8");

        // --- Active + dim ---
        JPanel row = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, gap 8", "[][][grow]", "[]"));
        row.setBackground(sk.panelBg);
        active = new JRadioButton("Use this background");
        active.setBackground(sk.panelBg);
        active.setForeground(sk.textPrimary);
        // The button is in no ButtonGroup, so each click toggles it; unticking passes an empty id,
        // which clears the active background.
        active.setSelected(plugin.getId().equals(PluginLoader.getActiveVisualizationId()));
        active.addActionListener(e -> PluginLoader.setActiveVisualization(
                active.isSelected() ? plugin.getId() : ""));
        row.add(active);

        JLabel dl = new JLabel("Dim:");
        dl.setForeground(sk.textPrimary);
        row.add(dl, "gapleft 16");
        // Range 0–100, starting at the stored percentage. The listener has no isAdjusting check,
        // so every step of a drag is written to the settings.
        dim = new JSlider(0, 100, VisualizationSettings.getMasterDimPercent());
        dim.setBackground(sk.panelBg);
        dim.setToolTipText("Master brightness applied to whatever background is drawn behind the lyrics");
        dimValue.setForeground(sk.textDim);
        dimValue.setText(dim.getValue() + "%");
        dim.addChangeListener(e -> {
            dimValue.setText(dim.getValue() + "%");
            VisualizationSettings.setMasterDimPercent(dim.getValue());
        });
        row.add(dim, "growx");
        row.add(dimValue);
        body.add(row, "growx, wrap 8");

        JLabel hint = new JLabel("Dim is a master applied on top of the background's own "
                + "brightness. The preview shows exactly what the projector will composite "
                + "behind the lyrics.");
        hint.setForeground(sk.textDim);
        hint.setFont(hint.getFont().deriveFont(10f));
        body.add(hint, "wrap 6");

        // --- Preview and presets ---
        JPanel bottom = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, fill", "[]14[grow,fill]", "[grow,fill]"));
        bottom.setBackground(sk.panelBg);

        // Preview + playlist editor share the left column: the preview at its
        // fixed render size, and the playlists grow in the space below it.
        JPanel left = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, fillx", "[" + RENDER_W + "!]", "[" + RENDER_H + "!][grow,fill]"));
        left.setBackground(sk.panelBg);
        left.add(preview, "w " + RENDER_W + "!, h " + RENDER_H + "!, wrap 8");
        // The preset column is added only when presets exist; otherwise the left column stands
        // alone in the bottom panel.
        if (playlists != null) left.add(buildPlaylistControls(sk), "grow");
        bottom.add(left, "top");
        if (presets != null) bottom.add(buildPresetControls(sk), "grow");
        body.add(bottom, "grow");

        // Runs on the Swing event thread. It skips work while the pane is hidden in case a tick
        // arrives after the pane has left the screen.
        timer = new Timer(FPS_MS, e -> {
            if (!isShowing()) return;
            preview.repaint();
            // 15 ticks × 33 ms ≈ 0.5 s, so a preset changed by the plugin's own cycling shows up
            // in the list within about half a second.
            if (presets != null && ++syncTick % 15 == 0) syncFromPlugin();
        });
        timer.setRepeats(true);

        // Hierarchy events arrive for many changes besides visibility. Comparing with
        // previewRunning makes each show call onVisualizationStart once and each hide call
        // onVisualizationStop once, in pairs.
        addHierarchyListener(e -> {
            boolean showing = isShowing();
            if (showing == previewRunning) return;
            previewRunning = showing;
            if (showing) {
                // Anything the plugin throws is swallowed, so a faulty plugin still gets its timer
                // started and stopped; the preview itself then reports the render failure.
                try { plugin.onVisualizationStart(RENDER_W, RENDER_H); } catch (Throwable ignored) {}
                timer.start();
            } else {
                // Stopping the timer before ending the session means no tick asks for a frame
                // after onVisualizationStop.
                timer.stop();
                try { plugin.onVisualizationStop(); } catch (Throwable ignored) {}
            }
        });
    }

    /** Resync from persisted state. */
    public void refresh() {
        // Reads the persisted state back into the controls. Programmatic setSelected on the
        // checkboxes fires no ActionEvent, so the enabled states below are set here directly.
        active.setSelected(plugin.getId().equals(PluginLoader.getActiveVisualizationId()));
        int pct = VisualizationSettings.getMasterDimPercent();
        // setValue fires the slider's change listener, which writes the same value back to the
        // settings; the comparison skips that when nothing changed.
        if (dim.getValue() != pct) dim.setValue(pct);
        if (presets != null) {
            // Pick up presets added since we last looked.
            presets.rescanPresets();
            reloadPresetNames();
            cycle.setSelected(presets.isCycling());
            shuffle.setSelected(presets.isShuffle());
            shuffle.setEnabled(presets.isCycling());
            every.setEnabled(presets.isCycling());
            // The spinner's minimum is 1. If the value differs, setValue fires the spinner
            // listener and writes it to the plugin, so a stored 0 comes back as 1.
            every.setValue(Math.max(1, presets.getCycleSeconds()));
        }
    }

    // ---------------------------------------------------------------- presets

    /** The preset browser: a filterable list, navigation, and the cycle options. */
    private JPanel buildPresetControls(SkinTheme sk) {
        // Seven rows: header, filter box, the list (the only growing row), navigation buttons,
        // cycle options, shuffle, and status.
        JPanel p = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, fill", "[grow,fill]", "[][][grow,fill][][][][]"));
        p.setBackground(sk.panelBg);

        JLabel hdr = new JLabel("Presets");
        hdr.setForeground(sk.textPrimary);
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 12f));
        p.add(hdr, "wrap 4");

        filter = new JTextField();
        filter.setBackground(sk.panelBgDark);
        filter.setForeground(sk.textActive);
        filter.setCaretColor(sk.textActive);
        filter.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.panelBorder),
                BorderFactory.createEmptyBorder(2, 5, 2, 5)));
        filter.setToolTipText("Type to narrow the list — matches the category too");
        // Each insert or removal rebuilds the whole list through applyFilter, which then reselects
        // the plugin's current preset if it survived the filter.
        filter.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { applyFilter(); }
            public void removeUpdate(DocumentEvent e) { applyFilter(); }
            public void changedUpdate(DocumentEvent e) { applyFilter(); }
        });
        p.add(filter, "growx, wrap 4");

        presetModel = new DefaultListModel<>();
        presetList = new JList<>(presetModel);
        presetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        presetList.setBackground(sk.panelBgDark);
        presetList.setForeground(sk.textDim);
        presetList.setSelectionBackground(sk.accentMid);
        presetList.setSelectionForeground(sk.textActive);
        presetList.setBorder(null);
        presetList.setVisibleRowCount(8);
        // Rows are sized from this one string instead of measuring every name, so the list keeps
        // the same preferred width whatever names load.
        presetList.setPrototypeCellValue("A reasonably long preset name goes here");
        // Show just the preset — not the category path. The category stays
        // searchable via the filter box, and the full name is in the tooltip.
        presetList.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(list, value, index, sel, focus);
                String full = String.valueOf(value);
                // Only the text after the last slash is shown; for example, "Ambient/Slow Drift"
                // displays as "Slow Drift", and a name without a slash is shown whole.
                int slash = full.lastIndexOf('/');
                setText(slash >= 0 ? full.substring(slash + 1) : full);
                setToolTipText(full);
                return this;
            }
        });
        // Ignores events still adjusting and events raised while syncing, so only a user's pick
        // reaches the plugin.
        presetList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || syncing) return;
            int row = presetList.getSelectedIndex();
            if (row >= 0 && row < rowToPreset.size()) {
                // Rows map through rowToPreset. For example, if the filter leaves rows 0 and 1
                // pointing at presets 4 and 9, clicking row 1 selects preset 9.
                presets.selectPreset(rowToPreset.get(row));
                updatePresetStatus();
            }
        });
        if (playlists != null) {
            // Right-click a preset → add it to a playlist.
            presetList.addMouseListener(new java.awt.event.MouseAdapter() {
                // The popup trigger can arrive on the press or on the release depending on the
                // platform, so both are checked.
                @Override public void mousePressed(java.awt.event.MouseEvent e) { maybe(e); }
                @Override public void mouseReleased(java.awt.event.MouseEvent e) { maybe(e); }
                private void maybe(java.awt.event.MouseEvent e) {
                    if (!e.isPopupTrigger()) return;
                    int row = presetList.locationToIndex(e.getPoint());
                    // Selects the row under the pointer first, because the menu acts on the
                    // selected row. The selection listener then also switches the plugin to that
                    // preset.
                    if (row >= 0) presetList.setSelectedIndex(row);
                    showAddToPlaylistMenu(presetList, e.getX(), e.getY());
                }
            });
        }

        JScrollPane sp = new JScrollPane(presetList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        sp.getViewport().setBackground(sk.panelBgDark);
        p.add(sp, "grow, wrap 6");

        // Navigation.
        JPanel btns = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, gap 6", "[][][grow]", "[]"));
        btns.setBackground(sk.panelBg);
        JButton next = skinButton(new JButton("Next"), sk);
        next.setToolTipText("Move to the next preset now");
        // Resyncs at once so the highlight moves now, without waiting up to 15 ticks for the
        // timer.
        next.addActionListener(e -> { presets.nextPreset(); syncFromPlugin(); });
        btns.add(next);
        JButton rnd = skinButton(new JButton("Random"), sk);
        rnd.setToolTipText("Jump to a random preset now");
        rnd.addActionListener(e -> { presets.randomPreset(); syncFromPlugin(); });
        btns.add(rnd);
        if (playlists != null) {
            JButton toList = skinButton(new JButton("Add to…"), sk);
            toList.setToolTipText("Put the highlighted preset in a playlist");
            // Opens the menu just below the button, with y set to the button's height.
            toList.addActionListener(e -> showAddToPlaylistMenu(toList, 0, toList.getHeight()));
            btns.add(toList);
        }
        p.add(btns, "growx, wrap 4");

        // Auto-cycle options.
        JPanel opts = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, gap 6", "[][][]", "[]"));
        opts.setBackground(sk.panelBg);
        // The starting state comes from the plugin. every and shuffle are assigned after this
        // listener is registered, but they exist by the time a click runs it.
        cycle = new JCheckBox("Cycle every", presets.isCycling());
        cycle.setBackground(sk.panelBg);
        cycle.setForeground(sk.textPrimary);
        cycle.setToolTipText("Change preset automatically. Off pins the one you pick.");
        cycle.addActionListener(e -> {
            presets.setCycling(cycle.isSelected());
            every.setEnabled(cycle.isSelected());
            shuffle.setEnabled(cycle.isSelected());
            updatePresetStatus();
        });
        opts.add(cycle);
        // Minimum 1, maximum 600, step 5. SpinnerNumberModel rejects a start value outside its
        // range, and Math.max lifts a stored 0 or a negative value to 1.
        every = new JSpinner(new SpinnerNumberModel(Math.max(1, presets.getCycleSeconds()), 1, 600, 5));
        ((JSpinner.DefaultEditor) every.getEditor()).getTextField().setColumns(3);
        // Every change, including each arrow step, is pushed to the plugin as it happens.
        every.addChangeListener(e -> presets.setCycleSeconds((Integer) every.getValue()));
        every.setEnabled(cycle.isSelected());
        opts.add(every);
        JLabel secs = new JLabel("sec");
        secs.setForeground(sk.textDim);
        opts.add(secs);
        p.add(opts, "growx, wrap 2");

        shuffle = new JCheckBox("Shuffle", presets.isShuffle());
        shuffle.setBackground(sk.panelBg);
        shuffle.setForeground(sk.textPrimary);
        shuffle.setToolTipText("Cycle in random order rather than down the list");
        shuffle.setEnabled(cycle.isSelected());
        shuffle.addActionListener(e -> presets.setShuffle(shuffle.isSelected()));
        p.add(shuffle, "wrap 4");

        // A single space gives the label one line of height before the first status is written.
        presetStatus = new JLabel(" ");
        presetStatus.setForeground(sk.textDim);
        presetStatus.setFont(presetStatus.getFont().deriveFont(10f));
        p.add(presetStatus, "growx");

        // Runs last because applyFilter, syncFromPlugin and updatePresetStatus use the list, the
        // model and the status label created above.
        reloadPresetNames();
        return p;
    }

    // --------------------------------------------------------------- playlists

    /**
     * The playlist column: which playlists are INCLUDED in cycling (a checkbox
     * each — tick several to shuffle across them), plus create/delete.
     */
    private JPanel buildPlaylistControls(SkinTheme sk) {
        // Three rows: header, the checklist (which takes the spare height), and the New/Delete
        // buttons.
        JPanel p = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, fill", "[grow,fill]", "[][grow,fill][]"));
        p.setBackground(sk.panelBg);

        JLabel hdr = new JLabel("Playlists");
        hdr.setForeground(sk.textPrimary);
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 12f));
        hdr.setToolTipText("Tick one or more to shuffle only from those. None ticked = everything.");
        p.add(hdr, "wrap 4");

        playlistModel = new javax.swing.DefaultListModel<>();
        playlistList = new JList<>(playlistModel);
        playlistList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        playlistList.setBackground(sk.panelBgDark);
        playlistList.setBorder(null);
        playlistList.setVisibleRowCount(4);
        // Inline enable/disable — a checkbox renderer on a single-selection list.
        // The tick shows inclusion in cycling; the highlighted row is just the
        // one you're editing.
        playlistList.setCellRenderer(new javax.swing.ListCellRenderer<String>() {
            private final JCheckBox box = new JCheckBox();
            @Override public Component getListCellRendererComponent(JList<? extends String> list,
                    String value, int index, boolean sel, boolean focus) {
                box.setText(value + "  (" + playlists.getPlaylistContents(value).size() + ")");
                box.setSelected(playlists.isPlaylistEnabled(value));
                box.setOpaque(true);
                box.setBackground(sel ? sk.accentMid : sk.panelBgDark);
                box.setForeground(playlists.isPlaylistEnabled(value) ? sk.textActive : sk.textDim);
                return box;
            }
        });
        // A click anywhere on a row toggles it — the label is just a bigger target
        // for the checkbox. (Selection still follows via the default handler.)
        playlistList.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                int row = playlistList.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even for a click below the last one, so
                // the cell-bounds test keeps empty space from toggling anything.
                if (row < 0 || !playlistList.getCellBounds(row, row).contains(e.getPoint())) return;
                String name = playlistModel.get(row);
                playlists.setPlaylistEnabled(name, !playlists.isPlaylistEnabled(name));
                playlistList.repaint();
                // The status is refreshed because toggling a playlist can change the cycling pool
                // size it reports.
                updatePresetStatus();
            }
        });
        JScrollPane sp = new JScrollPane(playlistList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        sp.getViewport().setBackground(sk.panelBgDark);
        p.add(sp, "grow, wrap 4");

        JPanel btns = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, gap 5", "[][][grow]", "[]"));
        btns.setBackground(sk.panelBg);
        JButton add = skinButton(new JButton("New…"), sk);
        add.setToolTipText("Create an empty playlist");
        add.addActionListener(e -> newPlaylist());
        btns.add(add);
        JButton del = skinButton(new JButton("Delete"), sk);
        del.setToolTipText("Delete the highlighted playlist");
        del.addActionListener(e -> deleteSelectedPlaylist());
        btns.add(del);
        p.add(btns, "growx");

        // The preset column is built after this one, so presetStatus is still null here and
        // updatePresetStatus returns at once.
        reloadPlaylists();
        return p;
    }

    /** Rebuild the playlist rows and reapply any selection that's still valid. */
    private void reloadPlaylists() {
        if (playlists == null || playlistModel == null) return;
        // The selection is kept by name, because clearing the model drops it. If that name is no
        // longer listed, nothing is reselected.
        String keep = playlistList.getSelectedValue();
        playlistModel.clear();
        for (String n : playlists.getPlaylistNames()) playlistModel.addElement(n);
        if (keep != null) playlistList.setSelectedValue(keep, false);
        updatePresetStatus();
    }

    private void newPlaylist() {
        // Returns null when the dialog is cancelled, and then nothing happens.
        String raw = javax.swing.JOptionPane.showInputDialog(this, "Name for the new playlist:",
                "New playlist", javax.swing.JOptionPane.PLAIN_MESSAGE);
        if (raw == null) return;
        // A null result means the plugin refused the name. The name returned, not the raw text, is
        // what gets selected below.
        String made = playlists.createPlaylist(raw);
        if (made == null) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "That name can't be used — it may be empty or already taken.",
                    "New playlist", javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        reloadPlaylists();
        // The true flag scrolls the new row into view. showAddToPlaylistMenu relies on this
        // selection to find out which playlist was made.
        playlistList.setSelectedValue(made, true);
    }

    private void deleteSelectedPlaylist() {
        String name = playlistList.getSelectedValue();
        if (name == null) {
            javax.swing.JOptionPane.showMessageDialog(this, "Pick a playlist first.",
                    "Delete playlist", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The count only shapes the wording, for example "Delete "Chill" and its 3 presets?"
        // versus just "?" for an empty playlist.
        int n = playlists.getPlaylistContents(name).size();
        int ok = javax.swing.JOptionPane.showConfirmDialog(this,
                "Delete \"" + name + "\"" + (n > 0 ? " and its " + n + " presets?" : "?")
                        + "\nThe presets themselves are not touched.",
                "Delete playlist", javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.WARNING_MESSAGE);
        if (ok != javax.swing.JOptionPane.YES_OPTION) return;
        playlists.deletePlaylist(name);
        reloadPlaylists();
    }

    /** Popup: add the highlighted preset to any playlist, or make a new one. */
    private void showAddToPlaylistMenu(java.awt.Component under, int x, int y) {
        // The selected row is mapped through rowToPreset, so the menu works on the real preset
        // index even while a filter is active.
        int row = presetList.getSelectedIndex();
        if (row < 0 || row >= rowToPreset.size()) {
            javax.swing.JOptionPane.showMessageDialog(this, "Pick a preset first.",
                    "Add to playlist", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int presetIdx = rowToPreset.get(row);
        String presetName = allPresetNames.get(presetIdx);
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        for (String name : playlists.getPlaylistNames()) {
            // Membership is checked by name, while additions and removals are made by index; in is
            // captured when the menu is built, so each item's label and action agree.
            boolean in = playlists.getPlaylistContents(name).contains(presetName);
            javax.swing.JMenuItem it = new javax.swing.JMenuItem((in ? "✓ Remove from " : "Add to ") + name);
            it.addActionListener(e -> {
                if (in) playlists.removeFromPlaylist(name, presetIdx);
                else playlists.addToPlaylist(name, presetIdx);
                playlistList.repaint();
                updatePresetStatus();
            });
            menu.add(it);
        }
        // With no playlists, a disabled placeholder keeps the menu from showing only a separator
        // and the create item.
        if (playlists.getPlaylistNames().isEmpty()) {
            javax.swing.JMenuItem none = new javax.swing.JMenuItem("No playlists yet");
            none.setEnabled(false);
            menu.add(none);
        }
        menu.addSeparator();
        javax.swing.JMenuItem mk = new javax.swing.JMenuItem("New playlist…");
        mk.addActionListener(e -> {
            // newPlaylist returns nothing, so the selection before and after the call shows
            // whether a playlist was created; a cancel or a refused name leaves the selection
            // unchanged.
            String before = playlistList.getSelectedValue();
            newPlaylist();
            String made = playlistList.getSelectedValue();
            // Only a freshly created playlist changes the selection.
            if (made != null && !made.equals(before)) { playlists.addToPlaylist(made, presetIdx); playlistList.repaint(); }
            updatePresetStatus();
        });
        menu.add(mk);
        // x and y are relative to the component the menu is shown under: the pointer position for
        // a right-click, or just below the button.
        menu.show(under, x, y);
    }

    /** Apply the skin's colours and border to a button. */
    private static JButton skinButton(JButton b, SkinTheme sk) {
        // Opaque with a filled content area, so the skin's background colour is actually painted
        // behind the text.
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBackground(sk.buttonBg);
        b.setForeground(sk.buttonPlayFg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.buttonBgTop),
                BorderFactory.createEmptyBorder(3, 12, 3, 12)));
        return b;
    }

    /** Cache the preset names and refill the list. */
    private void reloadPresetNames() {
        // Any change to the plugin's names must come through here, because rowToPreset holds
        // indexes into this list and is rebuilt only by applyFilter.
        allPresetNames = presets.getPresetNames();
        applyFilter();
    }

    /** Fill the list, honouring the search box. */
    private void applyFilter() {
        // Both sides are lower-cased, so matching ignores case, and it runs over the full name
        // including the category path. An empty query keeps every name.
        String q = filter == null ? "" : filter.getText().trim().toLowerCase();
        // Clearing the model fires selection changes; the flag keeps them from selecting a preset
        // in the plugin.
        syncing = true;
        try {
            presetModel.clear();
            rowToPreset.clear();
            // After the loop, model row r shows allPresetNames.get(rowToPreset.get(r)), and the
            // two lists have the same length.
            for (int i = 0; i < allPresetNames.size(); i++) {
                String n = allPresetNames.get(i);
                if (q.isEmpty() || n.toLowerCase().contains(q)) {
                    presetModel.addElement(n);
                    rowToPreset.add(i);
                }
            }
        } finally {
            syncing = false;
        }
        // Runs after syncing is reset, so it can restore the highlight the rebuild removed.
        syncFromPlugin();
    }

    /** Highlight whatever preset the plugin says is current, and label it. */
    private void syncFromPlugin() {
        if (presets == null || presetModel == null) return;
        int cur = presets.getCurrentPresetIndex();
        // For example, current preset 9 with rowToPreset [4, 9] gives row 1. It gives -1 when the
        // current preset is filtered out, and the highlight is then left alone.
        int row = rowToPreset.indexOf(cur);
        // Skipping an unchanged row avoids redundant selection events and scrolling on every
        // half-second sync.
        if (row >= 0 && presetList.getSelectedIndex() != row) {
            syncing = true;
            try {
                // The selection is set under syncing, so the listener does not send the same index
                // straight back to the plugin.
                presetList.setSelectedIndex(row);
                presetList.ensureIndexIsVisible(row);
            } finally {
                syncing = false;
            }
        }
        updatePresetStatus();
    }

    /**
     * Builds a line such as "12 of 120 · cycling 30 · now: Slow Drift" from the filter count, the
     * cycling pool and the current preset.
     */
    private void updatePresetStatus() {
        if (presetStatus == null) return;
        int total = allPresetNames.size();
        int shown = presetModel == null ? 0 : presetModel.size();
        // With no names at all, the line points the user to plugin settings rather than showing
        // counts.
        if (total == 0) {
            presetStatus.setText("No presets found — set the folder in Plugin settings.");
            return;
        }
        int i = presets.getCurrentPresetIndex();
        // A current index outside the cached names, such as -1, shows as a dash.
        String cur = i >= 0 && i < total ? shortName(allPresetNames.get(i)) : "—";
        String count = shown == total ? total + " presets" : shown + " of " + total;
        // When the cycling pool differs from the full list, say how many
        // presets cycling actually draws from.
        String pool = "";
        if (playlists != null) {
            int inPlay = playlists.getCyclePoolSize();
            // The pool is mentioned only when it differs from the full count; with no playlist
            // support, nothing is added.
            if (inPlay != total) pool = " · cycling " + inPlay;
        }
        presetStatus.setText(count + pool
                + (presets.isCycling() ? " · now: " : " · pinned: ") + cur);
    }

    private static String shortName(String n) {
        // The filename is the useful part; the category path is noise at this width.
        int slash = n.lastIndexOf('/');
        String s = slash >= 0 ? n.substring(slash + 1) : n;
        // Names over 46 characters are cut to 44 plus an ellipsis; a 50-character name becomes 45
        // characters.
        return s.length() > 46 ? s.substring(0, 44) + "…" : s;
    }

    private static String esc(String s) {
        // & is replaced first, so the ampersands in the entities added next are not escaped a
        // second time.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Read the host's song clock for this background, so the preview follows
     *  the music (see {@link VisualizationPlugin#renderFrame}). NaN when there is
     *  none, and the preview falls back to its own clock. */
    private double songClock() {
        try {
            // When the host reference is null or the lookup throws, NaN is returned and the
            // preview uses its own clock.
            PlayerGUI g = Main.mpg;
            return g == null ? Double.NaN : g.backgroundClockFor(plugin.getId());
        } catch (Throwable ex) {
            return Double.NaN;
        }
    }

    // --------------------------------------------------------------- preview

    /**
     * The preview surface: a black backing, the plugin's frame stretched over
     * it, then the master dim and a sample lyric.
     */
    private final class PreviewSurface extends JPanel {
        /**
         * t is the preview's time in seconds passed to renderFrame; nullFrames counts consecutive
         * paints that got no frame.
         */
        private double t = 0;
        private int nullFrames = 0;

        PreviewSurface() {
            setBackground(Color.BLACK);
            setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder));
            setPreferredSize(new Dimension(RENDER_W, RENDER_H));
        }

        @Override
        protected void paintComponent(Graphics base) {
            // Each paint starts from solid black, so a message, a failed render or a frame with
            // transparent parts never shows leftovers.
            super.paintComponent(base);
            Graphics2D g = (Graphics2D) base;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());

            java.awt.image.BufferedImage frame;
            try {
                // Follow the song position when there is one; otherwise advance
                // by one timer tick.
                double song = songClock();
                // A song position of 12.5 sets t to 12.5. Without one, each paint adds 0.033 s,
                // whether the timer or some other repaint caused it.
                if (!Double.isNaN(song)) t = song;
                else t += FPS_MS / 1000.0;
                frame = plugin.renderFrame(RENDER_W, RENDER_H, t);
            } catch (Throwable ex) {
                // The exception is discarded and the message is drawn on the black backing in
                // place of the frame.
                drawMessage(g, "This background threw while rendering.");
                return;
            }
            if (frame == null) {
                nullFrames++;
                drawMessage(g, nullFrames < 60 ? "Starting…"
                        : "This background is not producing frames — see the log.");
                return;
            }
            nullFrames = 0;

            float d = VisualizationSettings.effectiveDim();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The frame is stretched to the component's current size with bilinear filtering, in
            // case the panel is larger or smaller than the render size.
            g.drawImage(frame, 0, 0, getWidth(), getHeight(), null);
            if (d < 0.999f) {
                // The black overlay's alpha is 1 - d, so d = 0.6 darkens by 40%. Values of 0.999
                // and above skip the overlay entirely.
                g.setColor(new Color(0f, 0f, 0f, 1f - d));
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // Mark the band the lyric occupies and give it a sample, so the
            // user judges contrast against the text it will actually carry —
            // not against an empty screen.
            g.setColor(new Color(255, 255, 255, 26));
            // At 216 px high, the guide lines fall at y = 64 and y = 151.
            int top = (int) (getHeight() * 0.30), bot = (int) (getHeight() * 0.70);
            g.drawLine(0, top, getWidth(), top);
            g.drawLine(0, bot, getWidth(), bot);
            String sample = "LYRICS APPEAR HERE";
            // The font starts at 11% of the height, about 23.8 pt at 216 px.
            float size = getHeight() * 0.11f;
            g.setFont(g.getFont().deriveFont(Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            int room = (int) (getWidth() * 0.92);
            // If the text is wider than 92% of the panel (276 px at 300 wide), the size is scaled
            // by room/width. For example, a 300 px string shrinks by 276/300. The positive-width
            // test rules out dividing by zero.
            if (fm.stringWidth(sample) > room && fm.stringWidth(sample) > 0) {
                size = size * room / fm.stringWidth(sample);
                g.setFont(g.getFont().deriveFont(Font.BOLD, size));
                fm = g.getFontMetrics();
            }
            g.setColor(new Color(255, 255, 255, 210));
            // Centred across the width; adding half the ascent to the midline puts the baseline so
            // the capitals sit roughly centred in height.
            g.drawString(sample, (getWidth() - fm.stringWidth(sample)) / 2,
                    getHeight() / 2 + fm.getAscent() / 2);
        }

        private void drawMessage(Graphics2D g, String msg) {
            g.setColor(SkinTheme.get().textDim);
            FontMetrics fm = g.getFontMetrics();
            // Uses whatever font the graphics context has, centred across the width with the
            // baseline on the vertical midline.
            g.drawString(msg, (getWidth() - fm.stringWidth(msg)) / 2, getHeight() / 2);
        }
    }
}

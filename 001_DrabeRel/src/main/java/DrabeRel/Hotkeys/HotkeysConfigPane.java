package DrabeRel.Hotkeys;

import DrabeRel.Main;
import DrabeRel.RunMode;
import DrabeRel.Utils.SkinnedOptionPane;

import com.cyvatix.plugin.GlobalHotkeyProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Preferences page for hotkeys: master switches, global opt-in, the full action table and
 * an editor for the selected rows. One action per row; its in-app and global keys sit side
 * by side, and the scope being edited is chosen in the editor.
 * <p>
 * A filter box and a mode selector narrow the table. Several rows may be selected at once,
 * and Remove applies to each of them.
 */
public final class HotkeysConfigPane extends JPanel implements Scrollable {

    /** The page stays white whatever the skin says, so its colours are fixed here. */
    private static final Color BG = Color.WHITE;
    private static final Color FG = Color.BLACK;
    private static final Color FG_DIM = new Color(0x70, 0x70, 0x70);
    /** Muted, not blank: still readable as the thing it is. */
    private static final Color INERT = new Color(0x9a, 0x9a, 0x9a);
    private static final Color ACCENT = new Color(0x00, 0x5f, 0xb3);
    private static final Color BORDER_C = new Color(0x33, 0x33, 0x55);
    private static final Color WARN = new Color(0xa0, 0x50, 0x00);
    private static final Color CHANGED = new Color(0x00, 0x4c, 0x99);
    /** Deeper red than WARN, for keys that failed to register. */
    private static final Color FAIL = new Color(0xc0, 0x1e, 0x1e);

    /** Column indices. A key cell may show several keys. */
    static final int COL_CATEGORY = 0;
    static final int COL_ACTION   = 1;
    static final int COL_MODE     = 2;
    static final int COL_APP      = 3;
    static final int COL_GLOBAL   = 4;
    static final int COL_STATUS   = 5;
    private static final String[] COLUMNS = {
            "Category", "Action", "Mode", "In-app key", "Global key", "Status"};

    /** Shown instead of a name when a binding no longer names a loaded action. */
    static final String NOT_FOUND = "(action not found)";

    private final HotkeyService svc;
    private final Prompter prompter;

    /** Edits work on a copy and are committed by savePreferences. */
    private final Keymap defaults = Keymap.defaults();
    private Keymap working;
    private boolean dirty;
    private boolean loading;

    private final List<Row> rows = new ArrayList<>();
    private final Model model = new Model();
    private final JTable table = new PinnedTable(model);
    private final TableRowSorter<Model> sorter = new TableRowSorter<>(model);
    private final JTextField filter = new JTextField(18);
    private final JComboBox<String> modeFilter = new JComboBox<>();
    private final JCheckBox master = new JCheckBox("Hotkeys on");
    private final JCheckBox globalBox = new JCheckBox("Enable global hotkeys "
            + "(work while QUP isn't the focused window)");
    private final JCheckBox mediaBox = new JCheckBox("Take over the keyboard's media keys");
    /** Why global keys are unavailable, if they are. */
    private final JLabel globalReason = new JLabel();
    /** Which provider is registering, and what it reports. */
    private final JLabel providerLabel = new JLabel();
    /** The top-level window we watch so the pause always ends, however it is dismissed. */
    private Window watchedWindow;

    private final HotkeyCaptureField keyField = new HotkeyCaptureField();
    private final JComboBox<String> scopeCombo = new JComboBox<>(new String[] {"In-app", "Global"});
    private final JButton setButton = new JButton("Set");
    private final JButton removeButton = new JButton("Remove");
    private final JButton restoreButton = new JButton("Restore defaults");
    private final JLabel keyHint = new JLabel(" ");
    /** Notice shown when ComponentShadows reports a reason; hidden otherwise. */
    private final JLabel shadowNotice = new JLabel();
    /** What Set and Remove will do for the current selection and scope. */
    private final JLabel rowHint = new JLabel(" ");
    private final JLabel notice = new JLabel(" ");
    /** The full text of the last notice. */
    private String noticeText = "";

    /** Uses the shared service and a skinned confirm dialog. */
    public HotkeysConfigPane() {
        this(HotkeyService.get(),
                (title, message) -> SkinnedOptionPane.showConfirmDialog(
                        Main.cp, message, title) == javax.swing.JOptionPane.YES_OPTION);
    }

    /** Injectable so the reassignment prompt can be answered in tests. */
    public HotkeysConfigPane(HotkeyService svc, Prompter prompter) {
        this.svc = svc;
        this.prompter = prompter;

        setBackground(BG);
        setLayout(new MigLayout("insets 10, fillx, wrap 1", "[grow,fill]", ""));
        add(buildSwitches());
        add(buildGlobal());
        add(buildTable());
        add(buildEditor());

        /* Actions may be registered after construction. */
        svc.registry().addListener(() -> SwingUtilities.invokeLater(this::refreshRows));
        /* On every show or hide: pause or resume global keys, and re-read the
         * keymap on showing unless there are unsaved edits. */
        addHierarchyListener(e -> {
            // Hierarchy events also report parent and displayability changes; only a change in
            // showing is acted on here.
            if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) == 0) {
                return;
            }
            // The pause follows visibility first, so it is in place before the keymap is re-read.
            panelShowing(isShowing());
            // Re-reading while dirty would replace the working copy and lose the user's unsaved
            // edits.
            if (isShowing() && !dirty) {
                reload();
            }
        });
        /* Registration outcomes arrive later; repaint the rows and the provider line. */
        svc.globals().addListener(() -> SwingUtilities.invokeLater(() -> {
            // fireTableRowsUpdated(0, -1) would be an invalid range, so an empty table is skipped.
            if (!rows.isEmpty()) {
                model.fireTableRowsUpdated(0, rows.size() - 1);
            }
            // The provider line carries the failure count, which changes with each registration
            // outcome.
            updateProviderLabel();
        }));

        reload();
        applyFilter();
    }

    private JPanel buildSwitches() {
        JPanel p = panel("Hotkeys", new MigLayout("insets 6, fillx, wrap 1", "[grow,fill]", "[]0[]"));
        master.setToolTipText("Off disables every hotkey. Your bindings are kept.");
        master.addActionListener(e -> {
            // Ignore clicks while reload is setting the switches from the keymap; otherwise
            // loading would mark the page dirty.
            if (loading) return;
            // Only the working copy changes here; the service sees it on savePreferences.
            working.setEnabled(master.isSelected());
            touched();
            say(master.isSelected() ? "Hotkeys are on."
                    : "Hotkeys are off. Nothing below fires until this is on again; "
                            + "your bindings are kept.");
        });
        p.add(master);
        p.add(caption("Off disables every hotkey without touching your bindings."));
        return p;
    }

    private JPanel buildGlobal() {
        JPanel p = panel("Global hotkeys", new MigLayout("insets 6, fillx, wrap 1",
                "[grow,fill]", "[]0[]8[]0[]6[]"));
        globalBox.addActionListener(e -> {
            if (loading) return;
            working.setGlobalEnabled(globalBox.isSelected());
            touched();
            // Turning global keys on or off changes the inert, pending and failure states of every
            // row, so all rows are redrawn.
            refreshRows();
        });
        mediaBox.addActionListener(e -> {
            if (loading) return;
            working.setMediaKeys(mediaBox.isSelected());
            touched();
        });
        p.add(globalBox);
        p.add(caption("Keys in the Global key column run even while another program has focus."));
        p.add(mediaBox);
        p.add(caption("While this is on, other media players (Spotify, browsers) stop responding "
                + "to the media keys for as long as QUP is running."));
        globalReason.setForeground(WARN);
        p.add(globalReason);
        providerLabel.setForeground(FG_DIM);
        providerLabel.setFont(providerLabel.getFont().deriveFont(11f));
        p.add(providerLabel);
        return p;
    }

    private JPanel buildTable() {
        JPanel p = panel("Actions", new MigLayout("insets 6, fillx, wrap 4",
                "[][grow,fill][][]", "[][grow,fill][]"));
        p.add(new JLabel("Filter:"));
        p.add(filter, "growx");
        p.add(new JLabel("Show:"));
        modeFilter.setModel(new DefaultComboBoxModel<>(new String[] {
                "This mode (" + RunMode.active().label() + ")", "All modes", "Karaoke", "DJ"}));
        p.add(modeFilter);
        filter.setToolTipText("Matches action name, category, mode and key");
        filter.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
        });
        // Changing the mode selector re-runs the same filter as typing in the filter box.
        modeFilter.addActionListener(e -> applyFilter());

        table.setRowSorter(sorter);
        table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        RowRenderer renderer = new RowRenderer();
        // Each width's position is its column index, COL_CATEGORY through COL_STATUS. The loop
        // also gives every column the shared renderer.
        int[] widths = {95, 190, 60, 120, 130, 250};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) selectionChanged();
        });
        /* A click in a key column selects that scope in the editor. */
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // The point is converted to a model column, so the check still holds if the
                // columns are ever reordered.
                int col = table.convertColumnIndexToModel(
                        table.columnAtPoint(e.getPoint()));
                if (col == COL_APP) {
                    // Index 0 is In-app and index 1 is Global, the same mapping editorScope reads.
                    scopeCombo.setSelectedIndex(0);
                } else if (col == COL_GLOBAL) {
                    scopeCombo.setSelectedIndex(1);
                }
            }
        });
        /* Delete in the table does what the Remove button does. */
        table.getInputMap(javax.swing.JComponent.WHEN_FOCUSED)
                .put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0),
                        "qup.hotkeys.remove");
        table.getActionMap().put("qup.hotkeys.remove", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Delete goes through the same path as the button, including its "nothing to
                // remove" notice.
                removeSelected();
            }
        });

        JScrollPane sp = new JScrollPane(table);
        /* Fill the corner beside the header above the scrollbar. */
        JPanel corner = new JPanel();
        corner.setBackground(DrabeRel.Utils.CpanelLightDefaults.BG_HEADER);
        sp.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner);
        // This is only the preferred size. The "h 200:340:" constraint below sets the real height
        // range.
        table.setPreferredScrollableViewportSize(new Dimension(600, 320));
        p.add(sp, "span 4, grow, h 200:340:");
        p.add(caption("Blue: changed by you.  Grey key: can't fire (see Status).  "
                + "\"deleted\": removed with Remove, back with Restore defaults."),
                "span 4");
        shadowNotice.setForeground(WARN);
        shadowNotice.setVisible(false);
        p.add(shadowNotice, "span 4, hidemode 3");
        return p;
    }

    private JPanel buildEditor() {
        JPanel p = panel("Edit", new MigLayout("insets 6, fillx", "[][]16[][]push", "[]4[]4[]2[]"));
        p.add(new JLabel("Key:"));
        p.add(keyField, "w 190!");
        p.add(new JLabel("Scope:"));
        p.add(scopeCombo, "wrap");

        keyField.setOnChange(this::keyChanged);
        scopeCombo.addActionListener(e -> scopeChanged());
        keyHint.setForeground(WARN);
        p.add(keyHint, "span, growx, wrap");

        JPanel buttons = new JPanel(new MigLayout("insets 0", "[][]push[]", ""));
        buttons.setOpaque(false);
        setButton.setToolTipText("Bind the selected action to this key "
                + "(its old key in this scope is replaced)");
        removeButton.setToolTipText("Delete the selected actions' keys in this scope (Delete)");
        restoreButton.setToolTipText("Every shipped binding back; your other bindings are left alone");
        setButton.addActionListener(e -> setBinding());
        removeButton.addActionListener(e -> removeSelected());
        restoreButton.addActionListener(e -> restoreDefaults());
        buttons.add(setButton, "w 80!");
        buttons.add(removeButton, "w 80!");
        buttons.add(restoreButton);
        p.add(buttons, "span, growx, wrap");

        rowHint.setForeground(FG_DIM);
        p.add(rowHint, "span, growx, wrap");
        notice.setForeground(WARN);
        p.add(notice, "span, growx");
        return p;
    }

    // ---- lifecycle ----

    void reload() {
        // A fresh copy is taken every time, so edits since the last save are discarded. The
        // constructor and the showing handler call this only when that is wanted.
        working = svc.keymap().copy();
        dirty = false;
        // Set before the switches are updated and cleared in finally, so an exception cannot leave
        // the listeners muted.
        loading = true;
        try {
            master.setSelected(working.enabled());
            globalBox.setSelected(working.globalEnabled());
            mediaBox.setSelected(working.mediaKeys());
            String reason = svc.globalUnavailableReason();
            /* Global options are greyed out, with the reason shown, while
             * global hotkeys are unavailable. */
            globalBox.setEnabled(reason == null);
            mediaBox.setEnabled(reason == null);
            globalReason.setText(reason == null ? "" : html(reason));
            globalReason.setVisible(reason != null);
            String shadows = ComponentShadows.unavailableReason();
            shadowNotice.setText(shadows == null ? "" : html(shadows));
            shadowNotice.setVisible(shadows != null);
            // Inside the loading block so the label reads the fresh working copy.
            updateProviderLabel();
        } finally {
            loading = false;
        }
        // Rows are rebuilt after loading is cleared. refreshRows does not check the flag, so the
        // order is only for clarity.
        refreshRows();
        // An empty text clears the notice left over from the previous session.
        say("");
    }

    /**
     * Saves the working copy and hands a copy of it to the service. The page stays dirty
     * if saving failed.
     */
    public void savePreferences() {
        // A clean page writes nothing. working is null only if nothing has been loaded yet.
        if (!dirty || working == null) return;
        boolean ok = BindingStore.save(working);
        // The service always gets the new keymap, even if the store reports failure, so live keys
        // match what the page shows. It gets a copy so later edits to working stay private until
        // the next save.
        svc.setKeymap(working.copy());
        // On failure dirty stays true, so the next save tries again and reload on showing does not
        // overwrite the edits.
        if (ok) dirty = false;
    }

    private void touched() {
        dirty = true;
    }

    // ---- binding operations ----

    /** Returns true when the binding was set. */
    boolean setBinding() {
        List<Row> sel = selectedRows();
        // Set needs exactly one target. With zero or several rows selected it only explains and
        // changes nothing.
        if (sel.size() != 1) {
            say("Select one action to set its key.");
            return false;
        }
        String id = sel.get(0).actionId;
        KeyStroke ks = keyField.getKey();
        // A null key means the capture field holds nothing usable yet.
        if (ks == null) {
            say("Press the key first, in Key.");
            return false;
        }
        Binding.Scope scope = editorScope();

        /* The key is already this action's only key in this scope. */
        List<Binding> now = working.bindingsFor(id, scope);
        // Only a no-op when the key is already the sole binding in this scope. If the action has
        // several keys, Set still runs and collapses them to this one.
        if (now.size() == 1 && ks.equals(now.get(0).key())) {
            say("Nothing to change.");
            return false;
        }
        /* A key held by another action is only taken after asking. */
        Keymap.BindResult r = working.setKey(id, scope, ks, false, defaults);
        if (r.status() == Keymap.BindResult.Status.CONFLICT) {
            Binding holder = r.conflictsWith();
            String msg = HotkeyText.render(ks) + (scope == Binding.Scope.GLOBAL ? " (global)" : "")
                    + " is already assigned to " + label(holder.actionId()) + ". Reassign?";
            if (!prompter.confirm("Key already assigned", msg)) {
                say("Not changed: " + HotkeyText.render(ks) + " still runs "
                        + label(holder.actionId()) + ".");
                return false;
            }
            // Second attempt with force on, once the user has agreed. The result may still be
            // REFUSED or INVALID_KEY, which the switch below handles.
            r = working.setKey(id, scope, ks, true, defaults);
        }
        switch (r.status()) {
            case REFUSED:
                say("Can't use " + HotkeyText.render(ks) + ": " + r.reason() + ".");
                return false;
            case INVALID_KEY:
                say("Can't use that key: " + r.reason() + ".");
                return false;
            // A conflict that survives the forced attempt changes nothing and sets no new notice.
            case CONFLICT:
                return false;
            default:
                break;
        }
        touched();
        // Rows are rebuilt before selecting, because the rebuild can add or reorder rows, and row
        // positions are only valid afterwards.
        refreshRows();
        // The edited action becomes the only selection, even if several rows were selected before
        // the rebuild.
        selectAction(id);
        // The binding is built again only for the warning checks; working already holds the real
        // one.
        Binding b = Binding.of(id, ks, scope);
        StringBuilder sb = new StringBuilder(
                label(id) + ": " + scopeWord(scope) + " key is " + HotkeyText.render(ks) + ".");
        // Set only when the forced reassignment took the key from another action.
        if (r.conflictsWith() != null) {
            sb.append(" ").append(label(r.conflictsWith().actionId()))
              .append(" no longer has a key there.");
        }
        String w = warningsFor(b);
        if (w != null) sb.append(" ").append(w);
        say(sb.toString());
        return true;
    }

    /**
     * Removes the selected rows' keys in the edited scope. A default key stays deleted
     * until Restore defaults; a key the user set is dropped, and a default it replaced
     * may come back. The result is reported in the notice.
     */
    void removeSelected() {
        Binding.Scope scope = editorScope();
        // A snapshot taken before any removal. Comparing against it afterwards reveals defaults
        // that removeKey brought back.
        List<Binding> before = new ArrayList<>(working.bindings);
        int deleted = 0;
        int dropped = 0;
        for (Row r : selectedRows()) {
            // Each binding removeKey returns counts once. A default goes into the "deleted" count
            // and a user key into the "dropped" count. One row can add to both.
            for (Binding gone : working.removeKey(r.actionId, scope, defaults)) {
                if (Keymap.isDefault(gone, defaults)) {
                    deleted++;
                } else {
                    dropped++;
                }
            }
        }
        // No key removed means nothing changed, so the page is not marked dirty.
        if (deleted + dropped == 0) {
            say("The selection has no " + scopeWord(scope) + " key to remove.");
            return;
        }
        touched();

        /* Bindings that were not there before the removal are defaults that came back. */
        List<String> back = new ArrayList<>();
        for (Binding b : working.bindings) {
            // Matched by same-ness, not identity, so a binding that was only rebuilt is not
            // reported as having come back.
            if (!Keymap.containsSame(before, b)) {
                back.add(label(b.actionId()) + " on " + HotkeyText.render(b.key()));
            }
        }

        StringBuilder sb = new StringBuilder();
        if (deleted > 0) {
            sb.append(deleted == 1 ? "Deleted a default key" : "Deleted " + deleted + " default keys")
              .append("; deleted until Restore defaults. ");
        }
        if (dropped > 0) {
            sb.append(dropped == 1 ? "Removed your key. " : "Removed " + dropped + " of your keys. ");
        }
        if (!back.isEmpty()) {
            sb.append("Default back: ").append(String.join(", ", back)).append('.');
        }
        refreshRows();
        // trim drops the trailing space left by the last sentence appended.
        say(sb.toString().trim());
    }

    /**
     * Restores the shipped bindings after asking; the user's other bindings stay. When
     * restoring would change nothing, it only says so.
     */
    void restoreDefaults() {
        /* Preview on a copy and compare serialized forms to see whether anything
         * would change; the working keymap is only touched once confirmed. */
        Keymap after = working.copy();
        after.restoreDefaults(defaults);
        // The plan is taken from working before any restore. Its counts describe what would
        // happen, not what already happened.
        Keymap.RestorePlan plan = working.planRestore(defaults);
        // Equal serialized forms mean restoring would change nothing, so there is no dialog and
        // the page is not marked dirty.
        if (BindingStore.serialize(after, defaults).equals(
                BindingStore.serialize(working, defaults))) {
            // stillReplaced counts shipped bindings that stay off because another binding holds
            // their key. A non-zero count gets its own explanation.
            say(plan.stillReplaced() == 0
                    ? "Everything is already at its default."
                    : "Nothing to restore. " + plan.stillReplaced() + " shipped "
                            + (plan.stillReplaced() == 1 ? "binding is" : "bindings are")
                            + " off because your other bindings hold their keys; "
                            + "Remove those to bring them back.");
            return;
        }
        String msg = "Restores " + plan.restored() + " shipped "
                + (plan.restored() == 1 ? "binding" : "bindings") + ". Your "
                + plan.kept() + " other " + (plan.kept() == 1 ? "binding" : "bindings")
                + " (DJ, plugins) " + (plan.kept() == 1 ? "is" : "are")
                + " not affected."
                + (plan.stillReplaced() > 0
                        ? "\n\n" + plan.stillReplaced() + " shipped "
                                + (plan.stillReplaced() == 1 ? "binding stays" : "bindings stay")
                                + " off, because one of those other bindings holds its key."
                        : "")
                + "\n\nThe on/off switches are not changed.";
        // A declined dialog leaves working and the dirty flag unchanged.
        if (!prompter.confirm("Restore defaults", msg)) return;
        // Runs on working itself, not on the preview. Only bindings change; the message promises
        // the on/off switches stay as they are.
        working.restoreDefaults(defaults);
        touched();
        refreshRows();
        say("Defaults restored.");
    }

    /**
     * Warnings for a binding that was just set: component shadows, and the same key
     * bound to another action in the other scope.
     */
    String warningsFor(Binding b) {
        List<String> out = new ArrayList<>();
        KeyStroke ks = b.key();
        // A shadow warning means components take this key before the hotkey sees it.
        String shadow = ComponentShadows.warning(ks, b.scope());
        if (shadow != null) {
            out.add(shadow + ".");
        }
        // An in-app key is warned when the same key is global for a different action. A global key
        // gets the mirror warning. The same action bound in both scopes is not warned about.
        if (b.scope() == Binding.Scope.APP) {
            Binding g = working.lookup(ks, Binding.Scope.GLOBAL);
            if (g != null && !g.actionId().equals(b.actionId())) {
                out.add(HotkeyText.render(ks) + " is also a global hotkey for "
                        + label(g.actionId()) + ", which takes the key first while "
                        + "global hotkeys are on.");
            }
        } else {
            Binding a = working.lookup(ks, Binding.Scope.APP);
            if (a != null && !a.actionId().equals(b.actionId())) {
                out.add("While global hotkeys are on, this takes "
                        + HotkeyText.render(ks) + " before its in-app binding ("
                        + label(a.actionId()) + ") can run.");
            }
        }
        // Null, not an empty string, so callers can skip the extra sentence.
        return out.isEmpty() ? null : String.join(" ", out);
    }

    /** The scope being edited, chosen in the scope combobox. */
    private Binding.Scope editorScope() {
        // Any index other than 1, including -1 for no selection, counts as In-app.
        return scopeCombo.getSelectedIndex() == 1
                ? Binding.Scope.GLOBAL : Binding.Scope.APP;
    }

    private static String scopeWord(Binding.Scope s) {
        return s == Binding.Scope.GLOBAL ? "global" : "in-app";
    }

    /** Live feedback on the key in the capture field, before Set is pressed. */
    void keyChanged() {
        KeyStroke ks = keyField.getKey();
        String hint = keyField.note();
        // The capture field's own note takes priority; the rule checks run only when it has none
        // and a key is present.
        if (hint == null && ks != null) {
            // A refusal replaces every other hint, since such a key cannot be set at all.
            String refusal = KeyRules.refusal(ks, editorScope());
            if (refusal != null) {
                hint = "Can't be used: " + refusal + ".";
            } else {
                /* A key can warn and conflict at once; both are shown. */
                List<String> parts = new ArrayList<>();
                String shadow = ComponentShadows.warning(ks, editorScope());
                if (shadow != null) parts.add(shadow + ".");
                /* A holder is named unless it is the single selected action itself. */
                List<Row> sel = selectedRows();
                Binding holder = working.lookup(ks, editorScope());
                // With several rows selected, any holder is named, because Set will be disabled or
                // ask anyway.
                if (holder != null && (sel.size() != 1
                        || !holder.actionId().equals(sel.get(0).actionId))) {
                    parts.add("Now " + scopeWord(editorScope()) + " on "
                            + label(holder.actionId()) + "; Set will ask to reassign it.");
                }
                hint = parts.isEmpty() ? null : String.join(" ", parts);
            }
        }
        // A single space instead of empty keeps the label's height, so the layout does not jump.
        keyHint.setText(hint == null ? " " : html(hint));
        updateButtons();
    }

    /** Switching scope loads the selected action's key in that scope. */
    private void scopeChanged() {
        List<Row> sel = selectedRows();
        // With several rows or none selected, the key field is left as it is; only the hints are
        // refreshed.
        if (sel.size() == 1) loadKey(sel.get(0));
        rowHint.setText(html(rowHint(sel)));
        // The refusal and holder checks depend on scope, so the key hint is re-evaluated for the
        // new scope.
        keyChanged();
    }

    /** Loads the single selected action's key and refreshes the hints. */
    private void selectionChanged() {
        List<Row> sel = selectedRows();
        if (sel.size() == 1) loadKey(sel.get(0));
        rowHint.setText(html(rowHint(sel)));
        keyChanged();
    }

    private void loadKey(Row row) {
        List<Binding> now = working.bindingsFor(row.actionId, editorScope());
        // An action with several keys in a scope loads only its first one. With no key, the field
        // is cleared.
        keyField.setKey(now.isEmpty() ? null : now.get(0).key());
    }

    /** What Set and Remove will do for the selection in the edited scope. */
    String rowHint(List<Row> sel) {
        Binding.Scope scope = editorScope();
        String sw = scopeWord(scope);
        if (sel.isEmpty()) {
            return "Select an action, press its key in Key, then Set. Click the In-app key "
                    + "or Global key column to choose which of its keys you're editing.";
        }
        // With several rows selected the hint speaks in general terms; the per-action details
        // below need a single target.
        if (sel.size() > 1) {
            /* Several targets have no single key to describe. */
            return sel.size() + " selected. Remove deletes their " + sw
                    + " keys: a default stays deleted until Restore defaults, and a "
                    + "key you set is dropped so its default comes back.";
        }
        String id = sel.get(0).actionId;
        List<Binding> now = working.bindingsFor(id, scope);
        Binding def = Keymap.defaultFor(id, scope, defaults);
        String name = label(id);

        /* Keys of an action that isn't loaded are kept. */
        if (svc.registry().byId(id) == null) {
            return "The action " + id + " isn't loaded (a plugin that is off or "
                    + "uninstalled?). Its keys are kept and work again when it is back. "
                    + "Set changes the key; Remove drops it.";
        }
        if (now.isEmpty()) {
            /* The default in this scope was deleted. */
            if (working.isDeleted(id, scope) && def != null) {
                return "The default " + sw + " key " + HotkeyText.render(def.key())
                        + " was deleted with Remove. Set a key to bind it again, or "
                        + "Restore defaults.";
            }
            /* Another action holds this action's default key. */
            if (def != null) {
                // The default key is looked up in this scope. A non-null holder is another action,
                // because this action has no key here.
                Binding holder = working.lookup(def.key(), scope);
                if (holder != null) {
                    return "Its default " + sw + " key " + HotkeyText.render(def.key())
                            + " now runs " + label(holder.actionId()) + ". Set a key "
                            + "here, or remove that one and " + HotkeyText.render(def.key())
                            + " comes back.";
                }
            }
            return name + " has no " + sw + " key. Press one in Key, then Set.";
        }
        Binding b = now.get(0);
        // The action's own default key. Set and Remove treat it differently from a key the user
        // set.
        if (Keymap.isDefault(b, defaults)) {
            return "Default " + sw + " key. Set replaces it, and removing the replacement "
                    + "brings " + HotkeyText.render(b.key()) + " back. Remove deletes it "
                    + "until Restore defaults.";
        }
        /* Say which defaults come back, on which key, when this key is removed. */
        List<String> back = new ArrayList<>();
        for (Binding d : defaults.bindings) {
            // Lists every default that this user key displaced, including other actions' defaults,
            // except ones the user has deleted, which stay off.
            if (Keymap.replaces(b, d)
                    && !working.isDeleted(d.actionId(), d.scope())) {
                back.add(d.actionId().equals(id) ? "the default " + HotkeyText.render(d.key()) + " comes back"
                        : label(d.actionId()) + " comes back on " + HotkeyText.render(d.key()));
            }
        }
        return "Your " + sw + " key. Remove drops it"
                + (back.isEmpty() ? "." : " and " + String.join(", and ", back) + ".");
    }

    private void updateButtons() {
        List<Row> sel = selectedRows();
        // Set needs exactly one row and a captured key. Refusals are reported at Set, not by
        // disabling the button.
        setButton.setEnabled(sel.size() == 1 && keyField.getKey() != null);
        /* Remove is enabled when any selected row has a key in the edited scope. */
        boolean any = false;
        // Remove turns on as soon as one selected row has something to remove; rows without keys
        // are skipped when it runs.
        for (Row r : sel) {
            if (!working.bindingsFor(r.actionId, editorScope()).isEmpty()) {
                any = true;
                break;
            }
        }
        removeButton.setEnabled(any);
    }

    /** Seam for the reassignment prompt; tests answer it. */
    public interface Prompter {
        boolean confirm(String title, String message);
    }

    /** One row per action; a key cell shows every key behind the action. */
    static final class Row {
        /** The identity a row carries. Its key cells are read from the working copy. */
        final String actionId;

        Row(String actionId) {
            this.actionId = actionId;
        }
    }

    void refreshRows() {
        /* Keep the selection across the rebuild. */
        Set<String> keep = new LinkedHashSet<>();
        // The selection is kept by action id, not by row number, because the rebuild can reorder
        // rows.
        for (Row r : selectedRows()) keep.add(r.actionId);

        rows.clear();
        /* Registered actions first (registry order), then ids that only have
         * bindings, so bindings of actions that aren't loaded stay visible. */
        Set<String> ids = new LinkedHashSet<>();
        for (HotkeyAction a : svc.registry().all()) ids.add(a.id());
        // Ids that only occur in bindings, such as those of an action that is not loaded, go after
        // the registered ones.
        for (Binding b : working.bindings) ids.add(b.actionId());
        for (String id : ids) rows.add(new Row(id));

        // A full data change clears the sorter's selection, which is why it is re-added
        // afterwards.
        model.fireTableDataChanged();
        /* Re-add the selection over the fresh rows. */
        for (String id : keep) selectAction(id, true);
        // Called even if nothing changed, so the key field and hints match the current working
        // copy.
        selectionChanged();
    }

    /** Selects one action by id, replacing the selection. Returns true if it was selected. */
    boolean selectAction(String actionId) {
        // Clearing first makes this a single selection; the private form only adds to it.
        table.clearSelection();
        return selectAction(actionId, true);
    }

    private boolean selectAction(String actionId, boolean extend) {
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).actionId.equals(actionId)) continue;
            // The model row must be converted for the table. -1 means the row is filtered out, and
            // it cannot be selected.
            int v = table.convertRowIndexToView(i);
            if (v < 0) return false;
            table.getSelectionModel().addSelectionInterval(v, v);
            table.scrollRectToVisible(table.getCellRect(v, 0, true));
            return true;
        }
        return false;
    }

    /** Selected rows, so one operation can apply to each. */
    List<Row> selectedRows() {
        List<Row> out = new ArrayList<>();
        for (int v : table.getSelectedRows()) {
            int m = table.convertRowIndexToModel(v);
            // Selected indices can briefly point past the end of rows during a rebuild; those are
            // dropped rather than thrown on.
            if (m >= 0 && m < rows.size()) out.add(rows.get(m));
        }
        return out;
    }

    /**
     * Filter by mode first, then by text over name, category, mode, keys and id.
     */
    private void applyFilter() {
        String q = filter.getText().trim().toLowerCase(Locale.ROOT);
        sorter.setRowFilter(new RowFilter<Model, Integer>() {
            @Override
            public boolean include(Entry<? extends Model, ? extends Integer> e) {
                // For this model the identifier is the model row index into rows.
                Row row = rows.get(e.getIdentifier());

                HotkeyAction a = svc.registry().byId(row.actionId);
                // An action that is not loaded has no modes, so it is never hidden by the Show
                // selector.
                if (a != null && !modePasses(a)) return false;

                if (q.isEmpty()) return true;
                // The text match covers the rendered cells plus the raw id. Key cells therefore
                // match in their displayed form, and "deleted (...)" text matches too.
                String hay = (cell(row, COL_CATEGORY) + " " + cell(row, COL_ACTION) + " "
                        + cell(row, COL_MODE) + " " + cell(row, COL_APP) + " "
                        + cell(row, COL_GLOBAL) + " " + row.actionId).toLowerCase(Locale.ROOT);
                return hay.contains(q);
            }
        });
        // Filtering can hide selected rows, so the editor and hints are refreshed.
        selectionChanged();
    }

    /** Whether an action passes the Show selector. */
    private boolean modePasses(HotkeyAction a) {
        switch (modeFilter.getSelectedIndex()) {
            case 1:
                return true;
            case 2:
                return a.availableIn(RunMode.KARAOKE);
            case 3:
                return a.availableIn(RunMode.DJ);
            // Index 0, and any unexpected index, means the active run mode.
            default:
                return a.availableIn(RunMode.active());
        }
    }

    String cell(Row row, int col) {
        HotkeyAction a = svc.registry().byId(row.actionId);
        switch (col) {
            case COL_CATEGORY:
                return a != null ? a.category() : "";
            case COL_ACTION:
                /* A binding whose action is absent still shows, named by its id. */
                return a != null ? a.displayName() : NOT_FOUND + " " + row.actionId;
            case COL_MODE:
                if (a == null) return "?";
                // An action is taken to be in exactly one mode unless its modes equal BOTH.
                return a.modes().equals(HotkeyAction.BOTH) ? "Both"
                        : (a.availableIn(RunMode.KARAOKE) ? "Karaoke" : "DJ");
            case COL_APP:
                return keyText(row, Binding.Scope.APP);
            case COL_GLOBAL:
                return keyText(row, Binding.Scope.GLOBAL);
            default:
                return status(row, a);
        }
    }

    /**
     * Every key behind the action in this scope, plus its media key in the global column
     * while media keys are taken over. An empty cell shows a deleted default as
     * "deleted (key)".
     */
    private String keyText(Row row, Binding.Scope scope) {
        List<Binding> now = working.bindingsFor(row.actionId, scope);
        List<String> keys = new ArrayList<>();
        for (Binding b : now) {
            // A binding whose key doesn't parse is shown by its raw spec, so it stays visible and
            // can be fixed.
            keys.add(b.key() != null ? HotkeyText.render(b.key()) : b.keySpec());
        }
        if (scope == Binding.Scope.GLOBAL) {
            Integer vk = mediaKeyOf(row.actionId);
            if (vk != null) {
                keys.add("Media " + HotkeyText.mediaName(vk));
            }
        }
        // Only an empty cell can show a deleted default. A scope that still has another key shows
        // that key instead.
        if (keys.isEmpty()) {
            Binding def = Keymap.defaultFor(row.actionId, scope, defaults);
            return working.isDeleted(row.actionId, scope) && def != null
                    ? "deleted (" + HotkeyText.render(def.key()) + ")" : "";
        }
        return String.join(", ", keys);
    }

    /** The media key an action answers to, only while media keys are taken over. */
    private Integer mediaKeyOf(String actionId) {
        // Media keys count only while the takeover switch is on in the working copy, not in the
        // saved one.
        if (!working.mediaKeys()) return null;
        // MEDIA_KEYS maps a key code to an action id. The first entry naming this action wins.
        for (Map.Entry<Integer, String> e : GlobalHotkeys.MEDIA_KEYS.entrySet()) {
            if (e.getValue().equals(actionId)) return e.getKey();
        }
        return null;
    }

    private boolean hasGlobal(Row row) {
        return !working.bindingsFor(row.actionId, Binding.Scope.GLOBAL).isEmpty()
                || mediaKeyOf(row.actionId) != null;
    }

    /**
     * Why global keys in a row couldn't be registered, as reported by the provider, or
     * null when none failed.
     */
    String globalFailure(Row row) {
        List<String> out = new ArrayList<>();
        for (Binding b : working.bindingsFor(row.actionId, Binding.Scope.GLOBAL)) {
            GlobalHotkeyProvider.Result r = svc.globals().outcome(b);
            // A null outcome means none has been reported yet. That is the pending state, not a
            // failure.
            if (r == null || r instanceof GlobalHotkeyProvider.Result.Registered) continue;
            out.add(HotkeyText.render(b.key()) + " (" + label(row.actionId)
                    + ") couldn't be registered: " + GlobalHotkeys.describe(r) + ".");
        }
        Integer vk = mediaKeyOf(row.actionId);
        if (vk != null) {
            GlobalHotkeyProvider.Result r = svc.globals().mediaOutcome(vk);
            if (r != null && !(r instanceof GlobalHotkeyProvider.Result.Registered)) {
                out.add("Media " + HotkeyText.mediaName(vk) + " (" + label(row.actionId)
                        + ") couldn't be registered: " + GlobalHotkeys.describe(r) + ".");
            }
        }
        return out.isEmpty() ? null : String.join(" ", out);
    }

    /**
     * Whether the row has a legal global key with no registration outcome yet; it
     * registers when Preferences closes.
     */
    private boolean globalPending(Row row) {
        /* Nothing is pending while global hotkeys are inactive. */
        if (svc.globalInactiveReason(working) != null) return false;
        for (Binding b : working.bindingsFor(row.actionId, Binding.Scope.GLOBAL)) {
            // Only keys that parse and are not refused could ever register, so only they can be
            // pending.
            if (b.key() != null
                    && KeyRules.refusal(b.key(), Binding.Scope.GLOBAL) == null
                    && svc.globals().outcome(b) == null) {
                return true;
            }
        }
        Integer vk = mediaKeyOf(row.actionId);
        return vk != null && svc.globals().mediaOutcome(vk) == null;
    }

    private void updateProviderLabel() {
        GlobalHotkeyProvider p = svc.globals().provider();
        String text = "Provider: " + (p == null ? "none" : p.name()) + ".";
        // A provider that reports its own unavailable reason gets only the name line, with no
        // pause or failure details.
        if (p != null && p.unavailableReason() == null) {
            /* While the page is open the global keys are paused. */
            if (svc.globals().paused() && working != null
                    && working.globalEnabled() && working.enabled()) {
                text += " Global keys are released while this page is open, so a key "
                        + "that is already bound can be pressed here.";
            }
            int f = svc.globals().failures();
            if (f > 0) {
                text += " " + f + (f == 1 ? " global key couldn't be registered"
                        : " global keys couldn't be registered") + " (marked in red).";
            }
        }
        providerLabel.setText(html(text));
    }

    /**
     * Pauses the global keys while the page is showing, so a bound key can be pressed
     * here, and resumes them when the page or its window is hidden.
     */
    private void panelShowing(boolean showing) {
        /* Watch the window directly too, so hiding it always ends the pause. */
        Window w = SwingUtilities.getWindowAncestor(this);
        if (showing) {
            svc.globals().setPaused(true);
            // A listener is added only the first time a given window is seen, so repeated showings
            // do not stack listeners.
            if (w != null && w != watchedWindow) {
                watchedWindow = w;
                w.addComponentListener(new java.awt.event.ComponentAdapter() {
                    @Override
                    public void componentHidden(java.awt.event.ComponentEvent e) {
                        // Hiding the window always resumes global keys, even if no hierarchy event
                        // reaches this panel.
                        svc.globals().setPaused(false);
                    }
                });
            }
        } else if (w == null || !w.isShowing()) {
            svc.globals().setPaused(false);
        }
        updateProviderLabel();
    }

    /**
     * Whether a scope differs from its default: any key where there is no default, or
     * anything other than exactly the default.
     */
    private boolean changed(Row row, Binding.Scope scope) {
        List<Binding> now = working.bindingsFor(row.actionId, scope);
        Binding def = Keymap.defaultFor(row.actionId, scope, defaults);
        // With no default in this scope, any key at all counts as changed.
        if (def == null) {
            return !now.isEmpty();
        }
        // Several keys, or one key that is not the same as the default, count as changed. One
        // matching key does not.
        return now.size() != 1 || !Keymap.same(now.get(0), def);
    }

    /** Global keys that can't fire because global hotkeys are inactive. */
    private boolean globalInert(Row row) {
        return hasGlobal(row) && svc.globalInactiveReason(working) != null;
    }

    /** The Status column: default, changed or deleted, plus warnings about the keys. */
    private String status(Row row, HotkeyAction a) {
        List<String> s = new ArrayList<>();
        List<Binding> app = working.bindingsFor(row.actionId, Binding.Scope.APP);
        List<Binding> glob = working.bindingsFor(row.actionId, Binding.Scope.GLOBAL);
        boolean anyKey = !app.isEmpty() || !glob.isEmpty();
        boolean appChanged = changed(row, Binding.Scope.APP);
        boolean globChanged = changed(row, Binding.Scope.GLOBAL);
        // Only the first matching state is listed, in this order: not loaded, in-app deleted,
        // global deleted, default, changed. A row with no keys and no changes gets no state word.
        if (a == null) {
            s.add("Not loaded (kept)");
        } else if (working.isDeleted(row.actionId, Binding.Scope.APP)) {
            s.add("In-app key deleted");
        } else if (working.isDeleted(row.actionId, Binding.Scope.GLOBAL)) {
            s.add("Global key deleted");
        } else if (!appChanged && !globChanged) {
            if (anyKey) s.add("Default");
        } else {
            s.add("Changed");
        }
        // Each loop reports at most one problem for its scope. The first binding with a problem
        // ends it, and a shadow-free binding moves on to the next.
        for (Binding b : app) {
            KeyStroke ks = b.key();
            if (ks == null) {
                s.add("key doesn't parse");
                break;
            }
            if (KeyRules.refusal(ks, Binding.Scope.APP) != null) {
                s.add("refused");
                break;
            }
            if (working.appUnreachable(b)) {
                s.add("hidden by a global key");
                break;
            }
            /* Name the kinds of component that shadow the key, at most three. */
            List<String> where = ComponentShadows.shadowsOf(ks);
            if (where.isEmpty()) continue;
            List<String> kinds = new ArrayList<>();
            for (String w : where) {
                /* The kind is the part before " (". */
                String k = w.contains(" (") ? w.substring(0, w.indexOf(" (")) : w;
                if (!kinds.contains(k)) kinds.add(k);
            }
            // At most three kinds are listed, joined by "/". For example four kinds show the first
            // three followed by "…".
            s.add("not in " + String.join("/", kinds.subList(0, Math.min(3, kinds.size())))
                    + (kinds.size() > 3 ? "…" : ""));
            break;
        }
        for (Binding b : glob) {
            KeyStroke ks = b.key();
            if (ks == null) {
                s.add("global key doesn't parse");
                break;
            }
            if (KeyRules.refusal(ks, Binding.Scope.GLOBAL) != null) {
                s.add("global key refused");
                break;
            }
            // For a global key, the only shadow warning reported here is described as one about
            // the Windows key.
            if (ComponentShadows.warning(ks, Binding.Scope.GLOBAL) != null) {
                s.add("global key uses the Windows key");
                break;
            }
        }
        if (app.size() > 1 || glob.size() > 1) {
            s.add("more than one key");
        }
        /* Inactive, not registered and pending are different states. */
        if (globalInert(row)) {
            s.add("global key can't fire");
        } else if (globalFailure(row) != null) {
            s.add("✗ global key not registered");
        } else if (globalPending(row)) {
            s.add("global key registers when Preferences closes");
        }
        return String.join(" · ", s);
    }

    /**
     * Hover text for a cell: refusals, registration failures, the reason global keys are
     * inactive, and shadow warnings. Null when there is nothing to warn about.
     */
    private String tooltip(Row row, int col) {
        // A refusal is the first thing shown. A global key that cannot parse is skipped here,
        // since the Status cell already says it doesn't parse.
        if (col == COL_GLOBAL || col == COL_STATUS) {
            for (Binding b : working.bindingsFor(row.actionId, Binding.Scope.GLOBAL)) {
                if (b.key() == null) continue;
                String refusal = KeyRules.refusal(b.key(), Binding.Scope.GLOBAL);
                if (refusal != null) return refusal;
            }
            /* While global keys are inactive, a past registration outcome is not reported. */
            String fail = globalInert(row) ? null : globalFailure(row);
            if (fail != null) {
                return fail + " Choose another key, or close the program that holds it "
                        + "and reopen Preferences.";
            }
            if (globalInert(row)) {
                String r = svc.globalInactiveReason(working);
                // The Global cell always gets the inactive reason. The Status cell gets it only
                // when it is non-null.
                if (col == COL_GLOBAL || r != null) return r;
            }
            for (Binding b : working.bindingsFor(row.actionId, Binding.Scope.GLOBAL)) {
                String w = ComponentShadows.warning(b.key(), Binding.Scope.GLOBAL);
                if (w != null) return w;
            }
        }
        // Reached only when the global checks return nothing, so a Status tooltip always puts
        // global problems before in-app ones.
        if (col == COL_APP || col == COL_STATUS) {
            for (Binding b : working.bindingsFor(row.actionId, Binding.Scope.APP)) {
                if (b.key() == null) continue;
                String refusal = KeyRules.refusal(b.key(), Binding.Scope.APP);
                if (refusal != null) return refusal;
                String w = ComponentShadows.warning(b.key(), Binding.Scope.APP);
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Read-only model: every change goes through the operations above. */
    final class Model extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int c) {
            return COLUMNS[c];
        }

        @Override
        public Object getValueAt(int r, int c) {
            return cell(rows.get(r), c);
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            // Every cell is read-only; all editing goes through the editor below the table.
            return false;
        }
    }

    /**
     * The table keeps its own font, row height, selection colours and grid colour:
     * later calls to change them, e.g. from a look-and-feel update, are ignored.
     */
    private static final Font TABLE_FONT = new Font("SansSerif", Font.PLAIN, 12);
    private static final Color SELECTION = new Color(0x06, 0x63, 0xc0);
    private static final Color GRID = new Color(0xe0, 0xe0, 0xe0);

    private static final class PinnedTable extends JTable {
        PinnedTable(Model m) {
            // The constructor calls super directly, because the overrides below would ignore the
            // values anyway.
            super(m);
            super.setFont(TABLE_FONT);
            super.setRowHeight(20);
            super.setSelectionBackground(SELECTION);
            super.setSelectionForeground(Color.WHITE);
            super.setGridColor(GRID);
        }
        /**
         * Each setter ignores its argument and re-applies the fixed value, so look-and-feel
         * updates cannot restyle the table.
         */
        @Override public void setFont(Font f) { super.setFont(TABLE_FONT); }
        @Override public void setRowHeight(int h) { super.setRowHeight(20); }
        @Override public void setSelectionBackground(Color c) { super.setSelectionBackground(SELECTION); }
        @Override public void setSelectionForeground(Color c) { super.setSelectionForeground(Color.WHITE); }
        @Override public void setGridColor(Color c) { super.setGridColor(GRID); }
    }
    /** Rows render on white; selection inverts. */
    private final class RowRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                                                       boolean focus, int r, int c) {
            super.getTableCellRendererComponent(t, value, selected, focus, r, c);
            // The renderer gets view indices. Row state lives in model order, so both are
            // converted.
            int m = t.convertRowIndexToModel(r);
            int col = t.convertColumnIndexToModel(c);
            // A stale index during a rebuild renders as plain text with no row styling.
            Row row = (m >= 0 && m < rows.size()) ? rows.get(m) : null;

            Font font = TABLE_FONT;
            Color fg = FG;
            // The renderer is one shared component, so the previous cell's tooltip is cleared
            // first.
            setToolTipText(null);
            if (row != null) {
                boolean loaded = svc.registry().byId(row.actionId) != null;
                boolean anyChanged = changed(row, Binding.Scope.APP)
                        || changed(row, Binding.Scope.GLOBAL);
                // A row whose action is not loaded is shown in the warning colour, and this takes
                // priority over changed styling.
                if (!loaded) {
                    fg = WARN;
                } else if (anyChanged) {
                    /* Changed rows are blue and bold. */
                    fg = CHANGED;
                    font = font.deriveFont(Font.BOLD);
                }
                /* A deleted key is muted and italic. */
                String text = value == null ? "" : value.toString();
                if ((col == COL_APP || col == COL_GLOBAL) && text.startsWith("deleted")) {
                    fg = FG_DIM;
                    // Starts from the plain font, so a deleted key is italic without bold, even on
                    // a changed row.
                    font = TABLE_FONT.deriveFont(Font.ITALIC);
                }
                /* A global key that can't fire is muted and italic, not just coloured. */
                if (col == COL_GLOBAL && globalInert(row)) {
                    fg = INERT;
                    // Adds italic to the current style, so a changed row stays bold as well.
                    font = font.deriveFont(font.getStyle() | Font.ITALIC);
                } else if ((col == COL_GLOBAL || col == COL_STATUS)
                        && globalFailure(row) != null) {
                    /* Keys that failed to register are red. */
                    fg = FAIL;
                }
                setToolTipText(tooltip(row, col));
            }
            setFont(font);
            // Selection overrides every colour chosen above; fonts are kept.
            if (selected) {
                setForeground(Color.WHITE);
                setBackground(SELECTION);
            } else {
                setForeground(fg);
                setBackground(Color.WHITE);
            }
            return this;
        }
    }

    /** A readable name for messages, or the id when the action isn't loaded. */
    String label(String id) {
        HotkeyAction a = svc.registry().byId(id);
        // The category is prefixed so actions with the same name in different categories can be
        // told apart.
        return a != null ? a.category() + ": " + a.displayName() : id;
    }

    /** Shows a notice; an empty or null text clears it. */
    private void say(String text) {
        noticeText = text == null ? "" : text;
        // An empty notice shows a single space so the label keeps its height.
        notice.setText(noticeText.isEmpty() ? " " : html(noticeText));
    }

    private static String html(String s) {
        // & is escaped first so the entities added afterwards are not escaped again. Newlines
        // become <br> because HTML ignores them.
        String e = s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\n", "<br>");
        /* A fixed width lets the label wrap. */
        return "<html><div style='width:560px'>" + e + "</div></html>";
    }

    private static JLabel caption(String text) {
        JLabel l = new JLabel(html(text));
        l.setForeground(FG_DIM);
        l.setFont(l.getFont().deriveFont(11f));
        return l;
    }

    private static JPanel panel(String title, MigLayout layout) {
        JPanel p = new JPanel(layout);
        p.setBackground(BG);
        TitledBorder b = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(BORDER_C), title);
        b.setTitleColor(ACCENT);
        b.setTitleFont(b.getTitleFont().deriveFont(Font.BOLD, 11f));
        p.setBorder(b);
        return p;
    }

    // ---- Scrollable ----

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The whole page is preferred; the enclosing scroll pane decides what is visible.
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle r, int o, int d) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
        // A page step is the visible height minus 32 pixels of overlap, and never less than 16.
        // For example a 400-pixel view scrolls 368 pixels.
        return Math.max(16, r.height - 32);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the width means no horizontal scrollbar; the fixed-width HTML labels wrap
        // instead.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Not tracking the height lets the page grow taller than the view and scroll vertically.
        return false;
    }

    // ---- test accessors ----

    Keymap working() {
        return working;
    }

    boolean dirty() {
        return dirty;
    }

    /** The full notice text. */
    String notice() {
        return noticeText;
    }

    String keyHint() {
        return keyHint.getText();
    }

    String rowHintText() {
        return rowHint.getText();
    }

    JTable table() {
        return table;
    }

    HotkeyCaptureField keyField() {
        return keyField;
    }

    JComboBox<String> scopeCombo() {
        return scopeCombo;
    }

    JComboBox<String> modeFilter() {
        return modeFilter;
    }

    JTextField filterField() {
        return filter;
    }

    JCheckBox masterSwitch() {
        return master;
    }

    JCheckBox globalBox() {
        return globalBox;
    }

    JCheckBox mediaBox() {
        return mediaBox;
    }

    String globalReasonText() {
        return globalReason.getText();
    }

    /** The shadow notice's text, or null while it is hidden. */
    String shadowNoticeText() {
        return shadowNotice.isVisible() ? shadowNotice.getText() : null;
    }

    String providerText() {
        return providerLabel.getText();
    }

    /** What hovering a cell would show. */
    String tooltipForTest(String actionId, int col) {
        int r = modelRowOf(actionId);
        // An unknown id gives null rather than an exception.
        return r < 0 ? null : tooltip(rows.get(r), col);
    }

    Color foregroundUnselected(String actionId, int col) {
        return foregroundForTest(actionId, col);
    }

    JButton setButton() {
        return setButton;
    }

    JButton removeButton() {
        return removeButton;
    }

    JButton restoreButton() {
        return restoreButton;
    }

    /** Every row, filtered or not. */
    List<Row> rows() {
        return rows;
    }

    int modelRowOf(String actionId) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).actionId.equals(actionId)) return i;
        }
        return -1;
    }

    String cellForTest(String actionId, int col) {
        int r = modelRowOf(actionId);
        return r < 0 ? null : cell(rows.get(r), col);
    }

    Color foregroundForTest(String actionId, int col) {
        int r = modelRowOf(actionId);
        int v = table.convertRowIndexToView(r);
        /* Probe the colour of an unselected row. */
        table.clearSelection();
        java.awt.Component c = table.getColumnModel().getColumn(col).getCellRenderer()
                .getTableCellRendererComponent(table, cell(rows.get(r), col),
                        false, false, v, col);
        return c.getForeground();
    }

    boolean pick(String actionId, Binding.Scope scope) {
        // The scope is set before selecting, so the selection change loads the key for that scope.
        scopeCombo.setSelectedIndex(scope == Binding.Scope.GLOBAL ? 1 : 0);
        return selectAction(actionId);
    }
}

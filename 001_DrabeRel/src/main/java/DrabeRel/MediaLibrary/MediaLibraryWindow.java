package DrabeRel.MediaLibrary;

import DrabeRel.Cloud.CloudSync;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Media Library pane: tree on the left, card content and optional search
 * row on the right. Dockable via {@link DockablePane}.
 *
 * <p>Other producers can add their own content panels via
 * {@link #addTopLevelLeaf(MediaLibraryNode)} or
 * {@link #addPluginNode(String, JComponent, JComponent, String)}.
 */
public class MediaLibraryWindow extends DockablePane {

    public static final String KEY = "medialibrary";
    /** WindowLayoutConfig key for the split divider position. */
    public static final String SPLIT_KEY = "medialibrary.splitPos";
    /** Default left-panel width. */
    public static final int SPLIT_DEFAULT = 220;

    private final MediaLibraryTree tree;
    private JPanel content;
    private JSplitPane split;
    private JPanel searchRow;
    private JPanel cardPanel;
    private CardLayout cards;
    private final java.util.Map<String, MediaLibraryNode> leavesByKey = new java.util.HashMap<>();
    private JPanel syncIndicatorPanel;
    private JLabel syncIndicatorLabel;
    private JProgressBar syncIndicatorBar;

    // -- programmatic setup flag ----

    private int programmaticDepth = 0;
    private boolean isProgrammatic() { return programmaticDepth > 0; }
    /**
     * Uses a depth counter rather than a flag, so nested calls stay programmatic until the
     * outermost one finishes. For example, addTopLevelLeaf calls restoreState, which enters again,
     * giving depth 2 and then 1 before reaching 0.
     */
    private void runProgrammatic(Runnable r) {
        programmaticDepth++;
        try { r.run(); } finally { programmaticDepth--; }
    }

    // -- folder name constants ----

    public static final String FOLDER_AUDIO        = "Audio";
    public static final String FOLDER_GENERAL      = "General";
    public static final String FOLDER_BACKGROUNDS  = "Backgrounds";

    public MediaLibraryWindow() {
        this.tree = new MediaLibraryTree();
    }

    @Override public String getKey() { return KEY; }
    @Override public String getTitle() { return "Media Library"; }
    @Override public boolean isResizable() { return true; }
    @Override public Dimension getFloatPreferredSize() { return new Dimension(900, 500); }

    @Override public FloatClose floatCloseAction() { return FloatClose.HIDE; }
    @Override public boolean showMinimizeButton() { return false; }

    public MediaLibraryTree getTree() { return tree; }

    // -- content ----

    @Override
    public JComponent getContent() {
        // Builds the content once and caches it, so every caller that invokes getContent() first
        // gets the same components instead of a new set.
        if (content != null) return content;

        SkinTheme sk = SkinTheme.get();

        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        treeScroll.getViewport().setBackground(sk.panelBg);

        searchRow = new JPanel(new MigLayout(
                "insets 0 2 0 2, gap 0, fill", "[grow,fill]", "[pref!]"));
        searchRow.setBackground(sk.panelBg);
        searchRow.setVisible(false);

        cards = new CardLayout();
        cardPanel = new JPanel(cards);
        cardPanel.setBackground(sk.panelBg);

        JPanel right = new JPanel(new BorderLayout(0, 0));
        right.setBackground(sk.panelBg);
        right.add(searchRow, BorderLayout.NORTH);
        right.add(cardPanel, BorderLayout.CENTER);

        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, right);
        split.setBorder(null);
        // let users drag either side fully to zero.
        treeScroll.setMinimumSize(new Dimension(0, 0));
        right.setMinimumSize(new Dimension(0, 0));
        split.setDividerLocation(
            WindowLayoutConfig.get().getInt(SPLIT_KEY, SPLIT_DEFAULT));
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
            // Skips saving while the split has no width yet, so a layout pass before the pane is
            // shown cannot overwrite the stored divider position.
            if (split.getWidth() <= 0) return;
            WindowLayoutConfig.get().setInt(SPLIT_KEY, split.getDividerLocation());
        });

        content = new JPanel(new BorderLayout(0, 0));
        content.setBackground(sk.panelBg);
        content.add(split, BorderLayout.CENTER);

        syncIndicatorPanel = new JPanel(new MigLayout(
                "insets 2 8 2 8, gap 8, fillx", "[][80!]", "[]"));
        syncIndicatorPanel.setBackground(sk.panelBg);
        syncIndicatorLabel = new JLabel(" ");
        syncIndicatorLabel.setFont(syncIndicatorLabel.getFont().deriveFont(11f));
        syncIndicatorLabel.setForeground(sk.textPrimary);
        syncIndicatorBar = new JProgressBar();
        syncIndicatorBar.setPreferredSize(new Dimension(80, 6));
        syncIndicatorBar.setIndeterminate(false);
        syncIndicatorPanel.add(syncIndicatorLabel, "growx");
        syncIndicatorPanel.add(syncIndicatorBar);
        syncIndicatorPanel.setVisible(false);
        content.add(syncIndicatorPanel, BorderLayout.NORTH);

        // The listener may be called off the EDT, so each update is moved onto it. Assigning a
        // static field means only the latest window built receives progress.
        CloudSync.syncProgressListener = p -> SwingUtilities.invokeLater(() -> updateSyncIndicator(p));

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override public void valueChanged(TreeSelectionEvent e) { onSelectionChanged(); }
        });

        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override public void treeExpanded(TreeExpansionEvent e) {
                if (!isProgrammatic()) saveExpandState();
            }
            @Override public void treeCollapsed(TreeExpansionEvent e) {
                if (!isProgrammatic()) saveExpandState();
            }
        });

        // Persist user clicks (not setup runs) so the node the user last
        // chose is restored on next launch.
        tree.addTreeSelectionListener(e -> {
            if (isProgrammatic()) return;
            TreePath p = tree.getSelectionPath();
            if (p == null) return;
            // Skip the hidden root.
            StringBuilder key = new StringBuilder();
            for (int i = 1; i < p.getPathCount(); i++) {
                if (i > 1) key.append('/');
                Object c = p.getPathComponent(i);
                // Path components that are not DefaultMutableTreeNode add nothing but may still
                // leave a separator, so the stored key can contain empty segments.
                if (c instanceof DefaultMutableTreeNode dmt) {
                    Object user = dmt.getUserObject();
                    if (user instanceof MediaLibraryNode leaf) key.append(leaf.getKey());
                    else                                       key.append(user.toString());
                }
            }
            WindowLayoutConfig.get().setString("medialibrary.tree.selected", key.toString());
        });

        attachContextMenu(tree);
        // Also attach to the card panel, the right content panel, the split
        // pane and the tree viewport, so clicks on the background and unused
        // viewport space open the menu too.
        attachContextMenu(cardPanel);
        attachContextMenu(right);
        attachContextMenu(split);
        java.awt.Component viewport = treeScroll.getViewport();
        if (viewport instanceof JComponent vp) attachContextMenu(vp);

        return content;
    }

    // -- node management ----

    /** Add a top-level item and run {@link #restoreState()} immediately. */
    public void addTopLevelLeaf(MediaLibraryNode leaf) {
        runProgrammatic(() -> {
            getContent();
            leavesByKey.put(leaf.getKey(), leaf);
            cardPanel.add(leaf.getContent(), leaf.getKey());
            tree.addTopLevelLeaf(leaf);
            restoreState();
        });
    }

    /** Add a local-library leaf and run {@link #restoreState()} immediately. */
    public void addLocalLibraryLeaf(MediaLibraryNode leaf) {
        runProgrammatic(() -> {
            getContent();
            leavesByKey.put(leaf.getKey(), leaf);
            cardPanel.add(leaf.getContent(), leaf.getKey());
            tree.addLeaf(tree.getLocalLibraryFolder(), leaf);
            restoreState();
        });
    }

    /** Add a singer-management leaf and run {@link #restoreState()} immediately. */
    public void addSingerMgmtLeaf(MediaLibraryNode leaf) {
        runProgrammatic(() -> {
            getContent();
            leavesByKey.put(leaf.getKey(), leaf);
            cardPanel.add(leaf.getContent(), leaf.getKey());
            tree.addLeaf(tree.getOrCreateSingerMgmtFolder(), leaf);
            restoreState();
        });
    }

    /**
     * Register a plugin node on the shared tree. The caller supplies
     * pre-built content + an optional search component.
     */
    public void addPluginNode(String title, JComponent panel, JComponent searchComponent) {
        addPluginNode(title, panel, searchComponent, FOLDER_GENERAL);
    }

    /**
     * Category-aware variant of {@link #addPluginNode(String, JComponent, JComponent)}.
     * Files the leaf under the matching plugins sub-folder
     * ({@code Audio} / {@code General} / {@code Backgrounds}).
     */
    public void addPluginNode(String title, JComponent panel,
                              JComponent searchComponent, String category) {
        runProgrammatic(() -> {
            getContent();
            // Makes the key from the lowercased title with every character outside a-z and 0-9
            // turned into '_'. For example, "My Plugin!" becomes "plugin:my_plugin_". Two titles
            // that map to the same key overwrite each other in leavesByKey.
            String key = "plugin:" + title.toLowerCase()
                    .replaceAll("[^a-z0-9]", "_");
            MediaLibraryNode leaf = new MediaLibraryNode(
                    key, title, null, panel, searchComponent, null);
            leavesByKey.put(key, leaf);
            cardPanel.add(panel, key);
            DefaultMutableTreeNode folder;
            // The category is matched ignoring case; anything unrecognised, including null, falls
            // back to the General folder.
            if (FOLDER_AUDIO.equalsIgnoreCase(category)) {
                folder = tree.getOrCreatePluginsAudioFolder();
            } else if (FOLDER_BACKGROUNDS.equalsIgnoreCase(category)) {
                folder = tree.getOrCreatePluginsBackgroundsFolder();
            } else {
                folder = tree.getOrCreatePluginsGeneralFolder();
            }
            tree.addLeaf(folder, leaf);
            // Expansion comes after restoreState so its collapse pass cannot hide the new leaf
            // again. Being inside runProgrammatic, this expansion is not saved.
            restoreState();
            // Expand the plugins parent + the category folder so the
            // newly-registered leaf is visible (otherwise restoreState
            // can leave folders collapsed in their state-per-last-run).
            javax.swing.tree.TreePath folderPath =
                    new javax.swing.tree.TreePath(folder.getPath());
            if (folderPath.getParentPath() != null) {
                tree.expandPath(folderPath.getParentPath());
            }
            tree.expandPath(folderPath);
        });
    }

    /** Select a leaf by key. */
    public void selectLeaf(String key) {
        runProgrammatic(() -> {
            getContent();
            MediaLibraryNode leaf = leavesByKey.get(key);
            // Keys that were never registered are ignored; the tree is searched only for leaves
            // recorded in leavesByKey.
            if (leaf == null) return;
            DefaultMutableTreeNode match = findNodeByKey(tree.getRoot(), key);
            if (match != null) {
                TreePath path = new TreePath(match.getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
        });
    }

    public void expandAll() {
        runProgrammatic(() -> {
            getContent();
            // getRowCount is read again on every iteration, so rows revealed by expanding an
            // earlier row are also visited and expanded.
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        });
    }

    /**
     * Depth-first search comparing only MediaLibraryNode keys; folder nodes are never returned,
     * and the first match in child order wins.
     */
    private DefaultMutableTreeNode findNodeByKey(DefaultMutableTreeNode parent, String key) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            Object u = child.getUserObject();
            if (u instanceof MediaLibraryNode && key.equals(((MediaLibraryNode) u).getKey())) return child;
            DefaultMutableTreeNode deeper = findNodeByKey(child, key);
            if (deeper != null) return deeper;
        }
        return null;
    }

    // -- selection handler ----

    private void onSelectionChanged() {
        // Folder selections produce null here and leave the current card and search row unchanged.
        MediaLibraryNode leaf = tree.getSelectedLeafData();
        if (leaf == null) return;

        cards.show(cardPanel, leaf.getKey());

        // Removes the previous leaf's search component before adding the new one, so only one is
        // ever shown.
        searchRow.removeAll();
        JComponent sc = leaf.getSearchComponent();
        if (sc != null) {
            searchRow.add(sc, "growx");
            searchRow.setVisible(true);
        } else {
            searchRow.setVisible(false);
        }
        searchRow.revalidate();
        searchRow.repaint();

        // Plugin hook: run the leaf's onSelect Runnable synchronously.
        // Callers that need async hops supply their own.
        if (leaf.getOnSelect() != null) {
            // Only RuntimeException is caught and logged, so a failing plugin hook cannot stop the
            // focus step below from running.
            try { leaf.getOnSelect().run(); }
            catch (RuntimeException ex) {
                System.err.println("[MediaLibrary] onSelect for "
                        + leaf.getKey() + " threw: " + ex);
            }
        }

        // Auto-focus the first JTable on the visible panel so keyboard
        // arrows + PgUp/PgDn scroll the list without requiring a click.
        // Deferred via invokeLater so the focus request runs after the
        // current selection event has been handled.
        SwingUtilities.invokeLater(() -> {
            JComponent card = leaf.getContent();
            JTable firstTable = findFirstTable(card);
            if (firstTable != null) firstTable.requestFocusInWindow();
            else                    card.requestFocusInWindow();
        });
    }

    /** Depth-first search for the first {@link JTable} under {@code c}. */
    private static JTable findFirstTable(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JTable t) return t;
            if (child instanceof java.awt.Container cc) {
                JTable deep = findFirstTable(cc);
                if (deep != null) return deep;
            }
        }
        return null;
    }

    /** Slash-joined key path for persistence (skips the hidden root). */
    private static String pathKey(TreePath p) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < p.getPathCount(); i++) {
            if (sb.length() > 0) sb.append('/');
            sb.append(p.getPathComponent(i).toString());
        }
        return sb.toString();
    }

    private void saveExpandState() {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath p = tree.getPathForRow(row);
            if (p != null && tree.isExpanded(p)) {
                // The hidden root is always expanded, and saving it would add an empty entry.
                if (p.getPathCount() < 2) continue; // skip hidden root
                if (sb.length() > 0) sb.append(',');
                sb.append(pathKey(p));
            }
        }
        // Entries are comma-joined, so a folder name containing a comma will not survive the split
        // in restoreState.
        WindowLayoutConfig.get().setString("medialibrary.tree.expanded", sb.toString());
    }

    /**
     * Expand nodes whose path-string is in
     * {@code medialibrary.tree.expanded} and restore the last-selected path
     * from {@code medialibrary.tree.selected}. Called after every node
     * registration so a newly-added node fits into the existing tree layout.
     */
    public void restoreState() {
        getContent();
        // Raises the programmatic depth so the expand, collapse and select calls below are not
        // persisted by the listeners; without it, restoring would overwrite the stored state
        // partway through.
        runProgrammatic(() -> {
            WindowLayoutConfig cfg = WindowLayoutConfig.get();
            String expanded = cfg.getString("medialibrary.tree.expanded", null);
            // No stored value means a first launch; only then is the default expansion kept rather
            // than trimmed back to the wanted set.
            boolean firstRun = expanded == null;
            if (firstRun) expanded = "Local Library";

            // Build a set of path strings we want to be expanded.
            java.util.Set<String> wanted = new java.util.HashSet<>();
            for (String s : expanded.split(",")) {
                s = s.trim();
                if (!s.isEmpty()) wanted.add(s);
            }

            // Walk each row and expand rows whose pathKey is wanted.
            // Re-walk after each pass to catch rows revealed by a prior
            // pass's expansion.
            java.util.Set<String> attempted = new java.util.HashSet<>();
            boolean changed = true;
            // Loops until a pass expands nothing, because a child row only exists once its parent
            // is expanded. For "Local Library,Local Library/Songs", pass one expands the parent,
            // and only pass two can see and expand the child.
            while (changed) {
                changed = false;
                for (int row = 0; row < tree.getRowCount(); row++) {
                    TreePath p = tree.getPathForRow(row);
                    if (p == null) continue;
                    if (p.getPathCount() < 2) continue; // skip hidden root
                    String key = pathKey(p);
                    // The attempted set lets each key expand at most once, so a node that stays
                    // collapsed after expandPath cannot keep the loop running forever.
                    if (wanted.contains(key) && !tree.isExpanded(p)
                            && attempted.add(key)) {
                        tree.expandPath(p);
                        changed = true;
                    }
                }
            }

            // Collapse any currently-expanded row that isn't in the wanted
            // set. The very first run has no stored state, so preserve the
            // default expansion instead.
            if (!firstRun) {
                // Walks bottom-up so that collapsing a row never shifts the indices of rows still
                // to be visited, since those are all above it.
                for (int row = tree.getRowCount() - 1; row >= 0; row--) {
                    TreePath p = tree.getPathForRow(row);
                    if (p == null) continue;
                    if (p.getPathCount() < 2) continue;
                    if (!wanted.contains(pathKey(p)) && tree.isExpanded(p)) {
                        tree.collapsePath(p);
                    }
                }
            }

            String selKey = cfg.getString("medialibrary.tree.selected", null);
            if (selKey != null && !selKey.isEmpty()) {
                TreePath match = findPathByKeyOrName(selKey);
                if (match != null) {
                    tree.setSelectionPath(match);
                    tree.scrollPathToVisible(match);
                }
            }
        });
    }

    /**
     * Walk the tree resolving each slash-delimited segment against either
     * the node key (for {@link MediaLibraryNode}) or the display name (for
     * plain folder nodes).
     */
    private TreePath findPathByKeyOrName(String path) {
        // Splitting on "/" means a key or name containing '/' cannot be resolved. A single missing
        // segment gives null, and the selection is then left as it is.
        String[] parts = path.split("/");
        javax.swing.tree.DefaultMutableTreeNode cur = tree.getRoot();
        java.util.List<Object> pathList = new java.util.ArrayList<>();
        pathList.add(cur);
        for (String want : parts) {
            javax.swing.tree.DefaultMutableTreeNode match = null;
            for (int i = 0; i < cur.getChildCount(); i++) {
                javax.swing.tree.DefaultMutableTreeNode c =
                        (javax.swing.tree.DefaultMutableTreeNode) cur.getChildAt(i);
                Object user = c.getUserObject();
                String name;
                if (user instanceof MediaLibraryNode leaf) name = leaf.getKey();
                else                                       name = user.toString();
                if (want.equals(name)) { match = c; break; }
            }
            if (match == null) return null;
            pathList.add(match);
            cur = match;
        }
        return new TreePath(pathList.toArray());
    }

    // -- sync progress indicator ──────────────────────────────────────────────

    private void updateSyncIndicator(CloudSync.SyncProgress p) {
        // Progress that arrives before getContent() has built the indicator is dropped.
        if (syncIndicatorPanel == null) return;
        switch (p.state) {
            case CHECKING, UPLOADING -> {
                syncIndicatorLabel.setText("Cloud Catalog Updating");
                syncIndicatorLabel.setForeground(SkinTheme.get().textPrimary);
                syncIndicatorBar.setIndeterminate(true);
                syncIndicatorPanel.setVisible(true);
            }
            case COMPLETE -> {
                syncIndicatorLabel.setText("Updated!");
                syncIndicatorLabel.setForeground(SkinTheme.get().textPrimary);
                syncIndicatorBar.setIndeterminate(false);
                syncIndicatorBar.setValue(100);
                // A one-shot timer hides the panel 2 s after completion. A new sync starting
                // inside that window can still be hidden by this earlier timer.
                Timer hide = new Timer(2000, e -> syncIndicatorPanel.setVisible(false));
                hide.setRepeats(false);
                hide.start();
            }
            case FAILED -> {
                syncIndicatorLabel.setText("Sync failed — see log");
                syncIndicatorLabel.setForeground(Color.RED);
                syncIndicatorBar.setIndeterminate(false);
                syncIndicatorPanel.setVisible(true);
                Timer hideFail = new Timer(5000, e -> {
                    syncIndicatorPanel.setVisible(false);
                    // Also restores the normal text colour after the red failure colour, so the
                    // next state does not show in red.
                    syncIndicatorLabel.setForeground(SkinTheme.get().textPrimary);
                });
                hideFail.setRepeats(false);
                hideFail.start();
            }
            default -> syncIndicatorPanel.setVisible(false);
        }
        syncIndicatorPanel.revalidate();
        syncIndicatorPanel.repaint();
    }

    /** Register skin-id annotations. Safe to call only after {@link #getContent()} has been invoked. */
    public void registerSkinIds() {
        MediaLibraryTree tree = getTree();

        // Library tree
        SkinIds.reg(tree, "library.tree", SkinKind.TREE, SkinState.CONTROL);

        // Sync indicator (panel plate + sync progress)
        SkinIds.reg(syncIndicatorPanel, "library.sync.plate", SkinKind.PLATE, SkinState.STATIC);
        SkinIds.reg(syncIndicatorLabel, "library.sync.text",
            SkinKind.TEXT, SkinState.STATIC);
        SkinIds.reg(syncIndicatorBar,   "library.sync.bar",
            SkinKind.METER, SkinState.STATIC);
    }
}

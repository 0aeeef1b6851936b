package DrabeRel.MediaLibrary;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * JTree editor surface for the media library tree.
 *
 * Owns:
 *   - The JTree widget itself
 *   - The DefaultTreeModel
 *   - The root DefaultMutableTreeNode
 *   - System folder nodes (Local Library, Plugins, Singer Management)
 *   - Leaf insertion + rendering
 *   - Per-leaf file drop routing
 */
@SuppressWarnings("serial")
public class MediaLibraryTree extends JTree {

    // ── System folder labels ──────────────────────────────────────
    public static final String FOLDER_LOCAL    = "Local Library";
    public static final String FOLDER_PLUGINS  = "Plugins";
    public static final String FOLDER_SINGERS  = "Singer Management";
    public static final String FOLDER_PLUGINS_AUDIO       = "Audio";
    public static final String FOLDER_PLUGINS_GENERAL     = "General";
    public static final String FOLDER_PLUGINS_BACKGROUNDS = "Backgrounds";

    private final DefaultMutableTreeNode root;
    private final DefaultMutableTreeNode localLibraryFolder;
    private final DefaultMutableTreeNode pluginsFolder;
    private final DefaultMutableTreeNode pluginsAudioFolder;
    private final DefaultMutableTreeNode pluginsGeneralFolder;
    private final DefaultMutableTreeNode pluginsBackgroundsFolder;
    // singerMgmtFolder is attached lazily by getOrCreateSingerMgmtFolder
    private final DefaultMutableTreeNode singerMgmtFolder;
    private final DefaultTreeModel model;

    public MediaLibraryTree() {
        super();
        root                = new DefaultMutableTreeNode("root");
        localLibraryFolder  = new DefaultMutableTreeNode(FOLDER_LOCAL);
        pluginsFolder       = new DefaultMutableTreeNode(FOLDER_PLUGINS);
        pluginsAudioFolder       = new DefaultMutableTreeNode(FOLDER_PLUGINS_AUDIO);
        pluginsGeneralFolder     = new DefaultMutableTreeNode(FOLDER_PLUGINS_GENERAL);
        pluginsBackgroundsFolder = new DefaultMutableTreeNode(FOLDER_PLUGINS_BACKGROUNDS);
        singerMgmtFolder    = new DefaultMutableTreeNode(FOLDER_SINGERS);
        model               = new DefaultTreeModel(root);

        setModel(model);
        // The "root" label is never shown, so the system folders appear as top-level rows.
        setRootVisible(false);
        setShowsRootHandles(true);
        setRowHeight(22);
        // Runs after setModel so the palette is applied before the first paint; it can be called
        // again later to re-theme.
        applySkin();

        // Only Local Library is seeded; the other system folders are attached on demand.
        root.add(localLibraryFolder);
        model.nodeStructureChanged(root);

        setCellRenderer(new SkinnedCellRenderer());

        // Move Ctrl+A from JTree's "selectAll" binding to "none".
        KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        // Both input maps are overridden so Ctrl+A is swallowed whether the tree itself or a child
        // editor holds focus.
        getInputMap(JComponent.WHEN_FOCUSED).put(ctrlA, "none");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlA, "none");
    }

    /** Apply the active skin palette to the library tree. */
    public void applySkin() {
        DrabeRel.Skin.SkinTheme sk = DrabeRel.Skin.SkinTheme.get();
        setBackground(sk.panelBg);
        setForeground(sk.textPrimary);
    }

    // ── Accessors ──────────────────────────────────────────────────
    public DefaultMutableTreeNode getRoot() { return root; }
    public DefaultMutableTreeNode getLocalLibraryFolder() { return localLibraryFolder; }
    public DefaultTreeModel getTreeModel() { return model; }

    /** Returns the "Singer Management" folder node, inserting it right after
     *  Local Library if it isn't in the tree yet. Idempotent — safe to call
     *  multiple times; re-adds to root if previously removed. */
    public DefaultMutableTreeNode getOrCreateSingerMgmtFolder() {
        // A null parent means the folder is not attached, so a folder removed from root elsewhere
        // gets re-inserted here instead of duplicated.
        if (singerMgmtFolder.getParent() == null) {
            // getIndex returns -1 if Local Library were ever detached, which makes the insert
            // index 0 and puts Singer Management first.
            root.insert(singerMgmtFolder, root.getIndex(localLibraryFolder) + 1);
            // Node insertions must be reported to the model, or JTree keeps showing the old child
            // list and row mapping.
            model.nodeStructureChanged(root);
        }
        return singerMgmtFolder;
    }

    /** Returns (lazily creates) the "Plugins" folder, appended at the end of root. */
    public DefaultMutableTreeNode getOrCreatePluginsFolder() {
        if (pluginsFolder.getParent() == null) {
            root.add(pluginsFolder);
            model.nodeStructureChanged(root);
        }
        return pluginsFolder;
    }

    /** Returns (lazily creates) the "Audio" folder inside Plugins. Pinned
     *  to slot 0 — Audio is the first row under Plugins. */
    public DefaultMutableTreeNode getOrCreatePluginsAudioFolder() {
        DefaultMutableTreeNode plugins = getOrCreatePluginsFolder();
        if (pluginsAudioFolder.getParent() == null) {
            plugins.insert(pluginsAudioFolder, 0);     // index 0 = top
            model.nodeStructureChanged(plugins);
        }
        return pluginsAudioFolder;
    }

    /** Returns (lazily creates) the "General" folder inside Plugins.
     *  Appended at end; not pinned. */
    public DefaultMutableTreeNode getOrCreatePluginsGeneralFolder() {
        DefaultMutableTreeNode plugins = getOrCreatePluginsFolder();
        if (pluginsGeneralFolder.getParent() == null) {
            plugins.add(pluginsGeneralFolder);
            model.nodeStructureChanged(plugins);
        }
        return pluginsGeneralFolder;
    }

    /** Returns (lazily creates) the "Backgrounds" folder inside Plugins —
     *  placed right below Audio when Audio is present, otherwise at the top. */
    public DefaultMutableTreeNode getOrCreatePluginsBackgroundsFolder() {
        DefaultMutableTreeNode plugins = getOrCreatePluginsFolder();
        if (pluginsBackgroundsFolder.getParent() == null) {
            // Backgrounds sits at slot 1 only while Audio is attached, so Audio keeps slot 0 and
            // Backgrounds follows it; with no Audio it takes slot 0.
            int idx = pluginsAudioFolder.getParent() != null ? 1 : 0;
            // Clamp to the current child count so the insert can't go out of range.
            if (idx > plugins.getChildCount()) idx = plugins.getChildCount();
            plugins.insert(pluginsBackgroundsFolder, idx);
            model.nodeStructureChanged(plugins);
        }
        return pluginsBackgroundsFolder;
    }

    /** Adds a leaf (no children) to a folder. Refreshes the tree.
     *  Returns the newly-created node for further manipulation. */
    public DefaultMutableTreeNode addLeaf(DefaultMutableTreeNode folder,
                                          MediaLibraryNode leaf) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(leaf);
        folder.add(node);
        model.nodeStructureChanged(folder);
        return node;
    }

    /** Adds a top-level (root-direct) leaf at the first position. */
    public DefaultMutableTreeNode addTopLevelLeaf(MediaLibraryNode leaf) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(leaf);
        // Top-level leaves go to index 0, ahead of Local Library and any system folder; repeated
        // calls stack newest first.
        root.insert(node, 0);
        model.nodeStructureChanged(root);
        return node;
    }

    // ── Per-leaf drop routing ──────────────────────────────────────────
    /** Per-leaf-key drop handler. Key is matched via {@link MediaLibraryNode#getKey()}. */
    private final Map<String, Consumer<List<File>>> leafDropHandlers = new HashMap<>();

    /** Register a drop handler for the leaf with the given {@link MediaLibraryNode#getKey()}.
     *  Re-registering replaces the prior handler. Pass {@code null} to remove. */
    public void setLeafDropHandler(String leafKey, Consumer<List<File>> handler) {
        // A null key is ignored, so a null key is never stored in the handler map.
        if (leafKey == null) return;
        if (handler == null) leafDropHandlers.remove(leafKey);
        else leafDropHandlers.put(leafKey, handler);
        // Called on every registration, including removals; the guard inside makes only the first
        // call install anything.
        installDropSupport();           // install TransferHandler + DropMode once
    }

    /** Marks the one-time TransferHandler install. */
    private boolean dropSupportInstalled = false;

    private void installDropSupport() {
        if (dropSupportInstalled) return;
        // The flag is set before installing, so the TransferHandler and DropMode are never
        // replaced once set.
        dropSupportInstalled = true;
        // ON mode reports the node under the cursor rather than a gap between rows, which
        // handlerFor needs to resolve a leaf key.
        setDropMode(javax.swing.DropMode.ON);
        setTransferHandler(new javax.swing.TransferHandler() {
            @Override
            public boolean canImport(TransferSupport sup) {
                if (!sup.isDrop()) return false;
                if (!sup.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) return false;
                // A drop is accepted only over a node whose key has a registered handler; every
                // other row refuses it, so the cursor shows no-drop there.
                return handlerFor(sup) != null;
            }
            @Override
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport sup) {
                Consumer<List<File>> h = handlerFor(sup);
                if (h == null) return false;
                try {
                    Object d = sup.getTransferable().getTransferData(
                        java.awt.datatransfer.DataFlavor.javaFileListFlavor);
                    // Non-File entries are dropped silently, and a list left empty after filtering
                    // counts as a failed import rather than a call with no files.
                    if (!(d instanceof java.util.List<?>)) return false;
                    java.util.List<File> files = new java.util.ArrayList<>();
                    for (Object o : (java.util.List<?>) d)
                        if (o instanceof File) files.add((File) o);
                    if (files.isEmpty()) return false;
                    h.accept(files);
                    return true;
                } catch (Exception ex) {
                    System.err.println("[MediaLibraryTree] drop failed: " + ex);
                    return false;
                }
            }
        });
    }

    /** Resolve the leaf-drop handler at the current drop location, or null. */
    private Consumer<List<File>> handlerFor(javax.swing.TransferHandler.TransferSupport sup) {
        // With no handlers registered, this skips the path lookup for every drag-over event.
        if (leafDropHandlers.isEmpty()) return null;
        javax.swing.TransferHandler.DropLocation raw = sup.getDropLocation();
        if (!(raw instanceof javax.swing.JTree.DropLocation)) return null;
        javax.swing.tree.TreePath path = ((javax.swing.JTree.DropLocation) raw).getPath();
        if (path == null) return null;
        Object last = path.getLastPathComponent();
        if (!(last instanceof DefaultMutableTreeNode)) return null;
        Object user = ((DefaultMutableTreeNode) last).getUserObject();
        if (!(user instanceof MediaLibraryNode)) return null;
        // Keys are compared with String equality through the HashMap; a node whose getKey()
        // returns null only matches if a handler was stored under a null key, which
        // setLeafDropHandler never allows.
        return leafDropHandlers.get(((MediaLibraryNode) user).getKey());
    }

    /** Returns the currently-selected MediaLibraryNode data object,
     *  or null if nothing's selected / selection isn't a MediaLibraryNode. */
    public MediaLibraryNode getSelectedLeafData() {
        TreePath path = getSelectionPath();
        if (path == null) return null;
        Object last = path.getLastPathComponent();
        if (!(last instanceof DefaultMutableTreeNode)) return null;
        Object userObj = ((DefaultMutableTreeNode) last).getUserObject();
        return (userObj instanceof MediaLibraryNode) ? (MediaLibraryNode) userObj : null;
    }

    /** Tree cell renderer themed via the skin palette, with node or skin-pack icons. */
    private static class SkinnedCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public java.awt.Component getTreeCellRendererComponent(
                JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // The super call sets text, default icon and selection state first; the colors and
            // icons set after it override those defaults for this row.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DrabeRel.Skin.SkinTheme sk = DrabeRel.Skin.SkinTheme.get();
            // Colors are read from SkinTheme on every render, so a palette change shows on the
            // next repaint without a new renderer.
            setBackgroundNonSelectionColor(sk.panelBg);
            setBackgroundSelectionColor(sk.rowActiveBg);
            setTextNonSelectionColor(sk.textPrimary);
            setTextSelectionColor(sk.textActive);
            setBorderSelectionColor(sk.panelBorder);

            // Own data icons keep priority; if a node has none, a custom pack
            // may supply slot icons.
            javax.swing.Icon own = null;
            if (value instanceof DefaultMutableTreeNode) {
                Object user = ((DefaultMutableTreeNode) value).getUserObject();
                if (user instanceof MediaLibraryNode n) {
                    javax.swing.Icon ic = n.getIcon();
                    // A node's own icon wins over skin-pack art; own stays null only when the node
                    // supplies none.
                    if (ic != null) { setIcon(ic); own = ic; }
                }
            }
            // Skin art only when a pack is active AND this isn't a boundary tree.
            DrabeRel.Skin.SkinPack pack = DrabeRel.Skin.SkinEngine.active();
            if (pack != null && !DrabeRel.Skin.SkinTheme.isBoundary(tree)) {
                java.awt.Color well = pack.color("well.bg");
                // The pack's well background replaces the palette panel color only when the pack
                // defines it.
                if (well != null) setBackgroundNonSelectionColor(well);
                if (own == null) {
                    javax.swing.Icon ic = skinIcon(slotFor(value, expanded, leaf));
                    if (ic != null) setIcon(ic);
                }
            }
            return this;
        }

        /** Cached SkinIcon per slot, reused across rows. */
        private static final java.util.Map<String, javax.swing.Icon> ICONS = new java.util.HashMap<>();

        private static javax.swing.Icon skinIcon(String slot) {
            if (slot == null) return null;
            // computeIfAbsent stores nothing when the mapping returns null, so a slot missing from
            // the pack is looked up again on each render. Entries that are stored stay for the
            // life of the class, even after the active pack changes.
            return ICONS.computeIfAbsent(slot, k -> {
                DrabeRel.Skin.SkinPart t =
                    DrabeRel.Skin.SkinEngine.part("tree");
                java.util.List<DrabeRel.Skin.SkinLayer> l =
                    t == null ? null : t.slots.get(k);
                return l == null ? null : new DrabeRel.Skin.SkinIcon(l, null);
            });
        }

        /** Tree icon slot for a node, chosen from its expansion state and its own and parent's labels. */
        private static String slotFor(Object value, boolean expanded, boolean leaf) {
            // Any non-leaf row, system folder or not, gets a folder icon; the label checks below
            // apply only to leaves.
            if (!leaf) return expanded ? "icon.folder-open" : "icon.folder";
            String name = String.valueOf(value).toLowerCase(java.util.Locale.ROOT);
            String parent = value instanceof DefaultMutableTreeNode
                && ((DefaultMutableTreeNode) value).getParent() != null
                ? String.valueOf(((DefaultMutableTreeNode) value).getParent())
                    .toLowerCase(java.util.Locale.ROOT) : "";
            // Matching is by lowercase substring of the node's label and its parent's label, so a
            // "Karaoke" leaf under Plugins falls through to the plugin checks. For example, a
            // parent labelled "Plugins" lowercases to "plugins", which contains "plugin".
            if (name.contains("karaoke") && !parent.contains("plugin"))
                return "icon.karaoke";
            if (name.equals("filler")) return "icon.filler";
            if (name.contains("playlist")) return "icon.playlist";
            if (name.contains("singer") || name.contains("rotation")) return "icon.singer";
            // This matches the "Audio" folder label exactly after lowercasing, so leaves under
            // Audio get the audio-plugin icon.
            if (parent.equals("audio")) return "icon.audio-plugin";
            return "icon.plugin";
        }
    }
}

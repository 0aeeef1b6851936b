package DrabeRel.PluginBrowser;

import DrabeRel.Components.Platform;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Utils.QUPDarkLaf;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Renders the Plugin Browser in a range of states and writes each one out as
 * a PNG, failing when a render comes out as a single flat colour.
 *
 * <p>State is set on the model first, then the panel is built from it.
 */
public final class BrowserPreview {
    public static void main(String[] args) throws Exception {
        // Install the dark look and feel so the shots match the application.
        try { QUPDarkLaf.install(); }
        catch (Throwable t) { System.out.println("[preview] LAF not installed: " + t); }
        File repo = new File(args.length > 0 ? args[0] : "build/plugin-repo");
        File out = new File(args.length > 1 ? args[1] : "build/browser-preview");
        // mkdirs returns false when the directory already exists, so the second test keeps a rerun
        // from failing.
        if (!out.mkdirs() && !out.isDirectory()) { throw new IllegalStateException("cannot make " + out); }
        String platform = args.length > 2 ? args[2] : Platform.current();

        File idxFile = new File(repo, "index.json");
        File compFile = new File(repo, "components.json");
        if (!idxFile.isFile()) { throw new IllegalStateException("no index.json in " + repo); }
        RepoIndex index;
        try (FileInputStream idxIn = new FileInputStream(idxFile);
             FileInputStream compIn = compFile.isFile() ? new FileInputStream(compFile) : null) {
            index = RepoIndex.parse(idxIn, compIn, platform);
        }
        System.out.println("[preview] " + index.plugins().size() + " plugins, platform " + platform);
        for (String r : index.rejected()) { System.out.println("[preview] rejected: " + r); }

        // The plugins, with a few marked installed and one failure.
        BrowserModel model = new BrowserModel(index, platform, DrabeRel.BuildInfo.version);
        PluginRow.iconDir = new File("ci/plugins/icons");
        model.setInstalled(Arrays.asList(
            new BrowserModel.Installed("com.cyvatix.songshop", "1.0.0", true, false),
            new BrowserModel.Installed("com.cyvatix.youtube", "0.9.0", true, false),
            new BrowserModel.Installed("com.cyvatix.discord", "1.0.0", false, false),
            new BrowserModel.Installed("com.cyvatix.projectm", "1.0.0", true, true),
            new BrowserModel.Installed("com.cyvatix.autofiller", "2.0.0", true, false)));
        // The failure names midi, so the row for that id shows an error state in every shot.
        model.setFailure("com.cyvatix.midi", "download failed — server said 404");

        // The components actually present on this machine.
        System.out.println("[preview] probing components under " + PluginBrowserLeaf.componentRoot());
        PluginBrowserLeaf.probeComponents(model);
        for (String cid : new String[] {"ffmpeg-gpl", "ytdlp", "deno", "py-audioml"}) {
            System.out.println("[preview]   " + cid + " satisfied=" + model.isComponentSatisfied(cid));
        }

        // Stage one plugin so the Apply button shows pending work.
        model.toggle("com.cyvatix.karaokemaker");
        System.out.println("[preview] apply label: " + model.applyLabel());

        PluginBrowserPanel[] panel = new PluginBrowserPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new PluginBrowserPanel(model);
            panel[0].setNotice(PluginBrowserLeaf.movedNotice(
                Arrays.asList("AutoFiller", "Genre Tagger", "Karaoke Maker", "MIDI Karaoke",
                    "Music Video Backgrounds", "SongShop", "YouTube")));
        });
        shoot(panel[0], 1200, 760, new File(out, "browser-1200.png"));
        shoot(panel[0], 900, 700, new File(out, "browser-900.png"));
        shoot(panel[0], 700, 640, new File(out, "browser-700.png"));

        // The same browser filtered to skins, with only the bundled skins
        // installed and brushed steel chosen.
        if (!index.skins().isEmpty()) {
            BrowserModel sm = new BrowserModel(index, platform, DrabeRel.BuildInfo.version);
            java.util.List<BrowserModel.Installed> have = new java.util.ArrayList<>();
            for (RepoIndex.Entry e : index.skins()) {
                if (SkinInstall.isBundled(e.id)) { have.add(new BrowserModel.Installed(e.id, e.version, true, false)); }
            }
            sm.setInstalled(have);
            // The chosen skin is given as a supplier, so the model asks for it when it needs it
            // rather than storing a fixed value.
            sm.setChosenSkin(() -> "brushed-steel");
            sm.setTypeFilter("skin");
            PluginBrowserPanel[] sp = new PluginBrowserPanel[1];
            SwingUtilities.invokeAndWait(() -> sp[0] = new PluginBrowserPanel(sm));
            shoot(sp[0], 1200, 420, new File(out, "browser-skins.png"));
        }

        // Touch the search field on the EDT with a no-op client property.
        SwingUtilities.invokeAndWait(() -> panel[0].searchComponent().putClientProperty("preview.noop", Boolean.TRUE));

        // A freshly built panel with a search query set.
        PluginBrowserPanel[] filtered = new PluginBrowserPanel[1];
        // The query is set before the panel is built, so it starts out filtered. Staging is not
        // cleared, which the printout below confirms.
        model.setQuery("video");
        SwingUtilities.invokeAndWait(() -> filtered[0] = new PluginBrowserPanel(model));
        shoot(filtered[0], 1200, 420, new File(out, "browser-filtered.png"));
        System.out.println("[preview] after filtering, still staged: " + model.totals().installCount
            + " (" + model.applyLabel() + ")");

        // The notice banner on its own, shot at its preferred size.
        JComponent[] note = new JComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            JPanel p = new JPanel(new java.awt.BorderLayout());
            p.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 14, 10, 14));
            p.add(MovedPluginsNotice.message(Arrays.asList(
                "AutoFiller", "Genre Tagger", "Karaoke Maker", "MIDI Karaoke",
                "Music Video Backgrounds", "SongShop", "YouTube")));
            note[0] = p;
        });
        java.awt.Dimension nd = note[0].getPreferredSize();
        shoot(note[0], nd.width, nd.height, new File(out, "moved-notice.png"));

        // The confirmation panel for a batch of staged changes.
        JComponent[] confirm = new JComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            // Karaoke Maker is already staged above; stage these too unless
            // they already have an intent.
            for (String id : new String[] {
                    "com.cyvatix.genretagger", "com.cyvatix.musicvideo", "com.cyvatix.youtube"}) {
                // Toggling an id that already has an intent would cancel it, so only ids without
                // one are staged.
                if (model.intent(id) == null) { model.toggle(id); }
            }
            JPanel p = new JPanel(new java.awt.BorderLayout());
            p.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 14, 12, 14));
            // A fresh one-slot array stands in for the out-parameter the confirmation panel fills.
            // The checkbox it receives is never read here.
            p.add(panel[0].confirmPanel(model.totals(), new javax.swing.JCheckBox[1]));
            confirm[0] = p;
        });
        java.awt.Dimension cd = confirm[0].getPreferredSize();
        shoot(confirm[0], cd.width, cd.height, new File(out, "apply-confirm.png"));
        // What a row explains itself with when hovered.
        JComponent[] tip = new JComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            for (DrabeRel.PluginBrowser.RepoIndex.Entry plugin : model.index().plugins()) {
                if (plugin.id.equals("com.cyvatix.karaokemaker")) {
                    javax.swing.JToolTip toolTip = new javax.swing.JToolTip();
                    // The empty runnable means the row's change callback does nothing in this
                    // shot.
                    toolTip.setTipText(new PluginRow(plugin, model, () -> { }).tooltip());
                    tip[0] = toolTip;
                }
            }
        });
        if (tip[0] != null) {
            java.awt.Dimension td = tip[0].getPreferredSize();
            shoot(tip[0], td.width, td.height, new File(out, "row-tooltip.png"));
        }

        // The tool leaves, at two widths.
        SwingUtilities.invokeAndWait(() -> panel[0].showTools(true));
        shoot(panel[0], 1200, 760, new File(out, "tools-1200.png"));
        shoot(panel[0], 700, 640, new File(out, "tools-700.png"));

        // A staged removal: Karaoke Maker is marked installed, then toggled,
        // and the confirmation panel is built for it.
        JComponent[] removeAsk = new JComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0].showTools(false);
            java.util.List<BrowserModel.Installed> inst = new java.util.ArrayList<>();
            inst.add(new BrowserModel.Installed("com.cyvatix.karaokemaker", "2.0.1", true, false));
            // The cart is cleared before the installed list is replaced, so the earlier install
            // intents do not mix into the removal batch.
            model.clearCart();
            model.setInstalled(inst);
            // With Karaoke Maker now installed, the same toggle stages a removal instead of an
            // install.
            model.toggle("com.cyvatix.karaokemaker");
            panel[0].refreshAll();
            JPanel p = new JPanel(new java.awt.BorderLayout());
            p.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 14, 12, 14));
            p.add(panel[0].confirmPanel(model.totals(), new javax.swing.JCheckBox[1]));
            removeAsk[0] = p;
        });
        // The panel with the removal staged, then the confirmation on its own.
        shoot(panel[0], 1200, 760, new File(out, "browser-remove-1200.png"));
        java.awt.Dimension rd = removeAsk[0].getPreferredSize();
        shoot(removeAsk[0], rd.width, rd.height, new File(out, "remove-confirm.png"));
        // Clear the cart again before the shots below.
        SwingUtilities.invokeAndWait(() -> {
            model.clearCart();
            panel[0].refreshAll();
        });

        // A fresh machine: every component marked missing.
        SwingUtilities.invokeAndWait(() -> {
            for (String componentId : new String[] {"ffmpeg-gpl", "ytdlp", "deno", "py-audioml"}) {
                model.setComponentSatisfied(componentId, false);
            }
            // Stage Karaoke Maker so the batch has work in it.
            if (model.intent("com.cyvatix.karaokemaker") == null
                    && model.installed("com.cyvatix.karaokemaker") == null) {
                model.toggle("com.cyvatix.karaokemaker");
            }
            panel[0].refreshAll();
        });
        shoot(panel[0], 1200, 760, new File(out, "browser-fresh-1200.png"));
        shoot(panel[0], 900, 700, new File(out, "browser-fresh-900.png"));
        // The query is cleared so the library seating below shows the full list.
        model.setQuery("");

        // Seat the panel in the Media Library window and check its search field.
        seatedInTheRealLibrary(out, model);

        System.out.println("[preview] wrote PNGs to " + out.getAbsolutePath());
        // exit ends the run despite live Swing frames and the EDT, which would otherwise keep the
        // JVM alive.
        System.exit(0);
    }

    /**
     * Seat the panel inside a real {@link MediaLibraryWindow}, shoot it, and
     * fail unless the search field is visible and owned by the library rather
     * than by the panel.
     */
    private static void seatedInTheRealLibrary(File out, BrowserModel model) throws Exception {
        MediaLibraryWindow[] lib = new MediaLibraryWindow[1];
        PluginBrowserPanel[] p = new PluginBrowserPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            lib[0] = new MediaLibraryWindow();
            p[0] = new PluginBrowserPanel(model);
            // The search component goes to the library separately from the panel, so the library
            // can seat it in its own search row.
            lib[0].addPluginNode("Plugin Browser", p[0], p[0].searchComponent(), "General");
            lib[0].expandAll();
            // The leaf key is the node name lowercased with spaces turned to underscores and a
            // plugin prefix. Renaming the node in addPluginNode means changing this key too.
            lib[0].selectLeaf("plugin:plugin_browser");
        });
        // getContent is read off the EDT after invokeAndWait returns. The window is fully built by
        // then.
        JComponent content = lib[0].getContent();
        shoot(content, 1200, 620, new File(out, "browser-in-library.png"));

        SwingUtilities.invokeAndWait(() -> {
            java.awt.Container parent = p[0].searchComponent().getParent();
            // Ownership is judged only by the direct parent's ancestry. A parent under the panel
            // means the panel, not the library, holds the field.
            boolean insidePanel = parent != null && isAncestor(p[0], parent);
            System.out.println("[preview] search field parent: "
                + (parent == null ? "NONE" : parent.getClass().getSimpleName())
                + (insidePanel ? "  *** INSIDE THE PANEL -- it will be stolen ***" : "  (library owns it)"));
            java.awt.Rectangle b = p[0].searchComponent().getBounds();
            boolean shown = b.width > 0 && b.height > 0;
            // Bounds must be real through EVERY ancestor, not just the field --
            // a zero-size container hides a perfectly sized child.
            for (java.awt.Container x = parent; x != null && shown; x = x.getParent()) {
                if (!x.isVisible() || x.getWidth() == 0 || x.getHeight() == 0) { shown = false; }
                // The comparison is by identity, so getContent is assumed to return the same
                // container each call.
                if (x == lib[0].getContent()) { break; }
            }
            System.out.println("[preview] search field bounds: " + b
                + (shown ? "  (visible, and every ancestor has size)" : "  *** NOT VISIBLE ***"));
            if (!shown) { throw new IllegalStateException("the search field renders at zero size"); }
            // Fail the run unless the library owns the field.
            if (parent == null || insidePanel) {
                throw new IllegalStateException("the search field is not owned by the Media Library's search row");
            }
        });
    }

    private static boolean isAncestor(java.awt.Container root, java.awt.Container c) {
        for (java.awt.Container x = c; x != null; x = x.getParent()) {
            if (x == root) { return true; }
        }
        return false;
    }

    /**
     * Lay {@code c} out in an undecorated frame of the given size and print it
     * into a PNG, failing if the image is a single flat colour.
     */
    private static void shoot(JComponent c, int w, int h, File dest) throws Exception {
        javax.swing.JFrame[] frame = new javax.swing.JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JFrame f = new javax.swing.JFrame("preview");
            f.setUndecorated(true);
            f.getContentPane().add(c);
            f.setSize(w, h);
            // addNotify creates the native peer without showing the frame, so layout and printing
            // work off screen. Validating, forcing doLayout on the content pane and validating
            // again settles sizes that depend on a first pass.
            f.addNotify();
            f.validate();
            f.getContentPane().doLayout();
            f.validate();
            frame[0] = f;
        });
        // A few more validation passes on the EDT finish anything that deferred.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> frame[0].validate());
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // printAll paints the whole tree into the image even though the frame is never shown. It
        // runs on the EDT like the layout above it.
        SwingUtilities.invokeAndWait(() -> frame[0].getContentPane().printAll(g));
        g.dispose();
        ImageIO.write(img, "png", dest);
        // Removing c before dispose lets the same panel be seated in the next frame. panel[0] is
        // shot many times over.
        SwingUtilities.invokeAndWait(() -> { frame[0].getContentPane().remove(c); frame[0].dispose(); });
        // A flat image means the component drew nothing — an empty panel — and
        // should fail loudly rather than be saved looking innocent.
        if (uniformColour(img)) {
            throw new IllegalStateException(dest.getName() + " rendered a single flat colour"
                + " — the panel did not lay out");
        }
        System.out.println("[preview] " + dest.getName() + "  " + w + "x" + h);
    }

    /** True when every sampled pixel (every third in each direction) matches the first. */
    private static boolean uniformColour(BufferedImage img) {
        int first = img.getRGB(0, 0);
        for (int y = 0; y < img.getHeight(); y += 3) {
            for (int x = 0; x < img.getWidth(); x += 3) {
                if (img.getRGB(x, y) != first) { return false; }
            }
        }
        return true;
    }

    private BrowserPreview() { }
}

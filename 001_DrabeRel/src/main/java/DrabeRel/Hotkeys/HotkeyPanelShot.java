package DrabeRel.Hotkeys;

import DrabeRel.Config.ConfigPane;
import DrabeRel.RunMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Photographs the hotkey settings pane and prints what it reports. The config dialog is framed
 * non-modal here. No scene is faked: the tab is driven, the working copy is edited, and the
 * screen that comes back is the one the pane painted.
 */
public final class HotkeyPanelShot {

    private HotkeyPanelShot() {}

    /**
     * Builds and photographs the hotkey settings pane for the active run mode.
     * @param cp the opened config dialog
     * @param pane the hotkey tab under test
     * @param dir directory the screenshots are written to
     * @throws Exception if the dialog cannot be framed or written
     */
    public static void run(ConfigPane cp, HotkeysConfigPane pane, File dir) throws Exception {
        dir.mkdirs();
        String mode = RunMode.active().name().toLowerCase(Locale.ROOT);
        boolean dj = mode.equals("dj");

        SwingUtilities.invokeAndWait(() -> {
            // The dialog is made non-modal so the invokeAndWait calls that follow are not blocked
            // by a modal loop on the EDT.
            cp.setModal(false);
            cp.setSize(1100, 900);
            cp.setLocationRelativeTo(null);
        });

        // Neighbouring panes first.
        for (String leaf : new String[] {"Media", "Skin & Layout"}) {
            SwingUtilities.invokeAndWait(() -> cp.showPane(leaf));
            // The sleeps run off the EDT to give layout and painting time to settle before each
            // shot. Shots are then taken on the EDT.
            Thread.sleep(900);
            // Non-letters are stripped for the file name, for example "Skin & Layout" gives
            // "neighbour-SkinLayout.png".
            String name = "neighbour-" + leaf.replaceAll("[^A-Za-z]+", "") + ".png";
            SwingUtilities.invokeAndWait(() -> shoot(cp.getRootPane(), new File(dir, name)));
        }

        // Land on the tab, then drive what a KJ does and photograph each state.
        SwingUtilities.invokeAndWait(() -> {
            cp.showPane("Hotkeys");
        });
        Thread.sleep(1200);
        SwingUtilities.invokeAndWait(() -> {
            // Tags are stripped so the console shows plain text from the pane's HTML labels.
            String reason = pane.globalReasonText().replaceAll("<[^>]+>", "");
            String shadows = pane.shadowNoticeText();
            System.out.println("[hotkeyPanelShot] global controls: global checkbox enabled="
                    + pane.globalBox().isEnabled() + ", media checkbox enabled="
                    + pane.mediaBox().isEnabled() + ", reason shown=\"" + reason + "\"");
            System.out.println("[hotkeyPanelShot] shadow warnings: "
                    + (shadows == null ? "available" : shadows.replaceAll("<[^>]+>", "")));
        });
        SwingUtilities.invokeAndWait(() -> {
            // Plugin actions must reach the pane and not just the registry: list them, then
            // filter the table down to the QA harness plugin and pick one of its rows.
            List<String> fromPlugins = new ArrayList<>();
            for (HotkeyAction a : HotkeyService.get().registry().all())
                if (a.id().startsWith("plugin."))
                    fromPlugins.add(a.id() + " = \"" + a.displayName() + "\" [" + a.category() + "]");
            System.out.println("[hotkeyPanelShot] plugin hotkey actions registered: " + fromPlugins);
            // Index 1 of the mode filter is chosen so the plugin row can show. Index 0 is restored
            // after the shot.
            pane.modeFilter().setSelectedIndex(1);
            pane.filterField().setText("QA Harness");
            pane.pick("plugin.com.cyvatix.qaharness.captureMainWindow", Binding.Scope.APP);
            System.out.println("[hotkeyPanelShot] rows shown for \"QA Harness\": "
                    + pane.table().getRowCount());
        });
        Thread.sleep(800);
        SwingUtilities.invokeAndWait(() -> {
            shoot(cp.getRootPane(), new File(dir, "hotkeys-" + mode + "-plugin.png"));
            pane.table().clearSelection();
            pane.filterField().setText("");
            pane.modeFilter().setSelectedIndex(0);
        });
        Thread.sleep(600);

        SwingUtilities.invokeAndWait(() -> {
            shoot(cp.getRootPane(), new File(dir, "hotkeys-" + mode + ".png"));
            shoot(pane, new File(dir, "hotkeys-" + mode + "-full.png"));

            // A KJ's session, by the working copy alone: remaps, a removal, and an addition.
            Keymap w = pane.working();
            Keymap d = Keymap.defaults();
            Binding.Scope app = Binding.Scope.APP;
            if (dj) {
                // Both modes remap dj.a.cue1 to Ctrl+1, so the edited screenshots share one row to
                // compare.
                w.setKey("dj.a.cue1", app, KeyStroke.getKeyStroke("ctrl 1"), true, d);
                w.removeKey("ui.toggle.player", app, d);
            } else {
                w.setKey("karaoke.pause", app, KeyStroke.getKeyStroke("F6"), true, d);
                w.removeKey("karaoke.stop", app, d);
                w.setKey("dj.a.cue1", app, KeyStroke.getKeyStroke("ctrl 1"), true, d);
            }
            // This added binding has an id no shown action registers, so the tail screenshot shows
            // how such a row looks.
            w.add(Binding.of("plugin.example.doThing", "ctrl alt 9", app), false);
            // normalize runs after all edits so the working copy is consistent before refreshRows
            // reads it.
            w.normalize(d);
            pane.refreshRows();
            pane.pick(dj ? "dj.a.cue1" : "karaoke.pause", app);
        });
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(() -> {
            shoot(cp.getRootPane(), new File(dir, "hotkeys-" + mode + "-edited.png"));
            // And the tail of the list, where the added rows live.
            JTable t = pane.table();
            t.clearSelection();
            pane.pick("plugin.example.doThing", Binding.Scope.APP);
            // The last row is scrolled into view because added rows sit at the end of the table.
            t.scrollRectToVisible(t.getCellRect(t.getRowCount() - 1, 0, true));
        });
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(() -> {
            shoot(cp.getRootPane(), new File(dir, "hotkeys-" + mode + "-edited-end.png"));
            System.out.println("[hotkeyPanelShot] " + mode + ": " + pane.table().getRowCount()
                    + " rows under This mode, " + pane.rows().size() + " in all");
            // reload throws away every edit to the working copy, so running this leaves the saved
            // keymap as it was.
            pane.reload(); // drop the edits made above
            cp.setVisible(false);
        });
        System.out.println("[hotkeyPanelShot] wrote hotkeys-" + mode + "*.png to " + dir);
    }

    /**
     * Writes a component's painted image to a PNG file.
     * @param c the component to capture
     * @param f destination PNG file
     */
    private static void shoot(JComponent c, File f) {
        try {
            // Each dimension is clamped to at least 1, because BufferedImage rejects a zero size
            // for an unlaid-out component.
            BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            c.paint(g);
            g.dispose();
            ImageIO.write(img, "png", f);
        } catch (Exception e) {
            // Any capture or write failure is wrapped as unchecked so it can leave the Runnable
            // passed to invokeAndWait.
            throw new RuntimeException(e);
        }
    }
}

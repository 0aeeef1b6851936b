/*
 * Opens a modeless dialog with one placeholder label per mode, shows it at once, then fills the
 * labels from a background thread. For each mode the thread tries the installed pack's own
 * picture, then the catalog cache, decodes it and narrows it if needed. It hands each result back
 * to the event thread, which swaps the label's text for the image and resizes the dialog to fit.
 */
package DrabeRel.PluginBrowser;

import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A skin's two previews (Karaoke and DJ) in a small window, opened by clicking a skin's icon.
 * The pack's own previews are used when it is installed, otherwise the catalog's, downloaded
 * once through the catalog cache off the event thread.
 */
final class SkinPreviewWindow {

    private static final int MAX_W = 480;

    private SkinPreviewWindow() {}

    static void show(JComponent from, RepoIndex.Entry entry) {
        Window owner = SwingUtilities.getWindowAncestor(from);
        JDialog d = new JDialog(owner, entry.name + " - preview");
        JPanel p = new JPanel(new MigLayout("wrap 2, insets 10", "[center][center]"));
        String[] modes = { "karaoke", "dj" };
        JLabel[] shots = new JLabel[modes.length];
        for (int i = 0; i < modes.length; i++) {
            shots[i] = new JLabel("Loading\u2026", SwingConstants.CENTER);
            // Each label is at least MAX_W / 2 (240) wide, at most MAX_W (480), and at least 120
            // high, so the dialog has room before any image arrives.
            p.add(shots[i], "w " + MAX_W / 2 + ":" + MAX_W + ", h 120:");
        }
        p.add(new JLabel("Karaoke"));
        p.add(new JLabel("DJ"));
        d.setContentPane(p);
        d.pack();
        d.setLocationRelativeTo(owner);
        d.setVisible(true);

        // Reading files and fetching over the network happen here so the dialog stays responsive
        // while the images load.
        Thread t = new Thread(() -> {
            CatalogCache cache = new CatalogCache(PluginBrowserLeaf.cacheDir(), CatalogCache.base());
            for (int i = 0; i < modes.length; i++) {
                File f = SkinInstall.localPreview(entry.id, modes[i]);
                if (f == null) f = cache.fetchPreview(entry, modes[i]);
                Image img = null;
                try {
                    BufferedImage b = f == null ? null : ImageIO.read(f);
                    // Images wider than MAX_W keep their aspect ratio: a 960 x 540 shot becomes
                    // 480 x 270; narrower ones are shown as they are.
                    if (b != null) img = b.getWidth() > MAX_W
                            ? b.getScaledInstance(MAX_W, b.getHeight() * MAX_W / b.getWidth(), Image.SCALE_SMOOTH) : b;
                } catch (Exception e) {
                    System.err.println("[browser] preview " + entry.id + " " + modes[i] + ": " + e);
                }
                final Image shown = img;
                final JLabel l = shots[i];
                // Labels are changed only on the event thread; a null image, or a failed read,
                // leaves the text "No preview" and no icon.
                SwingUtilities.invokeLater(() -> {
                    l.setText(shown == null ? "No preview" : null);
                    l.setIcon(shown == null ? null : new ImageIcon(shown));
                    d.pack();
                });
            }
        }, "skin-preview");
        // A daemon thread does not keep the program running if it exits while a fetch is still
        // waiting.
        t.setDaemon(true);
        t.start();
    }
}

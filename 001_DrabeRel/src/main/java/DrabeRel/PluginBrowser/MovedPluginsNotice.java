package DrabeRel.PluginBrowser;

import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Tells a KJ that plugins they were using have left the base install for the
 * Plugin Browser, and offers to open it.
 *
 * <p>The dismissal records the set of names the KJ saw: a different or grown
 * set shows again; the exact set the KJ asked not to hear about is not shown
 * again.
 */
final class MovedPluginsNotice {
    /**
     * Static helpers only; not instantiable.
     */
    private MovedPluginsNotice() {}

    /** true once shown THIS SESSION — a mere window reopen is not a reason to ask twice. */
    private static boolean shownThisSession;

    /** Property key holding the set the KJ dismissed. */
    private static final String KEY_DISMISSED = "dismissed";

    /** Dialog text width in pixels. */
    private static final int TEXT_WIDTH = 520;

    private static File prefsFile() {
        // Resolved under the app through Main.appFile.
        return Main.appFile("data/config/moved-plugins-notice.properties");
    }

    /**
     * Show the notice once per session for {@code names}, unless this exact set
     * was dismissed before.
     *
     * <p>A MODELESS dialog, because it points at another window and anything
     * modal here would block the thing it points at.
     *
     * @param library the media-library window, for its content and its leaves
     * @param names the display names of the moved plugins
     */
    static void maybeShow(MediaLibraryWindow library, List<String> names) {
        if (names == null || names.isEmpty()) return;
        // Checked before the disk read, so a second call in the same session never touches the
        // prefs file.
        if (shownThisSession) return;
        if (Main.SAFE_MODE) return;

        // Sorted and joined, so the same names in any order give the same key; ["B","A"] and
        // ["A","B"] both give "A|B".
        String key = String.join("|", new TreeSet<String>(names));
        // Only an exact match suppresses the notice; any added or changed name gives a new key and
        // shows it again.
        if (key.equals(load().getProperty(KEY_DISMISSED))) return;

        // Set before the dialog is built, so it counts as shown even if the KJ closes it without
        // pressing a button.
        shownThisSession = true;
        Window owner = SwingUtilities.getWindowAncestor(library.getContent());
        JDialog dlg = new JDialog(owner, "Plugins moved to the Plugin Browser",
                Dialog.ModalityType.MODELESS);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTextArea area = message(names);
        JCheckBox dontRemind = new JCheckBox("Don't remind me about these");
        JButton open = new JButton("Open Plugin Browser");
        open.addActionListener(e -> {
            // Both buttons record the dismissal; closing the window by its frame records nothing.
            remember(dontRemind.isSelected(), key);
            // The leaf id the library uses for the Plugin Browser.
            library.selectLeaf("plugin:plugin_browser");
            // Bring the library window forward so the browser is visible.
            Window w = SwingUtilities.getWindowAncestor(library.getContent());
            if (w != null) w.toFront();
            dlg.dispose();
        });
        JButton later = new JButton("Later");
        later.addActionListener(e -> {
            remember(dontRemind.isSelected(), key);
            dlg.dispose();
        });

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.add(dontRemind);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.add(open);
        right.add(later);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(left, BorderLayout.WEST);
        bottom.add(right, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        content.add(area, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);

        dlg.setContentPane(content);
        dlg.getRootPane().setDefaultButton(open);
        dlg.pack();
        dlg.setLocationRelativeTo(owner);
        // Keep it above the library window it points at.
        dlg.setAlwaysOnTop(true);
        dlg.toFront();
        dlg.setVisible(true);
    }

    /** The body text: what moved and what to do about it. */
    static JTextArea message(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        // One name is worked into the sentence; several are listed below, each on its own line.
        sb.append(ids.size() == 1
                ? ids.get(0) + " is no longer included with QUP."
                : "These plugins you were using are no longer included with QUP:");
        sb.append("\n\n");
        if (ids.size() > 1) {
            for (String id : ids) sb.append("  + ").append(id).append('\n');
        }
        if (ids.size() > 1) sb.append('\n');
        sb.append("They are now free downloads from the Plugin Browser. Your settings and files ")
          .append("are untouched, and ").append(ids.size() == 1 ? "it is" : "they are")
          .append(" already in the browser's cart: open it, press Apply, and restart QUP.");

        JTextArea area = new JTextArea(sb.toString());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(area.getFont().deriveFont(13f));
        area.setBackground(UIManager.getColor("Panel.background"));
        area.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // A wrapping text area needs a real width before it can report its
        // wrapped height; size it first, then fix the preferred size to match.
        area.setSize(new Dimension(TEXT_WIDTH, Short.MAX_VALUE));
        area.setPreferredSize(new Dimension(TEXT_WIDTH, area.getPreferredSize().height));
        return area;
    }

    /** Remember that this set was answered, if the KJ asked not to hear again. */
    private static void remember(boolean dontRemind, String key) {
        // Without the checkbox nothing is written, so the notice can return in a later session.
        if (!dontRemind) return;
        Properties p = load();
        p.setProperty(KEY_DISMISSED, key);
        File flag = prefsFile();
        // mkdirs may fail quietly; the open below then fails and is logged, not thrown.
        flag.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(flag)) {
            p.store(out, "Plugins-moved notice: the set the KJ asked not to hear about again");
        } catch (Exception ex) {
            System.err.println("[MovedPluginsNotice] could not save: " + ex);
        }
    }

    /**
     * A missing or unreadable file gives empty properties, which matches no key, so the notice
     * shows.
     */
    private static Properties load() {
        Properties p = new Properties();
        File flag = prefsFile();
        if (flag.isFile()) {
            try (FileInputStream in = new FileInputStream(flag)) {
                p.load(in);
            } catch (Exception ignored) {}
        }
        return p;
    }
}

/*
 * Shows a non-modal window telling the user that a newer version is available, listing its notes,
 * and offering either to open the download page or to close. show builds the message from an
 * UpdateInfo, adds a checkbox that turns the startup check on or off at once through
 * UpdateChecker, and raises the window above the others. openUrl backs the download button: it
 * tries the Java desktop browser first and then a platform command. The window is disposed on
 * Close, on the X, and after the download page has been asked to open.
 */
package DrabeRel.Update;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.net.URI;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * Modeless notification that a newer QUP version is available. Offers a
 * "Proceed to download page" action that opens the download page in the
 * default browser.
 */
public final class UpdateNotificationDialog {

    private UpdateNotificationDialog() {}

    /**
     * The window is modeless, so setVisible at the end returns at once and does not block the
     * caller.
     */
    public static void show(Window owner, UpdateInfo info) {
        JDialog dlg = new JDialog(owner, "QUP New Version Notification",
                Dialog.ModalityType.MODELESS);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        // Build the update list text
        StringBuilder sb = new StringBuilder();
        // Example: version "2.1", critical true and notes ["Fix A"] give "… 2.1 is available
        // (recommended update), with the following updates:", then a blank line, then "+ Fix A".
        sb.append("QUP ").append(info.version).append(" is available");
        if (info.critical) sb.append(" (recommended update)");
        sb.append(", with the following updates:\n\n");
        if (info.notes.isEmpty()) {
            sb.append("+ See the download page for the full list of changes.\n");
        } else {
            for (String n : info.notes) sb.append("+ ").append(n).append('\n');
        }

        JTextArea area = new JTextArea(sb.toString());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Puts the caret at the start so the scroll pane opens at the top of the text, not at its
        // end.
        area.setCaretPosition(0);
        area.setFont(area.getFont().deriveFont(13f));
        // Giving the read-only text area the panel colour makes it look like part of the dialog
        // rather than an input field.
        area.setBackground(UIManager.getColor("Panel.background"));
        area.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        JScrollPane scroll = new JScrollPane(area,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(560, 300));
        content.add(scroll, BorderLayout.CENTER);

        // Bottom row: enable toggle (left) and buttons (right)
        final JCheckBox chk = new JCheckBox("Check for new versions",
                UpdateChecker.isCheckEnabled());
        chk.setToolTipText("Automatically check updates.example for new versions at startup");
        // Each click writes the new state through at once, whether the dialog is later closed or
        // the download button is used.
        chk.addActionListener(e -> UpdateChecker.setCheckEnabled(chk.isSelected()));

        JButton btnDownload = new JButton("Proceed to download page");
        // The page is opened before the dialog is disposed, so a browser that fails to open still
        // leaves the dialog gone.
        btnDownload.addActionListener(e -> {
            openUrl(info.downloadPageUrl);
            dlg.dispose();
        });

        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(e -> dlg.dispose());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.add(chk);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.add(btnDownload);
        right.add(btnClose);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(left, BorderLayout.WEST);
        bottom.add(right, BorderLayout.EAST);
        content.add(bottom, BorderLayout.SOUTH);

        dlg.setContentPane(content);
        // As the default button, the download action also runs when Enter is pressed.
        dlg.getRootPane().setDefaultButton(btnDownload);
        dlg.pack();
        dlg.setLocationRelativeTo(owner);
        // Keep the dialog on top so it is not hidden behind other windows
        // until the user dismisses it with Close or the X.
        dlg.setAlwaysOnTop(true);
        dlg.toFront();
        dlg.requestFocus();
        dlg.setVisible(true);
    }

    private static void openUrl(String url) {
        // A null or empty link falls back to UpdateChecker's default download page.
        if (url == null || url.isEmpty()) url = UpdateChecker.defaultDownloadPage();
        try {
            // Any Throwable here, including a malformed URI thrown by new URI, skips to the
            // platform command below.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Throwable ignore) { /* fall through */ }
        // Fallback per platform
        try {
            // Lower-casing with Locale.ROOT keeps the prefix tests independent of the user's
            // locale.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String[] cmd;
            if (os.startsWith("windows")) {
                cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
            } else if (os.startsWith("mac") || os.startsWith("darwin")) {
                cmd = new String[] { "open", url };
            } else {
                cmd = new String[] { "xdg-open", url };
            }
            // The process is started but not waited on, so its exit status is never checked.
            new ProcessBuilder(cmd).start();
        } catch (Exception ignored) {
            // If neither path works, the failure is only written to standard error and the dialog
            // still closes.
            System.err.println("[UpdateNotificationDialog] could not open browser for " + url);
        }
    }
}

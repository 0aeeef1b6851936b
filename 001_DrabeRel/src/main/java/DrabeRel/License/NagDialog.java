/*
 * Shows a modal, always-on-top about box that urges an unlicensed user to buy and lets them import
 * a license key. showIfNeeded is the entry point: it skips the dialog when the license manager
 * already reports a license, otherwise blocks in the modal dialog and then reports whether the
 * program is still unlicensed. While the dialog is open, a Swing timer counts the action button
 * down and finally sets canClose, which gates both the window close button and the button's switch
 * from opening the purchase page to closing. The Purchase tab opens a nested import dialog that
 * watches the clipboard and also accepts a key file, handing either text to handleKeyImport, which
 * on a valid key stores it and closes both dialogs.
 */
package DrabeRel.License;

import DrabeRel.BuildInfo;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal nag dialog with purchase prompt and license entry.
 *
 * LAYOUT:
 * Fixed size dialog with four tabs (Credits, Purchase, EULA and Changelog)
 * above a persistent
 * bottom bar containing a clickable URL on the left and an action button on the right.
 *
 * TABS:
 * Credits tab shows developer info. Purchase tab shows usage stats,
 * purchasing instructions, and license key import. EULA and
 * Changelog tabs show their respective texts.
 *
 * BEHAVIOR:
 * The dialog cannot be closed with Escape or the window close button until
 * the countdown ends. The action button counts down from 5 in ticks of
 * 1 to 1.25 seconds and stays disabled until it turns into a Close button.
 *
 * @see LicenseManager
 */

public class NagDialog extends JDialog {

    /**
     * Opened both by the action button's non-closing branch and by the purchase link on the
     * Purchase tab.
     */
    private static final String PURCHASE_URL = "https://www.vendor.example/purchase";

    /**
     * Created in buildUI and relabeled by the countdown timer, so buildUI must run before
     * startCountdown, which is the order the constructor uses.
     */
    private JButton          actionButton;
    /**
     * Holds the remaining ticks, starting at 5, and is only changed from timer callbacks on the
     * Swing event thread.
     */
    private AtomicInteger    countdown      = new AtomicInteger(5);
    private javax.swing.Timer countdownTimer;
    /**
     * Set to true once, when the countdown reaches zero, and never reset, so the dialog stays
     * closable from then on.
     */
    private boolean          canClose       = false;
    /**
     * Fetched once when the dialog is built, and the Purchase tab reads its usage figures at build
     * time, so they do not refresh while the dialog is open.
     */
    private final LicenseManager lm         = LicenseManager.get();

    public NagDialog(Frame parent) {
        super(parent, "About DrabeRel", true);
        setAlwaysOnTop(true);
        // With DO_NOTHING_ON_CLOSE a close request from the window manager only reaches the
        // listener below, which disposes the dialog only after the countdown has set canClose.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { if (canClose) dispose(); }
        });
        // Binding Escape in the focused-window map to an empty action swallows the key so Escape
        // closes nothing; this binding stays after the countdown, when only the Close button or
        // the window close button works.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                     .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "noop");
        getRootPane().getActionMap().put("noop", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {}
        });

        buildUI();
        pack();
        // The fixed size replaces the size that pack computed; pack still lays out the content
        // first.
        setSize(480, 440);
        setResizable(false);
        setLocationRelativeTo(parent);
        // Started last so the action button already exists when the timer first fires.
        startCountdown();
    }

    // UI construction

    private void buildUI() {
        Color  bg   = new Color(0xF0F0F0);
        Font   body = new Font("Tahoma", Font.PLAIN, 12);
        Font   bold = new Font("Tahoma", Font.BOLD,  12);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(bg);
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // tabbed pane
        JTabbedPane tabs = new JTabbedPane();
        JPanel purchasePanel = buildPurchaseTab(body, bold);
        tabs.addTab("Credits",   buildCreditsTab(body));
        tabs.addTab("Purchase",purchasePanel);
        tabs.addTab("EULA",      buildEulaTab(body));
        tabs.addTab("Changelog", buildChangelogTab(body));
        // Index 1 is Purchase, the second tab added, so the dialog opens on the purchase text
        // rather than the credits.
        tabs.setSelectedIndex(1);
        root.add(tabs, BorderLayout.CENTER);

        // bottom bar
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBackground(bg);
        bottom.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        JLabel urlLabel = new JLabel("<html><a href=''>Visit http://www.vendor.example for updates</a></html>");
        urlLabel.setFont(body);
        urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        urlLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { openUrl("https://www.vendor.example"); }
        });
        bottom.add(urlLabel, BorderLayout.WEST);

        actionButton = new JButton("Buy Me [5]");
        // Stays disabled until the final countdown tick enables it, in the same step that sets
        // canClose.
        actionButton.setEnabled(false);
        actionButton.setFont(bold);
        actionButton.setPreferredSize(new Dimension(110, 28));
        // The action is chosen from canClose at click time: dispose once the countdown has
        // finished, otherwise open the purchase page.
        actionButton.addActionListener(e -> {
            if (canClose) dispose();
            else openUrl(PURCHASE_URL);
        });
        bottom.add(actionButton, BorderLayout.EAST);

        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);
    }

    // tab builders

    private JPanel buildPurchaseTab(Font body, Font bold) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        // heading
        JLabel title = new JLabel("CYVATIX IS NOT FREE.");
        title.setFont(bold.deriveFont(13f));
        p.add(title);
        p.add(Box.createVerticalStrut(10));

        // wall of text paragraphs
        String[] paras = {
            "It is a paid software product.\n" +
            "If you use it more than 60 days you are required to purchase a license.",

            "You have been evaluating CYVATIX for approximately " + lm.getDaysInstalled() + " days.\n" +
            "You have run DrabeRel " + lm.getRunCount() + " times for a total of " + lm.getTotalUsageString() + ".",

            "A license is $10. One payment, one time.\n" +
            "It covers every version of DrabeRel, for life -- there are no\n" +
            "upgrade fees, no subscriptions, and no renewals, ever.",

            "We are showing you this message, instead of crippling this evaluation version of\n" +
            "CYVATIX, because we do not feel that technological enforcement of licensing policy\n" +
            "is in the best interest of our customers."
        };
        // Each paragraph becomes a read-only wrapping text area followed by a 10-pixel gap; the
        // figures in the second paragraph are read from lm once, here.
        for (String para : paras) {
            JTextArea ta = makeTextArea(para, body);
            p.add(ta);
            p.add(Box.createVerticalStrut(10));
        }

        // purchase link
        JLabel buyLink = new JLabel("<html><a href=''>Purchase a lifetime license ($10) online</a></html>");
        buyLink.setFont(body);
        buyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        buyLink.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { openUrl(PURCHASE_URL); }
        });
        p.add(buyLink);
        p.add(Box.createVerticalStrut(8));

        // import key button
        JButton importBtn = new JButton("Import license key...");
        importBtn.setFont(body);
        importBtn.setPreferredSize(new Dimension(180, 26));
        // Setting the maximum size as well as the preferred size stops the vertical BoxLayout from
        // stretching the button to the panel's full width.
        importBtn.setMaximumSize (new Dimension(180, 26));
        // Goes through the instance overload, so the import uses this dialog's own LicenseManager.
        importBtn.addActionListener(e -> showImportDialog());
        p.add(importBtn);

        return p;
    }

    private JPanel buildCreditsTab(Font body) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        JTextArea ta = makeTextArea(
            "DrabeRel\n\n" +
            "Developed by Alex Sample\n\n" +
            "Version " + BuildInfo.version + " -- " + BuildInfo.date + "\n\n" +
            "Thank you for using QUP Karaoke Engine!",
            body);
        // The scroll pane lets text longer than the fixed-size dialog scroll inside the tab; the
        // EULA and Changelog tabs do the same.
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    private JPanel buildEulaTab(Font body) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        JTextArea ta = makeTextArea(
            "DrabeRel End User License Agreement\n\n" +
            "This software is provided for evaluation. You may use it for up to 60 days without payment. " +
            "After 60 days of use, you are required to purchase a license.\n\n" +
            "A license is a one-time $10 purchase and is valid for every version of DrabeRel, " +
            "for the lifetime of the product. There are no upgrade fees, subscriptions, or renewals.\n\n" +
            "You may not distribute, reverse engineer, or modify this software without written permission from the author.\n\n" +
            "This software is provided 'as is' without warranty of any kind.",
            body);
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    private JPanel buildChangelogTab(Font body) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        JTextArea ta = makeTextArea(
            "Version " + BuildInfo.version + " -- " + BuildInfo.date + "\n" +
            "  - See release notes for full changelog.",
            body);
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    /**
     * Shared styling for every text block: read-only, wrapped at word boundaries to the panel
     * width, borderless, green text on the configuration background; explicit newlines in the text
     * still force breaks.
     */
    private JTextArea makeTextArea(String text, Font font) {
        JTextArea ta = new JTextArea(text);
        ta.setFont(font);
        ta.setEditable(false);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        ta.setBackground(ConfigPane.BACKGROUND_COLOR);
        ta.setBorder(null);
        ta.setOpaque(true);
        ta.setForeground(new Color(0x00CC00));
        return ta;
    }

    // countdown

    private void startCountdown() {
        Random rng = new Random();
        // Built with no listener so the lambda added next can refer to countdownTimer itself to
        // change its delay and stop it.
        countdownTimer = new javax.swing.Timer(0, null);
        countdownTimer.addActionListener(e -> {
            // Worked through from 5: successive ticks show 4, 3, 2 and 1, and the tick that
            // reaches 0 stops the timer, sets canClose and turns the button into an enabled Close,
            // so there are five ticks in all.
            int n = countdown.decrementAndGet();
            if (n > 0) {
                actionButton.setText("Buy Me [" + n + "]");
                // nextInt(251) yields 0 to 250, so each gap is redrawn between 1000 and 1250 ms;
                // for example, 1000 + 137 gives 1137 ms.
                countdownTimer.setDelay(1000 + rng.nextInt(251));
            } else {
                countdownTimer.stop();
                canClose = true;
                actionButton.setText("Close");
                actionButton.setEnabled(true);
            }
        });
        countdownTimer.setDelay(1000 + rng.nextInt(251));
        // Repeating, and the final tick's stop call is the only thing that ends it.
        countdownTimer.setRepeats(true);
        countdownTimer.start();
    }

    // import dialog for callers that only have a generic Window as owner
    public static void showImportDialog(Window owner, LicenseManager lm) {
        // Only a Frame can own a NagDialog, so any other kind of Window owner is replaced by null;
        // the NagDialog built here is not made visible and serves as the owner of the import
        // dialog and as the window that handleKeyImport disposes on success.
        new NagDialog(owner instanceof Frame ? (Frame) owner : null).showImportDialogInternal(lm);
    }

    private void showImportDialog() {
        showImportDialogInternal(lm);
    }

    /**
     * Runs modally: the setVisible call at the end blocks the caller until the import dialog is
     * disposed by Cancel, by a valid key, or through the window's close button.
     */
    private void showImportDialogInternal(LicenseManager licMgr) {
        JDialog dlg = new JDialog(this, "Import license key", true);
        dlg.setSize(460, 400);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(false);
        dlg.setAlwaysOnTop(true);
        dlg.getContentPane().setBackground(ConfigPane.BACKGROUND_COLOR);

        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        Font body = new Font("Tahoma", Font.PLAIN, 12);

        JTextArea instructions = makeTextArea(
            "Once you have purchased a DrabeRel license, open your license email and find the license key. " +
            "The license key should look something like:\n\n" +
            "  :CYVATIX LICENSE\n" +
            "  [encoded key data]\n" +
            "  :END\n\n" +
            "Select the license key (including the :CYVATIX and :END lines), and copy the text to the clipboard. " +
            "Use Ctrl+C or Edit > Copy.\n\n" +
            "Once the license key has been copied to the clipboard, this window should automatically close.\n\n" +
            "Alternatively, import from a file using the button below.",
            body);
        p.add(instructions, BorderLayout.CENTER);

        // poll the clipboard every half second for a license key block
        javax.swing.Timer clipPoll = new javax.swing.Timer(500, null);
        // Each tick reads the system clipboard as plain text and passes it on only when it
        // contains the key header; a failure, such as the clipboard holding no text, is logged and
        // polling carries on at the next tick.
        clipPoll.addActionListener(ev -> {
            try {
                Toolkit tk   = Toolkit.getDefaultToolkit();
                java.awt.datatransfer.Clipboard cb = tk.getSystemClipboard();
                String clip = (String) cb.getData(DataFlavor.stringFlavor);
                if (clip != null && clip.contains(":CYVATIX LICENSE")) {
                    handleKeyImport(clip, licMgr, clipPoll, dlg);
                }
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        });
        // Started before the dialog is shown, and stopped on each exit path: Cancel, the window
        // close button, and a valid key.
        clipPoll.start();

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(ConfigPane.BACKGROUND_COLOR);

        JButton importFile = new JButton("Import license key from file...");
        importFile.setFont(body);
        importFile.addActionListener(e -> {
            File f = NativeFileChooser.openFile(dlg, "Import DrabeRel License Key", null);
            // A null file is ignored, so the dialog stays open and keeps polling.
            if (f == null) return;
            try {
                // Decodes with the platform default charset and passes the whole file text on, so
                // any lines around the key block go to validation as well.
                String content = new String(Files.readAllBytes(f.toPath()));
                handleKeyImport(content, licMgr, clipPoll, dlg);
            } catch (Exception ex) {
                // A read failure is reported over the import dialog without closing it.
                JOptionPane.showMessageDialog(dlg, "Could not read file: " + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        JButton cancel = new JButton("Cancel");
        cancel.setFont(body);
        cancel.addActionListener(e -> { clipPoll.stop(); dlg.dispose(); });

        buttons.add(importFile);
        buttons.add(cancel);
        p.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(p);
        dlg.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { clipPoll.stop(); }
        });
        // Queued before the blocking setVisible call so that it runs once the modal dialog is on
        // screen, raising and focusing it.
        SwingUtilities.invokeLater(() -> { dlg.toFront(); dlg.requestFocus(); });
        dlg.setVisible(true);
    }

    // called when a key block is found, clipboard poll, or file fallback
    private void handleKeyImport(String keyBlock, LicenseManager licMgr, javax.swing.Timer clipPoll, JDialog dlg) {
        // The status returned by validateKey picks the branch, and only VALID stores anything.
        LicenseManager.LicenseStatus result = licMgr.validateKey(keyBlock);
        switch (result) {
            case VALID:
                licMgr.validateAndStore(keyBlock, true);
                // The poll is stopped before disposing so that a later tick cannot re-import the
                // same clipboard text into a closed dialog.
                clipPoll.stop();
                dlg.dispose();
                dispose();  // also close NagDialog
                // The message has no parent because both dialogs have just been disposed.
                JOptionPane.showMessageDialog(null,
                        "License key accepted! Thank you for supporting DrabeRel.\n\n" +
                        "Licensed to: " + licMgr.getLicenseeName() + "\n" +
                        "Valid for: "   + licMgr.getKeyVersionRange(),
                        "Licensed", JOptionPane.INFORMATION_MESSAGE);
                break;
            // An invalid key leaves the dialog and its clipboard poll running, so the user can
            // copy or choose another key.
            case INVALID:
                JOptionPane.showMessageDialog(dlg,
                        "Invalid or corrupt license key. Please check the key and try again.",
                        "Invalid Key", JOptionPane.ERROR_MESSAGE);
                break;
            // Any other status neither reports anything nor closes the dialog.
            default: break;
        }
    }

    private void openUrl(String url) {
        // Any failure, such as no desktop browsing support or a malformed URI, falls back to a
        // message that shows the address as text.
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception e) { JOptionPane.showMessageDialog(this, "Visit: " + url, "Purchase", JOptionPane.INFORMATION_MESSAGE); }
    }

    // public static entry point; returns true if still unlicensed after the dialog closes
    public static boolean showIfNeeded(Frame parent) {
        LicenseManager lm = LicenseManager.get();
        // Returns before building anything, so a licensed user never sees the dialog or its
        // countdown.
        if (lm.isLicensed()) return false;  // already licensed
        NagDialog dlg = new NagDialog(parent);
        // Queued before the blocking setVisible call so it runs once the modal dialog is showing.
        SwingUtilities.invokeLater(() -> { dlg.toFront(); dlg.requestFocus(); });
        // The dialog is modal, so this call returns only after it has been disposed.
        dlg.setVisible(true);
        // Checked again because a key imported from the Purchase tab can change the status while
        // the dialog is open; true means still unlicensed.
        return !lm.isLicensed();
    }
}

/*
 * Edits the ID-card and PIN statics that live on KioskConfigPane and keeps them in this page's own
 * properties file. The constructor builds the form and calls loadPanelState, which fills the
 * statics and then the widgets; savePanelState copies the widgets back into the statics before
 * writing all nine keys. The PIN reset button acts on the singer database at once and is not tied
 * to saving.
 */
package DrabeRel.Config;

import DrabeRel.Main;

import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * How kiosk singers prove who they are: ID cards (length, number range, automatic sign-up) and
 * PIN codes. The values are the {@link KioskConfigPane} statics the web server checks; this page
 * loads and saves them in data/config/gui/KioskSecurityConfigPane.properties.
 */
public class KioskSecurityConfigPane extends JPanel {

    /**
     * Handed to PanePrefs.load and save to pick this page's settings file.
     */
    private static final String NAME = "KioskSecurityConfigPane";

    private final JCheckBox cb_idCards = new JCheckBox("Singers sign in with ID cards");
    private final JCheckBox cb_pincodes = new JCheckBox("Ask for PIN codes");
    private final JCheckBox cb_autoAuth = new JCheckBox("Add unknown ID cards automatically");
    private final JTextField tf_autoCredit = new JTextField(6);
    private final JTextField tf_minDigits = new JTextField(6);
    private final JTextField tf_maxDigits = new JTextField(6);
    private final JCheckBox cb_enforceRange = new JCheckBox("Only accept card numbers in a range");
    private final JTextField tf_rangeBegin = new JTextField(10);
    private final JTextField tf_rangeEnd = new JTextField(10);

    public KioskSecurityConfigPane() {
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);

        PanePrefs.section(this, "ID cards");
        add(cb_idCards, "skip, wrap");
        PanePrefs.row(this, "Minimum card digits:", tf_minDigits);
        PanePrefs.row(this, "Maximum card digits:", tf_maxDigits);
        add(cb_enforceRange, "skip, wrap");
        PanePrefs.row(this, "First card number:", tf_rangeBegin);
        PanePrefs.row(this, "Last card number:", tf_rangeEnd);
        add(cb_autoAuth, "skip, wrap");
        PanePrefs.row(this, "Starting credit for new cards (cents):", tf_autoCredit);

        PanePrefs.section(this, "PIN codes");
        add(cb_pincodes, "skip, wrap");
        // Acts as soon as it is confirmed; leaving the page without saving does not undo it.
        JButton resetPins = new JButton("Reset all singer PIN codes...");
        resetPins.addActionListener(e -> {
            // While Main.fp or its dbm is still null the click does nothing and no dialog is
            // shown.
            if (Main.fp == null || Main.fp.dbm == null) return;
            // Only an explicit Yes clears the PINs; No, or closing the dialog, leaves them.
            if (JOptionPane.showConfirmDialog(this, "Clear the PIN code of every singer?", "Reset PIN codes",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                Main.fp.dbm.sdb.resetAllSingerPincodes();
        });
        add(resetPins, "skip, wrap");

        // Last, since it writes into every field built above.
        loadPanelState();
    }

    /**
     * Writes straight into KioskConfigPane's statics, each key falling back to that class's
     * initialiser default, so this file's values replace those statics as soon as the page is
     * built. KioskConfigPane's own load leaves these keys alone, so this page is their only
     * source.
     */
    private void loadPanelState() {
        Properties p = PanePrefs.load(NAME);
        KioskConfigPane.USE_ID_CARDS = PanePrefs.parseBool(p.getProperty("USE_ID_CARDS"), false);
        KioskConfigPane.USE_PINCODES = PanePrefs.parseBool(p.getProperty("USE_PINCODES"), false);
        KioskConfigPane.AUTO_AUTH_IDCARDS = PanePrefs.parseBool(p.getProperty("AUTO_AUTH_IDCARDS"), false);
        KioskConfigPane.AUTO_AUTH_ACCOUNT_CREDIT = PanePrefs.parseInt(p.getProperty("AUTO_AUTH_ACCOUNT_CREDIT"), 0);
        KioskConfigPane.MIN_ID_CARD_DIGITS = PanePrefs.parseInt(p.getProperty("MIN_ID_CARD_DIGITS"), 4);
        KioskConfigPane.MAX_ID_CARD_DIGITS = PanePrefs.parseInt(p.getProperty("MAX_ID_CARD_DIGITS"), 20);
        KioskConfigPane.ENFORCE_RANGE = PanePrefs.parseBool(p.getProperty("ENFORCE_RANGE"), false);
        KioskConfigPane.ENFORCE_BEGIN = PanePrefs.parseInt(p.getProperty("ENFORCE_BEGIN"), 0);
        KioskConfigPane.ENFORCE_END = PanePrefs.parseInt(p.getProperty("ENFORCE_END"), 99999999);

        cb_idCards.setSelected(KioskConfigPane.USE_ID_CARDS);
        cb_pincodes.setSelected(KioskConfigPane.USE_PINCODES);
        cb_autoAuth.setSelected(KioskConfigPane.AUTO_AUTH_IDCARDS);
        tf_autoCredit.setText(String.valueOf(KioskConfigPane.AUTO_AUTH_ACCOUNT_CREDIT));
        tf_minDigits.setText(String.valueOf(KioskConfigPane.MIN_ID_CARD_DIGITS));
        tf_maxDigits.setText(String.valueOf(KioskConfigPane.MAX_ID_CARD_DIGITS));
        cb_enforceRange.setSelected(KioskConfigPane.ENFORCE_RANGE);
        tf_rangeBegin.setText(String.valueOf(KioskConfigPane.ENFORCE_BEGIN));
        tf_rangeEnd.setText(String.valueOf(KioskConfigPane.ENFORCE_END));
    }

    /**
     * Checkbox states are copied as they stand; numeric fields that fail to parse keep the current
     * static.
     */
    public void savePanelState() {
        // A field that does not parse keeps the value in force.
        KioskConfigPane.USE_ID_CARDS = cb_idCards.isSelected();
        KioskConfigPane.USE_PINCODES = cb_pincodes.isSelected();
        KioskConfigPane.AUTO_AUTH_IDCARDS = cb_autoAuth.isSelected();
        KioskConfigPane.AUTO_AUTH_ACCOUNT_CREDIT = PanePrefs.parseInt(tf_autoCredit.getText(), KioskConfigPane.AUTO_AUTH_ACCOUNT_CREDIT);
        KioskConfigPane.MIN_ID_CARD_DIGITS = PanePrefs.parseInt(tf_minDigits.getText(), KioskConfigPane.MIN_ID_CARD_DIGITS);
        KioskConfigPane.MAX_ID_CARD_DIGITS = PanePrefs.parseInt(tf_maxDigits.getText(), KioskConfigPane.MAX_ID_CARD_DIGITS);
        KioskConfigPane.ENFORCE_RANGE = cb_enforceRange.isSelected();
        KioskConfigPane.ENFORCE_BEGIN = PanePrefs.parseInt(tf_rangeBegin.getText(), KioskConfigPane.ENFORCE_BEGIN);
        KioskConfigPane.ENFORCE_END = PanePrefs.parseInt(tf_rangeEnd.getText(), KioskConfigPane.ENFORCE_END);

        // Writes the same nine keys loadPanelState reads, each taken from the statics just
        // updated.
        Properties p = new Properties();
        p.setProperty("USE_ID_CARDS", String.valueOf(KioskConfigPane.USE_ID_CARDS));
        p.setProperty("USE_PINCODES", String.valueOf(KioskConfigPane.USE_PINCODES));
        p.setProperty("AUTO_AUTH_IDCARDS", String.valueOf(KioskConfigPane.AUTO_AUTH_IDCARDS));
        p.setProperty("AUTO_AUTH_ACCOUNT_CREDIT", String.valueOf(KioskConfigPane.AUTO_AUTH_ACCOUNT_CREDIT));
        p.setProperty("MIN_ID_CARD_DIGITS", String.valueOf(KioskConfigPane.MIN_ID_CARD_DIGITS));
        p.setProperty("MAX_ID_CARD_DIGITS", String.valueOf(KioskConfigPane.MAX_ID_CARD_DIGITS));
        p.setProperty("ENFORCE_RANGE", String.valueOf(KioskConfigPane.ENFORCE_RANGE));
        p.setProperty("ENFORCE_BEGIN", String.valueOf(KioskConfigPane.ENFORCE_BEGIN));
        p.setProperty("ENFORCE_END", String.valueOf(KioskConfigPane.ENFORCE_END));
        PanePrefs.save(NAME, p);
    }
}

/*
 * Edits the three kiosk purchase settings stored as statics on StorePurchaseSettings: the on/off
 * switch, who pays and the venue charge in cents. The constructor copies the current values into
 * two checkboxes and a text field. savePreferences copies them back and has StorePurchaseSettings
 * write its file.
 */
package DrabeRel.Config;

import DrabeRel.SongStore.StorePurchaseSettings;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The editor of the kiosk song-purchase settings held by {@link StorePurchaseSettings}, which
 * also saves them (data/config/gui/SongPurchaseConfigPane.properties). Purchases are off until
 * switched on here.
 */
public class SongPurchaseConfigPane extends JPanel {

    private final JCheckBox cb_enabled = new JCheckBox("Let singers buy songs from the store at the kiosk");
    private final JCheckBox cb_chargePatron = new JCheckBox("The singer pays for the song (from their credits)");
    private final JTextField tf_adder = new JTextField(6);

    public SongPurchaseConfigPane() {
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);
        add(cb_enabled, "skip, wrap");
        add(cb_chargePatron, "skip, wrap");
        PanePrefs.row(this, "Venue charge per song (cents):", tf_adder);

        StorePurchaseSettings.ensureLoaded();
        cb_enabled.setSelected(StorePurchaseSettings.ENABLED);
        cb_chargePatron.setSelected(StorePurchaseSettings.CHARGE_PATRON);
        tf_adder.setText(String.valueOf(StorePurchaseSettings.ADDER_CENTS));
    }

    public void savePreferences() {
        StorePurchaseSettings.ensureLoaded();
        // A negative or unreadable charge keeps the charge in force.
        int adder = PanePrefs.parseInt(tf_adder.getText(), StorePurchaseSettings.ADDER_CENTS);
        StorePurchaseSettings.ENABLED = cb_enabled.isSelected();
        StorePurchaseSettings.CHARGE_PATRON = cb_chargePatron.isSelected();
        // Example: "25" sets 25 cents; "-5" parses but is negative, and "1.50" or "abc" fail
        // parseInt and give the current value, so in each of those cases the charge stays as it
        // was.
        StorePurchaseSettings.ADDER_CENTS = adder < 0 ? StorePurchaseSettings.ADDER_CENTS : adder;
        // Runs after all three statics are set, so the saved file holds the new values together.
        StorePurchaseSettings.save();
    }
}

/*
 * Holds the song store settings as public statics that the rest of the program reads, loaded from
 * and saved to one properties file in the same way as the network pane. The constructor builds the
 * checkboxes and text rows, adds a button that republishes the store catalogue to the kiosks, and
 * then loads the saved values. The pane keeps a DatabaseManager so that the button and other
 * callers of updateTriceraDatabaseFromExternal can rebuild the catalogue files through its
 * TriceraDatabase. registerDatabaseManager replaces that manager after construction.
 */
package DrabeRel.Config;

import DrabeRel.Database.DatabaseManager;

import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Tricerasoft song store settings: whether kiosks offer store songs, whether singers pay for them,
 * the venue's price adder and the store connection limits the kiosks use. Saved in
 * data/config/gui/TriceraConfigPane.properties.
 */
public class TriceraConfigPane extends JPanel {

    /**
     * Base name of the properties file and the header comment written into it.
     */
    private static final String NAME = "TriceraConfigPane";

    /**
     * A missing key or unreadable value leaves the store off.
     */
    public static boolean ENABLE_TRICERASOFT = false;
    /** Store purchases are charged to the singer's credits while the paid system is on. */
    public static boolean DEBIT_CUSTOMERS = true;
    /** Venue charge added to each store song, "X.YY". */
    public static String COST_ADDER = "0.00";
    /** Seconds. */
    public static String TRICERA_READ_TIMEOUT = "30";
    /**
     * Timeouts and retries are kept as text exactly as typed; nothing here parses them.
     */
    public static String TRICERA_CONNECT_TIMEOUT = "30";
    public static String TRICERA_MAX_RETRIES = "3";
    public static String TRICERA_DOWNLOAD_KIOSK_TIMEOUT = "60";
    /** Republish the store catalogue to the kiosks at every new session. */
    public static boolean UPDATE_TRICERA_ON_NEW_SESSION = false;

    private final JCheckBox cb_enable = new JCheckBox("Offer store songs on the kiosks");
    private final JCheckBox cb_debit = new JCheckBox("Charge singers' credits for store songs");
    private final JTextField tf_adder = new JTextField(6);
    private final JTextField tf_readTimeout = new JTextField(6);
    private final JTextField tf_connectTimeout = new JTextField(6);
    private final JTextField tf_maxRetries = new JTextField(6);
    private final JTextField tf_downloadTimeout = new JTextField(6);
    private final JCheckBox cb_updateOnSession = new JCheckBox("Update the kiosk catalogue at every new session");
    /**
     * May be null; it is not final so that registerDatabaseManager can supply it later.
     */
    private DatabaseManager dbm;

    public TriceraConfigPane(DatabaseManager dbm) {
        this.dbm = dbm;
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);
        add(cb_enable, "skip, wrap");
        add(cb_debit, "skip, wrap");
        PanePrefs.row(this, "Price adder (X.YY):", tf_adder);
        PanePrefs.row(this, "Read timeout (seconds):", tf_readTimeout);
        PanePrefs.row(this, "Connect timeout (seconds):", tf_connectTimeout);
        PanePrefs.row(this, "Max retries:", tf_maxRetries);
        PanePrefs.row(this, "Kiosk download timeout (seconds):", tf_downloadTimeout);
        add(cb_updateOnSession, "skip, wrap");
        JButton update = new JButton("Update kiosk catalogue now");
        // The listener runs on the Swing event thread, so the window waits while the catalogue
        // files are written.
        update.addActionListener(e -> updateTriceraDatabaseFromExternal());
        add(update, "skip, wrap");
        loadPreferences();
    }

    /**
     * The button reads this field each time it is clicked, so a manager set here is used from the
     * next click on.
     */
    public void registerDatabaseManager(DatabaseManager dbm) { this.dbm = dbm; }

    /** Writes the store catalogue out for the kiosks again; used by the button and a new session. */
    public void updateTriceraDatabaseFromExternal() {
        // Does nothing when there is no manager or the manager has no catalogue database; the true
        // or false result of the write is not used.
        if (dbm != null && dbm.tdb != null) dbm.tdb.createExternalDatabase();
    }

    private void loadPreferences() {
        Properties p = PanePrefs.load(NAME);
        ENABLE_TRICERASOFT = PanePrefs.parseBool(p.getProperty("ENABLE_TRICERASOFT"), false);
        // Unlike the other switches, this defaults to true when the key is missing or unreadable.
        DEBIT_CUSTOMERS = PanePrefs.parseBool(p.getProperty("DEBIT_CUSTOMERS"), true);
        // Stored as text; TriceraDatabase.getTotalPrice turns it into cents when prices are
        // published.
        COST_ADDER = p.getProperty("COST_ADDER", "0.00").trim();
        TRICERA_READ_TIMEOUT = p.getProperty("TRICERA_READ_TIMEOUT", "30").trim();
        TRICERA_CONNECT_TIMEOUT = p.getProperty("TRICERA_CONNECT_TIMEOUT", "30").trim();
        TRICERA_MAX_RETRIES = p.getProperty("TRICERA_MAX_RETRIES", "3").trim();
        TRICERA_DOWNLOAD_KIOSK_TIMEOUT = p.getProperty("TRICERA_DOWNLOAD_KIOSK_TIMEOUT", "60").trim();
        UPDATE_TRICERA_ON_NEW_SESSION = PanePrefs.parseBool(p.getProperty("UPDATE_TRICERA_ON_NEW_SESSION"), false);

        cb_enable.setSelected(ENABLE_TRICERASOFT);
        cb_debit.setSelected(DEBIT_CUSTOMERS);
        tf_adder.setText(COST_ADDER);
        tf_readTimeout.setText(TRICERA_READ_TIMEOUT);
        tf_connectTimeout.setText(TRICERA_CONNECT_TIMEOUT);
        tf_maxRetries.setText(TRICERA_MAX_RETRIES);
        tf_downloadTimeout.setText(TRICERA_DOWNLOAD_KIOSK_TIMEOUT);
        cb_updateOnSession.setSelected(UPDATE_TRICERA_ON_NEW_SESSION);
    }

    public void savePreferences() {
        // The timeouts stay text; the web server falls back to its own defaults for bad values.
        ENABLE_TRICERASOFT = cb_enable.isSelected();
        DEBIT_CUSTOMERS = cb_debit.isSelected();
        // Example: "0.50" is saved as typed and later adds 50 cents to each store price.
        COST_ADDER = tf_adder.getText().trim();
        TRICERA_READ_TIMEOUT = tf_readTimeout.getText().trim();
        TRICERA_CONNECT_TIMEOUT = tf_connectTimeout.getText().trim();
        TRICERA_MAX_RETRIES = tf_maxRetries.getText().trim();
        TRICERA_DOWNLOAD_KIOSK_TIMEOUT = tf_downloadTimeout.getText().trim();
        UPDATE_TRICERA_ON_NEW_SESSION = cb_updateOnSession.isSelected();

        // A fresh Properties, so only these eight keys are written back.
        Properties p = new Properties();
        p.setProperty("ENABLE_TRICERASOFT", String.valueOf(ENABLE_TRICERASOFT));
        p.setProperty("DEBIT_CUSTOMERS", String.valueOf(DEBIT_CUSTOMERS));
        p.setProperty("COST_ADDER", COST_ADDER);
        p.setProperty("TRICERA_READ_TIMEOUT", TRICERA_READ_TIMEOUT);
        p.setProperty("TRICERA_CONNECT_TIMEOUT", TRICERA_CONNECT_TIMEOUT);
        p.setProperty("TRICERA_MAX_RETRIES", TRICERA_MAX_RETRIES);
        p.setProperty("TRICERA_DOWNLOAD_KIOSK_TIMEOUT", TRICERA_DOWNLOAD_KIOSK_TIMEOUT);
        p.setProperty("UPDATE_TRICERA_ON_NEW_SESSION", String.valueOf(UPDATE_TRICERA_ON_NEW_SESSION));
        // Write errors are printed by PanePrefs.save, not thrown, and the statics have already
        // taken the new values.
        PanePrefs.save(NAME, p);
    }

    public void closeDown() {
        // Closing always saves the current field values.
        savePreferences();
    }
}

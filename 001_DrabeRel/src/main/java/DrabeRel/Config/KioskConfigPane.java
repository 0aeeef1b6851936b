/*
 * Mirrors the kiosk settings in public statics and a form, and shows the live state of four kiosk
 * slots. The constructor builds the rows and the slot lines, then loadPreferences fills the
 * statics from the file and the widgets from the statics. savePreferences publishes the widgets
 * back and writes the saved keys; the slots' live fields are never written. Slot labels are
 * redrawn from the statics on load, whenever the page becomes visible and after a Release, and not
 * otherwise while the page stays on screen.
 */
package DrabeRel.Config;

import java.awt.event.HierarchyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Kiosk settings: what the singer kiosks offer (paid singing, photos, browse-only and party
 * mode) and the four kiosk slots. The web server hands these to each kiosk when it checks in,
 * and fills in the slots' live status. Saved in data/config/gui/KioskConfigPane.properties.
 * The ID card and PIN settings are edited and saved by {@link KioskSecurityConfigPane}.
 */
public class KioskConfigPane extends JPanel {

    /**
     * Handed to PanePrefs.load and save to pick this page's settings file.
     */
    private static final String NAME = "KioskConfigPane";

    /** Credits a song costs, in cents. */
    public static int COST_TO_SING = 0;
    public static boolean USE_PAID_SYSTEM = false;
    public static boolean USE_PHOTOS = false;
    public static boolean BROWSE_ONLY = false;
    /** Anyone may sing under any name, nothing is charged. */
    public static boolean PARTY_MODE = false;
    /** The KJ picks singers from the singer database. */
    public static boolean DATABASE_MODE = false;
    public static boolean ENABLE_DEBUG = false;
    /** Seconds a kiosk waits idle before it returns to its start page. */
    public static int TIMEOUT = 30;

    /* ID cards (edited on the Kiosk Security page) */
    public static boolean USE_ID_CARDS = false;
    public static boolean USE_PINCODES = false;
    public static boolean AUTO_AUTH_IDCARDS = false;
    /** Credit given to an unknown card that is added automatically, in cents. */
    public static int AUTO_AUTH_ACCOUNT_CREDIT = 0;
    /**
     * The ID-card statics keep these initialiser values until KioskSecurityConfigPane loads its
     * own file; this class neither loads nor saves them.
     */
    public static int MIN_ID_CARD_DIGITS = 4;
    public static int MAX_ID_CARD_DIGITS = 20;
    public static boolean ENFORCE_RANGE = false;
    public static int ENFORCE_BEGIN = 0;
    public static int ENFORCE_END = 99999999;

    /* Kiosk slots. ENABLE_DBV (bill validator) and LAST_IP_ADDRESS are saved; the rest is the
       live status the web server reports. */
    public static boolean KIOSK1_ENABLE_DBV = false, KIOSK2_ENABLE_DBV = false,
            KIOSK3_ENABLE_DBV = false, KIOSK4_ENABLE_DBV = false;
    /**
     * Never loaded or saved here; Release clears it, and while it is false the slot's label reads
     * "not connected".
     */
    public static boolean KIOSK1_IS_ACTIVE = false, KIOSK2_IS_ACTIVE = false,
            KIOSK3_IS_ACTIVE = false, KIOSK4_IS_ACTIVE = false;
    /**
     * Saved and loaded per slot; Release blanks it, and the blank reaches the file at the next
     * save.
     */
    public static String KIOSK1_LAST_IP_ADDRESS = "", KIOSK2_LAST_IP_ADDRESS = "",
            KIOSK3_LAST_IP_ADDRESS = "", KIOSK4_LAST_IP_ADDRESS = "";
    /**
     * IP_ADDRESS, not LAST_IP_ADDRESS, is the address the status label shows.
     */
    public static String KIOSK1_IP_ADDRESS = "", KIOSK2_IP_ADDRESS = "",
            KIOSK3_IP_ADDRESS = "", KIOSK4_IP_ADDRESS = "";
    /**
     * Like VERSION and UPTIME, shown only in the status text of an active slot.
     */
    public static String KIOSK1_LAST_QUERY = "", KIOSK2_LAST_QUERY = "",
            KIOSK3_LAST_QUERY = "", KIOSK4_LAST_QUERY = "";
    public static String KIOSK1_VERSION = "", KIOSK2_VERSION = "",
            KIOSK3_VERSION = "", KIOSK4_VERSION = "";
    public static String KIOSK1_UPTIME = "", KIOSK2_UPTIME = "",
            KIOSK3_UPTIME = "", KIOSK4_UPTIME = "";
    public static String KIOSK1_DBV_PORT = "", KIOSK2_DBV_PORT = "",
            KIOSK3_DBV_PORT = "", KIOSK4_DBV_PORT = "";

    private final JTextField tf_costToSing = new JTextField(6);
    private final JCheckBox cb_paid = new JCheckBox("Singers pay credits to sing");
    private final JCheckBox cb_photos = new JCheckBox("Take singer photos");
    private final JCheckBox cb_browseOnly = new JCheckBox("Browse only (no requests)");
    private final JCheckBox cb_partyMode = new JCheckBox("Party mode (anyone, any name, free)");
    private final JCheckBox cb_databaseMode = new JCheckBox("Pick singers from the singer database");
    private final JCheckBox cb_debug = new JCheckBox("Kiosk debug mode");
    private final JTextField tf_timeout = new JTextField(6);
    /**
     * Index 0 to 3 stands for slots 1 to 4; both arrays are filled in the constructor's slot loop,
     * so nothing may use them before it runs.
     */
    private final JCheckBox[] cb_dbv = new JCheckBox[4];
    private final JLabel[] lb_status = new JLabel[4];

    public KioskConfigPane() {
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);

        PanePrefs.section(this, "Kiosks");
        // Each checkbox takes the field column alone, one per row, in this order.
        for (JCheckBox cb : new JCheckBox[] {cb_paid, cb_photos,
                cb_browseOnly, cb_partyMode, cb_databaseMode, cb_debug})
            add(cb, "skip, wrap");
        PanePrefs.row(this, "Cost to sing (cents):", tf_costToSing);
        PanePrefs.row(this, "Kiosk timeout (seconds):", tf_timeout);

        PanePrefs.section(this, "Kiosk slots");
        // One line per slot: its bill-validator checkbox, a Release button and a status label,
        // split three ways in the field column.
        for (int i = 0; i < 4; i++) {
            // A final copy for the button's lambda, which cannot capture the changing loop
            // counter; i = 0 gives slot 1.
            final int slot = i + 1;
            cb_dbv[i] = new JCheckBox("Kiosk " + slot + ": bill validator");
            lb_status[i] = new JLabel();
            lb_status[i].setForeground(ConfigTheme.FG_DIM);
            JButton release = new JButton("Release");
            release.setToolTipText("Free this slot for another kiosk");
            // Refreshes straight after releasing so the label shows "not connected" at once.
            release.addActionListener(e -> { release(slot); refreshStatus(); });
            add(cb_dbv[i], "skip, split 3");
            add(release);
            add(lb_status[i], "wrap");
        }
        // The slot status is live; it is read again whenever the page is shown.
        addHierarchyListener(e -> {
            // Hierarchy events also fire for other changes such as reparenting; the flag test
            // keeps only showing changes, and isShowing keeps only the change to visible.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) refreshStatus();
        });

        // Runs after the slot loop, since it writes into cb_dbv and refreshStatus writes into
        // lb_status.
        loadPreferences();
    }

    /**
     * Frees a slot by marking it inactive and blanking its saved address; the bill-validator
     * choice is kept. Slots 1 to 3 match by number, and any other number lands on slot 4.
     */
    private static void release(int slot) {
        switch (slot) {
            case 1: KIOSK1_IS_ACTIVE = false; KIOSK1_LAST_IP_ADDRESS = ""; break;
            case 2: KIOSK2_IS_ACTIVE = false; KIOSK2_LAST_IP_ADDRESS = ""; break;
            case 3: KIOSK3_IS_ACTIVE = false; KIOSK3_LAST_IP_ADDRESS = ""; break;
            default: KIOSK4_IS_ACTIVE = false; KIOSK4_LAST_IP_ADDRESS = ""; break;
        }
    }

    private static String status(boolean active, String ip, String version, String uptime, String last) {
        // An inactive slot shows "not connected" whatever its other fields hold; an active one
        // joins address, "v" plus version, "up " plus uptime and "last seen " plus last query, two
        // spaces apart, so version 3 and uptime 2h give "v3  up 2h" in the middle.
        return active ? ip + "  v" + version + "  up " + uptime + "  last seen " + last : "not connected";
    }

    /**
     * Each label reads its own slot's five statics; lb_status[0] is slot 1.
     */
    private void refreshStatus() {
        lb_status[0].setText(status(KIOSK1_IS_ACTIVE, KIOSK1_IP_ADDRESS, KIOSK1_VERSION, KIOSK1_UPTIME, KIOSK1_LAST_QUERY));
        lb_status[1].setText(status(KIOSK2_IS_ACTIVE, KIOSK2_IP_ADDRESS, KIOSK2_VERSION, KIOSK2_UPTIME, KIOSK2_LAST_QUERY));
        lb_status[2].setText(status(KIOSK3_IS_ACTIVE, KIOSK3_IP_ADDRESS, KIOSK3_VERSION, KIOSK3_UPTIME, KIOSK3_LAST_QUERY));
        lb_status[3].setText(status(KIOSK4_IS_ACTIVE, KIOSK4_IP_ADDRESS, KIOSK4_VERSION, KIOSK4_UPTIME, KIOSK4_LAST_QUERY));
    }

    /**
     * Reads only the page settings and the saved slot fields, each falling back to its
     * initialiser's default; the live status statics and the ID-card statics are left as they are.
     */
    private void loadPreferences() {
        Properties p = PanePrefs.load(NAME);
        COST_TO_SING = PanePrefs.parseInt(p.getProperty("COST_TO_SING"), 0);
        USE_PAID_SYSTEM = PanePrefs.parseBool(p.getProperty("USE_PAID_SYSTEM"), false);
        USE_PHOTOS = PanePrefs.parseBool(p.getProperty("USE_PHOTOS"), false);
        BROWSE_ONLY = PanePrefs.parseBool(p.getProperty("BROWSE_ONLY"), false);
        PARTY_MODE = PanePrefs.parseBool(p.getProperty("PARTY_MODE"), false);
        DATABASE_MODE = PanePrefs.parseBool(p.getProperty("DATABASE_MODE"), false);
        ENABLE_DEBUG = PanePrefs.parseBool(p.getProperty("ENABLE_DEBUG"), false);
        TIMEOUT = PanePrefs.parseInt(p.getProperty("TIMEOUT"), 30);
        KIOSK1_ENABLE_DBV = PanePrefs.parseBool(p.getProperty("KIOSK1_ENABLE_DBV"), false);
        KIOSK2_ENABLE_DBV = PanePrefs.parseBool(p.getProperty("KIOSK2_ENABLE_DBV"), false);
        KIOSK3_ENABLE_DBV = PanePrefs.parseBool(p.getProperty("KIOSK3_ENABLE_DBV"), false);
        KIOSK4_ENABLE_DBV = PanePrefs.parseBool(p.getProperty("KIOSK4_ENABLE_DBV"), false);
        KIOSK1_LAST_IP_ADDRESS = p.getProperty("KIOSK1_LAST_IP_ADDRESS", "");
        KIOSK2_LAST_IP_ADDRESS = p.getProperty("KIOSK2_LAST_IP_ADDRESS", "");
        KIOSK3_LAST_IP_ADDRESS = p.getProperty("KIOSK3_LAST_IP_ADDRESS", "");
        KIOSK4_LAST_IP_ADDRESS = p.getProperty("KIOSK4_LAST_IP_ADDRESS", "");

        tf_costToSing.setText(String.valueOf(COST_TO_SING));
        cb_paid.setSelected(USE_PAID_SYSTEM);
        cb_photos.setSelected(USE_PHOTOS);
        cb_browseOnly.setSelected(BROWSE_ONLY);
        cb_partyMode.setSelected(PARTY_MODE);
        cb_databaseMode.setSelected(DATABASE_MODE);
        cb_debug.setSelected(ENABLE_DEBUG);
        tf_timeout.setText(String.valueOf(TIMEOUT));
        cb_dbv[0].setSelected(KIOSK1_ENABLE_DBV);
        cb_dbv[1].setSelected(KIOSK2_ENABLE_DBV);
        cb_dbv[2].setSelected(KIOSK3_ENABLE_DBV);
        cb_dbv[3].setSelected(KIOSK4_ENABLE_DBV);
        // Fills the slot labels now, because the hierarchy listener only runs once the page
        // becomes visible.
        refreshStatus();
    }

    /**
     * Widgets go into the statics first and the file is built from the statics.
     */
    public void savePreferences() {
        // A field that does not parse keeps the value in force.
        COST_TO_SING = PanePrefs.parseInt(tf_costToSing.getText(), COST_TO_SING);
        USE_PAID_SYSTEM = cb_paid.isSelected();
        USE_PHOTOS = cb_photos.isSelected();
        BROWSE_ONLY = cb_browseOnly.isSelected();
        PARTY_MODE = cb_partyMode.isSelected();
        DATABASE_MODE = cb_databaseMode.isSelected();
        ENABLE_DEBUG = cb_debug.isSelected();
        TIMEOUT = PanePrefs.parseInt(tf_timeout.getText(), TIMEOUT);
        KIOSK1_ENABLE_DBV = cb_dbv[0].isSelected();
        KIOSK2_ENABLE_DBV = cb_dbv[1].isSelected();
        KIOSK3_ENABLE_DBV = cb_dbv[2].isSelected();
        KIOSK4_ENABLE_DBV = cb_dbv[3].isSelected();

        // Only the page settings, the bill-validator flags and the last addresses are written;
        // slot status and the ID-card settings never go into this file.
        Properties p = new Properties();
        p.setProperty("COST_TO_SING", String.valueOf(COST_TO_SING));
        p.setProperty("USE_PAID_SYSTEM", String.valueOf(USE_PAID_SYSTEM));
        p.setProperty("USE_PHOTOS", String.valueOf(USE_PHOTOS));
        p.setProperty("BROWSE_ONLY", String.valueOf(BROWSE_ONLY));
        p.setProperty("PARTY_MODE", String.valueOf(PARTY_MODE));
        p.setProperty("DATABASE_MODE", String.valueOf(DATABASE_MODE));
        p.setProperty("ENABLE_DEBUG", String.valueOf(ENABLE_DEBUG));
        p.setProperty("TIMEOUT", String.valueOf(TIMEOUT));
        p.setProperty("KIOSK1_ENABLE_DBV", String.valueOf(KIOSK1_ENABLE_DBV));
        p.setProperty("KIOSK2_ENABLE_DBV", String.valueOf(KIOSK2_ENABLE_DBV));
        p.setProperty("KIOSK3_ENABLE_DBV", String.valueOf(KIOSK3_ENABLE_DBV));
        p.setProperty("KIOSK4_ENABLE_DBV", String.valueOf(KIOSK4_ENABLE_DBV));
        p.setProperty("KIOSK1_LAST_IP_ADDRESS", KIOSK1_LAST_IP_ADDRESS);
        p.setProperty("KIOSK2_LAST_IP_ADDRESS", KIOSK2_LAST_IP_ADDRESS);
        p.setProperty("KIOSK3_LAST_IP_ADDRESS", KIOSK3_LAST_IP_ADDRESS);
        p.setProperty("KIOSK4_LAST_IP_ADDRESS", KIOSK4_LAST_IP_ADDRESS);
        PanePrefs.save(NAME, p);
    }

    /**
     * Saving on close keeps the last addresses, including any blanked by Release.
     */
    public void closeDown() {
        savePreferences();
    }
}

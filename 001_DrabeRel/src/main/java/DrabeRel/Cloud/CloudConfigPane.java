/*
 * Holds the cloud, photo upload and relay settings as public statics that other code reads, and
 * edits them on a Swing page. The static block fills the statics from the properties file when the
 * class first loads, so code reading them gets the stored values even if the page is never built.
 * The constructor copies the statics into its fields. savePanelState copies the fields back into
 * the statics, including the API secret kept on HTTP_Client, and then writes all nine keys to the
 * file.
 */
package DrabeRel.Cloud;

import DrabeRel.Config.ConfigTheme;
import DrabeRel.Main;
import DrabeRel.Utils.HTTP_Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Preferences page "Cloud": the cloud service (catalog sync, singer claim QR),
 * the photo upload host and the remote-access relay. Stored in
 * data/config/cloud.properties.
 */
public class CloudConfigPane extends JPanel {

    private static final String FILE = "data/config/cloud.properties";

    public static boolean CLOUD_ENABLED = false;
    public static String CLOUD_URL = "";
    public static String VENUE_ID = "";
    public static String PHOTO_UPLOAD_URL = "https://www.photo-service.example/srvc/uploadphoto.php";
    public static boolean RELAY_ENABLED = false;
    public static String RELAY_HOST = "";
    public static int RELAY_PORT = 80;
    public static String RELAY_DOMAIN = "";

    static {
        // Runs once when the class is initialized, before any constructor, so the fields below
        // start from the stored values.
        loadSettings();
    }

    private final JCheckBox cb_cloudEnabled = new JCheckBox("Enable the cloud service");
    private final JTextField tf_cloudUrl = new JTextField(30);
    private final JTextField tf_venueId = new JTextField(20);
    private final JPasswordField tf_apiSecret = new JPasswordField(20);
    private final JTextField tf_photoUploadUrl = new JTextField(30);
    private final JCheckBox cb_relayEnabled = new JCheckBox("Enable remote access through the relay");
    private final JTextField tf_relayHost = new JTextField(20);
    private final JTextField tf_relayPort = new JTextField(6);
    private final JTextField tf_relayDomain = new JTextField(20);

    public CloudConfigPane() {
        // Two columns: right-aligned labels, then fields that grow with the page. row() fills both
        // columns, and "skip" puts a checkbox in the field column.
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);
        add(cb_cloudEnabled, "skip, wrap");
        row("Cloud server URL:", tf_cloudUrl);
        row("Venue ID:", tf_venueId);
        row("API secret:", tf_apiSecret);
        row("Photo upload URL:", tf_photoUploadUrl);
        add(cb_relayEnabled, "skip, gaptop 8, wrap");
        row("Relay host:", tf_relayHost);
        row("Relay port:", tf_relayPort);
        row("Relay domain:", tf_relayDomain);
        for (JCheckBox cb : new JCheckBox[]{cb_cloudEnabled, cb_relayEnabled}) {
            cb.setBackground(ConfigTheme.BG);
            cb.setForeground(ConfigTheme.FG);
        }

        // Fills the fields from the statics; until savePanelState runs, edits here change nothing
        // the rest of the program reads.
        cb_cloudEnabled.setSelected(CLOUD_ENABLED);
        tf_cloudUrl.setText(CLOUD_URL);
        tf_venueId.setText(VENUE_ID);
        tf_apiSecret.setText(HTTP_Client.API_SECRET);
        tf_photoUploadUrl.setText(PHOTO_UPLOAD_URL);
        cb_relayEnabled.setSelected(RELAY_ENABLED);
        tf_relayHost.setText(RELAY_HOST);
        tf_relayPort.setText(Integer.toString(RELAY_PORT));
        tf_relayDomain.setText(RELAY_DOMAIN);
    }

    private void row(String label, JComponent field) {
        JLabel l = new JLabel(label);
        l.setForeground(ConfigTheme.FG);
        add(l);
        add(field, "growx, wrap");
    }

    /** Reads cloud.properties into the statics; a missing file keeps the defaults. */
    private static void loadSettings() {
        Properties prop = new Properties();
        File f = Main.appFile(FILE);
        if (!f.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(f)) {
            prop.load(in);
        } catch (IOException ex) {
            System.err.println("[Cloud] could not read " + f + ": " + ex);
            // On a read failure every static keeps its default, since nothing is applied before
            // this return.
            return;
        }
        // The two flags fall back to "false" rather than to the current value, so a file without
        // the key turns that feature off. The text keys fall back to the current value and are
        // trimmed, except the API secret, which is taken as written.
        CLOUD_ENABLED = Boolean.parseBoolean(prop.getProperty("CLOUD_ENABLED", "false"));
        CLOUD_URL = prop.getProperty("CLOUD_URL", CLOUD_URL).trim();
        VENUE_ID = prop.getProperty("VENUE_ID", VENUE_ID).trim();
        HTTP_Client.API_SECRET = prop.getProperty("API_SECRET", HTTP_Client.API_SECRET);
        PHOTO_UPLOAD_URL = prop.getProperty("PHOTO_UPLOAD_URL", PHOTO_UPLOAD_URL).trim();
        RELAY_ENABLED = Boolean.parseBoolean(prop.getProperty("RELAY_ENABLED", "false"));
        RELAY_HOST = prop.getProperty("RELAY_HOST", RELAY_HOST).trim();
        // A missing or non-numeric port keeps the current value, which is 80 by default.
        RELAY_PORT = parsePort(prop.getProperty("RELAY_PORT"), RELAY_PORT);
        RELAY_DOMAIN = prop.getProperty("RELAY_DOMAIN", RELAY_DOMAIN).trim();
    }

    /** Publishes the page's values to the statics and writes cloud.properties. */
    public void savePanelState() {
        // The statics are set before the write, so the new values apply for the rest of this run
        // even when saving the file fails.
        CLOUD_ENABLED = cb_cloudEnabled.isSelected();
        CLOUD_URL = tf_cloudUrl.getText().trim();
        VENUE_ID = tf_venueId.getText().trim();
        HTTP_Client.API_SECRET = new String(tf_apiSecret.getPassword());
        PHOTO_UPLOAD_URL = tf_photoUploadUrl.getText().trim();
        RELAY_ENABLED = cb_relayEnabled.isSelected();
        RELAY_HOST = tf_relayHost.getText().trim();
        // Unlike loading, a bad port here falls back to 80 rather than the previous value, so
        // "abc" gives 80.
        RELAY_PORT = parsePort(tf_relayPort.getText(), 80);
        RELAY_DOMAIN = tf_relayDomain.getText().trim();

        Properties prop = new Properties();
        prop.setProperty("CLOUD_ENABLED", String.valueOf(CLOUD_ENABLED));
        prop.setProperty("CLOUD_URL", CLOUD_URL);
        prop.setProperty("VENUE_ID", VENUE_ID);
        prop.setProperty("API_SECRET", HTTP_Client.API_SECRET);
        prop.setProperty("PHOTO_UPLOAD_URL", PHOTO_UPLOAD_URL);
        prop.setProperty("RELAY_ENABLED", String.valueOf(RELAY_ENABLED));
        prop.setProperty("RELAY_HOST", RELAY_HOST);
        prop.setProperty("RELAY_PORT", Integer.toString(RELAY_PORT));
        prop.setProperty("RELAY_DOMAIN", RELAY_DOMAIN);

        File f = Main.appFile(FILE);
        // Creates the config folder if needed, because FileOutputStream fails when the folder is
        // missing.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            prop.store(out, "Cloud settings");
        } catch (IOException ex) {
            // The failure is only logged; the caller is not told.
            ex.printStackTrace();
        }
    }

    /**
     * Trims and parses any integer, so " 8080 " gives 8080. Null input throws inside the try and,
     * like text that is not a number, returns def.
     */
    private static int parsePort(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}

/*
 * Holds the network settings (web server port, OSC on/off, OSC target and the OSC message
 * addresses) in public static fields that the rest of the program reads. The constructor lays out
 * label and field rows, then loadPreferences copies the saved properties into the statics and from
 * them into the fields. savePreferences runs the other way: fields into statics, statics into a
 * fresh Properties, and that onto disk. The statics are shared by every instance, so building
 * another pane reloads them from the file and replaces any unsaved values held in memory.
 */
package DrabeRel.Config;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Network settings: the port of the singer-request web server and the OSC status messages the
 * player sends. Saved in data/config/gui/NetworkConfigPane.properties.
 */
public class NetworkConfigPane extends JPanel {

    /**
     * Base name of the properties file, also passed to PanePrefs.save, which writes it as the
     * file's header comment.
     */
    private static final String NAME = "NetworkConfigPane";

    /** Web server port; empty counts as 80. */
    public static String HTTP_PORT = "80";

    /**
     * Loaded through parseBool, so a missing key or any text other than true or false leaves OSC
     * off.
     */
    public static boolean OSC_ENABLED = false;
    /** Where OSC status messages go: this machine unless set otherwise. */
    public static String OSC_SEND_IP_ADDRESS1 = "127.0.0.1";
    /**
     * Kept as text; nothing here checks that it is a number.
     */
    public static String OSC_SEND_PORT1 = "8000";
    /**
     * The five OSC message addresses are read from the file untrimmed but saved trimmed, so stray
     * spaces in a hand-edited file last until the next save.
     */
    public static String OSC_TIME_LEFT_MESSAGE = "/time_left";
    public static String OSC_TIME_PLAYED_MESSAGE = "/time_played";
    public static String OSC_PLAY_FILLER_NOW = "/play_filler_now";
    public static String OSC_VOLUME_MESSAGE = "/karaoke_volume";
    public static String OSC_FILLER_VOLUME_MESSAGE = "/filler_volume";

    /**
     * Each field mirrors one static, in the same order that load and save walk them.
     */
    private final JTextField tf_httpPort = new JTextField(6);
    private final JCheckBox cb_oscEnabled = new JCheckBox("Send OSC status messages");
    private final JTextField tf_oscIp = new JTextField(15);
    private final JTextField tf_oscPort = new JTextField(6);
    private final JTextField tf_timeLeft = new JTextField(20);
    private final JTextField tf_timePlayed = new JTextField(20);
    private final JTextField tf_fillerNow = new JTextField(20);
    private final JTextField tf_volume = new JTextField(20);
    private final JTextField tf_fillerVolume = new JTextField(20);

    public NetworkConfigPane() {
        // Two columns: labels right-aligned, fields in a second column that takes the spare width.
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);
        PanePrefs.row(this, "Web server port (restart QUP to apply):", tf_httpPort);
        // "skip" leaves the label column empty, so the checkbox sits under the port field.
        add(cb_oscEnabled, "skip, gaptop 8, wrap");
        PanePrefs.row(this, "OSC send address:", tf_oscIp);
        PanePrefs.row(this, "OSC send port:", tf_oscPort);
        PanePrefs.row(this, "Time left message:", tf_timeLeft);
        PanePrefs.row(this, "Time played message:", tf_timePlayed);
        PanePrefs.row(this, "Filler playing message:", tf_fillerNow);
        PanePrefs.row(this, "Karaoke volume message:", tf_volume);
        PanePrefs.row(this, "Filler volume message:", tf_fillerVolume);
        // Runs last, on fields that already exist, so the page opens showing the saved values
        // rather than the class defaults.
        loadPreferences();
    }

    private void loadPreferences() {
        Properties p = PanePrefs.load(NAME);
        // A missing key gives "80", but a key saved as an empty string stays empty.
        HTTP_PORT = p.getProperty("HTTP_PORT", "80").trim();
        OSC_ENABLED = PanePrefs.parseBool(p.getProperty("OSC_ENABLED"), false);
        OSC_SEND_IP_ADDRESS1 = p.getProperty("OSC_SEND_IP_ADDRESS1", "127.0.0.1").trim();
        OSC_SEND_PORT1 = p.getProperty("OSC_SEND_PORT1", "8000").trim();
        OSC_TIME_LEFT_MESSAGE = p.getProperty("OSC_TIME_LEFT_MESSAGE", "/time_left");
        OSC_TIME_PLAYED_MESSAGE = p.getProperty("OSC_TIME_PLAYED_MESSAGE", "/time_played");
        OSC_PLAY_FILLER_NOW = p.getProperty("OSC_PLAY_FILLER_NOW", "/play_filler_now");
        OSC_VOLUME_MESSAGE = p.getProperty("OSC_VOLUME_MESSAGE", "/karaoke_volume");
        OSC_FILLER_VOLUME_MESSAGE = p.getProperty("OSC_FILLER_VOLUME_MESSAGE", "/filler_volume");

        // The fields are filled from the statics just loaded, so the statics and the fields agree
        // until the user types.
        tf_httpPort.setText(HTTP_PORT);
        cb_oscEnabled.setSelected(OSC_ENABLED);
        tf_oscIp.setText(OSC_SEND_IP_ADDRESS1);
        tf_oscPort.setText(OSC_SEND_PORT1);
        tf_timeLeft.setText(OSC_TIME_LEFT_MESSAGE);
        tf_timePlayed.setText(OSC_TIME_PLAYED_MESSAGE);
        tf_fillerNow.setText(OSC_PLAY_FILLER_NOW);
        tf_volume.setText(OSC_VOLUME_MESSAGE);
        tf_fillerVolume.setText(OSC_FILLER_VOLUME_MESSAGE);
    }

    public void savePreferences() {
        // Empty fields are stored as empty strings; no defaults are put back on save.
        HTTP_PORT = tf_httpPort.getText().trim();
        OSC_ENABLED = cb_oscEnabled.isSelected();
        OSC_SEND_IP_ADDRESS1 = tf_oscIp.getText().trim();
        OSC_SEND_PORT1 = tf_oscPort.getText().trim();
        OSC_TIME_LEFT_MESSAGE = tf_timeLeft.getText().trim();
        OSC_TIME_PLAYED_MESSAGE = tf_timePlayed.getText().trim();
        OSC_PLAY_FILLER_NOW = tf_fillerNow.getText().trim();
        OSC_VOLUME_MESSAGE = tf_volume.getText().trim();
        OSC_FILLER_VOLUME_MESSAGE = tf_fillerVolume.getText().trim();

        // A new Properties object, so the file holds exactly these nine keys after saving and any
        // other keys in it are lost.
        Properties p = new Properties();
        p.setProperty("HTTP_PORT", HTTP_PORT);
        // String.valueOf gives "true" or "false", the only two texts parseBool reads back.
        p.setProperty("OSC_ENABLED", String.valueOf(OSC_ENABLED));
        p.setProperty("OSC_SEND_IP_ADDRESS1", OSC_SEND_IP_ADDRESS1);
        p.setProperty("OSC_SEND_PORT1", OSC_SEND_PORT1);
        p.setProperty("OSC_TIME_LEFT_MESSAGE", OSC_TIME_LEFT_MESSAGE);
        p.setProperty("OSC_TIME_PLAYED_MESSAGE", OSC_TIME_PLAYED_MESSAGE);
        p.setProperty("OSC_PLAY_FILLER_NOW", OSC_PLAY_FILLER_NOW);
        p.setProperty("OSC_VOLUME_MESSAGE", OSC_VOLUME_MESSAGE);
        p.setProperty("OSC_FILLER_VOLUME_MESSAGE", OSC_FILLER_VOLUME_MESSAGE);
        // PanePrefs.save prints an IOException instead of throwing it, so a failed write is not
        // reported to the caller; the statics have already changed either way.
        PanePrefs.save(NAME, p);
    }

    public void closeDown() {
        // Closing always commits whatever the fields hold at that moment.
        savePreferences();
    }
}

/*
 * Keeps the karaoke settings in public statics and mirrors them in a form. The constructor lays
 * out the widgets and then calls loadPreferences, which fills the statics from the page's
 * properties file and copies them into the widgets. savePreferences goes the other way: it parses
 * the widgets back into the statics, takes the two volumes from the live sliders, and writes the
 * whole key set through PanePrefs.save. setClosingTime and closeDown both end in that save, so
 * each also publishes any edits still unsaved on the page.
 */
package DrabeRel.Config;

import DrabeRel.Main;

import FensaLix.PlayerGUI;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Karaoke settings: rotation rules, session times, player behaviour and the song-store key.
 * The statics are what the engines read; they hold their defaults until the page loads
 * data/config/gui/KaraokeConfigPane.properties, and every save publishes the widgets to them.
 */
public class KaraokeConfigPane extends JPanel {

    /**
     * Handed to PanePrefs.load and PanePrefs.save to pick this page's settings file.
     */
    private static final String NAME = "KaraokeConfigPane";

    /* Rotation rules */
    /** Songs a singer may have queued at once; below 1 = no limit. */
    public static int MAX_SINGER_REPEAT = 0;
    /** Percent (0-100) of the rotation's tail a new singer may be placed ahead of; 0 = off. */
    public static int NEW_SINGER_PREFERENCE_FACTOR = 0;
    /**
     * Mirrors the "No maximum singer wait time" checkbox; while it is set the wait-time field is
     * disabled, though its text is still parsed and saved.
     */
    public static boolean NO_MAX_SINGER_WAIT_TIME = true;
    /** Minutes after which a waiting singer's next song is locked in place. */
    public static int MAX_SINGER_WAIT_TIME = 30;
    /** The first DYN_LOCK_NUM_SONGS songs are locked once more than DYN_LOCK_MIN_QUEUED are queued. */
    public static int DYN_LOCK_MIN_QUEUED = 0;
    public static int DYN_LOCK_NUM_SONGS = 0;
    /** The top RELATIVE_LOCK percent of the queue is locked; 0 = off. */
    public static int RELATIVE_LOCK = 0;
    public static boolean GENERATE_ROTATION_DEBUG = false;

    /* Session */
    public static boolean NEVER_CLOSES = true;
    /** Closing time in minutes since midnight. */
    public static int CLOSING_TIME = 120;
    /** Daily automatic new session, minutes since midnight; -1 = never. */
    public static int RESTART_SESSION_TIME = -1;
    public static boolean CLEAR_PLAYLIST_UPON_CLOSE = false;

    /* Player */
    public static boolean START_PLAYLIST_FIRST_ENQUEUE = false;
    public static boolean STOP_BETWEEN_SONGS = true;
    public static boolean START_FULLSCREEN_CDG = false;
    public static boolean SHOW_CDG_DEBUG = false;
    /** Tempo steps added to every song's own tempo. */
    public static int GLOBAL_TEMP_ADJ = 0;
    /** Manual karaoke/filler fader, 0 (karaoke) to 100 (filler). */
    public static int CROSSFADE_POSITION = 0;
    /** Volumes at startup; Main reads them from the file before any page exists. */
    public static int KARAOKE_MUSIC_VOLUME = 50;
    public static int FILLER_MUSIC_VOLUME = 40;

    /** Key for decrypting purchased store songs; from the store-key setting, empty by default. */
    public static String CIPHERKEY = "";

    /**
     * The text fields hold numbers only as typed text; they become ints in savePreferences, so
     * typing alone changes none of the statics.
     */
    private final JTextField tf_maxSingerRepeat = new JTextField(5);
    private final JTextField tf_newSingerFactor = new JTextField(5);
    private final JCheckBox cb_noMaxWait = new JCheckBox("No maximum singer wait time");
    private final JTextField tf_maxWait = new JTextField(5);
    private final JTextField tf_dynLockMinQueued = new JTextField(5);
    private final JTextField tf_dynLockNumSongs = new JTextField(5);
    private final JTextField tf_relativeLock = new JTextField(5);
    private final JCheckBox cb_rotationDebug = new JCheckBox("Write a rotation debug file");
    private final JCheckBox cb_neverCloses = new JCheckBox("Never close (no closing time)");
    private final JTextField tf_closingTime = new JTextField(5);
    private final JTextField tf_restartTime = new JTextField(5);
    private final JCheckBox cb_clearOnClose = new JCheckBox("Clear rotation and playlist when QUP closes");
    private final JCheckBox cb_startOnEnqueue = new JCheckBox("Start the playlist on the first song queued");
    private final JCheckBox cb_stopBetween = new JCheckBox("Stop between songs");
    private final JCheckBox cb_fullscreenCdg = new JCheckBox("Start the CDG window full screen");
    private final JCheckBox cb_cdgDebug = new JCheckBox("Show CDG debug overlay");
    private final JTextField tf_globalTempo = new JTextField(5);
    /**
     * A password field so the store key is masked on screen; its text is read through getPassword
     * and trimmed on save.
     */
    private final JPasswordField tf_storeKey = new JPasswordField(24);

    public KaraokeConfigPane() {
        // Two columns, labels right-aligned on the left and a growing field column on the right;
        // the checkboxes added with "skip, wrap" leave the label cell empty so they line up under
        // the fields.
        setLayout(new MigLayout("insets 12, gap 6 6", "[right][grow]", ""));
        setBackground(ConfigTheme.BG);

        PanePrefs.section(this, "Rotation");
        PanePrefs.row(this, "Max songs queued per singer (0 = no limit):", tf_maxSingerRepeat);
        PanePrefs.row(this, "New singer preference (0-100 %):", tf_newSingerFactor);
        add(cb_noMaxWait, "skip, wrap");
        PanePrefs.row(this, "Max singer wait time (minutes):", tf_maxWait);
        PanePrefs.row(this, "Lock the first N songs:", tf_dynLockNumSongs);
        PanePrefs.row(this, "...once more than this many are queued:", tf_dynLockMinQueued);
        PanePrefs.row(this, "Lock the top of the queue (%):", tf_relativeLock);
        add(cb_rotationDebug, "skip, wrap");
        // Only user clicks fire this listener, not setSelected, which is why loadPreferences sets
        // the field's enabled state itself.
        cb_noMaxWait.addActionListener(e -> tf_maxWait.setEnabled(!cb_noMaxWait.isSelected()));

        PanePrefs.section(this, "Session");
        add(cb_neverCloses, "skip, wrap");
        PanePrefs.row(this, "Closing time (H:MM):", tf_closingTime);
        PanePrefs.row(this, "Start a new session daily at (H:MM, blank = never):", tf_restartTime);
        add(cb_clearOnClose, "skip, wrap");
        // Same pairing as the wait-time checkbox: the closing time can only be typed while the
        // page is not set to never close.
        cb_neverCloses.addActionListener(e -> tf_closingTime.setEnabled(!cb_neverCloses.isSelected()));

        PanePrefs.section(this, "Player");
        add(cb_startOnEnqueue, "skip, wrap");
        add(cb_stopBetween, "skip, wrap");
        add(cb_fullscreenCdg, "skip, wrap");
        add(cb_cdgDebug, "skip, wrap");
        PanePrefs.row(this, "Global tempo adjust (steps):", tf_globalTempo);

        PanePrefs.section(this, "Song store");
        PanePrefs.row(this, "Store key:", tf_storeKey);

        // Must come last: it writes into every widget, so all of them have to exist first.
        loadPreferences();
    }

    /**
     * Reads each key with its initialiser's default as the fallback, then shows the values. The
     * crossfade and the two volumes have no widget here; they are loaded so that a later save
     * writes them back.
     */
    private void loadPreferences() {
        Properties p = PanePrefs.load(NAME);
        MAX_SINGER_REPEAT = PanePrefs.parseInt(p.getProperty("MAX_SINGER_REPEAT"), 0);
        // Clamped to 0-100 on load: a stored 150 becomes 100 and -5 becomes 0.
        NEW_SINGER_PREFERENCE_FACTOR = Math.max(0, Math.min(100,
                PanePrefs.parseInt(p.getProperty("NEW_SINGER_PREFERENCE_FACTOR"), 0)));
        NO_MAX_SINGER_WAIT_TIME = PanePrefs.parseBool(p.getProperty("NO_MAX_SINGER_WAIT_TIME"), true);
        MAX_SINGER_WAIT_TIME = PanePrefs.parseInt(p.getProperty("MAX_SINGER_WAIT_TIME"), 30);
        DYN_LOCK_MIN_QUEUED = PanePrefs.parseInt(p.getProperty("DYN_LOCK_MIN_QUEUED"), 0);
        DYN_LOCK_NUM_SONGS = PanePrefs.parseInt(p.getProperty("DYN_LOCK_NUM_SONGS"), 0);
        RELATIVE_LOCK = PanePrefs.parseInt(p.getProperty("RELATIVE_LOCK"), 0);
        GENERATE_ROTATION_DEBUG = PanePrefs.parseBool(p.getProperty("GENERATE_ROTATION_DEBUG"), false);
        NEVER_CLOSES = PanePrefs.parseBool(p.getProperty("NEVER_CLOSES"), true);
        // The times are saved with formatTime, so they are read back with parseTime rather than
        // parseInt.
        CLOSING_TIME = PanePrefs.parseTime(p.getProperty("CLOSING_TIME"), 120);
        RESTART_SESSION_TIME = PanePrefs.parseTime(p.getProperty("RESTART_SESSION_TIME"), -1);
        CLEAR_PLAYLIST_UPON_CLOSE = PanePrefs.parseBool(p.getProperty("CLEAR_PLAYLIST_UPON_CLOSE"), false);
        START_PLAYLIST_FIRST_ENQUEUE = PanePrefs.parseBool(p.getProperty("START_PLAYLIST_FIRST_ENQUEUE"), false);
        STOP_BETWEEN_SONGS = PanePrefs.parseBool(p.getProperty("STOP_BETWEEN_SONGS"), true);
        START_FULLSCREEN_CDG = PanePrefs.parseBool(p.getProperty("START_FULLSCREEN_CDG"), false);
        SHOW_CDG_DEBUG = PanePrefs.parseBool(p.getProperty("SHOW_CDG_DEBUG"), false);
        GLOBAL_TEMP_ADJ = PanePrefs.parseInt(p.getProperty("GLOBAL_TEMP_ADJ"), 0);
        // No widget edits the crossfade; it is clamped to 0-100 like the preference factor and
        // kept only so savePreferences can write it back.
        CROSSFADE_POSITION = Math.max(0, Math.min(100, PanePrefs.parseInt(p.getProperty("CROSSFADE_POSITION"), 0)));
        // savePreferences replaces these with the sliders' positions whenever those sliders exist.
        KARAOKE_MUSIC_VOLUME = PanePrefs.parseInt(p.getProperty("KARAOKE_MUSIC_VOLUME"), 50);
        FILLER_MUSIC_VOLUME = PanePrefs.parseInt(p.getProperty("FILLER_MUSIC_VOLUME"), 40);
        // Read as stored, with no trim; only the save path trims the key.
        CIPHERKEY = p.getProperty("STORE_KEY", "");

        tf_maxSingerRepeat.setText(String.valueOf(MAX_SINGER_REPEAT));
        tf_newSingerFactor.setText(String.valueOf(NEW_SINGER_PREFERENCE_FACTOR));
        cb_noMaxWait.setSelected(NO_MAX_SINGER_WAIT_TIME);
        tf_maxWait.setText(String.valueOf(MAX_SINGER_WAIT_TIME));
        // setSelected above does not fire the checkbox's listener, so the enabled state has to be
        // matched here.
        tf_maxWait.setEnabled(!NO_MAX_SINGER_WAIT_TIME);
        tf_dynLockMinQueued.setText(String.valueOf(DYN_LOCK_MIN_QUEUED));
        tf_dynLockNumSongs.setText(String.valueOf(DYN_LOCK_NUM_SONGS));
        tf_relativeLock.setText(String.valueOf(RELATIVE_LOCK));
        cb_rotationDebug.setSelected(GENERATE_ROTATION_DEBUG);
        cb_neverCloses.setSelected(NEVER_CLOSES);
        tf_closingTime.setText(PanePrefs.formatTime(CLOSING_TIME));
        tf_closingTime.setEnabled(!NEVER_CLOSES);
        // On save a blank field means -1, so clearing this field turns the daily restart off.
        tf_restartTime.setText(PanePrefs.formatTime(RESTART_SESSION_TIME));
        cb_clearOnClose.setSelected(CLEAR_PLAYLIST_UPON_CLOSE);
        cb_startOnEnqueue.setSelected(START_PLAYLIST_FIRST_ENQUEUE);
        cb_stopBetween.setSelected(STOP_BETWEEN_SONGS);
        cb_fullscreenCdg.setSelected(START_FULLSCREEN_CDG);
        cb_cdgDebug.setSelected(SHOW_CDG_DEBUG);
        tf_globalTempo.setText(String.valueOf(GLOBAL_TEMP_ADJ));
        tf_storeKey.setText(CIPHERKEY);
    }

    /**
     * Publishes the widgets into the statics first and only then builds the properties from those
     * statics, so the file holds exactly what the statics now hold. Checkbox states are copied as
     * they stand.
     */
    public void savePreferences() {
        // A field that does not parse keeps the value in force.
        MAX_SINGER_REPEAT = PanePrefs.parseInt(tf_maxSingerRepeat.getText(), MAX_SINGER_REPEAT);
        // Clamped as on load; typing 250 saves 100.
        NEW_SINGER_PREFERENCE_FACTOR = Math.max(0, Math.min(100,
                PanePrefs.parseInt(tf_newSingerFactor.getText(), NEW_SINGER_PREFERENCE_FACTOR)));
        NO_MAX_SINGER_WAIT_TIME = cb_noMaxWait.isSelected();
        // Parsed even while the field is disabled, so the last typed wait time survives ticking
        // "no maximum".
        MAX_SINGER_WAIT_TIME = PanePrefs.parseInt(tf_maxWait.getText(), MAX_SINGER_WAIT_TIME);
        DYN_LOCK_MIN_QUEUED = PanePrefs.parseInt(tf_dynLockMinQueued.getText(), DYN_LOCK_MIN_QUEUED);
        DYN_LOCK_NUM_SONGS = PanePrefs.parseInt(tf_dynLockNumSongs.getText(), DYN_LOCK_NUM_SONGS);
        RELATIVE_LOCK = PanePrefs.parseInt(tf_relativeLock.getText(), RELATIVE_LOCK);
        GENERATE_ROTATION_DEBUG = cb_rotationDebug.isSelected();
        NEVER_CLOSES = cb_neverCloses.isSelected();
        CLOSING_TIME = PanePrefs.parseTime(tf_closingTime.getText(), CLOSING_TIME);
        // Blank or all-space text is taken as -1 before parsing is tried; any other text that
        // parseTime cannot read keeps the previous time.
        RESTART_SESSION_TIME = tf_restartTime.getText().trim().isEmpty() ? -1
                : PanePrefs.parseTime(tf_restartTime.getText(), RESTART_SESSION_TIME);
        CLEAR_PLAYLIST_UPON_CLOSE = cb_clearOnClose.isSelected();
        START_PLAYLIST_FIRST_ENQUEUE = cb_startOnEnqueue.isSelected();
        STOP_BETWEEN_SONGS = cb_stopBetween.isSelected();
        START_FULLSCREEN_CDG = cb_fullscreenCdg.isSelected();
        SHOW_CDG_DEBUG = cb_cdgDebug.isSelected();
        GLOBAL_TEMP_ADJ = PanePrefs.parseInt(tf_globalTempo.getText(), GLOBAL_TEMP_ADJ);
        // Trimmed, so spaces pasted around the key are not stored; an empty field gives an empty
        // key.
        CIPHERKEY = new String(tf_storeKey.getPassword()).trim();
        // The volumes are the live sliders' positions, so the next start opens where this one ended.
        if (PlayerGUI.volumeBar != null) KARAOKE_MUSIC_VOLUME = PlayerGUI.volumeBar.getValue();
        // Each slider is checked on its own; a null one leaves the value loaded from the file in
        // place.
        if (Main.fillerVolumeBar != null) FILLER_MUSIC_VOLUME = Main.fillerVolumeBar.getValue();

        // A fresh Properties with every key set below, so each save writes the full set, including
        // CROSSFADE_POSITION, which this page only carries through.
        Properties p = new Properties();
        p.setProperty("MAX_SINGER_REPEAT", String.valueOf(MAX_SINGER_REPEAT));
        p.setProperty("NEW_SINGER_PREFERENCE_FACTOR", String.valueOf(NEW_SINGER_PREFERENCE_FACTOR));
        p.setProperty("NO_MAX_SINGER_WAIT_TIME", String.valueOf(NO_MAX_SINGER_WAIT_TIME));
        p.setProperty("MAX_SINGER_WAIT_TIME", String.valueOf(MAX_SINGER_WAIT_TIME));
        p.setProperty("DYN_LOCK_MIN_QUEUED", String.valueOf(DYN_LOCK_MIN_QUEUED));
        p.setProperty("DYN_LOCK_NUM_SONGS", String.valueOf(DYN_LOCK_NUM_SONGS));
        p.setProperty("RELATIVE_LOCK", String.valueOf(RELATIVE_LOCK));
        p.setProperty("GENERATE_ROTATION_DEBUG", String.valueOf(GENERATE_ROTATION_DEBUG));
        p.setProperty("NEVER_CLOSES", String.valueOf(NEVER_CLOSES));
        p.setProperty("CLOSING_TIME", PanePrefs.formatTime(CLOSING_TIME));
        p.setProperty("RESTART_SESSION_TIME", PanePrefs.formatTime(RESTART_SESSION_TIME));
        p.setProperty("CLEAR_PLAYLIST_UPON_CLOSE", String.valueOf(CLEAR_PLAYLIST_UPON_CLOSE));
        p.setProperty("START_PLAYLIST_FIRST_ENQUEUE", String.valueOf(START_PLAYLIST_FIRST_ENQUEUE));
        p.setProperty("STOP_BETWEEN_SONGS", String.valueOf(STOP_BETWEEN_SONGS));
        p.setProperty("START_FULLSCREEN_CDG", String.valueOf(START_FULLSCREEN_CDG));
        p.setProperty("SHOW_CDG_DEBUG", String.valueOf(SHOW_CDG_DEBUG));
        p.setProperty("GLOBAL_TEMP_ADJ", String.valueOf(GLOBAL_TEMP_ADJ));
        p.setProperty("CROSSFADE_POSITION", String.valueOf(CROSSFADE_POSITION));
        p.setProperty("KARAOKE_MUSIC_VOLUME", String.valueOf(KARAOKE_MUSIC_VOLUME));
        p.setProperty("FILLER_MUSIC_VOLUME", String.valueOf(FILLER_MUSIC_VOLUME));
        p.setProperty("STORE_KEY", CIPHERKEY);
        PanePrefs.save(NAME, p);
    }

    /**
     * Reads the static, not the field, so text typed into the closing-time field but not saved is
     * not reflected.
     */
    public int getClosingTime() { return CLOSING_TIME; }

    /** Sets the closing time (minutes since midnight) from outside the page; false when out of range. */
    public boolean setClosingTime(int minutes) {
        // Accepts 0 to 1439 minutes; 1440 or -1 returns false and changes nothing.
        if (minutes < 0 || minutes >= 24 * 60) return false;
        CLOSING_TIME = minutes;
        // The field must hold the new time before savePreferences runs, because the save re-parses
        // the field; left with the old text, it would put the old closing time back. For example,
        // 90 minutes is 1:30.
        tf_closingTime.setText(PanePrefs.formatTime(minutes));
        // This save also publishes every other widget on the page, and it leaves NEVER_CLOSES as
        // the checkbox has it; it does not untick never-close.
        savePreferences();
        return true;
    }

    /**
     * Saves everything, so edits made on the page but not yet saved are kept at shutdown.
     */
    public void closeDown() {
        savePreferences();
    }
}

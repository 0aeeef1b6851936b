/*
 * Edits two shared statics, the file name layout number and the backup-on-exit flag, and offers
 * CSV export and import buttons that act on the database manager. The constructor builds one radio
 * button per layout, then loads the stored values into the statics and the controls.
 * savePreferences reads the controls back into the statics and writes both keys, and closeDown
 * only saves.
 */
package DrabeRel.Config;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Tour.TourAnchors;
import DrabeRel.Utils.NativeFileChooser;

import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Database settings: how song file names are read into artist and title when scanning, the
 * backup on exit, and the song and singer list exports. Saved in
 * data/config/gui/DatabaseConfigPane.properties.
 */
public class DatabaseConfigPane extends JPanel {

    private static final String NAME = "DatabaseConfigPane";

    /**
     * File name layout used by the scanners (MediaConfigPane, FilelistPane), 1-11 in the order of
     * {@link #FORMATS}.
     */
    public static int SONG_TITLE_TYPE = 5;
    /** Back the database up when QUP exits (and after an unclean exit). */
    public static boolean SAVE_ON_EXIT = true;

    /** The layouts the scanners understand, numbered from 1. */
    private static final String[] FORMATS = {
        "\\DISC\\TRACK - ARTIST - TITLE.EXT",
        "\\DISC\\TRACK - TITLE - ARTIST.EXT",
        "\\DISC-TRACK - ARTIST - TITLE.EXT",
        "\\DISC-TRACK - TITLE - ARTIST.EXT",
        "\\ARTIST - TITLE.EXT",
        "\\TITLE - ARTIST.EXT",
        "\\TRACK - ARTIST - TITLE.EXT",
        "\\TRACK - TITLE - ARTIST.EXT",
        "\\ARTIST - TITLE (DISC-TRACK).EXT",
        "\\TITLE - ARTIST (DISC-TRACK).EXT",
        "\\ARTIST - ALBUM\\TRACK - TITLE.EXT",
    };

    /**
     * Parallel to FORMATS: button i stands for layout number i + 1.
     */
    private final JRadioButton[] rb_formats = new JRadioButton[FORMATS.length];
    private final JCheckBox cb_saveOnExit = new JCheckBox("Back up the database when QUP exits");
    /**
     * May be null until registerDatabaseManager is called. The buttons test it when clicked, so a
     * manager registered later is used.
     */
    private DatabaseManager dbm;

    public DatabaseConfigPane(DatabaseManager dbm) {
        this.dbm = dbm;
        setLayout(new MigLayout("insets 12, gap 6 6", "[grow]", ""));
        setBackground(ConfigTheme.BG);

        JPanel formatGroup = new JPanel(new MigLayout("insets 8, gap 2, wrap 1"));
        formatGroup.setBackground(ConfigTheme.BG);
        formatGroup.setBorder(BorderFactory.createTitledBorder("How are your song files named?"));
        // Selecting one layout clears the others.
        ButtonGroup bg = new ButtonGroup();
        for (int i = 0; i < FORMATS.length; i++) {
            rb_formats[i] = new JRadioButton(FORMATS[i]);
            bg.add(rb_formats[i]);
            formatGroup.add(rb_formats[i]);
        }
        add(formatGroup, "growx, wrap");
        // The import tour spotlights this group.
        TourAnchors.register(TourAnchors.DATABASE_FORMAT_GROUP, formatGroup);

        add(cb_saveOnExit, "gaptop 8, wrap");

        JButton exportSongs = new JButton("Export song list (CSV)");
        exportSongs.addActionListener(e -> { if (this.dbm != null) this.dbm.mdb.exportSongListToCSV(); });
        JButton exportSingers = new JButton("Export singer list (CSV)");
        exportSingers.addActionListener(e -> { if (this.dbm != null) this.dbm.sdb.exportUserListToCSV(); });
        JButton importSingers = new JButton("Import singer list (CSV)...");
        importSingers.addActionListener(e -> {
            if (this.dbm == null) return;
            File f = NativeFileChooser.openFile(this, "Import singer list", null,
                    NativeFileChooser.filter("CSV files", "*.csv"));
            if (f != null) this.dbm.sdb.importUserListFromCSV(f);
        });
        // "split 3" keeps the three buttons on one row.
        add(exportSongs, "split 3, gaptop 8");
        add(exportSingers);
        add(importSingers, "wrap");

        loadPreferences();
    }

    public void registerDatabaseManager(DatabaseManager dbm) { this.dbm = dbm; }

    private void loadPreferences() {
        Properties p = PanePrefs.load(NAME);
        // 5 is the fallback for a missing value and names the ARTIST - TITLE layout at FORMATS[4].
        SONG_TITLE_TYPE = PanePrefs.parseInt(p.getProperty("SONG_TITLE_TYPE"), 5);
        // An unknown layout number falls back to the default one.
        if (SONG_TITLE_TYPE < 1 || SONG_TITLE_TYPE > FORMATS.length) SONG_TITLE_TYPE = 5;
        SAVE_ON_EXIT = PanePrefs.parseBool(p.getProperty("SAVE_ON_EXIT"), true);
        // Layout n selects button n - 1; the range check above keeps this index within the array.
        rb_formats[SONG_TITLE_TYPE - 1].setSelected(true);
        cb_saveOnExit.setSelected(SAVE_ON_EXIT);
    }

    public void savePreferences() {
        // Takes the selected button's index plus one, so the third button stores 3. With none
        // selected, the static keeps its value.
        for (int i = 0; i < rb_formats.length; i++)
            if (rb_formats[i].isSelected()) SONG_TITLE_TYPE = i + 1;
        SAVE_ON_EXIT = cb_saveOnExit.isSelected();
        Properties p = new Properties();
        // Both keys are written as text, which loadPreferences parses back.
        p.setProperty("SONG_TITLE_TYPE", String.valueOf(SONG_TITLE_TYPE));
        p.setProperty("SAVE_ON_EXIT", String.valueOf(SAVE_ON_EXIT));
        PanePrefs.save(NAME, p);
    }

    /**
     * Saves on close so the current selections are kept for the next session.
     */
    public void closeDown() {
        savePreferences();
    }
}

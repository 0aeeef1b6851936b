/*
 * Builds a modal dialog that picks or creates a singer for one song and enqueues that song for
 * them. The constructor fills the singer combo from the rotation list and lays out the name, UID
 * and adjustment fields. Changing the selection toggles the New Singer field and shows a hash
 * prefix. OK resolves the singer in one of three ways: an existing rotation singer through the
 * database (or by name if there is no database row), a typed name that matches a stored singer, or
 * a brand-new stored singer. A successful enqueue sets confirmed and queuedSinger and then
 * disposes the dialog, and a caller reads both once the modal dialog closes.
 */
package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Tour.TourAnchors;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for creating a new singer or selecting an existing one to queue a song.
 * OK: queue song, close dialog. Cancel: discard and close.
 */
public class SingerEntryDialog extends JDialog {

    /**
     * Sentinel item kept at combo index 0; both handlers compare the selected item to it with
     * equals to choose between the new-singer path and the existing-singer path.
     */
    private static final String NEW_SINGER_LABEL = "NEW SINGER";

    // UI components
    private final JComboBox<String> previousSingersCB;
    private final JTextField newSingerField;
    private final JTextField singerUIDField;
    private final JTextField tuneAdjustField;
    private final JTextField tempoAdjustField;
    private final JButton okButton;
    private final JButton cancelButton;

    // Data
    private final List<RotationEntry> rotationEntries;
    private final DatabaseManager dbm;
    private final EnqueueEngine ee;
    private final RotationEngine re;
    private final Song song;

    // Result state
    private boolean confirmed = false;
    private String queuedSinger;

    public SingerEntryDialog(JFrame parent, Song song, DatabaseManager dbm, EnqueueEngine ee, RotationEngine re) {
        super(parent, "Singer Entry", true);

        this.song = song;
        this.dbm = dbm;
        this.ee = ee;
        this.re = re;

        setLayout(new MigLayout(
                "insets 10, gap 6",
                "[grow][grow][grow]",
                ""));

        // ── Song info header (truncate if needed) ──
        String titleText = song.getArtistName() + " - " + song.getSongTitle();
        // 57 characters plus "..." makes exactly 60, so a 75-character "artist - title" shows its
        // first 57 characters and then the ellipsis.
        if (titleText.length() > 60) titleText = titleText.substring(0, 57) + "...";
        JLabel titleLabel = new JLabel(titleText);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 12f));
        add(titleLabel, "spanx 3, center, gapbottom 8, wrap");

        // ── Load rotation entries ──
        rotationEntries = re.getSingerNamesList();
        ArrayList<String> singerNames = new ArrayList<>();
        singerNames.add(NEW_SINGER_LABEL);
        for (RotationEntry entry : rotationEntries) {
            singerNames.add(entry.getSingerName());
        }
        // Sort actual names (skip "NEW SINGER" at index 0)
        List<String> sortable = singerNames.subList(1, singerNames.size());
        sortable.sort(String.CASE_INSENSITIVE_ORDER);

        // ── Row 1: Previous Singers | New Singer | Singer UID ──
        add(new JLabel("Previous Singers"), "");
        add(new JLabel("New Singer"), "");
        add(new JLabel("Singer UID"), "wrap");

        previousSingersCB = new JComboBox<>(singerNames.toArray(new String[0]));
        // Index 0 always exists because the label is added before any name, so the dialog opens on
        // the new-singer path.
        previousSingersCB.setSelectedIndex(0);
        add(previousSingersCB, "growx");

        newSingerField = new JTextField(15);
        add(newSingerField, "growx");

        singerUIDField = new JTextField(10);
        // Read-only; only onSingerSelectionChanged writes it.
        singerUIDField.setEditable(false);
        add(singerUIDField, "growx, wrap");

        // ── Row 2: Tune Adjust | Tempo Adjust ──
        add(new JLabel("Tune Adjust"), "");
        add(new JLabel("Tempo Adjust"), "wrap");

        // Both adjust fields default to "0"; parseIntSafe also maps blank or non-numeric text to
        // 0.
        tuneAdjustField = new JTextField("0", 5);
        add(tuneAdjustField, "growx");

        tempoAdjustField = new JTextField("0", 5);
        add(tempoAdjustField, "growx, wrap");

        // ── Row 3: OK / Cancel ──
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, "spanx 3, center, gaptop 10");

        // ── Listeners ──
        previousSingersCB.addActionListener(e -> onSingerSelectionChanged());
        okButton.addActionListener(e -> onOK());
        cancelButton.addActionListener(e -> onCancel());

        // Escape anywhere in the window takes the same path as the Cancel button.
        getRootPane().registerKeyboardAction(
                e -> onCancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter triggers onOK through the default button.
        getRootPane().setDefaultButton(okButton);

        // Initial state
        onSingerSelectionChanged();
        pack();
        // Keeps the packed height but widens the dialog to at least 480 pixels.
        setMinimumSize(new Dimension(480, getHeight()));
        setLocationRelativeTo(parent);

        // Anchors for the tour: the dialog itself and the New Singer field.
        TourAnchors.register("singerEntry.dialog", this);
        TourAnchors.register("singerEntry.name", newSingerField);

        // Autofocus the New Singer box once the dialog is actually shown.
        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                newSingerField.requestFocusInWindow();
            }
        });
    }

    /**
     * When "NEW SINGER" is selected, enable New Singer field, blank Singer UID.
     * When an existing singer is selected, disable New Singer field, fill Singer UID.
     */
    private void onSingerSelectionChanged() {
        String selected = (String) previousSingersCB.getSelectedItem();
        boolean isNewSinger = NEW_SINGER_LABEL.equals(selected);

        newSingerField.setEnabled(isNewSinger);

        if (!isNewSinger) {
            // Find matching RotationEntry and show truncated hash
            for (RotationEntry re : rotationEntries) {
                if (re.getSingerName().equals(selected)) {
                    String hash = re.singerHash;
                    // Shows at most 12 characters: a 40-character hash shows its first 12, a
                    // shorter one shows in full, and null shows blank.
                    singerUIDField.setText(hash != null ? hash.substring(0, Math.min(hash.length(), 12)) : "");
                    break;
                }
            }
        } else {
            singerUIDField.setText("");
            // Switching back to the sentinel hands focus to the name field so the user can type at
            // once.
            newSingerField.requestFocusInWindow();
        }
    }

    /**
     * OK button: validate input, queue the song, close dialog.
     */
    private void onOK() {
        String selected = (String) previousSingersCB.getSelectedItem();
        boolean isNewSinger = NEW_SINGER_LABEL.equals(selected);

        // Parsed before branching so every enqueue path gets the same values.
        int tuneAdj = parseIntSafe(tuneAdjustField.getText());
        int tempoAdj = parseIntSafe(tempoAdjustField.getText());

        if (!isNewSinger) {
            // Queue for existing singer
            if (selected == null || selected.isEmpty()) return;

            // Find singer hash
            String singerHash = null;
            for (RotationEntry re : rotationEntries) {
                if (re.getSingerName().equals(selected)) {
                    singerHash = re.singerHash;
                    break;
                }
            }

            // If no rotation entry matched the name, nothing is queued and the dialog stays open.
            if (singerHash != null) {
                // Try to find SingerDatabaseEntry by hash
                SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
                // The database row is preferred; when the rotation knows the singer but the
                // database does not, the song is enqueued by name instead.
                if (sdbe != null) {
                    queueSong(sdbe, tuneAdj, tempoAdj);
                } else {
                    // Fallback: was found in rotation but not DB. Enqueue by name.
                    queueSongByName(selected, tuneAdj, tempoAdj);
                }
            }
        } else {
            // Create new singer
            String name = newSingerField.getText().trim();
            // The name is trimmed first, so whitespace-only input counts as empty and the dialog
            // stays open.
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Please enter a singer name.",
                        "No Name", JOptionPane.WARNING_MESSAGE);
                newSingerField.requestFocusInWindow();
                return;
            }

            // Check if name already exists
            SingerDatabaseEntry existing = dbm.sdb.getUserByName(name);
            // A name match asks before queuing: Yes queues the stored singer, and No returns with
            // nothing queued and no new row created; either way no new singer is added.
            if (existing != null) {
                int choice = JOptionPane.showConfirmDialog(this,
                        "Did you mean \"" + existing.karaokeName + "\"?",
                        "Existing Singer Found",
                        JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    queueSong(existing, tuneAdj, tempoAdj);
                }
                return;
            }

            // Create new singer
            SingerDatabaseEntry newEntry = new SingerDatabaseEntry(name);
            newEntry.status = "ACTIVE";
            try {
                // Hashes the trimmed name; if hashing throws, the row is still added with an empty
                // hash.
                newEntry.singerHash = Hash.SHA1(name);
            } catch (Exception ex) {
                newEntry.singerHash = "";
            }
            // The row is stored before the enqueue, so a failed enqueue leaves the new singer in
            // the database while the dialog stays open.
            dbm.sdb.addNewUser(newEntry);

            queueSong(newEntry, tuneAdj, tempoAdj);
        }
    }

    private void queueSong(SingerDatabaseEntry sdbe, int tuneAdj, int tempoAdj) {
        // On failure the message is shown and the dialog stays open for another try; only success
        // sets the result state, then hides and disposes.
        Msg msg = ee.enqueueSingerSong(sdbe, song, null, tuneAdj, tempoAdj, "KJ");
        if (!msg.status) {
            JOptionPane.showMessageDialog(this,
                    "Enqueue failed: " + msg.message,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        confirmed = true;
        queuedSinger = sdbe.karaokeName;
        setVisible(false);
        dispose();
    }

    private void queueSongByName(String singerName, int tuneAdj, int tempoAdj) {
        // This path passes only the song's hash, not the Song object, and records the plain name
        // as the queued singer.
        Msg msg = ee.enqueueSingerSongByName(singerName, song.getSongHash(), tuneAdj, tempoAdj, "KJ");
        if (!msg.status) {
            JOptionPane.showMessageDialog(this,
                    "Enqueue failed: " + msg.message,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        confirmed = true;
        queuedSinger = singerName;
        setVisible(false);
        dispose();
    }

    private void onCancel() {
        confirmed = false;
        setVisible(false);
        dispose();
    }

    /**
     * Trims before parsing, so " -2 " gives -2, "+3" gives 3, and "abc" or "" gives 0.
     */
    private int parseIntSafe(String s) {
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    // ── Public API ──
    public boolean isConfirmed() { return confirmed; }
    public Song getSong() { return song; }
    public String getQueuedSingerName() { return queuedSinger; }
}

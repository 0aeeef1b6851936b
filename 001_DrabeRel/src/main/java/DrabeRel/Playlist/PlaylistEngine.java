package DrabeRel.Playlist;

import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Idle.SongFileGuard;
import DrabeRel.Idle.StagingActivity;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.SongSources;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.ScrollEntry;
import DrabeRel.Utils.ScrollText;
import DrabeRel.Utils.Unzip;
import DrabeRel.Utils.ZipCipherExample;
import DrabeRel.Utils.ZipMessage;
import DrabeRel.XML.XMLParser;

import FensaLix.PlayerGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

public class PlaylistEngine {

    private RotationEngine re = null;
    public PlaylistPane pp = null;
    private FilelistPane fp = null;
    private PlayerGUI mpg = null;
    public DatabaseManager dbm = null;
    private boolean startUp = true;

    /**
     * Set after construction to start the session operation log. Logging is a
     * no-op until a logger is supplied.
     */
    public void setSessionLogger(SessionLogger sl) {
        sessionLogger = sl;
    }

    /* Rotation-debug diagnostics: written to a timestamped file in the data
     * folder as well as to the console. Opened lazily on first use. */
    private void initRotationDebugFile() {
        if (rotationDebugWriter != null) return;
        try {
            File dir = Main.appFile("data");
            if (!dir.exists()) dir.mkdirs();
            String ts = new java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new java.util.Date());
            File f = new File(dir, "rotation_debug_" + ts + ".txt");
            // Appends with autoflush, so lines survive a crash. On failure the writer stays null
            // and output goes to the console only.
            rotationDebugWriter = new PrintWriter(new FileWriter(f, true), true);
            rotationDebugWriter.println("=== Rotation Debug Started: " + new java.util.Date() + " ===");
            System.out.println("[RotationDebug] Writing to " + f.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("[RotationDebug] Failed to open debug file: " + e.getMessage());
        }
    }

    public void rotationDebug(String msg) {
        // If opening the file fails, it is tried again on each call.
        if (rotationDebugWriter == null) initRotationDebugFile();
        if (rotationDebugWriter != null) rotationDebugWriter.println(msg);
        System.out.println(msg);
    }

    public void closeRotationDebugFile() {
        if (rotationDebugWriter != null) {
            rotationDebugWriter.println("=== Rotation Debug Ended: " + new java.util.Date() + " ===");
            rotationDebugWriter.close();
            rotationDebugWriter = null;
        }
    }
    boolean loadFromXml;

    // statics
    public static boolean sessionClosed = false;
    // KJ queue lock types
    final int QUEUE_LOCK_TIME = 1;  // locked because the singer has waited longer than the max wait time
    final int QUEUE_LOCK_DYNAMIC = 2; // locked due to dynamic queue locking
    final int QUEUE_LOCK_RELATIVE = 3; // locked due to relative queue locking
    final int QUEUE_LOCK_OVERRIDE = 4; // override from KJ

    //timers
    Timer updatePlaylistTimer;
    // the entry most recently handed out to be played
    public PlaylistEntry lastEntryPlayed;
    // index of that entry in the playlist at the time it was played;
    // it may be stale once entries are added or removed.
    public int lastEntryIndex = 0;
    // the current playlist
    private List<PlaylistEntry> currentPlaylist = new CopyOnWriteArrayList<PlaylistEntry>();
    private Logger logger;

    /**
     * Operation log stream. Null until a session logger is supplied.
     */
    private SessionLogger sessionLogger;
    private PrintWriter rotationDebugWriter;

    /**
     * Default constructors
     */
    public PlaylistEngine(boolean loadFromXml) {
        // optionally restore the saved playlist
        if (loadFromXml) {
            loadPlaylistEngineState();
        }
        // instantiate the updatePlaylistTimer
        updatePlaylistTimer = new Timer(1000, new updatePlaylistListener());
        updatePlaylistTimer.start();
        this.logger = Main.logNoticeToWebserver;
    }

    public PlaylistEngine() {
        // no timer for this instance
        updatePlaylistTimer = null;
    }

    public int getPlaylistInsertPoint(PlaylistEntry newPlaylistEntry) {
        // The timer is stopped while the insert point is computed so the one-second refresh does
        // not run in the middle of the computation. It is restarted before returning.
        if(updatePlaylistTimer != null) {
            updatePlaylistTimer.stop();
        }
        // quick initializations - start at the top of the list
        RotationEntry newRotationEntry;
        // The rotation entry value can be null if the singer has
        // already had his qued song played thus removing the rotationEntry from the list
        newRotationEntry = re.getRotationEntry(newPlaylistEntry.singerHash);
        int insertAtIndex = 0;
        // A singer counts as new only with zero songs sung and exactly one entered, meaning this
        // entry is their first.
        boolean isNewSinger = (newRotationEntry != null) && newRotationEntry.numberOfSongsSung() == 0 && newRotationEntry.numberOfSongsEntered() == 1;
        newPlaylistEntry.isNewSinger(isNewSinger);
        // Standby/last-resort entries sink to the END; they never rank into
        // rotation.
        if (newPlaylistEntry.isStandbyEntry()) {
            // Standby entries are appended after everything else, including earlier standbys, so
            // they keep their arrival order.
            insertAtIndex = currentPlaylist.size();
        } else {
        if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
            rotationDebug("Current Playlist size: " + currentPlaylist.size());
            rotationDebug("Looking to add: " + newPlaylistEntry.karaokeSingerName + " (rotation #" + (re.getSingerPosition(newPlaylistEntry.singerHash) + 1) + " of " + re.getSingerCount() + ")");
            rotationDebug("New Singer: " + newPlaylistEntry.isNewSinger);
            rotationDebug("Song File Name: " + newPlaylistEntry.songFileName);
            rotationDebug("Singer Target Rotation: " + newPlaylistEntry.targetRotation);
            rotationDebug("Singer Target Rotation Index: " + newPlaylistEntry.targetRotationIndex);
            rotationDebug("Singer Repeat Value: " + newPlaylistEntry.singerRepeatValue);
            rotationDebug("Current round: " + re.getCurrentRotationRound() + "   max round: " + re.getMaxRotationRound());
            rotationDebug(re.rotationSummary());
            rotationDebug("Rotation Logic follows:");
        }
        // A single boolean is needed to maintain the 1st locked song priority.
        boolean bQueueLockFound = false;
        // Walks from the top. insertAtIndex grows by one for every entry the newcomer falls
        // behind, and each break leaves it at the slot the newcomer takes.
        for (int i = 0; i < currentPlaylist.size(); i++) {
            PlaylistEntry currentPlaylistEntry = currentPlaylist.get(i);
            RotationEntry currentRotationEntry = re.getRotationEntry(currentPlaylist.get(i).singerHash);
            int currentSingerTargetRotation = currentPlaylistEntry.targetRotation;
            int newSingerTargetRotation = newPlaylistEntry.targetRotation;
            // The lock type is computed for the entry's current index, so a lock that depends on
            // position can change as the playlist grows.
            int currEntryQueueLockType = isSongEntryQueueLocked(currentPlaylistEntry, i);
            // The rotation size is the rotation engine's singer count (the
            // queue size if there is no rotation engine).
            int numSingers = (re != null) ? re.getSingerCount() : currentPlaylist.size();

            if (currentPlaylistEntry.played) {
                if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                    rotationDebug("Song was played. Skipping");
                }
                // do nothing.
            } else if(currentPlaylistEntry.isStandbyEntry) {
                // Only standby/lowest-priority entries remain from here on.
                // Place the newcomer ABOVE the standby entries (i.e., here).
                if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                    rotationDebug("ENTER: current entry is standby/lowest priority.");
                }
                break;
            } else if (currentPlaylistEntry.override && currentPlaylistEntry.bribeValue == 0
                    || currentRotationEntry == null) {  // KJ-locked entries, or entries whose singer has no rotation entry, are passed over.
                if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                    rotationDebug("This song is locked/KJ override"
                            + (currentRotationEntry == null ? " (no rotation entry)" : "") + ". Skipping.");
                }

            } else if (currentPlaylistEntry.override) {
                // A bribed entry is only passed by a new singer when new singers
                // are allowed to beat bribes and the new-singer preference applies.
                if (BribeConfigPane.NEW_SINGERS_BEAT_BRIBES && newSingerOutranks(isNewSinger, currentRotationEntry, currentPlaylist.get(i).singerHash, numSingers)) {
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("ENTER: New Singer Priority over a BRIBED entry: " + newPlaylistEntry.getSingerName());
                    }
                    break;
                } else {
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("This song was bribed into place. Skipping.");
                    }
                }
            } else if (currEntryQueueLockType == QUEUE_LOCK_TIME) {
                // nothing goes ahead of a singer that has exceeded the max wait time.
                if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                    rotationDebug("Skipping locked entry - Queue Lock Time.");
                }

            } else if (currEntryQueueLockType == QUEUE_LOCK_DYNAMIC) {
                // DYNAMIC AND RELATIVE QUEUE LOCKING.
                if (!bQueueLockFound)
                {
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Skipping locked entry - Queue Lock Dynamic.");
                    }
                    bQueueLockFound = true;
                }
            } else if (currEntryQueueLockType == QUEUE_LOCK_RELATIVE) {
                // DYNAMIC AND RELATIVE QUEUE LOCKING.
                if (!bQueueLockFound)
                {
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Skipping locked entry - Queue Lock Relative.");
                    }
                    bQueueLockFound = true;
                }
            } else {
                // New-singer preference: a first-time singer may be placed ahead
                // of this entry (see newSingerOutranks).
                if (newSingerOutranks(isNewSinger, currentRotationEntry, currentPlaylist.get(i).singerHash, numSingers)) {
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("ENTER: New Singer Priority: Singer " + newPlaylistEntry.getSingerName()
                                + " (factor=" + KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR + "%)");
                    }
                    break;

                } else if (newSingerTargetRotation < currentSingerTargetRotation) {
                    // Normal rotation comparison: Singer goes here if one rotation earlier then the current target in the search.
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Singer has not sung yet in this rotation. Entered here.");
                    }
                    break;

                } else if (newSingerTargetRotation == currentSingerTargetRotation) {
                    // Same round: protect a first-timer's first song (partial preference).
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Newsingertargetrotation == currentSingerTargeRotation");
                    }
                    // With a preference factor above 50, a first-timer's first song in the same
                    // round is never displaced by a returning singer.
                    if (KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR > 50
                            && currentPlaylistEntry.getSingerRepeatValue() == 1
                            && !isNewSinger) {
                        // Current entry is a first-time singer's first song and we are not — skip.
                        if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                            rotationDebug("SKIP: current entry is a first-timer's first song; new singer is not a first-timer. Protecting the virgin.");
                        }
                    } else if (re != null
                            && re.getSingerPosition(newPlaylistEntry.singerHash) >= 0
                            && re.getSingerPosition(newPlaylistEntry.singerHash)
                                   < re.getSingerPosition(currentPlaylist.get(i).singerHash)) {
                        // Rotation-order priority: the arriving singer is earlier in the
                        // rotation than the singer at the current slot, so it goes
                        // ahead of it within the same round. The target round of the
                        // new entry is left unchanged.
                        if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                            rotationDebug("ENTER: Rotation order priority: "
                                    + newPlaylistEntry.karaokeSingerName + " is #"
                                    + (re.getSingerPosition(newPlaylistEntry.singerHash) + 1)
                                    + " in the rotation, ahead of "
                                    + currentPlaylistEntry.karaokeSingerName + " at #"
                                    + (re.getSingerPosition(currentPlaylistEntry.singerHash) + 1)
                                    + " (both round " + newSingerTargetRotation + ")");
                        }
                        break;
                    }
                }

            }

            insertAtIndex++;

        }
        // sanity check
        if (insertAtIndex > currentPlaylist.size()) {
            if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                rotationDebug("ERROR! insertIndex exceeded playlist size!! playlist size = " + currentPlaylist.size() + " and insertAtIndex = " + insertAtIndex);
            }
            insertAtIndex = currentPlaylist.size();
        }
        } // end standby-entry check (not standby -> normal prioritising placement)

        if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
            rotationDebug("PLACED: " + newPlaylistEntry.karaokeSingerName + " R" + newPlaylistEntry.targetRotation + " at index " + insertAtIndex + " of " + currentPlaylist.size());
        }
        if(updatePlaylistTimer != null) {
            updatePlaylistTimer.start();
        }
        return insertAtIndex;
    } // end getPlaylistInsertPoint

    /**
     * Enqueue a filler song as a playlist entry at the end of the playlist.
     */
    public void enqueueFillerSong(FillerEntry entry) {
        PlaylistEntry ple = new PlaylistEntry();
        ple.isFiller = true;
        ple.karaokeSingerName = "Filler";
        ple.singerHash = "";
        ple.songTitle = entry.displayName;
        ple.songFileName = entry.isUrl() ? "" : entry.displayName;
        if (entry.isUrl()) {
            ple.songPath = "";
        } else {
            File ef = new File(entry.path);
            ple.songPath = ef.getParent() != null ? ef.getParent() : "";
        }
        // Fillers have no song hash, so the path stands in for one. They are overrides so rotation
        // logic skips them.
        ple.songHash = entry.path; // pseudo-unique identifier for filler entries
        // Fill in the song length where it can be measured.
        if (!entry.isUrl() && mpg != null && mpg.playerEngine != null && mpg.playerEngine.bassPlayer != null) {
            ple.songLength = mpg.playerEngine.bassPlayer.getSongLength(entry.path);
        } else {
            ple.songLength = 0; // URLs or unknown length
        }
        ple.override = true; // fillers don't get rotation treatment
        ple.timeEntered = java.util.Calendar.getInstance();
        try {
            // The timestamp is part of the hash, so the same filler file can be queued more than
            // once with distinct entry hashes.
            ple.entryHash = Hash.SHA1(("filler:" + entry.path + ple.timeEntered));
        } catch (Exception ex) {
            ple.entryHash = "filler-" + System.currentTimeMillis();
        }
        currentPlaylist.add(ple);
        updatePlaylist();
    }

    public void addEntryToPlaylist(int index, PlaylistEntry playlistEntry) {
        // A missing length is looked up in the database first. If it is still unknown, it is set
        // to 0 and scanned in the background.
        if (playlistEntry.songLength <= 0 && dbm != null && playlistEntry.songHash != null) {
            Song dbSong = SongSources.resolveSong(dbm.mdb, playlistEntry.songHash, true);
            if (dbSong != null && dbSong.getSongLength() > 0) {
                playlistEntry.songLength = dbSong.getSongLength();
            } else {
                playlistEntry.songLength = 0;
                scanEntryLengthAsync(playlistEntry);
            }
        }
        currentPlaylist.add(index, playlistEntry);
        updatePlaylist();
        if (mpg != null) mpg.setScrollEntries(getScrollEntries());
    }

    private void scanEntryLengthAsync(PlaylistEntry entry) {
        if (entry == null || entry.songHash == null || fp == null || dbm == null) return;
        Song dbSong = dbm.mdb.getSongByHash(entry.songHash);
        if (dbSong == null) return;
        new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() {
                try {
                    File f = (dbSong.getSongPath() != null && dbSong.getSongFilename() != null)
                            ? new File(dbSong.getSongPath(), dbSong.getSongFilename()) : null;
                    // Waits up to 5000 ms for the file to be released, and retries once after 500
                    // ms when the first read gives no length.
                    if (f != null) SongFileGuard.awaitRelease(f, 5000);
                    int len = fp.getSongLength(dbSong);
                    if (len <= 0 && f != null && f.isFile()) {
                        // Retry once after a short wait.
                        Thread.sleep(500);
                        SongFileGuard.awaitRelease(f, 5000);
                        len = fp.getSongLength(dbSong);
                    }
                    return len;
                } catch (Exception ex) {
                    System.err.println("[Queue] Background scan failed for " + entry.songTitle + ": " + ex.getMessage());
                    return -1;
                }
            }

            @Override
            protected void done() {
                int len;
                try {
                    len = get();
                } catch (Exception ex) {
                    len = -1;
                }
                // done() runs on the Swing thread. A failed scan marks the entry error and stores
                // 0 with the bad flag in the database.
                if (len > 0) {
                    entry.songLength = len;
                    entry.error = false;
                    dbm.mdb.updateSongLength(entry.songHash, len, false);
                    System.out.println("[Queue] Background scan for " + entry.songTitle + ": " + len + "s (cached to DB)");
                } else {
                    entry.songLength = 0;
                    entry.error = true;
                    dbm.mdb.updateSongLength(entry.songHash, 0, true);
                    System.err.println("[Queue] Background scan FAILED for " + entry.songTitle + " — marking bad");
                }
                if (pp != null) pp.update(currentPlaylist);
            }
        }.execute();
    }

    /**
     * Public function to remove all Entries from the playlist for a singer.
     *
     * @param singerHash the singer whose entries are removed
     */
    public void removeAllEntryForSinger(String singerHash) {

        // Iterates backwards so removing entries does not skip the next one.
        for (int i = currentPlaylist.size() - 1; i > -1; i--) {

            if (currentPlaylist.get(i).singerHash.equalsIgnoreCase(singerHash)) {
                // note whether the entry was already played so we know if
                // we have to adjust the rotationEntry or not
                boolean wasPlayed = currentPlaylist.get(i).played;
                currentPlaylist.remove(i);
                // an unplayed entry still counts as entered in the rotation,
                // so take it back out
                if (!wasPlayed && re != null && singerHash != null && !singerHash.isEmpty()) {
                    re.updateRotationEntrySongRemoved(singerHash);

                }
            }
        }
        updatePlaylist();
    }

    /**
     * change all entries with the indicated singerHash with a new name
     *
     */
    public void changeSingerName(String singerHash, String newName) {
        for (int i = currentPlaylist.size() - 1; i > -1; i--) {
            if (currentPlaylist.get(i).singerHash.equalsIgnoreCase(singerHash)) {
                currentPlaylist.get(i).karaokeSingerName = newName;
            }
        }
        updatePlaylist();
    }

    public boolean replaceSong(String playlistEntryHash, Song s) {
        return replaceSong(playlistEntryHash, s, 0, 0, "KJ");
    }

    public boolean replaceSong(String playlistEntryHash, Song s, int pitch, int tempo, String queueType) {
        // loop through the playlist
        // and find the entryHash
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            // don't replace a played song.
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash) && !currentPlaylist.get(i).played) {
                PlaylistEntry ple = currentPlaylist.get(i);
                ple.replaceSong(s);
                ple.error = false; // the replacement gets a fresh chance
                ple.pitchTweak = pitch;
                ple.speedTweak = tempo;
                ple.type = queueType;
                // Scan for the duration if it is not known yet.
                if (ple.songLength <= 0) scanEntryLengthAsync(ple);
                updatePlaylist();
                return true;
            }
        }
        // UNSUCCESSFUL REPLACE, RETURN FALSE
        return false;
    }

    public boolean toggleSongPlayedStatus(String playlistEntryHash) {
        // loop through the playlist
        // and find the entryHash
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash)) {
                PlaylistEntry ple = currentPlaylist.get(i);
                ple.played = !ple.played;
                // Keep the rotation counters in step with the flip.
                if (re != null && ple.singerHash != null && !ple.singerHash.isEmpty()) {
                    // Playing an entry counts a sung song and notes its round. Un-playing only
                    // reverts the sung count.
                    if (ple.played) {
                        re.updateRotationEntrySongsSung(ple.singerHash);
                        re.notePlayedRound(ple.targetRotation,
                                !ple.override && !ple.isStandbyEntry && !ple.isFiller);
                    } else {
                        re.revertRotationEntrySongSung(ple.singerHash);
                    }
                }
                updatePlaylist();
                return true;
            }
        }
        // ENTRY NOT FOUND, RETURN FALSE
        return false;
    }

    public boolean swapQueuedSongs(String entry1Hash, String entry2Hash) {
        int index1 = -1;
        int index2 = -1;
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(entry1Hash)) {
                index1 = i;
            }
            if (currentPlaylist.get(i).entryHash.equals(entry2Hash)) {
                index2 = i;
            }
            if (index1 > -1 && index2 > -1) {
                break;  // found them! stop searching
            }
        }
        if (index1 > -1 && index2 > -1) {
            Song song1 = SongSources.resolveSong(dbm.mdb, currentPlaylist.get(index1).songHash, true);
            Song song2 = SongSources.resolveSong(dbm.mdb, currentPlaylist.get(index2).songHash, true);
            if (song1 == null || song2 == null) {
                return false;  // can't do songs that have been removed
            }
            // wont do songs that have already been played.
            if (currentPlaylist.get(index1).played == false
                    && currentPlaylist.get(index2).played == false) {
                currentPlaylist.get(index1).replaceSong(song2);
                currentPlaylist.get(index2).replaceSong(song1);
                updatePlaylist();
                return true;
            }
        }
        return false;
    }

    public boolean removeQueuedSong(String entryHash) {
        int i = 0;
        boolean matchFound = false;
        String singerHash = null;
        String singerName = null;
        String songTitle = null;

        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(entryHash)) {
                // The singer hash is kept only for an unplayed entry, so removing a played entry
                // leaves the rotation counts unchanged.
                if (currentPlaylist.get(i).played == false) {
                    singerHash = currentPlaylist.get(i).singerHash;
                }
                singerName = currentPlaylist.get(i).karaokeSingerName;
                songTitle = currentPlaylist.get(i).songTitle != null ? currentPlaylist.get(i).songTitle : "";
                currentPlaylist.remove(i);
                matchFound = true;
                break;  // found it! stop searching
            }
        }
        if (matchFound) {
            if (singerHash != null && !singerHash.isEmpty()) {
                re.updateRotationEntrySongRemoved(singerHash);
            }
            if (sessionLogger != null && sessionLogger.isActive() && singerName != null) {
                sessionLogger.logRemove(singerName, singerHash != null ? singerHash : "",
                        songTitle, entryHash);
            }
            updatePlaylist();
            return true;
        }

        return false;
    }

    public String getSongHashFromPlaylistEntryHash(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash) && currentPlaylist.get(i).played == false) {
                return currentPlaylist.get(i).songHash;
            }
        }
        return null;
    }

    public PlaylistEntry checkIfRequestHashExists(String requestHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).requestHash == null || currentPlaylist.get(i).requestHash.length() < 1) continue;
            if (currentPlaylist.get(i).requestHash.equals(requestHash)) {
                return currentPlaylist.get(i);
            }
        }
        return null;
    }

    public String getSingerHash(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash)) {
                return currentPlaylist.get(i).singerHash;
            }
        }
        return null;
    }

    public PlaylistEntry getPlaylistEntryFromHash(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash)) {
                return currentPlaylist.get(i);
            }
        }
        return null;
    }

    public ArrayList<PlaylistEntry> getSingerQueuedSongList(String singerHash) {
        ArrayList<PlaylistEntry> songList = new ArrayList<PlaylistEntry>();
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).singerHash.equals(singerHash) && currentPlaylist.get(i).played == false) {
                songList.add(currentPlaylist.get(i));
            }
        }
        return songList;
    }

    // plays the given file in the main player
    public boolean playSong(File f, int pitch, int tempo, boolean autoPlay) {
        boolean success = false;

        // stop whatever we are doing and play the song
        mpg.externalRequestStopPlay();
        success = mpg.externalRequestSongPlay(f, pitch, tempo);


        // if success == false then play of the selected song failed:
        // mark the corresponding playlist entry as bad, revert it to unplayed
        // with the error flag set, and try the next song.
        if (success == false) {
            // lastEntryIndex was set by getNextSong. The entry is captured before revertLastPlayed
            // resets the index to 0.
            PlaylistEntry failed = currentPlaylist.get(lastEntryIndex);
            fp.markFileBad(failed.songHash);
            revertLastPlayed();

            failed.error = true;
            updatePlaylist();
            checkAutoPlay();
        } else {
            updatePlaylist();
        }
        return success;

    }

    /**
     * Mark the current entry failed by the path the player reports it loaded —
     * verified to be this entry before flagging, so a late failure can never
     * hit the wrong entry.
     */
    public void markSourceSongFailed(String song) {
        // Acts only when the reported path still matches the current entry, so a failure that
        // arrives after the playlist moved on is ignored.
        if (lastEntryIndex < 0 || lastEntryIndex >= currentPlaylist.size()) return;
        PlaylistEntry e = currentPlaylist.get(lastEntryIndex);
        if (song == null || !(song.equals(e.songPath) || song.equals(e.songFileName))) {
            System.err.println("[PlaylistEngine] failed song " + song + " is no longer the current entry; not flagged");
            return;
        }
        revertLastPlayed();
        e.error = true;
        updatePlaylist();
        savePlaylistEngineState();
    }

    /**
     * Backfill a song length that became known after the entry was queued.
     * Only fills missing values; repaints + persists if anything changed.
     */
    public void fillSongLength(String songHash, int seconds) {
        boolean changed = false;
        for (PlaylistEntry e : currentPlaylist) {
            if (songHash.equals(e.songHash) && e.songLength <= 0) {
                e.songLength = seconds;
                changed = true;
            }
        }
        if (changed) {
            updatePlaylist();
            savePlaylistEngineState();
        }
    }

    public void revertLastPlayed() {
        if (this.lastEntryPlayed == null) {
            return;
        }
        if (this.lastEntryIndex < 0 || this.lastEntryIndex >= this.currentPlaylist.size()) {
            return;
        }
        PlaylistEntry entry = this.currentPlaylist.get(this.lastEntryIndex);
        // Reverting only happens when the same object is still at that index and still played.
        // This keeps a shifted playlist or a second revert from un-counting the wrong entry.
        if (entry != this.lastEntryPlayed || !entry.played) {
            // playlist has changed since last play, or already reverted
            return;
        }
        entry.played = false;
        // Un-count it with rotation (the inverse of toggling played off).
        if (this.re != null && entry.singerHash != null && !entry.singerHash.isEmpty()) {
            this.re.revertRotationEntrySongSung(entry.singerHash);
        }
        entry.promotedAt = null;
        System.out.println("[PlaylistEngine] Reverted to unplayed: " + entry.karaokeSingerName + " - " + entry.songTitle + " (index " + this.lastEntryIndex + ")");
        this.lastEntryPlayed = null;
        // The index is reset to 0 rather than -1.
        this.lastEntryIndex = 0;
        updatePlaylist();
        savePlaylistEngineState();
    }

    /**
     * Listener for the updatePlaylist timer. This fires off every second,
     * refreshes the playlist until the pane is ready and updates the times.
     */
    private class updatePlaylistListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (startUp) {
                updatePlaylist();
            }
            updatePlaylistTimes();
        }
    }

    // --- KJ queue locks ---------------------------------------------------
    // Each active lock is a member of an EnumSet, so the same conditions can
    // be queried independently by the insert logic and the bribe engine.
    // isSongEntryQueueLocked() reduces the set to a single integer.

    /** Every condition that can lock a queue entry in place. */
    private enum QueueLock { TIME, DYNAMIC, RELATIVE, OVERRIDE }

    /**
     * The active queue locks on this entry. Standby entries are exempt from
     * all of them.
     *
     * @param ple        the playlist entry
     * @param entryIndex index in currentPlaylist (used by the position locks)
     */
    private EnumSet<QueueLock> queueLocksFor(PlaylistEntry ple, int entryIndex) {
        EnumSet<QueueLock> locks = EnumSet.noneOf(QueueLock.class);
        if (ple.isStandbyEntry) {
            return locks;
        }
        // 1. TIME: waited too long AND it is the singer's next turn
        if (!KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME
                && KaraokeConfigPane.MAX_SINGER_WAIT_TIME > 0) {
            // compared in whole seconds
            long timeSinceEntered = (Calendar.getInstance().getTimeInMillis() / 1000L)
                    - (ple.timeEntered.getTimeInMillis() / 1000L);
            // MAX_SINGER_WAIT_TIME is in minutes. The lock applies only to the singer's first
            // unplayed entry, so a singer's later songs are never locked by waiting time.
            if (timeSinceEntered > (KaraokeConfigPane.MAX_SINGER_WAIT_TIME * 60)
                    && isSingersFirstUnplayedEntry(ple.singerHash, entryIndex)) {
                locks.add(QueueLock.TIME);
            }
        }
        // 2. DYNAMIC: within the first DYN_LOCK_NUM_SONGS entries of a long enough queue
        if (currentPlaylist.size() > KaraokeConfigPane.DYN_LOCK_MIN_QUEUED
                && entryIndex < KaraokeConfigPane.DYN_LOCK_NUM_SONGS) {
            locks.add(QueueLock.DYNAMIC);
        }
        // 3. RELATIVE: inside the relative-position window
        if (KaraokeConfigPane.RELATIVE_LOCK <= 100
                && currentPlaylist.size() > 1
                && ((entryIndex + 1) * 100 / currentPlaylist.size()) <= KaraokeConfigPane.RELATIVE_LOCK) {
            locks.add(QueueLock.RELATIVE);
        }
        // 4. OVERRIDE: pinned by the KJ
        if (ple.override) {
            locks.add(QueueLock.OVERRIDE);
        }
        return locks;
    }

    // Integer form: the highest-precedence active lock, or 0 when unlocked.
    public int isSongEntryQueueLocked(PlaylistEntry ple, int entryIndex) {
        EnumSet<QueueLock> locks = queueLocksFor(ple, entryIndex);
        // The checks run in a fixed order, so TIME wins over DYNAMIC, then RELATIVE, then
        // OVERRIDE. The insert logic depends on this order.
        if (locks.contains(QueueLock.TIME)) return QUEUE_LOCK_TIME;
        if (locks.contains(QueueLock.DYNAMIC)) return QUEUE_LOCK_DYNAMIC;
        if (locks.contains(QueueLock.RELATIVE)) return QUEUE_LOCK_RELATIVE;
        if (locks.contains(QueueLock.OVERRIDE)) return QUEUE_LOCK_OVERRIDE;
        return 0;
    }

    /**
     * New-singer priority override.
     * <p>
     * A new singer ranks ahead of a singer who has already sung when that
     * singer sits in the bottom NEW_SINGER_PREFERENCE_FACTOR% of the rotation
     * order.
     *
     * @param isNewSinger          whether the arriving singer is a first-time singer
     * @param currentRotationEntry the rotation entry at the current playlist position
     * @param currentSingerHash    the singer hash of the current playlist position
     * @param numSingers           the number of singers in the rotation
     */
    private boolean newSingerOutranks(boolean isNewSinger,
            RotationEntry currentRotationEntry, String currentSingerHash, int numSingers) {
        // A new singer outranks an entry only when that entry's singer has already sung and sits
        // in the bottom NEW_SINGER_PREFERENCE_FACTOR percent of the rotation. Example: 11 singers
        // and a factor of 30 give a threshold of (10 * 70) / 100 = 7, so positions 7 to 10 can be
        // passed.
        return isNewSinger
                && currentRotationEntry != null
                && currentRotationEntry.numberOfSongsSung() != 0
                && KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR > 0
                && re != null
                && re.getSingerPosition(currentSingerHash)
                    >= ((numSingers - 1)
                         * (100 - KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR)) / 100;
    }

    /**
     * Is this entry the first unplayed entry for this singer in the playlist list?
     */
    private boolean isSingersFirstUnplayedEntry(String singerHash, int entryIndex) {
        if (singerHash == null) {
            return true;
        }
        for (int i = 0; i < currentPlaylist.size() && i < entryIndex; i++) {
            PlaylistEntry earlier = currentPlaylist.get(i);
            if (!earlier.played && singerHash.equalsIgnoreCase(earlier.singerHash)) {
                return false;
            }
        }
        return true;
    }

    public void updatePlaylist() {
        // startUp turns false on the first update after the pane is registered. From then on the
        // timer only refreshes times.
        if (pp != null && currentPlaylist != null && startUp) {
            startUp = false;
        }
        if (pp != null) {
            pp.update(currentPlaylist);
        }
        savePlaylistEngineState();
        updateWebServerPlaylist();
    }

    /**
     * Start the playlist at its next song, but only if nothing is playing or
     * paused and auto-start on first enqueue is enabled. If the song fails to
     * play, tries again with the next one.
     */
    public boolean checkAutoPlay() {
        // Without a player there is nothing to start. The method always returns true.
        if (mpg == null) return true;

        if (currentPlaylist.size() >= 1 && !mpg.isPlaying()
                && !mpg.isPaused()
                && KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE == true) {
            SongFile sf = getNextSong(-1);
            if (sf != null && !playSong(sf.file, sf.pitch, sf.tempo, true)) {
                // Recursion stops once getNextSong returns null. Every failure marks an entry
                // error, so no entry is tried twice.
                checkAutoPlay(); // flagged bad, move to what's next
            }
        }
        return true;
    }

    /**
     * Refresh the playlist times in the playlist pane.
     */
    private void updatePlaylistTimes() {
        if (pp != null && currentPlaylist != null && !currentPlaylist.isEmpty()) {
            pp.updatePlaylistTimes(currentPlaylist);
        }
    }

    public void overridePlaylistEntryQueueLocation(int oldIndex, int newIndex) {
        // get the oldIndex entry
        // make sure it is not played
        // move it to where it needs to go
        if (oldIndex < 0 || oldIndex >= currentPlaylist.size()) {
            return;
        }
        if (newIndex < 0 || newIndex >= currentPlaylist.size()) {
            return;
        } // end if
        PlaylistEntry ple = currentPlaylist.get(oldIndex);
        // can't move already played songs
        if (ple.played == true) {
            return;
        }
        // can't move to an already played entry
        if (currentPlaylist.get(newIndex).played == true) {
            return;
        }
        //remove the entry
        currentPlaylist.remove(oldIndex);
        int targetIndex = newIndex;
        // set to override and locked.
        ple.override = true;
        ple.locked = true;
        // A KJ move makes it a regular (non-standby) entry.
        ple.isStandbyEntry = false;
        currentPlaylist.add(targetIndex, ple);
        if (sessionLogger != null && sessionLogger.isActive()) {
            sessionLogger.logMove(oldIndex, targetIndex, ple.karaokeSingerName,
                    ple.songTitle != null ? ple.songTitle : "");
        }
        savePlaylistEngineState();
        updatePlaylist();
    }

    /**
     * Clears the current playlist completely.
     */
    public void clearCurrentPlaylist() {
        currentPlaylist.clear();
        updatePlaylist();
        savePlaylistEngineState();
    }

    /**
     * Public function to save the current playlist state.
     */
    public void savePlaylistEngineState() {
        PlaylistEngineState pes = new PlaylistEngineState();
        // Fillers are played but not persisted.
        List<PlaylistEntry> saveList = new ArrayList<PlaylistEntry>();
        for (PlaylistEntry e : currentPlaylist) {
            // Fillers are never saved to disk, so they are gone after a restart.
            if (!e.isFiller) saveList.add(e);
        }
        // State list is intended to be a copy.
        pes.currentPlaylist = new ArrayList<PlaylistEntry>(saveList);
        pes.sessionClosed = sessionClosed;
        // now write it to xml.
        XMLParser.writePlaylistEngineState(pes);
    }

    /**
     * Public function to load the saved playlist state.
     */
    private void loadPlaylistEngineState() {
        PlaylistEngineState pes = XMLParser.loadPlaylistEngineState();
        if (pes == null) {
            return;
        }
        // set
        currentPlaylist = new CopyOnWriteArrayList<PlaylistEntry>(pes.currentPlaylist);
        sessionClosed = pes.sessionClosed;
        // Error flags from the previous run are cleared; the entries are
        // checked again when actually played.
        for (PlaylistEntry e : currentPlaylist) {
            // Errors from a previous run are cleared so those entries are tried again.
            if (e.error) {
                e.error = false;
            }
        }

    }

    /**
     * Getter for current playlist
     */
    public List<PlaylistEntry> getCurrentPlaylist() {
        return currentPlaylist;
    } // end getCurrentPlaylist

    /**
     * Returns current playlist size - skipping previously played entries
     */
    public int getPlaylistSize() {
        int size = 0;
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (!currentPlaylist.get(i).played) {
                size++;
            }
        }
        return size;
    } // end getPlaylistSize

    public void dequeueTopSong() {

        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).played == false) {
                currentPlaylist.get(i).played = true;
                if (sessionLogger != null && sessionLogger.isActive()) {
                    sessionLogger.logDequeue(currentPlaylist.get(i).karaokeSingerName,
                            currentPlaylist.get(i).singerHash,
                            currentPlaylist.get(i).songTitle != null ? currentPlaylist.get(i).songTitle : "");
                }
                if (re != null) {
                    PlaylistEntry played = currentPlaylist.get(i);
                    re.updateRotationEntrySongsSung(played.singerHash);
                    // Only regular rotation entries count towards the round;
                    // overrides, standbys and fillers do not.
                    re.notePlayedRound(played.targetRotation,
                            !played.override && !played.isStandbyEntry && !played.isFiller);
                }
                updatePlaylist();
                break;
            }
        }

    }

    /**
     * Number of unplayed songs currently queued for one singer.
     */
    public int getSongsInQueueForSinger(String singerHash) {
        if (singerHash == null) return 0;
        int count = 0;
        for (PlaylistEntry e : currentPlaylist) {
            if (!e.played && singerHash.equalsIgnoreCase(e.singerHash)) count++;
        }
        return count;
    }

    /**
     * Manual reorder: take the entry out and place it at the target index,
     * then refresh and persist. Out-of-range indexes are ignored.
     */
    public void moveEntry(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= currentPlaylist.size()) return;
        if (toIndex < 0 || toIndex >= currentPlaylist.size()) return;
        // remove-then-add with the same index would be a no-op anyway.
        if (fromIndex == toIndex) return;

        PlaylistEntry entry = currentPlaylist.remove(fromIndex);

        currentPlaylist.add(toIndex, entry);
        updatePlaylist();
    }

    // ---- BRIBE ---- //

    /**
     * What protects an entry from being bribed past. An entry can carry any
     * combination, so this is used as a class set. Every active class must
     * allow the displacement for it to be legal; the protection multiplier is
     * the strictest of the set.
     */
    public enum BribeProtection {
        /** Nothing holds this entry. Always allowed, base rate. */
        NONE,
        /** Already played — immovable entirely. */
        PLAYED,
        /** The KJ pinned it in place. */
        KJ_PIN,
        /** Someone already paid to be here (sniping). */
        BRIBE_PIN,
        /** Singer has waited longer than the max wait time. */
        WAIT_TIME,
        /** Inside the dynamic / relative position lock window. */
        POS_LOCK
    }

    /**
     * The full bribe class of an entry: what holds it, and whether / at what
     * multiplier it may be displaced.
     */
    public static final class BribeClass {
        public final EnumSet<BribeProtection> classes;
        public final boolean allowed;
        public final int multiplier;
        /** Reason text shown when the jump is blocked; null when allowed. */
        public final String reason;

        BribeClass(EnumSet<BribeProtection> classes, boolean allowed, int multiplier, String reason) {
            this.classes = classes;
            this.allowed = allowed;
            this.multiplier = multiplier;
            this.reason = reason;
        }

        /** True when the entry carries any protection beyond base rate. */
        public boolean isProtected() {
            return !classes.isEmpty() && !(classes.size() == 1 && classes.contains(BribeProtection.NONE));
        }
    }

    /**
     * Classify an entry for bribing. Combines the queue locks with override and
     * played state into one EnumSet: allowed is the AND of every active class,
     * multiplier is their MAX.
     *
     * @param e     the playlist entry
     * @param index the entry's current index (drives the position-lock math)
     * @return the class set, allowed flag, multiplier and block reason
     */
    public BribeClass classifyForBribe(PlaylistEntry e, int index) {
        EnumSet<BribeProtection> cls = EnumSet.noneOf(BribeProtection.class);
        if (e.played) {
            cls.add(BribeProtection.PLAYED);
            // Terminal — no allow/mult settings can ever open it.
            return new BribeClass(cls, false, 100, "Already played");
        }
        // A locked or overridden entry with a bribe value above zero is a sniped slot. Without a
        // bribe it is a KJ pin.
        if (e.override || e.locked) {
            cls.add(e.bribeValue > 0 ? BribeProtection.BRIBE_PIN : BribeProtection.KJ_PIN);
        }
        EnumSet<QueueLock> locks = queueLocksFor(e, index);
        if (locks.contains(QueueLock.TIME)) {
            cls.add(BribeProtection.WAIT_TIME);
        }
        if (locks.contains(QueueLock.DYNAMIC) || locks.contains(QueueLock.RELATIVE)) {
            cls.add(BribeProtection.POS_LOCK);
        }
        if (cls.isEmpty()) {
            cls.add(BribeProtection.NONE);
            return new BribeClass(cls, true, 100, null);
        }
        boolean allowed = true;
        int mult = 100;
        String reason = null;
        // allowed is the AND over every class and the multiplier is the largest one. The reason is
        // taken from the first disallowing class in enum order.
        for (BribeProtection p : cls) {
            boolean classAllowed;
            int classMult;
            String message;
            switch (p) {
                case KJ_PIN:
                    classAllowed = BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN;
                    classMult = BribeConfigPane.BRIBE_MULT_KJ_PIN;
                    message = "The KJ locked this song in place";
                    break;
                case BRIBE_PIN:
                    classAllowed = BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE;
                    classMult = BribeConfigPane.BRIBE_MULT_SNIPE;
                    message = "Already paid to be here";
                    break;
                case WAIT_TIME:
                    classAllowed = BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME;
                    classMult = BribeConfigPane.BRIBE_MULT_WAIT_TIME;
                    message = "Has waited too long to be skipped";
                    break;
                case POS_LOCK:
                    classAllowed = BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK;
                    classMult = BribeConfigPane.BRIBE_MULT_POS_LOCK;
                    message = "Too close to the top of the queue";
                    break;
                default:
                    continue;
            }
            if (!classAllowed && reason == null) {
                reason = message;
            }
            // The starting multiplier is 100, so a class multiplier below 100 can never reduce the
            // price.
            allowed &= classAllowed;
            if (classMult > mult) {
                mult = classMult;
            }
        }
        return new BribeClass(cls, allowed, mult, allowed ? null : reason);
    }

    /**
     * Bribing needs MIN_SINGERS_TO_BRIBE distinct singers with unplayed songs
     * in the queue. Returns the user-facing reason while closed, null once
     * open (or when the requirement is disabled).
     */
    public String bribingUnavailableReason() {
        int min = BribeConfigPane.MIN_SINGERS_TO_BRIBE;
        // A minimum of 1 or less turns the singer-count requirement off.
        if (min <= 1) return null;  // 1 or less disables the requirement
        java.util.Set<String> singers = new java.util.HashSet<String>();
        for (PlaylistEntry e : currentPlaylist) {
            if (e.played || e.isFiller) continue;
            if (e.singerHash == null || e.singerHash.isEmpty()) continue;
            // Singers are counted case-insensitively.
            singers.add(e.singerHash.toLowerCase());
        }
        if (singers.size() < min) {
            return "Bribing opens once " + min + " singers are in the queue";
        }
        return null;
    }

    /**
     * The first index a bribe may target. Index 0 is excluded while the
     * current song has less than MIN_TIME_TO_BUMP_HIGHEST seconds left, and
     * when HIGHEST_BRIBE_SLOT is set the floor moves down to the index of the
     * HIGHEST_BRIBE_SLOT-th unplayed entry.
     *
     * @return lowest purchasable queue index (0 = anywhere, incl. the top)
     */
    private int highestBribeableIndex() {
        int floor = 0;
        if (mpg != null && mpg.isPlaying()) {
            // getCurrentSongPlayingPosition returns the player's time left.
            int timeleft = getCurrentSongPlayingPosition();
            if (timeleft < BribeConfigPane.MIN_TIME_TO_BUMP_HIGHEST) {
                floor = 1; // current track is nearly done — never buy past it
            }
        }
        int cap = BribeConfigPane.HIGHEST_BRIBE_SLOT;
        if (cap > 0) {
            int unplayed = 0;
            for (int i = 0; i < currentPlaylist.size(); i++) {
                if (currentPlaylist.get(i).played) continue;
                // Counts only unplayed entries. Example: a cap of 3 with entries [played, a, b, c]
                // stops at c, index 3, which becomes the floor.
                if (++unplayed >= cap) {
                    if (i > floor) {
                        floor = i;
                    }
                    break;
                }
            }
        }
        return floor;
    }

    /**
     * Build the bribe table for an entry.
     *
     * Walks the unplayed entries from the bottom of the queue up to the
     * highest bribeable index. Entries at or below the bribing entry cost
     * nothing; each entry above it adds one cost step (raised by the round
     * difference and by the entry's protection multiplier) to the running
     * cost. Once a protected entry, or too few singers, blocks the jump, every
     * row above is marked unavailable with that reason.
     */
    public ArrayList<BribeTableEntry> getBribeCostTable(String entryHash) {
        ArrayList<BribeTableEntry> bribeTable = new ArrayList<BribeTableEntry>();

        int entryPos = -1;
        int entryRound = -1;
        int entryIndex = -1;
        PlaylistEntry ple = null;
        // nothing above this index can be bought
        int highestEntry = highestBribeableIndex();

        // First find the entry position for this entry
        for (int i = highestEntry; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).played == false) {
                if (currentPlaylist.get(i).entryHash.equals(entryHash)) {
                    entryPos = i;
                    ple = currentPlaylist.get(i);
                    break;  // found it! stop searching
                }
            }
        }

        if (entryPos <= -1) {
            return null;
        }

        int cost = 0;
        int roundDifference = 0;
        // Once a blocking entry is passed, every destination above it is blocked.
        boolean blocked = false;
        String blockedReason = null;
        // Queue-level requirement: enough singers waiting.
        String tooFewSingers = bribingUnavailableReason();
        // Walks bottom-up so cost builds up from the bribing entry toward the top. The condition
        // (i+1) >= (highestEntry+1) is the same as i >= highestEntry.
        for (int i = currentPlaylist.size() - 1; (i + 1) >= (highestEntry + 1); i--) {
            if (currentPlaylist.get(i).played == false) {
                PlaylistEntry cur = currentPlaylist.get(i);
                BribeTableEntry bte = new BribeTableEntry();

                // entries at or below the bribing entry cost nothing
                if (i >= entryPos) {
                    bte.costToSkip = 0;
                    bte.costToSkipCents = 0;
                    bte.available = true;
                } else {
                    // protection check for the entry being jumped
                    BribeClass cls = classifyForBribe(cur, i);
                    // The first blocking entry fixes the reason. Every row above it stays blocked
                    // even if those entries would allow the jump.
                    if (!cls.allowed && blocked == false) {
                        blocked = true;
                        blockedReason = cls.reason;
                    }
                    // the destination stays listed, only the buy is closed
                    if (tooFewSingers != null && blocked == false) {
                        blocked = true;
                        blockedReason = tooFewSingers;
                    }
                    // track the largest round difference seen so far
                    if ((ple.originalRotation - cur.targetRotation) > roundDifference) {
                        roundDifference = ple.originalRotation - cur.targetRotation;
                    }
                    // Integer math, multiplying before dividing. Example: COST_PER_SKIP 100,
                    // ROUND_MULTIPLIER 150 and a difference of 2 give 100 * 150 / 100 * 3 = 450,
                    // then a protection multiplier of 200 makes 900.
                    int step = roundDifference < 1
                            ? BribeConfigPane.COST_PER_SKIP
                            : BribeConfigPane.COST_PER_SKIP
                                    * BribeConfigPane.ROUND_MULTIPLIER / 100
                                    * (roundDifference + 1);
                    // the protection multiplier of the jumped entry scales its step
                    step = step * cls.multiplier / 100;
                    cost += step;
                    // Cost is kept in cents, with a floor at MIN_BRIBE_COST. costToSkip is the
                    // whole-unit value, truncated.
                    bte.costToSkipCents = Math.max(cost, BribeConfigPane.MIN_BRIBE_COST);
                    bte.costToSkip = bte.costToSkipCents / 100;
                    bte.available = !blocked;
                    bte.reason = blocked ? blockedReason : null;
                }

                // the rest of the entry fields
                bte.bribeValue = cur.bribeValue;
                bte.karaokeSingerName = cur.karaokeSingerName;
                bte.locked = cur.locked;
                bte.override = cur.override;
                bte.round = cur.targetRotation;
                bte.roundIndex = cur.targetRotationIndex;
                bte.songTitle = cur.songTitle;
                bte.entryHash = cur.entryHash;
                bte.roundDifference = "" + roundDifference;
                bte.newsinger = (cur.singerRepeatValue == 1);

                bribeTable.add(bte);
            }
        }

        // restore top-down order and number the rows
        Collections.reverse(bribeTable);
        for (int i = 0; i < bribeTable.size(); i++) {
            bribeTable.get(i).index = i + 1;
        }
        return bribeTable;
    }

    public Msg applyBribeMove(String entryHash, String skipHash, int costCents) {
        Msg msg = new Msg();
        msg.status = true; // assume success
        // Move the entry into the skipped entry's position:
        //   1) Find the entry that is being bribed and the entry to be bumped
        //   2) Make sure neither is played
        //   3) Re-check the bribe rules against the live queue
        //   4) Remove the bribed entry and insert it at the bumped entry's index
        //   5) Save and redraw the queue list.

        int entryIndex = -1;
        int skipIndex = -1;

        for (int i = 0; i < currentPlaylist.size(); i++) {
            String h = currentPlaylist.get(i).entryHash;
            if ((h.equals(entryHash)))
                entryIndex = i;
            else if  ((h.equals(skipHash)))
                skipIndex = i;
        }

        if ((entryIndex < 0) || (skipIndex < 0)) {
            msg.status = false;
            msg.message = "Error! Playlist has been modified, could not process the bribe move.";
            return msg;
        }

        PlaylistEntry entry = currentPlaylist.get(entryIndex);
        PlaylistEntry skip = currentPlaylist.get(skipIndex);

        if (entry.played || skip.played) {
            msg.status = false;
            msg.message = "ERROR! Either your song or the skip target has already been played. Bribe request aborted.";
            return msg;
        }

        // Only jumps TOWARD the top are legal.
        if (skipIndex >= entryIndex) {
            msg.status = false;
            msg.message = "ERROR! Bribe target is not ahead of your song. Bribe request aborted.";
            return msg;
        }

        // Re-check the singer-count requirement against the live queue.
        String unavailable = bribingUnavailableReason();
        if (unavailable != null) {
            msg.status = false;
            msg.message = "ERROR! " + unavailable + ".";
            return msg;
        }

        if (skipIndex < highestBribeableIndex()) {
            msg.status = false;
            msg.message = "ERROR! That spot is too close to the top of the queue to be bought.";
            return msg;
        }

        // Every unplayed entry the jump would pass must allow being displaced,
        // checked against the live queue state.
        for (int i = skipIndex; i < entryIndex; i++) {
            PlaylistEntry e = currentPlaylist.get(i);
            if (e.played) continue;
            BribeClass cls = classifyForBribe(e, i);
            if (!cls.allowed) {
                msg.status = false;
                msg.message = "ERROR! That jump would displace a protected entry ("
                        + cls.reason + "). Pick a lower spot.";
                return msg;
            }
        }

        // Remove the bribed entry and put it into the skipped entry's position.
        currentPlaylist.remove(entryIndex);
        entry.bribeValue = costCents;
        entry.locked = true;
        entry.override = true;
        // A bribed entry is a regular (non-standby) entry.
        entry.isStandbyEntry = false;
        // skipIndex is unchanged by the removal since the entry was below it.
        currentPlaylist.add(skipIndex, entry);
        // Take the round of the song it was placed in front of.
        entry.targetRotation = currentPlaylist.get(skipIndex + 1).targetRotation;

        savePlaylistEngineState();
        updatePlaylist();
        msg.message = "Song bribe request was processed successfully";
        return msg;
    }

    public Msg processBribeRequest(String cost, String singerHash, String entryHash, String skipHash) {

        // first check to make sure the request still matches the current playlist.
        Msg msg = new Msg();
        msg.status = true;
        PlaylistEntry entry;
        PlaylistEntry skip;
        int currentCost = -999;
        // check for null singer
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);

        entry = getPlaylistEntryFromHash(entryHash);
        skip = getPlaylistEntryFromHash(skipHash);

        if (sdbe == null || entry == null || skip == null) {
            msg.status = false;
            msg.message = "ERROR! Playlist has been modified and bribe cannot be processed. Try again.";
        }

        // need to make sure the singer submitting the request owns the entry
        if (msg.status) {
            if (!sdbe.singerHash.equals(entry.singerHash)) {
                msg.status = false;
                msg.message = "ERROR! Singer does not match playlist entry, cannot process bribe request. Try again.";
            } // need to make sure that both entries are unplayed
            else if (entry.played || skip.played) {
                msg.status = false;
                msg.message = "ERROR! Either your song or the skip skip have already been played. Bribe request aborted.";
            }
        }

        if (msg.status) {
            ArrayList<BribeTableEntry> bribeTable = getBribeCostTable(entryHash);
            BribeTableEntry row = null;
            if (bribeTable != null) {
                for (int i = 0; i < bribeTable.size(); i++) {
                    if (bribeTable.get(i).entryHash.equals(skipHash)) {
                        // The submitted cost must match the current price in cents exactly. A
                        // missing row leaves -999, which is always rejected.
                        row = bribeTable.get(i);
                        currentCost = row.costToSkipCents;
                        break;
                    }
                }
            }
            // A blocked jump is refused with the table's own reason; otherwise
            // the submitted cost must match the current price.
            if (row != null && !row.available) {
                msg.status = false;
                msg.message = "ERROR! That jump is not allowed: " + row.reason + ".";
            } else if (currentCost != safeParseInt(cost) || currentCost <= -1) {
                msg.status = false;
                msg.message = "ERROR! Playlist has been updated, please try your bribe request again.";
            }
        }

        // check the singer has enough credits
        if (msg.status) {
            // Credits are compared in the same cents used by the table.
            if (sdbe.creditBalance < currentCost) {
                msg.status = false;
                msg.message = "ERROR! Playlist has been updated, you don't have enough credits for this jump!";
            }
        }

        // now apply the move
        if (msg.status == true) {
            // applyBribeMove checks played state, direction, singer count and protections again on
            // the live queue.
            msg = applyBribeMove(entry.entryHash, skip.entryHash, safeParseInt(cost));
        }

        // update credits/re/accounting
        if (msg.status == true) {
            msg.message = "Song bribe request was processed successfully";
            if (safeParseInt(cost) > 0) {
                // Credits are charged only after applyBribeMove succeeds. A zero cost charges
                // nothing.
                dbm.sdb.updateBribeCredits(entry.singerHash, safeParseInt(cost));
                re.updateRotationEntryBribeCredits(singerHash, safeParseInt(cost));
                Main.accounting.addTotalBribeCredits(safeParseInt(cost));
            }
        }
        //  update playlist graphics
        if (pp != null) {
            pp.update(currentPlaylist);
        }

        return msg;
    }

    /**
     * Estimates how many more songs can be queued before closing time,
     * assuming 240 seconds per song.
     */
    public int songQueuesLeft() {
        int totalTimeLeft = 0;
        int songsLeft = 0;
        // create a Date object represents the current date
        Date date = new Date();
        // formatter for the time of day
        Format formatter = new SimpleDateFormat("HH:mm:ss");
        // Format the date time
        String s = formatter.format(date);
        // create an array that divides up the time
        String patternStr = "\\:";
        String[] fields = s.split(patternStr);
        // figure out the current number of seconds into the current day
        // time is given to us as hh:mm:ss so the multiplication makes sure
        // that we end up with the number of seconds we are into the day.
        int currentTime = ((Integer.parseInt(fields[0]) * 3600) + (Integer.parseInt(fields[1]) * 60) + Integer.parseInt(fields[2]));
        // Note: closing time value is in minutes since midnight.
        // we have to multiply it by 60 to get it into seconds.
        int closingTime = KaraokeConfigPane.CLOSING_TIME * 60;
        // if the session has not been closed
        if (!sessionClosed) {
            // more than 30 seconds past the closing time: closing time is taken to be tomorrow
            if (currentTime > (closingTime + 30)) {
                // the time left is the number of seconds left today
                // plus the closing time tomorrow
                totalTimeLeft = ((86400 - currentTime) + closingTime);
            } else if (currentTime > closingTime) {
                // session closed!
                sessionClosed = true;
                totalTimeLeft = 0;
            } else if (currentTime < closingTime) {
                // time left is the difference between the
                // current time and the close time.
                totalTimeLeft = (closingTime - currentTime);
            } else {
                totalTimeLeft = 0;
            }
        } else {
            // session already closed
            if (sessionClosed) {
                totalTimeLeft = 0;
            }
        }
        // now figure out the number of songs that fit in the remaining time.
        songsLeft = (totalTimeLeft - pp.totalSongQueuedTime) / 240;
        if (songsLeft <= 0) {
            songsLeft = 0;
        }
        return songsLeft;
    }

    /**
     * Given an index find the song at specified index. if index <= -1 then we
     * find the next one that is cued up: the first song that is not marked
     * played or error. If index is >= 0 then it takes whatever is at the
     * indexed song. Songs that can not be read are flagged error and the next
     * one is tried.
     *
     * @param index
     * @return
     */
    public SongFile getNextSong(int index) {
        // Staging is wrapped in a StagingActivity scope that is always closed, even when staging
        // throws.
        try (StagingActivity.Scope staging = StagingActivity.enter()) {
            return stageNextSong(index);
        }
    }

    private SongFile stageNextSong(int index) {

        boolean match = false;
        boolean endOfPlaylist = false;
        SongFile sf = null;
        String songHash = null;
        File f = null;
        while (match == false) {
            int i = 0;
            String songFilename = null;
            boolean isFiller = false;
            // An index of -1 or below means auto-select the first entry that is neither played nor
            // in error.
            if (index <= -1) {
                for (i = 0; i < currentPlaylist.size(); i++) {
                    // don't play a played song or a song flagged error.
                    if (currentPlaylist.get(i).played == false && currentPlaylist.get(i).error == false) {
                        break;  // found it! stop searching
                    }
                }
                index = i;
                // If unplayed songs had to be skipped (failed entries), pull the
                // next playable song up above them. Played songs stay where they are.
                int firstSkipped = -1;
                // Any unplayed entry above the chosen one must be a failed entry. The playable
                // song is moved above those failed entries so failures sink.
                for (int k = 0; k < i; k++) {
                    if (!currentPlaylist.get(k).played) { firstSkipped = k; break; }
                }
                if (firstSkipped >= 0 && i < currentPlaylist.size()) {
                    PlaylistEntry starting = currentPlaylist.remove(i);
                    currentPlaylist.add(firstSkipped, starting);
                    System.out.println("[PlaylistEngine] " + starting.karaokeSingerName + " - " + starting.songTitle
                            + " moved above " + (i - firstSkipped) + " failed entr" + ((i - firstSkipped) == 1 ? "y" : "ies"));
                    index = firstSkipped;
                }
            }
            // i equals the size when nothing is playable, or when the auto-select loop ran off the
            // end.
            if (i >= currentPlaylist.size()) {
                // no songs to play
                sf = null; // just to make it clear
                endOfPlaylist = true;
                break;
            } else // there is something to play.
            {
                sf = new SongFile();
                Unzip unzip = new Unzip(null, null, false, false);
                // The extract and decrypt folders are emptied before each song so earlier
                // extractions never get picked up.
                unzip.cleanUp(Main.appFile("data/queue").getAbsolutePath());
                // clear out the temporary tcx folder
                rmdir(Main.appFile("data/tcxtmp"));
                Main.appFile("data/tcxtmp");
                //  select the file in question and set it as the thing to play next
                String songPath = currentPlaylist.get(index).songPath;
                songFilename = currentPlaylist.get(index).songFileName;
                songHash = currentPlaylist.get(index).songHash;
                /*
                 * TCX files are encrypted zips: decrypt, unzip and point at the
                 * extracted audio file. Other types are set up by extension.
                 */
                boolean tcx = false;
                isFiller = currentPlaylist.get(index).isFiller;
                // A filler with no file name is a URL filler. It is marked played and handed off,
                // and the loop tries the next entry.
                if (isFiller && (songFilename == null || songFilename.isEmpty())) {
                    // URL filler: mark played and hand the URL to the filler player.
                    currentPlaylist.get(index).played = true;
                    if (currentPlaylist.get(index).songHash != null
                            && currentPlaylist.get(index).songHash.startsWith("http")
                            && Main.fillerPlayer != null && Main.fillerPlayer.isEnabled()) {
                        String url = currentPlaylist.get(index).songHash;
                        FillerEntry urlEntry = new FillerEntry(url, FillerEntry.Type.URL);
                        SwingUtilities.invokeLater(() -> Main.fillerPlayer.playEntry(urlEntry));
                    }
                    match = false;
                    index = -1;
                    updatePlaylist();
                } else if (SongSources.isSourceSong(songFilename)) {
                    // Source song: the file name itself is the location to play.
                    match = true;
                    f = new File(songFilename);
                } else if (songFilename.toLowerCase().endsWith(".tcx")) {
                    tcx = true;
                    File fd = Main.appFile("data/tcxtmp");
                    fd.mkdirs();
                    ZipCipherExample zc = new ZipCipherExample();
                    // The tcx is decrypted to a zip with the same base name in tcxtmp, then
                    // unzipped into data/queue/<songHash>.
                    String outputFilename = songFilename.substring(0, songFilename.lastIndexOf('.')) + ".zip";
                    try {
                        zc.decryptFile(KaraokeConfigPane.CIPHERKEY, songPath + "/" + songFilename, fd.toString() + "/" + outputFilename);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    ZipMessage zm = new ZipMessage();
                    // now unzip the decrypted zip
                    unzip = new Unzip(fd.toString() + "/" + outputFilename, Main.appFile("data/queue/" + songHash).getAbsolutePath(), false, false);
                    zm = unzip.getZipMessage();
                    //set f to be a file that actually has an MP3

                    f = new File(zm.getUnzipToFolder() + "/" + zm.getMP3Name());
                    rmdir(Main.appFile("data/tcxtmp"));
                    match = true;
                } else // otherwise pick the file by extension; unknown types
                // are tagged error and the next file is tried.
                 if (songFilename.toLowerCase().endsWith(".zip")) {
                        ZipMessage zm = new ZipMessage();
                        // Waits up to 5000 ms for the file to be released before unzipping.
                        SongFileGuard.awaitRelease(new File(songPath, songFilename), 5000);
                        unzip = new Unzip(songPath + "/" + songFilename, Main.appFile("data/queue/" + songHash).getAbsolutePath(), false, false);
                        zm = unzip.getZipMessage();
                        //set f to be a file that actually has an MP3

                        f = new File(zm.getUnzipToFolder() + "/" + zm.getMP3Name());
                        match = true;
                    } else if (songFilename.toLowerCase().endsWith(".mp3") || songFilename.toLowerCase().endsWith(".wav") || songFilename.toLowerCase().endsWith(".ogg")) {
                        // A plain audio file — play the file itself.
                        match = true;
                        f = new File(songPath + "/" + songFilename);
                    } else if (songFilename.toLowerCase().endsWith(".mp4") || songFilename.toLowerCase().endsWith(".avi")
                            || songFilename.toLowerCase().endsWith(".mkv") || songFilename.toLowerCase().endsWith(".wmv")
                            || songFilename.toLowerCase().endsWith(".webm") || songFilename.toLowerCase().endsWith(".mov")) {
                        // Video karaoke file — played directly, no sidecar.
                        match = true;
                        f = new File(songPath + "/" + songFilename);
                    } else if (PluginLoader.isPluginSourceExtension(new File(songFilename))) {
                        // Plugin-source file; the check below verifies the file exists.
                        match = true;
                        f = new File(songPath + "/" + songFilename);
                    } else {    // unreadable file
                        match = false;
                        if (index >= 0 && index < currentPlaylist.size()) {
                            currentPlaylist.get(index).error = true;
                        }
                        if (fp!=null)
                            fp.markFileBad(songHash);
                        updatePlaylist();
                        index = -1;
                    }

            }

            /*
             * lastly we have to check to make sure that the CDG and mp3
             * portions of the file actually exist. If they don't exist then we
             * can eliminate this file and move onto the next one
             */
            // Video karaoke has no .cdg sidecar — exempt from this check.
            boolean isVideoKaraoke = songFilename != null &&
                (songFilename.toLowerCase().endsWith(".mp4") || songFilename.toLowerCase().endsWith(".avi") ||
                 songFilename.toLowerCase().endsWith(".mkv") || songFilename.toLowerCase().endsWith(".wmv") ||
                 songFilename.toLowerCase().endsWith(".webm") || songFilename.toLowerCase().endsWith(".mov"));

            // Plugin-source files have no .cdg sidecar either — exempt.
            boolean isPluginSource = songFilename != null &&
                    PluginLoader.isPluginSourceExtension(new File(songFilename));

            // Source songs have no local file with a cdg sidecar — exempt.
            boolean isSourceSong = SongSources.isSourceSong(songFilename);

            // Audio needs a matching .cdg. The sidecar name swaps the last 4 characters, so this
            // assumes a 3-letter extension.
            if (match && !isFiller && !isVideoKaraoke && !isPluginSource && !isSourceSong) {
                System.out.println("Song file name = " + f);
                System.out.println("CDG check = " + f.toString().substring(0, f.toString().length() - 4) + ".cdg");
                File songfile = new File(f.toString());
                File cdgfile = new File(f.toString().substring(0, f.toString().length() - 4) + ".cdg");
                if (songfile.exists() == false || cdgfile.exists() == false) {
                    System.out.println("File is missing! Either CDG or MP3/WAV/OGG couldn ot be found!");
                    if (index >= 0 && index < currentPlaylist.size()) {
                        currentPlaylist.get(index).error = true;
                    }
                    fp.markFileBad(songHash);
                    match = false;
                    index = -1;
                    updatePlaylist();
                }
            }
            // Filler files just need to exist on disk.
            if (match && isFiller && f != null && !f.exists()) {
                System.out.println("Filler file missing: " + f);
                if (index >= 0 && index < currentPlaylist.size()) {
                    currentPlaylist.get(index).error = true;
                }
                match = false;
                index = -1;
                updatePlaylist();
            }
            // Video karaoke files just need to exist on disk.
            if (match && isVideoKaraoke && f != null && !f.exists()) {
                System.out.println("Video karaoke file missing: " + f);
                if (index >= 0 && index < currentPlaylist.size()) {
                    currentPlaylist.get(index).error = true;
                }
                match = false;
                index = -1;
                updatePlaylist();
            }
            // Plugin-source files just need to exist on disk.
            if (match && isPluginSource && f != null && !f.exists()) {
                System.out.println("Plugin-source file missing: " + f);
                if (index >= 0 && index < currentPlaylist.size()) {
                    currentPlaylist.get(index).error = true;
                }
                match = false;
                index = -1;
                updatePlaylist();
            }
            if(match) {
                break;
            }
        }
        // end of trying to test file
        // we came here with a match - we should have the correct file to play in the sf object

        if (sf != null && match && !endOfPlaylist) {
            sf.file = f;
            sf.tempo = currentPlaylist.get(index).speedTweak;
            sf.pitch = currentPlaylist.get(index).pitchTweak;
            if (dbm != null) {
                // increment times played
                dbm.mdb.updateSongPlayedStats(songHash, 1);
            }

            // update times sung for rotation entry
            if (currentPlaylist.get(index).played == false) {
                re.updateRotationEntrySongsSung(currentPlaylist.get(index).singerHash);
                if (sessionLogger != null && sessionLogger.isActive()) {
                    sessionLogger.logDequeue(currentPlaylist.get(index).karaokeSingerName,
                            currentPlaylist.get(index).singerHash,
                            currentPlaylist.get(index).songTitle != null
                                    ? currentPlaylist.get(index).songTitle : "");
                }
            }

            // set the current entry to played status true
            // so it won't be played again.
            currentPlaylist.get(index).played = true;

            // Only regular rotation entries count towards the round;
            // overrides, standbys and fillers do not.
            {
                PlaylistEntry played = currentPlaylist.get(index);
                re.notePlayedRound(played.targetRotation,
                        !played.override && !played.isStandbyEntry && !played.isFiller);
            }

            // update the playlist pane
            if (pp != null) {
                pp.update(currentPlaylist);
            }

            savePlaylistEngineState();

            // set the last entry by ref
            this.lastEntryPlayed = currentPlaylist.get(index);
            // and set the last entry by index
            this.lastEntryIndex = index;

            return sf;

        } else {
            updatePlaylist();
            return null;
        }
    }

    /**
     * Returns the index of the entry currently playing, or -1.
     *
     * @return
     */
    public int getCurrentSongPlaying() {
        if (lastEntryPlayed == null) {
            return -1;
        }
        if (mpg.isPlaying() == false) {
            return -1;
        } else {
            return lastEntryIndex;
        }
    }

    public int getCurrentSongPlayingPosition() {
        int i = 0;
        if (mpg != null) {
            if (mpg.playerEngine != null) {
                i = mpg.playerEngine.getTimeLeft();
            }
        }
        return i;
    }

    public int getCurrentSongPlayingLength() {
        int i = 0;
        if (mpg != null) {
            if (mpg.playerEngine != null) {
                i = mpg.playerEngine.getSongLength();
            }
        }
        return i;
    }

    /**
     * The structured queue view that feeds the scroller: one entry per song
     * with its timing, not text. Callers format it (see ScrollText).
     *
     * The first entry is the song currently playing (waitMinutes = -1, label
     * "NOW: "). The following entries are the waiting queue, limited by the
     * scroller settings: the first is "NEXT: ", then "3. ", "4. ", ... Each
     * entry's ETA is the remaining time of the current song plus the planned
     * time of the entries before it.
     */
    public List<ScrollEntry> getScrollEntries() {
        List<ScrollEntry> out = new ArrayList<ScrollEntry>();

        // How many queued entries to show.
        int maxEntries;
        try {
            maxEntries = ScrollerConfigPane.SHOW_ALL_ENTRIES
                    ? Integer.MAX_VALUE
                    : Math.max(0, ScrollerConfigPane.ENTRIES_TO_SHOW);
        } catch (Throwable t) {
            maxEntries = 3;
        }

        // The song playing right now heads the list.
        if (lastEntryPlayed != null) {
            ScrollEntry now = new ScrollEntry();
            now.singerName = lastEntryPlayed.karaokeSingerName;
            now.songTitle = lastEntryPlayed.songTitle;
            now.waitMinutes = -1;
            now.isNowPlaying = true;
            now.label = "NOW: ";
            out.add(now);
        }

        // Now playing counts as 1 and next as 2, so later entries are numbered from 3.
        int upcomingOrdinal = 0;       // 0 → "NEXT", then 3, 4, ... (now = 1, next = 2)
        int count = 0;                 // queued entries emitted so far
        int cumulativeSeconds = 0;

        if (lastEntryPlayed != null) {
            int remaining = getCurrentSongPlayingPosition();
            // getCurrentSongPlayingPosition gives the time left, which starts the running ETA.
            if (remaining > 0) {
                cumulativeSeconds = remaining;
            }
        }

        for (int i = 0; i < currentPlaylist.size(); i++) {
            PlaylistEntry ple = currentPlaylist.get(i);
            if (ple == null) continue;
            if (!ple.played) {
                if (count >= maxEntries) break;

                ScrollEntry se = new ScrollEntry();
                se.singerName = ple.karaokeSingerName;
                se.songTitle = ple.songTitle;
                se.waitMinutes = cumulativeSeconds / 60;       // ETA
                se.isNowPlaying = false;
                // First waiting singer is "NEXT"; everyone after carries its
                // queue number.
                se.label = (upcomingOrdinal == 0) ? "NEXT: " : ((upcomingOrdinal + 2) + ". ");
                upcomingOrdinal++;
                out.add(se);

                cumulativeSeconds += ple.plannedSeconds();
                count++;
            }
        }
        return out;
    }

    /**
     * getScrollEntries() joined into one scrolling line with the configured
     * separator. Null when there is nothing to show.
     */
    public String getScrollText() {
        List<ScrollEntry> es = getScrollEntries();
        if (es.isEmpty()) {
            return null;
        }
        String entrySep;
        try {
            entrySep = ScrollerConfigPane.ENTRY_SEPARATOR;
        } catch (Throwable t) {
            entrySep = " ....... ";
        }
        if (entrySep == null) entrySep = " ....... ";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < es.size(); i++) {
            if (i > 0) sb.append(entrySep);
            sb.append(ScrollText.formatEntry(es.get(i)));
        }
        return sb.toString();
    }

    /**
     * Returns the estimated playlist length in minutes, or -1 without a playlist pane
     */
    public int getTotalSongQueuedTimeMinutes() {
        int time = -1;
        if (pp != null) {
            time = pp.totalSongQueuedTime / 60;

        }
        return time;
    }

    /**
     * Shoutcast title push; not implemented, always returns true.
     *
     * @param ple the current playlist entry
     * @return true
     */
    public boolean shoutcastTitlePush(PlaylistEntry ple) {
        return true;
    }

    // URL-encodes each path segment, keeping the slashes and encoding spaces as %20.
    private String encodeUri(String uri) {
        String newUri = "";
        // Delimiters are returned as tokens, so slashes are kept and spaces become %20 rather than
        // the '+' that URLEncoder would produce.
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                newUri += "/";
            } else if (tok.equals(" ")) {
                newUri += "%20";
            } else {
                try {
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    logger.log(Level.SEVERE, "An exception was thrown!", uee);
                    System.out.println("Can't encode: " + uee);
                }
            }
        }
        return newUri;
    }
    /* _____________________________________________________
     *
     * HELPER FUNCTIONS
     *
     * _____________________________________________________
     */

    // parses an int, 0 on failure
    private int safeParseInt(String s) {

        int i = 0;
        try {
            // A non-numeric or null value parses as 0, which then counts as a free bribe.
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    // registration functions
    // don't instantiate anything here - just register existing instances

    /**
     * Register rotation engine for use.
     *
     * @param re
     */
    public void registerRotationEngine(RotationEngine re) {
        this.re = re;
    }

    /**
     * Register playlist pane for use.
     *
     * @param pp
     */
    public void registerPlaylistPane(PlaylistPane pp) {
        this.pp = pp;
    }

    /**
     * Register main play box for use
     *
     * @param mpg
     */
    public void registerMainPlayer(PlayerGUI mpg) {
        this.mpg = mpg;
    }

    /**
     * Register a database manager
     */
    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    /**
     * Register File list pane for use
     *
     * @param fp
     */
    public void registerFilelistPane(FilelistPane fp) {
        this.fp = fp;
    }

    /**
     * Send the playlist to the web server in a separate thread
     */
    public void updateWebServerPlaylist() {
        if (Main.httpClient == null) {
            return; // not using WebServer
        }

        try {
            CallServerUpdatePlaylist csup = new CallServerUpdatePlaylist();
            // Each update runs on a new thread. Overlapping updates each send a snapshot of the
            // copy-on-write list.
            Thread t = new Thread(csup, "Cloud-Playlist-Update");
            t.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

    }

    /**
     * Deletes the folder, ignoring failures.
     */
    public void rmdir(File folder) {
        try {
            FileUtils.forceDelete(folder);
        } catch (IOException e) {
        }
    }

    /**
     *
     * =============================================================== Threads
     * =============================================================
     */
    // sends the playlist update to the server.
    class CallServerUpdatePlaylist implements Runnable {

        @Override
        public void run() {
            try {
                boolean karaokePlaying = (Main.mpg != null)
                        && (Main.mpg.playerEngine != null)
                        && (Main.mpg.playerEngine.isPlaying());
                Main.httpClient.updateWebServerPlaylist(getCurrentPlaylist(), songQueuesLeft(), sessionClosed, karaokePlaying, lastEntryPlayed);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

        }
    }
}

package DrabeRel.Filler;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * FillerPlaylistEngine — queue of filler tracks/streams to be played.
 *
 * The queue is a flat list of FillerEntry objects. M3U entries in the
 * queue are NOT pre-expanded — nextEntry() returns the M3U entry itself,
 * and the caller is responsible for expanding M3Us when it encounters them.
 *
 * currentStarted: true once nextEntry() has returned an entry.
 * Prevents moving index 0 or moving another entry onto index 0
 * while the current entry is playing.
 *
 * Persistence: data/config/gui/FillerPlaylist.properties (indexed entries).
 */
public class FillerPlaylistEngine {

    private static final String PERSIST_FILE = "data" + File.separator
            + "config" + File.separator + "gui" + File.separator
            + "FillerPlaylist.properties";

    /**
     * All access goes through synchronized methods on this instance.
     */
    private final List<FillerEntry> queue = new ArrayList<>();
    /**
     * While true, queue index 0 is the entry playing and is locked against reordering.
     */
    private boolean currentStarted = false;

    // ── Queue management ──

    /**
     * Add an entry to the end of the queue.
     * There is no already-queued guard — the same file
     * or URL may appear multiple times. Each entry is always added.
     */
    public synchronized void enqueue(FillerEntry entry) {
        queue.add(entry);
    }

    /**
     * Remove the entry at the given index.
     * If it is index 0 and Filler had already started it, currentStarted
     * is reset so the new index 0 can be played freely.
     */
    public synchronized void remove(int index) {
        if (index < 0 || index >= queue.size()) return;
        // Removing the playing head unlocks position 0, since the next head has not started.
        if (index == 0 && currentStarted) {
            // The entry being removed was the one playing — the new
            // index 0 has not been started yet
            currentStarted = false;
        }
        queue.remove(index);
    }

    public synchronized void clear() {
        queue.clear();
        currentStarted = false;
    }

    /**
     * Move the entry at fromIndex to toIndex, shifting others.
     * Blocked if Filler has started and either index involves position 0.
     */
    public synchronized void moveTo(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) return;
        if (fromIndex < 0 || fromIndex >= queue.size()) return;
        if (toIndex   < 0 || toIndex   >= queue.size()) return;
        // Blocks any move that would take the playing head away from 0 or put something in front
        // of it.
        if (currentStarted && (fromIndex == 0 || toIndex == 0)) return;
        FillerEntry e = queue.remove(fromIndex);
        queue.add(toIndex, e);
    }

    /**
     * Move entry up one position.
     * Blocked if currentStarted and index == 1 (would displace index 0).
     */
    public synchronized void moveUp(int index) {
        if (index <= 0 || index >= queue.size()) return;
        // Moving index 1 up would swap it in front of the playing head.
        if (currentStarted && index == 1) return;
        FillerEntry e = queue.remove(index);
        queue.add(index - 1, e);
    }

    /**
     * Move entry down one position.
     * Blocked if currentStarted and index == 0 (would displace the playing entry).
     */
    public synchronized void moveDown(int index) {
        // The last index cannot move down; the upper bound is size-1.
        if (index < 0 || index >= queue.size() - 1) return;
        if (currentStarted && index == 0) return;
        FillerEntry e = queue.remove(index);
        queue.add(index + 1, e);
    }

    // ── Playback interface ──

    /**
     * Pop the next entry to play.
     * If currentStarted is true (we already played something), removes the
     * current index 0 and advances. Sets currentStarted = true so the new
     * index 0 is now protected from manual reordering.
     * Returns null when the queue is empty.
     *
     * M3U entries are returned as-is — the caller must expand them.
     */
    public synchronized FillerEntry nextEntry() {
        // The entry returned last time is finished only now, so it stays at index 0 while it
        // plays.
        if (currentStarted && !queue.isEmpty()) queue.remove(0);
        // An empty queue resets the flag so the next enqueued entry is not treated as playing.
        if (queue.isEmpty()) { currentStarted = false; return null; }
        currentStarted = true;
        return queue.get(0);
    }

    /** Peek at current index-0 entry without advancing. */
    public synchronized FillerEntry peekCurrent() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    /** Index of the entry currently playing, or -1 if nothing started. */
    public synchronized int getCurrentIndex() {
        return (currentStarted && !queue.isEmpty()) ? 0 : -1;
    }

    /**
     * Move the entry at index to position 0 (play-from-list behaviour).
     * Removes all entries before it.
     */
    public synchronized void playFromIndex(int index) {
        if (index < 0 || index >= queue.size()) return;
        // Drops every entry before index, so the chosen one becomes index 0; e.g. index 2 on
        // [a,b,c,d] leaves [c,d].
        for (int i = 0; i < index; i++) queue.remove(0);
        // Cleared so the next nextEntry returns this entry instead of removing it as finished.
        currentStarted = false; // allow the promoted song to be freely reordered
    }

    /** Copy of the entire queue. */
    public synchronized List<FillerEntry> getQueue() {
        return new ArrayList<>(queue);
    }

    public synchronized int size() { return queue.size(); }
    public synchronized boolean isEmpty() { return queue.isEmpty(); }
    public synchronized boolean isCurrentStarted() { return currentStarted; }

    // ── Persistence ──

    public synchronized void save() {
        try {
            File out = Main.appFile(PERSIST_FILE);
            out.getParentFile().mkdirs();
            Properties p = new Properties();
            // Key layout differs from FillerDatabase ("entry.N.path" rather than "entry.path.N");
            // the two files are not interchangeable.
            p.setProperty("size", String.valueOf(queue.size()));
            for (int i = 0; i < queue.size(); i++) {
                FillerEntry e = queue.get(i);
                p.setProperty("entry." + i + ".path",   e.path);
                p.setProperty("entry." + i + ".type",   e.type.name());
                // displayName is not stored, so explicit names are lost and re-derived from path
                // on load.
                p.setProperty("entry." + i + ".artist", e.artist);
                p.setProperty("entry." + i + ".genre",  e.genre);
                p.setProperty("entry." + i + ".album",  e.album);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                p.store(fos, "QUP Filler Playlist");
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public synchronized void load() {
        queue.clear();
        // currentStarted is not saved, so after a reload the head is unstarted and the first
        // nextEntry plays it again.
        currentStarted = false;
        File f = Main.appFileMigrating(PERSIST_FILE);
        if (!f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            Properties p = new Properties();
            p.load(fis);
            int size = Integer.parseInt(p.getProperty("size", "0"));
            for (int i = 0; i < size; i++) {
                String path = p.getProperty("entry." + i + ".path");
                String typeStr = p.getProperty("entry." + i + ".type", "FILE");
                // Entries with no path are skipped, while empty-string paths are kept.
                if (path != null) {
                    String artist = p.getProperty("entry." + i + ".artist", "");
                    String genre  = p.getProperty("entry." + i + ".genre",  "");
                    String album  = p.getProperty("entry." + i + ".album",  "");
                    FillerEntry.Type t;
                    // An unknown type falls back to FILE instead of dropping the entry, unlike
                    // FillerDatabase.load.
                    try { t = FillerEntry.Type.valueOf(typeStr); }
                    catch (Exception ex) { t = FillerEntry.Type.FILE; }
                    queue.add(new FillerEntry(path, t, artist, genre, album));
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
}

package DrabeRel.Dj;

import DrabeRel.Database.MediaDatabase;
import DrabeRel.Main;
import DrabeRel.Singer.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The AutoDJ "crate": an ordered list of audio files the rotation will play.
 *
 * <p>The crate is built by adding files, folders, m3u playlists or a genre from the library,
 * and can be reordered. {@link #takeNext()} hands out the next item without removing it.
 *
 * <p>The crate lives in memory only. All mutations are synchronized so it can be read and
 * edited from different threads. Every mutation fires {@link #setOnChange(Runnable) onChange}.
 */
public final class AutoDjCrate
{
    private final List<String> items = new ArrayList<String>();

    /**
     * Resume position. {@link #takeNext()} dispatches {@code items.get(cursor)} and then
     * advances, so on the list it is always "the next item to play". It folds back to 0 when
     * the list drains or wraps past the end.
     */
    private int cursor = 0;

    /** Fired (on whichever thread mutated) after every change to the list — see setOnChange. */
    private Runnable onChange;

    /**
     * Registers a callback fired after every list mutation (add / clear / remove / move).
     * Invoked on the mutating thread — callers marshal to the EDT if they touch Swing.
     */
    public synchronized void setOnChange(Runnable r) { this.onChange = r; }

    /**
     * Runs while the crate's lock is held, so a callback that blocks on another thread waiting for
     * this crate can deadlock.
     */
    private void fireChange() { if (onChange != null) onChange.run(); }

    public synchronized void add(String path)
    {
        // Null or whitespace-only paths are ignored without firing onChange.
        if (path == null || path.trim().isEmpty()) return;
        items.add(path);
        fireChange();
    }

    public synchronized int size()       { return items.size(); }
    /**
     * Clearing resets the cursor but leaves lastDispatchedIndex as it was.
     */
    public synchronized void clear()     { items.clear(); cursor = 0; fireChange(); }
    public synchronized boolean isEmpty(){ return items.isEmpty(); }

    /** Index of the item most recently handed out by {@link #takeNext()}. */
    private volatile int lastDispatchedIndex = -1;

    /**
     * Returns the next audio path to enqueue and advances the cursor (wrapping at the end).
     * The item STAYS in the list. Returns null when empty.
     */
    public synchronized String takeNext()
    {
        if (items.isEmpty()) return null;
        // Another mutation can leave the cursor equal to the size (for example after an add and
        // then a clear race on the same path), so it is reset here before indexing rather than
        // trusting the modulo below.
        if (cursor >= items.size()) cursor = 0;
        String p = items.get(cursor);
        // This is recorded before advancing, so it always names the item just returned, not the
        // new cursor.
        lastDispatchedIndex = cursor;
        // The modulo wraps to 0 after the last item: with 3 items a cursor of 2 hands out index 2
        // and becomes 0, so the crate loops rather than running dry.
        cursor = (cursor + 1) % items.size();
        return p;
    }

    /** A copy of the crate in order. */
    public synchronized List<String> snapshot() { return new ArrayList<String>(items); }

    /** Package-visible for tests. */
    synchronized int cursor() { return cursor; }

    /** Package-visible for tests: the list index of the most-recently-dispatched song (-1 if none). */
    synchronized int lastDispatchedIndex() { return lastDispatchedIndex; }

    /**
     * Removes the entry at {@code index}, keeping the resume cursor pointing at the same logical
     * "next" song where possible.
     *
     * @return true if an item was removed
     */
    public synchronized boolean remove(int index)
    {
        if (index < 0 || index >= items.size()) return false;
        items.remove(index);
        if (items.isEmpty())
        {
            cursor = 0;
            // With nothing left there is no dispatched song to point at; this keeps the -1 "none"
            // value the test accessor reports.
            lastDispatchedIndex = -1;
            fireChange();
            return true;
        }
        // Items after the removed index shift down by one. If the resume cursor sat after it,
        // pull it back so it still targets the same next song; otherwise it either stays valid or
        // wraps to 0.
        if (cursor > index)
        {
            // Example: items A,B,C,D with the cursor at 3 (D); removing index 1 leaves A,C,D, and
            // the cursor becomes 2 so it still points at D.
            cursor--;
        }
        else if (cursor >= items.size())
        {
            // The cursor sat on the removed slot and that slot was the last one, so nothing
            // follows it; wrapping to 0 matches what takeNext would have done after the end.
            cursor = 0;
        }
        // Keep "most-recently-dispatched" pointing at the same song: a removed-earlier slot shifts
        // it down; removing the dispatched slot orphans it.
        if (lastDispatchedIndex == index)      lastDispatchedIndex = -1;
        else if (lastDispatchedIndex > index)  lastDispatchedIndex--;
        fireChange();
        return true;
    }

    /**
     * Swaps the entry at {@code index} with the one at {@code index + delta} (-1 = up / earlier,
     * +1 = down / later), keeping the resume cursor on the same logical item.
     *
     * @return true if the move happened (false at a boundary or for an out-of-range index)
     */
    public synchronized boolean move(int index, int delta)
    {
        int other = index + delta;
        // Both ends are checked, so moving the first item up or the last item down returns false
        // without firing onChange.
        if (index < 0 || index >= items.size() || other < 0 || other >= items.size()) return false;
        Collections.swap(items, index, other);
        // A swap only touches the two slots, so only a cursor on one of them needs to follow;
        // every other index is unchanged.
        if (cursor == index)      cursor = other;   // cursor rides with its item
        else if (cursor == other) cursor = index;
        if (lastDispatchedIndex == index)      lastDispatchedIndex = other;
        else if (lastDispatchedIndex == other) lastDispatchedIndex = index;
        fireChange();
        return true;
    }

    /**
     * Appends every plain file in {@code folder} (non-recursive, sorted by name) to the crate.
     * Subdirectories are skipped.
     *
     * @return how many files were added (0 if the folder is missing or empty)
     */
    public synchronized int addFolder(File folder)
    {
        if (folder == null || !folder.isDirectory()) return 0;
        File[] kids = folder.listFiles();
        if (kids == null) return 0;
        // File ordering is by pathname, and every child shares the folder prefix, so this sorts by
        // name; it is platform-dependent on case.
        Arrays.sort(kids);
        int added = 0;
        for (File k : kids)
        {
            // Directories and other non-regular entries are dropped, so the count can be lower
            // than listFiles returned.
            if (k.isFile()) { items.add(k.getPath()); added++; }
        }
        // onChange fires only when something was added, so an empty folder causes no listener
        // callback.
        if (added > 0) fireChange();
        return added;
    }

    /**
     * Appends the tracks listed in an m3u / m3u8 playlist file to the crate.
     *
     * <p>Parsing rules:
     * <ul>
     *   <li>Blank lines and lines starting with {@code #} (including {@code #EXTINF} metadata) are skipped.</li>
     *   <li>A path that is already absolute is used as-is.</li>
     *   <li>A <em>relative</em> path is resolved against the directory that contains the {@code .m3u}
     *       file.</li>
     * </ul>
     *
     * <p>Entries that resolve to a path that does not exist (or is not a regular file) are skipped
     * so the crate is not filled with dead entries. The count of skipped entries is logged to stdout.
     *
     * @return how many tracks were added (0 if the file is missing, empty, or contains no valid entries)
     */
    public synchronized int addM3u(File m3uFile)
    {
        if (m3uFile == null || !m3uFile.isFile()) return 0;
        // Relative lines are then resolved against the process working directory, since new
        // File(line) is kept as-is below.
        File parentDir = m3uFile.getParentFile(); // null when the path has no slash (bare filename); fine
        int added   = 0;
        int skipped = 0;
        try (BufferedReader br = new BufferedReader(m3uFile.getName().toLowerCase().endsWith(".m3u8")
                ? new InputStreamReader(new FileInputStream(m3uFile), StandardCharsets.UTF_8)
                : new FileReader(m3uFile)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Trimming also removes stray carriage returns left by playlists saved with CRLF
                // endings.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;  // blank line or #EXTINF / comment

                File resolved = new File(line);
                if (!resolved.isAbsolute() && parentDir != null)
                {
                    // Resolve relative to the playlist's directory.
                    resolved = new File(parentDir, line);
                }

                // Existence is checked at import time only; a file deleted later stays in the
                // crate.
                if (resolved.isFile())
                {
                    items.add(resolved.getPath());
                    added++;
                }
                else
                {
                    skipped++;
                }
            }
        }
        catch (IOException ex)
        {
            System.err.println("[AutoDjCrate] could not read m3u -- " + ex.getMessage());
            // Tracks read before the failure have already been appended but onChange is not fired
            // on this path, so listeners are not told about them.
            return added;
        }

        System.out.println("[AutoDjCrate] m3u import (" + m3uFile.getName() + "): "
            + added + " added" + (skipped > 0 ? ", " + skipped + " skipped (missing or unplayable)" : ""));

        if (added > 0) fireChange();
        return added;
    }

    /**
     * Appends (in DB order) every song matching {@code genre} to the crate, resolving each
     * to its audio path via {@link #resolveSongPath(Song)}.
     *
     * @return how many songs were queued (0 if the DB is unavailable or no songs match)
     */
    public synchronized int fillFromGenre(String genre)
    {
        MediaDatabase mdb = mediaDatabase();
        if (mdb == null || genre == null || genre.trim().isEmpty()) return 0;
        List<Song> songs;
        // Any Throwable from the DB lookup is caught so a broken library cannot break the caller;
        // nothing is added in that case.
        try { songs = mdb.getSongsByGenre(genre); }
        catch (Throwable t)
        {
            System.err.println("[AutoDjCrate] fillFromGenre(" + genre + ") failed: " + t);
            return 0;
        }
        int added = 0;
        for (Song s : songs)
        {
            String path = resolveSongPath(s);
            // Only a null result is skipped; the path may still not exist on disk, since
            // resolveSongPath falls back to stored strings.
            if (path != null) { items.add(path); added++; }
        }
        System.out.println("[AutoDjCrate] fill from genre \"" + genre + "\": " + added + " added");
        if (added > 0) fireChange();
        return added;
    }

    /** Distinct genres in the DB for the fill UI (empty list if DB unavailable). */
    public static List<String> availableGenres()
    {
        MediaDatabase mdb = mediaDatabase();
        if (mdb == null) return new ArrayList<String>();
        try { return mdb.getDistinctGenres(); }
        catch (Throwable t)
        {
            System.err.println("[AutoDjCrate] availableGenres() failed: " + t);
            return new ArrayList<String>();
        }
    }

    /**
     * Resolves a library {@link Song} to the audio path the rotation should request.
     * Prefers {@code songPath} when it is a real file; if {@code songPath} is an existing
     * directory, joins it with {@code songFilename}; otherwise falls back to the stored path
     * string as-is.
     */
    private static String resolveSongPath(Song s)
    {
        String path = s.getSongPath();
        String name = s.getSongFilename();
        if (path != null && !path.trim().isEmpty())
        {
            File pf = new File(path);
            // A path naming an actual file wins even if a filename is also stored.
            if (pf.isFile()) return path;
            if (pf.isDirectory() && name != null && !name.trim().isEmpty())
            {
                return new File(pf, name).getPath();
            }
            return path; // last resort: the DB path string as stored
        }
        // A song with no path yields its bare filename, which may itself be null; fillFromGenre
        // skips null results.
        return name; // no usable path — let downstream resolution have one shot
    }

    /**
     * Reads an m3u from the AutoFiller playlist directory and appends its tracks to the crate
     * via {@link #addM3u(File)}.
     *
     * @param playlistName bare filename inside the playlists dir (e.g. {@code "Favourites.m3u8"})
     * @return how many tracks were added (0 if the file is missing or empty)
     */
    public synchronized int addFromAutoFillerPlaylist(String playlistName)
    {
        if (playlistName == null || playlistName.trim().isEmpty()) return 0;
        // The name is joined under the playlists directory as given, and addM3u then resolves
        // relative entries against that directory.
        File f = new File(autoFillerPlaylistDir(), playlistName);
        if (!f.isFile())
        {
            System.err.println("[AutoDjCrate] AutoFiller playlist not found: " + f);
            return 0;
        }
        return addM3u(f);
    }

    /**
     * Returns the bare filenames of every AutoFiller playlist (.m3u / .m3u8) in the
     * QUP Playlists directory, sorted case-insensitive.
     *
     * @return empty list when the directory does not exist
     */
    public static List<String> availableAutoFillerPlaylists()
    {
        List<String> names = new ArrayList<String>();
        // listFiles returns null when the directory is missing or unreadable; the null check below
        // turns that into an empty list.
        File[] files = autoFillerPlaylistDir().listFiles(
            (d, n) -> {
                String lc = n.toLowerCase();
                // Lowercasing first makes the extension match case-insensitive, so ".M3U8" is
                // accepted too.
                return lc.endsWith(".m3u") || lc.endsWith(".m3u8");
            });
        if (files != null)
        {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) names.add(f.getName());
        }
        return names;
    }

    /** Override for tests only — pins the AutoFiller playlist directory to a temp folder. */
    private static volatile java.io.File autoFillerPlaylistDirOverrideForTest = null;
    public static void setAutoFillerPlaylistDirOverrideForTest(java.io.File dir)
    {
        autoFillerPlaylistDirOverrideForTest = dir;
    }

    private static File autoFillerPlaylistDir()
    {
        // A non-null override always takes precedence over the home-directory location.
        if (autoFillerPlaylistDirOverrideForTest != null)
        {
            return autoFillerPlaylistDirOverrideForTest;
        }
        // "QUP Playlists" inside the user's home directory.
        return new java.io.File(System.getProperty("user.home"), "QUP Playlists");
    }

    /**
     * The DB handle, looked up on each call; null while {@code fp} or {@code fp.dbm} is not set
     * or if the lookup fails.
     */
    private static MediaDatabase mediaDatabase()
    {
        try
        {
            // The DB is looked up on each call rather than cached, so it becomes available as soon
            // as fp and dbm are set.
            if (Main.fp == null || Main.fp.dbm == null) return null;
            return Main.fp.dbm.mdb;
        }
        catch (Throwable t) { return null; }
    }
}

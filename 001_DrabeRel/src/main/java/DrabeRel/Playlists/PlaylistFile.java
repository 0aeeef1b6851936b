package DrabeRel.Playlists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist file on disk -- an M3U/M3U8 document -- read into memory, edited, written back atomically.
 *
 * A failed read leaves the instance <b>READ-ONLY</b> (see {@link #contentsTrusted()}), so it cannot overwrite
 * what it could not read. Writes go through a temp file that replaces the target only on a complete write.
 *
 * {@link Track} is {@code path} + {@code title} + {@code seconds}; {@link #totalSeconds()} sums the
 * {@code #EXTINF} durations, which are what the file declares.
 */
public final class PlaylistFile {

    /** One entry. Immutable. */
    public static final class Track {
        public final String path;
        public final String title;
        public final int seconds;

        public Track(String path, String title, int seconds) {
            this.path = path; this.title = title; this.seconds = seconds;
        }

        /**
         * -1 means the duration is unknown, which totalSeconds() skips and save() writes out as
         * -1.
         */
        public Track(String path) { this(path, null, -1); }

        /** The human name: the {@code #EXTINF} title when present, else the filename without its extension. */
        public String displayTitle() {
            if (title != null && !title.trim().isEmpty()) return title;
            String n = new File(path).getName();
            int dot = n.lastIndexOf('.');
            // A dot at index 0 is not an extension, so ".hidden" stays whole, and "a.b.mp3"
            // becomes "a.b".
            return dot > 0 ? n.substring(0, dot) : n;
        }

        /** A URL or stream, not a file path -- never "missing" by a file check. */
        public boolean isUrl() {
            // The scheme check must stay in step with resolve(), which uses the same four prefixes
            // to decide what is left unanchored.
            String lc = path.toLowerCase();
            return lc.startsWith("http://") || lc.startsWith("https://")
                || lc.startsWith("mms://") || lc.startsWith("rtsp://");
        }

        /**
         * This hits the filesystem on each call, so the result can change between calls.
         */
        public boolean isMissing() { return !isUrl() && !new File(path).isFile(); }
    }

    private final File file;
    private final List<Track> tracks = new ArrayList<>();
    private boolean loaded = false;

    /**
     * {@code true} only when the LAST read of {@link #file} succeeded completely, or the file does not exist
     * yet. When {@code false} this instance is read-only: {@link #save()} refuses to run, so a partial
     * in-memory list is never written over a file that could not be read.
     */
    private boolean contentsTrusted = false;

    public PlaylistFile(File file) { this.file = file; }

    public File file()          { return file; }
    public String fileName()    { return file.getName(); }

    /** The human name -- filename with the .m3u/.m3u8 extension stripped. */
    public String displayName() { return file.getName().replaceFirst("(?i)\\.m3u8?$", ""); }

    /** Reads from disk on first touch; subsequent calls are free. {@link #reload()} rereads. */
    public synchronized PlaylistFile load() {
        if (loaded) return this;
        return reload();
    }

    /** Re-reads {@link #file} from disk, discarding anything unsaved. */
    public synchronized PlaylistFile reload() {
        tracks.clear();
        loaded = true;
        // Trust is dropped before reading, so any exception below leaves the instance read-only
        // with whatever tracks came in before the failure.
        contentsTrusted = false;
        if (file == null) return this;
        // A file that does not exist yet is an EMPTY list, and writing it is legitimate; trusting it lets a
        // new list be created.
        if (!file.isFile()) { contentsTrusted = file.getParentFile() == null || !file.exists(); return this; }

        File parent = file.getParentFile();
        String pendingTitle = null;
        int pendingSecs = -1;
        // A byte that is not UTF-8 reads as U+FFFD. Such a list is still shown, but is not
        // trusted, so save() never writes the replaced paths back.
        boolean replaced = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Every line is checked for a BOM, not only the first, and the line is trimmed, so
                // paths with leading or trailing spaces lose them.
                line = stripBom(line).trim();
                if (line.indexOf('\uFFFD') >= 0) replaced = true;
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) {
                    // Only EXTINF is recognized; every other # line is a directive or comment and is ignored
                    // rather than treated as a path.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        String rest = line.substring(8);
                        int comma = rest.indexOf(',');
                        if (comma >= 0) {
                            pendingSecs = parseSeconds(rest.substring(0, comma));
                            pendingTitle = rest.substring(comma + 1).trim();
                        } else {
                            // With no comma the whole remainder is the duration, and any title
                            // still pending from an earlier EXTINF is kept.
                            pendingSecs = parseSeconds(rest);
                        }
                    }
                    continue;
                }
                // A pending EXTINF applies only to the next path line. Blank and other # lines
                // between them do not reset it, so a title or duration can carry across them.
                tracks.add(new Track(resolve(parent, line), pendingTitle, pendingSecs));
                pendingTitle = null;
                pendingSecs = -1;
            }
            contentsTrusted = !replaced;
        } catch (Exception ex) {
            // leave whatever tracks were read, but do NOT trust them: an unread file is never overwritten
            System.err.println("[PlaylistFile] read failed for " + file + " -- " + ex
                + " -- this playlist is now READ-ONLY until a reload succeeds, so a partial read cannot be written back over it");
        }
        return this;
    }

    /**
     * True when {@link #save()} is allowed to write. Exposed so a caller can explain a refusal.
     */
    public synchronized boolean contentsTrusted() { load(); return contentsTrusted; }

    /** URLs are taken as-is; a relative file path is anchored to the playlist's own folder. */
    private static String resolve(File parent, String raw) {
        String lc = raw.toLowerCase();
        if (lc.startsWith("http://") || lc.startsWith("https://")
                || lc.startsWith("mms://") || lc.startsWith("rtsp://")) return raw;
        File f = new File(raw);
        // With no parent folder, a relative path is kept relative to the process working
        // directory.
        if (f.isAbsolute() || parent == null) return f.getPath();
        return new File(parent, raw).getPath();
    }

    private static int parseSeconds(String s) {
        // Fractional durations are truncated, so "215.9" becomes 215. Anything unparseable,
        // including an empty string, becomes -1.
        try { return (int) Double.parseDouble(s.trim()); }
        catch (Exception ignored) { return -1; }   // unknown is -1
    }

    private static String stripBom(String s) {
        return (!s.isEmpty() && s.charAt(0) == '\uFEFF') ? s.substring(1) : s;
    }

    /** The live list. Mutate it freely; {@link #save()} writes it out. */
    public synchronized List<Track> tracks() { load(); return tracks; }

    /** Just the paths, in order. */
    public synchronized List<String> paths() {
        load();
        List<String> out = new ArrayList<>(tracks.size());
        for (Track t : tracks) out.add(t.path);
        return out;
    }

    public synchronized int size() { load(); return tracks.size(); }

    /**
     * Total declared time, in seconds: the sum of the positive {@code #EXTINF} durations, which are WHAT THE
     * FILE DECLARES.
     */
    public synchronized int totalSeconds() {
        load();
        int total = 0;
        // Zero and -1 are left out, so tracks of unknown length add nothing to the total.
        for (Track t : tracks) if (t.seconds > 0) total += t.seconds;
        return total;
    }

    // -------------------------------------------------------------------------------------------------------
    // Mutation.
    // -------------------------------------------------------------------------------------------------------

    /**
     * Appends paths, skipping blank entries and duplicates. Dedup is exact-path only. Returns how many were
     * added.
     */
    public synchronized int append(List<String> newPaths) {
        load();
        // Dedup compares exact strings, so a relative and an absolute spelling of the same file
        // both get in. Duplicates within newPaths are caught because each accepted path joins the
        // set.
        Set<String> have = new HashSet<>(paths());
        int added = 0;
        for (String p : newPaths) {
            if (p == null || p.trim().isEmpty() || have.contains(p)) continue;
            tracks.add(new Track(p));
            have.add(p);
            added++;
        }
        return added;
    }

    /**
     * Inserts paths at {@code at} (or at the end when {@code at} is out of range), skipping blank entries and
     * duplicates. Returns how many were added.
     */
    public synchronized int insert(int at, List<String> newPaths) {
        load();
        Set<String> have = new HashSet<>(paths());
        List<Track> fresh = new ArrayList<>();
        for (String p : newPaths) {
            if (p == null || p.trim().isEmpty() || have.contains(p)) continue;
            fresh.add(new Track(p));
            have.add(p);
        }
        if (fresh.isEmpty()) return 0;
        // An index equal to size() appends in place, and anything negative or past the end also
        // appends, so this never throws for a bad index.
        if (at < 0 || at > tracks.size()) tracks.addAll(fresh); else tracks.addAll(at, fresh);
        return fresh.size();
    }

    /** Replaces the whole list. */
    public synchronized void setTracks(List<Track> replacement) {
        load();
        tracks.clear();
        // The Track objects are shared, not copied, which is fine because Track is immutable.
        if (replacement != null) tracks.addAll(replacement);
    }

    /** Empties the list in memory; the file changes only on the next {@link #save()}. */
    public synchronized void clear() { load(); tracks.clear(); }

    // -------------------------------------------------------------------------------------------------------
    // Persistence.
    // -------------------------------------------------------------------------------------------------------

    /**
     * Writes the list to {@link #file} and returns whether it happened.
     *
     * <ol>
     *   <li>A file whose last read FAILED is never written -- see {@link #contentsTrusted}.</li>
     *   <li>The write goes to a sibling temp file, is fsync'd, and replaces the target only when the whole
     *       file is down. A failure mid-write leaves the ORIGINAL untouched.</li>
     *   <li>A missing parent directory is created.</li>
     * </ol>
     */
    public synchronized boolean save() {
        load();
        if (!contentsTrusted) {
            System.err.println("[PlaylistFile] REFUSING to save " + file
                + " -- the last read of it failed, so what is in memory is not this playlist. Writing now would replace the KJ's list with whatever survived the failed read.");
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            System.err.println("[PlaylistFile] could not create " + dir);
            return false;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
            w.write("#EXTM3U"); w.newLine();
            for (Track t : tracks) {
                // Paths are written bare and unquoted, one per line.
                w.write("#EXTINF:" + (t.seconds > 0 ? t.seconds : -1) + "," + t.displayTitle());
                w.newLine();
                w.write(t.path);
                w.newLine();
            }
            w.flush();
            // The data is forced to the device before the rename, so a crash right after the move
            // cannot leave the target name on a file whose bytes never reached disk.
            fos.getFD().sync();
        } catch (Exception ex) {
            System.err.println("[PlaylistFile] write failed for " + file + " -- " + ex + " -- the original is untouched");
            tmp.delete();
            return false;
        }
        try {
            // The temp file sits beside the target, so both share a filesystem and the move is a
            // rename, not a copy. If the move throws, the temp file is left in place so the new
            // list is not lost.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
            System.err.println("[PlaylistFile] could not replace " + file + " -- " + ex
                + " -- the original is untouched; the new list is in " + tmp);
            return false;
        }
    }

    @Override public String toString() { return displayName(); }
}

package DrabeRel.Filler;

import DrabeRel.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Persistent master list of all filler tracks.
 *
 * Sources that can be added:
 *   - Individual audio files (folder scan or manual browse)
 *   - Internet radio streams (manual URL)
 *   - M3U playlists (folder scan finds .m3u files automatically;
 *     each M3U can be expanded into FILE and URL entries)
 *
 * Folder scanning collects audio files by extension only.
 *
 * Persistence: data/config/gui/FillerDatabase.properties
 */
public class FillerDatabase {

    /**
     * Resolved through Main.appFile, so the location depends on how that method maps a relative
     * path, not on the working directory alone.
     */
    private static final String PREFS_FILE = "data" + File.separator
            + "config" + File.separator + "gui" + File.separator
            + "FillerDatabase.properties";

    private final List<FillerEntry> entries = new ArrayList<>();

    // ── Query ──

    public List<FillerEntry> getEntries() { return Collections.unmodifiableList(entries); }
    public int size() { return entries.size(); }

    // ── Add / remove ──

    /** Add a single audio file. Returns false if already present. */
    public boolean addFile(String absolutePath) {
        // Duplicate check is case-insensitive across all types, so a FILE, URL or M3U with the
        // same path text blocks each other.
        for (FillerEntry e : entries)
            if (e.path.equalsIgnoreCase(absolutePath)) return false;
        entries.add(new FillerEntry(absolutePath, FillerEntry.Type.FILE));
        // Every single add rewrites the whole properties file; bulk adds go through
        // addFilesFromFolder to avoid one write per entry.
        save();
        return true;
    }

    /** Add an internet radio stream URL. Returns false if already present. */
    public boolean addUrl(String url) {
        for (FillerEntry e : entries)
            if (e.path.equalsIgnoreCase(url)) return false;
        entries.add(new FillerEntry(url, FillerEntry.Type.URL));
        save();
        return true;
    }

    /** Add an M3U playlist as a single entry. Returns false if already present. */
    public boolean addM3u(String absolutePath) {
        for (FillerEntry e : entries)
            if (e.path.equalsIgnoreCase(absolutePath)) return false;
        entries.add(new FillerEntry(absolutePath, FillerEntry.Type.M3U));
        save();
        return true;
    }

    public void remove(int index) {
        // Out-of-range indexes are ignored silently and cause no save.
        if (index < 0 || index >= entries.size()) return;
        entries.remove(index);
        save();
    }

    /** Remove every entry with the given path (case-insensitive). */
    public void remove(String path) {
        // Saves even when nothing matched, so the file is rewritten on every call.
        entries.removeIf(e -> e.path.equalsIgnoreCase(path));
        save();
    }

    /**
     * Remove all FILE entries whose path starts with folderPrefix.
     */
    public void removeByFolder(String folderPrefix) {
        // Both sides are normalised to the same separator and lower case, so "C:/Music/" matches
        // entries stored as "c:\music\x.mp3". The match stops at a separator, so "music" does
        // not match "music2\x.mp3".
        String norm = normPath(folderPrefix);
        String dirPrefix = norm.endsWith(File.separator) ? norm : norm + File.separator;
        // URL and M3U entries are kept even when they live under the folder.
        entries.removeIf(e -> e.type == FillerEntry.Type.FILE
                && (normPath(e.path).equals(norm) || normPath(e.path).startsWith(dirPrefix)));
        save();
    }

    // ── Folder scanning ──

    /**
     * Scan folderPath for audio files (by extension) and .m3u files.
     * Audio files are added as FILE entries; .m3u files are added as M3U entries.
     * Returns the count of new entries added.
     */
    public int addFilesFromFolder(String folderPath) {
        File dir = new File(folderPath);
        if (!dir.isDirectory()) return 0;
        // Lower-cased paths of existing entries, so the scan dedupes case-insensitively like
        // addFile, and also against files found earlier in this same scan.
        Set<String> seen = new HashSet<>();
        for (FillerEntry e : entries) seen.add(e.path.toLowerCase());

        int added = 0;

        // Audio files are added before playlists, so a folder's tracks always precede its .m3u
        // entries in the list.
        List<File> audioFiles = collectAudioFiles(dir);
        for (File f : audioFiles) {
            if (seen.add(f.getAbsolutePath().toLowerCase())) {
                entries.add(new FillerEntry(f.getAbsolutePath(), FillerEntry.Type.FILE));
                added++;
            }
        }

        List<File> m3uFiles = collectM3uFiles(dir);
        for (File f : m3uFiles) {
            if (seen.add(f.getAbsolutePath().toLowerCase())) {
                entries.add(new FillerEntry(f.getAbsolutePath(), FillerEntry.Type.M3U));
                added++;
            }
        }

        // One write per scan, and none at all when nothing new was found; the self-test checks
        // both.
        if (added > 0) save();
        return added;
    }

    // ── M3U expansion ──

    /**
     * Parse an M3U file and return a list of FillerEntry objects for
     * every FILE and URL that resolves.  Relative paths are resolved
     * against the M3U file's own directory.
     */
    public static List<FillerEntry> expandM3u(FillerEntry m3u) {
        List<FillerEntry> result = new ArrayList<>();
        // Null or non-M3U input gives an empty list rather than an exception.
        if (m3u == null || m3u.type != FillerEntry.Type.M3U) return result;

        File m3uFile = new File(m3u.path);
        // Null when the M3U path has no parent; relative lines are then resolved against the
        // working directory instead.
        File parentDir = m3uFile.getParentFile();

        try (BufferedReader br = new BufferedReader(new FileReader(m3uFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Blank lines and every line starting with "#", including #EXTINF metadata, are
                // skipped.
                if (line.isEmpty() || line.startsWith("#")) continue; // skip M3U tags/comments

                // Resolve relative paths against M3U directory
                File resolved = new File(line);
                if (!resolved.isAbsolute() && parentDir != null)
                    resolved = new File(parentDir, line);

                // An existing local file wins over the URL test, so only lines that are not
                // readable files are treated as streams.
                if (resolved.exists() && resolved.isFile()) {
                    result.add(new FillerEntry(resolved.getAbsolutePath(), FillerEntry.Type.FILE));
                    continue;
                }

                // URL?
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    result.add(new FillerEntry(line, FillerEntry.Type.URL));
                } else {
                    System.out.println("FillerDatabase: M3U entry not found, skipping: " + line);
                }
            }
        } catch (IOException ex) {
            // A read failure keeps whatever entries were parsed before it, rather than returning
            // empty.
            System.err.println("FillerDatabase: could not read M3U \u2014 " + ex.getMessage());
        }

        return result;
    }

    /**
     * How many times save() has been called. Test/diagnostic hook.
     */
    public long saveCount() { return saveCount; }
    private volatile long saveCount = 0;

    // ── Persistence ──

    public void save() {
        // Counted before the write, so failed writes are still counted.
        saveCount++;
        try {
            File f = Main.appFile(PREFS_FILE);
            // Creates data/config/gui on first save; the return value is ignored and a failure
            // shows up as an IOException from the stream.
            f.getParentFile().mkdirs();
            Properties p = new Properties();
            // Entries are stored under consecutive indexes 0..count-1, which load relies on.
            p.setProperty("entryCount", String.valueOf(entries.size()));
            for (int i = 0; i < entries.size(); i++) {
                p.setProperty("entry.path." + i, entries.get(i).path);
                p.setProperty("entry.type." + i, entries.get(i).type.name());
            }
            try (FileOutputStream _fdbOut = new FileOutputStream(f)) {
                p.store(_fdbOut, "FillerDatabase");
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    public void load() {
        // Clears first, so a missing file leaves the list empty instead of keeping old entries.
        entries.clear();
        try {
            File f = Main.appFileMigrating(PREFS_FILE);
            if (!f.exists()) return;
            Properties p = new Properties();
            try (FileInputStream _fdbIn = new FileInputStream(f)) { p.load(_fdbIn); }
            // A missing entryCount means zero entries; a non-numeric one falls back to scanning
            // every index that could be present.
            int count;
            try {
                count = Integer.parseInt(p.getProperty("entryCount", "0"));
            } catch (NumberFormatException nfe) {
                System.err.println("FillerDatabase: invalid entryCount \u2014 " + nfe.getMessage());
                count = p.size();
            }
            for (int i = 0; i < count; i++) {
                String path    = p.getProperty("entry.path." + i, "");
                String typeStr = p.getProperty("entry.type." + i, FillerEntry.Type.FILE.name());
                // Indexes with no path are skipped, so gaps in the file shrink the list.
                if (path.isEmpty()) continue;
                // An unknown type name skips only this entry.
                FillerEntry.Type type;
                try {
                    type = FillerEntry.Type.valueOf(typeStr);
                } catch (IllegalArgumentException iae) {
                    System.err.println("FillerDatabase: unknown entry type, skipping: " + typeStr);
                    continue;
                }
                entries.add(new FillerEntry(path, type));
            }
        } catch (Exception ex) {
            // A read failure leaves the database empty rather than partly loaded.
            ex.printStackTrace(System.err);
            entries.clear();
        }
    }

    // ── Private helpers ──

    private static final String[] AUDIO_EXTS = {
        ".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a", ".mp4"
    };

    private List<File> collectAudioFiles(File dir) {
        List<File> result = new ArrayList<>();
        // listFiles returns null for unreadable directories or I/O errors; these are treated as
        // empty.
        File[] children = dir.listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(collectAudioFiles(child));
            } else {
                // Extension match ignores case, so "Song.MP3" counts.
                String name = child.getName().toLowerCase();
                for (String ext : AUDIO_EXTS) {
                    if (name.endsWith(ext)) { result.add(child); break; }
                }
            }
        }
        return result;
    }

    private List<File> collectM3uFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(collectM3uFiles(child));
            } else if (child.getName().toLowerCase().endsWith(".m3u")) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Normalises only separators, case and trailing separators; "." and ".." parts are kept as
     * written.
     */
    private static String normPath(String path) {
        if (path == null) return "";
        String s = path.replace('/', File.separatorChar)
                       .replace('\\', File.separatorChar)
                       .toLowerCase();
        // The length guard keeps a lone separator such as "/" from being reduced to an empty
        // string.
        while (s.endsWith(File.separator) && s.length() > 1)
            s = s.substring(0, s.length() - 1);
        return s;
    }

}

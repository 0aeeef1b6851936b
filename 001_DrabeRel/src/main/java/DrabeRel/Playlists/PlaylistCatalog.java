package DrabeRel.Playlists;

import DrabeRel.Main;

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
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The authority over which playlists a user can see.
 *
 * <h3>Where playlists live</h3>
 * {@linkplain #playlistDir() The playlist directory} is the single
 * authoritative place: every {@code .m3u}/{@code .m3u8} found there is
 * picked up automatically and needs no registration. Defaults to
 * {@code ~/QUP Playlists}; a self-test can redirect it with
 * {@link #setDirOverrideForTest}.
 *
 * <h3>External playlists</h3>
 * A playlist can also live anywhere else (a USB stick, another machine's
 * share). These are <i>registered</i> rather than moved: the catalog
 * remembers their absolute paths in Application Files and presents them
 * alongside the local ones. Renaming or deleting an external playlist has
 * to know it is external, which is why registration is explicit.
 *
 * <p>Everything that changes the set of playlists fires
 * {@linkplain #addListener(Runnable) listeners}, so views can refresh
 * without polling the disk.
 */
public final class PlaylistCatalog {

    /**
     * Relative to Application Files; while a test redirect is set, registerFile() uses catalog.txt
     * inside the redirect directory instead.
     */
    private static final String REGISTER_FILE = "data/config/playlist-catalog.txt";

    /**
     * Only get() reads or writes this, and get() is synchronized, so at most one instance is ever
     * created.
     */
    private static PlaylistCatalog instance;

    /** Shared singleton, created on first use. */
    public static synchronized PlaylistCatalog get() {
        if (instance == null) instance = new PlaylistCatalog();
        return instance;
    }

    /**
     * Guarded by this. fireChanged() iterates over a copy, so a listener may add or remove
     * listeners while it is being run.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Test-only redirect of every file PlaylistCatalog touches (the
     * playlist dir, the external-register file, and through them
     * create/save/remove) into a scratch tree. Null in production -- the
     * paths resolve exactly as documented on {@link #playlistDir()} /
     * {@link #registerFile()}. Never set this outside of a self-test, so
     * tests can't pollute the user's real data.
     */
    private static volatile java.io.File dirOverrideForTest = null;

    /** Only for {@code DrabeRel.Playlists.PlaylistCatalogSelfTest}.
     *  Passing null restores the real resolution. */
    public static void setDirOverrideForTest(java.io.File dir) { dirOverrideForTest = dir; }

    private PlaylistCatalog() { }

    /** The directory the catalog treats as its own, created on first use. */
    public static File playlistDir() {
        // Test redirect first, else ~/QUP Playlists.
        final File override = dirOverrideForTest;
        // The volatile field is read once into a local, so a concurrent setDirOverrideForTest
        // cannot change the answer partway through this call.
        File dir = (override != null) ? override
                : new File(System.getProperty("user.home"), "QUP Playlists");
        // The mkdirs result is ignored. If the directory still cannot be used, listFiles returns
        // null later, and list() handles that.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Where the list of external playlist paths is remembered. */
    private static File registerFile() {
        final File override = dirOverrideForTest;
        // Under a test redirect the register sits inside the playlist directory itself. Its .txt
        // name keeps it out of list().
        return (override != null) ? new File(override, "catalog.txt")
                : Main.appFileMigrating(REGISTER_FILE);
    }

    /** Whether {@code f} is a list the catalog can open. */
    public static boolean isPlaylistFile(File f) {
        return f != null && f.isFile() && isPlaylistName(f.getName());
    }

    /** Name-only check; does not require the file to exist. */
    public static boolean isPlaylistName(String name) {
        if (name == null) return false;
        // Lowercasing first lets names such as "Set.M3U" and "Set.M3u8" qualify.
        final String lc = name.toLowerCase();
        return lc.endsWith(".m3u") || lc.endsWith(".m3u8");
    }

    // ----- enumeration -------------------------------------------------

    /** Every playlist the catalog knows about: the local ones sorted by
     *  file name, then the registered externals sorted by file name.
     *  A file reachable both ways is listed once. */
    public synchronized List<PlaylistFile> list() {
        // Holds canonical paths in insertion order. The first path to arrive wins, so a local file
        // that is also registered as an external appears once, as a local.
        final Set<String> seen = new LinkedHashSet<>();
        final List<PlaylistFile> out = new ArrayList<>();
        // Null when the directory cannot be listed. The catalog then shows only the externals.
        final File[] files = playlistDir().listFiles((d, n) -> isPlaylistName(n));
        if (files != null) {
            // Case-insensitive, so "apple.m3u" sorts before "Banana.m3u".
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (seen.add(canon(f))) out.add(new PlaylistFile(f));
            }
        }
        // Externals are sorted on their own and appended after the locals. A local playlist
        // therefore always precedes every external, whatever the names.
        final List<File> read = readRegister();
        final List<File> externals = (read != null) ? read : new ArrayList<>();
        externals.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : externals) {
            if (seen.add(canon(f))) out.add(new PlaylistFile(f));
        }
        return out;
    }

    /** The playlist with display name {@code name}, or null.
     *  Display names are file names, so {@code "Warmup"} finds
     *  {@code Warmup.m3u}. */
    public synchronized PlaylistFile byName(String name) {
        if (name == null) return null;
        // This rescans the disk on every call. It returns the first case-insensitive match in
        // list() order, so a local playlist shadows an external that has the same display name.
        for (PlaylistFile p : list()) {
            if (p.displayName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Display names, for combos and status lines. Loads nothing. */
    public synchronized List<String> names() {
        final List<String> out = new ArrayList<>();
        for (PlaylistFile p : list()) out.add(p.displayName());
        return out;
    }

    // ----- creating ----------------------------------------------------

    /** Create an empty playlist called {@code name} (".m3u" added if
     *  missing) and return it, already saved. A playlist with the same name
     *  is returned as-is rather than clobbered. Null if the name is unusable
     *  or the file cannot be written. */
    public synchronized PlaylistFile create(String name) {
        // sanitize strips a typed extension, so "Set.m3u8" becomes the file Set.m3u.
        final String safe = sanitize(name);
        if (safe == null) return null;
        final File f = new File(playlistDir(), safe + ".m3u");
        // An existing file is returned without being loaded or written, and no listener fires.
        if (f.isFile()) return new PlaylistFile(f);
        final PlaylistFile p = new PlaylistFile(f);
        // If the save fails, the method returns null and listeners are not told.
        if (!p.save()) return null;
        fireChanged();
        return p;
    }

    /** Make {@code raw} safe to use as a file name. Returns null when there
     *  is nothing left after cleaning. */
    public static String sanitize(String raw) {
        if (raw == null) return null;
        // Only one trailing extension is removed, case-insensitively. For example " Set.M3U8 "
        // becomes "Set", and "a.m3u.m3u" becomes "a.m3u".
        String s = raw.trim().replaceFirst("(?i)\\.m3u8?$", "");
        // Path separators and the handful of characters Windows refuses
        // are replaced rather than rejected: a user typing "80s / 90s" is
        // asking for a name, not a folder.
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // "///" becomes "___", not null. Null comes only from blank input or a bare extension, for
        // example ".m3u" becomes "" and then null.
        return s.isEmpty() ? null : s;
    }

    // ----- external registration ---------------------------------------

    /** Register external playlists. Returns how many were new (files already
     *  known are ignored, as are non-playlist files and files that no longer
     *  exist). Registered files are left exactly where they are. */
    public synchronized int register(List<File> files) {
        if (files == null || files.isEmpty()) return 0;
        final Set<String> have = new LinkedHashSet<>();
        // This is seeded with everything already listed, locals included, so registering a file
        // from the playlist directory counts as already known.
        for (PlaylistFile p : list()) have.add(canon(p.file()));
        final List<File> externals = readRegister();

        int added = 0;
        for (File f : files) {
            if (!isPlaylistFile(f)) continue;
            // The same set also drops duplicates within this batch. Two spellings of one path are
            // caught because both canonicalise to the same string.
            if (!have.add(canon(f))) continue;   // already known
            // The File is kept as passed in. writeRegister stores its absolute path.
            externals.add(f);
            added++;
        }
        // Nothing is written and no listener fires when no file was new.
        if (added > 0) {
            writeRegister(externals);
            fireChanged();
        }
        return added;
    }

    /** Register every playlist under {@code dir} (recursively, up to eight
     *  levels down, so a whole folder of lists can be imported at once). */
    public synchronized int registerFolder(File dir) {
        final List<File> found = new ArrayList<>();
        collect(dir, found, 0);
        return register(found);
    }

    private static void collect(File dir, List<File> out, int depth) {
        // The starting folder is depth 0, so folders down to depth 8 are scanned and deeper ones
        // are skipped silently.
        if (dir == null || !dir.isDirectory() || depth > 8) return;
        final File[] kids = dir.listFiles();
        // Unreadable folders yield null and are skipped without any report.
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) collect(k, out, depth + 1);
            else if (isPlaylistFile(k)) out.add(k);
        }
    }

    /**
     * Stop showing {@code playlist} and, for a local one, delete its file.
     * An external is un-registered rather than deleted, so its file stays
     * on disk.
     *
     * @return true when the entry is gone from the catalog
     */
    public synchronized boolean remove(PlaylistFile playlist) {
        if (playlist == null) return false;
        final File f = playlist.file();

        final List<File> externals = readRegister();
        // Entries are compared by canonical path, so a register entry spelled differently still
        // matches. Every matching entry is removed, not just the first.
        final boolean wasExternal = externals.removeIf(e -> canon(e).equals(canon(f)));
        if (wasExternal) {
            writeRegister(externals);
            fireChanged();
            return true;
        }

        // Not registered as external: delete the file itself.
        final boolean gone = !f.exists() || f.delete();
        if (gone) {
            fireChanged();
        } else {
            System.err.println("[PlaylistCatalog] could not delete " + f);
        }
        return gone;
    }

    /**
     * Rename a playlist to {@code newName}.
     *
     * <p><b>The playlist is renamed on disk, not just in the catalog.</b>
     * An external is renamed on disk too -- it is the same kind of file --
     * and its new path written back to the register.
     *
     * @return the renamed playlist, or null if the name is unusable, the
     *         rename fails, or the target already exists (renaming "A" to
     *         "B" must never quietly delete B)
     */
    public synchronized PlaylistFile rename(PlaylistFile playlist, String newName) {
        final String safe = sanitize(newName);
        // A non-null playlist with an unusable name also yields null, before the disk is touched.
        if (playlist == null || safe == null) return null;

        final File src = playlist.file();
        // Keep the original extension: a .m3u8 stays a .m3u8.
        final String ext = src.getName().toLowerCase().endsWith(".m3u8") ? ".m3u8" : ".m3u";
        // The target is in the source's own folder, so an external stays where it is and a local
        // stays in the playlist directory.
        final File dst = new File(src.getParentFile(), safe + ext);
        // When the canonical paths match (same name, or a file system that considers them equal),
        // the original object is returned and listeners do not fire.
        if (canon(dst).equals(canon(src))) return playlist;   // no-op rename
        if (dst.exists()) return null;
        // File.renameTo reports failure only by returning false, so no reason is available to log.
        if (!src.renameTo(dst)) {
            System.err.println("[PlaylistCatalog] rename failed: " + src + " -> " + dst);
            return null;
        }

        // Keep the external register pointing at the right place.
        final List<File> externals = readRegister();
        boolean touched = false;
        // Every entry resolving to the old path is updated, including duplicates.
        for (int i = 0; externals != null && i < externals.size(); i++) {
            if (canon(externals.get(i)).equals(canon(src))) { externals.set(i, dst); touched = true; }
        }
        if (touched) writeRegister(externals);

        fireChanged();
        // A new object is returned. The caller's old PlaylistFile still points at the path that no
        // longer exists.
        return new PlaylistFile(dst);
    }

    /** Export a copy of the playlist to {@code dest} without changing the
     *  catalog. */
    public synchronized boolean export(PlaylistFile playlist, File dest) {
        if (playlist == null || dest == null) return false;
        // dest may be anywhere. It is not registered, and no listener fires.
        PlaylistFile copy = new PlaylistFile(dest);
        // A fresh list, so later edits to the copy or the original do not reach the other.
        copy.setTracks(new ArrayList<>(playlist.load().tracks()));
        return copy.save();
    }

    // ----- external register I/O ---------------------------------------

    private List<File> readRegister() {
        final List<File> out = new ArrayList<>();
        final File reg = registerFile();
        // A missing register is the normal state when nothing is registered, and it reads as an
        // empty list.
        if (!reg.isFile()) return out;
        // A read that fails must STOP THE WRITE: handing back a partial list
        // would let the next register() write the file back without the
        // entries that could not be read. Null means "do not touch the
        // register".
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(reg), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // The header lines written by writeRegister start with "#", so they are skipped
                // here.
                if (line.isEmpty() || line.startsWith("#")) continue;
                final File f = new File(line);
                // Entries whose file is gone, or is no longer a playlist, are dropped here. The
                // next writeRegister then drops them from disk for good.
                if (isPlaylistFile(f)) out.add(f);
            }
        } catch (Exception ex) {
            System.err.println("[PlaylistCatalog] could not read " + reg + " -- " + ex
                    + " -- refusing to rewrite it from a failed read");
            return null;
        }
        return out;
    }

    private void writeRegister(List<File> externals) {
        if (externals == null) return;  // defense in depth behind readRegister
        final File reg = registerFile();
        final File dir = reg.getParentFile();
        // The mkdirs result is unchecked. If the folder is still missing, opening the temp file
        // fails below and is reported there.
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The register is the ONLY record of the external playlists the
        // user pointed QUP at. Write-then-rename so a crash cannot leave a
        // truncated file that silently forgets them.
        final File tmp = new File(reg.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
            w.write("# QUP playlist catalog -- external .m3u files, one absolute path per line.");
            w.newLine();
            w.write("# Playlists in \"" + playlistDir().getPath() + "\" are picked up automatically");
            w.newLine();
            w.write("# and do not need an entry here. Safe to hand-edit.");
            w.newLine();
            for (File f : externals) { w.write(f.getAbsolutePath()); w.newLine(); }
            w.flush();
            // Forces the bytes to disk before the rename, so the replacement never points at
            // unwritten data.
            fos.getFD().sync();
        } catch (Exception ex) {
            System.err.println("[PlaylistCatalog] could not write " + reg + " -- " + ex
                    + " -- the existing register is untouched");
            // Only the temp file is discarded. The previous register stays in place unchanged.
            tmp.delete();
            return;
        }
        try {
            // REPLACE_EXISTING is needed because the register usually exists already. If the move
            // fails, the old register stays and the .tmp may remain.
            Files.move(tmp.toPath(), reg.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            System.err.println("[PlaylistCatalog] could not replace " + reg + " -- " + ex);
        }
    }

    private static String canon(File f) {
        // Canonicalising can fail, for example on an unreachable share. The absolute path is then
        // used, which still compares consistently within one run.
        try { return f.getCanonicalPath(); } catch (Exception ignored) { return f.getAbsolutePath(); }
    }

    // ----- change notification -----------------------------------------

    /** Listeners fired whenever the set of playlists changes -- from any
     *  thread; callers needing the EDT marshal themselves. */
    public synchronized void addListener(Runnable r) {
        // The same Runnable instance is added only once, so adding it twice does not make it run
        // twice.
        if (r != null && !listeners.contains(r)) listeners.add(r);
    }

    public synchronized void removeListener(Runnable r) { listeners.remove(r); }

    public void fireChanged() {
        final List<Runnable> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(listeners); }
        for (Runnable r : snapshot) {
            // One listener throwing is logged and does not stop the others from running.
            try { r.run(); } catch (RuntimeException ex) {
                System.err.println("[PlaylistCatalog] listener threw: " + ex);
            }
        }
    }

}

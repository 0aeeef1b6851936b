package DrabeRel.Dj;

import DrabeRel.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The crate bag behind Auto DJ's crate support -- a named collection of crates
 * (each its own {@link AutoDjCrate}) with one "active" crate at a time.
 * Swapping crates is a pointer flip via {@link #setActiveCrate(String)}, which
 * also hands the new crate to the engine.
 *
 * <h2>Storage layout</h2>
 * <p>Every crate is backed by its own {@code .txt} file in {@code data/dj/crates/}.
 * File names are the user-facing crate names sanitised for the filesystem;
 * adding a new crate writes a file with only the header lines, so the crate
 * exists on disk even before it's used. Every change to a crate rewrites its
 * file, and a failure to read one crate doesn't lose the others.</p>
 *
 * <p>An empty store is never left behind: if no crates exist on disk, a fresh
 * empty {@code Default} crate is created so the engine always has somewhere
 * to pull from.</p>
 *
 * <h2>Threading</h2>
 * <p>{@link #activeCrateName()} reads a single {@code volatile} field without
 * locking. Other accessors and mutations serialise through {@code synchronized}.
 * {@link #getCrateNames()} returns names in load / creation order.</p>
 */
public final class AutoDjCrateStore {
    private final AutoDj auto;
    private final LinkedHashMap<String, AutoDjCrate> crates = new LinkedHashMap<String, AutoDjCrate>();
    private volatile String activeName;

    AutoDjCrateStore(AutoDj auto) {
        this.auto = auto;
        loadAll();
        // The constructor keeps the store from being empty: after this step at least one crate
        // exists, so iterator().next() below cannot fail.
        if (crates.isEmpty()) {
            // Guarantee a working crate even on a totally empty workspace.
            // Start empty; the picker shows it; the user adds songs.
            createCrate("Default");
        }
        // Active crate: the first one loaded -- the user can switch via the picker
        // at any time.
        setActiveCrate(crates.keySet().iterator().next());
    }

    /**
     * Every crate name, in load / creation order. Returns a copy so the caller can
     * iterate without holding the store lock.
     */
    public synchronized List<String> getCrateNames() {
        return new ArrayList<String>(crates.keySet());
    }

    /** Name of the active crate, or {@code null} only if the store is empty. */
    public String activeCrateName() {
        return activeName;
    }

    /** The active crate, or {@code null} only if the store is empty. */
    public synchronized AutoDjCrate activeCrate() {
        return crates.get(activeName);
    }

    /** The crate with {@code name}, or {@code null} if no such crate exists. */
    public synchronized AutoDjCrate crateNamed(String name) {
        return crates.get(name);
    }

    /**
     * Create a new empty crate with a sanitised {@code rawName}, write its file,
     * and return the resulting name. Returns {@code null} if the sanitised name is
     * blank or collides with an existing crate.
     */
    public synchronized String createCrate(String rawName) {
        String name = sanitizeName(rawName);
        if (name == null) return null;
        if (crates.containsKey(name)) return null;
        AutoDjCrate crate = new AutoDjCrate();
        // The save hook captures the sanitised name, so every change to the crate rewrites this
        // crate's own file.
        crate.setOnChange(() -> writeCrate(name));
        crates.put(name, crate);
        writeCrate(name); // Empty file lands on disk immediately.
        return name;
    }

    /**
     * Delete the crate with {@code name}: remove it from the in-memory map, delete its
     * {@code .txt} file, and -- if it was the active crate -- promote to the first
     * remaining crate. Refuses to delete the last remaining crate (Auto DJ always
     * needs somewhere to pull from); returns silently.
     */
    public synchronized void deleteCrate(String name) {
        if (name == null) return;
        if (!crates.containsKey(name)) return;
        // This guard repeats the pane's check inside the lock, so a concurrent caller still cannot
        // empty the store.
        if (crates.size() <= 1) return;
        crates.remove(name);
        File f = crateFile(name);
        if (f.isFile() && !f.delete()) {
            System.err.println("[AutoDjCrateStore] could not delete " + f);
        }
        // The active crate is promoted only after the removal, so the first remaining crate is
        // never the deleted one.
        if (name.equals(activeName)) {
            setActiveCrate(crates.keySet().iterator().next());
        }
    }

    /**
     * Make the crate named {@code name} the active crate. The engine's live crate
     * reference is swapped too. Silently ignores an unknown name -- protects against
     * a stale picker selection after a delete.
     */
    public synchronized void setActiveCrate(String name) {
        AutoDjCrate crate = crates.get(name);
        if (crate == null) return;
        // activeName is volatile, so activeCrateName() can read it without the lock. It is written
        // only after the name has been found in the map.
        this.activeName = name;
        auto.setActiveCrateRef(crate);
    }

    // -----------------------------------------------------------------------
    // Test surface -- swap in an alternate crates directory
    // -----------------------------------------------------------------------

    /** Test-only override path for the crates directory. */
    private static volatile File crateDirOverrideForTest = null;

    public static void setCrateDirOverrideForTest(File dir) {
        crateDirOverrideForTest = dir;
    }

    private File crateDir() {
        File dir = crateDirOverrideForTest != null ? crateDirOverrideForTest : Main.appFile("data/dj/crates");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    // -----------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------

    /**
     * Replace filesystem-unsafe characters with spaces, collapse whitespace, trim, and
     * reject names that can't make a file (empty, all-dots). Names longer than 60
     * characters are clipped.
     */
    private String sanitizeName(String raw) {
        if (raw == null) return null;
        // Replace characters that are special in Windows filesystems (and control
        // whitespace) with spaces, then collapse whitespace.
        String s = raw.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", " ").replaceAll("\\s+", " ").trim();
        // Strip trailing dots so "..." / "." style names can't shadow other files.
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim();
        // The name is clipped after the dots are stripped, so trimming at the cut can leave a
        // trailing dot. For example, a name whose 60th character is "." keeps it.
        if (s.length() > 60) s = s.substring(0, 60).trim();
        return s.isEmpty() ? null : s;
    }

    private File crateFile(String name) {
        return new File(crateDir(), name + ".txt");
    }

    private void writeCrate(String name) {
        AutoDjCrate crate = crates.get(name);
        if (crate == null) return;
        // Opening the FileOutputStream truncates the file before it is written, so a failure
        // during the write can leave the file partly written. The error is logged and the
        // in-memory crate is kept.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(crateFile(name)), "UTF-8"))) {
            writer.println("# QUP Auto DJ crate");
            writer.println("# name: " + name);
            for (String path : crate.snapshot()) {
                writer.println(path);
            }
        } catch (Exception e) {
            System.err.println("[AutoDjCrateStore] could not save crate " + name + ": " + e);
        }
    }

    /**
     * Read every {@code .txt} in the crates directory into a crate. The display
     * name is the filename minus {@code .txt}; if the file carries a {@code # name:}
     * header (produced by this store's writer) it overrides the filename. Blank /
     * comment lines are skipped. Unreadable files are skipped, not fatal.
     */
    private void loadAll() {
        crates.clear();
        File dir = crateDir();
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".txt"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String display = stripExtension(f.getName());
            AutoDjCrate crate = new AutoDjCrate();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.startsWith("#")) {
                        // The 7 in substring(7) is the length of "# name:". The match ignores
                        // case, but the remainder is sanitised again, so a hand-edited header
                        // cannot bring in unsafe characters.
                        if (line.toLowerCase().startsWith("# name:")) {
                            String n = sanitizeName(line.substring(7));
                            if (n != null) display = n;
                        }
                        continue;
                    }
                    // The save hook is attached only after loading, so bulk-loading
                    // doesn't rewrite the file per line.
                    crate.add(line);
                }
            } catch (Exception e) {
                System.err.println("[AutoDjCrateStore] skipping unreadable crate " + f.getName() + ": " + e);
                continue;
            }
            final String nameForHook = display;
            crate.setOnChange(() -> writeCrate(nameForHook));
            // Two files that resolve to the same display name collide here: the later file in
            // sorted order replaces the earlier one in the map.
            crates.put(display, crate);
        }
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}

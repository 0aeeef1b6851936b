package DrabeRel.Plugin;

import DrabeRel.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Deferred plugin installs and removals.
 *
 *  - A staged overwrite is just a jar copied to <dataPluginsDir()>/staged/.
 *    When {@link #applyPending()} runs it is moved over any existing jar of
 *    the same name in dataPluginsDir().
 *  - A staged uninstall is just a file name written to pending-remove.txt;
 *    when {@link #applyPending()} runs the matching jar is deleted.
 *  - Tool paths written to pending-remove-tools.txt are deleted the same way.
 */
public final class PluginStaging {

    private static final Logger LOG = Logger.getLogger(PluginStaging.class.getName());

    /** Plugin jars bundled with the application. */
    public static File appPluginsDir() {
        return Main.appFile("plugins");
    }

    /** Where imported plugin jars live. */
    public static File dataPluginsDir() {
        // Resolving "plugins/data" and taking its parent gives the same folder that
        // pluginDataDirIds() searches for a "data" child.
        return Main.appFile("plugins/data").getParentFile();
    }

    /** Where staged overwrites are parked until the next launch. */
    public static File stagedDir() {
        return new File(dataPluginsDir(), "staged");
    }

    /** Holds one jar file name per line: plugins waiting to be deleted. */
    public static File pendingRemoveFile() {
        return new File(dataPluginsDir(), "pending-remove.txt");
    }

    /** Holds one tool-file path per line, relative to dataPluginsDir(). */
    public static File pendingToolRemoveFile() {
        return new File(dataPluginsDir(), "pending-remove-tools.txt");
    }

    /** Whether anything at all is waiting to be applied. */
    public static boolean hasPending() {
        File[] staged = stagedDir().listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        return (staged != null && staged.length > 0)
                || !readPendingRemove().isEmpty()
                || !readLines(pendingToolRemoveFile()).isEmpty();
    }

    /** Jar names staged for install/overwrite. */
    public static Set<String> stagedNames() {
        Set<String> out = new LinkedHashSet<>();
        File[] staged = stagedDir().listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (staged != null) {
            for (File f : staged) {
                out.add(f.getName());
            }
        }
        return out;
    }

    /** Jar names staged for removal. */
    public static Set<String> pendingRemoveNames() {
        return readPendingRemove();
    }

    /** What was done during an apply. */
    public static final class Result {
        public final List<String> installed = new ArrayList<>();
        public final List<String> removed = new ArrayList<>();
        public final List<String> failed = new ArrayList<>();

        public boolean changedAnything() {
            // Failures alone do not count as a change.
            return !installed.isEmpty() || !removed.isEmpty();
        }
    }

    /**
     * Apply staged removals, tool removals and installs/overwrites, in that
     * order. Problems are logged and recorded in the result.
     */
    public static Result applyPending() {
        Result r = new Result();
        File dataDir = dataPluginsDir();
        try {
            // If the data directory can't be created, nothing is applied and every queue stays on
            // disk for the next run.
            if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
                LOG.warning("PluginStaging: cannot create " + dataDir);
                return r;
            }
        } catch (SecurityException ex) {
            LOG.warning("PluginStaging: " + ex);
            return r;
        }

        // Removals first.
        Set<String> remove = readPendingRemove();
        if (!remove.isEmpty()) {
            for (String name : remove) {
                File f = new File(dataDir, safeName(name));
                // A name that is already gone, or that is a directory, is skipped silently. It is
                // not counted as removed or failed.
                if (!f.isFile()) {
                    continue;
                }
                if (f.delete()) {
                    r.removed.add(name);
                    LOG.info("PluginStaging: removed " + name);
                } else {
                    r.failed.add(name);
                    LOG.warning("PluginStaging: could not delete " + f);
                }
            }
            // The queue is cleared even if some deletions failed.
            if (!pendingRemoveFile().delete() && pendingRemoveFile().isFile()) {
                LOG.warning("PluginStaging: could not clear " + pendingRemoveFile());
            }
        }

        // Tool removals.
        Set<String> tools = readLines(pendingToolRemoveFile());
        if (!tools.isEmpty()) {
            for (String rel : tools) {
                File f = toolPath(rel);
                if (f == null) {
                    // Refuse anything outside the tools roots rather than delete it.
                    LOG.warning("PluginStaging: refused tool path " + rel);
                    continue;
                }
                if (!f.exists()) {
                    continue;
                }
                // A tool directory is counted as removed only if every file under it, and the
                // directory itself, was deleted.
                if (deleteTree(f)) {
                    r.removed.add(rel);
                    LOG.info("PluginStaging: removed tool " + rel);
                } else {
                    r.failed.add(rel);
                    LOG.warning("PluginStaging: could not fully delete " + f);
                }
            }
            if (!pendingToolRemoveFile().delete() && pendingToolRemoveFile().isFile()) {
                LOG.warning("PluginStaging: could not clear " + pendingToolRemoveFile());
            }
        }

        // Installs: move staged jars over whatever is at the destination.
        File[] staged = stagedDir().listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (staged != null) {
            for (File f : staged) {
                File dest = new File(dataDir, f.getName());
                try {
                    // REPLACE_EXISTING overwrites an imported jar of the same name. One failed
                    // move is recorded, and the remaining jars are still tried.
                    Files.move(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    r.installed.add(f.getName());
                    LOG.info("PluginStaging: installed " + f.getName());
                } catch (IOException ex) {
                    r.failed.add(f.getName());
                    LOG.warning("PluginStaging: could not install " + f.getName() + ": " + ex);
                }
            }
        }
        return r;
    }

    /**
     * The jar set the plugin classloader should read, in load order: the
     * bundled jars first, then the imported jars in dataPluginsDir() (which
     * shadow a bundled jar of the same name).
     */
    public static List<File> jarsInLoadOrder() {
        Map<String, File> byName = new LinkedHashMap<>();
        addJars(byName, appPluginsDir());
        // The data jars are put into the map second, so a same-named entry replaces the bundled
        // File. LinkedHashMap keeps that key in its first-insertion slot, so the replacement keeps
        // the bundled jar's position.
        addJars(byName, dataPluginsDir());
        return new ArrayList<>(byName.values());
    }

    /**
     * True if this jar name is present in the bundled plugins folder and not
     * shadowed by an imported jar of the same name.
     */
    public static boolean isBundled(String jarName) {
        return new File(appPluginsDir(), safeName(jarName)).isFile()
                && !new File(dataPluginsDir(), safeName(jarName)).isFile();
    }

    private static void addJars(Map<String, File> into, File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] jars = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (jars == null) {
            return;
        }
        for (File j : jars) {
            into.put(j.getName(), j);
        }
    }

    /**
     * Names of the plugin data directories that are not empty. Only the
     * direct children of each directory are looked at.
     */
    public static Set<String> pluginDataDirIds() {
        Set<String> out = new LinkedHashSet<>();
        File data = new File(dataPluginsDir(), "data");
        File[] kids = data.listFiles();
        if (kids == null) {
            return out;
        }
        for (File k : kids) {
            if (k.isDirectory()) {
                String[] contents = k.list();
                // Only non-empty directories are listed. A null from list(), for example an
                // unreadable directory, is treated as empty.
                if (contents != null && contents.length > 0) {
                    out.add(k.getName());
                }
            }
        }
        return out;
    }

    /** Queue a jar for deletion on the next launch. Adds to the queue, so two uninstalls stack. */
    public static void markForRemoval(String jarName) throws IOException {
        Set<String> all = readPendingRemove();
        // The name is stored already stripped, so the same jar queued twice collapses into one
        // line of the set.
        all.add(safeName(jarName));
        File dataDir = dataPluginsDir();
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot create " + dataDir);
        }
        // The whole queue is rewritten on each call, joined with "\n" and with no trailing
        // newline.
        Files.write(pendingRemoveFile().toPath(), String.join("\n", all).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Queue a tool file or directory for deletion on the next launch. Only
     * paths under bin/ or data/&lt;id&gt;/bin/ are accepted.
     */
    public static void markToolForRemoval(String rel) throws IOException {
        if (toolPath(rel) == null) {
            throw new IOException("not a tool path: " + rel);
        }
        Set<String> all = readLines(pendingToolRemoveFile());
        // Separators are stored as '/', so cancelToolRemoval matches however the caller wrote the
        // path.
        all.add(rel.replace('\\', '/'));
        File dataDir = dataPluginsDir();
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot create " + dataDir);
        }
        Files.write(pendingToolRemoveFile().toPath(), String.join("\n", all).getBytes(StandardCharsets.UTF_8));
    }

    /** Undo {@link #markToolForRemoval} before it has run. */
    public static void cancelToolRemoval(String rel) {
        Set<String> all = readLines(pendingToolRemoveFile());
        // Nothing is written unless the entry was actually queued.
        if (!all.remove(rel.replace('\\', '/'))) {
            return;
        }
        try {
            // An empty queue deletes the file instead of leaving an empty file behind. Either way
            // hasPending() sees nothing pending from it.
            if (all.isEmpty()) {
                pendingToolRemoveFile().delete();
            } else {
                Files.write(pendingToolRemoveFile().toPath(), String.join("\n", all).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            LOG.warning("could not rewrite " + pendingToolRemoveFile() + ": " + ex);
        }
    }

    /** Tool paths waiting to be deleted. */
    public static Set<String> pendingToolRemovals() {
        return readLines(pendingToolRemoveFile());
    }

    /**
     * Resolve a queued tool path to a file, refusing anything that could walk
     * out of dataPluginsDir(). Only the two tool roots are accepted. Returns
     * null for anything it will not delete.
     */
    static File toolPath(String rel) {
        if (rel == null) {
            return null;
        }
        String r = rel.replace('\\', '/');
        // Plain string checks run before any filesystem lookup: a leading slash, any "..", or a
        // colon (drive letter) is refused outright. This also refuses harmless names that merely
        // contain "..", such as "a..b".
        if (r.startsWith("/") || r.contains("..") || r.contains(":")) {
            return null;
        }
        String[] parts = r.split("/");
        // "bin/x" needs at least two parts and "data/<id>/bin/x" needs four, so the bare roots
        // "bin" or "data/id/bin" are never accepted.
        boolean shared = parts.length >= 2 && parts[0].equals("bin");
        boolean privateData = parts.length >= 4
                && parts[0].equals("data") && parts[2].equals("bin");
        if (!shared && !privateData) {
            return null;
        }
        try {
            // Both sides are canonicalized, so symlinks are resolved before the prefix test.
            // Path.startsWith compares whole name elements, so a sibling like "plugins2" never
            // matches "plugins".
            File root = dataPluginsDir().getCanonicalFile();
            File f = new File(root, r).getCanonicalFile();
            // Must stay under the root and must not be the root itself.
            return f.toPath().startsWith(root.toPath()) && !f.equals(root) ? f : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static boolean deleteTree(File f) {
        boolean ok = true;
        // listFiles returns null for a plain file or an unreadable directory. Either way only f
        // itself is deleted.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) {
            for (File k : kids) {
                ok &= deleteTree(k);
            }
        }
        // Deletion runs depth-first. The directory delete fails while any child remains, and ok
        // stays false if any child failed, even when the parent delete succeeds.
        return f.delete() && ok;
    }

    private static Set<String> readLines(File f) {
        Set<String> out = new LinkedHashSet<>();
        if (!f.isFile()) {
            return out;
        }
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
        } catch (IOException ex) {
            LOG.warning("could not read " + f + ": " + ex);
        }
        return out;
    }

    /** Cancel a pending overwrite or removal before it has been applied. */
    public static void cancel(String jarName) {
        String n = safeName(jarName);
        File staged = new File(stagedDir(), n);
        // A staged jar is un-staged and its removal entry is dropped in the same call, so the name
        // ends up with nothing pending.
        if (staged.isFile() && !staged.delete()) {
            LOG.warning("could not un-stage " + staged);
        }
        Set<String> all = readPendingRemove();
        if (all.remove(n)) {
            try {
                if (all.isEmpty()) {
                    pendingRemoveFile().delete();
                } else {
                    Files.write(pendingRemoveFile().toPath(),
                            String.join("\n", all).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ex) {
                LOG.warning("could not rewrite " + pendingRemoveFile() + ": " + ex);
            }
        }
    }

    private static Set<String> readPendingRemove() {
        Set<String> out = new LinkedHashSet<>();
        File f = pendingRemoveFile();
        if (!f.isFile()) {
            return out;
        }
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (!s.isEmpty()) {
                    // Names are passed through safeName when they are read, not only when they are
                    // written, so a hand-edited line such as "../x.jar" still only matches inside
                    // dataPluginsDir().
                    out.add(safeName(s));
                }
            }
        } catch (IOException ex) {
            LOG.warning("could not read " + f + ": " + ex);
        }
        return out;
    }

    /** Strip any path components so a bad entry can't delete outside the folder. */
    static String safeName(String name) {
        String n = name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) {
            n = n.substring(slash + 1);
        }
        // The result can be empty: for "a/" or ".." it is "". new File(dir, "") is not a regular
        // file, so removal skips it and isBundled returns false.
        return (n.equals(".") || n.equals("..")) ? "" : n;
    }

    private PluginStaging() {
    }
}

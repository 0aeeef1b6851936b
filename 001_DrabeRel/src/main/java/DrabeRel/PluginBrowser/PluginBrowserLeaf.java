package DrabeRel.PluginBrowser;

import DrabeRel.Components.ComponentInstaller;
import DrabeRel.Components.Platform;
import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryNode;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.PluginStaging;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The Media Library leaf for the Plugin Browser: lists the catalog's plugins together with
 * their installed state and the availability of the components they declare.
 */
public final class PluginBrowserLeaf {
    public static final String KEY = "plugin_browser";

    private PluginBrowserLeaf() {}

    /** Cached-catalog directory: {@code data/plugin-catalog}. */
    static File cacheDir() { return Main.appFile("data/plugin-catalog"); }

    /** Add the Plugin Browser tab under General. Shows cached data if present, else the offline
     *  state; a background worker probes component availability WITHOUT downloading anything
     *  and refreshes the catalog, rebuilding the model when the catalog was updated. */
    public static void install(MediaLibraryWindow library, String engineVersion) {
        final String platform = Platform.current();
        final CatalogCache cache = new CatalogCache(cacheDir(), CatalogCache.base());

        RepoIndex cached = cache.readCached(platform);
        final BrowserModel model = new BrowserModel(cached != null ? cached : RepoIndex.empty(),
            platform, engineVersion);
        // Applying the installed state before the panel is built lets the first paint already show
        // checkmarks.
        applyInstalledState(model);          // warm start: checkmarks right away, before network/probe

        final PluginBrowserPanel panel = new PluginBrowserPanel(model);
        panel.setOffline(cached == null, cache.cachedWhen());
        /* A plugin that was in use but is no longer loaded gets opted back in; surface it as
         * an inline note and a dialog. */
        final List<String> movedNow = stagePluginsThisUpdateMoved(model);
        panel.setNotice(movedNotice(movedNow));
        // Deferred to a later EDT turn so the dialog appears after the node has been added to the
        // library.
        SwingUtilities.invokeLater(() -> MovedPluginsNotice.maybeShow(library, movedNow));
        library.addPluginNode("Plugin Browser", panel, panel.searchComponent(), "General");

        // Background: probe components against the cached catalog (if any), then refresh
        // the catalog off the EDT.
        new SwingWorker<CatalogCache.Result, Void>() {
            @Override protected CatalogCache.Result doInBackground() {
                // Without a cached catalog there is nothing to probe yet; the probe then runs only
                // after an UPDATED refresh.
                if (cached != null) {
                    probeComponents(model);       // cheap: fills in available tools from existing installs
                    SwingUtilities.invokeLater(panel::refreshAll);
                }
                return cache.refresh(platform);
            }
            @Override protected void done() {
                CatalogCache.Result r;
                // A failed or interrupted background refresh is treated exactly like an
                // unreachable catalog, so the cached view stays up.
                try { r = get(); } catch (Exception ex) { r = CatalogCache.Result.UNREACHABLE; }
                if (r == CatalogCache.Result.UNREACHABLE) {
                    panel.setOffline(true, cache.cachedWhen());   // keep cached view, note staleness
                    return;
                }
                if (r == CatalogCache.Result.UPDATED) {
                    RepoIndex fresh = cache.readCached(platform);
                    if (fresh != null) {
                        final BrowserModel m = new BrowserModel(fresh, platform, engineVersion);
                        applyInstalledState(m);
                        // Staging runs on the fresh model here, before probing, so the toggles go
                        // into the model the panel switches to.
                        final List<String> moved = stagePluginsThisUpdateMoved(m);
                        // Probing walks the disk, so it runs on its own worker; the panel only
                        // switches models after the probe has filled in tool states.
                        new SwingWorker<Void, Void>() {
                            @Override protected Void doInBackground() { probeComponents(m); return null; }
                            @Override protected void done() {
                                // The fresh catalog can reveal a plugin that moved out, so
                                // surface it again on the fresh model.
                                panel.replaceModel(m);
                                panel.setNotice(movedNotice(moved));
                                MovedPluginsNotice.maybeShow(library, moved);
                            }
                        }.execute();
                    }
                }
                // Reached for UPDATED and UNCHANGED alike; on UPDATED the offline flag clears
                // before the second worker has swapped in the fresh model.
                panel.setOffline(false, cache.cachedWhen());      // show fresh (or cached) data + last-checked
            }
        }.execute();
    }

    /** The dir that holds component files: the parent of {@code plugins/data}. */
    static File componentRoot() { return Main.appFile("plugins/data").getParentFile(); }

    /** Cheap probe: decide which components are already available (no download) and record it in
     *  {@code model}. Builds a status-only installer from the cached component definitions, then
     *  for each distinct declared component id resolves its root dir and asks {@code check()}
     *  for its state. Runs off the EDT; failures are only logged. */
    static void probeComponents(BrowserModel model) {
        // Map distinct component id -> its root dir and the first plugin declaring it.
        Map<String, File> rootFor = new LinkedHashMap<>();
        Map<String, String> ownerFor = new LinkedHashMap<>();   // component id -> declaring plugin id
        File shared = componentRoot();
        for (RepoIndex.Entry e : model.index().plugins()) {
            for (String cid : e.components) {
                // A component declared by several plugins is probed once, and its per-plugin root
                // belongs to the first declaring plugin in catalog order.
                if (rootFor.containsKey(cid)) continue;
                ownerFor.put(cid, e.id);
                // shared -> component root; per-plugin -> <component root>/data/<owner>.
                rootFor.put(cid, model.index().isShared(cid)
                    ? shared : new File(new File(shared, "data"), e.id));
            }
        }
        // Returning here leaves every tool state unset, so the panel keeps whatever the model held
        // before.
        if (rootFor.isEmpty()) return;
        File defs = new File(cacheDir(), "components.json");
        if (!defs.isFile()) return;
        try (FileInputStream in = new FileInputStream(defs)) {
            // The two nulls leave the installer with only its definitions, enough for check() to
            // report a state.
            ComponentInstaller ci = new ComponentInstaller(in, null, null);  // status-only, disconnected
            for (Map.Entry<String, File> c : rootFor.entrySet()) {
                try {
                    ComponentInstaller.Status st = ci.check(c.getKey(), c.getValue());
                    // Both an ADOPTED (preexisting) and an INSTALLED component count as satisfied.
                    boolean adopted = st.state == ComponentInstaller.State.ADOPTED;
                    boolean satisfied = adopted || st.state == ComponentInstaller.State.INSTALLED;
                    // The plugin's own copy slot under the component root.
                    String rel = model.index().componentRelPath(c.getKey(),
                        model.index().isShared(c.getKey()) ? null : ownerFor.get(c.getKey()));
                    File own = rel == null ? null : new File(shared, rel);
                    /* Copy size: stated only for a copy that isn't adopted, measured at the
                     * plugin's own slot. The walk runs here off the EDT. */
                    long bytes = !adopted && own != null ? sizeOf(own) : 0L;
                    /* Location: the copy found (st.path), else the plugin's own copy slot. */
                    String where = st.path != null ? st.path.getAbsolutePath()
                        : own != null ? own.getAbsolutePath() : null;
                    model.setToolState(c.getKey(),
                        new BrowserModel.ToolState(satisfied, adopted, where, bytes));
                } catch (Throwable t) {
                    System.err.println("[browser] probing " + c.getKey() + " failed: " + t);
                }
            }
        } catch (Exception e) {
            System.err.println("[browser] could not read component definitions: " + e);
        }
    }

    /** Byte size of a copy. A file reports its length, a directory sums its files;
     *  anything unreadable or absent reports 0. */
    static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0L;
        if (f.isFile()) return f.length();
        // Files.walk must be closed to release directory handles, hence try-with-resources; any
        // I/O error mid-walk makes the whole size 0.
        try (Stream<Path> walk = Files.walk(f.toPath())) {
            return walk.filter(Files::isRegularFile)
                .mapToLong(p -> p.toFile().length()).sum();
        } catch (Exception e) { return 0L; }
    }

    /**
     * Opts back in every catalog plugin that is not loaded this run but still has a plugin
     * data dir, i.e. one the user was using. Returns the names toggled, for the note and the
     * dialog (empty on a normal run).
     */
    static List<String> stagePluginsThisUpdateMoved(BrowserModel model) {
        List<String> names = new ArrayList<>();
        Set<String> used = PluginStaging.pluginDataDirIds();
        // With no plugin data dirs there is nothing to restore, so the catalog loop is skipped and
        // an empty list is returned.
        if (used.isEmpty()) return names;                       // fresh install: nothing to check
        for (RepoIndex.Entry e : model.index().plugins()) {
            if (model.installed(e.id) != null) continue;        // loaded this run: fine
            if (!used.contains(e.id)) continue;                 // never had a data dir
            // toggle flips the selection, so it depends on the entry being unselected when this
            // runs; calling this twice on one model would undo it.
            model.toggle(e.id);                                 // opt back in
            names.add(e.name);
        }
        return names;
    }

    /** The panel's notice for plugins that are no longer included; null when there are none. */
    static String movedNotice(List<String> names) {
        if (names == null || names.isEmpty()) return null;
        // One name gives "X is no longer included ...", while three give "3 plugins you were using
        // ..." followed by all three names.
        return (names.size() == 1
            ? names.get(0) + " is no longer included with QUP"
            : names.size() + " plugins you were using are no longer included with QUP")
            + " — your settings and files are untouched. Apply to put "
            + (names.size() == 1 ? "it" : "them") + " back: " + String.join(", ", names) + ".";
    }

    /**
     * Builds the installed set from the loader's discovered descriptors, falls back to jar
     * filenames when none are found, then adds skins.
     */
    static void applyInstalledState(BrowserModel model) {
        List<BrowserModel.Installed> out = new ArrayList<>();
        // When the runtime registry is empty, fall back to what's actually on disk.
        List<PluginLoader.PluginDescriptor> discovered = PluginLoader.getDiscovered();
        for (PluginLoader.PluginDescriptor d : discovered) {
            out.add(new BrowserModel.Installed(d.id, d.version, d.enabled, false));
        }
        // The fallback replaces the list entirely, and its entries carry no version and are always
        // marked enabled.
        if (discovered.isEmpty()) out = bySafeModeJarNames(model);   // not booted: derive from on-disk jars
        // Skins are installed separately - fold them into the same installed set.
        try {
            for (Map.Entry<String, String> sk : SkinInstall.installed().entrySet())
                out.add(new BrowserModel.Installed(sk.getKey(), sk.getValue(), true, false));
        } catch (Throwable t) { System.err.println("[browser] listing skins: " + t); }
        model.setInstalled(out);
    }

    /**
     * Derive installed plugin ids straight from {@code plugins/} jar filenames (used when the
     * runtime registry is empty). Matches each catalog entry's {@code packageUrl} filename
     * against the names actually on disk - no jar is opened.
     */
    private static List<BrowserModel.Installed> bySafeModeJarNames(BrowserModel model) {
        List<BrowserModel.Installed> out = new ArrayList<>();
        Set<String> onDisk = new HashSet<>(PluginLoader.listPluginJarNames());
        if (onDisk.isEmpty()) return out;
        for (RepoIndex.Entry e : model.index().plugins()) {
            String jar = e.packageUrl.substring(e.packageUrl.lastIndexOf('/') + 1);
            // Matching is by exact filename, so a renamed jar on disk does not count as installed.
            if (onDisk.contains(jar))
                out.add(new BrowserModel.Installed(e.id, null, true, false));
        }
        return out;
    }

    /** A Media Library node for the Plugin Browser with the given panel and search bar. */
    public static MediaLibraryNode node(JComponent panel,
        JComponent search)
    {
        return new MediaLibraryNode(
            KEY, "Plugin Browser", null, panel, search, null);
    }
}

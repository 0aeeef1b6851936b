package DrabeRel.PluginBrowser;

import DrabeRel.Components.ComponentFetch;
import DrabeRel.Components.ComponentInstaller;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.PluginStaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies a {@link BrowserModel} cart: fetches, verifies, stages, and removes,
 * reporting progress the panel can put in a sheet.
 *
 * <p>Has no Swing in it, so the whole of “press Apply” is testable without a
 * window open.
 *
 * <h3>What an uninstall means</h3>
 *
 * <p>Plugin changes go through {@link PluginStaging} and take effect on the
 * next start. A BUNDLED plugin's “removal” disables it rather than touching the
 * file it lives in.
 *
 * <h3>Components</h3>
 *
 * <p>An install installs the components it needs. Components nothing needs any
 * more are marked for removal only when asked, after the whole cart has run.
 */
public final class PluginApply {

    public interface Listener {
        /** {@code message} is display text; {@code percent} is progress across the whole cart. */
        void step(String pluginId, String message, int percent);
    }

    /** What one plugin's step came to. */
    public static final class Outcome {
        public final String pluginId;
        public final boolean ok;
        public final String message;
        Outcome(String pluginId, boolean ok, String message) {
            this.pluginId = pluginId;
            this.ok = ok;
            this.message = message;
        }
    }

    /** The whole apply, for the panel to say something true about it. */
    public static final class Report {
        public final List<Outcome> outcomes = new ArrayList<>();
        public int installed;
        public int removed;
        public int failed;
        /** How many of the finished installs were skins. */
        public int skinsInstalled;
        public boolean restartNeeded;
        public List<Outcome> failures() {
            List<Outcome> f = new ArrayList<>();
            for (Outcome o : outcomes) if (!o.ok) f.add(o);
            return f;
        }
    }

    private final BrowserModel model;
    private final File componentsJson;
    private final Listener listener;
    private volatile boolean cancelled;

    public PluginApply(BrowserModel model, File componentsJson, Listener listener) {
        this.model = model;
        this.componentsJson = componentsJson;
        // A null listener becomes a no-op, so the steps below never need a null check.
        this.listener = listener != null ? listener : (p, m, n) -> {};
    }

    /** Best-effort: stops at the next step boundary. */
    public void cancel() { cancelled = true; }

    /**
     * Apply the whole cart.
     *
     * @param removeComponentData also reclaim the components nothing needs any
     *        more. Separate because it discards work, and the panel asks first.
     */
    public Report run(boolean removeComponentData) {
        Report report = new Report();
        // Copied because clearCart() at the end empties the model's cart.
        Map<String, BrowserModel.Intent> cart = new LinkedHashMap<>(model.cart());
        List<String> orphans = removeComponentData ? new ArrayList<>(model.orphanedComponents()) : new ArrayList<String>();
        // Who owned each orphan, read before the removals run.
        Map<String, List<String>> owners = new LinkedHashMap<>();
        // Owners are read before the loop, because uninstalling changes what the model reports as
        // owners.
        for (String cid : orphans) owners.put(cid, model.removedOwnersOf(cid));

        int done = 0;
        for (Map.Entry<String, BrowserModel.Intent> e : cart.entrySet()) {
            // After a cancel, every remaining item is still reported, as a failure, so outcomes
            // cover the whole cart.
            if (cancelled) { report.outcomes.add(new Outcome(e.getKey(), false, "cancelled")); report.failed++; continue; }
            // Progress base for this item; with 4 items the third starts at 50. max(1, ...) avoids
            // dividing by zero on an empty cart.
            int base = (int) (100.0 * done / Math.max(1, cart.size()));
            RepoIndex.Entry entry = model.entry(e.getKey());
            boolean skin = entry != null && entry.skin;
            try {
                if (e.getValue() == BrowserModel.Intent.INSTALL) {
                    if (skin) installSkin(entry, base);
                    else install(e.getKey(), base, report);
                    report.installed++;
                    if (skin) report.skinsInstalled++;
                } else {
                    if (skin) SkinInstall.uninstall(entry.id);
                    else uninstall(e.getKey());
                    report.removed++;
                }
                report.outcomes.add(new Outcome(e.getKey(), true, null));
                // A skin is live the moment its folder arrives: the loader
                // reads from disk, so no restart is needed for it.
                if (!skin) report.restartNeeded = true;
            } catch (Throwable t) {
                // Some exceptions carry no message; toString() at least gives the type.
                String why = t.getMessage() == null ? t.toString() : t.getMessage();
                report.outcomes.add(new Outcome(e.getKey(), false, why));
                report.failed++;
                model.setFailure(e.getKey(), why);
            }
            done++;
        }

        // Orphaned components are marked for removal last, after every install
        // above, and only when the apply was not cancelled.
        if (!orphans.isEmpty() && !cancelled) {
            for (String cid : orphans) {
                try { removeComponent(cid, owners.get(cid)); }
                catch (Exception ex) { log("could not reclaim " + cid + ": " + ex); }
            }
        }
        // Cleared even when items failed; the failures stay recorded through setFailure.
        model.clearCart();
        return report;
    }

    private void install(String pluginId, int base, Report report) throws Exception {
        RepoIndex.Entry entry = model.entry(pluginId);
        if (entry == null) throw new IOException("no catalog entry for " + pluginId);

        listener.step(pluginId, "downloading " + entry.name, base);
        File staged = PluginStaging.stagedDir();
        if (!staged.isDirectory() && !staged.mkdirs())
            throw new IOException("cannot create " + staged);
        String jarName = jarName(entry);
        File target = new File(staged, jarName);

        // Fetched against the sha256 the catalog publishes.
        ComponentFetch fetch = new ComponentFetch(m -> listener.step(pluginId, m, base),
                (done, total) -> {
                    // A download fills at most 8 of the item's percent; total <= 0 means the size
                    // is unknown and progress is not reported.
                    if (total > 0) listener.step(pluginId, "downloading " + entry.name,
                            base + (int) (8.0 * done / total));
                });
        fetch.fetch(entry.packageUrl, target, entry.sha256);

        try {
            installComponentsFor(entry, pluginId, base);
        } catch (Exception ex) {
            // A plugin whose components did not install is not left staged for the next start.
            target.delete();
            throw ex;
        }
        // Enabled once its components are installed.
        PluginLoader.setPluginEnabled(pluginId, true);
        listener.step(pluginId, entry.name + " staged — active after restart", base + 10);
    }

    private void installComponentsFor(RepoIndex.Entry entry, String pluginId, int base) throws Exception {
        if (entry.components.isEmpty()) return;
        if (!componentsJson.isFile())
            throw new IOException("the component definitions have not been fetched yet");

        for (String cid : entry.components) {
            // Cancellation is honoured between components, surfacing as this item's failure.
            if (cancelled) throw new InterruptedException("cancelled");
            // Reinstalling cancels any standing removal marker for this
            // component first, so the next start does not delete it.
            String rel = model.index().componentRelPath(cid,
                    model.index().isShared(cid) ? null : pluginId);
            if (rel != null) PluginStaging.cancelToolRemoval(rel);

            // A no-op for anything already present.
            if (model.isComponentSatisfied(cid)) {
                listener.step(pluginId, cid + " is already installed", base);
                continue;
            }
            // Refused up front when the component is not available on this platform.
            RepoIndex.ComponentSize cs = model.index().componentSize(cid, model.platform());
            // A null size means no information, and the install is attempted anyway.
            if (cs != null && !cs.supported)
                throw new IOException(cs.unsupportedNote != null ? cs.unsupportedNote
                        : cid + " is not available on " + PluginRow.friendly(model.platform()));
            try (FileInputStream defs = new FileInputStream(componentsJson)) {
                ComponentInstaller ci = new ComponentInstaller(defs,
                        m -> listener.step(pluginId, m, base),
                        (done, total) -> {
                            if (total > 0) listener.step(pluginId, "installing " + cid,
                                    base + (int) (8.0 * done / total));
                        });
                // A shared component goes under the plugins dir; a private one under
                // plugins/data/<plugin id>.
                ComponentInstaller.Status st = ci.install(cid, rootFor(cid, entry));
                if (st.state == ComponentInstaller.State.UNSUPPORTED)
                    throw new IOException(cid + ": " + st.detail);
                // Recorded so a later plugin in the same cart needing it finds it already
                // satisfied.
                model.setComponentSatisfied(cid, true);
            }
        }
    }

    /**
     * Download and install a skin. No restart step: a skin is read from disk
     * when it is needed, so an installed one is usable at once.
     */
    private void installSkin(RepoIndex.Entry entry, int base) throws Exception {
        listener.step(entry.id, "downloading " + entry.name, base);
        ComponentFetch fetch = new ComponentFetch(m -> listener.step(entry.id, m, base),
                (done, total) -> {
                    if (total > 0) listener.step(entry.id, "downloading " + entry.name,
                            base + (int) (8.0 * done / total));
                });
        SkinInstall.install(entry, fetch);
        listener.step(entry.id, entry.name + " installed", base + 10);
    }

    private void uninstall(String pluginId) throws Exception {
        RepoIndex.Entry entry = model.entry(pluginId);
        if (entry == null) throw new IOException("no catalog entry for " + pluginId);
        String jarName = jarName(entry);
        // A bundled plugin is disabled rather than removed.
        if (PluginStaging.isBundled(jarName)) {
            PluginLoader.setPluginEnabled(pluginId, false);
            return;
        }
        PluginStaging.markForRemoval(jarName);
    }

    /**
     * Mark one orphaned component for removal: a shared one at its shared
     * path, a private one under each plugin that owned it.
     */
    private void removeComponent(String componentId, List<String> owners) throws Exception {
        if (model.index().isShared(componentId)) {
            String rel = model.index().componentRelPath(componentId, null);
            if (rel != null) PluginStaging.markToolForRemoval(rel);
            return;
        }
        // A private component with no recorded owner has no known path and is left in place.
        if (owners == null) return; // unknown owner: leave it
        for (String owner : owners) {
            String rel = model.index().componentRelPath(componentId, owner);
            if (rel != null) PluginStaging.markToolForRemoval(rel);
        }
    }

    /** Components live alongside the writable plugins. */
    static File componentRoot() {
        return PluginStaging.dataPluginsDir();
    }

    private File rootFor(String componentId, RepoIndex.Entry owner) {
        return model.index().isShared(componentId)
                ? componentRoot()
                : new File(new File(componentRoot(), "data"), owner.id);
    }

    static String jarName(RepoIndex.Entry entry) {
        String u = entry.packageUrl;
        // The last URL path segment; a URL with no slash yields the whole string. Query strings
        // are not stripped.
        return u.substring(u.lastIndexOf('/') + 1);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private void log(String s) { System.out.println("[apply] " + s); }

    /** The components a cart would reclaim, before anything is done. */
    public Set<String> orphansPreview() {
        // A copy, so the caller cannot alter the model's set.
        return new LinkedHashSet<>(model.orphanedComponents());
    }
}

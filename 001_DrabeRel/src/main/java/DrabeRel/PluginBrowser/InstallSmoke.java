/*
 * Runs a live, end-to-end install and uninstall of one catalog entry, printing PASS or FAIL for
 * each check and exiting with status 1 if any check failed. main fetches and parses the catalog
 * through CatalogCache and finds the entry in a BrowserModel. A skin is handed to skin(); a jar is
 * driven through the cart, PluginApply, PluginStaging.applyPending and the loader, and then
 * removed the same way. Every check goes through check(), which adds to the shared static failure
 * count. finish() reports that count and calls System.exit, so each early return calls it first.
 */
package DrabeRel.PluginBrowser;

import DrabeRel.BuildInfo;
import DrabeRel.Components.ComponentFetch;
import DrabeRel.Components.Platform;
import DrabeRel.Components.PluginComponentsImpl;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.PluginStaging;

import java.io.File;
import java.util.Arrays;

/**
 * Installs and uninstalls one plugin or skin from the LIVE catalog and checks
 * each step, exiting non-zero when any check fails.
 *
 * <pre>
 *   java -cp ... DrabeRel.PluginBrowser.InstallSmoke &lt;pluginId&gt; [baseUrl]
 * </pre>
 */
public final class InstallSmoke {
    /**
     * Failures counted across the whole run; finish() maps 0 to exit status 0 and anything else to
     * 1.
     */
    private static int failed = 0;
    public static void main(String[] args) throws Exception {
        // With no arguments the built-in id and base URL are used; a second argument replaces only
        // the base URL.
        final String pluginId = args.length > 0 ? args[0] : "com.cyvatix.metadataeditor";
        final String base = args.length > 1 ? args[1] : "https://plugin-catalog.example/plugins/api/v1";
        final String platform = Platform.current();

        System.out.println("[smoke] " + pluginId + " from " + base);
        System.out.println("[smoke] DATA_HOME/plugins = " + PluginStaging.dataPluginsDir());

        // The destination must not be the app image's own plugin folder.
        boolean separate = !PluginStaging.dataPluginsDir().getCanonicalFile()
                .equals(PluginStaging.appPluginsDir().getCanonicalFile());
        // Canonical files are compared so that two paths reaching the same folder count as one;
        // later steps delete jars in the data folder, so a match ends the run here.
        check("DATA_HOME is not the app image", separate);
        if (!separate) { finish(); return; }

        // 1. The live catalog.
        File cacheDir = PluginBrowserLeaf.cacheDir();
        CatalogCache cache = new CatalogCache(cacheDir, base);
        CatalogCache.Result r = cache.refresh(platform);
        // Only UNREACHABLE fails this check; any other result passes, and the cached read below
        // decides whether there is a usable index.
        check("the live catalog was fetched (" + r + ")", r != CatalogCache.Result.UNREACHABLE);
        RepoIndex idx = cache.readCached(platform);
        check("and it parses", idx != null && !idx.plugins().isEmpty());
        // An empty index fails the check above but does not stop the run; only null does, and the
        // entry lookup then fails instead.
        if (idx == null) { finish(); return; }

        BrowserModel model = new BrowserModel(idx, platform, BuildInfo.version);
        RepoIndex.Entry entry = model.entry(pluginId);
        check("the catalog contains " + pluginId, entry != null);
        if (entry == null) { finish(); return; }

        // A skin takes its own path and the run ends after it, so none of the jar steps below
        // apply to skins.
        if (entry.skin) { skin(idx, entry, cache, platform); finish(); return; }

        // Start from the state a catalog plugin can legitimately be in: absent
        // from the data folder.
        String jarName = PluginApply.jarName(entry);
        // Both the live and the staged copy are removed so the install starts from absent; delete
        // results are ignored because a missing file is the wanted state.
        new File(PluginStaging.dataPluginsDir(), jarName).delete();
        new File(PluginStaging.stagedDir(), jarName).delete();

        // 2. Put it in the cart.
        model.toggle(pluginId);
        check("it is staged in the cart", model.intent(pluginId) == BrowserModel.Intent.INSTALL);
        System.out.println("[smoke] " + model.applyLabel());

        // 3. Apply it for real: download, verify, stage.
        java.io.File defs = new java.io.File(cacheDir, "components.json");
        PluginApply apply = new PluginApply(model, defs,
                (p, m, pct) -> System.out.println("[smoke]   " + pct + "%  " + m));
        // false leaves orphaned components alone; the cart holds only this entry, which is why the
        // check below expects exactly one install.
        PluginApply.Report report = apply.run(false);
        for (PluginApply.Outcome o : report.failures())
            System.out.println("[smoke] FAILED " + o.pluginId + ": " + o.message);
        check("the install reported success", report.installed == 1 && report.failed == 0);
        check("the jar is staged, not yet live",
                new java.io.File(PluginStaging.stagedDir(), jarName).isFile());

        // 4. The restart step moves it into DATA_HOME/plugins.
        PluginStaging.applyPending();
        File installed = new File(PluginStaging.dataPluginsDir(), jarName);
        check("after a restart the jar is in the writable plugin dir", installed.isFile());
        // The isFile guard keeps sha256 from being computed on a missing file when the move
        // failed.
        check("its bytes match the sha256 the site published",
                installed.isFile() && ComponentFetch.sha256(installed)
                        .equalsIgnoreCase(entry.sha256));
        check("the loader would now see it",
                PluginLoader.listPluginJarNames().contains(jarName));
        check("the jar declares a plugin via the service loader", declaresAPlugin(installed));

        // 5. Its component arrived where the plugin will look for it.
        if (entry.components.contains("ytdlp")) {
            com.cyvatix.plugin.PluginComponents comps = new PluginComponentsImpl(pluginId);
            String before = comps.locate("ytdlp");
            check("the API locates the yt-dlp the install put in place", before != null);
            if (before != null) {
                // Deleting it proves detection reads liveness, not a record.
                new File(before).delete();
                check("and reports it missing once it is deleted",
                        comps.locate("ytdlp") == null);
                String again = comps.ensure("ytdlp", m -> System.out.println("[smoke]   repair: " + m), null);
                // The repaired path is compared with the one found before deletion, so a reinstall
                // to a different place fails.
                check("ensure() puts it back where it was",
                        before.equals(again) && new File(again).isFile());
                check("and it passes its probe again", comps.locate("ytdlp") != null);
            }
        }

        // 6. Uninstall leaves the app as it was found.
        BrowserModel back = new BrowserModel(idx, platform, BuildInfo.version);
        back.setInstalled(Arrays.asList(new BrowserModel.Installed[]{
                new BrowserModel.Installed(pluginId, entry.version, true, false)}));
        back.toggle(pluginId);
        new PluginApply(back, defs, (p, m, pct) -> {}).run(false);
        // The uninstall is only marked by the apply; this second call carries the removal out.
        PluginStaging.applyPending();
        check("and it uninstalls again", !installed.isFile());
        finish();
    }

    /**
     * A downloadable SKIN, which takes a different path from a jar.
     *
     * <p>Checks that it needs no restart, lands in {@code DATA_HOME/skins}, is
     * listed and loaded by the skin loader, has its previews locally and in the
     * catalog, and comes off again at once.
     */
    private static void skin(RepoIndex idx, RepoIndex.Entry entry, CatalogCache cache,
                             String platform) {
        // The skin's folder is named by its entry id under the skin root.
        File dir = new File(SkinInstall.userRoot(), entry.id);
        // Start from the state it can legitimately be in: not installed.
        check("this DATA_HOME starts without " + entry.id,
                !dir.exists() || deleteTree(dir));

        BrowserModel model = new BrowserModel(idx, platform, BuildInfo.version);
        // Installed state is read from disk so the row shows AVAILABLE before the install and
        // INSTALLED after it.
        PluginBrowserLeaf.applyInstalledState(model);
        check("a download-only skin reads Install",
                model.rowState(entry.id) == BrowserModel.RowState.AVAILABLE);

        model.toggle(entry.id);
        System.out.println("[smoke] " + model.applyLabel());
        check("installing a skin needs no restart", !model.cartNeedsRestart());

        PluginApply apply = new PluginApply(model, new File(PluginBrowserLeaf.cacheDir(), "components.json"),
                (p, m, pct) -> System.out.println("[smoke]   " + pct + "%  " + m));
        PluginApply.Report report = apply.run(false);
        for (PluginApply.Outcome o : report.failures())
            System.out.println("[smoke] FAILED " + o.pluginId + ": " + o.message);
        // restartNeeded stays false because PluginApply sets it only for non-skin entries.
        check("the install reported success, with no restart",
                report.installed == 1 && report.skinsInstalled == 1
                        && report.failed == 0 && !report.restartNeeded);

        check("the pack is unpacked into DATA_HOME/skins",
                new File(dir, "skin.json").isFile());
        check("the skin loader lists it at once",
                new DrabeRel.Skin.SkinPackLoader().available().containsKey(entry.id));
        check("and it loads with no problem",
                new DrabeRel.Skin.SkinPackLoader().load(entry.id, false).report.problems().isEmpty());
        // A leftover folder under skins.tmp would mean the unpacking did not finish.
        check("nothing is left half-unpacked beside it",
                !new File(Main.DATA_HOME, "skins.tmp/"+entry.id).exists());
        check("its own previews are found locally",
                SkinInstall.localPreview(entry.id, "karaoke") != null
                        && SkinInstall.localPreview(entry.id, "dj") != null);

        // The catalog's previews, through the cache.
        File pk = cache.fetchPreview(entry, "karaoke");
        File pd = cache.fetchPreview(entry, "dj");
        check("and the catalog's previews download", pk != null && pk.isFile() && pd != null && pd.isFile());

        // The state is read again so that the next toggle turns the installed skin into a removal.
        PluginBrowserLeaf.applyInstalledState(model);
        check("the row now reads Installed", model.rowState(entry.id) == BrowserModel.RowState.INSTALLED);

        model.toggle(entry.id);
        new PluginApply(model, new File(PluginBrowserLeaf.cacheDir(), "components.json"),
                (p, m, pct) -> {}).run(false);
        // No applyPending here: the skin folder must already be gone once the apply returns.
        check("and it uninstalls again, at once", !dir.exists());
    }

    /**
     * Depth-first; the result is only the root's delete, which fails if any child could not be
     * removed and the directory is not empty.
     */
    private static boolean deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        return f.delete();
    }

    /** Whether the jar registers a QUPPlugin service-loader entry. */
    private static boolean declaresAPlugin(File jar) {
        // Any failure to open or read the jar is printed and counts as not declaring a plugin.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar)) {
            return z.getEntry("META-INF/services/com.cyvatix.plugin.QUPPlugin") != null;
        } catch (Exception ex) { System.out.println("[smoke] could not read " + jar + ": " + ex); return false; }
    }

    /**
     * Ends the JVM, so nothing after a finish() call runs.
     */
    private static void finish() {
        System.out.println(failed == 0 ? "[smoke] === ALL PASSED ===" : "[smoke] === " + failed + " FAILED ===");
        System.exit(failed == 0 ? 0 : 1);
    }
    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        if (!ok) failed++;
    }
}

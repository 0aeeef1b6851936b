package DrabeRel.Components;

import DrabeRel.Main;
import DrabeRel.Plugin.PluginStaging;
import DrabeRel.PluginBrowser.CatalogCache;

import com.cyvatix.plugin.PluginComponents;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The engine's side of {@code PluginComponents}: where plugin-needed tools come from, who owns
 * them, and how a tool this install already has is recognized (and used) rather than downloaded
 * and extracted again.
 *
 * <p>This class owns only policy — the catalog, the scope, the cancel-to-the-installer wiring.
 */
public final class PluginComponentsImpl implements PluginComponents {

    private static final Logger LOG = Logger.getLogger(PluginComponentsImpl.class.getName());

    private final String pluginId;
    private final File catalogDir;
    private final File dataPluginsDir;
    /**
     * running and cancelled are volatile because cancel() may be called from another thread while
     * ensure() is blocked in install().
     */
    private volatile ComponentInstaller running;
    private volatile boolean cancelled;

    public PluginComponentsImpl(String pluginId) {
        this(pluginId, Main.appFile("data/plugin-catalog"), PluginStaging.dataPluginsDir());
    }

    /** Uses the given catalog and data directories instead of the application's own. */
    public PluginComponentsImpl(String pluginId, File catalogDir, File dataPluginsDir) {
        this.pluginId = pluginId;
        this.catalogDir = catalogDir;
        this.dataPluginsDir = dataPluginsDir;
    }

    @Override
    public String locate(String componentId) {
        try {
            // locate does not refresh the catalog; it reads only the cached definitions, so it
            // never goes to the network.
            File defs = new CatalogCache(catalogDir, CatalogCache.base()).componentsFile();
            if (!defs.isFile()) return null;               // no manifest, no memory: come back later
            ComponentInstaller.Status st;
            try (FileInputStream in = new FileInputStream(defs)) {
                st = new ComponentInstaller(in, null, null).check(componentId, rootFor(defs, componentId));
            }
            boolean usable = st.state == ComponentInstaller.State.INSTALLED
                          || st.state == ComponentInstaller.State.ADOPTED;
            // Only INSTALLED or ADOPTED with a known path counts; every other state gives null.
            return usable && st.path != null ? st.path.getAbsolutePath() : null;
        } catch (Exception e) {
            // Locate never throws: absence is a normal answer, not a fault
            LOG.warning("[components] locate " + componentId + " for " + pluginId + ": " + e);
            return null;
        }
    }

    @Override
    public String ensure(String componentId, Consumer<String> status, IntConsumer progress) throws Exception {
        // Clears a cancel left over from an earlier call; a cancel() arriving before this line is
        // therefore lost.
        cancelled = false;
        Consumer<String> say = status != null ? status : s -> {};
        File defs = definitions(say);
        try (FileInputStream in = new FileInputStream(defs)) {
            ComponentInstaller ci = new ComponentInstaller(in, say, (done, total) -> {
                // The total > 0 guard avoids dividing by zero; for example done=50 and total=200
                // report 25.
                if (progress != null && total > 0)
                    progress.accept((int) (100.0 * done / total));
            });
            running = ci;
            // cancel() sets the flag then reads running, and this sets running then reads the
            // flag, so at least one side always sees the other.
            if (cancelled) throw new InterruptedException("Cancelled");   // cancel() landed before we registered
            ComponentInstaller.Status st = ci.install(componentId, rootFor(defs, componentId));
            if (st.state == ComponentInstaller.State.UNSUPPORTED)
                throw new IOException(componentId + ": " + st.detail);
            if (st.path == null)
                throw new IOException(componentId + " installed but could not be found");
            return st.path.getAbsolutePath();
        } finally {
            // Cleared so a later cancel() does not reach an installer that has already finished.
            running = null;
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        ComponentInstaller ci = running;
        if (ci != null) ci.cancel();
    }

    /** Fetch the definitions if we can; otherwise the copy from last time, however old. */
    private File definitions(Consumer<String> say) throws IOException {
        CatalogCache cache = new CatalogCache(catalogDir, CatalogCache.base());
        try {
            cache.refresh(Platform.current());
        } catch (Exception e) {
            // The failure to look must not hide a copy that will do
            LOG.info("[components] catalog refresh failed, using cache: " + e);
        }
        File defs = cache.componentsFile();
        if (!defs.isFile())                          // unreachable AND no memory of ever seeing it
            throw new IOException("Can't reach " + CatalogCache.base() + " to find out where to download the tools from."
                                  + " Check the internet connection and try again.");
        return defs;
    }

    /**
     * A component's scope — the {@code "shared"} flag decides whether it is this plugin's alone
     * or every plugin's — names its home.
     */
    private File rootFor(File defs, String componentId) throws IOException {
        // Reads the file again on every call; a file without a "components" object throws here,
        // which locate catches and ensure passes on.
        JSONObject all = new JSONObject(new String(Files.readAllBytes(defs.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("components");
        JSONObject c = all.optJSONObject(componentId);
        boolean shared = c != null && c.optBoolean("shared", false);
        // Shared components live directly in dataPluginsDir and others in
        // dataPluginsDir/data/<pluginId>; an id missing from the definitions counts as not shared.
        return shared ? dataPluginsDir
                      : new File(new File(dataPluginsDir, "data"), pluginId);
    }
}

package DrabeRel.Plugin;

import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.MusicVideo.VisualizationPane;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.SongStore.StoreKiosk;

import com.cyvatix.plugin.AudioDspPlugin;
import com.cyvatix.plugin.CatalogEntry;
import com.cyvatix.plugin.FillerPlugin;
import com.cyvatix.plugin.LibraryMenuProvider;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PlaybackListenerPlugin;
import com.cyvatix.plugin.PlaybackSourcePlugin;
import com.cyvatix.plugin.PlaylistMenuProvider;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;
import com.cyvatix.plugin.SongStorePlugin;
import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class PluginLoader {

    private static final Logger LOG = Logger.getLogger("QUP.PluginLoader");
    private static final String PLUGINS_DIR = "plugins";

    private static final List<QUPPlugin> loadedPlugins = new ArrayList<>();
    private static final Map<String, PluginContextImpl> contexts = new LinkedHashMap<>();
    private static final Map<String, List<CatalogEntry>> catalogRegistry = new ConcurrentHashMap<>();
    private static final Map<String, KioskTabEntry> kioskTabs = new ConcurrentHashMap<>();
    private static final List<LibraryMenuRegistration> libraryMenus = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final List<PlaylistMenuRegistration> playlistMenus = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * This is built by static initialisation, so the disabled list is read once, at class load,
     * and never reloaded. Edits to the file while the app runs have no effect until a restart, and
     * in-app changes only reach disk through saveIds.
     */
    private static final Set<String> disabledPluginIds = loadDisabledIds();
    // Every plugin that was scanned at startup (loaded or skipped), for the
    // plugin-manager UI. Populated by loadPlugins(); read by the UI.
    private static final List<PluginDescriptor> discovered = new ArrayList<>();

    /** A discovered plugin and whether it is enabled (i.e. was activated). */
    public static class PluginDescriptor {
        public final String id;
        public final String name;
        public final String version;
        public boolean enabled;
        PluginDescriptor(String id, String name, String version, boolean enabled) {
            this.id = id; this.name = name; this.version = version; this.enabled = enabled;
        }
    }

    /**
     * Plugins that are not yet production quality, with the tag shown next to them in
     * the manager. They only run when their id is listed in
     * data/config/enabled_plugins.txt (and not in the disabled list).
     */
    private static final Map<String, String> EXPERIMENTAL = Map.of(
            "com.cyvatix.cdgenhance", "(EXPERIMENTAL Not production quality yet)");
    /**
     * This has to be declared after EXPERIMENTAL and the file helpers are usable, because static
     * fields initialise in textual order. It is read once, so the opt-in only counts at the next
     * loadPlugins.
     */
    private static final Set<String> optedInPluginIds = loadIds(enabledFile(), null);

    /** May this plugin be loaded/run right now? */
    private static boolean isEnabled(String id) {
        // A disabled entry overrides an opt-in: a plugin listed in both files stays off.
        if (disabledPluginIds.contains(id)) return false;    // blacklist always wins
        if (EXPERIMENTAL.containsKey(id)) return optedInPluginIds.contains(id); // default OFF
        return true;                                         // default ON
    }

    /**
     * Load all QUPPlugin implementations from JARs in the plugins/ directory.
     * For each plugin: call init(), then getConfigPanel() and register into
     * the control panel's "Plugins" section.
     */
    public static void loadPlugins() {
        // Apply any pending plugin installs/removals before scanning.
        PluginStaging.Result staging = PluginStaging.applyPending();
        if (staging.changedAnything()) {
            LOG.info("Plugin staging: " + staging.installed.size() + " installed, "
                    + staging.removed.size() + " removed");
        }

        // Safe Mode: skip third-party plugins entirely.
        if (Main.SAFE_MODE) {
            LOG.warning("Safe Mode: all plugins disabled for this session");
            return;
        }

        File pluginsDir = Main.appFile(PLUGINS_DIR);
        if (!pluginsDir.exists()) {
            pluginsDir.mkdirs();
        }

        // Collect JAR files in the order PluginStaging defines.
        List<File> jarList = PluginStaging.jarsInLoadOrder();
        File[] jars = jarList.toArray(new File[0]);
        if (jars.length == 0) {
            LOG.info("No plugin JARs found in " + pluginsDir.getAbsolutePath() + " or "
                    + PluginStaging.dataPluginsDir().getAbsolutePath());
            return;
        }

        LOG.info("Scanning " + jars.length + " plugin JAR(s)...");

        try {
            // Shared support JARs sit in the lib/ subfolders. They are loaded with the
            // plugin JARs (same classloader), keyed by file name so a name found in the
            // data folder replaces the same name from the app folder.
            Map<String, File> libByName = new LinkedHashMap<>();
            // The data folder comes second, so its put() overwrites an app-folder entry with the
            // same file name. The LinkedHashMap keeps the first-seen position, so a replaced
            // library keeps the app folder's slot in the order.
            for (File dir : new File[] {
                    new File(PluginStaging.appPluginsDir(), "lib"),
                    new File(PluginStaging.dataPluginsDir(), "lib")}) {
                // listFiles returns null when the directory is missing or unreadable, which the
                // next check treats as "no libraries".
                File[] found = dir.listFiles((d, fileName) -> fileName.toLowerCase().endsWith(".jar"));
                if (found != null) {
                    for (File l : found) {
                        libByName.put(l.getName(), l);
                    }
                }
            }
            File[] libJars = libByName.values().toArray(new File[0]);
            int libCount = libJars.length;

            // Plugin JARs come before the lib JARs, so on a name clash a class in a plugin JAR is
            // found ahead of the same class in a support JAR. With 2 plugins and 3 libraries the
            // array holds 5 URLs, with the libraries at indexes 2 to 4.
            URL[] urls = new URL[jars.length + libCount];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
                LOG.info("  JAR: " + jars[i].getName());
            }
            for (int i = 0; i < libCount; i++) {
                urls[jars.length + i] = libJars[i].toURI().toURL();
            }
            if (libCount > 0) {
                LOG.info("  plugins/lib: " + libCount + " support JAR(s)");
            }

            // Parent classloader = this classloader, so JARs can see the
            // plugin API classes (QUPPlugin, SongStorePlugin, etc.)
            URLClassLoader pluginClassLoader = new URLClassLoader(
                    urls, PluginLoader.class.getClassLoader());

            ServiceLoader<QUPPlugin> loader = ServiceLoader.load(QUPPlugin.class, pluginClassLoader);

            // ServiceLoader instantiates lazily during iteration. A provider that fails to
            // construct throws ServiceConfigurationError from the iterator itself; that is logged
            // here and iteration moves on to the next provider.
            java.util.Iterator<QUPPlugin> it = loader.iterator();
            while (true) {
                QUPPlugin plugin;
                try {
                    if (!it.hasNext()) break;
                    plugin = it.next();
                } catch (java.util.ServiceConfigurationError sce) {
                    LOG.log(Level.SEVERE, "Failed to instantiate plugin provider", sce);
                    continue;
                }
                try {
                    String id = plugin.getId();
                    String name = plugin.getName();
                    String version = plugin.getVersion();

                    // Disabled (or experimental without opt-in)? Skip loading entirely.
                    // Recorded for the plugin-manager UI either way.
                    boolean enabled = isEnabled(id);
                    // The descriptor is added before init(), so a plugin whose init throws still
                    // shows as enabled in the manager even though it is not in loadedPlugins.
                    discovered.add(new PluginDescriptor(id, name, version, enabled));
                    if (!enabled) {
                        LOG.info("Plugin disabled (skipped): " + name + " (" + id + ")");
                        continue;
                    }

                    LOG.info("Loading plugin: " + name + " v" + version + " (" + id + ")");

                    PluginContextImpl ctx = new PluginContextImpl(id, name);
                    // The context is registered before init() because init may call back through
                    // it, for example to register a catalog or a kiosk tab. If init throws, the
                    // context stays in the map even though the plugin never reaches loadedPlugins.
                    contexts.put(id, ctx);

                    plugin.init(ctx);
                    // A plugin is only added once init() has returned normally. Every getter and
                    // notify method below iterates this list, so a plugin that failed init never
                    // receives events.
                    loadedPlugins.add(plugin);

                    // Register the config panel in the control panel if the plugin
                    // provides one. Null = "no GUI config", which is common.
                    JPanel configPanel = SkinTheme.boundary(plugin::getConfigPanel);
                    if (configPanel != null) {
                        SwingUtilities.invokeLater(() -> {
                            if (Main.cp != null) {
                                Main.cp.addPane("Plugins", name, configPanel);
                            }
                        });
                    }

                    LOG.info("Plugin loaded: " + name + " v" + version + " by " + plugin.getAuthor());

                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Failed to load plugin: " + plugin.getClass().getName(), e);
                }
            }

            LOG.info(loadedPlugins.size() + " plugin(s) loaded successfully");

            // Install the "Manage Plugins" view as the Plugins section pane.
            SwingUtilities.invokeLater(() -> {
                if (Main.cp != null) {
                    Main.cp.setSectionPane("Plugins", buildManagerPanel());
                }
            });

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Plugin loading failed", e);
        }
    }

    private static File disabledFile() { return Main.appFile("data/config/disabled_plugins.txt"); }
    /** Older location of the disabled list (plugins/), used as a fallback. */
    private static File legacyDisabledFile() { return new File(PLUGINS_DIR, "disabled_plugins.txt"); }
    /** Explicit opt-in list for EXPERIMENTAL plugins (one plugin id per line). */
    private static File enabledFile() { return Main.appFile("data/config/enabled_plugins.txt"); }

    private static Set<String> loadDisabledIds() { return loadIds(disabledFile(), legacyDisabledFile()); }

    private static Set<String> loadIds(File f, File legacy) {
        Set<String> s = new LinkedHashSet<>();
        // When the current file is missing but the legacy one exists, the legacy file is read
        // instead; the two are never merged. Later saves always go to the current location, so the
        // legacy file stops being read once a save has happened.
        if (!f.exists() && legacy != null && legacy.exists()) f = legacy;   // legacy fallback
        try {
            if (f.exists()) {
                for (String line : Files.readAllLines(f.toPath())) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) s.add(line);
                }
            }
        } catch (Exception e) { LOG.warning("loadDisabledIds failed: " + e.getMessage()); }
        return s;
    }
    /**
     * Only the disabled list is written here; the opt-in list is saved separately by the caller
     * when it changes.
     */
    private static void saveDisabledIds() { saveIds(disabledFile(), disabledPluginIds); }

    private static void saveIds(File f, Set<String> ids) {
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // The whole file is rewritten from the set, one id per line. Any comment lines read by
            // loadIds are not written back.
            Files.write(f.toPath(), new ArrayList<>(ids));
        } catch (Exception e) {
            // A failure here means enable/disable won't persist across a restart; log it loudly.
            LOG.severe("saveDisabledIds failed for " + f + ": " + e
                    + " \u2014 plugin enable/disable will not survive a restart");
        }
    }

    /** The "Manage Plugins" view: one checkbox per discovered plugin. */
    private static JPanel buildManagerPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        JLabel title = new JLabel("Manage Plugins");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(title);
        JLabel note = new JLabel("Enable or disable plugins. Changes take effect after restarting QUP.");
        note.setForeground(java.awt.Color.GRAY);
        note.setFont(note.getFont().deriveFont(11f));
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(note);
        p.add(Box.createVerticalStrut(10));
        if (discovered.isEmpty()) {
            JLabel none = new JLabel("No plugins found.");
            none.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(none);
        }
        for (PluginDescriptor d : discovered) {
            String tag = EXPERIMENTAL.get(d.id);   // null = not experimental
            JCheckBox cb = new JCheckBox(d.name + "   (v" + d.version + ")"
                    + (tag == null ? "" : "   " + tag), d.enabled);
            cb.setToolTipText(d.id);
            cb.setAlignmentX(Component.LEFT_ALIGNMENT);
            // This only changes the persisted lists and the descriptor. The plugin itself is not
            // started or stopped until the next launch, which is why the note above says a restart
            // is needed.
            cb.addActionListener(e -> {
                // Blacklist (always wins): disabled != the box.
                if (cb.isSelected()) disabledPluginIds.remove(d.id); else disabledPluginIds.add(d.id);
                d.enabled = cb.isSelected();
                saveDisabledIds();
                // Experimental opt-in: checked == explicitly enabled, so persist that too,
                // since opt-in is only consulted at load time.
                if (tag != null) {
                    // Unchecking an experimental plugin both blacklists it and removes the opt-in.
                    // Rechecking it clears the blacklist and restores the opt-in, so it is back on
                    // after a restart.
                    if (cb.isSelected()) optedInPluginIds.add(d.id); else optedInPluginIds.remove(d.id);
                    saveIds(enabledFile(), optedInPluginIds);
                }
            });
            p.add(cb);
        }
        // Append the background-visualization selector below the plugin list.
        addVisualizationSelector(p);
        return p;
    }

    /** Inline background-visualization picker on the Manage Plugins panel:
     *  radio buttons (None + each {@link VisualizationPlugin}). Hidden if no
     *  visualization plugins are loaded. */
    private static void addVisualizationSelector(JPanel p) {
        List<VisualizationPlugin> vizzes = getVisualizationPlugins();
        if (vizzes.isEmpty()) return;
        p.add(Box.createVerticalStrut(16));
        JLabel vt = new JLabel("Background Visualization");
        vt.setFont(vt.getFont().deriveFont(Font.BOLD, 13f));
        vt.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(vt);
        JLabel vn = new JLabel("Drawn behind the lyrics. Only one can be active at a time.");
        vn.setForeground(java.awt.Color.GRAY);
        vn.setFont(vn.getFont().deriveFont(11f));
        vn.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(vn);
        p.add(Box.createVerticalStrut(6));
        ButtonGroup grp = new ButtonGroup();
        // When no selection file exists yet, this reports the first visualization plugin, so that
        // button starts selected even though nothing has been saved.
        String active = getActiveVisualizationId();
        JRadioButton none = new JRadioButton("None \u2014 plain lyrics", active.isEmpty());
        none.setAlignmentX(Component.LEFT_ALIGNMENT);
        none.addActionListener(e -> setActiveVisualization(""));
        grp.add(none);
        p.add(none);
        for (VisualizationPlugin v : vizzes) {
            String id = v.getId();
            JRadioButton rb = new JRadioButton(v.getName(), id.equals(active));
            rb.setToolTipText(v.getDescription());
            rb.setAlignmentX(Component.LEFT_ALIGNMENT);
            rb.addActionListener(e -> setActiveVisualization(id));
            grp.add(rb);
            p.add(rb);
        }
    }

    /**
     * Fired when the control panel is about to close, letting every loaded
     * plugin save its state. Each plugin is called within a try/catch so one
     * misbehaving plugin can't block the others from persisting.
     */
    public static void notifyConfigPanelClosed() {
        // Throwable is caught, not just Exception, so even an Error from one plugin does not stop
        // the others from saving.
        for (QUPPlugin p : loadedPlugins) {
            try { p.onConfigPanelClosed(); }
            catch (Throwable t) {
                LOG.log(Level.WARNING, "Plugin config-close save failed: " + p.getName(), t);
            }
        }
    }

    private static final long PLUGIN_SHUTDOWN_TIMEOUT_MS = 3000;

    /**
     * Shutdown all loaded plugins. Each plugin's {@link QUPPlugin#shutdown()}
     * runs in its own daemon thread with a timeout; a hung plugin will not
     * block JVM exit.
     */
    public static void shutdownPlugins() {
        // Let plugins save any unsaved config state before tearing down.
        notifyConfigPanelClosed();
        // Plugins are shut down one after another, each waiting up to 3000 ms, so the worst case
        // is 3 s per plugin; for example, 4 hung plugins add about 12 s. A timed-out thread keeps
        // running as a daemon and does not hold the JVM open.
        for (QUPPlugin plugin : loadedPlugins) {
            final QUPPlugin p = plugin;
            Thread t = new Thread(() -> {
                try {
                    p.shutdown();
                    LOG.info("Plugin shutdown: " + p.getName());
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, "Plugin shutdown error: " + p.getName(), e);
                }
            }, "plugin-shutdown-" + safeId(plugin));
            t.setDaemon(true);
            t.start();
            try {
                t.join(PLUGIN_SHUTDOWN_TIMEOUT_MS);
                if (t.isAlive()) {
                    LOG.warning("Plugin shutdown timed out, abandoning: " + plugin.getName());
                }
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and the loop stops, so any remaining plugins are
                // not shut down. The registries below are still cleared.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Library and playlist menu registrations, listeners and the discovered list are not
        // cleared here; only the collections below are reset.
        loadedPlugins.clear();
        contexts.clear();
        catalogRegistry.clear();
        kioskTabs.clear();
        AudioTapRegistry.clear();
    }

    // ---- Catalog registry (called by PluginContextImpl) ----

    static void registerCatalog(String pluginId, List<CatalogEntry> entries) {
        // The entries are copied, so later changes to the caller's list do not reach the registry.
        // Registering again under the same plugin id replaces the earlier catalog.
        catalogRegistry.put(pluginId, new ArrayList<>(entries));
        StoreKiosk.catalogChanged();
    }

    static void clearCatalog(String pluginId) {
        catalogRegistry.remove(pluginId);
        StoreKiosk.catalogChanged();
    }

    /**
     * Get all registered catalogs, grouped by plugin ID.
     * @return map of pluginId -> unmodifiable list of CatalogEntry
     */
    public static Map<String, List<CatalogEntry>> getCatalogsByPlugin() {
        Map<String, List<CatalogEntry>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<CatalogEntry>> e : catalogRegistry.entrySet()) {
            // The returned map is a new snapshot, but each list is a read-only view of the
            // registry's current list rather than a copy.
            out.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        }
        return out;
    }

    /**
     * Get all registered catalogs as a single flat list.
     */
    public static List<CatalogEntry> getAllCatalogEntries() {
        List<CatalogEntry> all = new ArrayList<>();
        for (List<CatalogEntry> entries : catalogRegistry.values()) {
            all.addAll(entries);
        }
        return all;
    }

    /**
     * Search all registered plugin catalogs for entries matching the query.
     * Tokenized: every word in the query must appear somewhere in the entry's
     * artist, title, or songId (case-insensitive).
     *
     * @param query search string (null or empty returns all entries)
     * @return matching entries across all registered plugins
     */
    public static List<CatalogEntry> searchCatalogs(String query) {
        if (query == null || query.trim().isEmpty()) {
            return getAllCatalogEntries();
        }
        // Tokens are matched as substrings, not whole words, so "love" also matches "glove".
        // Leading whitespace yields an empty first token, which every entry contains, so it
        // filters nothing.
        String[] tokens = query.toLowerCase().split("\\s+");
        List<CatalogEntry> results = new ArrayList<>();
        for (List<CatalogEntry> entries : catalogRegistry.values()) {
            for (CatalogEntry entry : entries) {
                boolean allMatch = true;
                // A null artist, title or song id becomes the text "null" here, and can then match
                // a query token "null".
                String searchable = (entry.getArtist() + " " + entry.getTitle() + " "
                        + entry.getSongId()).toLowerCase();
                for (String token : tokens) {
                    if (!searchable.contains(token)) { allMatch = false; break; }
                }
                if (allMatch) results.add(entry);
            }
        }
        return results;
    }

    // ---- Kiosk tab registry (called by PluginContextImpl) ----

    static void registerKioskTab(String pluginId, String title, JPanel panel) {
        // Each plugin gets at most one kiosk tab; registering again replaces the previous entry.
        kioskTabs.put(pluginId, new KioskTabEntry(title, panel));
    }

    /**
     * Get all registered kiosk tabs from plugins.
     * @return unmodifiable map of pluginId -> KioskTabEntry
     */
    public static Map<String, KioskTabEntry> getKioskTabs() {
        // This is a live read-only view, not a snapshot, so later registrations appear in it.
        return Collections.unmodifiableMap(kioskTabs);
    }

    /** Kiosk tab entry: title + JPanel content. */
    public static class KioskTabEntry {
        public final String title;
        public final JPanel panel;
        public KioskTabEntry(String title, JPanel panel) {
            this.title = title;
            this.panel = panel;
        }
    }

    // ---- Right-click context menu registry ---------------------------------

    /** Registered plugin context-menu entry. */
    public static class PlaylistMenuRegistration {
        public final String pluginId;
        public final PlaylistMenuProvider provider;
        PlaylistMenuRegistration(String pluginId, PlaylistMenuProvider provider) {
            this.pluginId = pluginId; this.provider = provider;
        }
    }

    /** Registered plugin library-tree context-menu entry. */
    public static class LibraryMenuRegistration {
        public final String pluginId;
        public final LibraryTarget target;
        public final LibraryMenuProvider provider;
        LibraryMenuRegistration(String pluginId, LibraryTarget target, LibraryMenuProvider provider) {
            this.pluginId = pluginId; this.target = target; this.provider = provider;
        }
    }

    /** Register a playlist context-menu provider; null providers are ignored. */
    public static void registerPlaylistMenu(String pluginId, PlaylistMenuProvider provider) {
        if (provider == null) return;
        playlistMenus.add(new PlaylistMenuRegistration(pluginId, provider));
    }

    /** @return all registered playlist context-menu providers, in registration order. */
    public static List<PlaylistMenuRegistration> getPlaylistMenus() {
        return new ArrayList<>(playlistMenus);
    }

    /** Register a library context-menu provider; ignored if target or provider is null. */
    public static void registerLibraryMenu(String pluginId, LibraryTarget target,
            LibraryMenuProvider provider) {
        if (target == null || provider == null) return;
        libraryMenus.add(new LibraryMenuRegistration(pluginId, target, provider));
    }

    /** @return all registered library context-menu providers for the given target
     *          (an entry registered for {@link LibraryTarget#BOTH} matches either). */
    public static List<LibraryMenuProvider> getLibraryMenuProviders(LibraryTarget which) {
        return getLibraryMenuProviders(which, null, false);
    }

    /**
     * @param pluginId when non-null, filters by the plugin that registered each provider.
     * @param matching when {@code pluginId} is non-null: true keeps only providers registered
     *        by that plugin, false keeps only providers registered by other plugins.
     */
    public static List<LibraryMenuProvider> getLibraryMenuProviders(LibraryTarget which,
                                                                    String pluginId,
                                                                    boolean matching) {
        List<LibraryMenuProvider> out = new ArrayList<>();
        for (LibraryMenuRegistration r : libraryMenus) {
            if (r.target != which && r.target != LibraryTarget.BOTH) continue;
            // With matching=true only that plugin's providers are kept; with false they are
            // excluded. A null pluginId keeps everything, whatever the flag.
            if (pluginId != null && pluginId.equals(r.pluginId) != matching) continue;
            out.add(r.provider);
        }
        return out;
    }

    // ---- Plugin enable/disable (used by the Manage Plugins UI) ----

    /** Enable or disable a plugin by id. Persisted to disabled_plugins.txt.
     *  Takes effect after plugins reload (typically a restart). */
    public static void setPluginEnabled(String id, boolean enabled) {
        // This does the same as the manager checkbox for the blacklist, but it does not change the
        // experimental opt-in list or the discovered descriptor.
        if (enabled) disabledPluginIds.remove(id); else disabledPluginIds.add(id);
        saveIds(disabledFile(), disabledPluginIds);
    }

    /** All plugins discovered at startup, plus their enabled state. Empty until
     *  loadPlugins() has run. Used by the Manage Plugins UI. */
    public static List<PluginDescriptor> getDiscovered() { return Collections.unmodifiableList(discovered); }

    /**
     * Filenames of the plugin JARs the loader would load, in load order — the same
     * set {@link PluginStaging#jarsInLoadOrder()} returns. Loads nothing.
     */
    public static List<String> listPluginJarNames() {
        List<String> out = new ArrayList<>();
        for (File j : PluginStaging.jarsInLoadOrder()) out.add(j.getName());
        return out;
    }

    /**
     * @return the list of loaded plugins (read-only)
     */
    public static List<QUPPlugin> getLoadedPlugins() {
        return Collections.unmodifiableList(loadedPlugins);
    }

    /**
     * Find a plugin by its ID.
     *
     * @return the plugin, or null if not found
     */
    public static QUPPlugin getPlugin(String pluginId) {
        for (QUPPlugin p : loadedPlugins) {
            if (p.getId().equals(pluginId)) return p;
        }
        return null;
    }

    /**
     * Get all loaded plugins that implement SongStorePlugin.
     */
    public static List<SongStorePlugin> getSongStorePlugins() {
        List<SongStorePlugin> stores = new ArrayList<>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof SongStorePlugin) {
                stores.add((SongStorePlugin) p);
            }
        }
        return stores;
    }

    /**
     * Get all loaded plugins that implement PlaybackListenerPlugin.
     */
    public static List<PlaybackListenerPlugin> getPlaybackListeners() {
        List<PlaybackListenerPlugin> listeners = new ArrayList<>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof PlaybackListenerPlugin) {
                listeners.add((PlaybackListenerPlugin) p);
            }
        }
        return listeners;
    }

    /**
     * Add a live {@link VisualizationPane} leaf under the Media Library's
     * "Backgrounds" node for every loaded visualization plugin.
     */
    public static void registerVisualizationPanes() {
        MediaLibraryWindow ml = Main.mediaLibrary;
        if (ml == null) {
            LOG.warning("registerVisualizationPanes: Media Library not ready");
            return;
        }
        for (VisualizationPlugin viz : getVisualizationPlugins()) {
            try {
                ml.addPluginNode(viz.getName(),
                        new VisualizationPane(viz), null, "Backgrounds");
                LOG.info("Backgrounds leaf added: " + viz.getName());
            } catch (Throwable t) {
                // Never let a plugin's leaf break the rest of startup.
                LOG.warning("Could not add Backgrounds leaf for "
                        + viz.getName() + ": " + t);
            }
        }
    }

    /** Where the active-visualization selection persists. */
    private static File activeVisualizationFile() {
        return Main.appFile("data/config/active_visualization.txt");
    }

    /** All loaded background-visualization plugins. */
    public static List<VisualizationPlugin> getVisualizationPlugins() {
        List<VisualizationPlugin> out = new ArrayList<>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof VisualizationPlugin) out.add((VisualizationPlugin) p);
        }
        return out;
    }

    /**
     * The currently-selected background-visualization plugin, or {@code null}
     * when the user has chosen "None" or the saved id is not loaded. When no
     * selection has been saved yet, the first available visualization plugin
     * is returned.
     */
    public static VisualizationPlugin getActiveVisualization() {
        String id = getActiveVisualizationId();
        // An empty id means the user chose "None". That differs from a missing file, which
        // getActiveVisualizationId turns into the first plugin's id.
        if (id == null || id.isEmpty()) return null;
        for (VisualizationPlugin v : getVisualizationPlugins()) {
            if (id.equals(v.getId())) return v;
        }
        return null;   // saved id no longer present (plugin removed) → None
    }

    /** The persisted active-visualization plugin id ("" = None). */
    public static String getActiveVisualizationId() {
        try {
            File f = activeVisualizationFile();
            if (!f.exists()) {
                // default to the first available so a fresh viz shows up
                List<VisualizationPlugin> v = getVisualizationPlugins();
                // The default is computed, not persisted, so removing or reordering plugins can
                // change which visualization is active until a choice is saved.
                return v.isEmpty() ? "" : v.get(0).getId();
            }
            for (String line : Files.readAllLines(f.toPath())) {
                line = line.trim();
                // Only the first non-blank, non-comment line is used.
                if (!line.isEmpty() && !line.startsWith("#")) return line;
            }
        } catch (Exception e) {
            LOG.warning("reading active visualization failed: " + e.getMessage());
        }
        return "";
    }

    /**
     * Observers fired when the active background-visualization changes.
     * Receives the newly-active plugin (or {@code null} for None).
     */
    private static final List<java.util.function.Consumer<VisualizationPlugin>>
            activeVizListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Register an observer for active-visualization changes. Never fires on a
     *  no-op selection. Null is ignored. */
    public static void addActiveVisualizationListener(java.util.function.Consumer<VisualizationPlugin> l) {
        if (l != null) activeVizListeners.add(l);
    }

    /**
     * Persist the active background-visualization. Pass the plugin id to show a
     * visualization, or an empty id for "None". Write failure is logged, not
     * fatal — it just means the choice won't survive a restart. If the selection
     * actually changed, observers are notified. A re-selection of the
     * already-active viz is a no-op (no write, no notify).
     */
    public static void setActiveVisualization(String pluginId) {
        String prev = getActiveVisualizationId();
        // The comparison is against the effective id, including the first-plugin default. So
        // choosing that default plugin before anything has been saved writes nothing and notifies
        // no one.
        if (prev.equals(pluginId == null ? "" : pluginId)) return;   // no-op
        File f = activeVisualizationFile();
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            Files.write(f.toPath(), java.util.Collections.singletonList(
                    pluginId == null ? "" : pluginId));
        } catch (Exception e) {
            LOG.severe("saving active visualization failed for " + f + ": " + e);
        }
        // Notify observers with the newly-active plugin.
        VisualizationPlugin now = getActiveVisualization();
        for (java.util.function.Consumer<VisualizationPlugin> l : activeVizListeners) {
            try { l.accept(now); } catch (Throwable t) {
                LOG.warning("active-visualization listener failed: " + t);
            }
        }
    }

    /** All loaded audio-DSP plugins (audio effects). May be empty. */
    public static List<AudioDspPlugin> getAudioDspPlugins() {
        List<AudioDspPlugin> out = new ArrayList<>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof AudioDspPlugin) out.add((AudioDspPlugin) p);
        }
        return out;
    }

    /** All loaded playback-source plugins (input codecs). May be empty. */
    public static List<PlaybackSourcePlugin> getPlaybackSourcePlugins() {
        List<PlaybackSourcePlugin> out = new ArrayList<>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof PlaybackSourcePlugin) out.add((PlaybackSourcePlugin) p);
        }
        return out;
    }

    /**
     * Resolve the loaded playback-source plugin (if any) that can play {@code file}.
     * Returns null when no plugin handles it. Filters by the plugin's
     * {@link PlaybackSourcePlugin#supportedExtensions()} first (cheap), then confirms
     * with {@link PlaybackSourcePlugin#canPlay(java.io.File)}. A plugin that throws is
     * skipped, never propagated. Returns the first match.
     */
    public static PlaybackSourcePlugin resolveSource(File file) {
        if (file == null) return null;
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        // The extension keeps its leading dot and is lowercased, for example "Song.MP3" gives
        // ".mp3". The plugin's set must hold the same form, because contains() is exact and the
        // plugin's own entries are not lowercased here.
        String ext = dot >= 0 ? name.substring(dot) : "";
        for (PlaybackSourcePlugin sp : getPlaybackSourcePlugins()) {
            try {
                Set<String> exts = sp.supportedExtensions();
                if (exts == null || !exts.contains(ext)) continue;
                if (sp.canPlay(file)) return sp;
            } catch (Throwable t) {
                LOG.warning("resolveSource: plugin " + safeId(sp) + " threw: " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * Resolve the loaded playback-source plugin (if any) that can fetch {@code song}.
     * Returns null when no plugin handles it. Filters by the plugin's
     * {@link PlaybackSourcePlugin#supportedSchemes()} first (exact, lower-cased scheme
     * match), then confirms with {@link PlaybackSourcePlugin#canPlay(URI)}.
     */
    public static PlaybackSourcePlugin resolveSourceUri(URI song) {
        // A relative URI has no scheme and never resolves to a plugin.
        if (song == null || song.getScheme() == null) return null;
        String scheme = song.getScheme().toLowerCase();
        for (PlaybackSourcePlugin sp : getPlaybackSourcePlugins()) {
            try {
                Set<String> schemes = sp.supportedSchemes();
                if (schemes == null || !schemes.contains(scheme)) continue;
                if (sp.canPlay(song)) return sp;
            } catch (Throwable t) {
                LOG.warning("resolveSourceUri: plugin " + safeId(sp) + " threw: " + t.getMessage());
            }
        }
        return null;
    }

    private static String safeId(QUPPlugin p) {
        // This is used in log and thread names, where a throwing getId must not abort the caller.
        try { return p.getId(); } catch (Throwable t) { return p.getClass().getName(); }
    }

    /**
     * Union of every loaded playback-source plugin's {@link PlaybackSourcePlugin#supportedExtensions()},
     * lower-cased. Pure: no file I/O, no dispatch.
     */
    public static java.util.Set<String> getPlaybackSourceExtensions() {
        java.util.Set<String> out = new java.util.HashSet<>();
        for (PlaybackSourcePlugin sp : getPlaybackSourcePlugins()) {
            try {
                Set<String> e = sp.supportedExtensions();
                if (e != null) for (String x : e) if (x != null) out.add(x.toLowerCase());
            } catch (Throwable ignore) { /* a misbehaving plugin's extensions are skipped */ }
        }
        return out;
    }

    /** True iff {@code file} has an extension any loaded playback-source plugin claims.
     *  Pure, no I/O. */
    public static boolean isPluginSourceExtension(File file) {
        if (file == null) return false;
        String n = file.getName().toLowerCase();
        int dot = n.lastIndexOf('.');
        // Unlike resolveSource, this lowercases the plugin's extensions, so a plugin listing
        // ".MP3" passes here but would still be skipped by resolveSource. The set is rebuilt on
        // every call.
        return dot >= 0 && getPlaybackSourceExtensions().contains(n.substring(dot));
    }

    /**
     * Get all loaded plugins that implement FillerPlugin.
     */
    public static List<FillerPlugin> getFillerPlugins() {
        List<FillerPlugin> fillers = new ArrayList<>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof FillerPlugin) {
                fillers.add((FillerPlugin) p);
            }
        }
        return fillers;
    }

    /**
     * Return the first loaded {@link FillerPlugin} whose
     * {@link FillerPlugin#isActiveFillerSource()} is true, or null if none is.
     */
    public static FillerPlugin getActiveFillerPlugin() {
        for (FillerPlugin fp : getFillerPlugins()) {
            if (fp.isActiveFillerSource()) return fp;
        }
        return null;
    }

    // ---- Event emission helpers ----

    public static void notifyFillerPlaylistLow(int remainingSongs) {
        for (FillerPlugin p : getFillerPlugins()) {
            // Only active filler sources receive the "low" event.
            if (!p.isActiveFillerSource()) continue;
            try {
                p.onFillerPlaylistLow(remainingSongs);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onFillerPlaylistLow error: " + e.getMessage());
            }
        }
    }

    public static void notifyFillerSongEnded(SongInfo song) {
        for (FillerPlugin p : getFillerPlugins()) {
            try {
                p.onFillerSongEnded(song);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onFillerSongEnded error: " + e.getMessage());
            }
        }
    }

    public static void notifySongStarted(PlaybackEvent event) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onSongStarted(event);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onSongStarted error: " + e.getMessage());
            }
        }
    }

    public static void notifySongEnded() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onSongEnded();
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onSongEnded error: " + e.getMessage());
            }
        }
    }

    public static void notifyNextSongPrefetch(PlaybackEvent event) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onNextSongPrefetch(event);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onNextSongPrefetch error: " + e.getMessage());
            }
        }
    }

    public static void notifyQueuePrefetch(List<PlaybackEvent> upcoming) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onQueuePrefetch(upcoming);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onQueuePrefetch error: " + e.getMessage());
            }
        }
    }

    // ---- Video hooks ----

    /** True if any video-providing playback listener wants its video started
     *  together with the audio. */
    public static boolean videoStartsWithAudio() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            // The check for a video provider sits outside the try, so an exception from
            // isVideoProvider reaches the caller.
            if (!p.isVideoProvider()) continue;  // only the video owner's answer counts
            try {
                if (p.startVideoWithAudio()) return true;
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " startVideoWithAudio error: " + e.getMessage());
            }
        }
        return false;
    }

    /** Dim level (0.0=black, 1.0=full) for the video. The first video provider
     *  giving a non-NaN answer wins; clamped to [0,1]. If no plugin answers,
     *  defaults to 0.5. */
    public static float getVideoDimLevel() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            if (!p.isVideoProvider()) continue;  // dim belongs to the video owner
            try {
                // NaN means "no opinion" and passes to the next provider. For example, 1.7 is
                // clamped to 1.0 and -0.2 to 0.0.
                float d = p.getVideoDimLevel();
                if (java.lang.Float.isNaN(d)) continue;
                return Math.max(0f, Math.min(1f, d));
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " getVideoDimLevel error: " + e.getMessage());
            }
        }
        return 0.50f;  // no plugin claims video: the default dim
    }

    /** Video file for a song, or null when no video provider has an existing
     *  file for it. The first existing answer wins. */
    public static java.io.File getVideoForSong(String songHash) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            if (!p.isVideoProvider()) continue;
            try {
                java.io.File f = p.getVideoForSong(songHash);
                // A file that does not exist is treated like no answer, so a later provider can
                // still supply one.
                if (f != null && f.exists()) return f;
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " getVideoForSong error: " + e.getMessage());
            }
        }
        return null;
    }

}

package DrabeRel.PluginBrowser;

import DrabeRel.Plugin.PluginStaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The Plugins-tab logic, with no UI code in it, so the decisions -- what
 * state a row is in (including the platform and engine-compat screens),
 * what is in the cart, what the Apply footer says -- are unit-testable.
 * The tab view merely renders this.
 *
 * <p>Cart semantics: nothing happens until Apply. Toggling a row stages
 * an INSTALL (not installed, or an update) or an UNINSTALL (installed);
 * toggling the same id again unstages it.</p>
 */
public final class BrowserModel {

    /** What shows where the Install button would be (plus states for
     *  rows where no button shows). */
    public enum RowState {
        WRONG_PLATFORM,   // not for this platform, no button
        INCOMPATIBLE,     // engine too old, no button
        FAILED,           // install/verify failed
        RESTART_PENDING,  // installed this session, takes effect on restart
        UPDATE_AVAILABLE, // catalog version is newer than the installed one
        BUILT_IN,         // skin carried by the installer
        IN_USE,           // the chosen skin
        INSTALLED_DISABLED,
        INSTALLED,
        AVAILABLE         // default Install button
    }

    public enum Intent { INSTALL, UNINSTALL }

    /** Minimal installed-plugin facts the model needs. */
    public static final class Installed {
        public final String id, version;
        public final boolean enabled, restartPending;
        public Installed(String id, String version, boolean enabled, boolean restartPending) {
            this.id = id; this.version = version;
            this.enabled = enabled; this.restartPending = restartPending;
        }
    }

    public static final class Totals {
        public final int installCount, uninstallCount;
        public final long downloadBytes;          // jars plus tools not already present
        public final long freedBytes;             // plugin jars + freed tools together
        public final long pluginDiskBytes; public final long toolDiskBytes;
        // Split view ("plugin X + tool Y = Z"): own jars freed by this
        // apply vs tool payloads freed only if nothing keeps needing
        // them. freedBytes == freedPluginBytes + freedToolBytes.
        public final long freedPluginBytes; public final long freedToolBytes;
        public final boolean approximate;         // a ~size is in the math
        public final boolean incomplete;          // some size is unknown
        Totals(int ic, int uc, long dl, long freedPlugins, long freedTools, long pluginDisk,
               long toolDisk, boolean approx, boolean incomplete) {
            this.installCount = ic; this.uninstallCount = uc; this.downloadBytes = dl;
            this.freedBytes = freedPlugins + freedTools;
            this.freedPluginBytes = freedPlugins; this.freedToolBytes = freedTools;
            this.pluginDiskBytes = pluginDisk; this.toolDiskBytes = toolDisk;
            this.approximate = approx; this.incomplete = incomplete;
        }
        public boolean isEmpty() { return installCount == 0 && uninstallCount == 0; }
    }

    private final RepoIndex index;
    private final String platform;
    private final String engineVersion;
    private final Map<String, Installed> installed = new LinkedHashMap<>();
    private final Map<String, Intent> cart = new LinkedHashMap<>();
    private final Map<String, String> failures = new LinkedHashMap<>();
    // Components whose required tool is already present on disk, so a
    // plugin needing them downloads nothing more for it.
    private final Map<String, Boolean> componentSatisfied = new LinkedHashMap<>();

    /** Was <code>id</code> carried by the installer? Unknown ids and
     *  entries without a package URL count as not carried. */
    private Predicate<String> bundled = id -> {
        RepoIndex.Entry e = entry(id);
        if (e == null || e.packageUrl == null) return false;
        // A skin is checked by its id, not by a jar file name.
        if (e.skin) return SkinInstall.isBundled(id);
        // The file name is everything after the last '/'; a URL with no '/' is used whole.
        String u = e.packageUrl, f = u.substring(u.lastIndexOf('/') + 1);
        return PluginStaging.isBundled(f);
    };
    public void setBundledCheck(Predicate<String> check) { this.bundled = check; }

    /** The chosen skin id, injectable for tests. Defaults to
     *  {@link SkinInstall#chosen()}. */
    private Supplier<String> chosenSkin = SkinInstall::chosen;
    public void setChosenSkin(Supplier<String> skin) { this.chosenSkin = skin; }

    /**
     * True iff this id is staged for UNINSTALL and that removal deletes
     * files, i.e. it was not carried by the installer.
     */
    private boolean removesFiles(String id) {
        return cart.get(id) == Intent.UNINSTALL && !bundled.test(id);
    }

    // find box + Type dropdown + Installed/All
    private String query = "";
    private String typeFilter = null;        // null = all types
    private Boolean installedFilter = null;  // null = all, true/false otherwise

    public BrowserModel(RepoIndex index, String platform, String engineVersion) {
        this.index = index;
        this.platform = platform;
        this.engineVersion = engineVersion;
    }

    public RepoIndex index() { return index; }
    public String platform() { return platform; }

    public void setInstalled(List<Installed> list) {
        installed.clear();
        // A later entry with a duplicate id replaces the earlier one.
        for (Installed i : list) installed.put(i.id, i);
    }

    /** The installed facts for this id, or null. */
    public Installed installed(String id) { return installed.get(id); }

    public void setComponentSatisfied(String componentId, boolean satisfied) {
        componentSatisfied.put(componentId, satisfied);
    }
    public boolean isComponentSatisfied(String componentId) {
        return Boolean.TRUE.equals(componentSatisfied.get(componentId));
    }

    /** Snapshot of one tool's on-disk state. */
    public static final class ToolState {
        public final boolean present;      // usable tool on disk
        public final boolean adopted;      // present, but not ours to remove
        public final String path;          // where the tool lives
        public final long diskBytes;       // measured footprint; 0 = unknown
        public ToolState(boolean present, boolean adopted, String path, long diskBytes) {
            this.present = present; this.adopted = adopted; this.path = path; this.diskBytes = diskBytes;
        }
    }
    private final Map<String, ToolState> toolStates = new LinkedHashMap<>();

    /** Records a tool's state; its presence also marks the component satisfied. */
    public void setToolState(String componentId, ToolState st) {
        toolStates.put(componentId, st);
        // Recording a tool state overwrites any earlier setComponentSatisfied value for that
        // component.
        componentSatisfied.put(componentId, st.present);
    }
    public ToolState toolState(String componentId) { return toolStates.get(componentId); }

    /**
     * Bytes freed if this tool is deleted: the measured footprint when
     * known, else the catalog's installed size. 0 when nothing is
     * freeable: adopted, absent, or size unknown.
     */
    public long toolFreeBytes(String componentId) {
        ToolState st = toolStates.get(componentId);
        // Without a recorded state, the catalog size counts only for a
        // component known to be satisfied on disk.
        RepoIndex.ComponentSize cs = index.componentSize(componentId, platform);
        long catalog = (cs != null && cs.installedKnown()) ? cs.installedBytes : 0;
        // With no recorded tool state, a component merely marked satisfied by
        // setComponentSatisfied frees its catalog size; otherwise nothing.
        if (st == null) {
            return isComponentSatisfied(componentId) ? catalog : 0;
        }
        if (!st.present || st.adopted) return 0;   // nothing to free / not ours
        // A measured footprint of 0 means unknown, so the catalog size is used instead, which may
        // itself be 0.
        return st.diskBytes > 0 ? st.diskBytes : catalog;
    }

    /** Display names of installed plugins that declare this tool. */
    public List<String> toolUsers(String componentId) {
        List<String> out = new ArrayList<>();
        for (String id : installed.keySet()) {
            RepoIndex.Entry e = entry(id);
            if (e != null && e.components.contains(componentId)) out.add(e.name);
        }
        return out;
    }

    /** Display names of not-yet-installed plugins that declare this tool. */
    public List<String> toolWouldBeUsedBy(String componentId) {
        List<String> out = new ArrayList<>();
        for (RepoIndex.Entry e : index.plugins()) {
            if (installed.containsKey(e.id) || !e.components.contains(componentId)) continue;
            out.add(e.name);
        }
        return out;
    }

    public void setFailure(String pluginId, String message) {
        if (message == null) failures.remove(pluginId); else failures.put(pluginId, message);
    }

    /** The failure detail for this plugin, or null. */
    public String failure(String pluginId) { return failures.get(pluginId); }

    /** What is staged for this id, or null. */
    public Intent intent(String id) { return cart.get(id); }

    /** Toggle the intended action for a row's main button. */
    public void toggle(String id) {
        // A second toggle of a staged id always unstages it, even if the row's state has since
        // changed to one that could not be staged.
        if (cart.remove(id) != null) return;     // un-stage wins over everything
        RowState st = rowState(id);
        // Rows in these states, and IN_USE below, can never enter the cart; toggling them does
        // nothing.
        if (st == RowState.WRONG_PLATFORM || st == RowState.INCOMPATIBLE || st == RowState.BUILT_IN) return;
        // An update stages INSTALL although the plugin is installed, so totals count it as an
        // install and free nothing.
        if (st == RowState.UPDATE_AVAILABLE) { cart.put(id, Intent.INSTALL); return; }   // Update
        if (st == RowState.IN_USE) return;       // chosen skin: unremovable
        boolean here = installed.containsKey(id);
        cart.put(id, here ? Intent.UNINSTALL : Intent.INSTALL);
    }

    public void clearCart() { cart.clear(); }
    public Map<String, Intent> cart() { return Collections.unmodifiableMap(cart); }

    // --------------------------------------------------------- browsing

    public void setQuery(String text) { this.query = text == null ? "" : text.trim().toLowerCase(); }
    /** null for all types */
    public void setTypeFilter(String type) { this.typeFilter = type; }
    /** true = installed only, false = not-installed only, null = all */
    public void setInstalledFilter(Boolean installed) { this.installedFilter = installed; }

    /** Current find text. */
    public String query() { return query; }
    /** Current Type filter (null = all). */
    public String typeFilter() { return typeFilter; }
    /** Current Installed/All filter. */
    public Boolean installedFilter() { return installedFilter; }

    /** The Type dropdown's options, from what the repo actually holds. */
    public List<String> types() {
        Set<String> s = new LinkedHashSet<>();
        for (RepoIndex.Entry e : index.all()) if (!e.type.isEmpty()) s.add(e.type);
        List<String> out = new ArrayList<>(s);
        Collections.sort(out);
        return out;
    }

    /** Visible rows: repo entries passing find + Type + Installed/All. */
    public List<RepoIndex.Entry> visible() {
        Predicate<RepoIndex.Entry> p = e -> {
            // query is stored trimmed and lower-cased by setQuery, so the match depends on
            // haystack() being in the same case.
            if (!query.isEmpty() && !e.haystack().contains(query)) return false;
            if (typeFilter != null && !typeFilter.equals(e.type)) return false;
            // Boolean comparison with != unboxes installedFilter, which the null check above makes
            // safe.
            if (installedFilter != null && installedFilter != installed.containsKey(e.id)) return false;
            return true;
        };
        List<RepoIndex.Entry> out = new ArrayList<>();
        for (RepoIndex.Entry e : index.all()) if (p.test(e)) out.add(e);
        return out;
    }

    /** The repo entry with this id, or null. */
    public RepoIndex.Entry entry(String id) {
        // Lookup is a linear scan of the index on every call, and the first entry with a matching
        // id wins.
        for (RepoIndex.Entry e : index.all()) if (e.id.equals(id)) return e;
        return null;
    }

    public RowState rowState(String id) {
        RepoIndex.Entry e = entry(id);
        // Ids missing from the repo read as AVAILABLE, so toggle can stage them, but totals and
        // labels skip them.
        if (e == null) return RowState.AVAILABLE;
        // An empty platform list means every platform; the platform and engine checks precede
        // FAILED, so a failure on a row for the wrong platform or engine is not shown.
        if (!e.platforms.isEmpty() && !e.platforms.contains(platform)) return RowState.WRONG_PLATFORM;
        if (!engineSupports(e.minEngineApi)) return RowState.INCOMPATIBLE;
        if (failures.containsKey(id)) return RowState.FAILED;
        Installed ins = installed.get(id);
        if (ins == null) return RowState.AVAILABLE;
        // Pending restart goes first, for skins too: such a skin is not
        // yet in use.
        if (ins.restartPending) return RowState.RESTART_PENDING;
        // A skin carried by the installer is BUILT_IN; any other skin
        // falls through to the normal installed states.
        if (e.skin && bundled.test(id)) return RowState.BUILT_IN;
        // An update outranks the disabled and in-use states, so the chosen skin with a newer
        // catalog version can be staged for install.
        if (ins.version != null && isNewer(e.version, ins.version)) return RowState.UPDATE_AVAILABLE;
        if (!ins.enabled) return RowState.INSTALLED_DISABLED;
        // The chosen-skin check runs only for enabled skins; a disabled chosen skin shows
        // INSTALLED_DISABLED and can be staged for removal.
        if (e.skin && id.equals(chosenSkin.get())) return RowState.IN_USE;
        return RowState.INSTALLED;
    }

    /** True unless the required engine version is newer than this
     *  engine's. A missing requirement is always supported. */
    public boolean engineSupports(String minEngineApi) {
        if (minEngineApi == null || minEngineApi.isEmpty()) return true;
        return !isNewer(minEngineApi, engineVersion);
    }

    /** Numeric-segment version compare; "1.10" > "1.9". */
    public static boolean isNewer(String a, String b) {
        // A null on either side compares as not newer, so an installed row with no version never
        // shows UPDATE_AVAILABLE and a missing engine version never blocks a plugin.
        if (a == null || b == null) return false;
        String[] x = a.split("[._-]"), y = b.split("[._-]");
        int n = Math.max(x.length, y.length);
        for (int i = 0; i < n; i++) {
            // Missing trailing segments count as 0, so "1.2" and "1.2.0" are equal and neither is
            // newer; "1.10" vs "1.9" compares 10 against 9 and is newer.
            int xi = num(i < x.length ? x[i] : "0");
            int yi = num(i < y.length ? y[i] : "0");
            if (xi != yi) return xi > yi;
        }
        return false;
    }

    /** Leading digits of a segment as a number; 0 when there are none. */
    private static int num(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        if (i == 0) return 0;
        // A run of digits too long for an int falls back to 0 rather than throwing, so such a
        // segment compares as 0.
        try { return Integer.parseInt(s.substring(0, i)); }
        catch (NumberFormatException ex) { return 0; }
    }

    // ----------------------------------------------- apply footer totals

    /**
     * Totals for the staged cart: downloads (jars plus component archives
     * not already on disk), disk usage from catalog sizes, and what the
     * staged removals free.
     */
    public Totals totals() {
        int ic = 0, uc = 0;
        long dl = 0, freed = 0, freedTools = 0;
        long pluginDisk = 0, toolDisk = 0;
        boolean approx = false, incomplete = false;
        Set<String> neededComponents = new LinkedHashSet<>();
        // Component liveness for the freed-bytes dedupe: what the
        // post-apply state keeps needing vs. what the staged removals
        // give back, so shared tools are never double-counted.
        Set<String> keptComponents = new LinkedHashSet<>();
        Set<String> freedComponents = new LinkedHashSet<>();

        for (Map.Entry<String, Intent> c : cart.entrySet()) {
            RepoIndex.Entry e = entry(c.getKey());
            if (e == null) continue;
            if (c.getValue() == Intent.INSTALL) {
                ic++;
                dl += e.jarDownloadBytes;
                pluginDisk += e.jarInstalledBytes;
                neededComponents.addAll(e.components);
                keptComponents.addAll(e.components);
            } else {
                uc++;
                // A carried plugin's removal still counts toward uninstallCount but adds no freed
                // bytes, so the footer can read "1 to remove" with no size.
                if (bundled.test(c.getKey())) {
                    // A carried plugin's removal deletes no files, so it
                    // frees nothing and its components stay.
                    keptComponents.addAll(e.components);
                } else {
                    freed += e.jarInstalledBytes;
                    freedComponents.addAll(e.components);
                }
            }
        }
        // Every still-installed plugin not staged for removal keeps its
        // components.
        for (String id : installed.keySet()) {
            if (cart.get(id) == Intent.UNINSTALL) continue;
            RepoIndex.Entry e = entry(id);
            if (e != null) keptComponents.addAll(e.components);
        }
        for (String cid : neededComponents) {
            // Satisfied components add neither download nor disk bytes; tools already present cost
            // nothing new.
            if (isComponentSatisfied(cid)) continue;   // already on disk -- no download
            RepoIndex.ComponentSize cs = index.componentSize(cid, platform);
            // An unknown download size skips the component entirely, including its disk size, and
            // marks the totals incomplete.
            if (cs == null || !cs.downloadKnown()) { incomplete = true; continue; }
            if (cs.installedKnown()) toolDisk += cs.installedBytes;
            // A component not supported on this platform makes the total partial.
            if (!cs.supported) { incomplete = true; continue; }
            dl += cs.downloadBytes;
            if (cs.downloadApproximate) approx = true;
        }

        // A tool is freed only if the post-apply state no longer needs it.
        for (String cid : freedComponents) {
            if (keptComponents.contains(cid)) continue;
            freedTools += toolFreeBytes(cid);
        }

        return new Totals(ic, uc, dl, freed, freedTools, pluginDisk, toolDisk, approx, incomplete);
    }

    /**
     * Components that staged file-deleting removals declare, minus those
     * any remaining or staged install still needs.
     */
    public List<String> orphanedComponents() {
        Set<String> needed = new LinkedHashSet<>();
        Set<String> candidates = new LinkedHashSet<>();
        for (String id : installed.keySet()) {
            RepoIndex.Entry e = entry(id);
            if (e == null) continue;
            // Only installed ids are candidates, so a staged removal of an id not in the installed
            // list orphans nothing.
            if (removesFiles(id)) candidates.addAll(e.components);
            else needed.addAll(e.components);
        }
        for (Map.Entry<String, Intent> c : cart.entrySet()) {
            if (c.getValue() != Intent.INSTALL) continue;
            RepoIndex.Entry e = entry(c.getKey());
            if (e != null) needed.addAll(e.components);
        }
        List<String> out = new ArrayList<>();
        for (String c : candidates) if (!needed.contains(c)) out.add(c);
        return out;
    }

    /**
     * Ids of staged file-deleting removals that declare
     * {@code componentId}.
     */
    public List<String> removedOwnersOf(String componentId) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Intent> c : cart.entrySet()) {
            if (!removesFiles(c.getKey())) continue;
            RepoIndex.Entry e = entry(c.getKey());
            if (e != null && e.components.contains(componentId)) out.add(c.getKey());
        }
        return out;
    }

    /**
     * True when the cart holds any non-skin change (install or
     * uninstall); skin changes alone need no restart.
     */
    public boolean cartNeedsRestart() {
        for (String id : cart.keySet()) {
            RepoIndex.Entry e = entry(id);
            // An id missing from the repo is ignored, so a cart holding only such ids needs no
            // restart.
            if (e != null && !e.skin) return true;   // plugin INSTALL or UNINSTALL
        }
        return false;
    }

    /**
     * Pluralized noun for the staged changes of one intent:
     * "skin" / "plugin", or "item" when both kinds are staged.
     */
    String noun(Intent which, int n) {
        boolean skins = false, plugins = false;
        for (Map.Entry<String, Intent> c : cart.entrySet()) {
            if (c.getValue() != which) continue;
            RepoIndex.Entry e = entry(c.getKey());
            if (e == null) continue;
            if (e.skin) skins = true; else plugins = true;
        }
        String w = (skins && plugins) ? "item" : (skins ? "skin" : "plugin");
        // n is passed in separately, so the count and the kind of noun can disagree if the caller
        // passes a different count.
        return n + " " + w + (n == 1 ? "" : "s");
    }

    /** Human size for the footer, e.g. "6.4 MB"; "unknown" for negatives. */
    public static String bytes(long n) {
        if (n < 0) return "unknown";
        if (n < 1024) return n + " B";
        double k = n / 1024.0;
        // Rounding can print "1024 KB" for sizes just under 1 MB, since the check uses the
        // unrounded value.
        if (k < 1024) return Math.round(k) + " KB";
        double m = k / 1024.0;
        // Under 10 MB one decimal is kept, e.g. 6,710,886 bytes gives "6.4 MB"; from 10 MB upward
        // it rounds to whole megabytes.
        if (m < 1024) return m < 10 ? String.format("%.1f MB", m) : Math.round(m) + " MB";
        double g = m / 1024.0;
        return String.format("%.1f GB", g);
    }

    /** The apply button's live label, built from the staged totals. */
    public String applyLabel() {
        Totals t = totals();
        if (t.isEmpty()) return "Nothing staged";
        // The "~" marks only the tool sizes and the total, since only component downloads can be
        // approximate.
        String ap = t.approximate ? "~" : "";
        List<String> parts = new ArrayList<>();
        if (t.installCount > 0) {
            String what = noun(Intent.INSTALL, t.installCount);
            if (t.toolDiskBytes > 0)
                what += ": " + bytes(t.pluginDiskBytes) + " + " + ap + bytes(t.toolDiskBytes)
                        + " tools = " + ap + bytes(t.pluginDiskBytes + t.toolDiskBytes);
            else
                what += ": " + bytes(t.pluginDiskBytes);
            parts.add(what);
        }
        if (t.uninstallCount > 0) {
            String what = t.uninstallCount + " to remove";
            // Plugin jars freed + tools freed, side by side.
            if (t.freedToolBytes > 0)
                what += ": " + bytes(t.freedPluginBytes) + " + " + bytes(t.freedToolBytes)
                        + " tools = " + bytes(t.freedBytes) + " freed";
            else if (t.freedBytes > 0)
                what += ": " + bytes(t.freedBytes) + " freed";
            parts.add(what);
        }
        String label = "Apply — " + String.join(" · ", parts);
        if (t.incomplete) label += " · some sizes unknown";
        return label;
    }

    /** Small-print line under the size breakdown; null when nothing downloads. */
    public String downloadLabel() {
        Totals t = totals();
        // Zero download, for instance when every needed tool is present and jars have no size,
        // hides the line.
        if (t.downloadBytes <= 0) return null;   // quiet when nothing downloads
        return "Downloads " + (t.approximate ? "~" : "") + bytes(t.downloadBytes)
                + " — tools already on this computer are not downloaded again";
    }
}

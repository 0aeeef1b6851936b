package DrabeRel.PluginBrowser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalog as served: index.json (plugins and skins) and components.json (the tools they
 * need), read for one platform. A whole file that is not JSON throws; a single entry that cannot
 * be used is left out and named in {@link #rejected()}.
 */
public final class RepoIndex {

    /** One plugin or skin the catalog offers. */
    public static final class Entry {
        public final String id, name, author, type, version, summary;
        public final List<String> platforms, components;
        public final String minEngineApi;
        public final String packageUrl;
        public final long packageBytes;
        public final String sha256;
        public final long jarDownloadBytes, jarInstalledBytes;
        public final String published, icon, license;
        public final Map<String, String> previews, platformNotes;
        public final boolean skin;
        private final List<String> tags;

        Entry(JSONObject o, boolean skin) {
            JSONObject pkg = o.optJSONObject("package");
            // An entry with no package URL is thrown out before any field is read. read() then
            // records it in rejected.
            if (pkg == null || pkg.optString("url", "").isEmpty()) throw new JSONException("no package");
            JSONObject sizes = o.optJSONObject("sizes");
            // id is required, because getString throws and the entry is rejected. name falls back
            // to the id.
            this.id = o.getString("id");
            this.name = o.optString("name", id);
            this.author = o.optString("author", "");
            // A skin's type is always "skin", whatever the entry says.
            this.type = skin ? "skin" : o.optString("type", "");
            this.version = o.optString("version", "");
            this.summary = o.optString("summary", "");
            this.platforms = strings(o.optJSONArray("platforms"));
            this.components = strings(o.optJSONArray("components"));
            this.minEngineApi = o.optString("minEngineApi", "");
            this.packageUrl = pkg.getString("url");
            // -1 means the package size is unknown.
            this.packageBytes = pkg.optLong("bytes", -1);
            // sha256 is null, not empty, when the entry has none.
            this.sha256 = pkg.optString("sha256", null);
            // Without a sizes object or one of its fields, the size falls back to the package
            // size, which may itself be -1.
            this.jarDownloadBytes = sizes != null ? sizes.optLong("downloadBytes", packageBytes) : packageBytes;
            this.jarInstalledBytes = sizes != null ? sizes.optLong("installedBytes", packageBytes) : packageBytes;
            this.published = o.optString("published", "");
            this.icon = o.optString("icon", "");
            this.license = o.optString("license", "");
            this.previews = map(o.optJSONObject("previews"));
            this.platformNotes = map(o.optJSONObject("platformNotes"));
            this.skin = skin;
            this.tags = strings(o.optJSONArray("tags"));
        }

        /** What the find box matches against, lower-cased. */
        public String haystack() {
            // The fields are joined with spaces, so a query can span the end of one field and the
            // start of the next.
            return (name + " " + author + " " + summary + " " + String.join(" ", tags)).toLowerCase();
        }
    }

    /** A component's sizes on one platform; -1 is unknown. */
    public static final class ComponentSize {
        public final boolean supported;
        public final long downloadBytes, installedBytes;
        public final boolean downloadApproximate;
        public final String unsupportedNote;

        ComponentSize(boolean supported, long downloadBytes, long installedBytes,
                      boolean downloadApproximate, String unsupportedNote) {
            this.supported = supported; this.downloadBytes = downloadBytes;
            this.installedBytes = installedBytes; this.downloadApproximate = downloadApproximate;
            this.unsupportedNote = unsupportedNote;
        }
        public boolean downloadKnown() { return downloadBytes >= 0; }
        public boolean installedKnown() { return installedBytes >= 0; }
    }

    private final List<Entry> plugins = new ArrayList<>(), skins = new ArrayList<>();
    private final List<String> rejected = new ArrayList<>();
    private final String generated, engine, platform;
    /**
     * Never null: parse and empty both pass an empty object, so the lookups below need no null
     * check.
     */
    private final JSONObject components;

    private RepoIndex(JSONObject index, JSONObject components, String platform) {
        this.generated = index.optString("generated", "");
        this.engine = index.optString("engine", "");
        this.platform = platform;
        this.components = components;
        // Plugins are read before skins, which fixes the order of rejected.
        read(index.optJSONArray("plugins"), false, plugins);
        read(index.optJSONArray("skins"), true, skins);
    }

    /** Parse a catalog for {@code platform}; components may be null. Throws on a file that is not JSON. */
    public static RepoIndex parse(InputStream index, InputStream components, String platform) throws IOException {
        // Text that is not JSON throws JSONException, which is unchecked, not IOException.
        JSONObject idx = new JSONObject(new String(index.readAllBytes(), StandardCharsets.UTF_8));
        // A components file with no "components" object is treated like having no file.
        JSONObject comp = components == null ? null
                : new JSONObject(new String(components.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("components");
        return new RepoIndex(idx, comp != null ? comp : new JSONObject(), platform);
    }

    /** A catalog with nothing in it. */
    public static RepoIndex empty() {
        // The null platform makes model data lookups return an empty list and -1.
        return new RepoIndex(new JSONObject(), new JSONObject(), null);
    }

    private void read(JSONArray a, boolean skin, List<Entry> into) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // The id is taken before parsing so a rejected entry is still named. An entry without
            // an id is named by position, for example "#3".
            String id = o == null ? "#" + i : o.optString("id", "#" + i);
            try {
                if (o == null) throw new JSONException("not an object");
                into.add(new Entry(o, skin));
            } catch (JSONException ex) {
                rejected.add(id + ": " + ex.getMessage());
            }
        }
    }

    public List<Entry> plugins() { return Collections.unmodifiableList(plugins); }
    public List<Entry> skins() { return Collections.unmodifiableList(skins); }

    /** Plugins, then skins. */
    public List<Entry> all() {
        // A fresh list each call; changing it does not touch the index.
        List<Entry> out = new ArrayList<>(plugins);
        out.addAll(skins);
        return out;
    }

    /** Entries left out, each "id: why". */
    public List<String> rejected() { return Collections.unmodifiableList(rejected); }
    public String generated() { return generated; }
    public String engine() { return engine; }

    /** Sizes of a component on a platform, or null when the catalog does not know the component. */
    public ComponentSize componentSize(String cid, String platform) {
        JSONObject def = components.optJSONObject(cid);
        if (def == null) return null;
        JSONObject arts = def.optJSONObject("artifacts");
        JSONObject art = arts == null ? null : arts.optJSONObject(platform);
        // No artifact for this platform counts as unsupported, with unknown sizes and no note.
        if (art == null) return new ComponentSize(false, -1, -1, false, null);
        if ("unsupported".equals(art.optString("source")))
            return new ComponentSize(false, -1, -1, false, art.optString("note", null));
        return new ComponentSize(true, art.optLong("downloadBytes", -1), art.optLong("installedBytes", -1),
                art.optBoolean("downloadApproximate", false), null);
    }

    /** One copy for every plugin (true), or one per plugin. */
    public boolean isShared(String cid) {
        JSONObject def = components.optJSONObject(cid);
        return def != null && def.optBoolean("shared", false);
    }

    /**
     * Where the component lives, relative to the data plugins folder: its "dest" for a shared one
     * (owner null), {@code data/<owner>/<dest>} for a private one. Null for an unknown component.
     */
    public String componentRelPath(String cid, String owner) {
        JSONObject def = components.optJSONObject(cid);
        if (def == null) return null;
        // dest defaults to bin/<cid>. For example, cid "tool" with owner "p1" gives
        // data/p1/bin/tool.
        String dest = def.optString("dest", "bin/" + cid);
        return owner == null ? dest : "data/" + owner + "/" + dest;
    }

    public List<String> componentIds() {
        // Sorted so the order does not depend on the JSON object's key order.
        List<String> ids = new ArrayList<>(components.keySet());
        Collections.sort(ids);
        return ids;
    }

    /** Folders the component fills with models on first use, on this platform. */
    public List<String> modelDataPaths(String cid) {
        JSONObject md = modelData(cid);
        JSONObject paths = md == null ? null : md.optJSONObject("paths");
        // A missing platform, or no paths listed for it, gives an empty list, never null.
        return strings(paths == null || platform == null ? null : paths.optJSONArray(platform));
    }

    /** The measured size of those models on this platform, or -1 when none is published. */
    public long modelDataBytes(String cid) {
        JSONObject md = modelData(cid);
        JSONObject measured = md == null ? null : md.optJSONObject("measured");
        JSONObject here = measured == null || platform == null ? null : measured.optJSONObject(platform);
        return here == null ? -1 : here.optLong("bytes", -1);
    }

    private JSONObject modelData(String cid) {
        JSONObject def = components.optJSONObject(cid);
        return def == null ? null : def.optJSONObject("modelData");
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        // getString throws on a non-string element, which rejects the whole entry that holds it.
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static Map<String, String> map(JSONObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        // A non-string value throws here too and rejects the entry.
        if (o != null) for (String k : o.keySet()) out.put(k, o.getString(k));
        return out;
    }
}

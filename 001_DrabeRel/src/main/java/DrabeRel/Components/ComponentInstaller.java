package DrabeRel.Components;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts one tool from components.json where a plugin will find it: {@code <root>/<dest>}. A copy
 * already there, or one this computer already has ({@code adoptFrom}) that passes the component's
 * probe, is used as it is; otherwise the platform's artifact is downloaded (a single file is saved
 * under the {@code binary} name, an archive is unpacked) or, for pip, handed to
 * {@link PyEnvInstaller}.
 */
public final class ComponentInstaller {

    /**
     * INSTALLED means this install's own copy, ADOPTED a copy already on this computer, MISSING
     * downloadable for this platform, and UNSUPPORTED an unknown id or no artifact for this
     * platform.
     */
    public enum State { INSTALLED, ADOPTED, MISSING, UNSUPPORTED }

    public static final class Status {
        public final State state;
        public final File path;
        public final String detail;
        Status(State state, File path, String detail) {
            this.state = state; this.path = path; this.detail = detail;
        }
    }

    private final JSONObject components;
    private final String platform = Platform.current();
    private final Consumer<String> status;
    private final ComponentFetch fetch;

    public ComponentInstaller(InputStream defs, Consumer<String> status, ComponentFetch.Progress progress)
            throws IOException {
        JSONObject all = new JSONObject(new String(defs.readAllBytes(), StandardCharsets.UTF_8));
        // Without a "components" object, every id comes back UNSUPPORTED.
        this.components = all.optJSONObject("components") != null ? all.getJSONObject("components") : new JSONObject();
        this.status = status != null ? status : s -> {};
        this.fetch = new ComponentFetch(this.status, progress);
    }

    /** Where the component stands under {@code root}, without downloading anything. */
    public Status check(String id, File root) {
        JSONObject def = components.optJSONObject(id);
        if (def == null) return new Status(State.UNSUPPORTED, null, "unknown component " + id);
        JSONObject sat = def.optJSONObject("satisfiedBy");
        String[] probe = sat == null ? null : strings(sat.optJSONArray("probe"));
        String contains = sat == null ? null : sat.optString("contains", null);

        File own = ownBinary(def, id, root);
        // Without a probe, an own copy counts as installed just by being there.
        if (own != null && (probe == null || ComponentFetch.satisfies(own, probe, contains)))
            return new Status(State.INSTALLED, own, null);
        JSONArray adopt = def.optJSONArray("adoptFrom");
        if (adopt != null) for (int i = 0; i < adopt.length(); i++) {
            File f = onPath(adopt.getString(i));
            // satisfies returns false for a null probe, so adoptFrom only takes effect for
            // components that define a probe.
            if (f != null && ComponentFetch.satisfies(f, probe, contains)) return new Status(State.ADOPTED, f, null);
        }
        JSONObject arts = def.optJSONObject("artifacts");
        JSONObject art = arts == null ? null : arts.optJSONObject(platform);
        if (art == null) return new Status(State.UNSUPPORTED, null, id + " is not published for " + platform);
        if ("unsupported".equals(art.optString("source")))
            return new Status(State.UNSUPPORTED, null, art.optString("note", id + " is not supported on " + platform));
        return new Status(State.MISSING, null, null);
    }

    /** Make the component usable under {@code root}; an UNSUPPORTED status comes back rather than an exception. */
    public Status install(String id, File root) throws Exception {
        Status st = check(id, root);
        // Any state other than MISSING is returned as it is, and nothing is downloaded.
        if (st.state != State.MISSING) return st;
        // check returned MISSING, so the definition and this platform's artifact both exist here.
        JSONObject def = components.getJSONObject(id);
        JSONObject art = def.getJSONObject("artifacts").getJSONObject(platform);
        // With no "dest", the default is bin/<id> under root.
        File dest = new File(root, def.optString("dest", "bin/" + id));

        if (PyEnvInstaller.isPipComponent(def, platform)) {
            File exe = new PyEnvInstaller(def, platform, status, fetch).install(dest);
            return new Status(State.INSTALLED, exe, null);
        }
        String url = art.getString("url");
        String unpack = art.optString("unpack", "");
        String sha = art.optString("sha256", null);
        status.accept("downloading " + id);
        if (unpack.isEmpty()) {
            // A single file: named after the binary, whatever the URL calls it.
            fetch.fetch(url, new File(dest, Platform.exe(binary(def, id))), sha);
        } else {
            // The archive is kept under root with the unpack kind as its extension, e.g.
            // "<id>-download.tar.gz". It is deleted whether or not extraction works.
            File tmp = new File(root, id + "-download." + unpack);
            fetch.fetch(url, tmp, sha);
            try {
                status.accept("extracting " + id);
                Unpack.into(tmp, dest, unpack);
            } finally { tmp.delete(); }
        }
        // Searches all of dest, because an archive may put the binary in a subfolder.
        File bin = ownBinary(def, id, root);
        if (bin == null) throw new IOException(id + ": no " + Platform.exe(binary(def, id)) + " in the download");
        // Neither the plain download nor the zip extraction sets the execute bit, so it is set
        // here.
        bin.setExecutable(true);
        JSONObject sat = def.optJSONObject("satisfiedBy");
        // The post-install check runs only when a probe is defined.
        if (sat != null && sat.has("probe")
                && !ComponentFetch.satisfies(bin, strings(sat.optJSONArray("probe")), sat.optString("contains", null)))
            throw new IOException(id + " was installed but does not pass its check");
        return new Status(State.INSTALLED, bin, null);
    }

    /** Stops a running download. */
    public void cancel() { fetch.cancel(); }

    private static String binary(JSONObject def, String id) { return def.optString("binary", id); }

    /** This install's own copy: the interpreter for pip, else the binary anywhere under dest. */
    private File ownBinary(JSONObject def, String id, File root) {
        File dest = new File(root, def.optString("dest", "bin/" + id));
        if (PyEnvInstaller.isPipComponent(def, platform)) {
            File exe = PyEnvInstaller.interpreter(dest, platform.startsWith("win"));
            return exe.isFile() ? exe : null;
        }
        return find(dest, Platform.exe(binary(def, id)));
    }

    /**
     * Looks in dir first and then in each subdirectory, depth first; the first match wins.
     */
    private static File find(File dir, String name) {
        File direct = new File(dir, name);
        if (direct.isFile()) return direct;
        File[] kids = dir.listFiles(File::isDirectory);
        if (kids != null) for (File k : kids) {
            File f = find(k, name);
            if (f != null) return f;
        }
        return null;
    }

    /** An adoptFrom entry: a path as given, or a bare name looked up on PATH. */
    private static File onPath(String p) {
        // Any slash makes it a path. Whether the file exists is left to satisfies.
        if (p.contains("/") || p.contains("\\")) return new File(p);
        // Directories are tried in PATH order, and the first file found wins.
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File f = new File(d, Platform.exe(p));
            if (f.isFile()) return f;
        }
        return null;
    }

    private static String[] strings(JSONArray a) {
        if (a == null) return null;
        String[] out = new String[a.length()];
        for (int i = 0; i < a.length(); i++) out[i] = a.getString(i);
        return out;
    }
}

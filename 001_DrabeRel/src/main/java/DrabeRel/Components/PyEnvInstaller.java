package DrabeRel.Components;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a Python environment for a pip component: downloads an interpreter if there is none,
 * on Windows adds the Visual C++ runtime and bolts pip onto embedded Python, then pip-installs
 * the listed packages.
 */
final class PyEnvInstaller {
    private final JSONObject def;
    private final String platform;
    private final Consumer<String> status;
    private final ComponentFetch fetch;

    PyEnvInstaller(JSONObject def, String platform, Consumer<String> status, ComponentFetch fetch) {
        this.def = def;
        this.platform = platform;
        // A null status becomes a no-op, so log() and every status call can skip null checks.
        this.status = status != null ? status : s -> {};
        this.fetch = fetch;
    }

    /** True when this component's artifact for the platform is installed with pip. */
    static boolean isPipComponent(JSONObject def, String platform) {
        JSONObject arts = def.optJSONObject("artifacts");
        JSONObject art = arts == null ? null : arts.optJSONObject(platform);
        return art != null && "pip".equals(art.optString("source"));
    }

    /** Build the environment at {@code dest} and return the interpreter inside it. */
    File install(File dest) throws Exception {
        // Throws if "artifacts" or this platform's entry is missing; only an explicit
        // "unsupported" source gets the readable note.
        JSONObject art = def.getJSONObject("artifacts").getJSONObject(platform);
        if ("unsupported".equals(art.optString("source")))
            throw new IOException(art.optString("note", "not supported on " + platform));

        boolean windows = platform.startsWith("win");
        File pythonDir = dest;
        pythonDir.mkdirs();

        // Windows: PyTorch needs the Visual C++ runtime.
        if (windows) ensureVcRuntime(pythonDir.getParentFile());

        // Download an interpreter if there isn't one yet.
        File exe = interpreter(pythonDir, windows);
        if (!exe.isFile()) {
            installInterpreter(pythonDir, windows);
            // Resolved again after the download, and checked below, because the archive's layout
            // decides whether the interpreter lands where interpreter() expects it.
            exe = interpreter(pythonDir, windows);
        }
        if (!exe.isFile()) throw new IOException("no Python interpreter at " + exe + " after install");
        // An extracted file may lack the execute bit; the returned boolean is ignored.
        exe.setExecutable(true);

        if (windows) {
            // The ._pth edits come first so that what get-pip puts in Lib\site-packages is on
            // sys.path.
            enablePipInEmbeddedPython(pythonDir);
            ensurePip(pythonDir, exe);
        }

        // Upgrade the bits pip needs before it builds anything. A pinned package with no wheel
        // for this interpreter gets BUILT, and building wants a current setuptools.
        status.accept("updating pip");
        int up = run(pythonDir, exe.getAbsolutePath(), "-m", "pip", "install", "--upgrade",
                "pip", "setuptools", "wheel");
        // A failed self-upgrade is only logged; the older pip may still install the packages.
        if (up != 0) log("pip self-upgrade failed (exit " + up + ") -- continuing");

        // REQUIRED packages: if this fails, the FEATURE fails. One combined command so a single
        // resolver pass finds a mutually-compatible set.
        List<String> packages = strings(art.optJSONArray("packages"));
        if (packages.isEmpty()) throw new IOException("no packages listed for " + platform);

        status.accept("installing " + String.join(", ", packages) + " (several minutes)");
        List<String> cmd = new ArrayList<>();
        cmd.add(exe.getAbsolutePath()); cmd.add("-m"); cmd.add("pip"); cmd.add("install");
        cmd.addAll(packages);
        // Silences pip's warning that the scripts directory is not on PATH.
        cmd.add("--no-warn-script-location");
        int exit = run(pythonDir, cmd.toArray(new String[0]));
        if (exit != 0)
            throw new IOException("pip install failed (exit " + exit + "). "
                + "The last lines of pip's own output are in the log.");

        // OPTIONAL packages: a failure is logged and the rest of the environment stays usable.
        for (String opt : strings(art.optJSONArray("optionalPackages"))) {
            status.accept("installing " + opt + " (optional)");
            int o = run(pythonDir, exe.getAbsolutePath(), "-m", "pip", "install", opt,
                        "--no-warn-script-location");
            if (o != 0)
                log(opt + " could not be installed (exit " + o + "). It is optional; everything "
                    + "else is ready. On macOS this is usually a missing cairo: brew install cairo pkg-config");
        }
        return exe;
    }

    /** The interpreter inside {@code pythonDir} (an embedded distribution on Windows). */
    static File interpreter(File pythonDir, boolean windows) {
        return windows ? new File(pythonDir, "python.exe")
                       : new File(pythonDir, "bin/python3");
    }

    // Download and extract the published interpreter at {@code pythonDir}.
    private void installInterpreter(File pythonDir, boolean windows) throws Exception {
        JSONObject interp = def.optJSONObject("interpreter");
        if (interp == null) throw new IOException("component declares no interpreter");
        JSONObject arts = interp.optJSONObject("artifacts");
        JSONObject art = arts == null ? null : arts.optJSONObject(platform);
        if (art == null) throw new IOException("no interpreter published for " + platform);

        String url = art.getString("url");
        String unpack = art.optString("unpack", "");
        status.accept("downloading Python " + interp.optString("version", ""));
        // The download sits beside pythonDir, not inside it, and its suffix follows the unpack
        // kind.
        File tmp = new File(pythonDir.getParentFile(),
            "python-download" + (unpack.startsWith("tar") ? ".tar.gz" : ".zip"));
        fetch.fetch(url, tmp, art.optString("sha256", null));
        try {
            if (unpack.startsWith("tar")) {
                status.accept("extracting Python");
                File parent = pythonDir.getParentFile();
                // Tar extracts into the parent, so the archive must hold a top-level directory
                // matching pythonDir's name; the check after install catches a mismatch.
                int exit = run(parent, "tar", "xf", tmp.getAbsolutePath(), "-C", parent.getAbsolutePath());
                if (exit != 0) throw new IOException("tar failed (exit " + exit + ")");
            } else {
                status.accept("extracting Python");
                Unpack.into(tmp, pythonDir, "zip");
            }
        } finally { tmp.delete(); }
    }

    /**
     * Embedded Python's ._pth files ship with {@code import site} commented out and
     * Lib\site-packages off sys.path; turn both on so pip-installed packages can be imported.
     */
    static void enablePipInEmbeddedPython(File pythonDir) throws IOException {
        File[] pth = pythonDir.listFiles((d, n) -> n.endsWith("._pth"));
        // No ._pth file means this is not an embedded distribution, and there is nothing to
        // change.
        if (pth == null || pth.length == 0) return;
        for (File f : pth) {
            String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            boolean changed = false;
            if (content.contains("#import site")) {
                content = content.replace("#import site", "import site");
                changed = true;
            }
            // Either separator counts as already present, so the entry is never added twice.
            if (!content.contains("Lib\\site-packages") && !content.contains("Lib/site-packages")) {
                content += "\nLib\\site-packages\n";
                changed = true;
            }
            // Written only when something changed, so running this again leaves the file
            // untouched.
            if (changed) Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void ensurePip(File pythonDir, File exe) throws Exception {
        File pip = new File(pythonDir, "Scripts/pip.exe");
        if (pip.isFile()) return;
        JSONObject interp = def.optJSONObject("interpreter");
        // optString with a null default yields null when the key is absent, which selects the
        // default URL below.
        String getPipUrl = interp == null ? null : interp.optString("getPip", null);
        if (getPipUrl == null) getPipUrl = "https://bootstrap.pypa.io/get-pip.py";
        status.accept("installing pip");
        File getPip = new File(pythonDir, "get-pip.py");
        fetch.fetch(getPipUrl, getPip, null);
        try {
            int exit = run(pythonDir, exe.getAbsolutePath(), getPip.getAbsolutePath());
            if (exit != 0) throw new IOException("could not install pip (exit " + exit + ")");
        } finally { getPip.delete(); }
    }

    /**
     * Install the Microsoft Visual C++ runtime unless both of its DLLs are already in System32.
     */
    private void ensureVcRuntime(File workDir) throws Exception {
        String sys32 = System.getenv("SystemRoot") + "\\System32";
        if (new File(sys32, "vcruntime140.dll").exists()
         && new File(sys32, "vcruntime140_1.dll").exists()) return;

        JSONObject interp = def.optJSONObject("interpreter");
        String url = interp == null ? null : interp.optString("vcRedist", null);
        if (url == null) url = "https://aka.ms/vs/17/release/vc_redist.x64.exe";

        status.accept("installing the Microsoft Visual C++ runtime (PyTorch needs it)");
        File installer = new File(workDir, "vc_redist.x64.exe");
        try {
            fetch.fetch(url, installer, null);
            // /install /quiet /norestart: 0 = done, 3010 = done and a reboot is wanted
            int exit = run(workDir, installer.getAbsolutePath(), "/install", "/quiet", "/norestart");
            if (exit == 0 || exit == 3010) {
                log("Visual C++ runtime installed" + (exit == 3010 ? " (reboot advised)" : ""));
            } else if (exit == 5) {
                // ERROR_ACCESS_DENIED -- needs an administrator
                throw new IOException("Installing the Microsoft Visual C++ runtime needs administrator"
                    + " rights. Run QUP as Administrator, or install it yourself from " + url
                    + " and try again.");
            } else {
                // Any other exit code is logged but not fatal; PyTorch may still find a runtime
                // already installed.
                log("Visual C++ runtime installer returned " + exit + " -- continuing");
            }
        } finally { installer.delete(); }
    }

    // Run a command, keeping the last 40 lines of its output; on failure they go to the log,
    // where the cause is almost always found.
    private int run(File workDir, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(workDir);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Closing stdin makes a child that asks for input see end-of-file instead of waiting
        // forever.
        try { p.getOutputStream().close(); } catch (IOException ignored) {}
        ArrayDeque<String> tail = new ArrayDeque<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Keeps at most 40 lines: the oldest is dropped before each new one once full.
                if (tail.size() == 40) tail.removeFirst();
                tail.addLast(line);
            }
        }
        // Output is drained before waiting; otherwise a child that fills the pipe buffer would
        // block and waitFor would never return.
        int exit = p.waitFor();
        if (exit != 0) for (String l : tail) log("  " + l);
        return exit;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        // getString throws on a non-string element, so a malformed package list fails the install.
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private void log(String s) { System.out.println("[py-env] " + s); status.accept(s); }
}

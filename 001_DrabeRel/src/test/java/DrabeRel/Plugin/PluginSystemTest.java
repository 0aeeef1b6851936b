/*
 * Tests plug-in loading, Browser installs and package checks by compiling a plug-in jar at run
 * time and placing it where a child JVM will look. The child is this class's own main. Tests write
 * enable or disable lists under the data home, run the child, and assert on the lines it prints:
 * discovered, loaded, registry and, for installs, installed/failed/live. Catalogues are served by
 * PluginCatalogStub or by an in-process HttpServer on a free port. The compiled plug-in classes
 * are built once per JVM in a static folder and repacked into each test's jar.
 */
package DrabeRel.Plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Components.ComponentFetch;
import DrabeRel.Components.Platform;
import DrabeRel.PluginBrowser.BrowserModel;
import DrabeRel.PluginBrowser.CatalogCache;
import DrabeRel.PluginBrowser.PluginApply;
import DrabeRel.PluginBrowser.RepoIndex;
import FensaLix.CDG.CdgLyricPluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.catalog.PluginCatalogStub;

/**
 * The plug-in system as the program runs it. Each load runs in a child JVM whose working folder is
 * APP_HOME and whose -Dqup.dataHome is DATA_HOME, because PluginLoader reads its enable lists once
 * per JVM.
 */
class PluginSystemTest {

    /**
     * Must match the id the built plug-in reports, because the list files and the output
     * assertions both use it.
     */
    static final String ID = "com.cyvatix.cdgenhance";
    /**
     * This single name serves as the built jar's file name, the path in catalogue URLs and the
     * name checked in the live data plug-ins folder.
     */
    static final String JAR = "cdg-enhance-plugin.jar";

    @TempDir Path tmp;

    @Test void loadsTheCdgEnhanceJarOnceEnabled() throws Exception {
        // The app folder is the child's working folder (see run), so the jar lands in its plugins
        // folder.
        pluginJar(new File(tmp.toFile(), "app/plugins"));
        list("enabled_plugins.txt");
        String out = child("load");
        // The loaded list prints with List.toString, so one plug-in shows as loaded=[id].
        assertTrue(out.contains("loaded=[" + ID + "]"), out);
        // "set" means CdgLyricPluginRegistry.get() was non-null in the child after the load.
        assertTrue(out.contains("registry=set"), out);
    }

    @Test void aBrokenPluginJarDoesNotStopTheOthers() throws Exception {
        File plugins = new File(tmp.toFile(), "app/plugins");
        pluginJar(plugins);
        // This second jar has only a service file, and the class it names is not in the jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(plugins, "a-broken-plugin.jar")))) {
            // Uses the same service entry path that pluginJar writes, so the loader sees both jars
            // as plug-ins.
            out.putNextEntry(new JarEntry("META-INF/services/com.cyvatix.plugin.QUPPlugin"));
            out.write("com.example.NoSuchPlugin\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        list("enabled_plugins.txt");
        String out = child("load");
        assertTrue(out.contains("loaded=[" + ID + "]") && out.contains("registry=set"), out);
    }

    @Test void experimentalPluginIsOffUntilEnabled() throws Exception {
        pluginJar(new File(tmp.toFile(), "app/plugins"));
        // No enable list is written here, so the child should report the plug-in as discovered
        // with enabled false.
        String out = child("load");
        assertTrue(out.contains("discovered=" + ID + ":false"), out);
        assertTrue(out.contains("loaded=[]") && out.contains("registry=null"), out);
    }

    @Test void disabledPluginIsNotInitialised() throws Exception {
        pluginJar(new File(tmp.toFile(), "app/plugins"));
        list("enabled_plugins.txt");
        // Both lists name the plug-in; the assertion expects it not loaded, so the disable list
        // wins.
        list("disabled_plugins.txt");
        String out = child("load");
        assertTrue(out.contains("loaded=[]") && out.contains("registry=null"), out);
    }

    @Test void browserInstallFromTheCatalogueIsAppliedAtNextLoad() throws Exception {
        // Port 0 lets the stub take any free port; the jar is built in the folder the stub serves.
        PluginCatalogStub stub = PluginCatalogStub.start(0, pluginJar(tmp.resolve("catalog").toFile()).getParentFile(),
                tmp.resolve("no-skins").toFile());
        try {
            list("enabled_plugins.txt");
            String out = child("install", stub.base());
            // live=false means the jar is not yet in the data plug-ins folder after the apply. The
            // next assertion still finds it loaded, so the install is applied during loadPlugins.
            assertTrue(out.contains("installed=1 failed=0 live=false"), out);
            assertTrue(out.contains("loaded=[" + ID + "]") && out.contains("registry=set"), out);
        } finally {
            stub.stop();
        }
    }

    @Test void pluginWhoseComponentFailsIsNotLoadedAtNextStart() throws Exception {
        byte[] jar = Files.readAllBytes(pluginJar(tmp.resolve("catalog").toFile()).toPath());
        // Binds to any free port; base is read back from the bound address so the index can point
        // at this same server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        // The catalogue's entry needs a component that has no build for any platform.
        Map<String, byte[]> files = Map.of("/index.json", ("{\"schema\":1,\"plugins\":[{\"id\":\"" + ID
                + "\",\"components\":[\"gpu-tool\"],\"package\":{\"url\":\"" + base + "/" + JAR + "\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)) + "\"}}]}").getBytes(StandardCharsets.UTF_8),
                "/components.json", "{\"schema\":1,\"components\":{\"gpu-tool\":{\"artifacts\":{}}}}".getBytes(StandardCharsets.UTF_8),
                "/" + JAR, jar);
        // Serves each request from the map by its URI path, always with status 200.
        server.createContext("/", ex -> {
            byte[] b = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            list("enabled_plugins.txt");
            String out = child("install", base);
            // With the component missing, the apply counts one failure, and the enabled plug-in is
            // still not loaded.
            assertTrue(out.contains("installed=0 failed=1"), out);
            assertTrue(out.contains("loaded=[]") && out.contains("registry=null"), out);
        } finally {
            server.stop(0);
        }
    }

    @Test void packageWithWrongSha256IsRefused() throws Exception {
        File jar = pluginJar(tmp.resolve("catalog").toFile());
        PluginCatalogStub stub = PluginCatalogStub.start(0, jar.getParentFile(), tmp.resolve("no-skins").toFile());
        try {
            // Reads the catalogue index straight from the stub for the current platform, passing
            // null for the second argument.
            RepoIndex idx = RepoIndex.parse(URI.create(stub.base() + "/index.json").toURL().openStream(),
                    null, Platform.current());
            RepoIndex.Entry e = idx.plugins().get(0);
            // The file changes after the catalogue published its hash.
            Files.write(jar.toPath(), "not the published jar".getBytes(StandardCharsets.UTF_8));
            File target = tmp.resolve("staged/" + JAR).toFile();
            // The fetch must throw IOException on the mismatch.
            assertThrows(IOException.class, () -> new ComponentFetch(null, null).fetch(e.packageUrl, target, e.sha256));
            // Neither the target nor its .part file may remain after the refused download.
            assertFalse(target.exists());
            assertFalse(new File(target.getPath() + ".part").exists());
        } finally {
            stub.stop();
        }
    }

    @Test void firstCommitSelfTestsPass() throws Exception {
        for (Class<?> c : new Class<?>[] {DrabeRel.PluginBrowser.BrowserModelSelfTest.class,
                DrabeRel.PluginBrowser.CatalogCacheSelfTest.class, DrabeRel.PluginBrowser.ApplySelfTest.class,
                DrabeRel.Components.InstallerSelfTest.class, StagingSelfTest.class}) {
            // Runs each self-test class's main in a child with the app working folder and the test
            // data home.
            String[] r = run(c.getName());
            assertEquals("0", r[0], c.getSimpleName() + "\n" + r[1]);
        }
    }

    /** The child: "load" runs the start's plug-in load; "install base" first applies a Browser install from the catalogue. */
    public static void main(String[] args) throws Exception {
        // An Error escaping the load ends the child, which the Swing thread would otherwise keep alive.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); System.exit(1); });
        // In install mode the cache lives in catalog-cache under the working folder.
        if (args[0].equals("install")) {
            CatalogCache cache = new CatalogCache(new File("catalog-cache"), args[1]);
            cache.refresh(Platform.current());
            BrowserModel model = new BrowserModel(cache.readCached(Platform.current()), Platform.current(), "1.0.0");
            // Toggles the plug-in in the model before the apply; the tests then expect it to
            // install.
            model.toggle(ID);
            // Progress callbacks are ignored; only the report's counts are printed.
            PluginApply.Report r = new PluginApply(model, cache.componentsFile(), (id, note, pct) -> { }).run(false);
            System.out.println("installed=" + r.installed + " failed=" + r.failed
                    + " live=" + new File(PluginStaging.dataPluginsDir(), JAR).exists());
        }
        // Runs in both modes, so an install is followed by the same load a start performs.
        PluginLoader.loadPlugins();
        List<String> loaded = new ArrayList<>();
        for (var p : PluginLoader.getLoadedPlugins()) loaded.add(p.getId());
        // Prints one line per discovered plug-in, as id:enabled.
        for (var d : PluginLoader.getDiscovered()) System.out.println("discovered=" + d.id + ":" + d.enabled);
        System.out.println("loaded=" + loaded);
        System.out.println("registry=" + (CdgLyricPluginRegistry.get() == null ? "null" : "set"));
        // Exits explicitly with 0; the parent asserts this code, and any uncaught error exits with
        // 1 through the handler set above.
        System.exit(0);
    }

    private void list(String name) throws IOException {
        // The run passes tmp/data as the data home, so list files go to its data/config folder;
        // the file holds just the plug-in id.
        Path f = tmp.resolve("data/data/config/" + name);
        Files.createDirectories(f.getParent());
        Files.writeString(f, ID + "\n");
    }

    private String child(String... args) throws Exception {
        // The class name comes first so the child JVM runs this class's main with the given
        // arguments.
        List<String> a = new ArrayList<>(List.of(PluginSystemTest.class.getName()));
        a.addAll(List.of(args));
        String[] r = run(a.toArray(new String[0]));
        // Fails on a non-zero exit and shows the child's output as the message.
        assertEquals("0", r[0], r[1]);
        return r[1];
    }

    /** java [main args] in the app folder with DATA_HOME in data; returns exit code and output. */
    private String[] run(String... mainAndArgs) throws Exception {
        File app = tmp.resolve("app").toFile();
        app.mkdirs();
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", classPath(), "-Dqup.dataHome=" + tmp.resolve("data")));
        cmd.addAll(List.of(mainAndArgs));
        // Merges stderr into stdout so stack traces appear in assertion messages.
        Process p = new ProcessBuilder(cmd).directory(app).redirectErrorStream(true).start();
        // Reads all output before waiting, so the child cannot block on a full pipe.
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor(5, TimeUnit.MINUTES);
        // exitValue throws IllegalThreadStateException if the child is still running after the
        // 5-minute wait.
        return new String[] {String.valueOf(p.exitValue()), new String(out, StandardCharsets.UTF_8)};
    }

    /**
     * Compiled plug-in classes, shared by every pluginJar call in this JVM; null until the first
     * successful build.
     */
    private static File classes;

    /** The test's class path, also when a launcher loads the tests through its own class loader. */
    static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // Adds the URLs of a URLClassLoader, because java.class.path alone may not list the test
        // classes then.
        if (PluginSystemTest.class.getClassLoader() instanceof URLClassLoader u)
            for (URL x : u.getURLs()) cp.append(File.pathSeparator).append(new File(x.toURI()));
        return cp.toString();
    }

    /**
     * Builds dir/cdg-enhance-plugin.jar from the 002_cdgenhance sources when the test runs inside the
     * project, else from a plug-in with its id that registers as the CD+G
     * lyric plug-in; either is compiled against the host classes here.
     */
    static synchronized File pluginJar(File dir) throws Exception {
        if (classes == null) {
            classes = Files.createTempDirectory("cdg-plugin").toFile();
            File module = null;
            // Walks up from the working folder until a parent holds the plug-in module's sources,
            // or the root is passed.
            for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null && module == null; d = d.getParentFile())
                if (new File(d, "002_cdgenhance/src/main").isDirectory()) module = new File(d, "002_cdgenhance/src/main");
            File services = new File(classes, "META-INF/services/com.cyvatix.plugin.QUPPlugin");
            services.getParentFile().mkdirs();
            // Compiles against this test's class path, so the plug-in sees the host interfaces.
            List<String> args = new ArrayList<>(List.of("-nowarn", "-cp", classPath(),
                    "-d", classes.getPath()));
            if (module != null) {
                try (var s = Files.walk(module.toPath().resolve("java"))) {
                    s.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
                }
                // Copies the module's service file to the same relative path, which root computes.
                Files.copy(new File(module, "resources/" + root(services)).toPath(), services.toPath());
            } else {
                // Without the module, a generated class with the same id registers itself as the
                // CD+G lyric plug-in in init.
                File src = new File(classes, "CdgProbe.java");
                Files.writeString(src.toPath(), "package com.cyvatix.plugins.cdgenhance;\n"
                        + "public class CdgProbe implements com.cyvatix.plugin.QUPPlugin, com.cyvatix.plugin.CdgLyricPlugin {\n"
                        + "  public String getId() { return \"" + ID + "\"; }\n"
                        + "  public String getName() { return \"CDG Enhancement\"; }\n"
                        + "  public String getVersion() { return \"1.0.0\"; }\n"
                        + "  public String getAuthor() { return \"test\"; }\n"
                        + "  public String getDescription() { return \"test\"; }\n"
                        + "  public void init(com.cyvatix.plugin.PluginContext c) { c.registerCdgLyricPlugin(this); }\n"
                        + "  public javax.swing.JPanel getConfigPanel() { return null; }\n"
                        + "  public void shutdown() {}\n"
                        + "  public Surface open(Song s) { return null; }\n}\n");
                args.add(src.getPath());
                Files.writeString(services.toPath(), "com.cyvatix.plugins.cdgenhance.CdgProbe\n");
            }
            int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
            // Clears the folder on a compile failure, so a later call rebuilds instead of reusing
            // it.
            if (rc != 0) classes = null;
            assertEquals(0, rc);
        }
        dir.mkdirs();
        File jar = new File(dir, JAR);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             var s = Files.walk(classes.toPath())) {
            // Skips .java files, because the generated source sits in the classes folder.
            for (Path f : s.filter(f -> Files.isRegularFile(f) && !f.toString().endsWith(".java")).toList()) {
                out.putNextEntry(new JarEntry(root(f.toFile())));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        return jar;
    }

    private static String root(File f) {
        // Jar entry names need forward slashes, so Windows separators are replaced; for example,
        // META-INF\services\x becomes META-INF/services/x.
        return classes.toPath().relativize(f.toPath()).toString().replace('\\', '/');
    }
}

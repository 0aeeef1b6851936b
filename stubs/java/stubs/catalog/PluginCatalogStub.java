// Stand-in for the maker's plug-in catalogue server, the one CatalogCache.base() names
// (-Dqup.catalogBase): it serves index.json, components.json and the package files the Plugin
// Browser downloads. The catalogue is built at start from the plug-in jars in one folder (each
// read through its QUPPlugin service entry) and the skin packs in another (folders holding
// skin.json, served zipped); every package carries its real size and sha256. Package files are
// read from disk when asked for, so a file changed after the start no longer matches its sha256.
// components.json lists no tools: none of the plug-ins built here needs one.
// Run: java -cp <classes+libs> stubs.catalog.PluginCatalogStub [port] [pluginsDir] [skinsDir]
//      (defaults 8765, 001_DrabeRel/target/app/plugins, 001_DrabeRel/src/main/resources/skins),
//      then start the program with -Dqup.catalogBase=http://localhost:<port>/plugins/api/v1
package stubs.catalog;

import com.cyvatix.plugin.CdgLyricPlugin;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.VisualizationPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCatalogStub {

    public static final String PATH = "/plugins/api/v1";

    /** Package file name to its bytes' source: a jar on disk, or a skin pack zipped at start. */
    private final Map<String, File> jars = new ConcurrentHashMap<>();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private byte[] index, components;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File plugins = new File(args.length > 1 ? args[1] : "001_DrabeRel/target/app/plugins");
        File skins = new File(args.length > 2 ? args[2] : "001_DrabeRel/src/main/resources/skins");
        PluginCatalogStub s = start(port, plugins, skins);
        System.out.println("[catalog-stub] " + s.base() + "  (" + s.jars.size() + " plug-ins, "
                + s.zips.size() + " skins)");
    }

    /** Build the catalogue from the two folders (either may be missing) and serve it on localhost. */
    public static PluginCatalogStub start(int port, File pluginsDir, File skinsDir) throws Exception {
        PluginCatalogStub s = new PluginCatalogStub();
        s.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String pkgBase = "http://localhost:" + s.server.getAddress().getPort() + PATH + "/packages/";
        JSONArray plugins = new JSONArray(), skins = new JSONArray();
        File[] found = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (found != null) for (File jar : found) {
            byte[] bytes = Files.readAllBytes(jar.toPath());
            try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    PluginCatalogStub.class.getClassLoader())) {
                for (QUPPlugin p : ServiceLoader.load(QUPPlugin.class, cl)) {
                    if (p.getClass().getClassLoader() != cl) continue;   // one the host itself carries
                    plugins.put(entry(p.getId(), p.getName(), bytes, pkgBase + jar.getName())
                            .put("author", p.getAuthor()).put("version", p.getVersion())
                            .put("summary", p.getDescription())
                            .put("type", p instanceof VisualizationPlugin || p instanceof CdgLyricPlugin
                                    ? "visual" : "utility"));
                }
            }
            s.jars.put(jar.getName(), jar);
        }
        File[] packs = skinsDir.listFiles(d -> new File(d, "skin.json").isFile());
        if (packs != null) for (File dir : packs) {
            JSONObject manifest = new JSONObject(Files.readString(new File(dir, "skin.json").toPath()));
            byte[] zip = zip(dir);
            String name = dir.getName() + ".zip";
            skins.put(entry(dir.getName(), manifest.optString("name", dir.getName()), zip, pkgBase + name)
                    .put("version", manifest.optString("version", "1")));
            s.zips.put(name, zip);
        }
        s.index = new JSONObject().put("schema", 1).put("generated", LocalDate.now().toString())
                .put("engine", DrabeRel.BuildInfo.version)
                .put("plugins", plugins).put("skins", skins).toString(2).getBytes(StandardCharsets.UTF_8);
        s.components = new JSONObject().put("schema", 1).put("components", new JSONObject())
                .toString(2).getBytes(StandardCharsets.UTF_8);
        s.server.createContext(PATH + "/", s::handle);
        s.server.start();
        return s;
    }

    /** The value for -Dqup.catalogBase. */
    public String base() { return "http://localhost:" + server.getAddress().getPort() + PATH; }

    public void stop() { server.stop(0); }

    private static JSONObject entry(String id, String name, byte[] bytes, String url) throws Exception {
        return new JSONObject().put("id", id).put("name", name)
                .put("package", new JSONObject().put("url", url).put("sha256", sha256(bytes)).put("bytes", bytes.length))
                .put("sizes", new JSONObject().put("downloadBytes", bytes.length).put("installedBytes", bytes.length));
    }

    private void handle(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring(PATH.length() + 1);
        byte[] body = null;
        if (rel.equals("index.json")) body = index;
        else if (rel.equals("components.json")) body = components;
        else if (rel.startsWith("packages/")) {
            String name = rel.substring("packages/".length());
            File jar = jars.get(name);
            body = jar != null && jar.isFile() ? Files.readAllBytes(jar.toPath()) : zips.get(name);
        }
        if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        if (rel.endsWith(".json")) {
            // The catalogue answers a conditional GET the way CatalogCache expects: 304 when unchanged.
            String etag = "\"" + sha256(body) + "\"";
            ex.getResponseHeaders().add("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1); ex.close(); return;
            }
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(200, -1); ex.close(); return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (File f : Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toList()) {
                z.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}

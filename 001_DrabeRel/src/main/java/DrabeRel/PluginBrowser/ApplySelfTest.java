package DrabeRel.PluginBrowser;

import DrabeRel.Components.Platform;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.PluginStaging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Apply the cart, against a real local HTTP server serving a jar whose hash
 * the catalog claims -- then serving one whose hash does not match.
 *
 * <p>The invariants are the ones that keep this safe to do from inside a
 * running venue: a bad download must leave nothing behind, a plugin install
 * must stage-and-restart rather than load mid-show, and an uninstall must not
 * be able to delete the KJ's own files or reach outside the plugin folder.
 */
public final class ApplySelfTest {

    private static int failed = 0;

    private static final byte[] GOOD_JAR = "pretend this is a plugin jar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER_JAR = "a different plugin entirely".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // /good.jar matches what the catalog says. /liar.jar is the wrong bytes.
        server.createContext("/good.jar", ex -> send(ex, GOOD_JAR));
        server.createContext("/liar.jar", ex -> send(ex, OTHER_JAR));
        // A length of -1 sends the 404 with no body; the exchange is closed here because no body
        // stream is written.
        server.createContext("/gone.jar", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        try {
            run(base);
        } finally {
            server.stop(0);
        }

        System.out.println(failed == 0 ? "[apply] === ALL PASSED ===" : "[apply] === " + failed + " FAILED ===");
        // A non-zero exit code lets a build script detect a failed run.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void run(String base) throws Exception {
        File dataPlugins = PluginStaging.dataPluginsDir();
        // This must never be the app image, or the self-test is proving nothing.
        boolean separate = !dataPlugins.getCanonicalFile().equals(PluginStaging.appPluginsDir().getCanonicalFile());
        check("DATA_HOME is not the app image (else this proves nothing)", separate);
        if (!separate) return;
        // Wipes the data plugin folder so earlier runs cannot leave a good.jar behind and make the
        // checks pass by accident. The check above must run first, or this could wipe the app
        // image's plugins.
        deleteTree(dataPlugins);

        String goodSha = sha256(GOOD_JAR);

        // A catalog of three plugins: one good, one serving the wrong bytes,
        // one with no package behind it at all.
        String index = "{\"schema\":1,\"generated\":\"2026-09-18\",\"plugins\":["
                + entry("good", "Good Plugin", base + "/good.jar", goodSha, GOOD_JAR.length) + ","
                + entry("liar", "Liar Plugin", base + "/liar.jar", goodSha, GOOD_JAR.length) + ","
                + entry("gone", "Missing Plugin", base + "/gone.jar", goodSha, GOOD_JAR.length)
                + "]}";
        String components = "{\"schema\":1,\"components\":{}}";

        RepoIndex idx = RepoIndex.parse(
                new java.io.ByteArrayInputStream(index.getBytes(StandardCharsets.UTF_8)),
                new java.io.ByteArrayInputStream(components.getBytes(StandardCharsets.UTF_8)),
                Platform.current());
        check("the test catalog parsed", idx.plugins().size() == 3);

        // The apply path reads the component definitions from this file.
        File defs = new File(dataPlugins, "components.json");
        defs.getParentFile().mkdirs();
        Files.write(defs.toPath(), components.getBytes(StandardCharsets.UTF_8));

        BrowserModel model = new BrowserModel(idx, Platform.current(), "2.12.3");

        // --- the happy path ---
        model.toggle("good");
        PluginApply apply = new PluginApply(model, defs, (done, total, note) -> { });
        PluginApply.Report r = apply.run(false);
        check("one plugin installed", r.installed == 1 && r.failed == 0);
        check("a restart is needed to activate it", r.restartNeeded);
        check("the jar is STAGED, not live yet", new File(PluginStaging.stagedDir(), "good.jar").isFile());
        check("and it is NOT yet in the loadable plugin directory",
                !new File(dataPlugins, "good.jar").isFile());
        check("the cart is emptied once applied", model.cart().isEmpty());

        // The restart.
        PluginStaging.applyPending();
        check("after a restart it IS in the plugin directory",
                new File(dataPlugins, "good.jar").isFile());
        check("with the bytes the catalog published",
                goodSha.equals(sha256(Files.readAllBytes(new File(dataPlugins, "good.jar").toPath()))));
        check("the loader would now see it",
                PluginLoader.listPluginJarNames().contains("good.jar"));

        // --- a mismatched hash must fail and leave nothing behind ---
        model.clearCart();
        model.toggle("liar");
        r = new PluginApply(model, defs, (done, total, note) -> { }).run(false);
        check("a mismatched hash fails the install", r.failed == 1 && r.installed == 0);
        check("and says so rather than reporting success",
                !r.failures().isEmpty() && r.failures().get(0).message != null);
        check("nothing was staged from it", !new File(PluginStaging.stagedDir(), "liar.jar").isFile());
        PluginStaging.applyPending();
        check("and a restart does not conjure it into existence",
                !new File(dataPlugins, "liar.jar").isFile());
        check("the row carries the failure for the KJ to see", model.failure("liar") != null);

        // --- a package that is not there at all ---
        model.clearCart();
        // The earlier failure on "liar" is cleared so the next batch starts from a clean row
        // state.
        model.setFailure("liar", null);
        model.toggle("gone");
        r = new PluginApply(model, defs, (done, total, note) -> { }).run(false);
        check("an unreachable package fails", r.failed == 1 && r.installed == 0);
        check("nothing was left behind for it",
                !new File(PluginStaging.stagedDir(), "gone.jar").isFile());

        // --- a mixed batch installs the good one and reports the bad one ---
        model.clearCart();
        model.setFailure("gone", null);
        for (String id : new String[] {"good", "liar"}) model.toggle(id);
        // The batch runs on a fresh model so no intent or failure left on the first model can
        // affect its counts.
        BrowserModel fresh = new BrowserModel(idx, Platform.current(), "2.12.3");
        fresh.toggle("good");
        fresh.toggle("liar");
        r = new PluginApply(fresh, defs, (done, total, note) -> { }).run(false);
        check("a batch with one bad member still installs the good one",
                r.installed == 1 && r.failed == 1);
        check("the good one really is staged",
                new File(PluginStaging.stagedDir(), "good.jar").isFile());
        // Promotes the staged good.jar so the uninstall section below finds it in the plugin
        // directory.
        PluginStaging.applyPending();

        // --- uninstall: stages a removal, deletes nothing now ---
        BrowserModel u = new BrowserModel(idx, Platform.current(), "2.12.3");
        // Marks "good" as installed, which is what makes the toggle below mean removal rather than
        // install.
        u.setInstalled(java.util.Arrays.asList(
                new BrowserModel.Installed("good", "1.0.0", true, false)));
        u.toggle("good");
        check("toggling an installed plugin stages a REMOVAL", u.intent("good") == BrowserModel.Intent.UNINSTALL);
        r = new PluginApply(u, defs, (done, total, note) -> { }).run(false);
        check("the removal is recorded", r.removed == 1 && r.failed == 0);
        check("the jar is still there until the restart", new File(dataPlugins, "good.jar").isFile());
        PluginStaging.applyPending();
        check("and gone after it", !new File(dataPlugins, "good.jar").isFile());

        // The KJ's song library lives next to it, and must survive.
        File jobs = new File(new File(new File(dataPlugins, "data"), "good"), "jobs");
        jobs.mkdirs();
        File track = new File(jobs, "Somebody - Song.mp4");
        Files.write(track.toPath(), "a track the KJ made".getBytes(StandardCharsets.UTF_8));
        File queue = new File(new File(new File(dataPlugins, "data"), "good"), "queue.tsv");
        Files.write(queue.toPath(), "a queue".getBytes(StandardCharsets.UTF_8));

        BrowserModel u2 = new BrowserModel(idx, Platform.current(), "2.12.3");
        u2.setInstalled(java.util.Arrays.asList(
                new BrowserModel.Installed("good", "1.0.0", true, false)));
        u2.toggle("good");
        // Unlike the earlier runs, this one passes true; the checks that follow only require that
        // the KJ's files survive it.
        new PluginApply(u2, defs, (done, total, note) -> { }).run(true);
        check("uninstalling never deletes a track the KJ generated", track.isFile());
        check("nor the queue", queue.isFile());

        // --- tools: a private one goes, a shared one must not ---
        String toolIndex = "{\"schema\":1,\"plugins\":["
                + "{\"id\":\"maker\",\"name\":\"Maker\",\"version\":\"1.0.0\","
                + "\"components\":[\"pyenv\",\"shared\"],"
                + "\"package\":{\"url\":\"http://x/maker.jar\",\"bytes\":10}},"
                + "{\"id\":\"other\",\"name\":\"Other\",\"version\":\"1.0.0\","
                + "\"components\":[\"shared\"],"
                + "\"package\":{\"url\":\"http://x/other.jar\",\"bytes\":10}}]}";
        String toolDefs = "{\"schema\":1,\"components\":{"
                + "\"pyenv\":{\"shared\":false,\"dest\":\"bin/python\",\"binary\":\"python\"},"
                + "\"shared\":{\"shared\":true,\"dest\":\"bin/sharedtool\",\"binary\":\"sharedtool\"}"
                + "}}";
        RepoIndex tidx = RepoIndex.parse(
                new java.io.ByteArrayInputStream(toolIndex.getBytes(StandardCharsets.UTF_8)),
                new java.io.ByteArrayInputStream(toolDefs.getBytes(StandardCharsets.UTF_8)),
                Platform.current());
        File tdefs = new File(dataPlugins, "components-tools.json");
        Files.write(tdefs.toPath(), toolDefs.getBytes(StandardCharsets.UTF_8));

        File makerData = new File(new File(dataPlugins, "data"), "maker");
        // A private tool sits under its owner's data folder, while a shared tool sits directly
        // under the plugin folder.
        File privatePy = new File(makerData, "bin/python");
        File sharedTool = new File(dataPlugins, "bin/sharedtool");
        // This job file sits beside the private tool in the same owner folder, so it shows that
        // reclaiming the tool does not take the owner's files with it.
        File makerJob = new File(makerData, "jobs/Somebody - Song.mp4");
        for (File f : new File[] {
                new File(privatePy, "python.exe"),
                new File(sharedTool, "tool.exe"),
                makerJob}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        }

        // Remove "maker": its private python goes with it, and
        // the shared tool "other" still needs must survive.
        BrowserModel t1 = new BrowserModel(tidx, Platform.current(), "2.13.0");
        // With no tool treated as bundled, every tool removal goes through staging and none is
        // skipped as part of the app.
        t1.setBundledCheck(id -> false); // nothing is bundled: every tool is staged work
        // "other" must be listed as installed here, since it is the remaining user that keeps the
        // shared tool alive.
        t1.setInstalled(java.util.Arrays.asList(
                new BrowserModel.Installed("maker", "1.0.0", true, false),
                new BrowserModel.Installed("other", "1.0.0", true, false)));
        t1.toggle("maker");
        new PluginApply(t1, tdefs, (done, total, note) -> { }).run(true);

        // The plugin's jar may still be running. Its tools are reclaimed
        // with it, after the restart.
        check("a tool is not deleted while its plugin is still loaded (it may be running)", privatePy.isDirectory());

        PluginStaging.applyPending();
        check("a private tool is reclaimed from its owner's folder, where it was installed",
                !privatePy.exists());
        check("a tool another installed plugin still uses is kept", sharedTool.isDirectory());
        check("and the owner's own files are untouched", makerJob.isFile());

        // Remove "other" too: now nothing needs the shared tool.
        BrowserModel t2 = new BrowserModel(tidx, Platform.current(), "2.13.0");
        t2.setBundledCheck(id -> false);
        // Only "other" remains installed, so removing it leaves the shared tool with no user.
        t2.setInstalled(java.util.Arrays.asList(
                new BrowserModel.Installed("other", "1.0.0", true, false)));
        t2.toggle("other");
        new PluginApply(t2, tdefs, (done, total, note) -> { }).run(true);
        PluginStaging.applyPending();
        check("once its last user goes, the shared tool goes too", !sharedTool.exists());

        // A tool that nothing removes must stay. Simulate one by cancelling
        // the only marker that points at it.
        sharedTool.mkdirs();
        // Marking and then cancelling leaves no pending marker, so applyPending must not touch the
        // tool.
        PluginStaging.markToolForRemoval("bin/sharedtool");
        PluginStaging.cancelToolRemoval("bin/sharedtool");
        PluginStaging.applyPending();
        check("a cancelled tool removal leaves the tool alone", sharedTool.isDirectory());

        // --- the removal is never allowed outside the plugin folder, nor into a plugin's own files ---
        boolean refused;
        // A relative path that climbs with ".." must be refused at marking time, before any
        // removal is staged.
        try { PluginStaging.markToolForRemoval("../../Documents"); refused = false; }
        catch (IOException expected) { refused = true; }
        check("a tool path cannot climb out of the plugin folder", refused);
        // A path inside data/ names a plugin's own files, not a tool, and must be refused just the
        // same.
        try { PluginStaging.markToolForRemoval("data/maker/jobs"); refused = false; }
        catch (IOException expected) { refused = true; }
        check("nor name a plugin's own files", refused);
    }

    private static String entry(String id, String name, String url, String sha, int bytes) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"author\":\"QUP\",\"type\":\"utility\",\"version\":\"1.0.0\","
                + "\"summary\":\"test\",\"components\":[],"
                + "\"package\":{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"bytes\":" + bytes + "},"
                + "\"sizes\":{\"downloadBytes\":" + bytes + ",\"installedBytes\":" + bytes + "}}";
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/java-archive");
        // The declared length must equal body.length exactly, or the server treats the response as
        // malformed.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static String sha256(byte[] b) throws Exception {
        // Hex-encodes the digest as two lowercase digits per byte, 64 characters for SHA-256,
        // matching the sha256 field in the catalog.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        StringBuilder sb = new StringBuilder();
        for (byte x : md.digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // listFiles returns null for a plain file or a missing path, so a missing folder is a
        // harmless no-op. Children go first because a directory is only deleted once it is empty.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        // Failures are counted, not thrown, so every check runs and the summary reports them all.
        if (!ok) failed++;
    }
}

package DrabeRel.Components;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Tests the adoption path and the refusals. It needs no network beyond a local server and no admin rights. */
public final class InstallerSelfTest {
    /**
     * Count of failed checks; main exits with status 1 when it is above zero, so a script can tell
     * a failing run from a passing one.
     */
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("installer").toFile();
        // The running JVM's own java binary is used because it surely exists and answers
        // "-version", so no extra tool is needed to stand in for a component.
        File java = new File(System.getProperty("java.home"), "bin/" + Platform.exe("java"));

        // A component this install already has, and one it doesn't, and one there's no wheel for.
        String defs = "{\"components\":{"
            + "\"probe-ok\":{\"satisfiedBy\":{\"probe\":[\"-version\"],\"contains\":\"version\"},"
            + "\"dest\":\"bin\",\"adoptFrom\":[\"" + java.getAbsolutePath().replace("\\","\\\\") + "\"],"
            + "\"artifacts\":{\"" + Platform.current() + "\":{\"source\":\"url\",\"url\":\"https://example.invalid/x.zip\"}}},"
            + "\"probe-fails\":{\"satisfiedBy\":{\"probe\":[\"-version\"],\"contains\":\"libass\"},"
            + "\"dest\":\"bin\",\"adoptFrom\":[\"" + java.getAbsolutePath().replace("\\","\\\\") + "\"],"
            + "\"artifacts\":{\"" + Platform.current() + "\":{\"source\":\"url\",\"url\":\"https://example.invalid/x.zip\"}}},"
            + "\"not-here\":{\"dest\":\"bin\",\"artifacts\":{\"" + Platform.current()
            + "\":{\"source\":\"unsupported\",\"note\":\"no wheels for this platform\"}}},"
            + "\"other-platform\":{\"dest\":\"bin\",\"artifacts\":{\"some-other-platform\":{\"source\":\"url\",\"url\":\"https://example.invalid/y.zip\"}}}"
            + "}}";
        ComponentInstaller ci = new ComponentInstaller(
            new ByteArrayInputStream(defs.getBytes(StandardCharsets.UTF_8)), null, null);

        // Something this install already has passes, and we don't touch it.
        ComponentInstaller.Status ok = ci.check("probe-ok", tmp);
        check("adopts an existing binary that passes its probe", ok.state == ComponentInstaller.State.ADOPTED);
        check("adoption reports where it found it", ok.path != null && ok.path.isFile());

        // ...but not one that fails it. This is the whole point of running the thing.
        ComponentInstaller.Status bad = ci.check("probe-fails", tmp);
        // Same binary and same probe as probe-ok, and only the expected text differs, so this
        // shows the probe's output decides adoption, not whether the file exists.
        check("does NOT adopt a binary that fails its capability probe", bad.state == ComponentInstaller.State.MISSING);

        // No wheels for this platform is a fact to report, not an error to recover from.
        ComponentInstaller.Status un = ci.check("not-here", tmp);
        check("reports UNSUPPORTED rather than trying", un.state == ComponentInstaller.State.UNSUPPORTED);
        check("carries the reason for a human", un.detail != null && un.detail.contains("wheels"));

        ComponentInstaller.Status other = ci.check("other-platform", tmp);
        check("no artifact for this platform is UNSUPPORTED", other.state == ComponentInstaller.State.UNSUPPORTED);
        // other-platform has artifacts only under another platform key, so this is the "no entry
        // for this platform" path rather than an explicit "unsupported" source.
        check("names the platform it lacked", other.detail != null && other.detail.contains(Platform.current()));

        // Asking for an unsupported install fails cleanly; it does not half-install.
        ComponentInstaller.Status attempted = ci.install("not-here", tmp);
        check("install refuses an unsupported platform without throwing",
            attempted.state == ComponentInstaller.State.UNSUPPORTED);

        // An id missing from the definitions is reported as UNSUPPORTED, not thrown as an error.
        check("unknown component is UNSUPPORTED", ci.check("no-such-thing", tmp).state == ComponentInstaller.State.UNSUPPORTED);

        // Taken on their own terms: a component with no probe is not "working" — there's nothing to
        // run, so there's no evidence. And answering that question must not cost a process spawn.
        long t0 = System.currentTimeMillis();
        // With a null probe the answer must be false, because there is nothing to run; the time
        // bound only catches a gross delay.
        boolean bare = ComponentFetch.satisfies(java, null, null);
        long took = System.currentTimeMillis() - t0;
        check("a component with no probe is not treated as satisfied", !bare);
        check("and answering that took no time at all (" + took + " ms)", took < 2000);

        // A real probe spawns a real process.
        t0 = System.currentTimeMillis();
        ComponentFetch.satisfies(java, new String[]{"-version"}, "version");
        took = System.currentTimeMillis() - t0;
        // Starting a second JVM can be slow on a loaded machine, hence the wide 20000 ms bound.
        check("a real probe completes promptly (" + took + " ms)", took < 20000);

        // A single-file download is saved under the BINARY's name, not the URL's.
        //
        // The download link for a tool may carry a per-platform suffix (`tool_macos`, `tool_linux`…).
        // Ask for "tool" and get a directory holding `tool_macos`: the file's there, it's just not
        // called what its user calls it. Name it from the binary.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "not really a tool".getBytes(StandardCharsets.UTF_8);
        srv.createContext("/download/tool_macos", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        srv.start();
        try {
            String url = "http://127.0.0.1:" + srv.getAddress().getPort() + "/download/tool_macos";
            String renameDefs = "{\"components\":{\"odd-name\":"
                + "{\"satisfiedBy\":{\"probe\":[\"--version\"],\"contains\":\"\"},"
                + "\"dest\":\"bin\",\"binary\":\"tool\","
                + "\"artifacts\":{\"" + Platform.current() + "\":{\"source\":\"url\",\"url\":\"" + url + "\"}}}}}";
            File root = new File(tmp, "rename");
            try {
                new ComponentInstaller(new ByteArrayInputStream(
                        renameDefs.getBytes(StandardCharsets.UTF_8)), null, null).install("odd-name", root);
            } catch (IOException ignored) {}    // executing plain text fails; the rename is what we're testing
            check("a single-file download is saved under the binary's name",
                new File(root, "bin/" + Platform.exe("tool")).isFile());
            check("and not under the URL's name", !new File(root, "bin/tool_macos").exists());
        } finally {
            srv.stop(0);
        }

        System.out.println(failed == 0 ? "[installer] === ALL PASSED ===" : "[installer] === " + failed + " FAILED ===");
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Records a failure and carries on, so one run reports every check instead of stopping at the
     * first.
     */
    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        if (!ok) failed++;
    }
}

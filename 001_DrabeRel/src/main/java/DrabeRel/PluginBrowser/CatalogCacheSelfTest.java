package DrabeRel.PluginBrowser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Offline. The network does not participate: the cache is seeded with known
 * bytes, and the reader is pointed at files with known contents. What this
 * proves is that a failed {@link CatalogCache#refresh} -- here, one that
 * cannot even reach a server -- leaves a good cache exactly as it was, and
 * that a damaged cache reads as no cache.
 */
public final class CatalogCacheSelfTest {
    private static int failed = 0;

    private static final String GOOD =
        "{\"schema\":1,\"generated\":\"2026-09-17\",\"plugins\":"
        + "[{\"id\":\"a\",\"name\":\"Alpha\",\"version\":\"1.0.0\","
        + "\"package\":{\"url\":\"http://x/a.jar\",\"bytes\":10}}]}";
    private static final String COMPONENTS =
        "{\"schema\":1,\"components\":{}}";

    public static void main(final String[] args) throws Exception {
        // A fresh temporary dir each run, so no validators or files are carried over from an
        // earlier run.
        final File dir = Files.createTempDirectory("catalog").toFile();
        // No server is pointed at: the .invalid domain never resolves, so
        // the refresh below fails without a request leaving.
        final var cache = new CatalogCache(dir, "https://example.invalid/never-reached");

        check("no cache yet",
            !cache.hasCache());
        check("nothing cached reads as null, not as an empty catalog",
            cache.readCached("win-x64") == null);
        check("no cache has no timestamp",
            cache.cachedWhen() == null);

        // With the cache seeded directly, no catalog.etag exists, so the refresh below would send
        // no conditional headers even if it reached a server.
        cache.seed(CatalogCache.utf8(GOOD), CatalogCache.utf8(COMPONENTS));
        check("a seeded cache is a cache",
            cache.hasCache());
        var idx = cache.readCached("win-x64");
        check("and it parses to one plugin",
            idx != null && idx.plugins().size() == 1);
        check("and reports when it was written",
            cache.cachedWhen() != null);

        // An attempt to refresh -- which here is an attempt to connect --
        // changes nothing on disk.
        final var r = cache.refresh("win-x64");
        // The connection failure is thrown inside refresh and comes back as a result, not an
        // exception.
        check("an unreachable server reports UNREACHABLE",
            r == CatalogCache.Result.UNREACHABLE);
        idx = cache.readCached("win-x64");
        check("and leaves the good cache exactly as it was",
            idx != null && idx.plugins().size() == 1);

        // A cache whose index has been cut off mid-write is not a cache.
        Files.write(cache.indexFile().toPath(),
            GOOD.substring(0, GOOD.length() / 2).getBytes(StandardCharsets.UTF_8));
        check("a truncated cache reads as null rather than as zero plugins",
            cache.readCached("win-x64") == null);

        // An empty catalog parses when read from the cache; refresh() is
        // what refuses to store one.
        Files.write(cache.indexFile().toPath(),
            "{\"schema\":1,\"plugins\":[]}".getBytes(StandardCharsets.UTF_8));
        // readCached itself does not reject an empty catalog; only refresh checks for no plugins.
        final RepoIndex emptyOne = cache.readCached("win-x64");
        check("a genuinely empty catalog does parse (it is the server's claim)",
            emptyOne != null && emptyOne.plugins().isEmpty());

        // One good entry beside one bad one: a single broken entry must
        // never blank the Browser tab.
        Files.write(cache.indexFile().toPath(),
            ("{\"schema\":1,\"plugins\":["
                + "{\"id\":\"ok\",\"name\":\"Fine\",\"package\":{\"url\":\"http://x/o.jar\"}},"
                + "{\"id\":\"broken\",\"name\":\"No package\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        idx = cache.readCached("win-x64");
        check("a usable entry survives beside a broken one",
            idx != null && idx.plugins().size() == 1);
        check("and the broken one is named rather than vanishing",
            idx != null && idx.rejected().size() == 1
                && idx.rejected().get(0).startsWith("broken"));

        // The empty catalog, for a server that has nothing to offer yet,
        // is a catalog.
        check("RepoIndex.empty() is empty and reports nothing rejected",
            RepoIndex.empty().plugins().isEmpty() && RepoIndex.empty().rejected().isEmpty());

        // Icon paths come from the catalog, so they must stay inside the
        // icons dir whatever separators they carry.
        final File icons = new File("icons-dir");
        check("an icon path is reduced to its file name",
            new File(icons, "youtube.png").equals(CatalogCache.iconFile(icons, "icons/youtube.png")));
        check("a climbing icon path cannot leave the icons dir",
            new File(icons, "x.png").equals(CatalogCache.iconFile(icons, "../../x.png")));
        check("a Windows-separator icon name is refused",
            CatalogCache.iconFile(icons, "icons\\..\\x.png") == null);
        check("a dot-file icon name is refused",
            CatalogCache.iconFile(icons, "icons/.png") == null);
        check("a non-png icon name is refused",
            CatalogCache.iconFile(icons, "icons/x.exe") == null);
        check("no icon means no file",
            CatalogCache.iconFile(icons, null) == null && CatalogCache.iconFile(icons, "") == null);

        System.out.println(failed == 0 ? "[catalog] === ALL PASSED ===" : "[catalog] === " + failed + " FAILED ===");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(final String what, final boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        if (!ok) failed++;
    }
}

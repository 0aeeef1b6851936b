package DrabeRel.PluginBrowser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Self-test for the plugin browser model. Runs headless, with no network and
 * no UI, against a fabricated repository index and host facts. What it proves
 * is the behaviour the browser promises: every state of every row, and that
 * a tool two plugins share is downloaded once and removed once.
 */
public final class BrowserModelSelfTest {

    private static int failed = 0;

    /**
     * The fixture index is fed through the same parser as a live one, scoped to one platform, so
     * entries for other platforms are read but judged against win-x64.
     */
    public static void main(String[] args) throws Exception {
        RepoIndex idx = RepoIndex.parse(
                new ByteArrayInputStream(INDEX.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(COMPONENTS.getBytes(StandardCharsets.UTF_8)),
                "win-x64");
        // Four plugins are expected: c and d must still parse even though they can never be
        // installed here, because their rows must show why.
        check("catalog parsed, nothing rejected", idx.plugins().size() == 4 && idx.rejected().isEmpty());

        // The engine version 2.12.2 sits between c's minEngineApi 2.99.0 and the version tests
        // below, so c is incompatible while everything else is not.
        BrowserModel m = new BrowserModel(idx, "win-x64", "2.12.2");

        // ── the total a user is asked to consent to ────────────────────────
        m.toggle("a");
        m.toggle("b");
        BrowserModel.Totals t = m.totals();
        // 284128965 for python, 100000 for ffmpeg, then the b and a jars at 2000 and 1000. Both
        // plugins list ffmpeg, so summing per plugin would add its 100000 twice.
        long expected = 284128965L + 100000 + 2000 + 1000;       // ffmpeg counted ONCE
        check("two plugins sharing ffmpeg download it once ("
                        + BrowserModel.bytes(t.downloadBytes) + ")",
                t.downloadBytes == expected);
        // python's artifact is fetched by pip and flagged downloadApproximate, so one such
        // component is enough to mark the whole total with "~".
        check("a pip-resolved component makes the total approximate", t.approximate);
        check("apply label carries the total: " + m.applyLabel(),
                m.applyLabel().contains("2 plugins") && m.applyLabel().contains("~"));

        // present-and-capable for win-x64 drops out of the install side
        m.setComponentSatisfied("ffmpeg", true);
        // A satisfied ffmpeg leaves only python on the tool side: tool disk is python's 1801687658
        // installed bytes, and plugin disk is 1000 + 2000 = 3000.
        t = m.totals();
        check("an ffmpeg already present and capable is not downloaded again",
                t.downloadBytes == expected - 100000);
        // Install side now reads "plugins + tools = total".
        check("apply label reads plugins + tools = total: " + m.applyLabel(),
                m.applyLabel().startsWith("Apply — 2 plugins: ")
                        && m.applyLabel().contains(" + ~")
                        && m.applyLabel().contains(" tools = ~"));
        // Their disk sum counts each tool once, only the missing ones.
        check("and counts tools once, only the missing ones",
                t.toolDiskBytes == 1801687658L && t.pluginDiskBytes == 3000L);

        // With both tools satisfied, nothing is left to fetch beyond the jars.
        m.setComponentSatisfied("python", true);
        check("with every tool present the '+' part goes: " + m.applyLabel(),
                !m.applyLabel().contains("tools") && m.applyLabel().startsWith("Apply — 2 plugins: "));
        // python is put back to unsatisfied so the later checks see the same tool state as before
        // this block.
        m.setComponentSatisfied("python", false);

        // ── SAYT filtering must not disturb the basket ────────────────────
        m.setQuery("gamma");
        // Only c's name, Gamma, matches "gamma". The staged a and b are hidden, which is exactly
        // what the next two checks rely on.
        check("SAYT narrows the list", m.visible().size() == 1);
        check("pending survives filtering", m.intent("a") == BrowserModel.Intent.INSTALL
                && m.intent("b") == BrowserModel.Intent.INSTALL);
        check("the total survives filtering too", m.totals().installCount == 2);
        // An empty query is used here to show every row again before the next search.
        m.setQuery("");

        // "someone else" matches only b's author, "whisper" only a's tag.
        m.setQuery("someone else");
        // Matching ignores case: the author is stored as "Someone Else".
        check("SAYT matches on author", m.visible().size() == 1
                && m.visible().get(0).id.equals("b"));
        m.setQuery("whisper");
        check("SAYT matches on tags", m.visible().size() == 1
                && m.visible().get(0).id.equals("a"));
        m.setQuery("");

        // ── row states ─────────────────────────────────────────────────────
        check("a plugin not published for this platform is WRONG_PLATFORM",
                m.rowState("d") == BrowserModel.RowState.WRONG_PLATFORM);
        check("a plugin needing a newer engine is INCOMPATIBLE",
                m.rowState("c") == BrowserModel.RowState.INCOMPATIBLE);
        // An incompatible plugin must not be installable no matter what
        // composes the cart.
        m.clearCart();
        // The cart is emptied first so that a null intent can only mean the toggle was refused.
        m.toggle("c");
        check("an incompatible plugin cannot be put in the cart",
                m.intent("c") == null);
        m.toggle("d");
        check("a wrong-platform plugin cannot be put in the cart",
                m.intent("d") == null);

        // From how the checks below read, the third flag is enabled and the fourth is
        // staged-for-restart. a at 1.0.0 is older than the published 2.0.0.
        m.setInstalled(Arrays.asList(
                new BrowserModel.Installed("a", "1.0.0", true, false),
                new BrowserModel.Installed("b", "1.0.0", false, false)));
        check("installed with a newer version published is UPDATE_AVAILABLE",
                m.rowState("a") == BrowserModel.RowState.UPDATE_AVAILABLE);
        check("installed but switched off is INSTALLED_DISABLED",
                m.rowState("b") == BrowserModel.RowState.INSTALLED_DISABLED);
        // and the button has something to do
        m.toggle("a");
        check("Update stages an INSTALL of the newer version, not a removal",
                m.intent("a") == BrowserModel.Intent.INSTALL);
        // The cart is emptied here so the restart and failure checks start clean.
        m.clearCart();

        m.setInstalled(Arrays.asList(
                new BrowserModel.Installed("a", "2.0.0", true, true)));
        check("staged and waiting for a restart is RESTART_PENDING",
                m.rowState("a") == BrowserModel.RowState.RESTART_PENDING);

        // A failure outranks the restart-pending state while it is set. Clearing it with null
        // restores the row's normal state.
        m.setFailure("a", "download failed");
        check("a failed row says so instead of looking installed",
                m.rowState("a") == BrowserModel.RowState.FAILED);
        m.setFailure("a", null);

        // ── version comparison must be numeric, not lexical ───────────────
        check("2.10.0 is newer than 2.9.1", BrowserModel.isNewer("2.10.0", "2.9.1"));
        check("2.9.1 is not newer than 2.10.0", !BrowserModel.isNewer("2.9.1", "2.10.0"));
        check("equal versions are not newer", !BrowserModel.isNewer("2.12.2", "2.12.2"));

        // ── minEngineApi is major.minor, not major ─────────────────────────
        check("2.12.2 satisfies minEngineApi 2.9", m.engineSupports("2.9"));
        check("2.12.2 does not satisfy minEngineApi 2.99", !m.engineSupports("2.99.0"));

        // ── removal frees the tool only when the LAST user drops it ───────
        // Two plugins share ffmpeg; only a uses python.
        m.clearCart();
        m.setInstalled(Arrays.asList(
                new BrowserModel.Installed("a", "2.0.0", true, false),
                new BrowserModel.Installed("b", "1.0.0", true, false)));
        // 300000 matches ffmpeg's installedBytes in the components fixture.
        m.setToolState("ffmpeg", new BrowserModel.ToolState(true, false, "bin/ffmpeg", 300000));
        m.setToolState("python", new BrowserModel.ToolState(true, false, "data/a/bin/python", 1801687658L));

        // a is installed, so this toggle stages a removal. That frees a's 1000-byte jar and
        // python, which only a uses, but not ffmpeg, which b still needs.
        m.toggle("a");
        t = m.totals();
        check("removing one of two ffmpeg users frees the jar, not ffmpeg ("
                        + BrowserModel.bytes(t.freedBytes) + ")",
                t.freedBytes == 1801687658L + 1000);
        check("python is orphaned by that removal, ffmpeg is not",
                m.orphanedComponents().equals(Arrays.asList("python")));

        // ...and only now does ffmpeg fall too.
        m.toggle("b");
        t = m.totals();
        check("removing both frees ffmpeg as well ("
                        + BrowserModel.bytes(t.freedBytes) + ")",
                t.freedBytes == 1801687658L + 1000 + 2000 + 300000);
        check("both components are now orphaned",
                m.orphanedComponents().size() == 2);
        // Uninstall side, tools included: "N to remove + tools = freed".
        check("the label shows plugins + tools = freed: " + m.applyLabel(),
                m.applyLabel().contains("2 to remove: ")
                        && m.applyLabel().contains(" tools = ")
                        && m.applyLabel().endsWith(" freed"));

        // An adopted tool is NOT the app's to delete — it counts nothing.
        m.setToolState("ffmpeg", new BrowserModel.ToolState(true, true, "/opt/homebrew/bin/ffmpeg", 0));
        t = m.totals();
        check("an adopted tool frees nothing ("
                        + BrowserModel.bytes(t.freedToolBytes) + " of tools)",
                t.freedToolBytes == 1801687658L);

        // Uninstalled tools free nothing either.
        m.setToolState("python", new BrowserModel.ToolState(false, false, null, 0));
        check("a tool that is not installed frees nothing",
                m.totals().freedToolBytes == 0);
        check("and the label drops the tools part: " + m.applyLabel(),
                !m.applyLabel().contains("tools"));

        // A built-in plugin toggled off frees nothing and orphans none of
        // its tools.
        m.clearCart();
        m.setInstalled(Arrays.asList(
                new BrowserModel.Installed("b", "1.0.0", true, false)));
        // This predicate marks b as shipped with the app. It is reset after this block so later
        // rows are not treated as built-in.
        m.setBundledCheck(id -> id.equals("b"));
        // Toggling b here only disables it: there is no package to delete, so nothing is freed and
        // ffmpeg is not orphaned.
        m.toggle("b");                  // disable a bundled plugin
        t = m.totals();
        check("disabling a built-in plugin frees nothing ("
                        + BrowserModel.bytes(t.freedBytes) + ")",
                t.freedBytes == 0);
        check("and orphans none of its tools", m.orphanedComponents().isEmpty());
        m.setBundledCheck(id -> false);
        m.clearCart();

        // ── model data is reported per component AND as a per-OS path ─────
        // python's model directory is win-x64's entry only.
        check("model data paths are published for the reclaim checkbox",
                idx.modelDataPaths("python").size() == 1
                        && idx.modelDataPaths("python").get(0).contains(".cache"));
        // The path's escaped backslashes must come through as literal characters. Any character
        // below 0x20 would mean an escape was decoded as a control character.
        check("model data path carries no stray control characters",
                noControlChars(idx.modelDataPaths("python").get(0)));
        // The measured size is a recorded figure taken from the index, not summed from disk.
        check("model data has a measured size ("
                        + BrowserModel.bytes(idx.modelDataBytes("python")) + ")",
                idx.modelDataBytes("python") == 1612150450L);
        // ffmpeg has no modelData block. It must be ABSENT rather than zero.
        check("a component with no model data reports none",
                idx.modelDataPaths("ffmpeg").isEmpty() && idx.modelDataBytes("ffmpeg") == -1);

        // ── an UNSUPPORTED component is blocked, not reported as size 0 ───
        RepoIndex.ComponentSize unsupported = idx.componentSize("nope", "win-x64");
        check("an unsupported component is marked unsupported, not free",
                unsupported != null && !unsupported.supported && !unsupported.downloadKnown());
        check("bytes(-1) reads as unknown", "unknown".equals(BrowserModel.bytes(-1)));
        // Sizes use 1024-based units: 284128965 / 1048576 ≈ 271 MB, and 1801687658 / 1073741824 ≈
        // 1.68, shown as 1.7 GB.
        check("284128965 reads as 271.0 MB: " + BrowserModel.bytes(284128965L),
                BrowserModel.bytes(284128965L).equals("271 MB"));
        check("1801687658 reads in GB: " + BrowserModel.bytes(1801687658L),
                BrowserModel.bytes(1801687658L).equals("1.7 GB"));

        // ── skins ride the same index, the same basket, the same rules ──
        String skinIndex = "{\"schema\":1,\"plugins\":["
                + "{\"id\":\"p\",\"name\":\"Plug\",\"type\":\"utility\",\"version\":\"1.0.0\","
                + "\"package\":{\"url\":\"http://x/p.jar\",\"bytes\":10}}],"
                // One skin carrying its per-view previews, the others without.
                + "\"skins\":[{\"id\":\"steel\",\"name\":\"Steel\",\"version\":\"1\","
                + "\"previews\":{\"karaoke\":\"previews/steel-1-karaoke.png\","
                + "\"dj\":\"previews/steel-1-dj.png\"},"
                + "\"package\":{\"url\":\"http://x/steel.zip\",\"bytes\":500},"
                + "\"sizes\":{\"downloadBytes\":500,\"installedBytes\":900}},"
                + "{\"id\":\"retro\",\"name\":\"Retro\",\"version\":\"2\","
                + "\"package\":{\"url\":\"http://x/retro.zip\",\"bytes\":600}},"
                + "{\"id\":\"fresh\",\"name\":\"Fresh\",\"version\":\"1\","
                + "\"package\":{\"url\":\"http://x/fresh.zip\",\"bytes\":700}}]}";
        // With no components stream, skins and plugins are parsed from the index alone.
        RepoIndex si = RepoIndex.parse(new ByteArrayInputStream(skinIndex.getBytes(StandardCharsets.UTF_8)),
                null, "win-x64");
        check("skins parse beside plugins, not among them",
                si.plugins().size() == 1 && si.skins().size() == 3 && si.all().size() == 4);
        check("a skin is typed skin and carries its karaoke and DJ previews",
                si.skins().get(0).skin && "skin".equals(si.skins().get(0).type)
                        && "previews/steel-1-karaoke.png".equals(si.skins().get(0).previews.get("karaoke"))
                        && "previews/steel-1-dj.png".equals(si.skins().get(0).previews.get("dj")));

        // Engine 2.18.0 is given so that no skin or plugin here is blocked by version.
        BrowserModel sm = new BrowserModel(si, "win-x64", "2.18.0");
        // steel is the built-in the app ships; retro is the one in use.
        sm.setBundledCheck(id -> id.equals("steel"));
        // retro is the chosen skin. The supplier is read whenever a row state is computed.
        sm.setChosenSkin(() -> "retro");
        sm.setInstalled(Arrays.asList(
                new BrowserModel.Installed("steel", "1", true, false),
                new BrowserModel.Installed("retro", "1", true, false)));
        check("skin gets its own filter chip", sm.types().contains("skin"));

        // A built-in skin cannot be staged — there is no package to remove.
        check("a built-in skin is Built in, and cannot be staged",
                sm.rowState("steel") == BrowserModel.RowState.BUILT_IN);
        // An empty cart afterwards shows the click was refused, not toggled on and off.
        sm.toggle("steel");
        check("...clicking it stages nothing", sm.cart().isEmpty());

        // The skin that IS in use offers an update, and the update itself is
        // installable.
        check("a newer published version of the skin in use is an update",
                sm.rowState("retro") == BrowserModel.RowState.UPDATE_AVAILABLE);
        // The update is allowed even though retro is in use, because it replaces the skin instead
        // of removing it.
        sm.toggle("retro");
        check("...which stages an install, not a removal",
                sm.intent("retro") == BrowserModel.Intent.INSTALL);
        sm.clearCart();

        // With no update published, the skin in use is IN_USE — and a skin in
        // use cannot be staged for removal, whatever else is true of it.
        sm.setInstalled(Arrays.asList(new BrowserModel.Installed("retro", "2", true, false)));
        check("the skin in use cannot be removed", sm.rowState("retro") == BrowserModel.RowState.IN_USE);
        sm.toggle("retro");
        check("...clicking it stages nothing", sm.cart().isEmpty());

        // Installing a skin needs no restart, and the label says so.
        sm.toggle("fresh");
        // Skins alone apply without a restart. Adding any plugin forces one, and the label
        // switches from "skin" to "items".
        check("installing only skins needs no restart", !sm.cartNeedsRestart());
        check("and the label says skin: " + sm.applyLabel(), sm.applyLabel().contains("1 skin"));
        // A plugin forces the restart, and widens the word.
        sm.toggle("p");
        check("a plugin in the cart does need one", sm.cartNeedsRestart());
        check("a mixed cart says items: " + sm.applyLabel(), sm.applyLabel().contains("2 items"));

        System.out.println(failed == 0
                ? "[browser] === ALL PASSED ==="
                : "[browser] === " + failed + " FAILED ===");
        // Any failed check gives a nonzero exit, so a script running this can detect a failure
        // without reading the output.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ── fixtures ───────────────────────────────────────────────────────────

    private static boolean noControlChars(String s) {
        // Characters below 0x20 are the control characters.
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) < 0x20) return false;
        return true;
    }

    private static final String INDEX =
        "{\"schema\":1,\"generated\":\"2026-09-17\",\"engine\":\"2.12.2\",\"plugins\":["
      + "{\"id\":\"a\",\"name\":\"Alpha\",\"author\":\"Acme\",\"type\":\"creation\","
      +   "\"version\":\"2.0.0\",\"summary\":\"makes tracks\",\"tags\":[\"whisper\"],"
      +   "\"platforms\":[\"win-x64\",\"mac-arm64\"],\"components\":[\"ffmpeg\",\"python\"],"
      +   "\"package\":{\"url\":\"http://x/a.jar\",\"bytes\":1000},"
      +   "\"sizes\":{\"downloadBytes\":1000,\"installedBytes\":1000}},"
      + "{\"id\":\"b\",\"name\":\"Beta\",\"author\":\"Someone Else\",\"type\":\"visual\","
      +   "\"version\":\"1.0.0\",\"summary\":\"draws things\",\"tags\":[\"video\"],"
      +   "\"platforms\":[\"win-x64\",\"mac-arm64\"],\"components\":[\"ffmpeg\"],"
      +   "\"package\":{\"url\":\"http://x/b.jar\",\"bytes\":2000},"
      +   "\"sizes\":{\"downloadBytes\":2000,\"installedBytes\":2000}},"
      + "{\"id\":\"c\",\"name\":\"Gamma\",\"author\":\"Acme\",\"type\":\"utility\","
      +   "\"version\":\"3.0.0\",\"summary\":\"needs a newer engine\",\"tags\":[],"
      +   "\"minEngineApi\":\"2.99.0\","
      +   "\"platforms\":[\"win-x64\",\"mac-arm64\"],\"components\":[],"
      +   "\"package\":{\"url\":\"http://x/c.jar\",\"bytes\":30},"
      +   "\"sizes\":{\"downloadBytes\":30,\"installedBytes\":30}},"
      + "{\"id\":\"d\",\"name\":\"Delta\",\"author\":\"Acme\",\"type\":\"visual\","
      +   "\"version\":\"1.0.0\",\"summary\":\"mac only\",\"tags\":[],"
      +   "\"platforms\":[\"mac-arm64\"],\"components\":[],"
      +   "\"package\":{\"url\":\"http://x/d.jar\",\"bytes\":40},"
      +   "\"sizes\":{\"downloadBytes\":40,\"installedBytes\":40}}]}";

    /**
     * In the Java source, four backslashes become two in the JSON, which decode to one in the
     * parsed path.
     */
    private static final String COMPONENTS =
        "{\"schema\":1,\"components\":{"
      // one download shared by two plugins
      + "\"ffmpeg\":{\"shared\":true,\"artifacts\":{\"win-x64\":"
      +   "{\"source\":\"url\",\"url\":\"http://x/f.zip\",\"downloadBytes\":100000,\"installedBytes\":300000}}},"
      // fetched by pip, so its download size is only approximate
      + "\"python\":{\"shared\":true,\"artifacts\":{\"win-x64\":"
      +   "{\"source\":\"pip\",\"downloadBytes\":284128965,"
      +   "\"installedBytes\":1801687658,\"downloadApproximate\":true}},"
      +   "\"modelData\":{\"paths\":{\"win-x64\":[\"%USERPROFILE%\\\\.cache\\\\whisper\"]},"
      +   "\"measured\":{\"win-x64\":{\"bytes\":1612150450}}}},"
      // marked unsupported for win-x64 — this component cannot be installed
      // on the platform the fixture claims to be
      + "\"nope\":{\"artifacts\":{\"win-x64\":"
      +   "{\"source\":\"unsupported\",\"note\":\"no\"}}}}}";

    /**
     * check never throws, so every check runs and all failures are counted together in one pass.
     */
    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        if (!ok) failed++;
    }
}

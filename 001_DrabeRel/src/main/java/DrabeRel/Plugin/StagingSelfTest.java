package DrabeRel.Plugin;

import DrabeRel.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Self-test for PluginStaging: does it actually move jars between the staging area and the
 * writable plugin directory, and does the loader see what it should and not what it shouldn't?
 *
 * <p>This is a logic check with files, not a screenshot of the Settings panel. Each result is only
 * believed if the check looks at the real file or the real return value.
 *
 * <p>It deletes the one file it put under APP_HOME.
 *
 * <p>Exit code 0 on pass.
 */
public final class StagingSelfTest {

    /**
     * Count of failed checks; check() keeps going after a failure so one run reports every broken
     * rule, and main turns a non-zero count into exit code 1.
     */
    private static int failed = 0;

    public static void main(String[] args) throws Exception {

        File dataPlugins = PluginStaging.dataPluginsDir();
        File appPlugins = PluginStaging.appPluginsDir();

        System.out.println("  APP_HOME/plugins  = " + appPlugins);
        System.out.println("  DATA_HOME/plugins = " + dataPlugins);
        // Compared canonically so that a symlink or a "..", which could make both roots the same
        // directory, still counts as the same directory.
        boolean separate = !appPlugins.getCanonicalFile().equals(dataPlugins.getCanonicalFile());
        check("the two plugin roots are different (else this proves nothing)", separate);
        check("the writable root is under DATA_HOME, not the app image",
                dataPlugins.getAbsolutePath().startsWith(Main.DATA_HOME));

        // Start from a known state: nothing installed, nothing staged, nothing pending.
        if (!separate) System.exit(1);
        deleteTree(dataPlugins);

        // 1. Stage a jar by writing it straight into the staged directory, so no network is
        //    needed.
        PluginStaging.stagedDir().mkdirs();
        // Written straight into the staged directory, so hasPending() can only be true because of
        // this file.
        write(new File(PluginStaging.stagedDir(), "brand-new-plugin.jar"), "jar-bytes");
        check("staging is pending before the restart", PluginStaging.hasPending());
        check("and names what is waiting", PluginStaging.stagedNames().contains("brand-new-plugin.jar"));

        // 2. The restart boundary. hasPending() above was true, so apply has real work to do,
        //    and the return value is the test: an empty result here is exactly "reported success
        //    while doing nothing".
        PluginStaging.Result r = PluginStaging.applyPending();
        check("apply installs it", r.installed.contains("brand-new-plugin.jar"));
        check("the jar is now in the writable plugin dir", new File(dataPlugins, "brand-new-plugin.jar").isFile());
        check("and no longer staged", !new File(PluginStaging.stagedDir(), "brand-new-plugin.jar").isFile());
        check("nothing is pending afterwards", !PluginStaging.hasPending());

        // 3. And the loader is actually pointed at that directory.
        List<File> load = PluginStaging.jarsInLoadOrder();
        check("the loader's jar list includes the installed plugin",
                load.stream().anyMatch(f -> f.getName().equals("brand-new-plugin.jar")));

        // 4. A plugin with BOTH a bundled copy and a downloaded copy must load once, from the
        //    downloaded one.
        File bundled = new File(appPlugins, "staging-selftest-fixture-plugin.jar");
        // If the run dies before the explicit delete near the end, the JVM still removes this
        // fixture from the app image on exit.
        bundled.deleteOnExit();
        appPlugins.mkdirs();
        write(bundled, "OLD bundled copy");
        // Same file name in both roots, different contents, so the later checks can tell by parent
        // directory which copy the loader picked.
        write(new File(dataPlugins, "staging-selftest-fixture-plugin.jar"), "NEW downloaded copy");

        load = PluginStaging.jarsInLoadOrder();
        // Counted by name rather than by path, because two entries with different parents are
        // exactly the double load this step rules out.
        long copies = load.stream().filter(f -> f.getName().equals("staging-selftest-fixture-plugin.jar")).count();
        check("a bundled and a downloaded copy of one plugin load ONCE, not twice", copies == 1);
        File winner = load.stream().filter(f -> f.getName().equals("staging-selftest-fixture-plugin.jar")).findFirst().orElse(null);
        check("and the downloaded copy is the one that wins",
                winner != null && winner.getParentFile().getCanonicalFile().equals(dataPlugins.getCanonicalFile()));
        // Checked after the downloaded copy exists, so only shadowing can make isBundled false
        // while the bundled file is still on disk.
        check("isBundled is false once a downloaded copy shadows it", !PluginStaging.isBundled("staging-selftest-fixture-plugin.jar"));

        // 5. Removal. Marked now, deleted on the next apply.
        PluginStaging.markForRemoval("brand-new-plugin.jar");
        check("a removal is pending", PluginStaging.hasPending());
        check("and is named", PluginStaging.pendingRemoveNames().contains("brand-new-plugin.jar"));

        r = PluginStaging.applyPending();
        check("apply removes it", r.removed.contains("brand-new-plugin.jar"));
        check("the jar is gone", !new File(dataPlugins, "brand-new-plugin.jar").isFile());
        check("and the pending list is cleared", !PluginStaging.hasPending());

        // 6. The shadowed case. Removing THIS must not delete the bundled copy out from under
        //    the app image.
        PluginStaging.markForRemoval("staging-selftest-fixture-plugin.jar");
        // Removal of a name with both copies; only the data-side copy may go, and the bundled
        // file's contents are read back below to prove it.
        PluginStaging.applyPending();
        check("removing a shadowed plugin deletes only the writable copy",
                !new File(dataPlugins, "staging-selftest-fixture-plugin.jar").isFile());
        check("the shipped copy in the read-only app image is untouched",
                bundled.isFile() && "OLD bundled copy".equals(read(bundled)));

        // 7. Asking to remove something not there must not be reported as a failure -- it is
        //    asking for something that is already true.
        PluginStaging.markForRemoval("staging-selftest-fixture-plugin.jar");
        // The writable copy was deleted in step 6, so this apply has nothing on disk to remove and
        // must still leave r.failed empty.
        r = PluginStaging.applyPending();
        check("asking again reports no failure -- there is nothing left to delete", r.failed.isEmpty());

        // 8. Cancel takes a staged install back out, and takes a pending removal back out too.
        write(new File(PluginStaging.stagedDir(), "changed-my-mind.jar"), "x");
        PluginStaging.markForRemoval("something-else.jar");
        // cancel is used on both a staged jar and a pending removal, and after both are cancelled
        // hasPending() must be false.
        PluginStaging.cancel("changed-my-mind.jar");
        PluginStaging.cancel("something-else.jar");
        check("cancelling takes both kinds of intent back out", !PluginStaging.hasPending());

        // 9. Path traversal in the REMOVE list: it is a plain text file anything can write, and
        //    it is about to be trusted to delete.
        Files.write(PluginStaging.pendingRemoveFile().toPath(),
                "../../../data/config/hotkeys.properties\n".getBytes(StandardCharsets.UTF_8));
        // The target sits outside plugins/ under APP_HOME, at the spot the "../" entry written
        // above reaches; it must keep its contents after apply.
        File outside = Main.appFile("data/config/hotkeys.properties");
        byte[] savedHotkeys = outside.isFile() ? Files.readAllBytes(outside.toPath()) : null;
        outside.getParentFile().mkdirs();
        try {
            write(outside, "the KJ's hotkeys");
            PluginStaging.applyPending();
            check("a traversal path in the removal list cannot delete outside plugins/",
                    outside.isFile() && "the KJ's hotkeys".equals(read(outside)));
        } finally {
            if (savedHotkeys != null) Files.write(outside.toPath(), savedHotkeys);
            else outside.delete();
        }

        // Leave no fixture behind in the app image.
        boolean fixtureGone = bundled.delete() || !bundled.exists();
        check("the APP_HOME fixture is cleaned up, not left for the packager", fixtureGone);

        System.out.println(failed == 0 ? "[staging] === ALL PASSED ===" : "[staging] === " + failed + " FAILED ===");
        System.exit(failed == 0 ? 0 : 1);
    }

    // ---------- fixture plumbing ----------

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Children are deleted before the parent, because File.delete() fails on a non-empty
     * directory; failures are ignored, and a missing root does nothing.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        if (!ok) failed++;
    }
}

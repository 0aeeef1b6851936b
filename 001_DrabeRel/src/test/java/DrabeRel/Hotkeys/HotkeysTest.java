/*
 * Checks the hotkey service end to end without a real keyboard: a one-action registry and keymap
 * bind X in app scope, key events go through the service's own dispatcher on the EDT, and the run
 * mode comes from a supplier, so the same key either runs the action or only produces a message. A
 * second check saves and reloads a keymap through BindingStore with its file redirected to a temp
 * folder. The last check runs the hotkey self-test's sections in this JVM and watches its static
 * failure counter.
 */
package DrabeRel.Hotkeys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.RunMode;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HotkeysTest {

    /** Presses a key at a plain panel through the service's own dispatcher, on the EDT. */
    private static void press(HotkeyService svc, int vk) throws Exception {
        // invokeAndWait blocks until dispatch has finished on the EDT, so the asserts after press
        // already see the action's count and any message; a press and a release with the same time
        // stamp are sent, as a real keystroke would be.
        SwingUtilities.invokeAndWait(() -> {
            JPanel src = new JPanel();
            long t = System.currentTimeMillis();
            svc.dispatcherForTest().dispatchKeyEvent(new KeyEvent(src, KeyEvent.KEY_PRESSED, t, 0, vk, KeyEvent.CHAR_UNDEFINED));
            svc.dispatcherForTest().dispatchKeyEvent(new KeyEvent(src, KeyEvent.KEY_RELEASED, t, 0, vk, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /**
     * The action's runnable increments ran, and said::add collects whatever the service reports
     * instead of running, so a test can tell "ran" from "refused" by these two values alone.
     */
    private static HotkeyService service(RunMode mode, List<String> said, AtomicInteger ran) {
        ActionRegistry reg = new ActionRegistry();
        reg.register(new HotkeyAction("karaoke.play", "Karaoke", "Play", HotkeyAction.KARAOKE, false, ran::incrementAndGet));
        Keymap km = new Keymap();
        // Bound to "X" in APP scope, which is what the tests press as VK_X.
        km.add(Binding.of("karaoke.play", "X", Binding.Scope.APP), false);
        return HotkeyService.forTest(reg, km, () -> mode, said::add);
    }

    @Test
    void aBoundKeyRunsItsAction() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        List<String> said = new ArrayList<>();
        press(service(RunMode.KARAOKE, said, ran), KeyEvent.VK_X);
        assertEquals(1, ran.get());
        assertTrue(said.isEmpty(), said.toString());
    }

    @Test
    void aKeyForTheOtherModeSaysSoAndRunsNothing() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        List<String> said = new ArrayList<>();
        // In DJ mode the KARAOKE action must not run: ran stays 0 and exactly one message is
        // collected, naming the action and its mode.
        press(service(RunMode.DJ, said, ran), KeyEvent.VK_X);
        assertEquals(0, ran.get());
        assertEquals(1, said.size(), said.toString());
        assertTrue(said.get(0).contains("Play is Karaoke mode only"), said.get(0));
    }

    @Test
    void aSavedKeymapLoadsWithItsBindings() throws Exception {
        File f = new File(Files.createTempDirectory("qup-keys").toFile(), "hotkeys.properties");
        // Redirects save and load to the temp file; the finally below sets it back to null so
        // later tests use the normal store location.
        BindingStore.setStoreOverrideForTest(f);
        try {
            Keymap k = Keymap.defaults();
            KeyStroke ks = KeyStroke.getKeyStroke("ctrl shift K");
            assertTrue(k.setKey("karaoke.stop", Binding.Scope.APP, ks, false, Keymap.defaults()).ok());
            k.setGlobalEnabled(true);
            assertTrue(BindingStore.save(k));

            BindingStore.LoadResult lr = BindingStore.load();
            // The load must find the file and read it; on failure the problem text becomes the
            // assertion message.
            assertTrue(lr.existed() && !lr.readFailed(), String.valueOf(lr.problem()));
            assertEquals(k.bindingsFor("karaoke.stop", Binding.Scope.APP), lr.keymap().bindingsFor("karaoke.stop", Binding.Scope.APP));
            assertEquals(k.bindings().size(), lr.keymap().bindings().size());
            assertTrue(lr.keymap().globalEnabled());
        } finally {
            BindingStore.setStoreOverrideForTest(null);
        }
    }

    /** The first commit's hotkey self-test, every section as its main runs them (without its exit). */
    @Test
    void firstCommitHotkeySelfTestPasses() throws Throwable {
        File scratch = Files.createTempDirectory("qup-hotkey-test").toFile();
        // failed is a running static total, so the check compares it before and after rather than
        // against zero.
        int before = HotkeySelfTest.failed;
        try {
            HotkeySelfTest.runCatalog();
            HotkeySelfTest.runStore(scratch);
            HotkeySelfTest.runRules();
            HotkeySelfTest.runDispatcher();
            HotkeySelfTest.runPanel(scratch);
            HotkeySelfTest.runGlobal();
            HotkeySelfTest.runVkTable();
            HotkeySelfTest.runWindowsProvider();
            HotkeySelfTest.runConsistency();
            HotkeySelfTest.runShadowFailure();
            HotkeySelfTest.runPluginActions(scratch);
        } finally {
            // Reset even if a section throws, so a redirect left by a section cannot leak into
            // other tests.
            BindingStore.setStoreOverrideForTest(null);
        }
        assertEquals(before, HotkeySelfTest.failed);
        assertTrue(HotkeySelfTest.passed > 0);
    }
}

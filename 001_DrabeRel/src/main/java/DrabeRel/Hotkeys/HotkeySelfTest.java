/*
 * Runs a standalone self-test of the hotkey subsystem and exits with status 1 when any check
 * failed, 0 otherwise. main installs a look-and-feel, points BindingStore at a scratch temp
 * directory, then runs the sections in a fixed order: catalog, store, rules, dispatcher, panel
 * (which also runs the capture section), fake global provider, VK table, real Windows provider,
 * consistency, shadow failure and plugin actions. Every assertion goes through check, which bumps
 * the shared passed/failed counters and prints one line; skip records sections that cannot run
 * headless or off Windows. Keys are real KeyEvents posted to the system event queue and drained
 * with flush, after focus/waitFocus confirm the target really owns focus.
 */
package DrabeRel.Hotkeys;

import DrabeRel.Main;
import DrabeRel.RunMode;

import com.cyvatix.plugin.GlobalHotkeyProvider;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

/**
 * Hotkeys self-test.
 *
 * <p>Keys are injected as {@link KeyEvent}s posted to real focused components,
 * so {@link KeyboardFocusManager} is the thing deciding where they go.</p>
 *
 * <p>The real keymap is never touched:
 * {@link BindingStore#setStoreOverrideForTest(File)} points the store at a
 * scratch directory.</p>
 */
public final class HotkeySelfTest {

    /**
     * Not instantiable: the harness is static methods and static counters only.
     */
    private HotkeySelfTest() {}

    /**
     * Pass and fail tallies, changed only by check; main prints them and derives the exit status
     * from failed.
     */
    static int passed = 0;
    static int failed = 0;
    /**
     * Reasons recorded by skip, printed after the summary; a skip never changes the exit status,
     * only the printed count.
     */
    static final List<String> skipped = new ArrayList<>();

    /**
     * Sections share static state (the counters, the BindingStore override, KeyRules
     * reservations), so they run one after another on this thread and each resets the state it
     * depends on before using it.
     */
    public static void main(String[] args) throws Throwable {
        System.out.println("=== HotkeySelfTest ===");

        // The panel reads UIDefaults, so the look-and-feel is installed first.
        if (!GraphicsEnvironment.isHeadless()) {
            // The look-and-feel is changed on the EDT and this thread waits for it, so no
            // component built later is created under the old defaults.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // Looks Nimbus up by its installed name; when it is missing the platform
                    // default simply stays, and a failure to install it is printed and ignored
                    // rather than failing the run.
                    for (UIManager.LookAndFeelInfo i : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(i.getName())) UIManager.setLookAndFeel(i.getClassName());
                    }
                } catch (Exception e) {
                    // Only a message: the look-and-feel failing to install is not a test failure.
                    System.out.println("(Nimbus unavailable: " + e + ")");
                }
            });
        }
        // Printed in every run, headless included, so the output records which look-and-feel's
        // UIDefaults the panel checks were measured against.
        System.out.println("look-and-feel: " + UIManager.getLookAndFeel().getName());

        // Every file the sections write lives under this directory; runStore, runPanel and
        // runPluginActions each point the store at their own file inside it.
        File scratch = Files.createTempDirectory("qup-hotkey-test").toFile();
        // The path is printed so a failing run's files can be inspected before the finally block
        // deletes them.
        System.out.println("scratch=" + scratch.getAbsolutePath());

        // The order matters: runStore leaves the override on its own scratch file, runPanel and
        // runPluginActions switch to their own subdirectories, and runPluginActions resets the
        // override to null at its end.
        try {
            runCatalog();
            runStore(scratch);
            runRules();
            runDispatcher();
            runPanel(scratch);
            runGlobal();
            runVkTable();
            runWindowsProvider();
            runConsistency();
            runShadowFailure();
            runPluginActions(scratch);
        } catch (Throwable t) {
            // An unexpected throw stops the remaining sections, so it is printed and recorded as
            // one failure to force a nonzero exit status.
            t.printStackTrace();
            // Counting the throw as a failed check keeps a crashed run from reporting success just
            // because no earlier check failed.
            check(false, "harness threw: " + t);
        } finally {
            // Never leave the real keymap path overridden for the rest of the JVM.
            BindingStore.setStoreOverrideForTest(null);
            // Runs after the override is cleared, so nothing still points at files that are about
            // to vanish.
            deleteTree(scratch);
        }

        System.out.println();
        // Skipped sections are reported separately: a run that skipped everything still passes,
        // and the list below shows why each part did not run.
        System.out.println("=== " + passed + " passed, " + failed + " failed, " + skipped.size() + " skipped ===");
        for (String s : skipped) System.out.println("  SKIPPED: " + s);
        // The explicit exit is what ends the JVM, because AWT threads started by the window tests
        // would otherwise keep it alive after main returns.
        System.exit(failed > 0 ? 1 : 0);
    }

    // ------------------------------------------------------------------
    // The catalog this test ships against, pinned by id and in order.
    // ------------------------------------------------------------------

    static final String[] PINNED_IDS = {
        "karaoke.play",
        "karaoke.pause",
        "karaoke.playpause",
        "karaoke.stop",
        "karaoke.next",
        "karaoke.restart",
        "karaoke.seek.back5",
        "karaoke.seek.fwd5",
        "karaoke.volume.up",
        "karaoke.volume.down",
        "karaoke.pitch.up",
        "karaoke.pitch.down",
        "karaoke.pitch.reset",
        "karaoke.tempo.up",
        "karaoke.tempo.down",
        "karaoke.tempo.reset",
        "karaoke.cdgOffset.plus",
        "karaoke.cdgOffset.minus",
        "karaoke.cdgOffset.reset",
        "filler.play",
        "filler.pause",
        "filler.stop",
        "filler.next",
        "filler.restart",
        "filler.volume.up",
        "filler.volume.down",
        "library.jumpToFile",
        "dj.a.play",
        "dj.a.pause",
        "dj.a.playpause",
        "dj.a.stop",
        "dj.a.next",
        "dj.a.restart",
        "dj.a.cue1",
        "dj.a.cue2",
        "dj.a.cue3",
        "dj.a.cue4",
        "dj.a.cue5",
        "dj.a.cue6",
        "dj.a.cue7",
        "dj.a.cue8",
        "dj.a.loop.pad1",
        "dj.a.loop.pad2",
        "dj.a.loop.pad3",
        "dj.a.loop.pad4",
        "dj.a.loop.pad5",
        "dj.a.loop.pad6",
        "dj.a.loop.pad7",
        "dj.a.loop.pad8",
        "dj.a.loop.in",
        "dj.a.loop.exit",
        "dj.a.loop.halve",
        "dj.a.loop.double",
        "dj.a.loop.moveBack",
        "dj.a.loop.moveFwd",
        "dj.a.brake",
        "dj.a.spinback",
        "dj.a.tapestop",
        "dj.a.softstart",
        "dj.a.beatjump.fwd",
        "dj.a.beatjump.back",
        "dj.b.play",
        "dj.b.pause",
        "dj.b.playpause",
        "dj.b.stop",
        "dj.b.next",
        "dj.b.restart",
        "dj.b.cue1",
        "dj.b.cue2",
        "dj.b.cue3",
        "dj.b.cue4",
        "dj.b.cue5",
        "dj.b.cue6",
        "dj.b.cue7",
        "dj.b.cue8",
        "dj.b.loop.pad1",
        "dj.b.loop.pad2",
        "dj.b.loop.pad3",
        "dj.b.loop.pad4",
        "dj.b.loop.pad5",
        "dj.b.loop.pad6",
        "dj.b.loop.pad7",
        "dj.b.loop.pad8",
        "dj.b.loop.in",
        "dj.b.loop.exit",
        "dj.b.loop.halve",
        "dj.b.loop.double",
        "dj.b.loop.moveBack",
        "dj.b.loop.moveFwd",
        "dj.b.brake",
        "dj.b.spinback",
        "dj.b.tapestop",
        "dj.b.softstart",
        "dj.b.beatjump.fwd",
        "dj.b.beatjump.back",
        "dj.crossfader.left",
        "dj.crossfader.center",
        "dj.crossfader.right",
        "dj.auto.toggle",
        "dj.auto.arm",
        "dj.auto.disarm",
        "ui.toggle.player",
        "ui.toggle.playlist",
        "ui.toggle.mediaLibrary",
        "ui.toggle.decks",
        "ui.toggle.deckAPlaylist",
        "ui.toggle.deckBPlaylist",
        "ui.toggle.crate",
        "ui.toggle.perform",
        "ui.toggle.performA",
        "ui.toggle.performB",
        "ui.toggle.djVisuals",
        "ui.cdg.fullscreen",
        "ui.toggle.fillerTransport",
        "ui.toggle.mix",
        "ui.toggle.karaokeEq",
        "ui.toggle.fillerEq",
        "ui.toggle.cdgPreview",
        "ui.toggle.status",
        "ui.toggle.deckB",
        "ui.toggle.mixer",
        "ui.toggle.deckAStrip",
        "ui.toggle.deckBStrip",
        "ui.toggle.visualsPreview",
        "ui.toggle.waveforms",
        "dj.waveforms.zoomIn",
        "dj.waveforms.zoomOut",
        "dj.waveforms.zoomReset",
        "dj.waveforms.normalise",
        "ui.layout.reset",
        "ui.preferences",
        "ui.skinBrowser",
        "ui.about",
        "app.quit",
    };

    /** The actions available in both run modes. */
    static final Set<String> BOTH_MODES = new HashSet<>(Arrays.asList(
        "library.jumpToFile", "ui.toggle.player", "ui.toggle.mediaLibrary",
        "ui.layout.reset", "ui.preferences", "ui.skinBrowser", "ui.about", "app.quit"));

    /** The UI toggles available in karaoke mode only. */
    static final Set<String> KARAOKE_ONLY_UI = new HashSet<>(Arrays.asList(
        "ui.toggle.playlist", "ui.cdg.fullscreen", "ui.toggle.fillerTransport",
        "ui.toggle.mix", "ui.toggle.karaokeEq", "ui.toggle.fillerEq",
        "ui.toggle.cdgPreview", "ui.toggle.status"));

    /**
     * The DJ-only UI toggles; together with BOTH_MODES and KARAOKE_ONLY_UI these sets override the
     * karaoke./filler./dj. prefix rule in runCatalog, and any ui.* id missing from all three is
     * counted as having no mode rule.
     */
    static final Set<String> DJ_ONLY_UI = new HashSet<>(Arrays.asList(
        "ui.toggle.decks", "ui.toggle.deckAPlaylist", "ui.toggle.deckBPlaylist",
        "ui.toggle.crate", "ui.toggle.perform", "ui.toggle.performA", "ui.toggle.performB",
        "ui.toggle.djVisuals", "ui.toggle.deckB", "ui.toggle.mixer", "ui.toggle.deckAStrip",
        "ui.toggle.deckBStrip", "ui.toggle.visualsPreview", "ui.toggle.waveforms"));

    // Actions that must not come back into the catalog.
    static final String[] DROPPED = {
        "karaoke.stop.afterCurrent", "karaoke.stop.fade", "mix.crossfade.toFiller",
        "mix.crossfade.toKaraoke",
        "mic.mute", "mic.unmute", "mic.toggle", "rotation.nextSinger", "rotation.bumpSelectedToTop",
        "ui.showHide", "ui.alwaysOnTop"};

    /** user32's keybd_event, bound lazily on first use. */
    static MethodHandle keybdEvent;

    // ------------------------------------------------------------------
    // (a) the catalog
    // ------------------------------------------------------------------

    static void runCatalog() {
        // Builds the real catalog with no UI and checks it against the pinned list: ids, order,
        // uniqueness, id syntax, run modes, that runnables are inert headless, and which actions
        // ship without a default.
        section("(a) catalog: ids, modes, reachability");

        // A fresh registry, so nothing registered by another section can leak into the comparison.
        ActionRegistry reg = new ActionRegistry();
        List<String> said = new ArrayList<>();
        // Every KJ-facing message the actions emit is collected in said, so the end of this
        // section can require that none were produced.
        EngineActions.registerAll(reg, said::add);
        // all() is taken once here; later comparisons (size after re-registration) refer back to
        // this snapshot.
        List<HotkeyAction> all = reg.all();

        // Only the ids are compared, so display names and categories can change without breaking
        // the pinned contract.
        List<String> ids = new ArrayList<>();
        for (HotkeyAction a : all) ids.add(a.id());
        // List equality checks membership and order at once: a reordered catalog fails here even
        // when every id is present.
        check(ids.equals(Arrays.asList(PINNED_IDS)),
            "catalog ids equal the pinned contract, in order (" + ids.size() + " actions)");
        // On a mismatch the two set differences are printed. Example: if the registry gained x.y
        // and lost karaoke.stop, the line reads not pinned: [x.y] missing: [karaoke.stop]; a pure
        // reordering prints two empty sets.
        if (!ids.equals(Arrays.asList(PINNED_IDS))) {
            // LinkedHashSet keeps registration order in the printed difference, so the output
            // reads in catalog order.
            Set<String> extra = new LinkedHashSet<>(ids);
            extra.removeAll(Arrays.asList(PINNED_IDS));
            Set<String> gone = new LinkedHashSet<>(Arrays.asList(PINNED_IDS));
            gone.removeAll(ids);
            System.out.println("    not pinned: " + extra + "   missing: " + gone);
        }
        // A duplicate id shrinks the HashSet, so its size falls below the list's size.
        check(new HashSet<>(ids).size() == ids.size(), "no id registered twice");

        boolean allMatch = true;
        for (String id : ids) {
            // matches() requires the whole id to fit ID_PATTERN, not just a prefix of it.
            if (!HotkeyAction.ID_PATTERN.matcher(id).matches()) { allMatch = false; System.out.println("    bad id: " + id); }
        }
        // A bad id is printed by name before the single summary check is recorded.
        check(allMatch, "every id is dotted lower-camel");

        // Resolving through byId is checked separately from the list equality, because all()
        // agreeing with the pinned list does not prove the lookup index agrees.
        boolean resolves = true;
        for (String id : PINNED_IDS) {
            // Each unresolved id is printed, while only one check is counted for the whole loop.
            if (reg.byId(id) == null) { resolves = false; System.out.println("    unresolved: " + id); }
        }
        check(resolves, "every pinned id resolves through the registry");

        // One check per dropped id, so the output names exactly which retired action came back.
        for (String d : DROPPED) check(reg.byId(d) == null, "dropped action stays dropped: " + d);

        // Run-mode availability.
        int wrong = 0;
        // Rule order for each action: the explicit sets first, then the prefix. Example:
        // ui.toggle.playlist is KARAOKE through KARAOKE_ONLY_UI, library.jumpToFile is BOTH,
        // dj.a.cue1 is DJ by its prefix, and filler.stop is KARAOKE.
        for (HotkeyAction a : all) {
            String id = a.id();
            Set<RunMode> want;
            // The explicit sets are checked before the prefixes, because ui.* toggles carry no
            // mode prefix at all.
            if (BOTH_MODES.contains(id)) want = HotkeyAction.BOTH;
            else if (KARAOKE_ONLY_UI.contains(id)) want = HotkeyAction.KARAOKE;
            else if (DJ_ONLY_UI.contains(id)) want = HotkeyAction.DJ;
            else if (id.startsWith("karaoke.") || id.startsWith("filler.")) want = HotkeyAction.KARAOKE;
            else if (id.startsWith("dj.")) want = HotkeyAction.DJ;
            else { System.out.println("    no mode rule for " + id); wrong++; continue; }
            // The whole mode set must be equal, so an action offered in one extra mode is reported
            // too.
            if (!a.modes().equals(want)) {
                System.out.println("    " + id + " is " + a.modes() + ", want " + want);
                wrong++;
            }
        }
        check(wrong == 0, "every action's run-mode availability matches the rule");
        // A direct check on one row of the catalog, on top of the rule loop, so a mode change to
        // that row is named in the output.
        check(!reg.byId("karaoke.pitch.up").availableIn(RunMode.DJ),
            "the pitch row is karaoke-only (in DJ mode those buttons are deck tempo)");

        // Every action must be runnable with no UI built at all. app.quit is
        // checked by identity instead, since running it would end this JVM.
        int threw = 0;
        // Every runnable is executed with no windows built; each throw is counted and printed, and
        // the loop carries on with the rest.
        for (HotkeyAction a : all) {
            // app.quit is never run: executing it would end this JVM mid-test.
            if (a.id().equals("app.quit")) continue;
            // run() returns the runnable, and the second call executes it.
            try { a.run().run(); }
            catch (Throwable t) { threw++; System.out.println("    " + a.id() + " threw " + t); }
        }
        // One check covers the whole loop; the printed lines above identify which actions threw.
        check(threw == 0, "every runnable (but app.quit) runs with no UI built and throws nothing");
        // Reference comparison with Main.EXIT_WITH_CONFIRM proves the action reuses that exact
        // runnable without executing it.
        check(reg.byId("app.quit").run() == Main.EXIT_WITH_CONFIRM,
            "app.quit runs Main.EXIT_WITH_CONFIRM itself, the exit gate the menu and tray run (identity, not execution)");
        // Actions must stay silent when nothing they act on exists, so a single message fails this
        // check and is shown in it.
        check(said.isEmpty(), "no KJ-facing message when nothing is built (got " + said + ")");

        // These actions ship with no default binding.
        Keymap dflt = Keymap.defaults();
        // Actions expected to ship unbound; each is compared against every default binding in the
        // loop below.
        String[] addedNoDefault = {
            "filler.restart",
            "dj.a.next", "dj.a.restart", "dj.b.next", "dj.b.restart",
            "dj.a.loop.in", "dj.a.loop.halve", "dj.a.loop.double",
            "dj.a.loop.moveBack", "dj.a.loop.moveFwd",
            "dj.b.loop.in", "dj.b.loop.halve", "dj.b.loop.double",
            "dj.b.loop.moveBack", "dj.b.loop.moveFwd",
            "dj.a.tapestop", "dj.b.tapestop",
            "ui.toggle.fillerTransport", "ui.toggle.mix", "ui.toggle.karaokeEq",
            "ui.toggle.fillerEq", "ui.toggle.cdgPreview", "ui.toggle.status",
            "ui.layout.reset",
            "ui.toggle.deckB", "ui.toggle.mixer", "ui.toggle.deckAStrip",
            "ui.toggle.deckBStrip", "ui.toggle.visualsPreview", "ui.toggle.waveforms",
            "dj.waveforms.zoomIn", "dj.waveforms.zoomOut",
            "dj.waveforms.zoomReset", "dj.waveforms.normalise",
        };
        // Counts every matching default, so an action bound in both scopes would add two and print
        // two lines.
        int bound = 0;
        for (String id : addedNoDefault) {
            // Scans the whole default list for each id: a binding in either scope counts as a
            // default.
            for (Binding b : dflt.bindings()) {
                if (b.actionId().equals(id)) { bound++; System.out.println("    has a default: " + id); }
            }
        }
        // A single check for the whole list; the printed lines name the offenders.
        check(bound == 0, "the actions added beyond §4 ship with no default binding");

        // Re-registering an id replaces rather than duplicates.
        HotkeyAction before = reg.byId("karaoke.play");
        // Re-registers an existing id with a new display name and an empty runnable, so the
        // registry's replace-in-place behaviour can be observed.
        reg.register(new HotkeyAction("karaoke.play", "Karaoke", "Play (replaced)",
            HotkeyAction.KARAOKE, false, () -> { }));
        // The size must equal the earlier snapshot's and the new display name must be served,
        // which rules out a second entry with the same id.
        check(reg.all().size() == all.size() && "Play (replaced)".equals(reg.byId("karaoke.play").displayName()),
            "re-registering an id updates in place rather than duplicating");
        // Identity inequality: the registry hands out the new object, not the old one with a
        // changed field.
        check(before != reg.byId("karaoke.play"), "and the new definition is the live one");

        // The flag records whether construction threw IllegalArgumentException.
        boolean refused = false;
        // An id with capital letters is built directly, so the constructor itself must refuse it
        // before any registry sees it.
        try { new HotkeyAction("Karaoke.Play", "", "", HotkeyAction.BOTH, false, () -> { }); }
        catch (IllegalArgumentException e) { refused = true; }
        // Only IllegalArgumentException counts as a refusal; any other exception escapes to main's
        // catch and fails the run there.
        check(refused, "a malformed id is refused at construction");
    }

    // ------------------------------------------------------------------
    // (b) the keymap store
    // ------------------------------------------------------------------

    static void runStore(File scratch) throws Exception {
        // Exercises BindingStore against a scratch file: round trips, the write-only-differences
        // format, tombstones, later-release defaults, version-1 snapshots, unknown content,
        // conflicts and rendering.
        section("(b) keymap store: round trip, unknown ids, retro-binding, duplicates, rendering");

        // The file BindingStore reads and writes for the rest of this section, and after it until
        // another section moves the override.
        File f = new File(scratch, "hotkeys.properties");
        // The override is installed before any load or save, so the real keymap file is never read
        // or written here.
        BindingStore.setStoreOverrideForTest(f);
        // Confirms through file() that the override is what the store now resolves to.
        check(BindingStore.file().equals(f), "the store override is installed (never the real keymap)");

        // The shipped defaults, used throughout as the baseline for what a file needs to record.
        Keymap d = Keymap.defaults();
        check(!d.globalEnabled() && !d.mediaKeys(),
            "defaults ship with globalEnabled=false and mediaKeys=false");

        // A real engine catalog, messages discarded, so default bindings can be checked against
        // registered ids.
        ActionRegistry reg = new ActionRegistry();
        EngineActions.registerAll(reg, s -> { });

        // Every default parses and names a real action.
        int bad = 0;
        // A binding whose key or scope failed to parse, or whose action is unknown, counts as bad
        // and is printed.
        for (Binding b : d.bindings()) {
            if (b.key() == null || b.scope() == null || reg.byId(b.actionId()) == null) {
                bad++; System.out.println("    bad default: " + b);
            }
        }
        check(bad == 0, "every default binding parses and names a registered action ("
            + d.bindings().size() + " defaults)");

        // Spot checks of the shipped APP and GLOBAL sets; a missing V or Ctrl+Alt+Insert default
        // makes actionId() throw, which main's catch records as a failure.
        check(d.lookup(ks("X"), Binding.Scope.APP) != null
                && "karaoke.stop".equals(d.lookup(ks("V"), Binding.Scope.APP).actionId())
                && "karaoke.play".equals(d.lookup(ks("ctrl alt INSERT"), Binding.Scope.GLOBAL).actionId()),
            "Winamp letters on APP (X play, V stop), Winamp's global set on GLOBAL (Ctrl+Alt+Insert play)");
        // Any default whose action id starts with dj. clears the flag.
        boolean noDj = true;
        for (Binding b : d.bindings()) if (b.actionId().startsWith("dj.")) noDj = false;
        check(noDj, "no DJ action has a default");
        boolean noBare = true;
        // Each bare arrow must be free in APP scope; the offenders are printed by name.
        for (String arrow : new String[] { "LEFT", "RIGHT", "UP", "DOWN" }) {
            if (d.lookup(ks(arrow), Binding.Scope.APP) != null) {
                noBare = false; System.out.println("    bare " + arrow + " has a default");
            }
        }
        check(noBare, "no bare arrow key has a default binding");

        // Each row pairs a key spec with the action it must run in both scopes.
        String[][] both = {
            { "ctrl alt LEFT",  "karaoke.seek.back5" },
            { "ctrl alt RIGHT", "karaoke.seek.fwd5" },
            { "ctrl alt DOWN",  "karaoke.volume.down" },
            { "ctrl alt UP",    "karaoke.volume.up" }
        };
        boolean sameBoth = true;
        // Each key must resolve in APP and GLOBAL to that same action; a missing binding in either
        // scope fails the row.
        for (String[] e : both) {
            Binding ap = d.lookup(ks(e[0]), Binding.Scope.APP);
            Binding gl = d.lookup(ks(e[0]), Binding.Scope.GLOBAL);
            // A null lookup in either scope also counts as a failure, not only a different action.
            if (ap == null || gl == null || !e[1].equals(ap.actionId()) || !e[1].equals(gl.actionId())) sameBoth = false;
        }
        check(sameBoth, "seek and volume are on Ctrl+Alt+arrows in APP and in GLOBAL, the same action in both");

        // No two defaults claim one key: adding them one by one to an empty
        // keymap sees every pair, not only adjacent ones.
        Keymap rebuilt = new Keymap();
        int conflicts = 0;
        for (Binding b : d.bindings()) {
            // add(..., false) refuses a key already held in the same scope and reports that
            // through ok().
            if (!rebuilt.add(b, false).ok()) {
                conflicts++; System.out.println("    conflict adding default " + b);
            }
        }
        check(conflicts == 0, "adding every shipped default one by one raises no duplicate"
            + " (same key + same action across scopes is legitimate)");
        // Shadowing between scopes is reported separately as warnings, so the defaults must
        // produce none.
        check(d.warnings().isEmpty(), "and the shipped defaults raise no shadowing warning ("
            + d.warnings() + ")");

        // Saving the defaults must write no file: there is nothing to record.
        check(!f.exists() && !BindingStore.load().existed(), "setup: no keymap file");
        // save reports success yet creates no file, because a keymap equal to the defaults has
        // nothing to record.
        check(BindingStore.save(Keymap.defaults()) && !f.exists(),
            "saving an unchanged keymap writes NO file (there is nothing to record)");
        // serialize(current, baseline) writes only differences from the baseline, so comparing
        // defaults with defaults yields an empty string.
        check(BindingStore.serialize(Keymap.defaults(), Keymap.defaults()).isEmpty(),
            "the defaults serialize to no changes at all");

        // A real change: every modifier variant of a key is a different binding.
        Keymap k = Keymap.defaults();
        // The defaults already hold X and Shift+X in APP (checked below as Play and Filler Play);
        // Ctrl+X is a third, distinct binding.
        k.add(Binding.of("karaoke.restart", "ctrl X", Binding.Scope.APP), false);
        // Each lookup uses an exact modifier set, so X, Shift+X and Ctrl+X must resolve
        // independently.
        check(k.lookup(ks("X"), Binding.Scope.APP) != null
                && k.lookup(ks("shift X"), Binding.Scope.APP) != null
                && k.lookup(ks("ctrl X"), Binding.Scope.APP) != null,
            "setup: X, Shift+X and Ctrl+X all bound");
        // The one real change is enough for save to create the file.
        check(BindingStore.save(k) && f.isFile(), "a real change creates the file");

        // The file holds the change, not the keymap: only bindings that differ
        // from the shipped defaults are written.
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // The key is stored in KeyStroke's canonical form (ctrl pressed X); the leading newline in
        // the negative checks matches a property only at the start of a line, after the version
        // line.
        check(text.contains("version=2") && text.contains("binding.0.action=karaoke.restart")
                && text.contains("binding.0.key=ctrl pressed X")
                && !text.contains("karaoke.play") && !text.contains("\nglobalEnabled")
                && !text.contains("\nmediaKeys") && !text.contains("\nremoved."),
            "the file holds exactly that one change: no defaults, no unchanged switches");

        // A reload from the file that was just written.
        BindingStore.LoadResult lr = BindingStore.load();
        // existed() and !readFailed() separate a file that was read from a missing or unreadable
        // one.
        check(lr.existed() && !lr.readFailed(), "reload reads the file");

        // 1. Bindings survive save/reload, and X stays three different things.
        check(lr.keymap().bindings().equals(k.bindings()),
            "1. every binding survives save/reload identically");
        // The three modifier variants of X must come back bound to three different actions.
        check("karaoke.play".equals(lr.keymap().lookup(ks("X"), Binding.Scope.APP).actionId())
                && "filler.play".equals(lr.keymap().lookup(ks("shift X"), Binding.Scope.APP).actionId())
                && "karaoke.restart".equals(lr.keymap().lookup(ks("ctrl X"), Binding.Scope.APP).actionId()),
            "1. X, Shift+X and Ctrl+X stay three different bindings");

        // The save writes through a .tmp file, which must be gone once save returns.
        check(!new File(scratch, "hotkeys.properties.tmp").exists(),
            "the atomic write leaves no temp file behind");

        // A later release's defaults: one added, one moved.
        Keymap nextRelease = Keymap.defaults();
        // Appended straight to the bindings field, bypassing add's conflict checks, as a shipped
        // default list would be.
        nextRelease.bindings.add(Binding.of("karaoke.playpause", "F9", Binding.Scope.APP));
        // Replaces About's APP row in place; the test expects its current key to be Ctrl+F1 and
        // the moved one F1.
        for (int i = 0; i < nextRelease.bindings.size(); i++) {
            Binding b = nextRelease.bindings.get(i);
            if (b.actionId().equals("ui.about") && b.scope() == Binding.Scope.APP) {
                nextRelease.bindings.set(i, Binding.of("ui.about", "F1", Binding.Scope.APP));
            }
        }
        // load(baseline) applies the file's differences on top of the given baseline instead of
        // today's defaults.
        Keymap underNext = BindingStore.load(nextRelease).keymap();
        // The added default must arrive even though the file already holds an unrelated change.
        check(underNext.lookup(ks("F9"), Binding.Scope.APP) != null
                && "karaoke.playpause".equals(underNext.lookup(ks("F9"), Binding.Scope.APP).actionId()),
            "a default ADDED in a later release reaches a KJ whose file holds an unrelated change");
        // The moved default must follow the new release: F1 bound, the old Ctrl+F1 free.
        check(underNext.lookup(ks("F1"), Binding.Scope.APP) != null
                && underNext.lookup(ks("ctrl F1"), Binding.Scope.APP) == null,
            "a default MOVED in a later release moves for that KJ too (About: Ctrl+F1 -> F1)");
        // The file's own change still applies under the new baseline.
        check("karaoke.restart".equals(underNext.lookup(ks("ctrl X"), Binding.Scope.APP).actionId()),
            "and the KJ's own change still stands");

        // A deleted default is written as a tombstone and stays deleted.
        Keymap del = BindingStore.load().keymap();
        // indexOf finds the APP row holding V; remove takes that row out of the list.
        del.remove(indexOf(del, "V", Binding.Scope.APP));
        check(del.lookup(ks("V"), Binding.Scope.APP) == null, "setup: the KJ deletes the default V = Stop");
        // Removing a default is a difference from the baseline, so this save has something to
        // write.
        check(BindingStore.save(del), "save the deletion");
        text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // The removal is written as removed.N lines naming the action and the canonical key.
        check(text.contains("removed.0.action=karaoke.stop") && text.contains("removed.0.key=pressed V"),
            "the deletion is written as a tombstone");
        // Reloading applies the tombstone to the defaults, so V stays unbound.
        Keymap del2 = BindingStore.load().keymap();
        check(del2.lookup(ks("V"), Binding.Scope.APP) == null, "a tombstoned default stays gone after reload");
        // A second load/save cycle must write the tombstone back out, or the default would return
        // later.
        check(BindingStore.save(del2) && BindingStore.load().keymap().lookup(ks("V"), Binding.Scope.APP) == null,
            "and after another load/save cycle");
        // The tombstone also holds under the simulated later release's defaults.
        check(BindingStore.load(nextRelease).keymap().lookup(ks("V"), Binding.Scope.APP) == null,
            "and under a later release's defaults, it is still gone");

        // Reassigning a default's key records the new binding only, no tombstone.
        {
            // Starts from pure defaults; reassign=true takes C away from whichever default holds
            // it.
            Keymap reb = Keymap.defaults();
            reb.add(Binding.of("karaoke.restart", "C", Binding.Scope.APP), true);
            // Serialized against the defaults: only the new Restart binding is expected, with no
            // tombstone for the action it displaced.
            String rebText = BindingStore.serialize(reb, Keymap.defaults());
            check(rebText.contains("karaoke.restart") && !rebText.contains("\nremoved."),
                "reassigning a default's key records the new binding only, no tombstone");
            // The serialized text is written to the file directly, standing in for a save.
            Files.write(f.toPath(), rebText.getBytes(StandardCharsets.UTF_8));
            // On reload the displaced default must not return and take C back from Restart.
            Keymap rebLoaded = BindingStore.load().keymap();
            check("karaoke.restart".equals(rebLoaded.lookup(ks("C"), Binding.Scope.APP).actionId()),
                "on reload the KJ's binding holds the key, not the default it displaced");
        }
        // Clears the file so the next case starts from no file at all.
        f.delete();

        // No file and a file holding only defaults must load the same keymap.
        Keymap noFile = BindingStore.load().keymap();
        // A file that spells out two shipped bindings and both shipped switch values, with no real
        // change.
        Files.write(f.toPath(),
            ("version=2\n"
                + "binding.0.action=karaoke.play\n"
                + "binding.0.key=pressed X\n"
                + "binding.0.scope=APP\n"
                + "binding.1.action=karaoke.seek.back5\n"
                + "binding.1.key=ctrl alt pressed LEFT\n"
                + "binding.1.scope=GLOBAL\n"
                + "globalEnabled=false\n"
                + "mediaKeys=false\n")
            .getBytes(StandardCharsets.UTF_8));
        // Loading it must yield the same bindings and switches as having no file.
        Keymap onlyDefaults = BindingStore.load().keymap();
        check(onlyDefaults.bindings().equals(noFile.bindings())
                && onlyDefaults.globalEnabled() == noFile.globalEnabled()
                && onlyDefaults.mediaKeys() == noFile.mediaKeys()
                && noFile.bindings().equals(Keymap.defaults().bindings()),
            "a fresh install with no file and one whose file holds only defaults load identically");
        // Saving that keymap writes nothing, so the redundant lines would disappear on the next
        // save.
        check(BindingStore.serialize(onlyDefaults, Keymap.defaults()).isEmpty(),
            "and the defaults-only file has nothing to say when saved");

        // A version-1 snapshot is ignored, and backed up on the first real save.
        String v1 = ("version=1\n"
            + "globalEnabled=false\n"
            + "mediaKeys=false\n"
            + "binding.0.action=karaoke.seek.back5\n"
            + "binding.0.key=pressed LEFT\n"
            + "binding.0.scope=APP\n");
        // Written over the scratch file so load() reads it.
        Files.write(f.toPath(), v1.getBytes(StandardCharsets.UTF_8));
        // The load result carries the keymap along with the existed, readFailed and problem
        // fields.
        BindingStore.LoadResult v1r = BindingStore.load();
        // A version-1 file is read without error but ignored: problem() explains it and the keymap
        // is pure defaults.
        check(!v1r.readFailed() && v1r.problem() != null
                && v1r.keymap().lookup(ks("LEFT"), Binding.Scope.APP) == null
                && v1r.keymap().bindings().equals(Keymap.defaults().bindings()),
            "a version-1 snapshot is ignored: its old bare-arrow default does not come back ("
                + v1r.problem() + ")");
        // The first save of a real change over that file must first keep a copy under the
        // .v1-prerelease.bak name.
        check(BindingStore.save(k) && new File(scratch, "hotkeys.properties.v1-prerelease.bak").isFile(),
            "saving a real change over it keeps a backup of the snapshot first");
        // Removed so the hand-written case starts clean.
        f.delete();

        // 2. Unknown ids, unknown properties and stale tombstones survive the round trip.
        String hand = "version=2\n"
            + "globalEnabled=true\n"
            + "someFutureFlag=on\n"
            + "binding.0.action=plugin.foo.bar\n"
            + "binding.0.key=ctrl alt pressed Y\n"
            + "binding.0.scope=APP\n"
            + "binding.1.action=plugin.gone.baz\n"
            + "binding.1.key=pressed F7\n"
            + "binding.1.scope=GLOBAL\n"
            + "removed.0.action=karaoke.dropped.long.ago\n"
            + "removed.0.key=pressed F12\n"
            + "removed.0.scope=APP\n";
        // Written as-is, without going through the serializer.
        Files.write(f.toPath(), hand.getBytes(StandardCharsets.UTF_8));
        // Loaded through the normal path, as the application would.
        Keymap loaded = BindingStore.load().keymap();
        // The stale tombstone matches no default, so nothing is removed: defaults plus the two
        // unknown bindings. Example: 40 defaults would give 42 rows.
        check(loaded.bindings().size() == Keymap.defaults().bindings().size() + 2
                && loaded.extras().containsKey("someFutureFlag")
                && loaded.globalEnabled(),
            "2. a keymap with unknown ids loads them on top of the defaults, with the unknown property and the switch");
        check(BindingStore.save(loaded), "2. save it");
        // The bytes after the first save are kept for comparison.
        byte[] once = Files.readAllBytes(f.toPath());
        // A second load/save cycle, starting from what was just saved.
        check(BindingStore.save(BindingStore.load().keymap()), "2. load and save again");
        byte[] twice = Files.readAllBytes(f.toPath());
        // A byte-for-byte comparison catches reordering or rewording as well as loss.
        check(Arrays.equals(once, twice), "2. the load/save cycle is byte-identical");
        // The final bytes decoded as text, so individual entries can be searched for.
        String after = new String(twice, StandardCharsets.UTF_8);
        // Each unknown item must still be in the file after both saves, along with the changed
        // switch.
        check(after.contains("plugin.foo.bar") && after.contains("plugin.gone.baz")
                && after.contains("someFutureFlag=on") && after.contains("karaoke.dropped.long.ago")
                && after.contains("globalEnabled=true"),
            "2. unknown ids, the stale tombstone, the unknown property and the changed switch are all still in the file");

        // 3. An unresolved id is unresolved, not an error, and registering it
        //    afterwards runs it.
        Binding foo = loaded.lookup(ks("ctrl alt Y"), Binding.Scope.APP);
        check(foo != null && "plugin.foo.bar".equals(foo.actionId()), "3. the plugin binding is present");
        // An unresolved binding is simply one whose id the registry does not know; loading it
        // raised no error.
        check(reg.byId(foo.actionId()) == null, "3. and unresolved: no such action is registered");

        // A one-element array, so the lambda below can increment the count.
        int[] ran = { 0 };
        // Registers the missing action after the keymap was loaded.
        reg.register(new HotkeyAction("plugin.foo.bar", "Plugins", "Foo bar",
            HotkeyAction.BOTH, false, () -> ran[0]++));
        // Resolves through the same loaded keymap object, proving no reload is needed for a late
        // registration.
        HotkeyAction live = reg.byId(loaded.lookup(ks("ctrl alt Y"), Binding.Scope.APP).actionId());
        check(live != null, "3. registering the action resolves the SAME loaded binding, no reload");
        // Guarded so a failed lookup is reported by the checks rather than by a
        // NullPointerException.
        if (live != null) live.run().run();
        check(ran[0] == 1, "3. and it runs the plugin's action");

        // 4. Duplicate detection, on Add and on Set.
        Keymap m = Keymap.defaults();
        // The row count before any add, to prove a refused add changed nothing.
        int n = m.bindings().size();
        // V already holds Stop in APP; add without reassign must refuse and name Stop as the
        // holder.
        Keymap.BindResult r = m.add(Binding.of("karaoke.restart", "V", Binding.Scope.APP), false);
        check(r.status() == Keymap.BindResult.Status.CONFLICT
                && "karaoke.stop".equals(r.conflictsWith().actionId())
                && m.bindings().size() == n,
            "4. Add on a taken key reports CONFLICT naming the holder, and changes nothing");
        // The reason text must contain both the key and the holding action's id.
        check(r.reason() != null && r.reason().contains("V") && r.reason().contains("karaoke.stop"),
            "4. the conflict message names both the key and the action (\"" + r.reason() + "\")");

        // With reassign V moves to Restart and Restart's own default (Z) is replaced. Row count: n
        // rows, minus Stop's V, minus Restart's Z, plus Restart's V gives n - 1.
        r = m.add(Binding.of("karaoke.restart", "V", Binding.Scope.APP), true);
        check(r.ok() && "karaoke.stop".equals(r.conflictsWith().actionId())
                && "karaoke.restart".equals(m.lookup(ks("V"), Binding.Scope.APP).actionId())
                && m.bindings().size() == n - 1
                && m.lookup(ks("Z"), Binding.Scope.APP) == null,
            "4. Add with reassign moves the key: V is now restart, stop lost it, restart's old Z is replaced, no duplicate row");
        // Key uniqueness is per scope, so V can also be a GLOBAL key.
        check(m.add(Binding.of("karaoke.stop", "V", Binding.Scope.GLOBAL), false).ok(),
            "4. the same key in the OTHER scope is not a duplicate");

        // The APP row holding X, which set() edits in place.
        int rowOfX = indexOf(m, "X", Binding.Scope.APP);
        // C already belongs to Pause, so setting the row to C without reassign is refused and
        // Pause is named.
        r = m.set(rowOfX, Binding.of("karaoke.play", "C", Binding.Scope.APP), false);
        check(r.status() == Keymap.BindResult.Status.CONFLICT
                && "karaoke.pause".equals(r.conflictsWith().actionId()),
            "4. Set onto a taken key reports CONFLICT too");
        // Setting a row to the key it already holds must not be treated as a clash with itself.
        check(m.set(rowOfX, Binding.of("karaoke.play", "X", Binding.Scope.APP), false).ok(),
            "4. Set a row to its own key is not a conflict with itself");
        // With reassign the row moves to C, Pause loses C, and X becomes free.
        r = m.set(rowOfX, Binding.of("karaoke.play", "C", Binding.Scope.APP), true);
        check(r.ok() && "karaoke.play".equals(m.lookup(ks("C"), Binding.Scope.APP).actionId())
                && m.lookup(ks("X"), Binding.Scope.APP) == null,
            "4. Set with reassign: C is now play, and X is free");

        // Built with the raw constructor so the unparseable key reaches add, which refuses it with
        // INVALID_KEY instead of storing it.
        check(m.add(new Binding("karaoke.play", "not a key at all", "APP"), false).status()
                == Keymap.BindResult.Status.INVALID_KEY,
            "4. a key that does not parse is refused, not stored");

        // 8. Rendering: every modifier, one fixed order, one spelling. The
        // expected strings depend on the platform the test runs on.
        String a1 = HotkeyText.render(KeyStroke.getKeyStroke("alt ctrl pressed K"));
        String a2 = HotkeyText.render(KeyStroke.getKeyStroke("ctrl alt pressed K"));
        // macOS is detected from os.name, because the expected modifier names differ there.
        String osNow = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        boolean onMac = osNow.startsWith("mac") || osNow.startsWith("darwin");
        // First confirms the shown() helper agrees with the renderer on this platform, so later
        // comparisons through shown() are meaningful.
        check(shown("ctrl alt HOME").equals(onMac ? "Ctrl + Option + \u2196" : "Ctrl + Alt + Home"),
            "8. the test's expected spelling matches this platform (\"" + shown("ctrl alt HOME") + "\")");
        // Both parse orders render the same as the helper's canonical string.
        check(a1.equals(a2) && a1.equals(shown("ctrl alt K")),
            "8. Alt+Ctrl+K and Ctrl+Alt+K both render \"" + a2 + "\"");
        // Every modifier at once pins the fixed order: Win or Cmd, Ctrl, Shift, Alt or Option,
        // then the key.
        check(HotkeyText.render(ks("shift ctrl alt meta F5"))
                    .equals((onMac ? "Cmd" : "Win") + " + Ctrl + Shift + "
                        + (onMac ? "Option" : "Alt") + " + F5"),
            "8. modifier order is always Win + Ctrl + Shift + Alt + Key ("
                + HotkeyText.render(ks("shift ctrl alt meta F5")) + ")");
        // Binding's stored spec is canonical too, so two parse orders serialize alike.
        check(Binding.of("x", "alt ctrl K", Binding.Scope.APP).keySpec()
                .equals(Binding.of("x", "ctrl alt K", Binding.Scope.APP).keySpec()),
            "8. and the stored form is canonical too");
        // A key code the renderer has no name for must still produce non-empty text.
        check(!HotkeyText.render(KeyStroke.getKeyStroke(0xE9, 0)).isEmpty(),
            "8. a key with no name renders as a code, never blank ("
                + HotkeyText.render(KeyStroke.getKeyStroke(0xE9, 0)) + ")");

        // A keymap path that exists but cannot be read is never treated as
        // "no file": the defaults load in memory and nothing is written over it.
        File asDir = new File(scratch, "unreadable.properties");
        // mkdirs creates it; setup fails when it could not be created.
        check(asDir.mkdirs(), "setup: a keymap path that exists but cannot be read (a directory)");
        // The store now points at the directory.
        BindingStore.setStoreOverrideForTest(asDir);
        // The load attempt against the directory.
        BindingStore.LoadResult ur = BindingStore.load();
        // The result must say the path existed and the read failed, while still handing back a
        // full defaults keymap.
        check(ur.existed() && ur.readFailed()
                && ur.keymap().bindings().size() == Keymap.defaults().bindings().size(),
            "an unreadable keymap loads as the defaults in memory and reports the failure");
        // Nothing was written over the unreadable path: it is still a directory.
        check(asDir.isDirectory(), "and nothing was written over it");
        // Returns the override to this section's file, where the next sections expect it.
        BindingStore.setStoreOverrideForTest(f);
    }

    // ------------------------------------------------------------------
    // (c) the rules
    // ------------------------------------------------------------------

    static void runRules() {
        // Checks bind-time refusals (Escape, reserved keys), their re-check at dispatch time,
        // scope shadowing and component shadows.
        section("(c) reserved keys, Escape, scope shadowing, component shadows");
        // Reservations are process-wide, so stale ones from another section are cleared first.
        KeyRules.clearReservationsForTest();

        // Escape is refused at bind time, with or without modifiers.
        Keymap m = Keymap.defaults();
        // reassign=true: Escape is refused even when the caller would allow taking keys from
        // others.
        Keymap.BindResult r = m.add(Binding.of("karaoke.stop", "ESCAPE", Binding.Scope.APP), true);
        check(r.status() == Keymap.BindResult.Status.REFUSED,
            "Escape is refused at bind time (" + r.reason() + ")");
        // Shift+Escape shows the refusal does not depend on modifiers.
        check(m.add(Binding.of("karaoke.stop", "shift ESCAPE", Binding.Scope.APP), true).status()
                == Keymap.BindResult.Status.REFUSED,
            "with any modifier");

        // A reserved key is refused at bind time, with the owner's reason.
        KeyRules.reserve(ks("ctrl shift D"), "The singer display",
            "capture the CDG trap dump");
        // Binding onto the reserved chord is refused, with the owner named in the reason.
        r = m.add(Binding.of("karaoke.stop", "ctrl shift D", Binding.Scope.APP), true);
        check(r.status() == Keymap.BindResult.Status.REFUSED
                && r.reason().contains("singer display"),
            "a reserved key is refused at bind time, with the owner's reason (" + r.reason() + ")");

        // A hand-edited file can still hold such bindings: they are kept in
        // the keymap but not made live.
        KeyRules.clearReservationsForTest();
        Keymap loaded = Keymap.defaults();
        // Added straight to the bindings field, bypassing add's refusals, as a hand-edited file
        // would be.
        loaded.bindings.add(Binding.of("karaoke.restart", "ctrl shift D", Binding.Scope.APP));
        // Raw constructor with pressed ESCAPE: a binding add would refuse, placed in the list
        // anyway.
        loaded.bindings.add(new Binding("karaoke.next", "pressed ESCAPE", "APP"));
        // A service over the hand-edited keymap; appBinding answers what a key press would run.
        HotkeyService svc = HotkeyService.forTest(new ActionRegistry(),
            loaded, () -> RunMode.KARAOKE, s -> { });
        // Before any reservation, the hand-edited Ctrl+Shift+D binding is live.
        check(svc.appBinding(ks("ctrl shift D")) != null,
            "setup: a hand-edited binding on Ctrl+Shift+D is live before anyone reserves it");
        // Escape is filtered when the live binding is looked up, not only when binding.
        check(svc.appBinding(ks("ESCAPE")) == null,
            "a hand-edited Escape binding is never live");
        // The reservation arrives after the service was built.
        KeyRules.reserve(ks("ctrl shift D"), "The singer display",
            "capture the CDG trap dump");
        // appBinding applies reservations at lookup time, so the late one already takes the key.
        check(svc.appBinding(ks("ctrl shift D")) == null,
            "a late reservation (the CDG window is built after the keymap loads) takes the key back");
        // Either modifier order of the stored spec is accepted, so the check does not depend on
        // canonical ordering.
        check(loaded.bindings().stream()
                .anyMatch(b -> b.keySpec().equals("shift ctrl pressed D")
                    || b.keySpec().equals("ctrl shift pressed D")),
            "and the binding itself is kept in the keymap, not deleted");

        // Leaves no reservation behind for later sections.
        KeyRules.clearReservationsForTest();

        // 7. Scope shadowing: an APP binding under a GLOBAL binding of another
        // action is reported. Same key + same action in both scopes is not.
        Keymap s7 = new Keymap();
        s7.add(Binding.of("karaoke.volume.up", "ctrl alt UP", Binding.Scope.GLOBAL), false);
        s7.add(Binding.of("karaoke.pitch.up", "ctrl alt UP", Binding.Scope.APP), false);
        Binding app = s7.lookup(ks("ctrl alt UP"), Binding.Scope.APP);
        // The APP binding is unreachable because the GLOBAL one, held by another action, fires
        // first.
        check(s7.appUnreachable(app),
            "7. an APP binding under a GLOBAL binding on the same key is reported unreachable");
        // Exactly one warning, naming the shadowed and the shadowing action.
        check(s7.warnings().size() == 1
                && s7.warnings().get(0).contains("karaoke.pitch.up")
                && s7.warnings().get(0).contains("karaoke.volume.up"),
            "7. and warned about, naming both actions (" + (s7.warnings().isEmpty() ? "" : s7.warnings().get(0)) + ")");
        check(Keymap.defaults().warnings().isEmpty(),
            "7. the shipped defaults shadow nothing");
        // Same chord and same action in both scopes, which is not a shadow.
        Keymap same = new Keymap();
        same.add(Binding.of("karaoke.volume.up", "ctrl alt UP", Binding.Scope.GLOBAL), false);
        // The APP add succeeds with no conflict.
        Keymap.BindResult sr = same.add(Binding.of("karaoke.volume.up", "ctrl alt UP", Binding.Scope.APP), false);
        // No warning is raised and the APP binding is not reported unreachable.
        check(sr.ok() && same.warnings().isEmpty()
                && !same.appUnreachable(same.lookup(ks("ctrl alt UP"), Binding.Scope.APP)),
            "7. same key + same action in APP and GLOBAL: no conflict, no warning, not unreachable");

        // Component shadows: Ctrl+V is flagged, Ctrl+Alt+V is not, and a bare
        // letter is not flagged (step 3 guards typing instead).
        String paste = ComponentShadows.warning(ks("ctrl V"));
        check(paste != null && paste.contains("text fields"),
            "Ctrl+V is flagged as a text-field key (" + paste + ")");
        // A bare Up arrow is a table navigation key.
        check(ComponentShadows.warning(ks("UP")) != null
                && ComponentShadows.warning(ks("UP")).contains("tables"),
            "\u2191 is flagged as a table key");
        // Adding Alt to Ctrl+V leaves a chord no component binds.
        check(ComponentShadows.warning(ks("ctrl alt V")) == null,
            "Ctrl+Alt+V is flagged nowhere");
        // A bare letter is not an InputMap key, so it gets no component warning.
        check(ComponentShadows.warning(ks("X")) == null,
            "a bare letter is not an InputMap key (step 3 guards typing instead)");

        // Report which shipped APP defaults a focused component keeps.
        StringBuilder sh = new StringBuilder();
        // Scans the shipped defaults.
        for (Binding b : Keymap.defaults().bindings()) {
            // GLOBAL bindings are skipped: component shadows only concern in-app keys.
            if (b.scope() != Binding.Scope.APP) continue;
            // Each hit is printed in brackets with its stored key spec.
            if (ComponentShadows.warning(b.key()) != null) sh.append('[').append(b.keySpec()).append("]  ");
        }
        System.out.println("    shipped APP defaults that a focused table/tree/list/text field keeps: " + sh);
    }

    // ------------------------------------------------------------------
    // (c) the dispatcher, with real focus
    // ------------------------------------------------------------------

    /** A mutable run counter for test actions. */
    static final class Counter { int n; }

    /**
     * Drives AppScopedHotkeys with real windows: each key is posted to a component that really
     * owns focus, and the result is read from the action counters, the component's own state and
     * disp.lastDecision.
     */
    static void runDispatcher() throws Exception {
        section("(c) dispatcher: real focus, real KeyEvents");
        // Focus and windows need a display, so the whole section is skipped headless.
        if (GraphicsEnvironment.isHeadless()) {
            skip("5, 6, step 2 and the dispatcher checks: headless JVM, no frame can take focus");
            return;
        }

        // No reservation from earlier sections may influence the decisions below.
        KeyRules.clearReservationsForTest();

        // Test actions, one counter each; the fifth constructor argument is true only for the
        // volume actions, which the autorepeat check treats as repeatable.
        ActionRegistry reg = new ActionRegistry();
        // Counters are read on this thread after flush() has drained the EDT, so the EDT
        // increments are complete by then.
        Counter stop = new Counter();
        Counter combo = new Counter();
        Counter left = new Counter();
        Counter down = new Counter();
        Counter djCue = new Counter();
        Counter rep = new Counter();
        Counter vol = new Counter();
        Counter kk = new Counter();
        Counter ctrlA = new Counter();
        Counter del = new Counter();
        Counter paste = new Counter();
        Counter altgr = new Counter();

        // Stop is karaoke-only, the mode the service below runs in, so V fires unless something
        // intercepts it.
        reg.register(new HotkeyAction("karaoke.stop", "Karaoke", "Stop", HotkeyAction.KARAOKE, false, () -> stop.n++));
        reg.register(new HotkeyAction("test.combo", "Test", "Combo", HotkeyAction.BOTH, false, () -> combo.n++));
        reg.register(new HotkeyAction("karaoke.seek.back5", "Karaoke", "Rewind", HotkeyAction.KARAOKE, false, () -> left.n++));
        reg.register(new HotkeyAction("karaoke.volume.down", "Karaoke", "Volume down", HotkeyAction.KARAOKE, true, () -> down.n++));
        // A DJ action bound in karaoke mode, used by the mode check.
        reg.register(new HotkeyAction("dj.a.cue1", "DJ Deck A", "Hot cue 1", HotkeyAction.DJ, false, () -> djCue.n++));
        reg.register(new HotkeyAction("karaoke.next", "Karaoke", "Next", HotkeyAction.KARAOKE, false, () -> rep.n++));
        reg.register(new HotkeyAction("karaoke.volume.up", "Karaoke", "Volume up", HotkeyAction.KARAOKE, true, () -> vol.n++));
        reg.register(new HotkeyAction("test.k", "Test", "K", HotkeyAction.BOTH, false, () -> kk.n++));
        reg.register(new HotkeyAction("test.ctrlA", "Test", "Ctrl+A", HotkeyAction.BOTH, false, () -> ctrlA.n++));
        reg.register(new HotkeyAction("test.delete", "Test", "Delete", HotkeyAction.BOTH, false, () -> del.n++));
        reg.register(new HotkeyAction("test.paste", "Test", "Ctrl+V", HotkeyAction.BOTH, false, () -> paste.n++));
        // Ctrl+Alt+E: the chord an AltGr+E press also carries on Windows.
        reg.register(new HotkeyAction("test.altgr", "Test", "Ctrl+Alt+E", HotkeyAction.BOTH, false, () -> altgr.n++));

        // Built with add without reassign; no two entries share a key, so each add succeeds.
        Keymap km = new Keymap();
        km.add(Binding.of("karaoke.stop", "V", Binding.Scope.APP), false);
        km.add(Binding.of("test.combo", "ctrl alt F5", Binding.Scope.APP), false);
        // Ctrl+Alt+E is bound so the AltGr checks have a hotkey an AltGr press could be mistaken
        // for.
        km.add(Binding.of("test.altgr", "ctrl alt E", Binding.Scope.APP), false);
        km.add(Binding.of("karaoke.seek.back5", "LEFT", Binding.Scope.APP), false);
        km.add(Binding.of("karaoke.volume.down", "DOWN", Binding.Scope.APP), false);
        km.add(Binding.of("dj.a.cue1", "Q", Binding.Scope.APP), false);
        km.add(Binding.of("karaoke.next", "B", Binding.Scope.APP), false);
        km.add(Binding.of("karaoke.volume.up", "UP", Binding.Scope.APP), false);
        km.add(Binding.of("test.k", "K", Binding.Scope.APP), false);
        km.add(Binding.of("test.ctrlA", "ctrl A", Binding.Scope.APP), false);
        km.add(Binding.of("test.delete", "DELETE", Binding.Scope.APP), false);
        // A hotkey on Ctrl+V, a key text fields bind for paste.
        km.add(Binding.of("test.paste", "ctrl V", Binding.Scope.APP), false);

        // Synchronized because messages may be added from the EDT while this thread reads them.
        List<String> said = Collections.synchronizedList(new ArrayList<>());
        // The service runs in KARAOKE mode; messages to the KJ go to said.
        HotkeyService svc = HotkeyService.forTest(reg, km, () -> RunMode.KARAOKE, said::add);
        // The dispatcher is installed later, inside the try whose finally uninstalls it.
        AppScopedHotkeys disp = svc.dispatcherForTest();

        // Built on the EDT. Focus is requested and then confirmed every time,
        // because the key tests below are only worth anything if the component
        // really had focus.
        Object[] w = new Object[16];
        // The frame, every component and the listener counters are built in one EDT task.
        SwingUtilities.invokeAndWait(() -> {
            // Always-on-top improves the odds that the window manager grants this frame focus.
            JFrame f = new JFrame("QUP hotkeyTest");
            f.setAlwaysOnTop(true);
            // A single column, so each component gets its own row.
            JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
            JButton neutral1 = new JButton("neutral");
            JTextField field1 = new JTextField(20);
            // An editable one-row table, so a real cell editor can be started.
            JTable editTable1 = new JTable(new DefaultTableModel(
                new Object[][] {{ "", "" }}, new Object[] { "a", "b" }));
            JComboBox<String> combo11 = new JComboBox<>(new String[] { "one", "two" });
            combo11.setEditable(true);
            // A non-editable table, so arrow keys move the selection instead of starting an edit.
            JTable library1 = new JTable(new DefaultTableModel(
                // Several rows and columns, so the lead cell has somewhere to move.
                new Object[][] { { "r0", "x" }, { "r1", "x" }, { "r2", "x" }, { "r3", "x" } },
                new Object[] { "Title", "Artist" }) {
                @Override public boolean isCellEditable(int r, int c) { return false; }
            });
            // The list's type-ahead is used below to prove a consumed letter's typed event never
            // reached it.
            JList<String> list1 = new JList<>(new String[] { "apple", "kiwi", "banana" });
            JTextField ignoredField = new JTextField(20);
            ignoredField.setEditable(false);
            JPanel ignoredPanel = new JPanel();
            // The client property on the ancestor panel marks everything inside it as typing for
            // bare keys.
            ignoredPanel.putClientProperty("qup.hotkeys.ignore", Boolean.TRUE);
            JButton inIgnored1 = new JButton("in ignored pane");
            ignoredPanel.add(inIgnored1);
            // A plain table carrying a KeyListener, the handler the component rule cannot see.
            JTable filler1 = new JTable(new Object[][] { { "f0" }, { "f1" } }, new Object[] { "Filler" });

            // Counts what reaches a KeyListener on the table, the one handler
            // the component rule cannot see.
            Counter listenerCtrlA1 = new Counter();
            Counter listenerDel1 = new Counter();
            // Counts the Ctrl+A and Delete presses that reach this listener, that is, the ones the
            // dispatcher did not consume first.
            filler1.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) {
                    if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A) listenerCtrlA1.n++;
                    else if (e.getKeyCode() == KeyEvent.VK_DELETE) listenerDel1.n++;
                }
            });

            // Tables and the list go inside scroll panes, as they would in the application.
            for (JComponent c : new JComponent[] { neutral1, field1, new JScrollPane(editTable1), combo11,
                new JScrollPane(library1), new JScrollPane(list1), ignoredPanel, new JScrollPane(filler1) }) {
                p.add(c);
            }
            f.getContentPane().add(p);
            // Large enough for every row to be visible.
            f.setSize(420, 640);
            f.setLocationRelativeTo(null);
            // Shown and raised inside the same EDT task, before focus is requested.
            f.setVisible(true);
            f.toFront();
            // Slot order here must match the casts that read the array back below.
            w[0] = f; w[1] = neutral1; w[2] = field1; w[3] = editTable1; w[4] = combo11;
            w[5] = library1; w[6] = list1; w[7] = inIgnored1; w[8] = filler1;
            w[9] = listenerCtrlA1; w[10] = listenerDel1;
        });
        // The components and counters read back from the array on this thread.
        JFrame frame = (JFrame) w[0];
        JButton neutral = (JButton) w[1];
        JTextField field = (JTextField) w[2];
        JTable editTable = (JTable) w[3];
        @SuppressWarnings("unchecked") JComboBox<String> combo1 = (JComboBox<String>) w[4];
        JTable library = (JTable) w[5];
        @SuppressWarnings("unchecked") JList<String> list = (JList<String>) w[6];
        JButton inIgnored = (JButton) w[7];
        JTable filler = (JTable) w[8];
        Counter listenerCtrlA = (Counter) w[9];
        Counter listenerDel = (Counter) w[10];

        // Installed only after the window exists; the finally uninstalls it before the frame is
        // disposed.
        disp.install();
        try {
            // Without confirmed focus no key check below would test anything, so the whole block
            // is skipped instead.
            if (!focus(frame, neutral)) {
                skip("5, 6, step 2 and the dispatcher checks: the test window never received keyboard focus (another window holds the foreground?) -- nothing below could have run for real");
                return;
            }

            // The control: on a neutral button V must run the action. If it
            // does not, every no-op below proves nothing about the components.
            type(neutral, "V");
            // lastDecision is a text the dispatcher records per key; fired:<id> means it ran that
            // action.
            check(stop.n == 1 && disp.lastDecision.equals("fired:karaoke.stop"),
                "control: V on a plain button runs Stop (" + disp.lastDecision + ")");

            // A second control, for an arrow key on the same button.
            type(neutral, "LEFT");
            check(left.n == 1, "control: \u2190 on a plain button runs its action");

            // 5. JTextField: a bare letter is typed, never stolen.
            focus(frame, field);
            // type() posts the press and a typed 'v', the way a keyboard would.
            type(field, "V");
            check(stop.n == 1,
                "5. V in a JTextField does not run Stop (" + disp.lastDecision + ")");
            // The typed character must reach the field, proving the key was passed on and not
            // merely ignored.
            check(field.getText().contains("v"),
                "5. and 'v' reached the field (\"" + field.getText() + "\")");

            // A modified hotkey works in the field unless the field binds the chord.
            type(field, "ctrl alt F5");
            check(combo.n == 1,
                "5. Ctrl+Alt+F5 (which text fields do not bind, and types nothing) DOES run in the text field");
            // Ctrl+V is bound by the field for paste; the decision prefix component: shows the
            // component kept it.
            type(field, "ctrl V");
            check(paste.n == 0 && disp.lastDecision.startsWith("component:"),
                "5. a hotkey bound to Ctrl+V does not fire in the field: Paste keeps it (" + disp.lastDecision + ")");

            // JTable cell editor: a real editor component, really focused.
            SwingUtilities.invokeAndWait(() -> {
                editTable.editCellAt(0, 0);
                Component ed = editTable.getEditorComponent();
                // Null when the table did not start editing; the checks below then report setup
                // failure.
                if (ed != null) ed.requestFocusInWindow();
            });
            // The editor component, fetched again on the EDT.
            Component editor = onEdt(editTable::getEditorComponent);
            // Editing counts only when the table reports editing and the editor really owns focus.
            boolean editing = onEdt(editTable::isEditing) && editor != null && focus(frame, editor);
            if (!editing) check(false, "5. setup: the JTable entered edit mode with its editor focused");
            else {
                type(editor, "V");
                check(stop.n == 1,
                    "5. V in a JTable cell editor does not run Stop (" + disp.lastDecision + ")");
                // The editor is expected to be a text component, so its text can be read.
                String edText = onEdt(() -> ((JTextComponent) editTable.getEditorComponent()).getText());
                check(edText.contains("v"), "5. and 'v' reached the cell editor (\"" + edText + "\")");
                type(editor, "ctrl alt F5");
                check(combo.n == 2, "5. Ctrl+Alt+F5 runs in the cell editor");
                // Ends editing so the editor does not hold focus or state into the next steps.
                SwingUtilities.invokeAndWait(() -> editTable.getCellEditor().stopCellEditing());
            }

            // Editable combo: the keys land in its editor, a text component.
            Component comboEditor = onEdt(() -> combo1.getEditor().getEditorComponent());
            if (focus(frame, comboEditor)) {
                type(comboEditor, "V");
                check(stop.n == 1,
                    "5. V in an editable JComboBox does not run Stop (" + disp.lastDecision + ")");
                // Read on the EDT from the combo's current editor component.
                String cText = onEdt(() -> ((JTextComponent) combo1.getEditor().getEditorComponent()).getText());
                check(cText.contains("v"), "5. and 'v' reached the combo's editor (\"" + cText + "\")");
                type(comboEditor, "ctrl alt F5");
                check(combo.n == 3, "5. Ctrl+Alt+F5 runs in the combo editor");
            } else check(false, "5. setup: the editable combo's editor took focus");

            // ---- step 2: a key the focused table binds stays the table's ----
            // Checked by the table actually moving, not only by the hotkey
            // staying silent.
            SwingUtilities.invokeAndWait(() -> library.changeSelection(1, 1, false, false));
            // Focus must reach the library table itself.
            if (!focus(frame, library)) {
                check(false, "step 2 setup: the library table took focus");
            } else {
                // The lead column index, read before and after the key.
                int colBefore = onEdt(() -> library.getColumnModel().getSelectionModel().getLeadSelectionIndex());
                type(library, "LEFT");
                int colAfter = onEdt(() -> library.getColumnModel().getSelectionModel().getLeadSelectionIndex());
                // The table moving is the proof it kept the key; the hotkey merely staying silent
                // would not show that.
                check(colAfter == colBefore - 1,
                    "step 2. \u2190 in the library table moved the table (column " + colBefore + " \u2192 " + colAfter + ")");
                check(left.n == 1,
                    "step 2. and the \u2190 hotkey (seek back) did not fire (" + disp.lastDecision + ")");

                // Down must move the row from 1 to 2, and volume-down must stay at zero.
                int rowBefore = onEdt(library::getSelectedRow);
                type(library, "DOWN");
                int rowAfter = onEdt(library::getSelectedRow);
                check(rowAfter == rowBefore + 1 && down.n == 0,
                    "step 2. \u2193 moved the selection (row " + rowBefore + " \u2192 " + rowAfter + ") and volume-down did not fire");

                // And the converse: a letter the table does not bind still runs.
                type(library, "V");
                check(stop.n == 2,
                    "step 2. a letter the table does not bind still runs in the library table");
            }

            // A consumed letter's typed event must not reach the list's type-ahead.
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
            if (focus(frame, list)) {
                // K is bound to test.k, so the press is consumed.
                type(list, "K");
                check(kk.n == 1 && onEdt(list::getSelectedIndex) == 0,
                    "a consumed K runs its action and its typed 'k' does not reach the list's type-ahead");
            } else check(false, "setup: the list took focus");

            // qup.hotkeys.ignore on an ancestor treats bare keys as typing.
            if (focus(frame, inIgnored)) {
                type(inIgnored, "V");
                // The bare V is treated as typing: Stop stays at 2 and the decision is typing.
                check(stop.n == 2 && disp.lastDecision.equals("typing"),
                    "qup.hotkeys.ignore on an ancestor stops a bare V (" + disp.lastDecision + ")");
                // Modified keys are not affected by the ignore marker.
                type(inIgnored, "ctrl alt F5");
                check(combo.n == 4, "and does not stop a modified key");
            } else check(false, "setup: the ignored pane's button took focus");

            // AltGr: a press carrying the AltGr bit is never a hotkey.
            SwingUtilities.invokeAndWait(() -> field.setText(""));
            focus(frame, field);
            // Ctrl+Alt+E with the AltGr bit: the decision is altgr and the character still reaches
            // the field.
            altGr(field, KeyEvent.VK_E, '\u20ac', true);
            check(altgr.n == 0 && disp.lastDecision.equals("altgr"),
                "AltGr: an AltGr+E press never runs the Ctrl+Alt+E hotkey (" + disp.lastDecision + ")");
            check(onEdt(field::getText).contains("\u20ac"),
                "AltGr: and its '\u20ac' reaches the text field (\"" + onEdt(field::getText) + "\")");
            // The same chord without the AltGr bit: still typing, because the focused field is
            // editable and the event carries a character.
            altGr(field, KeyEvent.VK_E, '\u20ac', false);
            check(altgr.n == 0 && disp.lastDecision.equals("typing"),
                "AltGr: Ctrl+Alt+E with no AltGr bit is still typing in an editable text field ("
                    + disp.lastDecision + ")");
            // Exactly two euro signs, one from each injected press.
            check(onEdt(field::getText).equals("\u20ac\u20ac"),
                "AltGr: and that '\u20ac' arrives too (\"" + onEdt(field::getText) + "\")");
            // A Ctrl+Alt chord with no character still runs in a text field: combo.n goes from 4
            // to 5.
            type(field, "ctrl alt F5");
            check(combo.n == 5, "AltGr: Ctrl+Alt+<non-printable> still runs in a text field");
            // Repeated off a text field, on the plain button.
            focus(frame, neutral);
            // The AltGr bit alone decides: even on a button the event is not consumed.
            altGr(neutral, KeyEvent.VK_E, '\u20ac', true);
            check(altgr.n == 0 && disp.lastDecision.equals("altgr"),
                "AltGr: an event carrying AltGr is never consumed, even off a text field (" + disp.lastDecision
                    + ")");
            // A real Ctrl+Alt+E, with no AltGr bit and no character, runs on the button.
            type(neutral, "ctrl alt E");
            check(altgr.n == 1, "AltGr: real Ctrl+Alt+E on a button still runs its hotkey");

            // Dialogs: a focused dialog, or a modal dialog showing anywhere,
            // keeps hotkeys from firing.
            JDialog[] dlg = new JDialog[2];
            JButton[] no = new JButton[1];
            SwingUtilities.invokeAndWait(() -> {
                // A non-modal dialog owned by the test frame.
                dlg[0] = new JDialog(frame, "non-modal", false);
                no[0] = new JButton("No");
                dlg[0].getContentPane().add(no[0]);
                dlg[0].setAlwaysOnTop(true);
                dlg[0].pack();
                dlg[0].setLocationRelativeTo(frame);
                dlg[0].setVisible(true);
            });
            // Focus on the dialog's button; the decision for any key must then be dialog.
            if (focus(dlg[0], no[0])) {
                int before = stop.n;
                type(no[0], "V");
                check(stop.n == before && disp.lastDecision.equals("dialog"),
                    "dialog: V on a focused dialog's No button does not run Stop (" + disp.lastDecision + ")");
                type(no[0], "ctrl alt F5");
                // combo.n stays at 5, so the modified hotkey was blocked too.
                check(combo.n == 5, "dialog: nor does a modified hotkey");
            } else check(false, "dialog setup: the dialog's button took focus");
            // Disposed before the modal case, so only the modal dialog can explain the next
            // decision.
            SwingUtilities.invokeAndWait(() -> dlg[0].dispose());

            JFrame[] other = new JFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                // A separate frame at the screen corner owns the modal dialog, so the test frame
                // is not its owner.
                other[0] = new JFrame("other");
                other[0].setBounds(0, 0, 120, 80);
                other[0].setVisible(true);
                // Document-modal on the other frame, so the test frame can still take focus while
                // it shows.
                dlg[1] = new JDialog(other[0], "modal elsewhere", Dialog.ModalityType.DOCUMENT_MODAL);
                dlg[1].getContentPane().add(new JLabel("modal"));
                dlg[1].setBounds(0, 100, 160, 80);
            });
            // Showing a modal blocks, so it goes on the EDT and we wait for it.
            SwingUtilities.invokeLater(() -> dlg[1].setVisible(true));
            // Polls for up to three seconds, every 25 ms, until the dialog is showing.
            long until = System.currentTimeMillis() + 3000;
            while (!onEdt(dlg[1]::isShowing) && System.currentTimeMillis() < until) {
                Thread.sleep(25);
            }
            // Both conditions are needed: the modal must be up and the test frame must hold focus.
            if (onEdt(dlg[1]::isShowing) && focus(frame, neutral)) {
                // Stop's count before the key, so the next check does not depend on earlier
                // totals.
                int before = stop.n;
                type(neutral, "V");
                check(stop.n == before && disp.lastDecision.equals("dialog"),
                    "dialog: with a modal dialog showing elsewhere, V in the main frame does not run Stop ("
                        + disp.lastDecision + ")");
                SwingUtilities.invokeAndWait(() -> dlg[1].dispose());
                // Drains the EDT after disposal, so the dispatcher no longer sees a showing modal.
                flush();
                type(neutral, "V");
                // Once it closes V fires again, so the earlier block came from the dialog and
                // nothing else.
                check(stop.n == before + 1, "dialog: and once it closes, V runs Stop again");
            } else {
                check(false, "dialog setup: a modal dialog on another frame is showing and our frame took focus");
                SwingUtilities.invokeAndWait(() -> dlg[1].dispose());
            }
            // The other frame is disposed in both branches.
            SwingUtilities.invokeAndWait(() -> other[0].dispose());

            // 6. DJ action in karaoke mode.
            focus(frame, neutral);
            // Cleared so the message count below is only this case's.
            said.clear();
            type(neutral, "Q");
            // The DJ cue is not run in karaoke mode.
            check(djCue.n == 0,
                "6. a DJ action bound in karaoke mode does not fire");
            // The decision mode means the key was consumed, not passed on to the button.
            check(disp.lastDecision.equals("mode"),
                "6. and the key is consumed, not passed on (" + disp.lastDecision + ")");
            check(!said.isEmpty() && said.get(0).contains("DJ"),
                "6. and the KJ is told why (" + said + ")");
            // Two more presses: still blocked and consumed, but no second message.
            type(neutral, "Q");
            type(neutral, "Q");
            check(djCue.n == 0 && disp.lastDecision.equals("mode"),
                "6. pressed again, it still does not fire and is still consumed");
            // One message per action per session; said.size() must stay 1.
            check(said.size() == 1,
                "6. but the KJ is told only once per action per session (" + said.size() + " messages)");

            // Autorepeat: a held non-repeatable key runs once; a repeatable one repeats.
            press(neutral, "B");
            press(neutral, "B");
            press(neutral, "B");
            release(neutral, "B");
            check(rep.n == 1, "holding B (autorepeat) runs Next once, not three times");
            // Volume up is marked repeatable, so each of the three presses runs it.
            press(neutral, "UP");
            press(neutral, "UP");
            press(neutral, "UP");
            release(neutral, "UP");
            check(vol.n == 3,
                "holding \u2191 repeats volume-up, which is marked repeatable (" + vol.n + ")");

            // ---- step 2 again: Ctrl+A and Delete on a table with a KeyListener ----
            if (focus(frame, filler)) {
                // JTable binds Ctrl+A, so the table keeps it: the hotkey does not run, the
                // listener runs, and both rows end up selected.
                type(filler, "ctrl A");
                check(ctrlA.n == 0 && listenerCtrlA.n == 1 && onEdt(filler::getSelectedRowCount) == 2,
                    "filler table: Ctrl+A stays select-all (JTable binds it, so the table keeps it and its listener still runs)");
                // JTable does not bind Delete, so the hotkey takes it and the listener never sees
                // it; the check records that behaviour as it is.
                type(filler, "DELETE");
                check(del.n == 1 && listenerDel.n == 0,
                    "filler table: a hotkey on bare Delete WOULD take it from the KeyListener -- the one handler step 2 cannot see");
            } else check(false, "setup: the filler table took focus");
            // The shipped defaults leave both keys free.
            Keymap shipped = Keymap.defaults();
            check(shipped.lookup(ks("DELETE"), Binding.Scope.APP) == null
                    && shipped.lookup(ks("ctrl A"), Binding.Scope.APP) == null,
                "no shipped default binds Delete or Ctrl+A");
        } finally {
            // Uninstalled before the frame is disposed, even when a check threw.
            disp.uninstall();
            // Disposed on the EDT.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    // ------------------------------------------------------------------
    // (d) the control panel
    // ------------------------------------------------------------------

    /** Answers the panel's confirm dialogs with a preset value, recording each question. */
    static final class Answers implements HotkeysConfigPane.Prompter {
        /**
         * Each confirm message in the order asked, so tests can count questions and match their
         * exact wording.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * The answer every confirm returns until a test changes it; true accepts a reassign or a
         * restore.
         */
        boolean next = false;

        /**
         * Records only the message; the title is not kept.
         */
        @Override public boolean confirm(String title, String message) {
            asked.add(message);
            return next;
        }
    }

    /** The keymap file as it is on disk now, or null when the file does not exist. */
    static String readStore() throws Exception {
        // Reads whichever file the override currently points at.
        File f = BindingStore.file();
        // Null, not an empty string, when there is no file, so tombstoneFor and the callers can
        // tell the two apart.
        return f.isFile()
            ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
            : null;
    }

    /** Whether the keymap holds {@code action} on {@code key} in {@code scope}. */
    static boolean has(Keymap k, String action, String key, Binding.Scope scope) {
        // The key spec is parsed through Binding.of, so the comparison does not depend on how the
        // spec was written.
        return Keymap.containsSame(k.bindings, Binding.of(action, key, scope));
    }

    /** Whether the serialized keymap holds a tombstone for {@code action}. */
    static boolean tombstoneFor(String text, String action) {
        // A missing file holds no tombstone.
        if (text == null) return false;
        // Matches the whole line: a newline before it, the quoted action, then an optional
        // carriage return and a newline. Example: \nremoved.0.action=karaoke.stop\n matches
        // karaoke.stop, but not karaoke.stopx.
        return Pattern.compile("\nremoved\\.\\d+\\.action=" + Pattern.quote(action) + "\r?\n")
            .matcher(text).find();
    }

    /** Selects a row and Sets a key on it, through the panel's own methods. */
    static boolean setVia(HotkeysConfigPane pane, String action, Binding.Scope scope, String key)
            throws Exception {
        // Selecting, setting the key, reporting the change and pressing Set happen in one EDT
        // task, in the order the panel sees them from a user.
        return onEdt(() -> {
            pane.pick(action, scope);
            pane.keyField().setKey(ks(key));
            // keyChanged is called as the capture field would, so hints and notices are refreshed
            // before Set.
            pane.keyChanged();
            // The result is setBinding's own: false when a refusal or a declined reassign stopped
            // it.
            return pane.setBinding();
        });
    }

    /** Selects a row and Removes its key, through the panel's own method. */
    static void removeVia(HotkeysConfigPane pane, String action, Binding.Scope scope) throws Exception {
        // Selects the row for that scope and removes its key in one EDT task.
        onEdt(() -> { pane.pick(action, scope); pane.removeSelected(); return null; });
    }

    /** Saves the panel's edits, the way OK does. */
    static void save(HotkeysConfigPane pane) throws Exception {
        // savePreferences is the method OK runs; it writes through the store override.
        onEdt(() -> { pane.savePreferences(); return null; });
    }

    /**
     * Builds the real HotkeysConfigPane over a real catalog and checks rows, cells, the editor and
     * Set/Remove/Restore by reading back the store file, plus the master switch, the filter,
     * unresolved rows and media key names.
     */
    static void runPanel(File scratch) throws Exception {
        section("(d) control panel: one row per action, Set/Remove/Restore against the store, the three rules");
        // The panel is a Swing component, so the section needs a display.
        if (GraphicsEnvironment.isHeadless()) {
            skip("(d) panel checks: headless JVM, the panel can't be built");
            return;
        }

        // Cleared because a reservation would change which Sets succeed.
        KeyRules.clearReservationsForTest();

        // Short names for the two scopes.
        final Binding.Scope APP = Binding.Scope.APP;
        final Binding.Scope GLOBAL = Binding.Scope.GLOBAL;

        // The table's columns, by position.
        final int COL_APP = 3, COL_GLOBAL = 4, COL_STATUS = 5, COL_ACTION = 1;

        // A subdirectory, so this section's file starts absent regardless of what runStore left
        // behind.
        File dir = new File(scratch, "panel");
        dir.mkdirs();
        File store = new File(dir, "hotkeys.properties");
        // The override now points at the new, still-missing file.
        BindingStore.setStoreOverrideForTest(store);

        // The full engine catalog, messages discarded.
        ActionRegistry reg = new ActionRegistry();
        EngineActions.registerAll(reg, s -> { });
        // With no file the load yields the defaults; no global provider is installed, so globals
        // cannot fire.
        HotkeyService svc = HotkeyService.forTest(reg, BindingStore.load().keymap(), () -> RunMode.KARAOKE, s -> { });
        // Confirms return false until a test sets next.
        Answers ans = new Answers();
        // The pane is built on the EDT.
        HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc, ans));
        // The shipped defaults, the reference for the Restore counts.
        Keymap shipped = Keymap.defaults();

        // ---- opens clean, and saving unchanged writes nothing ----------

        save(pane);
        check(!store.exists(), "no edit, save: still no keymap file");
        // Without a provider both switches are shown but disabled.
        check(onEdt(() -> !pane.globalBox().isEnabled() && !pane.mediaBox().isEnabled()),
            "global and media-keys checkboxes are there but disabled");
        // The inline reason text contains the service's reason verbatim.
        check(onEdt(() -> pane.globalReasonText().contains(svc.globalUnavailableReason())),
            "their inline reason is HotkeyService.globalUnavailableReason(), verbatim");
        // The phrase about focus appears on the checkbox and not in the reason.
        check(!svc.globalUnavailableReason().contains("isn't focused")
                && onEdt(() -> pane.globalBox().getText().contains("isn't the focused window")),
            "item 5: \"while QUP isn't focused\" is said once, on the checkbox, not again in the reason");
        // Neither the checkbox nor the working keymap turns the global switch on.
        check(onEdt(() -> !pane.globalBox().isSelected() && !pane.working().globalEnabled()),
            "globalEnabled stays false");

        // ---- one row per action, both modes ----------------------------

        int all = reg.all().size();
        // Counted from availableIn, so an action in both modes counts toward both totals.
        int karaokeActions = 0, djActions = 0;
        for (HotkeyAction a : reg.all()) {
            if (a.availableIn(RunMode.KARAOKE)) karaokeActions++;
            if (a.availableIn(RunMode.DJ)) djActions++;
        }
        // Effectively final copies so the EDT lambdas can read them.
        final int ka = karaokeActions, da = djActions;
        check(onEdt(() -> pane.rows().size()) == all, "one row per registered action (" + all + ")");
        // The filter's index 0 shows this run mode (karaoke here); index 3 shows DJ, and index 1
        // is used below as All.
        check(onEdt(() -> { pane.modeFilter().setSelectedIndex(0); return pane.table().getRowCount(); }) == ka,
            "Show This mode (karaoke run): every karaoke-available action has a row (" + ka + ")");
        check(onEdt(() -> { pane.modeFilter().setSelectedIndex(3); return pane.table().getRowCount(); }) == da,
            "Show DJ: every DJ-available action has a row (" + da + "), bound or not");

        // dj.a.cue1 ships no default in either scope.
        onEdt(() -> { pane.modeFilter().setSelectedIndex(1); return null; });
        // A row with no binding shows empty in-app, global and status cells.
        check(onEdt(() -> "".equals(pane.cellForTest("dj.a.cue1", COL_APP))
                && "".equals(pane.cellForTest("dj.a.cue1", COL_GLOBAL))
                && "".equals(pane.cellForTest("dj.a.cue1", COL_STATUS))),
            "an unbound action has a row with both key cells empty");

        // The in-app and global keys are read from the same row.
        String playApp = onEdt(() -> pane.cellForTest("karaoke.play", COL_APP));
        String playGlobal = onEdt(() -> pane.cellForTest("karaoke.play", COL_GLOBAL));
        // The global cell's expected text is built with shown(), so it matches on any platform.
        check("X".equals(playApp) && shown("ctrl alt INSERT").equals(playGlobal),
            "an action bound in both scopes shows both keys on its one row ("
                + playApp + " / " + playGlobal + ")");
        // With no provider installed, a bound global key can't fire.
        String playStatus = onEdt(() -> pane.cellForTest("karaoke.play", COL_STATUS));
        check(playStatus.contains("global key can't fire"),
            "a global default's Status says it can't fire (\"" + playStatus + "\")");
        // A row with no global key says nothing about globals.
        check(!onEdt(() -> pane.cellForTest("filler.play", COL_STATUS)).contains("global"),
            "an action with no global key says nothing about globals");

        // Status names what takes a key away from a hotkey.
        String tempoStatus = onEdt(() -> pane.cellForTest("karaoke.tempo.up", COL_STATUS));
        check(tempoStatus.contains("not in drop-downs"),
            "Status names what takes the key: Alt+Up, drop-downs (\"" + tempoStatus + "\")");
        // The in-app keys of the pitch rows, compared against the spellings shown() builds.
        String keyUp = onEdt(() -> pane.cellForTest("karaoke.pitch.up", COL_APP));
        String keyDown = onEdt(() -> pane.cellForTest("karaoke.pitch.down", COL_APP));
        String keyStatus = onEdt(() -> pane.cellForTest("karaoke.pitch.up", COL_STATUS));
        check(shown("alt PAGE_UP").equals(keyUp)
                && shown("alt PAGE_DOWN").equals(keyDown)
                && shown("ctrl 0").equals(onEdt(() -> pane.cellForTest("karaoke.pitch.reset", COL_APP))),
            "Key up/down ship on Alt+Page Up / Alt+Page Down, reset on Ctrl+0 ("
                + keyUp + ", " + keyDown + ")");
        // The status is plain Default and neither key has a component shadow.
        check(keyStatus.equals("Default")
                && ComponentShadows.warning(ks("alt PAGE_UP")) == null
                && ComponentShadows.warning(ks("alt PAGE_DOWN")) == null,
            "and raise no shadow warning (\"" + keyStatus + "\")");

        // ---- the global cell is greyed, and says why -------------------

        Color gfg = onEdt(() -> pane.foregroundForTest("karaoke.play", COL_GLOBAL));
        Color afg = onEdt(() -> pane.foregroundForTest("karaoke.play", COL_APP));
        // Different colours, with a red component above 128, is how the greyed global cell is told
        // apart.
        check(!gfg.equals(afg) && gfg.getRed() > 128,
            "and its Global key cell is greyed (" + gfg + " vs in-app " + afg + ")");
        // The inactive reason must be non-null and equal to the unavailable reason.
        check(svc.globalInactiveReason(svc.keymap()) != null
                && svc.globalInactiveReason(svc.keymap()).equals(svc.globalUnavailableReason()),
            "the inert reason comes from HotkeyService: with no provider, it is the provider reason");

        // ---- the editor: select loads the key for the chosen scope ------

        check(onEdt(() -> pane.pick("karaoke.stop", APP)
                && ks("V").equals(pane.keyField().getKey())
                && pane.setButton().isEnabled()),
            "selecting a row loads its in-app key into the editor, and Set is enabled");
        // The same row picked with Global scope loads the other key.
        check(onEdt(() -> pane.pick("karaoke.play", GLOBAL)
                && ks("ctrl alt INSERT").equals(pane.keyField().getKey())),
            "with Scope Global, the same row loads its global key");
        // An unbound row leaves the key field empty and Set disabled.
        check(onEdt(() -> {
            pane.pick("dj.a.cue1", APP);
            return pane.keyField().getKey() == null && !pane.setButton().isEnabled();
        }), "an unbound row: empty key, Set disabled until a key is pressed");

        // ---- multi-select refuses Set -----------------------------------

        onEdt(() -> {
            pane.pick("karaoke.stop", APP);
            pane.table().addRowSelectionInterval(0, 1);
            return null;
        });
        // With several rows selected, Set is disabled but Remove stays enabled.
        check(onEdt(() -> pane.table().getSelectedRowCount() >= 2
                && !pane.setButton().isEnabled()
                && pane.removeButton().isEnabled()),
            "several rows selected: Set disabled, Remove enabled");

        // ---- Set, read back from the file -------------------------------

        check(setVia(pane, "karaoke.next", APP, "F10"), "Set Next song's in-app key from B to F10");
        // Saved so the file can be read back below.
        save(pane);
        // The store text right after saving.
        String text = readStore();
        Keymap loaded = BindingStore.load().keymap();
        // The replacement appears as a binding line, and no tombstone is written for Next.
        check(text.contains("=karaoke.next") && !tombstoneFor(text, "karaoke.next"),
            "Set on a default: a binding in the store, NO tombstone");
        // After reload only the new key applies; the shipped B is gone.
        check(has(loaded, "karaoke.next", "F10", APP) && !has(loaded, "karaoke.next", "B", APP),
            "reloaded: Next on F10 only");

        // The row says what Remove will do before it is clicked.
        check(onEdt(() -> { pane.pick("karaoke.next", APP); return pane.rowHintText(); })
                .contains("the default B comes back"),
            "the row says Remove brings B back");
        // Removing the replacement brings back the default, which makes the file's entry for Next
        // redundant.
        removeVia(pane, "karaoke.next", APP);
        save(pane);
        text = readStore();
        // The reloaded keymap has B again and the file no longer mentions karaoke.next.
        check(has(BindingStore.load().keymap(), "karaoke.next", "B", APP) && !text.contains("karaoke.next"),
            "Remove the replacement: B is back, and the store says nothing about Next");

        // ---- Remove, read back from the file ----------------------------

        removeVia(pane, "karaoke.stop", APP);
        save(pane);
        text = readStore();
        check(tombstoneFor(text, "karaoke.stop"), "Remove on a default: the store has a tombstone");
        check(!has(BindingStore.load().keymap(), "karaoke.stop", "V", APP), "reloaded: Stop is not on V");
        // The in-app cell shows the removed key in the form deleted (V).
        check(onEdt(() -> pane.cellForTest("karaoke.stop", COL_APP)).equals("deleted (V)"),
            "the row shows the key as deleted (V)");
        check(onEdt(pane::notice).contains("deleted until Restore defaults"),
            "and the notice says so");

        // ---- Set on a deleted default replaces the tombstone ------------

        check(setVia(pane, "karaoke.stop", APP, "F9"),
            "Set a key on the deleted default");
        save(pane);
        text = readStore();
        loaded = BindingStore.load().keymap();
        check(!tombstoneFor(text, "karaoke.stop") && has(loaded, "karaoke.stop", "F9", APP),
            "Set edits: the tombstone is gone, Stop is on F9");
        // Removing that binding restores V, as for any replacement.
        removeVia(pane, "karaoke.stop", APP);
        save(pane);
        // The default is back and the store says nothing about Stop.
        check(has(BindingStore.load().keymap(), "karaoke.stop", "V", APP) && !readStore().contains("karaoke.stop"),
            "and removing that replacement brings V back, like any other replacement");

        // ---- reassign: names both parties, clears the loser's slot ------

        ans.asked.clear();
        // The next confirm answers Reassign.
        ans.next = true;
        // C is Pause's default, so this Set asks exactly once.
        check(setVia(pane, "karaoke.restart", APP, "C"), "Set Restart song to C, answering Reassign");
        // The exact question text, naming the key, the category and the action.
        check(ans.asked.size() == 1
                && ans.asked.get(0).equals("C is already assigned to Karaoke: Pause. Reassign?"),
            "the conflict asks in the KJ's words (\""
                + (ans.asked.isEmpty() ? "" : ans.asked.get(0)) + "\")");
        save(pane);
        text = readStore();
        loaded = BindingStore.load().keymap();
        // A reassign is stored as the new binding alone, with no tombstone for either action.
        check(!tombstoneFor(text, "karaoke.pause") && !tombstoneFor(text, "karaoke.restart"),
            "reassign writes no tombstone for either");
        // After reload Restart is on C, its old Z is gone, and Pause has lost C.
        check(has(loaded, "karaoke.restart", "C", APP)
                && !has(loaded, "karaoke.restart", "Z", APP)
                && !has(loaded, "karaoke.pause", "C", APP),
            "reloaded: Restart on C, Z and Pause's C both replaced");

        // The hint lists both restorations that Remove would make.
        String restartHint = onEdt(() -> { pane.pick("karaoke.restart", APP); return pane.rowHintText(); });
        check(restartHint.contains("the default Z comes back")
                && restartHint.contains("Karaoke: Pause comes back on C"),
            "the row says Remove brings back both (\"" + restartHint + "\")");

        // Removing Restart's C restores both the displaced Pause and Restart's own Z.
        removeVia(pane, "karaoke.restart", APP);
        save(pane);
        loaded = BindingStore.load().keymap();
        // Both defaults are back and the file no longer names Restart.
        check(has(loaded, "karaoke.pause", "C", APP)
                && has(loaded, "karaoke.restart", "Z", APP)
                && !readStore().contains("karaoke.restart"),
            "Remove: Pause is back on C and Restart on Z, from the store");

        // ---- removing a replacement does not bring back a deleted default ----

        removeVia(pane, "karaoke.restart", APP);
        check(setVia(pane, "ui.about", APP, "Z"), "deleted Restart's Z, then Set About to Z");
        save(pane);
        // Restart's deletion stays in the file as a tombstone.
        check(tombstoneFor(readStore(), "karaoke.restart"),
            "the store keeps Restart's tombstone");
        // Removing About's replacement brings back About's own default only.
        removeVia(pane, "ui.about", APP);
        save(pane);
        loaded = BindingStore.load().keymap();
        // Z stays free for Restart, because its tombstone stays in effect; About is back on
        // Ctrl+F1.
        check(!has(loaded, "karaoke.restart", "Z", APP) && has(loaded, "ui.about", "ctrl F1", APP),
            "removing About's Z brings back About's own default and NOT the Restart the KJ deleted");

        // ---- shadow warning, non-blocking; reservations blocking --------

        ans.asked.clear();
        // A confirm would now be declined.
        ans.next = false;
        // Ctrl+V is not a hotkey conflict, so the Set succeeds but a shadow warning appears.
        setVia(pane, "karaoke.cdgOffset.plus", APP, "ctrl V");
        String shadowNotice = onEdt(pane::notice);
        // The notice explains the key will not fire while a paste-capable component has focus.
        check(shadowNotice.contains("won't fire while one of those has focus") && shadowNotice.contains("paste"),
            "Ctrl+V: the shadow warning appears (\"" + shadowNotice + "\")");
        // A warning, not a refusal: the working keymap holds the binding.
        check(onEdt(() -> has(pane.working(), "karaoke.cdgOffset.plus", "ctrl V", APP)),
            "and it is a warning: the key was set");

        // F11 is bound to no component, so the notice has no warning.
        setVia(pane, "karaoke.cdgOffset.minus", APP, "F11");
        String plainNotice = onEdt(pane::notice);
        check(plainNotice.contains("in-app key is F11") && !plainNotice.contains("won't fire"),
            "F11: no shadow warning (\"" + plainNotice + "\")");

        // Captures a key without pressing Set, to see the hint at capture time.
        onEdt(() -> {
            pane.pick("karaoke.cdgOffset.reset", APP);
            pane.keyField().setKey(ks("ctrl V"));
            pane.keyChanged();
            return null;
        });
        // The warning is in the key hint already.
        check(onEdt(pane::keyHint).contains("won't fire"),
            "the warning shows as soon as the key is captured");

        // Reserved so the next Set meets a refusal.
        KeyRules.reserve(ks("ctrl shift D"), "The singer display", "capture the CDG trap dump");
        // setBinding returns false for a reserved key.
        check(!setVia(pane, "karaoke.tempo.reset", APP, "ctrl shift D"), "Set on a reserved key is refused");
        String reservedNotice = onEdt(pane::notice);
        // The notice starts with the rendered key and continues with a non-empty reason.
        check(reservedNotice.startsWith("Can't use Ctrl + Shift + D: ")
                && reservedNotice.length() > "Can't use Ctrl + Shift + D: .".length(),
            "with the reason (\"" + reservedNotice + "\")");

        // Escape is refused with its own wording.
        check(!setVia(pane, "karaoke.tempo.reset", APP, "ESCAPE")
                && onEdt(pane::notice).contains("Escape can't be a hotkey"),
            "Escape refused outright (\"" + onEdt(pane::notice) + "\")");
        // Tempo reset still holds the key it had before; the check expects Alt+0.
        check(onEdt(() -> has(pane.working(), "karaoke.tempo.reset", "alt 0", APP)),
            "neither refusal changed the keymap");
        // The reservation is dropped so later sets are not refused.
        KeyRules.clearReservationsForTest();

        // ---- a key in the other scope is not a conflict ------------------

        ans.asked.clear();
        // A global key on the chord another action uses in-app is no conflict, so no question is
        // asked.
        check(setVia(pane, "karaoke.cdgOffset.reset", GLOBAL, "F11") && ans.asked.isEmpty(),
            "a global key on F11, where in-app F11 is another action: no conflict dialog");
        // The notice warns that the global key fires before the in-app binding, naming that
        // binding.
        check(onEdt(pane::notice).contains("before its in-app binding (Karaoke: "),
            "but the scope-shadowing warning appears (\"" + onEdt(pane::notice) + "\")");
        // An action using its own global key in-app gives no dialog and no global warning.
        check(setVia(pane, "karaoke.play", APP, "ctrl alt INSERT") && ans.asked.isEmpty()
                && !onEdt(pane::notice).contains("global hotkey"),
            "Play's in-app key on Ctrl+Alt+Insert, its own global key: no dialog, no warning (\""
                + onEdt(pane::notice) + "\")");
        // Stop in-app on the chord where Pause is global draws a warning, not a dialog.
        check(setVia(pane, "karaoke.stop", APP, "ctrl alt HOME") && ans.asked.isEmpty()
                && onEdt(pane::notice).contains("also a global hotkey for Karaoke: Pause"),
            "Stop in-app on Ctrl+Alt+Home, where global is Pause: no dialog, a warning (\""
                + onEdt(pane::notice) + "\")");

        // Declining a reassign leaves the keymap unchanged.
        ans.asked.clear();
        // The next confirm is declined.
        ans.next = false;
        // Removing Play's in-app replacement (set above to its global key) brings its default X
        // back.
        removeVia(pane, "karaoke.play", APP);
        // About on X clashes with Play; the single question is declined, so Set fails and both
        // bindings stay as they were.
        check(!setVia(pane, "ui.about", APP, "X")
                && ans.asked.size() == 1
                && onEdt(() -> has(pane.working(), "karaoke.play", "X", APP)
                    && !has(pane.working(), "ui.about", "X", APP)),
            "Reassign? No: X still runs Play");

        // ---- Restore defaults -------------------------------------------

        setVia(pane, "dj.a.cue1", APP, "ctrl 1");
        // The plugin binding is added to the working keymap directly, and refreshRows redraws the
        // table.
        onEdt(() -> { pane.working().add(
            Binding.of("plugin.example.doThing", "ctrl alt 9", APP), false); pane.refreshRows(); return null; });
        // Removing Next's key (its default B) records a tombstone.
        removeVia(pane, "karaoke.next", APP);
        save(pane);
        check(tombstoneFor(readStore(), "karaoke.next"), "setup: a tombstone, a DJ key, a plugin key and several changed defaults");

        // Working bindings for an action and scope with no shipped default; these are what Restore
        // leaves alone.
        int others = onEdt(() -> {
            int n = 0;
            for (Binding b : pane.working().bindings()) if (Keymap.defaultFor(b.actionId(), b.scope(), shipped) == null) n++;
            return n;
        });
        // Shipped bindings the working keymap lacks; these are what Restore puts back.
        int missing = onEdt(() -> {
            int n = 0;
            for (Binding d : shipped.bindings())
                if (!Keymap.containsSame(pane.working().bindings, d)) n++;
            return n;
        });
        ans.asked.clear();
        // The confirm is accepted.
        ans.next = true;
        // Restore runs on the EDT and asks one question.
        onEdt(() -> { pane.restoreDefaults(); return null; });
        // The confirm must start with both real counts. Example: missing = 3 and others = 2 give
        // Restores 3 shipped bindings. Your 2 other bindings (DJ, plugins) are not affected.
        String expected = "Restores " + missing + " shipped bindings. Your " + others
            + " other bindings (DJ, plugins) are not affected.";
        // Only the first line of the question is shown in the check's output.
        check(ans.asked.size() == 1 && ans.asked.get(0).startsWith(expected),
            "the confirm has the real counts (\""
                + (ans.asked.isEmpty() ? "" : ans.asked.get(0).split("\n")[0]) + "\")");
        save(pane);
        text = readStore();
        loaded = BindingStore.load().keymap();
        // After Restore and save no tombstone is left in the file.
        check(!text.contains("\nremoved."), "Restore: no tombstones in the store");
        // The DJ and plugin bindings are among those kept.
        check(has(loaded, "dj.a.cue1", "ctrl 1", APP)
                && has(loaded, "plugin.example.doThing", "ctrl alt 9", APP),
            "a DJ binding and a plugin binding both survive Restore defaults");
        // Defaults are back, and a key on an action with no default stays.
        check(has(loaded, "karaoke.next", "B", APP) && has(loaded, "karaoke.stop", "V", APP)
                && has(loaded, "karaoke.restart", "Z", APP) && has(loaded, "karaoke.cdgOffset.plus", "ctrl V", APP),
            "and every shipped binding is back (a key on an action with no default, like CDG offset, is kept)");
        // Counts each shipped binding present in the reloaded keymap.
        int shippedInEffect = 0;
        for (Binding d : shipped.bindings())
            if (Keymap.containsSame(loaded.bindings, d)) shippedInEffect++;
        // The count must equal the number of shipped bindings.
        check(shippedInEffect == shipped.bindings().size(),
            "all " + shipped.bindings().size() + " shipped bindings in effect");

        // A kept binding holding a shipped key: Restore leaves it and says so.
        ans.asked.clear();
        // The DJ key takes X from Play; next is still true, so the reassign is accepted with one
        // question.
        check(setVia(pane, "dj.a.cue2", APP, "X") && ans.asked.size() == 1,
            "setup: a DJ key takes X from Play (reassigned)");
        // Nothing is missing except Play's X, held by a kept binding, so Restore asks nothing and
        // explains through the notice.
        onEdt(() -> { pane.restoreDefaults(); return null; });
        check(ans.asked.size() == 1
                && onEdt(pane::notice).contains("1 shipped binding is off"),
            "with nothing else to restore, Restore asks nothing and says why Play is still off (\""
                + onEdt(pane::notice) + "\")");
        // Removes Next's key again, so Restore has one shipped binding to put back and does ask.
        removeVia(pane, "karaoke.next", APP);
        onEdt(() -> { pane.restoreDefaults(); return null; });
        // The second question mentions the shipped binding that stays off.
        check(ans.asked.size() == 2 && ans.asked.get(1).contains("1 shipped binding stays off"),
            "Restore says when a kept binding holds a shipped key (\""
                + ans.asked.get(1).replace('\n', ' ') + "\")");
        // The DJ binding keeps X and Play stays without it.
        check(onEdt(() -> has(pane.working(), "dj.a.cue2", "X", APP)
                && !has(pane.working(), "karaoke.play", "X", APP)),
            "and leaves that DJ key alone: the button restores, it doesn't take a KJ's key away");
        // Once the DJ key is removed, Play's X returns.
        removeVia(pane, "dj.a.cue2", APP);
        check(onEdt(() -> has(pane.working(), "karaoke.play", "X", APP)),
            "removing the DJ key brings Play's X back");

        // ---- the master switch, saved through the reflective hook --------

        onEdt(() -> { pane.masterSwitch().doClick();
            pane.getClass().getMethod("savePreferences").invoke(pane); return null; });
        // A switch differing from its shipped value is persisted as enabled=false.
        check(readStore().contains("\nenabled=false"),
            "master switch off, saved through ConfigPane's reflective hook: persisted, because it differs from the shipped value");
        // With the switch off no app key is live, while the bindings themselves are kept.
        check(svc.appBinding(ks("X")) == null && !svc.keymap().bindings().isEmpty(),
            "and no app hotkey is live, while every binding is kept");
        // Clicking again turns it back on, and this save uses the direct call.
        onEdt(() -> { pane.masterSwitch().doClick(); pane.savePreferences(); return null; });
        // The shipped value is not written, so the line disappears.
        check(!readStore().contains("enabled="),
            "back on: the line is gone (the shipped value is not written)");
        check(svc.appBinding(ks("X")) != null, "and X is live again");

        // ---- filter matches name, category and mode --------------------

        int hotCues = 0;
        for (HotkeyAction a : reg.all()) {
            if (a.displayName().toLowerCase().contains("hot cue")) hotCues++;
        }
        final int hc = hotCues;
        // With All selected, the filter matches on the action name.
        check(onEdt(() -> { pane.modeFilter().setSelectedIndex(1); pane.filterField().setText("hot cue"); return pane.table().getRowCount(); }) == hc,
            "filter on the action name, across the whole catalog (" + hc + ")");
        // The filter also matches on category text.
        int deckA = onEdt(() -> { pane.filterField().setText("dj deck a"); return pane.table().getRowCount(); });
        check(deckA > 10,
            "filter on the category (" + deckA + ")");
        // The same text matched under All, then under This mode.
        int djUnderAll = onEdt(() -> { pane.filterField().setText("dj"); return pane.table().getRowCount(); });
        int djUnderKaraoke = onEdt(() -> { pane.modeFilter().setSelectedIndex(0); return pane.table().getRowCount(); });
        // In a karaoke run no row matching dj is shown under This mode.
        check(djUnderAll >= da - (all - ka) && djUnderKaraoke == 0,
            "filter on the mode (" + djUnderAll + " under All, " + djUnderKaraoke + " under This mode)");
        // Leaves the filter empty and on This mode for the next steps.
        onEdt(() -> { pane.filterField().setText(""); pane.modeFilter().setSelectedIndex(0); return null; });

        // ---- unresolved ids: shown, kept, and editable -----------------

        String plugin = "# hand-written\nversion=2"
            + "\nbinding.0.action=plugin.example.doThing\nbinding.0.key=ctrl alt 9\nbinding.0.scope=APP\n";
        Files.write(store.toPath(), plugin.getBytes(StandardCharsets.UTF_8));
        // The service takes the loaded keymap, and a new pane is opened over it.
        svc.setKeymap(BindingStore.load().keymap());
        HotkeysConfigPane pane2 = onEdt(() -> new HotkeysConfigPane(svc, ans));
        // The unresolved binding gets a row of its own, one more than the catalog.
        check(onEdt(() -> pane2.rows().size()) == all + 1, "opening: the unresolved binding has its own row");
        // The action cell shows (action not found) followed by the raw id.
        check("(action not found) plugin.example.doThing".equals(
                onEdt(() -> pane2.cellForTest("plugin.example.doThing", COL_ACTION)))
            && shown("ctrl alt 9").equals(onEdt(() -> pane2.cellForTest("plugin.example.doThing", COL_APP))),
            "rendered as (action not found) with the raw id, and its key");
        // The unresolved row is visible under This mode too, since pick finds it.
        check(onEdt(() -> pane2.table().getRowCount() > 0 && pane2.pick("plugin.example.doThing", APP)),
            "it is shown under This mode too");

        // An unrelated edit and save must not drop the unresolved binding.
        setVia(pane2, "karaoke.stop", APP, "F9");
        save(pane2);
        loaded = BindingStore.load().keymap();
        check(has(loaded, "plugin.example.doThing", "ctrl alt 9", APP) && has(loaded, "karaoke.stop", "F9", APP),
            "after an unrelated Set and close: the unresolved binding is still in the store");

        // The unresolved row accepts a new key like any other.
        check(setVia(pane2, "plugin.example.doThing", APP, "ctrl alt 8"), "and editable: Set on its row");
        save(pane2);
        check(has(BindingStore.load().keymap(), "plugin.example.doThing", "ctrl alt 8", APP),
            "moved to Ctrl+Alt+8, id kept");

        // ---- media key names -------------------------------------------
        // 0xA6..0xB7 have no AWT key name, so the media names there can't
        // mislabel an AWT key.
        boolean unassigned = true;
        // Each code in the range must render as an unknown key in AWT; &= keeps the result false
        // once any code has a name.
        for (int c = 0xA6; c <= 0xB7; c++) {
            unassigned &= KeyEvent.getKeyText(c).startsWith("Unknown");
        }
        check(unassigned, "0xA6..0xB7 are unassigned in AWT, so the media names can't mislabel an AWT key");

        // The renderer's media key names, checked as bare and with Ctrl.
        check(HotkeyText.render(KeyStroke.getKeyStroke(179, 0)).equals("Play/Pause")
                && HotkeyText.render(KeyStroke.getKeyStroke(175, InputEvent.CTRL_DOWN_MASK)).equals("Ctrl + Volume Up"),
            "friendly names for the media keys");

        // The panel section's file is deleted and the service reset to defaults before the capture
        // section borrows it.
        store.delete();
        svc.setKeymap(Keymap.defaults());
        runCapture(svc, ans);
    }

    /**
     * The capture field inside a real dialog: it takes every key, including
     * ones bound as hotkeys and ones the dialog itself binds.
     */
    static void runCapture(HotkeyService svc, Answers ans) throws Exception {
        // Puts the panel inside a real dialog with a default button and its own Escape binding,
        // and checks that the capture field takes every key while a separate installed dispatcher
        // declines to fire anything.
        section("(d) capture widget, Delete and Ctrl+A, and the dialog guard during capture");

        // A second service with hotkeys on V and Ctrl+P; its dispatcher is what must stay silent
        // while the dialog has focus.
        ActionRegistry reg = new ActionRegistry();
        Counter v = new Counter();
        Counter prefs = new Counter();
        // Stop is available in both modes here, so the run mode cannot be what blocks it.
        reg.register(new HotkeyAction("karaoke.stop", "Karaoke", "Stop", HotkeyAction.BOTH, false, () -> v.n++));
        reg.register(new HotkeyAction("ui.preferences", "Application", "Preferences", HotkeyAction.BOTH, false,
            () -> prefs.n++));
        Keymap km = new Keymap();
        km.add(Binding.of("karaoke.stop", "V", Binding.Scope.APP), false);
        km.add(Binding.of("ui.preferences", "ctrl P", Binding.Scope.APP), false);
        // Its keymap holds only the two bindings above.
        HotkeyService guard = HotkeyService.forTest(reg, km, () -> RunMode.KARAOKE, s -> { });
        AppScopedHotkeys disp = guard.dispatcherForTest();

        // These count the dialog's default button and its Escape binding, either of which a leaked
        // key would trigger.
        Counter enter = new Counter();
        Counter esc = new Counter();
        Object[] w = new Object[4];
        // Dialog, pane and owner frame are built on the EDT and handed back through w.
        SwingUtilities.invokeAndWait(() -> {
            JFrame owner = new JFrame("QUP hotkeyTest owner");
            // Non-modal and always on top, owned by a frame that is disposed with it.
            JDialog d1 = new JDialog(owner, "QUP hotkeyTest Preferences", false);
            d1.setAlwaysOnTop(true);
            // The pane is built from the panel section's service, not from guard.
            HotkeysConfigPane p1 = new HotkeysConfigPane(svc, ans);
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> enter.n++);
            // Enter would press OK in this dialog unless the capture field consumes it.
            d1.getRootPane().setDefaultButton(ok);
            // Escape would reach this binding unless the capture field consumes it.
            d1.getRootPane().registerKeyboardAction(e -> esc.n++, KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
            d1.getContentPane().add(new JScrollPane(p1));
            d1.getContentPane().add(ok, BorderLayout.SOUTH);
            d1.setSize(1000, 800);
            d1.setLocationRelativeTo(null);
            d1.setVisible(true);
            w[0] = d1; w[1] = p1; w[2] = owner;
        });
        // The dialog, the pane and its capture field, read back on this thread.
        JDialog d = (JDialog) w[0];
        HotkeysConfigPane p = (HotkeysConfigPane) w[1];
        HotkeyCaptureField field = p.keyField();

        // The guard's dispatcher is installed for the section and removed in the finally.
        disp.install();
        try {
            // A known starting key, so the display after released modifiers can be checked.
            onEdt(() -> { field.setKey(ks("F5")); return null; });
            // No check below means anything unless the field owns focus.
            if (!focus(d, field)) {
                skip("(d) capture widget: the test dialog never received keyboard focus -- nothing below could have run");
                return;
            }
            // decide() is asked directly, with a null source, to confirm the focused dialog is
            // what the dispatcher sees.
            check(disp.decide(null, KeyEvent.VK_V, 0).kind() == AppScopedHotkeys.Kind.DIALOG,
                "control: with the dialog focused, the dispatcher's decision for V is DIALOG");

            // Clipboard text that would appear in the field if Ctrl+V pasted.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("PASTED"), null);

            // Held modifiers render live, and clear as they are released.
            long t = System.currentTimeMillis();
            // Ctrl pressed: the event carries its own modifier.
            post(new KeyEvent(field, KeyEvent.KEY_PRESSED, t, InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            // Shift pressed while Ctrl is down, with both modifier bits.
            post(new KeyEvent(field, KeyEvent.KEY_PRESSED, t, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK,
                KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
            flush();
            String held = onEdt(field::getText);
            // Held modifiers show with a trailing ellipsis.
            check(held.equals("Ctrl + Shift + \u2026"), "modifiers render while held (\"" + held + "\")");
            // Shift released with Ctrl still held; the display drops Shift.
            post(new KeyEvent(field, KeyEvent.KEY_RELEASED, t, InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
            flush();
            String oneUp = onEdt(field::getText);
            check(oneUp.equals("Ctrl + \u2026"), "Shift up: it clears from the display (\"" + oneUp + "\")");
            // Ctrl released with no modifiers left; the display shows the stored key again.
            post(new KeyEvent(field, KeyEvent.KEY_RELEASED, t, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            flush();
            String allUp = onEdt(field::getText);
            check(allUp.equals("F5"), "all up: the held key shows again (\"" + allUp + "\")");

            // Parsed modifiers in any order; the captured key and its text must be canonical.
            type(field, "alt shift ctrl K");
            String canon = onEdt(field::getText);
            check(ks("ctrl shift alt K").equals(onEdt(field::getKey)) && canon.equals(shown("ctrl shift alt K")),
                "Alt+Shift+Ctrl+K captures and shows as Ctrl + Shift + Alt + K (\"" + canon + "\")");

            // A bare letter is captured and its typed character does not land in the field.
            type(field, "V");
            check(onEdt(field::getText).equals("V") && ks("V").equals(onEdt(field::getKey)),
                "V captures V, and no 'v' is typed into the field");
            // No paste happens, so PASTED never appears.
            type(field, "ctrl V");
            check(onEdt(field::getText).equals("Ctrl + V"),
                "Ctrl+V captures, nothing is pasted (\"" + onEdt(field::getText) + "\")");
            // Neither hotkey ran during capture.
            check(v.n == 0 && prefs.n == 0, "V and Ctrl+V during capture ran no hotkey");

            // Ctrl+P is a bound hotkey; the dispatcher records dialog and the field captures the
            // key.
            type(field, "ctrl P");
            check(prefs.n == 0 && disp.lastDecision.equals("dialog") && ks("ctrl P").equals(onEdt(field::getKey)),
                "Ctrl+P (bound to Preferences) captured, and the dispatcher's step 0 declined it ("
                    + disp.lastDecision + ")");

            // Enter is captured and OK does not fire.
            type(field, "ENTER");
            check(enter.n == 0 && ks("ENTER").equals(onEdt(field::getKey)),
                "Enter captures, and the dialog's default button did not fire");

            // Escape cancels the capture in progress.
            onEdt(() -> { field.setKey(ks("F5")); return null; });
            // Focus goes to the table and back, so the field receives focus afresh before the next
            // capture.
            focus(d, p.table());
            focus(d, field);
            // G is captured first, so Escape has a capture in progress to cancel.
            type(field, "G");
            check(ks("G").equals(onEdt(field::getKey)), "setup: G captured");
            // Escape restores F5, and the dialog's Escape action is not run.
            type(field, "ESCAPE");
            check(ks("F5").equals(onEdt(field::getKey)) && onEdt(field::getText).equals("F5") && esc.n == 0,
                "Escape cancels: back to F5, not captured, and the dialog's own Escape binding did not fire");

            // Ctrl+A and Delete in the panel's table.
            onEdt(() -> { p.modeFilter().setSelectedIndex(1); return null; });
            if (!focus(d, p.table())) {
                skip("(d) Ctrl+A / Delete: the table never took focus");
                return;
            }
            // Ctrl+A must reach the panel's table and select every row.
            type(p.table(), "ctrl A");
            check(onEdt(() -> p.table().getSelectedRowCount() == p.table().getRowCount()
                    && p.table().getRowCount() > 0),
                "Ctrl+A in the table selects every row");
            // Picks Play's in-app row before Delete.
            onEdt(() -> p.pick("karaoke.play", Binding.Scope.APP));
            // The panel's Delete removes the key of the selected action.
            type(p.table(), "DELETE");
            // Column 3 is the in-app key cell; a removed default shows as deleted (X).
            check(onEdt(() -> !has(p.working(), "karaoke.play", "X", Binding.Scope.APP)
                    && "deleted (X)".equals(p.cellForTest("karaoke.play", 3))),
                "Delete removes the selected action's key (a default: now shown deleted (X))");
            // No hotkey ran anywhere in this section.
            check(v.n == 0 && prefs.n == 0, "and nothing in this section fired a hotkey");
        } finally {
            // Uninstalled even when a check threw.
            disp.uninstall();
            // The dialog and its owner frame are disposed on the EDT.
            SwingUtilities.invokeAndWait(() -> {
                d.dispose();
                ((JFrame) w[2]).dispose();
            });
        }
    }

    /**
     * Moves the keyboard focus to a component, and confirms it arrived. If
     * the window manager declines, a real click on the frame's title bar is
     * tried once before giving up.
     */
    static boolean focus(Window frame, Component c) throws Exception {
        // Up to three attempts, each raising the window, asking for focus and waiting 1.5 s for
        // confirmation.
        for (int attempt = 0; attempt < 3; attempt++) {
            SwingUtilities.invokeAndWait(() -> {
                frame.toFront();
                c.requestFocus();
            });
            // Returns as soon as the component really is the focus owner.
            if (waitFocus(c, 1500)) return true;
            // Only after the second failed attempt, so the third attempt follows a real click on
            // the title bar.
            if (attempt == 1) {
                // A point 12 pixels below the window's top edge, halfway across, read on the EDT.
                Point pt = onEdt(() -> {
                    Point p = frame.getLocationOnScreen();
                    return new Point(p.x + frame.getWidth() / 2, p.y + 12);
                });
                // Robot moves and clicks the real pointer; this helper is reached only after the
                // headless checks.
                Robot robot = new Robot();
                robot.mouseMove(pt.x, pt.y);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                // Waits until the click's events have been processed before the next attempt.
                robot.waitForIdle();
            }
        }
        // False after three attempts; callers then skip or fail their checks.
        return false;
    }

    /** Waits for the component to be the focus owner, not merely to have been asked for it. */
    static boolean waitFocus(Component c, long ms) throws Exception {
        // Polls every 25 ms until the deadline.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Reads the focus owner on the EDT and compares by identity.
            if (onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == c)) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Presses and releases a key on a component, posting real {@link KeyEvent}s
     * to the event queue so {@link KeyboardFocusManager} is what routes them.
     *
     * <p>A chord with Ctrl or Alt posts no typed event, as a real keyboard
     * delivers none.</p>
     */
    static void type(Component c, String key) throws Exception {
        // A press followed by its release; each half ends with a flush.
        press(c, key);
        release(c, key);
    }

    /**
     * Posts the press, and then a typed event when the key produces a character.
     */
    static void press(Component c, String key) throws Exception {
        // The spec is parsed by ks, so a typo fails loudly.
        KeyStroke k = ks(key);
        post(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            k.getModifiers(), k.getKeyCode(), charOf(k), KeyEvent.KEY_LOCATION_STANDARD));
        // The press and the typed event carry the same character. Example: V gives 'v', Shift+V
        // gives 'V', Ctrl+V gives a press only, and LEFT gives CHAR_UNDEFINED and so no typed
        // event.
        char ch = charOf(k);
        // A Ctrl or Alt chord is a command, not a character; everything else types.
        boolean typesChar = ch != KeyEvent.CHAR_UNDEFINED
            && (k.getModifiers() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0;
        if (typesChar) {
            post(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                k.getModifiers(), KeyEvent.VK_UNDEFINED, ch, KeyEvent.KEY_LOCATION_UNKNOWN));
        }
        // Drains the EDT so the dispatcher has decided before the caller looks.
        flush();
    }

    /**
     * Posts the release only; no typed event follows a release.
     */
    static void release(Component c, String key) throws Exception {
        KeyStroke k = ks(key);
        post(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
            k.getModifiers(), k.getKeyCode(), charOf(k), KeyEvent.KEY_LOCATION_STANDARD));
        // Drained like a press, so each release is handled before the next event.
        flush();
    }

    /**
     * Types a character with Ctrl+Alt held, with or without the AltGr bit. On
     * Windows an AltGr press arrives as Ctrl+Alt plus the AltGr bit.
     */
    static void altGr(Component c, int keyCode, char ch, boolean withAltGraphBit)
            throws Exception {
        // The press and release carry Ctrl and Alt, plus the AltGr bit when asked.
        int mods = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK
            | (withAltGraphBit ? InputEvent.ALT_GRAPH_DOWN_MASK : 0);
        // One timestamp for press, typed and release.
        long t = System.currentTimeMillis();
        post(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, keyCode, ch, KeyEvent.KEY_LOCATION_STANDARD));
        // The typed event carries only the AltGr bit, or no modifier at all.
        int typedMods = withAltGraphBit ? InputEvent.ALT_GRAPH_DOWN_MASK : 0;
        post(new KeyEvent(c, KeyEvent.KEY_TYPED, t, typedMods,
            KeyEvent.VK_UNDEFINED, ch, KeyEvent.KEY_LOCATION_UNKNOWN));
        // The release follows the typed event, as on a real keyboard.
        post(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, mods, keyCode, ch, KeyEvent.KEY_LOCATION_STANDARD));
        // Drained so the dispatcher's decision is recorded before the check.
        flush();
    }

    /** The character a typed event carries for the keys these tests use. */
    static char charOf(KeyStroke k) {
        // Only letters and digits yield a character; every other key code is CHAR_UNDEFINED.
        int code = k.getKeyCode();
        // Letters map to lower case, and to upper case when Shift is held. Example: VK_K with
        // Shift gives 'K'.
        if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
            boolean shift = (k.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0;
            char base = (char) ('a' + (code - KeyEvent.VK_A));
            return shift ? Character.toUpperCase(base) : base;
        }
        // VK_0 through VK_9 share their values with the characters '0' through '9', so the code
        // itself is the character.
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) return (char) code;
        return KeyEvent.CHAR_UNDEFINED;
    }

    static void post(AWTEvent e) {
        // The event goes onto the system queue instead of being dispatched directly, so the focus
        // manager routes it.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    /** Drains the EDT, so everything posted above has been routed by the time we look. */
    static void flush() throws Exception {
        // Each empty task waits until everything queued before it has run; the further rounds
        // cover events queued while those were being dispatched.
        for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Runs the callable on the EDT and returns its value to the calling thread; it must not be
     * called from the EDT, where invokeAndWait refuses to run.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        // Result and exception cross from the EDT through one-element arrays.
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            // Checked and runtime exceptions are caught on the EDT and rethrown below on the
            // caller's thread.
            try { out[0] = c.call(); } catch (Exception e) { err[0] = e; }
        });
        // The exception is rethrown as it was, not wrapped.
        if (err[0] != null) throw err[0];
        // The unchecked cast trusts the caller's type argument.
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /**
     * The display string for a key spec, built with this platform's modifier
     * names, so expected values match the renderer on any platform.
     */
    static String shown(String spec) {
        // Builds the expected display text in the renderer's order. Example: ctrl alt K gives Ctrl
        // + Alt + K off macOS and Ctrl + Option + K on macOS.
        KeyStroke k = ks(spec);
        // The same os.name test the renderer's expectations use in runStore.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        boolean mac = osName.startsWith("mac") || osName.startsWith("darwin");
        int m = k.getModifiers();
        StringBuilder sb = new StringBuilder();
        if ((m & InputEvent.META_DOWN_MASK) != 0) sb.append(mac ? "Cmd + " : "Win + ");
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0) sb.append("Ctrl + ");
        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0) sb.append("Shift + ");
        if ((m & InputEvent.ALT_DOWN_MASK) != 0) sb.append(mac ? "Option + " : "Alt + ");
        // The key name comes from KeyEvent.getKeyText, so it is the platform's own name for the
        // key.
        return sb.append(KeyEvent.getKeyText(k.getKeyCode())).toString();
    }

    static KeyStroke ks(String s) {
        // getKeyStroke(String) returns null for a spec it cannot parse.
        KeyStroke k = KeyStroke.getKeyStroke(s);
        // Throwing makes a mistyped spec fail at once, not later as a confusing check result.
        if (k == null) throw new IllegalArgumentException("test key does not parse: " + s);
        return k;
    }

    /**
     * Returns the index of the first row with this key in this scope, or -1.
     */
    static int indexOf(Keymap m, String key, Binding.Scope scope) {
        KeyStroke k = ks(key);
        // Compared as parsed KeyStrokes, not as spec text.
        for (int i = 0; i < m.bindings().size(); i++) {
            if (m.bindings().get(i).scope() == scope
                    && k.equals(m.bindings().get(i).key())) return i;
        }
        return -1;
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file, so the recursion stops there.
        File[] kids = f.listFiles();
        if (kids != null) for (File c : kids) deleteTree(c);
        // Delete failures are ignored, so cleanup never fails the run.
        f.delete();
    }

    /**
     * A blank line and a heading, so each section stands apart in the output.
     */
    static void section(String name) {
        System.out.println();
        System.out.println("-- " + name + " --");
    }

    /**
     * Each check counts once and prints PASS or FAIL with its description.
     */
    static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    /**
     * Recorded for the final report and printed at once.
     */
    static void skip(String why) {
        skipped.add(why);
        System.out.println("  SKIP  " + why);
    }

    // ------------------------------------------------------------------
    // (e) the global-hotkey seam
    // ------------------------------------------------------------------

    /**
     * A provider with no native code, so this section runs on every platform
     * and shows exactly what crossed the interface: ids and keystrokes in, ids out.
     */
    static final class FakeProvider implements GlobalHotkeyProvider {
        /**
         * The provider's name, used as the prefix of its log lines.
         */
        final String name;
        /**
         * Shared between providers, so the order of events across them can be checked.
         */
        final List<String> log;
        /**
         * Id → keystroke for the keys this provider currently holds; insertion order is kept.
         */
        final Map<Integer, KeyStroke> held = new LinkedHashMap<>();
        /**
         * Per-key result overrides; a key not in this map is registered.
         */
        final Map<KeyStroke, Result> answers = new HashMap<>();
        /**
         * The callback the service supplied; fire passes ids into it.
         */
        IntConsumer listener;
        String reason;           // non-null = unsupported
        /**
         * Call counts, checked after install, swap and shutdown.
         */
        int starts, shutdowns, registers;

        FakeProvider(String name, List<String> log) { this.name = name; this.log = log; }

        @Override public String name() { return name; }
        @Override public String unavailableReason() { return reason; }
        @Override public void setListener(IntConsumer l) { listener = l; }
        @Override public void start() { starts++; log.add(name + ":start"); }
        /**
         * A key is held only when the result is Registered, so a TAKEN answer leaves it out of
         * held.
         */
        @Override public synchronized Result register(int id, KeyStroke key) {
            registers++;
            log.add(name + ":register:" + id);
            Result r = answers.getOrDefault(key, REGISTERED);
            if (r instanceof Result.Registered) held.put(id, key);
            return r;
        }
        /**
         * Always logged, even for an id that is not held.
         */
        @Override public synchronized void unregister(int id) {
            log.add(name + ":unregister:" + id);
            held.remove(id);
        }
        /**
         * Releases every held key at once.
         */
        @Override public synchronized void shutdown() {
            shutdowns++;
            log.add(name + ":shutdown");
            held.clear();
        }
        /** The id a keystroke is held under, or null. */
        synchronized Integer idOf(KeyStroke ks) {
            for (Map.Entry<Integer, KeyStroke> e : held.entrySet()) {
                if (e.getValue().equals(ks)) return e.getKey();
            }
            return null;
        }
        /** Fires an id from a thread that is not the EDT. */
        void fire(int id) throws Exception {
            Thread t = new Thread(() -> listener.accept(id), "fake-pump");
            t.start();
            t.join();
        }
    }

    /**
     * Drives the global-hotkey path with fake providers: install, registration, firing, mode
     * gating, modal dialogs, failures, panel markers, pause while the panel shows, media keys,
     * switches, provider swaps, unsupported providers and shutdown.
     */
    static void runGlobal() throws Exception {
        section("(e) global hotkeys: the provider SPI driven end to end by a fake provider, no native code");
        // Reservations would change which keys are offered.
        KeyRules.clearReservationsForTest();

        // A short name for the scope.
        final Binding.Scope GLOBAL = Binding.Scope.GLOBAL;

        // One counting action for each karaoke id the defaults bind globally, plus the BOTH-mode
        // library action.
        ActionRegistry reg = new ActionRegistry();
        Map<String, Counter> ran = new HashMap<>();
        for (String id : new String[] {
            "karaoke.play", "karaoke.pause", "karaoke.playpause", "karaoke.stop",
            "karaoke.next", "karaoke.restart", "karaoke.volume.up", "karaoke.volume.down",
            "karaoke.seek.fwd5", "karaoke.seek.back5"
        }) {
            Counter c = new Counter();
            ran.put(id, c);
            reg.register(new HotkeyAction(id, "Karaoke", id, HotkeyAction.KARAOKE, false, () -> c.n++));
        }
        Counter jump = new Counter();
        ran.put("library.jumpToFile", jump);
        reg.register(new HotkeyAction("library.jumpToFile", "Library", "Jump to file", HotkeyAction.BOTH, false, () -> jump.n++));

        // The service reads the mode through this reference on each fire, so the test can switch
        // modes between fires.
        AtomicReference<RunMode> mode = new AtomicReference<>(RunMode.KARAOKE);
        // Synchronized because messages arrive from the EDT.
        List<String> said = Collections.synchronizedList(new ArrayList<>());
        // Built over the defaults, whose global switch is off.
        HotkeyService svc = HotkeyService.forTest(reg, Keymap.defaults(), mode::get, said::add);
        // The GlobalHotkeys the service owns.
        GlobalHotkeys g = svc.globals();

        // The number of shipped GLOBAL defaults, the expected held count once globals are on.
        final int globalsShipped = (int) Keymap.defaults().bindings().stream()
            .filter(b -> b.scope() == GLOBAL).count();

        // ---- install ------------------------------------------------------
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // Installed while the switch is still off.
        FakeProvider a = new FakeProvider("fake-A", log);
        g.install(a);
        // Install starts the provider, hands it a listener and makes it current.
        check(a.starts == 1 && a.listener != null && g.provider() == a,
            "install: the provider is started with a listener and fills the slot");
        // With the switch off nothing is registered.
        check(a.held.isEmpty() && a.registers == 0,
            "globalEnabled ships false: nothing is registered");
        // A supported provider leaves no unavailable reason.
        check(svc.globalUnavailableReason() == null,
            "a supported provider leaves no unavailable reason");

        // ---- turning the flag on registers every shipped GLOBAL binding ----
        Keymap on = Keymap.defaults();
        on.setGlobalEnabled(true);
        svc.setKeymap(on);
        // The provider holds one key per shipped GLOBAL binding.
        check(a.held.size() == globalsShipped,
            "globalEnabled on: the provider holds every shipped GLOBAL binding ("
                + a.held.size() + "/" + globalsShipped + ")");
        // The id assigned to Ctrl+Alt+Insert, used for fires below.
        Integer insert = a.idOf(ks("ctrl alt INSERT"));
        // The ids are distinct, one per key.
        check(insert != null && new HashSet<>(a.held.keySet()).size() == globalsShipped,
            "each key under its own id, and only ids and keystrokes crossed the interface");

        // ---- register -> fire -> handler ----------------------------------
        a.fire(insert);
        flush();
        check(ran.get("karaoke.play").n == 1,
            "firing the id for Ctrl+Alt+Insert runs Karaoke: Play on the EDT");
        // The per-binding outcome is Registered.
        check(g.outcome(Binding.of("karaoke.play", "ctrl alt INSERT", GLOBAL))
                instanceof GlobalHotkeyProvider.Result.Registered,
            "and its outcome is Registered");

        // ---- mode gating: the KJ is told once ------------------------------
        mode.set(RunMode.DJ);
        a.fire(insert);
        flush();
        a.fire(insert);
        flush();
        check(ran.get("karaoke.play").n == 1 && said.size() == 1
                && said.get(0).contains("karaoke mode only"),
            "in DJ mode the karaoke action doesn't run, and the KJ is told once ("
                + said + ")");
        // Ctrl+Alt+J runs the BOTH-mode library action in DJ mode.
        a.fire(a.idOf(ks("ctrl alt J")));
        flush();
        check(jump.n == 1, "a BOTH-mode action fires in DJ mode");
        // Back to karaoke for the rest.
        mode.set(RunMode.KARAOKE);

        // ---- a global key fires under a modal dialog ------------------------
        if (GraphicsEnvironment.isHeadless()) {
            skip("(e) global fires under a modal dialog: headless JVM, no dialog can show");
        } else {
            final JDialog[] d = new JDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                // An ownerless application-modal dialog.
                d[0] = new JDialog((Frame) null, "modal", true);
                d[0].setSize(200, 100);
            });
            // Showing a modal blocks, so it goes on the EDT and we wait for it.
            SwingUtilities.invokeLater(() -> d[0].setVisible(true));
            // Polls every 20 ms for up to three seconds until the dialog is showing.
            long until = System.currentTimeMillis() + 3000;
            while (!onEdt(() -> d[0].isShowing()) && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            boolean up = onEdt(() -> d[0].isShowing());
            // Fired while the modal is up; the count goes from 1 to 2.
            a.fire(insert);
            flush();
            int after = ran.get("karaoke.play").n;
            // Hidden and disposed on the EDT before the check.
            SwingUtilities.invokeAndWait(() -> { d[0].setVisible(false); d[0].dispose(); });
            check(up && after == 2,
                "a global key fires while a MODAL dialog is up (no dialog guard, by design)");
        }

        // ---- partial registration failure -----------------------------------
        Counter listened = new Counter();
        g.addListener(() -> listened.n++);
        // Ctrl+Alt+Home will now be refused as taken by another program.
        a.answers.put(ks("ctrl alt HOME"), GlobalHotkeyProvider.TAKEN);
        // The log size before the sync, so exactly one new line can be expected.
        int logBefore = g.failureLog().size();
        // A sync pass re-offers the keys, and the refusal is recorded.
        g.sync();
        Binding pauseG = Binding.of("karaoke.pause", "ctrl alt HOME", GLOBAL);
        // One failure, recorded against that binding, while the other keys are held: shipped - 1.
        check(g.outcome(pauseG) instanceof GlobalHotkeyProvider.Result.TakenByAnotherApp
                && g.failures() == 1
                && a.held.size() == globalsShipped - 1,
            "TakenByAnotherApp is recorded against that binding; the rest are held");
        // The newest failure line, or empty when none was added.
        String logged = g.failureLog().size() > logBefore
            ? g.failureLog().get(g.failureLog().size() - 1) : "";
        check(logged.contains(shown("ctrl alt HOME"))
                && logged.contains("Karaoke: karaoke.pause")
                && logged.contains("another program"),
            "the failure is logged naming BOTH the key and the action (\"" + logged + "\")");
        // Listeners are told at least once.
        check(listened.n >= 1, "and status listeners (the leaf badge) are told");
        // A second sync with the same refusal adds no new log line.
        g.sync();
        check(g.failureLog().size() == logBefore + 1,
            "the same failure is not logged again on every pass");

        // ---- the Hotkeys panel: failed rows carry a persistent marker -------
        if (!GraphicsEnvironment.isHeadless()) {
            HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc, new Answers()));
            // Column 5 is Status and column 4 is the global key cell.
            String status = onEdt(() -> pane.cellForTest("karaoke.pause", 5));
            String tip = onEdt(() -> pane.tooltipForTest("karaoke.pause", 4));
            Color fg = onEdt(() -> pane.foregroundForTest("karaoke.pause", 4));
            check(status.contains("global key not registered"),
                "the row carries a persistent marker (\"" + status + "\")");
            check(tip != null && tip.contains(shown("ctrl alt HOME"))
                    && tip.contains("Karaoke: karaoke.pause"),
                "its tooltip names the key and the action (\"" + tip + "\")");
            // A red component above 160 and green below 64 identifies red text.
            check(fg.getRed() > 160 && fg.getGreen() < 64,
                "and the Global key cell is red (" + fg + ")");
            // A successfully registered row carries no global marker.
            check(!onEdt(() -> pane.cellForTest("karaoke.play", 5)).contains("global"),
                "a registered global key needs no marker");
            // The provider text names the installed provider.
            check(onEdt(pane::providerText).contains("fake-A"),
                "the panel names the live provider (\"" + onEdt(pane::providerText) + "\")");
            check(onEdt(() -> pane.globalBox().isEnabled()),
                "with a supported provider the global checkbox is enabled");

            // While the panel is showing, global keys are released so a bound
            // combo can be captured.
            final JDialog[] host = new JDialog[1];
            // The pane is shown inside a dialog so its showing state is what pauses globals.
            SwingUtilities.invokeAndWait(() -> {
                host[0] = new JDialog((Frame) null, "prefs", false);
                host[0].getContentPane().add(pane);
                host[0].setSize(900, 700);
                host[0].setVisible(true);
            });
            flush();
            // While shown, every key is released and paused() reports true.
            check(a.held.isEmpty() && g.paused(),
                "Hotkeys panel open: every global key is released, so a bound combo can be captured");
            // The failure marker stays while keys are released.
            check(onEdt(() -> pane.cellForTest("karaoke.pause", 5))
                    .contains("global key not registered"),
                "the failure marker stays while the keys are released");
            // Hiding the dialog re-registers: shipped - 1, since Home is still refused.
            SwingUtilities.invokeAndWait(() -> host[0].setVisible(false));
            flush();
            check(a.held.size() == globalsShipped - 1 && !g.paused(),
                "Preferences closed: the keys are registered again (" + a.held.size() + ")");
            // Disposed after the check.
            SwingUtilities.invokeAndWait(() -> host[0].dispose());
        } else {
            skip("(e) panel markers and pause-while-open: headless JVM");
        }

        // ---- media keys ------------------------------------------------------
        a.answers.clear();
        g.sync();
        // A copy of the live keymap with media keys on; setKeymap applies it.
        on = svc.keymap().copy();
        on.setMediaKeys(true);
        svc.setKeymap(on);
        // The id of the Play/Pause media key (code 179, as the renderer check named it).
        Integer playPause = a.idOf(KeyStroke.getKeyStroke(179, 0));
        // Four media keys are added on top of the shipped globals.
        check(a.held.size() == globalsShipped + 4 && playPause != null,
            "media keys on: Play/Pause, Stop, Next, Previous are registered too ("
                + a.held.size() + ")");
        // Its fire runs the play/pause action.
        a.fire(playPause);
        flush();
        check(ran.get("karaoke.playpause").n == 1,
            "the Play/Pause media key runs Karaoke: Play / Pause");
        // The media outcome is tracked by key code.
        check(g.mediaOutcome(179) instanceof GlobalHotkeyProvider.Result.Registered,
            "and its outcome is recorded");
        // Turning media keys off releases just those four.
        on = svc.keymap().copy();
        on.setMediaKeys(false);
        svc.setKeymap(on);
        check(a.held.size() == globalsShipped, "media keys off: released");

        // ---- the master switch turns globals off too ------------------------
        on = svc.keymap().copy();
        on.setEnabled(false);
        svc.setKeymap(on);
        check(a.held.isEmpty(), "master switch off: no global key held");
        // Master back on but the global switch off: nothing held and no stale outcome left.
        on = svc.keymap().copy();
        on.setEnabled(true);
        on.setGlobalEnabled(false);
        svc.setKeymap(on);
        check(a.held.isEmpty() && g.outcome(pauseG) == null,
            "global switch off: nothing held, no stale outcomes");
        // The global switch back on, so the following steps have registrations to release and
        // swap.
        on = svc.keymap().copy();
        on.setGlobalEnabled(true);   // back on for the provider swap below
        svc.setKeymap(on);

        // ---- an id arriving after release does nothing ----------------------
        int stale = a.idOf(ks("ctrl alt END"));
        // Pausing releases the keys, so this id is stale.
        g.setPaused(true);
        // A late fire of the released id.
        a.fire(stale);
        flush();
        // Stop never ran.
        check(ran.get("karaoke.stop").n == 0,
            "an id fired after it was released runs nothing");
        // Unpaused, which registers the keys again.
        g.setPaused(false);

        // ---- changing provider: old released and shut down, then new started --
        log.clear();
        FakeProvider b = new FakeProvider("fake-B", log);
        // Installing B replaces A.
        g.install(b);
        // The index of B's first entry and of A's last entry in the shared log.
        int firstB = -1, lastA = -1;
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).startsWith("fake-B:") && firstB < 0) firstB = i;
            if (log.get(i).startsWith("fake-A:")) lastA = i;
        }
        // Counts A's unregister lines.
        int unregs = 0;
        for (String e : log) if (e.startsWith("fake-A:unregister")) unregs++;
        // A released every shipped key one by one and was shut down once.
        check(a.shutdowns == 1 && a.held.isEmpty() && unregs == globalsShipped,
            "replacing: the outgoing provider unregistered all " + globalsShipped + " keys and shut down");
        // A's last entry comes before B's first, and that first entry is B's start.
        check(lastA >= 0 && firstB > lastA && log.get(firstB).equals("fake-B:start"),
            "strictly before the incoming one started ("
                + log.subList(Math.max(0, lastA - 1), Math.min(log.size(), firstB + 2)) + ")");
        // Every current global binding is registered with B.
        check(b.held.size() == globalsShipped && g.provider() == b,
            "and every current global binding is registered against the new one");
        // The count before a late fire from A.
        int playBefore = ran.get("karaoke.play").n;
        // A late fire of A's old id is ignored.
        a.fire(insert);
        flush();
        check(ran.get("karaoke.play").n == playBefore,
            "a late fire from the replaced provider runs nothing");
        // B's own id for the same key runs Play.
        b.fire(b.idOf(ks("ctrl alt INSERT")));
        flush();
        check(ran.get("karaoke.play").n == playBefore + 1,
            "the new provider's fire does");

        // ---- an unsupported provider is offered nothing ----------------------
        FakeProvider none = new FakeProvider("fake-none", log);
        none.reason = "Global hotkeys are not supported by fake-none.";
        g.install(none);
        // Nothing is offered to it, and B was released and shut down.
        check(none.held.isEmpty() && none.registers == 0 && b.held.isEmpty() && b.shutdowns == 1,
            "an unsupported provider is asked to register nothing (and the previous one was released)");
        // The service's reasons are the provider's reason text.
        check(none.reason.equals(svc.globalUnavailableReason())
                && none.reason.equals(svc.globalInactiveReason(svc.keymap())),
            "its unavailableReason() is the one source the panel shows");

        // The built-in selection off Windows is a provider that says why.
        String saved = System.getProperty("os.name");
        try {
            // Each non-Windows name must yield NoGlobalHotkeys with the Windows-only sentence.
            for (String os : new String[] { "Mac OS X", "Linux" }) {
                System.setProperty("os.name", os);
                GlobalHotkeyProvider p = HotkeyService.builtInProvider();
                check(p instanceof NoGlobalHotkeys
                        && p.unavailableReason().startsWith("Global hotkeys are currently Windows-only"),
                    "built-in provider on " + os + ": none, with the Windows-only sentence");
            }
        } finally {
            System.setProperty("os.name", saved);
        }

        // ---- shutdown releases everything -------------------------------------
        FakeProvider last = new FakeProvider("fake-C", log);
        g.install(last);
        check(last.held.size() == globalsShipped, "setup: fake-C holds the keys");
        // shutdown releases every key and stops the provider.
        g.shutdown();
        check(last.held.isEmpty() && last.shutdowns == 1 && g.held() == 0,
            "shutdown: every key released, the provider stopped");
    }

    /** Injects one Windows key event through user32's keybd_event. */
    static void key(int winVk, boolean up) throws Throwable {
        // The downcall handle is created on first use and cached in the static field.
        if (keybdEvent == null) {
            Linker l = Linker.nativeLinker();
            // Looked up from user32 in the global arena, so the library stays loaded.
            SymbolLookup u = SymbolLookup.libraryLookup("user32", Arena.global());
            // A void function taking two bytes, an int and a long.
            keybdEvent = l.downcallHandle(u.find("keybd_event").orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_BYTE, ValueLayout.JAVA_BYTE, ValueLayout.JAVA_INT,
                    ValueLayout.JAVA_LONG));
        }
        // dwFlags 2 = KEYEVENTF_KEYUP
        keybdEvent.invokeExact((byte) winVk, (byte) 0, (int) (up ? 2 : 0), 0L);
    }

    /** Holds the modifiers, presses {@code vk} {@code downs} times, then releases all in reverse. */
    static void chord(int[] mods, int vk, int downs) throws Throwable {
        // Modifiers go down in order, the key goes down downs times to imitate autorepeat, then a
        // single key-up, then the modifiers up in reverse.
        for (int m : mods) key(m, false);
        for (int i = 0; i < downs; i++) key(vk, false);
        key(vk, true);
        for (int i = mods.length - 1; i >= 0; i--) key(mods[i], true);
    }

    /** Polls a condition, because a hotkey fires on another thread than the test. */
    static boolean waitFor(BooleanSupplier c, long ms) throws Exception {
        // Polls every 20 ms; after the deadline the condition is tested once more, so a late
        // arrival still counts.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return c.getAsBoolean();
    }

    // ------------------------------------------------------------------
    // (e) Java key code -> Windows VK
    // ------------------------------------------------------------------

    /**
     * The translation is pure, so this runs on every platform, and it is
     * checked against the shipped global defaults as well as a fixed list.
     */
    static void runVkTable() {
        // Checks WindowsGlobalHotkeys.toWinVk as a pure function, so it runs everywhere.
        section("(e) Java key code -> Windows VK (pure table, every platform)");

        // Keys whose Java and Windows codes differ.
        check(WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_INSERT) == 0x2D
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_DELETE) == 0x2E
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_ENTER) == 0x0D,
            "Insert, Delete and Enter translate (Java 155/127/10 are not Windows' 0x2D/0x2E/0x0D)");
        // Punctuation keys map to the OEM codes.
        check(WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_COMMA) == 0xBC
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_EQUALS) == 0xBB
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_OPEN_BRACKET) == 0xDB
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_QUOTE) == 0xDE,
            "punctuation translates to the OEM codes");
        // Letters, function keys, navigation and a media code.
        check(WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_J) == 0x4A
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_F5) == 0x74
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_F13) == 0x7C
                && WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_PAGE_UP) == 0x21
                && WindowsGlobalHotkeys.toWinVk(179) == 0xB3,
            "letters, F-keys (F13 moved), navigation and media keys");
        // A key with no Windows code maps to 0.
        check(WindowsGlobalHotkeys.toWinVk(KeyEvent.VK_SHIFT) == 0
                && WindowsGlobalHotkeys.toWinVk(0) == 0,
            "a key with no Windows code is 0, never a guess");

        // Each shipped GLOBAL default must have a key that maps to a nonzero Windows code.
        List<String> bad = new ArrayList<>();
        for (Binding b : Keymap.defaults().bindings()) {
            if (b.scope() == Binding.Scope.GLOBAL
                    && (b.key() == null || WindowsGlobalHotkeys.toWinVk(b.key().getKeyCode()) == 0)) {
                // Offenders are listed by their stored spec.
                bad.add(b.keySpec());
            }
        }
        check(bad.isEmpty(), "every shipped global default has a Windows key " + bad);
    }

    // ------------------------------------------------------------------
    // (e) Windows back end, for real
    // ------------------------------------------------------------------

    /**
     * {@code RegisterHotKey} through FFM, with real registrations and real
     * injected key presses. Skipped on any other platform.
     */
    static void runWindowsProvider() throws Throwable {
        // Exercises the real Windows provider: registration on its pump thread, injected key
        // presses, conflicts, refusals, shutdown, the path through HotkeyService, a dying pump,
        // and which media codes register.
        section("(e) Windows provider: RegisterHotKey through FFM, real registrations and real key presses");
        // RegisterHotKey exists only on Windows; elsewhere the section is skipped.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            skip("(e) Windows provider checks: not Windows (" + System.getProperty("os.name")
                + "), RegisterHotKey doesn't exist here");
            return;
        }

        // Windows virtual-key codes for the modifiers that chord presses.
        final int VK_CONTROL = 0x11, VK_MENU = 0x12, VK_SHIFT = 0x10;
        // The chord registered and injected throughout.
        KeyStroke combo = ks("ctrl alt shift F11");

        // Its listener counts only id 7 and records the thread each fire arrived on.
        WindowsGlobalHotkeys p = new WindowsGlobalHotkeys();
        AtomicInteger fired = new AtomicInteger();
        AtomicReference<String> firedOn = new AtomicReference<>();
        p.setListener(id -> {
            if (id == 7) { fired.incrementAndGet(); firedOn.set(Thread.currentThread().getName()); }
        });
        // start() is expected to leave the provider running with no reason.
        p.start();
        check(p.unavailableReason() == null, "the provider starts (" + p.unavailableReason() + ")");
        // The pump thread: one platform thread, a daemon, with the expected name.
        Thread pumpThread = p.pumpThreadForTest();
        check(pumpThread != null && pumpThread.isAlive() && !pumpThread.isVirtual() && pumpThread.isDaemon()
                && "qup-global-hotkeys".equals(pumpThread.getName()),
            "one platform daemon thread, named qup-global-hotkeys");

        // Register from the EDT, the way the service does.
        GlobalHotkeyProvider.Result r = onEdt(() -> p.register(7, combo));
        // When another program already holds the chord, the fire checks cannot run, so the
        // provider is shut down and the rest skipped.
        if (r instanceof GlobalHotkeyProvider.Result.TakenByAnotherApp) {
            skip("(e) Windows provider fire checks: Ctrl+Alt+Shift+F11 is held by another program on this machine");
            p.shutdown();
            return;
        }
        check(r instanceof GlobalHotkeyProvider.Result.Registered,
            "register from the EDT, immediately after start(): Registered (" + r + ")");
        // The registration ran on the pump thread, not on the EDT.
        check("qup-global-hotkeys".equals(p.lastRegisterThread),
            "and RegisterHotKey ran on the pump thread, not the EDT (" + p.lastRegisterThread + ")");

        // Inject the chord with F11 held through five key-downs.
        chord(new int[] { VK_CONTROL, VK_MENU, VK_SHIFT }, 0x7A, 5);
        // Waits for the first fire, then sleeps 300 ms so any extra fires would be counted.
        boolean got = waitFor(() -> fired.get() >= 1, 2000);
        Thread.sleep(300);
        check(got, "an injected Ctrl+Alt+Shift+F11 fires the registered id");
        // A single fire despite five key-downs.
        check(fired.get() == 1,
            "held through five key-downs, it fires once: MOD_NOREPEAT (" + fired.get() + ")");
        check("qup-global-hotkeys".equals(firedOn.get()), "the fire arrives on the pump thread");

        // ---- a key held by another registration ------------------------------
        WindowsGlobalHotkeys q = new WindowsGlobalHotkeys();
        q.start();
        GlobalHotkeyProvider.Result taken = q.register(1, combo);
        check(taken instanceof GlobalHotkeyProvider.Result.TakenByAnotherApp,
            "a second registration of the same key: TakenByAnotherApp (error 1409 via captureCallState) ("
                + taken + ")");

        // ---- F12 is refused before it reaches the OS --------------------------
        GlobalHotkeyProvider.Result f12 = q.register(2, ks("ctrl alt F12"));
        check(f12 instanceof GlobalHotkeyProvider.Result.Failed ff && ff.what().contains("debugger"),
            "F12 is refused, with the reason (" + f12 + ")");

        // Ctrl+Shift has no Windows code, so registration fails.
        GlobalHotkeyProvider.Result noVk = q.register(3, KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.CTRL_DOWN_MASK));
        check(noVk instanceof GlobalHotkeyProvider.Result.Failed,
            "a key with no Windows code is refused, not registered as junk (" + noVk + ")");

        // unregister frees the key again.
        p.unregister(7);
        GlobalHotkeyProvider.Result free = q.register(1, combo);
        check(free instanceof GlobalHotkeyProvider.Result.Registered,
            "after unregister, the key is free for the other provider (" + free + ")");
        // q releases it and p registers it again, so shutdown has something to release.
        q.unregister(1);
        p.register(7, combo);   // put it back, so shutdown has something to release

        // ---- shutdown: the pump stops, and a second shutdown is harmless ------
        p.shutdown();
        check(!pumpThread.isAlive(), "shutdown joins the pump thread (GetMessageW returned 0 for WM_QUIT)");
        // q can register again, proving p's key was released.
        GlobalHotkeyProvider.Result afterShut = q.register(1, combo);
        check(afterShut instanceof GlobalHotkeyProvider.Result.Registered,
            "and the shut-down provider released its key (" + afterShut + ")");
        // A second shutdown must not throw, and registration afterwards fails.
        p.shutdown();
        check(p.register(9, ks("ctrl alt shift F9")) instanceof GlobalHotkeyProvider.Result.Failed,
            "a second shutdown is harmless, and a shut-down provider refuses registrations");

        // Neither pump saw an error from GetMessageW.
        check(p.getMessageErrors == 0 && q.getMessageErrors == 0,
            "GetMessageW never returned -1");
        q.shutdown();

        // ---- end to end, through the real provider and HotkeyService ----------
        ActionRegistry reg = new ActionRegistry();
        Counter ran = new Counter();
        // Records whether the action ran on the EDT.
        AtomicBoolean onEdt = new AtomicBoolean();
        reg.register(new HotkeyAction("test.global", "Test", "Global", HotkeyAction.BOTH, false,
            () -> { ran.n++; onEdt.set(SwingUtilities.isEventDispatchThread()); }));
        Keymap km = new Keymap();
        km.add(Binding.of("test.global", "ctrl alt shift F11", Binding.Scope.GLOBAL), false);
        km.setGlobalEnabled(true);
        HotkeyService svc = HotkeyService.forTest(reg, km, () -> RunMode.KARAOKE, s -> { });
        WindowsGlobalHotkeys w = new WindowsGlobalHotkeys();
        // Installing the provider registers the one binding.
        svc.globals().install(w);
        check(svc.globals().held() == 1, "the engine registered its GLOBAL binding with the Windows provider");

        // A single press of the chord.
        chord(new int[] { VK_CONTROL, VK_MENU, VK_SHIFT }, 0x7A, 1);
        // The action runs once, on the EDT.
        check(waitFor(() -> ran.n == 1, 2000) && onEdt.get(),
            "a real key press runs the bound action, on the EDT");

        HotkeyService.forTest(reg, km, () -> RunMode.KARAOKE, s -> { });
        // The engine's shutdown stops the provider's pump thread.
        svc.globals().shutdown();
        check(!w.pumpThreadForTest().isAlive() && svc.globals().held() == 0,
            "the engine's shutdown stops the provider's thread");
        q.shutdown();
        // A deliberate shutdown leaves no unavailable reason.
        check(w.unavailableReason() == null,
            "a provider stopped by shutdown() reports no reason: stopping on purpose isn't a failure");

        // ---- a pump that dies explains itself and refuses registrations -------
        WindowsGlobalHotkeys dying = new WindowsGlobalHotkeys();
        dying.start();
        check(dying.unavailableReason() == null, "setup: a second provider running");
        // The flag makes the pump exit, as on a GetMessageW error.
        dying.dieForTest = true;
        GlobalHotkeyProvider.Result afterDeath = dying.register(3, combo);
        // The pump thread ends within three seconds.
        check(waitFor(() -> !dying.pumpThreadForTest().isAlive(), 3000),
            "the pump thread died, as on GetMessageW -1");
        // The provider's reason now explains that it stopped working.
        String died = dying.unavailableReason();
        check(died != null && died.contains("stopped working"),
            "and the provider now gives that as its reason (\"" + died + "\")");
        // Registrations fail from then on.
        check(afterDeath instanceof GlobalHotkeyProvider.Result.Failed
                && dying.register(4, combo) instanceof GlobalHotkeyProvider.Result.Failed,
            "and refuses registrations rather than pretending to hold them");

        // A service over the dead provider.
        ActionRegistry deadReg = new ActionRegistry();
        Keymap deadKm = new Keymap();
        deadKm.add(Binding.of("test.global", "ctrl alt shift F11", Binding.Scope.GLOBAL), false);
        deadKm.setGlobalEnabled(true);
        HotkeyService deadSvc = HotkeyService.forTest(deadReg, deadKm, () -> RunMode.KARAOKE, s -> { });
        deadSvc.globals().install(dying);
        // The service passes the dead provider's reason through, and holds nothing.
        check(died.equals(deadSvc.globalUnavailableReason())
                && died.equals(deadSvc.globalInactiveReason(deadKm))
                && deadSvc.globals().held() == 0,
            "through the service's one reason method, which is what the panel shows");
        dying.shutdown();

        // ---- which media VKs does RegisterHotKey accept here? ------------------
        // Reported, not asserted.
        WindowsGlobalHotkeys m = new WindowsGlobalHotkeys();
        m.start();
        StringBuilder media = new StringBuilder();
        // Each result is written as its class name.
        for (int vk : new int[] { 0xB3, 0xB2, 0xB1, 0xB0 }) {
            GlobalHotkeyProvider.Result mr = m.register(vk, KeyStroke.getKeyStroke(vk, 0));
            media.append(String.format(" 0x%02X=%s", vk, mr.getClass().getSimpleName()));
        }
        m.shutdown();
        System.out.println("  MEASURE media VKs via RegisterHotKey on this machine:" + media);
    }

    // ------------------------------------------------------------------
    // (f) consistency of the configuration surface
    // ------------------------------------------------------------------

    static void runConsistency() throws Exception {
        // Checks that a failed native setup, the global-only F12 refusal and the global-only
        // Windows-key warning show consistently in the rules, the service and the panel.
        section("(f) consistency: FFM setup failure reaches the panel, global F12 refused at bind time, Win-key warning in the panel");

        // Reservations would change the refusals under test.
        KeyRules.clearReservationsForTest();
        // Short names for the two scopes.
        final Binding.Scope APP = Binding.Scope.APP, GLOBAL = Binding.Scope.GLOBAL;

        // ---- (1) a failed FFM setup is one whole-provider reason ---------------
        ActionRegistry reg = new ActionRegistry();
        for (String id : new String[] { "karaoke.play", "karaoke.pause", "karaoke.stop" }) {
            reg.register(new HotkeyAction(id, "Karaoke", id, HotkeyAction.KARAOKE, false, () -> { }));
        }
        // The constructor argument runs during setup and throws, which stands for user32 failing
        // to load.
        WindowsGlobalHotkeys broken = new WindowsGlobalHotkeys(() -> {
            throw new UnsatisfiedLinkError("user32 could not be loaded (test)");
        });
        Keymap km = Keymap.defaults();
        km.setGlobalEnabled(true);
        // A defaults keymap with globals on.
        HotkeyService svc = HotkeyService.forTest(reg, km, () -> RunMode.KARAOKE, s -> { });
        svc.globals().install(broken);

        // The whole provider carries one reason built from the load error.
        String reason = broken.unavailableReason();
        check(reason != null && reason.startsWith("Global hotkeys couldn't start on this machine")
                && reason.contains("user32 could not be loaded"),
            "a failed FFM setup is the provider's unavailable reason (\"" + reason + "\")");
        // The failed setup started no pump thread.
        check(broken.pumpThreadForTest() == null,
            "and no thread was started for it");
        // The reason reaches the service the same way an unsupported platform's reason does.
        check(reason.equals(svc.globalUnavailableReason())
                && reason.equals(svc.globalInactiveReason(km)),
            "through the one reason method, the same way an unsupported platform's reason flows");
        // Nothing is offered, so no per-row failures appear.
        check(svc.globals().held() == 0 && svc.globals().failures() == 0,
            "nothing is offered to it, so the rows get one reason, not ten red failures");

        if (GraphicsEnvironment.isHeadless()) {
            skip("(f) setup failure shown in the panel: headless JVM");
        } else {
            // The panel shows the reason under Global hotkeys and disables both switches.
            HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc, new Answers()));
            check(onEdt(pane::globalReasonText).contains("couldn't start on this machine"),
                "the panel shows it under Global hotkeys (\"" + onEdt(pane::globalReasonText) + "\")");
            check(!onEdt(() -> pane.globalBox().isEnabled())
                    && !onEdt(() -> pane.mediaBox().isEnabled()),
                "and the switches it can't honour are disabled, not offered");
            // Each global row is inert, with the reason as its tooltip.
            check(onEdt(() -> pane.cellForTest("karaoke.play", 5)).contains("global key can't fire")
                    && reason.equals(onEdt(() -> pane.tooltipForTest("karaoke.play", 4))),
                "each global row is inert, with that reason as its tooltip");
        }

        // ---- (2) F12 is refused as a GLOBAL key, allowed in-app ----------------
        Keymap m = Keymap.defaults();
        // setKey(action, scope, key, reassign, baseline) refuses Ctrl+Alt+F12 as a GLOBAL key.
        Keymap.BindResult g12 = m.setKey("karaoke.play", GLOBAL, ks("ctrl alt F12"), false, Keymap.defaults());
        // The reason mentions both global and in-app, so it reads as a scope refusal.
        check(g12.status() == Keymap.BindResult.Status.REFUSED && g12.reason().contains("global")
                && g12.reason().contains("in-app"),
            "Ctrl+Alt+F12 as a GLOBAL key: REFUSED, and the reason says it's the scope (\"" + g12.reason() + "\")");
        check(!has(m, "karaoke.play", "ctrl alt F12", GLOBAL), "and nothing was bound");
        // The same key in-app is bound.
        Keymap.BindResult a12 = m.setKey("karaoke.play", APP, ks("ctrl alt F12"), false, Keymap.defaults());
        check(a12.status() == Keymap.BindResult.Status.OK && has(m, "karaoke.play", "ctrl alt F12", APP),
            "the same key in-app: bound");
        // The refusal depends on scope: F12 is free in-app, refused globally, while Escape is
        // refused in both scopes.
        check(KeyRules.refusal(ks("F12")) == null && KeyRules.refusal(ks("F12"), APP) == null
                && KeyRules.refusal(ks("F12"), GLOBAL) != null && KeyRules.refusal(ks("ESCAPE"), APP) != null
                && KeyRules.refusal(ks("ESCAPE"), GLOBAL) != null,
            "the refusal is scope-specific; Escape is still refused in both");

        // A global F12 loaded from a file is never offered to the provider.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // A fake provider for the loaded-F12 case.
        FakeProvider fake = new FakeProvider("fake-f", log);
        Keymap fromFile = Keymap.defaults();
        fromFile.setGlobalEnabled(true);
        // Added straight to the list, bypassing setKey's refusal, as a hand-edited file would be.
        fromFile.bindings.add(Binding.of("karaoke.stop", "ctrl alt F12", GLOBAL));
        HotkeyService svc2 = HotkeyService.forTest(reg, fromFile, () -> RunMode.KARAOKE, s -> { });
        svc2.globals().install(fake);
        // The F12 binding is never offered to the provider and produces no failure.
        check(fake.idOf(ks("ctrl alt F12")) == null
                && svc2.globals().failures() == 0,
            "a global F12 loaded from a file is never offered to the provider, so no failed registration appears");

        // The panel checks need a display.
        if (GraphicsEnvironment.isHeadless()) {
            skip("(f) F12 and Win-key checks in the panel: headless JVM");
            return;
        }

        // The panel over the service with the loaded F12 binding.
        HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc2, new Answers()));
        check(has(onEdt(pane::working), "karaoke.stop", "ctrl alt F12", GLOBAL),
            "the panel keeps that binding");
        // Its status says refused, not not registered, and the tooltip gives the debugger reason.
        check(onEdt(() -> pane.cellForTest("karaoke.stop", 5)).contains("global key refused")
                && !onEdt(() -> pane.cellForTest("karaoke.stop", 5)).contains("registers when")
                && onEdt(() -> pane.tooltipForTest("karaoke.stop", 4)).contains("debuggers"),
            "and marks it refused, with the reason, not \"not registered\" (\"" + onEdt(() -> pane.cellForTest("karaoke.stop", 5)) + "\")");
        // Set of a global F12 through the panel.
        boolean set12 = onEdt(() -> {
            pane.pick("karaoke.pause", GLOBAL);
            pane.keyField().setKey(ks("ctrl alt F12"));
            pane.keyChanged();
            return pane.setBinding();
        });
        // The key hint as it stood before Set.
        String hint12 = onEdt(pane::keyHint);
        // Set is refused, the notice names the key, and the hint had already said it cannot be
        // used globally.
        check(!set12
                && onEdt(pane::notice).startsWith("Can't use " + shown("ctrl alt F12"))
                && hint12.contains("Can't be used") && hint12.contains("global"),
            "the panel refuses Set for a global F12, and the Key hint said so before Set (\""
                + onEdt(pane::notice) + "\")");
        check(!has(onEdt(pane::working), "karaoke.pause", "ctrl alt F12", GLOBAL), "nothing bound");

        // Scope index 0 is In-app; with it the F12 hint no longer refuses.
        String appHint = onEdt(() -> { pane.scopeCombo().setSelectedIndex(0);
            pane.keyField().setKey(ks("ctrl alt F12")); pane.keyChanged();
            return pane.keyHint(); });
        check(!appHint.contains("Can't be used"),
            "switch the scope to In-app: the refusal goes (\"" + appHint + "\")");

        // ---- (3) the Windows-key warning: global only, a warning not a refusal ----
        check(ComponentShadows.warning(ks("meta alt P"), GLOBAL) != null
                && ComponentShadows.warning(ks("ctrl alt P"), GLOBAL) == null,
            "a Windows-key combination has a global warning; a plain one has none");
        // The hint warns for a Windows-key chord on a global row.
        String winHint = onEdt(() -> { pane.pick("karaoke.pause", GLOBAL);
            pane.keyField().setKey(ks("meta alt P")); pane.keyChanged(); return pane.keyHint(); });
        check(winHint.contains("uses the Windows key"),
            "the Key hint warns as soon as Win+Alt+P is pressed for a global key (\"" + winHint + "\")");
        // Set succeeds: a warning, not a refusal.
        boolean setWin = onEdt(() -> pane.setBinding());
        check(setWin && onEdt(pane::notice).contains("uses the Windows key"),
            "Set binds it (a warning, not a refusal) and says so (\"" + onEdt(pane::notice) + "\")");
        // The status and tooltip keep the warning after Set.
        check(onEdt(() -> pane.cellForTest("karaoke.pause", 5)).contains("uses the Windows key")
                && onEdt(() -> pane.tooltipForTest("karaoke.pause", 4)).contains("uses the Windows key"),
            "the row keeps the warning in Status and the tooltip");
        // The same chord in-app has no Windows-key warning.
        String appWin = onEdt(() -> { pane.pick("karaoke.pause", APP);
            pane.keyField().setKey(ks("meta alt P")); pane.keyChanged(); return pane.keyHint(); });
        check(!appWin.contains("Windows key"),
            "in-app, the same key carries no Windows-key warning");
    }

    /**
     * When the component-shadow table can't be built, lookups answer empty and
     * the panel says warnings are unavailable, naming the cause.
     */
    static void runShadowFailure() throws Exception {
        // Checks ComponentShadows' failure path: describe() naming the cause, lookups answering
        // empty, and the panel reporting that warnings are unavailable.
        section("shadow warnings: a table that can't build names its cause, and the panel says warnings are unavailable");

        // A two-line HeadlessException wrapped in InvocationTargetException.
        InvocationTargetException wrapped = new InvocationTargetException(new HeadlessException(
            "The application is not running in a desktop session,\nbut this program performed an operation which requires it."));
        // describe unwraps the wrapper and keeps only the first line, as SimpleName: message.
        String described = ComponentShadows.describe(wrapped);
        check(described.equals("HeadlessException: The application is not running in a desktop session"),
            "the failure line names the cause, unwrapped from InvocationTargetException, first line only (\""
                + described + "\")");
        // ExecutionException is unwrapped the same way.
        check(ComponentShadows.describe(new ExecutionException(new IllegalStateException("boom")))
                .equals("IllegalStateException: boom"),
            "and from ExecutionException");

        // Forces the failed state; the finally resets it.
        ComponentShadows.simulateFailureForTest(wrapped);
        try {
            // The reason names the cause, not the wrapper.
            String reason = ComponentShadows.unavailableReason();
            check(reason != null && reason.contains("HeadlessException")
                    && !reason.contains("InvocationTargetException"),
                "failed: unavailableReason() carries the cause (\"" + reason + "\")");
            // Records whether shadowsOf threw.
            boolean threw = false;
            List<String> where = null;
            // shadowsOf must return an empty list, not throw.
            try { where = ComponentShadows.shadowsOf(ks("ctrl V")); }
            catch (RuntimeException e) { threw = true; }
            check(!threw && where != null && where.isEmpty() && ComponentShadows.warning(ks("ctrl V")) == null,
                "lookups answer empty instead of throwing, and are not retried");
            // The panel needs a display.
            if (GraphicsEnvironment.isHeadless()) {
                skip("shadow warnings unavailable, shown in the panel: headless JVM, the panel can't be built");
            } else {
                ActionRegistry reg = new ActionRegistry();
                // A service over the defaults for the panel check.
                HotkeyService svc = HotkeyService.forTest(reg, Keymap.defaults(), () -> RunMode.KARAOKE, s -> { });
                HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc, new Answers()));
                // The panel's notice says warnings are unavailable and names the cause.
                String shown = onEdt(pane::shadowNoticeText);
                check(shown != null && shown.contains("Shadow warnings are unavailable")
                        && shown.contains("HeadlessException"),
                    "the panel says shadow warnings are unavailable, and why (\"" + shown + "\")");
            }
        } finally {
            // Always reset, so later code sees a working table.
            ComponentShadows.resetForTest();
        }
        // After reset the table builds and Ctrl+V warns again.
        check(ComponentShadows.unavailableReason() == null && ComponentShadows.warning(ks("ctrl V")) != null,
            "reset: the table builds and Ctrl+V warns again");
        if (!GraphicsEnvironment.isHeadless()) {
            // A new panel under the working table shows no notice.
            ActionRegistry reg = new ActionRegistry();
            HotkeyService svc = HotkeyService.forTest(reg, Keymap.defaults(), () -> RunMode.KARAOKE, s -> { });
            HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc, new Answers()));
            check(onEdt(pane::shadowNoticeText) == null,
                "with a working table the panel shows no such notice");
        }
    }

    /**
     * A plugin action becomes live for bindings loaded before it existed,
     * without a keymap reload, and unregistering it leaves those bindings in
     * place, unresolved.
     */
    static void runPluginActions(File scratch) throws Exception {
        // Checks plugin actions registered through PluginHotkeyActions against bindings loaded
        // before they existed: retro-binding, in-place update, namespace rules, exception
        // handling, Restore, unregister and re-enable.
        section("(f) plugin actions: registered through the plugin path, retro-binding live with no reload, update in place, Restore and disable keep them");

        // Reservations would change the refusals under test.
        KeyRules.clearReservationsForTest();
        // Short names for the two scopes.
        final Binding.Scope APP = Binding.Scope.APP, GLOBAL = Binding.Scope.GLOBAL;

        // The panel's columns, by position.
        final int COL_ACTION = 1, COL_CATEGORY = 0, COL_STATUS = 5;
        // The plugin id; every action it owns must sit under plugin.<id>.
        final String PID = "com.cyvatix.qatest";
        final String NAME = "QA Test";
        // The two plugin action ids built under that prefix.
        final String CAPTURE = "plugin." + PID + ".captureMainWindow";
        final String DIAG = "plugin." + PID + ".refreshDiagnostics";

        // A fresh subdirectory and file for this section.
        File dir = new File(scratch, "plugin-actions");
        dir.mkdirs();
        File store = new File(dir, "hotkeys.properties");
        BindingStore.setStoreOverrideForTest(store);

        // A keymap written before anything is registered: bindings on ids no
        // action exists for yet.
        String file = "version=2\n"
            + "globalEnabled=true\n"
            + "binding.0.action=" + CAPTURE + "\n"
            + "binding.0.key=ctrl alt shift pressed 7\n"
            + "binding.0.scope=APP\n"
            + "binding.1.action=" + CAPTURE + "\n"
            + "binding.1.key=ctrl alt shift pressed 8\n"
            + "binding.1.scope=GLOBAL\n"
            + "binding.2.action=" + DIAG + "\n"
            + "binding.2.key=ctrl alt shift pressed 6\n"
            + "binding.2.scope=APP\n";
        Files.write(store.toPath(), file.getBytes(StandardCharsets.UTF_8));

        // Only the engine's actions are registered at this point.
        ActionRegistry reg = new ActionRegistry();
        EngineActions.registerAll(reg, s -> { });
        Keymap loaded = BindingStore.load().keymap();
        // The service over the loaded keymap.
        HotkeyService svc = HotkeyService.forTest(reg, loaded, () -> RunMode.KARAOKE, s -> { });

        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // A fake provider; installing it registers the plugin's global key even though its action
        // is unresolved.
        FakeProvider fake = new FakeProvider("fake-plugin", log);
        svc.globals().install(fake);
        // The id of the held plugin key, used for fires below.
        Integer globalId = fake.idOf(ks("ctrl alt shift 8"));

        // The unregistered bindings were loaded and kept.
        check(reg.byId(CAPTURE) == null
                && has(svc.keymap(), CAPTURE, "ctrl alt shift 7", APP)
                && has(svc.keymap(), CAPTURE, "ctrl alt shift 8", GLOBAL),
            "setup: bindings to an unregistered plugin action are loaded and kept");
        // decide() on a fresh panel source with Ctrl+Shift+Alt+7 returns UNRESOLVED.
        check(onEdt(() -> svc.dispatcherForTest().decide(new JPanel(),
                KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK).kind())
                    == AppScopedHotkeys.Kind.UNRESOLVED,
            "its in-app key decides UNRESOLVED (and isn't consumed)");
        // The global key is already held, so the action's arrival needs no registration.
        check(globalId != null,
            "its global key is held all along, so it needs no re-registration when the action arrives");
        // The registration count before the plugin arrives.
        final int registersBefore = fake.registers;

        // The rest needs a display.
        if (GraphicsEnvironment.isHeadless()) {
            skip("(f) plugin actions: the dispatcher, the panel and the global fire need a display (headless JVM)");
            return;
        }

        // An open panel, to watch the row change without reopening it.
        Answers ans = new Answers();
        HotkeysConfigPane pane = onEdt(() -> new HotkeysConfigPane(svc, ans));

        // (1) unresolved on the row
        check(("(action not found) " + CAPTURE).equals(onEdt(() -> pane.cellForTest(CAPTURE, COL_ACTION)))
                && onEdt(() -> pane.cellForTest(CAPTURE, COL_STATUS)).contains("Not loaded"),
            "the panel shows the row as (action not found), kept");
        // An unsaved edit in the open panel, so "no reload" can be checked.
        check(setVia(pane, "karaoke.restart", APP, "ctrl alt shift 5")
                && onEdt(pane::dirty),
            "setup: an unsaved edit in the open panel");
        // The live keymap's identity, to prove no reload happens.
        Keymap liveBefore = svc.keymap();
        // The row count before registration.
        int rowsBefore = onEdt(() -> pane.rows().size());

        // (2) the action arrives through the plugin path
        Counter capture = new Counter();
        // Registered through the plugin path, then the EDT is drained.
        PluginHotkeyActions.register(reg, PID, NAME, CAPTURE, "Capture main window", () -> capture.n++);
        flush();
        // The in-app key now runs the action.
        pressThroughDispatcher(svc, "ctrl alt shift 7");
        check(capture.n == 1,
            "RETRO-BINDING: the in-app key bound before the action existed now runs it");
        // So does the global key, fired from the provider's thread.
        fake.fire(globalId);
        flush();
        check(capture.n == 2,
            "and so does the global key, from the provider's thread");
        // Same keymap object and no new registration.
        check(svc.keymap() == liveBefore && fake.registers == registersBefore,
            "with no keymap reload and no re-registration");
        // The row now shows the plugin's name and category and no Not loaded status.
        check(("Capture main window".equals(onEdt(() -> pane.cellForTest(CAPTURE, COL_ACTION))))
                && NAME.equals(onEdt(() -> pane.cellForTest(CAPTURE, COL_CATEGORY)))
                && !onEdt(() -> pane.cellForTest(CAPTURE, COL_STATUS)).contains("Not loaded"),
            "the open panel's row comes to life: the plugin's name and category (\""
                + onEdt(() -> pane.cellForTest(CAPTURE, COL_ACTION)) + "\")");
        // The unsaved edit is still there and the row count is unchanged.
        check(onEdt(pane::dirty)
                && has(onEdt(pane::working), "karaoke.restart", "ctrl alt shift 5", APP)
                && onEdt(() -> pane.rows().size()) == rowsBefore,
            "and the panel was not reloaded: the unsaved edit is still there, and the row count is unchanged");

        // (3) an update replaces in place, and the key runs the new runnable
        int position = reg.all().indexOf(reg.byId(CAPTURE));
        int size = reg.all().size();
        Counter v2 = new Counter();
        // The same id registered again with a new name and runnable.
        PluginHotkeyActions.register(reg, PID, NAME, CAPTURE, "Capture main window (v2)", () -> v2.n++);
        flush();
        // Same size and same position.
        check(reg.all().size() == size && reg.all().indexOf(reg.byId(CAPTURE)) == position,
            "re-registering the id updates it in place: no duplicate, same position");
        // One row, showing the new name.
        check(onEdt(() -> pane.rows().size()) == rowsBefore
                && "Capture main window (v2)".equals(onEdt(() -> pane.cellForTest(CAPTURE, COL_ACTION))),
            "the panel shows one row with the new name");
        // The key runs the new runnable only.
        pressThroughDispatcher(svc, "ctrl alt shift 7");
        check(v2.n == 1 && capture.n == 2,
            "and the key runs the new runnable, not the old one");

        // (4) a plugin stays inside its own namespace
        boolean foreign = false, bad = false, foreignRemove = false, bare = false;
        // An id under another plugin's prefix is refused, and the message names the right prefix.
        try { PluginHotkeyActions.register(reg, PID, NAME, "plugin.com.cyvatix.other.doThing", "x", () -> { }); }
        catch (IllegalArgumentException e) { foreign = e.getMessage().contains("plugin." + PID + "."); }
        // An id with a capital letter and a hyphen is refused.
        try { PluginHotkeyActions.register(reg, PID, NAME, "plugin." + PID + ".Bad-Id", "x", () -> { }); }
        catch (IllegalArgumentException e) { bad = true; }
        // A bare engine id is refused, and the engine's own registration is unchanged.
        try { PluginHotkeyActions.register(reg, PID, NAME, "karaoke.play", "x", () -> { }); }
        catch (IllegalArgumentException e) { bare = true; }
        try { PluginHotkeyActions.unregister(reg, PID, "karaoke.play"); }
        catch (IllegalArgumentException e) { foreignRemove = true; }
        check(foreign && bare && foreignRemove
                && reg.byId("karaoke.play").category().equals("Karaoke"),
            "a plugin can't register or remove an id outside plugin.<its id>. (and the message names the prefix)");
        check(bad, "an id that isn't dotted lower-camel is refused");

        // (5) an exception in a plugin's action is logged, not thrown into key dispatch
        PluginHotkeyActions.register(reg, PID, NAME, DIAG, "Refresh diagnostics",
            () -> { throw new IllegalStateException("plugin bug (test)"); });
        boolean threw = false;
        // The press must return normally.
        try { pressThroughDispatcher(svc, "ctrl alt shift 6"); }
        catch (Exception e) { threw = true; }
        check(!threw,
            "an exception in a plugin's action is caught and logged, not thrown into key dispatch");

        // (6) Restore defaults leaves the plugin's bindings alone
        ans.asked.clear();
        // The Restore question will be accepted.
        ans.next = true;
        onEdt(() -> { pane.restoreDefaults(); return null; });
        // The three plugin bindings survive Restore.
        check(ans.asked.size() == 1
                && ans.asked.get(0).contains("(DJ, plugins) are not affected")
                && has(onEdt(pane::working), CAPTURE, "ctrl alt shift 7", APP)
                && has(onEdt(pane::working), CAPTURE, "ctrl alt shift 8", GLOBAL)
                && has(onEdt(pane::working), DIAG, "ctrl alt shift 6", APP),
            "Restore defaults with the plugin's actions registered: all three plugin bindings stay");
        // Saved and reloaded from the file.
        save(pane);
        final Keymap afterRestore = BindingStore.load().keymap();
        check(has(afterRestore, CAPTURE, "ctrl alt shift 7", APP)
                && has(afterRestore, CAPTURE, "ctrl alt shift 8", GLOBAL)
                && has(afterRestore, DIAG, "ctrl alt shift 6", APP),
            "and they are in the file after Preferences closes");

        // (7) unregister: nothing resolves, and the file still carries the bindings
        check(PluginHotkeyActions.unregister(reg, PID, CAPTURE)
                && PluginHotkeyActions.unregister(reg, PID, DIAG)
                && !PluginHotkeyActions.unregister(reg, PID, DIAG),
            "unregister takes the actions away (a second unregister reports nothing to remove)");
        // Drained so the panel's row has updated.
        flush();
        check(("(action not found) " + CAPTURE).equals(
                onEdt(() -> pane.cellForTest(CAPTURE, COL_ACTION))),
            "the open panel's row goes back to (action not found)");
        // The count before the two presses.
        final int beforeOff = v2.n;
        // The in-app and global keys both run nothing now.
        pressThroughDispatcher(svc, "ctrl alt shift 7");
        fake.fire(fake.idOf(ks("ctrl alt shift 8")));
        flush();
        check(v2.n == beforeOff,
            "and neither key runs anything");
        // An unrelated edit and save while the plugin is off.
        setVia(pane, "karaoke.stop", APP, "ctrl alt shift 4");
        save(pane);
        // The file still holds all three plugin bindings.
        final Keymap nextNight = BindingStore.load().keymap();
        check(has(nextNight, CAPTURE, "ctrl alt shift 7", APP)
                && has(nextNight, CAPTURE, "ctrl alt shift 8", GLOBAL)
                && has(nextNight, DIAG, "ctrl alt shift 6", APP),
            "an edit and a save with the plugin off: its bindings are still in the file");

        // (8) re-enable: a fresh registry over the saved keymap, the action back
        ActionRegistry reg2 = new ActionRegistry();
        EngineActions.registerAll(reg2, s -> { });
        HotkeyService svc2 = HotkeyService.forTest(reg2, nextNight, () -> RunMode.KARAOKE, s -> { });
        Counter night2 = new Counter();
        // The plugin registers again.
        PluginHotkeyActions.register(reg2, PID, NAME, CAPTURE, "Capture main window", () -> night2.n++);
        // The key bound before it was disabled runs again.
        pressThroughDispatcher(svc2, "ctrl alt shift 7");
        check(night2.n == 1,
            "plugin back on: the key bound before it was disabled runs its action again");

        // The override is reset here; main's finally also resets it.
        BindingStore.setStoreOverrideForTest(null);
    }

    /** Presses and releases a key straight through the service's dispatcher, on the EDT. */
    static void pressThroughDispatcher(HotkeyService svc, String key) throws Exception {
        // Calls dispatchKeyEvent directly, bypassing focus and the event queue, with a fresh panel
        // as source.
        KeyStroke k = ks(key);
        onEdt(() -> {
            // The source panel sits in no window.
            JPanel src = new JPanel();
            long t = System.currentTimeMillis();
            // The press carries no character, so no typed event is involved.
            svc.dispatcherForTest().dispatchKeyEvent(new KeyEvent(src, KeyEvent.KEY_PRESSED,
                t, k.getModifiers(), k.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
            // The release, one millisecond later, with the same modifiers.
            svc.dispatcherForTest().dispatchKeyEvent(new KeyEvent(src, KeyEvent.KEY_RELEASED,
                t + 1, k.getModifiers(), k.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }
}

package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;
import DrabeRel.Audio.BeatGridSelfTest;
import DrabeRel.Audio.SilenceTrim;
import DrabeRel.Audio.TrackAnalysis;
import DrabeRel.Database.TrackAnalysisDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Standalone self-test harness for Auto DJ: builds its own fixtures in the
 * temp directory, drives a DeckMixer headlessly, prints a PASS/FAIL line
 * per check, and exits nonzero if any check failed.
 */
public final class AutoDjTest
{
    /**
     * These counters are global across every sub-test. main uses failed to pick the exit code.
     */
    private static int passed = 0;
    private static int failed = 0;

    private AutoDjTest() {}

    /**
     * Records one result and prints it. A check never stops the run, so later checks still execute
     * after a failure.
     */
    private static void check(boolean ok, String what)
    {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + what);
        } else {
            failed++;
            System.out.println("  FAIL  " + what);
        }
    }

    /**
     * Exit codes: 0 when all checks pass, 1 when any fail, and 3 when the watchdog fires.
     */
    public static void main(String[] args)
    {
        // A hang must never survive this harness: the daemon watchdog
        // halts the process if the run is still going after 600s.
        Thread watchdog = new Thread(() -> {
            // An interrupt ends the watchdog quietly instead of halting the process.
            try { Thread.sleep(600_000); } catch (InterruptedException ie) { return; }
            System.err.println("[autoDjTest] WATCHDOG: still running after 600s, halting");
            // halt() skips shutdown hooks, so a wedged hook cannot block the exit either.
            Runtime.getRuntime().halt(3);
        }, "autodj-watchdog");
        // As a daemon, the watchdog alone never keeps the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();

        System.out.println("=== AutoDjTest ===");
        // Anything thrown below is reported as a failure rather than
        // dying with no PASS/FAIL summary and no exit code.
        try {
            run();
        } catch (Throwable t) {
            System.out.println("  FAIL: harness threw " + t);
            t.printStackTrace(System.out);
            failed++;
        }
        System.out.println();
        System.out.println("=== " + passed + " passed, " + failed + " failed ===");
        // Flushes stdout explicitly, because halt() does not flush buffered output.
        System.out.flush();
        // halt() rather than return, so no lingering thread can keep a
        // finished run alive.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }

    private static void run() throws Exception
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), "qup-autodj-test");
        // The directory is reused across runs. Fixtures with fixed names are overwritten, while
        // sidecar, crate and playlist names include nanoTime so each run gets fresh ones.
        dir.mkdirs();

        // Hermetic regardless of what is installed on the machine
        // running this: a fresh sidecar database per run.
        File sidecarFile = new File(dir, "sidecar-" + System.nanoTime() + ".sqlite");
        // Clears any file already at that name before SQLite opens it.
        sidecarFile.delete();
        // Opened once and handed to the analysis database for the whole
        // harness; cleared again in the finally.
        Connection sidecarConn = DriverManager
                .getConnection("jdbc:sqlite:" + sidecarFile.getAbsolutePath());
        TrackAnalysisDatabase.setConnectionForTest(sidecarConn);
        // Crate files and AutoFiller playlists are redirected into the
        // temp directory so the harness never touches the real ones.
        File crateDir = new File(dir, "crates-" + System.nanoTime());
        AutoDjCrateStore.setCrateDirOverrideForTest(crateDir);
        File playlistDir = new File(dir, "autofiller-playlists-" + System.nanoTime());
        AutoDjCrate.setAutoFillerPlaylistDirOverrideForTest(playlistDir);
        try {
            runAll(dir, crateDir, playlistDir);
        } finally {
            // The overrides are undone in the finally even when a test throws, so no later code
            // runs against the test connection or directories.
            TrackAnalysisDatabase.setConnectionForTest(null);
            try {
                // A failure while closing must not hide an exception from runAll.
                sidecarConn.close();
            } catch (Exception ignore) {
            }
            AutoDjCrateStore.setCrateDirOverrideForTest(null);
            AutoDjCrate.setAutoFillerPlaylistDirOverrideForTest(null);
        }
    }

    private static void runAll(File dir, File crateDir, File playlistDir) throws Exception
    {
        // Each of these silent fixtures is 6 seconds long. That keeps the no-grid fallback trigger
        // and the short-track guard within reach of the tests' waits.
        File toneA1 = writeSilence(dir, "auto-a1.wav", 6.0);
        File toneA2 = writeSilence(dir, "auto-a2.wav", 6.0);
        File toneB1 = writeSilence(dir, "auto-b1.wav", 6.0);
        File bad    = new File(dir, "auto-missing.wav"); // never created, so loading it fails

        // Click-track fixtures with real transients for the grid
        // analyzer; the incoming runs slightly off 130 BPM for the
        // SYNC exercises.
        File clickA = new File(dir, "auto-click-a.wav");
        File clickB = new File(dir, "auto-click-b.wav");
        // Arguments here follow writeClickTrack's order: bpm, then a phase value (0.15 vs 0.55
        // keeps the pair out of phase so SYNC has work to do), then 30 seconds of length.
        BeatGridSelfTest.writeClickTrack(clickA, 130.0, 0.15, 30, true);
        BeatGridSelfTest.writeClickTrack(clickB, 130.4, 0.55, 30, true);
        // Identical-BPM pair for the anti-ratchet soak.
        File ratchetA = new File(dir, "auto-ratchet-a.wav");
        File ratchetB = new File(dir, "auto-ratchet-b.wav");
        BeatGridSelfTest.writeClickTrack(ratchetA, 130.0, 0.15, 30, true);
        BeatGridSelfTest.writeClickTrack(ratchetB, 130.0, 0.55, 30, true);

        // Short outgoing and long incoming for the cut-on-the-one and
        // failed-transition tests.
        File cutOutgoing = writeSilence(dir, "auto-cut-outgoing.wav", 6.0);
        File cutIncoming = writeSilence(dir, "auto-cut-incoming.wav", 30.0);

        // Order matters. The crate and feeder checks need no deck, and the grid spike and race
        // guard use the analyzer before any deck test depends on stored grids. All deck tests
        // share one DeckMixer and reset it with resetBoth.
        runCrateLoop();
        runCrateEditing();
        runCrateFeeders(dir);
        runStage3Feeders(dir, playlistDir);
        runGridRoundTripSpike(clickA);
        runAnalyzeOneRaceGuard(dir);
        // One mixer for every deck test, so each test must leave it reset or the next one inherits
        // its state.
        DeckMixer mix = DeckMixer.create();
        // Runs before any other deck test touches the store, so the store is still freshly seeded
        // with only Default.
        runCrateStore(mix, crateDir);
        runTriggerFiresAndTransitions(mix, toneA1, toneA2);
        runSkipBadTrack(mix, toneA1, bad, toneB1);
        runYieldMidTransition(mix, toneA1, toneA2);
        runManualTouchWhileArmedIdle(mix, toneA1);
        runEnergyMatchedCue(mix, dir);
        runFilterLoopBuild(mix, dir);
        runBassSwap(mix, dir);
        runEchoOut(mix, dir);
        runFailedLoadClearsIdentity(mix, dir, clickA);
        runSilenceTrim(mix, dir);
        runTempoReturnToNormal(mix, clickA);
        // Longer fixtures for the beatmatched soak, analyzed up front
        // so their grids are ready before the first transition.
        File longA = new File(dir, "auto-click-long-a.wav");
        File longB = new File(dir, "auto-click-long-b.wav");
        BeatGridSelfTest.writeClickTrack(longA, 130.0, 0.15, 60, true);
        BeatGridSelfTest.writeClickTrack(longB, 130.4, 0.55, 60, true);
        // Grids are analyzed before arming. Without a stored grid the beatmatched transitions
        // would fall back to a plain crossfade, and the synced checks would fail.
        BeatGridAnalyzer.get().analyzeOne(longA.getPath());
        BeatGridAnalyzer.get().analyzeOne(longB.getPath());
        // These run late, after the single-transition tests, because they take the longest.
        runFiveBeatmatchedTransitions(mix, longA, longB);
        runYieldMidSync(mix, clickA, clickB);
        runAntiRatchet(mix, ratchetA, ratchetB);
        runShortTrackGuard(mix, dir);
        runCrateSwitchMidTransition(mix, clickA, clickB, ratchetA, ratchetB);
        runCrateMultiRemove();
        runYieldClassification(mix, clickA);
        runFilterFadeRecipe(mix, clickA, clickB);
        // Both use the same cut fixtures; each reanalyzes the outgoing track itself.
        runFailedTransitionDoesNotWedge(mix, cutOutgoing, cutIncoming);
        runCutOnTheOne(mix, cutOutgoing, cutIncoming);
    }

    /**
     * The named-crate store: seeding, create, switch, write-through to
     * one file per crate, and delete down to (but never past) the last
     * crate.
     */
    private static void runCrateStore(DeckMixer mix, File crateDir) throws Exception
    {
        System.out.println();
        System.out.println("-- stage 3: crate store -- named crates, switch, write-through --");

        AutoDj auto = mix.autoDj();
        // The store is the one AutoDj holds, so the crates created here persist into later tests.
        // That is why runCrateSwitchMidTransition switches back to Default when it finishes.
        AutoDjCrateStore store = auto.crateStore();

        // Seeded: a fresh store has a real crate to fill.
        check(store.getCrateNames().contains("Default"),
                "store seeds a Default crate on first construction (got: "
                        + store.getCrateNames() + ")");
        check("Default".equals(store.activeCrateName()),
                "Default starts active");
        // This is a reference comparison. A copy would let edits through auto.crate() miss the
        // store's write-through.
        check(auto.crate() == store.activeCrate(),
                "AutoDj's live crate reference IS the active crate, not a copy");

        // Create, and the name comes back usable.
        String created = store.createCrate("  Warmup Set  ");
        check("Warmup Set".equals(created),
                "createCrate sanitizes and returns the usable name (got: " + created + ")");
        check(store.getCrateNames().contains("Warmup Set"),
                "new crate appears in the name list");
        // Duplicates are detected after sanitizing, so "Warmup Set" matches the trimmed earlier
        // name.
        check(store.createCrate("Warmup Set") == null,
                "creating a duplicate (sanitized) name is refused");

        // Switch, and the live reference follows it.
        store.setActiveCrate("Warmup Set");
        check("Warmup Set".equals(store.activeCrateName()),
                "active crate switched");
        check(auto.crate() == store.activeCrate(),
                "AutoDj's live crate reference followed the switch");

        // Write-through: no save command anywhere, editing IS the save.
        auto.crate().add("track-a.mp3");
        auto.crate().add("track-b.mp3");
        // One file per crate, named after the crate display name plus .txt, inside the overridden
        // crate directory.
        File writtenFile = new File(crateDir, "Warmup Set.txt");
        check(writtenFile.isFile(),
                "write-through created the crate's file on every mutation");
        List<String> fileLines = Files.readAllLines(writtenFile.toPath());
        check(fileLines.contains("track-a.mp3") && fileLines.contains("track-b.mp3"),
                "the file on disk holds both added tracks (got: " + fileLines + ")");
        check(fileLines.stream().anyMatch(l -> l.equalsIgnoreCase("# name: Warmup Set")),
                "the file carries its own display name in a # comment, projectM-playlist style");

        // Delete: everything but Default goes, and the last crate is
        // refused.
        store.setActiveCrate("Default");
        check(store.getCrateNames().size() >= 2,
                "sanity: still at least two crates before delete");
        // Deletes every non-Default crate. The null guard stops the loop if only non-Default names
        // could remain, so it cannot spin forever.
        while (store.getCrateNames().size() > 1) {
            String victim = store.getCrateNames().stream()
                    .filter(n -> !n.equals("Default"))
                    .findFirst()
                    .orElse(null);
            if (victim == null) break;
            store.deleteCrate(victim);
        }
        check(store.getCrateNames().equals(List.of("Default")),
                "deleted down to the last crate (got: " + store.getCrateNames() + ")");
        check(!writtenFile.isFile(),
                "...and its file was deleted too");
        int before = store.getCrateNames().size();
        // Deleting the last remaining crate must be a no-op, not an empty store.
        store.deleteCrate("Default");
        check(store.getCrateNames().size() == before,
                "deleteCrate refuses to delete the LAST remaining crate");
    }

    /**
     * A click-track fixture round-trips to a usable grid headlessly,
     * before any grid-dependent check builds on that.
     */
    private static void runGridRoundTripSpike(File clickA)
    {
        System.out.println();
        System.out.println("-- spike: a click-track fixture round-trips to a usable grid headlessly --");
        // Runs before every grid-dependent test, so a broken round trip shows up here by name
        // instead of as a string of later failures.
        boolean stored = BeatGridAnalyzer.get().analyzeOne(clickA.getPath());
        check(stored, "analyzeOne() decoded the fixture and stored a grid for it");
        TrackAnalysis.Result r = TrackAnalysis.forPath(clickA.getPath());
        check(r.hasGrid(), "...and forPath() reads it back as usable (bpm=" + r.bpm
                + ", offset=" + r.gridOffset + ")");
    }


    /**
     * A1 — cut-on-the-one. Not beatmatched, so SYNC cannot run; the
     * outgoing has a grid, so the cut can still land on a bar.
     */
    private static void runCutOnTheOne(DeckMixer mix, File cutOutgoing, File cutIncoming) throws Exception
    {
        System.out.println();
        System.out.println("-- A1: cut-on-the-one lands when SYNC can't, but the outgoing has a grid --");
        // The shared cut fixtures are also used by the wedge test that runs just before this one.
        // resetBoth leaves neither deck playing, so this test starts clean.
        resetBoth(mix);
        // Analyzed ahead of the trigger so the outgoing's grid is
        // already stored when the transition looks for it.
        BeatGridAnalyzer.get().analyzeOne(cutOutgoing.getPath());
        TrackAnalysis.Result r = TrackAnalysis.forPath(cutOutgoing.getPath());
        check(r.hasGrid(), "cut-test: the outgoing fixture's grid is stored and usable ahead of the trigger (bpm="
                + r.bpm + ")");

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(cutOutgoing.getPath());
        a.play();
        check(a.player().isPlaying(), "cut-test: deck A playing before arming");
        // Play most of the short outgoing before arming, so the
        // trigger is reached within this test's wait.
        Thread.sleep(3800);
        auto.crate().add(cutIncoming.getPath());
        // Clears recipe history so the no-repeat rule cannot steer the selector away from
        // cut-on-the-one because an earlier test used it.
        auto.clearRecipeHistoryForTest();
        auto.arm();

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 15_000);
        check(transitioned, "cut-test: a transition landed (completed=" + auto.transitionsCompleted()
                + ", state=" + auto.state() + ")");
        check("cut-on-the-one".equals(auto.lastTransitionRecipe()),
                "cut-test: the selector actually chose cut-on-the-one (got: "
                        + auto.lastTransitionRecipe() + ", rejects=" + auto.lastTransitionRejects() + ")");
        // Disarms before the deck checks, so no further transition can change the decks while they
        // are being read.
        auto.disarm();

        check(!auto.lastTransitionSynced(),
                "cut-test: not beatmatched -- the short-track guard skipped SYNC entirely");
        check(!a.player().isPlaying(), "cut-test: the outgoing deck (A) was stopped by the cut");
        check(mix.deck(Deck.Id.B).player().isPlaying(), "cut-test: the incoming deck (B) is playing");
        float pos = mix.crossfader().position();
        // Above 0.95 rather than exactly 1.0, which tolerates float settling after the cut.
        check(pos > 0.95f, "cut-test: crossfader landed hard on B's extreme (pos=" + pos + ")");

        resetBoth(mix);
    }

    /**
     * Removing a multi-selection must take exactly the selected rows.
     * Removing index 0 first shifts every later item's index down by
     * one, so iterating a non-contiguous selection forwards would
     * silently remove the wrong items.
     */
    private static void runCrateMultiRemove()
    {
        System.out.println();
        System.out.println("-- removing a crate multi-selection takes the right tracks --");

        AutoDjCrate c = new AutoDjCrate();
        // Six items, track0 through track5, so index i holds "track" + i.
        for (int i = 0; i < 6; i++) c.add("track" + i + ".mp3");
        check(c.size() == 6, "six tracks in the crate to start");

        // Non-contiguous on purpose: forward removal of 0 would
        // shift index 4's item down to 3, and removing "index 2"
        // would then take the wrong track entirely.
        int removed = AutoDjCratePane.removeIndices(c, new int[] { 4, 0, 2 });
        check(removed == 3, "three rows removed (got " + removed + ")");
        List<String> left = c.snapshot();
        check(left.size() == 3, "three left (got " + left.size() + ")");
        // WHICH tracks survived, not just how many.
        check(left.contains("track1.mp3") && left.contains("track3.mp3") && left.contains("track5.mp3"),
                "the SURVIVORS are exactly 1, 3 and 5 -- got " + left + ". Removing forwards "
                        + "instead would have taken 0, 3 and 5 and left the wrong set, which a "
                        + "count-only check would have passed");

        // Ctrl-A + Remove: a full selection removes everything.
        AutoDjCrate all = new AutoDjCrate();
        for (int i = 0; i < 4; i++) all.add("x" + i + ".mp3");
        int n = AutoDjCratePane.removeIndices(all, new int[] { 0, 1, 2, 3 });
        check(n == 4 && all.isEmpty(),
                "ctrl-A then Remove empties the crate (removed " + n + ", size " + all.size() + ")");

        check(AutoDjCratePane.removeIndices(c, new int[0]) == 0,
                "an empty selection removes nothing");
        // A null crate returns 0 rather than throwing.
        check(AutoDjCratePane.removeIndices(null, new int[] { 0 }) == 0,
                "and a null crate is refused rather than throwing");
    }

    /**
     * Yield classes: GARNISH and STRUCTURAL touches leave Auto DJ
     * armed; TRANSPORT, and the no-arg touch, disarm it.
     */
    private static void runYieldClassification(DeckMixer mix, File track) throws Exception
    {
        System.out.println();
        System.out.println("-- yield split: TRANSPORT interrupts, GARNISH and STRUCTURAL do not --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(track.getPath());
        a.play();
        // Lets playback start before arming, so arm() sees a playing deck A.
        Thread.sleep(300);

        // Reuses the playing track as the queued one. Only the state changes are checked here, so
        // no transition needs to land.
        auto.crate().add(track.getPath());
        auto.arm();
        check(auto.state() == AutoDj.State.ARMED, "armed (state=" + auto.state() + ")");

        // Touches are applied in escalating order, so only the last kind, TRANSPORT, is expected
        // to end in OFF.
        auto.onManualTouch(AutoDj.Yield.GARNISH);
        check(auto.state() == AutoDj.State.ARMED,
                "a GARNISH touch (FX, roll, an FX-mode pad) leaves Auto DJ armed -- "
                        + "a DJ must be able to play over an automated set (state=" + auto.state() + ")");

        auto.onManualTouch(AutoDj.Yield.STRUCTURAL);
        check(auto.state() == AutoDj.State.ARMED,
                "a STRUCTURAL touch (loop in/out, resize) does not DISARM it either -- a "
                        + "running loop suspends the countdown by itself, via the position wrap "
                        + "(state=" + auto.state() + ")");

        auto.onManualTouch(AutoDj.Yield.TRANSPORT);
        check(auto.state() == AutoDj.State.OFF,
                "a TRANSPORT touch (hot-cue jump, beat jump, brake, the crossfader) DOES "
                        + "yield -- it moved the playhead, so bars-remaining is meaningless now "
                        + "(state=" + auto.state() + ")");

        // The no-arg form is still TRANSPORT.
        auto.arm();
        check(auto.state() == AutoDj.State.ARMED, "re-armed");
        auto.onManualTouch();
        check(auto.state() == AutoDj.State.OFF,
                "the no-arg onManualTouch() is still TRANSPORT -- the crossfader, the tempo "
                        + "faders and the OG transport all rely on that");

        auto.disarm();
        resetBoth(mix);
    }

    /**
     * Filter-fade on a beatmatched pair: the selector chooses it,
     * and both decks' FX racks are bypassed again afterwards.
     */
    private static void runFilterFadeRecipe(DeckMixer mix, File first, File second) throws Exception
    {
        System.out.println();
        System.out.println("-- M5: filter-fade claims a beatmatched pair and cleans up --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        a.load(first.getPath());
        a.play();
        Thread.sleep(400);
        auto.crate().add(second.getPath());
        auto.clearRecipeHistoryForTest();
        // Six bars keeps the transition within the 60-second wait on the 30-second click fixtures.
        auto.setTriggerBars(6);
        // Long enough for SYNC to lock on the slightly drifting pair;
        // the filter only runs beatmatched.
        auto.setSyncLockTimeoutMs(15_000L);
        auto.arm();

        int before = auto.transitionsCompleted();
        boolean landed = waitFor(() -> auto.transitionsCompleted() > before, 60_000);
        check(landed, "a transition landed (recipe: " + auto.lastTransitionRecipe() + ")");
        auto.disarm();

        // Without a landing, the recipe checks below would only report the same failure again.
        if (!landed) {
            resetBoth(mix);
            return;
        }
        check(auto.lastTransitionSynced(),
                "it was beatmatched, so filter-fade was actually eligible");
        check("filter-fade".equals(auto.lastTransitionRecipe()),
                "the selector chose filter-fade over the floor (got "
                        + auto.lastTransitionRecipe() + ", rejects=" + auto.lastTransitionRejects() + ")");

        // Give the filter a moment to finish rather than asserting
        // mid-automation.
        Thread.sleep(300);
        check(a.fxRack().isBypassed(),
                "deck A's FX rack is bypassed again -- Auto DJ's own filter was restored, not left swept");
        check(b.fxRack().isBypassed(), "...and deck B's too");
        resetBoth(mix);
    }

    /**
     * A recipe that fails without a yield must not wedge Auto DJ:
     * pausing the outgoing deck once the transition has started makes
     * the cut fail, and a further transition must still complete.
     */
    private static void runFailedTransitionDoesNotWedge(DeckMixer mix, File cutOutgoing, File cutIncoming)
            throws Exception
    {
        System.out.println();
        System.out.println("-- A1: a recipe that fails without a yield re-arms instead of wedging --");
        resetBoth(mix);

        BeatGridAnalyzer.get().analyzeOne(cutOutgoing.getPath());

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        a.load(cutOutgoing.getPath());
        a.play();
        // Same 3.8-second head start as the cut test, so a transition starts within the 15-second
        // wait.
        Thread.sleep(3800);
        auto.crate().add(cutIncoming.getPath());
        auto.clearRecipeHistoryForTest();
        auto.arm();

        // The failure is manufactured rather than left to chance:
        // pausing the outgoing after the transition starts.
        boolean started = waitFor(() -> auto.state() == AutoDj.State.TRANSITIONING, 15_000);
        check(started, "wedge-test: a transition started (state=" + auto.state() + ")");
        if (!started) {
            auto.disarm();
            resetBoth(mix);
            return;
        }
        // Pausing the outgoing after TRANSITIONING is reached makes the cut fail on its own terms,
        // with no onManualTouch. The yield path therefore never runs.
        a.pause();

        int before = auto.transitionsCompleted();
        // The failed recipe's handling gets 4.5 seconds before the incoming deck is inspected.
        Thread.sleep(4500); // give the recipe its shot
        // The prefetched incoming track must survive the failed cut; otherwise the next attempt
        // would have nothing to land.
        check(b.loadedPath() != null, "wedge-test: the incoming deck still holds its prefetched crate track"
                + " (" + b.loadedPath() + ")");
        // Resumes the outgoing so the trigger can fire again.
        a.play(); // let the cycler take another item

        boolean carriedOn = waitFor(() -> auto.transitionsCompleted() > before, 30_000);
        check(carriedOn, "wedge-test: Auto DJ COMPLETED a further transition after the failed cut"
                + " -- the set goes on (completed " + before + " -> " + auto.transitionsCompleted()
                + ", state=" + auto.state() + ")");

        auto.disarm();
        a.stop();
        resetBoth(mix);
    }


    /**
     * Two concurrent analyzeOne() calls on the same unanalyzed file:
     * exactly one claims and stores the grid, and the other returns
     * almost at once instead of doing its own redundant decode.
     */
    private static void runAnalyzeOneRaceGuard(File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- rig-round-2 finding #4: analyzeOne() no longer races itself --");

        // A fresh, unanalyzed fixture long enough that the real decode
        // takes measurable time.
        File raceFixture = new File(dir, "auto-race-fixture.wav");
        BeatGridSelfTest.writeClickTrack(raceFixture, 128.0, 0.20, 30, true);
        String path = raceFixture.getPath();

        BeatGridAnalyzer analyzer = BeatGridAnalyzer.get();
        // One slot per thread, in arrays because lambdas can only capture effectively final
        // locals. join() makes each thread's writes visible to this thread afterwards.
        long[] duration = new long[2];
        boolean[] result = new boolean[2];
        Throwable[] failure = new Throwable[2];
        Runnable call0 = () -> {
            try {
                long t0 = System.nanoTime();
                result[0] = analyzer.analyzeOne(path);
                // Elapsed time in milliseconds, from nanoTime so wall-clock changes cannot skew
                // it.
                duration[0] = (System.nanoTime() - t0) / 1_000_000L;
            } catch (Throwable t) {
                failure[0] = t;
            }
        };
        Runnable call1 = () -> {
            try {
                long t0 = System.nanoTime();
                result[1] = analyzer.analyzeOne(path);
                duration[1] = (System.nanoTime() - t0) / 1_000_000L;
            } catch (Throwable t) {
                failure[1] = t;
            }
        };
        Thread t0 = new Thread(call0, "race-thread-0");
        Thread t1 = new Thread(call1, "race-thread-1");
        t0.start();
        // Slightly apart, not exactly aligned.
        Thread.sleep(5);
        t1.start();
        // Bounded joins: a hung call leaves its slots at their defaults (false, 0) instead of
        // blocking the harness.
        t0.join(30_000);
        t1.join(30_000);

        check(failure[0] == null && failure[1] == null,
                "both concurrent calls completed without throwing (got "
                        + failure[0] + " / " + failure[1] + ")");
        // With booleans, "not equal" means exactly one true: both true means a double decode, and
        // both false means neither stored.
        check(result[0] != result[1],
                "exactly one of the two concurrent calls actually claimed and stored the grid, "
                        + "not both and not neither (got " + result[0] + " / " + result[1] + ")");
        // The losing call must return without decoding at all, so it
        // is far faster than the winner.
        long shortest = Math.min(duration[0], duration[1]);
        long longest = Math.max(duration[0], duration[1]);
        System.out.println("  race durations: " + duration[0] + "ms / " + duration[1] + "ms");
        // The 20ms bound assumes the loser returns without decoding, while the 30-second fixture
        // takes the winner much longer.
        check(shortest < 20,
                "the LOSING call returned near-instantly, not after its own redundant decode "
                        + "(shortest was " + shortest + "ms)");
        check(longest > shortest,
                "the WINNING call did the real work (longest was " + longest + "ms, shortest "
                        + shortest + "ms)");
        TrackAnalysis.Result r = TrackAnalysis.forPath(path);
        check(r.hasGrid(), "the grid the winning call stored is readable back (bpm=" + r.bpm + ")");
    }

    private static void runCrateLoop()
    {
        System.out.println();
        System.out.println("-- crate: takeNext() wraps rather than running dry --");
        AutoDjCrate crate = new AutoDjCrate();
        // An empty crate returns null from takeNext() rather than throwing.
        check(crate.takeNext() == null, "empty crate: takeNext() returns null, not an exception");

        crate.add("a");
        crate.add("b");
        crate.add("c");
        check(crate.size() == 3, "crate holds what was added");

        String[] seen = new String[7];
        // Seven draws from three items wrap past the end twice. Index 6 returns to "a", proving
        // the cursor wraps rather than stopping.
        for (int i = 0; i < 7; i++) seen[i] = crate.takeNext();

        check(seen[0].equals("a") && seen[1].equals("b") && seen[2].equals("c")
                        && seen[3].equals("a") && seen[4].equals("b") && seen[5].equals("c")
                        && seen[6].equals("a"),
                "7 draws from a 3-item crate: a,b,c,a,b,c,a -- Casey's LOOP call, not stop-on-empty "
                        + "(got " + String.join(",", seen) + ")");
    }

    /**
     * Crate editing: moves and removes, and the dispatched-index
     * marker following its item through both.
     */
    private static void runCrateEditing()
    {
        System.out.println();
        System.out.println("-- crate editing: move/remove, and markers follow their item --");

        AutoDjCrate crate = new AutoDjCrate();
        crate.add("a");
        crate.add("b");
        crate.add("c");

        // move(index, delta): a delta of +1 moves the item one slot later, swapping it with its
        // neighbour.
        check(crate.move(0, 1), "move(0,+1) swaps a and b");
        check(crate.snapshot().equals(List.of("b", "a", "c")),
                "...order is now b,a,c (got " + crate.snapshot() + ")");

        // Both calls would leave the list: index 0 cannot move up, and the last index cannot move
        // down.
        check(!crate.move(0, -1) && !crate.move(2, 1),
                "move() past either end refuses rather than throwing");
        check(crate.remove(1), "remove(1) removes 'a'");
        check(crate.snapshot().equals(List.of("b", "c")),
                "...leaving b,c (got " + crate.snapshot() + ")");
        check(!crate.remove(5) && !crate.remove(-1),
                "remove() out of range refuses rather than throwing");

        // The marker must always point at the same item it did
        // before a move or remove, not the same index.
        AutoDjCrate crate2 = new AutoDjCrate();
        // -1 means nothing has been dispatched, so it cannot be confused with index 0.
        check(crate2.lastDispatchedIndex() == -1,
                "nothing dispatched yet -- -1, not 0");
        crate2.add("x");
        crate2.add("y");
        crate2.add("z");
        crate2.takeNext(); // "x" dispatched at index 0
        check(crate2.lastDispatchedIndex() == 0,
                "after one takeNext(), index 0 was dispatched");
        crate2.takeNext(); // "y" dispatched at index 1
        check(crate2.lastDispatchedIndex() == 1,
                "after a second, index 1");

        // Move the just-played item (index 1, "y") down one slot,
        // to index 2 — it should follow its string, not stay at 1.
        check(crate2.move(1, 1), "move the just-played item (index 1) down a slot");
        check(crate2.lastDispatchedIndex() == 2,
                "...and the marker moved WITH it, to index 2 (got "
                        + crate2.lastDispatchedIndex() + ")");

        // Remove a DIFFERENT item (index 0, "x") — the marker
        // should follow "y" down to index 1, not stay at 2.
        check(crate2.remove(0), "remove the OTHER item (index 0, not the dispatched one)");
        check(crate2.lastDispatchedIndex() == 1,
                "...the marker shifted down to stay on the same item, index 1 (got "
                        + crate2.lastDispatchedIndex() + ")");

        // Remove the dispatched item itself — no ghost marker
        // should survive pointing at whatever took its place.
        check(crate2.remove(1), "now remove the dispatched item itself");
        check(crate2.lastDispatchedIndex() == -1,
                "...its marker clears to -1 rather than pointing at whatever took its place");
    }

    /**
     * The folder-drop and m3u feeders, against local filesystem
     * fixtures.
     */
    private static void runCrateFeeders(File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- crate feeders: folder-drop and m3u import --");

        // Folder: files added in name order, subdirectories skipped.
        File folder = new File(dir, "crate-folder");
        folder.mkdirs();
        // Created in c, a, b order so that a name-sorted result cannot come from creation order by
        // accident.
        writeSilence(folder, "c-track.wav", 1.0);
        writeSilence(folder, "a-track.wav", 1.0);
        writeSilence(folder, "b-track.wav", 1.0);
        // A subdirectory must not count as a track.
        new File(folder, "sub").mkdirs(); // must not be added as a "track"

        AutoDjCrate crate = new AutoDjCrate();
        int added = crate.addFolder(folder);
        check(added == 3, "addFolder added exactly the 3 files, not the sub-folder (got " + added + ")");
        List<String> snap = crate.snapshot();
        check(snap.size() == 3
                        && new File(snap.get(0)).getName().equals("a-track.wav")
                        && new File(snap.get(1)).getName().equals("b-track.wav")
                        && new File(snap.get(2)).getName().equals("c-track.wav"),
                "...in NAME order regardless of creation order (got " + snap + ")");
        // A regular file in place of a folder counts as non-existent here; auto-missing.wav is
        // never created.
        check(crate.addFolder(null) == 0 && crate.addFolder(new File(dir, "auto-missing.wav")) == 0,
                "a null or non-existent folder adds nothing rather than throwing");

        // m3u: a comment, a blank line, a relative and an absolute
        // entry, a missing file and a URL; only the two real local
        // files may be added.
        File m3uDir = new File(dir, "crate-m3u");
        m3uDir.mkdirs();
        File relTrack = writeSilence(m3uDir, "rel-track.wav", 1.0);
        File absTrack = writeSilence(dir, "abs-track.wav", 1.0);
        File playlist = new File(m3uDir, "set.m3u");
        try (PrintWriter pw = new PrintWriter(new FileWriter(playlist))) {
            pw.println("# a comment");
            pw.println();
            // A bare file name, which must resolve against the playlist's own directory rather
            // than the working directory.
            pw.println(relTrack.getName());               // resolves relative to the playlist's own dir
            pw.println(absTrack.getAbsolutePath());       // absolute entry
            pw.println("does-not-exist.wav");             // missing relative file — must be skipped
            pw.println("https://example.invalid/stream.mp3"); // URL — not a local file
        }
        AutoDjCrate crate2 = new AutoDjCrate();
        int m3uAdded = crate2.addM3u(playlist);
        check(m3uAdded == 2,
                "addM3u added exactly the 2 real local files (got " + m3uAdded + ")");
        List<String> snap2 = crate2.snapshot();
        // Compared by absolute file as well as by string, so either path form the crate stores
        // passes.
        check(snap2.contains(relTrack.getAbsolutePath())
                        || snap2.stream().anyMatch(p -> new File(p).getAbsoluteFile().equals(relTrack.getAbsoluteFile())),
                "the relative line resolved against the m3u's OWN parent dir, not the cwd");
        check(snap2.stream().anyMatch(p -> new File(p).getAbsoluteFile().equals(absTrack.getAbsoluteFile())),
                "the absolute line resolved as-is");
        check(snap2.stream().noneMatch(p -> p.contains("does-not-exist") || p.contains("example.invalid")),
                "the missing file and the URL were both skipped, not added as dead crate entries");

        check(crate2.addM3u(null) == 0 && crate2.addM3u(new File(dir, "auto-missing.wav")) == 0,
                "a null or non-existent m3u adds nothing rather than throwing");
    }

    /**
     * Fill-from-genre without a live library, and AutoFiller playlist
     * discovery and import from the redirected playlist directory.
     */
    private static void runStage3Feeders(File dir, File playlistDir) throws Exception
    {
        System.out.println();
        System.out.println("-- stage 3 feeders: fill-from-genre + AutoFiller-playlist import --");

        AutoDjCrate crate = new AutoDjCrate();

        // No live library in this headless harness -> nothing added,
        // and no throw.
        int genreAdded = crate.fillFromGenre("Rock");
        check(genreAdded == 0 && crate.isEmpty(),
                "fillFromGenre gracefully adds nothing when there is no live library "
                        + "(headless harness) -- no throw, no phantom entries (got " + genreAdded + ")");
        List<String> genres = AutoDjCrate.availableGenres();
        check(genres != null,
                "availableGenres() returns an empty list, not null, when there is no live library");

        // Nothing to offer before the fixture directory has anything
        // in it.
        check(AutoDjCrate.availableAutoFillerPlaylists().isEmpty(),
                "no AutoFiller playlists visible before the fixture dir has anything in it");

        playlistDir.mkdirs();
        File afTrackA = writeSilence(dir, "autofiller-track-a.wav", 1.0);
        File afTrackB = writeSilence(dir, "autofiller-track-b.wav", 1.0);
        File afPlaylist = new File(playlistDir, "Warmup Favorites.m3u");
        // Entries are absolute, so import does not depend on how relative lines resolve.
        try (PrintWriter pw = new PrintWriter(new FileWriter(afPlaylist))) {
            pw.println("# AutoFiller playlist");
            pw.println(afTrackA.getAbsolutePath());
            pw.println(afTrackB.getAbsolutePath());
        }

        List<String> playlists = AutoDjCrate.availableAutoFillerPlaylists();
        // Playlists are listed by file name, extension included, and imported by that same name.
        check(playlists.contains("Warmup Favorites.m3u"),
                "the fixture playlist is visible to the picker (got: " + playlists + ")");

        AutoDjCrate crate2 = new AutoDjCrate();
        int imported = crate2.addFromAutoFillerPlaylist("Warmup Favorites.m3u");
        check(imported == 2, "addFromAutoFillerPlaylist imported both real tracks (got " + imported + ")");
        List<String> snap = crate2.snapshot();
        check(snap.contains(afTrackA.getAbsolutePath()) && snap.contains(afTrackB.getAbsolutePath()),
                "...and they are the exact tracks the playlist named (got: " + snap + ")");

        check(crate2.addFromAutoFillerPlaylist("does-not-exist.m3u") == 0,
                "importing a playlist name that doesn't resolve to a file adds nothing, does not throw");
        check(crate2.addFromAutoFillerPlaylist(null) == 0,
                "a null playlist name adds nothing rather than throwing");
    }

    /**
     * The no-grid fallback trigger fires on a silent fixture and the
     * transition lands on deck B as a plain crossfade, with the
     * fallback reason recorded.
     */
    private static void runTriggerFiresAndTransitions(DeckMixer mix, File first, File next) throws Exception
    {
        System.out.println();
        System.out.println("-- trigger (no-grid fallback) fires and completes a plain transition --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(first.getPath());
        a.play();
        Thread.sleep(300);
        check(a.player().isPlaying(), "deck A playing before arming");

        auto.crate().add(next.getPath());
        // Short trigger settings so the fallback fires within this
        // short fixture.
        auto.setTriggerFallbackSeconds(1.0);
        auto.setTriggerBars(1);
        auto.setSyncLockTimeoutMs(300L);
        auto.arm();
        // Either ARMED or already TRANSITIONING is accepted, since a short trigger can fire almost
        // at once.
        check(auto.state() != AutoDj.State.OFF, "armed (or already transitioning) -- not OFF");

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 25_000);
        check(transitioned, "a transition landed (completed=" + auto.transitionsCompleted()
                + ", state=" + auto.state() + ")");

        // Auto DJ starts with A active, so the first transition lands on B.
        check(next.getPath().equals(mix.deck(Deck.Id.B).loadedPath()) && auto.activeId() == Deck.Id.B,
                "it landed on Deck B with the queued track (active=" + auto.activeId()
                        + " B.loadedPath=" + mix.deck(Deck.Id.B).loadedPath() + ")");
        // The landing stops the outgoing deck, which is the opposite of a yield.
        check(!a.player().isPlaying(), "the outgoing deck (A) was stopped at the landing");
        check(mix.deck(Deck.Id.B).player().isPlaying(), "the incoming deck (B) is playing");
        float pos = mix.crossfader().position();
        check(pos > 0.95f, "crossfader landed hard on B's extreme (pos=" + pos + ")");

        // Silent fixtures have no beat structure, so the transition
        // must report the plain-crossfade path rather than claim
        // beatmatching it never did.
        check(!auto.lastTransitionSynced(),
                "transition correctly fell back to plain crossfade, not silently BEATMATCHED");
        check(auto.lastTransitionFallbackReason() != null,
                "...and the fallback reason is recorded (" + auto.lastTransitionFallbackReason() + ")");

        auto.disarm();
        resetBoth(mix);
    }

    /**
     * A crate entry that genuinely fails to load must be skipped
     * without throwing, and the NEXT valid entry must still be
     * picked up.
     */
    private static void runSkipBadTrack(DeckMixer mix, File first, File missing, File good) throws Exception
    {
        System.out.println();
        System.out.println("-- a crate entry that fails to load is skipped, not fatal --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(first.getPath());
        a.play();
        Thread.sleep(300);

        // The missing entry is queued first, so the good one is reached only if the bad load is
        // skipped.
        auto.crate().add(missing.getPath());
        auto.crate().add(good.getPath());
        // Same short trigger settings as runTriggerFiresAndTransitions.
        auto.setTriggerFallbackSeconds(1.0);
        auto.setTriggerBars(1);
        auto.setSyncLockTimeoutMs(300L);
        auto.arm();

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 25_000);
        check(transitioned, "a transition landed (completed=" + auto.transitionsCompleted() + ")");
        // Compares path strings, so the crate must hand the path to the deck unchanged.
        check(good.getPath().equals(mix.deck(Deck.Id.B).loadedPath()),
                "the bad entry was skipped and the transition landed on the GOOD one instead "
                        + "(B.loadedPath=" + mix.deck(Deck.Id.B).loadedPath() + ")");

        auto.disarm();
        resetBoth(mix);
    }

    /**
     * The real yield test — catch the transition actually
     * mid-fade (not "armed but idle"), touch it, and confirm it
     * stops exactly there: no finish, no snap to either end of
     * the crossfader.
     */
    private static void runYieldMidTransition(DeckMixer mix, File first, File next) throws Exception
    {
        System.out.println();
        System.out.println("-- a manual touch mid-fade stops it exactly there, no finish, no snap-back --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(first.getPath());
        a.play();
        Thread.sleep(300);

        auto.crate().add(next.getPath());
        // Short trigger settings so the transition starts early
        // enough in the short fixture to be caught mid-fade.
        auto.setTriggerFallbackSeconds(5.5);
        auto.setTriggerBars(3);
        auto.setSyncLockTimeoutMs(300L);
        auto.arm();

        boolean started = waitFor(() -> auto.state() == AutoDj.State.TRANSITIONING, 3000);
        check(started, "transition actually started (state=" + auto.state() + ")");
        if (!started) { resetBoth(mix); return; }
        // 400ms in, the fade is expected to sit strictly between the two ends.
        Thread.sleep(400); // let the fade get under way

        float posAtTouch = mix.crossfader().position();
        // The bounds of 0.01 and 0.99 exclude both ends, so a fade that never started or had
        // already finished fails.
        check(posAtTouch > 0.01f && posAtTouch < 0.99f,
                "caught it genuinely mid-fade, not at either end (pos=" + posAtTouch + ")");

        auto.onManualTouch();
        check(auto.state() == AutoDj.State.OFF, "state drops to OFF immediately on the touch");

        // Any fade step still scheduled gets half a second to show itself as movement.
        Thread.sleep(500); // time for any leftover fade to show itself
        float posAfter = mix.crossfader().position();
        // The fader must stay within 0.01 of where it was at the touch.
        check(Math.abs(posAfter - posAtTouch) < 0.01f,
                "the fader did not move again after the touch (" + posAtTouch + " -> " + posAfter + ")");
        check(a.player().isPlaying(),
                "the outgoing deck (A) was NOT stopped -- yield leaves decks as found, no landing move");

        resetBoth(mix);
    }

    /** An armed-but-idle (pre-trigger, nothing started yet) touch also must yield cleanly without throwing. */
    private static void runManualTouchWhileArmedIdle(DeckMixer mix, File first) throws Exception
    {
        System.out.println();
        System.out.println("-- a manual touch while armed but not transitioning also yields cleanly --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(first.getPath());
        a.play();
        Thread.sleep(200);

        // Nothing is added to the crate, so no transition can start during this brief test.
        auto.setTriggerFallbackSeconds(1.0); // won't fire on its own in this short window
        auto.arm();
        check(auto.state() == AutoDj.State.ARMED, "armed");

        auto.onManualTouch();
        check(auto.state() == AutoDj.State.OFF, "a touch while merely armed (nothing in flight) also drops cleanly to OFF, no exception");

        resetBoth(mix);
    }

    /**
     * Five consecutive unattended beatmatched transitions on the long
     * click fixtures. A watcher samples the synced deck's phase error
     * once it is declared locked, and after every landing the
     * survivor's chase bend must be committed and its tempo must glide
     * back to 0.00%.
     */
    private static void runFiveBeatmatchedTransitions(DeckMixer mix, File clickA, File clickB) throws Exception
    {
        System.out.println();
        System.out.println("-- stage 2: five consecutive unattended BEATMATCHED transitions --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        auto.setTriggerBars(10);
        auto.setSyncLockTimeoutMs(15_000L);
        Deck a = mix.deck(Deck.Id.A);
        a.load(clickA.getPath());
        a.play();
        Thread.sleep(300);
        check(a.player().isPlaying(), "deck A playing before arming");

        auto.crate().add(clickB.getPath());
        // Alternate the pair.
        auto.crate().add(clickA.getPath());
        auto.arm();

        // Lock is declared with the same tolerance Sync itself uses.
        final double LOCK_DECLARE_BEATS = Sync.lockToleranceBeats(130.0);
        // Pass limit for the worst smoothed phase error, in milliseconds.
        final double PHASE_HOLD_BUDGET_MS = 50.0;

        // Single-element arrays let the watcher lambda write results back. Reads and writes of the
        // worst value are synchronized on the array.
        double[] worstHeldMs = { 0.0 };
        boolean[] watcherRunning = { true };
        Thread watcher = new Thread(() -> {
            Deck watched = null;
            int consecutive = 0;
            boolean locked = false;
            double prevErrMs = Double.NaN;
            // watcherRunning is a plain array slot, not volatile, so the loop may see the stop
            // flag late. The 1-second join below bounds that wait.
            while (watcherRunning[0]) {
                Deck cur = currentSyncedDeck(mix);
                // Resets whenever a different deck (or none) becomes synced, so one blend's lock
                // state never carries into the next.
                if (cur != watched) {
                    // A fresh measurement for every blend: fresh
                    // declaration, fresh smoothing.
                    watched = cur;
                    consecutive = 0;
                    locked = false;
                    prevErrMs = Double.NaN;
                }
                if (watched != null) {
                    double err = watched.phaseErrorBeats();
                    Sync.Grid g = Sync.gridOf(watched);
                    if (!Double.isNaN(err) && g.usable()) {
                        // Two in-tolerance samples in a row, 50ms apart, are needed before the
                        // deck counts as locked. A single lucky sample is not enough.
                        if (Math.abs(err) < LOCK_DECLARE_BEATS) {
                            if (++consecutive >= 2) locked = true;
                        } else {
                            // A miss resets the run of in-tolerance
                            // samples.
                            consecutive = 0;
                        }
                        if (locked) {
                            // Averaged with the previous sample, since
                            // the instantaneous error alternates around
                            // the residual between corrections.
                            double errMs = Math.abs(err) * 60000.0 / g.bpm;
                            double smoothed = Double.isNaN(prevErrMs) ? errMs
                                    : (errMs + prevErrMs) / 2.0;
                            prevErrMs = errMs;
                            synchronized (worstHeldMs) {
                                if (smoothed > worstHeldMs[0]) worstHeldMs[0] = smoothed;
                            }
                        }
                    }
                }
                // Samples every 50ms.
                try { Thread.sleep(50); } catch (InterruptedException ie) { return; }
            }
        }, "phase-hold-watcher");
        watcher.setDaemon(true);
        watcher.start();

        int startCount = auto.transitionsCompleted();
        for (int i = 1; i <= 5; i++) {
            // Targets are cumulative from startCount, so a slow landing does not shift the
            // numbering of later ones.
            final int target = startCount + i;
            boolean landed = waitFor(() -> auto.transitionsCompleted() >= target, 60_000);
            check(landed, "transition " + i + " landed within 60s (completed="
                    + auto.transitionsCompleted() + ", state=" + auto.state() + ")");
            if (!landed) break;

            check(auto.lastTransitionSynced(),
                    "transition " + i + " was BEATMATCHED, not a silent fallback"
                            + (auto.lastTransitionFallbackReason() != null
                            ? " (reason: " + auto.lastTransitionFallbackReason() + ")" : ""));

            Deck survivorDeck = mix.deck(auto.activeId());
            // A tolerance of 0.02 in bend units is 2%. The value printed is the bend times 100.
            check(Math.abs(survivorDeck.tempoBend()) <= 0.02, String.format(
                    "transition %d: the survivor's chase bend reached ZERO, so the tempo was COMMITTED "
                            + "rather than dropped by the anti-ratchet guard (bend %+.4f%%). A dropped "
                            + "residual is an audible tempo snap at the moment that deck becomes the only "
                            + "thing playing",
                    i, survivorDeck.tempoBend() * 100.0));

            // The survivor glides its tempo back to exactly 1.0.
            Deck survivor = mix.deck(auto.activeId());
            // The budget is the deck's nominal glide time plus 3 seconds of slack.
            long budget = survivor.normalTempoGlideMs() + 3000;
            boolean home = waitFor(() -> !survivor.isTempoGliding()
                    && Math.abs(survivor.tempoBase() - 1.0) < 1e-9, budget);
            check(home, String.format(
                    "transition %d: the survivor (%s) glided back to 0.00%%, not left running at the "
                            + "previous track's tempo (reads %+.3f%% after %dms)",
                    i, survivor.label(), (survivor.tempoBase() - 1.0) * 100.0, budget));
        }

        int transitions = auto.transitionsCompleted() - startCount;
        check(transitions >= 5, "five consecutive transitions completed (" + transitions + "/5)");

        watcherRunning[0] = false;
        watcher.join(1000);
        synchronized (worstHeldMs) {
            // A worst value above 0 also proves the watcher saw at least one locked sample. Zero
            // would mean no lock was ever measured, which is not a pass.
            check(worstHeldMs[0] > 0.0 && worstHeldMs[0] < PHASE_HOLD_BUDGET_MS,
                    String.format("phase error held under %.1fms through every blend's overlap once locked (worst seen: %.3fms)",
                            PHASE_HOLD_BUDGET_MS, worstHeldMs[0]));
        }

        auto.disarm();
        resetBoth(mix);
    }

    /** The deck currently synced — null when neither is. */
    private static Deck currentSyncedDeck(DeckMixer mix)
    {
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        // A is checked first, so if both were synced, A would be the one returned.
        if (a.isSynced()) return a;
        if (b.isSynced()) return b;
        return null;
    }

    /**
     * The tempo glide back to 0.00%: it lands exactly on 1.0, is
     * refused when there is nothing to glide, and a tempo fader move
     * during a glide wins over it.
     */
    private static void runTempoReturnToNormal(DeckMixer mix, File click) throws Exception
    {
        // Takes deck A directly, without resetBoth. The previous test resets at its end, and this
        // one sets the tempo back to 0% and stops itself.
        Deck d = mix.deck(Deck.Id.A);
        if (!d.load(click.getPath())) {
            check(false, "glide test: fixture loaded");
            return;
        }
        d.setTempoPercent(4.0);
        // setTempoPercent(4.0) maps to a base of 1.04.
        check(Math.abs(d.tempoBase() - 1.04) < 1e-9, "glide test: parked at +4.00%");

        boolean started = d.glideTempoToNormal();
        check(started, "glide test: a glide started from +4.00%");
        boolean arrived = waitFor(() -> !d.isTempoGliding()
                && Math.abs(d.tempoBase() - 1.0) < 1e-9, d.normalTempoGlideMs() + 3000);
        check(arrived, String.format(
                "glide test: landed EXACTLY on 1.0, not near it (reads %.9f)", d.tempoBase()));

        check(!d.glideTempoToNormal(),
                "glide test: a glide from 0.00% is refused rather than animating nothing");

        // Started from +6 so the glide is genuinely in flight before
        // the fader moves.
        d.setTempoPercent(6.0);
        d.glideTempoToNormal();
        // 120ms into a glide from +6%, the tempo should lie strictly between 1.0 and 1.06.
        Thread.sleep(120);
        double mid = d.tempoBase();
        check(mid < 1.06 && mid > 1.0, String.format(
                "glide test: it is genuinely mid-flight before the interruption (%+.3f%%)",
                (mid - 1.0) * 100));

        // -3% is a base of 0.97. The deck must end there, so the manual set has to cancel the
        // glide.
        d.setTempoPercent(-3.0);
        Thread.sleep(400); // far past any glide that was still running
        check(Math.abs(d.tempoBase() - 0.97) < 1e-9, String.format(
                "glide test: the fader WON -- the deck stayed where the hand put it and the "
                        + "glide did not walk it back to 0 underneath (reads %+.3f%%)",
                (d.tempoBase() - 1.0) * 100));
        check(!d.isTempoGliding(), "glide test: ...and the glide is no longer flagged as running");

        d.setTempoPercent(0.0);
        d.stop();
    }

    /**
     * Silence trimming end to end: a click track padded with silence
     * at both ends is analyzed, its trim round-trips through the
     * sidecar, and a deck reports and honours it. An unmeasured track
     * must behave exactly as before.
     */
    private static void runSilenceTrim(DeckMixer mix, File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- silence trimming: a padded track starts late and ends early --");

        // Lead and tail are seconds of silence, and LEN is the music length passed to the writer.
        // The checks treat LEN as the file length, with music ending at LEN - TAIL, which is 34
        // seconds.
        final double LEAD = 4.0;
        final double TAIL = 6.0;
        final int    LEN  = 40;

        File padded = new File(dir, "padded-click.wav");
        BeatGridSelfTest.writeClickTrackPadded(padded, 128.0, 0.2, LEN, true, LEAD, TAIL);

        boolean gridded = BeatGridAnalyzer.get().analyzeOne(padded.getPath());
        check(gridded, "the analyzer decoded the padded fixture");

        SilenceTrim.Trim t = TrackAnalysis.trimFor(padded.getPath());
        check(t.usable(), "...and the trim it measured round-tripped through the sidecar");
        // Half a second of tolerance allows for detection granularity at each edge.
        check(Math.abs(t.leadInSec - LEAD) < 0.5,
                String.format("lead-in came back as %.2fs, the %.1fs of silence actually written",
                        t.leadInSec, LEAD));
        check(Math.abs(t.tailOutSec - (LEN - TAIL)) < 0.5,
                String.format("tail-out came back as %.2fs -- where the music stops, not the %ds file end",
                        t.tailOutSec, LEN));

        Deck d = mix.deck(Deck.Id.A);
        if (!d.load(padded.getPath())) { check(false, "the padded fixture loaded onto a deck"); return; }
        check(Math.abs(d.musicStartSeconds() - LEAD) < 0.5, String.format(
                "the deck reports music starting at %.2fs", d.musicStartSeconds()));
        check(d.musicEndSeconds() < LEN - TAIL + 0.5 && d.musicEndSeconds() > LEN - TAIL - 0.5,
                String.format("the deck reports music ending at %.2fs, and its length as %ds -- "
                        + "these being DIFFERENT is the whole feature", d.musicEndSeconds(), d.lengthSeconds()));

        // And the negative: an UNMEASURED track plays from 0 to its
        // file length.
        File plain = new File(dir, "unpadded-click.wav");
        BeatGridSelfTest.writeClickTrack(plain, 128.0, 0.2, 20, true);
        // Guarded by the load result: if the plain fixture fails to load, these checks are skipped
        // rather than failed.
        if (d.load(plain.getPath())) {
            check(d.musicStartSeconds() == 0.0, "an UNMEASURED track still starts at 0 -- no "
                    + "measurement must mean no behaviour change, or this feature breaks every track "
                    + "the analyzer has not reached yet");
            check(Math.abs(d.musicEndSeconds() - d.lengthSeconds()) < 1e-3,
                    "...and its music-end falls back to its file length");
        }

        // Finally, cue the padded track just before its music start
        // and check it plays from there rather than from the top.
        d.load(padded.getPath());
        // Cued 0.25 seconds before the music start, clamped at 0 so the seek is never negative.
        d.seekToSeconds(Math.max(0.0, d.musicStartSeconds() - 0.25));
        d.play();
        Thread.sleep(600);
        double pos = d.elapsedSecondsExact();
        // After 600ms of play from about 3.75 seconds, the position should be well past LEAD - 1 =
        // 3 seconds. Had the seek been lost at play, it would read about 0.6.
        check(pos > LEAD - 1.0, String.format(
                "a deck cued past the intro is playing from %.2fs, not from the top -- "
                        + "the seek lands before play rather than being swallowed by it", pos));
        d.stop();
        resetBoth(mix);
    }

    /**
     * Which failed loads clear a deck's identity: a missing file or a
     * folder is refused and leaves the playing track alone, while a
     * file the decoder cannot read clears it.
     */
    private static void runFailedLoadClearsIdentity(DeckMixer mix, File dir, File good) throws Exception
    {
        System.out.println();
        System.out.println("-- a failed load: which kind clears the deck, and which must not --");
        Deck d = mix.deck(Deck.Id.A);
        if (!d.load(good.getPath())) { check(false, "a good fixture to start from"); return; }
        // This is the deck's identity used for grid lookup, kept to compare against after each
        // failed load.
        String keptPath = d.analysisPath();
        check(keptPath != null, "the good track set an analysisPath to begin with");
        d.play();
        Thread.sleep(300);

        // (1) A MISSING FILE: analysisPath must still name the track
        // that is playing.
        boolean missing = d.load(new File(dir, "no-such-file-at-all.mp3").getPath());
        check(!missing, "loading a missing file fails");
        check(keptPath.equals(d.analysisPath()), "...and the deck still names the track it is "
                + "actually PLAYING -- this failure never touched the player, so clearing here "
                + "would strand a live deck with a null path (analysisPath=" + d.analysisPath() + ")");
        check(d.player().isPlaying(), "...and that track really is still playing, which is what "
                + "makes keeping the name correct rather than merely lucky");

        // (2) A FOLDER: also must not clear.
        boolean folder = d.load(dir.getPath());
        check(!folder, "loading a FOLDER fails");
        check(keptPath.equals(d.analysisPath()),
                "...and again leaves the playing track's identity alone");

        // (3) A FILE THE DECODER CANNOT READ: this one must clear the
        // deck's identity.
        File junk = new File(dir, "not-really-audio.mp3");
        // Plain text with a .mp3 name, so it passes the file-exists check and only the decoder
        // fails.
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(junk)) {
            fo.write("this is not an mp3, it is a sentence".getBytes("UTF-8"));
        }
        boolean junked = d.load(junk.getPath());
        check(!junked, "loading a file the decoder cannot read fails");
        check(d.analysisPath() == null, "...and the deck NO LONGER names the old track. The decoder "
                + "tore that track down before it looked at this file, so a surviving analysisPath "
                + "would point SYNC and the beat markers at a grid for something that is not loaded "
                + "(got " + d.analysisPath() + ")");
        check(d.loadedPath() == null, "...loadedPath went with it, so Play cannot silently resurrect "
                + "the old track: the KJ loads Y, it fails, they press Play, and X starts");
        // SYNC must drop along with the identity.
        check(!d.isSynced(), "...and SYNC dropped -- there is no grid left to be synced to");

        // And the deck still loads a good track after all that.
        check(d.load(good.getPath()), "the deck still loads a good track afterwards");
        // Stopping here while the good track is still loaded leaves the deck in a known state,
        // even before resetBoth.
        d.stop();
        // The junk file is removed so no later directory scan picks it up.
        junk.delete();
        resetBoth(mix);
    }
    /**
     * A2 — echo-out, the SYNC-refusal fallback: 128 vs 175 BPM with a
     * gridded outgoing. The selector must choose echo-out, the echo
     * must be engaged on the post-fader send during the transition,
     * and the send must be given back exactly as found.
     */
    private static void runEchoOut(DeckMixer mix, File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- A2: echo-out, the SYNC-refusal fallback --");
        resetBoth(mix);

        File out = new File(dir, "echo-out-outgoing.wav");
        File in  = new File(dir, "echo-out-incoming.wav");
        // 128 BPM against 175 BPM is far apart, so SYNC refuses, and the gridded outgoing makes
        // echo-out eligible.
        BeatGridSelfTest.writeClickTrack(out, 128.0, 0.2, 30, true);
        BeatGridSelfTest.writeClickTrack(in,  175.0, 0.3, 30, true);
        BeatGridAnalyzer.get().analyzeOne(out.getPath());
        BeatGridAnalyzer.get().analyzeOne(in.getPath());
        check(TrackAnalysis.forPath(out.getPath()).hasGrid(),
                "echo-test: the outgoing fixture has a usable grid (it needs a beat to cut on)");

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        a.load(out.getPath());
        a.play();
        check(a.player().isPlaying(), "echo-test: deck A playing before arming");

        // The send is captured before arming so the restore can be checked against its exact prior
        // type and level.
        FxSlot send = a.postFaderSend();
        FxSlot.Type typeBefore = send.type();
        float posBefore = send.position();
        // Sampled while the transition runs, since the echo is off
        // again by the time the blend ends.
        boolean[] sawEcho = { false };
        boolean[] watching = { true };
        Thread watcher = new Thread(() -> {
            while (watching[0]) {
                // The echo counts as engaged only if the ECHO type appears with a level above 0.1.
                // Polling every 20ms catches a brief engagement.
                if (send.type() == FxSlot.Type.ECHO && send.position() > 0.1f)
                    sawEcho[0] = true;
                try { Thread.sleep(20); } catch (InterruptedException ie) { return; }
            }
        }, "echo-out-watcher");
        watcher.setDaemon(true);
        watcher.start();

        auto.crate().add(in.getPath());
        auto.setTriggerFallbackSeconds(6.0);
        auto.setTriggerBars(3);
        auto.setSyncLockTimeoutMs(300);
        auto.clearRecipeHistoryForTest();
        auto.arm();

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 40_000);
        // The watcher stops as soon as the landing is seen, so it records only this transition.
        watching[0] = false;
        watcher.join(500);

        check(transitioned, "echo-test: a transition landed (completed="
                + auto.transitionsCompleted() + ", state=" + auto.state() + ")");
        if (!transitioned) { auto.disarm(); resetBoth(mix); return; }

        check("echo-out".equals(auto.lastTransitionRecipe()),
                String.format("echo-test: the selector CHOSE echo-out over the cut and the floor "
                        + "(got: %s, rejects=%s). A recipe that is registered and eligible but "
                        + "never picked has changed nothing",
                        auto.lastTransitionRecipe(), auto.lastTransitionRejects()));
        check(!auto.lastTransitionSynced(),
                "echo-test: ...and it really was a SYNC refusal, which is the case this recipe was"
                        + " added to improve (reason: " + auto.lastTransitionFallbackReason() + ")");
        check(sawEcho[0], "echo-test: the echo was genuinely ENGAGED on the send during the transition"
                + " -- a recipe that took the slot, gave it back, and never turned anything on would"
                + " satisfy every other check here");
        check(send.type() == typeBefore && Math.abs(send.position() - posBefore) < 1e-6,
                String.format("echo-test: the send was GIVEN BACK exactly as found (type %s->%s, "
                        + "pos %.3f->%.3f). It borrows the KJ's only post-fader slot, and an echo "
                        + "left running is the mistake the catalog names first",
                        typeBefore, send.type(), posBefore, send.position()));

        auto.disarm();
        // Restores the trigger and SYNC settings to the values the later tests assume.
        auto.setTriggerFallbackSeconds(30.0);
        auto.setTriggerBars(16);
        auto.setSyncLockTimeoutMs(15_000);
        resetBoth(mix);
    }
    /**
     * A3 — bass-swap-blend on a matched pair: the incoming deck's
     * isolator bands cross halfway highs, then mids, then lows, and
     * both isolators are reset afterwards. A second matched transition
     * must then use bass-swap-hard rather than repeating.
     */
    private static void runBassSwap(DeckMixer mix, File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- A3: bass-swap-blend, highs then mids then lows --");
        resetBoth(mix);

        File out = new File(dir, "bassswap-outgoing.wav");
        File in  = new File(dir, "bassswap-incoming.wav");
        BeatGridSelfTest.writeClickTrack(out, 128.0, 0.15, 60, true);
        // 128.0 against 128.4 BPM, close enough for SYNC to lock, so the pair counts as matched.
        BeatGridSelfTest.writeClickTrack(in,  128.4, 0.55, 60, true);
        BeatGridAnalyzer.get().analyzeOne(out.getPath());
        BeatGridAnalyzer.get().analyzeOne(in.getPath());

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        a.load(out.getPath());
        a.play();
        check(a.player().isPlaying(), "bass-test: deck A playing before arming");

        // Records when each band of the incoming deck's isolator first
        // crosses halfway, timed from the first non-flat sample.
        double[] hiAt  = { -1.0 };
        double[] midAt = { -1.0 };
        double[] loAt  = { -1.0 };
        // t0 stays 0 until the first non-flat sample, so every crossing time is measured from when
        // the isolator first moves, not from arming.
        long[] t0 = { 0 };
        boolean[] watching = { true };
        Thread watcher = new Thread(() -> {
            while (watching[0]) {
                DeckIsolator iso = b.isolator();
                if (!iso.isFlat()) {
                    if (t0[0] == 0) t0[0] = System.nanoTime();
                    double t = (System.nanoTime() - t0[0]) / 1e9;
                    // Each band keeps only its first crossing of 0.5, and -1 means never seen.
                    // Polling every 10ms limits timing error to about that much.
                    if (hiAt[0]  < 0 && iso.high() >= 0.5) hiAt[0]  = t;
                    if (midAt[0] < 0 && iso.mid()  >= 0.5) midAt[0] = t;
                    if (loAt[0]  < 0 && iso.low()  >= 0.5) loAt[0]  = t;
                }
                try { Thread.sleep(10); } catch (InterruptedException ie) { return; }
            }
        }, "bass-swap-watcher");
        watcher.setDaemon(true);
        watcher.start();

        auto.crate().add(in.getPath());
        auto.setTriggerBars(20);
        auto.setSyncLockTimeoutMs(15_000);
        auto.clearRecipeHistoryForTest();
        auto.arm();

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 90_000);
        watching[0] = false;
        watcher.join(500);

        check(transitioned, "bass-test: a transition landed (completed="
                + auto.transitionsCompleted() + ", state=" + auto.state() + ")");
        if (transitioned) {
            check("bass-swap-blend".equals(auto.lastTransitionRecipe()),
                    String.format("bass-test: the selector CHOSE bass-swap-blend for a matched pair "
                            + "(got: %s, rejects=%s)",
                            auto.lastTransitionRecipe(), auto.lastTransitionRejects()));
            check(auto.lastTransitionSynced(),
                    "bass-test: ...and it really was beatmatched, which this recipe requires");

            System.out.printf("   incoming bands crossed halfway at: high %.2fs, mid %.2fs, low %.2fs%n",
                    hiAt[0], midAt[0], loAt[0]);
            // ORDER, not merely that the bands moved.
            check(hiAt[0] > 0 && midAt[0] > 0 && loAt[0] > 0,
                    "bass-test: all three bands of the incoming deck were seen crossing halfway during the blend");
            // Strictly increasing times prove the sequence high, then mid, then low.
            check(hiAt[0] < midAt[0] && midAt[0] < loAt[0],
                    String.format("bass-test: HIGHS then MIDS then LOWS, strictly in that order "
                            + "(%.2f < %.2f < %.2f). A blend that moved all three together would sound "
                            + "like a crossfade, land the track correctly, reset cleanly, and pass every "
                            + "other check here",
                            hiAt[0], midAt[0], loAt[0]));

            check(a.isolator().isFlat() && b.isolator().isFlat(),
                    "bass-test: BOTH isolators were reset -- a band left killed is the same class of "
                            + "mistake as an effect left running, and it would silently mangle whatever "
                            + "plays next on that deck");
            check(b.player().isPlaying(), "bass-test: the incoming deck survived");
        }

        // The same matched conditions again: re-cue the surviving deck
        // B and queue the outgoing fixture, so the next transition
        // should use the hard variant.
        if (transitioned && "bass-swap-blend".equals(auto.lastTransitionRecipe())) {
            // Cues the survivor well short of its end, giving a second 20-bar trigger enough
            // runway.
            b.seekToSeconds(5.0);
            b.play();
            Thread.sleep(900);
            auto.crate().add(out.getPath());
            auto.arm();
            int c2 = auto.transitionsCompleted();
            boolean second = waitFor(() -> auto.transitionsCompleted() > c2, 90_000);
            if (second) {
                check("bass-swap-hard".equals(auto.lastTransitionRecipe()),
                        String.format("bass-test: the NEXT matched transition used the hard variant "
                                + "instead of repeating (got %s) -- one rung-1 entry meant every "
                                + "beatmatched transition in a set sounded the same, and the no-repeat "
                                + "rule had nothing to reach for",
                                auto.lastTransitionRecipe()));
            } else {
                check(false, "bass-test: a second matched transition landed, to show the two rung-1 "
                        + "entries alternate");
            }
            auto.disarm();
        }

        // A second disarm is harmless and covers the path where the second transition was never
        // attempted.
        auto.disarm();
        auto.setTriggerBars(16);
        auto.setSyncLockTimeoutMs(15_000);
        resetBoth(mix);
    }



    /**
     * A4 — filter-loop-build: the outgoing deck's loop halves step by
     * step, the reverb send comes up and is cut before the landing,
     * the incoming deck's low band is killed during the build, and
     * everything is restored afterwards.
     */
    private static void runFilterLoopBuild(DeckMixer mix, File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- A4: filter-loop-build, the 8-bar build --");
        resetBoth(mix);

        File out = new File(dir, "flb-outgoing.wav");
        File in  = new File(dir, "flb-incoming.wav");
        // The 90-second outgoing gives a 20-bar trigger (about 37.5 seconds at 128 BPM) room for
        // the 8-bar build. The 175 BPM incoming makes SYNC refuse.
        BeatGridSelfTest.writeClickTrack(out, 128.0, 0.15, 90, true);
        BeatGridSelfTest.writeClickTrack(in, 175.0, 0.35, 60, true);
        BeatGridAnalyzer.get().analyzeOne(out.getPath());
        BeatGridAnalyzer.get().analyzeOne(in.getPath());

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        a.load(out.getPath());
        a.play();
        check(a.player().isPlaying(), "flb-test: deck A playing before arming");

        // The watcher appends to this list while it runs. It is read only after join(), once the
        // watcher has stopped.
        List<Double> loopLengths = new ArrayList<>();
        double[] maxSend = { 0.0 };
        double[] sendAtEnd = { -1.0 };
        // Starts at 9.0, above any band level, so the first non-flat reading always replaces it.
        double[] minIncomingLow = { 9.0 };
        boolean[] watching = { true };
        Thread watcher = new Thread(() -> {
            double lastLoop = -1;
            long buildStart = 0;
            while (watching[0]) {
                double loop = a.currentLoopBeats();
                // A loop length of 0 or less means no loop is active. The release check below
                // relies on that, expecting a negative value.
                if (loop > 0) {
                    if (buildStart == 0) buildStart = System.nanoTime();
                    // Record each new loop length once, in order.
                    if (loop != lastLoop) {
                        loopLengths.add(loop);
                        lastLoop = loop;
                    }
                }
                float sp = a.postFaderSend().position();
                if (sp > maxSend[0]) maxSend[0] = sp;
                // Last send level seen while the loop is at its
                // shortest lengths.
                if (loop > 0 && loop <= 4.0) sendAtEnd[0] = sp;
                DeckIsolator ib = b.isolator();
                if (!ib.isFlat() && ib.low() < minIncomingLow[0])
                    minIncomingLow[0] = ib.low();
                try { Thread.sleep(10); } catch (InterruptedException ie) { return; }
            }
        }, "flb-watcher");
        watcher.setDaemon(true);
        watcher.start();

        auto.crate().add(in.getPath());
        auto.setTriggerBars(20);
        auto.setSyncLockTimeoutMs(300);
        auto.clearRecipeHistoryForTest();
        auto.arm();

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 120_000);
        watching[0] = false;
        watcher.join(500);

        check(transitioned, "flb-test: a transition landed (completed="
                + auto.transitionsCompleted() + ", state=" + auto.state() + ")");
        if (transitioned) {
            check("filter-loop-build".equals(auto.lastTransitionRecipe()),
                    String.format("flb-test: the selector CHOSE filter-loop-build (got: %s, rejects=%s)",
                            auto.lastTransitionRecipe(), auto.lastTransitionRejects()));

            System.out.println("   loop lengths seen, in order: " + loopLengths);
            System.out.printf("   reverb send: peaked %.2f, read %.2f at the shortest loop%n",
                    maxSend[0], sendAtEnd[0]);
            System.out.printf("   incoming LOW got down to %.2f%n", minIncomingLow[0]);

            // The build accelerates: shorter at every step, never
            // longer.
            check(loopLengths.size() >= 3,
                    "flb-test: the loop HALVED at least three times (saw " + loopLengths + ") -- the "
                            + "acceleration is where the tension comes from, and a build holding one "
                            + "length would still land");
            boolean shrinking = true;
            for (int i = 1; i < loopLengths.size(); i++)
                if (loopLengths.get(i) >= loopLengths.get(i - 1)) shrinking = false;
            check(shrinking, "flb-test: ...and every step got SHORTER, never longer");

            // The reverb comes up during the build and is cut before
            // the landing.
            check(maxSend[0] > 0.3, String.format(
                    "flb-test: the reverb send genuinely came UP during the build (peaked %.2f)",
                    maxSend[0]));
            // A value of -1 means no loop of 4 beats or shorter was ever seen, which also fails
            // the check.
            check(sendAtEnd[0] >= 0.0 && sendAtEnd[0] < 0.05, String.format(
                    "flb-test: ...and it was CUT TO ZERO before the landing, not ramped down through "
                            + "it (read %.2f at the shortest loop). The documented build kills the send "
                            + "at bar 7 of 8 and the drop is cleaner for it; a gentle ramp would look "
                            + "identical in every other measurement", sendAtEnd[0]));

            // The incoming deck's bass is held back during the build.
            check(minIncomingLow[0] < 0.05, String.format(
                    "flb-test: the incoming deck's LOW was KILLED during the build (got down to %.2f) "
                            + "-- the impact is the low end returning, not the level rising, so a build "
                            + "whose incoming had its bass all along would land with no drop while passing "
                            + "every structural check", minIncomingLow[0]));

            // Everything the recipe touched is restored.
            check(a.currentLoopBeats() < 0.0,
                    "flb-test: the loop was RELEASED");
            check(a.fxRack().isBypassed(),
                    "flb-test: deck A's rack is bypassed again -- the filter went back to centre");
            check(a.postFaderSend().position() == 0.0f
                    && b.isolator().isFlat(),
                    "flb-test: the send and the incoming isolator were both restored. This recipe "
                            + "touches more state than any other in the palette and every piece of it "
                            + "silently ruins the next track if left set");
            check(b.player().isPlaying(), "flb-test: the incoming deck survived");
        }

        auto.disarm();
        auto.setTriggerBars(16);
        auto.setSyncLockTimeoutMs(15_000);
        resetBoth(mix);
    }
    /**
     * Energy-matched cue-in: an incoming track with a quiet (not
     * silent) 20s intro. The silence trim does not see the intro, the
     * level profile does, and the incoming deck must be started past
     * the intro rather than from the top.
     */
    private static void runEnergyMatchedCue(DeckMixer mix, File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- energy-matched cue-in: start where it matches, not where it stops being silent --");
        resetBoth(mix);

        final double QUIET_SEC = 20.0;

        File out = new File(dir, "energy-outgoing.wav");
        File in  = new File(dir, "energy-incoming.wav");
        BeatGridSelfTest.writeClickTrack(out, 128.0, 0.15, 60, true);
        // The incoming track has a 20-second intro at low level (0.1), not silence. The silence
        // trim should miss it while the level profile catches it.
        BeatGridSelfTest.writeClickTrackQuietIntro(in, 128.4, 0.35, 150, true, QUIET_SEC, 0.1);
        BeatGridAnalyzer.get().analyzeOne(out.getPath());
        BeatGridAnalyzer.get().analyzeOne(in.getPath());

        // The trim must see none of the quiet intro.
        SilenceTrim.Trim t = TrackAnalysis.trimFor(in.getPath());
        System.out.printf("   incoming trim: lead-in %.1fs (the quiet intro is %.0fs)%n",
                t.leadInSec, QUIET_SEC);
        check(t.leadInSec < 2.0, String.format(
                "the quiet intro is NOT silence -- the trim's lead-in is %.1fs, so a silence-only cue "
                        + "would have started this deck at the top. That is what makes the 20s result "
                        + "below mean something", t.leadInSec));

        SilenceTrim.Profile prof = TrackAnalysis.profileFor(in.getPath());
        check(prof.usable(), "a level profile was measured and stored for the incoming track");
        if (prof.usable()) {
            // At 5 seconds the track is inside the quiet intro, and at 40 seconds well past it.
            System.out.printf("   incoming profile: %.0f dBFS at 5s, %.0f dBFS at 40s%n",
                    prof.levelAt(5.0), prof.levelAt(40.0));
            check(prof.levelAt(40.0) - prof.levelAt(5.0) > 10.0, String.format(
                    "...and it can SEE the step (%.0f dBFS quiet vs %.0f dBFS loud)",
                    prof.levelAt(5.0), prof.levelAt(40.0)));
        }

        AutoDj auto = mix.autoDj();
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        a.load(out.getPath());
        a.play();
        Thread.sleep(1500);

        // Seek the outgoing to about twenty bars (plus a margin) before
        // its music end; one bar at 128 BPM is 1.875s.
        double bar = 1.875;
        // For example, with music ending near 60 seconds: 60 - 20 * 1.875 - 6 = 16.5 seconds. The
        // clamp keeps the seek at 2 seconds or later.
        a.seekToSeconds(Math.max(2.0, a.musicEndSeconds() - 20.0 * bar - 6.0));
        // Lets the live level meter settle on the new position before it is read.
        Thread.sleep(900);

        float aLevel = a.currentLevelDbfs();
        System.out.printf("   deck A is playing at %.1f dBFS%n", aLevel);
        // A reading between -40 and 0 dBFS confirms the meter reports real playback, not silence
        // or a clipped value.
        check(aLevel > -40f && aLevel < 0f, String.format(
                "the LIVE level meter reads a sensible figure for the outgoing deck (%.1f dBFS) -- "
                        + "the match is only as good as this number", aLevel));

        auto.crate().add(in.getPath());
        auto.setTriggerBars(20);
        auto.setSyncLockTimeoutMs(15_000);
        auto.clearRecipeHistoryForTest();
        auto.arm();

        // Sample where the incoming deck is in its own track at the
        // moment it starts playing.
        double[] startedAt = { -1 };
        boolean[] watching = { true };
        Thread watcher = new Thread(() -> {
            while (watching[0]) {
                // The position is recorded only at the first sample where B plays, which is where
                // it was cued. Polling every 20ms adds only a small offset.
                if (startedAt[0] < 0 && b.player().isPlaying())
                    startedAt[0] = b.elapsedSecondsExact();
                try { Thread.sleep(20); } catch (InterruptedException ie) { return; }
            }
        }, "energy-cue-watcher");
        watcher.setDaemon(true);
        watcher.start();

        int startCount = auto.transitionsCompleted();
        boolean transitioned = waitFor(
                () -> auto.transitionsCompleted() > startCount, 90_000);
        watching[0] = false;
        watcher.join(500);

        check(transitioned, "energy-test: a transition landed");
        if (transitioned) {
            System.out.printf("   deck B started playing at %.1fs into its own track%n", startedAt[0]);
            // Started after 15 seconds, so it skipped most of the quiet intro.
            check(startedAt[0] > QUIET_SEC - 5.0, String.format(
                    "the incoming deck was cued PAST its quiet intro (started at %.1fs of a %.0fs quiet "
                            + "run). Cueing past SILENCE would have started it at 0 and dropped the floor "
                            + "out of the mix at the handover, which is exactly what Casey heard",
                    startedAt[0], QUIET_SEC));
            // Started before 30 seconds, so the cue did not run far past the intro.
            check(startedAt[0] < QUIET_SEC + 10.0, String.format(
                    "...and not wildly past it (%.1fs) -- the cap exists so a long build does not lose "
                            + "its first two minutes", startedAt[0]));
        }

        auto.disarm();
        auto.setTriggerBars(16);
        auto.setSyncLockTimeoutMs(15_000);
        resetBoth(mix);
    }

    /**
     * Ten identical-BPM transitions in a row must not ratchet the
     * tempo: the final deck's ratio stays within 0.5% of the start.
     */
    private static void runAntiRatchet(DeckMixer mix, File ratchetA, File ratchetB) throws Exception
    {
        System.out.println();
        System.out.println("-- rig-round-2: anti-ratchet -- 10-item identical-BPM crate loop --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        auto.setTriggerBars(10);
        auto.setSyncLockTimeoutMs(15_000L);
        Deck a = mix.deck(Deck.Id.A);
        a.load(ratchetA.getPath());
        a.play();
        Thread.sleep(300);
        check(a.player().isPlaying(), "deck A playing before arming (anti-ratchet)");
        // The tempo ratio is captured before any transition, as the baseline for measuring drift.
        double startRatio = a.tempoRatio();

        for (int i = 0; i < 5; i++) {
            // Ten entries alternating B and A, so every transition pairs two 130 BPM tracks.
            auto.crate().add(ratchetB.getPath());
            auto.crate().add(ratchetA.getPath());
        }
        check(auto.crate().size() == 10, "crate holds ten items (" + auto.crate().size() + ")");
        auto.arm();

        int startCount = auto.transitionsCompleted();
        for (int i = 1; i <= 10; i++) {
            final int target = startCount + i;
            boolean landed = waitFor(() -> auto.transitionsCompleted() >= target, 60_000);
            check(landed, "anti-ratchet transition " + i + " landed within 60s (completed="
                    + auto.transitionsCompleted() + ", state=" + auto.state() + ")");
            if (!landed) break;
        }
        int transitions = auto.transitionsCompleted() - startCount;
        check(transitions >= 10, "ten consecutive identical-BPM transitions completed (" + transitions + "/10)");

        Deck end = mix.deck(auto.activeId());
        double endRatio = end.tempoRatio();
        // Relative drift in percent. For example, going from 1.0 to 1.004 is 0.4%.
        double driftPct = Math.abs(endRatio - startRatio) / startRatio * 100.0;
        check(driftPct < 0.5, String.format(
                "no cumulative tempo ratchet across 10 identical-BPM transitions (start ratio %.5f, "
                        + "end ratio %.5f on %s, drift %.3f%%)",
                startRatio, endRatio, end.label(), driftPct));

        auto.disarm();
        resetBoth(mix);
    }

    /**
     * With too little runway left on a short track, the transition
     * skips SYNC and lands plain, naming the short-track guard as the
     * reason.
     */
    private static void runShortTrackGuard(DeckMixer mix, File dir) throws Exception
    {
        System.out.println();
        System.out.println("-- rig-round-2: short-track guard -- no SYNC attempt when runway is too tight --");
        resetBoth(mix);

        File shortTrack = writeSilence(dir, "auto-short.wav", 6.0);
        File next = writeSilence(dir, "auto-short-next.wav", 6.0);

        AutoDj auto = mix.autoDj();
        auto.setTriggerBars(10);
        auto.setSyncLockTimeoutMs(15_000L);
        Deck a = mix.deck(Deck.Id.A);
        a.load(shortTrack.getPath());
        a.play();
        check(a.player().isPlaying(), "deck A playing before arming (short-track guard)");
        // 3.8 seconds into 6 seconds, with 10 trigger bars asked for, leaves too little runway for
        // SYNC.
        Thread.sleep(3800);
        auto.crate().add(next.getPath());
        auto.arm();

        int startCount = auto.transitionsCompleted();
        boolean landed = waitFor(() -> auto.transitionsCompleted() > startCount, 15_000);
        check(landed, "short-track transition landed (completed=" + auto.transitionsCompleted()
                + ", state=" + auto.state() + ")");
        if (landed) {
            check(!auto.lastTransitionSynced(),
                    "short-track transition was PLAIN, not beatmatched (no time spent on SYNC)");
            String reason = auto.lastTransitionFallbackReason();
            // The check is tied to the exact wording "too short for SYNC" in the fallback reason.
            check(reason != null && reason.contains("too short for SYNC"),
                    "fallback reason names the short-track guard specifically (got: " + reason + ")");
        }

        auto.disarm();
        resetBoth(mix);
    }

    /**
     * Switching the active crate mid-transition: the transition in
     * flight keeps the crate it started with, and the next one pulls
     * from the newly active crate.
     */
    private static void runCrateSwitchMidTransition(DeckMixer mix, File clickA, File clickB, File ratchetA,
            File ratchetB) throws Exception
    {
        System.out.println();
        System.out.println("-- stage 3: a crate switch lands on the NEXT transition, never one in flight --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        AutoDjCrateStore store = auto.crateStore();
        auto.setTriggerBars(10);
        auto.setSyncLockTimeoutMs(15_000L);

        // These crates remain in the store after this test. Only the active selection is returned
        // to Default.
        String crateAName = store.createCrate("Switch Test A");
        String crateBName = store.createCrate("Switch Test B");
        check(crateAName != null && crateBName != null, "both switch-test crates were created");

        // Crate A is activated before arming, so the first transition's incoming track is drawn
        // from it.
        store.setActiveCrate(crateAName);
        AutoDjCrate crateA = store.activeCrate();
        crateA.add(ratchetB.getPath());
        crateA.add(ratchetA.getPath());
        AutoDjCrate crateB = store.crateNamed(crateBName);
        crateB.add(clickB.getPath());
        crateB.add(clickA.getPath());

        Deck a = mix.deck(Deck.Id.A);
        a.load(ratchetA.getPath());
        a.play();
        Thread.sleep(300);
        check(a.player().isPlaying(), "deck A playing before arming (crate switch test)");
        auto.arm();

        boolean started = waitFor(() -> auto.state() == AutoDj.State.TRANSITIONING, 30_000);
        check(started, "first transition started (state=" + auto.state() + ")");
        if (!started) {
            auto.disarm();
            store.setActiveCrate("Default");
            resetBoth(mix);
            return;
        }

        // The switch happens only once TRANSITIONING is reached, so the in-flight transition has
        // already taken its track from crate A.
        store.setActiveCrate(crateBName);
        check(crateBName.equals(store.activeCrateName()), "switched active crate mid-transition");

        int startCount = auto.transitionsCompleted();
        boolean firstLanded = waitFor(() -> auto.transitionsCompleted() > startCount, 30_000);
        check(firstLanded, "the in-flight transition landed despite the mid-flight switch (completed="
                + auto.transitionsCompleted() + ")");
        if (firstLanded) {
            String path1 = mix.deck(auto.activeId()).loadedPath();
            // Crate membership is decided by fixture path, since the two crates hold disjoint
            // files.
            boolean fromCrateA = path1 != null
                    && (path1.equals(ratchetA.getPath()) || path1.equals(ratchetB.getPath()));
            check(fromCrateA, "the in-flight transition's incoming track came from crate A -- the one "
                    + "active when it STARTED, not the one switched to mid-blend (got: " + path1 + ")");
        }

        int secondStart = auto.transitionsCompleted();
        boolean secondLanded = waitFor(() -> auto.transitionsCompleted() > secondStart, 60_000);
        check(secondLanded, "the NEXT transition (after the switch) also landed");
        if (secondLanded) {
            String path2 = mix.deck(auto.activeId()).loadedPath();
            boolean fromCrateB = path2 != null
                    && (path2.equals(clickA.getPath()) || path2.equals(clickB.getPath()));
            check(fromCrateB, "...and THAT one pulled from crate B, the newly active crate (got: " + path2 + ")");
        }

        auto.disarm();
        store.setActiveCrate("Default");
        resetBoth(mix);
    }

    /**
     * A manual touch while the incoming deck is synced and locked:
     * Auto DJ yields, the tempo is committed with no snap, SYNC drops
     * and the bend folds to zero, and both decks keep playing.
     */
    private static void runYieldMidSync(DeckMixer mix, File clickA, File clickB) throws Exception
    {
        System.out.println();
        System.out.println("-- stage 2: a manual touch mid-blend commits tempo, no snap --");
        resetBoth(mix);

        AutoDj auto = mix.autoDj();
        auto.setTriggerBars(10);
        // An 8-second lock timeout keeps SYNC from giving up while the test waits for the lock, up
        // to 12 seconds to sync and 15 seconds to lock.
        auto.setSyncLockTimeoutMs(8_000L);
        Deck a = mix.deck(Deck.Id.A);
        a.load(clickA.getPath());
        a.play();
        Thread.sleep(300);
        auto.crate().add(clickB.getPath());
        auto.arm();

        boolean started = waitFor(() -> auto.state() == AutoDj.State.TRANSITIONING, 30_000);
        check(started, "transition started (state=" + auto.state() + ")");
        if (!started) { resetBoth(mix); return; }

        Deck incoming = mix.deck(Deck.Id.B);
        boolean synced = waitFor(incoming::isSynced, 12_000);
        check(synced, "SYNC engaged on the incoming deck");
        boolean locked = waitFor(() -> {
            double err = incoming.phaseErrorBeats();
            // Lock uses Sync's own tolerance at the incoming deck's grid BPM.
            return !Double.isNaN(err) && Math.abs(err) < Sync.lockToleranceBeats(Sync.gridOf(incoming).bpm);
        }, 15_000);
        check(locked, "phase locked before the touch lands");
        // 300ms after the lock is declared, so the touch lands during a steady lock rather than at
        // the edge of one.
        Thread.sleep(300);

        boolean wasSynced = incoming.isSynced();
        // The ratio is read just before the touch. Any change across it is a tempo snap.
        double ratioBefore = incoming.tempoRatio();
        auto.onManualTouch();
        check(auto.state() == AutoDj.State.OFF, "yielded immediately");
        check(wasSynced, "the deck really was synced at the moment of the touch (test validity)");

        double ratioAfter = incoming.tempoRatio();
        check(Math.abs(ratioAfter - ratioBefore) < 1e-9,
                "tempoRatio() UNCHANGED across the touch -- no snap (" + ratioBefore + " -> " + ratioAfter + ")");
        check(!incoming.isSynced(), "...and SYNC dropped");
        // Exact equality: the bend must be folded into the base tempo, not left with a residue.
        check(incoming.tempoBend() == 0.0, "...and tempoBend() folded to exactly zero, not left dangling");
        check(a.player().isPlaying(), "outgoing deck NOT stopped -- yield leaves decks as found");
        check(incoming.player().isPlaying(), "incoming deck still playing at its committed tempo");

        resetBoth(mix);
    }

    /**
     * Returns both decks and Auto DJ to a neutral state between tests: disarmed, empty crate, SYNC
     * off, tempo 1.0, stopped, and crossfader at 0 (deck A). Disarming comes first so Auto DJ
     * cannot react to the stops and resets that follow.
     */
    private static void resetBoth(DeckMixer mix)
    {
        mix.autoDj().disarm();
        mix.autoDj().crate().clear();
        // SYNC is dropped before the tempo base is reset, so a still-engaged SYNC cannot re-bend
        // the deck afterwards.
        Sync.disengage(mix.deck(Deck.Id.A));
        Sync.disengage(mix.deck(Deck.Id.B));
        mix.deck(Deck.Id.A).setTempoRatioBase(1.0);
        mix.deck(Deck.Id.B).setTempoRatioBase(1.0);
        mix.deck(Deck.Id.A).stop();
        mix.deck(Deck.Id.B).stop();
        // Position 0 puts the fader at A's end; the landing checks expect it to move above 0.95,
        // toward B.
        mix.crossfader().setPosition(0.0f);
        // Let the resets settle before the next test reads them.
        try { Thread.sleep(150); } catch (InterruptedException ie) {}
    }

    /**
     * Polls every 50ms until the condition holds or the deadline passes, then evaluates it once
     * more, so a condition that becomes true during the last sleep still counts. A timeout of 0 or
     * less skips the loop and returns that single evaluation.
     */
    private static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException
    {
        // Wall-clock deadline; a clock change during the wait lengthens or shortens it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // The final check after the deadline avoids reporting failure for a state that arrived
        // just as time ran out.
        return cond.getAsBoolean();
    }

    /**
     * Writes an all-zero 16-bit stereo 44.1kHz WAV, giving a track with a known length and no
     * beats. For example, 6.0 seconds is 264600 frames and 1058400 data bytes.
     */
    private static File writeSilence(File dir, String name, double seconds) throws Exception
    {
        int sr = 44100;
        // Truncates to whole frames, so the file may be a fraction of a frame shorter than asked.
        int frames = (int) (sr * seconds);
        // Four bytes per frame: two channels of 16-bit samples. A Java byte array starts zeroed,
        // so the data is already silence.
        byte[] data = new byte[frames * 4];
        File out = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(wavHeader(data.length));
            fos.write(data);
        }
        return out;
    }

    /**
     * Writes a sine tone at amplitude 12000 of 32767, identical on both channels, in the same
     * format as writeSilence.
     */
    private static File writeTone(File dir, String name, double freq, double seconds) throws Exception
    {
        int sr = 44100;
        int frames = (int) (sr * seconds);
        byte[] data = new byte[frames * 4];
        for (int f = 0; f < frames; f++) {
            // Scales a sine in [-1,1] to about 37% of full scale, so the cast to short never
            // overflows.
            short v = (short) (Math.sin(2 * Math.PI * freq * f / sr) * 12000);
            int i = f * 4;
            // Little-endian: the low byte comes first, as WAV requires.
            data[i]     = (byte) (v & 0xFF);
            data[i + 1] = (byte) ((v >> 8) & 0xFF);
            // The right channel copies the left sample bytes.
            data[i + 2] = data[i];
            data[i + 3] = data[i + 1];
        }
        File out = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(wavHeader(data.length));
            fos.write(data);
        }
        return out;
    }

    /**
     * Builds the 44-byte canonical PCM WAV header. The format values here must agree with the
     * frame size the writers use (4 bytes), or the reported length will be wrong.
     */
    private static byte[] wavHeader(int dataLen)
    {
        int sr = 44100, ch = 2, bits = 16;
        // For example, 44100 * 2 * 16 / 8 = 176400 bytes per second.
        int byteRate = sr * ch * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes());
        // RIFF chunk size is the file length minus the 8-byte RIFF header: the 36 remaining header
        // bytes plus the data.
        b.putInt(36 + dataLen);
        b.put("WAVE".getBytes());
        b.put("fmt ".getBytes());
        b.putInt(16);           // PCM chunk size
        b.putShort((short) 1);  // PCM format
        b.putShort((short) ch);
        b.putInt(sr);
        b.putInt(byteRate);
        // Block align is bytes per frame: 2 channels * 2 bytes = 4.
        b.putShort((short) (ch * bits / 8)); // block align
        b.putShort((short) bits);
        b.put("data".getBytes());
        b.putInt(dataLen);
        return b.array();
    }
}

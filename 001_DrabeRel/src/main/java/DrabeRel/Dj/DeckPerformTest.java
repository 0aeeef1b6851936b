package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridSelfTest;
import DrabeRel.Database.TrackAnalysisDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Tests the in-set performance layer: loops, cues, beat jump, the
 * quantize scheduler — against the real players, through the real seams.
 *
 * <p>Each case checks that an action lands in the right place on the deck's
 * own timeline: a loop is a span the playhead runs inside; a cue stores a
 * position and a jump lands on it; a scheduled action fires at the predicted
 * boundary; and a loop holds off end-of-file and is cleared by a grab or a
 * seek.</p>
 */
public final class DeckPerformTest {

    private DeckPerformTest() {}

    /**
     * The counters are touched only from the main thread. The lambdas handed to the deck set their
     * own flags and never call check.
     */
    private static int passed = 0;
    private static int failed = 0;

    /**
     * Records and prints the result but never throws, so one failed check does not stop a case.
     * Later checks still run and may fail as a consequence.
     */
    private static void check(boolean ok, String msg) {
        if (ok) { passed++; System.out.println("  PASS  " + msg); }
        else    { failed++; System.out.println("  FAIL  " + msg); }
    }

    /**
     * Expected values below are computed from these constants, so they must match what
     * writeClickTrack and setGridAuto are given. At 140 bpm one beat is 60 / 140 ≈ 0.4286 s, or
     * 18900 frames at 44100 Hz.
     */
    private static final double BPM = 140.0;
    private static final double OFFSET = 0.2;

    /**
     * Exit codes are 0 when every check passed, 1 when any failed or the harness threw, and 3 when
     * the watchdog fired.
     */
    public static void main(String[] args) {
        // WATCHDOG: a silent hang gives no signal at all, and it would also
        // keep the process from ever reaching halt() at the bottom. A daemon,
        // so it never itself holds the JVM open; a budget generous enough
        // that a slow machine never trips it.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(180_000); } catch (InterruptedException ie) { return; }
            System.err.println("[deckPerformM1Test] WATCHDOG: still running after 180s, halting");
            // halt skips shutdown hooks and exits with code 3, which sets a hang apart from a
            // failure (exit code 1).
            Runtime.getRuntime().halt(3);
        }, "deckPerformM1Test-watchdog");
        watchdog.setDaemon(true);
        // Started before any deck work, so a hang in setup or loading is also caught.
        watchdog.start();

        System.out.println("=== DeckPerformTest ===");
        try {
            run();
        } catch (Throwable t) {
            System.out.println("  FAIL  harness threw " + t);
            t.printStackTrace(System.out);
            failed++;
        }
        System.out.println();
        System.out.println("=== " + passed + " passed, " + failed + " failed ===");
        // halt() runs no shutdown hooks, so the summary is flushed here or it may never appear.
        System.out.flush();
        // Threads left running by the decks could keep the JVM alive after
        // the results are printed; halt() reports and leaves regardless.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }

    private static void run() throws Exception {
        // The directory name is fixed, so the WAV fixtures are rewritten in place on every run.
        // Only the sidecar gets a unique name.
        File dir = new File(System.getProperty("java.io.tmpdir"), "qup-deckperform-m1-test");
        dir.mkdirs();
        // A TEMP sidecar, never the production analysis database: the
        // synthetic grids this harness writes land in a throwaway file.
        File sidecarFile = new File(dir, "sidecar-" + System.nanoTime() + ".sqlite");
        // Deleting first means the SQLite connection always starts from a fresh file, even if a
        // name were reused.
        sidecarFile.delete();
        Connection sidecarConn = DriverManager
                .getConnection("jdbc:sqlite:" + sidecarFile.getAbsolutePath());
        // The analysis database is pointed at a per-run temporary SQLite file, and the finally
        // block detaches it whatever happens. The nanoTime suffix keeps each run's file separate.
        TrackAnalysisDatabase.setConnectionForTest(sidecarConn);
        try {
            runAll(dir);
        } finally {
            // Detached before closing, so no lookup is handed a closed connection.
            TrackAnalysisDatabase.setConnectionForTest(null);
            try { sidecarConn.close(); } catch (Exception e) { /* best effort */ }
        }
    }

    private static void runAll(File dir) throws Exception {
        File track = new File(dir, "deckperform-track.wav");
        // 30 s of clean click track at the fixture's OWN bpm/offset — known
        // grid, known loop boundaries to land a loop on.
        BeatGridSelfTest.writeClickTrack(track, BPM, OFFSET, 30, true);

        // The grid is written before load so the deck resolves exactly this bpm and offset. The
        // harness check below confirms it.
        TrackAnalysisDatabase.get().setGridAuto(track.getPath(), BPM, OFFSET);

        DeckMixer mix = DeckMixer.create();
        Deck a = mix.deck(Deck.Id.A);
        // A failed load is recorded but does not stop the run. The play and grid checks after it
        // show the consequences.
        check(a.load(track.getPath()), "deck A loads the fixture");
        a.play();
        // Let playback start, and confirm it rather than assume it.
        Thread.sleep(300);
        // Every case assumes a playing deck. Failing here explains failures that follow.
        check(a.player().isPlaying(), "deck A is playing before any of this file's checks");

        // Harness verification (not a performance case): prove the deck's OWN
        // resolver is seeing the grid setGridAuto just wrote. If this
        // fails, the case failures below are explained by it.
        Sync.Grid g = Sync.gridOf(a);
        // 1e-6 allows only storage rounding. Any real difference in bpm or offset fails this.
        check(g.usable() && Math.abs(g.bpm - BPM) < 1e-6 && Math.abs(g.offsetSec - OFFSET) < 1e-6,
                "the deck resolves the EXACT grid this file wrote "
                + "(bpm=" + g.bpm + " offset=" + g.offsetSec + ")");

        // The cases share one deck and run in order. Each leaves the state the next expects, such
        // as no loop engaged and playing, so reordering them can change results.
        try {
            loopRoundTrip(a);
            loopIsInstantAndGridAligned(a);
            loopPositionWrapsWithTheAudio(a);
            loopPadDropsAtPlayheadAndNudgeWalksIt(a);
            sendTailStopAndRestart(a);
            gridLookupIsCached(a);
            loopHalveDouble(a);
            slipLoopRelease(a);
            slipModeStickyLoop(a);
            cueRoundTrip(a, track.getPath());
            beatJumpMoves(a);
            quantizeFiresNearBoundary(a);
            eofSuppressedWhileLooping(a, dir);
            a.stop();
            check(a.load(track.getPath()), "the 30s fixture reloads after the EOF case");
            grabClearsActiveLoop(a);
            seekClearsActiveLoop(a);
        } finally {
            // Stop the deck whatever the cases left behind.
            a.stop();
        }
    }

    // ── loops ──────────────────────────────────────────────────────────────

    private static void loopRoundTrip(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- loop engage / release round trip --");
        check(!a.player().isLooping(), "nothing looping before this case");

        // 4 beats at the fixture's 140 bpm = 4 × (60/140)s of audio.
        check(a.loop(4.0, false), "loop(4 beats, unquantized) accepted");
        check(a.player().isLooping(), "player reports looping after engage");
        check(Math.abs(a.currentLoopBeats() - 4.0) < 1e-9,
                "currentLoopBeats reports 4 (" + a.currentLoopBeats() + ")");

        // Expected loop length in frames is rate × 60 / bpm × beats. At 44100 Hz that is 44100 ×
        // 60 / 140 × 4 = 75600 frames. One frame of tolerance covers rounding.
        long expectedLen = Math.round(a.player().getPlaybackSampleRate() * 60.0 / BPM * 4.0);
        long actualLen = a.player().loopOutFrames() - a.player().loopInFrames();
        check(Math.abs(actualLen - expectedLen) <= 1,
                "loop length is 4 beats at the fixture's OWN bpm ("
                + actualLen + " frames, want " + expectedLen + ")");

        check(a.unloop(), "unloop accepted");
        check(!a.player().isLooping(), "the loop released on the call, not on a later boundary");
        check(a.currentLoopBeats() < 0, "currentLoopBeats reports -1 once released");
    }

    /**
     * A quantized loop must be live on the call itself, with its in-point on
     * a beat and the head still inside [in, out) right afterwards — no
     * backward snap.
     */
    private static void loopIsInstantAndGridAligned(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- a quantized loop engages INSTANTLY and lands ON the grid --");
        check(!a.player().isLooping(), "nothing looping before this case");

        float sr = a.player().getPlaybackSampleRate();
        Sync.Grid g = Sync.gridOf(a);
        check(g.usable(), "the fixture has a usable grid to align against");
        if (!g.usable()) return;

        long headBefore = a.player().ramPlayheadFrames();
        check(a.loop(4.0, true),
                "loop(4 beats, quantized) accepted");

        check(a.player().isLooping(),
                "the loop is live on the call itself -- no boundary wait");

        // The 4096-frame slack in the check below accepts an in-point slightly after the head read
        // before the call. At 44100 Hz that is about 93 ms.
        long in = a.player().loopInFrames();

        // The in-point is in the PAST: engaging instantly means the loop's
        // START is at or behind where the playhead already was.
        check(in <= headBefore + 4096,
                "the in-point is at or behind where the head already was "
                + "(in=" + in + ", head was " + headBefore + ") -- "
                + "a retroactive anchor, which is what makes it instant");

        // Grid alignment: map the in-point back to beats and require it to
        // be a beat.
        double inSec = (double) in / sr;
        double period = 60.0 / g.bpm;
        double beatsIn = (inSec - g.offsetSec) / period;
        // Drift is the distance to the nearest beat in milliseconds. For example, 12.01 beats is
        // 0.01 × 428.6 ≈ 4.3 ms, just inside the 5 ms limit.
        double drift = Math.abs(beatsIn - Math.round(beatsIn)) * period * 1000.0;
        check(drift < 5.0,
                String.format("the in-point sits on a beat: %.3f beats from the grid offset, %.2f ms of drift "
                        + "(the old scheduled path landed ~186 ms off)", beatsIn, drift));

        // Head still inside the window, read on the spot.
        long head = a.player().ramPlayheadFrames();
        // The head is read again here, after the in-point, so this catches both a head left before
        // in and one already past out.
        check(head >= in && head < a.player().loopOutFrames(),
                "the head is still inside [in,out) -- no backward snap "
                + "(head=" + head + ", in=" + in + ", out=" + a.player().loopOutFrames() + ")");

        a.unloop();
    }

    /**
     * The audio wraps, so the seconds reported must wrap with it: over
     * several loop lengths the position stays between the in- and out-point.
     */
    private static void loopPositionWrapsWithTheAudio(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- the reported position wraps with the loop, it does not run past it --");
        // Release whatever the previous case left engaged, and let it settle
        // before engaging again.
        a.unloop();
        Thread.sleep(150);

        // 2 beats at the fixture's 140bpm = ~0.857s of audio.
        check(a.loop(2.0, false), "a 2-beat loop engages");
        check(a.player().isLooping(), "...and is live");

        float sr = a.player().getPlaybackSampleRate();
        double inSec = a.player().loopInFrames() / (double) sr;
        double outSec = a.player().loopOutFrames() / (double) sr;
        double lenSec = outSec - inSec;
        check(lenSec > 0.0, String.format(
                "loop is [%.3f .. %.3f]s (%.3fs long)", inSec, outSec, lenSec));

        // worstHigh starts at -1 and worstLow at Double.MAX_VALUE, so the first sample sets both.
        double worstHigh = -1;
        double worstLow = Double.MAX_VALUE;
        long deadline0 = System.currentTimeMillis();
        // lenSec × 3500 ms is 3.5 loop lengths in milliseconds. For a 2-beat loop of about 0.857
        // s, that is about 3 s of sampling at 20 ms steps, roughly 150 samples.
        long end = deadline0 + (long) (lenSec * 3500); // ~3.5 loop lengths
        int samples = 0;
        while (System.currentTimeMillis() < end) {
            double p = a.elapsedSecondsExact();
            worstHigh = Math.max(worstHigh, p);
            worstLow = Math.min(worstLow, p);
            samples++;
            Thread.sleep(20);
        }
        System.out.printf("   %d samples over ~%.1fs: position ranged %.3f .. %.3f%n",
                samples, lenSec * 3.5, worstLow, worstHigh);

        // The whole point: it cannot have gone past the out-point. Without
        // wrapping it would march on to ~(in + 3.5*lenSec) within a few
        // seconds — comfortably past this bound.
        check(worstHigh <= outSec + 0.100,
                String.format("the position never ran past the loop's out-point "
                        + "(peaked at %.3fs, out is %.3fs) -- unwrapped it "
                        + "would have reached ~%.3fs by now", worstHigh, outSec, inSec + lenSec * 3.5));
        // The 100 ms slack applies on both sides. A run-on of 3.5 loop lengths would exceed it by
        // seconds.
        check(worstLow >= inSec - 0.100,
                String.format("...and never fell below the in-point (%.3fs vs %.3fs)", worstLow, inSec));

        a.unloop();
        Thread.sleep(150);
        check(!a.player().isLooping(), "released");
    }

    /**
     * A LOOP pad drops a new loop AT the playhead, on the length the pad
     * names, replacing whatever was there — not a resize of the old span.
     *
     * <p>MOVE shifts both ends of the current loop by one beat and keeps its
     * length; moving back the other way returns both ends exactly where they
     * started.</p>
     */
    private static void loopPadDropsAtPlayheadAndNudgeWalksIt(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- a LOOP pad drops at the playhead; MOVE walks it a beat at a time --");
        a.unloop();
        Thread.sleep(150);

        check(a.loop(8.0, true), "an 8-beat loop engages");
        long in8 = a.player().loopInFrames();

        // Let the track run into the loop, so the playhead is ahead of the
        // old in-point.
        Thread.sleep(900);
        // 900 ms is about 2.1 beats into an 8-beat loop of about 3.43 s. The head is therefore
        // past in8 but still inside the loop when the next pad is pressed.
        long head = a.player().ramPlayheadFrames();
        check(head > in8, "the head has moved into the loop (" + head + " > " + in8 + ")");

        check(a.loop(4.0, true), "pressing the 4 pad is accepted");
        long in4 = a.player().loopInFrames();
        check(in4 > in8,
                "the new loop starts at the PLAYHEAD, not at the old in-point "
                + "(" + in4 + " > " + in8 + ") -- this is the deliberate behaviour, not the resize-in-place one that was tried and reverted");
        long len4 = a.player().loopOutFrames() - in4;
        long expected4 = Math.round(a.player().getPlaybackSampleRate() * 60.0 / BPM * 4.0);
        check(Math.abs(len4 - expected4) <= 1,
                "and it is exactly 4 beats long (" + len4 + " frames)");

        // MOVE later: both ends forward by one beat, length untouched.
        long beatFrames = Math.round(a.player().getPlaybackSampleRate() * 60.0 / BPM);
        // beatFrames is 18900 at 44100 Hz. Each end must move by that amount within one frame.
        long beforeIn = a.player().loopInFrames();
        long beforeOut = a.player().loopOutFrames();
        check(a.nudgeLoop(1), "MOVE later accepted");
        check(Math.abs(a.player().loopInFrames() - beforeIn - beatFrames) <= 1
                && Math.abs(a.player().loopOutFrames() - beforeOut - beatFrames) <= 1,
                "both ends moved forward by exactly one beat "
                + "(in +" + (a.player().loopInFrames() - beforeIn)
                + ", out +" + (a.player().loopOutFrames() - beforeOut)
                + ", a beat is " + beatFrames + ")");
        // Exact equality, not the one-frame tolerance used above: a move shifts both ends by the
        // same amount, so the length cannot change at all.
        check(a.player().loopOutFrames() - a.player().loopInFrames() == (beforeOut - beforeIn),
                "...and the LENGTH is unchanged -- MOVE is not a resize");

        // And it is reversible.
        check(a.nudgeLoop(-1), "MOVE earlier accepted");
        // Exact equality again. A forward move followed by a backward move must restore the
        // original frames with no rounding residue.
        check(a.player().loopInFrames() == beforeIn && a.player().loopOutFrames() == beforeOut,
                "moving back returns the loop exactly where it was "
                + "(" + beforeIn + ".." + beforeOut + ") -- the pair is reversible");

        a.unloop();
        Thread.sleep(150);
        // Tried after unloop and a settle, so nothing is looping when MOVE is pressed.
        check(!a.nudgeLoop(1), "MOVE with no loop running is refused, not a silent no-op");
        check(!a.player().isLooping(), "...and did not start one");
    }

    /**
     * A deck whose post-fader send carries an echo tail is stopped mid-tail:
     * stop() must return at once rather than carrying the drain, a restart
     * right behind it must come up, and it must still be playing a moment
     * later.
     */
    private static void sendTailStopAndRestart(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- a deck with a live send stops fast and restarts clean --");

        String path = a.loadedPath();
        // Without a loaded path the case cannot reload after the stop, so it records one failure
        // and returns.
        if (path == null) { check(false, "a track is loaded for the send lifecycle case"); return; }

        FxSlot send = a.postFaderSend();
        boolean loaded = send.setType(FxSlot.Type.ECHO);
        check(loaded, "the echo script loads into the post-fader send");
        // Returning here happens before play, so the deck is left as the previous case left it.
        if (!loaded) return;
        send.setBpm(120.0);
        send.setPosition(0.9f);
        check(!send.isBypassed(), "the send is live before the stop");

        a.play();
        // 700 ms of playback gives the echo input to carry when stop() is called.
        Thread.sleep(700);
        check(a.player().isPlaying(), "playing, with a tail being fed");

        // Only the stop() call itself is timed, in wall-clock milliseconds.
        long t0 = System.currentTimeMillis();
        a.stop();
        long stopMs = System.currentTimeMillis() - t0;
        System.out.println("   stop() returned in " + stopMs + " ms");
        // 500 ms is generous for a slow machine and still fails a stop()
        // that absorbs the tail's drain on the caller's thread.
        check(stopMs < 500, "stop() returned promptly (" + stopMs + " ms) -- "
                + "the drain is on its own thread, not the caller's");
        check(!a.player().isPlaying(), "and the deck reports stopped immediately");

        // Restart while the tail from the stop is still draining.
        check(a.load(path), "the same track reloads mid-drain");
        a.play();
        boolean back = false;
        // Polls up to 60 × 50 ms = 3 s for playback to come back, rather than assuming it after a
        // fixed sleep.
        for (int i = 0; i < 60 && !back; i++) {
            Thread.sleep(50);
            back = a.player().isPlaying();
        }
        check(back, "THE DECK RESTARTS while a tail is still draining -- "
                + "the drain owns the OLD outputs, so a fresh play opens its own");

        // And it stays up.
        Thread.sleep(400);
        check(a.player().isPlaying(), "...and is still playing a moment later");

        // Leave the deck how it was found for the cases that follow.
        send.setPosition(0f);
        send.setType(FxSlot.Type.NONE);
        a.stop();
        Thread.sleep(200);
        check(a.load(path), "cleanup: reloaded for the cases that follow");
        a.play();
        Thread.sleep(300);
    }

    /**
     * The grid is read many times a second, so the first read is kept and
     * later ones are served from memory. Asserted by reading the database
     * lookup counter rather than by timing, and clearing the cache must force
     * a fresh read.
     */
    private static void gridLookupIsCached(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- the grid lookup is cached, and still self-heals --");
        // Starting from an empty cache makes the first lookup a guaranteed database read, so the
        // counter delta is exactly one.
        Sync.clearGridCacheForTest();

        // Only differences in the counter are compared, so lookups made by earlier cases do not
        // matter.
        long db0 = Sync.gridDbLookups();
        Sync.Grid first = Sync.gridOf(a);
        check(first.usable(), "the fixture's grid reads back usable");
        long afterFirst = Sync.gridDbLookups();
        check(afterFirst == db0 + 1,
                "the first lookup reaches the database exactly once (" + (afterFirst - db0) + ")");

        // 200 lookups with no new database reads shows the cached grid is served from memory. The
        // check relies on the counter, not on timing.
        for (int i = 0; i < 200; i++) Sync.gridOf(a);
        long afterMany = Sync.gridDbLookups();
        System.out.println("   200 further lookups cost " + (afterMany - afterFirst) + " database reads");
        check(afterMany == afterFirst,
                "200 further lookups cost ZERO database reads -- at the chase's "
                + "10Hz for two decks that is the difference between ~40 reads a "
                + "second and none");
        check(Sync.gridCacheHits() > 0, "and the cache reports serving them");

        // Clearing it forces a fresh read.
        Sync.clearGridCacheForTest();
        long dbA = Sync.gridDbLookups();
        Sync.gridOf(a);
        long dbB = Sync.gridDbLookups();
        check(dbB == dbA + 1, "clearing the cache forces a fresh read");
    }

    /**
     * halveLoop and doubleLoop step through power-of-two loop lengths, and
     * across the resizes the in-point never moves.
     */
    private static void loopHalveDouble(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- halveLoop / doubleLoop walk the power-of-two table --");
        // No unloop first, because the previous case ends with no loop engaged and the deck
        // playing.
        check(a.loop(4.0, false), "loop(4) engaged");
        // Compare frame positions directly; a round trip through seconds
        // invites a rounding miss.
        long anchor = a.player().loopInFrames();

        // The expected steps are 4 → 2 → 1 → 2 beats, and each check below depends on the one
        // before it.
        check(a.halveLoop(), "halveLoop accepted");
        check(Math.abs(a.currentLoopBeats() - 2.0) < 1e-9,
                "4 halved is 2 (" + a.currentLoopBeats() + ")");
        check(a.halveLoop(), "halveLoop accepted again");
        check(Math.abs(a.currentLoopBeats() - 1.0) < 1e-9,
                "2 halved is 1 (" + a.currentLoopBeats() + ")");

        check(a.doubleLoop(), "doubleLoop accepted");
        check(Math.abs(a.currentLoopBeats() - 2.0) < 1e-9,
                "1 doubled is 2 (" + a.currentLoopBeats() + ")");

        check(a.player().loopInFrames() == anchor,
                "the in-point never moved across three resizes (" + anchor + ") -- "
                + "halve and double are exactly reversible");

        check(a.unloop(), "unloop accepted");
        check(!a.player().isLooping(), "released immediately");
    }

    /**
     * With slip off, a sticky loop holds the track back; with slip on, the
     * track carries on underneath and releasing lands where it would have
     * been. Both runs engage the same one-beat loop and hold it for the same
     * wall time, so the only difference is the flag.
     */
    private static void slipModeStickyLoop(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- SLIP mode: a sticky loop lands where the track would have been --");

        // 1.2 s at 140 bpm is 1.2 / 0.4286 ≈ 2.8 beats. The slip shadow therefore runs well past a
        // one-beat loop, and the two runs separate clearly.
        final double HOLD_SEC = 1.2; // ~2.8 beats of audio at 140 bpm — the playhead must have somewhere to go
        final double LOOP_BEATS = 1.0; // one beat is a near-continuous wrap

        // ── Control: slip OFF. If it does not read lower than the slip run
        // below, the slip case would prove nothing.
        a.setSlipMode(false);
        check(!a.isSlipMode(), "slip mode starts off");
        // Both runs seek to the same 5 s point and settle for 250 ms, so the only difference
        // between them is the slip flag.
        a.seekToSeconds(5.0);
        Thread.sleep(250);
        // t0 is read after the seek has settled, so the seek itself is not counted in the advance.
        double t0 = a.elapsedSecondsExact();
        check(a.loop(LOOP_BEATS, true), "a sticky loop engaged with slip OFF");
        Thread.sleep((long) (HOLD_SEC * 1000));
        a.unloop();
        // This 150 ms after release falls inside both measurements and adds about 0.15 s to each.
        // The sticky run should stay near 0.43 + 0.15 ≈ 0.58 s, under the 0.9 s bound.
        Thread.sleep(150);
        double stickyAdvance = a.elapsedSecondsExact() - t0;
        System.out.printf("   slip OFF: head advanced %.2fs over a %.1fs hold%n",
                stickyAdvance, HOLD_SEC);
        // The control must read low for the slip comparison to mean anything. With a one-beat loop
        // held 1.2 s, a held-back head should advance about one beat (0.43 s) at most, well below
        // 0.75 × 1.2 = 0.9 s.
        check(stickyAdvance < HOLD_SEC * 0.75,
                String.format("with slip OFF the loop HELD THE TRACK BACK "
                        + "(%.2fs advanced over a %.1fs hold) -- this is the "
                        + "control, and without it a head that advanced for "
                        + "any unrelated reason would make the slip case pass "
                        + "while proving nothing", stickyAdvance, HOLD_SEC));

        // ── Measured run: identical, slip ON.
        a.setSlipMode(true);
        check(a.isSlipMode(), "slip mode engaged");
        a.seekToSeconds(5.0);
        Thread.sleep(250);
        t0 = a.elapsedSecondsExact();
        check(a.loop(LOOP_BEATS, true), "the SAME sticky loop call engaged with slip ON");
        check(a.player().isLooping(), "...and it really is looping");
        Thread.sleep((long) (HOLD_SEC * 1000));
        a.unloop();
        Thread.sleep(150);
        // Expected near 1.2 + 0.15 ≈ 1.35 s, against the 0.84 s floor (0.70 × 1.2) checked below.
        double slipAdvance = a.elapsedSecondsExact() - t0;
        System.out.printf("   slip ON:  head advanced %.2fs over a %.1fs hold%n",
                slipAdvance, HOLD_SEC);

        check(!a.player().isLooping(), "the loop released");
        // Accept 70% of the hold so scheduling jitter on a loaded machine
        // cannot flatten the signal this exists to see.
        check(slipAdvance > HOLD_SEC * 0.70,
                String.format("with slip ON the track CARRIED ON underneath "
                        + "(%.2fs advanced over a %.1fs hold) -- releasing "
                        + "lands where the track would have got to, which is "
                        + "the only reason the mode exists", slipAdvance, HOLD_SEC));
        // Make the difference LARGE enough that a deck which ignored the
        // flag cannot pass by timing drift alone.
        check(slipAdvance > stickyAdvance * 1.5,
                String.format("...and the two differ by a wide margin "
                        + "(%.2fs slip vs %.2fs sticky), so the flag is "
                        + "genuinely reaching the Reader's shadow rather "
                        + "than being set and ignored", slipAdvance, stickyAdvance));

        // Restore the state later cases rely on: a fresh load, playing,
        // slip off.
        String path = a.loadedPath();
        check(a.load(path), "reload the fixture");
        // Slip mode is checked after load and before it is switched off. This proves that load
        // itself does not reset it.
        check(a.isSlipMode(),
                "SLIP survives a track change -- it describes how the DJ is "
                + "playing, not what is loaded");
        a.setSlipMode(false);
        check(!a.isSlipMode(), "and it turns back off");
        a.play();
        // The return value is ignored. This is a wait before the next case, not a check.
        waitFor(() -> a.player().isPlaying(), 3000);
        Thread.sleep(250);
    }

    private static void slipLoopRelease(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- loopRoll / loopRollRelease: slip resumes at the shadow --");
        check(a.loopRoll(1.0), "loopRoll(1 beat) accepted");
        check(a.player().isLooping(), "...and engaged on the call, with no boundary wait");

        Thread.sleep(300); // let real audio play while the slip shadow runs beneath it
        a.loopRollRelease();

        check(!a.player().isLooping(), "loop no longer active immediately after release");
        check(a.currentLoopBeats() < 0, "currentLoopBeats reports -1 after release");
        // Only a positive position is required. The release point is not compared with where the
        // shadow ran to.
        check(a.elapsedSecondsExact() > 0,
                "the deck has a real position after the release (" + a.elapsedSecondsExact() + "s)");
    }

    // ── cues ───────────────────────────────────────────────────────────────

    private static void cueRoundTrip(Deck a, String path) throws Exception {
        System.out.println();
        System.out.println("-- cue: set / jump / clear through the real sidecar --");
        // A cue position of −1.0 marks an unset slot. Both this check and the clear check rely on
        // that value.
        check(a.cuePosition(1) == -1.0, "slot 1 unset before this case");

        // The cue is taken wherever playback is now. stored is not known in advance, so every
        // later check is relative to it.
        check(a.setCue(1), "setCue(1) at the current position");
        double stored = a.cuePosition(1);
        check(stored >= 0, "cuePosition(1) reads it back (" + stored + "s)");

        // Move the playhead away, then jump — a cue that did not carry the
        // position would leave it wherever the clock was.
        a.seekToSeconds(stored + 3.0);
        // stored + 3.0 stays inside the 30 s fixture as long as the cue was set before 27 s.
        Thread.sleep(200);

        // Unquantized, so the jump is not held for a boundary. waitFor still allows up to 2 s for
        // the head to read back.
        check(a.cue(1, false), "cue(1, unquantized) accepted");
        // Wait until the playhead reads back at the stored cue.
        boolean landed = waitFor(() -> {
            double t = a.elapsedSecondsExact();
            // The window is asymmetric: 50 ms early, up to 500 ms late. Playback keeps advancing
            // after the jump before the read.
            return t >= stored - 0.05 && t < stored + 0.5;
        }, 2000);
        check(landed, "the deck landed back at the stored cue ("
                + a.elapsedSecondsExact() + "s, want ~" + stored + "s)");

        check(a.clearCue(1), "clearCue(1) accepted");
        check(a.cuePosition(1) == -1.0, "slot 1 unset again after clear");
        // Slot 2 was never set in this run, so the jump must be refused.
        check(!a.cue(2, false), "jumping an unset slot is refused, not a silent no-op");
    }

    // ── beat jump ──────────────────────────────────────────────────────────

    private static void beatJumpMoves(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- beatJump: immediate, grid-quantized displacement --");
        // Starting at 5 s leaves room for 4 beats forward (about 1.71 s) and 2 beats back within
        // the track.
        a.seekToSeconds(5.0);
        Thread.sleep(200);

        long before = a.player().ramPlayheadFrames();
        check(a.beatJump(4), "beatJump(4) accepted");
        long framesPerBeat = Math.round(a.player().getPlaybackSampleRate() * 60.0 / BPM);
        // Read straight after the call with no sleep, so nearly all of the delta is the jump
        // itself.
        long after = a.player().ramPlayheadFrames();
        // Two frames of tolerance cover rounding of the jump and of framesPerBeat itself. Four
        // beats at 44100 Hz would be 75600 frames.
        check(Math.abs((after - before) - 4 * framesPerBeat) <= 2,
                "moved forward by exactly 4 beats' worth of raw frames "
                + "(delta=" + (after - before) + ", want " + (4 * framesPerBeat) + ")");

        long before2 = a.player().ramPlayheadFrames();
        check(a.beatJump(-2), "beatJump(-2) accepted");
        long after2 = a.player().ramPlayheadFrames();
        check(Math.abs((before2 - after2) - 2 * framesPerBeat) <= 2,
                "and backward by exactly 2 beats' worth (delta=" + (before2 - after2) + ")");
    }

    // ── quantize scheduler ─────────────────────────────────────────────────

    private static void quantizeFiresNearBoundary(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- quantize: an action fires at the boundary, not the click --");
        a.seekToSeconds(3.0);
        Thread.sleep(200);

        // Predict where the boundary lands with the same projection Quantize
        // uses, measured from the live playhead.
        Sync.Grid g = Sync.gridOf(a);
        double posSec = a.elapsedSecondsExact();
        // The boundary is projected from the same playhead moment the target is built on, so the
        // prediction and the fired frame share one origin. Reading the head after the schedule
        // call would shift the origin by however long scheduling took.
        long delta = Quantize.framesUntilBoundary(
                posSec, g.bpm, g.offsetSec, Quantize.Resolution.BEAT, a.player().getPlaybackSampleRate());
        // The target is in raw playhead frames, the same unit firedAtFrame is read in.
        long predictedTarget = a.player().ramPlayheadFrames() + delta;

        boolean[] fired = {false};
        long[] firedAtFrame = {-1};
        // One-element arrays let the lambda write results the waiting thread can read. The action
        // may run on another thread, so the outcome is read only after waitFor reports fired.
        check(a.schedule(() -> { fired[0] = true;
                                  firedAtFrame[0] = a.player().ramPlayheadFrames(); },
                Quantize.Resolution.BEAT, true),
                "schedule() accepted the quantized action");

        // 3 s is about seven beats at 140 bpm, ample for a single beat boundary.
        boolean ok = waitFor(() -> fired[0], 3000);
        check(ok, "the scheduled action fired");
        if (ok) {
            // The action must fire WITHIN ONE BUFFER of the predicted target.
            long bufferFrames = 2048;
            // One buffer of 2048 frames is the tolerance because the action can only be observed
            // at a buffer edge. At 44100 Hz that is about 46 ms, well under the roughly 429 ms
            // between beats at 140 bpm.
            check(Math.abs(firedAtFrame[0] - predictedTarget) <= bufferFrames,
                    "...within one buffer of the predicted boundary (fired at "
                    + firedAtFrame[0] + ", predicted " + predictedTarget
                    + ", diff " + Math.abs(firedAtFrame[0] - predictedTarget) + ")");
        }

        // scheduleNow runs on the caller's thread — the performance path.
        boolean[] firedNow = {false};
        // firedNow is read with no wait, so a scheduleNow that ran the action later would fail the
        // next check.
        check(a.scheduleNow(() -> firedNow[0] = true), "scheduleNow accepted");
        check(firedNow[0], "...and ran synchronously, before this line");
    }

    // ── EOF: the wrap suppresses it, its absence does not ──────────────────

    private static void eofSuppressedWhileLooping(Deck a, File dir) throws Exception {
        System.out.println();
        System.out.println("-- a deck looping near its own end does not hit natural EOF --");

        // A short track, a SHORT loop inside it. Without the wrap the
        // playhead would reach end-of-file.
        File shortTrack = new File(dir, "deckperform-short.wav");
        // A 3 s file with a 2-beat (about 0.857 s) loop ridden for 4 s would reach end-of-file
        // without the wrap. Playback still running afterwards shows the wrap holds EOF off.
        BeatGridSelfTest.writeClickTrack(shortTrack, BPM, OFFSET, 3, true);
        // As with the main fixture, the grid is written before load so the short track resolves
        // the same bpm and offset.
        TrackAnalysisDatabase.get().setGridAuto(shortTrack.getPath(), BPM, OFFSET);

        check(a.load(shortTrack.getPath()), "a short (3s) fixture loads");
        a.play();
        Thread.sleep(200);

        // 2 beats ≈ 0.857s. Ride it for longer than the file's length.
        check(a.loop(2.0, false), "a 2-beat loop engages near the start");
        // 4000 ms ridden from about 0.2 s into the file is well past its 3 s end.
        Thread.sleep(4000);
        check(a.player().isPlaying(), "still playing well past the fixture's own length, looping");
        a.unloop();

        // Releasing the loop must not count as a natural end of the track.
        check(!a.player().isLooping(), "the loop released");
        // Waiting 400 ms before reading isPlaying gives a stop caused by the release time to show.
        Thread.sleep(400);
        check(a.player().isPlaying(),
                "STILL PLAYING after the release -- releasing a long loop must "
                + "not end the track (framesPlayed is re-based on clearLoop)");
        // The clock must read inside the 3 s file after release. A clock counting every looped
        // frame would exceed 3 s after a 4 s ride.
        check(a.elapsedSecondsExact() < 3.0,
                "and the clock reads a real position inside the 3s fixture ("
                + String.format("%.2f", a.elapsedSecondsExact())
                + "s), not the inflated loop total");
    }

    // ── clean teardown rules: grab and seek clear the loop ─────────────────

    private static void grabClearsActiveLoop(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- a scratch grab clears an active loop --");
        // Reload the loaded fixture cleanly before the grab.
        a.stop();
        // The deck is stopped and reloaded so that the grab starts from a clean playing state, not
        // from the short fixture left by the EOF case.
        check(a.load(a.loadedPath()), "reload the fixture cleanly");
        a.play();
        Thread.sleep(200);

        check(a.loop(4.0, false), "loop(4) engaged");
        check(a.player().isLooping(), "looping before the grab");
        // The loop must be gone when grab() returns, since there is no wait before the next check.
        check(a.grab(), "grab() accepted");
        check(!a.player().isLooping(), "...and the loop is gone the moment the grab lands");

        // Releases the scratch at zero speed so the grab does not stay held into the next case.
        a.releaseScratch(0.0);
        Thread.sleep(200);
    }

    private static void seekClearsActiveLoop(Deck a) throws Exception {
        System.out.println();
        System.out.println("-- an explicit seek clears an active loop --");
        // This case starts from the grab case's end state: scratch released at zero speed, then a
        // 200 ms settle.
        check(a.loop(4.0, false), "loop(4) engaged");
        check(a.player().isLooping(), "looping before the seek");
        a.seekToSeconds(10.0);
        // The 300 ms wait lets the seek take effect before the loop state is read.
        Thread.sleep(300);
        check(!a.player().isLooping(), "...and the loop is gone after the seek lands");
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private interface Cond { boolean ok(); }

    /**
     * Polls every 20 ms against the wall clock. With a timeoutMs of zero or less the loop is
     * skipped, and the condition is still checked once.
     */
    private static boolean waitFor(Cond c, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (c.ok()) return true;
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that becomes true during the final
        // sleep still counts.
        return c.ok();
    }
}

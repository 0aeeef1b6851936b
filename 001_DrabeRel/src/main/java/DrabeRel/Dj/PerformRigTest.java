package DrabeRel.Dj;

/**
 * Rig check for the performance layer -- brake/autospin, loops + rolls, hot cues + jump.
 *
 * <p>A real deck, real audio out, listened to. Each trick is announced on
 * stderr just before it fires, so you can hear where each one starts against
 * the beat.</p>
 *
 * <p>This is a check you LISTEN to, not one that asserts. There is nothing
 * here to fail.</p>
 */
public final class PerformRigTest {

    private PerformRigTest() {}

    private static void say(String line) {
        System.err.println("[perform1] " + line);
    }

    private static void sleep(int ms) {
        // An interrupt only cuts this pause short. The sequence carries on with the next trick,
        // and the interrupted flag is not restored.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    /** Catches anything the run throws and reports it on stderr. */
    public static void run(String path) {
        try {
            runInner(path);
        } catch (Throwable t) {
            t.printStackTrace();
            say("harness threw: " + t);
        }
    }

    private static void runInner(String path) throws Exception {
        final DeckMixer mix = DeckMixer.get();
        // Without a mixer there is no deck to drive, so the run ends after saying how to start in
        // DJ mode.
        if (mix == null) {
            say("no DeckMixer -- run with -Dqup.mode=dj");
            return;
        }
        // Only deck A is used; deck B is left as it was.
        final Deck a = mix.deck(Deck.Id.A);

        say("loading " + path);
        // A failed load leaves nothing to play, so none of the tricks are fired.
        if (!a.load(path)) {
            say("load failed, stopping here");
            return;
        }
        a.play();
        // The sleeps are the only timing, long enough for each effect to finish before the next
        // one fires.
        sleep(3000);

        say("--- playing normally. Listen for the groove before each trick below. ---");

        say("BRAKE -- vinyl slowing to a standstill from wherever it is");
        a.brake();
        sleep(3500);
        say("...parked. Resuming.");
        // Each stop-type trick leaves the deck parked, so play() has to be called before the next
        // trick.
        a.play();
        sleep(2500);

        say("SPINBACK -- slam to -10x, decay to a standstill");
        a.spinback();
        sleep(3500);
        say("...parked. Resuming.");
        a.play();
        sleep(2500);

        say("TAPE STOP -- same primitive as brake, harder factor -- should read as a machine, not a platter");
        a.tapeStop();
        sleep(2000);
        say("...parked. Resuming.");
        a.play();
        sleep(2500);

        say("SOFT START -- stopping cleanly, then winding UP from a standstill");
        // The deck is stopped and held silent for 0.8 s, so the soft start below is heard winding
        // up from zero.
        a.stop();
        sleep(800);
        // softStart is called after play, so the wind-up starts from a deck that was stopped.
        a.play();
        a.softStart();
        sleep(3500);

        say("LOOP, 4 beats, quantized -- should snap to the grid, not the click");
        a.loop(4.0);
        sleep(4000);

        say("HALVE -- 4 to 2");
        // Halve, halve, double takes the loop from 4 beats to 2, then 1, then back to 2. Each
        // sleep lets every length repeat a few times.
        a.halveLoop();
        sleep(2000);

        say("HALVE again -- 2 to 1");
        a.halveLoop();
        sleep(2000);

        say("DOUBLE -- 1 to 2");
        a.doubleLoop();
        sleep(2000);

        say("UNLOOP -- releasing, quantized to a bar");
        a.unloop();
        sleep(2500);

        say("LOOP ROLL, 1 beat -- the underlying track keeps advancing silently underneath");
        // A roll of 1 beat repeats one beat while the position runs on, so the release below
        // resumes further along than where the roll began.
        a.loopRoll(1.0);
        sleep(2500);

        say("RELEASE -- immediate, not quantized. Listen for whether the resume feels right here or wants to wait for the grid (this is the one flagged for your call).");
        a.loopRollRelease();
        sleep(2500);

        say("CUE -- setting a hot cue at the current position");
        a.setCue(1);
        sleep(500);
        say("...jumping 4 seconds ahead");
        // Jumps relative to the exact current position so that cue(1) below has a known distance
        // to return.
        a.seekToSeconds(a.elapsedSecondsExact() + 4.0);
        sleep(2000);
        say("...and back to the cue. Listen for a clean landing, no gap or click.");
        a.cue(1);
        sleep(2500);
        // The cue is cleared so this run leaves no hot cue behind.
        a.clearCue(1);

        say("BEAT JUMP, +4 beats -- immediate, grid-quantized displacement");
        a.beatJump(4);
        sleep(2000);
        say("BEAT JUMP, -4 beats -- back");
        a.beatJump(-4);
        sleep(2500);

        // The same brake with quantize off and then on, so the difference can
        // be heard.
        say("QUANTIZE OFF -- the same brake, fired on the click, wherever that lands");
        // Quantize is switched off first so this brake fires at once rather than waiting for the
        // grid.
        a.setQuantizeEnabled(false);
        a.brake();
        sleep(3500);
        a.play();
        sleep(1000);
        say("QUANTIZE ON -- the same brake, snapped to the grid first");
        // Quantize is switched back on before the scheduled brake, which also leaves it enabled
        // when the run ends.
        a.setQuantizeEnabled(true);
        // The same brake goes through schedule at bar resolution, so it fires on the next bar and
        // not on the call.
        a.schedule(a::brake, Quantize.Resolution.BAR, true);
        sleep(4500);

        say("--- sequence complete. Nothing here is a pass/fail -- the numbers are already asserted elsewhere (runScratchRampTest/runLoopSelfTest/runQuantizeMathSelfTest/deckPerformM1Test). This was for your ears. ---");
    }
}

package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * A hardware run: both decks really play, real faders really move, and what
 * the auto-DJ chose is read back out.
 *
 * <p>Each recipe is forced in turn; the one the auto-DJ actually played is
 * reported, along with its reasons when it fell through to another.</p>
 */
public final class PaletteRigTest {

    private PaletteRigTest() {}

    /**
     * RECIPES and WHAT_TO_LISTEN_FOR are matched by index and must stay the same length and order.
     */
    private static final String[] RECIPES = {
            "bass-swap-blend",
            "filter-loop-build",
            "echo-out",         // a wet tail that survives the fade
            "cut-on-the-one",   // a cut still lands on a beat
            "filter-fade",      // the filter actually does the work
            "plain-crossfade",  // and the floor is still there
    };

    private static final String[] WHAT_TO_LISTEN_FOR = {
            "both decks at full gain, no fader move -- highs swap, then mids, then the bass last and slowest. It should sound MIXED, not faded.",
            "the 8-bar build: filter opens, reverb comes up, the loop halves and halves again like an accelerating roll -- then the reverb CUTS, and the drop is the bass coming back, not it getting louder.",
            "one bar of echo on the way out, then a clean cut. The tail should ring ON past the cut -- that is the post-fader send doing its job.",
            "a hard cut, landing on a beat.",
            "a plain fade with the outgoing deck filtering away underneath it.",
            "the floor: an ordinary timed crossfade, unchanged since before any of this existed.",
    };

    private static void say(String line) {
        System.err.println("[palette] " + line);
    }

    private static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    /** Catches anything the run throws and reports it on stderr. */
    public static void run(String spec) {
        try {
            runInner(spec);
        } catch (Throwable t) {
            t.printStackTrace();
            say("harness threw: " + t);
        }
    }

    private static void runInner(String spec) {
        // A null spec gives zero parts and stops at the length check instead of throwing.
        String[] parts = spec == null ? new String[0] : spec.split(",");
        if (parts.length < 2) {
            say("need two tracks: -Dqup.paletteTest=<trackA>,<trackB>");
            return;
        }
        final String trackA = parts[0].trim();
        final String trackB = parts[1].trim();

        final DeckMixer mix = DeckMixer.get();
        if (mix == null) {
            say("no DeckMixer -- is the app in DJ mode?");
            return;
        }
        final AutoDj auto = mix.autoDj();

        // Analyse both tracks up front so their beat grids exist before any
        // recipe runs.
        say("analysing both tracks...");
        // Analysis happens before the loop, so every round sees the same grids for both tracks.
        BeatGridAnalyzer.get().analyzeOne(trackA);
        BeatGridAnalyzer.get().analyzeOne(trackB);

        List<String> played = new ArrayList<>();
        List<String> missed = new ArrayList<>();

        for (int i = 0; i < RECIPES.length; i++) {
            String want = RECIPES[i];
            // Alternate which deck goes out each round.
            Deck outgoing = (i % 2 == 0) ? mix.a() : mix.b();
            Deck incoming = (i % 2 == 0) ? mix.b() : mix.a();
            String outPath = (i % 2 == 0) ? trackA : trackB;
            String inPath  = (i % 2 == 0) ? trackB : trackA;

            say("");
            say("=== " + (i + 1) + "/" + RECIPES.length + "  " + want.toUpperCase() + " ===");
            say("listen for: " + WHAT_TO_LISTEN_FOR[i]);

            // Disarming and stopping both decks first keeps a transition from the last round from
            // running into this one.
            auto.disarm();
            mix.a().stop(); mix.b().stop();
            sleep(400);

            // The crate is emptied so the auto-DJ can only pick the incoming track added below.
            auto.crate().clear();
            // A failed load skips the round without adding it to either the played or missed list.
            if (!outgoing.load(outPath)) {
                say("could not load " + outPath);
                continue;
            }
            outgoing.play();
            sleep(600);
            // Put the crossfader fully on the outgoing deck's side.
            mix.crossfader().setPosition(outgoing.id() == Deck.Id.A ? 0f : 1f);

            // Arm the trigger well ahead of the end of the track.
            int leadBars = 20;
            auto.setTriggerBars(leadBars);
            double bar = barSeconds(outgoing);
            // Fall back to 40s when no grid is usable.
            double lead = bar > 0 ? leadBars * bar : 40.0;
            // Cues four seconds ahead of the trigger point; with a 2 s bar and 20 lead bars, a 300
            // s track cues to 300 - 40 - 4 = 256 s.
            double target = outgoing.musicEndSeconds() - lead - 4.0;
            // If the track is too short the deck is not cued and plays on from where it is.
            if (target > 2.0) {
                // Cue the outgoing deck to four seconds before the trigger.
                outgoing.seekToSeconds(target);
                sleep(500);
                say(String.format("cued %s to %.1fs (%.1fs before its trigger)",
                                outgoing.label(), target, 4.0));
            }
            auto.crate().add(inPath);

            // Forget earlier recipe choices so none is excluded this round.
            auto.clearRecipeHistoryForTest();

            // Pin the auto-DJ to the recipe under test.
            auto.setForcedRecipeForRig(want);

            // The completed count is read before arming so the wait below only ends on a new
            // transition.
            int before = auto.transitionsCompleted();
            auto.arm();
            long deadline = System.currentTimeMillis() + 120_000;
            // Waits at most 120 s, polling every 200 ms.
            while (auto.transitionsCompleted() <= before
                    && System.currentTimeMillis() < deadline) {
                sleep(200);
            }
            // The pin is released on both outcomes so a skipped round cannot leave it forcing the
            // next one.
            auto.setForcedRecipeForRig(null);

            // A timeout counts as missed; the recipe and rejection reasons are not read, since no
            // new transition exists.
            if (auto.transitionsCompleted() <= before) {
                say("!! no transition landed within 120s -- skipped");
                missed.add(want + " (no transition landed)");
                continue;
            }

            String got = auto.lastTransitionRecipe();
            if (want.equals(got)) {
                say("played: " + got + (auto.lastTransitionSynced()
                        ? " (beatmatched)" : " (plain)"));
                played.add(want);
            } else {
                say("!! NOT DEMONSTRATED -- fell through to " + got);
                say("   why: " + auto.lastTransitionRejects());
                missed.add(want + " -> " + got);
            }

            // let it land audibly before the next one overwrites it
            sleep(4000);
        }

        // Clears the pin again so a round that ended early cannot leave it in force.
        auto.disarm();
        auto.setForcedRecipeForRig(null);
        mix.a().stop(); mix.b().stop();

        say("");
        say("================ done ================");
        say("played:  " + (played.isEmpty() ? "(none)" : String.join(", ", played)));
        if (!missed.isEmpty()) {
            say("missed:  " + String.join(", ", missed));
            say("");
            say("bass-swap-blend needs a LOCKED sync and echo-out needs a REFUSAL,");
            say("so no single pair can show both. Run again with two tracks at the");
            say("other end of the tempo range to cover what this pair could not.");
        }
    }

    private static double barSeconds(Deck d) {
        Sync.Grid g = Sync.gridOf(d);
        if (!g.usable()) return 0;
        // The grid BPM is scaled by the deck's tempo ratio; 4 beats at 120 live BPM give 240 / 120
        // = 2 s per bar.
        double live = g.bpm * d.tempoRatio();
        // Returns 0 for an unusable grid or nonpositive tempo, which the caller reads as no grid.
        return live > 0 ? 240.0 / live : 0;
    }
}

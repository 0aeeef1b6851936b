package DrabeRel.Diag;

import DrabeRel.Dj.AutoDj;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.RunMode;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Functional check that dragging the bottom crossfade slider reaches the
 * audio engine. In DJ mode it verifies the decks' fader gains follow the
 * drag with Auto DJ off, armed, and mid-fade; in karaoke mode it verifies
 * SmartCrossfade's manual and filler levels follow the drag. Exits the
 * process with status 0 when every check passes, 1 otherwise.
 */
public final class CrossfaderGainHarness {

    private CrossfaderGainHarness() {}

    /**
     * Static and never reset; run() exits the JVM, so only one run counts per process.
     */
    private static int failures = 0;

    private static void say(String s) { System.err.println("[xfGain] " + s); }

    private static void check(String what, boolean ok) {
        say((ok ? "  PASS: " : "  FAIL: ") + what);
        if (!ok) failures++;
    }

    public static void run(String arg) {
        try {
            runInner(arg);
        } catch (Throwable t) {
            t.printStackTrace();
            check("harness completed without throwing (" + t + ")", false);
        }
        say("=== " + (failures == 0 ? "ALL PASS" : failures + " FAILURE(S)") + " ===");
        // Exits even when every check passes, so nothing placed after run() is ever reached.
        System.exit(failures == 0 ? 0 : 1);
    }

    private static void runInner(String arg) throws Exception {
        if (RunMode.isDj()) {
            runDjCases(arg);
        } else {
            runKaraokeCase();
        }
    }

    /** The bottom panel's slider, read reflectively from its "slider" field. */
    private static JSlider crossfadeSlider() throws Exception {
        if (Main.crossfadePanel == null) return null;
        Field f = Main.crossfadePanel.getClass().getDeclaredField("slider");
        f.setAccessible(true);
        return (JSlider) f.get(Main.crossfadePanel);
    }

    /** One synthetic drag: press at the knob position derived from the
     *  current value, drag to the target value's x-position, release there,
     *  then wait for the change to land. */
    private static void dragTo(JSlider slider, int value) throws Exception {
        int w = slider.getWidth(), h = slider.getHeight();
        int min = slider.getMinimum(), max = slider.getMaximum();
        // Same square-thumb estimate as CrossfaderDiag. For example, w=220, h=20, value=100 gives
        // toX=200+10=210.
        int knobW = h;
        int before = slider.getValue();
        int fromX = (int) (((double) (before - min) / (max - min)) * (w - knobW)) + knobW / 2;
        int toX   = (int) (((double) (value  - min) / (max - min)) * (w - knobW)) + knobW / 2;
        int y = h / 2;
        final int fx = fromX, tx = toX, yy = y;
        long t = System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> {
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED,  t,      InputEvent.BUTTON1_DOWN_MASK, fx, yy, 1, false, MouseEvent.BUTTON1));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED,  t + 10, InputEvent.BUTTON1_DOWN_MASK, tx, yy, 1, false, MouseEvent.NOBUTTON));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, t + 20, 0, tx, yy, 1, false, MouseEvent.BUTTON1));
        });
        // Give any consequence of the drag time to land before anything reads.
        Thread.sleep(250);
        say("    dragged " + before + " -> " + value);
    }

    // ------------------------------------------------------------------
    // DJ mode: four cases, Auto DJ off and armed.
    // ------------------------------------------------------------------
    private static void runDjCases(String arg) throws Exception {
        // Tracks are separated by ';'. With a single track, both decks load the same path. A null
        // arg throws here and is counted as one failure by run().
        String[] tracks = arg.split(";");
        String t1 = tracks[0];
        String t2 = tracks.length > 1 ? tracks[1] : tracks[0];

        say("--- setup ---");
        DeckMixer mix = DeckMixer.get();
        check("DeckMixer exists in DJ mode", mix != null);
        if (mix == null) return;

        mix.enqueue(Deck.Id.A, t1);
        mix.enqueue(Deck.Id.B, t2);
        check("Deck A loaded: " + mix.a().loadedPath(), mix.a().loadedPath() != null);
        check("Deck B loaded: " + mix.b().loadedPath(), mix.b().loadedPath() != null);

        JSlider slider = crossfadeSlider();
        check("crossfader slider found", slider != null);
        if (slider == null) return;

        // ---- case 1: Auto DJ off: drag hard left and hard right, then
        //      ask the engine what gain it applied.
        say("--- case 1: drag, Auto DJ off -> engine gain follows on both decks ---");
        // The gain checks below read immediately after dragTo's 250 ms pause; the thresholds allow
        // near-full and near-mute rather than exact values.
        dragTo(slider, 0);
        say(String.format("    A.faderGain=%.3f B.faderGain=%.3f",
                mix.a().faderGain(), mix.b().faderGain()));
        // Hard left: Deck A at full, Deck B muted.
        check("hard left: Deck A faderGain ~1.0", mix.a().faderGain() > 0.98f);
        check("hard left: Deck B faderGain ~0.0", mix.b().faderGain() < 0.05f);

        dragTo(slider, 100);
        say(String.format("    A.faderGain=%.3f B.faderGain=%.3f",
                mix.a().faderGain(), mix.b().faderGain()));
        check("hard right: Deck B faderGain ~1.0", mix.b().faderGain() > 0.98f);
        check("hard right: Deck A faderGain ~0.0", mix.a().faderGain() < 0.05f);

        // Leave it in the middle for the Auto DJ cases.
        dragTo(slider, 50);

        // ---- case 2: Auto DJ armed, then a hand takeover ------------------
        say("--- case 2: drag, Auto DJ armed -> yields, gain follows ---");
        // Stopping both decks and pausing gives arm() a known starting state: only Deck A is
        // playing.
        mix.a().stop(); mix.b().stop();
        Thread.sleep(300);
        mix.a().play(); // start Deck A before arming
        // Wait up to ~2s for Deck A to report playing.
        for (int i = 0; i < 20 && !mix.a().player().isPlaying(); i++) Thread.sleep(100);
        say("    Deck A playing before arm() (case 2)? " + mix.a().player().isPlaying());
        AutoDj auto = mix.autoDj();
        auto.arm();
        Thread.sleep(400);
        // Case 2 accepts any non-OFF state; case 3 below requires ARMED exactly.
        check("Auto DJ armed", auto.state() != AutoDj.State.OFF);

        dragTo(slider, 0); // hand takeover — Auto DJ should yield off
        check("Auto DJ yielded to OFF after a hand touch",
                auto.state() == AutoDj.State.OFF);
        say(String.format("    A.faderGain=%.3f B.faderGain=%.3f",
                mix.a().faderGain(), mix.b().faderGain()));
        check("engine gain followed the hand to hard-left: A ~1.0",
                mix.a().faderGain() > 0.98f);
        check("engine gain followed the hand to hard-left: B ~0.0",
                mix.b().faderGain() < 0.05f);

        // ---- case 4: a second hand touch after the yield must still reach
        // the engine. ------------------------------------------------------
        say("--- case 4: after a yield, a second drag still works ---");
        // Case 4 runs before case 3 because it depends on the OFF state that case 2's yield left
        // behind.
        dragTo(slider, 100);
        say(String.format("    A.faderGain=%.3f B.faderGain=%.3f",
                mix.a().faderGain(), mix.b().faderGain()));
        check("second drag after yield: Deck B faderGain ~1.0", mix.b().faderGain() > 0.98f);
        check("second drag after yield: Deck A faderGain ~0.0", mix.a().faderGain() < 0.05f);
        dragTo(slider, 50);

        // ---- case 3: hand touch during a programmatic fade ----------------
        say("--- case 3: drag mid-programmatic-fade -> fade halts, both decks still running, gain follows ---");
        mix.a().stop(); mix.b().stop();
        Thread.sleep(300);
        mix.a().play();
        for (int i = 0; i < 20 && !mix.a().player().isPlaying(); i++) Thread.sleep(100); // readiness, as above
        say("    Deck A playing before arm() (case 3)? " + mix.a().player().isPlaying());
        auto.arm();
        Thread.sleep(300);
        check("Auto DJ armed for case 3", auto.state() == AutoDj.State.ARMED);
        say("    auto.activeId() = " + auto.activeId());
        // Seek Deck A near its end so Auto DJ starts a fade on its own.
        Deck active = mix.deck(Deck.Id.A);
        int len = active.lengthSeconds();
        // Only tracks longer than 5 s are seeked. Shorter ones must reach their end naturally
        // within the poll window.
        if (len > 5) {
            active.seekToSeconds(len - 3); // ~3s remaining
            Thread.sleep(1200);
            if (!active.player().isPlaying()) {
                // A seek can leave the deck stopped: resume it so Auto DJ
                // still sees a live deck.
                say("    seek left the deck not-playing -- resuming so tick() sees a live deck");
                active.play();
                Thread.sleep(500);
            }
        }
        String ctxInit = String.format("    post-seek: len=%d elapsed=%.1f playing=%s state=%s",
                len, active.elapsedSecondsExact(),
                Boolean.valueOf(active.player().isPlaying()), auto.state());
        say(ctxInit);
        // Poll for up to ~10s until Auto DJ reports a fade in flight.
        boolean sawTransitioning = false;
        // 40 polls × 250 ms is about 10 s. State is logged at i = 0, 8, 16, 24 and 32, roughly
        // every 2 s.
        for (int i = 0; i < 40 && !sawTransitioning; i++) {
            Thread.sleep(250);
            if (auto.state() == AutoDj.State.TRANSITIONING) sawTransitioning = true;
            if (i % 8 == 0) { // ~every 2s, don't spam
                say(String.format("    poll %d: elapsed=%.1f remaining=%.1f playing=%s state=%s",
                        Integer.valueOf(i), active.elapsedSecondsExact(),
                        len - active.elapsedSecondsExact(),
                        Boolean.valueOf(active.player().isPlaying()), auto.state()));
            }
        }
        check("Auto DJ actually entered TRANSITIONING (a real fade in flight)",
                sawTransitioning);
        if (sawTransitioning) {
            // Log the state just before the hand touch, for comparison.
            boolean aPlayingDuring = mix.a().player().isPlaying();
            boolean bPlayingDuring = mix.b().player().isPlaying();
            say("    mid-fade, before the hand touch: A.playing=" + aPlayingDuring
                    + " B.playing=" + bPlayingDuring
                    + String.format("  A.faderGain=%.3f B.faderGain=%.3f",
                            mix.a().faderGain(), mix.b().faderGain()));

            // This drag is the hand touch under test. The checks after it compare against the
            // mid-fade state logged just above.
            dragTo(slider, 0);

            check("hand touch during a fade yields Auto DJ to OFF",
                    auto.state() == AutoDj.State.OFF);
            // Both decks must still be running after the interrupted fade.
            check("stage-1 contract: Deck A still running after the interrupted fade",
                    mix.a().player().isPlaying());
            check("stage-1 contract: Deck B still running after the interrupted fade",
                    mix.b().player().isPlaying());
            say(String.format("    after the hand touch: A.faderGain=%.3f B.faderGain=%.3f",
                    mix.a().faderGain(), mix.b().faderGain()));
            // The gains must follow the hand to hard left.
            check("the fade halted WHERE THE HAND LEFT IT: Deck A faderGain ~1.0",
                    mix.a().faderGain() > 0.98f);
            check("the fade halted WHERE THE HAND LEFT IT: Deck B faderGain ~0.0",
                    mix.b().faderGain() < 0.05f);
        } else {
            check("case 3 could not be exercised -- no fade ever entered TRANSITIONING", false);
        }

        // Leaves both decks stopped so the process exits without playback running.
        mix.a().stop(); mix.b().stop();
    }

    // ------------------------------------------------------------------
    // Karaoke mode: control-group drag, hard left -> right, checked against
    // SmartCrossfade's manualLevel/fillerLevel.
    // ------------------------------------------------------------------
    private static void runKaraokeCase() throws Exception {
        // Runs whenever RunMode.isDj() is false. The drag is checked against SmartCrossfade's
        // fields rather than deck gains.
        say("--- case 5 (control group): drag, karaoke mode -> must keep working ---");
        JSlider slider = crossfadeSlider();
        check("crossfader slider found", slider != null);
        if (slider == null) return;

        // The panel's SmartCrossfade instance, read reflectively.
        Field cfF = Main.crossfadePanel.getClass().getDeclaredField("crossfade");
        cfF.setAccessible(true);
        Object crossfade = cfF.get(Main.crossfadePanel);
        check("SmartCrossfade instance is wired to the panel", crossfade != null);
        if (crossfade == null) return;

        // Switch to Manual mode and confirm the slider is enabled.
        JButton manualBtn = findManualButton();
        check("Manual mode button found", manualBtn != null);
        // A missing button is recorded as a failure, but the drags still run, so the enabled check
        // and the level checks still report.
        if (manualBtn != null) manualBtn.doClick();
        Thread.sleep(200);
        check("slider is enabled in Manual mode", slider.isEnabled());

        Field manualLevelF = crossfade.getClass().getDeclaredField("manualLevel");
        manualLevelF.setAccessible(true);
        Field fillerLevelF = crossfade.getClass().getDeclaredField("fillerLevel");
        fillerLevelF.setAccessible(true);

        dragTo(slider, 0);
        float manual0 = manualLevelF.getFloat(crossfade);
        float filler0 = fillerLevelF.getFloat(crossfade);
        say("    manualLevel=" + manual0 + " fillerLevel=" + filler0 + " after drag to 0");
        // In karaoke mode both levels rise with the slider, from about 0 at hard left to about 1
        // at hard right, unlike DJ mode where Deck A's gain falls as the slider moves right.
        check("hard left: SmartCrossfade.manualLevel ~0.0",  manual0 < 0.05f);
        check("hard left: SmartCrossfade.fillerLevel ~0.0", filler0 < 0.05f);

        dragTo(slider, 100);
        float manual100 = manualLevelF.getFloat(crossfade);
        float filler100 = fillerLevelF.getFloat(crossfade);
        say("    manualLevel=" + manual100 + " fillerLevel=" + filler100 + " after drag to 100");
        check("hard right: SmartCrossfade.manualLevel ~1.0", manual100 > 0.95f);
        check("hard right: SmartCrossfade.fillerLevel ~1.0", filler100 > 0.95f);

        dragTo(slider, 50);
    }

    private static JButton findManualButton() throws Exception {
        Field f = Main.crossfadePanel.getClass().getDeclaredField("btnManual");
        f.setAccessible(true);
        return (JButton) f.get(Main.crossfadePanel);
    }
}

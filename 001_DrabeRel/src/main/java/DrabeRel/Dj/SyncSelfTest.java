package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridSelfTest;
import DrabeRel.Audio.BpmDetector;

import FensaLix.SoundTouchProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static java.lang.Math.abs;

/**
 * Self-test for auto-phase SYNC and the tempo-ratio path it rides on.
 *
 * <p>It checks the phase arithmetic, renders click tracks at known BPM / known
 * phase, pushes one of them through the real {@link SoundTouchProcessor} at a
 * tempo ratio, re-analyses the result with the real {@link BpmDetector}, and
 * checks the tempo survived. It then simulates a 32-bar blend on grids from the
 * analyser.
 */
public final class SyncSelfTest {

    private SyncSelfTest() {}

    // checks counts every assertion the suite ran; failures counts the ones
    // that did not hold. run() reports both to the console.
    private static int checks = 0, failures = 0;

    // RATE is the sample rate of the time-stretch check below.
    //
    // HALF_FRAME_MS is the phase-error budget the simulated blend has to stay
    // under.
    private static final int RATE = 44_100;
    // 256 / 44100 s, in ms.
    private static final double HALF_FRAME_MS = 256.0 / RATE * 1000.0;

    // Prints the per-test FAIL/PASS line and tallies the shared
    // checks / failures counters.
    private static void check(String what, boolean ok) {
        checks++;
        if (!ok) failures++;
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
    }

    // Runs every section, prints the tally and exits with 0 only if all
    // assertions held.
    public static void run() {
        System.out.println("=== SYNC / tempo self-test ===");
        // The rendered WAVs are kept in build/sync.
        File out = new File("build/sync");
        // mkdirs() result is ignored; if the directory cannot be made, the render or write calls
        // below fail and are reported as failed checks instead of aborting the run.
        out.mkdirs();

        arithmetic();
        tempoAudio(out);
        blend(out);

        System.out.println();
        System.out.println("=== " + (failures == 0 ? "ALL PASSED" : failures + " FAILED")
                + " (" + checks + " assertions) ===");
        // The exit code carries the verdict.
        System.out.flush();
        // System.exit ends the JVM, so run() never returns to its caller and nothing after it in
        // the calling code executes.
        System.exit(failures == 0 ? 0 : 1);
    }

    // ---- a. the modulo arithmetic -----------------------------------------
    private static void arithmetic() {
        System.out.println();
        System.out.println("-- phase, wrap and octave folding --");

        // Phase is distance past the beat: exactly on the beat reads 0,
        // half-way through reads .5.
        check("on the first beat reads phase 0",
              abs(Sync.beatPhase(0.25, 120, 0.25) - 0.0) < 1e-9);
        check("half a beat later reads 0.5",
              abs(Sync.beatPhase(0.50, 120, 0.25) - 0.5) < 1e-9);
        check("a whole beat later is back to 0",
              abs(Sync.beatPhase(0.75, 120, 0.25) - 0.0) < 1e-9);
        // Before the first beat we must still land in [0,1) rather than going
        // negative.
        check("phase before the first beat still lands in [0,1)",
              Sync.beatPhase(0.0, 120, 0.25) >= 0 && Sync.beatPhase(0.0, 120, 0.25) < 1);

        // Being 0.9 of a beat ahead is being 0.1 of a beat BEHIND.
        check("being 0.9 of a beat ahead is really 0.1 behind",
              abs(Sync.phaseErrorBeats(0.95, 0.05) - (-0.10)) < 1e-9);
        check("...and the mirror image",
              abs(Sync.phaseErrorBeats(0.05, 0.95) - 0.10) < 1e-9);
        // And it always returns the short way round, never worse than half a beat
        // either side.
        check("error never exceeds half a beat either way",
              worstWrap() <= 0.5 + 1e-9);

        check("130 to 130 is unity", abs(Sync.matchRatio(130, 130) - 1.0) < 1e-9);
        // HALF-TIME in, unity out. 65 BPM is the same groove as 130 played at
        // half the note value.
        check("130 against a HALF-TIME 65 folds to unity, not 0.5",
              abs(Sync.matchRatio(130, 65) - 1.0) < 1e-9);
        check("130 against a DOUBLE-TIME 260 folds to unity, not 2.0",
              abs(Sync.matchRatio(130, 260) - 1.0) < 1e-9);
        check("128 to 132 is the honest 1.03125",
              abs(Sync.matchRatio(128, 132) - 132.0 / 128.0) < 1e-9);
        check("an unusable tempo returns 0 rather than a plausible number",
              Sync.matchRatio(0, 130) == 0 && Sync.matchRatio(130, 0) == 0);

        // chaseBend must stay bounded even at the widest phase error.
        double bigBend = Sync.chaseBend(0.5, 130);
        // 0.5 beats is the largest error phaseErrorBeats can return, so it is the worst case
        // chaseBend sees; 0.06 is a 6% cap on the bend.
        check("the widest phase error still asks for a bounded bend ("
                + String.format("%.3f%%", bigBend * 100) + ")",
              abs(bigBend) <= 0.06 + 1e-12);
        check("a deck that is AHEAD is asked to slow down", Sync.chaseBend(0.2, 130) < 0);
        check("a deck that is BEHIND is asked to speed up", Sync.chaseBend(-0.2, 130) > 0);
    }

    /**
     * Scans a 101 x 101 grid of phase pairs from 0.00 to 1.00 and returns the largest error
     * magnitude; the caller requires it to be at most half a beat.
     */
    private static double worstWrap() {
        double worst = 0;
        for (int i = 0; i <= 100; i++) {
            for (int j = 0; j <= 100; j++) {
                worst = Math.max(worst, abs(Sync.phaseErrorBeats(i / 100.0, j / 100.0)));
            }
        }
        return worst;
    }

    // ---- b. the tempo path, through real SoundTouch, re-analysed -----------
    private static void tempoAudio(File outDir) {
        System.out.println();
        System.out.println("-- a tempo ratio, through the real SoundTouch, re-analysed --");

        double srcBpm = 128.0;
        File src = new File(outDir, "tempo-src.wav");
        try {
            // No grid: this section is about tempo.
            BeatGridSelfTest.writeClickTrack(src, srcBpm, 0.25, 30, false);
        } catch (Exception e) {
            check("render the source click track: " + e, false);
            return;
        }

        BpmDetector.Analysis base = BpmDetector.analyze(src.getAbsolutePath());
        check("the unprocessed click track reads " + srcBpm + " (got " + base.bpm + ")",
              abs(base.bpm - srcBpm) / srcBpm < 0.02);
        System.out.println(String.format("%-10s %10s %10s %10s %9s",
                "ratio", "expected", "detected", "err %", "verdict"));

        // 1.0 is the passthrough control for the detector itself.
        for (double ratio : new double[]{1.06, 1.003, 1.0}) {
            File dst = new File(outDir, String.format("tempo-%.4f.wav", ratio));
            if (!stretch(src, dst, ratio)) {
                check(String.format("stretch by %.4f", ratio), false);
                continue;
            }
            BpmDetector.Analysis a = BpmDetector.analyze(dst.getAbsolutePath());
            double expected = srcBpm * ratio;
            // Guards the division; with a zero expected BPM the 999% error forces a FAIL instead
            // of producing NaN or infinity.
            double errPct = expected > 0 ? (a.bpm - expected) / expected * 100 : 999;
            // 0.15% of 128 * 1.06 = 135.68 BPM is about 0.2 BPM of allowed detector error.
            boolean ok = abs(errPct) <= 0.15;
            System.out.println(String.format("%-10.4f %10.2f %10.2f %+10.3f %9s",
                    ratio, expected, a.bpm, errPct, ok ? "ok" : "OFF"));
            check(String.format("x%.4f lands within 0.15%% (%.2f vs %.2f BPM)",
                    ratio, a.bpm, expected), ok);
        }

        // A 0.3% ratio must not be treated as passthrough, or every SYNC
        // correction would be dropped.
        SoundTouchProcessor p = new SoundTouchProcessor(RATE, 2);
        // 1.003 is the same size of correction the blend section relies on, so it must count as a
        // real ratio.
        p.setTempoRatio(1.003);
        check("a 0.3% ratio is NOT treated as passthrough (the bug that would have"
                + " made every SYNC correction a no-op)", !p.isPassthrough());
        p.setTempoRatio(1.0);
        check("...and exactly 1.0 still is", p.isPassthrough());
        p.close();
    }

    /**
     * Time-stretches {@code src} to {@code dst} at {@code ratio} using
     * {@link SoundTouchProcessor}. Returns false when the stretch fails or yields
     * less than a second of audio.
     */
    private static boolean stretch(File src, File dst, double ratio) {
        SoundTouchProcessor p = null;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(src)) {
            AudioFormat fmt = in.getFormat();
            p = new SoundTouchProcessor((int) fmt.getSampleRate(), fmt.getChannels());
            p.setTempoRatio(ratio);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 22);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] o = p.process(buf, 0, n);
                if (o.length > 0) bos.write(o, 0, o.length);
            }
            // flush() drains what SoundTouch still holds internally; skipping it would cut the end
            // off the stretched audio and shorten it.
            byte[] tail = p.flush();
            if (tail.length > 0) bos.write(tail, 0, tail.length);
            byte[] pcm = bos.toByteArray();
            // The floor is one second of audio: frame size times RATE bytes. For 16-bit stereo
            // that is 4 * 44100 = 176400 bytes. It uses RATE rather than the file's own rate, so
            // it only means one second when the source is 44.1 kHz.
            if (pcm.length < fmt.getFrameSize() * RATE) {
                System.out.println("        stretch produced only " + pcm.length + " bytes");
                return false;
            }
            try (AudioInputStream ao = new AudioInputStream(
                    new ByteArrayInputStream(pcm), fmt,
                    pcm.length / fmt.getFrameSize())) {
                AudioSystem.write(ao, AudioFileFormat.Type.WAVE, dst);
            }
            return true;
        } catch (Throwable t) {
            System.out.println("        stretch failed: " + t);
            return false;
        } finally {
            // close() runs on every exit path, including the early false return on short output.
            if (p != null) p.close();
        }
    }

    // ---- c. a simulated 32-bar blend --------------------------------------
    private static void blend(File outDir) {
        System.out.println();
        System.out.println("-- a simulated 32-bar blend, on grids from the real analyser --");

        // Two tracks, deliberately a different BPM and a different phase, both
        // analysed fresh.
        double[][] pair = {{130.0, 0.137}, {129.6, 0.412}};
        Sync.Grid[] grids = new Sync.Grid[2];
        for (int i = 0; i < pair.length; i++) {
            // The file name carries the BPM to one decimal, so two tracks with the same BPM would
            // share a file and overwrite each other.
            File f = new File(outDir, String.format("blend-%.1f.wav", pair[i][0]));
            try {
                BeatGridSelfTest.writeClickTrack(f, pair[i][0], pair[i][1], 40, true);
            } catch (Exception e) {
                check("render blend track " + i + ": " + e, false);
                return;
            }
            BpmDetector.Analysis a = BpmDetector.analyze(f.getAbsolutePath());
            check(String.format("track %d analysed: %.2f BPM, offset %.3f (true %.1f / %.3f)",
                    i, a.bpm, a.gridOffsetSec, pair[i][0], pair[i][1]), a.hasGrid());
            // Without a grid there is nothing to phase-align, so the rest of the section is
            // skipped; the failed check above already records it.
            if (!a.hasGrid()) return;
            grids[i] = new Sync.Grid(a.bpm, a.gridOffsetSec);
        }

        Sync.Grid me = grids[0];      // the deck being synced
        Sync.Grid other = grids[1];   // the reference deck
        // With 130.0 and 129.6 as true tempos, the ratio comes out near 0.99692, a match of about
        // -0.31%.
        double ratio = Sync.matchRatio(me.bpm, other.bpm);
        check(String.format("the match is inside ±8%% (%+.3f%%)", (ratio - 1) * 100),
              ratio >= 0.92 && ratio <= 1.08);
        check("...and it is NOT unity — a match this small is exactly what the old"
                + " passthrough epsilon would have discarded", abs(ratio - 1) > 1e-4);

        // Simulate the 32 bars, stepping 0.1 s at a time.
        double bars = 32;
        double beats = bars * 4;
        // 128 beats at about 129.6 BPM is roughly 59.3 s, which the later 55-65 s check confirms.
        double blendSeconds = beats * 60.0 / other.bpm;          // audio is on `other`'s clock
        double dt = 0.1;

        // Both decks start at the same position.
        double posMe = 3.0;
        double posOther = 3.0;
        double bend = 0.0;

        // How long SYNC gets to pull the pair into lock, in seconds.
        final double LOCK_WINDOW = 10.0;

        // First prove it CONVERGES to within half the budget inside the lock
        // window.
        double lockedAt = -1;
        for (double t = 0; t < LOCK_WINDOW; t += dt) {
         double err = phaseErrorAt(posMe, posOther, me, other);
         // Beats to ms at me's tempo: 0.1 beat at 130 BPM is 0.1 * 60000 / 130, about 46 ms.
         double errMs = abs(err) * 60000.0 / me.bpm;
         // Lock means half the budget, about 1.45 ms, so the blend that follows starts with
         // headroom.
         if (lockedAt < 0 && errMs <= HALF_FRAME_MS / 2) lockedAt = t;
         // With dt = 0.1, t % 2.0 < dt picks roughly one sample every 2 s; float accumulation in t
         // can skip or double a print.
         if (t % 2.0 < dt) {
            System.out.println(String.format("    lock-in t=%4.1fs  err=%8.3f ms  bend=%+.4f%%",
                t, errMs, bend * 100));
         }
         // A dead band of 0.004 beats, about 1.8 ms at 130 BPM; inside it no bend is applied, so
         // the loop does not chase noise.
         bend = abs(err) < 0.004 ? 0 : Sync.chaseBend(err, me.bpm);
         // me advances at the matched ratio plus the correction bend while other plays at 1x,
         // which models me being synced to other.
         posMe += dt * (ratio + bend);
         posOther += dt;
        }
        check(String.format("SYNC pulls the pair into lock within %.0f s (took %s)",
              LOCK_WINDOW, lockedAt < 0 ? "longer" : String.format("%.1f s", lockedAt)),
              lockedAt >= 0);

        double worst = 0;
        int count = 0;
        // posMe, posOther and bend carry over from the lock-in loop, so the blend is measured from
        // the locked state.
        for (double t = 0; t < blendSeconds; t += dt) {
            double err = phaseErrorAt(posMe, posOther, me, other);
            double errMs = abs(err) * 60000.0 / me.bpm;
            worst = Math.max(worst, errMs);
            count++;
            if (t % 10.0 < dt) {
                System.out.println(String.format("    blend  t=%4.1fs  err=%8.3f ms  bend=%+.4f%%",
                        t, errMs, bend * 100));
            }
            bend = abs(err) < 0.004 ? 0 : Sync.chaseBend(err, me.bpm);
            posMe += dt * (ratio + bend);
            posOther += dt;
        }
        // HALF_FRAME_MS is the budget the number below has to fit inside.
        System.out.println(String.format(
                "    worst error across the 32 bars: %.3f ms over %d samples (budget %.2f ms"
                + " = half an envelope frame)",
                worst, count, HALF_FRAME_MS));
        // The budget is 256 / 44100 s, about 5.8 ms.
        check(String.format("phase error stays under half an envelope frame for the whole 32 "
                + "bars (worst %.3f ms, budget %.2f ms)", worst, HALF_FRAME_MS),
                worst <= HALF_FRAME_MS);

        // Confirm the simulated blend really spanned 32 bars.
        check("the blend was actually 32 bars long (" + String.format("%.1f", blendSeconds)
                + " s)", blendSeconds > 55 && blendSeconds < 65);

        // THE NEGATIVE CONTROL. Same grids, but no ratio and no bend at all —
        // which is SYNC turned off. The pair must drift far apart over the same
        // 32 bars; if it did not, this whole test would be measuring coincidence
        // rather than the feature.
        double driftWorst = 0;
        // Both decks play at 1x here, so the only sources of error are the BPM difference and the
        // offset difference.
        double p1 = 3.0, p2 = 3.0;
        for (double t = 0; t < blendSeconds; t += dt) {
            double err = Sync.phaseErrorBeats(Sync.beatPhase(p1, me.bpm, me.offsetSec),
                                              Sync.beatPhase(p2, other.bpm, other.offsetSec));
            driftWorst = Math.max(driftWorst, abs(err) * 60000.0 / me.bpm);
            p1 += dt;
            p2 += dt;
        }
        System.out.println(String.format(
                "    negative control (SYNC off): worst error %.1f ms over the same 32 bars",
                driftWorst));
        check(String.format("un-synced, the same pair drifts WAY out (%.1f ms) — so the test"
                + " is measuring SYNC, not luck", driftWorst), driftWorst > HALF_FRAME_MS * 10);
    }

    /** The beat-phase error between the two decks at their current positions. */
    private static double phaseErrorAt(double posMe, double posOther,
                                       Sync.Grid me, Sync.Grid other) {
        return Sync.phaseErrorBeats(Sync.beatPhase(posMe, me.bpm, me.offsetSec),
                                    Sync.beatPhase(posOther, other.bpm, other.offsetSec));
    }
}

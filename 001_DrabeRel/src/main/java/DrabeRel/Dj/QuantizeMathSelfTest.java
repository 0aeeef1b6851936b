/*
 * Runnable check of the Quantize math. main calls framesUntilBoundary at known positions on 120,
 * 128 and 140 BPM grids, then loopAnchorChecks tests loopAnchorFrame with fixed cases and a sweep.
 * Each check bumps the static passed or failed counter through near (a frame value within a
 * tolerance) or ok (a plain condition), and prints a PASS or FAIL line. Afterwards main prints a
 * summary and exits with status 1 if anything failed.
 */
package DrabeRel.Dj;

public final class QuantizeMathSelfTest {

    private QuantizeMathSelfTest() {}

    /**
     * All frame expectations assume 44.1 kHz, e.g. 0.25 s is 11025 frames.
     */
    private static final double SR = 44100.0;

    /**
     * The counters are static and never reset, so a second run of main in the same JVM would add
     * to the earlier totals.
     */
    private static int passed = 0;
    private static int failed = 0;

    /**
     * Passes when got is within tol frames of want on either side; tol absorbs rounding in the
     * time-to-frame conversion.
     */
    private static void near(String what, long got, long want, long tol) {
        boolean ok = Math.abs(got - want) <= tol;
        if (ok) {
            passed++;
            System.out.println("  PASS  " + what + ": " + got);
        } else {
            failed++;
            System.out.println("  FAIL  " + what + ": " + got + " (want " + want + " +/- " + tol + ")");
        }
    }

    public static void main(String[] args) {
        System.out.println("== QuantizeMathSelfTest ==");

        // ---- BEAT --------------------------------------------------------
        // 120 BPM, grid at t=0 -> beats land every 0.5s, bars every 2s.
        near("BEAT, exactly on a boundary -> 0 frames",
                Quantize.framesUntilBoundary(0.0, 120.0, 0.0, Quantize.Resolution.BEAT, SR), 0, 0);

        // 0.25 s into a 0.5 s beat leaves 0.25 s, and 0.25 * 44100 = 11025.
        near("BEAT, halfway through a beat -> a quarter-second (11025 frames)",
                Quantize.framesUntilBoundary(0.25, 120.0, 0.0, Quantize.Resolution.BEAT, SR), 11025, 1);

        // 0.499 s leaves 0.001 s, which is 44.1 frames and rounds to 44.
        near("BEAT, 1ms before the boundary -> 1ms of frames (44 frames)",
                Quantize.framesUntilBoundary(0.499, 120.0, 0.0, Quantize.Resolution.BEAT, SR), 44, 1);

        // A tenth of a microsecond past is far above the 1e-9 cycle slack, so the boundary just
        // passed does not count: the wait is 0.4999999 s, 22049.996 frames, rounding to 22050.
        near("BEAT, a microsecond past a boundary -> nearly a full period (22050 frames)",
                Quantize.framesUntilBoundary(0.5000001, 120.0, 0.0, Quantize.Resolution.BEAT, SR), 22050, 2);

        // ---- BAR ---------------------------------------------------------
        // 128 BPM: beat = 0.46875s, bar = 1.875s, grid offset 0.412s.
        double bpm128Offset = 0.412;
        double bar128 = 4 * (60.0 / 128.0); // 1.875
        near("BAR, exactly on the grid's first bar -> 0 frames",
                Quantize.framesUntilBoundary(bpm128Offset, 128.0, bpm128Offset, Quantize.Resolution.BAR, SR), 0, 0);

        // Adding two bars lands on x = 2 up to floating-point error, and the slack in ceil keeps a
        // tiny overshoot from costing a full bar.
        near("BAR, exactly two bars later -> 0 frames (a later boundary, not the first)",
                Quantize.framesUntilBoundary(bpm128Offset + 2.0 * bar128, 128.0, bpm128Offset, Quantize.Resolution.BAR, SR), 0, 0);

        // Half a bar leaves half a bar: 0.9375 s * 44100 = 41343.75, which Math.round makes 41344.
        near("BAR, half a bar in -> half of 1.875s (41344 frames)",
                Quantize.framesUntilBoundary(bpm128Offset + bar128 / 2.0, 128.0, bpm128Offset, Quantize.Resolution.BAR, SR),
                Math.round((bar128 / 2.0) * SR), 2);

        // ---- FOUR_BAR ----------------------------------------------------
        // 140 BPM: a 4-bar cycle is 16 beats = 6.857142857142857s.
        double fourBar140 = 16.0 * (60.0 / 140.0);
        near("FOUR_BAR, exactly on a boundary -> 0 frames",
                Quantize.framesUntilBoundary(fourBar140 * 3.0, 140.0, 0.0, Quantize.Resolution.FOUR_BAR, SR), 0, 0);

        // A quarter of the way into a cycle leaves three quarters of it, hence the 0.75 factor in
        // the expected value.
        near("FOUR_BAR, a quarter of the way in -> a quarter of the cycle",
                Quantize.framesUntilBoundary(fourBar140 * 3.0 + fourBar140 * 0.25, 140.0, 0.0, Quantize.Resolution.FOUR_BAR, SR),
                Math.round(fourBar140 * 0.75 * SR), 2);

        // ---- Degenerate / no-grid input never throws and never waits -----
        near("no grid (bpm<=0) answers 0, not an exception",
                Quantize.framesUntilBoundary(1.23, 0.0, 0.0, Quantize.Resolution.BAR, SR), 0, 0);
        // framesUntilBoundary returns 0 before any division when sampleRate <= 0.
        near("bad sample rate answers 0, not a divide-by-zero",
                Quantize.framesUntilBoundary(1.23, 120.0, 0.0, Quantize.Resolution.BAR, -1.0), 0, 0);

        // The anchor checks feed the same counters, so their results join the summary below.
        loopAnchorChecks();

        System.out.println();
        if (failed == 0) {
            System.out.println("ALL PASSED (" + passed + " checks)");
        } else {
            System.out.println(failed + " FAILED of " + (passed + failed));
            // A non-zero exit status lets a script or build step running this class detect the
            // failure.
            System.exit(1);
        }
    }

    private static void ok(String what, boolean cond) {
        if (cond) { passed++; System.out.println("  PASS  " + what); }
        else      { failed++; System.out.println("  FAIL  " + what); }
    }

    /**
     * Runs on a 128 BPM grid offset by 0.412 s, with fixed cases first, then a containment sweep
     * over many loop lengths, then the -1 cases.
     */
    private static void loopAnchorChecks() {
        System.out.println();
        System.out.println("-- loopAnchorFrame: instant grid-aligned loop anchors --");

        double bpm = 128.0;
        double off = 0.412;
        double period = 60.0 / bpm;

        // Press just after beat 5: anchor is beat 5, not a 32-beat cell boundary.
        long beat5 = Quantize.loopAnchorFrame(off + 5 * period + 0.010, bpm, off, 32.0, SR);
        // Loops of a beat or longer use one-beat cells, so even a 32-beat loop anchors to the beat
        // just passed, five periods after the offset.
        near("a 32-beat loop pressed just after beat 5 anchors to BEAT 5, not to a 32-beat cell boundary",
                beat5, (long) Math.floor((off + 5 * period) * SR), 1);

        // 4 beats, pressed mid-beat: floors to the beat it is in.
        near("a 4-beat loop pressed mid-beat anchors to the beat it is in",
                Quantize.loopAnchorFrame(off + 9 * period + period * 0.6, bpm, off, 4.0, SR),
                (long) Math.floor((off + 9 * period) * SR), 1);

        // Exactly on a beat: that beat is the anchor (no drift back one).
        near("pressed exactly ON a beat, that beat IS the anchor (no drift back one)",
                Quantize.loopAnchorFrame(off + 12 * period, bpm, off, 4.0, SR),
                (long) Math.floor((off + 12 * period) * SR), 1);

        // Sub-beat loop: 1/4 beat = 16th note, anchors to the 16th it is in.
        near("a 1/4-beat loop floors to the 1/4-beat cell, not the beat",
                Quantize.loopAnchorFrame(off + 3 * period + period * 0.7, bpm, off, 0.25, SR),
                (long) Math.floor((off + 3 * period + period * 0.5) * SR), 1);

        // The containment property, swept: for every length the loop
        // [anchor, anchor + len) contains the press position.
        double[] lengths = {1.0 / 16, 1.0 / 8, 1.0 / 4, 1.0 / 2, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0};
        // violations also counts any -1 anchor, because every swept position lies after the first
        // beat.
        int violations = 0, checked = 0;
        for (double beats : lengths) {
            // Loop length in frames, e.g. a 1/16-beat loop: 44100 * 0.46875 / 16 is about 1291.99,
            // which rounds to 1292.
            long lenFrames = Math.round(SR * period * beats);
            // Sweep positions across two beats of the grid.
            for (double t = off + 4 * period; t < off + 6 * period; t += 0.001) {
                long anchor = Quantize.loopAnchorFrame(t, bpm, off, beats, SR);
                if (anchor < 0) { violations++; continue; }
                // The press frame is floored, the same way loopAnchorFrame floors the anchor, so
                // both sides use one frame convention.
                long posFrame = (long) Math.floor(t * SR);
                checked++;
                // Half-open test: the anchor may equal the press frame, but the loop end may not.
                if (!(anchor <= posFrame && posFrame < anchor + lenFrames)) violations++;
            }
        }
        ok("containment holds at every length across a swept two beats "
                        + "(anchor <= pos < anchor+len; " + checked + " positions, " + violations + " violations)",
                violations == 0);

        // Before the first beat there is no containing cell -> -1.
        ok("a position BEFORE the first beat has no containing cell -> -1",
                Quantize.loopAnchorFrame(off - 0.05, bpm, off, 4.0, SR) < 0);

        // No grid / nonsense length -> -1, never an exception, never a negative anchor.
        ok("no grid (bpm<=0) -> -1, so the caller engages unaligned rather than refusing",
                Quantize.loopAnchorFrame(10.0, 0.0, 0.0, 4.0, SR) < 0);
        // A zero length hits the beats <= 0 guard.
        ok("a nonsense loop length -> -1", Quantize.loopAnchorFrame(10.0, bpm, off, 0.0, SR) < 0);
        ok("bad sample rate -> -1", Quantize.loopAnchorFrame(10.0, bpm, off, 4.0, -1.0) < 0);

        // Exactly at the first beat x is 0, so the anchor is the offset itself, 0.412 s, which
        // floors to a positive frame.
        ok("an anchor is never negative even with a position at the very first beat",
                Quantize.loopAnchorFrame(off, bpm, off, 4.0, SR) >= 0);
    }
}

package FensaLix;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Self-test for the controlled deck stop.
 *
 * Runs the ScratchHead over a test tone, records its speed once per emitted
 * block and checks the brake's duration, its shape, its independence from the
 * starting speed, the factor table, and that the hand release still follows
 * its own, different law.
 *
 *   $ java ScratchRampSelfTest
 */
public final class ScratchRampSelfTest {

    /** Expected brake durations per factor. */
    private static final double[][] EXPECTED = {
            // factor, duration in seconds
            {1.0, 2.341},
            {2.0, 2.106},
            {5.0, 1.656},
            {11.0, 1.221},
            {20.0, 0.923}, {50.0, 0.576},
    };

    private static final float SR = 44100.0F;
    /** Length of the test tone. */
    private static final int SECONDS = 30;
    /** Where in the tone the head starts. */
    private static final double START_S = 25.0;
    private static int passed = 0, failed = 0;

    public static void main(String[] args) throws Exception {
        System.out.println("== ScratchRampSelfTest ==");

        brakeCurve();
        durationIndependentOfStartSpeed();
        factorTable();
        handReleaseIsUnchanged();

        System.out.println();
        System.out.println(failed == 0
                ? "ALL PASSED (" + passed + " checks)"
                : failed + " FAILED of " + (passed + failed));
        if (failed != 0) System.exit(1);
    }

    // ------------------------------------------------------------ the gestures

    /** The whole gesture as a trajectory: one speed per emitted block. */
    private static final class Run {
        final List<Double> trace = new ArrayList<>();
        double seconds;

        /** Speed, as a fraction of the starting speed, at fraction t/T of the stop. */
        double speedAtFraction(double f) {
            if (trace.isEmpty()) return 0;
            double v0 = Math.abs(trace.get(0));
            // Picks the nearest recorded block to fraction f of the trace, so resolution is one
            // block; a trace of one entry always reads index 0.
            int i = (int) Math.round(f * (trace.size() - 1));
            // A zero starting speed returns 0 rather than dividing by zero.
            return v0 == 0 ? 0 : Math.abs(trace.get(i)) / v0;
        }

        /** First fraction of the stop at which speed has fallen below this. */
        double fractionAtSpeed(double frac) {
            if (trace.isEmpty()) return 1;
            double v0 = Math.abs(trace.get(0));
            for (int i = 0; i < trace.size(); i++) {
                if (Math.abs(trace.get(i)) < v0 * frac) {
                    // Fraction of the way along the trace, 0 at the first block and 1 at the last;
                    // a single-entry trace would divide by zero here.
                    return (double) i / (trace.size() - 1);
                }
            }
            // Speed never dropped below the threshold, so the crossing is reported at the very end
            // of the stop.
            return 1;
        }
    }

    private static Run run(double startSpeed, Gesture g) throws Exception {
        PcmRamSource src = tone();
        ScratchHead h = new ScratchHead(src);
        // Starting at 25 s into a 30 s tone leaves 5 s of audio at 44100 frames per second, enough
        // for the longest expected brake of about 2.3 s.
        h.begin(START_S * SR, startSpeed, false);
        g.apply(h);

        Run r = new Run();
        // One block of 16-bit stereo is 4 bytes per frame, so the buffer holds exactly one block
        // and each read yields one trace sample.
        byte[] buf = new byte[ScratchHead.blockFrames() * 4];
        long frames = 0;
        // 15 s of frames caps a head that never lands, so a broken brake fails a check instead of
        // hanging the run.
        long ceiling = (long) (15 * SR);
        while (!h.hasLanded() && frames < ceiling) {
            int wrote = h.read(buf, buf.length);
            // A read of zero or less ends the run early; the duration then covers only what was
            // emitted.
            if (wrote <= 0) break;
            frames += wrote / 4;
            // Speed is sampled after each block, so the first trace entry is already one block
            // into the stop.
            r.trace.add(h.speed());
        }
        // Duration is measured in emitted frames, so it has block-sized granularity, about
        // blockFrames/44100 s.
        r.seconds = frames / (double) SR;
        return r;
    }

    private interface Gesture { void apply(ScratchHead h); }

    // ----------------------------------------------------------------- checks

    private static void brakeCurve() throws Exception {
        Run r = run(1.0, h -> h.rampTo(Double.NaN, 0, 1.0, true));

        near("brake factor 1 duration", r.seconds, EXPECTED[0][1], 0.05);

        // The shape: speed as a fraction of the starting speed, pinned at ten
        // points along the stop so a passing end point cannot hide a bad curve.
        double[] want = {1.0, 0.953, 0.841, 0.698, 0.548,
                0.407, 0.285, 0.184, 0.106, 0.049};
        for (int i = 0; i < want.length; i++) {
            double got = r.speedAtFraction(i / 10.0);
            near(String.format("brake v/v0 at t/T=%.1f", i / 10.0), got, want[i], 0.05);
        }

        // Monotonic down: no overshoot of the stop, no rebound off zero.
        boolean mono = true;
        for (int i = 1; i < r.trace.size(); i++) {
            // The 1e-6 slack tolerates rounding noise between equal consecutive speeds without
            // hiding a real rebound.
            if (r.trace.get(i) > r.trace.get(i - 1) + 1e-6) mono = false;
        }
        yes("brake decelerates monotonically", mono);
    }

    /** The stop takes the same time whatever the starting speed. */
    private static void durationIndependentOfStartSpeed() throws Exception {
        double fast = run(1.0, h -> h.rampTo(Double.NaN, 0, 1.0, true)).seconds;
        // Starting speed 1.0 with a -10 target checks that a reversing ramp still finishes in the
        // brake's time.
        double rev = run(1.0, h -> h.rampTo(-10.0, 0, 1.0, true)).seconds;
        double slow = run(0.5, h -> h.rampTo(Double.NaN, 0, 1.0, true)).seconds;

        // These need no reference at all: the duration is a property of the
        // machine.
        near("spinback(-10x) duration == brake(1.0x)", rev, fast, 0.08);
        // The 0.08 s tolerance is wider than the 0.05 used for the absolute duration, since both
        // sides carry block granularity.
        near("brake from 0.5x duration == brake(1.0x)", slow, fast, 0.08);
    }

    private static void factorTable() throws Exception {
        // Starts at the largest double so the first factor always passes the shorter-than-before
        // check; EXPECTED must stay sorted by rising factor.
        double prev = Double.MAX_VALUE;
        for (double[] w : EXPECTED) {
            double f = w[0];
            double got = run(1.0, h -> h.rampTo(Double.NaN, 0, f, true)).seconds;
            near("brake factor " + (int) f, got, w[1], 0.10);
            yes("factor " + (int) f + " shorter than the one before", got < prev);
            prev = got;
        }
    }

    /**
     * The hand release is a one-pole law and a different shape from the
     * machine brake: it falls fast and then lingers, so it reaches half speed
     * earlier in its run than the sigmoid does.
     */
    private static void handReleaseIsUnchanged() throws Exception {
        Run hand = run(1.0, h -> h.release(1.0, 0, true));
        Run machine = run(1.0, h -> h.rampTo(Double.NaN, 0, 1.0, true));

        // A 10 s bound stays below the 15 s run ceiling, so a release that never lands fails here.
        yes("hand release still lands", hand.seconds > 0 && hand.seconds < 10.0);

        // And it is not just the brake in disguise.
        yes("hand release is not the machine curve",
                Math.abs(hand.seconds - machine.seconds) > 0.25);

        double handHalf = hand.fractionAtSpeed(0.5);
        double machineHalf = machine.fractionAtSpeed(0.5);
        yes("one-pole reaches half-speed earlier in its run than the sigmoid ("
                        + String.format("%.2f vs %.2f", handHalf, machineHalf) + ")",
                handHalf < machineHalf);
    }

    // ------------------------------------------------------- fixtures and report

    private static PcmRamSource tone() throws Exception {
        AudioFormat fmt = new AudioFormat(SR, 16, 2, true, false);
        int frames = (int) (SR * SECONDS);
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // An amplitude of 8000 stays inside the signed 16-bit range with headroom.
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440.0 * i / SR));
            for (int c = 0; c < 2; c++) {
                // Little-endian: low byte first, matching the false bigEndian flag in the format;
                // both channels get the same sample.
                pcm[i * 4 + c * 2] = (byte) (v & 0xff);
                pcm[i * 4 + c * 2 + 1] = (byte) ((v >> 8) & 0xff);
            }
        }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), fmt, frames);
        PcmRamSource s = PcmRamSource.start(in, 30, 256L << 20);
        long deadline = System.currentTimeMillis() + 15_000;
        // Waits until the source has filled all but two frames, or 15 s pass; on timeout the test
        // runs against a partly filled source.
        while (s.filledFrames() < frames - 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        return s;
    }

    private static void near(String what, double got, double want, double tol) {
        // The tolerance is inclusive, so a value exactly at the bound passes.
        boolean ok = Math.abs(got - want) <= tol;
        report(ok, String.format("%s: %.3f (want %.3f +/- %.3f)", what, got, want, tol));
    }

    private static void yes(String what, boolean ok) { report(ok, what); }

    private static void report(boolean ok, String msg) {
        if (ok) { passed++; System.out.println("  PASS  " + msg); }
        else { failed++; System.out.println("  FAIL  " + msg); }
    }
}

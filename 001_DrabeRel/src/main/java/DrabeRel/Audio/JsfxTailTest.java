package DrabeRel.Audio;

import DrabeRel.Jsfx.NativeJsfxChain;

import java.io.File;
import java.util.Arrays;

/**
 * Checks that {@code mic_reverb_delay.jsfx} actually rings. The effect is loaded into a real
 * {@link NativeJsfxChain}, fed one impulse, and every block out is peak-measured until the signal
 * has been quiet for a second.
 *
 * <p>Two checks per case:
 * <ul>
 *   <li><b>The tail is real.</b> It must last at least {@link #MIN_TAIL_SEC}.
 *   <li><b>The tail does not depend on the sample rate.</b> The tail is measured at 44.1 kHz and
 *       at 48 kHz and the two must lie within {@link #RATE_TOLERANCE} of each other.
 * </ul>
 *
 * <p>Each case drives one half of the effect by its sliders: delay only, then reverb only.
 */
public final class JsfxTailTest {

    private static final int RATE_44K = 44100;
    private static final int RATE_48K = 48000;
    static final int FRAMES = 256;

    private static int passed = 0, failed = 0;

    /** Shortest tail, in seconds, that counts as the effect ringing. */
    private static final double MIN_TAIL_SEC = 0.20;
    /** Largest allowed relative difference between the tails at the two rates. */
    private static final double RATE_TOLERANCE = 0.20;

    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    public static void main(String[] args) throws Exception {
        double[] rates = { RATE_44K, RATE_48K };
        // values for sliders 1..5 of the effect
        float[][] cases = {
            { 1.0f, 300f, 0.9f, 0.0f, 0.6f },  // DELAY-only
            { 1.0f, 300f, 0.0f, 1.0f, 0.6f },  // REVERB-only
        };
        String[] names = { "DELAY-only (fb=0.90)", "REVERB-only (mix=1.0)" };

        for (int c = 0; c < cases.length; c++) {
            System.out.println("== " + names[c] + " ==");
            double[] tails = new double[rates.length];
            for (int r = 0; r < rates.length; r++) {
                tails[r] = measureTail(rates[r], cases[c]);
                System.out.printf("   %5dHz  tail=%.2fs%n", (int) rates[r], tails[r]);
                // Each rate gets its own fresh chain, so no state carries over between runs.
                check(tails[r] >= MIN_TAIL_SEC,
                    String.format("%s at %dHz RINGS (%.2fs, floor %.2fs) -- "
                        + "a tail this short would mean the effect loaded and did nothing, which is "
                        + "exactly the silent-echo failure the deck FX hit",
                        names[c], (int) rates[r], tails[r], MIN_TAIL_SEC));
            }
            double lo = Math.min(tails[0], tails[1]);
            double hi = Math.max(tails[0], tails[1]);
            // Relative to the shorter tail. Example: 0.50 s and 0.58 s give 16 % drift. A zero
            // tail gives MAX_VALUE, which always fails.
            double drift = lo > 0 ? (hi - lo) / lo : Double.MAX_VALUE;
            System.out.printf("   rate drift: %.1f%%%n", drift * 100.0);
            check(drift <= RATE_TOLERANCE,
                String.format("%s is RATE-INVARIANT (%.1f%% drift between 44.1k and 48k, tolerance %.0f%%). "
                    + "A coefficient computed against a hard-coded rate rather than srate is inaudible "
                    + "on one box and turns up as \"the reverb sounds different at the gig\" on another",
                    names[c], drift * 100.0, RATE_TOLERANCE * 100.0));
        }

        System.out.println();
        System.out.println(failed == 0 ? "ALL PASSED (" + passed + " checks)"
                                       : failed + " FAILED of " + (passed + failed));
        System.out.flush();
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Feed one impulse, then all-zero blocks, and return how long the output stays above
     * the threshold, in seconds.
     */
    static double measureTail(double rate, float[] p) throws Exception {
        NativeJsfxChain fx = new NativeJsfxChain(rate, 2);
        fx.load(new File("jsfx/mic_reverb_delay.jsfx").toPath());
        fx.setSlider(1, p[0]);
        fx.setSlider(2, p[1]);
        fx.setSlider(3, p[2]);
        fx.setSlider(4, p[3]);
        fx.setSlider(5, p[4]);

        float[] buf = new float[FRAMES * 2];
        // One full-scale sample on the first frame of both interleaved channels.
        buf[0] = 1.0f;                           // impulse on both channels
        buf[1] = 1.0f;
        fx.process(buf, FRAMES);

        double samplesPerSec = rate;
        double thresh = 0.001;
        int quietBlocks = 0;
        // 44100/256 = 172 blocks per second (truncated), so the cap is 10320 blocks.
        int maxBlocks = (int) (rate / FRAMES) * 60;           // a 60 s ceiling
        double lastAboveSec = 0;
        for (int block = 1; block < maxBlocks; block++) {
            Arrays.fill(buf, 0f);
            fx.process(buf, FRAMES);
            float peak = 0f;
            for (float v : buf) { if (v < 0 ? -v > peak : v > peak) peak = v < 0 ? -v : v; }
            // Time of the block's start. The result is accurate to one block, about 5.8 ms at 44.1
            // kHz.
            double time = block * (double) FRAMES / samplesPerSec;
            if (peak >= thresh) { lastAboveSec = time; quietBlocks = 0; }
            else if (++quietBlocks > (int) (samplesPerSec / FRAMES)) break;   // 1 s of silence: done
        }
        try { fx.close(); } catch (Throwable t) { /* best-effort cleanup */ }
        return lastAboveSec;
    }

    private JsfxTailTest() {}
}

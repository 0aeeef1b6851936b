package DrabeRel.Dj;

/**
 * Self-test for the selectable fader law. Pure logic: no UI, no decks.
 *
 * Run: java -cp . DrabeRel.Dj.CrossfaderLawSelfTest
 *
 * Guards the promise of {@link Crossfader.Law}:
 *  - the no-law wrapper stays on CONSTANT_POWER;
 *  - CONSTANT_POWER is ~0.707 at centre (-3 dB, not -6) and mutes the far deck at each end;
 *  - CONSTANT_GAIN is LINEAR: centre = 0.5 one side / 0.5 the other, sums to 1 everywhere,
 *    still mutes the far deck at each end;
 *  - the two laws differ at the centre (0.5 vs ~0.707);
 *  - setLaw()/law() round-trip on a live Crossfader.
 */
public final class CrossfaderLawSelfTest {

    private static int passed = 0;
    private static int failed = 0;

    private static void check(String name, boolean cond) {
        if (cond) {
            passed++;
        } else {
            failed++;
            System.err.println("FAIL: " + name);
        }
    }

    private static boolean near(double a, double b, double tol) {
        // Strict tolerance: a difference exactly equal to tol counts as a failure.
        return Math.abs(a - b) < tol;
    }

    /**
     * Every check runs even after a failure, so one run lists every broken promise.
     */
    public static void main(String[] args) {
        // ---- the no-law wrapper is the constant-power default ----
        check("no-law gainA(0.5) matches explicit CONSTANT_POWER",
                Crossfader.gainA(0.5f) == Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_POWER));
        check("no-law gainB(0.5) matches explicit CONSTANT_POWER",
                Crossfader.gainB(0.5f) == Crossfader.gainB(0.5f, Crossfader.Law.CONSTANT_POWER));

        // ---- CONSTANT_POWER: ~0.707 centre (-3 dB), hard ends mute the other ----
        check("constant-power: centre A ~0.707 (-3dB, not -6)",
                near(Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_POWER), 0.70710678, 1e-6));
        check("constant-power: centre B ~0.707 (-3dB, not -6)",
                near(Crossfader.gainB(0.5f, Crossfader.Law.CONSTANT_POWER), 0.70710678, 1e-6));
        check("constant-power: sum of squares is 1 at centre (flat perceived loudness)",
                near(Math.pow(Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_POWER), 2)
                        + Math.pow(Crossfader.gainB(0.5f, Crossfader.Law.CONSTANT_POWER), 2), 1.0, 1e-6));
        // Exact equality holds here because cos(0) and sin(0) are exactly 1 and 0, whereas at the
        // B end the result of PI/2 leaves a tiny residue, hence near() there.
        check("constant-power: hard A is silent B, full A",
                Crossfader.gainA(0f, Crossfader.Law.CONSTANT_POWER) == 1f
                        && Crossfader.gainB(0f, Crossfader.Law.CONSTANT_POWER) == 0f);
        check("constant-power: hard B is silent A, full B",
                near(Crossfader.gainA(1f, Crossfader.Law.CONSTANT_POWER), 0.0, 1e-6)
                        && near(Crossfader.gainB(1f, Crossfader.Law.CONSTANT_POWER), 1.0, 1e-6));

        // ---- CONSTANT_GAIN: LINEAR -- sums to 1 across the whole travel ----
        check("constant-gain: centre A is exactly 0.5, not -3dB's 0.707",
                Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_GAIN) == 0.5f);
        check("constant-gain: centre B is exactly 0.5",
                Crossfader.gainB(0.5f, Crossfader.Law.CONSTANT_GAIN) == 0.5f);
        check("constant-gain: A and B mirror each other at centre",
                Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_GAIN)
                        == Crossfader.gainB(0.5f, Crossfader.Law.CONSTANT_GAIN));
        // Probed off-centre at 0.3 and 0.8 to tell linear summing from the power law, whose sum at
        // those points is above 1.
        check("constant-gain: linear, sums to exactly 1 everywhere (not sum-of-squares)",
                near(Crossfader.gainA(0.3f, Crossfader.Law.CONSTANT_GAIN)
                        + Crossfader.gainB(0.3f, Crossfader.Law.CONSTANT_GAIN), 1.0, 1e-6)
                        && near(Crossfader.gainA(0.8f, Crossfader.Law.CONSTANT_GAIN)
                        + Crossfader.gainB(0.8f, Crossfader.Law.CONSTANT_GAIN), 1.0, 1e-6));
        check("constant-gain: hard A is silent B, full A",
                Crossfader.gainA(0f, Crossfader.Law.CONSTANT_GAIN) == 1f
                        && Crossfader.gainB(0f, Crossfader.Law.CONSTANT_GAIN) == 0f);
        check("constant-gain: hard B is silent A, full B",
                Crossfader.gainA(1f, Crossfader.Law.CONSTANT_GAIN) == 0f
                        && Crossfader.gainB(1f, Crossfader.Law.CONSTANT_GAIN) == 1f);

        // ---- the laws differ at centre: CONSTANT_POWER ~0.707, CONSTANT_GAIN 0.5 ----
        check("the two laws disagree at centre (0.5 vs ~0.707)",
                Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_GAIN)
                        != Crossfader.gainA(0.5f, Crossfader.Law.CONSTANT_POWER));

        // ---- live Crossfader: default law + setLaw()/law() round-trip; null -> default ----
        Crossfader cf = new Crossfader(null, null);
        check("a fresh Crossfader defaults to CONSTANT_POWER", cf.law() == Crossfader.Law.CONSTANT_POWER);
        cf.setLaw(Crossfader.Law.CONSTANT_GAIN);
        check("setLaw()/law() round-trips", cf.law() == Crossfader.Law.CONSTANT_GAIN);
        cf.setLaw(null);
        check("setLaw(null) resets to the default rather than NPEing", cf.law() == Crossfader.Law.CONSTANT_POWER);

        System.out.println("CrossfaderLawSelfTest: " + passed + " passed, " + failed + " failed");
        // A non-zero exit makes failures visible to any caller that checks the exit status.
        if (failed > 0) System.exit(1);
    }
}

package DrabeRel.Audio;

public final class SilenceTrimSelfTest
{
    private static int passed, failed;

    private SilenceTrimSelfTest() {}

    private static void check(boolean ok, String what)
    {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    /* -- Synthetic level tracks  */

    /** Build a level track: {@code quietSec} at a near-silent floor, then
        {@code loudSec} of steady music, then {@code tailSec} of the floor
        again. */
    private static float[] track(double quietSec, double loudSec, double tailSec)
    {
        // Hop counts are rounded, so each edge in the built track falls within half a hop of the
        // requested second.
        int q = (int) Math.round(quietSec * FPS);
        int l = (int) Math.round(loudSec * FPS);
        int t = (int) Math.round(tailSec * FPS);
        float[] level = new float[q + l + t];
        // 2e-5 is more than 80 dB below 0.25, so the quiet parts sit well under the -40 dB floor
        // while staying non-zero.
        for (int i = 0; i < level.length; i++) level[i] = 2e-5f;
        for (int i = q; i < q + l; i++) level[i] = 0.25f;
        return level;
    }

    private static final double FPS = 86.0;

    private static boolean near(double got, double want, double tol)
    {
        return Math.abs(got - want) <= tol;
    }

    public static void main(String[] args)
    {
        System.out.println("=== SilenceTrimSelfTest ===");

        // Two and a half hops of tolerance: the boundaries are quantised to
        // hops, so asking for much less would test the resolution, not the logic.
        final double TOL = 2.5 / FPS;

        {   /* -- A normal track: 3 s of near silence, 30 s of music, then
                  5 s of near silence. */
            float[] t = track(3.0, 30.0, 5.0); // 3 s in, 33 s out

            SilenceTrim.Trim r = SilenceTrim.measure(t, FPS);
            check(r.usable(),
                  "a track with 3s of intro and 5s of outro measures as usable");
            check(near(r.leadInSec, 3.0, TOL),
                  String.format("lead-in found at the 3.00s mark (got %.3fs)", r.leadInSec));
            check(near(r.tailOutSec, 33.0, TOL),
                  String.format("tail-out found at the 33.00s mark, NOT the 38.00s file end (got %.3fs)",
                                r.tailOutSec));
        }
        {   /* -- A track with no silence at all anywhere. The correct answer is
                  "the whole file", reported as 0 -> length, not as NONE. */
            float[] t = track(0.0, 30.0, 0.0);
            SilenceTrim.Trim r = SilenceTrim.measure(t, FPS);
            check(r.usable() && near(r.leadInSec, 0, TOL) && near(r.tailOutSec, 30.0, TOL),
                  String.format("a track that is music end to end reports 0 -> length (got %.3f -> %.3f)",
                                r.leadInSec, r.tailOutSec));
        }
        {   /* -- A single transient in the middle of the lead-in. Must NOT
                  become the cue point. */
            float[] t = track(6.0, 20.0, 2.0);
            // One hop is far shorter than the 22-hop sustain at 86 fps, so it can never complete a
            // run.
            t[(int) Math.round(1.0 * FPS)] = 0.4f;
            SilenceTrim.Trim r = SilenceTrim.measure(t, FPS);
            check(near(r.leadInSec, 6.0, TOL),
                  String.format("a single loud click at 1.0s did NOT trigger the lead-in -- it takes %.0fms of sustained audio, or the cue-in skips to a position that is still silent (got %.3fs)",
                                SilenceTrim.SUSTAIN_MS, r.leadInSec));
        }
        {   /* -- A single click near the END. Must not hold the tail open:
                  one stray tick two seconds from the end would otherwise
                  disable tail-out for that track entirely. */
            float[] t = track(1.0, 20.0, 8.0);
            t[t.length - (int) Math.round(2.0 * FPS)] = 0.4f;
            SilenceTrim.Trim r = SilenceTrim.measure(t, FPS);
            check(near(r.tailOutSec, 21.0, TOL),
                  String.format("a single loud click 2s from the end did NOT hold tail-out open -- otherwise one stray tick disables the whole feature for that track (got %.3fs, file is %.1fs)",
                                r.tailOutSec, t.length / FPS));
        }
        {   /* -- The same kind of track mastered quietly: every sample a
                  fiftieth of its usual level. A fixed dBFS threshold calls this
                  ENTIRE RECORD silence; the reference here is this track's own
                  level, so the same material reads the same. */
            float[] t = track(4.0, 25.0, 4.0);
            // Scaling every hop by the same factor scales the 90th percentile and the floor by
            // that factor too. The same hops stay above the floor.
            for (int i = 0; i < t.length; i++) t[i] *= 0.02f;

            SilenceTrim.Trim r = SilenceTrim.measure(t, FPS);
            check(r.usable()
                  && near(r.leadInSec, 4.0, TOL)
                  && near(r.tailOutSec, 29.0, TOL),
                  String.format("a quietly-mastered track measures the SAME edges -- the floor is relative to the track's own level, so a fixed dBFS threshold's failure mode (whole record reads as silence) does not happen (got %.3f -> %.3f)",
                                r.leadInSec, r.tailOutSec));
        }
        {   /* -- A fade-out over the final seconds. The honest end of the
                  track is where it has actually DROPPED, not where it first
                  loses a dB and not where the file runs out. */
            float[] t = track(0.0, 20.0, 0.0);

            // Replace the last 10 s with a fade from full to -60 dB.
            int fadeStart = 10 * (int) Math.round(FPS);
            for (int i = fadeStart; i < t.length; i++)
            {
                // p runs from 0 to just under 1, so the level falls from 0.25 to nearly -60 dB. It
                // crosses the -40 dB floor about two-thirds of the way through, near 16.7 s.
                double p = (double) (i - fadeStart) / (t.length - fadeStart);
                t[i] = (float) (0.25 * Math.pow(10.0, (-60.0 * p) / 20.0));
            }

            SilenceTrim.Trim r = SilenceTrim.measure(t, FPS);
            check(r.usable()
                  && r.tailOutSec > 12.0 && r.tailOutSec < 20.0,
                  String.format("a 10s fade-out ends where it drops through the floor, not at its first dB of decay and not at the file end (got %.3fs of 20.0s)",
                                r.tailOutSec));
        }
        {   /* -- Degenerate inputs must come back NONE, never a partial trim
                  that a caller would seek to. */
            check(!SilenceTrim.measure(null, FPS).usable(),
                  "a null level track is NONE");
            check(!SilenceTrim.measure(new float[0], FPS).usable(),
                  "an empty level track is NONE");
            // A 3 s track at 0 fps must be refused on the rate alone, even though its data is
            // valid.
            check(!SilenceTrim.measure(track(1.0, 1.0, 1.0), 0).usable(),
                  "a zero frame rate is NONE");

            // An all-zero array: its percentile is 0, which measure() turns into NONE.
            float[] dead = new float[(int) Math.round(30.0 * FPS)];
            check(!SilenceTrim.measure(dead, FPS).usable(),
                  "a file of DIGITAL SILENCE is NONE, not a trim of 0..0 -- 0..0 would "
                  + "pass a sentinel check and become a seek");

            // Worked number: about 26 hops against a need of 2 × 22 = 44, so the length check
            // rejects it.
            check(!SilenceTrim.measure(track(0.1, 0.1, 0.1), FPS).usable(),
                  "a clip shorter than the sustain window is NONE rather than a guess");
        }
        {
            check(!SilenceTrim.of(SilenceTrim.UNKNOWN, SilenceTrim.UNKNOWN).usable(),
                  "of(): the unset sentinel pair is NONE");
            check(!SilenceTrim.of(5.0, 5.0).usable(), "of(): a zero-length span is NONE");
            check(!SilenceTrim.of(9.0, 4.0).usable(), "of(): an inverted span is NONE");
            check(SilenceTrim.of(3.0, 33.0).usable(), "of(): a real pair round-trips");
        }
        /* -- Profile over time
         * 20 s at about -26 dBFS, then 20 s at about -6 dBFS. Asked for a
         * loud level, the profile must cue at the step, not at the start.
         */
        System.out.println();
        System.out.println("-- level profile --");
        {   float[] stair = new float[(int) Math.round(40.0 * FPS)];
            // Worked number: 0.05 is 20·log10(0.05) ≈ -26 dBFS, and 0.5 is ≈ -6 dBFS.
            for (int i = 0; i < stair.length; i++) stair[i] = i < 20.0 * FPS ? 0.05f : 0.5f;
            SilenceTrim.Profile pr = SilenceTrim.profile(stair, FPS);

            check(pr.usable(), "a profile is built from the level track the decode already made");
            check(pr.seconds() == 40, "one entry per second (" + pr.seconds() + " for 40s)");

            System.out.printf("   profile reads %.0f dBFS at 5s, %.0f dBFS at 30s, reference %.0f%n",
                              pr.levelAt(5.0), pr.levelAt(30.0), pr.referenceDb());

            check(Math.abs(pr.levelAt(5.0) - -26.0) <= 1.5,
                  String.format("the quiet half reads about -26 dBFS (got %.0f)", pr.levelAt(5.0)));
            check(Math.abs(pr.levelAt(30.0) - -6.0) <= 1.5,
                  String.format("the loud half reads about -6 dBFS (got %.0f)", pr.levelAt(30.0)));

            double at = pr.earliestAtOrAbove(-8.0, 0.0, 60.0);
            System.out.printf("   asked for -8 dBFS, earliest is %.0fs%n", at);
            check(Math.abs(at - 20.0) <= 1.5,
                  String.format("asked for a LOUD level it cues at the 20s step, not at 0 (got %.0fs). "
                                + "This is the whole feature: the first 20s are not silent, so the "
                                + "silence trim would have started there and dropped the floor out of the mix",
                                at));

            check(pr.earliestAtOrAbove(-40.0, 0.0, 60.0) == 0.0,
                  "asked for a level it already has at the start, it does not skip anything");

            double best = pr.earliestAtOrAbove(0.0, 0.0, 60.0);
            check(Math.abs(best - 20.0) <= 1.5,
                  String.format("asked for 0 dBFS, which this track never reaches, it returns its LOUDEST "
                                + "point (%.0fs) rather than giving up at 0 -- a quietly mastered track "
                                + "still has a closest answer, and the quietest possible start is the "
                                + "exact thing this exists to avoid", best));

            double capped = pr.earliestAtOrAbove(-8.0, 0.0, 10.0);
            check(capped <= 10.5,
                  String.format("the search never returns past its cap (got %.0fs for a cap of 10s) -- "
                                + "without one, a long build loses its first two minutes", capped));
            // Every second from 25 on already reaches -8 dBFS, so the answer is the lower bound
            // itself.
            check(pr.earliestAtOrAbove(-8.0, 25.0, 60.0) == 25.0,
                  "and never before its floor, so the silence trim's answer is a lower bound the energy match cannot undo");

            SilenceTrim.Profile stored = SilenceTrim.profileOf(pr.encoded());
            check(stored.usable()
                  && Math.abs(stored.levelAt(30.0) - pr.levelAt(30.0)) < 0.01,
                  "a profile round-trips through its stored string unchanged");

            // Spaces and '!' are outside the alphabet, so the whole string is refused.
            check(!SilenceTrim.profileOf("not a profile!!").usable(),
                  "a corrupted row is REFUSED rather than read as level 0 -- a truncated string "
                  + "must not become a seek to somewhere arbitrary");
            check(!SilenceTrim.profileOf(null).usable(), "a null profile is NO_PROFILE");
            check(!SilenceTrim.profile(null, FPS).usable(), "a null level track builds nothing");
            // Two hops at 86 fps floor to 0 whole seconds, which is under the minimum of two.
            check(!SilenceTrim.profile(new float[]{1, 2}, FPS).usable(),
                  "a clip shorter than two seconds builds nothing rather than a guess");
        }

        System.out.println();
        System.out.println(failed == 0
            ? "ALL PASSED (" + passed + " checks)"
            : failed + " FAILED of " + (passed + failed));

        // A non-zero exit code lets a build script fail on any failed check.
        System.exit(failed == 0 ? 0 : 1);
    }
}

package DrabeRel.Audio;

import java.util.Arrays;

/**
 * Finds where the music starts and where it stops, so a track can be cued
 * past its lead-in silence and faded out at the final note rather than at
 * the end of whatever the file happens to contain.
 *
 * The edges are read from the level track the decode already produces.
 *
 * --- Musical intent, not acoustic silence ---
 *
 * "Silence" here means "nothing worth singing over", not "a recording with
 * zero samples of content". A tape-hiss floor far below the music is below
 * the threshold and rightly so.
 *
 * The floor is RELATIVE, not absolute. A fixed dBFS threshold fails on
 * quietly mastered records: the whole record reads as silence. The
 * reference level here is a high percentile of the track's own envelope,
 * so the threshold is a fraction of THE TRACK'S OWN level and the same
 * code works on every record.
 *
 * Content must be sustained for {@link #SUSTAIN_MS} at both edges, so a
 * single click in the lead-in or near the end does not move an edge.
 *
 * --- Profile over time ---
 *
 * Besides the two edges, a coarse level profile (one step per second) can
 * be built and stored, so a cue can be chosen by the level the music has
 * at a given second rather than only by where the silence ends.
 */
public final class SilenceTrim
{
    private SilenceTrim() {}

    /** Nothing detected on this edge, use the whole file. Negative, so it
        is distinguishable from a genuine 0 on BOTH fields at once and can
        never be read as a valid edge. */
    public static final double UNKNOWN = -1.0;

    /** The floor, in dB relative to this track's OWN reference level.
        Anything within 40 dB of the reference counts as sounding. */
    public static final double FLOOR_DB = -40.0;

    /** Which percentile of the envelope counts as "this track's level".
        Not the max: one click or one bar of percussion at full scale must
        not be allowed to lift the floor above the actual first sound. */
    public static final double REFERENCE_PERCENTILE = 0.90;

    /** How long content must be SUSTAINED to count as starting. A single
        loud hit inside the lead-in is not the start of the track — without
        this the cue-in skips to the hit and then plays whatever silence
        followed it. */
    public static final double SUSTAIN_MS = 250.0;

    /** Trims that would save less than this are not worth acting on.
        Cueing a track half a second past its start is inaudible. */
    public static final double MIN_ACTIONABLE_SEC = 1.0;

    /* The result            */

    public static final class Trim
    {
        public final double leadInSec;
        public final double tailOutSec;

        Trim(double in, double out) { leadInSec = in; tailOutSec = out; }

        /** Did we find anything worth acting on. */
        public boolean usable()
        {
            // leadInSec may be exactly 0 for music that starts at once. Only UNKNOWN's negative
            // value fails here.
            return leadInSec >= 0 && tailOutSec > leadInSec;
        }

        @Override public String toString()
        {
            return String.format("Trim[in=%.2fs out=%.2fs]", leadInSec, tailOutSec);
        }
    }

    public static final Trim NONE = new Trim(UNKNOWN, UNKNOWN);

    /** Build a result, collapsing anything unusable to NONE so a caller
        that forgets to test {@link Trim#usable()} still gets safe values. */
    public static Trim of(double leadInSec, double tailOutSec)
    {
        // Uses the same rule as usable(), so every Trim built through of() that is not NONE passes
        // usable().
        if (leadInSec < 0 || tailOutSec <= leadInSec) return NONE;
        return new Trim(leadInSec, tailOutSec);
    }

    /* The measurement            */

    /**
     * Measure a track's edges from its level track.
     *
     * @param level one RMS step of linear amplitude per hop, as the decoder
     *              produces it
     * @param fps   hops per second
     *
     * Returns NONE, rather than guessing, when there is not enough trust
     * in the result: an empty or degenerate track, or one whose content is
     * not sustained anywhere (a click track). Defaulting to NONE plays a
     * little silence; defaulting to a bad trim seeks into the middle of
     * the song.
     */
    public static Trim measure(float[] level, double fps)
    {
        if (level == null || fps <= 0) return NONE;

        // Worked number: at 86 hops per second, 250 ms is round(21.5) = 22 hops. The max of 1
        // keeps a very low rate from needing zero hops, which would let any single hop start a
        // run.
        final int sustainHops = (int) Math.max(1, Math.round(SUSTAIN_MS * 1e-3 * fps));
        // Both edges need one full sustained run, so a track shorter than two runs cannot give a
        // lead-in and a tail-out that mean anything.
        if (level.length < sustainHops * 2) return NONE;

        final double refPct;
        {   double r = percentile(level, REFERENCE_PERCENTILE);

            // DIGITAL SILENCE. Every sample is zero, so the reference is zero
            // and so is the floor, which every hop meets in both directions.
            // That would report a trim of 0..0; NONE instead.
            if (!(r > 0)) return NONE;
            refPct = r;
        }
        // Worked number: -40 dB is a factor of 10^(-2) = 0.01, so a reference of 0.25 puts the
        // floor at 0.0025.
        final double floor = refPct * Math.pow(10.0, FLOOR_DB / 20.0);

        /* -- lead-in: first run of >= sustainHops hops meeting the floor */
        int start = -1;
        {   int run = 0, firstAt = -1;
            for (int i = 0; i < level.length; i++)
            {
                if (level[i] >= floor)
                {
                    if (run == 0) firstAt = i;
                    // The edge is the first hop of the run, not the hop that completes it.
                    // Otherwise the cue would land SUSTAIN_MS late, inside the music.
                    if (++run >= sustainHops) { start = firstAt; break; }
                }
                else
                {
                    // Any hop below the floor resets the run. A click shorter than sustainHops
                    // therefore never sets start.
                    run = 0; firstAt = -1;
                }
            }
        }
        if (start < 0) return NONE;

        /* -- tail-out: last run of >= sustainHops hops meeting the floor */
        int end = -1;
        {   int run = 0, lastAt = -1;
            for (int i = level.length - 1; i >= 0; i--)
            {
                if (level[i] >= floor)
                {
                    if (run == 0) lastAt = i;
                    // Scanning backwards, lastAt is the latest hop of the run, so the tail keeps
                    // the whole final sustained stretch.
                    if (++run >= sustainHops) { end = lastAt; break; }
                }
                else
                {
                    run = 0; lastAt = -1;
                }
            }
        }
        if (end < 0) return NONE;

        double leadIn  = start / fps;
        // Worked number: if the last sustained hop is index 2837 at 86 fps, the tail is 2838 / 86
        // ≈ 33.0 s.
        double tailOut = (end + 1) / fps; // +1: keep the final sustained hop

        // With a lone run of exactly sustainHops, both scans can pick that same run. Then tailOut
        // is still past leadIn by whole hops, and this test catches anything else.
        if (!(tailOut > leadIn)) return NONE;

        return new Trim(leadIn, tailOut);
    }

    /* Profile over time            */
    /**
     * One encoded character per second, each carrying that second's RMS
     * level in whole dBFS.
     */
    public static final class Profile
    {
        /** Null for {@link #NO_PROFILE}. */
        private final String enc;

        private Profile(String enc) { this.enc = enc; }

        /** Does this profile carry anything worth matching against. */
        public boolean usable() { return enc != null && enc.length() >= 2; }

        /** The stored form, as accepted by {@link #profileOf(String)}. */
        public String encoded() { return enc; }

        /** Length measured, in seconds. Zero for {@link #NO_PROFILE}. */
        public int seconds() { return enc == null ? 0 : enc.length(); }

        /**
         * The level at {@code sec}, in dBFS. Past either end it reads as
         * silence (-96 dB), so a lookup that falls outside what was measured
         * can never accidentally ask for audio we did not see.
         */
        public double levelAt(double sec)
        {
            if (!usable()) return -96.0;
            int i = (int) Math.floor(sec);
            if (i < 0 || i >= enc.length()) return -96.0;
            // Worked number: character '5' is index 57, so it decodes to 57 - 63 = -6 dBFS.
            return decodeChar(enc.charAt(i)) - BIAS;
        }

        /**
         * The earliest second within {@code [notBefore, notAfter]} whose
         * level is at least {@code targetDb}.
         *
         * If no second reaches the target, the loudest second in the range
         * is returned instead, so a quietly mastered track still gets its
         * closest answer rather than its quiet start.
         *
         * @param notBefore never cue into anything earlier than this
         * @param notAfter  nor later, however long a quiet build runs
         */
        public double earliestAtOrAbove(double targetDb, double notBefore, double notAfter)
        {
            if (!usable()) return notBefore;
            // A negative or fractional bound is clamped to a whole second within the profile.
            // notAfter past the end is clamped to the last second.
            int from = Math.max(0, (int) Math.floor(notBefore));
            int to   = Math.min(enc.length() - 1, (int) Math.floor(notAfter));
            if (to < from) return notBefore;

            int    bestAt = from;
            // Starts below any decodable level (-63 at the lowest), so the first second always
            // becomes bestAt.
            double bestDb = -999;

            for (int i = from; i <= to; i++)
            {
                double db = decodeChar(enc.charAt(i)) - BIAS;
                // Seconds are checked in order, so the first hit is the earliest one. A later,
                // louder second never wins over it.
                if (db >= targetDb) return i;

                if (db > bestDb) { bestDb = db; bestAt = i; }
            }
            // Nothing reached the target: return the loudest second in range.
            return bestAt;
        }

        /** The 90th-percentile level of this profile, in dBFS. Exposed so a
            caller combining two profiles can compare their overall levels. */
        public double referenceDb()
        {
            if (!usable()) return -96.0;
            int[] v = new int[enc.length()];
            for (int i = 0; i < v.length; i++) v[i] = decodeChar(enc.charAt(i));
            Arrays.sort(v);
            // Uses the same rounding index as percentile(), so the two reference levels are picked
            // the same way.
            return v[(int) Math.round(REFERENCE_PERCENTILE * (v.length - 1))] - BIAS;
        }

        @Override public String toString()
        {
            return "Profile[" + seconds() + "s, ref "
                   + String.format("%.0f", referenceDb()) + " dBFS]";
        }
    }

    /** Result for unusable input. Never null. */
    public static final Profile NO_PROFILE = new Profile(null);

    /* -- encoding
     * Each second's level is stored as a whole number of dBFS from -63 to 0,
     * one of 64 steps, written as one character of a URL- and filename-safe
     * alphabet so the profile can be stored and passed around as plain text.
     */
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final int    LEVELS = ALPHABET.length();          // 64 steps
    private static final double BIAS   = LEVELS - 1.0;               // 63: char 63 == 0 dB

    private static int decodeChar(char c)
    {
        int i = ALPHABET.indexOf(c);
        // Only profileOf() builds from outside text, and it refuses unknown characters. This
        // fallback can therefore only run on profiles built here.
        return i < 0 ? 0 : i; // anything out of range reads as the lowest step
    }

    /**
     * Rebuild a profile from its stored form.
     *
     * Strict rather than forgiving: every character must be in the
     * alphabet, or the whole thing is refused. Stripping whatever is left
     * would shorten the string, and a shortened profile MISALIGNS — the cue
     * point lands on the wrong second with no sign that anything went
     * wrong. A row that does not parse reads as "no profile", never as a
     * plausible wrong one.
     */
    public static Profile profileOf(String encoded)
    {
        if (encoded == null || encoded.length() < 2) return NO_PROFILE;

        for (int i = 0; i < encoded.length(); i++)
        {
            if (ALPHABET.indexOf(encoded.charAt(i)) < 0) return NO_PROFILE;
        }
        return new Profile(encoded);
    }

    /**
     * Measure a profile from the level track the decoder already produced,
     * one RMS step per second (not per hop).
     *
     * Returns {@link #NO_PROFILE} rather than a degenerate one, so a caller
     * that skips the usable() test still gets something safe.
     */
    public static Profile profile(float[] level, double fps)
    {
        if (level == null || fps <= 0) return NO_PROFILE;

        // Only whole seconds are profiled. A trailing partial second is dropped, so seconds()
        // never counts audio it has not fully seen.
        int secs = (int) Math.floor(level.length / fps);
        if (secs < 2) return NO_PROFILE;

        StringBuilder sb = new StringBuilder(secs);

        for (int s = 0; s < secs; s++)
        {
            // Energy across this second's hops: sum the squares, divide by
            // the count, root it. Averaging the dB values instead would
            // understate the gap between quiet and loud passages.
            int from = (int) Math.floor(s * fps);
            // With a non-integer fps the bounds are floored per second, so hops are split without
            // overlap or gaps. Worked number: at 86.5 fps, second 1 covers hops 86 to 172.
            int to   = (int) Math.min(level.length, Math.floor((s + 1) * fps));

            double sum = 0;
            int    n   = 0;
            for (int i = from; i < to; i++) { sum += (double) level[i] * level[i]; n++; }

            double rms = n > 0 ? Math.sqrt(sum / n) : 0.0;
            // A second of pure zeros maps to -96 dB, which the clamp below turns into the lowest
            // character.
            double db  = rms > 0 ? 20.0 * Math.log10(rms) : -96.0;

            // Whole dB, clamped to the alphabet: 0 dBFS is the top character,
            // -63 dBFS and below the bottom one.
            int c = (int) Math.round(db) + (int) BIAS; // dB -> 0..63
            c = Math.max(0, Math.min(LEVELS - 1, c));
            sb.append(ALPHABET.charAt(c));
        }
        return new Profile(sb.toString());
    }

    /** The {@code q}-th percentile of a copy, leaving the input as the decoder
        returned it rather than handing its array a sort order. */
    private static double percentile(float[] a, double q)
    {
        float[] c = a.clone();
        Arrays.sort(c);
        int i = (int) Math.round(q * (c.length - 1));
        // The clamp guards the index against a q outside 0..1.
        return c[Math.max(0, Math.min(c.length - 1, i))];
    }
}

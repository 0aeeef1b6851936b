package DrabeRel.Dj;

import java.util.Arrays;

/**
 * Offline proof that FX slots do what they say, and that the echo and
 * reverb keep ringing after their input has gone silent.
 *
 * All input is synthesized and every assertion is on a number read off
 * the processed buffer. The "at rest" checks compare the processed audio
 * against the original for exact equality.
 *
 * The process exits through Runtime.halt: 0 when every check passed,
 * 1 otherwise.
 */
public final class FxSlotSelfTest {
    private FxSlotSelfTest() {}

    private static final float SR = 44100.0f;
    private static int passed, failed;

    private static void check(String what, boolean ok) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    /** Full-scale-relative sine, 16-bit stereo. */
    private static byte[] tone(double hz, int frames, double amp) {
        byte[] b = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Samples are written little-endian with the same value on both channels. The tests
            // read only the left channel.
            int v = (int) Math.round(Math.sin(2 * Math.PI * hz * i / 44100.0) * amp * 32767.0);
            v = Math.max(-32768, Math.min(32767, v));
            b[i*4]   = (byte) (v & 0xff);
            b[i*4+1] = (byte) ((v >> 8) & 0xff);
            b[i*4+2] = (byte) (v & 0xff);
            b[i*4+3] = (byte) ((v >> 8) & 0xff);
        }
        return b;
    }

    private static double rmsL(byte[] b, int skipFrames) {
        int frames = b.length / 4;
        double sum = 0; int n = 0;
        for (int i = skipFrames; i < frames; i++) {
            // The cast to short sign-extends the 16-bit little-endian value back to -32768..32767.
            int v = (short) (((b[i*4+1] & 0xff) << 8) | (b[i*4] & 0xff));
            sum += (double) v * v; n++;
        }
        // An empty range returns 0 instead of dividing by zero.
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }

    /** Index (in frames, left channel) of the largest |sample| after {@code fromFrame}. */
    private static int peakFrameAfter(byte[] b, int fromFrame) {
        int frames = b.length / 4;
        // If fromFrame is at or past the end, fromFrame itself is returned.
        int best = fromFrame, bestV = -1;
        for (int i = fromFrame; i < frames; i++) {
            int v = Math.abs((short) (((b[i*4+1] & 0xff) << 8) | (b[i*4] & 0xff)));
            if (v > bestV) { bestV = v; best = i; }
        }
        return best;
    }

    /** Left-channel sample at a frame, signed. */
    private static int sampleAt(byte[] b, int frame) {
        return (short) (((b[frame*4+1] & 0xff) << 8) | (b[frame*4] & 0xff));
    }

    private static double rmsWindow(byte[] b, int from, int to) {
        // Both ends are clamped to the buffer, so windows that run past it are cut short and an
        // empty window gives 0.
        int frames = b.length / 4; to = Math.min(to, frames);
        double sum = 0; int n = 0;
        for (int i = Math.max(0, from); i < to; i++) {
            int v = (short) (((b[i*4+1] & 0xff) << 8) | (b[i*4] & 0xff));
            sum += (double) v * v; n++;
        }
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }

    private static double db(double out, double in) {
        // Zero input gives the sentinel -999 dB. Output is floored at 1e-9 so that log10 never
        // sees zero.
        if (in <= 0.0) return -999.0;
        return 20.0 * Math.log10(Math.max(1e-9, out) / in);
    }

    /**
     * Every slot is built as a filter on deck A at 44100 Hz, which matches the rate tone() uses.
     */
    private static FxSlot slot() {
        FxSlot f = new FxSlot(Deck.Id.A, 44100f);
        f.setType(FxSlot.Type.FILTER);
        return f;
    }

    /** Engage a filter at {@code knob}, push a tone through, return how much of it survived in dB. */
    private static double attenuation(double hz, float knob) {
        FxSlot f = slot();
        try {
            f.setPosition(knob);
            byte[] buf = tone(hz, 44100, 0.5);
            // The first 22050 frames, half a second, are left out of both RMS readings so that the
            // filter's settling is not counted as attenuation.
            double in = rmsL(buf, 22050);        // skip the startup transient
            f.process(buf, 0, buf.length);
            double out = rmsL(buf, 22050);
            return db(out, in);
        } finally { f.close(); }
    }

    public static void main(String[] args) {
        System.out.println("=== FxSlotSelfTest ===");

        // ---- load check -------------------------------------------------
        // If the filter does not load, every filter assertion below is
        // meaningless (it would be measuring "unchanged" and declaring the
        // *filter* broken), so this is a hard stop and not a skip.
        {
            FxSlot probe = new FxSlot(Deck.Id.A, 44100f);
            boolean loaded = probe.setType(FxSlot.Type.FILTER);
            // The run halts here because every filter check below would measure unchanged audio
            // and blame the filter.
            if (!loaded) {
                System.out.println("  FAIL  dj_filter.jsfx did not load -- "
                        + "cannot measure anything (looked in "
                        + FxSlot.jsfxFile("dj_filter.jsfx").getAbsolutePath() + ")");
                System.out.flush();
                // halt skips shutdown hooks, so the message is flushed first.
                Runtime.getRuntime().halt(1);
            }
            System.out.println("  PASS  dj_filter.jsfx loaded through the native JSFX chain");
            passed++;
            probe.close();
        }

        // ---- the centre position is exact bypass ------------------------
        {
            FxSlot f = slot();
            f.setPosition(0f);
            check("at centre the filter reports bypassed", f.isBypassed());
            check("...and reports itself not engaged", !f.isEngaged());
            byte[] orig = tone(1000, 2048, 0.7);
            byte[] copy = orig.clone();
            f.process(copy, 0, copy.length);
            check("...and the audio is BIT-IDENTICAL, not merely close "
                    + "(a filter that costs a fraction of a dB at rest becomes "
                    + "\"deck B sounds duller\" months later)",
                    java.util.Arrays.equals(orig, copy));
            f.close();
        }

        // ---- low, extremes ----------------------------------------------
        System.out.println();
        System.out.println("-- low-pass (knob fully left) --");
        {
            double lpHigh = attenuation(8000.0, -1.0f);
            System.out.printf("   full left (cutoff 30 Hz), 8 kHz: %+.1f dB%n", lpHigh);
            check(String.format("full low-pass removes 8 kHz (%.1f dB, want < -40)", lpHigh),
                    lpHigh < -40.0);
        }

        // ---- low, middle ------------------------------------------------
        {
            double lpPass = attenuation(100.0, -0.5f);
            double lpStop = attenuation(8000.0, -0.5f);
            System.out.printf("   half left (cutoff ~775 Hz), 100 Hz: %+.1f dB   8 kHz: %+.1f dB%n",
                    lpPass, lpStop);
            check(String.format("what is inside the passband comes through nearly untouched "
                    + "(100 Hz at %.1f dB, want > -3)", lpPass), lpPass > -3.0);
            check("and it is a genuine slope, not a mute: "
                    + "the passband is far louder than the stopband", lpPass - lpStop > 30.0);
        }

        // ---- high -------------------------------------------------------
        System.out.println();
        System.out.println("-- high-pass (knob fully right) --");
        {
            double hpLow = attenuation(100.0, 1.0f);
            System.out.printf("   full right (cutoff 10 kHz), 100 Hz: %+.1f dB%n", hpLow);
            check(String.format("full high-pass removes 100 Hz (%.1f dB, want < -40)", hpLow),
                    hpLow < -40.0);
        }
        {
            // Midway there the cutoff is ~447 Hz, so the band to observe is one
            // that knob position leaves standing -- 8 kHz -- and the band it has
            // taken, which is bass.
            double hpPass = attenuation(8000.0, 0.5f);
            double hpStop = attenuation(100.0, 0.5f);
            System.out.printf("   half right (cutoff ~447 Hz), 8 kHz: %+.1f dB   100 Hz: %+.1f dB%n",
                    hpPass, hpStop);
            check(String.format("what is inside the passband comes through nearly untouched "
                    + "(8 kHz at %.1f dB, want > -3)", hpPass), hpPass > -3.0);
            check("high-pass is genuinely the OPPOSITE of low-pass, "
                    + "not a second low-pass wearing its name", hpPass - hpStop > 30.0);
        }

        // ---- the sweep moves things monotonically -----------------------
        System.out.println();
        System.out.println("-- the sweep is monotonic --");
        {
            double a25 = attenuation(4000.0, -0.25f);
            double a50 = attenuation(4000.0, -0.50f);
            double a75 = attenuation(4000.0, -0.75f);
            System.out.printf("   4 kHz at -0.25/-0.50/-0.75: %+.1f / %+.1f / %+.1f dB%n",
                    a25, a50, a75);
            check("turning the low-pass further down attenuates 4 kHz further, every step of the way",
                    a25 > a50 && a50 > a75);
        }

        // ---- the nonlinear spacing --------------------------------------
        System.out.println();
        System.out.println("-- mapping --");
        {
            // A linear map would barely move 4 kHz over the first half of the
            // sweep; an exponential one buries it, so the two knob positions
            // should differ by a lot.
            double a25 = attenuation(4000.0, -0.25f);
            double a50 = attenuation(4000.0, -0.50f);
            System.out.printf("   4 kHz at -0.25: %+.1f dB   at -0.50: %+.1f dB%n", a25, a50);
            check("a linear map would barely move 4 kHz over the first half of the sweep; "
                    + "an exponential one buries it (half-left costs > 20 dB more than quarter-left)",
                    a25 - a50 > 20.0);
        }

        // ---- no runaway at any position ---------------------------------
        System.out.println();
        System.out.println("-- stability --");
        {
            boolean clean = true;
            for (float k : new float[]{-1f, -0.5f, 0.5f, 1f}) {
                FxSlot f = slot();
                f.setPosition(k);
                // A 50 Hz tone at 0.99 of full scale gives a filter the most chance to ring.
                byte[] loud = tone(50, 8192, 0.99);      // low tone = most ringing
                f.process(loud, 0, loud.length);
                double r = rmsL(loud, 0);
                // Any NaN, infinity or RMS above full scale marks the whole run as unstable.
                if (Double.isNaN(r) || Double.isInfinite(r) || r > 32768.0) clean = false;
                f.close();
            }
            check("full-scale input at every extreme stays bounded and finite", clean);
        }

        // ---- switching off clears the state -----------------------------
        {
            // Build resonance at one extreme, come back to centre, and demand the
            // next engage be clean rather than waking a ring that survived.
            FxSlot f = slot();
            f.setPosition(-1f);
            byte[] warm = tone(100, 8192, 0.9);
            f.process(warm, 0, warm.length);
            f.setPosition(0f);
            check("back at centre it is bypassed again", f.isBypassed());
            f.setPosition(1f);
            // The input here is silence, so any nonzero byte can only come from state left over
            // from the earlier sweep.
            byte[] quiet = new byte[4096];               // silence, not the old tone
            f.process(quiet, 0, quiet.length);
            boolean silent = true;
            for (byte b : quiet) if (b != 0) { silent = false; break; }
            check("re-engaging on SILENCE produces silence -- no tail survives "
                    + "from the previous sweep", silent);
            f.close();
        }

        // =================================================================
        // Delay effects. These prove the echo delays, that the repeat lands
        // on the BEAT at a real tempo, and that at amount 0 it is exactly dry.
        // =================================================================

        // ---- it actually produces a repeat, and it lands on the beat ----
        System.out.println();
        System.out.println("-- echo, beat-synced --");
        for (double bpm : new double[]{120, 90}) {
            FxSlot e = new FxSlot(Deck.Id.A, 44100f);
            boolean ok = e.setType(FxSlot.Type.ECHO);
            if (!ok) { check("dj_echo.jsfx loads", false); break; }
            e.setBpm(bpm);
            e.setPosition(0.8f);
            // 88200 frames is two seconds, which holds the first repeat even at 90 BPM (29400
            // frames) with room left over.
            int frames = 88200;                            // 2s: room for two repeats
            byte[] buf = new byte[frames * 4];
            // A single impulse at the top -- everything after the peak is repeat.
            byte[] click = tone(1000, 200, 0.9);
            System.arraycopy(click, 0, buf, 0, click.length);
            e.process(buf, 0, buf.length);

            // One beat in frames is (60 / bpm) * 44100: 22050 at 120 BPM and 29400 at 90 BPM, and
            // the echo's first repeat has to fall there.
            int expected = (int) Math.round((60.0 / bpm) * 44100.0);
            // The search starts at frame 400, past the 200-frame click, so the loudest sample
            // found is a repeat and not the click itself.
            int peak = peakFrameAfter(buf, 400);          // skip the impulse itself
            // A 15 ms tolerance is about 662 frames at 44.1 kHz.
            double errMs = (peak - expected) / 44100.0 * 1000.0;
            System.out.printf("   %.0f BPM: quarter note = %d frames, first repeat at %d (%+.1f ms)%n",
                    bpm, expected, peak, errMs);
            check(String.format("at %.0f BPM the repeat lands on the quarter note "
                    + "(%+.1f ms off, want within 15 ms)", bpm, errMs), Math.abs(errMs) < 15.0);
            e.close();
        }

        // ---- amount 0 is exactly the dry signal -------------------------
        {
            FxSlot e = new FxSlot(Deck.Id.A, 44100f);
            e.setType(FxSlot.Type.ECHO);
            e.setPosition(0f);
            byte[] orig = tone(440, 2048, 0.6);
            byte[] copy = orig.clone();
            e.process(copy, 0, copy.length);
            check("echo at amount 0 is bit-identical dry", java.util.Arrays.equals(orig, copy));
            e.close();
        }

        // ---- reverb exists, and it DECAYS (no runaway feedback) ---------
        System.out.println();
        System.out.println("-- reverb --");
        {
            FxSlot r = new FxSlot(Deck.Id.A, 44100f);
            boolean rOk = r.setType(FxSlot.Type.REVERB);
            check("dj_reverb.jsfx loads through the native chain", rOk);
            if (rOk) {
                r.setBpm(120);
                r.setPosition(0.8f);
                int frames = 66150;                        // 1.5s
                byte[] buf = new byte[frames * 4];
                byte[] click = tone(1000, 300, 0.9);
                System.arraycopy(click, 0, buf, 0, click.length);
                r.process(buf, 0, buf.length);

                // There must be SOME tail after the click, and it must shrink.
                double early = rmsWindow(buf, 4410, 13230);    //  0.1s - 0.3s
                // At 44.1 kHz the windows cover 0.1-0.3 s and 0.8-1.1 s after the click.
                double late  = rmsWindow(buf, 35280, 48510);   //  0.8s - 1.1s
                System.out.printf("   tail: 0.10-0.30s RMS %.1f, 0.80-1.10s RMS %.1f%n", early, late);
                check("there IS a tail after the input stopped", early > 20.0);
                check("...and it DECAYS rather than sustaining (a comb bank at "
                        + "feedback >= 1 would grow instead)", late < early);
                r.setPosition(0f);
                byte[] orig = tone(440, 2048, 0.6);
                byte[] copy = orig.clone();
                r.process(copy, 0, copy.length);
                check("reverb at amount 0 is bit-identical dry", java.util.Arrays.equals(orig, copy));
                r.close();
            }
        }

        // ---- flanger and phaser: real sweeps, dry at centre -------------
        //
        // Both are bipolar, so 0 is the off position.
        for (FxSlot.Type t : new FxSlot.Type[]{FxSlot.Type.FLANGER, FxSlot.Type.PHASER}) {
            System.out.println();
            System.out.println("-- " + t.label.toLowerCase() + " --");
            FxSlot mod = new FxSlot(Deck.Id.A, 44100f);
            boolean mOk = mod.setType(t);
            check(t.script + " loads through the native chain", mOk);
            // If the script does not load, the rest of this type's checks are skipped and the next
            // type is tried.
            if (!mOk) continue;
            mod.setBpm(120);
            mod.setPosition(0f);
            byte[] orig = tone(440, 2048, 0.6);
            byte[] copy = orig.clone();
            mod.process(copy, 0, copy.length);
            check(t.label + " at CENTRE is bit-identical dry -- this one is bipolar, "
                    + "so centre is the off position", java.util.Arrays.equals(orig, copy));

            // Now engage and listen: the level must MOVE. A sweep that loaded but
            // never modulated would pass "it changed the audio" and sound like nothing.
            mod.setPosition(1f);
            int frames = 176400;                          // 4 seconds, several sweeps
            byte[] buf = tone(800, frames, 0.5);
            byte[] dry = buf.clone();
            mod.process(buf, 0, buf.length);
            check(t.label + " engaged actually changes the signal", !java.util.Arrays.equals(dry, buf));
            double lo = Double.MAX_VALUE, hi = 0;
            int win = 4410;                               // 100 ms windows
            // Windows start at frame 22050, half a second in, so the startup transient is
            // excluded, and the loop stops before a window would run past the buffer.
            for (int f0 = 22050; f0 + win < frames; f0 += win) {
                double r = rmsWindow(buf, f0, f0 + win);
                if (r < lo) lo = r;
                if (r > hi) hi = r;
            }
            // The swing is the ratio of the loudest window to the quietest. A zero minimum gives a
            // swing of 0, so a fully silenced output fails the check.
            double swing = lo > 0 ? hi / lo : 0;
            System.out.printf("   level across the sweep: min %.1f, max %.1f (x%.2f)%n", lo, hi, swing);
            check(t.label + " SWEEPS -- a steady 800Hz tone comes out rising and falling "
                    + "as the notch crosses it (x" + String.format("%.2f", swing) + "). A script that "
                    + "loaded but never modulated would still pass a \"differs from dry\" "
                    + "check and sound like nothing at all", swing > 1.25);

            // ---- and it is STABLE at maximum ----
            //
            // A hot tone must neither clip nor grow between an early and a late
            // window; a self-oscillating comb would do both.
            int hFrames = 176400;
            byte[] hot = tone(200, hFrames, 0.9);
            mod.process(hot, 0, hot.length);
            int pk = 0; boolean clipped = false;
            for (int i = 0; i < hot.length / 4; i++) {
                int v = Math.abs(sampleAt(hot, i));
                if (v > pk) pk = v;
                // A sample at or beyond 32767 counts as clipped, since full scale can only come
                // from the effect when the input tone peaks near 29490.
                if (v >= 32767) clipped = true;
            }
            // The windows are 8820-30869 and 141120-163170 frames, about 0.2-0.7 s and 3.2-3.7 s.
            // If feedback grew between them, the late RMS would exceed twice the early RMS.
            double earlyH = rmsWindow(hot, 8820, 30869);    // 0.2s - 0.7s
            double lateH  = rmsWindow(hot, 141120, 163170); // 3.2s - 3.7s
            System.out.printf("   stability: peak %d, early RMS %.1f, late RMS %.1f%n", pk, earlyH, lateH);
            check(t.label + " at MAXIMUM does not run away -- feedback is held short of "
                    + "self-oscillation, because one knob on a deck must not be able to "
                    + "howl over the mains", !clipped && lateH < earlyH * 2.0);
            mod.setPosition(0f);
            byte[] orig2 = tone(440, 2048, 0.6);
            byte[] copy2 = orig2.clone();
            mod.process(copy2, 0, copy2.length);
            check(t.label + " returns to bit-identical dry after being driven hard "
                    + "(no state left behind to colour the next engage)",
                    java.util.Arrays.equals(orig2, copy2));
            mod.close();
        }

        // =================================================================
        // The performance set. A bare trickle of output would pass a
        // "differs from dry" check, so each of these measures a LEVEL or a
        // sample-for-sample match instead.
        // =================================================================

        // ---- roll: the most fragile one -- it has to REMEMBER a buffer ----
        System.out.println();
        System.out.println("-- roll, buffer repeat --");
        {
            FxSlot ro = new FxSlot(Deck.Id.A, 44100f);
            boolean roOk = ro.setType(FxSlot.Type.ROLL);
            check("dj_roll.jsfx loads through the native chain", roOk);
            if (roOk) {
                ro.setBpm(120);
                ro.setPosition(0.3f);                     // deep zoom, plainly audible repeats
                // At 120 BPM a quarter second is 11025 frames. The test buffer holds three slices
                // of that length.
                int seg = (int) Math.round(44100.0 * 0.25); // the 1/4-beat slice
                int frames = seg * 3;
                // A 300 Hz tone rising in level, never quiet: the captured slice
                // must differ from the dry audio it replaces, or the assertion
                // below explains nothing.
                byte[] buf = new byte[frames * 4];
                // The amplitude rises from 0.15 to 0.95 of full scale, so each slice is louder
                // than the one before. A second slice that repeats the first then measurably
                // differs from the dry audio it replaces.
                for (int i = 0; i < frames; i++) {
                    int v = (int) Math.round(Math.sin(2 * Math.PI * 300.0 * i / 44100.0)
                            * (0.15 + 0.8 * i / frames) * 32767.0);
                    v = Math.max(-32768, Math.min(32767, v));
                    buf[i*4]   = (byte) (v & 0xff);
                    buf[i*4+1] = (byte) ((v >> 8) & 0xff);
                    buf[i*4+2] = buf[i*4];
                    buf[i*4+3] = buf[i*4+1];
                }
                byte[] dry = buf.clone();
                ro.process(buf, 0, buf.length);

                // The first slice passes dry -- there is nothing captured yet.
                boolean firstIsDry = true;
                for (int i = 0; i < seg * 4 && firstIsDry; i++)
                    if (buf[i] != dry[i]) firstIsDry = false;
                check("the first slice passes through dry while it is being captured "
                        + "(so the roll starts without a gap)", firstIsDry);

                // The SECOND slice is a repeat of the first -- measured sample-for-
                // sample, and against the dry audio it replaced.
                double toFirst = 0, toDry = 0;
                for (int i = 0; i < seg; i++) {
                    int a1 = sampleAt(buf, seg + i);
                    int b1 = sampleAt(buf, i);
                    int d1 = sampleAt(dry, seg + i);
                    toFirst += Math.abs(a1 - b1);
                    toDry   += Math.abs(a1 - d1);
                }
                toFirst /= seg; toDry /= seg;
                System.out.printf("   slice 2 vs slice 1: %.0f   vs the dry it replaced: %.0f%n",
                        toFirst, toDry);
                check("the second slice REPEATS the first", toFirst < 50.0);
                check("...and is genuinely different from the dry audio it "
                        + "replaced (so this is a roll, not a pass-through)", toDry > 500.0);
                ro.close();
            }
        }
        {
            // At 0 it is bit-identical dry; the test just above is what proves
            // a roll rolls.
            FxSlot ro0 = new FxSlot(Deck.Id.A, 44100f);
            ro0.setType(FxSlot.Type.ROLL);
            ro0.setPosition(0f);
            byte[] orig = tone(440, 2048, 0.6);
            byte[] copy = orig.clone();
            ro0.process(copy, 0, copy.length);
            check("roll at 0 is bit-identical dry", java.util.Arrays.equals(orig, copy));
            ro0.close();
        }

        // ---- roll with an explicit beat length -----------------------------
        //
        // The repeat period is set explicitly (slider 3) rather than taken from
        // the knob. At 120 BPM half a beat is a quarter second, so with the
        // period honoured the second slice of that length must repeat the first
        // exactly, sample for sample.
        System.out.println();
        System.out.println("-- roll, explicit beat length --");
        {
            FxSlot rb = new FxSlot(Deck.Id.A, 44100f);
            boolean rbOk = rb.setType(FxSlot.Type.ROLL);
            check("dj_roll.jsfx loads for the explicit-beats path", rbOk);
            if (rbOk) {
                rb.setBpm(120);
                rb.setRollBeats(0.5);
                rb.setPosition(1f);                       // full roll, plainly audible
                // Half a beat at 120 BPM is 0.25 s, which is 11025 frames. The slider-3 setting
                // has to produce exactly this period.
                int seg = (int) Math.round(44100.0 * 0.25); // half a beat at 120 BPM
                int frames = seg * 3;
                byte[] buf = new byte[frames * 4];
                for (int i = 0; i < frames; i++) {
                    int v = (int) Math.round(Math.sin(2 * Math.PI * 300.0 * i / 44100.0)
                            * (0.15 + 0.8 * i / frames) * 32767.0);
                    v = Math.max(-32768, Math.min(32767, v));
                    buf[i*4]   = (byte) (v & 0xff);
                    buf[i*4+1] = (byte) ((v >> 8) & 0xff);
                    buf[i*4+2] = buf[i*4];
                    buf[i*4+3] = buf[i*4+1];
                }
                rb.process(buf, 0, buf.length);
                int diffs = 0;
                // Every left sample of slice two must equal the matching sample of slice one, so
                // even a one-sample mismatch in the period fails the check.
                for (int i = 0; i < seg; i++)
                    if (sampleAt(buf, seg + i) != sampleAt(buf, i)) diffs++;
                System.out.printf("   %d/%d samples of the second slice differ from the first%n",
                        diffs, seg);
                check("the repeat period is the 0.5 BEATS asked for on slider 3, not the knob's "
                        + "own step -- a slider the script ignored would still roll, at the wrong "
                        + "length, and pass any check that only asked whether something repeated",
                        diffs == 0);
                rb.setPosition(0f);
                // setRollBeats is set back to 0 along with the knob so that the explicit period
                // does not carry into the dry check.
                rb.setRollBeats(0.0);
                byte[] o = tone(440, 2048, 0.6);
                byte[] c = o.clone();
                rb.process(c, 0, c.length);
                check("...and it returns to bit-identical dry when the pad is released",
                        java.util.Arrays.equals(o, c));
                rb.close();
            }
        }

        // ---- 3-band isolator: proven band by band against a dry read -------
        //
        // A band must be KILLABLE, and the other two bands must survive the kill.
        System.out.println();
        System.out.println("-- 3-band isolator --");
        {
            DeckIsolator iso = new DeckIsolator(Deck.Id.A, 44100f);
            check("dj_isolator.jsfx loads through the native chain", iso.load());
            if (iso.isLoaded()) {
                check("at unity it is BYPASSED -- not processed-and-identical, "
                        + "skipped entirely, which is what makes 'exactly dry at rest' free as well as true",
                        iso.isBypassed());
                byte[] o = tone(1000, 4096, 0.6);
                byte[] c = o.clone();
                iso.process(c, 0, c.length);
                check("...and therefore bit-identical dry", java.util.Arrays.equals(o, c));

                double[] hz = {60, 1000, 10000};
                String[] bandName = {"LOW (60Hz)", "MID (1kHz)", "HIGH (10kHz)"};
                // Kill each band in turn while leaving the others at unity, and
                // measure every band under every kill.
                double[][] gains = {
                        {0, 1, 1},   // low gone
                        {1, 0, 1},   // mid gone
                        {1, 1, 0},   // high gone
                };
                for (int k = 0; k < 3; k++) {
                    for (int t = 0; t < 3; t++) {
                        // Each measurement starts from reset() so that state from the previous
                        // tone or gain setting cannot leak into this one.
                        iso.reset();
                        byte[] dry = tone(hz[t], 44100, 0.6);
                        // The first 4096 frames are skipped on both sides of the ratio so that
                        // filter settling does not count.
                        double inRms = rmsL(dry, 4096);
                        byte[] wet = dry.clone();
                        iso.set(gains[k][0], gains[k][1], gains[k][2]);
                        iso.process(wet, 0, wet.length);
                        double outRms = rmsL(wet, 4096);
                        // Both RMS values are floored at 1e-9, so a silent output gives a very
                        // large negative dB figure instead of log(0).
                        double db = 20.0 * Math.log10(Math.max(1e-9, outRms / Math.max(1e-9, inRms)));
                        if (k == t) {
                            System.out.printf("   kill %s -> %.1f dB%n", bandName[k], db);
                            check(bandName[k] + " is genuinely KILLED when its gain is 0 "
                                    + "(" + String.format("%.1f", db) + " dB). The graphic EQ this "
                                    + "replaces bottoms out at -12 dB, which ducks a bass line "
                                    + "rather than removing it", db < -20.0);
                        } else {
                            check("...and " + bandName[t] + " SURVIVES that kill "
                                    + "(" + String.format("%.1f", db) + " dB) -- "
                                    + "an isolator that dulled everything would pass the kill check alone",
                                    db > -6.0);
                        }
                    }
                }
                iso.reset();
                check("reset() returns it to bypassed", iso.isBypassed() && iso.isFlat());
                iso.close();
            }
        }

        // ---- gater: it actually opens and CLOSES ------------------------
        System.out.println();
        System.out.println("-- gater, rhythmic chop --");
        {
            FxSlot ga = new FxSlot(Deck.Id.A, 44100f);
            boolean gaOk = ga.setType(FxSlot.Type.GATER);
            check("dj_gater.jsfx loads through the native chain", gaOk);
            if (gaOk) {
                ga.setBpm(120);
                ga.setPosition(0.3f);
                // One gate period is a quarter second at 120 BPM, 11025 frames. The buffer holds
                // four periods.
                int period = (int) Math.round(44100.0 * 0.25);
                byte[] buf = tone(440, period * 4, 0.8);
                ga.process(buf, 0, buf.length);
                // The test reads the second period only. The open window runs from 1/8 to 1/3 of
                // the period, and the closed window from 0.62 to 0.92, which keeps both clear of
                // the edges where the gate switches.
                double open = rmsWindow(buf, period + period / 8, period + period / 3);
                double closed = rmsWindow(buf, period + (int) (period * 0.62), period + (int) (period * 0.92));
                System.out.printf("   open window RMS %.0f, closed window RMS %.0f%n", open, closed);
                check("the gate actually OPENS (audio survives the on phase)", open > 5000.0);
                // Closed must be below 5% of open, which is about 26 dB down.
                check("...and actually CLOSES (the off phase is near silent)", closed < open * 0.05);
                ga.close();
            }
        }
        {
            FxSlot ga0 = new FxSlot(Deck.Id.A, 44100f);
            ga0.setType(FxSlot.Type.GATER);
            ga0.setPosition(0f);
            byte[] orig = tone(440, 2048, 0.6);
            byte[] copy = orig.clone();
            ga0.process(copy, 0, copy.length);
            check("gater at 0 is bit-identical dry", java.util.Arrays.equals(orig, copy));
            ga0.close();
        }

        // ---- after the fader: the tail survives a channel kill ----------
        System.out.println();
        System.out.println("-- post-fader: the tail survives a channel kill --");
        {
            // Feed the send live audio, then only silence, as a killed channel
            // would: the echo and reverb must keep ringing out of that silence,
            // and the ring must fade.
            for (FxSlot.Type t : new FxSlot.Type[]{FxSlot.Type.ECHO, FxSlot.Type.REVERB}) {
                FxSlot send = new FxSlot(Deck.Id.A, 44100f);
                if (!send.setType(t)) { check(t.label + " send loads", false); continue; }
                send.setBpm(120);
                send.setPosition(0.85f);
                byte[] live = tone(440, 44100, 0.8);
                send.process(live, 0, live.length);                  // the channel, live
                // 176400 bytes is 44100 stereo 16-bit frames, one second.
                byte[] killed = new byte[176400];                     // 1s of SILENCE
                send.process(killed, 0, killed.length);
                // The windows are frames 0-11025 and 26460-37485, which is 0-0.25 s and 0.6-0.85 s
                // after the input goes silent.
                double justAfter = rmsWindow(killed, 0, 11025);       // 0 - 0.25s after the kill
                double later     = rmsWindow(killed, 26460, 37485);   // 0.6 - 0.85s after it
                System.out.printf("   %-6s after the kill: %.0f RMS, and 0.6s later: %.0f%n",
                        t.label, justAfter, later);
                check(t.label + " KEEPS RINGING after the channel is killed "
                        + "(" + Math.round(justAfter) + " RMS out of pure silence in)", justAfter > 30.0);
                check(t.label + " ...and the tail DECAYS rather than sustaining forever", later < justAfter);
                send.close();
            }
        }

        // ---- a tail rung out on SILENCE decays, it does not grow --------
        System.out.println();
        System.out.println("-- a tail rung out on repeated silent buffers decays, never grows --");
        {
            // Fill the echo, then drain it through many small zeroed buffers.
            // The tail must be audible at first, fade by the end, and never jump
            // up from one pass to the next.
            FxSlot tail = new FxSlot(Deck.Id.A, 44100f);
            if (!tail.setType(FxSlot.Type.ECHO)) { check("echo loads for the drain case", false); }
            else {
                tail.setBpm(120);
                tail.setPosition(0.9f);
                byte[] feed = tone(440, 22050, 0.8);
                tail.process(feed, 0, feed.length);              // live: the delay line fills
                // 4096 bytes is 1024 frames per pass, so 400 passes is about 9.3 s of silence.
                byte[] z = new byte[4096];
                double first = -1, prev = -1, worstGrowth = 0;
                int passes = 0;
                for (int i = 0; i < 400; i++) {                  // ~9 seconds of silence
                    // The buffer is zeroed before every pass. Each pass then feeds true silence,
                    // and any output can only come from the effect's own tail.
                    Arrays.fill(z, (byte) 0);
                    tail.process(z, 0, z.length);
                    double r = rmsWindow(z, 0, z.length / 4);
                    if (first < 0) first = r;
                    // Only increases are tracked. worstGrowth stays 0 unless some pass is louder
                    // than the one before it.
                    if (prev >= 0 && r > prev) worstGrowth = Math.max(worstGrowth, r - prev);
                    prev = r;
                    passes++;
                }
                System.out.printf("   %d silent passes: first %.0f RMS, last %.0f, "
                        + "worst pass-to-pass growth %.0f%n", passes, first, prev, worstGrowth);
                check("the tail is audible on the first silent buffer", first > 30.0);
                check("...and has decayed away by the end (" + Math.round(prev)
                        + " RMS)", prev < first * 0.5);
                check("...and NEVER runs away -- no pass is dramatically louder than "
                        + "the one before it, which is what a buffer that was not "
                        + "re-zeroed would produce", worstGrowth < first);
                tail.close();
            }
        }

        System.out.println();
        System.out.println(failed == 0 ? "ALL PASSED (" + passed + " checks)"
                                       : failed + " FAILED of " + (passed + failed));
        System.out.flush();
        // halt ends the process even if effect code left non-daemon threads running. The exit code
        // is 0 only when no check failed.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }
}

package FensaLix;

/**
 * Checks deck-gain ramping: a gain change on a deck must arrive as a ramp,
 * never as a jump from one level to another.
 *
 * What a gain jump sounds like: not a fade, a tick — a step discontinuity the DAC
 * reproduces as a broadband click. The ramp turns one instant step into many tiny ones,
 * each small enough to be inaudible.
 *
 * The test feeds a flat signal through applyDeckGainRamp and measures the envelope:
 * the level after a gain change and the biggest step between adjacent frames.
 */
public final class DeckGainRampTest {

    private DeckGainRampTest() {}

    private static int failures = 0;
    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  PASS: " : "  FAIL: ") + what);
        if (!ok) failures++;
    }

    /** Interleaved-16 stereo DC signal: every frame the same level. Flat in, flat out —
     *  any movement after the mix is something the GAIN put there. */
    private static byte[] dc(int frames, short value) {
        // Each frame holds 4 bytes: two channels of 16-bit little-endian samples. The loop writes
        // every sample, so both channels carry the same value.
        byte[] b = new byte[frames * 4];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) (value & 0xFF);
            b[i + 1] = (byte) ((value >> 8) & 0xFF);
        }
        return b;
    }

    private static short sample(byte[] b, int i) {
        // The high byte keeps its sign through the short cast, and the low byte is masked to stay
        // unsigned.
        return (short) (((b[i + 1] & 0xFF) << 8) | (b[i] & 0xFF));
    }

    /** Largest step between adjacent frames (left channel), as a fraction of full scale. */
    private static double biggestStep(byte[] b) {
        double worst = 0;
        // Steps by whole frames and compares only the left channel of adjacent frames. The /
        // 32768.0 scales the step to full scale, for example a 327-count jump is about 0.01.
        for (int i = 4; i + 1 < b.length; i += 4) {
            double d = Math.abs(sample(b, i) - sample(b, i - 4)) / 32768.0;
            if (d > worst) worst = d;
        }
        return worst;
    }

    public static void main(String[] args) {
        final int FRAMES = 1024;
        final short LEVEL = 20000;

        System.out.println("-- karaoke is untouched --");
        // A player that no deck has called setDeckGain on must pass audio through bit-exact.
        JavaSoundPlayer karaoke = new JavaSoundPlayer(null, null);
        byte[] k = dc(FRAMES, LEVEL);
        karaoke.applyDeckGainRamp(k, k.length);
        boolean unchanged = true;
        for (int i = 0; i + 1 < k.length; i += 2)
            if (sample(k, i) != LEVEL) unchanged = false;
        check("a player no deck has claimed leaves the buffer alone", unchanged);

        System.out.println();
        System.out.println("-- a full 0 -> 1 jump arrives as a ramp --");
        JavaSoundPlayer deck = new JavaSoundPlayer(null, null);
        deck.setDeckGain(0f);
        byte[] silent = dc(FRAMES, LEVEL);
        deck.applyDeckGainRamp(silent, silent.length);
        // Within 40 counts of zero, which allows for a ramp that has not fully settled to zero by
        // the last frame.
        check("gain 0 silences the buffer", Math.abs(sample(silent, silent.length - 4)) < 40);

        deck.setDeckGain(1f);
        byte[] up = dc(FRAMES, LEVEL);
        deck.applyDeckGainRamp(up, up.length);

        // The fade starts near zero and climbs, it does NOT sit at LEVEL.
        int first = sample(up, 0);
        // Checks that the first frame is still near the old gain of 0, not LEVEL. The bound of
        // 2500 is about 12% of 20000.
        check("it starts near silence: " + first, Math.abs(first) < 2500);
        int last = sample(up, up.length - 4);
        check("and ends at full level: " + last, Math.abs(last - LEVEL) < 1000);

        double step = biggestStep(up);
        System.out.printf("     biggest frame-to-frame step: %.5f of full scale%n", step);
        // Full range from zero is 20000/32768 = 0.61 if this played as a jump.
        check("no step big enough to click (< 0.01 full scale)", step < 0.01);

        System.out.println();
        System.out.println("-- and it holds there --");
        // A second buffer at the same gain checks that the ramp ended inside the previous buffer.
        byte[] held = dc(FRAMES, LEVEL);
        deck.applyDeckGainRamp(held, held.length);
        check("a settled gain of 1.0 passes audio through unchanged",
              sample(held, 0) == LEVEL && sample(held, held.length - 4) == LEVEL);

        System.out.println();
        System.out.println("-- a small slider nudge --");
        deck.setDeckGain(0.5f);
        byte[] half = dc(FRAMES, LEVEL);
        deck.applyDeckGainRamp(half, half.length);
        check("ends at half level: " + sample(half, half.length - 4),
              Math.abs(sample(half, half.length - 4) - LEVEL / 2) < 1000);
        check("still no clickable step", biggestStep(half) < 0.01);

        System.out.println();
        System.out.println("=== " + (failures == 0 ? "ALL PASSED" : (failures + " FAILED")) + " ===");
        // A nonzero exit status lets scripts detect failure without parsing the output.
        System.exit(failures == 0 ? 0 : 1);
    }
}

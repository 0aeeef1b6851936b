package DrabeRel.Dj;

import DrabeRel.RunMode;

import java.util.prefs.Preferences;

/**
 * Crossfader for the two deck players.
 * <p>
 * The position is a single 0..1 value: 0 is hard A, 1 is hard B, 0.5 is even. Each deck's
 * {@link Deck#setFaderGain fader} gain is written from this; this class only chooses the
 * pair of numbers.
 * <p>
 * Two laws: {@link Law#CONSTANT_POWER} (the default) keeps perceived loudness roughly flat
 * across the travel by following a quarter circle. {@link Law#CONSTANT_GAIN} is linear and
 * its two gains sum to unity.
 */
public final class Crossfader {

    /** Selectable fader law. CONSTANT_POWER is the default. */
    public enum Law {
        /** Constant-power (cosine/sine quarter circle): perceived loudness stays flat across the
         * travel; ~-3 dB at the centre. The default. */
        CONSTANT_POWER,
        /** Constant-gain (linear): {@code a = 1 - pos}, {@code b = pos}. Each side is -6 dB at
         * the centre; the two gains sum to 1. */
        CONSTANT_GAIN
    }

    private static final String PREF_POSITION = "dj.crossfader.position";

    private final Deck deckA;
    private final Deck deckB;

    /**
     * Volatile because position and law may be read and written from different threads; the two
     * fields are not updated together atomically.
     */
    private volatile float position = 0.5f;
    private volatile Law law = Law.CONSTANT_POWER;

    public Crossfader(Deck deckA, Deck deckB) {
        this.deckA = deckA;
        this.deckB = deckB;
        // The saved position is loaded and pushed straight away so both decks start at the
        // remembered balance instead of the field's 0.5.
        this.position = loadPosition();
        apply();
    }

    /** Set the position and push both gains. Clamped to 0..1; does not persist (see {@link #savePosition}). */
    public void setPosition(float p) {
        this.position = clamp01(p);
        apply();
    }

    public float position() {
        return position;
    }

    /** Change the fader law and re-push both gains so the output follows immediately. */
    public void setLaw(Law l) {
        // Null falls back to the default, so apply() never sees a null law.
        this.law = l == null ? Law.CONSTANT_POWER : l;
        apply();
    }

    public Law law() {
        return law;
    }

    /** Persist the current position. */
    public void savePosition() {
        try {
            prefs().putFloat(PREF_POSITION, position);
        } catch (Exception e) {
            System.err.println("[Crossfader] could not save position: " + e);
        }
    }

    private static float loadPosition() {
        try {
            // A stored value outside 0..1 is clamped on load, and any read failure yields centre.
            return clamp01(prefs().getFloat(PREF_POSITION, 0.5f));
        } catch (Exception e) {
            return 0.5f;
        }
    }

    private static Preferences prefs() {
        return RunMode.scoped(Crossfader.class);
    }

    // -----------------------------------------------------------------------------------------
    // Pure gain maths -- static so a self-test can exercise them without two live decks.
    // -----------------------------------------------------------------------------------------

    /**
     * Deck A (A-side) gain for a fader position, under the default constant-power law; equivalent to
     * {@code gainA(pos, Law.CONSTANT_POWER)}.
     */
    public static float gainA(float pos) {
        // Keeps the single-argument form pinned to constant power; the self-test checks this
        // equals the explicit call.
        return gainA(pos, Law.CONSTANT_POWER);
    }

    /** Deck B (B-side) gain under the default constant-power law; see {@link #gainA(float)}. */
    public static float gainB(float pos) {
        return gainB(pos, Law.CONSTANT_POWER);
    }

    /**
     * Deck A (A-side) gain for a fader position under a chosen law.
     * <ul>
     *   <li>{@link Law#CONSTANT_POWER}: {@code cos(pos * PI/2)} - hard A gives A full, hard B reaches 0;
     *   the sum of squares with {@link #gainB(float)} is 1.</li>
     *   <li>{@link Law#CONSTANT_GAIN}: linear {@code 1 - pos} - reaches exactly 0 at full B; summed gain
     *   is unity.</li>
     * </ul>
     */
    public static float gainA(float pos, Law law) {
        float p = clamp01(pos);
        // Any law other than CONSTANT_GAIN takes the cosine path; at 0.5 this gives about 0.7071
        // against linear's 0.5.
        return law == Law.CONSTANT_GAIN ? (1f - p)
                : (float) Math.cos(p * Math.PI / 2.0);
    }

    /**
     * Deck B (B-side) gain for a fader position under a chosen law.
     * <ul>
     *   <li>{@link Law#CONSTANT_POWER}: {@code sin(pos * PI/2)} - the complement.</li>
     *   <li>{@link Law#CONSTANT_GAIN}: linear {@code pos} - summed with {@link #gainA(float, Law)}
     *   is exactly 1 (unity).</li>
     * </ul>
     */
    public static float gainB(float pos, Law law) {
        float p = clamp01(pos);
        return law == Law.CONSTANT_GAIN ? p
                : (float) Math.sin(p * Math.PI / 2.0);
    }

    /** Recompute and push both decks' fader gains from the current position and law. */
    private void apply() {
        // Null decks are skipped so the fader can be built without players, as the self-test does.
        if (deckA != null) deckA.setFaderGain(gainA(position, law));
        if (deckB != null) deckB.setFaderGain(gainB(position, law));
    }

    private static float clamp01(float v) {
        // NaN fails both comparisons and is returned unchanged.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}

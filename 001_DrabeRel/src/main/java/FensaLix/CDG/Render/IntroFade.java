package FensaLix.CDG.Render;

/**
 * Timing of the intro fade-out of the CDG bitmap before the first sung wipe.
 *
 * <p>All timings are tunable at runtime via {@code -D} system properties.
 */
public final class IntroFade {

    /** How long before the first sung wipe the fade begins. */
    public static final double LEAD_MS = prop("qup.cdg.introLeadMs", 4000);

    /** Duration of the fade-out. */
    public static final double FADE_MS = prop("qup.cdg.introFadeMs", 1500);

    /** Minimum gap kept between the fade ending and the first wipe. */
    public static final double MIN_SETTLE_MS = prop("qup.cdg.introSettleMs", 500);

    /** Earliest time the fade may start. */
    public static final double MIN_START_MS = prop("qup.cdg.introMinStartMs", 500);

    private static double prop(String key, double def) {
        try {
            String v = System.getProperty(key);
            return v == null ? def : Double.parseDouble(v);
        }
        catch (RuntimeException ignore) {
            return def;
        }
    }

    private IntroFade() {
    }

    /**
     * The [start, end] window over which the bitmap fades out, given the time of
     * the first sung wipe — or {@code null} when there is no wipe time or no room
     * for a fade in front of the first wipe.
     */
    public static double[] window(double firstWipeMs) {
        // NaN or a non-positive wipe time means there is no sung wipe to fade in front of.
        if (Double.isNaN(firstWipeMs) || firstWipeMs <= 0) return null;
        // With the defaults and a first wipe at 10000: start 6000, end 7500, ending 2500 before
        // the wipe.
        double end = firstWipeMs - LEAD_MS + FADE_MS;   // fade ends FADE_MS after…
        double start = firstWipeMs - LEAD_MS;           // …it begins at the lead time
        // The fade must end at least MIN_SETTLE_MS before the first wipe.
        if (end > firstWipeMs - MIN_SETTLE_MS) {
            end = firstWipeMs - MIN_SETTLE_MS;
            start = end - FADE_MS;
        }
        // Never start before MIN_START_MS; shorten the fade to fit instead.
        if (start < MIN_START_MS) {
            start = MIN_START_MS;
            // Continuing the 1800 example: start 500, end min(2000, 1300) = 1300, an 800 ms fade.
            end = Math.min(start + FADE_MS, firstWipeMs - MIN_SETTLE_MS);
        }
        // Null when the wipe comes too early for any fade, e.g. a first wipe at 900 gives start
        // 500 and end 400.
        return end <= start ? null : new double[] { start, end };
    }

    /** 1.0 up to {@code window[0]}, falling linearly to 0.0 at {@code window[1]};
     *  0.0 when {@code window} is {@code null}. */
    public static double bitmapAlpha(double[] window, double tMs) {
        // With no window the bitmap is fully hidden, not shown.
        if (window == null) return 0;
        if (tMs <= window[0]) return 1;
        if (tMs >= window[1]) return 0;
        return 1 - (tMs - window[0]) / (window[1] - window[0]);
    }
}

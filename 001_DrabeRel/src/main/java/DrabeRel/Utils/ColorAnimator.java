package DrabeRel.Utils;

import java.awt.Color;

/** Per-letter colours of the scroller's animated fill, as a function of letter index and time. */
public final class ColorAnimator {

    public enum Mode {
        STATIC, GRADIENT_SCROLL, RAINBOW_CYCLE, RAINBOW_WAVE, PARTY, FIRE;

        /** The mode named by s (any case); anything else is STATIC. */
        public static Mode parse(String s) {
            if (s != null) {
                for (Mode m : values()) if (m.name().equalsIgnoreCase(s.trim())) return m;
            }
            return STATIC;
        }
    }

    private ColorAnimator() {}

    /**
     * Colour of letter i of total at time t (ms); speed 1..10 sets how fast it moves. STATIC is
     * always base; GRADIENT_SCROLL sweeps between base and end.
     */
    public static Color getColor(Mode mode, Color base, Color end, int i, int total, long t, int speed) {
        if (mode == null || mode == Mode.STATIC) return base;
        // Letter position 0..1 along the line; a total of 0 gives 0 instead of dividing by zero.
        double pos = total > 0 ? (double) i / total : 0;
        // 0.1 cycle per second per speed step, with speed under 1 counted as 1: speed 5 at t =
        // 2000 gives 1.0, one full cycle.
        double phase = t / 1000.0 * Math.max(1, speed) * 0.1;
        switch (mode) {
            case GRADIENT_SCROLL: {
                double f = frac(pos + phase);
                // Triangle wave, so the sweep runs base to end and back without a jump: f = 0.25
                // gives k = 0.5, f = 0.5 gives 1.
                double k = f < 0.5 ? f * 2 : (1 - f) * 2;
                return mix(base, end == null ? base : end, k);
            }
            case RAINBOW_CYCLE:
                return Color.getHSBColor((float) frac(phase), 1f, 1f);
            case RAINBOW_WAVE:
                return Color.getHSBColor((float) frac(pos + phase), 1f, 1f);
            case PARTY: {
                // A new random hue for every letter a few times a second.
                long tick = (long) (t / 1000.0 * Math.max(1, speed));
                // The same letter and tick always give the same hue; the tick changes speed times
                // a second.
                long h = (i * 0x9E3779B97F4A7C15L) ^ (tick * 0xC2B2AE3D27D4EB4FL);
                h ^= (h >>> 29);
                return Color.getHSBColor((float) ((h & 0xFFFF) / 65536.0), 0.9f, 1f);
            }
            case FIRE: {
                double flicker = 0.5 + 0.5 * Math.sin(i * 1.7 + phase * 2 * Math.PI * 3);
                return Color.getHSBColor((float) (0.12 * flicker), 1f, (float) (0.8 + 0.2 * flicker));
            }
            default:
                return base;
        }
    }

    private static double frac(double v) {
        // Uses floor, so a negative v also lands in [0, 1).
        return v - Math.floor(v);
    }

    private static Color mix(Color a, Color b, double k) {
        // A straight line per channel; alpha is dropped, so the result is opaque.
        return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k));
    }
}

/*
 * Converts a playback position and a beatgrid (BPM plus the time of the first beat) into
 * sample-frame distances. framesUntilBoundary counts the frames until the next beat, bar or
 * four-bar line. loopAnchorFrame finds the start of the grid cell at or before the position. Both
 * return 0 or -1 instead of throwing when the grid or the sample rate is unusable.
 */
package DrabeRel.Dj;

public final class Quantize {
    private Quantize() {}

    public enum Resolution {
        BEAT(1),
        BAR(4),
        FOUR_BAR(16);

        public final int beats;
        Resolution(int beats) { this.beats = beats; }
    }

    public static final Resolution DEFAULT_RESOLUTION = Resolution.BAR;

    public static final boolean DEFAULT_ENABLED = true;

    public static long framesUntilBoundary(
            double posSec, double bpm, double gridOffsetSec, Resolution res, double sampleRate) {
        if (bpm <= 0.0 || sampleRate <= 0.0) return 0L;

        double period   = 60.0 / bpm;
        double cycleLen = res.beats * period;

        double x         = (posSec - gridOffsetSec) / cycleLen;
        // The 1e-9 slack makes a position a hair past a boundary count as on it, so it answers 0
        // rather than a whole cycle.
        double boundaryX = Math.ceil(x - 1e-9);
        double toNextSec = (boundaryX - x) * cycleLen;

        return Math.max(0L, Math.round(toNextSec * sampleRate));
    }

    public static long loopAnchorFrame(
            double posSec, double bpm, double gridOffsetSec, double beats, double sampleRate) {
        if (bpm <= 0.0 || sampleRate <= 0.0 || beats <= 0.0) return -1L;
        double period = 60.0 / bpm;
        // Loops of a beat or longer anchor to one-beat cells; shorter loops anchor to their own
        // length, e.g. 0.25 beats at 120 BPM gives 0.125 s cells.
        double cellLen = (beats >= 1.0 ? 1.0 : beats) * period;
        double x = (posSec - gridOffsetSec) / cellLen;
        if (x < 0.0) return -1L;
        double anchorSec = gridOffsetSec + Math.floor(x + 1e-9) * cellLen;
        long anchor = (long) Math.floor(anchorSec * sampleRate);
        return Math.max(0L, anchor);
    }
}

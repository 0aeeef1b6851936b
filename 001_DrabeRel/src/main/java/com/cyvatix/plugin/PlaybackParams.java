package com.cyvatix.plugin;

/**
 * Per-source playback parameters passed to {@link PlaybackSourcePlugin#open}.
 */
public final class PlaybackParams {

    /** Pitch offset in semitones. */
    public final int pitchSemitones;

    /** Tempo offset in percent. */
    public final int tempoPercent;

    public PlaybackParams(int pitchSemitones, int tempoPercent) {
        this.pitchSemitones = pitchSemitones;
        this.tempoPercent = tempoPercent;
    }

    /**
     * Zero for both means no pitch shift and no tempo offset.
     */
    public static PlaybackParams defaults() {
        return new PlaybackParams(0, 0);
    }
}

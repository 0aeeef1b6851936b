package FensaLix;

import DrabeRel.Audio.HeadphoneCueBus;

import javax.sound.sampled.AudioFormat;

/**
 * The player layer's output channel: signals the player emits about what it is
 * doing, without knowing how they are displayed or sent.
 *
 * <p>Every method has a do-nothing default, so a sink overrides only what it
 * cares about.</p>
 */
public interface PlayerSinks {

    /** Sink that ignores everything. */
    public static final PlayerSinks NONE = new PlayerSinks() {};

    /* ---- VU (dB per channel) ---- */
    default void vuLevels(float dbLeft, float dbRight) {}
    /**
     * Clears the meters, for example when nothing is playing.
     */
    default void vuReset() {}

    /** The transport entered or left the intro/outro window. */
    default void vuWindowState(boolean inIntro, boolean inOutro) {}

    /* ---- spectrum ---- */
    default void spectrumFormat(float sampleRate, int channels) {}
    /**
     * Raw PCM for spectrum analysis; length counts bytes from the start of pcm.
     */
    default void spectrumPcm(byte[] pcm, int length) {}

    /** Audio decoded by an input plugin. */
    default void pluginAudio(byte[] pcm, int offset, int length, AudioFormat format) {}

    /** Audio for the headphone cue bus. */
    default void cueAudio(byte[] pcm, int length) {}

    /* ---- waveform ---- */
    default void waveformLoad(String path, int lengthSeconds) {}

    /** Hand over the player engine a waveform panel can be registered against. */
    default void waveformAttach(Object playerEngine) {}

    /* ---- filler / now-singing / playlist ---- */
    default void fillerStatus(String text) {}
    default void fillerTrack(String trackName) {}
    default void nowSinging(String text) {}
    default void trackTitle(String title) {}
    /**
     * Sent when the current track finishes.
     */
    default void trackEnded() {}

    /** The configured crossfader. */
    default void crossfadeReady(SmartCrossfade sc) {}

    /* ---- pull-style queries ---- */

    /** Volume percent, or -1 for no preference. */
    default int volumePercent() { return -1; }

    /**
     * Filler music volume percent, or -1 for no preference, the same as volumePercent.
     */
    default int fillerVolumePercent() { return -1; }

    /* ---- remote CDG play control ---- */

    /**
     * Announce current CDG/media play state and download URL to an attached
     * remote controller.
     *
     * @param playing     whether CDG/media playback is active
     * @param downloadUrl the song's download URL
     */
    default void oscCdgState(boolean playing, String downloadUrl) {}

    /**
     * Announce CDG/media playback position to an attached remote controller.
     *
     * @param positionText the already formatted position
     */
    default void oscCdgPosition(String positionText) {}

    /* ---- topology ---- */

    /** The EQ processor created for a freshly loaded track. */
    default void attachEq(EQProcessor eq) {}

    /**
     * The headphone cue monitor bus, or {@code null} (the default) when there
     * is none.
     */
    default HeadphoneCueBus headphoneCue() { return null; }

}

package com.cyvatix.plugin;

/**
 * Output sink that receives decoded PCM for playback.
 */
public interface AudioSink {
    /**
     * Write PCM bytes to this sink.
     */
    void write(byte[] buffer, int offset, int length);

    /** Set playback volume. */
    void setVolume(float fraction);

    /** Sample rate of the format the sink is configured for. */
    double getSampleRate();

    /**
     * Latency, in frames, between what was written and what is heard.
     */
    int getPlaybackLatencyFrames();

    /** Flush buffered audio. */
    void flush();

    /** Release the sink. */
    void close();
}

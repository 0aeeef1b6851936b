package com.cyvatix.plugin;

import javax.sound.sampled.AudioFormat;

/**
 * Callback that receives PCM buffers from a host audio engine.
 */
public interface AudioTap {
    /**
     * Only buf[off, off + len) belongs to this call, in the given format.
     */
    void onAudio(byte[] buf, int off, int len, AudioFormat format);
}

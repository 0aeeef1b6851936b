package FensaLix;

import FensaLix.jna.SoundTouchLib;

import com.sun.jna.Pointer;

import java.util.Arrays;

/**
 * Pitch shift and time stretch of 16-bit little-endian interleaved PCM through the native
 * SoundTouch library ({@link SoundTouchLib}). At no shift and a tempo ratio of exactly 1 the
 * audio passes straight through.
 */
public class SoundTouchProcessor {

    private final SoundTouchLib lib;
    private final int channels;
    private Pointer handle;
    private volatile double pitchSemitones = 0;
    private volatile double tempoRatio = 1.0;
    private short[] in = new short[0];
    private short[] out = new short[0];

    /** Throws (UnsatisfiedLinkError and the like) when the native library cannot be loaded. */
    public SoundTouchProcessor(int sampleRate, int channels) {
        this.lib = SoundTouchLib.INSTANCE;
        // At least one channel, so the frame counts below never divide by zero.
        this.channels = Math.max(1, channels);
        this.handle = lib.qup_st_create(sampleRate, this.channels);
        if (handle == null) throw new IllegalStateException("qup_st_create failed");
    }

    public synchronized void setPitchSemitones(double semitones) {
        pitchSemitones = semitones;
        if (handle != null) lib.qup_st_set_pitch_semitones(handle, (float) semitones);
    }

    public double getPitchSemitones() { return pitchSemitones; }

    /** 1.0 is the original speed; 1.05 is 5 % faster. */
    public synchronized void setTempoRatio(double ratio) {
        tempoRatio = ratio;
        // SoundTouch takes a percentage change: 1.05 gives +5, 0.9 gives -10.
        if (handle != null) lib.qup_st_set_tempo_percent(handle, (float) ((ratio - 1.0) * 100.0));
    }

    /** True when neither pitch nor tempo is changed, so {@link #process} copies the input. */
    public boolean isPassthrough() {
        // Exact comparison: a ratio such as 1.0000001 still goes through SoundTouch.
        return pitchSemitones == 0 && tempoRatio == 1.0;
    }

    /** Feeds len bytes and returns whatever processed PCM is ready (possibly none). */
    public synchronized byte[] process(byte[] buf, int off, int len) {
        // Returns a copy, never the caller's array. After close() everything passes through.
        if (isPassthrough() || handle == null) return Arrays.copyOfRange(buf, off, off + len);
        // An odd trailing byte is dropped. samples / channels also drops a partial frame: 1002
        // stereo bytes give 501 samples and 250 frames.
        int samples = len / 2;
        if (in.length < samples) in = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Low byte masked to unsigned; the high byte keeps the sign.
            in[i] = (short) ((buf[off + 2 * i] & 0xff) | (buf[off + 2 * i + 1] << 8));
        }
        lib.qup_st_put_samples_i16(handle, in, samples / channels);
        return receive();
    }

    /** Pushes out what SoundTouch still holds, e.g. at the end of a file. */
    public synchronized byte[] flush() {
        if (handle == null) return new byte[0];
        lib.qup_st_flush(handle);
        return receive();
    }

    /** Drops what SoundTouch holds, e.g. after a seek. */
    public synchronized void clear() {
        if (handle != null) lib.qup_st_clear(handle);
    }

    private byte[] receive() {
        // The count is in frames, hence the multiplications by channels.
        int frames = lib.qup_st_num_samples(handle);
        if (frames <= 0) return new byte[0];
        if (out.length < frames * channels) out = new short[frames * channels];
        // got may be below frames, so the result is sized by got.
        int got = lib.qup_st_receive_samples_i16(handle, out, frames);
        byte[] res = new byte[got * channels * 2];
        for (int i = 0; i < got * channels; i++) {
            res[2 * i] = (byte) (out[i] & 0xff);
            res[2 * i + 1] = (byte) ((out[i] >> 8) & 0xff);
        }
        return res;
    }

    public synchronized void close() {
        if (handle != null) {
            lib.qup_st_destroy(handle);
            // Nulled so later calls become no-ops or pass-through instead of using a freed handle.
            handle = null;
        }
    }
}

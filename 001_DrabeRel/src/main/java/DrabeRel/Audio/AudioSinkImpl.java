/*
 * Opens a Java Sound output line for one format in the constructor and passes written bytes to it,
 * scaling 16-bit samples by a volume clamped to 0..1. A running count of frames written, compared
 * with the line's own frame position, gives the playback latency. flush resets that count to the
 * current position, so latency reads 0 afterwards. close clears the line first, after which write,
 * latency and flush all return early.
 */
package DrabeRel.Audio;

import com.cyvatix.plugin.AudioSink;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * A plugin's audio output: a Java Sound line in the plugin's format. {@link #isOpen()} is false
 * when no output could be opened.
 */
public final class AudioSinkImpl implements AudioSink {

    private final AudioFormat format;
    private SourceDataLine line;
    private volatile float volume = 1f;
    private long framesWritten = 0;

    public AudioSinkImpl(AudioFormat format) {
        this.format = format;
        try {
            SourceDataLine l = AudioSystem.getSourceDataLine(format);
            l.open(format);
            l.start();
            line = l;
        } catch (Exception e) {
            System.err.println("[AudioSink] no output for " + format + ": " + e);
        }
    }

    public boolean isOpen() {
        SourceDataLine l = line;
        return l != null && l.isOpen();
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) {
        SourceDataLine l = line;
        if (l == null) return;
        byte[] data = buffer;
        // Volume scaling applies only to 16-bit formats; any other sample size passes through
        // unchanged.
        if (volume != 1f && format.getSampleSizeInBits() == 16) {
            data = new byte[length];
            boolean big = format.isBigEndian();
            // Each byte pair is one signed sample, and the byte order decides which byte is high.
            // Little-endian 0x00 0x40 is 16384; at volume 0.5 it becomes 8192, written as 0x00
            // 0x20.
            for (int i = 0; i + 1 < length; i += 2) {
                int hi = big ? i : i + 1, lo = big ? i + 1 : i;
                short s = (short) ((buffer[offset + hi] << 8) | (buffer[offset + lo] & 0xff));
                int v = Math.round(s * volume);
                data[hi] = (byte) (v >> 8);
                data[lo] = (byte) v;
            }
            // The scaled copy starts at index 0, so the caller's offset no longer applies.
            offset = 0;
        }
        int n = l.write(data, offset, length);
        // write returns a byte count, which is divided by the frame size to count frames. Math.max
        // keeps the divisor at least 1.
        framesWritten += n / Math.max(1, format.getFrameSize());
    }

    /** 0..1 of full level. */
    @Override
    public void setVolume(float fraction) {
        volume = Math.max(0f, Math.min(1f, fraction));
    }

    @Override
    public double getSampleRate() {
        return format.getSampleRate();
    }

    @Override
    public synchronized int getPlaybackLatencyFrames() {
        SourceDataLine l = line;
        if (l == null) return 0;
        // This counts frames that have been written but not yet played, never going below 0.
        return (int) Math.max(0, framesWritten - l.getLongFramePosition());
    }

    @Override
    public synchronized void flush() {
        SourceDataLine l = line;
        if (l == null) return;
        l.flush();
        framesWritten = l.getLongFramePosition();
    }

    @Override
    public synchronized void close() {
        SourceDataLine l = line;
        line = null;
        if (l != null) {
            l.stop();
            l.close();
        }
    }
}

package DrabeRel.Media;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Audio decode through FFmpeg (javacv) for what Java Sound has no reader for: MP3, OGG, and
 * the audio track of video containers. Always delivers {@link #FORMAT}.
 */
public final class FFmpegAudioSource {

    /** 44.1 kHz, 16-bit signed little-endian stereo. */
    public static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    private FFmpegAudioSource() {}

    /** One opened file, read as {@link #FORMAT} PCM. */
    public static final class Stream {
        private final FFmpegFrameGrabber grabber;
        /**
         * Bytes of the last decoded frame not yet handed out. The buffer is empty whenever
         * pendingPos reaches pending.length, and it starts empty.
         */
        private byte[] pending = new byte[0];
        private int pendingPos = 0;
        private boolean eof = false;

        private Stream(FFmpegFrameGrabber grabber) {
            this.grabber = grabber;
        }

        /** Reads up to len bytes of PCM; -1 at the end of the audio. */
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            // This loops because fill may meet a frame with no samples and leave the buffer empty.
            // Only a null frame sets eof and ends the stream.
            while (pendingPos >= pending.length) {
                if (eof) return -1;
                fill();
            }
            // A call returns at most what is left of one frame, even when len is larger, so
            // callers must keep reading.
            int n = Math.min(len, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, b, off, n);
            pendingPos += n;
            return n;
        }

        private void fill() throws IOException {
            Frame f = grabber.grabSamples();
            if (f == null) { eof = true; return; }
            if (f.samples == null || f.samples.length == 0) return;
            // Only the first buffer is read. S16 is a packed format, so both channels come
            // interleaved in that one buffer.
            ShortBuffer sb = (ShortBuffer) f.samples[0];
            sb.rewind();
            int count = sb.remaining();
            // count is samples across both channels, two bytes each.
            byte[] out = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                short s = sb.get();
                // Low byte first, matching the little-endian FORMAT. For example, sample 0x1234
                // becomes bytes 0x34, 0x12.
                out[2 * i] = (byte) (s & 0xff);
                out[2 * i + 1] = (byte) ((s >> 8) & 0xff);
            }
            pending = out;
            pendingPos = 0;
        }

        /** The container's duration in seconds; 0 when unknown. */
        public double lengthSeconds() {
            long us = grabber.getLengthInTime();
            // Microseconds to seconds: 90_000_000 gives 90.0.
            return us > 0 ? us / 1_000_000.0 : 0;
        }

        public synchronized void close() {
            try { grabber.close(); } catch (Exception ignored) { }
        }
    }

    /** Opens the file's first audio stream, or returns null when FFmpeg cannot. */
    public static Stream openStream(File f) {
        if (f == null || !f.isFile()) return null;
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(f);
        try {
            // These must be set before start(). They make FFmpeg resample any source rate or
            // channel count to FORMAT.
            g.setSampleMode(FFmpegFrameGrabber.SampleMode.SHORT);
            g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
            g.setSampleRate((int) FORMAT.getSampleRate());
            g.setAudioChannels(FORMAT.getChannels());
            g.start();
            Stream s = new Stream(g);
            // A length FFmpeg cannot tell is kept when audio follows; random bytes give no frame.
            if (g.getLengthInTime() <= 0) s.fill();
            // eof can only be set here by the probing fill above. When it is set, or there are no
            // audio channels, the file yields no audio and the grabber is released.
            if (g.getAudioChannels() <= 0 || s.eof) {
                g.close();
                return null;
            }
            return s;
        } catch (Throwable t) {
            System.err.println("[FFmpegAudio] cannot open " + f.getName() + ": " + t);
            try { g.close(); } catch (Exception ignored) { }
            return null;
        }
    }

    /** The stream as an AudioInputStream in {@link #FORMAT}. */
    public static AudioInputStream wrap(Stream s) {
        InputStream in = new InputStream() {
            @Override public int read() throws IOException {
                // The single-byte read uses the same buffered path as the bulk read.
                byte[] one = new byte[1];
                return s.read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                return s.read(b, off, len);
            }
            @Override public void close() {
                s.close();
            }
        };
        // The length is left open: the container's duration is only an estimate of the frames.
        return new AudioInputStream(in, FORMAT, AudioSystem.NOT_SPECIFIED);
    }

    /** Opens and wraps the file; null when FFmpeg cannot read it. */
    public static AudioInputStream open(File f) {
        Stream s = openStream(f);
        return s != null ? wrap(s) : null;
    }
}

package FensaLix;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * One track's decoded PCM, held in RAM in slabs of about 1 MiB and
 * filled by a background thread. A peak pyramid is summarised from
 * the slabs as they fill, so the waveform is available before the
 * whole file is decoded.
 *
 * Readers ({@link Reader}) wait for frames that are not decoded yet.
 * A slab is always a whole number of frames, so a read never
 * straddles two slabs.
 *
 * Filling stops at the byte cap or on an out-of-memory error; what
 * is already buffered is kept and the rest of the file streams live
 * from the decoder.
 */
public final class PcmRamSource {

    /** Default slab budget, 250 MiB. Overridable via
     *  {@code -Dqup.deck.ramCapMB=N}. */
    public static final long DEFAULT_CAP_BYTES = 250L * 1024 * 1024;

    /** Slab size, derived from the frame size so a whole number of frames
     *  always fits and a request never crosses two slabs: 1 MiB,
     *  trimmed down to the last whole multiple of the frame size. */
    private static int slabBytes(int frameSize) {
        final int target = 1 << 20;
        // Trims 1 MiB down to a multiple of the frame size; a 6-byte frame gives 1048572 bytes.
        // Math.max keeps a zero frame size from dividing by zero.
        return target - (target % Math.max(1, frameSize));
    }

    /** Refuse to start a fill on a track that would use more than this
     *  fraction of the byte cap. */
    private static final double DECIDE_AT = 0.80;

    private final AudioFormat format;
    private final int frameSize;
    /** This instance's slab size, fixed for the track's life. */
    private final int slabBytes;
    private final long capBytes;
    private final long framesPerSlab;

    /** slabs[i] covers frames [i*framesPerSlab, (i+1)*framesPerSlab).
     *  Grown by replacing the table with a larger copy; readers
     *  snapshot the reference. */
    private volatile byte[][] slabs;
    private long filledBytes = 0;
    /** Published high-water mark for lock-free readers' bounds checks. */
    private volatile long filledFrames = 0;
    private volatile boolean complete = false;
    private volatile boolean cancelled = false;
    /** The fill stopped early (cap or out of memory); the rest of the
     *  file streams live from {@link #src}. */
    private volatile boolean overflowed = false;

    private volatile AudioInputStream src;       // null once drained or released
    /** Bytes taken from {@link #src} by the live tail, past the buffered end. */
    private long liveBytes = 0;
    private final Object liveLock = new Object();
    private volatile Thread filler;
    /** Built as the slabs fill, sealed when the fill ends; null for
     *  non-16-bit audio and after {@link #release}. */
    private volatile PeakPyramid pyramid;
    /** Frames already folded into {@link #pyramid}. */
    private long pyramidFrames = 0;

    /* Decoded shape, kept for sampleAt's reads. */
    private final int channels;
    private final boolean bigEnd, sixteen;

    private PcmRamSource(AudioFormat format, long estimatedFrames, long capBytes,
                         AudioInputStream src) {
        this.format = format;
        this.channels = Math.max(1, format.getChannels());
        this.bigEnd = format.isBigEndian();
        this.sixteen = format.getSampleSizeInBits() == 16;
        this.frameSize = Math.max(1, format.getFrameSize());
        this.slabBytes = slabBytes(frameSize);
        this.capBytes = capBytes;
        this.framesPerSlab = slabBytes / frameSize;
        this.src = src;
        this.pyramid = PeakPyramid.forFormat(format, capBytes / frameSize);
        // The table never needs more than one slab past the cap, since slabAt refuses any slab
        // whose start lies beyond it.
        long slabCount = capBytes / slabBytes + 1;
        long estBytes = estimatedFrames * frameSize;
        // Two spare slabs over the estimate, so a slightly long track rarely grows the table; the
        // table is capped by slabCount in any case.
        long initial = estBytes / slabBytes + 2;
        // Math.max keeps at least one entry when the cap is smaller than a slab.
        this.slabs = new byte[(int) Math.max(1, Math.min(slabCount, initial))][];
    }

    /**
     * Would this whole track fit in the budget? {@code estimatedSeconds}
     * is the file's metadata duration; false when it is unknown (0 or
     * less). The estimated PCM size must stay within {@link #DECIDE_AT}
     * of {@code capBytes} and below half of the heap still available.
     */
    public static boolean wouldFit(AudioFormat fmt, int estimatedSeconds, long capBytes) {
        if (fmt == null || estimatedSeconds <= 0) return false;
        // Seconds times sample rate gives frames; at 44100 Hz with 4-byte frames, 200 s is
        // 35,280,000 bytes.
        long bytes = (long) (estimatedSeconds * fmt.getSampleRate())
                   * Math.max(1, fmt.getFrameSize());
        // With the 250 MiB default, anything over 200 MiB of estimated PCM is refused.
        if (bytes > capBytes * DECIDE_AT) return false;
        // Heap check: the track must take less than half of what is left.
        Runtime rt = Runtime.getRuntime();
        long inUse = rt.totalMemory() - rt.freeMemory();
        long available = rt.maxMemory() - inUse;
        return bytes < available / 2L;
    }

    /** The slab budget: -Dqup.deck.ramCapMB, else the default. */
    public static long capBytes() {
        try {
            String p = System.getProperty("qup.deck.ramCapMB");
            if (p != null && !p.trim().isEmpty()) {
                long mb = Long.parseLong(p.trim());
                // Values of zero or below are raised to 1 MiB, so the cap is never zero.
                return Math.max(1, mb) * 1024L * 1024L;
            }
        } catch (NumberFormatException e) { }
        return DEFAULT_CAP_BYTES;
    }

    /**
     * Wrap an opened decoder stream, start the fill on a daemon thread
     * and hand back the source.
     */
    public static PcmRamSource start(AudioInputStream in, int estimatedSeconds,
                                     long capBytes) {
        AudioFormat fmt = in.getFormat();
        // Unknown durations count as one second, so the table starts small and grows as the fill
        // proceeds.
        long estFrames = (long) (Math.max(1, estimatedSeconds) * fmt.getSampleRate());
        PcmRamSource s = new PcmRamSource(fmt, estFrames, capBytes, in);
        Thread t = new Thread(s::fill, "deck-pcm-fill");
        t.setDaemon(true);
        // Minimum priority keeps decoding from competing with playback threads.
        t.setPriority(Thread.MIN_PRIORITY);
        // Set before start() so release() can interrupt the filler from the very beginning.
        s.filler = t;
        t.start();
        return s;
    }

    /** Copy the decoder's PCM into the slabs until EOF, cancellation,
     *  the cap or an out-of-memory error. On overflow the decoder is
     *  left open so the rest can stream live. */
    private void fill() {
        long t0 = System.nanoTime();
        try {
            AudioInputStream in = src;
            while (!cancelled && in != null) {
                // The cap is only checked at frame boundaries, so a frame
                // already begun is always completed.
                boolean aligned = (filledBytes % frameSize) == 0;
                // Checked only at frame boundaries, so a partly read frame is always finished
                // before the cap can stop the fill.
                if (aligned && filledBytes + frameSize > capBytes) {
                    overflowed = true;                 // not even one frame fits
                    break;
                }
                int slabIndex = (int) (filledBytes / slabBytes);
                int within = (int) (filledBytes % slabBytes);
                byte[] slab = slabAt(slabIndex);
                if (slab == null) { overflowed = true; break; }
                // A read never crosses the end of the slab, so one slab holds each chunk and
                // summarise can feed it as a single region.
                int n = in.read(slab, within, slabBytes - within);
                // Zero or a negative count is taken as the end of the stream; the loop has no
                // other way to finish on its own.
                if (n <= 0) { complete = true; break; }   // EOF (or dead decoder)
                filledBytes += n;
                // Fold the fresh PCM into the pyramid on this sequential pass.
                summarise();
                // The frame mark is published and readers woken under the lock that awaitFrame
                // waits on, so no wakeup falls between its check and its wait.
                synchronized (this) {
                    filledFrames = filledBytes / frameSize;
                    notifyAll();
                }
            }
        } catch (java.io.IOException ex) {
            System.err.println("[PcmRam] fill stopped: " + ex);
            // After an I/O error, whatever was buffered counts as the whole track.
            complete = true;                           // what we have is all it gives
        } catch (OutOfMemoryError oom) {
            // The slabs held so far are kept; the rest streams live.
            System.err.println("[PcmRam] out of memory at "
                    + (filledFrames * frameSize / (1024L * 1024L)) + " MB — falling back to streaming");
            overflowed = true;
        } finally {
            PeakPyramid pp = this.pyramid;
            if (pp != null) pp.seal();                 // pending partials out
            synchronized (this) { notifyAll(); }       // unblock readers for good
            // On overflow the decoder stays open, because readLive continues reading from where
            // the fill stopped.
            if (complete || cancelled) closeSource();
            if (!cancelled) {
                double secs = (System.nanoTime() - t0) / 1_000_000_000.0;
                // This integer division throws if the sample rate is below 1.
                System.out.println("[PcmRam] " + (filledFrames / (long) format.getSampleRate())
                        + "s buffered (" + (filledFrames * frameSize / (1024L * 1024L))
                        + " MB) in " + Math.round(secs * 1000) + " ms"
                        + (overflowed ? " — CAPPED, rest streams" : ""));
            }
        }
    }

    /** Fold any fresh whole frames into the pyramid. Called from the
     *  filler only, after each read into a single slab. */
    private void summarise() {
        PeakPyramid pp = this.pyramid;
        if (pp == null) return;
        long whole = filledBytes / frameSize;
        // Returns when a read brought in only part of a frame; the remaining bytes are folded in
        // after a later read.
        if (whole <= pyramidFrames) return;
        long startByte = pyramidFrames * frameSize;
        int slabIndex = (int) (startByte / slabBytes);
        int within = (int) (startByte % slabBytes);
        byte[][] table = slabs;
        // Returns once release() has emptied the table.
        if (slabIndex >= table.length || table[slabIndex] == null) return;
        pp.feed(table[slabIndex], within, (int) (whole - pyramidFrames));
        pyramidFrames = whole;
    }

    /** The slab at {@code index}, growing the table if needed; null
     *  once the slab would lie past the cap. */
    private byte[] slabAt(int index) {
        byte[][] table = slabs;
        if (index >= table.length) {
            // Allows at most one slab beyond the cap; the fill's own cap check usually stops it
            // earlier.
            if ((long) (index + 1) * slabBytes > capBytes + slabBytes) return null;
            // Grows with four spare entries; readers still holding the old table keep their own
            // copy of it.
            byte[][] bigger = new byte[index + 4][];
            System.arraycopy(table, 0, bigger, 0, table.length);
            slabs = table = bigger;
        }
        if (table[index] == null) table[index] = new byte[slabBytes];
        return table[index];
    }

    /** Close the decoder. Skipped on overflow, where the rest of the
     *  stream is still read live from it. */
    private void closeSource() {
        AudioInputStream in = src;
        // Once overflowed, the decoder belongs to the live tail and is left open here.
        if (in != null && !overflowed) {
            src = null;
            try { in.close(); } catch (IOException ignore) { }
        }
    }

    /** Stop the fill, close the decoder and drop the buffered PCM. */
    public void release() {
        cancelled = true;
        Thread t = filler;
        if (t != null) t.interrupt();
        synchronized (this) { notifyAll(); }       // unblock readers
        AudioInputStream in = src;
        src = null;
        if (in != null) {
            try { in.close(); } catch (IOException ignore) { }
        }
        // A fresh empty table makes every later read and sampleAt call find no slab.
        slabs = new byte[0][];                     // let the slabs be collected
        pyramid = null;
    }

    /** Live during the fill, sealed after; null for non-16-bit audio
     *  and after {@link #release}. */
    public PeakPyramid pyramid() { return pyramid; }

    /** The decoded format the slabs hold — what the reader delivers. */
    public AudioFormat format() { return format; }

    /** Frames readable right now (published mark). */
    public long filledFrames() { return filledFrames; }

    /** True once the fill reached EOF or the decoder failed. */
    public boolean isComplete() { return complete; }

    /** True if the fill stopped early (cap or out of memory): the tail
     *  streams live from the source. */
    public boolean isOverflowed() { return overflowed; }

    public long bufferedBytes() { return filledFrames * frameSize; }

    /** The track's exact frame count, known only once the fill
     *  completed; -1 before. */
    public long exactFrames() { return complete ? filledFrames : -1; }

    private synchronized boolean awaitFrame(long frame, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Also returns on completion, overflow or release, so a reader never waits on a fill that
        // has already stopped.
        while (filledFrames <= frame && !complete && !overflowed && !cancelled) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            // Restores the interrupt flag and reports no frame, so the read ends instead of
            // waiting further.
            try { wait(left); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // True only if the frame was actually filled, not merely because the wait ended.
        return filledFrames > frame;
    }

    /** Frames a seek can land on right now. */
    public long seekableFrames() { return filledFrames; }

    public boolean isFrameAddressable() { return sixteen; }

    /** Channel count of the decoded frames. */
    public int channels() { return channels; }

    /** One 16-bit sample of channel {@code ch} at {@code frame}; 0
     *  outside the filled range or for non-16-bit audio. */
    public short sampleAt(long frame, int ch) {
        if (!sixteen || frame < 0 || frame >= filledFrames) return 0;
        byte[][] table = slabs;
        int slab = (int) (frame / framesPerSlab);
        if (slab < 0 || slab >= table.length) return 0;
        byte[] data = table[slab];
        if (data == null) return 0;
        // Offset is the frame's slot in its slab plus two bytes per channel; ch is wrapped so that
        // an out-of-range channel still reads in bounds.
        int i = (int) (frame % framesPerSlab) * frameSize + (ch % channels) * 2;
        if (i < 0 || i + 1 >= data.length) return 0;
        // Joins two bytes into a signed sample; the low byte is masked so its sign bit does not
        // spread into the high byte.
        return bigEnd ? (short) ((data[i] << 8) | (data[i + 1] & 0xff))
                      : (short) ((data[i + 1] << 8) | (data[i] & 0xff));
    }

    /**
     * A read head over the shared slabs, with an optional A-to-B loop.
     * Reads past the filled front wait for the fill; after an overflow
     * they stream live from the decoder. Reads past the loop's out
     * point wrap to its in point.
     */
    public final class Reader extends InputStream {
        private long pos = 0;

        public long positionFrames() { return pos; }
        private long loopInFrames = -1, loopOutFrames = -1;
        private boolean loopActive = false;
        private boolean loopSlip = false;
        // The content position a slip loop tracks while playback wraps.
        private long shadowPos = -1;

        /**
         * Loop reads over [inFrames, outFrames), which must lie inside
         * the filled range; a head outside it jumps to {@code inFrames}.
         * With {@code slip}, a shadow position keeps advancing with the
         * content so {@link #clearLoop} can resume there. Returns false
         * for an invalid range.
         */
        public synchronized boolean setLoop(long inFrames, long outFrames,
                                            boolean slip) {
            if (inFrames < 0 || outFrames <= inFrames
                    || outFrames > filledFrames) return false;
            loopInFrames = inFrames;
            loopOutFrames = outFrames;
            loopActive = true;
            loopSlip = slip;
            // The shadow starts at the current head, so clearing the loop resumes where the
            // content would have reached.
            shadowPos = pos;
            if (pos < loopInFrames || pos >= loopOutFrames) pos = loopInFrames;
            return true;
        }

        /** Drop the loop. {@code resumeAtShadow} lands a slip loop's
         *  playback at its shadow position. */
        public synchronized void clearLoop(boolean resumeAtShadow) {
            if (!loopActive) return;
            if (resumeAtShadow && loopSlip && shadowPos >= 0)
                pos = Math.min(shadowPos, filledFrames);
            loopActive = false; loopSlip = false;
            loopInFrames = -1; loopOutFrames = -1; shadowPos = -1;
        }

        public synchronized boolean isLoopActive() { return loopActive; }
        public synchronized long loopInFrames() { return loopInFrames; }
        public synchronized long loopOutFrames() { return loopOutFrames; }
        public synchronized long shadowPositionFrames() { return shadowPos; }

        /** Move the head and return the new position. A jump past the
         *  fill waits up to 250 ms for it, then stops at the filled
         *  front. Synchronized against {@link #read} on the same head. */
        public synchronized long seekFrames(long frame) {
            long f = Math.max(0, frame);
            long avail = filledFrames;
            if (f > avail && !complete) {
                awaitFrame(f, 250);                    // wait briefly for the fill
                avail = filledFrames;
            }
            if (f > avail) f = avail;                  // stop at the fill
            pos = f;
            return pos;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len <= 0) return 0;
            // The wrap happens at read time, so a seek past the out point still plays from the in
            // point.
            if (loopActive && pos >= loopOutFrames) {
                pos = loopInFrames;                    // the wrap, at the read
            }
            // Frames buffered ahead of the head; an overflowed deck's tail
            // streams live from the decoder (readLive).
            long avail = filledFrames - pos;
            if (loopActive) avail = Math.min(avail, loopOutFrames - pos);
            if (avail <= 0) {
                if (complete) return -1;
                if (overflowed) return readLive(b, off, len);
                // Waits up to 10 s; a timeout is reported as end of stream.
                if (!awaitFrame(pos, 10_000)) return -1; // timed out, failed or released
                avail = filledFrames - pos;
                if (loopActive) avail = Math.min(avail, loopOutFrames - pos);
                if (avail <= 0) return -1;
            }
            // Only whole frames are copied; a len smaller than one frame returns 0.
            int wantFrames = Math.min(len / frameSize,
                    (int) Math.min(avail, Integer.MAX_VALUE));
            if (wantFrames <= 0) return 0;
            // Copy from one slab only; a missing slab ends the stream.
            int slab = (int) (pos / framesPerSlab);
            int within = (int) (pos % framesPerSlab);
            int inThis = (int) Math.min(wantFrames, framesPerSlab - within);
            // Reads the slabs field directly, so a release between checks shows up as a missing
            // slab and ends the stream.
            byte[] data = slab < slabs.length ? slabs[slab] : null;
            if (data == null) return -1;
            System.arraycopy(data, within * frameSize, b, off,
                    inThis * frameSize);
            pos += inThis;
            // A slip loop's shadow moves with the content, ignoring the wrap.
            if (loopActive && loopSlip) shadowPos += inThis;
            return inThis * frameSize;
        }

        /** The overflow tail: whole frames read straight from the
         *  decoder, which continues where the buffered PCM ends. */
        private int readLive(byte[] b, int off, int len) throws IOException {
            synchronized (liveLock) {
                AudioInputStream in = src;
                if (in == null) return -1;
                // The decoder only moves forward, so only a head standing at its position can read.
                long livePos = filledFrames + liveBytes / frameSize;
                if (pos != livePos) return -1;
                // The length is trimmed to whole frames so pos stays on frame boundaries, although the
                // decoder may still return fewer bytes.
                int n = in.read(b, off, len - (len % frameSize));
                if (n > 0) {
                    liveBytes += n;
                    pos = filledFrames + liveBytes / frameSize;
                }
                return n;
            }
        }

        // Bytes buffered ahead of the head.
        @Override
        public int available() {
            long a = filledFrames - pos;
            return (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0, a) * frameSize);
        }

        /** Heads own no resources — {@link PcmRamSource#release}
         *  stays the one way to let a whole source go. */
        @Override
        public void close() { }
    }

    /** A fresh head on the shared slabs, at frame 0. */
    public Reader reader() { return new Reader(); }

    public AudioInputStream wrap(Reader r) {
        // -1 is AudioSystem.NOT_SPECIFIED: the length is left open because the frame count is not
        // known until the fill completes.
        return new AudioInputStream(r, format, -1);
    }
}

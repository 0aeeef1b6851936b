package FensaLix;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * A min/max-peak pyramid over a track's decoded 16-bit PCM: level 0
 * summarises 256 frames per bucket, each higher level two buckets
 * of the one below. A render picks the level matching its zoom,
 * whatever the track length, and the pyramid is filled as the
 * buffer decodes, so the waveform is available while the rest of
 * the file is still being decoded.
 *
 * {@link #capacityBytes()} vs {@link #usedBytes()} is the
 * waveform's share of memory.
 */
public final class PeakPyramid {

    public static final int BASE_FRAMES = 256;

    private final int channels;
    private final int frameSize;
    private final boolean bigEndian;
    private final float sampleRate;

    private final int levels;
    private final short[][] mins, maxs;
    private final int[] filled;             // flushed buckets per level

    // feed() state:
    private short curMin = Short.MAX_VALUE, curMax = Short.MIN_VALUE;
    private int curFrames = 0;
    private boolean overrun = false;
    private final short[] pendMin, pendMax;
    private final int[] pendCount;

    private volatile long fedFrames = 0;
    private volatile int[] sealedCounts = null;   // non-null after seal()

    private PeakPyramid(AudioFormat fmt, long maxFrames) {
        this.channels = Math.max(1, fmt.getChannels());
        // At least 2 bytes, so feed always advances by at least one 16-bit sample.
        this.frameSize = Math.max(2, fmt.getFrameSize());
        this.bigEndian = fmt.isBigEndian();
        // Falls back to 44100 when the format reports no rate.
        this.sampleRate = fmt.getSampleRate() > 0 ? fmt.getSampleRate() : 44100f;
        // Levels until the top holds at most one bucket; tables sized
        // for maxFrames.
        long baseBuckets = maxFrames / BASE_FRAMES + 2;
        int lv = 1;
        while ((baseBuckets >> lv) > 1) lv++;
        this.levels = lv + 1;
        this.mins = new short[levels][];
        this.maxs = new short[levels][];
        for (int l = 0; l < levels; l++) {
            // Each level's table gets two spare slots for partial buckets flushed by seal().
            int n = (int) Math.max(2, (baseBuckets >> l) + 2);
            mins[l] = new short[n];
            maxs[l] = new short[n];
        }
        this.filled = new int[levels];
        this.pendMin = new short[levels];
        this.pendMax = new short[levels];
        this.pendCount = new int[levels];
        for (int l = 0; l < levels; l++) {
            pendMin[l] = Short.MAX_VALUE;
            pendMax[l] = Short.MIN_VALUE;
        }
    }

    /** A pyramid for this buffer's format, or null without a format or
     *  frames, or for non-16-bit audio (logged). */
    static PeakPyramid forFormat(AudioFormat fmt, long maxFrames) {
        if (fmt == null || maxFrames <= 0) return null;
        if (fmt.getSampleSizeInBits() != 16) {
            System.err.println("[Pyramid] no waveform: "
                    + fmt.getSampleSizeInBits() + "-bit audio, expected 16");
            return null;
        }
        return new PeakPyramid(fmt, maxFrames);
    }

    /** Fold a freshly filled slab region in — frames
     *  {@code [off, off+frames*frameSize)} of {@code data}, all of
     *  it final (the filler only calls this behind its write
     *  front). Completed base buckets flush and feed the levels
     *  above as they complete. */
    void feed(byte[] data, int off, int frames) {
        int p = off;
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                // Reads each channel's 16-bit sample; all channels fold into one min/max, so the
                // waveform is a mono envelope.
                int i = p + c * 2;
                short s = bigEndian
                        ? (short) ((data[i] << 8) | (data[i + 1] & 0xff))
                        : (short) ((data[i + 1] << 8) | (data[i] & 0xff));
                if (s < curMin) curMin = s;
                if (s > curMax) curMax = s;
            }
            p += frameSize;
            // Every 256 frames close one level-0 bucket; a partial bucket stays pending until
            // seal().
            if (++curFrames == BASE_FRAMES) {
                emit(0, curMin, curMax);
                curMin = Short.MAX_VALUE;
                curMax = Short.MIN_VALUE;
                curFrames = 0;
            }
        }
        // Volatile, so a UI thread's bucketCount sees progress without locking.
        fedFrames += frames;
    }

    private void emit(int level, short mn, short mx) {
        int idx = filled[level];
        // Drops buckets past the table and logs once; this can happen when the track outlasts the
        // maxFrames estimate.
        if (idx >= mins[level].length) {
            if (!overrun) {
                overrun = true;
                System.err.println("[Pyramid] level " + level + " table full at "
                        + idx + " buckets — waveform truncated");
            }
            return;
        }
        mins[level][idx] = mn;
        maxs[level][idx] = mx;
        filled[level] = idx + 1;
        int up = level + 1;
        if (up >= levels) return;
        if (mn < pendMin[up]) pendMin[up] = mn;
        if (mx > pendMax[up]) pendMax[up] = mx;
        // Two completed buckets make one bucket on the next level, which recurses upward.
        if (++pendCount[up] == 2) {
            emit(up, pendMin[up], pendMax[up]);
            pendMin[up] = Short.MAX_VALUE;
            pendMax[up] = Short.MIN_VALUE;
            pendCount[up] = 0;
        }
    }

    /** Flush pending partials; the bucket counts are fixed after
     *  this. Idempotent. */
    void seal() {
        if (sealedCounts != null) return;
        if (curFrames > 0) {
            // The trailing partial bucket is flushed, so the end of the track still shows.
            emit(0, curMin, curMax);
            curFrames = 0;
        }
        for (int l = 1; l < levels; l++) {
            if (pendCount[l] > 0) {
                emit(l, pendMin[l], pendMax[l]);
                pendMin[l] = Short.MAX_VALUE;
                pendMax[l] = Short.MIN_VALUE;
                pendCount[l] = 0;
            }
        }
        int[] counts = new int[levels];
        System.arraycopy(filled, 0, counts, 0, levels);
        // Published last, so a reader that sees the sealed counts also sees the final buckets.
        sealedCounts = counts;
    }

    public int levels() { return levels; }

    /** Frames summarised so far (the building pass's progress). */
    public long coveredFrames() { return fedFrames; }

    public boolean isSealed() { return sealedCounts != null; }

    public float sampleRate() { return sampleRate; }

    /** Frames one bucket at {@code level} summarises. */
    public static int bucketFrames(int level) { return BASE_FRAMES << level; }

    /** Bytes the tables occupy (allocation). */
    public long capacityBytes() {
        long n = 0;
        for (int l = 0; l < levels; l++) n += (long) mins[l].length * 4;
        return n;
    }

    /** Bytes holding summarised waveform right now. */
    public long usedBytes() {
        long n = 0;
        for (int l = 0; l < levels; l++) n += (long) bucketCount(l) * 4;
        return n;
    }

    /** Summarised buckets at {@code level} — the flushed count once
     *  sealed, otherwise the whole buckets covered by the frames fed
     *  so far. */
    public int bucketCount(int level) {
        if (level < 0 || level >= levels) return 0;
        int[] sc = sealedCounts;
        if (sc != null) return sc[level];
        // While the fill runs, only whole buckets are counted, so a pending partial bucket is
        // never read.
        long n = fedFrames / bucketFrames(level);
        return (int) Math.min(n, mins[level].length);
    }

    public short min(int level, int bucket) { return mins[level][bucket]; }
    public short max(int level, int bucket) { return maxs[level][bucket]; }

    /** The coarsest level whose bucket still fits within one column. */
    public int levelFor(double framesPerColumn) {
        int l = 0;
        while (l + 1 < levels && bucketFrames(l + 1) <= framesPerColumn) l++;
        return l;
    }

    /**
     * Fill {@code columns} peak pairs covering display range
     * [fromFrame, toFrame). Returns how many leading columns found
     * summarised data; the rest stay zeroed, so no stale bars.
     */
    public int peaks(long fromFrame, long toFrame, int columns,
                     short[] outMin, short[] outMax) {
        if (columns <= 0 || outMin == null || outMax == null
                || outMin.length < columns || outMax.length < columns) return 0;
        Arrays.fill(outMin, 0, columns, (short) 0);
        Arrays.fill(outMax, 0, columns, (short) 0);
        long from = Math.max(0, fromFrame);
        // The range is at least one frame wide, so framesPerColumn is never zero.
        long to = Math.max(from + 1, toFrame);
        double framesPerColumn = (double) (to - from) / columns;
        int level = levelFor(framesPerColumn);
        int bf = bucketFrames(level);
        int have = bucketCount(level);
        if (have <= 0) return 0;
        short[] lmin = mins[level], lmax = maxs[level];
        int filledCols = 0;
        for (int c = 0; c < columns; c++) {
            long cs = from + (long) (c * framesPerColumn);
            long ce = from + (long) ((c + 1) * framesPerColumn);
            int b0 = (int) (cs / bf);
            // ce - 1 keeps a column that ends exactly on a bucket edge from taking the next
            // bucket.
            int b1 = (int) (Math.max(cs, ce - 1) / bf);
            // Columns beyond the summarised data stay zero, and the returned count stops there.
            if (b0 >= have) break;       // past the summarised edge: stop
            b1 = b1 >= have ? have - 1 : b1;
            short mn = Short.MAX_VALUE, mx = Short.MIN_VALUE;
            for (int b = b0; b <= b1; b++) {
                if (lmin[b] < mn) mn = lmin[b];
                if (lmax[b] > mx) mx = lmax[b];
            }
            outMin[c] = mn;
            outMax[c] = mx;
            filledCols = c + 1;
        }
        return filledCols;
    }
}

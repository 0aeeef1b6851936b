package FensaLix;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Self-test for the frame-exact loop wrap + slip semantics in
 * {@link PcmRamSource}.
 *
 * <p>Checks:
 * <ol>
 * <li>{@link #frameExactWrapAtVariousChunkSizes} — a loop that wraps a
 *     frame boundary returns exactly the frames it should, with no
 *     skip or duplicate across the boundary, for read chunks from
 *     4 bytes (one frame at a time) up to 20000 bytes; the loop-out's
 *     neighbors do not leak into the loop body.</li>
 * <li>{@link #subBufferLoopSmallerThanOneDspChunk} — a loop too short
 *     to fill even one read chunk still delivers a coherent
 *     gap-free stream.</li>
 * <li>{@link #slipLoopShadowArithmetic} — while a slip loop is engaged,
 *     the shadow position keeps advancing with the frames actually
 *     delivered (loop not clamping the shadow), even past out; on
 *     release the head resumes from the shadow's final position, not
 *     the head's clamped one.</li>
 * <li>{@link #stickyLoopExitPosition} — a sticky loop exits from
 *     wherever the clamped head currently sits when cleared.</li>
 * <li>{@link #invalidRangesRejected} — empty/negative ranges and
 *     out-of-filled-bounds ranges are rejected without arming.</li>
 * </ol>
 */
public final class LoopSelfTest {

    private static final float SR = 44_100f;
    private static final int SECONDS = 10;

    private LoopSelfTest() {}

    /**
     * These counters are static, so the checks must run once per JVM, in sequence, for the totals
     * to be meaningful.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        System.out.println("== LoopSelfTest ==");
        frameExactWrapAtVariousChunkSizes();
        subBufferLoopSmallerThanOneDspChunk();
        slipLoopShadowArithmetic();
        stickyLoopExitPosition();
        invalidRangesRejected();

        System.out.println();
        System.out.println(failed == 0
            ? "ALL PASSED (" + passed + " checks)"
            : (failed + " FAILED of " + (passed + failed)));
        // The non-zero exit code lets a build script detect failure.
        if (failed != 0) System.exit(1);
    }

    /** Frame i's L channel carries low16(i); R carries the same there.
     *  So reading recovers exactly which frame index(es) a read
     *  returned, without needing to decode the whole filled region. */
    private static short frameTagAt(byte[] buf, int frameIdx) {
        // Index 0 holds the L channel; R carries the same tag, so reading L alone identifies the
        // frame.
        int off = frameIdx * 4;   // S16_LE, channels=2 -> 4 bytes/frame
        return (short) ((buf[off + 1] << 8) | (buf[off] & 0xff));
    }

    private static void frameExactWrapAtVariousChunkSizes() throws Exception {
        // Each loop is 4410 frames long, so the 20000 frames read cover about 4.5 wraps.
        long in = 4_410, out = 8_820;   // well inside filled, several wraps over the first 20K read below
        // A 148-byte chunk is 37 frames, so wraps fall at uneven positions within a read.
        int[] chunkBytes = { 4, 8, 148, 4096, 8192, 20000 };
        for (int chunkIdx = 0; chunkIdx < chunkBytes.length; chunkIdx++) {
            int cb = chunkBytes[chunkIdx];
            PcmRamSource.Reader r = tagged().reader();
            r.seekFrames(in);
            yes("setLoop(" + in + "," + out + ") accepted", r.setLoop(in, out, false));

            long expectedNext = in;
            boolean crossed = false;
            byte[] buf = new byte[cb];
            int totalRead = 0;
            int framesToCheck = 20_000;
            while (totalRead < framesToCheck) {
                int got = r.read(buf, 0, buf.length);
                if (got <= 0) break;
                int frames = got / 4;
                for (int i = 0; i < frames; i++) {
                    // Tags are low 16 bits only, so they repeat every 65536 frames; the loop
                    // ranges stay below that.
                    long v = (frameTagAt(buf, i)) & 0xFFFFL;
                    long wantLow = expectedNext & 0xFFFFL;
                    if (v != wantLow) crossed = true;
                    expectedNext++;
                    // This mirrors the wrap rule under test: the out point is exclusive and
                    // playback jumps back to the in point.
                    if (expectedNext >= out) expectedNext = in;
                }
                totalRead += frames;
            }
            yes("chunk=" + cb + "B: " + totalRead + " frames read, sequence never left ["
                    + in + "," + out + ") or skipped/duplicated a frame", !crossed);
        }
    }

    private static void subBufferLoopSmallerThanOneDspChunk() throws Exception {
        long in = 1_000, out = 1_512;   // 512-frame loop -- smaller than one 8192B (2048-frame) read chunk below
        PcmRamSource.Reader r = tagged().reader();
        r.seekFrames(in);
        r.setLoop(in, out, false);

        long expectedNext = in;
        boolean ok = true;
        int totalRead = 0;
        byte[] buf = new byte[8192];
        // 10000 frames over a 512-frame loop is about 19.5 wraps, and several of them land inside
        // one 2048-frame read.
        while (totalRead < 10_000) {
            int got = r.read(buf, 0, buf.length);
            if (got <= 0) break;
            int frames = got / 4;
            for (int i = 0; i < frames; i++) {
                if ((frameTagAt(buf, i) & 0xFFFF) != (expectedNext & 0xFFFFL)) ok = false;
                expectedNext++;
                if (expectedNext >= out) expectedNext = in;
            }
            totalRead += frames;
        }
        yes("a 512-frame loop, read in 8192-byte (2048-frame) chunks, never skips or duplicates a frame across ~20 wraps ("
                + totalRead + " frames)", ok);
    }

    private static void slipLoopShadowArithmetic() throws Exception {
        long in = 2_000, out = 2_400;   // 400-frame loop, well inside filled
        PcmRamSource.Reader r = tagged().reader();
        r.seekFrames(in);
        yes("slip loop engages", r.setLoop(in, out, true));
        yes("isLoopActive true while engaged", r.isLoopActive());

        // Pull 3000 frames -- 7.5x the loop length, so the SHADOW must
        // advance 3000 frames unclamped even though the LOOPED head only
        // ever sat inside [in,out).
        long totalDelivered = 0;
        byte[] buf = new byte[4096];
        while (totalDelivered < 3_000) {
            int got = r.read(buf, 0, buf.length);
            if (got <= 0) break;
            totalDelivered += got / 4;
        }
        // The shadow starts at the engage point (the seek above) and counts every delivered frame,
        // even though reads may overshoot 3000.
        long expectedShadow = in + totalDelivered;
        near("shadow position is engage-position + frames delivered, unclamped",
                r.shadowPositionFrames(), expectedShadow, 0);

        r.clearLoop(true);   // slip release
        yes("loop no longer active after clearLoop", !r.isLoopActive());
        // The clamped HEAD sits inside [in,out); the shadow is far later.
        // A slip release must resume FROM THE SHADOW, not the clamped head.
        near("...and the head resumed at the shadow, not the loop's clamped position",
                r.positionFrames(), Math.min(expectedShadow, 441_000), 0);
    }

    private static void stickyLoopExitPosition() throws Exception {
        long in = 5_000, out = 5_300;
        PcmRamSource.Reader r = tagged().reader();
        r.seekFrames(in);
        r.setLoop(in, out, false);

        // Read about 310 frames while the loop wraps, tracking where the
        // head should land; clearing a sticky loop should leave it there.
        long simPos = in;
        byte[] buf = new byte[64];   // small buffer, many reads
        long target = 310;
        long delivered = 0;
        while (delivered < target) {
            int got = r.read(buf, 0, buf.length);
            if (got <= 0) break;
            int frames = got / 4;
            // manually track the wrap
            if (simPos >= out) simPos = in;
            simPos += frames;
            delivered += frames;
        }
        // If the landing sat on in or out, a release that snaps to a boundary would also pass, and
        // this case would prove nothing.
        yes("the simulated landing is strictly inside the loop, not on its boundary -- otherwise this case tested nothing new",
                simPos > in && simPos < out);

        r.clearLoop(false);
        yes("loop no longer active after clearLoop", !r.isLoopActive());
        near("a sticky loop's release position is wherever the clamped head currently sits, not a shadow",
                r.positionFrames(), simPos, 0);
    }

    private static void invalidRangesRejected() throws Exception {
        PcmRamSource.Reader r = tagged().reader();
        yes("negative in-point rejected", !r.setLoop(-1, 100, false));
        yes("out <= in rejected", !r.setLoop(500, 500, false));
        yes("out <= in (reversed) rejected", !r.setLoop(500, 100, false));
        // 442000 frames is past the 441000 frames filled.
        yes("out past filledFrames rejected",
                !r.setLoop(0, 442_000L, false));
        yes("none of the above left a loop active", !r.isLoopActive());
    }

    /** Builds a source of SECONDS of stereo S16_LE PCM tagged with each
     *  frame's index and waits (bounded) until it is filled. */
    private static PcmRamSource tagged() throws Exception {
        AudioFormat fmt = new AudioFormat(SR, 16, 2, true, false);
        // 10 s × 44100 Hz = 441000 frames, or 1764000 bytes.
        int frames = (int) (SR * SECONDS);
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Casting to short keeps only the low 16 bits of the index, which is the tag
            // frameTagAt reads back.
            short v = (short) i;
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2]     = (byte) (v & 0xff);
                pcm[i * 4 + c * 2 + 1] = (byte) ((v >> 8) & 0xff);
            }
        }
        AudioInputStream in =
                new AudioInputStream(new ByteArrayInputStream(pcm), fmt, frames);
        PcmRamSource s = PcmRamSource.start(in, 10, 256L * 1024 * 1024);
        long deadline = System.currentTimeMillis() + 15_000;
        while (s.filledFrames() < frames - 2 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        return s;
    }

    private static void near(String what, long got, long want, long tol) {
        boolean ok = Math.abs(got - want) <= tol;
        report(ok, what + ": " + got + " (want " + want + " +/- " + tol + ")");
    }

    private static void yes(String what, boolean ok) { report(ok, what); }

    private static void report(boolean ok, String msg) {
        if (ok) { passed++; System.out.println("  PASS  " + msg); }
        else    { failed++; System.out.println("  FAIL  " + msg); }
    }
}

package FensaLix;

import DrabeRel.Media.FFmpegAudioSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stage one's tests: whole-track RAM-backed decoding.
 *
 * <p>Three things are proved, and each one can break in a way the others miss:</p>
 * <ul>
 *   <li><b>Fidelity</b> — the buffered bytes are bit-for-bit what a fresh decode
 *       of the file produces. Not "close", not "the right length": the same.</li>
 *   <li><b>Exact seek</b> — {@code seek(frame)} lands on {@code frame}, because
 *       every later stage puts scratch, jog and cue on top of it and cannot undo
 *       an approximation.</li>
 *   <li><b>The over-cap fallback actually plays the whole track.</b> It only runs
 *       on a track longer than the cap, so it is forced to run here.</li>
 * </ul>
 *
 * <p>Decode throughput is measured too, rather than assumed.</p>
 *
 * <p>Input is given via {@code -Dqup.ram.tracks=a.mp3;b.mp3},
 * defaulting to every MP3 under {@code data/deck/A} and {@code data/deck/B}.</p>
 */
public final class RamSourceTest {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        System.out.println("=== RamSourceTest ===");

        List<File> tracks = tracks();
        if (tracks.isEmpty()) {
            System.err.println("FAIL: no tracks to measure. Pass -Dqup.ram.tracks=<path>[;<path>]");
            System.exit(1);
        }

        measureDecodeThroughput(tracks);

        // The remaining tests need one reference decode to compare against.
        File track = tracks.get(0);
        byte[] reference;
        try {
            reference = decodeAll(track);
        } catch (Throwable t) {
            System.err.println("FAIL: reference decode of " + track + ": " + t);
            System.exit(1);
            // Not reached after exit; it lets the compiler treat reference as assigned afterwards.
            return;
        }
        System.out.println();
        System.out.println("-- reference: " + track.getName() + " = " + reference.length + " decoded bytes --");

        bufferMatchesTheDecode(track, reference);
        seekIsExact(track, reference);
        overCapStillPlaysWhole(track, reference);
        wouldFitRefusals();
        playerLevelSeek(track);

        // Stage two. Sections above this line proved the BUFFER; these prove the
        // PYRAMID, which is built from it — so a wrong waveform is never blamed
        // on the decode, and a right one is never credited to it.
        pyramidIsExactOnAFixture();
        pyramidHandlesMonoAndBigEndian();
        pyramidMatchesTheRealTrack(track, reference);
        pyramidRendersEveryZoomInOneWalk(track, reference);
        pyramidGrowsWithoutRewritingWhatIsDone();

        System.out.println();
        System.out.println("passed=" + passed + " failed=" + failed);
        // The exit status is nonzero whenever any check failed.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ------------------------------------------------------------ buffer fidelity

    private static void bufferMatchesTheDecode(File f, byte[] reference) {
        System.out.println();
        System.out.println("-- buffer fidelity --");
        try {
            PcmRamSource s = fillWhole(f, PcmRamSource.capBytes());
            if (s == null) { fail("source did not fill"); return; }
            check(s.isComplete(), "the fill reports complete");
            check(!s.isOverflowed(), "a normal track does not hit the cap");
            check(s.bufferedBytes() == reference.length,
                    "buffered " + s.bufferedBytes() + " bytes = decoded " + reference.length);

            byte[] out = readAll(s.reader());
            // A negative result means equal length and equal content; a shorter or longer output
            // reports the shorter length as the divergence.
            int diff = firstDifference(out, reference);
            check(diff < 0, diff < 0
                    ? "every one of " + out.length + " bytes matches the decode"
                    : "bytes diverge at offset " + diff + " (frame " + (diff / 4) + ")");
            s.release();
        } catch (Throwable t) {
            fail("buffer fidelity: " + t);
        }
    }

    // ------------------------------------------------------------ exact seek

    private static void seekIsExact(File f, byte[] reference) {
        System.out.println();
        System.out.println("-- seek lands exactly --");
        try {
            PcmRamSource s = fillWhole(f, PcmRamSource.capBytes());
            if (s == null) { fail("source did not fill"); return; }
            int frameSize = s.format().getFrameSize();
            long totalFrames = reference.length / frameSize;

            // Not multiples of 1024 on purpose: a seek that rounds to a block
            // lands elsewhere and fails.
            long[] targets = { (long) (10.0F * s.format().getSampleRate()), 256 * 1024 + 1,
                               (long) (2.5 * s.format().getSampleRate()), Math.max(0L, totalFrames - 5000) };

            PcmRamSource.Reader r = s.reader();
            for (long target : targets) {
                // Targets past the end of a short track are skipped rather than counted as
                // failures.
                if (target >= totalFrames) continue;
                long landed = r.seekFrames(target);
                boolean exact = (landed == target);

                // Rounded down to whole frames, so a read never ends inside a frame; with 4-byte
                // frames it stays 4,096 bytes.
                byte[] got = new byte[4096 - (4096 % frameSize)];
                int n = r.read(got, 0, got.length);
                // Byte offset of the target; cast to int, so it holds only while the track is
                // under 2 GiB of PCM.
                int at = (int) (target * frameSize);
                boolean same = n > 0 && regionMatches(got, n, reference, at);

                check(exact && same, "frame " + target
                        + " (" + String.format("%.2f", target / s.format().getSampleRate()) + "s): "
                        + "landed=" + landed + " and the next " + n + " bytes are the decode's");
            }

            // And a seek past the end clamps rather than throwing or overrunning.
            long past = r.seekFrames(totalFrames + 1_000_000L);
            // Only requires the result not to pass the end; whether it lands exactly on
            // totalFrames is not checked.
            check(past <= totalFrames, "a seek past the end clamps to " + past + " rather than running off the buffer");
            s.release();
        } catch (Throwable t) {
            fail("seek exactness: " + t);
        }
    }

    // ------------------------------------------------------------ the fallback

    private static void overCapStillPlaysWhole(File f, byte[] reference) {
        System.out.println();
        System.out.println("-- over the cap: buffered head, streamed tail --");
        try {
            // 2 MiB, 2,097,152 bytes, is about 11.9 s of 44.1 kHz 16-bit stereo, so any ordinary
            // track overflows it.
            long tinyCap = 2L << 20;
            PcmRamSource s = fillWhole(f, tinyCap);
            if (s == null) { fail("source did not fill"); return; }
            check(s.isOverflowed(), "the cap was reached and reported");
            // The cap bounds the buffer; the tail beyond it is expected to come from the decoder,
            // not from memory.
            check(s.bufferedBytes() <= tinyCap, "buffered " + s.bufferedBytes() + " bytes stayed inside the " + tinyCap + " cap");

            // The audible contract: the WHOLE track still comes out, the head
            // from memory and the tail from the live decoder. A fallback that
            // stops at the cap has removed the memory ceiling only by deleting
            // the end of every long track.
            byte[] out = readAll(s.reader());
            check(out.length == reference.length,
                    "the whole track still came out: " + out.length + " of " + reference.length + " bytes");
            int diff = firstDifference(out, reference);
            check(diff < 0, diff < 0
                    ? "buffered head and streamed tail join with no seam"
                    : "diverges at offset " + diff + " (cap was at " + s.bufferedBytes() + ")");

            // Stage two. The pyramid of an over-cap track must cover only the
            // buffered head, and must have sealed when the buffer overflowed.
            PeakPyramid p = s.pyramid();
            if (p == null) { fail("over-cap track built no pyramid at all"); return; }
            AudioFormat fmt = s.format();
            long trackFrames = reference.length / fmt.getFrameSize();

            check(p.isSealed(), "its pyramid seals at the cap rather than staying open forever");
            check(p.coveredFrames() > 0 && p.coveredFrames() < trackFrames,
                    "and it summarises only the buffered head: " + p.coveredFrames() + " of " + trackFrames + " frames");
            // Allows one frame of slack for a buffer cut that does not land on a frame boundary.
            check(Math.abs(p.coveredFrames() - (s.bufferedBytes() / fmt.getFrameSize())) <= 1,
                    "the waveform ends exactly where the buffer does");

            // Stage three must be DEFINED against this: draw nothing past the
            // content, not a flat line implying silence out to the track's end.
            short[] mn = new short[600], mx = new short[600];
            int cols = p.peaks(0L, trackFrames, 600, mn, mx);
            // Fewer than 600 columns, but at least one, is what marks the waveform as ending at
            // the buffered head.
            check(cols > 0 && cols < 600,
                    "asked for the whole track it returns " + cols + "/600 columns"
                    + " — stage 3 must draw a waveform SHORTER than the deck it belongs to");
            s.release();
        } catch (Throwable t) {
            fail("over-cap: " + t);
        }
    }

    // ------------------------------------------------------------ the predicate

    private static void wouldFitRefusals() {
        System.out.println();
        System.out.println("-- what is refused before a byte is allocated --");
        AudioFormat cd = new AudioFormat(44100, 16, 2, true, false);
        long cap = 250L << 20;

        // At 176,400 bytes per second, 270 s is 47,628,000 bytes, about a fifth of the 250 MiB
        // cap.
        check(PcmRamSource.wouldFit(cd, 270, cap), "a 4:30 track fits (47.6 MB)");
        // A length of zero means unknown and is refused, because such a stream could fill the
        // heap.
        check(!PcmRamSource.wouldFit(cd, 0, cap), "an UNKNOWN length is refused — that is the internet-radio shape, and it would run until the heap is gone");
        // 7,200 s is 1,270,080,000 bytes, about five times the cap.
        check(!PcmRamSource.wouldFit(cd, 7200, cap), "a two-hour continuous mix is refused (~1.3 GB)");
        // 1,500 s is 264,600,000 bytes, just over the 262,144,000-byte cap itself.
        check(!PcmRamSource.wouldFit(cd, 1500, cap), "25 minutes is refused: over 80% of the cap, so a VBR estimate that is a fifth short still could not overrun it");
        check(!PcmRamSource.wouldFit(null, 270, cap), "no format at all is refused");
    }

    // ------------------------------------------------------------ the player itself

    /**
     * The deck player buffers a track and seeks it by frame; the karaoke
     * constructor must do neither, and must keep its streaming behaviour.
     */
    private static void playerLevelSeek(File f) {
        System.out.println();
        System.out.println("-- the deck player itself --");
        try {
            JavaSoundPlayer deck = JavaSoundPlayer.forDeck(PlayerSinks.NONE);
            deck.init();
            check(deck.loadKaraokeMP3Track(f.getPath()), "a real crate track loads on a deck");
            check(deck.isRamBacked(), "and it is buffered rather than streamed");
            check(deck.peakPyramid() != null, "and it carries a waveform for the strip to draw");

            check(deck.seekToSeconds(30.5), "a seek to 30.5s is accepted while stopped");
            double at = deck.ramPlayheadSeconds();
            // 30.5 s cannot be reached by a seek that rounds to whole seconds, and the tolerance
            // is 10 ms.
            check(Math.abs(at - 30.5) < 0.01, "the playhead reads " + String.format("%.3f", at)
                    + "s — FRACTIONAL, which whole-second seeking could not have produced");

            JavaSoundPlayer karaoke = new JavaSoundPlayer(null, null, PlayerSinks.NONE);
            karaoke.init();
            karaoke.loadKaraokeMP3Track(f.getPath());
            // The karaoke player is built with the plain constructor rather than forDeck, and must
            // not buffer.
            check(!karaoke.isRamBacked(), "the karaoke constructor buffers NOTHING — the guardrail is a property of how the object was built, not of remembering");
            check(!karaoke.seekToSeconds(30.5), "and its frame seek refuses, so it keeps the seek it always had");
            check(karaoke.peakPyramid() == null, "and it builds no waveform either — the whole feature hangs off the RAM buffer karaoke never has");
            check(!karaoke.canScratch() && !karaoke.isScratching(),
                    "and it cannot be SCRATCHED — the varispeed head hangs off the same buffer, so P4 is behind"
                    + " the same one-parameter gate P3 was and karaoke's DSP loop takes the branch it always took");
            // The call's result is ignored; only the state afterwards is checked, so both a silent
            // no-op and a refusal pass.
            karaoke.beginScratch(1.0);
            check(!karaoke.isScratching(),
                    "...and asking it to anyway is refused rather than half-armed: a gate that only holds while nobody pushes on it is not a gate");
        } catch (Throwable t) {
            fail("player level: " + t);
        }
    }

    /**
     * The pyramid, tested against a CONSTRUCTED track whose waveform is known by
     * construction. A real track cannot be held to this standard: whether an
     * encoder lets a sample reach its nominal extreme is luck, and an assertion
     * that passes or fails on luck proves nothing either way.
     *
     * <p>The fixture is not a plain sine but a carrier whose envelope slowly
     * breathes, so the aggregates have something to average <em>out</em> of
     * rather than being equal to the samples.</p>
     */
    private static void pyramidIsExactOnAFixture() {
        System.out.println();
        System.out.println("-- the pyramid, exhaustively, on a constructed fixture --");
        try {
            // 300,000 is not a multiple of 256, so the last level-0 bucket is partial and must
            // still be sealed in.
            int frames = 300_000;          // not a bucket multiple: the sealed-in partial bucket is exercised
            AudioFormat fmt = new AudioFormat(44100, 16, 2, true, false);
            byte[] pcm = fixture(frames, 2, false);

            // ONE-sample transients that no smooth envelope will produce. A level
            // estimate built from squares or averages throws these away within a
            // bucket or two. Asserting they reach the TOP level is what separates
            // a true min/max aggregate from one that merely looks sensible.
            int spikeL = 200_001, spikeR = 111_111;
            // Frame 200,001 and frame 111,111 are off any bucket edge, so each spike sits inside a
            // bucket rather than at its start.
            poke(pcm, fmt, spikeL, 0, (short) 30000);
            poke(pcm, fmt, spikeR, 1, (short) -31000);

            PcmRamSource s = fillFrom(pcm, fmt, PcmRamSource.capBytes());
            PeakPyramid p = s.pyramid();
            if (p == null) { fail("no pyramid was built for 16-bit stereo"); return; }

            check(p.isSealed(), "the pyramid seals when the decode ends");
            check(p.coveredFrames() == frames, "it covers all " + frames + " frames (got " + p.coveredFrames() + ")");
            // Ceiling division: 300,000 frames over 256 gives 1,172 buckets, the last holding only
            // 32 frames.
            check(p.bucketCount(0) == (frames + 256 - 1) / 256,
                    "level 0 has " + p.bucketCount(0) + " buckets, the partial tail sealed in");

            // EVERY bucket at EVERY level, against a brute-force pass over the
            // frames it is supposed to cover. Not a sample: this is the test
            // that would catch an off-by-one in the cascade.
            int badBuckets = 0, checkedBuckets = 0;
            int badBounds = 0;
            String firstBad = null;
            for (int lv = 0; lv < p.levels(); lv++) {
                int bf = PeakPyramid.bucketFrames(lv);
                for (int b = 0; b < p.bucketCount(lv); b++) {
                    // Each bucket covers frames from b times the bucket width up to the next
                    // boundary, clipped to the fixture's end for the tail.
                    long from = (long) b * bf;
                    long to = Math.min(frames, from + bf);
                    short mn = scanMin(pcm, fmt, from, to);
                    short mx = scanMax(pcm, fmt, from, to);
                    checkedBuckets++;

                    if (p.min(lv, b) != mn || p.max(lv, b) != mx) {
                        badBuckets++;
                        if (firstBad == null) firstBad = "level " + lv + " bucket " + b
                                + ": pyramid [" + p.min(lv, b) + "," + p.max(lv, b) + "] vs scan [" + mn + "," + mx + "]";
                    }
                    // Bounding is a weaker requirement than being right; checked
                    // separately so the two failures can be told apart.
                    if (p.min(lv, b) > mn || p.max(lv, b) < mx) badBounds++;
                }
            }
            check(badBuckets == 0, badBuckets == 0
                    ? "all " + checkedBuckets + " buckets across " + p.levels() + " levels EQUAL a direct scan of the frames they cover"
                    : badBuckets + " of " + checkedBuckets + " buckets are wrong — " + firstBad);
            check(badBounds == 0, "and every one of them bounds its samples (Alex's stated property)");

            int top = p.levels() - 1;
            // Starting from the opposite extremes means any real bucket replaces them; if the top
            // level were empty the check below would fail.
            short topMax = Short.MIN_VALUE, topMin = Short.MAX_VALUE;
            for (int b = 0; b < p.bucketCount(top); b++) {
                topMax = (short) Math.max(topMax, p.max(top, b));
                topMin = (short) Math.min(topMin, p.min(top, b));
            }
            check(topMax == 30000 && topMin == -31000,
                    "the two ONE-SAMPLE transients survive to the top level"
                    + " (" + p.bucketCount(top) + " bucket(s) for the whole fixture, reading [" + topMin + "," + topMax + "])"
                    + " — an RMS strip averages these away");

            // Parents are the extremes of their two children, bucket by bucket.
            int badParents = 0, parents = 0;
            for (int lv = 1; lv < p.levels(); lv++) {
                for (int b = 0; b < p.bucketCount(lv); b++) {
                    // A parent at index b covers children 2b and 2b+1 on the level below, which is
                    // what lets bucketFrames double per level.
                    int c0 = b * 2, c1 = c0 + 1;
                    // When a level has an odd bucket count its last parent has one child, so only
                    // parents with both children are compared.
                    if (c1 >= p.bucketCount(lv - 1)) continue;   // the carried-up tail has no sibling
                    parents++;
                    short mn = (short) Math.min(p.min(lv - 1, c0), p.min(lv - 1, c1));
                    short mx = (short) Math.max(p.max(lv - 1, c0), p.max(lv - 1, c1));
                    if (p.min(lv, b) != mn || p.max(lv, b) != mx) badParents++;
                }
            }
            check(badParents == 0, badParents == 0
                    ? "all " + parents + " parent buckets are exactly the extremes of their two children"
                    : badParents + " parents disagree with their children");

            System.out.printf("   footprint: %d kB used of %d kB allocated (%d levels)%n",
                    p.usedBytes() / 1024, p.capacityBytes() / 1024, p.levels());
            s.release();
        } catch (Throwable t) {
            fail("pyramid fixture: " + t);
        }
    }

    /** Mono, and big-endian — the branches the fixture above never takes. */
    private static void pyramidHandlesMonoAndBigEndian() {
        System.out.println();
        System.out.println("-- mono, and the other byte order --");
        try {
            for (Object[] kase : new Object[][] {
                    { "mono little-endian", 1, false },
                    { "stereo big-endian",  2, true  },
                    { "mono big-endian",    1, true  } }) {
                String name = (String) kase[0];
                int chans = (Integer) kase[1];
                boolean be = (Boolean) kase[2];

                AudioFormat fmt = new AudioFormat(44100, 16, chans, true, be);
                byte[] pcm = fixture(40_000, chans, be);
                poke(pcm, fmt, 33_333, 0, (short) 29000);      // a one-sample spike to find

                PcmRamSource s = fillFrom(pcm, fmt, PcmRamSource.capBytes());
                PeakPyramid p = s.pyramid();
                if (p == null) { fail(name + ": no pyramid"); continue; }

                int bad = 0;
                for (int lv = 0; lv < p.levels(); lv++) {
                    int bf = PeakPyramid.bucketFrames(lv);
                    for (int b = 0; b < p.bucketCount(lv); b++) {
                        long from = (long) b * bf, to = Math.min(40_000L, from + bf);
                        if (p.min(lv, b) != scanMin(pcm, fmt, from, to)
                                || p.max(lv, b) != scanMax(pcm, fmt, from, to)) bad++;
                    }
                }
                check(bad == 0, name + ": every bucket equals a direct scan");

                // And the spike survived to the top — so the byte order was
                // read the RIGHT way round, not merely consistently with itself.
                int top = p.levels() - 1;
                short mx = Short.MIN_VALUE;
                for (int b = 0; b < p.bucketCount(top); b++) mx = (short) Math.max(mx, p.max(top, b));
                check(mx == 29000, name + ": and its transient reaches the top level");
                s.release();
            }
        } catch (Throwable t) {
            fail("mono/endian: " + t);
        }
    }

    /**
     * The pyramid built from a real crate track, checked against the reference
     * decode rather than against the buffer it was built from.
     */
    private static void pyramidMatchesTheRealTrack(File f, byte[] reference) {
        System.out.println();
        System.out.println("-- the pyramid on a real crate track --");
        try {
            PcmRamSource s = fillWhole(f, PcmRamSource.capBytes());
            if (s == null) { fail("source did not fill"); return; }
            PeakPyramid p = s.pyramid();
            if (p == null) { fail("a real MP3 produced no pyramid"); return; }

            AudioFormat fmt = s.format();
            long frames = reference.length / fmt.getFrameSize();

            check(p.coveredFrames() == frames,
                    "the pyramid covers the whole decode: " + p.coveredFrames() + " of " + frames + " frames");

            // Against the DECODE, not the buffer — a check that the buffer
            // matches itself proves nothing. Spot-checking every level keeps
            // this fast on a four-minute track.
            int bad = 0, sampled = 0;
            String firstBad = null;
            for (int lv = 0; lv < p.levels(); lv++) {
                int n = p.bucketCount(lv);
                if (n == 0) continue;
                int bf = PeakPyramid.bucketFrames(lv);
                // Eleven buckets spread across the level, the endpoints included:
                // the cascade's partial tails live at the end.
                for (int k = 0; k <= 10; k++) {
                    // Spreads eleven indices from 0 to n−1 inclusive; on a level with fewer than
                    // eleven buckets some are checked twice.
                    int b = (int) ((long) k * (n - 1) / 10);
                    long from = (long) b * bf, to = Math.min(frames, from + bf);
                    short mn = scanMin(reference, fmt, from, to);
                    short mx = scanMax(reference, fmt, from, to);
                    sampled++;
                    if (p.min(lv, b) != mn || p.max(lv, b) != mx) {
                        bad++;
                        if (firstBad == null) firstBad = "level " + lv + " bucket " + b
                                + ": [" + p.min(lv, b) + "," + p.max(lv, b) + "] vs [" + mn + "," + mx + "]";
                    }
                }
            }
            check(bad == 0, bad == 0
                    ? sampled + " sampled buckets across all " + p.levels() + " levels equal the decode exactly"
                    : bad + " of " + sampled + " disagree — " + firstBad);

            // The aggregate at the TOP level must be the decode's own extremes.
            int top = p.levels() - 1;
            short tmin = Short.MAX_VALUE, tmax = Short.MIN_VALUE;
            for (int b = 0; b < p.bucketCount(top); b++) {
                tmin = (short) Math.min(tmin, p.min(top, b));
                tmax = (short) Math.max(tmax, p.max(top, b));
            }
            check(tmin == scanMin(reference, fmt, 0, frames) && tmax == scanMax(reference, fmt, 0, frames),
                    "the top level's extremes are the track's true peaks [" + tmin + "," + tmax + "]");

            // Minutes of audio, used to scale the pyramid size to a per-ten-minute rate.
            double mins = frames / fmt.getSampleRate() / 60.0;
            System.out.printf("   %.1f min of audio: %d kB of pyramid over %d MB of PCM (%d kB allocated, %d levels)%n",
                    mins, p.usedBytes() / 1024, reference.length / (1024 * 1024), p.capacityBytes() / 1024, p.levels());
            // The fill above ran to completion, so used bytes are the settled
            // footprint; it has to sit inside 1 MB per ten minutes of audio.
            double perTenMinutes = p.usedBytes() / Math.max(0.01, mins) * 10.0;
            // 1,048,576 bytes per ten minutes of audio is the budget being held to.
            check(perTenMinutes < 1_048_576, String.format(
                    "it stays inside the 1 MB per ten minutes the proposal budgeted (%.0f kB at this rate)",
                    perTenMinutes / 1024.0));
            s.release();
        } catch (Throwable t) {
            fail("pyramid on a real track: " + t);
        }
    }

    /**
     * What the strip does: rendering at several zooms, checking which level
     * each request reads and that the track's extremes are drawn.
     */
    private static void pyramidRendersEveryZoomInOneWalk(File f, byte[] reference) {
        System.out.println();
        System.out.println("-- rendering: every zoom, one walk --");
        try {
            PcmRamSource s = fillWhole(f, PcmRamSource.capBytes());
            if (s == null || s.pyramid() == null) { fail("no pyramid to render"); return; }
            PeakPyramid p = s.pyramid();
            AudioFormat fmt = s.format();
            long frames = p.coveredFrames();

            // Ground truth from the DECODE, so that a level being coarse enough
            // to swallow a one-sample spike shows up as a wrong extreme.
            short trueMin = scanMin(reference, fmt, 0, frames);
            short trueMax = scanMax(reference, fmt, 0, frames);

            short[] outMin = new short[4096], outMax = new short[4096];
            for (int columns : new int[] { 37, 128, 900, 1920, 4096 }) {
                int filled = p.peaks(0L, frames, columns, outMin, outMax);
                double fpc = (double) frames / columns;
                int lv = p.levelFor(fpc);
                // Level choice is the coarsest level whose buckets are at most
                // a column wide.
                boolean fine = PeakPyramid.bucketFrames(lv) <= fpc
                        && (lv + 1 >= p.levels() || PeakPyramid.bucketFrames(lv + 1) > fpc);

                // Whatever it read, the track's own extremes must be drawn.
                short mn = Short.MAX_VALUE, mx = Short.MIN_VALUE;
                for (int c = 0; c < filled; c++) { mn = (short) Math.min(mn, outMin[c]); mx = (short) Math.max(mx, outMax[c]); }

                // Whatever level is read, the union of the columns must give exactly the decode's
                // extremes.
                check(filled == columns && fine && mn == trueMin && mx == trueMax,
                        String.format("%4d columns (%.0f frames each): level %d, %d/%d columns drawn, extremes [%d,%d] = the track's own",
                                columns, fpc, lv, filled, columns, mn, mx));
            }

            // 64 frames per column is finer than a level-0 bucket.
            int lv0 = p.levelFor(64.0);
            check(lv0 == 0, "below 5.8 ms per column it stays at level 0 (" + lv0 + ") rather than inventing resolution");

            // A zoomed WINDOW, not just the whole track: containment of the
            // window's true extremes must hold.
            long from = (long) (30 * fmt.getSampleRate()), to = from + (long) (8 * fmt.getSampleRate());
            // Skipped on tracks shorter than 38 s, where the window would run off the end.
            if (to < frames) {
                int filled = p.peaks(from, to, 900, outMin, outMax);
                short wMin = Short.MAX_VALUE, wMax = Short.MIN_VALUE;
                for (int c = 0; c < filled; c++) { wMin = (short) Math.min(wMin, outMin[c]); wMax = (short) Math.max(wMax, outMax[c]); }
                short sMin = scanMin(reference, fmt, from, to), sMax = scanMax(reference, fmt, from, to);
                // For a window only containment is required, since buckets can straddle the window
                // edges and widen the extremes.
                check(filled == 900 && wMin <= sMin && wMax >= sMax,
                        "an 8-second window at 30s draws 900 columns bounding that region exactly ("
                        + "[" + wMin + "," + wMax + "] over [" + sMin + "," + sMax + "])");
            }
            s.release();
        } catch (Throwable t) {
            fail("render walk: " + t);
        }
    }

    /**
     * The pyramid must grow while it is being read, drawing exactly the part
     * that exists now without ever changing what was drawn a moment ago. The
     * decode is held mid-track, the pyramid photographed, and only then the
     * rest is allowed to arrive.
     */
    private static void pyramidGrowsWithoutRewritingWhatIsDone() {
        System.out.println();
        System.out.println("-- growing under a reader, without rewriting --");
        try {
            int frames = 400_000;
            AudioFormat fmt = new AudioFormat(44100, 16, 2, true, false);
            byte[] pcm = fixture(frames, 2, false);
            // Frame 350,000 lies beyond the 140,000 held frames, so this extreme only reaches the
            // pyramid after the gate opens.
            poke(pcm, fmt, 350_000, 0, (short) 32000);   // and a spike that arrives LATE:
                                                         // it is new extremes reaching TOP
                                                         // levels that must extend, not change,
                                                         // columns already on screen

            // A source the fill can be held in the middle of.
            Gate gate = new Gate(pcm, 140_000 * fmt.getFrameSize());
            AudioInputStream in = new AudioInputStream(gate, fmt, frames);
            // The length given is whole seconds by truncation: 400,000 frames at 44,100 Hz passes
            // 9.
            PcmRamSource s = PcmRamSource.start(in, (int) (frames / fmt.getSampleRate()), PcmRamSource.capBytes());
            PeakPyramid p = s.pyramid();
            if (p == null) { fail("no pyramid"); return; }

            // Wait until the fill has genuinely STOPPED: two consecutive reads
            // of the covered count that agree.
            long deadline = System.currentTimeMillis() + 10_000;
            long last = -1;
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(40);
                // The count must read the same twice in a row and be above zero, so a fill that
                // has not started yet is not mistaken for one that is held.
                if (p.coveredFrames() == last && last > 0) break;
                last = p.coveredFrames();
            }
            // If the deadline ran out first, partial is whatever was last seen, and the checks
            // below report it rather than hang.
            long partial = p.coveredFrames();
            check(partial > 0 && partial < frames, "the fill is held part way: " + partial + " of " + frames + " frames");
            check(!p.isSealed(), "and the pyramid is not sealed while frames are still coming");

            // Photograph what is drawn NOW, then remember it.
            int lvls = p.levels();
            int[] counts = new int[lvls];
            short[][] mn = new short[lvls][], mx = new short[lvls][];
            for (int lv = 0; lv < lvls; lv++) {
                counts[lv] = p.bucketCount(lv);
                mn[lv] = new short[counts[lv]]; mx[lv] = new short[counts[lv]];
                for (int b = 0; b < counts[lv]; b++) { mn[lv][b] = p.min(lv, b); mx[lv][b] = p.max(lv, b); }
            }

            // Level 0 may only show COMPLETE buckets.
            check(counts[0] == partial / 256L,
                    "only COMPLETE buckets are visible: " + counts[0] + " at level 0 for " + partial
                    + " frames — the part-filled one stays invisible so it never has to be rewritten");
            short[] oMin = new short[600], oMax = new short[600];
            int drawn = p.peaks(0L, partial, 600, oMin, oMax);
            check(drawn == 600, "the decoded part draws in full (" + drawn + "/600 columns)");

            // Asking for the WHOLE track while it is half there draws only what
            // exists and leaves the rest BLANK.
            int drawnOfWhole = p.peaks(0L, frames, 600, oMin, oMax);
            check(drawnOfWhole > 0 && drawnOfWhole < 600,
                    "and asked for the WHOLE track it draws only what exists (" + drawnOfWhole + "/600)"
                    + " rather than a flat line implying silence");

            // Now let the rest arrive, and demand that nothing already shown has moved.
            gate.openFully();
            deadline = System.currentTimeMillis() + 20_000;
            while (!s.isComplete() && System.currentTimeMillis() < deadline) Thread.sleep(20);
            check(s.isComplete() && p.isSealed(), "the rest arrives and the pyramid seals");

            int moved = 0, grewLevels = 0;
            String firstMoved = null;
            for (int lv = 0; lv < lvls; lv++) {
                // A level counts as grown when it has more buckets than in the snapshot; only the
                // snapshotted buckets are compared for value.
                if (p.bucketCount(lv) > counts[lv]) grewLevels++;
                for (int b = 0; b < counts[lv]; b++) {
                    if (p.min(lv, b) != mn[lv][b] || p.max(lv, b) != mx[lv][b]) {
                        moved++;
                        if (firstMoved == null) firstMoved = "level " + lv + " bucket " + b
                                + ": [" + mn[lv][b] + "," + mx[lv][b] + "] became [" + p.min(lv, b) + "," + p.max(lv, b) + "]";
                    }
                }
            }
            int photographed = 0;
            for (int c : counts) photographed += c;

            // Stated in the direction that matters. "Only new buckets were
            // added" would hold equally well of a pyramid that dropped a total
            // and rebuilt.
            check(moved == 0, moved == 0
                    ? "not one of " + photographed + " already-published buckets changed value"
                    : moved + " buckets were rewritten — " + firstMoved);
            check(grewLevels > 0, grewLevels + " levels gained buckets, so it did grow");

            // And the end state is still identical to an uninterrupted build.
            int bad = 0;
            for (int lv = 0; lv < lvls; lv++) {
                int bf = PeakPyramid.bucketFrames(lv);
                for (int b = 0; b < p.bucketCount(lv); b++) {
                    long from = (long) b * bf, to = Math.min(frames, from + bf);
                    if (p.min(lv, b) != scanMin(pcm, fmt, from, to) || p.max(lv, b) != scanMax(pcm, fmt, from, to)) bad++;
                }
            }
            check(bad == 0, "and the finished pyramid is byte-for-byte what a single uninterrupted pass would have produced");
            s.release();
        } catch (Throwable t) {
            fail("incremental growth: " + t);
        }
    }

    /** An InputStream that hands out a fixed number of bytes and then blocks,
     * standing in for a decoder (or a network) that is genuinely mid-fill. */
    private static final class Gate extends InputStream {
        private final byte[] data;
        private int pos = 0;
        private int allowed;
        Gate(byte[] data, int allowed) { this.data = data; this.allowed = allowed; }
        /**
         * notifyAll wakes every reader parked in read, since raising the allowance is the only
         * event they wait for.
         */
        synchronized void openFully() { allowed = data.length; notifyAll(); }
        /**
         * Routed through the array read so the single-byte path obeys the same hold; the mask
         * turns a negative byte into 0..255 so it is not mistaken for -1.
         */
        @Override public synchronized int read() {
            byte[] one = new byte[1]; return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
        }
        @Override public synchronized int read(byte[] b, int off, int len) {
            // Blocks only while the allowance is used up and data remains, so once openFully
            // raises the allowance every waiting read resumes and the end of the array still
            // returns -1 rather than hanging.
            while (pos >= allowed && pos < data.length) {
                // On interrupt the flag is restored and -1 reported, so the fill thread sees an
                // end of stream instead of staying parked in wait.
                try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return -1; }
            }
            if (pos >= data.length) return -1;
            // Never hands out past the allowance, so a single large read stops exactly at the held
            // point; with 140,000 frames of 4 bytes that is byte 560,000.
            int n = Math.min(len, allowed - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    // ----- fixtures

    /** Interleaved 16-bit PCM: a slow amplitude envelope over a carrier, per
     * channel at a different pitch, so the channels never agree and the
     * aggregates have extremes to lose that an RMS estimate would average away. */
    private static byte[] fixture(int frames, int channels, boolean bigEndian) {
        byte[] out = new byte[frames * channels * 2];
        int i = 0;
        for (int f = 0; f < frames; f++) {
            // The envelope spans 2,000 to 10,000, so the fixture never reaches the spike values
            // poked in later.
            double env = 2000 + 8000 * Math.abs(Math.sin(f * Math.PI / 50000));
            for (int c = 0; c < channels; c++) {
                // Each channel's carrier is 130 Hz higher, so channels never carry the same sample
                // and a mix-up between them shows.
                short v = (short) (env * Math.sin(f * (440.0 + 130 * c) * 2 * Math.PI / 44100));
                if (bigEndian) { out[i] = (byte) (v >> 8); out[i + 1] = (byte) v; }
                else           { out[i] = (byte) v;        out[i + 1] = (byte) (v >> 8); }
                i += 2;
            }
        }
        return out;
    }

    /** Overwrite one sample by the test's own reading of the layout, so the
     * oracle does not share the code under test's reading of it. */
    private static void poke(byte[] pcm, AudioFormat fmt, int frame, int channel, short v) {
        // Assumes 2 bytes per sample; every format the tests build is 16-bit.
        int i = frame * fmt.getFrameSize() + channel * 2;
        if (fmt.isBigEndian()) { pcm[i] = (byte) (v >> 8); pcm[i + 1] = (byte) v; }
        else                   { pcm[i] = (byte) v;        pcm[i + 1] = (byte) (v >> 8); }
    }

    private static short sample(byte[] pcm, AudioFormat fmt, long frame, int channel) {
        // Cast to int, so frames beyond 2 GiB of bytes are not addressable; fixtures and tracks
        // stay far below.
        int i = (int) (frame * fmt.getFrameSize()) + channel * 2;
        return fmt.isBigEndian()
                ? (short) ((pcm[i] << 8) | (pcm[i + 1] & 0xFF))
                : (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
    }

    private static short scanMin(byte[] pcm, AudioFormat fmt, long from, long to) {
        // On an empty range the starting value is returned unchanged.
        short m = Short.MAX_VALUE;
        // Scans every channel, so an extreme in any channel counts.
        for (long f = from; f < to; f++) for (int c = 0; c < fmt.getChannels(); c++) m = (short) Math.min(m, sample(pcm, fmt, f, c));
        return m;
    }

    private static short scanMax(byte[] pcm, AudioFormat fmt, long from, long to) {
        short m = Short.MIN_VALUE;
        for (long f = from; f < to; f++) for (int c = 0; c < fmt.getChannels(); c++) m = (short) Math.max(m, sample(pcm, fmt, f, c));
        return m;
    }

    private static PcmRamSource fillFrom(byte[] pcm, AudioFormat fmt, long cap) throws Exception {
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / fmt.getFrameSize());
        // The length is at least one second, so a very short fixture is never passed as an unknown
        // length of 0.
        PcmRamSource s = PcmRamSource.start(in, (int) Math.max(1, pcm.length / (fmt.getFrameSize() * fmt.getSampleRate())), cap);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!s.isComplete() && !s.isOverflowed() && System.currentTimeMillis() < deadline) Thread.sleep(5);
        return s;
    }

    // ----- fill & drain

    private static PcmRamSource fillWhole(File f, long cap) throws Exception {
        AudioInputStream in = openPcm(f);
        // Length is measured from the file, not guessed from bitrate.
        PcmRamSource s = PcmRamSource.start(in, (int) estimateSeconds(f), cap);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!s.isComplete() && !s.isOverflowed() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return s;
    }

    /** Track length in seconds, found by decoding the file once and counting bytes. */
    private static double estimateSeconds(File f) throws Exception {
        AudioInputStream in = openPcm(f);
        AudioFormat fmt = in.getFormat();
        long bytes = 0;
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) bytes += n;
        in.close();
        return bytes / (double) (fmt.getFrameSize() * fmt.getSampleRate());
    }

    /** Opens the file as 16-bit little-endian PCM: FFmpeg for video containers,
     * javax.sound otherwise, and FFmpeg again if no javax.sound provider reads it. */
    private static AudioInputStream openPcm(File f) throws Exception {
        // Video containers go straight to FFmpeg because javax.sound has no reader for them.
        if (isVideoExt(f.getName())) {
            FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
            if (s == null) throw new UnsupportedAudioFileException(f.getName());
            return FFmpegAudioSource.wrap(s);
        }
        try {
            AudioInputStream raw = AudioSystem.getAudioInputStream(f);
            AudioFormat base = raw.getFormat();
            // Always 16-bit signed little-endian, which is the layout sample and poke read when
            // the format is little-endian.
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                    base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
            return AudioSystem.getAudioInputStream(pcm, raw);
        } catch (UnsupportedAudioFileException noProvider) {
            FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
            if (s == null) throw noProvider;
            return FFmpegAudioSource.wrap(s);
        }
    }

    private static boolean isVideoExt(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".avi") || n.endsWith(".mkv") || n.endsWith(".wmv")
                || n.endsWith(".webm") || n.endsWith(".mov");
    }

    private static byte[] decodeAll(File f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4 << 20);
        try (AudioInputStream in = openPcm(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(PcmRamSource.Reader r) throws IOExceptionish {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4 << 20);
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = r.read(buf, 0, buf.length)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            throw new IOExceptionish(e);
        }
        return out.toByteArray();
    }

    /**
     * Wraps the checked IOException so readAll can be called from code that catches Throwable
     * without declaring it.
     */
    private static final class IOExceptionish extends RuntimeException {
        IOExceptionish(Throwable t) { super(t); }
    }

    private static int firstDifference(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) if (a[i] != b[i]) return i;
        // When one array is a prefix of the other, the first missing index is the divergence.
        return a.length == b.length ? -1 : n;
    }

    private static boolean regionMatches(byte[] got, int len, byte[] reference, int at) {
        // A read that would extend past the reference counts as a mismatch rather than throwing.
        if (at + len > reference.length) return false;
        for (int i = 0; i < len; i++) if (got[i] != reference[at + i]) return false;
        return true;
    }

    // ----- throughput

    private static void measureDecodeThroughput(List<File> tracks) {
        System.out.println();
        System.out.println("-- decode throughput (javax.sound SPI, whole file) --");
        double worstRatio = Double.MAX_VALUE;
        int spiEligible = 0;
        for (File f : tracks) {
            // A video container has no javax.sound decoder, and this measures
            // the SPI path only.
            if (isVideoExt(f.getName())) {
                System.out.printf("   %-52s -- no SPI decoder (FFmpeg-only container)%n", trim(f.getName(), 52));
                continue;
            }
            spiEligible++;
            try {
                // The first decode is untimed so class loading and JIT warm-up stay out of the
                // measurement.
                decodeWhole(f);   // untimed warm-up run
                long t0 = System.nanoTime();
                Decoded d = decodeWhole(f);
                double secs = (System.nanoTime() - t0) / 1_000_000_000.0;
                double audioSecs = d.frames / (double) d.format.getSampleRate();
                double ratio = audioSecs / secs;
                worstRatio = Math.min(worstRatio, ratio);
                System.out.printf("   %-52s %6.1fs audio  %6.0f ms decode  %6.0fx realtime  %5.1f MB  %s%n",
                        trim(f.getName(), 52), audioSecs, secs * 1000, ratio, d.bytes / 1_048_576.0,
                        (int) d.format.getSampleRate() + "Hz/" + d.format.getChannels() + "ch");
            } catch (Throwable t) {
                fail("decode " + f.getName() + ": " + t);
            }
        }
        // With no file eligible for the SPI path, nothing is measured and nothing fails.
        if (spiEligible == 0) { System.out.println("   (every track passed was FFmpeg-only -- no SPI throughput number this run)"); return; }
        // Every eligible decode threw, so no ratio was recorded.
        if (worstRatio == Double.MAX_VALUE) { fail("nothing decoded"); return; }
        System.out.printf("   worst: %.0fx realtime%n", worstRatio);
        // A sanity bound, not a performance claim.
        check(worstRatio > 20, "SPI decode is comfortably ahead of realtime (>20x): " + (int) worstRatio + "x");
    }

    private static final class Decoded {
        final AudioFormat format; final long frames, bytes;
        Decoded(AudioFormat f, long fr, long b) { format = f; frames = fr; bytes = b; }
    }

    private static Decoded decodeWhole(File f) throws Exception {
        AudioInputStream raw = AudioSystem.getAudioInputStream(f);
        AudioFormat base = raw.getFormat();
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
        long bytes = 0;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm, raw)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bytes += n;
        }
        // Guards against a zero frame size; the format built above always gives channels × 2.
        return new Decoded(pcm, bytes / Math.max(1, pcm.getFrameSize()), bytes);
    }

    // ----- crate

    private static List<File> tracks() {
        List<File> out = new ArrayList<>();
        String prop = System.getProperty("qup.ram.tracks");
        if (prop != null && !prop.trim().isEmpty()) {
            // Paths are split on semicolons; ones that are not files are reported and skipped, not
            // fatal.
            for (String p : prop.split(";")) {
                File f = new File(p.trim());
                if (f.isFile()) out.add(f);
                else System.err.println("   (missing: " + p + ")");
            }
            return out;
        }
        // Default to every MP3 in the two deck folders.
        for (String dir : new String[] { "data/deck/A", "data/deck/B" }) {
            File[] kids = new File(dir).listFiles();
            // listFiles returns null for a folder that does not exist, which is skipped.
            if (kids == null) continue;
            for (File k : kids) if (k.getName().toLowerCase().endsWith(".mp3")) out.add(k);
        }
        return out;
    }

    private static String trim(String s, int n) {
        // Cuts to n−1 characters plus one ellipsis, so the result is exactly n characters.
        return s.length() <= n ? s : s.substring(0, n - 1) + "\u2026";
    }

    // ----- assertions

    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("   PASS  " + what); }
        else    { failed++; System.out.println("   FAIL  " + what); }
    }

    private static void fail(String what) { failed++; System.out.println("   FAIL  " + what); }
}

package DrabeRel.MusicVideo;

import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * MusicVideoClockTest -- checks that the background video's frame content follows
 * the song clock when polled once per rendered frame, loops past the end of the
 * video, holds frame one before the clock goes positive, and joins mid-song at
 * the right position.
 *
 * Deterministic on purpose: the source is driven with a synchronous clock, so
 * there is no thread race for the results to depend on.
 *
 * Fixture: real H.264 with keyframes every 2s.
 */
public final class MusicVideoClockTest {

    private MusicVideoClockTest() {}

    private static final File FFMPEG = new File("plugins/bin/ffmpeg/ffmpeg.exe");

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Silences FFmpeg logging so only PASS/FAIL lines appear.
        avutil.av_log_set_level(avutil.AV_LOG_QUIET);
        System.out.println("=== MusicVideoClockTest -- background video tracks the song clock ===");

        File dir = new File(System.getProperty("qup.video.synthDir", "build/video-spike-fixtures"));
        dir.mkdirs();
        // Reused if already present and non-empty; otherwise built with ffmpeg, which must exist
        // at FFMPEG.
        File fixture = ensureFixture(dir, "synth-clock-30fps-20s.mp4", 640, 360, 30, "1200k", 20);

        // Several polling cadences.
        track(fixture, 15, 12);
        track(fixture, 30, 12);
        track(fixture, 60, 12);

        // Control case: the same jump yardstick must fail a coarse clock, or the track checks
        // prove nothing.
        coarseClockLurches(fixture, 30, 8);

        // 46s against a 20s fixture forces at least two loops.
        wrap(fixture, 30, 46);
        hold(fixture);
        joinMidSong(fixture, 25);

        System.out.println();
        System.out.println("passed=" + passed + " failed=" + failed);
        // A non-zero exit lets a build step detect failure.
        if (failed > 0) System.exit(1);
    }

    /** Poll with a smooth clock and check drift, null frames and the biggest
     *  single-call advance of the video position, ignoring the first 0.5s. */
    private static void track(File fixture, double callsPerSec, double seconds) {
        MusicVideoFrameSource src = new MusicVideoFrameSource();
        if (!src.open(fixture)) { fail("open " + fixture.getName()); return; }
        try {
            double step = 1.0 / callsPerSec;
            double worst = 0;
            double worstAt = 0;
            double biggestJump = 0;
            int nullFrames = 0;
            double prevPos = 0;
            int calls = (int) (seconds * callsPerSec);
            for (int i = 0; i < calls; i++) {
                double elapsed = i * step;
                BufferedImage img = src.getNextFrame(elapsed);
                if (img == null) nullFrames++;
                double pos = src.getVideoPositionSeconds();
                // no sample from the leading 0.5s
                if (elapsed >= 0.5) {
                    // Drift can reach nearly one second before the source re-seeks, so the 0.25s
                    // tolerance checks the sequential decode, not the resync.
                    double drift = Math.abs(elapsed - src.getVideoPositionSeconds());
                    if (drift > worst) { worst = drift; worstAt = elapsed; }
                    biggestJump = Math.max(biggestJump, pos - prevPos);
                }
                // the baseline updates every poll, so a sampled lurch is never
                // remeasured by its neighbour.
                prevPos = pos;
            }
            double tolerance = 0.25;
            check(worst <= tolerance, String.format(
                "poll @%.0f/s: video stays with the clock (worst drift %.3fs at %.1fs, allow %.2fs)",
                callsPerSec, worst, worstAt, tolerance));
            check(nullFrames == 0, String.format(
                "poll @%.0f/s: every call returned a frame (%d null)", callsPerSec, nullFrames));
            double bound = lurchBound(callsPerSec);
            check(biggestJump <= bound, String.format(
                "poll @%.0f/s: no lurch - biggest single-call advance %.3fs (allow %.3fs)",
                callsPerSec, biggestJump, bound));
        } finally { src.close(); }
    }

    /** A clock truncated to whole seconds. Asserts that the identical
     *  yardstick does see it lurch, proving the bound discriminates. */
    private static void coarseClockLurches(File fixture, double callsPerSec, double seconds) {
        MusicVideoFrameSource src = new MusicVideoFrameSource();
        if (!src.open(fixture)) { fail("open " + fixture.getName()); return; }
        try {
            double step = 1.0 / callsPerSec;
            double biggestJump = 0;
            double prevPos = 0;
            int calls = (int) (seconds * callsPerSec);
            for (int i = 0; i < calls; i++) {
                // Floor makes the clock jump a whole second once per 30 calls, so the video must
                // swallow about 1s in one call.
                double elapsed = Math.floor(i * step); // integer seconds only
                src.getNextFrame(elapsed);
                double pos = src.getVideoPositionSeconds();
                // skip the first 1.5s of warm-up
                if (i * step >= 1.5) biggestJump = Math.max(biggestJump, pos - prevPos);
                prevPos = pos;
            }
            check(biggestJump > lurchBound(callsPerSec), String.format(
                "a whole-second clock DOES lurch by the same yardstick (%.3fs swallowed in one call, smooth bound %.3fs) - hence the ms clock in backgroundElapsedSupplier",
                biggestJump, lurchBound(callsPerSec)));
        } finally { src.close(); }
    }

    /** Past the fixture's end the video must loop and stay on the clock. */
    private static void wrap(File fixture, double callsPerSec, double seconds) {
        MusicVideoFrameSource src = new MusicVideoFrameSource();
        if (!src.open(fixture)) { fail("open " + fixture.getName()); return; }
        try {
            double dur = src.getDuration();
            check(dur > 1 && dur < seconds, String.format(
                "fixture is shorter (%.1fs) than the song (%.1fs)", dur, seconds));
            double step = 1.0 / callsPerSec;
            double worst = 0;
            int wraps = 0;
            double prevPos = 0;
            int calls = (int) (seconds * callsPerSec);
            for (int i = 0; i < calls; i++) {
                double elapsed = i * step;
                src.getNextFrame(elapsed);
                double pos = src.getVideoPositionSeconds();
                double want = elapsed % dur;
                // A drop of over a second between polls counts as a loop back to the start.
                if (pos < prevPos - 1.0) wraps++;
                prevPos = pos;
                // Samples near the loop seam are skipped, because video and expected position can
                // sit on opposite sides of it.
                if (elapsed < 0.5 || want < 0.5 || want > dur - 0.5) continue;
                worst = Math.max(worst, Math.abs(want - pos));
            }
            check(wraps >= 2, "video looped rather than stopping at the end (wraps=" + wraps + ")");
            check(worst <= 0.35, String.format("...and stayed on the clock across the loops (worst %.3fs)", worst));
        } finally { src.close(); }
    }

    /** The pre-roll hold: a negative clock shows frame one without advancing
     *  the video, and playback is released once the clock goes positive. */
    private static void hold(File fixture) {
        MusicVideoFrameSource src = new MusicVideoFrameSource();
        if (!src.open(fixture)) { fail("open " + fixture.getName()); return; }
        try {
            BufferedImage first = null;
            // A negative clock repeatedly; the video position must stay near zero because the held
            // path rewinds to 0.
            for (int i = 0; i < 60; i++) first = src.getNextFrame(-1);
            check(first != null, "hold: frame one is shown while waiting for audio");
            check(src.getVideoPositionSeconds() < 0.2, String.format(
                "hold: 60 held calls did not advance the video (pos %.3fs)", src.getVideoPositionSeconds()));
            // Clock runs 0 to 29/30s; more than 0.5s of progress proves release.
            for (int i = 0; i < 30; i++) src.getNextFrame(i / 30.0);
            check(src.getVideoPositionSeconds() > 0.5, "hold: releases and plays once the clock goes positive");
        } finally { src.close(); }
    }

    /** Opened mid-song: the first frame lands at the song position, not zero. */
    private static void joinMidSong(File fixture, double at) {
        MusicVideoFrameSource src = new MusicVideoFrameSource();
        if (!src.open(fixture)) { fail("open " + fixture.getName()); return; }
        try {
            double dur = src.getDuration();
            src.getNextFrame(at);
            // At 25s into a 20s loop the expected position is 5s.
            double want = at % dur;
            double pos = src.getVideoPositionSeconds();
            check(Math.abs(want - pos) <= 0.35, String.format(
                "joining at %.0fs starts at %.1fs, not at zero (pos %.3fs)", at, want, pos));
        } finally { src.close(); }
    }

    /** A single call may legitimately advance the video by its own gap plus up to one
     *  decode spike. */
    private static double lurchBound(double callsPerSec) {
        // At 30 calls/s this is 0.0333 + 0.07 = 0.1033s.
        return 1.0 / callsPerSec + 0.07;
    }

    private static void check(boolean ok, String what) {
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + what);
        if (ok) passed++; else failed++;
    }

    private static void fail(String what) { check(false, what); }

    private static File ensureFixture(File dir, String name, int w, int h, int fps, String bitrate, int seconds)
            throws Exception {
        File out = new File(dir, name);
        // An empty file from a failed earlier run is regenerated rather than used.
        if (out.isFile() && out.length() > 0) return out;
        if (!FFMPEG.isFile()) throw new IllegalStateException("no ffmpeg at " + FFMPEG + " -- cannot build fixture");
        System.out.println("  [fixture] generating " + out.getName() + " (" + w + "x" + h + "@" + fps + ", " + seconds + "s)...");
        // -g 60 and no scene-cut insertion keep the GOP a pure 2 seconds.
        ProcessBuilder pb = new ProcessBuilder(FFMPEG.getAbsolutePath(), "-y",
                "-f", "lavfi", "-i", "testsrc2=size=" + w + "x" + h + ":rate=" + fps,
                "-t", String.valueOf(seconds), "-g", "60", "-keyint_min", "60",
                "-sc_threshold", "0", "-c:v", "libx264", "-preset", "veryfast",
                "-b:v", bitrate, "-pix_fmt", "yuv420p", out.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        // Output is drained before waitFor so a full pipe cannot stall ffmpeg.
        proc.getInputStream().readAllBytes();
        int exit = proc.waitFor();
        if (exit == 0 && out.isFile()) return out;
        throw new RuntimeException("fixture generation failed, exit=" + exit);
    }
}

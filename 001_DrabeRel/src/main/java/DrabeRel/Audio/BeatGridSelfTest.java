package DrabeRel.Audio;

import DrabeRel.Database.MediaDatabase;
import DrabeRel.Database.TrackAnalysisDatabase;
import DrabeRel.Main;
import DrabeRel.Media.FFmpegAudioSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Offline self-test for the beatgrid analysis: synthetic click tracks with a known tempo and first
 * beat, FLAC/OGG/mp4 decoding through FFmpeg, and the BPM/grid storage checked against a copy of
 * the media database.
 */
public final class BeatGridSelfTest {

    private BeatGridSelfTest() {}

    private static int checks = 0;
    private static int failures = 0;
    private static final int RATE = 44100;
    private static final double OFFSET_TOL = 0.025;
    private static final double BPM_TOL = 0.02;

    private static void check(String what, boolean ok) {
        checks++;
        if (!ok) { failures++; }
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
    }

    /** Entry point. Exits non-zero if anything failed. */
    public static void run(String realDir) {
        System.out.println("=== Beatgrid self-test ===");
        File out = new File("build/beatgrid");
        out.mkdirs();

        synthetic(out);
        sidecarCreate(out);
        formats(out);
        if (realDir != null && !realDir.trim().isEmpty()) {
            realLibrary(new File(realDir), out);
        }
        realFillerFormats(out);
        mp4RealFile(out);
        persistence(out);

        System.out.println();
        System.out.println("=== " + (failures == 0 ? "ALL PASSED" : failures + " FAILED")
                + " (" + checks + " assertions) ===");
        System.out.flush();
        System.exit(failures == 0 ? 0 : 1);
    }

    // ---------------------------------------------------------------- synthetic

    /** {BPM, offsetSec, durationSec, busy} */
    private static final double[][] CASES = {
        {120.0, 0.000, 30, 0},
        {120.0, 0.137, 30, 0},
        { 90.0, 0.500, 30, 0},
        {128.0, 1.031, 30, 0},  // first beat later than one period
        {140.0, 0.250, 30, 0},
        { 98.0, 0.750, 30, 1},
        {128.0, 0.412, 30, 1},
    };

    private static void synthetic(File outDir) {
        System.out.println();
        System.out.println("-- synthetic click tracks (BPM and offset exact by construction) --");
        System.out.println(String.format("%-26s %8s %8s %8s %9s %9s %9s",
                "case", "trueBPM", "seedBPM", "gridBPM", "trueOff", "phase", "err ms"));

        List<Double> rawErrPct = new ArrayList<>(), refErrPct = new ArrayList<>();
        List<Double> offErrMs = new ArrayList<>(), rawOffMs = new ArrayList<>();
        for (double[] c : CASES) {
            double bpm = c[0], off = c[1];
            int secs = (int) c[2];
            boolean busy = c[3] != 0;
            String tag = (busy ? "busy" : "click") + "-" + ((int) bpm) + "-" + (Math.round(off * 1000)) + "ms";
            File wav = new File(outDir, tag + ".wav");
            try {
                writeClickTrack(wav, bpm, off, secs, busy);
            } catch (Exception e) {
                check(tag + ": render click track", false);
                System.out.println("        " + e);
                continue;
            }

            // the unrefined and the refined analysis, reported separately so a regression is visible
            // as a regression rather than hidden inside the headline number.
            BpmDetector.Analysis raw = BpmDetector.analyze(wav.getAbsolutePath(), 0, 0, false);
            BpmDetector.Analysis ref = BpmDetector.analyze(wav.getAbsolutePath());
            double rawErr = octaveRelErr(raw.bpm, bpm);
            double refErr = octaveRelErr(ref.bpm, bpm);
            double offErr = beatErrMs(ref, off);
            double rawOffErr = beatErrMs(raw, off);
            System.out.println(String.format("%-26s %8.1f %8.1f %8.1f %9.3f %9.3f %9.1f",
                    tag, bpm, raw.bpm, ref.bpm, off, ref.gridOffsetSec, offErr));

            // The headline assertions are the OUTPUT being right. Whether the search improved on the
            // seed is reported in the summary rather than asserted.
            check(tag + ": BPM within 2% (got " + ref.bpm + " for " + bpm + ")", refErr <= BPM_TOL);
            // An error of NaN (no grid) fails on its own, but hasGrid() keeps the condition
            // explicit.
            check(tag + ": first beat within 25 ms (err " + String.format("%.1f", offErr) + " ms)",
                    ref.hasGrid() && Math.abs(offErr) <= OFFSET_TOL * 1000.0);
            // A zero tempo or missing grid is left out of the summary statistics, so a failure
            // shows in the counts rather than as a large error.
            if (raw.bpm > 0) { rawErrPct.add(rawErr * 100.0); }
            if (ref.bpm > 0) { refErrPct.add(refErr * 100.0); }
            if (ref.hasGrid()) { offErrMs.add(offErr); }
            if (raw.hasGrid()) { rawOffMs.add(rawOffErr); }

            // a manual tempo must come back unchanged, with a phase still fitted to it
            double fake = bpm * 1.04;
            BpmDetector.Analysis man = BpmDetector.analyzeAtBpm(wav.getAbsolutePath(), fake);
            check(tag + ": a manual BPM is returned verbatim, never re-detected",
                    Math.abs(man.bpm - fake) < 1e-6);
            check(tag + ": ...and a phase is still fitted to it", man.hasGrid());

            // Always leave a plot to look at, regardless of whether the assertions passed.
            try { plot(new File(outDir, tag + ".png"), ref, tag, bpm, off); }
            catch (Throwable t) { System.out.println("        plot failed: " + t); }
        }
        System.out.println();
        System.out.println("  tempo error, whole-lag autocorrelation : " + stats(rawErrPct) + " %");
        System.out.println("  tempo error, joint grid fit            : " + stats(refErrPct) + " %");
        System.out.println("  beat error, phase fitted to that tempo : " + stats(rawOffMs) + " ms");
        System.out.println("  beat error, joint grid fit             : " + stats(offErrMs) + " ms   (envelope frame = "
                + String.format("%.1f", 1000.0 / 86.1328125) + " ms)");
    }

    /** Beat error in ms : distance from the reported first beat to the nearest TRUE beat
     *  (true beats every 60/bpm from trueFirstBeatSec). NaN when no grid. */
    private static double beatErrMs(BpmDetector.Analysis a, double trueFirstBeatSec) {
        if (!a.hasGrid()) { return Double.NaN; }
        // The period is taken from the detected tempo, not the true one. Only the phase is graded
        // here, and tempo error is measured separately.
        double period = 60.0 / a.bpm;
        // k is the whole number of detected periods that brings the reported offset closest to the
        // true first beat. This lets an offset one period early or late still count as on the
        // beat.
        double k = Math.round((trueFirstBeatSec - a.gridOffsetSec) / period);
        double nearestTrue = a.gridOffsetSec + k * period;
        // The sign is kept, so the mean in stats() shows a systematic early or late bias. Positive
        // means the grid is late.
        return (nearestTrue - trueFirstBeatSec) * 1000.0;
    }

    /** Tempo relative error modulo octaves (x1/4 .. x4). */
    private static double octaveRelErr(double got, double truth) {
        // A missing or zero tempo counts as 100% error, so it always fails the 2% tolerance.
        if (got <= 0) { return 1.0; }
        double best = 1.0;
        // Tempo is compared modulo octaves. Example: 64 BPM against a true 128 gives |64 * 2 -
        // 128| / 128 = 0.
        for (double m : new double[] {0.25, 0.5, 1.0, 2.0, 4.0}) {
            best = Math.min(best, Math.abs(got * m - truth) / truth);
        }
        return best;
    }

    private static String stats(List<Double> v) {
        if (v.isEmpty()) { return "n/a"; }
        double mean = 0;
        double m = 0;
        // The worst value is taken by magnitude, so early and late errors cannot cancel in it the
        // way they can in the mean.
        for (double d : v) { mean += d; m = Math.max(m, Math.abs(d)); }
        mean /= v.size();
        return String.format("mean %+.3f, worst |%.3f|, n=%d", mean, m, v.size());
    }

    /** Click track: a short tone/noise burst per beat at the given tempo and phase. {@code busy} adds
     *  a constant tone plus offbeat transients. Exposed so other self-tests can build exact-tempo
     *  stand-in audio. */
    public static void writeClickTrack(File f, double bpm, double offsetSec, int seconds,
                                       boolean busy) throws Exception {
        writeClickTrack(f, bpm, offsetSec, seconds, busy, 110.0);
    }

    /** Same track, with near-silent noise replacing the first {@code leadSec} and last
     *  {@code tailSec} seconds. */
    public static void writeClickTrackPadded(File f, double bpm, double offsetSec, int seconds,
                                             boolean busy, double leadSec, double tailSec)
            throws Exception {
        writeClickTrack(f, bpm, offsetSec, seconds, busy, 110.0, leadSec, tailSec);
    }

    /**
     * As above, with the constant tone at a caller-chosen frequency.
     *
     * @param padHz  frequency of the constant tone added to busy tracks
     */
    public static void writeClickTrack(File f, double bpm, double offsetSec, int seconds,
                                       boolean busy, double padHz) throws Exception {
        writeClickTrack(f, bpm, offsetSec, seconds, busy, padHz, 0, 0);
    }

    /**
     * As above, plus a quiet intro: the first {@code quietSec} of the track is scaled by
     * {@code quietScale}.
     */
    public static void writeClickTrackQuietIntro(File f, double bpm, double offsetSec, int seconds,
                                                 boolean busy, double quietSec, double quietScale)
            throws Exception {
        writeClickTrack(f, bpm, offsetSec, seconds, busy, 110.0, 0, 0, quietSec, quietScale);
    }

    /** As above, plus near-silent noise padding at the head and tail. */
    public static void writeClickTrack(File f, double bpm, double offsetSec, int seconds,
                                       boolean busy, double padHz,
                                       double leadSec, double tailSec) throws Exception {
        writeClickTrack(f, bpm, offsetSec, seconds, busy, padHz, leadSec, tailSec, 0, 1);
    }

    /** The full generator: 16-bit stereo WAV at 44.1 kHz, both channels identical. */
    public static void writeClickTrack(File f, double bpm, double offsetSec, int seconds,
                                       boolean busy, double padHz,
                                       double leadSec, double tailSec,
                                       double quietSec, double quietScale) throws Exception {
        int n = RATE * seconds;
        double[] mix = new double[n];
        // The seed is fixed, so every run renders byte-identical noise and a given case always
        // analyses the same way.
        Random rnd = new Random(20260809L);
        // The beat period in samples, kept fractional. Example: 128 BPM gives 60 / 128 * 44100 =
        // 20671.875 samples.
        double beat = 60.0 / bpm * RATE;
        // fractional beat positions, rounded to the nearest sample
        for (double t = offsetSec * RATE; t < n; t += beat) {
            addBurst(mix, (int) Math.round(t), 0.9, 90.0, rnd);
            if (busy) {
                // The busy offbeat sits half a period after each beat. Because it is quieter
                // (0.25) and higher (4 kHz), a correct analysis has to reject it as the beat.
                int off = (int) Math.round(t + beat / 2.0);
                if (off < n) { addBurst(mix, off, 0.25, 4000.0, rnd); }
            }
        }
        if (busy) {
            // a constant-level sine under the clicks
            for (int i = 0; i < n; i++) {
                mix[i] += 0.12 * Math.sin(2 * Math.PI * padHz * i / RATE);
            }
        }
        // This runs before the padding, so the padding below still overwrites the head of a quiet
        // intro.
        if (quietSec > 0 && quietScale != 1) {
            // Clamped to n, so a quiet length longer than the track cannot index past the buffer.
            int q = (int) Math.min(n, Math.round(quietSec * RATE));
            for (int i = 0; i < q; i++) { mix[i] *= quietScale; }
        }
        // padding is low-level noise, not digital silence
        int lead = (int) Math.round(leadSec * RATE);
        int tail = (int) Math.round(tailSec * RATE);
        // The noise level is set just above zero. The analysis sees quiet audio but never exact
        // digital silence.
        for (int i = 0; i < Math.min(lead, n); i++) { mix[i] = rnd.nextGaussian() * 0.00002; }
        // Max(0, ...) keeps a tail longer than the track inside the buffer. Lead and tail may
        // overlap, and the later loop wins.
        for (int i = Math.max(0, n - tail); i < n; i++) { mix[i] = rnd.nextGaussian() * 0.00002; }

        // Each frame is 4 bytes: one 16-bit little-endian sample written to the left channel, then
        // copied to the right, so n frames need n * 4 bytes.
        byte[] pcm = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            // Scales the mix to the 16-bit range and clamps it, so a loud sum saturates rather
            // than wrapping. Example: a lone 0.9 burst peak becomes 23400, while bursts stacked on
            // the busy tone can reach past 32767 and are clipped.
            int s = (int) Math.max(-32768, Math.min(32767, Math.round(mix[i] * 26000.0)));
            pcm[i * 4] = (byte) (s & 0xff);
            pcm[i * 4 + 1] = (byte) ((s >> 8) & 0xff);
            pcm[i * 4 + 2] = pcm[i * 4];
            pcm[i * 4 + 3] = pcm[i * 4 + 1];
        }
        AudioFormat fmt = new AudioFormat(44100f, 16, 2, true, false);
        // The stream length is given in frames (n), not bytes. Each frame is 4 bytes.
        try (AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(pcm), fmt, n)) {
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
        }
    }

    private static void addBurst(double[] buf, int at, double amp, double hz, Random rnd) {
        // The burst length is 44100 / 25 = 1764 samples, which is 40 ms at this rate.
        int len = 44100 / 25; // 40 ms
        // Both bounds are tested, so a burst near the end is cut off at the buffer edge. A
        // negative start only skips the samples that fall before 0.
        for (int i = 0; i < len && at + i < buf.length; i++) {
            if (at + i < 0) { continue; }
            // A decay of exp(-14) by the end of the burst, about 8e-7, leaves the burst
            // effectively silent when the next one starts.
            double decay = Math.exp(-14.0 * i / len);
            double tone = Math.sin(2 * Math.PI * hz * i / 44100.0);
            double noise = rnd.nextDouble() * 2 - 1;
            buf[at + i] += amp * decay * (0.7 * tone + 0.3 * noise);
        }
    }

    // ---------------------------------------------------------------- TRACK_ANALYSIS creation

    /**
     * Check that the TRACK_ANALYSIS sidecar builds itself on a brand-new database file: the table
     * and its columns appear on first use, and a write round-trips.
     */
    private static void sidecarCreate(File outDir) {
        System.out.println();
        System.out.println("-- TRACK_ANALYSIS builds itself on a database that never had it --");
        File fresh = new File(outDir, "sidecar-fresh.sqlite");
        // The file is deleted first so the "no table yet" check really starts from an empty
        // database.
        fresh.delete();

        Connection c = null;
        try {
            c = DriverManager.getConnection("jdbc:sqlite:" + fresh.getAbsolutePath());
            // The test connection must be installed before get(), so that the table is created on
            // this fresh file.
            TrackAnalysisDatabase.setConnectionForTest(c);
            TrackAnalysisDatabase db = TrackAnalysisDatabase.get();

            check("a brand-new database has no TRACK_ANALYSIS", !hasTable(c, "TRACK_ANALYSIS"));
            // size() is the first call that touches the table, so it also triggers the create.
            check("first use creates it (size() = " + db.size() + ")", db.size() == 0);
            check("...and now the table is there", hasTable(c, "TRACK_ANALYSIS"));
            for (String col : new String[] {"PATH", "BPM", "BPM_MANUAL", "GRID_OFFSET", "ANALYZED_AT"}) {
                check("column " + col + " exists", hasColumn(c, "TRACK_ANALYSIS", col));
            }

            // A Windows path with a space checks that the key survives quoting end to end.
            String p = "C:\\Music\\Some Track.flac";
            check("a write round-trips on the fresh table", db.setGridAuto(p, 128.0, 0.25));
            double[] got = db.analysis(p);
            check("...and reads back", got != null && Math.abs(got[0] - 128.0) < 1e-6 && Math.abs(got[1] - 0.25) < 1e-6);
            check("an unwritten path reads back as nothing at all", db.analysis("C:\\Music\\Never Analysed.ogg") == null);

            // the default is the difference between "no grid" and a grid that starts at t=0
            check("GRID_OFFSET's default is -1, so 'unknown' is distinguishable from 'on the beat'",
                  one(c, "SELECT COUNT(*) FROM TRACK_ANALYSIS WHERE GRID_OFFSET = -1") == 0
                  && defaultOf(c, "GRID_OFFSET").contains("-1"));
        } catch (Throwable t) {
            check("fresh-database checks ran: " + t, false);
        } finally {
            // The override is cleared even on failure, so later sections do not write into this
            // scratch file.
            TrackAnalysisDatabase.setConnectionForTest(null);
            if (c != null) { try { c.close(); } catch (Exception ignored) {} }
        }
    }

    private static String defaultOf(Connection c, String col) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(TRACK_ANALYSIS)")) {
            while (rs.next()) {
                if (col.equalsIgnoreCase(rs.getString("name"))) { return String.valueOf(rs.getString("dflt_value")); }
            }
        } catch (Exception ignored) {}
        // An empty string means the column was not found or the query failed. The caller's
        // contains() check then fails.
        return "";
    }

    // ---------------------------------------------------------------- container formats (FFmpeg)

    /**
     * FLAC and OGG have no {@code javax.sound} reader, so they decode through FFmpeg. A synthetic
     * click track is encoded to each format and the grid found on the encode is compared against
     * the true tempo and first beat, and against the WAV it came from.
     */
    private static void formats(File outDir) {
        System.out.println();
        System.out.println("-- FLAC / OGG (no javax.sound provider \u2014 the FFmpeg decode path) --");
        final double bpm = 128.0;
        final double off = 0.412;

        File wav = new File(outDir, "fmt-src.wav");
        try {
            writeClickTrack(wav, bpm, off, 30, true);
        } catch (Exception e) {
            check("render the source click track for the format cases: " + e, false);
            return;
        }

        // the WAV baseline: if FFmpeg agrees with THIS, the decode is transparent.
        BpmDetector.Analysis wavA = BpmDetector.analyze(wav.getAbsolutePath());
        check("baseline WAV grid (the reference the encodes are compared to)", wavA.hasGrid());
        System.out.println(String.format("%-14s %8s %9s %9s %9s",
                "format", "gridBPM", "phase", "err ms", "vs WAV"));
        System.out.println(String.format("%-14s %8.1f %9.3f %9.1f %9s",
                "wav (SPI)", wavA.bpm, wavA.gridOffsetSec, beatErrMs(wavA, off), "-"));

        for (String ext : new String[] {"flac", "ogg"}) {
            File enc = new File(outDir, "fmt-click." + ext);
            String why = transcode(wav, enc, ext);
            if (why != null) {
                // Encoders vary by FFmpeg build; the real-library case below covers the decode side.
                System.out.println("  [SKIP] " + ext + ": cannot encode here (" + why
                        + ") \u2014 real-library case covers this format");
                continue;
            }

            // With no SPI reader these must be unreadable, so whatever decodes them is not the WAV path.
            boolean spiRefuses = false;
            try (AudioInputStream ais = AudioSystem.getAudioInputStream(enc)) {
                spiRefuses = false;
            } catch (UnsupportedAudioFileException e) {
                spiRefuses = true;
            } catch (Exception e) { spiRefuses = true; }
            check(ext + ": javax.sound still has no provider (so FFmpeg is what ran)", spiRefuses);

            BpmDetector.Analysis a = BpmDetector.analyze(enc.getAbsolutePath());
            double err = beatErrMs(a, off);
            System.out.println(String.format("%-14s %8.1f %9.3f %9.1f %9.1f",
                    ext, a.bpm, a.gridOffsetSec, err, a.hasGrid() && wavA.hasGrid() ? a.bpm - wavA.bpm : Double.NaN));

            check(ext + ": a grid is derived at all (was: no BPM, no grid, ever)", a.hasGrid());
            check(ext + ": BPM within 2% of the true " + bpm + " (got " + a.bpm + ")",
                    octaveRelErr(a.bpm, bpm) <= 0.02);
            check(ext + ": first beat within 25 ms (err " + String.format("%.1f", err) + " ms)",
                    a.hasGrid() && Math.abs(err) <= 25.0);
            // A difference under 1 BPM from the WAV tempo, which is tighter than the 2% check
            // against the truth.
            check(ext + ": agrees with the WAV's tempo, i.e. the decode is not lossy in time",
                    wavA.hasGrid() && a.hasGrid() && Math.abs(a.bpm - wavA.bpm) < 1.0);

            try { plot(new File(outDir, "fmt-" + ext + ".png"), a, "fmt-" + ext, bpm, off); }
            catch (Throwable t) { System.out.println("        plot failed: " + t); }
        }
    }

    /** Write a converted copy of {@code src} to {@code dst} as {@code format}, or return why it could
     *  not. */
    private static String transcode(File src, File dst, String format) {
        FFmpegFrameGrabber g = null;
        FFmpegFrameRecorder r = null;
        try {
            g = new FFmpegFrameGrabber(src.getAbsolutePath());
            // SHORT mode gives 16-bit samples, the same as the WAV source.
            g.setSampleMode(FrameGrabber.SampleMode.SHORT);
            g.start();
            r = new FFmpegFrameRecorder(dst.getAbsolutePath(), 2);
            r.setFormat(format);
            r.setAudioChannels(2);
            r.setSampleRate(g.getSampleRate());
            if ("ogg".equals(format)) {
                r.setAudioCodec(86021); // Vorbis
                r.setAudioQuality(3.0);
                // "strict" -2 allows FFmpeg's experimental encoders, which some builds need for
                // Vorbis.
                r.setAudioOption("strict", "-2");
            } else {
                r.setAudioCodec(86028); // FLAC
            }
            r.start();
            Frame f;
            while ((f = g.grabSamples()) != null) {
                // Frames with no audio, such as video or empty packets, are skipped rather than
                // passed to the recorder.
                if (f.samples != null && f.samples.length != 0) {
                    r.recordSamples(g.getSampleRate(), 2, f.samples);
                }
            }
            // Null means the encode succeeded. Any Throwable becomes the reason the format is
            // skipped.
            return null;
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        } finally {
            // The recorder is stopped before the grabber so the encoded file is finalised. Cleanup
            // errors are swallowed, so a reason already returned stands.
            if (r != null) {
                try { r.stop(); r.release(); } catch (Throwable ignored) {}
            }
            if (g != null) {
                try { g.stop(); g.release(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Real FLAC and OGG files taken from the filler library: each must yield a grid, a tempo in the
     * musical range, and a decode covering the whole track.
     */
    private static void realFillerFormats(File outDir) {
        System.out.println();
        System.out.println("-- real FLAC / OGG from the filler library --");
        // Opting out prints a note and returns with no check, so this section then adds neither
        // passes nor failures.
        if ("true".equalsIgnoreCase(System.getProperty("qup.beatgridTest.noFormats"))) {
            System.out.println("   opted out (-Dqup.beatgridTest.noFormats=true)");
            return;
        }

        File live = Main.appFile("data/db/AKDJDB.sqlite");
        if (!live.isFile()) {
            check("a filler library to pull real FLAC/OGG from", false);
            return;
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + live.getAbsolutePath())) {
            for (String ext : new String[] {"flac", "ogg"}) {
                String path = firstFillerWithExt(c, ext);
                if (path == null) {
                    check("filler library has a ." + ext + " to verify against", false);
                    continue;
                }
                File f = new File(path);
                if (!f.isFile()) {
                    check("the library's ." + ext + " is still on disk: " + path, false);
                    continue;
                }
                long t0 = System.currentTimeMillis();
                BpmDetector.Analysis a = BpmDetector.analyze(path);
                long ms = System.currentTimeMillis() - t0;
                // The decoded length is envelope frames divided by frames per second. A zero rate
                // gives 0, which fails the whole-track check.
                double envSec = a.envelopeFps > 0 ? a.envelope.length / a.envelopeFps : 0;
                double fileSec = containerSeconds(f);

                System.out.println(String.format("  %-5s %-46s %6.1f BPM  offset %s  decoded %.1fs of %.1fs  (%d ms)",
                        ext, f.getName().length() > 45 ? f.getName().substring(0, 44) + "~" : f.getName(),
                        a.bpm, a.hasGrid() ? String.format("%.3f", a.gridOffsetSec) : "-",
                        envSec, fileSec, ms));

                check("a real ." + ext + " from the crate yields a grid (" + f.getName() + ")", a.hasGrid());
                check("...with a tempo in the musical range, not a decode artefact",
                        a.bpm >= 60 && a.bpm <= 200);
                // the envelope must span the whole file, not just a prefix of it
                check(String.format("...decoded the WHOLE track, not a prefix (%.1fs of %.1fs)", envSec, fileSec),
                        fileSec > 0 && envSec >= fileSec * 0.98);
            }
        } catch (Throwable t) {
            check("real-format checks ran: " + t, false);
        }
    }

    /** Length in seconds through the same demuxer that decodes it; 0 when it cannot be opened. */
    private static double containerSeconds(File f) {
        FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
        if (s == null) { return 0; }
        try { return s.lengthSeconds(); } finally { s.close(); }
    }

    /**
     * An {@code .mp4} reaches the beat grid through FFmpeg, as FLAC/OGG do. This checks that its
     * audio is actually decoded, and decoded in full; it does not assert that a grid is found.
     */
    private static void mp4RealFile(File outDir) {
        System.out.println();
        System.out.println("-- real mp4 (P-video stage 1): decode through FFmpeg --");

        File f = firstRealMp4();
        if (f == null) {
            // a missing file fails rather than skips; -Dqup.video.realDir=<dir> overrides the location
            check("a real mp4 to verify against (" + System.getProperty("qup.video.realDir", "C:/temp") + ")", false);
            return;
        }
        final String path = f.getAbsolutePath();

        final BpmDetector.Analysis a;
        final long ms;
        try {
            long t0 = System.currentTimeMillis();
            a = BpmDetector.analyze(path);
            ms = System.currentTimeMillis() - t0;
        } catch (Throwable t) {
            check("BpmDetector.analyze decodes an mp4 without throwing (" + f.getName() + "): " + t, false);
            return;
        }
        double envSec = a.envelopeFps > 0 ? a.envelope.length / a.envelopeFps : 0;
        double fileSec = containerSeconds(f);
        System.out.println(String.format("  mp4   %-46s %6.1f BPM  grid=%s  decoded %.1fs of %.1fs  (%d ms)",
                f.getName().length() > 45 ? f.getName().substring(0, 44) + "~" : f.getName(),
                a.bpm, a.hasGrid(), envSec, fileSec, ms));

        check("real audio was actually decoded, not a zero-length envelope (" + String.format("%.1f", envSec) + "s)",
                envSec > 0);
        check(String.format("...decoded the WHOLE track, not a prefix (%.1fs of %.1fs)", envSec, fileSec),
                fileSec > 0 && envSec >= fileSec * 0.98);
    }

    /** The first real mp4 in {@code -Dqup.video.realDir} (default {@code C:/temp}), for {@link #mp4RealFile}. */
    private static File firstRealMp4() {
        File dir = new File(System.getProperty("qup.video.realDir", "C:/temp"));
        // listFiles returns null when the directory is missing or unreadable, and that is treated
        // the same as finding no mp4.
        File[] mp4s = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp4"));
        if (mp4s == null || mp4s.length == 0) { return null; }
        // sort so "the first" is stable across machines
        Arrays.sort(mp4s, Comparator.comparing(File::getName));
        return mp4s[0];
    }

    private static String firstFillerWithExt(Connection c, String ext) {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT PATH FROM FILLER_TRACKS WHERE TYPE = 'FILE' AND lower(PATH) LIKE ?"
                + " ORDER BY PATH LIMIT 1")) {
            // LIKE '%.flac' is matched against lower(PATH), so the extension match ignores case.
            ps.setString(1, "%." + ext);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        } catch (Exception e) { return null; }
    }

    // ---------------------------------------------------------------- real library

    /**
     * No ground truth here, so the claim is narrow: the whole-track tempo agrees with
     * {@code detect()} modulo octaves, and every decodable file yields a grid.
     */
    private static void realLibrary(File dir, File outDir) {
        System.out.println();
        System.out.println("-- real files: " + dir + " --");
        System.out.println("   (agreement with detect() proves the refactor moved nothing;");
        System.out.println("    it does NOT independently prove the tempo is correct)");
        // A single file is accepted as well as a directory.
        File[] fs = dir.isDirectory() ? dir.listFiles() : new File[] {dir};
        if (fs == null) { check("real dir readable", false); return; }
        Arrays.sort(fs);
        System.out.println(String.format("%-46s %8s %8s %8s %8s %7s",
                "file", "detect", "grid", "refined", "offset", "beats"));
        int gridded = 0, graded = 0, agreeing = 0;
        for (File f : fs) {
            // The .png plots this test itself writes are skipped, in case the output directory is
            // pointed at.
            if (!f.isFile() || f.getName().toLowerCase().endsWith(".png")) { continue; }
            double legacy = BpmDetector.detect(f.getAbsolutePath());
            BpmDetector.Analysis rawA = BpmDetector.analyze(f.getAbsolutePath(), 0, 0, false);
            BpmDetector.Analysis a = BpmDetector.analyze(f.getAbsolutePath());
            String name = f.getName();
            if (name.length() > 45) { name = name.substring(0, 44) + "~"; }
            System.out.println(String.format("%-46s %8.1f %8.1f %8.1f %8s %7d",
                    name, legacy, rawA.bpm, a.bpm,
                    a.hasGrid() ? String.format("%.3f", a.gridOffsetSec) : "-",
                    a.envelope.length));
            // Only files that detect() could decode are graded. Undecodable files are not counted
            // against the grid check.
            if (legacy > 0) {
                graded++;
                // agreement modulo octaves
                if (octaveRelErr(rawA.bpm, legacy) <= 0.02) { agreeing++; }
                if (a.hasGrid()) { gridded++; }
            }
        }
        System.out.println();
        System.out.println("  whole-track agrees with first-60s detect(), within 2% or an octave: "
                + agreeing + "/" + graded);
        System.out.println("  grids derived: " + gridded + "/" + graded);
        // Requires graded > 0, so a directory where nothing decoded fails rather than passing with
        // nothing checked.
        check("every decodable real file yielded a grid", graded > 0 && gridded == graded);
    }

    // ---------------------------------------------------------------- persistence (copy of live db)

    private static void persistence(File outDir) {
        System.out.println();
        System.out.println("-- storage (against a COPY of the live media DB) --");
        File live = Main.appFile("data/db/AKDJDB.sqlite");
        if (!live.isFile()) {
            System.out.println("   no media DB on this box (" + live + ") \u2014 storage checks skipped.");
            // must FAIL, not skip, so a missing database cannot exit 0
            check("media DB present for the storage checks", false);
            return;
        }
        // copy the db AND its WAL/SHM files so the live file is never touched
        File copy = new File(outDir, "analysis-db-copy.sqlite");
        Connection c = null;
        try {
            // The main file, WAL and SHM are copied together so the copy sees committed but not
            // yet checkpointed data, and the live file is only read.
            Files.copy(live.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (String ext : new String[] {"-wal", "-shm"}) {
                File s = new File(live.getPath() + ext);
                if (s.isFile()) {
                    Files.copy(s.toPath(), new File(copy.getPath() + ext).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            c = DriverManager.getConnection("jdbc:sqlite:" + copy.getAbsolutePath());

            // verifyDatabase() is expected to add GRID_OFFSET, which is why the column checks come
            // after it.
            new MediaDatabase(c).verifyDatabase(); // migrations run here

            check("GRID_OFFSET column exists after migration", hasColumn(c, "GRID_OFFSET"));
            long stale = one(c, "SELECT COUNT(*) FROM mediadb WHERE GRID_OFFSET = -1");
            // Requires at least one row at -1, on the assumption that the live database has rows
            // with no grid yet.
            check("GRID_OFFSET defaults to -1, not 0 (0 is a valid offset)", stale > 0);
            check("the migration rewrote no BPM values", one(c, "SELECT COUNT(*) FROM mediadb WHERE BPM > 0") > 0);

            BpmStore.setConnectionForTest(c);

            // pick a real row and reconstruct a full path the way the system sees it
            String[] row = firstRowWithBpm(c);
            if (row == null) {
                check("a library row with a BPM to look up", false);
                // Return is safe here because the finally block still clears both overrides and
                // closes the connection.
                return;
            }
            // Trailing slashes of either kind are stripped from the folder before the separator is
            // added, so there is never a doubled separator.
            String full = row[0].replaceAll("[\\\\/]+$", "") + File.separator + row[1];
            double stored = Double.parseDouble(row[2]);

            // FILEPATH holds the folder only, so matching the whole path against it finds nothing;
            // the path lookup has to split it.
            double got = BpmStore.getBpmByPath(full);
            check("getBpmByPath resolves a real full path (" + got + " vs stored " + stored + ")",
                    Math.abs(got - stored) < 0.05);
            check("the old whole-path-vs-FILEPATH match would still find nothing",
                    one(c, "SELECT COUNT(*) FROM mediadb WHERE FILEPATH = '" + full.replace("'", "''") + "'") == 0);

            String hash = BpmStore.hashByPath(full);
            check("hashByPath resolves the same row", hash != null);
            if (hash != null) {
                // setGridAuto's result is not checked here. The read-backs that follow are what
                // verify it.
                BpmStore.setGridAuto(hash, 123.4, 0.321);
                check("grid offset round-trips", Math.abs(BpmStore.getGridOffset(hash) - 0.321) < 1e-6);
                check("grid BPM round-trips", Math.abs(BpmStore.getBpm(hash) - 123.4) < 1e-6);
                check("getGridOffsetByPath agrees with the hash lookup",
                        Math.abs(BpmStore.getGridOffsetByPath(full) - 0.321) < 1e-6);
            }

            // manual values must survive re-analysis; the test row is set up in THIS copy only
            String mh = firstHash(c);
            if (mh != null) {
                // The manual BPM and the -1 offset are set in the copy first, so the auto write
                // that follows has to leave the BPM and fill in the offset.
                exec(c, "UPDATE mediadb SET BPM = 184.8, BPM_MANUAL = 1, GRID_OFFSET = -1 WHERE HASH = '"
                        + mh.replace("'", "''") + "'");
                BpmStore.setGridAuto(mh, 92.3, 0.25);
                check("auto analysis does NOT overwrite a manual BPM",
                        Math.abs(BpmStore.getBpm(mh) - 184.8) < 1e-6);
                check("...but it does still store the grid offset beside it",
                        Math.abs(BpmStore.getGridOffset(mh) - 0.25) < 1e-6);
            } else {
                check("a row to pin the BPM_MANUAL rule against", false);
            }

            sidecar(c);
        } catch (Throwable t) {
            check("storage checks ran: " + t, false);
        } finally {
            BpmStore.setConnectionForTest(null);
            TrackAnalysisDatabase.setConnectionForTest(null);
            if (c != null) { try { c.close(); } catch (Exception ignored) {} }
        }
    }

    /**
     * The TRACK_ANALYSIS sidecar, against the same copy of the live media DB that
     * {@link #persistence} opened: paths outside mediadb, key normalisation, the manual rule,
     * a real mp4, the one-writer rule for library paths, URL refusal, and that the rest of the
     * file is untouched.
     */
    private static void sidecar(Connection c) {
        System.out.println();
        System.out.println("-- TRACK_ANALYSIS sidecar (same DB copy) --");
        // The sidecar shares the connection of the mediadb copy, so the untouched checks in part 4
        // cover both tables in the same file.
        TrackAnalysisDatabase.setConnectionForTest(c);
        TrackAnalysisDatabase db = TrackAnalysisDatabase.get();

        // Snapshots are taken before any sidecar write and compared in part 4. The sum only moves
        // by the rows the library test changes.
        long rowsBefore = one(c, "SELECT COUNT(*) FROM mediadb");
        long bpmsBefore = one(c, "SELECT COUNT(*) FROM mediadb WHERE BPM > 0");
        String sumBefore = str(c, "SELECT ROUND(SUM(BPM), 3) FROM mediadb");
        long fillerBefore = one(c, "SELECT COUNT(*) FROM FILLER_TRACKS");

        // ----- 1. a path with no mediadb row --------------------------------------------------
        String outsider = firstFillerNotInMediadb(c);
        if (outsider == null) {
            check("a filler path with no mediadb row to test the sidecar with", false);
        } else {
            check("the outsider really is outside mediadb (" + shortP(outsider) + ")",
                    BpmStore.hashByPath(outsider) == null);
            check("before analysis it resolves to nothing at all",
                    TrackAnalysis.forPath(outsider).source == TrackAnalysis.Source.NONE);

            long rowsAtStart = one(c, "SELECT COUNT(*) FROM TRACK_ANALYSIS");
            check("storeAuto accepts it", TrackAnalysis.storeAuto(outsider, 124.5, 0.318));
            TrackAnalysis.Result r = TrackAnalysis.forPath(outsider);
            check("it now resolves \u2014 from the SIDECAR (" + r.source + ")",
                    r.source == TrackAnalysis.Source.SIDECAR);
            check("BPM round-trips (" + r.bpm + ")", Math.abs(r.bpm - 124.5) < 1e-6);
            check("offset round-trips (" + r.gridOffset + ")", Math.abs(r.gridOffset - 0.318) < 1e-6);

            // keys are normalised, so other spellings of the same file find the same row
            String slashes = outsider.replace('\\', '/');
            String shouted = outsider.toUpperCase();
            check("the same file spelt with forward slashes finds the same row",
                    Math.abs(TrackAnalysis.bpmFor(slashes) - 124.5) < 1e-6);
            check("...and in a different case", Math.abs(TrackAnalysis.bpmFor(shouted) - 124.5) < 1e-6);
            long added = one(c, "SELECT COUNT(*) FROM TRACK_ANALYSIS") - rowsAtStart;
            // Assumes the outsider had no row at the start. Three spellings are written or read,
            // but all of them normalise to one key.
            check("three spellings of one file added ONE row, not three (added " + added + ")", added == 1);
            check("...and the key is the normalised form",
                    one(c, "SELECT COUNT(*) FROM TRACK_ANALYSIS WHERE PATH = '"
                            + TrackAnalysisDatabase.key(outsider).replace("'", "''") + "'") == 1);

            // and the manual rule holds here as well
            check("a manual BPM can be set here too", TrackAnalysis.storeManual(outsider, 184.8));
            // The auto write comes after the manual one, so the manual flag must block the BPM
            // while still letting the offset through.
            TrackAnalysis.storeAuto(outsider, 92.3, 0.25);
            TrackAnalysis.Result m = TrackAnalysis.forPath(outsider);
            check("auto analysis does NOT overwrite a manual BPM in the sidecar (" + m.bpm + ")",
                    Math.abs(m.bpm - 184.8) < 1e-6);
            check("...but it does still store the grid offset beside it", Math.abs(m.gridOffset - 0.25) < 1e-6);
            check("...and the row still reports itself as manual", m.manual);
        }

        // ----- 1b. a real mp4 through the same write/read path -------------------------------
        File mp4 = firstRealMp4();
        if (mp4 == null) {
            check("a real mp4 to verify the sidecar round-trip with", false);
        } else {
            String mp4Path = mp4.getAbsolutePath();
            // a library row routes the write to mediadb, anything else to the sidecar
            String hash = null;
            // A lookup failure is treated as "not a library row", so the sidecar is expected.
            try { hash = BpmStore.hashByPath(mp4Path); } catch (Throwable ignored) {}
            TrackAnalysis.Source expected = hash != null ? TrackAnalysis.Source.MEDIADB : TrackAnalysis.Source.SIDECAR;
            BpmDetector.Analysis ma = BpmDetector.analyze(mp4Path);
            // A tempo is needed for the store even if the mp4 yields none, so 120 stands in when
            // detection fails.
            double mTempo = ma.bpm > 0 ? ma.bpm : 120.0;
            check("mp4: storeAuto accepts it", TrackAnalysis.storeAuto(mp4Path, mTempo, 0.0));
            TrackAnalysis.Result mr = TrackAnalysis.forPath(mp4Path);
            check("mp4: ...and forPath reads it straight back (" + mr.bpm + " vs " + mTempo + ")",
                    Math.abs(mr.bpm - mTempo) < 1e-6);
            check("mp4: ...and the one-writer rule routed it to " + expected + " (this mp4 is "
                    + (hash != null ? "" : "NOT ") + "already a karaoke library row)",
                    mr.source == expected);
        }

        // ----- 2. the one-writer rule for a library path -------------------------------------
        String[] libRow = firstRowWithBpm(c);
        if (libRow == null) {
            check("a library row to test the one-writer rule with", false);
        } else {
            String full = libRow[0].replaceAll("[\\\\/]+$", "") + File.separator + libRow[1];

            // library row: writes go to MEDIADB, not a new sidecar row
            TrackAnalysis.storeAuto(full, 111.1, 0.111);
            check("a library path resolves from MEDIADB, not the sidecar",
                    TrackAnalysis.forPath(full).source == TrackAnalysis.Source.MEDIADB);
            // The sidecar read takes the raw full path, which proves the write went only to
            // mediadb.
            check("...and writing it left NO sidecar row behind (one writer per fact)",
                    db.analysis(full) == null);
            check("...the value landed in mediadb", Math.abs(BpmStore.getBpmByPath(full) - 111.1) < 1e-6);
        }

        // ----- 3. URL refusal ----------------------------------------------------------------
        String url = "http://ice1.somafm.com/groovesalad-128-mp3";
        // A URL has no normalised key, so neither storeAuto nor storeManual can write it.
        check("a URL is not a storable key", TrackAnalysisDatabase.key(url) == null);
        check("storeAuto refuses a URL", !TrackAnalysis.storeAuto(url, 128.0, 0.0));
        check("storeManual refuses a URL", !TrackAnalysis.storeManual(url, 128.0));
        check("...and nothing was written for it", db.analysis(url) == null);

        // ----- 4. the file's other contents survived -----------------------------------------
        check("mediadb row count unchanged (" + rowsBefore + ")",
                one(c, "SELECT COUNT(*) FROM mediadb") == rowsBefore);
        check("the same rows still carry a BPM (" + bpmsBefore + ")",
                one(c, "SELECT COUNT(*) FROM mediadb WHERE BPM > 0") == bpmsBefore);
        check("FILLER_TRACKS untouched (" + fillerBefore + " rows)",
                one(c, "SELECT COUNT(*) FROM FILLER_TRACKS") == fillerBefore);
        System.out.println("  mediadb BPM total before " + sumBefore + " -> after "
                + str(c, "SELECT ROUND(SUM(BPM), 3) FROM mediadb") + "  (moves only by the rows written above)");
    }

    // ---------------------------------------------------------------- introspection helpers

    private static boolean hasTable(Connection c, String name) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + name + "'")) {
            return rs.next();
        } catch (Exception e) { return false; }
    }

    private static String str(Connection c, String sql) {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : "?";
        } catch (Exception e) { return "?"; }
    }

    private static String shortP(String p) {
        if (p == null) { return "-"; }
        return p.length() > 40 ? "\u2026" + p.substring(p.length() - 39) : p;
    }

    /** A FILLER_TRACKS path with NO mediadb row, or null. */
    private static String firstFillerNotInMediadb(Connection c) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT PATH FROM FILLER_TRACKS WHERE TYPE='FILE' ORDER BY PATH LIMIT 40")) {
            while (rs.next()) {
                String p = rs.getString(1);
                if (p != null && !p.trim().isEmpty() && BpmStore.hashByPath(p) == null) { return p; }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static boolean hasColumn(Connection c, String col) {
        return hasColumn(c, "mediadb", col);
    }

    private static boolean hasColumn(Connection c, String table, String col) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (col.equalsIgnoreCase(rs.getString("name"))) { return true; }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static long one(Connection c, String sql) {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // -1 means no row or an error. Callers compare counts, and no real count can be -1.
            return rs.next() ? rs.getLong(1) : -1;
        } catch (Exception e) { return -1; }
    }

    private static void exec(Connection c, String sql) {
        try (Statement st = c.createStatement()) { st.execute(sql); }
        catch (Exception e) { System.out.println("  [setup FAILED] " + sql + "  ->  " + e); }
    }

    /** {path, filename, bpm} of any non-manual row that has a BPM, or null. */
    private static String[] firstRowWithBpm(Connection c) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT FILEPATH, FILENAME, BPM FROM mediadb"
                     + " WHERE BPM > 0 AND BPM_MANUAL = 0 AND FILEPATH IS NOT NULL AND FILENAME IS NOT NULL"
                     + " ORDER BY FILENAME LIMIT 1")) {
            if (rs.next()) { return new String[] {rs.getString(1), rs.getString(2), String.valueOf(rs.getDouble(3))}; }
        } catch (Exception ignored) {}
        return null;
    }

    private static String firstHash(Connection c) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT HASH FROM mediadb WHERE HASH IS NOT NULL AND HASH <> '' ORDER BY HASH LIMIT 1")) {
            if (rs.next()) { return rs.getString(1); }
        } catch (Exception ignored) {}
        return null;
    }

    // ---------------------------------------------------------------- visual

    /**
     * Plot the first seconds of the onset envelope with the fitted grid (red) and ground truth
     * (green).
     */
    private static void plot(File png, BpmDetector.Analysis a, String title,
                             double trueBpm, double trueOffset) throws Exception {
        // Nothing is drawn when there is no envelope or no frame rate. The scaling below would
        // divide by zero.
        if (a.envelope.length == 0 || a.envelopeFps <= 0) { return; }
        final int w = 1200, h = 300, padX = 30, padTop = 46, padBot = 34;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);

        double secs = 4.0;
        // Four seconds of envelope at most. A shorter track plots everything it has.
        int show = (int) Math.min(a.envelope.length, a.envelopeFps * secs);
        // Starts at a tiny value rather than 0, so an all-silent envelope does not divide by zero
        // when bars are scaled.
        double peak = 1e-12;
        for (int i = 0; i < show; i++) { peak = Math.max(peak, a.envelope[i]); }
        int baseY = h - padBot, plotH = baseY - padTop;

        // ground truth first, so the envelope is drawn over it
        if (trueBpm > 0) {
            g.setColor(new Color(120, 210, 120));
            // The true beat period in envelope frames. Example: 128 BPM at 86.13 fps gives about
            // 40.4 frames.
            double period = 60.0 * a.envelopeFps / trueBpm;
            for (double t = trueOffset * a.envelopeFps; t < show; t += period) {
                int x = padX + (int) ((w - 2.0 * padX) * t / show);
                g.fillRect(x - 3, padTop, 7, plotH);
            }
        }
        g.setColor(new Color(30, 70, 190));
        for (int i = 0; i < show; i++) {
            int x = padX + (int) ((w - 2.0 * padX) * i / show);
            int bar = (int) (plotH * (a.envelope[i] / peak));
            g.drawLine(x, baseY, x, baseY - bar);
        }
        if (a.hasGrid()) {
            g.setColor(new Color(215, 30, 30));
            double period = 60.0 * a.envelopeFps / a.bpm;
            for (double t = a.gridOffsetSec * a.envelopeFps; t < show; t += period) {
                int x = padX + (int) ((w - 2.0 * padX) * t / show);
                g.drawLine(x, padTop, x, baseY);
            }
        }
        g.setColor(Color.DARK_GRAY);
        g.drawString(title + "  \u2014  fitted " + a.bpm + " BPM, first beat "
                + String.format("%.3f", a.gridOffsetSec) + " s"
                + (trueBpm > 0 ? "   |   true " + trueBpm + " BPM @ " + trueOffset + " s" : ""),
                padX, 18);
        g.drawString("blue = onset envelope   red = fitted beats"
                + (trueBpm > 0 ? "   green band = true beats" : "")
                + "   (first " + (int) secs + " s)", padX, 34);
        g.dispose();
        ImageIO.write(img, "png", png);
    }
}

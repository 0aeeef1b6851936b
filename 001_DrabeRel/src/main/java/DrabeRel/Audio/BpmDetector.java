package DrabeRel.Audio;

import DrabeRel.Media.FFmpegAudioSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes one audio file to mono and estimates its tempo (BPM) from an
 * onset-strength envelope. Local, no DB, no UI: where the BPM eventually
 * goes is up to the caller (see BpmStore).
 * <p>
 * For .mid/.midi/.kar files the tempo is read directly from the file's own
 * meta events and decoding is skipped.
 * <p>
 * FFmpeg is the decode fallback when no installed Java provider can read an
 * audio file. MP3 uses JLayer. When a .cdg is passed the sibling .mp3 beside
 * it is analyzed.
 */
public final class BpmDetector
{
    private BpmDetector() {}

    /** Mono envelope resolution: energy per HOP-sample analysis window. */
    private static final int HOP = 512;

    /** Tempo range searched by the autocorrelation. */
    private static final double MIN_BPM = 60.0;
    private static final double MAX_BPM = 200.0;

    /** Decode cap for the bpm-only path; caps decode time and memory. */
    private static final int MAX_SECONDS = 60;

    /** Detected tempos are doubled/halved into this range. */
    private static final double FOLD_LO = 75.0;
    private static final double FOLD_HI = 150.0;
    /** Decode cap meaning "analyze the entire decoded signal". */
    public static final int WHOLE_TRACK = 0;

    /** No beat phase could be derived. */
    public static final double NO_GRID = -1.0;

    /**
     * Everything one analysis of a file yields, produced from a single
     * decode. gridOffsetSec is NO_GRID when no beat phase could be derived;
     * {@link #hasGrid()} tells the cases apart.
     */
    public static final class Analysis {
        public final double bpm;
        public final float[] envelope;
        public final double envelopeFps;
        public final double sampleRate;
        public final double gridOffsetSec;

        /**
         * RMS per HOP-sample window, on the same timeline as {@link #envelope}
         * (index i covers t = i*HOP/sampleRate).
         */
        public final float[] level;

        /**
         * Keeps call sites that carry no loudness data short; level is then an empty array, never
         * null.
         */
        Analysis(double bpm, float[] envelope, double fps, double rate, double offset) {
            this(bpm, envelope, fps, rate, offset, new float[0]);
        }

        Analysis(double bpm, float[] envelope, double fps, double rate,
                 double offset, float[] level) {
            this.bpm = bpm; this.envelope = envelope;
            this.envelopeFps = fps; this.sampleRate = rate; this.gridOffsetSec = offset;
            // A null level becomes an empty array, so readers can index level.length without a
            // null check.
            this.level = level != null ? level : new float[0];
        }

        /** A tempo and a beat phase are both known. */
        public boolean hasGrid() { return bpm > 0 && gridOffsetSec >= 0; }
    }

    /**
     * Shared result for every failure path: bpm 0, no envelope, no grid. hasGrid() is false for
     * it.
     */
    private static final Analysis EMPTY = new Analysis(0, new float[0], 0, 0, NO_GRID);

    /** bpm only, first MAX_SECONDS. {@code <=0} = no estimate. */
    public static double detect(String path) { return analyze(path, MAX_SECONDS, 0, false).bpm; }

    /**
     * Thrown out of decode loops when the caller's cancel supplier flips.
     */
    public static final class Cancelled extends RuntimeException
    {
        Cancelled() { super("cancelled", null, false, false); }
    }

    /**
     * Holds the cancel check for the current thread only, so EnvBuilder can poll it without every
     * decode method taking the supplier as a parameter.
     */
    private static final ThreadLocal<BooleanSupplier> CANCEL = new ThreadLocal<>();

    /** Relative tempo range searched around the seed when fitting the grid. */
    private static final double GRID_TEMPO_SEARCH = 0.03;

    /**
     * bpm only with caller cancellation, checked periodically during decode.
     * Cancellation throws {@link Cancelled} rather than returning 0.0, so it
     * is not mistaken for "no estimate".
     */
    public static double detect(String path, BooleanSupplier cancel)
    {
        // Must be cleared in finally. Pooled threads would otherwise carry a stale supplier into a
        // later call that passed none.
        CANCEL.set(cancel);
        try { return analyze(path, MAX_SECONDS, 0, false).bpm; }
        finally { CANCEL.remove(); }
    }

    /**
     * Everything at once from one decode of the whole signal: tempo plus
     * beat phase.
     */
    public static Analysis analyze(String path) { return analyze(path, WHOLE_TRACK, 0, true); }

    /** Whole-signal analysis seeded by a known BPM. */
    public static Analysis analyzeAtBpm(String path, double knownBpm)
    {
        return analyze(path, WHOLE_TRACK, knownBpm, true);
    }

    /**
     * Core analyzer: one decode feeds both the tempo estimate (autocorrelation
     * of the onset envelope) and the beat phase fitted on the same envelope.
     *
     * @param maxSeconds decode cap in seconds ({@link #WHOLE_TRACK} = whole file)
     * @param forcedBpm  {@code <=0} = detect the tempo; {@code >0} = use this
     *                   tempo as the grid seed
     * @param refine     subsample tempo estimate plus a bounded local tempo
     *                   search around the seed (the search only when no tempo
     *                   is forced)
     */
    public static Analysis analyze(String path, int maxSeconds, double forcedBpm, boolean refine) {
        if (path == null) return EMPTY;
        File f = new File(path);
        if (!f.isFile()) return EMPTY;

        // MIDI files carry their tempo map as meta events - reading it back
        // is exact and cheaper than any decode path below.
        // No beat phase is derived.
        String lname = f.getName().toLowerCase();
        // This test runs before the decode branches, so a MIDI file never reaches the audio
        // decoders and never gets an envelope or a grid.
        if (lname.endsWith(".mid") || lname.endsWith(".midi") || lname.endsWith(".kar"))
            return new Analysis(midiBpm(f), new float[0], 0, 0, NO_GRID);

        try {
            EnvBuilder builder = new EnvBuilder();
            double rate;

            String name = f.getName().toLowerCase();
            if (name.endsWith(".zip"))
                rate = decodeZip(f, builder, maxSeconds);
            else if (name.endsWith(".mp3")) {
                // If JLayer rejects a file, the SPI decoder reopens it
                // through its own reader.
                try (InputStream in = new BufferedInputStream(
                        new FileInputStream(f), 64 * 1024)) {
                    rate = decodeMp3Stream(in, builder, maxSeconds);
                } catch (Cancelled c) {
                    // Cancellation must not fall into the Throwable branch below, or a cancelled
                    // MP3 would be decoded a second time through SPI.
                    throw c;
                } catch (Throwable jlayerFail) {
                    // The builder may already hold windows from JLayer's partial decode. SPI
                    // appends after them, so the envelope can start with leftover data.
                    rate = decodeSpi(f, builder, maxSeconds);
                }
            } else if (name.endsWith(".cdg")) {
                File mp3 = siblingMp3(f);
                if (mp3 != null)
                    try (InputStream in = new BufferedInputStream(
                            new FileInputStream(mp3), 64 * 1024)) {
                        rate = decodeMp3Stream(in, builder, maxSeconds);
                    }
                else
                    return EMPTY;
            } else
                rate = decodeAny(f, builder, maxSeconds);

            // Two views of one decode: the onset envelope and `level`, the
            // absolute loudness of each window.
            float[] env = builder.toArray();
            float[] levels = builder.levelArray();
            // Fewer than 16 windows, about 0.19 s at 44.1 kHz, is too short to autocorrelate. A
            // rate of 0 also means the zip held no mp3.
            if (env.length < 16 || rate <= 0) return EMPTY;
            // Envelope frames per second. For example, 44100 / 512 ≈ 86.13.
            double fps = rate / HOP;

            double seed = forcedBpm > 0 ? forcedBpm : tempoFromEnvelope(env, fps, refine);
            // No tempo means no grid to fit, but the envelope and levels are still returned to the
            // caller.
            if (seed <= 0) return new Analysis(0, env, fps, rate, NO_GRID, levels);

            // A forced tempo is used as given. Only a detected tempo is adjusted by the grid
            // search.
            boolean searchTempo = refine && forcedBpm <= 0;
            Grid grid = fitGrid(env, fps, seed, searchTempo);
            if (grid == null) return new Analysis(seed, env, fps, rate, NO_GRID, levels);

            // With a forced tempo the caller's exact value is kept, not the grid's rounded value.
            return new Analysis(searchTempo ? grid.bpm : seed, env, fps, rate, grid.offsetSec,
                    levels);
        } catch (Cancelled c) {
            throw c;  // the caller abandoned the work, not a bad file
        } catch (Throwable t) {
            System.err.println("[BpmDetector] " + f.getName() + ": " + t);
            return EMPTY;
        }
    }

    /**
     * Tempo read directly from a MIDI file's own meta events. Honors tempo
     * changes (dominant tempo wins by elapsed-time coverage), uses the
     * default 120 BPM when a file carries no Tempo message, and returns 0
     * for SMPTE-timed sequences. The result is rounded to 0.1 BPM.
     */
    private static double midiBpm(File f) {
        try {
            Sequence seq = MidiSystem.getSequence(f);
            // SMPTE timing counts frames instead of quarter notes, so there is no beat to derive a
            // tempo from.
            if (seq.getDivisionType() != Sequence.PPQ) return 0;  // no beats exist
            double ppq = seq.getResolution();
            if (ppq <= 0) return 0;

            // Collect every tempo message from every track, in tick order.
            List<long[]> tempos = new ArrayList<>();  // {tick, microsPerQuarter}
            for (Track tr : seq.getTracks())
                for (int i = 0; i < tr.size(); i++) {
                    MidiEvent ev = tr.get(i);
                    MidiMessage m = ev.getMessage();
                    if (m instanceof MetaMessage mm) {
                        byte[] d = mm.getData();
                        // Meta type 0x51 is Set Tempo: a 3-byte big-endian count of microseconds
                        // per quarter note.
                        if (mm.getType() == 0x51 && d.length >= 3) {
                            int us = ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
                            tempos.add(new long[]{ev.getTick(), us});
                        }
                    }
                }
            tempos.sort((a, b) -> Long.compare(a[0], b[0]));
            // Without a Tempo message at tick 0, 120 BPM applies from the start.
            if (tempos.isEmpty() || tempos.get(0)[0] != 0) tempos.add(0, new long[]{0, 500_000});

            long totalTicks = seq.getTickLength();
            Map<Integer, Double> timeByTempo = new HashMap<>();  // microsPerQuarter -> microseconds
            for (int i = 0; i < tempos.size(); i++) {
                long t0 = tempos.get(i)[0];
                long t1 = i + 1 < tempos.size() ? tempos.get(i + 1)[0] : totalTicks;
                // Guards against a tick length shorter than the last tempo event, which would give
                // a negative duration.
                if (t1 < t0) t1 = t0;
                int us = (int) tempos.get(i)[1];
                // Example: 960 ticks at ppq 480 with us = 500000 gives 2 quarters × 0.5 s =
                // 1,000,000 µs.
                double segMicros = (double) (t1 - t0) * us / ppq;  // tick -> microseconds
                // Equal tempos in separate sections are summed, so a tempo that recurs can
                // outweigh a single longer one.
                timeByTempo.merge(us, segMicros, Double::sum);
            }
            int dominant = 500_000;
            double best = -1;
            for (Map.Entry<Integer, Double> e : timeByTempo.entrySet())
                if (e.getValue() > best) { best = e.getValue(); dominant = e.getKey(); }

            // Example: 60,000,000 / 500,000 = 120.0 BPM. 461,538 µs gives 130.0 after rounding.
            double bpm = 60_000_000.0 / dominant;
            return Math.round(bpm * 10.0) / 10.0;
        } catch (Throwable t) {
            System.err.println("[BpmDetector] MIDI tempo read " + f.getName() + ": " + t);
            return 0;
        }
    }

    /** A .cdg's audio is the file with the extension swapped to .mp3. */
    private static File siblingMp3(File cdg) {
        String path = cdg.getAbsolutePath();
        int dot = path.lastIndexOf('.');
        if (dot < 0) return null;
        File mp3 = new File(path.substring(0, dot) + ".mp3");
        return mp3.isFile() ? mp3 : null;
    }

    /** Decodes the first .mp3 entry of a zip; 0 when there is none. */
    private static double decodeZip(File f, EnvBuilder builder, int maxSeconds) throws Exception
    {
        try (ZipFile zf = new ZipFile(f))
        {
            ZipEntry mp3 = null;
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements())
            {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                // Only the first .mp3 entry in entry order is used. Any others are ignored.
                if (e.getName().toLowerCase().endsWith(".mp3")) { mp3 = e; break; }
            }
            if (mp3 == null) return 0;
            try (InputStream is = new BufferedInputStream(zf.getInputStream(mp3), 64 * 1024))
            { return decodeMp3Stream(is, builder, maxSeconds); }
        }
    }

    /** Accumulate per-window raw energy, and onset = positive half-wave
     *  rectified change in that energy. */
    private static final class EnvBuilder
    {
        final ArrayList<Float> env = new ArrayList<>(8192);
        final ArrayList<Float> level = new ArrayList<>(8192);
        private double acc = 0, prevEnergy = 0;
        private int accN = 0;

        void addMono(double s) {
            acc += s * s;
            // One envelope value per HOP samples. A trailing partial window is never emitted.
            if (++accN >= HOP) {
                double energy = acc / accN;
                // Only rises in energy count as onsets. Decays are clamped to 0.
                env.add((float) Math.max(0, energy - prevEnergy));
                level.add((float) Math.sqrt(energy));
                prevEnergy = energy;
                acc = 0;
                accN = 0;
                BooleanSupplier c = CANCEL.get();
                // The cancel check runs once per window, not per sample, which keeps the poll
                // cheap.
                if (c != null && c.getAsBoolean()) throw new Cancelled();
            }
        }

        float[] toArray() { return toArray(env); }
        float[] levelArray() { return toArray(level); }
        private static float[] toArray(ArrayList<Float> a) {
            float[] r = new float[a.size()];
            for (int i = 0; i < r.length; i++) r[i] = a.get(i);
            return r;
        }
    }

    private static double decodeMp3Stream(InputStream in, EnvBuilder builder, int maxSeconds) throws Exception
    {
        Bitstream bitstream = new Bitstream(in);
        Decoder decoder = new Decoder();
        // This default is returned only when no frame reports a rate, for example when the stream
        // has no decodable frames.
        double rate = 44100.0;
        long samples = 0;
        long maxSamples = Long.MAX_VALUE;

        try
        {
            while (true)
            {
                Header header;
                if ((header = bitstream.readFrame()) == null) break;

                try {
                    SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    int ch = Math.max(1, out.getChannelCount());
                    if (out.getSampleFrequency() > 0)
                    {
                        rate = out.getSampleFrequency();
                        // The cap is recomputed from each frame's rate. Before the first valid
                        // rate, decoding is unlimited.
                        maxSamples = maxSeconds > 0 ? (long) (rate * maxSeconds) : Long.MAX_VALUE;
                    }
                    short[] pcm = out.getBuffer();
                    int len = out.getBufferLength();

                    // Samples are interleaved per channel. Any trailing partial frame is dropped.
                    for (int i = 0; i + ch <= len; i += ch) {
                        int mono = 0;
                        for (int c = 0; c < ch; c++) mono += pcm[i + c];
                        builder.addMono((mono / (double) ch) / 32768.0);
                    }
                    samples += len / ch;
                } catch (Cancelled c) {
                    throw c;
                } catch (Throwable ignored) {
                    // skip an undecodable frame rather than dropping the song
                }
                bitstream.closeFrame();
                // The cap is checked after the whole frame is fed, so decoding can run up to one
                // frame past maxSeconds.
                if (samples >= maxSamples) break;
            }
        }
        finally
        { try { bitstream.close(); } catch (Exception ignored) {} }
        return rate;
    }

    private static double decodeAny(File f, EnvBuilder builder, int maxSeconds) throws Exception
    {
        // The platform/SPI path first; FFmpeg is the fallback, and the
        // unsupported-format exception is only rethrown if it also fails.
        try
        {
            return decodeSpi(f, builder, maxSeconds);
        }
        catch (UnsupportedAudioFileException noProvider)
        {
            double rate = decodeFfmpeg(f, builder, maxSeconds);
            if (rate > 0) return rate;
            // The SPI exception is rethrown only when FFmpeg also produced nothing, so the log
            // shows the original cause.
            throw noProvider;
        }
    }

    private static double decodeFfmpeg(File f, EnvBuilder builder, int maxSeconds)
    {
        FFmpegAudioSource.Stream stream = FFmpegAudioSource.openStream(f);
        if (stream == null) return 0;

        AudioFormat fmt = FFmpegAudioSource.FORMAT;
        int ch = fmt.getChannels();
        double rate = fmt.getSampleRate();
        try
        {
            // Eight windows of 16-bit frames per read. For stereo that is 512 × 2 × 2 × 8 = 16384
            // bytes.
            byte[] buf = new byte[HOP * ch * 2 * 8];
            long framesRead = 0;
            long maxFrames = maxSeconds > 0 ? (long) (rate * maxSeconds) : Long.MAX_VALUE;
            int n;
            // The cap is checked before each read, so at most one extra buffer past maxSeconds is
            // decoded.
            while (framesRead < maxFrames && (n = stream.read(buf, 0, buf.length)) > 0)
            {
                int frames = n / (ch * 2);
                for (int i = 0; i < frames; i++)
                {
                    int off = i * ch * 2;
                    int mono = 0;
                    for (int c = 0; c < ch; c++)
                    {
                        int lo = buf[off + c * 2] & 0xff;
                        int hi = buf[off + c * 2 + 1];
                        // Little-endian 16-bit: the unsigned low byte plus the sign-carrying high
                        // byte.
                        mono += (short) ((hi << 8) | lo);
                    }
                    builder.addMono((mono / (double) ch) / 32768.0);
                }
                framesRead += frames;
            }
        }
        catch (Cancelled c)
        {
            throw c;
        }
        catch (Throwable t)
        {
            System.err.println("[BpmDetector] FFmpeg decode " + f.getName() + ": " + t);
            return 0;
        }
        finally
        {
            stream.close();
        }
        return rate;
    }

    private static double decodeSpi(File f, EnvBuilder builder, int maxSeconds) throws Exception
    {
        // 1 MiB read buffer.
        InputStream fis = new BufferedInputStream(new FileInputStream(f), 1 << 20);
        AudioInputStream raw;
        try { raw = AudioSystem.getAudioInputStream(fis); }
        catch (Throwable t) { try { fis.close(); } catch (Exception ignored) {} throw t; }

        AudioFormat base = raw.getFormat();
        int ch = Math.max(1, base.getChannels());
        double rate = base.getSampleRate() > 0 ? base.getSampleRate() : 44100;
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, (float) rate,
                16, ch, ch * 2, (float) rate, false);
        // Any other format (other encodings, other sample sizes, big-endian) is converted to
        // 16-bit little-endian signed PCM so the byte unpacking below applies. A stream already
        // in that format passes through unchanged.
        AudioInputStream in = base.matches(pcm)
                ? raw : AudioSystem.getAudioInputStream(pcm, raw);

        try
        {
            byte[] buf = new byte[HOP * ch * 2 * 8];
            long framesRead = 0;
            long maxFrames = maxSeconds > 0 ? (long) (rate * maxSeconds) : Long.MAX_VALUE;
            int n;
            // Here the read comes before the cap test, so one more buffer is read than in the
            // FFmpeg loop.
            while ((n = in.read(buf)) > 0 && framesRead < maxFrames)
            {
                int frames = n / (ch * 2);
                for (int i = 0; i < frames; i++) {
                    int off = i * ch * 2;
                    int mono = 0;
                    for (int c = 0; c < ch; c++) {
                        int lo = buf[off + c * 2] & 0xff, hi = buf[off + c * 2 + 1];
                        mono += (short) ((hi << 8) | lo);
                    }
                    builder.addMono((mono / (double) ch) / 32768.0);
                }
                framesRead += frames;
            }
        }
        finally { try { in.close(); } catch (Exception ignored) {} try { raw.close(); } catch (Exception ignored) {} }
        return rate;
    }

    private static double tempoFromEnvelope(float[] env, double fps) {
        return tempoFromEnvelope(env, fps, false);
    }

    /**
     * Autocorrelation over the lag range for [MIN_BPM,MAX_BPM], then fold
     * into [FOLD_LO,FOLD_HI]. With refine, a parabolic fit around the peak
     * gives subsample lag precision.
     */
    private static double tempoFromEnvelope(float[] env, double fps, boolean refine) {
        int n = env.length;
        double mean = 0;
        for (float v : env) mean += v;
        mean /= n;
        double[] x = new double[n];
        for (int i = 0; i < n; i++) x[i] = env[i] - mean;

        // Lag in frames. Example at fps ≈ 86.13: MAX_BPM 200 gives lag 25, and MIN_BPM 60 gives
        // lag 87.
        int lagMin = Math.max(1, (int) Math.floor(60.0 * fps / MAX_BPM));
        // Capped at n - 1 so every lag leaves at least one product to sum.
        int lagMax = Math.min(n - 1, (int) Math.ceil(60.0 * fps / MIN_BPM));
        if (lagMax <= lagMin) return 0;

        double bestScore = -1; int bestLag = -1;
        double[] scores = new double[lagMax - lagMin + 1];
        for (int lag = lagMin; lag <= lagMax; lag++) {
            double sum = 0;
            for (int i = 0; i + lag < n; i++) sum += x[i] * x[i + lag];
            // Dividing by the overlap length keeps long lags from being penalised merely for
            // having fewer terms.
            double score = sum / (n - lag);
            scores[lag - lagMin] = score;
            if (score > bestScore) { bestScore = score; bestLag = lag; }
        }
        if (bestLag <= 0) return 0;

        double lag = bestLag;
        if (refine && bestLag > lagMin && bestLag < lagMax) {
            int k = bestLag - lagMin;
            double lo = scores[k - 1], mid = scores[k], hi = scores[k + 1];
            double denom = lo - 2.0 * mid + hi;
            // Refinement applies only to a concave parabola. The vertex offset is trusted only
            // within half a frame.
            if (denom < 0) {
                double delta = 0.5 * (lo - hi) / denom;
                if (delta > -0.5 && delta < 0.5) lag = bestLag + delta;
            }
        }

        // Example: lag 40 at fps 86.13 gives 129.2 BPM. Lag 80 gives 64.6, which doubles to 129.2.
        double bpm = 60.0 * fps / lag;
        while (bpm < FOLD_LO) bpm *= 2;
        while (bpm > FOLD_HI) bpm /= 2;
        return Math.round(bpm * 10.0) / 10.0;
    }

    /** BPM plus a beat phase and its mean onset score. */
    public static final class Grid {
        public final double bpm;
        public final double offsetSec;
        public final double score;

        Grid(double bpm, double offsetSec, double score) {
            this.bpm = bpm; this.offsetSec = offsetSec; this.score = score;
        }
    }

    /**
     * Offset in seconds of the best-fitting beat phase at a fixed tempo, or
     * NO_GRID.
     */
    public static double firstBeatOffset(float[] env, double fps, double bpm) {
        Grid g = fitGrid(env, fps, bpm, false);
        return g == null ? NO_GRID : g.offsetSec;
    }

    /**
     * Fits a beat grid over the whole envelope by maximizing the mean onset
     * strength sampled on the grid. Phases are tried in quarter-frame steps;
     * with searchTempo the beat period is also varied within
     * ±GRID_TEMPO_SEARCH of the seed, otherwise the seed tempo is kept.
     */
    public static Grid fitGrid(float[] env, double fps, double seedBpm, boolean searchTempo) {
        if (env == null || fps <= 0 || seedBpm <= 0) return null;
        double seed = 60.0 * fps / seedBpm;
        // A period under 2 frames can't be sampled meaningfully. A period at or above the envelope
        // length leaves no second beat.
        if (seed < 2 || seed >= env.length) return null;
        // 121 periods span ±3% in steps of 0.05%.
        int steps = searchTempo ? 121 : 1;
        double lo = searchTempo ? seed * (1 - GRID_TEMPO_SEARCH) : seed;
        double hi = searchTempo ? seed * (1 + GRID_TEMPO_SEARCH) : seed;
        double bestScore = -1, bestPeriod = seed, bestPhase = 0;
        for (int step = 0; step < steps; step++) {
            double period = steps == 1 ? seed : lo + (hi - lo) * step / (steps - 1);
            if (period < 2 || period >= env.length) continue;
            for (double phase = 0; phase < period; phase += 0.25) {
                double sum = 0; int taps = 0;
                for (double t = phase; t < env.length - 1; t += period) { sum += at(env, t); taps++; }
                // Phases giving fewer than 4 beats inside the envelope are ignored, so a few lucky
                // taps can't win.
                if (taps < 4) continue;
                double score = sum / taps;
                if (score > bestScore) { bestScore = score; bestPeriod = period; bestPhase = phase; }
            }
        }
        // Stays -1 only if no phase reached 4 taps, because onset values are never negative.
        if (bestScore < 0) return null;
        // The offset is the first beat's time. Example: phase 10.5 frames at fps 86.13 ≈ 0.122 s.
        return new Grid(Math.round(60.0 * fps / bestPeriod * 10.0) / 10.0,
                bestPhase / fps, bestScore);
    }

    private static double at(float[] env, double t) {
        int i = (int) t;
        // Positions past either end clamp to the edge value instead of indexing out of range.
        if (i < 0) return env[0]; if (i >= env.length - 1) return env[env.length - 1];
        double f = t - i; return env[i] * (1 - f) + env[i + 1] * f;
    }
}

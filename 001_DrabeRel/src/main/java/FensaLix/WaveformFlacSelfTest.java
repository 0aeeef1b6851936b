package FensaLix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * Self-test: a .flac file, which Java Sound cannot read, must still produce a
 * waveform image with content through the FFmpeg fallback.
 *
 * The fixture is encoded with the bundled FFmpeg. The test ends with
 * Runtime.halt so that threads left behind cannot keep the JVM running.
 */
public final class WaveformFlacSelfTest {
    private static int passed = 0, failed = 0;
    private WaveformFlacSelfTest() {}

    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== WaveformFlacSelfTest ===");
        File dir = new File(System.getProperty("java.io.tmpdir"),
            "qup-waveform-flac");
        dir.mkdirs();
        File flac = new File(dir, "tone.flac");
        // A leftover fixture from an earlier run is removed so that the isFile and length checks
        // see this run's file only.
        flac.delete();

        // --- Build a real 4-second tone with the bundled encoder, so the test
        //     does not depend on a sample file being present.
        // A steady 220 Hz tone whose amplitude ramps from quiet to loud, so the
        // waveform has visible shape.
        final int SECONDS = 4, RATE = 44100;
        try {
            FFmpegFrameRecorder rec = new FFmpegFrameRecorder(flac, 0, 0, 2);
            rec.setFormat("flac");
            rec.setAudioCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_FLAC);
            rec.setSampleRate(RATE);
            rec.setAudioChannels(2);
            rec.start();
            int chunk = RATE / 10;   // 0.1 s
            for (int c = 0; c < SECONDS * 10; c++) {
                short[] buf = new short[chunk * 2];
                // Amplitude climbs linearly from 0.15 to just under 0.95 over the 40 chunks. Times
                // 30000 this peaks near 28500, within the short range.
                double amp = 0.15 + 0.8 * (c / (SECONDS * 10.0));   // quiet -> loud
                for (int i = 0; i < chunk; i++) {
                    // A running sample index keeps the sine phase continuous across the chunk
                    // boundaries.
                    long n = (long) c * chunk + i;
                    short v = (short)(Math.sin(2 * Math.PI * 220 * n / RATE) * amp * 30000);
                    // Both channels get the same sample, interleaved left then right.
                    buf[i * 2] = v;
                    buf[i * 2 + 1] = v;
                }
                rec.recordSamples(RATE, 2, ShortBuffer.wrap(buf));
            }
            rec.stop();
            rec.release();
        } catch (Throwable t) {
            check(false, "could not build a FLAC fixture with the bundled FFmpeg: " + t);
            // finish() halts the JVM, so the return after it is never reached.
            finish(); return;
        }

        // --- The fixture exists and is not empty.
        check(flac.isFile() && flac.length() > 0, "built a real .flac (" + flac.length() + " bytes)");

        // Java Sound must fail on it, otherwise the fallback is not exercised.
        boolean spiRefuses;
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(flac)) {
            spiRefuses = false;
        } catch (Throwable t) {
            spiRefuses = true;
        }
        check(spiRefuses, "javax.sound REFUSES the .flac -- which is the premise. "
            + "If a FLAC provider ever reaches the classpath this stops testing the "
            + "FFmpeg fallback and should say so rather than pass for the wrong reason");

        // --- The thing under test: a waveform image actually comes out. ---
        WaveformPanel panel = new WaveformPanel();
        panel.loadSong(flac.getAbsolutePath(), SECONDS);
        BufferedImage img = null;
        // The image may be built in the background, so poll for it.
        for (int i = 0; i < 200 && img == null; i++) {
            Thread.sleep(100);
            img = panel.waveImageForTest();
        }
        check(img != null,
            "a waveform image was produced for the .flac -- via the FFmpeg fallback, "
            + "since Java Sound could not read a byte of it");

        // --- And it has CONTENT, not a blank panel-coloured rectangle.
        if (img != null) {
            long distinct = 0;
            Set<Integer> seen = new HashSet<>();
            // One pixel in every 7×7 block is sampled. More than one distinct colour proves
            // something besides the background was drawn.
            for (int x = 0; x < img.getWidth(); x += 7)
                for (int y = 0; y < img.getHeight(); y += 7)
                    seen.add(img.getRGB(x, y));
            distinct = seen.size();
            System.out.println("   the rendered waveform has " + distinct
                + " distinct sampled colours");
            check(distinct > 1, "and it has actual CONTENT, not a blank panel-coloured rectangle");
        }

        flac.delete();
        finish();
    }

    private static void finish() {
        System.out.println();
        System.out.println(failed == 0 ? "ALL PASSED (" + passed + " checks)"
            : failed + " FAILED of " + (passed + failed));
        System.out.flush();
        // halt skips shutdown hooks and non-daemon threads, so stray background threads cannot
        // keep the process alive. The exit code is 0 only when no check failed.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }
}

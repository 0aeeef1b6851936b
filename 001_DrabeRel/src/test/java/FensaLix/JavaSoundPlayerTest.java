/*
 * Runs JavaSoundPlayer on WAV tones written to a temporary folder and captures what it sends out
 * through a PlayerSinks implementation. Tests cover playing to the end at the output's pace,
 * restarting from the end-of-track call, pitch shift measured by zero crossings, the crossfade
 * between karaoke and filler, a waveform seek after a quick song change, the crossfade panel's
 * Manual button, and refusal of files that are not audio. The data home and preferences are
 * redirected to a per-class temporary folder before any test runs.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import DrabeRel.Filler.FillerEntry;
import DrabeRel.Filler.FillerPlayer;
import DrabeRel.Filler.FillerPlaylistEngine;

/**
 * The karaoke player on a WAV made here, played out on the machine's (null) sound output.
 * Pitch needs the qup_soundtouch native (stubs/native/build.sh) on jna.library.path.
 */
class JavaSoundPlayerTest {

    /**
     * Shared by every test because the data home is set once; dir below is fresh for each test and
     * holds its WAVs.
     */
    @TempDir
    static Path home;

    @TempDir
    Path dir;

    @BeforeAll
    static void dataHome() {
        System.setProperty("qup.dataHome", home.toString());
        // Points the preferences root at the temporary folder as well.
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
    }

    /** What the player sends out: the output PCM, its last level, and the end of the track. */
    static final class Capture implements PlayerSinks {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Starts at -96, the floor the crossfade test waits to see again as silence.
         */
        volatile float db = -96f;
        /**
         * volatile because the player's threads set these fields while the test thread reads them.
         */
        volatile SmartCrossfade crossfade;
        volatile Runnable onEnd;
        /**
         * synchronized because the player writes from its own thread while the test reads the
         * buffer's size and bytes.
         */
        @Override public synchronized void spectrumPcm(byte[] b, int n) { pcm.write(b, 0, n); }
        @Override public void vuLevels(float l, float r) { db = Math.max(l, r); }
        /**
         * Counts down before running onEnd, so a waiter is released even when onEnd starts another
         * song.
         */
        @Override public void trackEnded() {
            ended.countDown();
            Runnable r = onEnd;
            if (r != null) r.run();
        }
        @Override public void crossfadeReady(SmartCrossfade sc) { crossfade = sc; }
    }

    private File sineWav(double hz, double seconds) throws Exception {
        // 44.1 kHz, 16-bit, two channels, signed, little-endian: four bytes per frame, the layout
        // that frequency reads.
        AudioFormat f = new AudioFormat(44100f, 16, 2, true, false);
        int frames = (int) (44100 * seconds);
        byte[] b = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * hz * i / 44100.0));
            for (int c = 0; c < 2; c++) {
                b[i * 4 + c * 2] = (byte) s;
                b[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        File wav = dir.resolve("tone-" + (int) hz + ".wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, frames), AudioFileFormat.Type.WAVE, wav);
        return wav;
    }

    /** Frequency of the left channel from its rising zero crossings. */
    private static double frequency(byte[] pcm) {
        // Counts negative-to-nonnegative steps, one per cycle; for example 880 rises over 88200
        // frames give 880 * 44100 / 88200 = 440 Hz.
        int frames = pcm.length / 4, rises = 0;
        short prev = 0;
        for (int i = 0; i < frames; i++) {
            short s = (short) ((pcm[i * 4] & 0xff) | (pcm[i * 4 + 1] << 8));
            if (prev < 0 && s >= 0) rises++;
            prev = s;
        }
        return rises * 44100.0 / frames;
    }

    @Test
    void aWavPlaysToItsEndWithTheClockAdvancing() throws Exception {
        Capture sink = new Capture();
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, sink);
        String wav = sineWav(440, 1.5).getPath();
        assertTrue(p.loadKaraokeMP3Track(wav));
        // A 1.5 s file reports 2 here, so the length is given in whole seconds.
        assertEquals(2, p.songLengthSeconds);
        long t0 = System.nanoTime();
        assertTrue(p.play());
        // A sound server may take a moment to wake its output; the clock waits with it.
        long until = System.currentTimeMillis() + 5000;
        while (p.getCurrentTime() < 300 && System.currentTimeMillis() < until) Thread.sleep(10);
        // Once the clock passes 300 ms, 400 ms of sleep must add more than 250 ms, showing the
        // clock advances in real time.
        double early = p.getCurrentTime();
        Thread.sleep(400);
        double later = p.getCurrentTime();
        assertTrue(early >= 300 && later - early > 250, "clock " + early + " -> " + later + " ms");
        assertTrue(sink.ended.await(10, TimeUnit.SECONDS), "the end of the track is reported");
        double wall = (System.nanoTime() - t0) / 1e9;
        // A 1.5 s track ending after more than 1.3 s of wall time shows playback was paced by the
        // output.
        assertTrue(wall > 1.3, "played at the output's pace, not at decode speed (" + wall + " s)");
        assertFalse(p.isPlaying());
        // The captured PCM must match 1.5 s of 4-byte frames, 264600 bytes, within 4096 bytes.
        assertEquals(1.5 * 44100 * 4, sink.pcm.size(), 4 * 1024);

        // A song started from the end-of-track call (the karaoke EOF's next song) plays on.
        CountDownLatch restarted = new CountDownLatch(1);
        // Cleared first, so the restarted song does not restart yet again at its own end.
        sink.onEnd = () -> {
            sink.onEnd = null;
            if (p.loadKaraokeMP3Track(wav) && p.play()) restarted.countDown();
        };
        assertTrue(p.loadKaraokeMP3Track(wav));
        assertTrue(p.play());
        assertTrue(restarted.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertTrue(p.isPlaying(), "the next song is playing");
        p.shutdownAndJoin();
    }

    @Test
    void pitchUpTwoSemitonesRaisesTheTone() throws Exception {
        Capture sink = new Capture();
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, sink);
        assertTrue(p.loadKaraokeMP3Track(sineWav(440, 1.0).getPath()));
        p.setPitchSemiTones(2f);
        assertTrue(p.play());
        assertTrue(sink.ended.await(10, TimeUnit.SECONDS));
        byte[] out = sink.pcm.toByteArray();
        // Skip SoundTouch's settling at the start.
        byte[] middle = java.util.Arrays.copyOfRange(out, out.length / 4, out.length * 3 / 4 / 4 * 4);
        double hz = frequency(middle);
        // Two semitones up is 440 * 2^(2/12), about 493.9 Hz, allowed within 6 Hz.
        assertEquals(440 * Math.pow(2, 2 / 12.0), hz, 6, "output tone " + hz + " Hz");
        p.shutdownAndJoin();
    }

    @Test
    void theCrossfadeMovesGainFromKaraokeToFiller() throws Exception {
        Capture sink = new Capture();
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, sink);
        // Read right after construction, so the player must have handed over its crossfade through
        // crossfadeReady by then.
        SmartCrossfade sc = sink.crossfade;
        assertTrue(p.loadKaraokeMP3Track(sineWav(440, 3).getPath()));
        sc.setMode(SmartCrossfade.CrossfadeMode.MANUAL);
        // Level 0 is the karaoke end: karaoke heard, filler level 0.
        sc.setManualLevel(0f);
        assertTrue(p.play());
        long until = System.currentTimeMillis() + 5000;
        while (p.getCurrentTime() < 300 && System.currentTimeMillis() < until) Thread.sleep(10);
        assertTrue(sink.db > -12f, "karaoke heard at the karaoke end: " + sink.db + " dBFS");
        assertEquals(0f, sc.getFillerLevel());

        sc.setManualLevel(1f);
        until = System.currentTimeMillis() + 3000;
        while (sink.db > -96f && System.currentTimeMillis() < until) Thread.sleep(10);
        assertEquals(-96f, sink.db, "karaoke silent at the filler end");
        assertEquals(1f, sc.getFillerLevel());
        p.shutdownAndJoin();
    }

    @Test
    void manualChosenAfterAFadeDownGivesTheFillerTheFadersLevel() throws Exception {
        Capture sink = new Capture();
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, sink);
        SmartCrossfade sc = sink.crossfade;
        FillerPlayer filler = new FillerPlayer(new FillerPlaylistEngine());
        filler.setFadeMs(100);
        filler.setEnabled(true);
        filler.playEntry(new FillerEntry(sineWav(660, 5).getPath(), FillerEntry.Type.FILE));
        sc.setFadeListener(filler);
        sc.setFadeDurationMs(100);
        long until = System.currentTimeMillis() + 5000;
        while ((!filler.isPlaying() || filler.getCurrentVolume() < filler.getVolume()) && System.currentTimeMillis() < until) Thread.sleep(10);
        assertTrue(p.loadKaraokeMP3Track(sineWav(440, 3).getPath()));
        // Signals the karaoke start, after which the filler must fade down to 0.
        sc.onKaraokeStart();
        assertTrue(p.play());
        until = System.currentTimeMillis() + 5000;
        while (filler.getCurrentVolume() > 0 && System.currentTimeMillis() < until) Thread.sleep(10);
        assertEquals(0, filler.getCurrentVolume(), "the filler faded down under the song");

        // The fader level is set before the switch to Manual, so Manual starts at 0.5 and the
        // filler must rise back to its full volume.
        sc.setManualLevel(0.5f);
        sc.setMode(SmartCrossfade.CrossfadeMode.MANUAL);
        until = System.currentTimeMillis() + 3000;
        while (filler.getCurrentVolume() < filler.getVolume() && System.currentTimeMillis() < until) Thread.sleep(10);
        assertEquals(filler.getVolume(), filler.getCurrentVolume(), "the filler is back up under the fader");
        assertEquals(0.5f, sc.getFillerLevel());
        filler.shutdown();
        p.shutdownAndJoin();
    }

    @Test
    void theWaveformSeeksByTheNewSongsLengthAfterAQuickSongChange() throws Exception {
        // The first song says 60 s but holds 30 s: its scan corrects the length, after the next song is loaded.
        String first = sineWav(440, 30).getPath(), next = sineWav(660, 20).getPath();
        // Starts at -1, so a click that never seeks fails the check.
        java.util.concurrent.atomic.AtomicInteger sought = new java.util.concurrent.atomic.AtomicInteger(-1);
        WaveformPanel w = new WaveformPanel();
        w.setSize(1000, 100);
        w.registerSeekable(sought::set, 0);
        // The first song is given as 60 s though its file holds 30 s, and the next song is loaded
        // at once, before the first song's scan can correct its length.
        w.loadSong(first, 60);
        w.loadSong(next, 20);
        // Gives the scans time to finish, including the first song's late length correction.
        Thread.sleep(3000);
        // A release at x = 500 on a 1000-wide panel is the middle: 10 s of the 20 s song, whereas
        // the first song's corrected 30 s would give 15.
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new java.awt.event.MouseEvent(w,
                java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 500, 50, 1, false, java.awt.event.MouseEvent.BUTTON1)));
        // An empty task queued behind the click runs only after the click's events are handled.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(10, sought.get(), "a click at the middle of the 20 s song");
    }

    /**
     * Depth-first search of the component tree for the first button with exactly this text; null
     * when none is found.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton b && text.equals(b.getText())) return b;
            AbstractButton in = k instanceof Container kc ? button(kc, text) : null;
            if (in != null) return in;
        }
        return null;
    }

    @Test
    void manualStartsAtTheLevelTheFaderShows() throws Exception {
        Capture sink = new Capture();
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, sink);
        SmartCrossfade sc = sink.crossfade;
        CrossfadePanel[] panel = new CrossfadePanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new CrossfadePanel();
            panel[0].setCrossfade(sc);
            // A slider value of 70 must give a filler level of 0.7 and a karaoke gain of 0.3 once
            // Manual is pressed.
            panel[0].setSliderValue(70);
            // doClick(0) presses the button with no visual hold time.
            button(panel[0], "Manual").doClick(0);
        });
        assertEquals(SmartCrossfade.CrossfadeMode.MANUAL, sc.getMode());
        assertEquals(0.7f, sc.getFillerLevel(), 1e-6f);
        assertEquals(0.3f, sc.karaokeGain(), 1e-6f);
        p.shutdownAndJoin();
    }

    @Test
    void aFileOfRandomBytesIsRefused() throws Exception {
        byte[] noise = new byte[400_000];
        // Seeded, so the same bytes are written on every run.
        new Random(17).nextBytes(noise);
        File junk = dir.resolve("noise.mp3").toFile();
        Files.write(junk.toPath(), noise);
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, new Capture());
        assertFalse(p.loadKaraokeMP3Track(junk.getPath()));
    }

    @Test
    void anUnreadableFileIsRefused() throws Exception {
        File junk = dir.resolve("broken.mp3").toFile();
        // 24 characters repeated 40 times: a 960-byte file of plain text.
        Files.write(junk.toPath(), "this is not audio at all".repeat(40).getBytes());
        JavaSoundPlayer p = new JavaSoundPlayer(null, null, new Capture());
        assertFalse(p.loadKaraokeMP3Track(junk.getPath()));
        // After a refused load, play must refuse too.
        assertFalse(p.play(), "nothing loaded, nothing plays");
        assertFalse(p.isPlaying());
    }
}

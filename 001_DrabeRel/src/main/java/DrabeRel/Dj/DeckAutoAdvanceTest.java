/*
 * Drives deck A of a DeckMixer through real playback of generated tone files and checks that when
 * a track ends by itself, the path queued for that deck is loaded and starts playing. main starts
 * a watchdog and calls run, which builds WAV fixtures and two MP4s through an external ffmpeg,
 * then runs each case in turn on one shared mixer. Every case begins by stopping the deck(s) and
 * clearing the queue(s), so state from the previous case cannot leak in. Results accumulate in two
 * static counters through check, and the final counts decide the process exit code.
 */
package DrabeRel.Dj;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * Checks automatic-next on Deck A across the wav/mp4 format combinations, plus
 * the guard cases.
 *
 * <p>After each transition the test asserts that the deck is (a) on the second
 * track's path, (b) the queue was actually consumed, (c) the player is playing
 * (not loaded-and-stopped), and (d) its position is moving.</p>
 *
 * <p>Guard cases: a manual Stop or Pause must NOT advance, deck B is not
 * touched by deck A's advance, and a replay after a natural EOF still detects
 * its own EOF.</p>
 */
public final class DeckAutoAdvanceTest {

    /**
     * Shared by every case: check increments them, and main reads failed to choose the exit code.
     */
    private static int passed = 0;
    private static int failed = 0;

    /**
     * Sample rate used both to generate the tone samples and to fill the WAV header, so the two
     * always agree.
     */
    private static final int SR = 44100;

    private DeckAutoAdvanceTest() { }

    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    /**
     * Runs all cases under a daemon watchdog that halts the JVM if the run
     * takes longer than 120s. The exit code is 0 when every check passed.
     */
    public static void main(String[] args) {
        // If the run is still going after 120 s, this thread ends the JVM with code 3, which keeps
        // a timeout apart from pass (0) and fail (1). As a daemon it never keeps the JVM alive on
        // its own.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(120_000); } catch (InterruptedException ie) { return; }
            System.err.println("[deckAutoAdvanceTest] WATCHDOG: still running after 120s, halting");
            Runtime.getRuntime().halt(3);
        }, "advance-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        System.out.println("=== DeckAutoAdvanceTest ===");
        // An exception escaping run counts as one failure, so the exit code becomes nonzero even
        // when no check had failed yet.
        try { run(); } catch (Throwable t) {
            System.out.println("  FAIL: harness threw " + t);
            t.printStackTrace(System.out);
            failed++;
        }
        System.out.println();
        System.out.println("=== " + passed + " passed, " + failed + " failed ===");
        System.out.flush();
        // halt ends the JVM at once, without running shutdown hooks or waiting for other threads.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }

    private static void run() throws Exception {
        // Fixtures are written again on every run under fixed names, overwriting the previous
        // files.
        File dir = new File(System.getProperty("java.io.tmpdir"), "qup-auto-advance");
        dir.mkdirs();
        File wavA = writeTone(dir, "advance-a.wav", 440.0, 3.0);
        File wavB = writeTone(dir, "advance-b.wav", 660.0, 3.0);
        // 20 s long so that deck B is still playing while deck A runs through its 3 s track and
        // the handoff in runSameDeckOnly.
        File wavLong = writeTone(dir, "advance-long.wav", 550.0, 20.0);
        // MP4 fixtures: a tone WAV muxed with an ffmpeg test pattern.
        File mp4A = muxToneVideo(dir, "advance-a-src.wav", "advance-a.mp4", 440.0, 3.0);
        File mp4B = muxToneVideo(dir, "advance-b-src.wav", "advance-b.mp4", 660.0, 3.0);
        // If ffmpeg is missing or fails, muxToneVideo returns null and run returns here, so none
        // of the playback cases run, WAV-only ones included.
        check(mp4A != null && mp4B != null, "mp4 fixtures generated via the shipped ffmpeg.exe");
        if (mp4A == null || mp4B == null) return;

        DeckMixer mix = DeckMixer.create();

        // Auto-advance across every format combination.
        runAdvance(mix, "mp3->mp3", wavA, wavB, false);
        runAdvance(mix, "mp4->mp3", mp4A, wavB, true);
        runAdvance(mix, "mp4->mp4", mp4A, mp4B, true);

        // Guards.
        runNoAdvanceOnStop(mix, wavA, wavB);
        runNoAdvanceOnPause(mix, wavA, wavB);
        runSameDeckOnly(mix, wavA, wavB, wavLong);
        runReplayAfterEofRearms(mix, wavA, wavB);
    }

    // -- combination cases ---------------------------------------------------

    private static void runAdvance(DeckMixer mix, String label, File first, File second,
                                   boolean firstIsVideo) throws Exception {
        System.out.println();
        System.out.println("-- " + label + " --");
        Deck a = mix.deck(Deck.Id.A);
        // Clear any carry-over from a prior case: deck channel + queue.
        a.stop();
        mix.queue(Deck.Id.A).clear();

        // The queue is filled only after the load succeeds, so the second path is waiting before
        // play starts the first track.
        boolean loaded = a.load(first.getPath());
        check(loaded, label + ": first track loads");
        if (!loaded) return;
        mix.queue(Deck.Id.A).add(second.getPath());
        a.play();
        // Gives playback 300 ms to start before isPlaying is asserted.
        Thread.sleep(300);
        check(a.player().isPlaying(), label + ": first track is playing");

        if (firstIsVideo) {
            DeckVideoSource v = a.video();
            // The result of this wait is not checked; it only allows up to 1500 ms before isLoaded
            // is asserted.
            waitFor(() -> v.frameVersion() >= 0, 1500);
            check(v.isLoaded(), label + ": video source opened for the first (video) track");
        }

        // Wait for the auto-advance flip: a 3s track plus headroom for the handoff.
        boolean advanced = waitFor(
                () -> second.getPath().equals(a.loadedPath()), 8_000);
        // The failure message reads loadedPath again, so it shows the value at that moment, not
        // necessarily the last polled one.
        check(advanced,
                label + ": deck advances to the SECOND track's path within 8s (was "
                        + a.loadedPath() + ")");
        if (!advanced) return;

        // The advance must take the entry out of the queue; a path left behind would be played
        // again on the next end of track.
        check(mix.queue(Deck.Id.A).isEmpty(),
                label + ": the queue entry was consumed, not left behind");

        // Not just loaded, but genuinely playing + position moving.
        boolean playing = waitFor(() -> a.player().isPlaying(), 3_000);
        check(playing, label + ": the second track is playing, not just loaded");
        // Two samples 500 ms apart must differ strictly, which proves playback is running and not
        // just reported as playing.
        double t0 = a.elapsedSecondsExact();
        Thread.sleep(500);
        double t1 = a.elapsedSecondsExact();
        check(t1 > t0, label + ": position genuinely advances on the new track ("
                + fmt(t0) + "s -> " + fmt(t1) + "s)");

        // Teardown stops the deck and empties the queue, then pauses 200 ms before the next case
        // starts.
        a.stop();
        mix.queue(Deck.Id.A).clear();
        Thread.sleep(200);
    }

    private static void runNoAdvanceOnStop(DeckMixer mix, File first, File second) throws Exception {
        System.out.println();
        System.out.println("-- manual Stop does NOT advance --");
        Deck a = mix.deck(Deck.Id.A);
        a.stop();
        mix.queue(Deck.Id.A).clear();
        a.load(first.getPath());
        mix.queue(Deck.Id.A).add(second.getPath());
        a.play();
        Thread.sleep(400);
        check(a.player().isPlaying(), "stop-case: first track is playing before the stop");
        a.stop();
        // Waits a full second after the stop so that an advance, if the stop set one off, has time
        // to show in loadedPath.
        Thread.sleep(1_000);
        check(first.getPath().equals(a.loadedPath()),
                "manual Stop: the deck stays on the track it was stopped on, no advance");
        check(!mix.queue(Deck.Id.A).isEmpty(),
                "manual Stop: the queued next track is still waiting, not consumed");
        check(!a.player().isPlaying(), "manual Stop: the deck is actually stopped");
        mix.queue(Deck.Id.A).clear();
    }

    private static void runNoAdvanceOnPause(DeckMixer mix, File first, File second) throws Exception {
        System.out.println();
        System.out.println("-- manual Pause does NOT advance --");
        Deck a = mix.deck(Deck.Id.A);
        a.stop();
        mix.queue(Deck.Id.A).clear();
        a.load(first.getPath());
        mix.queue(Deck.Id.A).add(second.getPath());
        a.play();
        Thread.sleep(400);
        // Paused about 400 ms into a 3 s track, so the natural end is never reached while paused.
        a.pause();
        Thread.sleep(1_000);
        check(first.getPath().equals(a.loadedPath()),
                "manual Pause: the deck stays on the track it was paused on, no advance");
        check(!mix.queue(Deck.Id.A).isEmpty(),
                "manual Pause: the queued next track is still waiting, not consumed");
        a.stop();
        mix.queue(Deck.Id.A).clear();
    }

    private static void runSameDeckOnly(DeckMixer mix, File first, File second, File bTrack) throws Exception {
        System.out.println();
        System.out.println("-- advance is same-deck only -- deck B is untouched --");
        Deck a = mix.deck(Deck.Id.A);
        Deck b = mix.deck(Deck.Id.B);
        a.stop();  b.stop();
        mix.queue(Deck.Id.A).clear();
        mix.queue(Deck.Id.B).clear();

        b.load(bTrack.getPath());
        b.play();
        Thread.sleep(300);
        // Recorded after B has started playing and before A is touched, so any change seen later
        // comes from A's activity.
        String bPathBefore = b.loadedPath();

        a.load(first.getPath());
        mix.queue(Deck.Id.A).add(second.getPath());
        a.play();
        boolean advanced = waitFor(
                () -> second.getPath().equals(a.loadedPath()), 8_000);
        check(advanced, "same-deck-only: deck A still advances on its own");
        check(bPathBefore.equals(b.loadedPath()),
                "same-deck-only: deck B's loaded track never changed because of A's advance");
        check(b.player().isPlaying(), "same-deck-only: deck B kept playing throughout, undisturbed");

        a.stop();  b.stop();
        mix.queue(Deck.Id.A).clear();
        mix.queue(Deck.Id.B).clear();
    }

    private static void runReplayAfterEofRearms(DeckMixer mix, File first, File second) throws Exception {
        System.out.println();
        System.out.println("-- replay after natural EOF re-arms EOF detection --");
        Deck a = mix.deck(Deck.Id.A);
        a.stop();
        mix.queue(Deck.Id.A).clear();
        a.load(first.getPath());
        a.play();
        // First play runs to its natural end with an empty queue, stopping the deck.
        Thread.sleep(300);
        check(a.player().isPlaying(), "replay-case: first play is playing");
        // With an empty queue, the natural end must stop the deck; a 3 s track leaves ample margin
        // inside 8 s.
        boolean stoppedOnEmptyQueue = waitFor(() -> !a.player().isPlaying(), 8_000);
        check(stoppedOnEmptyQueue, "replay-case: deck stops on its own natural EOF with an empty queue");

        // Second play() of the same track must reach and detect its own EOF again.
        a.play();
        Thread.sleep(300);
        check(a.player().isPlaying(), "replay-case: second play() actually starts playing");
        boolean endedAgain = waitFor(() -> !a.player().isPlaying(), 8_000);
        check(endedAgain,
                "replay-case: second play reaches its OWN natural EOF and stops (not a zombie "
                        + "-- isEOF() fired again after the guard was re-armed)");

        // Third play with a queued next track still advances.
        mix.queue(Deck.Id.A).add(second.getPath());
        a.play();
        Thread.sleep(300);
        boolean advanced = waitFor(
                () -> second.getPath().equals(a.loadedPath()), 8_000);
        check(advanced, "replay-case: third play still advances to the queued track");

        a.stop();
        mix.queue(Deck.Id.A).clear();
    }

    // -- helpers -------------------------------------------------------------

    /** 16-bit stereo PCM WAV sine tone. */
    private static File writeTone(File dir, String name, double freq, double seconds) throws Exception {
        // For 3.0 s: 44100 × 3.0 = 132300 frames, and at 4 bytes per frame (two channels of 16
        // bits) that gives 529200 data bytes.
        int frames = (int) (SR * seconds);
        byte[] data = new byte[frames * 4];
        for (int f = 0; f < frames; f++) {
            // Amplitude 12000 keeps the sine well inside the signed 16-bit range of ±32767.
            short v = (short) (Math.sin(2 * Math.PI * freq * f / SR) * 12000);
            int i = f * 4;
            // Each sample is stored low byte first (little-endian), and the right channel copies
            // the left channel's two bytes.
            data[i] = (byte) (v & 0xff);            data[i + 1] = (byte) ((v >> 8) & 0xff);
            data[i + 2] = data[i];                  data[i + 3] = data[i + 1];
        }
        File out = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(wavHeader(data.length)); fos.write(data); }
        return out;
    }

    /** 44-byte RIFF/WAVE/fmt/data header, stereo 16-bit. */
    private static byte[] wavHeader(int dataLen) {
        // 44100 frames × 2 channels × 2 bytes = 176400 bytes per second.
        int byteRate = SR * 2 * 2;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is 36 + dataLen, which is the whole file length minus the 8 bytes of
        // the RIFF id and size.
        b.put("RIFF".getBytes()); b.putInt(36 + dataLen); b.put("WAVE".getBytes());
        // The fmt chunk is 16 bytes long, audio format 1 is PCM, and there are 2 channels.
        b.put("fmt ".getBytes()); b.putInt(16); b.putShort((short) 1); b.putShort((short) 2);
        // Block align is 4 bytes (2 channels × 2 bytes) at 16 bits per sample.
        b.putInt(SR); b.putInt(byteRate); b.putShort((short) 4); b.putShort((short) 16);
        b.put("data".getBytes()); b.putInt(dataLen);
        return b.array();
    }

    /** Mux a tone with an ffmpeg test pattern into an MP4; null if ffmpeg fails. */
    private static File muxToneVideo(File dir, String wavName, String mp4Name,
                                     double freq, double seconds) {
        try {
            File wav = writeTone(dir, wavName, freq, seconds);
            File out = new File(dir, mp4Name);
            // The relative path resolves against the working directory, so the run must start
            // where the plugins folder is reachable.
            File ffmpeg = new File("plugins/bin/ffmpeg/ffmpeg.exe");
            // The video is a generated lavfi test pattern and the audio is the WAV; -t and
            // -shortest hold the output to the tone's length, and -y overwrites an existing
            // output.
            ProcessBuilder pb = new ProcessBuilder(
                    ffmpeg.getAbsolutePath(), "-y",
                    "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=30",
                    "-i", wav.getAbsolutePath(),
                    "-t", String.valueOf(seconds),
                    "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "192k",
                    "-shortest", out.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Draining the merged output keeps ffmpeg from blocking on a full pipe, which would
            // leave waitFor hanging.
            p.getInputStream().readAllBytes();
            int exit = p.waitFor();
            // Both a zero exit code and an existing output file are required; otherwise the result
            // is null.
            return (exit == 0 && out.isFile()) ? out : null;
        } catch (Exception e) {
            // Any exception, including a missing executable, turns into null, and run reports that
            // as a failed fixture check.
            return null;
        }
    }

    private static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time measured from the call.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (cond.getAsBoolean()) return true;
            // Polls every 50 ms, so a condition is noticed at most about 50 ms after it becomes
            // true.
            Thread.sleep(50);
        }
        // One last evaluation after the deadline, so a condition that turns true during the final
        // sleep still counts.
        return cond.getAsBoolean();
    }

    /**
     * Three decimals, e.g. 1.23456 becomes "1.235" in the position message.
     */
    private static String fmt(double v) { return String.format("%.3f", v); }
}

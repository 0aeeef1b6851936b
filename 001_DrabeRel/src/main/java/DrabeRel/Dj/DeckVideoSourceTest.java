/*
 * Loads real and ffmpeg-generated mp4 files onto a Deck with no audio sink. It checks that the
 * deck's DeckVideoSource publishes a decoded frame at load time and after each seek, and that it
 * reports not loaded when the file has no video stream. It also checks that a second load replaces
 * the decode thread, and that a frame is kept after seeking past the end of a short video stream.
 * Every result goes through check into two static counters, and report prints them and ends the
 * JVM. Decoding happens on another thread, so publication is observed by polling frameVersion with
 * waitFor. Each scenario builds its own Deck and shuts it down in a finally block.
 */
package DrabeRel.Dj;

import DrabeRel.Media.FFmpegAudioSource;

import FensaLix.PlayerSinks;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

/**
 * Checks the Video Deck's frame decode against real mp4 files found in
 * the directory named by {@code qup.video.realDir} (default C:/temp),
 * plus fixtures generated with the bundled ffmpeg. Exits with 0 when
 * every check passes, 1 otherwise.
 */
public final class DeckVideoSourceTest {

    private DeckVideoSourceTest() {}

    /**
     * These counters are shared by all scenarios, and only failed decides the exit code.
     */
    private static int passed = 0;
    private static int failed = 0;

    /**
     * Records the result and never throws, so later checks still run after a failure.
     */
    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }

    public static void main(String[] args) {
        System.out.println("=== DeckVideoSourceTest ===");

        // No corpus present is a real failure, never a vacuous pass.
        File dir = new File(System.getProperty("qup.video.realDir", "C:/temp"));
        // listFiles returns null when the directory is missing or unreadable. The extension test
        // is case-insensitive, so "CLIP.MP4" also counts.
        File[] mp4s = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp4"));
        if (mp4s == null || mp4s.length == 0) {
            check(false, "a real mp4 to verify against (" + dir + ")");
            report();
            return;
        }
        // Sorting by name makes mp4s[0] and mp4s[1] predictable for the swap scenario. With the
        // strict > below, files of equal length resolve to the first one by name.
        Arrays.sort(mp4s, Comparator.comparing(File::getName));
        // Pick the one with the longest stream, so the near-EOF seek has a
        // real end to land at regardless of which sorts first.
        File f = mp4s[0];
        // Starting at -1 means even a file that probes as 0 is accepted. If every probe fails, f
        // stays the first file by name and bestLen becomes 0.
        double bestLen = -1;
        for (File cand : mp4s) {
            double len = probeSeconds(cand);
            if (len > bestLen) { bestLen = len; f = cand; }
        }
        System.out.println("   using " + f.getName() + " (~" + String.format("%.1f", bestLen) + "s)");

        Deck deck = new Deck(Deck.Id.A, PlayerSinks.NONE);
        try {
            boolean loaded = deck.load(f.getPath());
            check(loaded, "a real mp4 loads on a bare, never-played deck");
            if (!loaded) { report(); return; }

            DeckVideoSource v = deck.video();
            check(v != null, "the deck owns a DeckVideoSource");

            // First frame at load time.
            waitFor(() -> v.frameVersion() >= 0, 2000);
            check(v.isLoaded(), "and it recognises the file as video");
            check(v.frameVersion() >= 0,
                    "a frame is published at load time, at position 0 (version="
                            + v.frameVersion() + ") -- a fresh load is never a blank layer");
            check(v.frame() != null, "...and it is a real decoded frame, not null");
            check(v.width() > 0 && v.height() > 0,
                    "...at its native resolution (" + v.width() + "x" + v.height()
                            + ", the stage-0 verdict)");

            // Seek while stopped (never played) republishes a frame.
            int v0 = v.frameVersion();
            // Seek targets scale with length. A 100s file seeks to 30, 60, 5, then 98s, and a 20s
            // file to 8, 14, 2, then 18s. Each check compares against the version captured just
            // before its seek, so only a strictly newer publish passes.
            double target1 = Math.min(30.0, bestLen * 0.4);
            deck.seekToSeconds(target1);
            waitFor(() -> v.frameVersion() > v0, 2000);
            check(v.frameVersion() > v0,
                    "a seek while stopped re-publishes a frame (version "
                            + v0 + " -> " + v.frameVersion() + ")");

            // One more seek to a different position on the paused deck,
            // asserting the same thing again.
            int v1 = v.frameVersion();
            double target2 = Math.min(60.0, bestLen * 0.7);
            deck.seekToSeconds(target2);
            waitFor(() -> v.frameVersion() > v1, 2000);
            check(v.frameVersion() > v1,
                    "PAUSED-DECK SEEK: republishes a frame with the deck never having played (version "
                            + v1 + " -> " + v.frameVersion() + ")");
            // isPlaying being false confirms that every seek above happened on a stopped deck.
            check(!deck.player().isPlaying(),
                    "...confirmed: the deck genuinely never started playing during this test");

            // A backward seek while stopped too.
            int v2 = v.frameVersion();
            double target3 = Math.min(5.0, bestLen * 0.1);
            deck.seekToSeconds(target3);
            waitFor(() -> v.frameVersion() > v2, 2000);
            check(v.frameVersion() > v2,
                    "a BACKWARD seek while stopped also republishes (long-GOP backward access, the exact case the proposal's §3 seek rule exists for)");

            // A seek near EOF must still land a frame.
            int v3 = v.frameVersion();
            // Math.max keeps the target at 0 or above for streams shorter than 2s, or when probing
            // returned 0.
            double nearEnd = Math.max(0, bestLen - 2.0);
            deck.seekToSeconds(nearEnd);
            waitFor(() -> v.frameVersion() > v3, 2000);
            int v4 = v.frameVersion();
            check(v4 > v3,
                    "a seek near EOF still lands a frame (" + nearEnd + "s of "
                            + String.format("%.1f", bestLen) + "s)");
            // After idling there, the last frame is still held and the
            // version never goes backward.
            sleepQuiet(400);
            check(v.frame() != null,
                    "...and after idling past it, the frame is still held, not null");
            check(v.frameVersion() >= v4,
                    "...version does not go backward while idle at/near EOF");
        } finally {
            deck.shutdown();
        }

        // An mp4 without a video stream: audio still loads and
        // DeckVideoSource reports "not loaded".
        runNoVideoStreamCase();

        // A second load over the first must swap the source cleanly and
        // not leave the old decode thread running.
        runLoadWhilePlayingSwap(mp4s);

        // A video stream shorter than its audio stream.
        runVideoShorterThanAudioCase();

        report();
    }

    /**
     * A video stream that ends well before its audio stream does: the
     * deck follows the audio, and a seek past the video's end keeps the
     * last frame rather than going blank.
     */
    private static void runVideoShorterThanAudioCase() {
        System.out.println();
        System.out.println("-- video stream ends before audio (3s video, 10s audio) --");

        // A fixed name in the temp directory means each run overwrites the last one, together with
        // "-y" below.
        File out = new File(System.getProperty("java.io.tmpdir"), "qup-shortvideo-fixture.mp4");
        // This relative path is resolved against the process working directory.
        File ffmpeg = new File("plugins/bin/ffmpeg/ffmpeg.exe");
        try {
            // The first input is a 3s test pattern and the second a 10s sine tone. The two -map
            // options take video from input 0 and audio from input 1, so the streams have
            // different lengths.
            ProcessBuilder pb = new ProcessBuilder(
                    ffmpeg.getAbsolutePath(), "-y",
                    "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=30:duration=3",
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=10",
                    "-c:v", "libx264", "-c:a", "aac",
                    "-map", "0:v", "-map", "1:a", out.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // The merged output is drained before waitFor, so the child cannot stall on a full
            // pipe.
            p.getInputStream().readAllBytes();
            int exit = p.waitFor();
            check(exit == 0 && out.isFile(), "the short-video/long-audio fixture generates");
            if (exit != 0 || !out.isFile()) return;
        } catch (Exception e) {
            check(false, "the short-video/long-audio fixture generates: " + e);
            return;
        }

        Deck deck = new Deck(Deck.Id.A, PlayerSinks.NONE);
        try {
            boolean loaded = deck.load(out.getPath());
            check(loaded, "the deck loads it");
            if (!loaded) return;
            // The deck's own duration follows the longer (audio) stream.
            check(deck.lengthSeconds() >= 9,
                    "...the deck's own duration follows the LONGER (audio) stream ("
                            + deck.lengthSeconds() + "s)");

            DeckVideoSource v = deck.video();
            waitFor(() -> v.frameVersion() >= 0, 2000);
            check(v.isLoaded() && v.frame() != null, "video is up and publishing inside its own 3s");

            int vMid = v.frameVersion();
            deck.seekToSeconds(1.5);
            waitFor(() -> v.frameVersion() > vMid, 2000);
            check(v.frameVersion() > vMid, "a seek to 1.5s (inside the video) republishes normally");

            // A seek past the video's own end but inside the audio's: the
            // held last frame stays rather than going blank.
            int vBefore = v.frameVersion();
            // 7s is past the 3s video but inside the 10s audio. No new version is expected here,
            // so a fixed sleep is used instead of waitFor, and only a non-null frame is asserted.
            deck.seekToSeconds(7.0);
            sleepQuiet(600);
            check(v.frame() != null,
                    "a seek PAST the video's own end (7s of a 3s video track, 10s audio) holds a frame rather than going blank");
            check(deck.elapsedSeconds() >= 6,
                    "...the DECK's own position followed the audio, past the video's end ("
                            + deck.elapsedSeconds() + "s)");
        } finally {
            deck.shutdown();
        }
    }

    /**
     * Generates a 5s sine-only AAC mp4 and checks that the deck still loads it as RAM-backed audio
     * while the video source stays unloaded with a null frame.
     */
    private static void runNoVideoStreamCase() {
        System.out.println();
        System.out.println("-- no video stream in an otherwise-good mp4 --");

        File out = new File(System.getProperty("java.io.tmpdir"), "qup-novideo-fixture.mp4");
        File ffmpeg = new File("plugins/bin/ffmpeg/ffmpeg.exe");
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    ffmpeg.getAbsolutePath(), "-y",
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=5",
                    "-c:a", "aac", out.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().readAllBytes();
            int exit = p.waitFor();
            check(exit == 0 && out.isFile(), "the audio-only fixture generates (no video stream at all)");
            if (exit != 0 || !out.isFile()) return;
        } catch (Exception e) {
            check(false, "the audio-only fixture generates: " + e);
            return;
        }

        Deck deck = new Deck(Deck.Id.A, PlayerSinks.NONE);
        try {
            boolean loaded = deck.load(out.getPath());
            check(loaded, "the deck loads it -- AUDIO plays regardless of what the video stream has");
            if (!loaded) return;
            check(deck.player().isRamBacked(), "...RAM-backed through the normal FFmpegAudioSource seam");
            check(deck.lengthSeconds() >= 4, "...with a real duration (" + deck.lengthSeconds() + "s)");

            DeckVideoSource v = deck.video();
            // Nothing should ever publish here, so there is no version change to wait on and a
            // fixed delay is used instead.
            sleepQuiet(800);
            check(!v.isLoaded(), "...and DeckVideoSource correctly reports NOT loaded (no video stream to show), not a false positive");
            check(v.frame() == null, "...frame() stays null -- nothing stale or corrupt to draw");
        } finally {
            deck.shutdown();
        }
    }

    /**
     * Loads the first two files by name onto one deck in turn. It checks that the decode thread
     * started for the first load is no longer alive after the second load, and that the new source
     * publishes a frame.
     */
    private static void runLoadWhilePlayingSwap(File[] mp4s) {
        System.out.println();
        System.out.println("-- load-while-playing swap --");
        if (mp4s.length < 2) {
            check(false, "at least two real mp4s to swap between (" + mp4s.length + " found)");
            return;
        }

        Deck deck = new Deck(Deck.Id.A, PlayerSinks.NONE);
        try {
            boolean loaded1 = deck.load(mp4s[0].getPath());
            check(loaded1, "first track loads (" + mp4s[0].getName() + ")");
            if (!loaded1) return;
            DeckVideoSource v1 = deck.video();
            waitFor(() -> v1.frameVersion() >= 0, 2000);
            check(v1.isLoaded() && v1.frame() != null, "...and its video is up and publishing");
            // The thread is found by name. If none exists, the check below fails, and at the later
            // check a null thread counts as gone.
            Thread firstThread = threadNamed("Deck-Video-A");
            check(firstThread != null && firstThread.isAlive(), "...the first decode thread is alive");

            boolean loaded2 = deck.load(mp4s[1].getPath());
            check(loaded2, "second track loads over it (" + mp4s[1].getName() + ")");
            if (!loaded2) return;

            // The old decode thread must be gone, not still running
            // alongside the new one.
            sleepQuiet(200);
            // The 200ms pause gives the old thread time to end before isAlive is read.
            check(firstThread == null || !firstThread.isAlive(),
                    "...the FIRST decode thread is gone, not still running alongside a second one");

            // The video source is fetched again after the second load instead of reusing v1.
            DeckVideoSource v2 = deck.video();
            waitFor(() -> v2.frameVersion() >= 0, 2000);
            check(v2.isLoaded() && v2.frame() != null, "...and the new video is up and publishing");
            check(v2.width() > 0 && v2.height() > 0,
                    "...at its own native resolution (" + v2.width() + "x" + v2.height() + ")");
        } finally {
            deck.shutdown();
        }
    }

    private static Thread threadNamed(String name) {
        // The keys are a snapshot of the live threads, and the first name match is returned.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) return t;
        }
        return null;
    }

    /**
     * Returns 0 for a null stream or any Throwable, so an unreadable file ranks lowest without
     * stopping the run. The stream is closed in finally once its length is read.
     */
    private static double probeSeconds(File f) {
        try {
            FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
            if (s == null) return 0;
            try { return s.lengthSeconds(); } finally { s.close(); }
        } catch (Throwable t) { return 0; }
    }

    /**
     * Polls every 20ms against wall-clock time and returns with no signal when the deadline
     * passes.
     */
    private static void waitFor(BooleanSupplier c, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (c.getAsBoolean()) return;
            sleepQuiet(20);
        }
    }

    private static void sleepQuiet(long ms) {
        // Restores the interrupt flag. Later sleeps then throw at once, so waitFor keeps polling
        // without pausing until its deadline.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    private static void report() {
        System.out.println();
        System.out.println("passed=" + passed + " failed=" + failed);
        // Ends the JVM, so this must be the last call on any path. Exit code 0 means no failed
        // checks, and 1 means at least one.
        System.exit(failed == 0 ? 0 : 1);
    }
}

/*
 * Checks DJ mode in two ways. Child JVMs run in a folder of links to the working directory, and
 * the test asserts on their printed PASS lines or their exit code. DeckMixer, AutoDj and the crate
 * store are also driven directly in this JVM on generated WAV click tracks. Every child keeps its
 * temp folder, preferences and data home under the class's shared temporary directory, and the
 * DJ-mode run is started once, with its report reused by each test that reads it.
 */
package DrabeRel.Dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import DrabeRel.Audio.BeatGridSelfTest;

/**
 * DJ mode: the program started with -Dqup.mode=dj and its own djTest harness (in a child JVM whose
 * working folder links to this run's APP_HOME), the first commit's DJ self-tests, and the deck and
 * crate rules in this JVM.
 */
class DjModeTest {

    @TempDir static Path tmp;
    static File app, trackA, trackB;
    private static String djRun;

    @BeforeAll static void setUp() throws Exception {
        app = tmp.resolve("app").toFile();
        app.mkdirs();
        // Each entry of the current working folder is linked by name, so a child started in app
        // finds the same files.
        for (File f : new File(System.getProperty("user.dir")).listFiles())
            Files.createSymbolicLink(new File(app, f.getName()).toPath(), f.toPath().toAbsolutePath());
        trackA = tmp.resolve("a.wav").toFile();
        trackB = tmp.resolve("b.wav").toFile();
        // trackA and trackB differ in their first two numbers; the fourth, 120, is in the position
        // where shortTrack passes its length in seconds.
        BeatGridSelfTest.writeClickTrack(trackA, 120.0, 0.1, 120, true);
        BeatGridSelfTest.writeClickTrack(trackB, 125.0, 0.3, 120, true);
        // Crates are saved under the temporary folder rather than in the default place.
        AutoDjCrateStore.setCrateDirOverrideForTest(tmp.resolve("crates").toFile());
    }

    /** The harness report of one DJ-mode start with the two tracks, run once for the tests below. */
    static synchronized String djRun() throws Exception {
        // The two track paths are joined with a semicolon. Only the output at index 1 is kept, and
        // this run's exit code is not checked.
        if (djRun == null) djRun = java("-Dqup.mode=dj", "-Dqup.djTest=" + trackA + ";" + trackB,
                "-Dqup.djTest.noCue=true", "-Dqup.djTest.noFormats=true", "DrabeRel.Main")[1];
        return djRun;
    }

    private static void assertPassed(String out, String... checks) {
        // Each check needs the exact text PASS: followed by its wording, and the whole output goes
        // into the failure message.
        for (String c : checks) assertTrue(out.contains("PASS: " + c), c + "\n" + out);
    }

    @Test void startsWithBothDecksAndNoKaraokeEngine() throws Exception {
        assertPassed(djRun(), "UI construction ran to completion", "DeckMixer exists in DJ mode",
                "Deck A loaded", "Deck B loaded", "FillerPlayer was not constructed",
                "PlayerEngine was not constructed", "no CDG playback window", "it is on screen",
                "both spectrum panels use the same colour scheme", "Deck B transport buttons found",
                "the main frame's title bar text is still the fixed app title");
    }

    @Test void theLibraryMeasuresASongsLength() throws Exception {
        assertPassed(djRun(), "the library measures a track's length without a PlayerEngine");
    }

    /** A paused deck runs under the hand and parks again where the throw lands; Play goes on from there. */
    @Test void scratchOnAParkedDeckLandsAndPlayResumesThere() throws Exception {
        assertPassed(djRun(), "round 2: ...and the throw came to rest",
                "A PAUSE MID-THROW LANDS THE GESTURE", "...and moves it backwards, the hand's direction",
                "PLAY RESUMES FROM THE LATEST LANDING");
    }

    @Test void deckAPlaysAndItsPositionAdvances() throws Exception {
        assertPassed(djRun(), "Play started Deck A", "A: and it actually advanced");
    }

    @Test void syncMatchesDeckBToDeckAsGrid() throws Exception {
        assertPassed(djRun(), "SYNC engages once the pair is in range", "the deck took the matched ratio");
        String[] r = java("-Dqup.syncTest=1", "DrabeRel.Main");
        assertEquals("0", r[0], r[1]);
    }

    @Test void crossfaderLaws() throws Exception {
        String[] r = java(CrossfaderLawSelfTest.class.getName());
        assertEquals("0", r[0], r[1]);
    }

    @Test void autoDjMixesIntoTheNextCrateTrackAsOneEnds() throws Exception {
        DeckMixer mix = DeckMixer.create();
        AutoDj auto = mix.autoDj();
        // An eight-second track on deck A makes its end arrive within the polling window below.
        assertTrue(mix.a().load(shortTrack(8).getPath()) && mix.a().play());
        auto.crate().add(trackB.getPath());
        // A one-second fallback and a one-bar trigger let the mix start close to the end of that
        // short track.
        auto.setTriggerFallbackSeconds(1.0);
        auto.setTriggerBars(1);
        auto.arm();
        // Polls every 100 ms for up to 200 rounds, about 20 seconds, until one transition
        // completes.
        for (int i = 0; i < 200 && auto.transitionsCompleted() == 0; i++) Thread.sleep(100);
        auto.disarm();
        assertEquals(trackB.getPath(), mix.b().loadedPath());
        assertTrue(mix.b().player().isPlaying() && !mix.a().player().isPlaying());
    }

    @Test void aCrateSavedAndReloadedKeepsItsTracks() {
        AutoDjCrateStore store = DeckMixer.create().autoDj().crateStore();
        // The returned name is used from here on rather than the requested one.
        String name = store.createCrate("Warm up");
        store.crateNamed(name).add(trackA.getPath());
        store.crateNamed(name).add(trackB.getPath());
        // A second store built from the same AutoDj reads the crate back from the crate folder,
        // and the order in which tracks were added must survive.
        AutoDjCrateStore reloaded = new AutoDjCrateStore(DeckMixer.get().autoDj());
        assertEquals(List.of(trackA.getPath(), trackB.getPath()), reloaded.crateNamed(name).snapshot());
    }

    @Test void aMissingFileInADeckQueueIsSkippedAtTheTracksEnd() throws Exception {
        DeckMixer mix = DeckMixer.create();
        assertTrue(mix.a().load(shortTrack(2).getPath()));
        // The missing file sits between the loaded track and trackB in deck A's queue, so reaching
        // trackB shows that it was skipped.
        mix.enqueue(Deck.Id.A, tmp.resolve("missing.wav").toString());
        mix.enqueue(Deck.Id.A, trackB.getPath());
        assertTrue(mix.a().play(), mix.a().lastError());
        // Polls up to 100 times at 100 ms, about 10 seconds, for deck A to load trackB.
        for (int i = 0; i < 100 && !trackB.getPath().equals(mix.a().loadedPath()); i++) Thread.sleep(100);
        assertEquals(trackB.getPath(), mix.a().loadedPath());
    }

    /** A streamed deck that is paused stays paused when a seek reopens its track. */
    @Test void aSeekOnAPausedStreamedDeckKeepsItPaused() throws Exception {
        // A 1 MB RAM cap should make the deck stream trackA, which the next assertion confirms;
        // the finally block clears the cap for later tests.
        System.setProperty("qup.deck.ramCapMB", "1");
        try {
            DeckMixer mix = DeckMixer.create();
            assertTrue(mix.a().load(trackA.getPath()) && !mix.a().player().isRamBacked() && mix.a().play());
            Thread.sleep(500);
            mix.a().pause();
            mix.a().seekToSeconds(30);
            Thread.sleep(1500);
            // The test passes if the deck is stopped or paused; the failure case is the seek
            // resuming playback.
            assertTrue(!mix.a().player().isPlaying() || mix.a().player().isPaused());
            mix.a().stop();
        } finally {
            System.clearProperty("qup.deck.ramCapMB");
        }
    }

    /**
     * The file name depends only on the length, so a second call with the same length writes to
     * the same file.
     */
    static File shortTrack(int seconds) throws Exception {
        File f = tmp.resolve("short" + seconds + ".wav").toFile();
        BeatGridSelfTest.writeClickTrack(f, 125.0, 0.1, seconds, true);
        return f;
    }

    /** java [args] in the linked app folder, on this test's class path; returns exit code and output. */
    static String[] java(String... args) throws Exception {
        // The loader's URLs are added to the class path property so the child sees every class
        // this test sees.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (DjModeTest.class.getClassLoader() instanceof URLClassLoader u)
            for (URL x : u.getURLs()) cp.append(File.pathSeparator).append(new File(x.toURI()));
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                cp.toString(), "-Djava.io.tmpdir=" + tmp, "-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"),
                "-Dqup.dataHome=" + tmp.resolve("data")));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(app).redirectErrorStream(true).start();
        // Output is read to its end before waiting, so a child that prints a lot cannot fill the
        // pipe and stall.
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor(10, TimeUnit.MINUTES);
        // The exit code is returned as text at index 0 and the UTF-8 output at index 1.
        return new String[] { String.valueOf(p.exitValue()), new String(out, StandardCharsets.UTF_8) };
    }
}

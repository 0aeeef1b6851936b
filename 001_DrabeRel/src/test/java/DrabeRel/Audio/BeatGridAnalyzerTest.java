/*
 * Writes synthetic click tracks into the JUnit temp folder and checks what the beat-grid and tempo
 * code makes of them. The two grid tests point TrackAnalysisDatabase and BpmStore at one SQLite
 * connection in that folder. They run BeatGridAnalyzer, either directly or through queued
 * requests, and read the results back through TrackAnalysis. The last test re-encodes a click
 * track and calls BpmDetector directly, with no database.
 */
package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Database.TrackAnalysisDatabase;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The beat grid analyzer on a click track written here, stored in a sidecar database here. */
class BeatGridAnalyzerTest {

    @TempDir
    Path dir;

    @Test
    void aClickTrackGetsItsGridAndTrimStored() throws Exception {
        // Points the program's data-home property inside the temp folder, so this test writes
        // nothing to the real data home.
        System.setProperty("qup.dataHome", dir.resolve("home").toString());
        // try-with-resources closes this connection before the finally block runs, so the finally
        // resets stores that hold a closed connection.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("analysis.db"))) {
            // Both stores get the same connection, so the grid and the trim land in one database
            // file.
            TrackAnalysisDatabase.setConnectionForTest(c);
            BpmStore.setConnectionForTest(c);
            File click = dir.resolve("click-120.wav").toFile();
            // The 120 here is the tempo that the assertion at the bpm check expects back.
            BeatGridSelfTest.writeClickTrackPadded(click, 120.0, 0.25, 30, false, 3.0, 3.0);

            assertTrue(BeatGridAnalyzer.get().analyzeOne(click.getPath()));
            TrackAnalysis.Result r = TrackAnalysis.forPath(click.getPath());
            assertEquals(TrackAnalysis.Source.SIDECAR, r.source, "a file outside the library goes to the sidecar");
            assertTrue(r.hasGrid());
            // A tolerance of 0.5 accepts any detected tempo from 119.5 to 120.5 BPM.
            assertEquals(120.0, r.bpm, 0.5);
            assertTrue(TrackAnalysis.trimFor(click.getPath()).usable(), "the trim is stored beside the grid");

            // A URL has no file identity: nothing is analysed or stored for it.
            assertFalse(BeatGridAnalyzer.get().analyzeOne("http://localhost/stream.mp3"));
        } finally {
            // Clearing both stores keeps later code in this JVM from using the connection that is
            // now closed.
            TrackAnalysisDatabase.setConnectionForTest(null);
            BpmStore.setConnectionForTest(null);
        }
    }

    @Test
    void aLoadRequestKeepsAGridAlreadyStored() throws Exception {
        System.setProperty("qup.dataHome", dir.resolve("home").toString());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("analysis.db"))) {
            TrackAnalysisDatabase.setConnectionForTest(c);
            BpmStore.setConnectionForTest(c);
            File set = dir.resolve("set-140.wav").toFile();
            File fresh = dir.resolve("fresh-120.wav").toFile();
            BeatGridSelfTest.writeClickTrack(set, 140.0, 0.2, 10, false);
            BeatGridSelfTest.writeClickTrack(fresh, 120.0, 0.25, 10, false);
            // Stores a 140 BPM grid with offset 0.2 before any request, so the queued request for
            // this file finds a grid already present.
            TrackAnalysisDatabase.get().setGridAuto(set.getPath(), 140.0, 0.2);

            // One worker takes requests in order: once the second has its grid, the first was seen.
            BeatGridAnalyzer.get().request(set.getPath());
            BeatGridAnalyzer.get().request(fresh.getPath());
            // Sets a 20-second deadline; the loop polls every 50 ms, and the assertion after it
            // fails if the deadline passed with no grid.
            long end = System.currentTimeMillis() + 20_000;
            while (!TrackAnalysis.forPath(fresh.getPath()).hasGrid() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(TrackAnalysis.forPath(fresh.getPath()).hasGrid());
            // The 1e-9 tolerance means any re-analysis that moved the stored offset away from 0.2
            // fails the test.
            assertEquals(0.2, TrackAnalysis.forPath(set.getPath()).gridOffset, 1e-9, "the stored grid is kept");
        } finally {
            TrackAnalysisDatabase.setConnectionForTest(null);
            BpmStore.setConnectionForTest(null);
        }
    }

    @Test
    void a24BitClickTrackGetsItsTempo() throws Exception {
        File wav = dir.resolve("click-120.wav").toFile();
        File wav24 = dir.resolve("click-120-24bit.wav").toFile();
        BeatGridSelfTest.writeClickTrack(wav, 120.0, 0.25, 10, false);
        try (AudioInputStream in16 = AudioSystem.getAudioInputStream(wav);
             AudioInputStream in24 = AudioSystem.getAudioInputStream(new AudioFormat(44100f, 24, 2, true, false), in16)) {
            AudioSystem.write(in24, AudioFileFormat.Type.WAVE, wav24);
        }
        assertEquals(120.0, BpmDetector.detect(wav24.getPath()), 0.5);
    }
}

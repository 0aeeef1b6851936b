package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Database.TrackAnalysisDatabase;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The beat grid analyzer on a click track written here, stored in a sidecar database here. */
class BeatGridAnalyzerTest {

    @TempDir
    Path dir;

    @Test
    void aClickTrackGetsItsGridAndTrimStored() throws Exception {
        System.setProperty("qup.dataHome", dir.resolve("home").toString());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("analysis.db"))) {
            TrackAnalysisDatabase.setConnectionForTest(c);
            BpmStore.setConnectionForTest(c);
            File click = dir.resolve("click-120.wav").toFile();
            BeatGridSelfTest.writeClickTrackPadded(click, 120.0, 0.25, 30, false, 3.0, 3.0);

            assertTrue(BeatGridAnalyzer.get().analyzeOne(click.getPath()));
            TrackAnalysis.Result r = TrackAnalysis.forPath(click.getPath());
            assertEquals(TrackAnalysis.Source.SIDECAR, r.source, "a file outside the library goes to the sidecar");
            assertTrue(r.hasGrid());
            assertEquals(120.0, r.bpm, 0.5);
            assertTrue(TrackAnalysis.trimFor(click.getPath()).usable(), "the trim is stored beside the grid");

            // A URL has no file identity: nothing is analysed or stored for it.
            assertFalse(BeatGridAnalyzer.get().analyzeOne("http://localhost/stream.mp3"));
        } finally {
            TrackAnalysisDatabase.setConnectionForTest(null);
            BpmStore.setConnectionForTest(null);
        }
    }
}

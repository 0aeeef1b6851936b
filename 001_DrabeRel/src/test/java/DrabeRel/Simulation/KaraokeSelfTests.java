package DrabeRel.Simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the first commit's self-test programs of the karaoke part in a child JVM (they end with
 * System.exit) with their own data, home and working folder, and asserts each one passed.
 */
class KaraokeSelfTests {

    /**
     * Each program ends with System.exit, so it runs in a child JVM. The one temp folder serves as
     * data home, user.home and working directory, so no two programs share files.
     */
    private static void assertPasses(Class<?> cls) throws Exception {
        String dir = Files.createTempDirectory("qup-selftest").toString();
        Process p = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dqup.dataHome=" + dir, "-Duser.home=" + dir, cls.getName())
                .directory(new File(dir)).redirectErrorStream(true).start();
        // Reading the merged output to its end before waiting keeps the child from blocking on a
        // full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(5, TimeUnit.MINUTES);
        // If the child still runs after five minutes, exitValue throws and the test fails that
        // way. The message keeps only the last 20000 characters, the lines printed just before the
        // exit.
        assertEquals(0, p.exitValue(), out.length() > 20000 ? out.substring(out.length() - 20000) : out);
    }

    /** Rotation rules, oracle diffs and the kill/restart persistence round trip. */
    @Test void rotationSimulation() throws Exception { assertPasses(SimulationTest.class); }

    @Test void fillerDatabase() throws Exception { assertPasses(DrabeRel.Filler.FillerDatabaseSelfTest.class); }

    @Test void fillerSqlDatabase() throws Exception { assertPasses(DrabeRel.Filler.FillerSQLDatabaseSelfTest.class); }

    @Test void libraryLengthBackfill() throws Exception { assertPasses(DrabeRel.Filelist.LibraryLengthBackfillerSelfTest.class); }

    @Test void playlistCatalog() throws Exception { assertPasses(DrabeRel.Playlists.PlaylistCatalogSelfTest.class); }

    @Test void trackAnalysisCues() throws Exception { assertPasses(DrabeRel.Database.TrackAnalysisCueSelfTest.class); }
}

/*
 * Runs the About smoke test in a child JVM with the OpenGL crawl property on, using a temporary
 * folder as both data home and working folder. The test fails unless that JVM exits with code 0
 * within three minutes, and the child's merged output becomes the failure message.
 */
package DrabeRel.About;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first commit's About smoke test with the OpenGL crawl switched on: it must pass. */
class AboutGlCrawlTest {

    @TempDir
    Path dir;

    @Test
    void glCrawlSurvivesHideAndReshow() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // The loader's URLs are added because the child only sees what is passed with -cp.
        if (getClass().getClassLoader() instanceof java.net.URLClassLoader u)
            for (java.net.URL url : u.getURLs()) cp.append(File.pathSeparator).append(new File(url.toURI()));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
                "-Dqup.about.gl=true", "-Dqup.dataHome=" + dir, "DrabeRel.About.AboutGlSmokeTest")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to the end of the stream first stops the child from stalling on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(3, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue(), out);
    }
}

package DrabeRel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program in its own JVM, as a harness run with a temporary data folder. */
class MainStartTest {

    @TempDir
    Path tmp;

    /** Runs DrabeRel.Main with the given properties; returns its exit code, output in {@code out}. */
    private int run(Path out, String... props) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Data and temp folder live under the JUnit folder, so no run shares data or the lock with
        // another.
        cmd.add("-Dqup.dataHome=" + tmp.resolve("data"));
        cmd.add("-Djava.io.tmpdir=" + tmp); // the single-instance lock file lives here
        cmd.addAll(List.of(props));
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add("DrabeRel.Main");
        // Output goes to a file, so a long run cannot block on a full pipe; the file is read after
        // exit.
        Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        // On timeout the child is killed and its output so far is put in the failure.
        if (!p.waitFor(240, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("no exit within 240 s:\n" + Files.readString(out));
        }
        return p.exitValue();
    }

    /** This JVM's class path, including what a launcher's own class loader added. */
    private static String classPath() throws Exception {
        // Surefire's test class path property is preferred; java.class.path is the fallback.
        StringBuilder cp = new StringBuilder(System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path")));
        // Walks up the loader chain and adds the URLs of every URLClassLoader; repeated entries do
        // no harm.
        for (ClassLoader l = MainStartTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (java.net.URL url : u.getURLs()) cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
            }
        }
        return cp.toString();
    }

    /** The start's self-test run, which exits 0 with every check passed; its output. */
    private String selfTestRun(String outName) throws Exception {
        Path out = tmp.resolve(outName);
        int code = run(out, "-Dqup.selfTest=true");
        String log = Files.readString(out, StandardCharsets.UTF_8);
        assertEquals(0, code, log);
        // An exit code of 0 is not enough; the log must also report that every check passed.
        assertTrue(log.contains("[playTest] ALL PASS"), log);
        return log;
    }

    @Test
    void startsWithMainWindowPreferencesPlayerAndLibraryJoined() throws Exception {
        String log = selfTestRun("selftest.txt");
        assertTrue(log.contains("[playTest] main window=true preferences=true player=true library=true"), log);
    }

    /** A web port out of range (Preferences → Network) is reported like a port that can't be opened. */
    @Test
    void startFinishesWithAnOutOfRangeWebPort() throws Exception {
        // The data home is tmp/data, and the config folder lies at data/config under it.
        Path prefs = tmp.resolve("data/data/config/gui/NetworkConfigPane.properties");
        Files.createDirectories(prefs.getParent());
        // 70000 is above 65535, the highest TCP port.
        Files.writeString(prefs, "HTTP_PORT=70000\n");
        String log = selfTestRun("badport.txt");
        assertTrue(log.contains("[HTTP] web server not started on port 70000"), log);
    }

    @Test
    void harnessRunIsRefusedWithExitCode2WhileAnotherInstanceHoldsTheLock() throws Exception {
        // This JVM holds the lock until the assertions are done, so the child sees another
        // instance running.
        try (FileChannel ch = FileChannel.open(tmp.resolve("cyvatix.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock held = ch.lock()) {
            Path out = tmp.resolve("second.txt");
            int code = run(out, "-Dqup.paneShot=" + tmp.resolve("shots"));
            String log = Files.readString(out, StandardCharsets.UTF_8);
            assertEquals(2, code, log);
            assertTrue(log.contains("this harness run did NOT happen"), log);
        }
    }
}

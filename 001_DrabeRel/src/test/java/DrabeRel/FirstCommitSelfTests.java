package DrabeRel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the first commit's own self-test programs in a child JVM (they end with
 * System.exit) and asserts that each one passed.
 */
class FirstCommitSelfTests {

    /** Runs {@code cls.main()} in a child JVM on this test's classpath, in {@code dir} (null: this test's
     *  working folder); returns exit code and output. */
    static String[] runMain(File dir, Class<?> cls, String... props) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String p : props) cmd.add(p);
        cmd.add(cls.getName());
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor(5, TimeUnit.MINUTES);
        return new String[] { String.valueOf(p.exitValue()), new String(out, StandardCharsets.UTF_8) };
    }

    private static void assertPasses(Class<?> cls) throws Exception {
        String[] r = runMain(null, cls);
        assertEquals("0", r[0], r[1]);
    }

    @Test void djQuantizeMath() throws Exception { assertPasses(DrabeRel.Dj.QuantizeMathSelfTest.class); }

    @Test void djFxRack() throws Exception { assertPasses(DrabeRel.Dj.DeckFxRackSelfTest.class); }

    @Test void loopRamSource() throws Exception { assertPasses(FensaLix.LoopSelfTest.class); }

    @Test void scratchRamps() throws Exception { assertPasses(FensaLix.ScratchRampSelfTest.class); }

    @Test void silenceTrim() throws Exception { assertPasses(DrabeRel.Audio.SilenceTrimSelfTest.class); }

    @Test void storeKiosk() throws Exception { assertPasses(DrabeRel.SongStore.StoreKioskSelfTest.class); }

    @Test void windowSnap() throws Exception { assertPasses(DrabeRel.Docking.WindowSnapTest.class); }

    /** Runs from the module folder, where the self-test reads the sources it checks. */
    @Test void idleScheduler() throws Exception {
        String[] r = runMain(new File("../.."), DrabeRel.Idle.IdleSchedulerSelfTest.class);
        assertEquals("0", r[0], r[1]);
    }

    /** Starts the program and checks every skinnable part is registered, docked title strips included. */
    @Test void skinRegistry(@org.junit.jupiter.api.io.TempDir java.nio.file.Path tmp) throws Exception {
        String[] r = runMain(null, DrabeRel.Skin.SkinRegistryTest.class, "-Dqup.dataHome=" + tmp.resolve("data"),
                "-Djava.io.tmpdir=" + tmp, "-Dqup.skinRegistryTest=" + tmp.resolve("report"));
        assertEquals("0", r[0], r[1]);
    }
}

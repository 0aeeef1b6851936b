package DrabeRel.Idle;

import DrabeRel.Audio.BpmIdleScannerSelfTest;
import DrabeRel.Idle.IdleScheduler.Outcome;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selftest for {@link IdleScheduler}. Run via {@link #main}. The contract
 * under test:
 *
 * <ol>
 *   <li>A hung device-init thread does not hold up the scheduler.</li>
 *   <li>Staging in progress ⇒ no unit of work runs.</li>
 *   <li>After staging ends, work resumes on its own.</li>
 *   <li>Playback busy ⇒ no work starts; a quick calm (less than the calm
 *       period) keeps it waiting; sustained calm starts it.</li>
 *   <li>Playback turning busy <b>during</b> a unit stops it: the task sees
 *       {@code shouldYield()} become true within the latency bound and the
 *       run is counted as YIELDED (not FAILED).</li>
 *   <li>A yielded task gets re-scheduled after calm.</li>
 *   <li>Per-task enable/disable, including turning a task off mid-work.</li>
 *   <li>A throwing unit is counted FAILED and does not stop other tasks.</li>
 *   <li>The NOTHING_TO_DO backoff is honoured.</li>
 *   <li>stop() makes a running unit yield.</li>
 * </ol>
 *
 * <p>It is zero-dependency (no JUnit) and prints one PASS/FAIL line per
 * check.
 */
public final class IdleSchedulerSelfTest {

    private static int pass, fail;

    /**
     * Counts every result so main can set the exit code from the fail count.
     */
    static void check(String name, boolean ok, String detail) {
        if (ok) pass++; else fail++;
        System.out.println((ok ? "PASS  " : "FAIL  ") + name
                + (detail == null ? "" : "  (" + detail + ")"));
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { /* best effort */ }
    }

    /** Poll a condition until true or timeout; returns its final value. */
    static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        // Wall-clock deadline; checks the condition one last time after the timeout so a late
        // success still counts.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return true;
            sleep(10);
        }
        return cond.getAsBoolean();
    }

    /** A task that can simulate long work chunked in ~5 ms steps with a
     * yield poll between each step (the contract real tasks follow). */
    static final class Probe implements IdleScheduler.Task {
        final String id;
        final AtomicInteger runs = new AtomicInteger();
        /**
         * Switched while the scheduler thread is running the probe, so it is atomic.
         */
        final AtomicBoolean longWork = new AtomicBoolean(); // runOnce does a long unit
        final AtomicLong yieldLatencyMs = new AtomicLong(-1);
        /**
         * 0 means no busy timestamp was set; latency is only recorded when it is non-zero.
         */
        volatile long busySetAtNanos;
        volatile Outcome outcome = Outcome.WORKED;       // what a short unit reports
        volatile boolean inWork;
        Probe(String id) { this.id = id; }
        @Override public String id() { return id; }
        @Override public Outcome runOnce(IdleScheduler.Context ctx) {
            runs.incrementAndGet();
            if (!longWork.get()) return outcome;
            inWork = true;
            try {
                // "Long" but breakable: ~5 ms steps, yield poll per step —
                // the contract the scheduler asks real tasks to follow.
                for (;;) {
                    // Polls every ~5 ms. With the 50 ms memo, the yield latency bound is about 55
                    // ms plus scheduler jitter, well under the 250 ms check.
                    if (ctx.shouldYield()) {
                        if (busySetAtNanos != 0) {
                            yieldLatencyMs.set((System.nanoTime() - busySetAtNanos) / 1_000_000);
                        }
                        return Outcome.YIELDED;
                    }
                    sleep(5);
                }
            } finally {
                // Cleared in finally so waiting on !inWork also ends when the unit exits by a
                // throw.
                inWork = false;
            }
        }
    }

    /** Runs the full suite. Each check is labelled; failures print FAIL and
     * flip the exit code. */
    public static void main(String[] args) throws Exception {
        AtomicBoolean players = new AtomicBoolean(false);
        // Staging is read live so tests can flip it.
        BooleanSupplier busy =
                () -> players.get() || StagingActivity.active();

        // CALM is 300 ms, so the staging check's 900 ms sleep and the 150 ms quick-calm check stay
        // clearly on either side of it.
        final long CALM = 300, POLL = 20;

        // Zero settle, so work is waiting the moment the probes exist.
        IdleScheduler s = new IdleScheduler(busy, 0L, CALM, POLL);

        // A device-init thread that never finishes must not hold up the
        // scheduler.
        CountDownLatch never = new CountDownLatch(1);
        // The latch is never counted down, so this thread waits forever; a daemon, so it never
        // keeps the JVM alive.
        Thread hungMic = new Thread(() -> {
            try { never.await(); } catch (InterruptedException ignored) { }
        }, "hung-mic-init");
        hungMic.setDaemon(true);
        hungMic.start();

        Probe a = new Probe("a");
        s.register(a, /*pace*/ 50, /*backoff*/ 50);

        long t0 = System.nanoTime();
        s.start();
        // Uses nanoTime so the timing cannot be skewed by a wall-clock change.
        long startMs = (System.nanoTime() - t0) / 1_000_000;
        check("start() returns immediately", startMs < 100, startMs + " ms");
        check("tasks run while a device-init thread is hung", waitFor(() -> a.runs.get() > 0, 3000), "runs=" + a.runs.get());

        // Main must start the scheduler after, not inside, the
        // MicInputBus-Init thread. Read from source.
        String main = new String(Files.readAllBytes(
                Paths.get("src/main/java/DrabeRel/Main.java")),
                StandardCharsets.UTF_8);
        // Source text checks: each index is -1 when its marker is missing, and the condition
        // requires all three to be found in this order.
        int micStart = main.indexOf("Thread micBusInit = new Thread(");
        int micEnd = main.indexOf("}, \"MicInputBus-Init\");");
        int sched = main.indexOf("IdleScheduler.get().start()");
        // Math.max keeps the substring valid when a marker is missing; bpmInMic is then read from
        // an empty or clipped range.
        int bpmInMic = main.substring(Math.max(0, micStart), Math.max(micStart, micEnd))
                .indexOf("BpmIdleScanner");
        check("Main: scheduler started after, not inside, the MicInputBus-Init thread",
                micStart > 0 && micEnd > micStart && sched > micEnd && bpmInMic < 0,
                "micStart=" + micStart + " micEnd=" + micEnd + " schedStart=" + sched
                + " bpmInsideMic=" + (bpmInMic >= 0));

        // Both busy gates must ask isPlaying() || isPaused() of karaoke,
        // filler, deck A and deck B: count the explicit OR-chains in each
        // source.
        for (String src : new String[]{
                "src/main/java/DrabeRel/Idle/PlaybackActivity.java",
                "src/main/java/DrabeRel/Audio/BeatGridAnalyzer.java"}) {
            String text = new String(Files.readAllBytes(
                    Paths.get(src)), StandardCharsets.UTF_8);
            // Matches "isPlaying() || x.isPaused()"; four matches cover the karaoke, filler and
            // both deck checks.
            Matcher mm = Pattern.compile(
                    "isPlaying\\(\\)\\s*\\|\\|\\s*\\w+(\\.\\w+)*\\.isPaused\\(\\)")
                    .matcher(text);
            int n = 0;
            while (mm.find()) n++;
            check(src.substring(src.lastIndexOf('/') + 1)
                    + ": isPlaying() || isPaused() asked of karaoke, filler, deck A, deck B",
                    n >= 4, n + " explicit checks");
        }

        // A plain 100 ms pause.
        waitFor(() -> false, 100);

        // 1 — staging in progress blocks even otherwise-idle work.
        int before;
        try (StagingActivity.Scope st = StagingActivity.enter()) {
            // A unit already running when staging began may still finish; its run must not be
            // counted against the staging check.
            sleep(60); // let any in-flight unit finish
            before = a.runs.get();
            sleep(900); // > CALM, > several POLLs
            check("staging in progress: no task runs", a.runs.get() == before, "runs " + before + " -> " + a.runs.get());
        }
        long afterStaging = System.nanoTime();
        check("after staging ends, work resumes", waitFor(() -> a.runs.get() > before, 3000), null);
        check("staging flag released on scope close", !StagingActivity.active(), null);

        // 2 — playback busy blocks; calm must then be SUSTAINED.
        players.set(true);
        sleep(100);
        int c0 = a.runs.get();
        players.set(false);
        // 150 ms is less than CALM (300 ms), so any run here would mean the calm period was not
        // honoured.
        sleep(150); // < CALM: must still be waiting
        check("no work within the calm period after playback stops", a.runs.get() == c0, "runs " + c0 + " -> " + a.runs.get());
        check("work starts once calm", waitFor(() -> a.runs.get() > c0, 3000), null);

        // 3 — a run in progress yields promptly when the engine turns busy.
        a.longWork.set(true);
        check("long unit of work started", waitFor(() -> a.inWork, 3000), null);
        // Lets the unit run a few steps so the yield happens mid-unit, not on the first poll.
        sleep(100);
        a.busySetAtNanos = System.nanoTime();
        players.set(true);
        check("task stops mid-work after playback starts", waitFor(() -> !a.inWork, 2000), "latency=" + a.yieldLatencyMs.get() + " ms");
        check("yield latency under 250 ms", a.yieldLatencyMs.get() >= 0 && a.yieldLatencyMs.get() < 250,
              a.yieldLatencyMs.get() + " ms");
        // The scheduler records the outcome after the unit returns, a moment after inWork clears.
        waitFor(() -> find(s.stats(), "a").yielded > 0, 1000);
        IdleScheduler.Stats sa = find(s.stats(), "a");
        check("a yield is counted as yielded, not failed", sa.yielded == 1 && sa.failed == 0, sa.toString());

        // 3b — after the interruption the task gets another go.
        a.busySetAtNanos = 0;
        int y0 = a.runs.get();
        players.set(false);
        check("yielded task is retried once calm", waitFor(() -> a.runs.get() > y0 && a.inWork, 3000), null);
        a.longWork.set(false);
        waitFor(() -> !a.inWork, 2000); // let the trivial remainder finish

        // 4 — per-task enable/disable: off means NO runs; on again resumes;
        //     turning off mid-work makes that run yield.
        Probe b = new Probe("b");
        s.register(b, 50, 50);
        s.setEnabled("a", false);
        // Lets an in-flight unit of a finish before the off counts are taken.
        sleep(200);
        int aOff = a.runs.get(), bOff = b.runs.get();
        sleep(600);
        check("task a switched off: does not run", a.runs.get() == aOff, "runs " + aOff + " -> " + a.runs.get());
        check("task b still runs with a off", b.runs.get() > bOff, "runs " + bOff + " -> " + b.runs.get());
        b.longWork.set(true);
        waitFor(() -> b.inWork, 2000);
        // Disabling must make the running unit yield even while the engine is calm.
        s.setEnabled("b", false); // disabling is a spot check too
        check("switching a task off mid-work makes it yield", waitFor(() -> !b.inWork, 1000), null);
        b.longWork.set(false);
        s.setEnabled("a", true);
        s.setEnabled("b", true);

        // 5 — a throwing unit is FAILED and does not stop the scheduler
        //     (poison-item protection).
        IdleScheduler.Task boom = new IdleScheduler.Task() {
            @Override public String id() { return "boom"; }
            @Override public Outcome runOnce(IdleScheduler.Context ctx) { throw new IllegalStateException("boom"); }
        };
        s.register(boom, 100, 100);
        check("throwing task counted as failed", waitFor(() -> find(s.stats(), "boom").failed > 0, 3000), null);
        int aAfter = a.runs.get();
        check("scheduler still runs other tasks after a throw", waitFor(() -> a.runs.get() > aAfter, 3000), null);

        // 7 — the NOTHING_TO_DO backoff keeps the pace (fresh instance so
        //     earlier state cannot interfere).
        IdleScheduler s2 = new IdleScheduler(() -> false, 0L, 0L, 10);
        Probe e = new Probe("empty");
        e.outcome = Outcome.NOTHING_TO_DO;
        s2.register(e, 10, 400);
        s2.start();
        sleep(1000);
        s2.stop();
        // With a 400 ms backoff, a 1 s window fits runs at about 0, 400 and 800 ms; 2 to 4 allows
        // for timing slack.
        check("nothing-to-do backoff honoured (~3 runs in 1 s at 400 ms)", e.runs.get() >= 2 && e.runs.get() <= 4, "runs=" + e.runs.get());

        // 8 — stop() makes a running unit yield.
        a.longWork.set(true);
        waitFor(() -> a.inWork, 3000);
        s.stop();
        check("stop(): running task yields", waitFor(() -> !a.inWork, 1000), null);

        // 9 — the BPM scanner's selftest, tallied with these checks.
        int[] bpm = BpmIdleScannerSelfTest.run();
        pass += bpm[0]; fail += bpm[1];

        System.out.println("\nidleSchedulerTest: " + pass + " passed, " + fail + " failed");
        // Worker threads may still be running; halt ends the JVM regardless.
        Runtime.getRuntime().halt(fail == 0 ? 0 : 1);
    }

    /**
     * Throws rather than returning null, so a missing task fails loudly instead of as a
     * NullPointerException.
     */
    private static IdleScheduler.Stats find(List<IdleScheduler.Stats> all, String id) {
        for (IdleScheduler.Stats st : all) if (st.id.equals(id)) return st;
        throw new IllegalStateException("no task " + id);
    }
}

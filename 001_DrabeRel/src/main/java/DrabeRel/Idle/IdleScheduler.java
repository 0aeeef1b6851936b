package DrabeRel.Idle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One lowest-priority scheduler for background work that should only run
 * while the engine is quiet. It answers two questions:
 *
 * <ol>
 *   <li><b>When may work start?</b> Never while the busy signal
 *       ({@link PlaybackActivity#busy()} by default) says busy, never during
 *       the startup settle window, and not again until the engine has been
 *       continuously calm for the calm period — so a quick break between two
 *       songs costs nothing.</li>
 *   <li><b>What runs?</b> One registered {@link Task} at a time, earliest due
 *       first. A task runs a <i>unit</i> of work and returns to the scheduler
 *       between units.</li>
 * </ol>
 *
 * <h3>Mid-work priority</h3>
 * A task should break a unit of work into steps and <b>call
 * {@link Context#shouldYield()} between steps</b>, returning
 * {@link Outcome#YIELDED} when it answers true. The check is cheap (the busy
 * signal is read at most once per 50 ms), so long loops can poll it often.
 *
 * <h3>Accounting</h3>
 * Every run is counted per task and outcome ({@link #stats()}): worked,
 * nothing-to-do, yielded, failed and the last outcome.
 *
 * <p><b>Thread model:</b> a single low-priority daemon thread polls and runs
 * the units.
 */
public final class IdleScheduler {

    /** How one {@link Task#runOnce} call went. */
    public enum Outcome {
        /** Useful work was done. Re-run after the task's pace interval. */
        WORKED,
        /** Checked, nothing to do. Re-run after the task's empty backoff. */
        NOTHING_TO_DO,
        /** The engine turned busy (or the task was switched off) mid-unit and
         * the task stopped. Due again as soon as the engine is calm. */
        YIELDED,
        /** The unit threw or returned null. Logged by the scheduler; re-run
         * after the pace interval so one poison item cannot stop the queue. */
        FAILED
    }

    /** Engine state a running unit can consult. */
    public interface Context {
        /**
         * Should the current unit stop and return {@link Outcome#YIELDED}?
         * True whenever the engine is busy, the scheduler is stopping or the
         * task has been switched off. Memoized, so calling it between every
         * step of a batch loop costs little.
         *
         * <p>Poll it between steps; a blocking call that has already started
         * runs to completion.
         */
        boolean shouldYield();
    }

    /** One unit of background work. The task owns its own backlog and its
     * own position in it. */
    public interface Task {
        /** Stable identifier for stats lines and {@link #setEnabled}. */
        String id();

        /** Run ONE unit of work, then return the outcome. Should call
         * {@code ctx.shouldYield()} between steps and return
         * {@link Outcome#YIELDED} when it answers true. Should not throw
         * (caught anyhow and counted as FAILED), and should keep a unit short
         * so handoffs stay crisp. */
        Outcome runOnce(Context ctx);
    }

    /** Point-in-time accounting for one task. */
    public static final class Stats {
        public final String id;
        public final boolean enabled;
        public final long worked, nothingToDo, yielded, failed;
        public final Outcome lastOutcome;
        public final long lastRunAtMs;
        /**
         * Copies every counter in one go; the caller holds the scheduler monitor, so a snapshot
         * never mixes values from two runs.
         */
        Stats(Tenant t) {
            this.id = t.task.id();
            this.enabled = t.enabled;
            this.worked = t.worked;
            this.nothingToDo = t.nothingToDo;
            this.yielded = t.yielded;
            this.failed = t.failed;
            this.lastOutcome = t.lastOutcome;
            this.lastRunAtMs = t.lastRunAtMs;
        }
        @Override public String toString() {
            return id + (enabled ? "" : " (off)")
                    + ": worked=" + worked + " yielded=" + yielded
                    + " failed=" + failed + " idle-checks=" + nothingToDo
                    + " last=" + lastOutcome;
        }
    }

    /** Startup settle window. Tests pass 0. */
    static final long SETTLE_MS = 30_000;
    /** Engine-quiet requirement before work starts. Tests shrink it. */
    static final long CALM_MS = 3_000;
    /** Poll tick while waiting for the turn. */
    static final long POLL_MS = 1_000;

    /**
     * Shared instance wired to the real busy signal and the production timings; tests build their
     * own instances instead.
     */
    private static final IdleScheduler INSTANCE =
            new IdleScheduler(PlaybackActivity::busy, SETTLE_MS, CALM_MS, POLL_MS);

    public static IdleScheduler get() { return INSTANCE; }

    /** One registered task plus its scheduling state. Counters and due time
     * are guarded by the scheduler's monitor. */
    static final class Tenant {
        final Task task;
        final long paceMs;
        final long emptyBackoffMs;
        /**
         * Volatile because setEnabled writes it outside the monitor and a running unit's
         * shouldYield() reads it on the scheduler thread.
         */
        volatile boolean enabled = true;
        /**
         * Starts at 0, so a newly registered task is due at once and is picked before any task
         * whose due time is later.
         */
        long dueAtMs;
        long worked, nothingToDo, yielded, failed, lastRunAtMs;
        Outcome lastOutcome;
        Tenant(Task task, long paceMs, long emptyBackoffMs) {
            this.task = task;
            this.paceMs = paceMs;
            this.emptyBackoffMs = emptyBackoffMs;
        }
    }

    private final BooleanSupplier busy;
    private final long settleMs, calmMs, pollMs;

    /**
     * LinkedHashMap keeps registration order, which nextDue uses as the tie-break; re-registering
     * an id replaces the tenant and resets its counters while keeping the old position.
     */
    private final Map<String, Tenant> tenants = new LinkedHashMap<>();
    private volatile boolean running;
    private Thread thread;

    /** Injectable busy signal and timings (tests shorten them). */
    IdleScheduler(BooleanSupplier busy,
                  long settleMs, long calmMs, long pollMs) {
        this.busy = busy;
        this.settleMs = settleMs;
        this.calmMs = calmMs;
        this.pollMs = pollMs;
    }

    /**
     * Register a task. Registration order doubles as tie-break priority for
     * tasks due at the same instant, so register the most valuable cheap work
     * first.
     *
     * @param paceMs        minimum gap after a {@link Outcome#WORKED} or
     *        {@link Outcome#FAILED} run
     * @param emptyBackoffMs minimum gap after a {@link Outcome#NOTHING_TO_DO}
     *        run
     */
    public synchronized void register(Task task, long paceMs, long emptyBackoffMs) {
        // The key is the task id, so registering a second task under the same id drops the first
        // one.
        tenants.put(task.id(), new Tenant(task, paceMs, emptyBackoffMs));
    }

    public synchronized boolean isRegistered(String taskId) {
        return tenants.containsKey(taskId);
    }

    /** Enable or disable one task by id. Disabling makes a running unit yield
     * at its next {@code shouldYield()} poll and stops scheduling it. */
    public void setEnabled(String taskId, boolean enabled) {
        Tenant t;
        // The lookup happens under the monitor, but the write does not: the flag is volatile and
        // need not wait for the scheduler thread.
        synchronized (this) { t = tenants.get(taskId); }
        if (t != null) t.enabled = enabled;
    }

    /** Snapshot of every task's counters (safe to print anytime). */
    public synchronized List<Stats> stats() {
        List<Stats> out = new ArrayList<>();
        for (Tenant t : tenants.values()) out.add(new Stats(t));
        return out;
    }

    /** Start the shared daemon thread. Returns immediately; the first unit of
     * work waits out the settle window inside the thread. */
    public synchronized void start() {
        // A second start() is ignored while running, so there is never more than one loop thread
        // per instance.
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "idle-scheduler");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        System.out.println("[Idle] scheduler started");
    }

    /** Stop the thread (best effort; a running unit yields at its next
     * {@code shouldYield()} poll). */
    public void stop() {
        Thread t;
        // The interrupt only cuts short the loop's own sleeps; a unit stops at its next
        // shouldYield() poll, which sees running false.
        synchronized (this) { running = false; t = thread; }
        if (t != null) t.interrupt();
    }

    boolean isRunning() { return running; }

    /**
     * Monotonic milliseconds: the calm and due arithmetic is immune to wall-clock jumps. Values
     * are only meaningful as differences.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    private boolean busyNow() {
        try { return busy.getAsBoolean(); }
        catch (Throwable t) { return true; } // fail safe: assume busy
    }

    private void sleep(long ms) {
        // An interrupt ends the sleep early and is swallowed; the loop then re-checks running,
        // which is how stop() wakes it.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    private void loop() {
        // Startup settle: no background work until the settle window has
        // passed.
        sleep(settleMs);
        // Calm is counted from the end of the settle window, so after settling the first unit
        // still waits the full calm period.
        long lastBusyAt = now();
        while (running) {
            if (busyNow()) {
                // Every busy poll pushes the calm start forward. With calm 3000 ms and poll 1000
                // ms, a 2 s gap between songs never reaches 3000 ms and starts no work.
                lastBusyAt = now();
                sleep(pollMs);
                continue;
            }
            if (now() - lastBusyAt < calmMs) {
                sleep(pollMs);
                continue;
            }
            // Runs at most one unit per pass, then re-checks busy and calm before the next unit.
            Tenant t = nextDue(now());
            if (t == null) {
                sleep(pollMs);
                continue;
            }
            Outcome o = runOne(t);
            // Due times are measured from the end of the unit, not its start: a 500 ms unit with
            // pace 50 is next due 550 ms after it began.
            long end = now();
            // Counters and due time change under the monitor so stats() and nextDue never see a
            // half-updated tenant.
            synchronized (this) {
                t.lastOutcome = o;
                // Wall-clock time, unlike now(), so stats show a real timestamp.
                t.lastRunAtMs = System.currentTimeMillis();
                switch (o) {
                    case WORKED:
                        t.worked++;
                        t.dueAtMs = end + t.paceMs;
                        break;
                    case NOTHING_TO_DO:
                        t.nothingToDo++;
                        t.dueAtMs = end + t.emptyBackoffMs;
                        break;
                    case YIELDED:
                        t.yielded++;
                        // The work is not done: due again as soon as the
                        // engine goes calm.
                        t.dueAtMs = end;
                        break;
                    case FAILED:
                        t.failed++;
                        t.dueAtMs = end + t.paceMs;
                        break;
                }
            }
            if (o == Outcome.YIELDED) {
                // The engine turned busy mid-work: re-arm the calm timer
                // rather than retrying right away.
                lastBusyAt = end;
            }
        }
    }

    /** The next task to run: enabled, due now, earliest-due first (tie-break:
     * registration order of LinkedHashMap). Null when nothing is due. */
    private synchronized Tenant nextDue(long nowMs) {
        Tenant best = null;
        for (Tenant t : tenants.values()) {
            // Disabled tenants keep their due time and are simply skipped; re-enabling makes them
            // due at once if that time has passed.
            if (!t.enabled || t.dueAtMs > nowMs) continue;
            // A strict less-than keeps the first-registered tenant on a tie.
            if (best == null || t.dueAtMs < best.dueAtMs) best = t;
        }
        return best;
    }

    private Outcome runOne(Tenant t) {
        // Debounced liveness: a unit may poll shouldYield() per step, and a
        // busy check per poll would cost. One check per ~50 ms keeps the hot
        // path free.
        Context ctx = new Context() {
            // These fields belong to one Context created per unit, so the 50 ms memo never carries
            // over from one run to the next.
            private long checkedAt;
            private boolean last;
            private boolean checked;
            @Override public boolean shouldYield() {
                // Stopping or disabling is seen on every poll, without waiting for the 50 ms memo
                // to lapse.
                if (!running || !t.enabled) return true;
                long n = System.nanoTime();
                // 50_000_000 ns is 50 ms; within that window the last answer is reused. The first
                // poll always asks the busy signal.
                if (!checked || n - checkedAt >= 50_000_000L) {
                    last = busyNow();
                    checkedAt = n;
                    checked = true;
                }
                return last;
            }
        };
        long t0 = now();
        try {
            Outcome o = t.task.runOnce(ctx);
            if (o == Outcome.YIELDED) {
                System.out.println("[Idle] " + t.task.id() + " yielded after "
                        + (now() - t0) + " ms");
            }
            // A null outcome counts as FAILED, so the task is paced rather than re-run at once.
            return o != null ? o : Outcome.FAILED;
        } catch (Throwable e) {
            System.err.println("[Idle] " + t.task.id() + " threw: " + e);
            return Outcome.FAILED;
        }
    }
}

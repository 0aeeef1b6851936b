package DrabeRel.Audio;

import DrabeRel.Idle.IdleScheduler;
import DrabeRel.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Fills `mediadb.BPM` across the library, one file per run, as a task of the
 * shared {@link IdleScheduler}: picks a file without a BPM, runs
 * {@link BpmDetector#detect} on it and stores the result. Pacing and yielding
 * are the scheduler's - see that class.
 */
public final class BpmIdleScanner implements IdleScheduler.Task
{
    public static final String ID = "bpm";

    /** Pause after each file - the decode is CPU work. */
    static final long PACE_MS = 400;
    /** Re-check interval once no file is left to analyze. */
    static final long EMPTY_BACKOFF_MS = 60_000;
    /**
     * The production wiring. The package-private constructor lets other code supply its own
     * connection, detector and store.
     */
    private static final BpmIdleScanner INSTANCE =
            new BpmIdleScanner(BpmIdleScanner::mainConnection, BpmDetector::detect, BpmStore::setBpmAuto);

    public static BpmIdleScanner get() { return INSTANCE; }

    private final Supplier<Connection> conn;
    private final Detector detector;
    private final BiConsumer<String, Double> store;

    /** Files that yielded no estimate this session (silence, truncated
     *  file, decode failure, no file name) - one try per run, not an
     *  infinite retry loop. */
    private final Set<String> triedFailed = new HashSet<>();

    BpmIdleScanner(Supplier<Connection> conn, Detector detector,
               BiConsumer<String, Double> store)
    {
        this.conn = conn;
        this.detector = detector;
        this.store = store;
    }

    /** Registers the task once with the shared scheduler, then enables it. */
    public void start()
    {
        IdleScheduler scheduler = IdleScheduler.get();
        // Registering only once makes start() safe to call repeatedly. Later calls just re-enable
        // the task.
        if (!scheduler.isRegistered(ID)) scheduler.register(this, PACE_MS, EMPTY_BACKOFF_MS);
        scheduler.setEnabled(ID, true);
    }

    /** Disables the task. Stored BPMs remain, so the next start continues
     *  with the files still lacking one. */
    public void stop()
    {
        IdleScheduler.get().setEnabled(ID, false);
    }

    @Override public String id() { return ID; }

    @Override
    public IdleScheduler.Outcome runOnce(IdleScheduler.Context ctx)
    {
        String[] job = nextUnanalyzed();
        if (job == null) return IdleScheduler.Outcome.NOTHING_TO_DO;

        // Re-checked after the DB query, before starting the decode.
        if (ctx.shouldYield()) return IdleScheduler.Outcome.YIELDED;

        double bpm;
        try { bpm = detector.detect(job[1], ctx::shouldYield); }
        catch (BpmDetector.Cancelled c) { return IdleScheduler.Outcome.YIELDED; }
        if (bpm > 0) store.accept(job[0], bpm);
        else triedFailed.add(job[0]);
        return IdleScheduler.Outcome.WORKED;
    }

    /** True if this session already gave up on the file with this hash. */
    boolean skippedThisSession(String hash) { return triedFailed.contains(hash); }

    // ---- data access ----------------------------------------------------

    /** Connection from the shared database manager; null when not ready. */
    private static Connection mainConnection()
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return null;
            // Any failure while reaching the database counts as not ready. The task then reports
            // nothing to do.
            return Main.fp.dbm.mdb.getConnection();
        }
        catch (Throwable t) { return null; }
    }

    /**
     * Next file without a BPM that was not given up on this session, as
     * {hash, path}; null when none is found or the database is unavailable.
     */
    private String[] nextUnanalyzed()
    {
        Connection connection = conn.get();
        if (connection == null) return null;
        try
        {
            // probe: rows without a BPM, read until one not given up on is found
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT HASH, FILEPATH, FILENAME FROM mediadb "
                            + "WHERE BPM = 0 OR BPM IS NULL");
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    String hash = rs.getString(1);
                    if (hash == null || hash.isEmpty() || triedFailed.contains(hash)) continue;
                    String dir = rs.getString(2), fileName = rs.getString(3);
                    // A row with no file name can never be decoded, so it is marked as failed here
                    // without a decode.
                    if (fileName == null || fileName.isEmpty()) { triedFailed.add(hash); continue; }
                    String path = dir == null ? "" : dir;
                    // A separator is added only when the directory has none, so "a/" and "a" both
                    // give "a/name".
                    if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith("\\")) path += "/";
                    path += fileName;
                    return new String[] { hash, path };
                }
            }
        }
        catch (Throwable ignored) {}
        return null;
    }

    /** The decode step, replaceable through the constructor. */
    interface Detector { double detect(String path, BooleanSupplier cancel); }
}

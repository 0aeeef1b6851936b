package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Idle.PlaybackActivity;
import DrabeRel.Idle.SongFileGuard;
import DrabeRel.Singer.Song;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.swing.SwingUtilities;

/**
 * Idle-time backfill of song lengths for the library database. Repeatedly
 * takes an un-scanned song, reads its track length, records it (marking the
 * row bad when the length can't be read), then rests before taking the next one.
 *
 * Each scan's measured wall time sets the following rest (10×, clamped), and
 * while a player is busy nothing is read at all.
 *
 * Writes go through an injected ResultSink so the loop runs without any database.
 */
public class LibraryLengthBackfiller {

    /**
     * First tick waits this long after start(), so the backfill stays quiet while the rest of the
     * program starts up.
     */
    private static final long WARMUP_SECONDS = 30;

    /** After a scan, rest REST_FACTOR times as long as the scan took, clamped
     *  between MIN_REST_MS and MAX_REST_MS. */
    static final long MIN_REST_MS = 3_000;
    static final long MAX_REST_MS = 60_000;
    /**
     * Example: a 450 ms scan owes 4,500 ms of rest, a 200 ms scan is lifted to the 3,000 ms floor,
     * and a 7 s scan is cut to the 60,000 ms cap.
     */
    static final int REST_FACTOR = 10;

    /** Recheck intervals while a player is busy and when the backlog is empty. */
    static final long BUSY_RECHECK_SECONDS = 15;
    static final long EMPTY_RECHECK_SECONDS = 60;

    /** Persists one scan outcome ({@code failed = true} marks the row bad). */
    interface ResultSink {
        /**
         * A failed scan is always recorded with length 0, so the row leaves the backlog and is not
         * picked again on the next tick.
         */
        void record(String songHash, int lengthSeconds, boolean failed);
    }

    private final Supplier<Song> nextUnscanned;   // backlog reader
    /**
     * Any value of 0 or below counts as a failed read.
     */
    private final ToIntFunction<Song> scanner;    // track length, <= 0 on failure (FilelistPane.getSongLength)
    private final BooleanSupplier busy;           // a player is playing right now
    private final ResultSink sink;
    private final IntSupplier remaining;

    private final ScheduledExecutorService exec;
    /**
     * Volatile because the callback is set from the caller's thread but read on the worker thread.
     */
    private volatile IntConsumer remainingCallback;
    /**
     * Volatile so that stop() on another thread is seen by schedule() before it queues the next
     * tick.
     */
    private volatile boolean stopped;

    /** Production wiring. */
    public LibraryLengthBackfiller(DatabaseManager dbm, FilelistPane fp) {
        this(
            () -> dbm.mdb.getOneUnscannedSong(),
            fp::getSongLength,
            PlaybackActivity::busy,
            (hash, len, bad) -> dbm.mdb.updateSongLength(hash, len, bad),
            () -> dbm.mdb.countUnscannedSongs());
    }

    /** Injectable wiring for the selftest (no database, no players). */
    LibraryLengthBackfiller(Supplier<Song> nextUnscanned, ToIntFunction<Song> scanner, BooleanSupplier busy,
                            ResultSink sink, IntSupplier remaining) {
        this.nextUnscanned = nextUnscanned;
        this.scanner = scanner;
        this.busy = busy;
        this.sink = sink;
        this.remaining = remaining;
        // A single thread means ticks never overlap, so one song is never scanned twice at once.
        this.exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LibraryLengthBackfiller");
            // Daemon, so a still-pending tick does not keep the JVM alive at exit.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /** Invoked on the EDT with the count of songs still un-scanned (after each pass). */
    public void setRemainingCallback(IntConsumer cb) {
        this.remainingCallback = cb;
    }

    /** Start the loop after a warm-up delay. */
    public void start() {
        startAfter(WARMUP_SECONDS * 1000);
    }

    /** Start with an explicit first-scan delay (the selftest waits ~0). */
    void startAfter(long firstDelayMs) {
        schedule(firstDelayMs);
        System.out.println("[Backfiller] Started (idle-gated, adaptive rest)");
    }

    public void stop() {
        stopped = true;
        // shutdownNow interrupts a tick that is sleeping, and makes later schedule calls throw
        // RejectedExecutionException, which schedule() catches.
        exec.shutdownNow();
        System.out.println("[Backfiller] Stopped");
    }

    private void schedule(long delayMs) {
        if (stopped) return;
        try {
            // Each tick schedules the next one only after it has finished, so the rest is counted
            // from the end of the scan and not from its start.
            exec.schedule(() -> schedule(tick()), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // stop() raced the reschedule — scheduler is shut down; let the chain end.
        }
    }

    /** One loop iteration; returns the delay before the next. Never throws. */
    long tick() {
        try {
            // The busy check comes before the backlog read, so no database or file work happens
            // while a player is busy.
            if (busy.getAsBoolean()) {
                return BUSY_RECHECK_SECONDS * 1000;
            }
            Song s = nextUnscanned.get();
            if (s == null) {
                // An empty backlog reports 0 without calling the remaining counter.
                notifyRemaining(0);
                return EMPTY_RECHECK_SECONDS * 1000;
            }

            // The timing includes the guard check and any retry wait, so a retry makes the next
            // rest longer.
            long t0 = System.nanoTime();
            // While the file is held, defer and come back to it later.
            File file = (s.getSongPath() != null && s.getSongFilename() != null)
                    ? new File(s.getSongPath(), s.getSongFilename()) : null;
            if (file != null && SongFileGuard.isHeld(file)) {
                // Returns before sink.record, so the song stays un-scanned and may be picked again
                // on a later tick.
                return MIN_REST_MS;
            }
            int len = scanner.applyAsInt(s);
            // The retry happens only for a file that exists; a missing file is marked bad after
            // one try.
            if (len <= 0 && file != null && file.isFile()) {
                // An existing file that won't read may still be settling;
                // wait for it once and retry.
                Thread.sleep(500);
                // Waits at most 5 s for the file to be released; the second scan result is final.
                SongFileGuard.awaitRelease(file, 5_000);
                len = scanner.applyAsInt(s);
            }
            long tookMs = (System.nanoTime() - t0) / 1_000_000;

            if (len > 0) {
                sink.record(s.getSongHash(), len, false);
            } else {
                // Unreadable: record it as bad.
                sink.record(s.getSongHash(), 0, true);
                System.err.println("[Backfiller] Scan failed for " + s.getSongFilename() + " — marked bad");
            }

            // The count is read after the write, so it already leaves out the song just recorded.
            notifyRemaining(remaining.getAsInt());
            return restAfter(tookMs);
        } catch (Exception ex) {
            // Every exception ends up here, so the chain of scheduled ticks keeps going after a
            // failure.
            System.err.println("[Backfiller] Tick error: " + ex.getMessage());
            return EMPTY_RECHECK_SECONDS * 1000;
        }
    }

    /** Rest owed for a scan that took {@code scanMs}. */
    static long restAfter(long scanMs) {
        // A negative scanMs times the factor still comes out at the MIN_REST_MS floor.
        return Math.max(MIN_REST_MS, Math.min(MAX_REST_MS, scanMs * REST_FACTOR));
    }

    private void notifyRemaining(int remaining) {
        IntConsumer cb = remainingCallback;
        // The value is captured before invokeLater, so the EDT gets the count as of this tick.
        if (cb != null) SwingUtilities.invokeLater(() -> cb.accept(remaining));
    }
}

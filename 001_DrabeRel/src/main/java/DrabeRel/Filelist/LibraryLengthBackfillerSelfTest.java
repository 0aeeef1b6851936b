package DrabeRel.Filelist;

import DrabeRel.Idle.PlaybackActivity;
import DrabeRel.Singer.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Proves the backfiller's loop logic without real files or a database. Each
 * result sink records {hash, length, bad} triples so every iteration is checked;
 * a throwing reader proves exceptions are swallowed and never kill the loop.
 */
public final class LibraryLengthBackfillerSelfTest {

    /**
     * These counters are shared by every check; the final line reports both totals.
     */
    private static int pass, fail;

    private static void check(String name, boolean ok, String detail) {
        if (ok) pass++; else fail++;
        System.out.println((ok ? "PASS  " : "FAIL  ") + name + (detail == null ? "" : "  (" + detail + ")"));
    }

    public static void main(String[] args) {
        // Starts busy so that the first tick tests the gate before anything else.
        final AtomicBoolean playing = new AtomicBoolean(true);
        final AtomicInteger picks = new AtomicInteger();
        final AtomicInteger scans = new AtomicInteger();
        final List<String> recorded = new ArrayList<>();

        // An array so the scanner lambda can read a value that changes between ticks.
        final long[] scanCostMs = {0};   // how long a scan "takes" — drives the adaptive rest

        // The reader always returns a song and remaining stays at 1, so every idle tick performs a
        // scan.
        LibraryLengthBackfiller b = new LibraryLengthBackfiller(
            () -> { picks.incrementAndGet(); Song s = new Song(); s.setSongHash("h1"); s.setSongFilename("x.zip"); return s; },
            s -> { scans.incrementAndGet(); sleep(scanCostMs[0]); return 180; },
            () -> playing.get(),
            (hash, len, bad) -> recorded.add(hash + ":" + len + ":" + bad),
            () -> 1);

        // A song is playing: nothing is read, and we recheck soon.
        long wait = b.tick();
        check("busy: nothing is read or scanned", picks.get() == 0 && scans.get() == 0 && recorded.isEmpty(),
              "picks=" + picks.get() + " scans=" + scans.get());
        check("busy: rechecks in 15 s, not 3 s", wait == 15_000, "wait=" + wait);

        // Idle, fast scan: one scan recorded, floor rest.
        playing.set(false);
        // 20 ms × 10 = 200 ms, which is below the floor, so the expected rest is MIN_REST_MS.
        scanCostMs[0] = 20;
        wait = b.tick();
        check("idle: one scan, result recorded",
              scans.get() == 1 && recorded.equals(List.of("h1:180:false")), "scans=" + scans.get() + " recorded=" + recorded);
        check("idle, fast scan: rest is the 3 s floor", wait == LibraryLengthBackfiller.MIN_REST_MS, "wait=" + wait);

        // Slow scan: the rest tracks the scan (10×).
        scanCostMs[0] = 450;
        wait = b.tick();
        // 450 ms × 10 = 4,500 ms; the upper bound leaves room for scheduling delay in the measured
        // time.
        check("idle, slow scan: rest is 10x the scan", wait >= 4_500 && wait < 6_000, "wait=" + wait);

        // Capped at 60 s; factor is 10.
        check("rest capped at 60 s", LibraryLengthBackfiller.restAfter(4_534) == 45_340
                && LibraryLengthBackfiller.restAfter(30_000) == LibraryLengthBackfiller.MAX_REST_MS, null);

        // A reader that throws must not propagate or add a phantom record.
        LibraryLengthBackfiller unsure = new LibraryLengthBackfiller(
            () -> { throw new IllegalStateException("db gone"); },
            s -> 1, () -> false, (h, l, bad) -> recorded.add("unexpected"), () -> 0);
        long w2 = unsure.tick();
        check("a throwing reader doesn't kill the tick, and writes nothing", !recorded.contains("unexpected")
                && w2 == LibraryLengthBackfiller.EMPTY_RECHECK_SECONDS * 1000, "wait=" + w2);

        // Empty backlog: nothing to do, recheck on the empty cadence.
        LibraryLengthBackfiller empty = new LibraryLengthBackfiller(
            () -> null, s -> 1, () -> false, (h, l, bad) -> {}, () -> 0);
        check("empty library backlog: rechecks every 60 s", empty.tick()
                == LibraryLengthBackfiller.EMPTY_RECHECK_SECONDS * 1000, null);

        // Live loop, both sides of the gate. While nothing is playing the worker
        // reads and scans; once playback turns busy, scanning stops.
        AtomicInteger liveScans = new AtomicInteger();
        AtomicBoolean livePlaying = new AtomicBoolean(false);
        LibraryLengthBackfiller live = new LibraryLengthBackfiller(
            () -> { Song s = new Song(); s.setSongHash("h"); return s; },
            s -> { liveScans.incrementAndGet(); return 1; },
            () -> livePlaying.get(),
            (h, l, bad) -> {}, () -> 1);
        // With a 0 ms first delay and a 1 ms scan, the rest is the 3 s floor, so about 3.5 s fits
        // exactly two scans, at 0 s and 3 s.
        live.startAfter(0);
        sleep(3_500);
        int idleScans = liveScans.get();
        livePlaying.set(true);
        // Once busy, each tick returns the 15 s recheck, so no more scans can happen during this
        // window.
        sleep(3_500);   // the in-flight rest may still expire; it must tick busy and read nothing
        int afterPlaying = liveScans.get();
        live.stop();
        check("live loop: scans while idle", idleScans == 2, "scans=" + idleScans);
        check("live loop: no scan once a song is playing", afterPlaying == idleScans, "scans=" + afterPlaying);

        // The production gate is PlaybackActivity.busy(); with no players it must report idle.
        boolean realBusy = PlaybackActivity.busy();
        check("PlaybackActivity.busy() is false with no players (karaoke mode)", !realBusy, "busy=" + realBusy);

        System.out.println("\nbackfillerTest: " + pass + " passed, " + fail + " failed");
        // halt skips shutdown hooks and sets the exit code to 1 whenever any check failed.
        Runtime.getRuntime().halt(fail == 0 ? 0 : 1);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}

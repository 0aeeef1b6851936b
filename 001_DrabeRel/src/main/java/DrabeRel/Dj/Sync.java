/*
 * Beat-matches one deck to another. engage checks that both tracks have a usable beatgrid, looked
 * up through a time-limited cache. It then picks a tempo ratio for same, half or double time,
 * refuses the ratio if it is outside the deck's tempo range, and otherwise stores it as the deck's
 * base ratio. While synced, repeated calls to tick measure the beat-phase difference between the
 * two playing decks, set a chase bend that nudges the deck back into phase, and publish the error
 * on the deck. disengage clears the bend and the sync flag.
 */
package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;
import DrabeRel.Audio.TrackAnalysis;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Sync {

    private Sync() {}

    /**
     * Divisor in chaseBend: a bend held for this long closes the measured phase offset.
     */
    public static final double CHASE_SECONDS = 1.5;

    public static final double PHASE_LOCK_MS = 20.0;

    public static final double CHASE_DEADBAND_BEATS = 0.004;

    /**
     * Converts PHASE_LOCK_MS into beats, e.g. 20 ms at 120 BPM is 0.02 * 2 = 0.04 beats; without a
     * tempo the deadband is returned instead.
     */
    public static double lockToleranceBeats(double bpm) {
        if (bpm <= 0) return CHASE_DEADBAND_BEATS;
        return (PHASE_LOCK_MS / 1000.0) * bpm / 60.0;
    }

    public static double beatPhase(double positionSec, double bpm, double gridOffsetSec) {
        if (bpm <= 0) return 0.0;
        double period = 60.0 / bpm;
        double x = (positionSec - gridOffsetSec) / period;
        // Example: at 120 BPM with a 0.1 s offset, position 1.35 s gives x = 2.5 and phase 0.5.
        double frac = x - Math.floor(x);
        return frac < 0 ? frac + 1.0 : frac;
    }

    // Wraps the phase difference into (-0.5, 0.5] beats.
    public static double phaseErrorBeats(double phaseSelf, double phaseOther) {
        // Example: self 0.9 and other 0.1 give 0.8, wrapped to -0.2, so self lags by 0.2 beats.
        double e = phaseSelf - phaseOther;
        while (e >  0.5) e -= 1.0;
        while (e <= -0.5) e += 1.0;
        return e;
    }

    // Picks the half/normal/double-time ratio closest to 1.0.
    public static double matchRatio(double myBpm, double targetBpm) {
        if (myBpm <= 0 || targetBpm <= 0) return 0;
        double best = 0;
        double bestDist = Double.MAX_VALUE;
        for (double m : new double[]{0.5, 1.0, 2.0}) {
            // Example: 70 BPM against 140 BPM gives candidate ratios 1.0, 2.0 and 4.0; 1.0 is
            // closest, so half time is used.
            double r = (targetBpm * m) / myBpm;
            // Log distance treats 0.5 and 2.0 as equally far from 1.
            double d = Math.abs(Math.log(r));
            if (d < bestDist) { bestDist = d; best = r; }
        }
        return best;
    }

    public static double chaseBend(double errorBeats, double bpm) {
        if (bpm <= 0) return 0;
        double period = 60.0 / bpm;
        // Phase error in seconds, spread over CHASE_SECONDS as a rate change; e.g. -0.1 beats at
        // 120 BPM is -0.05 s, giving +0.0333, within the 0.06 clamp.
        double bend = -(errorBeats * period) / CHASE_SECONDS;
        return Math.max(-MAX_BEND, Math.min(MAX_BEND, bend));
    }

    public static final double MAX_BEND = 0.06;

    public static final class Grid {
        public final double bpm;
        public final double offsetSec;
        Grid(double bpm, double offsetSec) { this.bpm = bpm; this.offsetSec = offsetSec; }
        /**
         * The negative offset rules out the Grid(0, -1) value used for not-found.
         */
        public boolean usable() { return bpm > 0 && offsetSec >= 0; }
    }

    public static Grid gridOf(Deck d) {
        if (d == null) return new Grid(0, -1);
        // The cache key is analysisPath when set, else loadedPath.
        String p = d.analysisPath() != null ? d.analysisPath() : d.loadedPath();
        if (p == null) return new Grid(0, -1);

        long now = System.nanoTime();
        Cached c = GRID_CACHE.get(p);
        if (c != null) {
            // Usable grids stay cached for 5 s and failed lookups for only 0.75 s, so a grid that
            // appears later is picked up soon.
            long ttlMs = c.grid.usable() ? GRID_HIT_TTL_MS : GRID_MISS_TTL_MS;
            if (now - c.stampNanos < ttlMs * 1_000_000L) {
                CACHE_HITS.incrementAndGet();
                return c.grid;
            }
        }
        Grid g;
        try {
            TrackAnalysis.Result r = TrackAnalysis.forPath(p);
            g = new Grid(r.bpm, r.gridOffset);
        } catch (Throwable t) {
            g = new Grid(0, -1);
        }
        DB_LOOKUPS.incrementAndGet();
        GRID_CACHE.put(p, new Cached(g, now));
        // Past 64 entries the whole cache is dropped, not just the oldest entries.
        if (GRID_CACHE.size() > GRID_CACHE_MAX) GRID_CACHE.clear();
        return g;
    }

    private static final long GRID_HIT_TTL_MS  = 5000;

    private static final long GRID_MISS_TTL_MS = 750;

    private static final int  GRID_CACHE_MAX   = 64;

    private static final class Cached {
        final Grid grid; final long stampNanos;
        Cached(Grid g, long t) { this.grid = g; this.stampNanos = t; }
    }
    private static final ConcurrentHashMap<String, Cached>
            GRID_CACHE = new ConcurrentHashMap<>();

    private static final AtomicLong DB_LOOKUPS = new AtomicLong();
    private static final AtomicLong CACHE_HITS = new AtomicLong();

    public static long gridDbLookups() { return DB_LOOKUPS.get(); }

    public static long gridCacheHits() { return CACHE_HITS.get(); }

    public static void clearGridCacheForTest() { GRID_CACHE.clear(); }

    /**
     * Appended to refusal messages to report whether the analyzer is running; it adds nothing if
     * the query itself fails.
     */
    private static String analyzerHint() {
        try {
            return BeatGridAnalyzer.get().isRunning()
                    ? " (analysis is queued -- try again in a moment)"
                    : " -- AND THE BEATGRID ANALYZER IS NOT RUNNING, so one is not coming";
        } catch (Throwable t) {
            return "";
        }
    }

    private static boolean refuse(Deck me, String reason) {
        me.setSynced(false, reason);
        log("Deck " + me.id() + " REFUSED: " + reason);
        return false;
    }

    public static boolean engage(Deck me, Deck other) {
        if (me == null) return false;
        if (other == null || me == other) return refuse(me, "no other deck to sync to");

        // Finishing the other deck's glide first means tempoBase is read after the glide.
        if (other.isTempoGliding()) other.finishTempoGlideNow();

        Grid g  = gridOf(me);
        Grid go = gridOf(other);
        if (!g.usable())  return refuse(me, "no beatgrid for this track yet" + analyzerHint());
        if (!go.usable()) return refuse(me, "no beatgrid on the other deck" + analyzerHint());

        // The target is the other deck's playing tempo: its grid BPM scaled by its base tempo
        // ratio.
        double otherEffective = go.bpm * other.tempoBase();

        double ratio = matchRatio(g.bpm, otherEffective);
        if (ratio <= 0) return refuse(me, "tempo not usable");

        double lim = me.tempoRangePercent() / 100.0;
        // Example: an 8% range allows ratios 0.92 to 1.08, so 128 to 140 BPM, needing 1.094, is
        // refused.
        if (ratio < 1.0 - lim || ratio > 1.0 + lim) {
            return refuse(me, String.format("%.1f -> %.1f BPM needs %+.1f%%, outside \u00b1%d%%",
                    g.bpm, otherEffective, (ratio - 1.0) * 100.0, me.tempoRangePercent()));
        }

        me.setTempoRatioBase(ratio);
        me.setTempoBendPercent(0.0);
        me.setSynced(true, null);
        // NaN marks the phase error as unmeasured until tick runs.
        me.setPhaseErrorBeats(Double.NaN);
        log(String.format("Deck %s %.2f -> %.2f BPM (ratio %.5f)", me.id(), g.bpm, otherEffective, ratio));
        return true;
    }

    public static void disengage(Deck me) {
        if (me == null) return;
        me.setTempoBendPercent(0.0);
        me.setSynced(false, null);
    }

    /**
     * Always writes the result to the deck, so a NaN from any guard also replaces the stored
     * error.
     */
    public static double tick(Deck me, Deck other) {
        double err = tickInternal(me, other);
        if (me != null) me.setPhaseErrorBeats(err);
        return err;
    }

    private static double tickInternal(Deck me, Deck other) {
        if (me == null || other == null || !me.isSynced()) return Double.NaN;
        // Phase is compared only while both decks play and neither is scratching; in those cases
        // the previous chase bend is left unchanged.
        if (!me.player().isPlaying() || !other.player().isPlaying()) return Double.NaN;
        if (me.player().isScratching() || other.player().isScratching()) return Double.NaN;

        Grid g  = gridOf(me);
        Grid go = gridOf(other);
        if (!g.usable() || !go.usable()) return Double.NaN;

        double posMe    = me.player().getCurrentTime() / 1000.0;
        double posOther = other.player().getCurrentTime() / 1000.0;
        if (posMe < 0 || posOther < 0) return Double.NaN;

        double err = phaseErrorBeats(beatPhase(posMe, g.bpm, g.offsetSec),
                                     beatPhase(posOther, go.bpm, go.offsetSec));

        // Inside the deadband the bend is zeroed; otherwise chaseBend's fraction is converted to
        // percent.
        me.setChaseBendPercent(Math.abs(err) < CHASE_DEADBAND_BEATS
                ? 0.0 : chaseBend(err, g.bpm) * 100.0);
        return err;
    }

    private static void log(String msg) {
        System.out.println("[Sync] " + msg);
    }
}

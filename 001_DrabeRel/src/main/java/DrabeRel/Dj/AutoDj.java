package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Audio.SilenceTrim;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.DoubleConsumer;

/**
 * DJ Mode -- the Auto DJ. Keeps two mixer decks alive, decides <em>when</em>
 * to transition to the other deck, and <em>how</em> to beatmatch it on the
 * way in.
 *
 * <p>The mechanism for the latter is {@link Sync}: we engage SYNC on the
 * incoming deck at the top of the transition, let the rate servo lock,
 * fade the crossfader, and unsync.
 *
 * <p>On fail, we fall back to a plain crossfade. We never throw the DJ mode
 * out because sync didn't engage; the user still gets continuous play.
 *
 * <p>Threading: {@link #tick()} is fired every 200 ms on a dedicated
 * single-thread {@link ScheduledExecutorService}. A transition runs inline
 * on that same thread; {@link #tick()} does nothing while the state is not
 * ARMED. State is shared through {@code state}, {@code activeId},
 * {@code abortFlag}.
 */
public final class AutoDj {

    /** What the trigger looks at. */
    public enum State { OFF, ARMED, TRANSITIONING }

    /** Default bars-before-end at which we trigger a transition. */
    static final int    DEFAULT_TRIGGER_BARS            = 16;
    /** Default trigger fallback (seconds-before-end) when the active deck
     *  has no usable beatgrid and we cannot compute bars. */
    static final double DEFAULT_TRIGGER_FALLBACK_SECONDS = 30.0;
    /** Tick period of every fade and wait loop. */
    private static final long FADE_STEP_MS              = 100L;
    /** How long {@link #finishTransition} waits for the incoming deck's first
     *  audio buffer before dropping SYNC and going plain. */
    private static final long FIRST_BUFFER_TIMEOUT_MS   = 500L;

    /** Kind of manual touch: only TRANSPORT touches make the Auto DJ yield. */
    public enum Yield { TRANSPORT, GARNISH, STRUCTURAL }
    /** Default time to wait for SYNC to lock before falling back. */
    static final long   DEFAULT_SYNC_LOCK_TIMEOUT_MS    = 15_000L;
    /** Require this many consecutive sub-lock-tolerance readings before
     *  calling the lock -- a single noisy sample at the threshold is not
     *  enough. */
    private static final int    LOCK_CONSECUTIVE_READINGS       = 2;
    /** A synced blend is clamped to end at least this far before the music
     *  end. */
    private static final double BLEND_RUNWAY_MARGIN_SECONDS     = 0.5;
    /** How long after the final crossfader frame the incoming bend is given
     *  to settle before the commit decision. */
    private static final long   BEND_SETTLE_TIMEOUT_MS          = 400L;
    /** Below this much music runway at the trigger, SYNC is skipped. */
    private static final double SHORT_TRACK_RUNWAY_FLOOR_SECONDS = 3.0;
    /** How long a beat-quantized cut may take to fire. */
    private static final long CUT_ARM_TIMEOUT_MS = 3_000L;

    /** The opposite deck id. */
    private static Deck.Id other(Deck.Id id) { return id == Deck.Id.A ? Deck.Id.B : Deck.Id.A; }

    private final DeckMixer mixer;
    private final AutoDjCrateStore crateStore;
    /** The active crate; set through {@link #setActiveCrateRef} by
     *  {@link AutoDjCrateStore}. */
    private volatile AutoDjCrate crate;

    private volatile State  state         = State.OFF;
    private volatile Deck.Id activeId     = Deck.Id.A;
    /** True when {@code other(activeId)} has been pre-loaded from the crate and
     *  holds an unstarted next track -- the gapless-handoff target. */
    private volatile boolean incomingPrefetched = false;
    private final AtomicBoolean abortFlag = new AtomicBoolean(false);

    /** Single-flight guard: never run two transitions at once. Cleared in
     *  {@link #startTransition}'s finally. */
    private final AtomicBoolean transitionInFlight = new AtomicBoolean(false);

    /** Bars-before-end at which to trigger a transition. Live-tunable. */
    private volatile int    triggerBars            = DEFAULT_TRIGGER_BARS;
    /** Fallback seconds-before-end when no beatgrid is available. */
    private volatile double triggerFallbackSeconds = DEFAULT_TRIGGER_FALLBACK_SECONDS;
    /** How long the sync servo gets to lock phase before this transition
     *  falls back to a plain crossfade. */
    private volatile long   syncLockTimeoutMs      = DEFAULT_SYNC_LOCK_TIMEOUT_MS;

    /** The incoming deck we engaged SYNC on, if any. Used so a yield can
     *  commit its tempo and unsync. Cleared after the fade. */
    private volatile Deck syncedIncoming = null;
    /** Last transition outcome -- did it beatmatch? Captured so the UI can
     *  surface it. */
    private volatile boolean lastTransitionSynced        = false;
    private volatile String  lastTransitionFallbackReason = null;
    private volatile String  lastRecipeId                = null;
    /** Id of the recipe that actually ran the last transition -- UI status only,
     *  distinct from lastRecipeId (the history handed to the selection). */
    private volatile String  lastTransitionRecipe        = null;
    /** Rejected higher-priority candidates of the last selection. */
    private volatile List<String> lastTransitionRejects  = List.of();

    private static final Set<String> BUILT_CAPABILITIES =
        Set.of("quantize", "fx", "send", "isolator");
    private final List<TransitionRecipe> recipes;
    /** Incremented at the end of every landed transition. */
    private volatile int transitionsCompleted = 0;
    public int transitionsCompleted() { return transitionsCompleted; }
    /** Id of the recipe that ran the last transition. */
    public String lastTransitionRecipe() { return lastTransitionRecipe; }
    /** Rejects of the last transition -- empty on the common path. */
    public List<String> lastTransitionRejects() { return lastTransitionRejects; }

    private ScheduledExecutorService tickExec;

    AutoDj(DeckMixer mixer) {
        this.mixer = mixer;
        this.crateStore = new AutoDjCrateStore(this);
        this.recipes = List.of(
            new PlainCrossfadeRecipe(),   // unconditional backstop
            new CutOnTheOneRecipe(),
            new FilterFadeRecipe(),
            new EchoOutRecipe(),
            new BassSwapBlendRecipe(false),
            new BassSwapBlendRecipe(true),
            new FilterLoopBuildRecipe());
        // One daemon thread runs ticks and transitions in order, so a long transition delays ticks
        // instead of overlapping them.
        this.tickExec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "auto-dj");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        // First tick after 1 s, then every 200 ms.
        tickExec.scheduleAtFixedRate(this::tickSafely, 1000L, 200L, TimeUnit.MILLISECONDS);
    }

    /** Shut down the tick timer. Idempotent. */
    void shutdown() {
        if (tickExec != null) {
            tickExec.shutdownNow();
            tickExec = null;
        }
    }

    public State          state()         { return state; }
    public Deck.Id        activeId()      { return activeId; }
    public AutoDjCrate    crate()         { return crate; }
    public AutoDjCrateStore crateStore()  { return crateStore; }
    /** Pointer switch used by {@link AutoDjCrateStore}; null is ignored. */
    void setActiveCrateRef(AutoDjCrate c) { if (c != null) this.crate = c; }
    public boolean        lastTransitionSynced()         { return lastTransitionSynced; }
    public String         lastTransitionFallbackReason() { return lastTransitionFallbackReason; }

    /**
     * Each tuning value is clamped: at least 1 bar, 0.5 s of fallback, and 200 ms of lock wait.
     */
    public void setTriggerBars(int bars)               { triggerBars = Math.max(1, bars); }
    public void setTriggerFallbackSeconds(double s)    { triggerFallbackSeconds = Math.max(0.5, s); }
    public void setSyncLockTimeoutMs(long ms)          { syncLockTimeoutMs = Math.max(200L, ms); }
    void clearRecipeHistoryForTest()                   { lastRecipeId = null; }

    /** Rig hook: pins selection to one recipe (plus the {@code plain-crossfade}
     *  terminal); null restores the full registry. */
    public void setForcedRecipeForRig(String id)       { forcedRecipe = id; }
    /** When non-null, only the named recipe (plus the unconditional
     *  {@code plain-crossfade} terminal) is in the registry. */
    private volatile String forcedRecipe = null;

    /* --- Transition-entry tuning ----------------------------------------------

       The constants at the top of this file govern the transition WINDOW (when a
       transition fires, how long it lasts). These govern how the DECK IS CUED when
       the transition fires. */

    /** The cue search may run at most this fraction of the file (capped by
     *  {@link #CUE_MATCH_MAX_SEC}) hunting the matched level. */
    private static final double CUE_MATCH_MAX_FRACTION = 0.25;
    private static final double CUE_MATCH_MAX_SEC      = 60.0;
    /** Headroom under the incoming track's own reference level; the entry
     *  target is the quieter of this and the outgoing deck's current level. */
    private static final double CUE_MATCH_HEADROOM_DB  = 3.0;
    /** Cue-in pre-roll (seconds): the deck starts this far BEFORE the matched
     *  entry point. */
    private static final double CUE_IN_PREROLL_SEC     = 0.25;

    /** Internal filter slots the Auto DJ owns on each deck (lazily loaded on
     *  the first transition that uses them, then reused). */
    private volatile FxSlot autoFilterA, autoFilterB;
    /** Echo wet level for the echo-out recipe. */
    private static final float ECHO_WET = 0.70f;

    /* --- Recipe registry + per-transition selection -----------------------

       Selection runs fresh for EVERY transition: each recipe's eligible() is
       evaluated against the current pair, with the previous transition's
       recipe id passed along in the context. */

    /** The registry as seen for THIS selection: the general pool, or under
     *  {@link #setForcedRecipeForRig} ONE recipe's slice -- the forced id and
     *  the unconditional {@code plain-crossfade} terminal survive the filter. */
    private List<TransitionRecipe> activeRegistry() {
        String want = forcedRecipe;
        if (want == null) return recipes;
        List<TransitionRecipe> only = new ArrayList<>();
        for (TransitionRecipe r : recipes)
            if (r.id().equals(want) || r.id().equals("plain-crossfade")) only.add(r);
        // Never hand the selection an empty registry.
        return only.isEmpty() ? recipes : only;
    }

    /**
     * Where the incoming deck enters the mix, in seconds. With a reference
     * deck and a usable level profile: the earliest point past the silence
     * floor (searched up to {@link #CUE_MATCH_MAX_FRACTION} of the file, at
     * most {@link #CUE_MATCH_MAX_SEC}) where the track reaches the quieter of
     * the reference's current level and its own reference level minus
     * {@link #CUE_MATCH_HEADROOM_DB}. Otherwise the silence floor.
     */
    private double cuePointFor(Deck d, Deck reference) {
        double floor = d.musicStartSeconds();
        SilenceTrim.Profile prof = d.levelProfile();
        if (reference != null && prof.usable()) {
            double refDb = reference.currentLevelDbfs();
            // The reference is effectively silent: nothing to match.
            if (refDb <= -90.0) return floor;
            double own = prof.referenceDb();
            // The entry target is the quieter of the two levels. For example with the outgoing
            // deck at -12 dBFS and an own reference of -8, the target is min(-12, -11) = -12.
            double target = Math.min(refDb, own - CUE_MATCH_HEADROOM_DB);
            // The search ends at a quarter of the file but never past 60 s; for example a 180 s
            // track searches up to 45 s.
            double cap = Math.min(d.lengthSeconds() * CUE_MATCH_MAX_FRACTION, CUE_MATCH_MAX_SEC);
            if (cap <= floor) return floor;
            double at = prof.earliestAtOrAbove(target, floor, cap);
            log(String.format("cue-in: %s starts at %.1fs -- %s is at %.1f dBFS, this track reaches %.1f dBFS there (own reference %.1f, searched %.1f-%.1fs)",
                d.label(), at, reference.label(), refDb, prof.levelAt(at), own, floor, cap));
            return at;
        }
        if (floor > 0.0) {
            log(String.format("cue-in: %s starts at %.2fs (silence only)", d.label(), floor));
        }
        return floor;
    }

    /* --- Arming -----------------------------------------------------------------

       Explicit deck states only:
         A isPlaying, B idle  -> listen on A
         B isPlaying, A idle  -> listen on B             (mirror)
         both idle            -> A plays the crate's next track immediately
         both playing         -> A is considered active  (just arm around A)  */

    /**
     * Arm Auto DJ. With nothing playing, A is started from the crate. The
     * idle deck is pre-loaded from the crate but not played. */
    public synchronized void arm() {
        if (state != State.OFF) return;
        Deck a = mixer.a(), b = mixer.b();
        boolean aPlaying = a.player().isPlaying();
        boolean bPlaying = b.player().isPlaying();
        // State is set to ARMED before kickStart so an empty crate still leaves the Auto DJ armed,
        // retrying from tick.
        state = State.ARMED;
        if (aPlaying && !bPlaying) activeId = Deck.Id.A;
        else if (bPlaying && !aPlaying) activeId = Deck.Id.B;
        else if (!aPlaying) {
            // Nothing playing: set the active id to the deck being started,
            // then start it from the crate.
            activeId = Deck.Id.A;
            kickStart();
            return;
        } else {
            activeId = Deck.Id.A;
        }
        prefetchIdleDeck();
        log("armed -- currently on " + mixer.deck(activeId).label());
    }

    /* --- Disarm -----------------------------------------------------------------

       Yield cleanly. Decks are LEFT AS FOUND -- still loaded, still playing or
       still idle. */

    /** Disarm. Deck states are untouched; only the tick timer stops driving us. */
    public synchronized void disarm() {
        if (state == State.OFF) return;
        boolean wasTransitioning = state == State.TRANSITIONING;
        state = State.OFF;
        if (wasTransitioning) {
            // Tell the in-flight transition to back out cleanly.
            abortFlag.set(true);
        }
        // Only a SYNC the Auto DJ engaged is handed back; other deck state is left as it is.
        yieldSyncedDeck();
        log("disarmed");
    }

    /* --- Manual-touch bail -----------------------------------------------------

       A manual transport touch yields automatic control so the human is never
       fighting the engine. In-flight transitions are aborted too: state returns
       to OFF and the decks are left as the touch found them. */

    /**
     * Call from user-driven entry points. The no-arg form is a
     * {@link Yield#TRANSPORT} touch.
     * @param yield what kind of touch this is; only {@link Yield#TRANSPORT}
     *        makes the Auto DJ yield.
     */
    public synchronized void onManualTouch() { onManualTouch(Yield.TRANSPORT); }
    public synchronized void onManualTouch(Yield yield) {
        // Only transport touches yield; garnish and structural touches return without changing
        // state.
        if (yield != Yield.TRANSPORT) return;    // structure/garnish: no bail
        onTransportTouch();
    }
    private synchronized void onTransportTouch() {
        if (state == State.OFF) return;
        boolean wasTransitioning = state == State.TRANSITIONING;
        state = State.OFF;
        if (wasTransitioning) abortFlag.set(true);
        // Leave the decks as the touch found them; only a SYNC the Auto DJ
        // engaged is handed back, with its tempo committed.
        yieldSyncedDeck();
        log("yielded -- manual touch, decks left as found");
    }

    /** Hand the incoming deck back to manual control -- commit its tempo and
     *  unsync it. No-op when the Auto DJ did not engage sync. */
    private void yieldSyncedDeck() {
        Deck d = syncedIncoming;
        // The token is cleared before the commit so a second yield cannot commit the same deck
        // twice.
        syncedIncoming = null;
        if (d != null && d.isSynced()) {
            d.commitTempoAndUnsync();
            log("SYNC yielded -- " + d.label() + " tempo committed, no snap");
        }
    }

    /* --- Tick engine ------------------------------------------------------------

       tick() is fired every 200 ms. A transition runs inline on the same
       thread. */

    private void tickSafely() {
        try {
            tick();
        } catch (Throwable t) {
            System.err.println("[AutoDj] tick failed: " + t);
        }
    }

    private void tick() {
        if (state != State.ARMED) return;
        Deck active = mixer.deck(activeId);
        if (active == null || !active.player().isPlaying()) {
            // The active deck isn't playing: start it from the crate.
            kickStart();
            return;
        }
        // Keyed on the exact elapsed time. Nothing left in the file: wait.
        // Otherwise trigger once the remaining music falls within the lead
        // window (bars at the live BPM, or a fixed fallback without a grid).
        double fileRemaining = active.lengthSeconds() - active.elapsedSecondsExact();
        if (fileRemaining <= 0.0) return;
        double remaining = active.musicEndSeconds() - active.elapsedSecondsExact();
        double lead = triggerLeadSeconds(active);
        // While state is ARMED, each 200 ms tick inside the window triggers; the transition itself
        // sets TRANSITIONING, so ticks during it return at the state check.
        if (remaining <= lead) {
            startTransition(active, mixer.deck(other(activeId)));
        }
    }

    /** Trigger lead in seconds before the active deck reaches {@code musicEnd}.
     *
     *  <p>With a usable beatgrid we size the window in BARS at the deck's
     *  CURRENT live BPM ({@code bpm * tempoRatio()}) so the trigger scales with
     *  tempo. Without usable beat data we fall back to a fixed
     *  seconds-before-end window. */
    private double triggerLeadSeconds(Deck d) {
        Sync.Grid g = Sync.gridOf(d);
        if (!g.usable()) return triggerFallbackSeconds;
        double liveBpm = g.bpm * d.tempoRatio();
        if (liveBpm <= 0.0) return triggerFallbackSeconds;
        // For example 16 bars at 128 BPM with a 1.0 ratio is 16 × 1.875 = 30 s of lead.
        double barSeconds = (60.0 * 4.0) / liveBpm;          // one bar = 4 beats
        return triggerBars * barSeconds;
    }

    /** Cue the deck to its entry point, then start the music. Without a
     *  reference deck the entry is the silence floor. */
    private void startDeck(Deck d) { startDeck(d, null); }

    /** Cue the deck to its matched entry (see {@link #cuePointFor}), then
     *  play. {@code reference} is the playing deck being blended against;
     *  null when there is none. A failed cue still plays. */
    private void startDeck(Deck d, Deck reference) {
        try {
            double from = cuePointFor(d, reference);
            if (from > 0.0) {
                // Start slightly before the matched point.
                double cue = Math.max(0.0, from - CUE_IN_PREROLL_SEC);
                d.seekToSeconds(cue);
            }
        } catch (Throwable t) {
            System.err.println("[AutoDj] cue-in failed for " + d.label()
                + ": " + t);
        }
        d.play();
    }

    /* --- Kick-start -------------------------------------------------------------

       Load the next crate track into the active deck and start it playing. */

    /** Start the active deck from the crate; called from arm() and tick(). */
    private synchronized void kickStart() {
        Deck target = mixer.deck(activeId);
        // Re-checked under the lock: a concurrent arm() may already have started this deck.
        if (state != State.ARMED || target.player().isPlaying()) return;
        long urBefore = PortAudioOutput.underrunCount();
        long weBefore = PortAudioOutput.writeErrorCount();
        long t0 = System.nanoTime();
        if (!loadNextFromCrate(target)) return;
        long tLoaded = System.nanoTime();
        startDeck(target);
        long tPlayed = System.nanoTime();
        activeId = target.id();
        // The other deck is now free to take the next track.
        prefetchIdleDeck();
        // Diagnostics: load and play() timings, plus audio underruns and
        // write errors during the start.
        long urAfter = PortAudioOutput.underrunCount();
        long weAfter = PortAudioOutput.writeErrorCount();
        log(String.format(
                "kick-start -- %s now playing from the crate (load %.0fms, play() call %.0fms, underruns +%d, writeErrors +%d)",
                target.label(),
                (tLoaded - t0) / 1e6,
                (tPlayed - tLoaded) / 1e6,
                urAfter - urBefore,
                weAfter - weBefore));
    }

    /** Pre-load the next crate track into the IDLE deck so the transition can
     *  hand off to it gapless, then start its beatgrid analysis. Called once
     *  the active deck is playing (kickStart, end of a transition). */
    private void prefetchIdleDeck() {
        Deck idle = mixer.deck(other(activeId));
        incomingPrefetched = loadNextFromCrate(idle);
        if (!incomingPrefetched) return;
        // SYNC needs an analyzed grid on the incoming deck: start the
        // analysis now on a low-priority daemon thread.
        String path = idle.analysisPath() != null ? idle.analysisPath() : idle.loadedPath();
        if (path == null) return;
        Thread t = new Thread(() ->
            BeatGridAnalyzer.get().analyzeOne(path),
            "auto-dj-prefetch-analyze");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Load the next playable crate track into {@code target}, consuming crate items
     *  as needed. A failed load is logged and the item skipped.
     *  @return true when {@code target} now holds a fresh, loaded track. */
    private boolean loadNextFromCrate(Deck target) {
        // At most 25 consecutive load failures are skipped in one call, so a crate of bad files
        // cannot spin the tick thread forever.
        for (int attempt = 0; attempt < 25; attempt++) {
            String path = crate.takeNext();
            if (path == null) return false;             // exhausted
            if (target.load(path)) return true;
            System.err.println("[AutoDj] skipped (load failed): "
                + target.lastError() + " -- " + path);
        }
        return false;                                   // too many bad files in a row
    }

    /* --- Transition -------------------------------------------------------------

       A transition runs inline on the tick thread: start the incoming deck, try
       SYNC on it, then hand the handoff to the selected recipe. */

    private void startTransition(Deck outgoing, Deck incoming) {
        // compareAndSet makes a second caller back out rather than run a second transition over
        // the same decks.
        if (!transitionInFlight.compareAndSet(false, true)) {
            log("startTransition refused -- one already in flight");
            return;
        }
        // abortFlag is cleared only here at transition start, so an abort raised by an earlier
        // disarm or touch cannot cancel this one.
        state = State.TRANSITIONING;
        abortFlag.set(false);
        syncedIncoming = null;                     // reset the SYNC-ownership token
        try {
            runTransition(outgoing, incoming);
        } finally {
            // The in-flight guard is cleared even if runTransition throws, so a later tick can
            // still transition.
            transitionInFlight.set(false);
        }
    }

    private void runTransition(Deck outgoing, Deck incoming) {
        log("transition start: " + outgoing.label() + " -> " + incoming.label());

        // A pre-loaded idle deck plays immediately; otherwise load
        // synchronously as the fallback.
        if (incomingPrefetched) {
            incomingPrefetched = false;
        } else if (!loadNextFromCrate(incoming)) {
            log("transition aborted -- crate produced nothing playable");
            // With no track to hand off to, the outgoing deck plays on and stays armed; tick will
            // trigger again on its next run.
            state = State.ARMED;
            return;
        }
        startDeck(incoming, outgoing);
        // The incoming deck starts from a tempo base of 1.0; this value is captured below as
        // preEngageBase, which the fallback paths restore.
        incoming.setTempoRatioBase(1.0);

        // Too little runway for the SYNC lock wait: plain crossfade. Checked
        // before the grid so the fallback reason names the real cause.
        double preSyncRunwaySeconds = outgoing.musicEndSeconds() - outgoing.elapsedSecondsExact();
        // Measured after the incoming deck has started, so time spent loading and cueing counts
        // against the 3 s floor.
        if (preSyncRunwaySeconds < SHORT_TRACK_RUNWAY_FLOOR_SECONDS) {
            String fallbackReason = String.format(
                "track too short for SYNC (%.1fs runway left at trigger, floor is %.1fs)",
                preSyncRunwaySeconds, SHORT_TRACK_RUNWAY_FLOOR_SECONDS);
            log("Auto DJ: " + fallbackReason + " -- shortened plain crossfade");
            finishTransition(outgoing, incoming, false, fallbackReason, 0.0);
            return;
        }

        // No grid yet (the incoming analysis is still running): plain crossfade.
        if (!Sync.gridOf(incoming).usable()) {
            String reason = "no beatgrid ready yet for " + incoming.label();
            log("Auto DJ: " + reason + " -- plain crossfade");
            finishTransition(outgoing, incoming, false, reason, 0.0);
            return;
        }

        // Engage SYNC on the incoming deck, chasing the outgoing one, and wait
        // for the phase lock before fading. Snapshot the tempo base first so
        // the failure paths can restore it.
        double preEngageBase = incoming.tempoBase();
        boolean synced = Sync.engage(incoming, outgoing);
        String fallbackReason = null;
        if (synced) {
            syncedIncoming = incoming;   // owned by the Auto DJ until commit/yield
            log("SYNC engaged: " + incoming.label() + " chasing " + outgoing.label());
            boolean locked = waitForLock(incoming);
            // On abort after a successful engage, syncedIncoming is left for yieldSyncedDeck to
            // commit, and state stays as the yield set it.
            if (abortFlag.get()) {
                // Yielded during the wait -- leave the decks as found.
                log("transition yielded during SYNC -- decks left as found");
                return;
            }
            if (locked) {
                log("SYNC locked -- beatmatched blend");
                // syncedIncoming stays set into the recipe body.
            } else {
                fallbackReason =
                    "SYNC did not lock within " + (syncLockTimeoutMs / 1000.0) + "s";
                // Diagnostic for a failed lock: where both playheads stand,
                // the phase error and the tempo ratio.
                log(String.format(
                    "lock failed -- outgoing %s at %.1fs of %ds (musicEnd %.1f, runway %.1f), incoming %s at %.1fs, phaseErr %.3f beats, ratio %.4f",
                    outgoing.label(),
                    outgoing.elapsedSecondsExact(), outgoing.lengthSeconds(),
                    outgoing.musicEndSeconds(),
                    outgoing.musicEndSeconds() - outgoing.elapsedSecondsExact(),
                    incoming.label(),
                    incoming.elapsedSecondsExact(),
                    incoming.phaseErrorBeats(),
                    incoming.tempoRatio()));
                log("Auto DJ: " + fallbackReason + " -- plain crossfade");
                // On a lock failure SYNC is dropped and the tempo base restored, so a chase bend
                // is never committed.
                Sync.disengage(incoming);
                incoming.setTempoRatioBase(preEngageBase);  // restore the pre-engage tempo base
                syncedIncoming = null;
                synced = false;
            }
        } else {
            // engage returning false is reported as a BPM mismatch with the deck's own sync error
            // text.
            fallbackReason = "BPM mismatch (" + incoming.syncError() + ")";
            log("Auto DJ: " + fallbackReason + " -- plain crossfade");
        }

        finishTransition(outgoing, incoming, synced, fallbackReason, preEngageBase);
    }

    /**
     * Common landing for a decided transition.
     *
     * <p>Ordered: confirm the incoming audio, THEN consult the registry -- the
     * selected recipe runs the body -- then commit the counters and refill
     * the idle deck.
     */
    private void finishTransition(Deck outgoing, Deck incoming, boolean synced,
                                   String fallbackReason, double preEngageBase) {
        // Confirm the incoming deck's audio reached the output before the
        // handoff; if not, drop SYNC and go plain.
        if (!incoming.player().awaitFirstBuffer(FIRST_BUFFER_TIMEOUT_MS)) {
            String reason = "incoming deck's audio didn't confirm within "
                + FIRST_BUFFER_TIMEOUT_MS + "ms";
            log("Auto DJ: " + reason + " -- plain crossfade" + (synced ? " (SYNC dropped)" : ""));
            if (synced) {
                Sync.disengage(incoming);
                incoming.setTempoRatioBase(preEngageBase);
                syncedIncoming = null;
            }
            synced = false;
            fallbackReason = reason;
        }

        TransitionContext ctx = new TransitionContext(
            outgoing, incoming, synced, fallbackReason, preEngageBase, lastRecipeId);
        RecipeSelector.Selection selection =
            RecipeSelector.select(activeRegistry(), BUILT_CAPABILITIES, ctx);
        TransitionRecipe recipe = selection.recipe;
        if (!selection.rejects.isEmpty())
            log("recipe selection: chose " + recipe.id() + " over " + selection.rejects);

        boolean landed;
        try {
            landed = recipe.run(ctx);
        } catch (Exception e) {
            // A recipe that throws: panic, yield the synced deck, and cancel
            // any pending quantized triggers.
            log("Auto DJ: recipe " + recipe.id() + " threw (" + e + ") -- panicking");
            // After a throw, state is left as TRANSITIONING and no counters are updated; tick does
            // nothing until a disarm or touch resets the state.
            recipe.panic(ctx);
            yieldSyncedDeck();
            cancelPendingTriggers(outgoing, incoming);
            return;
        }

        if (!landed) {
            // Still transitioning means the landing failed rather than a
            // yield: reset and stay armed. A yield leaves the decks as found.
            if (state == State.TRANSITIONING) recoverFromFailedTransition(outgoing, incoming);
            return;
        }

        // Ownership is cleared before activeId flips so a later yield cannot unsync the deck that
        // now carries the mix.
        syncedIncoming = null;   // SYNC was committed, dropped or never engaged

        activeId = incoming.id();
        // Glide the incoming tempo back to 0%.
        if (synced && incoming.glideTempoToNormal()) {
            log(String.format("tempo: %s returning to 0.00%% from %+.2f%% over %dms",
                incoming.label(), (incoming.tempoBase() - 1.0) * 100.0,
                incoming.normalTempoGlideMs()));
        }
        state = State.ARMED;
        lastTransitionSynced        = synced;
        lastTransitionFallbackReason = fallbackReason;
        lastRecipeId                = recipe.id();
        lastTransitionRecipe        = recipe.id();
        lastTransitionRejects       = selection.rejects;
        // Only this thread writes the counter, so the non-atomic increment of the volatile loses
        // no counts.
        transitionsCompleted++;
        log("transition complete -- now on " + incoming.label()
            + (synced ? " (beatmatched)" : " (plain)")
            + " via " + recipe.id());
        // Refill the now-idle deck; the tick loop triggers the next
        // transition when this song ends.
        prefetchIdleDeck();
    }

    /**
     * Cancel the pending quantized triggers on both decks when a transition
     * dies before the handoff completes.
     */
    private void cancelPendingTriggers(Deck outgoing, Deck incoming) {
        for (Deck d : new Deck[] { outgoing, incoming }) {
            if (d != null && d.player() != null) d.player().cancelQuantize();
        }
    }

    /**
     * Recover from a transition that did NOT land while still transitioning:
     * cancel pending triggers, yield SYNC, stop the incoming deck and reload
     * its track so it is again the prefetched next item, and stay armed.
     */
    private void recoverFromFailedTransition(Deck outgoing, Deck incoming) {
        // A recipe-scheduled trigger must not fire into the reset decks below.
        cancelPendingTriggers(outgoing, incoming);
        yieldSyncedDeck();
        String path = (incoming != null) ? incoming.loadedPath() : null;
        if (incoming != null) {
            // The incoming deck is stopped and its track reloaded from its own path, so the crate
            // item is not consumed twice; a null path leaves the deck unloaded and not marked
            // prefetched.
            incoming.stop();
            if (path != null) incoming.load(path);
        }
        incomingPrefetched = (path != null);
        state = State.ARMED;
        log("transition did not land -- decks reset, still armed; the crate item on "
            + (incoming != null ? incoming.label() : "?") + " is kept for the next trigger");
    }

    /**
     * Filter fade: a synced plain crossfade whose outgoing filter sweeps
     * toward closed over the last two thirds of the fade, then resets.
     */
    private final class FilterFadeRecipe extends TransitionRecipe {
        @Override public String id() { return "filter-fade"; }
        @Override public Set<String> requires() { return Set.of("fx"); }
        @Override public boolean eligible(TransitionContext ctx) { return ctx.synced; }
        @Override public int priority() { return 50; }
        @Override public void panic(TransitionContext ctx) { }
        @Override public boolean run(TransitionContext ctx) throws Exception {
            FxSlot f = autoFilterFor(ctx.outgoing);
            if (f == null) return plainCrossfade(ctx, null);
            try {
                return plainCrossfade(ctx, frac -> {
                    // Open for the first third of the fade, then swept
                    // toward -0.85 by the end.
                    double t = Math.max(0.0, (frac - 0.33) / 0.67);
                    f.setPosition((float) -(t * 0.85));
                });
            } finally {
                // Reset the filter on every exit.
                f.setPosition(0.0f);
            }
        }
    }

    /**
     * The Auto DJ's own filter slot per deck, created lazily and added to the
     * deck's FX rack on first use. Null when the filter will not load.
     */
    private FxSlot autoFilterFor(Deck deck) {
        // Slots are cached per deck id and reused across transitions, so each deck's rack gets at
        // most one Auto DJ filter, unless setType fails and a later call tries again.
        FxSlot f = (deck.id() == Deck.Id.A) ? autoFilterA : autoFilterB;
        if (f == null) {
            float sr = deck.player().getPlaybackSampleRate();
            // A sample rate of zero or less falls back to 44100 Hz so the filter can still be
            // built.
            f = new FxSlot(deck.id(), sr > 0 ? sr : 44100f);
            if (!f.setType(FxSlot.Type.FILTER)) return null;
            deck.fxRack().add(f);
            if (deck.id() == Deck.Id.A) autoFilterA = f; else autoFilterB = f;
        }
        return f;
    }

    /**
     * Plain crossfade over the remaining music runway. A beatmatched fade is
     * limited to {@code triggerBars} at the incoming deck's live BPM and rides
     * a constant-gain law.
     */
    private final class PlainCrossfadeRecipe extends TransitionRecipe {
        @Override public String id() { return "plain-crossfade"; }
        @Override public Set<String> requires() { return Set.of(); }
        @Override public boolean eligible(TransitionContext ctx) { return true; }
        @Override public int priority() { return 1000; }
        @Override public void panic(TransitionContext ctx) { }
        @Override public boolean run(TransitionContext ctx) {
            return plainCrossfade(ctx, null);
        }
    }

    /** {@code onStep} is the optional internal-FX hook (see
     *  {@link FilterFadeRecipe}): called every 100 ms tick with the crossfade
     *  fraction; a throwing hook is logged and ignored.
     *  @return false if yielded or interrupted mid-fade (decks left as
     *  found -- the caller routes to recovery). */
    private boolean plainCrossfade(TransitionContext ctx, DoubleConsumer onStep) {
        Deck outgoing = ctx.outgoing;
        Deck incoming = ctx.incoming;
        boolean synced = ctx.synced;
        // The fade lasts at most the remaining music runway (at least 1 s).
        double runwaySeconds =
            Math.max(1.0, outgoing.musicEndSeconds() - outgoing.elapsedSecondsExact());
        double blendSeconds = runwaySeconds;
        if (synced) {
            // A synced fade is triggerBars long at the incoming deck's live BPM,
            // clamped to end BLEND_RUNWAY_MARGIN_SECONDS before the music end.
            Sync.Grid g = Sync.gridOf(incoming);
            double liveBpm = g.usable() ? (g.bpm * incoming.tempoRatio()) : 0.0;
            if (liveBpm > 0.0) {
                // One bar is 240/liveBpm seconds (4 beats of 60 s / BPM).
                double barsSeconds = triggerBars * ((60.0 * 4.0) / liveBpm);
                // The synced blend is clamped to [1 s, runway - 0.5 s]. For example 16 bars at 128
                // BPM want 30 s, but with 12 s of runway left the blend is 11.5 s.
                double clamped = Math.max(1.0, Math.min(barsSeconds, runwaySeconds - BLEND_RUNWAY_MARGIN_SECONDS));
                if (clamped < barsSeconds - 1e-6) {
                    log(String.format("blend clamped to %.1fs of runway (wanted %.1fs for %d bars -- SYNC lock ate into the lead)",
                        clamped, barsSeconds, triggerBars));
                }
                blendSeconds = clamped;
            }
        }

        log(String.format("crossfade: %s -> %s (%.1fs, %s)",
            outgoing.label(), incoming.label(), blendSeconds,
            synced ? "beatmatched" : "plain"));

        // Flip the crossfade law BEFORE the ramp -- constant power stays the
        // default for every unsynced fade.
        if (synced) mixer.crossfader().setLaw(Crossfader.Law.CONSTANT_GAIN);
        try {

            float startPos = mixer.crossfader().position();
            float endPos   = (outgoing.id() == Deck.Id.A) ? 1.0f : 0.0f;

            long between = System.nanoTime();
            // A blend of at least 1 s makes durNanos positive, but the zero check still guards the
            // division.
            long durNanos = (long) (blendSeconds * 1_000_000_000L);
            while (true) {
                if (abortFlag.get()) {
                    log("transition yielded mid-fade -- decks left as found");
                    return false;   // both decks stay as found; the caller owns recovery
                }
                long elapsed = System.nanoTime() - between;
                // frac comes from the wall clock, not a tick count, so a slow tick jumps ahead
                // rather than stretching the fade; the loop always ends on an exact frac of 1.0
                // before breaking.
                double frac = (durNanos <= 0)
                    ? 1.0 : Math.min(1.0, (double) elapsed / durNanos);
                float pos = (float) (startPos + (endPos - startPos) * frac);
                mixer.crossfader().setPosition(pos);
                if (onStep != null) {
                    try { onStep.accept(frac); }
                    catch (Throwable t) { log("fade hook threw, ignored -- " + t); }
                }
                if (frac >= 1.0) break;
                try { Thread.sleep(FADE_STEP_MS); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
            }

            // Fade done: stop the outgoing deck.
            outgoing.stop();
            if (synced) {
                // Commit the tempo only once the bend has settled; otherwise
                // drop SYNC without folding the bend into the base.
                boolean settled = waitForBendZero(incoming, BEND_SETTLE_TIMEOUT_MS);
                if (settled) {
                    incoming.commitTempoAndUnsync();
                } else if (!abortFlag.get()) {
                    Sync.disengage(incoming);
                    log("commit: residual bend not settled after blend -- dropped, not folded (anti-ratchet guard)");
                }
                // On abort the tempo is left exactly as found.
            }
            return true;
        } finally {
            // Restore the constant-power law on every exit.
            if (synced) mixer.crossfader().setLaw(Crossfader.Law.CONSTANT_POWER);
        }
    }

    /**
     * Filter loop build: over eight bars the outgoing deck loops and halves
     * its loop while its filter sweeps and a reverb send swells; the incoming
     * comes up through its isolator, then the fader cuts over and the
     * outgoing deck stops.
     */
    private final class FilterLoopBuildRecipe extends TransitionRecipe {
        private static final double BUILD_BARS = 8.0;

        @Override public String id() { return "filter-loop-build"; }
        @Override public Set<String> requires() {
            return Set.of("fx", "send", "isolator", "quantize");
        }
        @Override public boolean eligible(TransitionContext ctx) {
            if (id().equals(ctx.lastRecipeId)) return false;
            Sync.Grid g = Sync.gridOf(ctx.outgoing);
            if (!g.usable()) return false;
            double bar = barSecondsOf(ctx.outgoing);
            if (bar <= 0) return false;
            double runway = ctx.outgoing.musicEndSeconds()
                - ctx.outgoing.elapsedSecondsExact();
            return runway >= BUILD_BARS * bar;
        }
        @Override public int priority() { return 20; }
        @Override public void panic(TransitionContext ctx) { }
        @Override public boolean run(TransitionContext ctx) throws Exception {
            Deck outgoing = ctx.outgoing, incoming = ctx.incoming;
            FxSlot filter = autoFilterFor(outgoing);
            FxSlot send = outgoing.postFaderSend();
            DeckIsolator inIso = incoming.isolator();
            if (filter == null || !inIso.isLoaded()) {
                log("filter-loop-build: filter or isolator unavailable -- plain crossfade");
                return plainCrossfade(ctx, null);
            }

            double bar = barSecondsOf(outgoing);
            double buildSec = BUILD_BARS * bar;
            FxSlot.Type prevSendType = send.type();
            float prevSendPos = send.position();
            float startPos = mixer.crossfader().position();
            float endPos = (outgoing.id() == Deck.Id.A) ? 1.0f : 0.0f;
            // The fader sits partway toward the incoming deck during the build.
            float buildPos = (outgoing.id() == Deck.Id.A) ? 0.35f : 0.65f;

            boolean looped = false;
            try {
                looped = outgoing.loop(32.0, true);
                if (!looped) {
                    log("filter-loop-build: the outgoing deck would not loop -- plain crossfade");
                    return plainCrossfade(ctx, null);
                }
                if (send.setType(FxSlot.Type.REVERB)) {
                    Sync.Grid g = Sync.gridOf(outgoing);
                    if (g.usable()) send.setBpm(g.bpm * outgoing.tempoRatio());
                    send.setPosition(0f);
                }
                inIso.set(0, 0.3, 0.3);   // incoming: no lows, mids/highs low
                mixer.crossfader().setPosition(buildPos);
                log(String.format("filter-loop-build: %s -> %s, %.0f bars (%.1fs) of build",
                    outgoing.label(), incoming.label(), BUILD_BARS, buildSec));

                double lastLoopBeats = 32.0;
                long t0 = System.nanoTime();
                while (true) {
                    if (abortFlag.get()) {
                        log("filter-loop-build: yielded mid-build -- decks left as found");
                        return false;   // finally unwinds
                    }
                    // Progress is wall-clock time over buildSec; for example at 128 BPM a bar is
                    // 240/128 = 1.875 s, so 8 bars give a 15 s build.
                    double f = (System.nanoTime() - t0) / (buildSec * 1e9);
                    if (f >= 1.0) break;
                    // Filter sweep and incoming mids/highs rise over 0.25-0.5;
                    // the reverb send swells over 0.5-0.75 and goes dry at
                    // 0.875.
                    double sweep = ramp01(f, 0.25, 0.5);
                    filter.setPosition((float) (sweep * 0.8));
                    double up = ramp01(f, 0.25, 0.5);
                    inIso.set(0, 0.3 + 0.7 * up, 0.3 + 0.7 * up);
                    // The wet level rises to 0.7 between f = 0.5 and 0.75, holds, then drops
                    // straight to 0 at 0.875 so the reverb is dry before the cut.
                    double wet = (f >= 0.875) ? 0.0 : ramp01(f, 0.5, 0.75) * 0.7;
                    send.setPosition((float) wet);
                    // Loop length 32 -> 16 -> 8 -> 4 beats, halved at each step.
                    double want = (f >= 0.875) ? 4 : (f >= 0.75) ? 8 : (f >= 0.625) ? 16 : 32;
                    // Each change of want halves the loop once, so the sequence relies on f rising
                    // monotonically: 32 at the start, then 16 from 0.625, 8 from 0.75, 4 from
                    // 0.875. A tick that skips a band (for example a stall jumping from below
                    // 0.625 to 0.8) halves only once, leaving 16 beats while lastLoopBeats says 8.
                    if (want != lastLoopBeats) { outgoing.halveLoop(); lastLoopBeats = want; }
                    try { Thread.sleep(FADE_STEP_MS); }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;   // finally unwinds
                    }
                }
                // Exit: incoming full, effects off, unloop, cut over, stop.
                inIso.set(1, 1, 1);
                filter.setPosition(0f);
                send.setPosition(0f);
                outgoing.unloop();
                // Clearing looped here keeps the finally from issuing a second unloop after the
                // one just above.
                looped = false;   // unloop issued; no forced teardown needed
                mixer.crossfader().setPosition(endPos);
                outgoing.stop();
                return true;
            } finally {
                // Every exit closes the loop, resets the filter, restores the
                // send and resets the isolator.
                if (looped) { try { outgoing.unloop(); } catch (Throwable ignored) { } }
                filter.setPosition(0f);
                send.setPosition(0f);
                try { send.setType(prevSendType); } catch (Throwable ignored) { }
                send.setPosition(prevSendPos);
                inIso.reset();
                // Restore the fader only on the abort path.
                if (abortFlag.get()) mixer.crossfader().setPosition(startPos);
            }
        }
    }

    /** Linear 0..1 ramp of {@code frac} between {@code from} and {@code to},
     *  clamped at both ends. */
    private static double ramp01(double frac, double from, double to) {
        if (frac <= from) return 0.0;
        if (frac >= to) return 1.0;
        return (frac - from) / (to - from);
    }

    /**
     * Bass swap blend: a synced isolator blend with the fader already on the
     * incoming side -- highs exchange first, then mids, then lows (ramped over
     * the second half, or a hard swap at three quarters).
     */
    private final class BassSwapBlendRecipe extends TransitionRecipe {
        private final boolean hard;
        private static final double DEFAULT_BARS = 16.0;
        private static final double MIN_BARS = 8.0;

        BassSwapBlendRecipe(boolean hard) { this.hard = hard; }

        @Override public String id() { return hard ? "bass-swap-hard" : "bass-swap-blend"; }
        @Override public Set<String> requires() { return Set.of("isolator"); }
        @Override public boolean eligible(TransitionContext ctx) {
            if (!ctx.synced) return false;
            // Only asks whether the minimum blend fits; run() re-measures.
            Sync.Grid go = Sync.gridOf(ctx.outgoing);
            Sync.Grid gi = Sync.gridOf(ctx.incoming);
            if (!go.usable() || !gi.usable()) return false;
            double bar = barSecondsOf(ctx.outgoing);
            if (bar <= 0) return false;
            double runway = ctx.outgoing.musicEndSeconds()
                - ctx.outgoing.elapsedSecondsExact();
            return runway >= MIN_BARS * bar;
        }
        @Override public int priority() { return hard ? 11 : 10; }
        @Override public void panic(TransitionContext ctx) { }
        @Override public boolean run(TransitionContext ctx) throws Exception {
            Deck outgoing = ctx.outgoing, incoming = ctx.incoming;
            DeckIsolator outIso = outgoing.isolator();
            DeckIsolator inIso = incoming.isolator();
            if (!outIso.isLoaded() || !inIso.isLoaded()) {
                log("bass-swap: the isolator script would not load -- plain crossfade instead");
                return plainCrossfade(ctx, null);
            }
            // Re-measure the bars left after the SYNC lock, keeping one bar spare.
            double bar = barSecondsOf(outgoing);
            double runway = outgoing.musicEndSeconds() - outgoing.elapsedSecondsExact();
            // One bar is held back as spare. For example 20 s of runway at 1.875 s per bar gives
            // 20/1.875 - 1 = 9.67 bars, enough for the 8-bar floor, and the blend uses min(16,
            // 9.67).
            double avail = runway / bar - 1.0;
            if (avail < MIN_BARS) {
                log(String.format("bass-swap: only %.1f bars left after the SYNC lock (floor is %.0f) -- plain crossfade instead", avail, MIN_BARS));
                return plainCrossfade(ctx, null);
            }
            double bars = Math.min(DEFAULT_BARS, avail);
            double total = bars * bar;

            float startPos = mixer.crossfader().position();
            try {
                inIso.set(0, 1, 1);
                outIso.reset();
                // The fader jumps fully to the incoming side before the blend; the two isolators
                // alone carry the exchange, starting from incoming lows at 0 and outgoing at full.
                mixer.crossfader().setPosition((outgoing.id() == Deck.Id.A) ? 1.0f : 0.0f);
                log(String.format("%s: %s -> %s over %.0f bars (%.1fs), highs then mids then %s",
                    id(), outgoing.label(), incoming.label(), bars, total,
                    hard ? "a HARD low exchange" : "lows, slowest"));

                long t0 = System.nanoTime();
                while (true) {
                    if (abortFlag.get()) {
                        log("bass-swap: yielded mid-blend -- decks left as found");
                        return false;
                    }
                    double frac = (System.nanoTime() - t0) / (total * 1e9);
                    if (frac >= 1.0) break;
                    // Highs flip first, mids follow, the lows exchange last
                    // (hard = at three quarters, soft = over the second half).
                    double hi = ramp(frac, 0.00, 0.25);
                    double mid = ramp(frac, 0.25, 0.50);
                    // Hard mode exchanges the lows as one step at frac 0.75; soft mode ramps them
                    // over the whole second half.
                    double lo = hard
                        ? (frac >= 0.75 ? 1 : 0)
                        : ramp(frac, 0.50, 1.00);
                    inIso.set(lo, mid, hi);
                    // Each band on the outgoing deck is the complement of the incoming one, so
                    // together they stay at unity throughout.
                    outIso.set(1 - lo, 1 - mid, 1 - hi);
                    try { Thread.sleep(FADE_STEP_MS); }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                // Handoff: incoming full, outgoing stopped. A non-settled bend
                // drops SYNC without folding -- the same commit rule the plain
                // crossfade keeps.
                inIso.set(1, 1, 1);
                outgoing.stop();
                // The same commit rule as the plain crossfade: only a settled bend is folded into
                // the tempo base, so a residual chase bend never builds up over successive
                // transitions.
                boolean settled = waitForBendZero(incoming, BEND_SETTLE_TIMEOUT_MS);
                if (settled) {
                    incoming.commitTempoAndUnsync();
                } else if (!abortFlag.get()) {
                    Sync.disengage(incoming);
                    log("bass-swap commit: residual bend not settled -- dropped, not folded (anti-ratchet guard)");
                }
                return true;
            } finally {
                // Reset both isolators on every exit; restore the fader only
                // on the abort path.
                inIso.reset();
                outIso.reset();
                // Both isolators are reset on every exit. The fader goes back to startPos only
                // when abortFlag is set; a landed swap keeps it on the incoming side.
                if (abortFlag.get()) mixer.crossfader().setPosition(startPos);
            }
        }

        private double ramp(double frac, double from, double to) {
            // Same clamped linear ramp as ramp01.
            if (frac <= from) return 0;
            if (frac >= to) return 1;
            return (frac - from) / (to - from);
        }
    }

    /**
     * Echo out, for unsynced transitions: one bar of echo on the outgoing
     * deck's send, a crossfader cut on the next beat, then a bar for the
     * tail before the outgoing deck stops.
     */
    private final class EchoOutRecipe extends TransitionRecipe {
        // Runway needed: one bar of echo build and one of tail.
        private static final double NEEDED_BARS = 2.0;
        @Override public String id() { return "echo-out"; }
        @Override public Set<String> requires() { return Set.of("send", "quantize"); }
        @Override public boolean eligible(TransitionContext ctx) {
            // Unsynced only, with a usable outgoing grid and enough runway.
            if (ctx.synced) return false;
            Sync.Grid g = Sync.gridOf(ctx.outgoing);
            if (!g.usable()) return false;
            double liveBpm = g.bpm * ctx.outgoing.tempoRatio();
            if (liveBpm <= 0) return false;
            double runway = ctx.outgoing.musicEndSeconds()
                - ctx.outgoing.elapsedSecondsExact();
            return runway >= NEEDED_BARS * (240.0 / liveBpm);
        }
        @Override public int priority() { return 30; }
        @Override public void panic(TransitionContext ctx) { }
        @Override public boolean run(TransitionContext ctx) throws Exception {
            Deck outgoing = ctx.outgoing, incoming = ctx.incoming;
            FxSlot send = outgoing.postFaderSend();
            // Record the send's state so the exit restores it.
            FxSlot.Type prevType = send.type();
            float prevPos = send.position();
            double barSeconds = barSecondsOf(outgoing);
            if (barSeconds <= 0) return plainCrossfade(ctx, null);
            boolean cutLanded = false;
            try {
                if (!send.setType(FxSlot.Type.ECHO)) {
                    log("echo-out: dj_echo.jsfx would not load -- plain crossfade instead");
                    return plainCrossfade(ctx, null);
                }
                Sync.Grid g = Sync.gridOf(outgoing);
                if (g.usable()) send.setBpm(g.bpm * outgoing.tempoRatio());
                send.setPosition(ECHO_WET);
                log(String.format("echo-out: %s -> %s, echo up for one bar (%.2fs), then a beat-quantized cut",
                    outgoing.label(), incoming.label(), barSeconds));

                // A false here covers both abort and interrupt; the finally still restores the
                // send.
                if (!sleepBarsAbortable(barSeconds)) {
                    log("echo-out: yielded while the echo was building -- decks left as found");
                    return false;   // finally tears down the partial echo
                }
                if (!slamOnNextBeat(outgoing))
                    return false;   // finally tears down
                cutLanded = true;
                // Give the echo tail a bar after the cut.
                sleepBarsAbortable(barSeconds);
                return true;
            } finally {
                // Restore the send, and stop the outgoing deck once the cut has landed.
                send.setPosition(0f);
                try { send.setType(prevType); } catch (Throwable ignored) { }
                send.setPosition(prevPos);
                // The outgoing deck is stopped only after the cut landed; aborts and failed cuts
                // leave it playing.
                if (cutLanded) { try { outgoing.stop(); } catch (Throwable ignored) { } }
            }
        }
    }

    /* ===== Measured-state helpers ==============================================

       The bar helpers read the decks live. */

    /** Bar period in seconds on the deck's LIVE BPM, or 0 for no grid. */
    private double barSecondsOf(Deck d) {
        Sync.Grid g = Sync.gridOf(d);
        if (!g.usable()) return 0;
        double liveBpm = g.bpm * d.tempoRatio();
        // For example at 120 BPM and a 1.0 ratio a bar is 240/120 = 2 s.
        return liveBpm > 0 ? (240.0 / liveBpm) : 0;
    }

    /** Sleep that re-polls the abort flag every tick; false if aborted or
     *  interrupted. */
    private boolean sleepBarsAbortable(double seconds) {
        long deadline = System.nanoTime() + (long)(seconds * 1e9);
        while (System.nanoTime() < deadline) {
            if (abortFlag.get()) return false;
            try { Thread.sleep(FADE_STEP_MS); }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // The flag is re-checked after the deadline so an abort during the last sleep still
        // returns false.
        return !abortFlag.get();
    }

    /** Hard crossfader cut scheduled onto the outgoing deck's next BEAT,
     *  waiting (bounded by {@link #CUT_ARM_TIMEOUT_MS}) for it to fire. The
     *  scheduled action re-reads {@code abortFlag} before acting, so an abort
     *  meanwhile leaves the decks as found.
     *  @return true only when the cut landed. */
    private boolean slamOnNextBeat(Deck outgoing) {
        AtomicBoolean fired = new AtomicBoolean(false);
        // Distinguishes "the cut landed" from "the action ran but was aborted";
        // fired is set in a finally so a throwing action still ends the wait.
        AtomicBoolean acted = new AtomicBoolean(false);
        float endPos = (outgoing.id() == Deck.Id.A) ? 1.0f : 0.0f;
        // The scheduled action may run on another thread, so fired and acted are atomics; fired is
        // set in finally so a throwing action still ends the wait loop below instead of running
        // out the whole timeout.
        boolean accepted = outgoing.schedule(() -> {
            try {
                if (!abortFlag.get()) {
                    mixer.crossfader().setPosition(endPos);
                    acted.set(true);
                }
            } finally {
                fired.set(true);
            }
        }, Quantize.Resolution.BEAT, true);
        if (!accepted) {
            log("echo-out: schedule() refused -- not landed");
            return false;
        }
        long deadline = System.nanoTime() + CUT_ARM_TIMEOUT_MS * 1_000_000L;
        while (!fired.get()) {
            if (System.nanoTime() >= deadline) {
                log("echo-out: the cut never fired within " + CUT_ARM_TIMEOUT_MS + "ms");
                return false;
            }
            try { Thread.sleep(FADE_STEP_MS); }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // fired without acted means the action ran after an abort and skipped the cut; report
        // not-landed so the caller treats it as a yield.
        if (!acted.get()) {
            log("echo-out: yielded before the cut landed -- decks left as found");
            return false;
        }
        return true;
    }

    /**
     * Cut on the one, for unsynced transitions with a usable outgoing grid:
     * a crossfader cut scheduled onto the outgoing deck's next beat, then the
     * outgoing deck stops.
     */
    private final class CutOnTheOneRecipe extends TransitionRecipe {
        @Override public String id() { return "cut-on-the-one"; }
        @Override public Set<String> requires() { return Set.of("quantize"); }
        @Override public boolean eligible(TransitionContext ctx) {
            if (ctx.synced) return false;
            return Sync.gridOf(ctx.outgoing).usable();
        }
        @Override public int priority() { return 40; }
        @Override public void panic(TransitionContext ctx) { }
        @Override public boolean run(TransitionContext ctx) {
            Deck outgoing = ctx.outgoing, incoming = ctx.incoming;
            log(String.format("cut-on-the-one: %s -> %s, armed for the next beat",
                outgoing.label(), incoming.label()));
            AtomicBoolean fired = new AtomicBoolean(false);
            AtomicBoolean acted = new AtomicBoolean(false);
            float endPos = (outgoing.id() == Deck.Id.A) ? 1.0f : 0.0f;
            // Same fired/acted handshake as slamOnNextBeat: the action re-reads abortFlag at fire
            // time, so an abort between scheduling and the beat leaves the fader untouched.
            boolean accepted = outgoing.schedule(() -> {
                try {
                    if (!abortFlag.get()) {
                        mixer.crossfader().setPosition(endPos);
                        acted.set(true);
                    }
                } finally {
                    fired.set(true);
                }
            }, Quantize.Resolution.BEAT, true);
            if (!accepted) {
                log("cut-on-the-one: schedule() refused -- not landed");
                return false;
            }
            long deadline = System.nanoTime() + CUT_ARM_TIMEOUT_MS * 1_000_000L;
            while (!fired.get()) {
                if (System.nanoTime() >= deadline) {
                    log("Auto DJ: cut-on-the-one never fired within " + CUT_ARM_TIMEOUT_MS
                        + "ms -- treating as a failed landing");
                    return false;
                }
                try { Thread.sleep(FADE_STEP_MS); }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (!acted.get()) {
                log("transition yielded before the cut landed -- decks left as found");
                return false;
            }
            // The outgoing deck is stopped only after the cut has actually landed; on every false
            // return it keeps playing.
            outgoing.stop();
            return true;
        }
    }

    /** Lock tolerance in beats for the deck's grid BPM (0 BPM without a
     *  usable grid). */
    private static double lockDeclareBeats(Deck d) {
        Sync.Grid g = Sync.gridOf(d);
        return Sync.lockToleranceBeats(g.usable() ? g.bpm : 0.0);
    }

    /** Wait for the phase error to stay under the lock tolerance for
     *  {@link #LOCK_CONSECUTIVE_READINGS} consecutive readings. False on
     *  timeout, abort, interrupt, or when the deck is no longer synced. */
    private boolean waitForLock(Deck me) {
        long deadline = System.nanoTime() + syncLockTimeoutMs * 1_000_000L;
        int consecutive = 0;
        while (System.nanoTime() < deadline) {
            if (abortFlag.get()) return false;
            // SYNC was dropped mid-wait: stop waiting and fall back now.
            if (!me.isSynced()) return false;
            double err = me.phaseErrorBeats();
            // NaN readings break the streak, so two consecutive valid readings under the tolerance
            // are needed, about 100 ms apart.
            if (!Double.isNaN(err) && Math.abs(err) < lockDeclareBeats(me)) {
                if (++consecutive >= LOCK_CONSECUTIVE_READINGS) return true;
            } else {
                consecutive = 0;
            }
            try { Thread.sleep(100); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
        }
        return false;
    }

    /** Largest tempo bend still treated as settled: the chase bend at the
     *  lock tolerance for the deck's grid BPM (130 BPM without a usable
     *  grid). */
    private static double settledBendFor(Deck me) {
        Sync.Grid g = Sync.gridOf(me);
        // Without a usable grid the settle threshold uses 130 BPM.
        double bpm = g.usable() ? g.bpm : 130.0;
        return Math.abs(Sync.chaseBend(Sync.lockToleranceBeats(bpm), bpm));
    }

    /** Wait (abort-polled, bounded) for the incoming deck's tempo bend to
     *  settle before the commit. True when the bend is within
     *  {@link #settledBendFor} or the deck is no longer synced; false on
     *  abort, interrupt or timeout (the caller then skips the commit). */
    private boolean waitForBendZero(Deck me, long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < deadline) {
            if (abortFlag.get()) return false;
            // A deck that is no longer synced has no bend left to settle, so it counts as settled.
            if (!me.isSynced()) return true;
            if (Math.abs(me.tempoBend()) <= settledBendFor(me)) return true;
            try { Thread.sleep(100); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
        }
        return false;
    }

    private static void log(String msg) {
        System.out.println("[AutoDj] " + msg);
    }
}

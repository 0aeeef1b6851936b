package DrabeRel.Dj;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * App-lifetime aggregate for DJ Mode: the two {@link Deck}s, the
 * {@link Crossfader}, the {@link AutoDj}, the per-deck queues and the deck-cue device.
 *
 * <p><b>Singleton</b> with a {@link #create()} / {@link #get()} static slot
 * mirroring {@code Main.headphoneCueBus}, so the library right-click menu can
 * route tracks to a deck without threading the mixer through every constructor.
 */
public final class DeckMixer {

    // -----------------------------------------------------------------
    // Singleton slot (mirrors Main.headphoneCueBus)
    // -----------------------------------------------------------------
    private static DeckMixer INSTANCE;

    /**
     * Returns null until create() has run; callers must handle that.
     */
    public static synchronized DeckMixer get() {
        return INSTANCE;
    }

    /** Construct the mixer (decks, crossfader, Auto DJ). Idempotent. */
    public static synchronized DeckMixer create() {
        if (INSTANCE == null) {
            // Lazily created under the class lock, so concurrent callers share one mixer with one
            // set of decks and one sync thread.
            INSTANCE = new DeckMixer();
        }
        return INSTANCE;
    }
    // -----------------------------------------------------------------

    /** Pending next-track paths per deck (file paths awaiting a player). */
    private final List<String> queueA = Collections.synchronizedList(new ArrayList<>());
    /**
     * Synchronized lists make single calls thread-safe; compound steps such as check then get
     * still lock on the list.
     */
    private final List<String> queueB = Collections.synchronizedList(new ArrayList<>());

    private final Deck deckA;
    private final Deck deckB;
    private final Crossfader crossfader;
    private final AutoDj autoDj;
    /** Dedicated headphone cue device for the two decks (null = no cueing). */
    private HeadphoneCueBus cue;

    /** Runs the periodic {@link Sync} chase between the two decks. */
    private ScheduledExecutorService syncExec;

    private DeckMixer() {
        this.deckA = new Deck(Deck.Id.A, new DeckSinks(Deck.Id.A));
        this.deckB = new Deck(Deck.Id.B, new DeckSinks(Deck.Id.B));
        // Decks are registered on the bus before the crossfader and Auto DJ that use them are
        // built.
        this.deckA.registerOnBus();
        this.deckB.registerOnBus();
        this.crossfader = new Crossfader(deckA, deckB);
        // The Auto DJ gets this mixer before the constructor returns, so it must not depend on the
        // mixer being fully set up yet.
        this.autoDj = new AutoDj(this);
        startSyncChase();
        System.out.println("[DeckMixer] ready: " + deckA + " " + deckB);
    }

    /**
     * Start the sync chase loop: after one second, and then every 100 ms, each
     * deck is ticked against the other through {@link Sync#tick}.
     *
     * Runs for the app lifetime; {@link #stopSyncChase()} ends it on shutdown.
     */
    private void startSyncChase() {
        syncExec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "deck-sync-chase");
            // A daemon thread does not keep the JVM alive if shutdown() is never called.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        // Starts after 1000 ms, then every 100 ms; at a fixed rate a slow tick delays later ones
        // instead of overlapping them.
        syncExec.scheduleAtFixedRate(() -> {
            try {
                Sync.tick(deckA, deckB); // A chases B's reference
                Sync.tick(deckB, deckA); // B chases A's reference
            } catch (Throwable t) {
                // Never let a tick kill the loop.
                System.err.println("[Sync] chase tick failed: " + t);
            }
        }, 1000, 100L, TimeUnit.MILLISECONDS);
    }

    private void stopSyncChase() {
        if (syncExec != null) {
            syncExec.shutdownNow();
            syncExec = null;
        }
    }

    public Deck a() {
        return deckA;
    }

    public Deck b() {
        return deckB;
    }

    public Crossfader crossfader() {
        return crossfader;
    }

    public AutoDj autoDj() {
        return autoDj;
    }

    /** The dedicated deck-cue device, or {@code null} when cueing is off. */
    public HeadphoneCueBus cue() {
        return cue;
    }

    public Deck deck(Deck.Id id) {
        // Any id other than A, including null, selects deck B.
        return id == Deck.Id.A ? deckA : deckB;
    }

    /** The deck to receive a manual track right now: prefer one not playing. */
    public Deck.Id defaultTarget() {
        boolean aPlaying = deckA.player().isPlaying();
        boolean bPlaying = deckB.player().isPlaying();
        // B is picked only when A is playing and B is not; in every other case, both idle or both
        // playing included, A is picked.
        if (aPlaying && !bPlaying) {
            return Deck.Id.B;
        }
        return Deck.Id.A;
    }

    // -------------------------------------------------------------------
    // Dedicated deck-cue device, created on demand.
    // -------------------------------------------------------------------

    /**
     * Start the deck-cue device on {@code deviceIndex} and register both decks as
     * cue channels. Idempotent. Also publishes the bus as {@code Main.headphoneCueBus}.
     *
     * @return true when cueing is up
     */
    public synchronized boolean startCue(int deviceIndex) {
        if (cue == null) {
            cue = new HeadphoneCueBus();
        }
        if (cue.isRunning()) {
            return true;
        }
        // Opens with a buffer size of 1024 on the given device; on failure the bus object is kept
        // so a later call can retry.
        if (!cue.start(deviceIndex, 1024)) {
            System.err.println("[DeckMixer] cue device " + deviceIndex + " would not open");
            return false;
        }
        deckA.registerCue(cue);
        deckB.registerCue(cue);
        // Re-apply the saved cue levels to the newly registered slots.
        setCueLevel(Deck.Id.A, cueLevelA);
        setCueLevel(Deck.Id.B, cueLevelB);
        Main.headphoneCueBus = cue;
        System.out.println("[DeckMixer] cue started on device " + deviceIndex
                + " (A=" + deckA.cueSlot() + " B=" + deckB.cueSlot() + ")");
        return true;
    }

    /** Stop the deck-cue device. Idempotent. */
    public synchronized void stopCue() {
        if (cue != null) {
            cue.stop();
        }
        // The global is cleared only if it still points to this bus, so a bus published elsewhere
        // is left alone.
        if (Main.headphoneCueBus == cue) {
            Main.headphoneCueBus = null;
        }
    }

    // -------------------------------------------------------------------
    // Per-deck cue levels.
    // -------------------------------------------------------------------
    private volatile float cueLevelA = 1f;
    private volatile float cueLevelB = 1f;

    public float cueLevel(Deck.Id id) {
        return id == Deck.Id.A ? cueLevelA : cueLevelB;
    }

    /** Set one deck's cue level live (0=muted .. 1=full). */
    public void setCueLevel(Deck.Id id, float level) {
        // Clamped into 0..1 (for example 1.4 becomes 1), and stored even with no cue device so
        // startCue can apply it later.
        float m = Math.max(0f, Math.min(1f, level));
        if (id == Deck.Id.A) {
            cueLevelA = m;
        } else {
            cueLevelB = m;
        }
        if (cue == null) {
            return;
        }
        Deck d = (id == Deck.Id.A) ? deckA : deckB;
        // A negative slot means the deck is not registered on the cue bus, so there is nothing to
        // set.
        if (d.cueSlot() >= 0) {
            cue.setSourceGain(d.cueSlot(), m);
        }
    }

    /** Set both decks' cue level to {@code mix}. */
    public void setCueMix(float mix) {
        setCueLevel(Deck.Id.A, mix);
        setCueLevel(Deck.Id.B, mix);
    }

    // -------------------------------------------------------------------
    // Per-deck next-track queue
    // -------------------------------------------------------------------

    /** The pending next-track queue for a deck (file paths, head plays next). */
    public List<String> queue(Deck.Id id) {
        return id == Deck.Id.A ? queueA : queueB;
    }

    /**
     * Enqueue a track to the given deck. If the deck is idle (nothing loaded yet)
     * the queue head is loaded straight away; otherwise it becomes the deck's next track.
     */
    public void enqueue(Deck.Id id, String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        List<String> q = queue(id);
        q.add(path);
        Deck d = deck(id);
        // A deck counts as idle only when nothing is loaded; a loaded deck that is stopped just
        // grows its queue.
        if (d.loadedPath() == null) {
            // Nothing on the deck yet -- load the head of the queue straight away.
            loadNext(id);
        }
        System.out.println("[DeckMixer] queued to " + d.label() + ": " + path
                + " (" + q.size() + " waiting)");
    }

    /**
     * Pop the head of the deck's queue and load it into the player, skipping any
     * file that fails to open (at most 25 attempts).
     *
     * @return true if a track was actually loaded
     */
    public boolean loadNext(Deck.Id id) {
        List<String> q = queue(id);
        Deck d = deck(id);
        // Caps the work at 25 entries per call; each failed file is dropped, so a longer run of
        // bad files leaves the rest queued and returns false.
        for (int i = 0; i < 25; i++) {
            String next;
            // The head is read under the lock but loaded outside it, so other threads can add to
            // the queue while a slow file opens.
            synchronized (q) {
                if (q.isEmpty()) {
                    return false;
                }
                next = q.get(0);
            }
            if (d.load(next)) {
                synchronized (q) {
                    // The entry is removed only if it is still at the head, so an entry that was
                    // already removed or changed is not discarded by mistake.
                    if (!q.isEmpty() && q.get(0).equals(next)) {
                        q.remove(0);
                    }
                }
                return true;
            }
            synchronized (q) {
                if (!q.isEmpty() && q.get(0).equals(next)) {
                    q.remove(0);
                }
            }
            System.err.println("[DeckMixer] skipped on " + d.label() + ": " + d.lastError() + " -- " + next);
        }
        return false;
    }

    /**
     * Tear down the Auto DJ, the sync chase, both decks and the cue device. The
     * static slot is left as-is.
     */
    public void shutdown() {
        // The Auto DJ and sync thread are stopped before the decks, so nothing ticks or loads a
        // deck while it is being torn down.
        autoDj.shutdown();
        stopSyncChase();
        try {
            deckA.shutdown();
        } catch (Throwable t) {
            System.err.println("[DeckMixer] deck A shutdown: " + t);
        }
        try {
            deckB.shutdown();
        } catch (Throwable t) {
            System.err.println("[DeckMixer] deck B shutdown: " + t);
        }
        try {
            // Each step is guarded so one failing deck still lets the other deck shut down and the
            // crossfader position be saved.
            crossfader.savePosition();
        } catch (Throwable t) {
            System.err.println("[DeckMixer] crossfader save: " + t);
        }
        stopCue();
        deckA.releaseBus();
        deckB.releaseBus();
        System.err.println("[DeckMixer] shutdown complete");
    }
}

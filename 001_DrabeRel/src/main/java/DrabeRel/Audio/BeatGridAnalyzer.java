package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Filler.FillerPlayer;
import DrabeRel.Main;
import DrabeRel.RunMode;

import FensaLix.JavaSoundPlayer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Beat grid, trim and level profile for tracks outside the karaoke BPM scan (deck loads, filler
 * files): {@link BpmDetector#analyze} decodes the track, then {@link SilenceTrim} measures its
 * edges and level profile, and all of it is stored through {@link TrackAnalysis} and the
 * TRACK_ANALYSIS sidecar. {@link #request} queues a track for a background thread that waits
 * while anything plays; {@link #analyzeOne} analyses at once on the caller's thread.
 */
public final class BeatGridAnalyzer {

    /** Wait between checks while playback keeps the analyzer back. */
    static final long BUSY_WAIT_MS = 500;

    private static final BeatGridAnalyzer INSTANCE = new BeatGridAnalyzer();

    public static BeatGridAnalyzer get() { return INSTANCE; }

    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * Keys waiting in the queue, so a track is queued once; taken off when dequeued so it can be
     * requested again.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /** Keys being decoded right now: a second call for one of them returns at once. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private volatile Thread worker;

    private BeatGridAnalyzer() {}

    /** Queues a track for background analysis; URLs, repeats and tracks with a grid are ignored. */
    public void request(String path) {
        String k = TrackAnalysisDatabase.key(path);
        // A path with no key is never queued.
        if (k == null || !queued.add(k)) return;
        queue.add(path);
        // A live worker picks the path up; a dead one is replaced.
        startWorker();
    }

    /** True while the background thread is alive to take requests. */
    public boolean isRunning() {
        Thread w = worker;
        return w != null && w.isAlive();
    }

    /**
     * Analyses one track now and stores its grid, trim and level profile. True when a grid was
     * stored; false when the track gave none, or when another call is already analysing it.
     */
    public boolean analyzeOne(String path) {
        String k = TrackAnalysisDatabase.key(path);
        // A false add means another call is analysing this key; only a call that added the key
        // reaches the finally that removes it.
        if (k == null || !inFlight.add(k)) return false;
        try {
            BpmDetector.Analysis a = BpmDetector.analyze(path);
            if (!a.hasGrid()) {
                System.err.println("[BeatGrid] no grid for " + path);
                return false;
            }
            boolean stored = TrackAnalysis.storeAuto(path, a.bpm, a.gridOffsetSec);
            TrackAnalysisDatabase db = TrackAnalysisDatabase.get();
            // Trim and level profile are stored whenever a grid was found, even if storeAuto
            // returned false.
            SilenceTrim.Trim t = SilenceTrim.measure(a.level, a.envelopeFps);
            if (t.usable()) db.setTrim(path, t.leadInSec, t.tailOutSec);
            SilenceTrim.Profile p = SilenceTrim.profile(a.level, a.envelopeFps);
            if (p.usable()) db.setLevelProfile(path, p.encoded());
            System.out.println("[BeatGrid] " + path + ": " + a.bpm + " BPM, offset " + a.gridOffsetSec
                    + " s, trim " + t + (stored ? "" : " (grid NOT stored)"));
            return stored;
        } catch (Throwable t) {
            System.err.println("[BeatGrid] analysis failed for " + path + ": " + t);
            return false;
        } finally {
            inFlight.remove(k);
        }
    }

    /**
     * Synchronized so two requests cannot start two workers.
     */
    private synchronized void startWorker() {
        if (isRunning()) return;
        Thread t = new Thread(this::work, "beatgrid-analyzer");
        t.setDaemon(true);
        // Daemon so it never keeps the JVM alive; minimum priority to stay behind playback.
        t.setPriority(Thread.MIN_PRIORITY);
        worker = t;
        t.start();
    }

    private void work() {
        while (true) {
            String path;
            try {
                path = queue.take();
                while (busy()) Thread.sleep(BUSY_WAIT_MS);
            } catch (InterruptedException e) {
                return;
            }
            // Removed before analysis, so a request meanwhile queues again and the grid check
            // below then skips it.
            queued.remove(TrackAnalysisDatabase.key(path));
            // A track that already has a grid (analysed before, or set by hand) keeps it.
            if (!TrackAnalysis.forPath(path).hasGrid()) analyzeOne(path);
        }
    }

    /** Anything playing or paused (karaoke, filler, deck A, deck B) keeps the analyzer back. */
    private static boolean busy() {
        try {
            JavaSoundPlayer karaoke = (Main.mpg != null && Main.mpg.playerEngine != null)
                    ? Main.mpg.playerEngine.bassPlayer : null;
            if (karaoke != null && (karaoke.isPlaying() || karaoke.isPaused())) return true;
            FillerPlayer filler = Main.fillerPlayer;
            if (filler != null && (filler.isPlaying() || filler.isPaused())) return true;
            // The decks are checked only in DJ mode.
            if (!RunMode.isDj()) return false;
            DeckMixer m = DeckMixer.get();
            if (m == null) return false;
            JavaSoundPlayer a = m.a().player();
            JavaSoundPlayer b = m.b().player();
            if (a.isPlaying() || a.isPaused()) return true;
            if (b.isPlaying() || b.isPaused()) return true;
            return false;
        } catch (Throwable t) {
            // Any failure while checking the players counts as busy.
            return true;
        }
    }
}

/*
 * Wraps one JavaSoundPlayer per deck side and routes loading, transport, scratching, looping, cue
 * points, tempo, effects and gain through it. Loading checks the path and, for a zip, extracts it
 * into a fresh scratch folder. It then hands the audio to the player and refreshes the EQ, tempo,
 * beat-grid request, CDG, video, waveform and title; a failed load clears all per-track state
 * instead. Tempo is always tempoBase + tempoBend pushed through applyTempo, and the tempoGlideGen
 * counter lets loads, stops and manual tempo changes cancel a running background glide. Loops,
 * beat jumps and quantized actions are measured in frames from the player's sample rate and the
 * Sync grid's bpm. Seeks on streamed tracks run on one daemon executor under the deck's monitor,
 * reopening the file each time.
 */
package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Audio.SilenceTrim;
import DrabeRel.Audio.TrackAnalysis;
import DrabeRel.Database.TrackAnalysisDatabase;
import DrabeRel.Idle.StagingActivity;
import DrabeRel.Main;
import DrabeRel.Utils.Unzip;
import DrabeRel.Utils.ZipMessage;

import FensaLix.EQProcessor;
import FensaLix.JavaSoundPlayer;
import FensaLix.PeakPyramid;
import FensaLix.PlayerSinks;
import FensaLix.Seekable;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements Seekable; the int seekTo overload simply forwards to seekToSeconds.
 */
public final class Deck implements Seekable {

    public enum Id { A, B }

    private final Id id;
    private final JavaSoundPlayer player;
    /**
     * Never null after construction: a null argument becomes PlayerSinks.NONE, so later calls such
     * as sinks.trackTitle need no null check.
     */
    private final PlayerSinks sinks;

    /**
     * Both gain factors are kept in 0..1 by clamp01, and the player only ever receives their
     * product.
     */
    private volatile float trim = 1f;
    private volatile float faderGain = 1f;

    /**
     * Remembered even without a headphone bus, so registerCue can apply the state later.
     */
    private volatile boolean cued = false;

    /**
     * For a zip load this is the extracted audio file inside the scratch folder, not the zip
     * itself.
     */
    private volatile String loadedPath;
    private final DeckCdg cdg = new DeckCdg();
    private final DeckVideoSource video;

    private volatile DeckFx fx;

    /**
     * A value of -1 means no slot is held on that bus.
     */
    private volatile int busSlot   = -1;
    private volatile int cueSlot   = -1;

    /**
     * Rack, send and isolator are all created lazily by their accessors below.
     */
    private volatile DeckFxRack fxRack;
    private volatile FxSlot sendSlot;
    private volatile DeckIsolator isolatorInsert;

    public Deck(Id id, PlayerSinks sinks) {
        this.id = id;
        this.sinks = sinks != null ? sinks : PlayerSinks.NONE;
        this.player = JavaSoundPlayer.forDeck(this.sinks);
        // The player is initialised before the video source is built. The video source receives
        // method references, so it reads the live playhead and scratch state rather than copies.
        this.player.init();
        this.video = new DeckVideoSource(id.name(),
            this::elapsedSecondsExact, this::isScratching);
        // Volume stays at 100; level changes go through setDeckGain in applyGain instead.
        this.player.setVolume(100);
        // A single thread makes queued seeks and track advances run one at a time. Marking it as a
        // daemon keeps it from holding the JVM open.
        this.seekExec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Deck-" + id + "-seek");
            t.setDaemon(true);
            return t;
        });
    }

    public Id id() { return id; }
    public String label() { return "Deck " + id; }
    public JavaSoundPlayer player() { return player; }
    public DeckCdg cdg() { return cdg; }
    /** The deck's video source. Package-private. */
    DeckVideoSource video() { return video; }
    public PeakPyramid waveform() { return player.peakPyramid(); }

    /**
     * A negative slot from the bus means no input could be registered; busSlot then keeps its old
     * value. On success applyGain pushes the current trim times fader to the player.
     */
    public boolean registerOnBus() {
        MainsAsioBus bus = MainsAsioBus.get();
        int s = bus.registerStripInput();
        if (s < 0) return false;
        this.busSlot = s;
        player.setBusSlot(s);
        applyGain();
        System.out.println("[Deck " + id + "] bus slot " + s);
        return true;
    }

    /**
     * Safe to call repeatedly; the guard skips unregistering once the slot is back at -1.
     */
    public void releaseBus() {
        if (busSlot >= 0) {
            MainsAsioBus.get().unregisterStripInput(busSlot);
            busSlot = -1;
        }
    }

    public int busSlot() { return busSlot; }

    /**
     * Pushes the current cued flag straight away, so a setCued made before registration takes
     * effect on the headphone bus.
     */
    public boolean registerCue(HeadphoneCueBus cue) {
        if (cue == null) return false;
        int s = cue.register("deck" + id, 0f);
        if (s < 0) return false;
        this.cueSlot = s;
        cue.setSourceLive(s, cued);
        return true;
    }

    public int cueSlot() { return cueSlot; }
    public boolean isCued() { return cued; }

    /**
     * The flag is stored even when no cue bus or slot exists yet.
     */
    public void setCued(HeadphoneCueBus cue, boolean on) {
        this.cued = on;
        if (cue != null && cueSlot >= 0) cue.setSourceLive(cueSlot, on);
    }

    /**
     * Creates the effect on first use with a fixed 44100 Hz rate, unlike the other slots, which
     * ask the player. Adding it to fxRack() also installs the rack as the player's insert if that
     * has not happened yet.
     */
    public DeckFx fx() {
        DeckFx f = fx;
        if (f == null) {
            f = new DeckFx(id, 44100f);
            fx = f;
            fxRack().add(f);
        }
        return f;
    }

    /**
     * The first call installs the new rack as the player's insert; later calls return the same
     * rack.
     */
    public DeckFxRack fxRack() {
        DeckFxRack r = fxRack;
        if (r == null) {
            r = new DeckFxRack();
            fxRack = r;
            player.setInsert(r);
        }
        return r;
    }

    /**
     * The send is not added to the rack; it is attached separately as the player's post-fader
     * send. When the player reports a rate of 0 or below, 44100 Hz is used.
     */
    public FxSlot postFaderSend() {
        FxSlot s = sendSlot;
        if (s == null) {
            float sr = player.getPlaybackSampleRate();
            s = new FxSlot(id, sr > 0 ? sr : 44100f);
            sendSlot = s;
            player.setPostFaderSend(s);
        }
        return s;
    }

    /**
     * load() runs before the isolator joins the rack, and the field is set only after both steps.
     */
    public DeckIsolator isolator() {
        DeckIsolator i = isolatorInsert;
        if (i == null) {
            float sr = player.getPlaybackSampleRate();
            i = new DeckIsolator(id, sr > 0 ? sr : 44100f);
            i.load();
            fxRack().add(i);
            isolatorInsert = i;
        }
        return i;
    }

    /**
     * Indexes are 1-based. With two slots, 1 and 2 are valid and 0 or 3 return null. A slot joins
     * the rack on first request, so rack order follows the order of first access.
     */
    public FxSlot fxSlot(int index) {
        if (index < 1 || index > insertSlots.length) return null;
        FxSlot s = insertSlots[index - 1];
        if (s == null) {
            float sr = player.getPlaybackSampleRate();
            s = new FxSlot(id, sr > 0 ? sr : 44100f);
            insertSlots[index - 1] = s;
            fxRack().add(s);
        }
        return s;
    }

    public int fxSlotCount() { return insertSlots.length; }

    /**
     * The length of this array sets both fxSlotCount and the valid index range of fxSlot.
     */
    private final FxSlot[] insertSlots = new FxSlot[2];

    /**
     * A short human-readable reason set by load and its helpers; it is null after a successful
     * load.
     */
    private volatile String lastError;

    /**
     * Calling fx() here forces the effect and the rack to exist before the file is loaded into it.
     */
    public boolean loadEffect(File jsfx) { return fx().load(jsfx); }

    public String lastError() { return lastError; }

    public boolean load(String path) {
        // Cleared first so a success never reports the previous failure.
        lastError = null;
        if (path == null || path.trim().isEmpty()) {
            lastError = "no file";    
            return false;
        }
        // The path as the caller gave it, which is the zip for zip loads. It keys beat analysis,
        // cue points and the title, while path may be rewritten to the extracted audio below.
        String requested = path;     
        File f = new File(path);
        // The order of checks decides the message: a missing file is reported before folder or
        // permission problems.
        if (!f.exists())   { lastError = "file is missing"; return fail(path); }
        if (f.isDirectory()) { lastError = "that is a folder, not a track"; return fail(path); }
        if (!f.canRead())  { lastError = "file is not readable"; return fail(path); }
        File explicitCdg = null;
        // The extension check ignores case. pair[0] is the audio and pair[1] the CDG, or null when
        // the zip has none.
        if (path.toLowerCase().endsWith(".zip")) {
            File[] pair = unzipPair(f);
            if (pair == null) return fail(path);           
            path = pair[0].getPath();  
            explicitCdg = pair[1];     
        }

        boolean ok;
        try {
            ok = player.loadKaraokeMP3Track(path);
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName();
            return failAfterDecoder(path);
        }

        if (ok) {
            // Bumping the glide generation stops any tempo glide still running for the previous
            // track.
            tempoGlideGen.incrementAndGet();
            // Runs only after the decoder accepted the file. The new scratch folder becomes live
            // and the previous track's folder is deleted, so a failed zip load never removes files
            // the old track used.
            retireOldScratch(); 
            loadedPath = path;
            analysisPath = requested;  
            // Tells play() the stream is already positioned and must not be reopened.
            freshLoad = true;           
            attachEq();                 
            // newTrack=true drops bend and sync state from the previous track before the tempo is
            // reapplied.
            onNewStream(/*newTrack=*/true);  
            // Requested by the original path; any failure here is ignored so it cannot turn a good
            // load into a failure.
            try { BeatGridAnalyzer.get().request(requested); } catch (Throwable ignored) {}
            // A CDG found inside the zip is used directly; otherwise the CDG lookup is done by the
            // audio path.
            if (explicitCdg != null) cdg.loadFile(explicitCdg, path);
            else cdg.loadFor(path); 
            video.loadFor(path);
            sinks.waveformLoad(path, player.songLengthSeconds);
            // The title comes from the requested path, so a zip load shows the zip's name.
            loadedTitle = titleOf(requested);
            sinks.trackTitle(loadedTitle);     
        } else {
            lastError = "unsupported or unreadable audio";
            failAfterDecoder(path);
        }
        return ok;
    }

    /**
     * Deletes only the pending scratch folder extracted by this failed attempt; the live folder is
     * left alone. Each cleanup call is guarded on its own so one throwing does not skip the rest.
     * Always returns false so callers can return it directly.
     */
    private boolean failAfterDecoder(String path) {
        fail(path);
        loadedPath = null;   analysisPath = null;  loadedTitle = null;
        freshLoad  = false;  trimKey = null;       trimCache = null;  trimAt = 0;
        File orphan = pendingScratch;
        pendingScratch = null;
        if (orphan != null) {
            try { deleteContents(orphan); orphan.delete(); } catch (Throwable ignored) {}
        }
        // Clear the per-track state so nothing keeps showing the previous track.
        setSynced(false, "the track failed to load");
        try { cdg.unload(); } catch (Throwable ignored) {}
        try { video.unload(); } catch (Throwable ignored) {}
        try { sinks.trackTitle(""); } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Builds a new EQProcessor for every load and reopen from the current stream's sample rate and
     * channel count. A failure is logged and the load still counts as successful.
     */
    private void attachEq() {
        try {
            EQProcessor eq =
                new EQProcessor((int) player.getPlaybackSampleRate(),
                                player.getChannels());
            player.setEQProcessor(eq);
            sinks.attachEq(eq);
        } catch (Throwable t) {
            System.err.println("[Deck " + id + "] EQ not attached: " + t);
        }
    }

    private File[] unzipPair(File zip) {
        try {
            // Each extraction gets its own folder numbered from scratchGen. For example, the
            // second zip on deck A goes to data/deck/A/2, so it never overwrites a folder that is
            // still playing.
            File dest = Main.appFile("data/deck/" + id + "/" + scratchGen.incrementAndGet());
            dest.mkdirs();
            ZipMessage zm;
            try (StagingActivity.Scope staging = StagingActivity.enter()) {
                Unzip u = new Unzip(zip.getPath(), dest.getAbsolutePath(), false, false);
                zm = u.getZipMessage();
            }
            // A null ZipMessage is treated the same as one that names no audio.
            String audioName = zm != null ? zm.getMP3Name() : null;
            String cdgName   = zm != null ? zm.getCDGName() : null;
            if (audioName == null || audioName.trim().isEmpty()) {
                lastError = "no audio track inside that zip";
                return null;
            }
            File audio = new File(dest, audioName);
            if (!audio.isFile()) {
                lastError = "zip extracted but the track is missing";
                return null;
            }
            // A CDG named by the zip but not present after extraction is left out rather than
            // failing the load.
            File cdgFile = null;
            if (cdgName != null && !cdgName.trim().isEmpty()) {
                File c = new File(dest, cdgName);
                if (c.isFile()) cdgFile = c;
            }
            // Recorded only on success; the folder becomes live in retireOldScratch once the
            // decoder accepts the audio.
            pendingScratch = dest;
            return new File[] { audio, cdgFile };
        } catch (Throwable t) {
            lastError = "could not open that zip (" + t.getClass().getSimpleName() + ")";
            return null;
        }
    }

    /**
     * scratchGen only grows and numbers the folders. pendingScratch is extracted but not yet
     * committed, and liveScratch is the folder behind the loaded track.
     */
    private final AtomicLong scratchGen = new AtomicLong();
    private volatile File pendingScratch;
    private volatile File liveScratch;

    /**
     * For a non-zip load pendingScratch is null, so liveScratch becomes null and the old folder is
     * deleted. The equals check stops it from deleting a folder it just promoted.
     */
    private void retireOldScratch() {
        File old = liveScratch;
        liveScratch = pendingScratch;
        pendingScratch = null;
        if (old != null && !old.equals(liveScratch)) {
            try { deleteContents(old); old.delete(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Deletes depth-first so each folder is empty before its own delete call. listFiles returns
     * null for a non-directory or an I/O error, and then nothing happens.
     */
    private static void deleteContents(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) deleteContents(k);
            k.delete();
        }
    }

    /**
     * Logs with the current lastError and returns false, so callers can write return fail(path).
     */
    private boolean fail(String path) {
        System.err.println("[Deck " + id + "] cannot load: " + lastError + " -- " + path);
        return false;
    }

    /**
     * True between a load or prepared needle drop and the next play(); while set, play() does not
     * reopen the stream.
     */
    private volatile boolean freshLoad = false;
    private volatile String  loadedTitle;  

    private final ExecutorService seekExec;

    /**
     * Reloads the same path from the start. onNewStream(false) keeps sync and bend but reapplies
     * tempo to the new stream, and a fresh EQ is attached.
     */
    private boolean reopen() {
        String path = loadedPath;
        if (path == null) return false;
        if (!player.loadKaraokeMP3Track(path)) {
            System.err.println("[Deck " + id + "] reopen failed: " + path);
            return false;
        }
        attachEq();
        onNewStream(/*newTrack=*/false);
        return true;
    }

    /**
     * Chooses one of three cases. If paused, it resumes. If a streamed track is neither playing,
     * paused nor freshly loaded, it reopens before starting. Otherwise it plays the stream as it
     * is. freshLoad is cleared either way.
     */
    public boolean play() {
        if (player.isPlaying() && player.isPaused()) {
            player.resumePlay();
            return true;
        }
        if (!player.isRamBacked() && !freshLoad && !player.isPlaying() && !player.isPaused()) {
            if (!reopen()) return false;
        }
        freshLoad = false;
        return player.play();
    }

    public void pause() { player.pause(); }
    public void resume() { player.resumePlay(); }
    public void stop() {
        // Stopping bumps the glide generation, which ends any running tempo glide.
        tempoGlideGen.incrementAndGet();
        player.stopPlayback();
    }

    public void shutdown() { player.shutdownAndJoin(); video.unload(); }

    public String  loadedPath()  { return loadedPath; }

    public int lengthSeconds() { return player.songLengthSeconds; }

    public String loadedTitle() { return loadedTitle; }

    /**
     * Strips folders and the last extension: "/music/Song.Name.mp3" gives "Song.Name". For
     * ".hidden" the dot sits at index 0, so the whole name is kept. A null path gives "".
     */
    static String titleOf(String path) {
        if (path == null) return "";                         
        String s = new File(path).getName();              
        int dot = s.lastIndexOf('.');
        return dot > 0 ? s.substring(0, dot) : s;
    }

    /**
     * For RAM-backed tracks, true when idle with the playhead past frame 0. For streamed tracks,
     * true only while a fresh load or prepared needle drop is waiting to play.
     */
    public boolean hasPendingPosition() {
        if (player.isRamBacked()) {
            boolean idle = !player.isPlaying() || player.isPaused();
            return idle && player.ramPlayheadFrames() > 0;
        }
        return freshLoad && !player.isPlaying();
    }

    /**
     * getCurrentTime is in milliseconds and is truncated, so 83500 ms gives 83. When it is not
     * positive, an idle RAM-backed track falls back to the RAM playhead.
     */
    public int elapsedSeconds() {
        double ms = player.getCurrentTime();
        if (ms > 0) return (int) (ms / 1000.0);
        if (player.isRamBacked() && !player.isPlaying())
            return (int) player.ramPlayheadSeconds();  
        return 0;
    }

    public double elapsedSecondsExact() {
        double ms = player.getCurrentTime();
        if (ms > 0) return ms / 1000.0;
        if (player.isRamBacked() && !player.isPlaying())
            return player.ramPlayheadSeconds();     
        return 0.0;
    }

    @Override public void seekTo(int targetSeconds) { seekToSeconds(targetSeconds); }

    @Override
    public void seekToSeconds(double targetSeconds) {
        // Negative targets clamp to 0. A RAM-backed seek happens in place. Otherwise the needle
        // drop rounds to whole seconds, so 12.6 becomes 13.
        double t = Math.max(0.0, targetSeconds);
        if (player.isRamBacked() && player.seekToSeconds(t)) {
            // An idle RAM-backed deck is no longer treated as freshly positioned after a manual
            // seek.
            if (!player.isPlaying()) freshLoad = false;  
            return; }
        seekToNeedleDrop((int) Math.round(t));
    }

    private void seekToNeedleDrop(int targetSeconds) {
        String path = loadedPath;
        if (path == null) return;
        final int target = Math.max(0, targetSeconds);
        // Read on the caller's thread before queueing, so the task restores the transport state
        // from the moment of the request.
        final boolean wasPlaying = player.isPlaying() && !player.isPaused();

        seekExec.execute(() -> {  
            // Holding the deck's monitor serialises this with advanceToNext, which runs on the
            // same executor.
            synchronized (Deck.this) {
                try {
                    player.stopPlayback();
                    // Reopening restarts from 0, so the skip must come after it.
                    if (!reopen()) return;
                    if (target > 0) player.skipToSeconds(target);
                    if (wasPlaying) {
                        freshLoad = false;
                        player.play();
                    } else {
                        // Without this, the next play() would see a stopped, non-fresh stream and
                        // reopen it, losing the skip.
                        freshLoad = true;  
                    }
                } catch (Throwable t) {
                    System.err.println("[Deck " + id + "] seek failed: " + t);
                }
            }
        });
    }

    public void advanceToNext() {
        // DeckMixer.get() may return null, and then nothing happens; play() runs only if the mixer
        // loaded a next track for this deck.
        seekExec.execute(() -> {           // serialized; returns immediately
            synchronized (Deck.this) {
                DeckMixer mix = DeckMixer.get();
                if (mix == null) return;
                if (mix.loadNext(id)) play();   
            }
        });
    }

    /**
     * scratching is set only by a grab on this deck. preGrab records whether the transport was
     * rolling before it, and release passes that on to the player.
     */
    private volatile boolean scratching = false;
    private enum PreGrab { PLAYING, PARKED }
    private volatile PreGrab preGrab = PreGrab.PARKED;

    /**
     * Counts advanceCdg calls skipped while scratching.
     */
    private volatile long cdgFrozenFrames = 0;

    public boolean isScratching() { return player.isScratching(); }

    public boolean grab() {
        if (loadedPath == null) return false;    
        if (!player.canScratch()) return false;  
                                                 
        // A re-grab during an ongoing scratch keeps the first grab's preGrab state.
        if (!player.isScratching()) {
            preGrab = (player.isPlaying() && !player.isPaused())
                    ? PreGrab.PLAYING : PreGrab.PARKED;
        }
        // A re-grab continues from the current scratch speed. A fresh grab while playing starts at
        // tempoRatio, for example base 1.04 plus bend 0.01 gives 1.05. A parked grab starts at 0.
        double startSpeed = player.isScratching() ? player.scratchSpeed()
                : (preGrab == PreGrab.PLAYING ? tempoRatio() : 0.0);
        if (!player.beginScratch(startSpeed)) return false;
        if (!player.isPlaying()) {
            // A parked deck has to be started for the scratch to sound; if play() fails, the
            // scratch is cancelled and the grab reports false.
            if (!play()) { player.cancelScratch(); return false; }
        }
        scratching = true;
        return true;
    }

    /**
     * Converts seconds to frames at the playback rate, falling back to 44100 Hz; 2.5 s at 44100 Hz
     * is 110250 frames. Negative targets clamp to 0.
     */
    public void scratchTo(double targetSeconds, double velocityRatio) {
        float sr = player.getPlaybackSampleRate();
        if (sr <= 0) sr = 44100f;
        player.scratchHand(Math.max(0.0, targetSeconds) * sr, velocityRatio);
    }

    public void releaseScratch(double releaseVelocityRatio) {
        // Ignored unless this deck's grab started the scratch, so a double release does nothing.
        if (!scratching) return;
        scratching = false;
        player.releaseScratch(releaseVelocityRatio, preGrab != PreGrab.PLAYING);
    }

    /**
     * Reads a numeric system property. A missing, blank or unparsable value falls back to the
     * default.
     */
    private static double rampProp(String key, double dflt) {
        try {
            String v = System.getProperty(key);
            if (v == null || v.trim().isEmpty()) return dflt;
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException ignored) { return dflt; }
    }

    /**
     * Ramp factors and the spinback start rate, each overridable by the named system property.
     */
    private static final double BRAKE_FACTOR     = rampProp("qup.deck.brakeFactor", 12.0);
    private static final double SPINBACK_FACTOR  = rampProp("qup.deck.spinbackFactor", 14.0);
    private static final double TAPESTOP_FACTOR  = rampProp("qup.deck.tapeStopFactor", 40.0);
    private static final double SOFTSTART_FACTOR = rampProp("qup.deck.softStartFactor", 16.0);
    private static final double SPINBACK_RATE    = rampProp("qup.deck.spinbackRate", -10.0);

    public boolean brake()              { return brake(BRAKE_FACTOR); }
    /**
     * Ramps from a NaN start value down to 0. The final true is passed by every stopping ramp;
     * softStart alone passes false.
     */
    public boolean brake(double factor) { return player.rampSpeed(Double.NaN, 0.0, factor, true); }

    public boolean spinback()           { return spinback(SPINBACK_RATE, SPINBACK_FACTOR); }
    public boolean spinback(double rate, double factor) {
        return player.rampSpeed(rate, 0.0, factor, true);
    }

    /**
     * Same as brake but with the tape-stop factor, 40 by default.
     */
    public boolean tapeStop()           { return brake(TAPESTOP_FACTOR); }

    public boolean softStart()          { return softStart(SOFTSTART_FACTOR); }
    public boolean softStart(double factor) {
        double target = tempoRatio();
        // The negated comparison also catches NaN, so any target of 0.05 or below, or NaN, becomes
        // normal speed 1.0.
        if (!(target > 0.05)) target = 1.0;       
        return player.rampSpeed(0.0, target, factor, false);
    }

    /**
     * Runs on the caller's thread at once, with no grid alignment.
     */
    public boolean scheduleNow(Runnable action) {
        if (action == null) return false;
        action.run();
        return true;
    }

    private volatile boolean quantizeEnabled = true;
    private volatile Quantize.Resolution quantizeResolution = Quantize.DEFAULT_RESOLUTION;

    public boolean isQuantizeEnabled() { return quantizeEnabled; }
    public void setQuantizeEnabled(boolean on) { this.quantizeEnabled = on; }
    public Quantize.Resolution quantizeResolution() { return quantizeResolution; }
    public void setQuantizeResolution(Quantize.Resolution r) {
        // A null resolution is ignored and the previous one kept.
        if (r != null) quantizeResolution = r;
    }

    public boolean schedule(Runnable action) {
        return schedule(action, quantizeResolution, quantizeEnabled);
    }

    public boolean schedule(Runnable action, Quantize.Resolution res) {
        return schedule(action, res, quantizeEnabled);
    }

    /**
     * Runs the action at once when quantizing is off or the grid is unusable. Otherwise it counts
     * frames to the next boundary from the exact position and schedules at the raw RAM playhead
     * plus that delta, returning the player's result.
     */
    public boolean schedule(Runnable action, Quantize.Resolution res, boolean quantized) {
        if (action == null) return false;
        if (!quantized) { action.run(); return true; }
        Sync.Grid g = Sync.gridOf(this);
        if (!g.usable()) { action.run(); return true; }   
        double posSec = elapsedSecondsExact();
        float sr = player.getPlaybackSampleRate();
        long delta = Quantize.framesUntilBoundary(posSec, g.bpm, g.offsetSec, res, sr);
        long rawNow = player.ramPlayheadFrames();
        return player.scheduleAtFrame(rawNow + delta, action);
    }

    /**
     * Each entry doubles the previous one, from 1/16 to 32 beats, so halving or doubling is one
     * index step.
     */
    private static final double[] LOOP_BEATS_TABLE =
        { 1.0 / 16, 1.0 / 8, 0.25, 0.5, 1, 2, 4, 8, 16, 32 };  

    private volatile double currentLoopBeats = -1;    

    /**
     * Compares with a 1e-9 tolerance because fractions like 1/16 are doubles.
     */
    private static boolean isLoopTableLength(double beats) {
        for (double b : LOOP_BEATS_TABLE) if (Math.abs(b - beats) < 1e-9) return true;
        return false;
    }

    /**
     * Frames per beat times beats: at 44100 Hz and 120 bpm, 4 beats is 44100 * 60 / 120 * 4 =
     * 88200. Returns -1 when the grid is unusable.
     */
    private long loopFrames(double beats) {
        Sync.Grid g = Sync.gridOf(this);
        if (!g.usable()) return -1L;
        float sr = player.getPlaybackSampleRate();
        return Math.round(sr * 60.0 / g.bpm * beats);
    }

    public boolean loop(double beats) { return loop(beats, true); }

    public boolean loop(double beats, boolean quantized) {
        // Uses whatever slip mode is currently set.
        return engageLoop(beats, slipMode, quantized);
    }

    public void setSlipMode(boolean on) { slipMode = on; }
    public boolean isSlipMode() { return slipMode; }
    private volatile boolean slipMode = false;

    /**
     * Always slip and quantized.
     */
    public boolean loopRoll(double beats) { return engageLoop(beats, /*slip=*/true, /*quantized=*/true); }

    /**
     * Only lengths from the table are accepted. A quantized loop anchors at
     * Quantize.loopAnchorFrame; a non-quantized loop, or a negative anchor, starts at the RAM
     * playhead. The out point is always in plus the length.
     */
    private boolean engageLoop(double beats, boolean slip, boolean quantized) {
        if (!isLoopTableLength(beats)) return false;

        long len = loopFrames(beats);
        if (len <= 0) return false;
        long in = -1L;
        if (quantized) {
            Sync.Grid g = Sync.gridOf(this);
            float sr = player.getPlaybackSampleRate();
            double rawSec = sr > 0 ? player.ramPlayheadFrames() / (double) sr : 0.0;
            in = Quantize.loopAnchorFrame(rawSec, g.bpm, g.offsetSec, beats, sr);
        }
        if (in < 0) in = player.ramPlayheadFrames(); // no anchor: loop from the playhead

        if (!player.setLoop(in, in + len, slip)) return false;
        currentLoopBeats = beats;
        activeLoopIsSlip = slip;
        return true;
    }

    /**
     * Clears with the slip mode the loop was engaged with, then resets the tracking fields; always
     * returns true.
     */
    public boolean unloop() {
        player.clearLoop(activeLoopIsSlip);
        currentLoopBeats = -1;
        activeLoopIsSlip = false;
        return true;
    }

    /**
     * Always clears as a slip loop, matching loopRoll.
     */
    public void loopRollRelease() {
        player.clearLoop(true);
        currentLoopBeats = -1;
        activeLoopIsSlip = false;
    }

    public boolean halveLoop() { return stepLoop(-1); }
    public boolean doubleLoop() { return stepLoop(+1); }

    /**
     * For example, at 4 beats (index 6) halving gives 2 and doubling gives 8. Doubling at 32 or
     * halving at 1/16 fails, as does any call with no active loop length.
     */
    private boolean stepLoop(int dir) {
        if (currentLoopBeats <= 0) return false;
        int idx = -1;
        for (int i = 0; i < LOOP_BEATS_TABLE.length; i++)
            if (Math.abs(LOOP_BEATS_TABLE[i] - currentLoopBeats) < 1e-9) { idx = i; break; }
        int next = idx + dir;
        if (idx < 0 || next < 0 || next >= LOOP_BEATS_TABLE.length) return false;
        return resizeLoopTo(LOOP_BEATS_TABLE[next]);
    }

    /**
     * Keeps the player's current in point and changes only the length. Slip stays on only while
     * the player is still looping.
     */
    private boolean resizeLoopTo(double beats) {
        if (!isLoopTableLength(beats)) return false;
        long len = loopFrames(beats);
        long in = player.loopInFrames();
        if (len <= 0 || in < 0) return false;
        boolean wasSlip = player.isLooping() && activeLoopIsSlip;
        if (!player.setLoop(in, in + len, wasSlip)) return false;
        currentLoopBeats = beats;
        activeLoopIsSlip = wasSlip;
        return true;
    }

    /**
     * Shifts both ends by whole beats. At 120 bpm and 44100 Hz one step is 22050 frames, so
     * nudging -2 from in 30000 would reach -14100 and is refused.
     */
    public boolean nudgeLoop(int beats) {
        if (beats == 0 || !player.isLooping()) return false;
        long step = loopFrames(1.0);              
        if (step <= 0) return false;
        long in  = player.loopInFrames();
        long out = player.loopOutFrames();
        if (in < 0 || out <= in) return false;
        long delta = step * (long) beats;
        if (in + delta < 0) return false;         
        boolean wasSlip = activeLoopIsSlip;
        if (!player.setLoop(in + delta, out + delta, wasSlip)) return false;
        activeLoopIsSlip = wasSlip;
        return true;
    }

    private volatile boolean activeLoopIsSlip = false;   

    public double currentLoopBeats() {
        // Reports -1 whenever the player is not looping, even if the field still holds a length.
        return player.isLooping() ? currentLoopBeats : -1;
    }

    /**
     * Stored under analysisPath, the originally requested path, at the exact playhead in seconds.
     */
    public boolean setCue(int slot) {
        String p = analysisPath();
        if (p == null) return false;
        return TrackAnalysisDatabase.get().setCue(p, slot, elapsedSecondsExact());
    }

    public boolean clearCue(int slot) {
        String p = analysisPath();
        if (p == null) return false;
        return TrackAnalysisDatabase.get().clearCue(p, slot);
    }

    public double cuePosition(int slot) {
        String p = analysisPath();
        if (p == null) return -1;
        return TrackAnalysisDatabase.get().getCue(p, slot);
    }

    public boolean cue(int slot) { return cue(slot, true); }

    /**
     * A negative stored position means the slot is empty. The seek converts to frames with the
     * sample rate read when the action runs, and it is quantized like schedule.
     */
    public boolean cue(int slot, boolean quantized) {
        double sec = cuePosition(slot);
        if (sec < 0) return false;            
        return schedule(() -> {
            float sr = player.getPlaybackSampleRate();
            player.seekToFrames(Math.round(sec * sr));   
        }, quantizeResolution, quantized);
    }

    /**
     * At 120 bpm and 44100 Hz a beat is 22050 frames, so jumping -4 from 100000 targets 11800. The
     * product is computed as a long, and no range check happens here.
     */
    public boolean beatJump(int beats) {
        Sync.Grid g = Sync.gridOf(this);
        if (!g.usable()) return false;
        float sr = player.getPlaybackSampleRate();
        long framesPerBeat = Math.round(sr * 60.0 / g.bpm);
        long current = player.ramPlayheadFrames();
        return player.seekToFrames(current + beats * framesPerBeat);
    }

    public boolean advanceCdg() {
        if (!cdg.isLoaded()) return false;

        // While scratching, the CDG picture holds still and the skip is counted.
        if (player.isScratching()) { cdgFrozenFrames++; return false; }
        cdg.advanceTo(player.getCurrentTime());
        return true;
    }

    public long cdgFrozenFrames() { return cdgFrozenFrames; }

    private volatile double tempoBase = 1.0;
    private volatile double tempoBend = 0.0;
    /**
     * Only 8 or 16; setTempoRangePercent maps every other value onto these two.
     */
    private volatile int tempoRangePercent = 8;   
    private volatile boolean keyLock = true;
    private volatile boolean synced = false;
    private volatile String syncError;
    private volatile double phaseErrorBeats = Double.NaN;
    /**
     * Set on load to the requested path and cleared on a failed load.
     */
    private volatile String analysisPath;

    /**
     * Usable results are reused for 5 s; unusable ones for 750 ms, so a missing result is asked
     * for again sooner.
     */
    private static final long TRIM_HIT_TTL_MS  = 5000;
    private static final long TRIM_MISS_TTL_MS = 750;
    private volatile String trimKey;
    private volatile SilenceTrim.Trim trimCache;

    public String analysisPath() { return analysisPath; }
    public double tempoBase()    { return tempoBase; }
    public double tempoBend()    { return tempoBend; }
    public double tempoRatio()   { return tempoBase + tempoBend; }
    public double tempoPercent() { return (tempoBase - 1.0) * 100.0; }
    public int    tempoRangePercent() { return tempoRangePercent; }
    public boolean isKeyLock()   { return keyLock; }
    public boolean isSynced()    { return synced; }
    public String  syncError()   { return syncError; }
    public double phaseErrorBeats() { return phaseErrorBeats; }

    /**
     * Clamps to the range, so with 8 % a request of 12 gives base 1.08. A manual change also drops
     * sync, bend and any running glide.
     */
    public void setTempoPercent(double percent) {
        tempoGlideGen.incrementAndGet();
        double lim = tempoRangePercent;
        double p = Math.max(-lim, Math.min(lim, percent));
        tempoBase = 1.0 + p / 100.0;
        synced = false;
        syncError = null;
        tempoBend = 0.0;
        applyTempo();
    }

    /**
     * Bumps the glide generation and so cancels a glide. The glide thread calls the internal
     * variant so it does not cancel itself.
     */
    void setTempoRatioBase(double ratio) {
        tempoGlideGen.incrementAndGet();
        setTempoRatioBaseInternal(ratio);
    }

    private void setTempoRatioBaseInternal(double ratio) {
        // With range 8 the base stays within 0.92..1.08; a ratio of 1.2 becomes 1.08.
        double lim = tempoRangePercent / 100.0;          
        tempoBase = Math.max(1.0 - lim, Math.min(1.0 + lim, ratio));
        applyTempo();
    }

    public void setTempoBendPercent(double percent) {
        // Not clamped to the tempo range; the bend adds on top of the base.
        tempoBend = percent / 100.0;
        applyTempo();
    }

    public void setTempoRangePercent(int pct) {
        // Any value of 16 or more gives 16, everything else 8. Base is then re-clamped, so 1.12
        // becomes 1.08 when narrowing, and any glide is cancelled.
        tempoRangePercent = pct >= 16 ? 16 : 8;
        setTempoRatioBase(tempoBase);    
    }

    public void setKeyLock(boolean on) {
        keyLock = on;
        applyTempo();
    }

    void setSynced(boolean on, String error) {
        synced = on;
        syncError = error;
        // Turning sync off drops any bend, so only the base tempo remains.
        if (!on && tempoBend != 0.0) { tempoBend = 0.0; applyTempo(); }
    }

    public void commitTempoAndUnsync() {
        tempoGlideGen.incrementAndGet();
        // Folds the bend into the base without clamping to the range: base 1.02 with bend 0.015
        // becomes 1.035.
        double combined = tempoBase + tempoBend;
        tempoBase = combined;
        tempoBend = 0.0;
        applyTempo();
        setSynced(false, null);
    }

    void setChaseBendPercent(double percent) {
        // Only a synced deck takes chase bends. The second check re-reads the volatile flag in
        // case sync was turned off in between.
        if (!synced) return;
        tempoBend = percent / 100.0;
        if (!synced) tempoBend = 0.0;
        applyTempo();
    }

    void setPhaseErrorBeats(double err) { this.phaseErrorBeats = err; }

    /**
     * Only a new track resets bend and sync; a reopen of the same track keeps them and just
     * reapplies tempo.
     */
    void onNewStream(boolean newTrack) {
        if (newTrack) {
            tempoBend = 0.0;
            synced = false;
            syncError = null;
        }
        applyTempo();
    }

    private void applyTempo() {
        player.setDeckTempo(tempoBase + tempoBend, keyLock);
    }

    /**
     * Keyed by the analysis path when set, else the loaded path. A cached trim is reused while the
     * path matches and its age is within the TTL for its usability; otherwise TrackAnalysis is
     * asked again.
     */
    public SilenceTrim.Trim silenceTrim() {
        String p = analysisPath != null ? analysisPath : loadedPath;
        if (p == null) return SilenceTrim.NONE;
        SilenceTrim.Trim cached = trimCache;
        long age = System.currentTimeMillis() - trimAt;
        if (cached != null && p.equals(trimKey)
                && age < (cached.usable() ? TRIM_HIT_TTL_MS : TRIM_MISS_TTL_MS)) {
            return cached;   
        }
        SilenceTrim.Trim fresh = TrackAnalysis.trimFor(p);
        trimKey = p; trimCache = fresh; trimAt = System.currentTimeMillis();
        return fresh;
    }
    private volatile long trimAt = 0L;

    private volatile String profileKey;
    private volatile SilenceTrim.Profile profileCache;

    public double musicEndSeconds() {
        SilenceTrim.Trim t = silenceTrim();
        double len = lengthSeconds();
        // Falls back to the full length when the trim is unusable, its tail is not positive or it
        // lies beyond the length.
        if (!t.usable() || t.tailOutSec <= 0 || t.tailOutSec > len) return len;
        return t.tailOutSec;
    }

    public double musicStartSeconds() {
        SilenceTrim.Trim t = silenceTrim();
        if (!t.usable())     return 0.0;
        // Lead-ins shorter than one second are treated as starting at 0.
        if (t.leadInSec < 1.0) return 0.0;
        return t.leadInSec;
    }

    public float currentLevelDbfs() { return player.currentLevelDbfs(); }

    /**
     * Same caching rules as silenceTrim, kept in separate fields.
     */
    public SilenceTrim.Profile levelProfile() {
        String p = analysisPath != null ? analysisPath : loadedPath;
        if (p == null) return SilenceTrim.NO_PROFILE;
        SilenceTrim.Profile cached = profileCache;
        long age = System.currentTimeMillis() - profileAt;
        if (cached != null && p.equals(profileKey)
                && age < (cached.usable() ? TRIM_HIT_TTL_MS : TRIM_MISS_TTL_MS)) return cached;
        SilenceTrim.Profile fresh = TrackAnalysis.profileFor(p);
        profileKey = p; profileCache = fresh; profileAt = System.currentTimeMillis();
        return fresh;
    }
    private volatile long profileAt = 0L;

    /**
     * Bumped by loads, stops, manual tempo changes and each new glide; a glide thread keeps
     * running only while the counter still holds its own value.
     */
    private final AtomicLong tempoGlideGen = new AtomicLong();

    /**
     * True only while the last glide started is still the newest tempo change.
     */
    public boolean isTempoGliding() { return tempoGlidingGen == tempoGlideGen.get(); }

    private volatile long tempoGlidingGen = -1L;
    private static final double GLIDE_BARS = 2.0;
    private static final double PLAUSIBLE_MIN_BPM = 50.0;
    private static final double PLAUSIBLE_MAX_BPM = 250.0;
    private static final int GLIDE_MIN_MS = 600;     
    private static final int GLIDE_MAX_MS = 10000;    
    private static final int GLIDE_STEP_MS = 15;      

    /**
     * Two bars of four beats: at 128 bpm that is 2 * 4 * 60000 / 128 = 3750 ms, clamped to
     * 600..10000. Without a usable grid, or outside 50..250 bpm, 260 ms is used.
     */
    public int normalTempoGlideMs() {
        Sync.Grid g = Sync.gridOf(this);
        if (!g.usable() || g.bpm < PLAUSIBLE_MIN_BPM || g.bpm > PLAUSIBLE_MAX_BPM) {
            return 260;     
        }
        double ms = GLIDE_BARS * 4 * 60000.0 / g.bpm;  
        return (int) Math.round(Math.max(GLIDE_MIN_MS, Math.min(GLIDE_MAX_MS, ms)));
    }

    /**
     * Jumps straight to 1.0, and that call's generation bump stops the glide thread.
     */
    public void finishTempoGlideNow() {
        if (!isTempoGliding()) return;       
        setTempoRatioBase(1.0);
    }

    public boolean glideTempoToNormal() {
        // The increment comes before the early return, so even a call that does not glide cancels
        // an older glide. A base already within 1e-4 of 1.0 returns false.
        long gen = tempoGlideGen.incrementAndGet();
        final double from = tempoBase; 
        if (Math.abs(from - 1.0) < 1e-4) return false;     

        final int durationMs = normalTempoGlideMs();
        tempoGlidingGen = gen;
        Thread t = new Thread(() -> {
            try {
                long t0 = System.currentTimeMillis();
                while (tempoGlideGen.get() == gen) {
                    double prog = (System.currentTimeMillis() - t0) / (double) durationMs;
                    if (prog >= 1.0) {
                        if (tempoGlideGen.get() == gen) setTempoRatioBaseInternal(1.0);
                        return;
                    }
                    // Cubic ease-out: at half time eased is 0.875, so a glide from 1.08 sits at
                    // 1.01. Steps run every 15 ms and end exactly at 1.0 unless a newer change
                    // took over.
                    double eased = 1.0 - Math.pow(1.0 - prog, 3);  
                    setTempoRatioBaseInternal(from + (1.0 - from) * eased);
                    try { Thread.sleep(GLIDE_STEP_MS); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                }
            } finally {
                // Clear the gliding flag on every exit, but only while no newer tempo change took over.
                if (tempoGlideGen.get() == gen) tempoGlidingGen = -1L;
            }
        }, "deck-" + id + "-tempo-glide");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public void setBalancePercent(int percent) {
        // Clamps to -100..100 and hands the player -1..1.
        int p = Math.max(-100, Math.min(100, percent));
        this.balance = p;
        player.setDeckBalance(p / 100f);
    }

    public int balancePercent() { return balance; }
    private volatile int balance = 0;

    /**
     * Clamped to 0..1 and reapplied at once together with the fader.
     */
    public void setTrim(float t) { trim = clamp01(t); applyGain(); }
    public float trim() { return trim; }

    /**
     * Package-private, so the fader is set only from inside this package.
     */
    void setFaderGain(float g) { faderGain = clamp01(g); applyGain(); }
    public float faderGain() { return faderGain; }
    public float effectiveGain() { return trim * faderGain; }

    private void applyGain() {
        player.setDeckGain(effectiveGain());
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    @Override public String toString() {
        // Shows the bus slot and the product of trim and fader.
        return label() + "[slot=" + busSlot + " gain=" + effectiveGain() + "]";
    }
}

package FensaLix;

import DrabeRel.Audio.AudioThreadPriority;
import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Config.OutputConfigPane;
import DrabeRel.JavaFXMedia.JavaCVVideoWindow;
import DrabeRel.Main;
import DrabeRel.Media.FFmpegAudioSource;
import DrabeRel.Plugin.PluginLoader;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import com.cyvatix.plugin.PlaybackParams;
import com.cyvatix.plugin.PlaybackSourcePlugin;
import com.cyvatix.plugin.SourcePlayer;

import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The audio player behind the karaoke engine and each DJ deck. A track is decoded to 16-bit
 * little-endian PCM (Java Sound, or FFmpeg for MP3/OGG/video audio), run through pitch/tempo
 * (SoundTouch), the insert, the EQ and the gain stage, and written to a Java Sound line (or a
 * deck's slot on the ASIO mains bus). The playback clock is the position of the audio actually
 * heard: the read position less what still sits in the line's buffer.
 *
 * <p>A karaoke player (the constructors) streams the file and drives the CD+G window, a video
 * window or a plugin source player. A deck player ({@link #forDeck}) holds the track in RAM
 * ({@link PcmRamSource}), which gives frame-exact seeks, loops, quantized actions and the
 * scratch head; a karaoke player never buffers.</p>
 *
 * <p>{@link #run()} is the player's service loop: it lives until {@link #shutdownAndJoin()} and
 * plays each track {@link #play()} starts.</p>
 */
public class JavaSoundPlayer implements Runnable {

    /**
     * Frames per read from the source. At 44.1 kHz one block is about 23 ms.
     */
    private static final int BLOCK_FRAMES = 1024;
    /** Frames over which a deck gain change is ramped, so it never clicks. */
    private static final int GAIN_RAMP_FRAMES = 512;
    /** Level above which the karaoke song's audio counts as started (about -40 dBFS). */
    private static final int AUDIO_START_PEAK = 328;
    private static final String[] VIDEO_EXT = { ".mp4", ".avi", ".mkv", ".wmv", ".webm", ".mov" };

    private final CDGPlaybackWindow cdgp;
    private final PlayerEngine engine;
    private final PlayerSinks sinks;
    private final boolean deck;
    private final SmartCrossfade crossfade;

    /** Track length in seconds, 0 while unknown. */
    public int songLengthSeconds = 0;

    // ---- the loaded track ----
    private volatile String path;
    private volatile AudioInputStream stream;       // streamed (karaoke) source
    private volatile PcmRamSource ram;              // RAM-backed (deck) source
    private volatile PcmRamSource.Reader reader;
    private volatile AudioFormat format = FFmpegAudioSource.FORMAT;
    /**
     * A streamed track's clock is baseFrames + streamFrames. A skip sets the base and zeroes the
     * count.
     */
    private volatile long baseFrames = 0;           // stream position of the first frame read
    private volatile long streamFrames = 0;         // frames read from the stream since then
    private volatile boolean videoMode = false;
    private volatile JavaCVVideoWindow video;
    private volatile SourcePlayer pluginSource;

    // ---- transport ----
    private volatile boolean playing = false;
    private volatile boolean paused = false;
    private volatile boolean stopRequested = false;
    private volatile boolean seekInProgress = false;
    private volatile boolean firstBuffer = false;
    private volatile boolean shutdown = false;
    private final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    private volatile Thread serviceThread;
    private final Object lock = new Object();
    private final Object streamLock = new Object();  // guards reads, skips and swaps of the stream
    /**
     * Read and written only while holding lock.
     */
    private boolean startRequested = false;
    private volatile SourceDataLine line;
    private volatile PortAudioOutput paOut;         // karaoke mains on a chosen PortAudio device
    private volatile long framesWritten = 0;

    // ---- DSP and levels ----
    private volatile SoundTouchProcessor pitchTempoProc;
    private volatile float pitchSemitones = 0f;
    private volatile int tempoPercent = 0;
    private volatile double deckTempo = 1.0;
    private volatile boolean keyLock = true;
    private volatile EQProcessor eq;
    private volatile PcmInsert insert;
    private volatile PcmInsert postFaderSend;
    private volatile int volume = 100;
    private volatile int balance = 0;               // -100..100
    private volatile float crossfadeGain = 1f;
    private volatile boolean deckGainClaimed = false;
    private volatile float deckGainTarget = 1f;
    private float deckGainNow = 1f;                 // audio thread
    private volatile float deckBalance = 0f;        // -1..1
    private volatile float levelDbfs = -96f;
    private volatile int busSlot = -1;

    // ---- deck extras ----
    private volatile ScratchHead scratch;
    private volatile long scheduledFrame = -1;
    private volatile Runnable scheduledAction;

    public JavaSoundPlayer(CDGPlaybackWindow cdgp, PlayerEngine engine) {
        this(cdgp, engine, new KaraokeSinks());
    }

    public JavaSoundPlayer(CDGPlaybackWindow cdgp, PlayerEngine engine, PlayerSinks sinks) {
        this(cdgp, engine, sinks, false);
    }

    private JavaSoundPlayer(CDGPlaybackWindow cdgp, PlayerEngine engine, PlayerSinks sinks, boolean deck) {
        this.cdgp = cdgp;
        this.engine = engine;
        // A null sinks object becomes PlayerSinks.NONE, so no call on sinks needs a null check.
        this.sinks = sinks != null ? sinks : PlayerSinks.NONE;
        this.deck = deck;
        // Only a karaoke player has a crossfade. A deck's is null, which leaves out the crossfade
        // gain and audio-start detection.
        this.crossfade = deck ? null : new SmartCrossfade();
        if (crossfade != null) this.sinks.crossfadeReady(crossfade);
    }

    /** A DJ deck's player: RAM-backed, scratchable, reporting to the deck's sinks. */
    public static JavaSoundPlayer forDeck(PlayerSinks sinks) {
        return new JavaSoundPlayer(null, null, sinks, true);
    }

    /** Readies the player for a new track: stops what plays and announces the crossfade. */
    public void init() {
        if (playing) stopPlayback();
        if (crossfade != null) sinks.crossfadeReady(crossfade);
        int v = sinks.volumePercent();
        // A negative volume from the sinks leaves the current volume as it is.
        if (v >= 0) setVolume(v);
    }

    /* ================================================================ loading */

    /** Opens a track; false (never an exception) when it cannot be decoded. */
    public boolean loadKaraokeMP3Track(String file) {
        // Any earlier track is stopped and released first, even when the new one then fails to
        // open.
        if (playing) stopPlayback();
        closeSource();
        if (file == null) return false;
        File f = new File(file);
        // path is set before opening, so it names the file even after a failed open.
        path = file;
        songLengthSeconds = 0;
        try {
            if (!deck) {
                // Plugin sources are tried only by a karaoke player and only for a file that
                // exists. A deck always decodes the file itself.
                PlaybackSourcePlugin sp = f.exists() ? PluginLoader.resolveSource(f) : null;
                if (sp != null) return openPluginSource(sp, f);
            }
            if (!f.isFile()) {
                System.err.println("[JavaSoundPlayer] no such file: " + file);
                return false;
            }
            AudioInputStream in = openPcm(f);
            format = in.getFormat();
            songLengthSeconds = (int) Math.round(lengthSeconds(f, in));
            baseFrames = 0;
            streamFrames = 0;
            // A deck holds the track in RAM only when it fits the cap. A larger one is streamed
            // and loses frame-exact seeks and scratching.
            if (deck && PcmRamSource.wouldFit(format, songLengthSeconds, PcmRamSource.capBytes())) {
                ram = PcmRamSource.start(in, songLengthSeconds, PcmRamSource.capBytes());
                reader = ram.reader();
            } else {
                stream = in;
            }
            // A new track may have another rate or channel count: SoundTouch is rebuilt for it.
            SoundTouchProcessor old = pitchTempoProc;
            pitchTempoProc = null;
            if (old != null) old.close();
            rebuildPitchTempo();
            sinks.spectrumFormat(format.getSampleRate(), format.getChannels());
            // A karaoke player shows either the video or the CD+G file alongside the audio. A deck
            // shows neither.
            if (!deck && cdgp != null) {
                videoMode = isVideo(file);
                if (videoMode) openVideo();
                else cdgp.loadCdgFile(file);
            }
            return true;
        } catch (Throwable t) {
            System.err.println("[JavaSoundPlayer] cannot open " + file + ": " + t);
            closeSource();
            return false;
        }
    }

    /** 16-bit little-endian PCM: FFmpeg for video containers, else Java Sound, else FFmpeg. */
    private static AudioInputStream openPcm(File f) throws IOException, UnsupportedAudioFileException {
        if (isVideo(f.getName())) {
            AudioInputStream v = FFmpegAudioSource.open(f);
            if (v == null) throw new UnsupportedAudioFileException(f.getName());
            return v;
        }
        try {
            AudioInputStream raw = AudioSystem.getAudioInputStream(f);
            AudioFormat base = raw.getFormat();
            // Same rate and channel count as the file, 16-bit signed little-endian: 2 bytes per
            // sample, so a stereo frame is 4 bytes.
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                    base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
            return AudioSystem.getAudioInputStream(pcm, raw);
        } catch (UnsupportedAudioFileException noProvider) {
            AudioInputStream s = FFmpegAudioSource.open(f);
            if (s == null) throw noProvider;
            return s;
        }
    }

    private static double lengthSeconds(File f, AudioInputStream in) {
        // Java Sound gives -1 when it does not know the length. FFmpeg then probes the file, and 0
        // means still unknown.
        long frames = in.getFrameLength();
        if (frames > 0) return frames / in.getFormat().getFrameRate();
        FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
        if (s == null) return 0;
        try { return s.lengthSeconds(); } finally { s.close(); }
    }

    private static boolean isVideo(String name) {
        // Matched on the lower-cased name, so ".MP4" counts too.
        String n = name.toLowerCase();
        for (String e : VIDEO_EXT) if (n.endsWith(e)) return true;
        return false;
    }

    private boolean openPluginSource(PlaybackSourcePlugin sp, File f) {
        // A plugin gets the pitch in whole semitones: 1.6 becomes 2.
        SourcePlayer sp2 = sp.open(f, new PlaybackParams(Math.round(pitchSemitones), tempoPercent));
        if (sp2 == null) {
            if (engine != null) engine.notifySourceFailed(f.getName(), "the plugin could not open it");
            return false;
        }
        // The plugin's own end goes through the same end-of-track path as decoded audio.
        sp2.setEndListener(() -> endOfTrack());
        sp2.setErrorListener(msg -> {
            if (engine != null) engine.notifySourceFailed(f.getName(), msg);
        });
        pluginSource = sp2;
        songLengthSeconds = (int) Math.round(sp2.getSongLengthSeconds());
        return true;
    }

    private void openVideo() {
        JavaCVVideoWindow v = new JavaCVVideoWindow();
        // The video follows the heard audio position, not the decoded one.
        v.setAudioClock(() -> (long) getCurrentTime());
        JavaCVVideoWindow.FrameSink gl = cdgp.glVideoSink(v);
        // A GL sink is used when the CD+G window offers one. Otherwise frames go through
        // pushVideoImageFX.
        if (gl != null) v.setFrameSink(gl);
        else v.setFrameCallback(cdgp::pushVideoImageFX);
        video = v;
        cdgp.enterVideoMode();
    }

    private void closeSource() {
        // Each field is cleared before its resource is closed, so other threads reading the
        // volatile see null rather than a closed resource.
        AudioInputStream s = stream;
        stream = null;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
        PcmRamSource r = ram;
        ram = null;
        reader = null;
        if (r != null) r.release();
        ScratchHead h = scratch;
        scratch = null;
        if (h != null) h.cancel();
        scheduledAction = null;
        SourcePlayer sp = pluginSource;
        pluginSource = null;
        if (sp != null) try { sp.close(); } catch (Throwable ignored) { }
        JavaCVVideoWindow v = video;
        video = null;
        if (v != null) {
            v.stop();
            v.release();
        }
        // Video mode is left only if this track entered it.
        if (videoMode && cdgp != null) cdgp.exitVideoMode();
        videoMode = false;
    }

    /* ================================================================ transport */

    public boolean isPlaying() {
        SourcePlayer sp = pluginSource;
        // A paused plugin source still counts as playing.
        if (sp != null) return sp.isPlaying() || sp.isPaused();
        return playing;
    }

    public boolean isPaused() {
        SourcePlayer sp = pluginSource;
        if (sp != null) return sp.isPaused();
        return playing && paused;
    }

    public boolean isRamBacked() { return ram != null; }

    public boolean play() {
        SourcePlayer sp = pluginSource;
        if (sp != null) {
            sp.play();
            if (cdgp != null && sp.hasVisual()) cdgp.enterPluginVisualMode(sp);
            return true;
        }
        // With nothing loaded this returns false, and the service thread is not started.
        if (stream == null && ram == null) return false;
        // A second play on a running track only resumes it if paused. It never restarts from the
        // top.
        if (playing) {
            if (paused) resumePlay();
            return true;
        }
        ensureService();
        stopRequested = false;
        paused = false;
        firstBuffer = false;
        // The flags are reset before playing goes true, so the loop never sees a stale stop or
        // pause from the last play.
        playing = true;
        JavaCVVideoWindow v = video;
        if (v != null) v.play(path);
        if (cdgp != null && !videoMode) cdgp.notifySoundPlayerStateChange(0);
        sinks.oscCdgState(true, null);
        synchronized (lock) {
            // Set under the lock the service loop waits on, so the wake-up cannot be missed.
            startRequested = true;
            lock.notifyAll();
        }
        return true;
    }

    public void pause() {
        SourcePlayer sp = pluginSource;
        if (sp != null) { sp.pause(); return; }
        if (!playing || paused) return;
        // A pause mid-scratch lands the head where it is.
        if (isScratching()) { cancelScratch(); dropQueued(); }
        paused = true;
        SourceDataLine l = line;
        // A stopped line keeps its buffered audio, so a resume carries on without a jump.
        if (l != null) l.stop();
        JavaCVVideoWindow v = video;
        if (v != null) v.pause();
        if (cdgp != null && !videoMode) cdgp.notifySoundPlayerStateChange(2);
    }

    public void resumePlay() {
        SourcePlayer sp = pluginSource;
        if (sp != null) { sp.resume(); return; }
        if (!playing || !paused) return;
        SourceDataLine l = line;
        if (l != null) l.start();
        paused = false;
        JavaCVVideoWindow v = video;
        if (v != null) v.resume();
        if (cdgp != null && !videoMode) cdgp.notifySoundPlayerStateChange(1);
    }

    /** Plays the current track again from its start. */
    public void restart() {
        String p = path;
        if (p == null) return;
        stopPlayback();
        // The track is reopened from its file, so a stream starts again at frame 0.
        if (loadKaraokeMP3Track(p)) play();
    }

    /** Stops playback and waits for the audio loop to let go of the line. */
    public void stopPlayback() {
        SourcePlayer sp = pluginSource;
        if (sp != null) {
            sp.stop();
            if (cdgp != null) cdgp.exitPluginVisualMode();
            return;
        }
        if (!playing) return;
        stopRequested = true;
        paused = false;
        SourceDataLine l = line;
        // Flushing discards the queued audio, so the stop is heard at once.
        if (l != null) l.flush();
        long until = System.currentTimeMillis() + 2000;
        // Waits up to 2 s, polling every 2 ms, for the loop to finish. On the service thread
        // itself it cannot wait, because that loop is what clears playing.
        while (playing && System.currentTimeMillis() < until && Thread.currentThread() != serviceThread) {
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        // Forced to false even if the loop did not finish in time.
        playing = false;
        JavaCVVideoWindow v = video;
        if (v != null) v.stop();
        // Streams are spent once stopped; a deck's RAM source rewinds instead.
        if (ram != null) {
            reader.clearLoop(false);
            reader.seekFrames(0);
        } else {
            AudioInputStream s = stream;
            stream = null;
            if (s != null) try { s.close(); } catch (IOException ignored) { }
        }
        sinks.vuReset();
        sinks.oscCdgState(false, null);
        // A stop that belongs to a seek is not reported to the CD+G window.
        if (cdgp != null && !seekInProgress && !videoMode) cdgp.notifySoundPlayerStateChange(3);
    }

    /** While true, a stop belongs to a seek and is not shown as the song stopping. */
    public void delegate_seekInProgress(boolean seeking) { seekInProgress = seeking; }

    public void shutdownAndJoin() {
        stopPlayback();
        // Set after the stop. The notify wakes the idle loop from its wait so it can exit.
        shutdown = true;
        synchronized (lock) { lock.notifyAll(); }
        Thread t = serviceThread;
        // A join from the service thread itself would only wait out the full 2 s.
        if (t != null && t != Thread.currentThread()) {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        closeSource();
    }

    /** Waits until the first block of the current play reached the output. */
    public boolean awaitFirstBuffer(long timeoutMs) {
        long until = System.currentTimeMillis() + timeoutMs;
        while (!firstBuffer) {
            // Gives up when playback ends or the timeout passes, and returns whether the first
            // block got out after all.
            if (!playing || System.currentTimeMillis() >= until) return firstBuffer;
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    /* ================================================================ position */

    public float getPlaybackSampleRate() { return format.getSampleRate(); }

    public int getChannels() { return format.getChannels(); }

    /** The heard position in ms; 0 when stopped. */
    public double getCurrentTime() {
        SourcePlayer sp = pluginSource;
        if (sp != null) return sp.getCurrentTimeMs();
        if (!playing) return 0;
        float rate = format.getSampleRate();
        ScratchHead h = scratch;
        // While the scratch head runs, its position is the clock.
        if (h != null && h.isActive()) return h.positionSeconds() * 1000.0;
        long pos = reader != null ? reader.positionFrames() : baseFrames + streamFrames;
        // Queued frames are output frames, and after a tempo change each stands for tempoRatio
        // source frames. Example: at 44100 Hz, read position 441000 with 8192 frames queued at
        // ratio 1.0 gives about 9814 ms.
        double heard = pos - queuedFrames() * tempoRatio();
        return Math.max(0, heard) * 1000.0 / rate;
    }

    /** Frames written to the output that have not been heard yet. */
    private long queuedFrames() {
        PortAudioOutput pa = paOut;
        // PortAudio reports its own latency. There is no Java Sound line in that case.
        if (pa != null) return pa.getPlaybackLatencyFrames();
        SourceDataLine l = line;
        if (l == null) return 0;
        // Frames written minus frames played. dropQueued resets framesWritten, so this starts
        // again from 0.
        return Math.max(0, framesWritten - l.getLongFramePosition());
    }

    private double tempoRatio() {
        // A karaoke tempo of 10 percent gives 1.10. A deck uses its speed ratio directly.
        return deck ? deckTempo : 1.0 + appliedTempoPercent() / 100.0;
    }

    /** The engine sends 1 for "no change" (never 0), so plus or minus one percent counts as none. */
    private int appliedTempoPercent() {
        int t = tempoPercent;
        return Math.abs(t) <= 1 ? 0 : t;
    }

    public long ramPlayheadFrames() {
        ScratchHead h = scratch;
        if (h != null && h.isActive()) return Math.round(h.positionFrames());
        PcmRamSource.Reader r = reader;
        return r != null ? r.positionFrames() : 0;
    }

    public double ramPlayheadSeconds() {
        return ramPlayheadFrames() / (double) format.getSampleRate();
    }

    /** Frame-exact seek on a RAM-backed track; false for a streamed one. */
    public boolean seekToSeconds(double seconds) {
        if (ram == null) return false;
        // Example: 2.5 s at 44100 Hz is frame 110250.
        return seekToFrames(Math.round(seconds * format.getSampleRate()));
    }

    public boolean seekToFrames(long frame) {
        PcmRamSource.Reader r = reader;
        if (r == null) return false;
        ScratchHead h = scratch;
        // A seek ends any scratch and loop and drops queued audio, so the new position is heard
        // next.
        if (h != null) { h.cancel(); scratch = null; }
        r.clearLoop(false);
        r.seekFrames(frame);
        dropQueued();
        return true;
    }

    /** Moves a streamed track to a whole second; a RAM-backed one seeks exactly. */
    public void skipToSeconds(int seconds) {
        SourcePlayer sp = pluginSource;
        if (sp != null) { sp.seekTo(seconds * 1000.0); return; }
        if (ram != null) { seekToSeconds(seconds); return; }
        // The lock keeps the audio loop from reading while the stream is swapped or skipped.
        synchronized (streamLock) {
            AudioInputStream s = stream;
            if (s == null) return;
            // Target in frames: 30 s at 44100 Hz is frame 1323000.
            long target = (long) seconds * (long) format.getSampleRate();
            long now = baseFrames + streamFrames;
            try {
                if (target < now) {
                    // A stream only reads forward: reopen it and skip from the start.
                    AudioInputStream fresh = openPcm(new File(path));
                    stream = fresh;
                    // The new stream is published before the old one is closed.
                    s.close();
                    s = fresh;
                    now = 0;
                }
                long skip = (target - now) * format.getFrameSize();
                // The skip reads and discards up to 64 KiB at a time.
                byte[] sink = new byte[65536];
                while (skip > 0) {
                    int n = s.read(sink, 0, (int) Math.min(sink.length, skip));
                    if (n <= 0) break;
                    skip -= n;
                }
                // If the stream ends early, the position is where it ended: stopping 1000 frames
                // short of 441000 gives 440000.
                baseFrames = target - skip / format.getFrameSize();
                streamFrames = 0;
            } catch (Exception e) {
                System.err.println("[JavaSoundPlayer] skip failed: " + e);
            }
        }
        dropQueued();
        JavaCVVideoWindow v = video;
        // The video seeks by fraction of the length: 30 s of 240 gives 0.125.
        if (v != null && songLengthSeconds > 0) v.seekTo(seconds / (float) songLengthSeconds);
        if (cdgp != null && !videoMode && !seekInProgress) cdgp.notifySoundPlayerStateChange(5);
    }

    /** Drops audio queued ahead of the new position, so it is heard at once. */
    private void dropQueued() {
        SourceDataLine l = line;
        if (l != null) {
            l.flush();
            // Matching framesWritten to the line position makes queuedFrames 0 again.
            framesWritten = l.getLongFramePosition();
        }
        SoundTouchProcessor st = pitchTempoProc;
        // SoundTouch's backlog from the old position is discarded too.
        if (st != null) st.clear();
    }

    /* ================================================================ scratch, ramps, quantize, loops */

    public boolean canScratch() {
        PcmRamSource r = ram;
        // Scratching needs a deck holding a frame-addressable track in RAM.
        return deck && r != null && r.isFrameAddressable();
    }

    public boolean isScratching() {
        ScratchHead h = scratch;
        return h != null && h.isActive();
    }

    public boolean isScratchHeld() {
        ScratchHead h = scratch;
        return h != null && h.isHeld();
    }

    public double scratchSpeed() {
        ScratchHead h = scratch;
        return h != null && h.isActive() ? h.speed() : 0.0;
    }

    /** Puts the hand on the platter, starting at {@code startSpeed}; a loop is dropped. */
    public boolean beginScratch(double startSpeed) {
        if (!canScratch()) return false;
        ScratchHead h = scratch;
        // A new grab on a running head restarts the hand at the head's own position.
        if (h != null && h.isActive()) {
            h.begin(h.positionFrames(), startSpeed, true);
            return true;
        }
        // The hand lands where the listener is, not where the reader has run ahead to.
        long at = playing ? Math.round(getCurrentTime() * format.getSampleRate() / 1000.0) : ramPlayheadFrames();
        reader.clearLoop(false);
        h = new ScratchHead(ram);
        h.begin(at, startSpeed, true);
        scratch = h;
        // Audio queued before the grab is dropped, so the hand is heard at once.
        dropQueued();
        // A paused deck runs under the hand; land() parks it again.
        if (paused) resumePlay();
        return true;
    }

    public void scratchHand(double frames, double velocityRatio) {
        ScratchHead h = scratch;
        if (h != null) h.setHand(frames, velocityRatio);
    }

    /** Lets go: the platter runs on to the deck speed, or stops when the deck was parked. */
    public void releaseScratch(double velocityRatio, boolean wasParked) {
        ScratchHead h = scratch;
        if (h != null) h.release(velocityRatio, deckTempo, wasParked);
    }

    public void cancelScratch() {
        ScratchHead h = scratch;
        if (h == null) return;
        // The reader continues from where the head is now, not from where the scratch began.
        long at = Math.round(h.positionFrames());
        h.cancel();
        scratch = null;
        PcmRamSource.Reader r = reader;
        if (r != null) r.seekFrames(at);
    }

    /**
     * Brake, spin-back, tape stop or soft start: the speed runs from {@code from} (NaN = the
     * current speed) to {@code to} along the head's sigmoid curve; {@code decayToStop} parks the
     * deck at the end.
     */
    public boolean rampSpeed(double from, double to, double factor, boolean decayToStop) {
        if (!canScratch()) return false;
        boolean running = playing && !paused;
        // A stopped deck cannot be brought to a stop, so this returns false.
        if (!running && decayToStop) return false;
        ScratchHead h = scratch;
        if (h == null || !h.isActive()) {
            h = new ScratchHead(ram);
            // A new head starts at the deck speed when running, or at 0 when starting from rest.
            h.begin(ramPlayheadFrames(), running ? deckTempo : 0.0, false);
            scratch = h;
        }
        h.rampTo(from, to, factor, decayToStop);
        if (!running) {
            // Playback is started or resumed so the ramp is heard.
            if (playing) resumePlay();
            else play();
        }
        return true;
    }

    /** Runs {@code action} on the audio thread when the read head reaches {@code frame}. */
    public boolean scheduleAtFrame(long frame, Runnable action) {
        if (ram == null || action == null) return false;
        // The action is cleared before the frame changes and set again after, so a new action is
        // never read with the old frame.
        scheduledAction = null;
        scheduledFrame = frame;
        scheduledAction = action;
        return true;
    }

    public void cancelQuantize() {
        scheduledAction = null;
        // -1 with no action means nothing is due.
        scheduledFrame = -1;
    }

    public boolean setLoop(long inFrames, long outFrames, boolean slip) {
        PcmRamSource.Reader r = reader;
        return r != null && r.setLoop(inFrames, outFrames, slip);
    }

    public void clearLoop(boolean slip) {
        PcmRamSource.Reader r = reader;
        if (r != null) r.clearLoop(slip);
    }

    public boolean isLooping() {
        PcmRamSource.Reader r = reader;
        return r != null && r.isLoopActive();
    }

    public long loopInFrames() {
        PcmRamSource.Reader r = reader;
        return r != null ? r.loopInFrames() : -1;
    }

    public long loopOutFrames() {
        PcmRamSource.Reader r = reader;
        return r != null ? r.loopOutFrames() : -1;
    }

    public PeakPyramid peakPyramid() {
        PcmRamSource r = ram;
        return r != null ? r.pyramid() : null;
    }

    /* ================================================================ DSP settings */

    public void setVolume(int v) { volume = Math.max(0, Math.min(100, v)); }

    /** -100 (left) .. 100 (right). */
    public void setBalance(int b) { balance = Math.max(-100, Math.min(100, b)); }

    public void setCrossfadeGain(float g) { crossfadeGain = Math.max(0f, Math.min(1f, g)); }

    public void setPitchSemiTones(float semitones) {
        pitchSemitones = semitones;
        SourcePlayer sp = pluginSource;
        if (sp != null) sp.setTranspose(Math.round(semitones));
        rebuildPitchTempo();
    }

    public float getPitchSemitones() { return pitchSemitones; }

    public void setTempoChange(int percent) {
        tempoPercent = percent;
        SourcePlayer sp = pluginSource;
        if (sp != null) sp.setTempoRatio(1.0 + appliedTempoPercent() / 100.0);
        rebuildPitchTempo();
    }

    public int getTempoPercent() { return tempoPercent; }

    /** Deck speed; without key lock the pitch follows the speed, as on a turntable. */
    public void setDeckTempo(double ratio, boolean keyLock) {
        deckTempo = ratio > 0 ? ratio : 1.0;
        this.keyLock = keyLock;
        rebuildPitchTempo();
    }

    /** Creates, retunes or drops the SoundTouch stage for the current pitch and tempo. */
    private synchronized void rebuildPitchTempo() {
        double ratio = tempoRatio();
        // Without key lock a deck's pitch follows its speed: ratio 2.0 gives +12 semitones, and
        // 1.06 gives about +1.
        double semis = deck ? (keyLock ? 0.0 : 12.0 * Math.log(deckTempo) / Math.log(2.0)) : pitchSemitones;
        SoundTouchProcessor st = pitchTempoProc;
        // At neutral settings an existing stage is retuned to neutral rather than released.
        if (Math.abs(semis) < 1e-6 && ratio == 1.0) {
            if (st != null) st.setTempoRatio(1.0);
            if (st != null) st.setPitchSemitones(0);
            return;
        }
        try {
            if (st == null) {
                st = new SoundTouchProcessor((int) format.getSampleRate(), format.getChannels());
                pitchTempoProc = st;
            }
            st.setPitchSemitones(semis);
            st.setTempoRatio(ratio);
        } catch (Throwable t) {
            System.err.println("[JavaSoundPlayer] no pitch/tempo (SoundTouch unavailable): " + t);
        }
    }

    public void setEQProcessor(EQProcessor eq) { this.eq = eq; }

    public void setInsert(PcmInsert insert) { this.insert = insert; }

    public void setPostFaderSend(PcmInsert send) { this.postFaderSend = send; }

    public PcmInsert getPostFaderSend() { return postFaderSend; }

    public void setBusSlot(int slot) { busSlot = slot; }

    public void setDeckGain(float g) {
        deckGainTarget = Math.max(0f, g);
        // From now on every block goes through the deck gain ramp.
        deckGainClaimed = true;
    }

    public void setDeckBalance(float b) { deckBalance = Math.max(-1f, Math.min(1f, b)); }

    public float getDeckBalance() { return deckBalance; }

    /** Level of the last block played, dBFS. */
    public float currentLevelDbfs() { return playing && !paused ? levelDbfs : -96f; }

    /**
     * The deck gain, ramped frame by frame toward its target so a change never clicks. A player
     * no deck has set a gain on is left untouched.
     */
    public void applyDeckGainRamp(byte[] pcm, int length) {
        if (!deckGainClaimed) return;
        int ch = Math.max(1, format.getChannels());
        float target = deckGainTarget;
        float g = deckGainNow;
        // One step per frame, so moving from 0 to 1 takes 512 frames, about 12 ms at 44.1 kHz.
        float step = 1f / GAIN_RAMP_FRAMES;
        // Balance only cuts the far side: +0.5 leaves the right at full and the left at half.
        float balL = deckBalance > 0 ? 1f - deckBalance : 1f;
        float balR = deckBalance < 0 ? 1f + deckBalance : 1f;
        // Stereo 16-bit frames are 4 bytes, so 4096 bytes are 1024 frames.
        int frames = length / (2 * ch);
        for (int f = 0; f < frames; f++) {
            if (g < target) g = Math.min(target, g + step);
            else if (g > target) g = Math.max(target, g - step);
            for (int c = 0; c < ch; c++) {
                // Balance applies only to stereo. Other channel counts get the gain alone.
                float gc = g * (ch == 2 ? (c == 0 ? balL : balR) : 1f);
                // Samples at unity gain are left as they are.
                if (gc == 1f) continue;
                int i = (f * ch + c) * 2;
                short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                int v = Math.round(s * gc);
                // Clamped to 16 bits, so loud samples saturate instead of wrapping round.
                v = Math.max(-32768, Math.min(32767, v));
                pcm[i] = (byte) (v & 0xff);
                pcm[i + 1] = (byte) ((v >> 8) & 0xff);
            }
        }
        deckGainNow = g;
    }

    /* ================================================================ source kinds */

    public boolean isVideoMode() { return videoMode; }

    public boolean isPluginSourceMode() { return pluginSource != null; }

    public boolean isPluginSourceForHarness() { return isPluginSourceMode(); }

    public String currentSongPath() { return path; }

    public String currentPathForHarness() { return path; }

    /* ================================================================ filler */

    public void setFillerVolume(int v) {
        // Filler goes to Main.fillerPlayer. Nothing happens when there is none.
        if (Main.fillerPlayer != null) Main.fillerPlayer.setVolume(v);
    }

    public void playFillerMusicExternal() {
        if (Main.fillerPlayer != null) Main.fillerPlayer.play();
    }

    public void pauseFillerMusicExternal() {
        if (Main.fillerPlayer != null) Main.fillerPlayer.stop();
    }

    /* ================================================================ length probes */

    /** Length of an audio file in seconds, -1 when it cannot be read. */
    public int getSongLength(String file) {
        File f = new File(file);
        try {
            AudioFileFormat aff = AudioSystem.getAudioFileFormat(f);
            // A frame length of 0 or less means unknown, so FFmpeg is asked instead.
            if (aff.getFrameLength() > 0)
                return Math.round(aff.getFrameLength() / aff.getFormat().getFrameRate());
        } catch (Exception notJavaSound) {
            // MP3, OGG and video go through FFmpeg below.
        }
        FFmpegAudioSource.Stream s = FFmpegAudioSource.openStream(f);
        if (s == null) return -1;
        try { return (int) Math.round(s.lengthSeconds()); } finally { s.close(); }
    }

    /** Length in seconds of audio unpacked into memory, -1 when it cannot be read. */
    public int getSongLengthByteBuffer(ByteBuffer audio) {
        if (audio == null) return -1;
        // A duplicate has its own position, so reading it from the start leaves the caller's
        // position untouched.
        ByteBuffer b = audio.duplicate();
        b.rewind();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(new ByteArrayInputStream(bytes))) {
            g.start();
            long us = g.getLengthInTime();
            g.stop();
            // The length is in microseconds: 185400000 gives 185 s.
            return us > 0 ? (int) Math.round(us / 1_000_000.0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /* ================================================================ the audio loop */

    private void ensureService() {
        // Only the first play on this player starts the thread. It is a daemon, so it never keeps
        // the JVM alive.
        if (serviceStarted.compareAndSet(false, true)) {
            Thread t = new Thread(this::serviceLoop, deck ? "JavaSoundPlayer-deck" : "JavaSoundPlayer");
            t.setDaemon(true);
            t.start();
        }
    }

    /** The service loop, when a thread was started on this player. */
    @Override
    public void run() {
        // Does nothing if the service loop already runs on another thread.
        if (serviceStarted.compareAndSet(false, true)) serviceLoop();
    }

    private void serviceLoop() {
        serviceThread = Thread.currentThread();
        while (!shutdown) {
            synchronized (lock) {
                while (!startRequested && !shutdown) {
                    // An interrupt ends the service loop for good. serviceStarted stays true, so a
                    // later play does not start it again.
                    try { lock.wait(); } catch (InterruptedException e) { return; }
                }
                // Cleared under the lock, so one request runs one playLoop.
                startRequested = false;
            }
            if (shutdown) break;
            playLoop();
        }
    }

    private void playLoop() {
        Object prio = AudioThreadPriority.elevate();
        // Read once, so this play keeps one frame size throughout.
        AudioFormat fmt = format;
        int frameSize = fmt.getFrameSize();
        byte[] buf = new byte[BLOCK_FRAMES * frameSize];
        boolean eof = false;
        try {
            SourceDataLine l;
            try {
                l = openLine(fmt);
            } catch (Exception noOutput) {
                // Not the track's end: nothing can be heard, so the player just stops.
                System.err.println("[JavaSoundPlayer] no audio output: " + noOutput);
                stopRequested = true;
                playing = false;
                return;
            }
            while (!stopRequested) {
                if (paused) {
                    // While paused, the loop polls every 5 ms and reads nothing, so the position
                    // holds.
                    Thread.sleep(5);
                    continue;
                }
                // Runs before the read, so the action happens on the frame where the previous
                // block stopped.
                runDueAction();
                boolean scratching = isScratching();
                int n = readBlock(buf);
                if (n < 0) { eof = true; break; }
                if (n == 0) continue;
                byte[] out = buf;
                SoundTouchProcessor st = pitchTempoProc;
                // A scratch bypasses SoundTouch, because the head sets the speed itself.
                if (!scratching && st != null && !st.isPassthrough()) {
                    out = st.process(buf, 0, n);
                    n = out.length;
                    // SoundTouch may hold audio back while it fills, and nothing is written then.
                    if (n == 0) continue;
                }
                emit(out, n, l);
            }
            if (eof) {
                SoundTouchProcessor st = pitchTempoProc;
                if (st != null && !st.isPassthrough()) {
                    // Audio still held in SoundTouch is written and the line drains, so the end is
                    // heard before it is reported.
                    byte[] tail = st.flush();
                    if (tail.length > 0) emit(tail, tail.length, l);
                }
                if (l != null) l.drain();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            System.err.println("[JavaSoundPlayer] playback error: " + t);
            // A playback error ends the track like its end, unless a stop was asked for.
            eof = !stopRequested;
        } finally {
            SourceDataLine l = line;
            line = null;
            // The output is always closed here, however the loop ended.
            if (l != null) { l.stop(); l.close(); }
            PortAudioOutput pa = paOut;
            paOut = null;
            if (pa != null) pa.close();
            AudioThreadPriority.revert(prio);
        }
        // Before endOfTrack: a next song it starts (the karaoke EOF does) stays playing.
        playing = false;
        if (eof && !stopRequested) {
            playing = false;
            paused = false;
            // A RAM-backed track is still there: the next play starts it from the top.
            PcmRamSource.Reader r = reader;
            if (r != null) {
                r.clearLoop(false);
                r.seekFrames(0);
            }
            endOfTrack();
        }
    }

    /** The output: a deck's bus slot, the karaoke mains device chosen for PortAudio, else Java Sound. */
    private SourceDataLine openLine(AudioFormat fmt) throws Exception {
        // With a slot and a running ASIO bus no line is opened. The null return makes emit write
        // to the bus.
        if (busSlot >= 0 && MainsAsioBus.get().isRunning()) return null;
        // Only a karaoke player uses the PortAudio mains device. If it fails to open, Java Sound
        // is used instead.
        if (!deck && "PortAudio".equals(OutputConfigPane.AUDIO_SYSTEM) && OutputConfigPane.MAINS_DEVICE_IDX >= 0) {
            PortAudioOutput pa = new PortAudioOutput();
            if (pa.open(OutputConfigPane.MAINS_DEVICE_IDX, fmt.getSampleRate(), fmt.getChannels())) {
                paOut = pa;
                return null;
            }
            pa.close();
        }
        SourceDataLine l = AudioSystem.getSourceDataLine(fmt);
        // About 0.19 s of buffer at 44.1 kHz.
        l.open(fmt, BLOCK_FRAMES * 8 * fmt.getFrameSize());
        l.start();
        // A new line counts from 0, so framesWritten does too.
        framesWritten = 0;
        line = l;
        return l;
    }

    /** One block from the scratch head or the source; -1 at the end of the track. */
    private int readBlock(byte[] buf) throws IOException {
        ScratchHead h = scratch;
        if (h != null && h.isActive()) {
            int n = h.read(buf, buf.length);
            // A landed head hands playback back to the reader in the same call.
            if (h.hasLanded()) land(h);
            return n;
        }
        PcmRamSource.Reader r = reader;
        if (r != null) {
            int want = buf.length;
            long due = scheduledFrame;
            if (scheduledAction != null && due > r.positionFrames()) {
                // Stop the block on the scheduled frame, so the action lands exactly there.
                long gap = (due - r.positionFrames()) * format.getFrameSize();
                want = (int) Math.min(want, gap);
            }
            return r.read(buf, 0, want);
        }
        synchronized (streamLock) {
            AudioInputStream s = stream;
            // With no stream, for example after a stop closed it, the read reports the end of the
            // track.
            if (s == null) return -1;
            // The request is rounded down to whole frames.
            int n = s.read(buf, 0, buf.length - buf.length % format.getFrameSize());
            if (n > 0) streamFrames += n / format.getFrameSize();
            return n;
        }
    }

    /** The scratch head settled: playback carries on from where it landed, or parks there. */
    private void land(ScratchHead h) {
        long at = h.landingFrame();
        boolean park = h.decaysToStop();
        h.cancel();
        scratch = null;
        PcmRamSource.Reader r = reader;
        if (r != null) r.seekFrames(at);
        // A decay to stop parks the deck paused at the landing frame, with its line stopped.
        if (park) {
            paused = true;
            SourceDataLine l = line;
            if (l != null) l.stop();
        }
    }

    private void runDueAction() {
        Runnable a = scheduledAction;
        PcmRamSource.Reader r = reader;
        if (a == null || r == null || r.positionFrames() < scheduledFrame) return;
        // Cleared before running, so the action fires once even if it throws.
        scheduledAction = null;
        scheduledFrame = -1;
        // Errors are logged so the audio thread keeps running.
        try { a.run(); } catch (Throwable t) { System.err.println("[JavaSoundPlayer] scheduled action: " + t); }
    }

    /** Insert, EQ, gain, send, meters and taps, then out to the line or the bus. */
    private void emit(byte[] out, int n, SourceDataLine l) {
        // The order matters: insert, EQ, gain, then deck gain, so the post-fader send and the
        // meters see the level after the fader.
        PcmInsert ins = insert;
        if (ins != null && !ins.isBypassed()) out = ins.process(out, 0, n);
        EQProcessor e = eq;
        if (e != null) out = e.process(out, 0, n);
        applyGain(out, n);
        applyDeckGainRamp(out, n);
        PcmInsert send = postFaderSend;
        if (send != null && !send.isBypassed()) out = send.process(out, 0, n);
        measure(out, n);
        sinks.spectrumPcm(out, n);
        sinks.pluginAudio(out, 0, n, format);
        sinks.cueAudio(out, n);
        int slot = busSlot;
        PortAudioOutput pa = paOut;
        if (pa != null) {
            pa.write(out, 0, n);
        } else if (l == null && slot >= 0) {
            MainsAsioBus.get().writeStrip(slot, out, 0, n);
        } else if (l != null) {
            int done = 0;
            // The write stops on a stop request instead of waiting to place the whole block.
            while (done < n && !stopRequested) {
                int w = l.write(out, done, n - done);
                if (w <= 0) break;
                done += w;
            }
            // Only frames actually written count toward queuedFrames.
            framesWritten += done / format.getFrameSize();
        }
        firstBuffer = true;
    }

    /** Volume, balance and the crossfade gains of a karaoke player. */
    private void applyGain(byte[] pcm, int n) {
        float g = (volume / 100f) * crossfadeGain;
        if (crossfade != null) g *= crossfade.karaokeGain();
        int ch = format.getChannels();
        // Balance 50 gives the left half gain and leaves the right at full.
        float gl = g * (balance > 0 ? 1f - balance / 100f : 1f);
        float gr = g * (balance < 0 ? 1f + balance / 100f : 1f);
        // Unity on both sides skips the loop.
        if (gl == 1f && gr == 1f) return;
        for (int i = 0; i + 1 < n; i += 2) {
            // Samples interleave L, R: sample index i/2, and odd samples are right in stereo.
            float gc = (ch == 2 && ((i / 2) & 1) == 1) ? gr : gl;
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            int v = Math.round(s * gc);
            pcm[i] = (byte) (v & 0xff);
            pcm[i + 1] = (byte) ((v >> 8) & 0xff);
        }
    }

    /** VU levels per channel, and the moment a karaoke song's audio starts. */
    private void measure(byte[] pcm, int n) {
        int ch = format.getChannels();
        int peakL = 0, peakR = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            int v = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            if (ch == 2 && ((i / 2) & 1) == 1) { if (v > peakR) peakR = v; }
            else if (v > peakL) peakL = v;
        }
        // Mono: both meters show the one channel.
        if (ch != 2) peakR = peakL;
        float dbL = toDb(peakL), dbR = toDb(peakR);
        levelDbfs = Math.max(dbL, dbR);
        sinks.vuLevels(dbL, dbR);
        // Called on every block above the threshold, not only the first.
        if (crossfade != null && Math.max(peakL, peakR) >= AUDIO_START_PEAK) {
            crossfade.audioStarted((int) getCurrentTime());
        }
    }

    private static float toDb(int peak) {
        // Full scale 32768 is 0 dB and 16384 about -6 dB. Silence is -96 dB.
        return peak <= 0 ? -96f : (float) (20.0 * Math.log10(peak / 32768.0));
    }

    /** The track played out: tell the CD+G window, the engine and the sinks. */
    private void endOfTrack() {
        sinks.vuReset();
        sinks.oscCdgState(false, null);
        JavaCVVideoWindow v = video;
        if (v != null) v.stop();
        if (cdgp != null) {
            if (videoMode) cdgp.exitVideoMode();
            else if (pluginSource != null) cdgp.exitPluginVisualMode();
            else cdgp.notifySoundPlayerStateChange(4);
        }
        sinks.trackEnded();
        // The engine is told last, after the CD+G window and the sinks.
        if (engine != null) engine.notifySoundPlayerStateChange(4);
    }
}

package DrabeRel.Filler;

import DrabeRel.Audio.AsioOutput;
import DrabeRel.Audio.AudioThreadPriority;
import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.BuildInfo;
import DrabeRel.Config.OutputConfigPane;
import DrabeRel.Main;
import DrabeRel.Plugin.AudioTapRegistry;
import DrabeRel.Plugin.PluginLoader;

import FensaLix.CrossfadeLogger;
import FensaLix.EQProcessor;
import FensaLix.Seekable;
import FensaLix.SmartCrossfade;

import com.cyvatix.plugin.SongInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * FillerPlayer — independent filler audio player.
 *
 * <p>Has its own audio thread, its own output (SourceDataLine or ASIO bus filler pair),
 * and its own volume control.</p>
 *
 * <p>Playback order comes from {@link FillerPlaylistEngine}, with the filler
 * database as a fallback.</p>
 *
 * <p>Implements {@link SmartCrossfade.FadeListener} so {@link SmartCrossfade} can
 * call onFadeUp/onFadeDown directly.</p>
 */
public class FillerPlayer implements SmartCrossfade.FadeListener, Seekable {

    private static final Logger LOG = Logger.getLogger(FillerPlayer.class.getName());

    // ── Fields ─────────────────────────────────────────────────────────────────

    /** The playlist engine that drives playback order. */
    private final FillerPlaylistEngine playlistEngine;

    /** Database fallback — only used when playlistEngine is empty. */
    private FillerSQLDatabase fillerDb;
    private int dbPlayIndex = 0;

    /** Target volume 0–100 as set by user. */
    private volatile int targetVolume = 80;

    /** Current applied volume — fades toward target. */
    private volatile int currentVolume = 80;

    private volatile boolean enabled     = false;
    private volatile boolean playing     = false;
    private volatile boolean fadingOut   = false; // true while a fade-down is running
    private volatile boolean paused      = false;
    private volatile boolean crossfadeEnabled = true;  // false = instant play
    private volatile int     fadeMs      = 2000;

    // ── Audio ──────────────────────────────────────────────────────────────────
    private volatile Thread           playThread;
    private volatile boolean          stopPlayThread = false;
    /** Routes filler audio through the ASIO bus when true. */
    private volatile boolean              fillerUsesBus  = false;
    /** Output line — null while routing to the ASIO bus. */
    private volatile SourceDataLine   line;
    private AudioInputStream           currentStream;
    private final Object               playLock       = new Object();
    private volatile javazoom.jl.player.Player jlPlayer;

    // ── Fade scheduler (simple volume ramp) ───────────────────────────────────
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FillerFade");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> activeFade;

    // ── Construction ───────────────────────────────────────────────────────────

    public FillerPlayer(FillerPlaylistEngine pe) {
        this.playlistEngine = pe;

    }

    public FillerPlayer(FillerPlaylistEngine pe, FillerSQLDatabase db) {
        this.playlistEngine = pe;
        this.fillerDb = db;

    }

    // ── Configuration ──────────────────────────────────────────────────────────

    public void setCrossfadeEnabled(boolean e) { crossfadeEnabled = e; }

    /**
     * Fades are at least 100 ms long, which is 5 fade steps.
     */
    public void setFadeMs(int ms) { fadeMs = Math.max(100, ms); }

    public int getFadeMs() { return fadeMs; }

    public void setEnabled(boolean e) { enabled = e; }

    public boolean isEnabled() { return enabled; }

    public boolean isPlaying() { return playing; }

    public boolean isPaused() { return paused; }

    /**
     * Set volume 0–100. Not applied while fading out or while the crossfade
     * machine has the filler muted.
     */
    public void setVolume(int vol) {
        this.targetVolume = clamp(vol, 0, 100);
        // Check both fadingOut (our own scheduler state) AND crossfade machine state.
        boolean crossfadeMuted = isCrossfadeMuted();
        // The new target is stored even when it is suppressed, so the next fade-up or line open
        // climbs to it.
        if (!fadingOut && !crossfadeMuted) {
            applyVolume(targetVolume);
        } else {
            CrossfadeLogger.log("FillerPlayer.setVolume(" + vol + ") suppressed: fadingOut=" + fadingOut + " crossfadeMuted=" + crossfadeMuted);
        }
    }
    // ── Track metadata ──────────────────────────────────────────────────────────
    /** Current decoded entry — set on decode thread start, cleared on stop. */
    private volatile FillerEntry currentEntry = null;

    /** Path of the current file-type track, or null for URL streams / nothing playing. */
    public String getCurrentPath() {
        FillerEntry e = currentEntry;
        return (e != null && e.type == FillerEntry.Type.FILE) ? e.path : null;
    }

    /**
     * Seek to targetSeconds by stopping the current track and restarting
     * the file decode at the new position.
     */
    @Override
    public void seekTo(int targetSeconds) {
        FillerEntry e = currentEntry;
        if (e == null || e.type != FillerEntry.Type.FILE) return;
        // Negative seek targets become 0. Seeks on URL streams or when nothing is playing are
        // ignored.
        final int target = Math.max(0, targetSeconds);
        // Update wall-clock so getElapsedSeconds() reads the new position immediately.
        if (playing) {
            trackStartMs  = System.currentTimeMillis() - (long) target * 1000L;
            totalPausedMs = 0;
            pauseStartMs  = 0;
        }
        // The restart runs off the caller's thread because joining the old decoder can block for
        // up to 500 ms. It locks the player so it cannot interleave with play or stop.
        new Thread(() -> {
            synchronized (FillerPlayer.this) {
                Thread old = playThread;
                stopCurrentTrack();
                if (old != null) {
                    try { old.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                }
                // Open fresh — decode thread re-establishes trackStartMs from target
                openFile(e, target, true); // isSeek=true — skip fade, apply volume directly
            }
        }, "FillerSeek").start();
    }
    /** Filler EQ applied to the decoded PCM before output. */
    private volatile EQProcessor fillerEq = null;
    public void setFillerEQProcessor(EQProcessor eq) { this.fillerEq = eq; }

    public int getVolume() { return targetVolume; }

    // Crossfade linear gain (0.0–1.0) applied on top of playback volume
    private volatile float crossfadeGain = 1.0f;
    /**
     * Gain is clamped to 0–1. It scales samples on top of the volume setting, not instead of it.
     */
    public void setCrossfadeGain(float g) { this.crossfadeGain = Math.max(0f, Math.min(1f, g)); }

public int getCurrentVolume() { return currentVolume; }

    /** Apply volume instantly, bypassing any fade. */
    public void setVolumeInstant(int vol) {
        this.targetVolume = clamp(vol, 0, 100);
        applyVolume(targetVolume);
    }
    /** Set left/right balance on the filler output line. -100 (full left) to +100 (full right). */
    public void setBalance(int v) {
        SourceDataLine l = line;
        if (l == null || !l.isOpen()) return;
        // -100 to 100 maps to -1.0 to 1.0, clamped to the control's range. When BALANCE is
        // missing, PAN is tried. Nothing happens while routed to the bus, since line is null then.
        float f = v / 100.0f;
        try {
            FloatControl bal = (FloatControl) l.getControl(FloatControl.Type.BALANCE);
            bal.setValue(Math.max(bal.getMinimum(), Math.min(bal.getMaximum(), f)));
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
            try {
                FloatControl pan = (FloatControl) l.getControl(FloatControl.Type.PAN);
                pan.setValue(Math.max(pan.getMinimum(), Math.min(pan.getMaximum(), f)));
            } catch (IllegalArgumentException | IllegalStateException ignored2) {
                System.err.println("[WARN] Caught " + ignored2.getMessage());
            }
        }
    }

    // ── Playback control ───────────────────────────────────────────────────────

    /** Start playing the next entry in the playlist engine. */
    public synchronized void play() {
        if (!enabled) {
            CrossfadeLogger.log("play() SKIPPED — not enabled");
            return;
        }
        FillerEntry entry = nextEntry();
        if (entry == null) {
            CrossfadeLogger.log("play() SKIPPED — no entries available");
            updateStatus("No filler tracks");
            return;
        }
        CrossfadeLogger.log("play() → " + entry.displayName + " [" + entry.type + "]"
                + " enabled=" + enabled + " playing=" + playing);
        // The old track is stopped before the new thread is created, so its stopPlayThread=true
        // cannot reach the new thread, which resets the flag on open.
        stopCurrentTrack();
        paused = false;
        if (entry.isUrl()) {
            openStream(entry);
        } else {
            openFile(entry);
        }
    }

    public synchronized void stop() {
        // Clearing the entry first keeps seekTo and getCurrentPath from acting on the track that
        // is being stopped.
        currentEntry = null;  // clear track metadata
        CrossfadeLogger.log("stop() called — playing=" + playing + " paused=" + paused);
        cancelFade();
        stopCurrentTrack();
        playing = false;
        paused  = false;
        trackStartMs  = 0;
        trackDurationS = 0;
        pauseStartMs  = 0;
        totalPausedMs = 0;
        updateStatus("Stopped");
    }

    /** Pause the countdown timer. */
    public synchronized void pauseCountdown() {
        if (!paused && playing) {
            paused = true;
            pauseStartMs = System.currentTimeMillis();
        }
    }

    /** Resume the countdown timer. */
    public synchronized void resumeCountdown() {
        if (paused) {
            // Pause time adds up across several pauses within one track, and each new track start
            // resets it.
            if (pauseStartMs > 0) totalPausedMs += System.currentTimeMillis() - pauseStartMs;
            pauseStartMs = 0;
            paused = false;
        }
    }

    public synchronized void next() {
        // stop clears the entry and timers, then play takes the next entry. If play is skipped,
        // the player stays stopped.
        stop();
        play();
    }

    public synchronized void playEntry(FillerEntry entry) {
        // Unlike play, this skips quietly when disabled and does not consult the playlist.
        if (!enabled) return;
        stopCurrentTrack();
        paused = false;
        if (entry.isUrl()) openStream(entry);
        else openFile(entry);
    }

    // ── Stream type ────────────────────────────────────────────────────────────

    /**
     * Forces URLs through the JLayer path instead of FFmpeg.
     * Enable with {@code -Dqup.filler.jlayerUrls=true}.
     */
    private static final boolean FORCE_JLAYER_URLS =
            Boolean.getBoolean("qup.filler.jlayerUrls");

    private void openStream(FillerEntry entry) {
        if (FORCE_JLAYER_URLS) {
            openUrl(entry);      // JLayer
        } else {
            openUrlFFmpeg(entry); // FFmpegFrameGrabber
        }
    }

    // ── SmartCrossfade.FadeListener ────────────────────────────────────────────

    @Override
    public void onFadeUp(long durationMs) {
        CrossfadeLogger.log("FillerPlayer.onFadeUp(" + durationMs + "ms)"
                + " enabled=" + enabled + " playing=" + playing);
        if (!enabled) return;
        // A fade-up only restores volume. It never starts playback.
        if (!playing) {
            // No track loaded — don't auto-play. User must press play.
            CrossfadeLogger.log("  → not playing, ignoring fade-up (user must press play)");
            return;
        }
        cancelFade();
        fadingOut = false;
        paused    = false;
        CrossfadeLogger.log("  → fadeToVolume(" + targetVolume + ", " + durationMs + "ms)");
        // Fades to the user's target rather than the last applied volume. Completion is reported
        // back to the crossfade machine.
        fadeToVolume(targetVolume, (int) durationMs, () -> {
            if (Main.mpg != null) Main.mpg.smartCrossfade.onFadeUpComplete();
        });
    }

    @Override
    public void onFadeDown(long durationMs) {
        CrossfadeLogger.log("FillerPlayer.onFadeDown(" + durationMs + "ms)"
                + " enabled=" + enabled + " playing=" + playing);
        if (!enabled) return;
        // fadingOut is set before the ramp starts so that a setVolume or a line open during the
        // fade stays silent. The track keeps decoding at volume 0 rather than stopping.
        fadingOut = true;
        cancelFade();
        fadeToVolume(0, (int) durationMs, () -> {
            fadingOut = false;
            CrossfadeLogger.log("  → fade-down complete, playing silently");
            if (Main.mpg != null) Main.mpg.smartCrossfade.onFadeDownComplete();
        });
    }

    // ── Karaoke event hooks ─────────────────────────────────────────────────────

    /** Called when a karaoke song starts playing. Fades the filler down. */
    public void onKaraokeSongStart() { onFadeDown(fadeMs); }

    /** Called when a karaoke song stops. Fades the filler back up. */
    public void onKaraokeSongEnd() { onFadeUp(fadeMs); }

    // ── Countdown helpers ───────────────────────────────────────────────────────

    /** Returns the next entry from the engine, or DB fallback if engine is empty. */
    private FillerEntry nextEntry() {
        FillerEntry e = playlistEngine.nextEntry();
        if (e != null) return e;
        // DB fallback — only if engine is empty
        if (fillerDb == null) return null;
        List<FillerEntry> all = fillerDb.getEntries();
        if (all.isEmpty()) return null;
        // Fallback from the database is round-robin. The modulo keeps the index valid even if the
        // list shrinks between calls.
        FillerEntry next = all.get(dbPlayIndex % all.size());
        dbPlayIndex = (dbPlayIndex + 1) % all.size();
        return next;
    }

    /** Epoch ms when current track started (wall-clock). */
    private volatile long trackStartMs = 0;
    /** Total duration of current track in seconds. */
    private volatile int trackDurationS = 0;
    /** Epoch ms when pause started — 0 if not paused. */
    private volatile long pauseStartMs = 0;
    /** Total ms spent paused this track — subtracted from elapsed. */
    private volatile long totalPausedMs = 0;

    /**
     * Real-time seconds remaining, computed from the wall clock.
     * Accounts for pause time. Returns -1 if unknown.
     */
    public int getTimeRemainingSeconds() {
        // Returns -1 when the duration is unknown or no track has started. A pause in progress is
        // counted from pauseStartMs up to now.
        if (!playing || trackDurationS <= 0 || trackStartMs <= 0) return -1;
        long pausedMs = totalPausedMs;
        if (paused && pauseStartMs > 0) {
            pausedMs += System.currentTimeMillis() - pauseStartMs;
        }
        // For example, a start 200,000 ms ago with 20,000 ms of pauses gives 180 s elapsed, so a
        // 240 s track has 60 s left. Never below 0.
        int elapsed   = (int)((System.currentTimeMillis() - trackStartMs - pausedMs) / 1000);
        return Math.max(0, trackDurationS - elapsed);
    }

    /** Full track duration in seconds — 0 if unknown. */
    public int getTrackDurationSeconds() { return trackDurationS; }

    /** Elapsed seconds (pause-adjusted). */
    public int getElapsedSeconds() {
        if (!playing || trackStartMs <= 0) return 0;
        long pausedMs = totalPausedMs;
        if (paused && pauseStartMs > 0) {
            pausedMs += System.currentTimeMillis() - pauseStartMs;
        }
        return (int)((System.currentTimeMillis() - trackStartMs - pausedMs) / 1000);
    }

    // ── Low-level audio ────────────────────────────────────────────────────────

    private void openFile(FillerEntry entry) {
        openFile(entry, 0, false);
    }

    private void openFile(FillerEntry entry, int startSeconds, boolean isSeek) {
        // Set before the thread starts, so seekTo and getCurrentPath see the new entry at once.
        // openUrl never sets it.
        currentEntry = entry;  // set at thread launch
        stopPlayThread = false;
        // One decode thread per track. The stopPlayThread flag is shared, so any stop request ends
        // whichever thread is current.
        playThread = new Thread(() -> {
            Object audioHandle = AudioThreadPriority.elevate();
            try {
                // JavaSound first; on Unsupported, fall back to FFmpeg decode.
                AudioInputStream raw;
                // JavaSound is tried first. A file JavaSound cannot parse goes through FFmpeg, and
                // if FFmpeg also returns null, the original UnsupportedAudioFileException is
                // rethrown.
                try {
                    raw = AudioSystem.getAudioInputStream(new java.io.File(entry.path));
                } catch (UnsupportedAudioFileException noProvider) {
                    raw = DrabeRel.Media.FFmpegAudioSource.open(new java.io.File(entry.path));
                    if (raw == null) throw noProvider;
                    FensaLix.CrossfadeLogger.log(
                        "filler: FFmpeg local decode for " + entry.path);
                }
                AudioFormat base = raw.getFormat();
                AudioInputStream pcm;
                // Sources not already 16-bit signed little-endian PCM are decoded to it at their
                // own sample rate and channel count. At least one channel is assumed so the frame
                // size is never 0.
                if (base.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                        || base.getSampleSizeInBits() != 16 || base.isBigEndian()) {
                    int ch = Math.max(1, base.getChannels());
                    AudioFormat fmt = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            base.getSampleRate(), 16, ch, ch * 2, base.getSampleRate(), false);
                    pcm = AudioSystem.getAudioInputStream(fmt, raw);
                } else {
                    pcm = raw;
                }

                // Seek — skip bytes directly from the open stream.
                if (startSeconds > 0) {
                    long bytesPerSecond = (long)(pcm.getFormat().getSampleRate()
                        * pcm.getFormat().getFrameSize());
                    long skipBytes = bytesPerSecond * startSeconds;
                    // Read-skip loop — handles variable-size skip() implementations
                    byte[] skipBuf = new byte[8192];
                    long skipped = 0;
                    while (skipped < skipBytes) {
                        int want = (int) Math.min(skipBuf.length, skipBytes - skipped);
                        int got  = pcm.read(skipBuf, 0, want);
                        if (got <= 0) break; // EOF
                        skipped += got;
                    }
                }
                // ── Route to ASIO filler bus when ASIO mains is configured ──────
                boolean useBus = false;
                // The bus is used only when ASIO mains is configured, the bus opens, and a filler
                // pair exists. The bus takes only 44.1 kHz, stereo, 16-bit, signed, little-endian
                // audio. Any other format is converted first, and if conversion fails, playback
                // falls back to a SourceDataLine.
                if (OutputConfigPane.IS_ASIO && AsioOutput.isAvailable()) {
                    if (MainsAsioBus.get().ensureOpen(
                            OutputConfigPane.ASIO_DRIVER_NAME,
                            OutputConfigPane.ASIO_MAINS_PAIR)
                            && MainsAsioBus.get().fillerAvailable()) {
                        AudioFormat bf = pcm.getFormat();
                        if (bf.getSampleRate() == 44100.0f
                                && bf.getChannels() == 2
                                && bf.getSampleSizeInBits() == 16
                                && bf.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
                                && !bf.isBigEndian()) {
                            useBus = true;
                        } else {
                            AudioFormat busFmt = new AudioFormat(44100.0f, 16, 2, true, false);
                            try {
                                pcm = AudioSystem.getAudioInputStream(busFmt, pcm);
                                useBus = true;
                            } catch (IllegalArgumentException ex) {
                                CrossfadeLogger.log("filler: can't convert to bus 44.1k/stereo, using SourceDataLine: "
                                    + ex.getMessage());
                            }
                        }
                    }
                }
                // fillerUsesBus must be set before applyVolume runs below, because applyVolume
                // chooses between bus volume and line gain by this flag.
                fillerUsesBus = useBus;
                SourceDataLine sdl = null;
                if (!useBus) {
                    DataLine.Info info = new DataLine.Info(SourceDataLine.class, pcm.getFormat());
                    sdl = (SourceDataLine) AudioSystem.getLine(info);
                    sdl.open(pcm.getFormat());
                    sdl.start();
                    line = sdl;
                } else {
                    line = null;
                    CrossfadeLogger.log("filler: routing to ASIO bus filler pair");
                }

                // Create a filler-specific EQProcessor bound to this track's format
                // and wire it into both FillerPlayer and the filler EQ tab UI.
                if (Main.fillerEqPanel != null) {
                    FensaLix.EQProcessor feq =
                            new FensaLix.EQProcessor(
                                    (int) pcm.getFormat().getSampleRate(),
                                    pcm.getFormat().getChannels());
                    Main.fillerEqPanel.setEQProcessor(feq); // handles UI + audio wiring
                    // Also set directly on this player
                    setFillerEQProcessor(feq);
                }

                // Wire filler spectrum analyser to its actual sample rate and channel count
                FensaLix.SpectrumPanel _fps_setup = Main.flSpectrumReal;
                if (_fps_setup != null)
                    _fps_setup.setSampleRate(pcm.getFormat().getSampleRate(), pcm.getFormat().getChannels());

                // Sync filler volume bar to current value on every fresh line open
                if (Main.fillerVolumeBar != null) targetVolume = Main.fillerVolumeBar.getValue();
                // Start every line-open at volume=0 — either fade up or snap instantly
                applyVolume(0);
                boolean crossfadeMuted = isCrossfadeMuted();
                // Volume rises only when neither the crossfade machine nor a local fade-down holds
                // the filler down. A seek snaps straight to the target, and a fade that is already
                // running is left to finish instead of being restarted.
                if (!crossfadeMuted && !fadingOut) {
                    if (isSeek) {
                        // Seek: skip the fade, apply targetVolume directly
                        applyVolume(targetVolume);
                    } else if (activeFade == null) {
                        CrossfadeLogger.log("openFile() line open — no active fade, scheduling fade-in to " + targetVolume);
                        if (crossfadeEnabled) {
                            fadeToVolume(targetVolume, fadeMs, null);
                        } else {
                            CrossfadeLogger.log("openFile() crossfade disabled — instant volume=" + targetVolume);
                            applyVolume(targetVolume);
                        }
                    } else {
                        CrossfadeLogger.log("openFile() line open — active fade already running, leaving it");
                    }
                } else {
                    CrossfadeLogger.log("openFile() line open — crossfade has us muted, staying silent");
                    applyVolume(0);
                }

                // The stream is published under playLock so that stopCurrentTrack can close it
                // from another thread, which also unblocks a read in progress.
                synchronized (playLock) { currentStream = pcm; }
                playing        = true;
                paused         = false;
                pauseStartMs   = 0;
                totalPausedMs  = 0;
                // Backdating the start by startSeconds makes the elapsed time after a seek read
                // from the seek point. For example, seeking to 90 s sets the start 90,000 ms in
                // the past.
                trackStartMs   = System.currentTimeMillis() - (long)startSeconds * 1000L;
                // Duration comes from the undecoded stream's frame count and its own sample rate.
                // The converted stream may report an unknown length. For example, 13,230,000
                // frames at 44100 Hz gives 300 s.
                long frames    = raw.getFrameLength();
                float sr       = base.getSampleRate();
                if (frames > 0 && sr > 0) {
                    trackDurationS = (int)(frames / sr);
                } else {
                    // Frame length unknown — estimate duration from the MP3 bitstream header.
                    try {
                        javazoom.jl.decoder.Bitstream bs =
                                new javazoom.jl.decoder.Bitstream(
                                        new java.io.BufferedInputStream(
                                                new java.io.FileInputStream(new java.io.File(entry.path))));
                        javazoom.jl.decoder.Header h = bs.readFrame();
                        if (h != null) {
                            int durMs = (int) h.total_ms((int) Math.min(new java.io.File(entry.path).length(), Integer.MAX_VALUE));
                            trackDurationS = durMs / 1000;
                        }
                        bs.close();
                    } catch (Exception ignored) { trackDurationS = 0; }
                }
                updateStatus("Playing: " + entry.displayName);
                updateTrack(entry.displayName);
                // Update EQ panel with hashed song key so it can look up a saved per-song preset.
                if (Main.fillerEqPanel != null && entry.path != null) {
                    // The key is the lower-cased path's String.hashCode, masked to unsigned and
                    // written as 8 hex digits. A hashCode of -1 gives "ffffffff". Paths that
                    // differ only in case therefore share a preset key.
                    String songHash = String.format("%08x", entry.path.toLowerCase().hashCode() & 0xFFFFFFFFL);
                    javax.swing.SwingUtilities.invokeLater(() -> Main.fillerEqPanel.setCurrentSong(songHash));
                }
                // Load waveform into the filler mini-wave on the AWT thread and
                // register this FillerPlayer as the seek target for it.
                if (Main.flMiniWave != null && entry.path != null) {
                    final String p = entry.path;
                    // The duration is rebuilt from remaining plus elapsed seconds. When the
                    // duration is unknown, remaining is -1, which gives elapsed-1 here; the value
                    // is then treated as 0 below whenever it is not positive.
                    final int dur  = getTimeRemainingSeconds() + getElapsedSeconds();
                    final FillerPlayer self = this;
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        final int len = dur > 0 ? dur : 0;
                        Main.flMiniWave.loadSong(p, len);
                        Main.flMiniWave.registerSeekable(self, len);
                    });
                }
                // Tell the main EQ tab which song is playing.
                final String _feKey = entry.path;
                javax.swing.SwingUtilities.invokeLater(() -> { if (Main.eqPanel != null) Main.eqPanel.setCurrentSong(_feKey); });

                byte[] buf = new byte[4096];
                while (!stopPlayThread) {
                    int n = pcm.read(buf, 0, buf.length);
                    if (n == -1) break;

                    byte[] outBuf = buf;
                    // Apply EQ on whole frames
                    FensaLix.EQProcessor feq = fillerEq;
                    // EQ needs whole frames, so n is rounded down to a multiple of the frame size.
                    // The trailing partial-frame bytes of this read are then dropped rather than
                    // carried over.
                    if (feq != null && !feq.isFlat() && n > 0) {
                        int frameSize = pcm.getFormat().getFrameSize();
                        if (frameSize > 0) n = (n / frameSize) * frameSize;
                        if (n > 0) outBuf = feq.process(buf, 0, n);
                    }

                    // Feed spectrum AFTER EQ and BEFORE crossfade gain.
                    FensaLix.SpectrumPanel fps = Main.flSpectrumReal;
                    if (fps != null) fps.feedPCM(outBuf, n);

                    // Apply crossfade gain if active (linear amplitude multiplier 0.0–1.0).
                    float gain = crossfadeGain;
                    // Gain near 1.0 skips the per-sample loop. The scaling assumes 16-bit
                    // little-endian samples, which both decode paths produce.
                    if (gain < 0.9999f && n > 0) applyGainInPlace(outBuf, n, gain);

                    if (AudioTapRegistry.hasFillerTaps())
                        AudioTapRegistry.fillerAudio(outBuf, 0, n, pcm.getFormat());
                    // useBus and sdl are fixed for the life of this track. When useBus is true,
                    // sdl stays null and is never written.
                    if (useBus) MainsAsioBus.get().writeFiller(outBuf, 0, n);
                    else        sdl.write(outBuf, 0, n);
                }
                if (sdl != null) { sdl.flush(); sdl.close(); }
                raw.close();
                if (Thread.currentThread() != playThread) return; // replaced by a newer track
                line = null;
                // Only a natural end advances to the next track. When a stop was requested, the
                // caller already owns what comes next.
                if (!stopPlayThread) {
                    fireFillerSongEnded();
                    playing = false;
                    PluginLoader.notifyFillerPlaylistLow(playlistEngine.size());

                    // Natural track end — advance to next
                    if (enabled) javax.swing.SwingUtilities.invokeLater(this::play);
                }

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "FillerPlayer file error: " + entry.path, ex);
                if (Thread.currentThread() != playThread) return; // replaced by a newer track
                line = null;
                playing = false;
                updateStatus("Error: " + entry.displayName);
                // After an error, retry only if still enabled and not stopped. The 500 ms pause
                // keeps a run of unreadable files from spinning.
                if (enabled && !stopPlayThread) {
                    try { Thread.sleep(500); } catch (InterruptedException ie) { System.err.println("[WARN] Caught " + ie.getMessage()); }
                    javax.swing.SwingUtilities.invokeLater(this::play);
                }
            } finally {
                AudioThreadPriority.revert(audioHandle);
            }
        }, "FillerFile");
        playThread.setDaemon(true);
        playThread.start();
    }

    private void openUrl(FillerEntry entry) {
        stopPlayThread = false;
        playThread = new Thread(() -> {
            Object audioHandle = AudioThreadPriority.elevate();
            try {
                playing = true;
                updateStatus("Streaming: " + entry.displayName);
                updateTrack(entry.displayName);
                // Tell the main EQ tab which stream is playing.
                final String _feUrlKey = entry.path;
                javax.swing.SwingUtilities.invokeLater(() -> { if (Main.eqPanel != null) Main.eqPanel.setCurrentSong(_feUrlKey); });

                // JLayer path: decoding runs one frame per play(1) call, so stopPlayThread is
                // checked between frames. Volume and EQ are not applied on this path.
                java.io.InputStream is = new java.net.URL(entry.path).openStream();
                jlPlayer = new javazoom.jl.player.Player(is);
                while (!stopPlayThread) {
                    boolean hasMore = jlPlayer.play(1);
                    if (!hasMore) break;
                }
                jlPlayer.close();
                jlPlayer = null;
                if (!stopPlayThread) {
                    fireFillerSongEnded();
                    playing = false;
                    PluginLoader.notifyFillerPlaylistLow(playlistEngine.size());
                    if (enabled) javax.swing.SwingUtilities.invokeLater(this::play);
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "FillerPlayer URL error: " + entry.path, ex);
                jlPlayer = null;
                playing  = false;
                updateStatus("Stream error: " + entry.displayName);
                if (enabled && !stopPlayThread) {
                    // Streams wait 2 s before retrying, longer than files, so a dead URL is not
                    // hammered.
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { System.err.println("[WARN] Caught " + ie.getMessage()); }
                    javax.swing.SwingUtilities.invokeLater(this::play);
                }
            } finally {
                AudioThreadPriority.revert(audioHandle);
            }
        }, "FillerURL");
        playThread.setDaemon(true);
        playThread.start();
    }

    /**
     * Streams an HTTP audio URL through FFmpeg (via JavaCV FFmpegFrameGrabber) into
     * a JavaSound SourceDataLine.
     *
     * A 15-second read timeout means a stream that stalls won't wedge the filler
     * indefinitely; it auto-retries instead.
     */
    private void openUrlFFmpeg(FillerEntry entry) {
        currentEntry = entry;
        stopPlayThread = false;
        playThread = new Thread(() -> {
            Object audioHandle = AudioThreadPriority.elevate();
            FFmpegFrameGrabber grabber = null;
            SourceDataLine sdl = null;
            try {
                updateStatus("Connecting: " + entry.displayName);
                updateTrack(entry.displayName);

                // ── Open FFmpeg HTTP stream ──
                grabber = new FFmpegFrameGrabber(entry.path);
                // Asks FFmpeg to resample to 16-bit, 44.1 kHz stereo. Rates or channel counts it
                // reports as zero or below are replaced with those same defaults.
                grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
                grabber.setSampleRate(44100);
                grabber.setAudioChannels(2);
                // Enable Shoutcast ICY metadata; the StreamTitle is read from the
                // format context in the grab loop below.
                grabber.setOption("icy", "1");
                // Network-resilience options — auto-reconnect on transient
                // dropouts and give up after 15 s without data.
                // Values are microseconds for rw_timeout (FFmpeg spec).
                grabber.setOption("reconnect",                   "1");
                grabber.setOption("reconnect_streamed",          "1");
                // reconnect_delay_max is in seconds; FFmpeg gives up reconnecting once its delay
                // would exceed 5 s.
                grabber.setOption("reconnect_delay_max",         "5");
                // rw_timeout is in microseconds: 15,000,000 means 15 s with no data before
                // grabSamples returns null.
                grabber.setOption("rw_timeout",                  "15000000");
                grabber.setOption("user_agent",                  "DrabeRel/" + BuildInfo.version);
                grabber.start();

                int sampleRate = grabber.getSampleRate();
                int channels   = grabber.getAudioChannels();
                if (sampleRate <= 0) sampleRate = 44100;
                if (channels   <= 0) channels   = 2;

                // ── Open SourceDataLine at stream format ──────────────────────────
                AudioFormat fmt = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        sampleRate, 16, channels, channels * 2, sampleRate, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
                sdl = (SourceDataLine) AudioSystem.getLine(info);
                sdl.open(fmt);
                sdl.start();
                line = sdl;

                // Wire stream EQ — same as openFile()
                if (Main.fillerEqPanel != null) {
                    FensaLix.EQProcessor feq =
                            new FensaLix.EQProcessor(sampleRate, channels);
                    Main.fillerEqPanel.setEQProcessor(feq);
                    setFillerEQProcessor(feq);
                }

                // Wire spectrum analyser
                FensaLix.SpectrumPanel _fps = Main.flSpectrumReal;
                if (_fps != null) _fps.setSampleRate(sampleRate, channels);

                // Sync volume and apply crossfade logic
                if (Main.fillerVolumeBar != null) targetVolume = Main.fillerVolumeBar.getValue();
                applyVolume(0);
                boolean crossfadeMuted = isCrossfadeMuted();
                if (!crossfadeMuted && !fadingOut) {
                    if (activeFade == null) {
                        if (crossfadeEnabled) fadeToVolume(targetVolume, fadeMs, null);
                        else                  applyVolume(targetVolume);
                    }
                } else {
                    CrossfadeLogger.log("openUrlFFmpeg() line open — crossfade has us muted, staying silent");
                    applyVolume(0);
                }

                playing        = true;
                paused         = false;
                pauseStartMs   = 0;
                totalPausedMs  = 0;
                trackStartMs   = System.currentTimeMillis();
                trackDurationS = 0; // streams have no duration
                updateStatus("Streaming: " + entry.displayName);
                // Update EQ tab
                final String _feStreamKey = entry.path;
                javax.swing.SwingUtilities.invokeLater(() -> { if (Main.eqPanel != null) Main.eqPanel.setCurrentSong(_feStreamKey); });

                // ── Grab loop — blocks on next HTTP packet ────────────────────────
                // FFmpegFrameGrabber returns null on stream end or network error;
                // the loop then exits and the retry below takes over.
                // Also polls for ICY StreamTitle metadata every 2 s.
                long lastMetaPollMs = 0L;
                String lastTitle    = null;
                // The frame size comes from the channel count: 2 channels × 2 bytes = 4 bytes per
                // frame.
                final int frameSize = channels * 2;  // 16-bit signed interleaved

                while (!stopPlayThread) {
                    Frame frame = grabber.grabSamples();
                    if (frame == null) break;  // stream ended or timed out

                    // samples[0] in SampleMode.SHORT is an interleaved ShortBuffer
                    if (frame.samples == null || frame.samples.length == 0) continue;
                    java.nio.Buffer rawBuf = frame.samples[0];
                    // Frames without an interleaved ShortBuffer, such as non-audio frames, are
                    // skipped rather than ending the stream.
                    if (!(rawBuf instanceof java.nio.ShortBuffer sb)) continue;

                    int sampleCount = sb.remaining();
                    if (sampleCount <= 0) continue;

                    // Pack shorts → little-endian bytes for SourceDataLine
                    byte[] buf = new byte[sampleCount * 2];
                    for (int i = 0; i < sampleCount; i++) {
                        // Reads use absolute indexing from the buffer's position, so the buffer's
                        // own position is left unchanged.
                        short s = sb.get(sb.position() + i);
                        buf[i * 2]     = (byte)(s & 0xFF);
                        buf[i * 2 + 1] = (byte)((s >> 8) & 0xFF);
                    }

                    // EQ (mirrors openFile)
                    int n = buf.length;
                    byte[] outBuf = buf;
                    FensaLix.EQProcessor feq = fillerEq;
                    if (feq != null && !feq.isFlat() && n > 0) {
                        n = (n / frameSize) * frameSize;
                        if (n > 0) outBuf = feq.process(buf, 0, n);
                    }

                    // Spectrum
                    FensaLix.SpectrumPanel fps = Main.flSpectrumReal;
                    if (fps != null) fps.feedPCM(outBuf, n);

                    // Crossfade gain trim
                    float gain = crossfadeGain;
                    if (gain < 0.9999f && n > 0) applyGainInPlace(outBuf, n, gain);

                    if (AudioTapRegistry.hasFillerTaps())
                        AudioTapRegistry.fillerAudio(outBuf, 0, n, fmt);

                    sdl.write(outBuf, 0, n);

                    // ── ICY StreamTitle poll (every ~2 s) ─────────────────────
                    // Shows "Station — Song Title" in the filler track label.
                    long now = System.currentTimeMillis();
                    // ICY metadata is polled at most every 2 s, and only after a write, so a
                    // stalled stream also stalls title updates. The label changes only when the
                    // title actually changes.
                    if (now - lastMetaPollMs > 2000L) {
                        lastMetaPollMs = now;
                        String title = icyStreamTitle(grabber);
                        if (title != null && !title.isBlank() && !title.equals(lastTitle)) {
                            lastTitle = title;
                            updateTrack(entry.displayName + " — " + title);
                        }
                    }
                }

                sdl.flush();
                sdl.close();
                line = null;

                // A null frame without a stop request counts as a dropout. The stream is reported
                // ended, then replayed after 2 s through play, which takes the next playlist
                // entry.
                if (!stopPlayThread) {
                    fireFillerSongEnded();
                    playing = false;
                    PluginLoader.notifyFillerPlaylistLow(playlistEngine.size());
                    if (enabled) {
                        // Signal dropout in status, wait 2 s, then auto-retry
                        updateStatus("Stream dropped: " + entry.displayName + " — retrying");
                        try { Thread.sleep(2000); } catch (InterruptedException ie) { System.err.println("[WARN] Caught " + ie.getMessage()); }
                        javax.swing.SwingUtilities.invokeLater(this::play);
                    }
                }

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "FillerPlayer FFmpeg URL error: " + entry.path, ex);
                if (sdl != null) { try { sdl.close(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); } }
                line = null;
                playing = false;
                updateStatus("Stream error: " + entry.displayName);
                if (enabled && !stopPlayThread) {
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { System.err.println("[WARN] Caught " + ie.getMessage()); }
                    javax.swing.SwingUtilities.invokeLater(this::play);
                }
            } finally {
                if (grabber != null) {
                    try { grabber.stop(); grabber.release(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                }
                AudioThreadPriority.revert(audioHandle);
            }
        }, "FillerFFmpegURL");
        playThread.setDaemon(true);
        playThread.start();
    }

    /**
     * Reads the current ICY StreamTitle tag from the grabber's FFmpeg format
     * context metadata dictionary. Returns null if there is none or on any error.
     */
    private static String icyStreamTitle(FFmpegFrameGrabber g) {
        try {
            AVFormatContext ctx = g.getFormatContext();
            if (ctx == null || ctx.isNull()) return null;
            AVDictionaryEntry e = avutil.av_dict_get(ctx.metadata(), "StreamTitle", null, 0);
            if (e == null || e.isNull()) return null;
            BytePointer v = e.value();
            return (v == null || v.isNull()) ? null : v.getString(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    private void stopCurrentTrack() {
        stopPlayThread = true;
        // Bus output is flushed before the flag is cleared. Clearing the flag first would make
        // later applyVolume calls write line gain instead.
        if (fillerUsesBus) {
            try { MainsAsioBus.get().flush(1); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            fillerUsesBus = false;
        }
        javazoom.jl.player.Player jp = jlPlayer;
        if (jp != null) {
            try { jp.close(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            jlPlayer = null;
        }
        // Closing the line and stream from this thread unblocks a decode thread stuck in write or
        // read, and the flag then ends its loop.
        SourceDataLine l = line;
        if (l != null && l.isOpen()) {
            l.stop();
            l.flush();
            l.close();
        }
        line = null;
        synchronized (playLock) {
            if (currentStream != null) {
                try { currentStream.close(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                currentStream = null;
            }
        }
        // The thread is interrupted but not joined. seekTo joins the old thread itself before
        // opening a new one.
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
    }

    // ── Volume ─────────────────────────────────────────────────────────────────

    /** True if the crossfade state machine is actively muting this player. */
    private boolean isCrossfadeMuted() {
        // No crossfade active (MANUAL mode or machine not yet wired) — never muted.
        SmartCrossfade sc = (Main.mpg != null ? Main.mpg.smartCrossfade : null);
        // With no crossfade machine, or in MANUAL mode, the filler is never held muted. Otherwise
        // only the FILLER_DOWN and FADING_DOWN states count as muted.
        if (sc == null) return false;
        if (sc.getMode() == SmartCrossfade.CrossfadeMode.MANUAL) return false;
        String st = sc.getStateLabel();
        return "FILLER_DOWN".equals(st) || "FADING_DOWN".equals(st);
    }

    /**
     * Filler volume application: ASIO bus filler volume when routed to the bus,
     * otherwise the output line's MASTER_GAIN.
     */
    private void applyVolume(int vol) {
        currentVolume = clamp(vol, 0, 100);
        // When routed to the bus, volume goes to the bus as a 0–1 fraction. For example, 80
        // becomes 0.8, and line gain is not touched.
        if (fillerUsesBus) {
            MainsAsioBus.get().setFillerVolume(currentVolume / 100f);
            return;
        }
        SourceDataLine l = line;
        if (l != null && l.isOpen()) applyVolumeToLine(l, currentVolume);
    }

    private void applyVolumeToLine(SourceDataLine sdl, int vol) {
        if (sdl == null || !sdl.isOpen()) return;
        // Lines without MASTER_GAIN get no volume change at all. Volume is only written through
        // this control, never by scaling samples here.
        if (!sdl.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
        FloatControl gain = (FloatControl) sdl.getControl(FloatControl.Type.MASTER_GAIN);
        // Map 0–100 to dB: 20·log10(vol/100), capped at 0 dB.
        float dB = (vol <= 0) ? gain.getMinimum()
                : (float) (20.0 * Math.log10(vol / 100.0));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(0f, dB)));
    }

    /**
     * Scales 16-bit signed little-endian PCM in-place by {@code gain} (0.0–1.0).
     * Called before output when crossfade gain < 1.0 so the filler audio
     * fades without affecting mains karaoke audio. Clipping is handled by
     * saturating the 16-bit sample range.
     */
    private static void applyGainInPlace(byte[] buf, int length, float gain) {
        // Walks 16-bit little-endian samples two bytes at a time. A trailing odd byte is left
        // untouched.
        for (int i = 0; i + 1 < length; i += 2) {
            // Rebuilds the signed sample from the low byte and the high byte. The cast to short
            // restores the sign, so bytes 0x00 and 0x80 give -32768.
            short s = (short)((buf[i + 1] & 0xFF) << 8 | (buf[i] & 0xFF));
            // Gain is clamped to 0–1 by setCrossfadeGain, so the saturation below only guards
            // against rounding at the range limits.
            int scaled = Math.round(s * gain);
            if      (scaled >  32767) scaled =  32767;
            else if (scaled < -32768) scaled = -32768;
            buf[i    ] = (byte)(scaled & 0xFF);
            buf[i + 1] = (byte)((scaled >> 8) & 0xFF);
        }
    }

    // ── Fade ───────────────────────────────────────────────────────────────────

    private synchronized void cancelFade() {
        if (activeFade != null && !activeFade.isDone())
            activeFade.cancel(false);
        activeFade = null;
    }

    private synchronized void fadeToVolume(int target, int durationMs, Runnable onDone) {
        // Starting a fade always cancels the previous one first. Otherwise two ramps could
        // alternately write opposite volumes.
        cancelFade();
        int start = currentVolume;
        // Steps are one per 20 ms, at least one. For example, 2000 ms gives 100 steps at a 20 ms
        // interval, and 50 ms gives 2 steps at 25 ms. Any duration under 40 ms collapses to a
        // single step.
        int steps = Math.max(1, durationMs / 20);
        long interval = Math.max(1, durationMs / steps);
        AtomicInteger step = new AtomicInteger(0);

        // The initial delay is zero, so the first volume step lands immediately. All fades share
        // the single FillerFade thread, which means one fade can never run concurrently with
        // another.
        activeFade = scheduler.scheduleAtFixedRate(() -> {
            int s = step.incrementAndGet();
            // Integer interpolation from the volume captured when the fade started. Rounding down
            // can leave a step short of the target, so the final step snaps to the exact target
            // value.
            applyVolume(start + (int)((double)(target - start) * s / steps));
            // The last tick cancels its own repeating task before running onDone. This means a
            // callback that starts a new fade replaces activeFade cleanly rather than being
            // cancelled by this one.
            if (s >= steps) {
                applyVolume(target);
                cancelFade();
                if (onDone != null) onDone.run();
            }
        }, 0, interval, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    // ── UI helpers ─────────────────────────────────────────────────────────────

    private void updateStatus(String msg) {
        if (Main.fillerStatus != null)
            javax.swing.SwingUtilities.invokeLater(() -> Main.fillerStatus.setText(msg));
    }

    private void updateTrack(String t) {
        if (Main.fillerTrack != null)
            javax.swing.SwingUtilities.invokeLater(() -> Main.fillerTrack.setText(t));
        if (Main.fillerVFD != null)
            javax.swing.SwingUtilities.invokeLater(() -> Main.fillerVFD.setText(t));
    }

    /**
     * The scheduler is shut down after stop, so no fade can run afterwards. Scheduling a later
     * fade would be rejected.
     */
    public void shutdown() {
        stop();
        scheduler.shutdownNow();
    }

    /** Notifies filler plugins that the current filler track has ended. */
    private void fireFillerSongEnded() {
        FillerEntry e = currentEntry;
        // Only files carry song info. Streams notify plugins with null.
        if (e != null && e.type == FillerEntry.Type.FILE) {
            File f = new File(e.path);
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // The file name is split at the last dot and at the first " - " into artist and title.
            // For example, "A - B - C.mp3" gives artist "A", title "B - C", ext "mp3". Names that
            // start with a dot keep their full name as the base.
            String ext  = dot > 0 ? name.substring(dot + 1) : "";
            String base = dot > 0 ? name.substring(0, dot) : name;
            String artist = null, title = base;
            int dash = base.indexOf(" - ");
            if (dash > 0) { artist = base.substring(0, dash); title = base.substring(dash + 3); }
            SongInfo info = new SongInfo(
                    artist, title, null, null,
                    name,
                    f.getParent() != null ? f.getParent() : "",
                    ext, e.path, true, 0);
            PluginLoader.notifyFillerSongEnded(info);
        } else {
            PluginLoader.notifyFillerSongEnded(null);
        }
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}

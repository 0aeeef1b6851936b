package FensaLix;

import DrabeRel.Main;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Facade over a BassPlayer running on its own thread; each public control returns quietly when
 * bassPlayer is null, except loadSong, getSongLength and seekTo, which assume it is set.
 */
public class PlayerEngine implements Runnable, Seekable {
    static final int B_OPEN = 0;
    static final int B_REWIND = 1;
    static final int B_STOP = 2;
    static final int B_PLAY = 3;
    static final int B_PAUSE = 4;
    static final int B_FASTFORWARD = 5;
    static final int B_VOLDOWN = 6;
    static final int B_VOLUP = 7;
    static final int B_PITCHUP = 8;
    static final int B_PITCHDOWN = 9;
    static final int B_TEMPDOWN = 10;
    static final int B_TEMPOUP = 11;
    public PlayerGUI gui;
    public CDGPlaybackWindow cdgp;
    private File soundFile = null;
    double songLength;
    public JavaSoundPlayer bassPlayer = null;    // BASS player for audio output
    private volatile boolean isEOF;
    public boolean isPaused = false;
    private boolean songLoaded = false;
    private Thread myThread;
    private File fn = null;

    public PlayerEngine(PlayerGUI gui, CDGPlaybackWindow cdgp) {
        this.gui = gui;
        this.cdgp = cdgp;
        // The BassPlayer runs on its own thread, started here and handed to the CDG window so both
        // share one audio player.
        myThread = new Thread(bassPlayer = new JavaSoundPlayer(cdgp, this), "PlayerEngine-BassPlayer");
        myThread.start();
        this.cdgp.setSoundPlayer(bassPlayer);
    }

    public void previousTrack() {
        // clear the pause flag
        if (isPaused) {
            isPaused = false;
        }

        // restart the current song
        if (bassPlayer != null) {
            bassPlayer.restart();
        }


    }

    public void stopPlayer() {
        // clear the pause flag
        if (isPaused) {
            isPaused = false;
        }

        // if the sound player is running, stop it
        if (bassPlayer != null && bassPlayer.isPlaying()) {
            bassPlayer.stopPlayback();
        }

    }

    public void startPlayer() {
        if (bassPlayer == null) return;
        // Resume only when both this flag and the player agree the song is paused; otherwise
        // play() starts it afresh.
        if (isPaused && bassPlayer.isPaused()) {
            isPaused = false;
            bassPlayer.resumePlay();
            return;
        }
        bassPlayer.play();
        // Recreate the player thread if the previous one has died
        if (!myThread.isAlive()) {
            // The new BassPlayer thread is started here and the new player is handed to the CDG
            // window.
            myThread = new Thread(bassPlayer = new JavaSoundPlayer(cdgp, this), "PlayerEngine-BassPlayer");
            myThread.start();
            this.cdgp.setSoundPlayer(bassPlayer);
        }
    }

    public void pausePlayer() {
        if (bassPlayer == null) return;
        try {
            bassPlayer.pause();
            isPaused = true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "An error occurred! \n" + e.toString(), "ERROR!", JOptionPane.ERROR_MESSAGE);
        }
    }

    /*
     *  Stops current player thread before loading and playing a new song
     */
    public void nextTrack(File fn, int pitch, int tempo) {
        if (bassPlayer == null) return;

        // Cleared before stopPlayer so startPlayer below takes the play() path rather than
        // resumePlay().
        if (isPaused) isPaused = false;
        try {
            stopPlayer();
            loadSong(fn, pitch, tempo);
            startPlayer();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "An error occurred! \n" + e.toString(), "ERROR!", JOptionPane.ERROR_MESSAGE);
        }
    }

    /*
     *  Sets the volume
     */
    public void setVolume(int v) {
        if (bassPlayer == null) return;
        bassPlayer.setVolume(v);

    }

    public void setBalance(int v) {
        if (bassPlayer != null) bassPlayer.setBalance(v);
    }

    public void setCrossfadeGain(float g) {
        if (bassPlayer != null) bassPlayer.setCrossfadeGain(g);
    }

    public float getPlaybackSampleRate() {
        if (bassPlayer != null) return bassPlayer.getPlaybackSampleRate();
        return 44100;
    }

    /**
     * Sets pitch shift in semitones, clamped to +/- 12.
     */
    public void setPitch(float p) {
        if (bassPlayer == null) return;
        // Example: 15 becomes 12, -20 becomes -12.
        if (p > 12) p = 12;
        if (p < -12) p = -12;
        bassPlayer.setPitchSemiTones(p);
    }

    /**
     * Sets the playback tempo change; zero is passed on as 1.
     */
    public void setTempo(int t) {
        if (bassPlayer == null) return;
        // A zero tempo change is never passed on; the player receives 1 instead.
        if (t == 0) t = 1;
        bassPlayer.setTempoChange(t);
    }

    public boolean loadSong(File fn, int pitch, int tempo) {
        boolean success = false;
        this.fn = fn;
        soundFile = fn;
        // Reset so getSongLength below reports only BassPlayer's length for the new track.
        songLength = 0;
        System.out.println("Song file name = " + soundFile.toString());


        // init() must run before every load; fn must be non-null or toString above throws.
        bassPlayer.init();
        success = bassPlayer.loadKaraokeMP3Track(fn.toString());
        if (success) {
            songLength = getSongLength();
            // Tempo and pitch are applied only after a successful load, since they act on the
            // loaded stream.
            setTempo(tempo);
            setPitch(pitch);
            if (gui != null && gui.waveformPanel != null) {
                gui.waveformPanel.registerPlayerEngine(this);
                gui.waveformPanel.loadSong(fn.toString(), (int) songLength);
                if (Main.kjMiniWave != null) {
                    Main.kjMiniWave.registerPlayerEngine(this);
                    Main.kjMiniWave.loadSong(fn.toString(), (int) songLength);
                }
            }
            // Wire the EQ processor to both BASS and the EQ panel
            if (Main.eqPanel != null) {
                // A fresh EQ sized to the new track's rate and channel count, so a track with a
                // different format never reuses a stale one.
                FensaLix.EQProcessor eq = new FensaLix.EQProcessor(
                        (int) bassPlayer.getPlaybackSampleRate(),
                        bassPlayer.getChannels());
                Main.eqPanel.setEQProcessor(eq);
                bassPlayer.setEQProcessor(eq);
            }
        }

        if (success) songLoaded = true;
        return success;
    }

    public boolean isPlaying() {
        if (bassPlayer != null) return bassPlayer.isPlaying();
        return false;
    }

    public boolean playFiller() {
        if (bassPlayer != null && !bassPlayer.isPlaying()) {
            System.out.println("PlayerEngine - playFiller() called");
            bassPlayer.playFillerMusicExternal();
        }
        return true;
    }

    public boolean pauseFiller() {
        if (bassPlayer != null && !bassPlayer.isPlaying()) {
            bassPlayer.pauseFillerMusicExternal();
        }
        return true;
    }

    public void setFillerVolume(int v) {
        if (bassPlayer == null) return;
        bassPlayer.setFillerVolume(v);
    }

    public void notifySoundPlayerStateChange(int reason, int mixerNb) {
        // Only reason 4 counts as end of track; other reasons are ignored.
        if (reason == 4) {
            isEOF = true;
            // This runs on the caller's thread, unlike notifySourceFailed, which defers the GUI
            // call to the EDT.
            gui.playerEOF();
        }
    }

    /** A plugin source could not be opened; reported to the GUI. */
    public void notifySourceFailed(String song, String reason) {
        isEOF = true;
        SwingUtilities.invokeLater(() -> gui.playerSourceFailed(song, reason));
    }

    //Simplified version of above
    public void notifySoundPlayerStateChange(int reason) {
        notifySoundPlayerStateChange(reason, 0);
    }

    /**
     * Stops playback when the window is closing.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (bassPlayer != null) bassPlayer.stopPlayback();
        }
    }

    public int getSongLength() {
        // Take the larger of BassPlayer's length and the locally stored one,
        // since either may still be 0.
        int bp = bassPlayer.songLengthSeconds;
        int own = (int) songLength;
        // Example: BassPlayer reports 0 and the stored length is 213, giving 213.
        return Math.max(bp, own);
    }

    public int getTimeLeft() {
        if (bassPlayer != null) {
            // getCurrentTime is in milliseconds; songLength is in seconds.
            int timeLeft = (int) (songLength - (bassPlayer.getCurrentTime() / 1000.0));
            return timeLeft;
        }
        return -1;
    }

    public void setScrollText(String text) {
        gui.CDGDisplay1.setScrollText(text);
    }

    @Override
    public void run() {
    }

    public void jumpTo(int jump) {
        // jump is in milliseconds
        seekTo(jump / 1000);
    }

    /**
     * Seek to a specific position in seconds.
     * Plugin-sourced tracks with no file on disk and video tracks seek within the BASS stream.
     * Other tracks reload the BASS stream, restore pitch and tempo, and move the CDG to the
     * new position. The reload runs off the EDT so the UI stays responsive.
     */
    @Override
    public void seekTo(int targetSeconds) {
        // Plugin-sourced track with no file on disk: just move the stream.
        if (soundFile != null && !soundFile.exists() && bassPlayer.isPluginSourceMode()) {
            bassPlayer.skipToSeconds(targetSeconds);
            return;
        }
        if (soundFile == null || !soundFile.exists()) return;
        if (bassPlayer.isVideoMode()) {
            bassPlayer.skipToSeconds(targetSeconds);
            return;
        }
        // Captured before the reload because loading the track resets pitch and tempo.
        final float currentPitch = bassPlayer.getPitchSemitones();
        final int currentTempo = bassPlayer.getTempoPercent();
        // Raise the seek flag and CDG seek mode before stopping, so the stop is not taken as end
        // of track.
        bassPlayer.delegate_seekInProgress(true);
        bassPlayer.stopPlayback();
        if (cdgp != null) cdgp.setSeekMode(true);   // suppress CDG updates while seeking

        Thread seekThread = new Thread(() -> {
            try {
                boolean ok = bassPlayer.loadKaraokeMP3Track(soundFile.toString());
                // Every exit from the thread must clear the seek flag and CDG seek mode, or
                // playback and the display stay suspended.
                if (!ok) {
                    bassPlayer.delegate_seekInProgress(false);
                    if (cdgp != null) cdgp.setSeekMode(false);
                    return;
                }
                bassPlayer.skipToSeconds(targetSeconds);
                // Near-zero pitch and tempo are skipped, leaving the freshly loaded defaults.
                if (Math.abs(currentPitch) > 0.01f) bassPlayer.setPitchSemiTones(currentPitch);
                if (Math.abs(currentTempo) > 1) bassPlayer.setTempoChange(currentTempo);
                songLength = getSongLength();
                if (cdgp != null) cdgp.seekCdgToMs(targetSeconds * 1000L);
                // Play and the UI update go back to the EDT; the flag is cleared after play() so
                // the restart is not treated as a state change.
                SwingUtilities.invokeLater(() -> {
                    bassPlayer.play();
                    bassPlayer.delegate_seekInProgress(false);
                    if (gui != null) gui.playButton();
                    if (cdgp != null) cdgp.setSeekMode(false);
                });

            } catch (Exception ex) {
                bassPlayer.delegate_seekInProgress(false);
                if (cdgp != null) cdgp.setSeekMode(false);
                System.err.println("[Seek] error: " + ex.getMessage());
            }
        }, "SeekThread");
        // Daemon, so a seek in progress never keeps the JVM alive on exit.
        seekThread.setDaemon(true);
        seekThread.start();
    }
}

/*
 * Routes karaoke playback events to static UI and output surfaces held on Main: the VU meter,
 * spectrum, mini waveform, filler and now-singing labels, headphone cue bus, OSC sender and plugin
 * taps. Most methods read the target field into a local and skip the call when it is null, so
 * events that arrive before the UI exists are dropped. The volume getters return -1 instead.
 * crossfadeReady configures the crossfade on the calling thread, then publishes it on the Swing
 * event thread.
 */
package FensaLix;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Main;
import DrabeRel.Plugin.AudioTapRegistry;

import javax.sound.sampled.AudioFormat;
import javax.swing.SwingUtilities;

/**
 * Karaoke-mode wiring for the static {@code Main} surfaces
 * (VU meter, spectrum, mini-wave, status labels, OSC, headphone cue)
 * and for the plugin taps that receive karaoke PCM.
 *
 * <p>Everything is delegated to the static fields and methods of
 * {@link Main}.
 */
public final class KaraokeSinks implements PlayerSinks {

    @Override public void vuLevels(float dbLeft, float dbRight) {
        VUMeterPanel vu = Main.vuMeter;
        if (vu != null) vu.setLevelStereo(dbLeft, dbRight);
    }
    @Override public void vuReset() {
        VUMeterPanel vu = Main.vuMeter;
        if (vu != null) vu.reset();
    }
    @Override public void vuWindowState(boolean inIntro, boolean inOutro) {
        VUMeterPanel vu = Main.vuMeter;
        if (vu != null) vu.setWindowState(inIntro, inOutro);
    }

    @Override public void spectrumFormat(float sampleRate, int channels) {
        SpectrumPanel sp = Main.kjSpectrumReal;
        if (sp != null) sp.setSampleRate(sampleRate, channels);
    }
    @Override public void spectrumPcm(byte[] pcm, int length) {
        SpectrumPanel sp = Main.kjSpectrumReal;
        if (sp != null) sp.feedPCM(pcm, length);
    }

    @Override public void cueAudio(byte[] pcm, int length) {
        HeadphoneCueBus cue = Main.headphoneCueBus;
        // PCM reaches the cue bus only while it reports running; otherwise it is dropped.
        if (cue != null && cue.isRunning()) cue.feedKaraoke(pcm, length);
    }

    @Override public void pluginAudio(byte[] pcm, int offset, int length, AudioFormat format) {
        // Checking for registered karaoke taps first skips the dispatch when none are registered.
        if (AudioTapRegistry.hasKaraokeTaps()) {
            AudioTapRegistry.karaokeAudio(pcm, offset, length, format);
        }
    }

    @Override public void waveformLoad(String path, int lengthSeconds) {
        WaveformPanel w = Main.kjMiniWave;
        if (w != null) w.loadSong(path, lengthSeconds);
    }
    @Override public void waveformAttach(Object playerEngine) {
        WaveformPanel w = Main.kjMiniWave;
        // The parameter is typed Object, so any value that is not a PlayerEngine is ignored.
        if (w != null && playerEngine instanceof PlayerEngine) {
            w.registerPlayerEngine((PlayerEngine) playerEngine);
        }
    }

    @Override public void fillerStatus(String text) {
        if (Main.fillerStatus != null) Main.fillerStatus.setText(text);
    }
    @Override public void fillerTrack(String trackName) {
        // The null check is on the label, but the update goes through Main.updateFillerTrack.
        if (Main.fillerStatus != null) Main.updateFillerTrack(trackName);
    }

    @Override public void nowSinging(String text) {
        Main.updateNowSingingLabel(text);
    }

    @Override public void crossfadeReady(SmartCrossfade sc) {
        if (sc == null) return;
        if (Main.fillerPlayer != null) {
            // An existing fade listener is kept; only a missing one is set to the filler player,
            // while the fade length is copied on every call.
            if (!sc.hasFadeListener()) sc.setFadeListener(Main.fillerPlayer);
            sc.setFadeDurationMs(Main.fillerPlayer.getFadeMs());
        }
        // The GUI field and panel are updated later on the Swing event thread, after this method
        // has returned.
        SwingUtilities.invokeLater(() -> {
            if (Main.mpg != null) Main.mpg.smartCrossfade = sc;
            if (Main.crossfadePanel != null) Main.crossfadePanel.setCrossfade(sc);
        });
    }

    @Override public int volumePercent() {
        // -1 means there is no player GUI or volume bar, which callers can tell apart from a real
        // 0.
        return (Main.mpg != null && PlayerGUI.volumeBar != null)
                ? PlayerGUI.volumeBar.getValue() : -1;
    }

    @Override public int fillerVolumePercent() {
        return (Main.fillerVolumeBar != null) ? Main.fillerVolumeBar.getValue() : -1;
    }

    @Override public void oscCdgState(boolean playing, String downloadUrl) {
        if (Main.oscSender == null) return;
        Main.oscSender.sendOSCMessageCDGDownloadUrl(
                downloadUrl != null && downloadUrl.length() > 1 ? downloadUrl : "NULL");
        Main.oscSender.sendOSCMessageCDGPlaying(playing ? "TRUE" : "FALSE");
    }
    @Override public void oscCdgPosition(String positionText) {
        if (Main.oscSender == null) return;
        Main.oscSender.sendOSCMessage("/cdg_position", new Object[]{ positionText });
    }

    @Override public HeadphoneCueBus headphoneCue() { return Main.headphoneCueBus; }
}

package DrabeRel.Dj;

import DrabeRel.Main;

/**
 * Routes a DJ deck's player output to the UI: deck A feeds the karaoke mini
 * panels (waveform, spectrum, now-singing line), deck B the filler panels.
 * Also feeds the headphone cue bus, karaoke plugin taps and the EQ. The VU
 * meter follows deck A only.
 */
public final class DeckSinks implements FensaLix.PlayerSinks {

    private final Deck.Id id;

    public DeckSinks(Deck.Id id) { this.id = id; }

    private boolean isA() { return id == Deck.Id.A; }

    private FensaLix.WaveformPanel     wave()     { return isA() ? Main.kjMiniWave : Main.flMiniWave; }
    private FensaLix.SpectrumPanel     spectrum() { return isA() ? Main.kjSpectrumReal : Main.flSpectrumReal; }
    private FensaLix.ScrollingVFDLabel vfd()      { return isA() ? Main.kjNowSingingVFD : Main.fillerVFD; }

    @Override public void cueAudio(byte[] pcm, int n) {
        DrabeRel.Dj.DeckMixer mix = DrabeRel.Dj.DeckMixer.get();
        // Returns while no mixer exists yet, so playback before DJ setup sends nothing to the cue
        // bus.
        if (mix == null) return;
        // Feed this deck's audio to its headphone cue slot while the cue bus runs.
        DrabeRel.Audio.HeadphoneCueBus cue = mix.cue();
        if (cue == null || !cue.isRunning()) return;
        int slot = mix.deck(id).cueSlot();
        // A negative slot means this deck is not assigned to the cue bus.
        if (slot < 0) return;
        cue.feed(slot, pcm, n);
    }

    @Override public void pluginAudio(byte[] pcm, int off, int n, javax.sound.sampled.AudioFormat f) {
        if (!DrabeRel.Plugin.AudioTapRegistry.hasKaraokeTaps()) return;
        // When the other deck is also playing, only pass through if this deck
        // is the louder one (ties go to deck A).
        DrabeRel.Dj.DeckMixer mix = DrabeRel.Dj.DeckMixer.get();
        if (mix != null) {
            Deck me = mix.deck(id);
            Deck other = mix.deck(isA() ? Deck.Id.B : Deck.Id.A);
            // When only this deck plays, its audio always passes regardless of gain.
            if (other.player().isPlaying()) {
                float m = me.effectiveGain(), o = other.effectiveGain();
                // Exactly one deck feeds the karaoke taps at a time; equal gains go to A so both
                // never pass together.
                if (o > m || (o == m && !isA())) return; // other deck is louder; skip
            }
        }
        DrabeRel.Plugin.AudioTapRegistry.karaokeAudio(pcm, off, n, f);
    }
    @Override public void waveformLoad(String path, int seconds) {
        FensaLix.WaveformPanel w = wave();
        if (w == null) return;
        w.loadSong(path, seconds);
        DrabeRel.Dj.DeckMixer mix = DrabeRel.Dj.DeckMixer.get();
        // Seeking is registered only for a known positive length; the waveform still loads either
        // way.
        if (mix != null && seconds > 0) w.registerSeekable(mix.deck(id), seconds);
    }
    @Override public void trackTitle(String title) {
        FensaLix.ScrollingVFDLabel v = vfd();
        // Null title clears the display rather than showing "null".
        if (v != null) v.setText(title == null ? "" : title);
    }
    @Override public void spectrumFormat(float sampleRate, int channels) {
        FensaLix.SpectrumPanel s = spectrum();
        if (s != null) s.setSampleRate(sampleRate, channels);
    }
    @Override public void spectrumPcm(byte[] pcm, int n) {
        FensaLix.SpectrumPanel s = spectrum();
        if (s != null) s.feedPCM(pcm, n);
    }
    @Override public void attachEq(FensaLix.EQProcessor eq) {
        if (eq == null) return;
        // Prefer the deck's strip; fall back to the deck's EQ panel.
        DrabeRel.Dj.DeckStripPanel strip = isA() ? Main.deckStripA : Main.deckStripB;
        // The strip takes precedence; the EQ panel is used only when the strip does not exist.
        if (strip != null) { strip.setEQProcessor(eq); return; }
        FensaLix.EQPanel p = isA() ? Main.eqPanel : Main.fillerEqPanel;
        if (p != null) p.setEQProcessor(eq);
    }
    @Override public void trackEnded() {
        DrabeRel.Dj.DeckMixer mix = DrabeRel.Dj.DeckMixer.get();
        // End of track pulls the next queued item onto this same deck.
        if (mix != null) mix.deck(id).advanceToNext();
    }
    @Override public void vuLevels(float dbL, float dbR) {
        if (!isA()) return;                         // VU follows DJ deck A only
        if (Main.vuMeter != null) Main.vuMeter.setLevelStereo(dbL, dbR);
    }
    @Override public void vuReset() {
        if (!isA()) return;
        if (Main.vuMeter != null) Main.vuMeter.reset();
    }
}

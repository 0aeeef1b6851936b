package FensaLix;

import DrabeRel.Filler.FillerPlayer;
import DrabeRel.Main;

/**
 * Karaoke/filler crossfade state machine. The filler fades down when karaoke is heard and back
 * up when it ends; the fades themselves are run by the {@link FadeListener} (the filler player),
 * which reports back through {@link #onFadeUpComplete()} / {@link #onFadeDownComplete()}.
 *
 * <ul>
 *   <li>SILENCE: the filler keeps playing through the song's silent lead-in and fades down once
 *       the karaoke audio actually starts.</li>
 *   <li>NO_KARAOKE: the filler fades down the moment a karaoke song starts.</li>
 *   <li>MANUAL: no automatic fades; the fader sets the filler level and the karaoke gets the
 *       rest. Choosing it brings a faded-down filler back up.</li>
 * </ul>
 */
public class SmartCrossfade {

    public enum CrossfadeMode { SILENCE, NO_KARAOKE, MANUAL }

    /** Runs the filler's fades. */
    public interface FadeListener {
        void onFadeUp(long durationMs);
        void onFadeDown(long durationMs);
    }

    private enum State { FILLER_UP, FADING_DOWN, FILLER_DOWN, FADING_UP }

    private volatile CrossfadeMode mode = CrossfadeMode.SILENCE;
    private volatile State state = State.FILLER_UP;
    private volatile FadeListener listener;
    private volatile int fadeDurationMs = 2000;
    private volatile long fadeStartedAt;
    private volatile boolean karaokeOn;
    /**
     * -1 until audioStarted reports this song's audio.
     */
    private volatile int audioStartMs = -1;

    // Fader position 0 (karaoke) .. 1 (filler), and the filler level it gives.
    private volatile float manualLevel = 0f;
    private volatile float fillerLevel = 1f;

    public SmartCrossfade() {}

    /* ---- karaoke events ---- */

    public void onKaraokeStart() {
        karaokeOn = true;
        // Reset so SILENCE waits for this song's own audio, not the previous song's.
        audioStartMs = -1;
        CrossfadeLogger.log("SmartCrossfade.onKaraokeStart mode=" + mode + " state=" + state);
        if (mode == CrossfadeMode.NO_KARAOKE) fadeDown();
    }

    public void onKaraokeResume() {
        karaokeOn = true;
        CrossfadeLogger.log("SmartCrossfade.onKaraokeResume mode=" + mode + " state=" + state);
        // On resume the fade-down starts at once, even in SILENCE, without waiting for audio.
        if (mode != CrossfadeMode.MANUAL) fadeDown();
    }

    public void onKaraokeEnd() {
        karaokeOn = false;
        CrossfadeLogger.log("SmartCrossfade.onKaraokeEnd mode=" + mode + " state=" + state);
        if (mode != CrossfadeMode.MANUAL) fadeUp();
    }

    /** The karaoke player hears audio, {@code ms} into the song; the first call marks its start. */
    void audioStarted(int ms) {
        if (audioStartMs < 0) {
            audioStartMs = ms;
            CrossfadeLogger.log("SmartCrossfade audio start at " + ms + " ms");
        }
        // Repeated calls do nothing while the filler is down or already fading down.
        if (karaokeOn && mode == CrossfadeMode.SILENCE) fadeDown();
    }

    /** Where the current song's audio starts, in ms; -1 while unknown. */
    public int getAudioStartMs() { return audioStartMs; }

    /* ---- mode and manual fader ---- */

    public CrossfadeMode getMode() { return mode; }

    public void setMode(CrossfadeMode m) {
        if (m == null) return;
        mode = m;
        CrossfadeLogger.log("SmartCrossfade.setMode " + m);
        if (m == CrossfadeMode.MANUAL) {
            // fadeUp runs first so the state leaves FILLER_DOWN; applyManual then sets the gain to
            // the fader level.
            fadeUp();
            applyManual();
            return;
        }
        // A fade-down starts from the fader's level; the gain is full again once the filler is down.
        if (karaokeOn && (m == CrossfadeMode.NO_KARAOKE || audioStartMs >= 0)) fadeDown();
        else { fillerLevel = state == State.FILLER_DOWN ? 0f : 1f; fillerGain(1f); if (!karaokeOn) fadeUp(); }
    }

    public void setManualLevel(float level) {
        // Clamped to 0..1, so 1.5 becomes 1.
        manualLevel = Math.max(0f, Math.min(1f, level));
        if (mode == CrossfadeMode.MANUAL) applyManual();
    }

    private void applyManual() {
        fillerLevel = manualLevel;
        fillerGain(fillerLevel);
    }

    private static void fillerGain(float g) {
        FillerPlayer fp = Main.fillerPlayer;
        if (fp != null) fp.setCrossfadeGain(g);
    }

    /** Gain the karaoke player applies: the fader's remainder in MANUAL, else full. */
    float karaokeGain() {
        // Fader at 0.3: the filler gets 0.3 and the karaoke 0.7.
        return mode == CrossfadeMode.MANUAL ? 1f - manualLevel : 1f;
    }

    /** The filler's level 0..1: the fader in MANUAL, else where the automatic fade stands. */
    public float getFillerLevel() {
        if (mode == CrossfadeMode.MANUAL) return fillerLevel;
        State s = state;
        if (s != State.FADING_DOWN && s != State.FADING_UP) return fillerLevel;
        // max(1) avoids dividing by zero when the duration is 0. For example, 500 ms into a 2000
        // ms fade t is 0.25.
        float t = Math.min(1f, (System.currentTimeMillis() - fadeStartedAt) / (float) Math.max(1, fadeDurationMs));
        // Fading up reports t from 0. Fading down scales from the level it started at, e.g. 0.6 ×
        // 0.75 = 0.45.
        return s == State.FADING_UP ? t : fillerLevel * (1f - t);
    }

    /* ---- fades ---- */

    public boolean hasFadeListener() { return listener != null; }

    public void setFadeListener(FadeListener l) { listener = l; }

    public void setFadeDurationMs(int ms) { fadeDurationMs = Math.max(0, ms); }

    /** FILLER_UP, FADING_DOWN, FILLER_DOWN or FADING_UP. */
    public String getStateLabel() { return state.name(); }

    private void fadeDown() {
        // A second trigger during a fade neither restarts the fade nor resets its start time.
        if (state == State.FILLER_DOWN || state == State.FADING_DOWN) return;
        state = State.FADING_DOWN;
        fadeStartedAt = System.currentTimeMillis();
        FadeListener l = listener;
        CrossfadeLogger.log("SmartCrossfade fade DOWN over " + fadeDurationMs + " ms");
        // With no listener the fade completes at once.
        if (l != null) l.onFadeDown(fadeDurationMs);
        else onFadeDownComplete();
    }

    private void fadeUp() {
        if (state == State.FILLER_UP || state == State.FADING_UP) return;
        state = State.FADING_UP;
        // Automatic modes put the gain back to full before the listener raises the filler. In
        // MANUAL the gain is left to applyManual.
        if (mode != CrossfadeMode.MANUAL) { fillerLevel = 1f; fillerGain(1f); }
        fadeStartedAt = System.currentTimeMillis();
        FadeListener l = listener;
        CrossfadeLogger.log("SmartCrossfade fade UP over " + fadeDurationMs + " ms");
        if (l != null) l.onFadeUp(fadeDurationMs);
        else onFadeUpComplete();
    }

    public void onFadeUpComplete() {
        // Completions that arrive after the direction has changed are ignored.
        if (state != State.FADING_UP) return;
        state = State.FILLER_UP;
        fillerLevel = mode == CrossfadeMode.MANUAL ? manualLevel : 1f;
        CrossfadeLogger.log("SmartCrossfade FILLER_UP");
    }

    public void onFadeDownComplete() {
        if (state != State.FADING_DOWN) return;
        state = State.FILLER_DOWN;
        fillerLevel = 0f;
        fillerGain(1f);
        CrossfadeLogger.log("SmartCrossfade FILLER_DOWN");
    }
}

package DrabeRel.Audio;

import DrabeRel.Database.MicPresetDatabase;
import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Per-song mic settings + BPM. A single owner for everything that answers "what
 * should the mic be doing for the song we're on?":
 * <ul>
 *   <li><b>Presets</b> — a snapshot of the {@link StripRack} stored per song in the
 *       {@link MicPresetDatabase}. On song start, loading overwrites the live rack.</li>
 *   <li><b>BPM</b> — one value per song in the {@link BpmStore}: auto-detected on
 *       song start unless a stored value exists. Drives the "use BPM → echo delay" mode.</li>
 * </ul>
 */
public final class MicPresetManager {

    private static final MicPresetManager INSTANCE = new MicPresetManager();
    public static MicPresetManager get() { return INSTANCE; }
    private MicPresetManager() {}

    // ---- current song + BPM ----
    private volatile String songHash = null;     // identity of the loaded song
    private volatile String songPath = null;     // its audio path (for BPM detection)
    private volatile String songTitle = null;    // display name

    private volatile double currentBpm = 0;      // the BPM in effect for the current song
    private volatile boolean bpmAuto = false;    // true = auto-detected (provisional); false = saved
    /** true = mode "BPM" (echo delay = synced to the song's BPM); false = mode "fixed"
     *  (echo delay = a user-set value). Off by default. Persisted. */
    private volatile boolean useBpmDelay = false;
    /** Multiplier applied to the beat length for BPM-synced delay. */
    private volatile double noteFactor = 1.0;
    private volatile boolean usePresets = false;  // load a song's saved preset on start; off by default
    private boolean loaded = false;               // toggles loaded from disk
    /** Listener for UI changes, run on the Swing event thread. */
    private volatile Runnable uiListener;

    public synchronized void init() {
        if (loaded) return;
        loaded = true;
        load();
        // BPM is detected on demand, per song, in onSongStarted and cached by BpmStore.
    }

    /** Register a UI-change listener, guaranteed to run on the Swing event thread. */
    public void setUiListener(Runnable r) { this.uiListener = r; }

    private void fireUi() {
        Runnable r = uiListener;
        // The listener is read once into a local, so a concurrent setUiListener can't turn it null
        // between the check and the run.
        if (r != null) SwingUtilities.invokeLater(() -> { try { r.run(); } catch (Throwable ignored) {} });
    }

    /**
     * Called when a song starts. Stores the song identity, loads a saved preset (if the
     * per-song preset toggle is on), and computes the BPM — cache hit instantly, otherwise
     * a background detect that updates the display when ready. Never blocks the caller.
     */
    public void onSongStarted(String hash, String path, String title) {
        songHash = hash; songPath = path; songTitle = title;
        if (usePresets && hash != null) {
            String snap = MicPresetDatabase.get().loadPreset(hash);
            // Loading a saved preset replaces the live rack before the BPM is applied, so a
            // BPM-synced delay then overrides the preset's delay.
            if (snap != null) StripRack.get().restoreParams(snap);
        }
        double bpm = BpmStore.getBpm(hash);
        boolean manual = BpmStore.isManual(hash);
        if (bpm > 0) {
            // A stored BPM is auto unless it was saved manually; applying it drives the strips'
            // delay when BPM mode is on.
            currentBpm = bpm; bpmAuto = !manual; applyBpmToDelay();
        } else {
            // Not cached yet: show "no BPM" now and detect on a separate thread.
            currentBpm = 0; bpmAuto = false;
            final String h = hash; final String p = path;
            // Without an audio path nothing is detected, and the BPM stays 0 for this song.
            if (p != null) {
                new Thread(() -> {
                    double d = BpmDetector.detect(p);
                    if (d > 0) {
                        BpmStore.setBpmAuto(h, d);            // cache the detected value
                        // The result is applied only if the same song is still loaded, so a slow
                        // detection can't overwrite a newer song's BPM; it is cached regardless.
                        if (h != null && h.equals(songHash)) { // only if still the current song
                            currentBpm = d; bpmAuto = true; applyBpmToDelay(); fireUi();
                        }
                    }
                }, "bpm-ondemand").start();
            }
        }
        // This fires immediately, so the UI shows the cached BPM or "none" without waiting for
        // detection.
        fireUi();
    }

    /** The BPM in effect for the current song (0 = none). */
    public double getCurrentBpm() { return currentBpm; }
    /** True when currentBpm is a fresh auto-detection (provisional), false when saved/manual. */
    public boolean isBpmAuto() { return bpmAuto; }
    public String getSongHash() { return songHash; }
    public String getSongTitle() { return songTitle; }

    /** Set the BPM to a typed value (marks it manual, not auto). Does NOT persist —
     *  saveBpm does; this just updates the delay live. */
    public void setBpmManualEntry(double bpm) {
        currentBpm = bpm; bpmAuto = false; applyBpmToDelay();
    }
    /** Scale the current BPM by a factor (rounded to one decimal) and update the delay. */
    public void scaleBpm(double factor) {
        // Rounding to one decimal place: 123.4 × 0.5 = 61.7, and 98.6 × 2 = 197.2.
        if (currentBpm > 0) setBpmManualEntry(Math.round(currentBpm * factor * 10.0) / 10.0);
    }
    /** Save the current BPM for the song as a manual value. */
    public void saveBpm() {
        // The value is saved as manual, so it won't be re-marked as auto when the song starts
        // again.
        if (songHash != null && currentBpm > 0) { BpmStore.setBpmManual(songHash, currentBpm); bpmAuto = false; fireUi(); }
    }

    /** Mode: true = BPM-synced echo delay, false = fixed user-set delay. */
    public boolean isUseBpmDelay() { return useBpmDelay; }
    public double getNoteFactor() { return noteFactor; }
    public void setUseBpmDelay(boolean on) { useBpmDelay = on; save(); applyBpmToDelay(); fireUi(); }
    public void setNoteFactor(double f) { noteFactor = f; save(); applyBpmToDelay(); fireUi(); }

    /** When BPM-delay mode is on and a BPM is known, drive every strip's delay to the
     *  synced time (clamped to 0..2500 ms) and persist it. No-op otherwise — in fixed
     *  mode the user's own delay value is left untouched. */
    public void applyBpmToDelay() {
        if (!useBpmDelay || currentBpm <= 0) return;
        // One beat is 60000/BPM ms, scaled by the note factor. At 120 BPM with factor 0.5, that
        // gives 500 × 0.5 = 250 ms.
        double ms = (60000.0 / currentBpm) * noteFactor;
        // The delay is clamped to 0..2500 ms; a negative note factor ends at 0 and slow tempos are
        // capped. At 20 BPM with factor 1, 3000 ms becomes 2500.
        if (ms < 0) ms = 0; if (ms > 2500) ms = 2500;
        for (MicStrip s : StripRack.get().strips()) s.setDelayMs((float) ms);
        StripRack.get().persist();
    }

    /** The delay time (ms) the BPM+note formula asks for, capped at 2500, or 0 if no BPM.
     *  Computed regardless of the current mode. */
    public double syncedDelayMs() {
        if (currentBpm <= 0) return 0;
        // Unlike applyBpmToDelay, this has no lower clamp, so a negative note factor gives a
        // negative result.
        return Math.min((60000.0 / currentBpm) * noteFactor, 2500);
    }

    /** Use per-song presets on song start (mic settings auto-load). */
    public boolean isUsePresets() { return usePresets; }
    public void setUsePresets(boolean on) { usePresets = on; save(); }

    /** Store the LIVE mic settings as this song's preset. */
    public void savePresetForCurrentSong() {
        if (songHash != null) MicPresetDatabase.get().savePreset(songHash, StripRack.get().snapshotParams());
    }
    public boolean currentSongHasPreset() { return songHash != null && MicPresetDatabase.get().hasPreset(songHash); }

    // ---- persistence (the mode toggles and note factor) -------------------------------

    private File prefsFile() { return Main.appFile("data/config/mic-bpm.properties"); }

    private void save() {
        Properties p = new Properties();
        p.setProperty("useBpmDelay", Boolean.toString(useBpmDelay));
        p.setProperty("noteFactor", Double.toString(noteFactor));
        p.setProperty("usePresets", Boolean.toString(usePresets));
        try {
            File f = prefsFile();
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, "QUP mic BPM/preset toggles"); }
        } catch (Exception ignored) {}
    }

    private void load() {
        File f = prefsFile();
        if (!f.exists()) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) { p.load(in); } catch (Exception e) { return; }
        useBpmDelay = Boolean.parseBoolean(p.getProperty("useBpmDelay", "false"));
        usePresets = Boolean.parseBoolean(p.getProperty("usePresets", "false"));
        // A malformed noteFactor keeps the previous value, 1.0 on first load.
        try { noteFactor = Double.parseDouble(p.getProperty("noteFactor", "1.0")); } catch (Exception ignored) {}
    }
}

package DrabeRel.Audio;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mic <em>inputs</em>: the capture half of the mic bus. A mic <b>input</b> is a
 * hardware capture device that is added once and then kept open, so its level can
 * be read at any time.
 *
 * <p>{@link #init()} loads the saved inputs and opens them; {@link #addInput},
 * {@link #removeInput} and {@link #refreshDevices()} change or re-scan the set.
 */
public final class MicInputBus {

    private static final MicInputBus INSTANCE = new MicInputBus();
    public static MicInputBus get() { return INSTANCE; }

    /** One mic input. {@link #level()} is its live input peak. */
    public static final class Slot {
        public final int id;
        public String label;
        /** Stable identity used to re-resolve which device this is after a refresh:
         *  {@code hostApiName + "|" + deviceName} (NOT the PortAudio index). */
        public final String deviceKey;
        public volatile boolean available = false;
        public volatile boolean open = false;
        MicCapture capture;            // the live capture; set only once started
        double sampleRate;
        Slot(int id, String label, String deviceKey) { this.id = id; this.label = label; this.deviceKey = deviceKey; }
        /** Live input peak, or 0 when there is no running capture. */
        public float level() { MicCapture c = capture; return (c != null && c.isRunning()) ? c.getPeak() : 0f; }
    }

    private final List<Slot> slots = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    private boolean loaded = false;

    private MicInputBus() {}

    /** The host-API-qualified identity of a device (see {@link Slot#deviceKey}). */
    public static String deviceKey(PortAudioOutput.DeviceInfo d) { return d.hostApiName + "|" + d.name; }

    /** Input devices offered by the picker — only the platform's preferred capture
     *  host API (Windows: WASAPI; Linux: ALSA; macOS: Core Audio). Falls back to the
     *  devices of any host API, deduped by name, if the preferred one yields nothing. */
    public List<PortAudioOutput.DeviceInfo> availableInputDevices() {
        String preferred = preferredInputHostApi();
        LinkedHashMap<String, PortAudioOutput.DeviceInfo> byKey = new LinkedHashMap<>();
        for (PortAudioOutput.DeviceInfo d : PortAudioOutput.listInputDevices()) {
            // This is a substring match, so any host API name containing the preferred one also
            // passes.
            if (d.hostApiName != null && d.hostApiName.contains(preferred)) byKey.putIfAbsent(deviceKey(d), d);
        }
        if (byKey.isEmpty()) {
            // Preferred host API yielded nothing — fall back to ALL input devices,
            // de-duped by name so the same mic isn't listed once per host API.
            for (PortAudioOutput.DeviceInfo d : PortAudioOutput.listInputDevices()) byKey.putIfAbsent(d.name, d);
        }
        return new ArrayList<>(byKey.values());
    }

    /** The per-OS preferred capture host API (WASAPI on Windows, Core Audio on macOS,
     *  ALSA on Linux). The {@link #availableInputDevices()} fallback covers any machine
     *  where the preferred host API shows nothing. */
    private static String preferredInputHostApi() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("mac") || os.startsWith("darwin")) return "Core Audio";
        if (os.contains("nux") || os.contains("nix")) return "ALSA";
        return "WASAPI";
    }

    /** Resolve a {@link #deviceKey} to the device's <em>current</em> PortAudio index,
     *  or null if that device isn't attached. Looked up each time rather than cached,
     *  since the index changes whenever the OS's device list changes. */
    private Integer resolveIndex(String key) {
        for (PortAudioOutput.DeviceInfo d : PortAudioOutput.listInputDevices()) {
            if (deviceKey(d).equals(key)) return d.index;
        }
        return null;
    }

    /** The device's reported default sample rate, or 44100 if none is reported. */
    private double preferredSampleRate(int idx) {
        for (PortAudioOutput.DeviceInfo d : PortAudioOutput.listInputDevices()) {
            if (d.index == idx && d.defaultSampleRate > 0) return d.defaultSampleRate;
        }
        // 44100 is used when the device isn't found or reports a rate of 0 or less.
        return 44100;
    }

    // ---- lifecycle --------------------------------------------------------

    /** Start the bus: load the saved inputs and open each. Idempotent. */
    public synchronized void init() {
        if (loaded) return;
        loaded = true;
        load();
        openAll();
        fireChange();
    }

    /**
     * This returns a copy, so callers can't change the bus's slot list.
     */
    public List<Slot> slots() { return new ArrayList<>(slots); }

    /** Release every capture. */
    public synchronized void shutdown() {
        // Close every capture (null-guarded inside closeSlot); the slots themselves stay listed.
        for (Slot s : slots) {
            // Each close is isolated so that one failing capture doesn't stop the others from
            // being released.
            try { closeSlot(s); } catch (Throwable t) { System.err.println("[MicInputBus] slot " + s.id + " close: " + t); }
        }
        System.err.println("[MicInputBus] shutdown complete (" + slots.size() + " slot(s))");
    }

    // ---- add / remove / refresh ------------------------------------------

    /** Add an input for {@code deviceKey} (so it survives a device refresh) and open
     *  it if the device is attached. */
    public synchronized Slot addInput(String deviceKey, String label) {
        Slot s = new Slot(nextId++, label, deviceKey);
        slots.add(s);
        openSlot(s);
        save();
        fireChange();
        return s;
    }

    public synchronized void removeInput(int id) {
        // The loop stops after the first match. Removing from a CopyOnWriteArrayList while
        // iterating over it is allowed, because the iterator walks a snapshot. An unknown id still
        // saves and fires a change.
        for (Slot s : slots) if (s.id == id) { closeSlot(s); slots.remove(s); break; }
        save();
        fireChange();
    }

    /** Close any capture whose device is gone and (re)open every remaining input by
     *  re-resolving its {@link Slot#deviceKey} against the <em>current</em> device list. */
    public synchronized void refreshDevices() {
        for (Slot s : slots) {
            // The index is resolved fresh on every refresh because PortAudio indices shift when
            // devices are plugged in or removed; only the deviceKey stays stable.
            Integer idx = resolveIndex(s.deviceKey);
            if (idx == null) {
                // Device unplugged — release the stream (closeSlot is null-guarded).
                closeSlot(s); s.available = false;
                continue;
            }
            // Device present: if we don't have a live capture, (re)open it.
            if (!s.open) openSlot(s);
        }
        fireChange();
    }

    private void openAll() { for (Slot s : slots) openSlot(s); }

    /** Open ONE input's capture (no save / fireChange; caller does that). Resolves
     *  the {@link Slot#deviceKey} to its CURRENT index and rate, starts the capture,
     *  and only then publishes it. A device that's absent or a capture that won't
     *  start leaves the slot closed and marked unavailable until the next refresh. */
    private void openSlot(Slot s) {
        // Checked first so a refresh or a repeated init can't start a second capture on a device
        // that is already open and leak the first stream.
        if (s.open) return;                       // already live — never double-open
        Integer idx = resolveIndex(s.deviceKey);  // by name, so an OS list change can't misroute
        if (idx == null) { s.available = false; return; }   // not attached right now
        s.available = true;
        double sr = preferredSampleRate(idx);
        MicCapture cap = MicCapture.forDevice(idx, sr);
        // A null from forDevice is treated like a failed start: the slot stays closed and
        // unavailable, and the next refresh tries again.
        if (cap == null) { s.available = false; return; }
        if (cap.start()) {
            // The capture, open flag and rate are set only after start() succeeds, so level() and
            // captureFor() never hand out a capture that failed to start.
            s.capture = cap; s.open = true; s.sampleRate = sr;   // published ONLY when started
            System.err.println("[MicInputBus] opened slot " + s.id + " '" + s.label + "' (dev=" + idx + " sr=" + (int) sr + ")");
        } else {
            s.available = false;
        }
    }

    private void closeSlot(Slot s) {
        MicCapture c = s.capture;
        if (c != null) c.stop();
        s.capture = null;
        s.open = false;
    }

    /** The capture for an input slot, or null if there is no such slot or it isn't open. */
    public MicCapture captureFor(int slotId) {
        for (Slot s : slots) if (s.id == slotId) return s.capture;
        return null;
    }

    public void addChangeListener(Runnable r) { listeners.add(r); }

    private void fireChange() {
        // A throwing listener is swallowed so it can't block the listeners after it or the
        // caller's change.
        for (Runnable r : listeners) { try { r.run(); } catch (Throwable ignored) {} }
    }

    // ---- persistence (the user's input set, so it reopens across restarts) ----

    private File prefsFile() { return Main.appFile("data/config/mic-inputs.properties"); }

    private void save() {
        Properties p = new Properties();
        p.setProperty("nextId", Integer.toString(nextId));
        // Slots are written under dense indices 0..count-1, independent of their ids, and load()
        // reads them back by that index.
        int i = 0;
        for (Slot s : slots) {
            p.setProperty("slot." + i + ".id", Integer.toString(s.id));
            p.setProperty("slot." + i + ".deviceKey", s.deviceKey);
            p.setProperty("slot." + i + ".label", s.label == null ? "" : s.label);
            i++;
        }
        // count is written after the loop so it equals the number of slot entries actually stored.
        p.setProperty("count", Integer.toString(i));
        try {
            File f = prefsFile();
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, "QUP mic inputs"); }
        } catch (Exception e) {
            System.err.println("[MicInputBus] save failed: " + e.getMessage());
        }
    }

    private void load() {
        File f = prefsFile();
        if (!f.exists()) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) { p.load(in); } catch (Exception e) { return; }
        nextId = parseInt(p.getProperty("nextId"), 1);
        int count = parseInt(p.getProperty("count"), 0);
        for (int i = 0; i < count; i++) {
            String key = p.getProperty("slot." + i + ".deviceKey");
            // Entries without a device key are skipped, because a slot can't be resolved without
            // one.
            if (key == null || key.isEmpty()) continue;
            // A missing or malformed id falls back to the current nextId, and the next line then
            // moves nextId past it.
            int id = parseInt(p.getProperty("slot." + i + ".id"), nextId);
            // When no label is stored, the device key is shown as the label.
            String label = p.getProperty("slot." + i + ".label", key);
            slots.add(new Slot(id, label, key));
            // This keeps nextId above every loaded id, so a later addInput can't reuse an id. With
            // saved ids 3 and 7 and nextId 5, it ends at 8.
            if (id >= nextId) nextId = id + 1;
        }
    }

    private static int parseInt(String s, int def) {
        // Null, blank or malformed values all fall back to def, because s.trim() on null throws
        // and is caught here.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}

package DrabeRel.Dj;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Config.OutputConfigPane;
import DrabeRel.RunMode;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The persisted headphone-cue device.
 * <p>
 * Lists the output devices the cue could use, starts or stops the mixer's cue on the chosen one,
 * and remembers the choice (by index and name) so it can be restored on the next launch. An empty
 * save means cue off. This class never plays audio itself.
 */
public final class CueDevice {

    private static final String PREF_INDEX = "dj.cue.deviceIndex";
    private static final String PREF_NAME = "dj.cue.deviceName";

    /** No cue selected. */
    public static final int NONE = -1;

    private CueDevice() {
    }

    private static Preferences prefs() {
        return RunMode.scoped(CueDevice.class);
    }

    /** Every PortAudio output the cue could route to. May be empty if none is enumerable. */
    public static List<PortAudioOutput.DeviceInfo> available() {
        try {
            return PortAudioOutput.listOutputDevices();
        } catch (Throwable t) {
            System.err.println("[CueDevice] could not enumerate outputs: " + t);
            return new ArrayList<>();
        }
    }

    /** The device index the operator last chose, or {@link #NONE}. */
    public static int savedIndex() {
        try {
            // A missing entry and any preferences failure both read as no cue.
            return prefs().getInt(PREF_INDEX, NONE);
        } catch (Throwable t) {
            return NONE;
        }
    }

    /** The chosen device's name, kept so it can be found again even if its index moves. */
    public static String savedName() {
        try {
            return prefs().get(PREF_NAME, "");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The device to reopen by, resolved against what is present now.
     * <p>
     * The device is matched by name first and falls back to the raw index only if that name is gone, then gives up
     * rather than substituting another device. Returns {@link #NONE} when nothing was chosen or the chosen device is
     * not present.
     */
    public static int resolveSaved() {
        int idx = savedIndex();
        if (idx == NONE) {
            return NONE;
        }
        String name = savedName();
        List<PortAudioOutput.DeviceInfo> devs = available();
        // Name is tried first because device indices can shift between launches; the raw index is
        // used only when the name is empty or no longer listed.
        if (name != null && !name.isEmpty()) {
            for (PortAudioOutput.DeviceInfo d : devs) {
                if (name.equals(d.name)) {
                    return d.index;
                }
            }
        }
        for (PortAudioOutput.DeviceInfo d : devs) {
            if (d.index == idx) {
                // Returns the saved index only if some listed device still has it, even when that
                // device now carries a different name.
                return idx;
            }
        }
        System.out.println("[CueDevice] saved cue device \"" + name + "\" is not present; cue stays off");
        return NONE;
    }

    private static void save(int index, String name) {
        try {
            prefs().putInt(PREF_INDEX, index);
            prefs().put(PREF_NAME, name == null ? "" : name);
        } catch (Throwable t) {
            System.err.println("[CueDevice] could not save selection: " + t);
        }
    }

    /** The human-readable reason the last cue selection failed, or {@code null} when the last one worked or none has run. */
    public static String lastError() {
        return lastError;
    }

    /**
     * Written only inside synchronized select() but read without a lock, hence volatile.
     */
    private static volatile String lastError = null;

    /**
     * Reject, with a reason, an index that is not a real output.
     * <p>
     * Null when the device exists and has at least one output channel.
     */
    private static String outputCheck(int index) {
        try {
            // A fresh PortAudioOutput is created just to query the device.
            PortAudioOutput pa = new PortAudioOutput();
            if (!pa.isInitialized()) {
                return "Audio system unavailable.";
            }
            PortAudioOutput.DeviceInfo d = pa.getDeviceInfo(index);
            if (d == null) {
                return "Device " + index + " no longer exists.";
            }
            // Input-only devices are present in the device list but have no output channels, so
            // they are rejected here rather than failing inside startCue.
            if (d.maxOutputChannels >= 1) {
                return null;
            }
            return "\"" + d.name + "\" has no output channels -- it is a recording input, not headphones.";
        } catch (Throwable t) {
            return "Could not inspect device " + index + ": " + t;
        }
    }

    /**
     * Select the cue device. {@code index == NONE} turns cue off. Returns true when the cue actually opened.
     */
    public static synchronized boolean select(int index, String name) {
        // With no mixer nothing is stopped or saved, and lastError is left unchanged.
        DeckMixer mix = DeckMixer.get();
        if (mix == null) {
            return false;
        }
        // One device at a time: a fresh pick replaces the live one rather than stacking a second cue output.
        mix.stopCue();
        if (index == NONE) {
            save(NONE, "");
            System.out.println("[CueDevice] cue off");
            // Turning cue off reports false, the same as a failure, and leaves lastError
            // untouched.
            return false;
        }
        String why = outputCheck(index);
        if (why != null) {
            lastError = why;
            // A rejected index is forgotten rather than retried on the next launch.
            save(NONE, "");
            System.err.println("[CueDevice] " + why);
            return false;
        }
        // True only when the mixer actually opened the device; the saved choice follows this
        // result.
        boolean ok = mix.startCue(index);
        if (ok) {
            // Apply the pane's phones mode only when it is SPLIT; otherwise the bus's mode is left as it is.
            // Failures here are ignored.
            try {
                HeadphoneCueBus bus = mix.cue();
                if (bus != null && "SPLIT".equals(OutputConfigPane.PHONES_MODE)) {
                    bus.setMode(HeadphoneCueBus.Mode.SPLIT);
                }
            } catch (Throwable t) { }
        }
        if (ok) {
            save(index, name);
            System.out.println("[CueDevice] cue on device " + index + " (" + name + ")");
        } else {
            // A device that would not open clears the saved choice.
            save(NONE, "");
            lastError = "The headphone device would not open (device " + index + ").";
            System.err.println("[CueDevice] device " + index + " would not open; cue left off");
        }
        // lastError is cleared only on success, so a cue-off call keeps the previous error.
        if (ok) {
            lastError = null;
        }
        return ok;
    }

    /**
     * Reopen the saved cue device at startup, if one was chosen and is present.
     */
    public static void restore() {
        // Resolve to a device that is actually present, never to the raw index alone.
        int idx = resolveSaved();
        if (idx == NONE) {
            return;
        }
        String name = savedName();
        // select re-validates and, if the device fails to open, clears the saved choice.
        select(idx, name);
    }
}

package DrabeRel.Hotkeys;

import com.cyvatix.plugin.GlobalHotkeyProvider;

import java.util.function.IntConsumer;

import javax.swing.KeyStroke;

/** Inert {@link GlobalHotkeyProvider} for platforms without global
 *  hotkeys. It carries the {@link #unavailableReason} that explains why;
 *  every registration reports NOT_SUPPORTED. */
final class NoGlobalHotkeys implements GlobalHotkeyProvider {

    private final String reason;

    NoGlobalHotkeys(String reason) {
        this.reason = reason;
    }

    /** Provider with the "why not" text for non-Windows platforms. */
    static NoGlobalHotkeys forThisPlatform() {
        // The same explanation text for every non-Windows platform.
        String reason = "Global hotkeys are currently Windows-only. "
                + "On macOS and Linux, shortcuts work while a QUP window is focused.";
        return new NoGlobalHotkeys(reason);
    }

    /**
     * Shown as the provider's name wherever one is displayed.
     */
    @Override public String name() { return "None"; }
    @Override public String unavailableReason() { return reason; }
    @Override public void setListener(IntConsumer onFired) { /* nothing ever fires */ }
    @Override public void start() { /* nothing to start */ }

    @Override
    public Result register(int id, KeyStroke key) {
        // Every id and key gets the same answer, including null, so callers can treat the provider
        // as simply unavailable.
        return NOT_SUPPORTED;
    }

    @Override public void unregister(int id) { /* nothing */ }
    @Override public void shutdown() { /* nothing to release */ }
}

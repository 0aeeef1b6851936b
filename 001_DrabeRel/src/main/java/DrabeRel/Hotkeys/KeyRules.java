package DrabeRel.Hotkeys;

import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.KeyStroke;

/** Key policy: which keys may not be bound and why, plus the app-wide
 *  reservation registry. Refusals are phrased as explanations for the
 *  user. Consumers register their own process-level reservations via
 *  {@link #reserve}. */
public final class KeyRules {
    private KeyRules() {}

    /**
     * Insertion-ordered, and guarded by synchronizing on itself because reserve can be called from
     * any thread.
     */
    private static final Map<KeyStroke, String> RESERVED = new LinkedHashMap<>();
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** Reserve a key with a human explanation shown to the user trying
     *  to bind it, then notify the reservation listeners. */
    public static void reserve(KeyStroke ks, String owner, String what) {
        if (ks == null) return;
        // Rebuilt as a plain key-pressed stroke so lookups match however the caller's stroke was
        // made (typed, released).
        KeyStroke pressed = KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers());
        synchronized (RESERVED) {
            // A later reservation of the same stroke overwrites the earlier explanation.
            RESERVED.put(pressed, owner + " uses " + HotkeyText.render(pressed) + " to " + what);
        }
        // Listeners run outside the lock, and one failing listener doesn't stop the others.
        for (Runnable l : LISTENERS) {
            try {
                l.run();
            } catch (Throwable t) {
                System.err.println("[Hotkeys] reservation listener failed: " + t);
            }
        }
    }

    /** Why the key can't be bound in this scope, or null when bindable:
     *  Escape and reserved keys are refused in every scope; F12 is
     *  refused as a global hotkey only. */
    public static String refusal(KeyStroke ks, Binding.Scope scope) {
        String r = refusal(ks);
        // A refusal from the scope-agnostic check wins; a null stroke is never refused.
        if (r != null || ks == null) return r;
        if (scope == Binding.Scope.GLOBAL && ks.getKeyCode() == KeyEvent.VK_F12) {
            return "F12 can't be a global hotkey: Windows keeps it for debuggers."
                    + " It works as an in-app key";
        }
        return null;
    }

    /** Scope-agnostic checks: Escape, then the reservations (matched
     *  on key code and modifiers). */
    public static String refusal(KeyStroke ks) {
        if (ks == null) return null;
        if (ks.getKeyCode() == KeyEvent.VK_ESCAPE) {
            return "Escape can't be a hotkey: dialogs close with it,"
                    + " and it cancels key capture";
        }
        // Same normalization as reserve, so the lookup key matches what was stored.
        KeyStroke pressed = KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers());
        synchronized (RESERVED) {
            return RESERVED.get(pressed);
        }
    }

    /** Notified whenever a reservation is taken. */
    public static void addListener(Runnable l) {
        // Null listeners are dropped so the notify loop never has to check.
        if (l != null) LISTENERS.add(l);
    }

    static void clearReservationsForTest() {
        synchronized (RESERVED) {
            RESERVED.clear();
        }
    }
}

package DrabeRel.Hotkeys;

import com.cyvatix.plugin.GlobalHotkeyProvider;
import com.cyvatix.plugin.GlobalHotkeyProvider.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The global leg of the hotkey service: offers the keymap's GLOBAL bindings (and the media keys
 * when they are taken over) to the installed provider, keeps each one's outcome, and runs the
 * action when the provider fires its id.
 */
public final class GlobalHotkeys {

    /** Windows media virtual keys and the action each one runs. */
    public static final Map<Integer, String> MEDIA_KEYS;
    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(179, "karaoke.playpause");
        m.put(178, "karaoke.stop");
        m.put(176, "karaoke.next");
        m.put(177, "karaoke.restart");
        MEDIA_KEYS = Collections.unmodifiableMap(m);
    }

    private final HotkeyService svc;
    private volatile GlobalHotkeyProvider provider;
    private boolean paused;
    private int nextId = 1;

    /** Registration id -> what it runs (action id) and the key, while held. Read without the
     *  lock by fired(), so a provider thread that fires while we wait on it can't deadlock. */
    private final Map<Integer, Held> held = new ConcurrentHashMap<>();
    private final Map<Binding, Result> outcomes = new HashMap<>();
    private final Map<Integer, Result> mediaOutcomes = new HashMap<>();
    private final Set<String> logged = new HashSet<>();
    private final List<String> failureLog = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private record Held(String actionId, KeyStroke key) {}

    public GlobalHotkeys(HotkeyService svc) {
        this.svc = svc;
    }

    /** Swaps in a provider: the old one lets go of everything and stops before the new one starts. */
    public void install(GlobalHotkeyProvider p) {
        synchronized (this) {
            // The old provider lets go of its keys and stops before the new one starts. Its
            // outcomes are dropped because they describe the old provider.
            if (provider != null) {
                releaseAll();
                provider.shutdown();
            }
            outcomes.clear();
            mediaOutcomes.clear();
            provider = p;
            // The listener captures p, so fired() can drop ids that a replaced provider fires
            // late.
            p.setListener(id -> fired(p, id));
            p.start();
        }
        // Runs after the lock is released; sync takes the lock again itself.
        sync();
    }

    public GlobalHotkeyProvider provider() {
        return provider;
    }

    /** Re-offers every current global binding to the provider. */
    public void sync() {
        synchronized (this) {
            releaseAll();
            Keymap k = svc.keymap();
            // Keys are offered only when there is a provider that can work and the keymap is on,
            // with global keys enabled.
            boolean live = provider != null && provider.unavailableReason() == null
                    && k != null && k.enabled() && k.globalEnabled();
            // While paused the keys are let go but the outcomes are kept, so the markers stay.
            if (!paused) {
                outcomes.clear();
                mediaOutcomes.clear();
            }
            if (live && !paused) {
                for (Binding b : k.bindings()) {
                    if (b.scope() != Binding.Scope.GLOBAL) continue;
                    KeyStroke ks = b.key();
                    // Bindings without a key, or refused for global scope, get no outcome, so
                    // outcome() returns null for them.
                    if (ks == null || KeyRules.refusal(ks, Binding.Scope.GLOBAL) != null) continue;
                    Result r = offer(b.actionId(), ks);
                    outcomes.put(b, r);
                    noteFailure(HotkeyText.render(ks), b.actionId(), r);
                }
                if (k.mediaKeys()) {
                    for (Map.Entry<Integer, String> e : MEDIA_KEYS.entrySet()) {
                        // Media keys are offered bare, with no modifiers.
                        Result r = offer(e.getValue(), KeyStroke.getKeyStroke(e.getKey(), 0));
                        mediaOutcomes.put(e.getKey(), r);
                        noteFailure("Media " + HotkeyText.mediaName(e.getKey()), e.getValue(), r);
                    }
                }
            }
        }
        // Listeners are run only after the lock is released, never while it is held.
        for (Runnable l : listeners) l.run();
    }

    private Result offer(String actionId, KeyStroke ks) {
        int id = nextId++;
        // With ids up to 0xBFFF (49151) the counter wraps to 1. Every sync first releases all held
        // ids, so reuse only matters within one sync.
        if (nextId > 0xBFFF) nextId = 1;   // RegisterHotKey's application id range
        Result r = provider.register(id, ks);
        // Only registered ids are held, so fired() ignores refused ids and releaseAll()
        // unregisters only keys actually taken.
        if (r instanceof Result.Registered) held.put(id, new Held(actionId, ks));
        return r;
    }

    private void releaseAll() {
        if (provider != null) {
            for (Integer id : held.keySet()) provider.unregister(id);
        }
        held.clear();
    }

    /** One log line per new failure, naming the key and the action. */
    private void noteFailure(String key, String actionId, Result r) {
        // A platform without global keys is not logged. failures() does not count it either.
        if (r instanceof Result.Registered || r instanceof Result.NotSupportedOnThisPlatform) return;
        HotkeyAction a = svc.registry().byId(actionId);
        String line = key + " (" + (a != null ? a.category() : "?") + ": " + actionId
                + ") couldn't be registered: " + describe(r);
        // The set keeps each distinct line once for the life of this object, so repeated syncs do
        // not repeat the log.
        if (logged.add(line)) {
            failureLog.add(line);
            System.err.println("[Hotkeys] global " + line);
        }
    }

    /** The outcome of a binding's last registration; null while none was made. */
    public synchronized Result outcome(Binding b) {
        return outcomes.get(b);
    }

    public synchronized Result mediaOutcome(int vk) {
        return mediaOutcomes.get(vk);
    }

    /**
     * Only keys taken by another program or failed outright are counted.
     */
    public synchronized int failures() {
        int n = 0;
        List<Result> all = new ArrayList<>(outcomes.values());
        all.addAll(mediaOutcomes.values());
        for (Result r : all) {
            if (r instanceof Result.TakenByAnotherApp || r instanceof Result.Failed) n++;
        }
        return n;
    }

    public List<String> failureLog() {
        return Collections.unmodifiableList(failureLog);
    }

    public synchronized int held() {
        return held.size();
    }

    public synchronized boolean paused() {
        return paused;
    }

    /** Lets go of every global key (the Hotkeys page is open) or takes them back. */
    public void setPaused(boolean on) {
        synchronized (this) {
            // An unchanged state returns without a resync.
            if (paused == on) return;
            paused = on;
        }
        sync();
    }

    public void addListener(Runnable l) {
        listeners.add(l);
    }

    /** Releases every key and stops the provider. */
    public void shutdown() {
        synchronized (this) {
            // Without a provider there is nothing to release, so repeated calls are no-ops.
            if (provider == null) return;
            releaseAll();
            provider.shutdown();
            provider = null;
            outcomes.clear();
            mediaOutcomes.clear();
        }
        for (Runnable l : listeners) l.run();
    }

    /** A provider fired an id: run its action on the EDT if it is still held and fits the mode. */
    private void fired(GlobalHotkeyProvider from, int id) {
        // Ids from a provider that has since been replaced or shut down are ignored.
        if (from != provider) return;
        Held h = held.get(id);
        if (h == null) return;
        // fired() runs on the provider's thread. The action and the mode check run on the EDT,
        // against the mode at that moment.
        SwingUtilities.invokeLater(() -> {
            HotkeyAction a = svc.registry().byId(h.actionId());
            if (a == null) return;
            if (!a.availableIn(svc.runMode())) {
                // Keyed by action id, so the wrong-mode note is shown once per action.
                svc.sayOnce("global-mode:" + a.id(), HotkeyText.render(h.key()) + ": " + a.displayName()
                        + " works in " + (a.availableIn(DrabeRel.RunMode.KARAOKE) ? "karaoke" : "DJ")
                        + " mode only");
                return;
            }
            try {
                a.run().run();
            } catch (Throwable t) {
                System.err.println("[Hotkeys] " + a.id() + " failed: " + t);
            }
        });
    }

    /** A registration outcome in words. */
    public static String describe(Result r) {
        if (r instanceof Result.Registered) return "registered";
        if (r instanceof Result.TakenByAnotherApp) return "another program already uses this key";
        if (r instanceof Result.NotSupportedOnThisPlatform) return "global hotkeys aren't supported here";
        if (r instanceof Result.Failed f) return f.what() + " (error " + f.code() + ")";
        // Any other result type, including none yet, reads as not registered.
        return "not registered yet";
    }
}

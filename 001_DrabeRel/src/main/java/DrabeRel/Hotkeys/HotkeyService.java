package DrabeRel.Hotkeys;

import DrabeRel.RunMode;

import com.cyvatix.plugin.GlobalHotkeyProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * The binding layer: the keymap (Keymap, persisted by BindingStore) turned into a lookup table of
 * app-scope keys for the dispatcher (AppScopedHotkeys), over the actions in the ActionRegistry,
 * plus the global-hotkey machinery.
 * <p>
 * The table is rebuilt from the keymap: keys that don't parse, keys the rules refuse and second
 * bindings of the same key are skipped with a one-time warning. There is one place a binding comes
 * from and one place a remap is believed.
 */
public final class HotkeyService {

    /** Where the loader and the dispatcher talk when a keypress cannot proceed. */
    static final Logger LOG = Logger.getLogger("DrabeRel.Hotkeys");

    private static volatile HotkeyService instance;

    private final ActionRegistry registry;
    private final Supplier<RunMode> mode;
    private final Consumer<String> say;
    private volatile Keymap keymap;

    /** The running service, or null before start(). @return the service */
    public static HotkeyService get() {
        return instance;
    }

    /* Replaced whole, never edited, so dispatch reads it without a lock. */
    private volatile Map<KeyStroke, Binding> appTable = new HashMap<>();
    private AppScopedHotkeys dispatcher;
    private final GlobalHotkeys globals = new GlobalHotkeys(this);
    private final Set<String> loggedOnce = Collections.synchronizedSet(new HashSet<>());

    /**
     * Builds a service over an explicit registry and keymap.
     * @param registry the action provider
     * @param keymap the keymap to resolve
     * @param mode supplies the active run mode
     * @param say surface for user-facing messages
     */
    HotkeyService(ActionRegistry registry, Keymap keymap, Supplier<RunMode> mode, Consumer<String> say) {
        this.registry = registry;
        this.keymap = keymap;
        this.mode = mode;
        this.say = say;
        // The table is built before the listener is registered, so it is never empty when rules
        // first change.
        rebuild();
        // Rebuild whenever the key rules change.
        KeyRules.addListener(this::rebuild);
    }

    /**
     * Starts the hotkey service, loads the persisted keymap, and installs the dispatcher.
     * @return the started service (subsequent calls return the same instance)
     */
    public static synchronized HotkeyService start() {
        // A second call returns the running instance and ignores any new system property or keymap
        // on disk.
        if (instance != null) return instance;
        String lvl = System.getProperty("qup.hotkeys.log");
        if (lvl != null) {
            // An unknown level name is ignored, and the logger keeps its level.
            try { LOG.setLevel(Level.parse(lvl.trim().toUpperCase())); } catch (IllegalArgumentException ignored) {}
            // A console handler is added only for levels finer than INFO, because coarser messages
            // already reach the parent handlers.
            if (LOG.getLevel() != null && LOG.getLevel().intValue() < Level.INFO.intValue()) {
                ConsoleHandler h = new ConsoleHandler();
                h.setLevel(LOG.getLevel());
                LOG.addHandler(h);
            }
        }
        // Engine actions are registered before the keymap loads, so bindings resolve against a
        // full registry.
        EngineActions.registerAll(ActionRegistry.get(), HotkeyToast::show);
        BindingStore.LoadResult lr = BindingStore.load();
        // A file that would not read is not "no file": the defaults apply for this session, the
        // file is left untouched, and the fact is told plainly.
        if (lr.readFailed()) {
            System.err.println("[Hotkeys] could not read " + BindingStore.file()
                    + " (" + lr.problem() + ") -- using the default keys for this session and leaving"
                    + " the file untouched");
        } else if (lr.problem() != null) {
            System.out.println("[Hotkeys] " + BindingStore.file() + ": " + lr.problem());
        } else {
            System.out.println("[Hotkeys] " + (lr.existed()
                    ? "keymap changes loaded from " + BindingStore.file()
                    : "no keymap changes on disk; the default keys apply"));
        }
        // Shadows are computed before the service is built, so warning() answers from the first
        // dispatch onward.
        ComponentShadows.compute();
        HotkeyService s = new HotkeyService(ActionRegistry.get(), lr.keymap(), RunMode::active, HotkeyToast::show);
        for (String w : lr.keymap().warnings()) {
            System.out.println("[Hotkeys] " + w);
        }
        s.dispatcher = new AppScopedHotkeys(s);
        s.dispatcher.install();
        // instance is published only after the dispatcher is installed, so get() never returns a
        // service without one.
        instance = s;
        // Global leg, installed separately from the in-app dispatcher above.
        s.globals.install(builtInProvider());
        System.out.println("[Hotkeys] " + s.appTable.size() + " app hotkeys live ("
                + RunMode.active().label() + " mode"
                + (lr.keymap().enabled() ? "" : ", switched off by the KJ") + ")");
        return s;
    }

    /**
     * Why global hotkeys cannot work on this machine, or null when they can.
     * @return the human-readable unavailability reason, or null if available
     */
    public String globalUnavailableReason() {
        GlobalHotkeyProvider p = globals.provider();
        // With no provider, the reason is always this message, so a non-null reason always means
        // global keys are inert.
        if (p == null) return "No global-hotkey provider is installed. In-app keys work while a QUP"
                + " window is focused.";
        return p.unavailableReason();
    }

    /** The provider this platform ships: the Windows one on Windows, otherwise none. */
    static GlobalHotkeyProvider builtInProvider() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Every platform other than Windows gets the no-op provider instead of null.
        if (!os.startsWith("windows")) return NoGlobalHotkeys.forThisPlatform();
        return new WindowsGlobalHotkeys();
    }

    /** The global-hotkey machinery. */
    public GlobalHotkeys globals() {
        return globals;
    }

    /**
     * Replaces the global provider.
     * @param p the replacement provider, or null to keep the current one
     */
    public void installGlobalProvider(GlobalHotkeyProvider p) {
        if (p != null) globals.install(p);
    }

    /**
     * Shuts down the global hotkey machinery of the running service, if there is one. Failures are
     * reported, not thrown.
     */
    public static void shutdownGlobals() {
        HotkeyService s = instance;
        if (s == null) return;
        try { s.globals.shutdown(); }
        catch (Throwable t) { System.err.println("[Hotkeys] global hotkey shutdown failed: " + t); }
    }

    /**
     * Why global bindings are currently inert, or null when they are live: global hotkeys are
     * unavailable on this machine, or switched off in the given keymap.
     * @param k the keymap whose global flag is consulted
     * @return the reason the hotkeys are inert, or null when they are live
     */
    public String globalInactiveReason(Keymap k) {
        String r = globalUnavailableReason();
        if (r != null) return r;
        if (k != null && !k.globalEnabled())
            return "Global hotkeys are switched off.";
        return null;
    }

    /** The action registry this service resolves bindings against. @return the registry */
    public ActionRegistry registry() {
        return registry;
    }

    /** The keymap currently bound. @return the keymap */
    public Keymap keymap() {
        return keymap;
    }

    /** The run mode, read live. @return the active run mode */
    RunMode runMode() {
        return mode.get();
    }

    /**
     * Shows the KJ a message.
     * @param message the user-facing message
     */
    void say(String message) {
        if (say != null) say.accept(message);
    }

    /**
     * Replaces the live keymap, rebuilds the lookup table and syncs the global hotkeys.
     * @param k the new keymap
     */
    public void setKeymap(Keymap k) {
        keymap = k;
        rebuild();
        // Globals are synced after rebuild, so both legs answer from the same keymap.
        globals.sync();
    }

    /**
     * The app-scope binding live for a keystroke, if any.
     * @param ks the keystroke to look up
     * @return the matching binding, or null if the key is unbound
     */
    Binding appBinding(KeyStroke ks) {
        return appTable.get(ks);
    }

    /** Rebuilds the app-scope lookup table from the keymap. */
    synchronized void rebuild() {
        Keymap k = keymap;
        Map<KeyStroke, Binding> t = new HashMap<>();
        // A disabled or null keymap yields an empty table, so no app hotkey fires.
        if (k != null && k.enabled()) {
            for (Binding b : k.bindings()) {
                if (b.scope() != Binding.Scope.APP) continue;
                KeyStroke ks = b.key();
                if (ks == null) {
                    // Warnings are deduplicated by key spec, so a repeated bad spec is reported
                    // only once per service lifetime.
                    once("badkey:" + b.keySpec(), Level.WARNING,
                            "binding for " + b.actionId() + " has a key that does not parse: \"" + b.keySpec() + "\"");
                    continue;
                }
                // Keys the rules refuse for app scope are skipped even when the file has them.
                String refusal = KeyRules.refusal(ks, Binding.Scope.APP);
                if (refusal != null) {
                    once("refused:" + b.actionId() + ":" + b.keySpec(), Level.WARNING,
                            HotkeyText.render(ks) + " can't run " + b.actionId() + ": " + refusal);
                    continue;
                }
                // Only the first binding met keeps a key, because Keymap order decides it. For
                // example, two actions bound to Ctrl+1 leave only the earlier one live.
                if (t.containsKey(ks)) {
                    once("dup:" + b.keySpec(), Level.WARNING,
                            HotkeyText.render(ks) + " is bound twice; " + t.get(ks).actionId()
                                    + " keeps it, " + b.actionId() + " is ignored");
                    continue;
                }
                t.put(ks, b);
            }
        }
        // The new table is swapped in with one volatile write, which the lock-free dispatch relies
        // on.
        appTable = t;
    }

    /** Shows the KJ a message once per key; repeats only go to the log. */
    void sayOnce(String key, String msg) {
        // Only the first message for a key reaches the user. Later ones go to the log at FINE, so
        // they are hidden unless the level is lowered.
        if (shownOnce.add(key)) say(msg); else LOG.fine("(already told the KJ) " + msg);
    }

    private final Set<String> shownOnce = Collections.synchronizedSet(new HashSet<>());

    /**
     * Reports a message once per key: warnings and worse go to System.err, the rest to the logger.
     * @param key dedup key
     * @param level severity
     * @param msg message
     */
    void once(String key, Level level, String msg) {
        // Deduplication lasts for the service's lifetime, with no reset, so a fixed and then
        // re-broken key is not reported again.
        if (!loggedOnce.add(key)) return;
        if (level.intValue() >= Level.WARNING.intValue()) System.err.println("[Hotkeys] " + msg);
        else LOG.log(level, msg);
    }

    /**
     * Builds a test service with injectable collaborators (no singletons).
     * @param reg the action registry
     * @param k the keymap
     * @param mode supplies the active run mode
     * @param say surface for user-facing messages
     * @return a new test service
     */
    static HotkeyService forTest(ActionRegistry reg, Keymap k, Supplier<RunMode> mode, Consumer<String> say) {
        return new HotkeyService(reg, k, mode, say);
    }

    /** The dispatcher owned by this service (test access). @return the dispatcher */
    AppScopedHotkeys dispatcherForTest() {
        // The dispatcher is created lazily but never installed here, so tests can drive it without
        // global key hooks.
        if (dispatcher == null) dispatcher = new AppScopedHotkeys(this);
        return dispatcher;
    }
}

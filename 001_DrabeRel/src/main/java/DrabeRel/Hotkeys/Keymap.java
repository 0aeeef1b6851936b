package DrabeRel.Hotkeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.KeyStroke;

/** The hotkey config: scope toggles, the flat binding list, extra
 *  settings, and tombstones for removed factory defaults. */
public final class Keymap {

    /** Schema version of the keymap format. */
    public static final int VERSION = 2;

    /**
     * Package-private fields so the rest of the package can load and save them directly; the
     * public API goes through the accessors.
     */
    int version = VERSION;
    boolean enabled = true;
    boolean globalEnabled = false;
    boolean mediaKeys = false;
    final List<Binding> bindings = new ArrayList<>();
    // Extra key/value settings carried along with the keymap.
    final Map<String, String> extras = new TreeMap<>();
    /** Stale default-row removals; copied with the map and cleared on
     *  restore. */
    final List<Binding> staleRemovals = new ArrayList<>();
    /** Factory defaults the user removed (tombstones). */
    final List<Binding> removedDefaults = new ArrayList<>();

    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_GLOBAL_ENABLED = false;
    public static final boolean DEFAULT_MEDIA_KEYS = false;

    public int version() { return version; }
    public boolean enabled() { return enabled; }
    public void setEnabled(boolean on) { enabled = on; }
    public boolean globalEnabled() { return globalEnabled; }
    public boolean mediaKeys() { return mediaKeys; }
    public List<Binding> bindings() { return Collections.unmodifiableList(bindings); }
    /** Read-only view of the removed factory defaults; normalize keeps
     *  them out of the binding list until the slot is bound again or
     *  defaults are restored. */
    public List<Binding> removedDefaults() { return Collections.unmodifiableList(removedDefaults); }
    /** Read-only view of the extras. */
    public Map<String, String> extras() { return Collections.unmodifiableMap(extras); }

    public void setGlobalEnabled(boolean on) { globalEnabled = on; }
    public void setMediaKeys(boolean on) { mediaKeys = on; }

    public Keymap copy() {
        Keymap k = new Keymap();
        k.version = version;
        k.enabled = enabled;
        k.globalEnabled = globalEnabled;
        k.mediaKeys = mediaKeys;
        // Bindings are shared by reference, so copy relies on Binding not being mutated in place;
        // the lists themselves are independent.
        k.bindings.addAll(bindings);
        k.extras.putAll(extras);
        k.staleRemovals.addAll(staleRemovals);
        k.removedDefaults.addAll(removedDefaults);
        return k;
    }

    public static Keymap defaults() {
        Keymap k = new Keymap();
        k.enabled = DEFAULT_ENABLED;
        k.globalEnabled = DEFAULT_GLOBAL_ENABLED;
        k.mediaKeys = DEFAULT_MEDIA_KEYS;
        // Defaults are built fresh on every call, so callers may edit the result freely.
        Binding.Scope app = Binding.Scope.APP;
        Binding.Scope global = Binding.Scope.GLOBAL;
        // In-app factory defaults: {actionId, key spec}.
        String[][] appTable = {
                {"karaoke.play", "X"},
                {"karaoke.pause", "C"},
                {"karaoke.stop", "V"},
                {"karaoke.next", "B"},
                {"karaoke.restart", "Z"},
                {"karaoke.seek.back5", "ctrl alt LEFT"},
                {"karaoke.seek.fwd5", "ctrl alt RIGHT"},
                {"karaoke.volume.up", "ctrl alt UP"},
                {"karaoke.volume.down", "ctrl alt DOWN"},
                {"library.jumpToFile", "J"},
                {"karaoke.pitch.up", "alt PAGE_UP"},
                {"karaoke.pitch.down", "alt PAGE_DOWN"},
                {"karaoke.pitch.reset", "ctrl 0"},
                {"karaoke.tempo.up", "alt UP"},
                {"karaoke.tempo.down", "alt DOWN"},
                {"karaoke.tempo.reset", "alt 0"},
                {"filler.play", "shift X"},
                {"filler.pause", "shift C"},
                {"filler.stop", "shift V"},
                {"filler.next", "shift B"},
                {"ui.toggle.player", "alt W"},
                {"ui.toggle.playlist", "alt E"},
                {"ui.toggle.mediaLibrary", "alt L"},
                {"ui.cdg.fullscreen", "alt ENTER"},
                {"ui.preferences", "ctrl P"},
                {"ui.skinBrowser", "alt S"},
                {"ui.about", "ctrl F1"},
        };
        // Global-scope factory defaults.
        String[][] globalTable = {
                {"karaoke.play", "ctrl alt INSERT"},
                {"karaoke.pause", "ctrl alt HOME"},
                {"karaoke.stop", "ctrl alt END"},
                {"karaoke.next", "ctrl alt PAGE_DOWN"},
                {"karaoke.restart", "ctrl alt PAGE_UP"},
                {"karaoke.volume.up", "ctrl alt UP"},
                {"karaoke.volume.down", "ctrl alt DOWN"},
                {"karaoke.seek.fwd5", "ctrl alt RIGHT"},
                {"karaoke.seek.back5", "ctrl alt LEFT"},
                {"library.jumpToFile", "ctrl alt J"},
        };
        // Scope goes into the binding itself, not the action id: the
        // same action can be bound separately in-app and globally.
        for (String[] b : appTable) k.bindings.add(Binding.of(b[0], b[1], app));
        // Some keys (e.g. ctrl alt UP) appear in both tables; that's fine because uniqueness is
        // only enforced within a scope.
        for (String[] b : globalTable) k.bindings.add(Binding.of(b[0], b[1], global));
        return k;
    }

    /** Same action at the same scope binding the same key. */
    static boolean same(Binding a, Binding b) {
        if (!a.actionId().equals(b.actionId()) || !a.scopeSpec().equals(b.scopeSpec())) return false;
        KeyStroke ka = a.key(), kb = b.key();
        // Parsed keys are compared when both parse; otherwise the raw specs are compared, so two
        // unparsable rows with the same text still count as the same.
        return ka != null && kb != null ? ka.equals(kb) : a.keySpec().equals(b.keySpec());
    }

    static boolean containsSame(List<Binding> list, Binding b) {
        for (Binding x : list) if (same(x, b)) return true;
        return false;
    }

    /** First binding at this scope whose key equals this (exact-matched)
     *  key stroke, or null. */
    public Binding lookup(KeyStroke ks, Binding.Scope scope) {
        if (ks == null) return null;
        // Exact KeyStroke equality: modifiers and press/release type must match.
        for (Binding b : bindings) if (b.scope() == scope && ks.equals(b.key())) return b;
        return null;
    }

    // ---- editing ------------------------------------------------------

    /** Outcome of an add/edit attempt. A conflict means the key is
     *  taken within the scope; the caller may retry with reassign=true,
     *  which clears the other binding first so every key stays unique
     *  within a scope. */
    public record BindResult(Status status, Binding conflictsWith, String reason) {
        public enum Status { OK, CONFLICT, INVALID_KEY, REFUSED }
        public boolean ok() { return status == Status.OK; }
        static BindResult ok(Binding displaced) { return new BindResult(Status.OK, displaced, null); }
    }

    /** Add a binding. A key already taken in the same scope by another
     *  action conflicts unless reassign is set, in which case the old
     *  binding is removed and returned via the result. Any other binding
     *  of the same action and scope is replaced. Blocked keys are
     *  refused outright. */
    public BindResult add(Binding b, boolean reassign) {
        // -1 means append; put treats any negative index as "no row being edited".
        return put(-1, b, reassign);
    }

    /** Replace the binding at row {@code index} (the edit flow), same
     *  conflict contract as add. */
    public BindResult set(int index, Binding b, boolean reassign) {
        // Throws IndexOutOfBoundsException up front, before any list change.
        Objects.checkIndex(index, bindings.size());
        return put(index, b, reassign);
    }

    /** Remove by row index with no tombstone recorded. Removal that
     *  records removed factory defaults goes through {@link #removeKey} /
     *  {@link #removeRow}. */
    public Binding remove(int index) {
        // Bypasses normalize, so a removed default can reappear on the next normalize unless it
        // was tombstoned.
        return bindings.remove(index);
    }

    // ---- factory defaults ---------------------------------------------

    /** True when this binding is exactly what a fresh keymap ships:
     *  same action, scope, and key as some row of defaults. */
    public static boolean isDefault(Binding b, Keymap defaults) {
        return containsSame(defaults.bindings, b);
    }

    /** The shipped binding for this (actionId, scope) slot, or null. */
    public static Binding defaultFor(String actionId, Binding.Scope scope, Keymap defaults) {
        for (Binding d : defaults.bindings) {
            if (d.actionId().equals(actionId) && d.scope() == scope) return d;
        }
        return null;
    }

    /** Every binding for an action at a scope, in list order. */
    public List<Binding> bindingsFor(String actionId, Binding.Scope scope) {
        List<Binding> out = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.actionId().equals(actionId) && b.scope() == scope) out.add(b);
        }
        return out;
    }

    /** True when a factory default for this slot has been removed in
     *  this map. */
    public boolean isDeleted(String actionId, Binding.Scope scope) {
        for (Binding d : removedDefaults) {
            if (d.actionId().equals(actionId) && d.scope() == scope) return true;
        }
        return false;
    }

    /** {@code userBinding} SUPERSEDES default d when it sits on the
     *  default's slot (same action first, else same key in the scope)
     *  with a different key. A same-action binding on the SAME key is
     *  not a replacement. */
    static boolean replaces(Binding userBinding, Binding d) {
        if (!userBinding.scopeSpec().equals(d.scopeSpec())) return false;
        // Identical to the default: the default is still in place, not replaced.
        if (same(userBinding, d)) return false;
        if (userBinding.actionId().equals(d.actionId())) return true;
        KeyStroke ks = d.key();
        // A different action taking the default's exact key also supersedes it, since keys are
        // unique within a scope.
        return ks != null && ks.equals(userBinding.key());
    }

    static boolean replacedBy(List<Binding> userBindings, Binding d) {
        for (Binding b : userBindings) if (replaces(b, d)) return true;
        return false;
    }

    /** Set the key for an action/scope slot and, on success, normalize
     *  against the defaults, so a default on the same slot or key is
     *  superseded. */
    public BindResult setKey(String actionId, Binding.Scope scope, KeyStroke ks,
                             boolean reassign, Keymap defaults) {
        // Any other binding for this slot is dropped by put, so the slot ends up with exactly this
        // key.
        BindResult r = put(-1, Binding.of(actionId, ks, scope), reassign);
        if (r.ok()) normalize(defaults);
        return r;
    }

    /** Remove every binding of an action/scope slot. A factory default
     *  becomes a tombstone (removedDefaults) so restore can undo it. */
    public List<Binding> removeKey(String actionId, Binding.Scope scope, Keymap defaults) {
        List<Binding> gone = bindingsFor(actionId, scope);
        for (Binding b : gone) {
            // Removes equal copies too, not only the instance found, so duplicates can't survive.
            bindings.removeIf(x -> same(x, b));
            // Only exact factory rows get a tombstone, and at most once each.
            if (isDefault(b, defaults) && !containsSame(removedDefaults, b)) removedDefaults.add(b);
        }
        normalize(defaults);
        return gone;
    }

    /** Remove every binding of the row's (action, scope) slot; returns
     *  the binding that was at the row. */
    public Binding removeRow(int index, Keymap defaults) {
        Binding b = bindings.get(index);
        removeKey(b.actionId(), b.scope(), defaults);
        return b;
    }

    /** Rebuild the list in canonical order after any edit:
     *  non-superseded defaults (in the defaults' order, tombstones
     *  excluded) first, user rows after, skipping user rows equal
     *  to a default. */
    public void normalize(Keymap defaults) {
        List<Binding> user = new ArrayList<>();
        // User rows equal to a default are set aside here; the default row itself is re-added
        // below, so no duplicate remains.
        for (Binding b : bindings) if (!isDefault(b, defaults)) user.add(b);
        bindings.clear();
        for (Binding d : defaults.bindings) {
            // Defaults that are tombstoned or superseded by a user row are left out, so editing a
            // default's key doesn't resurrect the old one.
            if (!containsSame(removedDefaults, d) && !replacedBy(user, d)) bindings.add(d);
        }
        bindings.addAll(user);
    }

    /** Shared add/edit path: index -1 appends, otherwise that row is
     *  replaced. Other rows of the same action and scope are dropped and
     *  the slot's tombstone is cleared. */
    private BindResult put(int index, Binding b, boolean reassign) {
        KeyStroke ks = b.key();
        // Checked before refusal so the refusal check always receives a real stroke and scope.
        if (ks == null || b.scope() == null) {
            return new BindResult(BindResult.Status.INVALID_KEY, null,
                    ks == null ? "\"" + b.keySpec() + "\" is not a key" : "unknown scope " + b.scopeSpec());
        }
        String refusal = KeyRules.refusal(ks, b.scope());
        if (refusal != null) return new BindResult(BindResult.Status.REFUSED, null, refusal);
        // Rebuilt from the parsed stroke, so the stored row carries a canonical key rather than
        // the caller's spec text.
        Binding canonical = Binding.of(b.actionId(), ks, b.scope());
        // Conflict: exact same key within the scope on another action.
        int clash = -1;
        for (int i = 0; i < bindings.size(); i++) {
            // The row being edited can't clash with itself.
            if (i == index) continue;
            Binding o = bindings.get(i);
            if (o.scope() == canonical.scope() && ks.equals(o.key())
                    && !o.actionId().equals(canonical.actionId())) { clash = i; break; }
        }
        Binding displaced = null;
        if (clash >= 0) {
            if (!reassign) return new BindResult(BindResult.Status.CONFLICT, bindings.get(clash),
                    HotkeyText.render(ks) + " is already assigned to " + bindings.get(clash).actionId());
            displaced = bindings.remove(clash);
            // Removing a row before the edited one shifts it down by one; without this the wrong
            // row would be overwritten.
            if (index > clash) index--;
        }
        // Held by identity, so removeIf below can't drop the edited row and its new position can
        // be found again.
        Binding self = index >= 0 ? bindings.get(index) : null;
        // Same action+scope elsewhere in the list is dropped as a dup;
        // canonical becomes the slot's only binding.
        bindings.removeIf(other -> other != self
                && other.actionId().equals(canonical.actionId())
                && other.scope() == canonical.scope());
        // The index is looked up again because removeIf may have removed rows ahead of it.
        if (self != null) index = bindings.indexOf(self);
        if (index < 0) bindings.add(canonical);
        else bindings.set(index, canonical);
        // The slot now has deliberate user content: it is no longer
        // tombstoned.
        removedDefaults.removeIf(d -> d.actionId().equals(canonical.actionId())
                && d.scope() == canonical.scope());
        return BindResult.ok(displaced);
    }

    // ---- restore ------------------------------------------------------

    /** Counts for the restore confirmation, computed on a scratch copy. */
    public record RestorePlan(int restored, int kept, int stillReplaced) {}

    public RestorePlan planRestore(Keymap defaults) {
        // Runs the real restore on a copy, so planning never changes this map.
        Keymap after = copy();
        after.restoreDefaults(defaults);
        int restored = 0, stillReplaced = 0;
        for (Binding d : defaults.bindings) {
            // A default that is absent even after restore is still superseded, e.g. by a user row
            // on its key.
            if (!containsSame(after.bindings, d)) { stillReplaced++; continue; }
            if (!containsSame(bindings, d)) restored++;
        }
        // `kept` counts user rows AFTER restore.
        return new RestorePlan(restored, after.bindings.size() - (defaults.bindings.size() - stillReplaced), stillReplaced);
    }

    /** Drop user rows on slots that have a factory default, clear the
     *  tombstones, and rebuild so the defaults return; user bindings on
     *  slots without a default are kept. */
    public void restoreDefaults(Keymap defaults) {
        // User rows on default slots go first.
        bindings.removeIf(b -> !isDefault(b, defaults)
                && b.scope() != null && defaultFor(b.actionId(), b.scope(), defaults) != null);
        removedDefaults.clear();
        staleRemovals.clear();
        // Current default rows are removed too, since normalize adds them back in the defaults'
        // order.
        bindings.removeIf(b -> isDefault(b, defaults));
        // normalize re-adds the defaults ahead of the remaining user rows.
        normalize(defaults);
    }

    // ---- warnings -----------------------------------------------------

    /** True for an app binding whose key the GLOBAL map binds to a
     *  different action. A global row with the SAME action id is not
     *  a conflict. */
    public boolean appUnreachable(Binding app) {
        // Only app-scope rows can be shadowed by the global map.
        if (app.scope() != Binding.Scope.APP) return false;
        KeyStroke ks = app.key();
        if (ks == null) return false;
        Binding g = lookup(ks, Binding.Scope.GLOBAL);
        // A global row on the same action does the same thing, so the app binding isn't really
        // lost.
        return g != null && !g.actionId().equals(app.actionId());
    }

    /** One human warning line per unreachable app binding. */
    public List<String> warnings() {
        List<String> out = new ArrayList<>();
        for (Binding b : bindings) {
            if (appUnreachable(b)) {
                // Not null here: appUnreachable just found this same global row.
                Binding g = lookup(b.key(), Binding.Scope.GLOBAL);
                out.add(HotkeyText.render(b.key()) + " is bound globally to "
                        + g.actionId() + ", so its app binding to "
                        + b.actionId() + " is unreachable while global hotkeys are on");
            }
        }
        return out;
    }

}

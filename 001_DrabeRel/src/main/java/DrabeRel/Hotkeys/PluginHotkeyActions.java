package DrabeRel.Hotkeys;

/** Plugin-facing gate for hotkey actions: registrations land in the
 *  shared {@link ActionRegistry}.
 *
 *  <p>THE CONTRACT: a plugin's hotkey id must start with
 *  {@code plugin.<its-own-id>.} followed by the action name, the whole id
 *  dotted lower-camel like every other action id. An id outside your own
 *  namespace would impersonate another action, so anything off-prefix is
 *  refused with an IllegalArgumentException, the same way malformed ids
 *  are. Build ids with {@link #prefix}. */
public final class PluginHotkeyActions {

    private PluginHotkeyActions() {}

    /** The per-plugin id namespace ("plugin.&lt;id&gt;."); prepend to an
     *  action name to mint an id the contract accepts. */
    public static String prefix(String pluginId) {
        // The plugin id is used as given; a null id would produce "plugin.null.", which is why
        // checkOwn rejects null and blank ids first.
        return "plugin." + pluginId + ".";
    }

    /** Register one action on behalf of a plugin. The runnable is wrapped
     *  so a throwing handler is logged instead of propagating. The
     *  category is the plugin name, or the plugin id when no name is given.
     *  @throws IllegalArgumentException on missing plugin id, an id
     *  outside the plugin's own namespace, a malformed id, a missing
     *  runnable, or a missing display name. */
    public static HotkeyAction register(ActionRegistry reg, String pluginId,
            String pluginName, String id, String displayName, Runnable action) {
        // Ownership and form are checked before anything else, so a bad id never reaches the
        // registry.
        checkOwn(pluginId, id);
        if (action == null) {
            throw new IllegalArgumentException("hotkey action " + id + " has no runnable");
        }
        if (displayName == null || displayName.isBlank()) {
            throw new IllegalArgumentException("hotkey action " + id + " has no display name");
        }
        // A blank plugin name falls back to the plugin id, so the category is never empty.
        String category = (pluginName == null || pluginName.isBlank()) ? pluginId : pluginName;
        // Wrapped so a throwing plugin handler is logged instead of unwinding into the hotkey
        // dispatch that called it.
        Runnable guarded = () -> {
            try { action.run(); }
            catch (Throwable t) {
                System.err.println("[Plugin " + pluginId + "] hotkey action " + id + " failed: " + t);
            }
        };
        // BOTH and false are fixed for every plugin action; plugins can't choose them.
        HotkeyAction a = new HotkeyAction(id, category, displayName,
                HotkeyAction.BOTH, false, guarded);
        reg.register(a);
        return a;
    }

    /** Remove one action, ownership-checked like registration. Returns
     *  whether it was registered. */
    public static boolean unregister(ActionRegistry reg, String pluginId, String id) {
        checkOwn(pluginId, id);
        // Checked before unregister so the return value says whether anything was actually
        // removed.
        boolean had = reg.byId(id) != null;
        reg.unregister(id);
        return had;
    }

    /** A plugin touches only its own {@code plugin.<id>.} namespace, and
     *  the id must be well-formed. */
    private static void checkOwn(String pluginId, String id) {
        if (pluginId == null || pluginId.isBlank()) throw new IllegalArgumentException("no plugin id");
        String p = prefix(pluginId);
        // Exactly equal to the prefix means no action name follows, e.g. "plugin.foo." alone is
        // refused.
        if (id == null || !id.startsWith(p) || id.length() == p.length()) {
            throw new IllegalArgumentException("hotkey action ids from plugin " + pluginId
                    + " must be " + p + "<action>, got " + id);
        }
        // Beyond the prefix, the id must match HotkeyAction's dotted
        // lower-camel pattern.
        if (!HotkeyAction.ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("hotkey action id is not dotted lower-camel "
                    + "(letters and digits, each segment starting lower-case or with a digit): " + id);
        }
    }
}

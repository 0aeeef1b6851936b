package FensaLix.CDG;

import com.cyvatix.plugin.CdgLyricPlugin;

/**
 * Holds the active CDG lyric plugin, if one has been registered.
 */
public final class CdgLyricPluginRegistry {

    /**
     * Volatile so a plugin registered on one thread is seen by readers on any other; a later
     * register replaces the earlier one, and null clears it.
     */
    private static volatile CdgLyricPlugin active;

    private CdgLyricPluginRegistry() {}

    public static void register(CdgLyricPlugin plugin) { active = plugin; }

    /** The active CDG-lyric plugin, or {@code null} when none is registered. */
    public static CdgLyricPlugin get() { return active; }
}

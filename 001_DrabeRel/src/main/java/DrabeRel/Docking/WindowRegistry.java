package DrabeRel.Docking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Every workspace pane by its key, in the order they were registered. */
public final class WindowRegistry {

    /**
     * Guarded by the class lock; every access goes through the synchronized methods.
     */
    private static final Map<String, DockablePane> panes = new LinkedHashMap<>();

    private WindowRegistry() {}

    public static synchronized void register(DockablePane pane) {
        // A second pane under the same key replaces the first but keeps the first one's place in
        // the order.
        panes.put(pane.getKey(), pane);
    }

    /** The pane registered under key, or null. */
    public static synchronized DockablePane get(String key) {
        return panes.get(key);
    }

    /** A copy, so callers may dock or undock panes while iterating. */
    public static synchronized List<DockablePane> all() {
        return new ArrayList<>(panes.values());
    }
}

package DrabeRel.Tour;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of named spotlight targets.
 *
 * Steps point at ids rather than holding components, so a control that is
 * rebuilt is found again once it registers itself anew. Weak references keep
 * the registry from holding components alive.
 */
public final class TourAnchors {

    private TourAnchors() {}

    // ---- ids of teachable controls ----

    public static final String DATABASE_FORMAT_GROUP = "database.formatGroup";
    public static final String MEDIA_ADD_FOLDER      = "media.addFolder";
    public static final String MEDIA_RESCAN          = "media.rescan";
    public static final String LIBRARY_SEARCH        = "library.search";
    public static final String LIBRARY_TABLE         = "library.table";
    public static final String SINGER_DIALOG         = "singerEntry.dialog";
    public static final String SINGER_NAME           = "singerEntry.name";
    public static final String PLAYLIST_TABLE        = "playlist.table";

    private static final java.util.Map<String, WeakReference<Component>> ANCHORS =
            new ConcurrentHashMap<>();

    /** Register (or clear, with null) an anchor. */
    public static void register(String id, Component c) {
        if (id == null) return;
        // Registering null removes the id, so resolve returns null for it until the id is
        // registered again.
        if (c == null) ANCHORS.remove(id);
        else ANCHORS.put(id, new WeakReference<>(c));
    }

    /** The live component for {@code id}, or null if never set / collected. */
    public static Component resolve(String id) {
        WeakReference<Component> ref = id != null ? ANCHORS.get(id) : null;
        Component c = ref != null ? ref.get() : null;
        // Entries whose component has been collected are removed on lookup, since nothing else
        // cleans up the map.
        if (ref != null && c == null) ANCHORS.remove(id);
        return c;
    }
}

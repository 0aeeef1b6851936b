package DrabeRel.Skin;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * Every themeable surface in QUP, registered by a STABLE id.
 *
 * <p>The registry does not paint anything; it <b>names</b> the things a theme
 * paints, so a theme can talk about {@code deckA.timer} instead of "the JLabel
 * next to the fader".
 *
 * <ul>
 *   <li>give a surface an id ONCE - {@code SkinRegistry.register(panel,
 *       "deckA.plate", SkinKind.PIECE, NORMAL, ARMED)} - which returns that
 *       component, so it can go on the same line it was created on.</li>
 * </ul>
 *
 * <p>Entries hold their component weakly, so a component that is collected does
 * not have to unregister itself. A {@code JComponent} also carries its id as a
 * client property.
 */
public final class SkinRegistry {

    private SkinRegistry() {}

    /** Client property holding a component's id. */
    public static final String CLIENT_KEY = "qup.skin.id";

    /**
     * Ids are dot-separated segments of letters and digits; the first segment starts lowercase,
     * later ones may start with a digit, so "dj.a" and "eq.band.1k" pass but "DeckA" or "a..b" do
     * not.
     */
    private static final Pattern ID = Pattern.compile("[a-z][A-Za-z0-9]*(\\.[a-z0-9][A-Za-z0-9]*)*");

    /** A registered surface. */
    public static final class Entry {
        public final String id;
        public final SkinKind kind;
        /** The states this surface reaches; NORMAL when none are given. */
        public final EnumSet<SkinState> states;
        private final WeakReference<Component> ref;

        Entry(String id, SkinKind kind, SkinState[] states, Component c) {
            this.id = id;
            this.kind = kind;
            // EnumSet.copyOf throws on an empty collection, so an empty or absent array is mapped
            // to NORMAL first.
            this.states = states == null || states.length == 0
                    ? EnumSet.of(SkinState.NORMAL) : EnumSet.copyOf(Arrays.asList(states));
            // A null component marks a global; isGlobal relies on ref being null, not on a
            // collected referent.
            this.ref = c == null ? null : new WeakReference<>(c);
        }

        /** The component, or null - a global, or one that has been collected. */
        public Component component() { return ref == null ? null : ref.get(); }

        /** True for globals: no single instance. */
        public boolean isGlobal() { return ref == null; }

        @Override public String toString() {
            return id + " (" + kind + (isGlobal() ? ", global" : "") + ")";
        }
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Name {@code c}, and hand it back. Writing
     * {@code JPanel plate = SkinRegistry.register(new JPanel(), "deckA.plate",
     * PIECE, NORMAL, ARMED);} is the point - it reads like the field it is.
     *
     * @param states the states this surface reaches; {@code NORMAL} when none are given.
     */
    public static <T extends Component> T register(T c, String id, SkinKind kind, SkinState... states) {
        // A null component is passed through unregistered, so a failed creation on the same line
        // does not throw.
        if (c == null) return null;
        check(id, kind);
        // Unlike registerGlobal, a later register with the same id and kind replaces the earlier
        // entry, so the newest component wins.
        ENTRIES.put(id, new Entry(id, kind, states, c));
        if (c instanceof JComponent) ((JComponent) c).putClientProperty(CLIENT_KEY, id);
        return c;
    }

    /**
     * Register a global (a surface with no single instance). An id that is
     * already registered keeps its first entry.
     */
    public static void registerGlobal(String id, SkinKind kind, SkinState... states) {
        check(id, kind);
        ENTRIES.putIfAbsent(id, new Entry(id, kind, states, null));
    }

    private static void check(String id, SkinKind kind) {
        if (id == null || !ID.matcher(id).matches())
            throw new IllegalArgumentException("skin id is not a valid id: \"" + id + "\"");
        if (kind == null)
            throw new IllegalArgumentException("skin id " + id + " has no kind");
        // Re-registering an id is allowed only with the same kind; this check and the put that
        // follows are separate steps, so two threads racing with different kinds are not both
        // caught.
        Entry old = ENTRIES.get(id);
        if (old != null && old.kind != kind)
            throw new IllegalArgumentException("skin id " + id + " registered as " + old.kind + " and again as " + kind);
    }

    // ----- reading --------------------------------------------------------------

    public static Entry get(String id) { return ENTRIES.get(id); }

    /**
     * The id a component was registered under, or {@code null}.
     */
    public static String idOf(Component c) {
        // Non-JComponent lookups scan every entry, so they cost time in proportion to the registry
        // size.
        if (!(c instanceof JComponent)) {
            // components that are not JComponent are found through the entry that owns them
            for (Entry e : ENTRIES.values()) if (e.component() == c) return e.id;
            return null;
        }
        Object v = ((JComponent) c).getClientProperty(CLIENT_KEY);
        // A client property set to something other than a String counts as no id.
        return v instanceof String ? (String) v : null;
    }

    /** Every registered surface, sorted by id. */
    public static List<Entry> all() {
        List<Entry> l = new ArrayList<>(ENTRIES.values());
        // The sort makes the list order stable across runs, which the test reports and inventory
        // depend on.
        l.sort((a, b) -> a.id.compareTo(b.id));
        return Collections.unmodifiableList(l);
    }
}

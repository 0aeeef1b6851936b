package DrabeRel.Dj;

import DrabeRel.Plugin.PluginLoader;

import com.cyvatix.plugin.LibraryMenuProvider;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.SongInfo;

import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Adds <b>Queue to Deck A / Deck B</b> (and "Auto DJ Crate") to the library
 * right-click menu by registering a library-menu provider for both the karaoke
 * and the filler library.
 *
 * <p>Each selected {@link SongInfo} is resolved to a file path from its
 * {@code path} and, as a fallback, its {@code filename}, and then routed through
 * {@link DeckMixer#enqueue}.
 */
public final class DeckLibraryMenu {

    private DeckLibraryMenu() {}

    private static boolean installed = false;

    /** Plugin namespace used when registering on the shared {@link PluginLoader} hub. */
    public static final String PLUGIN_ID = "com.cyvatix.dj";

    /** Register the providers on {@link PluginLoader}. Idempotent. */
    public static synchronized void install() {
        // Set under the class lock before registering, so a second or concurrent call returns
        // without registering the providers twice on the hub.
        if (installed) {
            return;
        }
        installed = true;
        // The same provider goes on both libraries, so karaoke and filler rows get an identical
        // submenu.
        for (LibraryTarget target : new LibraryTarget[]{LibraryTarget.KARAOKE, LibraryTarget.FILLER}) {
            PluginLoader.registerLibraryMenu(PLUGIN_ID, target, provider());
        }
        System.out.println("[DeckLibraryMenu] Queue to Deck A/B registered");
    }

    /** The provider that builds the "Queue to Deck" submenu. */
    private static LibraryMenuProvider provider() {
        return DeckLibraryMenu::buildMenu;
    }

    /**
     * Build the "Queue to Deck" submenu for the selected rows.
     *
     * <ul>
     *   <li>Deck A</li>
     *   <li>Deck B</li>
     *   <li>Auto DJ Crate</li>
     * </ul>
     */
    public static JMenu buildMenu(List<SongInfo> selected) {
        JMenu menu = new JMenu("Queue to Deck");
        menu.add(deckItem("Deck A", Deck.Id.A, selected));
        menu.add(deckItem("Deck B", Deck.Id.B, selected));
        menu.addSeparator();
        menu.add(crateItem(selected));
        // The items are always built, but the whole submenu is disabled for a null or empty
        // selection, so no action can fire with nothing to queue.
        menu.setEnabled(selected != null && !selected.isEmpty());
        return menu;
    }

    private static JMenuItem deckItem(String label, Deck.Id id, List<SongInfo> selected) {
        JMenuItem item = new JMenuItem(label);
        // The listener holds the selection list as it was when the menu was built, not the
        // selection at click time.
        item.addActionListener(e -> queue(id, selected));
        return item;
    }

    private static JMenuItem crateItem(List<SongInfo> selected) {
        JMenuItem item = new JMenuItem("Auto DJ Crate");
        item.addActionListener(e -> queueToCrate(selected));
        return item;
    }

    /**
     * Resolve the selected rows to file paths and append them to the
     * {@link AutoDj}'s crate. .m3u/.m3u8 playlists are expanded into their tracks.
     *
     * @return the number of tracks queued (an .m3u expands to many)
     */
    static int queueToCrate(List<SongInfo> selected) {
        DeckMixer mix = DeckMixer.get();
        // Without a mixer (create() not yet called) nothing is queued and 0 is returned rather
        // than failing.
        if (mix == null || selected == null) {
            return 0;
        }
        int queued = 0;
        for (SongInfo s : selected) {
            if (s == null) {
                continue;
            }
            String path = resolvePath(s);
            // Rows that resolve to nothing or only whitespace are skipped and not counted.
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            String lower = path.toLowerCase();
            // The extension test is case-insensitive, so "SET.M3U" expands as a playlist too; the
            // count then comes from addM3u rather than being 1.
            if (lower.endsWith(".m3u") || lower.endsWith(".m3u8")) {
                queued += mix.autoDj().crate().addM3u(new File(path));
            } else {
                mix.autoDj().crate().add(path);
                queued++;
            }
        }
        System.out.println("[DeckLibraryMenu] queued " + queued + " to the Auto DJ crate");
        return queued;
    }

    /**
     * Resolve a {@link SongInfo} row to a playable file path. A path that is a
     * file is used as-is; a folder is joined with the filename; with no path the
     * filename alone is returned.
     *
     * <p>Filler rows are resolved from their hash first, when it is set.
     */
    static String resolvePath(SongInfo s) {
        if (s == null) {
            return null;
        }
        String path = s.getPath();
        String name = s.getFilename();
        // For filler rows a non-blank hash wins over path and filename and is returned as the path
        // unchanged.
        if (s.isFiller()) {
            String exact = s.getHash();
            if (exact != null && !exact.trim().isEmpty()) {
                return exact;
            }
        }
        if (path != null && !path.trim().isEmpty()) {
            File pf = new File(path);
            // Touches the file system: a file path is returned as given, a folder is joined with
            // the filename.
            if (pf.isFile()) {
                return path;
            }
            if (pf.isDirectory() && name != null && !name.trim().isEmpty()) {
                return new File(pf, name).getPath();
            }
            // A path that is neither an existing file nor a joinable folder is still returned, so
            // a missing file is left for the deck load to reject.
            return path;
        }
        // With a blank path the bare filename is returned, and may be null.
        return name;
    }

    /**
     * Enqueue every resolvable selected row onto the deck through
     * {@link DeckMixer#enqueue}, which loads the first straight away when the
     * deck is idle.
     *
     * @return the number of tracks queued
     */
    static int queue(Deck.Id id, List<SongInfo> selected) {
        DeckMixer mix = DeckMixer.get();
        if (mix == null || selected == null) {
            return 0;
        }
        int queued = 0;
        for (SongInfo s : selected) {
            if (s == null) {
                continue;
            }
            String path = resolvePath(s);
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            // The count covers every non-blank path handed on, even if the deck later fails to
            // open it.
            mix.enqueue(id, path);
            queued++;
        }
        return queued;
    }
}

/*
 * Builds the playlist controls (a row of popup buttons, a single menu button, or a context menu)
 * and carries out the actions they trigger on any PlaylistSurface. Each action reads the surface's
 * tracks() and selectedRows(), builds a fresh list, and hands it back through setTracks, usually
 * followed by setSelectedRows, so the surface owns the content and these helpers keep no state of
 * their own. Adding files, URLs or playlists, and loading in append mode, all skip entries whose
 * path string is already present. Menus are rebuilt on every click, so their enabled items match
 * the current selection. The list options save to and load from the playlist library through
 * PlaylistCatalog, and pickPlaylist and pickOrCreatePlaylist supply the choosing dialogs.
 */
package DrabeRel.Playlists;

import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

public final class PlaylistOps {

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private PlaylistOps() {}

    /**
     * Each button's listener calls its menu builder at click time, so a fresh popup reflecting the
     * surface's current selection is built on every press and then opened above the button.
     */
    public static JPanel buildButtonRow(PlaylistSurface s) {
        SkinTheme sk = SkinTheme.get();
        // The five column specs cover the four fixed buttons plus the optional LIST OPTS one;
        // "pref!" pins the row to its preferred height.
        JPanel row = new JPanel(new MigLayout("insets 0, gap 3", "[][][][][]", "[pref!]"));
        row.setOpaque(false);
        row.add(popupButton("ADD",  sk, b -> showAbove(addMenu(s),  b)));
        row.add(popupButton("REM",  sk, b -> showAbove(remMenu(s),  b)));
        row.add(popupButton("SEL",  sk, b -> showAbove(selMenu(s),  b)));
        row.add(popupButton("MISC", sk, b -> showAbove(miscMenu(s), b)));
        if (s.supportsListOps())
            row.add(popupButton("LIST OPTS", sk, b -> showAbove(listMenu(s), b)));
        return row;
    }

    /**
     * A null label falls back to a fixed single-character glyph, so callers can get a compact
     * button without supplying text.
     */
    public static JButton buildMenuButton(PlaylistSurface s, String label) {
        SkinTheme sk = SkinTheme.get();
        // ADD/REM/SEL/MISC/LIST OPTS as submenus — the same actions as
        // the button row.
        return popupButton(label == null ? "\u2261" : label, sk, b -> {
            // Each submenu starts as a throwaway popup from the same builders the button row uses;
            // asSubmenu moves its items across, so both layouts always offer identical actions.
            JPopupMenu m = new JPopupMenu();
            m.add(asSubmenu("Add",    addMenu(s)));
            m.add(asSubmenu("Remove", remMenu(s)));
            m.add(asSubmenu("Select", selMenu(s)));
            m.add(asSubmenu("Misc",   miscMenu(s)));
            if (s.supportsListOps()) {
                m.addSeparator();
                m.add(asSubmenu("List", listMenu(s)));
            }
            showAbove(m, b);
        });
    }

    /**
     * Unlike the buttons, this builds the menu once and returns it unshown; the caller decides
     * where to pop it up. Caller-supplied entries go first, and a separator follows them only when
     * the list is non-empty.
     */
    public static JPopupMenu buildContextMenu(PlaylistSurface s,
                                              java.util.List<JComponent> topEntries) {
        JPopupMenu m = new JPopupMenu();
        if (topEntries != null && !topEntries.isEmpty()) {
            for (JComponent c : topEntries) if (c != null) m.add(c);
            m.addSeparator();
        }
        m.add(asSubmenu("Add",    addMenu(s)));
        m.add(asSubmenu("Remove", remMenu(s)));
        m.add(asSubmenu("Select", selMenu(s)));
        m.add(asSubmenu("Misc",   miscMenu(s)));
        if (s.supportsListOps()) {
            m.addSeparator();
            m.add(asSubmenu("List", listMenu(s)));
        }
        return m;
    }

    public static JPopupMenu addMenu(PlaylistSurface s) {
        JPopupMenu m = new JPopupMenu();
        m.add(item("Add file(s)...",   e -> addFiles(s)));
        m.add(item("Add directory...", e -> addDirectory(s)));
        m.add(item("Add playlist...",  e -> addPlaylist(s)));
        m.addSeparator();
        m.add(item("Add URL...",       e -> addUrl(s)));
        return m;
    }

    /**
     * "Remove selected" and "Crop" are disabled without a selection, while "Remove all" and
     * "Remove missing files" stay enabled because those actions handle an empty or complete list
     * themselves.
     */
    public static JPopupMenu remMenu(PlaylistSurface s) {
        JPopupMenu m = new JPopupMenu();
        JMenuItem sel = item("Remove selected", e -> removeSelected(s));
        JMenuItem crop = item("Crop",           e -> crop(s));
        sel.setEnabled(s.selectedRows().length > 0);
        crop.setEnabled(s.selectedRows().length > 0);
        m.add(sel);
        m.add(crop);
        m.add(item("Remove all",     e -> removeAll(s)));
        m.addSeparator();
        m.add(item("Remove missing files", e -> removeMissing(s)));
        return m;
    }

    public static JPopupMenu selMenu(PlaylistSurface s) {
        JPopupMenu m = new JPopupMenu();
        m.add(item("Select all",       e -> selectAll(s)));
        // An empty array, not null, is what clears the selection here and everywhere else in this
        // class.
        m.add(item("Select none",      e -> s.setSelectedRows(new int[0])));
        m.add(item("Invert selection", e -> invertSelection(s)));
        return m;
    }

    public static JPopupMenu miscMenu(PlaylistSurface s) {
        JPopupMenu m = new JPopupMenu();
        JMenu sort = new JMenu("Sort list");
        sort.add(item("Sort by title",            e -> sort(s, Sort.TITLE)));
        sort.add(item("Sort by filename",         e -> sort(s, Sort.FILENAME)));
        sort.add(item("Sort by path + filename",  e -> sort(s, Sort.PATH)));
        sort.addSeparator();
        sort.add(item("Randomize list",           e -> sort(s, Sort.RANDOM)));
        sort.add(item("Reverse list",             e -> sort(s, Sort.REVERSE)));
        m.add(sort);
        m.addSeparator();
        JMenuItem info = item("File info...",        e -> fileInfo(s));
        JMenuItem expl = item("Explore item folder", e -> explore(s));
        // The flag is true for one or more selected rows; both actions below work from the
        // selection, and explore uses only its first row.
        boolean one = s.selectedRows().length > 0;
        info.setEnabled(one);
        expl.setEnabled(one);
        m.add(info);
        m.add(expl);
        return m;
    }

    public static JPopupMenu listMenu(PlaylistSurface s) {
        JPopupMenu m = new JPopupMenu();
        m.add(item("Clear list",       e -> removeAll(s)));
        m.add(item("Save list",        e -> saveList(s, false)));
        m.add(item("Save list as...",  e -> saveList(s, true)));
        m.addSeparator();
        m.add(item("Load list...",     e -> loadList(s)));
        return m;
    }

    // ── ADD ────────────────────────────────────────────────────────────────

    private static final String[] MEDIA_EXT = {
        "mp3","m4a","aac","ogg","oga","opus","flac","wav","wma","aiff","aif",
        "mp4","m4v","avi","mkv","mov","wmv","flv","webm","cdg","zip","kar",
        "mid","midi"
    };

    /**
     * Chosen files become absolute path strings and go through appendPaths, which drops duplicates
     * and selects the new rows; an empty pick returns without touching the surface.
     */
    public static void addFiles(PlaylistSurface s) {
        java.util.List<java.io.File> picked = NativeFileChooser.openFiles(
                s.component(),
                "Add file(s) to " + s.surfaceTitle(),
                NativeFileChooser.filter("Media files", MEDIA_EXT),
                NativeFileChooser.filter("All files", "*"));
        if (picked.isEmpty()) return;
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (java.io.File f : picked) paths.add(f.getAbsolutePath());
        appendPaths(s, paths);
    }

    public static void addDirectory(PlaylistSurface s) {
        java.io.File dir = NativeFileChooser.openFolder(s.component(),
                "Add directory to " + s.surfaceTitle(), null);
        if (dir == null) return;
        java.util.List<String> paths = new java.util.ArrayList<>();
        // The walk starts at depth 0 and collects matching files from the folder and its
        // subfolders.
        collectMedia(dir, paths, 0);
        if (paths.isEmpty()) {
            JOptionPane.showMessageDialog(s.component(),
                    "No playable files found in that folder.",
                    s.surfaceTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // File.listFiles promises no order, so sorting the full paths case-insensitively gives a
        // stable alphabetical order; for example "/m/B.mp3" lands after "/m/a.mp3".
        Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
        appendPaths(s, paths);
    }

    /** Append every track of a user-chosen playlist. Unlike
     *  {@link #loadList}, this asks nothing about replacing.
     *  Duplicates are skipped. */
    public static void addPlaylist(PlaylistSurface s) {
        // The catalog list is offered together with the browse option, so a .m3u outside the
        // library can also be picked.
        PlaylistFile chosen = pickPlaylist(s.component(),
                "Add the tracks from which playlist?", "Add playlist", true);
        if (chosen == null) return;
        java.util.List<PlaylistFile.Track> incoming =
                new ArrayList<>(chosen.load().tracks());
        if (incoming.isEmpty()) {
            JOptionPane.showMessageDialog(s.component(),
                    "\"" + chosen.displayName() + "\" is empty.",
                    s.surfaceTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        java.util.List<PlaylistFile.Track> merged =
                new ArrayList<>(s.tracks());
        java.util.Set<String> have = new java.util.HashSet<>();
        for (PlaylistFile.Track t : merged) have.add(t.path);
        int added = 0;
        // have.add returns false for a path already seen, which also drops repeats inside the
        // incoming list; e.g. surface [a,b] and playlist [b,c,c] give [a,b,c] with added = 1.
        // Whole Track objects are kept, not just paths, and the selection is left as it was.
        for (PlaylistFile.Track t : incoming) {
            if (have.add(t.path)) { merged.add(t); added++; }
        }
        s.setTracks(merged);
        System.out.println("[PlaylistOps] added " + added + " track(s) from \""
                + chosen.displayName() + "\" to " + s.surfaceTitle());
    }

    public static void addUrl(PlaylistSurface s) {
        String url = JOptionPane.showInputDialog(s.component(),
                "Stream or file URL:", "Add URL", JOptionPane.PLAIN_MESSAGE);
        // Null means the dialog was dismissed; a blank or whitespace-only entry is ignored as
        // well.
        if (url == null) return;
        url = url.trim();
        if (url.isEmpty()) return;
        // The trimmed text is treated like any path and becomes a Track through appendPaths, so a
        // URL already in the list is not added twice.
        appendPaths(s, Collections.singletonList(url));
    }

    /**
     * Public form of the same recursive walk and case-insensitive sort that addDirectory uses, for
     * callers that need the path list without changing a surface.
     */
    public static java.util.List<String> collectMediaFiles(java.io.File dir) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collectMedia(dir, out, 0);
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private static void collectMedia(java.io.File dir,
                                     java.util.List<String> out, int depth) {
        // The depth cap stops the recursion: the root is depth 0, so folders at depths 0 through 8
        // are scanned and anything deeper returns at once.
        if (dir == null || !dir.isDirectory() || depth > 8) return;
        java.io.File[] kids = dir.listFiles();
        // listFiles returns null when the folder cannot be read, and that folder is then skipped
        // rather than aborting the whole walk.
        if (kids == null) return;
        for (java.io.File k : kids) {
            if (k.isDirectory()) collectMedia(k, out, depth + 1);
            else if (isMedia(k.getName())) out.add(k.getAbsolutePath());
        }
    }

    /**
     * Only the text after the last dot counts, lowercased before comparing: "Song.MP3" gives "mp3"
     * and matches, "notes.tar.gz" gives "gz" and fails, and a name without a dot is rejected
     * straight away.
     */
    private static boolean isMedia(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = name.substring(dot + 1).toLowerCase();
        for (String e : MEDIA_EXT) if (e.equals(ext)) return true;
        return false;
    }

    /** Append paths without duplicating, then select what was added. */
    public static void appendPaths(PlaylistSurface s, java.util.List<String> paths) {
        java.util.List<PlaylistFile.Track> merged =
                new java.util.ArrayList<>(s.tracks());
        java.util.Set<String> have = new java.util.HashSet<>();
        for (PlaylistFile.Track t : merged) have.add(t.path);
        // The old size marks where new tracks start; every track added below lands at that index
        // or later.
        int firstNew = merged.size();
        for (String p : paths) {
            // Null and blank entries are skipped, but non-blank paths are stored untrimmed.
            if (p == null || p.trim().isEmpty()) continue;
            if (have.add(p)) merged.add(new PlaylistFile.Track(p));
        }
        // When every path was a duplicate or blank, the surface is left alone and its selection
        // kept.
        if (merged.size() == firstNew) return; // nothing new to add
        s.setTracks(merged);
        // Selects exactly the appended rows: 3 existing tracks plus paths [x, y, x] give 5 tracks
        // and selection {3, 4}.
        int[] sel = new int[merged.size() - firstNew];
        for (int i = 0; i < sel.length; i++) sel[i] = firstNew + i;
        s.setSelectedRows(sel);
    }

    // ── REM ────────────────────────────────────────────────────────────────

    public static void removeSelected(PlaylistSurface s) {
        int[] rows = s.selectedRows();
        if (rows.length == 0) return;
        // A set of indices turns each "was this row selected" check into a lookup, and selected
        // indices past the end simply never match.
        java.util.Set<Integer> drop = new java.util.HashSet<>();
        for (int r : rows) drop.add(r);
        java.util.List<PlaylistFile.Track> kept = new java.util.ArrayList<>();
        java.util.List<PlaylistFile.Track> all = s.tracks();
        for (int i = 0; i < all.size(); i++)
            if (!drop.contains(i)) kept.add(all.get(i));
        s.setTracks(kept);
        // Leave a sensible selection: the row that slid into place.
        int at = Math.min(rows[0], Math.max(0, kept.size() - 1));
        s.setSelectedRows(kept.isEmpty() ? new int[0] : new int[]{ at });
    }

    /**
     * The mirror of removeSelected: only selected rows survive, in their original order, and the
     * selection is cleared because the old indices no longer apply.
     */
    public static void crop(PlaylistSurface s) {
        int[] rows = s.selectedRows();
        if (rows.length == 0) return;
        java.util.Set<Integer> keep = new java.util.HashSet<>();
        for (int r : rows) keep.add(r);
        java.util.List<PlaylistFile.Track> kept = new java.util.ArrayList<>();
        java.util.List<PlaylistFile.Track> all = s.tracks();
        for (int i = 0; i < all.size(); i++)
            if (keep.contains(i)) kept.add(all.get(i));
        s.setTracks(kept);
        s.setSelectedRows(new int[0]);
    }

    /** Empty the surface. For a writes-through surface this empties
     *  the playlist FILE on disk — hence the confirm. */
    public static void removeAll(PlaylistSurface s) {
        if (s.tracks().isEmpty()) return;
        String msg = "Clear " + s.surfaceTitle() + "? ("
                + s.tracks().size() + " entries)";
        if (s.writesThrough())
            msg += "\n\nThis empties the playlist file on disk. It cannot be undone.";
        int ok = JOptionPane.showConfirmDialog(s.component(), msg,
                s.surfaceTitle(), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Only an explicit Yes clears the surface; No or closing the dialog leaves it untouched.
        if (ok != JOptionPane.YES_OPTION) return;
        s.setTracks(new java.util.ArrayList<>());
        s.setSelectedRows(new int[0]);
    }

    /**
     * Each track decides for itself through isMissing; the survivors keep their order, and the
     * selection is cleared because removals shift the indices.
     */
    public static void removeMissing(PlaylistSurface s) {
        java.util.List<PlaylistFile.Track> kept = new java.util.ArrayList<>();
        int dropped = 0;
        for (PlaylistFile.Track t : s.tracks()) {
            if (t.isMissing()) dropped++; else kept.add(t);
        }
        // With nothing to drop, the surface is not touched and the user just gets a confirmation.
        if (dropped == 0) {
            JOptionPane.showMessageDialog(s.component(),
                    "Every file in " + s.surfaceTitle() + " is present.",
                    s.surfaceTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        s.setTracks(kept);
        s.setSelectedRows(new int[0]);
        JOptionPane.showMessageDialog(s.component(),
                "Removed " + dropped + " missing file(s).",
                s.surfaceTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    // ── SEL ────────────────────────────────────────────────────────────────

    public static void selectAll(PlaylistSurface s) {
        // Selects indices 0 to n-1; an empty list yields an empty selection.
        int n = s.tracks().size();
        int[] all = new int[n];
        for (int i = 0; i < n; i++) all[i] = i;
        s.setSelectedRows(all);
    }

    /**
     * Every index in range that is not currently selected is picked: 5 tracks with {0,3} selected
     * become {1,2,4}.
     */
    public static void invertSelection(PlaylistSurface s) {
        java.util.Set<Integer> cur = new java.util.HashSet<>();
        for (int r : s.selectedRows()) cur.add(r);
        java.util.List<Integer> inv = new java.util.ArrayList<>();
        for (int i = 0; i < s.tracks().size(); i++)
            if (!cur.contains(i)) inv.add(i);
        int[] out = new int[inv.size()];
        for (int i = 0; i < out.length; i++) out[i] = inv.get(i);
        s.setSelectedRows(out);
    }

    // ── MISC ───────────────────────────────────────────────────────────────

    public enum Sort { TITLE, FILENAME, PATH, RANDOM, REVERSE }

    /**
     * Sorting works on a copy and installs it via setTracks. TITLE compares display titles,
     * FILENAME only the last path segment (so "/z/a.mp3" precedes "/a/b.mp3"), PATH the whole
     * string, each ignoring case. List.sort is stable, so equal keys keep their current order. The
     * selection is cleared because row indices no longer match.
     */
    public static void sort(PlaylistSurface s, Sort how) {
        java.util.List<PlaylistFile.Track> list =
                new java.util.ArrayList<>(s.tracks());
        switch (how) {
            case TITLE:    list.sort((a, b) -> a.displayTitle()
                                   .compareToIgnoreCase(b.displayTitle())); break;
            case FILENAME: list.sort((a, b) ->
                                   new java.io.File(a.path).getName()
                                   .compareToIgnoreCase(
                                   new java.io.File(b.path).getName())); break;
            case PATH:     list.sort((a, b) ->
                                   a.path.compareToIgnoreCase(b.path)); break;
            case RANDOM:   Collections.shuffle(list); break;
            case REVERSE:  Collections.reverse(list); break;
        }
        s.setTracks(list);
        s.setSelectedRows(new int[0]);
    }

    /**
     * Builds one HTML message for the selected rows. Rows out of range are skipped without
     * counting toward the limit.
     */
    public static void fileInfo(PlaylistSurface s) {
        int[] rows = s.selectedRows();
        if (rows.length == 0) return;
        java.util.List<PlaylistFile.Track> all = s.tracks();
        StringBuilder sb = new StringBuilder("<html><body style='width:460px'>");
        int shown = 0;
        for (int r : rows) {
            if (r < 0 || r >= all.size()) continue;
            // The check fires on the ninth valid row, so at most eight blocks are shown; 12
            // selected rows show 8 and then "and 4 more".
            if (shown++ >= 8) { sb.append("<br>&hellip; and ")
                    .append(rows.length - 8).append(" more"); break; }
            PlaylistFile.Track t = all.get(r);
            java.io.File f = new java.io.File(t.path);
            // Titles and paths are escaped because the dialog renders the text as HTML and a "<"
            // in a file name would otherwise break the markup.
            sb.append("<b>").append(escape(t.displayTitle())).append("</b><br>")
              .append(escape(t.path)).append("<br>");
            if (t.isUrl()) {
                sb.append("<i>stream</i>");
            } else if (f.isFile()) {
                // Integer division rounds down to whole KB: 1,536,000 bytes shows "1500 KB". A
                // duration is appended only when the track has a positive seconds value.
                sb.append(f.length() / 1024).append(" KB");
                if (t.seconds > 0) sb.append(" &middot; ")
                        .append(mmss(t.seconds));
            } else {
                sb.append("<font color='#cc4444'>missing</font>");
            }
            sb.append("<br><br>");
        }
        sb.append("</body></html>");
        JOptionPane.showMessageDialog(s.component(), sb.toString(),
                "File info", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Only the first selected row is used. A directory path opens as is; anything else opens its
     * parent folder, and if that folder does not exist the user is warned instead.
     */
    public static void explore(PlaylistSurface s) {
        int[] rows = s.selectedRows();
        if (rows.length == 0) return;
        java.util.List<PlaylistFile.Track> all = s.tracks();
        int r = rows[0];
        if (r < 0 || r >= all.size()) return;
        java.io.File f = new java.io.File(all.get(r).path);
        java.io.File dir = f.isDirectory() ? f : f.getParentFile();
        if (dir == null || !dir.isDirectory()) {
            JOptionPane.showMessageDialog(s.component(),
                    "That item's folder is not available.",
                    s.surfaceTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Any failure, including a desktop that does not support opening folders, is written to
        // stderr and the user sees no dialog.
        try { Desktop.getDesktop().open(dir); }
        catch (Exception ex) {
            System.err.println("[PlaylistOps] explore failed: " + ex);
        }
    }

    /**
     * Minutes are not folded into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    private static String mmss(int secs) {
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }

    private static String escape(String s) {
        // "&" must be replaced first, or the "&" inside the "&lt;" and "&gt;" produced later would
        // be escaped a second time; "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ── LIST OPTS ──────────────────────────────────────────────────────────

    /** Save the surface into the library. For a playlist-backed
     *  surface that writes the backing file directly; otherwise the
     *  user names a playlist to write it to. */
    public static void saveList(PlaylistSurface s, boolean forceAsk) {
        PlaylistCatalog cat = PlaylistCatalog.get();
        // "Save list as" (forceAsk) always asks for a name; plain "Save list" asks only when the
        // surface has no backing playlist.
        PlaylistFile target = forceAsk ? null : s.backingPlaylist();
        if (target == null) {
            // The prompt offers the backing playlist's name when there is one, else the surface
            // title.
            String suggested = s.backingPlaylist() != null
                    ? s.backingPlaylist().displayName() : s.surfaceTitle();
            String name = JOptionPane.showInputDialog(s.component(),
                    "Save " + s.surfaceTitle() + " to the playlist library as:",
                    suggested);
            if (name == null) return;
            String safe = PlaylistCatalog.sanitize(name);
            // A null from sanitize ends the save without any message.
            if (safe == null) return;
            PlaylistFile existing = cat.byName(safe);
            if (existing != null) {
                int ok = JOptionPane.showConfirmDialog(s.component(),
                        "\"" + safe + "\" already exists. Overwrite it?",
                        "Save list", JOptionPane.YES_NO_OPTION);
                if (ok != JOptionPane.YES_OPTION) return;
                target = existing;
            } else {
                // create may return null, which falls through to the error dialog below.
                target = cat.create(safe);
            }
        }
        if (target == null) {
            JOptionPane.showMessageDialog(s.component(),
                    "Could not create that playlist.", "Save list",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The playlist gets its own copy, so it shares no list object with the surface.
        target.setTracks(new java.util.ArrayList<>(s.tracks()));
        if (target.save()) {
            // Catalog listeners are told only after a successful write; a failed save shows an
            // error and fires nothing.
            cat.fireChanged();
            System.out.println("[PlaylistOps] saved " + s.tracks().size()
                    + " entries to \"" + target.displayName() + "\"");
        } else {
            JOptionPane.showMessageDialog(s.component(),
                    "Could not write \"" + target.displayName() + "\".",
                    "Save list", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Load a playlist INTO the surface. When the surface already has
     *  entries the user decides replace / append. */
    public static void loadList(PlaylistSurface s) {
        PlaylistFile chosen = pickPlaylist(s.component(),
                "Load which playlist into " + s.surfaceTitle() + "?",
                "Load list", true);
        if (chosen == null) return;
        java.util.List<PlaylistFile.Track> incoming =
                new java.util.ArrayList<>(chosen.load().tracks());
        // An empty surface takes the incoming tracks directly, without asking.
        if (s.tracks().isEmpty()) { s.setTracks(incoming); return; }

        Object[] opts = { "Replace", "Append", "Cancel" };
        int pick = JOptionPane.showOptionDialog(s.component(),
                s.surfaceTitle() + " already has " + s.tracks().size() + " entries.",
                "Load list", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
        // Index 0 replaces with the incoming tracks as they are, and 1 appends while skipping
        // paths already present; Cancel or closing the dialog (-1) changes nothing. Neither branch
        // alters the selection.
        if (pick == 0) s.setTracks(incoming);
        else if (pick == 1) {
            java.util.List<PlaylistFile.Track> merged =
                    new java.util.ArrayList<>(s.tracks());
            java.util.Set<String> have = new java.util.HashSet<>();
            for (PlaylistFile.Track t : merged) have.add(t.path);
            for (PlaylistFile.Track t : incoming)
                if (have.add(t.path)) merged.add(t);
            s.setTracks(merged);
        }
    }

    // ── playlist picker + add-to-playlist ──────────────────────────────────

    /** List the library's playlists plus an "open a .m3u file…"
     *  escape hatch. Returns null if the user cancels. Shared by
     *  LOAD LIST and ADD PLAYLIST. */
    public static PlaylistFile pickPlaylist(JComponent parent, String prompt,
                                            String title, boolean allowBrowse) {
        PlaylistCatalog cat = PlaylistCatalog.get();
        // Options list the catalog's display names in its order, with the browse entry always
        // last.
        java.util.List<PlaylistFile> all = cat.list();
        java.util.List<String> options = new java.util.ArrayList<>();
        for (PlaylistFile p : all) options.add(p.displayName());
        final String BROWSE = "Browse for a .m3u...";
        if (allowBrowse) options.add(BROWSE);
        // This can only be true when browsing is not allowed and the library has no playlists.
        if (options.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "There are no playlists yet.\nCreate one from Local Library › Playlists.",
                    title, JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        String pick = (String) JOptionPane.showInputDialog(parent, prompt,
                title, JOptionPane.PLAIN_MESSAGE, null,
                options.toArray(), options.get(0));
        if (pick == null) return null;
        if (BROWSE.equals(pick)) {
            java.io.File f = NativeFileChooser.openFile(parent,
                    "Choose a playlist", null,
                    NativeFileChooser.filter("Playlists", "m3u", "m3u8"));
            if (f == null) return null;
            // The browsed file is registered with the catalog, and a new PlaylistFile is built
            // from it rather than looked up there.
            cat.register(Collections.singletonList(f));
            return new PlaylistFile(f);
        }
        // The choice is mapped back by display name, so when two playlists share a name the first
        // in the list is returned.
        for (PlaylistFile p : all)
            if (p.displayName().equals(pick)) return p;
        return null;
    }

    /** Pick an existing playlist or create a new one. */
    public static PlaylistFile pickOrCreatePlaylist(JComponent parent, String prompt,
                                                    String title) {
        PlaylistCatalog cat = PlaylistCatalog.get();
        final String NEW = "New playlist...";
        java.util.List<String> options = new java.util.ArrayList<>();
        // "New playlist..." comes first so it is the dialog's default; the existing names follow.
        options.add(NEW);
        options.addAll(cat.names());
        String pick = (String) JOptionPane.showInputDialog(parent, prompt,
                title, JOptionPane.PLAIN_MESSAGE, null,
                options.toArray(), options.get(0));
        if (pick == null) return null;
        if (NEW.equals(pick)) {
            String name = JOptionPane.showInputDialog(parent,
                    "New playlist name:", title, JOptionPane.PLAIN_MESSAGE);
            if (name == null) return null;
            // A failed create shows an error and still returns null, so callers treat it like a
            // cancel.
            PlaylistFile made = cat.create(name);
            if (made == null)
                JOptionPane.showMessageDialog(parent,
                        "Could not create that playlist.", title,
                        JOptionPane.ERROR_MESSAGE);
            return made;
        }
        // An existing name resolves through byName.
        return cat.byName(pick);
    }

    /** Append paths to a playlist, save, fire. Returns the number added. */
    public static int addToPlaylist(PlaylistFile playlist, java.util.List<String> paths) {
        // A return of 0 covers null or empty input, nothing appended, and a failed save alike, and
        // listeners are told only when tracks were both appended and saved.
        if (playlist == null || paths == null || paths.isEmpty()) return 0;
        int n = playlist.load().append(paths);
        if (n > 0 && playlist.save()) {
            PlaylistCatalog.get().fireChanged();
            return n;
        }
        return 0;
    }

    // ── shared UI plumbing ─────────────────────────────────────────────────

    private static JMenuItem item(String label, java.awt.event.ActionListener a) {
        JMenuItem mi = new JMenuItem(label);
        mi.addActionListener(a);
        return mi;
    }

    /** Move a menu's items into a submenu. setVisible/setEnabled on
     *  the items still flow through, because the parts are shared. */
    private static JMenu asSubmenu(String label, JPopupMenu src) {
        JMenu menu = new JMenu(label);
        while (src.getComponentCount() > 0) {
            java.awt.Component c = src.getComponent(0);
            src.remove(0);
            menu.add(c);
        }
        return menu;
    }

    private static void showAbove(JPopupMenu menu, JComponent anchor) {
        // The negative y offset of the menu's own height puts its bottom edge on the anchor's top
        // edge, so it opens upward over a bottom toolbar.
        menu.show(anchor, 0, -menu.getPreferredSize().height);
    }

    /**
     * Colors come from the current skin, with a small 9-point font and 3/8 pixel padding to keep
     * the row compact.
     */
    private static JButton popupButton(String text, SkinTheme sk,
                                       java.util.function.Consumer<JButton> onClick) {
        JButton b = new JButton(text);
        b.setFont(new Font("Dialog", Font.PLAIN, 9));
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBackground(sk.buttonBg);
        b.setForeground(sk.buttonPlayFg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.buttonBgTop),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The button passes itself to the handler, which lets every menu anchor to the button that
        // was clicked.
        b.addActionListener(e -> onClick.accept(b));
        return b;
    }
}

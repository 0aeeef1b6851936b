package DrabeRel.Playlists;

import javax.swing.JComponent;

/**
 * The model and view the PlaylistOps actions work against. tracks and selection indices must stay
 * consistent.
 */
public interface PlaylistSurface {

    /** The live content. */
    java.util.List<PlaylistFile.Track> tracks();
    /**
     * Callers always pass a newly built list.
     */
    void setTracks(java.util.List<PlaylistFile.Track> tracks);

    /** Selection is row indices into {@link #tracks()}. */
    int[] selectedRows();
    /**
     * Callers pass indices into the list most recently set.
     */
    void setSelectedRows(int[] rows);

    /** Parent for dialogs and menus. */
    JComponent component();

    /** Human name for dialogs. */
    String surfaceTitle();

    /** True when the surface persists on any change; clearing it then
     *  warns that the file on disk is emptied. */
    default boolean writesThrough() { return false; }

    /** The .m3u behind the surface, if it has one. Lets "Save list"
     *  write back to the SAME file instead of asking for a name. */
    default PlaylistFile backingPlaylist() { return null; }

    /** Whether the LIST OPTS button and submenu appear. */
    default boolean supportsListOps() { return true; }
}

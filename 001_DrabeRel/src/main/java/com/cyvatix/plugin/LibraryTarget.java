package com.cyvatix.plugin;

/**
 * Specifies which library a song-context-menu entry targets.
 * Used with {@link PluginContext#registerLibraryMenu(LibraryTarget, LibraryMenuProvider)}.
 */
public enum LibraryTarget {
    /** Karaoke song library only. */
    KARAOKE,
    /** Filler track library only. */
    FILLER,
    /** Both karaoke and filler libraries. */
    BOTH
}

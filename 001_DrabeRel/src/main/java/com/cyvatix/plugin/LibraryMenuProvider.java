package com.cyvatix.plugin;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * Functional interface for providing context menu items on library song rows.
 *
 * Register via {@link PluginContext#registerLibraryMenu(com.cyvatix.plugin.LibraryTarget, LibraryMenuProvider)}.
 */
@FunctionalInterface
public interface LibraryMenuProvider {
    /**
     * Builds a context menu item for the given songs.
     *
     * @param songs the selected song(s) from the library
     * @return a JMenuItem to add to the context menu
     */
    JMenuItem buildMenu(List<SongInfo> songs);
}

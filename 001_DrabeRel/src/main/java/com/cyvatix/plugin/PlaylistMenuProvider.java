package com.cyvatix.plugin;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * Functional interface for providing context menu items on playlist rows.
 */
@FunctionalInterface
public interface PlaylistMenuProvider {
    /**
     * Builds a context menu item for the given playlist entries.
     *
     * @param entries the selected playlist entries
     * @return a JMenuItem to add to the context menu
     */
    JMenuItem buildMenu(List<PlaylistEntryInfo> entries);
}

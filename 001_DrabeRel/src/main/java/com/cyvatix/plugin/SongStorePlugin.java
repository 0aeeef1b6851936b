package com.cyvatix.plugin;

import java.util.List;

/**
 * A plugin that sells songs to singers through the kiosk.
 */
public interface SongStorePlugin extends QUPPlugin {

    /**
     * Buys the song for the singer (or kiosk) and blocks until done. On success the
     * song is already imported with its external id equal to the entry's song id.
     */
    boolean onPurchaseRequested(CatalogEntry entry, String singerHashOrKiosk);

    /** Progress of the running download, 0-100. */
    int getDownloadProgress();

    /** Refreshes the catalogue; returns the number of entries. */
    int fetchCatalog();

    /**
     * These are the entries passed back to onPurchaseRequested; fetchCatalog refreshes the
     * catalogue.
     */
    List<CatalogEntry> getCachedCatalog();

    boolean requiresKJApproval();
}

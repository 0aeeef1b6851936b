/*
 * Answers the kiosk's questions about the engine by reading the store plugin registry, the static
 * kiosk and purchase settings, and the database manager reached through Main.fp. Nothing is cached
 * here, so each call sees the current settings. The database-backed methods return null or false
 * when the manager, its singer or song database, or the key is missing.
 */
package DrabeRel.SongStore;

import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Singer.Song;

import com.cyvatix.plugin.CatalogEntry;
import com.cyvatix.plugin.SongStorePlugin;

import java.util.List;
import java.util.Map;

/**
 * The real sources for {@link StoreKiosk.Env}: the DatabaseManager, the loaded
 * plugins and the live settings.
 */
final class EngineEnv implements StoreKiosk.Env {

    /**
     * Null until Main.fp exists, so every caller checks for null before touching the databases.
     */
    private static DatabaseManager dbm() {
        return Main.fp == null ? null : Main.fp.dbm;
    }

    @Override
    public Map<String, List<CatalogEntry>> catalogs() {
        return PluginLoader.getCatalogsByPlugin();
    }

    @Override
    public SongStorePlugin store(String pluginId) {
        for (SongStorePlugin s : PluginLoader.getSongStorePlugins()) {
            // The first loaded plugin whose id matches wins; null when none matches.
            if (pluginId.equals(s.getId())) return s;
        }
        return null;
    }

    @Override
    public boolean enabled() {
        // Loads the purchase settings if needed before the static field is read.
        StorePurchaseSettings.ensureLoaded();
        return StorePurchaseSettings.ENABLED;
    }

    @Override
    public boolean paidSystem() {
        return KioskConfigPane.USE_PAID_SYSTEM;
    }

    @Override
    public boolean chargePatron() {
        StorePurchaseSettings.ensureLoaded();
        // All three must hold: with CHARGE_PATRON on but party mode on, the patron pays nothing.
        return StorePurchaseSettings.CHARGE_PATRON
                && KioskConfigPane.USE_PAID_SYSTEM
                && !KioskConfigPane.PARTY_MODE;
    }

    @Override
    public int adderCents() {
        StorePurchaseSettings.ensureLoaded();
        return StorePurchaseSettings.ADDER_CENTS;
    }

    @Override
    public int costToSingCents() {
        return KioskConfigPane.COST_TO_SING;
    }

    @Override
    public boolean partyMode() {
        return KioskConfigPane.PARTY_MODE;
    }

    @Override
    public Integer balance(String singerHash) {
        DatabaseManager d = dbm();
        if (d == null || d.sdb == null || singerHash == null) return null;
        SingerDatabaseEntry e = d.sdb.getUserByHash(singerHash);
        // Null for an unknown singer, as Env.balance requires.
        return e == null ? null : e.creditBalance;
    }

    @Override
    public boolean debit(String singerHash, int cents) {
        DatabaseManager d = dbm();
        return d != null && d.sdb != null && d.sdb.debitSongPurchase(singerHash, cents);
    }

    @Override
    public String librarySongHash(String storeSongId) {
        DatabaseManager d = dbm();
        if (d == null || d.mdb == null || storeSongId == null) return null;
        // The store song id is looked up as the library's track code; a miss means the download
        // never reached the library.
        Song s = d.mdb.getSongByTricerasoftTrackcode(storeSongId);
        return s == null ? null : s.getSongHash();
    }

    @Override
    public void recordSale(int patronCents, int storeCents) {
        if (Main.accounting == null) return;
        // Patron credits are added only when positive, but the store cost is always recorded.
        if (patronCents > 0) Main.accounting.addTotalSongPurchaseCreditsUsed(patronCents);
        Main.accounting.addTotalSongPurchaseCostSpent(storeCents);
    }
}

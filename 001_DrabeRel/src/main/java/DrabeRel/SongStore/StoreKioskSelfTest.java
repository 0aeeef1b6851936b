package DrabeRel.SongStore;

import com.cyvatix.plugin.CatalogEntry;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SongStorePlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JPanel;

/**
 * Exercises the kiosk's server side against fake collaborators, so the things a
 * mistake here would lose money on -- double charging two buyers, taking a balance
 * below zero, charging once per repeat request, and a purchase that drags a song
 * onto the queue with no room for it -- are checked without a display, a plugin on
 * disk, or a live queue.
 *
 * <p>A fake {@link SongStorePlugin} stands in for a store: it blocks mid-purchase on
 * a latch and writes the library entry it is told about.
 */
public final class StoreKioskSelfTest {

    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        FakeEnv env = new FakeEnv();
        FakeStore store = new FakeStore(env);
        env.stores.put("com.cyvatix.songshop", store);

        List<CatalogEntry> cat = new ArrayList<>();
        // The brackets and line break are here to prove that catalog output rewrites them, since
        // the kiosk splits lines on "\n" and fields on "[NAME]=" tags.
        CatalogEntry a = entry("Artist [A]", "Song\nOne", "PH1", 2.49);   // hostile chars
        CatalogEntry b = entry("Artist B", "Song Two", "PH2", 1.99);
        cat.add(a); cat.add(b);
        env.catalogs.put("com.cyvatix.songshop", cat);

        String ha = StoreKiosk.kioskHash("com.cyvatix.songshop", "PH1");
        String hb = StoreKiosk.kioskHash("com.cyvatix.songshop", "PH2");

        StoreKiosk k = new StoreKiosk(env);
        StoreKiosk.catalogChanged();

        // Switched off: the kiosk says so, and a purchase is refused without work.
        env.enabled = false;
        check("turned off, the kiosk is told there is no store", "0".equals(k.catalogVersion()));
        check("turned off, a purchase is refused", k.purchase("s1", ha).startsWith("[STATUS]=FAIL[MESSAGE]="));
        env.enabled = true;

        // The catalog it serves: per-song id, separators neutralised so the fields
        // cannot be shifted, and in the venue currency.
        check("a kiosk hash is 40 hex characters", ha.matches("[0-9a-f]{40}"));
        check("and stable", ha.equals(StoreKiosk.kioskHash("com.cyvatix.songshop", "PH1")));

        String text = k.catalogText();
        String[] lines = text.split("\n");
        check("version line first, then one line per song",
              lines.length == 3 && lines[0].startsWith("[VERSION]=") && lines[0].contains("[DATE]="));
        check("brackets and line breaks in names cannot shift the fields",
              lines[1].equals("[ARTIST]=Artist (A)[TITLE]=Song One[CDID]=PH1[HASH]=" + ha + "[PRICE]=299"));

        // The version is what a kiosk compares: it moves with the catalog and not without.
        check("the version does not change unless the catalog does", k.catalogVersion().equals(k.catalogVersion()));
        String v1 = k.catalogVersion();
        env.charge = false;
        k.settingsChanged();
        check("not charging the patron lists the cost to sing, as the old file did",
              k.catalogText().contains("[CDID]=PH1[HASH]=" + ha + "[PRICE]=100"));
        check("and that is a new version, so kiosks fetch it", !v1.equals(k.catalogVersion()));
        env.charge = true;
        k.settingsChanged();

        // The zip a kiosk actually downloads: the fixed entry name is the whole point.
        File dir = Files.createTempDirectory("storekiosk").toFile();
        check("the zip is written", k.writeCatalogZip(dir));
        try (ZipFile z = new ZipFile(new File(dir, "tricerasoftdatabase.zip"))) {
            check("with the one entry the kiosk opens by name", z.getEntry("tricerasoftdatabase.txt") != null);
        }

        // Identifying a buyer: an unknown song is not ours; an unknown singer is refused.
        check("an unknown song is not ours", !k.owns("nope"));
        check("an unknown singer is refused",
              k.purchase("ghost", ha).equals("[STATUS]=FAIL[MESSAGE]=Error: Singer Database Entry NULL"));

        // Too poor to buy and to queue is refused outright, with the kiosk's wording
        // -- and nothing was fetched or charged.
        env.balances.put("poor", 100);
        // The poor singer holds 100 cents against 249 + 50, so the purchase is refused before the
        // store is called, which is why calls stays 0.
        check("a balance below price + adder is refused with the kiosk's wording",
              k.purchase("poor", ha).equals("[STATUS]=FAIL[MESSAGE]=SINGER DOES NOT HAVE ENOUGH CREDITS"));
        check("and nothing was bought", store.calls == 0);

        // First buyer starts a real purchase. It blocks, and its progress is whatever
        // the store last reported.
        env.balances.put("s1", 1000);
        store.gate = new CountDownLatch(1);
        String r = k.purchase("s1", ha);
        check("a purchase answers at once with a download hash (26-char prefix)",
              r.startsWith("[STATUS]=SUCCESS[MESSAGE]=") && r.length() > 26);
        // The success prefix "[STATUS]=SUCCESS[MESSAGE]=" is exactly 26 characters, so what
        // follows it is the download hash.
        String dl = r.substring(26);
        check("while running, the kiosk sees progress below 100",
              k.status(dl).startsWith("[STATUS]=SUCCESS[MESSAGE]=Progress="));
        // While the gate latch is held the store has not returned, so no debit can have happened
        // yet.
        check("and the patron has not been charged yet", env.balances.get("s1") == 1000);

        // A second patron buys the SAME song while it is in flight: one store
        // transaction, and only the buyer is charged.
        env.balances.put("s2", 1000);
        // This runs while s1's purchase is still blocked on the latch, so it must join that
        // purchase and not start a second store call.
        String r2 = k.purchase("s2", ha);
        check("a second patron buying the same song waits on the same purchase",
              r2.startsWith("[STATUS]=SUCCESS[MESSAGE]="));
        String r1again = k.purchase("s1", ha);
        check("the same patron asking again gets their own download back", r1again.equals(r));
        store.gate.countDown();
        waitDone(k, dl);
        // The single call covers all three requests for the same song, the first s1 request, the
        // s2 request and the repeat s1 request.
        check("the store was asked once", store.calls == 1);
        check("it was told a patron is buying", "s1".equals(store.lastSinger));
        // Complete means the library has it: the kiosk is handed the venue song and
        // queues it.
        String done = k.status(dl);
        check("complete, the kiosk gets the library hash to queue",
              done.equals("[STATUS]=SUCCESS[MESSAGE]=Download complete[HASH]=lib-PH1"));
        // 1000 - 701 = 299 cents, the 249-cent song plus the 50-cent adder; the buyer is charged
        // only at completion, never while the purchase is in flight.
        check("the buyer paid price + adder", env.balances.get("s1") == 701);
        check("the patron who waited paid nothing", env.balances.get("s2") == 1000);
        // The patron side is the full 299 cents, the store side is only the 249-cent catalog
        // price, so the adder stays with the venue.
        check("accounting saw one sale", env.patronCents == 299 && env.storeCents == 249);

        // Bought before: nothing is charged and nothing moves -- the song is already
        // in the venue, so the kiosk tells the patron as much instead of queueing a
        // second copy.
        check("a song the venue owns comes back as DUPLICATE, uncharged",
              k.purchase("s2", ha).equals("[STATUS]=FAIL[MESSAGE]=DUPLICATE[HASH]=lib-PH1")
              && env.balances.get("s2") == 1000);

        // A failed purchase reaches the kiosk as FAIL and costs nothing.
        store.fail = true;
        String rf = k.purchase("s2", hb);
        String dlf = rf.substring(26);
        waitDone(k, dlf);
        check("a failed purchase reaches the kiosk as FAIL",
              k.status(dlf).startsWith("[STATUS]=FAIL[MESSAGE]="));
        check("and costs the patron nothing", env.balances.get("s2") == 1000);
        store.fail = false;

        // "Success" with nothing importable is a failure to the patron, whatever the
        // store claimed -- and still costs nothing.
        store.importIt = false;
        String rn = k.purchase("s2", hb);
        String dln = rn.substring(26);
        waitDone(k, dln);
        check("success with no library song is a failure to the patron",
              k.status(dln).startsWith("[STATUS]=FAIL[MESSAGE]=") && env.balances.get("s2") == 1000);
        store.importIt = true;

        // A balance that covers the SONG but not queueing it is refused before there
        // is anything to debit -- the purchase must not reduce you to a song nobody
        // can play.
        env.balances.put("s4", 300);
        // 300 covers the 199-cent song but not the 199 + 50 + 100 needed to buy and then queue it.
        check("a balance that covers the song but not queueing it is refused",
              k.purchase("s4", hb).equals("[STATUS]=FAIL[MESSAGE]=SINGER DOES NOT HAVE ENOUGH CREDITS"));

        // Venues that give songs away (charge-patron off) still require the patron to
        // be able to afford to queue: no charge at purchase is not a licence to queue
        // for free.
        env.charge = false;
        // With charging off the song costs the patron nothing, but queueing still needs the
        // 100-cent cost to sing plus the 50-cent adder.
        env.balances.put("s5", 50);    // cannot cover 100 song cost + 50 adder
        check("even when the bar pays for the song, the patron must afford to queue it",
              k.purchase("s5", hb).equals("[STATUS]=FAIL[MESSAGE]=SINGER DOES NOT HAVE ENOUGH CREDITS"));
        env.charge = true;

        // A purchase that lands after the kiosk has given up watching is NOT charged.
        long savedWatch = StoreKiosk.WATCH_MS;
        // WATCH_MS is a shared static, so it is restored afterwards to keep the later checks on
        // the normal timeout.
        StoreKiosk.WATCH_MS = 200L;            // give up fast, so the test can wait it out
        env.balances.put("s6", 1000);
        store.gate = new CountDownLatch(1);
        String rw = k.purchase("s6", hb);
        String dlw = rw.substring(26);
        // 500 ms is well past the 200 ms watch window, so the store completes only after the kiosk
        // has given up.
        Thread.sleep(500);                     // the kiosk has stopped watching
        store.gate.countDown();
        // Plain polling is used because waitDone would count a timeout as a failed check.
        for (int i = 0; i < 200 && !k.isDone(dlw); i++) Thread.sleep(25);
        check("a song landing after the kiosk stopped watching is not charged",
              k.isDone(dlw) && env.balances.get("s6") == 1000);
        StoreKiosk.WATCH_MS = savedWatch;

        // A balance that does not cover the song AT COMPLETION is not charged below
        // zero: the song still reaches the venue and the patron keeps what they had.
        env.library.remove("PH2");             // so s3 actually completes
        env.balances.put("s3", 400);
        store.gate = new CountDownLatch(1);
        String rs = k.purchase("s3", hb);
        String dls = rs.substring(26);
        // The balance is drained while the purchase is blocked, so the completion-time debit of
        // 249 must fail rather than go negative.
        env.balances.put("s3", 10);            // debits elsewhere drained the balance
        store.gate.countDown();
        waitDone(k, dls);
        check("a balance that no longer covers it is never taken below zero",
              env.balances.get("s3") == 10);
        check("the song still completes for the patron",
              k.status(dls).startsWith("[STATUS]=SUCCESS[MESSAGE]=Download complete"));

        // Party mode: the song buys with no one in particular, and nothing is charged.
        cat.add(entry("C", "Three", "PH3", 1.0));
        StoreKiosk.catalogChanged();
        env.party = true;
        String hc = StoreKiosk.kioskHash("com.cyvatix.songshop", "PH3");
        // A null singer is accepted only because party mode is on, and chargePatron() is false
        // under party mode.
        String rp = k.purchase(null, hc);
        waitDone(k, rp.substring(26));
        check("party mode buys with no singer and charges no one",
              k.status(rp.substring(26)).startsWith("[STATUS]=SUCCESS[MESSAGE]=Download complete"));

        // An unknown download hash reads as not found, as the kiosk protocol expects.
        check("an unknown download hash reads as not found",
              k.status("zzz").equals("[STATUS]=FAIL[MESSAGE]=No such download found in queue"));

        System.out.println(failed == 0 ? "[storekiosk] === ALL PASSED ==="
                                       : "[storekiosk] === " + failed + " FAILED ===");
        // The non-zero exit code lets a build script detect failures without parsing the output.
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Polls until the purchase reports a non-progress status, or times out loudly. */
    private static void waitDone(StoreKiosk k, String dl) throws InterruptedException {
        // 200 polls at 25 ms give the 5-second limit named in the failure message.
        for (int i = 0; i < 200; i++) {
            String s = k.status(dl);
            // Any status without "Progress=" counts as finished, whether it reports success or
            // failure.
            if (!s.contains("Progress=")) return;
            Thread.sleep(25);
        }
        check("purchase " + dl + " finished within 5 s", false);
    }

    private static CatalogEntry entry(String artist, String title, String id, double price) {
        return new CatalogEntry(artist, title, id, price);
    }

    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  [PASS] " : "  [FAIL] ") + what);
        if (!ok) failed++;
    }

    // =========================================================================
    // collaborators

    static final class FakeEnv implements StoreKiosk.Env {
        final Map<String, List<CatalogEntry>> catalogs = new LinkedHashMap<>();
        final Map<String, SongStorePlugin> stores = new HashMap<>();
        final Map<String, Integer> balances = new HashMap<>();
        // The venue library a kiosk song becomes on completion, by song id.
        final Map<String, String> library = new HashMap<>();
        volatile boolean enabled = true;
        volatile boolean charge = true;
        volatile boolean party = false;
        int patronCents, storeCents;

        public Map<String, List<CatalogEntry>> catalogs() { return catalogs; }
        public SongStorePlugin store(String id) { return stores.get(id); }
        public boolean enabled() { return enabled; }
        public boolean paidSystem() { return true; }
        /**
         * Party mode overrides the charge flag, so no patron is charged in party mode whatever
         * charge holds.
         */
        public boolean chargePatron() { return charge && !party; }
        public int adderCents() { return 50; }
        public int costToSingCents() { return 100; }
        public boolean partyMode() { return party; }

        /**
         * These methods are synchronized because the purchase thread debits while the test thread
         * rewrites balances.
         */
        public synchronized Integer balance(String s) {
            return s == null ? null : balances.get(s);
        }
        public synchronized boolean debit(String s, int c) {
            Integer b = balances.get(s);
            // The debit refuses rather than go below zero, the behaviour the drained-balance check
            // relies on.
            if (b == null || b < c) return false;
            balances.put(s, b - c);
            return true;
        }
        public synchronized String librarySongHash(String id) { return library.get(id); }
        public synchronized void recordSale(int p, int st) { patronCents += p; storeCents += st; }
    }

    /** A store that takes however long its test holds its latch for. */
    static final class FakeStore implements SongStorePlugin {
        final FakeEnv env;
        volatile CountDownLatch gate;
        volatile boolean fail;
        volatile boolean importIt = true;
        volatile int calls;
        volatile String lastSinger;

        FakeStore(FakeEnv env) { this.env = env; }

        public boolean onPurchaseRequested(CatalogEntry e, String singer) {
            calls++;
            lastSinger = singer;
            // The gate is read once into a local, so a concurrent reset of the field cannot change
            // which latch is awaited.
            CountDownLatch g = gate;
            if (g != null) {
                // The 5-second timeout keeps a forgotten countDown from hanging the whole run.
                try { g.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                // The gate is cleared after one use so later purchases run without blocking unless
                // a new latch is set.
                gate = null;
            }
            if (fail) return false;
            if (importIt) {
                // The library is locked on env to match the synchronized FakeEnv methods that read
                // it.
                synchronized (env) { env.library.put(e.getSongId(), "lib-" + e.getSongId()); }
            }
            return true;
        }

        /**
         * Progress is fixed at 40, below 100, so an in-flight purchase always reports Progress=.
         */
        public int getDownloadProgress() { return 40; }
        public int fetchCatalog() { return 0; }
        public List<CatalogEntry> getCachedCatalog() { return new ArrayList<>(); }
        public boolean requiresKJApproval() { return false; }
        public String getId() { return "com.cyvatix.songshop"; }
        public String getName() { return "Fake"; }
        public String getVersion() { return "0"; }
        public String getAuthor() { return "test"; }
        public String getDescription() { return ""; }
        public void init(PluginContext c) {}
        public JPanel getConfigPanel() { return null; }
        public void shutdown() {}
    }
}

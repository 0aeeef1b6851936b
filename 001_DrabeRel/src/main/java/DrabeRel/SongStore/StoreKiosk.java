package DrabeRel.SongStore;

import com.cyvatix.plugin.CatalogEntry;
import com.cyvatix.plugin.SongStorePlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The kiosk's coupling to the song store. {@link Env} is all it can see of the
 * engine, and {@link EngineEnv} wires it to the real one.
 *
 * Ids. The hash the kiosk hands out for a store song is a digest of its
 * plugin id and song id, so two stores offering the same song id stay apart.
 *
 * Charge-on-success. A patron is charged only after the purchase completes,
 * and only while the kiosk is still polling for it; a ticket that joins a
 * purchase already running is free.
 */
public final class StoreKiosk {

    private static final Logger log = Logger.getLogger(StoreKiosk.class.getName());

    private static volatile StoreKiosk instance;

    /**
     * Double-checked. The volatile read skips the lock once the kiosk exists, and the second check
     * inside the lock stops two racing callers from each building one.
     */
    public static StoreKiosk get() {
        StoreKiosk k = instance;
        if (k == null) {
            synchronized (StoreKiosk.class) {
                if (instance == null) {
                    instance = new StoreKiosk(new EngineEnv());
                }
                k = instance;
            }
        }
        return k;
    }

    /** The seam onto the engine. */
    public interface Env {
        Map<String, List<CatalogEntry>> catalogs();
        SongStorePlugin store(String pluginId);
        boolean enabled();
        boolean paidSystem();
        boolean chargePatron();
        int adderCents();
        int costToSingCents();
        boolean partyMode();
        /** Null when the singer is unknown. */
        Integer balance(String singerHash);
        boolean debit(String singerHash, int cents);
        /** The song hash for a completed download, or null if it never reached the library. */
        String librarySongHash(String storeSongId);
        void recordSale(int patronCents, int storeCents);
    }

    /** One store song as the kiosk knows it. */
    static final class Item {
        final String pluginId;
        final CatalogEntry entry;
        final String hash;

        Item(String pluginId, CatalogEntry entry, String hash) {
            this.pluginId = pluginId;
            this.entry = entry;
            this.hash = hash;
        }

        /** What the plugin charges, in cents. */
        int priceCents() {
            // Rounds rather than truncates. 1.99 * 100.0 is just under 199, so a plain cast would
            // give 198, while round gives 199.
            return (int) Math.round(entry.getPrice() * 100.0);
        }
    }

    /**
     * 15 minutes, or 900,000 ms. After this, status() answers FAIL, but the job itself keeps
     * running.
     */
    static final long MAX_PURCHASE_MS = 15L * 60L * 1000L;
    /**
     * A ticket not polled within this many ms of completion is not charged.
     */
    static volatile long WATCH_MS = 15_000;

    /** The kiosk's stable hash for a store song. See the class doc. */
    static String kioskHash(String pluginId, String songId) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The newline separator keeps ("ab","c") and ("a","bc") from hashing alike.
            byte[] d = md.digest((pluginId + "\n" + songId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(40);
            // 20 digest bytes give 40 lowercase hex characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // SHA-1 and SHA-256 are required on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    private final Env env;
    private Map<String, Item> index = Collections.emptyMap();
    /**
     * -1 matches no generation, so the first index() call always builds.
     */
    private int indexedGeneration = -1;
    private String dumpedVersion;
    private String cachedKey, cachedText;

    /**
     * Insertion-ordered. Any iteration must hold this map's own lock, as ticketFor, ticketsOf and
     * describe do. Guard running with synchronized(running).
     */
    private final Map<String, Ticket> tickets = Collections.synchronizedMap(new LinkedHashMap<>());
    /** kiosk hash -> the in-progress purchase, so one song is bought at most once. */
    private final Map<String, Job> running = new HashMap<>();

    StoreKiosk(Env env) {
        this.env = env;
    }

    /** One purchase. */
    final class Job {
        final Item item;
        /** True once the job has finished, successfully or not. */
        volatile boolean done;
        volatile boolean failed;
        volatile String message = "";
        volatile String songHash;
        final long started = System.currentTimeMillis();

        Job(Item item) {
            this.item = item;
        }
    }

    /** One patron's claim on a job. Several can point at the same job. */
    static final class Ticket {
        final String downloadHash;
        final String singerHash;
        final Job job;
        /** What to take from this singer when the job completes. 0 when nothing is charged. */
        final int chargeCents;
        /** Last time the client asked about it; the charge only counts for a singer still watching. */
        volatile long lastPoll = System.currentTimeMillis();

        Ticket(String downloadHash, String singerHash, Job job, int chargeCents) {
            this.downloadHash = downloadHash;
            this.singerHash = singerHash;
            this.job = job;
            this.chargeCents = chargeCents;
        }
    }

    // ---------------------------------------------------------------- catalog

    private static volatile int catalogGeneration = 0;
    public static final String FAIL = "[STATUS]=FAIL[MESSAGE]=";
    public static final String OK = "[STATUS]=SUCCESS[MESSAGE]=";

    /** The store catalogs changed: the index is rebuilt on next use. */
    public static void catalogChanged() {
        // Bumping the generation makes both index() and the catalogText cache key stale.
        catalogGeneration++;
    }

    /** A pricing setting changed: the shown prices must follow. */
    public void settingsChanged() {
        catalogGeneration++;
    }

    public boolean active() {
        return env.enabled() && !index().isEmpty();
    }

    private synchronized Map<String, Item> index() {
        // Read once. The index is then labelled with the generation it was built from, and a bump
        // during the build causes another rebuild on the next call.
        int gen = catalogGeneration;
        if (gen == indexedGeneration) return index;
        Map<String, Item> m = new LinkedHashMap<>();
        for (Map.Entry<String, List<CatalogEntry>> e : env.catalogs().entrySet()) {
            // A catalog from a plugin that has gone away is not sellable.
            if (env.store(e.getKey()) == null) continue;
            for (CatalogEntry c : e.getValue()) {
                if (c == null || c.getSongId() == null || c.getSongId().isBlank()) continue;
                String h = kioskHash(e.getKey(), c.getSongId());
                // First store wins; a second store offering the same id cannot shadow it.
                m.putIfAbsent(h, new Item(e.getKey(), c, h));
            }
        }
        index = m;
        indexedGeneration = gen;
        return index;
    }

    /** The catalog text, cached until the index or the pricing changes. */
    synchronized String catalogText() {
        Map<String, Item> idx = index();
        // The key includes every pricing input, so a price change rebuilds the text even when
        // settingsChanged is not called.
        String key = indexedGeneration + "/" + env.chargePatron() + "/" + env.costToSingCents() + "/" + env.adderCents();
        if (key.equals(cachedKey)) return cachedText;

        StringBuilder body = new StringBuilder();
        for (Item it : idx.values()) {
            // Charging patrons: store price plus adder, e.g. 199 + 50 = 249. Otherwise every song
            // shows the flat cost to sing.
            int price = env.chargePatron() ? it.priceCents() + env.adderCents() : env.costToSingCents();
            body.append("[ARTIST]=").append(field(it.entry.getArtist()))
                .append("[TITLE]=").append(field(it.entry.getTitle()))
                .append("[CDID]=").append(field(it.entry.getSongId()))
                .append("[HASH]=").append(it.hash)
                .append("[PRICE]=").append(price)
                .append('\n');
        }
        String version = versionOf(body.toString());
        // VERSION and DATE carry the same value. catalogVersion and writeCatalogZip cut the
        // version out between "[VERSION]=" and "[DATE]=", so this header order must stay.
        cachedText = "[VERSION]=" + version + "[DATE]=" + version + "\n" + body;
        cachedKey = key;
        return cachedText;
    }

    /** Brackets and line breaks in a value would break the field framing. */
    static String field(String s) {
        if (s == null) return "";
        // "Song [Live]" becomes "Song (Live)".
        return s.replace('[', '(').replace(']', ')').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * A positive version number from 56 bits of the body's digest, so it
     * changes whenever the catalog does.
     */
    static String versionOf(String body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            long v = 0;
            // The first 7 bytes are read big-endian, giving 56 bits, so the long is never
            // negative. A zero result becomes 1, keeping "0" free to mean no catalog.
            for (int i = 0; i < 7; i++) v = (v << 8) | (d[i] & 0xff);
            return Long.toString(v == 0 ? 1 : v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String catalogVersion() {
        // "0" tells the client there is no store catalog.
        if (!active()) return "0";
        String t = catalogText();
        return t.substring("[VERSION]=".length(), t.indexOf("[DATE]="));
    }

    public synchronized boolean writeCatalogZip(File wwwTemp) {
        if (!active()) return false;
        String text = catalogText();
        String version = text.substring("[VERSION]=".length(), text.indexOf("[DATE]="));
        File zip = new File(wwwTemp, "tricerasoftdatabase.zip");
        // Skips the rewrite when this version is already on disk.
        if (version.equals(dumpedVersion) && zip.isFile()) return true;
        try {
            // The zip is built in memory first, so a failure here leaves no file behind.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bytes)) {
                z.putNextEntry(new ZipEntry("tricerasoftdatabase.txt"));
                z.write(text.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            wwwTemp.mkdirs();
            // Written under a .part name and moved into place only when complete.
            File tmp = new File(wwwTemp, "tricerasoftdatabase.zip.part");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bytes.writeTo(out);
            }
            Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Set only after the move succeeds, so a failed write is retried on the next call.
            dumpedVersion = version;
            log.info("Kiosk store catalog written: " + index().size() + " songs, version " + version);
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not write the kiosk store catalog", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- purchase

    public boolean owns(String kioskSongHash) {
        return kioskSongHash != null && index().containsKey(kioskSongHash);
    }

    /** Returns the protocol reply: [STATUS]=SUCCESS[MESSAGE]=&lt;downloadHash&gt; or [STATUS]=FAIL[MESSAGE]=&lt;why&gt;. */
    public String purchase(String singerHash, String kioskSongHash) {
        if (!env.enabled())
            return FAIL + "Song purchases are turned off at this venue.";
        Item item = index().get(kioskSongHash);
        if (item == null)
            return FAIL + "That song is no longer in the store.";

        // Checked up front, but only advisory: another purchase may spend
        // these credits before this one finishes.
        Integer balance = null;
        // In party mode the balance is never fetched. It stays null, which skips the credit check
        // below.
        if (!env.partyMode()) {
            balance = env.balance(singerHash);
            if (balance == null)
                return FAIL + "Error: Singer Database Entry NULL";
        }

        int charge = env.chargePatron() ? item.priceCents() + env.adderCents() : 0;
        // Example: charge 249, plus a cost to sing of 100, means 349 needed. Only the charge is
        // debited later by this class.
        int needed = charge + (env.paidSystem() && !env.partyMode() ? env.costToSingCents() : 0);

        if (needed > 0 && balance != null && balance < needed)
            return FAIL + "SINGER DOES NOT HAVE ENOUGH CREDITS";

        // The song is already in the library, so nothing is bought and the library hash is
        // returned.
        String owned = env.librarySongHash(item.entry.getSongId());
        if (owned != null)
            return FAIL + "DUPLICATE[HASH]=" + owned;

        // Claim the job atomically: two singers (or a repeat tap) must share
        // one download, and only one of them starts it.
        Job job;
        boolean start = false;
        synchronized (running) {
            job = running.get(kioskSongHash);
            // A job marked done that runJob has not yet removed counts as absent, so a failed
            // purchase can be retried.
            if (job != null && job.done) job = null;
            if (job == null) {
                job = new Job(item);
                running.put(kioskSongHash, job);
                start = true;
            } else {
                // Joining a purchase already running is free.
                charge = 0;
                // Locks tickets while holding running. The lock order here is running, then
                // tickets.
                if (sameSingerWaiting(job, singerHash)) {
                    // The same singer gets their existing ticket back.
                    Ticket t = ticketFor(job, singerHash);
                    return OK + t.downloadHash;
                }
            }
        }

        // The download hash is random and separate from the kiosk hash. Each ticket gets its own.
        String dl = UUID.randomUUID().toString().replace("-", "");
        // Party mode never charges, whatever chargePatron says.
        Ticket t = new Ticket(dl, singerHash, job, env.partyMode() ? 0 : charge);
        // The ticket is registered before the job starts, so firstSinger and the charge loop in
        // runJob can see it.
        tickets.put(dl, t);

        if (start) startJob(job);

        log.info("Kiosk purchase " + dl + ": " + item.entry + " for singer " + singerHash
                + (t.chargeCents > 0 ? ", " + t.chargeCents + " credits on success" : ", no charge"));
        return OK + dl;
    }

    private boolean sameSingerWaiting(Job job, String singerHash) {
        return ticketFor(job, singerHash) != null;
    }

    private Ticket ticketFor(Job job, String singerHash) {
        synchronized (tickets) {
            for (Ticket t : tickets.values()) {
                if (t.job == job && t.singerHash != null && t.singerHash.equals(singerHash)) return t;
            }
        }
        return null;
    }

    private void startJob(Job job) {
        Thread th = new Thread(() -> runJob(job), "StoreKiosk-Purchase");
        // Daemon, so a plugin that never returns does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }

    /** Runs on the job's thread. */
    void runJob(Job job) {
        Item item = job.item;
        // Looked up again here, since the plugin may have unloaded after the index was built.
        SongStorePlugin store = env.store(item.pluginId);

        boolean ok = false;
        try {
            if (store == null) {
                job.message = "The song store is not running. Please see the KJ.";
            } else {
                String who = firstSinger(job);
                // "kiosk" is passed when no ticket carries a singer hash.
                ok = store.onPurchaseRequested(item.entry, who == null ? "kiosk" : who);
                if (!ok) job.message = "The purchase did not go through. Please see the KJ.";
            }
        } catch (Throwable t) {
            // A plugin must never take the kiosk down with it.
            log.log(Level.WARNING, "Store purchase threw for " + item.entry, t);
            job.message = "The purchase did not go through. Please see the KJ.";
        }

        // The plugin's success counts only once the song is found in the library.
        String hash = ok ? env.librarySongHash(item.entry.getSongId()) : null;
        if (ok && hash == null) {
            ok = false;
            job.message = "The song was bought but did not reach the library. Please see the KJ.";
            log.warning("Store reported success but " + item.entry.getSongId() + " is not in the library");
        }

        long now = System.currentTimeMillis();
        if (ok) {
            job.songHash = hash;
            int storeCents = item.priceCents();
            int patronCents = 0;
            // Charge every singer still watching, exactly once.
            for (Ticket t : ticketsOf(job)) {
                if (t.chargeCents <= 0) continue;
                // Example: last poll at t, completion at t + 20 s. That is over 15 s, so this
                // ticket goes free.
                if (now - t.lastPoll > WATCH_MS) {
                    // They walked off the kiosk before it finished.
                    log.warning("Purchase " + t.downloadHash + " finished after the kiosk stopped watching; the patron is not charged");
                    continue;
                }
                // Fails when the balance was spent elsewhere meanwhile. The song still counts as
                // bought.
                if (env.debit(t.singerHash, t.chargeCents)) {
                    patronCents += t.chargeCents;
                } else {
                    log.warning("Could not take " + t.chargeCents + " credits from " + t.singerHash
                            + " for " + item.entry + ": balance no longer covers it");
                }
            }
            // The store cost is recorded once per job, however many tickets share it.
            env.recordSale(patronCents, storeCents);
        } else {
            job.failed = true;
            log.warning("Kiosk purchase failed for " + item.entry + ": " + job.message);
        }
        // Written last, after songHash, failed and message. A reader that sees done as true
        // through this volatile also sees those writes.
        job.done = true;

        synchronized (running) {
            // Removed only if still mapped to this job, so a newer job under the same hash is left
            // in place.
            if (running.get(item.hash) == job) running.remove(item.hash);
        }
    }

    private String firstSinger(Job job) {
        for (Ticket t : ticketsOf(job)) if (t.singerHash != null) return t.singerHash;
        return null;
    }

    private List<Ticket> ticketsOf(Job job) {
        List<Ticket> out = new ArrayList<>();
        synchronized (tickets) {
            for (Ticket t : tickets.values()) if (t.job == job) out.add(t);
        }
        return out;
    }

    /**
     * Reports "[STATUS]=SUCCESS[MESSAGE]=Progress=NN" while the plugin
     * downloads, then "[STATUS]=SUCCESS[MESSAGE]=Download complete[HASH]=..."
     * or a FAIL frame.
     */
    public String status(String downloadHash) {
        if (downloadHash == null) return FAIL + "Hash was null, nothing to check.";
        Ticket t = tickets.get(downloadHash);
        if (t == null) return FAIL + "No such download found in queue";
        // Each poll refreshes lastPoll, and that decides whether this ticket is charged.
        t.lastPoll = System.currentTimeMillis();
        Job job = t.job;

        if (job.done) {
            return job.failed
                    ? FAIL + job.message
                    : OK + "Download complete" + "[HASH]=" + job.songHash;
        }
        // Only the reply changes. The job runs on and may still charge a singer who keeps polling.
        if (System.currentTimeMillis() - job.started > MAX_PURCHASE_MS)
            return FAIL + "The purchase is taking too long. Please see the KJ.";

        // Stays -1 when the plugin is gone or throws, and is reported as 0.
        int p = -1;
        SongStorePlugin store = env.store(job.item.pluginId);
        if (store != null) {
            try {
                p = store.getDownloadProgress();
            } catch (Throwable ignored) {
            }
        }
        // Progress is capped at 99 until the job is done.
        return OK + "Progress=" + Math.max(0, Math.min(99, p));
    }

    /** Whether the purchase behind a download has finished. */
    boolean isDone(String downloadHash) {
        Ticket t = tickets.get(downloadHash);
        // False for an unknown download hash.
        return t != null && t.job.done;
    }

    /** True for a download this kiosk issued. */
    public boolean ownsDownload(String downloadHash) {
        return downloadHash != null && tickets.containsKey(downloadHash);
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        // Held for the whole loop, as iterating a synchronizedMap requires.
        synchronized (tickets) {
            int i = 1;
            for (Ticket t : tickets.values()) {
                sb.append(i++)
                  .append(" - Store purchase [").append(t.downloadHash).append("] - ")
                  .append(t.job.item.entry).append(" - Singer [").append(t.singerHash).append("] - ")
                  .append("Done? [").append(t.job.done).append("] - ")
                  .append("Failed? [").append(t.job.failed).append("] - ")
                  .append("Charge [").append(t.chargeCents).append("]\n");
            }
        }
        return sb.toString();
    }
}

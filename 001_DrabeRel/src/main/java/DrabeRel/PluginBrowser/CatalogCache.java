package DrabeRel.PluginBrowser;

import DrabeRel.Components.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * The plugin catalog on disk, and the methods that refresh it.
 *
 * <p>It keeps what the site serves: index.json, components.json, and the
 * icons and previews they name. Reading the cache makes no request; only
 * {@link #refresh} and {@link #fetchPreview} go to the network.
 *
 * <p><b>A failed refresh changes nothing.</b> Both files are downloaded into
 * temporary files and parsed first, and the cached ones are replaced only
 * once a complete, non-empty catalog is in hand.
 */
public final class CatalogCache {

    /**
     * The published catalog host and its API major. The protocol version is
     * in the path. -Dqup.catalogBase replaces the whole base, see {@link #base()}.
     */
    public static final String DEFAULT_BASE = "https://catalog-host.example/plugins/api/v1";

    /** The base to use: the system property when one is set,
     *  otherwise the published host. */
    public static String base() {
        String b = System.getProperty("qup.catalogBase");
        // A blank property counts as unset, so an empty -Dqup.catalogBase falls back to the
        // published host rather than producing relative URLs.
        return (b != null && !b.isBlank()) ? b.trim() : DEFAULT_BASE;
    }

    private final File dir;
    private final String baseUrl;

    public CatalogCache(final File dir, final String baseUrl) {
        this.dir = dir;
        // One trailing slash is stripped so that base + "/" + name never doubles it: "…/v1/" and
        // "…/v1" both become "…/v1/index.json". Only one is removed, and a null baseUrl throws
        // here.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** The index file itself, so it can be handed to {@link RepoIndex#parse}. */
    public File indexFile() { return new File(dir, "index.json"); }
    public File componentsFile() { return new File(dir, "components.json"); }
    public File iconsDir() { return new File(dir, "icons"); }

    /**
     * The icon a catalog entry points at, resolved INSIDE the icons dir --
     * or null. The path comes from the catalog, so it is reduced to its own
     * file name and that name must be plain, not dot-leading, and end in .png.
     */
    public static File iconFile(final File iconsDir, final String icon) {
        if (icon == null || icon.isEmpty()) return null;
        // lastIndexOf returns -1 when there is no slash, so the whole string is kept; for
        // "../../x.png" only "x.png" survives.
        final var name = icon.substring(icon.lastIndexOf('/') + 1);  // a backslash stays in and fails the pattern
        // The first character may not be a dot, which refuses ".png" and "..png"; only ASCII
        // letters, digits, dot, underscore and hyphen pass, and the name must end in exactly
        // ".png".
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.png")) return null;
        return new File(iconsDir, name);
    }

    /** Cache validators (ETag / Last-Modified) per file. Kept beside the
     *  catalog, not inside it: the catalog is what the server sent and this
     *  is an HTTP fact. */
    private File metaFile() { return new File(dir, "catalog.etag"); }

    public File previewsDir() { return new File(dir, "previews"); }

    /** The preview image an entry names for the given mode, downloaded once
     *  into the previews dir and reused after that. Null when the entry names
     *  none, the name is refused, or the image cannot be had. BLOCKING. */
    public File fetchPreview(final RepoIndex.Entry e, final String mode) {
        // A mode the entry does not name gives null here, and iconFile turns that into a null
        // return.
        final String rel = e.previews.get(mode);
        final File dest = iconFile(previewsDir(), rel);  // same name rules as icons
        if (dest == null) return null;
        // An existing file is reused without any request, so a preview is never refreshed once it
        // is on disk.
        if (dest.isFile()) return dest;
        final String url = rel.startsWith("https://") ? rel : baseUrl + "/" + rel;
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "DrabeRel");
            if (c.getResponseCode() != 200) return null;
            final File tmp = File.createTempFile("qup-preview-", ".png");
            try (InputStream in = c.getInputStream()) {
                // Previews over 8 MiB are dropped.
                final byte[] bytes = in.readNBytes(8 * 1024 * 1024 + 1);
                // Reading one byte past the limit tells an image of exactly 8 MiB (8,388,608
                // bytes, kept) apart from a larger one (dropped) without reading the whole stream.
                if (bytes.length > 8 * 1024 * 1024) { tmp.delete(); return null; }
                Files.write(tmp.toPath(), bytes);
            }
            // Only bytes that ImageIO can decode are moved into the previews dir; anything else is
            // deleted, so a file found there later is a decodable image.
            if (ImageIO.read(tmp) == null) { tmp.delete(); return null; }
            final File d = previewsDir();
            if (!d.isDirectory() && !d.mkdirs()) { tmp.delete(); return null; }
            // The image is written to a temporary file first and moved in afterwards, so a cut-off
            // download never leaves a partial file under the final name.
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dest;
        } catch (Exception ex) {
            System.err.println("[browser] preview " + rel + ": " + ex);
            return null;
        }
    }

    /* =================================================================
       Reading what is already there. Synchronous, cheap, network-free.
       ================================================================= */

    public boolean hasCache() { return indexFile().isFile(); }

    /** The cached catalog, or null when none has ever arrived (including a
     *  cache that is corrupt enough not to parse). Never throws: an empty
     *  Browser in a first-ever session is information, not an error. */
    public RepoIndex readCached(final String platform) {
        if (!hasCache()) return null;
        try (var idx = new FileInputStream(indexFile());
             var comp = componentsFile().isFile() ? new FileInputStream(componentsFile()) : null) {
            return RepoIndex.parse(idx, comp, platform);
        } catch (Exception ex) {
            // The tab is empty, say why; one good refresh fixes it.
            System.err.println("[browser] cached catalog will not parse: " + ex);
            return null;
        }
    }

    /* =================================================================
       Refreshing from the server.
       ================================================================= */

    public enum Result { UPDATED, UNCHANGED, UNREACHABLE }

    /**
     * Pull index.json and components.json, and the icons they name. BLOCKING:
     * call from a worker thread. Returns what happened; a failure is reported
     * as UNREACHABLE, not thrown.
     */
    public Result refresh(final String platform) {
        // If the validators cannot be loaded the result is empty Properties, which sends no
        // conditional headers and leads to a full download.
        final var meta = loadMeta();
        try {
            // Into temporaries first: if a transfer is cut off, whatever was
            // cached before is still exactly what the Browser tab shows.
            final File tmpIndex = fetch("index.json", meta.getProperty("index.etag"),
                meta.getProperty("index.modified"), meta, "index");
            if (tmpIndex == null) {
                // 304: not modified. The cached icons are still valid; fetch
                // only the ones that are missing.
                final var cached = readCached(platform);
                // false: only icons that are not on disk yet are fetched.
                if (cached != null) fetchIcons(cached, false);
                return Result.UNCHANGED;
            }
            // components.json is fetched without validators every time the index has changed, so
            // it always comes back in full. Its own validators are recorded but never sent.
            final File tmpComponents = fetch("components.json", null, null, meta, "components");
            // The new files must parse together before either replaces the cache.
            try (var idx = new FileInputStream(tmpIndex);
                 var comp = tmpComponents != null ? new FileInputStream(tmpComponents) : null) {
                // Parsing happens with the temporaries still in place. A parse exception falls to
                // the catch below as UNREACHABLE, before either cached file is touched.
                var parsed = RepoIndex.parse(idx, comp, platform);
                // An empty catalog parses, but cached it would blank a working
                // Browser tab. UNREACHABLE leaves the cache alone.
                if (parsed.plugins().isEmpty()) {
                    System.err.println("[browser] refused a catalog with no plugins in it");
                    // The temporaries are left where they are and the validators are not saved, so
                    // the next refresh downloads both files again instead of getting a 304.
                    return Result.UNREACHABLE;
                }
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The index is moved before components. If the second move fails, the new index sits
            // beside the old components and the result is UNREACHABLE.
            Files.move(tmpIndex.toPath(), indexFile().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            if (tmpComponents != null) Files.move(tmpComponents.toPath(), componentsFile().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            // Validators are saved only after both moves, so a 304 can only ever refer to an index
            // that is actually in the cache.
            saveMeta(meta);
            // Icons, now against the fresh copy, forced: if the index moved
            // it moved because something on it moved.
            final var fresh = readCached(platform);
            // true: every icon the new catalog names is downloaded again, even one already on
            // disk.
            if (fresh != null) fetchIcons(fresh, true);
            return Result.UPDATED;
        } catch (Exception ex) {
            System.err.println("[browser] catalog refresh failed: " + ex);
            return Result.UNREACHABLE;
        }
    }

    /**
     * One file into a temporary file, returning the temporary -- or null for
     * a 304, which is the whole point of sending validators, and not an
     * error; the caller already has the file.
     */
    private File fetch(final String name, final String etag, final String modified,
                       final Properties meta, final String key) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/" + name).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);   // JSON is small; this is generous
        c.setRequestProperty("User-Agent", "DrabeRel");
        if (etag != null) c.setRequestProperty("If-None-Match", etag);
        if (modified != null) c.setRequestProperty("If-Modified-Since", modified);
        final int code = c.getResponseCode();
        // A 304 writes no temporary file and leaves the meta entries unchanged.
        if (code == 304) return null;
        if (code != 200) throw new IOException(name + ": HTTP " + code);
        final File tmp = File.createTempFile("qup-catalog-", ".json");
        try (var in = c.getInputStream()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Store the validators it came with, when it came with any; without
        // them the next refresh is a full download.
        final String newEtag = c.getHeaderField("ETag");
        final String newMod = c.getHeaderField("Last-Modified");
        if (newEtag != null) meta.setProperty(key + ".etag", newEtag);
        if (newMod != null) meta.setProperty(key + ".modified", newMod);
        return tmp;
    }

    /**
     * all=false fetches only missing icons; all=true fetches every one again. A failure for one
     * icon is logged and the loop goes on, except when the icons dir cannot be created, which ends
     * the whole pass.
     */
    private void fetchIcons(final RepoIndex index, final boolean all) {
        final File icons = iconsDir();
        for (final var entry : index.all()) {
            final File dest = iconFile(icons, entry.icon);  // rejects anything but a plain file name
            if (dest == null) continue;
            if (!all && dest.isFile()) continue;           // already here
            final String url = entry.icon.startsWith("https://")
                ? entry.icon : baseUrl + "/" + entry.icon; // absolute URLs as given, otherwise relative to the base
            try {
                final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", "DrabeRel");
                if (c.getResponseCode() != 200) continue;   // a missing icon is not worth failing on
                // Icons over 512 KiB are dropped. Each icon is moved into
                // place on its own, so there is no all-or-nothing here.
                final File tmp = File.createTempFile("qup-icon-", ".png");
                boolean good = false;
                try (var in = c.getInputStream()) {
                    // One byte past 512 KiB tells an icon of exactly 524,288 bytes (kept) apart
                    // from a larger one (dropped).
                    final var bytes = in.readNBytes(512 * 1024 + 1);
                    if (bytes.length <= 512 * 1024) {
                        Files.write(tmp.toPath(), bytes);
                        good = true;
                    }
                }
                // A .png that does not decode is not an icon; its temporary
                // file is deleted rather than left behind.
                if (good && ImageIO.read(tmp) == null) good = false;
                if (good) {
                    // If the dir cannot be created, no later icon could be stored either, so the
                    // pass stops here.
                    if (!icons.isDirectory() && !icons.mkdirs()) { tmp.delete(); return; }
                    Files.move(tmp.toPath(), dest.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                } else {
                    tmp.delete();
                }
            } catch (Exception ex) {
                System.err.println("[browser] icon " + entry.icon + ": " + ex);
            }
        }
    }

    /* =================================================================
       Validators
       ================================================================= */

    private Properties loadMeta() {
        final var p = new Properties();
        final File f = metaFile();
        // An unreadable meta file is treated as if it did not exist, which costs one full download
        // and nothing more.
        if (f.isFile()) try (var in = new FileInputStream(f)) { p.load(in); } catch (IOException ignored) { }
        return p;
    }

    private void saveMeta(final Properties p) {
        try (var out = new FileOutputStream(metaFile())) {
            p.store(out, "plugin catalog cache validators");
        } catch (IOException ex) {
            // Lost validators cost one extra download; they do not cost the
            // data. Say so and carry on.
            System.err.println("[browser] could not record catalog validators: " + ex);
        }
    }

    /* =================================================================
       Reporting, for the tab to print.
       ================================================================= */

    /** When the cached index file was last written, for the button's
     *  caption. Null when there is no cache. */
    public String cachedWhen() {
        if (!hasCache()) return null;
        // This uses the file's modification time in the JVM's default time zone, so it shows when
        // the cache was written locally, not the catalog's "generated" date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(indexFile().lastModified()));
    }

    /** Seed the cache without the network: the index and components, bytes
     *  as the server would have sent them. For tests. */
    void seed(final byte[] index, final byte[] components) throws IOException {
        // This writes straight to the final names, with no temporary files or validators; a null
        // components leaves any existing components.json in place.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Files.write(indexFile().toPath(), index);
        if (components != null) Files.write(componentsFile().toPath(), components);
    }

    /* =================================================================
       Live confirmation against the real server.  java CatalogCache [base] [dir]
       ================================================================= */

    static byte[] utf8(final String s) { return s.getBytes(StandardCharsets.UTF_8); }

    public static void main(final String[] args) throws Exception {
        final String base = args.length > 0 ? args[0] : DEFAULT_BASE;
        final File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("catalog-fetch").toFile();
        final String platform = Platform.current();
        final var cache = new CatalogCache(dir, base);
        System.out.println("[catalog] " + base + "  (" + platform + ")");

        long t0 = System.currentTimeMillis();
        // The first run always passes whatever validators the dir already holds, so with a reused
        // dir it may report UNCHANGED.
        var r = cache.refresh(platform);
        System.out.println("[catalog] first fetch : " + r + "  (" + (System.currentTimeMillis() - t0) + " ms)");

        var idx = cache.readCached(platform);
        if (idx == null) { System.out.println("[catalog] nothing usable came back"); System.exit(1); }
        System.out.println("[catalog] " + idx.plugins().size() + " plugins, generated " + idx.generated()
            + ", engine " + idx.engine());
        for (String rej : idx.rejected()) System.out.println("[catalog] rejected: " + rej);

        // A second fetch with the validators the first one stored must come
        // back UNCHANGED.
        r = cache.refresh(platform);
        System.out.println("[catalog] second fetch: " + r
            + (r == Result.UNCHANGED ? "  (conditional GET works)" : "  *** expected UNCHANGED ***"));

        // Every package URL the catalog hands out has to answer at the size
        // the index states.
        int missing = 0;
        for (var e : idx.plugins()) {
            final HttpURLConnection h = (HttpURLConnection) new URL(e.packageUrl).openConnection();
            h.setRequestMethod("HEAD");
            h.setConnectTimeout(10000);
            h.setReadTimeout(15000);
            final int code = h.getResponseCode();
            final long len = h.getContentLengthLong();
            // A server that sends no Content-Length gives -1 here, and that counts as a mismatch.
            final boolean ok = code == 200 && len == e.packageBytes;
            if (!ok) {
                missing++;
                System.out.println("[catalog] UNREACHABLE " + e.id + " -> HTTP " + code + " len " + len
                    + " (index says " + e.packageBytes + ")");
            }
        }

        System.out.println(missing == 0
            ? "[catalog] every published package is reachable at the size the index states"
            : "[catalog] " + missing + " package(s) wrong or missing");
        // A pass needs both every package reachable at its stated size and the second refresh
        // answered with 304.
        System.exit(missing == 0 && r == Result.UNCHANGED ? 0 : 1);
    }
}

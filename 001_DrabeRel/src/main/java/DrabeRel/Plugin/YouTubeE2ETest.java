package DrabeRel.Plugin;

import DrabeRel.Main;
import DrabeRel.Singer.Song;

import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * End-to-end test of the YouTube plugin: queue a real URL, let it download, then check that the
 * song came back under the artist and title the user typed.
 *
 * <p>It downloads for real, so it needs a network connection and can take minutes.
 *
 * <p>The save directory is a throwaway under the OS temp dir and the saved setting is put back at
 * the end. The library row and History lines it creates are removed again.
 *
 * <p>It drives the real Import panel: the row goes on the panel's own list and Download All is
 * pressed, so a dropped row, a missed finish, or a wrong filename fail here.
 *
 * <p>Reflection, because the plugin's classes live in the plugin's own class loader and are not
 * visible to this code.
 */
public class YouTubeE2ETest {

    private static final String PLUGIN_ID = "com.cyvatix.youtube";

    private static final String DEFAULT_URL = "https://www.youtube.com/watch?v=k9OCGQl5HMI";

    // What the test pretends the KJ typed. Deliberately unlike anything in the video's own
    // metadata, so that finding it in the library means the typed names were used.
    private static final String ARTIST = "QUPE2E Test Artist";
    private static final String TITLE = "QUPE2E Test Title";

    /**
     * Counts kept across the whole run and printed in the finally block, so a check that returns
     * early still shows in the total.
     */
    private static int passed = 0, failed = 0;

    public static void run(String urlArg) {
        System.err.println("\n========== YouTube plugin end-to-end ==========");

        File saveDir = new File(System.getProperty("java.io.tmpdir"), "qup-yt-e2e");
        String videoId = null;
        Object importPanel = null;
        Object settings = null;
        File originalSaveDir = null;

        try {
            // The literal "true" is treated like no argument, so the caller can pass a bare flag
            // value and still get DEFAULT_URL.
            String url = (urlArg != null && !urlArg.isEmpty() && !"true".equals(urlArg)) ? urlArg : DEFAULT_URL;

            QUPPlugin plugin = findPlugin();
            check("the YouTube plugin is loaded", plugin != null);
            if (plugin == null) return;
            // The plugin's own loader is needed to load QueueRow and YouTubeUrl, which this
            // class's loader cannot see.
            ClassLoader cl = plugin.getClass().getClassLoader();
            importPanel = get(plugin, "importPanel");
            check("its Import panel exists", importPanel != null);
            if (importPanel == null) return;

            // --- point the downloads somewhere harmless, and restore it after ---
            settings = get(importPanel, "settings");
            // Remembered before it is overwritten, so cleanUp can put it back; a null here means
            // cleanUp skips that restore.
            originalSaveDirUsed = get(settings, "saveDirUsed");
            originalSaveDir = (File) get(settings, "saveDir");
            // The throwaway directory is emptied first, so a file left by an earlier run cannot
            // pass the "a file landed" check.
            deleteRecursive(saveDir);
            saveDir.mkdirs();
            set(settings, "saveDir", saveDir);
            set(settings, "saveDirUsed", Boolean.TRUE);
            System.err.println("[ytE2E] save dir -> " + saveDir);

            // --- build a queue row through the real QueueRow ---
            Class<?> rowClass = cl.loadClass("com.cyvatix.plugins.youtube.QueueRow");
            Class<?> urlClass = cl.loadClass("com.cyvatix.plugins.youtube.YouTubeUrl");
            Method parse = urlClass.getDeclaredMethod("parse", String.class);
            parse.setAccessible(true);
            Object parsed = parse.invoke(null, url);
            videoId = (String) get(parsed, "videoId");
            check("the URL parsed", videoId != null);
            if (videoId == null) return;

            Constructor<?> ctor =
                    rowClass.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
            ctor.setAccessible(true);
            Object row = ctor.newInstance(videoId, (String) get(parsed, "canonicalUrl"), url, ARTIST, TITLE);

            // --- put it on the real import list, replacing whatever the KJ had queued ---
            // We swap their list out and swap it back at the end, exactly as they left it.
            List<Object> rows = (List<Object>) get(importPanel, "rows");
            // A copy of the KJ's rows is kept for cleanUp, with the live list and the panel, set
            // before the list is cleared on the next call.
            borrowedRows = new ArrayList<Object>(rows);
            borrowedFrom = rows;
            borrowedPanel = importPanel;
            Object theRow = row;
            Object panel = importPanel;
            // The list is changed and Download All is pressed on the Swing thread, where the
            // panel's own code runs, and the test waits until that has happened.
            onEdt(() -> { rows.clear(); rows.add(theRow); invoke(panel, "downloadAll"); });

            System.err.println("[ytE2E] Download All pressed — waiting…");

            // --- wait up to five minutes for it to finish ---
            String status = waitForFinish(row, 300_000);
            check("the download finished (status " + status + ")", "DONE".equals(status));
            if (!"DONE".equals(status)) {
                System.err.println("[ytE2E] error was: " + get(row, "error"));
                return;
            }

            File landed = (File) get(row, "finalFile");
            check("a file landed", landed != null && landed.isFile());
            if (landed != null) System.err.println("[ytE2E] landed: " + landed.getName());

            check("named <videoId> - Artist - Title.mp4",
                    landed != null && landed.getName().equals(videoId + " - " + ARTIST + " - " + TITLE + ".mp4"));
            check("it is in the save directory we set",
                    landed != null && saveDir.equals(landed.getParentFile()));

            // --- History ---
            File historyFile = new File(Main.appFile("plugins/data/" + PLUGIN_ID), "history.tsv");
            // History is written separately from the file landing, so it is polled for up to 20 s
            // until it contains this video's id.
            String history = waitForFileContaining(historyFile, videoId, 20_000);
            check("a History row was written", history != null);
            if (history != null) {
                check("History carries the artist and title the user typed",
                        history.contains(ARTIST) && history.contains(TITLE));
                check("History carries the disk (the save folder's name)", history.contains(saveDir.getName()));
            }

            // --- the library row, looked up by its dedup key ---
            String extId = "yt:" + videoId;
            // The library row appears after the download; "yt:<videoId>" is looked up in the
            // trackcode column, which serves as the dedup key.
            Song s = waitForLibraryRow(extId, 60_000);
            check("the song is in the karaoke library, found by its dedup key", s != null);
            if (s != null) {
                check("the artist is what the user typed, not what a filename parse produced",
                        ARTIST.equals(s.getArtistName()));
                check("the title likewise", TITLE.equals(s.getSongTitle()));
                // Example: with saveDir "qup-yt-e2e" and id abc, the CDID expected is "qup-yt-e2e
                // - abc".
                check("CDID is \"<disk> - <videoId>\"", (saveDir.getName() + " - " + videoId).equals(s.getCDID()));
                check("the row points at the file that actually landed",
                        landed != null && landed.getName().equals(s.getSongFilename()));
            }

            // And searchable by the artist and title the user typed.
            boolean byName = false;
            // Searched through the plugin-facing query API, not mdb, so the check covers the path
            // a plugin uses to search.
            for (SongInfo si : new PluginContextImpl(PLUGIN_ID).queryAllSongs(false)) {
                if (ARTIST.equals(si.getArtist()) && TITLE.equals(si.getTitle())) byName = true;
            }
            check("and findable by artist and title, which is how it gets searched", byName);

            // --- edit the names AFTER the download: the file and the library must follow ---
            renameAfterDownload(importPanel, row, videoId, saveDir, landed);

            // --- and re-download the same row that is now showing Done ---
            reDownloadFinishedRow(importPanel, row, videoId, saveDir);

        } catch (Throwable t) {
            System.err.println("[ytE2E] harness blew up:");
            t.printStackTrace();
            failed++;
        } finally {
            // Always put the KJ's list and settings back, whatever happened above.
            try { cleanUp(videoId, saveDir, settings, originalSaveDir); }
            catch (Throwable t) { System.err.println("[ytE2E] cleanup: " + t); }
            System.err.println("========== end-to-end: " + passed + " passed, " + failed + " failed ==========");
            System.err.println(failed == 0 ? "[ytE2E] RESULT: PASS" : "[ytE2E] RESULT: FAIL");
        }
    }

    // Edit the artist and title on the EXISTING row, rename the downloaded file through
    // renameDownloaded(), then prove the file and the library followed the rename.
    private static void renameAfterDownload(Object importPanel, Object row, String videoId,
                                            File saveDir, File oldFile) throws Exception {
        System.err.println("[ytE2E] -- editing artist/title after download --");

        // Capture the OLD hash to prove it is gone afterwards.
        String oldHash = Main.fp.dbm.mdb
                .getSongByTricerasoftTrackcode("yt:" + videoId).getSongHash();

        String fixedArtist = "QUPE2E Corrected Artist";
        String fixedTitle = "QUPE2E Corrected Title";
        set(row, "artist", fixedArtist);
        set(row, "title", fixedTitle);

        Method rename = findMethod(importPanel.getClass(), "renameDownloaded");
        rename.setAccessible(true);
        // renameDownloaded is private on the panel and is found by name, so the first overload
        // found is the one called.
        rename.invoke(importPanel, row, oldFile);

        // Wait for the file to actually move.
        File expected = new File(saveDir, videoId + " - " + fixedArtist + " - " + fixedTitle + ".mp4");
        // The rename may finish after the call returns, so the new path is polled for up to 30 s.
        boolean renamed = waitFor(() -> expected.isFile(), 30_000);
        check("the file was renamed to the corrected artist and title", renamed);
        check("the misspelt file is gone — not left beside the new one", !oldFile.exists());

        // The dedup key must not change; the row found by it must carry the new names.
        Song s = waitForLibraryRow("yt:" + videoId, 30_000);
        check("the library still knows the song by its dedup key", s != null);
        if (s != null) {
            check("the library artist was corrected too", fixedArtist.equals(s.getArtistName()));
            check("the library title was corrected too", fixedTitle.equals(s.getSongTitle()));
            check("it points at the renamed file", expected.getName().equals(s.getSongFilename()));
            // The hash is compared with the old one, not with a recomputed value, so this only
            // shows that it changed.
            check("the row was re-hashed for the new name", !oldHash.equals(s.getSongHash()));
            check("and the stale row was removed, not orphaned",
                    Main.fp.dbm.mdb.getSongByHash(oldHash) == null);
        }

        File historyFile = new File(Main.appFile("plugins/data/" + PLUGIN_ID), "history.tsv");
        String history = waitForFileContaining(historyFile, fixedArtist, 20_000);
        check("History carries the correction as well", history != null);
    }

    // Delete the finished file and press re-download on the Done row; it must land again under
    // the corrected name.
    private static void reDownloadFinishedRow(Object importPanel, Object row, String videoId, File saveDir)
            throws Exception {
        System.err.println("[ytE2E] -- re-downloading a finished row --");

        // It is DONE. Download All must not touch it.
        check("a Done row is still NOT swept up by Download All",
                Boolean.FALSE.equals(invokeOn(row, "isDownloadable")));

        File current = (File) get(row, "finalFile");
        if (current != null && current.isFile()) {
            // The file is deleted first, so "a file landed again" can only pass if the re-download
            // really wrote a new one.
            if (!current.delete()) System.err.println("[ytE2E] could not delete " + current);
        }

        Object panel = importPanel;
        onEdt(() -> invokeWith(panel, "reDownload", row));

        String status = waitForFinish(row, 300_000);
        check("the re-download ran and finished (status " + status + ")", "DONE".equals(status));

        File again = (File) get(row, "finalFile");
        check("a file landed again", again != null && again.isFile());
        check("under the corrected name", again != null && again.getName().startsWith(videoId + " - QUPE2E Corrected Artist"));
    }

    // The KJ's import list as it was before the test borrowed it, for cleanUp() to put back.
    private static List<Object> borrowedRows = null;
    private static List<Object> borrowedFrom = null;
    private static Object borrowedPanel = null;
    // The saveDirUsed setting as it was before the test changed it, for cleanUp() to put back.
    private static Object originalSaveDirUsed = null;

    private static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (cond.getAsBoolean()) return true;
            Thread.sleep(300);
        }
        return false;
    }

    // ---------- waiting ----------

    /** Polls the row's status until it leaves QUEUED/DOWNLOADING/MERGING or the timeout passes;
     *  returns the last status seen. */
    private static String waitForFinish(Object row, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String last = "";
        while (System.currentTimeMillis() < deadline) {
            Object st = get(row, "status");
            last = String.valueOf(st);
            // Any status other than these three counts as finished, including an error state; the
            // caller compares the result with "DONE".
            if (!"DOWNLOADING".equals(last) && !"MERGING".equals(last) && !"QUEUED".equals(last)) return last;
            Thread.sleep(500);
        }
        return last;
    }

    private static Song waitForLibraryRow(String extId, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode(extId);
            if (s != null) return s;
            Thread.sleep(500);
        }
        return null;
    }

    private static String waitForFileContaining(File f, String needle, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (f.isFile()) {
                String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (s.contains(needle)) return s;
            }
            Thread.sleep(500);
        }
        return null;
    }

    // ---------- cleanup ----------

    private static void cleanUp(String videoId, File saveDir, Object settings, File original) {

        // The KJ's import list first: this is the one that has to survive.
        if (borrowedFrom != null && borrowedRows != null) {
            try {
                List<Object> from = borrowedFrom;
                List<Object> saved = borrowedRows;
                Object panel = borrowedPanel;
                onEdt(() -> {
                    from.clear();
                    from.addAll(saved);
                    // And put it back on disk too, not only in memory.
                    if (panel != null) invoke(panel, "persistQueue");
                });
                // persistQueue may save asynchronously, and the JVM could exit first; this fixed
                // delay only gives it time and does not wait for it.
                Thread.sleep(1200);   // give the queue save time to finish
                System.err.println("[ytE2E] restored " + saved.size() + " row(s) to the KJ's import list, and saved it");
            } catch (Exception e) {
                System.err.println("[ytE2E] COULD NOT RESTORE the import list: " + e);
            }
            borrowedFrom = null;
            borrowedRows = null;
            borrowedPanel = null;
        }

        // The library row we created.
        if (videoId != null && Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
            Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode("yt:" + videoId);
            if (s != null) {
                Main.fp.dbm.mdb.removeSongEntry(s.getSongHash());
                System.err.println("[ytE2E] removed the test library row");
            }
        }

        deleteRecursive(saveDir);

        // The plugin's History lives in the plugins data dir.
        File dataDir = Main.appFile("plugins/data/" + PLUGIN_ID);
        stripLinesContaining(new File(dataDir, "history.tsv"), videoId);
        // The second pass also drops History lines from the rename step and from earlier runs that
        // carry the marker but not this videoId.
        stripLinesContaining(new File(dataDir, "history.tsv"), "QUPE2E");

        // Sweep any test rows still in the library, including ones left by an earlier run that
        // died before cleaning up.
        if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
            // Removes every row whose artist starts with QUPE2E, including rows left by runs that
            // crashed before their own cleanup.
            try (PreparedStatement ps = Main.fp.dbm.mdb.getConnection().prepareStatement(
                    "DELETE FROM mediadb WHERE ARTIST LIKE 'QUPE2E%'")) {
                int n = ps.executeUpdate();
                if (n > 0) System.err.println("[ytE2E] swept " + n + " leftover test row(s)");
            } catch (Exception e) {
                System.err.println("[ytE2E] sweep failed: " + e);
            }
        }

        if (settings != null && original != null) {
            try {
                set(settings, "saveDir", original);
                set(settings, "saveDirUsed", originalSaveDirUsed);
                invoke(settings, "save");
                System.err.println("[ytE2E] save dir restored to " + original);
            } catch (Exception e) {
                System.err.println("[ytE2E] could not restore saveDir: " + e);
            }
        }
    }

    private static void stripLinesContaining(File f, String needle) {
        if (f == null || !f.isFile() || needle == null) return;
        try {
            List<String> keep = new ArrayList<String>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.contains(needle)) keep.add(line);
            }
            // Lines are joined with "\n" and no trailing newline, so the file loses its final line
            // break even when nothing was removed.
            Files.write(f.toPath(), String.join("\n", keep).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("[ytE2E] could not tidy " + f.getName() + ": " + e);
        }
    }

    // ---------- reflection ----------

    private static QUPPlugin findPlugin() {
        for (QUPPlugin p : PluginLoader.getLoadedPlugins()) {
            if (PLUGIN_ID.equals(p.getId())) return p;
        }
        return null;
    }

    private static Object get(Object target, String field) throws Exception {
        Field f = findField(target.getClass(), field);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = findField(target.getClass(), field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            // The superclass chain is walked because getDeclaredField only sees fields declared on
            // that one class, not inherited ones.
            try { return k.getDeclaredField(name); } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name + " on " + c.getName());
    }

    /**
     * Only methods with no parameters declared on the exact runtime class are found; failures are
     * logged and swallowed, so a missing persistQueue does not stop cleanup.
     */
    private static void invoke(Object target, String method) {
        try {
            Method m = target.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(target);
        } catch (Exception e) {
            System.err.println("[ytE2E] invoke " + method + " failed: " + e);
        }
    }

    private static void invokeWith(Object target, String method, Object arg) {
        try {
            Method m = findMethod(target.getClass(), method);
            m.setAccessible(true);
            m.invoke(target, arg);
        } catch (Exception e) {
            System.err.println("[ytE2E] invoke " + method + " failed: " + e);
        }
    }

    /**
     * Unlike invoke, failures are thrown, so a missing isDownloadable breaks the run instead of
     * passing silently.
     */
    private static Object invokeOn(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Method findMethod(Class<?> c, String name) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name)) return m;
            }
        }
        throw new NoSuchMethodException(name + " on " + c.getName());
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait throws if called on the Swing thread, so the runnable runs directly when
        // already there.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeAndWait(r);
    }

    private static void check(String what, boolean ok) {
        if (ok) { passed++; System.err.println("  [PASS] " + what); }
        else { failed++; System.err.println("  [FAIL] " + what); }
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}

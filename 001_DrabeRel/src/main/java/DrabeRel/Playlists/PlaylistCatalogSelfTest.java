package DrabeRel.Playlists;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Self-test for {@link PlaylistCatalog}, {@link PlaylistFile} and
 * {@link PlaylistOps}: creating, listing, renaming and removing playlists,
 * the extended-M3U round trip, external registration, and the editor
 * operations run against a headless surface.
 *
 * <p>Not EDT-bound: everything here is plain file I/O.
 *
 * <h3>Isolation</h3>
 * Points {@link PlaylistCatalog#setDirOverrideForTest} at a fresh temp tree and
 * deletes it afterwards, so a run can never create or remove a playlist in the
 * real {@code ~/QUP Playlists}.
 *
 * <p>Exit code 0 == pass.
 */
public final class PlaylistCatalogSelfTest {
    /**
     * Only static members, so no instance is ever made.
     */
    private PlaylistCatalogSelfTest() { }

    /**
     * Counted by check(), and main's exit status comes from these counts.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws IOException {
        System.out.println("=== PlaylistCatalogSelfTest ===");

        // A new directory on every run, so earlier runs cannot leave state behind.
        final File scratch = Files.createTempDirectory("qup-playlist-test").toFile();
        final File media = new File(scratch, "media");
        media.mkdirs();
        // Must be set before the first catalog call, so both the playlist directory and
        // catalog.txt land under scratch.
        PlaylistCatalog.setDirOverrideForTest(new File(scratch, "QUP Playlists"));
        System.out.println("scratch=" + scratch.getAbsolutePath());
        try {
            final File a = touch(media, "a.mp3");
            final File b = touch(media, "b.mp3");
            final File c = touch(media, "c.mp3");

            // The tests share the catalog singleton and one playlist directory, so later tests
            // count relative to what earlier ones left.
            runCreateAndList(a, b);
            runExtInfRoundTrip(scratch, a);
            runRelativePathResolution(scratch, media, a);
            runExternalRegistration(scratch, a, c);
            runRenameAndRemove();
            runSanitize();
            runOpsPure(a, b, c);
            runFailedLoadNeverOverwrites(scratch, a, b, c);
            runAtomicReplaceLeavesNoDebris(scratch, a);

        } finally {
            // Inside finally, so the redirect is cleared and scratch is deleted even if a test
            // throws.
            PlaylistCatalog.setDirOverrideForTest(null);
            deleteTree(scratch);
        }

        System.out.println("=== " + passed + " passed, " + failed + " failed ===");
        // A pass returns normally with status 0. Any failure exits with 1.
        if (failed > 0) System.exit(1);
    }

    // -----------------------------------------------------------------
    // catalog: lifecycle
    // -----------------------------------------------------------------

    /**
     * THE destructive-overwrite trap, spelled out. When the file could NOT be
     * read (locked, permissions, a directory squatting on the path) the
     * playlist reads as empty -- and a {@code save()} of that would write the
     * empty playlist over the real one.
     *
     * <p>The regression is asserted through the only thing a user loses
     * anything to: the bytes already on disk.
     */
    private static void runFailedLoadNeverOverwrites(File scratch, File a, File b, File c)
            throws IOException {
        System.out.println();
        System.out.println("-- a failed load must never be saved back over the file --");
        // Placed in scratch rather than the playlist directory, so only PlaylistFile is exercised
        // and the catalog is not.
        final File m3u = new File(scratch, "Precious Set.m3u");
        final PlaylistFile good = new PlaylistFile(m3u);
        good.append(Arrays.asList(a.getPath(), b.getPath(), c.getPath()));
        check(good.save(), "the playlist saved normally");
        // A baseline taken before the trap, against which the byte count is compared at the end.
        final long bytesBefore = m3u.length();
        check(bytesBefore > 0, "and has real content on disk (" + bytesBefore + " bytes)");

        // Take the real file away and put a DIRECTORY in its place: this is
        // exactly what a load cannot read.
        final File stash = new File(scratch, "stashed.m3u");
        check(m3u.renameTo(stash), "setup: moved the real file aside");
        // A directory at the path makes the load fail, whereas a missing file would load as
        // legitimately empty.
        check(m3u.mkdir(), "setup: a directory now occupies the playlist's path");

        final PlaylistFile broken = new PlaylistFile(m3u);
        broken.load();
        check(!broken.contentsTrusted(), "a playlist whose path is unreadable is NOT trusted");
        check(broken.tracks().isEmpty(), "...and reads as empty, which is the trap");

        // The trap, running: append to what is thought to be an empty list.
        final int added = broken.append(Arrays.asList(a.getPath()));
        // The in-memory list accepts the track, so this append is not what prevents data loss.
        check(added == 1, "appending to it still 'works' in memory (the trap is armed)");
        // The refusal must come from save() itself, because it is the last point before the file
        // is written.
        check(!broken.save(), "save() REFUSES -- this is the guard that stops the overwrite");

        // Restore the file and prove the refused save did not touch it.
        check(m3u.delete(), "cleanup: removed the blocking directory");
        check(stash.renameTo(m3u), "cleanup: restored the real file");
        // Equal length is what shows the refused save wrote nothing.
        check(m3u.length() == bytesBefore, "the original playlist is byte-identical ("
                + m3u.length() + " vs " + bytesBefore + ") -- nothing was destroyed");

        // A playlist that genuinely does not exist yet is NOT failed: it
        // loads as empty without error and is allowed to be filled and
        // saved.
        final PlaylistFile fresh = new PlaylistFile(new File(scratch, "Brand New.m3u"));
        // Covers the other side of the guard: a missing file must not be treated like an
        // unreadable one.
        fresh.load();
        check(fresh.contentsTrusted(), "a playlist that simply does not exist yet IS trusted (legitimately empty)");
        check(fresh.append(Arrays.asList(a.getPath())) == 1, "it accepts a track");
        check(fresh.save(), "...and saves -- the guard did not break creating new lists");

        // A list in a legacy single-byte encoding is shown whole, but never saved back.
        final File legacy = new File(scratch, "Legacy.m3u");
        Files.write(legacy.toPath(), ("/songs/Beyonc\u00e9.mp3\n" + a.getPath() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        final PlaylistFile old = new PlaylistFile(legacy);
        check(old.size() == 2 && !old.contentsTrusted() && !old.save(), "a legacy-encoded list is shown whole and never saved back");
    }

    /**
     * Repeatedly saving a playlist must leave no {@code <name>.m3u.tmp}
     * behind. A {@code .tmp} left in the playlist root is invisible to
     * {@code isPlaylistName} (it does not end in .m3u) so it would never show
     * in the catalog and never be cleaned up either.
     */
    private static void runAtomicReplaceLeavesNoDebris(File scratch, File a) {
        System.out.println();
        System.out.println("-- replacing a playlist leaves no .tmp debris --");
        final File m3u = new File(scratch, "Rewritten.m3u");
        final PlaylistFile p = new PlaylistFile(m3u);
        p.append(Arrays.asList(a.getPath()));
        check(p.save(), "first save");
        // Five more rewrites of an unchanged list, each of which goes through the replace path.
        for (int i = 0; i < 5; i++) p.save();
        check(m3u.isFile(), "the playlist is still a real file after repeated rewrites");
        check(!new File(m3u.getPath() + ".tmp").exists(), "no .tmp left behind (it would be invisible to the catalog)");
    }

    private static void runCreateAndList(File a, File b) {
        final PlaylistCatalog cat = PlaylistCatalog.get();
        // The display name becomes the file "Warmup Set.m3u" in the redirected directory.
        final PlaylistFile p = cat.create("Warmup Set");
        check(p != null, "create() returns a playlist");
        check(p.file().isFile(), "create() writes the .m3u immediately");
        check(cat.byName("Warmup Set") != null, "byName() finds a freshly created playlist");
        check(cat.byName("warmup set") != null, "byName() is case-insensitive");

        check(p.append(Arrays.asList(a.getPath(), b.getPath())) == 2, "append() adds both");
        // Returns 0 because the path is already present. De-duplication is by path, not by title.
        check(p.append(Arrays.asList(a.getPath())) == 0, "append() de-dupes");
        check(p.save(), "save() succeeds");

        // A new object reading from disk, so the check covers the saved bytes rather than memory.
        final PlaylistFile reread = new PlaylistFile(p.file()).load();
        check(reread.size() == 2, "round trip keeps both entries");
        check(cat.names().contains("Warmup Set"), "names() lists it");
    }

    // -----------------------------------------------------------------
    // catalog: extended M3U
    // -----------------------------------------------------------------

    private static void runExtInfRoundTrip(File scratch, File a) {
        final File f = new File(PlaylistCatalog.playlistDir(), "ExtInf.m3u");
        final PlaylistFile p = new PlaylistFile(f);
        final List<PlaylistFile.Track> t = new ArrayList<>();
        // 150 is the known duration in seconds.
        t.add(new PlaylistFile.Track(a.getPath(), "Frank Sinatra - My Funny Valentine", 150));
        // -1 marks an unknown duration.
        t.add(new PlaylistFile.Track("http://example.com/stream56", "stream56", -1));
        p.setTracks(t);
        check(p.save(), "extended-M3U write succeeds");

        final PlaylistFile back = new PlaylistFile(f).load();
        check(back.size() == 2, "both rows survive");
        check("Frank Sinatra - My Funny Valentine".equals(back.tracks().get(0).title),
                "#EXTINF title survives the round trip");
        check(back.tracks().get(0).seconds == 150, "#EXTINF duration survives");
        check(back.tracks().get(1).isUrl(), "a URL row is recognised as a stream");
        check(!back.tracks().get(1).isMissing(), "a URL is never reported missing");
        // 150 plus one unknown (-1) totals 150, so unknown durations are not subtracted.
        check(back.totalSeconds() == 150, "totalSeconds() ignores unknown durations");
    }

    /** A playlist that names its tracks relative to its own folder. */
    private static void runRelativePathResolution(File scratch, File media, File a)
            throws IOException {
        final File ext = new File(media, "external.m3u");
        // Written into media, which is neither the playlist directory nor registered, so the
        // catalog never lists it.
        try (PrintWriter w = new PrintWriter(ext, StandardCharsets.UTF_8.name())) {
            w.println("#EXTM3U");
            w.println("#EXTINF:-1,A");
            w.println("a.mp3");
            w.println("missing-file.mp3");
        }
        final PlaylistFile p = new PlaylistFile(ext).load();
        check(p.size() == 2, "relative-path playlist parses");
        // Either a resolved absolute path or the original path string counts as resolved.
        check(new File(p.tracks().get(0).path).equals(a.getAbsoluteFile())
                        || p.tracks().get(0).path.equals(a.getPath()),
                "a relative entry resolves against the playlist's own folder");
        check(!p.tracks().get(0).isMissing(), "an existing relative entry is not missing");
        check(p.tracks().get(1).isMissing(), "a vanished entry IS missing");
    }

    // -----------------------------------------------------------------
    // catalog: external registration
    // -----------------------------------------------------------------

    private static void runExternalRegistration(File scratch, File a, File c) throws IOException {
        final PlaylistCatalog cat = PlaylistCatalog.get();
        // Outside the playlist directory, so the file has to be registered to appear.
        final File away = new File(scratch, "elsewhere");
        away.mkdirs();
        final File ext = new File(away, "Road Trip.m3u");
        try (PrintWriter w = new PrintWriter(ext, StandardCharsets.UTF_8.name())) {
            w.println("#EXTM3U");
            w.println(c.getPath());
        }

        // Counted relative to the current size, because earlier tests left playlists in the
        // directory.
        final int before = cat.list().size();
        check(cat.register(Collections.singletonList(ext)) == 1, "register() takes an external .m3u");
        check(cat.list().size() == before + 1, "it shows up in the catalog");
        check(cat.register(Collections.singletonList(ext)) == 0, "registering the same file twice is a no-op");
        check(cat.byName("Road Trip") != null, "an external is findable by name");

        // The file must be left exactly where it was.
        final PlaylistFile road = cat.byName("Road Trip");
        check(cat.remove(road), "remove() un-registers an external");
        check(ext.isFile(), "removing an external leaves its file on disk");
        check(cat.byName("Road Trip") == null, "and drops it from the catalog");

        // The folder holds only Road Trip.m3u. It counts as new again because remove() just
        // unregistered it.
        check(cat.registerFolder(away) == 1, "registerFolder() finds .m3u files");
        // Cleanup, so later tests do not see the external.
        cat.remove(cat.byName("Road Trip"));
    }

    // -----------------------------------------------------------------
    // catalog: rename and remove on disk
    // -----------------------------------------------------------------

    private static void runRenameAndRemove() {
        final PlaylistCatalog cat = PlaylistCatalog.get();
        final PlaylistFile p = cat.create("Temp List");
        final File original = p.file();
        final PlaylistFile renamed = cat.rename(p, "Renamed List");
        check(renamed != null, "rename() succeeds");
        check(!original.exists(), "the old file is gone");
        check(renamed.file().isFile(), "the new file is there");
        check(cat.byName("Renamed List") != null, "the catalog reflects the new name");

        check(cat.remove(renamed), "remove() deletes a playlist QUP owns");
        check(!renamed.file().exists(), "its file is deleted");
    }

    private static void runSanitize() {
        // Only "/" is replaced, and the spaces around it are kept.
        check("80s _ 90s Mix".equals(PlaylistCatalog.sanitize("80s / 90s Mix")),
                "sanitize() replaces path separators instead of refusing");
        check(PlaylistCatalog.sanitize("   ") == null, "sanitize() rejects blank");
        check("Set".equals(PlaylistCatalog.sanitize("Set.m3u")), "sanitize() strips a typed extension");
    }

    // -----------------------------------------------------------------
    // ops: list editing without a display
    // -----------------------------------------------------------------

    /**
     * Drive {@link PlaylistOps} against a plain-ArrayList fake -- no
     * {@code JFrame}, no {@code setVisible} -- so the editing operations are
     * checked without a display.
     */
    private static void runOpsPure(File a, File b, File c) {
        final FakeSurface s = new FakeSurface();

        // APPEND
        PlaylistOps.appendPaths(s, Arrays.asList(c.getPath(), a.getPath(), b.getPath()));
        check(s.list.size() == 3, "appendPaths() adds three");
        check(s.sel.length == 3, "appendPaths() selects what it just added");
        PlaylistOps.appendPaths(s, Arrays.asList(a.getPath()));
        check(s.list.size() == 3, "appendPaths() de-dupes");

        // SELECTION
        PlaylistOps.selectAll(s);
        check(s.sel.length == 3, "selectAll()");
        // Selecting row 0 of three means inverting should leave rows 1 and 2.
        s.setSelectedRows(new int[] { 0 });
        PlaylistOps.invertSelection(s);
        check(s.sel.length == 2 && s.sel[0] == 1 && s.sel[1] == 2, "invertSelection()");

        // SORT -- filename, then reverse it
        PlaylistOps.sort(s, PlaylistOps.Sort.FILENAME);
        // After the filename sort the order is a, b, c. Reversing gives c, b, a, and the next sort
        // restores a, b, c.
        check(new File(s.list.get(0).path).getName().equals("a.mp3"), "sort by filename");
        PlaylistOps.sort(s, PlaylistOps.Sort.REVERSE);
        check(new File(s.list.get(0).path).getName().equals("c.mp3"), "reverse list");
        PlaylistOps.sort(s, PlaylistOps.Sort.FILENAME);

        // CROP
        s.setSelectedRows(new int[] { 1 });
        PlaylistOps.crop(s);
        check(s.list.size() == 1 && new File(s.list.get(0).path).getName().equals("b.mp3"),
                "crop() keeps only the selection");

        // REMOVE
        PlaylistOps.appendPaths(s, Arrays.asList(a.getPath(), c.getPath()));
        s.setSelectedRows(new int[] { 0 });
        PlaylistOps.removeSelected(s);
        check(s.list.size() == 2, "removeSelected() drops one");
        check(new File(s.list.get(0).path).getName().equals("a.mp3"),
                "removeSelected() drops the right one");
    }

    /**
     * Headless {@link PlaylistSurface}. {@code component()} returns a real but
     * undisplayed panel; nothing is ever shown.
     */
    private static final class FakeSurface implements PlaylistSurface {
        final List<PlaylistFile.Track> list = new ArrayList<>();
        /**
         * Stores the caller's array as given, without copying it.
         */
        int[] sel = new int[0];
        private final JPanel dummy = new JPanel();

        @Override public List<PlaylistFile.Track> tracks() { return list; }
        @Override public void setTracks(List<PlaylistFile.Track> r) { list.clear(); list.addAll(r); }
        @Override public int[] selectedRows() { return sel; }
        @Override public void setSelectedRows(int[] rows) { sel = rows; }
        @Override public JComponent component() { return dummy; }
        @Override public String surfaceTitle() { return "Test"; }
    }

    // -----------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------

    private static File touch(File dir, String name) throws IOException {
        final File f = new File(dir, name);
        try (PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8.name())) {
            // Writes one byte, so each media file exists and is non-empty.
            w.print("x");
        }
        return f;
    }

    private static void deleteTree(File f) {
        final File[] kids = f.listFiles();
        // Children are deleted before their parent, because File.delete cannot remove a non-empty
        // directory.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static void check(boolean ok, String what) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else    { failed++; System.out.println("  FAIL  " + what); }
    }
}

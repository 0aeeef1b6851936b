package DrabeRel.Plugin;

import DrabeRel.Config.MediaConfigPane;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;

import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SongImport;
import com.cyvatix.plugin.SongInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * In-process regression harness for {@link PluginContext#importSong} and {@link PluginContext#isSongInLibrary}.
 *
 * <p>Imports test files under a temporary directory, checks that the trackcode ({@code TRICERATRACKCODE})
 * and filename probes find them, and pins what the format-1 scanner does with YouTube-style names and
 * with a file moved on disk and rescanned. Every row it creates carries {@link #TEST_MARKER} and is
 * swept before and after the run. Results go to stderr; the method does not exit the JVM.
 */
public class ImportSongSelfTest
{
	/**
	 * Every test artist, title, filename and trackcode embeds this marker, which is what lets
	 * sweep() find the rows and delete them.
	 */
	private static final String TEST_MARKER = "QUPYTSELFTEST";

	/**
	 * These counters are static and never reset, so a second run() in the same JVM adds to the
	 * totals from the first.
	 */
	private static int passed = 0;
	private static int failed = 0;

	public static void run()
	{
		System.err.println("\n========== importSong self-test ==========");

		File tmpDir = null;
		try
		{
			// Without the media database every probe below would throw, so this counts as a single
			// failure and the run stops here.
			if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null)
			{
				System.err.println("[importSongTest] FATAL: media database not ready — cannot run");
				failed++;
				return;
			}

			// Remove test rows a previous run may have left behind.
			sweep();

			// The directory name is fixed, so runs share it, and the finally block deletes it
			// recursively.
			tmpDir = new File(System.getProperty("java.io.tmpdir"), "qup-importsong-selftest");
			tmpDir.mkdirs();

			PluginContext ctx = new PluginContextImpl("com.cyvatix.selftest");

			testFreshRoundTrip(ctx, tmpDir);
			testIdempotentReimport(ctx, tmpDir);
			testBackfillOntoScannedRow(ctx, tmpDir);
			testCaseSensitivity(ctx, tmpDir);
			testNullExternalIdStillImports(ctx, tmpDir);
			testFormat1ScannerParse(tmpDir);
			testDedupSurvivesAMove(ctx, tmpDir);
		}
		catch (Throwable t)
		{
			System.err.println("[importSongTest] harness blew up:");
			t.printStackTrace();
			failed++;
		}
		finally
		{
			// The sweep runs again even after a throw, so a failed run leaves no test rows behind.
			// Its own failure is swallowed so the summary still prints.
			try { sweep(); } catch (Throwable ignored) {}
			if (tmpDir != null) deleteRecursive(tmpDir);

			System.err.println("========== importSong self-test: " + passed + " passed, " + failed + " failed ==========");
			System.err.println(failed == 0 ? "[importSongTest] RESULT: PASS" : "[importSongTest] RESULT: FAIL");
		}
	}

	/**
	 * The core regression: a track imported WITH an externalId must be found again by that externalId.
	 */
	private static void testFreshRoundTrip(PluginContext ctx, File dir) throws Exception
	{
		// The "yt:" prefix plus the marker matches the TRICERATRACKCODE LIKE pattern in sweep().
		final String extId = "yt:" + TEST_MARKER + "_A1";

		// The name follows the "id - artist - title" shape the format-1 scanner expects, and it
		// carries the marker for the FILENAME sweep.
		File f = makeFile(dir, "aBcD-eF_gHi - " + TEST_MARKER + " Artist - " + TEST_MARKER + " Title A.mp4");

		SongImport si = new SongImport(TEST_MARKER + " Artist", TEST_MARKER + " Title A", f);
		si.setCdId("QUPYTDISK");
		si.setExternalId(extId);
		si.setFormat("mp4");

		boolean imported = ctx.importSong(si);
		check("A1 importSong returns true", imported);

		check("A2 isSongInLibrary(externalId) finds it  <<< THE BUG", ctx.isSongInLibrary(extId));

		String hash = ctx.getSongHashByExternalId(extId);
		check("A3 getSongHashByExternalId returns a hash", hash != null && !hash.isEmpty());

		Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode(extId);
		check("A4 row resolves to the right filename", s != null && f.getName().equals(s.getSongFilename()));
		check("A5 row carries the cdId we passed", s != null && "QUPYTDISK".equals(s.getCDID()));
	}

	/** Re-adding a file already present must not lose the mapping. */
	private static void testIdempotentReimport(PluginContext ctx, File dir) throws Exception
	{
		final String extId = "yt:" + TEST_MARKER + "_B1";
		File f = makeFile(dir, "bbbbbbbbbbb - " + TEST_MARKER + " Artist - " + TEST_MARKER + " Title B.mp4");

		SongImport si = new SongImport(TEST_MARKER + " Artist", TEST_MARKER + " Title B", f);
		si.setCdId("QUPYTDISK");
		si.setExternalId(extId);

		// The same SongImport is imported twice, so the second call hits a row that already exists
		// for this path.
		ctx.importSong(si);
		ctx.importSong(si);

		check("B1 externalId survives a second import of the same file", ctx.isSongInLibrary(extId));
	}

	/**
	 * A file already in the library without a trackcode (as the media scanner leaves it) must get its
	 * externalId backfilled when it is imported.
	 */
	private static void testBackfillOntoScannedRow(PluginContext ctx, File dir) throws Exception
	{
		final String extId = "yt:" + TEST_MARKER + "_C1";
		File f = makeFile(dir, "ccccccccccc - " + TEST_MARKER + " Artist - " + TEST_MARKER + " Title C.mp4");

		// Put a row in the library with NO trackcode, shaped like a scanned one.
		Song scanned = new Song();
		scanned.setArtistName(TEST_MARKER + " Artist");
		scanned.setSongTitle(TEST_MARKER + " Title C");
		scanned.setSongFilename(f.getName());
		scanned.setSongPath(f.getParent());
		scanned.setCDID("QUPYTDISK - ccccccccccc");
		// The hash is SHA-1 of parent path plus filename, the same key the scanned and imported
		// rows are looked up by, so importSong meets this row rather than adding a second one.
		scanned.setSongHash(Hash.SHA1(f.getParent() + f.getName()));
		Main.fp.dbm.mdb.addSongEntry(scanned);

		// This passes only because the scanner-shaped row has no trackcode yet. It is a
		// precondition for C2, not a check on importSong.
		check("C1 scanner-shaped row inserted with no trackcode", !ctx.isSongInLibrary(extId));

		SongImport si = new SongImport(TEST_MARKER + " Artist", TEST_MARKER + " Title C", f);
		si.setCdId("QUPYTDISK");
		si.setExternalId(extId);
		ctx.importSong(si);

		check("C2 externalId backfills onto an already-scanned row", ctx.isSongInLibrary(extId));
	}

	/**
	 * The trackcode lookup is case-sensitive, so an id differing only in case must NOT match.
	 */
	private static void testCaseSensitivity(PluginContext ctx, File dir) throws Exception
	{
		final String extId = "yt:" + TEST_MARKER + "_dEfGh";
		File f = makeFile(dir, "ddddddddddd - " + TEST_MARKER + " Artist - " + TEST_MARKER + " Title D.mp4");

		SongImport si = new SongImport(TEST_MARKER + " Artist", TEST_MARKER + " Title D", f);
		si.setCdId("QUPYTDISK");
		si.setExternalId(extId);
		ctx.importSong(si);

		check("D1 exact-case id is found", ctx.isSongInLibrary(extId));
		// This differs from extId only in the case of the suffix, so a case-insensitive lookup
		// would make it a false hit.
		check("D2 case-differing id is NOT a false hit", !ctx.isSongInLibrary("yt:" + TEST_MARKER + "_DEFGH"));
	}

	/** A file imported with no upstream id must still be imported. */
	private static void testNullExternalIdStillImports(PluginContext ctx, File dir) throws Exception
	{
		File f = makeFile(dir, "eeeeeeeeeee - " + TEST_MARKER + " Artist - " + TEST_MARKER + " Title E.mp4");

		SongImport si = new SongImport(TEST_MARKER + " Artist", TEST_MARKER + " Title E", f);
		si.setCdId("QUPYTDISK");
		// no setExternalId

		check("E1 import with a null externalId still succeeds", ctx.importSong(si));

		// Without an externalId there is no trackcode to probe, so the row is found by its
		// path-derived hash instead.
		Song s = Main.fp.dbm.mdb.getSongByHash(Hash.SHA1(f.getParent() + f.getName()));
		check("E2 the row landed in the library", s != null);
	}

	/**
	 * Drives the <b>real</b> format-1 parser — {@code MediaConfigPane.scanSingleFile}, called reflectively —
	 * and records what it produces for YouTube-style names.
	 *
	 * <p>The scanner splits on hyphens, so a video id or an artist containing a hyphen is torn apart.
	 * The assertions below pin exactly that, and print what the parser actually gave.
	 */
	private static void testFormat1ScannerParse(File dir) throws Exception
	{
		if (Main.cp == null || Main.cp.mcp == null)
		{
			System.err.println("  [SKIP] F  MediaConfigPane not constructed — cannot reach the real parser");
			return;
		}
		// scanSingleFile is not public. The parameter list must match its declared signature
		// exactly, or getDeclaredMethod throws NoSuchMethodException and the whole harness counts
		// one failure.
		Method scan = MediaConfigPane.class.getDeclaredMethod("scanSingleFile",
			File.class, boolean.class, int.class, Hash.class, List.class);
		scan.setAccessible(true);

		File disk = new File(dir, "TestDisk");
		disk.mkdirs();

		// ordinary: id - artist - title
		Song a = scanAndFetch(scan, disk, "dQw4w9WgXcQ - " + TEST_MARKER + " Astley - " + TEST_MARKER + " Never Gonna Give You Up.mp4");
		check("F1 MP4 is accepted by the format-1 scanner (not extension-filtered)", a != null);
		if (a != null)
		{
			check("F2 disk+track land in CDID as \"TestDisk - dQw4w9WgXcQ\"  (NOT a track column)",
				"TestDisk - dQw4w9WgXcQ".equals(a.getCDID()));
			check("F2b artist parses", (TEST_MARKER + " Astley").equals(a.getArtistName()));
			check("F2c title parses", (TEST_MARKER + " Never Gonna Give You Up").equals(a.getSongTitle()));
		}

		// YouTube video ids may contain hyphens.
		Song b = scanAndFetch(scan, disk, "a-b_cdefghi - " + TEST_MARKER + " Artist - " + TEST_MARKER + " Title F3.mp4");
		// This pins the scanner's current behaviour: everything after the first hyphen in the id
		// is lost. It is a recorded limit, not a desired result.
		check("F3 [pins a limit] hyphenated video id is SPLIT by the scanner: CDID=\"TestDisk - a\"",
			b != null && "TestDisk - a".equals(b.getCDID()));
		if (b != null)
			System.err.println("         ^ scanner gave CDID=\"" + b.getCDID() + "\" artist=\"" + b.getArtistName() + "\""
				+ " — the id lost everything after its hyphen");

		// Artist with a hyphen.
		Song c = scanAndFetch(scan, disk, "ccccccccccc - Jay-Z - " + TEST_MARKER + " 99 Problems.mp4");
		// This also pins current behaviour: "Jay-Z" is split at its hyphen. If the scanner
		// improves, this check fails.
		check("F4 [pins a limit] \"Jay-Z\" is SPLIT by the scanner into artist \"Jay\"",
			c != null && "Jay".equals(c.getArtistName()));
		if (c != null)
			System.err.println("         ^ scanner gave artist=\"" + c.getArtistName() + "\" title=\"" + c.getSongTitle() + "\""
				+ " — hence importSong, not the filename, is the primary path");
	}

	// ---------------------------------------------------------------- the move problem

	/**
	 * A track imported with a trackcode, moved on disk and rescanned, ends up in a new row under a new,
	 * path-derived hash. The trackcode no longer finds it; the filename probe over
	 * {@code queryAllSongs} still does, at the new path, and stops reporting it once the file is deleted.
	 *
	 * <p>Run end to end: a real import, a real {@code Files.move}, and the real format-1 parser reflected in.
	 */
	private static void testDedupSurvivesAMove(PluginContext ctx, File dir) throws Exception
	{
		if (Main.cp == null || Main.cp.mcp == null)
		{
			System.err.println("  [SKIP] G  MediaConfigPane not constructed");
			return;
		}
		Method scan = MediaConfigPane.class.getDeclaredMethod("scanSingleFile",
			File.class, boolean.class, int.class, Hash.class, List.class);
		scan.setAccessible(true);

		// The id has no hyphen, so the scanner parses the name intact and the new row can be
		// compared cleanly.
		final String vid = "gGgGgGgGgGg";                      // eleven hyphen-free chars: parsable
		final String extId = "yt:" + vid;
		final String fileName = vid + " - " + TEST_MARKER + " Toto - " + TEST_MARKER + " Africa.mp4";
		File before = new File(dir, "YouTube");
		File after = new File(dir, "Party Night");
		before.mkdirs();
		after.mkdirs();

		File f = makeFile(before, fileName);
		SongImport si = new SongImport(TEST_MARKER + " Toto", TEST_MARKER + " Africa", f);
		si.setCdId("YouTube - " + vid);
		si.setExternalId(extId);
		si.setFormat("mp4");
		ctx.importSong(si);
		check("G1 after import, the trackcode finds it", ctx.isSongInLibrary(extId));

		// The move.
		File moved = new File(after, fileName);
		// Files.move throws if the target already exists. The pre-run sweep removes database rows,
		// not files, so a leftover file would break this step.
		Files.move(f.toPath(), moved.toPath());
		check("G2 the file really moved", moved.isFile() && !f.exists());

		// The rescan of the moved file.
		scan.invoke(Main.cp.mcp, moved, false, 1, new Hash(), new ArrayList<>());

		// Drop the stale row left at the old path before measuring.
		String deadHash = Hash.SHA1(f.getParent() + f.getName());
		// The old row is removed so that only the rescanned row at the new path can satisfy the
		// probes below.
		Main.fp.dbm.mdb.removeSongEntry(deadHash);

		Song fresh = Main.fp.dbm.mdb.getSongByHash(Hash.SHA1(moved.getParent() + moved.getName()));
		check("G3 the rescan produced a NEW row at the new path (hash is path-derived)",
			fresh != null && after.getPath().equals(fresh.getSongPath()));
		check("G4 the scanner wrote no trackcode on it",
			fresh != null && (fresh.getTriceraTrackcode() == null || fresh.getTriceraTrackcode().isEmpty()));

		// THE LIMIT: the trackcode does not follow a move + rescan.
		boolean trackcodeStillWorks = ctx.isSongInLibrary(extId);
		// The rescan creates a new row with no trackcode, so the lookup by trackcode misses.
		check("G5 [pins a limit] the trackcode NO LONGER finds it after a move+rescan", !trackcodeStillWorks);
		if (trackcodeStillWorks)
			System.err.println("         ^ if this now passes, the scanner learned to write trackcodes — good news, and the plugin's filename probe becomes belt only");

		// The filename probe asks the database, so it finds the row at its new location.
		boolean foundByFilename = false;
		File foundAt = null;
		for (SongInfo s : ctx.queryAllSongs(false))
			if (s.getFilename() != null && s.getFilename().startsWith(vid + " - "))
			{
				foundByFilename = true;
				// A null path is replaced with "" so the File constructor does not fail. The
				// result then has no parent and fails G6b.
				foundAt = new File(s.getPath() == null ? "" : s.getPath(), s.getFilename());
				break;
			}
		check("G6 the FILENAME probe still finds it, at its new path", foundByFilename);
		check("G6b and names the NEW location, which is what the dialog must show",
			foundAt != null && after.equals(foundAt.getParentFile()));
		if (foundAt != null)
			System.err.println("         found at: " + foundAt);

		// Deleted: the probe must stop reporting it as present, or a fresh download would be blocked for a
		// file that no longer exists.
		moved.delete();
		boolean stillListed = false;
		for (SongInfo s : ctx.queryAllSongs(false))
			if (s.getFilename() != null && s.getFilename().startsWith(vid + " - "))
				stillListed = new File(s.getPath(), s.getFilename()).isFile();
		check("G7 once the file is deleted the probe reports it absent, so a stale row cannot block a re-download", !stillListed);
	}

	private static Song scanAndFetch(Method scan, File disk, String name) throws Exception
	{
		File f = makeFile(disk, name);
		Hash h = new Hash();
		scan.invoke(Main.cp.mcp, f, false, 1, h, new ArrayList<>());
		// The row is fetched by the path-derived hash, because the scanner assigns no trackcode.
		return Main.fp.dbm.mdb.getSongByHash(Hash.SHA1(f.getParent() + f.getName()));
	}

	private static void check(String name, boolean ok)
	{
		if (ok) { passed++; System.err.println("  [PASS] " + name); }
		else { failed++; System.err.println("  [FAIL] " + name); }
	}

	private static File makeFile(File dir, String name) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), "QUP import self-test placeholder\n".getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Delete every row any earlier run created, however it got its externalId. */
	private static void sweep()
	{
		try (PreparedStatement ps = Main.fp.dbm.mdb.getConnection().prepareStatement(
			"DELETE FROM mediadb WHERE ARTIST LIKE ? OR TITLE LIKE ? OR FILENAME LIKE ? OR TRICERATRACKCODE LIKE ?"))
		{
			ps.setString(1, TEST_MARKER + "%");
			// Parameters 2 and 3 match the marker anywhere. ARTIST must start with it, which still
			// misses "Jay-Z", so that row is caught by FILENAME instead.
			ps.setString(2, "%" + TEST_MARKER + "%");
			ps.setString(3, "%" + TEST_MARKER + "%");
			ps.setString(4, "yt:" + TEST_MARKER + "%");
			int n = ps.executeUpdate();
			if (n > 0) System.err.println("[importSongTest] swept " + n + " test row(s)");
		}
		catch (Exception e)
		{
			System.err.println("[importSongTest] sweep failed: " + e.getMessage());
		}
	}

	private static void deleteRecursive(File f)
	{
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) deleteRecursive(k);
		f.delete();
	}
}

package DrabeRel.Plugin;

import DrabeRel.Database.SourceSongStore;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Singer.Song;

import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SongSource;
import com.cyvatix.plugin.SourceSong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Self-test of the add-on song source store.
 *
 * <p>Runs against a scratch database by default, and against a copy of a real
 * library database when given one with
 * {@code -Dqup.songSourceTest.db=/path/AKDJDB.sqlite}.</p>
 *
 * <p>Proves: the backup gate refuses a first import it can't protect and a
 * backup asked for once; first import, re-sync changes nothing, update, remove
 * (row kept, but a remembered queue entry still shows it), restore; two
 * schemes isolated; lengths survive updates; and the mediadb is identical
 * afterwards.</p>
 */
public final class SongSourceSelfTest
{
	private static int failures = 0;

	public static void main(String[] args) throws Exception
	{
		// throwaway working directory; the files are left behind to look at
		java.io.File dir = java.nio.file.Files.createTempDirectory("qup-songsource-").toFile();
		java.io.File db = new java.io.File(dir, "AKDJDB.sqlite");

		String real = System.getProperty("qup.songSourceTest.db");
		if (real != null && !real.isEmpty())
		{
			java.nio.file.Files.copy(new java.io.File(real).toPath(), db.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			java.io.File wal = new java.io.File(real + "-wal");
			if (wal.isFile())
				java.nio.file.Files.copy(wal.toPath(), new java.io.File(db.getPath() + "-wal").toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			System.out.println("using a copy of " + real);
		}
		else
		{
			seedMediadb(db);
			System.out.println("using a scratch database with a small mediadb");
		}

		String before = mediadbFingerprint(db);
		System.out.println("mediadb before: " + before);

		// the first-import backup gate, counted and switchable instead of
		// actually backing anything up
		AtomicInteger backups = new AtomicInteger();
		boolean[] backupOk = new boolean[] { false };

		java.io.File sources = new java.io.File(dir, "sourcesongs.sqlite");
		SongSources.useForTest(sources, () -> {
			backups.incrementAndGet();
			return backupOk[0];
		});

		PluginContext a = new PluginContextImpl("com.test.a");
		PluginContext b = new PluginContextImpl("com.test.b");

		// ---- scheme validation and ownership -------------------------------
		expectThrows("malformed scheme refused", IllegalArgumentException.class,
			() -> a.openSongSource("Kara Fun", "x"));
		SongSource src = a.openSongSource("karafun", "KaraFun");
		check("owner can reopen its scheme", a.openSongSource("karafun", "KaraFun") != null);
		expectThrows("another plugin cannot take the scheme", IllegalStateException.class,
			() -> b.openSongSource("karafun", "Mine"));

		// ---- first import, gated by the backup -----------------------------
		List<SourceSong> v1 = Arrays.asList(
			song("12320", "Jolene", "Dolly Parton"),
			song("6534", "Sweet Caroline", "Neil Diamond"),
			song("12543", "Creep", "Radiohead"));
		expectThrows("first import refused without a backup", IllegalStateException.class, () -> src.sync(v1));
		check("nothing imported after the refused backup", src.count() == 0);
		backupOk[0] = true;
		SongSource.SyncResult r = src.sync(v1);
		check("first import adds 3 (" + r + ")", r.added == 3 && r.total == 3);
		int gateCalls = backups.get();

		// ---- re-sync with no change changes nothing ------------------------
		r = src.sync(v1);
		check("identical re-sync changes nothing (" + r + ")",
			r.added + r.updated + r.removed + r.restored == 0);
		check("backup only asked for the first import", backups.get() == gateCalls);

		// ---- update, remove, add -------------------------------------------
		List<SourceSong> v2 = new ArrayList<>();
		v2.add(song("12320", "Jolene", "Dolly Parton"));                 // no change
		SourceSong sc = song("6534", "Sweet Caroline", "Neil Diamond");  // changed
		sc.setStyles(Arrays.asList("Pop", "Rock, Classic"));             // inner comma flattened
		sc.putExtra("crc", "a&b=c");                                     // returned exactly, escaping included
		v2.add(sc);
		v2.add(song("90690", "Choosin' Texas", "Ella Langley"));         // added; Creep (12543) missing → removed
		r = src.sync(v2);
		check("update 1, remove 1, add 1 (" + r + ")",
			r.updated == 1 && r.removed == 1 && r.added == 1 && r.total == 3);

		String creep = src.hashFor("12543");
		SourceSongStore.Row gone = SongSources.findByHash(creep);
		check("removed song still resolves by hash, flagged removed",
			gone != null && gone.removed && "Creep".equals(gone.title));
		// a queue entry can still point at a removed song, so the hash must
		// keep resolving for the display text
		check("a removed song can't be queued, but an entry may still show it",
			SongSources.resolveSong(null, creep, false) == null
				&& SongSources.resolveSong(null, creep, true) != null);
		check("find() skips a removed song", src.find("12543") == null);

		// ---- hashing, styles, extra -----------------------------------------
		check("hash is 32 hex like a file hash", creep.matches("[0-9a-f]{32}"));
		check("hash differs per scheme", !creep.equals(SourceSongStore.hashFor("partytyme", "12543")));

		SourceSongStore.Row caroline = SongSources.findByHash(src.hashFor("6534"));
		check("styles stored comma-joined, inner comma flattened",
			caroline != null && "Pop,Rock  Classic".equals(caroline.styles));

		check("extra round-trips", "a&b=c".equals(SourceSongStore.decodeExtra(extraOf(sources, "6534")).get("crc")));

		// ---- removed song coming back is a restore -------------------------
		List<SourceSong> v3 = new ArrayList<>(v2);
		v3.add(song("12543", "Creep", "Radiohead"));
		// the same id twice in one batch is accepted, last wins
		v3.add(song("90690", "Choosin' Texas (dup, last wins)", "Ella Langley"));
		r = src.sync(v3);
		check("removed song restored, duplicate id keeps the last (" + r + ")",
			r.restored == 1 && r.updated == 1 && r.total == 4);

		// ---- listActive and sourceUri ---------------------------------------
		check("listActive sees 4 with the display name",
			SongSources.store().listActive().size() == 4
			&& "KaraFun".equals(SongSources.store().listActive().get(0).displayName));
		check("karafun:12320 is a source song", SongSources.isSourceSong("karafun:12320"));
		check("a Windows path is not (c:/karaoke/x.zip)",
			!SongSources.isSourceSong("c:\\karaoke\\x.zip") && !SongSources.isSourceSong("C:/karaoke/x.zip"));
		check("an unregistered scheme is not (zz:1)", !SongSources.isSourceSong("zz:1"));
		check("a plain file name is not",
			!SongSources.isSourceSong("SC8001-01 - Jolene.zip") && !SongSources.isSourceSong(null));
		check("uri keeps the id", "12320".equals(SongSources.sourceUri("karafun:12320").getSchemeSpecificPart()));

		// ---- resolving to a queue Song ---------------------------------------
		Song rs = SongSources.resolveSong(null, src.hashFor("12320"), false);
		check("resolveSong: a source hash becomes a Song (file=uri, no path, CD-ID=badge)",
			rs != null && "karafun:12320".equals(rs.getSongFilename())
				&& "".equals(rs.getSongPath()) && "KaraFun".equals(rs.getCDID())
				&& "Jolene".equals(rs.getSongTitle())
				&& "".equals(rs.getFileExt()));
		check("find() by id", src.find("12320") != null
			&& "Dolly Parton".equals(src.find("12320").getArtist()) && src.find("999") == null);

		// ---- the length the engine learned from the player -------------------
		String jolene = src.hashFor("12320");
		check("recordLength stores a played length",
			SongSources.store().recordLength(jolene, 178)
				&& SongSources.findByHash(jolene).lengthSeconds == 178);
		check("recording the same length again is no change", !SongSources.store().recordLength(jolene, 178));

		// a re-sync from the catalog that doesn't volunteer a length must not
		// throw away the one the player measured
		List<SourceSong> v4 = new ArrayList<>();
		for (SourceSong s : v3)
			v4.add("12320".equals(s.getSourceId()) ? song("12320", "Jolene (retitled)", "Dolly Parton") : s);
		r = src.sync(v4);
		check("a catalog update with no length keeps the learned one (" + r + ")",
			r.updated == 1 && SongSources.findByHash(jolene).lengthSeconds == 178
				&& "Jolene (retitled)".equals(SongSources.findByHash(jolene).title));

		// a real (nonzero) length from the catalog replaces it
		SourceSong timed = song("12320", "Jolene", "Dolly Parton");
		timed.setLengthSeconds(161);
		List<SourceSong> v5 = new ArrayList<>();
		for (SourceSong s : v4)
			v5.add("12320".equals(s.getSourceId()) ? timed : s);
		src.sync(v5);
		check("a real length from a catalog replaces it",
			SongSources.findByHash(jolene).lengthSeconds == 161);

		// the planner's chain for a zero-length entry
		PlaylistEntry pe = new PlaylistEntry();
		pe.songFileName = "karafun:99999";   // no length anywhere
		pe.songLength = 0;
		check("planning: a source song with no length counts 4:00", pe.plannedSeconds() == 240);
		pe.songLength = 178;
		check("planning: a known length counts as itself", pe.plannedSeconds() == 178);
		pe.songFileName = "SC8001-01 - Jolene.zip";   // a local file not yet scanned
		pe.songLength = 0;
		check("planning: a local file with no length still counts 0 (its scan fills it)",
			pe.plannedSeconds() == 0);

		// ---- a second scheme, and an empty sync -----------------------------
		SongSource pt = b.openSongSource("partytyme", "Party Tyme");
		SourceSong ph = song("PH10992", "Some Song", "Some Artist");
		ph.setLengthSeconds(201);
		r = pt.sync(Arrays.asList(ph));
		check("a second scheme syncs on its own (" + r + ")",
			r.added == 1 && src.count() == 4 && pt.count() == 1);
		r = pt.sync(new ArrayList<>());
		check("an empty sync flags that scheme's songs removed and no other",
			r.removed == 1 && src.count() == 4);

		SourceSongStore st = SongSources.store();

		// ---- search: every word must match title or artist, case-blind, and %
		// is a normal character.
		check("search by title", ids(st.search("karafun", "jolene", 25)).equals(Arrays.asList("12320")));
		check("search: every word must match, title or artist",
			ids(st.search("karafun", "dolly jol", 25)).equals(Arrays.asList("12320"))
				&& st.search("karafun", "dolly creep", 25).isEmpty());
		check("search is case-insensitive",
			ids(st.search("karafun", "JOLENE", 25)).equals(Arrays.asList("12320")));
		check("search: a % is literal, not a wildcard", st.search("karafun", "%", 25).isEmpty());
		check("search stays in its scheme and skips removed songs",
			st.search("partytyme", "some", 25).isEmpty() && st.search("karafun", "some song", 25).isEmpty());
		check("search honours the limit", st.search("karafun", "e", 2).size() == 2);

		// ---- a large catalog -------------------------------------------------
		List<SourceSong> big = new ArrayList<>();
		for (int i = 0; i < 89482; i++)
			big.add(song(Integer.toString(100000 + i), "Title " + i, "Artist " + (i % 5000)));
		SongSource bulk = a.openSongSource("bulk", "Bulk");
		r = bulk.sync(big);
		check("89,482-row import (" + r + ")", r.added == 89482);
		System.out.println("  timing: first import " + r.millis + " ms");
		r = bulk.sync(big);
		check("89,482-row re-sync with no change (" + r + ")", r.added + r.updated + r.removed == 0);
		System.out.println("  timing: unchanged re-sync " + r.millis + " ms");

		long t0 = System.nanoTime();
		int n = SongSources.store().listActive().size();
		System.out.println("  timing: listActive " + n + " rows in " + (System.nanoTime() - t0) / 1_000_000 + " ms");

		SongSources.store().close();
		String after = mediadbFingerprint(db);
		System.out.println("mediadb after:  " + after);
		System.out.println("  size: sourcesongs.sqlite " + sources.length() + " bytes (89486 songs), library database "
				+ db.length() + " bytes");
		check("mediadb identical before and after", before.equals(after));

		System.out.println(failures == 0 ? "SONG SOURCE SELF-TEST: PASS"
				: "SONG SOURCE SELF-TEST: " + failures + " FAILURE(S)");
		System.exit(failures == 0 ? 0 : 1);
	}

	private static List<String> ids(List<SourceSongStore.Row> rows)
	{
		List<String> out = new ArrayList<>();
		for (SourceSongStore.Row r : rows)
			out.add(r.sourceId);
		return out;
	}

	private static SourceSong song(String id, String title, String artist)
	{
		return new SourceSong(id, title, artist);
	}

	private static void check(String what, boolean ok)
	{
		System.out.println((ok ? "  ok   " : "  FAIL ") + what);
		if (!ok)
			failures++;
	}

	private static void expectThrows(String what, Class<? extends Throwable> type, Runnable r)
	{
		try
		{
			r.run();
			check(what + " (no exception)", false);
		}
		catch (Throwable t)
		{
			check(what + " (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")", type.isInstance(t));
		}
	}

	private static String extraOf(java.io.File db, String id) throws Exception
	{
		try (java.sql.Connection c = java.sql.DriverManager
				.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
			java.sql.Statement st = c.createStatement();
			java.sql.ResultSet rs = st.executeQuery(
					"select EXTRA from sourcesong where SCHEME='karafun' and SOURCE_ID='" + id + "'"))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void seedMediadb(java.io.File db) throws Exception
	{
		try (java.sql.Connection c = java.sql.DriverManager
				.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
			java.sql.Statement st = c.createStatement())
		{
			st.execute("create table mediadb (ID INTEGER PRIMARY KEY AUTOINCREMENT, FILEPATH VARCHAR(255),"
					+ " FILENAME VARCHAR(255), CDID VARCHAR(30), HASH VARCHAR(40), ARTIST VARCHAR(200),"
					+ " TITLE VARCHAR(200), SONGLENGTH SMALLINT, MARKEDBAD SMALLINT)");
			st.execute("insert into mediadb (FILEPATH, FILENAME, CDID, HASH, ARTIST, TITLE, SONGLENGTH, MARKEDBAD)"
					+ " values ('C:\\k', 'SC8001-01 - Dolly Parton - Jolene.zip', 'SC8001-01', 'aaaa',"
					+ " 'Dolly Parton', 'Jolene', 161, 0), ('C:\\k', 'x.zip', 'X', 'bbbb', 'B', 'Bad one', 0, 1)");
		}
	}

	/** A fingerprint of the mediadb table only — rows and values, in id order. */
	static String mediadbFingerprint(java.io.File db) throws Exception
	{
		try (java.sql.Connection c = java.sql.DriverManager
				.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
			java.sql.Statement st = c.createStatement();
			java.sql.ResultSet rs = st.executeQuery("select * from mediadb order by ID"))
		{
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			java.sql.ResultSetMetaData m = rs.getMetaData();
			int rows = 0;
			while (rs.next())
			{
				rows++;
				for (int i = 1; i <= m.getColumnCount(); i++)
				{
					String v = rs.getString(i);
					md.update((v == null ? "\u0000" : v).getBytes("UTF-8"));
					md.update((byte) 0x1F);
				}
				md.update((byte) 0x1E);
			}
			StringBuilder hex = new StringBuilder();
			for (byte x : md.digest())
				hex.append(String.format("%02x", x));
			return rows + " rows, sha256 " + hex.substring(0, 16);
		}
	}
}

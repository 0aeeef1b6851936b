package DrabeRel.Plugin;

import DrabeRel.Database.MediaDatabase;
import DrabeRel.Database.SourceSongStore;
import DrabeRel.Main;
import DrabeRel.Singer.Song;

import com.cyvatix.plugin.SongSource;
import com.cyvatix.plugin.SourceSong;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * The add-on song source store: one shared database for the songs plugins
 * offer, for every scheme.
 *
 * <p>Every source song is known by a hash of its scheme and source id, so
 * {@link #findByHash} resolves it like a file hash, and its file name is the
 * {@code scheme:id} text that {@link #isSourceSong} and {@link #sourceUri}
 * recognise.</p>
 */
public final class SongSources
{
	private static final Logger LOG = Logger.getLogger("QUP.SongSources");

	/** How long to wait for a library backup before the first import of a scheme. */
	private static final long BACKUP_WAIT_MS = 120_000L;

	private static volatile SourceSongStore store;

	/** Asked before the first import of a scheme; the self-test swaps it out. */
	private static volatile BooleanSupplier firstImportGate =
		() -> Main.backupDB(BACKUP_WAIT_MS);

	/** One {@link SongSource} per scheme. */
	private static final Map<String, Impl> open = new ConcurrentHashMap<>();

	private static final java.util.List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private SongSources() { }

	/** The store, opened on first use. */
	public static SourceSongStore store()
	{
		// Double-checked locking: the volatile field is read once into a local, and the lock is
		// taken only while the store is still unopened.
		SourceSongStore s = store;
		if (s == null)
		{
			synchronized (SongSources.class)
			{
				if (store == null)
					store = new SourceSongStore(Main.appFile("data/db/sourcesongs.sqlite"));
				s = store;
			}
		}
		return s;
	}

	/** Test hook: point the store at a scratch file and stub the backup. */
	static synchronized void useForTest(java.io.File db, BooleanSupplier gate)
	{
		// The old store is closed before the switch, and the cached sources and schemes are
		// dropped so nothing keeps pointing at it.
		if (store != null)
			store.close();
		store = new SourceSongStore(db);
		firstImportGate = gate;
		open.clear();
		knownSchemes = null;
	}

	/** Closes the store if it was opened. */
	public static void close()
	{
		SourceSongStore s = store;
		if (s != null)
			s.close();
	}

	/** Run after a sync that added, updated, removed or restored a song. */
	public static void addChangeListener(Runnable r)
	{
		listeners.add(r);
	}

	/** Called by {@code PluginContextImpl.openSongSource}. */
	static SongSource open(String pluginId, String scheme, String displayName)
	{
		if (!SourceSongStore.validScheme(scheme))
			throw new IllegalArgumentException(
					"song source scheme must be lower-case letters, digits or '-': " + scheme);
		String name = displayName == null || displayName.trim().isEmpty() ? scheme : displayName.trim();
		try
		{
			store().claim(scheme, pluginId, name);
		}
		catch (java.sql.SQLException e)
		{
			throw new IllegalStateException("song source database unavailable: " + e.getMessage(), e);
		}
		// Cleared so the next sourceUri reloads the scheme set and sees the scheme just claimed.
		knownSchemes = null;
		// Every open replaces the cached Impl with a fresh one for the new display name; the
		// store's claim above has already checked ownership, so a second plugin never reaches this
		// line.
		return open.compute(scheme, (k, old) ->
		{
			return new Impl(scheme, name);
		});
	}

	private static volatile java.util.Set<String> knownSchemes;

	private static java.util.Set<String> knownSchemes()
	{
		java.util.Set<String> k = knownSchemes;
		if (k == null)
		{
			try
			{
				k = java.util.Collections.unmodifiableSet(store().schemes());
			}
			catch (java.sql.SQLException e)
			{
				// A failed read caches an empty set until the next open or test reset, so until
				// then no filename counts as a source song.
				k = java.util.Collections.emptySet();
			}
			knownSchemes = k;
		}
		return k;
	}

	/**
	 * The {@code URI} for a song-source filename — {@code "karafun:12320"}
	 * becomes {@code karafun:12320} — or {@code null} when the text isn't a
	 * scheme this engine knows. That last check is what stops a Windows path
	 * like {@code c:/karaoke/x.zip} being mistaken for a source song.
	 */
	public static URI sourceUri(String songFilename)
	{
		if (songFilename == null)
			return null;
		int colon = songFilename.indexOf(':');
		// The colon must sit at index 2 or later and leave an id after it: "c:\karaoke" has it at
		// 1 and is refused here, and "karafun:" has nothing after it.
		if (colon < 2 || colon == songFilename.length() - 1)
			return null;
		String scheme = songFilename.substring(0, colon);
		// The scheme must also be one the store has claimed, so "zz:1" is refused even though "zz"
		// is well formed.
		if (!SourceSongStore.validScheme(scheme) || !knownSchemes().contains(scheme))
			return null;
		try
		{
			return new URI(scheme, songFilename.substring(colon + 1), null);
		}
		catch (java.net.URISyntaxException e)
		{
			return null;
		}
	}

	/**
	 * The length the engine measured for the source song it just played,
	 * stored in the source's row and shown in the open screens. Runs off the
	 * EDT and only prints a failure.
	 */
	public static void recordPlayedLength(String songFilename, int seconds)
	{
		// Lengths of 5 seconds or less are ignored. Only the last filename is remembered, so a
		// repeat report for the same song is dropped and a song played again after another one is
		// reported again.
		if (seconds <= 5 || songFilename == null || songFilename.equals(lengthRecordedFor))
			return;
		URI u = sourceUri(songFilename);
		if (u == null)
			return;
		// Set before the thread starts, so a second call for the same song returns at once even
		// while the first store write is still running.
		lengthRecordedFor = songFilename;
		String hash = SourceSongStore.hashFor(u.getScheme(), u.getSchemeSpecificPart());
		Thread t = new Thread(() ->
		{
			try
			{
				// False means the stored length already matched, and then the screens are left as
				// they are.
				if (!store().recordLength(hash, seconds))
					return;
				System.out.println("[SongSources] length learned from the player: "
						+ songFilename + " " + seconds + " s");
				// The panels are Swing components, so they are updated on the EDT and never from
				// this worker thread.
				SwingUtilities.invokeLater(() ->
				{
					if (Main.fp != null && Main.fp.getKaraokeTablePanel() != null)
						Main.fp.getKaraokeTablePanel().setSourceLength(hash, seconds);
					if (Main.pe != null)
						Main.pe.fillSongLength(hash, seconds);
				});
			}
			catch (Exception e)
			{
				System.err.println("[SongSources] length not stored for " + songFilename + ": " + e.getMessage());
			}
		}, "source-length");
		t.setDaemon(true);
		t.start();
	}
	private static volatile String lengthRecordedFor;

	/** True when the text belongs in the source store rather than on the disk. */
	public static boolean isSourceSong(String songFilename)
	{
		return sourceUri(songFilename) != null;
	}

	/**
	 * The song for a hash — file row, source row, or {@code null} when neither
	 * has it.
	 *
	 * <p>{@code allowRemoved} also returns a source song that has left its
	 * catalog, so an entry that still points at one can show it.</p>
	 */
	public static Song resolveSong(MediaDatabase mdb, String hash, boolean allowRemoved)
	{
		if (hash == null)
			return null;
		// A file row wins over a source row for the same hash, and with no mediadb only the source
		// store is asked.
		Song s = mdb != null ? mdb.getSongByHash(hash) : null;
		if (s != null)
			return s;
		SourceSongStore.Row r = findByHash(hash);
		// A removed row is returned only when allowRemoved is true, so a queue entry can still
		// show it while a new pick cannot.
		return r == null || r.removed && !allowRemoved ? null : toSong(r);
	}

	/** Present a source row as a queue {@link Song}. */
	public static Song toSong(SourceSongStore.Row r)
	{
		Song s = new Song();
		s.setSongPath("");
		// the file name is the scheme:id text
		s.setSongFilename(r.uri());
		// the CD-ID column shows the source's display name
		s.setCDID(r.displayName);
		s.setSongHash(r.hash);
		s.setArtistName(r.artist);
		s.setSongTitle(r.title);
		s.setSongLength(r.lengthSeconds);
		// styles are stored comma-joined; shown with a space after each comma
		s.setGenre(r.styles == null ? "" : r.styles.replace(",", ", "));
		s.setMarkedBad(false);
		return s;
	}

	/** The row for a hash, or null when there is none or the store can't be read. */
	public static SourceSongStore.Row findByHash(String hash)
	{
		if (hash == null)
			return null;
		try
		{
			return store().findByHash(hash);
		}
		catch (java.sql.SQLException e)
		{
			LOG.log(java.util.logging.Level.WARNING, "source song lookup failed", e);
			return null;
		}
	}

	/** The {@link SongSource} a plugin is handed for its own scheme. */
	private static final class Impl implements SongSource
	{
		private final String scheme;
		private final String displayName;

		Impl(String scheme, String displayName)
		{
			this.scheme = scheme;
			this.displayName = displayName;
		}

		@Override
		public String getScheme()
		{
			return scheme;
		}

		@Override
		public String getDisplayName()
		{
			return displayName;
		}

		@Override
		public SyncResult sync(java.util.Collection<SourceSong> songs)
		{
			try
			{
				SyncResult r = store().sync(scheme, songs, firstImportGate);
				LOG.info("song source " + scheme + ": " + r);
				// Listeners run only when something changed, so an identical re-sync never fires
				// them. A failing listener is logged and the rest still run.
				if (r.added + r.updated + r.removed + r.restored > 0)
					for (Runnable l : listeners)
						try { l.run(); } catch (RuntimeException e) { LOG.log(java.util.logging.Level.WARNING, "listener failed", e); }
				return r;
			}
			catch (java.sql.SQLException e)
			{
				throw new IllegalStateException("song source " + scheme + " sync failed: " + e.getMessage(), e);
			}
		}

		@Override
		public int count()
		{
			try
			{
				return store().count(scheme);
			}
			catch (java.sql.SQLException e)
			{
				// A database error reads as 0 songs and is not thrown.
				return 0;
			}
		}

		@Override
		public long lastSync()
		{
			try
			{
				return store().lastSync(scheme);
			}
			catch (java.sql.SQLException e)
			{
				return 0;
			}
		}

		@Override
		public SourceSong find(String sourceId)
		{
			if (sourceId == null)
				return null;
			SourceSongStore.Row r = findByHash(SourceSongStore.hashFor(scheme, sourceId.trim()));
			// The scheme check keeps this source from returning a row that belongs to another
			// scheme.
			if (r == null || r.removed || !scheme.equals(r.scheme))
				return null;
			SourceSong s = new SourceSong(r.sourceId, r.title, r.artist);
			s.setYear(r.year);
			s.setLengthSeconds(r.lengthSeconds);
			s.setDuo(r.duo);
			s.setExplicit(r.explicit);
			if (r.styles != null && !r.styles.isEmpty())
				s.setStyles(Arrays.asList(r.styles.split(",")));
			if (r.languages != null && !r.languages.isEmpty())
				s.setLanguages(Arrays.asList(r.languages.split(",")));
			return s;
		}

		@Override
		public String hashFor(String sourceId)
		{
			return SourceSongStore.hashFor(scheme, sourceId);
		}
	}
}

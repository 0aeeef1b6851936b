/*
 * Keeps a song library in one SQLite table over a single JDBC connection, and mirrors that table
 * into files that other parts of the program read. verifyDatabase creates the table when a probe
 * query fails, then adds later columns and indexes, so it has to run before the row methods can
 * rely on those columns. Rows are added, updated and removed by HASH; the bulk add and the removal
 * methods then call createExternalDatabase. That method reloads every row through getSongDatabase,
 * writes a text dump and a JSON dump into the web temp directory, zips each one and rewrites a
 * status properties file. The connection and the inBatch flag are shared state: beginBatch,
 * endBatch, vacuum and removeSongsByFolder all switch auto-commit on that one connection.
 */
package DrabeRel.Database;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Singer.Song;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MediaDatabase {

	/**
	 * When true, prints extra console output: the per-query SQL, a progress dot every fifth row
	 * loaded, and the "does not exist" notices in the error branches.
	 */
	boolean debug = false;
	/**
	 * Set through registerFilelistPane.
	 */
	public FilelistPane fp = null;

	/**
	 * Every query in the class goes through this one connection, so auto-commit changes made by
	 * the batch methods apply to all of them.
	 */
	Connection conn = null;
	public Connection getConnection() {
		return conn;
	}

	/**
	 * Stores the connection as given. The table, the later columns and the indexes only exist
	 * after verifyDatabase has run on it.
	 */
	public MediaDatabase(Connection c)
	{
		conn = c;
	}

	/**
	 * Closes a JDBC AutoCloseable quietly, swallowing any exception.
	 */
	static void closeQuietly(AutoCloseable c) {
		// Null returns at once, so a finally block can pass a statement that was never created.
		if (c == null) return;
		try { c.close(); } catch (Exception ignored) { }
	}

	/**
	 * Every statement here except the CREATE TABLE text is built from this name; that text spells
	 * the table name out, so the two must be changed together.
	 */
	String dbName = "mediadb";

	/**
	 * The column widths here match the cuts made in addSongEntry (path and filename 255, extension
	 * 10, CDID 30, artist and title 200, trackcode 48). GRID_OFFSET and the SONGLENGTH_V2/V3
	 * marker columns are absent, so on a fresh table migrations 1, 2 and 5 all run once right
	 * after creation.
	 */
	private static final String createMediaDatabaseStatement =
			"create table " + "mediadb" + " (" +
					"    ID          INTEGER PRIMARY KEY AUTOINCREMENT," +
					"    FILEPATH   VARCHAR(255), " +
					"    FILENAME       VARCHAR(255), " +
					"    EXTENSION      VARCHAR(10), " +
					"    CDID           VARCHAR(30), " +
					"    HASH           VARCHAR(40), " +
					"    ARTIST         VARCHAR(200), " +
					"    TITLE          VARCHAR(200), " +
					"    GENRE          VARCHAR(30), " +
					"    SONGYEAR       VARCHAR(8), "+
					"    SONGLENGTH     SMALLINT, " +
					"    MARKEDBAD      SMALLINT, " +
					"    TOTALQUEUED    SMALLINT, " +
					"    DATEADDED      TIMESTAMP, " +
					"  TRICERATRACKCODE VARCHAR(48), " +
					"  IMPORTFORMAT    SMALLINT DEFAULT 0, " +
					"  BPM            REAL DEFAULT 0, " +
					"  BPM_MANUAL     SMALLINT DEFAULT 0 " +
					")";

	/**
	 * Returns true when the table exists or could be created, and only then runs the migrations
	 * and index steps. A false result means none of them ran.
	 */
	public boolean verifyDatabase()
	{
		System.out.println(conn.toString());
		boolean dbExist = false;

		Statement st = null;
		ResultSet rs = null;

		// check if the database exists
		try
		{
			// Any SQLException from the probe SELECT is taken to mean the table is missing.
			st = conn.createStatement();
			st.execute("SELECT * FROM " + dbName);
			dbExist = true;

		}
		catch (SQLException sqle)
		{
			System.out.println("verifyDatabase exception");
			sqle.printStackTrace(System.err);

			String msg = (sqle.getMessage()!=null)?sqle.getMessage().toLowerCase():"";

			dbExist = false;
			// create the table
			try {
				// Reuses the statement created for the probe.
				st.execute(createMediaDatabaseStatement);
				dbExist = true;
			}
			catch (SQLException se) {
				// A create that fails only because the table is already there still counts as
				// success.
				if ((se.getMessage() != null) && se.getMessage().toLowerCase().contains("already exists"))
					dbExist = true;
				else
					Logger.getLogger(MediaDatabase.class.getName()).log(Level.SEVERE, null, se);
			}
		}
		finally {
			// Closed before the next phase so that phase can assign a fresh statement to st.
			closeQuietly(st);
			st = null;
		}

		try {
			// check if DATEADDED column exists...
			if (dbExist) {
				// On a table that already has DATEADDED this ALTER throws. Control then goes to
				// the outer catch below, whose CREATE TABLE fails with "already exists" and sets
				// dbExist back to true. That is the normal path on every later start.
				st = conn.createStatement();
				String addDateColumn = "ALTER TABLE " + dbName +
						" ADD COLUMN DATEADDED TIMESTAMP";
				st.execute(addDateColumn);
				System.out.println("ADDED COLUMN DATEADDED");
				dbExist = true;

				// Only reached on the one run where DATEADDED was just added. Rows with no
				// TRICERATRACKCODE get this fixed earlier time, and rows that have one get the
				// current time.
				Calendar c = Calendar.getInstance();
				c.set(2010, 2, 1, 12, 0);

				try {
					String dbst = null;

					dbst = "UPDATE " + dbName + " SET " +
						"    DATEADDED = ? " +
						" WHERE (DATEADDED IS NULL) AND (TRICERATRACKCODE IS NULL)";

					try (PreparedStatement ps = conn.prepareStatement(dbst)) {
						ps.setTimestamp(1, new Timestamp(c
								.getTimeInMillis()));
						ps.executeUpdate();
					}

					dbst = "UPDATE " + dbName + " SET " +
						"    DATEADDED = ? " +
						" WHERE (DATEADDED IS NULL) AND (TRICERATRACKCODE IS NOT NULL)";
					try (PreparedStatement ps = conn.prepareStatement(dbst)) {
						ps.setTimestamp(1, new Timestamp(Calendar
								.getInstance().getTimeInMillis()));
						ps.executeUpdate();
					}

				} catch (SQLException sqle) {
					System.out.println("updateSongStats exception");
					sqle.printStackTrace(System.err);
					printSQLException(sqle);

					// Only this error code and SQL state pair clears dbExist. Any other failure of
					// the backfill updates leaves it true, so the migrations still run.
					if (sqle.getErrorCode() == 40000)
					{
						String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
						if ("XJ004".equals(sqlState))
						{
							System.out.println("Singer database does not exist!");
							dbExist = false;
						}
					}
				}
			}
		}
		catch (SQLException sqle) {

			String msg = (sqle.getMessage() != null) ? sqle.getMessage().toLowerCase() : "";
			dbExist = false;

			// does database exist?
			try {
				// st here is the statement from the ALTER step. As in the first block, an "already
				// exists" message restores dbExist, while any other message is logged and dbExist
				// stays false, so all later steps are skipped.
				st.execute(createMediaDatabaseStatement);
				dbExist = true;
			}
			catch (SQLException se) {
				if ((se.getMessage() != null) && se.getMessage().toLowerCase().contains("already exists"))
					dbExist = true;
				else
					Logger.getLogger(MediaDatabase.class.getName()).log(Level.SEVERE, null, se);
			}
		}
		finally {
			closeQuietly(st);
			st = null;
		}
		// ── Column-add migrations ──────────────────────────────────────────────
		// Each block adds one column; it fails silently when the column is
		// already present, so it runs only once.

		// Migration 1: reset all durations for a VBR-accurate re-scan
		if (dbExist) {
			try (Statement mst = conn.createStatement()) {
				// Each marker ALTER guards the UPDATE after it: the UPDATE is only reached when
				// the ALTER succeeds, which happens once per database. Zeroing SONGLENGTH puts
				// every row back into the set that countUnscannedSongs and getOneUnscannedSong
				// select.
				mst.execute("ALTER TABLE " + dbName + " ADD COLUMN SONGLENGTH_V2 SMALLINT DEFAULT 0");
				mst.execute("UPDATE " + dbName + " SET SONGLENGTH = 0");
				System.out.println("MIGRATION: Reset all SONGLENGTH values for accurate VBR re-scan");
			} catch (SQLException e) { /* already done */ }
		}

		// Migration 2: second reset to purge size-based estimates
		if (dbExist) {
			try (Statement mst = conn.createStatement()) {
				mst.execute("ALTER TABLE " + dbName + " ADD COLUMN SONGLENGTH_V3 SMALLINT DEFAULT 0");
				mst.execute("UPDATE " + dbName + " SET SONGLENGTH = 0");
				System.out.println("MIGRATION: Reset all SONGLENGTH values (v3 — purges size-based estimates)");
			} catch (SQLException e) { /* already done */ }
		}

		// Migration 3: IMPORTFORMAT
		if (dbExist) {
			try (Statement mst = conn.createStatement()) {
				mst.execute("ALTER TABLE " + dbName + " ADD COLUMN IMPORTFORMAT SMALLINT DEFAULT 0");
				System.out.println("MIGRATION: Added IMPORTFORMAT column");
			} catch (SQLException e) { /* already exists */ }
		}

		// Migration 4: BPM
		if (dbExist) {
			try (Statement mst = conn.createStatement()) {
				mst.execute("ALTER TABLE " + dbName + " ADD COLUMN BPM REAL DEFAULT 0");
				System.out.println("MIGRATION: Added BPM column");
			} catch (SQLException e) { /* already exists */ }
			try (Statement mst = conn.createStatement()) {
				mst.execute("ALTER TABLE " + dbName + " ADD COLUMN BPM_MANUAL SMALLINT DEFAULT 0");
				System.out.println("MIGRATION: Added BPM_MANUAL column");
			} catch (SQLException e) { /* already exists */ }
		}

		// Migration 5: GRID_OFFSET
		if (dbExist) {
			try (Statement mst = conn.createStatement()) {
				// Unlike the other added columns, this one defaults to -1, not 0.
				mst.execute("ALTER TABLE " + dbName + " ADD COLUMN GRID_OFFSET REAL DEFAULT -1");
				System.out.println("MIGRATION: Added GRID_OFFSET column");
			} catch (SQLException e) { /* already exists */ }
		}

		// Performance indexes — all statements are idempotent
		// (CREATE INDEX IF NOT EXISTS). A unique index on HASH backs the per-row
		// hash lookups and also prevents duplicate HASH rows.
		if (dbExist) {
			// Try the unique index first — lookup + duplicate prevention.
			try (Statement ist = conn.createStatement()) {
				// The "insert or ignore" statements in addSongEntry and addSongList only skip a
				// duplicate HASH when this unique index exists. With the plain-index fallback
				// below, a repeated hash is inserted as a second row.
				ist.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_mediadb_hash ON " + dbName + "(HASH)");
			} catch (SQLException e) {
				// A database that already holds duplicate HASH rows rejects the
				// unique index; fall back to a plain index so the hash lookups
				// stay fast.
				try (Statement ist2 = conn.createStatement()) {
					ist2.execute("CREATE INDEX IF NOT EXISTS idx_mediadb_hash ON " + dbName + "(HASH)");
				} catch (SQLException e2) {
					System.out.println("Could not create HASH index: " + e2.getMessage());
				}
			}
			// These two use IF NOT EXISTS, so their catch blocks only see other failures, which
			// are dropped.
			try (Statement ist = conn.createStatement()) {
				ist.execute("CREATE INDEX IF NOT EXISTS idx_mediadb_artist_title ON " + dbName + "(ARTIST, TITLE)");
			} catch (SQLException e) { /* already exists */ }
			try (Statement ist = conn.createStatement()) {
				ist.execute("CREATE INDEX IF NOT EXISTS idx_mediadb_filename ON " + dbName + "(FILENAME)");
			} catch (SQLException e) { /* already exists */ }
		}

		return dbExist;
	}

	// Tracks whether conn.setAutoCommit(false) has been called for batch ops
	private boolean inBatch = false;

	/**
	 * Disables SQLite auto-commit so that a large number of INSERTs or UPDATEs
	 * can be committed together in a single fsync. Call endBatch() when done.
	 * Ignored if auto-commit is already off.
	 */
	public void beginBatch() {
		try {
			// Acts only when auto-commit is currently on. If a caller already turned it off,
			// inBatch stays false, so endBatch will not commit that caller's transaction.
			if (conn != null && conn.getAutoCommit()) {
				conn.setAutoCommit(false);
				inBatch = true;
				System.out.println("[MediaDB] BEGIN batch transaction");
			}
		} catch (SQLException e) {
			System.out.println("beginBatch exception: " + e.getMessage());
		}
	}

	/**
	 * Commits any pending batch work and restores auto-commit to true.
	 * Safe to call even if beginBatch() was not called.
	 */
	public void endBatch() {
		try {
			// Does nothing unless beginBatch switched auto-commit off, so nested or unpaired calls
			// leave an outer transaction alone.
			if (conn != null && inBatch) {
				conn.commit();
				conn.setAutoCommit(true);
				inBatch = false;
				System.out.println("[MediaDB] COMMIT batch transaction");
			}
		} catch (SQLException e) {
			System.out.println("endBatch exception: " + e.getMessage());
			// A failed commit is rolled back, so every row written since beginBatch is discarded.
			try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}
			inBatch = false;
		}
	}

	/**
	 * Runs SQLite VACUUM to reclaim space freed by deletes / bulk updates.
	 * Any open batch transaction is committed first.
	 */
	public void vacuum() {
		try {
			if (conn != null) {

				// ensure not in batch mode
				if (!conn.getAutoCommit()) {
					conn.commit();
					conn.setAutoCommit(true);
					inBatch = false;
				}

				// Measure database file size before vacuum
				long before = 0;
				try {
					// File.length gives 0 for a missing file, so a missing file reports 0 MB
					// rather than failing.
					File dbFile = Main.appFile("data/db/AKDJDB.sqlite");
					before = dbFile.length();
				} catch (Exception ignored) {
					System.err.println("[WARN] Caught " + ignored.getMessage());
				}

				try (Statement st = conn.createStatement()) {
					System.out.println("[MediaDB] Running VACUUM...");
					st.execute("VACUUM");
				}

				// Measure after vacuum
				try {
					File dbFile = Main.appFile("data/db/AKDJDB.sqlite");
					long after = dbFile.length();
					// Integer division by 1 MiB. For example, 52,428,800 bytes before and
					// 41,943,040 after gives 50 MB -> 40 MB with 10 reclaimed. A shrink of less
					// than 1 MiB gives savedMB 0, and the reclaimed note is left out.
					long savedMB = (before - after) / (1024 * 1024);

					System.out.println(
							"[MediaDB] VACUUM complete. " +
									(before / (1024 * 1024)) + " MB -> " +
									(after / (1024 * 1024)) + " MB" +
									(savedMB > 0 ? " (reclaimed " + savedMB + " MB)" : "")
					);
				} catch (Exception ignored) {
					System.err.println("[WARN] " + ignored.getMessage());
				}
			}
		} catch (SQLException e) {
			System.out.println("vacuum exception: " + e.getMessage());
		}
	}

	/**
	 * Forces a TRUNCATE checkpoint on the database's WAL file, copying every
	 * committed transaction out of AKDJDB.sqlite-wal back into the main
	 * database file and then truncating the -wal file.
	 *
	 * <p>PRAGMA wal_checkpoint returns a row instead of throwing when a
	 * checkpoint is blocked, so the result set's first column (busy) is read:
	 * non-zero means the checkpoint did not complete.
	 *
	 * @return true only if the checkpoint completed
	 */
	public boolean walCheckpoint() {
		if (conn == null) {
			System.out.println("[MediaDB] WAL checkpoint SKIPPED: no database connection");
			return false;
		}

		File wal = Main.appFile("data/db/AKDJDB.sqlite-wal");
		// -1 marks a missing -wal file so the success message can say "no -wal file" instead of a
		// byte count.
		long walBefore = wal.exists() ? wal.length() : -1;

		try (Statement st = conn.createStatement();
			 ResultSet rs = st.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)")) {

			if (!rs.next()) {
				System.out.println("[MediaDB] WAL checkpoint returned nothing -- treating as FAILED");
				return false;
			}

			// Columns: busy, log (frames in WAL), checkpointed (frames copied back)
			int busy = rs.getInt(1);
			// Read only to build the blocked message.
			int logFrames = rs.getInt(2);
			int checkpointed = rs.getInt(3);

			if (busy != 0) {
				System.out.println("[MediaDB] WAL checkpoint BLOCKED: "
						+ logFrames + " frames still in the log ("
						+ checkpointed + " copied). The -wal file must be kept with the database.");
				return false;
			}

			// A file that is gone after the checkpoint counts as 0 bytes, so no warning is
			// printed.
			long walAfter = wal.exists() ? wal.length() : 0;
			System.out.println("[MediaDB] WAL checkpoint complete: log truncated, "
					+ (walBefore < 0 ? "no -wal file" : walBefore + " bytes written back")
					+ (walAfter > 0 ? " (WARNING: " + walAfter + " bytes remain)" : ""));
			return true;

		} catch (SQLException e) {
			System.out.println("[MediaDB] WAL checkpoint FAILED: " + e.getMessage()
					+ " -- the -wal file must be kept with the database.");
			return false;
		}
	}

	/**
	 * Returns true only when a new row was inserted. A hash already present, or any SQL error,
	 * gives false.
	 */
	public boolean addSongEntry(Song song)
	{
		PreparedStatement psInsert = null;
		String dbst = null;
		boolean success = false;

		try
		{
			// INSERT OR IGNORE — a song whose HASH is already in the library is
			// silently skipped instead of throwing.
			dbst = "insert or ignore into " + dbName + "   (" +
				"FILEPATH, " +
				"    FILENAME, " +
				"    EXTENSION, " +
				"    CDID, " +
				"    HASH, " +
				"    ARTIST, " +
				"    TITLE, " +
				"    SONGLENGTH, " +
				"    DATEADDED, " +
				"    TOTALQUEUED, " +
				"    IMPORTFORMAT, " +
				"    TRICERATRACKCODE) " +
				" values (?,?,?,?,?,?,?,?,?,?,?,?)";
			String trackcode;
			// The outer psInsert variable is only an alias for the try-with-resources statement
			// and is closed with it.
			try (PreparedStatement psInsert2 = conn.prepareStatement(dbst)) { psInsert = psInsert2;
			// Fields over the column width are cut to one character under the limit. A
			// 300-character path is stored as its first 254 characters, while a 255-character path
			// is kept whole; an 11-character extension becomes 9. Each getter used with length()
			// here must not return null. The hash is never cut.
			psInsert.setString(1, song.getSongPath().length()>255?song.getSongPath().substring(0, 254):song.getSongPath());
			psInsert.setString(2, song.getSongFilename().length()>255?song.getSongFilename().substring(0, 254):song.getSongFilename());
			psInsert.setString(3, song.getFileExt().length()>10?song.getFileExt().substring(0, 9):song.getFileExt());
			psInsert.setString(4, song.getCDID().length()>30?song.getCDID().substring(0, 29):song.getCDID());
			psInsert.setString(5, song.getSongHash());
			psInsert.setString(6, song.getArtistName().length()>200?song.getArtistName().substring(0, 199):song.getArtistName());
			psInsert.setString(7, song.getSongTitle().length()>200?song.getSongTitle().substring(0, 199):song.getSongTitle());
			psInsert.setInt(8, song.getSongLength());
			// DATEADDED is the moment of insertion, not a value taken from the Song.
			psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
			psInsert.setInt(10, song.getTotalTimesQueued());
			psInsert.setInt(11, song.getImportFormat());

			// Since TRICERATRACKCODE varchar is limited to 48 characters, need to adjust for length
			trackcode = song.getTriceraTrackcode();
			// The trackcode is cut to exactly 48 characters, unlike the other fields, and null is
			// passed through as SQL NULL.
			if (trackcode!=null && trackcode.length()>48)
				trackcode = trackcode.substring(0,48);
			psInsert.setString(12, trackcode);

			int rows = psInsert.executeUpdate();
			success = rows > 0; // false => hash already present, row ignored
			}

			// Only stamp the Tricera trackcode on an existing row when the insert
			// was ignored (hash already present); a fresh insert already carries it.
			if (!success && trackcode!=null && !trackcode.isEmpty()) {
				// Fills in only an empty or null trackcode on the existing row and never
				// overwrites a different one. The result does not change success, which stays
				// false.
				try (PreparedStatement upd = conn.prepareStatement(
						"update " + dbName + " set TRICERATRACKCODE = ? " +
								"where HASH = ? and (TRICERATRACKCODE is null or TRICERATRACKCODE = '')")) {
					upd.setString(1, trackcode);
					upd.setString(2, song.getSongHash());
					upd.executeUpdate();
				}
			}
		} catch (SQLException sqle) {
			System.out.println("AddSongentry exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);

			success = false;

			// we didn't create the media database yet???
			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState) && debug)
				{
					System.out.println("Media database does not exist!");
				}
			}
		}
		return success;
	}

	/**
	 * Inserts only when getSongByHash finds no row with this hash. It returns false both when the
	 * hash is already there and on an SQL error, and it does not rebuild the external files.
	 */
	public boolean addTricerasoftDownloadSongEntry(Song song, String triceraTrackcode)
	{
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = false;
		Statement st = null;

		try
		{
			// check first to see if the hash already exists in the database...
			Song s = getSongByHash(song.getSongHash());
			if (s==null || s.getSongHash()==null || s.getSongHash().isEmpty())
			{
				// hash not found, song does not exist...
				dbst = "insert into " + dbName + "   (" +
					"FILEPATH, " +
					"    FILENAME, " +
					"    EXTENSION, " +
					"    CDID, " +
					"    HASH, " +
					"    ARTIST, " +
					"    TITLE, " +
					"    SONGLENGTH, " +
					"    DATEADDED, " +
					"    TOTALQUEUED, " +
					"    TRICERATRACKCODE) " +
					" values (?,?,?,?,?,?,?,?,?,?,?)";
				try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
				psInsert.setString(1, song.getSongPath());
				psInsert.setString(2, song.getSongFilename());
				psInsert.setString(3, song.getFileExt());
				psInsert.setString(4, song.getCDID());
				psInsert.setString(5, song.getSongHash());
				psInsert.setString(6, song.getArtistName());
				psInsert.setString(7, song.getSongTitle());
				psInsert.setInt(8, song.getSongLength());
				psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
				psInsert.setInt(10, song.getTotalTimesQueued());
				psInsert.setString(11, triceraTrackcode);

				psInsert.executeUpdate();
				}
				success = true;
			}
		} catch (SQLException sqle) {
			System.out.println("AddTricerasoftSongDownload exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);

			success = false;

			// we didn't create the media database yet???
			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState) && debug)
				{
					System.out.println("Media database does not exist!");
				}
			}
		}
		return success;
	}
	/**
	 * Reports success whenever the DELETE runs, even if no row had that hash. The external files
	 * are then rebuilt all the same.
	 */
	public boolean removeSongEntry(String hash) {
		String dbst = null;
		PreparedStatement psInsert = null;
		boolean success = false;

		try {
			dbst = "delete from " + dbName + " where HASH = ?";
			try (PreparedStatement psInsert2 = conn.prepareStatement(dbst)) { psInsert = psInsert2;

			psInsert.setString(1, hash);

			psInsert.executeUpdate();
			}
			success = true;

		} catch (SQLException sqle) {
			System.out.println("removeSongEntry exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);

			success = false;

			// we didn't create the media database yet???
			if (sqle.getErrorCode() == 40000) {
				String sqlState = (sqle.getSQLState() != null) ? sqle.getSQLState() : "";
				if ("XJ004".equals(sqlState) && debug) {
					System.out.println("Media database does not exist!");
				}
			}
		}

		if (success)
			createExternalDatabase();

		return (success);
	}

	/**
	 * Permanently removes every song whose FILEPATH is {@code folderPath} or lies
	 * under it, in one transaction.
	 *
	 * <p>Both the stored path and the folder are compared with separators
	 * normalised to the native one and in lower case, so the match works
	 * regardless of which separator the stored path uses.
	 *
	 * @param folderPath the media folder whose songs are being removed (trailing
	 *                   separator optional)
	 * @return the number of rows removed (0 if none or on error)
	 */
	public int removeSongsByFolder(String folderPath) {
		if (folderPath == null) {
			return 0;
		}
		// Normalise both separators to the native one, lower-case, then strip any trailing one.
		String norm = folderPath.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar)
				.toLowerCase();
		// The length > 1 check keeps a bare root separator from being stripped to an empty string.
		while (norm.endsWith(File.separator) && norm.length() > 1) {
			norm = norm.substring(0, norm.length() - 1);
		}

		boolean prevAuto = true;
		int deleted = 0;
		boolean committed = false;
		PreparedStatement ps = null;
		try {
			// The previous mode is restored in finally. If this is called while a batch from
			// beginBatch is open, the commit below also commits the batch's pending rows, and a
			// rollback discards them.
			prevAuto = conn.getAutoCommit();
			conn.setAutoCommit(false);

			// Parameters per arm:
			//   ? = the foreign separator  ,  ? = native separator
			//   ? = normalised exact folder / normalised folder + separator + %
			// LIKE ... ESCAPE '!' keeps '_' and '%' inside a folder name literal.
			String folderExact = norm;
			// Only the LIKE pattern needs escaping; the exact arm uses =. A folder "my_songs"
			// becomes "my!_songs", so '_' matches only itself.
			String likeFolder = norm.replace("!", "!!")
					.replace("%", "!%")
					.replace("_", "!_");
			String sql =
					"DELETE FROM " + dbName +
							" WHERE LOWER(REPLACE(FILEPATH, ?, ?)) = ?" +
							"    OR LOWER(REPLACE(FILEPATH, ?, ?)) LIKE ? ESCAPE '!'";

			ps = conn.prepareStatement(sql);
			// The foreign separator is the one that is not native. The REPLACE turns it into the
			// native one before comparing. On Windows, folder "D:/Music/" normalises to
			// "d:\music", and a stored "D:/Music/Rock/a.mp3" becomes "d:\music\rock\a.mp3", which
			// matches "d:\music\%". A stored "D:\Musical\x.mp3" does not match, because the
			// separator is required after the folder name.
			ps.setString(1, (File.separator.equals("/") ? "\\" : "/"));
			ps.setString(2, File.separator);
			ps.setString(3, folderExact);
			ps.setString(4, (File.separator.equals("/") ? "\\" : "/"));
			ps.setString(5, File.separator);
			// The folder path is the exact arm's value; the trailing separator plus % catches
			// everything below it.
			ps.setString(6, likeFolder + File.separator + "%");

			deleted = ps.executeUpdate();

			conn.commit();
			committed = true;
		} catch (SQLException sqle) {
			System.err.println("removeSongsByFolder exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			try { conn.rollback(); } catch (SQLException rbe) { rbe.printStackTrace(System.err); }
		} finally {
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) { e.printStackTrace(System.err); }
			}
			try { conn.setAutoCommit(prevAuto); } catch (SQLException e) { e.printStackTrace(System.err); }
		}

		// Only rebuild the external song database when rows were actually removed
		if (committed && deleted > 0) {
			createExternalDatabase();
		}
		return deleted;
	}

	/**
	 * Returns true and rebuilds the external files whether or not the DELETE succeeded.
	 */
	public boolean removeAllEntriesFromDB() {
		String dbst = null;
		boolean dbExist = false;
		int deletedCount = 0;
		try {
			dbst = "DELETE FROM " + dbName;
			try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
				deletedCount = psInsert.executeUpdate();
			}
		} catch (SQLException sqle) {
			System.out.println("removeAllEntriesFromDatabase exception");
			sqle.printStackTrace(System.err);

			// does database exist?
			if (sqle.getErrorCode() == 40000) {
				String sqlState = (sqle.getSQLState() != null) ? sqle.getSQLState() : "";
				if ("XJ004".equals(sqlState)) {
					dbExist = false;
				}
			}
		}

		createExternalDatabase();
		return true;
	}

	/**
	 * Inserts all songs in the list into the media database in a single transaction.
	 * Uses auto-commit disabled (batch mode) so the entire operation is committed with
	 * one fsync instead of one per row.
	 *
	 * @return number of songs successfully inserted
	 */
	public int addSongList(ArrayList<Song> vs) {
		int songsAddedCount = 0;

		if (debug) System.out.println("Now adding songs to Media Database: " + vs.size());

		// Disable auto-commit — all INSERTs below share one transaction
		beginBatch();

		// "insert or ignore" returns 0 rows-affected for a row whose HASH already
		// exists, so only genuinely new songs are counted.
		String dbst = "insert or ignore into " + dbName + "   (" +
			"FILEPATH, " +
				"    FILENAME, " +
				"    EXTENSION, " +
				"    CDID, " +
				"    HASH, " +
				"    ARTIST, " +
				"    TITLE, " +
				"    SONGLENGTH, " +
				"    DATEADDED, " +
				"    TOTALQUEUED) " +
				" values (?,?,?,?,?,?,?,?,?,?)";
		try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
			for (int i = 0; i < vs.size(); i++) {
				Song song = vs.get(i);
				try {
					psInsert.setString(1, song.getSongPath());
					psInsert.setString(2, song.getSongFilename());
					psInsert.setString(3, song.getFileExt());
					psInsert.setString(4, song.getCDID());
					psInsert.setString(5, song.getSongHash());
					psInsert.setString(6, song.getArtistName());
					psInsert.setString(7, song.getSongTitle());
					psInsert.setInt(8, song.getSongLength());
					// Each row gets its own current timestamp, so songs in one call can differ
					// slightly in DATEADDED.
					psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
					psInsert.setInt(10, song.getTotalTimesQueued());
					int rows = psInsert.executeUpdate();
					if (rows > 0)
						songsAddedCount++; // 0 means the hash already existed (ignored)
				} catch (SQLException sqle) {
					// One bad row should not abort the rest of the batch
					System.out.println("addSongList row exception: " + sqle.getMessage());
				}
			}
		} catch (SQLException sqle) {
			System.out.println("addSongList exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
		}

		// Commit the whole batch in a single fsync, then restore auto-commit
		endBatch();

		// if at least one song has been added, recreate the external database
		if (songsAddedCount>=1)
			createExternalDatabase();

		return songsAddedCount;
	}

	/**
	 * Loads every row into a new list; an empty table gives an empty list. If an SQLException
	 * occurs partway through, the rows read before it are still returned. createExternalDatabase
	 * builds both dumps from this list.
	 */
	public ArrayList<Song> getSongDatabase()
	{
		ArrayList<Song> vs = new ArrayList<Song>();
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();

		boolean dbExist = true;

		try (Statement st = conn.createStatement()) {

			ResultSet rs = st.executeQuery("SELECT " +
					"    ID,       " +
					"    FILEPATH, " +
					"    FILENAME, " +
					"    EXTENSION, " +
					"    CDID, " +
					"    HASH, " +
					"    ARTIST, " +
					"    TITLE, " +
					"    GENRE, " +
					"    SONGLENGTH, " +
					"    MARKEDBAD, " +
					"    TOTALQUEUED, " +
					"    DATEADDED, " +
					"    IMPORTFORMAT, " +
					"    BPM " +
					" FROM " + dbName);
			Song s;
			if (debug) System.out.println("Now loading results from database query");
			int i = 0;
			// no first row means the table is empty
			if (!rs.next())
			{
				if (debug) System.out.println("NULL Response from Media Database!");
			}
			else
			{
			do
			{
				s = new Song();
				// Indexes follow the SELECT order. Index 4 (EXTENSION) is selected but not copied
				// into the Song.
				s.setDbID(rs.getInt(1));
				s.setSongPath(rs.getString(2));
				s.setSongFilename(rs.getString(3));
				s.setCDID(rs.getString(5));
				s.setSongHash(rs.getString(6));
				s.setArtistName(rs.getString(7));
				s.setSongTitle(rs.getString(8));
				s.setGenre(rs.getString(9));
				s.setSongLength(rs.getInt(10));
				// Only the value 1 counts as bad. A NULL MARKEDBAD reads as 0 through getInt and
				// gives false.
				s.setMarkedBad((rs.getInt(11) == 1));
				s.setTotalTimesQueued(rs.getInt(12));
				// A NULL DATEADDED comes back as a null Timestamp.
				s.setDateAdded(rs.getTimestamp(13));
				s.setImportFormat(rs.getInt(14));
				s.setBpm(rs.getDouble(15));
				vs.add(s);

				i++;

				// Prints after the 4th, 9th, 14th row and so on: after the 4th row i is 4, and
				// (4+1)%5 is 0.
				if (((i+1)%5)==0 && debug) {
					System.out.print(".");
				}
			} while (rs.next());
			}
			System.out.println("Done!");
		} catch (SQLException sqle) {
			System.out.println("getSongDatabase exception");
			sqle.printStackTrace(System.err);
			dbExist = false;
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState) && debug)
				{
					System.out.println("Singer database does not exist!");
				}
			}
		}


		return vs;
	}

	// Retrieves all HASH -> [ARTIST, TITLE] pairs from mediadb in one query.
	public LinkedHashMap<String, String[]> queryArtistTitleHash() {
		LinkedHashMap<String, String[]> result = new LinkedHashMap<>();
		try (Statement st = conn.createStatement();
		     ResultSet rs = st.executeQuery("SELECT HASH, ARTIST, TITLE FROM " + dbName)) {
			while (rs.next())
				result.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3)});
		} catch (SQLException e) {
			System.err.println("queryArtistTitleHash: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Counts rows in the media database. Returns 0 on a database error.
	 */
	public int getSongCount() {
		try (Statement st = conn.createStatement();
			 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + dbName)) {
			if (rs.next()) return rs.getInt(1);
		} catch (SQLException e) {
			System.err.println("getSongCount: " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Returns up to n {ARTIST, TITLE} pairs with no ORDER BY — samples whatever
	 * rows SQLite scans first.
	 */
	public List<String[]> sampleArtistTitle(int n) {
		List<String[]> out = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT ARTIST, TITLE FROM " + dbName + " LIMIT ?")) {
			// A negative n is raised to 0, which returns no rows.
			ps.setInt(1, Math.max(0, n));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					out.add(new String[]{rs.getString(1), rs.getString(2)});
			}
		} catch (SQLException e) {
			System.err.println("sampleArtistTitle: " + e.getMessage());
		}
		return out;
	}

	/**
	 * Never returns null. When no row has this ID, the result is a fresh Song with no fields set
	 * here, so callers must inspect its fields. The ID is an int, so concatenating it into the SQL
	 * is enough.
	 */
	public Song getSongByDbId(int dbId)
	{
		Song s = new Song();
		String dbst = null;
		boolean success = true;

		try (Statement st = conn.createStatement()) {

			String qs = "SELECT " +
					"    ID,       " +
					"    FILEPATH, " +
					"    FILENAME, " +
					"    EXTENSION, " +
					"    CDID, " +
					"    HASH, " +
					"    ARTIST, " +
					"    TITLE, " +
					"    SONGLENGTH, " +
					"    TOTALQUEUED " +
					" FROM " + dbName +
					" WHERE ID=" + dbId;
			if (debug) System.out.println(qs);

			ResultSet rs = st.executeQuery(qs);

			int i = 0;
			while (rs.next())
			{
				s.setDbID(rs.getInt(1));
				s.setSongPath(rs.getString(2));
				s.setSongFilename(rs.getString(3));
				s.setCDID(rs.getString(5));
				s.setSongHash(rs.getString(6));
				s.setArtistName(rs.getString(7));
				s.setSongTitle(rs.getString(8));
				s.setSongLength(rs.getInt(9));
				s.setTotalTimesQueued(rs.getInt(10));
			}
		} catch (SQLException sqle) {
			System.out.println("getSongDBID exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState) && debug)
				{
					System.out.println("Media database does not exist!");
				}
			}
		}
		return s;
	}

	/**
	 * Read-then-write: the stored count comes from getSongByHash and the new value is that count
	 * plus timesPlayedAdd. For example, a stored 3 plus 2 writes 5, and a negative argument lowers
	 * the count. An unknown or empty hash returns before any update.
	 */
	public boolean updateSongPlayedStats(String songHash, int timesPlayedAdd)
	{
		String dbst = null;
		boolean dbExist = false;
		Song song;

		if (songHash==null || songHash.isEmpty())
			return dbExist;

		song = getSongByHash(songHash);
		if (song==null)
			return dbExist;

		try
		{
			dbst = "UPDATE " + dbName + " SET " +
				"    TOTALQUEUED = ? " +
				" WHERE HASH= ?";
			try (PreparedStatement ps = conn.prepareStatement(dbst)) {
				// If duplicate hash rows exist, getSongByHash returns the last one's count, and
				// every matching row is set from it.
				ps.setInt(1, song.getTotalTimesQueued() + timesPlayedAdd);
				ps.setString(2, songHash);
				ps.executeUpdate();
			}
		}
		catch (SQLException sqle)
		{
			System.out.println("updateSongStats exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);

			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState))
				{
					System.out.println("Singer database does not exist!");
					dbExist = false;
				}
			}
		}
		return dbExist;
	}

	/**
	 * Sets MARKEDBAD to 1. The lookup first means an unknown or empty hash returns without running
	 * the UPDATE.
	 */
	public boolean markSongBad(String songHash)
	{
		String dbst = null;
		boolean dbExist = false;
		Song song;

		if (songHash==null || songHash.isEmpty())
			return dbExist;

		song = getSongByHash(songHash);
		if (song==null)
			return dbExist;

		try
		{
			dbst = "UPDATE " + dbName + " SET " +
				"    MARKEDBAD = ? " +
				" WHERE HASH= ?";
			try (PreparedStatement ps = conn.prepareStatement(dbst)) {
				ps.setInt(1, 1);
				ps.setString(2, songHash);
				ps.executeUpdate();
			}
		}
		catch (SQLException sqle)
		{
			System.out.println("markSongBad exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);

			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState))
				{
					System.out.println("Singer database does not exist!");
					dbExist = false;
				}
			}
		}
		return dbExist;
	}

	/**
	 * Un-flags a song that was marked bad by clearing MARKEDBAD.
	 *
	 * @param songHash the song's HASH key
	 * @return true if the update ran (false on null/empty hash, unknown hash, or SQL error)
	 */
	public boolean markSongGood(String songHash) {
		if (songHash == null || songHash.isEmpty()) {
			return false;
		}
		Song song = getSongByHash(songHash);
		if (song == null) {
			return false;
		}
		try {
			String dbst = "UPDATE " + dbName + " SET MARKEDBAD = ? WHERE HASH= ?";
			try (PreparedStatement ps = conn.prepareStatement(dbst)) {
				ps.setInt(1, 0);
				ps.setString(2, songHash);
				ps.executeUpdate();
			}
			return true;
		} catch (SQLException sqle) {
			System.out.println("markSongGood exception");
			sqle.printStackTrace(System.err);
			return false;
		}
	}

	/**
	 * Returns null when no row matches and also after an SQL error, so callers cannot tell the two
	 * apart. If several rows share the hash, the last one read wins. Several update methods use it
	 * as an existence check before writing.
	 */
	public Song getSongByHash(String hash)
	{
		Song s = null;
		boolean success = true;

		try {
			String qs = "SELECT " +
				"    ID,       " +
				"    FILEPATH, " +
				"    FILENAME, " +
				"    EXTENSION, " +
				"    CDID, " +
				"    HASH, " +
				"    ARTIST, " +
				"    TITLE, " +
				"    SONGLENGTH, " +
				"    MARKEDBAD, " +
				"    TOTALQUEUED " +
				" FROM " + dbName;
			qs +=  " WHERE HASH= ?";
			try (PreparedStatement st = conn.prepareStatement(qs) ) {
				st.setString(1, hash);

				if (debug)
					System.out.println(qs);

				ResultSet rs = st.executeQuery();
				int i = 0;
				while (rs.next()) {
					s = new Song();
					s.setDbID(rs.getInt(1));
					s.setSongPath(rs.getString(2));
					s.setSongFilename(rs.getString(3));
					s.setCDID(rs.getString(5));
					s.setSongHash(rs.getString(6));
					s.setArtistName(rs.getString(7));
					s.setSongTitle(rs.getString(8));
					s.setSongLength(rs.getInt(9));
					s.setMarkedBad((rs.getInt(10) == 1));
					s.setTotalTimesQueued(rs.getInt(11));
				}
			}
		} catch (SQLException sqle) {
			System.out.println("getSongByHash exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState) && debug)
				{
					System.out.println("Media database does not exist!");
				}
			}
		}
		return s;
	}

	/**
	 * Fills only hash, title, filename and path. Any exception ends the loop and returns the rows
	 * gathered so far.
	 */
	public List<Song> getMarkedBadSongs() {
		List<Song> result = new ArrayList<>();
		String qs = "SELECT HASH, TITLE, FILENAME, FILEPATH FROM " + dbName + " WHERE MARKEDBAD = 1";
		try (PreparedStatement ps = conn.prepareStatement(qs);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Song s = new Song();
				s.setSongHash(rs.getString("HASH"));
				s.setSongTitle(rs.getString("TITLE"));
				s.setSongFilename(rs.getString("FILENAME"));
				s.setSongPath(rs.getString("FILEPATH"));
				result.add(s);
			}
		} catch (Exception ex) {
			System.out.println("getMarkedBadSongs exception: " + ex.getMessage());
		}
		return result;
	}

	// gets one song that hasn't been scanned yet (SONGLENGTH is null or 0)
	// and has not been marked bad. Returns null if none remain.
	public Song getOneUnscannedSong() {
		// The WHERE clause must stay the same as the one in countUnscannedSongs. A row leaves this
		// set once it has a positive SONGLENGTH or is marked bad, and the random order means
		// consecutive calls need not return the same row.
		String dbst = "SELECT FILEPATH, FILENAME, HASH FROM " + dbName +
				" WHERE (SONGLENGTH IS NULL OR SONGLENGTH <= 0)" +
				"    AND (MARKEDBAD IS NULL OR MARKEDBAD = 0)" +
				"  ORDER BY RANDOM() LIMIT 1";
		try (PreparedStatement ps = conn.prepareStatement(dbst);
			 ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				Song s = new Song();
				s.setSongPath(rs.getString("FILEPATH"));
				s.setSongFilename(rs.getString("FILENAME"));
				s.setSongHash(rs.getString("HASH"));
				return s;
			}
		} catch (Exception ex) {
			System.err.println("getOneUnscannedSong exception: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns 0 on any exception as well as when every row is scanned or marked bad.
	 */
	public int countUnscannedSongs() {
		String dbst = "SELECT COUNT(*) FROM " + dbName +
				" WHERE (SONGLENGTH IS NULL OR SONGLENGTH <= 0)" +
				"    AND (MARKEDBAD IS NULL OR MARKEDBAD = 0)";
		try (PreparedStatement ps = conn.prepareStatement(dbst);
			 ResultSet rs = ps.executeQuery()) {
			if (rs.next()) return rs.getInt(1);
		} catch (Exception ex) {
			System.err.println("countUnscannedSongs exception: " + ex.getMessage());
		}
		return 0;
	}

	/**
	 * Returns a sorted list of the distinct non-blank genre values of songs not marked bad.
	 */
	public List<String> getDistinctGenres() {
		List<String> genres = new ArrayList<>();
		// NOCASE applies only to the ordering. DISTINCT still compares exactly, so "Rock" and
		// "rock" both appear.
		String dbst = "SELECT DISTINCT GENRE FROM " + dbName +
				" WHERE GENRE IS NOT NULL AND TRIM(GENRE) <> ''" +
				"    AND (MARKEDBAD IS NULL OR MARKEDBAD = 0)" +
				"  ORDER BY GENRE COLLATE NOCASE";
		try (PreparedStatement ps = conn.prepareStatement(dbst);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) genres.add(rs.getString(1));
		} catch (Exception ex) {
			System.err.println("getDistinctGenres exception: " + ex.getMessage());
		}
		return genres;
	}

	/**
	 * Returns every song not marked bad that is tagged with the given genre
	 * (case-insensitive). Only path and filename are filled in.
	 */
	public List<Song> getSongsByGenre(String genre) {
		List<Song> result = new ArrayList<>();
		// A null or blank genre returns an empty list without querying.
		if (genre == null || genre.trim().isEmpty()) return result;
		// Ascending DATEADDED; SQLite sorts NULL dates first.
		String dbst = "SELECT FILEPATH, FILENAME FROM " + dbName +
				" WHERE GENRE = ? COLLATE NOCASE" +
				"    AND (MARKEDBAD IS NULL OR MARKEDBAD = 0)" +
				"  ORDER BY DATEADDED";
		try (PreparedStatement ps = conn.prepareStatement(dbst)) {
			ps.setString(1, genre);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Song s = new Song();
					s.setSongPath(rs.getString("FILEPATH"));
					s.setSongFilename(rs.getString("FILENAME"));
					result.add(s);
				}
			}
		} catch (Exception ex) {
			System.err.println("getSongsByGenre exception: " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Works like getSongByHash but matches on TRICERATRACKCODE and also fills that field. A null
	 * argument matches no row, because "= NULL" is never true in SQL, so the result is null.
	 */
	public Song getSongByTricerasoftTrackcode(String trackcode)
	{
		Song s = null;
		boolean success = true;

		try {
			String qs = "SELECT " +
				"    ID,       " +
				"    FILEPATH, " +
				"    FILENAME, " +
				"    EXTENSION, " +
				"    CDID, " +
				"    HASH, " +
				"    ARTIST, " +
				"    TITLE, " +
				"    SONGLENGTH, " +
				"    MARKEDBAD, " +
				"    TOTALQUEUED, " +
				"    TRICERATRACKCODE " +
				" FROM " + dbName;
			qs +=  " WHERE TRICERATRACKCODE= ?";
			try (PreparedStatement st = conn.prepareStatement(qs) ) {
				st.setString(1, trackcode);

				if (debug)
					System.out.println(qs);

				ResultSet rs = st.executeQuery();
				int i = 0;
				while (rs.next()) {
					s = new Song();
					s.setDbID(rs.getInt(1));
					s.setSongPath(rs.getString(2));
					s.setSongFilename(rs.getString(3));
					s.setCDID(rs.getString(5));
					s.setSongHash(rs.getString(6));
					s.setArtistName(rs.getString(7));
					s.setSongTitle(rs.getString(8));
					s.setSongLength(rs.getInt(9));
					s.setMarkedBad((rs.getInt(10) == 1));
					s.setTotalTimesQueued(rs.getInt(11));
					s.setTriceraTrackcode(rs.getString(12));
				}
			}
		} catch (SQLException sqle) {
			System.out.println("getSongbyTriceraTrackcode exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState) && debug)
				{
					System.out.println("Media database does not exist!");
				}
			}
		}
		return s;
	}

	public void printSQLException(SQLException e) {
		// Walks the exception chain through getNextException until it ends, printing each entry.
		while (e != null) {
			System.out.println("\n----- SQLException -----");
			System.out.println("  SQL State:  " + e.getSQLState());
			System.out.println("  Error Code: " + e.getErrorCode());
			System.out.println("  Message:    " + e.getMessage());
			e = e.getNextException();
		}
	}

	/**
	 * Returns null when the status file is missing or has no properties. Otherwise it returns four
	 * strings in a fixed order (added, removed, last update, version), such as "[SONGSADDED]=12",
	 * with "0" for any missing key. setMediaDatabaseStatus relies on positions 0 and 1.
	 */
	public ArrayList<String> getMediaDatabaseStatus()
	{
		ArrayList<String> results = new ArrayList<String>();
		String songsAdded = new String();
		String songsRemoved = new String();
		String lastUpdate = new String();
		String currentVersion = new String();
		FileInputStream fis = null;
		Properties prop = new Properties();

		try {
			File f = Main.appFile("data/config/gui/MediaDatabaseStatus.properties");
			if (!f.exists()) {

				return null;
			}
			else
				fis = new FileInputStream(Main.appFile("data/config/gui/MediaDatabaseStatus.properties").getAbsolutePath());
			prop.load(fis);
			if (prop.isEmpty())
			{
				return null;
			}


			String s;
			if ((s = prop.getProperty("SONGS_ADDED"))!=null)
			{
				songsAdded = "[SONGSADDED]=" + s;
			}
			else
				songsAdded = "[SONGSADDED]=0";
			if ((s = prop.getProperty("SONGS_REMOVED"))!=null)
			{
				songsRemoved = "[SONGSREMOVED]=" + s;
			}
			else
				songsRemoved = "[SONGSREMOVED]=0";
			if ((s = prop.getProperty("LAST_UPDATE"))!=null)
			{
				lastUpdate = "[LASTUPDATE]=" + s;
			}
			else
				lastUpdate = "[LASTUPDATE]=0";
			if ((s = prop.getProperty("CURRENT_VERSION"))!=null)
			{
				currentVersion = "[CURRENTVERSION]=" + s;
			}
			else
				currentVersion = "[CURRENTVERSION]=0";

			fis.close();
		} catch (IOException ex) {
			System.out.println("getMediaDatabaseStatus io exception");
			ex.printStackTrace(System.err);
		}
		catch (NullPointerException npe)
		{
			// A NullPointerException raised while loading is taken as a damaged file and reported
			// in a dialog. The list is still returned afterwards.
			npe.printStackTrace(System.err);
			JOptionPane.showMessageDialog(null, "The MediaDatabaseStatus.properties file is corrupt! Please delete it and restart the system.");

		}

		results.add(songsAdded);
		results.add(songsRemoved);
		results.add(lastUpdate);
		results.add(currentVersion);

		return results;

	}

	/**
	 * With newDBCreated set, both counters are reset to 0 and the given date and version are
	 * written. Otherwise the stored counters are added to: a stored "[SONGSADDED]=12" with add 3
	 * writes 15.
	 */
	public void setMediaDatabaseStatus(int add, int remove, String lastUpdateDate, String currentVersion, boolean newDBCreated)
	{
		int i;
		ArrayList<String> results;
		FileOutputStream fos;
		String songsAdded;
		String songsRemoved;


		if (!newDBCreated)
		{
			results = getMediaDatabaseStatus();
			if (results!=null)
			{
				i = 0;
				// Parses the text after '='. A value that is not a number counts as 0.
				i = safeParseInt(results.get(0).substring(results.get(0).indexOf('=') + 1));
				add += i;

				i = 0;
				i = safeParseInt(results.get(1).substring(results.get(1).indexOf('=') + 1));
				remove += i;

				// In this branch the date and version arguments are dropped, so the rewritten file
				// holds only the two counters.
				lastUpdateDate = null;
				currentVersion = null;

				songsAdded = "" + add;
				songsRemoved = "" + remove;
			}
			else
			{
				songsAdded = "0";
				songsRemoved = "0";
			}
		}
		else
		{
			songsAdded = "0";
			songsRemoved = "0";
		}

		Properties prop = new Properties();

		prop.setProperty("SONGS_ADDED", songsAdded);
		prop.setProperty("SONGS_REMOVED", songsRemoved);
		if (lastUpdateDate!=null)
			prop.setProperty("LAST_UPDATE", lastUpdateDate);
		if (currentVersion!=null)
			prop.setProperty("CURRENT_VERSION", currentVersion);
		try {
			File filePath = Main.appFile("data/config/gui");
			filePath.mkdirs();

			// Replaces the whole file that getMediaDatabaseStatus reads, so keys not set above are
			// not kept.
			fos = new FileOutputStream(filePath + "/MediaDatabaseStatus.properties");
			prop.store(fos,null);
			fos.close();
		} catch (IOException ex) {
			System.out.println("setMediaDatabaseStatus exception");
			ex.printStackTrace(System.err);
		}
	}

	public boolean createExternalDatabase()
	{
		boolean success = false;

		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		// The millisecond clock value is the version and the formatted time is the date. The same
		// pair goes into both dumps and the status file, so they can be matched up.
		String version = Long.toString(cal.getTimeInMillis());
		String date = formatter.format(cal.getTime());

		ArrayList<Song> sl = getSongDatabase();

		success = dumpSongDatabase(sl, version, date);
		// Stops at the first failed dump, shows a dialog and leaves the status file unchanged.
		// After a text-dump failure the JSON dump is not written at all.
		if (!success)
		{
			JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Kiosk Song Database.");
			return false;
		}

		success = dumpMobileDatabase(sl, version, date);
		if (!success)
		{
			JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Mobile Song Database.");
			return false;
		}


		setMediaDatabaseStatus(0, 0, date, version, true);

		return success;
	}



	/**
	 * Writes a version header line, then one bracket-tagged line for each song not marked bad.
	 * Only when that succeeds is the text zipped into songdatabase.zip as a single entry in the
	 * same temp directory.
	 */
	private boolean dumpSongDatabase(ArrayList<Song> sl, String version, String date) {
		BufferedWriter bw = null;
		boolean success = true;
		File tmp = Main.wwwTempDir();
		File f = new File(tmp, "songdatabase.txt");

		try {
			// FileWriter uses the platform's default charset, unlike the JSON dump, which is
			// written as UTF-8.
			bw = new BufferedWriter(new FileWriter(f));

			String versionInfo = "[VERSION]=" + version + "[DATE]=" + date;
			bw.write(versionInfo);
			bw.newLine();

			for (int i = 0; i < sl.size(); i++) {
				if (!sl.get(i).getMarkedBad()) {
					String s2 = "[ARTIST]=" + sl.get(i).getArtistName() + "[TITLE]=" + sl.get(i).getSongTitle() + "[CDID]=" + sl.get(i).getCDID() + "[HASH]=" + sl.get(i).getSongHash() + "[LENGTH]=" + sl.get(i).getSongLength() + "[TIMESQUEUED]=" + sl.get(i).getTotalTimesQueued();
					bw.write(s2);
					bw.newLine();
				}
			}
			bw.flush();
			bw.close();
		} catch (Exception e) {
			System.out.println("dumpSongDatabase exception");
			e.printStackTrace(System.err);
			success = false;
		}
		FileInputStream in;
		byte[] buf = new byte[1024];
		int len;
		if (success) {
			try {
				String outFilename = new File(tmp, "songdatabase.zip").getPath();
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				in = new FileInputStream(f);

				out.putNextEntry(new ZipEntry("songdatabase.txt"));
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();

				in.close();
				out.close();
			} catch (IOException e) {
				System.out.println("dumpSongDatabase io exception!");
				e.printStackTrace(System.err);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Writes one JSON object whose "song" array lists every loaded row. Unlike the text dump there
	 * is no MARKEDBAD filter, so resultcount and TOTALSONGS both equal the full list size. The
	 * file is then zipped as mobiledatabase.zip.
	 */
	private boolean dumpMobileDatabase(ArrayList<Song> sl, String version, String date) {
		BufferedWriter bw = null;
		boolean success = true;
		String s2 = new String();
		File tmp = Main.wwwTempDir();

		ConfigPane cp = Main.cp;
		KioskConfigPane kicp = ConfigPane.kicp;
		// Every song in the array gets this same price.
		int basePrice = KioskConfigPane.COST_TO_SING;

		File f = new File(tmp, "mobiledatabase.txt");

		// formatting the mobiledatabase file as json data


		try {

			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF8"));

			int size = sl.size();
			s2 += "{\"resultcount\":\"" + size
					+ "\",\"VERSION\":\"" + version
					+ "\",\"DATE\":\"" + date
					+ "\",\"COSTTOSING\":\"" + KioskConfigPane.COST_TO_SING
					+ "\",\"TOTALSONGS\":\"" + sl.size()
					+ "\",\"song\":[";
			bw.write(s2);
			s2 = "";

			for (int i = 0; i < sl.size(); i++) {

				s2 = "";

				// A comma goes before every element after the first, so the array stays well
				// formed even when it is empty.
				if (i >= 1)
					s2 += ",";
				s2 += "{";
				// Only title and artist pass through jsonEscape; cdid and hash are written as they
				// are.
				s2 += "\"title\":\"" + TriceraDatabase.jsonEscape(sl.get(i).getSongTitle()) + "\",";
				s2 += "\"artist\":\"" + TriceraDatabase.jsonEscape(sl.get(i).getArtistName()) + "\",";
				s2 += "\"cdid\":\"" + sl.get(i).getCDID() + "\",";
				s2 += "\"price\":\"" + basePrice +"\",";
				s2 += "\"tricerasoft\":\"false\",";
				s2 += "\"timesqueued\":\"" + sl.get(i).getTotalTimesQueued() + "\",";
				s2 += "\"hash\":\"" + sl.get(i).getSongHash() + "\"";
				s2 += "}";

				bw.write(s2);

			}
			s2 = "]}";
			bw.write(s2);
			bw.flush();
			bw.close();
		} catch (Exception e) {
			System.out.println("dumpMobileDatabase io exception");
			e.printStackTrace(System.err);
			success = false;
		}
		FileInputStream in;
		byte[] buf = new byte[1024];
		int len;
		if (success) {
			try {
				String outFilename = new File(tmp, "mobiledatabase.zip").getPath();
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

				in = new FileInputStream(f);

				out.putNextEntry(new ZipEntry("mobiledatabase.txt"));
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();

				in.close();
				out.close();
			} catch (IOException e) {
				System.out.println("dumpMobileDatabase exception");
				e.printStackTrace(System.err);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Writes every row as semicolon-separated text, replacing any earlier file. Only ID and
	 * TIMESQUEUED are wrapped in quotes. The success dialog appears only after a complete write;
	 * any error returns false without it.
	 */
	public boolean exportSongListToCSV() {

		int i = 0;

		File filePath = Main.appFile("export/songdatabase");
		filePath.mkdirs();
		File f = Main.appFile("export/songdatabase/songlist.csv");
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(f, false));

			try (Statement st = conn.createStatement()) {
				ResultSet rs = st.executeQuery("SELECT * FROM " + dbName);
				writer.write("ID;ARTIST;TITLE;CDID;SONGLENGTH;FILEPATH;FILENAME;HASH;MARKEDBAD;TIMESQUEUED;DATEADDED;TRICERADOWNLOAD;TRCIERATRACKCODE\n");

				Song s;
				String triceraCode = new String();
				// no first row means the table is empty
				if (rs.next()) {
					do {
						s = new Song();
						triceraCode = new String();

						s.setDbID(rs.getInt("ID"));
						s.setArtistName(rs.getString("ARTIST"));
						s.setCDID(rs.getString("CDID"));
						s.setSongFilename(rs.getString("FILENAME"));
						s.setSongHash(rs.getString("HASH"));
						s.setMarkedBad((rs.getInt("MARKEDBAD") == 0) ? false : true);
						s.setSongLength(rs.getInt("SONGLENGTH"));
						s.setSongPath(rs.getString("FILEPATH"));
						s.setSongTitle(rs.getString("TITLE"));
						s.setTotalTimesQueued(rs.getInt("TOTALQUEUED"));
						s.setDateAdded(rs.getTimestamp("DATEADDED"));

						// A non-empty trackcode fills the last two columns with TRUE and the code.
						// Null or empty gives FALSE and an empty field.
						triceraCode = rs.getString("TRICERATRACKCODE");

						String s2 = "\"" + s.getDbID() + "\";" +
								s.getArtistName() + ";" +
								s.getSongTitle() + ";" +
								s.getCDID() + ";" +
								s.getSongLength() + ";" +
								s.getSongPath() + ";" +
								s.getSongFilename() + ";" +
								s.getSongHash() + ";" +
								s.getMarkedBad() + ";" +
								"\"" + s.getTotalTimesQueued() + "\";" +
								s.getDateAdded() + ";" +
								((triceraCode != null && triceraCode.length() >= 1) ? "TRUE" : "FALSE") + ";" +
								((triceraCode != null && triceraCode.length() >= 1) ? triceraCode : "") + "\n";
						writer.write(s2);

						i++;
						System.out.print(".");
					} while (rs.next());
				}
				writer.close();
			}

		} catch (SQLException sqle) {
			System.out.println("exportToCsv exception");
			sqle.printStackTrace(System.err);
			if (sqle.getErrorCode() == 40000) {
				String sqlState = (sqle.getSQLState() != null) ? sqle.getSQLState() : "";
				if ("XJ004".equals(sqlState)) {
				}
			}
			return false;
		} catch (IOException ioe) {
			System.out.println("exportToCsv io exception");
			ioe.printStackTrace(System.err);
			return false;
		}
		JOptionPane.showMessageDialog(new JFrame(), "<html>Export complete.<br><br>Total song stats exported: " + i + "<br><br>Exported csv file is located at /export/songdatabase/songlist.csv<br><br>To be imported in to csv excel sheet</html>");

		return true;
	}

	/**
	 * Sets the length and the bad flag together, so passing bad=false clears an earlier mark. An
	 * empty or unknown hash returns before any update.
	 */
	public boolean updateSongLength(String songHash, int length, boolean bad)
	{
		String dbst = null;
		boolean dbExist = false;
		Statement st = null;
		Song song;

		if (songHash==null || songHash.isEmpty())
			return dbExist;

		song = getSongByHash(songHash);
		if (song==null)
			return dbExist;

		try
		{
			dbst = "UPDATE " + dbName + " SET " +
				"    SONGLENGTH = ?, " +
				"   MARKEDBAD = ? " +
				" WHERE HASH= ?";
			try (PreparedStatement ps = conn.prepareStatement(dbst)) {
				ps.setInt(1, length);
				ps.setInt(2, bad?1:0);
				ps.setString(3, songHash);
				ps.executeUpdate();
			}
		}
		catch (SQLException sqle)
		{
			System.out.println("updateSongLength exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);

			if (sqle.getErrorCode() == 40000)
			{
				String sqlState = (sqle.getSQLState()!=null)?sqle.getSQLState():"";
				if ("XJ004".equals(sqlState))
				{
					System.out.println("Singer database does not exist!");
					dbExist = false;
				}
			}
		}
		return dbExist;
	}

	/**
	 * Any parse failure, including a null argument, gives 0.
	 */
	private int safeParseInt(String s) {
		int i = 0;
		try
		{
			i = Integer.parseInt(s);
		}
		catch(Exception e)
		{
			i = 0;
		}
		return i;
	}

	/**
	 * Updates the duration only (MARKEDBAD is left unchanged) for the row with the given ID.
	 */
	public boolean updateSongLength(int dbId, int lengthSeconds) {
		// Zero or negative IDs and lengths are rejected. Otherwise it returns true once the UPDATE
		// runs, even if no row had that ID.
		if (dbId <= 0 || lengthSeconds <= 0) return false;
		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE " + dbName + " SET SONGLENGTH = ? WHERE ID = ?")) {
			ps.setInt(1, lengthSeconds);
			ps.setInt(2, dbId);
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			System.out.println("updateSongLength exception for id=" + dbId);
			e.printStackTrace(System.err);
			return false;
		}
	}

	/**
	 * Updates SONGLENGTH for a song identified by its DB {@code HASH} value.
	 * Returns true only if a row was updated.
	 */
	public boolean updateSongLengthByHash(String hash, int lengthSeconds) {
		// Unlike the ID version above, the row count is checked, so an unknown hash gives false.
		if (hash == null || hash.isEmpty() || lengthSeconds <= 0) return false;
		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE " + dbName + " SET SONGLENGTH = ? WHERE HASH = ?")) {
			ps.setInt(1, lengthSeconds);
			ps.setString(2, hash);
			int rows = ps.executeUpdate();
			return rows > 0;
		} catch (Exception e) {
			System.out.println("updateSongLengthByHash exception for hash=" + hash);
			e.printStackTrace(System.err);
			return false;
		}
	}

	public void registerFilelistPane(FilelistPane fp)
	{
		// Replaces any pane registered earlier.
		this.fp = fp;
	}
}

/*
 * Keeps a song catalogue in the JDBC table named by dbName, keyed by each song's HASH, and
 * regenerates export files from it. The insert methods first look up the hash with getSongByHash
 * and insert only when nothing is found. The remove methods, and addSongList when it inserted
 * something, call createExternalDatabase. That method reads the whole table through
 * getSongDatabase, writes a plain-text dump and a JSON dump into Main.wwwTempDir(), zips each one,
 * and resets the counters kept in MediaDatabaseStatus.properties. All queries share the single
 * Connection passed to the constructor, which this class never closes.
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
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Every method reports SQL failures by printing them and returning a default value. None of them
 * throws a checked exception to the caller.
 */
public class QupDatabase {

	/**
	 * Only gates diagnostic output: query text, progress dots and "does not exist" messages.
	 */
	boolean debug = false;
	/**
	 * Set by registerFilelistPane; no method shown here reads it.
	 */
	public FilelistPane fp = null;
	/**
	 * Shared by every query. The caller owns its lifecycle, because this class opens statements on
	 * it but never closes it.
	 */
	Connection conn = null;
	/**
	 * Concatenated into every song query as the table name, so it must match the table that holds
	 * the FILEPATH, HASH and related columns.
	 */
	String dbName = "qupdb";

	public QupDatabase(final Connection conn) {
		this.conn = conn;
	}

	/**
	 * Probes the table named qupdb with a full select. If the probe fails for any reason, it tries
	 * the create statement and returns true when the table now exists or is reported as already
	 * existing.
	 */
	public boolean verifyDatabase() {
		System.out.println(conn.toString());
		boolean dbExist = false;
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			// Any SQLException here, not only a missing table, sends control to the create attempt
			// below.
			st.execute("SELECT * FROM qupdb");
			dbExist = true;
		} catch (SQLException sqle) {
			System.out.println("verifyDatabase exception");
			sqle.printStackTrace(System.err);
			String msg = (sqle.getMessage() != null) ? sqle.getMessage().toLowerCase() : "";

			// DB_table does not exist!
			dbExist = false;
			// create database
			try {
				// Reuses the statement created for the probe, so the create runs only if
				// createStatement itself succeeded.
				st.execute(createQupDatabaseStatement);
				dbExist = true;
			} catch (SQLException ex) {
				// A "table already exists" message counts as success, so concurrent or repeated
				// calls still return true.
				if ((ex.getMessage() != null) && ex.getMessage().toLowerCase().contains("already exists")) {
					dbExist = true;
				} else {
					Logger.getLogger(QupDatabase.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		return dbExist;
	}

	/**
	 * Inserts one song unless a row with the same hash already exists. In that case it returns
	 * false without touching the table. This is the only insert path that clips the text fields,
	 * and it does not rebuild the export files.
	 */
	public boolean addSongEntry(Song song) {
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = false;
		Statement st = null;
		try {
			// NOTE: Check if Song exists in Db first!
			final Song s = getSongByHash(song.getSongHash());
			// Treats a missing song, or a found row with a null or empty hash, as absent, so those
			// hashes get inserted.
			if ((s == null) || (s.getSongHash() == null) || (s.getSongHash().isEmpty())) {
										dbst = "insert into " + dbName
										        + "   (FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     DATEADDED,     TOTALQUEUED) "
										        + " values (?,?,?,?,?,?,?,?,?,?)";
										try (PreparedStatement psInsert2 = conn.prepareStatement(dbst)) {
										// Clipping uses substring(0, limit - 1). For example, a
										// 300-character path is stored as its first 254
										// characters, while a path of exactly 255 characters is
										// stored whole.
										psInsert2.setString(1, (song.getSongPath().length() > 255) ? song.getSongPath().substring(0,
										254)
										: song.getSongPath());
										psInsert2.setString(2,
										(song.getSongFilename().length() > 255) ? song.getSongFilename().substring(0, 254)
										: song.getSongFilename());
										psInsert2.setString(3, (song.getFileExt().length() > 10) ? song.getFileExt().substring(0,
										9)
										: song.getFileExt());
										psInsert2.setString(4,
										(song.getCDID().length() > 30) ? song.getCDID().substring(0, 29) : song.getCDID());
										psInsert2.setString(5, song.getSongHash());
										psInsert2.setString(6,
										(song.getArtistName().length() > 200) ? song.getArtistName().substring(0, 199)
										: song.getArtistName());
										psInsert2.setString(7,
										(song.getSongTitle().length() > 200) ? song.getSongTitle().substring(0, 199)
										: song.getSongTitle());
										psInsert2.setInt(8, song.getSongLength());
										// DATEADDED is always the insertion time, never a date
										// carried on the Song.
										psInsert2.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
										psInsert2.setInt(10, song.getTotalTimesQueued());
										psInsert2.executeUpdate();
										success = true;
										}
			}
		} catch (SQLException sqle) {
			System.out.println("AddSongentry exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			success = false;
			// This message appears only when debug is on. Apart from it, the 40000/XJ004 case is
			// handled like any other SQL failure and returns false.
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Media database does not exist!");
			}
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		return success;
	}

	/**
	 * Same duplicate check and insert as addSongEntry, but with an eleventh column
	 * TRICERATRACKCODE set from the argument. That lets getSongByTricerasoftTrackcode find the row
	 * later. The fields are bound without clipping.
	 */
	public boolean addTricerasoftDownloadSongEntry(final Song song, final String triceraTrackcode) {
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = false;
		Statement st = null;
		try {
			// NOTE: Check if Song exists in Db first!
			final Song s = getSongByHash(song.getSongHash());
			if ((s == null) || (s.getSongHash() == null) || (s.getSongHash().isEmpty())) {
										dbst = "insert into " + dbName
										        + "   (FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     DATEADDED,     TOTALQUEUED,     TRICERATRACKCODE) "
										        + " values (?,?,?,?,?,?,?,?,?,?,?)";
										try (PreparedStatement psInsert2 = conn.prepareStatement(dbst)) {
										// Values are bound as given, so column width limits are
										// enforced only by the database.
										psInsert2.setString(1, song.getSongPath());
										psInsert2.setString(2, song.getSongFilename());
										psInsert2.setString(3, song.getFileExt());
										psInsert2.setString(4, song.getCDID());
										psInsert2.setString(5, song.getSongHash());
										psInsert2.setString(6, song.getArtistName());
										psInsert2.setString(7, song.getSongTitle());
										psInsert2.setInt(8, song.getSongLength());
										psInsert2.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
										psInsert2.setInt(10, song.getTotalTimesQueued());
										psInsert2.setString(11, triceraTrackcode);
										psInsert2.executeUpdate();
										success = true;
										}
			}
		} catch (SQLException sqle) {
			System.out.println("AddTricerasoftSongDownload exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			success = false;
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Media database does not exist!");
			}
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		return success;
	}

	// Remove a song from the list
	public boolean removeSongEntry(final String hash) {
		// Deletes every row whose HASH matches. Success means the statement ran, even if zero rows
		// matched. On success both export files are rebuilt so kiosk and mobile clients stop
		// listing the song.
		String dbst = null;
		boolean success = false;
		PreparedStatement psInsert = null;
		try {
			dbst = "delete from " + dbName + " where HASH = ?";
			psInsert = conn.prepareStatement(dbst);
			psInsert.setString(1, hash);
			psInsert.executeUpdate();
			success = true;
		} catch (SQLException sqle) {
			System.out.println("removeSongEntry exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			success = false;
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Media database does not exist!");
			}
		} finally {
			try {
				if (psInsert != null) {
					psInsert.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		// Exports are rebuilt only after a delete that ran, not after a failed one.
		if (success) {
			createExternalDatabase();
		}
		return success;
	}

	/**
	 * Empties the song table and then rebuilds the exports. The export rebuild runs whether or not
	 * the delete succeeded, so the dumps then reflect whatever the table still holds.
	 */
	public boolean removeAllEntriesFromDB() {
		String dbst = null;
		boolean dbExist = false;
		PreparedStatement psInsert = null;
		int deletedCount = 0;

		try {
			dbst = "DELETE FROM " + dbName;
			psInsert = conn
			        .prepareStatement(dbst);
			// The number of rows removed is captured but does not affect the result.
			deletedCount = psInsert.executeUpdate();
		} catch (SQLException sqle) {
			System.out.println("removeAllEntriesFromDatabase exception");
			sqle.printStackTrace(System.err);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")) {
				dbExist = false;
			}
		} finally {
			try {
				if (psInsert != null) {
					psInsert.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		// Update External Database
		createExternalDatabase();
		return true;
	}

	/**
	 * Inserts each song whose hash is not yet stored and returns how many rows were actually
	 * inserted. For example, with 5 songs of which 2 are already present, the result is 3, and
	 * duplicates are not counted.
	 */
	public int addSongList(final ArrayList<Song> vs) {
		int i = 0;
		int songsAddedCount = 0;
		if (debug) {
			System.out.println("Now adding songs to Media Database: " + vs.size());
		}
		Song song = new Song();
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = false;
		Statement st = null;
		// Each song has its own try block, so an SQL error on one song is logged and the loop
		// continues with the next.
		for (i = 0; i < vs.size(); i++) {
			song = vs.get(i);
			try {
				// Check if Song exists in Db first!
				final Song s = getSongByHash(song.getSongHash());
				// The duplicate check runs per song against the table, so two songs with the same
				// hash in one list yield only one row.
				if ((s == null) || (s.getSongHash() == null) || (s.getSongHash().isEmpty())) {
					dbst = "insert into " + dbName
					        + "   (FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     DATEADDED,     TOTALQUEUED) "
					        + " values (?,?,?,?,?,?,?,?,?,?)";
					try (PreparedStatement psInsert2 = conn.prepareStatement(dbst)) {
					psInsert2.setString(1, song.getSongPath());
					psInsert2.setString(2, song.getSongFilename());
					psInsert2.setString(3, song.getFileExt());
					psInsert2.setString(4, song.getCDID());
					psInsert2.setString(5, song.getSongHash());
					psInsert2.setString(6, song.getArtistName());
					psInsert2.setString(7, song.getSongTitle());
					psInsert2.setInt(8, song.getSongLength());
					psInsert2.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
					psInsert2.setInt(10, song.getTotalTimesQueued());
					psInsert2.executeUpdate();
					songsAddedCount += 1;
					}
				}
			} catch (SQLException sqle) {
				// A failed song is not counted, and the method's return value is the only way
				// callers learn about it.
				System.out.println("addSongList exception");
				sqle.printStackTrace(System.err);
				printSQLException(sqle);
				success = false;
				if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
				        && debug) {
					System.out.println("Media database does not exist!");
				}
			}
		}
		// The exports are rebuilt once per batch, and skipped entirely when nothing new was
		// inserted.
		if (songsAddedCount >= 1) {
			createExternalDatabase();
		}
		return songsAddedCount;
	}

	/**
	 * Returns every row as a Song in result-set order. The list is never null. It is empty for an
	 * empty table, and on an SQL error it holds the rows read before the failure. EXTENSION is
	 * selected but not copied into the Song.
	 */
	public ArrayList<Song> getSongDatabase() {
		final ArrayList<Song> vs = new ArrayList<>();
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = true;
		try (Statement st = conn.createStatement(); ResultSet rs = st
		        .executeQuery("SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED,     DATEADDED  FROM "
		                + dbName)) {
			if (debug) {
				System.out.println("Now loading results from database query");
			}
			// The first next() both checks for emptiness and positions on the first row, which is
			// why the do/while reads before advancing.
			if (!rs.next()) {
				if (debug) {
					System.out.println("NULL Response from Media Database!");
				}
			} else {
				Song s = null;
				int i = 0;
				do {
					s = new Song();
					s.setDbID(rs.getInt(1));
					s.setSongPath(rs.getString(2));
					s.setSongFilename(rs.getString(3));
					s.setCDID(rs.getString(5));
					s.setSongHash(rs.getString(6));
					s.setArtistName(rs.getString(7));
					s.setSongTitle(rs.getString(8));
					s.setSongLength(rs.getInt(9));
					// Only the value 1 marks a song bad; 0, 2 or any other value read as not bad.
					s.setMarkedBad((rs.getInt(10) == 1) ? true : false);
					s.setTotalTimesQueued(rs.getInt(11));
					s.setDateAdded(rs.getTimestamp(12));
					vs.add(s);
					// With i pre-incremented to 1, 2, 3 and so on, (i + 1) % 5 is zero at i = 4,
					// 9, 14. So a dot follows the 4th, 9th and 14th rows.
					if (((++i) + 1) % 5 == 0) {
						if (debug) {
							System.out.print(".");
						}
					}
				} while (rs.next());
			}
			System.out.println("Done!");
		} catch (SQLException sqle) {
			System.out.println("getSongDatabase exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Singer database does not exist!");
			}
		}
		return vs;
	}

	/**
	 * Looks up a row by numeric ID. It always returns a Song object: if no row matches, or the
	 * query fails, the Song is the one built by its default constructor. MARKEDBAD and DATEADDED
	 * are not read here.
	 */
	public Song getSongByDbId(final int dbId) {
		Song s = new Song();
		String dbst = null;
		boolean success = true;
		try {
			final String qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     TOTALQUEUED  FROM "
			        + dbName + " WHERE ID= ?";
			try (
			        PreparedStatement psSearch2 = conn.prepareStatement(qs)) {
			psSearch2.setInt(1, dbId);
			if (debug) {
				System.out.println(qs);
			}
			try (ResultSet rs = psSearch2.executeQuery()) {
			int i = 0;
			// ID is the primary key, so at most one row fills s. The loop simply copies it.
			while (rs.next()) {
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
			}
			}
		} catch (SQLException sqle) {
			System.out.println("getSongDBID exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Media database does not exist!");
			}
		}
		// Callers cannot use null to detect a missing ID; they must inspect the returned fields
		// instead.
		return s;
	}

	/**
	 * Adds timesPlayedAdd to the stored TOTALQUEUED for a hash. It does this by reading the
	 * current count through getSongByHash and writing back the sum. For example, a stored 7 with
	 * timesPlayedAdd 1 becomes 8. Nothing is written for a null or empty hash, or for a hash with
	 * no row.
	 */
	public boolean updateSongPlayedStats(final String songHash, final int timesPlayedAdd) {
		String dbst = null;
		boolean dbExist = false;
		PreparedStatement psInsert = null;
		// Checked before any query, so a null hash never reaches the prepared statement.
		if ((songHash == null) || (songHash.isEmpty())) {
			return dbExist;
		}
		final Song song = getSongByHash(songHash);
		if (song == null) {
			return dbExist;
		}
		try {
			dbst = "UPDATE " + dbName + " SET     TOTALQUEUED = ?  WHERE HASH= ?";
			psInsert = conn.prepareStatement(dbst);
			// The read and the write are separate statements, so two callers updating the same
			// hash at once can each start from the same stored count.
			psInsert.setInt(1, song.getTotalTimesQueued() + timesPlayedAdd);
			psInsert.setString(2, songHash);
			psInsert.executeUpdate();
		} catch (SQLException sqle) {
			System.out.println("updateSongStats exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")) {
				System.out.println("Singer database does not exist!");
				dbExist = false;
			}
		} finally {
			try {
				if (psInsert != null) {
					psInsert.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}

		return dbExist;
	}

	/**
	 * Sets MARKEDBAD to 1 for the given hash, but only after getSongByHash confirms a row exists.
	 * Marked songs still stay in the table and in the mobile dump, but are left out of the text
	 * dump.
	 */
	public boolean markSongBad(final String songHash) {
		String dbst = null;
		boolean dbExist = false;
		PreparedStatement psInsert = null;
		if ((songHash == null) || (songHash.isEmpty())) {
			return dbExist;
		}

		final Song song = getSongByHash(songHash);
		if (song == null) {
			return dbExist;
		}
		try {
			dbst = "UPDATE " + dbName + " SET     MARKEDBAD = ?  WHERE HASH= ?";
			psInsert = conn.prepareStatement(dbst);
			// 1 is the only value getSongDatabase and getSongByHash read back as bad.
			psInsert.setInt(1, 1);
			psInsert.setString(2, songHash);
			psInsert.executeUpdate();
		} catch (SQLException sqle) {
			System.out.println("markSongBad exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")) {
				System.out.println("Singer database does not exist!");
				dbExist = false;
			}
		} finally {
			try {
				if (psInsert != null) {
					psInsert.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		return dbExist;
	}

	/**
	 * Fetches the row for a hash and returns null when none matches or the query fails. This null
	 * result is what the insert methods rely on to avoid duplicates. No unique constraint on HASH
	 * is shown.
	 */
	public Song getSongByHash(final String hash) {
		Song s = null;
		boolean success = true;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			final String qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED  FROM "
			        + dbName + " WHERE HASH= ?";
			st = conn.prepareStatement(qs);
			st.setString(1, hash);
			if (debug) {
				System.out.println(qs);
			}
			rs = st.executeQuery();
			int i = 0;
			// A new Song is built per row, so if several rows share the hash, the last one read is
			// returned.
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
				s.setMarkedBad((rs.getInt(10) == 1) ? true : false);
				s.setTotalTimesQueued(rs.getInt(11));
			}
		} catch (SQLException sqle) {
			System.out.println("getSongByHash exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Media database does not exist!");
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		// The result sets and statements are closed in the finally block before returning, so the
		// returned Song carries no open resources.
		return s;
	}

	/**
	 * Finds the song stored with the given TRICERATRACKCODE and returns null when there is none.
	 * The code is selected but not copied into the Song, so the caller must already know it.
	 */
	public Song getSongByTricerasoftTrackcode(final String trackcode) {
		Song s = null;
		boolean success = true;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Only rows inserted through addTricerasoftDownloadSongEntry carry a track code, so
			// songs added by the other insert methods are never found here.
			final String qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED,     TRICERATRACKCODE  FROM "
			        + dbName + " WHERE TRICERATRACKCODE= ?";
			st = conn.prepareStatement(qs);
			st.setString(1, trackcode);
			if (debug) {
				System.out.println(qs);
			}
			rs = st.executeQuery();
			int i = 0;
			// If several rows share a track code, the last row read wins.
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
				s.setMarkedBad((rs.getInt(10) == 1) ? true : false);
				s.setTotalTimesQueued(rs.getInt(11));
			}
		} catch (SQLException sqle) {
			System.out.println("getSongbyTriceraTrackcode exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")
			        && debug) {
				System.out.println("Media database does not exist!");
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ignored) {
				System.err.println("[WARN] " + ignored.getMessage());
			}
		}
		return s;
	}

	/**
	 * Prints the state, vendor code and message of the exception, then of each exception chained
	 * through getNextException, until the chain ends.
	 */
	public void printSQLException(SQLException e) {
		while (e != null) {
			System.out.println("\n----- SQLException -----");
			System.out.println("  SQL State:  " + e.getSQLState());
			System.out.println("  Error Code: " + e.getErrorCode());
			System.out.println("  Message:    " + e.getMessage());
			e = e.getNextException();
		}
	}

	/**
	 * Creates a table named qupdb with an auto-increment ID and registration and version columns.
	 * verifyDatabase runs it when the probe select fails.
	 */
	private static final String createQupDatabaseStatement = "create table qupdb " + "(    ID          INTEGER PRIMARY KEY AUTOINCREMENT,"
	        + "    QUPVERSION         VARCHAR(255), " + "    MEDIADBVERSION     VARCHAR(255), "
	        + "    SINGERDBVERSION    VARCHAR(255), "
	        + "    TRICERADBVERSION   VARCHAR(255), " + "    LICENSEKEY         VARCHAR(255), "
	        + "    REGISTEREDDATE     TIMESTAMP, " + "    REGISTERNAME       VARCHAR(255), " + "    EXPIREDATE         VARCHAR(255) "
	        + ")";

	/**
	 * Reads MediaDatabaseStatus.properties and returns four strings in fixed order: [SONGSADDED]=,
	 * [SONGSREMOVED]=, [LASTUPDATE]=, [CURRENTVERSION]=, each followed by its value. A missing key
	 * yields the value 0. The method returns null when the file is absent or holds no properties.
	 */
	public ArrayList<String> getMediaDatabaseStatus() {
		final ArrayList<String> results = new ArrayList<>();
		String songsAdded = new String();
		String songsRemoved = new String();
		String lastUpdate = new String();
		String currentVersion = new String();
		final Properties prop = new Properties();

		try {
			final File f = Main.appFile("data/config/gui/MediaDatabaseStatus.properties");
			// setMediaDatabaseStatus relies on this null to tell "no file yet" apart from a file
			// with counts.
			if (!f.exists()) {
				return null;
			}
			try (FileInputStream fis = new FileInputStream(
			        Main.appFile("data/config/gui/MediaDatabaseStatus.properties").getAbsolutePath())) {
			prop.load(fis);
			// An empty file is treated the same as a missing one.
			if (prop.isEmpty()) {
				return null;
			}
			String s;
			if ((s = prop.getProperty("SONGS_ADDED")) != null) {
				songsAdded = "[SONGSADDED]=" + s;
			} else {
				songsAdded = "[SONGSADDED]=0";
			}
			if ((s = prop.getProperty("SONGS_REMOVED")) != null) {
				songsRemoved = "[SONGSREMOVED]=" + s;
			} else {
				songsRemoved = "[SONGSREMOVED]=0";
			}
			if ((s = prop.getProperty("LAST_UPDATE")) != null) {
				lastUpdate = "[LASTUPDATE]=" + s;
			} else {
				lastUpdate = "[LASTUPDATE]=0";
			}
			if ((s = prop.getProperty("CURRENT_VERSION")) != null) {
				currentVersion = "[CURRENTVERSION]=" + s;
			} else {
				currentVersion = "[CURRENTVERSION]=0";
			}
			}
		} catch (IOException ex) {
			System.out.println("getMediaDatabaseStatus io exception");
			ex.printStackTrace(System.err);
		} catch (NullPointerException npe) {
			// A NullPointerException while reading is treated as a corrupt file. The user is told
			// to delete it, and the whole process exits.
			npe.printStackTrace(System.err);
			JOptionPane.showMessageDialog(null,
			        "The MediaDatabaseStatus.properties file is corrupt! Please delete it and restart the system.");
			System.exit(0);
		}
		// This order is positional: setMediaDatabaseStatus reads index 0 as the added count and
		// index 1 as the removed count.
		results.add(songsAdded);
		results.add(songsRemoved);
		results.add(lastUpdate);
		results.add(currentVersion);
		return results;
	}

	/**
	 * Rewrites MediaDatabaseStatus.properties from a fresh Properties object, so any key not set
	 * here disappears from the file. With newDBCreated true, both counts are written as 0 along
	 * with the given date and version.
	 */
	public void setMediaDatabaseStatus(int add, int remove, String lastUpdateDate, String currentVersion,
	        final boolean newDBCreated) {
		String songsAdded = "";
		String songsRemoved = "";
		// The increments are accumulated only when this is not a fresh export and an existing
		// status file was read. Otherwise both counts restart at 0.
		if (!newDBCreated) {
			final ArrayList<String> results = getMediaDatabaseStatus();
			if (results != null) {
				int i = 0;
				// The value after the first '=' is parsed. For example, "[SONGSADDED]=5" with add
				// = 3 stores 8, and an unparsable value counts as 0.
				i = safeParseInt(results.get(0).substring(results.get(0).indexOf('=') + 1));
				add += i;
				i = safeParseInt(results.get(1).substring(results.get(1).indexOf('=') + 1));
				remove += i;
				// In the accumulate branch, the date and version are cleared, so this write omits
				// LAST_UPDATE and CURRENT_VERSION.
				lastUpdateDate = null;
				currentVersion = null;
				songsAdded = add + "";
				songsRemoved = remove + "";
			} else {
				songsAdded = "0";
				songsRemoved = "0";
			}
		} else {
			songsAdded = "0";
			songsRemoved = "0";
		}
		// The counts are always written; the date and version are written only when they are
		// non-null.
		final Properties prop = new Properties();
		prop.setProperty("SONGS_ADDED", songsAdded);
		prop.setProperty("SONGS_REMOVED", songsRemoved);
		if (lastUpdateDate != null) {
			prop.setProperty("LAST_UPDATE", lastUpdateDate);
		}
		if (currentVersion != null) {
			prop.setProperty("CURRENT_VERSION", currentVersion);
		}
		try {
			// mkdirs creates the config folder on first use so the FileOutputStream below can open
			// the file.
			final File filePath = Main.appFile("data/config/gui");
			filePath.mkdirs();
			try (FileOutputStream fos = new FileOutputStream(
			        filePath + "/MediaDatabaseStatus.properties")) {
			prop.store(fos, null);
			}
		} catch (IOException ex) {
			System.out.println("setMediaDatabaseStatus exception");
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Rebuilds both client export files from one snapshot of the table, then resets the status
	 * file. Both dumps share the same version and date, so kiosk and mobile files of one run can
	 * be matched. A failure in the first dump stops the run before the second starts.
	 */
	public boolean createExternalDatabase() {
		boolean success = false;
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		// The version is the current time in milliseconds as a decimal string, so later exports
		// always get larger numbers.
		final String version = Long.toString(cal.getTimeInMillis());
		final String date = formatter.format(cal.getTime());
		// The table is read once, and the same list is passed to both dumps.
		final ArrayList<Song> sl = getSongDatabase();
		success = dumpSongDatabase(sl, version, date);
		if (!success) {
			JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Kiosk Song Database.");
			return false;
		}
		// The mobile dump runs only after the text dump and its zip succeeded.
		success = dumpMobileDatabase(sl, version, date);
		if (!success) {
			JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Mobile Song Database.");
			return false;
		}
		// The status file is written only when both dumps succeed, and it records zero counts with
		// this run's date and version.
		setMediaDatabaseStatus(0, 0, date, version, true);

		return success;
	}

	/**
	 * Writes songdatabase.txt to the web temp folder, with a version header line and then one
	 * bracket-tagged line per song that is not marked bad. It then zips that file into
	 * songdatabase.zip. Any failure returns false.
	 */
	private boolean dumpSongDatabase(final ArrayList<Song> sl, final String version, final String date) {
		boolean success = true;
		final File tmp = Main.wwwTempDir();
		final File f = new File(tmp, "songdatabase.txt");
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			String s = new String();
			// The header carries the same version and date as the mobile dump and the status file.
			final String versionInfo = "[VERSION]=" + version + "[DATE]=" + date;
			bw.write(versionInfo);
			bw.newLine();
			for (int i = 0; i < sl.size(); i++) {
				// Songs marked bad are left out of this file only; dumpMobileDatabase still lists
				// them.
				if (!(sl.get(i).getMarkedBad())) {
					s = "[ARTIST]=" + sl.get(i).getArtistName() + "[TITLE]=" + sl.get(i).getSongTitle() + "[CDID]=" + sl.get(i).getCDID()
					        + "[HASH]=" + sl.get(i).getSongHash() + "[LENGTH]=" + sl.get(i).getSongLength() + "[TIMESQUEUED]=" + sl
					                .get(i).getTotalTimesQueued();
					bw.write(s);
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

		final byte[] buf = new byte[1024];
		// The zip is attempted only when the text file was written completely, so a partial text
		// file is never packaged.
		if (success == true) {
			try {
				final String outFilename = new File(tmp, "songdatabase.zip").getPath();
				final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				final FileInputStream in = new FileInputStream(f);
				// The entry name matches the text file name, so unzipping reproduces
				// songdatabase.txt.
				out.putNextEntry(new ZipEntry("songdatabase.txt"));
				int len;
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
	 * Builds a JSON document by string concatenation and writes it as UTF-8 to mobiledatabase.txt,
	 * then zips it into mobiledatabase.zip. Every song is included, marked bad or not. The
	 * header's resultcount and TOTALSONGS both equal the full list size.
	 */
	private boolean dumpMobileDatabase(final ArrayList<Song> sl, final String version, final String date) {
		boolean success = true;
		String s = new String();
		final File tmp = Main.wwwTempDir();
		final ConfigPane cp = Main.cp;
		final KioskConfigPane kicp = ConfigPane.kicp;
		final int basePrice = KioskConfigPane.COST_TO_SING;
		// mobiledatabase
		final File f = new File(tmp, "mobiledatabase.txt");

		BufferedWriter bw = null;
		try {
			// UTF-8 is set explicitly here, while the text dump uses FileWriter's platform default
			// encoding.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
			final int size = sl.size();
			// All numbers, including the count and the cost to sing, are written as JSON strings
			// in quotes.
			s = "{\"resultcount\":\"" + size + "\"," + "\"VERSION\":\"" + version + "\"," + "\"DATE\":\"" + date + "\","
			        + "\"COSTTOSING\":\"" + KioskConfigPane.COST_TO_SING + "\"," + "\"TOTALSONGS\":\"" + sl.size() + "\"," + "\"song\":[";
			bw.write(s);
			s = "";
			for (int i = 0; i < sl.size(); i++) {
				s = "";
				// A comma goes before every element except the first. Three songs therefore give
				// {..},{..},{..} with no trailing comma before the closing "]}".
				if (i >= 1) {
					s += ",";
				}
				s += "{";
				s += "\"title\":\"" + TriceraDatabase.jsonEscape(sl.get(i).getSongTitle()) + "\",";
				s += "\"artist\":\"" + TriceraDatabase.jsonEscape(sl.get(i).getArtistName()) + "\",";
				s += "\"cdid\":\"" + sl.get(i).getCDID() + "\",";
				// Every song gets the same price, KioskConfigPane.COST_TO_SING, read once at the
				// start of the method.
				s += "\"price\":\"" + basePrice + "\",";
				// Concatenating the boolean false writes the literal text "false" inside quotes.
				s += "\"tricerasoft\":\"" + false + "\",";
				s += "\"timesqueued\":\"" + sl.get(i).getTotalTimesQueued() + "\",";
				s += "\"hash\":\"" + sl.get(i).getSongHash() + "\"";
				s += "}";
				bw.write(s);

			}
			s = "]}";
			bw.write(s);
			bw.flush();
			bw.close();
		} catch (Exception e) {
			System.out.println("dumpMobileDatabase io exception");
			e.printStackTrace(System.err);
			success = false;
		}

		final byte[] buf = new byte[1024];

		// As in dumpSongDatabase, the zip is skipped when the JSON write failed.
		if (success != false) {
			try {
				final String outFilename = new File(tmp, "mobiledatabase.zip").getPath();
				final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				final FileInputStream in = new FileInputStream(f);
				out.putNextEntry(new ZipEntry("mobiledatabase.txt"));
				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				// Complete the entry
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
	 * Writes every column of every row into export/songdatabase/songlist.csv, overwriting any
	 * earlier file. A dialog then shows the exported row count. It returns false without a dialog
	 * on an SQL or IO error.
	 */
	public boolean exportSongListToCSV() {
		int i = 0;
		final File filePath = Main.appFile("export/songdatabase");
		filePath.mkdirs();
		final File f = Main.appFile("export/songdatabase/songlist.csv");
		BufferedWriter writer = null;
		try {
			// The false append flag means each export replaces the previous file rather than
			// adding to it.
			writer = new BufferedWriter(new FileWriter(f, false));
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + dbName)) {
			writer.write(
			        "ID;ARTIST;TITLE;CDID;SONGLENGTH;FILEPATH;FILENAME;HASH;MARKEDBAD;TIMESQUEUED;DATEADDED;TRICERADOWNLOAD;TRCIERATRACKCODE\n");

			// The do/while starts on the row positioned by this next(), so an empty table writes
			// only the header and reports 0 songs.
			if (rs.next()) {
				Song s = null;
				do {
					s = new Song();
					String triceraCode = new String();
					s.setDbID(rs.getInt("ID"));
					s.setArtistName(rs.getString("ARTIST"));
					s.setCDID(rs.getString("CDID"));
					s.setSongFilename(rs.getString("FILENAME"));
					s.setSongHash(rs.getString("HASH"));
					s.setMarkedBad(!(rs.getInt("MARKEDBAD") == 0));
					s.setSongLength(rs.getInt("SONGLENGTH"));
					s.setSongPath(rs.getString("FILEPATH"));
					s.setSongTitle(rs.getString("TITLE"));
					s.setTotalTimesQueued(rs.getInt("TOTALQUEUED"));
					s.setDateAdded(rs.getTimestamp("DATEADDED"));
					triceraCode = rs.getString("TRICERATRACKCODE");
					// Fields are separated by semicolons, and only the ID and the queued count are
					// quoted. TRICERADOWNLOAD is TRUE exactly when the track code is non-null and
					// non-empty, and in that case the code fills the last column.
					writer.write("\"" + s.getDbID() + "\";" + s.getArtistName() + ";" + s.getSongTitle() + ";" + s.getCDID() + ";"
					        + s.getSongLength() + ";" + s.getSongPath() + ";" + s.getSongFilename() + ";" + s.getSongHash() + ";"
					        + s.getMarkedBad() + ";\"" + s.getTotalTimesQueued() + "\";" + s.getDateAdded() + ";"
					        + ((triceraCode != null) && (triceraCode.length() >= 1) ? "TRUE" : "FALSE") + ";"
					        + ((triceraCode != null) && (triceraCode.length() >= 1) ? triceraCode : "") + "\n");
					i++;
					System.out.print(".");
				} while (rs.next());
			}
			} // end try resources
			writer.close();
		} catch (SQLException sqle) {
			System.out.println("exportToCsv exception");
			sqle.printStackTrace(System.err);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")) {
			}
			return false;
		} catch (IOException ioe) {
			System.out.println("exportToCsv io exception");
			ioe.printStackTrace(System.err);
			return false;
		}
		// i counts rows written, so the dialog number equals the number of CSV data lines.
		JOptionPane.showMessageDialog(new JFrame(),
		        "<html>Export complete.<br><br>Total song stats exported: " + i
		                + "<br><br>Exported csv file is located at /export/songdatabase/songlist.csv<br><br>To be imported in to csv excel sheet</html>");
		return true;
	}

	/**
	 * Writes SONGLENGTH and MARKEDBAD together for a hash, so a length update also sets the bad
	 * flag: 1 when bad is true, otherwise 0. Nothing is written for a null or empty hash or for a
	 * hash with no row.
	 */
	@SuppressWarnings("resource")
	public boolean updateSongLength(final String songHash, final int length, final boolean bad) {
		String dbst = null;
		boolean dbExist = false;
		Statement st = null;
		if ((songHash == null) || (songHash.isEmpty())) {
			return dbExist;
		}
		final Song song = getSongByHash(songHash);
		if (song == null) {
			return dbExist;
		}
		try {
			dbst = "UPDATE " + dbName + " SET     SONGLENGTH = ?,    MARKEDBAD = ?  WHERE HASH= ?";
			try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
				psInsert.setInt(1, length);
							// Passing bad = false clears a mark set earlier by markSongBad.
							psInsert.setInt(2, (bad == true) ? 1 : 0);
							psInsert.setString(3, songHash);
							psInsert.executeUpdate();
			}
		} catch (SQLException sqle) {
			System.out.println("updateSongLength exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			if ((sqle.getErrorCode() == 40000) && "XJ004".equals((sqle.getSQLState() != null) ? sqle.getSQLState() : "")) {
				System.out.println("Singer database does not exist!");
				dbExist = false;
			}
		} finally {
							try {
								if (st != null) {
									st.close();
								}
							} catch (Exception ignored) {
								System.err.println("[WARN] " + ignored.getMessage());
							}
		}
		return dbExist;
	}

	/**
	 * Parses a decimal integer and returns 0 for any failure. For example, "12" gives 12, while
	 * "abc", "" or null give 0.
	 */
	private int safeParseInt(final String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (final Exception e) {
			i = 0;
		}
		return i;
	}

	/**
	 * Stores the pane in the public fp field for other classes to reach through this instance.
	 */
	public void registerFilelistPane(final FilelistPane fp) {
		this.fp = fp;
	}
}

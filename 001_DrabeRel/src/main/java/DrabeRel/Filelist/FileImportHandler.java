package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.io.File;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Import side of the karaoke library: adds a song bought from the Tricerasoft store to the
 * media database and the karaoke table, and shows or hides the "add songs to your library"
 * hint over the library.
 */
public class FileImportHandler {

	private final DatabaseManager dbm;
	private final DefaultTableModel model;
	private final FilelistPane fp;

	public FileImportHandler(DatabaseManager dbm, DefaultTableModel model, JTable table, FilelistPane fp) {
		this.dbm = dbm;
		this.model = model;
		this.fp = fp;
	}

	/**
	 * Adds a downloaded store song (named "Artist - Title.ext") to the library under its store
	 * trackcode. On success the Msg's uri is the new song's hash.
	 */
	public Msg addTricerasoftSong(File f, String tricerasoftTrackcode) {
		Msg msg = new Msg();
		String filename = f.getName();
		String path = f.getParent();
		// The dot must come after the first character, so ".hidden" keeps its whole name as the
		// base.
		String base = filename.lastIndexOf('.') > 0 ? filename.substring(0, filename.lastIndexOf('.')) : filename;
		int dash = base.indexOf(" - ");
		Song song = new Song();
		// Without " - " after the first character, the artist is the literal "NULL" and the whole
		// base becomes the title. For example, "Artist - Title.mp3" gives "Artist" and "Title".
		song.setArtistName(dash > 0 ? base.substring(0, dash).trim() : "NULL");
		// The offset dash + 3 skips the three characters of " - ".
		song.setSongTitle(dash > 0 ? base.substring(dash + 3).trim() : base.trim());
		song.setSongFilename(filename);
		song.setSongPath(path);
		// The trackcode is stored as the CDID too, and the CDID is the first column of the row
		// below.
		song.setCDID(tricerasoftTrackcode);
		song.setTriceraTrackcode(tricerasoftTrackcode);
		try {
			// Same song hash as a library import: SHA-1 of the path joined to the file name.
			song.setSongHash(Hash.SHA1(path + filename));
		} catch (Exception e) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=HASHERROR";
			return msg;
		}
		// The length is read before the database entry is made, so it is part of the stored song.
		song.setSongLength(fp.getSongLength(song));
		if (!dbm.mdb.addTricerasoftDownloadSongEntry(song, tricerasoftTrackcode)) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=SONGNOTADDED";
			return msg;
		}
		// The model backs a Swing table, so the row is added on the EDT. The value order must
		// match the table's columns.
		SwingUtilities.invokeLater(() -> model.addRow(new Object[]{song.getCDID(), song.getArtistName(),
				song.getSongTitle(), song.getGenre(), song.getSongFilename(), song.getSongPath(), song.getSongHash(),
				fp.secsToMinSecs(song.getSongLength()), song.getDbID(), song.getTotalTimesQueued(),
				song.getMarkedBad(), song.getDateAdded()}));
		hideAddSongsMessage();
		msg.status = true;
		msg.message = "[STATUS]=SUCCESS[MESSAGE]=SONGADDED";
		msg.uri = song.getSongHash();
		return msg;
	}

	/** Shows the hint (lines split by \n) over the library. */
	public void showAddSongsMessage(String message) {
		Main.showAddSongsLibraryHint(message);
	}

	public void hideAddSongsMessage() {
		Main.hideAddSongsLibraryHint();
	}
}

/*
 * Exercises the singer, file and store catalogue tables through one DatabaseManager that all tests
 * share, so rows added by one test remain for the next. It covers a singer who is added, found
 * again by name and renamed into a RotationEngine, and the Singer Database window leaving an
 * existing pane's table filled. It also checks that removing a folder matches whole folders only,
 * and that the catalogue is read by hash.
 */
package DrabeRel.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Rotation.RotationEngine;

import java.nio.file.Files;
import java.sql.PreparedStatement;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SingerDatabaseTest {

    static DatabaseManager dbm;

    @BeforeAll
    static void database() throws Exception {
        // A temporary data home is chosen only when none was set, and this happens before the
        // manager is built.
        if (System.getProperty("qup.dataHome") == null)
            System.setProperty("qup.dataHome", Files.createTempDirectory("qup-karaoke").toString());
        dbm = new DatabaseManager();
    }

    /** App menu ▸ Singer Database: the frame's pane is the one the database refreshes. */
    @Test
    void aSingerAddedIsFoundAgainAndShownInTheFrame() {
        RotationEngine re = new RotationEngine(false, null);
        re.registerDatabaseManager(dbm);
        SingerDatabaseFrame frame = new SingerDatabaseFrame(null, "Singer Database", dbm, false, false, re);
        // Building the frame is expected to fill the static pane that the database refreshes.
        assertNotNull(SingerDatabase.sdp);

        SingerDatabaseEntry sdbe = new SingerDatabaseEntry("Ivy Lee");
        sdbe.realFirstName = "Ivy";
        assertTrue(dbm.sdb.addNewUser(sdbe));
        // The lookup uses capitals, so the name match ignores case, and the hash shows both
        // objects are the same singer.
        SingerDatabaseEntry found = dbm.sdb.getUserByName("IVY LEE");
        assertEquals(sdbe.singerHash, found.singerHash);

        // A rename in the database reaches the rotation.
        re.registerPlaylistEngine(new DrabeRel.Playlist.PlaylistEngine());
        re.ensureSingerInRotation("Ivy Lee", sdbe.singerHash);
        // The rotation's real name comes from realFirstName. After the rename in the database,
        // checkNameUpdate reports a change and the rotation shows the new karaoke name.
        assertEquals("Ivy", re.getRotationEntry(sdbe.singerHash).getRealName());
        found.karaokeName = "Ivy L";
        assertTrue(dbm.sdb.updateExistingUser(found));
        assertTrue(re.checkNameUpdate(sdbe.singerHash));
        assertEquals("Ivy L", re.getRotationEntry(sdbe.singerHash).getSingerName());
        frame.dispose();
    }

    /** Media Library ▸ Singer Management: its pane still lists the singers after the window was opened and closed. */
    @Test
    void theLeafStillListsTheSingersAfterTheWindowWasOpenedAndClosed() {
        SingerDatabasePane leaf = new SingerDatabasePane(dbm, false, null);
        // The leaf pane is made the static pane before the window opens, so opening and closing
        // the window must not leave the leaf without its table.
        SingerDatabase.sdp = leaf;
        assertTrue(dbm.sdb.addNewUser(new SingerDatabaseEntry("Leaf Singer")));
        new SingerDatabaseFrame(null, "Singer Database", dbm, false, false, null).dispose();
        // The pane's second child is taken to be the scroll pane that holds the table.
        JTable table = (JTable) ((JScrollPane) leaf.getComponent(1)).getViewport().getView();
        assertNotNull(table, "the window took the leaf's table");
        assertTrue(table.getRowCount() > 0);
        assertEquals(29, table.getModel().getColumnCount());
    }

    /** Media ▸ remove a library folder: the filler tracks of a sibling folder with a longer name stay. */
    @Test
    void removingAFolderKeepsTheFillerTracksOfItsSibling() {
        dbm.fdb.addFile("/music/pop/a.mp3");
        dbm.fdb.addFile("/music/popular/b.mp3");
        // /music/pop is a text prefix of /music/popular, yet only a.mp3 is removed, which gives a
        // count of 1.
        assertEquals(1, dbm.fdb.removeByFolder("/music/pop"));
        assertTrue(dbm.fdb.getEntries().stream().anyMatch(e -> e.path.equals("/music/popular/b.mp3")));
    }

    /** The store catalogue table is created with the schema and read by hash. */
    @Test
    void theTriceraCatalogueIsCreatedAndRead() throws Exception {
        // Rows are written with plain SQL on the shared connection, so only the reading side of
        // the catalogue is tested; an unknown hash gives null.
        try (PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(
                "insert into triceradb (PRICE, TRACKCODE, ARTIST, TITLE, LINK, HASH) values (?,?,?,?,?,?)")) {
            ps.setString(1, "1.99");
            ps.setString(2, "TC-1");
            ps.setString(3, "Artist");
            ps.setString(4, "Title");
            ps.setString(5, "http://localhost/tc-1.zip");
            ps.setString(6, "tricera-hash-1");
            ps.executeUpdate();
        }
        assertEquals("TC-1", dbm.tdb.getSongByHash("tricera-hash-1").trackcode);
        assertNull(dbm.tdb.getSongByHash("no-such-hash"));
    }
}

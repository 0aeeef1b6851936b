/*
 * Stages one queued karaoke song from its zip and checks what the player is handed. A zip holding
 * an mp3 and a cdg is written into the app's songs folder, the database, rotation and playlist
 * engines are registered with one another, a singer is added and the song queued at the front.
 * getNextSong must return the unpacked mp3 with its cdg beside it, mark the entry played, count
 * one song sung for the singer and leave no staging scope open.
 */
package DrabeRel.Playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Idle.StagingActivity;
import DrabeRel.Main;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Singer.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The next queued song is staged from its karaoke zip into the queue folder. */
class PlaylistStagingTest {

    @Test
    void aZippedSongIsUnpackedAndHandedToThePlayer() throws Exception {
        // Sets a temp data home only when none is given, so Main.appFile resolves the songs folder
        // under it.
        if (System.getProperty("qup.dataHome") == null)
            System.setProperty("qup.dataHome", Files.createTempDirectory("qup-karaoke").toString());
        File dir = Main.appFile("songs");
        dir.mkdirs();
        File zip = new File(dir, "Artist - Staged.zip");
        // The try block closes the zip before the engines read it.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Artist - Staged.mp3"));
            z.write(new byte[] {1, 2, 3});
            z.putNextEntry(new ZipEntry("Artist - Staged.cdg"));
            z.write(new byte[] {4, 5, 6});
        }
        DatabaseManager dbm = new DatabaseManager();
        RotationEngine re = new RotationEngine(false, null);
        PlaylistEngine pe = new PlaylistEngine();
        pe.registerDatabaseManager(dbm);
        pe.registerRotationEngine(re);
        // Both directions are registered before anything is queued.
        re.registerPlaylistEngine(pe);

        Song s = new Song();
        s.setSongTitle("Staged");
        s.setArtistName("Artist");
        s.setSongFilename(zip.getName());
        s.setSongPath(dir.getAbsolutePath());
        s.setSongHash("staged-song");
        s.setSongLength(180);
        re.addSingerToRotation("Hal", "staged-singer");
        pe.addEntryToPlaylist(0, new PlaylistEntry("Hal", "staged-singer", null, s));

        SongFile sf = pe.getNextSong(-1);
        assertEquals("Artist - Staged.mp3", sf.file.getName());
        assertTrue(sf.file.isFile());
        assertTrue(new File(sf.file.getParentFile(), "Artist - Staged.cdg").isFile());
        assertTrue(pe.getCurrentPlaylist().get(0).played);
        assertEquals(1, re.getRotationEntry("staged-singer").numberOfSongsSung());
        // Inactive here means getNextSong closed the staging scope it opened.
        assertFalse(StagingActivity.active());
    }
}

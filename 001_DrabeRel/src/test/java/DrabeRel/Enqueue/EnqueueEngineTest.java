/*
 * Queues songs through an EnqueueEngine built each test on a fresh RotationEngine and
 * PlaylistEngine. These are registered with each other and with one DatabaseManager that all tests
 * share. Three songs are stored once with hashes enqueue-song-0 to enqueue-song-2. The tests then
 * check round order, the per-singer limit and its KJ bypass, refusal of a repeated request id, the
 * sold-out reply of a closed session, and the session log.
 */
package DrabeRel.Enqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Simulation.RotationHarness;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Singers queue songs through the engines wired as the program's start wires them. */
class EnqueueEngineTest {

    static DatabaseManager dbm;
    RotationEngine re;
    PlaylistEngine pe;
    EnqueueEngine ee;

    @BeforeAll
    static void database() throws Exception {
        // A temporary data home is chosen only when none is set, and this happens before the
        // manager is built.
        if (System.getProperty("qup.dataHome") == null)
            System.setProperty("qup.dataHome", Files.createTempDirectory("qup-karaoke").toString());
        dbm = new DatabaseManager();
        for (int i = 0; i < 3; i++) {
            Song s = new Song();
            s.setArtistName("Artist " + i);
            s.setSongTitle("Title " + i);
            s.setSongFilename("song" + i + ".zip");
            // All three songs share the songs folder path and a length of 200, and differ in CD
            // id, file name and hash.
            s.setSongPath(Main.appFile("songs").getAbsolutePath());
            s.setCDID("CD" + i);
            s.setSongHash("enqueue-song-" + i);
            s.setSongLength(200);
            dbm.mdb.addSongEntry(s);
        }
    }

    @BeforeEach
    void engines() {
        RotationHarness.configureDeterministic(0, 0);
        re = new RotationEngine(false, null);
        pe = new PlaylistEngine();
        re.registerDatabaseManager(dbm);
        pe.registerDatabaseManager(dbm);
        pe.registerRotationEngine(re);
        re.registerPlaylistEngine(pe);
        ee = new EnqueueEngine(re, pe, dbm);
        // The static singer pane is replaced with one tied to this test's rotation.
        SingerDatabase.sdp = new SingerDatabasePane(dbm, false, re);
    }

    @AfterEach
    void settings() {
        // These statics are put back because aClosedSessionIsSoldOut changes them, and later tests
        // in the JVM would otherwise see the change.
        KaraokeConfigPane.NEVER_CLOSES = true;
        PlaylistEngine.sessionClosed = false;
    }

    @Test
    void threeSingersThenARepeatGoToTheNextRound() {
        for (String name : new String[] {"Ann", "Bob", "Cid"}) {
            assertTrue(ee.enqueueSingerSongByName(name, "enqueue-song-0", 0, 0, "NORMAL").status);
        }
        // Ann's second request puts her into round 2, while Dee is new and still in round 1. The
        // queue therefore becomes Ann, Bob, Cid, Dee, Ann, and the rotation lists singers in order
        // of arrival.
        assertTrue(ee.enqueueSingerSongByName("Ann", "enqueue-song-1", 0, 0, "NORMAL").status);
        assertTrue(ee.enqueueSingerSongByName("Dee", "enqueue-song-2", 0, 0, "NORMAL").status);

        List<String> rotation = new ArrayList<>();
        for (RotationEntry e : re.getSingerNamesList()) rotation.add(e.getSingerName());
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), rotation);
        List<String> queue = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) queue.add(e.karaokeSingerName);
        // Dee's first song (round 1) goes ahead of Ann's second (round 2).
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee", "Ann"), queue);
        // The first rotation entry is Ann, who now has two queued songs.
        assertEquals(2, re.getRotationEntry(re.getSingerNamesList().get(0).singerHash).numberOfSongsInQueue());
    }

    @Test
    void tooManySongsInQueueIsRefusedButTheKjMayQueue() {
        // With a limit of 1, Eve's second NORMAL request fails with TOOMANYSONGSINQUEUE. The same
        // song requested as KJ is still queued, which gives two entries.
        KaraokeConfigPane.MAX_SINGER_REPEAT = 1;
        assertTrue(ee.enqueueSingerSongByName("Eve", "enqueue-song-0", 0, 0, "NORMAL").status);
        Msg second = ee.enqueueSingerSongByName("Eve", "enqueue-song-1", 0, 0, "NORMAL");
        assertEquals("[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE", second.message);
        assertTrue(ee.enqueueSingerSongByName("Eve", "enqueue-song-1", 0, 0, "KJ").status);
        assertEquals(2, pe.getCurrentPlaylist().size());
    }

    @Test
    void aRepeatedRequestIsQueuedOnce() {
        SingerDatabaseEntry hal = new SingerDatabaseEntry("Hal");
        hal.singerHash = "enqueue-singer-hal";
        Song song = dbm.mdb.getSongByHash("enqueue-song-0");
        // The same request id is sent twice: the second call fails, and neither the playlist nor
        // Hal's rotation count grows.
        assertTrue(ee.enqueueSingerSong(hal, song, "request-1", 0, 0, "NORMAL").status);
        assertFalse(ee.enqueueSingerSong(hal, song, "request-1", 0, 0, "NORMAL").status);
        assertEquals(1, pe.getCurrentPlaylist().size());
        assertEquals(1, re.getRotationEntry(hal.singerHash).numberOfSongsInQueue());
    }

    @Test
    void aClosedSessionIsSoldOut() {
        // A playlist pane is registered and the session is marked closed with NEVER_CLOSES off.
        // The request then gets SOLDOUT and the queue stays empty.
        pe.registerPlaylistPane(new PlaylistPane(null));
        KaraokeConfigPane.NEVER_CLOSES = false;
        PlaylistEngine.sessionClosed = true;
        Msg msg = ee.enqueueSingerSongByName("Fay", "enqueue-song-0", 0, 0, "NORMAL");
        assertEquals("[STATUS]=FAIL[MESSAGE]=SOLDOUT", msg.message);
        assertEquals(0, pe.getCurrentPlaylist().size());
    }

    @Test
    void theSessionLogRecordsEachQueuedSong() throws Exception {
        // One logger is shared by both engines and started before the song is added, so the add
        // and the dequeue are both written between startSession and endSession.
        SessionLogger log = new SessionLogger();
        ee.setSessionLogger(log);
        pe.setSessionLogger(log);
        log.startSession();
        ee.enqueueSingerSongByName("Gus", "enqueue-song-2", 0, 0, "NORMAL");
        pe.dequeueTopSong();
        log.endSession();
        StringBuilder text = new StringBuilder();
        // Every file in the sessions folder is read, so files left by other runs in the same data
        // home are included. In the logged lines, the event name comes after a tab and is followed
        // by one.
        for (File f : Main.appFile("data/sessions").listFiles()) text.append(Files.readString(f.toPath()));
        assertTrue(text.toString().contains("\tADD\tGus\t"), text.toString());
        assertTrue(text.toString().contains("\tDEQUEUE\tGus\t"), text.toString());
    }
}

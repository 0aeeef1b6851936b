package FensaLix.CDG;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Utils.Unzip;
import DrabeRel.Utils.ZipMessage;
import FensaLix.CDG.Player.CDGPlaybackWindow;
import FensaLix.PlayerEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A karaoke zip (silent MP3 + .cdg) made here is unzipped the way the playlist does it and
 * played by the karaoke player engine; the singer window must show the song's first tile.
 */
class PlayerZipSongTest {

    @TempDir
    Path dir;

    @Test
    void playerShowsAFrameOfAZippedSong() throws Exception {
        // A new data home for this run, set before anything below is built.
        System.setProperty("qup.dataHome", dir.resolve("data-home").toString());
        // 2 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each).
        byte[] mp3 = new byte[417 * 80];
        for (int f = 0; f < 80; f++) {
            // Only the header is set; the rest of each frame stays zero. An unpadded frame is 144
            // × 128000 / 44100 = 417 bytes and holds 1152 samples, so 80 frames ≈ 2.09 s.
            mp3[f * 417] = (byte) 0xFF; mp3[f * 417 + 1] = (byte) 0xFB; mp3[f * 417 + 2] = (byte) 0x90;
        }
        // Preset to colour 1, then a solid colour-2 tile at row 5, column 10 at 100 ms.
        byte[] cdg = new byte[24 * 600];
        cdg[0] = 9; cdg[1] = 1; cdg[4] = 1;
        // CD+G plays 300 packets of 24 bytes a second, so packet 30 starts 100 ms in.
        int t = 30 * 24;
        cdg[t] = 9; cdg[t + 1] = 6; cdg[t + 4] = 1; cdg[t + 5] = 2; cdg[t + 6] = 5; cdg[t + 7] = 10;
        // Twelve pixel rows, each 0x3F: all six pixels take the second colour, 2.
        for (int i = 0; i < 12; i++) cdg[t + 8 + i] = 0x3F;
        File zip = dir.resolve("Artist - Song.zip").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Artist - Song.mp3"));
            z.write(mp3);
            z.putNextEntry(new ZipEntry("Artist - Song.cdg"));
            z.write(cdg);
        }
        ZipMessage zm = new Unzip(zip.getPath(), dir.resolve("queue").toString(), false, false).getZipMessage();
        File song = new File(zm.getUnzipToFolder(), zm.getMP3Name());

        // The engine and singer window as PlayerGUI builds them (without its UI).
        CDGPlaybackWindow[] w = new CDGPlaybackWindow[1];
        SwingUtilities.invokeAndWait(() -> w[0] = new CDGPlaybackWindow(false));
        // No CDGWindow.properties yet (a first start): the window opens at its default size.
        assertEquals(new java.awt.Dimension(300, 216), w[0].external.getSize());
        PlayerEngine engine = new PlayerEngine(null, w[0]);
        assertTrue(engine.loadSong(song, 0, 0));
        engine.startPlayer();
        byte[] px = w[0].externalLyrics.getPixels();
        // This is the middle pixel of that 6 × 12 tile on the 300-pixel-wide screen: y = 5 × 12 +
        // 6 = 66 and x = 10 × 6 + 3 = 63, so the index is 19 863.
        int at = (5 * 12 + 6) * 300 + 10 * 6 + 3;
        long end = System.currentTimeMillis() + 1500;
        while (px[at] != 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        // Read before stopping: a stop clears the singer screen.
        boolean shown = px[at] == 2;
        engine.stopPlayer();
        assertTrue(shown, "the tile drawn 100 ms into the song is on the singer screen");
    }
}

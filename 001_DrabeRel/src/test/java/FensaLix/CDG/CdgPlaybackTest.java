package FensaLix.CDG;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Utils.ScrollPosition;
import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CD+G files written here are read and replayed by the singer window's own decoder
 * (loadCdgFile, then seekCdgToMs, which replays every packet up to the position).
 */
class CdgPlaybackTest {

    @TempDir
    static Path dir;

    static CDGPlaybackWindow w;

    @BeforeAll
    static void window() throws Exception {
        // The data home is set before the window is created. The window is built on the event
        // thread.
        System.setProperty("qup.dataHome", dir.resolve("data-home").toString());
        SwingUtilities.invokeAndWait(() -> w = new CDGPlaybackWindow(false));
    }

    /** One 24-byte pack: command 9, the instruction, then the data bytes at offset 4. */
    static byte[] pack(int instruction, int... data) {
        // Bytes 4 to 19 are the 16 data bytes; the parity bytes stay zero.
        byte[] p = new byte[24];
        p[0] = 9;
        p[1] = (byte) instruction;
        for (int i = 0; i < data.length; i++) p[4 + i] = (byte) data[i];
        return p;
    }

    static byte[] tile(int instruction, int c0, int c1, int row, int col, int bits) {
        byte[] p = pack(instruction, c0, c1, row, col);
        // Bytes 4 to 7 hold colour 0, colour 1, row and column. Bytes 8 to 19 are the tile's 12
        // pixel rows, each using its low six bits, so 0x20 sets only the leftmost pixel.
        for (int i = 0; i < 12; i++) p[8 + i] = (byte) bits;
        return p;
    }

    /** Writes name.cdg and returns the name.mp3 path the window is given. */
    static String song(String name, byte[]... packs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packs) out.write(p);
        Files.write(dir.resolve(name + ".cdg"), out.toByteArray());
        // The window finds the .cdg beside the mp3 path by its base name; the mp3 itself is never
        // written.
        return dir.resolve(name + ".mp3").toString();
    }

    static int px(int x, int y) {
        // The screen buffer is 300 pixels wide, one int per pixel, row by row.
        return w.externalLyrics.getPixels()[y * 300 + x];
    }

    static int packets() throws Exception {
        Field f = CDGPlaybackWindow.class.getDeclaredField("cdgDataChunksArray");
        f.setAccessible(true);
        Object v = f.get(w);
        // -1 means the packet array is null, nothing loaded.
        return v == null ? -1 : ((Object[]) v).length;
    }

    @Test
    void packetsDecodeToTheScreen() throws Exception {
        String mp3 = song("decode",
                // colour 1 = red (r=15), colour 2 = green (g=15)
                pack(30, 0, 0, 0x3C, 0x00, 0x03, 0x30),
                pack(1, 3, 0),            // memory preset: colour 3
                pack(1, 5, 1),            // repeat 1 of a preset: ignored
                pack(2, 7),               // border: colour 7
                tile(6, 1, 2, 1, 1, 0x20),   // row 1, column 1: leftmost pixel 2, rest 1
                tile(38, 0, 4, 1, 1, 0x01),  // XOR 4 into the rightmost pixel
                pack(20, 9, 0, 0x10),     // scroll preset down one tile, fill colour 9
                pack(24, 0, 0x30, 0x10),  // bogus scroll copy (undefined h command): rolled back
                new byte[24]);            // non-CD+G pack (seek stops before the last)
        assertTrue(w.loadCdgFile(mp3));
        // The seek runs on the event thread and is finished before the checks below.
        SwingUtilities.invokeAndWait(() -> w.seekCdgToMs(1000));

        assertEquals((byte) 0xFF, w.externalLyrics.getColorReds()[1]);
        assertEquals((byte) 0xFF, w.externalLyrics.getColorGreens()[2]);
        // The tile (rows 12-23, x 6-11) moved down to rows 24-35.
        assertEquals(2, px(6, 24));
        assertEquals(1, px(8, 30));
        // The XOR tile sets colour 1 ^ 4 = 5 in the tile's rightmost pixel; (11,35) is its
        // bottom-right corner after the scroll.
        assertEquals(5, px(11, 35));
        assertEquals(9, px(150, 5));     // strip uncovered by the scroll
        assertEquals(7, px(0, 100));     // left border
        assertEquals(3, px(150, 100));   // the preset, not repeat 1's colour 5
        assertEquals(3, px(150, 210));   // bottom border scrolled away
    }

    @Test
    void truncatedCdgKeepsItsWholePackets() throws Exception {
        String mp3 = song("truncated", pack(1, 4, 0), tile(6, 0, 6, 2, 2, 0x3F), new byte[24]);
        // Cut the file inside its third pack, as an interrupted copy leaves it.
        File cdg = dir.resolve("truncated.cdg").toFile();
        // 24 * 2 + 13 = 61 bytes: two whole packs plus 13 bytes of the third, which the loader
        // drops.
        Files.write(cdg.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(cdg.toPath()), 24 * 2 + 13));
        assertTrue(w.loadCdgFile(mp3));
        assertEquals(2, packets());
        SwingUtilities.invokeAndWait(() -> w.seekCdgToMs(1000));
        // The preset colour 4 fills the screen. The tile at row 2, column 2 covers only x 12-17
        // and y 24-35, away from (100,100).
        assertEquals(4, px(100, 100));

        // A .cdg that can't be read at all takes the load's IOException path.
        Files.createDirectories(dir.resolve("unreadable.cdg"));
        assertFalse(w.loadCdgFile(dir.resolve("unreadable.mp3").toString()));
        // After a failed load, no packets remain from the earlier song.
        assertEquals(-1, packets());
    }

    static Object field(String name) throws Exception {
        Field f = CDGPlaybackWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(w);
    }

    /** Up Next off, scroller and countdown both below the lyrics: the countdown bar still shows. */
    @Test
    void countdownShowsWithUpNextOff() throws Exception {
        // The static layout settings are saved here and restored in finally, so later tests see
        // the original layout.
        boolean overlay = ScrollerConfigPane.OVERLAY_MODE;
        ScrollPosition scroll = ScrollerConfigPane.SCROLL_POSITION, timer = ScrollerConfigPane.TIMER_VERTICAL_POSITION;
        JCheckBoxMenuItem upNext = null;
        for (Object c : ((JPopupMenu) field("cdgPopup")).getComponents())
            if (c instanceof JCheckBoxMenuItem i && i.getText().equals("Up Next")) upNext = i;
        JCheckBoxMenuItem item = upNext;
        try {
            ScrollerConfigPane.OVERLAY_MODE = false;
            ScrollerConfigPane.SCROLL_POSITION = ScrollPosition.BOTTOM;
            ScrollerConfigPane.TIMER_VERTICAL_POSITION = ScrollPosition.BOTTOM;
            // The click runs on the event thread and completes before the checks, so the relayout
            // has already happened.
            SwingUtilities.invokeAndWait(item::doClick);
            assertFalse(item.isSelected());
            // With Up Next off, the countdown panel sits directly on the singer window's content
            // pane.
            assertSame(w.external.getContentPane(), ((java.awt.Component) field("timeLeftPanel")).getParent());
        } finally {
            ScrollerConfigPane.OVERLAY_MODE = overlay;
            ScrollerConfigPane.SCROLL_POSITION = scroll;
            ScrollerConfigPane.TIMER_VERTICAL_POSITION = timer;
            // A second click sets Up Next back to its state before the test.
            SwingUtilities.invokeAndWait(item::doClick);
        }
    }

    /** The first commit's own check: a song without a .cdg leaves no stale packets. */
    @Test
    void firstCommitNoGraphicsSelfTest() throws Exception {
        // The test's own class path (a launcher may hold it in its class loader only).
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (getClass().getClassLoader() instanceof java.net.URLClassLoader u)
            for (java.net.URL url : u.getURLs()) cp.append(File.pathSeparator).append(new File(url.toURI()));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", cp.toString(),
                "-Dqup.dataHome=" + dir.resolve("f1-home"),
                "FensaLix.CDG.Analysis.CdgNoGraphicsTest")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // waitFor returns false on time-out, failing here before exitValue could throw.
        assertTrue(p.waitFor(2, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue(), out);
    }
}

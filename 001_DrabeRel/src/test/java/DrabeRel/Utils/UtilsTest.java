package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    Path tmp;

    /** A karaoke zip is unpacked into the queue folder and names the audio + .cdg pair the player opens. */
    @Test
    void aKaraokeZipUnpacksToItsAudioAndCdgPair() throws Exception {
        File zip = tmp.resolve("Artist - Song.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries include a non-song file and a second mp3 listed first. The test expects
            // Song.mp3, the one sharing its base name with Song.cdg, unpacked without its disc/
            // folder.
            for (String name : new String[] { "info.txt", "disc/Other.mp3", "disc/Song.cdg", "disc/Song.mp3" }) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry gets its own name as content, so no file is empty.
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        String queue = tmp.resolve("queue/abc").toString();
        ZipMessage zm = new Unzip(zip.getPath(), queue, false, false).getZipMessage();
        assertEquals("Song.mp3", zm.getMP3Name());
        assertEquals("Song.cdg", zm.getCDGName());
        assertTrue(new File(zm.getUnzipToFolder(), zm.getMP3Name()).isFile());
        assertTrue(new File(zm.getUnzipToFolder(), zm.getCDGName()).isFile());

        // cleanUp empties the queue folder but keeps the folder itself; list() returning zero
        // names shows both.
        new Unzip(null, null, false, false).cleanUp(tmp.resolve("queue").toString());
        assertEquals(0, tmp.resolve("queue").toFile().list().length);
    }

    /** With no store key a .tcx is refused, and the unzip that follows names no file, so the queue marks it bad. */
    @Test
    void aTcxSongWithoutTheStoreKeyIsRefused() throws Exception {
        File tcx = tmp.resolve("song.tcx").toFile();
        Files.write(tcx.toPath(), new byte[64]);
        String out = tmp.resolve("song.zip").toString();
        // Decryption must throw for this file. The unzip of the target path that follows must then
        // yield no mp3 name.
        assertThrows(Exception.class, () -> new ZipCipherExample().decryptFile("", tcx.getPath(), out));
        ZipMessage zm = new Unzip(out, tmp.resolve("queue").toString(), false, false).getZipMessage();
        assertNull(zm.getMP3Name());
    }

    /** Song, singer and entry hashes are SHA-1 as 40 lower-case hex characters. */
    @Test
    void sha1IsFortyLowerCaseHexDigits() throws Exception {
        // This is the standard SHA-1 digest of "abc", in lower-case hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hash.SHA1("abc"));
        // Non-ASCII input also gives exactly 40 lower-case hex digits.
        assertTrue(Hash.SHA1("Zoë").matches("[0-9a-f]{40}"));
    }
}

package DrabeRel.Utils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the audio file of a karaoke zip into a direct buffer, without writing it to disk. */
public class UnzipMP3ToMemory {

    /** The audio of the zip's audio + .cdg pair, or null when the file is no readable zip or holds no audio. */
    public ByteBuffer unzipMP3ToMemory(String zipPath) {
        try (ZipFile zf = new ZipFile(zipPath)) {
            List<String> names = new ArrayList<>();
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                // Names keep their folder paths so getEntry below finds the same entry again.
                if (!e.isDirectory()) names.add(e.getName());
            }
            ZipMessage zm = new ZipMessage();
            // Same pairing rule as Unzip, so the audio read here is the one an unpack would
            // report.
            Unzip.pickPair(names, zm);
            if (zm.mp3Name == null) return null;
            byte[] data;
            try (InputStream in = zf.getInputStream(zf.getEntry(zm.mp3Name))) {
                data = in.readAllBytes();
            }
            ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
            // flip sets position 0 and limit to the data length, so readers start at the first
            // byte.
            buf.put(data).flip();
            return buf;
        } catch (Exception e) {
            System.err.println("[UnzipMP3ToMemory] " + zipPath + ": " + e);
            return null;
        }
    }
}

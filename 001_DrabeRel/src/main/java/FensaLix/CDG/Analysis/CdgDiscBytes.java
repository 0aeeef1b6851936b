package FensaLix.CDG.Analysis;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Input for the CDG checks: the raw bytes of a real disc, given as a .cdg file or
 * as a karaoke zip holding one.
 */
public final class CdgDiscBytes {

    private CdgDiscBytes() {}

    /** @return the .cdg bytes, or null when the file is missing, unreadable or holds no .cdg */
    public static byte[] cdgBytes(File f) {
        try {
            // A missing file or a directory gives null rather than an exception.
            if (f == null || !f.isFile()) return null;
            if (!f.getName().toLowerCase().endsWith(".zip")) return Files.readAllBytes(f.toPath());
            try (ZipFile z = new ZipFile(f)) {
                for (ZipEntry e : java.util.Collections.list(z.entries())) {
                    // Only the first entry ending in .cdg, in the zip's own order, is used. Case
                    // is ignored.
                    if (e.getName().toLowerCase().endsWith(".cdg")) return z.getInputStream(e).readAllBytes();
                }
            }
        } catch (Exception e) {
            // Any read or zip error is logged and turned into a null result.
            System.err.println("[CDG] could not read " + f + ": " + e);
        }
        return null;
    }
}

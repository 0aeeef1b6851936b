/*
 * Unpacks an archive into a folder, creating the folder first. Tar kinds run the system tar
 * command and check its exit code. Zip is read entry by entry, and each entry's path must stay
 * inside the folder.
 */
package DrabeRel.Components;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts a downloaded archive: "zip" in Java, "tar…" (tar.gz, tar.xz) by the system's tar. */
public final class Unpack {

    private Unpack() {}

    public static void into(File archive, File dest, String kind) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot create " + dest);
        if (kind.startsWith("tar")) {
            try {
                // Tar's own messages are discarded, so a failure reports only the exit code;
                // waitFor has no timeout.
                Process p = new ProcessBuilder("tar", "xf", archive.getAbsolutePath(), "-C", dest.getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                int exit = p.waitFor();
                if (exit != 0) throw new IOException("tar failed (exit " + exit + ")");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("extraction interrupted");
            }
            return;
        }
        if (!"zip".equals(kind)) throw new IOException("unknown archive type " + kind);
        // The trailing separator stops a sibling folder such as dest2 from passing the prefix test
        // for dest.
        String root = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File out = new File(dest, e.getName());
                // An entry may not name a place outside dest.
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                // Copies only the current entry's bytes from the stream and overwrites any file
                // already there.
                Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

package DrabeRel.Filler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Self-tests {@link FillerSQLDatabase#addFilesFromFolder} against a scratch
 * folder of real files on an in-memory SQLite database — no display needed.
 *
 * <p>Confirms that a .mp4 file is picked up when the folder scan inserts a
 * directory's contents, and that non-media files in the same folder are
 * still skipped.</p>
 */
public final class FillerSQLDatabaseSelfTest {

    private FillerSQLDatabaseSelfTest() {}

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        System.out.println("=== FillerSQLDatabaseSelfTest ===");
        // The in-memory database exists only for this connection, so each run starts with an empty
        // table and leaves nothing behind.
        Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
        FillerSQLDatabase db = new FillerSQLDatabase(conn);

        check(db.verifyDatabase(),
              "verifyDatabase creates FILLER_TRACKS on the isolated connection");
        check(db.size() == 0,
              "the isolated table starts empty (" + db.size() + ")");

        File scratchSrc = Files.createTempDirectory("filler-sql-scan-source").toFile();
        try {
            // One file per supported media type, plus a few that must NOT be
            // picked up — extension scans are by name only, so these need no
            // real audio content.
            String[] shouldMatch    = {".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a", ".mp4"};
            // .avi and .mkv are video containers but are not in AUDIO_EXTS, so they are expected
            // to be skipped just like .txt.
            String[] shouldNotMatch = {".txt", ".avi", ".mkv", ".zip", ".cdg"};
            // Zero-byte files are enough because the scan looks only at names. The .mp3 gets blank
            // tags because its ID3 read fails and that failure is caught.
            for (String ext : shouldMatch)    touch(new File(scratchSrc, "track" + ext));
            for (String ext : shouldNotMatch) touch(new File(scratchSrc, "notmedia" + ext));

            int added = db.addFilesFromFolder(scratchSrc.getAbsolutePath());
            List<String> names = db.getEntries().stream()
                    .map(e -> new File(e.path).getName())
                    .collect(Collectors.toList());

            // The exact count also confirms that none of the shouldNotMatch files was added.
            check(added == shouldMatch.length,
                  "addFilesFromFolder returned " + added + ", expected " + shouldMatch.length);
            for (String ext : shouldMatch) {
                check(names.contains("track" + ext),
                      "expected track" + ext + " in scan results, was: " + names);
            }
            for (String ext : shouldNotMatch) {
                check(!names.contains("notmedia" + ext),
                      "notmedia" + ext + " should NOT have been picked up, was: " + names);
            }

            // A .mp4 must appear in the folder scan's results.
            check(names.contains("track.mp4"),
                  "the fix: track.mp4 must appear in a FillerSQLDatabase folder scan");

            // Round-trip the mp4's actual path through getEntries().
            String mp4Path = new File(scratchSrc, "track.mp4").getAbsolutePath();
            // This compares against getAbsolutePath, the same form that addFilesFromFolder stores,
            // so an exact string match is expected.
            check(db.getEntries().stream().anyMatch(e -> e.path.equals(mp4Path)),
                  "the mp4's path round-trips through getEntries() unchanged");

        } finally {
            // Cleanup and closing the connection run even when a check throws. The exit code is
            // then never reached and the exception propagates instead.
            deleteRecursive(scratchSrc);
            conn.close();
        }

        System.out.println("passed=" + passed + " failed=" + failed);
        // A non-zero exit status tells a script or build that at least one check failed.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void touch(File f) throws IOException {
        Files.write(f.toPath(), new byte[0]);
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }

    private static void check(boolean ok, String msg) {
        if (ok) passed++; else { failed++; System.err.println("FAIL: " + msg); }
    }
}

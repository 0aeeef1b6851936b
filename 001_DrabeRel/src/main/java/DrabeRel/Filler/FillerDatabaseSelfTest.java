package DrabeRel.Filler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Framework-free self-test for FillerDatabase's folder scan, and for how
 * often its on-disk record is rewritten while that scan runs.
 */
public final class FillerDatabaseSelfTest {

    private FillerDatabaseSelfTest() {}

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws IOException {
        System.out.println("=== FillerDatabaseSelfTest ===");

        // save() may overwrite real user data, so refuse to run from the
        // project directory.
        System.out.println("cwd=" + new File(".").getAbsolutePath());
        // The check looks for the package sources (flat or standard layout) under the current
        // directory; any other directory is accepted.
        if (new File("src/DrabeRel").isDirectory()
                || new File("src/main/java/DrabeRel").isDirectory()) {
            System.err.println("REFUSING: cwd looks like the real project directory -- this test's " +
                    "FillerDatabase.save() would overwrite real user data. Run via the " +
                    "fillerDatabaseTest gradle task, which sets an isolated cwd.");
            System.exit(1);
        }

        File scratchSrc = new File("filler-scan-source");
        // Clears leftovers from an earlier aborted run so counts start from an empty folder.
        deleteRecursive(scratchSrc);
        scratchSrc.mkdirs();

        // Audio extensions that must match, plus decoys that must not.
        String[] shouldMatch = { ".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a", ".mp4" };
        // Decoys include video and karaoke formats that must stay out, while .mp4 is expected to
        // match.
        String[] shouldNotMatch = { ".txt", ".avi", ".mkv", ".zip", ".cdg" };
        for (String ext : shouldMatch) touch(new File(scratchSrc, "track" + ext));
        for (String ext : shouldNotMatch) touch(new File(scratchSrc, "notmedia" + ext));

        // A fresh database that is never loaded, so only the files scanned here count, yet its
        // save still writes the shared properties file in the working directory.
        FillerDatabase db = new FillerDatabase();
        int added = db.addFilesFromFolder(scratchSrc.getAbsolutePath());
        // Read the filename back off e.path (the scan stored exactly this path).
        List<String> names = db.getEntries().stream().map(e -> new File(e.path).getName())
                .collect(Collectors.toList());

        check(added == shouldMatch.length,
                "addFilesFromFolder returned " + added + ", expected " + shouldMatch.length);
        for (String ext : shouldMatch) {
            check(names.contains("track" + ext), "expected track" + ext + " in scan results, was: " + names);
        }
        for (String ext : shouldNotMatch) {
            check(!names.contains("notmedia" + ext), "notmedia" + ext + " should NOT have been picked up, was: " + names);
        }

        // .mp4 must be picked up, checked explicitly.
        check(names.contains("track.mp4"), "the fix: track.mp4 must appear in a filler folder scan");

        System.out.println("(karaoke's FilelistPane scanner is untouched by this change -- separate class, separate extension list, no shared state)");

        // Count how many times a bulk folder scan rewrites the on-disk
        // database: it should be once per scan, not once per added file.
        File bulk = new File("filler-scan-bulk");
        deleteRecursive(bulk);
        bulk.mkdirs();
        // Large enough that a save per file would give a write count far from 1.
        int BULK = 300;
        for (int i = 0; i < BULK; i++) touch(new File(bulk, "bulk" + i + ".mp3"));

        FillerDatabase db2 = new FillerDatabase();
        long savesBefore = db2.saveCount();
        int bulkAdded = db2.addFilesFromFolder(bulk.getAbsolutePath());
        // Measured as a difference, so writes made before the scan do not affect the result.
        long writes = db2.saveCount() - savesBefore;
        check(bulkAdded == BULK, "all " + BULK + " tracks were added (got " + bulkAdded + ")");
        System.out.println("   " + BULK + " tracks cost " + writes + " full file write(s)");
        check(writes == 1, "a " + BULK + "-track folder costs exactly ONE file write, not " + BULK
                + " (got " + writes + ")");

        // A second scan of an already-added folder should add nothing
        // and cost zero extra writes.
        long savesBeforeRescan = db2.saveCount();
        // Every path is already in the seen set, so nothing is added and save is skipped.
        int again = db2.addFilesFromFolder(bulk.getAbsolutePath());
        check(again == 0, "re-scanning the same folder adds nothing (got " + again + ")");
        check(db2.getEntries().size() == BULK, "and the entry count is unchanged ("
                + db2.getEntries().size() + ")");
        check(db2.saveCount() == savesBeforeRescan, "a rescan that finds nothing new does not rewrite the file at all");

        deleteRecursive(bulk);
        deleteRecursive(scratchSrc);
        // Removes the properties file the scans wrote under the working directory.
        deleteRecursive(new File("data"));

        System.out.println("passed=" + passed + " failed=" + failed);
        // Exit code is nonzero when any check failed, so a build task can treat it as failing.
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
        if (ok) passed++;
        else { failed++; System.err.println("FAIL: " + msg); }
    }
}

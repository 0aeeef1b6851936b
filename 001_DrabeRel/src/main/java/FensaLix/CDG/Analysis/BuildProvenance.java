/*
 * Builds a one-line build description from the current git commit, a short content hash of each
 * plugin jar and the template signature from CdgTemplateLibrary. The commit is read straight from
 * the .git directory: HEAD is followed to a loose ref file or, failing that, looked up in
 * packed-refs. The git and plugin helpers turn failures into placeholder text instead of throwing.
 */
package FensaLix.CDG.Analysis;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Describes the running build: the git commit, a short hash of every plugin
 * jar and the template signature.
 */
public final class BuildProvenance {

    private BuildProvenance() {}

    /** {@code [BUILD] engine <sha>  plugins <name>:<hash> ...  templates <signature>} */
    public static String describe(File repoRoot, File pluginDir, File templateDir) {
        StringBuilder sb = new StringBuilder("[BUILD] engine ").append(gitHead(repoRoot));
        sb.append("  plugins ").append(plugins(pluginDir));
        String tpl = CdgTemplateLibrary.signature(templateDir);
        sb.append("  templates ").append(tpl);
        return sb.toString();
    }

    // ── git: resolve HEAD → ref → loose file or packed-refs, no git binary ──
    private static String gitHead(File root) {
        try {
            File git = new File(root, ".git");
            if (!git.exists()) return "(no repository)";
            String head = Files.readString(new File(git, "HEAD").toPath()).trim();
            String sha;
            if (head.startsWith("ref:")) {
                // "ref:" is four characters, so "ref: refs/heads/x" yields refs/heads/x, which is
                // then resolved relative to .git.
                String ref = head.substring(4).trim();
                File rf = new File(git, ref);
                if (rf.isFile()) sha = Files.readString(rf.toPath()).trim();
                else sha = fromPackedRefs(new File(git, "packed-refs"), ref);
            } else sha = head; // detached HEAD — already a sha
            if (sha == null) return "(unknown)";
            // A full 40-character sha is cut to its first ten characters; shorter values pass
            // through unchanged.
            return sha.length() > 10 ? sha.substring(0, 10) : sha;
        } catch (Exception e) {
            return "(unreadable)";
        }
    }

    private static String fromPackedRefs(File packed, String ref) throws Exception {
        if (!packed.isFile()) return null;
        for (String line : Files.readAllLines(packed.toPath())) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int sp = line.indexOf(' ');
            // Each packed-refs entry is "<sha> <ref>", so the sha is everything before the first
            // space.
            if (sp > 0 && line.substring(sp + 1).trim().equals(ref)) return line.substring(0, sp);
        }
        return null;
    }

    // ── plugins: short content hash per jar ────────────────────────────────
    private static String plugins(File dir) {
        if (dir == null || !dir.isDirectory()) return "(none)";
        File[] fs = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
        if (fs == null || fs.length == 0) return "(none)";
        // Sorting keeps the plugin list in the same order whatever order the directory listing
        // returns.
        java.util.Arrays.sort(fs);
        StringBuilder sb = new StringBuilder();
        for (File f : fs) {
            if (sb.length() > 0) sb.append(' ');
            // "x-plugin.jar" becomes "x", while other jars keep their full file name.
            sb.append(f.getName().replace("-plugin.jar", "")).append(':').append(hash(f));
        }
        return sb.toString();
    }

    private static String hash(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            // Only the first four digest bytes are used, giving eight hex characters, the same
            // width as the failure placeholder.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) { return "????????"; }
    }
}

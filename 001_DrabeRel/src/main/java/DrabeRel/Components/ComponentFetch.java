package DrabeRel.Components;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One download, checked. The bytes go to {@code <target>.part} and are hashed on the way; the
 * file takes its real name only when the hash matches, so a mismatch, an HTTP error or a cut-off
 * transfer leaves nothing behind.
 */
public final class ComponentFetch {

    /** Bytes so far and the expected total (-1 when the server does not say). */
    public interface Progress { void update(long done, long total); }

    private final Consumer<String> status;
    private final Progress progress;
    /**
     * Volatile, so a cancel from another thread is seen by the read loop.
     */
    private volatile boolean cancelled;

    public ComponentFetch(Consumer<String> status, Progress progress) {
        // Null callbacks become no-ops, so the callers never need null checks.
        this.status = status != null ? status : s -> {};
        this.progress = progress != null ? progress : (d, t) -> {};
    }

    /** Stops a running fetch; it fails as cancelled and removes its partial file. */
    void cancel() { cancelled = true; }

    /** Download {@code url} to {@code target}, refusing it unless its sha256 is {@code sha256} (when given). */
    public void fetch(String url, File target, String sha256) throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // The part file sits in the target's directory, so the final move stays in the same
        // directory.
        File part = new File(dir, target.getName() + ".part");
        boolean done = false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "DrabeRel");
            int code = c.getResponseCode();
            // Only 200 is accepted; any other code, 206 included, fails the fetch.
            if (code != 200) throw new IOException(url + ": HTTP " + code);
            long total = c.getContentLengthLong();
            status.accept("downloading " + target.getName());
            MessageDigest md = digest();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                long got = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (cancelled) throw new InterruptedIOException("Cancelled");
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    got += n;
                    progress.update(got, total);
                }
                // Catches a cut-off transfer, but only when the server gave a length; with -1
                // there is no check.
                if (total >= 0 && got != total)
                    throw new IOException(url + ": got " + got + " of " + total + " bytes");
            }
            // A null or empty sha256 skips the check. The comparison ignores case because hex()
            // writes lowercase.
            if (sha256 != null && !sha256.isEmpty() && !sha256.equalsIgnoreCase(hex(md.digest())))
                throw new IOException(target.getName() + ": the download does not match its published sha256");
            // Replaces an older copy at the target.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            done = true;
        } finally {
            // Runs on every failure, cancellation included, so no part file is left behind.
            if (!done) part.delete();
        }
    }

    /** Hex sha256 of a file. */
    public static String sha256(File f) throws IOException {
        MessageDigest md = digest();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    /**
     * Does {@code bin}, run with {@code probe}, exit 0 and print {@code contains}? No probe means
     * no evidence, so it is false without running anything.
     */
    public static boolean satisfies(File bin, String[] probe, String contains) {
        if (probe == null || bin == null || !bin.isFile()) return false;
        List<String> cmd = new ArrayList<>();
        cmd.add(bin.getAbsolutePath());
        for (String a : probe) cmd.add(a);
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin means a tool waiting for input gets end of file instead of hanging.
            p.getOutputStream().close();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // The output is drained before waitFor, so a chatty tool cannot block on a full
                // pipe. The 15 s limit starts only once the output closes.
                for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
            }
            if (!p.waitFor(15, TimeUnit.SECONDS)) { p.destroyForcibly(); return false; }
            // A null contains means the exit code alone decides.
            return p.exitValue() == 0 && (contains == null || out.toString().contains(contains));
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}

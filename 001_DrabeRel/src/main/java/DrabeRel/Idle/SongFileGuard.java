package DrabeRel.Idle;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of song files currently being read by idle-class readers. A reader
 * holds a file here for the duration of its read; other code can check
 * {@link #isHeld} or wait (bounded) with {@link #awaitRelease} before opening
 * the same file.
 *
 * <p>Paths are compared NFC-normalized and lowercased, so one file seen under
 * two Unicode forms or letter cases maps to one key.
 */
public final class SongFileGuard {

    /** Normalized path -> holder count. */
    private static final ConcurrentHashMap<String, Integer> HELD = new ConcurrentHashMap<>();

    private SongFileGuard() { }

    /** Closeable hold; releasing is idempotent. */
    public static final class Hold implements AutoCloseable {
        private final String key;
        private boolean closed;
        private Hold(String key) { this.key = key; }
        /**
         * Synchronized with the closed flag, so closing twice or from two threads decrements the
         * count only once.
         */
        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            // Returning null removes the key when the last holder leaves, so isHeld stays false
            // once every hold is closed.
            HELD.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
        }
    }

    /** Mark {@code f} as being read by an idle-class reader until closed. */
    public static Hold hold(File f) {
        String k = key(f);
        // Counts holders: two readers of the same file need two closes before it is released.
        HELD.merge(k, 1, Integer::sum);
        return new Hold(k);
    }

    /** Is {@code f} currently held by an idle-class reader? Cheap enough to
     * poll in a read loop. */
    public static boolean isHeld(File f) {
        // The isEmpty test skips building the normalized key when nothing is held. A null file is
        // never held.
        return f != null && !HELD.isEmpty() && HELD.containsKey(key(f));
    }

    /**
     * Block (bounded) until {@code f} is no longer held. Returns {@code true}
     * if it was released within {@code maxMs} (or was never held). On
     * interrupt it restores the interrupt flag and returns the current state.
     */
    public static boolean awaitRelease(File f, long maxMs) {
        // A file not held at call time returns at once without sleeping, even when maxMs is 0 or
        // negative.
        if (!isHeld(f)) return true;
        long until = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < until) {
            try {
                // Polls every 20 ms, so a release is noticed up to about 20 ms late.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return !isHeld(f);
            }
            if (!isHeld(f)) return true;
        }
        return !isHeld(f);
    }

    /** NFC-normalized, lowercased absolute path — one key per file. */
    static String key(File f) {
        // Forward slashes are turned into the platform separator so both spellings of a path give
        // one key.
        String p = f.getAbsolutePath().replace('/', File.separatorChar);
        return Normalizer.normalize(p, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }
}

package DrabeRel.Idle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Marks that a song is being staged for playback (unzipping, decrypting, copying), so idle
 * work yields while it runs ({@link PlaybackActivity#busy()}). Scopes may nest and overlap:
 * staging counts as active while any scope is open.
 */
public final class StagingActivity {

    /** Number of scopes currently open. */
    private static final AtomicInteger OPEN = new AtomicInteger();

    private StagingActivity() { }

    /** Closeable staging scope; closing is idempotent. */
    public static final class Scope implements AutoCloseable {
        private boolean closed;
        private Scope() { }
        @Override public synchronized void close() {
            // A second close returns here, so each scope lowers the shared count only once.
            // Otherwise a repeated close could drop the count to zero while another scope is still
            // open.
            if (closed) return;
            closed = true;
            OPEN.decrementAndGet();
        }
    }

    /** Open a staging scope; close it (try-with-resources) when staging ends. */
    public static Scope enter() {
        OPEN.incrementAndGet();
        return new Scope();
    }

    /** Is any staging scope open? */
    public static boolean active() {
        return OPEN.get() > 0;
    }
}

package com.cyvatix.plugin;

import java.util.Collection;

/**
 * Interface for plugin-provided song sources.
 *
 * <p>A song source enumerates karaoke songs from some backing storage and
 * exposes them to the host under its {@link #getScheme() scheme}.</p>
 */
public interface SongSource {

    /** URI scheme this source handles. */
    String getScheme();

    /** Human-readable name for UI display. */
    String getDisplayName();

    /**
     * Syncs the source with the given host songs and returns a summary.
     *
     * @param hostSongs songs the host currently knows about
     * @return summary of changes
     */
    SyncResult sync(Collection<SourceSong> hostSongs);

    /** Returns the number of songs currently known to this source. */
    int count();

    /** Returns the time of the last sync. */
    long lastSync();

    /**
     * Looks up a song by its source key.
     *
     * @param key the source key
     */
    SourceSong find(String key);

    /** Returns the content hash for a source key. */
    String hashFor(String key);

    /**
     * Result of a {@link #sync} call.
     */
    final class SyncResult {
        /**
         * These counts are stored exactly as given. Nothing here checks that total agrees with the
         * other counts.
         */
        public final int added;
        public final int updated;
        public final int removed;
        public final int restored;
        public final int total;
        /**
         * Duration of the sync in milliseconds, as printed by toString.
         */
        public final long millis;

        public SyncResult(int added, int updated, int removed, int restored, int total, long millis) {
            this.added = added;
            this.updated = updated;
            this.removed = removed;
            this.restored = restored;
            this.total = total;
            this.millis = millis;
        }

        @Override
        public String toString() {
            // Example: new SyncResult(3, 1, 0, 2, 120, 45) prints "120 songs (3 added, 1 updated,
            // 0 removed, 2 restored) in 45 ms".
            return total + " songs (" + added + " added, " + updated + " updated, "
                + removed + " removed, " + restored + " restored) in " + millis + " ms";
        }
    }
}

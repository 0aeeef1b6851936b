package com.cyvatix.plugins.cdgenhance;

import FensaLix.CDG.Analysis.CdgLyricTimeline;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * In-memory timeline cache keyed by a content hash of the disc, keeping the most recently
 * used entries.
 *
 * <p>The key carries a format version, because a change to the extraction can change what a
 * timeline means.
 */
final class CdgTimelineCache {

    /** Bump when the timeline's meaning or its extraction changes. */
    static final int FORMAT = 2;

    /**
     * Access-ordered map: get counts as use, and once size exceeds 8 the least recently used entry
     * is dropped.
     */
    private static final int MAX_ENTRIES = 8;

    private final File dir;
    private final Map<String, CdgLyricTimeline> mem =
            new LinkedHashMap<String, CdgLyricTimeline>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, CdgLyricTimeline> e) {
                    return size() > MAX_ENTRIES;
                }
            };

    CdgTimelineCache(File dir) {
        this.dir = dir;
    }

    /**
     * Synchronized, so concurrent opens of the same disc run the analysis one at a time, and the
     * supplier runs while the lock is held.
     */
    synchronized CdgLyricTimeline get(byte[] cdc, Supplier<CdgLyricTimeline> make) {
        String key = key(cdc);
        CdgLyricTimeline cached = mem.get(key);
        if (cached != null) return cached;
        CdgLyricTimeline fresh = make.get();
        if (fresh != null) mem.put(key, fresh);
        return fresh;
    }

    static String key(byte[] cdc) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(cdc);
            StringBuilder sb = new StringBuilder("v").append(FORMAT).append('-');
            // Uses only the first 12 digest bytes, 24 hex characters, prefixed like "v2-".
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            // Fallback key by length only, so different discs of equal length would share an
            // entry.
            return "v" + FORMAT + "-len" + cdc.length;
        }
    }
}

package FensaLix.CDG.Analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * An indexed list of timed snapshots of the full art plane.
 */
public final class CdgIntro {

    /** One snapshot: the full art plane at {@code tMs}. */
    public static final class Frame {
        public final double tMs;
        public final byte[] plane;

        public Frame(double tMs, byte[] plane) {
            this.tMs = tMs;
            this.plane = plane;
        }
    }

    private final List<Frame> frames = new ArrayList<>();

    public int size() {
        return frames.size();
    }

    public Frame frame(int i) {
        return frames.get(i);
    }

    /**
     * The most recent snapshot at or before {@code tMs}, clamped to the first; null when there
     * are no snapshots.
     */
    public Frame at(double tMs) {
        // Frames are expected in ascending tMs order for the binary search to hold.
        if (frames.isEmpty()) return null;
        int lo = 0, hi = frames.size() - 1, best = -1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            if (frames.get(mid).tMs <= tMs) {
                best = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        // A time before the first snapshot still returns the first one instead of null.
        return frames.get(best < 0 ? 0 : best);
    }

    static CdgIntro of(List<Frame> frames) {
        final CdgIntro in = new CdgIntro();
        // A null list yields an empty intro.
        if (frames != null) in.frames.addAll(frames);
        return in;
    }

    /** Drops every snapshot later than {@code untilMs}. */
    public void trimTo(double untilMs) {
        // A frame exactly at untilMs is kept.
        frames.removeIf(f -> f.tMs > untilMs);
    }
}

package FensaLix.CDG.Analysis;

import java.util.Arrays;

/**
 * Palette history across the pack stream, indexed by packet. Equal
 * consecutive palettes are collapsed.
 */
public final class CdgPalette {

    /**
     * CD+G runs 300 packets per second, so one packet lasts 3.33 ms; 1000 ms maps to packet 300.
     */
    private static final double PACKET_MS = 1000.0 / 300.0;

    private int[] packets = new int[16];
    private int[][] cluts = new int[16][];
    private int n = 0;

    /**
     * The table is kept in packet order and binary-searched by indexAt, so packets must arrive in
     * non-decreasing order. The clut is cloned, so later changes by the caller don't alter the
     * history.
     */
    void record(int packet, int[] clut) {
        // only palette changes are kept
        if (n > 0 && Arrays.equals(cluts[n - 1], clut)) return;
        // Doubles both parallel arrays together so packets[i] and cluts[i] always stay paired.
        if (n == packets.length) {
            packets = Arrays.copyOf(packets, n * 2);
            cluts = Arrays.copyOf(cluts, n * 2);
        }
        packets[n] = packet;
        cluts[n] = clut.clone();
        n++;
    }

    public int size() { return n; }

    /** Index of the palette active at {@code ms} (latest state at/before the
     *  packet), by binary search. -1 when nothing recorded or {@code ms} lies
     *  before the first state. */
    public int indexAt(double ms) {
        if (n == 0) return -1;
        // Truncates toward zero, so 5 ms falls in packet 1 (5 / 3.33 = 1.5).
        int packet = (int) (ms / PACKET_MS);
        int lo = 0, hi = n - 1, best = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (packets[mid] <= packet) { best = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return best;
    }

    /** The palette active at {@code ms} (the first one before any state), or null when nothing recorded. */
    public int[] at(double ms) {
        if (n == 0) return null;
        int i = indexAt(ms);
        // Before the first recorded state this falls back to the earliest palette rather than
        // returning null.
        return cluts[i < 0 ? 0 : i];
    }

    /** Colour of palette entry {@code index} at {@code ms}.
     *  -1 when nothing recorded / index out of range. */
    public int colourAt(double ms, int index) {
        int[] c = at(ms);
        // Only 16 palette entries exist, so indexes outside 0..15 give -1 instead of throwing.
        return (c == null || index < 0 || index > 15) ? -1 : c[index];
    }
}

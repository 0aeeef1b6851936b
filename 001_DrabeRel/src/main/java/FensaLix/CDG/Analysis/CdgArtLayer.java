package FensaLix.CDG.Analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The non-lyric graphics of a CDG track, kept as a series of timed full-plane snapshots.
 *
 * <p>Paints that fall on a live lyric (a glyph's own pixels during its lifetime, or a lyric
 * line's band while the line is shown) clear the pixel instead of drawing it; paints of the
 * {@code bg} colour are stored as {@link #TRANSPARENT}.
 */
public final class CdgArtLayer {

    /** Paints closer together than this are coalesced into one frame. */
    private static final double COALESCE_MS = 80.0;
    /** Changed pixels after which a frame is taken regardless of timing. */
    private static final int MAX_BURST_PIXELS = 400;
    /** Changed pixels needed before a frame is taken at the end of a burst. */
    private static final int MIN_CHANGED_PIXELS = 4;
    /** Pixels added on every side of each glyph pixel. */
    private static final int TEXT_DILATE = 2;
    /** Rows added above and below a line's bounds when testing paints against its lifetime. */
    private static final int BAND_PAD = 3;
    /** A row whose span widens a box by more than this starts a new box. */
    private static final int BAND_WIDEN = 24;
    /** Boxes kept per frame; with more, they are collapsed into a single union box. */
    private static final int MAX_INK_BOXES = 12;
    /** Plane value for a pixel with no art. */
    public static final byte TRANSPARENT = -1;

    /**
     * One timed snapshot of the art plane; the plane, ink count, ink bounds and ink boxes are
     * fixed once built.
     */
    public static final class Frame {
        public final double tMs;
        /** W*H palette indices; {@link #TRANSPARENT} where there is no art. */
        public final byte[] plane;
        /** Count of non-transparent pixels. */
        public final int inkCount;
        /**
         * Box of the pixels changed since the previous frame; the first frame covers the
         * whole screen.
         */
        public final int x0;
        public final int y0;
        public final int x1;
        public final int y1;
        /** Bounding box of all ink; {@code Integer.MAX_VALUE}/-1 when there is none. */
        public final int inkX0;
        public final int inkY0;
        public final int inkX1;
        public final int inkY1;
        /** The ink as a short list of boxes {x0, y0, x1, y1}. */
        public final int[][] inkBoxes;

        /**
         * The plane must hold 300*216 entries; the ink bounds and boxes are worked out here by a
         * full scan, so each frame costs one pass over the plane.
         */
        Frame(double tMs, byte[] plane, int inkCount, int x0, int y0, int x1, int y1) {
            this.tMs = tMs;
            this.plane = plane;
            this.inkCount = inkCount;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            int ix0 = Integer.MAX_VALUE, iy0 = Integer.MAX_VALUE, ix1 = -1, iy1 = -1;
            for (int y = 0; y < 216; y++) {
                for (int x = 0; x < 300; x++) {
                    if (plane[y * 300 + x] != CdgArtLayer.TRANSPARENT) {
                        if (x < ix0) ix0 = x;
                        if (x > ix1) ix1 = x;
                        if (y < iy0) iy0 = y;
                        if (y > iy1) iy1 = y;
                    }
                }
            }
            this.inkX0 = ix0;
            this.inkY0 = iy0;
            this.inkX1 = ix1;
            this.inkY1 = iy1;
            this.inkBoxes = boxesOf(plane);
        }

        /**
         * Split ink into boxes through a per-row sweep: a box continues onto the next inked row
         * as long as the merged span stays within {@link #BAND_WIDEN} of the current one.
         */
        private static int[][] boxesOf(byte[] plane) {
            final int W = 300;
            final int H = 216;
            final int[] rowMin = new int[H];
            final int[] rowMax = new int[H];
            for (int y = 0; y < H; y++) {
                rowMin[y] = Integer.MAX_VALUE;
                rowMax[y] = -1;
                final int base = y * W;
                for (int x = 0; x < W; x++) {
                    if (plane[base + x] == CdgArtLayer.TRANSPARENT)
                        continue;
                    if (x < rowMin[y]) rowMin[y] = x;
                    if (x > rowMax[y]) rowMax[y] = x;
                }
            }
            final java.util.List<int[]> out = new java.util.ArrayList<>();
            for (int y = 0; y < H; ) {
                if (rowMax[y] < 0) {
                    y++;
                    continue;
                }
                int y0 = y;
                int x0 = rowMin[y], x1 = rowMax[y];
                while (y + 1 < H && rowMax[y + 1] >= 0) {
                    final int nx0 = Math.min(x0, rowMin[y + 1]);
                    final int nx1 = Math.max(x1, rowMax[y + 1]);
                    // Example: a box spanning x 10..40 (width 30) stops before a row that would
                    // widen it to 10..80 (width 70), since 70 > 30 + 24.
                    if (nx1 - nx0 > (x1 - x0) + BAND_WIDEN) break;   // a different neighbour begins
                    x0 = nx0;
                    x1 = nx1;
                    y++;
                }
                // y is the last row merged into the box, so the box's bottom edge is inclusive.
                out.add(new int[]{x0, y0, x1, y});
                y++;
            }
            // Too many boxes: collapse them into their union.
            if (out.size() > MAX_INK_BOXES) {
                // Only reached with more than MAX_INK_BOXES boxes, so the union is never empty.
                int mx0 = W, my0 = H, mx1 = -1, my1 = -1;
                for (final int[] b : out) {
                    mx0 = Math.min(mx0, b[0]);
                    my0 = Math.min(my0, b[1]);
                    mx1 = Math.max(mx1, b[2]);
                    my1 = Math.max(my1, b[3]);
                }
                return new int[][]{{mx0, my0, mx1, my1}};
            }
            return out.toArray(new int[0][]);
        }

        /** True when the frame carries no changed-pixel box. */
        public boolean isFullRedraw() {
            // Holds only when the box was left at its reset values, that is, no changed pixel was
            // recorded.
            return x1 < x0;
        }
    }

    private final List<Frame> frames = new ArrayList<>();

    // ---- lookup ----------------------------------------------------------------------------

    public int size() {
        return frames.size();
    }

    public Frame frame(int i) {
        return frames.get(i);
    }

    /** Index of the frame in effect at {@code tMs} (latest snapshot at or before it), or -1. */
    public int indexAt(double tMs) {
        // Expects frames sorted by tMs; build adds them in event order.
        if (frames.isEmpty()) return -1;
        int lo = 0, hi = frames.size() - 1, best = -1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            if (frames.get(mid).tMs <= tMs) {
                best = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        // Stays -1 when every frame is later than tMs, unlike CdgIntro.at, which clamps to the
        // first.
        return best;
    }

    public Frame at(double tMs) {
        final int i = indexAt(tMs);
        return i < 0 ? null : frames.get(i);
    }

    public long totalInk() {
        long n = 0;
        for (final Frame f : frames) n += f.inkCount;
        return n;
    }

    // ---- construction ----------------------------------------------------------------------

    public static CdgArtLayer build(CdgAnalysis.Result an, CdgLyricTimeline t, int bg, int high) {
        final CdgArtLayer art = new CdgArtLayer();
        final int W = 300, H = 216;

        // every pixel covered by a glyph mask
        boolean[] isText = new boolean[W * H];
        // Mask bits are packed row-major, eight per byte, least significant bit first.
        for (final CdgLyricTimeline.LyricLine line : t.lines)
            for (final CdgLyricTimeline.Glyph g : line.glyphs)
                for (int gy = 0; gy < g.bounds.height; gy++)
                    for (int gx = 0; gx < g.bounds.width; gx++) {
                        final int bit = gy * g.bounds.width + gx;
                        if ((g.mask[bit >> 3] & (1 << (bit & 7))) == 0) continue;
                        final int y = g.bounds.y + gy, x = g.bounds.x + gx;
                        if (y >= 0 && y < H && x >= 0 && x < W) isText[y * W + x] = true;
                    }

        // Per pixel, the lifetimes {from, to} of every glyph whose dilated mask covers it.
        // A glyph without its own draw/erase time falls back to its line's.
        final Map<Integer, java.util.List<double[]>> liveAt = new java.util.HashMap<>();
        for (final CdgLyricTimeline.LyricLine line : t.lines)
            for (final CdgLyricTimeline.Glyph g : line.glyphs) {
                final double from = Double.isNaN(g.tDrawMs) ? line.tStartMs : g.tDrawMs;
                final double to = Double.isNaN(g.tEraseMs) ? line.tEndMs : g.tEraseMs;
                // A glyph whose erase time comes before its draw time adds no lifetime and so
                // never masks paints by itself.
                if (to < from) continue;
                for (int gy = 0; gy < g.bounds.height; gy++)
                    for (int gx = 0; gx < g.bounds.width; gx++) {
                        final int bit = gy * g.bounds.width + gx;
                        if ((g.mask[bit >> 3] & (1 << (bit & 7))) == 0)
                            continue;
                        final int y0 = g.bounds.y + gy, x0 = g.bounds.x + gx;
                        for (int dy = -TEXT_DILATE; dy <= TEXT_DILATE; dy++)
                            for (int dx = -TEXT_DILATE; dx <= TEXT_DILATE; dx++) {
                                final int ny = y0 + dy, nx = x0 + dx;
                                if (ny < 0 || ny >= H || nx < 0 || nx >= W)
                                    continue;
                                liveAt.computeIfAbsent(ny * W + nx,
                                        k -> new java.util.ArrayList<>())
                                        .add(new double[]{from, to});
                            }
                    }
            }

        // dilate the glyph mask
        final boolean[] grown = isText.clone();
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                if (!isText[y * W + x]) continue;
                for (int dy = -TEXT_DILATE; dy <= TEXT_DILATE; dy++)
                    for (int dx = -TEXT_DILATE; dx <= TEXT_DILATE; dx++) {
                        final int ny = y + dy, nx = x + dx;
                        if (ny >= 0 && ny < H && nx >= 0 && nx < W) grown[ny * W + nx] = true;
                    }
            }
        isText = grown;

        // Per row, the flattened {tStart, tEnd} pairs of every line whose padded band covers it.
        final double[][] liveProbe = new double[H][];
        // Per-row lists are flattened into arrays so the replay loop does not box values.
        final java.util.List<double[]>[] byRow = new java.util.List[H];
        for (final CdgLyricTimeline.LyricLine line : t.lines) {
            final int y0 = Math.max(0, line.srcBounds.y - BAND_PAD);
            final int y1 = Math.min(H - 1, line.srcBounds.y + line.srcBounds.height - 1 + BAND_PAD);
            for (int y = y0; y <= y1; y++) {
                if (byRow[y] == null) byRow[y] = new java.util.ArrayList<>();
                byRow[y].add(new double[]{line.tStartMs, line.tEndMs});
            }
        }
        for (int y = 0; y < H; y++) {
            // An empty array lets the replay loop scan rows with no line without a null check.
            if (byRow[y] == null) { liveProbe[y] = new double[0]; continue; }
            final double[] flat = new double[byRow[y].size() * 2];
            for (int i = 0; i < byRow[y].size(); i++) {
                flat[i * 2] = byRow[y].get(i)[0];
                flat[i * 2 + 1] = byRow[y].get(i)[1];
            }
            liveProbe[y] = flat;
        }

        // ---- replay the paints -------------------------------------------------------------
        // Ink keeps its own colour; BG paints become TRANSPARENT.
        byte[] plane = new byte[W * H];
        java.util.Arrays.fill(plane, TRANSPARENT);
        int ink = 0, changedSinceKey = 0;
        double lastChange = -1;
        // The box starts empty (x1 < x0), so isFullRedraw is true until a pixel changes.
        int dx0 = W, dy0 = H, dx1 = -1, dy1 = -1;

        for (final long e : an.events) {
            final int addr = CdgAnalysis.eventAddr(e);
            final int y = addr / W, x = addr % W;
            // skip the border
            if (y < 12 || y >= H - 12 || x < 6 || x >= W - 6) continue;
            final double ms = CdgAnalysis.packetMs(CdgAnalysis.eventPacket(e));
            final int now = CdgAnalysis.eventNew(e);

            // a large burst of changes is flushed into a frame right away
            if (changedSinceKey >= MAX_BURST_PIXELS && lastChange >= 0) {
                boolean first = art.frames.isEmpty();
                // The plane is cloned because the replay keeps mutating the live array.
                art.frames.add(new Frame(lastChange, plane.clone(), ink,
                        first ? 0 : dx0, first ? 0 : dy0,
                        first ? W - 1 : dx1, first ? H - 1 : dy1));
                dx0 = W;
                dy0 = H;
                dx1 = -1;
                dy1 = -1;
                changedSinceKey = 0;
            }
            // Example: changes at 100 ms and then at 190 ms close a frame at 100 ms when at least
            // 4 pixels changed.
            if (lastChange >= 0 && ms - lastChange >= COALESCE_MS && changedSinceKey >= MIN_CHANGED_PIXELS) {
                boolean first = art.frames.isEmpty();
                art.frames.add(new Frame(lastChange, plane.clone(), ink,
                        first ? 0 : dx0, first ? 0 : dy0,
                        first ? W - 1 : dx1, first ? H - 1 : dy1));
                dx0 = W;
                dy0 = H;
                dx1 = -1;
                dy1 = -1;
                changedSinceKey = 0;
            }

            // A paint of the highlight colour over bg skips the line-band test below.
            final boolean bornInHighlight =
                    high >= 0 && now == high && CdgAnalysis.eventOld(e) == bg;
            boolean text = false;
            // glyph lifetimes are widened by 50 ms at their start
            final java.util.List<double[]> live = liveAt.get(addr);
            if (live != null) for (final double[] iv : live) {
                // The 50 ms lead also covers paints made just before a glyph's recorded draw time.
                if (ms >= iv[0] - 50 && ms <= iv[1]) {
                    text = true;
                    break;
                }
            }
            if (!text && !bornInHighlight) {
                final double[] iv = liveProbe[y];
                for (int i = 0; i < iv.length; i += 2) {
                    if (ms >= iv[i] && ms <= iv[i + 1]) {
                        text = true;
                        break;
                    }
                }
            }
            if (text) {
                // Clearing counts as a change only when the pixel held ink, so repeated paints
                // over text add nothing.
                if (plane[addr] != TRANSPARENT) {
                    plane[addr] = TRANSPARENT;
                    ink--;
                    changedSinceKey++;
                    lastChange = ms;
                    if (x < dx0) dx0 = x;
                    if (x > dx1) dx1 = x;
                    if (y < dy0) dy0 = y;
                    if (y > dy1) dy1 = y;
                }
                continue;
            }
            final byte want = (now == bg) ? TRANSPARENT : (byte) now;
            if (plane[addr] != want) {
                final boolean was = plane[addr] != TRANSPARENT;
                plane[addr] = want;
                // The ink count moves only when the pixel switches between transparent and inked,
                // not when one colour replaces another.
                if (was != (want != TRANSPARENT)) ink += (want != TRANSPARENT) ? 1 : -1;
                changedSinceKey++;
                if (x < dx0) dx0 = x;
                if (x > dx1) dx1 = x;
                if (y < dy0) dy0 = y;
                if (y > dy1) dy1 = y;
                lastChange = ms;
            }
        }
        // A final burst of fewer than 4 changes is dropped; with no event at all, no frame is
        // taken.
        if (changedSinceKey >= MIN_CHANGED_PIXELS) {
            boolean first = art.frames.isEmpty();
            // lastChange can only be negative if nothing changed; the 0 guard keeps the time from
            // going negative.
            art.frames.add(new Frame(lastChange < 0 ? 0 : lastChange, plane.clone(), ink,
                    first ? 0 : dx0, first ? 0 : dy0, first ? W - 1 : dx1, first ? H - 1 : dy1));
        }
        return art;
    }

}

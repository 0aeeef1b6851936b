package FensaLix.CDG.Render;

import FensaLix.CDG.Analysis.CdgLyricTimeline;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts a binary glyph mask into a vector outline.
 *
 * <p>The mask is treated as a grid of unit pixels. The tracer walks the
 * boundary between set and unset pixels, emitting one closed contour per
 * boundary loop (regions with holes produce several contours). The path uses
 * the non-zero fill rule.
 *
 * <p>Coordinates stay in mask pixel space (integer lattice corners).
 *
 * <p>Each contour is first reduced to its turning points, then smoothed with
 * two passes of Chaikin corner-cutting. Nodes next to a long edge are kept
 * sharp; the rest are cut into two points a quarter of the way along their
 * adjacent edges.
 */
public final class GlyphTracer {

    private GlyphTracer() {}

    /** Corner cutting passes. */
    private static final int SMOOTH_PASSES = 2;

    /** A node with an adjacent edge longer than this (in mask pixels) is kept sharp. */
    private static final double CORNER_LEN = 3.0;

    /** Builds the filled outline for {@code g}, in mask pixel space. */
    public static Path2D.Double trace(CdgLyricTimeline.Glyph g) {
        return trace(g.mask, g.bounds.width, g.bounds.height);
    }

    /** Builds the filled outline for a raw packed-bit mask of {@code w} x {@code h}. */
    public static Path2D.Double trace(byte[] mask, int w, int h) {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (List<double[]> loop : contours(mask, w, h)) {
            List<double[]> pts = collapseCollinear(loop);
            // Loops reduced to fewer than three turning points have no area and are skipped,
            // matching contourCount.
            if (pts.size() < 3) continue;

            // Corner flags are carried through each pass so the sharp nodes
            // stay sharp in the refined chain.
            boolean[] corner = classifyCorners(pts);
            for (int i = 0; i < SMOOTH_PASSES; i++) {
                // Each pass at most doubles the node count, so two passes give up to four times
                // the turning points.
                List<double[]> next = new ArrayList<>(pts.size() * 2);
                boolean[] nextCorner = chaikin(pts, corner, next);
                pts = next;
                corner = nextCorner;
            }

            path.moveTo(pts.get(0)[0], pts.get(0)[1]);
            for (int i = 1; i < pts.size(); i++) {
                path.lineTo(pts.get(i)[0], pts.get(i)[1]);
            }
            path.closePath();
        }
        return path;
    }

    /** Number of contours {@link #trace} would emit. */
    public static int contourCount(byte[] mask, int w, int h) {
        int n = 0;
        for (List<double[]> loop : contours(mask, w, h)) {
            // Must apply the same size filter as trace so the count matches the emitted contours.
            if (collapseCollinear(loop).size() >= 3) n++;
        }
        return n;
    }

    // --- contour extraction ------------------------------------------------

    private static boolean on(byte[] m, int w, int h, int x, int y) {
        // Pixels outside the mask read as unset, so edge pixels still get their exposed sides.
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        int bit = y * w + x;
        // Bits are packed LSB-first, row-major with no row padding: pixel (x, y) is bit y*w+x, so
        // pixel (10, 1) of an 8-wide mask is bit 2 of byte 2.
        return (m[bit >> 3] & (1 << (bit & 7))) != 0;
    }

    /**
     * Collects directed unit edges around every filled pixel (each pixel's
     * exposed sides run clockwise on screen), then walks them into closed
     * loops at integer corners.
     */
    private static List<List<double[]>> contours(byte[] mask, int w, int h) {
        // start corner (x,y) -> list of end corner points; a HashMap multimap
        Map<Long, List<int[]>> outgoing = new HashMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!on(mask, w, h, x, y)) continue;
                // Each exposed side becomes one directed unit edge; a side shared by two set
                // pixels gets none, so only the set/unset boundary remains.
                if (!on(mask, w, h, x, y - 1)) addEdge(outgoing, x, y, x + 1, y);       // top, →
                if (!on(mask, w, h, x + 1, y)) addEdge(outgoing, x + 1, y, x + 1, y + 1); // right, ↓
                if (!on(mask, w, h, x, y + 1)) addEdge(outgoing, x + 1, y + 1, x, y + 1); // bottom, ←
                if (!on(mask, w, h, x - 1, y)) addEdge(outgoing, x, y + 1, x, y);       // left, ↑
            }
        }

        List<List<double[]>> loops = new ArrayList<>();
        Set<String> usedEdge = new HashSet<>();
        for (Map.Entry<Long, List<int[]>> e : outgoing.entrySet()) {
            for (int[] first : e.getValue()) {
                String id = edgeId(unpackXi(e.getKey()), unpackYi(e.getKey()), first[0], first[1]);
                // Edges already walked as part of an earlier loop must not start a new one.
                if (usedEdge.contains(id)) continue;
                List<double[]> loop = new ArrayList<>();
                int cx = unpackXi(e.getKey()), cy = unpackYi(e.getKey());
                int nx = first[0], ny = first[1];
                // walk until we reach an edge already used
                while (true) {
                    String eid = edgeId(cx, cy, nx, ny);
                    if (usedEdge.contains(eid)) break;
                    usedEdge.add(eid);
                    loop.add(new double[] { cx, cy });
                    // step to (nx,ny); choose the next unused outgoing edge
                    int dx = nx - cx, dy = ny - cy;
                    cx = nx; cy = ny;
                    int[] step = pickNext(outgoing, usedEdge, cx, cy, dx, dy);
                    // Loops close when the walk returns to its first edge; a null here means the
                    // corner has no unused exit.
                    if (step == null) break; // no unused edge left at this corner
                    nx = step[0]; ny = step[1];
                }
                // Fewer than three corners cannot enclose area and are dropped.
                if (loop.size() >= 3) loops.add(loop);
            }
        }
        return loops;
    }

    private static int[] pickNext(Map<Long, List<int[]>> outgoing, Set<String> used,
                                  int x, int y, int inDx, int inDy) {
        List<int[]> opts = outgoing.get(pack(x, y));
        if (opts == null) return null;
        int[] best = null;
        double bestTurn = Double.NEGATIVE_INFINITY;
        for (int[] o : opts) {
            if (used.contains(edgeId(x, y, o[0], o[1]))) continue;
            int dx = o[0] - x, dy = o[1] - y;
            double cross = inDx * dy - inDy * dx;
            double dot = inDx * dx + inDy * dy;
            // on screen: a left turn (cross -1) beats straight on, which beats a right turn
            double rank = -cross * 2 + dot;
            if (rank > bestTurn) { bestTurn = rank; best = o; }
        }
        return best;
    }

    private static void addEdge(Map<Long, List<int[]>> outgoing, int x0, int y0, int x1, int y1) {
        outgoing.computeIfAbsent(pack(x0, y0), k -> new ArrayList<>()).add(new int[] { x1, y1 });
    }

    private static String edgeId(int x0, int y0, int x1, int y1) {
        return x0 + "," + y0 + ">" + x1 + "," + y1;
    }

    private static int unpackXi(long p) { return (int) (p >> 32); }
    private static int unpackYi(long p) { return (int) p; }

    private static Long pack(int x, int y) { return (((long) x) << 32) | (y & 0xFFFFFFFFL); }
    private static double unpackX(long p) { return (int) (p >> 32); }
    private static double unpackY(long p) { return (int) p; }

    /** Remove vertices that lie on a straight run between corners. */
    private static List<double[]> collapseCollinear(List<double[]> pts) {
        List<double[]> out = new ArrayList<>();
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            double[] prev = pts.get((i - 1 + n) % n);
            double[] cur = pts.get(i);
            double[] nxt = pts.get((i + 1) % n);
            double cross = (cur[0] - prev[0]) * (nxt[1] - cur[1])
                         - (cur[1] - prev[1]) * (nxt[0] - cur[0]);
            // The 1e-9 tolerance only matters for doubles; lattice points give an exact zero cross
            // product on straight runs.
            if (Math.abs(cross) > 1e-9) out.add(cur);
        }
        // If every vertex was collinear the input is returned as is, so the caller's size check
        // still sees the full list.
        return out.isEmpty() ? pts : out;
    }

    /**
     * Flags each node as a corner to keep sharp: a node is a corner when either
     * of its adjacent edges is longer than {@link #CORNER_LEN}.
     */
    private static boolean[] classifyCorners(List<double[]> pts) {
        int n = pts.size();
        boolean[] corner = new boolean[n];
        for (int i = 0; i < n; i++) {
            double[] prev = pts.get((i - 1 + n) % n);
            double[] cur = pts.get(i);
            double[] nxt = pts.get((i + 1) % n);
            // With CORNER_LEN 3.0 a node next to an edge of 4 or more pixels stays sharp, so long
            // straight strokes keep square ends.
            corner[i] = len(prev, cur) > CORNER_LEN || len(cur, nxt) > CORNER_LEN;
        }
        return corner;
    }

    /** Inset of each cut point from its node, as a fraction of the edge. */
    private static final double K = 0.25;

    /**
     * One Chaikin corner-cut pass. Corner nodes are emitted unchanged; every
     * other node is replaced by two points inset {@link #K} along its edges to
     * the previous and next node. Returns the corner flags of the emitted chain.
     */
    private static boolean[] chaikin(List<double[]> pts, boolean[] corner, List<double[]> out) {
        int n = pts.size();
        // Fewer than three points cannot be cut; the chain and its flags pass through unchanged.
        if (n < 3) { out.addAll(pts); return corner; }
        List<Boolean> tags = new ArrayList<>(n * 2);
        for (int i = 0; i < n; i++) {
            double[] prev = pts.get((i - 1 + n) % n);
            double[] cur = pts.get(i);
            double[] nxt = pts.get((i + 1) % n);
            if (corner[i]) {
                out.add(cur);                // keep the corner sharp
                tags.add(Boolean.TRUE);
            } else {
                out.add(new double[] {       // cut point on the edge to prev
                    cur[0] + (prev[0] - cur[0]) * K,
                    cur[1] + (prev[1] - cur[1]) * K});
                out.add(new double[] {       // cut point on the edge to next
                    cur[0] + (nxt[0] - cur[0]) * K,
                    cur[1] + (nxt[1] - cur[1]) * K});
                tags.add(Boolean.FALSE);
                // Both cut points are non-corners, so the next pass may cut them again; tags stays
                // index-aligned with out.
                tags.add(Boolean.FALSE);
            }
        }
        boolean[] next = new boolean[tags.size()];
        for (int i = 0; i < tags.size(); i++) next[i] = tags.get(i);
        return next;
    }

    private static double len(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }
}

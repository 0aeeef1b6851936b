package FensaLix.CDG.Analysis;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extracts the lyric timeline from the event log by reading the disc.
 *
 * <pre>
 *   fill, highlight, outline: the colour roles found by the analysis. Where a line never
 *                             uses the disc's fill, its fill and outline are taken from
 *                             the geometry of its own ink instead.
 *
 *   line band, glyph shapes:  read from the ink each burst of drawing leaves behind.
 *
 *   per-pixel timing:         when the ink was drawn, when it was erased, and when it
 *                             changed from fill to highlight.
 * </pre>
 *
 * There is no scroll correction: a disc that scrolls is demoted, because the event log
 * cannot follow scrolled pixels.
 */
public final class CdgLineExtractor {

    /**
     * Screen size in pixels; a pixel address is y * W + x.
     */
    private static final int    W = 300;
    private static final int    H = 216;

    private CdgLineExtractor() { }

    // Ink events further apart than this many packets start a new burst of drawing.
    private static final int    BURST_GAP_PACKETS    = 40;

    // A burst that leaves fewer fill pixels than this draws no line; a handful of pixels
    // is not a glyph.
    private static final int    MIN_LINE_FILL_PIXELS = 40;

    // An erased line hands over to its replacement when that replacement overlaps the
    // line's rows by at least REPLACES_AT and is drawn within HANDOVER_MS of the erase.
    private static final double HANDOVER_MS    = 1500;
    private static final double REPLACES_AT    = 0.25;

    // Time after a line starts before its ink is checked against the screen.
    private static final double SETTLE_MS      = 2500;
    private static final double ERASE_TAIL_MS  = 3000;

    // Blank rows tolerated inside one band of ink.
    private static final int    BAND_GAP_ROWS  = 2;

    // Connected shapes with fewer pixels than this are dropped.
    private static final int    MIN_GLYPH_PIXELS = 4;

    public static CdgLyricTimeline extract(CdgAnalysis.Result an) {
        CdgLyricTimeline t = new CdgLyricTimeline();
        t.roles = an.roles;
        t.clut = an.clut;
        t.palette = an.palette;
        int bg = an.roles.background, fill = an.roles.fill, high = an.roles.highlight;
        // Without a backdrop and a fill, ink cannot be told apart, so the timeline is returned
        // before any line is added.
        if (bg < 0 || fill < 0) {
            t.demotedBecause = "no fill/background colour roles";
            return t;
        }
        if (an.stats.scrolling) {
            t.demotedBecause = "disc scrolls (instruction 20/24)";
            return t;
        }
        if (an.events.length == 0) {
            t.demotedBecause = "no event log";
            return t;
        }

        // Split the log into bursts of drawing: backdrop-to-ink events with no gap
        // longer than BURST_GAP_PACKETS between them.
        List<int[]> bursts = new ArrayList<>();
        int start = -1, lastPacket = -1;
        for (int i = 0; i < an.events.length; i++) {
            long e = an.events[i];
            // Only backdrop-to-ink draws shape bursts; erases and recolours such as a wipe neither
            // extend nor split a burst, though they stay inside its index range.
            if (CdgAnalysis.eventOld(e) != bg || CdgAnalysis.eventNew(e) == bg) continue;
            int p = CdgAnalysis.eventPacket(e);
            if (start < 0) {
                start = i;
            } else if (p - lastPacket > BURST_GAP_PACKETS) {
                bursts.add(new int[]{ start, i });
                start = i;
            }
            lastPacket = p;
        }
        // Bursts are half-open index ranges; the last one runs to the end of the log.
        if (start >= 0) bursts.add(new int[]{ start, an.events.length });

        for (int[] b : bursts) {
            int firstPacket = Integer.MAX_VALUE, lastInkPacket = -1;
            for (int i = b[0]; i < b[1]; i++) {
                long e = an.events[i];
                if (CdgAnalysis.eventOld(e) != bg || CdgAnalysis.eventNew(e) == bg) continue;
                int p = CdgAnalysis.eventPacket(e);
                if (p < firstPacket) firstPacket = p;
                if (p > lastInkPacket) lastInkPacket = p;
            }
            if (lastInkPacket < 0) continue;

            // The colour each pixel holds when the burst's last ink lands, and the first
            // ink colour it was drawn in.
            HashMap<Integer, Integer> finalColour = new HashMap<>();
            for (int i = b[0]; i < b[1]; i++) {
                long e = an.events[i];
                // The break treats the log as ordered by packet, so a wipe after the burst's last
                // ink does not change the colour recorded here.
                if (CdgAnalysis.eventPacket(e) > lastInkPacket) break;
                finalColour.put(CdgAnalysis.eventAddr(e), CdgAnalysis.eventNew(e));
            }
            HashMap<Integer, Integer> firstColour = new HashMap<>();
            for (int i = b[0]; i < b[1]; i++) {
                long e = an.events[i];
                if (CdgAnalysis.eventPacket(e) > lastInkPacket) break;
                if (CdgAnalysis.eventOld(e) == bg && CdgAnalysis.eventNew(e) != bg)
                    firstColour.putIfAbsent(CdgAnalysis.eventAddr(e), CdgAnalysis.eventNew(e));
            }

            // Pixels that end in the fill, or were drawn straight in the highlight.
            boolean[] fillMask = new boolean[W * H];
            boolean[] bornWiped = new boolean[W * H];
            int fillPixels = 0, bornWipedPixels = 0;
            for (Map.Entry<Integer, Integer> en : finalColour.entrySet()) {
                int addr = en.getKey();
                int fin = en.getValue();
                if (fin == fill) {
                    fillMask[addr] = true;
                    fillPixels++;
                    continue;
                }
                // A pixel drawn in the fill and wiped within the burst ends in the highlight but
                // began in the fill, so it is left out of the mask.
                if (high >= 0 && fin == high && firstColour.getOrDefault(addr, -1) == high) {
                    fillMask[addr] = true;
                    bornWiped[addr] = true;
                    bornWipedPixels++;
                }
            }
            // Born-wiped pixels count toward the minimum, so a burst drawn wholly in the highlight
            // still makes lines.
            if (fillPixels + bornWipedPixels < MIN_LINE_FILL_PIXELS) continue;

            for (Rectangle band : rowBands(fillMask)) {
                CdgLyricTimeline.LyricLine line = new CdgLyricTimeline.LyricLine();
                line.tStartMs = CdgAnalysis.packetMs(firstPacket);
                line.fillIndex = fill;
                line.highIndex = high;
                line.outlineIndex = an.roles.outline;

                boolean usesDiscFill = false;
                int[] hist = new int[16];
                for (Map.Entry<Integer, Integer> en : finalColour.entrySet()) {
                    int y = en.getKey() / W;
                    if (y < band.y || y >= band.y + band.height) continue;
                    // Only the low four bits are used, one of 16 colour indices.
                    int c = en.getValue() & 0xf;
                    if (c == bg) continue;
                    hist[c]++;
                    if (c == fill) usesDiscFill = true;
                }
                // A band drawn without the disc's fill gets its roles from its own geometry.
                if (!usesDiscFill) {
                    int[] roles = fillAndOutlineByGeometry(finalColour, hist, band, bg);
                    if (roles != null) {
                        line.fillIndex = roles[0];
                        line.outlineIndex = roles[1];
                        line.highIndex = high;
                    }
                }
                // The full-width band stands in as bounds until the glyphs are known.
                line.srcBounds = band;
                line.band = band.y;
                line.glyphs.addAll(segment(fillMask, band));
                // A band whose shapes are all under MIN_GLYPH_PIXELS makes no line.
                if (line.glyphs.isEmpty()) continue;

                // The line is born wiped when most of its glyph pixels were drawn in the highlight.
                int bw = 0, tot = 0;
                for (CdgLyricTimeline.Glyph g : line.glyphs) {
                    for (int gy = 0; gy < g.bounds.height; gy++) for (int gx = 0; gx < g.bounds.width; gx++) {
                        int bit = gy * g.bounds.width + gx;
                        // Masks are row-major, one bit per pixel, least significant bit first
                        // within each byte.
                        if ((g.mask[bit >> 3] & (1 << (bit & 7))) == 0) continue;
                        int addr = (g.bounds.y + gy) * W + (g.bounds.x + gx);
                        tot++;
                        if (bornWiped[addr]) bw++;
                    }
                }
                // A strict majority: 50 of 100 glyph pixels is not born wiped, 51 is.
                line.bornWiped = tot > 0 && bw * 2 > tot;
                setBaseDeltas(line);
                // The band is replaced by the glyphs' own extent so alignment sees the real
                // margins.
                line.srcBounds = unionOf(line.glyphs);
                line.align = alignOf(line.srcBounds);
                t.lines.add(line);
            }
        }

        // The order matters: merging needs lines sorted by start, closeLines needs the merged
        // bounds, glyph lifecycles need the final glyph set, refineLineEnds replaces closeLines'
        // ends with the glyph erases, and wipeTimes reads those ends and erases.
        t.sortByTime();
        Map<Integer, List<Integer>> erasedAt = eraseMap(an, bg);
        mergePartialRedraws(t, erasedAt);
        closeLines(t, erasedAt);
        glyphLifecycles(t, an, bg);
        refineLineEnds(t, an.events.length == 0 ? 0
                : CdgAnalysis.packetMs(CdgAnalysis.eventPacket(an.events[an.events.length - 1])));
        t.art = CdgArtLayer.build(an, t, bg, high);
        wipeTimes(t, an, fill, high);
        CdgTextRecovery.assignFaces(t);
        CdgTextRecovery.groupWords(t);

        // The earliest wipe of any line that is not born wiped and has at least half its
        // glyphs wiped.
        double firstWipe = Double.NaN;
        for (CdgLyricTimeline.LyricLine l : t.lines) {
            if (l.bornWiped || l.glyphs.isEmpty()) continue;
            int wiped = 0;
            double lineFirst = Double.NaN;
            for (CdgLyricTimeline.Glyph g : l.glyphs) {
                if (Double.isNaN(g.tHighlightMs)) continue;
                wiped++;
                if (Double.isNaN(lineFirst) || g.tHighlightMs < lineFirst) lineFirst = g.tHighlightMs;
            }
            // At least half the glyphs must be wiped: 3 of 6 counts, 2 of 6 does not.
            if (wiped * 2 < l.glyphs.size() || Double.isNaN(lineFirst)) continue;
            // On a tie the earlier line in the timeline keeps the first wipe.
            if (!Double.isNaN(firstWipe) && !(lineFirst < firstWipe)) continue;
            firstWipe = lineFirst;
        }
        t.firstWipeMs = firstWipe;
        t.backgroundIndex = bg;
        t.intro = an.intro;
        if (t.intro != null && !Double.isNaN(firstWipe)) t.intro.trimTo(firstWipe);
        measureInkGap(t, an, bg);
        // Scrolling that the earlier check let through still marks the result demoted, though its
        // lines are kept.
        if (t.demotedBecause == null && an.stats.scrollPackets > 0) {
            t.demotedBecause = "disc scrolled (" + an.stats.scrollPackets
                    + " packets) but was not demoted - the event log cannot see scrolled pixels";
            System.err.println("[CDG] " + t.demotedBecause);
        }
        return t;
    }

    /**
     * Picks a band's fill and outline from where its colours sit: the colour least often
     * on the edge of the ink is the fill, the one most often on it the outline.
     *
     * @return {fill, outline}, outline -1 when there is none; null when the band has no ink
     */
    private static int[] fillAndOutlineByGeometry(Map<Integer, Integer> finalColour, int[] hist,
                                                  Rectangle band, int bg) {
        int present = 0, only = -1;
        for (int c = 0; c < 16; c++) {
            if (hist[c] > 0) { present++; only = c; }
        }
        if (present == 0) return null;
        if (present == 1) return new int[]{ only, -1 };

        int[] total = new int[16];
        int[] onEdge = new int[16];
        for (Map.Entry<Integer, Integer> en : finalColour.entrySet()) {
            int addr = en.getKey();
            int y = addr / W, x = addr % W;
            if (y < band.y || y >= band.y + band.height) continue;
            int c = en.getValue() & 0xf;
            if (c == bg) continue;
            total[c]++;
            if (isBackground(finalColour, x - 1, y, bg) || isBackground(finalColour, x + 1, y, bg)
                    || isBackground(finalColour, x, y - 1, bg) || isBackground(finalColour, x, y + 1, bg))
                onEdge[c]++;
        }
        int fillC = -1, outC = -1;
        double lowest = Double.MAX_VALUE, highest = -1;
        for (int c = 0; c < 16; c++) {
            if (total[c] == 0) continue;
            double edge = (double) onEdge[c] / total[c];
            // Strict comparisons give ties to the lower colour index.
            if (edge < lowest) { lowest = edge; fillC = c; }
            if (edge > highest) { highest = edge; outC = c; }
        }
        if (fillC < 0) return null;
        // When every colour sits on the edge in the same share, there is no outline.
        if (outC == fillC) return new int[]{ fillC, -1 };
        // An outline must sit on the edge clearly more often than the fill: a fill with 100 of
        // 1000 pixels on the edge (0.1) and an outline with 380 of 400 (0.95) differ by 0.85, over
        // 0.25.
        return new int[]{ fillC, highest - lowest > 0.25 ? outC : -1 };
    }

    private static boolean isBackground(Map<Integer, Integer> finalColour, int x, int y, int bg) {
        // Off-screen neighbours and pixels the burst never touched count as backdrop, so ink at
        // the screen edge counts as edge; neighbours outside the band are looked up too.
        if (x < 0 || y < 0 || x >= W || y >= H) return true;
        Integer c = finalColour.get(y * W + x);
        return c == null || (c & 0xf) == bg;
    }

    // Two lines are one composite - a line redrawn in part - only where the two draws are
    // within this window of one another. A small share of the earlier line may already be
    // erased before the two are treated as distinct.
    private static final double REDRAW_WINDOW_MS = 2500;
    private static final double PREFIX_ERASE_TOL = 0.20;

    // How soon after a pixel is cleared to the backdrop a new draw on it counts as a re-ink
    // of the same glyph rather than its erase.
    private static final double REINK_GRACE_MS  = Double.parseDouble(
            System.getProperty("qup.cdg.reinkGraceMs", "100"));

    private static final int    ROW_GAP        = 10;       // glyph tops within 10 rows share a baseline

    private static int addrOf(long e) { return CdgAnalysis.eventAddr(e); }

    // =========================================================================
    //  Glyph lifecycles
    // =========================================================================

    /**
     * Follow every glyph's pixels through the event log and record when its ink was
     * first drawn and when it was erased.
     *
     * <p>A pixel can belong to glyphs of several lines. An event is assigned to the glyph
     * whose line's time-slice contains it: from 50 ms before that line starts to 50 ms
     * before the next line claiming the pixel starts.</p>
     */
    private static void glyphLifecycles(CdgLyricTimeline t, CdgAnalysis.Result an, int bgIndex) {
        // Every pixel that any line's mask claims, and which lines claim it.
        HashMap<Integer, List<Object[]>> owners = new HashMap<>();
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            for (CdgLyricTimeline.Glyph g : line.glyphs) {
                for (int gy = 0; gy < g.bounds.height; gy++) for (int gx = 0; gx < g.bounds.width; gx++) {
                    int bit = gy * g.bounds.width + gx;
                    if ((g.mask[bit >> 3] & (1 << (bit & 7))) == 0) continue;
                    int y = g.bounds.y + gy, x = g.bounds.x + gx;
                    if (y < 0 || y >= H || x < 0 || x >= W) continue;
                    owners.computeIfAbsent(y * W + x, k -> new ArrayList<>()).add(new Object[]{ g, line });
                }
            }
        }
        // Sort each pixel's owners by line start so the time-slices follow one another.
        for (List<Object[]> l : owners.values()) l.sort(Comparator.comparingDouble(o -> ((CdgLyricTimeline.LyricLine) o[1]).tStartMs));

        // The last time each pixel was cleared to the backdrop.
        HashMap<Integer, Double> lastClearAt = new HashMap<>();

        for (long e : an.events) {
            List<Object[]> here = owners.get(CdgAnalysis.eventAddr(e));
            if (here == null) continue;
            double ms = CdgAnalysis.packetMs(CdgAnalysis.eventPacket(e));
            int oldI = CdgAnalysis.eventOld(e), newI = CdgAnalysis.eventNew(e);

            // The glyph whose time-slice contains this packet is the one the event belongs to.
            int idx = -1;
            // Each owner's slice opens 50 ms before its line starts and closes 50 ms before the
            // next owner's line starts; an event before the first slice belongs to no glyph and is
            // ignored.
            for (int t2 = 0; t2 < here.size(); t2++) {
                double from = ((CdgLyricTimeline.LyricLine) here.get(t2)[1]).tStartMs - 50;
                double to   = t2 + 1 < here.size()
                        ? ((CdgLyricTimeline.LyricLine) here.get(t2 + 1)[1]).tStartMs - 50
                        : Double.MAX_VALUE;
                if (ms >= from && ms < to) { idx = t2; break; }
            }
            if (idx < 0) continue;
            CdgLyricTimeline.Glyph g = (CdgLyricTimeline.Glyph) here.get(idx)[0];

            if (oldI == bgIndex && newI != bgIndex) {
                if (Double.isNaN(g.tDrawMs)) g.tDrawMs = ms;          // first ink wins
            } else if (newI == bgIndex && oldI != bgIndex) {
                // Only the first erase in the slice sets it; a redraw within the grace may reopen
                // it.
                if (Double.isNaN(g.tEraseMs)) g.tEraseMs = ms;
                lastClearAt.put(addrOf(e), ms);
                // Clearing the pixel also ends every earlier glyph that claims it.
                for (int t2 = 0; t2 < idx; t2++) {
                    CdgLyricTimeline.Glyph g0 = (CdgLyricTimeline.Glyph) here.get(t2)[0];
                    // An earlier erase already recorded is kept; only a later one, or none, is
                    // pulled back to this clear.
                    if (Double.isNaN(g0.tEraseMs) || g0.tEraseMs > ms) g0.tEraseMs = ms;
                }
            }

            // ---- Re-inking a cleared pixel ----
            // A draw within REINK_GRACE_MS of the pixel being cleared re-opens the glyph's
            // erase instead of leaving it closed.
            if (oldI == bgIndex && newI != bgIndex) {
                Double cleared = lastClearAt.get(addrOf(e));
                // Only an erase at or after this clear is reopened (the 1e-6 absorbs rounding), so
                // a quick redraw counts as the same glyph; e.g. cleared at 1000 ms and redrawn at
                // 1080 ms with a 100 ms grace, the glyph is lit again.
                if (cleared != null && ms - cleared <= REINK_GRACE_MS
                        && !Double.isNaN(g.tEraseMs) && g.tEraseMs >= cleared - 1e-6) {
                    g.tEraseMs = Double.NaN;                          // the pixel is lit again
                }
            }

            // ---- New ink on a pixel ends the glyph before it ----
            // Ink of a later line over a pixel does not always pass through the backdrop,
            // so any non-backdrop colour arriving in a later slice closes the previous glyph.
            if (idx > 0 && newI != bgIndex) {
                // Only the immediately preceding owner is closed, and an earlier erase it already
                // has is kept.
                CdgLyricTimeline.Glyph prev = (CdgLyricTimeline.Glyph) here.get(idx - 1)[0];
                if (Double.isNaN(prev.tEraseMs) || prev.tEraseMs > ms) prev.tEraseMs = ms;
            }
        }
    }

    // =========================================================================
    //  Merging partial redraws
    // =========================================================================

    /**
     * Joins lines that are one line drawn in parts: two lines starting within
     * REDRAW_WINDOW_MS of each other, sharing most of their rows, where one continues the
     * other or is a prefix of it, and little of the earlier line was erased in between.
     */
    private static void mergePartialRedraws(CdgLyricTimeline t, Map<Integer, List<Integer>> erasedAt) {
        boolean merged = true;
        while (merged) {
            merged = false;
            outer:
            for (int i = 0; i < t.lines.size(); i++) {
                CdgLyricTimeline.LyricLine a = t.lines.get(i);
                for (int j = i + 1; j < t.lines.size(); j++) {
                    CdgLyricTimeline.LyricLine b = t.lines.get(j);
                    // Lines are sorted by start, so once b starts more than REDRAW_WINDOW_MS after
                    // a, no later line can merge with a.
                    if (b.tStartMs - a.tStartMs > REDRAW_WINDOW_MS) break;
                    if (verticalOverlap(a.srcBounds, b.srcBounds) <= 0.5) continue;
                    if (!isContinuation(a, b)
                            && !isPrefixOf(a, b) && !isPrefixOf(b, a)) continue;
                    // More than 20% of the earlier line erased between the two starts means the
                    // later line replaces it rather than extending it.
                    if (erasedFraction(a, erasedAt, a.tStartMs, b.tStartMs) > PREFIX_ERASE_TOL) continue;
                    a.tStartMs = Math.min(a.tStartMs, b.tStartMs);
                    // Glyphs of a that b covers by at least half are dropped, so a redrawn glyph
                    // takes b's version.
                    a.glyphs.removeIf(g -> overlapsAny(g, b.glyphs));
                    a.glyphs.addAll(b.glyphs);
                    a.glyphs.sort((g1, g2) -> Integer.compare(g1.bounds.x, g2.bounds.x));
                    a.srcBounds = unionOf(a.glyphs);
                    a.align = alignOf(a.srcBounds);
                    t.lines.remove(j);
                    merged = true;
                    // A removal shifts the indices, so the scan restarts from the first line until
                    // a whole pass merges nothing.
                    break outer;
                }
            }
        }
        t.sortByTime();
    }

    /**
     * Whether a later line carries on from the right edge of an earlier one rather than
     * sitting on top of it.
     */
    private static boolean isContinuation(CdgLyricTimeline.LyricLine a, CdgLyricTimeline.LyricLine b) {
        Rectangle ra = a.srcBounds, rb = b.srcBounds;
        int aRight = ra.x + ra.width;

        // It must start no more than a few columns left of the earlier line's right edge...
        if (rb.x < aRight - 6) return false;

        // ...and no more than a short gap to the right of it.
        if (rb.x > aRight + 12) return false;

        int lo = Math.max(ra.x, rb.x);
        int hi = Math.min(aRight, rb.x + rb.width);
        int overlap = Math.max(0, hi - lo);
        // The first check caps the overlap at 6 columns, so this rejects only 5 or 6 columns of
        // overlap when the narrower box is under 20 or 24 columns wide.
        return overlap <= Math.max(4, Math.min(ra.width, rb.width) / 4);
    }

    /**
     * Whether a glyph's box covers at least half of the smaller box of any of the other glyphs.
     */
    private static boolean overlapsAny(CdgLyricTimeline.Glyph g, java.util.List<CdgLyricTimeline.Glyph> others) {
        for (CdgLyricTimeline.Glyph h : others) {
            Rectangle r = g.bounds.intersection(h.bounds);
            if (r.isEmpty()) continue;
            int area = r.width * r.height;
            // True when the intersection covers at least half the smaller box.
            if (area * 2 >= Math.min(g.bounds.width * g.bounds.height,
                                     h.bounds.width * h.bounds.height)) return true;
        }
        return false;
    }

    /**
     * Whether the shorter line's glyphs are the same as the longer line's leading glyphs,
     * in order.
     */
    private static boolean isPrefixOf(CdgLyricTimeline.LyricLine shorter,
                                      CdgLyricTimeline.LyricLine longer) {
        int n = shorter.glyphs.size();
        // The shorter line must have strictly fewer glyphs; an empty line is no prefix.
        if (n == 0 || n >= longer.glyphs.size()) return false;
        for (int k = 0; k < n; k++) {
            CdgLyricTimeline.Glyph g1 = shorter.glyphs.get(k), g2 = longer.glyphs.get(k);
            // Positions may differ by one pixel, but size and mask must match exactly; this relies
            // on glyphs being ordered left to right.
            if (Math.abs(g1.bounds.x - g2.bounds.x) > 1) return false;
            if (Math.abs(g1.bounds.y - g2.bounds.y) > 1) return false;
            if (g1.bounds.width != g2.bounds.width || g1.bounds.height != g2.bounds.height)
                return false;
            if (!java.util.Arrays.equals(g1.mask, g2.mask)) return false;
        }
        return true;
    }

    /**
     * A map from address to the packets at which that pixel was cleared to the backdrop.
     */
    private static Map<Integer, List<Integer>> eraseMap(CdgAnalysis.Result an, int bgIndex) {
        HashMap<Integer, List<Integer>> erasedAt = new HashMap<>();
        for (long e : an.events) {
            if (CdgAnalysis.eventNew(e) == bgIndex && CdgAnalysis.eventOld(e) != bgIndex)
                erasedAt.computeIfAbsent(CdgAnalysis.eventAddr(e), k -> new ArrayList<>())
                        .add(CdgAnalysis.eventPacket(e));
        }
        return erasedAt;
    }

    /**
     * The fraction of the pixels in a line's glyph boxes that are erased strictly between
     * the two times.
     */
    private static double erasedFraction(CdgLyricTimeline.LyricLine line,
                                         Map<Integer, List<Integer>> erasedAt,
                                         double fromMs, double toMs) {
        int total = 0, erased = 0;
        for (CdgLyricTimeline.Glyph g : line.glyphs)
            for (int y = g.bounds.y; y < g.bounds.y + g.bounds.height; y++)
                for (int x = g.bounds.x; x < g.bounds.x + g.bounds.width; x++) {
                    total++;
                    List<Integer> ts = erasedAt.get(y * W + x);
                    if (ts == null) continue;
                    for (int p : ts) {
                        double ms = CdgAnalysis.packetMs(p);
                        if (ms > fromMs && ms < toMs) { erased++; break; }
                    }
                }
        // Box pixels, not mask pixels, each counted once however often erased: 120 of 500 gives
        // 0.24, over PREFIX_ERASE_TOL.
        return total == 0 ? 0 : (double) erased / total;
    }

    // =========================================================================
    //  End timing - from the disc's erase of its own ink
    // =========================================================================

    /**
     * Sets each line's end from the median first erase of its pixels and the start of the
     * next line drawn over its rows.
     *
     * <p>A line never erased ends at its replacement, or 5 s after it starts when there is
     * none. An erased line hands over to a replacement drawn within HANDOVER_MS after the
     * erase; otherwise it ends at the earlier of the erase and the replacement.</p>
     */
    private static void closeLines(CdgLyricTimeline t, Map<Integer, java.util.List<Integer>> erasedAt) {
        for (int i = 0; i < t.lines.size(); i++) {
            CdgLyricTimeline.LyricLine line = t.lines.get(i);

            // The first erase after the line starts, per pixel of its glyph boxes.
            List<Integer> erase = new ArrayList<>();
            for (CdgLyricTimeline.Glyph g : line.glyphs)
                for (int y = g.bounds.y; y < g.bounds.y + g.bounds.height; y++)
                    for (int x = g.bounds.x; x < g.bounds.x + g.bounds.width; x++) {
                        List<Integer> ts = erasedAt.get(y * W + x);
                        if (ts == null) continue;
                        for (int p : ts)
                            if (CdgAnalysis.packetMs(p) > line.tStartMs) { erase.add(p); break; }
                    }
            double eraseMs = Double.NaN;
            if (!erase.isEmpty()) {
                Collections.sort(erase);
                // The upper median for even counts: erases at packets 10, 20, 30, 40 give packet
                // 30.
                eraseMs = CdgAnalysis.packetMs(erase.get(erase.size() / 2));
            }

            // The next later line that overlaps this one's rows.
            double replacementMs = Double.NaN;
            for (int j = i + 1; j < t.lines.size(); j++) {
                CdgLyricTimeline.LyricLine b = t.lines.get(j);
                // Lines starting at the same moment are never each other's replacement.
                if (b.tStartMs <= line.tStartMs) continue;
                if (verticalOverlap(line.srcBounds, b.srcBounds) > REPLACES_AT) {
                    replacementMs = b.tStartMs; break;
                }
            }
            if (Double.isNaN(eraseMs)) {
                line.tEndMs = Double.isNaN(replacementMs) ? line.tStartMs + 5000 : replacementMs;
            } else if (!Double.isNaN(replacementMs) && replacementMs >= eraseMs
                    && replacementMs - eraseMs <= HANDOVER_MS) {
                line.tEndMs = replacementMs;
            } else {
                line.tEndMs = Math.min(eraseMs,
                        Double.isNaN(replacementMs) ? eraseMs : replacementMs);
            }
            // An end at or before the start becomes 1 ms after it, so every line has a positive
            // length.
            if (line.tEndMs <= line.tStartMs) line.tEndMs = line.tStartMs + 1;
        }
    }

    /**
     * Shared rows of two boxes as a fraction of the shorter box's height.
     */
    private static double verticalOverlap(Rectangle a, Rectangle b) {
        int lo = Math.max(a.y, b.y);
        int hi = Math.min(a.y + a.height, b.y + b.height);
        if (hi <= lo) return 0;
        return (double) (hi - lo) / Math.min(a.height, b.height);
    }

    // =========================================================================
    //  Wipe timing
    // =========================================================================

    /**
     * Sets each glyph's highlight time from the fill-to-highlight events on its pixels:
     * the 15th percentile of the first such event per pixel while the glyph is shown.
     * Glyphs of a born-wiped line are highlighted when they are drawn.
     */
    private static void wipeTimes(CdgLyricTimeline t, CdgAnalysis.Result an, int fill, int high) {
        // Without a highlight colour no glyph gets a highlight time.
        if (high < 0) return;
        HashMap<Integer, List<Integer>> wipedAt = new HashMap<>();
        for (long e : an.events) {
            if (CdgAnalysis.eventOld(e) == fill && CdgAnalysis.eventNew(e) == high)
                wipedAt.computeIfAbsent(CdgAnalysis.eventAddr(e), k -> new ArrayList<>())
                        .add(CdgAnalysis.eventPacket(e));
        }
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            // A born-wiped glyph is highlighted at its first ink, or at the line start when no ink
            // was seen.
            if (line.bornWiped) {
                for (CdgLyricTimeline.Glyph g : line.glyphs)
                    g.tHighlightMs = Double.isNaN(g.tDrawMs) ? line.tStartMs : g.tDrawMs;
                continue;
            }
            for (CdgLyricTimeline.Glyph g : line.glyphs) {
                // The window opens 50 ms before the glyph's first ink, never before the line
                // starts, and closes at the earlier of the line end and the glyph's erase, both
                // ends inclusive.
                double from = Math.max(line.tStartMs, Double.isNaN(g.tDrawMs) ? line.tStartMs : g.tDrawMs - 50);
                double to = Double.isNaN(g.tEraseMs) ? line.tEndMs : Math.min(line.tEndMs, g.tEraseMs);
                List<Integer> times = new ArrayList<>();
                for (int y = g.bounds.y; y < g.bounds.y + g.bounds.height; y++)
                    for (int x = g.bounds.x; x < g.bounds.x + g.bounds.width; x++) {
                        List<Integer> ts = wipedAt.get(y * W + x);
                        if (ts == null) continue;
                        for (int p : ts) {
                            double ms = CdgAnalysis.packetMs(p);
                            if (ms >= from && ms <= to) { times.add(p); break; }
                        }
                    }
                if (times.isEmpty()) continue;
                Collections.sort(times);
                // The 15th percentile of first wipes: 40 pixels take index 6 in sorted order; with
                // fewer than 7, the earliest is used.
                g.tHighlightMs = CdgAnalysis.packetMs(times.get(times.size() * 15 / 100));
            }
        }
    }

    // =========================================================================
    //  Coverage checks
    // =========================================================================

    /**
     * Replays the log in 250 ms steps and measures how well the lines cover the ink on
     * screen: the longest and total time with ink but no line inside the lyric span, the
     * ink time outside that span, and the time lines stay shown after most of their ink
     * has gone.
     */
    private static void measureInkGap(CdgLyricTimeline t, CdgAnalysis.Result an, int bg) {
        if (t.lines.isEmpty()) return;
        double last = 0, firstLine = Double.MAX_VALUE;
        for (CdgLyricTimeline.LyricLine l : t.lines) {
            last = Math.max(last, l.tEndMs);
            firstLine = Math.min(firstLine, l.tStartMs);
        }
        byte[] plane = new byte[W * H];
        Arrays.fill(plane, (byte) bg);
        int ink = 0, ei = 0;
        double worst = 0, gapStart = -1, outside = 0, total = 0;
        for (double ms = 0; ms <= last; ms += 250) {
            // One packet is 3 1/3 ms, 300 packets a second; the cast truncates to a whole packet.
            int untilPacket = (int) (ms / 3.3333333333333335);      // ms per packet
            while (ei < an.events.length && CdgAnalysis.eventPacket(an.events[ei]) <= untilPacket) {
                long e = an.events[ei++];
                int addr = CdgAnalysis.eventAddr(e);
                int y = addr / W, x = addr % W;
                boolean was = (plane[addr] & 0xf) != bg;
                plane[addr] = (byte) CdgAnalysis.eventNew(e);
                boolean now = (plane[addr] & 0xf) != bg;
                // Only ink inside the safe area is counted.
                if (y >= 12 && y < 204 && x >= 6 && x < 294 && was != now) ink += now ? 1 : -1;
            }
            // Fewer than 60 ink pixels on screen counts as no ink.
            boolean hasInk = ink >= 60;
            boolean hasLine = false;
            int claimed = 0, stale = 0;
            for (CdgLyricTimeline.LyricLine l : t.lines) {
                if (ms < l.tStartMs || ms >= l.tEndMs) continue;
                hasLine = true;
                // A line younger than SETTLE_MS counts as shown but is not checked for ink that
                // has gone.
                if (ms < l.tStartMs + SETTLE_MS) continue;
                for (CdgLyricTimeline.Glyph gl : l.glyphs) {
                    for (int gy = 0; gy < gl.bounds.height; gy++) for (int gx = 0; gx < gl.bounds.width; gx++) {
                        int bit = gy * gl.bounds.width + gx;
                        if ((gl.mask[bit >> 3] & (1 << (bit & 7))) == 0) continue;
                        int yy = gl.bounds.y + gy, xx = gl.bounds.x + gx;
                        if (yy < 0 || yy >= H || xx < 0 || xx >= W) continue;
                        claimed++;
                        if ((plane[yy * W + xx] & 0xf) == bg) stale++;
                    }
                }
            }
            // More than half of the shown lines' ink is already gone from the screen.
            if (claimed > 400 && 100.0 * stale / claimed > 50) t.overShowMs += 250;

            boolean inSpan = ms >= firstLine && ms <= last;
            if (hasInk && !hasLine) {
                if (inSpan) {
                    if (gapStart < 0) gapStart = ms;
                } else {
                    // Ink with no line before the first line or after the last end adds a whole
                    // step here.
                    outside += 250;
                }
            } else {
                if (gapStart >= 0) {
                    worst = Math.max(worst, ms - gapStart);
                    total += ms - gapStart;
                }
                gapStart = -1;
            }
        }
        if (gapStart >= 0) {
            // A gap still open when the replay ends runs to the last line end.
            worst = Math.max(worst, last - gapStart);
            total += last - gapStart;
        }
        t.inkGapMs = worst;
        t.inkGapTotalMs = total;
        // At least 1 ms, so the span can be divided by.
        t.lyricSpanMs = Math.max(1, last - firstLine);
        t.leadInOutInkMs = outside;
    }

    /**
     * Ends each line at the last erase of its glyphs; a line with no erased glyph is
     * kept at least to the end of the song.
     */
    private static void refineLineEnds(CdgLyricTimeline t, double songEndMs) {
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            double lastErase = -1;
            int erased = 0;
            for (CdgLyricTimeline.Glyph g : line.glyphs) {
                if (Double.isNaN(g.tEraseMs)) continue;
                erased++;
                lastErase = Math.max(lastErase, g.tEraseMs);
            }
            if (erased == 0) {
                // A line with no erased glyph keeps its closeLines end but lasts at least to the
                // last event in the log.
                line.tEndMs = Math.max(line.tEndMs, songEndMs);
                continue;
            }
            // The last glyph erase replaces the end from closeLines even when earlier; an erase
            // before the start gives a zero-length line.
            line.tEndMs = Math.max(line.tStartMs, lastErase);
        }
    }

    // =========================================================================
    //  Geometry, bands & glyphs
    // =========================================================================

    /**
     * Groups glyphs whose tops lie within ROW_GAP rows of each other and gives each its
     * distance from the group's most common bottom edge.
     */
    private static void setBaseDeltas(CdgLyricTimeline.LyricLine line) {
        List<CdgLyricTimeline.Glyph> byTop = new ArrayList<>(line.glyphs);
        byTop.sort(Comparator.comparingInt(g -> g.bounds.y));
        int from = 0;
        while (from < byTop.size()) {
            int to = from + 1;
            while (to < byTop.size() && byTop.get(to).bounds.y - byTop.get(to - 1).bounds.y < ROW_GAP) to++;
            Map<Integer, Integer> bottoms = new HashMap<>();
            for (int i = from; i < to; i++) {
                CdgLyricTimeline.Glyph g = byTop.get(i);
                bottoms.merge(g.bounds.y + g.bounds.height, 1, Integer::sum);
            }
            // The most common bottom; ties go to the lower one.
            int baseline = 0, best = -1;
            for (Map.Entry<Integer, Integer> e : bottoms.entrySet()) {
                int count = e.getValue(), bottom = e.getKey();
                // best starts at -1, so the first bottom is always taken.
                if (count > best || (count == best && bottom > baseline)) {
                    best = count;
                    baseline = bottom;
                }
            }
            for (int i = from; i < to; i++) {
                CdgLyricTimeline.Glyph g = byTop.get(i);
                // Positive below the baseline: a bottom at row 30 over a baseline at 27 gives 3.
                g.baseDelta = g.bounds.y + g.bounds.height - baseline;
            }
            from = to;
        }
    }

    /**
     * Splits the mask into full-width bands of rows with ink, allowing gaps of up to
     * BAND_GAP_ROWS blank rows inside a band.
     */
    private static List<Rectangle> rowBands(boolean[] mask) {
        int[] rowCount = new int[H];
        for (int y = 0; y < H; y++) {
            int n = 0, base = y * W;
            for (int x = 0; x < W; x++) if (mask[base + x]) n++;
            rowCount[y] = n;
        }
        List<Rectangle> out = new ArrayList<>();
        int y0 = -1, gap = 0;
        for (int y = 0; y < H; y++) {
            if (rowCount[y] > 0) {
                if (y0 < 0) y0 = y;
                gap = 0;
            } else if (y0 >= 0 && ++gap > BAND_GAP_ROWS) {
                // The height leaves out the trailing blank rows: ink on rows 10 to 20 closes at
                // row 23 with a height of 11.
                out.add(new Rectangle(0, y0, W, y - gap - y0 + 1));
                y0 = -1;
                gap = 0;
            }
        }
        // A band reaching the bottom keeps up to BAND_GAP_ROWS trailing blank rows.
        if (y0 >= 0) out.add(new Rectangle(0, y0, W, H - y0));
        return out;
    }

    /**
     * Cuts a band into glyphs: 8-connected shapes, merged where their columns overlap by
     * half of the narrower one, ordered left to right.
     */
    private static List<CdgLyricTimeline.Glyph> segment(boolean[] mask, Rectangle band) {
        int y1 = Math.min(H, band.y + band.height);
        int[] label = new int[W * H];
        int next = 0;
        List<Rectangle> boxes = new ArrayList<>();
        // Each pixel is labelled when pushed, so it is pushed once and a screen-sized stack cannot
        // overflow.
        int[] stack = new int[W * H];
        for (int y = band.y; y < y1; y++) {
            for (int x = 0; x < W; x++) {
                int a = y * W + x;
                if (!mask[a] || label[a] != 0) continue;
                next++;
                int sp = 0;
                stack[sp++] = a;
                label[a] = next;
                int minX = x, maxX = x, minY = y, maxY = y;
                while (sp > 0) {
                    int c = stack[--sp];
                    int cx = c % W, cy = c / W;
                    if (cx < minX) minX = cx;
                    if (cx > maxX) maxX = cx;
                    if (cy < minY) minY = cy;
                    if (cy > maxY) maxY = cy;
                    for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int nx = cx + dx, ny = cy + dy;
                        // The flood stays inside the band's rows.
                        if (nx < 0 || nx >= W || ny < band.y || ny >= y1) continue;
                        int na = ny * W + nx;
                        if (mask[na] && label[na] == 0) {
                            label[na] = next;
                            stack[sp++] = na;
                        }
                    }
                }
                boxes.add(new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1));
            }
        }

        // Join shapes stacked in the same columns, such as dots and accents.
        boolean merged = true;
        restart:
        while (merged) {
            merged = false;
            for (int i = 0; i < boxes.size(); i++) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    Rectangle a = boxes.get(i), b = boxes.get(j);
                    int lo = Math.max(a.x, b.x);
                    int hi = Math.min(a.x + a.width, b.x + b.width);
                    if (hi <= lo) continue;
                    double share = (double) (hi - lo) / Math.min(a.width, b.width);
                    // A 3-column dot sharing 2 columns with a 10-column stem overlaps by two
                    // thirds of the narrower box and is merged.
                    if (share < 0.5) continue;
                    boxes.set(i, a.union(b));
                    boxes.remove(j);
                    merged = true;
                    continue restart;
                }
            }
        }
        boxes.sort((a, b) -> Integer.compare(a.x, b.x));

        List<CdgLyricTimeline.Glyph> out = new ArrayList<>();
        for (Rectangle r : boxes) {
            int n = 0;
            byte[] bits = new byte[(r.width * r.height + 7) / 8];
            for (int y = 0; y < r.height; y++) for (int x = 0; x < r.width; x++) {
                // The merged box takes every mask pixel inside it, including any from shapes it
                // did not join.
                if (!mask[(r.y + y) * W + (r.x + x)]) continue;
                int bit = y * r.width + x;
                bits[bit >> 3] |= (byte) (1 << (bit & 7));
                n++;
            }
            // Counted after merging, so a dot joined to a letter survives while a lone speck is
            // dropped.
            if (n < MIN_GLYPH_PIXELS) continue;
            CdgLyricTimeline.Glyph g = new CdgLyricTimeline.Glyph(r, bits);
            // The glyph's top measured from the band's top row.
            g.baselineOffset = r.y - band.y;
            out.add(g);
        }
        return out;
    }

    /**
     * Returns null for an empty list; both callers pass lines that have glyphs.
     */
    private static Rectangle unionOf(List<CdgLyricTimeline.Glyph> glyphs) {
        Rectangle r = null;
        for (CdgLyricTimeline.Glyph g : glyphs) r = r == null ? new Rectangle(g.bounds) : r.union(g.bounds);
        return r;
    }

    /**
     * Alignment from the margins left and right of the line inside the safe area.
     */
    private static CdgLyricTimeline.Align alignOf(Rectangle b) {
        int leftGap = b.x - 6;
        int rightGap = 294 - (b.x + b.width);
        // A line at x 20, 150 wide, has margins 14 and 124 and is left-aligned; margins of 50 and
        // 60 are centred.
        if (leftGap < rightGap * 0.5) return CdgLyricTimeline.Align.LEFT;
        if (rightGap < leftGap * 0.5) return CdgLyricTimeline.Align.RIGHT;
        return CdgLyricTimeline.Align.CENTRE;
    }
}

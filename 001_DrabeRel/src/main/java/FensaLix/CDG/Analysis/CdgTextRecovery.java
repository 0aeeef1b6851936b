package FensaLix.CDG.Analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text structure recovered from the glyph bitmaps: which lines share a typeface, and
 * where the words break.
 */
public final class CdgTextRecovery {

    private CdgTextRecovery() {}

    /**
     * Give each line its face: the most common glyph height on the baseline, and the median
     * horizontal stroke width. Lines within one pixel of a face's height and stroke share it.
     */
    public static void assignFaces(CdgLyricTimeline t) {
        List<int[]> faces = new ArrayList<>(); // {height, stroke}
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            Map<Integer, Integer> heights = new HashMap<>();
            List<Integer> strokes = new ArrayList<>();
            for (CdgLyricTimeline.Glyph g : line.glyphs) {
                // Only glyphs on the baseline vote for the height, so raised or lowered marks
                // don't shift it.
                if (g.baseDelta == 0) heights.merge(g.bounds.height, 1, Integer::sum);
                int s = stroke(g);
                if (s > 0) strokes.add(s);
            }
            int height = 0, best = -1;
            for (Map.Entry<Integer, Integer> e : heights.entrySet()) {
                // Ties go to the taller height. A line with no baseline glyph gets height 0.
                if (e.getValue() > best || (e.getValue() == best && e.getKey() > height)) {
                    best = e.getValue();
                    height = e.getKey();
                }
            }
            strokes.sort(null);
            // Upper median: strokes 2, 3, 4, 5 give 4. No measurable stroke gives 0.
            int stroke = strokes.isEmpty() ? 0 : strokes.get(strokes.size() / 2);
            line.faceHeight = height;
            line.faceStroke = stroke;
            line.faceId = -1;
            // A line is compared with the values its face was created with, not an average. The
            // first face within one pixel on both wins.
            for (int i = 0; i < faces.size() && line.faceId < 0; i++) {
                int[] f = faces.get(i);
                if (Math.abs(f[0] - height) <= 1 && Math.abs(f[1] - stroke) <= 1) line.faceId = i;
            }
            if (line.faceId < 0) {
                line.faceId = faces.size();
                faces.add(new int[] {height, stroke});
            }
        }
        t.faceCount = faces.size();
    }

    /** Mean length of the horizontal runs of set pixels in the glyph's mask, rounded. */
    private static int stroke(CdgLyricTimeline.Glyph g) {
        int runs = 0, total = 0;
        for (int y = 0; y < g.bounds.height; y++) {
            int run = 0;
            // x runs one past the width so that a run touching the right edge is still closed and
            // counted.
            for (int x = 0; x <= g.bounds.width; x++) {
                int bit = y * g.bounds.width + x;
                // Masks are row-major, one bit per pixel, least significant bit first.
                boolean on = x < g.bounds.width && (g.mask[bit >> 3] & (1 << (bit & 7))) != 0;
                if (on) run++;
                else if (run > 0) { runs++; total += run; run = 0; }
            }
        }
        // Rounds half up: runs of 2 and 3 give 3. A blank mask gives 0.
        return runs == 0 ? 0 : Math.round(total / (float) runs);
    }

    /**
     * Split each line's glyphs (in x order) into words where the horizontal gap to the next
     * glyph is at least a quarter of the face height (3 px at least). A word starts when its
     * first glyph is highlighted; its text is the recognised characters.
     */
    public static void groupWords(CdgLyricTimeline t) {
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            line.words.clear();
            int n = line.glyphs.size();
            // A face height of 16 gives a 4 px gap. Every height below 16 gives the 3 px floor.
            int gap = Math.max(3, line.faceHeight / 4);
            int from = 0;
            // i == n always closes the last word. An empty line gets no words and empty text.
            for (int i = 1; i <= n; i++) {
                if (i < n) {
                    java.awt.Rectangle a = line.glyphs.get(i - 1).bounds, b = line.glyphs.get(i).bounds;
                    // Overlapping glyphs give a negative gap and stay in the same word.
                    if (b.x - (a.x + a.width) < gap) continue;
                }
                CdgLyricTimeline.Word w = new CdgLyricTimeline.Word(from, i);
                StringBuilder sb = new StringBuilder();
                for (int k = from; k < i; k++) {
                    CdgLyricTimeline.Glyph g = line.glyphs.get(k);
                    sb.append(g.ch);
                    // The word starts at its earliest highlight, and NaN highlights are skipped.
                    // The negated test also accepts any highlight while tStartMs is NaN.
                    if (!Double.isNaN(g.tHighlightMs) && !(g.tHighlightMs >= w.tStartMs)) w.tStartMs = g.tHighlightMs;
                }
                w.text = sb.toString();
                line.words.add(w);
                from = i;
            }
            StringBuilder text = new StringBuilder();
            for (CdgLyricTimeline.Word w : line.words) {
                if (text.length() > 0) text.append(' ');
                text.append(w.text);
            }
            line.text = text.toString();
        }
    }
}

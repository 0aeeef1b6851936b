/*
 * Holds lyric lines built from glyph bitmaps and word spans with their timings, plus song-wide
 * colour, art and coverage data. Glyph and word times start as NaN until filled in, while line
 * start and end times start at 0. The line list is mutable, and largestGapMs calls sortByTime, so
 * reading the gap also reorders the lines by start time. Glyph key strings feed uniqueGlyphCount,
 * which counts the distinct keys across all lines.
 */
package FensaLix.CDG.Analysis;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Per-glyph lyric timeline: lines of glyphs and words with their timings,
 * plus song-wide colour, art and coverage data.
 */
public final class CdgLyricTimeline {

    public enum Tier { RERENDER, TRACE, LEGACY }

    public enum Align { LEFT, CENTRE, RIGHT }

    // ---- Glyph ----

    public static final class Glyph {
        /** Recognised character; "" when unrecognised. */
        public String ch = "";
        public final Rectangle bounds;
        public double tHighlightMs = Double.NaN;
        public double tDrawMs = Double.NaN;
        public double tEraseMs = Double.NaN;
        public final byte[] mask;
        public int baselineOffset;
        public int baseDelta;

        public Glyph(Rectangle bounds, byte[] mask) { this.bounds = bounds; this.mask = mask; }

        /**
         * An empty ch is the only marker of an unrecognised glyph.
         */
        public boolean isRecognised() { return !ch.isEmpty(); }

        /** Identity key: size, baseline delta and mask bits. */
        public String key() {
            // The key includes baseDelta, so an identical bitmap at a different baseline counts as
            // a separate glyph; bitmapKey omits it.
            StringBuilder sb = new StringBuilder(
                    bounds.width + "x" + bounds.height + "@" + baseDelta + ":");
            // Masking with 0xFF turns a negative byte such as -1 into "ff" instead of the
            // sign-extended "ffffffff".
            for (byte b : mask) sb.append(Integer.toHexString(((int) b) & 0xFF));
            return sb.toString();
        }

        /** Identity key from size and mask bits only. */
        public String bitmapKey() {
            StringBuilder sb = new StringBuilder(
                    bounds.width + "x" + bounds.height + ":");
            for (byte b : mask) sb.append(Integer.toHexString(((int) b) & 0xFF));
            return sb.toString();
        }
    }

    // ---- Word ----

    public static final class Word {
        public final int from, to;
        public String text = "";
        public double tStartMs = Double.NaN;
        public Word(int from, int to) { this.from = from; this.to = to; }
    }

    // ---- Line ----

    public static final class LyricLine {
        public double tStartMs, tEndMs;
        public Rectangle srcBounds;
        public Align align = Align.CENTRE;
        public boolean bornWiped;
        public final List<Glyph> glyphs = new ArrayList<>();
        public Tier tier = Tier.TRACE;
        public int band;
        public String text = "";
        public final List<Word> words = new ArrayList<>();
        public int faceId;
        public int faceHeight, faceStroke;
        public int fillIndex = -1, highIndex = -1, outlineIndex = -1;
        /**
         * Negative when tEndMs precedes tStartMs; 0 while both are still unset.
         */
        public double durationMs() { return tEndMs - tStartMs; }
    }

    // ---- Timeline ----

    public final List<LyricLine> lines = new ArrayList<>();
    public Tier tier = Tier.LEGACY;
    public CdgAnalysis.Roles roles;
    public int[] clut;
    public int backgroundIndex;
    public CdgIntro intro;
    public double firstWipeMs = Double.NaN;
    public CdgArtLayer art;
    public CdgPalette palette;
    public int coveragePercent;
    public int faceCount;
    public String demotedBecause;
    public double inkGapMs, inkGapTotalMs;
    public double lyricSpanMs;
    public double leadInOutInkMs;
    public double overShowMs;

    public void sortByTime() {
        // Collections.sort is stable, so lines with equal start times keep their insertion order.
        Collections.sort(lines, (a, b) -> Double.compare(a.tStartMs, b.tStartMs));
    }

    public int glyphCount() {
        int n = 0;
        for (LyricLine l : lines) n += l.glyphs.size();
        return n;
    }

    public int uniqueGlyphCount() {
        HashSet<String> seen = new HashSet<>();
        // A glyph repeated across lines adds the same key again, so it counts once.
        for (LyricLine l : lines) for (Glyph g : l.glyphs) seen.add(g.key());
        return seen.size();
    }

    /** Longest stretch with no active line; sorts the lines by start time first. */
    public double largestGapMs() {
        // Fewer than two lines return 0 without sorting the list.
        if (lines.size() < 2) return 0;
        sortByTime();
        // covered holds the latest end seen so far, so a nested line cannot create a false gap;
        // for lines [0,1000], [200,500] and [1500,2000], covered stays 1000 and the gap is 500.
        double worst = 0, covered = lines.get(0).tEndMs;
        for (int i = 1; i < lines.size(); i++) {
            LyricLine l = lines.get(i);
            if (l.tStartMs > covered) worst = Math.max(worst, l.tStartMs - covered);
            covered = Math.max(covered, l.tEndMs);
        }
        return worst;
    }

}

package FensaLix.CDG.Analysis;

import FensaLix.CDG.Analysis.CdgLyricTimeline.LyricLine;
import FensaLix.CDG.Analysis.CdgLyricTimeline.Word;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Export a karaoke timing map as standard formats, using only the stock JRE:
 *
 * <ul>
 *   <li><b>Enhanced LRC</b>: one line per lyric line at its first sung word,
 *       with <code>&lt;mm:ss.cc&gt;word</code> angle-tag cues for each word.</li>
 *   <li><b>ASS/SSA Karaoke</b>: a fixed-position line whose words carry
 *       <code>{\kXX}</code> centisecond durations. The sung and unsung colours
 *       come from the disc's CLUT where known; line positions are the disc's
 *       scaled to the script's PlayRes.</li>
 * </ul>
 *
 * <p><b>What is timed:</b> {@code Word.tStartMs}. The duration of a word is
 * derived - to the next measured word start on the same line, or to the line's
 * end for the last one. A word whose start was never measured is given the
 * line's start. See {@link CdgLyricTimeline}.
 */
public final class CdgLyricExport
{
    private CdgLyricExport() {}

    /** Enhanced LRC text: <code>[mm:ss.cc]&lt;mm:ss.cc&gt;word &lt;mm:ss.cc&gt;word</code>. */
    public static String toLrc(CdgLyricTimeline t, String title, String artist)
    {
        StringBuilder sb = new StringBuilder();
        if (title  != null) sb.append("[ti:").append(title).append("]\n");
        if (artist != null) sb.append("[ar:").append(artist).append("]\n");
        sb.append("[re:recovered from CD+G packet timing by QUP]\n");

        // Ordered by first sung word, not by the order of t.lines, so the
        // timestamps in the file run forward.
        List<LyricLine> ordered = new ArrayList<LyricLine>(t.lines);
        // Lines that were never measured sort as NaN; Double.compare puts NaN after every number,
        // and those lines are skipped later anyway.
        ordered.sort((a, b) -> Double.compare(firstSung(a), firstSung(b)));
        for (LyricLine l : ordered)
        {
            if (l.words.isEmpty()) continue;
            double lineStart = firstSung(l);
            if (Double.isNaN(lineStart)) continue;

            sb.append('[').append(stamp(lineStart, '.')).append(']');
            for (Word w : l.words)
            {
                // An unmeasured word has no time of its own, so it is given the
                // line's stamp rather than one that disagrees with the line.
                double ts = Double.isNaN(w.tStartMs) ? lineStart : w.tStartMs;
                sb.append('<').append(stamp(ts, '.')).append('>').append(wordText(l, w)).append(' ');
            }
            // Removes the space after the last word; this is safe because a line that gets this
            // far has at least one word.
            sb.setLength(sb.length() - 1);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * ASS/SSA Karaoke. Each line is a single Dialogue positioned at its source
     * bounds' centre; words carry {@code \k} cue durations.
     * <p>
     * PlayRes is chosen by the caller ({@link #write} uses {@code 1152x768});
     * the disc's {@code 300x216} geometry is scaled to it.
     */
    public static String toAss(CdgLyricTimeline t, int playResX, int playResY)
    {
        double sx = playResX / 300.0, sy = playResY / 216.0;
        StringBuilder sb = new StringBuilder();
        sb.append("[Script Info]\nScriptType: v4.00+\n")
          .append("PlayResX: ").append(playResX).append('\n')
          .append("PlayResY: ").append(playResY).append("\nWrapStyle: 2\n\n");
        sb.append("[V4+ Styles]\n")
          .append("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, ")
          .append("BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, ")
          .append("BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n")
          // Alignment 5 = middle-centre, so \pos places each line's centre.
          // Fontsize is 16 disc pixels scaled to PlayRes, at least 12; primary
          // (sung) = highlight colour, secondary (not yet sung) = fill colour.
          .append("Style: Karaoke,Sans,").append(Math.max(12, (int) (16 * sy))).append(',')
          .append(assColour(t, true)).append(',').append(assColour(t, false)).append(',')
          .append("&H00000000,&H00000000,-1,0,0,0,100,100,0,0,1,4,0,5,20,20,20,1\n\n");
        sb.append("[Events]\n")
          .append("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, ")
          .append("Effect, Text\n");
        for (LyricLine l : t.lines)
        {
            if (l.words.isEmpty()) continue;
            // The centre comes from the line's source bounds in disc pixels and is scaled to
            // PlayRes; for example, a centre of x=150 at 1152 wide gives 576.
            int cx = (int) ((l.srcBounds.x + l.srcBounds.width / 2.0) * sx);
            int cy = (int) ((l.srcBounds.y + l.srcBounds.height / 2.0) * sy);
            sb.append("Dialogue: 0,").append(assStamp(l.tStartMs)).append(',')
              .append(assStamp(l.tEndMs)).append(",Karaoke,,0,0,0,,")
              .append("{\\pos(").append(cx).append(',').append(cy).append(")}");
            // A leading cue covers the wait from the line's start to its first sung word.
            double first = firstSung(l);
            if (first > l.tStartMs) sb.append("{\\k").append(Math.round((first - l.tStartMs) / 10.0)).append('}');
            for (int i = 0; i < l.words.size(); i++)
            {
                Word w = l.words.get(i);
                // Duration runs from this word's start to the next measured start
                // on the line, or the line's end for the last word. A word that was
                // never measured gets no duration, as its span is already counted.
                double to = l.tEndMs;
                for (int j = i + 1; j < l.words.size(); j++)
                    if (!Double.isNaN(l.words.get(j).tStartMs)) { to = l.words.get(j).tStartMs; break; }
                double from = Double.isNaN(w.tStartMs) ? to : w.tStartMs;
                // Rounded to centiseconds and floored at 0, so a later word measured earlier than
                // this one gets \k0 and not a negative cue; for example, 1234 ms gives \k123.
                int cs = (int) Math.max(0, Math.round((to - from) / 10.0));
                sb.append("{\\k").append(cs).append('}').append(wordText(l, w));
                if (i + 1 < l.words.size()) sb.append(' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Convenience: write both formats next to each other. {@code base} excludes extension. */
    public static File[] write(CdgLyricTimeline t, File dir, String base, String title, String artist) throws IOException
    {
        File lrc = new File(dir, base + ".lrc");
        File ass = new File(dir, base + ".ass");
        Files.write(lrc.toPath(), toLrc(t, title, artist).getBytes(StandardCharsets.UTF_8));
        Files.write(ass.toPath(), toAss(t, 1152, 768).getBytes(StandardCharsets.UTF_8));
        return new File[] { lrc, ass };
    }

    // ---------- helpers ----------

    private static String wordText(LyricLine l, Word w)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = w.from; i < w.to; i++)
        {
            String c = l.glyphs.get(i).ch;
            sb.append(c.isEmpty() ? "?" : c);   // unrecognised glyph -> a visible stand-in
        }
        return sb.toString();
    }

    private static double firstSung(LyricLine l)
    {
        for (Word w : l.words) if (!Double.isNaN(w.tStartMs)) return w.tStartMs;
        return Double.NaN;
    }

    /** ASS  h:mm:ss.cc. */
    private static String assStamp(double ms)
    {
        if (Double.isNaN(ms) || Double.isInfinite(ms)) ms = 0;
        long cs = Math.max(0, Math.round(ms / 10.0));
        // 360000 centiseconds make an hour and 6000 make a minute; for example, 3725.5 s is 372550
        // cs, which prints as 1:02:05.50.
        long h = cs / 360000; cs %= 360000;
        long m = cs / 6000;   cs %= 6000;
        return String.format("%d:%02d:%02d.%02d", h, m, cs / 100, cs % 100);
    }

    /** mm:ss{sep}cc - sep '.' for LRC. */
    private static String stamp(double ms, char sep)
    {
        if (Double.isNaN(ms) || Double.isInfinite(ms)) ms = 0;
        long cs = Math.max(0, Math.round(ms / 10.0));
        // Minutes are not wrapped into hours, so a time of 61 minutes prints as 61:00.00.
        long m = cs / 6000; cs %= 6000;
        return String.format("%02d:%02d%c%02d", m, cs / 100, sep, cs % 100);
    }

    /** &amp;HAABBGGRR style colour for ASS. {@code sung} -> highlight, otherwise fill. */
    private static String assColour(CdgLyricTimeline t, boolean sung)
    {
        int idx = (t.roles == null) ? -1 : (sung ? t.roles.highlight : t.roles.fill);
        // An index outside 0 to 15, a missing CLUT or a negative entry falls back to yellow for
        // sung text and white for unsung.
        int rgb = (t.clut != null && idx >= 0 && idx < 16 && t.clut[idx] >= 0) ? t.clut[idx]
                : (sung ? 0xFFFF00 : 0xFFFFFF);
        int b = rgb & 0xFF, g = (rgb >> 8) & 0xFF, r = (rgb >> 16) & 0xFF;
        // For example, RGB 0xFF8000 prints as &H000080FF, with alpha 00 meaning opaque.
        return String.format("&H00%02X%02X%02X", b, g, r);   // ASS colours are BGR with an alpha byte
    }
}

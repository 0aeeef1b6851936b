package FensaLix.CDG.Analysis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Labelled glyph tables: every {@code *.txt} file in the template folder holds lines of
 * {@code <glyph key><TAB><character>} ({@link CdgLyricTimeline.Glyph#key()}); '#' starts a
 * comment. A glyph is recognised by its full key, or else by its bitmap alone.
 */
public final class CdgTemplateLibrary {

    /**
     * Maps an exact glyph key to its character. A later table overrides an earlier one for the
     * same key.
     */
    private final Map<String, String> byKey = new HashMap<>();
    /**
     * Bitmap-only fallback. The first table to name a bitmap keeps it.
     */
    private final Map<String, String> byBitmap = new HashMap<>();
    private final List<String> sources = new ArrayList<>();

    private CdgTemplateLibrary() {}

    /**
     * Sorted by name, so the load order, and with it which entry wins, is the same on every run.
     * Null when the folder is missing or cannot be listed.
     */
    private static File[] tables(File dir) {
        File[] fs = dir == null ? null : dir.listFiles((d, n) -> n.toLowerCase().endsWith(".txt"));
        if (fs != null) Arrays.sort(fs);
        return fs;
    }

    /** Short hash of the table names and contents; "(none)" without tables. */
    public static String signature(File dir) {
        File[] fs = tables(dir);
        if (fs == null || fs.length == 0) return "(none)";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (File f : fs) {
                md.update(f.getName().getBytes(StandardCharsets.UTF_8));
                md.update(Files.readAllBytes(f.toPath()));
            }
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder(fs.length + ":");
            // The table count, a colon, then the first four digest bytes as eight hex digits, e.g.
            // "3:" and eight digits.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            return "(unreadable)";
        }
    }

    /** @return the library, or null when the folder holds no labels */
    public static CdgTemplateLibrary load(File dir) {
        File[] fs = tables(dir);
        // An empty folder passes here but returns null below, as no keys were loaded.
        if (fs == null) return null;
        CdgTemplateLibrary lib = new CdgTemplateLibrary();
        for (File f : fs) {
            try {
                int before = lib.byKey.size();
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.charAt(0) == '#') continue;
                    int tab = line.indexOf('\t');
                    // Skips lines with no tab, an empty key or nothing after the tab. The
                    // character is everything after the first tab.
                    if (tab <= 0 || tab == line.length() - 1) continue;
                    String key = line.substring(0, tab), ch = line.substring(tab + 1);
                    lib.byKey.put(key, ch);
                    // key() is "WxH@delta:mask", bitmapKey() is "WxH:mask".
                    int at = key.indexOf('@'), colon = key.indexOf(':');
                    if (at > 0 && colon > at) lib.byBitmap.putIfAbsent(key.substring(0, at) + key.substring(colon), ch);
                }
                // A table is listed only when it added new keys. One that only repeats known keys
                // is left out.
                if (lib.byKey.size() > before) lib.sources.add(f.getName());
            } catch (Exception e) {
                System.err.println("[CDG] template table " + f.getName() + " unreadable: " + e);
            }
        }
        return lib.byKey.isEmpty() ? null : lib;
    }

    public int size() {
        return byKey.size();
    }

    public String sources() {
        return String.join(", ", sources);
    }

    /** Label every glyph found in the tables, refresh the word text and the coverage. */
    public void recognise(CdgLyricTimeline t) {
        int total = 0, known = 0;
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            for (CdgLyricTimeline.Glyph g : line.glyphs) {
                String ch = byKey.get(g.key());
                if (ch == null) ch = byBitmap.get(g.bitmapKey());
                // A glyph with no match keeps the character it already had.
                if (ch != null) g.ch = ch;
                total++;
                if (g.isRecognised()) known++;
            }
        }
        // Integer percent, rounded down: 2 of 3 glyphs gives 66, and no glyphs gives 0.
        t.coveragePercent = total == 0 ? 0 : known * 100 / total;
        // Word text is rebuilt because it is made from the glyph characters just set.
        CdgTextRecovery.groupWords(t);
    }
}

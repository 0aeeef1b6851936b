package com.cyvatix.plugin;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Canonical form for comparing singer names.
 */
public final class SingerNames {
    private SingerNames() {}

    /** NFKC-normalize, turn space separators and BOM into spaces, collapse
     *  whitespace runs, trim, lowercase. Null gives "". */
    public static String normalize(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFKC);
        // String.trim only strips characters up to U+0020, so no-break spaces and the BOM must
        // become plain spaces first.
        n = n.replaceAll("[\\p{Zs}\\x{FEFF}]", " ");   // space separators + BOM → space
        n = n.trim().replaceAll("\\s+", " ");
        return n.toLowerCase(Locale.ROOT);
    }

    /** True if two singer names refer to the same singer. */
    public static boolean sameSinger(String a, String b) {
        String na = normalize(a);
        // Null or blank names never match, not even each other.
        return !na.isEmpty() && na.equals(normalize(b));
    }
}

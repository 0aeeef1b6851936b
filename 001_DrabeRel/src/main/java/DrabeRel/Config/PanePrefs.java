package DrabeRel.Config;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The data/config/gui/&lt;Name&gt;.properties file of a settings page, and the lenient parsing
 * the pages share: a missing or unreadable value keeps the page's default.
 */
final class PanePrefs {

    private PanePrefs() {}

    /**
     * The name goes into the file name unchanged.
     */
    static File file(String name) { return Main.appFile("data/config/gui/" + name + ".properties"); }

    /** The saved settings, empty when the file is missing or unreadable. */
    static Properties load(String name) {
        Properties p = new Properties();
        File f = file(name);
        // A missing file is normal on first run. The empty result lets every getProperty default
        // apply.
        if (!f.exists()) return p;
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException ex) {
            // After a read error the keys read before it stay in the result.
            System.err.println("[" + name + "] could not read " + f + ": " + ex);
        }
        return p;
    }

    static void save(String name, Properties p) {
        File f = file(name);
        // The folder does not exist on first run.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, name);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Blank, non-numeric or overflowing text gives the default. */
    static int parseInt(String s, int def) {
        if (s == null) return def;
        // A sign is accepted, so "-5" comes back as -5. Callers that need a range must check it.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    /** Only "true" or "false", in any case, count; anything else gives the default. */
    static boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim();
        return "true".equalsIgnoreCase(s) ? true : "false".equalsIgnoreCase(s) ? false : def;
    }

    /** "H:MM" as minutes since midnight; anything else gives the default. */
    static int parseTime(String s, int def) {
        if (s == null) return def;
        String[] hm = s.trim().split(":");
        // "7:05" gives 425. "7" and "7:05:00" give the default.
        if (hm.length != 2) return def;
        int h = parseInt(hm[0], -1), m = parseInt(hm[1], -1);
        // The -1 fallback lands outside 0..23 and 0..59, so unreadable parts also give the
        // default. "7:5" is accepted as 425.
        return h < 0 || h > 23 || m < 0 || m > 59 ? def : h * 60 + m;
    }

    static String formatTime(int minutes) {
        // A negative value shows as blank. 425 shows as "7:05".
        return minutes < 0 ? "" : String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    /** A label and its field on one row of a "[right][grow]" page. */
    static void row(JComponent page, String label, JComponent field) {
        JLabel l = new JLabel(label);
        l.setForeground(ConfigTheme.FG);
        page.add(l);
        // "wrap" ends the row after the field.
        page.add(field, "wrap");
    }

    /** A bold accent heading across both columns. */
    static void section(JComponent page, String title) {
        JLabel l = new JLabel(title);
        l.setForeground(ConfigTheme.FG_ACCENT);
        l.setFont(l.getFont().deriveFont(java.awt.Font.BOLD, 13f));
        // Spans the label and field columns of a two-column page.
        page.add(l, "span 2, alignx left, gaptop 8, wrap");
    }
}

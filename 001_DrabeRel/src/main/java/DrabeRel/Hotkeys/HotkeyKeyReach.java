package DrabeRel.Hotkeys;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Maps what a keypress would do on every Tab-reachable component of every showing window, once per
 * test key: whether the hotkey goes live, is claimed by a component, reads as typing, or is in a
 * dialog. It also notes whether a shadow warning would be shown when binding the key.
 *
 * Reuses {@link AppScopedHotkeys#claimant} and {@link AppScopedHotkeys#isTypingContext}, so
 * the map is the dispatcher's own decision for each (component, key) pair, just asked everywhere.
 *
 * @see AppScopedHotkeys#claimant
 * @see AppScopedHotkeys#isTypingContext
 */
public final class HotkeyKeyReach {

    private HotkeyKeyReach() {}

    /** The app's own surfaces given a column each in the summary: a label and the class name
     *  suffix that identifies the surface's components. */
    private static final String[][] SURFACES = {
        {"library table", "Filelist.FilelistPane$5"},
        {"library tree", "MediaLibrary.MediaLibraryTree"},
        {"rotation/playlist table", "Playlist.PlaylistPane$3"},
        {"plain JTable", "javax.swing.JTable"},
        {"text field", "javax.swing.JTextField"},
    };

    /**
     * Writes the reach map for every showing window. One row per key (counts, one column per
     * surface, and who claimed it), then one row per component (label, what each key does).
     * @param out the TSV file to write
     * @param keys the test keys to ask about
     * @throws Exception if the file cannot be written or the EDT walk is interrupted
     */
    public static void run(File out, List<KeyStroke> keys) throws Exception {
        List<Component> comps = new ArrayList<>();
        List<String> where = new ArrayList<>();           // window title, class and label for each component
        StringBuilder header = new StringBuilder();
        Map<KeyStroke, String[]> res = new LinkedHashMap<>();      // per key: per-component reach

        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                // Unfocusable or hidden windows are skipped because the dispatcher could never
                // receive a key there.
                if (!w.isShowing() || !w.getFocusableWindowState()) continue;
                String title = w instanceof Frame f ? f.getTitle()
                        : w instanceof Dialog d ? d.getTitle() : "";
                header.append("window ").append(w.getClass().getSimpleName())
                      .append(" \"").append(title).append("\"\n");
                FocusTraversalPolicy policy = w.getFocusTraversalPolicy();
                // A window without a traversal policy is still listed in the header, but it adds
                // no components.
                if (policy == null) continue;
                Map<Component, Boolean> seen = new IdentityHashMap<>();
                Component c = policy.getFirstComponent(w);
                int guard = 0;
                // The walk stops on the first repeat, because traversal policies cycle back to the
                // start. The 5000 guard bounds it if a policy keeps handing out new components.
                while (c != null && !seen.containsKey(c) && guard++ < 5000) {
                    seen.put(c, Boolean.TRUE);
                    comps.add(c);
                    where.add(title + "\t" + c.getClass().getName() + "\t" + label(c));
                    c = policy.getComponentAfter(w, c);
                }
            }
            // Every verdict is computed inside the same EDT task as the walk, so the component
            // state cannot change between walking and asking.
            for (KeyStroke ks : keys) {
                String[] r = new String[comps.size()];
                // r[i] lines up with comps and where by index. The per-component section later
                // depends on that alignment.
                for (int i = 0; i < comps.size(); i++) r[i] = reach(comps.get(i), ks);
                res.put(ks, r);
            }
        });

        File parent = out.getAbsoluteFile().getParentFile();
        // mkdirs creates the parent folder first, so a new output path works. Its result is not
        // checked, and the writer below throws if the folder is still missing.
        if (parent != null) parent.mkdirs();
        try (PrintWriter pw = new PrintWriter(out, StandardCharsets.UTF_8)) {
            pw.print(header);
            pw.println("focusable components walked: " + comps.size());
            pw.println();

            // Per-key summary table.
            StringBuilder h = new StringBuilder("key\tlive\tclaimed\ttyping\tshadow warning at bind time");
            for (String[] s : SURFACES) h.append('\t').append(s[0]);
            h.append("\tclaimed by");
            pw.println(h);
            for (Map.Entry<KeyStroke, String[]> e : res.entrySet()) {
                String[] r = e.getValue();
                int live = 0, claimed = 0, typing = 0;
                // A TreeMap keeps the "claimed by" cell in a stable alphabetical order, for
                // example {JTable=2, JTextField=1}.
                Map<String, Integer> by = new TreeMap<>();
                for (String x : r) {
                    if (x.equals("LIVE")) live++;
                    else if (x.equals("typing")) typing++;
                    else if (x.startsWith("claimed:")) {
                        claimed++;
                        by.merge(x.substring("claimed:".length()), 1, Integer::sum);
                    }
                }
                StringBuilder row = new StringBuilder(HotkeyText.render(e.getKey()) + "\t" + live + "\t" + claimed
                        + "\t" + typing + "\t" + (ComponentShadows.warning(e.getKey()) == null ? "no" : "yes"));
                for (String[] s : SURFACES) row.append('\t').append(surface(r, comps, s[1]));
                row.append('\t').append(by);
                pw.println(row);
            }
            pw.println();

            // Per-component map: where, what it is, what each key does.
            StringBuilder h2 = new StringBuilder("window\tclass\tlabel");
            for (KeyStroke ks : keys) h2.append('\t').append(HotkeyText.render(ks));
            pw.println(h2);
            for (int i = 0; i < comps.size(); i++) {
                StringBuilder row = new StringBuilder(where.get(i));
                for (KeyStroke ks : keys) row.append('\t').append(res.get(ks)[i]);
                pw.println(row);
            }
        }
        System.out.println("[hotkeyKeyReach] wrote " + out + " (" + comps.size() + " components, "
                + keys.size() + " keys)");
    }

    /**
     * One verdict for one component and key, straight out of {@link AppScopedHotkeys}.
     * @param c a focused component
     * @param ks the key being asked about
     * @return LIVE, dialog, claimed:&lt;consumer&gt;, or typing
     */
    static String reach(Component c, KeyStroke ks) {
        // The order matters: dialog wins over a claim, and a claim wins over typing. A key claimed
        // inside a text field therefore reads as "claimed".
        if (AppScopedHotkeys.inDialogContext(c)) return "dialog";
        String claimant = AppScopedHotkeys.claimant(c, ks);
        // Only the simple name after the last dot is kept. For example, "javax.swing.JTable"
        // becomes "claimed:JTable".
        if (claimant != null) return "claimed:" + claimant.substring(claimant.lastIndexOf('.') + 1);
        if (AppScopedHotkeys.isTypingContext(c, ks)) return "typing";
        return "LIVE";
    }

    /** Folds one surface's component answers into a single cell per key: the distinct verdicts of
     *  its components joined by "/", or "absent" when no component of the surface was walked. */
    private static String surface(String[] r, List<Component> comps, String suffix) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < comps.size(); i++) {
            // Matching uses the class name suffix, so anonymous classes such as "FilelistPane$5"
            // are found by their exact ordinal. A subclass of JTable does not match
            // "javax.swing.JTable".
            if (comps.get(i).getClass().getName().endsWith(suffix) && !seen.contains(r[i]))
                seen.add(r[i]);
        }
        return seen.isEmpty() ? "absent" : String.join("/", seen);
    }

    /** A short human label for the map's rows. @param c a component
     *  @return its visible text, column names, tool tip or name, else empty  */
    private static String label(Component c) {
        String s = null;
        if (c instanceof AbstractButton b) s = b.getText() != null && !b.getText().isEmpty()
                ? b.getText() : b.getToolTipText();
        else if (c instanceof JTable t && t.getColumnCount() > 0) {
            StringBuilder sb = new StringBuilder("cols:");
            // At most the first three column names go into the label, to keep rows short.
            for (int i = 0; i < Math.min(3, t.getColumnCount()); i++) sb.append(' ').append(t.getColumnName(i));
            s = sb.toString();
        } else if (c instanceof JComponent jc) s = jc.getToolTipText();
        if (s == null && c.getName() != null) s = c.getName();
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }
}

/*
 * Builds a Swing settings panel for the bribe system and keeps a set of public static fields in
 * step with it, so the current settings can be read without a reference to the panel. The
 * constructor lays out the widgets first and then loads a properties file into them.
 * savePreferences copies the widgets back into the statics and writes the file. Money amounts and
 * multipliers are whole cents in the statics and the file, and X.YY text in the fields; parseCents
 * and centsToDisplay convert between the two. A small simulator prices a move for a fixed sample
 * singer from three of the fields, and recalculates when they are edited or a row is clicked.
 */
package DrabeRel.Config;

import DrabeRel.Main;
import DrabeRel.Utils.TableColumnPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class BribeConfigPane extends JPanel {

    /**
     * COST_PER_SKIP, ROUND_MULTIPLIER and MIN_BRIBE_COST hold hundredths as produced by
     * parseCents, so 150 means 1.50. HIGHEST_BRIBE_SLOT, MIN_SINGERS_TO_BRIBE and
     * MIN_TIME_TO_BUMP_HIGHEST are plain whole numbers from safeParseInt.
     */
    public static int COST_PER_SKIP = 0;
    public static int ROUND_MULTIPLIER = 0;
    public static int HIGHEST_BRIBE_SLOT = 0;
    public static int MIN_BRIBE_COST = 0;
    public static int MIN_SINGERS_TO_BRIBE = 0;
    public static int MIN_TIME_TO_BUMP_HIGHEST = 0;
    /**
     * Mirrors the master checkbox, and is written by both loadPreferences and savePreferences.
     */
    public static boolean ENABLE_BRIBE_SYSTEM = false;
    /**
     * Set to true by loadPreferences when the file was missing, unreadable or held no keys, in
     * which case the current field values were written out. Nothing in this class sets it back to
     * false.
     */
    public static boolean wasEmpty = false;

    /* Which songs a bribe is allowed to jump. Each mult is in cents
       (200 = 2.00x the cost it would otherwise have). */
    public static boolean ALLOW_BRIBE_PAST_KJ_PIN = false;
    /**
     * These defaults match the fallbacks given to getProperty and multiplierOrDefault in
     * loadPreferences, and the initial checkbox and field states below. A fresh start, a missing
     * key and a blank field therefore all give the same value.
     */
    public static int     BRIBE_MULT_KJ_PIN = 200;
    public static boolean ALLOW_BRIBE_PAST_SNIPE = true;
    public static int     BRIBE_MULT_SNIPE = 200;
    public static boolean ALLOW_BRIBE_PAST_WAIT_TIME = true;
    public static int     BRIBE_MULT_WAIT_TIME = 200;
    public static boolean ALLOW_BRIBE_PAST_POS_LOCK = true;
    public static int     BRIBE_MULT_POS_LOCK = 150;
    /* A brand-new singer may slot ahead of a paid jump (the paid jump's
       other constraints still hold). Default on. */
    public static boolean NEW_SINGERS_BEAT_BRIBES = true;

    /**
     * The text fields start empty. On a first run with no file they stay empty, so savePreferences
     * stores 0 for each, because parseCents and safeParseInt both return 0 for "".
     */
    private final JCheckBox  cb_enableBribeSystem     = new JCheckBox("Enable Bribe System");
    private final JTextField tf_costPerSkip           = new JTextField(7);
    private final JTextField tf_roundMultiplier       = new JTextField(7);
    private final JTextField tf_highestBribeSlot      = new JTextField(7);
    private final JTextField tf_minTimeToBumpHighest  = new JTextField(7);
    private final JTextField tf_minSingersToBribe     = new JTextField(7);
    private final JTextField tf_minBribeCost          = new JTextField(7);

    private final JCheckBox  cb_allowKjPin       = new JCheckBox("Allow bribes past KJ-placed songs");
    /**
     * Each multiplier field starts with text equal to its static default, so saving before any
     * load still yields 200, 200, 200 and 150.
     */
    private final JTextField tf_multKjPin        = new JTextField("2.00", 5);
    private final JCheckBox  cb_allowSnipe       = new JCheckBox("Allow counter-bribes (sniping)", true);
    private final JTextField tf_multSnipe        = new JTextField("2.00", 5);
    private final JCheckBox  cb_allowWaitTime    = new JCheckBox("Allow bribes past long-waiting singers", true);
    private final JTextField tf_multWaitTime     = new JTextField("2.00", 5);
    private final JCheckBox  cb_allowPosLock     = new JCheckBox("Allow bribes into the locked top of the queue", true);
    private final JTextField tf_multPosLock      = new JTextField("1.50", 5);
    private final JCheckBox  cb_newSingersBeatBribes = new JCheckBox("New singers can be placed ahead of bribed songs", true);

    // Simulator fake data: { name, round }
    private static final String[] SIM_NAMES  = { "John", "Mary", "Mike", "John", "Mary", "Mike", "John", "Mary", "Mike" };
    /**
     * Rounds rise by one every three rows, so rows 0 to 5 belong to an earlier round than Mike's
     * round 3 and are priced at the round-jump rate in updateSimCalc.
     */
    private static final int[]    SIM_ROUNDS = {  1,      1,      1,      2,      2,      2,      3,      3,      3       };
    /**
     * The renderer, the click handler and updateSimCalc all use this index to pick out the singer
     * who is moving, so it must stay the last index of both SIM arrays.
     */
    private static final int      M = 8;  // Mike is always last (index 8)

    private JTable  simTable;
    private JLabel  simBreakdownLabel;
    private JLabel  simTotalLabel;
    /**
     * -1 means no target has been picked yet. Only the mouse handler changes it, and only to a row
     * index below M.
     */
    private int     simTargetRow = -1;

    private static final Color BG        = Color.WHITE;
    private static final Color FG        = Color.BLACK;
    private static final Color FG_MIKE   = new Color(0,   95, 179);
    private static final Color BG_MIKE   = new Color(232, 240, 255);
    private static final Color BG_SEL    = new Color(6,   99, 192);
    private static final Color FG_SEL    = Color.WHITE;
    private static final Color FG_HDR    = new Color(0,   58, 122);

    /**
     * buildUI must run first: loadPreferences calls setText on fields that already have document
     * listeners, and those listeners reach updateSimCalc. That method returns early here because
     * simTargetRow is still -1.
     */
    public BribeConfigPane() {
        buildUI();
        loadPreferences();
    }

    private void buildUI() {
        // A single growing column with three rows: the master toggle, the rules and simulator side
        // by side, and the protections panel.
        setLayout(new MigLayout("insets 8, fillx", "[grow]", "[]8[]8[]"));
        setBackground(BG);

        // Row 1: master toggle
        styleCheckBox(cb_enableBribeSystem);
        // The toggle enables or disables every rule field, protection checkbox and multiplier
        // field together.
        cb_enableBribeSystem.addActionListener(e -> onEnableToggle());
        add(cb_enableBribeSystem, "wrap");

        // Row 2: rules (left) | simulator (right)
        JPanel row2 = new JPanel(new MigLayout("insets 0, fill", "[220!][grow]", "[grow]"));
        row2.setBackground(BG);

        row2.add(buildRulesPanel(), "growy, width 220!");
        row2.add(buildSimPanel(),   "grow");
        add(row2, "growx, wrap");

        // Row 3: bribe protections (which songs a bribe may jump)
        add(buildProtectionsPanel(), "growx");
    }

    private JPanel buildProtectionsPanel() {
        // The multiplier column is fixed at 70 pixels. "hidemode 3" makes a hidden component take
        // no space in the grid.
        JPanel p = new JPanel(new MigLayout("insets 8 10 8 10, hidemode 3", "[grow][70!]", ""));
        p.setBackground(BG);
        p.setBorder(titledBorder("What a bribe may jump"));

        addProtectionRow(p, cb_allowKjPin, tf_multKjPin,
                "Songs you dragged into position can be jumped for a price.");
        addProtectionRow(p, cb_allowSnipe, tf_multSnipe,
                "A singer can pay to jump ahead of someone else's paid jump.");
        addProtectionRow(p, cb_allowWaitTime, tf_multWaitTime,
                "Singers past the max wait time can still be jumped, at a premium.");
        addProtectionRow(p, cb_allowPosLock, tf_multPosLock,
                "The next few songs can be jumped instead of frozen.");

        // This checkbox has no multiplier, so it is added directly and its description is indented
        // to line up with the protection rows above.
        styleCheckBox(cb_newSingersBeatBribes);
        cb_newSingersBeatBribes.setFont(cb_newSingersBeatBribes.getFont().deriveFont(Font.PLAIN, 12f));
        p.add(cb_newSingersBeatBribes, "spanx 2, growx, wrap");
        p.add(descLabel("When new-singer preference is on, a first-timer's song may slot in front "
                + "of a paid jump (the paid jump keeps everything else it bought)."),
                "spanx 2, growx, wmax 620, gapleft 24, wrap");

        p.add(descLabel("Always enforced, whatever these say: a bribe can never pass a song that "
                + "has already played or is playing now, and 'Min time to skip highest' still guards "
                + "the next-up slot near the end of a song. 'Highest bribe position' caps how far "
                + "up any bribe may land (0 = no cap)."),
                "spanx 2, growx, wmax 620, gaptop 6");
        return p;
    }

    /**
     * Each protection takes two grid rows: the checkbox beside a "cost ×" box holding its
     * multiplier field, then an indented grey description that spans both columns.
     */
    private void addProtectionRow(JPanel p, JCheckBox cb, JTextField mult, String explanation) {
        styleCheckBox(cb);
        cb.setFont(cb.getFont().deriveFont(Font.PLAIN, 12f));
        styleField(mult);
        JLabel multLbl = new JLabel("cost \u00d7");
        multLbl.setForeground(FG);
        JPanel multBox = new JPanel(new MigLayout("insets 0, gap 4", "[][70!]", ""));
        multBox.setBackground(BG);
        multBox.add(multLbl);
        multBox.add(mult, "growx");
        p.add(cb, "growx");
        p.add(multBox, "wrap");
        p.add(descLabel(explanation), "spanx 2, growx, wmax 620, gapleft 24, wrap");

        // The multiplier field is editable only while both its own checkbox and the master toggle
        // are selected. onEnableToggle applies the same rule when the master toggle changes.
        cb.addActionListener(e -> mult.setEnabled(cb.isSelected() && cb_enableBribeSystem.isSelected()));
    }

    private JLabel descLabel(String text) {
        // Wrapping the text in html lets the JLabel break lines within the "wmax 620" limit that
        // its callers set.
        JLabel l = new JLabel("<html>" + text + "</html>");
        l.setForeground(Color.GRAY);
        l.setFont(new Font("Dialog", Font.PLAIN, 10));
        l.setVerticalAlignment(SwingConstants.TOP);
        return l;
    }

    private JPanel buildRulesPanel() {
        // "wrap 2" starts a new row after every label and field pair added by addRow. The field
        // column is fixed at 80 pixels.
        JPanel p = new JPanel(new MigLayout("insets 8 10 8 10, wrap 2",
                "[right, grow][80!]", "[]5[]5[]5[]5[]5[]"));
        p.setBackground(BG);
        p.setBorder(titledBorder("Bribe Cost Rules"));

        addRow(p, "Cost per skip (current round)",      tf_costPerSkip,           true);
        addRow(p, "Multiplier for round jump",          tf_roundMultiplier,        true);
        addRow(p, "Highest bribe position",             tf_highestBribeSlot,       true);
        addRow(p, "Min time to skip highest",           tf_minTimeToBumpHighest,   true);
        addRow(p, "Min singers in playlist",            tf_minSingersToBribe,      true);
        addRow(p, "Min bribe cost",                     tf_minBribeCost,           true);

        // Wire live updates
        DocumentListener dl = new DocumentListener() {
            public void insertUpdate(DocumentEvent e)  { updateSimCalc(); }
            public void removeUpdate(DocumentEvent e)  { updateSimCalc(); }
            public void changedUpdate(DocumentEvent e) { updateSimCalc(); }
        };
        tf_costPerSkip.getDocument().addDocumentListener(dl);
        tf_roundMultiplier.getDocument().addDocumentListener(dl);
        tf_minBribeCost.getDocument().addDocumentListener(dl);

        return p;
    }

    /**
     * The label is both greyed and disabled when enabled is false. Every call in this class passes
     * true, and the master toggle controls the enabled state afterwards.
     */
    private void addRow(JPanel p, String text, JTextField f, boolean enabled) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(enabled ? FG : FG.darker());
        lbl.setEnabled(enabled);
        f.setEnabled(enabled);
        styleField(f);
        p.add(lbl, "right");
        p.add(f, "growx");
    }

    private JPanel buildSimPanel() {
        JPanel p = new JPanel(new MigLayout("insets 8, fill", "[180!][grow]", "[grow]"));
        p.setBackground(BG);
        p.setBorder(titledBorder("Bribe Simulator  \u2014  Mike (pos 9) wants to move up, click a target row"));

        // Left: playlist table
        DefaultTableModel model = new DefaultTableModel(new String[]{"#", "Name", "Round"}, 0) {
            public boolean isCellEditable(int r, int c) { return false; }
        };
        // The "#" column shows 1-based positions, so Mike at index 8 appears as position 9, as the
        // panel title says.
        for (int i = 0; i < SIM_NAMES.length; i++)
            model.addRow(new Object[]{ i + 1, SIM_NAMES[i], SIM_ROUNDS[i] });

        simTable = new JTable(model);
        simTable.setBackground(BG);
        simTable.setForeground(FG);
        simTable.setGridColor(Color.LIGHT_GRAY);
        simTable.setShowHorizontalLines(true);
        simTable.setShowVerticalLines(false);
        TableColumnPreferences.install(simTable, "BribeConfigPane");
        simTable.setRowHeight(22);
        simTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        simTable.getTableHeader().setBackground(ConfigTheme.panelBgDark);
        simTable.getTableHeader().setForeground(FG_HDR);
        simTable.getColumnModel().getColumn(0).setPreferredWidth(28);
        simTable.getColumnModel().getColumn(0).setMaxWidth(36);
        simTable.getColumnModel().getColumn(1).setPreferredWidth(70);
        simTable.getColumnModel().getColumn(2).setPreferredWidth(46);
        simTable.getColumnModel().getColumn(2).setMaxWidth(52);

        // This renderer ignores JTable's own selection colours. Mike's row is tested first, so it
        // always shows its own colours and can never look like the target. The clicked target gets
        // the strong blue, and a selected row that is neither only gets the alternate row shade.
        simTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
                super.getTableCellRendererComponent(t, v, sel, foc, row, col);
                setBorder(null);
                if (row == M) {
                    setBackground(BG_MIKE); setForeground(FG_MIKE);
                } else if (row == simTargetRow) {
                    setBackground(BG_SEL);  setForeground(FG_SEL);
                } else {
                    setBackground(sel ? ConfigTheme.BG_ROW_ALT : BG);
                    setForeground(FG);
                }
                return this;
            }
        });

        simTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 for a click below the last row. Such clicks, and clicks on
                // Mike himself, leave the current target unchanged.
                int row = simTable.rowAtPoint(e.getPoint());
                if (row < 0 || row == M) return;
                simTargetRow = row;
                // The repaint is needed because the target highlight comes from simTargetRow
                // through the renderer, not from the table's selection model.
                simTable.repaint();
                updateSimCalc();
            }
        });

        JScrollPane scroll = new JScrollPane(simTable);
        scroll.setBackground(BG);
        scroll.getViewport().setBackground(BG);
        scroll.setBorder(BorderFactory.createLineBorder(new Color(51, 68, 85)));

        p.add(scroll, "width 180!, growy");

        // Right: bribe result
        JPanel calc = new JPanel(new MigLayout("insets 8, fill", "[grow]", "[22!][grow][28!]"));
        calc.setBackground(Color.WHITE);
        calc.setBorder(BorderFactory.createLineBorder(new Color(51, 51, 85)));

        JLabel title = new JLabel("Bribe Calculation");
        title.setForeground(FG_HDR);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 12f));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        calc.add(title, "growx, wrap");

        simBreakdownLabel = new JLabel("<html><div style='color:#445566;font-style:italic;padding:4px'>"
                + "Click a playlist row to simulate the bribe cost.</div></html>");
        simBreakdownLabel.setVerticalAlignment(SwingConstants.TOP);
        // The breakdown sits in a scroll pane, so a target far up the list, with many rows to
        // list, can still be read in the fixed space.
        JScrollPane bs = new JScrollPane(simBreakdownLabel);
        bs.setBackground(Color.WHITE);
        bs.getViewport().setBackground(Color.WHITE);
        bs.setBorder(null);
        calc.add(bs, "grow, wrap");

        simTotalLabel = new JLabel("Total: \u2014");
        simTotalLabel.setForeground(FG);
        simTotalLabel.setFont(simTotalLabel.getFont().deriveFont(Font.BOLD, 14f));
        simTotalLabel.setHorizontalAlignment(SwingConstants.CENTER);
        simTotalLabel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(51, 68, 85)));
        calc.add(simTotalLabel, "growx, height 28!");

        p.add(calc, "grow");

        return p;
    }

    /**
     * Prices moving Mike from position 9 up to simTargetRow by adding one charge for each row he
     * passes, from the target down to the row just above him. It then raises the sum to the
     * minimum bribe cost, writes an HTML table row for each passed song, and shows the total in
     * dollars.
     */
    private void updateSimCalc() {
        // With no target picked the breakdown keeps its previous text and only the total resets to
        // a dash. The check against M also keeps the loop below from starting at or past Mike.
        if (simTargetRow < 0 || simTargetRow >= M) {
            simTotalLabel.setText("Total: \u2014");
            simTotalLabel.setForeground(FG);
            return;
        }

        int costPerSkip   = parseCents(tf_costPerSkip.getText());
        int roundMult     = parseCents(tf_roundMultiplier.getText());
        int minBribeCost  = parseCents(tf_minBribeCost.getText());

        // The sample is fixed, so mikeRound is always 3 here.
        int mikeRound    = SIM_ROUNDS[M];
        int totalCents   = 0;
        int roundsMissed = 0;
        StringBuilder html = new StringBuilder("<html><table style='font-family:monospace;font-size:11px;border-collapse:collapse;width:100%'>");
        html.append("<tr style='color:#889900'><th align='left'>#</th><th align='left'>Name</th><th align='center'>Rnd</th><th align='right'>Cost</th></tr>");

        // Example: target row 4, with cost per skip 1.00 (100 cents) and multiplier 1.50 (150).
        // Rows 4 and 5 are from round 2, so rounds missed becomes 1 and each charges
        // (100*150/100)*2 = 300. Rows 6 and 7 are also charged 300 because the rounds-missed count
        // keeps its highest value, making a total of 1200, shown as $12.00.
        for (int i = simTargetRow; i < M; i++) {
            int rd = mikeRound - SIM_ROUNDS[i];
            // Rounds missed only grows as the loop moves toward Mike. A later same-round row still
            // pays the raised rate set by an earlier-round row passed before it.
            if (rd > roundsMissed) roundsMissed = rd;
            // Integer division happens before the round factor: cost 0.99 with multiplier 1.50
            // gives 99*150/100 = 148, not 148.5. A row from Mike's own round costs just the
            // per-skip amount.
            int ec = roundsMissed < 1 ? costPerSkip : (costPerSkip * roundMult / 100) * (roundsMissed + 1);
            totalCents += ec;
            // Orange marks a song from an earlier round and cyan a song from Mike's round,
            // matching the two pricing branches above.
            String col = rd > 0 ? "#FF8800" : "#00CCCC";
            html.append(String.format(
                "<tr><td style='color:%s'>%d</td><td style='color:%s'>%s</td>"
              + "<td align='center' style='color:%s'>%d</td>"
              + "<td align='right' style='color:%s'>$%.2f</td></tr>",
                col, i + 1, col, SIM_NAMES[i], col, SIM_ROUNDS[i],
                col, ec / 100.0));
        }

        html.append("</table></html>");
        // The minimum applies to the whole move, not to each row. Target row 6 with cost 1.00 adds
        // up to 200, but a minimum of 5.00 lifts the total to 500.
        if (totalCents < minBribeCost) totalCents = minBribeCost;

        simBreakdownLabel.setText(html.toString());
        simTotalLabel.setText(String.format("Total: $%.2f", totalCents / 100.0));
        simTotalLabel.setForeground(totalCents > 0 ? FG_MIKE : FG);
    }

    /** Parse "X.YY" or "X" into cents. Returns 0 on bad input. */
    private int parseCents(String s) {
        // Examples: "2.5" gives 250, "3" gives 300, "$1.50" gives 150 because non-digits are
        // removed, and "1.234" gives 123 because cents past two digits are dropped. A leading
        // minus sign is removed with the other non-digits, so "-2" gives 200.
        if (s == null) return 0;
        s = s.trim();
        try {
            if (s.contains(".")) {
                // The limit of 2 keeps any further dots in the second part, where the first two
                // characters are taken as cents.
                String[] p = s.split("\\.", 2);
                int dollars = Integer.parseInt(p[0].replaceAll("\\D", ""));
                // Appending "00" pads a single cents digit, so "5" becomes "50", and ensures there
                // are always two characters to take.
                String c = (p[1] + "00").substring(0, 2);
                // In the cents part, non-digits are replaced by zeros rather than removed, so
                // "1.5x" reads as 1.50. A value too large for int throws and falls to the catch,
                // which returns 0.
                return dollars * 100 + Integer.parseInt(c.replaceAll("\\D", "0"));
            } else {
                return Integer.parseInt(s.replaceAll("\\D", "")) * 100;
            }
        } catch (Exception e) { return 0; }
    }

    // ---------- Enable/disable logic ----------

    private void onEnableToggle() {
        // Multiplier fields depend on both switches, so they are set from the combination rather
        // than copied from the master toggle alone.
        boolean on = cb_enableBribeSystem.isSelected();
        tf_costPerSkip.setEnabled(on);
        tf_roundMultiplier.setEnabled(on);
        tf_minBribeCost.setEnabled(on);
        tf_minTimeToBumpHighest.setEnabled(on);
        tf_highestBribeSlot.setEnabled(on);
        tf_minSingersToBribe.setEnabled(on);
        cb_allowKjPin.setEnabled(on);
        cb_allowSnipe.setEnabled(on);
        cb_allowWaitTime.setEnabled(on);
        cb_allowPosLock.setEnabled(on);
        cb_newSingersBeatBribes.setEnabled(on);
        tf_multKjPin.setEnabled(on && cb_allowKjPin.isSelected());
        tf_multSnipe.setEnabled(on && cb_allowSnipe.isSelected());
        tf_multWaitTime.setEnabled(on && cb_allowWaitTime.isSelected());
        tf_multPosLock.setEnabled(on && cb_allowPosLock.isSelected());
    }

    // ---------- Style helpers ----------

    private void styleField(JTextField f) {
        f.setBackground(Color.WHITE);
        f.setForeground(Color.BLACK);
        f.setCaretColor(Color.BLACK);
        f.setBorder(BorderFactory.createLineBorder(new Color(51, 68, 102)));
    }

    private void styleCheckBox(JCheckBox cb) {
        cb.setBackground(Color.WHITE);
        cb.setForeground(Color.BLACK);
        cb.setFont(cb.getFont().deriveFont(Font.BOLD, 12f));
    }

    private Border titledBorder(String title) {
        TitledBorder tb = BorderFactory.createTitledBorder(new SoftBevelBorder(SoftBevelBorder.RAISED), title);
        tb.setTitleColor(FG_HDR);
        return tb;
    }

    // ---------- Persistence ----------

    public void savePreferences() {
        // The statics are refreshed from the widgets before being written, so both the file and
        // the statics in memory reflect what is on screen after a save.
        ENABLE_BRIBE_SYSTEM    = cb_enableBribeSystem.isSelected();
        COST_PER_SKIP          = parseCents(tf_costPerSkip.getText());
        ROUND_MULTIPLIER       = parseCents(tf_roundMultiplier.getText());
        MIN_BRIBE_COST         = parseCents(tf_minBribeCost.getText());
        // These three use safeParseInt, so decimal text such as "2.5" is saved as 0 rather than
        // rounded.
        HIGHEST_BRIBE_SLOT     = safeParseInt(tf_highestBribeSlot.getText());
        MIN_SINGERS_TO_BRIBE   = safeParseInt(tf_minSingersToBribe.getText());
        MIN_TIME_TO_BUMP_HIGHEST = safeParseInt(tf_minTimeToBumpHighest.getText());

        Properties prop = new Properties();
        prop.setProperty("COST_PER_SKIP",               Integer.toString(COST_PER_SKIP));
        prop.setProperty("ROUND_MULTIPLIER",            Integer.toString(ROUND_MULTIPLIER));
        prop.setProperty("HIGHEST_BRIBE_SLOT",           Integer.toString(HIGHEST_BRIBE_SLOT));
        prop.setProperty("MIN_BRIBE_COST",               Integer.toString(MIN_BRIBE_COST));
        prop.setProperty("MIN_SINGERS_TO_BRIBE",         Integer.toString(MIN_SINGERS_TO_BRIBE));
        prop.setProperty("MIN_TIME_TO_BUMP_HIGHEST",     Integer.toString(MIN_TIME_TO_BUMP_HIGHEST));
        prop.setProperty("ENABLE_BRIBE_SYSTEM",          String.valueOf(ENABLE_BRIBE_SYSTEM));

        ALLOW_BRIBE_PAST_KJ_PIN    = cb_allowKjPin.isSelected();
        ALLOW_BRIBE_PAST_SNIPE     = cb_allowSnipe.isSelected();
        ALLOW_BRIBE_PAST_WAIT_TIME = cb_allowWaitTime.isSelected();
        ALLOW_BRIBE_PAST_POS_LOCK      = cb_allowPosLock.isSelected();
        NEW_SINGERS_BEAT_BRIBES        = cb_newSingersBeatBribes.isSelected();
        // A multiplier of 0, or one that does not parse, falls back to its default instead of
        // being saved as 0, which would otherwise make that jump free.
        BRIBE_MULT_KJ_PIN          = multiplierOrDefault(tf_multKjPin.getText(),    200);
        BRIBE_MULT_SNIPE           = multiplierOrDefault(tf_multSnipe.getText(),    200);
        BRIBE_MULT_WAIT_TIME       = multiplierOrDefault(tf_multWaitTime.getText(), 200);
        BRIBE_MULT_POS_LOCK        = multiplierOrDefault(tf_multPosLock.getText(),  150);

        prop.setProperty("ALLOW_BRIBE_PAST_KJ_PIN",    String.valueOf(ALLOW_BRIBE_PAST_KJ_PIN));
        prop.setProperty("ALLOW_BRIBE_PAST_SNIPE",     String.valueOf(ALLOW_BRIBE_PAST_SNIPE));
        prop.setProperty("ALLOW_BRIBE_PAST_WAIT_TIME", String.valueOf(ALLOW_BRIBE_PAST_WAIT_TIME));
        prop.setProperty("ALLOW_BRIBE_PAST_POS_LOCK",      String.valueOf(ALLOW_BRIBE_PAST_POS_LOCK));
        prop.setProperty("NEW_SINGERS_BEAT_BRIBES",        String.valueOf(NEW_SINGERS_BEAT_BRIBES));
        prop.setProperty("BRIBE_MULT_KJ_PIN",          Integer.toString(BRIBE_MULT_KJ_PIN));
        prop.setProperty("BRIBE_MULT_SNIPE",           Integer.toString(BRIBE_MULT_SNIPE));
        prop.setProperty("BRIBE_MULT_WAIT_TIME",       Integer.toString(BRIBE_MULT_WAIT_TIME));
        prop.setProperty("BRIBE_MULT_POS_LOCK",        Integer.toString(BRIBE_MULT_POS_LOCK));

        try {
            // The directory is created if needed, and the whole property set replaces the previous
            // file. A write failure is only printed, while the statics keep their new values.
            File dir = Main.appFile("data/config/gui");
            dir.mkdirs();
            prop.store(new FileOutputStream(dir + "/BribeConfigPane.properties"), null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the properties file into the widgets and the statics. If the file is missing or
     * unreadable, defaults are written instead. A file that exists but has no keys is written over
     * from the current widget values.
     */
    private void loadPreferences() {
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(
                Main.appFile("data/config/gui/BribeConfigPane.properties").getAbsolutePath()));
            // Returning here skips onEnableToggle, so the widgets keep their constructor-time
            // enabled state.
            if (prop.isEmpty()) {
                savePreferences();
                wasEmpty = true;
                return;
            }

            tf_highestBribeSlot.setText(prop.getProperty("HIGHEST_BRIBE_SLOT",      "0"));
            tf_minSingersToBribe.setText(prop.getProperty("MIN_SINGERS_TO_BRIBE",    "0"));
            tf_minTimeToBumpHighest.setText(prop.getProperty("MIN_TIME_TO_BUMP_HIGHEST", "0"));
            // Each boolean is assigned to its static and applied to its checkbox in one
            // expression. Any value other than a case-insensitive "true" reads as false.
            cb_enableBribeSystem.setSelected(ENABLE_BRIBE_SYSTEM =
                "true".equalsIgnoreCase(prop.getProperty("ENABLE_BRIBE_SYSTEM", "false")));

            // Money fields: stored in cents, displayed as X.YY
            tf_costPerSkip.setText(centsToDisplay(prop.getProperty("COST_PER_SKIP",    "0")));
            tf_roundMultiplier.setText(centsToDisplay(prop.getProperty("ROUND_MULTIPLIER", "0")));
            tf_minBribeCost.setText(centsToDisplay(prop.getProperty("MIN_BRIBE_COST",   "0")));

            // Sync the statics with the loaded values
            COST_PER_SKIP      = parseCents(tf_costPerSkip.getText());
            // The statics are re-read from the formatted text rather than from the raw property,
            // so they match what savePreferences would compute. For example, a stored "abc" is
            // shown as 0.00 and becomes 0.
            ROUND_MULTIPLIER   = parseCents(tf_roundMultiplier.getText());
            MIN_BRIBE_COST     = parseCents(tf_minBribeCost.getText());
            HIGHEST_BRIBE_SLOT      = safeParseInt(tf_highestBribeSlot.getText());
            MIN_SINGERS_TO_BRIBE    = safeParseInt(tf_minSingersToBribe.getText());
            MIN_TIME_TO_BUMP_HIGHEST = safeParseInt(tf_minTimeToBumpHighest.getText());

            cb_allowKjPin.setSelected(ALLOW_BRIBE_PAST_KJ_PIN =
                "true".equalsIgnoreCase(prop.getProperty("ALLOW_BRIBE_PAST_KJ_PIN", "false")));
            cb_allowSnipe.setSelected(ALLOW_BRIBE_PAST_SNIPE =
                "true".equalsIgnoreCase(prop.getProperty("ALLOW_BRIBE_PAST_SNIPE", "true")));
            cb_allowWaitTime.setSelected(ALLOW_BRIBE_PAST_WAIT_TIME =
                "true".equalsIgnoreCase(prop.getProperty("ALLOW_BRIBE_PAST_WAIT_TIME", "true")));
            cb_allowPosLock.setSelected(ALLOW_BRIBE_PAST_POS_LOCK =
                "true".equalsIgnoreCase(prop.getProperty("ALLOW_BRIBE_PAST_POS_LOCK", "true")));
            cb_newSingersBeatBribes.setSelected(NEW_SINGERS_BEAT_BRIBES =
                "true".equalsIgnoreCase(prop.getProperty("NEW_SINGERS_BEAT_BRIBES", "true")));
            // Multipliers are stored in hundredths as well, so a stored "150" appears as "1.50".
            tf_multKjPin.setText(centsToDisplay(prop.getProperty("BRIBE_MULT_KJ_PIN",    "200")));
            tf_multSnipe.setText(centsToDisplay(prop.getProperty("BRIBE_MULT_SNIPE",     "200")));
            tf_multWaitTime.setText(centsToDisplay(prop.getProperty("BRIBE_MULT_WAIT_TIME","200")));
            tf_multPosLock.setText(centsToDisplay(prop.getProperty("BRIBE_MULT_POS_LOCK", "150")));
            BRIBE_MULT_KJ_PIN    = multiplierOrDefault(tf_multKjPin.getText(),    200);
            BRIBE_MULT_SNIPE     = multiplierOrDefault(tf_multSnipe.getText(),    200);
            BRIBE_MULT_WAIT_TIME = multiplierOrDefault(tf_multWaitTime.getText(), 200);
            BRIBE_MULT_POS_LOCK  = multiplierOrDefault(tf_multPosLock.getText(),  150);

            // setSelected does not fire ActionListeners, so the per-checkbox listeners have not
            // run. The enabled states must be applied here, after every checkbox has its loaded
            // value.
            onEnableToggle();  // apply enabled/disabled state after loading

        } catch (IOException ex) {
            // A missing file arrives here as FileNotFoundException. The current field values are
            // then saved, which creates the file for the next start.
            wasEmpty = true;
            savePreferences();
        } catch (NullPointerException npe) {
            // The dialog is shown and the method returns. Any fields set before the exception keep
            // their loaded values, the rest keep their initial ones, and onEnableToggle is not
            // run.
            JOptionPane.showMessageDialog(this, "BribeConfigPane.properties is corrupt - please delete it and restart.");
            npe.printStackTrace(System.err);
            return;
        }
    }

    /** Stored as cents (e.g. "1000"), display as "X.YY" */
    private String centsToDisplay(String stored) {
        // Example: "1050" gives "10.50" and "7" gives "0.07". Text that is not an integer shows as
        // "0.00".
        if (stored == null) stored = "0";
        try {
            int c = Integer.parseInt(stored.trim());
            return String.format("%d.%02d", c / 100, Math.abs(c % 100));
        } catch (NumberFormatException e) {
            return "0.00";
        }
    }

    private static boolean validateNumber(String s) {
        try { Integer.parseInt(s); return true; }
        catch (Exception e) { return false; }
    }

    private int safeParseInt(String s) {
        // Trims before parsing. Null, empty, decimal or out-of-range text all return 0.
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    /** Parse a multiplier text ("2.00") into cents, falling back to def when blank/invalid. */
    private int multiplierOrDefault(String s, int def) {
        // Zero and negative results both fall back to def. parseCents never returns a negative, so
        // in practice only 0, from blank, invalid or zero input, triggers the fallback.
        int v = parseCents(s);
        return v > 0 ? v : def;
    }

    /**
     * Saving on close stores any edits that were never explicitly saved.
     */
    public void closeDown() {
        savePreferences();
    }
}

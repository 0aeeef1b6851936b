/*
 * Builds the skin preferences panel: three titled sections stacked by MigLayout for the
 * colour-skin list, the bitmap skin pack with its animation quality, and the media-table font
 * size. Clicking a list entry loads that skin's theme, makes it active, stores its directory name
 * under "activeSkin" in WindowLayoutConfig and has SkinManager apply it at once. Changing the font
 * size saves it and reapplies the current theme. Pack and quality choices go to SkinEngine, and a
 * status line says whether the chosen pack is the one now running. The flags suppressSkinChange
 * and fillingPacks silence the listeners while the code refills the list or combo itself, so a
 * refill never counts as a user choice.
 */
package DrabeRel.Skin;

import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * QUP Skin Settings pane — colour skin selection, bitmap skin pack and quality,
 * and list font size.
 *
 * Layout:
 *   ┌─ Preferences ─────────────────────────────────────────┐
 *   │  ┌─ Skin ──────────────────────────────────────────┐  │
 *   │  │  [skin list]                                    │  │
 *   │  │  [author]                  [Open Skins Folder]  │  │
 *   │  └─────────────────────────────────────────────────┘  │
 *   │  ┌─ Bitmap Skin ───────────────────────────────────┐  │
 *   │  │  [skin pack combo] [Open My Skins Folder]       │  │
 *   │  │  [quality combo]                                │  │
 *   │  └─────────────────────────────────────────────────┘  │
 *   │  ┌─ List Font Size ────────────────────────────────┐  │
 *   │  │  [font size combo]                              │  │
 *   │  └─────────────────────────────────────────────────┘  │
 *   └───────────────────────────────────────────────────────┘
 */
public class SkinConfigPane extends JPanel {

    // ── Colours ───────────────────────────────────────────────────────────────
    private static final Color BG          = Color.WHITE;
    private static final Color BG_LIST     = new Color(248, 248, 248);
    private static final Color FG          = Color.BLACK;
    private static final Color FG_DIM      = Color.GRAY;
    private static final Color ACCENT      = new Color(0, 95, 179);
    private static final Color SELECTION   = new Color(6, 99, 192);
    private static final Color BORDER_C    = new Color(51, 51, 85);
    private static final Color BTN_BG      = new Color(240, 240, 240);

    // ── State ─────────────────────────────────────────────────────────────────
    private final SkinManager skinManager;

    // ── Skin list ─────────────────────────────────────────────────────────────
    private final DefaultListModel<SkinLoader.SkinEntry> skinListModel = new DefaultListModel<>();
    private final JList<SkinLoader.SkinEntry>            skinList      = new JList<>(skinListModel);
    private final JLabel                                 skinAuthorLabel = new JLabel(" ");
    /**
     * True only while refreshSkinList rebuilds the model, so clearing and re-selecting entries
     * does not reload or reapply a skin.
     */
    private boolean suppressSkinChange = false;

    // ── Folder button ─────────────────────────────────────────────────────────
    private final JButton openFolderButton = new JButton("Open Skins Folder");

    // ── Font size ─────────────────────────────────────────────────────────────
    private final JComboBox<Integer> fontSizeCombo = new JComboBox<>(
        new Integer[]{8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 24});

    public SkinConfigPane(SkinManager skinManager) {
        this.skinManager = skinManager;
        setLayout(new MigLayout(
            "insets 10, fillx",
            "[grow,fill]",
            "[grow,fill][][]"));
        setBackground(BG);

        // The first row constraint is "[grow,fill]", so the skin list section takes all spare
        // height and the other two keep their preferred height.
        add(buildSkinSection(), "grow, wrap");
        add(buildPackSection(), "growx, wrap");
        add(buildFontSizeSection(), "growx");

        int savedSize = SkinTheme.loadUserFontSize();
        // The theme gets the saved size before the combo is set, so any theme applied from here on
        // carries it.
        SkinTheme.get().listFontSize = savedSize;
        // The font-size listener is already attached by now, so selecting a listed size runs it as
        // well: the size is written back and the theme is applied once.
        fontSizeCombo.setSelectedItem(savedSize);

        // Runs with suppressSkinChange set, so opening the pane highlights the active skin without
        // reloading it.
        refreshSkinList();
    }

    // ── Skin section ──────────────────────────────────────────────────────────

    private JPanel buildSkinSection() {
        JPanel p = new JPanel(new MigLayout(
            "insets 6, fillx", "[grow,fill][]", "[][grow,fill][]"));
        p.setBackground(BG);
        p.setBorder(titledBorder("Skin (click to apply)"));

        // Skin list
        skinList.setBackground(BG_LIST);
        skinList.setForeground(FG);
        skinList.setSelectionBackground(SELECTION);
        skinList.setSelectionForeground(Color.WHITE);
        skinList.setFixedCellHeight(32);
        skinList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        skinList.setCellRenderer(new SkinListRenderer());
        // Adjusting events from a mouse drag and selections made during a refresh are ignored, so
        // each real click loads the skin only once.
        skinList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !suppressSkinChange) onSkinSelected();
        });
        JScrollPane skinScroll = new JScrollPane(skinList);
        // A preferred width of 0 lets the MigLayout column set the width, while 120 sets the
        // starting height of the list.
        skinScroll.setPreferredSize(new Dimension(0, 120));
        skinScroll.setBorder(BorderFactory.createLineBorder(BORDER_C));
        skinScroll.getViewport().setBackground(BG_LIST);

        styleButton(openFolderButton, false);
        openFolderButton.setFont(openFolderButton.getFont().deriveFont(Font.PLAIN, 10f));
        openFolderButton.addActionListener(e -> openSkinsFolder());

        skinAuthorLabel.setForeground(FG_DIM);
        skinAuthorLabel.setFont(skinAuthorLabel.getFont().deriveFont(Font.PLAIN, 10f));

        p.add(skinScroll, "grow, spanx, wrap");
        p.add(skinAuthorLabel, "growx");
        p.add(openFolderButton, "right");
        return p;
    }

    // ── Bitmap skin pack section ────────────────────────────────────────────

    /** One choice in the skin-pack combo. */
    private static final class PackChoice {
        /**
         * The id "none" is what packStatusText also uses for "no active pack", so the two compare
         * directly.
         */
        final String id;       // "none" = no bitmap skin
        final String label;
        PackChoice(String id, String label) { this.id = id; this.label = label; }
        /**
         * The combo's default renderer shows toString, so users see the label and not the id.
         */
        @Override public String toString() { return label; }
    }

    private final JComboBox<PackChoice> packCombo = new JComboBox<>();
    private final JLabel packStatus = new JLabel(" ");
    /**
     * True only while fillPacks rebuilds the combo.
     */
    private boolean fillingPacks;

    private JPanel buildPackSection() {
        JPanel p = new JPanel(new MigLayout(
                "insets 6, fillx", "[][grow]", "[][][]"));
        p.setBackground(BG);
        p.setBorder(titledBorder("Bitmap Skin"));

        JLabel lbl = new JLabel("Skin pack:");
        lbl.setForeground(FG);
        lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 11f));

        packCombo.setBackground(BG);
        packCombo.setForeground(FG);
        packCombo.setPreferredSize(new Dimension(220, 24));

        packStatus.setForeground(FG_DIM);
        packStatus.setFont(packStatus.getFont().deriveFont(Font.PLAIN, 10f));

        fillPacks();
        // Refresh when the combo becomes visible, so a pack folder the operator
        // added since startup shows up without restarting QUP.
        packCombo.addHierarchyListener(e -> {
            // Hierarchy events fire for many kinds of change, so only the one where the combo has
            // just become visible triggers a refill; hiding it does not.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && packCombo.isShowing()) fillPacks();
        });

        packCombo.addActionListener(e -> {
            // removeAllItems, addItem and setSelectedItem in fillPacks all fire action events, and
            // adding to an empty combo selects "None"; without this check a refill would call
            // SkinEngine.choose with that value.
            if (fillingPacks) return;
            PackChoice c = (PackChoice) packCombo.getSelectedItem();
            if (c == null) return;
            SkinEngine.choose(c.id);
            // The status is worked out again from the new choice, for example "Takes effect when
            // QUP restarts." when it differs from the running pack.
            packStatus.setText(packStatusText(c.id));
        });

        // Animation quality. Basic draws images only, with no moving effects.
        JLabel ql = new JLabel("Quality:");
        ql.setForeground(FG);
        ql.setFont(ql.getFont().deriveFont(Font.PLAIN, 11f));
        JComboBox<String> quality = new JComboBox<>(new String[] {
                "Basic (images only, lightest)",
                "Standard (images + effects, drawn once)",
                "Full (plus moving effects: pulses, fades)",
                "Auto (Standard; drops to Basic if the show needs it)" });
        quality.setBackground(BG);
        quality.setForeground(FG);
        SkinEngine.Quality q = SkinEngine.quality();
        // Maps the enum onto the combo order: BASIC 0, FULL 2, AUTO 3, and any other value
        // (STANDARD) 1. The listener is added after this call, so the first selection does not
        // call chooseQuality.
        quality.setSelectedIndex(q == SkinEngine.Quality.BASIC ? 0
                : q == SkinEngine.Quality.FULL ? 2
                : q == SkinEngine.Quality.AUTO ? 3 : 1);
        quality.addActionListener(e -> {
            int i = quality.getSelectedIndex();
            // The reverse mapping: index 1, or -1 when nothing is selected, becomes STANDARD.
            SkinEngine.chooseQuality(i == 0 ? SkinEngine.Quality.BASIC
                    : i == 2 ? SkinEngine.Quality.FULL
                    : i == 3 ? SkinEngine.Quality.AUTO
                    : SkinEngine.Quality.STANDARD); });

        p.add(lbl, "");
        JButton packFolder = new JButton("Open My Skins Folder");
        // The tooltip shows the absolute path of the skins folder under Main.DATA_HOME, the same
        // folder openPackFolder opens.
        packFolder.setToolTipText("Put a skin pack's folder here, then pick it "
                + "above: " + new File(Main.DATA_HOME,
                        "skins").getAbsolutePath());
        packFolder.addActionListener(e -> openPackFolder());
        // "split 2" puts the combo and the folder button in one cell; "wrap" on the button ends
        // the row.
        p.add(packCombo, "left, split 2");
        p.add(packFolder, "gapleft 8, wrap");
        p.add(ql, "");
        p.add(quality, "left, wrap");
        p.add(packStatus, "spanx, growx");
        return p;
    }

    /** Populate the combo with "None" plus the skin packs SkinPackLoader finds,
     *  selecting the saved choice. */
    private void fillPacks() {
        fillingPacks = true;
        try {
            // The saved id is read first; if no pack found matches it, "None" stays selected. If
            // several packs share that id, the last one wins.
            String saved = SkinEngine.chosen();
            packCombo.removeAllItems();
            packCombo.addItem(new PackChoice("none", "None (colour skin only)"));
            PackChoice select = packCombo.getItemAt(0);
            try {
                for (SkinPackLoader.Found f : new SkinPackLoader().available().values()) {
                    PackChoice c = new PackChoice(f.id, f.name);
                    packCombo.addItem(c);
                    if (f.id.equals(saved)) select = c;
                }
            } catch (Throwable t) {
                System.err.println("[Skin] listing skin packs: " + t);
            }
            packCombo.setSelectedItem(select);
            packStatus.setText(packStatusText(select.id));
        } finally {
            // Reset in finally so an exception cannot leave the action listener muted for good.
            fillingPacks = false;
        }
    }

    /** Opens the "skins" folder under Main.DATA_HOME, creating it if needed. */
    private void openPackFolder() {
        File dir = new File(Main.DATA_HOME, "skins");
        // The result of mkdirs is not checked; if the desktop cannot open the folder, the dialog
        // shows its path instead.
        dir.mkdirs();
        try {
            Desktop.getDesktop().open(dir);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Skins folder: " + dir.getAbsolutePath(),
                    "Skins Folder", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Compares the chosen id with the running pack's id, counting no running pack as "none". For
     * example, with pack "a" running: chosen "a" gives "In use…", chosen "none" gives the restart
     * text. With nothing running, chosen "none" gives "No bitmap skin."
     */
    private static String packStatusText(String chosen) {
        SkinPack now = SkinEngine.active();
        String running = now == null ? "none" : now.id;
        if (running.equals(chosen)) {
            return now == null ? "No bitmap skin."
                    : "In use. Dresses the operator windows only "
                      + "(never Preferences or About).";
        }
        return "Takes effect when QUP restarts.";
    }

    // ── Font size section ────────────────────────────────────────────────────

    private JPanel buildFontSizeSection() {
        JPanel p = new JPanel(new MigLayout(
            "insets 6, fillx", "[][grow]", ""));
        p.setBackground(BG);
        p.setBorder(titledBorder("List Font Size"));

        JLabel lbl = new JLabel("Font size for media tables:");
        lbl.setForeground(FG);
        lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 11f));

        fontSizeCombo.setBackground(BG);
        fontSizeCombo.setForeground(FG);
        fontSizeCombo.setPreferredSize(new Dimension(70, 24));

        // Each change saves the size and reapplies the current theme at once, with no restart.
        fontSizeCombo.addActionListener(e -> {
            Integer size = (Integer) fontSizeCombo.getSelectedItem();
            if (size != null) {
                SkinTheme.saveUserFontSize(size);
                skinManager.applyTheme(SkinTheme.get());
            }
        });

        p.add(lbl, "");
        p.add(fontSizeCombo, "left");
        return p;
    }

    // ── Skin selection ────────────────────────────────────────────────────────

    private void onSkinSelected() {
        SkinLoader.SkinEntry entry = skinList.getSelectedValue();
        // A null entry means the selection was cleared, so there is nothing to load.
        if (entry == null) return;
        SkinTheme t = SkinLoader.load(entry.dir);
        // The author and version come from the loaded theme, not from the list entry.
        skinAuthorLabel.setText("by " + t.author + "  v" + t.version);
        SkinTheme.setActive(t);
        // The directory name is what gets stored, while refreshSkinList matches the active skin by
        // its theme name.
        WindowLayoutConfig.get().setString("activeSkin", entry.dirName);
        skinManager.applyTheme(t);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Saves the selected list font size. */
    public void savePreferences() {
        // Writes only the font size; skin and pack choices are stored when they are made.
        try {
            Integer size = (Integer) fontSizeCombo.getSelectedItem();
            if (size != null) SkinTheme.saveUserFontSize(size);
        } catch (Exception ex) {
            System.err.println("SkinConfigPane: could not save font size — " + ex);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void openSkinsFolder() {
        // Resolves "skins" against the process working directory, not Main.DATA_HOME as the bitmap
        // pack folder does.
        File skinsDir = new File(System.getProperty("user.dir"), "skins");
        skinsDir.mkdirs();
        try {
            Desktop.getDesktop().open(skinsDir);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Skins folder: " + skinsDir.getAbsolutePath(),
                    "Skins Folder", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Package-private so other classes in this package can rebuild the list, for example after
     * skins are added.
     */
    void refreshSkinList() {
        suppressSkinChange = true;
        skinListModel.clear();
        List<SkinLoader.SkinEntry> skins = SkinLoader.listSkins();
        for (SkinLoader.SkinEntry e : skins) skinListModel.addElement(e);
        // Re-select active skin
        String activeName = SkinTheme.get().name;
        for (int i = 0; i < skinListModel.getSize(); i++) {
            // The active theme's name is matched against each entry's name; the first match is
            // selected and scrolled into view.
            if (skinListModel.getElementAt(i).name.equals(activeName)) {
                skinList.setSelectedIndex(i);
                skinList.ensureIndexIsVisible(i);
                break;
            }
        }
        // The author label doubles as the empty-list message, since no entry can be selected to
        // fill it.
        if (skinListModel.getSize() == 0)
            skinAuthorLabel.setText("No skins found in skins/");
        suppressSkinChange = false;
    }

    /**
     * Shows each entry as its indented name in a 12-point plain font, with padding and the pane's
     * own selection colours.
     */
    private class SkinListRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                int idx, boolean sel, boolean focus) {
            // The default renderer sets things like the component orientation first; text, font,
            // colours and border are then overridden.
            super.getListCellRendererComponent(list, value, idx, sel, focus);
            if (value instanceof SkinLoader.SkinEntry) {
                SkinLoader.SkinEntry e = (SkinLoader.SkinEntry) value;
                setText("  " + e.name);
                setFont(getFont().deriveFont(Font.PLAIN, 12f));
            }
            // Colours depend only on selection, so focus does not change how a row looks.
            setBackground(sel ? SELECTION : BG_LIST);
            setForeground(sel ? Color.WHITE : FG);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            return this;
        }
    }

    /**
     * Gives a button a bold 11-point font with no focus ring and opaque fill; primary buttons get
     * white text on the selection blue, others accent text on light grey.
     */
    private static void styleButton(JButton btn, boolean primary) {
        btn.setFont(btn.getFont().deriveFont(Font.BOLD, 11f));
        btn.setFocusPainted(false);
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        if (primary) {
            btn.setBackground(SELECTION);
            btn.setForeground(Color.WHITE);
            btn.setBorder(BorderFactory.createLineBorder(new Color(51, 102, 170), 1));
        } else {
            btn.setBackground(BTN_BG);
            btn.setForeground(ACCENT);
            btn.setBorder(BorderFactory.createLineBorder(BORDER_C, 1));
        }
    }

    /**
     * Every section title uses the same dark line border with a bold 11-point title in the accent
     * blue.
     */
    private static TitledBorder titledBorder(String title) {
        TitledBorder b = BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(BORDER_C), title);
        b.setTitleColor(ACCENT);
        b.setTitleFont(b.getTitleFont().deriveFont(Font.BOLD, 11f));
        return b;
    }
}

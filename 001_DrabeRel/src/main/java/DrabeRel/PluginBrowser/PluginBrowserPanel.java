/*
 * Shows a searchable, filterable catalog of plugins, or a list of tools instead, and lets the user
 * stage installs and removals and then apply them. Search keystrokes and chip clicks write the
 * query and filters into the BrowserModel, and rebuild() then refills the row list from
 * model.visible(). It reuses PluginRow instances cached by plugin id, so a row made once is kept
 * until the model is replaced. Row clicks come back through afterClick, and refreshFooter derives
 * the apply button and status line from model.totals(). Apply shows a confirmation built from the
 * cart, runs PluginApply on a SwingWorker with progress passed back to the event thread, then
 * reloads installed state, rebuilds and reports.
 */
package DrabeRel.PluginBrowser;

import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * The main screen: search, filter chips, and the catalog.
 *
 * <p>Clicks on the rows stage changes in the cart; apply carries them out.
 */
public final class PluginBrowserPanel extends JPanel {

    /**
     * Not final: replaceModel swaps it, and the chip lambdas read this field when clicked rather
     * than capturing one model.
     */
    private BrowserModel model;

    /**
     * The row container. Returning {@code true} from
     * {@code getScrollableTracksViewportWidth} makes the viewport lay it
     * out at the viewport's width, so a wrapping description wraps to the
     * panel and grows down, giving the scrollpane a real vertical extent.
     */
    private static final class RowList extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the list's full preferred size; the scrollpane shrinks it when
            // the window has less room.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // One arrow or wheel step moves 24 pixels, the same value the scrollbar gets in the
            // constructor.
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step moves by exactly one visible screenful.
            return visible.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // False keeps the list at its own height, so rows beyond the viewport are reached by
            // the vertical scrollbar instead of being squeezed to fit.
            return false;
        }
    }

    private final RowList list = new RowList();
    private final JLabel status = new JLabel();
    private final JButton apply = new JButton();
    /** A prompt that disappears when you start typing. */
    private static final class PromptField extends JTextField {
        private final String prompt;

        PromptField(String prompt) {
            this.prompt = prompt;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The prompt is painted over the normal field only while the text is empty; typing one
            // character hides it on the next repaint.
            if (!getText().isEmpty()) return;
            // Works on a copy so the hint, colour and italic font do not leak into later painting;
            // the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(BrowserStyle.SITE.textDim);
            g2.setFont(getFont().deriveFont(Font.ITALIC));
            Insets in = getInsets();
            FontMetrics fm = g2.getFontMetrics();
            // Centres the baseline in the area inside the insets: with height 26, insets 4 and 4,
            // ascent 12 and descent 3 it gives 4 + (26 - 8 + 12 - 3) / 2 = 17.
            int y = in.top + (getHeight() - in.top - in.bottom
                    + fm.getAscent() - fm.getDescent()) / 2;
            g2.drawString(prompt, in.left, y);
            g2.dispose();
        }
    }

    private final JTextField search = new PromptField(
            "Search plugins by name, author, description or tag");
    /**
     * Holds the type, installed and tools chips, left-aligned, rebuilt by buildChips whenever a
     * selection changes.
     */
    private final JPanel chips = new JPanel(new WrapFlowLayout(FlowLayout.LEFT, 4, 0));
    /** Rows by plugin id, kept across rebuilds. */
    private final Map<String, PluginRow> rows = new LinkedHashMap<>();
    /**
     * When true, rows are made not actionable and the apply button is disabled and relabelled in
     * refreshFooter.
     */
    private boolean offline;
    /**
     * Shown in the footer after "offline"; null drops the "catalog from" part.
     */
    private String cachedWhen;
    /** Shown above the list; hidden when there is nothing to say. */
    private WrapText notice;
    /** Whether the list shows the tools instead of the plugins. */
    private boolean showTools;

    /**
     * The header and footer are built before rebuild, so the notice, the catalog label, the status
     * label and the apply button all exist when rebuild and refreshFooter first run.
     */
    public PluginBrowserPanel(BrowserModel model) {
        this.model = model;
        BrowserStyle sk = BrowserStyle.SITE;

        SkinTheme.markBoundary(this);
        setLayout(new BorderLayout());
        setBackground(sk.panelBg);

        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(sk.panelBg);
        JScrollPane scroll = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(sk.panelBg);
        scroll.getVerticalScrollBar().setUnitIncrement(24);

        add(header(sk), BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(footer(sk), BorderLayout.SOUTH);

        // The first fill of the list uses whatever query and filters the model starts with.
        rebuild();
    }

    /** The component that should take the keyboard focus when the page opens. */
    public JComponent searchComponent() {
        return search;
    }

    /** Swap in a new model, keeping the query and filters the user chose. */
    public void replaceModel(BrowserModel fresh) {
        // Query and both filters are copied onto the fresh model before the swap; showTools lives
        // on this panel, so the tool view is kept as well.
        String q = model.query();
        fresh.setQuery(q);
        fresh.setTypeFilter(model.typeFilter());
        fresh.setInstalledFilter(model.installedFilter());
        this.model = fresh;
        // The cached rows were built with the old model, so they are dropped and recreated from
        // the fresh one by rebuild.
        rows.clear();
        refreshGeneratedLabel();
        // Chips are rebuilt because the fresh model may list a different set of types.
        buildChips(BrowserStyle.SITE);
        chips.revalidate();
        rebuild();
    }

    public void setOffline(boolean offline, String cachedWhen) {
        this.offline = offline;
        this.cachedWhen = cachedWhen;
        // Pushed to every cached row, including rows the current filter hides.
        for (PluginRow r : rows.values()) r.setActionable(!offline);
        refreshFooter();
    }

    /** Show a line above the list explaining something the page needs to say. */
    public void setNotice(String text) {
        // The notice is created in header(), so this returns quietly only if called before
        // construction finishes.
        if (notice == null) return;
        notice.setText(text == null ? "" : text);
        // Null or empty text clears and hides the notice; hidemode 3 in the header then frees its
        // row.
        notice.setVisible(text != null && !text.isEmpty());
        revalidate();
        repaint();
    }

    // ── Header: search + filter chips ──

    private JComponent header(BrowserStyle sk) {
        // Three columns: chips span the first two, the growing one allowing width down to 0, and
        // the fixed third holds the catalog label; the second row holds the notice across all
        // three.
        JPanel p = new JPanel(new MigLayout("insets 6 8 6 8, gapx 8, fillx",
                "[pref!][0:pref, grow][pref!]", "[pref!][pref!]"));
        p.setBackground(sk.panelBgDark);

        search.setBackground(sk.ptcValueBg);
        search.setForeground(sk.textActive);
        search.setCaretColor(sk.textActive);
        search.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.panelBorder),
                new EmptyBorder(3, 6, 3, 6)));
        search.setToolTipText("Filters the list as you type. Anything you have staged stays staged.");
        // All three document events refilter, so each keystroke or paste updates the list at once.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { onSearch(); }
            @Override public void removeUpdate(DocumentEvent e) { onSearch(); }
            @Override public void changedUpdate(DocumentEvent e) { onSearch(); }
        });
        JLabel generated = new JLabel();
        // Stored so refreshGeneratedLabel can update it after a model swap.
        generatedLabel = generated;
        generated.setForeground(sk.textDim);
        generated.setFont(generated.getFont().deriveFont(Font.PLAIN, 10f));
        refreshGeneratedLabel();
        // In its own column on the right, so the wrapping chip row
        // cannot push it out of sight.
        p.add(generated, "cell 2 0");

        chips.setOpaque(false);
        buildChips(sk);
        // wmin 0 lets the chip row be narrower than one line of chips,
        // so it wraps instead of widening the window.
        p.add(chips, "cell 0 0 2 1, growx, wmin 0");
        // Reflow the chips when their width changes; MigLayout does not
        // re-ask the flow panel on its own.
        chips.addComponentListener(new ComponentAdapter() {
            // Starts at -1 so the first resize always revalidates; afterwards only width changes
            // do, which keeps height-only resizes from looping through layout.
            private int w = -1;
            @Override
            public void componentResized(ComponentEvent e) {
                if (chips.getWidth() != w) {
                    w = chips.getWidth();
                    p.revalidate();
                }
            }
        });

        // Above the list, and as wide as it — a long explanation wraps
        // instead of widening the page for everything below it.
        notice = new WrapText("", sk.vuYellow, UIManager.getFont("Label.font"));
        notice.setVisible(false);
        p.add(notice, "cell 0 1 3 1, growx, wmin 0, hidemode 3");
        return p;
    }

    private void buildChips(BrowserStyle sk) {
        // Each chip reads its selected state only once, when created, so the whole set is
        // recreated after any change instead of updating buttons in place.
        chips.removeAll();
        // "All" is selected when the tools view is off and there is no type filter; clicking it
        // clears the type filter and leaves the installed filter as it is.
        chips.add(chip(sk, "All", () -> !showTools && model.typeFilter() == null,
                () -> { showTools = false; model.setTypeFilter(null); }));
        // One chip per type from the model, each lambda capturing its own type string.
        for (String t : model.types()) {
            chips.add(chip(sk, t, () -> !showTools && t.equals(model.typeFilter()),
                    () -> { showTools = false; model.setTypeFilter(t); }));
        }
        // A two-space label only separates the chip groups.
        chips.add(new JLabel("  "));
        // Installed and Not installed toggle: clicking the selected one clears the filter to null,
        // clicking the other switches to it, so with the filter at FALSE, Installed sets TRUE.
        // Either click also leaves the tools view.
        chips.add(chip(sk, "Installed", () -> !showTools && Boolean.TRUE.equals(model.installedFilter()),
                () -> { showTools = false;
                        model.setInstalledFilter(Boolean.TRUE.equals(model.installedFilter())
                                ? null : Boolean.TRUE); }));
        chips.add(chip(sk, "Not installed", () -> !showTools && Boolean.FALSE.equals(model.installedFilter()),
                () -> { showTools = false;
                        model.setInstalledFilter(Boolean.FALSE.equals(model.installedFilter())
                                ? null : Boolean.FALSE); }));
        chips.add(new JLabel("  "));
        // Tools flips the view without touching the type or installed filters, so switching back
        // restores the same plugin list.
        chips.add(chip(sk, "Tools", () -> showTools, () -> showTools = !showTools));
    }

    /** Show or hide the tool list. */
    void showTools(boolean on) {
        // Chips are rebuilt so the Tools chip shows the new state.
        showTools = on;
        buildChips(BrowserStyle.SITE);
        rebuild();
    }

    private JToggleButton chip(BrowserStyle sk, String text,
                               Supplier<Boolean> on, Runnable click) {
        JToggleButton b = new JToggleButton(text);
        b.setFont(b.getFont().deriveFont(Font.PLAIN, 10f));
        b.setFocusPainted(false);
        b.setMargin(new Insets(1, 6, 1, 6));
        // The supplier is asked once; the button's own toggling after a click is discarded when
        // buildChips replaces it.
        b.setSelected(on.get());
        b.setBackground(b.isSelected() ? sk.accentMid : sk.buttonBg);
        b.setForeground(b.isSelected() ? Color.WHITE : sk.textDim);
        b.setBorderPainted(false);
        b.setOpaque(true);
        // Order matters: the click changes the model first, so both the rebuilt chips and the
        // rebuilt list see the new filter.
        b.addActionListener(e -> {
            click.run();
            // Rebuild the chips too, or the selected one keeps its old
            // colour until something else repaints it.
            buildChips(BrowserStyle.SITE);
            chips.revalidate();
            rebuild();
        });
        return b;
    }

    // ── Footer: totals + apply ──

    private JComponent footer(BrowserStyle sk) {
        JPanel p = new JPanel(new MigLayout("insets 6 8 6 8, gapx 10, fillx",
                "[0:pref, grow][pref!]", "[pref!]"));
        p.setBackground(sk.panelBgDark);

        status.setForeground(sk.textDim);
        status.setFont(status.getFont().deriveFont(Font.PLAIN, 11f));
        // wmin 0: the label's preferred width must not become the
        // window's minimum; the text takes the room it has and the apply
        // button stays in place.
        p.add(status, "growx, wmin 0");

        apply.setFocusPainted(false);
        apply.setOpaque(true);
        apply.setBorderPainted(false);
        apply.addActionListener(e -> onApply());
        p.add(apply);
        return p;
    }

    // ── Behaviour ──

    private void onSearch() {
        // Only the query changes; the cart in the model is untouched, so staged items stay staged
        // while filtering.
        model.setQuery(search.getText());
        rebuild();
    }


    private void rebuild() {
        // Only the container is cleared; the PluginRow objects remain in the rows map for reuse.
        list.removeAll();
        if (showTools) {
            // Tools instead of plugins.
            List<String> ids = model.index().componentIds();
            // Tool rows are created fresh on each rebuild and never cached, unlike plugin rows.
            for (String cid : ids) {
                ToolRow tr = new ToolRow(cid, model);
                tr.setAlignmentX(Component.LEFT_ALIGNMENT);
                list.add(tr);
            }
            if (ids.isEmpty()) list.add(emptyNotice());
            // The glue takes any extra height below the last row.
            list.add(Box.createVerticalGlue());
            // The tool branch skips applyCompact, since only PluginRows have a compact mode.
            refreshFooter();
            list.revalidate();
            list.repaint();
            return;
        }

        // The model decides which entries pass the query and filters, and in what order.
        List<RepoIndex.Entry> visible = model.visible();
        for (RepoIndex.Entry e : visible) {
            // Reusing a row by id keeps its state across filter changes; a row is created only the
            // first time its entry becomes visible.
            PluginRow row = rows.get(e.id);
            if (row == null) {
                // afterClick is how a row reports a click back to the panel.
                row = new PluginRow(e, model, this::afterClick);
                // Inherit the mode that is already in force, or a new
                // row would draw for the other width.
                row.setCompact(compactNow);
                rows.put(e.id, row);
            }
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            list.add(row);
        }
        if (visible.isEmpty()) {
            list.add(emptyNotice());
        }
        list.add(Box.createVerticalGlue());
        // Compact mode is settled before the footer text and the revalidate that triggers layout.
        applyCompact();
        refreshFooter();
        list.revalidate();
        list.repaint();
    }

    /** Read the width when laying out, not while computing the preferred size. */
    @Override
    public void doLayout() {
        // Runs before the children are laid out, so every row already has the mode for this width.
        applyCompact();
        super.doLayout();
    }

    /**
     * Switch the rows' description mode for the width they will be laid
     * out at. Runs from layout as well as from the rebuild, so the real
     * width is used once it has been set.
     */
    private void applyCompact() {
        // A width of 0, before the panel is first laid out, counts as wide; otherwise 859 pixels
        // is compact and 860 is not.
        boolean compact = getWidth() > 0 && getWidth() < 860;
        // Rows are touched only when the mode flips; rows created later pick it up from compactNow
        // in rebuild.
        if (compact == compactNow) return;
        compactNow = compact;
        for (PluginRow r : rows.values()) r.setCompact(compact);
    }

    /**
     * Starts false, matching the "not compact" result for a panel that has no width yet.
     */
    private boolean compactNow = false;

    /** Shows when the catalog was generated. */
    private JLabel generatedLabel;

    private void refreshGeneratedLabel() {
        if (generatedLabel == null) return;
        // An empty generated value leaves the label blank rather than showing "catalog " with
        // nothing after it.
        generatedLabel.setText(model.index().generated().isEmpty()
                ? "" : "catalog " + model.index().generated());
    }

    private JComponent emptyNotice() {
        BrowserStyle sk = BrowserStyle.SITE;
        // The message depends on whether a search is active, quoting the query when there is one.
        JLabel label = new JLabel(model.query().isEmpty()
                ? "  No plugins match this filter."
                : "  Nothing matches “" + model.query() + "”.");
        label.setForeground(sk.textDim);
        label.setBorder(new EmptyBorder(16, 8, 16, 8));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /** Refresh every row's facts, the tool list if shown, and the footer. */
    public void refreshAll() {
        // Every cached row refreshes, including hidden ones; tool rows are uncached, so they are
        // rebuilt instead.
        for (PluginRow r : rows.values()) r.refreshFacts();
        if (showTools) rebuild();
        refreshFooter();
    }

    /** A row was clicked: refresh the rows, the totals, and the button. */
    private void afterClick() {
        // All cached rows refresh, not only the clicked one, and the footer recomputes totals from
        // the cart.
        for (PluginRow r : rows.values()) r.refresh();
        refreshFooter();
    }

    private void refreshFooter() {
        BrowserStyle sk = BrowserStyle.SITE;
        BrowserModel.Totals t = model.totals();
        // Say what the button will do; a disabled control with no reason
        // next to it reads as broken.
        apply.setText(offline ? "Offline — cannot apply" : model.applyLabel());
        apply.setToolTipText(offline ? null : model.downloadLabel());
        // Enabled only with a non-empty cart while online; the accent colour follows the cart
        // alone, so offline with staged items the button stays highlighted but disabled.
        apply.setEnabled(!t.isEmpty() && !offline);
        apply.setBackground(t.isEmpty() ? sk.buttonBg : sk.accentMid);
        apply.setForeground(t.isEmpty() ? sk.textDim : Color.WHITE);

        List<String> bits = new ArrayList<>();
        // The first part counts tools in the tool view, otherwise visible entries against the
        // whole catalog, e.g. "12 of 40 shown".
        bits.add(showTools
                ? model.index().componentIds().size() + " tools, shared by the plugins that need them"
                : model.visible().size() + " of " + model.index().all().size() + " shown");
        if (offline) {
            bits.add(cachedWhen == null ? "offline"
                    : "offline — catalog from " + cachedWhen);
        }
        bits.add(PluginRow.friendly(model.platform()));
        // The restart note appears only when something is staged to install and the model says the
        // cart needs a restart.
        if (t.installCount > 0 && model.cartNeedsRestart()) {
            // Said here as well as on the buttons.
            bits.add("installs are staged — they go live on the next restart");
        }
        if (!model.index().rejected().isEmpty()) {
            bits.add(model.index().rejected().size() + " catalog entries unreadable");
        }
        // Joined with spaced middle dots, e.g. "12 of 40 shown  ·  offline  ·" followed by the
        // platform name.
        status.setText(String.join("  \u00b7  ", bits));
    }

    // ── Apply ──

    private static final int ASK_WIDTH = 480;

    private void onApply() {
        BrowserModel.Totals t = model.totals();
        // Nothing is staged, so there is nothing to confirm; the button is normally disabled in
        // this case anyway.
        if (t.isEmpty()) return;
        // One-slot array used as an out-parameter so confirmPanel can hand back a checkbox.
        JCheckBox[] reclaim = new JCheckBox[1];
        JPanel ask = confirmPanel(t, reclaim);
        int go = JOptionPane.showConfirmDialog(this, ask, "Apply changes",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (go != JOptionPane.OK_OPTION) return;
        // A missing checkbox counts as yes.
        runApply(reclaim.length == 0 || reclaim[0] == null ? true : reclaim[0].isSelected());
    }

    /** The confirmation shown before applying, at a fixed width so the text wraps. */
    JPanel confirmPanel(BrowserModel.Totals t, JCheckBox[] reclaim) {
        // A single column fixed at ASK_WIDTH pixels; wrap 1 puts each added component on its own
        // line.
        JPanel ask = new JPanel(new MigLayout("insets 0, wrap 1", "[" + ASK_WIDTH + "!, fill]", ""));
        ask.add(confirmLine(headline(t), null));
        ask.add(new JLabel(" "));
        // One line per cart entry in cart order; ids no longer in the catalog are skipped, and any
        // intent other than INSTALL reads "Remove".
        for (Map.Entry<String, BrowserModel.Intent> e : model.cart().entrySet()) {
            RepoIndex.Entry entry = model.entry(e.getKey());
            if (entry == null) continue;
            String verb = e.getValue() == BrowserModel.Intent.INSTALL ? "Install" : "Remove";
            StringBuilder line = new StringBuilder("   " + verb + "  " + entry.name
                    + "  " + entry.version);
            if (!entry.author.isEmpty()) {
                line.append("  by ").append(entry.author);
            }
            // For installs, only tools not already satisfied are named: components a and b with a
            // satisfied gives "(also installs b)".
            if (e.getValue() == BrowserModel.Intent.INSTALL && !entry.components.isEmpty()) {
                List<String> missing = new ArrayList<>();
                for (String cid : entry.components) {
                    if (!model.isComponentSatisfied(cid)) {
                        missing.add(cid);
                    }
                }
                if (!missing.isEmpty()) {
                    line.append("  (also installs ")
                            .append(String.join(", ", missing)).append(")");
                }
            }
            ask.add(confirmLine(line.toString(), null));
        }

        List<String> going = new ArrayList<>();
        long models = 0;
        StringBuilder where = new StringBuilder();
        // A tool is listed only if removing it frees bytes; its model data counts toward "Left in
        // place" only in that same case, so a tool freeing 200 MB with 1 GB of models is listed at
        // 200 MB and adds 1 GB to the total.
        for (String cid : model.orphanedComponents()) {
            long toolBytes = model.toolFreeBytes(cid);
            if (toolBytes > 0) {
                going.add(PluginRow.componentName(cid) + " ("
                        + BrowserModel.bytes(toolBytes) + ")");
            }
            long modelBytes = model.index().modelDataBytes(cid);
            if (modelBytes > 0 && toolBytes > 0) {
                models += modelBytes;
                if (where.length() > 0) where.append(", ");
                where.append(String.join(", ", model.index().modelDataPaths(cid)));
            }
        }
        // The removal and left-in-place notes appear only when at least one tool is going.
        if (!going.isEmpty()) {
            ask.add(new JLabel(" "));
            ask.add(confirmLine("Also removes " + String.join(", ", going)
                    + " — no other installed plugin uses "
                    + (going.size() == 1 ? "it" : "them")
                    + ". Removed when QUP restarts.", null));
            if (where.length() > 0) {
                ask.add(confirmLine("Left in place: "
                                + BrowserModel.bytes(models) + " of models in "
                                + where + " — other programs may use them; delete that "
                                + "folder yourself for the space.",
                        UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 10f)),
                        "gapleft 24");
            }
            ask.add(confirmLine("Your own tracks, queue and job output are never touched.",
                    UIManager.getFont("Label.font").deriveFont(Font.ITALIC, 10f)),
                    "gapleft 24");
        }
        ask.add(new JLabel(" "));
        // Said once, after the list. The sentence depends on whether the
        // cart needs a restart: a skin is ready at once, a plugin waits.
        ask.add(confirmLine(model.cartNeedsRestart()
                        ? "Nothing goes live until QUP is restarted — your show is not interrupted."
                        : "Skins are ready at once; the one in use does not change — your show is not interrupted.",
                null));
        reclaim[0] = null;
        return ask;
    }

    /** A line of the confirmation, wrapped to the dialog's width. */
    private static WrapText confirmLine(String s, java.awt.Font font) {
        // The dialog's own colour and font.
        WrapText t = new WrapText(s, UIManager.getColor("Label.foreground"),
                font != null ? font : UIManager.getFont("Label.font"));
        // Given the column's width before the dialog is packed, with a nominal height of 1.
        t.setSize(ASK_WIDTH, 1);
        return t;
    }

    /**
     * Builds e.g. "2 to install · 1 to remove · about <size> to download"; parts with a zero count
     * are left out, and "about" appears only when the size is approximate.
     */
    private String headline(BrowserModel.Totals t) {
        List<String> bits = new ArrayList<>();
        if (t.installCount > 0) {
            bits.add(model.noun(BrowserModel.Intent.INSTALL, t.installCount) + " to install");
        }
        if (t.uninstallCount > 0) bits.add(t.uninstallCount + " to remove");
        if (t.downloadBytes > 0) {
            bits.add((t.approximate ? "about " : "")
                    + BrowserModel.bytes(t.downloadBytes) + " to download");
        }
        return String.join(" · ", bits);
    }

    private void runApply(boolean reclaim) {
        // Modeless, so the window stays responsive while the worker runs; its owner is the window
        // holding this panel.
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this),
                "Installing", Dialog.ModalityType.MODELESS);
        JLabel what = new JLabel("Starting…");
        JProgressBar bar = new JProgressBar(0, 100);
        JButton cancel = new JButton("Cancel");
        JPanel p = new JPanel(new MigLayout("insets 12, wrap 1, fillx", "[380!]", ""));
        p.add(what, "growx, wmin 0");
        p.add(bar, "growx");
        p.add(cancel, "align right");
        dlg.setContentPane(p);
        dlg.pack();
        dlg.setLocationRelativeTo(this);

        // The component definitions file in the cache directory is handed to PluginApply.
        File defs = new File(PluginBrowserLeaf.cacheDir(), "components.json");
        // Progress arrives on the worker thread, so each update is passed to the event thread; the
        // percent is clamped, so 120 shows as 100 and -5 as 0.
        PluginApply apply = new PluginApply(model, defs, (pluginId, msg, pct) ->
                SwingUtilities.invokeLater(() -> {
                    what.setText(msg);
                    bar.setValue(Math.max(0, Math.min(100, pct)));
                }));
        // Cancel only asks PluginApply to stop, and the label says the current step will still
        // finish.
        cancel.addActionListener(e -> {
            apply.cancel();
            what.setText("Finishing the current step…");
        });

        new SwingWorker<PluginApply.Report, Void>() {
            // Runs off the event thread; reclaim is the value chosen in onApply.
            @Override protected PluginApply.Report doInBackground() {
                return apply.run(reclaim);
            }
            // Runs on the event thread: the progress dialog closes first, and if the run threw,
            // the error is shown and the page is left as it was.
            @Override protected void done() {
                dlg.dispose();
                PluginApply.Report r;
                try {
                    r = get();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(PluginBrowserPanel.this,
                            "The install could not run: " + ex, "Apply",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Installed state is reloaded before rebuild and afterClick, so rows, totals and
                // the button reflect what actually happened.
                PluginBrowserLeaf.applyInstalledState(model);
                rebuild();
                afterClick();
                report(r);
            }
        }.execute();
        // Shown after the worker starts; being modeless, this call returns at once.
        dlg.setVisible(true);
    }

    private void report(PluginApply.Report r) {
        StringBuilder sb = new StringBuilder();
        // Skins are counted within installed, so they are subtracted for the plugin line: 3
        // installed with 1 skin gives "2 plugins installed" and "1 skin installed".
        int plugins = r.installed - r.skinsInstalled;
        if (plugins > 0) {
            sb.append(plugins).append(plugins == 1 ? " plugin installed" : " plugins installed")
              .append("\n");
        }
        if (r.skinsInstalled > 0) {
            sb.append(r.skinsInstalled)
              .append(r.skinsInstalled == 1 ? " skin installed" : " skins installed")
              .append(" — choose it in Preferences › Skin\n");
        }
        if (r.removed > 0) {
            sb.append(r.removed).append(" removed\n");
        }
        if (r.failed > 0) {
            sb.append("\n").append(r.failed).append(" did not finish:\n");
            for (PluginApply.Outcome o : r.failures()) {
                // Failures are named from the catalog, falling back to the raw id when the entry
                // is gone.
                RepoIndex.Entry e = model.entry(o.pluginId);
                sb.append("   ").append(e == null ? o.pluginId : e.name)
                  .append(" — ").append(o.message).append("\n");
            }
            sb.append("\nEverything else was applied; nothing was rolled back.\n");
        }
        if (r.restartNeeded) {
            sb.append("\nRestart QUP when your show allows it — ")
              .append("the changes take effect then.");
        }
        // A warning icon when anything failed, otherwise an information icon.
        JOptionPane.showMessageDialog(this, sb.toString(), "Apply",
                r.failed > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }
}

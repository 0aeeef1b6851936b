/*
 * Builds one Swing row for a catalogue entry: a painted icon, the name and author, four fixed fact
 * columns (type, size, date, platforms), a summary line with a status chip, and an action button.
 * The constructor lays out a MigLayout grid and ends with refresh, which reads the model's row
 * state and pending intent to set the button's label, colours, enabled flag, tooltip and chip. The
 * owner then calls setCompact when the width crosses COMPACT_BELOW, setActionable to switch
 * offline mode, and refreshFacts after sizes change. A button click toggles the entry in the model
 * and runs the owner's onChange callback; this class does not refresh itself on click. Tooltips
 * are HTML assembled from the entry, component sizes, model data and platform notes.
 */
package DrabeRel.PluginBrowser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/** One catalogue row: [icon] [name + summary chip] [columns] [action].
 *  Below {@link #COMPACT_BELOW} the fact columns collapse to zero width.
 *
 *  The action column has a fixed width, so buttons share one x in every row. */
final class PluginRow extends JPanel {

    /**
     * Column 0 is declared as ICON_W with "!", so the icon column neither grows nor shrinks; the
     * painted icon uses the same pair as its preferred and minimum size.
     */
    static final int    ICON_W  = 105;
    static final int    ICON_H  = 49;

    // Fixed widths of the fact and action columns.
    private static final int W_TYPE   = 92;
    private static final int W_SIZE   = 62;
    private static final int W_DATE   = 74;
    private static final int W_PLAT   = 84;
    /**
     * The action label's HTML body is 90px wide (see setActionText), so it wraps inside this 128px
     * column.
     */
    private static final int W_ACTION = 128;

    /** Below this width the fact columns are collapsed. */
    static final int COMPACT_BELOW = 860;

    /**
     * The model is queried on every refresh and tooltip build; nothing about the row's state is
     * cached here.
     */
    private final RepoIndex.Entry  entry;
    private final BrowserModel     model;
    private final Runnable         onChange;
    private final JButton          action = new JButton();
    private final JLabel           chip   = new JLabel();   // one slot: failure, update version, disabled note

    /**
     * Kept as fields so setCompact can hide them and refreshFacts can rewrite the size text.
     */
    private JLabel                 type, size, date, plat;
    private JLabel                 by;

    /**
     * compact also shortens the restart label; actionable false disables the button and swaps its
     * tooltip for the offline note.
     */
    private boolean                compact;
    private boolean                actionable = true;

    PluginRow(RepoIndex.Entry entry, BrowserModel model, Runnable onChange) {
        this.entry    = entry;
        this.model    = model;
        this.onChange = onChange;

        BrowserStyle st = BrowserStyle.SITE;
        setOpaque(true);
        setBackground(st.panelBg);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, st.rowBorder),
                new EmptyBorder(6, 8, 6, 8)));

        // columns 0 icon; 1 name (grows); 2-5 fact columns; 6 action
        setLayout(new MigLayout("insets 0, gapx 10, gapy 2, fillx",
                "[" + ICON_W + "!]" +
                "[0:pref, grow 60]" +
                "[" + W_TYPE + "!][" + W_SIZE + "!][" + W_DATE + "!][" + W_PLAT + "!]" +
                "[" + W_ACTION + "!]",
                "[pref!][pref!]"));

        add(icon(st), "cell 0 0, spany 2, aligny center");

        JLabel name = new JLabel(entry.name);
        name.setForeground(st.link);
        name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize() + 1f));
        // The name and the author label share cell (1,0) through split 2; wmin 0 lets both shrink
        // to nothing rather than forcing the row wider.
        add(name, "cell 1 0, split 2, growx, pushx, wmin 0");
        by   = dim(st, entry.author.isEmpty() ? "" : "by " + entry.author);
        add(by, "wmin 0, hidemode 3");    // falls away in compact mode

        // An empty type shows an em dash; a null published date becomes an empty label through
        // dim.
        type = dim(st, entry.type.isEmpty() ? "—" : entry.type);
        size = dim(st, sizeText());
        date = dim(st, entry.published);
        plat = dim(st, platformGlyphs());

        size.setHorizontalAlignment(SwingConstants.RIGHT);
        add(type, "cell 2 0, growx, wmin 0");
        add(size, "cell 3 0, growx, wmin 0");
        add(date, "cell 4 0, growx, wmin 0");
        add(plat, "cell 5 0, growx, wmin 0");

        action.setFocusPainted(false);
        // The click only changes the model; redrawing this row is left to whatever onChange does.
        action.addActionListener(e -> { model.toggle(entry.id); onChange.run(); });
        add(action, "cell 6 0, spany 2, aligny center, growx, wmin 0");

        // The summary column grows and the chip keeps its preferred width, so the chip sits at the
        // right end of the summary text.
        JPanel sub = new JPanel(new MigLayout("insets 0, gapx 8, fillx",
                "[0:pref, grow][pref!]", "[pref!]"));
        sub.setOpaque(false);
        // Summary text beside the chip, spanning the name and fact columns.
        WrapText summary = new WrapText(entry.summary, st.textDim, dim(st, "").getFont());
        sub.add(summary, "growx, wmin 0, aligny top");
        chip.setFont(chip.getFont().deriveFont(Font.PLAIN, 10f));
        chip.setVisible(false);
        sub.add(chip, "aligny top");
        // cell 1 1 5 1 starts at column 1 of the second row and spans five columns, the name plus
        // the four fact columns, stopping before the action column.
        add(sub, "cell 1 1 5 1, growx, wmin 0");

        // Without this call the button would have no text until the owner first refreshes.
        refresh();
    }

    /**
     * The width is left unbounded while the height is pinned, so a parent that honours maximum
     * sizes can stretch the row sideways only.
     */
    @Override public Dimension getMaximumSize() {
        // Each row keeps its preferred height.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /** Collapse the fact columns when the window is too narrow to show them. */
    void setCompact(boolean compact) {
        // The column spec is rebuilt with the fact columns at "0!" rather than removed, so cell
        // indices 2–6 stay valid for the added components.
        this.compact = compact;
        MigLayout lay = (MigLayout) getLayout();
        lay.setColumnConstraints(
                "[" + ICON_W + "!]" +
                "[0:pref, grow 60]" +
                (compact ? "[0!][0!][0!][0!]"
                         : "[" + W_TYPE + "!][" + W_SIZE + "!][" + W_DATE + "!][" + W_PLAT + "!]") +
                "[" + W_ACTION + "!]");
        by  .setVisible(!compact);
        type.setVisible(!compact);
        size.setVisible(!compact);
        date.setVisible(!compact);
        plat.setVisible(!compact);
        // refresh picks the short "Restart" label in compact mode; revalidate makes the new column
        // constraints take effect.
        refresh();
        revalidate();
    }

    void setActionable(boolean actionable) { this.actionable = actionable; refresh(); }

    /** Re-reads the size column and the action state. */
    void refreshFacts() { size.setText(sizeText()); refresh(); }

    /** Sets the action button and chip for the row's current state. */
    void refresh() {
        BrowserStyle st = BrowserStyle.SITE;
        // Both are looked up by entry id; a non-null intent means a change is queued and outranks
        // the row state.
        BrowserModel.RowState state = model.rowState(entry.id);
        BrowserModel.Intent intent  = model.intent(entry.id);
        // The chip is hidden up front, so only the cases below that call showChip with text leave
        // it visible.
        chip.setVisible(false);

        // These defaults come first; several cases then force the button off or replace the
        // tooltip, so those states stay disabled even when online.
        action.setEnabled(actionable);
        action.setToolTipText(actionable ? tooltip()
                : "Offline — this list is from the last time the catalog was fetched.");

        // A pending row returns here with the button still enabled if actionable, so clicking it
        // calls toggle again.
        if (intent != null) {
            // Black text on the yellow pending colour.
            paint(action, st.vuYellow, Color.BLACK);
            setActionText("Pending");
            return;
        }
        switch (state) {
            case WRONG_PLATFORM:
                paint(action, st.buttonBg, st.textDim);
                setActionText("Not available");
                action.setEnabled(false);
                action.setToolTipText(platformNote());
                break;
            case INCOMPATIBLE:
                paint(action, st.buttonBg, st.textDim);
                // For example, a minEngineApi of 5 gives the label "Requires QUP 5+".
                setActionText("Requires QUP " + entry.minEngineApi + "+");
                action.setEnabled(false);
                break;
            case FAILED:
                paint(action, st.buttonBg, st.textActive);
                setActionText("Retry");
                // If the model has no failure text, showChip returns early and the chip stays
                // hidden.
                showChip(st.vuRed, model.failure(entry.id));
                break;
            case RESTART_PENDING:
                paint(action, st.buttonBg, st.textDim);
                setActionText(compact ? "Restart" : "Restart to activate");
                action.setEnabled(false);
                break;
            case UPDATE_AVAILABLE: {
                // The chip shows which version the update goes from and to.
                paint(action, st.accentMid, Color.WHITE);
                setActionText("Update");
                BrowserModel.Installed in = model.installed(entry.id);
                // For example, an installed 1.2 and a catalogue 1.3 give the chip "1.2 → 1.3".
                showChip(st.textDim, in.version + " → " + entry.version);
                break;
            }
            case BUILT_IN:
                // Ships with QUP: nothing to install or remove.
                paint(action, st.buttonBg, st.textDim);
                setActionText("Built in");
                action.setEnabled(false);
                action.setToolTipText("Comes with QUP. Choose it in Preferences › Skin.");
                break;
            case IN_USE:
                // The active skin can't be removed.
                paint(action, st.buttonBg, st.textDim);
                setActionText("In use");
                action.setEnabled(false);
                action.setToolTipText("This is the skin QUP is using. Choose another in"
                        + " Preferences › Skin to remove it.");
                break;
            case INSTALLED_DISABLED:
                paint(action, st.vuRed, Color.WHITE);
                setActionText("Uninstall");
                showChip(st.textDim, "Disabled in Plugin Manager");
                break;
            case INSTALLED:
                paint(action, st.vuRed, Color.WHITE);
                setActionText("Uninstall");
                break;
            // Any state without its own case is offered for install.
            default:
                paint(action, st.buttonBg, st.textActive);
                setActionText("Install");
                break;
        }
    }

    private void showChip(Color fg, String text) {
        // Null or empty text leaves the chip untouched, and refresh has already hidden it.
        if (text == null || text.isEmpty()) return;
        chip.setText(text);
        chip.setForeground(fg);
        chip.setVisible(true);
    }

    private static void paint(JButton b, Color bg, Color fg) {
        // Opaque with no border painted, so the chosen background fills the button under
        // look-and-feels that honour these flags.
        b.setBackground(bg); b.setForeground(fg); b.setOpaque(true); b.setBorderPainted(false);
    }

    private String sizeText() {
        // The size column shows installed jar bytes, not the download size.
        return BrowserModel.bytes(entry.jarInstalledBytes);
    }

    /** What installing will download: the jar plus the components not already
        in place. */
    private String downloadText() {
        // Starts from the jar's download size and adds each component not already in place whose
        // download size is known; unknown sizes are skipped, and any approximate one prefixes the
        // total with "~". A 2 MB jar plus one missing approximate 40 MB component gives "~" and
        // the formatted 42 MB.
        long dl = entry.jarDownloadBytes;
        boolean approx = false;
        for (String c : entry.components) {
            if (model.isComponentSatisfied(c)) continue;               // already in place
            RepoIndex.ComponentSize s = model.index().componentSize(c, model.platform());
            if (s != null && s.downloadKnown()) {
                dl += s.downloadBytes;
                approx |= s.downloadApproximate;
            }
        }
        return (approx ? "~" : "") + BrowserModel.bytes(dl);
    }

    /** The catalogue gives a component an id; a person gives it a name. */
    static String componentName(String c) {
        // Ids without a mapping are returned unchanged.
        switch (c) {
            case "ffmpeg-gpl": return "FFmpeg";
            case "ytdlp":      return "yt-dlp";
            case "deno":       return "Deno";
            case "py-audioml": return "the Python audio tools";
            default:            return c;
        }
    }

    private static String joinNames(java.util.List<String> names) {
        // One name is returned as is; ["A","B","C"] gives "A, B and C", and ["A","B"] gives "A and
        // B".
        if (names.size() == 1) return names.get(0);
        return String.join(", ", names.subList(0, names.size() - 1))
             + " and " + names.get(names.size() - 1);
    }

    private static String parentOf(String p) {
        // Both separator kinds are checked, so "models/a/w.bin" gives "models/a"; with no
        // separator, or one only at index 0, the path comes back unchanged.
        int i = Math.max(p.lastIndexOf('\\'), p.lastIndexOf('/'));
        return i > 0 ? p.substring(0, i) : p;
    }

    String tooltip() {
        // Every catalogue string goes through esc before being appended, since Swing renders this
        // text as HTML.
        StringBuilder sb = new StringBuilder("<html>");
        sb.append("<b>").append(esc(entry.name)).append("</b> ").append(esc(entry.version));

        // Skins return from this branch; the component, model and platform sections below apply
        // only to other entries.
        if (entry.skin) {
            // A skin has no components: the jar is the whole download.
            sb.append("<br>Download: ").append(esc(BrowserModel.bytes(entry.jarDownloadBytes)))
              .append("<br>On disk: ").append(esc(BrowserModel.bytes(entry.jarInstalledBytes)))
              .append("<br>A skin is ready as soon as it is installed: choose it in"
                    + " Preferences › Skin.")
              .append("<br>Click its picture for a preview.");
            if (entry.license != null && !entry.license.isEmpty())
                sb.append("<br>Licence: ").append(esc(entry.license));
            return sb.append("</html>").toString();
        }

        // Download is the jar plus the components still to fetch; components
        // already in place are left out and named separately.
        List<String> have = new java.util.ArrayList<>();
        List<String> fetch = new java.util.ArrayList<>();
        // Each component goes into exactly one list, by the model's satisfied check, under its
        // display name.
        for (String c : entry.components)
            (model.isComponentSatisfied(c) ? have : fetch).add(componentName(c));
        sb.append("<br>Download: ").append(esc(downloadText()));
        if (!have.isEmpty()) sb.append(" &mdash; you already have ").append(esc(joinNames(have)));
        if (!fetch.isEmpty()) sb.append("<br>Includes: ").append(esc(joinNames(fetch)));

        // On disk once everything it needs is in place, reused tools included.
        long inst = entry.jarInstalledBytes;
        boolean known = true, approx = false;
        // Every component counts here, satisfied or not; any one without a known installed size
        // turns the whole figure into "unknown".
        for (String c : entry.components) {
            RepoIndex.ComponentSize s = model.index().componentSize(c, model.platform());
            if (s != null && s.installedKnown()) { inst += s.installedBytes; approx |= s.downloadApproximate; }
            else                                   known = false;
        }
        sb.append("<br>On disk with its tools: ")
          .append(known ? (approx ? "~" : "") + esc(BrowserModel.bytes(inst)) : "unknown");

        // Models are fetched on first use, not with the install; mention them.
        long models = 0; String where = null;
        // Only components with a positive model size count; the first non-empty path list supplies
        // the folder shown.
        for (String c : entry.components) {
            long m = model.index().modelDataBytes(c);
            if (m <= 0) continue;
            models += m;
            List<String> ps = model.index().modelDataPaths(c);
            if (where == null && !ps.isEmpty()) where = ps.get(0);
        }
        if (models > 0) {
            sb.append("<br>First use downloads ~").append(esc(BrowserModel.bytes(models))).append(" of models");
            if (where != null) sb.append(" (into ").append(esc(parentOf(where))).append(")");
        }

        if (entry.license != null && !entry.license.isEmpty())
            sb.append("<br>Licence: ").append(esc(entry.license));
        String pn = platformNote();
        if (pn != null) sb.append("<br><i>").append(esc(pn)).append("</i>");
        return sb.append("</html>").toString();
    }

    /** The catalogue's note for this platform, or "Not published for ..." when
        the entry lists platforms that don't include this one; otherwise null. */
    private String platformNote() {
        // A non-empty platform-specific note wins even when the platform is listed as supported.
        String note = entry.platformNotes.get(model.platform());
        if (note != null && !note.isEmpty()) return note;
        // An empty platforms list counts as published everywhere, so there is no note.
        if (entry.platforms.isEmpty() || entry.platforms.contains(model.platform()))
            return null;
        return "Not published for " + friendly(model.platform()) + ".";
    }

    /**
     * Matching is by prefix, so "mac-arm64" and "mac-x64" both add "Mac"; the order is always Win,
     * Mac, Linux, and trim drops the trailing space.
     */
    private String platformGlyphs() {
        StringBuilder sb = new StringBuilder();
        if (any(entry.platforms, "win"))   sb.append("Win ");
        if (any(entry.platforms, "mac"))   sb.append("Mac ");
        if (any(entry.platforms, "linux")) sb.append("Linux");
        return sb.toString().trim();
    }
    private static boolean any(List<String> ids, String p) {
        for (String s : ids) if (s.startsWith(p)) return true;
        return false;
    }
    static String friendly(String platformId) {
        // Any id that is neither a Windows nor a Mac id is called Linux.
        if (platformId.startsWith("win"))        return "Windows";
        if (platformId.equals("mac-arm64"))      return "Apple Silicon";
        if (platformId.equals("mac-x64"))        return "Intel Mac";
        if (platformId.startsWith("mac"))        return "macOS";
        return "Linux";
    }

    /** Icon cache folder; when unset, "icons" under the browser's cache folder. */
    static volatile File iconDir;

    private static File iconDir() {
        // The volatile field is read once so the null check and the returned value use the same
        // folder.
        File d = iconDir;
        return d != null ? d : new File(PluginBrowserLeaf.cacheDir(), "icons");
    }

    // Painted rather than set as a JLabel icon; without a cached image it
    // draws the name's first letter on a gradient.
    private JComponent icon(BrowserStyle st) {
        String letter = entry.name.isEmpty() ? "?" : entry.name.substring(0, 1).toUpperCase();
        // png may be null; the paint code checks it before reading.
        File png = CatalogCache.iconFile(iconDir(), entry.icon);
        JComponent c = new JComponent() {
            private java.awt.image.BufferedImage img;
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Loaded lazily on first paint and kept in img; a failed or empty read leaves img
                // null, so later paints try again and draw the letter meanwhile.
                if (img == null && png != null && png.isFile()) {
                    try { img = ImageIO.read(png); } catch (Exception ignore) { /* letter instead */ }
                }
                if (img != null) {
                    // Scaled to fill the whole icon area.
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);
                    // Stretched to the component's bounds without keeping the aspect ratio.
                    g2.drawImage(img, 0, 0, getWidth(), getHeight(), null);
                    g2.dispose();
                    return;
                }
                g2.setPaint(new GradientPaint(0, 0, st.accentLeft, getWidth(), getHeight(), st.buttonBgTop));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                g2.setColor(st.panelBorder);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                g2.setColor(st.textPrimary);
                g2.setFont(getFont().deriveFont(Font.BOLD, 22f));
                FontMetrics fm = g2.getFontMetrics();
                // x centres the text width; the baseline (height + ascent − descent) / 2 centres
                // the glyph box, e.g. height 49, ascent 21, descent 5 gives 32.
                g2.drawString(letter,
                        (getWidth() - fm.stringWidth(letter)) / 2,
                        (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                g2.dispose();
            }
        };
        c.setPreferredSize(new Dimension(ICON_W, ICON_H));
        c.setMinimumSize(new Dimension(ICON_W, ICON_H));
        // Only skins get the hand cursor and the click-to-preview listener.
        if (entry.skin) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            c.setToolTipText("Click to preview " + entry.name);
            c.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent ev) {
                    if (SwingUtilities.isLeftMouseButton(ev))
                        SkinPreviewWindow.show(c, entry);
                }
            });
        }
        return c;
    }

    // JButton doesn't wrap plain text; HTML with a fixed body width makes the
    // label wrap inside the fixed action column.
    private void setActionText(String s) {
        // & and < are escaped so label text cannot be read as markup.
        action.setText("<html><body style='width:90px'><center>"
                + s.replace("&", "&amp;").replace("<", "&lt;")
                + "</center></body></html>");
    }

    private static JLabel dim(BrowserStyle st, String text) {
        // A null text becomes an empty label.
        JLabel l = new JLabel(text == null ? "" : text);
        l.setForeground(st.textDim);
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 11f));
        return l;
    }

    private static String esc(String s) {
        // Null becomes an empty string, so callers can pass optional catalogue fields straight in.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

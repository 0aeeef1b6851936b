/*
 * Builds one row of the plugin browser for a single tool: a bold name and a status on the first
 * line, then wrapping lines for the installed plugins that use it, the uninstalled index plugins
 * that would, any model data downloaded on first use, and its path. Every fact is read from the
 * BrowserModel, its index and PluginStaging's pending removals once, in the constructor, so the
 * row shows a snapshot and must be rebuilt to reflect changes. getMaximumSize caps the height at
 * the preferred height, so a stretching parent layout can widen the row but not make it taller.
 */
package DrabeRel.PluginBrowser;

import DrabeRel.Plugin.PluginStaging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * One shared tool, worded in the user's terms rather than the tool list's:
 * which installed plugins use it, what else in the index would use it if
 * installed, where the files live, and the caveat that models some of the
 * tools download on first use are never deleted.
 */
final class ToolRow extends JPanel {

    ToolRow(String componentId, BrowserModel model) {
        BrowserStyle s = BrowserStyle.SITE;
        setOpaque(true);
        setBackground(s.panelBg);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, s.rowBorder),
                new EmptyBorder(8, 12, 8, 12)));
        // Two columns: the name takes the spare width and may shrink to nothing, while the status
        // keeps its preferred width.
        setLayout(new MigLayout("insets 0, gapy 2, fillx", "[0:pref, grow][pref!]", ""));

        JLabel name = new JLabel(capitalise(PluginRow.componentName(componentId)));
        name.setForeground(s.textActive);
        name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize() + 1f));
        add(name, "growx, wmin 0");

        BrowserModel.ToolState st = model.toolState(componentId);
        // With no recorded tool state, presence falls back to whether the component is satisfied.
        boolean present = st != null ? st.present : model.isComponentSatisfied(componentId);
        String status; Color statusColor = s.textDim;
        if (!present) {
            status = "Not installed";
        } else if (st != null && st.adopted) {
            status = "Using the copy already on this computer";
        } else {
            long free = model.toolFreeBytes(componentId);
            // The size suffix appears only for a positive byte count, so zero shows just
            // "Installed".
            status = "Installed" + (free > 0 ? " · " + BrowserModel.bytes(free) : "");
            statusColor = s.textActive;
        }
        JLabel statusL = dim(s, status);
        statusL.setForeground(statusColor);
        add(statusL, "wrap");

        List<String> users = model.toolUsers(componentId);
        List<String> would = model.toolWouldBeUsedBy(componentId);
        // Only a present, non-adopted tool gets the removal promises in the used-by wording below.
        boolean ours = present && (st == null || !st.adopted);
        // A tool already queued for removal is still on disk, but no installed
        // plugin uses it any more; it goes when QUP restarts.
        String rel = model.index().componentRelPath(componentId, model.index().isShared(componentId)
                ? null : firstOwner(model, componentId));
        // A null path makes going false, so the user list decides the wording.
        boolean going = rel != null && PluginStaging.pendingToolRemovals().contains(rel);
        String usedByLine;
        // A pending removal wins even when the user list is not empty.
        if (going) {
            usedByLine = "Used by: no installed plugin — removed when QUP restarts";
        } else if (users.isEmpty()) {
            usedByLine = "Used by: no installed plugin";
        } else if (users.size() == 1) {
            // For example, with users ["X"] and ours true, this reads "Used by: X — removed along
            // with it".
            usedByLine = "Used by: " + users.get(0)
                    + (ours ? " — removed along with it" : "");
        } else {
            usedByLine = "Used by: " + String.join(", ", users)
                    + (ours ? " — stays until the last of these is removed" : "");
        }
        // A throwaway dim label supplies the default label font for the wrapped text.
        add(new WrapText(usedByLine, s.textActive, dim(s, "").getFont()),
                "span 2, growx, wmin 0, wrap");

        if (!would.isEmpty()) {
            add(new WrapText("Also needed by: " + String.join(", ", would) + " (not installed)",
                    s.textDim, dim(s, "").getFont()), "span 2, growx, wmin 0, wrap");
        }
        long models = model.index().modelDataBytes(componentId);
        if (models > 0) {
            List<String> where = model.index().modelDataPaths(componentId);
            add(new WrapText("Plus ~" + BrowserModel.bytes(models) + " of models downloaded on first use"
                            + (where.isEmpty() ? "" : ", in " + String.join(", ", where))
                            + " — never deleted by QUP, since other programs may use them.",
                    s.textDim, dim(s, "").getFont()), "span 2, growx, wmin 0, wrap");
        }
        // The tooltip repeats the path because the small label may be cut off when the row is
        // narrow.
        if (present && st != null && st.path != null) {
            JLabel path = dim(s, st.path);
            path.setFont(path.getFont().deriveFont(Font.PLAIN, 10f));
            path.setToolTipText(st.path);
            add(path, "span 2, growx, wmin 0");
        }
    }

    /**
     * Returns the id of the first index entry listing the component, in plugins() order, or null
     * when none does.
     */
    private static String firstOwner(BrowserModel model, String componentId) {
        for (RepoIndex.Entry e : model.index().plugins()) {
            if (e.components.contains(componentId)) return e.id;
        }
        return null;
    }

    @Override public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    private static JLabel dim(BrowserStyle s, String text) {
        JLabel l = new JLabel(text);
        l.setForeground(s.textDim);
        return l;
    }

    /**
     * Changes no letter case; it only drops a leading "the ", so "the tool" becomes "tool".
     */
    private static String capitalise(String s) {
        return s.startsWith("the ") ? s.substring(4) : s;
    }
}

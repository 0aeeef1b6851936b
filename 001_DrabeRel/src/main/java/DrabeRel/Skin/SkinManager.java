package DrabeRel.Skin;

import DrabeRel.Utils.QUPDarkLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * QUP WinAMP Skin System - Central theme manager.
 *
 * Any panel can register itself as a repaint target and pick up live
 * theme and layout changes.
 *
 * Public entry points:
 *   registerRepaintTarget(JComponent)   - add a panel whose background
 *                                         should follow theme.panelBg and
 *                                         which should repaint on theme
 *                                         change.
 *   unregisterRepaintTarget(JComponent) - remove (e.g. on window close to
 *                                         avoid stale references).
 *   applyTheme(SkinTheme, LayoutConfig) - switch active theme+layout and
 *                                         propagate.
 *   refreshListFonts()                  - re-apply listFontSize to every
 *                                         JTable / JList in every open
 *                                         Window.
 *
 * A single "layout rebuilder" callback is held so it can be run when the
 * theme and layout are applied.
 */
public class SkinManager {

    /**
     * Singleton; use get() so every panel registers with the same list and rebuilder.
     */
    private SkinManager() {}

    private static final SkinManager INSTANCE = new SkinManager();

    public static SkinManager get() {
        return INSTANCE;
    }

    /** Components to repaint when the theme changes. */
    private final List<JComponent> repaintTargets = new ArrayList<>();

    /** Layout rebuilder callback, run after a theme is applied. */
    private Runnable layoutRebuilder = null;

    /**
     * Null and duplicate registrations are ignored, so a panel is recoloured once per theme change
     * however often it registers.
     */
    public void registerRepaintTarget(JComponent c) {
        if (c != null && !repaintTargets.contains(c)) {
            repaintTargets.add(c);
        }
    }

    /**
     * Removing an unregistered or null component does nothing.
     */
    public void unregisterRepaintTarget(JComponent c) {
        repaintTargets.remove(c);
    }

    /**
     * Only one rebuilder is held; a later call replaces the earlier one, and null disables it.
     */
    public void setLayoutRebuilder(Runnable rebuilder) {
        this.layoutRebuilder = rebuilder;
    }

    /**
     * Apply both theme and layout on the EDT, then repaint everything.
     * Also refreshes QUPDarkLaf so standard dialogs pick up the new theme.
     */
    public void applyTheme(SkinTheme theme, LayoutConfig layout) {
        // Everything runs later on the EDT, so the theme is not active yet when this method
        // returns; two quick calls apply in call order.
        SwingUtilities.invokeLater(() -> {
            SkinTheme.setActive(theme);
            LayoutConfig.setActive(layout);
            // Runs after the active theme and layout are set, so the refreshed look and feel reads
            // the new values.
            QUPDarkLaf.refresh();
            // The list is iterated on the EDT; registering or unregistering from inside a repaint
            // here would throw ConcurrentModificationException.
            for (JComponent c : repaintTargets) {
                c.setBackground(theme.panelBg);
                c.revalidate();
                c.repaint();
            }
            // Runs after the repaint targets are recoloured and before the window walk, so
            // components it creates still get their list fonts updated below.
            if (layoutRebuilder != null) layoutRebuilder.run();
            // Walk every open Window and update its JTables / JLists.
            for (Window w : Window.getWindows()) {
                updateListFonts(w, theme.listFontSize);
                w.revalidate();
                w.repaint();
            }
        });
    }

    /**
     * Re-apply the current active theme's listFontSize to every
     * JTable / JList in the application.
     */
    public void refreshListFonts() {
        SwingUtilities.invokeLater(() -> {
            // Reads the theme at run time on the EDT, so a pending applyTheme queued earlier is
            // already active.
            SkinTheme theme = SkinTheme.get();
            for (Window w : Window.getWindows()) {
                updateListFonts(w, theme.listFontSize);
                w.revalidate();
                w.repaint();
            }
        });
    }

    /**
     * Recursive walk over the whole component tree, so nested tables and lists inside scroll panes
     * are reached.
     */
    private void updateListFonts(Container container, int fontSize) {
        // Colours come from the theme that applies to this container.
        SkinTheme theme = SkinTheme.of(container);
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
        // Six pixels of padding, e.g. size 12 gives 18 px rows.
        int rowHeight = fontSize + 6;
        for (Component c : container.getComponents()) {
            if (c instanceof JTable t) {
                t.setFont(f);
                t.setRowHeight(rowHeight);
                t.setBackground(theme.panelBg);
                t.setForeground(theme.textPrimary);
                t.setGridColor(theme.panelBorder);
                t.setSelectionBackground(theme.vfdOn);
                t.setSelectionForeground(Color.WHITE);
                if (t.getTableHeader() != null) {
                    t.getTableHeader().setBackground(theme.panelBgDark);
                    t.getTableHeader().setForeground(theme.textPrimary);
                }
            } else if (c instanceof JList<?> l) {
                l.setFont(f);
                l.setFixedCellHeight(rowHeight);
                l.setBackground(theme.panelBg);
                l.setForeground(theme.textPrimary);
                l.setSelectionBackground(theme.vfdOn);
                l.setSelectionForeground(Color.WHITE);
            }
            // JTable and JList are Containers too, so their children are also walked.
            if (c instanceof Container cc) updateListFonts(cc, fontSize);
        }
    }

    /**
     * Theme-only variant. Layout is read from LayoutConfig.get().
     */
    public void applyTheme(SkinTheme theme) {
        // Keeps the current layout and only swaps the theme.
        applyTheme(theme, LayoutConfig.get());
    }
}

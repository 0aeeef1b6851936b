package DrabeRel.Docking;

import DrabeRel.BuildInfo;
import DrabeRel.Main;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Utils.AppIcon;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The title bar, geometry handling and context menu shared by {@link FloatingWindow} (an
 * independent float) and {@link FloatingDialog} (a float owned by another window). Both hosts
 * present identically; an owned float omits Always on Top from its menu.
 */
final class FloatingChrome {

    private final Window window;
    private final DockablePane pane;
    private final JPanel contentHolder;
    private final boolean owned;

    // Shade (collapse-to-title-bar) state; preShadeHeight remembers the full height for un-shade.
    private boolean shaded = false;
    private int preShadeHeight = -1;
    private Dimension preShadeMin;

    FloatingChrome(Window window, DockablePane pane, JComponent content, boolean owned) {
        this.window = window;
        this.pane = pane;
        this.owned = owned;
        window.setIconImages(AppIcon.images());

        // Resize grip only on floats that can be stretched.
        SkinnedTitleBar.ResizeMode mode = pane.isResizable()
                ? SkinnedTitleBar.ResizeMode.CORNER_ONLY
                : SkinnedTitleBar.ResizeMode.NONE;

        // Closing is handled by the window listener below.
        if (window instanceof JFrame) ((JFrame) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        if (window instanceof JDialog) ((JDialog) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // The title bar also shows the version text for the status and waveforms panes.
        JPanel skinnedContent = SkinnedTitleBar.install(window, pane.getTitle(), showsVersion(pane) ? BuildInfo.version : null, false, mode);
        SkinIds.registerChrome(window, pane.getKey());
        contentHolder = new JPanel(new BorderLayout(0, 0));
        contentHolder.setOpaque(false);
        contentHolder.add(content, BorderLayout.CENTER);
        skinnedContent.add(contentHolder, BorderLayout.CENTER);

        SkinnedTitleBar.setContextMenu(window, buildContextMenu());

        // The title bar's minimize button shades this float when the pane supports it.
        if (pane.supportsShade()) SkinnedTitleBar.setMinimizeAction(window, this::toggleShade);
        if (!pane.showMinimizeButton()) SkinnedTitleBar.setMinimizeButtonVisible(window, false);

        Dimension pref = pane.getFloatPreferredSize();
        // A pane that pins its content to an exact size gets that size on the content holder.
        Dimension contentSize = pane.getFloatContentSize();
        if (contentSize != null) contentHolder.setPreferredSize(contentSize);
        // Restore the last session's geometry if we have it, else size per the pane's hints.
        Rectangle persisted = WindowLayoutConfig.get().getFloatBounds(pane.getKey());
        if (pane.isResizable()) {
            // The minimum size is set before the saved size is applied, and the saved size is
            // floored again. An old save smaller than a raised minimum comes back at the minimum.
            window.setMinimumSize(pane.getMinFloatSize());
            if (persisted != null) {
                window.setSize(Math.max(persisted.width,  pane.getMinFloatSize().width),   // re-apply, floored
                               Math.max(persisted.height, pane.getMinFloatSize().height));
            } else if (pref != null) {
                window.setSize(pref);
            } else {
                window.pack();
            }
        } else {
            // Fixed-size pane → non-resizable, sized to its preferred size.
            if (window instanceof Frame) ((Frame) window).setResizable(false);
            if (window instanceof Dialog) ((Dialog) window).setResizable(false);
            if (pref != null) window.setSize(pref);
            else             window.pack();
        }
        if (persisted != null) {
            // Re-apply the saved position, clamped onto the visible desktop so a window last left
            // on a monitor that is gone does not open offscreen.
            Rectangle want = new Rectangle(persisted.x, persisted.y,
                                           window.getWidth(), window.getHeight());
            Rectangle use = WindowLayoutConfig.clampToVisibleDesktop(want);
            window.setLocation(use.x, use.y);
            if (use.width != window.getWidth() || use.height != window.getHeight()) {
                window.setSize(use.width, use.height);
            }
        } else {
            // With no saved geometry, a null argument centers the window on the screen.
            window.setLocationRelativeTo(null);
        }

        // Window snapping on user drag/resize.
        SkinnedTitleBar.setLocationInterceptor(window, (w, x, y) -> WindowSnapController.snapLocation(w, x, y));
        SkinnedTitleBar.setBoundsInterceptor(window, (w, r) -> WindowSnapController.snapBounds(w, r));

        // Save the geometry on move/resize, and register for snapping while open.
        window.addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e)   { persistGeometry(); }
            @Override public void componentResized(ComponentEvent e) { persistGeometry(); }
        });
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // Per-pane close behaviour: quit, hide in place, or dock everything back.
                switch (pane.floatCloseAction()) {
                    case QUIT:    Main.confirmAndExit(window); break;
                    case HIDE:    pane.hideFloatingWindow();   break;
                    case REDOCK:
                    // REDOCK re-docks every pane, not only this one. It shares the default branch.
                    default:      DockablePane.setAllDocked(true);             break;
                }
            }
            @Override public void windowOpened(WindowEvent e) {
                WindowSnapController.register(window);
                WindowGroup.register(window);
            }
            @Override public void windowClosed(WindowEvent e) {
                // Drop the interceptors so they don't keep this window's state reachable.
                SkinnedTitleBar.setLocationInterceptor(window, null);
                SkinnedTitleBar.setBoundsInterceptor(window, null);
                SkinnedTitleBar.setMinimizeAction(window, null);
                WindowSnapController.unregister(window);
                WindowGroup.unregister(window);
            }
        });
    }

    /** Detach the content so the host can dispose the window. */
    void detachContent() {
        contentHolder.removeAll();
        contentHolder.revalidate();
        contentHolder.repaint();
    }

    boolean isShaded() { return shaded; }

    /** Toggle the shade: collapse to the title bar (hiding the body) or restore the body and the
     *  full height. */
    void toggleShade() {
        if (!shaded) {
            // The full height is saved before packing so un-shade and persistGeometry can restore
            // it. The width is read now because pack() may change it.
            preShadeHeight = window.getHeight();
            int w = window.getWidth();
            contentHolder.setVisible(false);
            shaded = true;
            WindowLayoutConfig.get().setFloatShaded(pane.getKey(), true);
            // The minimum height would hold the body open, so only the width floor is kept.
            if (pane.isResizable()) {
                preShadeMin = window.getMinimumSize();
                window.setMinimumSize(new Dimension(preShadeMin.width, 0));
            }
            window.pack();                                  // shrink to the caption (body hidden)
            // pack() sets both dimensions. Only the new height, which is just the caption, is
            // kept.
            window.setSize(w, window.getHeight());          // keep the width
            // Panes that opt in swap the shown title to the live now-playing line.
            if (pane.shadeShowsNowPlaying()) Main.setShadeTitleTarget(window);
        } else {
            contentHolder.setVisible(true);
            shaded = false;
            WindowLayoutConfig.get().setFloatShaded(pane.getKey(), false);
            if (pane.isResizable() && preShadeMin != null) window.setMinimumSize(preShadeMin);
            int w = window.getWidth();
            // If no height was ever saved, preShadeHeight is still -1. The height then falls back
            // to the window's preferred height.
            window.setSize(w, preShadeHeight > 0 ? preShadeHeight : window.getPreferredSize().height);
            if (pane.shadeShowsNowPlaying()) {              // back to the pane's static title
                Main.setShadeTitleTarget(null);
                SkinnedTitleBar.setTitleText(window, pane.getTitle());
            }
        }
    }

    /** Save this window's geometry. Skipped when invisible. While shaded the live height is just
     *  the caption, so {@code preShadeHeight} is stored instead. */
    private void persistGeometry() {
        // Skipped while hidden, so moves or resizes made while invisible do not overwrite the
        // saved geometry.
        if (!window.isVisible()) return;
        Rectangle r = window.getBounds();
        // A copy of the bounds is edited, not the window. The live window stays collapsed while
        // the full height is saved.
        if (shaded && preShadeHeight > 0) r.height = preShadeHeight;
        WindowLayoutConfig.get().setFloatBounds(pane.getKey(), r);
    }

    /** The float's context menu: Dock, Always on Top for a non-owned float, and the application
     *  menu. */
    private JPopupMenu buildContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                // "Dock" re-docks all panes, not just this one.
                JMenuItem dock = new JMenuItem("Dock");
                dock.addActionListener(a -> DockablePane.setAllDocked(true));
                menu.add(dock);
                // Owned floats get no Always on Top item, because their stacking follows the
                // owner.
                if (!owned) {
                    JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", pane.isAlwaysOnTop());
                    aot.addActionListener(a -> pane.setAlwaysOnTop(aot.isSelected()));
                    menu.add(aot);
                }
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        return menu;
    }

    /** Panes whose float title carries the app version string: "status" and "waveforms". */
    private static boolean showsVersion(DockablePane pane) {
        String k = pane.getKey();
        return "status".equals(k) || "waveforms".equals(k);
    }
}

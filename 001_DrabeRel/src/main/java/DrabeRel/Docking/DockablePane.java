package DrabeRel.Docking;

import DrabeRel.Main;
import DrabeRel.Skin.SkinIds;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * A titled pane of the shell, identified by {@link #getKey()}, that can be
 * {@linkplain #dock() docked} into the chrome or {@linkplain #undock() floated} into its own
 * window. Docked state, float geometry, shade, visibility and always-on-top are persisted under
 * the pane's key through {@link WindowLayoutConfig}.
 *
 * <p>The docked body is {@link #getDockedSlot()} (a {@link DockedTitleStrip} over the content),
 * unless the subclass names a fixed {@link #dockedCell()}. On {@link #undock()} the content is
 * reparented into a {@link FloatingWindow} or, when {@link #floatOwner()} is set, a
 * {@link FloatingDialog}; on {@link #dock()} it goes back.</p>
 */
public abstract class DockablePane {

    /*──── identity + content supplied by the subclass ────*/

    /** Persisted key. */
    public abstract String getKey();

    /** Title shown on the docked title strip and the float window. */
    public abstract String getTitle();

    /** The content to paint, in either home. */
    public abstract JComponent getContent();

    /**
     * True if this pane can be resized. Docked, the content then grows into the slot; floating,
     * the float window is resizable rather than fixed.
     */
    public abstract boolean isResizable();

    /** Preferred float-window size, or {@code null} to let the window pack itself. */
    public abstract Dimension getFloatPreferredSize();

    /** Floor for a FLOATING, resizable pane's window — the shrink limit the user can drag it
     *  down to. Only meaningful when {@link #isResizable()} is true. Override to honour a pane's
     *  own minimum content size. */
    public Dimension getMinFloatSize() {
        // The default floor in pixels applies only while floating and resizable. The window cannot
        // be dragged smaller than 200 by 120.
        return new Dimension(200, 120);
    }

    /** Exact size to fix the float's content holder to, or {@code null} to let the content size
     *  to its own preferred size. */
    public Dimension getFloatContentSize() { return null; }

    /** True if the pane is the top anchor of the chrome. */
    public boolean isAnchor() { return false; }

    /*──── runtime state ────*/

    protected boolean docked = true;
    protected boolean alwaysOnTop = false;

    private JPanel dockedSlot;          // own content slot: title strip + body
    private FloatingHost floater;       // live float container, null when docked

    public final boolean isDocked() { return docked; }
    public final boolean isAlwaysOnTop() { return alwaysOnTop; }

    /** The float container currently hosting this pane, or {@code null} when docked. */
    public final Window getFloatingWindow() { return floater == null ? null : floater.window(); }

    /**
     * The container this pane's content is placed into while DOCKED. {@code null} (the default)
     * means the pane uses its own {@link #getDockedSlot()} (title strip + body). A pane that lives
     * in a fixed, shared cell overrides this to return that cell's container; the content is then
     * added there in the center, without an own title strip.
     */
    protected Container dockedCell() { return null; }

    /**
     * The window to own this pane's float window when UNDOCKED. {@code null} (the default) opens
     * an independent {@link FloatingWindow}; otherwise a {@link FloatingDialog} owned by the
     * returned window is used.
     */
    protected Window floatOwner() { return null; }

    /**
     * Whether {@link #undock()} creates its own float window. Default {@code true}. A pane that
     * floats inside a shared window moves its content itself and returns {@code false} here.
     */
    protected boolean hasOwnFloatingWindow() { return true; }

    /** Hook fired at the start of {@link #undock()}, BEFORE content moves. No-op by default. */
    protected void beforeUndock() { }

    /** Whether the pane is listed in the floating-windows menu. Default {@code true}. */
    public boolean listedInWindowsMenu() { return true; }

    /** Whether shading this pane's float window swaps the shown title to the live now-playing
     *  line. Default {@code true}. */
    public boolean shadeShowsNowPlaying() { return true; }

    /** Whether this pane's floating window is currently shaded (collapsed to its title bar). */
    public final boolean isShaded() { return floater != null && floater.isShaded(); }

    /*──── lifecycle notifications ────*/

    // Fired whenever the pane's shown/hidden state may have changed: dock(), undock(), and the
    // float hide/show.
    private final List<Runnable> showingListeners = new CopyOnWriteArrayList<>();

    public final void addShowingListener(Runnable r) { if (r != null) showingListeners.add(r); }

    /** Notify that this pane's showing-state changed. Subclasses that change visibility without
     *  the framework firing it call this themselves. */
    protected final void fireShowingChanged() {
        // The list is copy-on-write, so a listener may add listeners during the loop without a
        // ConcurrentModificationException. One listener that throws does not stop the rest.
        for (Runnable r : showingListeners) {
            try { r.run(); } catch (RuntimeException ex) {
                System.err.println("[DockablePane] showing listener threw: " + ex);
            }
        }
    }

    /*──── docked slot ────*/

    /** This pane's own slot panel (title strip over body), created lazily. The player places it
     *  into its layout and never has to reach into the content. */
    public final JPanel getDockedSlot() {
        if (dockedSlot == null) {
            // The first row is fixed to the strip's preferred height. The second row takes all the
            // remaining height for the body.
            dockedSlot = new JPanel(new MigLayout("insets 0, gap 0, fillx, filly", "[grow,fill]", "[pref!][grow,fill]"));
            DockedTitleStrip dockedTitle = new DockedTitleStrip(this);
            SkinIds.dockedTitle(dockedTitle, getKey());
            dockedSlot.add(dockedTitle, "growx, wrap");
            // A pane that is already floating when the slot is first built gets an empty, hidden
            // slot. Its content is added later by dock().
            if (docked) dockedSlot.add(getContent(), contentConstraint());
            dockedSlot.setVisible(docked);
        }
        return dockedSlot;
    }

    private String contentConstraint() {
        // Resizable → fill the slot; fixed → keep the preferred width, centered.
        return isResizable() ? "grow" : "growy, align center";
    }

    /*──── dock / undock ────*/

    /** Re-dock: tear down the float and place the content back in its docked home. Idempotent. */
    public final void dock() {
        // docked is set before any work is done. A re-entrant dock() reached through the listeners
        // or hooks below therefore returns at once.
        if (docked) return;
        docked = true;
        JComponent content = getContent();
        // The content is detached before dispose so that the live component outlives its float
        // window and can be re-added below.
        if (floater != null) {                                     // tear down the float (body intact)
            floater.detachContent();
            floater.window().setVisible(false);
            floater.window().dispose();
            floater = null;
        }
        // Home: the fixed dock cell when the subclass names one, else our own slot.
        Container cell = dockedCell();
        Container slot;
        if (cell != null) {
            // A fixed cell is expected to use BorderLayout. The content goes in the center and
            // gets no title strip of its own.
            cell.add(content, BorderLayout.CENTER);
            slot = cell;
        } else {
            JPanel own = getDockedSlot();
            // Adding the content to a new parent takes it out of the float holder, if it is still
            // there. The constraint matches the one getDockedSlot uses.
            own.add(content, contentConstraint());
            own.setVisible(true);
            slot = own;
        }
        slot.revalidate();
        slot.repaint();
        // Re-run the hosting window's layout so the returned content is laid out.
        java.awt.Window ancestor = SwingUtilities.getWindowAncestor(slot);
        if (ancestor != null) { ancestor.revalidate(); ancestor.repaint(); }
        onDocked();
        // Persistence runs after the hooks and before listeners fire. Listeners that read the
        // config therefore already see the new docked state.
        WindowLayoutConfig.get().setDocked(getKey(), true);
        if (!bulkDocking) triggerLayoutRebuild();
        fireShowingChanged();
    }

    /** Tear out: pull the content out of its docked home and, unless the pane floats inside a
     *  shared window, into its own float window. Idempotent. */
    public final void undock() {
        if (!docked) return;
        // The hook runs while docked is still true, so the subclass sees its content in the docked
        // home.
        beforeUndock();
        docked = false;
        JComponent content = getContent();
        Container cell = dockedCell();
        if (cell != null) {                                        // un-fill the fixed dock cell
            cell.remove(content);
            cell.revalidate();
            cell.repaint();
        } else if (dockedSlot != null) {                           // hide the own slot
            // The slot only holds the content if getDockedSlot() was ever called. When it was
            // never built there is nothing to remove.
            dockedSlot.remove(content);
            dockedSlot.setVisible(false);
            dockedSlot.revalidate();
            dockedSlot.repaint();
        }
        // When this returns false, floater stays null. getFloatingWindow(), isShaded() and the
        // float controls then all act as if there were no float.
        if (hasOwnFloatingWindow()) {                              // shared-window panes move content themselves
            Window owner = floatOwner();
            if (owner != null) {
                floater = new FloatingDialog(owner, this, content);
            } else {
                floater = new FloatingWindow(this, content);
                // Always-on-top is set only on an independent frame. An owned dialog keeps its
                // owner's stacking, which matches setAlwaysOnTop below.
                floater.window().setAlwaysOnTop(alwaysOnTop);
            }
            // The window is shown first and the persisted state is applied after. A float
            // remembered as hidden can therefore appear briefly before it is hidden.
            floater.window().setVisible(true);
            restoreFloatState();                                   // shade + hidden state
        }
        // Re-run the hosting window's layout so the vacated space is reclaimed.
        java.awt.Window ancestor = dockedSlot != null ? SwingUtilities.getWindowAncestor(dockedSlot) : null;
        if (ancestor != null) { ancestor.revalidate(); ancestor.repaint(); }
        onUndocked();
        WindowLayoutConfig.get().setDocked(getKey(), false);
        if (!bulkDocking) triggerLayoutRebuild();
        fireShowingChanged();
    }

    /**
     * Toggling moves every pane, not only this one, so all panes stay in the same docked state. A
     * call made while a bulk move is already running does nothing.
     */
    public final void toggleDocked() { setAllDocked(!docked); }

    /*──── bulk move ────*/

    // While a bulk move runs, nested setAllDocked calls are ignored and the per-pane layout
    // rebuild is suppressed; a single rebuild runs at the end instead.
    private static boolean bulkDocking = false;

    /** Dock (true) or undock (false) every registered pane together as one consistent set. */
    public static void setAllDocked(boolean dockAll) {
        // This is a plain static flag with no locking. It assumes every dock and undock call
        // arrives on one thread, the Swing event thread.
        if (bulkDocking) return;
        bulkDocking = true;
        boolean changed = false;
        try {
            for (DockablePane p : WindowRegistry.all()) {
                // dock() and undock() see bulkDocking set, so each skips its own rebuild here. The
                // single rebuild runs after the loop, and only if at least one pane actually
                // moved.
                if (p.docked != dockAll) { if (dockAll) p.dock(); else p.undock(); changed = true; }
            }
        } finally { bulkDocking = false; }
        if (changed) triggerLayoutRebuild();                       // one rebuild for the whole set
    }

    /*──── float-window controls ────*/

    /** What closing this pane's floating window does: re-dock all panes, hide the float in place,
     *  or quit the application. */
    public enum FloatClose { REDOCK, HIDE, QUIT }

    /** How closing this pane's floating window is handled (see {@link FloatClose}). Default
     *  {@link FloatClose#REDOCK}. */
    public FloatClose floatCloseAction() { return FloatClose.REDOCK; }

    /** Whether the float window can be shaded (collapsed to its title bar). Default
     *  {@code false}. */
    public boolean supportsShade() { return false; }

    /** Whether the float window shows a minimize button. Default {@code true}. */
    public boolean showMinimizeButton() { return true; }

    /** Hide this pane's floating window in place (it stays floating). */
    public void hideFloatingWindow() {
        // When docked, the window is neither hidden nor persisted, but listeners are still
        // notified.
        if (floater != null) {
            floater.window().setVisible(false);
            if (remembersVisibility()) WindowLayoutConfig.get().setFloatVisible(getKey(), false);
        }
        fireShowingChanged();
    }

    /** Show this pane's floating window and bring it to the front. The counterpart to
     *  {@link #hideFloatingWindow()}. */
    public void showFloatingWindow() {
        if (floater != null) {
            floater.window().setVisible(true);
            floater.window().toFront();
            if (remembersVisibility()) WindowLayoutConfig.get().setFloatVisible(getKey(), true);
        }
        fireShowingChanged();
    }

    /** Toggle the shade (collapse to title bar) / restore for this pane's floating window. No-op
     *  for non-shadeable panes or when docked. */
    public final void toggleShade() {
        if (floater != null && supportsShade()) floater.toggleShade();
    }

    /** True when this pane's float visibility should be persisted. Every float remembers except
     *  one whose close action quits. */
    protected boolean remembersVisibility() { return floatCloseAction() != FloatClose.QUIT; }

    /** Re-apply the persisted shade and visibility to a just-built floater. */
    private void restoreFloatState() {
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        // The shade is toggled only when the saved and live states differ. Toggling twice would
        // otherwise restore the body.
        if (supportsShade() && cfg.isFloatShaded(getKey()) && !floater.isShaded()) floater.toggleShade();
        // A pane whose float close action is QUIT never restores as hidden, so it cannot reopen
        // invisible.
        if (remembersVisibility() && !cfg.isFloatVisible(getKey())) floater.window().setVisible(false);
    }

    /** Whether this pane is currently on screen: docked, or floating with its window visible. */
    public boolean isWindowShowing() {
        return docked || (floater != null && floater.window().isVisible());
    }

    /** Keep this pane's floating window above other windows; the choice is persisted. */
    public final void setAlwaysOnTop(boolean on) {
        alwaysOnTop = on;
        // Only applied to an independent float; an owned float follows its owner's stacking.
        if (floater != null && floatOwner() == null) floater.window().setAlwaysOnTop(on);
        WindowLayoutConfig.get().setAlwaysOnTop(getKey(), on);
    }

    /*──── context menu ────*/

    /**
     * Attach a right-click menu to the given component offering Undock/Dock, Always on Top
     * (when floating) and the application menu.
     */
    public final void attachContextMenu(JComponent target) {
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The menu is rebuilt every time it opens, so the Dock/Undock label and the Always
                // on Top item follow the current state.
                menu.removeAll();
                JMenuItem toggle = new JMenuItem(docked ? "Undock" : "Dock");
                toggle.addActionListener(a -> toggleDocked());
                menu.add(toggle);
                if (!docked) {
                    JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", alwaysOnTop);
                    aot.addActionListener(a -> setAlwaysOnTop(aot.isSelected()));
                    menu.add(aot);
                }
                // Append the application menu items.
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        target.setComponentPopupMenu(menu);
    }

    /*──── layout rebuild ────*/

    // Late-bound callback run after a dock/undock (or once after a bulk move).
    private static Runnable layoutRebuilder;
    public static void setLayoutRebuilder(Runnable r) { layoutRebuilder = r; }
    private static void triggerLayoutRebuild() {
        // The callback is read once into a local. A concurrent setLayoutRebuilder(null) then
        // cannot null it between the check and the run.
        Runnable r = layoutRebuilder;
        if (r != null) try { r.run(); } catch (RuntimeException ex) {
            System.err.println("[DockablePane] layout rebuilder threw: " + ex);
        }
    }

    /*──── UI hooks ────*/

    /** Hook fired once docked. Default no-op. */
    protected void onDocked() { }

    /** Hook fired once floated. Default no-op. */
    protected void onUndocked() { }

    /*──── float-window callbacks ────*/

    /** Called when the float is closed: re-docks every pane if this one is floating. */
    final void floaterClosed() {
        // Closing any floating pane re-docks all of them, not only this one.
        if (!docked) setAllDocked(true);
    }
}

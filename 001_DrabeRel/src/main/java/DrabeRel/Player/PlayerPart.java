package DrabeRel.Player;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowSnapController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * One independently detachable part of the Player window, identified by a stable key used by
 * the layout config.
 */
public class PlayerPart extends DockablePane {

    private final String key;
    private final String title;
    private final JComponent content;
    private final Container cell;
    private final int floatWidth;
    private final int floatHeight;
    private final boolean resizable;
    /** The Player itself: closing its window quits, and it is the anchor the others snap to. */
    private final boolean owner;
    /** Parent window for non-owner parts (the owner's floating window), resolved lazily. */
    private Supplier<Window> ownerWindow = () -> null;
    /** Last height of {@link #cell} while docked, used as a fallback float height. */
    private int dockedHeight;

    public PlayerPart(String key, String title, JComponent content, Container cell,
                      int floatWidth, int floatHeight, boolean resizable, boolean owner) {
        this.key = key;
        this.title = title;
        this.content = content;
        this.cell = cell;
        this.floatWidth = floatWidth;
        this.floatHeight = floatHeight;
        this.resizable = resizable;
        this.owner = owner;
    }

    /** Wire the resolver for the owner's floating window. */
    void setOwnerWindow(Supplier<Window> w) { this.ownerWindow = w != null ? w : () -> null; }

    public boolean isOwnerPart() { return owner; }

    @Override public String getKey() { return key; }
    @Override public String getTitle() { return title; }
    @Override public JComponent getContent() { return content; }
    @Override public boolean isResizable() { return resizable; }

    @Override
    public Dimension getFloatPreferredSize() { return null; }

    @Override
    public Dimension getMinFloatSize() { return new Dimension(120, 40); }

    /** Capture the part's current docked height so a later float can reuse it (see
     *  {@link #dockedHeight}). */
    void rememberDockedHeight() { dockedHeight = cell != null && cell.isShowing() ? cell.getHeight() : 0; }

    @Override
    public Dimension getFloatContentSize() {
        // Height fallback order: configured float height, then the last docked height, then the
        // layout's preferred height, then the content's preferred height. Width is always
        // floatWidth.
        int h = this.floatHeight;
        if (h <= 0) h = dockedHeight;
        if (h <= 0 && content.getLayout() != null)
            h = content.getLayout().preferredLayoutSize(content).height;
        if (h <= 0) h = content.getPreferredSize().height;
        return new Dimension(floatWidth, h);
    }

    @Override
    protected Container dockedCell() { return cell; }

    /** The cell's parent when it has one, else the cell itself. */
    public Component dockedCellComponent() { return cell.getParent() != null ? cell.getParent() : cell; }

    @Override
    protected Window floatOwner() { return owner ? null : ownerWindow.get(); }

    /** Closing the owner part quits the app; closing any other part hides it. */
    @Override
    public FloatClose floatCloseAction() { return owner ? FloatClose.QUIT : FloatClose.HIDE; }

    @Override
    public boolean supportsShade() { return true; }

    @Override
    public boolean shadeShowsNowPlaying() { return false; }

    /** The owner part is kept off the Windows menu; the other parts are listed. */
    @Override
    public boolean listedInWindowsMenu() { return !owner; }

    /** Only the owner part is an anchor the others snap to. */
    @Override
    public boolean isAnchor() { return owner; }

    /**
     * Fit the floating window's height to its content's preferred height, keeping its width.
     * No-op while docked, shaded, or before the content has a height.
     */
    public void fitHeightToContent() {
        Window w = getFloatingWindow();
        if (w == null || isShaded() || content.getHeight() <= 0) return;
        // The chrome is whatever the window adds around the content. For example, a 130 px window
        // around 100 px of content gives 30; a preferred height of 120 then gives need = 150.
        int chrome = w.getHeight() - content.getHeight();
        // The result is never below the minimum float height of 40.
        int need = Math.max(getMinFloatSize().height, chrome + content.getPreferredSize().height);
        Dimension min = w.getMinimumSize();
        int oldMinH = min.height;
        // An unchanged minimum means there is nothing to do. A window the user made taller than
        // the old minimum keeps its height.
        if (need == oldMinH) return;
        // Set the new minimum first so the resize below is not clamped by the old one; resize
        // only when the window is too short or still sits at the old minimum.
        w.setMinimumSize(new Dimension(min.width, need));
        if (w.getHeight() < need || w.getHeight() == oldMinH) w.setSize(w.getWidth(), need);
    }

    /** The owner part's floating window becomes an anchor for the other windows to snap to. */
    @Override
    protected void onUndocked() {
        // Only the owner's window becomes a snap anchor.
        if (!owner) return;
        Window w = getFloatingWindow();
        if (w != null) WindowSnapController.registerAnchor(w);
    }
}

package DrabeRel.Utils;

import java.awt.Rectangle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The context menu shared by the video windows (CDG singer window, DJ visuals): Fullscreen on,
 * Always on top and Reset Position. Each change is followed by the window's own persist call.
 */
public final class VideoWindowShell {

    private VideoWindowShell() {}

    public static JPopupMenu standardMenu(JFrameBorderless frame, Runnable persist, Runnable resetPos) {
        JPopupMenu menu = new JPopupMenu();
        addStandardItems(menu, frame, persist, resetPos);
        return menu;
    }

    /** resetPos may be null: the window then offers no Reset Position item. */
    public static void addStandardItems(JPopupMenu menu, JFrameBorderless frame, Runnable persist, Runnable resetPos) {
        // Ticked means fullscreen, the inverse of windowedMode.
        JCheckBoxMenuItem full = new JCheckBoxMenuItem("Fullscreen on", !frame.windowedMode);
        full.addActionListener(e -> {
            // The tick is not read; the window flips whatever state it is in, and the menu
            // listener sets the tick again on the next open.
            frame.toggleFullScreen();
            persist.run();
        });
        JCheckBoxMenuItem onTop = new JCheckBoxMenuItem("Always on top", frame.isAlwaysOnTop());
        onTop.addActionListener(e -> {
            // Swing has already flipped the tick when this runs, so isSelected() is the new state.
            frame.setAlwaysOnTop(onTop.isSelected());
            persist.run();
        });
        // The ticks follow the window's state each time the menu opens.
        menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                full.setSelected(!frame.windowedMode);
                onTop.setSelected(frame.isAlwaysOnTop());
            }
            @Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) { }
        });
        menu.add(full);
        menu.add(onTop);
        if (resetPos != null) {
            JMenuItem reset = new JMenuItem("Reset Position");
            reset.addActionListener(e -> {
                resetPos.run();
                // persist runs after resetPos so the stored position is the reset one.
                persist.run();
            });
            menu.add(reset);
        }
    }

    /** Leaves fullscreen and puts the window, w x h, centred over owner (or the screen without one). */
    public static void resetOver(JFrameBorderless frame, JFrame owner, int w, int h) {
        // Fullscreen is left before the new size and position are set.
        frame.goToWindowedMode();
        // A hidden owner is not used; the area is then the screen the window is on.
        Rectangle r = (owner != null && owner.isShowing())
                ? owner.getBounds()
                : frame.getGraphicsConfiguration().getBounds();
        // Owner at x 100, width 1000, w 400: x = 100 + 300 = 400. A window larger than the area
        // gets a negative offset and sticks out on both sides.
        frame.updateSizeAndPosition(r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h);
    }
}

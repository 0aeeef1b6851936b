package DrabeRel.Docking;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.MenuSelectionManager;
import javax.swing.Timer;

/**
 * Keeps a set of QUP windows that a user treats as ONE application from drifting
 * behind each other.
 *
 * QUP's windows are independent top-level windows; when focus enters the app
 * from outside, the other visible windows of the group are brought forward
 * together with the one the user clicked.
 *
 * This is deliberately NOT always-on-top: that would bury other programs.
 */
public class WindowGroup {

    private WindowGroup() {}

    private static final CopyOnWriteArrayList<Window> WINDOWS = new CopyOnWriteArrayList<Window>();

    /** Set while we are raising the group, so our own toFront() calls do not
     *  feed back into windowGainedFocus and start a loop. */
    private static volatile boolean raising = false;

    /**
     * Adds a window to the group. Idempotent.
     */
    public static void register(final Window w) {
        // Registering twice would add a second pair of listeners and raise the group twice per
        // focus event.
        if (w == null || WINDOWS.contains(w)) return;
        WINDOWS.add(w);

        w.addWindowFocusListener(new WindowFocusListener() {
            @Override public void windowGainedFocus(WindowEvent e) {
                // The flag stops the focus events caused by our own toFront() calls from starting
                // another raise.
                if (raising) return;
                // Only when focus enters the app from outside: a focus transfer
                // between two of the app's windows has a non-null opposite window.
                if (e.getOppositeWindow() != null) return;
                // Every registered window holds a listener, so focus entering through any one of
                // them raises the rest.
                raiseGroup(w);
            }
            @Override public void windowLostFocus(WindowEvent e) {}
        });

        // Drop the window from the group once it has been closed.
        w.addWindowListener(new WindowAdapter() {
            // A closed window is removed, so later raises never touch a disposed window.
            @Override public void windowClosed(WindowEvent e) { unregister(w); }
        });
    }

    public static void unregister(Window w) { WINDOWS.remove(w); }

    /**
     * Bring every other VISIBLE, non-iconified group window to the front, then
     * {@code active} on top of them.
     */
    private static void raiseGroup(Window active) {
        // The flag is set right away, before the timer fires, so focus events during the 50ms
        // delay are ignored too.
        raising = true;
        // Defer a little: toFront() issued before the new focus owner is
        // established frequently loses.
        Timer t = new Timer(50, e -> {
            // Never raise windows over an open menu or popup.
            boolean popupOpen = MenuSelectionManager.defaultManager()
                            .getSelectedPath().length > 0;
            // The flag must be cleared on this early exit, or no later focus entry would raise the
            // group.
            if (popupOpen) { raising = false; return; }

            // The copy-on-write list lets iteration run while register or unregister change the
            // list, without a ConcurrentModificationException.
            for (Window w : WINDOWS) {
                if (w == active) continue;
                if (!w.isVisible()) continue;
                if (w instanceof Frame) {
                    // An ICONIFIED window must stay iconic.
                    if ((((Frame) w).getExtendedState() & Frame.ICONIFIED) != 0) continue;
                }
                // Iconified frames are skipped above, because toFront() on them could un-minimise
                // them.
                w.toFront();
            }
            // Re-assert the window the user actually chose so it ends up on
            // top of the group.
            if (active != null && active.isVisible()
                    && !(active instanceof Frame
                            && (((Frame) active).getExtendedState() & Frame.ICONIFIED) != 0)) {
                // This is raised last so the chosen window ends up above the others just raised.
                active.toFront();
            }
            // Clear only AFTER the resulting focus events have been drained.
            Timer tt = new Timer(100, ee -> raising = false);
            // A single shot is used here, because a repeating timer would keep firing after the
            // flag is cleared.
            tt.setRepeats(false);
            tt.start();
        });
        t.setRepeats(false);
        t.start();
    }

    public static List<Window> windows() {
        // Callers get a snapshot, so changing the returned list never alters group membership.
        return new ArrayList<Window>(WINDOWS);
    }
}

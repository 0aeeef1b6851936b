package DrabeRel.Hotkeys;

import DrabeRel.Skin.SkinTheme;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Floating notice centered low on the active window. One lazily-created
 *  label window reused across shows, auto-hiding after a delay; callable
 *  from any thread (the UI work runs on the event thread). The message
 *  is also printed to stdout. */
public final class HotkeyToast {
    private static JWindow window;
    private static JLabel label;
    private static Timer hide;

    private HotkeyToast() {}

    /** Toast for the default 2.5 seconds. */
    static void show(String message) {
        showFor(message, 2500);
    }

    /** Toast that hides after {@code millis}, or when a newer toast
     *  restarts the timer. Nothing is shown when headless or when no
     *  window is active. */
    public static void showFor(String message, int millis) {
        System.out.println("[Hotkeys] " + message);
        if (GraphicsEnvironment.isHeadless()) return;
        // All window and timer state is touched only on the event thread, which is why the static
        // fields need no locking.
        SwingUtilities.invokeLater(() -> {
            Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if (owner == null) return;
            // A new active window gets a fresh toast window parented to
            // it: a window's owner is fixed at construction.
            if (window == null || window.getOwner() != owner) {
                if (window != null) window.dispose();
                window = new JWindow(owner);
                // Not focusable, so showing a toast never pulls focus away from the window the
                // user is typing in.
                window.setFocusableWindowState(false);
                SkinTheme skin = SkinTheme.get();
                label = new JLabel();
                label.setOpaque(true);
                label.setBackground(skin.panelBgDark);
                label.setForeground(skin.textActive);
                label.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(skin.accentMid),
                        BorderFactory.createEmptyBorder(6, 12, 6, 12)));
                window.getContentPane().add(label);
                // The 2500 here is only the construction value; the delay actually used is set per
                // show just below.
                hide = new Timer(2500, e -> window.setVisible(false));
                hide.setRepeats(false);
            }
            // Set before restart so each call's own duration applies, even when the timer is
            // already running.
            hide.setInitialDelay(millis);
            label.setText(message);
            window.pack();
            Rectangle r = owner.getBounds();
            // Horizontally centered, with the bottom edge 40 pixels above the owner's bottom; e.g.
            // a 800x600 owner at 0,0 and a 200x30 toast go to 300,530.
            window.setLocation(r.x + (r.width - window.getWidth()) / 2,
                    r.y + r.height - window.getHeight() - 40);
            window.setVisible(true);
            hide.restart();
        });
    }

}

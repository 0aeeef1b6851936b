package DrabeRel.Utils;

import DrabeRel.Main;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Dialog helpers that parent each dialog to a suitable owner window and
 * bring it to the front, so it does not end up hidden behind the main frame.
 */
public final class Dialogs {

    private Dialogs() {}

    /**
     * Resolve the best Window to parent a dialog off. Prefers the window
     * enclosing 'parent' if it's displayable; otherwise falls back to the
     * main QUP frame if that is displayable; otherwise returns the window
     * enclosing 'parent', which may be null (a parentless dialog).
     */
    public static Window ownerFor(Component parent) {
        // A Window passed as parent is used directly rather than looking up its ancestor.
        Window w = parent instanceof Window
            ? (Window) parent
            : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        if (w != null && w.isDisplayable()) {
            return w;
        }
        Window main = Main.f;
        // When neither is displayable, w is still returned, possibly null, so the dialog may have
        // no owner.
        return main != null && main.isDisplayable() ? main : w;
    }

    /** Info dialog -- centered on owner, modal, brought to front. */
    public static void info(Component parent, Object message, String title) {
        show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void error(Component parent, Object message, String title) {
        show(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void warn(Component parent, Object message, String title) {
        show(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    private static void show(Component parent, Object message, String title, int type) {
      JOptionPane pane = new JOptionPane(message, type);
        // A dialog parented to an undisplayable window could open hidden, which is why ownerFor is
        // used.
        JDialog d = pane.createDialog(ownerFor(parent), title);
        present(d);
    }

    /**
     * Shows a dialog with the given buttons and returns the index of the
     * button picked, or -1 if the dialog was closed without a choice.
     */
    public static int option(Component parent, Object message, String title, Object[] buttons, Object initial) {
      JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
        JOptionPane.DEFAULT_OPTION, null, buttons, initial);
        JDialog d = pane.createDialog(ownerFor(parent), title);
        present(d);
        // getValue is null when closed with no choice, and may be UNINITIALIZED_VALUE; that value
        // matches no button, so the method returns -1.
        Object picked = pane.getValue();
        if (picked == null) return -1;
        // Matching uses equals, so duplicate button labels always resolve to the first index.
        for (int i = 0; i < buttons.length; i++) if (buttons[i].equals(picked)) return i;
        return -1;
    }

    /** Raise on top, show, then dispose. */
    private static void present(JDialog d) {
        // Failures while raising are ignored; the dialog is still shown.
        try { d.setAlwaysOnTop(true); d.toFront(); } catch (Throwable ignored) {}
        // createDialog makes a modal dialog, so this blocks until it is closed; dispose then frees
        // it.
        d.setVisible(true);
        d.dispose();
    }
}

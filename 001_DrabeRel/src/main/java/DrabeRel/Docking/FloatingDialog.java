package DrabeRel.Docking;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * A modeless {@link JDialog} float host for panes that name a
 * {@linkplain DockablePane#floatOwner() float owner}; the dialog is owned by that window.
 */
public class FloatingDialog extends JDialog implements FloatingHost {

    private final FloatingChrome chrome;

    public FloatingDialog(Window owner, DockablePane pane, JComponent content) {
        // The dialog is modeless, so the owner stays usable while the pane floats. The title is
        // fixed when the dialog is built.
        super(owner, pane.getTitle(), Dialog.ModalityType.MODELESS);
        // The chrome is given owned = true, which leaves Always on Top out of its context menu.
        this.chrome = new FloatingChrome(this, pane, content, true);
    }

    @Override public Window window()              { return this; }
    @Override public void detachContent()         { chrome.detachContent(); }
    @Override public void toggleShade()           { chrome.toggleShade(); }
    @Override public boolean isShaded()           { return chrome.isShaded(); }
}

package DrabeRel.Player;

import DrabeRel.Docking.DockablePane;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The "EQ" button of a transport part: shown while the Player is split into floating parts, lit
 * while its EQ part's window shows, and a click shows or hides that one part.
 */
public class EqToggleButton extends JToggleButton {

    private final DockablePane eqPart;

    public EqToggleButton(DockablePane eqPart) {
        super("EQ");
        this.eqPart = eqPart;
        setFocusable(false);
        setToolTipText("Show or hide this deck's EQ window");
        addActionListener(e -> {
            if (eqPart.isWindowShowing()) eqPart.hideFloatingWindow();
            else eqPart.showFloatingWindow();
            // The toggle has already flipped its own selection on click; refresh resets it to
            // whether the window really shows.
            refresh();
        });
        // The refresh is queued on the event thread so Swing state is only changed there, whatever
        // thread the listener runs on.
        eqPart.addShowingListener(() -> SwingUtilities.invokeLater(this::refresh));
        refresh();
    }

    /** Hidden while docked (the EQ then sits in the Player itself); lit while the EQ shows. */
    private void refresh() {
        setVisible(!eqPart.isDocked());
        setSelected(!eqPart.isDocked() && eqPart.isWindowShowing());
    }
}

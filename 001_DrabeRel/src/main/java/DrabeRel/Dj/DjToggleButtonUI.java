package DrabeRel.Dj;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * Toggle button UI for the deck buttons: the face is the button's own background in every state,
 * so the colours the deck sets for on and off are what shows. One shared, stateless instance.
 */
public class DjToggleButtonUI extends BasicToggleButtonUI {

    private static final DjToggleButtonUI INSTANCE = new DjToggleButtonUI();

    public static DjToggleButtonUI getInstance() { return INSTANCE; }

    /**
     * Swing calls this for every toggle button, and all of them get the same object, so this class
     * must hold no per-button fields.
     */
    public static ComponentUI createUI(JComponent c) { return INSTANCE; }

    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // No pressed/selected fill: the background set for the state is the face.
    }
}

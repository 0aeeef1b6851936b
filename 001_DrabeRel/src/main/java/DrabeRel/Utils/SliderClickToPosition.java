package DrabeRel.Utils;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Makes a left click on any slider's track jump the thumb to that point (instead of stepping a
 * block towards it). The thumb is then under the mouse, so the same press goes on as a drag.
 */
public final class SliderClickToPosition {

    private static boolean installed;

    private SliderClickToPosition() {}

    public static synchronized void install() {
        // A second call would add another listener and act twice per press.
        if (installed) return;
        installed = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(ev -> {
            // The cast holds because the listener is registered with MOUSE_EVENT_MASK only.
            MouseEvent e = (MouseEvent) ev;
            if (e.getID() != MouseEvent.MOUSE_PRESSED || !SwingUtilities.isLeftMouseButton(e)) return;
            if (!(e.getComponent() instanceof JSlider s) || !s.isEnabled()) return;
            if (!(s.getUI() instanceof BasicSliderUI ui)) return;
            boolean horiz = s.getOrientation() == JSlider.HORIZONTAL;
            int p = horiz ? e.getX() : e.getY();
            // Values 6 px either side of the press; min/max below covers inverted or vertical
            // sliders, where they come out reversed.
            int a = horiz ? ui.valueForXPosition(p - 6) : ui.valueForYPosition(p - 6);
            int b = horiz ? ui.valueForXPosition(p + 6) : ui.valueForYPosition(p + 6);
            // A press on (or right next to) the thumb is left to the normal drag.
            if (s.getValue() >= Math.min(a, b) && s.getValue() <= Math.max(a, b)) return;
            s.setValue(horiz ? ui.valueForXPosition(p) : ui.valueForYPosition(p));
        }, AWTEvent.MOUSE_EVENT_MASK);
    }
}

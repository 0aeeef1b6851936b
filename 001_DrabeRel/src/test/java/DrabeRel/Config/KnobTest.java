/*
 * Drives a Knob with synthetic mouse events. A press at y=200 dragged up to y=-400 must leave the
 * value at exactly 1.0 and no further, with one value reported and one release. A double-click
 * afterwards must bring it back to the 0.5 reset value.
 */
package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rotary control: dragging turns it within 0..1, a double-click returns it to its reset value. */
class KnobTest {

    @Test
    void dragStopsAtTheEndAndDoubleClickResets() {
        Knob k = new Knob("", 0.5);
        k.setSize(44, 44);
        k.setResetValue(0.5);
        List<Double> heard = new ArrayList<>();
        // A one-element array lets the lambda count releases, and the double-click counts as a
        // second release.
        int[] released = {0};
        k.setListener(heard::add);
        k.setReleaseListener(() -> released[0]++);

        k.dispatchEvent(new MouseEvent(k, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 200, 1, false, MouseEvent.BUTTON1));
        k.dispatchEvent(new MouseEvent(k, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 20, -400, 1, false));
        k.dispatchEvent(new MouseEvent(k, MouseEvent.MOUSE_RELEASED, 0, 0, 20, -400, 1, false, MouseEvent.BUTTON1));
        assertEquals(1.0, k.getValue());
        assertEquals(List.of(1.0), heard);
        assertEquals(1, released[0]);

        k.dispatchEvent(new MouseEvent(k, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 20, 2, false, MouseEvent.BUTTON1));
        assertEquals(0.5, k.getValue());
        assertEquals(List.of(1.0, 0.5), heard);
        assertEquals(2, released[0]);
    }
}

/*
 * Runs once as a diagnostic and writes every finding to standard error with an "[xfDiag]" prefix.
 * It reads private state reflectively: the "slider" field of Main.crossfadePanel, the "thumbRect"
 * and "trackRect" fields of the slider's UI delegate, and the "cueBtn" field of each deck strip.
 * It aborts early when the panel or slider is absent, and otherwise runs through every section
 * even when a sub-check fails. The synthetic drags go through SwingUtilities.invokeAndWait, so the
 * caller must be off the event dispatch thread, and the slider is left wherever the drags put it.
 */
package DrabeRel.Diag;

import DrabeRel.Dj.CueDevice;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.RunMode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * One-shot diagnostic for the bottom crossfade slider: dumps its state and
 * geometry, checks which component receives a click at the painted knob
 * centre, dispatches synthetic mouse drags and reports whether the value
 * moved, then checks the deck strips' CUE buttons.
 */
public final class CrossfaderDiag {

    private CrossfaderDiag() {}

    private static void say(String s) { System.err.println("[xfDiag] " + s); }

    /**
     * Catching Throwable rather than Exception also covers reflection errors, a bad cast and the
     * Error that invokeAndWait throws when called on the event dispatch thread; each becomes a
     * stack trace plus one FAILED line.
     */
    public static void run() {
        try { dump(); }
        catch (Throwable t) {
            t.printStackTrace();
            say("FAILED: " + t);
        }
    }

    private static void dump() throws Exception {
        say("=== CrossfaderDiag: RunMode=" + RunMode.active() + " ===");

        Object panel = Main.crossfadePanel;
        say("Main.crossfadePanel = " + panel);
        if (panel == null) { say("NO PANEL -- aborting"); return; }
        say("Main.crossfadePanel identityHashCode = " + System.identityHashCode(panel));

        // getDeclaredField looks only at the panel's exact runtime class, so a subclass that
        // inherits "slider" makes this throw NoSuchFieldException and ends the dump through run's
        // catch.
        Field sliderF = panel.getClass().getDeclaredField("slider");
        sliderF.setAccessible(true);
        JSlider slider = (JSlider) sliderF.get(panel);
        if (slider == null) { say("NO SLIDER -- aborting"); return; }
        say("slider identityHashCode = " + System.identityHashCode(slider));

        // The panel's first child is treated as the overlay hosting the label.
        Component overlay = (panel instanceof Container
                && ((Container) panel).getComponentCount() > 0)
                ? ((Container) panel).getComponent(0) : null;
        say(String.format("slider.isEnabled=%s isVisible=%s isShowing=%s",
                slider.isEnabled(), slider.isVisible(), slider.isShowing()));
        say("slider.getUI() = " + slider.getUI().getClass().getName());

        say("slider.getBounds() = " + slider.getBounds());
        say("slider.getSize() = " + slider.getSize());
        say("slider.getPreferredSize() = " + slider.getPreferredSize());
        // getLocationOnScreen throws when the slider is not on screen, so the failure is reported
        // inline and the dump continues.
        try { say("slider.getLocationOnScreen() = " + slider.getLocationOnScreen()); }
        catch (Exception e) { say("slider.getLocationOnScreen() = <not showing: " + e + ">"); }
        say("slider.getValue() = " + slider.getValue()
                + "  min=" + slider.getMinimum() + " max=" + slider.getMaximum());

        say("slider.getMouseListeners().length = " + slider.getMouseListeners().length);
        say("slider.getMouseMotionListeners().length = " + slider.getMouseMotionListeners().length);
        say("slider.getChangeListeners().length = " + slider.getChangeListeners().length);

        // Where the UI delegate actually paints the thumb and track, as
        // opposed to where value/min/max say the thumb should be.
        Rectangle thumbRect = rectField(slider.getUI(), "thumbRect");
        Rectangle trackRect = rectField(slider.getUI(), "trackRect");
        say("UI delegate thumbRect = " + thumbRect);
        say("UI delegate trackRect = " + trackRect);

        if (overlay != null) {
            say("overlay (label host) class = " + overlay.getClass().getName());
            say("overlay.getBounds() = " + overlay.getBounds());
            if (overlay instanceof JComponent)
                say("overlay.getMouseListeners().length = "
                        + ((JComponent) overlay).getMouseListeners().length);
        } else {
            say("overlay (label host) = null (unexpected -- CrossfadePanel has no first child)");
        }

        // Prefer the UI delegate's painted thumb rect; fall back to geometry
        // derived from value/min/max/width, and report which was used.
        int w = slider.getWidth(), h = slider.getHeight();
        int min = slider.getMinimum(), max = slider.getMaximum();
        int val = slider.getValue();
        Point knobCentreLocal;
        // A zero-width rectangle means the delegate has not laid out the thumb yet, so it is
        // treated the same as a missing field.
        if (thumbRect != null && thumbRect.width > 0) {
            knobCentreLocal = new Point(thumbRect.x + thumbRect.width / 2,
                                        thumbRect.y + thumbRect.height / 2);
            say("knob centre source: UI delegate thumbRect");
        } else {
            int knobW = h; // approximate: square thumb
            // The thumb is assumed square, with its width equal to the slider height, so the
            // travel is w - h. For example, with w=300, h=20, min=0, max=100 and val=50, knobX =
            // 0.5 * 280 = 140 and the centre is (150, 10).
            int knobX = (int) (((double) (val - min) / (max - min)) * (w - knobW));
            knobCentreLocal = new Point(knobX + knobW / 2, h / 2);
            say("knob centre source: fallback geometry (no thumbRect found)");
        }
        say("painted knob centre (slider-local coords) = " + knobCentreLocal);

        Window root = SwingUtilities.getWindowAncestor(slider);
        // convertPoint and getDeepestComponentAt only give meaningful coordinates once the slider
        // sits in a displayed window, so both conditions are required.
        if (root != null && slider.isShowing()) {
            Point onRoot = SwingUtilities.convertPoint(slider, knobCentreLocal, root);
            // The result is the deepest visible component containing the point. If anything
            // layered over the slider, such as the overlay, is returned here, real clicks at the
            // knob would go to it instead of the slider.
            Component deepest = SwingUtilities.getDeepestComponentAt(root, onRoot.x, onRoot.y);
            say("SwingUtilities.getDeepestComponentAt(knob centre) = "
                    + (deepest == null ? "null" : deepest.getClass().getName()
                       + "@" + System.identityHashCode(deepest)));
            say("  ...is that the slider itself? " + (deepest == slider));
        } else {
            say("getDeepestComponentAt: SKIPPED (root=" + root
                    + " isShowing=" + slider.isShowing() + ")");
        }

        // Synthesize the press -> drag -> release sequence of a human drag,
        // starting at the painted knob centre.
        int before = slider.getValue();
        // (max + min) / 2 uses integer division. With min=0 and max=100, a value of 30 aims at
        // 100, while a value of 50 fails the strict less-than and aims at 0.
        int targetVal = (before < (max + min) / 2) ? max : min; // far side, so a no-op can't look right
        int knobW = h;
        int fromX = knobCentreLocal.x;
        // The same square-thumb mapping is used as in the fallback, offset by half a knob to land
        // on the centre. With w=300, h=20 and targetVal=100, toX = 280 + 10 = 290.
        int toX = (int) (((double) (targetVal - min) / (max - min)) * (w - knobW))
                  + knobW / 2;
        int y = h / 2;
        say(String.format("dispatching synthetic drag at PAINTED position: "
                + "value %d -> aiming %d, x %d -> %d", before, targetVal, fromX, toX));

        final int fx = fromX, tx = toX, yf = y;
        long t0 = System.currentTimeMillis();
        // dispatchEvent delivers each event synchronously to the slider's listeners, and running
        // all three inside one invokeAndWait keeps press, drag and release in order with no real
        // input interleaved. The drag carries BUTTON1_DOWN_MASK with NOBUTTON, the way AWT reports
        // a held-button motion, and the release carries no modifiers because no button is down
        // afterwards.
        SwingUtilities.invokeAndWait(() -> {
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED,
                    t0, InputEvent.BUTTON1_DOWN_MASK, fx, yf, 1, false, MouseEvent.BUTTON1));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED,
                    t0 + 10, InputEvent.BUTTON1_DOWN_MASK, tx, yf, 1, false, MouseEvent.NOBUTTON));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED,
                    t0 + 20, 0, tx, yf, 1, false, MouseEvent.BUTTON1));
        });
        Thread.sleep(300); // let the change event settle on the EDT

        int afterPainted = slider.getValue();
        say(String.format("RESULT (painted knob position): %d -> %d  [%s]",
                before, afterPainted, (afterPainted != before ? "MOVED" : "DID NOT MOVE")));

        // The same drag, starting from the UI delegate's thumbRect centre,
        // for comparison.
        if (thumbRect != null) {
            before = slider.getValue();
            int tx2 = thumbRect.x + thumbRect.width / 2;
            int ty2 = thumbRect.y + thumbRect.height / 2;
            // This drag aims at min only when the slider already sits at max and aims at max
            // otherwise, so a slider left at min or mid-range is pushed to max.
            targetVal = (before == max) ? min : max;
            toX = (int) (((double) (targetVal - min) / (max - min)) * (w - knobW))
                  + knobW / 2;
            long t1 = System.currentTimeMillis();
            final int tx2f = tx2, ty2f = ty2, toXf = toX;
            SwingUtilities.invokeAndWait(() -> {
                slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED,
                        t1, InputEvent.BUTTON1_DOWN_MASK, tx2f, ty2f, 1, false, MouseEvent.BUTTON1));
                slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED,
                        t1 + 10, InputEvent.BUTTON1_DOWN_MASK, toXf, ty2f, 1, false, MouseEvent.NOBUTTON));
                slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED,
                        t1 + 20, 0, toXf, ty2f, 1, false, MouseEvent.BUTTON1));
            });
            Thread.sleep(300);
            int after2 = slider.getValue();
            say(String.format("RESULT (UI-delegate thumbRect position): %d -> %d  [%s]",
                    before, after2, (after2 != before ? "MOVED" : "DID NOT MOVE")));
        } else {
            say("RESULT (UI-delegate thumbRect position): SKIPPED -- no thumbRect found");
        }

        // CUE check: whether the cue device is running, and whether each
        // deck strip's CUE button is enabled.
        say("--- CUE button check (task 2b) ---");
        DeckMixer mix = DeckMixer.get();
        // The checks short-circuit, so a missing mixer or a null cue device yields false instead
        // of a NullPointerException.
        boolean cueUp = mix != null && mix.cue() != null && mix.cue().isRunning();
        say("mixer.cue() = " + (mix == null ? "null (no DeckMixer)"
                                     : String.valueOf(mix.cue()))
                + "  isRunning=" + cueUp);
        say("CueDevice.lastError() = "
                + CueDevice.lastError());

        // The two arrays are parallel by index, so labels[i] always names strips[i].
        Component[] strips = { Main.deckStripA, Main.deckStripB };
        String[] labels = { "deckStripA", "deckStripB" };
        for (int i = 0; i < strips.length; i++) {
            if (strips[i] == null) {
                say(labels[i] + " = null");
                continue;
            }
            // Each strip gets its own try, so a strip class without a "cueBtn" field, or one whose
            // field is not a JToggleButton, is reported and the other strip is still checked.
            try {
                Field cueF = strips[i].getClass().getDeclaredField("cueBtn");
                cueF.setAccessible(true);
                JToggleButton cueBtn =
                        (JToggleButton) cueF.get(strips[i]);
                say(labels[i] + ".cueBtn.isEnabled() = " + cueBtn.isEnabled()
                        + "  tooltip=" + cueBtn.getToolTipText());
            } catch (Throwable t) {
                say(labels[i] + ".cueBtn reflection failed: " + t);
            }
        }

        say("=== CrossfaderDiag: DONE ===");
    }

    /**
     * Walks from the delegate's runtime class up through its superclasses, because
     * getDeclaredField sees only fields declared on one class and a subclassed delegate inherits
     * thumbRect and trackRect. Returns null when no class declares the name, when the value is
     * null or not a Rectangle, or when access fails. On success it returns the delegate's own
     * Rectangle object as held in the field.
     */
    private static Rectangle rectField(Object ui, String name) {
        Class<?> k = ui.getClass();
        while (k != null) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(ui);
                return v instanceof Rectangle ? (Rectangle) v : null;
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}

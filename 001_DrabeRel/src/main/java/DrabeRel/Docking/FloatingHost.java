package DrabeRel.Docking;

import java.awt.Window;

/**
 * Shared contract for the float containers a floating {@link DockablePane} lives in —
 * {@link FloatingWindow} or {@link FloatingDialog}. {@link DockablePane#dock()} tears down
 * whichever was built without knowing the concrete type: it exposes the window, strips the
 * content back out before disposal, and offers the shade controls.
 */
public interface FloatingHost {
    Window window();
    void detachContent();
    void toggleShade();
    boolean isShaded();
}

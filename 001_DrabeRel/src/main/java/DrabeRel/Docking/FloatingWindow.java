package DrabeRel.Docking;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * An independent {@link JFrame} that hosts a single undocked {@link DockablePane}.
 *
 * <p>{@link #detachContent()} strips the content back out before the frame is disposed, so the
 * live component survives re-docking.
 */
public class FloatingWindow extends JFrame implements FloatingHost {

    private final FloatingChrome chrome;

    /**
     * @param pane    the pane being floated (supplies the title + float sizing)
     * @param content the pane's content
     */
    public FloatingWindow(DockablePane pane, JComponent content) {
        super(pane.getTitle());
        // The chrome is given owned = false, so this frame's menu offers Always on Top.
        // DockablePane applies the flag to this frame directly.
        this.chrome = new FloatingChrome(this, pane, content, false);
    }

    @Override public Window window()              { return this; }
    @Override public void detachContent()         { chrome.detachContent(); }
    @Override public void toggleShade()           { chrome.toggleShade(); }
    @Override public boolean isShaded()           { return chrome.isShaded(); }
}

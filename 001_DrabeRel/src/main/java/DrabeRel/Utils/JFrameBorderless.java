/*
 * An undecorated frame that supplies its own edge resizing, dragging and double-click fullscreen
 * toggle. A toolkit-wide mouse listener keeps only events from this frame or its children and maps
 * them into frame coordinates. A press decides between resize and move, and each drag applies the
 * delta since the previous event. Fullscreen saves the windowed bounds in the public old* fields
 * and restores them later. The geometry callback fires after resizes, fullscreen changes, restores
 * and updateSizeAndPosition, but not after plain drags.
 */
package DrabeRel.Utils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class JFrameBorderless extends JFrame {
    /**
     * Screen position of the last press or drag. It is reset after each drag, so deltas are
     * incremental.
     */
    private final Point dragStart = new Point();
    private boolean dragging = false;
    private boolean edgeResizing = false;
    /**
     * Chosen at press time. It determines which edges a drag moves.
     */
    private int resizeCursor = Cursor.DEFAULT_CURSOR;

    /**
     * Windowed bounds saved on entering fullscreen and read back by goToWindowedMode.
     */
    public int oldPosX, oldPosY, oldWidth, oldHeight;
    /**
     * False while fullscreen, and drags are ignored in that state.
     */
    public boolean windowedMode = true;
    /**
     * When false, presses never start a resize and a double-click never enters fullscreen, though
     * leaving fullscreen still works.
     */
    private boolean isResisable = true;

    // Window-geometry hook, so the host can save the new frame geometry.
    // Fired only AFTER the state transition is applied.
    private Runnable onGeometryChanged;

    /**
     * Width in pixels of the border band that counts as an edge or corner.
     */
    private static final int EDGE = 6;

    public JFrameBorderless(boolean isResisable) {
        this.isResisable = isResisable;
        setUndecorated(true);
        setResizable(true);
        final JFrameBorderless frame = this;

        // Observe mouse events app-wide, including those dispatched to child components;
        // only events from this frame or its descendants are handled.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (!(event instanceof MouseEvent me)) return;
            Component src = me.getComponent();
            Window srcWindow = SwingUtilities.getWindowAncestor(src);
            // The second test admits events delivered to the frame itself, not only to its
            // descendants.
            if (srcWindow != frame && src != frame) return;

            // Compute point in frame coordinates
            Point framePt;
            if (src == frame) {
                framePt = me.getPoint();
            } else {
                // Converted to frame coordinates so edge detection uses the frame border,
                // whichever child received the event.
                framePt = SwingUtilities.convertPoint(src, me.getPoint(), frame);
            }

            switch (me.getID()) {
                // The hover cursor depends on position alone. Whether a press actually resizes
                // also depends on isResisable.
                case MouseEvent.MOUSE_MOVED ->
                        frame.setCursor(Cursor.getPredefinedCursor(
                                getEdgeCursor(framePt)));

                case MouseEvent.MOUSE_PRESSED -> {
                    if (SwingUtilities.isRightMouseButton(me)) return;
                    resizeCursor = isResisable ? getEdgeCursor(framePt) : Cursor.DEFAULT_CURSOR;

                    // Decide resize vs. move at press time, using frame coords.
                    if (resizeCursor != Cursor.DEFAULT_CURSOR) {
                        edgeResizing = true;
                        dragging = false;
                    } else {
                        edgeResizing = false;
                        // A move starts only if the pressed component has no motion listeners of
                        // its own, so components that handle drags keep them.
                        dragging = src.getMouseMotionListeners().length == 0;
                    }

                    // Screen coordinates are used because the frame moves during the drag, which
                    // would shift frame-relative points.
                    dragStart.setLocation(me.getLocationOnScreen());
                    frame.setCursor(Cursor.getPredefinedCursor(resizeCursor));
                }

                case MouseEvent.MOUSE_RELEASED -> {
                    if (SwingUtilities.isRightMouseButton(me)) return;
                    dragging = false;
                    edgeResizing = false;
                    frame.setCursor(Cursor.getDefaultCursor());
                }

                case MouseEvent.MOUSE_DRAGGED -> {
                    if (SwingUtilities.isRightMouseButton(me) || !windowedMode) return;
                    Point screenPt = me.getLocationOnScreen();
                    int dx = screenPt.x - dragStart.x;
                    int dy = screenPt.y - dragStart.y;

                    if (edgeResizing) {
                        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
                        // Left or top edges move the origin and shrink the size by the same delta.
                        // Dragging the W edge with dx = -20 gives x-20, w+20, leaving the right
                        // edge in place.
                        if (resizeCursor == Cursor.W_RESIZE_CURSOR
                                || resizeCursor == Cursor.SW_RESIZE_CURSOR
                                || resizeCursor == Cursor.NW_RESIZE_CURSOR) {
                            x += dx; w -= dx;
                        }
                        if (resizeCursor == Cursor.E_RESIZE_CURSOR
                                || resizeCursor == Cursor.NE_RESIZE_CURSOR
                                || resizeCursor == Cursor.SE_RESIZE_CURSOR) {
                            w += dx;
                        }
                        if (resizeCursor == Cursor.N_RESIZE_CURSOR
                                || resizeCursor == Cursor.NW_RESIZE_CURSOR
                                || resizeCursor == Cursor.NE_RESIZE_CURSOR) {
                            y += dy; h -= dy;
                        }
                        if (resizeCursor == Cursor.S_RESIZE_CURSOR
                                || resizeCursor == Cursor.SW_RESIZE_CURSOR
                                || resizeCursor == Cursor.SE_RESIZE_CURSOR) {
                            h += dy;
                        }
                        // Enforces a minimum size of 100 by 60 pixels.
                        w = Math.max(100, w);
                        h = Math.max(60, h);
                        setBounds(x, y, w, h);
                        fireGeometryChanged();   // report the new windowed geometry
                    } else if (dragging) {
                        setLocation(getX() + dx, getY() + dy);
                        // a position-only drag does not fire the geometry callback
                    }
                    // Resetting the start point keeps each next delta relative to this event.
                    dragStart.setLocation(screenPt);
                }

                case MouseEvent.MOUSE_CLICKED -> {
                    if (SwingUtilities.isRightMouseButton(me)) return;
                    if (me.getClickCount() == 2) {
                        switchFullScreenWindowedMode();
                    }
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    // ── Geometry ───────────────────────────────────────────────────────────────

    private int getEdgeCursor(Point p) {
        // Corners are tested before sides, so with width 800 the point (797, 3) gives NE rather
        // than N or E.
        int w = getWidth(), h = getHeight();
        boolean n  = p.y < EDGE,     s  = p.y > h - EDGE;
        boolean we = p.x < EDGE,     e  = p.x > w - EDGE;
        if (n  && we) return Cursor.NW_RESIZE_CURSOR;
        if (n  && e)  return Cursor.NE_RESIZE_CURSOR;
        if (s  && we) return Cursor.SW_RESIZE_CURSOR;
        if (s  && e)  return Cursor.SE_RESIZE_CURSOR;
        if (n)        return Cursor.N_RESIZE_CURSOR;
        if (s)        return Cursor.S_RESIZE_CURSOR;
        if (we)       return Cursor.W_RESIZE_CURSOR;
        if (e)        return Cursor.E_RESIZE_CURSOR;
        return Cursor.DEFAULT_CURSOR;
    }

    // ── Fullscreen / Windowed ──────────────────────────────────────────────────

    public void toggleFullScreen() { switchFullScreenWindowedMode(); }

    private void switchFullScreenWindowedMode() {
        // A non-resizable frame in windowed mode does nothing here, because goToWindowedMode
        // returns at once when already windowed.
        if (windowedMode && isResisable) {
            try {
                goToFullScreen();
            } catch (Exception ex) {
                // If fullscreen setup throws, the stack trace is printed and the frame is returned
                // to windowed mode.
                ex.printStackTrace();
                // Defensive fallback: ensure we're back in windowed mode
                goToWindowedMode();
            }
        } else {
            goToWindowedMode();
        }
    }

    public void goToFullScreen() {
        oldPosX = getX(); oldPosY = getY();
        oldWidth = getWidth(); oldHeight = getHeight();

        if (windowedMode) {
            // Picks the screen whose bounds contain the window center, falling back to the frame's
            // current device.
            Point center = new Point(getX() + getWidth() / 2, getY() + getHeight() / 2);
            GraphicsDevice bestDevice = getGraphicsConfiguration().getDevice();
            for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                if (gd.getDefaultConfiguration().getBounds().contains(center)) {
                    bestDevice = gd; break;
                }
            }
            fullscreenOnDevice(bestDevice);
            return;
        }
    }

    /**
     * Fullscreen on an explicitly given device; its bounds are applied directly.
     * Remembers the windowed geometry only on the windowed -> fullscreen
     * transition, so switching devices while already fullscreen keeps the
     * size/position to be restored later.
     */
    public void fullscreenOnDevice(GraphicsDevice device) {
        // Saves windowed bounds only on the first transition, so moving between monitors in
        // fullscreen keeps the original bounds to restore.
        if (windowedMode) {
            oldPosX = getX(); oldPosY = getY();
            oldWidth = getWidth(); oldHeight = getHeight();
        }
        // Device bounds are in virtual-desktop coordinates, so the frame lands on that monitor.
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        setLocation(bounds.x, bounds.y);
        setSize(bounds.width, bounds.height);
        windowedMode = false;
        fireGeometryChanged();               // report the fullscreen monitor
    }

    public void goToWindowedMode() {
        if (!windowedMode) {
            // Restores only when leaving fullscreen, using the bounds saved on entry.
            setSize(oldWidth, oldHeight);
            setLocation(oldPosX, oldPosY);
            windowedMode = true;
            fireGeometryChanged();           // report the restored windowed geometry
        }
    }

    // ── Geometry change hook ─────────────────────────

    /** Register the callback fired after a position/size change. */
    public void setOnGeometryChanged(Runnable r) { this.onGeometryChanged = r; }

    private void fireGeometryChanged() {
        // Read once into a local, so a callback replaced during the call is not half-used.
        Runnable r = onGeometryChanged;
        if (r != null) r.run();
    }

    /** Sets window size and position, then fires the geometry callback. */
    public void updateSizeAndPosition(int x, int y, int w, int h) {
        // Applies the bounds in any mode and does not update the saved old* fields.
        setSize(w, h);
        setLocation(x, y);
        fireGeometryChanged();
    }
}

package DrabeRel.Utils;

import DrabeRel.Docking.WindowSnapController;
import DrabeRel.LinuxWm;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinFrameBorder;
import DrabeRel.Skin.SkinLayer;
import DrabeRel.Skin.SkinPainter;
import DrabeRel.Skin.SkinPart;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Reusable skinned title bar for undecorated windows:
 *   - 14px header with gradient from panelBorder to panelBgDark (or the skin's titlebar part)
 *   - ALL-CAPS bold title
 *   - Version label in small dim text
 *   - Minimize/maximize/close buttons at 18×12px
 *   - Drag-to-move and optional resize handles
 */
public class SkinnedTitleBar {

    private static final int TITLE_BAR_HEIGHT = 14;
    private static final int RESIZE_BORDER = 4;
    private static final int CORNER_HIT = 20;    // corner resize hit region
    private static final int MIN_W = 200;        // minimum window size
    private static final int MIN_H = 80;

    /**
     * Edge-resize policy for {@link #install}.
     * <ul>
     *   <li>{@link #ALL_EDGES} — drag any 4-px edge strip.</li>
     *   <li>{@link #CORNER_ONLY} — small 20×20 resize grip in the southeast corner only.</li>
     *   <li>{@link #NONE} — no resize handles. Chrome is purely move + minimize/
     *       maximize/close.</li>
     * </ul>
     */
    public enum ResizeMode { ALL_EDGES, CORNER_ONLY, NONE }

    /**
     * Optional location interceptor. When set, any drag-motion proposed location is
     * passed through {@link #adjust(Window, int, int)} before the window is moved.
     * Return an adjusted point to clamp/snap, or null to keep the proposed location.
     */
    public interface LocationInterceptor {
        Point adjust(Window w, int proposedX, int proposedY);
    }

    private static final WeakHashMap<Window, LocationInterceptor> LOC_INTERCEPTORS = new WeakHashMap<>();

    public static void setLocationInterceptor(Window w, LocationInterceptor i) {
        // A null interceptor removes the entry. Keys are weak, so a disposed and collected window
        // does not keep its interceptor alive.
        if (i == null) LOC_INTERCEPTORS.remove(w);
        else           LOC_INTERCEPTORS.put(w, i);
    }

    /**
     * Optional bounds interceptor. When set, any proposed bounds from a mouse-drag
     * resize pass through this. Return an adjusted Rectangle to clamp/snap, or null
     * to keep the proposed bounds.
     */
    public interface BoundsInterceptor {
        Rectangle adjust(Window w, Rectangle proposedBounds);
    }

    private static final WeakHashMap<Window, BoundsInterceptor> BND_INTERCEPTORS = new WeakHashMap<>();

    public static void setBoundsInterceptor(Window w, BoundsInterceptor i) {
        if (i == null) BND_INTERCEPTORS.remove(w);
        else           BND_INTERCEPTORS.put(w, i);
    }

    /**
     * Attach a right-click context menu to a title bar. The popup is shown from a
     * mouse listener installed on the title panel and its child components EXCEPT
     * buttons.
     */
    public static void setContextMenu(Window w, JPopupMenu menu) {
        // This is a silent no-op unless install has already tagged the root pane of a
        // RootPaneContainer window.
        if (!(w instanceof javax.swing.RootPaneContainer)) return;
        Object raw = ((javax.swing.RootPaneContainer) w).getRootPane().getClientProperty(PROP_TITLE_BAR);
        if (!(raw instanceof JPanel)) return;
        JPanel titlePanel = (JPanel) raw;
        // Install popup listener recursively (skipping AbstractButton).
        java.awt.event.MouseAdapter popupAdapter = new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) { maybeShow(e); }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) { maybeShow(e); }
            private void maybeShow(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    Component src = (Component) e.getSource();
                    menu.show(src, e.getX(), e.getY());
                }
            }
        };
        // Each call adds another listener without removing earlier ones. Calling this twice shows
        // menus on top of each other.
        installRecursively(titlePanel, popupAdapter, null);
    }

    /**
     * Client property key the frame's ROOT PANE is tagged with; value is the JPanel
     * title bar installed by {@link #install}.
     */
    public static final String PROP_TITLE_BAR = "skinTitleBar";

    /** Install skinned title bar onto a JFrame/JDialog. Returns the content panel
     *  where the window's real content should be placed. Default resize mode:
     *  {@link ResizeMode#ALL_EDGES} (4-px drag strip around the whole window). */
    public static JPanel install(Window window, String title, String version, boolean showMaximize) {
        return install(window, title, version, showMaximize, ResizeMode.ALL_EDGES);
    }

    /** Install skinned title bar with explicit resize policy. See {@link ResizeMode}. */
    public static JPanel install(Window window, String title, String version, boolean showMaximize,
                                  ResizeMode resizeMode) {
        if (window instanceof JFrame) ((JFrame) window).setUndecorated(true);
        if (window instanceof JDialog) ((JDialog) window).setUndecorated(true);

        // Boundary windows use the base theme; all others use the active theme.
        boolean boundary = SkinTheme.isBoundary(window);
        SkinTheme sk = boundary ? SkinTheme.base() : SkinTheme.get();
        Color bgColor = sk.panelBg;
        Color bgDark  = sk.panelBgDark;
        Color borderColor = sk.panelBorder;
        Color textDim = sk.textDim;

        // Plate text (title strip) uses @text.plate when a skin is active.
        // Boundaries stay skin-free → vfdOn fallback.
        Color plateText = !boundary && SkinEngine.active() != null
                ? SkinEngine.active().color("text.plate") : null;
        Color accent = plateText != null ? plateText : sk.vfdOn;

        // Frame border using SkinFrameBorder
        if (window instanceof javax.swing.RootPaneContainer) {
            ((javax.swing.RootPaneContainer) window).getRootPane().setBorder(
                    new SkinFrameBorder(borderColor));
        }

        // Gradient title bar as fallback. When the active skin paints the
        // titlebar part, SkinEngine.paint picks the fill per state (normal/inactive).
        JPanel titleBar = new JPanel(new BorderLayout(0, 0)) {
            @Override protected void paintComponent(Graphics g) {
                String st = window.isActive() ? "normal" : "inactive";
                // When the skin paints the titlebar part, the gradient fallback is skipped. The
                // state string follows window focus, and the window listener below triggers the
                // repaint.
                if (SkinEngine.paint(this, g, st)) return;
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint(new GradientPaint(0, 0, brighter(borderColor, 0.3f),
                        0, getHeight(), bgDark));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        titleBar.setPreferredSize(new Dimension(0, TITLE_BAR_HEIGHT));
        titleBar.setOpaque(false);

        // Active/inactive state tracking: repaint the window on focus change.
        if (!boundary && SkinEngine.active() != null) {
            window.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override public void windowActivated(java.awt.event.WindowEvent e)   { window.repaint(); }
                @Override public void windowDeactivated(java.awt.event.WindowEvent e) { window.repaint(); }
            });
        }

        // ALL-CAPS title
        JLabel titleLabel = new JLabel(title.toUpperCase());
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 9));
        titleLabel.setForeground(accent);
        // These per-window maps are weak-keyed, but their values reach the window through the parent
        // chain, so entries are dropped when the window is disposed and restored when it reopens.
        // Installing twice on the same window replaces the earlier label and button.
        TITLE_LABELS.put(window, titleLabel);
        titleBar.putClientProperty(CHROME_PART, "titlebar");

        // Version label
        JLabel versionLabel = null;
        if (version != null && !version.isEmpty()) {
            versionLabel = new JLabel("v" + version);
            versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 8));
            versionLabel.setForeground(plateText != null ? plateText : textDim);
        }

        // Title panel (centered text with optional version)
        JPanel titleCenter = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 1));
        titleCenter.setOpaque(false);
        titleCenter.add(titleLabel);
        if (versionLabel != null) titleCenter.add(versionLabel);

        // Control buttons — skin-aware
        JPanel titleRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
        titleRight.setOpaque(false);

        // Minimize button (delegated through MIN_ACTIONS so callers can override).
        JButton btnMin = makeBtn("—", accent, borderColor, bgDark);
        btnMin.addActionListener(e -> {
            Runnable custom = MIN_ACTIONS.get(window);
            // A registered custom action replaces the default entirely. Windows that are not
            // JFrames are hidden rather than iconified.
            if (custom != null) { custom.run(); return; }
            if (window instanceof JFrame) ((JFrame) window).setExtendedState(Frame.ICONIFIED);
            else window.setVisible(false);
        });
        titleRight.add(btnMin);
        MIN_BUTTONS.put(window, btnMin);
        btnMin.putClientProperty(CHROME_PART, "min");
        // windowOpened fires only once per window, so a window shown again after dispose is caught here.
        window.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentShown(java.awt.event.ComponentEvent e) {
                TITLE_LABELS.put(window, titleLabel);
                MIN_BUTTONS.put(window, btnMin);
            }
        });
        window.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent e) {
                if (TITLE_LABELS.get(window) == titleLabel) TITLE_LABELS.remove(window);
                if (MIN_BUTTONS.get(window) == btnMin) MIN_BUTTONS.remove(window);
            }
        });

        // Maximize button (frames only, when requested)
        if (showMaximize && window instanceof JFrame) {
            final JFrame frame = (JFrame) window;
            JButton btnMax = makeBtn("□", accent, borderColor, bgDark);
            btnMax.putClientProperty(CHROME_PART, "max");
            btnMax.addActionListener(e -> {
                if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
                    frame.setExtendedState(Frame.NORMAL);
                else
                    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            });
            titleRight.add(btnMax);
        }

        // Close button (red hover)
        JButton btnClose = makeBtn("×", accent, borderColor, bgDark);
        btnClose.putClientProperty(CHROME_PART, "close");
        // Closing dispatches WINDOW_CLOSING rather than disposing, so the window's default close
        // operation and its listeners decide what happens.
        btnClose.addActionListener(e -> window.dispatchEvent(
                new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        btnClose.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { btnClose.setForeground(new Color(220, 80, 80)); }
            @Override public void mouseExited(MouseEvent e) { btnClose.setForeground(accent); }
        });
        titleRight.add(btnClose);

        // Size the left spacer to the button strip's preferred width so the
        // title text stays centred regardless of how many buttons are shown.
        int rightWidth = Math.max(titleRight.getPreferredSize().width, 1);
        JPanel titleLeftSpacer = new JPanel();
        titleLeftSpacer.setOpaque(false);
        titleLeftSpacer.setPreferredSize(new Dimension(rightWidth, TITLE_BAR_HEIGHT));

        titleBar.add(titleLeftSpacer, BorderLayout.WEST);
        titleBar.add(titleCenter, BorderLayout.CENTER);
        titleBar.add(titleRight, BorderLayout.EAST);

        // Drag + double-click-to-maximize. The dragged group is chosen by
        // WindowSnapController (Shift widens the selection).
        java.awt.Point pressScreen = new java.awt.Point();
        // Captured per-drag: window → its position at the moment of press.
        // mouseDragged recomputes every frame as startPos + delta, so dragging
        // multiple windows stays lock-step without per-frame compounding drift.
        final java.util.Map<Window, java.awt.Point> groupStartPositions = new java.util.LinkedHashMap<>();
        MouseAdapter dragAdapter = new MouseAdapter() {
            // Tracks whether the drag has been handed to the WM
            // (_NET_WM_MOVERESIZE on Linux). The handoff only happens once the
            // cursor has moved at least WM_DRAG_SLOP pixels, so a fast click
            // doesn't fire a spurious move request.
            private static final int  WM_DRAG_SLOP = 4;
            // Grace period after the WM handoff, in nanoseconds. If drag events
            // still arrive after it, the WM didn't take the grab and dragging
            // falls back to setLocation().
            private static final long WM_GRAB_GRACE_NS = 80_000_000L;
            private boolean wmDragDecided = false;
            private boolean wmDragActive  = false;
            private long    wmDragHandoffNs = 0L;

            // Release ends the snap-controller drag for any button, including presses that never
            // began one.
            @Override public void mouseReleased(MouseEvent e) {
                wmDragDecided = false;
                wmDragActive  = false;
                WindowSnapController.endDrag();
            }
            @Override public void mousePressed(MouseEvent e) {
                // Only the LEFT button may drag the window.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                // Reset WM handoff state for this press — fresh drag, fresh decision.
                wmDragDecided = false;
                wmDragActive  = false;
                pressScreen.setLocation(e.getLocationOnScreen());

                // Record the start position of every window in the drag group,
                // start the drag, then raise the group and the dragged window.
                groupStartPositions.clear();
                // The group comes from WindowSnapController and is expected to contain this
                // window. mouseDragged reads this window's start position and dereferences it
                // without a null check.
                java.util.Set<Window> group = WindowSnapController.dragGroupFor(window, e.isShiftDown());
                for (Window g : group) {
                    groupStartPositions.put(g, g.getLocation());
                }
                WindowSnapController.beginDrag(group);
                // Group members are raised before this window, so the dragged window ends up on
                // top of its group.
                for (Window w : groupStartPositions.keySet()) w.toFront();
                window.toFront();
            }
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && showMaximize && window instanceof JFrame) {
                    JFrame frame = (JFrame) window;
                    if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
                        frame.setExtendedState(Frame.NORMAL);
                    else
                        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                }
            }
            @Override public void mouseDragged(MouseEvent e) {
                // Same LEFT-button gate as mousePressed.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                // The group is filled only by a left-button press. A drag that arrives without
                // one, for example a drag that started on a child added after install, is ignored.
                if (groupStartPositions.isEmpty()) return;
                // If the drag was handed to the WM, swallow drag events during
                // the grace period. Past it, assume the WM ignored the request
                // and move the window ourselves for the rest of this gesture;
                // the flags reset on the next press.
                if (wmDragActive) {
                    // Inside the 80 ms grace period, drag events are swallowed because the window
                    // manager is expected to own the pointer. After that, wmDragActive drops and
                    // the rest of this gesture moves the windows directly. wmDragDecided stays
                    // true, so the handoff is not attempted again until the next press.
                    if (System.nanoTime() - wmDragHandoffNs < WM_GRAB_GRACE_NS) {
                        return;
                    }
                    wmDragActive = false;
                    System.out.println("[LinuxWm] WM ignored _NET_WM_MOVERESIZE; falling back to setLocation for this window");
                }
                // On Linux, try handing the drag to the WM via _NET_WM_MOVERESIZE.
                // The setLocation() path below is used elsewhere and whenever
                // the handoff fails.
                if (!wmDragDecided && LinuxWm.isLinux()) {
                    java.awt.Point p = e.getLocationOnScreen();
                    // Movement under WM_DRAG_SLOP on both axes returns without moving anything, so
                    // a click with a little jitter never sends a move request to the window
                    // manager. Once the threshold is crossed, the handoff decision is made once
                    // per press.
                    if (Math.abs(p.x - pressScreen.x) < WM_DRAG_SLOP
                     && Math.abs(p.y - pressScreen.y) < WM_DRAG_SLOP) {
                        // Below slop threshold — don't move yet.
                        return;
                    }
                    wmDragDecided = true;
                    wmDragActive = LinuxWm.beginWmMove(window,
                            p.x, p.y);
                    // The timestamp is taken even when the handoff fails. It is only read while
                    // wmDragActive is true, so a failed handoff falls straight through to
                    // setLocation on this same event.
                    wmDragHandoffNs = System.nanoTime();
                    if (wmDragActive) return;  // WM now drives the drag
                }
                // Leave the maximized state first when dragging a JFrame;
                // setLocation alone doesn't un-maximize.
                if (window instanceof JFrame) {
                    JFrame frame = (JFrame) window;
                    // setLocation on a maximized frame does not restore it, so the frame is
                    // returned to NORMAL first. The proposed location is still computed from the
                    // start position recorded while it was maximized.
                    if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
                        frame.setExtendedState(Frame.NORMAL);
                    }
                }
                java.awt.Point now = e.getLocationOnScreen();
                int dx = now.x - pressScreen.x;
                int dy = now.y - pressScreen.y;
                // Every window's new position is its press-time position plus the total cursor
                // delta, never the previous position plus the last step, so rounding or a dropped
                // event cannot accumulate. Example: a leader at (100, 50) dragged by (+30, -10) is
                // proposed at (130, 40) on every frame that sees that cursor position.
                java.awt.Point leaderStart = groupStartPositions.get(window);
                int proposedX = leaderStart.x + dx;
                int proposedY = leaderStart.y + dy;
                LocationInterceptor li = LOC_INTERCEPTORS.get(window);
                if (li != null) {
                    Point adj = li.adjust(window, proposedX, proposedY);
                    if (adj != null) { proposedX = adj.x; proposedY = adj.y; }
                }
                // Apply the leader's final (post-interceptor) delta to every group member.
                int actualDx = proposedX - leaderStart.x;
                int actualDy = proposedY - leaderStart.y;
                for (java.util.Map.Entry<Window, java.awt.Point> e2 : groupStartPositions.entrySet()) {
                    Window w = e2.getKey();
                    java.awt.Point s = e2.getValue();
                    w.setLocation(s.x + actualDx, s.y + actualDy);
                }
            }
        };
        installRecursively(titleBar, dragAdapter, dragAdapter);

        // Create the actual content panel and frame structure.
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBackground(bgColor);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(bgColor);
        root.add(titleBar, BorderLayout.NORTH);
        root.add(contentPanel, BorderLayout.CENTER);

        if (window instanceof JFrame) ((JFrame) window).setContentPane(root);
        if (window instanceof JDialog) ((JDialog) window).setContentPane(root);

        // Tag the root pane with the title bar so later callers (e.g. setContextMenu)
        // can find it.
        if (window instanceof javax.swing.RootPaneContainer) {
            ((javax.swing.RootPaneContainer) window).getRootPane()
                    .putClientProperty(PROP_TITLE_BAR, titleBar);
        }

        // Resize policy. ALL_EDGES = 4-px strip, CORNER_ONLY adds a single
        // 20×20 SE grip above the content panel, NONE skips resize.
        switch (resizeMode) {
            case ALL_EDGES:   addResizeSupport(window); break;
            case CORNER_ONLY: addCornerResizeSupport(window); break;
            case NONE:        /* no resize */ break;
        }

        return contentPanel;
    }

    private static void installRecursively(Container root, MouseListener mouseListener, java.awt.event.MouseMotionListener motionListener) {
        if (mouseListener != null) {
            root.addMouseListener(mouseListener);
        }
        if (motionListener != null) {
            root.addMouseMotionListener(motionListener);
        }
        // Listeners reach only two levels below the root, skipping AbstractButton at each level,
        // so the chrome buttons keep their own click handling. Components nested deeper, or added
        // after this call, get no listener.
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton) continue; // leave buttons interactive
            if (mouseListener != null) {
                c.addMouseListener(mouseListener);
            }
            if (motionListener != null) {
                c.addMouseMotionListener(motionListener);
            }
            if (c instanceof Container) {
                for (Component cc : ((Container) c).getComponents()) {
                    if (cc instanceof AbstractButton) continue;
                    if (mouseListener != null) {
                        cc.addMouseListener(mouseListener);
                    }
                    if (motionListener != null) {
                        cc.addMouseMotionListener(motionListener);
                    }
                }
            }
        }
    }

    private static JButton makeBtn(String symbol, Color fg, Color border, Color bg) {
        JButton btn = new JButton(symbol) {
            @Override protected void paintComponent(Graphics g) {
                // Prefer the active skin's part for the button; otherwise fall
                // through to the default fg/bg + centered glyph rendering.
                if (!paintSkinnedButton(this, g)) super.paintComponent(g);
            }
        };
        btn.setFont(new Font("SansSerif", Font.PLAIN, 9));
        btn.setForeground(fg);
        btn.setBackground(bg);
        btn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Buttons are two pixels shorter than the 14 px bar, which leaves room for the 1 px
        // vertical gaps in the FlowLayout.
        btn.setPreferredSize(new Dimension(18, TITLE_BAR_HEIGHT - 2));
        btn.setFocusPainted(false);
        btn.setContentAreaFilled(true);
        btn.setOpaque(true);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { btn.setBackground(brighter(bg, 0.4f)); }
            @Override public void mouseExited(MouseEvent e) { btn.setBackground(bg); }
        });
        return btn;
    }

    /** When the active skin paints a chrome button, draw the glyph authored in
     *  the `titlebar.glyphs` part for the button's `qup.chrome.part` name
     *  (min / max / close) on top, or the button text in the skin's plate colour.
     *  Returns false for the default rendering path. */
    public static final String CHROME_PART = "qup.chrome.part";
    /**
     * When the skin draws the button body, the glyph is drawn on top of it. The normal Swing
     * rendering runs only when there is no part or the skin's paint call fails.
     */
    private static boolean paintSkinnedButton(JButton b, Graphics g) {
        SkinPart part = SkinEngine.partFor(b);
        if (part == null) return false;
        String state = SkinEngine.stateOf(b);
        if (!SkinEngine.paint(b, g, state)) return false;
        Object which = b.getClientProperty(CHROME_PART);
        SkinPart glyphs = SkinEngine.part("titlebar.glyphs");
        List<SkinLayer> glyph = (glyphs != null && which != null) ? glyphs.slots.get(String.valueOf(which)) : null;
        // Paint rect = the button's own bounds.
        Rectangle r = new Rectangle(0, 0, b.getWidth(), b.getHeight());
        if (glyph != null) {
            SkinPainter.paintFixed((Graphics2D) g, glyph, r);
        } else {
            // No glyph authored — draw the button text in the skin's plate
            // colour, or the button's foreground if none.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(b.getFont());
            Color c = SkinEngine.color(b, "text.plate");
            g2.setColor(c != null ? c : b.getForeground());
            FontMetrics fm = g2.getFontMetrics();
            // The text is centred vertically by its ascent minus descent. Example: height 12,
            // ascent 9, descent 2 puts the baseline at y=9.
            g2.drawString(b.getText(), (b.getWidth() - fm.stringWidth(b.getText())) / 2,
                    (b.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
        return true;
    }

    private static final java.util.WeakHashMap<Window, Runnable> MIN_ACTIONS = new java.util.WeakHashMap<>();
    private static final java.util.WeakHashMap<Window, JLabel> TITLE_LABELS = new java.util.WeakHashMap<>();
    private static final java.util.WeakHashMap<Window, JButton> MIN_BUTTONS = new java.util.WeakHashMap<>();

    /** Show or hide the minimize glyph on a skinned title bar. Idempotent. */
    public static void setMinimizeButtonVisible(Window w, boolean visible) {
        JButton b = MIN_BUTTONS.get(w);
        if (b != null) {
            b.setVisible(visible);
            java.awt.Container parent = b.getParent();
            if (parent != null) { parent.revalidate(); parent.repaint(); }
        }
    }

    /** Override what happens when the minimize button is clicked. Pass
     *  {@code null} to restore the default minimize action. */
    public static void setMinimizeAction(Window w, Runnable r) {
        if (r == null) MIN_ACTIONS.remove(w);
        else            MIN_ACTIONS.put(w, r);
    }

    /** Update the skin title bar's caption at runtime. No-op if {@code w} wasn't
     *  installed via {@link #install}. Captions are stored uppercase. */
    public static void setTitleText(Window w, String text) {
        JLabel l = TITLE_LABELS.get(w);
        if (l != null) l.setText(text == null ? "" : text.toUpperCase());
    }

    /** @return the current title caption, or null if none has been installed. */
    public static String getTitleText(Window w) {
        JLabel l = TITLE_LABELS.get(w);
        return l == null ? null : l.getText();
    }

    /** Edge-strip resize: drag within {@code RESIZE_BORDER} px of any window edge.
     *  Changes below {@code MIN_W} × {@code MIN_H} are ignored. */
    private static void addResizeSupport(Window window) {
        MouseAdapter resizer = new MouseAdapter() {
            private int edge = 0;
            private Point start;
            private Rectangle startBounds;

            @Override public void mousePressed(MouseEvent e) {
                // A press outside the border strip sets edge to 0, which makes the following drag
                // a no-op. The start point and bounds are kept only for edge presses.
                edge = getEdge(e, window);
                if (edge != 0) {
                    start = e.getLocationOnScreen();
                    startBounds = window.getBounds();
                    window.toFront();
                }
            }
            @Override public void mouseMoved(MouseEvent e) {
                int ed = getEdge(e, window);
                // getEdge returns Cursor constants and uses 0 for "no edge". That works because 0
                // is DEFAULT_CURSOR, which no edge uses.
                window.setCursor(Cursor.getPredefinedCursor(ed != 0 ? ed : Cursor.DEFAULT_CURSOR));
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (edge == 0 || start == null) return;
                Point now = e.getLocationOnScreen();
                int dx = now.x - start.x;
                int dy = now.y - start.y;
                Rectangle r = new Rectangle(startBounds);
                if (edge == Cursor.E_RESIZE_CURSOR || edge == Cursor.SE_RESIZE_CURSOR || edge == Cursor.NE_RESIZE_CURSOR) {
                    r.width += dx;
                }
                if (edge == Cursor.S_RESIZE_CURSOR || edge == Cursor.SE_RESIZE_CURSOR || edge == Cursor.SW_RESIZE_CURSOR) {
                    r.height += dy;
                }
                // West and north edges move the origin and shrink the size by the same delta, so
                // the opposite edge stays fixed. Example: x=100, w=400 with dx=+20 gives x=120,
                // w=380.
                if (edge == Cursor.W_RESIZE_CURSOR || edge == Cursor.SW_RESIZE_CURSOR || edge == Cursor.NW_RESIZE_CURSOR) {
                    r.x += dx;
                    r.width -= dx;
                }
                if (edge == Cursor.N_RESIZE_CURSOR || edge == Cursor.NE_RESIZE_CURSOR || edge == Cursor.NW_RESIZE_CURSOR) {
                    r.y += dy;
                    r.height -= dy;
                }
                // A proposal smaller than MIN_W x MIN_H is dropped entirely rather than clamped.
                // The window stays at the last accepted bounds, which can be somewhat larger than
                // the minimum after a fast drag. The bounds interceptor runs only for proposals
                // that pass this check.
                if (r.width < MIN_W || r.height < MIN_H) return;
                BoundsInterceptor bi = BND_INTERCEPTORS.get(window);
                if (bi != null) {
                    Rectangle adj = bi.adjust(window, r);
                    if (adj != null) r = adj;
                }
                window.setBounds(r);
            }
            @Override public void mouseReleased(MouseEvent e) {
                edge = 0;
            }
        };
        // The listeners sit on the window itself, so they only see events that no child component
        // consumes. Coordinates are window-relative.
        window.addMouseListener(resizer);
        window.addMouseMotionListener(resizer);
    }

    /** Add a resize grip in the SE corner.
     *
     *  <p>The grip lives in the layered pane's DRAG_LAYER so it sits above the
     *  content panels. A component listener on the window re-anchors it to the
     *  bottom-right corner whenever the window resizes. */
    private static void addCornerResizeSupport(Window window) {
        if (!(window instanceof javax.swing.RootPaneContainer)) return;
        javax.swing.JLayeredPane layered = ((javax.swing.RootPaneContainer) window).getLayeredPane();
        final Point[] startRef = new Point[1];
        final Rectangle[] startBoundsRef = new Rectangle[1];
        JComponent grip = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                // Skin can paint the grip via its "grip" part. Falls through to
                // the default three-tick lines otherwise.
                SkinPart gp = SkinEngine.partFor(this);
                // The skin paints into a 12 px square pinned to the bottom-right, shrunk when the
                // grip is smaller. The default tick marks are drawn only when the skin declines.
                if (gp != null && SkinEngine.paint(this, g, gp, "normal",
                        new Rectangle(Math.max(0, getWidth() - 12), Math.max(0, getHeight() - 12),
                                      Math.min(12, getWidth()), Math.min(12, getHeight())))) {
                    return;
                }
                // Three short diagonal ticks, textDim-coloured, bottom-right aligned.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(SkinTheme.get().textDim);
                g2.setStroke(new BasicStroke(1));
                int w = getWidth(), h = getHeight();
                g2.drawLine(w - 2, h - 10, w - 10, h - 2);
                g2.drawLine(w - 2, h - 6,  w - 6,  h - 2);
                // A zero-length line that draws a single corner dot.
                g2.drawLine(w - 2, h - 2,  w - 2,  h - 2);
                g2.dispose();
            }
        };
        grip.setOpaque(false);
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));

        grip.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                startRef[0] = e.getLocationOnScreen();
                startBoundsRef[0] = window.getBounds();
            }
            @Override public void mouseReleased(MouseEvent e) {
                startRef[0] = null;
                startBoundsRef[0] = null;
            }
        });
        grip.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                Point start = startRef[0];
                Rectangle startBounds = startBoundsRef[0];
                if (start == null || startBounds == null) return;
                Point now = e.getLocationOnScreen();
                int dx = now.x - start.x;
                int dy = now.y - start.y;
                Rectangle r = new Rectangle(startBounds);
                java.awt.Dimension min = window.isMinimumSizeSet()
                        ? window.getMinimumSize()
                        : new java.awt.Dimension(MIN_W, MIN_H);
                // The corner grip clamps to the minimum size instead of ignoring the event, unlike
                // the edge resizer. The window's own minimum size takes precedence over MIN_W x
                // MIN_H when one has been set. The origin never moves, only the width and height.
                r.width  = Math.max(min.width,  startBounds.width  + dx);
                r.height = Math.max(min.height, startBounds.height + dy);
                BoundsInterceptor bi = BND_INTERCEPTORS.get(window);
                if (bi != null) {
                    Rectangle adj = bi.adjust(window, r);
                    if (adj != null) r = adj;
                }
                window.setBounds(r);
            }
        });

        // Initial size + on-resize reposition so the grip stays pinned to the
        // bottom-right corner.
        grip.setBounds(0, 0, CORNER_HIT, CORNER_HIT);
        grip.putClientProperty(CHROME_PART, "grip");
        layered.add(grip, javax.swing.JLayeredPane.DRAG_LAYER);
        window.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent e) {
                // The layered pane's size is used rather than the window's, so the grip stays
                // inside the root pane's border.
                int w = layered.getWidth(), h = layered.getHeight();
                grip.setBounds(w - CORNER_HIT, h - CORNER_HIT, CORNER_HIT, CORNER_HIT);
            }
        });
    }

    /** Determine resize edge from mouse position. Returns Cursor constant or 0. */
    private static int getEdge(MouseEvent e, Window w) {
        int x = e.getX(), y = e.getY();
        int ww = w.getWidth(), wh = w.getHeight();
        boolean top    = y < RESIZE_BORDER;
        // Strict comparisons make each strip RESIZE_BORDER - 1 pixels on the far side. Example:
        // with wh=300 and a 4 px border, bot is true for y of 297 and above. Corner checks come
        // first so that corners win over single edges.
        boolean bot    = y > wh - RESIZE_BORDER;
        boolean left   = x < RESIZE_BORDER;
        boolean right  = x > ww - RESIZE_BORDER;

        if (top && left)     return Cursor.NW_RESIZE_CURSOR;
        if (top && right)    return Cursor.NE_RESIZE_CURSOR;
        if (bot && left)     return Cursor.SW_RESIZE_CURSOR;
        if (bot && right)    return Cursor.SE_RESIZE_CURSOR;
        if (top)             return Cursor.N_RESIZE_CURSOR;
        if (bot)             return Cursor.S_RESIZE_CURSOR;
        if (left)            return Cursor.W_RESIZE_CURSOR;
        if (right)           return Cursor.E_RESIZE_CURSOR;
        return 0;
    }

    /** Lighten a colour by adding {@code factor} of full intensity to each channel. */
    private static Color brighter(Color c, float factor) {
        // Adds factor x 255 to each channel and caps at 255. Example: 0.3 adds 76, so (200, 40,
        // 40) becomes (255, 116, 116). Alpha is dropped.
        return new Color(
                Math.min(255, (int)(c.getRed() + 255 * factor)),
                Math.min(255, (int)(c.getGreen() + 255 * factor)),
                Math.min(255, (int)(c.getBlue() + 255 * factor)));
    }
}

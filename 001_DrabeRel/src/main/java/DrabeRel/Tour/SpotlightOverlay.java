package DrabeRel.Tour;

import DrabeRel.Skin.SkinTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A glass-pane overlay that finds its anchor by id (re-resolved on every
 * tick), dims the window around it leaving a lit hole, draws a pulsing ring
 * plus an arrow from the callout to the target, and shows a card with this
 * step's choices. Clicks outside the hole are swallowed and briefly
 * highlight the card's border.
 *
 * The card is placed beside the hole inside the window; if no side fits, it
 * moves to a separate window next to the owner window; failing that it is
 * parked in the corner away from the hole, or centered when there is no hole.
 */
final class SpotlightOverlay extends JComponent {

    private static final int PAD = 6;       // hole grows past the component
    private static final int GAP = 28;      // card's gap from the hole
    private static final int EDGE = 10;     // card's breathing room from edges
    private static final int CALLOUT_W = 320;

    /** A button on the callout card; primary ones use the play-button colors. */
    static final class Choice {
        final String label; final Runnable action; final boolean primary;
        Choice(String label, Runnable action, boolean primary) {
            this.label = label; this.action = action; this.primary = primary;
        }
    }

    private final JRootPane root;
    private final Component previousGlass;
    private final boolean previousGlassVisible;
    private String anchorId;
    private java.util.function.Function<Component, Rectangle> region;
    private Rectangle hole;                  // current glass-pane coords, or null
    private JWindow outside;                 // standalone card window, lazily made
    private final JPanel callout = new JPanel();
    private final Timer tracker;
    private int pulse;
    private long nudgeUntil;                 // end time of the border highlight, 0 when none

    private SpotlightOverlay(JRootPane root) {
        this.root = root;
        previousGlass = root.getGlassPane();
        previousGlassVisible = previousGlass != null && previousGlass.isVisible();
        setOpaque(false);
        setLayout(null);                      // callout placed absolutely
        putClientProperty("qup.noLightTheme", Boolean.TRUE);
        // The card opts out of the light theme through this client property, the same as the
        // overlay itself.
        SkinTheme t = SkinTheme.get();
        callout.setLayout(new BoxLayout(callout, BoxLayout.Y_AXIS));
        callout.setBackground(t.panelBg);
        callout.setOpaque(true);
        callout.putClientProperty("qup.noLightTheme", Boolean.TRUE);
        add(callout);
        // Swallow everything (modal focus) but nudge on stray clicks.
        MouseAdapter swallow = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Any press the hole does not claim lands here. The border stays highlighted for
                // 450 ms, and tick restores it once that time has passed.
                nudgeUntil = System.currentTimeMillis() + 450;
                styleCalloutBorder();
            }
        };
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
        // An empty wheel listener is still needed, because without any wheel listener the wheel
        // events would pass through to the scroll panes underneath.
        addMouseWheelListener(e -> {});
        // ~8Hz: each tick re-resolves the anchor; the costly re-layout and
        // full repaint run only when something changed (see tick).
        tracker = new Timer(120, e -> tick());
    }

    static SpotlightOverlay install(JRootPane root) {
        SpotlightOverlay o = new SpotlightOverlay(root);
        root.setGlassPane(o);
        o.setVisible(true);
        o.tracker.start();
        return o;
    }

    JRootPane rootPane() { return root; }

    /** Bind the overlay to a step. */
    void show(String anchorId, String title, String bodyHtml, java.util.List<Choice> choices) {
        show(anchorId, null, title, bodyHtml, choices);
    }

    /**
     * Bind the overlay to a step with optional region mapping.
     * scrollRectToVisible runs once at bind time, not on every tick.
     */
    void show(String anchorId, java.util.function.Function<Component, Rectangle> region,
              String title, String bodyHtml, java.util.List<Choice> choices) {
        this.anchorId = anchorId;
        this.region = region;
        buildCallout(title, bodyHtml, choices);
        Component a = TourAnchors.resolve(anchorId);
        if (a instanceof JComponent && a.isShowing()) {
            Rectangle want = null;
            // A region function that throws or returns null falls back to scrolling the whole
            // anchor into view.
            if (region != null) { try { want = region.apply(a); } catch (Throwable ignored) {} }
            if (want == null) want = new Rectangle(0, 0, a.getWidth(), a.getHeight());
            ((JComponent) a).scrollRectToVisible(want);
        }
        // Clearing the hole makes tick treat any hole it finds as a change, so the card is placed
        // again for the new step.
        hole = null;
        tick();
        repaint();
    }

    void uninstall() {
        tracker.stop();
        setVisible(false);
        disposeOutside();
        // The previous glass pane is put back only if nothing else has replaced this overlay in
        // the meantime.
        if (root.getGlassPane() == this && previousGlass != null) {
            root.setGlassPane(previousGlass);
            previousGlass.setVisible(previousGlassVisible);
        }
        root.repaint();
    }

    /** Hide the overlay and its card window until resume() is called. */
    void suspend() {
        if (!isVisible()) return;
        tracker.stop();
        setVisible(false);
        if (outside != null) outside.setVisible(false);
        // Repaint the whole window synchronously so the overlay is gone at once.
        root.paintImmediately(0, 0, root.getWidth(), root.getHeight());
    }

    void resume() {
        // Once another glass pane has taken over, resume does nothing, so the timer never restarts
        // for a detached overlay.
        if (root.getGlassPane() != this) return;
        setVisible(true);
        if (outside != null) outside.setVisible(true);
        tracker.start();
        tick();   // the window may have moved while hidden; re-place now
    }

    /**
     * Points inside the hole are not ours, so events there reach the
     * component underneath; everything else is swallowed by the overlay.
     */
    @Override
    public boolean contains(int x, int y) {
        // The hole is in glass-pane coordinates, which are the same coordinates contains receives.
        if (hole != null && hole.contains(x, y)) return false;
        return super.contains(x, y);
    }

    private void tick() {
        // Re-measure only when the hole, the window position or the size
        // changed; otherwise just advance the ring's pulse.
        Rectangle h = computeHole();
        // The hole counts as moved when it appears, disappears or changes its bounds.
        boolean moved = h == null ? hole != null : !h.equals(hole);
        Point at = isShowing() ? getLocationOnScreen() : null;
        // The window position only matters when the card lives in its own window. That window is
        // placed in screen coordinates, so it must follow the owner window when it moves.
        boolean windowMoved = outside != null && at != null && !at.equals(lastOnScreen);
        lastOnScreen = at;
        // The first tick always re-measures, because lastW and lastH start at -1.
        if (moved || windowMoved || getWidth() != lastW || getHeight() != lastH) {
            hole = h;
            lastW = getWidth(); lastH = getHeight();
            placeCallout();
            repaint();
        } else if (hole != null) {
            pulse++;   // only the ring's breathing needs a frame
            Rectangle r = new Rectangle(hole);
            // The ring is 3 px wide and straddles the hole's edge, so growing the area by 4 px
            // covers it.
            r.grow(4, 4);
            repaint(r);   // repaint just around the ring
        }
        // This check runs every 120 ms, so the highlight can last up to about 120 ms longer than
        // 450 ms.
        if (nudgeUntil != 0 && System.currentTimeMillis() > nudgeUntil) {
            nudgeUntil = 0;
            styleCalloutBorder();
        }
    }

    /** State the last re-measure was made against (see tick's guard). */
    private int lastW = -1, lastH = -1;
    private Point lastOnScreen;

    /** Glass-pane coords of the (visible part of the) anchor, or null. */
    private Rectangle computeHole() {
        Component a = TourAnchors.resolve(anchorId);
        if (a == null || !a.isShowing() || a.getWidth() <= 0) return null;
        // An anchor in another window gives no hole, so the whole of this window stays dimmed.
        if (SwingUtilities.getRootPane(a) != root) return null; // other window: dimmed out
        // Only the part the viewport actually shows counts.
        Rectangle vis = a instanceof JComponent
                ? ((JComponent) a).getVisibleRect()
                : new Rectangle(0, 0, a.getWidth(), a.getHeight());
        if (region != null) {
            Rectangle part;
            try { part = region.apply(a); } catch (Throwable t) { part = null; }
            if (part == null) return null;       // sub-part scrolled off
            // The region function returns coordinates of the anchor itself, the same space as
            // getVisibleRect.
            vis = vis.intersection(part);
        }
        if (vis.isEmpty()) return null;          // fully scrolled away
        Rectangle r = SwingUtilities.convertRectangle(a, vis, this);
        r.grow(PAD, PAD);
        // Clipping to the pane keeps the hole inside the dimmed area, even after PAD has grown it
        // past an edge.
        return r.intersection(new Rectangle(0, 0, getWidth(), getHeight()));
    }

    /**
     * Place the card beside the hole inside the glass pane. If no side fits,
     * try a standalone window next to the owner window (placeOutside); if that
     * fails too, park it in the corner away from the hole. With no hole, center it.
     */
    private void placeCallout() {
        Dimension d = callout.getPreferredSize();
        // The card never grows beyond its preferred size and is shrunk to fit the pane. It never
        // shrinks below 160x80, even if the pane is smaller than that.
        int w = Math.min(d.width, Math.max(160, getWidth() - EDGE * 2));
        int hgt = Math.min(d.height, Math.max(80, getHeight() - EDGE * 2));
        int W = getWidth(), H = getHeight();
        Rectangle pick = null;
        if (hole != null) {
            // Centered on the hole for the left and right tries, then clamped within EDGE of the
            // pane.
            int cy = clamp(hole.y + hole.height / 2 - hgt / 2, EDGE, H - hgt - EDGE);
            int cx = clamp(hole.x + hole.width / 2 - w / 2, EDGE, W - w - EDGE);
            // First side that fits without covering the hole wins.
            Rectangle[] tries = {
                new Rectangle(hole.x + hole.width + GAP, cy, w, hgt),   // right
                new Rectangle(hole.x - GAP - w, cy, w, hgt),            // left
                new Rectangle(cx, hole.y + hole.height + GAP, w, hgt),  // below
                new Rectangle(cx, hole.y - GAP - hgt, w, hgt)           // above
            };
            Rectangle bounds = new Rectangle(EDGE, EDGE, W - EDGE * 2, H - EDGE * 2);
            for (Rectangle r : tries) {
                // The bounds are inset by EDGE, so a try must keep the full EDGE margin to fit.
                if (bounds.contains(r) && !r.intersects(hole)) { pick = r; break; }
            }
            // No side fits: try a standalone card window beside the owner.
            if (pick == null && placeOutside(d)) return;
            if (pick == null) {
                // Tiny window: park the card clear of the hole's quadrant.
                int x = hole.x + hole.width / 2 < W / 2 ? W - w - EDGE : EDGE;
                int y = hole.y + hole.height / 2 < H / 2 ? H - hgt - EDGE : EDGE;
                pick = new Rectangle(x, y, w, hgt);
            }
        } else {
            // Without a hole, the card leaves the window only when its full preferred size plus
            // the margins does not fit.
            if ((d.width + EDGE * 2 > W || d.height + EDGE * 2 > H) && placeOutside(d)) return;
            pick = new Rectangle((W - w) / 2, (H - hgt) / 2, w, hgt);
        }
        // Any placement inside the pane first takes the card back from the card window and
        // disposes that window.
        bringCalloutInside();
        callout.setBounds(pick);
        callout.revalidate();
    }

    /**
     * Put the card in a standalone window on the first side of the owner
     * window (right, left, below, above) that fits the usable screen area.
     * False if the owner isn't showing or no side fits.
     */
    private boolean placeOutside(Dimension d) {
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner == null || !owner.isShowing() || !isShowing()) return false;
        java.awt.GraphicsConfiguration gc = owner.getGraphicsConfiguration();
        if (gc == null) return false;
        Rectangle win = owner.getBounds();
        Rectangle screen = gc.getBounds();
        java.awt.Insets si = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        Rectangle usable = new Rectangle(
                screen.x + si.left, screen.y + si.top,
                screen.width - si.left - si.right,
                screen.height - si.top - si.bottom);
        // The gap from the owner window is 36 px, wider than the 28 px gap the card keeps from the
        // hole inside the window.
        int gap = GAP + 8;
        int cy = clamp(win.y + win.height / 2 - d.height / 2,
                usable.y, usable.y + usable.height - d.height);
        int cx = clamp(win.x + win.width / 2 - d.width / 2,
                usable.x, usable.x + usable.width - d.width);
        Rectangle[] tries = {
            new Rectangle(win.x + win.width + gap, cy, d.width, d.height),
            new Rectangle(win.x - gap - d.width, cy, d.width, d.height),
            new Rectangle(cx, win.y + win.height + gap, d.width, d.height),
            new Rectangle(cx, win.y - gap - d.height, d.width, d.height)
        };
        Rectangle pick = null;
        for (Rectangle r : tries) {
            // Screen insets such as taskbars are excluded, so the card never sits under them.
            if (usable.contains(r)) { pick = r; break; }
        }
        if (pick == null) return false;
        // The card window is rebuilt whenever the overlay's window has changed, because a
        // JWindow's owner is fixed when it is created.
        if (outside == null || outside.getOwner() != owner) {
            disposeOutside();
            outside = new JWindow(owner);
            outside.setFocusableWindowState(false);  // never takes focus from the owner
        }
        if (callout.getParent() != outside.getContentPane()) {
            if (callout.getParent() != null) callout.getParent().remove(callout);
            outside.getContentPane().setLayout(new BorderLayout());
            outside.getContentPane().add(callout, BorderLayout.CENTER);
        }
        outside.setBounds(pick);
        outside.validate();
        // A suspended overlay never shows the card window. resume shows it again later.
        if (!outside.isVisible() && isVisible()) outside.setVisible(true);
        repaint();   // redraw the ring and arrow toward the card
        return true;
    }

    /** The card is back in the glass pane (it always starts there). */
    private void bringCalloutInside() {
        if (callout.getParent() == this) return;
        if (callout.getParent() != null) callout.getParent().remove(callout);
        add(callout);
        disposeOutside();
    }

    private void disposeOutside() {
        if (outside == null) return;
        outside.setVisible(false);
        outside.dispose();
        outside = null;
    }

    /** The card's bounds in glass-pane coords whichever window hosts it. */
    private Rectangle calloutBoundsHere() {
        if (outside != null && outside.isShowing() && isShowing()) {
            // Both origins are in screen coordinates, so subtracting them gives the card window's
            // position relative to this pane.
            Point o = outside.getLocationOnScreen(), me = getLocationOnScreen();
            return new Rectangle(o.x - me.x, o.y - me.y,
                    outside.getWidth(), outside.getHeight());
        }
        return callout.getBounds();
    }

    private static int clamp(int v, int lo, int hi) {
        // If hi is below lo, lo wins. For example, clamp(5, 10, 3) returns 10, so a card too big
        // for the pane sticks to the top-left margin.
        return Math.max(lo, Math.min(v, Math.max(lo, hi)));
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // The graphics is copied so that the composite, stroke and hints set here do not leak to
        // the code that called paintComponent.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            SkinTheme t = SkinTheme.get();
            Area dim = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
            RoundRectangle2D holeShape = null;
            if (hole != null) {
                holeShape = new RoundRectangle2D.Double(
                        hole.x, hole.y, hole.width, hole.height, 10, 10);
                dim.subtract(new Area(holeShape));
            }
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(new Color(0, 0, 0, 150));
            g.fill(dim);
            if (holeShape != null) {
                // Pulsing accent ring around the step's target.
                double phase = (Math.sin(pulse * 0.35) + 1) / 2;
                Color hi = t.accentBright;
                g.setColor(new Color(hi.getRed(), hi.getGreen(), hi.getBlue(),
                        (int) (140 + 115 * phase)));
                g.setStroke(new BasicStroke(3f));
                g.draw(holeShape);
                drawArrow(g, hi);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * An arrow from the callout edge toward the hole edge, with its head
     * touching the ring.
     */
    private void drawArrow(Graphics2D g, Color c) {
        Rectangle cb = calloutBoundsHere();
        // No arrow is drawn when the card overlaps the hole, including the parked-card fallback.
        if (cb.isEmpty() || cb.intersects(hole)) return;
        double cx = cb.getCenterX(), cy = cb.getCenterY();
        double hx = hole.getCenterX(), hy = hole.getCenterY();
        Point from = edgePoint(cb, cx, cy, hx, hy);
        Point to = edgePoint(hole, hx, hy, cx, cy);
        if (from == null || to == null || from.distance(to) < 8) return;
        g.setColor(c);
        g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double ang = Math.atan2(to.y - from.y, to.x - from.x);
        int head = 14;
        // The line stops 11 px (0.8 × 14) short of the tip, so its round cap does not poke past
        // the filled arrowhead.
        int sx = (int) Math.round(to.x - Math.cos(ang) * head * 0.8);
        int sy = (int) Math.round(to.y - Math.sin(ang) * head * 0.8);
        g.drawLine(from.x, from.y, sx, sy);
        java.awt.geom.Path2D tip = new java.awt.geom.Path2D.Double();
        tip.moveTo(to.x, to.y);
        // The head's sides are ±0.45 radians (about 26°) from the shaft.
        tip.lineTo(to.x - head * Math.cos(ang - 0.45), to.y - head * Math.sin(ang - 0.45));
        tip.lineTo(to.x - head * Math.cos(ang + 0.45), to.y - head * Math.sin(ang + 0.45));
        tip.closePath();
        g.fill(tip);
    }

    /** Intersection of the ray from {@code o} to {@code t} with {@code r}'s edge. */
    private static Point edgePoint(Rectangle r, double ox, double oy, double tx, double ty) {
        double dx = tx - ox, dy = ty - oy;
        if (dx == 0 && dy == 0) return null;
        // The scale is the smaller of the two that reach an edge. For example, a 100x40 rectangle
        // with a direction of (50, 50) gives sx = 1 and sy = 0.4, so the point lands on the top or
        // bottom edge at an offset of (20, 20).
        double sx = dx != 0 ? (r.width / 2.0) / Math.abs(dx) : Double.MAX_VALUE;
        double sy = dy != 0 ? (r.height / 2.0) / Math.abs(dy) : Double.MAX_VALUE;
        double s = Math.min(sx, sy);
        return new Point((int) Math.round(ox + dx * s), (int) Math.round(oy + dy * s));
    }

    // -- callout card ---------------------------------------------------

    private void buildCallout(String title, String bodyHtml, java.util.List<Choice> choices) {
        SkinTheme t = SkinTheme.get();
        callout.removeAll();
        // The title and body go into the HTML unescaped. The 290 px div width sets where the label
        // text wraps inside the 320 px card.
        JLabel head = new JLabel("<html><div style='width:290px'>" + title + "</div></html>");
        head.setFont(new Font("SansSerif", Font.BOLD, 15));
        head.setForeground(t.accentBright);
        head.setAlignmentX(LEFT_ALIGNMENT);
        callout.add(head);
        callout.add(Box.createVerticalStrut(8));
        JLabel body = new JLabel("<html><div style='width:290px'>" + bodyHtml + "</div></html>");
        body.setFont(new Font("SansSerif", Font.PLAIN, 13));
        body.setForeground(t.textActive);
        body.setAlignmentX(LEFT_ALIGNMENT);
        callout.add(body);
        callout.add(Box.createVerticalStrut(12));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.putClientProperty("qup.noLightTheme", Boolean.TRUE);
        for (Choice c : choices) row.add(button(c));
        callout.add(row);
        styleCalloutBorder();
        // The preferred size is cleared first so the layout measures the new content rather than
        // the last step's fixed size. The width is then held at a minimum of 320 px.
        callout.setPreferredSize(null);
        Dimension d = callout.getPreferredSize();
        callout.setPreferredSize(new Dimension(Math.max(320, d.width), d.height));
        placeCallout();
        callout.revalidate();
        callout.repaint();
    }

    private void styleCalloutBorder() {
        SkinTheme t = SkinTheme.get();
        // The border is 3 px while the highlight is on and 2 px otherwise, so the card's insets
        // grow by 1 px during the highlight.
        Color edge = nudgeUntil != 0 ? t.accentBright : t.accentMid;
        callout.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(edge, nudgeUntil != 0 ? 3 : 2),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
    }

    private static JButton button(Choice c) {
        SkinTheme t = SkinTheme.get();
        JButton b = new JButton(c.label);
        b.setFocusPainted(false);
        b.setBackground(c.primary ? t.buttonPlayBg : t.buttonBg);
        b.setForeground(c.primary ? t.accentBright : t.textActive);
        b.setFont(new Font("SansSerif", Font.BOLD, 12));
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(c.primary ? t.accentMid : t.buttonBd, 1),
                BorderFactory.createEmptyBorder(4, 10, 4, 10)));
        b.addActionListener(e -> c.action.run());
        return b;
    }
}

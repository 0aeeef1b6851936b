package DrabeRel.Skin;

import DrabeRel.Hotkeys.ActionRegistry;
import DrabeRel.Hotkeys.HotkeyAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * The skin developer's eyes: where the skin came from, and where it is missing.
 *
 * A toggle (ui.skin.devOverlay) that draws each registered operator component's
 * bounds: green when a SkinPart from the active pack dresses it, red when it
 * falls back to the default look, grey when it is drawn from the tokens.
 * Component bounds use solid outlines; art that overhangs them (the part's
 * margins) a dashed one. Labels give the component id, the part, and the tier
 * initial of each of the part's normal-state layers.
 *
 * Drawing only, never input: contains() always answers false so clicks pass
 * through. The status block in the bottom-right corner shows the load report
 * (fatal, problems, and counts of problems / warnings / fallbacks).
 */
public final class SkinDevOverlay extends JComponent {

    /** The hotkey action's id. */
    public static final String ACTION = "ui.skin.devOverlay";

    /**
     * Static, so one on/off state is shared by every window. Each window keeps its own overlay
     * instance.
     */
    private static boolean on;
    /**
     * The resize listener added to the layered pane. It is kept so it can be removed together with
     * the overlay.
     */
    private ComponentAdapter follow;

    /** Register the toggle with QUP's hotkey system. */
    public static void registerAction() {
        // A registration failure is logged rather than thrown, so setting up the hotkeys continues
        // without this action.
        try {
            ActionRegistry.get().register(new HotkeyAction(ACTION, "Skin",
                    "Skin developer overlay", HotkeyAction.BOTH, false,
                    () -> SwingUtilities.invokeLater(SkinDevOverlay::toggle)));
        } catch (Throwable t) {
            System.err.println("[Skin] could not register " + ACTION + ": " + t);
        }
    }

    public static boolean isOn() { return on; }

    public static void toggle() { set(!on); }

    public static void set(boolean show) {
        on = show;
        for (Window w : Window.getWindows()) {
            // Boundary windows and windows without a root pane never get an overlay.
            if (!(w instanceof RootPaneContainer) || SkinTheme.isBoundary(w)) continue;
            String n = w.getClass().getName();
            // Only the operator surfaces: skip the playback and projector displays.
            if (n.contains("CDGPlaybackWindow") || n.contains("SingerDisplay")
                    || n.contains("Projector")) continue;
            JLayeredPane lp = ((RootPaneContainer) w).getLayeredPane();
            SkinDevOverlay existing = null;
            // Looks for an overlay already in the drag layer, so repeated calls never stack two
            // overlays on one window.
            for (Component c : lp.getComponentsInLayer(JLayeredPane.DRAG_LAYER)) {
                if (c instanceof SkinDevOverlay) existing = (SkinDevOverlay) c;
            }
            // Only windows showing at the time of the call get an overlay. Windows opened later
            // get none until the overlay is toggled again.
            if (show && existing == null && w.isShowing()) {
                SkinDevOverlay o = new SkinDevOverlay();
                o.setBounds(0, 0, lp.getWidth(), lp.getHeight());
                lp.add(o, JLayeredPane.DRAG_LAYER);
                // Keeps the overlay covering the whole layered pane as the window is resized.
                o.follow = new ComponentAdapter() {
                    @Override public void componentResized(ComponentEvent e) {
                        o.setBounds(0, 0, lp.getWidth(), lp.getHeight());
                    }
                };
                lp.addComponentListener(o.follow);
            } else if (!show && existing != null) {
                // The listener is removed along with the overlay, so the layered pane keeps no
                // reference to a discarded overlay.
                lp.removeComponentListener(existing.follow);
                lp.remove(existing);
            }
            lp.repaint();
        }
        System.out.println("[Skin] developer overlay " + (show ? "on" : "off"));
    }

    private SkinDevOverlay() {
        setOpaque(false);
    }

    /**
     * Always false, so mouse events fall through to the components underneath.
     */
    @Override public boolean contains(int x, int y) { return false; }

    private static final Color DRESSED = new Color(0x30E060);
    private static final Color FALLBACK = new Color(0xFF4040);
    private static final Color TOKENS = new Color(0xA0A0A0);
    private static final Color LABEL_BG = new Color(0, 0, 0, 170);

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font("SansSerif", Font.PLAIN, 9));
            FontMetrics fm = g.getFontMetrics();
            // The parent is the layered pane this overlay was added to. Components outside it
            // belong to other windows and are skipped.
            JComponent root = (JComponent) getParent();
            int dressed = 0, fallback = 0;

            for (SkinRegistry.Entry e : SkinRegistry.all()) {
                Component c = e.component();
                if (!(c instanceof JComponent) || !c.isShowing()) continue;
                if (!SwingUtilities.isDescendingFrom(c, root)) continue; // not in this window
                JComponent jc = (JComponent) c;
                Rectangle r = SwingUtilities.convertRectangle(
                        jc.getParent(), jc.getBounds(), this);
                SkinPart part = SkinEngine.partFor(jc);
                // Drawn-from-tokens kinds are grey even if a part exists, and are counted as
                // neither dressed nor fallback.
                Color col = (e.kind != null && e.kind.drawnFromTokens()) ? TOKENS
                        : part != null ? DRESSED : FALLBACK;
                if (col == DRESSED) dressed++;
                if (col == FALLBACK) fallback++;

                g.setColor(col);
                g.setStroke(new BasicStroke(1f));
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                // A dashed outline marks art that will overhang the component's
                // bounds by the part's margins.
                if (part != null) {
                    int[] m = SkinPainter.margins(part.layers("normal"),
                            SkinEngine.active(), SkinEngine.tokens(jc));
                    // m holds top, left, bottom, right, going by the offsets used: left is
                    // subtracted from x and top from y.
                    if (m[0] + m[1] + m[2] + m[3] > 0) {
                        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_MITER, 1f, new float[] {3, 3}, 0f));
                        g.drawRect(r.x - m[1], r.y - m[0],
                                r.width + m[1] + m[3] - 1,
                                r.height + m[0] + m[2] - 1);
                    }
                }

                // Label: id, part, and the tiers of its normal-state layers.
                if (r.width >= 40 && r.height >= 12) {
                    String label = e.id + (part != null ? "  " + part.name + " "
                            + tiers(part) : "");
                    int tw = Math.min(fm.stringWidth(label) + 4, r.width);
                    g.setColor(LABEL_BG);
                    g.fillRect(r.x, r.y, tw, fm.getHeight());
                    g.setColor(col);
                    // Clip to the body: long ids stay inside the component.
                    Graphics2D gc = (Graphics2D) g.create(r.x, r.y, tw, fm.getHeight());
                    gc.drawString(label, 2, fm.getAscent());
                    gc.dispose();
                }
            }

            // Status block: the load report, then the summary line.
            SkinPackReport rep = SkinEngine.report();
            List<String> lines = new ArrayList<>();
            if (rep != null) {
                if (rep.isFatal()) lines.add("FATAL: " + rep.fatal());
                int shown = 0;
                for (String p : rep.problems()) {
                    // Shows at most 8 problems, then a count of the rest. For example, 11 problems
                    // give 8 lines plus "... 3 more".
                    if (shown++ == 8) {
                        lines.add("... " + (rep.problems().size() - 8)
                                + " more (see the log)");
                        break;
                    }
                    lines.add("problem: " + p);
                }
            }
            lines.add("SKIN OVERLAY  " + SkinEngine.describe());
            lines.add("this window: dressed " + dressed
                    + ", default look " + fallback + (rep == null ? "" :
                    "   load report: " + rep.problems().size() + " problem(s), "
                    + rep.warnings().size() + " warning(s), "
                    + rep.fallbacks().size() + " fallback(s)"));

            int lh = fm.getHeight() + 2;
            // The block is stacked up from the bottom edge. Each line is right-aligned but never
            // starts left of x = 2.
            int y = getHeight() - 4 - lh * lines.size();
            for (String line : lines) {
                int lw = fm.stringWidth(line);
                int x = Math.max(2, getWidth() - lw - 6);
                g.setColor(LABEL_BG);
                g.fillRect(x - 4, y, Math.min(lw + 8, getWidth() - x + 4), lh);
                g.setColor(line.startsWith("problem") || line.startsWith("FATAL")
                        ? FALLBACK : Color.WHITE);
                g.drawString(line, x, y + fm.getAscent() + 1);
                y += lh;
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * One letter per normal-state layer, for example "[B B O]" for three layers whose tier names
     * start with B, B and O.
     */
    private static String tiers(SkinPart part) {
        StringBuilder b = new StringBuilder("[");
        for (SkinLayer l : part.layers("normal")) {
            if (b.length() > 1) b.append(' ');
            b.append(l.tier.name().charAt(0));
        }
        return b.append(']').toString();
    }
}

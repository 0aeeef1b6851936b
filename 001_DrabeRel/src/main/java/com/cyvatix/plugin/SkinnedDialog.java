/*
 * Builds an undecorated, always-on-top, non-modal dialog whose colors come from a caller-supplied
 * map, with fixed fallbacks, and lays out a gradient title bar above a padded content panel. The
 * constructor resolves all six colors first, because the title bar painter, the window buttons,
 * the root border and the factory methods all read them. Dragging the title bar moves the window
 * by the offset recorded on press, while a separate listener on the dialog itself resizes it from
 * a 4-pixel band along each edge. The factory methods give labels, text fields, combo boxes and
 * separators the same colors, and brighter/darker shift every channel by a fraction of 255 for
 * hover and field shades.
 */
package com.cyvatix.plugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Reusable skinned non-modal dialog for QUP plugins.
 *
 * <p>Provides a themed border, title bar with hide and close buttons,
 * drag-to-move and edge resizing. Plugins extend this and add their content
 * to {@link #getContentPanel()}, or use it as-is with custom content.</p>
 *
 * <h3>Usage</h3>
 * <pre>
 * public class MyConfigDialog extends SkinnedDialog {
 *     public MyConfigDialog(Frame owner, Map&lt;String,Color&gt; skinColors) {
 *         super(owner, "My Plugin", "1.0.0", skinColors);
 *         // Add your controls to getContentPanel()
 *         JLabel label = makeLabel("Setting:", false);
 *         getContentPanel().add(label, BorderLayout.NORTH);
 *     }
 * }
 * </pre>
 */
public class SkinnedDialog extends JDialog {

    /**
     * Preferred width is left at 0 because BorderLayout.NORTH stretches the title bar to the full
     * container width anyway.
     */
    private static final int TITLE_BAR_HEIGHT = 28;
    /**
     * Width in pixels of the band along each window edge that getEdge treats as a resize zone.
     */
    private static final int RESIZE_BORDER = 4;

    private final JPanel contentPanel;
    private final JPanel titleBar;
    private final Color bgColor;
    private final Color bgDark;
    private final Color borderColor;
    private final Color textColor;
    private final Color textDim;
    private final Color accent;

    /**
     * Press point inside the title bar, in title-bar coordinates; it stays null until the first
     * press, so a drag before any press moves nothing.
     */
    private Point dragOffset;

    /**
     * Creates a skinned dialog.
     *
     * @param owner      Parent frame
     * @param title      Dialog title (shown in title bar)
     * @param version    Version string (shown next to title)
     * @param skinColors Color map keyed by skin role; missing keys fall back to defaults
     */
    public SkinnedDialog(Frame owner, String title, String version,
                          Map<String, Color> skinColors) {
        // Passing false makes the dialog non-modal, so the owner frame stays usable while it is
        // open.
        super(owner, false);
        // With native decorations removed there is no system title bar or frame, which is why this
        // class draws its own and implements move and resize itself.
        setUndecorated(true);
        setAlwaysOnTop(true);

        // skinColors must not be null, since getOrDefault is called on it directly.
        this.bgColor = skinColors.getOrDefault("panelBg", new Color(0x0a, 0x0f, 0x18));
        this.bgDark = skinColors.getOrDefault("panelBgDark", new Color(0x06, 0x0a, 0x12));
        this.borderColor = skinColors.getOrDefault("panelBorder", new Color(0x1a, 0x3a, 0x5c));
        this.textColor = skinColors.getOrDefault("textPrimary", new Color(0x8a, 0xb8, 0xd8));
        this.textDim = skinColors.getOrDefault("textDim", new Color(0x4a, 0x7a, 0x9e));
        this.accent = skinColors.getOrDefault("accent", new Color(0x6c, 0xb4, 0xe8));

        // This 2-pixel line is the only visible frame around the undecorated window.
        getRootPane().setBorder(BorderFactory.createLineBorder(borderColor, 2));

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(bgColor);

        // Themed title bar
        titleBar = new JPanel(new BorderLayout(0, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the graphics context, so the gradient paint does not carry
                // over to the child components; the copy is disposed below.
                Graphics2D g2 = (Graphics2D) g.create();
                // Vertical gradient from borderColor lifted by 0.3*255, about 76 per channel, down
                // to bgDark; the default border (26,58,92) starts at (102,134,168).
                GradientPaint gp = new GradientPaint(0, 0, brighter(borderColor, 0.3f), 0, getHeight(), bgDark);
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        titleBar.setPreferredSize(new Dimension(0, TITLE_BAR_HEIGHT));
        titleBar.setOpaque(false);

        JLabel titleLabel = new JLabel("  " + title.toUpperCase());
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
        titleLabel.setForeground(accent);

        JLabel versionLabel = new JLabel("  v" + version + "  ");
        versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        versionLabel.setForeground(textDim);

        JPanel titleLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 4));
        titleLeft.setOpaque(false);
        titleLeft.add(titleLabel);
        titleLeft.add(versionLabel);

        JPanel titleRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 4));
        titleRight.setOpaque(false);

        JButton minimizeBtn = makeWindowButton("\u2014", accent, borderColor, bgDark);
        // Only hides the window, so it can be shown again later with setVisible or showCentered.
        minimizeBtn.addActionListener(e -> setVisible(false));

        JButton closeBtn = makeWindowButton("\u00d7", accent, borderColor, bgDark);
        // Hides the window and then releases its native resources through dispose.
        closeBtn.addActionListener(e -> { setVisible(false); dispose(); });
        // The close button also keeps the hover listener from makeWindowButton, so on hover its
        // background brightens while this listener turns the glyph and border red; on exit it
        // restores accent and borderColor.
        closeBtn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                closeBtn.setForeground(new Color(0xdc, 0x50, 0x50));
                closeBtn.setBorder(BorderFactory.createLineBorder(new Color(0xb4, 0x3c, 0x3c)));
            }
            @Override public void mouseExited(MouseEvent e) {
                closeBtn.setForeground(accent);
                closeBtn.setBorder(BorderFactory.createLineBorder(borderColor));
            }
        });

        titleRight.add(minimizeBtn);
        titleRight.add(closeBtn);

        titleBar.add(titleLeft, BorderLayout.WEST);
        titleBar.add(titleRight, BorderLayout.EAST);

        // Drag to move
        titleBar.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                dragOffset = e.getPoint();
            }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                if (dragOffset != null) {
                    Point loc = getLocation();
                    // The new location is the old location plus the mouse offset from the press
                    // point; for example, a press at (50,10) and a drag event at (60,15) move the
                    // window by (10,5), and because the title bar moves with the window, each
                    // event adds only the movement since the last one.
                    setLocation(loc.x + e.getX() - dragOffset.x,
                                loc.y + e.getY() - dragOffset.y);
                }
            }
        });

        contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBackground(bgColor);
        // 8 pixels of padding on top and 10 on the other sides.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));

        root.add(titleBar, BorderLayout.NORTH);
        root.add(contentPanel, BorderLayout.CENTER);
        setContentPane(root);
        // Called last, after the content pane is installed.
        addResizeSupport();
    }

    /** The content area panel. Add your controls here. */
    public JPanel getContentPanel() { return contentPanel; }

    /** The title bar panel. */
    public JPanel getTitleBar() { return titleBar; }

    /** Skin background color (panelBg). */
    public Color getBgColor() { return bgColor; }

    /** Skin dark background color (panelBgDark). */
    public Color getBgDark() { return bgDark; }

    /** Skin border color (panelBorder). */
    public Color getBorderColor() { return borderColor; }

    /** Skin primary text color. */
    public Color getTextColor() { return textColor; }

    /** Skin dimmed text color. */
    public Color getTextDim() { return textDim; }

    /** Skin accent color. */
    public Color getAccent() { return accent; }

    /** Show centered on owner. */
    public void showCentered(int width, int height) {
        // The size is set before centering because setLocationRelativeTo positions the window from
        // its current size; with a null owner it centers on the screen.
        setSize(width, height);
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    // ===== Component factories (styled to match skin) =====

    public JLabel makeLabel(String text, boolean dim) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // dim selects the dimmed text color instead of the primary one.
        l.setForeground(dim ? textDim : textColor);
        return l;
    }

    public JTextField makeTextField(String text) {
        JTextField tf = new JTextField(text);
        // The field background is bgColor minus 76 per channel, clamped at 0; the default
        // (10,15,24) becomes (0,0,0).
        tf.setBackground(darker(bgColor, 0.3f));
        tf.setForeground(textColor);
        tf.setCaretColor(accent);
        tf.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(borderColor),
            BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        tf.setFont(new Font("SansSerif", Font.PLAIN, 12));
        return tf;
    }

    public JComboBox<String> makeComboBox(String[] items) {
        JComboBox<String> cb = new JComboBox<>(items);
        cb.setBackground(darker(bgColor, 0.3f));
        cb.setForeground(textColor);
        cb.setBorder(BorderFactory.createLineBorder(borderColor));
        cb.setFont(new Font("SansSerif", Font.PLAIN, 12));
        return cb;
    }

    public JSeparator makeSeparator() {
        JSeparator sep = new JSeparator();
        // The separator line is borderColor darkened by 76 per channel; the default (26,58,92)
        // becomes (0,0,15).
        sep.setForeground(darker(borderColor, 0.3f));
        sep.setBackground(bgColor);
        return sep;
    }

    // ===== Internal helpers =====

    private static JButton makeWindowButton(String symbol, Color fg, Color border, Color bg) {
        // Shared by both title-bar buttons, with colors passed in. Content fill is off but opaque
        // is on, so Swing paints the plain background color, which the hover listener swaps for bg
        // brightened by 102 per channel.
        JButton btn = new JButton(symbol);
        btn.setFont(new Font("SansSerif", Font.PLAIN, 12));
        btn.setForeground(fg);
        btn.setBackground(bg);
        btn.setBorder(BorderFactory.createLineBorder(border));
        // Fixed preferred size of 22 by 18 pixels, kept by the FlowLayout in the title bar.
        btn.setPreferredSize(new Dimension(22, 18));
        btn.setFocusPainted(false);
        btn.setContentAreaFilled(false);
        btn.setOpaque(true);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { btn.setBackground(brighter(bg, 0.4f)); }
            @Override public void mouseExited(MouseEvent e) { btn.setBackground(bg); }
        });
        return btn;
    }

    private void addResizeSupport() {
        // One adapter is registered for both press and motion events, so the edge, start point and
        // bounds recorded on press are there for the drags that follow.
        MouseAdapter resizer = new MouseAdapter() {
            // 0 means no edge; any other value is the Cursor resize constant for the edge grabbed,
            // reused as its code.
            private int edge = 0;
            private Point start;
            private Rectangle startBounds;

            @Override public void mousePressed(MouseEvent e) {
                // Recomputed on every press, so a press away from the edges resets edge to 0 and
                // the drags that follow are ignored.
                edge = getEdge(e);
                if (edge != 0) {
                    // Screen coordinates are needed because dragging a west or north edge moves
                    // the window, which would shift coordinates taken relative to the component.
                    start = e.getLocationOnScreen();
                    startBounds = getBounds();
                }
            }

            @Override public void mouseMoved(MouseEvent e) {
                // A 0 from getEdge falls through to the default cursor, which is also 0.
                int cursor = Cursor.DEFAULT_CURSOR;
                int ed = getEdge(e);
                if (ed == Cursor.N_RESIZE_CURSOR || ed == Cursor.S_RESIZE_CURSOR
                    || ed == Cursor.E_RESIZE_CURSOR || ed == Cursor.W_RESIZE_CURSOR
                    || ed == Cursor.NE_RESIZE_CURSOR || ed == Cursor.NW_RESIZE_CURSOR
                    || ed == Cursor.SE_RESIZE_CURSOR || ed == Cursor.SW_RESIZE_CURSOR) {
                    cursor = ed;
                }
                setCursor(Cursor.getPredefinedCursor(cursor));
            }

            @Override public void mouseDragged(MouseEvent e) {
                if (edge == 0 || start == null) return;
                Point now = e.getLocationOnScreen();
                int dx = now.x - start.x;
                int dy = now.y - start.y;
                // Each drag starts again from the bounds captured at press time, so the offsets
                // never pile up; the result is applied only when it is at least 200 wide and 120
                // tall, and otherwise the window keeps its last accepted bounds.
                Rectangle r = new Rectangle(startBounds);
                if (edge == Cursor.E_RESIZE_CURSOR || edge == Cursor.NE_RESIZE_CURSOR || edge == Cursor.SE_RESIZE_CURSOR)
                    r.width += dx;
                if (edge == Cursor.S_RESIZE_CURSOR || edge == Cursor.SE_RESIZE_CURSOR || edge == Cursor.SW_RESIZE_CURSOR)
                    r.height += dy;
                if (edge == Cursor.W_RESIZE_CURSOR || edge == Cursor.NW_RESIZE_CURSOR || edge == Cursor.SW_RESIZE_CURSOR) {
                    // Moving x by dx and shrinking the width by the same amount keeps the right
                    // edge fixed; with x=100 and width 400, dx=-30 gives x=70 and width 430.
                    r.x += dx; r.width -= dx;
                }
                if (edge == Cursor.N_RESIZE_CURSOR || edge == Cursor.NW_RESIZE_CURSOR || edge == Cursor.NE_RESIZE_CURSOR) {
                    // Same idea vertically: the bottom edge stays put while the top follows the
                    // mouse.
                    r.y += dy; r.height -= dy;
                }
                // Minimum dialog size
                if (r.width >= 200 && r.height >= 120) setBounds(r);
            }

            // Maps the mouse position to the matching resize cursor type, or 0 when not on an edge
            private int getEdge(MouseEvent e) {
                // Corners are tested before single edges, so a point inside both bands gets the
                // diagonal cursor. With w=400, right holds for x of 397 to 399, a 3-pixel band,
                // while left holds for x of 0 to 3.
                int x = e.getX(), y = e.getY();
                int w = getWidth(), h = getHeight();
                boolean top = y < RESIZE_BORDER, bottom = y > h - RESIZE_BORDER;
                boolean left = x < RESIZE_BORDER, right = x > w - RESIZE_BORDER;
                if (top && left) return Cursor.NW_RESIZE_CURSOR;
                if (top && right) return Cursor.NE_RESIZE_CURSOR;
                if (bottom && left) return Cursor.SW_RESIZE_CURSOR;
                if (bottom && right) return Cursor.SE_RESIZE_CURSOR;
                if (top) return Cursor.N_RESIZE_CURSOR;
                if (bottom) return Cursor.S_RESIZE_CURSOR;
                if (left) return Cursor.W_RESIZE_CURSOR;
                if (right) return Cursor.E_RESIZE_CURSOR;
                return 0;
            }
        };
        // Both registrations are needed: press and drag arrive through the mouse listener and the
        // motion listener respectively.
        addMouseListener(resizer);
        addMouseMotionListener(resizer);
    }

    private static Color brighter(Color c, float factor) {
        // Adds factor*255 to each channel, not a multiplication, then truncates and clamps at 255;
        // with 0.4 the default bgDark (6,10,18) becomes (108,112,120). The result is always fully
        // opaque.
        int r = Math.min(255, (int)(c.getRed() + 255 * factor));
        int g = Math.min(255, (int)(c.getGreen() + 255 * factor));
        int b = Math.min(255, (int)(c.getBlue() + 255 * factor));
        return new Color(r, g, b);
    }

    private static Color darker(Color c, float factor) {
        // Subtracts factor*255 from each channel; the cast truncates toward zero before the clamp
        // at 0.
        int r = Math.max(0, (int)(c.getRed() - 255 * factor));
        int g = Math.max(0, (int)(c.getGreen() - 255 * factor));
        int b = Math.max(0, (int)(c.getBlue() - 255 * factor));
        return new Color(r, g, b);
    }
}

package DrabeRel.Docking;

import DrabeRel.Main;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The thin labeled bar that sits above a docked pane's content. It carries the pane's
 * {@link DockablePane#getTitle() title}, left-aligned; a right-click opens the pane menu
 * (Undock/Dock, Always on Top when floating, and the application menu).
 */
public class DockedTitleStrip extends JPanel {

    private static final int STRIP_HEIGHT = 14;

    private final DockablePane pane;
    private final JLabel titleLabel;

    public DockedTitleStrip(DockablePane pane) {
        this.pane = pane;
        setLayout(new BorderLayout(0, 0));
        setOpaque(false);
        // The width is 0 so that only the height is a hint. The strip's row is held to 14 px and
        // the layout sets its width.
        setPreferredSize(new Dimension(0, STRIP_HEIGHT));

        // Pinned left so every strip's text starts at the same x.
        titleLabel = new JLabel("  " + pane.getTitle().toUpperCase());
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 9));
        titleLabel.setForeground(titleColor());
        add(titleLabel, BorderLayout.WEST);

        // Right-click opens the pane menu.
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e)  { maybeShow(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeShow(e); }
            private void maybeShow(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which event carries it.
                if (e.isPopupTrigger()) showMenu(e);
            }
        });
    }

    /** Re-tint the title after a theme / skin change. */
    public void refreshTheme() {
        titleLabel.setForeground(titleColor());
        repaint();
    }

    private void showMenu(MouseEvent e) {
        // The pane menu (Undock / Always on Top) plus the application menu.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem toggle = new JMenuItem(pane.isDocked() ? "Undock" : "Dock");
        toggle.addActionListener(a -> pane.toggleDocked());
        menu.add(toggle);
        if (!pane.isDocked()) {
            JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", pane.isAlwaysOnTop());
            aot.addActionListener(a -> pane.setAlwaysOnTop(aot.isSelected()));
            menu.add(aot);
        }
        Main.populateAppMenu(menu);
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /** The title's text color: the active skin's "text.plate" color if it defines one, else the
     *  theme's VFD color. */
    private static Color titleColor() {
        Color c = SkinEngine.active() == null ? null
                : SkinEngine.active().color("text.plate");
        return c != null ? c : SkinTheme.get().vfdOn;
    }

    @Override protected void paintComponent(Graphics g) {
        // When the skin engine paints the strip, the fallback plate below is skipped entirely.
        if (SkinEngine.paint(this, g, "normal")) return;
        SkinTheme sk = SkinTheme.get();
        // Painting uses a copy of the Graphics, disposed at the end, so the paint changes do not
        // carry over to the graphics context Swing reuses for child components.
        Graphics2D g2 = (Graphics2D) g.create();
        // Raised plate: a top-light gradient down to the dark panel background.
        g2.setPaint(new GradientPaint(0, 0, brighter(sk.panelBorder, 0.3f),
                                      0, getHeight(), sk.panelBgDark));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(sk.panelBorder);
        g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        g2.dispose();
    }

    private static Color brighter(Color c, float f) {
        // Each channel is raised by a fraction of full scale and capped at 255. For example, with
        // f = 0.3 a channel of 40 becomes 40 + 76 = 116, and 200 is clamped to 255.
        return new Color(Math.min(255, (int) (c.getRed()   + 255 * f)),
                         Math.min(255, (int) (c.getGreen() + 255 * f)),
                         Math.min(255, (int) (c.getBlue()  + 255 * f)));
    }
}

/*
 * Holds the text the owner formats and paints it centred in the skin's VFD font with a 1 px glow
 * offset behind. A click only flips the elapsed flag; the text shown changes when the owner next
 * calls setTime.
 */
package FensaLix;

import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * VFD countdown timer ("-3:05", "[3:05]" while paused). A click toggles between the
 * remaining and the elapsed time; the owner asks {@link #isShowingElapsed()} on every
 * update and formats accordingly.
 */
public class VFDTimerPanel extends JPanel {

    /**
     * Both fields are volatile, so a value set from any thread is seen by the painting thread.
     */
    private volatile String time = "0:00";
    private volatile boolean showingElapsed = false;

    public VFDTimerPanel() {
        setOpaque(true);
        setPreferredSize(new Dimension(90, 28));
        setMinimumSize(new Dimension(60, 20));
        setToolTipText("Click to switch between time remaining and time elapsed");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showingElapsed = !showingElapsed;
            }
        });
    }

    public boolean isShowingElapsed() {
        return showingElapsed;
    }

    public void setTime(String t) {
        // Null is shown as an empty display.
        if (t == null) t = "";
        // Identical text is not repainted.
        if (t.equals(time)) return;
        time = t;
        repaint();
    }

    /** The text shown. */
    public String text() {
        return time;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        int w = getWidth(), h = getHeight();
        g.setColor(sk.vfdBg);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Font size follows the panel height minus 8, at least 10: a 28 px panel gets a 20 pt
        // font.
        g.setFont(new Font(sk.fontVfd, Font.BOLD, Math.max(10, h - 8)));
        FontMetrics fm = g.getFontMetrics();
        String t = time;
        // Centres the string horizontally and its line box vertically, with y as the baseline.
        int x = (w - fm.stringWidth(t)) / 2, y = (h - fm.getHeight()) / 2 + fm.getAscent();
        g.setColor(sk.vfdGlow2);
        // The glow is drawn first and offset, so the main text lies on top.
        g.drawString(t, x + 1, y + 1);
        g.setColor(sk.vfdOn);
        g.drawString(t, x, y);
        g.dispose();
    }
}

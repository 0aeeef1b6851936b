package FensaLix;

import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * ScrollingVFDLabel — retro LED/VFD marquee with right-to-left scrolling text.
 *
 * Compact footprint: sized tight to the monospace text with only a small inner
 * padding, so the display hugs its content instead of expanding.
 */
public class ScrollingVFDLabel extends JPanel {

    private static final int CHAR_W = 11;       // px per character cell
    private static final int DISPLAY_H = 20;   // widget height
    private static final int FONT_SIZE = 13;   // scaled up to match
    private static final int SCROLL_DELAY = 120;  // ms
    private static final int PADDING = 6;    // inner L/R margin

    // ── Theme surfaces (resolved live from SkinTheme; see paintComponent) ──
    // BG_OUTER_INIT is only the constructor's placeholder; the real
    // colours are re-read at paint time, so a skin switch restyles this
    // already-built panel in place.
    private static final Color BG_OUTER_INIT = new Color(8, 8, 16);            // first-paint flash only

    // ── State ─────────────────────────────────────────────────────────────────
    private volatile String fullText = "";
    /**
     * Read and written from the timer and from setText, both of which may run on different
     * threads.
     */
    private volatile int scrollPos = 0;
    /**
     * Ten spaces so the first paint, before any setText or resize, has a non-empty window.
     */
    private String paddedText = "          ";

    // ── Timers & Fonts ────────────────────────────────────────────────────────
    private final Timer scrollTimer;
    private final Font vfdFont;

    public ScrollingVFDLabel() {
        setOpaque(true);
        setBackground(BG_OUTER_INIT);
        setBorder(null); // flat

        // Monospace font for the VFD segments
        Font mono = new Font(Font.MONOSPACED, Font.BOLD, FONT_SIZE);
        Map<TextAttribute, Object> attrs = new HashMap<>(mono.getAttributes());
        // Tracking adds 5% letter spacing to the derived font; glyph placement still uses the
        // fixed CHAR_W cells.
        attrs.put(TextAttribute.TRACKING, 0.05f);
        vfdFont = mono.deriveFont(attrs);

        // Compact preferred size.
        setPreferredSize(new Dimension(110, DISPLAY_H));
        setMinimumSize(new Dimension(40, DISPLAY_H));

        // Scroll tick: advance position only when the text overflows the display
        scrollTimer = new Timer(SCROLL_DELAY, e -> {
            // Text that fits is centred and padded to exactly the visible width, so it never
            // scrolls.
            if (paddedText.length() > visibleChars()) {
                // Wraps the position so the padded text loops; the three trailing spaces make the
                // gap between repeats.
                scrollPos = (scrollPos + 1) % paddedText.length();
                repaint();
            }
        });
        scrollTimer.start();

        // Recalculate padding & repaint on resize
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                rebuildPadded();
                repaint();
            }
        });
    }

    /** Number of characters that fit inside the display. */
    private int visibleChars() {
        int w = getWidth();
        // Before layout the width is 0, so the preferred width of 110 stands in; with 6 px padding
        // and 11 px cells that gives 9 characters.
        if (w <= 0) w = 110; // fallback before first layout
        // At least one character even when the panel is narrower than one cell.
        return Math.max(1, (w - PADDING) / CHAR_W);
    }

    // ── Public API ────────────────────────────────────────────────────────────
    /**
     * Sets the text to display; null shows as empty.
     */
    public void setText(String text) {
        if (text == null) text = "";
        fullText = text;
        rebuildPadded();
        // Repaint is posted to the event thread because setText may be called from any thread.
        SwingUtilities.invokeLater(this::repaint);
    }

    public String getText() {
        return fullText;
    }

    public String getVisible() {
        return getVisibleSlice(visibleChars());
    }

    public boolean isScrolling() {
        return paddedText.length() > visibleChars();
    }

    /**
     * Rebuilds paddedText whenever the text or the size changes.
     * Short text is centred; long text scrolls continuously.
     */
    private void rebuildPadded() {
        int vis = visibleChars();
        String text = fullText;

        if (text.length() <= vis) {
            // Center fits — pad both sides
            int pad = (vis - text.length()) / 2;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pad; i++) sb.append(' ');
            sb.append(text);
            while (sb.length() < vis) sb.append(' ');
            paddedText = sb.toString();
            // A new text or size restarts the window at the start of the padded text.
            scrollPos = 0;
        } else {
            // Overflow — trailing gap so the loop scrolls in cleanly
            paddedText = text + "   ";
            scrollPos = 0;
        }
    }

    /** Stop the timer (call on close). */
    public void shutdown() {
        scrollTimer.stop();
    }

    // ── Painting ──────────────────────────────────────────────────────────────
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Theme surfaces — read once at the top of this repaint and used
        // throughout so the whole panel composites from one consistent theme.
        SkinTheme sk = SkinTheme.get();
        final Color BG_INNER = sk.vfdBg;
        final Color TEXT_ON = sk.vfdOn;
        final Color TEXT_OFF = sk.vfdOff;

        int w = getWidth();
        int h = getHeight();
        int vis = visibleChars();

        // Rebuild padding if essential dimensions changed
        if (paddedText.length() != vis && fullText.length() <= vis) {
            rebuildPadded();
        }

// 1. Inner display area — the skin's graphic, else the flat vfdBg fill.
        if (!SkinEngine.paint(this, g2, "normal")) {
        g2.setColor(BG_INNER);
        g2.fillRect(0, 0, w, h); }

        // 4. Text — measure glyph height for better vertical centering
        g2.setFont(vfdFont);
        FontMetrics fm = g2.getFontMetrics();
        int charH = fm.getAscent(); // height of uppercase text (no descent)
        // Baseline sits so the ascent is vertically centred: with height 20 and ascent 13 the
        // baseline is at 16 minus the descent.
        int textY = (h + charH) / 2 - fm.getDescent();
        int startX = 3; // half the inner padding

        // Ghost background characters (All Segments On / 88888888 shadow) in the unlit colour
        g2.setColor(TEXT_OFF);
        for (int i = 0; i < vis; i++) {
            // Every cell gets an unlit 8 first, so lit characters draw over a full row of dim
            // segments.
            g2.drawString("8", startX + i * CHAR_W, textY);
        }

        // Active scrolling text in bright LED colour
        g2.setColor(TEXT_ON);
        String visible = getVisibleSlice(vis);
        for (int i = 0; i < Math.min(visible.length(), vis); i++) {
            // Characters are drawn one per cell at CHAR_W spacing rather than as one string,
            // keeping the grid fixed regardless of font metrics.
            g2.drawString(String.valueOf(visible.charAt(i)), startX + i * CHAR_W, textY);
        }

        // 5. LCD dot-matrix grid overlay (draws on top of glyphs)
        drawDotMatrix(g2, w, h);



        g2.dispose();
    }

    /** Colour of the dot-matrix overlay. */
    private static final Color GRID_COL = new Color(0, 0, 0, 140);

    /**
     * Draws a subtle LCD-like dot-matrix pattern over the display area.
     * Places a tiny dark dot every few pixels in both directions.
     */
    private void drawDotMatrix(Graphics2D g2, int w, int h) {
        g2.setColor(GRID_COL);
        int spacing = 3; // pixels between dot centres
        int dotR = 1; // radius of each dot
        for (int y = spacing / 2; y < h; y += spacing) {
            for (int x = spacing / 2; x < w; x += spacing) {
                g2.fillOval(x - dotR, y - dotR, dotR * 2, dotR * 2);
            }
        }
    }

    /**
     * Slices the wrapping paddedText into a visible window starting at scrollPos.
     */
    private String getVisibleSlice(int vis) {
        // An empty padded text yields a single space, avoiding a modulo by zero below.
        if (paddedText.isEmpty()) return " ";
        int len = paddedText.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vis; i++) {
            // Indexes modulo the length so the window wraps from the end of the padded text back
            // to its start.
            sb.append(paddedText.charAt((scrollPos + i) % len));
        }
        return sb.toString();
    }
}

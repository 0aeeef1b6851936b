/*
 * Label that keeps its text as a list of wrapped lines, recomputed by rewrap whenever the text,
 * font or width changes. wrap splits the text at SEPARATOR and packs whole sections greedily into
 * lines that fit the width inside the insets. Only a first section that is too wide on its own is
 * word-wrapped. When the line count changes, rewrap asks for a new layout and fires PROP_LINES.
 * getPreferredSize then reserves one font height per line, and paintComponent draws the lines
 * itself, vertically centred.
 */
package DrabeRel.Player;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Single-line label that grows to a wrapped multi-line layout when its text
 * overflows the available width, and paints every wrapped line. Wrapping
 * breaks at the separators, so they are never split.
 */
public class WrappingStatusLabel extends JLabel {

    /** Section separator (two spaces, hyphen, two spaces). */
    public static final String SEPARATOR = "  -  ";
    /** Fired (old, new line count) whenever rewrap changes the line count. */
    public static final String PROP_LINES = "wrapLines";
    /**
     * This field is still null while JLabel's constructor runs its own setText/setFont calls, and
     * rewrap skips those calls by checking for null.
     */
    private List<String> lines = new ArrayList<String>();

    public WrappingStatusLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        rewrap();
    }

    /**
     * Snapshot of the current wrapped lines.
     */
    public List<String> lines() {
        return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
    }

    /**
     * Current number of wrapped lines (1 in single-line mode).
     */
    public int lineCount() {
        return lines == null ? 1 : Math.max(1, lines.size());
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        rewrap();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        rewrap();
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // The width is compared before super.setBounds, because getWidth reports the new width
        // afterwards; only a width change can alter the wrapping.
        boolean widthChanged = w != getWidth();
        super.setBounds(x, y, w, h);
        if (widthChanged)
            rewrap();
    }

    private void rewrap() {
        if (lines == null)
            return; // during superclass construction
        int before = lineCount();
        lines = wrap(getText(), availableWidth());
        int after = lineCount();
        // Only a change in line count alters the preferred height, so only then is a new layout
        // requested and listeners notified.
        if (after != before) {
            revalidate();
            repaint();
            firePropertyChange(PROP_LINES, before, after);
        }
    }

    private int availableWidth() {
        Insets in = getInsets();
        return getWidth() - in.left - in.right;
    }

    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<String>();
        if (text == null || text.isEmpty() || getFont() == null)
            return out;
        // Before the first layout the width is 0 or less, so the text stays one unwrapped line.
        if (width <= 0) {
            out.add(text);
            return out;
        }
        FontMetrics fm = getFontMetrics(getFont());
        String[] sections = text.split(Pattern.quote(SEPARATOR));
        String line = "";
        for (int i = 0; i < sections.length; i++) {
            String sec = sections[i];
            if (i == 0 && !fits(fm, sec, width)) {
                // Only an over-wide first section word-wraps; later sections
                // are moved whole to the next line.
                for (String word : sec.split(" +")) {
                    String cand = line.isEmpty() ? word : line + " " + word;
                    // A word is always accepted onto an empty line even when it is too wide, so an
                    // overlong word takes a line of its own.
                    if (line.isEmpty() || fits(fm, cand, width)) {
                        line = cand;
                    } else {
                        out.add(line);
                        line = word;
                    }
                }
                // The first section's last partial line stays open, so the next section may still
                // be joined to it with SEPARATOR.
                continue;
            }
            String cand = line.isEmpty() ? sec : line + SEPARATOR + sec;
            // Example: if "A  -  B" fits but "A  -  B  -  C" does not, then A and B share line one
            // and C starts line two.
            if (line.isEmpty() || fits(fm, cand, width)) {
                line = cand;
            } else {
                out.add(line);
                line = sec;
            }
        }
        if (!line.isEmpty())
            out.add(line);
        return out;
    }

    private boolean fits(FontMetrics fm, String s, int width) {
        return BasicGraphicsUtils.getStringWidth(this, fm, s) <= width;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // In wrapped mode the height covers every line.
        if (lineCount() > 1 && !isPreferredSizeSet()) {
            FontMetrics fm = getFontMetrics(getFont());
            Insets in = getInsets();
            // The width stays the superclass's single-line width. The height is the insets plus
            // lineCount font heights, so 3 lines of 15px with 2px insets top and bottom give 49.
            return new Dimension(d.width, in.top + in.bottom + lineCount() * fm.getHeight());
        }
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        // An explicitly set minimum wins. Otherwise the width floor is 0, so layouts can narrow
        // the label and wrapping takes over instead of clipping.
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        // Wrapping imposes no horizontal floor.
        return new Dimension(0, super.getMinimumSize().height);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (lineCount() <= 1) {
            super.paintComponent(graphics);
            return;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.setFont(getFont());
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        Insets in = getInsets();
        int block = lines.size() * fm.getHeight();
        // Centres the text block in the inner height, clamped at zero so overflowing text starts
        // at the top inset. The ascent is added because drawString takes a baseline.
        int y = in.top + Math.max(0, (getHeight() - in.top - in.bottom - block) / 2) + fm.getAscent();
        for (String l : lines) {
            BasicGraphicsUtils.drawString(this, g, l, in.left, y);
            y += fm.getHeight();
        }
        g.dispose();
    }
}

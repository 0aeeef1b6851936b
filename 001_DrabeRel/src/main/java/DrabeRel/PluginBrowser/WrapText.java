package DrabeRel.PluginBrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JTextArea;
import javax.swing.text.View;

/**
 * A label that wraps instead of asking for one long line. It reports a small
 * preferred width and a preferred height computed from the width it actually
 * has, so the wrapping is what sizes it.
 */
final class WrapText extends JTextArea {

    private int laidOutWidth = -1;

    WrapText(String text, Color fg, java.awt.Font font) {
        super(text == null ? "" : text);
        setEditable(false);
        setFocusable(false);
        setHighlighter(null);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBackground(new Color(0, 0, 0, 0));
        setBorder(null);
        setForeground(fg);
        if (font != null) setFont(font);
        // When the width changes, revalidate so the height is recomputed
        // for the width actually received.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Revalidating only on a real width change stops a height-only resize from looping
                // back into another layout pass.
                if (getWidth() != laidOutWidth) {
                    laidOutWidth = getWidth();
                    revalidate();
                }
            }
        });
    }

    @Override public Dimension getPreferredSize() {
        // A small preferred width keeps long text from widening the row; before the first layout,
        // height is guessed at 600 pixels wide.
        return new Dimension(40, heightAt(getWidth() > 0 ? getWidth() : 600));
    }

    @Override public Dimension getMinimumSize() {
        // Zero minimum width lets the layout shrink it freely, while the minimum height still fits
        // the wrapped text.
        return new Dimension(0, getPreferredSize().height);
    }

    int heightAt(int width) {
        Insets i = getInsets();
        View root = getUI().getRootView(this);
        // Width loses insets but stays at least 1, so a zero or negative width still gives the
        // view a valid size; height is left unbounded.
        root.setSize(Math.max(1, width - i.left - i.right), Integer.MAX_VALUE);
        return (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + i.top + i.bottom;
    }
}

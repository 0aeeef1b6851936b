package DrabeRel.Skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Keeps every label legible against the skin it sits on. */
public final class SkinText {

    private SkinText() {
    }

    /** Marks a label or button whose text colour is already handled. */
    private static final String DONE = "qup.skin.text";

    /** Average luminance of each part's normal art, by part name. */
    private static final Map<String, Double> ART_LUMA = new HashMap<>();

    /** Marks a list, table, tree or viewport already painted as a well. */
    private static final String WELL_DONE = "qup.skin.well";

    /**
     * Give a label or button (menu items excepted) a legible text colour, and keep
     * it so whenever its foreground is set again. Text inside a well is left alone.
     */
    static void apply(JComponent c) {
        // Nothing happens with no skin pack active, and each component is handled once; the DONE
        // mark stops a second call from stacking another listener.
        if (SkinEngine.active() == null || c.getClientProperty(DONE) != null) return;
        if (!(c instanceof JLabel) && !(c instanceof AbstractButton)) return;
        // Menu items are skipped even though they are buttons, so their text colour is never
        // retargeted here.
        if (c instanceof JMenuItem) return;
        // The mark is set before the well check, so text found inside a well is also never looked
        // at again.
        c.putClientProperty(DONE, Boolean.TRUE);
        if (insideWell(c)) return;
        retarget(c);
        PropertyChangeListener again = e -> {
            // This flag is up only while retarget or well sets the colour itself. Skipping then
            // keeps our own setForeground from firing this listener into a loop.
            if (Boolean.TRUE.equals(c.getClientProperty("qup.skin.text.setting"))) return;
            // Swing state must change on the EDT, so a foreground set from another thread is
            // retargeted later on the EDT.
            if (SwingUtilities.isEventDispatchThread()) retarget(c);
            else SwingUtilities.invokeLater(() -> retarget(c));
        };
        c.addPropertyChangeListener("foreground", again);
    }

    private static void retarget(JComponent c) {
        Color want = colorFor(c);
        // Returning when the colour already matches avoids a needless property change.
        if (want == null || want.equals(c.getForeground())) return;
        c.putClientProperty("qup.skin.text.setting", Boolean.TRUE);
        try {
            c.setForeground(want);
        } finally {
            // The flag is cleared in finally, so an exception from setForeground cannot leave the
            // listener switched off for good.
            c.putClientProperty("qup.skin.text.setting", null);
        }
    }

    /**
     * The text colour {@code c} should take, or null to leave it as it is. A skinned
     * button uses its part's declared text colour if there is one; otherwise the
     * current colour stays when it reaches 4.5:1 contrast against what lies behind.
     */
    static Color colorFor(JComponent c) {
        SkinPack p = SkinEngine.active();
        if (p == null) return null;
        Color fg = c.getForeground();
        double behind;
        // partFor is called more than once here, so it must return the same part on each call.
        if (c instanceof AbstractButton && SkinEngine.partFor(c) != null) {
            Color declared = SkinEngine.textColor(c, SkinEngine.partFor(c), c.isEnabled() ? "normal" : "disabled");
            // A declared colour always wins over the contrast test. Null means it is already in
            // place.
            if (declared != null) return declared.equals(fg) ? null : declared;
            // A skinned button's text sits on its art, not on a parent's background, so the art's
            // luminance is used.
            behind = artLuma(SkinEngine.partFor(c));
        } else {
            Color bg = background(c);
            // When every ancestor is transparent there is nothing known to measure against, so the
            // colour is left as it is.
            if (bg == null) return null;
            behind = relLuma(bg);
        }
        // 4.5:1 is the usual minimum contrast for body text. Example: white (1.0) on black (0.0)
        // gives 1.05 / 0.05 = 21.
        if (fg != null && contrast(relLuma(fg), behind) >= 4.5) return null;
        // The threshold 0.18 splits light from dark backgrounds: above it the plate text colour is
        // used, at or below it the well colour.
        return p.color(behind > 0.18 ? "text.plate" : "text.well", SkinEngine.tokens(c));
    }

    /**
     * Whether {@code c} or one of its ancestors is a well — by class, or by the
     * skin kind of its id.
     */
    static boolean insideWell(Component c) {
        // The walk starts at c itself, so a list, table, tree, text component or viewport counts
        // as its own well.
        for (Component k = c; k != null; k = k.getParent()) {
            if (k instanceof JTable || k instanceof JList || k instanceof JTree
                    || k instanceof JTextComponent || k instanceof JViewport) {
                return true;
            }
            if (k instanceof JComponent jc) {
                String id = SkinEngine.idOf(jc);
                // An ancestor with no id simply has no kind and is passed over.
                SkinKind kind = id == null ? null : SkinEngine.kindOf(id);
                if (kind == SkinKind.WELL || kind == SkinKind.SEVEN_SEGMENT
                        || kind == SkinKind.DOT_MATRIX || kind == SkinKind.METER
                        || kind == SkinKind.WAVEFORM || kind == SkinKind.EQ_CURVE
                        || kind == SkinKind.TABLE || kind == SkinKind.TREE
                        || kind == SkinKind.TEXT_FIELD) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The nearest opaque ancestor's background, or null if the whole chain is
     * transparent. The control's own background is not what its text stands on.
     */
    static Color background(Component c) {
        // The walk starts at the parent. A label's own opaque background is therefore ignored.
        for (Component k = c.getParent(); k != null; k = k.getParent()) {
            if (k.isOpaque() && k.getBackground() != null) {
                return k.getBackground();
            }
        }
        return null;
    }

    /** The part's painted normal art, averaged to one number. */
    static double artLuma(SkinPart part) {
        // Results are cached by part name and kept until clear(). Two parts with the same name
        // share one value.
        Double v = ART_LUMA.get(part.name);
        if (v != null) return v;
        double sum = 0, n = 0;
        for (SkinLayer l : part.layers("normal")) {
            if (!l.isImage()) continue;
            BufferedImage b = SkinPainter.image(l).x1;
            if (b == null) continue;
            // Only every second pixel in each direction is sampled, about a quarter of them, to
            // cut the cost.
            for (int y = 0; y < b.getHeight(); y += 2) {
                for (int x = 0; x < b.getWidth(); x += 2) {
                    int argb = b.getRGB(x, y);
                    // Pixels with alpha below 128 are mostly see-through, so they do not count
                    // towards the plate.
                    if ((argb >>> 24) < 128) continue;
                    sum += relLuma(new Color(argb, true));
                    n++;
                }
            }
            // Only the first image layer that has a bitmap is read; any later layers are ignored.
            break; // the first image layer is enough to read the plate
        }
        // Art with no usable pixels counts as mid grey (0.5). That is above 0.18, so it reads as a
        // light plate.
        v = n == 0 ? 0.5 : sum / n;
        ART_LUMA.put(part.name, v);
        return v;
    }

    /** Relative luminance of a colour (WCAG). */
    static double relLuma(Color c) {
        return 0.2126 * lin(c.getRed()) + 0.7152 * lin(c.getGreen()) + 0.0722 * lin(c.getBlue());
    }

    private static double lin(int v) {
        double s = v / 255.0;
        // The sRGB channel is linearised with the 0.03928 cut-off and the 2.4 exponent used by
        // WCAG.
        return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    static double contrast(double a, double b) {
        // The +0.05 keeps black from dividing by zero. The order of the arguments does not matter.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    /** Paint a list, table or tree, or a viewport holding one, as a well of this skin. */
    static void well(JComponent c) {
        SkinPack p = SkinEngine.active();
        // As with apply, each component is handled once so that listeners do not pile up.
        if (p == null || c.getClientProperty(WELL_DONE) != null) return;
        boolean view = c instanceof JTable || c instanceof JList || c instanceof JTree;
        // A viewport counts only when its view is a list, table or tree; a viewport around
        // anything else is left alone.
        boolean port = c instanceof JViewport vp && vp.getView() instanceof JComponent vc
                && (vc instanceof JTable || vc instanceof JList || vc instanceof JTree);
        if (!view && !port) return;
        c.putClientProperty(WELL_DONE, Boolean.TRUE);
        Runnable set = () -> {
            Color bg = p.color("well.bg"), fg = p.color("text.well"),
                    sb = p.color("row.selected"), sf = p.color("row.selected.text"),
                    grid = p.color("row.border");
            // The same flag as in retarget stops the listener below from reacting to these
            // setters.
            c.putClientProperty("qup.skin.text.setting", Boolean.TRUE);
            try {
                // A viewport takes only the well's background; text and row colours
                // belong to the view itself.
                if (bg != null && !bg.equals(c.getBackground())) c.setBackground(bg);
                // Only the view itself gets the foreground; a viewport keeps its own.
                if (fg != null && view && !fg.equals(c.getForeground())) c.setForeground(fg);
                if (c instanceof JTable t) {
                    if (sb != null) t.setSelectionBackground(sb);
                    if (sf != null) t.setSelectionForeground(sf);
                    if (grid != null) t.setGridColor(grid);
                } else if (c instanceof JList) {
                    if (sb != null) ((JList<?>) c).setSelectionBackground(sb);
                    if (sf != null) ((JList<?>) c).setSelectionForeground(sf);
                }
            } finally {
                c.putClientProperty("qup.skin.text.setting", null);
            }
        };
        // Colours are read from the pack captured when well was called, not whichever pack is
        // active later.
        set.run();
        // Whenever code elsewhere sets the background or foreground again, the well colours are
        // put back.
        PropertyChangeListener again = e -> {
            if (Boolean.TRUE.equals(c.getClientProperty("qup.skin.text.setting"))) return;
            if (SwingUtilities.isEventDispatchThread()) set.run();
            else SwingUtilities.invokeLater(set);
        };
        c.addPropertyChangeListener("background", again);
        c.addPropertyChangeListener("foreground", again);
    }

    /** Drop the per-part measurements. */
    static void clear() {
        // The cache must be cleared when skin art changes, or old luminance values stay in use.
        ART_LUMA.clear();
    }
}

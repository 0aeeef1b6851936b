package DrabeRel.Skin;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Maps the active skin onto Synth/Nimbus components through per-component
 * "Nimbus.Overrides" painter maps: popup menus and their items, tool tips,
 * scroll bars, tree handles, and every component the skin names.
 *
 * The painter keys are read from the look and feel's own defaults, so only
 * states that Nimbus declares are overridden.
 *
 * Each component is marked with a client property once dressed, so it is
 * dressed only once.
 */
public final class SkinNimbus {

    /**
     * Client property key marking a component as already dressed; dress() and the table header
     * renderer both set it before any other work, so a failing dress is not retried.
     */
    private static final String DONE = "qup.skin.nimbus";
    private static boolean installed;

    private SkinNimbus() {}

    /** Idempotent; does nothing if no skin is active. */
    public static synchronized void install() {
        // The flag is set only once a skin is active, so a call made before any skin loads does
        // nothing and a later call can still install.
        if (installed) return;
        if (SkinEngine.active() == null) return;
        installed = true;

        // One global listener covers every window shown later; only SHOWING_CHANGED events where
        // the component is now showing start a dressing pass.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (!(e instanceof HierarchyEvent he)) return;
            if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            Component c = he.getChanged();
            if (c != null && c.isShowing()) dressTree(c);
        }, AWTEvent.HIERARCHY_EVENT_MASK);

        // Windows already on screen raise no new hierarchy event, so they are dressed here once.
        for (Window w : Window.getWindows()) if (w.isShowing()) dressTree(w);
    }

    /**
     * True for skin boundaries and for anything inside a CDG, singer display or
     * projector window, checked on the component's window and every owning
     * window. A popup menu follows its invoker.
     */
    static boolean excluded(Component c) {
        if (SkinTheme.isBoundary(c)) return true;
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        while (w != null) {
            String n = w.getClass().getName();
            if (SkinTheme.isBoundary(w)
                    || n.contains("CDGPlaybackWindow")
                    || n.contains("SingerDisplay")
                    || n.contains("Projector"))
                return true;
            w = w.getOwner();
        }
        // A popup menu lives in its own window, so it takes its invoker's exclusion; the invoker
        // != c test stops a menu that is its own invoker from recursing forever.
        if (c instanceof JPopupMenu pm && pm.getInvoker() != null && pm.getInvoker() != c)
            return excluded(pm.getInvoker());
        return false;
    }

    /** Dresses every showing component below {@code root}, then applies the text styling. */
    static void dressTree(Component root) {
        // The exclusion check runs only on the root; components below it are screened by collect's
        // boundary test.
        if (SkinEngine.active() != null && !excluded(root)) {
            // Collect the whole tree first, then dress, then run the text passes.
            List<Component> all = new ArrayList<>();
            collect(root, all);
            // Dressing can call updateUI and change children, so the tree is collected first and
            // walked from the fixed list.
            for (Component c : all)
                if (c instanceof JComponent jc && c.isShowing()) {
                    // One component that fails must not stop the rest of the tree from being
                    // dressed or styled.
                    try {
                        dress(jc);
                    } catch (RuntimeException e) {
                        // Keep going with the rest of the tree, but report the failure.
                        System.err.println("[Skin] could not dress "
                                + c.getClass().getName() + ": " + e);
                    }
                }
            // Both text passes run over the whole list after all dressing, so they see each
            // component's final UI; they also reach components that are not showing.
            for (Component c : all)
                if (c instanceof JComponent jc) SkinText.well(jc);
            for (Component c : all)
                if (c instanceof JComponent jc) SkinText.apply(jc);
        }
    }

    /** Depth-first; a component marked as a skin boundary and everything below it is skipped. */
    private static void collect(Component c, List<Component> out) {
        // The boundary is checked before adding, so neither the marked component nor its subtree
        // is collected.
        if (c instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty("qup.skin.boundary"))) {
            return;
        }
        out.add(c);
        if (c instanceof Container ct)
            for (Component k : ct.getComponents()) collect(k, out);
    }

    static void dress(JComponent c) {
        if (Boolean.TRUE.equals(c.getClientProperty(DONE))) return;
        // The mark is set before the Synth check, so a non-Synth component is never looked at
        // again, even if the look and feel changes later.
        c.putClientProperty(DONE, Boolean.TRUE);
        if (c.getUI() == null || !c.getUI().getClass().getName().startsWith("javax.swing.plaf.synth")) return;

        UIDefaults ov = overrides(c);
        // A null or empty map means nothing to override; the component keeps its current UI and no
        // revalidate happens.
        if (ov == null || ov.isEmpty()) return;
        apply(c, ov);

        // Menu items and tool tips take the plate text colour.
        if (c instanceof JMenuItem || c instanceof JToolTip) {
            Color fg = SkinEngine.color(c, "text.plate");
            if (fg != null) c.setForeground(fg);
        }
        c.revalidate();
        c.repaint();
    }

    private static void apply(JComponent c, UIDefaults ov) {
        // With InheritDefaults false, Nimbus sees only this map. So every look and feel default
        // sharing a root with an override key is copied in first, then the overrides are laid on
        // top.
        UIDefaults full = new UIDefaults();
        Set<String> roots = new HashSet<>();
        for (Object k : ov.keySet()) if (k instanceof String s) roots.add(root(s));
        for (Object k : UIManager.getDefaults().keySet())
            if (k instanceof String s && roots.contains(root(s))) full.put(k, UIManager.get(k));
        for (Object k : ov.keySet()) full.put(k, ov.get(k));
        c.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.FALSE);
        c.putClientProperty("Nimbus.Overrides", full);

        // Reinstall the UI so the new override map takes effect.
        c.updateUI();
    }

    /**
     * Returns the region prefix before the first ':', '[', '.' or '"'; for example
     * "ScrollBar:ScrollBarThumb[Enabled].backgroundPainter" gives "ScrollBar". A key with none of
     * these is returned whole.
     */
    static String root(String key) {
        int i = 0;
        while (i < key.length() && ":[.\"".indexOf(key.charAt(i)) < 0) i++;
        return key.substring(0, i);
    }

    /** The override map to apply to this component, or null to set nothing. */
    static UIDefaults overrides(JComponent c) {
        // The special cases below come before the kind switch, so popups, menu items, tool tips,
        // trees and scroll bars are treated the same whatever their skin id.
        String id = SkinEngine.idOf(c);
        SkinKind kind = id == null ? null : SkinEngine.kindOf(id);
        UIDefaults ov = new UIDefaults();

        if (c instanceof JPopupMenu) {
            put(ov, "PopupMenu", ".backgroundPainter", SkinEngine.part("menu"), false);
            return ov;
        }
        if (c instanceof JMenuItem) {
            SkinPart item = SkinEngine.part("menu.item");
            for (String r : new String[] {"MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem", "Menu"})
                put(ov, r, ".backgroundPainter", item, false);
            return ov;
        }
        if (c instanceof JToolTip) {
            put(ov, "ToolTip", ".backgroundPainter", SkinEngine.part("tooltip"), false);
            return ov;
        }
        // Trees get no override map: the handle icons are set on the UI delegate in place,
        // wrapping the current icons, and null is returned so nothing else is applied.
        if (c instanceof JTree tree && tree.getUI() instanceof BasicTreeUI ui) {
            // Only the expand/collapse handles are skinned.
            SkinPart tpart = SkinEngine.part("tree");
            if (tpart != null) {
                if (tpart.slots.containsKey("expand"))
                    ui.setCollapsedIcon(new SkinIcon(tpart.slots.get("expand"), ui.getCollapsedIcon()));
                if (tpart.slots.containsKey("collapse"))
                    ui.setExpandedIcon(new SkinIcon(tpart.slots.get("collapse"), ui.getExpandedIcon()));
                tree.repaint();
            }
            return null;
        }
        if (c instanceof JScrollBar) {
            put(ov, "ScrollBar:ScrollBarTrack", ".backgroundPainter", SkinEngine.part("scrollbar"), false);
            put(ov, "ScrollBar:ScrollBarThumb", ".backgroundPainter", SkinEngine.part("scrollbar.thumb"), true);
            return ov;
        }

        // Components without a skin kind get the generic treatment; the rest need a part.
        if (kind == null) return generic(c, ov);
        // A component with a kind but no resolvable part keeps the default look.
        SkinPart part = SkinEngine.partFor(c);
        if (part == null) return null;

        switch (kind) {
            case HORIZONTAL_SLIDER, VERTICAL_FADER, CROSSFADER -> {
                // Each kind checks the real class and returns null on a mismatch, so a wrong id
                // mapping leaves the component untouched.
                if (!(c instanceof JSlider)) return null;
                // Vertical sliders get the track art drawn upright.
                if (((JSlider) c).getOrientation() == JSlider.VERTICAL) {
                    // Vertical tracks write only Enabled and Disabled keys, not the full set of
                    // declared states that put() would find.
                    for (String st : new String[] {"Enabled", "Disabled"})
                        ov.put("Slider:SliderTrack[" + st + "].backgroundPainter",
                                upright(part, st.equals("Enabled") ? "normal" : "disabled"));
                } else {
                    put(ov, "Slider:SliderTrack", ".backgroundPainter", part, false);
                }
                put(ov, "Slider:SliderThumb", ".backgroundPainter", SkinEngine.subPart(c, "thumb"), true);
            }
            case PLATE, BORDERLESS_WINDOW -> {
                if (!(c instanceof JPanel)) return null;
                put(ov, "Panel", ".backgroundPainter", part, false);
            }
            case TAB -> {
                if (!(c instanceof JTabbedPane)) return null;
                put(ov, "TabbedPane:TabbedPaneTab", ".backgroundPainter", part, false);
            }
            case COMBO -> {
                if (!(c instanceof JComboBox)) return null;
                put(ov, "ComboBox", ".backgroundPainter", part, false);
                put(ov, "ComboBox:\"ComboBox.arrowButton\"", ".backgroundPainter", SkinEngine.subPart(c, "arrow"), false);
            }
            case TEXT_FIELD -> {
                if (!(c instanceof JTextField)) return null;
                put(ov, "TextField", ".backgroundPainter", part, false);
                // A null part gives a painter that draws nothing, which blanks the Nimbus text
                // field border.
                put(ov, "TextField", ".borderPainter", null, false);
            }
            case CHECKBOX -> {
                if (!(c instanceof JCheckBox)) return null;
                put(ov, "CheckBox", ".iconPainter", part, true);
            }
            case RADIO -> {
                if (!(c instanceof JRadioButton)) return null;
                put(ov, "RadioButton", ".iconPainter", part, true);
            }
            case BUTTON, TOGGLE, PAD, STEP_BUTTON_ROW -> {
                if (!(c instanceof AbstractButton)) return null;
                // Both regions are written because an AbstractButton of these kinds may be a plain
                // or a toggle button.
                put(ov, "Button", ".backgroundPainter", part, false);
                put(ov, "ToggleButton", ".backgroundPainter", part, false);
            }
            default -> {
                return null;
            }
        }
        return ov;
    }

    /**
     * Components the skin does not name: table headers, option panes and plain
     * buttons. Buttons that belong to a combo box, scroll bar, table header or
     * spinner are left alone.
     */
    private static UIDefaults generic(JComponent c, UIDefaults ov) {
        // The header renderer is dressed once and paints the header part.
        if (c instanceof JTableHeader h) {
            TableCellRenderer r = h.getDefaultRenderer();
            SkinPart head = SkinEngine.part("table.header");
            // The shared renderer is marked on its own, so it is dressed once however many headers
            // use it.
            if (head != null && r instanceof JComponent rc && rc.getClientProperty(DONE) == null) {
                rc.putClientProperty(DONE, Boolean.TRUE);
                if (rc.getUI() != null && rc.getUI().getClass().getName().startsWith("javax.swing.plaf.synth")) {
                    UIDefaults ho = new UIDefaults();
                    put(ho, "TableHeader:\"TableHeader.renderer\"", ".backgroundPainter", head, false);
                    apply(rc, ho);
                    Color fg = SkinEngine.color(c, "text.plate");
                    if (fg != null) rc.setForeground(fg);
                    c.repaint();
                }
            }
            return null;
        }
        // Option panes paint the main plate when the skin has one.
        if (c instanceof JOptionPane) {
            SkinPart plate = SkinEngine.part("plate.main");
            if (plate == null) return null;
            put(ov, "OptionPane", ".backgroundPainter", plate, false);
            return ov;
        }
        if (c instanceof AbstractButton) {
            if (c instanceof JMenuItem) return null;
            // Arrow buttons, check boxes and radio buttons are left out of the plain button
            // treatment.
            if (c instanceof BasicArrowButton
                    || c instanceof JCheckBox || c instanceof JRadioButton
                    || c.getClass().getName().contains("ArrowButton")
                    || "ComboBox.arrowButton".equals(c.getName())) return null;
            // Buttons inside a combo box, scroll bar, table header or spinner belong to that
            // control and keep its look.
            for (Component k = c.getParent(); k != null; k = k.getParent())
                if (k instanceof JComboBox || k instanceof JScrollBar
                        || k instanceof JTableHeader
                        || k instanceof JSpinner) return null;
            boolean toggle = c instanceof JToggleButton;
            SkinPart part = SkinEngine.part(toggle ? "button.toggle" : "button");
            // A toggle button falls back to the plain "button" part when the skin has no
            // "button.toggle".
            if (part == null) part = SkinEngine.part("button");
            if (part == null) return null;
            put(ov, toggle ? "ToggleButton" : "Button", ".backgroundPainter", part, false);
            return ov;
        }
        return null;
    }

    // ── override builders ────────────────────────────────────────────────────

    /**
     * One painter per state key the look and feel declares for this region and
     * suffix. When it declares none, Enabled and Disabled keys are written.
     */
    private static void put(UIDefaults ov, String region, String suffix, SkinPart part, boolean clip) {
        String prefix = region + "[";
        boolean found = false;
        // The state name is the text between "region[" and the first ']'. For example
        // "Button[Focused+MouseOver].backgroundPainter" gives "Focused+MouseOver".
        for (Object k : UIManager.getLookAndFeelDefaults().keySet()) {
            if (!(k instanceof String s) || !s.startsWith(prefix) || !s.endsWith(suffix)) continue;
            String nimbus = s.substring(prefix.length(), s.indexOf(']', prefix.length()));
            ov.put(s, painter(part, state(nimbus), clip));
            found = true;
        }
        // A region that declares no states still gets Enabled and Disabled painters, so the
        // override map is never empty for it.
        if (!found) {
            ov.put(region + "[Enabled]" + suffix, painter(part, "normal", clip));
            ov.put(region + "[Disabled]" + suffix, painter(part, "disabled", clip));
        }
    }

    /** Maps a Nimbus state name onto a skin state. */
    static String state(String nimbus) {
        String s = nimbus.toLowerCase(Locale.ROOT);
        // The order of tests sets priority for compound states: "Focused+Pressed" maps to pressed,
        // and "Disabled+Selected" maps to disabled.
        if (s.contains("disabled")) return "disabled";
        if (s.contains("pressed")) return "pressed";
        if (s.contains("selected")) return "active";
        if (s.contains("mouseover")) return "hover";
        if (s.contains("focused")) return "focused";
        return "normal";
    }

    /** Paint a horizontal part onto a vertical slider: rotate the same pixels. */
    private static Painter<JComponent> upright(SkinPart part, String state) {
        return (g, c, w, h) -> {
            if (part == null) return;
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                Rectangle r = new Rectangle(0, 0, w, h);
                // Only a track that is taller than it is wide is turned. Translating by h and then
                // rotating -90 degrees maps an h-by-w rectangle onto the w-by-h area.
                if (h > w) {
                    // Rotate the paint area, then paint at natural size into it.
                    g2.translate(0, h);
                    g2.rotate(-Math.PI / 2);
                    r = new Rectangle(0, 0, h, w);
                }
                SkinEngine.paint(c, g2, part, state, r);
            } finally {
                g2.dispose();
            }
        };
    }

    private static Painter<JComponent> painter(SkinPart part, String state, boolean clip) {
        return (g, c, w, h) -> {
            if (part == null) return;
            // The painting happens on a copy, so the transform and clip changes never reach the
            // caller's Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Clipping is asked for only on thumbs and icons, to keep skin art inside the
                // bounds it is given.
                if (clip) g2.clipRect(0, 0, w, h);
                SkinEngine.paint(c, g2, part, state, new Rectangle(0, 0, w, h));
            } finally {
                g2.dispose();
            }
        };
    }
}

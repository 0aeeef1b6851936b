/*
 * Pushes the skin's colours into Swing's UIManager defaults and installs the Nimbus look and feel
 * along the way. install runs doInstall on the Swing event thread; doInstall sets Nimbus's base
 * colour keys, switches to Nimbus if it is installed, and then calls applyTheme. refresh later
 * re-runs only applyTheme. Both applyTheme and the Nimbus base keys read SkinTheme.base(), whereas
 * the public colour accessors read SkinTheme.get() on every call. Every colour stored in UIManager
 * is a ColorUIResource produced by cr.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Applies the theme as Nimbus colour overrides. Values come from {@link SkinTheme};
 * {@link #refresh()} re-applies them live after a skin swap.
 */
public class QUPDarkLaf {

    private QUPDarkLaf() {}

    /**
     * Set when the Nimbus entry is found and activated in doInstall; it stays false if Nimbus is
     * absent.
     */
    private static boolean nimbusInstalled = false;

    /**
     * Sets the Nimbus LAF (if available) and overrides all colours. If already on the EDT
     * this runs inline; otherwise it runs on the EDT and waits for it to complete.
     */
    public static void install() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                // invokeAndWait blocks until the whole install has finished. Failures are printed
                // rather than thrown, so install returns normally in either case.
                SwingUtilities.invokeAndWait(QUPDarkLaf::doInstall);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            doInstall();
        }
    }

    /** Re-applies the theme colours on the EDT (used after a runtime skin swap). */
    public static void refresh() {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Unlike install, this does not wait, so a caller off the event thread can return
            // before the new colours reach UIManager.
            SwingUtilities.invokeLater(QUPDarkLaf::applyTheme);
        } else {
            applyTheme();
        }
    }

    private static void doInstall() {
        try {
            // Override Nimbus base/derived colours via UIManager before setting the LAF
            // so all Nimbus derivations pick up the foundation values.
            SkinTheme s = SkinTheme.base();
            // These are Nimbus's primary palette keys; Nimbus derives many of its painter colours
            // from them, so they set the overall tone before any per-component keys are added.
            UIManager.put("control",                       cr(s.buttonBg));
            UIManager.put("info",                          cr(s.panelBg));
            UIManager.put("nimbusBase",                    cr(s.panelBgDark));
            UIManager.put("nimbusDisabledText",            cr(s.textDim));
            UIManager.put("nimbusFocus",                   cr(s.accentMid));
            UIManager.put("nimbusGreen",                   cr(s.textPrimary));
            UIManager.put("nimbusLightBackground",         cr(s.panelBg));
            // Selected text is fixed white for every skin rather than taken from the theme.
            UIManager.put("nimbusSelectedText",            cr(java.awt.Color.WHITE));
            UIManager.put("nimbusSelectionBackground",     cr(s.accentMid));
            UIManager.put("text",                          cr(s.textPrimary));

            // Only the look and feel named Nimbus is chosen; if it is not installed, the current
            // look and feel stays and applyTheme still runs against it.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    nimbusInstalled = true;
                    break;
                }
            }
            applyTheme();
            System.out.println("QUPDarkLaf installed (SkinTheme-driven)");
        } catch (Exception ex) {
            System.err.println("QUPDarkLaf: could not install theme: " + ex.getMessage());
        }
    }

    /**
     * Rewrites the per-component defaults from the base skin and can run any number of times,
     * since each key is simply overwritten. UIManager.put changes only the defaults, so components
     * that are already built keep their colours until their UI delegate is installed again.
     */
    private static void applyTheme() {
        SkinTheme s = SkinTheme.base();

        final Color bg       = s.panelBg;
        final Color bgDark   = s.panelBgDark;
        final Color bgControl = s.buttonBg;
        final Color border   = s.panelBorder;
        final Color fg       = s.textPrimary;
        final Color fgActive = s.textActive;
        final Color fgDim    = s.textDim;
        final Color accent   = s.accentMid;
        final Color accentBrt = s.accentBright;

        // Everywhere below, selections use the middle accent with white text, so every component
        // kind highlights the same way.
        final Color selBg = s.accentMid;
        final Color selFg = java.awt.Color.WHITE;

        // Scroll bars use the dark panel colour for the track and shadows and the panel border
        // colour for the thumb.
        final Color scrollBg  = bgDark;
        final Color scrollFg  = border;

        // ── Base panel / label ────────────────────────────────────────────
        UIManager.put("Panel.background",            cr(bg));
        UIManager.put("Label.foreground",            cr(fg));
        UIManager.put("Label.disabledForeground",    cr(fgDim));

        // ── Buttons ───────────────────────────────────────────────────────
        UIManager.put("Button.background",           cr(bgControl));
        UIManager.put("Button.foreground",           cr(fg));
        UIManager.put("Button.disabledText",         cr(fgDim));
        // Selected toggle buttons use the selection colours; deselected ones stay the
        // themed button background.
        UIManager.put("ToggleButton.background",     cr(bgControl));
        UIManager.put("ToggleButton.foreground",     cr(fg));
        UIManager.put("ToggleButton.select",         cr(selBg));
        UIManager.put("ToggleButton.selectedText",   cr(selFg));

        // ── Check / radio ─────────────────────────────────────────────────
        UIManager.put("CheckBox.background",         cr(bg));
        UIManager.put("CheckBox.foreground",         cr(fg));
        // The check box icon uses the button colour so the box matches buttons, while the area
        // around the label uses the panel colour.
        UIManager.put("CheckBox.icon.background",    cr(bgControl));
        // Map every hover variant of the checkbox icon painter onto an existing
        // non-hover painter.
        Object cbNormal   = UIManager.get("CheckBox[Enabled].iconPainter");
        // These painters are read back from the active look and feel's defaults, so doInstall must
        // switch to Nimbus before applyTheme runs for them to be found.
        Object cbSelected = UIManager.get("CheckBox[Enabled+Selected].iconPainter");
        Object cbFocused  = UIManager.get("CheckBox[Focused].iconPainter");
        Object cbFocusSel = UIManager.get("CheckBox[Focused+Selected].iconPainter");
        // The remap happens only when the plain enabled painter exists. Focused+MouseOver falls
        // back to the enabled painter, MouseOver+Selected also falls back to the enabled painter,
        // and Focused+MouseOver+Selected falls back to the Enabled+Selected painter.
        if (cbNormal != null) {
            UIManager.put("CheckBox[MouseOver].iconPainter",                 cbNormal);
            UIManager.put("CheckBox[Focused+MouseOver].iconPainter",         cbFocused  != null ? cbFocused  : cbNormal);
            UIManager.put("CheckBox[MouseOver+Selected].iconPainter",        cbSelected != null ? cbSelected : cbNormal);
            UIManager.put("CheckBox[Focused+MouseOver+Selected].iconPainter",cbFocusSel != null ? cbFocusSel : cbSelected);
        }
        UIManager.put("RadioButton.background",      cr(bg));
        UIManager.put("RadioButton.foreground",      cr(fg));

        // ── Combo ─────────────────────────────────────────────────────────
        UIManager.put("ComboBox.background",         cr(bgControl));
        UIManager.put("ComboBox.foreground",         cr(fg));
        UIManager.put("ComboBox.selectionBackground",cr(selBg));
        UIManager.put("ComboBox.selectionForeground",cr(selFg));

        // ── Text fields ───────────────────────────────────────────────────
        UIManager.put("TextField.background",        cr(bg));
        // Text fields sit on the panel colour, not the button colour used by combo boxes, so
        // editable fields blend with the panel around them.
        UIManager.put("TextField.foreground",        cr(fg));
        UIManager.put("TextField.caretForeground",              cr(fg));
        UIManager.put("TextField.selectionBackground",          cr(selBg));
        UIManager.put("TextField.selectionForeground",          cr(selFg));
        // Non-editable text fields draw their text in the dim colour.
        UIManager.put("TextField.inactiveForeground",           cr(fgDim));

        // The other text components get the same colours, including the caret.
        UIManager.put("TextArea.background",                    cr(bg));
        UIManager.put("TextArea.foreground",                    cr(fg));
        UIManager.put("TextArea.caretForeground",               cr(fg));
        UIManager.put("TextArea.selectionBackground",           cr(selBg));
        UIManager.put("TextPane.background",                    cr(bg));
        UIManager.put("TextPane.foreground",                    cr(fg));
        UIManager.put("TextPane.caretForeground",               cr(fg));
        UIManager.put("EditorPane.background",                  cr(bg));
        UIManager.put("EditorPane.foreground",                  cr(fg));
        UIManager.put("EditorPane.caretForeground",             cr(fg));

        // ── Tables ────────────────────────────────────────────────────────
        UIManager.put("Table.background",            cr(bg));
        // Grid lines use the border colour, and the focus-cell colours match the selection, so a
        // focused cell looks the same as the rest of its selected row.
        UIManager.put("Table.foreground",            cr(fg));
        UIManager.put("Table.selectionBackground",   cr(selBg));
        UIManager.put("Table.selectionForeground",   cr(selFg));
        UIManager.put("Table.gridColor",             cr(border));
        UIManager.put("Table.focusCellBackground",   cr(selBg));
        UIManager.put("Table.focusCellForeground",   cr(selFg));

        UIManager.put("TableHeader.background",      cr(bgDark));
        UIManager.put("TableHeader.foreground",      cr(fg));
        // Header cells get a one-pixel line border in the border colour.
        UIManager.put("TableHeader.cellBorder",      BorderFactory.createLineBorder(border));

        // ── Lists ─────────────────────────────────────────────────────────
        UIManager.put("List.background",             cr(bg));
        UIManager.put("List.foreground",             cr(fg));
        UIManager.put("List.selectionBackground",    cr(selBg));
        UIManager.put("List.selectionForeground",    cr(selFg));

        // ── Scroll bars ───────────────────────────────────────────────────
        UIManager.put("ScrollPane.background",       cr(bg));
        UIManager.put("ScrollPane.border",           BorderFactory.createLineBorder(border));
        UIManager.put("ScrollBar.background",        cr(scrollBg));
        UIManager.put("ScrollBar.thumb",             cr(scrollFg));
        UIManager.put("ScrollBar.thumbDarkShadow",   cr(scrollBg));
        UIManager.put("ScrollBar.thumbHighlight",    cr(border));
        UIManager.put("ScrollBar.thumbShadow",       cr(scrollBg));
        UIManager.put("ScrollBar.track",             cr(scrollBg));
        UIManager.put("ScrollBar.trackHighlight",    cr(scrollBg));

        // ── Tabs ──────────────────────────────────────────────────────────
        UIManager.put("TabbedPane.background",       cr(bg));
        UIManager.put("TabbedPane.foreground",       cr(fg));
        // The selected tab uses the selection pair, and the tab strip uses the darker panel colour
        // so it stands apart from the content area.
        UIManager.put("TabbedPane.selected",         cr(selBg));
        UIManager.put("TabbedPane.selectedForeground",cr(selFg));
        UIManager.put("TabbedPane.tabAreaBackground",cr(bgDark));
        UIManager.put("TabbedPane.contentAreaColor", cr(bg));
        UIManager.put("TabbedPane.borderHightlightColor",cr(border));
        UIManager.put("TabbedPane.darkShadow",       cr(bg));
        UIManager.put("TabbedPane.shadow",           cr(border));
        UIManager.put("TabbedPane.light",            cr(bgDark));
        UIManager.put("TabbedPane.highlight",        cr(border));

        // ── Dialogs / option panes ────────────────────────────────────────
        UIManager.put("Dialog.background",           cr(bg));
        // Dialogs and option panes share the panel colour, so message boxes match the main
        // windows.
        UIManager.put("OptionPane.background",       cr(bg));
        UIManager.put("OptionPane.messageForeground",cr(fg));

        // ── Tool tips ─────────────────────────────────────────────────────
        UIManager.put("ToolTip.background",          cr(bgDark));
        UIManager.put("ToolTip.foreground",          cr(fg));
        UIManager.put("ToolTip.border",              BorderFactory.createLineBorder(border));

        // ── Separator / progress ──────────────────────────────────────────
        UIManager.put("Separator.foreground",        cr(border));
        UIManager.put("Separator.background",        cr(bg));
        // ProgressBar: Nimbus derives its filled (selection*) and unfilled
        // (foreground/background) colours from these keys.
        UIManager.put("ProgressBar.background",      cr(bgControl));
        UIManager.put("ProgressBar.foreground",      cr(fg));
        UIManager.put("ProgressBar.selectionBackground", cr(fg));
        UIManager.put("ProgressBar.selectionForeground", cr(bg));

        // ── Slider ────────────────────────────────────────────────────────
        UIManager.put("Slider.background",           cr(bg));
        UIManager.put("Slider.foreground",           cr(accent));
        UIManager.put("Slider.thumb",                cr(accent));
        UIManager.put("Slider.tickColor",            cr(fgDim));

        // ── Menus ─────────────────────────────────────────────────────────
        UIManager.put("MenuBar.background",          cr(bgDark));
        // Menus and their popups sit on the darker panel colour, which sets them apart from panel
        // content.
        UIManager.put("MenuBar.foreground",          cr(fg));
        UIManager.put("Menu.background",             cr(bgDark));
        UIManager.put("Menu.foreground",             cr(fg));
        UIManager.put("Menu.selectionBackground",    cr(selBg));
        UIManager.put("Menu.selectionForeground",    cr(selFg));
        UIManager.put("MenuItem.background",         cr(bgDark));
        UIManager.put("MenuItem.foreground",         cr(fg));
        UIManager.put("MenuItem.selectionBackground",cr(selBg));
        UIManager.put("MenuItem.selectionForeground",cr(selFg));
        // Popup containers behind menus and combo dropdowns.
        UIManager.put("PopupMenu.background",        cr(bgDark));
        UIManager.put("PopupMenu.border",            BorderFactory.createLineBorder(border));

        // ── File chooser ──────────────────────────────────────────────────
        UIManager.put("FileChooser.background",            cr(bg));
        UIManager.put("FileChooser.foreground",            cr(fg));
        UIManager.put("FileChooser.listViewBackground",    cr(bg));
        UIManager.put("FileChooser.detailsViewBackground", cr(bg));
        UIManager.put("FileChooser.listViewBorder",        BorderFactory.createLineBorder(border));
        UIManager.put("FileChooser.readOnly",              Boolean.FALSE);
        // Use the label font for the file chooser's file list.
        java.awt.Font chooserFont = UIManager.getFont("Label.font");
        // Read from UIManager after the switch to Nimbus, so this is the active look and feel's
        // label font.
        UIManager.put("FileChooser.listFont",              chooserFont);
        UIManager.put("FileView.fullRowSelection",         Boolean.TRUE);

        // ── Spinner ───────────────────────────────────────────────────────
        UIManager.put("Spinner.background",          cr(bg));
        UIManager.put("Spinner.foreground",          cr(fg));
        UIManager.put("Spinner.border",              BorderFactory.createLineBorder(border));

        // ── Split pane ────────────────────────────────────────────────────
        UIManager.put("SplitPane.background",        cr(bg));
        UIManager.put("SplitPane.dividerFocusColor", cr(border));

        // ── Titled border ─────────────────────────────────────────────────
        UIManager.put("TitledBorder.titleColor",     cr(fg));
        UIManager.put("TitledBorder.border",         BorderFactory.createLineBorder(border));
    }

    // ── Helper ────────────────────────────────────────────────────────────

    private static ColorUIResource cr(Color c) {
        // Rebuilds the colour from RGB only, so alpha is dropped: Color(10, 20, 30, 128) becomes
        // an opaque ColorUIResource(10, 20, 30). As a UIResource, the value is replaced when a UI
        // delegate is installed, while colours a component set for itself are left alone.
        return new ColorUIResource(c.getRed(), c.getGreen(), c.getBlue());
    }

    // ── Convenience accessors for components that need raw colors ─────────

    public static Color getAccent()    { return SkinTheme.get().accentMid; }
    /**
     * These return raw theme colours read from SkinTheme.get() on each call, so they follow a skin
     * swap without caching. Several are aliases: getBackground and getBgLight both return panelBg,
     * and getBgHover, getBorder and getScrollFg all return panelBorder.
     */
    public static Color getBackground(){ return SkinTheme.get().panelBg; }
    public static Color getBgLight()   { return SkinTheme.get().panelBg; }
    public static Color getBgControl() { return SkinTheme.get().buttonBg; }
    public static Color getBgHover()   { return SkinTheme.get().panelBorder; }
    public static Color getForeground(){ return SkinTheme.get().textPrimary; }
    public static Color getFgDim()     { return SkinTheme.get().textDim; }
    /**
     * Returns the same colour as getFgDim.
     */
    public static Color getFgDisabled(){ return SkinTheme.get().textDim; }
    public static Color getSelection() { return SkinTheme.get().accentMid; }
    public static Color getBorder()    { return SkinTheme.get().panelBorder; }
    /**
     * Header text here uses the active text colour, whereas the TableHeader.foreground default set
     * in applyTheme uses the primary text colour.
     */
    public static Color getHeaderFg()  { return SkinTheme.get().textActive; }
    public static Color getScrollBg()  { return SkinTheme.get().panelBgDark; }
    public static Color getScrollFg()  { return SkinTheme.get().panelBorder; }
}

package DrabeRel.Skin;

import DrabeRel.Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/** Assigns skin registry ids to the hand-built controls, e.g. {@code <prefix>.transport.plate}. */
public final class SkinIds {
    private SkinIds() {}

    public static void reg(Component c, String id, SkinKind kind, SkinState... states) {
        // Null components are skipped here, so every caller may pass optional widgets without its
        // own null check.
        if (c != null) SkinRegistry.register(c, id, kind, states);
    }

    /** Transport row → logical roles (null-safe). */
    public static void transport(String prefix, Component restart, Component play, Component stop, Component pause,
            Component next) {
        reg(restart, prefix + ".restart", SkinKind.TRANSPORT_BUTTON, SkinState.BUTTON);
        reg(play, prefix + ".play", SkinKind.TRANSPORT_BUTTON, SkinState.BUTTON);
        reg(stop, prefix + ".stop", SkinKind.TRANSPORT_BUTTON, SkinState.BUTTON);
        reg(pause, prefix + ".pause", SkinKind.TRANSPORT_BUTTON, SkinState.BUTTON);
        reg(next, prefix + ".next", SkinKind.TRANSPORT_BUTTON, SkinState.BUTTON);
    }

    /** A step group: each toggle by its signed value ({@code +2 → plus2}, {@code −2 → minus2}). */
    public static void steps(ButtonGroup g, String prefix) {
        if (g == null) return;
        for (Enumeration<AbstractButton> e = g.getElements(); e.hasMoreElements();) {
            AbstractButton b = e.nextElement();
            reg(b, prefix + "." + stepName(b.getText()), SkinKind.TOGGLE, SkinState.TOGGLE);
        }
    }

    /** Part name for a step label: {@code 0→zero}, {@code +n→plus<n>}, {@code −n→minus<n>}; a label
     *  without a non-zero number is {@code zero}. The Unicode minus sign counts as a minus. */
    static String stepName(String t) {
        // The Unicode minus is folded to an ASCII hyphen so "−2" and "-2" both name minus2. A null
        // label is read as empty and ends up as zero.
        String s = t == null ? "" : t.trim().replace('\u2212', '-');
        // Only the digits are kept, so "+2 st" gives "2". A label with two numbers runs them
        // together, for example "1/2" gives "12".
        String num = s.replaceAll("[^0-9]", "");
        // An all-zero label such as "00" also becomes zero, so plus0 and minus0 never occur.
        // parseInt throws on a digit run longer than int allows.
        if (num.isEmpty() || Integer.parseInt(num) == 0) return "zero";
        // The sign is read from the first character only, so any label without a leading minus,
        // "+" or none, becomes plus.
        return (s.startsWith("-") ? "minus" : "plus") + num;
    }

    /** Tag buttons under {@code root} whose label (exact) maps to a part name in {@code names}
     *  (label → id token). */
    public static void buttonsByText(Container root, String prefix, Map<String, String> names) {
        if (root == null) return;
        // The walk is depth-first over the whole subtree, so a label that matches at any depth is
        // registered, and equal labels share one id.
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton) {
                // Matching is by the exact, untrimmed label. A button whose label has no entry in
                // names is skipped and left unregistered.
                String id = names.get(((AbstractButton) c).getText());
                if (id != null) reg(c, prefix + "." + id, SkinKind.BUTTON, SkinState.BUTTON);
            }
            // A button is itself a Container, so its children are searched too after it is
            // checked.
            if (c instanceof Container) buttonsByText((Container) c, prefix, names);
        }
    }

    /** Camel-case id fragment for a key label, dropping non-alphanumerics (e.g. {@code "C#5/Db5"→"c5Db5"}). */
    public static String keyId(String key) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (char ch : key.toCharArray()) {
            // A run of separators only marks the next character as upper case. Leading separators
            // are dropped without effect, because up stays false while nothing has been appended.
            if (!Character.isLetterOrDigit(ch)) { up = sb.length() > 0; continue; }
            // Only the first kept character is forced to lower case and only a character after a
            // separator is forced upper. The rest keep their case, so "C#5/Db5" gives "c5Db5". A
            // null key throws.
            sb.append(up ? Character.toUpperCase(ch) : (sb.length() == 0 ? Character.toLowerCase(ch) : ch));
            up = false;
        }
        return sb.toString();
    }

    /** Name a window's chrome under {@code window.<paneId>.*}: the root pane as {@code .frame}, plus every
     *  component tagged with a {@code qup.chrome.part} client property by its part name. */
    public static void registerChrome(Window window, String paneId) {
        // The pane id goes through keyId, so "Media Library" becomes window.mediaLibrary and the
        // id holds no spaces or punctuation.
        String root = "window." + keyId(paneId);
        if (window instanceof RootPaneContainer)
            reg(((RootPaneContainer) window).getRootPane(), root + ".frame", SkinKind.WINDOW_FRAME, SkinState.STATIC);
        if (window instanceof RootPaneContainer) chromeParts(((RootPaneContainer) window).getRootPane(), root);
    }

    /** Walk the component tree for the tagged chrome components and register each by its part name. */
    private static void chromeParts(Container c, String root) {
        for (Component k : c.getComponents()) {
            if (k instanceof JComponent) {
                // Only JComponents can carry the qup.chrome.part property. Any other string value
                // is used as the part name as it stands, without keyId.
                Object part = ((JComponent) k).getClientProperty("qup.chrome.part");
                if ("titlebar".equals(part)) reg(k, root + ".titlebar", SkinKind.TITLE_BAR, SkinState.TITLE);
                else if ("grip".equals(part)) reg(k, root + ".grip", SkinKind.RESIZE_GRIP, SkinState.BUTTON);
                else if (part instanceof String) reg(k, root + "." + part, SkinKind.BUTTON, SkinState.BUTTON);
            }
            // The search goes on into tagged components too, so nested tagged parts are registered
            // as well.
            if (k instanceof Container) chromeParts((Container) k, root);
        }
    }

    /** Name a pane's docked title strip, namespaced ({@code window.<paneId>.dockedTitle}). */
    public static void dockedTitle(Component strip, String paneId) {
        // The pane id is passed through keyId so the id matches the window.<paneId> namespace that
        // registerChrome uses.
        reg(strip, "window." + keyId(paneId) + ".dockedTitle", SkinKind.TITLE_BAR, SkinState.TITLE);
    }

    /** Register the generic dressables — the context menu, tooltip, dialog chrome, and scrollbar — that have no
     *  single owning instance. */
    public static void registerGlobals() {
        SkinRegistry.registerGlobal("ui.contextMenu", SkinKind.CONTEXT_MENU, SkinState.BUTTON);
        SkinRegistry.registerGlobal("ui.tooltip", SkinKind.TOOLTIP, SkinState.STATIC);
        SkinRegistry.registerGlobal("ui.dialog", SkinKind.WINDOW_FRAME, SkinState.STATIC);
        SkinRegistry.registerGlobal("ui.scrollbar", SkinKind.SCROLLBAR, SkinState.CONTROL);
    }

    /**
     * Register the player panel and its per-deck controls from Main's live fields. Ids are prefixed
     * by layout: {@code dj.a}/{@code dj.b}/{@code dj.mixer} in DJ mode, else
     * {@code karaoke}/{@code filler}/{@code mix}.
     */
    public static void registerPlayer(boolean dj, JComponent kjBlock, JComponent flBlock, JComponent mixPanel,
            JComponent previewWell, JComponent kjVolume, JComponent flVolume, AbstractButton kjEqButton,
            AbstractButton flEqButton, Map<String, ? extends Component> dockedTitlesByKey) {
        // The deck prefixes are chosen once, so one set of calls serves both layouts. Every id
        // below is built from them.
        String a = dj ? "dj.a" : "karaoke";
        String b = dj ? "dj.b" : "filler";
        String mix = dj ? "dj.mixer" : "mix";

        // Whole-block dressables
        reg(kjBlock, a + ".transport.plate", SkinKind.PLATE, SkinState.STATIC);
        reg(flBlock, b + ".transport.plate", SkinKind.PLATE, SkinState.STATIC);
        reg(mixPanel, mix + ".plate", SkinKind.PLATE, SkinState.STATIC);
        reg(previewWell, dj ? "dj.visuals.well" : "cdgPreview.well", SkinKind.WELL, SkinState.STATIC);

        // Per-deck primitives
        reg(kjVolume, a + ".volume", SkinKind.HORIZONTAL_SLIDER, SkinState.CONTROL);
        reg(flVolume, b + ".volume", SkinKind.HORIZONTAL_SLIDER, SkinState.CONTROL);
        reg(Main.karaokeBalanceBar, a + ".balance", SkinKind.HORIZONTAL_SLIDER, SkinState.CONTROL);
        reg(Main.fillerBalanceBar, b + ".balance", SkinKind.HORIZONTAL_SLIDER, SkinState.CONTROL);
        reg(Main.kjMiniWave, a + ".seek", SkinKind.WAVEFORM, SkinState.CONTROL);
        reg(Main.flMiniWave, b + ".seek", SkinKind.WAVEFORM, SkinState.CONTROL);
        reg(Main.kjSpectrumReal, a + ".spectrum", SkinKind.METER, SkinState.STATIC);
        reg(Main.flSpectrumReal, b + ".spectrum", SkinKind.METER, SkinState.STATIC);
        reg(Main.kjNowSingingVFD, a + ".title", SkinKind.DOT_MATRIX, SkinState.STATIC);
        reg(Main.fillerVFD, b + ".title", SkinKind.DOT_MATRIX, SkinState.STATIC);
        reg(Main.fillerTimerVFD, b + ".timer", SkinKind.SEVEN_SEGMENT, SkinState.STATIC);
        reg(kjEqButton, a + ".eqToggle", SkinKind.TOGGLE, SkinState.TOGGLE);
        reg(flEqButton, b + ".eqToggle", SkinKind.TOGGLE, SkinState.TOGGLE);

        // Visuals subsystem
        if (Main.mpg != null) Main.mpg.registerSkinIds(dj);

        // Second-deck transport, the menu button plate and the status text
        Main main = Main.instance;
        // The filler transport, menu plate and status text are instance fields, so they are
        // registered only once Main.instance exists.
        if (main != null) {
            transport(b, main.prevFillerButton, main.playFillerButton, main.stopFillerButton,
                    main.pauseFillerButton, main.nextFillerButton);
            reg(main.menuButtons, dj ? "dj.waveforms.plate" : "status.plate", SkinKind.PLATE, SkinState.STATIC);
            // The status label is registered only in the karaoke layout. In DJ mode the menu plate
            // gets its own dj.waveforms id instead.
            if (!dj) reg(main.statusLabel, "status.text", SkinKind.TEXT, SkinState.STATIC);
        }

        // Mixer controls
        reg(Main.cutSlider, mix + ".cut", SkinKind.HORIZONTAL_SLIDER, SkinState.CONTROL);
        reg(Main.vuMeter, mix + ".vu", SkinKind.METER, SkinState.STATIC);

        // Crossfader strip
        if (Main.crossfadePanel != null) Main.crossfadePanel.registerSkinIds(dj);

        // EQ rows, or the DJ waveform strip + deck strips
        if (!dj) {
            if (Main.eqPanel != null) Main.eqPanel.registerSkinIds("karaoke.eq");
            if (Main.fillerEqPanel != null) Main.fillerEqPanel.registerSkinIds("filler.eq");
        } else {
            // The EQ panels belong to the karaoke layout and the waveform strip and deck strips to
            // DJ mode, so only one of the two sets is registered.
            reg(Main.deckScrollStrip, "dj.waveforms", SkinKind.WAVEFORM, SkinState.CONTROL);
            if (Main.deckStripA != null) Main.deckStripA.registerSkinIds();
            if (Main.deckStripB != null) Main.deckStripB.registerSkinIds();
        }

        // Title strips of the panes docked into this player layout
        if (dockedTitlesByKey != null)
            for (Map.Entry<String, ? extends Component> de : dockedTitlesByKey.entrySet())
                dockedTitle(de.getValue(), de.getKey());
    }

    /** Register the pane families, each tagging its own widgets, then the shared globals. */
    public static void registerPanes(boolean dj) {
        if (Main.mediaLibrary != null) { // Media Library
            Main.mediaLibrary.registerSkinIds();
        }
        if (Main.fp != null) {
            Main.fp.registerSkinIds();
        }
        // The pp pane is registered only outside DJ mode, and the DJ panes below only in it.
        if (!dj && Main.pp != null) {
            Main.pp.registerSkinIds();
        }
        if (dj) { // DJ deck panes, Auto-DJ crate pane and perform pane
            if (Main.djDeckA != null) Main.djDeckA.registerSkinIds();
            if (Main.djDeckB != null) Main.djDeckB.registerSkinIds();
            if (Main.autoDjCratePane != null) Main.autoDjCratePane.registerSkinIds();
            if (Main.performPane != null) Main.performPane.registerSkinIds();
        }
        // Generic dressables shared across windows (context menu, tooltip, dialog, scrollbar).
        registerGlobals();
    }
}

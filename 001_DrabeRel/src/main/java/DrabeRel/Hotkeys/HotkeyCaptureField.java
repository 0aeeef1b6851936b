package DrabeRel.Hotkeys;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * The field the KJ presses a combination into. Not an editor: it shows the modifiers as they go
 * down ("Ctrl+…") while waiting for the key, and stores the combination rather than any text.
 *
 * - Every key event is consumed here, so nothing pressed during a capture reaches other
 *   components.
 *
 * - A key that reports no key code (VK_UNDEFINED) can't be captured; the field keeps its key
 *   and sets a note explaining why.
 *
 * - processKeyBinding is closed too, so the text field's own key bindings can't edit the text.
 */
public final class HotkeyCaptureField extends JTextField {

    /** The modifier keys a captured combination may carry. */
    private static final int MODS = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
            | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK;

    private KeyStroke key;
    /** What the field showed when focus arrived: Esc puts it back rather than emptying it. */
    private KeyStroke atFocus;
    private Runnable onChange;
    /** Why the last key press was refused, phrased for the KJ; null when the press took. */
    private String note;

    /** Builds an empty capture field. */
    public HotkeyCaptureField() {
        // Eighteen columns is only the preferred width; the text is always set by showKey or the
        // modifier prefix.
        super(18);
        setTransferHandler(null);   // no drag or paste can put text into the field
        // Without this, Tab and Shift+Tab would move focus instead of reaching processKeyEvent, so
        // they could never be captured.
        setFocusTraversalKeysEnabled(false);
        // An input method would compose text from key presses, which this field must never hold.
        enableInputMethods(false);
        setToolTipText("Click, then press the key. Escape cancels.");
        addFocusListener(new FocusAdapter() {
            // Remembers the key at focus so Escape can restore it, even after several presses have
            // replaced it.
            @Override public void focusGained(FocusEvent e) { atFocus = key; }
            // A capture left half-done, such as "Ctrl+…" with no key yet, is replaced by the
            // stored combination.
            @Override public void focusLost(FocusEvent e) { showKey(); }
        });
    }

    /**
     * The combination captured, or null while empty.
     * @return the captured KeyStroke
     */
    public KeyStroke getKey() {
        return key;
    }

    /**
     * @param k the combination to show
     */
    public void setKey(KeyStroke k) {
        key = k;
        // Setting a key from outside also becomes the Escape target, so Escape never goes back to
        // an older value.
        atFocus = k;
        note = null;
        showKey();
    }

    /** @param r runs after the key changes
     */
    public void setOnChange(Runnable r) {
        onChange = r;
    }

    /** The message for the last refused press, or null. */
    public String note() {
        return note;
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        // We own this field: nothing of a capture may reach the components above or below us.
        e.consume();
        // KEY_TYPED is consumed but otherwise ignored, so no character is ever inserted.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            pressed(e);
        } else if (e.getID() == KeyEvent.KEY_RELEASED) {
            released(e);
        }
    }

    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // Returning false for every binding stops Swing's text actions, such as backspace or
        // paste, from touching the text.
        return false;
    }

    /** @param e a press */
    private void pressed(KeyEvent e) {
        int code = e.getKeyCode();
        // Only the four masks in MODS are kept, so mouse-button and other extended bits never
        // enter a stored KeyStroke.
        int mods = e.getModifiersEx() & MODS;
        if (code == KeyEvent.VK_ESCAPE) {
            // Escape is never stored as a key: it restores the value held at focus and still
            // reports a change, because the key may differ from what was last shown.
            key = atFocus;
            note = null;
            showKey();
            changed();
            return;
        }
        // A modifier alone is never stored; it only previews the prefix, and the field goes blank
        // when no modifier mask is held.
        if (isModifier(code)) {
            setText(mods == 0 ? "" : prefix(mods) + "…");
            return;
        }
        if (code == KeyEvent.VK_UNDEFINED) {
            // The previous key stays in place; the change callback still runs so the pane can read
            // note().
            note = "That key doesn't report a key code to QUP while it is focused, so it can't be an app hotkey.";
            showKey();
            changed();
            return;
        }
        // For example, Ctrl+Shift+K stores getKeyStroke(VK_K, CTRL_DOWN_MASK|SHIFT_DOWN_MASK), a
        // pressed-type stroke.
        key = KeyStroke.getKeyStroke(code, mods);
        note = null;
        showKey();
        changed();
    }

    /** Released modifiers make the prefix shorter again. @param e a release */
    private void released(KeyEvent e) {
        if (!isModifier(e.getKeyCode())) return;
        int held = e.getModifiersEx() & MODS;
        // While other modifiers are still held the prefix shrinks, for example Ctrl+Shift+…
        // becomes Ctrl+… once Shift is released; releasing the last one shows the stored key
        // again.
        if (held != 0) setText(prefix(held) + "…");
        else showKey();
    }

    /** Draws the captured combination. */
    private void showKey() {
        setText(key == null ? "" : HotkeyText.render(key));
    }

    /** Tells the pane this field changed. */
    private void changed() {
        if (onChange != null) onChange.run();
    }

    /**
     * The mask as HotkeyText draws it, reused so that "Ctrl+…" and "Ctrl+Shift+…" punctuate and
     * order like the labels around them.
     * @param mods a modifier mask
     * @return the prefix for a field string
     */
    static String prefix(int mods) {
        String r = HotkeyText.render(KeyStroke.getKeyStroke(KeyEvent.VK_A, mods));
        // This drops the trailing "A" of the rendered VK_A stroke, leaving only the modifier text.
        // It assumes the key renders as a single character.
        return r.substring(0, r.length() - 1);
    }

    /**
     * @param code a VK_ code
     * @return whether the key is a bare modifier
     */
    static boolean isModifier(int code) {
        return code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL
                || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META
                || code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_WINDOWS;
    }
}

package DrabeRel.Hotkeys;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Fires {@link Binding.Scope#APP}-scoped actions for keys that reach one of our
 * own windows.
 *
 * A focused component that binds the pressed key itself keeps it, and so does a
 * typing context for plain keys. A key that fired has its typed events swallowed
 * until the matching release.
 */
final class AppScopedHotkeys implements KeyEventDispatcher {
	/**
	 * Client property marking a component (and its subtree) as a typing
	 * surface: bare keys pressed there are never fired as hotkeys.
	 */
	static final String IGNORE_PROPERTY = "qup.hotkeys.ignore";

	/** A non-repeatable key pressed again within this time counts as held. */
	private static final long REPEAT_WINDOW_MS = 1100;

	/** Modifier bits that may describe a binding (BUTTON* are never part of one). */
	private static final int KEYBOARD_MODS = InputEvent.SHIFT_DOWN_MASK
			| InputEvent.CTRL_DOWN_MASK
			| InputEvent.ALT_DOWN_MASK
			| InputEvent.META_DOWN_MASK
			| InputEvent.ALT_GRAPH_DOWN_MASK;

	private final HotkeyService service;
	/** Key codes with a handled press still open, with the time of that press. */
	private final Map<Integer, Long> held = new HashMap<>();
	/** Set while a handled press is open, so its typed events are swallowed. */
	private boolean swallowTyped;

	/** What the dispatcher last decided for a key press, for diagnostics. */
	volatile String lastDecision = "";

	AppScopedHotkeys(HotkeyService service) {
		this.service = service;
	}

	void install() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	void uninstall() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		try {
			return switch (e.getID()) {
				// Typed events are swallowed only while a fired or mode-rejected key is still
				// down, so its character does not reach a text field.
				case KeyEvent.KEY_TYPED -> swallowTyped;
				case KeyEvent.KEY_PRESSED -> pressed(e);
				case KeyEvent.KEY_RELEASED -> released(e);
				default -> false;
			};
		} catch (Throwable t) {
			System.err.println("[Hotkeys] dispatch failed: " + t);
			return false;
		}
	}

	/** The release only closes what the matching press opened. */
	private boolean released(KeyEvent e) {
		// Only a release whose press was handled here is consumed; every other release passes on
		// untouched.
		if (held.remove(e.getKeyCode()) != null) {
			swallowTyped = false;
			return true;
		}
		return false;
	}

	/** How a key press is disposed of. */
	enum Kind { IGNORED, DIALOG, ALTGR, UNBOUND, UNRESOLVED, COMPONENT, TYPING, MODE, FIRE }

	record Decision(Kind kind, HotkeyAction action, KeyStroke key, String detail) {
		/** A fire and a mode rejection both take the key off the keyboard. */
		boolean consumes() {
			return kind == Kind.MODE || kind == Kind.FIRE;
		}

		@Override
		public String toString() {
			return switch (kind) {
				case COMPONENT -> "component:" + detail;
				case FIRE -> "fired:" + action.id();
				default -> kind.name().toLowerCase();
			};
		}
	}

	/** Decides what happens to a key press, without acting on it. */
	Decision decide(java.awt.Component focus, int keyCode, int modifiersEx) {
		if (keyCode == KeyEvent.VK_UNDEFINED || isModifierKey(keyCode))
			return new Decision(Kind.IGNORED, null, null, null);

		// Mouse-button bits are masked off so a key pressed while a button is down still matches
		// its binding.
		int raw = modifiersEx & KEYBOARD_MODS;
		var ks = KeyStroke.getKeyStroke(keyCode, raw);

		// Dialogs are left alone.
		if (inDialogContext(focus))
			return new Decision(Kind.DIALOG, null, ks, null);

		// AltGr-held keys never fire.
		if ((raw & InputEvent.ALT_GRAPH_DOWN_MASK) != 0)
			return new Decision(Kind.ALTGR, null, ks, null);

		Binding binding = service.appBinding(ks);
		if (binding == null)
			return new Decision(Kind.UNBOUND, null, ks, null);

		var action = service.registry().byId(binding.actionId());
		if (action == null)
			return new Decision(Kind.UNRESOLVED, null, ks, binding.actionId());

		// A component that binds the key itself keeps it.
		String claimant = claimant(focus, ks);
		// The component check comes before the typing check, so a key the focus binds itself is
		// left to it even in a text field.
		if (claimant != null)
			return new Decision(Kind.COMPONENT, action, ks, claimant);

		if (isTypingContext(focus, ks))
			return new Decision(Kind.TYPING, action, ks, null);

		// A key bound to an action outside the current mode is still consumed, so it does nothing
		// elsewhere either.
		if (!action.availableIn(service.runMode()))
			return new Decision(Kind.MODE, action, ks, null);
		return new Decision(Kind.FIRE, action, ks, null);
	}

	private boolean pressed(KeyEvent e) {
		// A new press always starts from nothing.
		swallowTyped = false;
		// Already consumed by someone else.
		if (e.isConsumed()) {
			lastDecision = "already consumed";
			return false;
		}
		var d = decide(e.getComponent(), e.getKeyCode(), e.getModifiersEx());
		lastDecision = d.toString();

		var ks = d.key();
		switch (d.kind()) {
			case DIALOG, ALTGR, UNBOUND -> {
				return false;
			}
			case UNRESOLVED -> {
				service.once("unresolved:" + d.detail(), Level.FINE,
						HotkeyText.render(ks) + " is bound to " + d.detail()
								+ ", which nothing has registered (yet)");
				return false;
			}
			case COMPONENT -> {
				service.once("claimed:" + d.detail() + ":" + ks, Level.FINE,
						HotkeyText.render(ks) + " (" + d.action().id()
								+ ") was left to " + d.detail() + ", which binds that key itself");
				return false;
			}
			case TYPING -> {
				return false;
			}
			case MODE, FIRE -> {
				var action = d.action();
				int kc = e.getKeyCode();
				long now = System.currentTimeMillis();
				Long last = held.get(kc);
				// The time is refreshed on every press, so holding the key keeps extending the
				// 1100 ms window for as long as repeats keep coming.
				held.put(kc, now);
				swallowTyped = true;
				// A repeat inside the window is a held key, not another press.
				if (last != null && now - last < REPEAT_WINDOW_MS && !action.repeatable()) {
					lastDecision = "repeat-suppressed";
					return d.consumes();
				}
				// A key that is bound but not available in this mode says so.
				if (d.kind() != Kind.FIRE) {
					service.once("mode:" + action.id(), Level.FINE,
							action.id() + " is not available in " + service.runMode().label() + " mode");
					service.sayOnce("mode:" + action.id(),
							HotkeyText.render(ks) + ": "
									+ action.displayName() + " is " + modesLabel(action) + " only");
					return d.consumes();
				}
				try {
					// run() yields the runnable, which is then run on the event thread; a failure
					// is only logged and the key is still consumed.
					action.run().run();
				} catch (Throwable t) {
					System.err.println("[Hotkeys] " + action.id() + " failed: " + t);
				}
				return d.consumes();
			}
			default -> {
				return false;
			}
		}
	}

	/**
	 * True when the key lands in a dialog, or when any modal dialog is showing.
	 */
	static boolean inDialogContext(Component focus) {
		// With no focus component, the focused window decides.
		Window w = focus == null
				? KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow()
				: focus instanceof Window fw ? fw : SwingUtilities.getWindowAncestor(focus);
		if (w instanceof java.awt.Dialog) return true;
		// Any showing modal dialog blocks hotkeys, even when the key reached another window.
		for (var x : Window.getWindows())
			if (x instanceof java.awt.Dialog d && d.isModal() && d.isShowing())
				return true;
		return false;
	}

	/**
	 * The class of the component that binds this key in this context, walking up
	 * from the focused component. The focus itself counts with its focused map;
	 * every component on the way counts with its ancestor map. Null when nothing
	 * claims it.
	 */
	static String claimant(Component focus, KeyStroke ks) {
		boolean first = true;
		for (var c = focus; c != null; c = c.getParent()) {
			if (c instanceof JComponent jc) {
				if (first && claims(jc, JComponent.WHEN_FOCUSED, ks))
					return jc.getClass().getName();
				if (claims(jc, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, ks))
					return jc.getClass().getName();
			}
			// Only the focus itself is checked with its focused map; its parents are checked with
			// their ancestor map alone.
			first = false;
			// The walk stops at the window, so nothing outside it can claim the key.
			if (c instanceof Window) break;
		}
		return null;
	}

	private static boolean claims(JComponent jc, int condition, KeyStroke ks) {
		var m = jc.getInputMap(condition);
		var name = m == null ? null : m.get(ks);
		if (name == null) return false;
		var act = jc.getActionMap().get(name);
		// An action that would not accept this component claims nothing.
		return act != null && act.accept(jc);
	}

	/**
	 * True when this key is content for the editing context that holds it: a
	 * bare key or an AltGr-printable in an editable text component, or a bare
	 * key in an editable combo, a table or tree mid-edit, or a component tagged
	 * {@link #IGNORE_PROPERTY}.
	 */
	static boolean isTypingContext(Component focus, KeyStroke ks) {
		int mods = ks.getModifiers() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK
				| KeyEvent.ALT_DOWN_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK);
		// AltGr is "CTRL+ALT" under the hood; only a bare (or shifted) key or an
		// AltGr-shaped printable may be typing.
		boolean bare = (mods == 0);
		// AltGr keys may arrive as Ctrl+Alt, so Ctrl+Alt on a printable key counts as typing in a
		// text field, while Ctrl+Alt on a non-printable key does not.
		boolean altGrShaped = (mods == (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK))
				&& isPrintableKey(ks.getKeyCode());
		if (!bare && !altGrShaped) return false;
		if (focus instanceof JTextComponent t && t.isEditable()) return true;
		// Ctrl+Alt printables count as typing only in editable text components, not in the other
		// editing contexts below.
		if (altGrShaped) return false;
		for (var c = focus; c != null; c = c.getParent()) {
			if (c instanceof JComboBox<?> cb && cb.isEditable()) return true;
			if (c instanceof JTable t && t.isEditing()) return true;
			if (c instanceof JTree t && t.isEditing()) return true;
			if (c instanceof JComponent jc
					&& Boolean.TRUE.equals(jc.getClientProperty(IGNORE_PROPERTY)))
				return true;
			if (c instanceof Window) break;
		}
		return false;
	}

	/**
	 * True for the keys that produce a character: letters, digits, dead keys,
	 * Unicode-based key codes and the punctuation keys.
	 */
	static boolean isPrintableKey(int vk) {
		if (vk >= KeyEvent.VK_A && vk <= KeyEvent.VK_Z) return true;
		if (vk >= KeyEvent.VK_0 && vk <= KeyEvent.VK_9) return true;
		if (vk >= KeyEvent.VK_DEAD_GRAVE && vk <= KeyEvent.VK_DEAD_SEMIVOICED_SOUND) return true;
		// Key codes derived from a Unicode character.
		if (vk >= 0x01000000) return true;
		return switch (vk) {
			case KeyEvent.VK_COMMA, KeyEvent.VK_MINUS, KeyEvent.VK_PERIOD,
			     KeyEvent.VK_SLASH, KeyEvent.VK_SEMICOLON, KeyEvent.VK_EQUALS,
			     KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_BACK_SLASH, KeyEvent.VK_CLOSE_BRACKET,
			     KeyEvent.VK_LESS, KeyEvent.VK_GREATER,
			     KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_QUOTE,
			     KeyEvent.VK_AT, KeyEvent.VK_DOLLAR, KeyEvent.VK_EURO_SIGN,
			     KeyEvent.VK_NUMBER_SIGN, KeyEvent.VK_PLUS -> true;
			default -> false;
		};
	}

	/** Modifier and lock keys never fire on their own. */
	private static boolean isModifierKey(int vk) {
		return vk == KeyEvent.VK_SHIFT || vk == KeyEvent.VK_CONTROL
				|| vk == KeyEvent.VK_ALT || vk == KeyEvent.VK_META
				|| vk == KeyEvent.VK_ALT_GRAPH || vk == KeyEvent.VK_WINDOWS
				|| vk == KeyEvent.VK_CAPS_LOCK || vk == KeyEvent.VK_NUM_LOCK;
	}

	private static String modesLabel(HotkeyAction action) {
		var sb = new StringBuilder();
		for (var m : action.modes()) {
			if (sb.length() > 0) sb.append(" / ");
			sb.append(m.label());
		}
		// Two modes give their labels joined by " / " and then " mode"; an action with no modes
		// gives just " mode".
		return sb + " mode";
	}
}

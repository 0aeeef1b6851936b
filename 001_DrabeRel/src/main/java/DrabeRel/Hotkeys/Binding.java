package DrabeRel.Hotkeys;

import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.KeyStroke;

/**
 * "This key does that, in this scope."
 */
public record Binding(String actionId, String keySpec, String scopeSpec) {
	public enum Scope {
		/** Fires for keys that reach one of our own windows. */
		APP,
		/** Fires whatever has the focus. */
		GLOBAL
	}

	public Binding {
		Objects.requireNonNull(actionId, "actionId");
		Objects.requireNonNull(keySpec, "keySpec");
		Objects.requireNonNull(scopeSpec, "scopeSpec");
	}

	/** Build a binding, storing the key in its canonical text form. */
	public static Binding of(String actionId, KeyStroke key, Scope scope) {
		// The key is stored in KeyStroke's own text form, so equal keys give equal specs.
		return new Binding(actionId, canonical(key), scope.name());
	}

	/** Build a binding from a key spec, canonicalised when KeyStroke can parse it. */
	public static Binding of(String actionId, String keySpec, Scope scope) {
		var ks = KeyStroke.getKeyStroke(keySpec);
		// A spec KeyStroke cannot parse is kept as given; key() then returns null for it.
		return new Binding(actionId, ks != null ? canonical(ks) : keySpec, scope.name());
	}

	/** The key's canonical text form, {@link KeyStroke#toString()}. */
	static String canonical(KeyStroke ks) {
		return ks.toString();
	}

	public KeyStroke key() {
		KeyStroke ks;
		try {
			ks = KeyStroke.getKeyStroke(keySpec);
		} catch (RuntimeException e) {
			// Null marks an unusable binding instead of throwing to the caller.
			return null; // malformed key spec
		}
		// Only key-pressed strokes are usable as bindings.
		if (ks == null || ks.getKeyEventType() != KeyEvent.KEY_PRESSED) return null;
		return ks;
	}

	public Scope scope() {
		try {
			// An unknown scope name yields null rather than an exception, so a bad stored value
			// can be skipped.
			return Scope.valueOf(scopeSpec);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

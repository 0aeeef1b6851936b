package DrabeRel.Hotkeys;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Index of the keys focused components keep for themselves -- tables, trees, lists, text
 * fields, scroll panes, split panes, sliders and the rest -- scanned once from the input
 * maps those stock components register. It drives the editor's shadow warnings.
 *
 * <p>The scan instantiates stock components, so it runs lazily on first use rather than
 * at class load. A failed scan is remembered and reported once; warnings then stay silent
 * for the session.
 */
public final class ComponentShadows {
	/** The scan. Published once complete; null means untried or unusable. */
	private static volatile Map<KeyStroke, List<String>> table;
	/** Set when the scan could not run. */
	private static volatile String failure;

	private ComponentShadows() {}

	/**
	 * Runs the one-time scan, on the EDT even when the caller is not. Safe to call
	 * repeatedly; once the scan has succeeded or failed, it does nothing.
	 */
	public static void compute() {
		// This is a fast path with no lock. The state is rechecked under the lock because two EDT
		// callers could race past it.
		if(table == null && failure == null) {
			if(!SwingUtilities.isEventDispatchThread()) {
				// This blocks until the EDT finishes the scan, which then runs through the EDT
				// branch. If the calling thread is interrupted, or the scan throws there, the
				// failure is recorded.
				try { SwingUtilities.invokeAndWait(ComponentShadows::compute); }
				catch(Exception e) { fail(e); }
				return;
			}
			synchronized(ComponentShadows.class) {
				if(table != null || failure != null) return; // already done
				// LinkageError is caught as well, because constructing Swing components can fail
				// with errors such as a missing native library in a headless setup.
				try { table = build(); }
				catch(RuntimeException|LinkageError e) { fail(e); }
			}
		}
	}

	/** Why the warnings are silent, or null when they work (or have not run yet). */
	public static String unavailableReason() {
		String f = failure;
		return f == null ? null : "Shadow warnings are unavailable (" + f
				+ "), so a key that a table, list or text field keeps for itself "
				+ "won't be flagged when you set it.";
	}

	/** Records and reports why the scan failed. */
	private static void fail(Throwable t) {
		failure = describe(t);
		System.err.println("[Hotkeys] component-shadow table failed: " + failure
				+ " -- no shadow warnings this session");
	}

	/**
	 * The cause, not the wrapper: unwraps invocation and execution wrappers and bare
	 * message-less {@code RuntimeException}s, then reports the class name and the first
	 * line of the message.
	 */
	static String describe(Throwable t) {
		Throwable c = t;
		while((c instanceof java.lang.reflect.InvocationTargetException
				|| c instanceof java.util.concurrent.ExecutionException
				// A bare RuntimeException without a message says nothing of its own; a
				// named subclass can carry a real message, so it is stopped.
				|| (c.getClass() == RuntimeException.class && c.getMessage() == null))
				&& c.getCause() != null && c.getCause() != c) {
			c = c.getCause();
		}
		String msg = c.getMessage() == null ? "" : c.getMessage().strip();
		int nl = msg.indexOf('\n');
		if(nl >= 0) msg = msg.substring(0, nl).strip();
		// Trailing separators are dropped.
		msg = msg.replaceAll("[,;:]+$", "");
		return c.getClass().getSimpleName() + (msg.isEmpty() ? "" : ": " + msg);
	}

	/** Simulates a failed scan -- no stock component is instantiated under test control. */
	static void simulateFailureForTest(Throwable t) {
		synchronized(ComponentShadows.class) { table = null; failure = describe(t); }
	}

	/** Clears all state and runs the scan again. */
	static void resetForTest() {
		synchronized(ComponentShadows.class) { table = null; failure = null; }
		compute();
	}

	/** The stock key/action pairs, normalized to modifier KeyStrokes. */
	private static Map<KeyStroke, List<String>> build() {
		Map<KeyStroke, List<String>> t = new LinkedHashMap<>();
		collect(t, new JTable(), "tables");
		collect(t, new JTree(), "trees");
		collect(t, new JList<>(), "lists");
		collect(t, new JTextField(), "text fields");
		collect(t, new JScrollPane(), "scroll panes");
		collect(t, new JSplitPane(), "split panes");
		collect(t, new JSlider(), "sliders");
		collect(t, new JComboBox<>(), "drop-downs");
		collect(t, new JTabbedPane(), "tabs");
		collect(t, new JToggleButton(), "toggle buttons");
		collect(t, new JCheckBox(), "checkboxes");
		collect(t, new JRadioButton(), "radio buttons");
		return t;
	}

	/** The components whose own input maps bind {@code ks}; empty when none. */
	public static List<String> shadowsOf(KeyStroke ks) {
		compute();
		Map<KeyStroke, List<String>> t = table;
		if(ks == null || t == null) return Collections.emptyList();
		// The key is rebuilt as a pressed stroke, so a released or typed stroke still matches the
		// table, which holds only pressed keys.
		List<String> l = t.get(KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers()));
		return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
	}

	/**
	 * The scope-aware warning for {@code ks}: a GLOBAL binding warns only when it carries
	 * the Windows key; any other scope is judged by the component shadows
	 * ({@link #warning(KeyStroke)}). Null when there is nothing to warn about.
	 */
	public static String warning(KeyStroke ks, Binding.Scope scope) {
		if(ks == null) return null;
		if(scope == Binding.Scope.GLOBAL) {
			// META_DOWN_MASK is the modifier this code treats as the Windows key. A global binding
			// without it gets no warning at all, not even a component-shadow one.
			if((ks.getModifiers() & InputEvent.META_DOWN_MASK) == 0) return null;
			return HotkeyText.render(ks) + " uses the Windows key. Windows keeps many "
					+ "Windows-key combinations for itself and may take this one back, so "
					+ "it can stop working without warning";
		}
		return warning(ks);
	}

	/** The component-shadow warning for {@code ks}, or null when no component binds it. */
	public static String warning(KeyStroke ks) {
		List<String> where = shadowsOf(ks);
		if(where.isEmpty()) return null;
		return HotkeyText.render(ks) + " is already a key in " + String.join(", ", where)
				+ ", and won't fire while one of those has focus";
	}

	private static void collect(Map<KeyStroke, List<String>> t, JComponent c, String what) {
		for(int cond : new int[] {
				JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}) {
			InputMap m = c.getInputMap(cond);
			KeyStroke[] keys = m != null ? m.allKeys() : null;
			if(keys == null) continue;
			for(KeyStroke k : keys) {
				// Only key-pressed strokes count; release and typed strokes are skipped.
				if(k.isOnKeyRelease() || k.getKeyEventType() != KeyEvent.KEY_PRESSED) continue;
				KeyStroke norm = KeyStroke.getKeyStroke(k.getKeyCode(), k.getModifiers());
				// The entry names the component kind and its action, for example "tables
				// (selectNextRow)". Duplicates are skipped so a key bound under both conditions is
				// listed once.
				String entry = what + " (" + m.get(k) + ")";
				List<String> l = t.computeIfAbsent(norm, x -> new ArrayList<>());
				if(!l.contains(entry)) l.add(entry);
			}
		}
	}
}

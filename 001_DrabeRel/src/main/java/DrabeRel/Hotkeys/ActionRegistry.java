/*
 * Holds the process-wide set of hotkey actions in registration order and notifies listeners after
 * each register or actual removal. All map access is synchronized on the instance, and listeners
 * run on the caller's thread while that lock is held.
 */
package DrabeRel.Hotkeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running set of actions, keyed by id. Listeners are told whenever an
 * action is registered or removed.
 */
public final class ActionRegistry {
	private static final ActionRegistry INSTANCE = new ActionRegistry();

	public static ActionRegistry get() {
		return INSTANCE;
	}

	private final Map<String, HotkeyAction> byId = new LinkedHashMap<>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	ActionRegistry() {
	}

	public synchronized void register(HotkeyAction action) {
		// Registering an existing id replaces the action but keeps its original position in the
		// order.
		byId.put(action.id(), action);
		fire();
	}

	public synchronized void unregister(String id) {
		if (byId.remove(id) != null) fire();
	}

	public synchronized HotkeyAction byId(String id) {
		return byId.get(id);
	}

	public synchronized List<HotkeyAction> all() {
		// Returns a copy, so callers can iterate without holding the lock.
		return new ArrayList<>(byId.values());
	}

	public void addListener(Runnable listener) {
		if (listener != null) listeners.add(listener);
	}

	private void fire() {
		for (var listener : listeners)
			try {
				listener.run();
			} catch (Throwable t) {
				System.err.println("[Hotkeys] registry listener failed: " + t);
			}
	}
}

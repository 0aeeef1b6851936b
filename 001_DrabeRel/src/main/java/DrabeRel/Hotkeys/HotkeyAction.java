package DrabeRel.Hotkeys;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import DrabeRel.RunMode;

/**
 * One thing a key can do: a stable dotted id, where it is listed, the run
 * modes it works in, whether holding the key repeats it, and what it runs.
 */
public record HotkeyAction(String id, String category, String displayName,
		Set<RunMode> modes, boolean repeatable, Runnable run) {

	/** Iterated Karaoke then DJ. */
	public static final Set<RunMode> KARAOKE = Collections.unmodifiableSet(EnumSet.of(RunMode.KARAOKE));
	public static final Set<RunMode> DJ = Collections.unmodifiableSet(EnumSet.of(RunMode.DJ));
	public static final Set<RunMode> BOTH = Collections.unmodifiableSet(EnumSet.of(RunMode.KARAOKE, RunMode.DJ));

	/** Dotted lower-camel: letters and digits, each segment starting lower-case or with a digit. */
	public static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][A-Za-z0-9]*(\\.[a-z0-9][A-Za-z0-9]*)*");

	public HotkeyAction {
		// A null or malformed id fails construction, so every instance carries a valid id.
		if (id == null || !ID_PATTERN.matcher(id).matches()) {
			throw new IllegalArgumentException("hotkey action id is not dotted lower-camel: " + id);
		}
	}

	public boolean availableIn(RunMode mode) {
		// True only for modes listed in the record's own set.
		return modes.contains(mode);
	}
}

package DrabeRel.Hotkeys;

import DrabeRel.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Persists the hotkey overrides to {@code data/config/hotkeys.properties}.
 * Corrupt or unreadable files fall back to the defaults, and keys this build does not
 * understand are kept verbatim and written back.
 *
 * <p>The file stores <em>differences from the shipped defaults</em>, not a copy of them:
 * an unchanged install writes almost nothing. A binding is stored either as an addition
 * ({@code binding.*}) or as a removed shipped row ({@code removed.*}). A version-1 file
 * comes from an unreleased build and is ignored.
 */
public final class BindingStore {
	static final String RELATIVE_PATH = "data/config/hotkeys.properties";

	/** Test hook: redirects the store to a scratch file. */
	private static volatile File overrideForTest;

	private BindingStore() {}

	public static void setStoreOverrideForTest(File f) {
		overrideForTest = f;
	}

	/** The store file, created lazily on first save. */
	public static File file() {
		File o = overrideForTest;
		return o != null ? o : Main.appFile(RELATIVE_PATH);
	}

	/**
	 * What {@link #load} found: the keymap, whether the file existed, whether reading it
	 * failed, and a description of the problem (null when there was none).
	 */
	public record LoadResult(Keymap keymap, boolean existed, boolean readFailed, String problem) {}

	/** Loads the overrides and reconciles them with the shipped defaults. */
	public static LoadResult load() {
		return load(Keymap.defaults());
	}

	/**
	 * Loads {@code data/config/hotkeys.properties} and reconciles it with the given shipped
	 * defaults. A missing file yields exactly those defaults; a corrupt one yields them too,
	 * with {@code readFailed} set. Reconciliation never crashes, whatever the file contains.
	 */
	public static LoadResult load(Keymap defaults) {
		File f = file();
		if(!f.isFile()) {
			// A path that exists but is not a regular file, such as a directory, counts as
			// existing and failed, so the caller can report it.
			if(f.exists())return new LoadResult(defaults.copy(), true, true, f + " is not a file");
			return new LoadResult(defaults.copy(), false, false, null);
		}
		try(Reader r = new java.io.InputStreamReader(
				new java.io.FileInputStream(f), StandardCharsets.UTF_8)) {
			Properties p = new Properties();
			p.load(r);
			if(isPrereleaseSnapshot(p)) {
				// A version-1 file was written by an unreleased build: its rows are ignored
				// and the shipped defaults apply. It is backed up on the next save.
				return new LoadResult(defaults.copy(), true, false,
						"version-1 keymap from an unreleased build, ignored (the shipped defaults apply)");
			}
			// A version-2 or unversioned file is reconciled against the defaults; any exception
			// from parsing lands in the catch below.
			return new LoadResult(apply(p, defaults), true, false, null);
		}
		catch(IOException|RuntimeException e) {
			// Catching RuntimeException as well covers malformed escapes, which Properties.load
			// reports as IllegalArgumentException; every failure falls back to a fresh copy of the
			// defaults.
			return new LoadResult(defaults.copy(), true, true, e.toString());
		}
	}

	/** A {@code version=1} file is the unreleased shape; release files stamp {@code version=2}. */
	private static boolean isPrereleaseSnapshot(Properties p) {
		String v = p.getProperty("version");
		// Only an explicit "1" marks the snapshot; a missing or unparsable version is treated as a
		// release file.
		return v != null && v.trim().equals("1");
	}

	/**
	 * Reconciles parsed properties with the shipped defaults. Exposed package-private so
	 * the rules are unit-testable without a file.
	 */
	static Keymap apply(Properties p, Keymap defaults) {
		Keymap k = new Keymap();
		// Toggles are seeded from the shipped defaults, so an absent property means the
		// shipped default.
		k.enabled = defaults.enabled;
		k.globalEnabled = defaults.globalEnabled;
		k.mediaKeys = defaults.mediaKeys;

		// Gather rows first, ordered by their index.
		Map<Integer, String[]> added = new TreeMap<>();
		Map<Integer, String[]> removed = new TreeMap<>();
		for(String name : p.stringPropertyNames()) {
			String v = p.getProperty(name);
			switch(name) {
				// An unparsable version falls back to 2, so a garbled stamp never makes the file
				// count as pre-release here.
				case "version": k.version = parseInt(v, 2); continue;
				case "enabled": k.enabled = Boolean.parseBoolean(v.trim()); continue;
				case "globalEnabled": k.globalEnabled = Boolean.parseBoolean(v.trim()); continue;
				case "mediaKeys": k.mediaKeys = Boolean.parseBoolean(v.trim()); continue;
				default:
					// Anything that is not a binding.N.* or removed.N.* field is kept verbatim.
					String[] parts = name.split("\\.");
					// A row field needs exactly three dot-separated parts with a short numeric
					// index, as in binding.3.key. Anything else, such as binding.x.key or
					// binding.3.key.extra, is kept in extras.
					boolean row = parts.length == 3 && isIndex(parts[1])
							&& (parts[2].equals("action") || parts[2].equals("key") || parts[2].equals("scope"));
					if(!row || !(parts[0].equals("binding") || parts[0].equals("removed"))) {
						k.extras.put(name, v);
						continue;
					}
					Map<Integer, String[]> into = parts[0].equals("binding") ? added : removed;
					// Fields of one index are collected into a single action/key/scope triple,
					// whatever order the properties come in.
					String[] r = into.computeIfAbsent(Integer.parseInt(parts[1]), x -> new String[3]);
					r[parts[2].equals("action") ? 0 : parts[2].equals("key") ? 1 : 2] = v;
			}
		}
		List<Binding> additions = rows(added, "binding", k);
		List<Binding> removals = rows(removed, "removed", k);

		// Defaults, minus rows the file removed or replaced.
		for(Binding d : defaults.bindings) {
			// A default is dropped when the file removes it explicitly or when an addition
			// replaces it.
			if(Keymap.containsSame(removals, d) || Keymap.replacedBy(additions, d)) continue;
			k.bindings.add(d);
		}
		// Additions not already present. staleRemovals preserves a removal aimed at a
		// default this build no longer ships.
		for(Binding a : additions) if(!Keymap.containsSame(k.bindings, a)) k.bindings.add(a);
		for(Binding r : removals) {
			if(!Keymap.containsSame(defaults.bindings, r)) k.staleRemovals.add(r);
			else if(!Keymap.containsSame(k.removedDefaults, r)) k.removedDefaults.add(r);
		}
		return k;
	}

	/** Returns the complete rows and preserves incomplete ones in {@code k.extras}. */
	private static List<Binding> rows(Map<Integer, String[]> rows, String prefix, Keymap k) {
		List<Binding> out = new ArrayList<>();
		for(Map.Entry<Integer, String[]> e : rows.entrySet()) {
			String[] r = e.getValue();
			// Action and key are both required. A row missing either is written back field by
			// field under its original index, so a hand edit is not lost.
			if(r[0] == null || r[1] == null) {
				String base = prefix + "." + e.getKey() + ".";
				if(r[0] != null) k.extras.put(base + "action", r[0]);
				if(r[1] != null) k.extras.put(base + "key", r[1]);
				if(r[2] != null) k.extras.put(base + "scope", r[2]);
				continue;
			}
			// A row without a scope defaults to APP.
			out.add(new Binding(r[0].trim(), r[1].trim(),
					r[2] != null ? r[2].trim() : Binding.Scope.APP.name()));
		}
		return out;
	}

	/**
	 * Serializes only what differs from {@code defaults}. Exposed package-private so the
	 * file format is unit-testable without touching disk.
	 */
	static String serialize(Keymap k, Keymap defaults) {
		List<Binding> additions = new ArrayList<>();
		// Only bindings the defaults do not already hold are written as additions, which keeps an
		// unchanged install at zero rows.
		for(Binding b : k.bindings) if(!Keymap.containsSame(defaults.bindings, b)) additions.add(b);
		List<Binding> removals = new ArrayList<>();
		for(Binding d : defaults.bindings) {
			if(Keymap.containsSame(k.bindings, d)) continue;
			// An explicitly removed default is always written; otherwise a default that an
			// addition replaces is not.
			if(Keymap.containsSame(k.removedDefaults, d)) removals.add(d);
			else if(!Keymap.replacedBy(additions, d)) removals.add(d);
		}
		// Preserved removals for defaults this build no longer ships travel last and verbatim.
		removals.addAll(k.staleRemovals);

		// Extras alone are enough to force a write, so unknown keys read from the file survive a
		// save.
		boolean changes = !additions.isEmpty() || !removals.isEmpty() || !k.extras.isEmpty()
				|| k.enabled != defaults.enabled
				|| k.globalEnabled != defaults.globalEnabled
				|| k.mediaKeys != defaults.mediaKeys;
		if(!changes) return "";

		StringBuilder sb = new StringBuilder();
		sb.append("# QUP hotkeys: only what you changed. The default keys are built in.").append('\n');
		sb.append("#   binding.N.* = a binding you added (unknown action ids are kept, and bind when their plugin loads)").append('\n');
		sb.append("#   removed.N.* = a default binding you deleted").append('\n');
		sb.append("#   key   e.g. X, shift X, ctrl alt K, alt ENTER, F5    scope  APP or GLOBAL").append('\n');
		// Every non-empty file is stamped version 2, so a saved file is never taken for the
		// pre-release snapshot.
		prop(sb, "version", String.valueOf(2));
		if(k.enabled != defaults.enabled) prop(sb, "enabled", String.valueOf(k.enabled));
		if(k.globalEnabled != defaults.globalEnabled) prop(sb, "globalEnabled", String.valueOf(k.globalEnabled));
		if(k.mediaKeys != defaults.mediaKeys) prop(sb, "mediaKeys", String.valueOf(k.mediaKeys));
		for(Map.Entry<String, String> e : k.extras.entrySet()) prop(sb, e.getKey(), e.getValue());
		// Indices are renumbered from 0 on each save. The indices read from the file are not kept.
		for(int i = 0; i < additions.size(); i++) row(sb, "binding", i, additions.get(i));
		for(int i = 0; i < removals.size(); i++) row(sb, "removed", i, removals.get(i));
		return sb.toString();
	}

	private static void row(StringBuilder sb, String prefix, int i, Binding b) {
		prop(sb, prefix + "." + i + ".action", b.actionId());
		prop(sb, prefix + "." + i + ".key", b.keySpec());
		prop(sb, prefix + "." + i + ".scope", b.scopeSpec());
	}

	public static boolean save(Keymap k) {
		return save(k, Keymap.defaults());
	}

	/**
	 * Writes the table. The write is atomic: a complete file either replaces the keymap
	 * or the old keymap survives, and nothing is ever destroyed before its successor is
	 * durable. Returns false (and leaves the original untouched) if it cannot be written.
	 */
	public static boolean save(Keymap k, Keymap defaults) {
		File f = file();
		String text = serialize(k, defaults);
		if(text.isEmpty()) {
			// Returning true without creating a file keeps a default install free of a config
			// file.
			if(!f.exists()) return true; // untouched default install: no file needed
			// The file already exists but the overrides no longer differ from the shipped
			// defaults: write an explicit neutral file over it.
			text = "# QUP hotkeys: only what you changed. Nothing is changed; the default keys apply.\n"
					+ "version=" + 2 + "\n";
		}
		File dir = f.getAbsoluteFile().getParentFile();
		if(dir != null) dir.mkdirs(); // harmless if it already exists; a failure surfaces below
		// This must run before the rename, because after the rename the version-1 content is gone
		// from this path.
		backUpPrereleaseSnapshot(f); // before anything at this path is overwritten
		File tmp = new File(dir, f.getName() + ".tmp");
		try(FileOutputStream fos = new FileOutputStream(tmp);
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
			w.write(text);
			w.flush();
			// Syncing before the move means a crash never leaves a renamed but empty or partial
			// file in place of the old one.
			fos.getFD().sync(); // durable BEFORE the rename commits it
		}
		catch(Exception ex) {
			System.err.println("[Hotkeys] write failed for " + f + " -- " + ex + " -- the original is untouched");
			// A partial temp file is removed. The original has not been touched yet at this point.
			tmp.delete();
			return false;
		}
		try {
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch(Exception ex) {
			// The swap was refused: the original stays, and the new keymap is left in tmp.
			System.err.println("[Hotkeys] could not replace " + f + " -- " + ex
					+ " -- the original is untouched; the new keymap is in " + tmp);
			// The temp file is kept on purpose here, since it holds the only copy of the new
			// keymap.
			return false;
		}
	}

	/**
	 * Before a write over a pre-release file, copies it to a {@code .v1-prerelease.bak}
	 * file next to it, since the original disappears from the path when the rename commits.
	 */
	private static void backUpPrereleaseSnapshot(File f) {
		// A missing file or a non-file path has nothing to back up.
		if(!f.isFile()) return;
		try {
			try(Reader r = new java.io.InputStreamReader(
					new java.io.FileInputStream(f), StandardCharsets.UTF_8)) {
				Properties p = new Properties();
				p.load(r);
				if(!isPrereleaseSnapshot(p)) return;
			}
		}
		catch(Exception e) {
			return; // anything unreadable as properties is not this snapshot shape
		}
		File bak = new File(f.getAbsoluteFile().getParentFile(), f.getName() + ".v1-prerelease.bak");
		try {
			// REPLACE_EXISTING means a second backup overwrites the first.
			Files.copy(f.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(Exception e) {
			System.err.println("[Hotkeys] could not back up " + f + " to " + bak + ": " + e);
		}
	}

	private static void prop(StringBuilder sb, String key, String value) {
		sb.append(escape(key, true)).append('=').append(escape(value, false)).append('\n');
	}

	/** Escapes the characters {@link Properties} treats as structure. */
	static String escape(String s, boolean isKey) {
		StringBuilder out = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				case '\f' -> out.append("\\f");
				// '=' and ':' end a key, so they are escaped only in keys. In a value, the first
				// separator has already been consumed.
				case '=', ':' -> { if(isKey) out.append('\\'); out.append(c); }
				// Properties strips leading whitespace from values, so only a leading space in a
				// value needs escaping. Keys escape every space.
				case ' ' -> { if(isKey || i == 0) out.append("\\ "); else out.append(' '); }
				// '#' or '!' at the start of a line would begin a comment. Keys always start the
				// line, and a value is escaped only at its first character.
				case '#', '!' -> { if(isKey || i == 0) out.append('\\'); out.append(c); }
				default -> out.append(c);
			}
		}
		return out.toString();
	}

	private static boolean isIndex(String s) {
		// The limit of six digits keeps Integer.parseInt in apply from overflowing; the largest
		// accepted index is 999999.
		if(s.isEmpty() || s.length() > 6) return false;
		for(int i = 0; i < s.length(); i++) if(!Character.isDigit(s.charAt(i))) return false;
		return true;
	}

	private static int parseInt(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); }
		catch(RuntimeException e) { return dflt; }
	}
}

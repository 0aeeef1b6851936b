package DrabeRel.Audio;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running set of mic strips, persisted to a properties file. There is
 * no fixed number of strips.
 */
public final class StripRack {
	private static final StripRack INSTANCE = new StripRack();

	public static StripRack get() {
		return INSTANCE;
	}

	private final List<MicStrip> strips = new CopyOnWriteArrayList<>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private int nextId = 1;
	private boolean loaded = false;
	private boolean loadFailed = false;

	private StripRack() {
		/* construction is cheap; I/O waits for init(). */ }

	/**
	 * Load the saved strips and start them, exactly once.
	 */
	public synchronized void init() {
		if (loaded)
			return;
		// loaded is set before load(), so if load fails part-way, a second init() does not load
		// and start the strips again.
		loaded = true;
		load();
		for (MicStrip s : strips)
			s.start();
		// Follow changes on the input bus.
		MicInputBus.get().addChangeListener(this::onInputsChanged);
		fireChange();
	}

	private void onInputsChanged() {
		for (MicStrip s : strips)
			s.onInputsChanged();
	}

	/**
	 * Reopen every strip's output, e.g. after the output route changed.
	 */
	public void reopenOutputs() {
		for (MicStrip s : strips)
			s.reopenOutput();
	}

	/* ---------------- the set ---------------- */

	public List<MicStrip> strips() {
		// A copy is returned, so callers can hold or walk it while strips are added or removed.
		return new ArrayList<>(strips);
	}

	public synchronized MicStrip addStrip(int inputSlotId) {
		// The id comes from nextId and is never reused. The label uses the current count instead,
		// so after a removal two strips can end up with the same label.
		MicStrip s = new MicStrip(nextId++, "Strip " + (strips.size() + 1));
		s.setInputSlot(inputSlotId);
		strips.add(s);
		s.start();
		save();
		fireChange();
		return s;
	}

	public synchronized void removeStrip(int id) {
		for (MicStrip s : strips)
			if (s.id == id) {
				s.stop();
				// Removal runs while iterating a CopyOnWriteArrayList, which the iterator's
				// snapshot allows. The break stops after the first match.
				strips.remove(s);
				break;
			}
		save();
		fireChange();
	}

	/** Persist slot/label/settings after a panel change. */
	public void persist() {
		save();
	}

	/**
	 * Tear down at exit: stop every strip. A failure on one strip is logged
	 * and does not keep the others running.
	 */
	public synchronized void shutdown() {
		for (MicStrip s : strips) {
			try {
				s.stop();
			} catch (Throwable t) {
				System.err.println("[StripRack] strip " + s.id + " stop: " + t);
			}
		}
		System.err.println("[StripRack] shutdown complete (" + strips.size() + " strip(s))");
	}

	/* ---------------- preset capture / restore ---------------- */

	/**
	 * Dump every strip's FX settings, by index, to a properties-format string.
	 */
	public String snapshotParams() {
		Properties p = new Properties();
		List<MicStrip> list = strips();
		p.setProperty("count", Integer.toString(list.size()));
		int i = 0;
		for (MicStrip s : list) {
			String k = "s." + i + ".";
			p.setProperty(k + "wet", Float.toString(s.getWet()));
			p.setProperty(k + "delayMs", Float.toString(s.getDelayMs()));
			p.setProperty(k + "delayFb", Float.toString(s.getDelayFb()));
			p.setProperty(k + "reverbMix", Float.toString(s.getReverbMix()));
			p.setProperty(k + "reverbSize", Float.toString(s.getReverbSize()));
			i++;
		}
		StringWriter sw = new StringWriter();
		try {
			p.store(sw, "QUP mic preset");
		} catch (Exception ignored) {
		}
		return sw.toString();
	}

	/**
	 * Restore FX settings onto the existing strips (by index) and persist the
	 * result. Only touches as many strips as both exist; extra saved settings are
	 * ignored. Empty/null text is a silent no-op.
	 */
	public void restoreParams(String text) {
		if (text == null || text.isEmpty())
			return;
		Properties p = new Properties();
		try {
			p.load(new StringReader(text));
		} catch (Exception e) {
			return;
		}
		List<MicStrip> list = strips();
		// Restores by position and only as far as both sides go, so a preset from a larger rack
		// never indexes past the current strips.
		int n = Math.min(parseInt(p.getProperty("count"), 0), list.size());
		for (int i = 0; i < n; i++) {
			String k = "s." + i + ".";
			MicStrip s = list.get(i);
			// A missing or malformed key keeps the strip's current value rather than resetting it.
			s.setWet(parseFloat(p.getProperty(k + "wet"), s.getWet()));
			s.setDelayMs(parseFloat(p.getProperty(k + "delayMs"), s.getDelayMs()));
			s.setDelayFb(parseFloat(p.getProperty(k + "delayFb"), s.getDelayFb()));
			s.setReverbMix(parseFloat(p.getProperty(k + "reverbMix"), s.getReverbMix()));
			s.setReverbSize(parseFloat(p.getProperty(k + "reverbSize"), s.getReverbSize()));
		}
		save();
		fireChange();
	}

	/* notified when the set or its settings change */
	public void addChangeListener(Runnable r) {
		listeners.add(r);
	}

	private void fireChange() {
		for (Runnable r : listeners) {
			try {
				r.run();
			} catch (Throwable ignored) {
			}
		}
	}

	/* ---------------- persistence ---------------- */

	private File prefsFile() {
		return Main.appFile("data/config/mic-strips.properties");
	}

	private void save() {
		// Keep an unreadable saved file intact rather than overwrite it with a partial rack.
		if (loadFailed) {
			System.err.println("[StripRack] save skipped: saved strips could not be read");
			return;
		}
		Properties p = new Properties();
		p.setProperty("nextId", Integer.toString(nextId));
		int i = 0;
		for (MicStrip s : strips) {
			String k = "strip." + i + ".";
			p.setProperty(k + "id", Integer.toString(s.getId()));
			p.setProperty(k + "label", s.getLabel() == null ? "" : s.getLabel());
			p.setProperty(k + "inputSlot", Integer.toString(s.getInputSlot()));
			p.setProperty(k + "wet", Float.toString(s.getWet()));
			p.setProperty(k + "delayMs", Float.toString(s.getDelayMs()));
			p.setProperty(k + "delayFb", Float.toString(s.getDelayFb()));
			p.setProperty(k + "reverbMix", Float.toString(s.getReverbMix()));
			p.setProperty(k + "reverbSize", Float.toString(s.getReverbSize()));
			i++;
		}
		// count is written after the loop, so it always matches the number of strip.N keys just
		// written.
		p.setProperty("count", Integer.toString(i));
		try {
			File f = prefsFile();
			File parent = f.getParentFile();
			if (parent != null)
				parent.mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				p.store(out, "QUP mic-DSP strips");
			}
		} catch (Exception e) {
			System.err.println("[StripRack] save failed: " + e.getMessage());
		}
	}

	private void load() {
		File f = prefsFile();
		if (!f.exists())
			return;
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Exception e) {
			loadFailed = true;
			System.err.println("[StripRack] load failed: " + e.getMessage());
			return;
		}
		// This default is only a starting point. The loop below raises nextId past every loaded
		// id, so new strips never collide with saved ones.
		nextId = parseInt(p.getProperty("nextId"), 1);
		int count = parseInt(p.getProperty("count"), 0);
		for (int i = 0; i < count; i++) {
			String k = "strip." + i + ".";
			// A missing id takes nextId, and the check below then raises nextId past it.
			int id = parseInt(p.getProperty(k + "id"), nextId);
			MicStrip s = new MicStrip(id, p.getProperty(k + "label", "Strip " + id));
			s.setWet(parseFloat(p.getProperty(k + "wet"), 0.40f));
			s.setDelayMs(parseFloat(p.getProperty(k + "delayMs"), 300f));
			s.setDelayFb(parseFloat(p.getProperty(k + "delayFb"), 0.35f));
			s.setReverbMix(parseFloat(p.getProperty(k + "reverbMix"), 0.30f));
			s.setReverbSize(parseFloat(p.getProperty(k + "reverbSize"), 0.60f));
			s.setInputSlot(parseInt(p.getProperty(k + "inputSlot"), -1));
			strips.add(s);
			if (id >= nextId)
				nextId = id + 1;
		}
	}

	private static int parseInt(String s, int def) {
		try {
			// A null s throws inside the try, so a missing key also falls back to def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static float parseFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}

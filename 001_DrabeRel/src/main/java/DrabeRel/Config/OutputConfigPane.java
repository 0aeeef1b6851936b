/*
 * A Swing settings panel for audio and video. It chooses the output host API and then either
 * separate mains and headphone devices or, for ASIO, one device with channel pairs. It also sets
 * the buffer size, video decoder, headphone mode and mic inputs, and publishes every choice
 * through public static fields. The constructor builds the widgets, loads Output.properties into
 * those statics, and starts detectPortAudio; its done() fills the driver combos and calls
 * onDriverChanged and onInputDriverChanged, which rebuild the visible card and sync the statics.
 * The updating flag is raised while combos are filled in code so their listeners do not re-enter.
 * Devices are persisted as deviceKey strings, and a combo row maps to currentDevices by a fixed
 * offset equal to its count of sentinel rows.
 */
package DrabeRel.Config;

import DrabeRel.Audio.AsioOutput;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.MicInputBus;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Audio.StripRack;
import DrabeRel.Dj.CueDevice;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.RunMode;
import DrabeRel.Utils.SkinnedOptionPane;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class OutputConfigPane extends JPanel {

	/**
	 * Host API type that marks ASIO; onDriverChanged, syncStaticFields and savePreferences all
	 * derive IS_ASIO by comparing HostApiInfo.type with it.
	 */
	private static final int PA_HOST_API_TYPE_ASIO = 3;

	// === Static audio configuration ===
	public static String AUDIO_DRIVER = "";
	/**
	 * Host API index of the selected output driver, or -1 when unknown; set in onDriverChanged and
	 * recomputed by findDriverIndex on save, but never written to the properties file.
	 */
	public static int AUDIO_DRIVER_IDX = -1;
	/**
	 * Picks which card is shown and which combos the getters read; true only when the selected
	 * host API has the ASIO type.
	 */
	public static boolean IS_ASIO = false;

	/**
	 * Name of the host API the mic inputs come from; persisted, and restored by detectPortAudio
	 * only if that name is still offered on this machine.
	 */
	public static String INPUT_DRIVER = "";

	/**
	 * Saved mains choice: either the literal "Default" row label or a deviceKey string, which
	 * restoreSelection matches against the rebuilt combo.
	 */
	public static String MAINS_DEVICE = "";
	/**
	 * PortAudio device index for mains, or -1 when "Default" or nothing usable is selected;
	 * recomputed from the combos, not persisted.
	 */
	public static int MAINS_DEVICE_IDX = -1;
	/**
	 * Saved headphone choice: "None", "Same as mains" or a deviceKey string; also passed to
	 * CueDevice.select in DJ mode.
	 */
	public static String PHONES_DEVICE = "";
	/**
	 * PortAudio device index for headphones; -1 for "None", and equal to the mains index for "Same
	 * as mains".
	 */
	public static int PHONES_DEVICE_IDX = -1;

	/**
	 * Saved ASIO device, normally a deviceKey; populateAsioDevices also accepts a combo label that
	 * starts with it, which covers bare-name saves.
	 */
	public static String ASIO_DEVICE = "";
	/**
	 * Bare PortAudio name of the selected ASIO device, filled only by syncStaticFields in ASIO
	 * mode and reset to empty when no device row is selected.
	 */
	public static String ASIO_DRIVER_NAME = "";
	public static int ASIO_DEVICE_IDX = -1;
	/**
	 * Zero-based row in the mains channel combo; with an odd channel count the last row is the
	 * mono channel, so this value can equal the number of full pairs.
	 */
	public static int ASIO_MAINS_PAIR = 0;
	/**
	 * Zero-based headphone pair, or -1 for none; the phones combo row is this value plus one
	 * because row 0 is "None".
	 */
	public static int ASIO_PHONES_PAIR = -1;
	/**
	 * Buffer length in frames; persisted, and shown through selectBufferSize, which falls back to
	 * the 1024-frame row when the value is not listed.
	 */
	public static int BUFFER_SIZE = 1024;
	public static String AUDIO_SYSTEM = "PortAudio";
	public static String AUDIO_OUTPUT = "";
	public static String AUDIO_DEVICE = "";
	/**
	 * Either "JavaFX" or "JavaCV" once the combo is touched; the combo shows row 0 whenever this
	 * contains "JavaFX", otherwise row 1.
	 */
	public static String VIDEO_SYSTEM = "JavaCV";
	public static String EQ_SYSTEM = "Built-in 10-Band";

	// === Driver-level info (loaded async) ===

	private final JComboBox<String> driverCombo = new JComboBox<>();
	/**
	 * Every row begins with its frame count followed by " frames", which getBufferFrames parses
	 * and selectBufferSize matches as a prefix.
	 */
	private final JComboBox<String> bufferCombo = new JComboBox<>();
	private final JLabel statusLabel = new JLabel();

	// === Mixed mode (WASAPI/DirectSound) -- separate devices ===
	private final JComboBox<String> mainsCombo = new JComboBox<>();
	/**
	 * Rows here are "None", "Same as mains", then one row per entry of currentDevices (offset 2);
	 * the mains combo above has "Default" then the devices (offset 1).
	 */
	private final JComboBox<String> phonesCombo = new JComboBox<>();

	/** How the headphones feed (DJ mode): cue the armed decks, or split A|B one per ear. */
	private final JComboBox<String> phonesModeCombo = new JComboBox<>();
	/**
	 * Always normalised to exactly "CUE" or "SPLIT"; row 1 of the mode combo means SPLIT and any
	 * other row means CUE.
	 */
	public static String PHONES_MODE = "CUE"; // "CUE" or "SPLIT"

	// === ASIO mode -- single device with channel pair selection ===
	private final JComboBox<String> asioDeviceCombo = new JComboBox<>();
	/**
	 * One row per stereo pair, plus a trailing mono row when the device has an odd channel count.
	 */
	private final JComboBox<String> mainsChannelCombo = new JComboBox<>();
	/**
	 * "None" followed by the stereo pairs only; no mono row is offered for headphones.
	 */
	private final JComboBox<String> phonesChannelCombo = new JComboBox<>();

	/**
	 * Two cards keyed by CARD_DEVICE and CARD_ASIO; showCard flips between them when the driver
	 * changes.
	 */
	private final JPanel modePanel = new JPanel(new CardLayout());
	private static final String CARD_DEVICE = "device";
	private static final String CARD_ASIO = "asio";

	// === Video ===
	private final JComboBox<String> videoSystemCombo = new JComboBox<>();

	// === Audio inputs (mic strip sources) ===
	private final JComboBox<String> inputDriverCombo = new JComboBox<>();
	/**
	 * Holds DeviceInfo objects rather than strings, so the Add button can pass the selected device
	 * itself to the mic bus.
	 */
	private final JComboBox<PortAudioOutput.DeviceInfo> inputDeviceCombo = new JComboBox<>();
	/**
	 * Created in buildAudioInputsSection; rebuildInputSlots returns at once while this is still
	 * null.
	 */
	private JPanel inputSlotsPanel;
	/**
	 * Polls input levels every 120 ms and writes them into the bars registered in meterBars.
	 */
	private Timer inputMeterTimer;
	/**
	 * Rebuilt together with the slot rows; the timer finds each bar's slot by id, so bars stay
	 * matched even if the slot order changes.
	 */
	private final java.util.List<Object[]> meterBars = new ArrayList<>(); // {Integer id, JProgressBar}

	/**
	 * Resolved once when the class loads, from the application file location given by
	 * Main.appFile.
	 */
	private static final String PROPS_PATH = Main
			.appFile("data" + File.separator + "config" + File.separator + "gui" + File.separator + "Output.properties")
			.getPath();

	/**
	 * Raised around code that fills or selects combos, so listeners that check it skip the cascade
	 * of action events this causes.
	 */
	private boolean updating = false;
	/**
	 * Created lazily on the background thread of detectPortAudio and reused by later refreshes;
	 * closeDown drops the reference.
	 */
	private PortAudioOutput portAudio;
	/**
	 * Host APIs from the last successful detection; stays null until then, and the driver handlers
	 * fall back to plain lists while it is null.
	 */
	private List<PortAudioOutput.HostApiInfo> hostApis;
	/**
	 * Devices of the selected output host API after filtering; combo row r maps to entry r minus
	 * that combo's sentinel offset.
	 */
	private List<PortAudioOutput.DeviceInfo> currentDevices;
	/**
	 * Type of the selected output host API, or -1 before any driver is resolved; IS_ASIO is
	 * recomputed from it when syncing or saving.
	 */
	private int currentApiType = -1;

	/**
	 * Builds the widgets top to bottom, then loads preferences before starting detection, because
	 * detection's done() and the populate methods read the saved driver, device keys and buffer
	 * size from the statics.
	 */
	public OutputConfigPane() {
		setBackground(ConfigTheme.BG);
		setLayout(new MigLayout("insets 12, gap 6 8", "[][grow]", ""));

		JLabel title = makeLabel("Input / Output Configuration", Font.BOLD, 14);
		title.setForeground(ConfigTheme.FG_HEADER);
		add(title, "spanx 2, gapbottom 6, wrap");

		statusLabel.setFont(new Font("SansSerif", Font.ITALIC, 11));
		add(statusLabel, "spanx 2, gapbottom 10, wrap");

		// === Audio Output Section ===
		add(makeSectionLabel("Audio Output"), "spanx 2, gaptop 6, wrap");

		add(makeLabel("Audio Driver:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(driverCombo);
		driverCombo.setToolTipText("Host API -- ASIO mode shows channel pairs, others show devices");
		// Ignores selections made in code; detectPortAudio calls onDriverChanged itself once the
		// combo is filled.
		driverCombo.addActionListener(e -> {
			if (updating)
				return;
			onDriverChanged();
		});
		add(driverCombo, "wrap");

		// CardLayout: shows device or ASIO panel
		modePanel.setOpaque(false);

		// -- Card 1: WASAPI/DirectSound -- separate devices --
		JPanel deviceCard = new JPanel(new MigLayout("insets 0, gap 6 8", "[][grow]", ""));
		deviceCard.setOpaque(false);

		deviceCard.add(makeLabel("Mains Device:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(mainsCombo);
		mainsCombo.setToolTipText("Post-crossfader stereo mix -- audience output");
		deviceCard.add(mainsCombo, "wrap");

		JLabel mainsNote = makeLabel("Post-crossfader stereo mix (audience)", Font.ITALIC, 11);
		mainsNote.setForeground(ConfigTheme.FG_DIM);
		deviceCard.add(mainsNote, "skip 1, gapleft 4, gapbottom 4, wrap");

		deviceCard.add(makeLabel("Headphones:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(phonesCombo);
		// The tooltip depends on the run mode at construction time and is not updated afterwards.
		phonesCombo.setToolTipText(RunMode.isDj()
				? "Pre-fader monitor: the decks with CUE armed, independent of the crossfader"
				: "Headphone cue output (not used by karaoke mode yet)");
		deviceCard.add(phonesCombo, "wrap");

		// Headphone mode: which decks feed the headphones.
		deviceCard.add(makeLabel("Headphone mode:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(phonesModeCombo);
		phonesModeCombo.addItem("Cue — only decks with CUE armed, blended by the cue knob");
		phonesModeCombo.addItem("Split A|B — Deck A in the left ear, Deck B in the right, always on");
		phonesModeCombo.setToolTipText("Cue: pre-listen the deck you are lining up. "
				+ "Split: monitor both decks at once, one per ear — CUE buttons and the knob do nothing.");
		// This listener has no updating guard, so a selection made in code, as in loadPreferences,
		// also pushes the mode into the headphone cue bus.
		phonesModeCombo.addActionListener(e -> applyPhonesMode());
		deviceCard.add(phonesModeCombo, "wrap");

		JLabel phonesNote = makeLabel("Pre-fader cue (L=karaoke, R=filler)", Font.ITALIC, 11);
		phonesNote.setForeground(ConfigTheme.FG_DIM);
		deviceCard.add(phonesNote, "skip 1, gapleft 4, gapbottom 4, wrap");

		modePanel.add(deviceCard, CARD_DEVICE);

		// -- Card 2: ASIO -- single device, channel pair selection --
		JPanel asioCard = new JPanel(new MigLayout("insets 0, gap 6 8", "[][grow]", ""));
		asioCard.setOpaque(false);

		asioCard.add(makeLabel("ASIO Device:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(asioDeviceCombo);
		asioDeviceCombo.setToolTipText("ASIO interface -- all channels on one device");
		asioDeviceCombo.addActionListener(e -> {
			if (updating)
				return;
			// Rebuilds both channel combos for the newly chosen ASIO device.
			onAsioDeviceChanged();
		});
		asioCard.add(asioDeviceCombo, "wrap");

		asioCard.add(makeLabel("Mains Channels:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(mainsChannelCombo);
		mainsChannelCombo.setToolTipText("Output channel pair for audience (post-crossfader)");
		asioCard.add(mainsChannelCombo, "wrap");

		JLabel asioMainsNote = makeLabel("Post-crossfader stereo pair (audience)", Font.ITALIC, 11);
		asioMainsNote.setForeground(ConfigTheme.FG_DIM);
		asioCard.add(asioMainsNote, "skip 1, gapleft 4, gapbottom 4, wrap");

		asioCard.add(makeLabel("Headphone Channels:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(phonesChannelCombo);
		phonesChannelCombo.setToolTipText("Pre-fader cue pair -- L=karaoke, R=filler");
		asioCard.add(phonesChannelCombo, "wrap");

		JLabel asioPhonesNote = makeLabel("Pre-fader cue pair (L=karaoke, R=filler)", Font.ITALIC, 11);
		asioPhonesNote.setForeground(ConfigTheme.FG_DIM);
		asioCard.add(asioPhonesNote, "skip 1, gapleft 4, gapbottom 4, wrap");

		modePanel.add(asioCard, CARD_ASIO);

		add(modePanel, "spanx 2, growx, wrap");

		// === Performance Section ===
		add(makeSectionLabel("Performance"), "spanx 2, gaptop 14, wrap");

		add(makeLabel("Buffer Size:", Font.PLAIN, 12), "gapleft 12");
		// Row order matters: selectBufferSize falls back to row 4, the 1024-frame entry.
		bufferCombo.addItem("64 frames (~1.5ms)");
		bufferCombo.addItem("128 frames (~3ms)");
		bufferCombo.addItem("256 frames (~6ms)");
		bufferCombo.addItem("512 frames (~12ms)");
		bufferCombo.addItem("1024 frames (~23ms)");
		bufferCombo.addItem("2048 frames (~46ms)");
		bufferCombo.addItem("4096 frames (~93ms)");
		styleCombo(bufferCombo);
		bufferCombo.setToolTipText("Lower = less latency, more CPU. ASIO: 64-256. WASAPI: 128-1024.");
		add(bufferCombo, "wrap");

// === Video Karaoke Section ===
		add(makeSectionLabel("Video Karaoke"), "spanx 2, gaptop 14, wrap");

		add(makeLabel("Video System:", Font.PLAIN, 12), "gapleft 12");
		videoSystemCombo.addItem("JavaFX (built-in, GStreamer)");
		videoSystemCombo.addItem("JavaCV (FFmpeg decode, GPU-accelerated)");
		styleCombo(videoSystemCombo);
		videoSystemCombo.setToolTipText("JavaCV (default): FFmpeg decode with NVIDIA GPU acceleration. "
				+ "JavaFX: built-in GStreamer, MP4/H.264 only.");
		videoSystemCombo.addActionListener(e -> {
			if (updating)
				return;
			int idx = videoSystemCombo.getSelectedIndex();
			// The mapping follows the order of the two rows added above, so new rows must keep
			// JavaFX at index 0.
			VIDEO_SYSTEM = (idx == 0) ? "JavaFX" : "JavaCV";
		});
		add(videoSystemCombo, "wrap");

		JLabel videoNote = makeLabel("JavaFX: MP4/H.264 only. JavaCV: FFmpeg + GPU decode (default).", Font.ITALIC, 11);
		videoNote.setForeground(ConfigTheme.FG_DIM);
		add(videoNote, "skip 1, gapleft 4, gapbottom 4, wrap");

		// === Audio Inputs Section ===
		buildAudioInputsSection();

		// === Buttons ===
		JPanel btnPanel = new JPanel(new MigLayout("insets 0, gap 6", "push[][]", ""));
		btnPanel.setOpaque(false);

		JButton refreshBtn = new JButton("Refresh");
		// Runs detection again; the existing PortAudio instance is kept because one is only
		// created while the field is null.
		refreshBtn.addActionListener(e -> detectPortAudio());
		btnPanel.add(refreshBtn);

		JButton applyBtn = new JButton("Apply");
		applyBtn.addActionListener(e -> {
			// Saving comes first so the statics hold the new choices before the mic bus and the
			// output strips reopen; any failure there is swallowed, and the status still reports
			// success.
			savePreferences();
			// The devices just changed — refresh the mic inputs and reopen the outputs.
			try {
				MicInputBus.get().refreshDevices();
				StripRack.get().reopenOutputs();
			} catch (Throwable ignored) {
			}
			statusLabel.setText("Settings applied.");
			statusLabel.setForeground(new Color(34, 136, 34));
		});
		btnPanel.add(applyBtn);

		add(btnPanel, "spanx 2, gaptop 10, growx, wrap");

		// Push everything up
		add(new JLabel(), "spanx 2, pushy, growy");

		// Load saved preferences and populate
		loadPreferences();
		// Set combo selections from loaded values
		updating = true;
		// loadPreferences already makes this selection; it is repeated under the guard so the
		// combo matches VIDEO_SYSTEM even when no file was loaded.
		videoSystemCombo.setSelectedIndex(VIDEO_SYSTEM.contains("JavaFX") ? 0 : 1);
		updating = false;
		// Asynchronous: the driver combos stay empty until the worker's done() runs on the event
		// thread.
		detectPortAudio();
	}

	/**
	 * The Audio Inputs section: lets the user add any number of mic inputs,
	 * each picking a host API (shared by all) and a specific device.
	 */
	private void buildAudioInputsSection() {
		// The device list starts as the mic bus's full list and is later narrowed by
		// onInputDriverChanged once detection has finished.
		add(makeSectionLabel("Audio Inputs (Mic Strips)"), "spanx 2, gaptop 14, wrap");

		JLabel note = makeLabel(
				"Mic inputs for effect strips. Pick the input driver (host API) then a device — like the output "
						+ "above. Each pick is a stable \"Input\" slot; a missing device shows as Unavailable and is never "
						+ "remapped to another mic.",
				Font.ITALIC, 11);
		note.setForeground(ConfigTheme.FG_DIM);
		add(note, "spanx 2, gapleft 12, gapbottom 4, wrap");

		// Host API (Mic Driver) — mirrors the output Audio Driver, chosen once for all inputs.
		add(makeLabel("Mic Driver:", Font.PLAIN, 12), "gapleft 12");
		styleCombo(inputDriverCombo);
		inputDriverCombo.setToolTipText("Input host API — WASAPI/DirectSound/ASIO (Win), Core Audio (Mac), ALSA/JACK (Linux)");
		inputDriverCombo.addActionListener(e -> {
			if (updating) return;
			onInputDriverChanged();
		});
		add(inputDriverCombo, "wrap");

		// Add row: choose a device (filtered to the selected driver) and add it as an input.
		add(makeLabel("Add Input:", Font.PLAIN, 12), "gapleft 12");
		JPanel addRow = new JPanel(new MigLayout("insets 0, gap 6", "[][]", ""));
		addRow.setOpaque(false);
		styleCombo(inputDeviceCombo);
		JButton addBtn = new JButton("Add");
		// The label number is the current slot count plus one, so with three slots, removing one
		// and adding again produces a second "Input 3".
		addBtn.addActionListener(e -> {
			Object sel = inputDeviceCombo.getSelectedItem(); // PortAudioOutput.DeviceInfo
			if (sel instanceof PortAudioOutput.DeviceInfo d) {
				MicInputBus bus = MicInputBus.get();
				int n = bus.slots().size() + 1;
				bus.addInput(MicInputBus.deviceKey(d), "Input " + n + " — " + d.name);
				rebuildInputSlots();
			}
		});
		addRow.add(inputDeviceCombo, "");
		addRow.add(addBtn);
		add(addRow, "growx, wrap");

		// Slot list lives in its own panel so we can rebuild it after add/remove.
		inputSlotsPanel = new JPanel(new MigLayout("insets 0, wrap 1, gap 3", "[grow,fill]", ""));
		inputSlotsPanel.setOpaque(false);
		add(inputSlotsPanel, "spanx 2, gapleft 12, gaptop 4, growx, wrap");

		populateInputDevices();
		// The bus may notify from any thread, so the rebuild is posted to the Swing event thread.
		MicInputBus.get().addChangeListener(() -> SwingUtilities.invokeLater(this::rebuildInputSlots));
		rebuildInputSlots();

		// Live level meters for the configured inputs.
		inputMeterTimer = new javax.swing.Timer(120, e -> {
			for (Object[] mb : meterBars) {
				int id = (Integer) mb[0];
				JProgressBar bar = (JProgressBar) mb[1];
				float lvl = 0f;
				for (MicInputBus.Slot s : MicInputBus.get().slots())
					if (s.id == id) {
						lvl = s.level();
						break;
					}
				bar.setValue(Math.round(Math.min(1f, lvl) * 100f));
			}
		});
		inputMeterTimer.start();
	}

	/** Fill the input-device dropdown with the mic bus's available input devices. */
	private void populateInputDevices() {
		inputDeviceCombo.removeAllItems();
		for (PortAudioOutput.DeviceInfo d : MicInputBus.get().availableInputDevices())
			inputDeviceCombo.addItem(d);
	}

	/**
	 * The input "Mic Driver" (host API) changed: list ONLY the chosen driver's
	 * input devices in the Add-Input dropdown, and remember it in INPUT_DRIVER.
	 */
	private void onInputDriverChanged() {
		String driverName = (String) inputDriverCombo.getSelectedItem();
		INPUT_DRIVER = (driverName != null) ? driverName : "";
		// Falls back to the bus's own list when detection has not finished or failed, including
		// the JavaSound fallback row, which has no matching host API.
		if (portAudio == null || !portAudio.isInitialized() || hostApis == null || driverName == null) {
			// No PortAudio detail to filter — fall back to the default list.
			populateInputDevices();
			return;
		}
		// A driver name missing from hostApis leaves the index at -1, and the Add Input combo then
		// ends up empty.
		int apiIndex = -1;
		for (PortAudioOutput.HostApiInfo api : hostApis)
			if (api.name.equals(driverName)) {
				apiIndex = api.index;
				break;
			}
		updating = true;
		inputDeviceCombo.removeAllItems();
		if (apiIndex >= 0) {
			// Collapse repeated device names within the host API.
			LinkedHashSet<String> seen = new LinkedHashSet<>();
			for (PortAudioOutput.DeviceInfo d : portAudio.listDevicesForHostApi(apiIndex))
				if (d.maxInputChannels > 0 && seen.add(d.name))
					inputDeviceCombo.addItem(d);
		}
		updating = false;
		revalidate();
		repaint();
	}

	/**
	 * The sensible default input-driver row for this OS: WASAPI on Windows,
	 * Core Audio on macOS, ALSA on Linux, else the first available row.
	 */
	private String defaultInputDriverName() {
		// An os.name starting with mac or darwin picks Core Audio; one containing nux or nix picks
		// ALSA; anything else picks WASAPI. The token is then matched as a substring of the row
		// names.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String token = os.startsWith("mac") || os.startsWith("darwin") ? "Core Audio"
				: (os.contains("nux") || os.contains("nix") ? "ALSA" : "WASAPI");
		for (int i = 0; i < inputDriverCombo.getItemCount(); i++) {
			String name = inputDriverCombo.getItemAt(i);
			if (name != null && name.contains(token)) return name;
		}
		// With no matching row the first row is used, and with no rows at all the empty string,
		// which selectComboItem simply fails to find.
		return inputDriverCombo.getItemCount() > 0 ? inputDriverCombo.getItemAt(0) : "";
	}

	/** True if the combo already contains {@code item} (exact string match). */
	private static boolean comboHasItem(JComboBox<String> combo, String item) {
		// The item must not be null, because equals is called on it.
		for (int i = 0; i < combo.getItemCount(); i++)
			if (item.equals(combo.getItemAt(i))) return true;
		return false;
	}

	/** Rebuild the per-input slot rows (label + level meter + Remove). */
	private void rebuildInputSlots() {
		if (inputSlotsPanel == null) return;
		inputSlotsPanel.removeAll();
		meterBars.clear();
		java.util.List<MicInputBus.Slot> slots = MicInputBus.get().slots();
		if (slots.isEmpty()) {
			JLabel empty = makeLabel("No mic inputs added yet.", Font.ITALIC, 11);
			empty.setForeground(ConfigTheme.FG_DIM);
			inputSlotsPanel.add(empty);
		}
		for (MicInputBus.Slot s : slots) {
			JPanel row = new JPanel(new MigLayout("insets 2 0 2 0, gap 6, fillx", "[grow][110!][]", ""));
			row.setOpaque(false);
			// Unavailable overrides the open state: an unavailable slot gets the warning suffix,
			// and an available but unopened one shows "(opening…)".
			String status = s.available ? (s.open ? "" : " (opening…)") : "  ⚠ Unavailable";
			JLabel lbl = makeLabel(s.label + status, Font.PLAIN, 12);
			if (!s.available) lbl.setForeground(new Color(204, 102, 0));
			JProgressBar bar = new JProgressBar(0, 100);
			bar.setValue(0);
			JButton rm = new JButton("Remove");
			// The id is captured rather than the slot, so Remove acts on whichever slot currently
			// carries that id.
			final int id = s.id;
			rm.addActionListener(e -> {
				MicInputBus.get().removeInput(id);
				rebuildInputSlots();
			});
			row.add(lbl, "growx");
			row.add(bar, "w 110!");
			row.add(rm);
			inputSlotsPanel.add(row, "growx");
			// Registers the bar for the meter timer, which reads this list on every tick.
			meterBars.add(new Object[] { id, bar });
		}
		// Rows are built live, so re-apply the light theme to match the rest of the pane.
		ConfigPane.applyLightTheme(inputSlotsPanel);
		inputSlotsPanel.revalidate();
		inputSlotsPanel.repaint();
	}

	// === PortAudio detection ===

	private void detectPortAudio() {
		// Constructing PortAudioOutput runs off the event thread; every combo and label change
		// happens in done() on the event thread.
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				if (portAudio == null) {
					portAudio = new PortAudioOutput();
				}
				return null;
			}

			@Override
			protected void done() {
				// Keeps the driver listener quiet while rows are added; onDriverChanged and
				// onInputDriverChanged run once each at the end instead.
				updating = true;
				driverCombo.removeAllItems();

				if (portAudio != null && portAudio.isInitialized()) {
					hostApis = portAudio.listHostApis();
					int deviceCount = portAudio.getDeviceCount();
					statusLabel.setText("PortAudio: " + deviceCount + " devices, " + hostApis.size() + " drivers");
					statusLabel.setForeground(new Color(34, 136, 34));

					// Only host APIs that list at least one device become output driver rows.
					for (PortAudioOutput.HostApiInfo api : hostApis) {
						List<PortAudioOutput.DeviceInfo> devs = portAudio.listDevicesForHostApi(api.index);
						if (!devs.isEmpty()) {
							driverCombo.addItem(api.name);
						}
					}

					// Restore saved selection (best-effort — the driver may not exist on this machine).
					if (!AUDIO_DRIVER.isEmpty()) {
						selectComboItem(driverCombo, AUDIO_DRIVER);
					} else {
						// With no saved driver, WASAPI's row is tried; if it is absent, the first
						// row added stays selected, as an empty JComboBox selects its first added
						// item.
						selectComboItem(driverCombo, "Windows WASAPI");
					}

					// Input (mic) drivers: every host API that actually exposes input channels.
					inputDriverCombo.removeAllItems();
					for (PortAudioOutput.HostApiInfo api : hostApis) {
						boolean hasInput = false;
						for (PortAudioOutput.DeviceInfo d : portAudio.listDevicesForHostApi(api.index))
							if (d.maxInputChannels > 0) { hasInput = true; break; }
						if (hasInput) inputDriverCombo.addItem(api.name);
					}
					// Restore the saved input driver, else default to the OS's natural one.
					if (!INPUT_DRIVER.isEmpty() && comboHasItem(inputDriverCombo, INPUT_DRIVER)) {
						selectComboItem(inputDriverCombo, INPUT_DRIVER);
					} else {
						selectComboItem(inputDriverCombo, defaultInputDriverName());
					}
				} else {
					// PortAudio failed: each driver combo gets a single fallback row, and
					// onDriverChanged then takes its no-PortAudio branch.
					statusLabel.setText("PortAudio: not available -- using JavaSound fallback");
					statusLabel.setForeground(new Color(170, 102, 0));
					driverCombo.addItem("JavaSound (fallback)");
					inputDriverCombo.removeAllItems();
					inputDriverCombo.addItem("JavaSound (fallback)");
				}

				// The buffer row is set while still guarded; output is handled before input.
				selectBufferSize(BUFFER_SIZE);
				updating = false;
				onDriverChanged();
				onInputDriverChanged();
			}
		}.execute();
	}

	/**
	 * Resolves the selected driver name to a host API, filters its devices into currentDevices,
	 * fills either the ASIO card or the device card, and syncs the statics. Each early return
	 * clears the guard first.
	 */
	private void onDriverChanged() {
		updating = true;

		// Without PortAudio only "Default" and "None" rows exist, and the statics are not synced
		// on this path.
		if (portAudio == null || !portAudio.isInitialized() || hostApis == null) {
			showCard(CARD_DEVICE);
			mainsCombo.removeAllItems();
			mainsCombo.addItem("Default");
			phonesCombo.removeAllItems();
			phonesCombo.addItem("None");
			updating = false;
			return;
		}

		String driverName = (String) driverCombo.getSelectedItem();
		if (driverName == null) {
			updating = false;
			return;
		}

		int apiIndex = -1;
		int apiType = -1;
		for (PortAudioOutput.HostApiInfo api : hostApis) {
			if (api.name.equals(driverName)) {
				apiIndex = api.index;
				apiType = api.type;
				break;
			}
		}

		// The name was not found among the host APIs, so everything stays as it was.
		if (apiIndex < 0) {
			updating = false;
			return;
		}

		AUDIO_DRIVER_IDX = apiIndex;
		currentApiType = apiType;

		// Load devices — filter for the right context:
		// ASIO: keep ALL devices (channel pair picker handles that)
		// WASAPI/DirectSound/etc: must have output channels for Mains combo
		List<PortAudioOutput.DeviceInfo> all = portAudio.listDevicesForHostApi(apiIndex);
		IS_ASIO = (apiType == PA_HOST_API_TYPE_ASIO);

		if (IS_ASIO) {
			// ASIO is one device — show ALL of them (may be output-only)
			currentDevices = all;
		} else {
			// Mixed mode needs at least one output channel
			List<PortAudioOutput.DeviceInfo> out = new java.util.ArrayList<>();
			// Devices with no output channels are dropped; out of five devices where two are
			// input-only, the log reports "2 of 5 devices hidden".
			for (PortAudioOutput.DeviceInfo d : all)
				if (d.maxOutputChannels > 0)
					out.add(d);
			currentDevices = out;
			if (out.size() != all.size()) {
				System.err.println("[OutputConfig] " + driverName + ": " + (all.size() - out.size()) + " of "
						+ all.size() + " devices hidden (no output channels)");
			}
		}

		if (IS_ASIO) {
			showCard(CARD_ASIO);
			populateAsioDevices();
			// ASIO controls its own hardware buffer
			bufferCombo.setEnabled(false);
			bufferCombo.setToolTipText("Buffer size is controlled by the ASIO driver");
		} else {
			showCard(CARD_DEVICE);
			populateDevices();
			bufferCombo.setEnabled(true);
			bufferCombo.setToolTipText("Lower = less latency, more CPU. WASAPI: 128-1024. DirectSound: 1024+.");
		}

		// Sync all static fields immediately so they match the current selection
		// regardless of save/load state
		syncStaticFields();

		updating = false;
		revalidate();
		repaint();
	}

	/** Sync all static audio config fields from current combo selections. */
	private void syncStaticFields() {
		// Refreshes only the driver, indices, pairs and ASIO name; the persisted device strings
		// MAINS_DEVICE, PHONES_DEVICE and ASIO_DEVICE change only in savePreferences.
		AUDIO_DRIVER = (driverCombo.getSelectedItem() != null) ? (String) driverCombo.getSelectedItem() : "";
		IS_ASIO = (currentApiType == PA_HOST_API_TYPE_ASIO);
		MAINS_DEVICE_IDX = getMainsDeviceIndex();
		PHONES_DEVICE_IDX = getPhonesDeviceIndex();
		if (IS_ASIO) {
			// In ASIO mode mains and headphones share one device, so the device index is the mains
			// one.
			ASIO_DEVICE_IDX = MAINS_DEVICE_IDX;
			ASIO_MAINS_PAIR = getMainsChannelPair();
			ASIO_PHONES_PAIR = getPhonesChannelPair();
			int sel = asioDeviceCombo.getSelectedIndex();
			if (sel >= 0 && currentDevices != null && sel < currentDevices.size())
				ASIO_DRIVER_NAME = currentDevices.get(sel).name;
			else
				ASIO_DRIVER_NAME = "";
		}
		System.err.println("[OutputConfig] Synced: driver=" + AUDIO_DRIVER + " asio=" + IS_ASIO + " mainsIdx="
				+ MAINS_DEVICE_IDX + " phonesIdx=" + PHONES_DEVICE_IDX
				+ (IS_ASIO ? " asioDriver=\"" + ASIO_DRIVER_NAME + "\" mainsPair=" + ASIO_MAINS_PAIR + " phonesPair="
						+ ASIO_PHONES_PAIR : ""));
	}

	private void showCard(String card) {
		((CardLayout) modePanel.getLayout()).show(modePanel, card);
		modePanel.revalidate();
		modePanel.repaint();
		System.err.println("[OutputConfig] Showing card: " + card);
	}

	// === WASAPI/DirectSound mode ===

	private void populateDevices() {
		// Both combos are built from the same currentDevices, so their rows line up with that list
		// after offsets of 1 and 2.
		mainsCombo.removeAllItems();
		phonesCombo.removeAllItems();
		mainsCombo.addItem("Default");
		for (PortAudioOutput.DeviceInfo dev : currentDevices) {
			mainsCombo.addItem(formatDeviceLabel(dev));
		}
		phonesCombo.addItem("None");
		phonesCombo.addItem("Same as mains");
		for (PortAudioOutput.DeviceInfo dev : currentDevices) {
			phonesCombo.addItem(formatDeviceLabel(dev));
		}
		// Restore saved selection (neither may be present on this machine)
		restoreSelection(mainsCombo, MAINS_DEVICE,1);
		restoreSelection(phonesCombo, PHONES_DEVICE,2);
	}

	/**
	 * Restore a saved device by its stable key (see deviceKey). Also accepts a
	 * legacy bare-name save. Never guesses by position: if nothing matches, the
	 * combo selection is left unchanged.
	 */
	private void restoreSelection(JComboBox<String> combo, String saved, int offset) {
		// Tries, in order, a sentinel label, a current deviceKey, and then a bare device name.
		// With devices [X, Y] and Y's key saved, mains selects row 2 (offset 1) and phones selects
		// row 3 (offset 2).
		if (saved == null || saved.isEmpty() || currentDevices == null) return;
		// Sentinel rows ("Default"/"None"/"Same as mains") are stored by their literal label.
		for (int i = 0; i < offset; i++)
			if (saved.equals(combo.getItemAt(i))) { combo.setSelectedIndex(i); return; }
		// Current stable key.
		for (int d = 0; d < currentDevices.size(); d++)
			if (deviceKey(currentDevices.get(d)).equals(saved)) {
				combo.setSelectedIndex(d + offset); return;
			}
		// Legacy bare-name save.
		for (int d = 0; d < currentDevices.size(); d++)
			if (currentDevices.get(d).name.equals(saved)) {
				combo.setSelectedIndex(d + offset);
				System.err.println("[OutputConfig] migrated legacy device name \"" + saved + "\" -> "
						+ deviceKey(currentDevices.get(d)));
				return;
			}
		System.err.println("[OutputConfig] saved device not found: " + saved);
	}

	/**
	 * Stable persisted identity for a device: {@code "name @HostApi #index"}. The
	 * name alone is not unique, so the host API and index are included too.
	 * Restore still accepts legacy bare-name saves.
	 */
	public static String deviceKey(PortAudioOutput.DeviceInfo d) {
		// For a device named Mic on host API H with index 4, this gives "Mic @H #4".
		return d.name + " @" + d.hostApiName + " #" + d.index;
	}

	// === ASIO mode ===

	private void populateAsioDevices() {
		// Rows are "name -- Nch RATEHz", one per entry of currentDevices in the same order, so the
		// row index is also the list index.
		asioDeviceCombo.removeAllItems();
		mainsChannelCombo.removeAllItems();
		phonesChannelCombo.removeAllItems();

		System.err.println("[OutputConfig] populateAsioDevices: " + currentDevices.size() + " devices");

		for (PortAudioOutput.DeviceInfo dev : currentDevices) {
			String label = dev.name + " -- " + dev.maxOutputChannels + "ch "
					+ String.format("%.0f", dev.defaultSampleRate) + "Hz";
			asioDeviceCombo.addItem(label);
			System.err.println("[OutputConfig]   ASIO dev: " + label);
		}

		// Restore saved ASIO device by its stable key, or by a legacy bare-name save.
		if (!ASIO_DEVICE.isEmpty()) {
			for (int i = 0; i < asioDeviceCombo.getItemCount(); i++) {
				// The key comparison is the usual path, since extractDeviceName saves keys; the
				// label-prefix test covers saves that hold only the bare name.
				if (asioDeviceCombo.getItemAt(i).startsWith(ASIO_DEVICE)
						|| (i < currentDevices.size() && deviceKey(currentDevices.get(i)).equals(ASIO_DEVICE))) {
					asioDeviceCombo.setSelectedIndex(i);
					break;
				}
			}
		}

		// Populate channel combos for selected device
		onAsioDeviceChanged();
	}

	private void onAsioDeviceChanged() {
		mainsChannelCombo.removeAllItems();
		phonesChannelCombo.removeAllItems();

		int sel = asioDeviceCombo.getSelectedIndex();
		System.err.println("[OutputConfig] onAsioDeviceChanged: sel=" + sel + " devices="
				+ (currentDevices != null ? currentDevices.size() : "null"));
		// With no valid selection, both channel combos are left empty.
		if (sel < 0 || currentDevices == null || sel >= currentDevices.size())
			return;

		PortAudioOutput.DeviceInfo dev = currentDevices.get(sel);

		// First try AsioOutput channel names, then fall back to PortAudio maxOutputChannels
		String asioName = dev.name;
		List<String> channelNames = null;
		if (AsioOutput.isAvailable()) {
			channelNames = AsioOutput.getOutputChannelNames(asioName);
		}

		int outCh;
		// Channel names come from AsioOutput when it is available and returns any; otherwise only
		// PortAudio's output channel count is known and the labels are numbered.
		if (channelNames != null && !channelNames.isEmpty()) {
			// AsioOutput gave us the real channel names
			outCh = channelNames.size();
		} else {
			// PortAudio knows the count but not the names -- use it and generate names
			outCh = dev.maxOutputChannels;
		}
		// Five channels give two pairs plus a mono row "Channel 5 (mono)", so mains has three rows
		// and headphones has "None" plus two.
		int pairs = outCh / 2;
		System.err.println(
				"[OutputConfig]   Device: " + asioName + " outCh=" + outCh + " pairs=" + pairs);

		// Build channel pair labels for Mains
		for (int p = 0; p < pairs; p++) {
			int ch1 = p * 2;
			int ch2 = p * 2 + 1;
			String label;
			// Names are used only if the list reaches this pair; otherwise the label is 1-based,
			// so pair 1 covers channels 2 and 3 and reads "Channels 3-4".
			if (channelNames != null && ch2 < channelNames.size()) {
				label = channelNames.get(ch1) + " + " + channelNames.get(ch2);
			} else {
				label = "Channels " + (ch1 + 1) + "-" + (ch2 + 1);
			}
			mainsChannelCombo.addItem(label);
		}

		// Odd channel (mono) -- still offer it
		if (outCh % 2 == 1) {
			String label;
			if (channelNames != null && (outCh - 1) < channelNames.size())
				label = channelNames.get(outCh - 1) + " (mono)";
			else
				label = "Channel " + outCh + " (mono)";
			mainsChannelCombo.addItem(label);
		}

		// Phones gets "None" + same channel pairs
		phonesChannelCombo.addItem("None");
		for (int p = 0; p < pairs; p++) {
			int ch1 = p * 2;
			int ch2 = p * 2 + 1;
			String label;
			if (channelNames != null && ch2 < channelNames.size()) {
				label = channelNames.get(ch1) + " + " + channelNames.get(ch2);
			} else {
				label = "Channels " + (ch1 + 1) + "-" + (ch2 + 1);
			}
			phonesChannelCombo.addItem(label);
		}

		System.err.println("[OutputConfig]   Mains combos: " + mainsChannelCombo.getItemCount() + " Phones combos: "
				+ phonesChannelCombo.getItemCount());

		// Restore saved selections
		if (ASIO_MAINS_PAIR >= 0 && ASIO_MAINS_PAIR < mainsChannelCombo.getItemCount())
			mainsChannelCombo.setSelectedIndex(ASIO_MAINS_PAIR);
		if (ASIO_PHONES_PAIR >= 0 && (ASIO_PHONES_PAIR + 1) < phonesChannelCombo.getItemCount())
			phonesChannelCombo.setSelectedIndex(ASIO_PHONES_PAIR + 1);
	}

	// === Getters ===

	public int getMainsDeviceIndex() {
		if (IS_ASIO) {
			int sel = asioDeviceCombo.getSelectedIndex();
			if (sel >= 0 && currentDevices != null && sel < currentDevices.size())
				return currentDevices.get(sel).index;
			return -1;
		}
		int sel = mainsCombo.getSelectedIndex();
		if (sel <= 0 || currentDevices == null)
			return -1;
		int devIdx = sel - 1;
		return (devIdx >= 0 && devIdx < currentDevices.size()) ? currentDevices.get(devIdx).index : -1;
	}

	/**
	 * Row 0 ("None") gives -1, and row 1 ("Same as mains") gives the mains index, which is itself
	 * -1 when mains is "Default"; later rows map to currentDevices at row minus 2.
	 */
	public int getPhonesDeviceIndex() {
		if (IS_ASIO) {
			// ASIO: phones device = same ASIO device (channel pair selects output)
			if (phonesChannelCombo.getSelectedIndex() <= 0)
				return -1;
			return getMainsDeviceIndex();
		}
		int sel = phonesCombo.getSelectedIndex();
		if (sel <= 0)
			return -1;
		if (sel == 1)
			return getMainsDeviceIndex();
		int devIdx = sel - 2;
		return (currentDevices != null && devIdx >= 0 && devIdx < currentDevices.size())
				? currentDevices.get(devIdx).index
				: -1;
	}

	/** ASIO only: selected mains channel pair (0-based). 0 = outputs 0,1. */
	public int getMainsChannelPair() {
		if (!IS_ASIO)
			return 0;
		// No selection counts as pair 0. The mono row, when present, returns the number of full
		// pairs.
		return Math.max(0, mainsChannelCombo.getSelectedIndex());
	}

	/** ASIO only: selected phones channel pair (0-based), or -1 for None. */
	public int getPhonesChannelPair() {
		if (!IS_ASIO)
			return -1;
		int sel = phonesChannelCombo.getSelectedIndex();
		return (sel <= 0) ? -1 : sel - 1; // combo index 0 = "None", 1+ = pairs
	}

	/** ASIO: first channel number of the mains pair (0-based). */
	public int getMainsFirstChannel() {
		// Pair 2 starts at channel 4.
		return getMainsChannelPair() * 2;
	}

	/** ASIO: first channel number of the phones pair (0-based), or -1. */
	public int getPhonesFirstChannel() {
		int pair = getPhonesChannelPair();
		return (pair < 0) ? -1 : pair * 2;
	}

	public int getBufferFrames() {
		String sel = (String) bufferCombo.getSelectedItem();
		if (sel == null)
			return 1024;
		try {
			// Reads the leading number of the row, so "256 frames (~6ms)" gives 256; an empty or
			// unparsable selection gives 1024.
			return Integer.parseInt(sel.split(" ")[0]);
		} catch (NumberFormatException e) {
			return 1024;
		}
	}


	/**
	 * "Same as mains" counts as enabled, since only row 0 means off in either mode.
	 */
	public boolean isPhonesEnabled() {
		if (IS_ASIO)
			return phonesChannelCombo.getSelectedIndex() > 0;
		return phonesCombo.getSelectedIndex() > 0;

	}

	public boolean isAsioMode() {
		return IS_ASIO;
	}

	public PortAudioOutput getPortAudio() {
		return portAudio;
	}

	public String getSelectedAudioSystem() {
		return AUDIO_SYSTEM;
	}

	public String getSelectedAudioOutput() {
		return "";
	}

	public String getSelectedAudioDevice() {
		return "";
	}

	// === Persistence ===

	public void savePreferences() {
		// Copies the combo state into the statics, applies the DJ cue device, and then writes the
		// properties file.
		AUDIO_DRIVER = (driverCombo.getSelectedItem() != null) ? (String) driverCombo.getSelectedItem() : "";
		AUDIO_DRIVER_IDX = findDriverIndex(AUDIO_DRIVER);
		BUFFER_SIZE = getBufferFrames();
		IS_ASIO = (currentApiType == PA_HOST_API_TYPE_ASIO);

		// Only the active mode's strings are refreshed, so the device-mode and ASIO selections are
		// both kept in the file.
		if (IS_ASIO) {
			ASIO_DEVICE = extractDeviceName(asioDeviceCombo);
			ASIO_DEVICE_IDX = getMainsDeviceIndex();
			ASIO_MAINS_PAIR = getMainsChannelPair();
			ASIO_PHONES_PAIR = getPhonesChannelPair();
			MAINS_DEVICE_IDX = ASIO_DEVICE_IDX;
			PHONES_DEVICE_IDX = getPhonesDeviceIndex();
		} else {
			MAINS_DEVICE = extractDeviceName(mainsCombo);
			PHONES_DEVICE = extractDeviceName(phonesCombo);
			MAINS_DEVICE_IDX = getMainsDeviceIndex();
			PHONES_DEVICE_IDX = getPhonesDeviceIndex();
		}

		// An empty input-driver combo keeps the previous INPUT_DRIVER instead of clearing it.
		INPUT_DRIVER = (inputDriverCombo.getSelectedItem() != null)
				? (String) inputDriverCombo.getSelectedItem() : INPUT_DRIVER;

		// DJ cue/monitor bus follows the Headphones selection.
		if (RunMode.isDj()) {
			try {
				int idx = isPhonesEnabled() ? getPhonesDeviceIndex() : -1;
				boolean cueOk = CueDevice.select(idx, PHONES_DEVICE);
				String why = CueDevice.lastError();
				if (!cueOk && idx != -1 && why != null) {
					SkinnedOptionPane.showMessageDialog(this,
							why + System.lineSeparator() + System.lineSeparator() + "Cue is off.",
							"Headphone Cue");
				}
			} catch (Throwable t) {
				System.err.println("[OutputConfigPane] could not apply cue device: " + t);
			}
		}

		// Device indices are not written; they are derived again from the saved keys after each
		// detection.
		Properties prop = new Properties();
		prop.setProperty("AUDIO_DRIVER", AUDIO_DRIVER);
		prop.setProperty("INPUT_DRIVER", INPUT_DRIVER);
		prop.setProperty("MAINS_DEVICE", MAINS_DEVICE);
		prop.setProperty("PHONES_DEVICE", PHONES_DEVICE);
		prop.setProperty("PHONES_MODE", PHONES_MODE);
		prop.setProperty("ASIO_DEVICE", ASIO_DEVICE);
		prop.setProperty("ASIO_MAINS_PAIR", String.valueOf(ASIO_MAINS_PAIR));
		prop.setProperty("ASIO_PHONES_PAIR", String.valueOf(ASIO_PHONES_PAIR));
		prop.setProperty("BUFFER_SIZE", String.valueOf(BUFFER_SIZE));
		prop.setProperty("VIDEO_SYSTEM", VIDEO_SYSTEM);

		try {
			// The parent directory is created first so the store does not fail the first time the
			// file is saved.
			File dir = new File(PROPS_PATH).getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			prop.store(new FileOutputStream(PROPS_PATH), "Output Configuration");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A missing or unreadable file leaves every default in place. Each key overrides its static
	 * only when present, and an unparsable number is logged and ignored.
	 */
	private void loadPreferences() {
		Properties prop = new Properties();
		try {
			File f = new File(PROPS_PATH);
			if (!f.exists())
				return;
			prop.load(new FileInputStream(f));
		} catch (IOException ex) {
			return;
		}

		String s;
		if ((s = prop.getProperty("AUDIO_DRIVER")) != null)
			AUDIO_DRIVER = s;
		if ((s = prop.getProperty("INPUT_DRIVER")) != null)
			INPUT_DRIVER = s;
		if ((s = prop.getProperty("MAINS_DEVICE")) != null)
			MAINS_DEVICE = s;
		if ((s = prop.getProperty("PHONES_DEVICE")) != null)
			PHONES_DEVICE = s;
		if ((s = prop.getProperty("PHONES_MODE")) != null) {
			// Any value other than "SPLIT" becomes "CUE"; selecting the row also triggers
			// applyPhonesMode.
			PHONES_MODE = "SPLIT".equals(s) ? "SPLIT" : "CUE";
			phonesModeCombo.setSelectedIndex("SPLIT".equals(PHONES_MODE) ? 1 : 0);
		}
		if ((s = prop.getProperty("ASIO_DEVICE")) != null)
			ASIO_DEVICE = s;
		if ((s = prop.getProperty("ASIO_MAINS_PAIR")) != null)
			try {
				ASIO_MAINS_PAIR = Integer.parseInt(s);
			} catch (NumberFormatException ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}
		if ((s = prop.getProperty("ASIO_PHONES_PAIR")) != null)
			try {
				ASIO_PHONES_PAIR = Integer.parseInt(s);
			} catch (NumberFormatException ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}
		if ((s = prop.getProperty("BUFFER_SIZE")) != null)
			try {
				BUFFER_SIZE = Integer.parseInt(s);
			} catch (NumberFormatException ignored) {
				System.err.println("[WARN] Caught " + ignored.getMessage());
			}

		if ((s = prop.getProperty("VIDEO_SYSTEM")) != null)
			VIDEO_SYSTEM = s.contains("LibVLC") ? "JavaCV" : s;
		updating = true;
		videoSystemCombo.setSelectedIndex(VIDEO_SYSTEM.contains("JavaFX") ? 0 : 1);
		updating = false;
	}

	/**
	 * Saves the current choices and drops the PortAudio reference; a later detection would create
	 * a new instance.
	 */
	public void closeDown() {
		savePreferences();
		portAudio = null;
	}

	// === Helpers ===

	private String formatDeviceLabel(PortAudioOutput.DeviceInfo dev) {
		// Latency is given in seconds and shown in milliseconds to one decimal, so 0.0087 prints
		// as "(8.7ms)", and a rate of 44100.0 prints as "44100Hz".
		return dev.name + " -- " + dev.maxOutputChannels + "ch " + String.format("%.0f", dev.defaultSampleRate)
				+ "Hz" + String.format(" (%.1fms)", dev.defaultLowOutputLatency * 1000.0);
	}

	/** Push the Headphones dropdown choice into the shared headphone cue bus. */
	private void applyPhonesMode() {
		PHONES_MODE = (phonesModeCombo.getSelectedIndex() == 1) ? "SPLIT" : "CUE";
		try {
			// When there is no mixer or no cue bus, only the static changes; any failure is logged
			// and does not reach the user.
			HeadphoneCueBus bus = (DeckMixer.get() != null)
					? DeckMixer.get().cue()
					: null;
			if (bus != null) bus.setMode("SPLIT".equals(PHONES_MODE)
					? HeadphoneCueBus.Mode.SPLIT
					: HeadphoneCueBus.Mode.CUE);
		} catch (Throwable t) {
			System.err.println("[OutputConfigPane] could not set headphone mode: " + t);
		}
	}

	private String extractDeviceName(JComboBox<String> combo) {
		String sel = (String) combo.getSelectedItem();
		// Sentinel rows and fallback rows are returned as their literal label; null gives the
		// empty string.
		if (sel == null || sel.equals("Default") || sel.equals("None") || sel.equals("Same as mains")
				|| sel.contains("fallback")) {
			return (sel != null) ? sel : "";
		}
		// Persist the stable key, not the bare name — see deviceKey().
		// The ASIO device combo has no sentinel rows before the devices.
		int offset = (combo == phonesCombo) ? 2 : (combo == asioDeviceCombo) ? 0 : 1;
		int d = combo.getSelectedIndex() - offset;
		if (currentDevices != null && d >= 0 && d < currentDevices.size())
			return deviceKey(currentDevices.get(d));
		// If the row cannot be mapped to currentDevices, the label text before " -- " is used, so
		// "Mic -- 2ch 48000Hz" gives "Mic".
		return (sel.contains(" -- ")) ? sel.substring(0, sel.indexOf(" -- ")) : sel;
	}

	/**
	 * Returns the host API index for an exact name match, or -1 when detection has not run or
	 * nothing matches.
	 */
	private int findDriverIndex(String driverName) {
		if (hostApis == null || driverName == null)
			return -1;
		for (PortAudioOutput.HostApiInfo api : hostApis)
			if (api.name.equals(driverName))
				return api.index;
		return -1;
	}

	private void selectBufferSize(int frames) {
		// The trailing " frames" keeps prefixes distinct, so 128 never matches the 1128 row; an
		// unlisted value such as 300 selects row 4 (1024 frames).
		String prefix = frames + " frames";
		for (int i = 0; i < bufferCombo.getItemCount(); i++) {
			if (bufferCombo.getItemAt(i).startsWith(prefix)) {
				bufferCombo.setSelectedIndex(i);
				return;
			}
		}
		bufferCombo.setSelectedIndex(4);
	}

	/**
	 * Needs an exact match; when nothing matches, the current selection is left unchanged.
	 */
	private void selectComboItem(JComboBox<String> combo, String value) {
		if (value == null)
			return;
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).equals(value)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}

	private JLabel makeLabel(String text, int style, float size) {
		JLabel lbl = new JLabel(text);
		lbl.setForeground(ConfigTheme.FG);
		// The size is truncated to a whole point size.
		lbl.setFont(new Font("SansSerif", style, (int) size));
		return lbl;
	}

	private JLabel makeSectionLabel(String text) {
		JLabel lbl = new JLabel(text);
		lbl.setForeground(ConfigTheme.FG_ACCENT);
		lbl.setFont(new Font("SansSerif", Font.BOLD, 13));
		// The one-pixel bottom border underlines each section heading.
		lbl.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ConfigTheme.BORDER));
		return lbl;
	}

	private void styleCombo(JComboBox<?> combo) {
		// Only colours and font are set here; the caller adds listeners and tooltips.
		combo.setBackground(ConfigTheme.BG_FIELD);
		combo.setForeground(ConfigTheme.FG);
		combo.setFont(new Font("SansSerif", Font.PLAIN, 12));
	}
}

/*
 * Swing panel that edits mic effect strips held by StripRack and the tempo settings held by
 * MicPresetManager, and shows a live input VU meter for each strip. The constructor builds the
 * header row and the BPM bar first, then the rack, then registers listeners and calls rebuild.
 * rebuild throws away every strip widget, the vuMeters rows and the delayKnobs entries, builds
 * them again from the current strips, and ends with refreshBpmUi. Knob and combo handlers write
 * straight into the strip and persist it. The refreshing flag keeps control handlers from writing
 * back while refreshBpmUi copies manager state into the controls. A 60 ms Swing timer polls each
 * strip's input level by id.
 */
package DrabeRel.Config;

import DrabeRel.Audio.MicInputBus;
import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Audio.MicStrip;
import DrabeRel.Audio.StripRack;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinMeter;
import DrabeRel.Skin.SkinRegistry;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Keeps no audio values of its own: every shown value is read back from the strips or the preset
 * manager, so rebuild and refreshBpmUi can be rerun at any time to resync.
 */
public class MicStripsConfigPane extends JPanel {
	
	/**
	 * Full scale of every DELAY knob: knob position 0..1 maps linearly to 0..2500 ms, e.g. 0.2
	 * gives 500 ms, and refreshBpmUi divides a strip's delay by this to place the knob.
	 */
	private static final float MAX_DELAY_MS = 2500f;
	private JPanel rack;
	/** Per-strip VU rows: {@code [stripId(Integer), VuMeter]} — refreshed by a 60ms timer
	 *  from the strip's {@code inputLevel()}. Dead/removed strips drop out via rebuild(). */
	private final List<Object[]> vuMeters = new ArrayList<>();
	/** Per-strip delay knob, keyed by strip id, so BPM/delay listeners can update it live. */
	private final Map<Integer, Knob> delayKnobs = new HashMap<>();
	/**
	 * A Swing timer, so each tick and its meter updates run on the event thread.
	 */
	private javax.swing.Timer vuTimer;

	// BPM
	private JTextField bpmField;
	private LedDot preLed;
	private JComboBox<String> noteCombo;
	private JCheckBox useBpmCheck;
	private JCheckBox usePresetsCheck;
	private boolean refreshing = false;                // guard: suppress change handlers while we set UI from the manager
	/**
	 * Tap times in epoch milliseconds, oldest first; onTap trims the list to at most 8 after each
	 * tap.
	 */
	private final java.util.ArrayList<Long> taps = new java.util.ArrayList<>();

	public MicStripsConfigPane() {
		final SkinTheme t = SkinTheme.of(this);
		putClientProperty("qup.noLightTheme", Boolean.TRUE);
		setLayout(new MigLayout("insets 14, gap 8 8", "[grow,fill]", ""));
		setOpaque(true);
		setBackground(t.panelBg);

		JLabel title = new JLabel("MIC EFFECTS");
		title.setFont(new Font("SansSerif", Font.BOLD, 16));
		title.setForeground(t.accentBright);
		add(title, "split 4");
		JButton addBtn = darkButton("+  Add Strip");
		addBtn.addActionListener(e -> {
			// Default the new strip to the first mic input slot.
			List<MicInputBus.Slot> slots = MicInputBus.get().slots();
			// With no input slots the strip is still added, with slot -1.
			StripRack.get().addStrip(slots.isEmpty() ? -1 : slots.get(0).id);
			rebuild();
		});
		add(addBtn, "");
		JButton savePresetBtn = darkButton("Save Preset");
		savePresetBtn.setToolTipText("Save all strip settings as this song's preset");
		savePresetBtn.addActionListener(e -> MicPresetManager.get().savePresetForCurrentSong());
		add(savePresetBtn, "align right");
		usePresetsCheck = darkCheck("Use presets");
		usePresetsCheck.setToolTipText("Auto-load a song's saved preset when it starts");
		usePresetsCheck.addActionListener(e -> { if (!refreshing) MicPresetManager.get().setUsePresets(usePresetsCheck.isSelected()); });
		add(usePresetsCheck, "align right, wrap");

		JLabel note = new JLabel("<html><span style='color:" + noteColor(t) + "'>Reverb / delay on your mic inputs (Input/Outputs). Wet-only — dry stays on the hardware monitor. Lock the echo to the song tempo with the BPM bar below.</span></html>");
		add(note, "gapbottom 6, wrap");

		add(buildBpmBar(t), "growx, wrap");

		rack = new JPanel(new MigLayout("insets 0, gap 10", "", "[top]"));
		rack.setOpaque(false);
		add(rack, "growx, wrap");
		add(new JLabel(), "pushy, growy");

		// Rebuilds are posted with invokeLater so the widget work runs on the Swing thread
		// whatever thread raised the change.
		StripRack.get().addChangeListener(() -> SwingUtilities.invokeLater(this::rebuild));
		// Input slot changes rebuild the strip combos.
		MicInputBus.get().addChangeListener(() -> SwingUtilities.invokeLater(this::rebuild));
		// Preset manager events refresh the BPM controls and delay knobs.
		MicPresetManager.get().setUiListener(this::refreshBpmUi);
		rebuild();
		refreshBpmUi();

		// For each VU row the strip is found by linear search on id; a strip that has gone reads
		// 0, so its meter falls to empty until the next rebuild drops the row.
		vuTimer = new javax.swing.Timer(60, e -> {
			for (Object[] vm : vuMeters) {
				int id = (Integer) vm[0];
				VuMeter meter = (VuMeter) vm[1];
				float lvl = 0f;
				for (MicStrip s : StripRack.get().strips()) {
					if (s.getId() == id) { lvl = s.inputLevel(); break; }
				}
				meter.setLevel(lvl);
			}
		});
		vuTimer.start();
	}
	
	// ============================================================
	// Dark chrome (plugin window)
	// ============================================================
	// Secondary note text color: fixed for the base theme, otherwise the
	// live theme's dim text color.
	private static String noteColor(DrabeRel.Skin.SkinTheme t){
		// The base theme is matched by identity. Otherwise the alpha byte is masked off, e.g. ARGB
		// 0xFF8090A0 gives "#8090A0".
		return t == DrabeRel.Skin.SkinTheme.base() ? "#8899aa" : String.format("#%06X", t.textDim.getRGB() & 0xFFFFFF);
	}

	// ------------------------------------------------------------
	// BPM bar: type / tap / save; ÷2 ×2; sync controls.
	// ------------------------------------------------------------
	private JPanel buildBpmBar(SkinTheme t){
		JPanel bar = new JPanel(new MigLayout("insets 6, gap 6", "", "[center]"));
		bar.setOpaque(true);
		bar.setBackground(t.panelBgDark);
		bar.setBorder(BorderFactory.createLineBorder(t.panelBorder, 1, true));

		JLabel lbl = new JLabel("BPM");
		lbl.setForeground(t.accentBright);
		lbl.setFont(new Font("SansSerif", Font.BOLD, 12));
		bar.add(lbl);

		bpmField = new JTextField(4);
		bpmField.setBackground(t.buttonBg);
		bpmField.setForeground(t.textActive);
		bpmField.setCaretColor(t.textActive);
		bpmField.setHorizontalAlignment(JTextField.CENTER);
		bpmField.setFont(new Font("SansSerif", Font.BOLD, 13));
		bpmField.setBorder(BorderFactory.createLineBorder(t.buttonBd, 1));
		// Enter and focus loss both commit through commitBpmField, which does nothing while
		// refreshing is set.
		bpmField.addActionListener(e -> commitBpmField());
		bpmField.addFocusListener(new FocusAdapter(){ public void focusLost(FocusEvent e){ commitBpmField(); } });
		bar.add(bpmField, "w 54!");

		JButton tap = darkButton("Tap");
		tap.setToolTipText("Tap 4+ beats to set the tempo");
		tap.addActionListener(e -> onTap());
		bar.add(tap);

		preLed = new LedDot();   // green = BPM is auto-detected; clears on tap/manual edit
		preLed.setToolTipText("Green = BPM auto-detected; clears when you tap or edit");
		bar.add(preLed, "w 16!, h 16!");

		JButton save = darkButton("Save");
		save.setToolTipText("Save this BPM to the song");
		save.addActionListener(e -> MicPresetManager.get().saveBpm());
		bar.add(save);

		JButton half = darkButton("÷2");
		half.setToolTipText("Halve the BPM (octave fix)");
		// scaleBpm changes the manager's value; refreshBpmUi then pulls the new BPM and any
		// changed strip delays back into the field and the knobs.
		half.addActionListener(e -> { MicPresetManager.get().scaleBpm(0.5); refreshBpmUi(); });
		bar.add(half);

		JButton dbl = darkButton("×2");
		dbl.setToolTipText("Double the BPM (octave fix)");
		dbl.addActionListener(e -> { MicPresetManager.get().scaleBpm(2.0); refreshBpmUi(); });
		bar.add(dbl, "gapright 14");

		useBpmCheck = darkCheck("Use BPM to set delay");
		useBpmCheck.addActionListener(e -> { if (!refreshing) MicPresetManager.get().setUseBpmDelay(useBpmCheck.isSelected()); });
		bar.add(useBpmCheck);

		noteCombo = new JComboBox<>(new String[]{ "1/2", "1/4", "1/8" });
		styleCombo(noteCombo, t);
		noteCombo.setToolTipText("Note value the echo lands on");
		noteCombo.addActionListener(e -> {
			// refreshBpmUi calls setSelectedItem, and JComboBox fires action events for that, so
			// this guard stops a refresh from writing the factor back to the manager.
			if (!refreshing) MicPresetManager.get().setNoteFactor(noteFactor(noteCombo.getSelectedItem()));
		});
		bar.add(noteCombo, "w 62!");

		return bar;
	}

	/** 1/2 = ×2.0, 1/4 = ×1.0, 1/8 = ×0.5 — the note the echo lands on. */
	private static double noteFactor(Object sel){
		// A null selection becomes the text "null" and, like any label not listed, maps to 1.0.
		String s = String.valueOf(sel);
		if ("1/2".equals(s)) return 2.0;
		if ("1/8".equals(s)) return 0.5;
		return 1.0;
	}
	/** Snap a stored factor back to one of the three combo labels. */
	private static String factorNote(double f){
		// Values between the bands snap to the nearest label, e.g. 1.8 gives "1/2", 1.5 gives
		// "1/4" and 0.6 gives "1/8".
		if (f >= 1.75) return "1/2";
		if (f <= 0.75) return "1/8";
		return "1/4";
	}

	/**
	 * Blank, unparsable, zero or negative text is ignored and left in the field as typed. A valid
	 * value is rounded to one decimal, e.g. "120.46" is stored as 120.5, and then redisplayed.
	 */
	private void commitBpmField(){
		if (refreshing) return;
		try {
			String txt = bpmField.getText().trim();
			if (txt.isEmpty()) return;
			double v = Double.parseDouble(txt);
			if (v > 0) { MicPresetManager.get().setBpmManualEntry(Math.round(v * 10.0) / 10.0); refreshBpmUi(); }
		} catch (NumberFormatException ignored) { }
	}

	/** Tap tempo: average the intervals between taps; ≥2 taps to start, gap >2s restarts. */
	private void onTap(){
		long now = System.currentTimeMillis();
		// A gap of more than 2000 ms starts a new run. Any shorter gap continues the run: even a
		// full 2000 ms gap is 30 BPM, which the range check below rejects.
		if (!taps.isEmpty() && (now - taps.get(taps.size() - 1)) > 2000) taps.clear();
		taps.add(now);
		if (taps.size() >= 2) {
			long span = taps.get(taps.size() - 1) - taps.get(0);
			// The average covers every interval in the run, e.g. taps at 0, 500 and 1000 ms give a
			// span of 1000 over 2 intervals, so 500 ms per beat and 120 BPM.
			double avg = (double) span / (taps.size() - 1);
			if (avg > 0) {
				double bpm = 60000.0 / avg;
				// A tempo outside 40–240 changes nothing, but its taps stay in the run.
				if (bpm >= 40 && bpm <= 240) { MicPresetManager.get().setBpmManualEntry(Math.round(bpm * 10.0) / 10.0); refreshBpmUi(); }
			}
		}
		// Trimming happens after the average, so one estimate can use up to 9 taps (8 intervals).
		// The next tap then starts from 8.
		if (taps.size() > 8) taps.remove(0);
	}

	/** Sync BPM field / LED / checkboxes / delay knobs to {@link MicPresetManager} state. */
	private void refreshBpmUi(){
		// Returns while the BPM bar has not been built yet.
		if (bpmField == null) return;
		// The flag is cleared in finally so that an exception partway through cannot leave every
		// control handler switched off.
		refreshing = true;
		try {
			MicPresetManager m = MicPresetManager.get();
			double bpm = m.getCurrentBpm();
			bpmField.setText(bpm > 0 ? trimBpm(bpm) : "");
			preLed.setOn(bpm > 0 && m.isBpmAuto());
			useBpmCheck.setSelected(m.isUseBpmDelay());
			usePresetsCheck.setSelected(m.isUsePresets());
			noteCombo.setSelectedItem(factorNote(m.getNoteFactor()));
			// Reflect live delay/BPM into the knobs (they read strip state).
			for (MicStrip s : StripRack.get().strips()) {
				Knob k = delayKnobs.get(s.getId());
				if (k != null) { k.setValueSilent(s.getDelayMs() / MAX_DELAY_MS); k.setDisplay((int) s.getDelayMs() + "ms"); }
			}
		} finally { refreshing = false; }
	}

	/**
	 * Whole values drop the decimal, e.g. 120.0 gives "120". Others are rounded to one place, e.g.
	 * 120.25 gives "120.3".
	 */
	private static String trimBpm(double b){ return b == Math.floor(b) ? Integer.toString((int) b) : String.valueOf(Math.round(b * 10.0) / 10.0); }
	
	  
	// ============================================================
	// Rebuild dynamic strip list
	// ============================================================
	private void rebuild(){
		// Guards calls made before the rack panel exists.
		if (rack == null) return;
		rack.removeAll();
		vuMeters.clear();        // re-bind VU rows to the new strip set
		// Both maps are filled again by buildStrip, so timer ticks and refreshes only reach
		// widgets of strips that still exist.
		delayKnobs.clear();
		List<MicStrip> strips = StripRack.get().strips();
		if (strips.isEmpty()) {
			JLabel empty = new JLabel("No strips. Click “Add Strip”.");
			empty.setForeground(SkinTheme.of(this).textDim);
			rack.add(empty);
		}
		for (MicStrip s : strips) {
			rack.add(buildStrip(s), "top");
		}
		rack.revalidate();
		rack.repaint();
		refreshBpmUi();   // re-apply BPM-derived delay to any freshly-built strip
	}
	
	// ============================================================
	// Strip UI: header / input dropdown / controls / VU
	// ============================================================
	private JPanel buildStrip(MicStrip strip){
		SkinTheme t = SkinTheme.of(this);
		// Two fixed 66 px columns with wrap 2: the name row and the input combo each span both
		// columns, then the knobs fill pairs (WET/DELAY, FDBK/REVERB) and SIZE shares the last row
		// with the VU meter.
		JPanel p = new JPanel(new MigLayout("insets 8, gap 6 4, wrap 2", "[66!][66!]", ""));
		p.setOpaque(true);
		p.setBackground(t.panelBgDark);
		p.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(t.panelBorder, 1, true),
		BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		
		// Header: strip name + remove button
		JLabel name = new JLabel(strip.getLabel());
		name.setFont(new Font("SansSerif", Font.BOLD, 11));
		name.setForeground(t.textActive);
		p.add(name, "span 2, split 2, growx");
		JButton rm = darkButton("✕");
		rm.setMargin(new Insets(0, 4, 0, 4));
		// The remove button, the skin ids and the VU row all refer to the strip by this id.
		final int id = strip.getId();
		rm.addActionListener(e -> { StripRack.get().removeStrip(id); rebuild(); });
		p.add(rm, "align right, wrap");
		
		// Input device dropdown
		JComboBox<MicInputBus.Slot> inCombo = new JComboBox<MicInputBus.Slot>();
		for (MicInputBus.Slot sl : MicInputBus.get().slots()) inCombo.addItem(sl);
		styleCombo(inCombo, t);
		inCombo.setRenderer(new DefaultListCellRenderer(){
			public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc){
				super.getListCellRendererComponent(l, v, i, sel, foc);
				if (v instanceof MicInputBus.Slot) {
					MicInputBus.Slot sl = (MicInputBus.Slot) v;
					// Everything from the first " — " onward is cut from the label, e.g. "Input 1
					// — Device" shows as "Input 1". Slots marked unavailable get " (n/a)"
					// appended.
					setText(sl.label.replaceFirst(" — .*", "") + (sl.available ? "" : " (n/a)"));
				}
				setBackground(sel ? t.accentMid : t.buttonBg);
				setForeground(t.textActive);
				return this;
			}
		});
		// The selection is matched by slot id. If no slot matches, the combo keeps whatever item
		// it selected when items were added, and the strip's own slot is left unchanged.
		for (int i = 0; i < inCombo.getItemCount(); i++) {
			if (inCombo.getItemAt(i).id == strip.getInputSlot()) inCombo.setSelectedIndex(i);
		}
		// This listener is attached after the initial selection, so building the strip does not
		// call setInputSlot or persist.
		inCombo.addActionListener(e -> {
			Object sel = inCombo.getSelectedItem();
			if (sel instanceof MicInputBus.Slot) {
				strip.setInputSlot(((MicInputBus.Slot) sel).id);
				StripRack.get().persist();
			}
		});
		p.add(inCombo, "span 2, growx, gapbottom 4, wrap");
		
		// Knob grid: wet, delay time, feedback, reverb, size
		addKnob(p, id, "WET",    strip.getWet(),                         v -> { strip.setWet((float) v); StripRack.get().persist(); },                 v -> pct(v));
		Knob delay = addKnob(p, id, "DELAY",  strip.getDelayMs() / MAX_DELAY_MS, v -> { strip.setDelayMs((float) (v * MAX_DELAY_MS)); StripRack.get().persist(); }, v -> (int) (v * MAX_DELAY_MS) + "ms");
		// Stored so refreshBpmUi can move this knob when a BPM change alters the strip's delay.
		delayKnobs.put(id, delay);
		// The feedback knob covers 0..0.90 of strip feedback, e.g. knob 0.5 sets 0.45. The label
		// shows the knob percentage, not the raw feedback.
		addKnob(p, id, "FDBK",   strip.getDelayFb() / 0.90,              v -> { strip.setDelayFb((float) (v * 0.90)); StripRack.get().persist(); },    v -> pct(v));
		addKnob(p, id, "REVERB", strip.getReverbMix(),                   v -> { strip.setReverbMix((float) v); StripRack.get().persist(); },           v -> pct(v));
		addKnob(p, id, "SIZE",   strip.getReverbSize(),                  v -> { strip.setReverbSize((float) v); StripRack.get().persist(); },          v -> pct(v));
		
		// Input VU — dark VFD segments, level pulled from the strip's inputLevel().
		VuMeter vu = new VuMeter();
		// Skin key per strip, e.g. "mic.3.vu".
		SkinRegistry.register(vu, "mic." + id + ".vu", SkinKind.METER);
		p.add(vu, "w 30!, h 92!");
		// This id/meter pair is what the timer and the pin methods walk.
		vuMeters.add(new Object[]{ Integer.valueOf(id), vu });
		
		return p;
	}
	
	private interface DoubleSetter    { void set(double v); }
	private interface DoubleFmt        { String fmt(double v); }
	
	/**
	 * The setter receives the knob value as the knob reports it. The formatter labels the knob
	 * once with init and again after every change, so callers scale values inside their lambdas.
	 */
	private Knob addKnob(JPanel p, int stripId, String label, double init, DoubleSetter setter, DoubleFmt fmt){
		Knob k = new Knob(label, init);
		// Locale.ROOT keeps the lowercased skin key, e.g. "mic.3.fdbk", independent of the default
		// locale.
		SkinRegistry.register(k, "mic." + stripId + "." + label.toLowerCase(java.util.Locale.ROOT), SkinKind.KNOB);
		k.setDisplay(fmt.fmt(init));
		k.setListener(v -> {
		setter.set(v);
		k.setDisplay(fmt.fmt(v));
		});
		p.add(k);
		return k;
	}
	
	/**
	 * Rounds to whole percent, e.g. 0.456 gives "46%".
	 */
	private static String pct(double v){ return Math.round(v * 100) + "%"; }
	
	private void styleCombo(JComboBox<?> c, SkinTheme t){
		c.setBackground(t.buttonBg);
		c.setForeground(t.textActive);
		c.setFont(new Font("SansSerif", Font.PLAIN, 10));
	}
	
	// ============================================================
	// Dark button helper
	// ============================================================
	private JButton darkButton(String text){
		SkinTheme t = SkinTheme.of(this);
		JButton b = new JButton(text);
		b.setFocusPainted(false);
		b.setBackground(t.buttonBg);
		b.setForeground(t.textActive);
		b.setFont(new Font("SansSerif", Font.BOLD, 11));
		b.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(t.buttonBd, 1),
		BorderFactory.createEmptyBorder(3, 8, 3, 8)));
		return b;
	}
	
	private JCheckBox darkCheck(String text){
		SkinTheme t = SkinTheme.of(this);
		JCheckBox cb = new JCheckBox(text);
		cb.setOpaque(false);
		cb.setForeground(t.textPrimary);
		cb.setFont(new Font("SansSerif", Font.PLAIN, 11));
		cb.setFocusPainted(false);   // no dotted focus box around the label
		return cb;
	}

	/** Green LED: lit = BPM auto-detected, dark = manual or no BPM. */
	private static final class LedDot extends JComponent {
		private boolean on = false;
		/**
		 * Repaints only when the state actually changes.
		 */
		void setOn(boolean b){ if (b != on) { on = b; repaint(); } }
		@Override protected void paintComponent(Graphics g){
			SkinTheme t = SkinTheme.of(this);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The diameter fits the smaller side minus 2 px so the outline is not clipped, and x
			// and y center the circle.
			int d = Math.min(getWidth(), getHeight()) - 2;
			int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
			g2.setColor(on ? new Color(0x33, 0xDD, 0x55) : new Color(0x20, 0x30, 0x20));
			g2.fillOval(x, y, d, d);
			g2.setColor(t.panelBorder);
			g2.drawOval(x, y, d, d);
			g2.dispose();
		}
	}


	/** Screenshot harness only: holds every VU meter at a fixed level.
	 *  Throws unless the {@code qup.skinShot} system property is set.
	 *  {@link VuMeter#setLevel} ignores timer updates while pinned. */
	public void pinMetersForShot(float level){
		// With the property unset, the first meter throws IllegalStateException. With no strips
		// there are no meters, so nothing throws.
		for (Object[] vm : vuMeters) ((VuMeter) vm[1]).pinForShot(level);
	}
	public void unpinMetersForShot(){
		for (Object[] vm : vuMeters) ((VuMeter) vm[1]).unpinForShot();
	}

	/** Dark VFD VU: 14 segments lit from the bottom by input level; the top two
	 *  are red, the next three amber, the rest the accent color; unlit segments
	 *  use the panel border color. A skin meter fill replaces the segments. */
	private static final class VuMeter extends JComponent {
		private volatile float level = 0f;
		private volatile boolean pinned;
		private static final Color SEG_RED = new Color(0xFF, 0x55, 0x44);
		private static final Color SEG_AMBER = new Color(0xE0, 0xC0, 0x40);
		/** Skin fill for the meter, growing upward; the segment drawing is the fallback. */
		private final SkinMeter meter = new SkinMeter(this, "vu", SkinMeter.Axis.UP);
		VuMeter(){ setOpaque(false); }
		/**
		 * The level is clamped to 0..1, and the call is dropped entirely while pinned.
		 */
		void setLevel(float l){ if (pinned) return; level = (l < 0 ? 0 : (l > 1 ? 1 : l)); repaint(); }
		/** Screenshot harness only: pins the level so timer updates are ignored. */
		void pinForShot(float l){
			if (System.getProperty("qup.skinShot") == null)
				throw new IllegalStateException("pinForShot is for the shot harness only");
			pinned = true;
			level = (l < 0 ? 0 : (l > 1 ? 1 : l));
			repaint();
		}
		void unpinForShot(){ pinned = false; }
		@Override protected void paintComponent(Graphics g){
			SkinTheme t = SkinTheme.of(this);
			Graphics2D g2 = (Graphics2D) g.create();
			int w = getWidth(), h = getHeight();
			if (meter.fill() != null) {
				// Skinned fill: bezel sprite if the skin has one, else the plain rounded background and border.
				boolean bezel = meter.paintBezel(g2, w, h);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if (!bezel) { g2.setColor(t.vfdBg); g2.fillRoundRect(0, 0, w, h, 6, 6); }
				// The fill area is inset 4 px on each side and 3 px top and bottom, e.g. h = 92
				// gives 86 px, so level 0.5 fills 43 px.
				meter.prepare(g2, w - 8, h - 6, t.accentBright);
				meter.paintLevel(g2, 4, 3, Math.round(level * (h - 6)));
				if (!bezel) { g2.setColor(t.panelBorder); g2.drawRoundRect(0, 0, w-1, h-1, 6, 6); }
				g2.dispose();
				return;
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(t.vfdBg);
			g2.fillRoundRect(0, 0, w, h, 6, 6);
			final int segs = 14, gap = 2;
			// Integer segment height, e.g. h = 92 gives (92 - 6 - 26) / 14 = 4 px. The stack then
			// ends at y = 85, leaving 7 px below it against 3 px above.
			int sh = (h - 6 - gap * (segs - 1)) / segs;
			// Rounded to whole segments, e.g. level 0.5 lights 7 and 0.97 lights all 14.
			int lit = Math.round(level * segs);
			for (int i = 0; i < segs; i++) {
				int y = 3 + (segs - 1 - i) * (sh + gap);   // draw top→bottom, fill from bottom
				boolean on = i < lit;
				Color c;
				// Segments are indexed from the bottom: 12–13 are red, 9–11 amber and 0–8 the
				// accent color.
				if (i >= segs - 2)      c = on ? SEG_RED : t.panelBorder;
				else if (i >= segs - 5) c = on ? SEG_AMBER : t.panelBorder;
				else                    c = on ? t.accentBright : t.panelBorder;
				g2.setColor(c);
				g2.fillRoundRect(4, y, w - 8, sh, 2, 2);
			}
			g2.setColor(t.panelBorder);
			g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
			g2.dispose();

		}
	}
	

}

package FensaLix;

import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Main;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinLed;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class EQPanel extends JPanel {

    public static final float[] BAND_HZ = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    private static final String[] LABELS = {"31","63","125","250","500","1k","2k","4k","8k","16k"};
    private static final int BANDS = BAND_HZ.length;

    private final JSlider[] sliders = new JSlider[BANDS];

    /** Exposes the band sliders. */
    public JSlider[] getSliders() { return sliders; }

    /** This panel has no cut-frequency slider; always null. */
    public JSlider getCutSlider() { return null; }
    private final JLabel[]  valLabels = new JLabel[BANDS];
    private EQProcessor eqProcessor;
    private boolean enabled = true;
    private boolean memAutoLoad = false; // auto-load the per-song preset when a song is set
    private String currentSongHash = null;

    // Skin-aware colors
    private static Color sk_bg()     { return SkinTheme.get().panelBg; }
    private static Color sk_sliderFg(){ return SkinTheme.get().eqFillPos; }
    private static Color sk_labelFg() { return SkinTheme.get().textPrimary; }
    private static Color sk_valFg()   { return SkinTheme.get().vfdOn; }
    // Skin-aware LED colors
    private static Color sk_green()   { return SkinTheme.get().vuGreen; }
    private static Color sk_red()     { return SkinTheme.get().vuRed; }
    private static final Font  SMALL  = new Font("Dialog", Font.PLAIN, 9);

    private final EQCurvePanel curvePanel = new EQCurvePanel();
    // LED buttons — active=lit LED, inactive=dark
    private final EQModeButton eqToggle;     // bypass: active=EQ on, inactive=EQ bypassed
    private final EQModeButton memSaveBtn;   // Add — save preset to DB
    private final EQModeButton memAutoBtn;   // MA — auto-load ON/OFF
    private final EQModeButton resetBtn;

    private boolean suppressPersist = false;

    public EQPanel() { this("karaoke"); }

    public EQPanel(String role) {
        // Null or empty roles fall back to "karaoke", which keeps the preference keys well formed.
        this.role = (role != null && !role.isEmpty()) ? role : "karaoke";
        setBackground(sk_bg());
        setOpaque(true);
        setPreferredSize(new Dimension(280, 170));
        setMinimumSize(new Dimension(240, 150));
        setLayout(new MigLayout("insets 2 2 2 2, gap 2, flowy",
                "[fill,grow]",                       // one column stretching full width
                "[26!][fill,grow][pref]"));          // curve row fixed-height, sliders grow, button bar at preferred height

        // ── Slider strip: 10 vertical sliders, each with its value label above and
        //    its frequency label below, in equal-width column slots. ──
        JPanel sliderBlock = new JPanel(new MigLayout(
                "insets 1 2 1 2, gap 0",
                "[grow,fill][grow,fill][grow,fill][grow,fill][grow,fill]" +
                "[grow,fill][grow,fill][grow,fill][grow,fill][grow,fill]",
                "[13!][fill,grow][13!]"));   // value row, slider column, freq row
        sliderBlock.setBackground(sk_bg());

        for (int i = 0; i < BANDS; i++) {
            final int band = i;
            valLabels[i] = new JLabel("0");
            valLabels[i].setForeground(sk_valFg());
            valLabels[i].setFont(SMALL);
            valLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
            sliderBlock.add(valLabels[i], "cell " + i + " 0, center, growx, wmin 0");

            // Range -120..120 in tenths of a dB, i.e. -12.0 to +12.0 dB, starting flat.
            sliders[i] = new JSlider(JSlider.VERTICAL, -120, 120, 0);
            sliders[i].setBackground(sk_bg());
            sliders[i].setForeground(sk_sliderFg());
            sliders[i].setPaintTicks(false);
            sliders[i].setPaintLabels(false);
            sliders[i].setToolTipText(LABELS[i]+" Hz");
            final JSlider freqRef = sliders[i];
            // Slider change handler. It repaints the curve, updates the value label, feeds gains
            // when allowed, and persists once the drag ends.
            sliders[i].addChangeListener(e -> {
                // Always repaint the curve, independent of the DSP gate below.
                curvePanel.repaint();
                // Slider units are tenths of a dB.
                float db = freqRef.getValue() / 10f;
                // Example: slider value 35 gives 3.5 dB and shows "+3.5"; -120 shows "-12.0"; 0
                // shows "0" with no sign.
                valLabels[band].setText(db == 0 ? "0" : (db > 0 ? "+" : "") + String.format("%.1f", db));
                valLabels[band].setForeground(db > 0 ? sk_valFg() : db < 0 ? new Color(0xFF8800) : sk_valFg());
                // During a drag, only processors that support live gain updates are fed.
                boolean adjusting = freqRef.getValueIsAdjusting();
                boolean liveOk = eqProcessor != null && eqProcessor.supportsLiveGainUpdate();
                // While dragging, the main processor is updated only if it supports live gain
                // updates; the final non-adjusting event always delivers the settled value. Bypass
                // blocks all updates here.
                if (eqProcessor != null && enabled && (!adjusting || liveOk))
                    eqProcessor.setGain(band, db);
                // Followers (secondary EQs) — skip during drag unless safe.
                if (enabled)
                    for (EQProcessor f : followers) {
                        // Each follower is gated on its own live-update support, independent of
                        // the main processor.
                        if (adjusting && !f.supportsLiveGainUpdate()) continue;
                        f.setGain(band, db);
                    }
                // Saving happens only on the settled value and never while resetAll or loading is
                // bulk-setting sliders.
                if (!adjusting && !suppressPersist)
                    saveGlobalPreferences();
            });
            sliderBlock.add(sliders[i], "cell " + i + " 1, growy, growx");

            JLabel freq = new JLabel(LABELS[i]);
            freq.setForeground(sk_labelFg());
            freq.setFont(SMALL);
            freq.setHorizontalAlignment(SwingConstants.CENTER);
            sliderBlock.add(freq, "cell " + i + " 2, center, growx, wmin 0");
        }

        // Curve wrapped in a small inset panel with a lowered bevel, giving a visual gap
        // between the curve row and the panel chrome.
        JPanel curveInner = new JPanel(new MigLayout("insets 1", "[grow,fill]", "[grow,fill]"));
        curveInner.setOpaque(true);
        curveInner.setBackground(SkinTheme.get().vfdBg);
        curveInner.setBorder(BorderFactory.createLoweredBevelBorder());
        curveInner.add(curvePanel, "grow");
        JPanel curveOuter = new JPanel(new MigLayout("insets 2", "[grow,fill]", "[grow,fill]"));
        curveOuter.setOpaque(false);
        curveOuter.add(curveInner, "grow");
        add(curveOuter, "growx, h 32!");

        add(sliderBlock, "growx, growy");

        // ── Button bar: 4-column equal-width grid ──
        // Layout: [EQ bypass] [Reset] [Add] [MA]
        JPanel bottomBar = new JPanel(new MigLayout(
                "insets 1 2 1 2, gap 4",
                "[grow,fill][grow,fill][grow,fill][grow,fill]",
                "[pref]"));
        bottomBar.setBackground(sk_bg());

        // EQ bypass — LED lit when EQ active
        eqToggle = new EQModeButton("EQ", sk_green(), "Enable/bypass EQ");
        eqToggle.setActive(true);
        eqToggle.addActionListener(e -> toggleEQ());
        bottomBar.add(eqToggle, "grow");

        // Reset — zeros all bands
        resetBtn = new EQModeButton("Reset", sk_green(), "Reset all bands to 0 dB");
        resetBtn.addActionListener(e -> { resetAll(); flashButton(resetBtn, 2000); });
        bottomBar.add(resetBtn, "grow");

        // Add — saves current EQ band values for the current song to the database
        memSaveBtn = new EQModeButton("Add", sk_green(), "Save EQ preset for this song to database");
        memSaveBtn.addActionListener(e -> savePresetForCurrentSong());
        bottomBar.add(memSaveBtn, "grow");

        // MA — auto-loads the song's preset when a song is set
        memAutoBtn = new EQModeButton("MA", sk_green(), "Auto-load EQ preset when song plays");
        memAutoBtn.addActionListener(e -> toggleMemAuto());
        bottomBar.add(memAutoBtn, "grow");

        add(bottomBar, "growx");

        // Loading runs after every button exists because it sets the LED states of eqToggle and
        // memAutoBtn.
        loadGlobalPreferences();
    }

    /**
     * Restores the state from before the flash, not a fixed state. Overlapping flashes can restore
     * an earlier flash's lit state.
     */
    private void flashButton(EQModeButton btn, int durationMs) {
        boolean wasActive = btn.isActive();
        btn.setActive(true);
        Timer t = new Timer(durationMs, e -> btn.setActive(wasActive));
        t.setRepeats(false);
        t.start();
    }

    /**
     * LED-style EQ control button — raised bevel, LED indicator on the left, label after it.
     * Active=lit LED with glow, Inactive=dark LED.
     */
    static class EQModeButton extends JButton {
        private static final int LED_R  = 4;
        private static final int LED_PAD = 6;
        private Color ledColor;
        private boolean active = false;

        EQModeButton(String label, Color ledColor, String tip) {
            super(label);
            this.ledColor = ledColor;
            setFont(new Font("Dialog", Font.PLAIN, 9));
            setFocusPainted(false);
            // Left-aligned text; the left border inset leaves room for the LED dot.
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createEmptyBorder(3, 19, 3, 6)));
            setContentAreaFilled(true);
            setToolTipText(tip);
        }

        public void setActive(boolean on) { this.active = on; repaint(); }
        public boolean isActive()         { return active; }

        public void setLedColor(Color c) { this.ledColor = c; repaint(); }

        // Skip the default border when the skin dresses the button.
        @Override protected void paintBorder(Graphics g) {
            if (!SkinLed.dressed(EQModeButton.this))
                super.paintBorder(g);
        }

        @Override protected void paintComponent(Graphics g0) {
            // Skin-aware LED painting takes over when it handles the button.
            if (SkinLed.paint(this, g0, active, 19)) return;
            Graphics2D g = (Graphics2D) g0.create();
            SkinTheme sk = SkinTheme.get();
            g.setColor(active ? sk.eqBg : sk.panelBg);
            g.fillRect(0, 0, getWidth(), getHeight());
            // LED indicator: outer glow + bright center (active) or dim center (inactive)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int cx = 10;
            int cy = getHeight() / 2;
            if (active) {
                Color glow = new Color(ledColor.getRed(), ledColor.getGreen(), ledColor.getBlue(), 60);
                g.setColor(glow);
                g.fillOval(cx - LED_R - 1, cy - LED_R - 1, LED_R*2+2, LED_R*2+2);
                g.setColor(ledColor);
            } else {
                g.setColor(new Color(ledColor.getRed()/5, ledColor.getGreen()/5, ledColor.getBlue()/5));
            }
            g.fillOval(cx - LED_R, cy - LED_R, LED_R*2, LED_R*2);
            if (!active) {
                g.setColor(new Color(30,30,30));
                g.drawOval(cx - LED_R, cy - LED_R, LED_R*2-1, LED_R*2-1);
            }
            // Text with active/inactive color
            g.setFont(getFont());
            g.setColor(active ? sk.vfdOn : sk.textDim);
            FontMetrics fm = g.getFontMetrics();
            // With LED_PAD 6 and LED_R 4 the text starts at x=19, matching the left border inset.
            // The LED center at x=10 is hard-coded and separate from LED_PAD.
            int tx = LED_PAD + LED_R*2 + 5;  // text starts to the right of the dot
            int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(getText(), tx, ty);
            g.dispose();
        }
    }

    // ── Per-song memory ──

    /** Called when a song is loaded. Auto-applies the song's preset if memAuto is on. */
    public void setCurrentSong(String songHash) {
        this.currentSongHash = songHash;
        // Auto-load happens only when MA is on and the database holds a preset for this hash;
        // otherwise the sliders keep their values.
        if (memAutoLoad && Main.eqdb != null && songHash != null && Main.eqdb.hasPreset(songHash))
            applyPreset(Main.eqdb.loadPreset(songHash));
    }

    /** Saves the current EQ settings as the preset for the current song. */
    private void savePresetForCurrentSong() {
        // Null and empty hashes are both treated as no song.
        if (currentSongHash == null || currentSongHash.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "No song is currently loaded.",
                "Add", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (Main.eqdb == null) {
            JOptionPane.showMessageDialog(this, "Database not available.", "Add", JOptionPane.ERROR_MESSAGE);
            return;
        }
        int[] values = getCurrentValues();
        boolean ok = Main.eqdb.savePreset(currentSongHash, values);
        // A failed save gives no message; only success flashes the button.
        if (ok) flashButton(memSaveBtn, 2000);
    }

    /** Toggles memory auto-load; when turned on, applies the current song's preset if one exists. */
    private void toggleMemAuto() {
        // The flag is persisted before any preset is applied, and applying the preset then saves
        // the band values through the listener.
        memAutoLoad = !memAutoLoad;
        memAutoBtn.setActive(memAutoLoad);
        saveGlobalPreferences();
        if (memAutoLoad && Main.eqdb != null && currentSongHash != null && Main.eqdb.hasPreset(currentSongHash))
            applyPreset(Main.eqdb.loadPreset(currentSongHash));
    }

    /**
     * A shorter array sets only the leading bands, and extra entries are ignored. Each setValue
     * goes through the listener, so it persists and feeds the DSP.
     */
    private void applyPreset(int[] values) {
        if (values == null) return;
        for (int i = 0; i < Math.min(BANDS, values.length); i++)
            sliders[i].setValue(values[i]);
    }

    private int[] getCurrentValues() {
        int[] v = new int[BANDS];
        for (int i = 0; i < BANDS; i++) v[i] = sliders[i].getValue();
        return v;
    }

    /**
     * Bypass is done by sending 0 dB to every band rather than detaching the processor, so slider
     * positions survive a toggle and are restored when it is turned back on.
     */
    private void toggleEQ() {
        enabled = !enabled;
        eqToggle.setActive(enabled);
        if (eqProcessor != null)
            for (int i = 0; i < BANDS; i++)
                eqProcessor.setGain(i, enabled ? sliders[i].getValue() / 10f : 0f);
        // Forward the bypass toggle to any secondary EQ followers.
        for (EQProcessor f : followers)
            for (int i = 0; i < BANDS; i++)
                f.setGain(i, enabled ? sliders[i].getValue() / 10f : 0f);
        saveGlobalPreferences();
    }

    // Secondary EQ followers. Slider changes and bypass toggles are broadcast to all
    // registered followers so this panel drives them together with the main processor.
    private final List<EQProcessor> followers =
        new CopyOnWriteArrayList<>();

    /** Registers a secondary EQ processor to receive all gain updates from this panel. */
    public void addFollower(EQProcessor p) {
        // Null is ignored. A follower added twice is kept twice and receives each update twice;
        // removeFollower drops one entry.
        if (p == null) return;
        followers.add(p);
        // Apply current UI state immediately so follower is in sync from the start.
        for (int i = 0; i < BANDS; i++)
            p.setGain(i, enabled ? sliders[i].getValue() / 10f : 0f);
    }

    /** Unregisters a follower. */
    public void removeFollower(EQProcessor p) { followers.remove(p); }

    /** Wire in the live EQ processor; apply current slider values immediately if EQ is enabled. */
    public void setEQProcessor(EQProcessor proc) {
        this.eqProcessor = proc;
        if (enabled)
            for (int i = 0; i < BANDS; i++)
                proc.setGain(i, sliders[i].getValue() / 10f);
    }

    /**
     * Returns null while bypassed, so callers treat a bypassed EQ as absent.
     */
    public EQProcessor getEQProcessor() {
        return enabled ? eqProcessor : null;
    }

    /**
     * Each setValue(0) still triggers the listener, so the processor and followers receive 0 dB
     * per band when enabled.
     */
    private void resetAll() {
        // suppressPersist blocks per-slider saveGlobalPreferences() calls; one save at the end.
        // eqProcessor.setGain() is not gated.
        suppressPersist = true;
        try {
            for (int i = 0; i < BANDS; i++) sliders[i].setValue(0);
        } finally {
            suppressPersist = false;
        }
        saveGlobalPreferences();
    }

    // ── Persistence ──
    // Role-scoped EQ preference keys: each EQPanel instance keeps its own band values,
    // enabled flag and mem-auto flag.
    private final String role;

    /**
     * Keys are scoped by role, e.g. role "karaoke" band 3 becomes "eq.karaoke.band.3", so two
     * panels with different roles do not share settings.
     */
    private String kBand(int i)    { return "eq." + role + ".band." + i; }
    private String kEnabled()      { return "eq." + role + ".enabled"; }
    private String kMemAuto()      { return "eq." + role + ".memAuto"; }

    private void saveGlobalPreferences() {
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        for (int i = 0; i < BANDS; i++) cfg.setInt(kBand(i), sliders[i].getValue());
        cfg.setBool(kEnabled(), enabled);
        cfg.setBool(kMemAuto(), memAutoLoad);
    }

    /**
     * Migration runs only while this role has no "enabled" key; once written, the shared "eq.*"
     * keys and the registry keys are never read again. Shared keys win over registry keys when
     * both exist.
     */
    private void loadGlobalPreferences() {
        // suppressPersist prevents a save for every slider set while loading.
        suppressPersist = true;
        try {
            WindowLayoutConfig cfg = WindowLayoutConfig.get();
            // Migration from the shared, role-less "eq.*" keys into this role's slot.
            boolean hasRoleCfg = cfg.getString(kEnabled(), null) != null;
            if (!hasRoleCfg && cfg.getString("eq.enabled", null) != null) {
                for (int i = 0; i < BANDS; i++)
                    cfg.setInt(kBand(i), cfg.getInt("eq.band." + i, 0));
                cfg.setBool(kEnabled(), cfg.getBool("eq.enabled", true));
                cfg.setBool(kMemAuto(), cfg.getBool("eq.memAuto", false));
                System.out.println("[EQ] Migrated '" + role + "' EQ from shared v2.0.30 keys");
            }
            // Otherwise migrate from the old Preferences registry keys ("eq_enabled" style)
            //   into this role's slot.
            else if (!hasRoleCfg) {
                Preferences prefs =
                    Preferences.userNodeForPackage(EQPanel.class);
                if (prefs.get("eq_enabled", null) != null) {
                    for (int i = 0; i < BANDS; i++)
                        cfg.setInt(kBand(i), prefs.getInt("eq_band_" + i, 0));
                    cfg.setBool(kEnabled(), prefs.getBoolean("eq_enabled", true));
                    cfg.setBool(kMemAuto(), prefs.getBoolean("eq_mem_auto", false));
                    System.out.println("[EQ] Migrated '" + role + "' EQ from registry");
                }
            }
            // Read back using this panel's role-scoped keys.
            for (int i = 0; i < BANDS; i++)
                sliders[i].setValue(cfg.getInt(kBand(i), 0));
            // enabled is assigned after the sliders are set, so during loading the listener still
            // sees the constructor's default of true.
            enabled = cfg.getBool(kEnabled(), true);
            memAutoLoad = cfg.getBool(kMemAuto(), false);
            eqToggle.setActive(enabled);
            memAutoBtn.setActive(memAutoLoad);
        } finally {
            suppressPersist = false;
        }
    }

    // ── Inner: live EQ curve ──
    class EQCurvePanel extends JPanel {
        EQCurvePanel() { setOpaque(true); }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            Color bg = SkinTheme.get().vfdBg;
            // SkinEngine override — fall back to solid themed bg.
            if (!SkinEngine.paint(this, g, "normal")) {
                g.setColor(bg);
                g.fillRect(0, 0, w, h);
            }

            // Center line (0 dB), 1px solid
            g.setColor(new Color(
                Math.min(255, bg.getRed()   + 20),
                Math.min(255, bg.getGreen() + 20),
                Math.min(255, bg.getBlue()  + 20)));
            int mid = h / 2;
            g.setStroke(new BasicStroke(1f));
            g.drawLine(0, mid, w, mid);

            int n = BANDS;
            // Guards painting before the sliders are created.
            if (sliders[0] == null) { g.dispose(); return; }

            float[] px = new float[n];
            float[] py = new float[n];
            // Integer division can leave up to n-1 unused pixels at the right edge, e.g. w=285
            // gives slotW=28 and the last node at x=266.
            int slotW = w / n;
            for (int i = 0; i < n; i++) {
                px[i] = slotW * i + slotW / 2f;
                // Full scale of ±120 maps to the half-height minus a 3px margin, keeping nodes
                // inside the panel.
                float norm = sliders[i].getValue() / 120f;
                py[i] = mid - norm * (h / 2f - 3f);
            }

            Path2D.Float curve = new Path2D.Float();
            Path2D.Float area  = new Path2D.Float();

            curve.moveTo(px[0], py[0]);
            area.moveTo(0, mid);
            area.lineTo(px[0], py[0]);

            // Catmull-Rom spline through slider points
            for (int i = 0; i < n - 1; i++) {
                // At the ends the neighbouring point is duplicated, so the spline starts and ends
                // without overshoot.
                float x0 = i > 0     ? px[i-1] : px[0];
                float y0 = i > 0     ? py[i-1] : py[0];
                float x1 = px[i],    y1 = py[i];
                float x2 = px[i+1],  y2 = py[i+1];
                float x3 = i < n-2  ? px[i+2] : px[n-1];
                float y3 = i < n-2  ? py[i+2] : py[n-1];
                // Catmull-Rom segments are converted to cubic Bézier control points, with tangents
                // of (next - previous) / 6.
                float cp1x = x1 + (x2 - x0) / 6f, cp1y = y1 + (y2 - y0) / 6f;
                float cp2x = x2 - (x3 - x1) / 6f, cp2y = y2 - (y3 - y1) / 6f;
                curve.curveTo(cp1x, cp1y, cp2x, cp2y, x2, y2);
                area.curveTo(cp1x, cp1y, cp2x, cp2y, x2, y2);
            }
            // The fill is closed down to the center line, so boosts fill above it and cuts fill
            // below.
            area.lineTo(px[n-1], mid);
            area.lineTo(0, mid);
            area.closePath();

            // Translucent fill between curve and center line
            Color cc = SkinTheme.get().waveformPlayed;
            g.setColor(new Color(cc.getRed(), cc.getGreen(), cc.getBlue(), 45));
            g.fill(area);

            // Curve line
            g.setColor(cc);
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(curve);

            // Node dots at each band
            for (int i = 0; i < n; i++)
                g.fillOval((int)px[i] - 2, (int)py[i] - 2, 4, 4);

            // Retro digital grid — dark dot matrix over top of everything
            g.setColor(new Color(0, 0, 0, 140));
            int spacing = 3, dotR = 1;
            for (int y = spacing / 2; y < h; y += spacing)
                for (int x = spacing / 2; x < w; x += spacing)
                    g.fillOval(x - dotR, y - dotR, dotR * 2, dotR * 2);

            g.dispose();
        }
    }

    /** Registers skin-editor ids for the panel and its controls under the given prefix. */
    public void registerSkinIds(String prefix) {
        SkinIds.reg(this, prefix + ".plate", SkinKind.PLATE, SkinState.STATIC);
        // Ids use the display labels, e.g. prefix + ".band.1k", so renaming a label changes the
        // skin id.
        for (int i = 0; i < sliders.length && i < LABELS.length; i++) {
            SkinIds.reg(sliders[i], prefix + ".band." + LABELS[i], SkinKind.VERTICAL_FADER, SkinState.CONTROL);
            SkinIds.reg(valLabels[i], prefix + ".value." + LABELS[i], SkinKind.TEXT, SkinState.STATIC);
        }
        SkinIds.reg(curvePanel, prefix + ".curve", SkinKind.EQ_CURVE, SkinState.STATIC);
        SkinIds.reg(eqToggle, prefix + ".bypass", SkinKind.LED, SkinState.TOGGLE);
        SkinIds.reg(resetBtn, prefix + ".reset", SkinKind.BUTTON, SkinState.BUTTON);
        SkinIds.reg(memSaveBtn, prefix + ".add", SkinKind.BUTTON, SkinState.BUTTON);
        SkinIds.reg(memAutoBtn, prefix + ".memAuto", SkinKind.LED, SkinState.TOGGLE);
    }
}

package FensaLix;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Dj.AutoDj;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.RunMode;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinLed;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;
import FensaLix.SmartCrossfade.CrossfadeMode;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Crossfade control panel:
 *  - a slider for the fader position,
 *  - 3 mode buttons: SILENCE, NO KARAOKE, MANUAL (on DJ the first one is the Auto DJ arm button
 *    and the other two are not shown).
 *
 * On Karaoke the slider drives the {@link SmartCrossfade} manual level; on DJ it drives the
 * {@link DeckMixer} crossfader. The Karaoke mix mode is persisted per player via
 * {@link RunMode#scoped RunMode.scoped}(class).
 */
public class CrossfadePanel extends JPanel {

    private final JSlider slider;
    private final ModeButton btnSilence;
    private final ModeButton btnNoKaraoke;
    private final ModeButton btnManual;

    /**
     * On DJ the {@code btnSilence} button is the <b>Auto DJ</b> arm button: toggles
     * {@link AutoDj} arm/disarm on the current {@link DeckMixer#autoDj()}. Null on Karaoke.
     */
    private final ModeButton btnAutoDj;

    /** Preference key for the persisted crossfade mix mode. */
    private static final String PREF_MODE = "crossfade_mode";
    /** Key under which the karaoke crossfade mode lived in the pre-scoping preferences node. */
    private static final String LEGACY_PREF_MODE = "crossfade_mode";

    /**
     * A fresh scoped node on every call; the mode key is kept apart per run mode.
     */
    private static Preferences cfPrefs() {
        return RunMode.scoped(CrossfadePanel.class);
    }

    /** Read the crossfade mode: scoped key first; if absent on Karaoke, fall back to the legacy node. */
    private static String readSavedMode() {
        // Any stored value wins, even one that is not a CrossfadeMode name. Callers parse it with
        // valueOf and catch the failure.
        try { String v = cfPrefs().get(PREF_MODE, null); if (v != null) return v; } catch (Exception ignore) {}
        if (RunMode.isKaraoke()) {
            try {
                // The legacy key is only read, never written or removed. Until a mode is saved to
                // the scoped node, this read and its log line repeat on every startup.
                String legacy = Preferences.userNodeForPackage(Main.class).get(LEGACY_PREF_MODE, null);
                if (legacy == null) return CrossfadeMode.SILENCE.name();
                System.out.println("[CrossfadePanel] migrated mode from legacy node: " + legacy);
                return legacy;
            } catch (Exception ignore) { return CrossfadeMode.SILENCE.name(); }
        }
        return CrossfadeMode.SILENCE.name();
    }
    /** Persist the crossfade mode to the scoped key only - never the legacy karaoke node. */
    private static void writeSavedMode(CrossfadeMode m) {
        try {
            cfPrefs().put(PREF_MODE, m.name());
        } catch (Exception ignore) {
            System.err.println("[WARN] Caught " + ignore.getMessage());
        }
    }

    private SmartCrossfade crossfade;
    /**
     * Set only while the timer writes an engine value into the slider. It makes the change
     * listener return early, so a programmatic setValue is not echoed back to the mixer or
     * SmartCrossfade.
     */
    private boolean updatingFromEngine = false; // prevent feedback loop

    public CrossfadePanel() {
        setOpaque(false);
        setLayout(new MigLayout("insets 2, gap 4", "[grow,fill]", "[pref][pref]"));

        // Fader — on DJ it sweeps DeckMixer's crossfader (deck A↔B, constant power);
        // on Karaoke it sets the manual karaoke/filler level.
        slider = new JSlider(0, 0, 100, 0);
        slider.setPaintTicks(false); slider.setPaintLabels(false);
        slider.setOpaque(false);
        slider.setToolTipText(RunMode.isDj()
                ? "Crossfade Deck A <-> Deck B (constant power)"
                : "Crossfade (left=karaoke, right=filler)");
        slider.setValue(KaraokeConfigPane.CROSSFADE_POSITION);
        slider.addChangeListener(e -> {
            // Without this guard the 100 ms sync would register as a manual touch on DJ and take
            // the fader back from Auto DJ.
            if (updatingFromEngine) return;
            if (RunMode.isDj()) {
                DeckMixer mix = DeckMixer.get();
                if (mix != null) {
                    // A manual move takes the fader back from Auto DJ.
                    mix.autoDj().onManualTouch();
                    // Divides by 100 to map the 0..100 slider onto 0..1, for example 75 becomes
                    // 0.75f.
                    mix.crossfader().setPosition(slider.getValue() / 100f);
                }
            } else if (crossfade != null && crossfade.getMode() == CrossfadeMode.MANUAL) {
                crossfade.setManualLevel(slider.getValue() / 100f);
                KaraokeConfigPane.CROSSFADE_POSITION = slider.getValue();
            }
        });
        // Transparent overlay that paints the "CROSSFADER" label over the slider, leaving the knob clear.
        JPanel sliderOverlay = new JPanel(new MigLayout("insets 0", "[grow,fill]", "[grow,fill]")) {
            @Override protected void paintChildren(Graphics g) {
                super.paintChildren(g);
                Graphics2D g2 = (Graphics2D) g.create();
                int sliderX = slider.getX();
                int sliderY = slider.getY();
                int sliderW = slider.getWidth();
                int sliderH = slider.getHeight();
                // Knob bounds in panel coordinates
                int min = slider.getMinimum(), max = slider.getMaximum(), val = slider.getValue();
                int knobW = sliderH, knobH = sliderH;
                // Maps the 0..100 value onto the track, treating the knob as a square as tall as
                // the slider. Example: width 200, height 20, value 50 gives an offset of 0.5 * 180
                // = 90 px. A zero range (max == min) would divide by zero.
                int knobX = sliderX + (int)((double)(val - min) / (max - min) * (sliderW - knobW));
                int knobY = sliderY;
                // Knob hole rect (2px margin around knob)
                int pad = 2;
                java.awt.Rectangle knobRect = new java.awt.Rectangle(knobX - pad, knobY - pad, knobW + pad * 2, knobH + pad * 2);
                // Clip everything EXCEPT knob hole
                java.awt.Rectangle full = g2.getClipBounds() != null ? g2.getClipBounds() : getBounds();
                java.awt.geom.Area clipArea = new java.awt.geom.Area(full);
                clipArea.subtract(new java.awt.geom.Area(knobRect));
                g2.setClip(clipArea);
                g2.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
                g2.setColor(SkinTheme.get().vfdOn);
                FontMetrics fm = g2.getFontMetrics();
                String lbl = "CROSSFADER";
                g2.drawString(lbl, (getWidth() - fm.stringWidth(lbl)) / 2, (getHeight() + fm.getAscent()) / 2 - 2);
                g2.dispose();
            }
        };
        sliderOverlay.setOpaque(false);
        sliderOverlay.add(slider, "grow");
        // The overlay clip follows the knob, so the label must repaint on every value change.
        slider.addChangeListener(e -> sliderOverlay.repaint());
        add(sliderOverlay, "growx, wrap");

        // Mode buttons row
        JPanel btnRow = new JPanel(new MigLayout("insets 0, gap 3", "[grow,fill][grow,fill][grow,fill]", "[pref]"));
        btnRow.setOpaque(false);
        btnSilence    = new ModeButton("Silence");
        btnNoKaraoke  = new ModeButton("No Karaoke");
        btnManual     = new ModeButton("Manual");

        if (RunMode.isDj()) {
            // Slot 1 = Auto DJ arm button, spanning the whole row.
            btnAutoDj = btnSilence;
            btnAutoDj.setText("AUTO DJ");
            btnAutoDj.setToolTipText("Arm Auto DJ: unattended crossfades from the crate. Any touch on "
                    + "this fader, a deck's transport, or a deck's tempo fader yields it back instantly.");
            btnAutoDj.addActionListener(e -> {
                DeckMixer mix = DeckMixer.get();
                if (mix == null) return;
                AutoDj auto = mix.autoDj();
                if (auto.state() == AutoDj.State.OFF) {
                    auto.arm();
                } else {
                    auto.disarm();
                }
            });
            btnRow.add(btnAutoDj, "grow, span 3");
        } else {
            btnAutoDj = null;
            btnSilence.addActionListener(e -> setMode(CrossfadeMode.SILENCE));
            btnNoKaraoke.addActionListener(e -> setMode(CrossfadeMode.NO_KARAOKE));
            btnManual.addActionListener(e -> setMode(CrossfadeMode.MANUAL));
            btnRow.add(btnSilence, "grow");
            btnRow.add(btnNoKaraoke, "grow");
            btnRow.add(btnManual, "grow");
        }
        add(btnRow, "growx");

        // Defaults. On Karaoke restore the saved mode; on DJ the fader is always draggable.
        if (!RunMode.isDj()) {
            // An unknown stored name makes valueOf throw, and the panel falls back to SILENCE.
            try { applyModeToUI(CrossfadeMode.valueOf(readSavedMode())); } catch (Exception e) { applyModeToUI(CrossfadeMode.SILENCE); }
        } else {
            slider.setEnabled(true);
        }

        // Engine → UI sync every 100 ms.
        new Timer(100, e -> updateSliderFromEngine()).start();
    }

    /** Current fader position (0..100). */
    public int getSliderValue() { return slider.getValue(); }

    /** Moves the fader; the slider's change listeners run as for any other move. */
    public void setSliderValue(int v) { slider.setValue(v); }

    /** Clicks the Auto DJ arm button. Returns false on Karaoke (no button). */
    public boolean pressAutoDjButton() {
        if (btnAutoDj == null) return false;
        // Zero press time fires the action listener at once, so it toggles arm and disarm exactly
        // like a user click.
        btnAutoDj.doClick(0);
        return true;
    }

    /** Sets the SmartCrossfade this panel controls; on Karaoke it also applies the saved mode. */
    public void setCrossfade(SmartCrossfade cf) {
        crossfade = cf;
        if (cf == null) return;
        // On DJ the SmartCrossfade keeps its own mode, and the saved Karaoke mode is not applied.
        if (RunMode.isDj()) return; // the saved mode only applies to Karaoke
        try {
            CrossfadeMode m = CrossfadeMode.valueOf(readSavedMode());
            cf.setManualLevel(slider.getValue() / 100f);
            cf.setMode(m);
            applyModeToUI(m);
        } catch (Exception e) {
            // If the stored name is unreadable, the UI shows whatever mode the engine already has
            // and leaves it alone.
            applyModeToUI(cf.getMode());
        }
    }

    private void setMode(CrossfadeMode m) {
        // Manual starts at the level the fader shows: a drag is all the slider listener sends.
        if (crossfade != null) crossfade.setManualLevel(slider.getValue() / 100f);
        if (crossfade != null) crossfade.setMode(m);
        applyModeToUI(m);
        // writeSavedMode already catches its own exceptions, so this outer catch only sees errors
        // thrown outside it.
        try {
            writeSavedMode(m); // persist selected mix mode
        } catch (Exception ignore) {
            System.err.println("[WARN] Caught " + ignore.getMessage());
        }
    }

    private void applyModeToUI(CrossfadeMode m) {
        // Light the LED of the active mode; the slider is only usable in MANUAL.
        btnSilence.setActive(m == CrossfadeMode.SILENCE);
        btnNoKaraoke.setActive(m == CrossfadeMode.NO_KARAOKE);
        btnManual.setActive(m == CrossfadeMode.MANUAL);
        slider.setEnabled(m == CrossfadeMode.MANUAL);
    }

    private void updateSliderFromEngine() {
        if (RunMode.isDj()) {
            // Follow the mixer crossfader (e.g. while Auto DJ sweeps it); the flag keeps
            // the slider listener from pushing the value back.
            DeckMixer mix = DeckMixer.get();
            if (mix != null) {
                updatingFromEngine = true;
                // Scales the 0..1 mixer position to 0..100 with rounding, for example 0.333
                // becomes 33.
                slider.setValue(Math.round(mix.crossfader().position() * 100f));
                updatingFromEngine = false;
            }
            updateAutoDjButton();
            return;
        }
        // Karaoke: in MANUAL the slider drives the engine; otherwise show the engine-computed filler level.
        if (crossfade == null) return;
        // In MANUAL the slider is the source of truth. Writing the engine value back here would
        // fight the user's drag.
        if (crossfade.getMode() != CrossfadeMode.MANUAL) {
            updatingFromEngine = true;
            slider.setValue(Math.round(crossfade.getFillerLevel() * 100f));
            updatingFromEngine = false;
        }
    }

    /** Mirror the AutoDj state onto the arm button - DJ mode only. Any state other than OFF lights it. */
    private void updateAutoDjButton() {
        if (btnAutoDj == null) return;
        DeckMixer mix = DeckMixer.get();
        // Treats any state other than OFF as lit, including any transitional state.
        boolean armed = mix != null && mix.autoDj().state() != AutoDj.State.OFF;
        btnAutoDj.setActive(armed);
    }

    @Override protected void paintComponent(Graphics g) {
        g.setColor(SkinTheme.get().panelBg);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }

    // Custom toggle button with LED-style indicator
    static class ModeButton extends JButton {
        private boolean active = false;
        ModeButton(String label) {
            super(label);
            setFont(new Font("Dialog", Font.PLAIN, 9));
            setFocusPainted(false);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createEmptyBorder(3, 19, 3, 6)));
            setContentAreaFilled(true);
        }
        public void setActive(boolean on) { active = on; repaint(); }
        private static final int LED_R = 4;
        private static final int LED_PAD = 6;
        @Override protected void paintBorder(Graphics g) { if (!SkinLed.dressed(this)) super.paintBorder(g); }
        @Override protected void paintComponent(Graphics g) {
            // When the skin paints the button itself, the built-in LED drawing is skipped. 19
            // matches the left inset of the border.
            if (SkinLed.paint(this, g, active, 19)) return;
            Graphics2D g2 = (Graphics2D) g.create();
            SkinTheme sk = SkinTheme.get();
            // Background
            g2.setColor(active ? sk.eqBg : sk.panelBg);
            g2.fillRect(0, 0, getWidth(), getHeight());
            // LED dot
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int cx = LED_PAD + LED_R, cy = getHeight()/2;
            g2.setColor(active ? sk.vfdOn : sk.vfdOff);
            g2.fillOval(cx - LED_R, cy - LED_R, LED_R*2, LED_R*2);
            if (active) {
                g2.setColor(sk.vfdGlow != null ? sk.vfdGlow : sk.vfdOn.brighter());
                g2.setStroke(new BasicStroke(1));
                g2.drawOval(cx - LED_R - 1, cy - LED_R - 1, (LED_R+1)*2, (LED_R+1)*2);
            }
            // Label, starting at the left border inset
            g2.setFont(getFont());
            g2.setColor(active ? sk.vfdOn : sk.textDim);
            FontMetrics fm = g2.getFontMetrics();
            // Matches the 19 px left empty border, so the label clears the LED: 6 px pad plus 8 px
            // dot.
            int tx = 19;
            int ty = (getHeight() - fm.getHeight())/2 + fm.getAscent();
            g2.drawString(getText(), tx, ty);
            g2.dispose();
        }
    }

    /** Registers the fader and the mode buttons with the skin:
     *  - the slider as the crossfader control ({@code dj.crossfader} or {@code mix.crossfader}),
     *  - on DJ the Auto DJ button, on Karaoke the 3 mode buttons, as LED toggles. */
    public void registerSkinIds(boolean dj) {
        SkinIds.reg(slider, dj ? "dj.crossfader" : "mix.crossfader", SkinKind.CROSSFADER, SkinState.CONTROL);
        if (dj) {
            // On Karaoke btnAutoDj is null, so calling this with dj=true there would pass null to
            // the skin registry.
            SkinIds.reg(btnAutoDj, "dj.auto", SkinKind.LED, SkinState.TOGGLE);
        } else {
            SkinIds.reg(btnSilence, "mix.mode.silence", SkinKind.LED, SkinState.TOGGLE);
            SkinIds.reg(btnNoKaraoke, "mix.mode.noKaraoke", SkinKind.LED, SkinState.TOGGLE);
            SkinIds.reg(btnManual, "mix.mode.manual", SkinKind.LED, SkinState.TOGGLE);
        }
    }
}

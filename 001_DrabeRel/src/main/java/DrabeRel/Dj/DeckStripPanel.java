package DrabeRel.Dj;

import DrabeRel.Config.Knob;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.SliderGlide;

import FensaLix.EQProcessor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * One deck's control strip: a three-band EQ, the tempo section (fader,
 * readout, range), and the action buttons (key lock, sync, cue, cue level).
 *
 * <p>Owns no audio — it talks to a {@link Deck} and the {@link DeckMixer}.</p>
 */
public final class DeckStripPanel extends JPanel {

    /* ── EQ layout ───────────────────────────────────────────────────────
     *
     * The EQ processor has ten bands. A DJ deck has three, so HI owns the
     * top three bands, MID the middle four, LOW the bottom three. */

    /** Bottom three bands — sub-bass and bass. */
    private static final int[] LOW_BANDS = {0, 1, 2};
    /** Middle four bands — low-mid through mid-high. */
    private static final int[] MID_BANDS = {3, 4, 5, 6};
    /** Top three bands — presence, sibilance and air. */
    private static final int[] HI_BANDS  = {7, 8, 9};

    /** Largest boost or cut a knob applies, in dB. */
    private static final float EQ_DB = 12f;

    /** The tempo fader's travel from centre to either end, in steps. */
    private static final int TEMPO_STEPS = 1000;
    private static final int BTN_W = 56;

    private final Deck       deck;
    private final DeckMixer  mixer;

    /* ── EQ controls ─────────────────────────────────────────────────────
     *
     * Three knobs on the clockwise 0..1 control scale. Centre is flat
     * (0 dB); all the way left is -12 dB (see {@link #EQ_DB}). */
    private final Knob  hi  = new Knob("", 0.5);
    private final Knob  mid = new Knob("", 0.5);
    private final Knob  low = new Knob("", 0.5);
    // Each knob's gain readout, in dB.
    private final JLabel hiVal  = new JLabel("0");
    private final JLabel midVal = new JLabel("0");
    private final JLabel lowVal = new JLabel("0");

    /* ── Tempo controls ─────────────────────────────────────────────────
     *
     * The tempo fader sits at centre when no adjustment is applied; the
     * readout beside it shows the tempo change as a percentage. */
    private final JSlider       tempo         = new JSlider(SwingConstants.VERTICAL, -TEMPO_STEPS, TEMPO_STEPS, 0);
    private final JLabel        tempoReadout  = new JLabel("+0.00%");
    private final JToggleButton rangeBtn      = new JToggleButton("±8");

    /* ── Action buttons ─────────────────────────────────────────────────── */
    private final JToggleButton keyBtn  = new JToggleButton("KEYLOCK");
    private final JToggleButton syncBtn = new JToggleButton("SYNC");

    /** Pre-listen this deck on the cue output. */
    private final JToggleButton cueBtn = new JToggleButton("CUE");
    /** Level of this deck in the cue mix. */
    private final Knob  cueLevel = new Knob("", 1.0);

    /** This deck's EQ processor, or null until one is attached. */
    private volatile EQProcessor eq;

    /** Set while the panel updates its own controls, so their listeners ignore the change. */
    private boolean syncingUi;

    private static final int KNOB_PX = 40;

    /* ── Lifecycle ─────────────────────────────────────────────────────── */

    public DeckStripPanel(DeckMixer mixer, Deck deck) {
        this.mixer = mixer;
        this.deck  = deck;

        SkinTheme sk = SkinTheme.get();
        setBackground(sk.panelBg);
        setOpaque(true);
        setPreferredSize(new Dimension(280, 170));
        setMinimumSize(new Dimension(240, 124));
        setLayout(new MigLayout("insets 2, gap 3",
            "[grow][pref][pref]",
            "[grow,fill]"));

        add(buildEqBlock(sk),   "cell 0 0, growy, alignx center");
        add(buildTempoBlock(sk),"cell 1 0, growy");
        add(buildButtons(sk),   "cell 2 0, growy");

        // Brings every control in line with the deck and mixer before the panel is first shown.
        refresh();
    }

    /** The deck this strip controls. */
    public Deck deck() { return deck; }

    /** The tempo fader. */
    JSlider tempoSlider() { return tempo; }

    /** The tempo readout's text — the deck's own percentage, rendered. */
    String tempoReadout() { return tempoReadout.getText(); }

    /** The KEYLOCK toggle. */
    JToggleButton keyButton()  { return keyBtn; }
    /** The SYNC toggle. */
    JToggleButton syncButton() { return syncBtn; }

    /* ── EQ ─────────────────────────────────────────────────────────────── */

    private JPanel buildEqBlock(SkinTheme sk) {
        JPanel p = new JPanel(new MigLayout("insets 0, gap 2 0",
            "[pref][pref]", "[grow,fill][grow,fill][grow,fill]"));
        p.setBackground(sk.panelBg);

        addEqRow(p, sk, hi,  HI_BANDS,  "HI",  "High", hiVal,  0);
        addEqRow(p, sk, mid, MID_BANDS, "MID", "Mid",  midVal, 1);
        addEqRow(p, sk, low, LOW_BANDS, "LOW", "Low",  lowVal, 2);
        return p;
    }

    private void addEqRow(JPanel p, SkinTheme sk, Knob k, int[] bands, String caption, String tip,
                          JLabel value, int row) {
        k.setPreferredSize(new Dimension(KNOB_PX, KNOB_PX));
        k.setMinimumSize(new Dimension(KNOB_PX, KNOB_PX));
        wireEqKnob(k, bands, tip, value);
        p.add(k, "cell 0 " + row + ", w " + KNOB_PX + "!, h " + KNOB_PX + "!");

        JPanel text = new JPanel(new MigLayout("insets 0, gap 0, flowy", "[left]", "[][]"));
        text.setBackground(sk.panelBg);
        JLabel name = new JLabel(caption);
        name.setForeground(sk.textPrimary);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 9f));
        value.setForeground(sk.vfdOn);
        value.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
        text.add(name);
        text.add(value);
        p.add(text, "cell 1 " + row + ", aligny center");
    }

    /**
     * Wires one knob to its bands and its dB readout.
     */
    private void wireEqKnob(Knob k, int[] bands, String what, JLabel value) {
        k.setResetValue(0.5);
        k.setBipolar(true);
        k.setToolTipText(what + " — double-click for flat");
        k.setDisplay("");

        value.setText("0");
        k.setListener(v -> {
            // Updates the panel makes to its own knobs must not be pushed back to the processor.
            if (syncingUi) return;
            value.setText(dbLabel(knobDb(v)));
            EQProcessor p = eq;
            // A processor that cannot take live updates only gets the gain on release, while the
            // readout still follows the knob.
            if (p != null && p.supportsLiveGainUpdate()) {
                push(bands, knobDb(v));
            }
        });
        // Releasing always pushes the final gain, even when the processor
        // cannot take live updates while the knob moves.
        k.setReleaseListener(() -> push(bands, knobDb(k.getValue())));
    }

    /** Map a knob's 0..1 travel onto -{@link #EQ_DB}..+{@link #EQ_DB} dB. Centre is 0. */
    private static float knobDb(double v) {
        // With EQ_DB at 12, a knob value of 0.75 gives (0.25 * 2 * 12) = +6 dB, 0 gives -12 dB and
        // 1 gives +12 dB.
        return (float) ((v - 0.5) * 2 * EQ_DB);
    }

    private static String dbLabel(float db) {
        // Values within 0.05 dB of centre read as "0", so a knob a hair off centre never shows
        // "-0" or "+0".
        if (Math.abs(db) < 0.05f) return "0";
        return (db > 0 ? "+" : "") + String.format("%.0f", db);
    }

    private void push(int[] bands, float db) {
        // Read once into a local because the volatile field can be swapped between the null check
        // and the loop.
        EQProcessor p = eq;
        if (p == null) return;
        for (int b : bands) p.setGain(b, db);
    }

    /**
     * Attach this deck's EQ processor and push the current knob gains to it.
     */
    public void setEQProcessor(EQProcessor proc) {
        // The field is written before the null check so a null detaches the processor; later
        // pushes then do nothing.
        this.eq = proc;
        if (proc == null) return;
        // Knobs may have moved before a processor was attached, so their current gains are pushed
        // now rather than waiting for the next move.
        push(HI_BANDS,  knobDb(hi.getValue()));
        push(MID_BANDS, knobDb(mid.getValue()));
        push(LOW_BANDS, knobDb(low.getValue()));
    }

    /* ── Tempo ──────────────────────────────────────────────────────────── */

    private JPanel buildTempoBlock(SkinTheme sk) {
        JPanel p = new JPanel(new MigLayout("insets 0, gap 1, flowy",
            "[center]", "[pref][grow,fill][pref][pref]"));
        p.setBackground(sk.panelBg);

        JLabel cap = new JLabel("TEMPO");
        cap.setForeground(sk.textPrimary);
        cap.setFont(cap.getFont().deriveFont(Font.BOLD, 8f));
        p.add(cap, "center");

        // The slider is vertical — a pitch fader moves up and down.
        // Centre is zero adjustment; drag UP for a faster tempo.
        tempo.setBackground(sk.panelBg);
        tempo.setToolTipText("Tempo — drag to beatmatch; double-click glides back to 0.00%");
        tempo.addChangeListener(e -> {
            // Ignore the moves refreshTempo makes itself.
            if (syncingUi) return;
            // A tempo move by hand counts as a manual touch for auto-DJ.
            mixer.autoDj().onManualTouch();
            // The fader's ±1000 steps scale onto the current range: with ±8%, a value of 500 sets
            // +4% and 1000 sets +8%.
            deck.setTempoPercent(tempo.getValue() / (double) TEMPO_STEPS * deck.tempoRangePercent());
            refreshTempo();
        });
        // Double-click glides the fader back to 0.
        SliderGlide.onDoubleClick(tempo, 0, this::tempoGlideMs);
        p.add(tempo, "growy, w 40!");

        tempoReadout.setForeground(sk.vfdOn);
        tempoReadout.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
        tempoReadout.setHorizontalAlignment(SwingConstants.CENTER);
        tempoReadout.setToolTipText("Tempo change from the recorded speed");
        p.add(tempoReadout, "center, w 52!");

        styleToggle(rangeBtn, sk);
        rangeBtn.setToolTipText("Fader travel: ±8% or ±16%");
        rangeBtn.addActionListener(e -> {
            // Only two ranges exist: selected is ±16, unselected is ±8.
            deck.setTempoRangePercent(rangeBtn.isSelected() ? 16 : 8);
            saveTempoPrefs();
            refreshTempo();
        });
        p.add(rangeBtn, "center, w 40!, h 15!");
        return p;
    }

    /* ── Action buttons ─────────────────────────────────────────────────── */

    private JPanel buildButtons(SkinTheme sk) {
        JPanel p = new JPanel(new MigLayout("insets 0, gap 2, flowy",
            "[fill]", "[pref][pref][pref]push"));
        p.setBackground(sk.panelBg);

        styleToggle(keyBtn, sk);
        keyBtn.setToolTipText("Key lock — hold the recorded key through a tempo change. "
            + "Off = pitch follows tempo, like a turntable.");
        keyBtn.addActionListener(e -> {
            deck.setKeyLock(keyBtn.isSelected());
            saveTempoPrefs();
        });
        p.add(keyBtn, "w " + BTN_W + "!, h 20!");

        styleToggle(syncBtn, sk);
        syncBtn.setToolTipText("Match the other deck's tempo and beat");
        syncBtn.addActionListener(e -> {
            // Stop any glide in progress so it does not fight the synced tempo.
            SliderGlide.cancel(tempo);
            // SYNC always targets the other of the two decks.
            Deck other = mixer.deck(deck.id() == Deck.Id.A ? Deck.Id.B : Deck.Id.A);
            if (syncBtn.isSelected()) Sync.engage(deck, other);
            else                      Sync.disengage(deck);
            refreshTempo();
        });
        p.add(syncBtn, "w " + BTN_W + "!, h 20!");

        styleToggle(cueBtn, sk);
        cueBtn.setToolTipText("Pre-listen this deck on the cue output");
        cueBtn.addActionListener(e -> deck.setCued(mixer.cue(), cueBtn.isSelected()));
        p.add(cueBtn, "w " + BTN_W + "!, h 20!");

        // This deck's level in the cue mix.
        cueLevel.setResetValue(1.0);
        // Set silently so the initial value is not echoed back to the mixer.
        cueLevel.setValueSilent(mixer.cueLevel(deck.id()));
        cueLevel.setListener(v -> {
            if (syncingUi) return;
            mixer.setCueLevel(deck.id(), (float) v);
        });
        JLabel cueCap = new JLabel("CUE LVL");
        cueCap.setForeground(sk.textPrimary);
        cueCap.setFont(cueCap.getFont().deriveFont(Font.BOLD, 8f));
        p.add(cueCap, "alignx center, gaptop 3");
        p.add(cueLevel, "w " + KNOB_PX + "!, h " + KNOB_PX + "!, alignx center");
        return p;
    }

    /**
     * Give a deck button the DJ toggle look, with colours that follow its
     * selected state.
     */
    private void styleToggle(JToggleButton b, SkinTheme sk) {
        b.setUI(DjToggleButtonUI.getInstance());
        b.setOpaque(true);
        b.setFocusPainted(false);
        b.setMargin(new Insets(0, 1, 0, 1));
        b.setFont(b.getFont().deriveFont(Font.BOLD, 9f));
        b.setBorder(BorderFactory.createLineBorder(sk.buttonBgTop));
        Runnable paint = () -> {
            boolean on = b.isSelected();
            b.setBackground(on ? sk.accentMid : sk.buttonBg);
            b.setForeground(on ? sk.textActive : sk.buttonPlayFg);
        };
        // Recolours on every state change, including selections made in code by refreshTempo.
        b.addChangeListener(e -> paint.run());
        paint.run();
    }

    /* ── State → UI ─────────────────────────────────────────────────────── */

    /** How long the double-click glide back to 0 takes, in ms, as the deck sets it. */
    private int tempoGlideMs() {
        return deck.normalTempoGlideMs();
    }

    /** Config key namespaced by deck id, so the two decks' settings never collide. */
    private String key(String what) {
        return "deck." + deck.id() + "." + what;
    }

    /**
     * Save this deck's key lock and tempo range.
     */
    private void saveTempoPrefs() {
        var cfg = WindowLayoutConfig.get();
        cfg.setBool(key("keylock"), deck.isKeyLock());
        cfg.setInt (key("range"),   deck.tempoRangePercent());
    }

    /** Read the same keys back, defaulting to key lock on and a ±8% range. */
    public void loadTempoPrefs() {
        var cfg = WindowLayoutConfig.get();
        // Missing keys fall back to key lock on and a ±8% range.
        deck.setKeyLock(cfg.getBool(key("keylock"), true));
        deck.setTempoRangePercent(cfg.getInt(key("range"), 8));
        refreshTempo();
    }

    /** Bring the controls in line with the deck and mixer state. */
    public void refresh() {
        refreshTempo();
        // The cue output can come and go, so it is re-read on every refresh.
        boolean cueUp = mixer.cue() != null && mixer.cue().isRunning();
        cueBtn.setEnabled(cueUp);
        // A cue output that went away leaves no deck cued from the panel's point of view.
        if (!cueUp && cueBtn.isSelected()) cueBtn.setSelected(false);
        cueBtn.setToolTipText(cueUp
            ? "Pre-listen this deck on the cue output"
            : "Choose a cue output in Config → Input/Outputs first");
        cueLevel.setEnabled(cueUp);
        cueLevel.setToolTipText(cueUp
            ? "This deck's level in the headphone cue"
            : "No cue device -- choose a cue output in Config → Input/Outputs");
        // Pull the cue level from the mixer without echoing it back.
        double lv = mixer.cueLevel(deck.id());
        // The small tolerance keeps float round-trips from resetting the knob on every refresh.
        if (Math.abs(cueLevel.getValue() - lv) > 0.0001) {
            syncingUi = true;
            try {
                cueLevel.setValueSilent(lv);
            } finally { syncingUi = false; }
        }
    }

    private void refreshTempo() {
        // Every control this method sets has a listener; the flag keeps them from treating these
        // writes as user moves, and finally clears it even if a read throws.
        syncingUi = true;
        try {
            // The thumb's position depends on the current range.
            int range = deck.tempoRangePercent();

            // Round, don't truncate, so the thumb lands on the nearest step.
            int v = (int) Math.round(deck.tempoPercent() / range * TEMPO_STEPS);
            // Setting an equal value would still be skipped by JSlider, but the check also avoids
            // a needless change event while syncingUi is set.
            if (tempo.getValue() != v) tempo.setValue(v);

            // The toggle and its label are rebuilt from the deck, so a range loaded from config
            // shows correctly.
            rangeBtn.setSelected(range == 16);
            rangeBtn.setText("±" + range);
            keyBtn.setSelected(deck.isKeyLock());
            syncBtn.setSelected(deck.isSynced());

            // The tempo change from the recorded speed, as a percentage.
            tempoReadout.setText(String.format("%+.2f%%", (deck.tempoRatio() - 1.0) * 100.0));

            // When SYNC cannot work, the button's tooltip carries the reason.
            String err = deck.syncError();
            syncBtn.setToolTipText(err != null
                ? "SYNC unavailable: " + err
                : "Match the other deck's tempo and beat");

            // The readout turns to the active colour while synced.
            tempoReadout.setForeground(
                deck.isSynced() ? DrabeRel.Skin.SkinTheme.get().textActive : DrabeRel.Skin.SkinTheme.get().vfdOn);
        } finally {
            syncingUi = false;
        }
    }

    /** Skin ids are prefixed "dj.a" or "dj.b" by the deck this strip belongs to. */
    public void registerSkinIds() {
        // Only decks A and B exist here; any other id would also take the "dj.b" prefix.
        String p = deck.id() == Deck.Id.A ? "dj.a" : "dj.b";
        SkinIds.reg(this, p + ".strip.plate", SkinKind.PLATE, SkinState.STATIC);
        // EQ
        SkinIds.reg(hi,      p + ".eq.hi",       SkinKind.KNOB, SkinState.CONTROL);
        SkinIds.reg(mid,     p + ".eq.mid",      SkinKind.KNOB, SkinState.CONTROL);
        SkinIds.reg(low,     p + ".eq.low",      SkinKind.KNOB, SkinState.CONTROL);
        SkinIds.reg(hiVal,   p + ".eq.hi.value",  SkinKind.TEXT, SkinState.STATIC);
        SkinIds.reg(midVal,  p + ".eq.mid.value", SkinKind.TEXT, SkinState.STATIC);
        SkinIds.reg(lowVal,  p + ".eq.low.value", SkinKind.TEXT, SkinState.STATIC);
        // Tempo
        SkinIds.reg(tempo,       p + ".tempo",        SkinKind.VERTICAL_FADER, SkinState.CONTROL);
        SkinIds.reg(tempoReadout, p + ".tempo.readout", SkinKind.TEXT, SkinState.STATIC);
        SkinIds.reg(rangeBtn,    p + ".range",        SkinKind.TOGGLE, SkinState.TOGGLE);
        // Buttons
        SkinIds.reg(keyBtn, p + ".keylock", SkinKind.TOGGLE, SkinState.TOGGLE);
        SkinIds.reg(syncBtn, p + ".sync",   SkinKind.TOGGLE, SkinState.TOGGLE);
        SkinIds.reg(cueBtn,     p + ".cue",      SkinKind.TOGGLE, SkinState.TOGGLE);
        SkinIds.reg(cueLevel,   p + ".cueLevel", SkinKind.KNOB,   SkinState.CONTROL);
    }
}

/*
 * Builds the Swing performance controls for two decks of a DeckMixer. Each Side holds one deck's
 * widgets, sends pad presses, loop editor buttons, FX pickers and transport buttons to Deck calls,
 * and then repaints itself from the deck's state through refreshPads. PerformPane wraps each Side
 * in a DeckPane for docking. A 250 ms Swing Timer calls refresh so that pads and quantize controls
 * follow changes made elsewhere; a hierarchy listener starts the timer when either side panel is
 * showing and stops it when neither is. Most user actions first report a yield category to the
 * mixer's AutoDj through declare. The accessors pick a side by letter, and any character other
 * than 'A' or 'a' means deck B.
 */
package DrabeRel.Dj;

import DrabeRel.Config.Knob;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Performance controls for both decks.
 *
 * <p>Each deck gets a 2x4 pad grid whose action depends on the selected mode:</p>
 * <ul>
 *   <li><b>CUE</b> — an empty pad stores a cue point, a set pad jumps to it.
 *       Right-click clears that slot.</li>
 *   <li><b>LOOP</b> — press a loop size to engage, press it again to exit.
 *       The active loop's size is highlighted on its button.</li>
 *   <li><b>ROLL</b> — held loop roll; releasing the pad ends it.</li>
 *   <li><b>FX</b> — held buffer roll on a dedicated FX slot.</li>
 * </ul>
 *
 * <p>Below the pads sit the loop editor, two insert FX slots, a post-fader
 * send, STOP FX and the transport effects.</p>
 */
public final class PerformPane {

    /**
     * Prefix of the layout entries that migrateLegacyLayout reads. KEY_A and KEY_B are the keys
     * the two DeckPanes report, and each receives a copy of the legacy entries it lacks.
     */
    public static final String LEGACY_KEY = "perform";
    public static final String KEY_A = "performA";
    public static final String KEY_B = "performB";

    /** Beat lengths that have a display label. */
    private static final double[] ALL_BEATS = {
        1.0 / 16, 1.0 / 8, 1.0 / 4, 1.0 / 2,
        1, 2, 4, 8, 16, 32
    };
    /**
     * Parallel to ALL_BEATS: beatsLabel returns the label at the index whose beat value matches,
     * so 0.25 gives "1/4" and 16 gives "16".
     */
    private static final String[] ALL_LABELS = {
        "1/16", "1/8", "1/4", "1/2", "1", "2", "4", "8", "16", "32"
    };

    /** Loop sizes on the LOOP and ROLL pads. */
    private static final double[] PAD_BEATS = { 1.0 / 4, 1.0 / 2, 1, 2, 4, 8, 16, 32 };
    /**
     * Pad slot i in LOOP and ROLL mode uses PAD_BEATS[i] with PAD_LABELS[i], so slot 0 is a
     * quarter beat and slot 7 is 32 beats. Both arrays must stay eight long to match the pad grid.
     */
    private static final String[] PAD_LABELS = { "1/4", "1/2", "1", "2", "4", "8", "16", "32" };

    /** Roll lengths on the FX pads. */
    private static final double[] FX_PAD_BEATS = { 1.0 / 32, 1.0 / 16, 1.0 / 8, 1.0 / 4, 1.0 / 2, 1, 2, 4 };
    /**
     * Parallel pair for FX mode. Slot 0 rolls 1/32 of a beat and slot 7 rolls 4 beats.
     */
    private static final String[] FX_PAD_LABELS = { "1/32", "1/16", "1/8", "1/4", "1/2", "1", "2", "4" };

    /**
     * The order here is the order of modeBtns and of the lowercase names in registerSkinIds. The
     * strings are also matched literally in the switch statements of onPadPress and refreshPads
     * and in onPadRightClick, so renaming one means changing all of those places.
     */
    private static final String[] MODES = { "CUE", "LOOP", "ROLL", "FX" };

    /** Size of the knob in each FX slot row. */
    private static final int EQ_KNOB_PX = 40;

    /** Fixed width of the STOP FX column. */
    private static final int STOP_FX_W = 86;

    /**
     * Read only by declare, to reach the AutoDj.
     */
    private final DeckMixer mixer;
    private final Side sideA;
    private final Side sideB;
    private final DeckPane paneA;
    private final DeckPane paneB;
    /**
     * Repeating 250 ms timer. It is started and stopped only by the hierarchy listener set up in
     * the constructor.
     */
    private final Timer tick;
    /**
     * Built lazily on the first combinedForTest call and reused afterwards.
     */
    private JPanel combined;

    public PerformPane(DeckMixer mix) {
        SkinTheme sk = SkinTheme.get();
        this.mixer = mix;
        this.sideA = new Side(mix.a(), "A", sk);
        this.sideB = new Side(mix.b(), "B", sk);
        this.paneA = new DeckPane(sideA, KEY_A, "Perform A");
        this.paneB = new DeckPane(sideB, KEY_B, "Perform B");
        // javax.swing.Timer runs its action on the event dispatch thread, so the periodic refresh
        // touches the widgets on the same thread as the button listeners.
        this.tick = new Timer(250, e -> {
            // Only refresh while at least one side is on screen.
            if (sideA.panel.isShowing() || sideB.panel.isShowing()) refresh();
        });
        tick.setRepeats(true);
        // Both panels share this listener. The timer keeps running while either side is showing
        // and stops only when both are hidden or undocked out of view.
        HierarchyListener hl = e -> {
            if (sideA.panel.isShowing() || sideB.panel.isShowing()) tick.start(); else tick.stop();
        };
        sideA.panel.addHierarchyListener(hl);
        sideB.panel.addHierarchyListener(hl);
        // The timer does not start until a panel shows. This call brings the pads, length labels
        // and quantize controls in line with the decks from the start.
        refresh();
    }

    /** Both sides in one 2-column panel, for tests. */
    public JComponent combinedForTest() {
        // A Swing component has only one parent. Adding the two side panels here moves them out of
        // any container that held them, including their DeckPane's host.
        if (combined == null) {
            combined = new JPanel(new MigLayout(
                    "insets 8, gap 40",
                    "[grow,fill][grow,fill]", "[grow,fill]"));
            combined.setBackground(SkinTheme.get().panelBg);
            combined.add(sideA.panel, "top, grow");
            combined.add(sideB.panel, "top, grow");
        }
        return combined;
    }

    /**
     * Any character other than 'A' or 'a' returns deck B's pane.
     */
    public DeckPane pane(char side) {
        return side == 'A' || side == 'a' ? paneA : paneB;
    }

    /** Per-deck pane with its own visibility / layout key. */
    public final class DeckPane extends DockablePane {
        private final Side side;
        private final String key;
        private final String title;

        DeckPane(Side side, String key, String title) {
            this.side = side; this.key = key; this.title = title;
        }
        @Override public String getKey() { return key; }
        @Override public String getTitle() { return title; }
        /**
         * Returns the same Side panel on every call. The content is built once in the Side
         * constructor and never replaced.
         */
        @Override public JComponent getContent() { return side.panel; }
        @Override public boolean isResizable() { return true; }
        @Override public Dimension getFloatPreferredSize() { return new Dimension(330, 360); }
    }

    /**
     * Copies a single legacy {@code perform} entry to both {@code performA} and
     * {@code performB} wherever those have no entry of their own, so layouts
     * saved with the single pane keep their placement.
     */
    public static void migrateLegacyLayout() {
        // Only string entries are copied, and only where the per-deck key has no value of its own.
        WindowLayoutConfig c = WindowLayoutConfig.get();
        String docked = c.getString(LEGACY_KEY + ".docked", null);
        // Without a legacy docked entry nothing is copied, not even a legacy visible entry.
        if (docked == null) return;
        for (String k : new String[] { KEY_A, KEY_B }) {
            // An existing per-deck entry wins. For example, if performA.docked is already set,
            // deck A keeps it, while deck B still receives the legacy value.
            if (c.getString(k + ".docked", null) == null) {
                c.setString(k + ".docked", docked);
            }
            // The visible flag is handled separately from docked. It is copied to a deck only if
            // the legacy value exists and that deck has no visible entry yet.
            String vis = c.getString(LEGACY_KEY + ".visible", null);
            if (vis != null && c.getString(k + ".visible", null) == null) {
                c.setString(k + ".visible", vis);
            }
        }
    }

    /**
     * Rebuilds both pad grids and quantize controls from the decks' current
     * state. Also run by the 250 ms timer while a side is showing.
     */
    public void refresh() { sideA.refreshPads(); sideB.refreshPads(); sideA.refreshQuantize(); sideB.refreshQuantize(); }

    /**
     * Returns the position in resCombo's item list ("1 beat", "1 bar", "4 bars"). Any other
     * resolution, null included, maps to 2.
     */
    private static int resolutionIndex(Quantize.Resolution r) {
        if (r == Quantize.Resolution.BEAT) return 0;
        if (r == Quantize.Resolution.BAR) return 1;
        return 2;
    }

    /**
     * Inverse of resolutionIndex. Every index other than 0 or 1 gives FOUR_BAR, including -1,
     * which JComboBox reports when nothing is selected.
     */
    private static Quantize.Resolution resolutionOf(int i) {
        if (i == 0) return Quantize.Resolution.BEAT;
        if (i == 1) return Quantize.Resolution.BAR;
        return Quantize.Resolution.FOUR_BAR;
    }

    /**
     * Matches with a 1e-9 tolerance because fractional beats are doubles. A positive length with
     * no entry is printed raw: 0.75 gives "0.75", 64 gives "64.0", and 1/32 gives "0.03125"
     * because it is not in ALL_BEATS. Zero or a negative value gives "--".
     */
    private static String beatsLabel(double beats) {
        for (int i = 0; i < ALL_BEATS.length; i++) {
            if (Math.abs(ALL_BEATS[i] - beats) < 1e-9) return ALL_LABELS[i];
        }
        return beats > 0 ? String.valueOf(beats) : "--";
    }

    // -----------------------------------------------------------------------
    // Accessors for tests, to locate and press controls by role.

    public JButton pad(char side, int slot) { return sideOf(side).pads[slot]; }
    public JToggleButton[] modeButtons(char side) { return sideOf(side).modeBtns; }
    public void selectMode(char side, String mode) { sideOf(side).selectMode(mode); }
    public String currentMode(char side) { return sideOf(side).currentMode(); }
    public JPanel sidePanel(char side) { return sideOf(side).panel; }
    public JLabel loopLenLabel(char side) { return sideOf(side).loopLenLabel; }
    public JButton halveButton(char side) { return sideOf(side).halveBtn; }
    public JButton doubleButton(char side) { return sideOf(side).doubleBtn; }
    public JButton nudgeBackButton(char side) { return sideOf(side).nudgeBackBtn; }
    /**
     * Slots are numbered from 1 here: slot 1 is fxSlots[0] and slot 2 is fxSlots[1]. Other values
     * index outside the two-element array.
     */
    public JComboBox<String> fxType(char side, int slot) { return sideOf(side).fxSlots[slot - 1].type; }
    public Knob fxKnob(char side, int slot) { return sideOf(side).fxSlots[slot - 1].knob; }
    public JComboBox<String> sendType(char side) { return sideOf(side).sendSlot.type; }
    public Knob sendKnob(char side) { return sideOf(side).sendSlot.knob; }

    /** The transport button labelled {@code BRAKE} / {@code SPIN} / {@code STOP} / {@code START}. */
    public JButton transportButton(char side, String label) {
        // Searches only the JPanels placed directly in the side panel, one level deep, and matches
        // the exact button text. For example, "STOP" finds the tape-stop button but not "STOP FX".
        // Returns the first match, or null when no button carries that text.
        for (Component c : sideOf(side).panel.getComponents()) {
            if (!(c instanceof JPanel)) continue;
            for (Component d : ((JPanel) c).getComponents()) {
                if (d instanceof JButton && label.equals(((JButton) d).getText())) return (JButton) d;
            }
        }
        return null;
    }
    public JButton nudgeForwardButton(char side) { return sideOf(side).nudgeFwdBtn; }
    public JButton loopInButton(char side)      { return sideOf(side).loopInBtn; }
    public JButton loopOutButton(char side)     { return sideOf(side).loopOutBtn; }

    /** Synthesize a pad press without a UI roundtrip. */
    public void pressCuePad(char side, int slot) { sideOf(side).cuePad(slot); }
    /**
     * Calls the Side handler directly and skips the mode switch in onPadPress, so the pad acts as
     * a LOOP pad (and pressCuePad as a CUE pad) whatever mode is selected.
     */
    public void pressLoopPad(char side, int slot) { sideOf(side).loopPad(slot); }

    /** Per-deck quantize control. {@link #quantizeToggle()} returns deck A's. */
    public JCheckBox quantizeToggle() { return sideA.quantizeToggle; }
    public JCheckBox quantizeToggle(char side) { return sideOf(side).quantizeToggle; }

    /**
     * Like quantizeToggle(), the variant without a side returns deck A's control.
     */
    public JComboBox<String> resolutionCombo() { return sideA.resCombo; }
    public JComboBox<String> resolutionCombo(char side) { return sideOf(side).resCombo; }

    public JButton stopFxButton(char side) { return sideOf(side).stopFxBtn; }

    /** Reports a manual touch to the AutoDJ, if there is one. */
    private void declare(AutoDj.Yield y) {
        // If mixer.autoDj() returns null, the touch is not reported. Most handlers call this
        // before changing the deck; onTypeChanged and onKnob call it afterwards.
        AutoDj auto = mixer != null ? mixer.autoDj() : null;
        if (auto != null) auto.onManualTouch(y);
    }

    /** Per-deck widgets. Unknown sides fall through to {@link #sideB}, the same
     *  as {@link #pane(char)}. */
    private Side sideOf(char side) {
        // Any character other than 'A' or 'a' selects deck B.
        return side == 'A' || side == 'a' ? sideA : sideB;
    }

    /** All controls of one deck: quantize, pads, modes, loop editor, FX and transport. */
    private final class Side {
        final Deck deck;
        final String label;
        final SkinTheme sk;
        /**
         * Root panel of this deck. It is docked through DeckPane.getContent, and transportButton
         * and registerSkinIds search it.
         */
        final JPanel panel = new JPanel();
        final JToggleButton[] modeBtns = new JToggleButton[MODES.length];
        /**
         * Holds one of the MODES strings, or whatever string selectMode was given. It starts at
         * CUE.
         */
        volatile String mode = MODES[0];
        /**
         * Eight pads in a 2x4 grid. A pad's index is its slot for all four modes.
         */
        final JButton[] pads = new JButton[8];
        final JLabel loopLenLabel = new JLabel();
        final JButton halveBtn, doubleBtn, nudgeBackBtn, nudgeFwdBtn, loopInBtn, loopOutBtn;
        /**
         * Assigned in the constructor before the first refreshPads. paintSlipButton still checks
         * it for null.
         */
        JToggleButton slipBtn;
        JButton stopFxBtn;
        JCheckBox quantizeToggle;
        JComboBox<String> resCombo;
        /**
         * True only inside refreshQuantize. While it is set, the quantize listeners ignore the
         * events caused by copying the deck's state onto the controls.
         */
        private boolean quantizeSyncing;
        /**
         * Insert slots: fxSlots[i] is labelled FX(i+1) and uses deck.fxSlot(i+1).
         */
        final FxSlotUi[] fxSlots = new FxSlotUi[2];
        FxSlotUi sendSlot;
        /**
         * Loop length the IN button engages. It starts at 4 beats, is set by each LOOP pad press,
         * and is updated by refreshPads from any active loop while no roll is held.
         */
        volatile double pendingBeats = 4.0;     // remembered across refreshes
        /**
         * True only after deck.loopRoll accepted a ROLL pad press. It is cleared on the next pad
         * release.
         */
        volatile boolean rollEngaged = false;
        /** Whether an FX-mode pad roll is currently held. */
        private boolean fxRollEngaged = false;

        /**
         * The build order matters: refreshPads runs last and reads the pads, slip button, FX slots
         * and length label, so all of them must exist before it.
         */
        Side(Deck deck, String label, SkinTheme sk) {
            this.deck = deck;
            this.label = label;
            this.sk = sk;
            // Four equal columns. Pads and mode buttons fill them four per row, and the header,
            // loop, FX and transport rows span all four.
            panel.setLayout(new MigLayout(
                "insets 6, wrap 4, gap 5",
                "[grow,fill][grow,fill][grow,fill][grow,fill]",
                "[]"));
            panel.setBackground(sk.panelBg);

            // Header + quantize controls.
            JPanel head = new JPanel(new MigLayout("insets 0, gap 6", "[]push[][][]", "[]"));
            head.setBackground(sk.panelBg);
            JLabel hdr = new JLabel("DECK " + label);
            hdr.setForeground(sk.textActive);
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 13f));
            head.add(hdr);
            JLabel qHdr = new JLabel("QUANTIZE");
            qHdr.setForeground(sk.textActive);
            qHdr.setFont(qHdr.getFont().deriveFont(Font.BOLD, 10f));
            head.add(qHdr);
            // Starts from the deck's current flag. This JCheckBox constructor fires no action
            // event, so nothing is written back.
            quantizeToggle = new JCheckBox("On", deck.isQuantizeEnabled());
            quantizeToggle.setBackground(sk.panelBg);
            quantizeToggle.setForeground(sk.textActive);
            quantizeToggle.setFocusPainted(false);
            quantizeToggle.setToolTipText("Quantize this deck's pads and loops to the beat");
            // Ignored while refreshQuantize copies the deck's state onto the controls.
            quantizeToggle.addActionListener(e -> {
                if (quantizeSyncing) return;
                deck.setQuantizeEnabled(quantizeToggle.isSelected());
            });
            head.add(quantizeToggle);

            // The item order must match resolutionIndex and resolutionOf, which work by position.
            resCombo = new JComboBox<>(new String[]{"1 beat", "1 bar", "4 bars"});
            // The selection is set before the listener below is added, so the initial value is not
            // pushed back to the deck.
            resCombo.setSelectedIndex(resolutionIndex(deck.quantizeResolution()));
            resCombo.setBackground(sk.panelBgDark);
            resCombo.setForeground(sk.textActive);
            resCombo.setToolTipText("This deck's quantize resolution");
            resCombo.addActionListener(e -> {
                // JComboBox fires its action listeners on programmatic selection as well. Without
                // this guard, refreshQuantize's setSelectedIndex would write the value straight
                // back to the deck.
                if (quantizeSyncing) return;
                deck.setQuantizeResolution(resolutionOf(resCombo.getSelectedIndex()));
            });
            head.add(resCombo);
            panel.add(head, "span 4, growx, wrap");

            for (int i = 0; i < 8; i++) {
                // A final copy of the loop index, captured by the listener so each pad reports its
                // own slot.
                final int slot = i;
                JButton pad = padButton();
                pad.addMouseListener(new MouseAdapter() {
                    @Override public void mousePressed(MouseEvent e) {
                        // The right button only clears a CUE slot. Any other button, middle
                        // included, counts as a press.
                        if (SwingUtilities.isRightMouseButton(e)) onPadRightClick(slot);
                        else onPadPress(slot);
                    }
                    @Override public void mouseReleased(MouseEvent e) {
                        // Pads act on mouse down and mouse up rather than on a click. This is what
                        // makes ROLL and FX hold-to-play: the release ends whichever roll is held,
                        // whatever pad it lands on.
                        if (!SwingUtilities.isRightMouseButton(e)) onPadRelease(slot);
                    }
                });
                pads[i] = pad;
                // Wrapping after indices 3 and 7 gives the 2x4 grid, with slots 0 to 3 on the top
                // row.
                panel.add(pad, (i % 4 == 3) ? "grow, wrap" : "grow");
            }

            // Mode row.
            for (int m = 0; m < MODES.length; m++) {
                final String modeLabel = MODES[m];
                JToggleButton b = new JToggleButton(modeLabel);
                b.setOpaque(true);
                b.setContentAreaFilled(true);
                b.setFocusPainted(false);
                b.setFont(b.getFont().deriveFont(Font.BOLD, 10f));
                b.setBorder(BorderFactory.createLineBorder(sk.buttonBgTop));
                // Only the CUE button starts selected, because mode starts at MODES[0].
                b.setSelected(modeLabel.equals(mode));
                b.addActionListener(e -> selectMode(modeLabel));
                modeBtns[m] = b;
                // Wrapping after the last mode puts the loop editor on its own row.
                panel.add(b, m == MODES.length - 1 ? "grow, wrap" : "grow");
            }
            paintModeButtons();

            // Loop editor row — SLIP, HALVE / length / DOUBLE, IN / OUT, move back / forward.
            JPanel loopRow = new JPanel(new MigLayout(
                "insets 0, gap 4", "[][][][30!][][grow,fill][grow,fill][][]", "[]"));
            loopRow.setBackground(sk.panelBg);
            JLabel loopHdr = new JLabel("LOOP");
            loopHdr.setForeground(sk.textDim);
            // The length label added below lands in the fixed 30-pixel fourth column, so its width
            // does not follow its text as it changes between values such as "1/16" and "32".
            loopRow.add(loopHdr);
            slipBtn = new JToggleButton("SLIP");
            slipBtn.setOpaque(true);
            slipBtn.setContentAreaFilled(true);
            slipBtn.setFocusPainted(false);
            slipBtn.setFont(slipBtn.getFont().deriveFont(Font.BOLD, 10f));
            slipBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.buttonBgTop),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
            slipBtn.setToolTipText(
                "SLIP: loops play over a track that keeps running underneath, and releasing lands where it would have got to");
            // The button's new state goes to the deck, and paintSlipButton then reads
            // deck.isSlipMode back. The button therefore shows what the deck actually holds.
            slipBtn.addActionListener(e -> {
                declare(AutoDj.Yield.GARNISH);
                deck.setSlipMode(slipBtn.isSelected());
                paintSlipButton();
            });
            loopRow.add(slipBtn);
            // Halving and doubling act on the deck's current loop. refreshPads then updates the
            // length label and the lit LOOP pad.
            halveBtn = smallBtn("\u25C0", e -> {
                declare(AutoDj.Yield.STRUCTURAL);
                deck.halveLoop();
                refreshPads();
            });
            doubleBtn = smallBtn("\u25B6", e -> {
                declare(AutoDj.Yield.STRUCTURAL);
                deck.doubleLoop();
                refreshPads();
            });
            loopRow.add(halveBtn);
            loopLenLabel.setForeground(sk.textActive);
            loopLenLabel.setHorizontalAlignment(SwingConstants.CENTER);
            loopRow.add(loopLenLabel);
            loopRow.add(doubleBtn);
            // Engages a loop of pendingBeats, which is the last LOOP pad size, the last active
            // loop size, or 4. Quantizing follows the deck's own flag.
            loopInBtn = smallBtn("IN", e -> {
                declare(AutoDj.Yield.STRUCTURAL);
                deck.loop(pendingBeats, deck.isQuantizeEnabled());
                refreshPads();
            });
            loopRow.add(loopInBtn);
            loopOutBtn = smallBtn("OUT", e -> {
                declare(AutoDj.Yield.STRUCTURAL);
                deck.unloop();
                refreshPads();
            });
            loopRow.add(loopOutBtn);
            // nudgeLoop takes a direction: -1 moves the loop one beat earlier and +1 one beat
            // later, as the tooltips say.
            nudgeBackBtn = smallBtn("\u25C0\u25C0", e -> {
                declare(AutoDj.Yield.STRUCTURAL);
                deck.nudgeLoop(-1);
                refreshPads();
            });
            nudgeFwdBtn = smallBtn("\u25B6\u25B6", e -> {
                declare(AutoDj.Yield.STRUCTURAL);
                deck.nudgeLoop(+1);
                refreshPads();
            });
            nudgeBackBtn.setToolTipText("Move the loop one beat earlier (length unchanged)");
            nudgeFwdBtn.setToolTipText("Move the loop one beat later (length unchanged)");
            loopRow.add(nudgeBackBtn);
            loopRow.add(nudgeFwdBtn);
            panel.add(loopRow, "span 4, growx, wrap");

            // Two insert slots and the post-fader send, with STOP FX beside
            // the rows it clears.
            JPanel fxBlock = new JPanel(new MigLayout(
                "insets 0, gap 4", "[grow,fill][" + STOP_FX_W + "!]", "[][][]"));
            fxBlock.setBackground(sk.panelBg);
            // Inserts get indices 1 and 2 and the send gets 0. FxSlotUi uses the index to choose
            // between deck.fxSlot and deck.postFaderSend, and it fetches the slot only when an
            // effect is first picked.
            for (int i = 0; i < fxSlots.length; i++) fxSlots[i] = new FxSlotUi(i + 1, sk);
            sendSlot = new FxSlotUi(0, sk);
            stopFxBtn = smallBtn("STOP FX", e -> stopAllFx());
            stopFxBtn.setToolTipText("<html>Unload <b>every</b> effect on this deck at once \u2014 both insert slots, the send, and any FX-mode pad roll.<br>One press instead of setting three pickers back to \"--\" by hand mid-mix.</html>");
            stopFxBtn.setFont(stopFxBtn.getFont().deriveFont(Font.BOLD, 10f));
            fxBlock.add(fxSlots[0].row);
            // STOP FX is added after the first slot row and spans three rows in the fixed
            // STOP_FX_W column, so it sits beside all three slot rows. Its wrap sends the next
            // slot to the second row.
            fxBlock.add(stopFxBtn, "spany 3, grow, wrap");
            fxBlock.add(fxSlots[1].row, "wrap");
            fxBlock.add(sendSlot.row, "wrap");
            panel.add(fxBlock, "span 4, growx, wrap");

            // Transport effects row.
            JPanel transport = new JPanel(new MigLayout(
                "insets 0, gap 4", "[grow,fill][grow,fill][grow,fill][grow,fill]", "[]"));
            transport.setBackground(sk.panelBg);
            // Each action returns a boolean for transportBtn. transportButton and registerSkinIds
            // find these buttons by their exact texts, so renaming a label breaks those lookups.
            transport.add(transportBtn("BRAKE", sk, "Slow to a stop like a turntable losing power",
                deck::brake), "grow");
            transport.add(transportBtn("SPIN", sk, "Spin the record backwards to a stop",
                deck::spinback), "grow");
            transport.add(transportBtn("STOP", sk, "Tape stop -- a faster brake",
                deck::tapeStop), "grow");
            transport.add(transportBtn("START", sk, "Wind up to speed from a standstill",
                deck::softStart), "grow");
            panel.add(transport, "span 4, growx");

            // Fills the pad texts and colours. Until this runs, the pads are blank.
            refreshPads();
        }

        /**
         * Copies this deck's quantize flag and resolution onto its controls
         * without the listeners pushing them back to the deck.
         */
        void refreshQuantize() {
            // The flag is cleared in finally, so an exception from the deck cannot leave the
            // controls ignoring every later user change.
            quantizeSyncing = true;
            try {
                // Controls are written only when they differ from the deck, so an unchanged state
                // fires no events on each 250 ms tick.
                if (quantizeToggle.isSelected() != deck.isQuantizeEnabled()) {
                    quantizeToggle.setSelected(deck.isQuantizeEnabled());
                }
                int idx = resolutionIndex(deck.quantizeResolution());
                if (resCombo.getSelectedIndex() != idx) resCombo.setSelectedIndex(idx);
            } finally {
                quantizeSyncing = false;
            }
        }

        /**
         * Pads start with no text. The fixed preferred and minimum size of 64x44 keeps an empty
         * pad from collapsing before refreshPads labels it.
         */
        private JButton padButton() {
            JButton b = new JButton();
            b.setOpaque(true);
            b.setContentAreaFilled(true);
            b.setFocusPainted(false);
            b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.buttonBgTop),
                BorderFactory.createEmptyBorder(10, 4, 10, 4)));
            b.setPreferredSize(new Dimension(64, 44));
            b.setMinimumSize(new Dimension(64, 44));
            return b;
        }

        /**
         * A transport button wired to an action on the deck. If the action
         * reports it could not run, the button's tooltip says why until a
         * later press succeeds.
         */
        private JButton transportBtn(String text, SkinTheme sk, String tip, BooleanSupplier action) {
            // No listener is passed to smallBtn. The one added below needs the button itself in
            // order to rewrite its tooltip.
            JButton b = smallBtn(text, null);
            b.setToolTipText(tip);
            b.addActionListener(e -> {
                declare(AutoDj.Yield.TRANSPORT);
                // False means the deck could not run the effect on the loaded track. The tooltip
                // then carries the reason, and the next successful press restores the plain tip.
                boolean ok = action.getAsBoolean();
                // The button stays enabled, so a track loaded later can still use the effect.
                if (!ok) {
                    b.setToolTipText(tip + " -- unavailable on this track (needs a RAM-buffered 16-bit deck)");
                } else {
                    b.setToolTipText(tip);
                }
            });
            return b;
        }

        /**
         * Shared style for the loop editor, STOP FX and transport buttons. onClick may be null, in
         * which case no listener is added.
         */
        private JButton smallBtn(String text, ActionListener onClick) {
            JButton b = new JButton(text);
            b.setOpaque(true);
            b.setContentAreaFilled(true);
            b.setBackground(sk.buttonBg);
            b.setForeground(sk.buttonPlayFg);
            b.setFocusPainted(false);
            b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(sk.buttonBgTop),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
            if (onClick != null) b.addActionListener(onClick);
            return b;
        }

        /**
         * Each clear sets a picker to NONE, and that picker's onTypeChanged then zeroes its slot
         * and turns its knob off. The pad roll is zeroed in the same two steps as onPadRelease.
         * refreshPads then clears the lit FX pad.
         */
        void stopAllFx() {
            declare(AutoDj.Yield.GARNISH);
            for (FxSlotUi f : fxSlots) if (f != null) f.clear();
            if (sendSlot != null) sendSlot.clear();
            // The FX-mode pad roll is released too.
            if (padRollSlot != null) { padRollSlot.setPosition(0.0f); padRollSlot.setRollBeats(0.0); }
            fxRollEngaged = false;
            refreshPads();
        }

        private String currentMode() { return mode; }

        /**
         * Accepts any string. One outside MODES lights no mode button and turns every pad into a
         * disabled "--". A roll held while the mode changes still ends on the next release,
         * because onPadRelease checks the flags, not the mode.
         */
        void selectMode(String m) {
            mode = m;
            paintModeButtons();
            refreshPads();
        }

        /** Shows the deck's slip mode on the SLIP button. */
        private void paintSlipButton() {
            // Colours come from SkinTheme.get() at paint time rather than from the sk captured at
            // construction, as in paintModeButtons.
            if (slipBtn == null) return;
            SkinTheme sk = SkinTheme.get();
            boolean on = deck.isSlipMode();
            slipBtn.setSelected(on);
            slipBtn.setBackground(on ? sk.accentMid : sk.buttonBg);
            slipBtn.setForeground(on ? Color.WHITE : sk.buttonPlayFg);
        }

        /**
         * Exactly one button is lit when mode equals a MODES entry. The check is by string
         * equality, so the selected state follows mode rather than the user's last click.
         */
        private void paintModeButtons() {
            SkinTheme sk = SkinTheme.get();
            for (int i = 0; i < modeBtns.length; i++) {
                JToggleButton b = modeBtns[i];
                if (b == null) continue;
                boolean on = MODES[i].equals(mode);
                b.setSelected(on);
                b.setBackground(on ? sk.accentMid : sk.buttonBg);
                b.setForeground(on ? Color.WHITE : sk.buttonPlayFg);
            }
        }

        /**
         * CUE and LOOP act once on press. ROLL and FX set a flag that onPadRelease clears when the
         * button comes up.
         */
        private void onPadPress(int slot) {
            switch (currentMode()) {
                case "CUE"  -> cuePad(slot);
                case "LOOP" -> loopPad(slot);
                case "ROLL" -> {
                    declare(AutoDj.Yield.GARNISH);
                    // rollEngaged takes deck.loopRoll's result, so a refused roll leaves nothing
                    // for the release to undo.
                    rollEngaged = deck.loopRoll(PAD_BEATS[slot]);
                    refreshPads();
                }
                case "FX" -> {
                    declare(AutoDj.Yield.GARNISH);
                    // Buffer roll on its own lazily built slot; released in onPadRelease.
                    FxSlot r = padRoll();
                    // padRoll stores nothing on failure, so the next FX press tries to build the
                    // slot again. fxRollEngaged stays false, and the release does nothing.
                    if (r == null) break; // roll effect could not be loaded
                    var g = Sync.gridOf(deck);
                    // The roll is set to the live tempo, grid BPM times tempo ratio: 120 BPM at a
                    // ratio of 1.05 gives 126. Without a usable grid, any BPM set earlier stays.
                    if (g.usable()) r.setBpm(g.bpm * deck.tempoRatio());
                    r.setRollBeats(FX_PAD_BEATS[slot]);
                    // Setting the roll length first and then position 1.0 starts the roll. The
                    // release reverses both steps, setting position 0 and length 0.
                    r.setPosition(1.0f);
                    fxRollEngaged = true;
                    refreshPads();
                }
                // A mode outside MODES does nothing on the deck but still reports a touch.
                default -> declare(AutoDj.Yield.GARNISH);
            }
        }

        /**
         * Pad slots are 0-based and cue slots 1-based, so pad 0 is cue 1. A negative cuePosition
         * marks an empty slot. A jump quantizes when the deck's flag is on.
         */
        void cuePad(int slot) {
            int cueSlot = slot + 1;
            // An empty slot stores a cue here; a set one jumps to it.
            declare(deck.cuePosition(cueSlot) < 0 ? AutoDj.Yield.GARNISH : AutoDj.Yield.TRANSPORT);
            if (deck.cuePosition(cueSlot) < 0) {
                deck.setCue(cueSlot);
            } else {
                deck.cue(cueSlot, deck.isQuantizeEnabled());
            }
            refreshPads();
        }

        /**
         * The size is compared with a 1e-9 tolerance. For example, with a 4-beat loop active, pad
         * slot 4 (4 beats) exits it, while pad 5 switches to 8 beats. pendingBeats takes the
         * pressed size either way, so IN can re-engage a loop that was just exited.
         */
        void loopPad(int slot) {
            declare(AutoDj.Yield.STRUCTURAL);
            double beats = PAD_BEATS[slot];
            double active = deck.currentLoopBeats();
            // Toggle: same size engaged → exit. Otherwise engage. The size is
            // remembered for the IN button.
            if (Math.abs(active - beats) < 1e-9) deck.unloop();
            else deck.loop(beats, deck.isQuantizeEnabled());
            pendingBeats = beats;
            refreshPads();
        }

        /**
         * The slot is ignored: any non-right release ends whichever roll is held. The ROLL and FX
         * flags are checked independently of each other and of the current mode.
         */
        private void onPadRelease(int slot) {
            if (rollEngaged) {
                deck.loopRollRelease();
                rollEngaged = false;
                refreshPads();
            }
            if (fxRollEngaged) {
                FxSlot r = padRollIfBuilt();
                // Uses padRollIfBuilt so that a release never builds a roll slot.
                if (r != null) { r.setPosition(0.0f); r.setRollBeats(0.0); }
                fxRollEngaged = false;
                refreshPads();
            }
        }

        /** Built on the first FX-mode pad press and added to the deck's FX rack. */
        private volatile FxSlot padRollSlot;

        /**
         * Builds the buffer-roll slot once and caches it. A slot whose setType(ROLL) fails is
         * dropped before it reaches the deck's FX rack, so the rack gets this slot at most once.
         */
        private FxSlot padRoll() {
            FxSlot r = padRollSlot;
            if (r == null) {
                // If the player reports no positive sample rate, 44100 Hz is used instead.
                float sr = deck.player().getPlaybackSampleRate();
                r = new FxSlot(deck.id(), sr > 0 ? sr : 44100f);
                if (!r.setType(FxSlot.Type.ROLL)) return null;
                deck.fxRack().add(r);
                padRollSlot = r;
            }
            return r;
        }

        /** Never constructs; null until the first FX-mode press. */
        private FxSlot padRollIfBuilt() {
            return padRollSlot;
        }

        /**
         * Right-click does something only in CUE mode. For example, right-clicking pad 2 clears
         * cue 3.
         */
        private void onPadRightClick(int slot) {
            if ("CUE".equals(currentMode())) {
                declare(AutoDj.Yield.GARNISH);
                deck.clearCue(slot + 1);
                refreshPads();
            }
        }

        /** Only one deck's send plays at a time: resets the other deck's send picker. */
        private void silenceOtherSend() {
            // Runs only after both Sides exist, because it is reached only from a send picker's
            // change.
            Side other = (this == sideA) ? sideB : sideA;
            // Acts only if the other deck's send slot has already been fetched, meaning an effect
            // was picked there at least once. Setting that picker to NONE runs its onTypeChanged,
            // which zeroes its position and does not call back here, because NONE is not an active
            // choice.
            if (other != null && other.sendSlot != null && other.sendSlot.slot != null) {
                // Deferred so the other picker's listener does not run inside this one's.
                SwingUtilities.invokeLater(() ->
                    other.sendSlot.type.setSelectedItem(FxSlot.Type.NONE.label));
            }
        }

        // -------------------------------------------------------------------
        // Insert slots 1 + 2 and the send slot — each = label + chooser + Knob
        private final class FxSlotUi {
            /**
             * One row of slot label, effect picker and amount knob, placed in fxBlock.
             */
            final JPanel row;
            final JComboBox<String> type;
            final Knob knob;
            /**
             * Null until the first non-NONE pick, then kept. Picking NONE zeroes its position but
             * does not drop the reference.
             */
            private FxSlot slot;
            private final int index;   // 1..N = insert, 0 = post-fader send

            FxSlotUi(int index, SkinTheme sk) {
                this.index = index;
                row = new JPanel(new MigLayout("insets 0, gap 4", "[][grow,fill][]", "[]"));
                row.setBackground(sk.panelBg);
                // Index 0 is labelled SEND. Inserts are labelled FX1 and FX2.
                JLabel hdr = new JLabel(index == 0 ? "SEND" : ("FX" + index));
                hdr.setForeground(index == 0 ? sk.textPrimary : sk.textDim);
                hdr.setToolTipText(index == 0
                    ? "Post-fader: an echo or reverb tail here keeps ringing when the channel is killed. Not audible in the headphone cue -- the cue tap is pre-fader, upstream of this."
                    : "Insert: sits before the crossfader, so its tail stops with the fader.");
                row.add(hdr);

                List<String> labels = new ArrayList<>();
                // The picker lists every FxSlot.Type label in declaration order. chosen() maps the
                // selected label back through fromLabel.
                for (FxSlot.Type t : FxSlot.Type.values()) labels.add(t.label);
                type = new JComboBox<>(labels.toArray(new String[0]));
                type.setBackground(sk.panelBgDark);
                type.setForeground(sk.textActive);
                type.addActionListener(e -> onTypeChanged());
                row.add(type, "growx");
                type.setToolTipText("Effect in this slot. Stop FX clears all three.");

                // Disabled until an effect is chosen.
                knob = new Knob("", 0.5);
                knob.setPreferredSize(new Dimension(EQ_KNOB_PX, EQ_KNOB_PX));
                knob.setMinimumSize(new Dimension(EQ_KNOB_PX, EQ_KNOB_PX));
                knob.setResetValue(0.5);
                // The knob shows "off" and stays disabled until onTypeChanged enables it for a
                // real effect.
                knob.setDisplay("off");
                knob.setListener(this::onKnob);
                knob.setEnabled(false);
                row.add(knob, "w " + EQ_KNOB_PX + "!, h " + EQ_KNOB_PX + "!");
            }

            private FxSlot.Type chosen() {
                return FxSlot.Type.fromLabel((String) type.getSelectedItem());
            }

            /** Sets the picker back to NONE; knob and slot follow through
             *  {@link #onTypeChanged}. */
            void clear() {
                // Comparing first leaves an already-empty picker untouched, so STOP FX sends no
                // extra type change or touch report for it.
                if (!FxSlot.Type.NONE.label.equals(type.getSelectedItem())) {
                    type.setSelectedItem(FxSlot.Type.NONE.label);
                }
            }

            private void onTypeChanged() {
                FxSlot.Type t = chosen();
                boolean on = (t != FxSlot.Type.NONE);
                // The slot is fetched from the deck only once an effect is first chosen. Picking
                // NONE on a slot never used needs no slot.
                if (on && slot == null) {
                    slot = (index == 0) ? deck.postFaderSend() : deck.fxSlot(index);
                }
                // Choosing any effect on a send clears the other deck's send picker.
                if (on && index == 0) silenceOtherSend();
                if (slot != null) {
                    boolean ok = slot.setType(t);
                    // The effect could not be loaded: leave the knob disabled.
                    if (on && !ok) {
                        knob.setEnabled(false);
                        knob.setDisplay("no script");
                        declare(AutoDj.Yield.GARNISH);
                        return;
                    }
                    // Choosing NONE silences the slot by setting its position to 0.
                    if (!on) slot.setPosition(0.0f);
                }
                // Bipolar effects rest at the centre, the others at zero.
                double rest = t.bipolar ? 0.5 : 0.0;
                knob.setBipolar(t.bipolar);
                knob.setResetValue(rest);
                // The value is set without the listener and then pushed once through onKnob when
                // an effect is on. Either rest value maps to position 0: a bipolar 0.5 becomes
                // 2*0.5-1 = 0, so every newly chosen effect starts at "off".
                knob.setValueSilent(rest);
                knob.setEnabled(on);
                if (on) onKnob(rest); else knob.setDisplay("off");
                declare(AutoDj.Yield.GARNISH);
            }

            private void onKnob(double v01) {
                FxSlot.Type t = chosen();
                // Does nothing until a slot exists and an effect is chosen, which covers the
                // disabled knob.
                if (slot == null || t == FxSlot.Type.NONE) return;
                // Bipolar effects map to −1..+1 (center = 0 = off); others use 0..1.
                float pos = t.bipolar ? (float) (2.0 * v01 - 1.0) : (float) v01;
                // Near the rest point the knob reads as off. For example, bipolar 0.505 maps to
                // 0.01 and is snapped to 0.
                if (Math.abs(pos) < 0.02f) pos = 0.0f;   // dead zone snaps to OFF
                slot.setPosition(pos);
                knob.setDisplay(pos == 0.0f ? "off"
                    : t.bipolar
                        ? (pos < 0 ? "LP " : "HP ") + String.format("%.0f%%", Math.abs(pos) * 100)
                        : String.format("%.0f%%", pos * 100));
                declare(AutoDj.Yield.GARNISH);
            }
        }

        /**
         * Also runs on every timer tick and after most button actions. It repaints SLIP, pushes
         * the live BPM to the built slots, repaints the pads for the current mode, and updates the
         * length label.
         */
        void refreshPads() {
            paintSlipButton();
            // Keep the insert and send slots at the deck's live BPM.
            if (fxSlots[0] != null) {
                Sync.Grid g = Sync.gridOf(deck);
                // Only the insert and send slots already fetched get the tempo, grid BPM times
                // tempo ratio. The pad roll gets its BPM on each FX press instead. Without a
                // usable grid, the slots keep their last BPM.
                if (g.usable()) {
                    double live = g.bpm * deck.tempoRatio();
                    for (FxSlotUi f : fxSlots) {
                        if (f != null && f.slot != null) f.slot.setBpm(live);
                    }
                    if (sendSlot != null && sendSlot.slot != null) {
                        sendSlot.slot.setBpm(live);
                    }
                }
            }
            String mode = currentMode();
            double active = deck.currentLoopBeats();
            // While a ROLL pad is held, the active loop length is not copied, so IN keeps the size
            // from before the roll.
            if (active > 0 && !rollEngaged) pendingBeats = active;
            for (int i = 0; i < 8; i++) {
                JButton b = pads[i];
                switch (mode) {
                    case "CUE" -> {
                        int cueSlot = i + 1;                       // 1..8
                        boolean set = deck.cuePosition(cueSlot) >= 0;
                        // A set cue shows a dot before its number, so cue 3 reads "● 3", and its
                        // pad takes the active-row colours.
                        b.setText((set ? "\u25CF " : "") + cueSlot);
                        b.setToolTipText(set ? "Jump to cue " + cueSlot + " (right-click to clear)" :
                                               "Set cue " + cueSlot + " here");
                        b.setEnabled(true);
                        b.setBackground(set ? sk.rowActiveBg : sk.buttonBg);
                        b.setForeground(set ? sk.textActive : sk.buttonPlayFg);
                    }
                    case "LOOP" -> {
                        // The pad whose size matches the active loop within 1e-9 is lit and offers
                        // to exit. All others offer to engage.
                        boolean on = Math.abs(active - PAD_BEATS[i]) < 1e-9;
                        b.setText(PAD_LABELS[i]);
                        b.setToolTipText((on ? "Exit" : "Engage") + " a " + PAD_LABELS[i] + "-beat loop here");
                        b.setEnabled(true);
                        b.setBackground(on ? sk.accentMid : sk.buttonBg);
                        b.setForeground(on ? Color.WHITE : sk.buttonPlayFg);
                    }
                    case "ROLL" -> {
                        // The lit pad is the one matching the deck's loop length, whether that
                        // loop came from a roll or from LOOP mode.
                        boolean on = deck.currentLoopBeats() > 0
                            && active > 0 && Math.abs(active - PAD_BEATS[i]) < 1e-9;
                        b.setText(PAD_LABELS[i]);
                        b.setToolTipText("Hold for a " + PAD_LABELS[i] + "-beat loop roll");
                        b.setEnabled(true);
                        b.setBackground(on ? sk.accentMid : sk.buttonBg);
                        b.setForeground(on ? Color.WHITE : sk.buttonPlayFg);
                    }
                    case "FX" -> {
                        // Lit only while an FX roll is held and the roll slot's length matches
                        // this pad's length.
                        boolean on = fxRollEngaged && padRollSlot != null
                            && Math.abs(padRollSlot.rollBeats() - FX_PAD_BEATS[i]) < 1e-9;
                        b.setText(FX_PAD_LABELS[i]);
                        b.setToolTipText("Hold for a " + FX_PAD_LABELS[i]
                            + "-beat buffer roll -- repeats what you HEAR while the track keeps running underneath."
                            + " LOOP mode moves the playhead; this does not.");
                        b.setEnabled(true);
                        b.setBackground(on ? sk.accentMid : sk.buttonBg);
                        b.setForeground(on ? Color.WHITE : sk.buttonPlayFg);
                    }
                    // Reached only when mode holds a string outside MODES.
                    default -> {
                        b.setText("--");
                        b.setEnabled(false);
                        b.setBackground(sk.panelBgDark);
                        b.setForeground(sk.buttonFg);
                    }
                }
            }
            // Shows the active loop length, or the IN size when no loop is active. No loop with
            // the default pendingBeats reads "4", and an active half-beat loop reads "1/2".
            loopLenLabel.setText(active > 0 ? beatsLabel(active) : beatsLabel(pendingBeats));
        }
    }

    // -------------------------------------------------------------------
    // Skin registration — pads, mode row, loop editor, FX slots + send row,
    // transport, and per-deck quantize.

    public void registerSkinIds() {
        // Both decks get the same id scheme under their own prefix, dj.a or dj.b.
        for (char side : new char[] {'A', 'B'}) {
            Side sd = sideOf(side);
            String p = (side == 'A') ? "dj.a" : "dj.b";
            SkinIds.reg(sd.panel, p + ".perform.plate", SkinKind.PLATE, SkinState.STATIC);
            for (int i = 0; i < sd.pads.length; i++) {
                // Skin ids number the pads from 1, so pad slot 0 of deck A is dj.a.pad.1.
                SkinIds.reg(sd.pads[i], p + ".pad." + (i + 1), SkinKind.PAD, SkinState.TOGGLE);
            }
            String[] modes = {"cue", "loop", "roll", "fx"};
            // Bounded by both array lengths, so a fifth mode would get no id until a name is added
            // here.
            for (int m = 0; m < sd.modeBtns.length && m < modes.length; m++) {
                SkinIds.reg(sd.modeBtns[m], p + ".mode." + modes[m], SkinKind.TOGGLE, SkinState.TOGGLE);
            }
            SkinIds.reg(sd.slipBtn, p + ".loop.slip", SkinKind.TOGGLE, SkinState.TOGGLE);
            SkinIds.reg(sd.halveBtn, p + ".loop.halve", SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(sd.doubleBtn, p + ".loop.double", SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(sd.loopInBtn, p + ".loop.in", SkinKind.BUTTON, SkinState.BUTTON);
            // The OUT button is registered under the id "exit".
            SkinIds.reg(sd.loopOutBtn, p + ".loop.exit", SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(sd.nudgeBackBtn, p + ".loop.moveBack", SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(sd.nudgeFwdBtn, p + ".loop.moveFwd", SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(sd.loopLenLabel, p + ".loop.length", SkinKind.TEXT, SkinState.STATIC);
            for (int i = 0; i < sd.fxSlots.length; i++) if (sd.fxSlots[i] != null) {
                // Insert ids use the same numbering as their labels, fx1 and fx2.
                SkinIds.reg(sd.fxSlots[i].type, p + ".fx" + (i + 1) + ".type", SkinKind.COMBO, SkinState.CONTROL);
                SkinIds.reg(sd.fxSlots[i].knob, p + ".fx" + (i + 1) + ".amount", SkinKind.KNOB, SkinState.CONTROL);
            }
            if (sd.sendSlot != null) {
                SkinIds.reg(sd.sendSlot.type, p + ".send.type", SkinKind.COMBO, SkinState.CONTROL);
                SkinIds.reg(sd.sendSlot.knob, p + ".send.amount", SkinKind.KNOB, SkinState.CONTROL);
            }
            SkinIds.reg(sd.stopFxBtn, p + ".fx.stop", SkinKind.BUTTON, SkinState.BUTTON);
            // The transport buttons are found through transportButton by their exact texts from
            // the Side constructor.
            SkinIds.reg(transportButton(side, "BRAKE"),     p + ".brake",     SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(transportButton(side, "SPIN"),      p + ".spinback",  SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(transportButton(side, "STOP"),      p + ".tapestop",  SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(transportButton(side, "START"),     p + ".softstart", SkinKind.BUTTON, SkinState.BUTTON);
            SkinIds.reg(sd.quantizeToggle, p + ".quantize", SkinKind.CHECKBOX, SkinState.CONTROL);
            SkinIds.reg(sd.resCombo,       p + ".quantize.resolution", SkinKind.COMBO, SkinState.CONTROL);
        }
    }

}

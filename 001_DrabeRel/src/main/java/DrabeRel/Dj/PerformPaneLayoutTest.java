package DrabeRel.Dj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Builds the PERFORM pane in a real frame, checks its layout on real pixels,
 * then <em>clicks</em> controls and asserts the deck underneath really moved --
 * not just that a lamp lit.
 */
public final class PerformPaneLayoutTest {

    /**
     * Counters are only updated from the main thread through check.
     */
    private static int passed, failed;

    private PerformPaneLayoutTest() {}

    private static void check(boolean ok, String what) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + what);
        } else {
            failed++;
            System.out.println("  FAIL  " + what);
        }
    }

    /**
     * Depth-first, so the list follows component tree order; the row-order check below relies on
     * this.
     */
    private static void collect(Component c, List<AbstractButton> out) {
        if (c instanceof AbstractButton) out.add((AbstractButton) c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) collect(k, out);
        }
    }

    /**
     * Returns the first match in tree order; a second button with the same text is never found.
     */
    private static AbstractButton byText(List<AbstractButton> all, String text) {
        for (AbstractButton b : all) {
            if (text.equals(b.getText())) return b;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== PerformPaneLayoutTest ===");

        // Without a display nothing can be laid out; report it as a SKIP so it
        // cannot be read as a pass.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("  SKIP  no display -- this test needs one to lay anything out.");
            System.out.println("        Reported as a SKIP, not a pass: a silent skip here would");
            System.out.println("        be indistinguishable from the layout actually being right.");
            System.out.flush();
            // halt skips shutdown hooks and any Swing threads that would otherwise keep the JVM
            // running; exit code 0 marks a skip.
            Runtime.getRuntime().halt(0);
        }

        DeckMixer mix = DeckMixer.create();
        check(mix != null && mix.a() != null && mix.b() != null,
                "a real DeckMixer with two decks -- the pane is built against the same objects production uses, not a stub");
        // Only a null mixer stops here; a mixer without decks goes on and will fail at the checks
        // below.
        if (mix == null) { finish(); return; }

        PerformPane[] pane = { null };
        Throwable[] boom = { null };
        SwingUtilities.invokeAndWait(() -> {
            try {
                pane[0] = new PerformPane(mix);
                JFrame f = new JFrame("perform-layout-test");
                f.setContentPane(pane[0].combinedForTest());
                // Sizing again after pack keeps the frame at 1400x800, so the checks measure a
                // known frame size and not the preferred one.
                f.setSize(1400, 800);
                f.pack();
                f.setSize(1400, 800);
                f.validate();
            } catch (Throwable t) {
                boom[0] = t;
            }
        });
        check(boom[0] == null,
                "the PERFORM pane CONSTRUCTS and lays out" + (boom[0] != null ? " -- threw " + boom[0] : ""));
        if (boom[0] != null) { finish(); return; }

        final List<AbstractButton> all = new ArrayList<>();
        // Swing components are walked on the EDT; the list is then only read from the main thread.
        SwingUtilities.invokeAndWait(() -> collect(pane[0].combinedForTest(), all));

        AbstractButton slip = byText(all, "SLIP");
        AbstractButton in = byText(all, "IN");
        AbstractButton out = byText(all, "OUT");
        check(slip != null, "there is a SLIP control on the pane");
        check(slip instanceof JToggleButton, "...and it is a TOGGLE -- slip is a mode you are in, not an action you fire");
        check(in != null && out != null, "there are IN and OUT controls on the pane");

        // --- the loop row, asserted on real pixels ---------------------
        if (slip != null && in != null && out != null) {
            // A collapsed column yields a zero-area component, so assert the
            // rectangle itself.
            check(slip.getWidth() > 0 && slip.getHeight() > 0,
                    String.format("SLIP was given real space (%dx%d) -- a " +
                    "component count that no longer matches its column spec gets " +
                    "silently collapsed or wrapped, with no compiler warning " +
                    "anywhere", slip.getWidth(), slip.getHeight()));

            // And "has a size" is not "has a size anyone can read": below its
            // preferred width the label is clipped.
            Dimension want = slip.getPreferredSize();
            System.out.printf("   SLIP: %dx%d actual, %dx%d preferred%n",
                    slip.getWidth(), slip.getHeight(), want.width, want.height);
            check(slip.getWidth() >= want.width,
                    String.format("SLIP is wide enough for its own label " +
                    "(%dpx given, %dpx wanted) -- squeezed below preferred, " +
                    "Swing renders it clipped to an ellipsis, which passes every " +
                    "structural check and still looks broken",
                    slip.getWidth(), want.width));
            Container row = slip.getParent();
            check(row == in.getParent() && row == out.getParent(),
                    "SLIP shares the LOOP row with IN and OUT rather than " +
                    "having wrapped onto a line of its own");

            // ... in a sensible ORDER: x advances across the row in tree order.
            List<AbstractButton> onRow = new ArrayList<>();
            for (AbstractButton b : all) if (b.getParent() == row) onRow.add(b);
            boolean ordered = true;
            StringBuilder order = new StringBuilder();
            int prevX = -1;
            for (AbstractButton b : onRow) {
                order.append(b.getText()).append(' ');
                // Equal x counts as out of order, so two controls stacked in one cell fail the
                // check.
                if (b.getX() <= prevX) ordered = false;
                prevX = b.getX();
            }
            System.out.println("   loop row, left to right: " + order.toString().trim());
            check(ordered,
                    "the row's controls run strictly left to right in " +
                    "tree order -- an off-by-one column spec reorders or " +
                    "overlaps them");

            // SLIP comes before IN and OUT, and IN and OUT keep their growing
            // columns rather than the fixed one meant for the length readout.
            check(slip.getX() < in.getX() && in.getX() < out.getX(),
                    "SLIP sits left of IN, which sits left of OUT");
            check(in.getWidth() > 30 && out.getWidth() > 30,
                    String.format("IN (%dpx) and OUT (%dpx) still hold the two " +
                    "[grow,fill] columns -- if the spec had shifted, the fixed " +
                    "[30!] meant for the length readout would be squeezing one " +
                    "of these", in.getWidth(), out.getWidth()));

            // --- and the wiring, not just the geometry -------------------
            Deck a = mix.a();
            boolean before = a.isSlipMode();
            SwingUtilities.invokeAndWait(slip::doClick);
            // The short sleeps give the click's effect time to reach the deck before it is read
            // back.
            Thread.sleep(120);
            check(a.isSlipMode() != before,
                    String.format("clicking SLIP actually reached the DECK " +
                    "(%s -> %s), rather than lighting a lamp the engine never " +
                    "hears about", before, a.isSlipMode()));
            SwingUtilities.invokeAndWait(slip::doClick);
            Thread.sleep(120);
            check(a.isSlipMode() == before, "...and clicking it again turns it back off");

            // --- FX mode really does change the pads ---------------------
            //
            // Asserted on LABELS, not on geometry: pads that kept their old
            // labels would pass every structural check in the file.
            AbstractButton fxMode = byText(all, "FX");
            check(fxMode != null, "there is an FX pad-mode button");
            if (fxMode != null) {
                AbstractButton fm = fxMode;
                SwingUtilities.invokeAndWait(fm::doClick);
                Thread.sleep(150);

                // The tree is collected again because FX mode may replace the pad buttons and
                // change their text.
                List<AbstractButton> after = new ArrayList<>();
                SwingUtilities.invokeAndWait(() -> collect(pane[0].combinedForTest(), after));
                int dead = 0, live = 0;
                for (AbstractButton b : after) {
                    // Only disabled "--" buttons are counted; NONE's enabled "--" label in the
                    // pickers is not counted.
                    if ("--".equals(b.getText()) && !b.isEnabled()) dead++;
                }
                for (String div : new String[] { "1/32", "1/16", "1/8", "1/4", "1/2" }) {
                    AbstractButton b = byText(after, div);
                    if (b != null && b.isEnabled()) live++;
                }
                System.out.println("   FX mode: " + live + "/5 sampled pad labels live, "
                        + dead + " still reading \"--\"");
                check(dead == 0,
                        "NO pad still renders a disabled \"--\" in FX mode ("
                        + dead + " found) -- that placeholder is the whole defect");
                check(live == 5,
                        "the FX pads carry their own SHORTER beat table ("
                        + live + "/5 of 1/32..1/2 present). Reusing the loop "
                        + "table would have put 8/16/32-beat buffer rolls on the "
                        + "top three pads, which is not a stutter, it is a loop "
                        + "with extra steps -- and LOOP mode is one button away "
                        + "doing that properly");
            }

            // --- quantize controls steer THEIR OWN deck, and only it ------
            //
            // Click deck A's toggle and change deck A's resolution combo, then
            // read BOTH decks: only deck A may have changed.
            final PerformPane qp = pane[0];
            {
                Deck qa = mix.a(), qb = mix.b();
                boolean a0 = qa.isQuantizeEnabled(), b0 = qb.isQuantizeEnabled();
                Quantize.Resolution rb0 = qb.quantizeResolution();

                SwingUtilities.invokeAndWait(() -> {
                    qp.quantizeToggle('A').doClick();
                    // Index 0 of the combo is taken to be BEAT; the check below asserts exactly
                    // that.
                    qp.resolutionCombo('A').setSelectedIndex(0);
                });
                Thread.sleep(150);

                boolean[] bBox = new boolean[1];
                // B's toggle state is read on the EDT, together with the engine state, to catch a
                // control that changed with no engine change.
                SwingUtilities.invokeAndWait(
                        () -> bBox[0] = qp.quantizeToggle('B').isSelected());

                check(qa.isQuantizeEnabled() == !a0
                                && qa.quantizeResolution() == Quantize.Resolution.BEAT,
                        "deck A's QUANTIZE controls change deck A (on "
                        + qa.isQuantizeEnabled() + ", " + qa.quantizeResolution() + ")");
                check(qb.isQuantizeEnabled() == b0
                                && qb.quantizeResolution() == rb0
                                && bBox[0] == b0,
                        "...and leave deck B and its controls alone (on "
                        + qb.isQuantizeEnabled() + ", " + qb.quantizeResolution()
                        + ", box " + bBox[0] + ")");

                // Put A back so the next section does not start from state it
                // did not ask for.
                SwingUtilities.invokeAndWait(() -> qp.quantizeToggle('A').doClick());
                // The resolution is reset on the deck directly, not through the combo, so the
                // combo may not show the restored value.
                qa.setQuantizeResolution(Quantize.DEFAULT_RESOLUTION);
            }

            AbstractButton stopFx = byText(all, "STOP FX");
            check(stopFx != null, "there is a STOP FX button");
            if (stopFx != null) {
                // STOP FX must hold a real cell and span the three FX rows.
                check(stopFx.getWidth() > 0 && stopFx.getHeight() > 0,
                        String.format("STOP FX was given real space (%dx%d)",
                        stopFx.getWidth(), stopFx.getHeight()));
                AbstractButton anyRowBtn = byText(all, "IN");
                // The height comparison is skipped when there is no IN button, so a missing IN
                // does not fail the test here.
                check(anyRowBtn == null || stopFx.getHeight() > anyRowBtn.getHeight(),
                        String.format("...and SPANS the three FX rows rather " +
                        "than sitting in one (%dpx tall against a %dpx control)",
                        stopFx.getHeight(),
                        anyRowBtn == null ? -1 : anyRowBtn.getHeight()));

                // Load effects on deck A through the same pickers a person
                // would: two FX slots and the post-fader send.
                final PerformPane pp = pane[0];
                SwingUtilities.invokeAndWait(() -> {
                    pp.fxType('A', 1).setSelectedItem("Filter");
                    pp.fxType('A', 2).setSelectedItem("Echo");
                    pp.sendType('A').setSelectedItem("Reverb");
                });
                // 400 ms lets the selections reach the deck and the scripts load before the slots
                // are read.
                Thread.sleep(400);
                Deck da = mix.a();
                boolean loaded = da.fxSlot(1).type() != FxSlot.Type.NONE
                        && da.fxSlot(2).type() != FxSlot.Type.NONE
                        && da.postFaderSend().type() != FxSlot.Type.NONE;
                check(loaded, String.format("three effects really loaded onto the "
                        + "deck (fx1=%s fx2=%s send=%s) -- the precondition, without "
                        + "which the clear below proves nothing",
                        da.fxSlot(1).type(), da.fxSlot(2).type(), da.postFaderSend().type()));

                // ONE press, ALL of them -- asserted on the SLOTS, not on the
                // pickers. The button has to reach the engine, and a button
                // that reset the three combo boxes and left the audio
                // effected would be indistinguishable from this by eye.
                AbstractButton sfx = stopFx;
                SwingUtilities.invokeAndWait(sfx::doClick);
                Thread.sleep(400);
                check(da.fxSlot(1).type() == FxSlot.Type.NONE
                        && da.fxSlot(2).type() == FxSlot.Type.NONE
                        && da.postFaderSend().type() == FxSlot.Type.NONE,
                        String.format("ONE press cleared ALL THREE on the ENGINE "
                        + "(fx1=%s fx2=%s send=%s). Checked on the slots rather "
                        + "than the pickers: a button that reset three combo boxes "
                        + "and left the audio effected would look identical",
                        da.fxSlot(1).type(), da.fxSlot(2).type(), da.postFaderSend().type()));
                // The rack is only bypassed when all three effects were cleared, so this checks
                // the whole rack and not one slot.
                check(da.fxRack().isBypassed(),
                        "...and the deck's FX rack is bypassed again, so it is exactly dry");
            }
            finish();
            return;
        }

        finish();
    }

    private static void finish() {
        System.out.println();
        System.out.println(failed == 0 ? "ALL PASSED (" + passed + " checks)"
                : failed + " FAILED of " + (passed + failed));
        System.out.flush();
        // Halt at once with the result as the exit code.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }
}

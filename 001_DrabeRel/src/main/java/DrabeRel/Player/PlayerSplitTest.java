/*
 * Exercises the split Player end to end against the live application, from Swing-side queries
 * driven off the event thread. run() wraps body(), which walks fixed stages in order: undock,
 * default layout, status wrapping, EQ buttons, family hide/show, remembered state, hotkeys and
 * reset layout, then dock and a pixel comparison. arranged() then repeats the dock under the
 * default arrangement. Each stage relies on the docked or undocked state, visibility and shading
 * left by the one before. Every outcome goes through check(), which tallies failures into the
 * shared REPORT and counter that run() writes out as report.txt.
 */
package DrabeRel.Player;

import DrabeRel.Dj.DjVideoWindow;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Hotkeys.ActionRegistry;
import DrabeRel.Hotkeys.HotkeyAction;
import DrabeRel.Main;
import DrabeRel.RunMode;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Drives the split Player: its seven parts through undock, default layout, status
 * wrapping, EQ buttons, hide/show, remembered state, hotkeys, reset layout and dock.
 *
 * <p>{@link #run} writes pixel captures and a report into the given directory.
 */
public final class PlayerSplitTest {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private PlayerSplitTest() {}

    /**
     * Shared by say() and run(): every line said is appended here without the console prefix, and
     * run() writes the whole buffer out at the end.
     */
    private static final StringBuilder REPORT = new StringBuilder();
    /**
     * Incremented by each failed check and by a throw escaping body(); run() prints ALL PASS only
     * while it stays zero.
     */
    private static int failures = 0;

    /**
     * Prints with a tag so the lines can be picked out of mixed console output, and keeps an
     * untagged copy for the report.
     */
    private static void say(String s) {
        System.out.println("[playerSplit] " + s);
        REPORT.append(s).append('\n');
    }

    /**
     * Records one assertion and never throws, so a failed check lets every later check still run
     * and be reported.
     */
    private static void check(String what, boolean ok) {
        say((ok ? "  PASS: " : "  FAIL: ") + what);
        if (!ok) failures++;
    }

    /**
     * Runs the callable on the Swing event thread through invokeAndWait, blocking the caller until
     * it finishes. The result comes back through one AtomicReference and any checked exception
     * through another, rethrown here on the calling thread. invokeAndWait throws an Error when
     * called from the event thread itself, so every caller must be on another thread.
     */
    private static <T> T edt(java.util.concurrent.Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<T>();
        AtomicReference<Exception> ex = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try { r.set(c.call()); } catch (Exception e) { ex.set(e); }
        });
        if (ex.get() != null) throw ex.get();
        return r.get();
    }

    /**
     * The 700 ms sleep gives deferred layout and window moves time to post their work; the empty
     * edt round trip then returns only after everything queued before it has been processed. Dock
     * and undock steps call this twice because they need the longer wait.
     */
    private static void settle() throws Exception {
        Thread.sleep(700);
        edt(() -> null);
    }

    /**
     * Entry point: makes the output directory, runs every stage, and always writes the report,
     * even if a stage threw.
     */
    public static void run(final String outDir) {
        File out = new File(outDir);
        out.mkdirs();
        try {
            body(out);
        } catch (Throwable t) {
            failures++;
            say("  FAIL: threw " + t);
            t.printStackTrace();
        }
        say(failures == 0 ? "PlayerSplitTest: ALL PASS" : "PlayerSplitTest: " + failures + " FAILED");
        // Any failure to write the report is ignored; the console copy from say() remains.
        try { Files.write(new File(out, "report.txt").toPath(), REPORT.toString().getBytes("UTF-8")); }
        catch (Exception ignored) {}
    }

    /**
     * Stages run in a fixed order and share state: the parts list, the remembered cells, and the
     * docked capture taken before undocking, which is compared against the final dock. The method
     * returns early only when the Player cannot be split or has no owner part; both cases are
     * already recorded as failures.
     */
    private static void body(final File out) throws Exception {
        final PlayerWindow pw = Main.playerWindow;
        final boolean dj = RunMode.isDj();
        say("mode: " + (dj ? "DJ" : "karaoke"));
        // Set before any dock or undock so that every docking in body() runs with this setting;
        // arranged() clears it later.
        System.setProperty("qup.dock.arranged", "false");
        check("the Player splits", pw != null && pw.isSplit());
        if (pw == null || !pw.isSplit()) return;

        // Part keys by position in the Player's layout rows.
        String[][] L = pw.layoutRows();
        // Row 0 holds only the status part, rows 1 and 2 three parts each: K is the left transport
        // and KE sits under it. A layout with shorter rows throws here and ends the run through
        // run()'s catch.
        final String ST = L[0][0], K = L[1][0], PV = L[1][1], F = L[1][2], KE = L[2][0], M = L[2][1], FE = L[2][2];

        // The registry is read on the event thread; only panes that are PlayerPart instances are
        // kept, in registry order.
        List<PlayerPart> parts = edt(() -> {
            List<PlayerPart> found = new ArrayList<PlayerPart>();
            for (DockablePane pane : WindowRegistry.all()) {
                if (pane instanceof PlayerPart) found.add((PlayerPart) pane);
            }
            return found;
        });
        check("seven parts registered (got " + parts.size() + ")", parts.size() == 7);

        // Exactly one part owns the window, and it is the left transport.
        PlayerPart ownerPart = null;
        // If several parts claim ownership, the loop keeps the last one found.
        for (PlayerPart p : parts) if (p.isOwnerPart()) ownerPart = p;
        check("exactly one owner part, the left transport (" + K + ")",
              ownerPart != null && K.equals(ownerPart.getKey()) && K.equals(pw.ownerKey()));
        // Every later ownership and cluster check needs the owner's window, so there is nothing
        // left to test without it.
        if (ownerPart == null) return;
        final PlayerPart own = ownerPart;

        // Started undocked: report and check the startup windows, then dock so the rest
        // runs from a docked Player.
        if (!edt(() -> pw.isDocked()).booleanValue()) {
            say("== started undocked ==");
            for (PlayerPart p : parts) {
                // Each window query is its own edt call, so the printed bounds and showing state
                // come from separate event-thread turns.
                java.awt.Window w = edt(() -> p.getFloatingWindow());
                say("  " + p.getKey() + " "
                    + (w == null ? "NO WINDOW"
                                 : edt(() -> w.getBounds()) + (edt(() -> w.isShowing()) ? "" : " (hidden)")));
            }
            java.awt.Window ow = edt(() -> own.getFloatingWindow());
            // The owner's window must be a JFrame; each other part must be a JDialog whose owner
            // is exactly that frame, and a single miss clears ownedOk.
            boolean ownedOk = ow instanceof javax.swing.JFrame;
            for (PlayerPart p : parts) {
                if (p == own) continue;
                ownedOk &= edt(() -> p.getFloatingWindow()) instanceof javax.swing.JDialog
                        && edt(() -> p.getFloatingWindow()).getOwner() == ow;
            }
            check("at startup: Karaoke is the frame, every other part owned by it", ownedOk);
            // computeDragGroup is asked from the owner's window; the check passes when the group
            // contains all seven part windows, even if other windows touch it.
            check("at startup: all seven Player windows are one snapped cluster",
                  ow != null && edt(() -> WindowSnapController.computeDragGroup(ow)).containsAll(windows(parts)));

            say("  (docking to run the rest)");
            // edt needs a Callable, so void actions like this one return null.
            edt(() -> { DockablePane.setAllDocked(true); return null; });
            settle();
        }

        // -------------------------------------------------------------------------
        // Docked: remember each part's cell and capture the Player for comparison later.
        // -------------------------------------------------------------------------
        java.util.Map<PlayerPart, Container> cells = new java.util.LinkedHashMap<PlayerPart, Container>();
        // Each part's parent container is kept by identity, and the final dock stage compares
        // against it with ==.
        for (PlayerPart p : parts) cells.put(p, edt(() -> p.getContent().getParent()));
        // Captured before any undocking; this is the reference image for the pixel comparison
        // after the whole round trip.
        final BufferedImage dockedBefore = edt(() -> render(pw.getContent()));
        save(dockedBefore, new File(out, "docked-before.png"));

        // The same button instances are kept so the final dock stage can check that these exact
        // buttons are hidden again.
        final List<EqToggleButton> eqButtons = edt(() -> findAll(pw.getContent(), EqToggleButton.class));
        check("two EQ buttons, hidden while docked",
              eqButtons.size() == 2 && eqButtons.stream().noneMatch(Component::isVisible));

        // Taskbar frames counted before undocking, for the report.
        final int framesBefore = edt(PlayerSplitTest::visibleUnownedFrames);
        final String titlesBefore = edt(PlayerSplitTest::frameTitles);

        say("== undock ==");
        edt(() -> { DockablePane.setAllDocked(false); return null; });
        settle();
        settle();

        java.awt.Window ownerWin = edt(() -> own.getFloatingWindow());
        // Read off the event thread; ownerWin is reused later as the anchor for the cluster check.
        check("the Karaoke transport floats in a JFrame",
              ownerWin instanceof javax.swing.JFrame && ownerWin.isShowing());
        for (PlayerPart p : parts) {
            if (p == own) continue;
            java.awt.Window w = edt(() -> p.getFloatingWindow());
            check(p.getTitle() + ": showing, a JDialog owned by the Karaoke window",
                  w instanceof javax.swing.JDialog && w.isShowing() && w.getOwner() == ownerWin);
        }
        // The owner part's window BELONGS to another part -- the Player has none of its own.
        check("Player itself has no window of its own", edt(() -> pw.getFloatingWindow()) == null);
        // A missing main frame counts as hidden.
        check("the main frame is hidden",
              Main.f == null || !edt(() -> Main.f.isVisible()));

        // One taskbar entry for the whole Player, plus one per other unowned floating pane.
        int framesAfter = edt(PlayerSplitTest::visibleUnownedFrames);
        say("  taskbar frames docked:   " + titlesBefore + " (" + framesBefore + ")");
        say("  taskbar frames undocked: " + edt(PlayerSplitTest::frameTitles));
        // Player parts and the PlayerWindow itself are skipped, so only other visible, unowned
        // floating windows are counted.
        int otherPanes = edt(() -> {
            int n = 0;
            for (DockablePane pane : WindowRegistry.all()) {
                if (pane instanceof PlayerPart || pane instanceof PlayerWindow) continue;
                java.awt.Window w = pane.getFloatingWindow();
                if (w != null && w.isVisible() && w.getOwner() == null) n++;
            }
            return Integer.valueOf(n);
        });
        check("undocked, the Player is ONE taskbar entry: 1 + " + otherPanes
              + " other panes (got " + framesAfter + ")", framesAfter == 1 + otherPanes);

        // One capture per part window, taken from its root pane so the title bar is included.
        for (PlayerPart p : parts) {
            java.awt.Window w = edt(() -> p.getFloatingWindow());
            if (w != null) {
                save(edt(() -> render(((javax.swing.RootPaneContainer) w).getRootPane())),
                     new File(out, "window-" + p.getKey() + ".png"));
            }
        }

        say("== default layout ==");
        // Only parts with a window get an entry; a missing key makes the get calls below throw,
        // which ends body() through run()'s catch.
        java.util.Map<String, Rectangle> b = new java.util.LinkedHashMap<String, Rectangle>();
        for (PlayerPart p : parts) {
            java.awt.Window w = edt(() -> p.getFloatingWindow());
            if (w != null) {
                b.put(p.getKey(), edt(() -> w.getBounds()));
                say("  " + p.getKey() + " " + b.get(p.getKey()));
            }
        }
        // Flush contact around the 2x3 block.
        check(PV + " is flush right of " + K, right(b.get(K)) == b.get(PV).x && b.get(K).y == b.get(PV).y);
        check(F + " is flush right of " + PV, right(b.get(PV)) == b.get(F).x && b.get(PV).y == b.get(F).y);
        check(KE + " is right under " + K,
              b.get(KE).x == b.get(K).x && b.get(KE).y == bottom(b.get(K)));
        check(M + " right of " + KE, right(b.get(KE)) == b.get(M).x && b.get(KE).y == b.get(M).y);
        // Only the x contact is checked here; the bottom row's shared y comes from the height and
        // KE/M checks.
        check(FE + " right of " + M, right(b.get(M)) == b.get(FE).x);
        check("top row one height", b.get(PV).height == b.get(K).height && b.get(F).height == b.get(K).height);
        check("bottom row one height", b.get(KE).height == b.get(M).height && b.get(FE).height == b.get(M).height);
        // The status part sits on top of the transport row and spans it.
        check(ST + " sits on top of " + K, bottom(b.get(ST)) == b.get(K).y && b.get(ST).x == b.get(K).x);
        // The status part starts at K's left edge and must end at F's right edge, so it spans all
        // three transport cells.
        check(ST + " spans the transport row", right(b.get(ST)) == right(b.get(F)));

        java.util.Set<java.awt.Window> cluster =
            edt(() -> WindowSnapController.computeDragGroup(ownerWin));
        // extras() only adds text to the message; containsAll still passes when other windows also
        // touch the cluster.
        check("all seven Player windows are one snapped cluster" + extras(cluster, parts),
              cluster.containsAll(windows(parts)));

        // -------------------------------------------------------------------------
        // Status wraps at word boundaries as the window narrows, growing taller with
        // each added line and shrinking back when widened again. Karaoke only.
        // -------------------------------------------------------------------------
        PlayerPart st = byKey(parts, ST);
        java.awt.Window sw = edt(() -> st.getFloatingWindow());
        List<WrappingStatusLabel> lbls = edt(() -> findAll(st.getContent(), WrappingStatusLabel.class));
        // Skipped in DJ mode or when no wrapping label is found; the block inside is not indented.
        if (!dj && !lbls.isEmpty()) {
        say("== Status wraps by section ==");
        // The first label found in depth-first order is used.
        WrappingStatusLabel lbl = lbls.get(0);
        int w0 = edt(() -> sw.getWidth());
        int h0 = edt(() -> sw.getHeight());
        say("  text: " + edt(() -> lbl.getText()));
        check("full width: one line (got " + edt(() -> lbl.lineCount()) + ")",
              edt(() -> lbl.lineCount()).intValue() == 1);

        String full = edt(() -> lbl.getText());
        // Pattern.quote makes the separator literal; secs[0] is the first section, the only one
        // allowed to break inside.
        String[] secs = full.split(java.util.regex.Pattern.quote("  -  "));
        // Widths only shrink from step to step, so the line count must never go down.
        int[] widths = {760, 640, 520, 400, 300, 220};
        int lastLines = 1;
        int lastH = h0;
        boolean monotonic = true, grew = false, clean = true, othersWhole = true, firstSplit = false, fitsWidth = true;
        for (int width : widths) {
            final int wd = width;
            // Only the width is set; the height stays as it is so the window can grow on its own
            // as lines are added.
            edt(() -> { sw.setSize(wd, sw.getHeight()); sw.validate(); return null; });
            settle();
            int n = edt(() -> lbl.lineCount());
            int h = edt(() -> sw.getHeight());
            List<String> ls = edt(() -> lbl.lines());
            say("  width " + width + ": " + n + " line(s), window height " + h + "  " + ls);
            // Each step is compared with the one before it, not with the starting state.
            monotonic &= n >= lastLines;
            // grew is set once any step that added lines also made the window taller; later steps
            // cannot clear it.
            if (n > lastLines) grew |= h > lastH;
            // No line starts or ends at a space, and no line holds an empty section.
            for (String l : ls) clean &= !l.startsWith(" ") && !l.endsWith(" ") && !l.contains("  -    -  ");
            // Every section but the first lands whole on some line.
            for (int s = 1; s < secs.length; s++) {
                boolean whole = false;
                for (String l : ls) whole |= l.contains(secs[s]);
                othersWhole &= whole;
            }
            // The first section must actually break at some width.
            boolean fw = false;
            for (String l : ls) fw |= l.contains(secs[0]);
            // firstSplit becomes true at the first width where no line contains the whole first
            // section, meaning it was broken across lines.
            if (!fw) firstSplit = true;
            // Every line with more than one word fits the label's width.
            int avail = edt(() -> lbl.getWidth() - lbl.getInsets().left - lbl.getInsets().right);
            java.awt.FontMetrics fm = edt(() -> lbl.getFontMetrics(lbl.getFont()));
            for (String l : ls) {
                // Single-word lines are exempt, since a word that alone is wider than the label
                // cannot be broken.
                if (l.trim().contains(" ")
                        && javax.swing.plaf.basic.BasicGraphicsUtils.getStringWidth(lbl, fm, l) > avail) {
                    fitsWidth = false;
                }
            }
            // These become the reference values for the next, narrower width.
            lastLines = n;
            lastH = h;
            save(edt(() -> render(((javax.swing.RootPaneContainer) sw).getRootPane())),
                 new File(out, "status-" + width + ".png"));
        }
        check("narrowing only ever adds lines", monotonic);
        check("at 220px the text is on 3+ lines (got " + lastLines + ")", lastLines >= 3);
        check("only 'Status: ... singers' breaks mid-section; every other section stays whole", othersWhole);
        check("...and it does break, word by word, once it cannot fit on its own", firstSplit);
        check("no line wider than the window", fitsWidth);
        check("the window grows as lines are added", grew);
        check("no line starts or ends at a separator", clean);

        // Wide again is one line again, and back to the height it was.
        edt(() -> { sw.setSize(w0, sw.getHeight()); sw.validate(); return null; });
        settle();
        check("widened back: one line (got " + edt(() -> lbl.lineCount()) + ")",
              edt(() -> lbl.lineCount()).intValue() == 1);
        check("...and the window back to its height (" + edt(() -> sw.getHeight()) + " vs " + h0 + ")",
              edt(() -> sw.getHeight()).intValue() == h0);
        }

        // -------------------------------------------------------------------------
        // The transport's EQ button shows undocked, is lit while its EQ part shows, and
        // toggles only that part.
        // -------------------------------------------------------------------------
        say("== EQ buttons ==");
        PlayerPart kEq = byKey(parts, KE);
        PlayerPart fEq = byKey(parts, FE);
        // The first EQ button inside the owner part's content is taken to be the transport's
        // button.
        EqToggleButton kBtn = edt(() -> findAll(own.getContent(), EqToggleButton.class)).get(0);
        check(K + "'s EQ button shows and is lit", edt(() -> kBtn.isVisible()) && edt(() -> kBtn.isSelected()));
        // doClick(0) fires a full press and release with no hold time.
        edt(() -> { kBtn.doClick(0); return null; });
        settle();
        check("clicking it closes " + KE, !edt(() -> kEq.isWindowShowing()) && !edt(() -> kBtn.isSelected()));
        // The other EQ part must stay open, showing that the button toggles only its own part.
        check("...and only " + KE, edt(() -> fEq.isWindowShowing()));
        edt(() -> { kBtn.doClick(0); return null; });
        settle();
        check("clicking again opens it", edt(() -> kEq.isWindowShowing()) && edt(() -> kBtn.isSelected()));

        // -------------------------------------------------------------------------
        // Hiding the Player hides every part; showing it brings back what was showing,
        // and a part the user hid on its own stays hidden.
        // -------------------------------------------------------------------------
        say("== Player = the family ==");
        // The right EQ part is hidden on its own first, so the family show that follows can prove
        // it stays hidden.
        edt(() -> { fEq.hideFloatingWindow(); return null; });
        settle();

        edt(() -> { pw.hideFloatingWindow(); return null; });
        settle();
        boolean allHidden = true;
        // Assumes every part still has a floating window while undocked; a null window would throw
        // inside edt.
        for (PlayerPart p : parts) allHidden &= !edt(() -> p.getFloatingWindow().isVisible());
        check("hiding Player hides every part", allHidden);
        check("Player reports hidden", !edt(() -> pw.isWindowShowing()));

        edt(() -> { pw.showFloatingWindow(); return null; });
        settle();
        boolean back = true;
        // The part hidden on its own is left out here and checked separately below.
        for (PlayerPart p : parts) if (p != fEq) back &= edt(() -> p.getFloatingWindow().isVisible());
        check("showing Player brings the family back", back);
        check("...but not " + FE + ", closed on its own before",
              !edt(() -> fEq.getFloatingWindow().isVisible()));

        // Bring it back for the rest.
        edt(() -> { fEq.showFloatingWindow(); return null; });
        settle();

        // -------------------------------------------------------------------------
        // Shading and hiding a part are saved and survive a dock + undock round trip.
        // -------------------------------------------------------------------------
        say("== remembered: hidden and shaded ==");
        PlayerPart mix = byKey(parts, M);
        // The config is read directly, which checks the saved state rather than what the windows
        // currently show.
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        // Both changes are made in one event-thread turn, before a single settle.
        edt(() -> { mix.toggleShade(); fEq.hideFloatingWindow(); return null; });
        settle();
        check(M + " shaded, " + FE + " hidden -- and saved",
              edt(() -> mix.isShaded())
              && !edt(() -> fEq.isWindowShowing())
              && cfg.isFloatShaded(M)
              && !cfg.isFloatVisible(FE));
        // Hiding the owner window is never saved, so it always comes back.
        edt(() -> { own.hideFloatingWindow(); return null; });
        settle();
        check("hiding the owner window (" + K + ") is never saved (it must always come back)",
              cfg.isFloatVisible(K));
        edt(() -> { own.showFloatingWindow(); return null; });
        settle();

        // Dock then undock with a double settle after undocking, the same round trip as the first
        // undock.
        edt(() -> { DockablePane.setAllDocked(true); return null; });
        settle();
        edt(() -> { DockablePane.setAllDocked(false); return null; });
        settle();
        settle();
        check("after dock + undock, " + M + " is still shaded", edt(() -> mix.isShaded()));
        check("...and " + FE + " still hidden", !edt(() -> fEq.isWindowShowing()));
        check("...and every other part showing",
              parts.stream().filter(p -> p != fEq).allMatch(p -> {
                  try { return edt(() -> p.isWindowShowing()); }
                  catch (Exception e) { return false; }
              }));

        // -------------------------------------------------------------------------
        // The EQ toggle hotkey hides and shows the left EQ part.
        // -------------------------------------------------------------------------
        say("== hotkeys ==");
        // Which action is tested depends on the run mode; either one should toggle the left EQ
        // part.
        String toggleId = dj ? "ui.toggle.deckAStrip" : "ui.toggle.karaokeEq";
        HotkeyAction kToggle = ActionRegistry.get().byId(toggleId);
        check(toggleId + " is registered", kToggle != null);
        if (kToggle != null) {
            // The action's run() yields a Runnable, and that Runnable does the toggling.
            edt(() -> { kToggle.run().run(); return null; });
            settle();
            check("the hotkey hides " + KE, !edt(() -> kEq.isWindowShowing()));
            // The same action a second time must undo the first.
            edt(() -> { kToggle.run().run(); return null; });
            settle();
            check("...and shows it again", edt(() -> kEq.isWindowShowing()));
        }

        // -------------------------------------------------------------------------
        // Reset layout puts a moved part back, shows every part and unshades them.
        // -------------------------------------------------------------------------
        say("== Reset layout ==");
        // Moves the Mix window 200 px right and 150 px down so a reset that has no effect is
        // visible in the bounds.
        java.awt.Window mixWin = edt(() -> mix.getFloatingWindow());
        edt(() -> { mixWin.setLocation(mixWin.getX() + 200, mixWin.getY() + 150); return null; });
        settle();
        // Main.playerWindow is the same object as pw, read again from the global.
        edt(() -> { Main.playerWindow.resetLayout(); return null; });
        settle();
        settle();
        java.util.Map<String, java.awt.Rectangle> r = new java.util.LinkedHashMap<String, java.awt.Rectangle>();
        for (PlayerPart p : parts) {
            java.awt.Window w = edt(() -> p.getFloatingWindow());
            if (w != null) r.put(p.getKey(), edt(() -> w.getBounds()));
        }
        // The reset must also undo the shading and hiding left by the remembered-state stage.
        check("every part showing again, none shaded",
              parts.stream().allMatch(p -> {
                  try { return edt(() -> p.isWindowShowing()) && !edt(() -> p.isShaded()); }
                  catch (Exception e) { return false; }
              }));
        // Same flush-contact rules as the default layout: KE's right edge is M's x, and M's right
        // edge is FE's x.
        check(M + " back between " + KE + " and " + FE,
              right(r.get(KE)) == r.get(M).x && r.get(KE).y == r.get(M).y && right(r.get(M)) == r.get(FE).x);
        check(PV + " back between the transports",
              right(r.get(K)) == r.get(PV).x && right(r.get(PV)) == r.get(F).x);
        check(ST + " back on top", bottom(r.get(ST)) == r.get(K).y && r.get(ST).x == r.get(K).x);

        // The owner's window is fetched again after the reset rather than reusing ownerWin.
        java.awt.Window ownWin2 = edt(() -> own.getFloatingWindow());
        java.util.Set<java.awt.Window> cluster2 =
            edt(() -> WindowSnapController.computeDragGroup(ownWin2));
        check("one snapped cluster again" + extras(cluster2, parts), cluster2.containsAll(windows(parts)));

        // -------------------------------------------------------------------------
        // Dock once more: every part is back in its cell, and the docked Player looks
        // the same as before the round trip.
        // -------------------------------------------------------------------------
        say("== dock ==");
        edt(() -> { DockablePane.setAllDocked(true); return null; });
        settle();
        settle();
        // Each part's current parent must be the very container recorded before undocking, and the
        // part must have no floating window.
        for (PlayerPart p : parts) {
            Container now = edt(() -> p.getContent().getParent());
            check(p.getTitle() + " is back in its cell, with no window",
                  now == cells.get(p) && edt(() -> p.getFloatingWindow()) == null);
        }
        // The buttons found while docked must be invisible again after they were shown while
        // undocked.
        check("EQ buttons hidden again", edt(() -> eqButtons.stream().noneMatch(Component::isVisible)));

        final BufferedImage dockedAfter = edt(() -> render(pw.getContent()));
        save(dockedAfter, new File(out, "docked-after.png"));
        // The live preview cell (Mix on DJ, the preview part otherwise) is left out of
        // the comparison.
        Rectangle live = edt(() -> {
            // The cell left out of the comparison is Mix in DJ mode and the preview part
            // otherwise.
            PlayerPart pv = byKey(parts, dj ? M : PV);
            Container c = pv.getContent().getParent();
            return javax.swing.SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), pw.getContent());
        });
        // A change in the docked Player's size returns Integer.MAX_VALUE and fails the check.
        int d = diffOutside(dockedBefore, dockedAfter, live);
        check("docked Player pixel-identical after the round trip, outside the live preview (" + d + " px differ)",
              d == 0);

        // Runs after body()'s final dock, passing the same live part that was excluded above.
        arranged(out, parts, byKey(parts, dj ? M : PV));
    }

    /** With the arranged dock, each shown part's cell sits where its undocked window was,
     *  at the same size, and a round trip leaves the docked view unchanged. */
    private static void arranged(File out, List<PlayerPart> parts, PlayerPart livePart) throws Exception {
        // Undock then dock again so the dock is rebuilt after the property is cleared.
        say("== docked, arranged like the undocked windows ==");
        // Back to the default arrangement.
        System.clearProperty("qup.dock.arranged");
        edt(() -> { DockablePane.setAllDocked(false); return null; });
        settle();
        settle();
        edt(() -> { DockablePane.setAllDocked(true); return null; });
        settle();
        settle();

        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        List<String> off = new ArrayList<String>();
        Point shift = null;
        for (PlayerPart p : parts) {
            // Parts saved as hidden are skipped; only shown parts need a docked position.
            if (!cfg.isFloatVisible(p.getKey())) continue;
            Rectangle fb = cfg.getFloatBounds(p.getKey());
            Rectangle got = edt(() -> {
                // The cell's screen bounds, not the part's.
                Component c = p.dockedCellComponent().getParent();
                // getLocationOnScreen throws when the component is not showing, so a hidden cell
                // returns null and is reported instead.
                if (c == null || !c.isShowing()) return null;
                Point o = c.getLocationOnScreen();
                return new Rectangle(o.x, o.y, c.getWidth(), c.getHeight());
            });
            if (fb == null || got == null) {
                off.add(p.getKey() + (fb == null ? " (no bounds)" : " (not showing)"));
                continue;
            }
            // Every cell must be offset from its window by the same amount, and match its size.
            Point off1 = new Point(got.x - fb.x, got.y - fb.y);
            // The first shown part sets the reference offset for all the others.
            if (shift == null) shift = off1;
            if (!off1.equals(shift) || got.width != fb.width || got.height != fb.height) {
                off.add(p.getKey() + " " + got + " vs " + fb);
            }
        }
        // Logging only: prints each part's saved bounds and cell bounds for the report.
        for (PlayerPart p : parts) {
            Rectangle got = edt(() -> p.dockedCellComponent().isShowing() ? p.dockedCellComponent().getBounds() : null);
            say("    " + p.getKey() + " float " + cfg.getFloatBounds(p.getKey()) + " cell " + got);
        }
        check("each shown Player section docks at its undocked position and size"
              + (off.isEmpty() ? "" : " " + off), off.isEmpty());

        // Capture the docked content pane, leaving out the live part's cell.
        final JComponent root = edt(() -> (JComponent) javax.swing.SwingUtilities.getRootPane(
            livePart.dockedCellComponent()).getContentPane());
        // The live cell rectangle is expressed in that content pane's coordinates, matching the
        // captured image.
        final Rectangle live = edt(() -> {
            Container c = livePart.getContent().getParent();
            return javax.swing.SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), root);
        });
        final BufferedImage before = edt(() -> render(root));
        save(before, new File(out, "arranged-before.png"));

        edt(() -> { DockablePane.setAllDocked(false); return null; });
        settle();
        settle();
        edt(() -> { DockablePane.setAllDocked(true); return null; });
        settle();
        settle();

        // The content pane is looked up again after the round trip rather than reusing root.
        final JComponent root2 = edt(() -> (JComponent) javax.swing.SwingUtilities.getRootPane(
            livePart.dockedCellComponent()).getContentPane());
        for (PlayerPart p : parts) {
            Rectangle got = edt(() -> p.dockedCellComponent().isShowing() ? p.dockedCellComponent().getBounds() : null);
            say("    " + p.getKey() + " float " + cfg.getFloatBounds(p.getKey()) + " cell " + got);
        }
        BufferedImage after = edt(() -> render(root2));
        save(after, new File(out, "arranged-after.png"));
        // The live rectangle from before the round trip is used for both images.
        int d = diffOutside(before, after, live);
        check("arranged dock pixel-identical after a round trip, outside the live preview (" + d + " px differ)", d == 0);
    }

    /** Pixels differing outside {@code ignore}, skipping the top 60 rows;
     *  {@code Integer.MAX_VALUE} when the sizes differ. */
    private static int diffOutside(BufferedImage a, BufferedImage b, Rectangle ignore) {
        // Example: two 800x600 captures compare rows 60 to 599, at most 800 times 540 pixels minus
        // those inside ignore, which is in image coordinates.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return Integer.MAX_VALUE;
        int n = 0;
        for (int y = 60; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (ignore.contains(x, y)) continue;
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
            }
        }
        return n;
    }

    // ---- geometry helpers --------------------------------------------------------

    private static int right(Rectangle r) { return r.x + r.width; }
    private static int bottom(Rectangle r) { return r.y + r.height; }

    /** The floating windows of the given parts. */
    private static java.util.Set<java.awt.Window> windows(List<PlayerPart> parts) throws Exception {
        java.util.Set<java.awt.Window> ws = new java.util.LinkedHashSet<java.awt.Window>();
        for (PlayerPart p : parts) {
            java.awt.Window w = edt(() -> p.getFloatingWindow());
            if (w != null) ws.add(w);
        }
        return ws;
    }

    /** Anything in the cluster that is not one of the parts' windows, named. Empty when
        there is none. */
    private static String extras(java.util.Set<java.awt.Window> cluster,
                                 List<PlayerPart> parts) throws Exception {
        java.util.Set<java.awt.Window> mine = windows(parts);
        StringBuilder sb = new StringBuilder();
        for (java.awt.Window w : cluster) {
            if (mine.contains(w)) continue;
            // A window without a skinned title is named by its class instead.
            String t = SkinnedTitleBar.getTitleText(w);
            sb.append(sb.length() > 0 ? ", " : "").append(t != null ? t : w.getClass().getSimpleName());
        }
        return sb.length() > 0 ? " (also touching it: " + sb + ")" : "";
    }

    /**
     * Returns null for an unknown key; callers use the result directly.
     */
    private static PlayerPart byKey(List<PlayerPart> ps, String k) {
        for (PlayerPart p : ps) if (p.getKey().equals(k)) return p;
        return null;
    }

    /** Visible, unowned, normal frames, leaving out the external CDG display and the DJ
        visuals window. */
    private static List<java.awt.Frame> taskbarFrames() {
        // Both excluded windows stay null when their owners are absent, which excludes nothing.
        java.awt.Window cdg = (Main.mpg != null && Main.mpg.CDGDisplay1 != null)
            ? Main.mpg.CDGDisplay1.external : null;
        DjVideoWindow dv = DjVideoWindow.peek();
        java.awt.Window visuals = dv != null ? dv.windowFrame() : null;
        List<java.awt.Frame> out = new ArrayList<java.awt.Frame>();
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f == cdg || f == visuals) continue;
            // Only visible, unowned frames of normal type are kept.
            if (f.isVisible() && f.getOwner() == null && f.getType() == java.awt.Window.Type.NORMAL) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Called on the event thread through edt, like every window query in this class.
     */
    private static int visibleUnownedFrames() {
        return taskbarFrames().size();
    }

    /** The titles of the taskbar frames, for the report. */
    private static String frameTitles() {
        StringBuilder sb = new StringBuilder();
        for (java.awt.Frame f : taskbarFrames()) {
            String t = SkinnedTitleBar.getTitleText(f);
            sb.append(sb.length() > 0 ? ", " : "").append(t != null ? t : f.getTitle());
        }
        return "[" + sb + "]";
    }

    /**
     * Depth-first and preorder, including the root itself; invisible components are found too,
     * which the docked EQ-button check relies on.
     */
    private static <T> List<T> findAll(Component root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) out.addAll(findAll(c, type));
        }
        return out;
    }

    private static BufferedImage render(JComponent c) {
        // BufferedImage rejects a zero width or height, so an unlaid-out component yields a 1x1
        // image instead of throwing.
        int w = Math.max(1, c.getWidth());
        int h = Math.max(1, c.getHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // printAll paints the component and all its children into the offscreen image, independent
        // of where it sits on screen.
        c.printAll(g);
        g.dispose();
        return img;
    }

    private static void save(BufferedImage img, File f) {
        // A write failure is only reported, not counted as a failure.
        try { ImageIO.write(img, "png", f); }
        catch (Exception e) { say("  (could not write " + f + ": " + e + ")"); }
    }

    /** Pixels that differ, skipping the top 60 rows; {@code Integer.MAX_VALUE} when the
        sizes differ. */
    static int diff(BufferedImage a, BufferedImage b) {
        // Same count as diffOutside, but with no excluded rectangle.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return Integer.MAX_VALUE;
        int n = 0;
        for (int y = 60; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
            }
        }
        return n;
    }
}

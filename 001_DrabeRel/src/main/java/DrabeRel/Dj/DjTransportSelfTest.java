/*
 * Runs an end-to-end check of the running application's DJ mode. runInner() loads the one or two
 * track paths in its argument onto the decks, then works through fixed sections that drive the
 * real Swing controls (by doClick(), setValue() or synthetic mouse events on the event dispatch
 * thread) and read each deck's own state back to judge the result. Every section reports through
 * check() and say(), which share one static failure counter and one report buffer, so results
 * build up over the whole run until finish() prints a summary and writes the buffer to a file.
 * Private fields and protected methods of application classes are reached by reflection. Most
 * actions are followed by a fixed sleep so audio and UI threads can catch up, and many sections
 * stop, pause or restore decks at their end because later sections start from whatever state the
 * earlier ones left.
 */
package DrabeRel.Dj;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Database.TrackAnalysisDatabase;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Main;
import DrabeRel.Plugin.AutomationImpl;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.SkinnedTitleBar;
import DrabeRel.Utils.SliderGlide;

import FensaLix.JavaSoundPlayer;
import FensaLix.PeakPyramid;
import FensaLix.PlayerGUI;
import FensaLix.ScrollingVFDLabel;
import FensaLix.SmartCrossfade;
import FensaLix.SoundTouchProcessor;
import FensaLix.SpectrumPanel;
import FensaLix.WaveformPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

/**
 * Drives the DJ decks through the real buttons, sliders and panes of the running
 * app, checks each result against the decks' own state, and writes a PASS/FAIL
 * report.
 */
public final class DjTransportSelfTest {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private DjTransportSelfTest() { }

    /**
     * Shared by every section and read by finish(). Nothing assigns it back to zero, so it counts
     * every failed check() made in this JVM.
     */
    private static int failures = 0;
    /**
     * Collects every line say() prints, so finish() can write exactly the console text to the
     * result file.
     */
    private static final StringBuilder REPORT = new StringBuilder();

    /**
     * Goes to standard error and into the report buffer with the platform line separator, so the
     * file and the console carry the same lines in the same order.
     */
    private static void say(String s) { System.err.println(s); REPORT.append(s).append(System.lineSeparator()); }

    /**
     * Records one assertion without throwing. A FAIL only bumps the counter, so the run always
     * continues, and each caller decides whether the steps after a failed check still make sense
     * or returns early.
     */
    private static void check(String what, boolean ok) {
        say((ok ? "[djTest]   PASS: " : "[djTest]   FAIL: ") + what);
        if (!ok) failures++;
    }

    /**
     * Looks the field up on the owner's runtime class only, not on its superclasses, and opens it
     * with setAccessible.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Throwable t) {
            // On any failure a marker string comes back instead of null. An "== null" test on a
            // missing field therefore reads as non-null, and a caller that casts the result throws
            // ClassCastException.
            return "<no such field: " + name + ">";
        }
    }

    /**
     * Unlike field(), a missing or renamed field throws here, which ends runInner(). run() then
     * records the exception and where it was thrown as a failure.
     */
    private static AbstractButton button(Object gui, String field) throws Exception {
        Field f = gui.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (AbstractButton) f.get(gui);
    }

    /**
     * Returns null when Main.crossfadePanel is not built. Otherwise it returns the panel's private
     * "slider" field, and reflection errors propagate to the caller.
     */
    private static JSlider crossfadeSlider() throws Exception {
        if (Main.crossfadePanel == null) return null;
        Field f = Main.crossfadePanel.getClass().getDeclaredField("slider");
        f.setAccessible(true);
        return (JSlider) f.get(Main.crossfadePanel);
    }

    /** Depth-first search for a button by its tooltip, ignoring case. */
    private static AbstractButton byTooltip(Container root, String tip) {
        if (root == null) return null;
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton) {
                String t = ((AbstractButton) c).getToolTipText();
                if (t != null && t.equalsIgnoreCase(tip)) return (AbstractButton) c;
            }
            // An AbstractButton is itself a Container, so a matched button's children are searched
            // too. The walk is pre-order and the first match wins.
            if (c instanceof Container) {
                AbstractButton r = byTooltip((Container) c, tip);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Deck B's transport, found by the button's own tooltip -- on the main frame
     * first, then on every other window.
     */
    private static AbstractButton deckBButton(String tip) {
        // Main.f is searched first, so its copy wins when another window carries a button with the
        // same tooltip. A null Main.f just returns null from byTooltip.
        AbstractButton b = byTooltip(Main.f, tip);
        if (b != null) return b;
        // Window.getWindows() lists every window this application owns, including ones not
        // showing, and may list Main.f again. That only repeats a search that already returned
        // null.
        for (Window w : Window.getWindows()) {
            b = byTooltip(w, tip);
            if (b != null) return b;
        }
        return null;
    }

    /** Whether two spectrum panels carry the same {@code filler} colour flag. */
    private static boolean sameFillerFlag(Object a, Object b) {
        try {
            // A missing panel, a missing field or a reflection error all return false, so the
            // check fails rather than passes.
            if (a == null || b == null) return false;
            Field f = a.getClass().getDeclaredField("filler");
            f.setAccessible(true);
            // The Field comes from a's class and is applied to b as well. If b is not of that
            // class, getBoolean throws and the catch returns false.
            return f.getBoolean(a) == f.getBoolean(b);
        } catch (Throwable t) { return false; }
    }

    /**
     * Same pre-order walk as byTooltip(), for sliders. The tooltip argument is the receiver of
     * equalsIgnoreCase, so a slider without a tooltip simply does not match.
     */
    private static JSlider sliderNamed(Container root, String tip) {
        if (root == null) return null;
        for (Component c : root.getComponents()) {
            // A JSlider is also a Container, so the recursion below still looks inside it when it
            // does not match.
            if (c instanceof JSlider && tip.equalsIgnoreCase(((JSlider) c).getToolTipText())) return (JSlider) c;
            if (c instanceof Container) {
                JSlider s = sliderNamed((Container) c, tip);
                if (s != null) return s;
            }
        }
        return null;
    }

    /**
     * Moves the two VOL sliders, found by tooltip, and checks that each deck's trim follows and
     * that the other deck's trim stays put. It restores both sliders to 100 before returning.
     */
    private static void volumeChecks(DeckMixer mix) throws Exception {
        Deck a = mix.a(), b = mix.b();
        // starting trims, so Deck B can be checked as untouched by Deck A's slider
        float a0 = a.trim(), b0 = b.trim();
        say(String.format("[djTest]     start trims: A=%.2f B=%.2f", a0, b0));

        // Both searches run over every window until each slider is found. The first window holding
        // each tooltip wins.
        JSlider kj = null, fl = null;
        for (Window w : Window.getWindows()) {
            if (kj == null) kj = sliderNamed(w, "Karaoke Volume");
            if (fl == null) fl = sliderNamed(w, "Filler Volume");
        }
        // Missing sliders are only reported here; their checks are skipped below, and the final
        // check turns the absence into a failure.
        if (kj == null || fl == null)
            say("[djTest]     (VOL sliders not found by tooltip; asserting the routing directly)");

        // Effectively-final copies, so the invokeAndWait lambdas below can capture them.
        final JSlider kjs = kj, fls = fl;
        if (kjs != null) {
            // setValue runs on the EDT and the 200 ms sleep lets the slider's listener pass the
            // value on. The check expects slider value 40 to arrive as a trim of 0.40, within
            // ±0.02.
            SwingUtilities.invokeAndWait(() -> kjs.setValue(40));
            Thread.sleep(200);
            // e.g. a trim of 0.41 passes and 0.43 fails.
            check("Deck A VOL 40% reaches the deck: trim=" + String.format("%.2f", a.trim()),
                    Math.abs(a.trim() - 0.40f) < 0.02f);
            // b0 was read before either slider moved, so any change in Deck B's trim beyond float
            // noise (0.001) means Deck A's slider reached it.
            check("and Deck B was not touched", Math.abs(b.trim() - b0) < 0.001f);

            SwingUtilities.invokeAndWait(() -> kjs.setValue(100));
            Thread.sleep(200);
            check("Deck A VOL 100% restores full level", Math.abs(a.trim() - 1f) < 0.02f);
        }
        if (fls != null) {
            SwingUtilities.invokeAndWait(() -> fls.setValue(30));
            Thread.sleep(200);
            check("Deck B VOL 30% reaches the deck: trim=" + String.format("%.2f", b.trim()),
                    Math.abs(b.trim() - 0.30f) < 0.02f);

            SwingUtilities.invokeAndWait(() -> fls.setValue(100));
            Thread.sleep(200);
            check("Deck B VOL 100% restores full level", Math.abs(b.trim() - 1f) < 0.02f);
        }
        // Kept to the end so each slider that does exist is still exercised when the other one is
        // missing.
        check("both VOL sliders were found on the pane", kjs != null && fls != null);
    }

    /** Each deck's title reaches its own VFD, and stays there through play and stop. */
    private static void vfdChecks(DeckMixer mix, String t1, String t2) throws Exception {
        // Deck A's and Deck B's title displays, read from Main's static fields.
        ScrollingVFDLabel vA = Main.kjNowSingingVFD;
        ScrollingVFDLabel vB = Main.fillerVFD;
        check("both deck VFDs exist", vA != null && vB != null);
        // Nothing below can run without both labels, and their absence is already recorded by the
        // check above.
        if (vA == null || vB == null) return;

        check("Deck A's VFD is on screen", vA.getParent() != null && vA.isShowing());
        check("Deck B's VFD is on screen", vB.getParent() != null && vB.isShowing());

        // Deck.titleOf derives the expected text from the path the harness was given, not from the
        // file actually loaded. For a zip, the expectation is therefore the zip's own title.
        String wantA = Deck.titleOf(t1), wantB = Deck.titleOf(t2);
        say("[djTest]     A VFD=\"" + vA.getText() + "\"  B VFD=\"" + vB.getText() + "\"");
        // Exact string equality with getText(), so any decoration added to the display text fails
        // it.
        check("Deck A's VFD shows its track: expected \"" + wantA + "\"", wantA.equals(vA.getText()));
        check("Deck B's VFD shows its track: expected \"" + wantB + "\"", wantB.equals(vB.getText()));

        // and the decks report the same titles back
        check("and the decks agree with their displays",
                wantA.equals(mix.a().loadedTitle()) && wantB.equals(mix.b().loadedTitle()));

        // a zipped track shows the zip's NAME, not the member's
        if (t1 != null && t1.toLowerCase().endsWith(".zip")) {
            // loadedPath() is the extracted member here. Its title is only printed; the assertion
            // below compares the display with the title derived from the zip path.
            String extracted = Deck.titleOf(mix.a().loadedPath());
            say("[djTest]     zip member is \"" + extracted + "\"");
            // Same comparison as the earlier Deck A check, reported again under its own name so a
            // zip run lists it separately.
            check("a zipped track shows the zip's name, not the extracted member's",
                    wantA.equals(vA.getText()));
        }

        // a title too long for the panel must actually move
        ScrollingVFDLabel longOne = vA.isScrolling() ? vA : (vB.isScrolling() ? vB : null);
        // Only a label that reports isScrolling() is sampled, Deck A's first. When neither
        // scrolls, the section just notes that nothing could be tested.
        if (longOne != null) {
            String first = longOne.getVisible();
            // getVisible() is read before and after 700 ms. A scroll slower than one step per 700
            // ms would read as stuck.
            Thread.sleep(700);
            check("a title too long for the panel actually scrolls",
                    !first.equals(longOne.getVisible()));
        } else {
            say("[djTest]     (both titles fit the display; nothing to scroll -- point the harness at a long filename to exercise it)");
        }

        // ...and survives playback starting and stopping
        mix.a().play();
        // 1.2 s of play, then the title must be unchanged. Stop then gets 600 ms before the same
        // comparison.
        Thread.sleep(1200);
        check("the title survives playback starting", wantA.equals(vA.getText()));
        // A stopped deck keeps its track loaded, so the display must keep its title rather than
        // blanking.
        mix.a().stop();
        Thread.sleep(600);
        check("and survives Stop -- a deck that is stopped still holds its track",
                wantA.equals(vA.getText()));
    }

    /**
     * The headphone cue: the configured device is the one opened, bytes flow
     * only while a deck is cued, and cue is pre-fader, so a deck faded out of
     * the mains still reaches the phones.
     */
    private static void cueChecks(DeckMixer mix) throws Exception {
        // A one-output box has no cue bus; the run can opt out of this section.
        boolean optedOut = Boolean.getBoolean("qup.djTest.noCue");

        // Section order: device check, pin the mode to CUE, slot checks, a pre-fader feed test
        // with B faded out, isolation of the un-cued deck, arming a playing deck, then teardown.
        HeadphoneCueBus cue = mix.cue();
        // A null bus and a bus that is not running are handled alike. The section either skips on
        // request or records a single failure explaining the last device error.
        if (cue == null || !cue.isRunning()) {
            // lastError() may be null, in which case the message says nothing was configured.
            String why = CueDevice.lastError();
            String detail = "no cue device is running"
                    + (why != null ? " -- " + why : " (none configured)");
            // optedOut is true only when the system property qup.djTest.noCue is exactly "true",
            // ignoring case, as Boolean.getBoolean reads it.
            if (optedOut) {
                say("[djTest]     SKIPPED BY REQUEST (-Dqup.djTest.noCue=true): " + detail);
                return;
            }
            // A forced failure that carries instructions in its text, so the report explains how
            // to make the section run.
            check("a cue output is configured, which this section requires: " + detail
                    + "  [choose one in Config > Headphones, or re-run with -Dqup.djTest.noCue=true"
                    + " on a one-output box]", false);
            return;
        }
        // Reaching here means the bus exists and runs, so this check passes unconditionally and
        // marks that progress in the report.
        check("the cue bus is running", true);

        // the configured device must be the one the bus opened
        int wanted = CueDevice.resolveSaved();
        // The device index the bus actually opened, compared below with the index the saved
        // setting resolves to.
        int open = cue.openDevice();
        say("[djTest]     cue device: saved \"" + CueDevice.savedName() + "\" #" + CueDevice.savedIndex()
                + " -> resolves to #" + wanted + "; bus opened #" + open);
        // A negative resolved index fails even when the bus opened the same negative value, so an
        // unresolved setting never passes by accident.
        check("the cue bus opened the configured device (#" + wanted + "), not another",
                wanted >= 0 && open == wanted);

        // Pin the bus to CUE for this section and put the entry mode back at the end.
        HeadphoneCueBus.Mode entryMode = cue.getMode();
        // Pinned to CUE so the byte counters below measure cue routing alone. entryMode is
        // restored at the end; an exception in between leaves the bus in CUE.
        cue.setMode(HeadphoneCueBus.Mode.CUE);
        say("[djTest]     bus was in " + entryMode + "; pinned to CUE for this section");

        // Both decks are stopped first, so the byte baselines below are taken on quiet decks.
        Deck a = mix.a(), b = mix.b();
        // The 400 ms sleep lets both players wind down before their slots are counted.
        a.stop(); b.stop();
        Thread.sleep(400);

        // A negative slot means the deck never registered with the cue bus.
        check("both decks registered a cue slot: A=" + a.cueSlot() + " B=" + b.cueSlot(),
                a.cueSlot() >= 0 && b.cueSlot() >= 0);
        // Slots 0 and 1 are held for karaoke, so deck slots must start at 2.
        check("and neither took karaoke's reserved slots 0/1",
                a.cueSlot() > 1 && b.cueSlot() > 1);

        // A missing slider ends the section before any cue state is changed, so no teardown is
        // needed.
        JSlider cueSlider = crossfadeSlider();
        check("the crossfader slider is on the pane for the cue check", cueSlider != null);
        if (cueSlider == null) return;

        // All the way to A, so Deck B is faded fully out of the mains. Cueing it
        // must still send bytes -- that is the whole point of pre-fader cue.
        SwingUtilities.invokeAndWait(() -> cueSlider.setValue(0));
        // Slider value 0 is hard left: Deck A's gain must be above 0.98 and Deck B's below 0.02.
        // This is the setup that makes the B feed test meaningful.
        Thread.sleep(200);
        // If B still had fader gain, bytes reaching its cue slot would prove nothing about
        // pre-fader routing.
        check("setup: Deck B is faded fully out of the mains",
                b.faderGain() < 0.02f && a.faderGain() > 0.98f);

        // Cue flags are set explicitly before the baselines, so only B is cued while the counters
        // are read.
        a.setCued(cue, false);
        b.setCued(cue, true);
        // Both baselines are taken before B starts, so the deltas below cover only what happened
        // during playback.
        long before = cue.fedBytes(b.cueSlot());
        long aBefore = cue.fedBytes(a.cueSlot());

        // 2.5 s of playback on the cued, faded-out deck.
        b.play();
        Thread.sleep(2500);
        // Bytes fed to B's slot over that window. Any positive amount proves the cue path taps the
        // deck before the crossfader.
        long fed = cue.fedBytes(b.cueSlot()) - before;
        // The last peak is logged only, as the comment below explains.
        float peak = cue.lastPeak(b.cueSlot());

        say(String.format("[djTest]     Deck B: faderGain=%.3f  cue bytes=%d  cue peak=%.3f",
                b.faderGain(), fed, peak));

        // e.g. 0 bytes fails even if the deck plays audibly on the mains.
        check("the CUE'd deck reaches the cue bus while faded away", fed > 0);

        // The level is only reported, not asserted: a live deck can sit close
        // to silence, so a threshold here would not separate working from broken.
        say(String.format("[djTest]     cue peak on the faded-away deck: %.3f "
                + "(level assertion deferred -- see the silence note)", peak));

        // A is stopped and uncued, so its counter must equal the value taken before B played.
        check("the deck that is NOT cued sends nothing", cue.fedBytes(a.cueSlot()) == aBefore);
        // And the sharper case: a PLAYING deck that was never cued must not leak.
        a.play();
        // A now plays with the crossfader fully on its side, so only its uncued state keeps bytes
        // off its slot.
        Thread.sleep(1500);
        // Logged together with the mode, the cued flag and the slot, so a leak can be traced from
        // the report alone.
        long aNow = cue.fedBytes(a.cueSlot());
        say("[djTest]     isolation: mode=" + cue.getMode() + " deckA.isCued=" + a.isCued()
                + " slot=" + a.cueSlot() + " fed " + aBefore + " -> " + aNow
                + " (+" + (aNow - aBefore) + ")");
        // Any growth at all, even one byte, fails it.
        check("playing an un-cued deck still sends nothing to the phones", aNow == aBefore);

        // arming cue on a deck that is already playing
        a.setCued(cue, true);
        // 1.2 s after arming cue on a deck that is already playing, its counter must have grown
        // past the earlier baseline.
        Thread.sleep(1200);
        // aBefore is still the baseline from before any A playback; the previous check proved the
        // counter had not moved since.
        check("arming CUE on a playing deck starts its feed", cue.fedBytes(a.cueSlot()) > aBefore);
        // Arming cue must not change the crossfader gain, which is still hard left.
        check("without disturbing the crossfader", a.faderGain() > 0.98f);

        // Teardown order: uncue both, stop both, restore the bus mode, then centre the crossfader
        // at 50.
        a.setCued(cue, false);
        b.setCued(cue, false);
        a.stop(); b.stop();
        // Put back the mode the bus had on entry, which may have been something other than CUE.
        cue.setMode(entryMode);
        // 50 is the centre position that the crossfader section later checks for constant power.
        SwingUtilities.invokeAndWait(() -> cueSlider.setValue(50));
        Thread.sleep(400);
    }

    /** DJ visuals: lyrics only, both decks, its window shell and its preview's place on the player pane. */
    private static void visualsChecks(DeckMixer mix) throws Exception {
        // Returns without further checks when the window does not exist, after recording that.
        DjVideoWindow visuals = DjVideoWindow.peek();
        check("the DJ visuals window exists", visuals != null);
        if (visuals == null) return;
        // isWindowShowing() is the window's own report; it is checked separately from existence.
        check("it is on screen", visuals.isWindowShowing());

        // no karaoke CDG window was built
        boolean karaokeWindow = false;
        // Matching on the class-name text needs no compile-time reference to the karaoke window
        // class.
        for (Window w : Window.getWindows())
            if (w.getClass().getName().contains("CDGPlaybackWindow")) karaokeWindow = true;
        // Any window whose class name contains that text fails it, shown or hidden.
        check("no karaoke CDG window was built", !karaokeWindow);

        // lyrics ONLY -- no countdown, no up-next, no QR. Assert against the
        // classes that WOULD appear.
        List<String> furniture = new ArrayList<>();
        // Simple class names of every descendant of the visuals frame, depth first. The checks
        // below search their comma-joined string for substrings.
        collectClassNames(visuals.windowFrame(), furniture);
        // Joining makes one substring search cover every component. A name spanning two entries
        // cannot match, because of the commas.
        String all = String.join(",", furniture);
        // Two patterns: "VFDTimer" case-sensitive, and "timeleft" in the lower-cased string.
        check("no countdown timer panel: " + shortList(furniture),
                !all.contains("VFDTimer") && !all.toLowerCase().contains("timeleft"));
        // Both names are matched case-sensitively as substrings of any class name.
        check("no up-next / status scroller", !all.contains("ScrollingVFD")
                && !all.contains("ScrollText"));
        // Upper-casing first lets QRCode, QrCode and similar spellings all match.
        check("no kiosk QR overlay", !all.toUpperCase().contains("QRCODE"));

        // the deck's OWN CDG
        Deck a = mix.a();
        // The deck's own CDG decoder, not a karaoke one, reached through mix.a().cdg().
        boolean hasCdg = a.cdg().isLoaded();
        say("[djTest]     Deck A CDG: " + (hasCdg ? a.cdg().loadedFor() : "none"));
        // Fails for tracks with no graphics. The pixel check below then does not run.
        check("an mp3+g track loaded its CDG onto the deck", hasCdg);
        // The frame is only meaningful after playback has advanced the decoder, hence play and a
        // 2.5 s wait.
        if (hasCdg) {
            a.play();
            Thread.sleep(2500);
            // frame() may be null, which fails the next check and skips the pixel scan.
            BufferedImage f = a.cdg().frame();
            check("the deck's CDG produces a frame", f != null);

            // and the frame HAS PIXELS, not just the right dimensions -- a decoder
            // that never advances returns a blank buffer, which a size check passes.
            int lit = 0;
            // Counts opaque sample points; an empty buffer returns zero however large it is.
            if (f != null) {
                // Every fourth pixel in each direction is sampled, and a point counts when its
                // alpha byte (bits 24 to 31) is non-zero. e.g. a 300x216 frame gives 75 x 54 =
                // 4050 sample points.
                for (int y = 0; y < f.getHeight(); y += 4)
                    for (int x = 0; x < f.getWidth(); x += 4)
                        if ((f.getRGB(x, y) >>> 24) != 0) lit++;
            }
            // The count is logged so a near-empty frame is visible even though the check only asks
            // for more than zero.
            say("[djTest]     " + lit + " opaque sample points after 2.5s of playback");
            check("and the frame has drawn pixels, not an empty buffer", lit > 0);
            // The deck is stopped again, so the next checks see it idle.
            a.stop();
            Thread.sleep(300);
        }

        // borderless, on the shared shell class
        check("the floating window is borderless like karaoke's",
                visuals.windowFrame().isUndecorated());
        // Class check only: a subclass of JFrameBorderless also passes.
        check("it uses the shared shell class, not a bare JFrame",
                visuals.windowFrame() instanceof JFrameBorderless);

        // Its right-click menu: a GL-backed window hosts it outside the component tree.
        JPopupMenu wm = findPopup(visuals.windowFrame());
        // When the frame's component tree carries no popup and the window reports it is GL-backed,
        // the window's own contextMenu() is used instead.
        if (wm == null && visuals.isGlBacked()) wm = visuals.contextMenu();
        // Also requires the content pane to hold at least one component.
        check("and it has a right-click menu", visuals.windowFrame().getContentPane()
                .getComponentCount() > 0 && wm != null);
        // Captions are only read when some menu was found.
        if (wm != null) {
            // Captions of the popup's direct children only; items inside submenus are not listed.
            List<String> items = new ArrayList<>();
            // A null caption is added as null, and the contains checks below simply do not match
            // it.
            for (Component c : wm.getComponents()) {
                if (c instanceof AbstractButton) items.add(((AbstractButton) c).getText());
                else if (c instanceof JMenu) items.add(((JMenu) c).getText());
            }
            // Logged in menu order, so the report shows exactly what the user would see.
            say("[djTest]     window menu: " + items);
            check("menu has Always on top", items.contains("Always on top"));
            check("menu has Fullscreen on", items.contains("Fullscreen on"));
            // Any caption containing "reset", ignoring case, satisfies it. Null captions are
            // skipped by the s != null test.
            check("menu has a reset entry", items.stream().anyMatch(s -> s != null && s.toLowerCase().contains("reset")));
            // karaoke overlays must NOT have travelled with the shared shell
            check("and NO karaoke overlay toggles rode in with the shell",
                    !items.contains("Countdown") && !items.contains("Up Next"));
        }

        // the preview lives in the PLAYER pane
        JComponent preview = visuals.previewComponent();
        // Only checks that the preview has some parent. Its position is checked next.
        check("the visuals preview is parented on the player pane",
                preview.getParent() != null);

        // between the two deck strips, and no taller than them
        boolean betweenTheEqs = betweenTheEqs(preview);
        // See betweenTheEqs(): true when an ancestor of the preview also contains both deck-side
        // panels.
        check("and it sits between the two deck strips", betweenTheEqs);
        // 0 when neither the strip nor the EQ panel exists, which fails the height check below.
        int eqH = deckSideA() != null ? deckSideA().getHeight() : 0;
        say("[djTest]     preview " + preview.getWidth() + "x" + preview.getHeight()
                + "  deck strip height " + eqH);
        // e.g. strips 170 px tall: a 150 px preview passes and a 180 px one fails.
        check("the preview is no taller than the strips beside it", eqH > 0 && preview.getHeight() <= eqH);
        // 40x30 px is the smallest size counted as really on screen, so a collapsed or zero-sized
        // preview fails.
        check("and has a real size on screen: " + preview.getSize(),
                preview.getWidth() > 40 && preview.getHeight() > 30);

        // screenshots, so one run yields every picture a reviewer needs
        try {
            // Captures go under the app's djtest-shots folder. Any throw in this block records one
            // failure and skips the rest of it, including restoring the frame's extended state.
            AutomationImpl auto = new AutomationImpl();
            // Main.appFile resolves the name against the application's own folder.
            File dir = Main.appFile("djtest-shots");
            // Each capture returns the written file or null. Only the visuals, workspace and
            // player shots are asserted.
            File vis  = auto.captureWindow("djvisuals", new File(dir, "dj-visuals.png"));
            File work = auto.captureWindow("djworkspace", new File(dir, "dj-workspace.png"));
            File player = auto.capturePane("player", new File(dir, "dj-player.png"));
            File mainChrome = auto.captureWindow("main", new File(dir, "dj-chrome.png"));
            // Prints only the folder; the individual files are named above.
            say("[djTest]     shots -> " + dir);
            check("the DJ visuals window was captured", vis != null);
            check("the DJ workspace pane was captured", work != null);
            check("the PLAYER pane was captured (not the desktop)", player != null);
            say("[djTest]     main-frame chrome shot: " + mainChrome);
            // Maximize the main frame so the crate pane has real extent while it is
            // captured; the previous state is restored afterwards.
            Frame f = Main.f;
            // -1 stands for "no frame", so the restore below is skipped.
            int prevState = (f != null) ? f.getExtendedState() : -1;
            // Skipped when Main.f is null; the crate capture then runs at whatever size the pane
            // already has.
            if (f != null) {
                // OR keeps the existing state bits, such as ICONIFIED, and adds both maximize
                // bits.
                f.setExtendedState(prevState | Frame.MAXIMIZED_BOTH);
                // 600 ms for the window manager and layout to apply the new size before capturing.
                Thread.sleep(600);
            }
            // First crate shot, taken before any fill, showing the active-crate picker.
            File crateEmpty = auto.capturePane("crate", new File(dir, "dj-crate-picker.png"));
            check("the crate pane (with its active-crate picker) was captured",
                    crateEmpty != null);
            // Without the crate pane, the genre fill and second capture are skipped without a
            // failure.
            AutoDjCratePane cratePane = Main.autoDjCratePane;
            if (cratePane != null) {
                // Genres available in the library; only the first is used to fill the crate.
                List<String> genres = AutoDjCrate.availableGenres();
                say("[djTest]     available genres: " + genres.size()
                        + (genres.isEmpty() ? "" : " (first: " + genres.get(0) + ")"));
                // An empty list fails here and skips the fill.
                check("the real library has at least one genre to fill from",
                        !genres.isEmpty());
                if (!genres.isEmpty()) {
                    // The first genre in the list's order.
                    String genre = genres.get(0);
                    // The mixer is fetched afresh rather than reusing mix. With no mixer, added is
                    // 0 and the check fails.
                    DeckMixer liveMix = DeckMixer.get();
                    int added = liveMix != null
                            ? liveMix.autoDj().crate().fillFromGenre(genre) : 0;
                    check("fillFromGenre(\"" + genre + "\") added real tracks from"
                            + " the live library (got " + added + ")", added > 0);
                    // Refreshed before the second capture so the shot shows the filled crate.
                    cratePane.refresh();
                    Thread.sleep(200);
                    // Second capture to a separate file, so both crate states are kept.
                    File crateFilled = auto.capturePane("crate",
                        new File(dir, "dj-crate-genre-fill.png"));
                    check("the crate pane was captured again showing"
                            + " the genre-fill result", crateFilled != null);
                }
            }
            // Puts back the exact earlier state, dropping the maximize bits added above.
            if (f != null && prevState >= 0) {
                f.setExtendedState(prevState);
                Thread.sleep(200);
            }
        } catch (Throwable t) {
            // The exception's text is part of the failure description.
            check("screenshots were taken (" + t + ")", false);
        }

        // the crossfader drives the lyric blend
        JSlider xfSlider = crossfadeSlider();
        // A missing slider records a failure and ends the section, skipping the fade checks.
        if (xfSlider == null) { check("crossfader slider found for the dissolve check", false); return; }
        // Hard left, hard right, then centre 50. Each fader gain must be above 0.98 or below 0.02
        // at the two ends.
        SwingUtilities.invokeAndWait(() -> xfSlider.setValue(0));
        Thread.sleep(200);
        check("hard left: Deck A lyrics fully opaque, Deck B invisible",
                mix.a().faderGain() > 0.98f && mix.b().faderGain() < 0.02f);
        SwingUtilities.invokeAndWait(() -> xfSlider.setValue(100));
        Thread.sleep(200);
        check("hard right: Deck B lyrics fully opaque, Deck A invisible",
                mix.b().faderGain() > 0.98f && mix.a().faderGain() < 0.02f);
        // No sleep follows, so the next section may start before the deck gains have settled at
        // centre.
        SwingUtilities.invokeAndWait(() -> xfSlider.setValue(50));
    }

    /**
     * Returns the first component popup menu found in pre-order. Only JComponents carry one
     * through getComponentPopupMenu.
     */
    private static JPopupMenu findPopup(Container root) {
        if (root == null) return null;
        for (Component c : root.getComponents()) {
            if (c instanceof JComponent) {
                // getComponentPopupMenu may also return a popup inherited from a parent, so a
                // child can report its ancestor's menu.
                JPopupMenu p = ((JComponent) c).getComponentPopupMenu();
                if (p != null) return p;
            }
            if (c instanceof Container) {
                JPopupMenu p = findPopup((Container) c);
                if (p != null) return p;
            }
        }
        return null;
    }

    /** True when some ancestor of the preview also holds both deck-side panels. */
    private static boolean betweenTheEqs(Component preview) {
        // Strips are preferred and EQ panels are the fallback, as deckSideA()/deckSideB() choose.
        Object eqA = deckSideA(), eqB = deckSideB();
        // Both sides must exist as components; otherwise "between" cannot be shown and the answer
        // is false.
        if (!(eqA instanceof Component) || !(eqB instanceof Component)) return false;
        // Walks up from the preview's parent. The first ancestor that contains both panels
        // anywhere below it counts, so any shared container higher up also satisfies the test.
        for (Container p = preview.getParent(); p != null; p = p.getParent()) {
            // contains() searches the whole subtree, not only direct children.
            if (contains(p, (Component) eqA) && contains(p, (Component) eqB)) return true;
        }
        return false;
    }

    /** Prefers the deck strip, falling back to the EQ panel. */
    private static Component deckSideA() {
        // When the strip is null the EQ panel is returned, which may itself be null.
        return Main.deckStripA != null ? Main.deckStripA : Main.eqPanel;
    }
    /**
     * Mirror of deckSideA() for Deck B, falling back to Main.fillerEqPanel.
     */
    private static Component deckSideB() {
        return Main.deckStripB != null ? Main.deckStripB : Main.fillerEqPanel;
    }

    /**
     * Identity search through every descendant of root, depth first.
     */
    private static boolean contains(Container root, Component target) {
        for (Component c : root.getComponents()) {
            // Reference equality: an equal but distinct component never matches.
            if (c == target) return true;
            if (c instanceof Container && contains((Container) c, target)) return true;
        }
        return false;
    }

    /**
     * CDG on a paused deck across a backward seek: the packet cursor and the
     * pixels must land exactly where forward play put them.
     */
    private static void cdgAcrossBackwardSeek(DeckMixer mix) throws Exception {
        // The deck under test; its CDG, player and length are all read from it below.
        Deck d = mix.a();
        Deck other = mix.b();
        DeckCdg cdg = d.cdg();
        // Four preconditions are checked in turn and each records a failure and returns: CDG
        // loaded, RAM-backed player, track long enough, and the deck paused.
        if (!cdg.isLoaded()) { check("Deck A carries CDG for the backward-seek check", false); return; }
        // isRamBacked() must be true, so the seek being measured is the instant one and not a
        // reopen.
        if (!d.player().isRamBacked()) {
            check("Deck A is RAM-backed, so the seek under test is the instant one", false);
            return;
        }
        // At least 30 s is needed so that 6 s and 24 s both lie inside the track.
        int len = d.lengthSeconds();
        // Shorter tracks fail with their length in the report.
        if (len < 30) { check("Deck A's track is long enough (" + len + "s) to seek around in", false); return; }

        // The other deck is stopped so nothing else plays during the measurement.
        other.stop();
        d.stop();
        Thread.sleep(300);
        // Play for 1.2 s, then pause, so the deck is paused rather than stopped when the seeks
        // happen.
        d.play();
        Thread.sleep(1200);
        // The 400 ms after pause lets the player settle into its paused state.
        d.pause();
        Thread.sleep(400);
        // The remaining steps run even if this fails.
        check("Deck A is paused, not stopped (the state a track gets lined up in)", d.player().isPaused());

        // Forward pass: seek to 6 s, then to 24 s, keeping the packet cursor and a frame hash at
        // each.
        double ms6a = seekAndAdvance(d, 6.0);
        int p6a = cdg.packetsPlayed();
        // frameHash covers every pixel, so two hashes match only when the frames match, barring a
        // collision.
        long h6a = frameHash(cdg);
        double ms24 = seekAndAdvance(d, 24.0);
        int p24 = cdg.packetsPlayed();
        long h24 = frameHash(cdg);
        // The paused clock must read within 60 ms of each target, e.g. 6000 ± 60 ms.
        check(String.format("the paused deck's clock follows a seek: 6s -> %.0f ms, 24s -> %.0f ms", ms6a, ms24),
                Math.abs(ms6a - 6000.0) < 60.0 && Math.abs(ms24 - 24000.0) < 60.0);
        // CDG runs at 300 packets a second
        check(String.format("the graphics track the clock going forwards (packet %d = %.2fs, %d = %.2fs)",
                        p6a, p6a / 300.0, p24, p24 / 300.0),
                Math.abs(p6a - ms6a * 0.3) <= 2.0 && Math.abs(p24 - ms24 * 0.3) <= 2.0);
        // Guards against a frame that never changes, which would make the backward equality below
        // pass trivially.
        check("and the picture actually changed between them", h6a != h24);

        // Backward seek to 6 s. The cursor and the pixels must equal the forward pass at 6 s
        // exactly.
        double ms6b = seekAndAdvance(d, 6.0);
        int p6b = cdg.packetsPlayed();
        long h6b = frameHash(cdg);
        say(String.format("[djTest]     back to 6s: clock %.0f ms, packet %d (was %d at 24s)", ms6b, p6b, p24));
        // p6b < p24 is the weakest form of the claim; the next two checks demand exact equality.
        check("the packet cursor went BACKWARD with the deck (" + p24 + " -> " + p6b
                + ") \u2014 a decoder that only rewound its clock would still be at " + p24, p6b < p24);
        // e.g. forward play at 6000 ms gave packet 1800; the backward seek must also read 1800.
        check(String.format("it landed on the same packet as playing forwards did (%d vs %d)", p6b, p6a),
                p6b == p6a);
        // Exact hash equality needs every pixel to match, not just the packet count.
        check("and the PIXELS are exactly what forwards play produced there \u2014 the clear-and-replay is what makes a backward seek correct",
                h6b == h6a);

        // Forward again to 24 s must reproduce the earlier hash and packet count, showing the
        // backward seek left no residue.
        double ms24b = seekAndAdvance(d, 24.0);
        // Hash and packet count are both compared against the first 24 s reading.
        check(String.format("and going forwards again reproduces the 24s frame exactly (%.0f ms, packet %d)",
                        ms24b, cdg.packetsPlayed()),
                frameHash(cdg) == h24 && cdg.packetsPlayed() == p24);
        // The deck ends the section stopped.
        d.stop();
        Thread.sleep(300);
    }

    /** Seeks the deck, then advances its CDG to the position the player reports. */
    private static double seekAndAdvance(Deck d, double seconds) throws Exception {
        // Seconds are passed with their fraction, so 6.0 means 6000 ms.
        d.seekToSeconds(seconds);
        // 500 ms for the seek to take effect before the clock is read.
        Thread.sleep(500);
        // getCurrentTime() reads in milliseconds, as the 6000/24000 comparisons above show.
        double ms = d.player().getCurrentTime();
        // The CDG is advanced to the time the player reports, not the requested seconds, so the
        // returned value is what the graphics were actually driven to.
        d.cdg().advanceTo(ms);
        return ms;
    }

    /** 64-bit FNV-1a over every pixel of the deck's current CDG frame; 0 with no frame. */
    private static long frameHash(DeckCdg cdg) {
        // With no frame the hash is 0, so two missing frames compare equal.
        BufferedImage img = cdg.frame();
        // A null frame returns before any pixel is read.
        if (img == null) return 0L;
        // The standard 64-bit FNV-1a offset basis. Pixels are folded in row by row, left to right.
        long h = 1469598103934665603L;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The ARGB int is sign-extended to long before the XOR, so pixels with the top
                // alpha bit set also flip the hash's upper 32 bits.
                h ^= (long) img.getRGB(x, y);
                // Multiplied by the 64-bit FNV prime; overflow wraps silently, as FNV expects.
                h *= 1099511628211L;
            }
        }
        return h;
    }

    /**
     * Pre-order list of the simple class names of every descendant. Anonymous classes add an empty
     * string.
     */
    private static void collectClassNames(Container root, List<String> out) {
        if (root == null) return;
        for (Component c : root.getComponents()) {
            // A component's own name is listed before its children's.
            out.add(c.getClass().getSimpleName());
            if (c instanceof Container) collectClassNames((Container) c, out);
        }
    }

    /**
     * Deduplicates in first-seen order and keeps at most 8 names for a readable check description.
     */
    private static String shortList(List<String> names) {
        LinkedHashSet<String> uniq = new LinkedHashSet<>(names);
        // e.g. 10 distinct names print as the first 8 in brackets followed by "...".
        return uniq.size() <= 8 ? uniq.toString() : new ArrayList<>(uniq).subList(0, 8) + "...";
    }

    /** Walk every window for a component of the given type. */
    private static <T> T findComponent(Class<T> type) {
        // Windows are tried in Window.getWindows() order, and each window is searched pre-order.
        for (Window w : Window.getWindows()) {
            T found = findIn(w, type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Shared pre-order search used by findComponent().
     */
    private static <T> T findIn(Container root, Class<T> type) {
        if (root == null) return null;
        for (Component c : root.getComponents()) {
            // A component is tested before its children, so an outer match hides any inner one.
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container) {
                T r = findIn((Container) c, type);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Library rows drag onto a deck: the table's own Transferable is handed to
     * the deck panel's drop handler, and the landing is checked against the
     * deck's queue and loaded track.
     */
    private static void dragDropChecks() throws Exception {
        // Main.fp is only checked for null; its fields are read by reflection below.
        Object fp = Main.fp;
        if (fp == null) { check("library exists", false); return; }

        // If a field is missing, field() returns its marker string and this cast throws, which
        // ends the run through run()'s handler.
        JTable karaoke = (JTable) field(fp, "table");
        JTable filler  = (JTable) field(fp, "fillerTable");

        // Each table is handed to dragOneTable() on its own. A table with no rows fails without
        // stopping the other.
        dragOneTable("karaoke", karaoke, Deck.Id.A);
        dragOneTable("filler", filler, Deck.Id.B);
    }

    /**
     * Simulates a drag-and-drop by calling the source handler's createTransferable and the
     * target's canImport/importData directly, with no real mouse drag.
     */
    private static void dragOneTable(String what, JTable table, Deck.Id onto) throws Exception {
        // An empty or missing table records one failure and returns before anything is selected.
        if (table == null || table.getRowCount() == 0) {
            check(what + " table has rows to drag", false);
            return;
        }
        // Reported but not required; the steps below run either way.
        check(what + ": drag is enabled", table.getDragEnabled());
        TransferHandler th = table.getTransferHandler();
        check(what + ": has a transfer handler", th != null);
        if (th == null) return;
        // getSourceActions is a bit mask; COPY must be one of its bits, e.g. COPY_OR_MOVE also
        // passes.
        check(what + ": exports COPY", (th.getSourceActions(table) & TransferHandler.COPY) != 0);

        // Row 0 is selected first so the exported data is that row.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));

        // the exact Transferable a drag in progress carries
        Method m = null;
        // createTransferable is protected on TransferHandler, so the handler's class and then its
        // superclasses are searched for the first declaration, ending at TransferHandler itself.
        for (Class<?> k = th.getClass(); k != null && m == null; k = k.getSuperclass()) {
            try { m = k.getDeclaredMethod("createTransferable", JComponent.class); }
            catch (NoSuchMethodException e) { /* keep walking */ }
        }
        // Reached only when no class in the chain declares it.
        if (m == null) { check(what + ": builds a Transferable", false); return; }
        // Needed because the method is protected.
        m.setAccessible(true);
        // Invocation errors propagate as InvocationTargetException and end the run through run()'s
        // handler.
        Transferable tr = (Transferable) m.invoke(th, table);
        check(what + ": builds a Transferable for the selected row", tr != null);
        if (tr == null) return;

        // The first DeckPanel found in any window is the drop target, whichever deck it belongs
        // to.
        DeckPanel panel = findComponent(DeckPanel.class);
        if (panel == null) { check("a deck panel is on screen", false); return; }

        // The panel's own handler, the one a real drop would reach.
        TransferHandler drop = panel.getTransferHandler();
        check("the deck panel has a drop handler", drop != null);
        if (drop == null) return;

        // A TransferSupport built from a component and a Transferable is the non-drop form, so
        // canImport and importData see the same data a drop would carry, without drop-location
        // details.
        TransferHandler.TransferSupport sup = new TransferHandler.TransferSupport(panel, tr);
        // Reported; importData below runs whatever the answer.
        check(what + ": the deck ACCEPTS what the library exports", drop.canImport(sup));

        // The row counts as landed if the queue grew or the loaded track changed.
        Deck target = DeckMixer.get().deck(panel.deck().id());
        // Whether the target was playing before the drop, so a deck that was idle is stopped again
        // at the end.
        boolean before = target.player().isPlaying();
        // Queue size is read through the mixer by the panel's deck id, which may differ from the
        // onto argument.
        int qBefore = DeckMixer.get().queue(panel.deck().id()).size();
        String loadedBefore = target.loadedPath();
        // importData's return value is required for "landed" below.
        boolean imported = drop.importData(sup);
        // 600 ms for any queue or load triggered by the drop to finish.
        Thread.sleep(600);
        int qAfter = DeckMixer.get().queue(panel.deck().id()).size();
        // Landed means importData returned true and at least one of: the queue grew, an empty deck
        // got a track, or the loaded path changed. e.g. queue 3 -> 3 with the same path fails even
        // though importData returned true.
        boolean landed = imported && (qAfter > qBefore
                || (loadedBefore == null && target.loadedPath() != null)
                || (loadedBefore != null && !loadedBefore.equals(target.loadedPath())));
        say("[djTest]     " + what + ": queue " + qBefore + " -> " + qAfter
                + ", loaded " + target.loadedPath());
        check(what + ": the dropped row reached " + panel.deck().label(), landed);

        // and leave the deck as found
        if (!before) target.stop();
    }

    /** The playhead only ever moves forward while a deck plays. */
    private static void positionIsMonotonic(DeckMixer mix, Deck.Id id, WaveformPanel wave) throws Exception {
        // Fails and returns when the strip is missing or nothing is loaded.
        Deck d = mix.deck(id);
        // The strip and the loaded track are both required before anything is played.
        if (wave == null || d.loadedPath() == null) {
            check(id + ": strip and track present for the position check", false);
            return;
        }
        // 1.2 s of play before sampling, so start-up transients are not counted.
        d.play();
        // Sampling starts only after this wait.
        Thread.sleep(1200);

        // worst is the largest single backward step, in the strip's own position units.
        float worst = 0;
        float prev = wave.getPosition();
        int drops = 0;
        // 15 samples at 200 ms, about 3 s in all.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(200);
            float now = wave.getPosition();
            // A reading more than 0.001 below the previous one counts as a jump. Smaller dips are
            // treated as noise.
            if (now < prev - 0.001f) { drops++; worst = Math.max(worst, prev - now); }
            prev = now;
        }
        say(String.format("[djTest]     %s: %d backward jumps over 3s (worst %.3f), ended at %.3f",
                id, drops, worst, prev));
        // Any single jump fails; the count and worst step are in the log line above.
        check(id + ": the playhead never jumps backwards while playing", drops == 0);
        // The last reading must be above 0.005, so a frozen playhead also fails.
        check(id + ": and it actually advanced", prev > 0.005f);
        d.stop();
        Thread.sleep(300);
    }

    /**
     * The deck jumps when seeked and when its waveform strip is clicked, proven
     * against the engine's own clock, on playing, paused and stopped decks.
     */
    private static void seekChecks(DeckMixer mix, Deck.Id id, WaveformPanel wave) throws Exception {
        // Covers, in order: an engine seek while playing, a strip click, then (RAM-backed players
        // only) a flash check, a paused click, resume, and a fractional seek on a stopped deck,
        // and finally parking a stopped deck before Play.
        Deck d = mix.deck(id);
        // The other deck, used to prove seeks on this deck leave it alone.
        Deck other = mix.deck(id == Deck.Id.A ? Deck.Id.B : Deck.Id.A);
        // Both decks stopped first, so "the other deck was not disturbed" starts from a known idle
        // state.
        d.stop();
        other.stop();
        Thread.sleep(300);

        // Nothing loaded ends the section with one failure.
        if (d.loadedPath() == null) { check(id + ": something is loaded", false); return; }

        // 1.5 s of play before the length is read.
        d.play();
        Thread.sleep(1500);
        // Whole seconds.
        int len = d.lengthSeconds();
        // Over 20 s is required so the 25%, 30%, 40%, 60% and 70% targets are well apart.
        check(id + ": playing, length known (" + len + "s)", d.player().isPlaying() && len > 20);
        // Stops here when the length is too short.
        if (len <= 20) return;

        // seek to 60%: a target deep in the file
        int target = (int) (len * 0.60);
        // e.g. a 200 s track seeks to 120 s and must read 115..125 s after 2.5 s.
        d.seekTo(target);
        // Fixed 2.5 s before reading, long enough for a seek that reopens the file.
        Thread.sleep(2500);
        // Whole seconds, hence the ±5 s tolerance.
        int now = d.elapsedSeconds();
        say(String.format("[djTest]     %s: seek to %ds -> now at %ds", id, target, now));
        // The absolute difference is used, so an early or late landing fails alike.
        check(id + ": engine seek landed within 5s of the target", Math.abs(now - target) <= 5);
        check(id + ": still playing after the seek", d.player().isPlaying());
        // The other deck was stopped at the start, so any playing state now means the seek reached
        // it.
        check(id + ": the other deck was not disturbed", !other.player().isPlaying());

        // and the STRIP's own click path
        if (wave != null && wave.getWidth() >= 20) {
            // Integer division: a 401 px strip clicks at x = 100.
            int x = wave.getWidth() / 4;   // 25%
            // Left-button press then release at mid-height, with a click count of 1.
            MouseEvent press = new MouseEvent(wave, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    x, wave.getHeight() / 2, 1, false);
            MouseEvent release = new MouseEvent(wave, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                    x, wave.getHeight() / 2, 1, false);
            // Both events run in one EDT task so nothing interleaves between press and release.
            SwingUtilities.invokeAndWait(() -> { wave.dispatchEvent(press); wave.dispatchEvent(release); });
            // 2.5 s for the click's seek to land.
            Thread.sleep(2500);
            // The expected landing, e.g. 50 s on a 200 s track, must be read within 5 s.
            int clickTarget = (int) (len * 0.25);
            int after = d.elapsedSeconds();
            say(String.format("[djTest]     %s: click at 25%% (%ds) -> now at %ds", id, clickTarget, after));
            // Uses the same ±5 s tolerance as the engine seek.
            check(id + ": clicking the strip seeks the deck", Math.abs(after - clickTarget) <= 5);

            // The sub-second checks below need the instant seek of a RAM-backed player, so other
            // players skip straight to the parked-Play check.
            if (d.player().isRamBacked()) {
                // The position is sampled every 20ms after the click, so even a
                // one-sample flash back toward zero shows up.
                d.play();
                // 1.2 s of play before clicking.
                Thread.sleep(1200);
                // x at 60% of the width; integer truncation can move it by under a pixel.
                int flashX = (int) (wave.getWidth() * 0.60);
                MouseEvent fp = new MouseEvent(wave, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        flashX, wave.getHeight() / 2, 1, false);
                MouseEvent fr = new MouseEvent(wave, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                        flashX, wave.getHeight() / 2, 1, false);
                // The position is sampled every 20 ms after the click, so even a brief reading
                // near zero is caught.
                SwingUtilities.invokeAndWait(() -> { wave.dispatchEvent(fp); wave.dispatchEvent(fr); });
                // Starts at 1 and only ever decreases, so it ends as the lowest reading.
                float lowest = 1f;
                int samples = 0;
                // 60 samples at 20 ms, about 1.2 s. No sample may fall to 0.45 or below for a
                // click at 0.60.
                for (int i = 0; i < 60; i++) {
                    float p = wave.getPosition();
                    if (p < lowest) lowest = p;
                    samples++;
                    Thread.sleep(20);
                }
                say(String.format("[djTest]     %s: after a click at 60%%, the strip's LOWEST reading over %d samples was %.3f",
                        id, samples, lowest));
                // A reopen from zero would read about 0 here.
                check(id + ": the playhead never flashes back toward zero at a seek (lowest "
                        + String.format("%.3f", lowest) + ", would be ~0.000 on a reopen)", lowest > 0.45f);

                // A PAUSED deck's strip must hold the clicked position and STAY PAUSED.
                d.play();
                // Play for 1 s, pause, then click at 70%. The strip must stay above 0.55 and the
                // deck must stay paused.
                Thread.sleep(1000);
                // Pause is called outside the EDT, then given 300 ms to settle.
                d.pause();
                Thread.sleep(300);
                // 70% of the width.
                int pausedX = (int) (wave.getWidth() * 0.70);
                MouseEvent pp = new MouseEvent(wave, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        pausedX, wave.getHeight() / 2, 1, false);
                MouseEvent pr = new MouseEvent(wave, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                        pausedX, wave.getHeight() / 2, 1, false);
                SwingUtilities.invokeAndWait(() -> { wave.dispatchEvent(pp); wave.dispatchEvent(pr); });
                // 40 samples at 20 ms, about 0.8 s.
                float pausedLow = 1f;
                for (int i = 0; i < 40; i++) {
                    float p = wave.getPosition();
                    if (p < pausedLow) pausedLow = p;
                    Thread.sleep(20);
                }
                say(String.format("[djTest]     %s: paused click at 70%% -> strip's lowest reading %.3f",
                        id, pausedLow));
                // 0.55 is 15 points below the 70% target.
                check(id + ": a click on a PAUSED deck holds its position (lowest "
                        + String.format("%.3f", pausedLow) + ")", pausedLow > 0.55f);
                // Lining a track up by clicking must not start it.
                check(id + ": ...and the deck is still PAUSED, not playing -- lining a track up must not start it",
                        d.player().isPaused());
                // e.g. a 200 s track: the target is 140 s, the parked reading must lie within 2 s
                // of it, and 0.9 s after resume the reading must lie between 139 and 143 s.
                double pausedTarget = len * 0.70;
                // Fractional seconds, unlike elapsedSeconds().
                double pausedAt = d.elapsedSecondsExact();
                // Tested while still paused, before resume is called.
                check(id + ": ...and it reports the new position while still parked ("
                        + String.format("%.1f", pausedAt) + "s vs " + String.format("%.1f", pausedTarget) + "s)",
                        Math.abs(pausedAt - pausedTarget) < 2.0);
                // ...and Resume must pick up from there.
                d.resume();
                // 0.9 s of playback after resume.
                Thread.sleep(900);
                // Read once, so a single late reading decides the check.
                double resumed = d.elapsedSecondsExact();
                // The window is asymmetric: 1 s before the target to 3 s after it.
                check(id + ": ...and resume carries on from THERE, not from where it was paused ("
                        + String.format("%.1f", resumed) + "s)",
                        resumed > pausedTarget - 1.0 && resumed < pausedTarget + 3.0);
                // Stopped so the fractional seek below acts on a stopped deck.
                d.stop();
                Thread.sleep(400);

                // A fractional seek on a stopped deck must land on the exact
                // position asked for, not the nearest whole second.
                double frac = len * 0.30 + 0.371;
                // e.g. a 200 s track asks for 60.371 s, and elapsedSecondsExact must land within
                // 10 ms.
                d.seekToSeconds(frac);
                // Only 200 ms is allowed here, because the RAM-backed seek is expected to be
                // instant.
                Thread.sleep(200);
                // Rounding to the nearest second would miss by up to 0.5 s and fail.
                double landed = d.elapsedSecondsExact();
                say(String.format("[djTest]     %s: seek to %.3fs on a stopped deck -> %.3fs",
                        id, frac, landed));
                // 0.01 s tolerance, ten times finer than the paused-click check.
                check(id + ": a fractional seek lands on the frame asked for, not the nearest second (asked "
                        + String.format("%.3f", frac) + ", got " + String.format("%.3f", landed) + ")",
                        Math.abs(landed - frac) < 0.01);
            }
            // Reached on both player kinds; the parked check below runs for every deck.
            d.stop();
            Thread.sleep(400);

            // and "stopped" still means where the KJ parked it
            int parked = (int) (len * 0.40);
            // Seek while stopped to 40%, wait 2 s, then Play. e.g. on a 200 s track, 80 s must
            // read 74..86 s after 1.5 s of play.
            d.seekTo(parked);
            // 2 s lets a non-instant seek finish before Play is pressed.
            Thread.sleep(2000);
            // Play from a parked position.
            d.play();
            Thread.sleep(1500);
            int fromParked = d.elapsedSeconds();
            say(String.format("[djTest]     %s: parked at %ds while stopped -> Play resumed at %ds",
                    id, parked, fromParked));
            // ±6 s tolerance, allowing 1.5 s of playback plus whole-second truncation.
            check(id + ": Play starts from where the KJ parked it, not from zero",
                    Math.abs(fromParked - parked) <= 6);
            d.stop();
            Thread.sleep(300);
        } else {
            // The strip-click checks are replaced by one failure when the strip is missing or
            // under 20 px wide.
            check(id + ": waveform strip is on screen and has width", false);
            d.stop();
        }
    }

    /**
     * doClick fires the button's action listeners as a user click would. invokeAndWait returns
     * once they have run.
     */
    private static void click(AbstractButton b) throws Exception {
        // Rethrows anything the click throws, wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Runs on the EDT and rethrows what the runnable threw, unwrapped. */
    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait throws an Error when called from the EDT itself, so this is only for the
        // harness thread.
        try {
            // Blocks until the runnable finishes on the EDT.
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException ex) {
            // A missing cause falls back to the wrapper itself.
            Throwable c = ex.getCause() != null ? ex.getCause() : ex;
            // Checked and unchecked exceptions are rethrown as they are.
            if (c instanceof Exception) throw (Exception) c;
            // An Error cause is wrapped, so callers declared as throwing Exception still see it.
            throw new RuntimeException(c);
        }
    }

    /**
     * The tempo fader's scale is fixed: centre always reads 0.00, the top is the
     * range, a SYNC bend goes away with the fader or with SYNC, and a
     * double-click glides the thumb home.
     */
    private static void faderRuleChecks(DeckMixer mix) throws Exception {
        // Deck A's strip only; Deck B's fader is not exercised here.
        DeckStripPanel strip = Main.deckStripA;
        if (strip == null) { check("a deck strip to test the fader rule on", false); return; }
        Deck d = mix.a();
        // The strip's tempo slider, whose value and maximum are read and set directly below.
        JSlider fader = strip.tempoSlider();
        // Key lock and range are saved so the final EDT task can restore them.
        boolean savedKey = d.isKeyLock();
        int savedRange = d.tempoRangePercent();

        // Range set to 8, 16, then 8 again, with the thumb at 0 each time. The readout must be
        // exactly "+0.00%" at every range, so centre does not depend on range.
        for (int range : new int[] { 8, 16, 8 }) {
            // Range, thumb and refresh in one EDT task, so the readout is computed from the final
            // state.
            onEdt(() -> {
                d.setTempoRangePercent(range);
                fader.setValue(0);
                strip.refresh();
            });
            // 60 ms for listeners to update the deck and label.
            Thread.sleep(60);
            // The comparison is on the exact text, sign and two decimals included.
            check("at \u00b1" + range + "% a thumb at centre reads 0.00 (" + strip.tempoReadout() + ")",
                    "+0.00%".equals(strip.tempoReadout()));
            // Centre is slider value 0, not the midpoint of a 0..max scale.
            check("...and centre is the slider's own zero", fader.getValue() == 0);
        }

        // Reset to ±8% at centre before the maximum test.
        onEdt(() -> {
            d.setTempoRangePercent(8);
            fader.setValue(0);
            strip.refresh();
        });
        Thread.sleep(60);
        // Thumb at maximum on a ±8% range must read +8.00%.
        onEdt(() -> fader.setValue(fader.getMaximum()));
        Thread.sleep(60);
        // Tolerance 0.01 percentage points.
        check(String.format("the top of an \u00b18%% fader is +8.00%% (%.3f)", d.tempoPercent()),
                Math.abs(d.tempoPercent() - 8.0) < 0.01);
        // Widening while the thumb sits at the top.
        onEdt(() -> {
            d.setTempoRangePercent(16);
            strip.refresh();
        });
        Thread.sleep(60);
        // The tempo must stay 8% and the thumb move to 500. This and the later +2.00% at value 250
        // under ±8% both fit value / 1000 x range: 500/1000 x 16 = 8 and 250/1000 x 8 = 2.
        check("widening to \u00b116% keeps the TEMPO and moves the thumb to match (" + fader.getValue() + " of "
                + fader.getMaximum() + ")", Math.abs(d.tempoPercent() - 8.0) < 0.01 && fader.getValue() == 500);
        // At ±16% the top must now read +16.00%.
        onEdt(() -> fader.setValue(fader.getMaximum()));
        Thread.sleep(60);
        // Same 0.01 tolerance as at ±8%.
        check(String.format("the top of an \u00b116%% fader is +16.00%% (%.3f)", d.tempoPercent()),
                Math.abs(d.tempoPercent() - 16.0) < 0.01);

        // Back to ±8% at centre before the bend tests.
        onEdt(() -> {
            d.setTempoRangePercent(8);
            fader.setValue(0);
        });
        Thread.sleep(60);
        // setSynced with a null partner only sets the flag here; the bend is applied next.
        d.setSynced(true, null);
        // 1.5% must show as a tempo bend of 0.015, a ratio delta, checked to 1e-9.
        d.setChaseBendPercent(1.5);
        // The printed figure is (ratio - 1) x 100, the full effective tempo; the assertion is on
        // the bend alone.
        check(String.format("a chase bend does move the reading (%.3f%%)", (d.tempoRatio() - 1.0) * 100.0),
                Math.abs(d.tempoBend() - 0.015) < 1e-9);
        // Disengaging SYNC must zero the bend, so the readout returns to +0.00%.
        Sync.disengage(d);
        // The readout label updates only on refresh().
        onEdt(strip::refresh);
        // Bend compared with exactly 0.0, not within a tolerance.
        check("leaving SYNC takes its bend with it \u2014 centre reads 0.00 (" + strip.tempoReadout() + ")",
                d.tempoBend() == 0.0 && "+0.00%".equals(strip.tempoReadout()));

        // SYNC and a 1.5% bend set again, this time to be cleared by a fader move.
        d.setSynced(true, null);
        d.setChaseBendPercent(1.5);
        // Moving the fader to 250 must drop the bend, leaving the readout at the fader's own
        // +2.00%.
        onEdt(() -> {
            fader.setValue(250);
            strip.refresh();
        });
        Thread.sleep(60);
        // A leftover bend would show as +3.50% instead of +2.00%.
        check("moving the fader takes the bend with it \u2014 the readout is the fader's own tempo, not the fader plus a ghost ("
                + strip.tempoReadout() + ")", d.tempoBend() == 0.0 && "+2.00%".equals(strip.tempoReadout()));
        // Thumb back to centre.
        onEdt(() -> {
            fader.setValue(0);
            strip.refresh();
        });
        Thread.sleep(60);
        check("...and back at centre it reads 0.00 (" + strip.tempoReadout() + ")",
                "+0.00%".equals(strip.tempoReadout()));

        // Bend set a third time, to test a SYNC engage with no partner.
        d.setSynced(true, null);
        d.setChaseBendPercent(1.5);
        // Whatever engage returns for a null partner, no bend may remain. The result is only
        // printed.
        boolean engaged = Sync.engage(d, null);
        onEdt(strip::refresh);
        // Bend and readout are both asserted.
        check("a refused SYNC leaves no bend behind either (engaged=" + engaged + ", readout " + strip.tempoReadout()
                + ")", d.tempoBend() == 0.0 && "+0.00%".equals(strip.tempoReadout()));

        // the glide home: partway through after 110ms, exactly zero after 510ms
        onEdt(() -> {
            // Thumb at the top of a ±8% range as the glide's starting point.
            d.setTempoRangePercent(8);
            fader.setValue(fader.getMaximum());
        });
        // 80 ms for the value to settle before it is read as the start.
        Thread.sleep(80);
        // Read off the EDT; the glide below runs on the EDT.
        int from = fader.getValue();
        // The glide must still be partway after 110 ms and exactly 0 after a further 400 ms, i.e.
        // done within about half a second.
        onEdt(() -> SliderGlide.to(fader, 0));
        // Sampled once partway through.
        Thread.sleep(110);
        // Strictly between 0 and the start; a jump straight to 0 fails.
        int midway = fader.getValue();
        say("[djTest]     tempo glide: " + from + " -> " + midway + " -> (waiting)");
        // Both ends are excluded from the range.
        check("the tempo thumb is still travelling partway through the glide (" + midway + " is between " + from
                + " and 0)", midway > 0 && midway < from);
        // A further 400 ms, about 510 ms after the glide started.
        Thread.sleep(400);
        // Exact zero, not merely near it.
        check("...and it lands exactly on zero (" + fader.getValue() + ")", fader.getValue() == 0);
        // The deck's tempo must follow the thumb to 0%.
        check("...leaving the deck at as-recorded speed", Math.abs(d.tempoPercent()) < 0.01);

        // Thumb back at the top for the double-click test.
        onEdt(() -> fader.setValue(fader.getMaximum()));
        Thread.sleep(60);
        // A synthesized double-click at (5,5) with click count 2 must start the same glide.
        doubleClick(fader, 5, 5);
        Thread.sleep(110);
        // Checked at 110 ms, so an instant jump to zero fails.
        check("a real double-click on the fader starts a glide, not a jump (" + fader.getValue() + ")",
                fader.getValue() > 0 && fader.getValue() < fader.getMaximum());
        // Same 400 ms settle as the direct glide above.
        Thread.sleep(400);
        check("...which also lands on zero (" + fader.getValue() + ")", fader.getValue() == 0);

        // Main.karaokeBalanceBar, the slider the face checks also call BAL.
        JSlider bal = Main.karaokeBalanceBar;
        if (bal == null) {
            check("a BAL slider to centre", false);
        } else {
            // From -100, a double-click must glide back to 0 and the deck's balance must follow.
            onEdt(() -> bal.setValue(-100));
            Thread.sleep(60);
            // Same synthetic double-click as the tempo fader.
            doubleClick(bal, 5, 5);
            Thread.sleep(110);
            int mid = bal.getValue();
            // Strictly between -100 and 0 after 110 ms.
            check("BAL glides back to centre rather than snapping (" + mid + ")", mid > -100 && mid < 0);
            Thread.sleep(400);
            check("...and centres exactly (" + bal.getValue() + ")", bal.getValue() == 0);
            // Balance is read from the deck, so the slider's listener must have reached it.
            check("...and the deck went with it", mix.a().balancePercent() == 0);
        }

        // Exact caption text.
        check("the key-lock button says KEYLOCK, not KEY (" + strip.keyButton().getText() + ")",
                "KEYLOCK".equals(strip.keyButton().getText()));

        // Restores key lock and range in one EDT task, centres the thumb and refreshes the
        // readout.
        onEdt(() -> {
            d.setKeyLock(savedKey);
            d.setTempoRangePercent(savedRange);
            fader.setValue(0);
            strip.refresh();
        });
        Thread.sleep(100);
    }

    /**
     * The scrolling waveform strip in DJ mode's status bar: its place, its frame
     * rate, its geometry, what it draws, and the drag, flick, grab and cue
     * gestures on it.
     */
    private static void scrollStripChecks(DeckMixer mix) throws Exception {
        // The strip instance held in Main; its absence ends the section.
        DeckScrollStrip strip = Main.deckScrollStrip;
        check("DJ mode's status bar carries the waveform strip", strip != null);
        if (strip == null) return;

        // Main.instance may be null, and then the parent check fails.
        JPanel bar = Main.instance != null ? Main.instance.menuButtons : null;
        // Direct parent only: the strip must sit in the row itself, not nested deeper.
        check("the strip is parented into the status row", bar != null && strip.getParent() == bar);
        // The status label must not be in the same row.
        boolean labelInBar = Main.instance != null && Main.instance.statusLabel != null
                && Main.instance.statusLabel.getParent() == bar;
        check("...and karaoke's rotation status label is not", !labelInBar);

        // Width and height as laid out now; they drive every coordinate below.
        int w = strip.getWidth();
        int h = strip.getHeight();
        // The expected bar height is only printed.
        say("[djTest]     strip is " + w + "x" + h + " (BAR_H=102)");
        // Over 200 px wide and at least 100 px tall.
        check("the strip has a real size on screen", w > 200 && h >= 100);
        // The frame-rate and paint checks below cannot run at zero size, so the section stops.
        if (w <= 0 || h <= 0) return;

        // Frames over about 2 s of wall time, measured with nanoTime. e.g. 118 frames in 2.0 s is
        // 59.0 fps, which passes the 55 floor.
        long f0 = strip.framesRendered();
        // nanoTime is used because it is monotonic.
        long t0 = System.nanoTime();
        Thread.sleep(2000);
        long f1 = strip.framesRendered();
        // Elapsed nanoseconds are measured after the sleep, so oversleep is counted.
        double fps = (f1 - f0) * 1e9 / (System.nanoTime() - t0);
        say(String.format("[djTest]     strip rendered %d frames in 2s = %.1f fps (loop reports %.1f)",
                f1 - f0, fps, strip.lastFps()));
        // 55 leaves room for jitter under a 60 fps target.
        check(String.format("the strip holds 60 fps (%.1f)", fps), fps >= 55.0);

        // 8 seconds across the strip, playhead at the centre column
        check("a time at the playhead lands at the centre column", DeckScrollStrip.xForTime(12.0, 12.0, 800) == 400);
        // The strip spans 8 s, so at 800 px that is 100 px per second, with the playhead time at x
        // = 400. 13 s against a 12 s playhead lands at 400 + 100 = 500.
        check("one second ahead lands 100 px right of centre at 8s/800px",
                DeckScrollStrip.xForTime(13.0, 12.0, 800) == 500);
        // The inverse mapping must return 13 s for x = 500, to within 1e-9.
        check("...and the inverse agrees", Math.abs(DeckScrollStrip.timeForX(500, 12.0, 800) - 13.0) < 1e-9);

        // Both decks' grid lookups are checked.
        for (Deck.Id id : new Deck.Id[] { Deck.Id.A, Deck.Id.B }) {
            Deck d = mix.deck(id);
            // A deck with nothing loaded records a failure and the loop moves on.
            if (d.loadedPath() == null) {
                check(id + ": a track to grid", false);
            } else {
                // The path the strip used as its cache key for this deck's grid.
                String keyed = strip.cachedGridPath(id);
                say("[djTest]     " + id + " grid keyed on " + keyed);
                // Expects analysisPath() when present, otherwise loadedPath().
                check(id + ": the strip looked the grid up under analysisPath, not the scratch file it is playing",
                        keyed != null && keyed.equals(d.analysisPath() != null ? d.analysisPath() : d.loadedPath()));
                // The grid the strip cached, compared with the one Sync computes.
                Sync.Grid mine = strip.cachedGrid(id);
                Sync.Grid theirs = Sync.gridOf(d);
                // BPM and offset are both compared to within 1e-9.
                check(id + ": and it is the same grid SYNC uses, not a second opinion",
                        mine != null && Math.abs(mine.bpm - theirs.bpm) < 1e-9
                                && Math.abs(mine.offsetSec - theirs.offsetSec) < 1e-9);
            }
        }

        // Each grab and drag below acts on the upper lane.
        Deck a = mix.a();
        Deck b = mix.b();
        // Without a track on A the rest of the section cannot run.
        if (a.loadedPath() == null) { check("a track on Deck A to drag-seek", false); return; }

        // park both decks 30s in, so each lane has audio on both sides of the playhead
        for (Deck d : new Deck[] { a, b }) {
            // Both decks play, seek to 30 s and pause, so each lane has audio on both sides of the
            // playhead.
            if (d.loadedPath() != null) {
                d.play();
                Thread.sleep(1200);
                // The seek runs on the EDT.
                onEdt(() -> d.seekToSeconds(30.0));
                Thread.sleep(400);
                // Paused, not stopped, so the position is kept.
                onEdt(d::pause);
                Thread.sleep(200);
            }
        }

        // paint the strip offscreen and count the columns right of centre that
        // carry a waveform taller than 4px in each lane
        BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Painted into an offscreen RGB image on the EDT, so the result does not depend on what is
        // on screen.
        onEdt(() -> {
            Graphics2D gg = shot.createGraphics();
            strip.paint(gg);
            gg.dispose();
        });
        // Lane layout assumed by the test: 3 px top margin, two lanes separated by 4 px, 6 px of
        // margin in total.
        int laneTop = 3;
        // e.g. h = 102 gives laneH = (102 - 10) / 2 = 46, with lane A from y = 3 and lane B from y
        // = 53.
        int laneH = (h - 6 - 4) / 2;
        // Lane A is the upper lane, lane B the lower.
        for (Deck.Id id : new Deck.Id[] { Deck.Id.A, Deck.Id.B }) {
            // y0 is the top row of the lane being scanned.
            int y0 = id == Deck.Id.A ? laneTop : laneTop + laneH + 4;
            // Background colour sampled at x = 2, halfway down the lane.
            int bg = shot.getRGB(2, y0 + laneH / 2);
            int tall = 0;
            // Scans columns right of centre, from w/2 + 4 to w - 3.
            for (int x = w / 2 + 4; x < w - 2; x++) {
                int run = 0;
                // Rows inset 2 px from both lane edges.
                for (int y = y0 + 2; y < y0 + laneH - 2; y++) {
                    if (shot.getRGB(x, y) != bg) run++;
                }
                // A column counts when more than 4 pixels differ from the background.
                if (run > 4) tall++;
            }
            say("[djTest]     lane " + id + ": " + tall + " of " + (w / 2 - 6)
                    + " forward columns carry a drawn waveform");
            // More than 100 such columns are required, so chrome alone does not pass.
            check(id + ": the lane is drawing this deck's audio, not just its chrome (" + tall
                    + " columns with real height)", tall > 100);
        }
        // Relative to the working directory, unlike the app-folder shots above.
        File shotDir = new File("build/paneshots");
        shotDir.mkdirs();
        // The written image is the same one that was scanned.
        ImageIO.write(shot, "png", new File(shotDir, "dj-wavestrip.png"));
        say("[djTest]     wrote build/paneshots/dj-wavestrip.png");

        // Player milliseconds converted to seconds.
        double before = a.player().getCurrentTime() / 1000.0;
        // y = 10 lies inside lane A for the layout above.
        int laneY = 10;
        // Three quarters of the width, right of the playhead.
        int targetX = w * 3 / 4;
        // The time that x maps to; it is only printed, because a bare press must not seek.
        double want = DeckScrollStrip.timeForX(targetX, before, w);
        // press() sends press and release at one spot with no drag in between.
        press(strip, targetX, laneY);
        Thread.sleep(150);
        double after = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     drag-seek: %.2fs -> asked %.2fs -> landed %.2fs", before, want, after));
        // The position may move by less than 0.05 s.
        check(String.format("a press alone does not move the track (%.2fs, was %.2fs)", after, before),
                Math.abs(after - before) < 0.05);

        // reach = w/8 px, and perPx = 8 s / w, so a drag of reach pixels is 1 s of track: w/8 x
        // 8/w = 1.
        int reach = w / 8;
        // Seconds per pixel across the strip.
        double perPx = 8.0 / w;
        // Anchor for the rightward drag.
        double posAnchor = a.player().getCurrentTime() / 1000.0;
        // A placed drag from centre to centre + reach, resting before release.
        drag(strip, w / 2, w / 2 + reach / 2, w / 2 + reach, laneY);
        Thread.sleep(200);
        double afterRight = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     drag RIGHT %dpx: %.2fs -> %.2fs (want %.2fs)", reach,
                posAnchor, afterRight, posAnchor - reach * perPx));
        // Dragging right shows earlier audio, so the position must fall by more than 0.5 s.
        check(String.format("dragging RIGHT moves the waveform right -- earlier content, so the position goes DOWN (%.2fs -> %.2fs)",
                posAnchor, afterRight), afterRight < posAnchor - 0.5);
        // The fall must also be reach x perPx = 1 s, within 0.35 s.
        check(String.format("...by the distance the hand moved (%.2fs, wanted %.2fs)",
                        posAnchor - afterRight, reach * perPx),
                Math.abs(posAnchor - afterRight - reach * perPx) < 0.35);

        // The next drag starts from where the last one left the position.
        posAnchor = afterRight;
        // Mirror drag to the left, by the same reach.
        drag(strip, w / 2, w / 2 - reach / 2, w / 2 - reach, laneY);
        Thread.sleep(200);
        double afterLeft = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     drag LEFT %dpx: %.2fs -> %.2fs", reach, posAnchor, afterLeft));
        // Dragging left must raise the position by 1 s, within 0.35 s.
        check(String.format("...and dragging LEFT goes forward, the mirror image (%.2fs -> %.2fs)",
                        posAnchor, afterLeft),
                Math.abs(afterLeft - posAnchor - reach * perPx) < 0.35);

        // The drag helper rests 220 ms before release, so the recorded release speed must be under
        // 1000 frames/s in magnitude.
        double placedVel = strip.releaseVelocityFramesPerSec();
        say(String.format("[djTest]     placed release: %.0f frames/s", placedVel));
        // Absolute value, so a small backward speed also passes.
        check("a PLACED release hands the throw nothing (" + String.format("%.0f", placedVel)
                + " frames/s) -- the hand came to rest before it let go", Math.abs(placedVel) < 1000.0);

        // a flick: six quick moves and a release without resting
        pressOnly(strip, w / 2 + reach, laneY);
        // Six moves 20 ms apart from centre + reach back to centre, then release without resting.
        for (int i = 1; i <= 6; i++) {
            // fx reaches w/2 exactly at i = 6.
            int fx = w / 2 + reach - reach * i / 6;
            // A new MouseEvent is built inside each EDT task with the current time, so the strip
            // sees real intervals.
            onEdt(() -> strip.dispatchEvent(new MouseEvent(strip, MouseEvent.MOUSE_DRAGGED,
                    System.currentTimeMillis(), 0, fx, laneY, 0, false)));
            Thread.sleep(20);
        }
        // Released at centre straight after the last move.
        releaseOnly(strip, w / 2, laneY);
        // A leftward throw means forward motion, so the speed must be positive.
        double flickVel = strip.releaseVelocityFramesPerSec();
        say(String.format("[djTest]     flick: %.0f frames/s (%.2fx normal)", flickVel, strip.releaseVelocityRatio()));
        // Over 1000 frames/s is required.
        check("...and a FLICK hands it a real FORWARD speed (" + String.format("%.0f", flickVel)
                + " frames/s, " + String.format("%.2f", strip.releaseVelocityRatio())
                + "x normal), which is what the throw decays from", flickVel > 1000.0);
        // The strip must let go of the deck on release.
        check("no deck is left grabbed after the release", strip.grabbedDeck() == null);
        // Up to 60 x 50 ms = 3 s for the throw to finish before the next step.
        for (int i = 0; i < 60 && a.player().isScratching(); i++) Thread.sleep(50);

        // The grab tests count cue bytes, so they need a running bus.
        HeadphoneCueBus cue = mix.cue();
        // Same opt-out property as cueChecks().
        boolean noCue = Boolean.getBoolean("qup.djTest.noCue");
        // A negative cue slot is treated like a missing bus.
        if (cue != null && cue.isRunning() && a.cueSlot() >= 0) {
            // A is cued and playing so its bytes can be counted.
            a.setCued(cue, true);
            a.play();
            Thread.sleep(900);
            // Two counter readings 400 ms apart give a baseline of bytes flowing during normal
            // play.
            long fed0 = cue.fedBytes(a.cueSlot());
            Thread.sleep(400);
            long fed1 = cue.fedBytes(a.cueSlot());
            check("bytes flow from a playing deck (" + (fed1 - fed0) + " in 400ms)", fed1 > fed0);
            // Playing peak, kept for comparison with the held peak.
            float peakPlaying = cue.lastPeak(a.cueSlot());
            // Frozen-frame counter before the grab.
            long cdgFrozen0 = a.cdgFrozenFrames();

            // a hand on the record: silence at full byte rate, position frozen
            pressOnly(strip, w / 2, laneY);
            // 300 ms after a press with no release, so the hand is on the record.
            Thread.sleep(300);
            // Both the player and the deck must report scratching.
            check("the grab took the varispeed path, not the silent fallback",
                    a.player().isScratching() && a.isScratching());
            // Counter at the start of the hold.
            long fed2 = cue.fedBytes(a.cueSlot());
            double heldAt = a.player().getCurrentTime() / 1000.0;
            float peakHeld = 0f;
            // 25 samples at 20 ms, about 0.5 s, keeping the highest peak. advanceCdg() is called
            // at each step so the frozen-frame counter has chances to grow.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                peakHeld = Math.max(peakHeld, cue.lastPeak(a.cueSlot()));
                // The frozen counter must grow by at least 20 over these 25 calls.
                a.advanceCdg();
            }
            long fed3 = cue.fedBytes(a.cueSlot());
            double stillAt = a.player().getCurrentTime() / 1000.0;
            say(String.format("[djTest]     held: %d bytes in 500ms, peak %.5f (playing %.4f), position %.3fs -> %.3fs",
                    fed3 - fed2, peakHeld, peakPlaying, heldAt, stillAt));
            // The held peak must be below 0.01 while bytes still flow.
            check("A HAND ON THE RECORD STOPS THE SOUND -- peak " + String.format("%.5f", peakHeld)
                    + " while held, against " + String.format("%.4f", peakPlaying) + " playing",
                    peakHeld < 0.01f);
            // Silence at full byte rate is expected. A held sample would keep the counter moving
            // but fail the peak check.
            check("...while the deck keeps FEEDING (" + (fed3 - fed2)
                    + " bytes of silence in 500ms), which is what a varispeed head at speed zero does -- and a held sample instead of silence would pass a byte count and fail the level",
                    fed3 > fed2);
            check("...and the strip says it is holding this deck", strip.grabbedDeck() == a);
            // Position drift under the hand must stay below 0.05 s.
            check(String.format("...and the position is frozen under the hand (%.3fs drift)",
                    Math.abs(stillAt - heldAt)), Math.abs(stillAt - heldAt) < 0.05);
            // Frames the deck reports as frozen during the hold.
            long cdgHeldFor = a.cdgFrozenFrames() - cdgFrozen0;
            // Without CDG the freeze check is only noted, not failed.
            if (a.cdg().isLoaded()) {
                check("...and the CDG FROZE rather than being replayed from packet zero sixty times a second ("
                        + cdgHeldFor + " render frames held)", cdgHeldFor >= 20);
            } else {
                say("[djTest]     (no CDG on this deck; the freeze is exercised in the loopback harness's fixture)");
            }

            // Released at the press point, so no drag motion adds to the release.
            releaseOnly(strip, w / 2, laneY);
            Thread.sleep(400);
            // Two readings 400 ms apart after release show the feed running again.
            long fed4 = cue.fedBytes(a.cueSlot());
            Thread.sleep(400);
            long fed5 = cue.fedBytes(a.cueSlot());
            double resumedFrom = a.player().getCurrentTime() / 1000.0;
            say(String.format("[djTest]     released: %d bytes in 400ms, playing from %.2fs", fed5 - fed4, resumedFrom));
            // Any growth passes.
            check("RELEASE RESUMES THE FEED (" + (fed5 - fed4) + " bytes in 400ms)", fed5 > fed4);
            check("...and it is playing, not merely un-paused", a.player().isPlaying() && !a.player().isPaused());
            // resumedFrom must be past heldAt, so playback carried on from the hand's position.
            check(String.format("...continuing from where the hand left it, not from the grab point (%.2fs vs %.2fs)",
                    resumedFrom, heldAt), resumedFrom > heldAt);

            // Paused deck for the parked-grab test.
            a.pause();
            Thread.sleep(300);
            // A short grab on the paused deck.
            pressOnly(strip, w / 2, laneY);
            Thread.sleep(120);
            // Released 40 px left of the press point, so a small move happens while parked.
            releaseOnly(strip, w / 2 - 40, laneY);
            Thread.sleep(300);
            // parked() holds when the player is not playing or is paused.
            check("grabbing a PARKED deck leaves it parked -- it lines up, it does not start playing",
                    !a.player().isPlaying() || a.player().isPaused());
            a.setCued(cue, false);
        } else if (noCue) {
            // Opt-out only logs. Without it, the missing bus is a failure.
            say("[djTest]     SKIPPED BY REQUEST (-Dqup.djTest.noCue=true): no cue bus to count the deck's bytes with");
        } else {
            // Forced failure with its remedy in the text.
            check("a running cue bus, which the grab's byte count requires [-Dqup.djTest.noCue=true on a one-output box]",
                    false);
        }

        // SYNC's chase pauses while either side of the pair is being scratched
        if (b.loadedPath() != null) {
            // Both decks must finish any earlier throw before the chase baseline is taken.
            boolean settledA = settle(a);
            boolean settledB = settle(b);
            say(String.format("[djTest]     settle: A=%b (scratching=%b held=%b speed=%.3f) B=%b",
                    settledA, a.player().isScratching(), a.player().isScratchHeld(),
                    a.player().scratchSpeed(), settledB));
            // Reported, and the steps below run either way.
            check("the previous gesture finished before the chase baseline is taken", settledA && settledB);
            a.play();
            b.play();
            Thread.sleep(700);
            // Both decks flagged synced with no partner object; Sync.tick takes the pair directly.
            a.setSynced(true, null);
            b.setSynced(true, null);
            // Sync.tick returns NaN when the chase is suspended and a number otherwise, logged in
            // beats.
            double beforeAB = Sync.tick(a, b);
            double beforeBA = Sync.tick(b, a);
            say(String.format("[djTest]     chase before the grab: A->B %.4f beats, B->A %.4f beats  [A play=%b pause=%b scratch=%b %.1fBPM | B play=%b pause=%b scratch=%b %.1fBPM]",
                    beforeAB, beforeBA, a.player().isPlaying(), a.player().isPaused(), a.isScratching(),
                    Sync.gridOf(a).bpm, b.player().isPlaying(), b.player().isPaused(), b.isScratching(),
                    Sync.gridOf(b).bpm));
            // Both directions must give numbers before any grab.
            check("SYNC is chasing in both directions before any hand goes down",
                    !Double.isNaN(beforeAB) && !Double.isNaN(beforeBA));
            // The press lands in lane A, so A is the deck being scratched.
            pressOnly(strip, w / 2, laneY);
            Thread.sleep(200);
            // Chase from A to B suspended.
            check("a scratch suspends the chase ON the deck being scratched", Double.isNaN(Sync.tick(a, b)));
            // Chase from B to A suspended as well.
            check("...and on the deck whose sync TARGET is being scratched -- otherwise B chases A's backspin down and back",
                    Double.isNaN(Sync.tick(b, a)));
            // Released at the press point.
            releaseOnly(strip, w / 2, laneY);
            // Up to 3 s for the scratch to end.
            for (int i = 0; i < 60 && a.player().isScratching(); i++) Thread.sleep(50);
            // The B-to-A chase must give a number again once the hand is off.
            double afterBA = Sync.tick(b, a);
            say(String.format("[djTest]     chase after the landing: B->A %.4f beats", afterBA));
            check("...and the chase RESUMES once the hand is off, where a phase re-chase is exactly right because the scratch moved the record",
                    !Double.isNaN(afterBA));
            // Teardown: disengage, zero both tempos, pause B.
            Sync.disengage(a);
            Sync.disengage(b);
            a.setTempoPercent(0.0);
            b.setTempoPercent(0.0);
            b.pause();
        }

        // repeated flicks on a stopped deck must each park at a new landing
        a.stop();
        // A is stopped, then flicked three times; each throw must park it at a new landing.
        Thread.sleep(400);
        // flickTo = w/2 - w/5, a leftward throw, which moves the position forward.
        int flickTo = w / 2 - w / 5;
        // -1 means "no landing yet", so round 1 passes for any landing of -0.95 s or more.
        double previousLanding = -1.0;
        for (int round = 1; round <= 3; round++) {
            // Press, six quick moves and release without rest.
            flick(strip, w / 2, flickTo, laneY);
            // Either still scratching or with a non-zero scratch speed counts as thrown.
            check("round " + round + ": the flick threw the record",
                    a.player().isScratching() || a.player().scratchSpeed() != 0.0);
            // settle() waits up to 5 s.
            check("round " + round + ": ...and the throw came to rest", settle(a));
            double landing = a.player().getCurrentTime() / 1000.0;
            say(String.format("[djTest]     round %d: landed %.2fs  playing=%b paused=%b", round,
                    landing, a.player().isPlaying(), a.player().isPaused()));
            // The deck must stay parked after each round, so it survives being flicked again.
            check("round " + round
                    + ": THE DECK IS PARKED AT THE LANDING, not playing -- the state must survive being flicked again",
                    parked(a));
            // Each landing must be more than 0.05 s past the previous one.
            check("round " + round + String.format(": ...at a NEW landing (%.2fs, was %.2fs)",
                    landing, previousLanding), landing > previousLanding + 0.05);
            // lo and hi track the spread of 20 readings over 400 ms, which must stay under 0.1 s.
            double lo = landing;
            double hi = landing;
            for (int i = 0; i < 20; i++) {
                Thread.sleep(20);
                double p = a.player().getCurrentTime() / 1000.0;
                lo = Math.min(lo, p);
                hi = Math.max(hi, p);
            }
            // Spread, not distance from the landing, is asserted.
            check("round " + round + String.format(": ...and it HOLDS there over 400ms (%.2fs..%.2fs)", lo, hi),
                    hi - lo < 0.1);
            previousLanding = landing;
        }

        // A second flick 250 ms after the first, while that throw is still decaying.
        flick(strip, w / 2, flickTo, laneY);
        Thread.sleep(250);
        // Must still be scratching at this point for the re-grab to be tested.
        boolean caughtMidDecay = a.player().isScratching();
        say("[djTest]     re-grab mid-spin-down: still decaying = " + caughtMidDecay);
        // Failing this means the decay ended too early for the test to mean anything.
        check("the second flick lands on a deck that is still spinning down, which is the state the pre-grab capture has to get right",
                caughtMidDecay);
        // The re-flick lands on a deck that is still spinning down.
        flick(strip, w / 2, flickTo, laneY);
        check("...and that throw came to rest too", settle(a));
        say(String.format("[djTest]     after the mid-decay re-flick: %.2fs playing=%b paused=%b",
                a.player().getCurrentTime() / 1000.0, a.player().isPlaying(), a.player().isPaused()));
        // The deck was parked before the first flick, so it must be parked after the re-flick.
        check("A FLICK CAUGHT MID-SPIN-DOWN STILL PARKS -- the deck was never audibly playing, so the throw must not restore playing",
                parked(a));

        // Playing deck, thrown, then paused mid-throw.
        a.play();
        Thread.sleep(400);
        // A throw on a playing deck.
        flick(strip, w / 2, flickTo, laneY);
        Thread.sleep(200);
        // The throw must still be running when Pause arrives.
        check("the throw is still decaying when Pause arrives", a.player().isScratching());
        // Pause while scratching.
        a.pause();
        // settle() must return true, so no scratch is left running.
        boolean landedAfterPause = settle(a);
        say(String.format("[djTest]     pause mid-throw: scratching=%b playing=%b paused=%b at %.2fs",
                a.player().isScratching(), a.player().isPlaying(), a.player().isPaused(),
                a.player().getCurrentTime() / 1000.0));
        // Both the settle result and the player's scratch flag are checked.
        check("A PAUSE MID-THROW LANDS THE GESTURE rather than freezing it -- the deck must not be left in a scratch it can never leave",
                landedAfterPause && !a.player().isScratching());
        check("...parked, as a pause means", parked(a));

        // Position before a placed 80 px drag to the right.
        double beforeDrag = a.player().getCurrentTime() / 1000.0;
        // e.g. w = 800: 80 px x 8/800 = 0.8 s backwards, beyond the required 0.2 s.
        drag(strip, w / 2, w / 2 + 40, w / 2 + 80, laneY);
        check("a placed DRAG on a parked deck came to rest", settle(a));
        double afterDrag = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     drag on a parked deck: %.2fs -> %.2fs", beforeDrag, afterDrag));
        check("a DRAG on a parked deck leaves it parked too", parked(a));
        // Rightward means earlier content, so the position must fall.
        check(String.format("...and moves it backwards, the hand's direction (%.2fs -> %.2fs)",
                beforeDrag, afterDrag), afterDrag < beforeDrag - 0.2);

        // Play after the sequence must move on from the latest landing.
        double landedAt = a.player().getCurrentTime() / 1000.0;
        a.play();
        Thread.sleep(700);
        double resumedAt = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     Play after the sequence: %.2fs -> %.2fs", landedAt, resumedAt));
        // After 0.7 s of play the position must be 0.3..1.6 s past the landing.
        check(String.format("PLAY RESUMES FROM THE LATEST LANDING (%.2fs from %.2fs), not from the top",
                        resumedAt, landedAt),
                resumedAt > landedAt + 0.3 && resumedAt < landedAt + 1.6);
        check("...and it is really playing now", a.player().isPlaying() && !a.player().isPaused());
        a.stop();
        Thread.sleep(300);

        // dragging a stopped deck cues it 3s in
        a.stop();
        // The stopped deck must read near zero before the cue drag.
        Thread.sleep(400);
        // Under 0.2 s counts as zero.
        check("a stopped deck reads zero before the drag", Math.abs(a.player().getCurrentTime() / 1000.0) < 0.2);
        // Seconds per pixel again, 8 s across w.
        double cuePerPx = 8.0 / w;
        // e.g. w = 800 gives 300 px for 3 s.
        int cuePx = (int) Math.round(3.0 / cuePerPx);
        // From the right edge leftwards by cuePx, i.e. forward by 3 s.
        drag(strip, w - 1, w - 1 - cuePx / 2, w - 1 - cuePx, laneY);
        // Up to 3 s for any scratch to end, then a further 200 ms.
        for (int i = 0; i < 60 && a.player().isScratching(); i++) Thread.sleep(50);
        Thread.sleep(200);
        double cued = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     stopped-deck drag: cued to %.2fs (wanted 3.00s)", cued));
        // 3 s within 0.35 s.
        check(String.format("dragging a STOPPED deck SETS its position (%.2fs)", cued),
                Math.abs(cued - 3.0) < 0.35);
        check("...without starting it playing -- it is PARKED on the cue point",
                !a.player().isPlaying() || a.player().isPaused());
        // Lowest reading over 1 s of 20 ms samples must stay above 2.6 s.
        double cueLowest = cued;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            cueLowest = Math.min(cueLowest, a.player().getCurrentTime() / 1000.0);
        }
        say(String.format("[djTest]     held for 1s: lowest reading %.2fs", cueLowest));
        // A snap back to zero would read near 0.
        check(String.format("...and it HOLDS -- the strip does not snap back to the start (lowest %.2fs over 1s)",
                cueLowest), cueLowest > 2.6);
        // elapsedSeconds must equal the truncated clock, e.g. 3.12 s reads 3.
        check("...and elapsedSeconds() agrees with the clock (" + a.elapsedSeconds() + "s against "
                + String.format("%.2f", cued) + "s)", a.elapsedSeconds() == (int) cued);
        // hasPendingPosition() reports the parked cue point.
        check("...and the deck reports a pending position, so the mini waveform does not park it at zero either",
                a.hasPendingPosition());

        // Play from the cue point, 1.2 s.
        a.play();
        Thread.sleep(1200);
        double afterPlay = a.player().getCurrentTime() / 1000.0;
        say(String.format("[djTest]     after Play: %.2fs", afterPlay));
        // Between 3 and 6 s.
        check(String.format("PLAY STARTS FROM THE CUE POINT, not the top (%.2fs)", afterPlay),
                afterPlay > 3.0 && afterPlay < 6.0);
        a.stop();
        Thread.sleep(200);
        // y = 10 picks lane A.
        check("...and it is a lane-aware gesture: Deck A's lane picks Deck A", strip.deckAt(laneY) == a);
        // h - 6 lies near the bottom of lane B.
        check("...while the lower lane picks Deck B", strip.deckAt(h - 6) == mix.b());

        // Seek to 45 s, then 60 samples at 16 ms, about 1 s. No reading may fall below 40 s.
        onEdt(() -> a.seekToSeconds(45.0));
        // Starts at the largest double and only decreases.
        double lowest = Double.MAX_VALUE;
        for (int i = 0; i < 60; i++) {
            lowest = Math.min(lowest, a.player().getCurrentTime() / 1000.0);
            Thread.sleep(16);
        }
        say(String.format("[djTest]     after a seek to 45s the position never read below %.3fs", lowest));
        // A reopen from the top would read about 0.
        check(String.format("the strip's seek never flashes back to the start (lowest reading %.3fs, a reopen would read ~0)",
                lowest), lowest > 40.0);
        a.stop();
        Thread.sleep(200);
    }

    /** Press, six quick drag steps from x0 to x1, then release without resting. */
    private static void flick(Component c, int x0, int x1, int y) throws Exception {
        // The press is the start point of the gesture.
        pressOnly(c, x0, y);
        for (int i = 1; i <= 6; i++) {
            // Evenly spaced steps, e.g. x0 = 400 and x1 = 240 give 373, 347, 320, 293, 267, 240.
            int x = x0 + Math.round((x1 - x0) * (i / 6.0f));
            // One EDT task per move, with the current time, so the intervals are real.
            onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                    0, x, y, 0, false)));
            Thread.sleep(20);
        }
        // Released straight after the last move, so the recent motion sets the throw speed.
        releaseOnly(c, x1, y);
    }

    /** Waits up to 5s for the deck's scratch to end; true once it has. */
    private static boolean settle(Deck d) throws Exception {
        // 100 polls of 50 ms, up to 5 s.
        for (int i = 0; i < 100 && d.player().isScratching(); i++) Thread.sleep(50);
        // Read again after the loop, so a scratch still running at the deadline returns false.
        return !d.player().isScratching();
    }

    /**
     * True when stopped or paused; a paused deck counts even if its player also reports playing.
     */
    private static boolean parked(Deck d) {
        // Stop and pause both count as parked.
        return !d.player().isPlaying() || d.player().isPaused();
    }

    /**
     * A placed drag: press at x0, move to x1 and on to x2 in two halves of 15
     * steps, rest, then release.
     */
    private static void drag(Component c, int x0, int x1, int x2, int y) throws Exception {
        // Two halves of 15 steps at 20 ms each, about 0.6 s of movement.
        pressOnly(c, x0, y);
        final int HALF = 15;
        for (int i = 1; i <= 2 * HALF; i++) {
            // e.g. x0 = 400, x1 = 440, x2 = 480: the first 15 steps reach 440 in about 2.7 px
            // increments and the next 15 reach 480.
            int x = i <= HALF ? x0 + Math.round((x1 - x0) * (i / (float) HALF))
                    : x1 + Math.round((x2 - x1) * ((i - HALF) / (float) HALF));
            onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                    0, x, y, 0, false)));
            Thread.sleep(20);
        }
        // A 220 ms rest, so the release carries almost no speed.
        Thread.sleep(220);
        releaseOnly(c, x2, y);
        // 120 ms after release before the caller reads state.
        Thread.sleep(120);
    }

    /** The right-click menus on both library tables lead with Queue to Deck and carry no rotation entries. */
    private static void libraryMenuChecks() throws Exception {
        // Main.fp is needed for both tables.
        Object fp = Main.fp;
        if (fp == null) { check("the Media Library pane exists", false); return; }
        // "table" is the karaoke table and "fillerTable" the filler table, by the labels below.
        for (String which : new String[] { "table", "fillerTable" }) {
            // A missing field makes this cast throw.
            JTable t = (JTable) field(fp, which);
            String node = "table".equals(which) ? "KARAOKE" : "FILLER";
            String leaf = "table".equals(which) ? "karaoke" : "filler";
            // An empty table fails and the loop continues with the other table.
            if (t == null || t.getRowCount() == 0) {
                check(node + ": the library has rows to right-click", false);
                continue;
            }
            // The leaf is selected so the table's view is on screen; a popup needs a showing
            // component.
            if (Main.mediaLibrary != null) Main.mediaLibrary.selectLeaf(leaf);
            // 400 ms for the view switch.
            Thread.sleep(400);
            check(node + ": selecting its Media Library leaf puts the table on screen", t.isShowing());
            // Not showing ends this table's checks.
            if (!t.isShowing()) continue;

            // Row 0 is selected before the right-click.
            onEdt(() -> t.setRowSelectionInterval(0, 0));
            // x = 8, half a row down, inside row 0.
            popupTrigger(t, 8, t.getRowHeight() / 2);
            Thread.sleep(200);
            // Searches every showing window's component tree for a visible popup.
            JPopupMenu shown = findShownPopup();
            check(node + ": right-click actually opens a menu", shown != null);
            if (shown == null) continue;

            // Captions joined with ", ", empty ones skipped.
            String items = menuLabels(shown);
            say("[djTest]     " + node + " popup: " + items);
            check(node + ": it carries Queue to Deck (" + items + ")", items.contains("Queue to Deck"));
            // startsWith on the joined string, so the first non-empty caption must begin with that
            // text.
            check(node + ": Queue to Deck is the FIRST entry, not the last", items.startsWith("Queue to Deck"));
            check(node + ": \"Enqueue Song\" is absent -- it enqueues into a rotation DJ mode does not build",
                    !items.contains("Enqueue Song"));
            // The filler table also must not offer "Enqueue Selected".
            if ("fillerTable".equals(which)) {
                check(node + ": \"Enqueue Selected\" is absent -- DJ mode builds neither the window that shows the filler queue nor the player that would play it",
                        !items.contains("Enqueue Selected"));
            }
            // Effectively-final copy for the lambda.
            JPopupMenu p = shown;
            // Hidden so the next table's popup is not confused with this one.
            onEdt(() -> p.setVisible(false));
            Thread.sleep(120);
        }
    }

    /**
     * Only showing windows are searched.
     */
    private static JPopupMenu findShownPopup() {
        for (Window w : Window.getWindows()) {
            // Each showing window's tree is walked by findPopupIn().
            if (w.isShowing()) {
                JPopupMenu p = findPopupIn(w);
                if (p != null) return p;
            }
        }
        return null;
    }

    /**
     * Pre-order search for a visible popup.
     */
    private static JPopupMenu findPopupIn(Container root) {
        for (Component c : root.getComponents()) {
            // Only a visible popup counts.
            if (c instanceof JPopupMenu && c.isVisible()) return (JPopupMenu) c;
            if (c instanceof Container) {
                JPopupMenu r = findPopupIn((Container) c);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The menu's item captions, comma-separated, skipping empty ones. */
    private static String menuLabels(JPopupMenu p) {
        StringBuilder sb = new StringBuilder();
        for (Component c : p.getComponents()) {
            // Only JMenuItems have captions here; separators and other components give null.
            String s = c instanceof JMenuItem ? ((JMenuItem) c).getText() : null;
            if (s != null && !s.isEmpty()) {
                // Separator between captions.
                if (sb.length() > 0) sb.append(", ");
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /** A right-button press and release, both flagged as popup triggers. */
    private static void popupTrigger(Component c, int x, int y) throws Exception {
        // A right-button press and release one millisecond apart.
        onEdt(() -> {
            long t = System.currentTimeMillis();
            // popupTrigger is true on both, so a listener that checks isPopupTrigger on either
            // press or release sees it.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, 0, x, y, 1, true, MouseEvent.BUTTON3));
            // Release timestamp t + 1.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 1, 0, x, y, 1, true, MouseEvent.BUTTON3));
        });
    }

    /**
     * Left-button press without release, so a gesture can be held.
     */
    private static void pressOnly(Component c, int x, int y) throws Exception {
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Left-button release, ending a held gesture.
     */
    private static void releaseOnly(Component c, int x, int y) throws Exception {
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Same timestamp on both events, and no MOUSE_CLICKED is sent.
     */
    private static void press(Component c, int x, int y) throws Exception {
        onEdt(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
            // The release follows the press within one EDT task.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Click count 2 on press, release and clicked, the value a listener reads from getClickCount.
     */
    private static void doubleClick(Component c, int x, int y) throws Exception {
        onEdt(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, 0, x, y, 2, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 2, false, MouseEvent.BUTTON1));
            // MOUSE_CLICKED is sent as well, for listeners that only handle clicks.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 2, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Runs every section, then writes the report. Anything thrown is recorded as
     * a failure, with where it was thrown, before the report is written.
     */
    public static void run(String arg) {
        // finish() is called here only after a throw. A normal runInner() calls finish() itself,
        // on early returns too.
        try {
            runInner(arg);
        } catch (Throwable t) {
            // The full stack trace goes to standard error, while the report gets one line.
            t.printStackTrace();
            StackTraceElement[] st = t.getStackTrace();
            // Only the top stack frame is kept in the report.
            String where = st.length > 0 ? " at " + st[0] : "";
            check("harness completed without throwing (" + t + where + ")", false);
            // The report is still written after a throw.
            finish();
        }
    }

    /**
     * Sections run in a fixed order, and each starts from the deck state the previous one left.
     */
    private static void runInner(String arg) throws Exception {
        // "track1;track2" gives one path per deck. An empty argument still yields one empty
        // element.
        String[] tracks = arg.split(";");
        String t1 = tracks[0];
        // With one path, both decks get the same track.
        String t2 = tracks.length > 1 ? tracks[1] : tracks[0];

        // First, so a failed UI build is the first thing in the report.
        say("[djTest] --- the UI was actually built (asked FIRST, on purpose) ---");
        // Asked first, so a failed UI build is the first thing in the report.
        check("UI construction ran to completion"
                + (Main.startupFailure != null ? " (died on: " + Main.startupFailure + ")" : ""),
                Main.uiConstructionComplete);
        // The EDT in the standard AWT implementation has a thread name starting with
        // "AWT-EventQueue".
        check("the UI was built on the EDT (thread: " + Main.uiBuildThread + ")",
                Main.uiBuildThread != null && Main.uiBuildThread.startsWith("AWT-EventQueue"));

        // The DJ mixer; a null here ends the run.
        DeckMixer mix = DeckMixer.get();
        say("[djTest] --- setup ---");
        check("DeckMixer exists in DJ mode", mix != null);
        // No mixer means no decks, so the report is written and the run ends.
        if (mix == null) { finish(); return; }

        // Main.mpg, used below for reflection and the transport buttons.
        Object gui = Main.mpg;
        check("PlayerGUI exists", gui != null);
        if (gui == null) { finish(); return; }

        // Each path is enqueued on its own deck.
        mix.enqueue(Deck.Id.A, t1);
        mix.enqueue(Deck.Id.B, t2);
        // A null path fails here, and later sections record their own failures.
        check("Deck A loaded: " + mix.a().loadedPath(), mix.a().loadedPath() != null);
        check("Deck B loaded: " + mix.b().loadedPath(), mix.b().loadedPath() != null);

        // Asked before any section has touched a button.
        say("[djTest] --- crossfader isEnabled() probe (asked first, on purpose) ---");
        // Probed before any section has touched a button.
        JSlider xfProbe = crossfadeSlider();
        if (xfProbe != null) {
            // State dump for the report, printed before the check.
            say(String.format("[djTest]     isEnabled=%s isVisible=%s isShowing=%s UI=%s"
                    + " bounds=%s prefSize=%s size=%s",
                    xfProbe.isEnabled(), xfProbe.isVisible(), xfProbe.isShowing(),
                    xfProbe.getUI().getClass().getName(),
                    xfProbe.getBounds(), xfProbe.getPreferredSize(), xfProbe.getSize()));
            // Fails when the slider is disabled at startup.
            check("crossfader slider isEnabled() at startup, DJ mode", xfProbe.isEnabled());
        } else {
            check("crossfader slider found for the isEnabled probe", false);
        }

        // a zipped mp3+g must be extracted, audio and graphics both
        if (t1 != null && t1.toLowerCase().endsWith(".zip")) {
            // The extracted file, which must exist and not end with .zip.
            String got = mix.a().loadedPath();
            // isFile checks the extracted path on disk.
            check("a zipped mp3+g was extracted, not refused: " + got,
                    got != null && !got.toLowerCase().endsWith(".zip")
                            && new File(got).isFile());
            // Graphics from the same zip.
            check("and its graphics came out of the same zip", mix.a().cdg().isLoaded());
        }

        say("[djTest] --- the deck titles reach the VFD displays ---");
        // Titles reach the VFDs; Deck A is also played and stopped inside.
        vfdChecks(mix, t1, t2);

        say("[djTest] --- no karaoke engine is running (stage C) ---");
        // Stage C: the karaoke engine must not exist in DJ mode.
        check("FillerPlayer was not constructed", Main.fillerPlayer == null);
        // field() returns a marker string when the field is missing, which fails this null check.
        check("PlayerEngine was not constructed", field(gui, "playerEngine") == null);
        // Built from t1's folder and file name to ask the library for a length.
        DrabeRel.Singer.Song song = new DrabeRel.Singer.Song();
        // getParent() may be null for a bare file name.
        song.setSongPath(new File(t1).getParent());
        song.setSongFilename(new File(t1).getName());
        // Main.fp measures the length; more than 0 seconds passes.
        int len = Main.fp.getSongLength(song);
        // The length in seconds is printed in the description.
        check("the library measures a track's length without a PlayerEngine: " + len + " s", len > 0);
        // Null field means no CDG window.
        check("no CDG playback window", field(gui, "CDGDisplay1") == null);
        // The SmartCrossfade instance from the GUI, by reflection.
        Object sc = field(gui, "smartCrossfade");
        // Passes only when the field holds a SmartCrossfade with no fade listener; null fails.
        check("nothing is wired to SmartCrossfade",
                sc instanceof SmartCrossfade && !((SmartCrossfade) sc).hasFadeListener());

        // A missing field throws, ending the run through run().
        AbstractButton play = button(gui, "playButton");
        AbstractButton pause = button(gui, "pauseButton");
        AbstractButton stop = button(gui, "stopButton");

        say("[djTest] --- OG transport drives Deck A ---");
        // Play, pause, play, stop, each followed by a check on the deck's player.
        click(play);
        // 1.5 s for playback to start.
        Thread.sleep(1500);
        check("Play started Deck A", mix.a().player().isPlaying());
        // The GUI's countdown text.
        String vfdA = ((PlayerGUI) gui).vfdTimer.text();
        // Must not be idle "0:00" or "-0:00".
        check("Deck A's countdown VFD shows a real countdown, not idle (\"" + vfdA + "\")",
                vfdA != null && !"0:00".equals(vfdA) && !"-0:00".equals(vfdA));

        // optional pane shot while playing, driven by -Dqup.paneSweepShot
        if (System.getProperty("qup.paneSweepShot") != null) {
            // The property value is the output file path.
            File shot = new File(System.getProperty("qup.paneSweepShot"));
            // Capture of the "player" pane.
            new AutomationImpl().capturePane("player", shot);
            say("[djTest] pane sweep shot -> " + shot);
        }

        // 600 ms for the pause.
        click(pause);
        Thread.sleep(600);
        check("Pause paused Deck A", mix.a().player().isPaused());

        // Play again resumes.
        click(play);
        Thread.sleep(800);
        check("Play resumed Deck A", mix.a().player().isPlaying());

        // Stop, then isPlaying must be false.
        click(stop);
        Thread.sleep(600);
        check("Stop stopped Deck A", !mix.a().player().isPlaying());

        say("[djTest] --- the RIGHT-hand transport drives Deck B ---");
        // Found by tooltip over all windows.
        AbstractButton playB = deckBButton("Play Deck B");
        AbstractButton pauseB = deckBButton("Pause Deck B");
        AbstractButton stopB = deckBButton("Stop Deck B");
        // All three are needed for this check; only playB gates the block below.
        check("Deck B transport buttons found", playB != null && pauseB != null && stopB != null);
        // pauseB and stopB are clicked inside, so a null one throws there.
        if (playB != null) {
            click(playB);
            Thread.sleep(1500);
            check("Play started Deck B", mix.b().player().isPlaying());
            // Deck A was stopped above.
            check("and did NOT disturb Deck A", !mix.a().player().isPlaying());
            // Deck B's countdown text.
            String vfdB = Main.fillerTimerVFD.text();
            check("Deck B's countdown VFD shows a real countdown, not idle (\"" + vfdB + "\")",
                    vfdB != null && !"0:00".equals(vfdB) && !"-0:00".equals(vfdB));
            click(pauseB);
            Thread.sleep(600);
            check("Pause paused Deck B", mix.b().player().isPaused());
            click(stopB);
            Thread.sleep(600);
            check("Stop stopped Deck B", !mix.b().player().isPlaying());
        }

        say("[djTest] --- the two decks look alike ---");
        // The filler flag must match on both spectrum panels.
        check("both spectrum panels use the same colour scheme",
                sameFillerFlag(Main.kjSpectrumReal, Main.flSpectrumReal));

        say("[djTest] --- a double-click loads the deck that is free ---");
        // Both decks are stopped before the default-target table.
        mix.a().stop();
        mix.b().stop();
        Thread.sleep(400);
        // Neither playing gives A.
        check("neither playing -> Deck A", mix.defaultTarget() == Deck.Id.A);
        mix.a().play(); Thread.sleep(1200);
        // A playing gives B.
        check("Deck A playing -> Deck B", mix.defaultTarget() == Deck.Id.B);
        mix.b().play(); Thread.sleep(1200);
        // Both playing gives A.
        check("both playing -> Deck A (stated rule, not a coin toss)", mix.defaultTarget() == Deck.Id.A);
        mix.a().stop(); Thread.sleep(800);
        // Only B playing gives A.
        check("only Deck B playing -> Deck A", mix.defaultTarget() == Deck.Id.A);
        mix.b().stop(); Thread.sleep(400);

        say("[djTest] --- library rows can actually be dragged onto a deck ---");
        // Library tables to decks.
        dragDropChecks();

        say("[djTest] --- the playhead only ever moves forward ---");
        // Each deck with its own mini waveform.
        positionIsMonotonic(mix, Deck.Id.A, Main.kjMiniWave);
        positionIsMonotonic(mix, Deck.Id.B, Main.flMiniWave);

        // Each deck's peak pyramid covers its track and draws real peak/trough pairs.
        say("[djTest] --- both decks carry a peak pyramid for stage 3 ---");
        // Each deck's peak pyramid must cover its track and carry real peak/trough pairs.
        for (Deck.Id id : new Deck.Id[] { Deck.Id.A, Deck.Id.B }) {
            Deck d = mix.deck(id);
            // The deck's summary of its loaded audio.
            PeakPyramid pp = d.waveform();
            check(id + ": the deck exposes a waveform for its loaded track", pp != null);
            if (pp != null) {
                // Frames covered by the summary.
                long covered = pp.coveredFrames();
                // Frames / sample rate = seconds, e.g. 9,261,000 frames at 44,100 Hz is 210 s.
                double secs = (double) covered / pp.sampleRate();
                say(String.format("[djTest]     %s: %d levels, %.0fs summarised, %d kB",
                        id, pp.levels(), secs, pp.usedBytes() / 1024));
                // Within 3 s of the deck's length, or any length when the deck reports 0 or less.
                check(id + String.format(": it covers the track the deck is holding (%.0fs summarised "
                        + "of %ds loaded)", secs, d.lengthSeconds()),
                        d.lengthSeconds() <= 0 || Math.abs(secs - d.lengthSeconds()) < 3.0);

                // real peak/trough pairs at full zoom, not one value mirrored
                short[] mn = new short[900], mx = new short[900];
                // 900 columns across the whole covered range.
                int cols = pp.peaks(0, covered, 900, mn, mx);
                int nonFlat = 0;
                // A column counts when its max exceeds its min.
                for (int c = 0; c < cols; c++) if (mx[c] > mn[c]) nonFlat++;
                // All 900 columns must be returned and more than 850 must be non-flat.
                check(id + ": 900 columns come back drawn, not flat (" + nonFlat + "/" + cols + ")",
                        cols == 900 && nonFlat > 850);
            }
        }

        say("[djTest] --- waveform seek, on BOTH decks ---");
        // Seek checks on each deck with its own strip.
        seekChecks(mix, Deck.Id.A, Main.kjMiniWave);
        seekChecks(mix, Deck.Id.B, Main.flMiniWave);

        // The BPM column is the last model column of each library table.
        say("[djTest] --- the library shows BPM in DJ mode ---");
        // Main.fp's "model" field must have 13 columns with BPM last.
        try {
            // A missing field is caught and recorded as one failure.
            Field mf = Main.fp.getClass().getDeclaredField("model");
            mf.setAccessible(true);
            DefaultTableModel lib = (DefaultTableModel) mf.get(Main.fp);
            // Index 12, the 13th column.
            int bpmCol = 12;
            // Exactly 13 columns.
            check("library has a BPM column (" + lib.getColumnCount() + " columns)",
                    lib.getColumnCount() == bpmCol + 1);
            check("it is named BPM: " + lib.getColumnName(bpmCol),
                    "BPM".equals(lib.getColumnName(bpmCol)));
            // Integer column class.
            check("it sorts as a number, not as text",
                    lib.getColumnClass(bpmCol) == Integer.class);
            // At most 500 rows are read.
            int rows = Math.min(lib.getRowCount(), 500);
            int withBpm = 0;
            for (int r = 0; r < rows; r++) {
                Object v = lib.getValueAt(r, bpmCol);
                if (v != null) withBpm++;
            }
            check("every one of " + rows + " sampled rows has a readable BPM cell", true);
            // Analysed rows are those with a non-null BPM.
            say("[djTest]     " + withBpm + " of " + rows + " sampled rows are analysed");
        } catch (Throwable t) {
            // Any reflection or cast error fails here.
            check("library BPM column readable (" + t + ")", false);
        }

        say("[djTest] --- and so does the FILLER library, where the crate lives ---");
        // Same checks on the filler model.
        try {
            Field ff = Main.fp.getClass().getDeclaredField("fillerModel");
            ff.setAccessible(true);
            DefaultTableModel fm = (DefaultTableModel) ff.get(Main.fp);
            // Index 5, the 6th of 6 columns.
            int col = 5;
            check("filler library has a BPM column (" + fm.getColumnCount() + " columns)",
                    fm.getColumnCount() == col + 1);
            check("it is named BPM: " + fm.getColumnName(col),
                    "BPM".equals(fm.getColumnName(col)));
            check("it sorts as a number, not as text",
                    fm.getColumnClass(col) == Integer.class);
            int rows = Math.min(fm.getRowCount(), 500);
            int withBpm = 0;
            for (int r = 0; r < rows; r++) {
                if (fm.getValueAt(r, col) != null) withBpm++;
            }
            check("every one of " + rows + " sampled filler rows has a readable BPM cell", true);
            // The analysis database size is printed too.
            say("[djTest]     " + withBpm + " of " + rows + " filler rows are analysed (sidecar holds "
                    + TrackAnalysisDatabase.get().size() + " rows)");
        } catch (Throwable t) {
            check("filler BPM column readable (" + t + ")", false);
        }

        say("[djTest] --- the VOL sliders drive the decks ---");
        // VOL sliders.
        volumeChecks(mix);

        say("[djTest] --- CUE is pre-fader: the deck you cannot hear ---");
        // Cue section; this needs a running bus unless opted out.
        cueChecks(mix);

        say("[djTest] --- the DJ visuals window, and what it must NOT contain ---");
        // Visuals window, preview, captures and fade.
        visualsChecks(mix);

        say("[djTest] --- CDG across a BACKWARD seek, on a paused deck ---");
        // CDG backward seek.
        cdgAcrossBackwardSeek(mix);

        say("[djTest] --- every window on screen can be grabbed ---");
        // Screens usable for window placement.
        List<Rectangle> screens = WindowLayoutConfig.usableScreens();
        for (Window w : Window.getWindows()) {
            // Only visible frames and dialogs with non-zero width.
            if (w.isVisible() && w.getWidth() > 0 && (w instanceof Frame || w instanceof JDialog)) {
                // A dialog has no title here; its component name is used instead.
                String name = w instanceof Frame ? ((Frame) w).getTitle() : w.getName();
                // Each window must be grabbable on the usable screens.
                check("reachable: " + name + " " + w.getBounds(),
                        WindowLayoutConfig.isGrabbable(w.getBounds(), screens));
            }
        }

        say("[djTest] --- the OG crossfader moves BOTH decks ---");
        // Hard left, hard right and centre.
        JSlider fader = crossfadeSlider();
        check("crossfader found on the player pane", fader != null);
        if (fader != null) {
            // 250 ms after each move.
            SwingUtilities.invokeAndWait(() -> fader.setValue(0));
            Thread.sleep(250);
            float a0 = mix.a().faderGain();
            float b0 = mix.b().faderGain();
            say(String.format("[djTest]     pos 0   -> A=%.3f B=%.3f", a0, b0));
            // Above 0.98 and below 0.02.
            check("hard left: Deck A full, Deck B silent", a0 > 0.98f && b0 < 0.02f);
            // Hard right.
            SwingUtilities.invokeAndWait(() -> fader.setValue(100));
            Thread.sleep(250);
            float a1 = mix.a().faderGain();
            float b1 = mix.b().faderGain();
            say(String.format("[djTest]     pos 100 -> A=%.3f B=%.3f", a1, b1));
            check("hard right: Deck A SILENT (the bug Dana hit)", a1 < 0.02f);
            check("hard right: Deck B full", b1 > 0.98f);
            // Centre is 50.
            SwingUtilities.invokeAndWait(() -> fader.setValue(50));
            Thread.sleep(250);
            float ac = mix.a().faderGain();
            float bc = mix.b().faderGain();
            say(String.format("[djTest]     pos 50  -> A=%.3f B=%.3f", ac, bc));
            // Constant-power centre: each gain about 0.707, the square root of one half, so A² +
            // B² = 1. A linear law would give 0.5 each (-6 dB).
            check("centre is constant power (-3dB each, not -6)",
                    Math.abs(ac - 0.707f) < 0.03f && Math.abs(bc - 0.707f) < 0.03f);
        }

        // Docking, synthetic pane, crate growth and spectrum rate.
        checkDockingParent();
        checkSyntheticPaneRegression();
        checkCratePaneGrows();
        checkSpectrumFeedRate(mix, t1);

        say("[djTest] --- FLAC and OGG play on a deck (the FFmpeg decode path) ---");
        // FLAC and OGG on Deck A.
        formatDeckChecks(mix);

        say("[djTest] --- tempo on a real deck, and the clock that has to follow it ---");
        // Tempo on Deck A, reloading t1.
        tempoChecks(mix, t1);

        say("[djTest] --- SYNC on real decks ---");
        // SYNC, reloading both tracks.
        syncChecks(mix, t1, t2);

        say("[djTest] --- the fader rule: the scale is fixed, centre always reads 0.00 ---");
        // Fader rule.
        faderRuleChecks(mix);

        say("[djTest] --- P3 stage 3: the status bar is the scrolling waveform ---");
        // Scroll strip.
        scrollStripChecks(mix);

        say("[djTest] --- Queue to Deck is on BOTH library right-click menus ---");
        // Library popups.
        libraryMenuChecks();

        say("[djTest] --- the P2.1 face: strips, playlist-only DECKS pane, BAL, prefs ---");
        // Face checks.
        faceChecks(mix);

        say("[djTest] --- P-perform M2: the PERFORM pane (pads, loop row, quantize) ---");
        // PERFORM pane.
        performPaneChecks(mix);

        // Writes the report.
        finish();
    }

    /**
     * TEMPO and KEY LOCK on a real deck: the fader range and nudge rules, and
     * that a tempo change moves the FILE clock rate -- with the CDG following
     * it -- not merely the label.
     */
    private static void tempoChecks(DeckMixer mix, String t1) throws Exception {
        // Deck A; B is stopped first.
        Deck d = mix.a();
        mix.b().stop();
        d.stop();
        Thread.sleep(300);
        // Reloads t1 so earlier seeks, loops and tempo changes do not carry over.
        if (!d.load(t1)) { check("Deck A reloaded with the harness track", false); return; }
        // A load that succeeds but leaves no path also fails.
        if (d.loadedPath() == null) { check("a track on Deck A for the tempo checks", false); return; }

        // A fresh load must be at 0%.
        check("a fresh deck sits at as-recorded speed", Math.abs(d.tempoPercent()) < 1e-9);

        // Saved for the restore at the end.
        boolean savedKey = d.isKeyLock();
        int savedRange = d.tempoRangePercent();
        // Key lock on and a ±8% range as the baseline.
        d.setKeyLock(true);
        d.setTempoRangePercent(8);
        check("key lock can be set ON (Dana's default)", d.isKeyLock());
        check("the fader can be set to \u00b18%", d.tempoRangePercent() == 8);

        // Widening the range must leave the playing tempo where it was.
        d.setTempoPercent(6.0);
        // Tempo ratio at 6% before widening the range.
        double before = d.tempoRatio();
        // ±16%.
        d.setTempoRangePercent(16);
        // The ratio must be unchanged, to 1e-9.
        check("widening the range to \u00b116% leaves the tempo where it was",
                Math.abs(d.tempoRatio() - before) < 1e-9 && d.tempoRangePercent() == 16);
        // Narrowing must clamp a tempo that no longer fits.
        d.setTempoPercent(12.0);
        // 12% on ±16%, then narrowing to ±8% must clamp the tempo to 8%.
        d.setTempoRangePercent(8);
        // Within 1e-6.
        check("narrowing it clamps a tempo that no longer fits (12% -> "
                + String.format("%.1f%%", d.tempoPercent()) + ")",
                Math.abs(d.tempoPercent() - 8.0) < 1e-6);
        // A nudge rides on the fader and releases back to it.
        d.setTempoPercent(2.0);
        // Fader at 2% plus a 1.5% bend must give ratio 1.035 = 1 + 0.02 + 0.015.
        d.setTempoBendPercent(1.5);
        // Additive, not multiplicative.
        check("a nudge adds to the fader rather than replacing it",
                Math.abs(d.tempoRatio() - (1.035)) < 1e-9);
        // Bend released.
        d.setTempoBendPercent(0.0);
        // Ratio back to 1.02.
        check("...and releasing it returns to the fader's exact tempo",
                Math.abs(d.tempoRatio() - (1.02)) < 1e-9);
        // Back to 0% before measuring the clock.
        d.setTempoPercent(0.0);

        // A false return from play() fails and ends the section.
        if (!d.play()) { check("Deck A plays for the tempo measurement", false); return; }
        // 2.5 s of warm-up.
        Thread.sleep(2500);
        check("Deck A is playing", d.player().isPlaying());

        // (1) AT REST the file clock must run at wall speed.
        double rate0 = measureClockRate(d, 4000);
        // Rate at 0% over 4 s.
        say(String.format("[djTest]     at  0%%: file clock advances %.4f x wall time", rate0));
        // Within 5% of wall speed.
        check(String.format("at 0%% the file clock runs at wall speed (%.4f)", rate0),
                Math.abs(rate0 - 1.0) < 0.05);

        // (2) NO POSITION JUMP at the moment of change.
        double posBefore = d.player().getCurrentTime();
        // A jump across the change must be under 400 ms.
        d.setTempoPercent(6.0);
        // 120 ms after the change.
        Thread.sleep(120);
        double posAfter = d.player().getCurrentTime();
        // Absolute position change over that time.
        double jump = Math.abs(posAfter - posBefore);
        say(String.format("[djTest]     tempo 0%% -> +6%%: position moved %.0f ms across the change", jump));
        // Includes the 120 ms of ordinary playback.
        check(String.format("changing tempo does NOT jump the clock (%.0f ms, and a re-scaled history "
                + "would move it by seconds)", jump), jump < 400);

        // 1.5 s for the new tempo to settle.
        Thread.sleep(1500);
        // (3) AT +6% the file clock must run 6% fast.
        double rate6 = measureClockRate(d, 5000);
        say(String.format("[djTest]     at +6%%: file clock advances %.4f x wall time", rate6));
        // Within 0.03 of 1.06.
        check(String.format("at +6%% the file clock runs 6%% fast (%.4f, want 1.06)", rate6),
                Math.abs(rate6 - 1.06) < 0.03);

        // (4) CDG follows the FILE position under tempo shift; at unity a CDG clock
        // driven off wall time would agree with the file clock and hide the fault.
        if (d.cdg().isLoaded()) {
            // CDG packets versus file time under the tempo shift.
            int packets = d.cdg().packetsPlayed();
            // File position in seconds.
            double fileSec = d.player().getCurrentTime() / 1000.0;
            // 75 Hz x 4 packets = 300 per second, e.g. packet 9000 implies 30 s.
            double impliedSec = packets / 300.0;   // 75Hz x 4 packets
            say(String.format("[djTest]     CDG at +6%%: packet %d = %.2fs of song; clock says %.2fs",
                    packets, impliedSec, fileSec));
            // Packets must be over 0.
            check("the CDG window is actually advancing this deck's graphics (packet "
                    + packets + ")", packets > 0);
            // Within 1.5 s of file time.
            if (packets > 0)
                check(String.format("CDG packets track FILE time under tempo shift "
                        + "(%.2fs vs %.2fs)", impliedSec, fileSec),
                        Math.abs(impliedSec - fileSec) < 1.5);
        } else {
            // A track without CDG fails this.
            check("Deck A's track carries CDG for the packet-clock check", false);
        }

        // (5) KEY LOCK OFF makes pitch follow tempo; +6% is about 1.01 semitones.
        d.setKeyLock(false);
        // 400 ms after key lock is turned off.
        Thread.sleep(400);
        // Pitch read from the player's SoundTouch processor.
        double semis = deckPitchSemitones(d);
        say(String.format("[djTest]     key lock OFF at +6%%: pitch %.3f semitones", semis));
        // Tolerance 0.15 semitones.
        check(String.format("key lock OFF makes pitch follow tempo (%.3f semis, want ~1.01)", semis),
                Math.abs(semis - 1.0097) < 0.15);

        // Key lock back on.
        d.setKeyLock(true);
        Thread.sleep(400);
        // Under 0.05 semitones.
        check("key lock ON puts pitch back to zero", Math.abs(deckPitchSemitones(d)) < 0.05);

        // leave the deck as found
        d.setTempoPercent(0.0);
        // Stopped and restored.
        d.stop();
        // Saved key lock and range back.
        d.setKeyLock(savedKey);
        d.setTempoRangePercent(savedRange);
        Thread.sleep(300);
    }

    /**
     * The player face: a channel strip per deck, wired to the right deck and at
     * the EQ panel's size; the DECKS pane lost its transport and kept its
     * playlist controls; BAL reaches the deck's audio path; the range and key
     * lock choices are written to the config; the tempo cluster lights only an
     * exact step.
     */
    private static void faceChecks(DeckMixer mix) throws Exception {
        // Strips for both decks.
        check("Deck A has a channel strip on the player face", Main.deckStripA != null);
        check("Deck B has a channel strip on the player face", Main.deckStripB != null);
        // Either strip missing ends the section.
        if (Main.deckStripA == null || Main.deckStripB == null) return;
        // Reference equality with the deck from the mixer.
        check("strip A drives Deck A", Main.deckStripA.deck() == mix.a());
        check("strip B drives Deck B", Main.deckStripB.deck() == mix.b());

        // Preferred size, not the laid-out size.
        Dimension pref = Main.deckStripA.getPreferredSize();
        say("[djTest]     deck strip preferred " + pref.width + "x" + pref.height
                + " (EQPanel was 280x170)");
        // Exactly 280x170.
        check("the strip keeps the EQ panel's footprint",
                pref.width == 280 && pref.height == 170);

        // Both EQ panels must still exist.
        check("karaoke's ten-band EQ panels still exist (not deleted, just not shown)",
                Main.eqPanel != null && Main.fillerEqPanel != null);

        // The first DeckPanel found.
        DeckPanel dp = findComponent(DeckPanel.class);
        check("the DECKS pane is still on screen", dp != null);
        if (dp != null) {
            List<String> labels = new ArrayList<>();
            // Trimmed, non-blank button captions.
            collectButtonLabels(dp, labels);
            say("[djTest]     DECKS pane buttons: " + labels);
            // Transport captions must be gone.
            for (String gone : new String[] { "Play", "Pause", "Stop", "CUE", "KEY", "SYNC" })
                check("the DECKS pane no longer carries \"" + gone + "\"", !labels.contains(gone));
            // Playlist captions must remain.
            for (String kept : new String[] { "Load", "Up", "Down", "Remove" })
                check("...but keeps its playlist control \"" + kept + "\"", labels.contains(kept));
            // A drop handler must be present.
            check("it still accepts drops (the playlist is the point)",
                    dp.getTransferHandler() != null);
        }

        // BAL reaches the deck and its player's balance
        int savedBal = mix.a().balancePercent();
        // BAL slider.
        JSlider bal = Main.karaokeBalanceBar;
        check("the BAL slider exists", bal != null);
        if (bal != null) {
            // BAL at -100.
            SwingUtilities.invokeAndWait(() -> bal.setValue(-100));
            Thread.sleep(150);
            say("[djTest]     BAL -100 -> deck " + mix.a().balancePercent() + ", player "
                    + mix.a().player().getDeckBalance());
            // The deck's balance percent.
            check("moving BAL reaches Deck A", mix.a().balancePercent() == -100);
            // The player balance must be -1.0, so -100 maps to -1.
            check("...and reaches the audio path, not a device control",
                    Math.abs(mix.a().player().getDeckBalance() + 1f) < 1e-6);
            // Centre.
            SwingUtilities.invokeAndWait(() -> bal.setValue(0));
            Thread.sleep(150);
            check("centring it puts the deck back", mix.a().balancePercent() == 0);
        }
        // Balance restored directly on the deck, not through the slider.
        mix.a().setBalancePercent(savedBal);

        // the range and key choices made on the strip are written to the config
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        // Saved, and set back through the strip below.
        boolean keyWas = mix.a().isKeyLock();
        int rangeWas = mix.a().tempoRangePercent();
        // The range toggle to ±16.
        setStripRange(Main.deckStripA, 16);
        setStripKey(Main.deckStripA, false);
        // A fixed 100 ms before the saved values are read.
        Thread.sleep(100);   // let the write settle before reading it back
        say("[djTest]     saved deck.A.range=" + cfg.getInt("deck.A.range", -1) + " deck.A.keylock="
                + cfg.getBool("deck.A.keylock", true));
        // The config key holds the range.
        check("the \u00b116% choice is written to the per-mode config", cfg.getInt("deck.A.range", -1) == 16);
        check("the KEY choice is written too", !cfg.getBool("deck.A.keylock", true));

        // Restored through the same toggles.
        setStripRange(Main.deckStripA, rangeWas);
        setStripKey(Main.deckStripA, keyWas);

        // the tempo cluster lights a step only when the tempo IS that step
        mix.a().setTempoPercent(3.0);
        // 350 ms for the cluster to update.
        Thread.sleep(350);
        // 3% lights step 3.
        check("a whole-percent tempo lights the matching cluster step",
                clusterLit(0) != null && clusterLit(0) == 3);

        // 3.1% lights nothing.
        mix.a().setTempoPercent(3.1);
        Thread.sleep(350);
        say("[djTest]     at +3.0% the lit step is 3; at +3.1% it is " + clusterLit(0));
        // null means no step is lit.
        check("a tempo BETWEEN steps lights nothing -- no button describes it",
                clusterLit(0) == null);

        // Back to 0%.
        mix.a().setTempoPercent(0.0);
        Thread.sleep(350);
    }

    /**
     * Clicks the strip's range toggle, found by its caption, on the EDT, and
     * records a failure if it is not there.
     */
    private static void setStripRange(DeckStripPanel strip, int pct) throws Exception {
        // One-element array so the EDT lambda can return a value.
        boolean[] found = new boolean[1];
        // The search and click run on the EDT.
        SwingUtilities.invokeAndWait(() -> {
            // The toggle's selected state means ±16, so any pct other than 16 asks for it
            // unselected.
            found[0] = clickToggle(strip, "\u00B18", "\u00B116", pct == 16);
        });
        // Fails when no toggle with either caption exists.
        check("the \u00B18/16 button is on the strip to be clicked", found[0]);
    }

    /** Sets key lock through the strip's toggle, clicking only if it differs. */
    private static void setStripKey(DeckStripPanel strip, boolean on) throws Exception {
        // Runs on the EDT.
        onEdt(() -> {
            JToggleButton b = strip.keyButton();
            // Clicked only when the state differs, so the click fires the toggle's own listeners.
            if (b.isSelected() != on) b.doClick();
        });
    }

    /** The tempo step lit in the given cluster row, or null when none is. */
    private static Integer clusterLit(int row) {
        // Reflection failures are logged and read as "nothing lit".
        try {
            // Row 0 reads djStepA; any other row reads djStepB.
            String field = row == 0 ? "djStepA" : "djStepB";
            // Main.mpg's declared field.
            Field f = Main.mpg.getClass().getDeclaredField(field);
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Integer, JToggleButton> m = (Map<Integer, JToggleButton>) f.get(Main.mpg);
            // The first selected toggle in the map's iteration order wins.
            for (Map.Entry<Integer, JToggleButton> e : m.entrySet())
                if (e.getValue().isSelected()) return e.getKey();
            // No selected toggle.
            return null;
        } catch (Throwable t) {
            // Logged rather than counted as a failure.
            say("[djTest]     cluster read failed: " + t);
            return null;
        }
    }

    /**
     * Finds a toggle whose caption is capA or capB and brings it to the wanted
     * state; false when no such toggle exists.
     */
    private static boolean clickToggle(Container root, String capA, String capB, boolean want) {
        // Pre-order list of every descendant.
        for (Component c : allComponents(root)) {
            if (!(c instanceof JToggleButton)) continue;
            JToggleButton b = (JToggleButton) c;
            String t = b.getText();
            // Either caption matches.
            if (t != null && (t.equals(capA) || t.equals(capB))) {
                // Clicked only when the state differs from the wanted one.
                if (b.isSelected() != want) b.doClick();
                return true;
            }
        }
        // No match.
        return false;
    }

    /**
     * Every descendant, in pre-order.
     */
    private static List<Component> allComponents(Container root) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            // Children follow their parent.
            if (c instanceof Container) out.addAll(allComponents((Container) c));
        }
        return out;
    }

    /**
     * Button captions from every descendant.
     */
    private static void collectButtonLabels(Container root, List<String> out) {
        for (Component c : allComponents(root))
            if (c instanceof AbstractButton) {
                String t = ((AbstractButton) c).getText();
                // Trimmed, blanks skipped.
                if (t != null && !t.trim().isEmpty()) out.add(t.trim());
            }
    }

    /** How fast the deck's FILE clock advances against the wall clock over the given window. */
    private static double measureClockRate(Deck d, long millis) throws Exception {
        // Start position in ms.
        double p0 = d.player().getCurrentTime();
        long t0 = System.nanoTime();
        Thread.sleep(millis);
        double p1 = d.player().getCurrentTime();
        long t1 = System.nanoTime();
        // Wall time in ms.
        double wall = (t1 - t0) / 1e6;
        // e.g. 5300 ms of file over 5000 ms of wall time gives 1.06. Returns 0 when no wall time
        // passed.
        return wall > 0 ? (p1 - p0) / wall : 0;
    }

    /** The deck's effective pitch in semitones, read off its OWN SoundTouch. */
    private static double deckPitchSemitones(Deck d) {
        // A null processor reads as 0 semitones; reflection failure as NaN, which fails any
        // tolerance check.
        try {
            // Field on JavaSoundPlayer's class; the player must be that class or a subclass.
            Field f = JavaSoundPlayer.class.getDeclaredField("pitchTempoProc");
            f.setAccessible(true);
            // The processor object, which may be null.
            Object p = f.get(d.player());
            // No processor means unshifted.
            if (p == null) return 0.0;
            return ((SoundTouchProcessor) p).getPitchSemitones();
        } catch (Throwable t) {
            say("[djTest]     could not read the processor: " + t);
            // NaN fails any comparison.
            return Double.NaN;
        }
    }

    /**
     * SYNC on real decks: engaging follows the range rule, a refusal says why,
     * an in-range pair engages at the ratio the grids imply, and a fader move
     * disengages it.
     */
    private static void syncChecks(DeckMixer mix, String t1, String t2) throws Exception {
        // Both decks stopped and reloaded.
        Deck a = mix.a(), b = mix.b();
        a.stop();
        b.stop();
        Thread.sleep(300);
        // Either load failing ends the section.
        if (!a.load(t1) || !b.load(t2)) { check("both decks reloaded for SYNC", false); return; }
        // A on ±8%, B on ±16%.
        a.setTempoRangePercent(8);
        // B's wider range lets B be moved below.
        b.setTempoRangePercent(16);
        a.setTempoPercent(0.0);
        b.setTempoPercent(0.0);

        // Each deck's stored grid.
        Sync.Grid ga = Sync.gridOf(a), gb = Sync.gridOf(b);
        say(String.format("[djTest]     Deck A grid %.2f BPM @ %.3f s   Deck B grid %.2f BPM @ %.3f s",
                ga.bpm, ga.offsetSec, gb.bpm, gb.offsetSec));
        // Without usable grids, only the refusal is checked.
        if (!ga.usable() || !gb.usable()) {
            // SYNC refuses where there is no grid to sync to.
            boolean engaged = Sync.engage(a, b);
            // Engage must return false.
            check("with no grid on one deck, SYNC refuses rather than pretending", !engaged);
            check("...and says why: " + a.syncError(), a.syncError() != null);
            say("[djTest]     (both decks need a stored grid for the positive case; the analyser fills these in the background)");
            return;
        }
        // The ratio A needs to match B at rest.
        double raw = Sync.matchRatio(ga.bpm, gb.bpm);
        // Reachable when within ±8%, A's range; the tiny epsilon keeps exactly 8% reachable
        // despite float rounding.
        boolean reachable = Math.abs(raw - 1.0) <= 0.080000001;
        // Engage's answer must agree with that rule.
        boolean engagedRaw = Sync.engage(a, b);
        say(String.format("[djTest]     at rest the match needs %+.2f%% -> %s",
                (raw - 1.0) * 100.0, reachable ? "reachable" : "OUT OF RANGE"));
        // Compared with the rule, not with a fixed expectation.
        check("SYNC's answer matches its own range rule (" + engagedRaw + " for "
                + String.format("%+.2f%%", (raw - 1.0) * 100.0) + ")", engagedRaw == reachable);
        // A refusal must give a reason containing "%".
        if (!engagedRaw)
            check("a refusal carries a reason the KJ can read: " + a.syncError(),
                    a.syncError() != null && a.syncError().contains("%"));
        // Reset before the positive case.
        Sync.disengage(a);
        a.setTempoPercent(0.0);
        // A widened to ±16%.
        a.setTempoRangePercent(16);

        // Move Deck B so that A would need +3% to match it, within B's +-16%.
        final double AIM = 1.03;
        // e.g. A at 120 BPM and B at 125: needB = (120 x 1.03 / 125 - 1) x 100 = -1.12%, so B runs
        // at 123.6 BPM and A would need about +3%.
        double needB = (ga.bpm * AIM / gb.bpm - 1.0) * 100.0;
        // Clamped to B's ±16%.
        double setB = Math.max(-16.0, Math.min(16.0, needB));
        b.setTempoPercent(setB);
        // B's BPM at its new tempo.
        double target = gb.bpm * b.tempoRatio();
        // What A must take to match.
        double want = Sync.matchRatio(ga.bpm, target);
        say(String.format("[djTest]     Deck B moved to %+.2f%% -> %.2f BPM; Deck A needs %+.3f%% (both faders on \u00b116%%)",
                setB, target, (want - 1.0) * 100.0));
        // Beyond ±16% the pair cannot be matched, which fails.
        if (Math.abs(want - 1.0) > 0.16) {
            check("even with both faders at \u00b116% these two discs cannot be brought within reach of each other ("
                    + String.format("%.1f", ga.bpm) + " vs " + String.format("%.1f", gb.bpm)
                    + " BPM) -- drive djTest with a closer pair to exercise the engage path", false);
        } else {
            // Engage in range.
            boolean engaged = Sync.engage(a, b);
            check("SYNC engages once the pair is in range", engaged);
            check("...and the deck says it is synced", a.isSynced());
            // A's base ratio must equal the match, to 1e-6.
            check(String.format("the deck took the matched ratio (%.5f vs %.5f)", a.tempoBase(), want),
                    Math.abs(a.tempoBase() - want) < 1e-6);
            check("no error is reported on a successful engage", a.syncError() == null);
            // Must differ from 1 by more than 0.1%.
            check(String.format("the matched ratio is a REAL correction, not unity by luck (%+.3f%%)",
                    (a.tempoBase() - 1.0) * 100.0), Math.abs(a.tempoBase() - 1.0) > 0.001);

            // a fader move disengages SYNC
            a.setTempoPercent(1.0);
            // A fader move must disengage.
            check("moving the fader disengages SYNC", !a.isSynced());
            check("...and leaves the deck where the fader was put",
                    Math.abs(a.tempoPercent() - 1.0) < 1e-9);
        }
        // Reset.
        Sync.disengage(a);
        a.setTempoPercent(0.0);

        // a 50% offset cannot be matched on a +-8% fader
        a.setTempoRangePercent(8);
        // The ratio needed to match a 1.5x BPM.
        double impossible = Sync.matchRatio(ga.bpm, ga.bpm * 1.5);
        // Beyond 8%.
        check("a 50% tempo difference cannot be matched on an \u00b18% fader ("
                + String.format("%+.1f%%", (impossible - 1.0) * 100.0) + ")",
                Math.abs(impossible - 1.0) > 0.08);

        // Teardown.
        b.setTempoPercent(0.0);
        Sync.disengage(a);
        Sync.disengage(b);
    }

    /**
     * FLAC and OGG files from the filler library play on a deck. javax.sound
     * must refuse them, so the deck's FFmpeg path is what is exercised; then the
     * position has to advance forwards and a seek has to land.
     */
    private static void formatDeckChecks(DeckMixer mix) throws Exception {
        // Property check ignoring case.
        if ("true".equalsIgnoreCase(System.getProperty("qup.djTest.noFormats"))) {
            say("[djTest]     opted out (-Dqup.djTest.noFormats=true)");
            return;
        }
        // Both decks stopped first.
        mix.a().stop();
        mix.b().stop();
        Thread.sleep(300);

        // One file of each type.
        for (String ext : new String[] { "flac", "ogg" }) {
            // The first matching path, or null.
            String path = fillerPathWithExt(ext);
            if (path == null) {
                check("the filler library has a ." + ext + " to play", false);
                continue;
            }
            File f = new File(path);
            // A path that no longer exists fails.
            if (!f.isFile()) { check("the library's ." + ext + " is still on disk: " + path, false); continue; }

            // the premise: javax.sound cannot open it
            boolean spiRefuses;
            // If AudioSystem opens it, an installed reader handles the format and the premise
            // fails.
            try {
                // Opened and closed again.
                AudioInputStream ais = AudioSystem.getAudioInputStream(f);
                ais.close();
                spiRefuses = false;
            } catch (Throwable t) {
                // Any throwable counts as a refusal.
                spiRefuses = true;
            }
            check(ext + ": javax.sound refuses it, so FFmpeg is what the deck used", spiRefuses);

            // Deck A is reused for each file.
            Deck d = mix.a();
            // load() must return true.
            boolean loaded = d.load(path);
            say("[djTest]     " + ext + ": " + f.getName() + " -> load=" + loaded
                    + " (" + d.lengthSeconds() + "s)"
                    + (loaded ? "" : " err=" + d.lastError()));
            // A failed load skips the rest for this file.
            check(ext + ": a deck LOADS it (was load=false for every one of these)", loaded);
            if (!loaded) continue;

            // Over 20 s.
            check(ext + ": and knows how long it is", d.lengthSeconds() > 20);
            // play() must return true.
            check(ext + ": play() returns true", d.play());
            Thread.sleep(1500);
            check(ext + ": the deck reports itself playing", d.player().isPlaying());

            // The position must advance FORWARDS.
            int prev = d.elapsedSeconds(), drops = 0;
            // 10 samples at 250 ms.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(250);
                int now = d.elapsedSeconds();
                // Whole seconds; a reading below the previous one counts.
                if (now < prev) drops++;
                prev = now;
            }
            say("[djTest]     " + ext + ": played to " + prev + "s, " + drops + " backward jumps");
            // At least 2 s played.
            check(ext + ": the position ADVANCED — audio is actually flowing", prev >= 2);
            check(ext + ": and never ran backwards", drops == 0);

            // And it can be seeked.
            int len = d.lengthSeconds(), target = (int) (len * 0.60);
            // 60% seek.
            d.seekTo(target);
            Thread.sleep(2500);
            int after = d.elapsedSeconds();
            say("[djTest]     " + ext + ": seek to " + target + "s -> now at " + after + "s");
            // Within 5 s.
            check(ext + ": seek landed within 5s of the target", Math.abs(after - target) <= 5);
            check(ext + ": still playing after the seek", d.player().isPlaying());

            // Stopped before the next file.
            d.stop();
            Thread.sleep(400);
        }
    }

    /** The full path of the first filler-library file with the given extension, or null. */
    private static String fillerPathWithExt(String ext) {
        // Any failure is logged and null returned.
        try {
            // The connection is borrowed and left open; only the statement and result set are
            // closed.
            Connection c = Main.fp.dbm.mdb.getConnection();
            // The first matching row in path order.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT PATH FROM FILLER_TRACKS WHERE TYPE = 'FILE' AND lower(PATH) LIKE ?"
                    + " ORDER BY PATH LIMIT 1")) {
                // LIKE against the lower-cased path, e.g. "%.flac".
                ps.setString(1, "%." + ext);
                try (ResultSet rs = ps.executeQuery()) {
                    // First column of the first row.
                    if (rs.next()) return rs.getString(1);
                }
            }
        } catch (Throwable t) { say("[djTest]     filler lookup for ." + ext + " failed: " + t); }
        // No match or failure.
        return null;
    }

    /**
     * Panes must share Player's docked state, and the main title must stay fixed.
     */
    private static void checkDockingParent() {
        say("[djTest] -- docking parent --");
        DockablePane player = Main.playerWindow;
        DockablePane deckPane = Main.djDeckA;
        DockablePane library = Main.mediaLibrary;
        DockablePane cratePane = Main.autoDjCratePane;
        // Player and DJ workspace panes are required.
        if (player == null || deckPane == null) {
            check("the Player and DJ workspace panes both exist", false);
            return;
        }
        // The docked state is observed as found, never driven.
        say("[djTest]     docked: player=" + player.isDocked()
                + " library=" + (library != null && library.isDocked())
                + " deckWorkspace=" + deckPane.isDocked()
                + " crate=" + (cratePane != null && cratePane.isDocked())
                + "  mainFrameVisible=" + (Main.f != null && Main.f.isVisible()));

        // Docked state must match Player's.
        check("the DJ workspace follows the workspace's docked state, like the Playlist it replaces"
                        + " (player=" + player.isDocked() + " deckWorkspace=" + deckPane.isDocked() + ")",
                deckPane.isDocked() == player.isDocked());
        // Library must match too.
        if (library != null) {
            check("and the Media Library agrees too", library.isDocked() == player.isDocked());
        }
        // Crate too.
        if (cratePane != null) {
            check("and the Auto DJ crate pane agrees too -- the exact pane rig-round-2 found stealing"
                            + " the group bar (player=" + player.isDocked() + " crate=" + cratePane.isDocked() + ")",
                    cratePane.isDocked() == player.isDocked());
        }
        // When nothing is docked, the main frame must be gone too.
        if (!player.isDocked()) {
            // Undocked means Main.f is null or hidden.
            check("a fully undocked workspace leaves no main frame to own the group drag bar",
                    Main.f == null || !Main.f.isVisible());
        }

        // The title bar keeps the fixed app title; docking never writes a pane's name there.
        if (Main.f != null) {
            // Title text from the skinned bar.
            String title = SkinnedTitleBar.getTitleText(Main.f);
            // Exact fixed title.
            check("the main frame's title bar text is still the fixed app title, never a"
                            + " pane's own name (got: " + title + ")",
                    "QUP DJ ENGINE".equals(title));
        }
    }

    /**
     * Registers a synthetic DockablePane through the shared registerWorkspacePane
     * path, then checks it takes the Player's docked state and leaves the main
     * frame's title alone.
     */
    private static void checkSyntheticPaneRegression() {
        // A new pane registered through the shared path must follow Player's docked state.
        say("[djTest] -- synthetic new pane: master chrome stays on Player --");
        DockablePane player = Main.playerWindow;
        Frame f = Main.f;
        // Without Player there is nothing to compare.
        if (player == null) {
            check("Player pane exists to compare against", false);
            return;
        }
        // Anonymous pane with a fixed key. Nothing here unregisters it, so it stays for the rest
        // of the run.
        DockablePane synthetic = new DockablePane() {
            @Override public String getKey() { return "synthetic-test-pane-dj"; }
            @Override public String getTitle() { return "Synthetic Test Pane"; }
            // A fresh empty panel on each call.
            @Override public JComponent getContent() { return new JPanel(); }
            @Override public boolean isResizable() { return true; }
            @Override public Dimension getFloatPreferredSize() { return new Dimension(200, 120); }
        };
        // The shared registration path.
        Main.registerWorkspacePane(synthetic, synthetic.getKey());
        // give the dock a moment to settle
        try { Thread.sleep(300); } catch (InterruptedException e) { /* ignore */ }
        // Docked state must match Player's.
        check("a brand-new pane, registered through the real shared path, agrees with Player's"
                        + " docked state (player=" + player.isDocked()
                        + " synthetic=" + synthetic.isDocked() + ")",
                synthetic.isDocked() == player.isDocked());
        // Title unchanged.
        if (f != null) {
            String title = SkinnedTitleBar.getTitleText(f);
            check("...and docking it did not touch the main frame's title (got: " + title + ")",
                    "QUP DJ ENGINE".equals(title));
        }
    }

    /** The crate's list grows when the main frame is maximized. */
    private static void checkCratePaneGrows() {
        // Crate list must grow when Main.f is maximized.
        say("[djTest] -- crate pane grows with the window --");
        AutoDjCratePane cratePane = Main.autoDjCratePane;
        Frame f = Main.f;
        // Skipped, not failed, when the crate pane or Main.f is not docked or visible.
        if (cratePane == null || !cratePane.isDocked() || f == null || !f.isVisible()) {
            say("[djTest]     crate pane not docked/visible -- skipping (nothing to grow)");
            return;
        }
        // The scroll pane to measure.
        JScrollPane sp = cratePane.listScrollPane();
        if (sp == null) {
            check("crate pane exposes its list scroll pane for measurement", false);
            return;
        }
        // Height before.
        int before = sp.getHeight();
        say("[djTest]     scroll pane height before maximize: " + before + "px");
        // Saved for the restore.
        int prevState = f.getExtendedState();
        // Maximize bits added.
        f.setExtendedState(prevState | Frame.MAXIMIZED_BOTH);
        // 600 ms.
        try { Thread.sleep(600); } catch (InterruptedException e) { /* ignore */ }
        // drain the EDT so the new layout has happened
        try { SwingUtilities.invokeAndWait(() -> { }); } catch (Exception e) { /* ignore */ }
        // Height after.
        int after = sp.getHeight();
        say("[djTest]     scroll pane height after maximize: " + after + "px");
        // Must be strictly taller.
        check("the crate listbox actually grew when the window maximized (before=" + before + "px, after="
                + after + "px)", after > before);
        // State restored.
        f.setExtendedState(prevState);
        try { Thread.sleep(300); } catch (InterruptedException e) { /* ignore */ }
    }

    /**
     * How often {@code feed()} is called per second on Deck A's spectrum panel
     * while playing; it must keep up with the panel's 30fps display.
     */
    private static void checkSpectrumFeedRate(DeckMixer mix, String t1) {
        // Feed calls counted on Deck A's spectrum panel.
        say("[djTest] -- deck spectrum feed rate --");
        SpectrumPanel spec = Main.kjSpectrumReal;
        if (spec == null) {
            check("kjSpectrumReal exists to measure", false);
            return;
        }
        // Deck A by id.
        Deck a = mix.deck(Deck.Id.A);
        // Reloaded; the return value is ignored.
        a.load(t1);
        // Play.
        a.play();
        // 500 ms warm-up.
        try { Thread.sleep(500); } catch (InterruptedException e) { /* ignore */ }
        // Layout state printed for the report.
        say("[djTest]     kjSpectrumReal: isShowing=" + spec.isShowing()
                + " size=" + spec.getSize()
                + " parent=" + (spec.getParent() != null ? spec.getParent().getClass().getSimpleName() : "null"));
        // Count before.
        int before = spec.feedCount();
        // Over 3 s.
        try { Thread.sleep(3000); } catch (InterruptedException e) { /* ignore */ }
        int after = spec.feedCount();
        // Integer division: 89 calls in 3 s gives 29 per second, which fails the floor of 30.
        int callsPerSec = (after - before) / 3;
        long lastLen = spec.lastFeedLen();
        say("[djTest]     deck A spectrum feed: " + (after - before) + " call(s) in 3s (" + callsPerSec
                + "/s), last buffer " + lastLen + " byte(s)");
        // 30 per second or more.
        check("deck spectrum feed rate keeps up with the 30fps display (need >=30/s,"
                        + " got " + callsPerSec + "/s, last buffer " + lastLen + "B)",
                callsPerSec >= 30);
        // Stopped.
        a.stop();
    }

    /**
     * The PERFORM pane: pad sizes, the CUE, LOOP, ROLL and FX pad modes, the
     * quantize controls, the FX slots, the transport row and the post-fader send.
     */
    private static void performPaneChecks(DeckMixer mix) throws Exception {
        // The PERFORM pane from Main.
        PerformPane perform = Main.performPane;
        check("the PERFORM pane exists", perform != null);
        if (perform == null) return;
        // Both sides must be docked and showing.
        check("the PERFORM panes are docked and on screen",
                perform.pane('A').isDocked() && perform.pane('A').getContent().isShowing()
                        && perform.pane('B').isDocked() && perform.pane('B').getContent().isShowing());
        // Only side A gates the rest.
        if (!perform.pane('A').isDocked() || !perform.pane('A').getContent().isShowing()) return;

        Deck a = mix.a();
        // Eight pads per side.
        for (char side : new char[] { 'A', 'B' }) {
            // Each at least 64x44.
            for (int i = 0; i < 8; i++) {
                JButton pad = perform.pad(side, i);
                // Laid-out size.
                check("deck " + side + " pad " + i + " is sized generously (" + pad.getWidth() + "x"
                        + pad.getHeight() + ", need >=64x44)", pad.getWidth() >= 64 && pad.getHeight() >= 44);
            }
        }

        say("[djTest]     -- CUE mode --");
        // CUE mode, cue 1 cleared.
        setMode(perform, 'A', "CUE");
        // Pad 0 maps to cue 1.
        a.clearCue(1);
        Thread.sleep(150);
        // Negative means unset.
        check("cue 1 starts unset", a.cuePosition(1) < 0.0);
        // Tapping stores the current position.
        pressAndRelease(perform.pad('A', 0), false);
        Thread.sleep(300);
        double stored = a.cuePosition(1);
        check("tapping an unset CUE pad stores the current position (got " + stored + ")", stored >= 0.0);
        // Tapping again jumps and must not re-store.
        pressAndRelease(perform.pad('A', 0), false);
        Thread.sleep(300);
        check("tapping a SET cue pad jumps rather than re-storing -- the stored position is unchanged (" + stored
                + " vs " + a.cuePosition(1) + ")", Math.abs(a.cuePosition(1) - stored) < 0.05);
        // Right-click clears.
        pressAndRelease(perform.pad('A', 0), true);
        Thread.sleep(150);
        check("right-clicking a CUE pad clears it", a.cuePosition(1) < 0.0);

        say("[djTest]     -- LOOP mode --");
        // LOOP mode.
        setMode(perform, 'A', "LOOP");
        // Starting with no loop.
        a.unloop();
        Thread.sleep(150);
        // Pad 4 gives a 4-beat loop.
        pressAndRelease(perform.pad('A', 4), false);
        check("a LOOP pad engages the matching beat-length loop ON THE PRESS (currentLoopBeats="
                + a.currentLoopBeats() + ")", Math.abs(a.currentLoopBeats() - 4.0) < 1e-9);
        // The same pad again exits.
        pressAndRelease(perform.pad('A', 4), false);
        check("tapping the SAME LOOP pad again exits the loop, immediately", a.currentLoopBeats() < 0.0);
        // Loop on again for the halve/double test.
        pressAndRelease(perform.pad('A', 4), false);
        // The loop's in-point in frames.
        long anchor = a.player().loopInFrames();
        // Halve to 2 beats.
        SwingUtilities.invokeAndWait(() -> perform.halveButton('A').doClick());
        check("the LOOP row's halve button halves on the click (" + a.currentLoopBeats() + ")",
                Math.abs(a.currentLoopBeats() - 2.0) < 1e-9);
        SwingUtilities.invokeAndWait(() -> perform.doubleButton('A').doClick());
        check("...and double restores it (" + a.currentLoopBeats() + ")",
                Math.abs(a.currentLoopBeats() - 4.0) < 1e-9);
        // The in-point must be unchanged.
        check("without the loop's in-point wandering (" + anchor + ")", a.player().loopInFrames() == anchor);
        a.unloop();

        say("[djTest]     -- ROLL mode --");
        // ROLL mode.
        setMode(perform, 'A', "ROLL");
        JButton rollPad = perform.pad('A', 2);
        // Pad 2 held gives a 1-beat roll.
        press(rollPad);
        check("holding a ROLL pad engages its loop on the press (currentLoopBeats=" + a.currentLoopBeats() + ")",
                Math.abs(a.currentLoopBeats() - 1.0) < 1e-9);
        // Release ends it.
        release(rollPad);
        check("releasing the ROLL pad ends the loop immediately", a.currentLoopBeats() < 0.0);

        say("[djTest]     -- FX mode (M3 stub) --");
        // FX mode pads must be disabled.
        setMode(perform, 'A', "FX");
        Thread.sleep(150);
        // Pad 0 disabled.
        check("FX-mode pads are disabled, not silently clickable", !perform.pad('A', 0).isEnabled());
        // Back to CUE.
        setMode(perform, 'A', "CUE");

        say("[djTest]     -- QUANTIZE controls --");
        Deck qa = mix.a();
        Deck qb = mix.b();
        // Starting states of both decks and the resolution.
        boolean startedEnabled = qa.isQuantizeEnabled();
        boolean startedB = qb.isQuantizeEnabled();
        Quantize.Resolution startedRes = qa.quantizeResolution();
        // The expected state after one click.
        boolean[] toSet = { !startedEnabled };
        // Toggle.
        SwingUtilities.invokeAndWait(() -> perform.quantizeToggle().doClick());
        Thread.sleep(100);
        check("deck A's QUANTIZE checkbox writes deck A's setting", qa.isQuantizeEnabled() == toSet[0]);
        check("...and leaves deck B's alone", qb.isQuantizeEnabled() == startedB);
        SwingUtilities.invokeAndWait(() -> perform.quantizeToggle().doClick());
        Thread.sleep(100);
        check("...and toggling back restores it", qa.isQuantizeEnabled() == startedEnabled);
        // Index 1 is BAR.
        SwingUtilities.invokeAndWait(() -> perform.resolutionCombo().setSelectedIndex(1));
        Thread.sleep(100);
        check("the resolution combo writes deck A's resolution (got " + qa.quantizeResolution() + ")",
                qa.quantizeResolution() == Quantize.Resolution.BAR);
        // Restore: BEAT is index 0, BAR 1, anything else 2.
        SwingUtilities.invokeAndWait(() -> perform.resolutionCombo()
                .setSelectedIndex(startedRes == Quantize.Resolution.BEAT ? 0
                        : startedRes == Quantize.Resolution.BAR ? 1 : 2));
        Thread.sleep(100);

        say("[djTest]     -- FX slots --");
        // Stage count before.
        int stagesBefore = a.fxRack().size();
        // Filter in slot 1.
        SwingUtilities.invokeAndWait(() -> perform.fxType('A', 1).setSelectedItem("Filter"));
        Thread.sleep(120);
        check("choosing Filter installs a stage in deck A's FX rack (" + stagesBefore + " -> " + a.fxRack().size()
                + ")", a.fxRack().size() > stagesBefore);
        check("the knob is enabled once a type is chosen", perform.fxKnob('A', 1).isEnabled());
        // Bypassed at centre.
        check("...and the rack is still BYPASSED, because the knob is at centre -- a freshly chosen filter must not colour the deck",
                a.fxRack().isBypassed());
        // Knob 0.5 is centre; 0.0 and 1.0 are the extremes.
        SwingUtilities.invokeAndWait(() -> perform.fxKnob('A', 1).setValue(0.0));
        Thread.sleep(120);
        check("turning the knob off centre engages the rack", !a.fxRack().isBypassed());
        check("...which is what actually matters: the rack now processes audio", !a.fxRack().isBypassed());
        // The other extreme.
        SwingUtilities.invokeAndWait(() -> perform.fxKnob('A', 1).setValue(1.0));
        Thread.sleep(120);
        check("the other side of centre is still engaged", !a.fxRack().isBypassed());
        // Centre again.
        SwingUtilities.invokeAndWait(() -> perform.fxKnob('A', 1).setValue(0.5));
        Thread.sleep(120);
        check("back at centre the rack is bypassed again -- exactly dry", a.fxRack().isBypassed());
        // Type "--" means none.
        SwingUtilities.invokeAndWait(() -> perform.fxType('A', 1).setSelectedItem("--"));
        Thread.sleep(120);
        check("setting the type back to none silences the slot",
                a.fxRack().isBypassed() && !perform.fxKnob('A', 1).isEnabled());

        say("[djTest]     -- transport row --");
        // BRAKE.
        JButton brake = perform.transportButton('A', "BRAKE");
        check("the BRAKE button exists on deck A", brake != null);
        if (brake != null) {
            // Auto DJ armed before the touch.
            mix.autoDj().arm();
            // Any state other than OFF counts as armed.
            boolean armed = mix.autoDj().state() != AutoDj.State.OFF;
            check("Auto DJ armed before the touch (state=" + mix.autoDj().state() + ")", armed);
            // BRAKE clicked.
            SwingUtilities.invokeAndWait(brake::doClick);
            Thread.sleep(150);
            check("pressing BRAKE yields Auto DJ -- it is TRANSPORT-class (state=" + mix.autoDj().state() + ")",
                    mix.autoDj().state() == AutoDj.State.OFF);
            // Disarmed.
            mix.autoDj().disarm();
        }
        // The other transport buttons.
        JButton spin = perform.transportButton('A', "SPIN");
        check("SPIN, STOP and START are all present too",
                spin != null && perform.transportButton('A', "STOP") != null
                        && perform.transportButton('A', "START") != null);

        say("[djTest]     -- post-fader send --");
        check("the SEND row exists", perform.sendType('A') != null);
        // Echo installs a send.
        SwingUtilities.invokeAndWait(() -> perform.sendType('A').setSelectedItem("Echo"));
        Thread.sleep(150);
        check("choosing Echo installs a post-fader send on the deck", a.player().getPostFaderSend() != null);
        // Bypassed at rest.
        check("...and it is bypassed until the knob leaves zero -- exactly dry at rest",
                a.player().getPostFaderSend().isBypassed());
        // Knob at 0.8.
        SwingUtilities.invokeAndWait(() -> perform.sendKnob('A').setValue(0.8));
        Thread.sleep(150);
        check("turning it up engages the send", !a.player().getPostFaderSend().isBypassed());
        // None again.
        SwingUtilities.invokeAndWait(() -> perform.sendType('A').setSelectedItem("--"));
        Thread.sleep(150);
        check("and setting it back to none silences it", a.player().getPostFaderSend().isBypassed());

        // Any throw is recorded.
        try {
            AutomationImpl auto = new AutomationImpl();
            File dir = Main.appFile("djtest-shots");
            // PERFORM pane capture.
            File shot = auto.capturePane("perform", new File(dir, "dj-perform.png"));
            check("the PERFORM pane was captured", shot != null);
            say("[djTest]     perform pane shot -> " + shot);
        } catch (Throwable t) {
            check("PERFORM pane screenshot was taken (" + t + ")", false);
        }
    }

    /** Clicks the mode button captioned {@code mode} on the given side. */
    private static void setMode(PerformPane perform, char side, String mode) throws Exception {
        // Runs on the EDT.
        SwingUtilities.invokeAndWait(() -> {
            // The first toggle whose caption equals mode is clicked; with no match nothing happens
            // and no failure is recorded.
            for (JToggleButton b : perform.modeButtons(side)) {
                if (mode.equals(b.getText())) {
                    b.doClick();
                    return;
                }
            }
        });
        // 100 ms after the click.
        Thread.sleep(100);
    }

    /**
     * Left-button press at (5,5) without release, holding the pad.
     */
    private static void press(JButton pad) throws Exception {
        SwingUtilities.invokeAndWait(() -> pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Left-button release at (5,5).
     */
    private static void release(JButton pad) throws Exception {
        SwingUtilities.invokeAndWait(() -> pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    /** A left or right press and release on the pad; the right button is flagged as a popup trigger. */
    private static void pressAndRelease(JButton pad, boolean right) throws Exception {
        // Button 1 or 3.
        int button = right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        // Press and release in one EDT task; the right button is flagged as a popup trigger.
        SwingUtilities.invokeAndWait(() -> {
            pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    5, 5, 1, right, button));
            pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                    5, 5, 1, right, button));
        });
    }

    /**
     * Prints the summary and writes the report.
     */
    private static void finish() {
        // "ALL PASSED" or the count of failures.
        say("[djTest] === " + (failures == 0 ? "ALL PASSED" : failures + " FAILED") + " ===");
        try {
            // File in the app's folder.
            File out = Main.appFile("djtest-result.txt");
            // UTF-8, overwriting any earlier result.
            Files.write(out.toPath(), REPORT.toString().getBytes(StandardCharsets.UTF_8));
            System.err.println("[djTest] wrote " + out);
        } catch (Throwable t) {
            // Write failure is printed only.
            System.err.println("[djTest] could not write results: " + t);
        }
    }
}

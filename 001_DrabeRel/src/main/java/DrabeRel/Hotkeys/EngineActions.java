/*
 * Builds the list of keyboard-triggered actions, and the helpers that carry each one out against
 * the live GUI. catalog creates every HotkeyAction with an id, a category, a label, a run-mode
 * set, a repeatable flag and a body. registerAll hands that list to an ActionRegistry. Each body
 * reads the static references on Main, DeckMixer, WindowRegistry or DjVideoWindow when the key
 * fires, not when the list is built, so the list can be built before those controls exist. A null
 * target is logged through missing and then skipped, and the window toggles report docked panes
 * through the say callback.
 */
package DrabeRel.Hotkeys;

import DrabeRel.Dj.AutoDj;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.DeckScrollStrip;
import DrabeRel.Dj.DjVideoWindow;
import DrabeRel.Dj.PerformPane;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Player.PlayerWindow;
import DrabeRel.RunMode;
import DrabeRel.Utils.JFrameBorderless;

import FensaLix.PlayerEngine;
import FensaLix.PlayerGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * The catalogue of things the keyboard can do.  Every action here
 * works through a control that already exists in the GUI: a button
 * {@code doClick}, a slider {@code setValue}, or the player's
 * {@code externalRequest}.  Anything that has not been created yet
 * simply does nothing rather than throwing.
 *
 * <p>The {@code say} callback is the reporter used by the window
 * toggles.</p>
 */
public final class EngineActions {

    /**
     * Every "not built" path logs here at FINE level, which java.util.logging hides at its default
     * INFO threshold.
     */
    private static final Logger LOG = Logger.getLogger("DrabeRel.Hotkeys");

    /** Volume gesture size, in percentage points, per keystroke. */
    static final int VOLUME_STEP = 2;
    /** Karaoke seek size, in seconds. */
    static final int SEEK_SECONDS = 5;
    /** Beat-jump distance, in beats. */
    static final int BEATJUMP_BEATS = 4;

    /**
     * There are no instances; the class only holds static catalogue and dispatch methods.
     */
    private EngineActions() {}

    /** Register the whole catalogue on {@code reg}. */
    public static void registerAll(ActionRegistry reg, Consumer<String> say) {
        // Each call builds fresh HotkeyAction objects through catalog and registers them in
        // catalogue order.
        for (HotkeyAction a : catalog(say)) reg.register(a);
    }

    /** The catalogue itself. */
    public static List<HotkeyAction> catalog(Consumer<String> say) {
        List<HotkeyAction> out = new ArrayList<>();
        // A null reporter falls back to printing with a [Hotkeys] prefix on standard output, so
        // togglePane and togglePanes can call msg.accept without a null check.
        Consumer<String> msg = say != null ? say : s -> System.out.println("[Hotkeys] " + s);

        // K, F, D, M, W and A are shared category strings used as the grouping field of each
        // entry.
        String K = "Karaoke";
        // Transport
        out.add(act("karaoke.play", K, "Play", HotkeyAction.KARAOKE, false,
                () -> request("PLAY")));
        out.add(act("karaoke.pause", K, "Pause", HotkeyAction.KARAOKE, false,
                () -> request("PAUSE")));
        out.add(act("karaoke.playpause", K, "Play / Pause", HotkeyAction.KARAOKE, false, () -> {
            PlayerGUI g = Main.mpg;
            // The null check sits here rather than in request because the player's state must be
            // read before the verb is chosen.
            if (g == null) { missing("karaoke.playpause", "player"); return; }
            // Playing and not paused sends PAUSE; anything else sends PLAY. For example, isPlaying
            // true with isPaused true gives PLAY, and isPlaying false gives PLAY.
            request(g.isPlaying() && !g.isPaused() ? "PAUSE" : "PLAY");
        }));
        out.add(act("karaoke.stop", K, "Stop", HotkeyAction.KARAOKE, false,
                () -> request("STOP")));
        out.add(act("karaoke.next", K, "Next song", HotkeyAction.KARAOKE, false,
                () -> request("SKIP")));
        out.add(act("karaoke.restart", K, "Restart song", HotkeyAction.KARAOKE, false,
                () -> request("RESTART")));

        // Seek, through the player engine's own seekTo.
        out.add(act("karaoke.seek.back5", K, "Rewind " + SEEK_SECONDS + " seconds", HotkeyAction.KARAOKE, false,
                () -> seek(-SEEK_SECONDS)));
        out.add(act("karaoke.seek.fwd5", K, "Forward " + SEEK_SECONDS + " seconds", HotkeyAction.KARAOKE, false,
                () -> seek(SEEK_SECONDS)));

        // The volume entries pass true for repeatable, unlike the transport and stepper entries
        // around them.
        out.add(act("karaoke.volume.up", K, "Volume up", HotkeyAction.KARAOKE, true,
                () -> nudgeKaraokeVolume(VOLUME_STEP)));
        out.add(act("karaoke.volume.down", K, "Volume down", HotkeyAction.KARAOKE, true,
                () -> nudgeKaraokeVolume(-VOLUME_STEP)));

        // Key / tempo / CDG offset steppers.
        out.add(act("karaoke.pitch.up", K, "Key up", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.PITCH, 1, false)));
        out.add(act("karaoke.pitch.down", K, "Key down", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.PITCH, -1, false)));
        // Each reset variant passes delta 0 together with reset true to pressStepButton.
        out.add(act("karaoke.pitch.reset", K, "Key reset", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.PITCH, 0, true)));
        out.add(act("karaoke.tempo.up", K, "Tempo up", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.TEMPO, 1, false)));
        out.add(act("karaoke.tempo.down", K, "Tempo down", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.TEMPO, -1, false)));
        out.add(act("karaoke.tempo.reset", K, "Tempo reset", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.TEMPO, 0, true)));
        // The ±100 ms wording is label text only; each press moves the offset by whatever
        // pressStepButton applies for CDG_OFFSET with delta 1 or -1.
        out.add(act("karaoke.cdgOffset.plus", K, "CDG offset +100 ms", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.CDG_OFFSET, 1, false)));
        out.add(act("karaoke.cdgOffset.minus", K, "CDG offset \u2212100 ms", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.CDG_OFFSET, -1, false)));
        out.add(act("karaoke.cdgOffset.reset", K, "CDG offset reset", HotkeyAction.KARAOKE, false,
                () -> step(PlayerGUI.StepRow.CDG_OFFSET, 0, true)));

        // Filler transport.
        String F = "Filler";
        // The filler entries carry the KARAOKE mode set and act by clicking the main window's
        // filler buttons, so they do exactly what those buttons' listeners do.
        out.add(act("filler.play", F, "Play", HotkeyAction.KARAOKE, false, () -> fillerButton("play")));
        out.add(act("filler.pause", F, "Pause", HotkeyAction.KARAOKE, false, () -> fillerButton("pause")));
        out.add(act("filler.stop", F, "Stop", HotkeyAction.KARAOKE, false, () -> fillerButton("stop")));
        out.add(act("filler.next", F, "Next track", HotkeyAction.KARAOKE, false, () -> fillerButton("next")));
        // Restart maps to the "prev" filler button, since fillerRowButton offers no separate
        // restart button.
        out.add(act("filler.restart", F, "Restart track", HotkeyAction.KARAOKE, false, () -> fillerButton("prev")));
        out.add(act("filler.volume.up", F, "Volume up", HotkeyAction.KARAOKE, true,
                () -> nudgeFillerVolume(VOLUME_STEP)));
        out.add(act("filler.volume.down", F, "Volume down", HotkeyAction.KARAOKE, true,
                () -> nudgeFillerVolume(-VOLUME_STEP)));

        // This action is available in both modes; jumpToFile needs both the media library window
        // and Main.fp.
        out.add(act("library.jumpToFile", "Library", "Jump to file (search the library)",
                HotkeyAction.BOTH, false, EngineActions::jumpToFile));

        // Decks, one set per side.  Deck A's transport routes to the
        // karaoke player, Deck B's to the filler transport.
        for (char side : new char[] {'A', 'B'}) {
            // s is the lower-case side letter used in ids ("dj.a.", "dj.b."), while D keeps the
            // capital letter for the category label.
            String s = String.valueOf(Character.toLowerCase(side));
            String D = "DJ Deck " + side;
            String p = "dj." + s + ".";
            // side is the variable of an enhanced for, so each pass has its own effectively final
            // copy, and the lambdas capture the right side.
            out.add(act(p + "play", D, "Play", HotkeyAction.DJ, false,
                    () -> deckTransport(side, "PLAY")));
            out.add(act(p + "pause", D, "Pause", HotkeyAction.DJ, false,
                    () -> deckTransport(side, "PAUSE")));
            out.add(act(p + "playpause", D, "Play / Pause", HotkeyAction.DJ, false, () -> {
                Deck d = deck(side);
                // With no mixer or deck this action only logs, whereas the plain deck play and
                // pause actions send their verb regardless.
                if (d == null) { missing(p + "playpause", "deck"); return; }
                // The state is read from the deck's player, but the verb still goes through
                // deckTransport, so Deck A's reaches the karaoke player and Deck B's reaches the
                // filler buttons.
                boolean playing = d.player().isPlaying() && !d.player().isPaused();
                deckTransport(side, playing ? "PAUSE" : "PLAY");
            }));
            out.add(act(p + "stop", D, "Stop", HotkeyAction.DJ, false,
                    () -> deckTransport(side, "STOP")));
            out.add(act(p + "next", D, "Next track", HotkeyAction.DJ, false,
                    () -> deckTransport(side, "SKIP")));
            out.add(act(p + "restart", D, "Restart track", HotkeyAction.DJ, false,
                    () -> deckTransport(side, "RESTART")));
            // Hot cues
            for (int i = 1; i <= 8; i++) {
                // slot is zero-based, so "Hot cue 1" presses pad 0 and "Hot cue 8" presses pad 7.
                // The final copy lets each lambda keep its own value rather than the changing i.
                final int slot = i - 1;
                // The log id given to perform is shared by all eight pads of a side (e.g.
                // "dj.a.cue"), while the registered id carries the number (e.g. "dj.a.cue3").
                out.add(act(p + "cue" + i, D, "Hot cue " + i, HotkeyAction.DJ, false,
                        () -> perform(p + "cue", pp -> pp.pressCuePad(side, slot))));
            }
            // Loop pads
            for (int i = 1; i <= 8; i++) {
                // Loop pads follow the same zero-based slot mapping as the hot cues above.
                final int slot = i - 1;
                out.add(act(p + "loop.pad" + i, D, "Loop pad " + i, HotkeyAction.DJ, false,
                        () -> perform(p + "loop.pad", pp -> pp.pressLoopPad(side, slot))));
            }
            // Loop management — the perform pane's loop buttons, by click.
            out.add(act(p + "loop.in", D, "Loop in", HotkeyAction.DJ, false,
                    () -> perform(p + "loop.in", pp -> click(pp.loopInButton(side)))));
            // click ignores null, so a loop button getter that returns null makes the key do
            // nothing, with no log line.
            out.add(act(p + "loop.exit", D, "Loop out", HotkeyAction.DJ, false,
                    () -> perform(p + "loop.exit", pp -> click(pp.loopOutButton(side)))));
            out.add(act(p + "loop.halve", D, "Loop halve", HotkeyAction.DJ, false,
                    () -> perform(p + "loop.halve", pp -> click(pp.halveButton(side)))));
            out.add(act(p + "loop.double", D, "Loop double", HotkeyAction.DJ, false,
                    () -> perform(p + "loop.double", pp -> click(pp.doubleButton(side)))));
            out.add(act(p + "loop.moveBack", D, "Loop move earlier", HotkeyAction.DJ, false,
                    () -> perform(p + "loop.moveBack", pp -> click(pp.nudgeBackButton(side)))));
            out.add(act(p + "loop.moveFwd", D, "Loop move later", HotkeyAction.DJ, false,
                    () -> perform(p + "loop.moveFwd", pp -> click(pp.nudgeForwardButton(side)))));
            // Stop / start effects — the perform pane's transport buttons.
            out.add(act(p + "brake", D, "Brake", HotkeyAction.DJ, false,
                    () -> perform(p + "brake", pp -> click(pp.transportButton(side, "BRAKE")))));
            // The effect buttons are looked up by name string. "STOP" here is the perform pane's
            // tape-stop button, not the deck transport STOP sent by p + "stop".
            out.add(act(p + "spinback", D, "Spinback", HotkeyAction.DJ, false,
                    () -> perform(p + "spinback", pp -> click(pp.transportButton(side, "SPIN")))));
            out.add(act(p + "tapestop", D, "Tape stop", HotkeyAction.DJ, false,
                    () -> perform(p + "tapestop", pp -> click(pp.transportButton(side, "STOP")))));
            out.add(act(p + "softstart", D, "Soft start", HotkeyAction.DJ, false,
                    () -> perform(p + "softstart", pp -> click(pp.transportButton(side, "START")))));
            // Beat jumps bypass the perform pane and act on the Deck directly through beatJump.
            out.add(act(p + "beatjump.fwd", D, "Beat jump forward " + BEATJUMP_BEATS,
                    HotkeyAction.DJ, false, () -> beatJump(side, BEATJUMP_BEATS)));
            out.add(act(p + "beatjump.back", D, "Beat jump back " + BEATJUMP_BEATS,
                    HotkeyAction.DJ, false, () -> beatJump(side, -BEATJUMP_BEATS)));
        }

        String M = "DJ Mixer";
        // The positions 0, 50 and 100 follow crossfader's scale: 0 is full Deck A and 100 is full
        // Deck B.
        out.add(act("dj.crossfader.left", M, "Crossfader full left (Deck A)", HotkeyAction.DJ, false,
                () -> crossfader(0)));
        out.add(act("dj.crossfader.center", M, "Crossfader centre", HotkeyAction.DJ, false,
                () -> crossfader(50)));
        out.add(act("dj.crossfader.right", M, "Crossfader full right (Deck B)", HotkeyAction.DJ, false,
                () -> crossfader(100)));
        // null means toggle; TRUE and FALSE only press the button when Auto DJ is not already in
        // that state.
        out.add(act("dj.auto.toggle", M, "Auto DJ on / off", HotkeyAction.DJ, false,
                () -> autoDj(null)));
        out.add(act("dj.auto.arm", M, "Auto DJ on", HotkeyAction.DJ, false,
                () -> autoDj(Boolean.TRUE)));
        out.add(act("dj.auto.disarm", M, "Auto DJ off", HotkeyAction.DJ, false,
                () -> autoDj(Boolean.FALSE)));

        // Windows — toggled through the WindowRegistry.
        String W = "Windows";
        // Each key must match the one the pane was registered under in WindowRegistry; an unknown
        // key is only logged.
        out.add(act("ui.toggle.player", W, "Show / hide Player", HotkeyAction.BOTH, false,
                () -> togglePane("player", msg)));
        out.add(act("ui.toggle.playlist", W, "Show / hide Playlist", HotkeyAction.KARAOKE, false,
                () -> togglePane("playlist", msg)));
        out.add(act("ui.toggle.mediaLibrary", W, "Show / hide Media Library", HotkeyAction.BOTH, false,
                () -> togglePane("medialibrary", msg)));
        // The paired entries switch both panes as one through togglePanes.
        out.add(act("ui.toggle.decks", W, "Show / hide both deck playlists", HotkeyAction.DJ, false,
                () -> togglePanes(msg, "djDeckA", "djDeckB")));
        out.add(act("ui.toggle.deckAPlaylist", W, "Show / hide Deck A Playlist", HotkeyAction.DJ, false,
                () -> togglePane("djDeckA", msg)));
        out.add(act("ui.toggle.deckBPlaylist", W, "Show / hide Deck B Playlist", HotkeyAction.DJ, false,
                () -> togglePane("djDeckB", msg)));
        out.add(act("ui.toggle.crate", W, "Show / hide Auto DJ crate", HotkeyAction.DJ, false,
                () -> togglePane("autodj_crate", msg)));
        out.add(act("ui.toggle.perform", W, "Show / hide both Perform panes", HotkeyAction.DJ, false,
                () -> togglePanes(msg, "performA", "performB")));
        out.add(act("ui.toggle.performA", W, "Show / hide Perform A", HotkeyAction.DJ, false,
                () -> togglePane("performA", msg)));
        out.add(act("ui.toggle.performB", W, "Show / hide Perform B", HotkeyAction.DJ, false,
                () -> togglePane("performB", msg)));
        // DJ Visuals go through DjVideoWindow rather than through the registry.
        out.add(act("ui.toggle.djVisuals", W, "Show / hide DJ Visuals", HotkeyAction.DJ, false,
                EngineActions::toggleDjVisuals));
        out.add(act("ui.cdg.fullscreen", W, "Singer display fullscreen / windowed", HotkeyAction.KARAOKE, false,
                EngineActions::cdgFullscreen));
        // The split Player's panes, by their WindowRegistry keys.
        // Panes that are not registered toggle to nothing.
        out.add(act("ui.toggle.fillerTransport", W, "Show / hide Filler", HotkeyAction.KARAOKE, false,
                () -> togglePane("fillerTransport", msg)));
        out.add(act("ui.toggle.mix", W, "Show / hide Mix", HotkeyAction.KARAOKE, false,
                () -> togglePane("mix", msg)));
        out.add(act("ui.toggle.karaokeEq", W, "Show / hide Karaoke EQ", HotkeyAction.KARAOKE, false,
                () -> togglePane("karaokeEq", msg)));
        out.add(act("ui.toggle.fillerEq", W, "Show / hide Filler EQ", HotkeyAction.KARAOKE, false,
                () -> togglePane("fillerEq", msg)));
        out.add(act("ui.toggle.cdgPreview", W, "Show / hide CDG Preview", HotkeyAction.KARAOKE, false,
                () -> togglePane("cdgPreview", msg)));
        out.add(act("ui.toggle.status", W, "Show / hide Status", HotkeyAction.KARAOKE, false,
                () -> togglePane("status", msg)));
        out.add(act("ui.toggle.deckB", W, "Show / hide Deck B", HotkeyAction.DJ, false,
                () -> togglePane("deckB", msg)));
        out.add(act("ui.toggle.mixer", W, "Show / hide Mixer", HotkeyAction.DJ, false,
                () -> togglePane("mixer", msg)));
        out.add(act("ui.toggle.deckAStrip", W, "Show / hide Deck A Strip", HotkeyAction.DJ, false,
                () -> togglePane("deckAStrip", msg)));
        out.add(act("ui.toggle.deckBStrip", W, "Show / hide Deck B Strip", HotkeyAction.DJ, false,
                () -> togglePane("deckBStrip", msg)));
        // The "visuals" key is the preview pane, which is separate from the window toggled by
        // ui.toggle.djVisuals.
        out.add(act("ui.toggle.visualsPreview", W, "Show / hide Visuals (preview)", HotkeyAction.DJ, false,
                () -> togglePane("visuals", msg)));
        out.add(act("ui.toggle.waveforms", W, "Show / hide Waveforms", HotkeyAction.DJ, false,
                () -> togglePane("waveforms", msg)));
        // Waveform strip controls.
        out.add(act("dj.waveforms.zoomIn", W, "Waveforms: zoom in", HotkeyAction.DJ, true,
                () -> strip("dj.waveforms.zoomIn", DeckScrollStrip::zoomIn)));
        // Zoom in and zoom out are repeatable; zoom reset and normalise are not.
        out.add(act("dj.waveforms.zoomOut", W, "Waveforms: zoom out", HotkeyAction.DJ, true,
                () -> strip("dj.waveforms.zoomOut", DeckScrollStrip::zoomOut)));
        out.add(act("dj.waveforms.zoomReset", W, "Waveforms: normal zoom", HotkeyAction.DJ, false,
                () -> strip("dj.waveforms.zoomReset", DeckScrollStrip::zoomReset)));
        // Normalise flips the strip's current flag, reading it and writing it on the same strip
        // instance.
        out.add(act("dj.waveforms.normalise", W, "Waveforms: normalise height on / off", HotkeyAction.DJ, false,
                () -> strip("dj.waveforms.normalise", st -> st.setNormalised(!st.isNormalised()))));
        // Reset the split Player's layout.
        out.add(act("ui.layout.reset", W, "Reset window layout", HotkeyAction.BOTH, false,
                EngineActions::resetLayout));

        String A = "Application";
        // Main::showPreferences is bound as a Runnable with no receiver, so it is a static method
        // and can be referenced before any window exists.
        out.add(act("ui.preferences", A, "Preferences", HotkeyAction.BOTH, false, Main::showPreferences));
        out.add(act("ui.skinBrowser", A, "Skin & Layout settings", HotkeyAction.BOTH, false,
                () -> {
                    // Main.cp is read when the key fires, and "Skin & Layout" must match a pane
                    // name that showPane knows.
                    if (Main.cp == null) { missing("ui.skinBrowser", "config pane"); return; }
                    Main.cp.showPane("Skin & Layout");
                }));
        out.add(act("ui.about", A, "About", HotkeyAction.BOTH, false,
                () -> {
                    if (Main.instance == null) { missing("ui.about", "main window"); return; }
                    Main.instance.showAbout();
                }));
        // Unlike the lambdas, this Runnable is read from Main once, when the catalogue is built,
        // not when the key fires.
        out.add(act("app.quit", A, "Exit QUP", HotkeyAction.BOTH, false,
                Main.EXIT_WITH_CONFIRM));
        // Each call returns a new ArrayList, so a caller can change it without affecting later
        // calls.
        return out;
    }

    /**
     * This keeps each catalogue entry to one call; the arguments are id, category, display name,
     * run modes, repeatable and body, passed straight to the HotkeyAction constructor.
     */
    private static HotkeyAction act(String id, String cat, String name, java.util.Set<RunMode> modes,
                                    boolean repeatable, Runnable r) {
        return new HotkeyAction(id, cat, name, modes, repeatable, r);
    }

    // ===== dispatch helpers ================================================

    /** Run a waveform-strip op, or log and no-op when the strip is not
     *  built. */
    private static void strip(String id, Consumer<DeckScrollStrip> f) {
        // Main.deckScrollStrip is read each time the key fires, so a zoom key registered before
        // the strip exists starts working once the strip is built.
        DeckScrollStrip st = Main.deckScrollStrip;
        if (st == null) { missing(id, "waveform strip"); return; }
        f.accept(st);
    }

    private static void missing(String id, String what) {
        // Every missing-control path in the file ends here, so changing this level or wording
        // changes all hotkey diagnostics at once.
        LOG.fine("hotkey " + id + ": " + what + " is not built, nothing to do");
    }

    /** Post a karaoke transport request (PLAY/PAUSE/STOP/SKIP/RESTART)
     *  to the player. */
    private static void request(String what) {
        // The check runs on every call because Main.mpg is read at fire time and may still be
        // null.
        if (Main.mpg == null) { missing("karaoke transport " + what, "player"); return; }
        // The verb goes to externalRequest unchanged; this file only sends PLAY, PAUSE, STOP, SKIP
        // and RESTART.
        Main.mpg.externalRequest(what);
    }

    /** Press one of the player's up / down / reset step buttons. */
    private static void step(PlayerGUI.StepRow row, int delta, boolean reset) {
        if (Main.mpg == null) { missing("step " + row, "player"); return; }
        Main.mpg.pressStepButton(row, delta, reset);
    }

    /** Relative karaoke seek, only while playing or paused.  Seeking
     *  past the front clamps to the start. */
    private static void seek(int deltaSeconds) {
        // Both the GUI and its engine field are needed; if either is null the call logs and
        // returns.
        PlayerEngine pe = Main.mpg != null ? Main.mpg.playerEngine : null;
        if (pe == null) { missing("karaoke.seek", "player engine"); return; }
        // A stopped engine is ignored with no log line.
        if (!pe.isPlaying() && !pe.isPaused) return;
        int len = pe.getSongLength();
        int left = pe.getTimeLeft();
        // A negative song length or time left stops the seek before any arithmetic.
        if (len < 0 || left < 0) return;
        // The current position is length minus time left. For example, length 200 and 150 left
        // gives 50, and a rewind sends seekTo(45); at position 3 a rewind gives -2, which clamps
        // to 0. Forward is passed through as is, so with 2 left it sends len + 3.
        pe.seekTo(Math.max(0, (len - left) + deltaSeconds));
    }

    /** The karaoke master volume, through its slider. */
    private static void nudgeKaraokeVolume(int delta) {
        // volumeBar is a static field on PlayerGUI, so it is read without going through Main.mpg.
        javax.swing.JSlider s = PlayerGUI.volumeBar;
        if (s == null) { missing("karaoke.volume", "volume slider"); return; }
        // JSlider's default model clamps setValue to the slider's range and fires its change
        // listeners, so on a 0–100 slider a value of 99 plus 2 lands on 100.
        s.setValue(s.getValue() + delta);
    }

    /**
     * This is the same nudge pattern, applied to the filler slider held on Main.
     */
    private static void nudgeFillerVolume(int delta) {
        javax.swing.JSlider s = Main.fillerVolumeBar;
        if (s == null) { missing("filler.volume", "filler volume slider"); return; }
        s.setValue(s.getValue() + delta);
    }

    /**
     * Maps a verb to one of the main window's filler buttons. Unknown verbs and a missing main
     * window both return null, which fillerButton then logs.
     */
    private static javax.swing.AbstractButton fillerRowButton(String which) {
        Main m = Main.instance;
        if (m == null) return null;
        switch (which) {
            case "play":  return m.playFillerButton;
            case "pause": return m.pauseFillerButton;
            case "stop":  return m.stopFillerButton;
            case "next":  return m.nextFillerButton;
            case "prev":  return m.prevFillerButton;
            default:      return null;
        }
    }

    private static void fillerButton(String which) {
        javax.swing.AbstractButton b = fillerRowButton(which);
        if (b == null) { missing("filler " + which, "filler transport"); return; }
        click(b);
    }

    /** Deck A's transport goes to the karaoke player; Deck B's to the
     *  matching button of the filler transport. */
    private static void deckTransport(char side, String what) {
        // Deck A shares the karaoke request path, so Deck A play and karaoke play send the same
        // command.
        if (side == 'A') { request(what); return; }
        // Deck B reuses the filler buttons; any verb outside the five listed is dropped without a
        // log.
        switch (what) {
            case "PLAY":    fillerButton("play"); break;
            case "PAUSE":   fillerButton("pause"); break;
            case "STOP":    fillerButton("stop"); break;
            case "SKIP":    fillerButton("next"); break;
            case "RESTART": fillerButton("prev"); break;
            default: break;
        }
    }

    /** The live {@link Deck} for the side, or null when there is no
     *  mixer. */
    private static Deck deck(char side) {
        // The mixer is looked up on every call, and no deck is cached here.
        DeckMixer m = DeckMixer.get();
        if (m == null) return null;
        // Any side other than 'A' gets deck B.
        return side == 'A' ? m.a() : m.b();
    }

    /** Run a PERFORM-pane op, or log and no-op when the pane is not
     *  built. */
    private static void perform(String id, Consumer<PerformPane> c) {
        // Main.performPane is read when the key fires, like the other controls here.
        PerformPane pp = Main.performPane;
        if (pp == null) { missing(id, "PERFORM pane"); return; }
        c.accept(pp);
    }

    /** A live beat jump; Auto DJ is told of the manual touch first. */
    private static void beatJump(char side, int beats) {
        // The mixer is fetched as well as the deck because it is needed to reach Auto DJ.
        DeckMixer m = DeckMixer.get();
        Deck d = deck(side);
        if (m == null || d == null) { missing("beat jump", "deck"); return; }
        // Auto DJ is told of the manual transport touch before the position changes. With no Auto
        // DJ the jump still happens.
        if (m.autoDj() != null) m.autoDj().onManualTouch(AutoDj.Yield.TRANSPORT);
        // beats is signed: BEATJUMP_BEATS moves forward and its negative moves back.
        d.beatJump(beats);
    }

    /** The crossfader, by slider position: 0 = full A, 100 = full B. */
    private static void crossfader(int value) {
        // The value goes through the crossfade panel's slider rather than straight to the mixer.
        if (Main.crossfadePanel == null) { missing("dj.crossfader", "crossfader"); return; }
        Main.crossfadePanel.setSliderValue(value);
    }

    /** Auto-DJ arm/disarm, by clicking its button.  {@code null} target
     *  simply toggles; a target only fires when it differs from the
     *  live state, so this never double-toggles. */
    private static void autoDj(Boolean want) {
        // The Auto DJ button lives on the crossfade panel, so a missing panel stops every variant,
        // including the plain toggle.
        if (Main.crossfadePanel == null) { missing("dj.auto", "crossfader"); return; }
        if (want != null) {
            DeckMixer m = DeckMixer.get();
            if (m == null || m.autoDj() == null) { missing("dj.auto", "Auto DJ"); return; }
            // Any state other than OFF counts as on. For example, want TRUE with state OFF
            // differs, so the button is pressed once; want TRUE with any other state returns
            // without pressing.
            boolean on = m.autoDj().state() != AutoDj.State.OFF;
            if (on == want) return;
        }
        // For a null want the state is never read, so the toggle works whenever the panel exists,
        // even with no Auto DJ object.
        Main.crossfadePanel.pressAutoDjButton();
    }

    /** Show/hide a pane's floating window.  A docked pane only gets a
     *  message; an absent one is a quiet no-op. */
    private static void togglePane(String key, Consumer<String> msg) {
        DockablePane p = WindowRegistry.get(key);
        if (p == null) { missing("ui.toggle " + key, "window"); return; }
        // Docked panes are neither shown nor hidden; the reporter gets a message that names the
        // pane by its title.
        if (p.isDocked()) {
            msg.accept(p.getTitle() + " is docked — undock the workspace to show or hide it");
            return;
        }
        // isWindowShowing sets the direction, so each press flips the floating window.
        if (p.isWindowShowing()) p.hideFloatingWindow();
        else p.showFloatingWindow();
    }

    /** Toggle a set of panes as one switch: if any is up, all go down;
     *  if none is, all come up.  A docked pane gets a message and an
     *  unregistered one makes the whole toggle a quiet no-op. */
    private static void togglePanes(Consumer<String> msg, String... keys) {
        // The first pass checks every key and records whether any pane is showing before anything
        // changes, so a missing or docked pane stops the toggle with no window touched.
        boolean anyShowing = false;
        for (String k : keys) {
            DockablePane p = WindowRegistry.get(k);
            if (p == null) { missing("ui.toggle " + k, "window"); return; }
            if (p.isDocked()) {
                msg.accept(p.getTitle() + " is docked — undock the workspace to show or hide it");
                return;
            }
            // For example, Perform A showing and Perform B hidden gives anyShowing true, so both
            // are hidden; a second press then shows both.
            anyShowing |= p.isWindowShowing();
        }
        for (String k : keys) {
            // Panes are fetched from the registry again for the second pass rather than kept from
            // the first.
            DockablePane p = WindowRegistry.get(k);
            if (anyShowing) p.hideFloatingWindow();
            else p.showFloatingWindow();
        }
    }

    /** Reset the split Player's layout.  Not-applicable when the split
     *  Player is off. */
    private static void resetLayout() {
        PlayerWindow pw = Main.playerWindow;
        // The reset only runs when a PlayerWindow exists and is in split mode; any other case is
        // just logged.
        if (pw != null && pw.isSplit()) pw.resetLayout();
        else missing("ui.layout.reset", "split Player");
    }

    /** DJ Visuals show/hide, through DjVideoWindow itself.  Does nothing
     *  when the window has not been created. */
    private static void toggleDjVisuals() {
        // A null from peek counts as no window yet; this action does not create one.
        DjVideoWindow dv = DjVideoWindow.peek();
        if (dv == null) { missing("ui.toggle.djVisuals", "DJ visuals window"); return; }
        if (dv.isWindowShowing()) dv.hideWindow();
        else dv.showWindow();
    }

    /** Singer display fullscreen / windowed.  Does nothing when the
     *  singer window does not exist or is not visible. */
    private static void cdgFullscreen() {
        // The lookup walks from Main.mpg to CDGDisplay1 to its external frame, and a null at any
        // step counts as no singer display.
        JFrameBorderless cdg =
            (Main.mpg != null && Main.mpg.CDGDisplay1 != null)
                ? Main.mpg.CDGDisplay1.external : null;
        if (cdg == null) { missing("ui.cdg.fullscreen", "singer display"); return; }
        // A singer window that is not visible is left alone without a log, so fullscreen is never
        // toggled on a window that is not up.
        if (!cdg.isVisible()) return;
        cdg.toggleFullScreen();
    }

    /** The {@code library.jumpToFile} verb: reveal the Media Library and
     *  put the caret into its karaoke search field. */
    private static void jumpToFile() {
        MediaLibraryWindow ml = Main.mediaLibrary;
        // Both the window and Main.fp are needed, because the search focus goes through fp.
        if (ml == null || Main.fp == null) { missing("library.jumpToFile", "media library"); return; }
        // A docked library stays where it is; only an undocked window that is hidden gets shown.
        if (!ml.isDocked() && !ml.isWindowShowing()) ml.showFloatingWindow();
        // The karaoke leaf is selected before focusing, so the search field being focused belongs
        // to the selected view.
        ml.selectLeaf("karaoke");
        // Focus is queued with invokeLater, so it runs after the events already queued behind the
        // show and the selection above.
        SwingUtilities.invokeLater(() -> Main.fp.focusKaraokeSearch());
    }

    /** Click a button through its own listeners; null is ignored. */
    private static void click(javax.swing.AbstractButton b) {
        if (b == null) return;
        // doClick(0) takes the button through press and release with no hold time, so its own
        // listeners run as they would for a user click.
        b.doClick(0);
    }
}

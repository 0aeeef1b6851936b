/*
 * Runs an end-to-end exit check when the qup.exitTest property is set. startIfRequested starts a
 * daemon thread that waits for startup, plays audio in DJ or karaoke mode, and halts with code 2
 * if nothing plays. Otherwise it stamps the time and leaves through Main.exitThroughRealShutdown.
 * The two thread checks store what they find in volatile fields, so they must run before
 * reportAndHalt, which reads those fields together with the PortAudio counters, prints each result
 * and halts with 0 or 1.
 */
package DrabeRel.Audio;

import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.RunMode;

import FensaLix.PlayerEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Harness for {@code -Dqup.exitTest}: plays audio on the real output, then
 * exits through the real shutdown path and checks that the way out is clean.
 */
public final class ExitPathTest {

    private ExitPathTest() {}

    /** How long the audio plays before the harness starts the shutdown. */
    private static final long PLAY_SECONDS = 4;

    /** Set once the harness has been requested. */
    private static volatile boolean active = false;
    /**
     * Zero means the harness never began the close; reportAndHalt then reports -1 ms, which fails
     * the promptness check.
     */
    private static volatile long closeStartedAtNanos = 0;

    public static boolean isActive() { return active; }

    /** {@code Deck-Video-*} threads found alive by {@link #checkVideoThreadsGone()};
     *  empty when clean. */
    private static volatile List<String> liveVideoThreadsAtSeam = Collections.emptyList();

    /**
     * Matches threads by name prefix and replaces the earlier result on each call, so the last
     * call before reportAndHalt is the one that counts.
     */
    public static void checkVideoThreadsGone() {
        List<String> live = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName() != null && t.getName().startsWith("Deck-Video-")) {
                live.add(t.getName());
            }
        }
        liveVideoThreadsAtSeam = live;
        if (!live.isEmpty()) {
            say("WARNING: video decode thread(s) still alive right after DeckMixer.shutdown(): " + live);
        }
    }

    /** {@code qup-global-hotkeys} threads found alive by {@link #checkGlobalHotkeyThreadGone()}. */
    private static volatile List<String> liveHotkeyThreadsAtSeam = Collections.emptyList();

    /**
     * The name must match exactly; like the video check, each call overwrites the stored list.
     */
    public static void checkGlobalHotkeyThreadGone() {
        List<String> live = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && "qup-global-hotkeys".equals(t.getName())) {
                live.add(t.getName());
            }
        }
        liveHotkeyThreadsAtSeam = live;
        if (!live.isEmpty()) {
            say("WARNING: global hotkey thread still alive after its shutdown step");
        }
    }

    /** Track spec from {@code -Dqup.exitTest}: one path, or two separated by ';'.
     *  Null when the harness is not requested. */
    public static String tracks() { return System.getProperty("qup.exitTest"); }

    /**
     * Without the property this returns with no side effects and active stays false, so
     * reportAndHalt does nothing.
     */
    public static void startIfRequested() {
        String spec = tracks();
        if (spec == null) return;
        active = true;

        // As a daemon thread the harness cannot keep the JVM alive on its own.
        Thread t = new Thread(() -> {
            try {
                // Give the application time to start up.
                Thread.sleep(7000);
                boolean playing = startAudio(spec);
                say("audio playing = " + playing
                        + " (streams open: " + PortAudioOutput.liveStreamCount() + ")");
                if (!playing) {
                    say("FAIL: nothing is playing, so this run would not exercise the teardown at all");
                    // Exit code 2 marks a harness failure, apart from code 1 for failed checks;
                    // halt skips shutdown hooks.
                    Runtime.getRuntime().halt(2);
                }
                Thread.sleep(PLAY_SECONDS * 1000);

                say("closing through the real shutdown path");
                // Stamped just before the real shutdown so closeMs covers only the teardown: a
                // close that ends 3000 ms later reads 3000 and passes the 8000 ms limit.
                closeStartedAtNanos = System.nanoTime();
                Main.exitThroughRealShutdown();
            } catch (Throwable ex) {
                say("harness failed: " + ex);
                ex.printStackTrace();
                Runtime.getRuntime().halt(2);
            }
        }, "exitPathTest");
        t.setDaemon(true);
        t.start();
    }

    private static boolean startAudio(String spec) throws Exception {
        // "a.wav" gives both decks the same file, "a.wav;b.wav" gives deck B the second one, and
        // any further parts are ignored; karaoke uses only the first.
        String[] parts = spec.split(";");
        String first = parts[0].trim();
        String second = parts.length > 1 ? parts[1].trim() : first;

        if (RunMode.isDj()) {
            DeckMixer mix = DeckMixer.get();
            if (mix == null) { say("no DeckMixer in DJ mode"); return false; }
            boolean loadedA = mix.a().load(first);
            boolean loadedB = mix.b().load(second);
            say("deck A load=" + loadedA + " (" + first + ")");
            say("deck B load=" + loadedB + " (" + second + ")");
            // The && short-circuits, so a deck that failed to load is never told to play.
            boolean playedA = loadedA && mix.a().play();
            boolean playedB = loadedB && mix.b().play();
            Thread.sleep(1500);
            say("deck A playing=" + mix.a().player().isPlaying()
                    + "  deck B playing=" + mix.b().player().isPlaying());
            // Success needs at least one play call that worked and a player still playing after
            // the 1.5 s settle.
            return (playedA || playedB)
                    && (mix.a().player().isPlaying() || mix.b().player().isPlaying());
        }

        PlayerEngine engine = Main.mpg.playerEngine;
        if (engine == null) { say("no PlayerEngine in karaoke mode"); return false; }
        boolean ok = engine.loadSong(new File(first), 0, 0);
        say("karaoke loadSong=" + ok + " (" + first + ")");
        if (!ok) return false;
        engine.startPlayer();
        Thread.sleep(1500);
        say("karaoke playing=" + engine.isPlaying());
        return engine.isPlaying();
    }

    /**
     * Prints the check results and halts the JVM: exit code 0 when every check
     * passed, 1 otherwise. Does nothing unless the harness is active.
     */
    public static void reportAndHalt() {
        if (!active) return;

        // -1 stands for "close never started" and is rejected by the closeMs >= 0 test below.
        double closeMs = closeStartedAtNanos == 0
            ? -1 : (System.nanoTime() - closeStartedAtNanos) / 1e6;
        int liveAtTerminate = PortAudioOutput.liveStreamsAtTerminate();
        long writeErrors = PortAudioOutput.writeErrorCount();
        List<String> liveVideoThreads = liveVideoThreadsAtSeam;

        int failures = 0;
        // A negative count at terminate is read as Pa_Terminate not having run.
        failures += check("Pa_Terminate ran during shutdown", liveAtTerminate >= 0);
        failures += check("zero PortAudio streams open at Pa_Terminate (was "
                + liveAtTerminate + ")", liveAtTerminate == 0);
        failures += check("zero PortAudio write errors over the run (was "
                + writeErrors + ")", writeErrors == 0);
        failures += check("no qup-global-hotkeys thread alive after its shutdown step (was "
                + liveHotkeyThreadsAtSeam + ")",
                liveHotkeyThreadsAtSeam.isEmpty());
        failures += check("zero Deck-Video-* decode threads alive right after "
                + "DeckMixer.shutdown() (was " + liveVideoThreads + ")",
                liveVideoThreads.isEmpty());
        failures += check("shutdown completed promptly ("
                + String.format("%.0f", closeMs) + "ms)", closeMs >= 0 && closeMs < 8000);

        say(failures == 0 ? "PASS — clean exit path" : "FAIL — " + failures + " check(s)");
        // Both streams are flushed here because halt ends the JVM without running shutdown hooks.
        System.out.flush();
        System.err.flush();
        Runtime.getRuntime().halt(failures == 0 ? 0 : 1);
    }

    /**
     * Returns 1 for a failure so the callers can sum failures.
     */
    private static int check(String what, boolean ok) {
        say((ok ? "  ok   " : "  FAIL ") + what);
        return ok ? 0 : 1;
    }

    private static void say(String s) {
        System.err.println("[exitTest] " + s);
        System.err.flush();
    }
}

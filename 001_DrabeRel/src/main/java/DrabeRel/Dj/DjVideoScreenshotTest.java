package DrabeRel.Dj;

import DrabeRel.Main;
import DrabeRel.Plugin.AutomationImpl;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Video screenshot check. It drives the DJ visuals window through three states
 * and captures each one for manual review:
 * <ul>
 * <li>full A video</li>
 * <li>a centre-position dissolve, with both decks live</li>
 * <li>a video deck against an audio-only deck</li>
 * </ul>
 * On a GL-backed window each state is read back through
 * {@link DjGlSurface#requestShot}. The first state also captures the DJ
 * workspace window and the player pane through {@link AutomationImpl}.
 * The audio-only case uses a short mp3 that the bundled ffmpeg synthesizes
 * on the fly.
 * In: <tt>-Dqup.videoShotTest=&lt;mp4A&gt;;&lt;mp4B&gt;</tt>.
 * Out: PNGs under the app's <tt>djtest-shots/</tt> folder.
 */
public final class DjVideoScreenshotTest {

    private DjVideoScreenshotTest() {}

    /**
     * Entry point; every precondition failure prints a message and returns, so nothing here throws
     * to the caller. A null property is treated like an empty list and reports the same usage
     * hint.
     */
    public static void run(String tracksProp) {
        System.out.println("=== DjVideoScreenshotTest ===");
        String[] tracks = (tracksProp == null) ? new String[0] : tracksProp.split(";");
        if (tracks.length < 2) {
            System.err.println("[videoShotTest] need two real mp4 paths: -Dqup.videoShotTest=<mp4A>;<mp4B>");
            return;
        }
        // Only the first two entries are used; extra paths after the second semicolon are ignored.
        // Each path is trimmed so spaces around the separator are tolerated.
        File videoA = new File(tracks[0].trim());
        File videoB = new File(tracks[1].trim());
        if (!videoA.isFile() || !videoB.isFile()) {
            System.err.println("[videoShotTest] file(s) not found: " + videoA + " / " + videoB);
            return;
        }
        DeckMixer mix = DeckMixer.get();
        DjVideoWindow win = DjVideoWindow.get();
        if (mix == null || win == null) {
            System.err.println("[videoShotTest] no DeckMixer/DjVideoWindow -- not DJ mode?");
            return;
        }
        File dir = Main.appFile("djtest-shots");
        dir.mkdirs();

        try {
            // The window is shown on the EDT and this thread waits for it, so the frame is up
            // before any deck starts. A failure here is only logged; the shots still run and may
            // capture nothing.
            SwingUtilities.invokeAndWait(win::showWindow);
        } catch (Exception e) {
            System.err.println("[videoShotTest] showWindow: " + e);
        }
        try {
            Deck a = mix.deck(Deck.Id.A);
            Deck b = mix.deck(Deck.Id.B);

            // --- Shot 1: full A video, the other deck stopped (crossfader 0.0) ---
            System.out.println("[videoShotTest] shot 1: full-A, deck B stopped");
            // The load result is only printed, never checked, so a failed load still produces a
            // shot that then shows what a failed load looks like.
            boolean loadedA = a.load(videoA.getPath());
            System.out.println("[videoShotTest]   deck A load=" + loadedA + " " + videoA.getName());
            b.stop();
            mix.crossfader().setPosition(0.0f);
            a.play();
            // Waits for the first decoded frame so the shot isn't of an empty surface; on timeout
            // it proceeds anyway.
            waitForFrame(a.video(), 3000);
            settleAndShoot(win, dir, "video-fullA-live");

            // --- Shot 2: centre position, both video decks live, blended frame ---
            System.out.println("[videoShotTest] shot 2: centre, both video decks live");
            // Deck A keeps playing from shot 1, so both decks are live when the crossfader moves
            // to the centre.
            boolean loadedB = b.load(videoB.getPath());
            System.out.println("[videoShotTest]   deck B load=" + loadedB + " " + videoB.getName());
            b.play();
            waitForFrame(b.video(), 3000);
            mix.crossfader().setPosition(0.5f);
            // The pause gives the compositor time to render the new crossfader position before the
            // capture.
            sleepQuiet(500);
            settleAndShoot(win, dir, "video-centre-dissolve");

            // --- Shot 3: full-A video vs a video-less (audio-only) track in the other deck ---
            System.out.println("[videoShotTest] shot 3: full-A video, deck B audio-only");
            File audioOnly = synthesizeAudioOnlyFixture(dir);
            if (audioOnly != null) {
                // Loading over the playing video on deck B replaces it, leaving A as the only
                // video source for shot 3.
                boolean loadedAudio = b.load(audioOnly.getPath());
                System.out.println("[videoShotTest]   deck B (audio-only) load=" + loadedAudio);
                b.play();
                mix.crossfader().setPosition(0.0f);
                sleepQuiet(500);
                settleAndShoot(win, dir, "video-vs-audio-only");
            } else {
                System.out.println("[videoShotTest]   skipped -- could not synthesize the audio-only fixture");
            }

            a.stop();
            b.stop();
            System.out.println("[videoShotTest] shots -> " + dir.getAbsolutePath());
        } catch (Throwable t) {
            System.err.println("[videoShotTest] failed: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Never throws; every capture failure is logged as FAILED or "capture threw" so the remaining
     * shots still run.
     */
    private static void settleAndShoot(DjVideoWindow win, File dir, String name) {
        try {
            // On a GL-backed window the video pixels are read back from the GL surface itself.
            if (win.isGlBacked()) {
                DjGlSurface gl = win.glSurface();
                File out = new File(dir, name + "-gl.png");
                // Blocks up to 4000 ms for the GL read-back; null means nothing was written.
                File written = gl.requestShot(out, 4000);
                System.out.println("[videoShotTest]   " + (written != null
                    ? "wrote " + written
                    : "FAILED " + out));
            }
            // Plugin-side capture of the DJ workspace window and the player pane, first shot only.
            AutomationImpl auto = new AutomationImpl();
            // This name test ties the workspace and pane captures to the first shot's name string;
            // renaming that shot silently drops them.
            if ("video-fullA-live".equals(name)) {
                File work = auto.captureWindow("djworkspace", new File(dir, "video-dj-workspace.png"));
                System.out.println("[videoShotTest]   djworkspace capture: " + (work != null ? "wrote " + work : "FAILED"));
                File player = auto.capturePane("player", new File(dir, "video-dj-player.png"));
                System.out.println("[videoShotTest]   player pane capture: " + (player != null ? "wrote " + player : "FAILED"));
            }
        } catch (Throwable t) {
            System.err.println("[videoShotTest]   capture threw: " + t);
        }
    }

    /** Synthesizes a short video-less mp3 via the bundled ffmpeg; null on failure. */
    private static File synthesizeAudioOnlyFixture(File dir) {
        try {
            File ffmpeg = new File("plugins/bin/ffmpeg/ffmpeg.exe");
            File out = new File(dir, "audio-only-fixture.mp3");
            ProcessBuilder pb = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-y",
                    "-f", "lavfi", "-i", "sine=frequency=220:duration=8",
                    out.getAbsolutePath());
            // Merging stderr into stdout lets one drain keep ffmpeg from blocking on a full pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // The output is read and discarded only to keep the process from stalling before
            // waitFor.
            p.getInputStream().readAllBytes();
            int exit = p.waitFor();
            // Both a zero exit and an existing file are required; any other outcome, including a
            // missing ffmpeg binary, yields null.
            return (exit == 0 && out.isFile()) ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void waitForFrame(DeckVideoSource v, long timeoutMs) {
        if (v == null) return;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // A frame counts as ready only when the version is non-negative and a frame object
            // exists.
            if (v.frameVersion() >= 0 && v.frame() != null) return;
            sleepQuiet(20);
        }
    }

    private static void sleepQuiet(long ms) {
        // Restores the interrupt flag instead of swallowing it, so callers further up can still
        // see it.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
}

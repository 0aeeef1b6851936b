/*
 * Drives one AboutPane through an initial open and three close/reopen cycles, running each Swing
 * call on the event thread and sleeping between steps so the crawl can settle. Every assertion
 * goes through check, which updates shared static counters and buffers a verdict line. With the GL
 * crawl opted in, it tracks the AboutGlPanel's context generation, frame counter and the thread
 * named AboutGL. Otherwise runGatedChecks confirms that the Java2D crawl stays in place. Each
 * completed path ends in finish, which reprints the verdicts and exits with status 0 only when no
 * check failed.
 */
package DrabeRel.About;

import DrabeRel.About.gl.AboutGlPanel;

import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Smoke test: does the {@link AboutGlPanel} GL canvas survive repeated hide/reshow of the
 * About dialog, or does it need a context rebuild each cycle? Needs a real display (it opens
 * a {@link AboutPane}).
 *
 * <ul>
 *   <li><b>GL crawl opted in</b> ({@link AboutPane#glCrawlOptedIn()}): opens the dialog,
 *       confirms it settled on the {@link AboutGlPanel} via {@link AboutPane#crawlEffect()},
 *       and checks {@link AboutGlPanel#contextGeneration()}, the frame counter and the
 *       {@code AboutGL} thread across three hide/reshow cycles.</li>
 *   <li><b>not opted in</b>: asserts the gate is honoured - the crawl is the Java2D
 *       {@link DrabeRel.About.AboutPane.CrawlPanel}, no GL panel is created and no
 *       {@code AboutGL} thread starts, across the same hide/reshow cycles.</li>
 * </ul>
 * Exits with status 0 when every check passed, 1 otherwise.
 */
public final class AboutGlSmokeTest {
    /**
     * Only check changes these counters, and finish reads failed to pick the exit status.
     */
    private static int passed = 0;
    private static int failed = 0;
    /**
     * Keeps every verdict line so finish can print them again as one summary after the interleaved
     * progress output.
     */
    private static final StringBuilder verdicts = new StringBuilder();

    public static void main(String[] args) throws Exception {
        System.out.println("=== About-box GL crawl — hide/reshow smoke test ===");

        JFrame owner = onEdt(() -> {
            JFrame f = new JFrame("AboutGlSmokeTest owner");
            f.setBounds(80, 80, 200, 100);
            return f;
        });

        JTextPane errorLog = new JTextPane();
        JTextArea obsLog = null;
        AboutPane about = onEdt(() -> new AboutPane(owner, errorLog, obsLog));
        onEdtQuiet(() -> about.setVisible(true));
        sleep(1000); // let the dialog build its crawl

        // runGatedChecks ends in finish, which calls System.exit, so the GL checks below never run
        // on a gated platform.
        if (!AboutPane.glCrawlOptedIn()) {
            runGatedChecks(about);
            return;
        }

        AboutGlPanel gl = expectGlPanel(about);
        check("open #1: no fallback triggered", gl != null,
                gl == null ? "tab 0 fell back to CrawlPanel — GL init must have failed" : "AboutGlPanel active");
        // Every later check reads gl, so the run stops here with the single fallback failure
        // recorded.
        if (gl == null) {
            finish();
            return;
        }
        check("open #1: context generation is 1", gl.contextGeneration() == 1,
                "generation=" + gl.contextGeneration());

        // Two samples taken 500 ms apart show the render loop is live; for example, 30 then 58
        // passes, while 30 then 30 fails.
        long f0 = gl.frameCounter();
        sleep(500);
        long f1 = gl.frameCounter();
        check("open #1: frames advancing", f1 > f0 && gl.fatal() == null,
                "frames " + f0 + "->" + f1 + ", fatal=" + gl.fatal());
        if (gl.fatal() != null) {
            gl.fatal().printStackTrace();
        }
        // The handle is kept so each cycle can compare by identity; a different AboutGL thread
        // would mean the render loop had been started again.
        Thread firstGlThread = findGlThread();
        check("open #1: AboutGL thread found", firstGlThread != null,
                String.valueOf(firstGlThread));

        for (int cycle = 1; cycle <= 3; cycle++) {
            // Sending WINDOW_CLOSING runs the dialog's own close handling, the same path a user's
            // close click takes, so the check after it shows whether that handling hides the
            // dialog rather than disposing it.
            onEdtQuiet(() -> about.dispatchEvent(new WindowEvent(about, WindowEvent.WINDOW_CLOSING)));
            sleep(400);
            check("cycle " + cycle + ": dialog actually hidden, not disposed",
                    !about.isVisible() && about.isDisplayable(),
                    "isVisible=" + about.isVisible() + " isDisplayable=" + about.isDisplayable());

            // Taken before the reshow, so the later a >= beforeReopen test catches a frame counter
            // that restarted from zero.
            long beforeReopen = gl.frameCounter();
            onEdtQuiet(() -> about.setVisible(true));
            sleep(700);

            check("cycle " + cycle + ": same GL panel instance (no fallback, no rebuild)",
                    expectGlPanel(about) == gl, "");
            check("cycle " + cycle + ": context generation UNCHANGED (no real teardown happened)",
                    gl.contextGeneration() == 1, "generation=" + gl.contextGeneration());
            check("cycle " + cycle + ": same AboutGL thread the whole time",
                    findGlThread() == firstGlThread, "");

            long a = gl.frameCounter();
            sleep(500);
            long b = gl.frameCounter();
            check("cycle " + cycle + ": frames advancing after reshow",
                    b > a && a >= beforeReopen && gl.fatal() == null,
                    "frames " + a + "->" + b + ", fatal=" + gl.fatal());
            if (gl.fatal() != null) {
                gl.fatal().printStackTrace();
            }
        }

        // Hides the dialog one last time before the summary, leaving the GL thread alive rather
        // than testing teardown.
        onEdtQuiet(() -> about.setVisible(false));
        sleep(300);
        finish();
    }

    private static void runGatedChecks(AboutPane about) throws Exception {
        System.out.println("  (AWTGLCanvas gated off on this platform - checking the gate, not GL)");
        // crawlEffect is read on the event thread because it inspects Swing component state.
        Object crawl = onEdt(about::crawlEffect);
        check("gated: tab 0 is the Java2D CrawlPanel",
                crawl instanceof AboutPane.CrawlPanel,
                crawl == null ? "null" : crawl.getClass().getSimpleName());
        check("gated: AboutGlPanel was never constructed",
                !(crawl instanceof AboutGlPanel),
                crawl == null ? "null" : crawl.getClass().getSimpleName());
        check("gated: no AboutGL thread exists",
                findGlThread() == null, String.valueOf(findGlThread()));
        check("gated: dialog is actually on screen", about.isVisible(), "");

        for (int cycle = 1; cycle <= 3; cycle++) {
            onEdtQuiet(() -> about.dispatchEvent(new WindowEvent(about, WindowEvent.WINDOW_CLOSING)));
            sleep(400);
            check("gated cycle " + cycle + ": hidden, not disposed",
                    !about.isVisible() && about.isDisplayable(),
                    "isVisible=" + about.isVisible() + " isDisplayable=" + about.isDisplayable());
            onEdtQuiet(() -> about.setVisible(true));
            sleep(700);
            check("gated cycle " + cycle + ": reshown, still Java2D, still no GL thread",
                    about.isVisible()
                            && findGlThread() == null
                            && onEdt(about::crawlEffect) instanceof AboutPane.CrawlPanel,
                    "glThread=" + findGlThread());
        }

        onEdtQuiet(() -> about.setVisible(false));
        sleep(300);
        finish();
    }

    /**
     * Returns null both when the crawl is not a GL panel and when reading it throws, so callers
     * treat the two cases as the same fallback.
     */
    private static AboutGlPanel expectGlPanel(AboutPane about) {
        try {
            Object crawl = onEdt(about::crawlEffect);
            return crawl instanceof AboutGlPanel ? (AboutGlPanel) crawl : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void finish() {
        System.out.println();
        System.out.println("=== verdicts ===");
        System.out.print(verdicts);
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        // The name is left-padded to 58 columns so the detail text lines up across rows.
        String line = String.format("  [%s] %-58s  %s%n", ok ? "PASS" : "FAIL", name, detail);
        System.out.print(line);
        verdicts.append(line);
    }

    /**
     * Scans every live thread by name and returns the first match, or null when none is found.
     */
    private static Thread findGlThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("AboutGL".equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Runs the callable on the event thread and waits for it. One-element arrays carry the result
     * and any exception out of the lambda, and the exception is rethrown on the calling thread.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = c.call();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    /**
     * Like onEdt but with no result; any failure is printed and swallowed so the test keeps going.
     */
    private static void onEdtQuiet(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag instead of dropping it; the pause then ends early and
            // the following check sees less settle time.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only static entry points are used, so the class is never instantiated.
     */
    private AboutGlSmokeTest() {
    }
}

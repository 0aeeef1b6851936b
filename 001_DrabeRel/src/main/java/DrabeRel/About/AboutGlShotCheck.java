package DrabeRel.About;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * One-shot GL probe: opens <em>exactly one</em> {@link AboutPane} at a fixed known position, keeps
 * it on screen for {@code args[0]} seconds (default 20), then exits.
 */
public final class AboutGlShotCheck {
    public static void main(String[] args) throws Exception {
        // Any non-numeric argument makes parseLong throw before a window opens; the value is
        // seconds, multiplied to milliseconds for the sleep below.
        long waitSec = args.length > 0 ? Long.parseLong(args[0]) : 20L;

        JFrame owner = new JFrame("owner");

        // An empty error log and no observation log are enough for the dialog to open.
        AboutPane about = new AboutPane(owner, new JTextPane(), null);
        // Position, on-top and visibility are set together on the Swing thread, so the size
        // printed afterwards is the laid-out one.
        SwingUtilities.invokeAndWait(() -> {
            about.setLocation(100, 100);
            about.setAlwaysOnTop(true);
            about.setVisible(true);
        });
        System.out.println("SHOWN at 100,100 size=" + about.getWidth() + "x" + about.getHeight());
        Thread.sleep(waitSec * 1000L);
        System.out.println("DONE");
        // Exits explicitly because the open frame and dialog would otherwise keep the JVM running.
        System.exit(0);
    }
}

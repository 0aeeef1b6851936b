package DrabeRel.Utils;

import DrabeRel.Main;
import DrabeRel.Plugin.AutomationImpl;
import DrabeRel.RunMode;

import java.io.File;

/**
 * Captures the player pane via {@link AutomationImpl#capturePane} and writes it as
 * {@code player-<mode>.png}; if the other mode's shot is already in the same directory,
 * also writes a side-by-side {@code player-karaoke-vs-dj.png} for comparison.
 */
public final class PaneShot {

    private static final String KARAOKE = "player-karaoke.png";
    private static final String DJ      = "player-dj.png";

    private PaneShot() {}

    /** Writes this run's mode-tagged shot into {@code dir}; stitches the side-by-side if the
     *  other mode's shot is already present. */
    public static void run(File dir) {
        // The mkdirs result is ignored. A directory that cannot be created shows up as a capture
        // failure below.
        dir.mkdirs();
        boolean dj = RunMode.isDj();
        File mine  = new File(dir, dj ? DJ : KARAOKE);
        File other = new File(dir, dj ? KARAOKE : DJ);
        // A null return means the capture failed and nothing was written to mine.
        File written = new AutomationImpl().capturePane("player", mine);
        if (written == null) {
            System.err.println("[paneShot] FAILED to capture the player pane in "
                    + (dj ? "DJ" : "karaoke") + " mode; nothing written to " + mine);
            System.err.println("[paneShot]   playerWindow="
                    + (Main.playerWindow == null ? "null"
                       : "docked=" + Main.playerWindow.isDocked()));
            return;
        }
        System.err.println("[paneShot] wrote " + written);
        // The comparison needs both shots, so the first run of either mode stops here.
        if (!other.isFile()) {
            System.err.println("[paneShot] the other mode's shot is not here yet ("
                    + other.getName() + "); run the opposite mode to get the comparison");
            return;
        }
        // Both exist: stitch side-by-side, karaoke on the left regardless of which one was
        // written this run.
        File combined = new File(dir, "player-karaoke-vs-dj.png");
        if (stitch(new File(dir, KARAOKE), new File(dir, DJ), combined)) {
            System.err.println("[paneShot] wrote " + combined);
        }
    }

    /** Writes a single image with {@code left} and {@code right} side by side, a small gap
     *  between, each with a size label above it. */
    private static boolean stitch(File left, File right, File out) {
        try {
            java.awt.image.BufferedImage a = javax.imageio.ImageIO.read(left);
            java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(right);
            // ImageIO.read returns null for a file it cannot decode, not an exception.
            if (a == null || b == null) {
                System.err.println("[paneShot] could not read one of the shots; no comparison written");
                return false;
            }
            // The label band of 22 sits above both images. Text baselines are at pad+14 so labels
            // fit inside that band.
            int gap = 16, pad = 16, label = 22;
            int w = a.getWidth() + b.getWidth() + gap + pad * 2;
            int h = Math.max(a.getHeight(), b.getHeight()) + label + pad * 2;
            java.awt.image.BufferedImage combined =
                    new java.awt.image.BufferedImage(w, h,
                            java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = combined.createGraphics();
            try {
                g.setColor(new java.awt.Color(32, 32, 36));
                g.fillRect(0, 0, w, h);
                g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 13));
                g.setColor(java.awt.Color.WHITE);
                g.drawString("KARAOKE  (" + a.getWidth() + "x" + a.getHeight() + ")", pad, pad + 14);
                g.drawString("DJ  (" + b.getWidth() + "x" + b.getHeight() + ")",
                        pad + a.getWidth() + gap, pad + 14);
                g.drawImage(a, pad, pad + label, null);
                g.drawImage(b, pad + a.getWidth() + gap, pad + label, null);
            } finally {
                g.dispose();
            }
            javax.imageio.ImageIO.write(combined, "png", out);
            return true;
        } catch (Throwable t) {
            System.err.println("[paneShot] comparison failed: " + t);
            return false;
        }
    }
}

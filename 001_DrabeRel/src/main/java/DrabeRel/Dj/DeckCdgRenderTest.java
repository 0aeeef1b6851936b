package DrabeRel.Dj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Standalone test harness for DeckCdg: writes fixture discs, runs the same checks on each disc,
 * saves PNG shots, and exits 1 if any check failed.
 */
public final class DeckCdgRenderTest {
    private DeckCdgRenderTest() {}

    /**
     * Shared across every disc in the run, so the final verdict covers all discs together.
     */
    private static int failures = 0, checks = 0;

    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  PASS: " : "  FAIL: ") + what);
        checks++;
        if (!ok) failures++;
    }

    /** Fraction of pixels that are painted (non-transparent). */
    private static double coverage(BufferedImage img) {
        // Returns -1 for a missing frame, so a coverage check of 0.0 fails rather than passing on
        // a null image.
        if (img == null) return -1;
        int on = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) >>> 24) != 0) on++;
        // Divides by the pixel count, so a 0x0 image gives NaN, which compares unequal to 0.0 and
        // fails a coverage check.
        return (double) on / (img.getWidth() * img.getHeight());
    }

    /** Content identity, not coverage: hash every pixel. ARGB including alpha -- a
     *  frame that changes only its transparency is still a different picture. */
    private static long hash(BufferedImage img) {
        if (img == null) return 0;
        // 64-bit FNV-1a style hash: XOR in each ARGB word, then multiply by the FNV prime, so
        // pixel order affects the result.
        long h = 1469598103934665603L;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                // getRGB returns a signed int, so negative ARGB values (alpha of 0x80 and above)
                // sign-extend into all 64 bits before the XOR.
                h ^= img.getRGB(x, y);
                h *= 1099511628211L;
            }
        return h;
    }

    /** Distinct colours in a frame. */
    private static int distinctColours(BufferedImage img) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) seen.add(img.getRGB(x, y));
        return seen.size();
    }

    /**
     * PNG shots are written from a copy made with the source's own image type.
     */
    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        out.getGraphics().drawImage(src, 0, 0, null);
        return out;
    }

    /** THE TRANSPARENCY LAW. Every pixel whose palette index is the background
     *  colour renders FULLY transparent, and every other pixel renders fully
     *  opaque. Returns a description of the violations, or null when the law
     *  holds. */
    private static String transparencyLaw(BufferedImage img, byte[] indices, int bg) {
        if (img == null || indices == null) return "no frame or no index plane";
        int wrongTransparent = 0, wrongOpaque = 0;
        for (int i = 0; i < indices.length; i++) {
            // Only the low four bits are the palette index, so 0..15; the upper bits are ignored.
            int idx = indices[i] & 0x0F;
            // the index plane is 300 pixels wide
            int alpha = (img.getRGB(i % 300, i / 300) >>> 24);
            if (idx == bg) {
                if (alpha != 0) wrongTransparent++;
            } else if (alpha != 255) {
                wrongOpaque++;
            }
        }
        // Transparent-side violations are reported first; the opaque-side count is reported only
        // when the first is zero.
        if (wrongTransparent > 0)
            return wrongTransparent + " index-" + bg + " (background) pixels were NOT transparent";
        if (wrongOpaque > 0) return wrongOpaque + " non-background pixels were not fully opaque";
        return null;
    }

    /** Pixels whose colour index is 0. */
    private static int zeroIndexCount(byte[] indices) {
        int n = 0;
        // Masks with 0x0F to match transparencyLaw, so an index byte with high bits set still
        // counts as 0.
        for (byte b : indices) if ((b & 0x0F) == 0) n++;
        return n;
    }

    public static void main(String[] args) throws Exception {
        java.io.File outDir = new java.io.File(System.getProperty("qup.cdg.out", "build/deckcdg-shots"));
        outDir.mkdirs();

        File fixtureDir = new File(System.getProperty("qup.cdg.fixtures", "build/deckcdg-fixtures"));
        String[] fixtures = CdgFixture.writeAll(fixtureDir);
        System.out.println("-- generated fixture discs --");
        for (String f : fixtures) System.out.println("  " + f);

        // The generated fixtures, plus any extra discs given as a ';'-separated
        // list in -Dqup.cdg or the first argument. Every disc gets the same checks.
        List<String> discs = new ArrayList<>(Arrays.asList(fixtures));
        // The system property wins over args[0]; the argument is only the property's default.
        String extra = System.getProperty("qup.cdg", args.length > 0 ? args[0] : null);
        if (extra != null && !extra.isBlank())
            for (String s : extra.split(";")) if (!s.isBlank()) discs.add(s.trim());

        for (String disc : discs) {
            runOneDisc(disc, outDir);
        }

        System.out.println();
        System.out.println("  shots -> " + outDir.getAbsolutePath());
        System.out.println();
        System.out.println("=== " + discs.size() + " disc(s), " + checks + " checks: "
                + (failures == 0 ? "ALL PASSED" : failures + " FAILED") + " ===");
        // Return the verdict as an exit code.
        System.exit(failures == 0 ? 0 : 1);
    }

    private static void runOneDisc(String audio, File outRoot) throws Exception {
        String label = new File(audio).getName();
        System.out.println();
        System.out.println("=== disc: " + label + " ===");
        // The output subfolder is the file name with every character outside [A-Za-z0-9._-]
        // replaced by '_'.
        File outDir = new File(outRoot, label.replaceAll("[^A-Za-z0-9._-]", "_"));
        outDir.mkdirs();

        DeckCdg cdg = new DeckCdg();
        boolean loaded = cdg.loadFor(audio);
        check(label + ": sibling .cdg found and parsed", loaded);
        // Uses isLoaded() rather than the return value; a disc that fails to load records one
        // failed check and skips the rest.
        if (!cdg.isLoaded()) return;

        // --- THE TRANSPARENCY LAW, the one-sided half --------------------------
        // A fresh decoder has painted nothing, so every pixel still carries the
        // background index and must be transparent. The reverse direction cannot
        // be asserted blind, because a disc is free to PAINT its background.
        BufferedImage fresh = cdg.frame();
        check(label + ": a fresh decoder is FULLY transparent (background index everywhere)",
              coverage(fresh) == 0.0);

        // --- advance through the disc, recording what the screen looks like -----
        int[] marks = {1000, 5000, 15000, 30000, 60000};
        // LinkedHashMap keeps the marks in visiting order; only its values are compared for change
        // over time.
        Map<Integer, Long> forward = new LinkedHashMap<>();
        double best = 0;
        int bestColours = 0;
        long totalZeroIdx = 0;
        String lawViolation = null;

        for (int ms : marks) {
            cdg.advanceTo(ms);
            byte[] indices = cdg.colourIndexPlane();
            BufferedImage f = cdg.frame();
            double cov = coverage(f);
            best = Math.max(best, cov);
            bestColours = Math.max(bestColours, distinctColours(f));
            totalZeroIdx += zeroIndexCount(indices);
            forward.put(ms, hash(f));
            // Keeps only the first violation, tagged with the time it was seen.
            if (lawViolation == null) {
                String v = transparencyLaw(f, indices, cdg.getTransparentIndex());
                if (v != null) lawViolation = "at t=" + ms + "ms: " + v;
            }
            javax.imageio.ImageIO.write(copy(f), "png",
                    new File(outDir, "t" + (ms / 1000) + "s.png"));
            // distinctColours and zeroIndexCount are computed a second time here, for printing
            // only.
            System.out.printf("  t=%-6d coverage=%.3f  colours=%d  index0=%d  bg=%d%n",
                    ms, cov, distinctColours(f), zeroIndexCount(indices), cdg.getTransparentIndex());
        }

        // The picture is transparent EXACTLY where the colour index is the
        // background colour, and fully opaque everywhere else.
        check(label + ": transparent EXACTLY where the colour index is the background"
                + (lawViolation == null ? "" : " -- " + lawViolation), lawViolation == null);

        // Coverage is only reported: a disc that paints its background has no
        // transparent pixels at all and legitimately reads 1.000. What is asserted
        // is that the frame is not blank and that the picture changes over time.
        check(label + ": the picture has real content (busiest frame has " + bestColours + " distinct colours)",
              bestColours >= 2);
        check(label + ": the picture changes over time", new HashSet<>(forward.values()).size() > 1);
        System.out.printf("  busiest coverage=%.3f (reported, NOT asserted -- a painted-ground disc is legitimately 1.000)%n", best);

        // A backward seek: the frame at 5 s must hash the same as on the forward pass.
        cdg.advanceTo(5000);
        BufferedImage back = cdg.frame();
        javax.imageio.ImageIO.write(copy(back), "png", new File(outDir, "back-to-5s.png"));
        check(label + ": seeking back to 5s reproduces the 5s frame exactly",
              hash(back) == forward.get(5000));

        cdg.advanceTo(30000);
        check(label + ": and forwards again reproduces the 30s frame exactly",
              hash(cdg.frame()) == forward.get(30000));

        // --- THE STATE LOOP -------------------------------------------------------
        //
        // A track loops by seeking back, so 30000 -> 5000 -> 30000 -> 5000 -> ...
        // must give the exact same pixels on every pass, not just the first.
        // Four full cycles, because a single round trip is not a loop.
        long want5 = forward.get(5000), want30 = forward.get(30000);
        boolean loopStable = true;
        // The loop stops at the first mismatch; the result is pass or fail, with no count of
        // failing cycles.
        for (int cycle = 0; cycle < 4 && loopStable; cycle++) {
            cdg.advanceTo(5000);
            if (hash(cdg.frame()) != want5) loopStable = false;
            cdg.advanceTo(30000);
            if (hash(cdg.frame()) != want30) loopStable = false;
        }
        check(label + ": four wrap cycles back to 5s each reproduce it EXACTLY (the checkpoint restore is pixel-identical to a full replay)",
              loopStable);

        // Across every frame of this disc, how many pixels had index 0.
        System.out.println("  index-0 pixels across all marks: " + totalZeroIdx
                + (totalZeroIdx == 0
                    ? "  (painted ground -- the law is one-sided here, which is why the fresh-decoder check exists)"
                    : ""));

        // --- a track with no graphics, checked once after the first disc ----------
        if (discIsFirst) {
            System.out.println();
            System.out.println("-- a track with no graphics --");
            DeckCdg bare = new DeckCdg();
            // The path is expected not to exist, so loadFor must return false.
            check("plain mp3 loads no CDG", !bare.loadFor("C:/definitely/not/here.mp3"));
            check("and contributes no frame at all", bare.frame() == null);
            bare.advanceTo(10000);
            // This check can only pass; a throw from advanceTo would escape main and end the run
            // instead.
            check("advancing it does not throw", true);
            discIsFirst = false;
        }
    }

    private static boolean discIsFirst = true;

}

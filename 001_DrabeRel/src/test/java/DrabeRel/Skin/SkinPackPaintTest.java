/*
 * Checks skin loading and painting. One test builds a tiny pack in a temp folder, with
 * colour-coded 1x and 2x art and a manifest with one nine-slice part, loads it without problems
 * and paints it into a larger image, then probes pixels in the corners, edges and centre. Another
 * feeds a truncated skin.json and expects a fatal report plus the default pack from loadOrDefault.
 * A colour skin's properties are checked field by field, and the bundled packs are copied out so
 * the painter and pack self-tests run against them in child JVMs.
 */
package DrabeRel.Skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SkinPackPaintTest {

    /**
     * Opaque ARGB values, compared directly with getRGB results.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    /** A pack made here loads clean, and its nine-slice part keeps its corners and stretches the rest. */
    @Test
    void aPackLoadsAndPaintsItsNineSlicePart() throws Exception {
        File root = Files.createTempDirectory("qup-pack").toFile();
        File d = new File(root, "tiny");
        BufferedImage art = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 12; x++) {
                // A 3-pixel border: corners (both axes in the border) are red, the centre
                // (neither) blue, edges green; for example (0,0) red, (5,0) green, (5,5) blue.
                boolean ex = x < 3 || x >= 9, ey = y < 3 || y >= 9;
                art.setRGB(x, y, ex && ey ? RED : !ex && !ey ? BLUE : GREEN);
            }
        // The 2x art is the 1x art scaled to 24x24, so both densities carry the same layout.
        new File(d, "1x").mkdirs();
        new File(d, "2x").mkdirs();
        ImageIO.write(art, "png", new File(d, "1x/frame.png"));
        BufferedImage art2 = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = art2.createGraphics();
        g2.drawImage(art, 0, 0, 24, 24, null);
        g2.dispose();
        ImageIO.write(art2, "png", new File(d, "2x/frame.png"));
        // Insets of 3 on every side match the 3x3 red corners of the 1x art.
        Files.writeString(new File(d, "skin.json").toPath(), "{ \"format\": 2, \"id\": \"tiny\","
                + " \"parts\": { \"button\": { \"layers\": [ { \"image\": \"frame.png\", \"mode\": \"nine\","
                + " \"insets\": [3, 3, 3, 3] } ] } } }");

        SkinPack p = new SkinPackLoader(List.of(root)).load("tiny", false);
        assertFalse(p.report.isFatal(), p.report.toLog("tiny"));
        assertTrue(p.report.problems().isEmpty(), p.report.toLog("tiny"));

        BufferedImage img = new BufferedImage(50, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Painting into 50x20 keeps the 3x3 corners, so (0,0) and (49,19) stay red; (25,1) lies in
        // the stretched top edge and (1,10) in the left edge, both green; (25,10) is inside the
        // stretched centre, blue.
        assertTrue(SkinPainter.paint(g, p, p.part("any.button", SkinKind.BUTTON), "hover",
                new Rectangle(0, 0, 50, 20), p.tokens, SkinLayer.Tier.STANDARD));
        g.dispose();
        assertEquals(RED, img.getRGB(0, 0));
        assertEquals(RED, img.getRGB(49, 19));
        assertEquals(GREEN, img.getRGB(25, 1));
        assertEquals(GREEN, img.getRGB(1, 10));
        assertEquals(BLUE, img.getRGB(25, 10));
    }

    /** A skin.json that does not parse comes back as a fatal report, and the default look takes over. */
    @Test
    void anInvalidManifestIsReportedNotThrown() throws Exception {
        File root = Files.createTempDirectory("qup-pack").toFile();
        File d = new File(root, "broken");
        d.mkdirs();
        // The JSON is cut off after "id", so parsing must fail.
        Files.writeString(new File(d, "skin.json").toPath(), "{ \"format\": 2, \"id\": ");

        SkinPackLoader loader = new SkinPackLoader(List.of(root));
        SkinPack p = loader.load(d, false);
        assertTrue(p.report.isFatal());
        assertTrue(p.report.fatal().contains("not valid JSON"), p.report.fatal());
        // loadOrDefault on the broken pack yields the default pack's id instead of an exception.
        assertEquals(SkinPackTheme.DEFAULT_ID, loader.loadOrDefault("broken", false).id);
    }

    /** A colour skin's skin.properties sets the theme fields it names; the rest keep the defaults. */
    @Test
    void aColourSkinSetsTheTheme() throws Exception {
        File d = Files.createTempDirectory("qup-colour").toFile();
        Files.writeString(new File(d, "skin.properties").toPath(),
                "name=Night\nauthor=Ann\npanelBg=#102030\nlistFontSize=14\n");
        SkinTheme t = SkinLoader.load(d);
        assertEquals("Night", t.name);
        assertEquals("Ann", t.author);
        assertEquals(new Color(0x10, 0x20, 0x30), t.panelBg);
        assertEquals(14, t.listFontSize);
        // vfdOn is not named in the file, so it must equal a fresh SkinTheme's value.
        assertEquals(new SkinTheme().vfdOn, t.vfdOn);
    }

    /** The first commit's painter and pack self-tests, over the bundled packs, in a child JVM. */
    @Test
    void firstCommitSkinSelfTestsPass() throws Exception {
        Path work = Files.createTempDirectory("qup-skintests");
        // Two getParent calls go from brushed-steel/skin.json up to the folder that holds every
        // bundled pack.
        Path bundled = Paths.get(SkinPackPaintTest.class.getResource("/skins/brushed-steel/skin.json").toURI())
                .getParent().getParent();
        try (Stream<Path> all = Files.walk(bundled)) {
            for (Path f : (Iterable<Path>) all::iterator) {
                // Files.walk visits a folder before its contents, so each directory exists before
                // files are copied into it, keeping relative paths under work/skins.
                Path to = work.resolve("skins").resolve(bundled.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        // The JVM's class path, plus what a launcher's own class loader added to it.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (SkinPackPaintTest.class.getClassLoader() instanceof URLClassLoader u)
            for (URL url : u.getURLs()) cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
        for (Class<?> c : new Class<?>[] { SkinPainterTest.class, SkinPackTest.class }) {
            // Each child gets work as both data home and working folder, the place the skins were
            // copied to.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", cp.toString(), "-Dqup.dataHome=" + work, c.getName())
                    .directory(work.toFile()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(3, TimeUnit.MINUTES);
            assertEquals(0, p.exitValue(), out);
        }
    }
}

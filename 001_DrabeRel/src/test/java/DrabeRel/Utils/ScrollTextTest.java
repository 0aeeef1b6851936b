package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ScrollTextTest {

    /** The Up Next strip draws the queue's entries as text over its background. */
    @Test
    void theStripRendersTheEntries() {
        List<ScrollEntry> es = new ArrayList<>();
        ScrollEntry e = new ScrollEntry();
        e.label = "NEXT: ";
        e.singerName = "Dana";
        e.songTitle = "Jolene";
        // A negative waitMinutes leaves the wait out of the text, as the expected string shows.
        e.waitMinutes = -1;
        es.add(e);
        assertEquals("NEXT: Dana - Jolene", ScrollText.formatEntry(e));

        ScrollText st = new ScrollText("", 600);
        st.setBackgroundColor(Color.BLACK);
        st.setTextColor(Color.ORANGE);
        st.setFontSize(30);
        st.setEntries(es);
        // The component size matches the image, so paint covers all of it.
        st.setSize(600, 50);
        BufferedImage img = new BufferedImage(600, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        st.paint(g);
        g.dispose();
        st.stopRequest();
        // The background is black, so any non-black pixel is text. The threshold of 200 out of
        // 30000 (600 x 50) allows for font and anti-aliasing differences.
        int ink = 0;
        for (int y = 0; y < 50; y++)
            for (int x = 0; x < 600; x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0) ink++;
        assertTrue(ink > 200, "inked pixels: " + ink);
    }

    /** The first commit's off-EDT check: the thread renders, paint() blits the same pixels, hidden means idle. */
    @Test
    void offEdtSelfTestPasses() throws Exception {
        assertPasses(ScrollerOffEdtTest.class);
    }

    /** The first commit's fill and outline checks; they need the bundled face lib/salade.ttf. */
    @Test
    void fillAndStrokeSelfTestPasses() throws Exception {
        // The check runs only when the font file exists, relative to the working directory.
        // Otherwise it is skipped, not failed.
        Assumptions.assumeTrue(new File("lib/salade.ttf").isFile(), "lib/salade.ttf is not shipped");
        assertPasses(ScrollerFillStrokeTest.class);
    }

    private static void assertPasses(Class<?> cls) throws Exception {
        // The test's own class path: java.class.path, plus the launcher's loader when it has one.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (ScrollTextTest.class.getClassLoader() instanceof URLClassLoader l)
            for (URL u : l.getURLs()) cp.append(File.pathSeparator).append(new File(u.toURI()));
        // No working directory is set, so the child resolves lib/salade.ttf the same way as the
        // assumption above.
        List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(), cls.getName());
        // The output goes to a file, so a child that hangs fails the test after the time-out.
        File log = File.createTempFile(cls.getSimpleName(), ".log");
        log.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        boolean done = p.waitFor(5, TimeUnit.MINUTES);
        // After the time-out the child is killed and awaited, so exitValue below is defined.
        if (!done) p.destroyForcibly().waitFor();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // done is checked before the exit value, so a hang reports the time-out together with the
        // log.
        assertTrue(done, cls.getSimpleName() + " did not finish in 5 minutes:\n" + out);
        assertEquals(0, p.exitValue(), out);
    }
}

/*
 * Runs a standalone pass/fail check of the skin painter by building a small fixture pack, painting
 * its parts onto fresh ARGB canvases and sampling pixels. It writes PNG art at @1x and @2x plus a
 * skin.json under a temp directory, loads it through SkinPackLoader, and paints each part with
 * SkinPainter, or with SkinEngine on the Swing event thread for the transition checks. It then
 * paints every state of the brushed-steel pack under a relative "skins" directory and writes a
 * contact sheet. Results build up in static pass/fail counters, which decide the process exit
 * code.
 */
package DrabeRel.Skin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Paints real parts.
 *
 * <p>The things worth asserting are: nine-slice keeps its corners and stretches
 * the middle along <i>one</i> axis, fixed art keeps its own size, the
 * indicator turns with its value, and the same part is rendered once rather
 * than five times.</p>
 */
public class SkinPainterTest {

    /**
     * Counters shared by every check. Main reads them after run returns or throws, so a crash adds
     * exactly one failure to whatever already ran.
     */
    private static int pass = 0, fail = 0;
    /**
     * Prints one aligned line per check, with the name padded to 64 columns. A null detail prints
     * as nothing.
     */
    private static void check(String name, boolean ok, String detail) {
        System.out.println(String.format("  [%s] %-64s %s", ok ? "PASS" : "FAIL", name, detail == null ? "" : detail));
        if (ok) pass++; else fail++;
    }
    private static void check(String name, boolean ok) { check(name, ok, ""); }

    /**
     * Catching Throwable keeps a crash from skipping the summary line. The exit status is 0 only
     * when no check failed and run did not throw.
     */
    public static void main(String[] args) throws Exception {
        File root = Files.createTempDirectory("qup-skinpaint").toFile();
        try {
            run(root);
        } catch (Throwable t) {
            fail++; System.out.println("FATAL: " + t); t.printStackTrace(System.out);
        }
        System.out.println(pass + " passed, " + fail + " failed");
        System.exit(fail == 0 ? 0 : 1);
    }

    /**
     * Pure primary colours, so a sampled pixel tells which cell of the test art landed there.
     */
    static final Color RED = new Color(255, 0, 0);
    static final Color GREEN = new Color(0, 255, 0);
    static final Color BLUE = new Color(0, 0, 255);
    static final Color WHITE = Color.WHITE;
    static final Color BLACK = Color.BLACK;

    private static void run(File root) throws Exception {
        // All fixture art and skin.json go under root/paint, which matches the pack id the loader
        // is asked for later.
        File d = new File(root, "paint");
        // test art at @1x and @2x; where the @2x art differs from the @1x art,
        // a check can tell which one was drawn
        write(new File(d, "1x/nine.png"), nine(12, 3, 1));
        // The @1x nine image is 12x12 with 3-pixel red corners, from nine(12, 3, 1). Its @2x twin
        // is plain white 24x24, so any white pixel proves the @2x file was chosen.
        write(new File(d, "2x/nine.png"), solid(24, 24, WHITE));
        write(new File(d, "1x/dot.png"), dot(8, 8));
        write(new File(d, "2x/dot.png"), dot(16, 16));
        write(new File(d, "1x/tile.png"), tile());
        // The @2x tile is solid green, so seeing the red/blue stripes at scale 1 confirms the @1x
        // file was used.
        write(new File(d, "2x/tile.png"), solid(8, 8, GREEN));
        write(new File(d, "1x/needle.png"), needle());
        // The @2x needle is the @1x needle doubled, so its shape matches at either scale.
        write(new File(d, "2x/needle.png"), scale2(needle()));
        write(new File(d, "1x/black.png"), solid(8, 8, BLACK));
        write(new File(d, "2x/black.png"), solid(16, 16, BLACK));
        write(new File(d, "1x/blue.png"), solid(8, 8, BLUE));
        write(new File(d, "2x/blue.png"), solid(16, 16, BLUE));
        write(new File(d, "1x/slot.png"), solid(6, 12, BLACK));    // a track's art
        write(new File(d, "2x/slot.png"), solid(12, 24, BLACK));

        // Each part isolates one feature. The nine insets of 3 match nine.png's 3-pixel corners.
        // The track is a vertical slot. fx stacks art, an accent-to-accent gradient and a green
        // glow. pulsing pulses the layer before it. fading has two states with a 0.4 s transition.
        // The token accent is opaque magenta, which the gradient check expects.
        json(d, """
            { "format": 2, "id": "paint", "tokens": { "accent": "#FF00FF", "shade": "#000000C0" },
              "parts": {
                "nine":  { "layers": [ { "image": "nine.png", "mode": "nine", "insets": [3,3,3,3] } ] },
                "fixed": { "layers": [ { "image": "dot.png", "mode": "fixed" } ] },
                "tiled": { "layers": [ { "image": "tile.png", "mode": "tile" } ] },
                "knob":  { "indicator": [ { "image": "needle.png", "mode": "rotate", "pivot": [5, 5] } ] },
                "track": { "layers": [ { "image": "slot.png", "mode": "nine", "insets": [2,0,2,0] } ], "trackAxis": "y" },
                "fx":    { "layers": [ { "image": "dot.png", "mode": "stretch" },
                                       { "effect": "gradient", "from": "accent", "to": "accent" },
                                       { "effect": "outerGlow", "color": "#00FF00", "radius": 4 } ] },
                "tinted":   { "layers": [ { "image": "nine.png", "mode": "stretch", "tint": "#808080" } ] },
                "shadowed": { "layers": [ { "image": "dot.png", "mode": "stretch", "overflow": [0, 0, 4, 0] } ] },
                "pulsing":  { "layers": [ { "image": "black.png", "mode": "stretch" },
                                          { "image": "dot.png", "mode": "stretch" },
                                          { "effect": "pulse", "target": "previous", "period": 1.0, "min": 0.0 } ] },
                "fading": { "states": { "normal": [ { "image": "dot.png", "mode": "stretch" } ],
                                        "hover":  [ { "image": "blue.png", "mode": "stretch" } ] },
                            "transition": 0.4 }
              } }""");

        // The pack counts as clean only with no fatal error and an empty problem list. Only the
        // first log line is shown as detail.
        SkinPack p = new SkinPackLoader(List.of(root)).load("paint", false);
        check("the fixture pack loads clean", !p.report.isFatal() && p.report.problems().isEmpty(), p.report.toLog("paint").split("\n")[0]);

        // Most checks run at STANDARD. BASIC and FULL are compared against it further down.
        final SkinLayer.Tier STD = SkinLayer.Tier.STANDARD;

        System.out.println("== nine-slice ==");
        BufferedImage img = canvas(40, 30);
        Graphics2D g = img.createGraphics();
        // The 40x30 bounds stretch the 12x12 art while the 3-pixel corners stay fixed. So (1,1)
        // and (38,28) fall in red corners, and (3,1) lies just past the top-left corner.
        SkinPainter.paint(g, p, p.parts.get("nine"), "normal", new Rectangle(0, 0, 40, 30), p.tokens, STD);
        g.dispose();
        check("corners keep their size", rgb(img, 1, 1) == RED.getRGB() && rgb(img, 38, 28) == RED.getRGB()
                && rgb(img, 3, 1) != RED.getRGB(), hex(img, 1, 1) + " " + hex(img, 3, 1));
        // (20,1) lies in the top edge band and (1,15) in the left one, and both must be green.
        check("edges stretch along one axis", rgb(img, 20, 1) == GREEN.getRGB() && rgb(img, 1, 15) == GREEN.getRGB());
        check("the centre stretches both ways", rgb(img, 20, 15) == BLUE.getRGB());

        System.out.println("== @1x / @2x ==");
        // The test expects the @2x art both at exactly 2.0 and at the fractional 1.5.
        for (double s : new double[]{2.0, 1.5}) {
            // The casts truncate: at 1.5 the canvas is 60x45.
            img = canvas((int) (40 * s), (int) (30 * s));
            g = img.createGraphics();
            g.scale(s, s);
            SkinPainter.paint(g, p, p.parts.get("nine"), "normal", new Rectangle(0, 0, 40, 30), p.tokens, STD);
            g.dispose();
            // the @2x art is solid white, so the corner and the middle both show it
            int mx = (int) (20 * s), my = (int) (15 * s);
            check("at scale " + s + " the @2x art is used", rgb(img, mx, my) == WHITE.getRGB()
                    && rgb(img, 1, 1) == WHITE.getRGB(), hex(img, 1, 1));
        }

        System.out.println("== fixed, tile, rotate, track ==");
        img = canvas(30, 20);
        g = img.createGraphics();
        // The 8x8 dot in 30x20 bounds is expected at x 11..18 and y 6..13. The pixels just outside
        // that box must stay transparent.
        SkinPainter.paint(g, p, p.parts.get("fixed"), "normal", new Rectangle(0, 0, 30, 20), p.tokens, STD);
        g.dispose();
        // an 8px image placed at (30-8)/2, (20-8)/2 -- it did not stretch
        // to fill the 30x20 bounds
        check("fixed art sits at its own size, centred", rgb(img, 11, 6) == RED.getRGB()
                && rgb(img, 18, 13) == RED.getRGB() && alpha(img, 10, 5) == 0 && alpha(img, 19, 14) == 0,
                hex(img, 11, 6));

        img = canvas(20, 20);
        g = img.createGraphics();
        // The bounds start at (3,3). With 8-pixel tiles that are half red and half blue, x 3..6 is
        // red, 7..10 blue and 11..14 red again.
        SkinPainter.paint(g, p, p.parts.get("tiled"), "normal", new Rectangle(3, 3, 16, 16), p.tokens, STD);
        g.dispose();
        // tiles start at the bounds' corner
        check("tiles anchor at the control's corner", rgb(img, 3, 3) == RED.getRGB()
                && rgb(img, 7, 3) == BLUE.getRGB() && rgb(img, 11, 3) == RED.getRGB(), hex(img, 3, 3) + " " + hex(img, 7, 3));

        // the indicator turns: drawn straight UP at 0 (its art's own
        // orientation), and to the right when asked for a quarter turn
        img = canvas(10, 10);
        g = img.createGraphics();
        // paintRotated takes the indicator slot directly and an angle in radians. The needle's
        // stroke covers columns 4..5 and rows 0..5, so (5,1) is on it and (8,5) is off it.
        SkinPainter.paintRotated(g, p.parts.get("knob").slots.get("indicator"), new Rectangle(0, 0, 10, 10), 0.0);
        g.dispose();
        // The first result is kept in up before img is replaced by the second canvas.
        boolean up = alpha(img, 5, 1) > 128 && alpha(img, 8, 5) < 64;
        img = canvas(10, 10);
        g = img.createGraphics();
        // After a quarter turn about the pivot (5,5), the check expects the stroke to lie to the
        // right, so (8,5) becomes opaque and (5,1) clears.
        SkinPainter.paintRotated(g, p.parts.get("knob").slots.get("indicator"), new Rectangle(0, 0, 10, 10), Math.PI / 2);
        g.dispose();
        check("the indicator points up at 0 and right at 90 degrees",
              up && alpha(img, 8, 5) > 128 && alpha(img, 5, 1) < 64);

        // a track keeps its own thickness and is centred in the bounds
        img = canvas(27, 40);
        g = img.createGraphics();
        SkinPainter.paint(g, p, p.parts.get("track"), "normal", new Rectangle(0, 0, 27, 40), p.tokens, STD);
        g.dispose();
        // The 6-pixel slot centred in 27 columns is expected to cover x 10..15. Columns 9 and 16
        // must stay transparent.
        check("a track keeps its thickness, centred", alpha(img, 13, 20) == 255 && alpha(img, 10, 20) == 255
                && alpha(img, 9, 20) == 0 && alpha(img, 16, 20) == 0, "x 10..15 of 27");

        System.out.println("== cache ==");
        // The cache is cleared so that the expected count of exactly one render for five identical
        // paints starts from empty.
        SkinPainter.clear();
        int before = SkinPainter.renders;
        for (int i = 0; i < 5; i++) {
            img = canvas(40, 30);
            g = img.createGraphics();
            SkinPainter.paint(g, p, p.parts.get("nine"), "normal", new Rectangle(0, 0, 40, 30), p.tokens, STD);
            g.dispose();
        }
        check("a state renders once, then is blitted", SkinPainter.renders - before == 1, (SkinPainter.renders - before) + " render(s) for 5 paints");
        // Bounds one pixel wider must miss the cache, so the delta rises to two.
        img = canvas(41, 30);
        g = img.createGraphics();
        SkinPainter.paint(g, p, p.parts.get("nine"), "normal", new Rectangle(0, 0, 41, 30), p.tokens, STD);
        g.dispose();
        check("...and again when the size changes", SkinPainter.renders - before == 2);

        System.out.println("== effects and tiers ==");
        img = canvas(30, 30);
        g = img.createGraphics();
        // The 10x10 control sits in the middle of a 30x30 canvas, which leaves a 10-pixel margin
        // where the glow can show.
        SkinPainter.paint(g, p, p.parts.get("fx"), "normal", new Rectangle(10, 10, 10, 10), p.tokens, STD);
        g.dispose();
        // the gradient is on the art, and the glow reaches past its edge.
        // (the glow blends toward the green it came from -- a channel goes
        // UP, which is the proof; exact RGB at a blurred edge is not.)
        check("Standard: the gradient paints only on the art", rgb(img, 15, 15) == 0xFFFF00FF, hex(img, 15, 15));
        // (8,15) is two pixels left of the control. Its green channel, bits 8..15, and its alpha
        // must both be nonzero.
        check("Standard: the glow spreads outside the control", ((img.getRGB(8, 15) >> 8) & 0xFF) > 0 && alpha(img, 8, 15) > 0,
                hex(img, 8, 15));

        img = canvas(30, 30);
        g = img.createGraphics();
        // At BASIC the centre must be the raw red art and the margin fully transparent.
        SkinPainter.paint(g, p, p.parts.get("fx"), "normal", new Rectangle(10, 10, 10, 10), p.tokens, SkinLayer.Tier.BASIC);
        g.dispose();
        // Basic output is the images and nothing else -- no gradient, no glow
        check("Basic: images only, no effects", rgb(img, 15, 15) == RED.getRGB() && alpha(img, 8, 15) == 0, hex(img, 15, 15));

        // a tint darkens, and multiplication by 128 halves
        img = canvas(10, 10);
        g = img.createGraphics();
        SkinPainter.paint(g, p, p.parts.get("tinted"), "normal", new Rectangle(0, 0, 10, 10), p.tokens, STD);
        g.dispose();
        // The middle of nine.png is blue, 0xFF in the blue channel. Multiplying by 0x80 gives
        // 0x80, and the zero red and green channels stay zero, hence 0xFF000080.
        check("a tint multiplies the art", rgb(img, 5, 5) == 0xFF000080, hex(img, 5, 5));

        // overflow: a 10x10 control on a 10x20 canvas, the art past its bottom edge is drawn
        img = canvas(10, 20);
        g = img.createGraphics();
        // With overflow [0, 0, 4, 0] the test expects art at y 12, two rows below the bottom of
        // the 10-pixel control.
        SkinPainter.paint(g, p, p.parts.get("shadowed"), "normal", new Rectangle(0, 0, 10, 10), p.tokens, STD);
        g.dispose();
        check("overflow draws beyond the control", alpha(img, 5, 12) == 255, hex(img, 5, 12));

        System.out.println("== Full tier (Part 5) ==");
        SkinPart pulsing = p.parts.get("pulsing");
        final SkinLayer.Tier FULL = SkinLayer.Tier.FULL;
        // a one-second pulse over the red art: read a quarter and three
        // quarters into the period; Full moves between the two, Standard
        // reads the same at both
        long peak = 250_000_000L, trough = 750_000_000L;
        // Index i pairs times[i] with tiers[i]: FULL at the peak, FULL at the trough, then
        // STANDARD at the same two times. Times are nanoseconds, 0.25 s and 0.75 s into the 1.0 s
        // period.
        int[] at = new int[4];
        long[] times = {peak, trough, peak, trough};
        SkinLayer.Tier[] tiers = {FULL, FULL, STD, STD};
        for (int i = 0; i < 4; i++) {
            img = canvas(10, 10);
            g = img.createGraphics();
            // This overload also takes an opacity (1f here) and a clock time in nanoseconds.
            SkinPainter.paint(g, p, pulsing, "normal", new Rectangle(0, 0, 10, 10), p.tokens, tiers[i], 1f, times[i]);
            g.dispose();
            at[i] = rgb(img, 5, 5);
        }
        // At the trough, min 0.0 hides the red dot entirely, leaving the black layer under it.
        check("Full: a pulse breathes (red at its peak, gone at its trough)",
              at[0] == RED.getRGB() && at[1] == BLACK.getRGB(),
              String.format("#%08X / #%08X", at[0], at[1]));
        check("Standard: the pulse does not move", at[2] == at[3] && at[2] == RED.getRGB(),
              String.format("#%08X / #%08X", at[2], at[3]));
        // moves must report the part as animated in this state. A liveStart of 1 means the live
        // layers begin at the dot, so the black layer at index 0 can stay cached.
        check("the live part is cheap: the target is cached on its own",
              SkinPainter.moves(pulsing, "normal") && SkinPainter.liveStart(pulsing.layers("normal"), FULL) == 1);

        // a cross-fade: half-way between two different colours, over both
        img = canvas(10, 10);
        g = img.createGraphics();
        // Normal is painted opaque, then hover at opacity 0.5 on top. Red and blue both above 100
        // show a blend of red and blue.
        SkinPainter.paint(g, p, p.parts.get("fading"), "normal", new Rectangle(0, 0, 10, 10), p.tokens, FULL, 1f, 0L);
        SkinPainter.paint(g, p, p.parts.get("fading"), "hover",  new Rectangle(0, 0, 10, 10), p.tokens, FULL, 0.5f, 0L);
        g.dispose();
        int mix = rgb(img, 5, 5);
        check("a cross-fade blends the two states",
              ((mix >> 16) & 0xFF) > 100 && (mix & 0xFF) > 100, String.format("#%08X", mix));

        // ---- the engine run the way the application uses it -----------
        SkinEngine.activate(p);
        SkinEngine.applyTier(FULL);
        JPanel comp = new JPanel();
        comp.setSize(10, 10);
        // each paint draws into a fresh buffer, read back after it
        final BufferedImage[] frame = new BufferedImage[1];
        Runnable paintNormal = () -> {
            frame[0] = canvas(10, 10);
            Graphics2D gg = frame[0].createGraphics();
            SkinEngine.paint(comp, gg, p.parts.get("fading"), "normal", new Rectangle(0, 0, 10, 10));
            gg.dispose();
        };
        Runnable paintHover = () -> {
            frame[0] = canvas(10, 10);
            Graphics2D gg = frame[0].createGraphics();
            SkinEngine.paint(comp, gg, p.parts.get("fading"), "hover",  new Rectangle(0, 0, 10, 10));
            gg.dispose();
        };
        // invokeAndWait runs each paint on the Swing event thread and blocks until it finishes, so
        // frame[0] is ready to read.
        SwingUtilities.invokeAndWait(paintNormal);
        SwingUtilities.invokeAndWait(paintHover);   // t = 0: still mostly the old state
        int early = rgb(frame[0], 5, 5);
        // The sleep of 500 ms outlasts the 0.4 s transition, so the next hover paint should show
        // pure blue.
        Thread.sleep(500);                          // > the 0.4s transition
        SwingUtilities.invokeAndWait(paintHover);
        int late = rgb(frame[0], 5, 5);
        check("engine: a state change starts on the old state, ends on the new, and runs the clock",
              ((early >> 16) & 0xFF) > 100 && late == BLUE.getRGB(),
              String.format("#%08X then #%08X", early, late));
        // active counts the animations still registered. At most one may remain once the fade has
        // ended.
        check("...and the clock stops by itself once nothing moves", SkinAnimator.active() <= 1,
              SkinAnimator.active() + " registered");
        SkinEngine.applyTier(STD);
        SkinEngine.activate(null);

        // ---- every part of a real pack, through every state -----------
        System.out.println("== Brushed Steel, every part ==");
        // The path is relative to the working directory. A missing pack counts as one failure and
        // ends the run early.
        File bs = new File("skins");
        if (!new File(bs, "brushed-steel/skin.json").isFile()) {
            check("skins/brushed-steel present", false, bs.getAbsolutePath());
            return;
        }
        SkinPack steel = new SkinPackLoader(List.of(bs)).load("brushed-steel", true);
        int parts = 0, drawn = 0;
        List<String> blank = new ArrayList<>();
        // every state of every part, at 1x and 2x; the 1x renders are also
        // laid out on a sheet for a human to look at
        BufferedImage sheet = new BufferedImage(1400, 2400, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = sheet.createGraphics();
        sg.setColor(new Color(80, 84, 88));
        sg.fillRect(0, 0, 1400, 2400);
        int x = 10, y = 10, rowH = 0;
        for (SkinPart part : steel.parts.values()) {
            parts++;
            for (String st : part.states.keySet()) {
                for (double s : new double[]{1, 2}) {
                    // Wide parts get 120 logical pixels and the rest 64. Titlebars are 14 tall and
                    // all others 44.
                    int w = part.name.startsWith("plate") || part.name.startsWith("well")
                            || part.name.equals("table") || part.name.equals("tree")
                            || part.name.equals("waveform") ? 120 : 64;
                    int h = part.name.startsWith("titlebar") ? 14 : 44;
                    BufferedImage one = canvas((int) (w * s), (int) (h * s));
                    Graphics2D og = one.createGraphics();
                    // Scaling before painting keeps the bounds in logical units while the canvas
                    // has device size. Only the 1x render goes onto the sheet.
                    og.scale(s, s);
                    boolean ok = SkinPainter.paint(og, steel, part, st, new Rectangle(0, 0, w, h), steel.tokens, STD);
                    og.dispose();
                    // A state fails if paint returns false or leaves every pixel transparent. The
                    // entry looks like part.state@scale.
                    if (!ok || isBlank(one)) blank.add(part.name + "." + st + "@" + s); else drawn++;
                    if (s == 1) {
                        // Row wrap: when the next render would pass x 1390, a new row starts below
                        // the tallest render of the previous row, plus an 8-pixel gap.
                        if (x + w > 1390) { x = 10; y += rowH + 8; rowH = 0; }
                        sg.drawImage(one, x, y, null);
                        x += w + 8;
                        rowH = Math.max(rowH, h);
                    }
                }
            }
        }
        sg.dispose();
        File out = new File("build/skin-painter"); out.mkdirs();
        // The sheet is cropped to the height actually used, capped at 2400.
        ImageIO.write(sheet.getSubimage(0, 0, 1400, Math.min(2400, y + rowH + 10)), "png", new File(out, "brushed-steel-states.png"));
        // the menu item's normal state is expected to paint nothing
        blank.removeIf(b -> b.startsWith("menu.item.normal"));
        check("every Brushed Steel state paints, at 1x and 2x", blank.isEmpty(), parts + " parts, " + drawn + " renders" + (blank.isEmpty() ? "" : ", blank: " + blank));
        System.out.println("    sheet: " + new File(out, "brushed-steel-states.png").getAbsolutePath());
    }

    // ---- test art ------------------------------------------------------

    static BufferedImage canvas(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }
    /**
     * Alpha is forced to 0xFF so that comparisons ignore transparency. A fully transparent pixel
     * therefore reads as opaque black.
     */
    static int rgb(BufferedImage b, int x, int y) { return b.getRGB(x, y) | 0xFF000000; }
    /**
     * The unsigned shift yields alpha as 0..255.
     */
    static int alpha(BufferedImage b, int x, int y) { return b.getRGB(x, y) >>> 24; }
    static String hex(BufferedImage b, int x, int y) { return String.format("#%08X", b.getRGB(x, y)); }

    /**
     * A canvas is blank only if every pixel has alpha 0.
     */
    static boolean isBlank(BufferedImage b) {
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if ((b.getRGB(x, y) >>> 24) != 0) return false;
        return true;
    }

    // n x n cells: red corners, green edges, blue middle -- k pixels per cell
    static BufferedImage nine(int n, int c, int k) {
        // The image is n cells square at k pixels per cell, with c cells per corner.
        BufferedImage b = canvas(n * k, n * k);
        for (int y = 0; y < n * k; y++)
            for (int x = 0; x < n * k; x++) {
                // ex is true in the left or right band of c cells. For nine(12, 3, 1) that means x
                // < 3 or x >= 9, and ey works the same way for rows.
                boolean ex = x < c * k || x >= (n - c) * k, ey = y < c * k || y >= (n - c) * k;
                // In both bands a pixel is a red corner, in neither a blue middle, and in exactly
                // one a green edge.
                Color col = ex && ey ? RED : !ex && !ey ? BLUE : GREEN;
                b.setRGB(x, y, col.getRGB());
            }
        return b;
    }
    static BufferedImage solid(int w, int h, Color c) {
        BufferedImage b = canvas(w, h); Graphics2D g = b.createGraphics();
        g.setColor(c); g.fillRect(0, 0, w, h); g.dispose(); return b;
    }
    static BufferedImage dot(int w, int h) { return solid(w, h, RED); }
    /**
     * Columns 0..3 are red and 4..7 blue, so the stripes show where tiling begins.
     */
    static BufferedImage tile() {
        BufferedImage b = canvas(8, 8);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) b.setRGB(x, y, (x < 4 ? RED : BLUE).getRGB());
        return b;
    }
    // a little needle pointing UP at 0 rad: transparent below its pivot, a
    // solid stroke above it
    static BufferedImage needle() {
        BufferedImage b = canvas(10, 10);
        // Only columns 4..5 and rows 0..5 are painted black. The pivot (5,5) from skin.json sits
        // at the base of this stroke.
        for (int y = 0; y <= 5; y++) for (int x = 4; x <= 5; x++) b.setRGB(x, y, BLACK.getRGB());
        return b;
    }
    /**
     * The image is redrawn at twice its width and height through drawImage's scaling.
     */
    static BufferedImage scale2(BufferedImage s) {
        BufferedImage b = canvas(s.getWidth() * 2, s.getHeight() * 2);
        Graphics2D g = b.createGraphics(); g.drawImage(s, 0, 0, b.getWidth(), b.getHeight(), null); g.dispose();
        return b;
    }

    /**
     * The 1x or 2x directory is created before the PNG is written.
     */
    static void write(File f, BufferedImage b) throws Exception { f.getParentFile().mkdirs(); ImageIO.write(b, "png", f); }
    /**
     * US_ASCII is enough because the fixture JSON holds only ASCII characters.
     */
    static void json(File dir, String s) throws Exception { dir.mkdirs(); Files.write(new File(dir, "skin.json").toPath(), s.getBytes(StandardCharsets.US_ASCII)); }
}

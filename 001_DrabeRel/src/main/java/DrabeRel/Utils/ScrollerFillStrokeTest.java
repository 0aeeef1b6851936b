/*
 * Renders text through ScrollText's painting primitives and through the full scroller into
 * offscreen images, then compares pixels against reference per-character loops or against colour
 * expectations, printing one PASS or FAIL line per check. main runs the fill section itself and
 * then the gradient, stroke, malformed-input and .ggr import sections in order; each calls check,
 * which updates the shared passed and failed counters. finish must come last because it halts the
 * JVM with an exit status taken from those counters. Every comparison draws through canvas and
 * prepared/preparedOn so that background and antialiasing hints match on both sides, and most
 * renders are saved as PNG snapshots.
 */
package DrabeRel.Utils;

import DrabeRel.Config.ScrollerConfigPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public final class ScrollerFillStrokeTest {

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private ScrollerFillStrokeTest() {}

    /**
     * Pixel sizes for every per-size comparison. Several check messages quote 22/70/140/300
     * literally, and the gradient section samples 300 and 22, so changing this array also means
     * changing those texts.
     */
    private static final int[] SIZES = {22, 70, 140, 300};

    // System families checked when installed. A family that is not installed is
    // reported as a skip and its cases are not run.
    private static final String[] SYSTEM_FONTS = {"Arial", "Times New Roman"};

    /**
     * Mixes letters, spaces, punctuation, a run of dots and parentheses, so per-character
     * placement is exercised on both narrow and wide glyphs. Its length is also the `total` handed
     * to ColorAnimator, so the animated colour of each character depends on where it sits in this
     * string.
     */
    private static final String SAMPLE = "Robert - Bohemian Rhapsody ....... "
            + "Dana - Jolene (~12 min) oae";

    /**
     * Relative to the working directory. main creates it, and write, the malformed .ggr cases and
     * the synthetic .ggr all put their files under it.
     */
    private static final File SHOTS = new File("scroller-fill-shots");

    /**
     * Shared tallies: only check changes them and only finish reads them, for the summary line and
     * the exit status.
     */
    private static int passed;
    private static int failed;

    /**
     * Records one verdict and prints it. It never throws, so a failed check does not stop the
     * checks that follow.
     */
    private static void check(boolean ok, String what) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + what);
        } else {
            failed++;
            System.out.println("  FAIL  " + what);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== ScrollerFillStrokeTest ===");
        // The result of mkdirs is ignored; if the directory cannot be made, write only logs each
        // snapshot it could not save.
        SHOTS.mkdirs();

        // Salade always sits at index 0, and later code depends on that through faces.get(0) and
        // faces.subList(1, ...). The size 12 given to the system faces does not matter, because
        // every use calls deriveFont with its own size.
        List<Font> faces = new ArrayList<>();
        faces.add(loadSalade());
        // Family names are matched exactly against the installed set, so a family installed under
        // a different spelling counts as missing and is skipped.
        Set<String> installed = new HashSet<>(Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        for (String fam : SYSTEM_FONTS) {
            if (installed.contains(fam)) {
                faces.add(new Font(fam, Font.BOLD, 12));
            } else {
                System.out.println("  SKIP  font \"" + fam + "\" is not installed; its cases did not run");
            }
        }

        // #6: paintText must paint the same pixels as the old per-character
        // setColor + drawString loop, in every face and every colour mode.
        ScrollText.TextLook animated = new ScrollText.TextLook(TextFill.ANIMATED, null, false);
        // Each face is paired with each colour mode, and SAMPLE is painted both ways at every
        // size. A single frame time of 1234 fixes the animation phase, so both paths ask
        // ColorAnimator for the same colours and any pixel difference comes from how the glyphs
        // are drawn.
        for (Font base : faces) {
            for (ColorAnimator.Mode mode : ColorAnimator.Mode.values()) {
                // Collects "size px:count" pairs for the failure message only, for example
                // "70px:312 300px:45".
                StringBuilder worst = new StringBuilder();
                boolean identical = true;
                // STATIC is compared through the default SOLID look, every other
                // mode through the Animated fill.
                ScrollText.TextLook look = mode == ColorAnimator.Mode.STATIC
                        ? ScrollText.TextLook.DEFAULT : animated;
                // Both images come from canvas(size), so they have equal dimensions, which
                // differingPixels requires.
                for (int size : SIZES) {
                    Font f = base.deriveFont(Font.BOLD, size);
                    BufferedImage legacy = canvas(size);
                    BufferedImage now = canvas(size);
                    long t = 1234L;
                    paintLegacyLoop(legacy, f, size, mode, t);
                    paintPrimitive(now, f, size, look, mode, t);
                    long diff = differingPixels(legacy, now);
                    if (diff != 0) {
                        identical = false;
                        worst.append(size).append("px:").append(diff).append(' ');
                    }
                    // Only the STATIC mode saves snapshots, one per face and size, because it goes
                    // through the default look.
                    if (mode == ColorAnimator.Mode.STATIC) {
                        write(now, "default-path-" + slug(base) + "-" + size);
                    }
                }
                check(identical, String.format(
                        "#6 %s fill, %s, %s: paintText paints the exact pixels the old "
                        + "per-character drawString loop did at 22/70/140/300px%s",
                        look.fill, base.getFamily(), mode,
                        identical ? "" : " -- differing pixels " + worst.toString().trim()));
            }
        }

        // A SOLID fill ignores the colour mode: it must paint flat text even
        // while an animated mode is selected.
        {
            // Salade at 70px. The reference is drawn in STATIC, while the primitive gets the SOLID
            // default look but RAINBOW_CYCLE as its mode; zero differing pixels means the mode
            // argument did not change a single pixel of the SOLID fill.
            Font f = faces.get(0).deriveFont(Font.BOLD, 70);
            BufferedImage legacy = canvas(70);
            BufferedImage now = canvas(70);
            paintLegacyLoop(legacy, f, 70, ColorAnimator.Mode.STATIC, 1234L);
            paintPrimitive(now, f, 70, ScrollText.TextLook.DEFAULT, ColorAnimator.Mode.RAINBOW_CYCLE, 1234L);
            check(differingPixels(legacy, now) == 0,
                    "SOLID fill with COLOR_MODE still set to RAINBOW_CYCLE paints flat text colour, "
                    + "identical to the old STATIC loop -- the mode only applies to an Animated fill");
        }

        // Upgrade mapping for configs written before the fill primitive existed.
        check(ScrollerConfigPane.migrateTextFill(null, ColorAnimator.Mode.STATIC) == TextFill.SOLID
                && ScrollerConfigPane.migrateTextFill(null, ColorAnimator.Mode.RAINBOW_CYCLE) == TextFill.ANIMATED
                && ScrollerConfigPane.migrateTextFill("", ColorAnimator.Mode.PARTY) == TextFill.ANIMATED
                && ScrollerConfigPane.migrateTextFill(null, null) == TextFill.SOLID
                && ScrollerConfigPane.migrateTextFill("GRADIENT", ColorAnimator.Mode.RAINBOW_CYCLE) == TextFill.GRADIENT
                && ScrollerConfigPane.migrateTextFill("SOLID", ColorAnimator.Mode.FIRE) == TextFill.SOLID
                && ScrollerConfigPane.migrateTextFill("nonsense", ColorAnimator.Mode.STATIC) == TextFill.SOLID,
                "#6 upgrade: a config with no TEXT_FILL comes up SOLID, or ANIMATED when its saved "
                + "COLOR_MODE was not STATIC (nobody's animated scroller goes flat); a saved TEXT_FILL wins");

        // paintGlyphRun called once per character with its own colour must match
        // the old per-character setColor + drawString, in every face and size.
        for (Font base : faces) {
            // The same comparison as the colour-mode loop, but drawn one character per
            // paintGlyphRun call with a colour of its own, using the same per-character colours as
            // the reference.
            boolean identical = true;
            StringBuilder worst = new StringBuilder();
            for (int size : SIZES) {
                Font f = base.deriveFont(Font.BOLD, size);
                BufferedImage legacy = canvas(size);
                BufferedImage now = canvas(size);
                // perCharColor cycles twelve hues, so neighbouring letters always differ in colour
                // and any overlap between them would show up as changed pixels.
                paintLegacyPerCharColor(legacy, f, size);
                paintGlyphRunPerChar(now, f, size, ScrollText.TextLook.DEFAULT);
                long diff = differingPixels(legacy, now);
                if (diff != 0) {
                    identical = false;
                    worst.append(size).append("px:").append(diff).append(' ');
                }
            }
            check(identical, "#6 default look, " + base.getFamily()
                    + ": paintGlyphRun per character (how Matrix, Wave and Flip now paint) matches"
                    + " their old setColor + drawString exactly"
                    + (identical ? "" : " -- differing pixels " + worst.toString().trim()));
        }

        // The default STATIC look through the real ScrollText.paint, in every
        // face and style: only background, text colour and blends of the two.
        ScrollerConfigPane.COLOR_MODE = ColorAnimator.Mode.STATIC;
        // The static COLOR_MODE assignment just above is never reset here, so every later
        // real-paint render runs with STATIC. The empty family string stands for the bundled face,
        // and the system faces follow by family name.
        List<String> families = new ArrayList<>();
        families.add(""); // the raw bundled Salade
        for (Font f : faces.subList(1, faces.size())) families.add(f.getFamily());
        for (String family : families) {
            for (ScrollStyle style : ScrollStyle.values()) {
                // Uses the four-argument overload: SOLID fill on background (20,30,60) with orange
                // text. The local bg and fg below must stay equal to those values, or every pixel
                // would count as stray.
                BufferedImage img = paintScroller(style, family, 70, 1280, 110);
                String faceName = family.isEmpty() ? "Salade" : family;
                Color fg = Color.ORANGE;
                Color bg = new Color(20, 30, 60);
                // The text colour dimmed by (80,20,80) and clamped at zero; for orange (255,200,0)
                // this gives (175,180,0).
                Color dim = new Color(Math.max(0, fg.getRed() - 80), Math.max(0, fg.getGreen() - 20),
                        Math.max(0, fg.getBlue() - 80));
                int ink = 0;
                int stray = 0;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        // Each pixel adds to two counts: ink when it differs from the background
                        // at all, and stray when it lies more than 3 RGB units from every allowed
                        // blend line.
                        Color c = new Color(img.getRGB(x, y));
                        if (!c.equals(bg)) ink++;
                        // Distance from the background-to-text-colour blend line.
                        double off = distanceFromSegment(c, bg, fg);
                        // MATRIX also paints a dimmed text colour, so blends
                        // towards that one count as well.
                        if (style == ScrollStyle.MATRIX) {
                            // MATRIX is the one style allowed a second blend line, from the
                            // background to the dim colour.
                            off = Math.min(off, distanceFromSegment(c, bg, dim));
                        }
                        // The 3.0 tolerance absorbs rounding in antialiased blends. A pixel
                        // halfway between background and orange, such as (137,115,30), lies about
                        // half a unit off the line and passes.
                        if (off > 3.0) stray++;
                    }
                }
                write(img, "default-style-" + faceName.replace(' ', '-').toLowerCase()
                        + "-" + style.name().toLowerCase());
                // Requiring ink > 0 keeps an empty frame from passing with zero stray pixels.
                check(ink > 0 && stray == 0, String.format("#6 default look, %s, %s"
                        + " through the real ScrollText.paint: %d inked px, %d px that are neither"
                        + " background, text colour nor a blend of the two", faceName, style, ink, stray));
            }
        }

        // How much of the default look's ink the outline fill changes, per face
        // and size; reported, not gated. At 140px and up the outline path must
        // match drawString exactly.
        for (Font base : faces) {
            // One report line per face, printed whatever the outcome; only the large sizes decide
            // the check.
            StringBuilder report = new StringBuilder();
            boolean largeIdentical = true;
            for (int size : SIZES) {
                Font f = base.deriveFont(Font.BOLD, size);
                BufferedImage legacy = canvas(size);
                BufferedImage outline = canvas(size);
                paintLegacyPerCharColor(legacy, f, size);
                // The third flag set to true selects what the messages call the glyph-outline
                // path, with a SOLID fill and no gradient stops.
                paintGlyphRunPerChar(outline, f,
                        size, new ScrollText.TextLook(TextFill.SOLID, null, true));
                long diff = differingPixels(legacy, outline);
                long inked = inkedPixels(legacy);
                // The share of differing pixels is taken against the reference's non-black pixels,
                // and the max(1) avoids dividing by zero on an empty image. For example, 300
                // differing of 6000 inked prints 5.0%.
                report.append(String.format("%dpx %.1f%%  ", size, 100.0 * diff / Math.max(1L, inked)));
                // Differences at 22 and 70px are reported but never fail the check.
                if (size >= 140 && diff != 0) largeIdentical = false;
                // Saves the 22px outline render, the size where hinting differences are largest.
                if (size == 22) write(outline, "outline-path-" + slug(base) + "-22");
            }
            System.out.println("   " + base.getFamily()
                    + ": outline fill vs drawString, share of inked pixels that differ: " + report);
            check(largeIdentical, base.getFamily()
                    + ": the glyph-outline path paints the same pixels as drawString at 140 and"
                    + " 300px, where Java2D itself draws text from outlines -- so the outline"
                    + " geometry and per-character placement are right; below that, hinting"
                    + " accounts for the difference");
        }

        // Each section records its own verdicts through check. finish has to run last because it
        // halts the process.
        gradientCases(faces);
        strokeCases(faces);
        malformedCases();
        ggrRoundTrip();
        finish();
    }

    // -------------------------------------------------------------------
    //  #1 + #2 + the preset's reference colours
    // -------------------------------------------------------------------

    // "Sunset Shore", the default preset: its top is deep blue near #0C5C92 and
    // its bottom is the orange #FF8E38.
    private static final Color SUNSET_TOP = new Color(0x0C5C92);
    /**
     * Targets for the gradient's end colours. Checks compare against them with dist, allowing 45
     * at the top and 12 at the bottom.
     */
    private static final Color SUNSET_BOTTOM = new Color(0xFF8E38);

    private static void gradientCases(List<Font> faces) throws Exception {
        // The check expects a name and exactly seven stops; rampAt later interpolates between
        // those same stops.
        GradientStops sunset = GradientStops.defaultPreset();
        check("Sunset Shore".equals(sunset.name()) && sunset.size() == 7,
                "the default preset is Sunset Shore with its seven sampled stops (" + sunset.size() + ")");

        ScrollText.TextLook gradient = new ScrollText.TextLook(TextFill.GRADIENT, sunset, false);

        // A GRADIENT whose stops are all one colour must paint exactly the
        // SOLID primitive's pixels, in every face and size.
        GradientStops flat = GradientStops.of("Flat", 0.0, Color.ORANGE, 1.0, Color.ORANGE);
        // A GRADIENT whose two stops are both orange, the same colour the SOLID side paints, so
        // any pixel difference must come from the painting path and not from colour.
        ScrollText.TextLook flatLook = new ScrollText.TextLook(TextFill.GRADIENT, flat, false);
        StringBuilder bad = new StringBuilder();
        for (Font base : faces) {
            for (int size : SIZES) {
                Font f = base.deriveFont(Font.BOLD, size);
                BufferedImage solid = canvas(size);
                BufferedImage grad = canvas(size);
                // Frame time 0 and STATIC mode on both sides; neither look animates, so the time
                // value only has to match.
                paintPrimitive(solid, f, size, ScrollText.TextLook.DEFAULT, ColorAnimator.Mode.STATIC, 0L);
                paintPrimitive(grad, f, size, flatLook, ColorAnimator.Mode.STATIC, 0L);
                long d = differingPixels(solid, grad);
                if (d != 0) bad.append(base.getFamily()).append(' ').append(size).append("px:").append(d).append(' ');
            }
        }
        check(bad.length() == 0, "a one-colour GRADIENT paints SOLID's exact pixels in every face"
                + " at 22/70/140/300px -- same drawString path, same hints"
                + (bad.length() == 0 ? "" : " -- " + bad));

        // #1 + #2 in every face, at 300px and 22px.
        for (Font base : faces) {
            // at300 keeps the 25/50/75% colours from the 300px pass so they can be printed beside
            // the 22px ones; that only works because 300 comes before 22 in the size array.
            String face = base.getFamily();
            Color[] at300 = null;
            for (int size : new int[]{300, 22}) {
                Font f = base.deriveFont(Font.BOLD, size);
                // Paints "H" in the gradient look and samples the most covered column of its left
                // stem from top to bottom.
                Stem stem = measureStem(f, size, gradient);
                write(stem.image, "gradient-" + slug(base) + "-H-" + size);
                // An empty row list means no column of the left half was fully covered. That is
                // logged as a failure and the size is skipped, because the sampling below needs at
                // least one row.
                if (stem.rows.isEmpty()) {
                    check(false, face + " " + size + "px: found a full-coverage stem to sample");
                    continue;
                }

                // #1 -- the gradient runs down the glyph: top decile near the
                // first stop, bottom decile near the last.
                if (size == 300) {
                    // A decile is a tenth of the sampled rows, with at least one. For example, 215
                    // rows give 21 rows averaged at each end.
                    int n = stem.rows.size();
                    int dec = Math.max(1, n / 10);
                    Color top = average(stem.colours.subList(0, dec));
                    Color bottom = average(stem.colours.subList(n - dec, n));
                    // The bottom tolerance (12) is much tighter than the top (45); the top target
                    // is described as only near the deep blue.
                    check(dist(top, SUNSET_TOP) <= 45 && dist(bottom, SUNSET_BOTTOM) <= 12,
                            String.format("#1 %s 300px: the gradient runs down the glyph, top decile %s"
                                    + " (want ~#0C5C92, dist %.0f) to bottom decile %s (want #FF8E38, dist %.0f)"
                                    + " -- fails if the ramp is mapped to the strip or the line box instead of the glyph",
                                    face, hex(top), dist(top, SUNSET_TOP), hex(bottom), dist(bottom, SUNSET_BOTTOM)));
                }

                // #2 -- the ramp belongs to the glyph: the stem at 25/50/75% of
                // the cap height must show the ramp's colour for that row.
                Color[] got = new Color[3];
                // worst tracks the largest of the three sample distances; a single bad sample
                // fails the size.
                double worst = 0;
                StringBuilder where = new StringBuilder();
                for (int k = 0; k < 3; k++) {
                    double frac = 0.25 * (k + 1);
                    // The target y lies a fraction of the way down from the cap top, and
                    // rowNearest maps it to the index of the closest sampled row. With capTopY 40
                    // and capHeight 200, 25% is y = 90.
                    int idx = stem.rowNearest(stem.capTopY + frac * stem.capHeight);
                    int row = stem.rows.get(idx);
                    got[k] = stem.colours.get(idx);
                    // Compare against the nearest ramp colour anywhere within
                    // the pixel row, rather than at one exact fraction.
                    double d = Double.MAX_VALUE;
                    Color want = null;
                    // The ramp is sampled at 21 points across the sampled pixel row, from its top
                    // edge to its bottom edge. With capTopY 40, capHeight 200 and row 90, fr runs
                    // from 0.25 to 0.255, and the closest of those colours becomes the expected
                    // one.
                    for (int q = 0; q <= 20; q++) {
                        double fr = ((row + q / 20.0) - stem.capTopY) / stem.capHeight;
                        Color c = rampAt(sunset, fr);
                        double dq = dist(got[k], c);
                        if (dq < d) { d = dq; want = c; }
                    }
                    // The 8.0 limit applies to this maximum, so it holds for all three heights at
                    // once.
                    worst = Math.max(worst, d);
                    where.append(String.format("%.0f%%->%s(want %s) ", frac * 100, hex(got[k]), hex(want)));
                }
                check(worst <= 8.0,
                        String.format("#2 %s %dpx: pixels at 25/50/75%% of the glyph height show the ramp's"
                                + " colour for that row of the glyph (worst dist %.1f): %s -- the ramp is tied"
                                + " to the glyph, not the panel",
                                face, size, worst, where.toString().trim()));
                // Stored only at 300px; the 22px pass prints it beside its own samples and never
                // compares them.
                if (size == 300) at300 = got;
                else if (at300 != null) {
                    System.out.printf("   %s: 25/50/75%% at 300px %s %s %s, at 22px %s %s %s%n",
                            face, hex(at300[0]), hex(at300[1]), hex(at300[2]),
                            hex(got[0]), hex(got[1]), hex(got[2]));
                }
            }
        }

        // The gradient through the real ScrollText.paint in every style: both
        // ends of the ramp must appear in the frame.
        for (ScrollStyle style : ScrollStyle.values()) {
            // The readiness predicate keeps painting frames for up to 8 seconds until more than 20
            // pixels of each end colour show, since a single frame may hold only part of the text.
            BufferedImage img = paintScroller(style, "", 90, 1280, 130,
                    TextFill.GRADIENT, sunset, Color.BLACK,
                    im -> countOrange(im) > 20 && countBlue(im) > 20, 8000);
            int orange = countOrange(img);
            int blue = countBlue(img);
            write(img, "gradient-style-" + style.name().toLowerCase());
            check(orange > 20 && blue > 20,
                    String.format("GRADIENT through the real ScrollText.paint, %s: both ends of Sunset Shore"
                            + " are painted (%d orange px, %d blue px)", style, orange, blue));
        }
    }

    // -------------------------------------------------------------------
    //  #3 + #4 + #5
    // -------------------------------------------------------------------

    private static final Color STROKE_BG = new Color(20, 30, 60);

    /**
     * Sets up the fill and stops as given, with the stroke enabled in black at `step`. Every
     * stroke check uses black so that stroke pixels can be found by distance to black.
     */
    private static ScrollText.TextLook stroked(TextFill fill, GradientStops stops, int step) {
        return new ScrollText.TextLook(fill, stops, false, true, Color.BLACK, step);
    }

    /**
     * Starts with strokeWidth alone. The checks demand 1.5px at step 1 and 12px at step 10 for a
     * 100px font, 5px at step 4, a 1px floor (10px font at step 1 gives 1, not 0.15), and steps
     * below 1 or above 10 matching the ends.
     */
    private static void strokeCases(List<Font> faces) throws Exception {
        // The width curve itself, its ends and its clamping.
        check(Math.abs(ScrollerConfigPane.strokeWidth(100f, 1) - 1.5f) < 0.001
                        && Math.abs(ScrollerConfigPane.strokeWidth(100f, 10) - 12f) < 0.001
                        && Math.abs(ScrollerConfigPane.strokeWidth(100f, 4) - 5f) < 0.001
                        && ScrollerConfigPane.strokeWidth(10f, 1) == 1f
                        && ScrollerConfigPane.strokeWidth(100f, 0) == ScrollerConfigPane.strokeWidth(100f, 1)
                        && ScrollerConfigPane.strokeWidth(100f, 99) == ScrollerConfigPane.strokeWidth(100f, 10),
                "strokeWidth: step 1 is 1.5% of the font size, step 10 is 12%, never under 1px,"
                + " steps clamp to 1..10");

        // #3 fill and stroke together in every style, for a flat fill and a
        // gradient fill, through the real ScrollText.paint.
        for (TextFill fill : new TextFill[]{TextFill.SOLID, TextFill.GRADIENT}) {
            // Each style is painted once for the flat fill and once for the gradient fill, both
            // with an outline.
            for (ScrollStyle style : ScrollStyle.values()) {
                // The stroke is turned on through the extra hook, which paintScroller runs after
                // the style, colour and fill setters and before the entries are set.
                Consumer<ScrollText> on = st -> st.setStroke(true, Color.BLACK, 6);
                BufferedImage img = paintScroller(style, "", 90, 1280, 130, fill,
                        GradientStops.defaultPreset(), STROKE_BG,
                        // Frames are ready once the check below would see the outline.
                        im -> strokeBesideFill(im) > 50, 8000, on);
                // Counted on the frame the predicate accepted, or on the last frame if the 8
                // seconds ran out first.
                int beside = strokeBesideFill(img);
                write(img, "stroke-" + fill.name().toLowerCase() + "-style-" + style.name().toLowerCase());
                // For the flat fill, with the outline off no stroke-coloured ink
                // may appear at all.
                String off = "";
                boolean offClean = true;
                if (fill == TextFill.SOLID) {
                    // A second render with no outline, for the flat fill only. Any pixel within 40
                    // of black there would be stray ink that the stroke count could be mistaken
                    // for.
                    BufferedImage plain = paintScroller(style, "", 90, 1280, 130, fill, null, STROKE_BG);
                    int stray = countNearBlack(plain);
                    offClean = stray == 0;
                    off = ", " + stray + " with the outline off";
                }
                check(beside > 50 && offClean,
                        String.format("#3 %s fill + outline, %s through the real ScrollText.paint:"
                                + " %d stroke-black px sit right beside filled text%s",
                                fill, style, beside, off));
            }
        }

        // #4 -- the outline sits under the fill: no stroke-coloured pixels may
        // land well inside the glyphs of the whole painted string.
        boolean controlBit = false;
        // Per-face counts of black pixels inside glyphs when each letter is stroked and filled on
        // its own, printed as context for the control check.
        StringBuilder controlReport = new StringBuilder();
        for (Font base : faces) {
            Font f = base.deriveFont(Font.BOLD, 70);
            // STATIC is checked with the SOLID fill and RAINBOW_CYCLE with the ANIMATED fill, both
            // at the widest step, 10.
            for (ColorAnimator.Mode mode : new ColorAnimator.Mode[]{ColorAnimator.Mode.STATIC, ColorAnimator.Mode.RAINBOW_CYCLE}) {
                TextFill fill = mode == ColorAnimator.Mode.STATIC ? TextFill.SOLID : TextFill.ANIMATED;
                ScrollText.TextLook look = stroked(fill, null, 10);
                // The interior mask is drawn at the same x and baseline as the image.
                var inside = interior(f, 70, SAMPLE);
                // Baseline 77 is 70 * 1.1, the same baseline interior uses, so mask pixels line up
                // with this image.
                BufferedImage img = canvas(70);
                Graphics2D g = preparedOn(img, f, STROKE_BG);
                // The whole string goes through one paintText call, unlike the control below.
                ScrollText.paintText(g, look, SAMPLE, 4, 77, g.getFontMetrics(), Color.ORANGE, Color.WHITE,
                        mode, 1234L, 5);
                g.dispose();
                write(img, "stroke-under-" + slug(base) + "-" + fill.name().toLowerCase());
                // r[0] counts interior pixels within 60 of black, and r[1] is how many interior
                // pixels exist at all.
                int[] r = blackInside(img, inside);
                // r[1] guards against an empty mask making the check vacuous.
                check(r[0] == 0 && r[1] > 1000,
                        String.format("#4 %s, %s fill, step 10: of %d px well inside the glyphs, %d are"
                                + " stroke-coloured -- the outline is under the fill, and no letter's"
                                + " outline lands on its neighbour",
                                base.getFamily(), fill, r[1], r[0]));
            }

            // Control: stroking and filling one letter at a time lets each
            // outline land on the previous letter, so the check above must be
            // able to see that.
            var inside = interior(f, 70, SAMPLE);
            BufferedImage naive = canvas(70);
            Graphics2D g = preparedOn(naive, f, STROKE_BG);
            FontMetrics fm = g.getFontMetrics();
            ScrollText.TextLook look = stroked(TextFill.SOLID, null, 10);
            // paintGlyphRun returns the next pen x, which is passed on, so each letter is stroked
            // and then filled before the next one starts; a later letter's outline can then cover
            // an earlier letter's fill.
            int x = 4;
            for (int i = 0; i < SAMPLE.length(); i++) {
                x = ScrollText.paintGlyphRun(g, look, String.valueOf(SAMPLE.charAt(i)), x, 77, fm, Color.ORANGE);
            }
            g.dispose();
            int bitten = blackInside(naive, inside)[0];
            // One face showing black inside its glyphs is enough to show that the interior check
            // can detect it.
            if (bitten > 0) controlBit = true;
            controlReport.append(base.getFamily()).append(' ').append(bitten).append("px  ");
        }
        System.out.println("   control, stroke+fill one letter at a time at step 10, black inside glyphs: "
                + controlReport);
        check(controlBit,
                "#4 control: stroking and filling one letter at a time DOES put black inside"
                + " neighbouring letters in at least one face, so the check above can see it");

        // #4 the other direction: the hole of a bold "o" stays open at step 4,
        // and once it closes it stays closed at every higher step.
        for (Font base : faces) {
            // A bold "o" at 120px gives a hole large enough for the width steps to be told apart.
            Font f = base.deriveFont(Font.BOLD, 120);
            // The baseline hole size with no outline; it is only reported, with its inradius, and
            // does not gate.
            int open = counterPixels(f, 120, ScrollText.TextLook.DEFAULT, null);
            // Treats the hole as a disc of equal area: 1000 pixels gives sqrt(1000/π), about 17.8
            // px.
            double inradius = Math.sqrt(open / Math.PI);
            int lastOpen = 0;
            // monotone stays true only if the steps with an open hole form an unbroken run
            // starting at step 1.
            boolean monotone = true;
            StringBuilder steps = new StringBuilder();
            for (int step = 1; step <= 10; step++) {
                // Snapshots are saved only at steps 4 and 10; the other steps are measured without
                // saving.
                int hole = counterPixels(f, 120, stroked(TextFill.SOLID, null, step),
                        (step == 4 || step == 10) ? "stroke-counter-" + slug(base) + "-step" + step : null);
                steps.append(step).append(':').append(hole).append(' ');
                // A hole at `step` must follow an open hole at step - 1. With holes at 1 to 5 and
                // none after, lastOpen is 5 and the run is monotone; holes at 1 to 3 and again at
                // 5 give lastOpen 3 against step 4 and clear monotone.
                if (hole > 0) {
                    if (lastOpen != step - 1) monotone = false;
                    lastOpen = step;
                }
            }
            // Step 4 is measured again on its own for the verdict; the loop above kept only
            // per-step text and the run.
            int hole4 = counterPixels(f, 120, stroked(TextFill.SOLID, null, 4), null);
            System.out.printf("   %s 120px \"o\": hole %d px with no outline (inradius ~%.1f px);"
                    + " background px left per step %s%n",
                    base.getFamily(), open, inradius, steps.toString().trim());
            // The message quotes the outline width at the first closed step, capped at 10, next to
            // the hole's inradius.
            check(hole4 > 0 && monotone, String.format("#4 %s bold \"o\": the hole is open at step 4"
                    + " (%d px of background) and stays open through step %d, closed above it"
                    + " (outline there %.1f px vs a hole ~%.1f px in radius)",
                    base.getFamily(), hole4, lastOpen, ScrollerConfigPane.strokeWidth(120f, Math.min(10, lastOpen + 1)),
                    inradius));
        }

        // #2 with an outline: the gradient fill still runs down the glyph.
        for (Font base : faces) {
            // Step 4 outline with the default gradient at 300px; the same decile comparison as #1
            // must still pass with the outline drawn.
            Font f = base.deriveFont(Font.BOLD, 300);
            Stem stem = measureStem(f, 300, stroked(TextFill.GRADIENT, GradientStops.defaultPreset(), 4));
            write(stem.image, "stroke-gradient-" + slug(base) + "-H-300");
            if (stem.rows.isEmpty()) {
                check(false, base.getFamily() + ": found a stem to sample");
                continue;
            }
            int n = stem.rows.size();
            int dec = Math.max(1, n / 10);
            Color top = average(stem.colours.subList(0, dec));
            Color bottom = average(stem.colours.subList(n - dec, n));
            check(dist(top, SUNSET_TOP) <= 45 && dist(bottom, SUNSET_BOTTOM) <= 12,
                    String.format("%s 300px, gradient + outline: the ramp still runs down the glyph,"
                            + " top %s, bottom %s", base.getFamily(), hex(top), hex(bottom)));
        }

        // #5 the outline scales with the font: the square root of its area
        // grows by the ratio of the sizes, within 15%.
        for (Font base : faces) {
            // The stroke's coverage alone, measured at both ends of the size range with the same
            // step.
            double d22 = strokeArea(base, 22, 4);
            double d300 = strokeArea(base, 300, 4);
            // The square root turns an area ratio into a length ratio; the 1e-9 floor avoids
            // dividing by zero if no outline coverage is found at 22px.
            double ratio = Math.sqrt(d300 / Math.max(1e-9, d22));
            double want = 300.0 / 22.0;
            // 300/22 is about 13.64, so ratios from about 11.6 to about 15.7 pass.
            check(Math.abs(ratio - want) / want <= 0.15,
                    String.format("#5 %s step 4: the outline's extent at 300px is %.1fx that at 22px"
                            + " (sizes differ %.1fx, allowed 15%%)", base.getFamily(), ratio, want));
        }

        // #5 the width that shows is the width strokeWidth() asks for, measured
        // along a scanline across the left stem of an "H" at 300px.
        {
            // Salade only, at 300px and step 4.
            Font f = faces.get(0).deriveFont(Font.BOLD, 300);
            int thick = scanlineStroke(f, 300, 4);
            float want = ScrollerConfigPane.strokeWidth(300f, 4);
            // The visible run must be within 2px of strokeWidth(300, 4).
            check(Math.abs(thick - want) <= 2.0f,
                    String.format("#5 %s 300px step 4: the outline shows %d px outside the stem"
                            + " (strokeWidth says %.1f) -- drawn at double width, half under the fill",
                            faces.get(0).getFamily(), thick, want));
        }
    }

    // Stroke-coloured pixels that have a filled pixel (neither stroke colour
    // nor background) within two pixels.
    private static int strokeBesideFill(BufferedImage img) {
        // Counts near-black pixels that have a fill pixel within a 5x5 window. Fill means at least
        // 120 away from both black and the stroke background, so antialiased edges count as
        // neither.
        int w = img.getWidth();
        int h = img.getHeight();
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Color c = new Color(img.getRGB(x, y));
                // 40 is the near-black threshold shared with countNearBlack.
                if (dist(c, Color.BLACK) > 40) continue; // not stroke-coloured
                boolean next = false;
                // The break only leaves the dx loop; the !next test in the dy loop's condition
                // then ends the window early.
                for (int dy = -2; dy <= 2 && !next; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        Color q = new Color(img.getRGB(xx, yy));
                        // One such neighbour is enough to count the centre pixel.
                        if (dist(q, Color.BLACK) >= 120 && dist(q, STROKE_BG) >= 120) { next = true; break; }
                    }
                }
                if (next) n++;
            }
        }
        return n;
    }

    /**
     * Pixels within 40 of black in the whole image.
     */
    private static int countNearBlack(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (dist(new Color(img.getRGB(x, y)), Color.BLACK) <= 40) n++;
            }
        }
        return n;
    }

    // Glyph interiors: pixels whose whole 5x5 neighbourhood is white in a mask
    // of the string painted white on black at x=4.
    private static boolean[][] interior(Font f, int size, String text) {
        // The mask is a canvas of the same size as the stroke check's image, painted white on
        // black with the glyph-outline look, at x = 4 and baseline size * 1.1, which is 77 at
        // 70px.
        BufferedImage mask = canvas(size);
        Graphics2D g = prepared(mask, f);
        ScrollText.paintText(g, new ScrollText.TextLook(TextFill.SOLID, null, true), text, 4,
                (int) (size * 1.1), g.getFontMetrics(), Color.WHITE, Color.WHITE, ColorAnimator.Mode.STATIC, 0L, 5);
        g.dispose();
        int w = mask.getWidth();
        int h = mask.getHeight();
        boolean[][] in = new boolean[h][w];
        // A 2px border is skipped, so edge pixels always stay false and the 5x5 window never
        // leaves the image.
        for (int y = 2; y < h - 2; y++) {
            for (int x = 2; x < w - 2; x++) {
                boolean all = true;
                for (int dy = -2; dy <= 2 && all; dy++) {
                    for (int dx = -2; dx <= 2 && all; dx++) {
                        // Only exact white counts, so antialiased edge pixels are left out and the
                        // interior sits at least 2px inside full coverage.
                        if ((mask.getRGB(x + dx, y + dy) & 0xFFFFFF) != 0xFFFFFF) all = false;
                    }
                }
                in[y][x] = all;
            }
        }
        return in;
    }

    /**
     * Walks the mask's dimensions, so img must be at least as large; canvas(size) makes both the
     * same. Returns {black, total}.
     */
    private static int[] blackInside(BufferedImage img, boolean[][] inside) {
        int black = 0;
        int total = 0;
        for (int y = 0; y < inside.length; y++) {
            for (int x = 0; x < inside[y].length; x++) {
                if (!inside[y][x]) continue;
                total++;
                // 60 is looser than the 40 used elsewhere, so dark blends of the stroke count as
                // stroke-coloured too.
                if (dist(new Color(img.getRGB(x, y)), Color.BLACK) <= 60) black++;
            }
        }
        return new int[]{black, total};
    }

    // Background pixels in the hole of an "o": a flood fill of background from
    // the glyph's centre. 0 when there is no hole.
    private static int counterPixels(Font f, int size, ScrollText.TextLook look, String shot) {
        // A 2*size square with the pen at size/2 and the baseline at 1.4*size leaves room for the
        // glyph and its widest outline.
        int w = size * 2;
        int h = size * 2;
        int x0 = size / 2;
        int baseline = (int) (size * 1.4);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = preparedOn(img, f, STROKE_BG);
        ScrollText.paintText(g, look, "o", x0, baseline, g.getFontMetrics(),
                Color.ORANGE, Color.WHITE, ColorAnimator.Mode.STATIC, 0L, 5);

        // Visual bounds are relative to the pen origin, so adding them to x0 and the baseline
        // gives the glyph's centre in image pixels.
        Rectangle2D vb = f.createGlyphVector(g.getFontRenderContext(), "o").getVisualBounds();
        g.dispose();
        if (shot != null) write(img, shot);

        // Rounded to the nearest pixel; the seed search below allows for the centre landing on an
        // antialiased edge.
        int mx = (int) Math.round(x0 + vb.getCenterX());
        int my = (int) Math.round(baseline + vb.getCenterY());
        int bg = STROKE_BG.getRGB();
        // Seed at the centre, or at the nearest background pixel within 3px of it.
        int cx = -1, cy = -1;
        // Squares of radius 0 to 3 are scanned around the centre, each whole square, and the first
        // exact background pixel in scan order becomes the seed.
        for (int r = 0; r <= 3 && cx < 0; r++) {
            for (int dy = -r; dy <= r && cx < 0; dy++) {
                for (int dx = -r; dx <= r && cx < 0; dx++) {
                    int xx = mx + dx, yy = my + dy;
                    // Only exact STROKE_BG counts as background, so antialiased pixels of the fill
                    // or outline stop both the seed search and the flood fill.
                    if (xx >= 0 && yy >= 0 && xx < w && yy < h && img.getRGB(xx, yy) == bg) {
                        cx = xx;
                        cy = yy;
                    }
                }
            }
        }
        if (cx < 0) return 0; // no hole at all

        // A 4-connected flood fill over exact background pixels. At 120px the image is 240x240 =
        // 57600 pixels, so a fill of more than 14400 pixels is taken as leaking out of the glyph
        // and reported as 0.
        boolean[] seen = new boolean[w * h];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        q.add(new int[]{cx, cy});
        seen[cy * w + cx] = true;
        int n = 0;
        while (!q.isEmpty()) {
            int[] p = q.poll();
            n++;
            int[][] nb = {{p[0] + 1, p[1]}, {p[0] - 1, p[1]}, {p[0], p[1] + 1}, {p[0], p[1] - 1}};
            for (int[] c : nb) {
                if (c[0] < 0 || c[1] < 0 || c[0] >= w || c[1] >= h) continue;
                int i = c[1] * w + c[0];
                if (seen[i] || img.getRGB(c[0], c[1]) != bg) continue;
                seen[i] = true;
                q.add(c);
            }
        }
        // A fill covering more than a quarter of the image escaped the glyph:
        // the hole is not closed.
        return n > (w * h / 4) ? 0 : n;
    }

    // The outline's own coverage at this size: the stroked text's darkness
    // minus that of the fill alone.
    private static double strokeArea(Font base, int size, int step) {
        // The fill-only render uses the glyph-outline flag, the same path the stroke is drawn
        // over.
        Font f = base.deriveFont(Font.BOLD, size);
        return darkness(f, size, stroked(TextFill.SOLID, null, step))
                - darkness(f, size, new ScrollText.TextLook(TextFill.SOLID, null, true));
    }

    // Sum of darkness over "HOLE" painted black on white.
    private static double darkness(Font f, int size, ScrollText.TextLook look) {
        // Room for four "HOLE" letters plus a margin of at least 10px on each side; at 22px that
        // is 88 + 20 = 108 px wide.
        int margin = Math.max(10, size / 3);
        int w = size * 4 + 2 * margin;
        int h = size * 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = preparedOn(img, f, Color.WHITE);
        ScrollText.paintText(g, look, "HOLE", margin, (int) (size * 1.4), g.getFontMetrics(),
                Color.BLACK, Color.BLACK, ColorAnimator.Mode.STATIC, 0L, 5);
        g.dispose();
        double sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only black is painted on white, so the blue channel stands for the grey level: a
                // black pixel adds 1, a white one 0, a half blend about 0.5.
                sum += (255 - (img.getRGB(x, y) & 0xFF)) / 255.0;
            }
        }
        return sum;
    }

    // Length of the first run of stroke-coloured pixels walking right along
    // the row at half the cap height of an "H".
    private static int scanlineStroke(Font f, int size, int step) {
        // The same layout as counterPixels: pen at size/2, baseline at 1.4*size, on a white
        // background so the orange fill and black outline stand apart.
        int x0 = size / 2;
        int baseline = (int) (size * 1.4);
        int w = size * 2;
        int h = size * 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = preparedOn(img, f, Color.WHITE);
        ScrollText.paintText(g, stroked(TextFill.SOLID, null, step), "H", x0, baseline,
                g.getFontMetrics(), Color.ORANGE, Color.WHITE, ColorAnimator.Mode.STATIC, 0L, 5);
        // The cap height is taken as the distance from the baseline to the top of the "H"'s visual
        // bounds.
        double cap = -f.createGlyphVector(g.getFontRenderContext(), "H").getVisualBounds().getMinY();
        g.dispose();
        write(img, "stroke-scanline-" + slug(f) + "-" + size);

        // The row halfway up the cap, which crosses both stems and the stroke on each side of
        // them.
        int y = (int) Math.round(baseline - cap / 2.0);
        int run = 0;
        for (int x = 0; x < w; x++) {
            Color c = new Color(img.getRGB(x, y));
            // White pixels before the first dark one are skipped; the count stops at the first
            // non-dark pixel after the run, which on this row is the outline on the outer side of
            // the left stem.
            if (dist(c, Color.BLACK) <= 80) { run++; }
            else if (run > 0) break;
        }
        return run;
    }

    /**
     * Pixels within 40 of the ramp's bottom colour.
     */
    private static int countOrange(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (dist(new Color(img.getRGB(x, y)), SUNSET_BOTTOM) <= 40) n++;
            }
        }
        return n;
    }

    /**
     * A loose test for blue: blue above 60 and more than 40 over red, which matches the ramp's
     * upper stops and not orange or black.
     */
    private static int countBlue(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y));
                if (c.getBlue() > c.getRed() + 40 && c.getBlue() > 60) n++;
            }
        }
        return n;
    }

    // -------------------------------------------------------------------
    //  Stem sampling
    // -------------------------------------------------------------------

    private static final class Stem {
        /**
         * The rendered image, kept so callers can save it as a snapshot.
         */
        BufferedImage image;
        // Covered rows of the sampled column, top to bottom, and the colour
        // painted at each.
        final List<Integer> rows = new ArrayList<>();
        final List<Color> colours = new ArrayList<>();
        /**
         * capTopY is the y of the glyph's top in image pixels, and capHeight its distance to the
         * baseline; #2 maps fractions of the glyph onto rows through these.
         */
        double capTopY;
        double capHeight;

        /**
         * Compares pixel centres (row + 0.5) and keeps the earlier row on a tie. Returns 0 for an
         * empty list, so callers check rows.isEmpty() before indexing.
         */
        int rowNearest(double y) {
            int best = 0;
            for (int i = 1; i < rows.size(); i++) {
                if (Math.abs(rows.get(i) + 0.5 - y) < Math.abs(rows.get(best) + 0.5 - y)) best = i;
            }
            return best;
        }
    }

    // Paints "H" at `size` with the given look and samples the column in the
    // left half with the most covered pixels, top to bottom.
    private static Stem measureStem(Font f, int size, ScrollText.TextLook look) {
        // 1.6*size tall with the baseline at 1.2*size leaves room above the cap and below the
        // baseline.
        int w = size * 2;
        int h = (int) (size * 1.6);
        int baseline = (int) (size * 1.2);
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Stem stem = new Stem();
        // The mask always uses the default look in white on black, whatever `look` is, so the
        // covered column is chosen from the plain glyph and does not depend on the fill or
        // outline.
        Graphics2D gm = prepared(mask, f);
        ScrollText.paintText(gm, ScrollText.TextLook.DEFAULT, "H", 4, baseline, gm.getFontMetrics(),
                Color.WHITE, Color.WHITE, ColorAnimator.Mode.STATIC, 0L, 5);
        gm.dispose();

        // Paints the requested look with white as both colours, at the same pen position and
        // baseline as the mask, so rows line up one for one.
        Graphics2D g = prepared(img, f);
        ScrollText.paintText(g, look, "H", 4, baseline, g.getFontMetrics(),
                Color.WHITE, Color.WHITE, ColorAnimator.Mode.STATIC, 0L, 5);
        double cap = -f.createGlyphVector(g.getFontRenderContext(), "H").getVisualBounds().getMinY();
        g.dispose();
        stem.image = img;
        stem.capTopY = baseline - cap;
        stem.capHeight = cap;

        int bestX = -1;
        int bestCount = 0;
        // Only the left half is scanned, so the column found lies in the "H"'s left stem; the
        // first column with the highest count wins.
        for (int x = 0; x < w / 2; x++) {
            int n = 0;
            for (int y = 0; y < h; y++) {
                // Only exact white counts as covered, so antialiased edge rows are never sampled.
                if ((mask.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) n++;
            }
            if (n > bestCount) {
                bestCount = n;
                bestX = x;
            }
        }
        // bestX stays -1 only when no left-half pixel of the mask is white; the stem is returned
        // with empty rows.
        if (bestX < 0) return stem;
        // rows and colours grow together, so index i of one matches index i of the other, top to
        // bottom.
        for (int y = 0; y < h; y++) {
            if ((mask.getRGB(bestX, y) & 0xFFFFFF) == 0xFFFFFF) {
                stem.rows.add(y);
                stem.colours.add(new Color(img.getRGB(bestX, y)));
            }
        }
        return stem;
    }

    // The preset's colour at a fraction of the ramp, by linear interpolation
    // between its stops.
    private static Color rampAt(GradientStops st, double frac) {
        // Expects fractions in ascending order and as many colours as fractions.
        float[] f = st.fractions();
        Color[] c = st.colors();
        // Fractions at or below the first stop take its colour, and those past the last stop fall
        // through to the last colour.
        if (frac <= f[0]) return c[0];
        for (int i = 1; i < f.length; i++) {
            if (frac <= f[i]) {
                // t is the position between the two surrounding stops. With stops at 0.0 and 0.5,
                // frac 0.25 gives t = 0.5, the midpoint colour, with each channel rounded.
                double t = (frac - f[i - 1]) / (f[i] - f[i - 1]);
                return new Color(
                        (int) Math.round(c[i - 1].getRed() + t * (c[i].getRed() - c[i - 1].getRed())),
                        (int) Math.round(c[i - 1].getGreen() + t * (c[i].getGreen() - c[i - 1].getGreen())),
                        (int) Math.round(c[i - 1].getBlue() + t * (c[i].getBlue() - c[i - 1].getBlue())));
            }
        }
        return c[c.length - 1];
    }

    // -------------------------------------------------------------------
    //  #7 malformed inputs
    // -------------------------------------------------------------------

    private static void malformedCases() throws Exception {
        // Each spec must either parse to null or give stops that paint and
        // leave text visible in the scroller; parseSpec must never throw.
        String[] specs = {
                "Unsorted|0.8:FF0000,0.2:00FF00,0.5:0000FF",
                "Dupes|0.5:FF0000,0.5:00FF00,0.5:0000FF",
                "OutOfRange|-1:FF0000,2:00FF00",
                "Single|0.3:FF0000",
                "EndsOnly|1.0:FF0000,1.0:00FF00",
                "BadBits|0.1:GGGGGG,x:FF0000,0.9:00FF00",
                "garbage",
                "",
                null,
                "NoStops|",
                "|",
                "Name|a:b,c:d"
        };
        // Of the twelve specs, the check expects exactly six usable and six null.
        int usable = 0;
        int cleanNull = 0;
        boolean ok = true;
        StringBuilder why = new StringBuilder();
        for (String spec : specs) {
            final GradientStops st;
            // Any Throwable counts as failure and is recorded with its spec, and the loop moves on
            // to the next spec.
            try {
                st = GradientStops.parseSpec(spec);
            } catch (Throwable t) {
                ok = false;
                why.append("parseSpec threw on ").append(spec).append(": ").append(t).append("; ");
                continue;
            }
            if (st == null) {
                cleanNull++;
                continue;
            }
            // Non-null stops must also build a LinearGradientPaint and leave text visible in the
            // scroller.
            String problem = paintProblem(st);
            if (problem != null) {
                ok = false;
                why.append(spec).append(": ").append(problem).append("; ");
            } else {
                usable++;
            }
        }
        check(ok && usable == 6 && cleanNull == 6, String.format(
                "#7 malformed spec strings (unsorted, duplicated, out of range, single stop, junk)"
                        + " give a paint that constructs and a scroller that still shows text, or a"
                        + " clean null -- %d usable, %d null%s",
                usable, cleanNull, why.length() == 0 ? "" : " -- " + why));

        // Arrays handed straight to the constructor must each yield stops that
        // LinearGradientPaint accepts and that still paint text.
        boolean ctorOk = true;
        StringBuilder ctorWhy = new StringBuilder();
        // Each row pairs a fractions array with a colours array handed straight to the
        // constructor, bypassing parseSpec.
        Object[][] raw = {
                // reversed
                {new float[]{1f, 0f}, new Color[]{Color.RED, Color.BLUE}},
                // all identical fractions
                {new float[]{0.5f, 0.5f, 0.5f, 0.5f}, new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}},
                // NaN and infinity among the fractions
                {new float[]{Float.NaN, 0.4f, Float.POSITIVE_INFINITY},
                        new Color[]{Color.RED, Color.GREEN, Color.BLUE}},
                // null colour
                {new float[]{0.2f, 0.3f}, new Color[]{null, Color.GREEN}},
                // stops crowding the end
                {new float[]{0.9999f, 1.0f, 1.0f, 1.0f}, new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}},
        };
        // Construction and painting are in one try, so a throw from either one fails the check
        // with its cause recorded.
        for (Object[] r : raw) {
            try {
                GradientStops st = new GradientStops("raw", (float[]) r[0], (Color[]) r[1]);
                String problem = paintProblem(st);
                if (problem != null) {
                    ctorOk = false;
                    ctorWhy.append(problem).append("; ");
                }
            } catch (Throwable t) {
                ctorOk = false;
                ctorWhy.append(t).append("; ");
            }
        }
        // No stops at all must be refused with IllegalArgumentException.
        boolean emptyRejected;
        // Any other exception type escapes this try and aborts the run.
        try {
            new GradientStops("none", new float[0], new Color[0]);
            emptyRejected = false;
        } catch (IllegalArgumentException expected) {
            emptyRejected = true;
        }
        check(ctorOk && emptyRejected, "#7 the GradientStops constructor turns reversed, all-duplicate,"
                        + " NaN/infinite, null-colour and crowded-at-1.0 stops into a valid paint, and"
                        + " rejects no stops at all with IllegalArgumentException"
                        + (ctorWhy.length() == 0 ? "" : " -- " + ctorWhy));

        // Malformed .ggr files: every one must be refused with an IOException
        // and nothing else.
        File dir = new File(SHOTS, "ggr-cases");
        // Case files are written into a subfolder of the snapshot directory, so they are kept
        // after the run.
        dir.mkdirs();
        // One well-formed segment of 13 fields in the layout described in ggrRoundTrip: left,
        // middle and right positions, left RGBA, right RGBA, blend type and colour type, running
        // from red to blue.
        String seg = "0.0 0.5 1.0 1 0 0 1 0 0 1 1 0 0";
        // A header that announces 300 segments, followed by 300 valid segment lines.
        StringBuilder many = new StringBuilder("GIMP Gradient\nName: Many\n300\n");
        for (int i = 0; i < 300; i++) many.append(seg).append('\n');
        // One valid segment, then comment lines appended until the text is at least 65636
        // characters long.
        StringBuilder huge = new StringBuilder("GIMP Gradient\nName: Huge\n1\n").append(seg).append('\n');
        while (huge.length() < 65636) huge.append("# padding padding padding\n");
        // Each pair is {file name, file text}; every one must be refused.
        String[][] ggr = {
                {"truncated", "GIMP Gradient\nName: Cut\n3\n" + seg + "\n"},
                {"no-header", "Not a gradient\n1\n" + seg + "\n"},
                {"short-line", "GIMP Gradient\nName: Short\n1\n0.0 0.5 1.0 1 0 0\n"},
                {"not-numbers", "GIMP Gradient\nName: Words\n1\na b c d e f g h i j k l m\n"},
                {"bad-count", "GIMP Gradient\nName: Count\nlots\n" + seg + "\n"},
                {"zero-segs", "GIMP Gradient\nName: Zero\n0\n"},
                {"empty", ""},
                {"too-many", many.toString()},
                {"oversized", huge.toString()},
        };
        boolean ggrOk = true;
        StringBuilder ggrWhy = new StringBuilder();
        for (String[] c : ggr) {
            // Each case is written to disk first, because fromGgr reads a File.
            File f = new File(dir, c[0] + ".ggr");
            Files.writeString(f.toPath(), c[1]);
            try {
                GradientStops.fromGgr(f);
                ggrOk = false;
                ggrWhy.append(c[0]).append(" was accepted; ");
            } catch (IOException expected) {
                // refused, as it should be
            } catch (Throwable t) {
                ggrOk = false;
                ggrWhy.append(c[0]).append(" threw ").append(t).append("; ");
            }
        }
        check(ggrOk, "#7 truncated, headerless, short, non-numeric, bad-count, empty,"
                        + " 300-segment and over-64KB .ggr files are each refused with an IOException,"
                        + " nothing else" + (ggrWhy.length() == 0 ? "" : " -- " + ggrWhy));
    }

    // null if `st` builds a LinearGradientPaint and paints text through the
    // real ScrollText; a reason otherwise.
    private static String paintProblem(GradientStops st) throws Exception {
        // Building a LinearGradientPaint first reports bad stops as a constructor failure before
        // any scroller is created.
        try {
            new LinearGradientPaint(0, 0, 0, 10, st.fractions(), st.colors());
        } catch (Throwable t) {
            return "LinearGradientPaint threw " + t;
        }
        // A horizontal scroller at 60px, 900x90, on black, using the default readiness predicate
        // of more than 200 inked pixels.
        BufferedImage img = paintScroller(ScrollStyle.HORIZONTAL, "", 60, 900, 90,
                TextFill.GRADIENT, st, Color.BLACK);
        // More than 100 non-black pixels counts as text on screen.
        return inkedAgainst(img, Color.BLACK) > 100 ? null : "the scroller painted no text";
    }

    // -------------------------------------------------------------------
    //  #8 import a synthetic .ggr
    // -------------------------------------------------------------------

    private static void ggrRoundTrip() throws Exception {
        // A two-segment file written by hand in the .ggr layout.
        File f = new File(SHOTS, "synthetic.ggr");
        // Two segments: red to white over 0 to 0.5 and white to blue over 0.5 to 1, each with its
        // midpoint at the centre of the segment.
        Files.writeString(f.toPath(), "GIMP Gradient\n"
                + "Name: Synthetic Test\n"
                + "2\n"
                // left mid right, left RGBA, right RGBA, blend type, colour type
                + "0.000000 0.250000 0.500000 1.000000 0.000000 0.000000 1.000000 1.000000 1.000000 1.000000 1.000000 0 0\n"
                + "0.500000 0.750000 1.000000 1.000000 1.000000 1.000000 1.000000 0.000000 0.000000 1.000000 1.000000 0 0 0 0\n");
        // Throws IOException if the file is refused, which stops main before finish runs.
        GradientStops g = GradientStops.fromGgr(f);

        Color[] c = g.colors();
        float[] fr = g.fractions();
        boolean increasing = true;
        // Strictly increasing: equal neighbours fail, and so does a NaN, since the comparison is
        // false.
        for (int i = 1; i < fr.length; i++) if (!(fr[i] > fr[i - 1])) increasing = false;
        // The imported stops must survive toSpec and parseSpec unchanged.
        GradientStops back = GradientStops.parseSpec(g.toSpec());
        // Printed so the spec text can be seen even when the check fails.
        System.out.println("   synthetic.ggr -> " + g.toSpec());
        // Expects six stops: red, then about (255,127,127), the midpoint of red to white, then
        // white, with blue last, fractions from exactly 0 to 1, and equality after a spec round
        // trip.
        check("Synthetic Test".equals(g.name()) && g.size() == 6
                        && c[0].equals(Color.RED)
                        && c[c.length - 1].equals(Color.BLUE)
                        && dist(c[1], new Color(0xFF, 0x7F, 0x7F)) <= 1.0
                        && c[2].equals(Color.WHITE)
                        && increasing && fr[0] == 0f && fr[fr.length - 1] == 1f
                        && g.equals(back),
                String.format("#8 a synthetic two-segment .ggr parses to its name, 6 stops (%d: two"
                        + " endpoints and a midpoint per segment), red first, blue last, the shared"
                        + " 0.5 edge separated, and survives toSpec/parseSpec unchanged", g.size()));
    }

    // -------------------------------------------------------------------
    //  Shared harness
    // -------------------------------------------------------------------

    private static BufferedImage canvas(int size) {
        // Wide enough for SAMPLE at each size, capped at 12000px: 22px gives 748 x 39, and 300px
        // gives 10200 x 484.
        int w = Math.min(size * 34, 12000);
        int h = (int) (size * 1.6) + 4;
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }

    private static Graphics2D prepared(BufferedImage img, Font f) {
        return preparedOn(img, f, Color.BLACK);
    }

    /**
     * Fills the whole image with bg first, so pixels outside the text are exactly bg, which the
     * exact-match counts rely on.
     */
    private static Graphics2D preparedOn(BufferedImage img, Font f, Color bg) {
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // The same antialiasing hints on both sides of every comparison; a mismatch here alone
        // would make pixels differ.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        return g;
    }

    // The old per-character loop paintText replaced: ColorAnimator colour,
    // setColor, then drawString one character at a time.
    private static void paintLegacyLoop(BufferedImage img, Font f, int size,
            ColorAnimator.Mode mode, long t) {
        // Black background from prepared; SAMPLE starts at x = 4 on baseline size*1.1, the same
        // place paintPrimitive uses.
        Graphics2D g2 = prepared(img, f);
        FontMetrics fm = g2.getFontMetrics();
        int xx = 4;
        int y = (int) (size * 1.1);
        int total = SAMPLE.length();
        for (int i = 0; i < total; i++) {
            char c = SAMPLE.charAt(i);
            // Orange and white with the final argument 5 match what paintPrimitive passes to
            // paintText, so both paths start from the same colour inputs.
            Color col = ColorAnimator.getColor(mode, Color.ORANGE, Color.WHITE, i, total, t, 5);
            g2.setColor(col);
            g2.drawString(String.valueOf(c), xx, y);
            // The pen moves by each character's own advance width, with no kerning between
            // characters.
            xx += fm.charWidth(c);
        }
        g2.dispose();
    }

    private static void paintPrimitive(BufferedImage img, Font f, int size, ScrollText.TextLook look,
            ColorAnimator.Mode mode, long t) {
        Graphics2D g2 = prepared(img, f);
        // Same start position, colours, mode, time and final argument as the legacy loop.
        ScrollText.paintText(g2, look, SAMPLE, 4, (int) (size * 1.1), g2.getFontMetrics(),
                Color.ORANGE, Color.WHITE, mode, t, 5);
        g2.dispose();
    }

    // The old Matrix/Wave/Flip loop: per-character setColor, then drawString.
    private static void paintLegacyPerCharColor(BufferedImage img, Font f, int size) {
        // Draws the reference for paintGlyphRunPerChar: the same positions as the legacy loop, but
        // colours from perCharColor.
        Graphics2D g2 = prepared(img, f);
        FontMetrics fm = g2.getFontMetrics();
        int x = 4;
        int y = (int) (size * 1.1);
        for (int i = 0; i < SAMPLE.length(); i++) {
            char c = SAMPLE.charAt(i);
            g2.setColor(perCharColor(i));
            g2.drawString(String.valueOf(c), x, y);
            x += fm.charWidth(c);
        }
        g2.dispose();
    }

    /**
     * One paintGlyphRun call per character, with the pen x coming back from each call.
     */
    private static void paintGlyphRunPerChar(BufferedImage img, Font f, int size,
            ScrollText.TextLook look) {
        Graphics2D g2 = prepared(img, f);
        FontMetrics fm = g2.getFontMetrics();
        int x = 4;
        int y = (int) (size * 1.1);
        for (int i = 0; i < SAMPLE.length(); i++) {
            // paintGlyphRun's return value is the next pen x, taking the place of the legacy
            // loop's charWidth step.
            x = ScrollText.paintGlyphRun(g2, look, String.valueOf(SAMPLE.charAt(i)),
                    x, y, fm, perCharColor(i));
        }
        g2.dispose();
    }

    // Twelve hues repeating along the string.
    private static Color perCharColor(int i) {
        // Saturation 0.8 and full brightness; index 3 gives hue 0.25, and index 15 repeats it.
        return new Color(Color.HSBtoRGB((i % 12) / 12f, 0.8f, 1f));
    }

    /**
     * The background here must stay (20,30,60); the default-style checks in main compare against
     * that exact colour.
     */
    private static BufferedImage paintScroller(ScrollStyle style, String family, int fontPx, int w, int h)
            throws Exception {
        // SOLID fill on the default panel blue.
        return paintScroller(style, family, fontPx, w, h,
                TextFill.SOLID, null, new Color(20, 30, 60));
    }

    // Ready once more than 200 pixels differ from the background.
    private static BufferedImage paintScroller(ScrollStyle style, String family, int fontPx, int w, int h,
            TextFill fill, GradientStops stops, Color bg) throws Exception {
        // Exact-colour counting, so antialiased edge pixels count as inked as well.
        return paintScroller(style, family, fontPx, w, h, fill, stops, bg,
                im -> inkedAgainst(im, bg) > 200, 4000);
    }

    private static BufferedImage paintScroller(ScrollStyle style, String family, int fontPx, int w, int h,
            TextFill fill, GradientStops stops, Color bg,
            Predicate<BufferedImage> ready, long maxWaitMs) throws Exception {
        // Adds a hook that does nothing.
        return paintScroller(style, family, fontPx, w, h, fill, stops, bg, ready, maxWaitMs, st -> {});
    }

    private static BufferedImage paintScroller(ScrollStyle style, String family, int fontPx, int w, int h,
            TextFill fill, GradientStops stops, Color bg,
            Predicate<BufferedImage> ready, long maxWaitMs,
            Consumer<ScrollText> extra) throws Exception {
        // The scroller starts with empty text at width w; the setters below configure it before
        // any frame is painted.
        ScrollText st = new ScrollText("", w);
        try {
            st.setStyle(style);
            st.setFontFamily(family);
            st.setTextColor(Color.ORANGE);
            st.setBackgroundColor(bg);
            st.setTextFill(fill);
            st.setGradientStops(stops);
            st.setFontSize(fontPx);
            // Runs after the look setters so that settings made by the hook, such as the stroke,
            // are not overwritten.
            extra.accept(st);
            List<ScrollEntry> es = new ArrayList<>();
            // Each literal contains " - ", so indexOf never returns -1 and the split cannot fail.
            for (String s : new String[]{"Robert - Bohemian Rhapsody", "Dana - Jolene", "Sam - Africa"}) {
                ScrollEntry e = new ScrollEntry();
                int d = s.indexOf(" - ");
                e.singerName = s.substring(0, d);
                e.songTitle = s.substring(d + 3);
                e.waitMinutes = -1;
                es.add(e);
            }
            st.setEntries(es);

            // The size is set after the entries and before the first paint.
            st.setSize(w, h);
            // Frames are painted every 100ms until the predicate holds or the
            // wait runs out.
            BufferedImage img = null;
            long deadline = System.currentTimeMillis() + maxWaitMs;
            // A do-while, so at least one frame is painted even when maxWaitMs is 0.
            do {
                img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                st.paint(g);
                g.dispose();
                if (ready.test(img)) return img;
                Thread.sleep(100);
            } while (System.currentTimeMillis() < deadline);
            return img; // correctness is judged by the caller's check, not here
        } finally {
            // stopRequest runs even when a setter or paint throws.
            st.stopRequest();
        }
    }

    /**
     * Iterates a's dimensions, so b must be at least as large; every caller passes two canvases of
     * the same size.
     */
    private static long differingPixels(BufferedImage a, BufferedImage b) {
        long n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    // Pixels that are not black.
    private static long inkedPixels(BufferedImage a) {
        return inkedAgainst(a, Color.BLACK);
    }

    /**
     * getRGB on a TYPE_INT_RGB image returns opaque pixels, matching bg.getRGB() for opaque
     * colours; any other value counts as ink.
     */
    private static long inkedAgainst(BufferedImage a, Color bg) {
        long n = 0;
        int bgRgb = bg.getRGB();
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != bgRgb) n++;
        return n;
    }

    // Distance in RGB from `c` to the segment between colours `a` and `b`:
    // a blend of the two lies on it, a third colour lies off it.
    private static double distanceFromSegment(Color c, Color a, Color b) {
        // Projects c onto the line from a to b, clamps the projection to the segment, and returns
        // the straight-line distance. With a (20,30,60) and b (255,200,0), (137.5,115,30) lies on
        // the segment with distance 0.
        double[] p = {c.getRed(), c.getGreen(), c.getBlue()};
        double[] s = {a.getRed(), a.getGreen(), a.getBlue()};
        double[] e = {b.getRed(), b.getGreen(), b.getBlue()};
        double[] d = {e[0] - s[0], e[1] - s[1], e[2] - s[2]};
        // When a equals b, t stays 0 and the result is the plain distance to a.
        double len2 = d[0] * d[0] + d[1] * d[1] + d[2] * d[2];
        double t = len2 == 0 ? 0 : ((p[0] - s[0]) * d[0] + (p[1] - s[1]) * d[1] + (p[2] - s[2]) * d[2]) / len2;
        t = Math.max(0, Math.min(1, t));
        double dx = p[0] - (s[0] + t * d[0]);
        double dy = p[1] - (s[1] + t * d[1]);
        double dz = p[2] - (s[2] + t * d[2]);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Euclidean distance in RGB, from 0 to about 441.7 for black against white.
     */
    private static double dist(Color a, Color b) {
        int dr = a.getRed() - b.getRed();
        int dg = a.getGreen() - b.getGreen();
        int db = a.getBlue() - b.getBlue();
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * An empty list gives black, since the sums stay 0 and n is clamped to 1.
     */
    private static Color average(List<Color> cs) {
        long r = 0, g = 0, b = 0;
        for (Color c : cs) {
            r += c.getRed();
            g += c.getGreen();
            b += c.getBlue();
        }
        int n = Math.max(1, cs.size());
        // Integer division truncates each channel average.
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /**
     * Masks off alpha, so the string is always six hex digits.
     */
    private static String hex(Color c) {
        return String.format("#%06X", c.getRGB() & 0xFFFFFF);
    }

    /**
     * Used in snapshot file names.
     */
    private static String slug(Font f) {
        return f.getFamily().replace(' ', '-').toLowerCase();
    }

    /**
     * The path is resolved against the working directory. Font.createFont returns a 1pt plain
     * font, so every use derives a bold font at the wanted size.
     */
    private static Font loadSalade() throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, new File("lib/salade.ttf"));
    }

    /**
     * Any failure is only printed; a missing snapshot never changes the pass or fail counts.
     */
    private static void write(BufferedImage img, String name) {
        try {
            ImageIO.write(img, "png", new File(SHOTS, name + ".png"));
        } catch (Exception e) {
            System.out.println("   (shot " + name + " not written: " + e + ")");
        }
    }

    /**
     * Reports passed + failed as the total number of checks run.
     */
    private static void finish() {
        System.out.println();
        System.out.println("   shots -> " + SHOTS.getAbsolutePath());
        System.out.println(failed == 0
                ? "ALL PASSED (" + passed + " checks)"
                : failed + " FAILED of " + (passed + failed));
        // Flushes standard output before halting, so the summary lines are written out first.
        System.out.flush();
        // Halt rather than exit: no shutdown hooks run once the verdicts are out.
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }
}

/*
 * Runs a command-line self-check of the skin pack system. It writes skin folders and PNG images
 * into a temporary directory and points a SkinPackLoader at a bundled root and a user root. It
 * then loads packs and compares the parts, layers, tokens, overrides, meter fills and report lines
 * that come back with what each fixture implies. Every assertion goes through check, which prints
 * a PASS or FAIL row and bumps one of two static counters, and main turns the failure count into
 * the exit status. Later sections also read real packs from a relative skins folder, so those
 * results depend on the working directory.
 */
package DrabeRel.Skin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Plain checks for skin packs.
 *
 * Run from the command line; exits non-zero on any failure. The fixtures are written by this test
 * into a temporary folder.
 */
public class SkinPackTest {

    /**
     * Shared tallies for the whole run. They are static and never reset, so they only make sense
     * for one call of main per JVM.
     */
    private static int pass = 0, fail = 0;

    /**
     * Prints one aligned row: the status, then the name left-justified in a 66-character column,
     * then the detail, with null shown as empty. Only the boolean decides which counter grows. The
     * detail is for the reader, and is often the actual value that was compared.
     */
    private static void check(String name, boolean ok, String detail) {
        System.out.println(String.format("  [%s] %-66s %s", ok ? "PASS" : "FAIL", name, detail == null ? "" : detail));
        if (ok) {
            pass++;
        } else {
            fail++;
        }
    }

    /**
     * Shorthand for checks with nothing extra to print. The empty detail prints the same as a null
     * one.
     */
    private static void check(String name, boolean ok) {
        check(name, ok, "");
    }

    public static void main(String[] args) throws Exception {
        // The folder is created with a "qup-skinpack" prefix and is not deleted anywhere here, so
        // each run's fixtures stay on disk.
        File root = Files.createTempDirectory("qup-skinpack").toFile();
        try {
            run(root);
        } catch (Throwable t) {
            // Anything thrown out of run counts as one more failure. A crash part-way through
            // therefore still exits non-zero, and the summary covers only the checks that ran
            // before it.
            fail++;
            System.out.println("FATAL: " + t);
            t.printStackTrace(System.out);
        }
        System.out.println(pass + " passed, " + fail + " failed");
        // Exit status is 0 only when no check failed and nothing was thrown; otherwise it is 1.
        System.exit(fail == 0 ? 0 : 1);
    }

    /**
     * Sections run in a fixed order and share state. The loader is used throughout, v1 is reused
     * at the end to recolour a SkinTheme, and mp feeds both the meter-fill and knob-arc sections.
     * Several checks dereference a part without a null guard, so a missing part throws and skips
     * every later section through main's catch.
     */
    private static void run(File root) throws Exception {
        File bundled = new File(root, "bundled");
        File user = new File(root, "user");
        // Fixtures are written before the loader is built, so every pack folder already exists
        // when it is asked for.
        writeFixtures(bundled, user);
        // Root order matters: bundled comes first, and the discovery check expects an id found in
        // both roots to come from the bundled folder.
        SkinPackLoader loader = new SkinPackLoader(List.of(bundled, user));

        System.out.println("== discovery ==");
        Map<String, SkinPackLoader.Found> av = loader.available();
        // containsAll rather than equals, so the extra fixture packs (meters, meters-plain,
        // meters-split) do not make this fail. The detail prints the full key set.
        check("every pack with a skin.json is found, by id",
                av.keySet().containsAll(List.of("steel-v1", "steel-v2", "steel-child",
                        "loop-a", "loop-b", "broken", "future", "gaps", "user-only")),
                av.keySet().toString());
        // steel-v2 exists in both roots; the user copy is the spoof with name "spoof". The found
        // folder's parent must be the bundled root.
        check("an id in both roots is the bundled one", av.get("steel-v2").dir.getParentFile().equals(bundled));

        System.out.println("== v1 (the art brief's shape) ==");
        // The second argument is the DJ flag, the same one the required-components loop toggles.
        // v1 is loaded with it off.
        SkinPack v1 = loader.load("steel-v1", false);
        System.out.println(v1.report.toLog(v1.id));
        // steel-v1 has a "version" key and no "format" key, and sourceFormat must record that it
        // was read as the first shape.
        check("v1 loads", !v1.report.isFatal() && v1.sourceFormat == 1, v1.toString());
        SkinPart plate = v1.parts.get("plate.main");
        // plate.main declares texture, sheen and frame as separate keys. The expected modes follow
        // that key order: TILE, STRETCH, NINE. The detail prints the actual layers, or "no plate"
        // when the part is absent.
        check("texture/sheen/frame become tile, stretch, nine layers",
                plate != null && modes(plate.layers("normal")).equals(
                        List.of(SkinLayer.Mode.TILE, SkinLayer.Mode.STRETCH, SkinLayer.Mode.NINE)),
                plate == null ? "no plate" : plate.layers("normal").toString());
        SkinPart btn = v1.parts.get("button");
        // The five state names from the fixture must all be present. The hover layer must carry
        // the part-level insets [5,5,5,5], so part-wide keys are expected on each state's layer.
        check("one nine layer per state, with the part's insets",
                btn != null && btn.states.keySet().containsAll(
                        List.of("normal", "hover", "pressed", "disabled", "active"))
                        && btn.layers("hover").get(0).mode == SkinLayer.Mode.NINE
                        && Arrays.equals(btn.layers("hover").get(0).insets, new int[]{5, 5, 5, 5}));
        // shadowPad [0,1,2,1] must appear unchanged, and in the same order, as the first normal
        // layer's overflow.
        check("shadowPad becomes the layer's overflow",
                btn != null && Arrays.equals(btn.layers("normal").get(0).overflow, new int[]{0, 1, 2, 1}));
        // This is reference equality. No focused state is declared, and the check expects the very
        // same list object that normal returns, not an equal copy.
        check("a state the part lacks paints as normal",
                btn != null && btn.layers("focused") == btn.layers("normal"));
        SkinPart knob = v1.parts.get("knob.40");
        // In v1 the base and indicator keys become named slots. The indicator's first layer must
        // be ROTATE with pivot [20,20], and the fixture's sweepDegrees 270 must be readable
        // through props under "sweep".
        check("base/indicator become slots; the indicator rotates about its pivot",
                knob != null && knob.slots.containsKey("base")
                        && knob.slots.get("indicator").get(0).mode == SkinLayer.Mode.ROTATE
                        && Arrays.equals(knob.slots.get("indicator").get(0).pivot, new int[]{20, 20})
                        && knob.props.optInt("sweep") == 270);
        // png writes every fixture image under 1x/ and a doubled twin under 2x/. The layer's two
        // files must point into those folders.
        check("images resolve to 1x/ and 2x/",
                btn != null && btn.layers("normal").get(0).file1x.getParentFile().getName().equals("1x")
                        && btn.layers("normal").get(0).file2x.getParentFile().getName().equals("2x"));
        // "#FFFFFF66" has eight digits, so the last pair is alpha. 0x66 must survive parsing
        // rather than the colour coming back opaque.
        check("8-digit colours keep their alpha",
                v1.color("text.plate.engrave") != null
                        && v1.color("text.plate.engrave").getAlpha() == 0x66);

        System.out.println("== v2 ==");
        // Loaded with DJ on, so the dj.* overrides in steel-v2 are in play for the resolve checks
        // below.
        SkinPack v2 = loader.load("steel-v2", true);
        System.out.println(v2.report.toLog(v2.id));
        check("v2 loads", !v2.report.isFatal() && v2.sourceFormat == 2);
        SkinPart b2 = v2.parts.get("button");
        // normal uses the {"layers": [...]} form: shadow image, face image, then a gradient
        // effect. Index 2 must therefore be the effect, which also means image and effect layers
        // share one list in file order.
        check("layer lists per state, image and effect layers",
                b2 != null && b2.layers("normal").size() == 3
                        && b2.layers("normal").get(2).effect.equals("gradient"));
        // Reads by position. In active, index 1 is outerGlow with tier standard, and index 2 is
        // pulse with tier full and fallback "static".
        check("effect tiers: static = Standard, pulse = Full",
                b2 != null && b2.layers("active").get(1).tier == SkinLayer.Tier.STANDARD
                        && b2.layers("active").get(2).tier == SkinLayer.Tier.FULL
                        && "static".equals(b2.layers("active").get(2).fallback));
        // radius 6 from the JSON must be kept as an Integer in params. Integer.valueOf(6).equals
        // would be false if it were stored as a Long or Double.
        check("an effect keeps its parameters", b2 != null
                && Integer.valueOf(6).equals(b2.layers("active").get(1).params.get("radius")));
        // steel-v2 has an empty "layouts" object. Exactly one warning may mention it: none fails,
        // and so does more than one.
        check("\"layouts\" is accepted and ignored, with one warning",
                v2.report.warnings().stream().filter(w -> w.contains("layouts")).count() == 1);

        System.out.println("== overrides ==");
        // Base colours, read without any component override, for comparison with per-component
        // results.
        Color accent = v2.color("accent");
        Color deckB = v2.color("deck.b");
        // dj.b.pad.3 matches the override key dj.b.pad.*. Its tokens map accent to the token name
        // deck.b, so the resolved accent must equal deck.b's colour. The detail prints the hex
        // actually returned.
        check("a wildcard override retokens matching ids",
                v2.resolve("dj.b.pad.3", SkinKind.PAD).color("accent").equals(deckB),
                SkinPack.toHex(v2.resolve("dj.b.pad.3", SkinKind.PAD).color("accent")));
        // dj.a.pad.3 does not match dj.b.pad.*, and steel-v2 has no other token override, so
        // accent stays the base #3AA0FF.
        check("...and leaves the rest alone",
                v2.resolve("dj.a.pad.3", SkinKind.PAD).color("accent").equals(accent));
        // steel-v2 has a part literally named dj.a.play. The resolved part must be that exact
        // object, not the button part the TRANSPORT_BUTTON kind would otherwise give.
        check("a part named by the component id beats the kind's part",
                v2.resolve("dj.a.play", SkinKind.TRANSPORT_BUTTON).part == v2.parts.get("dj.a.play"));
        // dj.b.mode.fx matches dj.*.mode.*, whose override names the part "pad". That must win
        // even though the kind is TOGGLE.
        check("an override can name the part for its ids",
                v2.resolve("dj.b.mode.fx", SkinKind.TOGGLE).part == v2.parts.get("pad"));
        // karaoke.play has no part of its own and matches no override, so the lookup goes by kind
        // and is expected to land on "button".
        check("else the kind's most specific part the skin has",
                v2.resolve("karaoke.play", SkinKind.TRANSPORT_BUTTON).part == v2.parts.get("button"));

        System.out.println("== inheritance ==");
        // steel-child sits in the user root but names steel-v2, from the bundled root, as its
        // parent.
        SkinPack child = loader.load("steel-child", false);
        System.out.println(child.report.toLog(child.id));
        // ancestry lists only the parents, here just steel-v2, not the child's own id.
        check("the child loads over its parent", !child.report.isFatal()
                && child.ancestry.equals(List.of("steel-v2")));
        // The child sets accent to #FF3366 over the parent's #3AA0FF. toHex is compared as
        // upper-case digits with a leading '#'.
        check("the child's token wins", SkinPack.toHex(child.color("accent")).equals("#FF3366"));
        check("the parent's other tokens and parts carry over",
                child.color("deck.b") != null && child.parts.containsKey("button")
                        && child.parts.containsKey("knob.40"));
        // The child's button only declares hover, so normal must be inherited. Both packs have a
        // btn-face.png, so only the folder in the path shows which pack it came from.
        check("inherited images resolve in the parent's folder",
                child.parts.get("button").layers("normal").get(0).file1x.getPath().contains("steel-v2"));
        // hover comes from the child and pressed from the parent. The button part is expected to
        // merge state by state rather than be replaced whole.
        check("the child can replace one state and keep the rest",
                child.parts.get("button").layers("hover").get(0).file1x.getPath().contains("steel-child")
                        && child.parts.get("button").layers("pressed").get(0).file1x.getPath().contains("steel-v2"));

        System.out.println("== broken skins ==");
        // loop-a inherits loop-b, which inherits loop-a. The fatal message must contain "loop".
        SkinPack loop = loader.load("loop-a", false);
        check("an inheritance loop is fatal and named", loop.report.isFatal()
                && loop.report.fatal().contains("loop"), loop.report.fatal());
        // The fixture text stops after "parts": { with the object left open.
        SkinPack broken = loader.load("broken", false);
        check("a skin.json that is not JSON is fatal", broken.report.isFatal()
                && broken.report.fatal().contains("not valid JSON"), broken.report.fatal());
        // loadOrDefault must return the pack with id "default" while keeping broken's fatal
        // report. The detail shows only the first log line.
        SkinPack fb = loader.loadOrDefault("broken", false);
        check("loadOrDefault gives the default skin, saying why",
                fb.id.equals("default") && fb.report.isFatal(), fb.report.toLog("broken").split("\n")[0]);
        // future declares format 3, above the two shapes this test exercises.
        SkinPack fut = loader.load("future", false);
        check("a newer format is refused", fut.report.isFatal()
                && fut.report.fatal().contains("newer"), fut.report.fatal());
        // No folder "nope" exists in either root. load must still return a pack with a fatal
        // report rather than throw.
        check("an uninstalled skin is fatal", loader.load("nope", false).report.isFatal());

        System.out.println("== validation and fallback ==");
        // Problems are errors that drop something; warnings leave the pack as is. The checks below
        // rely on that split.
        SkinPack gaps = loader.load("gaps", false);
        System.out.println(gaps.report.toLog(gaps.id));
        List<String> probs = gaps.report.problems();
        // has needs every fragment in one line. b-hover-missing.png is never written, so hover is
        // removed, while button survives because normal's b.png exists.
        check("a missing image drops that state and is reported",
                has(probs, "hover", "missing")
                        && gaps.parts.containsKey("button") && !gaps.parts.get("button").states.containsKey("hover"));
        // knob.32's only state, normal, points at gone.png, which is never written. Losing normal
        // must drop the whole part.
        check("a part whose normal state is gone is dropped",
                has(probs, "knob.32", "normal") && !gaps.parts.containsKey("knob.32"));
        // w.png is 10x10 with insets of 6 on every side. Since 6 + 6 = 12 is more than 10 in both
        // directions, there is no centre to stretch, and the part must go.
        check("insets that leave no centre drop the part",
                has(probs, "well", "no centre") && !gaps.parts.containsKey("well"));
        check("an unknown effect is reported", has(probs, "sparkle"));
        // tab-normal.png is written with png1x only. The warning must name the file and "@2x", and
        // the tab part must still load.
        check("a missing @2x twin is only a warning",
                has(gaps.report.warnings(), "tab-normal.png", "@2x") && gaps.parts.containsKey("tab"));
        // In button, b.png is 12x12 and b-big.png is 16x12. The warning about unequal state sizes
        // is matched by the fragment "jump".
        check("state images of different sizes are a warning", has(gaps.report.warnings(), "jump"));
        // loop.a aliases loop.b, which aliases loop.a again, so neither resolves to a colour;
        // loop.a must be dropped.
        check("a token that loops is dropped",
                has(probs, "token loop.a") && !gaps.tokens.containsKey("loop.a"));
        // "#GG0000" contains non-hex digits.
        check("a bad colour is dropped", has(probs, "token bad") && !gaps.tokens.containsKey("bad"));
        // Reloaded with DJ on, because dj.a.eq.hi is only required in DJ mode. It must appear
        // among the fallbacks.
        check("the dropped knob part leaves DJ's knobs on the default look",
                loader.load("gaps", true).report.fallbacks().containsKey("dj.a.eq.hi"));

        System.out.println("== required components ==");
        // Runs the same checks for karaoke (false) and then DJ (true).
        for (boolean dj : new boolean[]{false, true}) {
            String mode = dj ? "DJ" : "karaoke";
            List<String> unknown = new ArrayList<>();
            for (String id : SkinRequired.all(dj)) {
                // Collects ids that map to no kind, so the detail can list them.
                if (SkinRequired.kindOf(id) == null) {
                    unknown.add(id);
                }
            }
            check(mode + ": every required id has a kind", unknown.isEmpty(),
                    SkinRequired.all(dj).size() + " ids" + (unknown.isEmpty() ? "" : ", unknown " + unknown));

            // steel-v2 dresses button, knob, pad and transport parts but not every kind, so some
            // fallbacks are expected.
            SkinPack only = loader.load("steel-v2", dj);
            Map<String, List<String>> by = only.report.fallbacksByReason();
            boolean textFree = only.report.fallbacks().keySet().stream()
                    .noneMatch(id -> SkinRequired.kindOf(id) == SkinKind.TEXT);
            // Passes only when at least one reason group exists and no fallback id is of kind
            // TEXT. The map's contents are not inspected further.
            check(mode + ": undressed kinds fall back, text never does",
                    !by.isEmpty() && textFree, only.report.fallbacks().size() + " on the default look");
            // steel-v2 has a button part, so no required id of kind BUTTON may fall back.
            check(mode + ": dressed kinds do not fall back",
                    only.report.fallbacks().keySet().stream()
                            .noneMatch(id -> SkinRequired.kindOf(id) == SkinKind.BUTTON));
        }

        System.out.println("== meter fills (Part 5b) ==");
        // The meters pack is loaded in DJ mode so that its dj.b.* override exists for tokensFor
        // below.
        SkinPack mp = loader.load("meters", true);
        System.out.println(mp.report.toLog(mp.id));
        // Parses a part's fill; seg.* slots on the part imply segments.
        BiFunction<String, String, SkinMeterFill> fillOf = (part, id) -> {
            // get returns null for an unknown part name, and the next line would then throw.
            // Callers pass only names the meters fixture defines.
            SkinPart pt = mp.parts.get(part);
            // Any one key starting with "seg." is enough. The loop does not stop early, but the
            // result is the same.
            boolean seg = false;
            for (String k : pt.slots.keySet()) {
                if (k.startsWith("seg.")) {
                    seg = true;
                }
            }
            // opt("fill") can be absent; the generic meter part has none. parse receives the
            // pack's base tokens, not a component's overridden ones.
            return SkinMeterFill.parse(pt.props.opt("fill"), seg, mp.tokens, null, part);
        };

        // The second argument is only a label here; fillOf ignores it. meter.spectrum's fill lists
        // 16 bare hex strings with no positions.
        SkinMeterFill spec = fillOf.apply("meter.spectrum", "karaoke.spectrum");
        // Bare colours mean even spacing. banded and grid come straight from the fixture's true
        // and false, and all 16 stops must survive.
        check("a bare colour list is an even, banded gradient",
                spec.style == SkinMeterFill.Style.GRADIENT && spec.banded && spec.even
                        && spec.colors.length == 16 && !spec.grid, spec.colors.length + " stops");
        Function<String, Color> res = t -> mp.color(t);
        // With 16 even bands each band covers 1/16 = 0.0625. So 0.01 lies in the first band and
        // 0.99 in the last, and banded mode must return those stop colours exactly, with no
        // blending.
        check("banded: the bottom band is the first colour, the top band the last",
                SkinPack.toHex(spec.colorAt(0.01f, res)).equals("#188408")
                        && SkinPack.toHex(spec.colorAt(0.99f, res)).equals("#EF3110"));

        // meter.vu's stops carry explicit positions 0.0, 0.70, 0.85 and 1.0, so even must be
        // false.
        SkinMeterFill vu = fillOf.apply("meter.vu", "mix.vu");
        // unlit 0.18 is compared within 1e-6 because it is held as a float.
        check("[position, colour] pairs with token colours, unlit and peak",
                vu.style == SkinMeterFill.Style.GRADIENT && !vu.even
                        && Math.abs(vu.unlitDim - 0.18f) < 1e-6 && "fill".equals(vu.peak));
        // 0.775 is exactly halfway between the stops at 0.70 (meter.green, #38D13F) and 0.85
        // (meter.amber, #FFB000). A linear blend puts red near (0x38 + 0xFF) / 2, about 0x9B, so
        // anything strictly between the two reds passes.
        Color mid = vu.colorAt(0.775f, res);
        check("smooth: colour between two stops is interpolated",
                mid != null && mid.getRed() > 0x38 && mid.getRed() < 0xFF, SkinPack.toHex(mid));

        // Token stops are the channel's colours: a DJ override recolours them.
        Map<String, String> mB = mp.tokensFor("dj.b.spectrum"), mA = mp.tokensFor("dj.a.spectrum");
        // vu was parsed once with base tokens, yet colorAt resolves token names through the
        // function it is given at call time. At 0 the stop is meter.green, which the dj.b.*
        // override makes #0000FF. dj.a.spectrum matches no override and keeps #38D13F.
        check("token stops follow a component's override (dj.b.*)",
                SkinPack.toHex(vu.colorAt(0f, t -> mp.color(t, mB))).equals("#0000FF")
                        && SkinPack.toHex(vu.colorAt(0f, t -> mp.color(t, mA))).equals("#38D13F"));

        // The generic meter part has no fill key, only the slot seg.h.green.on.
        SkinMeterFill seg = fillOf.apply("meter", "mix.vu");
        check("seg.* slots and no fill imply segments (grid off)",
                seg.style == SkinMeterFill.Style.SEGMENTS && !seg.grid);

        List<String> mprobs = mp.report.problems();
        // The problem comes from loading. fillOf reparses on each call, and an unknown style must
        // give SOLID with valid false.
        check("an unknown style is a problem, and falls back to solid",
                has(mprobs, "meter.badstyle", "sparkle")
                        && fillOf.apply("meter.badstyle", "x").style == SkinMeterFill.Style.SOLID
                        && !fillOf.apply("meter.badstyle", "x").valid);
        // "stops": [] with style gradient.
        check("a gradient with no stops is a problem",
                has(mprobs, "meter.nostops", "no stops"));
        // The first stop is at 0.5 and the second at 0.2.
        check("stops out of order are a problem", has(mprobs, "meter.order", "out of order"));
        // "shimmer" is an extra key in a solid fill. It must only warn, naming both the part and
        // the key.
        check("an unknown key in a fill is a warning",
                has(mp.report.warnings(), "meter.odd", "shimmer"));

        // meters-split defines meter.spectrum and meter.vu but no generic meter. Those two alone
        // must keep every METER-kind required id off the fallback list.
        check("specific meter parts alone dress every meter (no fallback)",
                loader.load("meters-split", true).report.fallbacks().keySet().stream()
                        .noneMatch(i -> SkinRequired.kindOf(i) == SkinKind.METER));
        // The part a flavour reads its fill from: the id's own part, then the flavour's
        // own part, then the generic meter part.
        SkinPack split = loader.load("meters-split", true);
        // meterPart takes a component id and a flavour. Each flavour must pick its own specific
        // part, in both the meters and meters-split packs.
        check("a spectrum reads meter.spectrum, a VU meter.vu (by class)",
                mp.meterPart("karaoke.spectrum", "spectrum").name.equals("meter.spectrum")
                        && mp.meterPart("mix.vu", "vu").name.equals("meter.vu")
                        && split.meterPart("mic.1.vu", "vu").name.equals("meter.vu"));
        // meters-plain has no meter.vu, so the vu flavour falls to meter. A null flavour gives
        // meter even in mp, where meter.vu exists.
        check("no specific part: meter; no flavour: meter",
                loader.load("meters-plain", true).meterPart("mix.vu", "vu").name.equals("meter")
                        && mp.meterPart("mix.vu", null).name.equals("meter"));
        // meters-plain has a part named exactly dj.mixer.vu, and it must be chosen over meter.
        check("a meter's own id part wins",
                loader.load("meters-plain", true).meterPart("dj.mixer.vu", "vu").name.equals("dj.mixer.vu"));

        System.out.println("== knob arcs (Part 5b, brief section 6) ==");
        // Same idea as fillOf, but arcs read the "arc" key. parseArc takes no segments flag.
        Function<String, SkinMeterFill> arcOf =
                part -> SkinMeterFill.parseArc(
                        mp.parts.get(part).props.opt("arc"), mp.tokens, null, part);
        SkinMeterFill ring = arcOf.apply("knob.52");
        // knob.52's arc declares cells 11, unlit 0.18 and three stops. All must parse, and the arc
        // must stay valid despite its peak key.
        check("an arc parses like a fill, with cells and unlit",
                ring != null && ring.valid && ring.style == SkinMeterFill.Style.GRADIENT
                        && ring.cells == 11 && Math.abs(ring.unlitDim - 0.18f) < 1e-6
                        && ring.colors.length == 3);
        // knob.52 sets "peak", which arcs do not use. It must become a warning naming the part,
        // not a problem.
        check("peak in an arc is a warning (meters only)",
                has(mp.report.warnings(), "knob.52", "meters only"));
        // This is the meters pack's knob.32, not the gaps one. Its arc asks for segments, which
        // must be reported and must parse as an invalid SOLID.
        check("an arc can't use segments: a problem, and solid",
                has(mprobs, "knob.32", "segments")
                        && arcOf.apply("knob.32").style == SkinMeterFill.Style.SOLID
                        && !arcOf.apply("knob.32").valid);
        // "part knob:" includes the colon, so lines about knob.52 or knob.32 do not match. Only
        // the plain knob part, with cells 2.5, can satisfy it.
        check("cells must be a whole number",
                has(mprobs, "part knob:", "cells"));
        // meter.vu has no arc key, so parseArc must return null.
        check("no arc: null (today's arc)", arcOf.apply("meter.vu") == null);
        Map<String, String> kB = mp.tokensFor("dj.b.eq.hi");
        // dj.b.eq.hi matches dj.b.*, whose override sets meter.green to #0000FF. ring's first stop
        // is meter.green, so position 0 must come out blue.
        check("arc stops follow a knob's override (dj.b.*)",
                SkinPack.toHex(ring.colorAt(0f, t -> mp.color(t, kB))).equals("#0000FF"));

        System.out.println("== the bundled Brushed Steel pack ==");
        // Relative path: it resolves against the process's working directory.
        File bs = new File("skins/brushed-steel/skin.json");
        // A missing pack is counted as one failure, not skipped, so running from the wrong folder
        // shows up in the exit status.
        if (!bs.isFile()) {
            check("skins/brushed-steel is in the tree", false, bs.getAbsolutePath());
        } else {
            // A second loader with a single root, kept apart from the temporary fixtures.
            SkinPackLoader real = new SkinPackLoader(List.of(new File("skins")));
            for (boolean dj : new boolean[]{false, true}) {
                SkinPack p = real.load("brushed-steel", dj);
                String mode = dj ? "DJ" : "karaoke";
                // Prints the full log only when there is a problem or warning to read.
                if (!p.report.isClean() || !p.report.warnings().isEmpty()) {
                    System.out.println(p.report.toLog(p.id));
                }
                check(mode + ": Brushed Steel loads with no problem",
                        !p.report.isFatal() && p.report.problems().isEmpty(),
                        p.parts.size() + " parts, " + p.tokens.size() + " tokens");
                check(mode + ": ...and no warning",
                        p.report.warnings().isEmpty(), p.report.warnings().size() + " warnings");
                // An empty fallbacks map means every required id for this mode found a part.
                check(mode + ": every required component is dressed (verification 2)",
                        p.report.fallbacks().isEmpty(), p.report.fallbacks().size() + " on the default look");
            }
            SkinPack p = real.load("brushed-steel", true);
            // window.deckA.close, asked for as a BUTTON, must resolve to the titlebar.button part
            // object.
            check("title-bar buttons get the title-bar button art",
                    p.resolve("window.deckA.close", SkinKind.BUTTON).part == p.parts.get("titlebar.button"));
            // The two decks must differ: dj.b.play resolves accent to #FFB000 and dj.a.play to
            // #3AA0FF.
            check("Deck B takes the amber accent",
                    SkinPack.toHex(p.resolve("dj.b.play", SkinKind.TRANSPORT_BUTTON).color("accent")).equals("#FFB000")
                            && SkinPack.toHex(p.resolve("dj.a.play", SkinKind.TRANSPORT_BUTTON).color("accent")).equals("#3AA0FF"));
        }

        System.out.println("== the bundled 1997 Mp3 Player pack ==");
        // Same checks as the Brushed Steel section, for a second bundled pack.
        if (!new File("skins/mp3-player-1997/skin.json").isFile()) {
            check("skins/mp3-player-1997 is in the tree", false,
                    new File("skins/mp3-player-1997").getAbsolutePath());
        } else {
            SkinPackLoader real = new SkinPackLoader(List.of(new File("skins")));
            for (boolean dj : new boolean[]{false, true}) {
                SkinPack p = real.load("mp3-player-1997", dj);
                String mode = dj ? "DJ" : "karaoke";
                if (!p.report.isClean() || !p.report.warnings().isEmpty()) {
                    System.out.println(p.report.toLog(p.id));
                }
                check(mode + ": 1997 Mp3 Player loads with no problem",
                        !p.report.isFatal() && p.report.problems().isEmpty(),
                        p.parts.size() + " parts, " + p.tokens.size() + " tokens");
                check(mode + ": ...and no warning",
                        p.report.warnings().isEmpty(), p.report.warnings().size() + " warnings");
                check(mode + ": every required component is dressed",
                        p.report.fallbacks().isEmpty(), p.report.fallbacks().size() + " on the default look");
            }
            SkinPack p = real.load("mp3-player-1997", false);
            // Only checks that both parts exist; their fills are not parsed here.
            check("its analyser and VU declare fills",
                    p.parts.get("meter.spectrum") != null && p.parts.get("meter.vu") != null);
            // The pack-level text.button token, with no component override.
            check("its grey buttons take the dark button ink",
                    SkinPack.toHex(p.color("text.button")).equals("#141418"));
        }

        System.out.println("== the default skin ==");
        // The default pack is built in code, not loaded from a folder.
        SkinPack def = SkinPackTheme.defaultPack();
        SkinTheme fresh = new SkinTheme();
        // apply returns the names of SkinTheme fields it changed. Applying the default to a fresh
        // theme must change none, meaning its tokens equal the theme's own starting colours.
        List<String> changed = SkinPackTheme.apply(def, fresh);
        check("the default skin is today's look: applying it changes nothing", changed.isEmpty(),
                changed.toString());
        // Counts only keys with the theme. prefix; the detail prints the total token count.
        check("every SkinTheme colour is a theme.* token",
                def.tokens.keySet().stream().filter(k -> k.startsWith("theme.")).count() >= 66,
                def.tokens.size() + " tokens");
        // The semantic names accent and row.alt must resolve to the same colours as the fields
        // accentBright and rowAltBg.
        check("the semantic tokens alias today's fields",
                def.color("accent").equals(fresh.accentBright)
                        && def.color("row.alt").equals(fresh.rowAltBg));
        // With no parts the pack carries colours only.
        check("the default skin has no parts (the default renderer)", def.parts.isEmpty());

        // A v1 pack recolours the shell through the same flow.
        SkinTheme t = new SkinTheme();
        // Uses a separate fresh theme so the earlier default check is not disturbed.
        List<String> ch = SkinPackTheme.apply(v1, t);
        // v1's row.alt is #15171A, which is Color(0x15, 0x17, 0x1A). Both that field and
        // accentBright must appear in the changed list.
        check("a v1 pack's art-brief tokens reach SkinTheme",
                ch.contains("rowAltBg") && t.rowAltBg.equals(new Color(0x15, 0x17, 0x1A))
                        && ch.contains("accentBright"), ch.toString());
    }

    // -----------------------------------------------------------------------
    // Fixtures
    // -----------------------------------------------------------------------

    private static void writeFixtures(File bundled, File user) throws Exception {
        // steel-v1: the shape the art brief promises.
        File d = new File(bundled, "steel-v1");
        // Uses the first shape: "version" instead of "format", single-image states, part-level
        // insets, and shadowPad, pivot and sweepDegrees as plain keys.
        json(d, "{ \"id\": \"steel-v1\", \"name\": \"Steel v1\", \"version\": 1, \"author\": \"test\","
                + " \"tokens\": { \"accent\": \"#3AA0FF\", \"text.plate\": \"#141414\","
                + " \"text.plate.engrave\": \"#FFFFFF66\",  "
                + " \"row.alt\": \"#15171A\", \"meter.red\": \"#FF3B30\" },"
                + " \"parts\": { "
                + " \"plate.main\": { \"texture\": \"plate-texture.png\", \"sheen\": \"plate-sheen.png\","
                + "                 \"frame\": { \"file\": \"plate-frame.png\", \"insets\": [6, 6, 6, 6] } }, "
                + " \"button\": { \"states\": { \"normal\": \"btn-normal.png\", \"hover\": \"btn-hover.png\","
                + "     \"pressed\": \"btn-pressed.png\", \"disabled\": \"btn-disabled.png\", \"active\": \"btn-active.png\" },"
                + "   \"insets\": [5, 5, 5, 5], \"shadowPad\": [0, 1, 2, 1] }, "
                + " \"knob.40\": { \"base\": \"knob-40-base.png\", \"indicator\": \"knob-40-indicator.png\","
                + "   \"pivot\": [20, 20], \"sweepDegrees\": 270 } } }");
        // Each png call writes a 1x image and a 2x twin at double size, so none of these trigger
        // the @2x warning.
        png(d, "plate-texture.png", 64, 64);
        png(d, "plate-sheen.png", 16, 64);
        png(d, "plate-frame.png", 24, 24);
        // All five state images share 24x20, so no size-mismatch warning arises for v1.
        for (String s : new String[]{"normal", "hover", "pressed", "disabled", "active"}) {
            png(d, "btn-" + s + ".png", 24, 20);
        }
        png(d, "knob-40-base.png", 48, 48);
        png(d, "knob-40-indicator.png", 48, 48);

        // steel-v2: the full format - layers and effects, tokens, overrides.
        d = new File(bundled, "steel-v2");
        // The second shape: "format": 2 and an explicit "inherits": null. It mixes both state
        // syntaxes, bare arrays and {"layers": ...}, and ends with an empty "layouts" to provoke
        // its single warning.
        json(d, "{ \"format\": 2, \"id\": \"steel-v2\", \"name\": \"Steel v2\", \"inherits\": null,"
                + " \"tokens\": { \"accent\": \"#3AA0FF\", \"deck.a\": \"#3AA0FF\", \"deck.b\": \"#FFB000\" },"
                + " \"parts\": { "
                + " \"button\": { \"states\": { "
                + "   \"normal\": { \"layers\": ["
                + "     { \"image\": \"btn-shadow.png\", \"mode\": \"nine\", \"insets\": [6,6,8,6], \"overflow\": [2,2,4,2] },"
                + "     { \"image\": \"btn-face.png\", \"mode\": \"nine\", \"insets\": [5,5,5,5] },"
                + "     { \"effect\": \"gradient\", \"from\": \"#FFFFFF40\", \"to\": \"#00000000\", \"tier\": \"standard\" } ] },"
                + "   \"hover\": [ { \"image\": \"btn-face.png\", \"mode\": \"nine\", \"insets\": [5,5,5,5] } ],"
                + "   \"pressed\": [ { \"image\": \"btn-face.png\", \"mode\": \"nine\", \"insets\": [5,5,5,5] } ],"
                + "   \"active\": { \"layers\": ["
                + "     { \"image\": \"btn-face-active.png\", \"mode\": \"nine\", \"insets\": [5,5,5,5] },"
                + "     { \"effect\": \"outerGlow\", \"color\": \"accent\", \"radius\": 6, \"tier\": \"standard\" },"
                + "     { \"effect\": \"pulse\", \"target\": \"previous\", \"period\": 1.6, \"tier\": \"full\", \"fallback\": \"static\" } ] } },"
                + "   \"text\": { \"font\": \"ui\", \"size\": 10 } },"
                + " \"knob.40\": { \"base\": [ { \"image\": \"knob-40-base.png\", \"mode\": \"fixed\" } ],"
                + "   \"indicator\": [ { \"image\": \"knob-40-indicator.png\", \"mode\": \"rotate\", \"pivot\": [20, 20] } ], \"sweep\": 270 },"
                + " \"pad\": { \"layers\": [ { \"image\": \"pad.png\", \"mode\": \"nine\", \"insets\": [4,4,4,4] } ] },"
                + " \"dj.a.play\": { \"layers\": [ { \"image\": \"btn-face.png\", \"mode\": \"nine\", \"insets\": [5,5,5,5] } ] } },"
                + " \"overrides\": { \"dj.b.pad.*\": { \"tokens\": { \"accent\": \"deck.b\" } },"
                + "                 \"dj.*.mode.*\": { \"part\": \"pad\" } }, \"layouts\": { } }");
        // btn-shadow.png is larger than the face, matching its overflow of [2,2,4,2].
        png(d, "btn-shadow.png", 30, 30);
        png(d, "btn-face.png", 24, 20);
        png(d, "btn-face-active.png", 24, 20);
        png(d, "knob-40-base.png", 48, 48);
        png(d, "knob-40-indicator.png", 48, 48);
        png(d, "pad.png", 20, 20);

        // The shadowing copy in the user root must be ignored.
        json(new File(user, "steel-v2"), "{ \"format\": 2, \"id\": \"steel-v2\", \"name\": \"spoof\" }");

        // steel-child in the user root inherits steel-v2 from the bundled root.
        d = new File(user, "steel-child");
        // The child overrides one token and only the hover state of button. Every other token and
        // part must come from steel-v2.
        json(d, "{ \"format\": 2, \"id\": \"steel-child\", \"inherits\": \"steel-v2\","
                + " \"tokens\": { \"accent\": \"#FF3366\" },"
                + " \"parts\": { \"button\": { \"states\": {"
                + "   \"hover\": [ { \"image\": \"btn-face.png\", \"mode\": \"nine\", \"insets\": [5,5,5,5] } ] } } } }");
        // The child's own face image, so its hover layer resolves inside steel-child.
        png(d, "btn-face.png", 24, 20);

        // A skin only in the user root, to be discovered.
        json(new File(user, "user-only"), "{ \"format\": 2, \"id\": \"user-only\" }");

        // Inheritance loop.
        json(new File(bundled, "loop-a"), "{ \"format\": 2, \"id\": \"loop-a\", \"inherits\": \"loop-b\" }");
        // Closes the cycle back to loop-a.
        json(new File(bundled, "loop-b"), "{ \"format\": 2, \"id\": \"loop-b\", \"inherits\": \"loop-a\" }");

        // Broken: not JSON, and from the future.
        json(new File(bundled, "broken"), "{ \"format\": 2, \"id\": \"broken\", \"parts\": { ");
        // A format number one higher than the steel-v2 shape, to trip the "newer" refusal.
        json(new File(bundled, "future"), "{ \"format\": 3, \"id\": \"future\" }");

        // Meter fills: banded/smooth/segments, every validation failure,
        // and the generic/split/plain part combinations.
        d = new File(bundled, "meters");
        // One pack covers every fill and arc case. Its dj.b.* override swaps meter.green so the
        // colorAt checks can tell deck B from deck A.
        json(d, "{ \"format\": 2, \"id\": \"meters\","
                + " \"tokens\": { \"meter.green\": \"#38D13F\", \"meter.amber\": \"#FFB000\", \"meter.red\": \"#FF3B30\" },"
                + " \"parts\": { "
                // Common + by-class specifics: a spectrum reads meter.spectrum, a VU meter.vu.
                // The spectrum is banded.
                + " \"meter.spectrum\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"nine\", \"insets\": [2,2,2,2] } ],"
                + "   \"fill\": { \"style\": \"gradient\", \"banded\": true, \"grid\": false, \"peak\": \"#969696\","
                + "     \"stops\": [\"#188408\",\"#299400\",\"#319C08\",\"#39B510\",\"#32BE10\",\"#29CE10\",\"#94DE21\",\"#BDDE29\","
                + "                \"#D6B521\",\"#DEA518\",\"#C67B08\",\"#D67300\",\"#D66600\",\"#D65A00\",\"#CE2910\",\"#EF3110\"] } },"
                // A smooth gradient: positions, tokens, an unlit ghost, a fill-coloured peak.
                + " \"meter.vu\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"nine\", \"insets\": [2,2,2,2] } ],"
                + "   \"fill\": { \"style\": \"gradient\", \"banded\": false, \"grid\": false, \"unlit\": 0.18, \"peak\": \"fill\","
                + "     \"stops\": [[0.0,\"meter.green\"],[0.70,\"meter.green\"],[0.85,\"meter.amber\"],[1.0,\"meter.red\"]] } },"
                // Generic: segments, implied by seg.* slots.
                + " \"meter\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"nine\", \"insets\": [2,2,2,2] } ],"
                + "   \"seg.h.green.on\": [ { \"image\": \"b.png\", \"mode\": \"fixed\" } ] },"
                // Validation failures.
                + " \"meter.badstyle\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ], \"fill\": { \"style\": \"sparkle\" } },"
                + " \"meter.nostops\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ], \"fill\": { \"style\": \"gradient\", \"stops\": [] } },"
                + " \"meter.order\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ],"
                + "   \"fill\": { \"stops\": [[0.5,\"#FF0000\"],[0.2,\"#00FF00\"]] } },"
                + " \"meter.odd\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ],"
                + "   \"fill\": { \"style\": \"solid\", \"color\": \"meter.red\", \"shimmer\": true } },"
                // Knob arcs (Part 5b, brief section 6): a gradient arc, peak dropped to a warning,
                // "arc colours are meters only"; a segments arc, rejected; a non-whole cells count.
                + " \"knob.52\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ],"
                + "   \"arc\": { \"style\": \"gradient\", \"cells\": 11, \"unlit\": 0.18, \"peak\": \"#FFFFFF\","
                + "     \"stops\": [[0.0,\"meter.green\"],[0.55,\"#BDDE29\"],[1.0,\"meter.red\"]] } },"
                + " \"knob.32\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ], \"arc\": { \"style\": \"segments\" } },"
                + " \"knob\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ], \"arc\": { \"style\": \"solid\", \"cells\": 2.5 } } },"
                // DJ overrides recolour by component: deck B's meters take deck B's greens.
                + " \"overrides\": { \"dj.b.*\": { \"tokens\": { \"meter.green\": \"#0000FF\" } } } }");
        // Every part in the meters pack shares this one 12x12 image.
        png(d, "b.png", 12, 12);

        d = new File(bundled, "meters-plain");
        // Holds the generic meter and an id-named dj.mixer.vu part, with no flavour-specific meter
        // parts.
        json(d, "{ \"format\": 2, \"id\": \"meters-plain\", \"parts\": { "
                + " \"meter\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ] },"
                + " \"dj.mixer.vu\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ] } } }");
        png(d, "b.png", 12, 12);

        d = new File(bundled, "meters-split");
        // Holds only the flavour-specific meter parts, with no generic meter.
        json(d, "{ \"format\": 2, \"id\": \"meters-split\", \"parts\": { "
                + " \"meter.spectrum\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ] },"
                + " \"meter.vu\": { \"layers\": [ { \"image\": \"b.png\", \"mode\": \"stretch\" } ] } } }");
        png(d, "b.png", 12, 12);

        // gaps: an image the pack lacks, a @2x missing, everything validation catches.
        d = new File(bundled, "gaps");
        // Each entry triggers one validation path: a token loop, a bad hex, a missing state image,
        // a lost normal state, insets with no centre, a 1x-only image, an unknown effect, and two
        // state images of different sizes.
        json(d, "{ \"format\": 2, \"id\": \"gaps\","
                + " \"tokens\": { \"loop.a\": \"loop.b\", \"loop.b\": \"loop.a\", \"bad\": \"#GG0000\", \"ok\": \"#112233\" },"
                + " \"parts\": { "
                + " \"button\": { \"states\": { "
                + "   \"normal\": [ { \"image\": \"b.png\", \"insets\": [2,2,2,2] } ], "
                + "   \"hover\":  [ { \"image\": \"b-hover-missing.png\", \"insets\": [2,2,2,2] } ], "
                + "   \"pressed\": [ { \"image\": \"b-big.png\", \"insets\": [2,2,2,2] } ] } }, "
                + " \"knob.32\": { \"states\": { \"normal\": [ { \"image\": \"gone.png\", \"mode\": \"fixed\" } ] } }, "
                + " \"well\": { \"layers\": [ { \"image\": \"w.png\", \"mode\": \"nine\", \"insets\": [6,6,6,6] } ] }, "
                + " \"tab\": { \"layers\": [ { \"image\": \"tab-normal.png\", \"mode\": \"stretch\" } ] }, "
                + " \"led\": { \"layers\": [ { \"effect\": \"sparkle\" } ] } } }");
        // hover's b-hover-missing.png and knob.32's gone.png are deliberately never written.
        png(d, "b.png", 12, 12);
        // 16 wide against b.png's 12, which causes the size warning.
        png(d, "b-big.png", 16, 12);
        png(d, "w.png", 10, 10);
        // Unlike png, this writes no 2x/ twin.
        png1x(d, "tab-normal.png", 10, 10);   // 1x only: a missing @2x is only a warning
    }

    /**
     * mkdirs creates the pack folder, and its parents, if needed. The file is always named
     * skin.json, and US_ASCII encoding suffices because every fixture string is plain ASCII.
     */
    private static void json(File dir, String s) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "skin.json").toPath(), s.getBytes(StandardCharsets.US_ASCII));
    }

    /** 1x plus a @2x twin (w*2 x h*2) under 1x/ and 2x/. */
    private static void png(File dir, String name, int w, int h) throws Exception {
        png1x(dir, name, w, h);
        // The twin's path is relative to the pack folder and its size is exactly double in each
        // direction.
        write(new File(dir, "2x/" + name), w * 2, h * 2);
    }

    private static void png1x(File dir, String name, int w, int h) throws Exception {
        write(new File(dir, "1x/" + name), w, h);
    }

    private static void write(File f, int w, int h) throws Exception {
        // Creates 1x/ or 2x/ under the pack folder on first use.
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // One opaque flat colour fills the image; the tests only look at file presence and pixel
        // size.
        g.setColor(new Color(128, 136, 144, 255));
        g.fillRect(0, 0, w, h);
        // The graphics context is released before encoding. The picture is already drawn, so
        // dispose loses nothing.
        g.dispose();
        ImageIO.write(img, "png", f);
    }

    /**
     * Extracts the modes in layer order, so a whole list can be compared with List.equals.
     */
    private static List<SkinLayer.Mode> modes(List<SkinLayer> ls) {
        List<SkinLayer.Mode> m = new ArrayList<>();
        for (SkinLayer l : ls) {
            m.add(l.mode);
        }
        return m;
    }

    /**
     * Returns true if some single line contains every fragment. Fragments spread over different
     * lines do not count. With no fragments, any non-empty list matches and an empty list never
     * does.
     */
    private static boolean has(List<String> lines, String... all) {
        // The label lets the inner loop abandon the current line as soon as one fragment is
        // missing.
        nextLine:
        for (String l : lines) {
            for (String a : all) {
                if (!l.contains(a)) {
                    continue nextLine;
                }
            }
            return true;
        }
        return false;
    }
}

package DrabeRel.Docking;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Checks for the rule that a window may never come to rest with no part of its
 * TITLE BAR inside the usable area.
 *
 * Plain-Java checks, run as a program; the exit code is 0 when all pass.
 *
 * Run (from the repo root, after the usual compile):
 *   java -cp $CP DrabeRel.Docking.WindowClampTest
 */
public final class WindowClampTest {

    private WindowClampTest() {}

    private static int failures = 0;

    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  PASS: " : "  FAIL: ") + what);
        if (!ok) failures++;
    }

    private static void same(String what, Rectangle got, Rectangle want) {
        check(what + " (got " + str(got) + ")", got.equals(want));
    }

    private static String str(Rectangle r) {
        return r == null ? "null" : r.x + "," + r.y + " " + r.width + "x" + r.height;
    }

    /** One 1920x1080 screen with a 40px taskbar at the bottom. */
    private static final List<Rectangle> ONE =
        Arrays.asList(new Rectangle(0, 0, 1920, 1040));

    public static void main(String[] args) {

        // ---- 1. A window hanging off the top ----------------------------

        System.out.println("-- the reported bug --");
        // A 609x384 float dropped so it hangs off the top by 23px.
        Rectangle bug = new Rectangle(327, -23, 609, 384);
        // The title strip runs from y=-23 to y=5. It starts above the area's top edge at 0, so it
        // is not inside it vertically.
        check("y=-23 is NOT considered grabbable",
              !WindowLayoutConfig.isGrabbable(bug, ONE));

        // y becomes max(0, min(-23, 1040-384=656)) = 0. x is already in range, and the size fits,
        // so both are kept.
        Rectangle fixed = WindowLayoutConfig.clampToUsableArea(bug, ONE);
        check("it is pulled down to the top edge, y=" + fixed.y, fixed.y == 0);
        check("and keeps its x", fixed.x == 327);
        check("and keeps its size", fixed.width == 609 && fixed.height == 384);

        // ---- 2. A window that is fine is left alone ---------------------

        System.out.println();
        System.out.println("-- a window that is already fine is left ALONE --");
        Rectangle ok = new Rectangle(200, 100, 800, 600);
        // A grabbable window must come back unchanged. The check uses equals, so any adjustment at
        // all would fail it.
        same("untouched", WindowLayoutConfig.clampToUsableArea(ok, ONE), ok);

        // ---- 3. A monitor stacked ABOVE the primary ---------------------

        System.out.println();
        System.out.println("-- a monitor stacked ABOVE the primary --");
        // Vertical arrangement: the second screen sits on top.
        List<Rectangle> stacked = Arrays.asList(
            new Rectangle(0, -1080, 1920, 1080),
            new Rectangle(0, 0, 1920, 1040));

        // The title strip runs from -900 to -872, which lies inside the upper area's span of -1080
        // to 0.
        Rectangle upper = new Rectangle(300, -900, 800, 600);
        check("y=-900 IS grabbable when a monitor lives there",
              WindowLayoutConfig.isGrabbable(upper, stacked));
        same("so it is untouched",
             WindowLayoutConfig.clampToUsableArea(upper, stacked), upper);

        // This window overlaps the upper area most, so that area is chosen. y becomes max(-1080,
        // min(-1100, 0-600)) = -1080.
        Rectangle upperBad = new Rectangle(300, -1100, 800, 600);
        check("y above the upper monitor is still rescued",
              WindowLayoutConfig.clampToUsableArea(upperBad, stacked).y == -1080);

        // ---- 4. A taskbar docked to the TOP -----------------------------

        System.out.println();
        System.out.println("-- taskbar docked to the TOP --");
        // This usable area starts at y=40. A rectangle at y=0 would therefore fail here.
        List<Rectangle> topBar = Arrays.asList(new Rectangle(0, 40, 1920, 1040));

        // The strip from y=5 to y=33 starts above y=40, so it is rejected. The clamp then gives
        // max(40, min(5, 1080-600)) = 40.
        Rectangle underBar = new Rectangle(400, 5, 800, 600);
        check("a title bar under the taskbar is not grabbable",
              !WindowLayoutConfig.isGrabbable(underBar, topBar));
        check("and is pushed below it",
              WindowLayoutConfig.clampToUsableArea(underBar, topBar).y == 40);

        // ---- 5. A screen that is no longer there ------------------------

        System.out.println();
        System.out.println("-- the projector that got unplugged --");
        // A window left far out on a second screen that no longer exists.
        Rectangle onSecond = new Rectangle(2400, 300, 800, 600);
        check("fully off every screen is not grabbable",
              !WindowLayoutConfig.isGrabbable(onSecond, ONE));
        // No area overlaps this window, so the nearest centre picks the only screen.
        Rectangle back = WindowLayoutConfig.clampToUsableArea(onSecond, ONE);
        check("it comes back onto the remaining screen: " + str(back),
              WindowLayoutConfig.isGrabbable(back, ONE));
        // x becomes max(0, min(2400, 1920-800)) = 1120, which is the right edge minus the width.
        check("as far right as still fits", back.x == 1120);
        check("keeping its y", back.y == 300);

        // ---- 6. Barely-there horizontal overlap -------------------------

        System.out.println();
        System.out.println("-- barely-there horizontal overlap --");
        // Only 12 px of x overlap with the usable area -> not grabbable.
        Rectangle sliver = new Rectangle(1908, 200, 800, 600);
        check("a 12px sliver does not count as grabbable",
              !WindowLayoutConfig.isGrabbable(sliver, ONE));
        check("it is pulled back into reach",
              WindowLayoutConfig.isGrabbable(
                      WindowLayoutConfig.clampToUsableArea(sliver, ONE), ONE));

        // 60px wide: only 60 is needed, all of it must be visible.
        Rectangle narrow = new Rectangle(1800, 200, 60, 400);
        // Here needed = min(120, 60) = 60, and the overlap is 1860-1800 = 60, which is just
        // enough.
        check("a 60px-wide window is judged by its own width",
              WindowLayoutConfig.isGrabbable(narrow, ONE));

        // ---- 7. Bigger than the screen ----------------------------------

        System.out.println();
        System.out.println("-- bigger than the screen it lands on --");
        // The width shrinks to min(3000, 1920) and the height to min(2000, 1040). Then x = max(0,
        // min(-500, 0)) = 0, and y is worked out the same way.
        Rectangle huge = new Rectangle(-500, -400, 3000, 2000);
        Rectangle shrunk = WindowLayoutConfig.clampToUsableArea(huge, ONE);
        check("shrunk to fit: " + str(shrunk),
              shrunk.width == 1920 && shrunk.height == 1040);
        check("and parked at the origin", shrunk.x == 0 && shrunk.y == 0);

        // ---- 8. Degenerate input ----------------------------------------

        System.out.println();
        System.out.println("-- degenerate input --");
        // The result is compared by reference, so null must be returned as null and not replaced.
        check("null survives",
              WindowLayoutConfig.clampToUsableArea(null, ONE) == null);
        Rectangle any = new Rectangle(10, -900, 400, 300);
        // An empty screen list returns the same rectangle, even though y=-900 would be off a
        // single screen.
        same("no screens at all -> no opinion, leave it",
             WindowLayoutConfig.clampToUsableArea(any, Collections.<Rectangle>emptyList()), any);

        // ---- Result ------------------------------------------------------

        System.out.println();
        System.out.println("=== " + (failures == 0 ? "ALL PASSED" : failures + " FAILED") + " ===");
        // The exit code lets a build script detect failures without parsing the printed output.
        System.exit(failures == 0 ? 0 : 1);
    }
}

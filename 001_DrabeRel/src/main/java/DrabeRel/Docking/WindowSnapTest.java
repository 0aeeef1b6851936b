package DrabeRel.Docking;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Self-test for the pure snap geometry: window edges, screen edges on
 * several monitors (including negative and offset coordinates), priority
 * of window edges over screen edges, corner resize and cluster adjacency.
 */
public final class WindowSnapTest
{
	private WindowSnapTest() {}

	private static int failures = 0;
	private static final int PX = WindowSnapController.SNAP_PX;

	private static void same(String what, Rectangle got, Rectangle want)
	{
		boolean ok = got.equals(want);
		System.out.println((ok ? "  PASS: " : "  FAIL: ") + what
			+ (ok ? "" : " (got " + str(got) + ", want " + str(want) + ")"));
		if (!ok) failures++;
	}

	private static void check(String what, boolean ok)
	{
		System.out.println((ok ? "  PASS: " : "  FAIL: ") + what);
		if (!ok) failures++;
	}

	private static String str(Rectangle r)
	{
		return r.x + "," + r.y + " " + r.width + "x" + r.height;
	}

	private static Rectangle rect(int x, int y, int w, int h)
	{
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Move snapping with the real SNAP_PX, so these cases follow any change to the constant.
	 */
	private static Rectangle move(Rectangle r, List<Rectangle> others, List<Rectangle> screens)
	{
		return WindowSnapController.snapRect(r, others, screens, false, PX);
	}

	private static Rectangle resize(Rectangle r, List<Rectangle> others, List<Rectangle> screens)
	{
		return WindowSnapController.snapRect(r, others, screens, true, PX);
	}

	public static void main(String[] args)
	{
		// Screens used by every screen-edge case: a primary with 1040
		// usable height (taskbar below), a monitor ABOVE it (negative Y)
		// and a monitor RIGHT of it (offset X).
		Rectangle primary    = rect(0, 0, 1920, 1040);
		Rectangle above      = rect(0, -1080, 1920, 1080);
		Rectangle right      = rect(1920, 0, 1920, 1080);
		List<Rectangle> screens = Arrays.asList(primary, above, right);
		List<Rectangle> none = Collections.emptyList();

		System.out.println("== constant ==");
		// Several expected results assume a 10 px snap distance; this check flags a change to the
		// constant before those cases fail.
		check("SNAP_PX is about 10 (brief 3.2)", PX == 10);

		System.out.println("== window edges (the v2.0.27 rule) ==");
		Rectangle player = rect(500, 300, 840, 200);
		same("right edge of a window snaps to the left edge of another",
			move(rect(1347, 300, 280, 170), Collections.singletonList(player), none),
			rect(1340, 300, 280, 170));     // left edge 1347 is 7 from the player's right edge 1340
		same("top edge snaps under a window and aligns left edges",
			move(rect(506, 506, 280, 170), Collections.singletonList(player), none),
			rect(500, 500, 280, 170));      // y snapped, then x aligned to 500
		same("out of range: untouched",
			move(rect(1351, 300, 280, 170), Collections.singletonList(player), none),
			rect(1351, 300, 280, 170));     // 11 from the edge: no window, no screen in range
		same("an edge in line with a window far below it does not snap",
			move(rect(1347, 900, 280, 170), Collections.singletonList(player), none),
			rect(1347, 900, 280, 170));     // 7 from the edge on x, but 400 below the player

		System.out.println("== screen edges ==");
		same("left screen edge",
			move(rect(6, 400, 300, 200), none, screens), rect(0, 400, 300, 200));
		// Bottom 1048 is 8 from the usable bottom 1040, so y becomes 840. The screen above does
		// not overlap and is skipped.
		same("bottom edge stops at the taskbar, not the glass",
			move(rect(400, 848, 300, 200), none, screens), rect(400, 840, 300, 200));
		// Right edge 1911 is 9 from 1920, so x becomes 1620. The right monitor starts at 1920 and
		// the window does not reach it.
		same("right edge of the primary (a window wholly on it)",
			move(rect(1611, 400, 300, 200), none, screens), rect(1620, 400, 300, 200));
		same("top of the monitor stacked above (negative y)",
			move(rect(300, -1075, 300, 200), none, screens), rect(300, -1080, 300, 200));
		// The rectangle only overlaps the right monitor: bottom 1076 is 4 from 1080, so y becomes
		// 880.
		same("on the projector the bottom is ITS edge (1080), not the primary's taskbar (1040)",
			move(rect(2000, 876, 300, 200), none, screens), rect(2000, 880, 300, 200));
		// Bottom 1036 is 4 from the primary's 1040, but the rectangle lies only on the right
		// monitor, 44 from its bottom, so nothing moves.
		same("a screen the window does not overlap is ignored (primary bottom 1040 vs this 1036)",
			move(rect(2000, 836, 300, 200), none, screens), rect(2000, 836, 300, 200));
		same("projector monitor's right edge",
			move(rect(3536, 100, 300, 200), none, screens), rect(3540, 100, 300, 200));

		System.out.println("== priority ==");
		// A window edge and a screen edge both in range: the window wins.
		Rectangle nearEdge = rect(-500, 300, 504, 200);  // right edge 4px from x=0
		same("a window edge wins over a screen edge in range of both",
			move(rect(3, 300, 280, 170), Collections.singletonList(nearEdge), screens),
			rect(4, 300, 280, 170));

		System.out.println("== corner resize ==");
		same("resize: right edge to the screen's right edge",
			resize(rect(1500, 200, 414, 300), none, screens),
			rect(1500, 200, 420, 300));     // 1914 -> 1920
		same("resize: right edge to a window's left edge",
			resize(rect(100, 300, 395, 200), Collections.singletonList(player), none),
			rect(100, 300, 400, 200));      // 495 -> 500
		// Right 203 and bottom 203 are far from every edge; left and top at 3 would snap on a move
		// but are ignored here.
		same("resize never moves the top-left corner",
			resize(rect(3, 3, 200, 200), none, screens),
			rect(3, 3, 200, 200));          // left/top do not take part in the resize snap

		System.out.println("== cluster geometry ==");
		Rectangle a = rect(0, 0, 280, 170);
		Rectangle b = rect(280, 0, 280, 170);    // side by side (no gap)
		Rectangle c = rect(280, 170, 280, 100);  // stacked under b
		check("side by side = snapped", WindowSnapController.isSnapped(a, b));
		check("stacked = snapped", WindowSnapController.isSnapped(b, c));
		// The small rectangle only meets a at the point (280,170).
		check("corner-only contact is not snapped",
			!WindowSnapController.isSnapped(a, rect(280, 170, 50, 50)));
		// A 10 px gap is beyond ADJ_TOL (2), even though a move would snap across it.
		check("a gap is not snapped", !WindowSnapController.isSnapped(a, rect(290, 0, 100, 100)));

		System.out.println();
		System.out.println(failures == 0 ? "WindowSnapTest: ALL PASS"
			: "WindowSnapTest: " + failures + " FAILED");
		// Non-zero exit status lets a build script detect failures.
		System.exit(failures == 0 ? 0 : 1);
	}
}

package DrabeRel.Docking;

import DrabeRel.LinuxWm;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Window-edge snapping. A window moved or resized near another registered
 * window, or near an edge of a usable screen area, snaps edge-to-edge.
 *
 * <p>Windows whose edges touch form a cluster. Dragging an anchor window
 * drags its whole snapped cluster along; other windows do so only while
 * the global "cluster from any window" setting is on, otherwise they move
 * alone.
 */
public final class WindowSnapController
{
	/** The snap distance in pixels. */
	public static final int SNAP_PX = 10;

	/** Two window edges this close count as touching. */
	public static final int ADJ_TOL = 2;

	private WindowSnapController() {}

	private static final List<Window> TARGETS = new CopyOnWriteArrayList<Window>();
	private static final Set<Window> ANCHORS = new CopyOnWriteArraySet<Window>();

	/** Windows rigidly attached for the duration of one drag. */
	private static volatile Set<Window> dragGroup = Collections.emptySet();

	/** Adds a window that others snap to and that can join a drag cluster. */
	public static void register(Window w)
	{
		// Duplicates are ignored, so each window is snapped against and searched only once.
		if (w != null && !TARGETS.contains(w)) TARGETS.add(w);
	}

	public static void unregister(Window w)
	{
		TARGETS.remove(w);
		// Removing a window also drops its anchor status; unregisterAnchor alone keeps it as a
		// snap target.
		ANCHORS.remove(w);
	}

	/** Registers an anchor window: dragging it always takes its snapped cluster along. */
	public static void registerAnchor(Window w)
	{
		register(w);
		ANCHORS.add(w);
	}

	public static void unregisterAnchor(Window w) { ANCHORS.remove(w); }

	public static boolean isAnchor(Window w) { return w != null && ANCHORS.contains(w); }

	/** Snapping is off where the window manager requires the program's own window chrome. */
	public static boolean snappingEnabled()
	{
		return !LinuxWm.needsOwnChrome();
	}

	/** Config key: whether non-anchor windows also drag their snapped cluster. */
	public static final String KEY_CLUSTER_FROM_ANY = "snap.clusterFromAnyWindow";

	public static boolean clusterFromAnyWindow() {
		return WindowLayoutConfig.get().getBool(KEY_CLUSTER_FROM_ANY, true); }

	public static void setClusterFromAnyWindow(boolean on) {
		WindowLayoutConfig.get().setBool(KEY_CLUSTER_FROM_ANY, on); }

	/** The group rigidly attached to a leader being dragged: the leader
	    plus its whole snapped cluster, unless it is asked to move alone.
	    Non-anchors without the global cluster setting ride alone. */
	public static Set<Window> dragGroupFor(Window leader, boolean alone)
	{
		// A leader that is not registered, or snapping being off, also yields a group of just the
		// leader.
		if (alone || !snappingEnabled() || !TARGETS.contains(leader)
			|| (!isAnchor(leader) && !clusterFromAnyWindow()))
		{
			Set<Window> one = new LinkedHashSet<Window>();
			one.add(leader);
			return one;
		}
		return computeDragGroup(leader);
	}

	public static void beginDrag(Set<Window> group)
	{
		// Null clears the group. Otherwise the group is copied, so later edits to the caller's set
		// do not change the group during the drag.
		dragGroup = group == null ? Collections.<Window>emptySet()
			: new LinkedHashSet<Window>(group);
	}

	public static void endDrag() { dragGroup = Collections.emptySet(); }

	/** Snaps a proposed window location while moving. */
	public static Point snapLocation(Window self, int proposedX, int proposedY)
	{
		Rectangle r = new Rectangle(proposedX, proposedY, self.getWidth(), self.getHeight());
		r = snap(self, r, false);
		return new Point(r.x, r.y);
	}

	/** Snaps proposed window bounds while resizing. */
	public static Rectangle snapBounds(Window self, Rectangle proposed)
	{
		return snap(self, new Rectangle(proposed), true);
	}

	private static Rectangle snap(Window self, Rectangle r, boolean resize)
	{
		if (!snappingEnabled()) return r;
		// Read the volatile once, so the whole snap pass sees one drag group even if endDrag runs
		// meanwhile.
		Set<Window> moving = dragGroup;
		List<Rectangle> others = new ArrayList<Rectangle>();
		// Windows of the current drag group move with self, so they are left out; snapping to them
		// would pin the group to itself.
		for (Window other : TARGETS)
			if (other != self && other.isVisible() && !moving.contains(other))
				others.add(other.getBounds());
		return snapRect(r, others, WindowLayoutConfig.usableScreens(), resize, SNAP_PX);
	}

	/** The pure snap math. Screen edges first (only screens the rect
	    overlaps), then window edges, so a window edge beats a screen edge
	    in range of both. Moving: each axis snaps independently, and once
	    an edge snapped to a window, the other axis aligns to that
	    window's same edge. Resizing: only the bottom-right corner moves,
	    right and bottom edges searched for independent targets. */
	public static Rectangle snapRect(Rectangle r, List<Rectangle> others, List<Rectangle> screens,
		boolean resize, int px)
	{
		// Works on a copy, so the caller's rectangle is never changed; snapBounds copies as well,
		// which leaves the proposed bounds intact.
		r = new Rectangle(r);
		if (screens != null) for (Rectangle s : screens)
		{
			// A screen the rectangle does not overlap is skipped, so on a second monitor the
			// window snaps to that monitor's edges and not the primary's taskbar line.
			if (!s.intersects(r)) continue;
			if (!resize)
			{
				// Left edge is tried before right edge. A window within px of both (a screen at
				// most 2*px wider than it) snaps to the left.
				if (Math.abs(r.x - s.x) <= px) r.x = s.x;
				else if (Math.abs((r.x + r.width) - (s.x + s.width)) <= px)
					r.x = s.x + s.width - r.width;
				if (Math.abs(r.y - s.y) <= px) r.y = s.y;
				else if (Math.abs((r.y + r.height) - (s.y + s.height)) <= px)
					r.y = s.y + s.height - r.height;
			}
			else
			{
				// When resizing, only width and height change: left and top never snap, so the
				// top-left corner stays where the user put it.
				if (Math.abs((r.x + r.width) - (s.x + s.width)) <= px)
					r.width = s.x + s.width - r.x;
				if (Math.abs((r.y + r.height) - (s.y + s.height)) <= px)
					r.height = s.y + s.height - r.y;
			}
		}
		// Window edges run after screen edges and overwrite them, so a window edge beats a screen
		// edge in range of both. Among several windows the last one in range wins.
		if (others != null) for (Rectangle o : others) snapToWindow(r, o, resize, px);
		return r;
	}

	private static void snapToWindow(Rectangle r, Rectangle o, boolean resize, int px)
	{
		boolean xSnapped = false;
		boolean nearY = r.y <= o.y + o.height + px && o.y <= r.y + r.height + px;
		if (!resize)
		{
			if (nearY && Math.abs(r.x - (o.x + o.width)) <= px)
			{   // left edge to the neighbour's right edge (side by side)
				r.x = o.x + o.width; xSnapped = true;
			}
			else if (nearY && Math.abs((r.x + r.width) - o.x) <= px)
			{   // right edge to the neighbour's left edge
				r.x = o.x - r.width; xSnapped = true;
			}
		}
		else if (nearY && Math.abs((r.x + r.width) - o.x) <= px)
		{   // right edge to the neighbour's left edge, so it does not grow under it
			r.width = o.x - r.x; xSnapped = true;
		}
		else if (nearY && Math.abs((r.x + r.width) - (o.x + o.width)) <= px)
		{   // right edge to the neighbour's right edge
			r.width = o.x + o.width - r.x; xSnapped = true;
		}
		boolean ySnapped = false;
		boolean nearX = r.x <= o.x + o.width + px && o.x <= r.x + r.width + px;
		if (!resize)
		{
			if (nearX && Math.abs(r.y - (o.y + o.height)) <= px)
			{   // top edge under the neighbour (below it)
				r.y = o.y + o.height; ySnapped = true;
			}
			else if (nearX && Math.abs((r.y + r.height) - o.y) <= px)
			{   // bottom edge on the neighbour's top (above it)
				r.y = o.y - r.height; ySnapped = true;
			}
		}
		else if (nearX && Math.abs((r.y + r.height) - o.y) <= px)
		{   // bottom edge to the neighbour's top, so it does not grow under it
			r.height = o.y - r.y; ySnapped = true;
		}
		else if (nearX && Math.abs((r.y + r.height) - (o.y + o.height)) <= px)
		{   // bottom edge to the neighbour's bottom
			r.height = o.y + o.height - r.y; ySnapped = true;
		}
		if (!resize)
		{
			// The free axis snaps too once one edge has: top to the top
			// of a neighbour side by side, left to the left of one stacked
			// above or below. Same-edge alignment only, so it does not
			// fight the edge snap.
			if (xSnapped)
			{
				if (Math.abs(r.y - o.y) <= px) r.y = o.y;
				else if (Math.abs((r.y + r.height) - (o.y + o.height)) <= px)
					r.y = o.y + o.height - r.height;
			}
			if (ySnapped)
			{
				if (Math.abs(r.x - o.x) <= px) r.x = o.x;
				else if (Math.abs((r.x + r.width) - (o.x + o.width)) <= px)
					r.x = o.x + o.width - r.width;
			}
		}
	}

	/** Two rects side by side or stacked, within ADJ_TOL of touching, and
	    overlapping on the other axis by more than a corner. Corner-only
	    contact is NOT a cluster. */
	public static boolean isSnapped(Rectangle a, Rectangle b)
	{
		// Adjacency uses ADJ_TOL (2), not SNAP_PX, so windows that are only near each other are
		// not joined into a cluster.
		boolean horizAdj = Math.abs(a.x + a.width - b.x) <= ADJ_TOL
			|| Math.abs(b.x + b.width - a.x) <= ADJ_TOL;
		// Strict less-than: rectangles that share only a corner have zero overlap and stay
		// unclustered.
		boolean vertOverlap = a.y < b.y + b.height && b.y < a.y + a.height;
		boolean vertAdj = Math.abs(a.y + a.height - b.y) <= ADJ_TOL
			|| Math.abs(b.y + b.height - a.y) <= ADJ_TOL;
		boolean horizOverlap = a.x < b.x + b.width && b.x < a.x + a.width;
		return (horizAdj && vertOverlap) || (vertAdj && horizOverlap);
	}

	/** BFS over the snap graph: the leader plus every visible window
	    reachable through touching links. */
	public static Set<Window> computeDragGroup(Window leader)
	{
		Set<Window> group = new LinkedHashSet<Window>();
		Deque<Window> queue = new ArrayDeque<Window>();
		group.add(leader);
		queue.add(leader);
		while (!queue.isEmpty())
		{
			Window head = queue.poll();
			Rectangle hr = head.getBounds();
			// Every target is tested against every dequeued window, O(n squared), and each window
			// is queued at most once because group is checked first.
			for (Window other : TARGETS)
			{
				// Hidden windows never join the group and do not link other windows through
				// themselves. The leader is added without a visibility check.
				if (group.contains(other) || !other.isVisible()) continue;
				if (isSnapped(hr, other.getBounds()))
				{
					group.add(other);
					queue.add(other);
				}
			}
		}
		return group;
	}
}

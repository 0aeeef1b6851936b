package DrabeRel.Skin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;

/** Draws a skinned rotary's value arc as a ring. The fully lit ring and the unlit ring are
 *  pre-rendered into cached images; painting draws the unlit ring, then reveals the lit one
 *  through a wedge clip covering the value span. A cell count splits the ring into separate
 *  ticks and snaps the revealed span to whole ticks. */
public final class SkinKnobArc {
	private static final float  THICK = 4f;
	private static final BasicStroke ROUND =
			new BasicStroke(THICK, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final BasicStroke BUTT = new BasicStroke(THICK, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);

	/* gap between neighbouring ticks, as arc length in logical pixels */
	private static final double CELL_GAP_PX = 2.0;
	private static final int    PAD = 3;

	private final JComponent c;
	private final double startDeg, sweepDeg;

	private SkinPart         part;
	private SkinMeterFill    arc;
	private int              size;
	private double           scale;
	private Map<String, String> tokens;
	private Color            dflt, track;
	private BufferedImage    lit;   // the fully lit ring
	private BufferedImage    unlit; // the fully unlit ring, or null when the arc has no unlit colour
	private final Arc2D.Double wedge = new Arc2D.Double();

	public SkinKnobArc(JComponent c, double startDeg, double sweepDeg) {
		this.c = c; this.startDeg = startDeg; this.sweepDeg = sweepDeg;
	}

	/** The resolved arc spec for the part, cached across repaints. */
	public SkinMeterFill arcOf(SkinPart p) {
		// The arc is parsed again only when the part object changes. Passing null, or having no
		// active pack, yields a null arc and clears both cached rings.
		if (p != part) {
			part = p;
			SkinPack pack = SkinEngine.active();
			arc = p == null || pack == null ? null
					: SkinMeterFill.parseArc(p.props.opt("arc"), pack.tokens, null, p.name);
			lit = null; unlit = null;
		}
		return arc;
	}

	/**
	 * Paint the ring around the knob centre [cx,cy] with radius [r]; [value] 0..1 sets how much of the
	 * lit ring shows; [dflt] is the on-colour when the arc resolves none; [track] is the unlit colour
	 * when the arc sets no other.
	 */
	public void paint(Graphics2D g, int cx, int cy, int r, int dial, double value, Color dflt, Color track) {
		paint(g, cx, cy, r, dial, value, dflt, track, false);
	}

	/** {@code bipolar} — the arc is centre-zero: only the span between the middle (value 0.5) and
	 *  [value] is lit. Otherwise the span from the start to [value] is lit. */
	public void paint(Graphics2D g, int cx, int cy, int r, int dial, double value, Color dflt,
			Color track, boolean bipolar) {
		/* the ring images are cached at device scale, so a scale change rebuilds them */
		double ds = SkinPainter.deviceScale(g);
		Map<String, String> tokenMap = SkinEngine.tokens(c);
		// The rings are rebuilt when the dial size, device scale, token map, default colour or
		// track colour changes. Map and colour are compared by identity, so an equal but new
		// object still forces a rebuild.
		if (lit == null || dial != size || ds != scale || tokenMap != tokens || dflt != this.dflt || track != this.track) {
			size = dial; scale = ds; tokens = tokenMap; this.dflt = dflt; this.track = track; build(r);
		}
		// The ring images include PAD on every side so that the stroke and its caps fit. For r=20
		// they are drawn into a 46-pixel square.
		int x = cx - r - PAD, y = cy - r - PAD, wh = 2 * r + 2 * PAD;
		Object interp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// base: the unlit ring
		if (unlit != null) g.drawImage(unlit, x, y, wh, wh, null);
		// then reveal the lit span through a clip
		double v = value < 0 ? 0 : value > 1 ? 1 : value;
		/* bipolar lights the span between the middle (0.5) and the value; unipolar 0..value */
		double lo = bipolar ? Math.min(v, 0.5) : 0;
		double hi = bipolar ? Math.max(v, 0.5) : v;
		// Both span ends snap to whole ticks. With 10 cells, v=0.34 reveals 0.3 and v=0.36 reveals
		// 0.4. This line expects arcOf to have produced a non-null arc.
		if (arc.cells > 0) { lo = (double) Math.round(lo * arc.cells) / arc.cells; // reveal whole ticks
			hi = (double) Math.round(hi * arc.cells) / arc.cells; }
		// A span shorter than about 1e-6, such as value 0.5 on a bipolar arc, draws no lit ring at
		// all.
		if (hi - lo > 1e-6) {
			Shape old = g.getClip();
			// The clip radius reaches 2 pixels past the padded ring, so the whole stroke width
			// lies inside the wedge.
			double ext = r + PAD + 2;
			// The sign of sweepDeg makes the 8° widening follow the direction of the sweep for
			// both clockwise and counter-clockwise arcs.
			double sgn = Math.signum(sweepDeg);
			/* a full span clips to the whole circle; an open end is widened by 8° past the
			 * ring's end so the end cap is not cut */
			if (lo <= 0 && hi >= 1) wedge.setArcByCenter(cx, cy, ext, 0, 360, Arc2D.PIE);
			else if (lo <= 0) wedge.setArcByCenter(cx, cy, ext, startDeg - 8 * sgn, sweepDeg * hi + 8 * sgn, Arc2D.PIE);
			else if (hi >= 1) wedge.setArcByCenter(cx, cy, ext, startDeg + sweepDeg * lo, sweepDeg * (1 - lo) + 8 * sgn, Arc2D.PIE);
			else wedge.setArcByCenter(cx, cy, ext, startDeg + sweepDeg * lo, sweepDeg * (hi - lo), Arc2D.PIE);
			g.clip(wedge);
			g.drawImage(lit, x, y, wh, wh, null);
			g.setClip(old);
		}
		// Only the interpolation hint that was set before is put back. When it was unset, bilinear
		// stays on the Graphics.
		if (interp != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp);
	}

	private Color res(String name, Color or) {
		SkinPack p = SkinEngine.active();
		Color x = name == null || p == null ? null : p.color(name, tokens);
		return x != null ? x : or;
	}

	/** The on-colour at arc position t (0..1): the gradient's colour there, or the arc's single
	 *  colour, else the knob's default. */
	private Color colourAt(float t) {
		if (arc.style == SkinMeterFill.Style.GRADIENT) {
			SkinPack p = SkinEngine.active();
			Color x = p == null ? null
					: arc.colorAt(t, n -> p.color(n, tokens));
			return x != null ? x : dflt;
		}
		return res(arc.color, dflt);
	}

	private static Color dim(Color x, float k) {
		return new Color(Math.round(x.getRed() * k), Math.round(x.getGreen() * k),
				Math.round(x.getBlue() * k), x.getAlpha());
	}

	/**
	 * Build the lit and unlit ring images from 256-entry colour tables along the arc. The unlit
	 * colour is the dimmed on-colour, the arc's unlit colour, or the track colour, in that order.
	 */
	private void build(int r) {
		Color[] on = new Color[256], off = new Color[256];
		// The flat unlit colour is used only when unlitDim is NaN. Otherwise dimming takes
		// precedence, as the table loop shows.
		Color flat = arc.unlitColor == null ? null : res(arc.unlitColor, null);
		for (int i = 0; i < 256; i++) {
			on[i] = colourAt(i / 255f);
			// A null entry in a table means that tick or segment is skipped by ring().
			off[i] = arc.unlitNone ? null
					: !Float.isNaN(arc.unlitDim) ? dim(on[i], arc.unlitDim)
					: flat != null ? flat : track;
		}
		lit = ring(r, on);
		unlit = arc.unlitNone ? null : ring(r, off);
	}

	private BufferedImage ring(int r, Color[] table) {
		int wh = 2 * r + 2 * PAD;
		// The image is sized in device pixels, so a 46-pixel ring at scale 2 becomes 92×92. It is
		// never smaller than 1.
		int pw = Math.max(1, (int) Math.ceil(wh * scale));
		BufferedImage img = new BufferedImage(pw, pw, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g.scale(pw / (double) wh, pw / (double) wh); // logical drawing, dense device pixels
			double inset = PAD;
			double diam = 2.0 * r;
			Arc2D.Double seg = new Arc2D.Double();
			if (arc.cells > 0) {
				int n = arc.cells;                                 // N separate ticks
				// A fixed 2-pixel arc length between ticks becomes a gap in degrees that depends
				// on r. For r=20 it is about 5.7°, and r below 1 counts as 1 to avoid dividing by
				// zero.
				double gapDeg = Math.toDegrees(CELL_GAP_PX / Math.max(1, r)) * Math.signum(sweepDeg);
				double cell = sweepDeg / n;
				g.setStroke(BUTT);
				for (int k = 0; k < n; k++) {
					// Each tick takes the colour at its centre. With 4 cells these are indexes 32,
					// 96, 160 and 224.
					Color col = table[Math.min(255, (int) ((k + 0.5f) / n * 256))];
					if (col == null) continue;
					g.setColor(col);
					seg.setArc(inset, inset, diam, diam, startDeg + k * cell + gapDeg / 2, cell - gapDeg, Arc2D.OPEN);
					g.draw(seg);
				}
			} else {                                              // continuous ring
				/* short butt-capped segments (at least 24, about one per degree), each
				 * overlapping the next so no seams show */
				int steps = Math.max(24, (int) Math.ceil(Math.abs(sweepDeg)));
				double step = sweepDeg / steps;
				g.setStroke(BUTT);
				for (int k = 0; k < steps; k++) {
					Color col = table[Math.min(255, (int) ((k + 0.5f) / steps * 256))];
					if (col == null) continue;
					g.setColor(col);
					// Each segment spans 1.6 steps so it overlaps the next one, and butt ends
					// leave no anti-aliased seam.
					seg.setArc(inset, inset, diam, diam, startDeg + k * step, step * 1.6, Arc2D.OPEN);
					g.draw(seg);
				}
				// round caps at the two ends
				g.setStroke(ROUND);
				for (int end = 0; end < 2; end++) {
					Color col = table[end == 0 ? 0 : 255];
					if (col == null) continue;
					g.setColor(col);
					double at = startDeg + (end == 0 ? 0 : sweepDeg);
					// A 0.01° arc drawn inward with a round cap gives just the cap at each end of
					// the ring.
					double tiny = 0.01 * Math.signum(sweepDeg) * (end == 0 ? 1 : -1);
					seg.setArc(inset, inset, diam, diam, at, tiny, Arc2D.OPEN);
					g.draw(seg);
				}
			}
		} finally {
			g.dispose();
		}
		return img;
	}
}

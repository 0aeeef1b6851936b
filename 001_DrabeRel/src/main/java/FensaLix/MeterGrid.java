package FensaLix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Micro-pixel dot grid for meters, cached as a {@link BufferedImage}.
 *
 * <p>The dots are rendered into an image at the device scale and the
 * image is blitted at a whole-pixel offset, so the fractional part of
 * the translation is baked into the image. The cache key includes the
 * size, the scale, the fractional translation and the antialiasing
 * hint, so any change to those rebuilds it.
 */
final class MeterGrid {

    /** Dot color: black at alpha 140. */
    static final Color GRID_COL = new Color(0, 0, 0, 140);

    /**
     * Dots sit every 3 logical pixels, starting at 1.
     */
    private static final int SPACING = 3;
    private static final int DOT_R   = 1;

    private BufferedImage img;
    private int w, h;
    private double sx, sy, fx, fy;
    private Object antialias;

    /**
     * Paint the grid for a {@code w}x{@code h} logical-space area.
     * Unsheared transforms with positive scale take the cached path;
     * anything sheared/rotated or with a non-positive scale falls back
     * to the plain direct draw.
     */
    void paint(Graphics2D g, int w, int h) {
        if (w <= 0 || h <= 0) return;
        AffineTransform t = g.getTransform();
        double tsx = t.getScaleX(), tsy = t.getScaleY();
        // A shear or a rotation cannot be baked into a blit at a whole-pixel offset. `!(x > 0)`
        // also rejects NaN scales.
        if (t.getShearX() != 0.0 || t.getShearY() != 0.0
                || !(tsx > 0) || !(tsy > 0)) {
            paintDirect(g, w, h);
            return;
        }
        double tx = t.getTranslateX(), ty = t.getTranslateY();
        double ix = Math.floor(tx), iy = Math.floor(ty);
        // Only the fractional part is baked into the image: tx = 10.4 gives a blit at 10 and a
        // baked offset of 0.4.
        double ffx = tx - ix, ffy = ty - iy;
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        if (img == null || w != this.w || h != this.h
                || tsx != sx || tsy != sy || ffx != fx || ffy != fy
                || aa != antialias) {
            this.w = w; this.h = h;
            sx = tsx; sy = tsy; fx = ffx; fy = ffy;
            antialias = aa;
            // Cover [0,w]x[0,h] plus the dot extent at the far edge.
            int pw = (int) Math.ceil(w * sx + fx) + 2;
            int ph = (int) Math.ceil(h * sy + fy) + 2;
            img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = img.createGraphics();
            try {
                ig.setRenderingHints(g.getRenderingHints());
                ig.setTransform(new AffineTransform(sx, 0, 0, sy, fx, fy));
                paintDirect(ig, w, h);
            } finally {
                ig.dispose();
            }
        }
        AffineTransform old = g.getTransform();
        try {
            // The blit uses an identity scale, so the image is drawn pixel for pixel at the
            // integer offset.
            g.setTransform(AffineTransform.getTranslateInstance(ix, iy));
            g.drawImage(img, 0, 0, null);
        } catch (Exception ignored) {
            // A failed blit skips the grid for this frame.
        } finally {
            g.setTransform(old);
        }
    }

    /** Direct (un-cached) dot raster — the fallback path and the
     *  source used to fill the cache image. */
    static void paintDirect(Graphics2D g2, int w, int h) {
        try {
            g2.setColor(GRID_COL);
            // The loop starts at 1 so that a dot of radius 1 does not get clipped at the top-left
            // edge.
            for (int y = 1; y < h; y += SPACING)
                for (int x = 1; x < w; x += SPACING)
                    g2.fillOval(x - DOT_R, y - DOT_R, 2 * DOT_R, 2 * DOT_R);
        } catch (Exception ignored) {
            // A failed draw skips the grid for this frame.
        }
    }
}

package DrabeRel.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

/**
 * The CD+G screen: 300 x 216 palette indices (0..15) and the 16-colour palette, shown scaled to
 * the panel. getBufferedImage() is an indexed image over the same pixel array, so the GL and
 * JavaFX mirrors read exactly what the decoder wrote; rasterGeneration() counts the changes they
 * must pick up. While the raster is deferred, changes are only marked and flushRaster() publishes
 * them once; in silent mode no repaint is asked for.
 */
public class ImagePanel extends JPanel {

    private static final int W = 300, H = 216;

    /**
     * This is the raster's backing array, and so the image's: a write here shows in the image with
     * no copy. One palette index per pixel, row by row: (x, y) is pixels[y * 300 + x].
     */
    private final byte[] pixels = new byte[W * H];
    /**
     * A single snapshot for savePixels and restorePixels; each save overwrites the last.
     */
    private final byte[] saved = new byte[W * H];
    /**
     * The image takes the palette when rebuildImage builds its colour model, so a change here
     * shows only after rebuildImage.
     */
    private final byte[] reds = new byte[16], greens = new byte[16], blues = new byte[16];
    private final WritableRaster raster =
            Raster.createInterleavedRaster(new DataBufferByte(pixels, pixels.length), W, H, W, 1, new int[] { 0 }, null);
    private volatile BufferedImage image;
    private volatile long generation;
    private volatile boolean deferRaster, pending, silent, forceDrawFullImage;

    // A fixed picture shown instead of the CD+G raster, and its Image.SCALE_* hint (SCALE_SMOOTH draws it bilinear).
    private final Image picture;
    private final int pictureStyle;

    public ImagePanel() {
        this(null, Image.SCALE_DEFAULT);
    }

    /** A panel that shows image scaled to its size with the Image.SCALE_* hint style; null shows the CD+G raster. */
    public ImagePanel(Image image, int style) {
        picture = image;
        pictureStyle = style;
        setBackground(Color.BLACK);
        // Built here so getBufferedImage never returns null; the palette starts all black.
        rebuildImage();
    }

    public byte[] getPixels() {
        return pixels;
    }

    public byte[] getColorReds() {
        return reds;
    }

    public byte[] getColorGreens() {
        return greens;
    }

    public byte[] getColorBlues() {
        return blues;
    }

    public BufferedImage getBufferedImage() {
        return image;
    }

    public long rasterGeneration() {
        return generation;
    }

    /** Palette entries 0-7 from map. */
    public void setColormapLow(Color[] map) {
        setColormap(map, 0);
    }

    /** Palette entries 8-15 from map. */
    public void setColormapHigh(Color[] map) {
        setColormap(map, 8);
    }

    private void setColormap(Color[] map, int from) {
        // map is indexed by palette entry, not from 0: setColormapHigh reads map[8..15], so map
        // needs 16 slots either way. A null slot becomes black.
        for (int i = from; i < from + 8; i++) {
            Color c = map[i] == null ? Color.BLACK : map[i];
            reds[i] = (byte) c.getRed();
            greens[i] = (byte) c.getGreen();
            blues[i] = (byte) c.getBlue();
        }
        // The new image comes first, so the repaint and the mirrors see the new palette.
        rebuildImage();
        pixelsChanged();
    }

    private void rebuildImage() {
        image = new BufferedImage(new IndexColorModel(8, 16, reds, greens, blues), raster, false, null);
    }

    public void pixelsChanged() {
        if (deferRaster) {
            pending = true;
            return;
        }
        generation++;
        // Silent mode still advances generation, so the mirrors pick up the change; only the Swing
        // repaint is skipped.
        if (!silent) repaint();
    }

    /** rect is in CD+G pixels; only that part of the panel is repainted unless a full draw is forced. */
    public void pixelsChanged(Rectangle rect) {
        if (deferRaster) {
            pending = true;
            return;
        }
        generation++;
        if (silent) return;
        if (forceDrawFullImage || rect == null) {
            repaint();
            return;
        }
        // Panel pixels per CD+G pixel. At 600 x 432, rect (10, 20, 6, 12) repaints (19, 39, 14,
        // 26). The extra pixel on each side covers rounding at scales that are not whole numbers.
        double sx = getWidth() / (double) W, sy = getHeight() / (double) H;
        repaint((int) Math.floor(rect.x * sx) - 1, (int) Math.floor(rect.y * sy) - 1,
                (int) Math.ceil(rect.width * sx) + 2, (int) Math.ceil(rect.height * sy) + 2);
    }

    public void setDeferRaster(boolean defer) {
        deferRaster = defer;
    }

    /** Publishes the changes marked while the raster was deferred. */
    public void flushRaster() {
        // With nothing marked, a flush leaves generation alone, so mirrors do not re-read.
        if (!pending) return;
        pending = false;
        generation++;
        if (!silent) repaint();
    }

    public void setSilentMode(boolean silent) {
        this.silent = silent;
    }

    public void setForceDrawFullImage(boolean force) {
        forceDrawFullImage = force;
    }

    public void savePixels() {
        System.arraycopy(pixels, 0, saved, 0, pixels.length);
    }

    public void restorePixels() {
        System.arraycopy(saved, 0, pixels, 0, pixels.length);
        pixelsChanged();
    }

    /** Blank screen: every pixel index 0 and an all-black palette. */
    public void clearLyricsPanel() {
        // Not deferred and not silent: the blank screen is published and repainted at once.
        java.util.Arrays.fill(pixels, (byte) 0);
        java.util.Arrays.fill(reds, (byte) 0);
        java.util.Arrays.fill(greens, (byte) 0);
        java.util.Arrays.fill(blues, (byte) 0);
        rebuildImage();
        generation++;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        // Nearest neighbour keeps each CD+G pixel a sharp block when scaled.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        if (picture != null) {
            if ((pictureStyle & Image.SCALE_SMOOTH) != 0) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            g2.drawImage(picture, 0, 0, getWidth(), getHeight(), this);
        } else {
            g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }
        g2.dispose();
    }
}

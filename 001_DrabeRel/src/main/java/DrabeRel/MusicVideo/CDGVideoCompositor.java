package DrabeRel.MusicVideo;

import com.cyvatix.plugin.SourcePlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Composites background video with the CDG lyrics overlay into a final frame.
 * 
 * CDG graphics are 300x216 with a 16-color palette where one color index
 * is transparent (defaults to color 0). For music videos, the
 * transparent areas reveal the background video beneath.
 */
public class CDGVideoCompositor {

    /**
     * CDG frames are always 300x216; drawCDGOverlay rejects any pixel array whose length is not
     * 300*216 = 64800.
     */
    private static final int CDG_W = 300;
    private static final int CDG_H = 216;

    /**
     * Shared by composite and compositeOverlay, so the returned image is overwritten by the next
     * call of either; callers must finish with it first.
     */
    private BufferedImage composite;
    private int lastWidth = -1, lastHeight = -1;

    // Cached CDG overlay image, its backing int[] and a 16-entry palette lookup,
    // reused every frame.
    private BufferedImage cdgArgb;
    private int[] cdgArgbData;
    private final int[] argbLookup = new int[16];

    // Which palette index is transparent
    private int transparentColorIndex = 0;

    // Background video brightness: 0.0 = hidden (black), 1.0 = no dimming
    private float videoDimLevel = 0.5f;

    /**
     * Composite a video background with a decoded CDG overlay.
     *
     * @param videoFrame   Current video background frame (may be null for solid
     *                     black)
     * @param cdgPixels    Decoded CDG palette indices (64800 bytes, may be null if
     *                     no CDG)
     * @param cdgReds      16-entry red palette channel from CDG
     * @param cdgGreens    16-entry green palette channel from CDG
     * @param cdgBlues     16-entry blue palette channel from CDG
     * @param outputWidth  Target output width
     * @param outputHeight Target output height
     * @return Composited ARGB image
     */
    public BufferedImage composite(BufferedImage videoFrame, byte[] cdgPixels,
            byte[] cdgReds, byte[] cdgGreens, byte[] cdgBlues,
            int outputWidth, int outputHeight) {
        // Reuse the composite buffer while the size is stable.
        if (composite == null || lastWidth != outputWidth || lastHeight != outputHeight) {
            composite = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);
            lastWidth = outputWidth;
            lastHeight = outputHeight;
        }
        Graphics2D g = composite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // 1. Draw video background (cover-scaled to fill)
        if (videoFrame != null) {
            drawCoverScaled(g, videoFrame, outputWidth, outputHeight);

            // Dim the video by the configured level
            if (videoDimLevel < 1.0f) {
                // Dim level 0.5 gives alpha (int)(0.5*255) = 127, a half-opaque black wash; level
                // 0 gives 255, a solid black cover.
                int alpha = (int) ((1.0f - videoDimLevel) * 255);
                g.setColor(new Color(0, 0, 0, alpha));
                g.fillRect(0, 0, outputWidth, outputHeight);
            }
        } else {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, outputWidth, outputHeight);
        }

        // 2. Draw CDG overlay on top
        drawCDGOverlay(g, cdgPixels, cdgReds, cdgGreens, cdgBlues, outputWidth, outputHeight);

        // The returned image is the cached buffer, not a copy.
        g.dispose();
        return composite;
    }

    /**
     * Composite a video background with a mounted Source Player overlay on top.
     * Mirrors {@link #composite} but renders the Source via
     * {@link SourcePlayer#paint} instead of rasterising CDG pixels.
     * The video background is drawn identically to {@link #composite}.
     */
    public BufferedImage compositeOverlay(BufferedImage videoFrame, int outputWidth, int outputHeight,
            SourcePlayer overlay) {
        // Same size-keyed reuse as composite, so both paths share one buffer.
        if (composite == null || lastWidth != outputWidth || lastHeight != outputHeight) {
            composite = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);
            lastWidth = outputWidth;
            lastHeight = outputHeight;
        }
        Graphics2D g = composite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        if (videoFrame != null) {
            drawCoverScaled(g, videoFrame, outputWidth, outputHeight);
            if (videoDimLevel < 1.0f) {
                int alpha = (int) ((1.0f - videoDimLevel) * 255);
                g.setColor(new Color(0, 0, 0, alpha));
                g.fillRect(0, 0, outputWidth, outputHeight);
            }
        } else {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, outputWidth, outputHeight);
        }

        // A failing overlay must not break the frame.
        if (overlay != null) {
            try {
                // Throwable is caught so an overlay error leaves the already-drawn background as
                // the frame.
                overlay.paint(g, outputWidth, outputHeight);
            } catch (Throwable e) {
                /* overlay paint errors are ignored */ }
        }

        g.dispose();
        return composite;
    }

    /**
     * Overload that also accepts a CDG image; the image is ignored and the
     * overlay is rendered from the raw pixels.
     */
    public BufferedImage composite(BufferedImage videoFrame, BufferedImage cdgImage, byte[] cdgPixels,
            byte[] cdgReds, byte[] cdgGreens, byte[] cdgBlues,
            int outputWidth, int outputHeight) {
        return composite(videoFrame, cdgPixels, cdgReds, cdgGreens, cdgBlues,
                outputWidth, outputHeight);
    }

    /**
     * Draw CDG pixel data onto the Graphics2D context.
     */
    private void drawCDGOverlay(Graphics2D g, byte[] cdgPixels, byte[] reds, byte[] greens, byte[] blues, int outW,
            int outH) {
        // Null or wrongly sized input draws no overlay, leaving only the background.
        if (cdgPixels == null || cdgPixels.length != CDG_W * CDG_H) {
            return;
        }

        // Scale factors from CDG 300x216 to output resolution
        double sx = (double) outW / CDG_W;
        double sy = (double) outH / CDG_H;

        // Build per-frame ARGB lookup for the 16 palette entries; the transparent
        // index maps to a fully transparent pixel.
        for (int i = 0; i < 16; i++) {
            if (i == transparentColorIndex) {
                argbLookup[i] = 0x00000000;
            } else {
                // Assumes all three palette arrays hold at least 16 entries; a shorter one throws
                // out of composite.
                argbLookup[i] = (0xFF << 24)
                        | ((reds[i] & 0xFF) << 16)
                        | ((greens[i] & 0xFF) << 8)
                        | (blues[i] & 0xFF);
            }
        }

        // Fill the cached 300x216 ARGB image from the palette lookup through its
        // backing int[], then blit it scaled in one drawImage call.
        if (cdgArgb == null) {
            cdgArgb = new BufferedImage(CDG_W, CDG_H, BufferedImage.TYPE_INT_ARGB);
            cdgArgbData = ((DataBufferInt) cdgArgb.getRaster().getDataBuffer()).getData();
        }
        for (int i = 0; i < cdgPixels.length; i++) {
            // The 0x0F mask keeps every index in 0..15, so a stray high nibble cannot index past
            // the lookup.
            cdgArgbData[i] = argbLookup[cdgPixels[i] & 0x0F];
        }

        // Single scaled blit.
        g.drawImage(cdgArgb, 0, 0, outW, outH, null);
    }

    /**
     * Draw video frame cover-scaled to fill the entire output area.
     */
    private void drawCoverScaled(Graphics2D g, BufferedImage img, int outW, int outH) {
        double imgAspect = (double) img.getWidth() / img.getHeight();
        double outAspect = (double) outW / outH;

        int srcX = 0, srcY = 0, srcW = img.getWidth(), srcH = img.getHeight();
        if (imgAspect > outAspect) {
            // Wider source: crop the sides. A 1920x1080 frame into a 4:3 output keeps width
            // 1080*1.333 = 1440, starting at x 240.
            int targetW = (int) (img.getHeight() * outAspect);
            srcX = (img.getWidth() - targetW) / 2;
            srcW = targetW;
        } else {
            // Taller or equal source: crop top and bottom symmetrically instead.
            int targetH = (int) (img.getWidth() / outAspect);
            srcY = (img.getHeight() - targetH) / 2;
            srcH = targetH;
        }

        g.drawImage(img, 0, 0, outW, outH,
                srcX, srcY, srcX + srcW, srcY + srcH, null);
    }

    // ─── CONTROLS ────────────────────────────────────────────────────────

    /**
     * Set which palette color index is treated as transparent.
     * Default is 0 (first palette entry).
     */
    public void setTransparentColorIndex(int index) {
        // Clamped to the 16 palette slots, so out-of-range values pick 0 or 15 rather than
        // failing.
        this.transparentColorIndex = Math.max(0, Math.min(15, index));
    }

    public int getTransparentColorIndex() {
        return transparentColorIndex;
    }

    /**
     * Set the video dim level.
     * 0.0 = video completely hidden (black)
     * 1.0 = video at full brightness (no dimming)
     */
    public void setVideoDimLevel(float level) {
        // Clamped to 0..1 so the computed alpha stays within 0..255.
        this.videoDimLevel = Math.max(0f, Math.min(1f, level));
    }

    public float getVideoDimLevel() {
        return videoDimLevel;
    }
}

package FensaLix.CDG.Render;

/**
 * Scale3x-style pixel-art upscaler for indexed images.
 *
 * <p>Each source pixel E becomes a 3x3 block. With B D F H its upper, left,
 * right and lower neighbours, the outer cells of the block take a neighbour's
 * value where two adjacent neighbours agree; flat areas stay unchanged.
 */
public final class PixelArtScaler {

    /** Upscale factor. */
    public static final int FACTOR = 3;

    private PixelArtScaler() {}

    /**
     * Upscales a {@code w x h} indexed image by {@link #FACTOR}, writing the
     * whole {@code 3w x 3h} frame into {@code out}. Pixels outside the source
     * are read as {@code transparent}.
     */
    public static void scale3x(byte[] src, byte[] out, int w, int h, byte transparent) {
        // The whole frame is the block [0..w-1] x [0..h-1]; growing it by one pixel is clamped
        // away.
        scale3x(src, out, w, h, transparent, 0, 0, w - 1, h - 1);
    }

    /**
     * As {@link #scale3x(byte[], byte[], int, int, byte)}, but recomputes only
     * the source block {@code [rx0..rx1] x [ry0..ry1]}, grown by one pixel on
     * each side (clamped to the image) since neighbouring output depends on it.
     */
    public static void scale3x(byte[] src, byte[] out, int w, int h, byte transparent,
                               int rx0, int ry0, int rx1, int ry1) {
        final int ow = w * FACTOR;
        // The dirty block grows by one source pixel each side, since a neighbour's block reads
        // these pixels; the result is clamped to the image.
        rx0 = Math.max(0, rx0 - 1); ry0 = Math.max(0, ry0 - 1);
        rx1 = Math.min(w - 1, rx1 + 1); ry1 = Math.min(h - 1, ry1 + 1);
        for (int y = ry0; y <= ry1; y++) {
            for (int x = rx0; x <= rx1; x++) {
                byte e = src[y * w + x];
                byte b = y > 0 ? src[(y - 1) * w + x] : transparent;
                byte d = x > 0 ? src[y * w + (x - 1)] : transparent;
                byte f = x < w - 1 ? src[y * w + (x + 1)] : transparent;
                byte hh = y < h - 1 ? src[(y + 1) * w + x] : transparent;

                byte e0 = e, e1 = e, e2 = e, e3 = e, e4 = e, e5 = e, e6 = e, e7 = e, e8 = e;
                // Cells are only changed when the neighbours form a real edge; if the opposite
                // pairs B/H or D/F match, the block stays flat E.
                if (b != hh && d != f) {
                    if (d == b) e0 = d;
                    if ((d == b && e != f) || (b == f && e != d)) e1 = b;
                    if (b == f) e2 = f;
                    if ((d == b && e != hh) || (d == hh && e != b)) e3 = d;
                    if ((b == f && e != hh) || (hh == f && e != b)) e5 = f;
                    if (d == hh) e6 = d;
                    if ((hh == d && e != f) || (hh == f && e != d)) e7 = hh;
                    if (hh == f) e8 = f;
                }
                // Block origin in the 3w-wide output; o+ow and o+2*ow are the second and third
                // rows of the 3x3 block.
                int o = (y * FACTOR) * ow + x * FACTOR;
                out[o] = e0;
                out[o + 1] = e1;
                out[o + 2] = e2;
                out[o + ow] = e3;
                out[o + ow + 1] = e4;
                out[o + ow + 2] = e5;
                out[o + 2 * ow] = e6;
                out[o + 2 * ow + 1] = e7;
                out[o + 2 * ow + 2] = e8;
            }
        }
    }
}

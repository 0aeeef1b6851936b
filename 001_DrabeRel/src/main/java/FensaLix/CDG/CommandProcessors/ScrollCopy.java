package FensaLix.CDG.CommandProcessors;

import java.util.Arrays;

public class ScrollCopy {

    private static final int W = 300, H = 216, TW = 6, TH = 12;

    /**
     * SCROLL_COPY: roll the screen one tile; what leaves one edge comes back on the other.
     *
     * @return false for a bogus scroll command (pixels untouched)
     */
    public static boolean scroll(byte data[], byte pixels[]) {
        // The wrapping variant, with no fill.
        return scroll(data, pixels, false);
    }

    /**
     * Screen-level scroll shared by SCROLL_COPY, SCROLL_PRESET and CdgAnalysis.
     * data[1] holds the horizontal and data[2] the vertical command in bits 4-5
     * (0 none, 1 right/down, 2 left/up, 3 undefined); the fine-offset bits are ignored.
     * A preset scroll fills the uncovered strip with colour data[0]&0x0F.
     *
     * @return false when either command is the undefined value 3
     */
    public static boolean scroll(byte data[], byte pixels[], boolean preset) {
        // Only bits 4-5 are read. For example, data[1] 0x20 scrolls left by one tile (6 px).
        int hc = (data[1] & 0x30) >> 4, vc = (data[2] & 0x30) >> 4;
        if (hc == 3 || vc == 3) return false;
        int dx = hc == 1 ? TW : hc == 2 ? -TW : 0;
        int dy = vc == 1 ? TH : vc == 2 ? -TH : 0;
        // No movement leaves the pixels untouched but still counts as a valid command.
        if (dx == 0 && dy == 0) return true;
        // A separate buffer is needed because copying in place would read pixels already
        // overwritten.
        byte[] out = new byte[W * H];
        for (int y = 0; y < H; y++) {
            // floorMod wraps rows, so content moved off one edge comes back on the other.
            int sy = Math.floorMod(y - dy, H);
            // Columns wrap the same way: a scroll right by 6 brings columns 294-299 round to 0-5.
            for (int x = 0; x < W; x++) out[y * W + x] = pixels[sy * W + Math.floorMod(x - dx, W)];
        }
        System.arraycopy(out, 0, pixels, 0, W * H);
        if (preset) {
            byte colour = (byte) (data[0] & 0x0F);
            // The strip filled is the one the wrapped content entered, e.g. the top 12 rows after
            // a scroll down.
            if (dy > 0) Arrays.fill(pixels, 0, dy * W, colour);
            else if (dy < 0) Arrays.fill(pixels, (H + dy) * W, H * W, colour);
            if (dx > 0) for (int y = 0; y < H; y++) Arrays.fill(pixels, y * W, y * W + dx, colour);
            else if (dx < 0) for (int y = 0; y < H; y++) Arrays.fill(pixels, y * W + W + dx, y * W + W, colour);
        }
        return true;
    }
}

package FensaLix.CDG.CommandProcessors;

import java.util.Arrays;

public class BorderPreset {

    private static final int W = 300, H = 216, TW = 6, TH = 12;

    /**
     * Paint the border (the outer 6 px left/right and 12 px top/bottom of the 300x216
     * surface, which never holds tiles) with colour data[0]&0x0F.
     */
    public static void drawBorder(byte data[], byte pixels[]) {
        // Only the low four bits are used, selecting one of the 16 palette entries.
        byte colour = (byte) (data[0] & 0x0F);
        for (int y = 0; y < H; y++) {
            // Rows 0-11 and 204-215 are filled edge to edge. The rows between get only columns 0-5
            // and 294-299.
            if (y < TH || y >= H - TH) {
                Arrays.fill(pixels, y * W, y * W + W, colour);
            } else {
                Arrays.fill(pixels, y * W, y * W + TW, colour);
                Arrays.fill(pixels, y * W + W - TW, y * W + W, colour);
            }
        }
    }
}

package FensaLix.CDG.CommandProcessors;

import java.awt.Rectangle;

public class TileBlock {

    /**
     * Shared static scratch state: the returned rectangle is reused by every call, so callers must
     * copy it before the next draw, and concurrent calls would corrupt each other.
     */
    private static byte color0,color1;
    private static byte [] tilePixels = new byte[12];
    private static Rectangle rectangle = new Rectangle(0,0,6,12);

    private static final int MAX_ROW = 17;
    private static final int MAX_COL = 49;

    public static Rectangle drawTile(byte data[], byte pixels[], boolean xorDrawingMode) {

        return TileBlock.drawTile(data, pixels, xorDrawingMode, false);

    }
    
    /**
     * Draw a single tile onto the internal bitmap. Other
     * routines then can be used to render the bitmap to an
     * AWT component.
     *
     * @param data The tile command data: two colors, row, column and 12 rows of tile bits.
     * @param pixels A byte[] containing the video pixels to draw to.
     * @param xorDrawingMode True to XOR this tile with the existing tile.
     * @param channel0Only True to skip tiles that are not on channel 0.
     * @return A rectangle containing the region changed.
     */
    public static Rectangle drawTile(byte data[], byte pixels[], boolean xorDrawingMode, boolean channel0Only){

        color0 = (byte) (data[ 0 ] & 0x0F);
        color1 = (byte) (data[ 1 ] & 0x0F);

        // Channel mask -- only tiles on channel 0 are drawn
        if (channel0Only) {
            // Packs two bits from each color byte into a 4-bit channel: bits 4-5 of data[0] land
            // in bits 2-3 and bits 4-5 of data[1] in bits 0-1.
            int channel = ((data[ 0 ] & 0x30) >> 2) | ((data[ 1 ] & 0x30) >> 4);
            if (channel != 0x0000) return null;
        }

        byte row = (byte) (data[ 2 ] & 0x1F);
        byte column = (byte) (data[ 3 ] & 0x3F);

        int x, y, i, j;
        int startAdress;

        // Rows 0-17 and columns 0-49 give 18x50 tiles of 6x12, i.e. a 300x216 surface; the 0xFF
        // mask compares the value as unsigned.
        if ((row&0xFF) > MAX_ROW || (column&0xFF) > MAX_COL)
            return null; //out of bounds.

        //Get the tile bytes.
        for (i = 0; i < 12; i++) tilePixels[i] = (byte) (data[ 4 + i ] & 0x3F);

        //Translate the tiel index into the x and y start location.
        rectangle.x = column * 6;
        // Example: row 2, column 3 gives x 18, y 24, so the start index is 24*300+18 = 7218.
        rectangle.y = row * 12;

        //Find the start location for in the pixel buffer, assuming a 300 pixel wide surface.
        startAdress = rectangle.y * 300 + rectangle.x;

        //是否超出視訊面板尺寸 (300 * 216 = 64800)
        if (pixels.length < 64800) return null;

        //Draw tile here.
        for (i=0; i<tilePixels.length; i++) {

            for (j=0; j<6; j++) {

                // Bit 0 is the rightmost of the six pixels, so pixel 5-j is written as bits are
                // shifted out low-first.
                if ((tilePixels[i] & 0x01) == 0) {
                    if (xorDrawingMode) pixels[startAdress + (5-j)] ^= color0;
                    else                pixels[startAdress + (5-j)]  = color0;
                }
                else {
                    if (xorDrawingMode) pixels[startAdress + (5-j)] ^= color1;
                    else                pixels[startAdress + (5-j)]  = color1;
                }
                // The shift consumes tilePixels in place; it is refilled from data on every call.
                tilePixels[i] = (byte) (tilePixels[i] >> 1);

            }

            //Advance the start location one line.
            startAdress += 300;

        }

        return rectangle;

    }//end drawTile
    
}

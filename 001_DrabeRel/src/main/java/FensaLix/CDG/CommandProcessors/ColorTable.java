package FensaLix.CDG.CommandProcessors;

import java.awt.Color;

public class ColorTable {

    /**
     * Load eight palette entries from a LOAD_COLOR_TABLE_LOW/HIGH packet.
     *
     * @param data the 16 data bytes: 8 entries of two bytes each
     * @param first 0 for the low table, 8 for the high table
     * @param map the 16-entry colour map to update
     */
    public static void setColormap(byte data[], int first, Color map[]) {
        // Entry k comes from data bytes 2k and 2k+1. first must be 0 or 8 so that first+7 stays
        // inside the map.
        for (int k = 0; k < 8; k++) map[first + k] = new Color(rgb(data[k * 2], data[k * 2 + 1]));
    }

    /**
     * One 12-bit CD+G colour (byte 0: --RRRRGG, byte 1: --GGBBBB) as 24-bit r<<16|g<<8|b.
     * Each 4-bit component is multiplied by 0x11 to fill 8 bits: 0xF becomes 0xFF.
     */
    public static int rgb(byte b0, byte b1) {
        // Example: bytes 0x2A and 0x15 give r 0xA, g 0x9 and b 0x5, so 0xAA9955.
        int r = ((b0 & 0x3C) >> 2) * 0x11, g = ((b0 & 0x03) << 2 | (b1 & 0x30) >> 4) * 0x11,
            b = (b1 & 0x0F) * 0x11;
        return (r << 16) | (g << 8) | b;
    }
}

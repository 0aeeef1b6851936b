package FensaLix.CDG.CommandProcessors;

import java.util.Arrays;

public class MemoryPreset {

    /**
     * Fill the whole screen with colour data[0]&0x0F. The disc sends each preset 16 times
     * (repeat data[1]&0x0F = 0..15); only repeat 0 clears, so one wipe is not redone.
     *
     * @return true when the screen was cleared
     */
    public static boolean clearScreen(byte data[], byte pixels[]) {
        // Repeats 1 to 15 leave the pixels alone and return false.
        if ((data[1] & 0x0F) != 0) return false;
        // Fills the whole plane, border included.
        Arrays.fill(pixels, (byte) (data[0] & 0x0F));
        return true;
    }
}

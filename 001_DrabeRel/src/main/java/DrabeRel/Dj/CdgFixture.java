package DrabeRel.Dj;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Generates CDG fixture files for visually testing the vocal-opacity response.
 * <p>
 * Two files are produced with the same ink tiles:
 * <ul>
 *   <li>{@link #TRANSPARENT_GROUND} -- no memory preset, and tiles use colour 0 as their
 *       background.</li>
 *   <li>{@link #PAINTED_GROUND} -- a memory preset paints the screen with colour
 *       {@link #GROUND_INDEX}, and tiles use that colour as their background.</li>
 * </ul>
 * <p>
 * The stream runs at 300 packets per second. Each CDG is paired with a same-named {@code .mp3}
 * that is zero bytes long; only its presence matters, not its content.
 */
public final class CdgFixture {

    /** Fixture without a ground preset. */
    public static final String TRANSPARENT_GROUND = "fixture-transparent-ground";
    /** Fixture with the ground plate itself painted by a memory preset. */
    public static final String PAINTED_GROUND = "fixture-painted-ground";

    private static final int PACKETS_PER_SEC = 300;
    private static final int PACKET_BYTES = 24;

    /** Stream length in seconds. */
    private static final int SECONDS = 65;

    /** Ground plate colour-table index. Ink is entry 2. */
    private static final int GROUND_INDEX = 1;
    private static final int INK_INDEX = 2;

    private CdgFixture() {
    }

    /** Write both fixtures into {@code dir} and return the paths of their audio siblings. */
    public static String[] writeAll(File dir) throws IOException {
        dir.mkdirs();
        return new String[]{ write(dir, TRANSPARENT_GROUND, false), write(dir, PAINTED_GROUND, true) };
    }

    /**
     * Write one fixture into {@code dir} as a CDG plus a same-named zero-byte audio sibling, and
     * return the audio path. The audio file is only written if it does not already exist.
     */
    public static String write(File dir, String baseName, boolean paintGround) throws IOException {
        byte[] cdg = build(paintGround);
        Files.write(new File(dir, baseName + ".cdg").toPath(), cdg);

        File audio = new File(dir, baseName + ".mp3");
        if (!audio.isFile()) {
            Files.write(audio.toPath(), new byte[0]);
        }
        return audio.getPath();
    }

    // -----------------------------------------------------------------------------------------
    // Stream construction
    // -----------------------------------------------------------------------------------------

    private static byte[] build(boolean paintGround) {
        // 65 seconds at 300 packets is 19,500 packets of 24 bytes, 468,000 bytes in all; unwritten
        // packets stay all zero.
        int total = PACKETS_PER_SEC * SECONDS;
        byte[] out = new byte[total * PACKET_BYTES];
        int p = 0;

        // Colour table, low and high halves.
        writePacket(out, p++, DataChunkReaderCodes.LOAD_COL_TABLE_LOW, colourTableLow());
        writePacket(out, p++, DataChunkReaderCodes.LOAD_COL_TABLE_HIGH, colourTableHigh());

        // Memory preset: the ground plate for everything not explicitly drawn over.
        if (paintGround) {
            byte[] preset = new byte[16];
            // Only the low four bits carry a colour index, so the mask keeps the preset within the
            // 16-entry table.
            preset[0] = (byte) (GROUND_INDEX & 0x0F);
            preset[1] = 0;
            writePacket(out, p++, DataChunkReaderCodes.MEMORY_PRESET, preset);
        }

        // Ink: eight tiles at the start of each second, on a row that moves once per second.
        for (int sec = 1; sec < SECONDS; sec++) {
            // Each second's tiles go at the start of that second's packets, e.g. second 3 fills
            // packets 900 to 907.
            int base = sec * PACKETS_PER_SEC;
            // Rows run 0..17 and wrap, so second 20 draws on row 2.
            int row = sec % 18;

            for (int i = 0; i < 8; i++) {
                // Eight columns spaced six apart and shifted one per second, wrapped into 0..49;
                // second 1 gives 1, 7, 13 up to 43.
                int col = (i * 6 + sec) % 50;
                // Every third tile is striped rather than solid, so both pixel patterns appear on
                // each ground.
                boolean solid = ((sec + i) % 3) != 0;
                writePacket(out, base + i, DataChunkReaderCodes.TILE_NORMAL,
                        tile(row, col, solid, paintGround ? GROUND_INDEX : 0));
            }
        }
        return out;
    }

    private static byte[] tile(int row, int col, boolean solid, int groundIndex) {
        byte[] d = new byte[16];
        // Background pixels take this index, so the painted fixture blends tiles into the preset
        // ground while the other uses entry 0.
        d[0] = (byte) (groundIndex & 0x0F);          // colour index 0
        d[1] = (byte) (INK_INDEX & 0x0F);            // colour index 1
        // Row and column are masked to the field widths of five and six bits.
        d[2] = (byte) (row & 0x1F);
        d[3] = (byte) (col & 0x3F);
        for (int i = 0; i < 12; i++) {
            // Each of the 12 lines holds six pixels in six bits; 0x3F is all ink, and alternating
            // 0x2A and 0x15 gives a checkerboard.
            d[4 + i] = (byte) (solid ? 0x3F : (i % 2 == 0 ? 0x2A : 0x15));
        }
        return d;
    }

    /** Entry 0 magenta, entry {@link #GROUND_INDEX} dark blue, entry {@link #INK_INDEX} white. */
    private static byte[] colourTableLow() {
        byte[] d = new byte[16];
        setColour(d, 0, 15, 0, 15);     // magenta
        setColour(d, 1, 0, 0, 8);
        setColour(d, INK_INDEX, 15, 15, 15);
        // Entries 3..7 are filler colours that no tile uses.
        for (int i = 3; i < 8; i++) {
            setColour(d, i, i * 2, 15 - i, i);
        }
        return d;
    }

    private static byte[] colourTableHigh() {
        byte[] d = new byte[16];
        for (int i = 0; i < 8; i++) {
            setColour(d, i, 15 - i, i, (i * 3) % 16);
        }
        return d;
    }

    /** Write one 12-bit CDG colour as {@code RRRRGG} and {@code GGBBBB} in the low six bits of two bytes. */
    private static void setColour(byte[] d, int slot, int r, int g, int b) {
        // A 4-bit channel splits across bytes: red takes four high bits, green two high plus two
        // low bits; white (15,15,15) gives 0x3F and 0x3F.
        int high = ((r & 0x0F) << 2) | ((g & 0x0C) >> 2);
        int low = ((g & 0x03) << 4) | (b & 0x0F);
        d[slot * 2] = (byte) (high & 0x3F);
        d[slot * 2 + 1] = (byte) (low & 0x3F);
    }

    private static void writePacket(byte[] out, int index, byte instruction, byte[] data) {
        int o = index * PACKET_BYTES;
        // Bytes 2-3 and 20-23 are left zero.
        out[o] = 9;                 // CDG_COMMAND, per the spec
        out[o + 1] = instruction;
        // byte 2-3: parity, byte 4-19: the 16 data bytes, then the 4-byte error-detection code.
        System.arraycopy(data, 0, out, o + 4, 16);
    }

    /** CDG instruction codes used by the fixture. */
    private static final class DataChunkReaderCodes {
        static final byte MEMORY_PRESET = 1;
        static final byte TILE_NORMAL = 6;
        static final byte LOAD_COL_TABLE_LOW = 30;
        static final byte LOAD_COL_TABLE_HIGH = 31;
    }
}

package FensaLix.CDG.IO;

/**
 * One 24-byte CD+G subcode pack: command, instruction and the 16 data bytes.
 * Parity bytes are kept out; only the low six bits of each byte carry data.
 */
public class DataChunkReader {

    public static final int CDG_MEMORY_PRESET = 1;
    public static final int CDG_BORDER_PRESET = 2;
    public static final int CDG_TILE_NORMAL = 6;
    public static final int CDG_SCROLL_PRESET = 20;
    public static final int CDG_SCROLL_COPY = 24;
    public static final int CDG_DEF_TRANS_COLOR = 28;
    public static final int CDG_LOAD_COL_TABLE_LOW = 30;
    public static final int CDG_LOAD_COL_TABLE_HIGH = 31;
    public static final int CDG_TILE_XOR = 38;

    private final byte command;
    private final byte instruction;
    private final byte[] data = new byte[16];

    /**
     * @param pack the file bytes
     * @param offset start of the 24-byte pack: command at +0, instruction at +1, data at +4
     */
    public DataChunkReader(byte[] pack, int offset) {
        // Only the low six bits are kept, so command and instruction range from 0 to 63.
        command = (byte) (pack[offset] & 0x3F);
        instruction = (byte) (pack[offset + 1] & 0x3F);
        // Pack bytes 2-3 and 20-23 are not copied. The pack must hold at least offset + 20 bytes.
        System.arraycopy(pack, offset + 4, data, 0, 16);
    }

    public int getCdgCommand() {
        return command;
    }

    public byte getCdgInstruction() {
        return instruction;
    }

    public byte[] getCdgData() {
        // Returns this pack's own array, so a caller's changes stay in the pack.
        return data;
    }
}

package FensaLix.CDG.IO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a .cdg file into its 24-byte packs, in file order (pack n plays at n/300 s).
 * Trailing bytes that don't fill a whole pack are dropped.
 */
public class FileIOProcessor {

    private static final int PACK_SIZE = 24;

    private final DataChunkReader[] cdgDataChunksArray;

    public FileIOProcessor(String path) throws IOException {
        // The whole file is read into memory at once.
        byte[] raw = Files.readAllBytes(Paths.get(path));
        // Example: a 1000-byte file gives 41 packs and drops its last 16 bytes. An empty file
        // gives none.
        int n = raw.length / PACK_SIZE;
        cdgDataChunksArray = new DataChunkReader[n];
        for (int i = 0; i < n; i++) cdgDataChunksArray[i] = new DataChunkReader(raw, i * PACK_SIZE);
    }

    public DataChunkReader[] getCdgDataChunksArray() {
        return cdgDataChunksArray;
    }
}

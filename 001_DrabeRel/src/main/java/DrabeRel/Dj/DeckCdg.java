package DrabeRel.Dj;

import FensaLix.CDG.Analysis.CdgAnalysis;
import FensaLix.CDG.CommandProcessors.BorderPreset;
import FensaLix.CDG.CommandProcessors.ColorTable;
import FensaLix.CDG.CommandProcessors.MemoryPreset;
import FensaLix.CDG.CommandProcessors.ScrollCopy;
import FensaLix.CDG.CommandProcessors.ScrollPreset;
import FensaLix.CDG.CommandProcessors.TileBlock;
import FensaLix.CDG.IO.DataChunkReader;
import FensaLix.CDG.IO.FileIOProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Renders the CD+G graphics for ONE deck as a time-advancing software frame sequence.
 * {@link FileIOProcessor} reads the {@code .cdg} into a flat {@link DataChunkReader}[];
 * a play position drives {@link #advanceTo}, which applies every packet up to that
 * position. Seeking backwards replays from a checkpoint or from the start.
 *
 * <p>The command math ({@link BorderPreset}, {@link ScrollCopy}, {@link ScrollPreset},
 * {@link MemoryPreset}, {@link TileBlock}, {@link ColorTable}) is reused as-is; the
 * {@link BufferedImage} returned by {@link #frame()} is the rendered software frame.</p>
 */
public final class DeckCdg {

    /** CD+G display is 300x216 (16 colours). */
    public static final int W = 300, H = 216;

    /**
     * Only the low 4 bits of each byte are used when mapping to colours.
     */
    private final byte[] pixels = new byte[W * H];   // 16-colour palette index per pixel
    /**
     * Only the scroll commands write here; it holds a copy of pixels taken just before the scroll.
     */
    private final byte[] savedPix = new byte[W * H]; // scroll scratch, restored on a rejected scroll
    private final Color[] colormap = new Color[16];
    /** Palette index that renders TRANSPARENT in the true-colour frame. Inferred from the
     *  track; default 0. */
    private volatile int transparentIndex = 0;

    public int getTransparentIndex() {
        return transparentIndex;
    }

    /** Passed to {@link TileBlock#drawTile} as its channel-0 filter flag; set from the
     *  track analysis. */
    private volatile boolean channel0Only = false;

    /** Milliseconds per CD+G packet (300 packets per second). */
    private static final double MS_PER_PACKET = 3.3333333333333335;

    /**
     * Guards pixels, colormap, currentRow and the checkpoint; packets and loadedFor are also read
     * without it through volatile fields.
     */
    private final Object lock = new Object();
    /** Immutable once loaded. */
    private volatile DataChunkReader[] packets;
    /** The audio path the current packets were loaded for (null = nothing loaded). */
    private volatile String loadedFor;
    /** Next packet index not yet drawn. */
    private int currentRow = 0;
    /** Reused output image + its int-pixel view, built lazily in {@link #frame()}. */
    private BufferedImage argb;
    private int[] argbData;
    /** Palette index to ARGB, rebuilt every frame. */
    private final int[] lookup = new int[16];

    public DeckCdg() {
        clear();
    }

    /** True while a CD+G track is loaded. */
    public boolean isLoaded() {
        return packets != null;
    }

    /** Packets drawn so far. */
    public int packetsPlayed() {
        synchronized (lock) {
            return currentRow;
        }
    }

    /** Total decoded packets for the loaded track (0 while empty). */
    public int packetCount() {
        DataChunkReader[] p = packets;
        return p == null ? 0 : p.length;
    }

    /** The audio path this deck is loaded for, or null. */
    public String loadedFor() {
        return loadedFor;
    }

    /**
     * (Re)load the sibling {@code <audio-basename>.cdg} of {@code audioPath}.
     * Returns false when there is no path, no sibling file or no packets.
     */
    public boolean loadFor(String audioPath) {
        synchronized (lock) {
            clear();
            // Cleared before the file checks so any false return leaves nothing loaded.
            packets = null;
            loadedFor = null;
            transparentIndex = 0; // re-infer for this track (below)
            channel0Only = false;
            // Shorter than 5 chars cannot hold a one-char name plus a dot and a three-letter
            // extension.
            if (audioPath == null || audioPath.length() < 5) {
                return false;
            }
            File cdg = siblingCdg(audioPath);
            if (cdg == null) {
                return false;
            }
            try {
                DataChunkReader[] chunks = new FileIOProcessor(cdg.getPath()).getCdgDataChunksArray();
                if (chunks == null || chunks.length == 0) {
                    return false;
                }
                packets = chunks;
                loadedFor = audioPath;
                // Colours are primed before the first frame, so packets drawn before the first
                // colour-table packet already show the track's palette.
                primeColours(); // load the colormap from the track's first colour-table packets
                inferRoles(cdg);
                System.out.println("[DeckCdg] " + chunks.length + " packets from " + cdg.getName());
                return true;
            } catch (Throwable t) {
                System.err.println("[DeckCdg] could not read " + cdg + ": " + t);
                return false;
            }
        }
    }

    /**
     * Load an explicitly chosen {@code .cdg} file. {@code audioLabel} becomes
     * {@link #loadedFor()}, or the file's path when null.
     */
    public boolean loadFile(File cdgFile, String audioLabel) {
        synchronized (lock) {
            clear();
            packets = null;
            loadedFor = null;
            transparentIndex = 0;
            channel0Only = false;
            if (cdgFile == null || !cdgFile.isFile()) {
                return false;
            }
            try {
                DataChunkReader[] chunks = new FileIOProcessor(cdgFile.getPath()).getCdgDataChunksArray();
                if (chunks == null || chunks.length == 0) {
                    return false;
                }
                packets = chunks;
                loadedFor = audioLabel != null ? audioLabel : cdgFile.getPath();
                primeColours();
                inferRoles(cdgFile);
                System.out.println("[DeckCdg] " + chunks.length + " packets from " + cdgFile.getName());
                return true;
            } catch (Throwable t) {
                System.err.println("[DeckCdg] could not read " + cdgFile + ": " + t);
                return false;
            }
        }
    }

    /** Sibling {@code .cdg} for an audio/video path ({@code <name>.cdg}), or null. */
    static File siblingCdg(String audioPath) {
        int dot = audioPath.lastIndexOf('.');
        // A dot at index 0 or none means there is no base name to build a sibling from.
        if (dot <= 0) {
            return null;
        }
        String base = audioPath.substring(0, dot);
        // The lower-case extension is checked first; the upper-case one is only a fallback.
        File exact = new File(base + ".cdg");
        if (exact.isFile()) {
            return exact;
        }
        File upper = new File(base + ".CDG");
        // Fall back to an upper-case extension.
        return upper.isFile() ? upper : null;
    }

    /**
     * Read the track's CD+G bytes, run the analyser, and apply its findings: the
     * background palette index becomes the transparent key, and its channel-filter
     * flag sets {@link #channel0Only}. Any failure keeps the defaults (index 0, no filter).
     */
    private void inferRoles(File cdgFile) {
        try {
            byte[] raw = Files.readAllBytes(cdgFile.toPath());
            CdgAnalysis.Result r = CdgAnalysis.analyse(raw, CdgAnalysis.Mode.VOTE);
            // A negative background means the analyser found none, so index 0 stays the
            // transparent key.
            if (r.roles.background >= 0) {
                transparentIndex = r.roles.background;
                // Start the screen on the transparent index.
                synchronized (lock) {
                    Arrays.fill(pixels, (byte) transparentIndex);
                }
            }
            // Set even when no background was found; an exception before this line keeps the false
            // set by the caller.
            channel0Only = r.stats.channelFilterSafe;
            System.out.println("[DeckCdg] " + r.roles + " transparentIndex=" + transparentIndex
                    + (channel0Only ? " channel0Only" : ""));
        } catch (Throwable t) {
            System.err.println("[DeckCdg] role inference failed, keeping index 0: " + t);
        }
    }

    /** Drop the loaded track and clear to the blank screen. */
    public void unload() {
        synchronized (lock) {
            packets = null;
            loadedFor = null;
            transparentIndex = 0;
            channel0Only = false;
            clear();
        }
    }

    /**
     * Deck position in ms: apply every not-yet-drawn packet up to {@code positionMs}.
     * A position earlier than what's drawn restores the checkpoint if it lies at or
     * before the target, otherwise clears and replays from 0. Linear playback applies
     * only the new packets.
     */
    public void advanceTo(double positionMs) {
        DataChunkReader[] p = packets;
        if (p == null || positionMs < 0) {
            return;
        }
        // Truncation rounds down, so a packet is applied only once its full 1/300s has passed.
        int target = (int) (positionMs / MS_PER_PACKET);
        // target may equal p.length, meaning every packet has been drawn.
        if (target > p.length) {
            target = p.length;
        }
        synchronized (lock) {
            if (p != packets) {
                return;
            }
            if (target < currentRow) {
                // The checkpoint is used only at or before the target, because playback cannot run
                // backwards from a later snapshot.
                if (cpRow >= 0 && cpRow <= target) {
                    restoreCheckpoint();
                } else {
                    clear();
                    // clear() resets the colormap to black, so colours are primed again as after a
                    // load.
                    primeColours();
                }
                while (currentRow < target) {
                    play(p[currentRow]);
                    currentRow++;
                }
                // Checkpoint the position reached by a backward seek.
                saveCheckpoint();
            } else {
                while (currentRow < target) { // forward: incremental
                    play(p[currentRow]);
                    currentRow++;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Re-render checkpoint: a full snapshot of pixels + colormap.
    // -----------------------------------------------------------------------

    private byte[] cpPixels;     // lazy, sized like pixels[]
    private Color[] cpColormap;  // lazy, Color refs only
    /** Packet index of the last checkpoint, or -1 if none is valid. */
    private int cpRow = -1;

    /** Snapshot pixels+colormap at the current position. */
    private void saveCheckpoint() {
        if (cpPixels == null) cpPixels = new byte[pixels.length];
        System.arraycopy(pixels, 0, cpPixels, 0, pixels.length);
        if (cpColormap == null) cpColormap = new Color[16];
        // Only Color references are copied; the whole colormap array is replaced slot by slot
        // whenever it changes.
        System.arraycopy(colormap, 0, cpColormap, 0, 16);
        cpRow = currentRow;
    }

    /** Restore the checkpoint's screen and position. Precondition: cpRow >= 0. */
    private void restoreCheckpoint() {
        System.arraycopy(cpPixels, 0, pixels, 0, pixels.length);
        System.arraycopy(cpColormap, 0, colormap, 0, 16);
        currentRow = cpRow;
    }

    /** Discard any checkpoint without restoring it. */
    private void invalidateCheckpoint() {
        cpRow = -1;
    }

    /** The rendered software frame, {@code null} until a CD+G is loaded.
     *  {@code transparentIndex}'s pixels are fully transparent; every other palette
     *  index is opaque. */
    public BufferedImage frame() {
        // The ARGB frame is reused, so callers get the same image object each time and its
        // contents change.
        if (packets == null) {
            return null;
        }
        synchronized (lock) {
            if (argb == null) {
                argb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                argbData = ((DataBufferInt) argb.getRaster().getDataBuffer()).getData();
            }
            for (int i = 0; i < 16; i++) {
                Color c = colormap[i];
                int rgb = (c == null) ? 0 : (c.getRGB() & 0xFFFFFF);
                // The transparent index maps to 0 (alpha 0); all others get full alpha.
                lookup[i] = i == transparentIndex ? 0 : (0xFF000000 | rgb);
            }
            for (int i = 0; i < argbData.length; i++) {
                argbData[i] = lookup[pixels[i] & 0xF];
            }
            return argb;
        }
    }

    /**
     * A copy of the current colour-index plane (one byte per pixel), or {@code null}
     * until a CD+G is loaded.
     */
    public byte[] colourIndexPlane() {
        synchronized (lock) {
            // A copy, so the caller's array is unaffected by later packets.
            return packets == null ? null : pixels.clone();
        }
    }

    // -----------------------------------------------------------------------

    private void clear() {
        invalidateCheckpoint();
        Arrays.fill(pixels, (byte) 0);
        for (int i = 0; i < 16; i++) {
            colormap[i] = Color.BLACK;
        }
        currentRow = 0;
    }

    /** Load the colormap from the FIRST low and the FIRST high colour-table packet. */
    private void primeColours() {
        DataChunkReader[] p = packets;
        if (p == null) {
            return;
        }
        for (DataChunkReader c : p) {
            if (c.getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_LOW) {
                ColorTable.setColormap(c.getCdgData(), 0, colormap);
                break;
            }
        }
        for (DataChunkReader c : p) {
            if (c.getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH) {
                ColorTable.setColormap(c.getCdgData(), 8, colormap);
                break;
            }
        }
    }

    /** Apply one CD+G packet (command 9) to the screen model. */
    private void play(DataChunkReader c) {
        // Only command 9 packets are CD+G graphics; all others are skipped.
        if (c == null || c.getCdgCommand() != 9) {
            return;
        }
        byte[] data = c.getCdgData();
        final byte i = c.getCdgInstruction();

        if (i == DataChunkReader.CDG_LOAD_COL_TABLE_LOW) {
            ColorTable.setColormap(data, 0, colormap);
        } else if (i == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH) {
            ColorTable.setColormap(data, 8, colormap);
        } else if (i == DataChunkReader.CDG_TILE_NORMAL) {
            TileBlock.drawTile(data, pixels, false, channel0Only);
        } else if (i == DataChunkReader.CDG_TILE_XOR) {
            TileBlock.drawTile(data, pixels, true, channel0Only);
        } else if (i == DataChunkReader.CDG_MEMORY_PRESET) {
            MemoryPreset.clearScreen(data, pixels);
        } else if (i == DataChunkReader.CDG_BORDER_PRESET) {
            BorderPreset.drawBorder(data, pixels);
        } else if (i == DataChunkReader.CDG_SCROLL_COPY) {
            // Snapshot first so a rejected scroll can be reverted.
            System.arraycopy(pixels, 0, savedPix, 0, pixels.length);
            // A false return restores the snapshot, so a rejected scroll leaves the screen
            // unchanged.
            if (!ScrollCopy.scroll(data, pixels)) {
                System.arraycopy(savedPix, 0, pixels, 0, pixels.length);
            }
        } else if (i == DataChunkReader.CDG_SCROLL_PRESET) {
            System.arraycopy(pixels, 0, savedPix, 0, pixels.length);
            if (!ScrollPreset.scroll(data, pixels)) {
                System.arraycopy(savedPix, 0, pixels, 0, pixels.length);
            }
        }
    }
}

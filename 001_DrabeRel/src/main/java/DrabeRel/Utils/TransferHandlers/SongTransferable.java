package DrabeRel.Utils.TransferHandlers;

import java.awt.datatransfer.DataFlavor;

/** Carries a library Song inside this JVM, in the flavour FilelistPane and PlaylistPane accept. */
public class SongTransferable extends LocalObjectTransferable {

    /**
     * songFlavor() builds its flavour from this same name, so drop targets and this transferable
     * agree.
     */
    private static final String SONG = "DrabeRel.Singer.Song";

    public SongTransferable(Object song) {
        super(song, SONG);
    }

    /** The song flavour, or null if the Song class cannot be loaded. */
    public static DataFlavor songFlavor() {
        return flavorOf(SONG);
    }
}

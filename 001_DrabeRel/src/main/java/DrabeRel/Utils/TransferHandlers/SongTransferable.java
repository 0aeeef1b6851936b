package DrabeRel.Utils.TransferHandlers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Carries a library Song inside this JVM, in the flavour FilelistPane and PlaylistPane accept. */
public class SongTransferable implements Transferable {

    private static final String MIME = DataFlavor.javaJVMLocalObjectMimeType + ";class=DrabeRel.Singer.Song";

    private final Object song;

    public SongTransferable(Object song) {
        this.song = song;
    }

    /** The song flavour, or null if the Song class cannot be loaded. */
    public static DataFlavor songFlavor() {
        try {
            return new DataFlavor(MIME);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor f = songFlavor();
        return f == null ? new DataFlavor[0] : new DataFlavor[] { f };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor != null && flavor.equals(songFlavor());
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return song;
    }
}

package DrabeRel.Utils.TransferHandlers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Carries a PlaylistEntry inside this JVM, for reordering and moving queue rows. */
public class PlaylistEntryTransferable implements Transferable {

    private static final String MIME = DataFlavor.javaJVMLocalObjectMimeType + ";class=DrabeRel.Playlist.PlaylistEntry";

    private final Object ple;

    public PlaylistEntryTransferable(Object ple) {
        this.ple = ple;
    }

    private static DataFlavor flavor() {
        try {
            return new DataFlavor(MIME);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor f = flavor();
        return f == null ? new DataFlavor[0] : new DataFlavor[] { f };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor != null && flavor.equals(flavor());
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return ple;
    }
}

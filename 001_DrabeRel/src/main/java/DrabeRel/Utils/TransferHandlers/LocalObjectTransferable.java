/*
 * Wraps one object for drag and drop inside this JVM. Subclasses pass the object and the name of
 * its class. Each flavour query rebuilds the local-object DataFlavor from that name through
 * flavorOf, and getTransferData hands out the object only for that flavour.
 */
package DrabeRel.Utils.TransferHandlers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Carries one object inside this JVM in the local-object flavour of its class. */
abstract class LocalObjectTransferable implements Transferable {

    private final Object data;
    private final String className;

    LocalObjectTransferable(Object data, String className) {
        this.data = data;
        this.className = className;
    }

    /** The flavour of className, or null if that class cannot be loaded. */
    static DataFlavor flavorOf(String className) {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor f = flavorOf(className);
        // A class that cannot be loaded gives an empty list, so no drop target is offered any
        // flavour.
        return f == null ? new DataFlavor[0] : new DataFlavor[] { f };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // DataFlavor compares by value, so a freshly built flavour matches. A null from flavorOf
        // never equals anything.
        return flavor != null && flavor.equals(flavorOf(className));
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return data;
    }
}

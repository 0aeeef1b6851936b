package DrabeRel.Utils.TransferHandlers;

/** Carries a PlaylistEntry inside this JVM, for reordering and moving queue rows. */
public class PlaylistEntryTransferable extends LocalObjectTransferable {

    public PlaylistEntryTransferable(Object ple) {
        // The class is named by a string, so this package compiles without PlaylistEntry.
        super(ple, "DrabeRel.Playlist.PlaylistEntry");
    }
}

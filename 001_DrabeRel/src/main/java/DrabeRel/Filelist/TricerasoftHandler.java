package DrabeRel.Filelist;

/**
 * Main's handle on the Tricerasoft song store side of the library (Main.th). The store's
 * catalogue lives in Database.TriceraDatabase and purchases run through
 * Tricerasoft.TricerasoftProcessor; nothing is asked of this handle.
 */
public class TricerasoftHandler {
}

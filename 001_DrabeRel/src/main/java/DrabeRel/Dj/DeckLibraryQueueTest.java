package DrabeRel.Dj;

import com.cyvatix.plugin.SongInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Verifies the two ways a song gets onto a deck from the library, using real
 * mp4 files from the folder in {@code qup.video.realDir} (default {@code C:/temp}):
 *
 * <ol>
 *   <li><b>Manual</b> -- the right-click <i>Queue to Deck</i> path
 *       ({@link DeckLibraryMenu#queue}).</li>
 *   <li><b>Explorer drag</b> -- a {@code javaFileListFlavor} drop on a deck panel
 *       ({@code importData} in {@link DeckPanel}).</li>
 * </ol>
 *
 * Both must land the real mp4 path on the deck. No window is ever shown.
 */
public final class DeckLibraryQueueTest {

    private DeckLibraryQueueTest() {}

    private static int passed = 0;
    private static int failed = 0;

    private static void check(boolean ok, String what) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + what);
        } else {
            failed++;
            System.out.println("  FAIL  " + what);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== DeckLibraryQueueTest ===");

        // The folder comes from the system property, falling back to C:/temp.
        File dir = new File(System.getProperty("qup.video.realDir", "C:/temp"));
        File[] mp4s = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp4"));
        // Two distinct files are needed so the menu case and the drop case each check their own
        // path, not one left over from the other.
        if (mp4s == null || mp4s.length < 2) {
            // A missing or short folder is reported as a failure, so the exit code is 1 rather
            // than a silent pass.
            check(false, "at least two real mp4s to verify against (" + dir + ")");
            report();
            return;
        }
        File fileForMenu = mp4s[0];
        File fileForDrop = mp4s[1];

        // create() fills the singleton slot that DeckLibraryMenu.queue reads through get();
        // without it queue() would return 0.
        DeckMixer mix = DeckMixer.create();
        try {
            runDeckLibraryMenuCase(mix, fileForMenu);
            runExplorerDropCase(mix, fileForDrop);
        } finally {
            mix.shutdown();
        }

        report();
    }

    // ------------------------------------------------------------------
    // 1. Manual "Queue to Deck" via the library right-click action.
    // ------------------------------------------------------------------

    private static void runDeckLibraryMenuCase(DeckMixer mix, File f) {
        System.out.println();
        System.out.println("-- right-click Queue to Deck (DeckLibraryMenu.queue) --");

        // The absolute path is given as the path field, so resolvePath returns it as-is because it
        // is an existing file.
        SongInfo song = new SongInfo("", "", "", "", f.getName(), "", "mp4", f.getAbsolutePath(), true, 0);
        int queued = DeckLibraryMenu.queue(Deck.Id.B, List.of(song));
        check(queued == 1, "queue() reports 1 track queued (" + f.getName() + ")");

        // The path must be either loaded on Deck B or waiting in its queue.
        Deck b = mix.deck(Deck.Id.B);
        String want = f.getAbsolutePath();
        // Loading can finish after enqueue returns, so the deck is polled for up to 3 s; a deck
        // that is already loaded leaves the path waiting in the queue instead.
        waitFor(() -> want.equals(b.loadedPath()) || mix.queue(Deck.Id.B).contains(want), 3000);
        // Checked again after waiting, because waitFor returns silently on timeout.
        boolean landed = want.equals(b.loadedPath()) || mix.queue(Deck.Id.B).contains(want);
        check(landed, "...and the real mp4 path reached Deck B (loaded=" + b.loadedPath() + ")");
    }

    // ------------------------------------------------------------------
    // 2. Explorer drag-and-drop onto a deck (javaFileListFlavor).
    // ------------------------------------------------------------------

    private static void runExplorerDropCase(DeckMixer mix, File f) throws Exception {
        System.out.println();
        System.out.println("-- Explorer drag onto a deck (DeckPanel.importData) --");

        // Build a real deck panel on the EDT, without showing it.
        DeckPanel[] panelHolder = new DeckPanel[1];
        // Swing components are built on the event thread; invokeAndWait blocks until the panel
        // exists, and the array lets the lambda hand it back.
        SwingUtilities.invokeAndWait(() -> panelHolder[0] = new DeckPanel(mix, mix.deck(Deck.Id.A)));
        DeckPanel panel = panelHolder[0];
        TransferHandler handler = panel.getTransferHandler();
        check(handler != null, "the deck panel has a drop handler installed");
        if (handler == null) {
            return;
        }

        // A Transferable that carries a file list, the way Explorer sends a drag.
        Transferable fileListTransferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                // Returns a list holding only the one file, the shape javaFileListFlavor carries.
                return List.of(f);
            }
        };

        // Built without a real drag, so this is a paste-style transfer rather than a drop.
        TransferHandler.TransferSupport support = new TransferHandler.TransferSupport(panel, fileListTransferable);
        boolean can = handler.canImport(support);
        check(can, "canImport() accepts a javaFileListFlavor drop (the real Explorer shape)");
        if (!can) {
            return;
        }
        boolean imported = handler.importData(support);
        check(imported, "importData() accepts the real mp4 (" + f.getName() + ")");

        Deck a = mix.deck(Deck.Id.A);
        String want = f.getAbsolutePath();
        waitFor(() -> want.equals(a.loadedPath()) || mix.queue(Deck.Id.A).contains(want), 3000);
        boolean landed = want.equals(a.loadedPath()) || mix.queue(Deck.Id.A).contains(want);
        check(landed, "...and the dropped mp4's path reached Deck A (loaded=" + a.loadedPath() + ")");
    }

    /**
     * Polls every 20 ms until the condition holds or the deadline passes; an interrupt keeps the
     * flag set and stops waiting early.
     */
    private static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void report() {
        System.out.println();
        System.out.println("passed=" + passed + " failed=" + failed);
        // Exits the JVM with status 0 only when nothing failed, so callers can check the result.
        System.exit(failed == 0 ? 0 : 1);
    }
}

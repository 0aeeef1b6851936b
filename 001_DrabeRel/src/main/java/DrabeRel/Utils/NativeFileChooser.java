/*
 * Shows JavaFX open, open-multiple, folder and save dialogs from a Swing program and returns the
 * user's choice to the calling thread. Each public picker first calls ensureFx to start the JavaFX
 * runtime once. It then hands a dialog-building Supplier to runOnFxAndWait, which runs it on the
 * JavaFX thread and blocks until the dialog closes. applyStartDir and applyFilters configure a
 * FileChooser before it is shown. When the pick is made from a thread other than the FX thread,
 * registered picker listeners are told true before the wait and false after it.
 */
package DrabeRel.Utils;

import com.cyvatix.plugin.FileFilterSpec;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public final class NativeFileChooser {
    private NativeFileChooser() {}

    /**
     * Written only inside the synchronized block of ensureFx; volatile so that the unlocked first
     * check sees a write made by another thread.
     */
    private static volatile boolean fxBootstrapped = false;

    /** Notified with true when a native file picker opens and false when it closes. */
    private static final java.util.List<java.util.function.Consumer<Boolean>>
            PICKER_LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Null listeners are ignored; the copy-on-write list lets listeners be added or removed while
     * firePicker is iterating.
     */
    public static void addPickerListener(java.util.function.Consumer<Boolean> l) { if (l != null) PICKER_LISTENERS.add(l); }
    public static void removePickerListener(java.util.function.Consumer<Boolean> l) { PICKER_LISTENERS.remove(l); }
    /**
     * Calls the listeners in registration order; a throwing listener is logged to stderr and stops
     * neither the remaining listeners nor the pick.
     */
    private static void firePicker(boolean opening) {
        for (java.util.function.Consumer<Boolean> l : PICKER_LISTENERS) {
            try { l.accept(opening); } catch (Throwable t) {
                System.err.println("[NativeFileChooser] picker listener: " + t);
            }
        }
    }

    /**
     * Returns the chosen file, or null when the dialog is cancelled; startDir may name either a
     * directory or a file path, as handled by applyStartDir.
     */
    public static File openFile(Component parent, String title, String startDir,
                                FileFilterSpec... filters) {
        ensureFx();
        return runOnFxAndWait(() -> {
            FileChooser fc = new FileChooser();
            if (title != null) fc.setTitle(title);
            applyStartDir(fc, startDir);
            applyFilters(fc, filters);
            return fc.showOpenDialog(null);
        });
    }

    public static List<File> openFiles(Component parent, String title,
                                       FileFilterSpec... filters) {
        ensureFx();
        List<File> result = runOnFxAndWait(() -> {
            FileChooser fc = new FileChooser();
            if (title != null) fc.setTitle(title);
            applyFilters(fc, filters);
            return fc.showOpenMultipleDialog(null);
        });
        // The JavaFX dialog yields null on cancel, which becomes an empty list; a non-null result
        // is copied into a new mutable ArrayList.
        return result == null ? new ArrayList<>() : new ArrayList<>(result);
    }

    public static File openFolder(Component parent, String title, String startDir) {
        ensureFx();
        return runOnFxAndWait(() -> {
            DirectoryChooser dc = new DirectoryChooser();
            if (title != null) dc.setTitle(title);
            // A startDir that is null, empty or not an existing directory is ignored, and no
            // initial directory is set.
            if (startDir != null && !startDir.isEmpty()) {
                File f = new File(startDir);
                if (f.isDirectory()) dc.setInitialDirectory(f);
            }
            return dc.showDialog(null);
        });
    }

    public static File saveFile(Component parent, String title,
                                String suggestedName, FileFilterSpec... filters) {
        ensureFx();
        return runOnFxAndWait(() -> {
            FileChooser fc = new FileChooser();
            if (title != null) fc.setTitle(title);
            if (suggestedName != null) fc.setInitialFileName(suggestedName);
            applyFilters(fc, filters);
            return fc.showSaveDialog(null);
        });
    }

    public static FileFilterSpec filter(String description, String... extensions) {
        return new FileFilterSpec(description, extensions);
    }

    private static void ensureFx() {
        if (fxBootstrapped) return;
        synchronized (NativeFileChooser.class) {
            if (fxBootstrapped) return;
            // Constructing a JFXPanel starts the JavaFX toolkit, which Platform.runLater needs
            // before it accepts any task.
            new JFXPanel();
            // Keeps the JavaFX runtime alive after its last window closes, so that a later picker
            // can still be shown.
            Platform.setImplicitExit(false);
            fxBootstrapped = true;
        }
    }

    private static <T> T runOnFxAndWait(Supplier<T> task) {
        // On the FX thread the task runs inline, because queuing it and waiting on the latch would
        // block the very thread that must run it; listeners are not notified in this case.
        if (Platform.isFxApplicationThread()) return task.get();
        firePicker(true);
        try {
            return runOnFxAndWaitInner(task);
        } finally {
            firePicker(false);
        }
    }

    /**
     * Passes the result across threads through two AtomicReferences and a one-count latch. A
     * RuntimeException thrown on the FX thread is rethrown here on the caller's thread. The
     * finally block counts the latch down even when the task fails, so await returns after a
     * failed task.
     */
    private static <T> T runOnFxAndWaitInner(Supplier<T> task) {
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<RuntimeException> err = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try { ref.set(task.get()); }
            catch (RuntimeException re) { err.set(re); }
            finally { latch.countDown(); }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and null is returned, which callers see the same way
            // as a cancelled dialog.
            Thread.currentThread().interrupt();
            return null;
        }
        if (err.get() != null) throw err.get();
        return ref.get();
    }

    private static void applyStartDir(FileChooser fc, String startDir) {
        if (startDir == null || startDir.isEmpty()) return;
        File f = new File(startDir);
        // Example: for /music/a.mp3, where /music exists and a.mp3 is not a directory, the dialog
        // opens in /music with a.mp3 prefilled as the file name; if neither the path nor its
        // parent is a directory, nothing is set.
        if (f.isDirectory()) {
            fc.setInitialDirectory(f);
        } else if (f.getParentFile() != null && f.getParentFile().isDirectory()) {
            fc.setInitialDirectory(f.getParentFile());
            fc.setInitialFileName(f.getName());
        }
    }

    private static void applyFilters(FileChooser fc, FileFilterSpec[] filters) {
        if (filters == null || filters.length == 0) return;
        // Each spec becomes one extension filter, added in the order given, using its description
        // and extensions unchanged.
        for (FileFilterSpec spec : filters) {
            fc.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(spec.description(), spec.extensions()));
        }
    }
}

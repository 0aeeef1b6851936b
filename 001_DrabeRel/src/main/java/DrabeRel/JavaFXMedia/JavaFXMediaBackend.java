package DrabeRel.JavaFXMedia;

import javafx.application.Platform;

/**
 * Owns the JavaFX platform: {@link #get()} starts it once (implicit exit off, so closing
 * the last FX window doesn't stop it) and throws when JavaFX can't start here.
 */
public final class JavaFXMediaBackend {

    private static JavaFXMediaBackend instance;

    private JavaFXMediaBackend() {
        final java.util.concurrent.CountDownLatch up = new java.util.concurrent.CountDownLatch(1);
        try {
            Platform.startup(up::countDown);
        } catch (IllegalStateException alreadyRunning) {
            up.countDown();
        }
        try {
            up.await();
        } catch (InterruptedException e) {
            // When interrupted, the flag is restored and construction carries on.
            Thread.currentThread().interrupt();
        }
        Platform.setImplicitExit(false);
    }

    public static synchronized JavaFXMediaBackend get() {
        if (instance == null) instance = new JavaFXMediaBackend();
        return instance;
    }
}

package DrabeRel.JavaFXMedia;

import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.Loader;

/**
 * Probes whether the JavaCV / FFmpeg native libraries are available on this
 * JVM. The probe runs once and its result is cached.
 */
public class JavaCVBackend {

    private static boolean initAttempted = false;
    private static boolean available = false;
    private static String statusMessage = "Not initialized";

    private JavaCVBackend() { /* utility class */ }

    /**
     * Returns {@code true} if JavaCV native libraries loaded successfully.
     * Initialization is attempted only once; subsequent calls return the cached result.
     */
    public static synchronized boolean isAvailable() {
        // The flag is set before the probe runs, so a failed load is never retried; every later
        // call returns the cached false.
        if (!initAttempted) {
            initAttempted = true;
            try {
                // Force JavaCPP to load the avformat native library
                Loader.load(avformat.class);
                // Also verify the wrapper class is accessible
                Class.forName("org.bytedeco.javacv.FFmpegFrameGrabber");
                available = true;
                statusMessage = "JavaCV/FFmpeg \u2014 ready";
                System.out.println("[JavaCVBackend] " + statusMessage);
            } catch (Throwable t) {
                available = false;
                statusMessage = "JavaCV/FFmpeg not available: " + t;
                System.err.println("[JavaCVBackend] " + statusMessage);
            }
        }
        return available;
    }

    /** Human-readable status message; runs the probe first if it has not run yet. */
    public static String getStatusMessage() {
        // Unsynchronized read of the flag; the synchronized isAvailable call decides whether the
        // probe actually runs.
        if (!initAttempted) isAvailable();  // trigger init if needed
        return statusMessage;
    }
}

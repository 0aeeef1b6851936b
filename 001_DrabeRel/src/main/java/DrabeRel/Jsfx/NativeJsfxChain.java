package DrabeRel.Jsfx;

import DrabeRel.Main;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Default {@link JsfxChain} backend: thin wrapper around the ysfx
 * {@code qup_ysfx_jna} native library, called via JNA.
 *
 * <p>Stereo interleaved float32 buffers are passed in/out of
 * {@link #process(float[], int)} directly.
 *
 * <p>{@link #reset()} and {@link #load(Path)} tear down and rebuild the
 * native chain rather than reusing the existing native instance.
 */
public final class NativeJsfxChain implements JsfxChain {

    private interface Lib extends Library {
        Pointer qup_ysfx_create(double sampleRate, int channels);
        int qup_ysfx_load_file(Pointer handle, String jsfxFilePath);
        void qup_ysfx_process_stereo_interleaved(Pointer handle, Pointer buffer, int numFrames);
        void qup_ysfx_set_slider(Pointer handle, int index, double value);
        void qup_ysfx_free(Pointer handle);
        String qup_ysfx_last_error(Pointer handle);
        String qup_ysfx_version();
    }

    private static final Lib LIB;

    static {
        // Platform-aware native lib path: lib/native/<dir>/.
        String os   = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase();
        boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
        String nativePlatformDir;
        // Every non-Windows, non-mac system falls back to linux-x64, with no check on the
        // architecture.
        if (os.startsWith("windows"))                       nativePlatformDir = "win-x64";
        else if (os.startsWith("mac") || os.startsWith("darwin"))
                                                             nativePlatformDir = isArm64 ? "mac-aarch64" : "mac-x64";
        else                                                 nativePlatformDir = "linux-x64";

        String nativePath = Main.appFile("lib/native/" + nativePlatformDir).getAbsolutePath();
        String sep = File.pathSeparator;

        String currentPath = System.getProperty("java.library.path", "");
        // This check stops the directory being prepended again when it is already on the path.
        if (!currentPath.contains(nativePath)) {
            System.setProperty("java.library.path", nativePath + sep + currentPath);
            try {
                // Invalidate the cached native library path so the new
                // java.library.path takes effect.
                Field f = ClassLoader.class.getDeclaredField("sys_paths");
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception ignored) {
                // May fail on newer JDKs. JNA picks up the new path below.
            }
        }
        String existingJna = System.getProperty("jna.library.path", "");
        // The JNA path is only prefixed with a separator when a value already exists, so there is
        // no empty entry at the front.
        if (!existingJna.contains(nativePath)) {
            System.setProperty("jna.library.path", nativePath + (existingJna.isEmpty() ? "" : sep + existingJna));
        }

        // This must come after both path properties are set, because JNA resolves the library from
        // them at load time.
        LIB = Native.load("qup_ysfx_jna", Lib.class);
    }

    private Pointer handle;
    private double sampleRate;
    private int channels;
    private boolean loaded;

    // Reusable interleaved-frame scratch buffer; only grown when a larger
    // block arrives, not reallocated per process() call.
    private Memory processBuf;
    private int processBufFrames;

    /** Builds a chain ready to {@link #load} — call {@code load} after. */
    public NativeJsfxChain(double sampleRate, int channels) throws JsfxException {
        // The arguments are validated before any native instance exists, so bad arguments throw
        // without allocating.
        setSampleRate(sampleRate, channels);
        createNative();
    }

    /** Static, version query — does not need a live instance. */
    public static String version() {
        return LIB.qup_ysfx_version();
    }

    @Override
    public void setSampleRate(double sampleRate, int channels) {
        if (sampleRate <= 0) throw new IllegalArgumentException("sampleRate must be positive");
        if (channels != 1 && channels != 2) throw new IllegalArgumentException("channels must be 1 or 2");
        this.sampleRate = sampleRate;
        this.channels = channels;
        // sampleRate only takes effect when the next native instance is
        // created.
    }

    @Override
    public void load(Path jsfxFile) throws JsfxException {
        if (jsfxFile == null) throw new JsfxException("jsfxFile is null");
        // Tear down and rebuild the native chain on every load: free the
        // old instance, then build a fresh one for this file.
        disposeNative();
        // Each load gets a fresh native instance, so slider and DSP state from a previous file
        // never carries over.
        createNative();
        String abs = jsfxFile.toAbsolutePath().toString();
        int ok = LIB.qup_ysfx_load_file(handle, abs);
        // Only a return value of exactly 1 counts as success. On any other value the instance is
        // kept but marked not loaded.
        if (ok != 1) {
            String err = LIB.qup_ysfx_last_error(handle);
            loaded = false;
            throw new JsfxException("ysfx load failed for " + abs + ": "
                    + (err != null ? err : "(no detail)"));
        }
        loaded = true;
    }

    @Override public void setSlider(int sliderIndex, double value) {
        // Slider writes before a successful load are silently dropped.
        if (handle == null || !loaded) return;   // safe no-op
        LIB.qup_ysfx_set_slider(handle, sliderIndex, value);
    }

    /**
     * Callers always pass stereo interleaved floats, whatever channel count was given to
     * setSampleRate. A frame is one left and one right sample.
     */
    @Override public void process(float[] interleavedStereo, int frames) {
        if (handle == null || interleavedStereo == null || frames <= 0) return;   // degenerate input → buffer left untouched
        // Two floats per frame. For example, 512 frames need 1024 floats, which is 4096 bytes of
        // native memory.
        int needed = frames * 2;
        if (interleavedStereo.length < needed)
            throw new IllegalArgumentException("buffer too small: have "
                    + interleavedStereo.length + " need " + needed);
        // The native buffer only grows when a larger block arrives, so steady block sizes never
        // allocate on the audio path. Smaller blocks reuse the front of the existing buffer.
        if (processBuf == null || processBufFrames < frames) {
            processBuf = new Memory((long) needed * Float.BYTES);
            processBufFrames = frames;
        }
        // The Java array is copied in, processed in place natively, then copied back. The order of
        // these three steps matters, because the output overwrites the caller's input.
        processBuf.write(0, interleavedStereo, 0, needed);
        LIB.qup_ysfx_process_stereo_interleaved(handle, processBuf, frames);
        processBuf.read(0, interleavedStereo, 0, needed);
    }

    @Override
    public void reset() throws JsfxException {
        disposeNative();
        // After a reset no file is loaded, so load must be called again before sliders take
        // effect.
        loaded = false;
        createNative();
    }

    @Override
    public void close() {
        disposeNative();
        loaded = false;
        processBuf = null;
        processBufFrames = 0;
    }

    private void createNative() throws JsfxException {
        // This uses the sampleRate and channels from the most recent setSampleRate call.
        handle = LIB.qup_ysfx_create(sampleRate, channels);
        if (handle == null) throw new JsfxException("qup_ysfx_create returned null");
    }

    private void disposeNative() {
        if (handle != null) {
            LIB.qup_ysfx_free(handle);
            // The handle is cleared after freeing, so disposing twice never frees the same native
            // instance twice.
            handle = null;
        }
    }
}

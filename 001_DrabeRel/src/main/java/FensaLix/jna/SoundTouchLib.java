/*
 * Exposes a native library through JNA, whose handle-based calls set pitch, tempo, sample rate and
 * channels and pass 16-bit samples in and out. Loader works out the platform's file name and
 * folder, then picks a file from the working directory or a copy of a bundled resource. If neither
 * exists, it loads by bare name.
 */
package FensaLix.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * JNA binding to the QUP SoundTouch native library.
 *
 * Loading order:
 *  - {@code lib/native/<platform>/} under the working directory,
 *  - a {@code /native/<platform>/} classpath resource, extracted to a temp file,
 *  - otherwise JNA's own lookup by library name.
 */
public interface SoundTouchLib extends Library {

    /**
     * Loader.load() runs once, when the interface is first initialized, so a library that cannot
     * be found fails that initialization instead of a later call.
     */
    SoundTouchLib INSTANCE = Loader.load();

    /**
     * Returns the handle that every other call except qup_st_version takes; qup_st_destroy
     * releases it.
     */
    Pointer qup_st_create(int sampleRate, int channels);
    void qup_st_destroy(Pointer handle);
    void qup_st_set_pitch_semitones(Pointer handle, float semitones);
    void qup_st_set_tempo_percent(Pointer handle, float percent);
    void qup_st_set_sample_rate(Pointer handle, int sampleRate);
    void qup_st_set_channels(Pointer handle, int channels);
    void qup_st_put_samples_i16(Pointer handle, short[] samples, int sampleCount);
    int qup_st_receive_samples_i16(Pointer handle, short[] samples, int maxSamples);
    int qup_st_num_samples(Pointer handle);
    void qup_st_flush(Pointer handle);
    void qup_st_clear(Pointer handle);
    String qup_st_version();

    final class Loader {
        private Loader() {}

        /**
         * A non-null file from the working-directory probe or the classpath extraction is loaded
         * by absolute path; only when both give null does it load by the stripped name.
         */
        static SoundTouchLib load() {
            String libName = resolveLibraryName();
            File extractedOrSystem = tryExtractFromClasspath(libName);
            if (extractedOrSystem != null) {
                return Native.load(extractedOrSystem.getAbsolutePath(), SoundTouchLib.class);
            }
            // Fall back to loading by name through JNA's search path
            return Native.load(stripLibPrefixForJna(libName), SoundTouchLib.class);
        }

        private static String resolveLibraryName() {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch").toLowerCase();
            boolean aarch64 = arch.contains("aarch64") || arch.contains("arm64");

            if (os.startsWith("windows")) {
                return "qup_soundtouch.dll";
            }
            if (os.startsWith("mac") || os.startsWith("darwin")) {
                return "libqup_soundtouch.dylib";
            }
            return "libqup_soundtouch.so";
        }

        /**
         * Returns null when no bundled resource exists or the copy throws IOException, which sends
         * load() to the name-based path.
         */
        private static File tryExtractFromClasspath(String libName) {
            String platform = resolvePlatformFolder();
            // First check for the library under the working directory
            String appHome = System.getProperty("user.dir");
            File candidate = new File(appHome, "lib" + File.separator + "native"
                    + File.separator + platform + File.separator + libName);
            if (candidate.isFile()) {
                return candidate;
            }
            // Otherwise extract from classpath resources
            try (InputStream in = SoundTouchLib.class.getResourceAsStream("/native/" + platform + "/" + libName)) {
                if (in == null) return null;
                // The library name becomes the temp file's suffix, so its extension survives, e.g.
                // qup_soundtouch_<random>libqup_soundtouch.so.
                Path tmp = Files.createTempFile("qup_soundtouch_", libName);
                tmp.toFile().deleteOnExit();
                // createTempFile has already made the empty file, so without REPLACE_EXISTING the
                // copy would fail with FileAlreadyExistsException.
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                return tmp.toFile();
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Only macOS chooses a folder by architecture; Windows and every other OS each map to one
         * x64 folder, e.g. Linux on aarch64 still gives linux-x64.
         */
        private static String resolvePlatformFolder() {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch").toLowerCase();
            boolean aarch64 = arch.contains("aarch64") || arch.contains("arm64");
            if (os.startsWith("windows")) return "win-x64";
            if (os.startsWith("mac") || os.startsWith("darwin")) {
                return aarch64 ? "mac-aarch64" : "mac-x64";
            }
            return "linux-x64";
        }

        /**
         * Example: libqup_soundtouch.so loses lib, then everything from the first dot, giving
         * qup_soundtouch; qup_soundtouch.dll only loses its extension.
         */
        private static String stripLibPrefixForJna(String fileName) {
            // JNA accepts "name" which resolves to lib<name>.so / name.dll / lib<name>.dylib
            String s = fileName;
            if (s.startsWith("lib")) s = s.substring(3);
            int dot = s.indexOf('.');
            if (dot > 0) s = s.substring(0, dot);
            return s;
        }
    }
}

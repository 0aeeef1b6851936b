package DrabeRel.Audio;

import DrabeRel.Config.OutputConfigPane;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * PortAudio output engine with full device enumeration, host API info,
 * detailed logging, and ASIO callback mode for low-latency live output.
 */
public class PortAudioOutput {

    public static final int paNoError = 0;
    public static final int paFloat32 = 0x00000001;
    public static final int paInt16 = 0x00000008;
    private static final int paContinue = 0;

    private static PA sharedPA;

    public interface PA extends Library {
        int Pa_Initialize();
        int Pa_Terminate();
        String Pa_GetErrorText(int errorCode);
        int Pa_GetDeviceCount();
        Pointer Pa_GetDeviceInfo(int deviceIndex);
        int Pa_GetDefaultOutputDevice();
        int Pa_GetHostApiCount();
        Pointer Pa_GetHostApiInfo(int hostApiIndex);
        int Pa_HostApiDeviceIndexToDeviceIndex(int hostApi, int hostApiDeviceIndex);
        int Pa_OpenStream(PointerByReference stream, Pointer inputParameters,
                          Pointer outputParameters, double sampleRate,
                          long framesPerBuffer, long streamFlags,
                          Pointer callback, Pointer userData);
        int Pa_OpenStream(PointerByReference stream, Pointer inputParameters,
                          Pointer outputParameters, double sampleRate,
                          long framesPerBuffer, long streamFlags,
                          Callback callback, Pointer userData);
        int Pa_StartStream(Pointer stream);
        int Pa_StopStream(Pointer stream);
        int Pa_CloseStream(Pointer stream);
        int Pa_WriteStream(Pointer stream, Pointer buffer, long frames);
        int Pa_ReadStream(Pointer stream, Pointer buffer, long frames);
        NativeLong Pa_GetStreamReadAvailable(Pointer stream);
        int Pa_IsStreamActive(Pointer stream);
        Pointer Pa_GetStreamInfo(Pointer stream);
        NativeLong Pa_GetStreamWriteAvailable(Pointer stream);
        double Pa_GetStreamTime(Pointer stream);
    }

    public interface PaStreamCallback extends Callback {
        int callback(Pointer input, Pointer output, long frameCount, Pointer timeInfo, long statusFlags, Pointer userData);
    }

    public static class DeviceInfo {
        public final int index;
        public final String name;
        public final int hostApi;
        public final String hostApiName;
        public final int maxInputChannels;
        public final int maxOutputChannels;
        public final double defaultLowOutputLatency;
        public final double defaultSampleRate;

        DeviceInfo(int index, Pointer p, PA pa) {
            this.index = index;
            // These are PaDeviceInfo offsets for 64-bit pointers: name at 8, hostApi at 16, max
            // input and output channels at 20 and 24, defaultLowOutputLatency at 40 and
            // defaultSampleRate at 64.
            Pointer namePtr = p.getPointer(8);
            this.name = namePtr != null ? namePtr.getString(0) : "Device " + index;
            this.hostApi = p.getInt(16);
            this.maxInputChannels = p.getInt(20);
            this.maxOutputChannels = p.getInt(24);
            this.defaultLowOutputLatency = p.getDouble(40);
            this.defaultSampleRate = p.getDouble(64);
            Pointer hapi = pa.Pa_GetHostApiInfo(hostApi);
            if (hapi != null) {
                Pointer hn = hapi.getPointer(8);
                this.hostApiName = hn != null ? hn.getString(0) : "API " + hostApi;
            } else {
                this.hostApiName = "API " + hostApi;
            }
        }

        @Override
        public String toString() { return name; }
    }

    public static class HostApiInfo {
        public final int index;
        public final int type;  // host API type id (3 = ASIO)
        public final String name;
        public final int deviceCount;
        public final int defaultInputDevice;
        public final int defaultOutputDevice;

        HostApiInfo(int index, Pointer info) {
            this.index = index;
            // These are PaHostApiInfo offsets: type at 4, name pointer at 8, deviceCount at 16,
            // default input and output devices at 20 and 24.
            this.type = info.getInt(4);
            Pointer namePtr = info.getPointer(8);
            this.name = namePtr != null ? namePtr.getString(0) : "Unknown";
            this.deviceCount = info.getInt(16);
            this.defaultInputDevice = info.getInt(20);
            this.defaultOutputDevice = info.getInt(24);
        }

        @Override
        public String toString() { return name; }
    }

    /**
     * The field order must match PaStreamParameters exactly. write() copies these fields into
     * native memory before getPointer() is passed to Pa_OpenStream.
     */
    public static class StreamParameters extends Structure {
        public int device;
        public int channelCount;
        public NativeLong sampleFormat;
        public double suggestedLatency;
        public Pointer hostApiSpecificStreamInfo;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("device", "channelCount", "sampleFormat", "suggestedLatency", "hostApiSpecificStreamInfo");
        }
    }

    private static volatile boolean available = false;
    private static volatile boolean globalInitialized = false;
    private static volatile String statusMessage = "Not initialized";
    private static final Object initLock = new Object();
    private static volatile boolean dumpDone = false;
    // Live stream accounting. LIVE_STREAMS is the count of streams that have
    // been opened and not yet closed.
    private static final java.util.concurrent.atomic.AtomicInteger LIVE_STREAMS = new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.atomic.AtomicLong WRITE_ERRORS = new java.util.concurrent.atomic.AtomicLong();
    // Underruns counted separately from write errors:
    //  - paOutputUnderflowed on a blocking write, or a callback that finds the
    //    ring short of data.
    //  - paStreamIsStopped/paBadStreamPtr on write are a stream that died under us
    //    and stay counted as WRITE_ERRORS.
    private static final java.util.concurrent.atomic.AtomicLong UNDERRUN_COUNT = new java.util.concurrent.atomic.AtomicLong();
    private static volatile int paGeneration = 0;
    public static int liveStreamCount() { return LIVE_STREAMS.get(); }
    public static long writeErrorCount() { return WRITE_ERRORS.get(); }
    public static long underrunCount() { return UNDERRUN_COUNT.get(); }
    /**
     * Snapshot of {@code LIVE_STREAMS} at the exact moment {@code terminateGlobal()}
     * ran. -1 means paTerminate has not been reached yet.
     */
    private static volatile int liveStreamsAtTerminate = -1;
    public static int liveStreamsAtTerminate() { return liveStreamsAtTerminate; }
    private PA pa;
    private boolean initialized = false;

    private Pointer stream;
    private int streamGeneration;
    private final Object streamLock = new Object();
    private int channels;
    private volatile float volume = 1.0f;
    private boolean useFloat32 = false;
    private boolean callbackMode = false;

    // Ring buffer for ASIO callback mode
    private float[] ring;
    private volatile int ringWritePos;
    private volatile int ringReadPos;
    private int ringCapacity;
    private PaStreamCallback paCallback;

    private static final int RING_FRAMES = 8192;

    // Reusable native buffer to avoid allocation per write
    private Memory reusableNativeBuf;

    // Reusable byte[] for applyVolume to avoid per-write allocation
    private byte[] volScratch;

    // PortAudio error codes checked on write. The first two mean the stream is
    // dead; once we see one of them we latch streamDead and stop handing the
    // stream pointer to native code.
    private static final int PA_BAD_STREAM_PTR = -9988;
    private static final int PA_STREAM_IS_STOPPED = -9983;
    private static final int PA_OUTPUT_UNDERFLOWED = -9980;
    private static final int PA_INPUT_OVERFLOWED = -9981;

    public PortAudioOutput() {
        // Initialization and the one-time device dump run under initLock, so concurrent
        // constructors load the library and call Pa_Initialize only once.
        synchronized (initLock) {
            ensureGlobalInit();
            this.pa = sharedPA;
            this.initialized = globalInitialized;
            if (initialized && !dumpDone) {
                dumpDone = true;
                dumpAll();
            }
        }
    }

    private static void ensureGlobalInit() {
        // globalInitialized is set only after Pa_Initialize succeeds, so a failed load or init is
        // retried on the next call.
        if (globalInitialized) return;
        try {
            String libPath = findNativeLibrary();
            if (libPath != null) {
                // A path found by findNativeLibrary wins. Otherwise JNA searches the system
                // library path for "portaudio".
                sharedPA = Native.load(libPath, PA.class);
            } else {
                sharedPA = Native.load("portaudio", PA.class);
            }
            int err = sharedPA.Pa_Initialize();
            if (err != paNoError) {
                statusMessage = "Pa_Initialize failed: " + sharedPA.Pa_GetErrorText(err);
                System.err.println("[PortAudio] " + statusMessage);
                return;
            }
            globalInitialized = true;
            available = true;
            statusMessage = "PortAudio ready -- " + sharedPA.Pa_GetDeviceCount() + " devices";
            System.err.println("[PortAudio] " + statusMessage);
        } catch (UnsatisfiedLinkError e) {
            statusMessage = "PortAudio native library not found: " + e.getMessage();
            System.err.println("[PortAudio] " + statusMessage);
        } catch (Exception e) {
            statusMessage = "PortAudio init error: " + e.getMessage();
            System.err.println("[PortAudio] " + statusMessage);
        }
    }

    // ==================== Static device query API ====================
    // Enumerates devices without holding a PortAudio instance of your own.
    // Lists come back empty if PortAudio is not available.

    /** Force-initialize the shared PortAudio instance and return it (or null on failure). */
    public static PA sharedPortAudio() {
        synchronized (initLock) {
            ensureGlobalInit();
            return globalInitialized ? sharedPA : null;
        }
    }

    /** Default sample rate for a given device index, or 0 if unknown. */
    public static double deviceSampleRate(int deviceIndex) {
        PA p = sharedPortAudio();
        if (p == null || deviceIndex < 0) return 0.0;
        Pointer di = p.Pa_GetDeviceInfo(deviceIndex);
        if (di == null) return 0.0;
        DeviceInfo info = new DeviceInfo(deviceIndex, di, p);
        return info.defaultSampleRate;
    }

    /** Enumerate all input-capable PortAudio devices. */
    public static java.util.List<DeviceInfo> listInputDevices() {
        java.util.List<DeviceInfo> out = new java.util.ArrayList<>();
        PA p = sharedPortAudio();
        if (p == null) return out;
        int n = p.Pa_GetDeviceCount();
        for (int i = 0; i < n; i++) {
            Pointer di = p.Pa_GetDeviceInfo(i);
            if (di == null) continue;
            DeviceInfo info = new DeviceInfo(i, di, p);
            if (info.maxInputChannels > 0) out.add(info);
        }
        return out;
    }

    /** Enumerate all output-capable PortAudio devices. */
    public static java.util.List<DeviceInfo> listOutputDevices() {
        java.util.List<DeviceInfo> out = new java.util.ArrayList<>();
        PA p = sharedPortAudio();
        if (p == null) return out;
        int n = p.Pa_GetDeviceCount();
        for (int i = 0; i < n; i++) {
            Pointer di = p.Pa_GetDeviceInfo(i);
            if (di == null) continue;
            DeviceInfo info = new DeviceInfo(i, di, p);
            if (info.maxOutputChannels > 0) out.add(info);
        }
        return out;
    }

    private static String findNativeLibrary() {
        // Check bundled library first, then FlexASIO installation
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        String subdir;
        final String[] filenames;
        String base = System.getProperty("user.dir");

        if (os.startsWith("windows")) {
            subdir = "win-x64";
            filenames = new String[]{"libportaudio64bit-asio.dll", "portaudio_x64.dll", "portaudio.dll"};
        } else if (os.startsWith("mac") || os.startsWith("darwin")) {
            String arch = System.getProperty("os.arch", "").toLowerCase();
            boolean isArm = arch.contains("aarch64") || arch.contains("arm64");
            subdir = isArm ? "mac-aarch64" : "mac-x64";
            filenames = new String[]{"libportaudio.dylib"};
        } else {
            subdir = "linux-x64";
            filenames = new String[]{"libportaudio.so"};
        }

        // Bundled library first
        for (String filename : filenames) {
            File f = new File(base, "lib/native/" + subdir + "/" + filename);
            if (f.exists()) {
                System.err.println("[PortAudio] Found: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
            f = new File(base, "lib/" + filename);
            if (f.exists()) {
                System.err.println("[PortAudio] Found: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }

        // Fallback: common FlexASIO install paths on Windows
        if (os.startsWith("windows")) {
            String[] flexPaths = {
                System.getenv("ProgramFiles") + "\\FlexASIO\\x64\\portaudio_x64.dll",
                System.getenv("ProgramFiles(x86)") + "\\FlexASIO\\x64\\portaudio_x64.dll",
            };
            for (String fp : flexPaths) {
                // System.getenv may return null, but string concatenation turns it into "null...",
                // so this check never filters. An unset variable just yields a path that does not
                // exist.
                if (fp != null) {
                    File ff = new File(fp);
                    if (ff.exists()) {
                        System.err.println("[PortAudio] Found FlexASIO: " + ff.getAbsolutePath());
                        return ff.getAbsolutePath();
                    }
                }
            }
        }

        System.err.println("[PortAudio] Not found in lib/native/" + subdir + "/ -- falling back to system search");
        return null;
    }

    public static boolean isAvailable() { return available; }
    public static String getStatusMessage() { return statusMessage; }
    public boolean isInitialized() { return initialized; }

    public int getDeviceCount() { return initialized ? pa.Pa_GetDeviceCount() : 0; }
    public int getDefaultOutputDevice() { return initialized ? pa.Pa_GetDefaultOutputDevice() : -1; }

    public DeviceInfo getDeviceInfo(int index) {
        if (!initialized) return null;
        Pointer p = pa.Pa_GetDeviceInfo(index);
        return p != null ? new DeviceInfo(index, p, pa) : null;
    }

    public int getHostApiCount() { return initialized ? pa.Pa_GetHostApiCount() : 0; }

    public HostApiInfo getHostApiInfo(int index) {
        if (!initialized) return null;
        Pointer p = pa.Pa_GetHostApiInfo(index);
        return p != null ? new HostApiInfo(index, p) : null;
    }

    public int hostApiDeviceIndexToDeviceIndex(int hostApi, int hostApiDeviceIndex) {
        if (!initialized) return -1;
        return pa.Pa_HostApiDeviceIndexToDeviceIndex(hostApi, hostApiDeviceIndex);
    }

    public java.util.List<DeviceInfo> getDevicesForHostApi(int hostApiIndex) {
        java.util.List<DeviceInfo> list = new java.util.ArrayList<>();
        if (!initialized) return list;
        int count = pa.Pa_GetHostApiCount();
        if (hostApiIndex < 0 || hostApiIndex >= count) return list;
        Pointer hapi = pa.Pa_GetHostApiInfo(hostApiIndex);
        if (hapi == null) return list;
        // deviceCount is read from the host API struct. Indices that map to a negative global
        // index are skipped.
        int devCount = hapi.getInt(16);
        for (int i = 0; i < devCount; i++) {
            int globalIdx = pa.Pa_HostApiDeviceIndexToDeviceIndex(hostApiIndex, i);
            if (globalIdx >= 0) {
                DeviceInfo d = getDeviceInfo(globalIdx);
                if (d != null) list.add(d);
            }
        }
        return list;
    }

    // Alias of getDevicesForHostApi
    public java.util.List<DeviceInfo> listDevicesForHostApi(int hostApiIndex) {
        return getDevicesForHostApi(hostApiIndex);
    }

    public java.util.List<HostApiInfo> listHostApis() {
        java.util.List<HostApiInfo> list = new java.util.ArrayList<>();
        if (!initialized) return list;
        int count = pa.Pa_GetHostApiCount();
        for (int i = 0; i < count; i++) {
            HostApiInfo info = getHostApiInfo(i);
            if (info != null) list.add(info);
        }
        return list;
    }

    public void dumpAll() {
        if (!initialized) { System.err.println("[PortAudio] Not initialized"); return; }
        int apiCount = pa.Pa_GetHostApiCount();
        System.err.println("[PortAudio] === FULL DUMP ===");
        System.err.println("[PortAudio] Host APIs: " + apiCount);
        for (int i = 0; i < apiCount; i++) {
            HostApiInfo api = getHostApiInfo(i);
            if (api != null) {
                System.err.println("[PortAudio]   API[" + i + "] type=" + api.type + " name=\"" + api.name +
                        "\" devices=" + api.deviceCount + " defIn=" + api.defaultInputDevice +
                        " defOut=" + api.defaultOutputDevice);
            }
        }
        int devCount = pa.Pa_GetDeviceCount();
        System.err.println("[PortAudio] Devices: " + devCount + " (default output: " + pa.Pa_GetDefaultOutputDevice() + ")");
        for (int i = 0; i < devCount; i++) {
            DeviceInfo dev = getDeviceInfo(i);
            if (dev != null) {
                System.err.println("[PortAudio]   DEV[" + i + "] api=" + dev.hostApi + " \"" + dev.name +
                        "\" (" + dev.hostApiName + ") out=" + dev.maxOutputChannels +
                        "ch sr=" + (int) dev.defaultSampleRate + " lat=" + String.format("%.1f", dev.defaultLowOutputLatency * 1000) + "ms");
            }
        }
        System.err.println("[PortAudio] === END DUMP ===");
    }

    public boolean open(int deviceIndex, double sampleRate, int numChannels) {
        if (!initialized) return false;
        // Any previous stream is closed first, so one instance owns at most one stream.
        close();
        // Reset write-error latch for the fresh stream. A stream that died in
        // a previous lifecycle must not keep its writers muted forever; the
        // close() path above is a natural "reboot" point for the stream.
        streamDead = false;
        writeErrorLogged = false;

        // A negative index selects PortAudio's default output device.
        if (deviceIndex < 0) deviceIndex = pa.Pa_GetDefaultOutputDevice();
        this.channels = numChannels;
        // Reset per-stream flags. Some opens below select the format/mode literally,
        // so they must start from a known state rather than inheriting stale values
        // from a previous open() call.
        useFloat32 = false;
        callbackMode = false;

        DeviceInfo info = getDeviceInfo(deviceIndex);

        // Check if this is an ASIO device
        boolean isAsio = false;
        if (info != null) {
            Pointer hapi = pa.Pa_GetHostApiInfo(info.hostApi);
            if (hapi != null) {
                int apiType = hapi.getInt(4);
                // Type 3 is paASIO in PortAudio's host API type enum. Only ASIO devices take the
                // callback path.
                isAsio = (apiType == 3); // ASIO type ID
            }
        }

        System.err.println("[PortAudio] Opening: device=" + deviceIndex + " sr=" + sampleRate +
                " ch=" + numChannels + " asio=" + isAsio + " mode=" + (isAsio ? "callback" : "blocking") +
                " name=\"" + (info != null ? info.name : "?") + "\"");

        if (isAsio) {
            return openAsioCallback(deviceIndex, sampleRate, numChannels, info);
        } else {
            return openBlocking(deviceIndex, sampleRate, numChannels, info);
        }
    }

    /**
     * Callback mode for ASIO. The ring holds RING_FRAMES interleaved frames as floats, so with 2
     * channels it is 8192 * 2 = 16384 floats. One slot always stays empty so that equal read and
     * write positions mean empty, leaving 16383 usable samples.
     */
    private boolean openAsioCallback(int deviceIndex, double sampleRate, int numChannels, DeviceInfo info) {
        // Allocate ring buffer
        ringCapacity = RING_FRAMES * numChannels;
        ring = new float[ringCapacity];
        ringWritePos = 0;
        ringReadPos = 0;

        final int cbChannels = numChannels;
        final int cbRingCapacity = this.ringCapacity;

        // Create the pull callback
        paCallback = new PaStreamCallback() {
            // Reusable buffer for callback to avoid per-frame allocation
            private float[] cbBuf = new float[RING_FRAMES * cbChannels];

            @Override
            public int callback(Pointer input, Pointer output, long frameCount, Pointer timeInfo, long statusFlags, Pointer userData) {
                int samplesToRead = (int) frameCount * cbChannels;
                if (samplesToRead > cbBuf.length) cbBuf = new float[samplesToRead];
                // Single producer, single consumer. The callback alone advances ringReadPos and
                // writeToRing alone advances ringWritePos. Each side takes a local copy and
                // publishes it with one volatile store.
                int rp = ringReadPos;
                int wp = ringWritePos;
                int filled = 0;

                // Read from ring (use volatile reads)
                while (filled < samplesToRead && rp != wp) {
                    cbBuf[filled++] = ring[rp++];
                    if (rp >= cbRingCapacity) rp = 0;
                }
                // A second look at ringWritePos picks up samples the writer published during the
                // first copy, which avoids padding with silence when the data is already there.
                if (filled < samplesToRead) {
                    // Check if more data arrived during copy
                    wp = ringWritePos;
                    while (filled < samplesToRead && rp != wp) {
                        cbBuf[filled++] = ring[rp++];
                        if (rp >= cbRingCapacity) rp = 0;
                    }
                }
                if (filled < samplesToRead) {
                    UNDERRUN_COUNT.incrementAndGet();
                }
                // Pad remainder with silence
                for (int i = filled; i < samplesToRead; i++) cbBuf[i] = 0;

                // Always fill the whole output buffer with exactly samplesToRead samples.
                if (useFloat32) {
                    output.write(0, cbBuf, 0, samplesToRead);
                } else {
                    for (int i = 0; i < samplesToRead; i++) output.setShort(i * 2L, (short) Math.min(32767, (int) (cbBuf[i] * 32768f)));
                }
                // The read position is published only after the samples have been copied out, so
                // the writer can never overwrite slots that are still being read.
                ringReadPos = rp;
                return 0; // paContinue
            }
        };

        // Try to open in callback mode
        PointerByReference streamRef = new PointerByReference();
        // Float32 is tried first, then Int16. The first format that opens wins and sets
        // useFloat32.
        int[][] attempts = {
            { paFloat32 }, // try float32 first
            { paInt16 }    // then int16
        };
        int err = -1;
        int usedFormat = paFloat32;

        for (int[] attempt : attempts) {
            int fmt = attempt[0];
            StreamParameters outParams = new StreamParameters();
            outParams.device = deviceIndex;
            outParams.channelCount = numChannels;
            outParams.sampleFormat = new NativeLong(fmt);
            // A suggested latency of 0.0 requests the lowest latency the host API offers.
            outParams.suggestedLatency = 0.0; // let ASIO decide
            outParams.hostApiSpecificStreamInfo = null;
            outParams.write();

            String fmtName = fmt == paFloat32 ? "Float32" : "Int16";
            System.err.println("[PortAudio]   Trying callback: " + fmtName);

            // Passing a Callback object selects the overload that opens the stream in callback
            // mode. A framesPerBuffer of 0 lets PortAudio choose the buffer size.
            err = pa.Pa_OpenStream(streamRef, null, outParams.getPointer(),
                    sampleRate, 0, 0, paCallback, null);
            if (err == paNoError) {
                usedFormat = fmt;
                System.err.println("[PortAudio]   Success: " + fmtName + " callback");
                break;
            }
            System.err.println("[PortAudio]   Failed: " + pa.Pa_GetErrorText(err));
        }

        if (err != paNoError) {
            System.err.println("[PortAudio] All ASIO callback attempts failed");
            ring = null;
            paCallback = null;
            return false;
        }

        this.useFloat32 = (usedFormat == paFloat32);
        this.callbackMode = true;
        this.stream = streamRef.getValue();
        this.streamGeneration = paGeneration;

        err = pa.Pa_StartStream(stream);
        if (err != paNoError) {
            System.err.println("[PortAudio] Start failed: " + pa.Pa_GetErrorText(err));
            pa.Pa_CloseStream(stream);
            stream = null; ring = null; paCallback = null; callbackMode = false;
            return false;
        }

        // LIVE_STREAMS is counted only after the stream has started. A stream that fails to start
        // is closed here and is never counted, which keeps the decrement in close() balanced.
        LIVE_STREAMS.incrementAndGet();
        System.err.println("[PortAudio] ASIO stream open: device=" + deviceIndex + " sr=" + sampleRate +
                " ch=" + channels + " format=" + (useFloat32 ? "Float32" : "Int16") +
                " ringSize=" + ringCapacity + " floats (" + RING_FRAMES + " frames)");
        this.openedSampleRate = sampleRate;
        cacheStreamLatency();
        return true;
    }

    private boolean openBlocking(int deviceIndex, double sampleRate, int numChannels, DeviceInfo info) {
        long framesPerBuffer = OutputConfigPane.BUFFER_SIZE;
        PointerByReference streamRef = new PointerByReference();

        // Try Int16 with the configured buffer size, then let PortAudio choose
        int[][] attempts = {
            { paInt16, (int) framesPerBuffer },
            { paInt16, 0 }, // let PortAudio choose buffer size
        };
        int err = -1;

        for (int[] attempt : attempts) {
            int fmt = attempt[0];
            long fpb = attempt[1];

            StreamParameters outParams = new StreamParameters();
            outParams.device = deviceIndex;
            outParams.channelCount = numChannels;
            outParams.sampleFormat = new NativeLong(fmt);
            // Falls back to 20 ms when the device info could not be read.
            outParams.suggestedLatency = info != null ? info.defaultLowOutputLatency : 0.02;
            outParams.hostApiSpecificStreamInfo = null;
            outParams.write();

            System.err.println("[PortAudio]   Trying blocking: Int16 frames=" + fpb + " latency=" + outParams.suggestedLatency);

            // The (Pointer) null cast selects the overload with no callback, which opens a
            // blocking stream that is fed through Pa_WriteStream.
            err = pa.Pa_OpenStream(streamRef, null, outParams.getPointer(),
                    sampleRate, fpb, 0, (Pointer) null, null);
            if (err == paNoError) {
                System.err.println("[PortAudio]   Success: blocking Int16");
                break;
            }
            System.err.println("[PortAudio]   Failed: " + pa.Pa_GetErrorText(err));
        }

        if (err != paNoError) {
            System.err.println("[PortAudio] All blocking open attempts failed");
            return false;
        }

        this.useFloat32 = false;
        this.callbackMode = false;
        this.stream = streamRef.getValue();
        this.streamGeneration = paGeneration;
        err = pa.Pa_StartStream(stream);
        if (err != paNoError) {
            System.err.println("[PortAudio] Start failed: " + pa.Pa_GetErrorText(err));
            pa.Pa_CloseStream(stream);
            stream = null;
            return false;
        }

        LIVE_STREAMS.incrementAndGet();
        System.err.println("[PortAudio] Blocking stream open: device=" + deviceIndex +
                " sr=" + sampleRate + " ch=" + numChannels);
        this.openedSampleRate = sampleRate;
        cacheStreamLatency();
        return true;
    }

    public void write(byte[] pcm, int offset, int length) {
        if (stream == null || length <= 0) return;

        if (callbackMode) {
            writeToRing(pcm, offset, length);
        } else {
            writeBlocking(pcm, offset, length);
        }
    }

    /** Write Int16 PCM to the ASIO ring buffer as Float32. */
    private void writeToRing(byte[] pcm, int offset, int length) {
        // The input is little-endian Int16 PCM. Each sample becomes one float in [-1, 1) scaled by
        // volume, so the ring always holds floats whatever format the stream uses.
        float[] r = ring;
        if (r == null) return;
        int sampleCount = length / 2; // input is Int16 (2 bytes per sample)
        float vol = volume;

        // Local refs for speed
        int wp = ringWritePos;
        int cached_rp = ringReadPos;
        int cap = ringCapacity;

        for (int i = 0; i < sampleCount; i++) {
            // Wait if ring is full
            int nextWp = wp + 1;
            if (nextWp >= cap) nextWp = 0;

            int spinCount = 0;
            while (nextWp == cached_rp) {
                // Ring full — periodically re-read volatile read position
                cached_rp = ringReadPos;
                if (nextWp == cached_rp) {
                    // The writer busy-spins for the first 64 checks and then parks 1 ms at a time,
                    // so a long stall does not burn a full core.
                    if (++spinCount < 64) {
                        Thread.onSpinWait(); // lightweight CPU hint, JVM-optimized
                    } else {
                        LockSupport.parkNanos(1_000_000); // 1ms
                    }
                } else {
                    break;
                }

                // The loop exits when close() clears the stream, so a writer blocked on a full
                // ring does not wait forever.
                if (stream == null) return;
            }

            int idx = offset + i * 2;
            // Low byte first. For example, bytes 0x00 0x80 give 0x8000 = -32768, which becomes
            // -1.0f.
            short s = (short) ((pcm[idx + 1] & 0xFF) << 8 | (pcm[idx] & 0xFF));
            r[wp] = s / 32768.0f * vol;
            wp = nextWp;
            // Volatile write periodically so callback sees progress
            if ((i & 63) == 63) {
                ringWritePos = wp;
            }
        }
        // Final volatile write
        ringWritePos = wp;
    }

    /** Write PCM directly via blocking stream. */
    private void writeBlocking(byte[] pcm, int offset, int length) {
        // Frames are whole interleaved Int16 frames. With 2 channels, 4096 bytes give 1024 frames,
        // and any trailing partial frame is not written as a frame.
        int bytesPerFrame = channels * 2;
        int frames = length / bytesPerFrame;
        if (frames <= 0) return;

        byte[] buf = pcm;
        int bufOffset = offset;
        // Volume scaling is skipped at or near unity, and the caller's array is copied as it is.
        if (volume < 0.999f) {
            buf = applyVolumeInt16(pcm, offset, length);
            bufOffset = 0;
        }

        // The native buffer only ever grows, so steady writes of the same size allocate once.
        if (reusableNativeBuf == null || reusableNativeBuf.size() < length) {
            reusableNativeBuf = new Memory(length);
        }
        reusableNativeBuf.write(0, buf, bufOffset, length);
        // streamLock is held across the native write so close() cannot stop and
        // free the stream while Pa_WriteStream is still using it.
        synchronized (streamLock) {
            final Pointer s = stream;
            if (s == null) return;
            // Short-circuit on a stream we've already seen die, so a dead
            // pointer is never handed to native Pa_WriteStream again.
            if (streamDead) return;
            // PortAudio terminated since this stream was opened.
            if (streamGeneration != paGeneration) { streamDead = true; return; }
            int err = pa.Pa_WriteStream(s, reusableNativeBuf, frames);
            // An input overflow is not counted, since this stream has no input. Every other
            // nonzero code counts as a write error.
            if (err != paNoError && err != PA_INPUT_OVERFLOWED) {
                // Underflows are additionally counted as underruns; other errors
                // are logged only once so a session does not flood stderr.
                WRITE_ERRORS.incrementAndGet();
                if (err == PA_OUTPUT_UNDERFLOWED) {
                    UNDERRUN_COUNT.incrementAndGet();
                }
                if (err == PA_BAD_STREAM_PTR || err == PA_STREAM_IS_STOPPED) {
                    // The stream went away under this writer. Latch streamDead so
                    // we never hand the pointer to native again, and log.
                    streamDead = true;
                    System.err.println("[PortAudio] stream closed under a writer (" + pa.Pa_GetErrorText(err) + ") -- further writes suppressed");
                } else if (!writeErrorLogged) {
                    writeErrorLogged = true;
                    System.err.println("[PortAudio] Write error: " + pa.Pa_GetErrorText(err) + " (further identical errors suppressed)");
                }
            }
        }
    }
    // Set once we've seen a fatal write error for the currently-open stream.
    // Checked in writeBlocking so a stream that already died doesn't get hit
    // again on every subsequent frame.
    private volatile boolean streamDead = false;
    // Log the write error once so the user sees *something*; squelch repeats.
    private volatile boolean writeErrorLogged = false;

    /**
     * Returns the shared scratch array, which is valid only until the next call. Volume is clamped
     * to [0, 1], so the scaled sample always fits in a short. The loop bound length - 1 skips an
     * odd trailing byte.
     */
    private byte[] applyVolumeInt16(byte[] pcm, int offset, int length) {
        if (volScratch == null || volScratch.length < length) volScratch = new byte[length];
        byte[] out = volScratch;
        float vol = volume;
        for (int i = 0; i < length - 1; i += 2) {
            short sample = (short) ((pcm[offset + i + 1] & 0xFF) << 8 | (pcm[offset + i] & 0xFF));
            sample = (short) (sample * vol);
            out[i] = (byte) (sample & 0xFF);
            out[i + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        return out;
    }

    /**
     * Volume is clamped to [0, 1]. It is read once per write, so a change takes effect on the next
     * write.
     */
    public void setVolume(float v) { this.volume = Math.max(0.0f, Math.min(1.0f, v)); }
    public float getVolume() { return volume; }
    /**
     * Pa_IsStreamActive returns 1 when active, 0 when inactive and a negative error code
     * otherwise, so only 1 counts.
     */
    public boolean isActive() { return stream != null && initialized && pa.Pa_IsStreamActive(stream) == 1; }
    public boolean isCallbackMode() { return callbackMode; }

    // Cached from PaStreamInfo struct at stream-open time.
    // Layout of PaStreamInfo (from portaudio.h):
    //   offset 0:  int structVersion (4 bytes)
    //   offset 4:  4-byte padding for alignment
    //   offset 8:  double inputLatency
    //   offset 16: double outputLatency   ← what we want
    //   offset 24: double sampleRate
    private volatile double outputLatencySeconds = 0.0;
    private volatile double openedSampleRate = 0.0;

    /**
     * Reads outputLatency at offset 16 of PaStreamInfo. Values outside the open range (0, 10)
     * seconds leave the cache at 0.
     */
    private void cacheStreamLatency() {
        outputLatencySeconds = 0.0;
        if (stream == null) return;
        try {
            com.sun.jna.Pointer info = pa.Pa_GetStreamInfo(stream);
            if (info != null) {
                double lat = info.getDouble(16);
                // Sanity check: ignore non-positive or huge latency values.
                if (lat > 0.0 && lat < 10.0) outputLatencySeconds = lat;
                System.err.println("[PortAudio] Stream latency reported by driver: " +
                    String.format("%.1fms", lat * 1000.0) +
                    " (cached=" + String.format("%.1fms", outputLatencySeconds * 1000.0) + ")");
            }
        } catch (Throwable t) {
            System.err.println("[PortAudio] Pa_GetStreamInfo failed: " + t.getMessage());
        }
    }

    /** Driver-reported output latency in seconds (0 if unavailable). */
    public double getOutputLatencySeconds() { return outputLatencySeconds; }

    /**
     * Estimated number of frames currently sitting in the playback pipeline
     * (between the position that has been written and the position currently heard).
     *
     * For ASIO/ring-buffer streams we add how many frames are sitting in the ring
     * buffer waiting to be read by the callback. For blocking streams (Pa_WriteStream)
     * only the driver latency applies.
     */
    public long getPlaybackLatencyFrames(double sampleRate) {
        if (sampleRate <= 0) return 0;
        // Driver latency is converted to frames. For example, 0.01 s at 48000 Hz gives 480 frames.
        long driverFrames = (long) (outputLatencySeconds * sampleRate);
        if (!callbackMode) return driverFrames;
        // Ring buffer depth in frames — data we've written but callback hasn't read yet.
        int ch = Math.max(1, channels);
        int wp = ringWritePos;
        int rp = ringReadPos;
        // Queued samples with wraparound. For example, with a capacity of 16384, rp = 16000 and wp
        // = 100 give 384 + 100 = 484 samples, which is 242 frames on 2 channels.
        int samplesQueued = wp >= rp ? (wp - rp) : (ringCapacity - rp + wp);
        long ringFrames = samplesQueued / ch;
        return ringFrames + driverFrames;
    }

    /** Convenience overload using the stream's open sample rate. */
    public long getPlaybackLatencyFrames() { return getPlaybackLatencyFrames(openedSampleRate); }

    public void close() {
        // Take the lock around the stream field so a concurrent blocking writer
        // either finishes its write on a still-open stream or sees null and
        // returns without calling into native.
        synchronized (streamLock) {
            Pointer s = stream;
            stream = null;
            if (s != null) {
                // The decrement is paired with the increment after a successful start and runs
                // once per non-null stream, because the field is cleared first.
                LIVE_STREAMS.decrementAndGet();
                // Don't touch PortAudio native code after Pa_Terminate.
                if (streamGeneration == paGeneration) {
                    try { pa.Pa_StopStream(s); } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                    try { pa.Pa_CloseStream(s); } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                }
            }
            // ring/paCallback release — fine even if stream is already closed above.
            ring = null;
            paCallback = null;
            callbackMode = false;
            useFloat32 = false;
            outputLatencySeconds = 0.0;
            openedSampleRate = 0.0;
        }
    }

    public void terminate() { close(); initialized = false; terminateGlobal(); }

    public static void terminateGlobal() {
        // Skip if never initialized or already terminated
        synchronized (initLock) {
            if (!globalInitialized || sharedPA == null) return;
            int live = LIVE_STREAMS.get();
            // This records how many streams were still open at shutdown. A nonzero value means
            // close() was not called on them first.
            liveStreamsAtTerminate = live;
            System.err.println("[PortAudio] Pa_Terminate -- " + live + " stream(s) still open, " +
                    WRITE_ERRORS.get() + " write error(s) so far" +
                    (live > 0 ? "  <<< STREAMS NOT CLOSED BEFORE TERMINATE" : ""));
            // The generation is bumped before Pa_Terminate so that any close() racing with or
            // following it skips native stop and close calls for streams opened earlier.
            paGeneration++;
            sharedPA.Pa_Terminate();
            // Clearing these lets a later ensureGlobalInit load and initialize again, and lets the
            // next instance print the device dump again.
            globalInitialized = false; available = false; dumpDone = false;
        }
    }
}

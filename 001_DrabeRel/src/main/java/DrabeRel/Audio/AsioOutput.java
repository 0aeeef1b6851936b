package DrabeRel.Audio;

import com.synthbot.jasiohost.AsioChannel;
import com.synthbot.jasiohost.AsioDriver;
import com.synthbot.jasiohost.AsioDriverListener;
import com.synthbot.jasiohost.AsioDriverState;
import com.synthbot.jasiohost.AsioException;
import com.synthbot.jasiohost.AsioSampleType;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

/**
 * Mixes up to MAX_INPUTS PCM sources into one stereo ASIO output pair. Each source writes into its
 * own ring, and bufferSwitch sums the rings on the driver thread.
 */
public class AsioOutput implements AsioDriverListener {

    private AsioDriver driver;
    private int bufferSize;

    // Output latency the driver reports via latenciesChanged(), in frames.
    // 0 = not yet reported.
    private volatile int driverOutputLatencyFrames = 0;

    // The rate the current driver was opened at.
    private volatile double openSampleRate = 0;

    // running flag
    private volatile boolean running = false;

    // Name of the driver that is currently open
    private String driverName;

    // Input slots summed by the buffer switch:
    //   0 = main player input
    //   1 = reserved
    // [2..] are strip inputs allocated by registerInput().
    private static final int RING_FRAMES = 16384;
    private static final int RESERVED_INPUTS = 2;
    private static final int MAX_INPUTS = 16;
    /**
     * Single-producer/single-consumer ring of interleaved L/R floats. write() is the only mover of
     * wpos and bufferSwitch the only mover of rpos. One slot stays empty, so wpos == rpos means
     * empty and capacity - 1 samples fit.
     */
    private static final class InputRing {
        final float[] ring;
        final int capacity;
        volatile int wpos = 0;
        volatile int rpos = 0;
        /**
         * Bumped by flushPair() and unregisterInput() so a write() blocked on a full ring can see
         * it and give up.
         */
        volatile int epoch = 0;
        /** Set by flushPair(); bufferSwitch consumes it by moving rpos up to wpos. */
        volatile boolean flushReq = false;
        volatile float volume = 1f;
        float[] writeBuf; // conversion buffer, reused across writes
        InputRing(int capacity) { this.capacity = capacity; this.ring = new float[capacity]; }
    }
    private volatile InputRing[] inputs;
    private AsioChannel chL;
    private AsioChannel chR;

    // Pre-allocated scratch for the summing buffer switch (one ring
    // + its cached read/write index per live input).  Avoids a
    // per-callback allocation on the real-time audio thread.
    private final int[] cbRp = new int[MAX_INPUTS];
    private final int[] cbWp = new int[MAX_INPUTS];
    private final float[][] cbRing = new float[MAX_INPUTS][];
    private final int[] cbCap = new int[MAX_INPUTS];
    private final InputRing[] cbSrc = new InputRing[MAX_INPUTS]; // to publish updated rpos

    // ==================== Static availability check ====================

    private static volatile boolean dllAvailable = false;
    private static volatile String dllStatus = "Not checked";

    static {
        try {
            // Add native DLL path for x64 platform
            String base = System.getProperty("user.dir");
            String nativePath = base + "/lib/native/win-x64";
            String currentPath = System.getProperty("java.library.path", "");
            // Putting the bundled native folder first lets the DLL load from the working
            // directory. Clearing sys_paths makes the class loader re-read java.library.path; if
            // that reflection fails, the existing path is used.
            if (!currentPath.contains(nativePath)) {
                System.setProperty("java.library.path", nativePath + ";" + currentPath);
                try {
                    Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
                    fieldSysPath.setAccessible(true);
                    fieldSysPath.set(null, null);
                } catch (Exception e) {
                    // Ignored; the DLL may still load via the system path
                }
            }

            // The first native call; a missing DLL surfaces here as UnsatisfiedLinkError and
            // leaves dllAvailable false.
            List<String> names = AsioDriver.getDriverNames();
            dllAvailable = true;
            dllStatus = "JAsioHost ready -- " + names.size() + " ASIO drivers";
            System.err.println("[ASIO] " + dllStatus);
            for (String n : names) {
                System.err.println("[ASIO]   Driver: " + n);
            }
        } catch (UnsatisfiedLinkError e) {
            dllStatus = "jasiohost64.dll not found: " + e.getMessage();
            System.err.println("[ASIO] " + dllStatus);
        } catch (Exception e) {
            dllStatus = "JAsioHost init error: " + e.getMessage();
            System.err.println("[ASIO] " + dllStatus);
        }
    }

    public static boolean isAvailable() { return dllAvailable; }

    public static String getStatusMessage() { return dllStatus; }

    public static List<String> listDrivers() {
        if (!dllAvailable) return Collections.emptyList();
        try {
            return AsioDriver.getDriverNames();
        } catch (Exception e) {
            System.err.println("[ASIO] Error listing drivers: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    public static List<String> getOutputChannelNames(String driverName) {
        List<String> names = new ArrayList<>();
        if (!dllAvailable || driverName == null || driverName.isEmpty()) return names;
        try {
            AsioDriver drv = AsioDriver.getDriver(driverName);
            if (drv == null) return names;
            int numOut = drv.getNumChannelsOutput();
            for (int i = 0; i < numOut; i++) {
                AsioChannel ch = drv.getChannelOutput(i);
                String chName = ch.getChannelName();
                names.add(chName != null && !chName.isEmpty() ? chName : "Output " + (i + 1));
            }
            // Probing loads the driver, so it is returned to LOADED so a later open() can use it.
            drv.returnToState(AsioDriverState.LOADED);
        } catch (Exception e) {
            System.err.println("[ASIO] Error querying channel names for " + driverName + ": " + e.getMessage());
        }
        return names;
    }

    public static int getOutputChannelCount(String driverName) {
        if (!dllAvailable || driverName == null || driverName.isEmpty()) return 0;
        try {
            AsioDriver drv = AsioDriver.getDriver(driverName);
            if (drv == null) return 0;
            int count = drv.getNumChannelsOutput();
            drv.returnToState(AsioDriverState.LOADED);
            return count;
        } catch (Exception e) {
            System.err.println("[ASIO] Error querying channel count for " + driverName + ": " + e.getMessage());
            return 0;
        }
    }

    // ==================== Open / Close ====================

    /**
     * Open an ASIO driver on a STEREO output pair selected by zero-based
     * channel pair index (pair p uses output channels 2p and 2p+1, e.g.
     * pair 1 = channels 2-3).  The buffers are created as exactly two
     * channels -- bufferSwitch writes frame i to the L and R channel
     * buffers for index i < bufferSize.
     */
    public boolean open(String driverName, int channelPair) {
        if (!dllAvailable) return false;

        // Switching to a different driver shuts the old one down; otherwise just close
        if (this.driver != null && this.driverName != null && !this.driverName.equals(driverName)) {
            shutdown();
        } else {
            close();
        }
        this.driverName = driverName;

        try {
            // Check if another driver is already loaded and reset to LOADED
            if (AsioDriver.isDriverLoaded()) {
                AsioDriver existing = AsioDriver.getCurrentDriver();
                if (existing != null) {
                    System.err.println("[ASIO] Resetting existing driver to LOADED state");
                    existing.returnToState(AsioDriverState.LOADED);
                }
            }

            this.driver = AsioDriver.getDriver(driverName);
            if (this.driver == null) {
                System.err.println("[ASIO] Failed to load driver: " + driverName);
                return false;
            }
            System.err.println("[ASIO] Driver state after getDriver: " + this.driver.getCurrentState());

            this.driver.addAsioDriverListener(this);

            // Resolve and validate the selected stereo output pair BEFORE
            // creating buffers -- an out-of-range pair fails the open.
            int numOut = this.driver.getNumChannelsOutput();
            int chIdx = channelPair * 2;
            // Needs both 2p and 2p+1 below numOut, e.g. 4 outputs allow pairs 0 and 1 only.
            if (chIdx + 1 >= numOut) {
                System.err.println("[ASIO] Channel pair " + channelPair + " exceeds output channels ("
                        + numOut + ") on " + driverName);
                this.driver.returnToState(AsioDriverState.LOADED);
                this.driver = null;
                return false;
            }
            AsioChannel L = this.driver.getChannelOutput(chIdx);
            AsioChannel R = this.driver.getChannelOutput(chIdx + 1);

            Set<AsioChannel> channels = new HashSet<>();
            channels.add(L);
            channels.add(R);

            // Get preferred buffer size
            this.bufferSize = this.driver.getBufferPreferredSize();
            this.driver.createBuffers(channels);
            System.err.println("[ASIO] Buffers created (2 ch " + chIdx + "-" + (chIdx+1) + "), state=" + this.driver.getCurrentState());

            // Cache the pair and allocate the fixed reserved input slots.
            InputRing[] ins = new InputRing[MAX_INPUTS];
            for (int i = 0; i < RESERVED_INPUTS; i++) ins[i] = new InputRing(32768);
            this.chL = L;
            this.chR = R;
            // The reset makes the first callbacks after a reopen log again, since logging keys off
            // cbCount <= 3.
            this.cbCount = 0;
            // Published last, after chL/chR, so a callback never sees inputs without channels.
            this.inputs = ins;   // publish: bufferSwitch now sums it
            this.openSampleRate = this.driver.getSampleRate();

            this.driver.start();
            this.running = true;
            System.err.println("[ASIO] Started (summed) state=" + this.driver.getCurrentState()
                    + " driver=\"" + driverName + "\" pair=" + channelPair
                    + " reserved=" + RESERVED_INPUTS + " bufferSize=" + this.bufferSize + " sampleRate=" + this.driver
                    .getSampleRate() + " sampleType=" + L.getSampleType());
            return true;

        } catch (AsioException e) {
            System.err.println("[ASIO] Open failed: " + e.getMessage());
            close();
            return false;
        } catch (Exception e) {
            System.err.println("[ASIO] Open error: " + e.getMessage());
            e.printStackTrace(System.err);
            close();
            return false;
        }
    }

    // ==================== Write PCM ====================

    /** Convenience: feed the RESERVED input slot 0 (the karaoke player). */
    public void write(byte[] pcm, int offset, int length) {
        write(0, pcm, offset, length);
    }

    /**
     * Feed an input slot from any thread.  pcm: 16-bit signed stereo
     * little-endian interleaved; converted to normalized interleaved
     * floats that the buffer switch reads as L/R pairs.  length bytes =
     * 2 * numFrames * channels.  Each slot is a lock-free SPSC ring; wpos
     * has a single writer (this thread).
     */
    public void write(int inputIdx, byte[] pcm, int offset, int length) {
        InputRing[] slots = inputs;
        if (!running || slots == null || inputIdx < 0 || inputIdx >= slots.length) return;
        InputRing in = slots[inputIdx];
        if (in == null) return;
        float[] ring = in.ring;
        int cap = in.capacity;

        // Two bytes per sample, so an odd trailing byte is ignored. offset + length must stay
        // within pcm.
        int sampleCount = length / 2;
        float vol = in.volume;

        // Pre-convert PCM to normalized floats, then copy into ring.  Each
        // call site has its own InputRing so per-input synchronization is
        // unnecessary here.
        if (in.writeBuf == null || in.writeBuf.length < sampleCount) {
            in.writeBuf = new float[sampleCount];
        }
        float[] wb = in.writeBuf;
        for (int i = 0; i < sampleCount; i++) {
            int idx = offset + i * 2;
            // Little-endian 16-bit sample: the high byte is at idx+1.
            short s = (short)((pcm[idx + 1] & 0xFF) << 8 | (pcm[idx] & 0xFF));
            // Volume is applied here, at write time, so a change affects only later writes, not
            // samples already queued.
            wb[i] = (s / 32768.0f) * vol;
        }

        // Producer pacing: block when full, so queued input is never
        // dropped.  The buffer switch keeps draining, so this converges.
        int wp = in.wpos, cachedRp = in.rpos, myEpoch = in.epoch;
        for (int i = 0; i < sampleCount; i++) {
            int nwp = wp + 1;
            if (nwp >= cap) nwp = 0;
            // cachedRp avoids a volatile read per sample; rpos is re-read only when the ring looks
            // full.
            if (nwp == cachedRp) {
                cachedRp = in.rpos;
                // Ring full: back off briefly so the callback can drain a block.
                // Escalate spin -> park as the stall persists so we do NOT
                // burn a core hot-spinning during long full-ring stalls.
                int spins = 0;
                while (nwp == cachedRp) {
                    if (++spins < 64) {
                        Thread.onSpinWait();
                    } else {
                        LockSupport.parkNanos(1_000_000L);   // 1 ms
                    }
                    // Returning here drops the rest of this call's data without publishing wpos.
                    if (!running || in.epoch != myEpoch) return; // flushed/closed: abandon
                    cachedRp = in.rpos;
                }
            }
            ring[wp] = wb[i]; // already scaled by volume at conversion
            wp = nwp;
            // Publish every 128 samples rather than every sample to cut
            // volatile traffic; the buffer switch only consumes what's here.
            if ((i & 127) == 127) in.wpos = wp;
        }
        in.wpos = wp; // final publish
    }

    // ==================== Input slot lifecycle ====================

    /**
     * Allocate an input slot for a strip.  Returns the slot index (always
     * >= RESERVED_INPUTS) the buffer switch will now sum into the mix, or
     * -1 if all slots are in use.  Copy-on-write array publish: the buffer
     * switch reads the current array reference once per callback, so the
     * new slot simply appears in the next mix.
     */
    public synchronized int registerInput() {
        InputRing[] cur = inputs;
        if (cur == null) return -1;
        for (int i = RESERVED_INPUTS; i < cur.length; i++) {
            if (cur[i] == null) {
                // Clone then swap, so a callback holding the old array is never changed under it.
                // synchronized keeps two registrations from claiming one slot.
                InputRing[] next = cur.clone();
                next[i] = new InputRing(32768);
                inputs = next;
                System.err.println("[ASIO] registered strip input slot " + i);
                return i;
            }
        }
        System.err.println("[ASIO] registerInput: all " + cur.length + " slots in use");
        return -1;
    }

    /**
     * Release a slot.  Nulls it out so the buffer switch skips it.
     * Bumping epoch unblocks any producer spinning on a full ring; that
     * write() loop exits.
     */
    public synchronized void unregisterInput(int inputIdx) {
        InputRing[] cur = inputs;
        if (cur == null || inputIdx < RESERVED_INPUTS || inputIdx >= cur.length) return;
        InputRing gone = cur[inputIdx];
        if (gone == null) return;
        // The epoch is bumped before the ring is dropped from the array, so a blocked write() on
        // that ring exits instead of waiting forever.
        gone.epoch++;   // wake/abort any blocked producer in write()
        InputRing[] next = cur.clone();
        next[inputIdx] = null;
        inputs = next;
        System.err.println("[ASIO] unregistered strip input slot " + inputIdx);
    }

    // ==================== Buffer switch callback (AsioDriverListener) ====================

    private volatile long cbCount = 0;
    // Called from the ASIO driver thread on buffer refill.  Sums every
    // live input's interleaved L/R samples for each frame and writes the
    // clipped result to the two output channels.
    @Override
    public void bufferSwitch(long sampleIndex, long directProcess, Set<AsioChannel> activeChannels) {
        // Counts callbacks only to throttle the diagnostic log below.
        cbCount++;
        // Reading the array once per callback gives one consistent set of slots for the whole
        // buffer.
        InputRing[] ins = inputs;
        AsioChannel cL = chL, cR = chR;
        if (ins == null || cL == null || cR == null) return;
        ByteBuffer bufL = cL.getByteBuffer();
        ByteBuffer bufR = cR.getByteBuffer();
        if (bufL == null || bufR == null) return;

        if (cbCount <= 3 || cbCount % 1000 == 0) {
            // Slot 0 is always set while inputs is non-null, because open() fills the reserved
            // slots.
            InputRing main = ins[0];
            int avail = (main.wpos >= main.rpos) ? (main.wpos - main.rpos)
                    : (main.capacity - main.rpos + main.wpos);
            System.err.println("[ASIO] bufferSwitch #" + cbCount + " activeChannels=" + activeChannels.size()
                    + " inputs=" + ins.length + " mainsAvail=" + avail + "/" + main.capacity + " bufSize=" + bufferSize);
        }

        AsioSampleType type = cL.getSampleType();
        // The byte order is taken from the left channel's sample type, and the right channel is
        // assumed to match.
        boolean big = (type == AsioSampleType.ASIOSTFloat32MSB
                || type == AsioSampleType.ASIOSTInt32MSB
                || type == AsioSampleType.ASIOSTInt16MSB);
        bufL.order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        bufR.order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Gather live input rings once into dense locals so the per-frame
        // sum loop has no null checks and reads compact arrays.
        int live = 0;
        for (int k = 0; k < ins.length; k++) {
            InputRing r = ins[k];
            if (r == null) continue;
            cbSrc[live] = r;
            if (r.flushReq) { r.flushReq = false; r.rpos = r.wpos; }
            cbRp[live] = r.rpos;
            // wpos is read once per callback, so samples written during the mix wait for the next
            // buffer.
            cbWp[live] = r.wpos;
            cbRing[live] = r.ring;
            cbCap[live] = r.capacity;
            live++;
        }

        // A ring with too little data yields silence for the missing samples and doesn't stall the
        // mix. A lone queued sample goes to L only, which can shift that ring's L/R pairing.
        for (int i = 0; i < bufferSize; i++) {
            // Each live ring contributes its next L sample then its next R
            // sample (if queued); the sums are hard-clipped to [-1, 1].
            float L = 0f, R = 0f;
            for (int j = 0; j < live; j++) {
                float[] r = cbRing[j];
                int rp = cbRp[j];
                int _wp = cbWp[j];
                int cap = cbCap[j];

                if (rp != _wp) { L += r[rp]; if (++rp >= cap) rp = 0; }
                if (rp != _wp) { R += r[rp]; if (++rp >= cap) rp = 0; }
                cbRp[j] = rp;
            }
            // Clipping happens after summing, so a few loud inputs saturate rather than wrap when
            // converted to integers.
            if      (L > 1f)  L = 1f;
            else if (L < -1f) L = -1f;

            if      (R > 1f)  R = 1f;
            else if (R < -1f) R = -1f;

            writeFrame(bufL, bufR, i, L, R, type);
        }

        // Copy updated read offsets back into the live rings so the next
        // callback (and the write() producer) see the advanced read position.
        for (int j = 0; j < live; j++) {
            // Publishing rpos frees space, letting a blocked producer in write() continue.
            cbSrc[j].rpos = cbRp[j];
            cbSrc[j] = null;   // drop ring refs between callbacks
            cbRing[j] = null;
        }
    }

    private static void writeFrame(ByteBuffer bufL, ByteBuffer bufR, int frame,
                                   float L, float R, AsioSampleType type) {
        switch (type) {
            case ASIOSTFloat32LSB:
            case ASIOSTFloat32MSB: {
                // Positions are absolute per frame: 4 bytes for float/int32 samples, 2 bytes for
                // int16.
                bufL.putFloat(frame * 4, L);
                bufR.putFloat(frame * 4, R);
                break;
            }
            case ASIOSTInt32LSB:
            case ASIOSTInt32MSB: {
                // Convert float [-1,1] to int32
                bufL.putInt(frame * 4, (int)(L * Integer.MAX_VALUE));
                bufR.putInt(frame * 4, (int)(R * Integer.MAX_VALUE));
                break;
            }
            case ASIOSTInt16LSB:
            case ASIOSTInt16MSB: {
                // Convert float [-1,1] to int16
                bufL.putShort(frame * 2, (short)(L * Short.MAX_VALUE));
                bufR.putShort(frame * 2, (short)(R * Short.MAX_VALUE));
                break;
            }
            // Other sample types are left unwritten, so those buffers keep whatever the driver
            // holds.
            default:
                // Unsupported type — leave buffer untouched
                break;
        }
    }

    // ==================== AsioDriverListener callbacks ====================

    @Override public void sampleRateDidChange(double sampleRate) {
        System.err.println("[ASIO] Sample rate changed to " + sampleRate);
    }

    @Override public void resetRequest() {
        System.err.println("[ASIO] Reset requested");
        // Return the driver to INITIALIZED asynchronously, then restart it if it was running
        new Thread(() -> {
            try {
                restartDriver();
            } catch (Exception e) { System.err.println("[ASIO] Reset error: " + e.getMessage()); }
        }, "AsioOutput-Reset").start();
    }

    private synchronized void restartDriver() throws Exception {
        AsioDriver drv = this.driver;
        AsioChannel L = chL, R = chR;
        if (drv == null) return;
        drv.returnToState(AsioDriverState.INITIALIZED);
        if (!running || L == null || R == null) return;
        Set<AsioChannel> channels = new HashSet<>();
        channels.add(L);
        channels.add(R);
        this.bufferSize = drv.getBufferPreferredSize();
        drv.createBuffers(channels);
        drv.start();
    }

    @Override public void resyncRequest() {
        System.err.println("[ASIO] Resync requested");
    }

    @Override public void bufferSizeChanged(int newSize) {
        System.err.println("[ASIO] Buffer size changed to " + newSize);
        // Buffers are recreated at the new size on a separate thread; bufferSize is updated there.
        new Thread(() -> {
            try {
                restartDriver();
            } catch (Exception e) { System.err.println("[ASIO] Resize error: " + e.getMessage()); }
        }, "AsioOutput-Resize").start();
    }

    @Override
    public void latenciesChanged(int inputLatency, int outputLatency) {
        System.err.println("[ASIO] Latencies changed: in=" + inputLatency + " out=" + outputLatency);
        // Only act on an actual driver-provided value.
        if (outputLatency > 0) {
            this.driverOutputLatencyFrames = outputLatency;
        }
    }

    // ==================== Volume ====================

    /** Convenience: set volume on the RESERVED input slot 0 (the karaoke player). */
    public void setVolume(float vol) { setVolume(0, vol); }

    /** Set a per-input gain (0.0 – 1.0) for an input slot. */
    public void setVolume(int inputIdx, float vol) {
        InputRing[] slots = inputs;
        if (slots == null || inputIdx < 0 || inputIdx >= slots.length) return;
        InputRing in = slots[inputIdx];
        // Clamped to [0, 1]; NaN is not filtered by this clamp.
        if (in != null) in.volume = Math.max(0, Math.min(1, vol));
    }

    /** Read slot 0's gain. */
    public float getVolume() {
        InputRing[] slots = inputs;
        // Returns 1 when closed.
        return (slots != null && slots.length > 0) ? slots[0].volume : 1f;
    }

    /**
     * Discard an input's queued PCM AND abort a producer blocked spinning
     * on a full ring.  Bumping epoch lets write()'s spin detect the
     * abort and return.
     */
    public void flushPair(int inputIdx) {
        InputRing[] slots = inputs;
        if (slots == null || inputIdx < 0 || inputIdx >= slots.length) return;
        InputRing in = slots[inputIdx];
        if (in == null) return;
        // The epoch is bumped first so a blocked writer stops before the queue is emptied. The
        // queue is emptied by the next bufferSwitch, which stays the only mover of rpos.
        in.epoch++;
        in.flushReq = true;
    }

    // ==================== Status ====================

    public boolean isRunning() { return running; }

    public String getDriverName() {
        return driverName;
    }

    /** The rate the driver was last opened at (0 if never opened). */
    public double getSampleRate() {
        return openSampleRate;
    }

    /**
     * Slot 0's approximate output-path latency in frames: the frames
     * queued in its ring plus the driver's reported output latency.
     * Falls back to two buffers if the driver never reports a latency.
     */
    public long getPlaybackLatencyFrames() { return getPlaybackLatencyFrames(0); }

    /**
     * Per-input playback latency in frames.  Each input ring has its own
     * depth but shares the driver's fixed output latency.
     */
    public long getPlaybackLatencyFrames(int inputIdx) {
        InputRing[] slots = inputs;
        if (slots == null || inputIdx < 0 || inputIdx >= slots.length || slots[inputIdx] == null) return 0;
        InputRing in = slots[inputIdx];
        int wp = in.wpos, rp = in.rpos;
        // Example: capacity 32768, rp 32000, wp 100 gives 868 samples = 434 frames.
        int samplesQueued = (wp >= rp) ? (wp - rp) : (in.capacity - rp + wp);
        long ringFrames = samplesQueued / 2; // 2 interleaved samples per frame
        int driverFrames = driverOutputLatencyFrames;
        // Fallback example: bufferSize 256 with no reported latency adds 512 frames.
        if (driverFrames <= 0) driverFrames = Math.max(0, bufferSize) * 2; // fallback: 2 buffers
        return ringFrames + driverFrames;
    }

    // ==================== Close / Shutdown ====================

    public void close() {
        // Cleared first so write() stops accepting data and blocked producers exit.
        this.running = false;
        if (this.driver != null) {
            try {
                // INITIALIZED drops the buffers but keeps the driver loaded; if that fails, it
                // falls back to LOADED.
                this.driver.returnToState(AsioDriverState.INITIALIZED);
            } catch (Exception e) {
                System.err.println("[ASIO] Close error: " + e.getMessage());
                try { this.driver.returnToState(AsioDriverState.LOADED); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            }
            try {
                this.driver.removeAsioDriverListener(this);
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
        // Nulling inputs makes later callbacks return at once. Any ring a producer still holds is
        // abandoned once running is false.
        inputs = null;
        chL = null; chR = null;
        driverOutputLatencyFrames = 0;
        // this.driver stays referenced for re-use on the next open
    }

    public void shutdown() {
        this.running = false;
        if (this.driver != null) {
            try {
                // Unlike close(), this goes back to LOADED and drops the driver reference, so the
                // next open() loads it again.
                this.driver.returnToState(AsioDriverState.LOADED);
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            try {
                this.driver.removeAsioDriverListener(this);
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            this.driver = null;
        }
        inputs = null;
        chL = null; chR = null;
        driverOutputLatencyFrames = 0;
    }
}

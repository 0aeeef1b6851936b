package DrabeRel.Audio;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single headphone output that mixes the karaoke audio (slot 0), the DJ filler
 * audio (slot 1) and any further registered sources.
 *
 * <pre>
 *   karaoke  --> feedKaraoke() --> |      |
 *                                  | CUE  |--> PortAudio --> Headphones
 *   filler   --> feedFiller()  --> |      |
 * </pre>
 *
 * Each source has its own gain and pan before mixing.
 */
public class HeadphoneCueBus {

    private static final int MAX_SOURCES = 8;
    private static final int QUEUE_DEPTH =  64;

    /** Chunks a source must have queued before the mixer starts pulling from it. */
    private static final int PRIME_CHUNKS = 4;

    /**
     * One mix input. buf, off and len are touched only by the mixer thread; fields written from
     * other threads are volatile.
     */
    private static final class Source {
        final String name;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(QUEUE_DEPTH);
        volatile float pan;
        volatile float gain   = 1.0f;
        volatile boolean live = true;
        byte[] buf;
        int    off, len;
        volatile long fedBytes;
        volatile float lastPeak;
        /** True once this source's backlog has reached
         *  {@link #PRIME_CHUNKS}. Cleared on underrun so a slot that
         *  runs dry has to build the cushion up again. */
        volatile boolean primed;

        Source(String name, float pan) { this.name = name; this.pan = pan; }
    }

    /** Index of the karaoke slot. Always a {@link Source} -- see
     *  {@link #newTable()}. */
    public static final int SLOT_KARAOKE = 0;

    /** Index of the filler slot. Always a {@link Source} -- see
     *  {@link #newTable()}. */
    public static final int SLOT_FILLER  = 1;

    private volatile boolean running = false;

    /** Master volume, passed on to the output stream. */
    private volatile float volume = 1.0f;

    /**
     * Slots 0 and 1 always hold the karaoke and filler sources; the remaining
     * slots are free for {@link #register}.
     */
    private static Source[] newTable() {
        // Slots 2..7 start null and are claimed by register().
        Source[] t = new Source[MAX_SOURCES];
        t[SLOT_KARAOKE] = new Source("karaoke", -1.0f);
        t[SLOT_FILLER]  = new Source("filler", 1.0f);
        return t;
    }

    /**
     * Copy-on-write table: writers swap in a new array under the lock, so the mixer can iterate
     * one snapshot without locking.
     */
    private volatile Source[] sources         = newTable();
    private PortAudioOutput   paOutput;
    private Thread            mixerThread;
    private volatile int      openDevice      = -1;

    public boolean isRunning() { return running; }
    public int     openDevice() { return running ? openDevice : -1; }

    /** Start the bus on the specified PortAudio device index, restarting it if already running. */
    public boolean start(int deviceIndex, int bufferFrames) {
        // Any previous stream and mixer are torn down first, so restarting on a new device never
        // leaves two writers.
        stop();
        paOutput = new PortAudioOutput();
        if (!paOutput.isInitialized()) {
            System.err.println("[CueBus] PortAudio not available");
            return false;
        }
        if (!paOutput.open(deviceIndex, 44100.0, 2)) {
            System.err.println("[CueBus] Failed to open device " + deviceIndex);
            return false;
        }
        openDevice = deviceIndex;
        paOutput.setVolume(volume);
        // Set before the thread starts, otherwise mixLoop would see false and exit at once.
        running    = true;
        mixerThread = new Thread(this::mixLoop, "CueBusMixer");
        mixerThread.setDaemon(true);
        mixerThread.setPriority(Thread.MAX_PRIORITY - 1);
        mixerThread.start();
        System.err.println("[CueBus] Started on device " + deviceIndex);
        return true;
    }

    /** Longest we wait for the mixer to wind down before leaving the stream open. */
    private static final long JOIN_MS = 1500;

    /** Stop the bus and close the device. Safe to call repeatedly.
     *
     *  <p>The stream is closed only <em>after</em> the mixer thread has stopped
     *  writing to it, never under a write in progress. */
    public void stop() {
        running = false;
        // Queued chunks are discarded so a restart does not replay stale audio.
        for (Source s : sources) if (s != null) s.queue.clear();
        boolean writerStopped = true;
        if (mixerThread != null) {
            mixerThread.interrupt();
            try {
                mixerThread.join(JOIN_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // The join can time out. If the mixer is still alive, the stream is
            // left open rather than closed under a live write.
            writerStopped = !mixerThread.isAlive();
            if (!writerStopped) {
                System.err.println("[CueBus] mixer still alive after "
                    + JOIN_MS + "ms -- leaving its device open rather than"
                    + " closing under it");
            }
            mixerThread = null;
        }
        if (paOutput != null) {
            // If the mixer outlived the join, the stream is abandoned unclosed, never closed under
            // a write.
            if (writerStopped) paOutput.close();
            paOutput    = null;
        }
    }

    // ── Slot management ────────────────────────────────────────────────────

    /**
     * Claim the next free slot.
     * @param name label for diagnostics
     * @param pan  per-source L/R balance, -1=hard L ... +1=hard R
     * @return slot index in [0..MAX_SOURCES), or -1 if no free slot
     */
    public synchronized int register(String name, float pan) {
        Source[] cur  = sources;
        // Copied rather than changed in place, so a mixer holding the old array never sees a
        // half-made change.
        Source[] next = Arrays.copyOf(cur, cur.length);
        for (int i = 0; i < next.length; i++) {
            if (next[i] == null) {
                next[i] = new Source(name, clampPan(pan));
                sources = next;
                return i;
            }
        }
        System.err.println("[CueBus] register: all " + cur.length + " slots in use");
        return -1;
    }

    /** Release a slot previously returned by {@link #register}. Idempotent.
     *  The karaoke and filler slots are never released. */
    public synchronized void unregister(int slot) {
        // Slots 0 and 1 and out-of-range indices are ignored.
        if (slot <= SLOT_FILLER || slot >= MAX_SOURCES) return;
        Source[] next = Arrays.copyOf(sources, sources.length);
        if (next[slot] != null) {
            // Marked not live first, so a mixer still holding the old table stops pulling from it.
            next[slot].live = false;
            next[slot].queue.clear();
        }
        next[slot] = null;
        sources    = next;
    }

    public void setSourceLive(int slot, boolean live) {
        Source s = sourceAt(slot);
        // primed is cleared in both directions, so a slot going live must build its cushion again.
        if (s != null) { s.live = live; if (!live) s.queue.clear(); s.primed = false; }
    }

    public void setSourceGain(int slot, float gain) {
        Source s = sourceAt(slot);
        if (s != null) s.gain = Math.max(0f, Math.min(1f, gain));
    }

    public void setSourcePan(int slot, float pan) {
        Source s = sourceAt(slot);
        if (s != null) s.pan = clampPan(pan);
    }

    private Source sourceAt(int slot) {
        Source[] t = sources;
        return (slot < 0 || slot >= t.length) ? null : t[slot];
    }

    private static float clampPan(float p) {
        return p < -1f ? -1f : p > 1f ? 1f : p;
    }

    /** Called by a source's feed thread. The new chunk is dropped if the queue is full. */
    public void feed(int slot, byte[] pcm, int length) {
        // Chunks fed while the bus is stopped are dropped.
        if (!running || length <= 0) return;
        Source s = sourceAt(slot);
        if (s == null) return;
        // A slot that is not live is skipped before copying, unless the mode
        // keeps every slot live.
        if (!s.live && !alwaysLive()) return;
        // Copied because the caller may reuse pcm after the call.
        byte[] copy = new byte[length];
        System.arraycopy(pcm, 0, copy, 0, length);
        // offer drops the chunk when 64 are queued, yet fedBytes still counts it.
        s.queue.offer(copy);
        s.fedBytes += length;

        // Cheap per-source peak estimate over 16-bit samples, taken every 64 bytes.
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 64) {
            // Little-endian: the high byte is i+1, the low byte is masked. Stepping by 64 bytes
            // samples every 16th stereo frame.
            int v = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
            if (v < 0) v = -v;
            if (v > peak) peak = v;
        }
        // Normalised so full scale is about 1.0; for example, -32768 gives 1.0.
        s.lastPeak = peak / 32768f;
    }

    /**
     * Feed raw interleaved 16-bit stereo 44100 Hz PCM from the karaoke side.
     */
    public void feedKaraoke(byte[] pcm, int length) {
        feed(SLOT_KARAOKE, pcm, length);
    }

    /**
     * Feed interleaved 16-bit stereo 44100 Hz PCM from the DJ filler audio.
     */
    public void feedFiller(byte[] pcm, int length) {
        feed(SLOT_FILLER, pcm, length);
    }

    /**
     * Master volume for the mixed output. Clamped to [0,1].
     */
    public void setVolume(float v) {
        volume = Math.max(0f, Math.min(1f, v));
        if (paOutput != null) paOutput.setVolume(volume);
    }

    /**
     * How the bus mixes its sources.
     */
    public enum Mode {
        /** Every live source mixed by its own pan and gain. */
        CUE,
        /** Deck A hard left and deck B hard right at unity gain; other sources are left out. */
        SPLIT
    }

    private volatile Mode mode = Mode.CUE;
    /** Ticks where nothing was mixed although a primed source was expected. */
    private volatile long underruns;

    public Mode getMode() { return mode; }
    public void setMode(Mode m) {
        if (m == null || m == mode) return;
        mode = m;
        System.err.println("[CueBus] mode -> " + m);
    }

    /** Whether every slot is treated as live regardless of its own flag (split mode). */
    public boolean alwaysLive() { return mode == Mode.SPLIT; }

    public long underruns() { return underruns; }

    public long fedBytes(int slot) {
        Source s = sourceAt(slot);
        return s == null ? 0L : s.fedBytes;
    }

    public float lastPeak(int slot) {
        Source s = sourceAt(slot);
        return s == null ? 0f : s.lastPeak;
    }

    public String slotName(int slot) {
        Source s = sourceAt(slot);
        return s == null ? null : s.name;
    }

    private void mixLoop() {
        Object audioHandle = AudioThreadPriority.elevate();
        final int CHUNK_FRAMES = 1024;
        final int CHUNK_BYTES  = CHUNK_FRAMES * 4; // 2 channels x 16 bit
        byte[] mixBuf = new byte[CHUNK_BYTES];
        // Per-sample mix accumulators (avoid clipping before the final clamp).
        int[] accL = new int[CHUNK_FRAMES];
        int[] accR = new int[CHUNK_FRAMES];

        try {
            while (running) {
                // Read the volatile table reference once per tick and reuse
                // the accumulators.
                Source[] table = sources;
                Arrays.fill(accL, 0);
                Arrays.fill(accR, 0);
                boolean any = false;

                // ── Collect chunks from every registered source ────────────
                for (Source s : table) {
                    if (s == null) continue;
                    // A cue mix gates on liveness, a split does not. See {@link #alwaysLive}.
                    if (!s.live && !alwaysLive()) continue;
                    // Snapshot pan and gain once per source per tick.
                    float pan = s.pan;
                    float gain = s.gain;
                    if (mode == Mode.SPLIT) {
                        // Deck A hard left, deck B hard right, both at unity; other sources are left out.
                        if      ("deckA".equals(s.name)) { pan = -1f; }
                        else if ("deckB".equals(s.name)) { pan =  1f; }
                        else continue;
                        gain = 1f;
                    }
                    // Pan law: unity on both sides at centre; the far side fades
                    // out as the pan moves away from it.
                    float gainL = gain * (1.0f - Math.max(0f, pan));
                    float gainR = gain * (1.0f + Math.min(0f, pan));

                    // Wait until the source has PRIME_CHUNKS queued before mixing it.
                    if (!s.primed) {
                        // Priming holds back a source until it has 4 chunks, so the first ticks do
                        // not stutter on a thin backlog.
                        if (s.queue.size() < PRIME_CHUNKS) continue;
                        s.primed = true;
                    }
                    for (int f = 0; f < CHUNK_FRAMES; f++) {
                        // Pull next chunk from queue if current is exhausted.
                        if (s.buf == null || s.off + 3 >= s.len) {
                            s.buf = s.queue.poll();
                            s.off = 0;
                            s.len = (s.buf != null) ? s.buf.length : 0;
                            // An empty queue unprimes the source and leaves the rest of this tick
                            // silent for it.
                            if (s.buf == null || s.len < 4) {
                                s.primed = false;   // next silent stretch starts the cushion over
                                break;
                            }
                        }
                        short l = (short) ((s.buf[s.off + 1] & 0xFF) << 8 | (s.buf[s.off] & 0xFF));
                        short r = (short) ((s.buf[s.off + 3] & 0xFF) << 8 | (s.buf[s.off + 2] & 0xFF));
                        s.off += 4;
                        // Sum each source to mono before panning.
                        int mono = (l + r) / 2;
                        accL[f] += (int) (mono * gainL);
                        accR[f] += (int) (mono * gainR);
                        any = true;
                    }
                }
                // Count an underrun when nothing was mixed although a primed
                // source was expected to deliver.
                if (!any) {
                    boolean expected = false;
                    for (Source s : table)
                        if (s != null && (s.live || alwaysLive()) && s.primed) expected = true;
                    // Counts only ticks where a primed source produced nothing; an all-unprimed
                    // bus is silent without counting.
                    if (expected) underruns++;
                }

                // ── Saturate and pack to interleaved 16-bit LE stereo ─────
                for (int f = 0, i = 0; f < CHUNK_FRAMES; f++, i += 4) {
                    short l = clamp16(accL[f]);
                    short r = clamp16(accR[f]);
                    mixBuf[i]     = (byte)(l & 0xFF);
                    mixBuf[i + 1] = (byte)((l >> 8) & 0xFF);
                    mixBuf[i + 2] = (byte)(r & 0xFF);
                    mixBuf[i + 3] = (byte)((r >> 8) & 0xFF);
                }
                // With no output open, idle briefly while the queues keep draining.
                if (paOutput != null) paOutput.write(mixBuf, 0, CHUNK_BYTES);
                else Thread.sleep(5);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // Errors raised during stop() are expected and stay silent.
            if (running) System.err.println("[CueBus] mixer stopped on " + t);
        } finally {
            AudioThreadPriority.revert(audioHandle);
        }
        System.err.println("[CueBus] Mixer stopped");
    }

    private static short clamp16(int v) {
        if (v > 32767)  return 32767;
        if (v < -32768) return (short) -32768;
        return (short) v;
    }
}

package DrabeRel.Audio;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams live audio from a capture device on its own PortAudio stream,
 * handed out as interleaved-LR blocks to sinks for effect processing and
 * VU metering. Can optionally open the device's output side as well, so
 * sinks can mix processed audio back out through the same stream.
 */
public final class MicCapture {

    /** Receives each captured block as interleaved stereo L/R. */
    public interface Sink {
        void onAudio(float[] stereoLR, int frames);
    }

    /**
     * One block is 256 frames, so at 48000 Hz a block is about 5.3 ms and the loop runs about 187
     * times a second.
     */
    private static final int FRAMES = 256;
    private static final int paNoError = 0,
                             paInputOverflowed  = -9981,   // non-fatal; still valid data
                             paOutputUnderflowed = -9980;  // non-fatal

    private final int deviceIndex;
    private final int channels;       // input channel count (1 or 2)
    private final int maxOut;         // device's output channel count, capped at 2
    private final double sampleRate;
    private final String label;
    private final List<Sink> sinks = new CopyOnWriteArrayList<>();

    private volatile boolean running = false;
    private volatile float peak = 0f;
    private Thread thread;
    private Pointer stream;           // touched only by the loop + start/stop
    // Duplex output side: only part of the stream once ensureDuplexOutput has
    // set an output channel count.
    private volatile int outChannels = 0;       // 0 = input-only; else out stream open
    private float[] outMix;                     // sink mix target, capture thread only

    private MicCapture(int deviceIndex, int channels, int maxOut, double sampleRate, String label) {
        this.deviceIndex = deviceIndex;
        this.channels = channels;
        this.maxOut = maxOut;
        this.sampleRate = sampleRate;
        this.label = label;
    }

    /** Build a capture for a capture-capable device, or null if it isn't one. */
    public static MicCapture forDevice(int deviceIndex, double sampleRate) {
        PortAudioOutput.PA pa = PortAudioOutput.sharedPortAudio();
        if (pa == null) return null;
        Pointer di = pa.Pa_GetDeviceInfo(deviceIndex);
        if (di == null) return null;
        PortAudioOutput.DeviceInfo dev = new PortAudioOutput.DeviceInfo(deviceIndex, di, pa);
        if (dev.maxInputChannels < 1) return null;
        // Input and output channel counts are each capped at two because sinks only handle
        // interleaved stereo.
        int ch = Math.min(2, dev.maxInputChannels);
        int outCh = Math.min(2, dev.maxOutputChannels);
        return new MicCapture(deviceIndex, ch, outCh, sampleRate, dev.name);
    }

    public void addSink(Sink s) { if (s != null) sinks.add(s); }
    public void removeSink(Sink s) { sinks.remove(s); }
    public float getPeak() { return peak; }
    public boolean isRunning() { return running; }
    public String getLabel() { return label; }
    public int getDeviceIndex() { return deviceIndex; }
    public double getSampleRate() { return sampleRate; }
    public boolean isDuplex() { return outChannels > 0; }

    /**
     * Switch the stream to duplex with {@code outCh} output channels, capped
     * at the device's output channel count. Does nothing if the capped count
     * is below 1 or already in use. Reopens the stream if running.
     */
    public synchronized void ensureDuplexOutput(int outCh) {
        outCh = Math.min(outCh, maxOut);
        // A repeat call with the same count is a no-op, so callers may call this each time they
        // need output.
        if (outCh < 1 || outChannels == outCh) return;
        outChannels = outCh;
        if (running) {                     // reopen into the duplex stream
            stop();
            start();                       // openStream() now includes output
            System.err.println("[MicCapture] '" + label + "' reopened DUPLEX (out=" + outCh + ") on dev " + deviceIndex);
        }
    }

    /**
     * Additively mix {@code stereo} (interleaved L/R, {@code frames} frames)
     * into the duplex output buffer for this device. Meant to be called from
     * sinks while they handle a captured block; the buffer is written out once
     * all sinks have run. Silently ignored when the stream is input-only.
     */
    public void mixOut(float[] stereo, int frames) {
        // Reads the field once so a concurrent loop exit that nulls outMix cannot fault mid-loop;
        // calls from any thread other than the capture thread race with the clear and the write.
        float[] mix = outMix;
        if (mix == null) return;
        if (mix.length < FRAMES * 2) {             // one output channel: fold L/R to mono
            int m = Math.min(frames, mix.length);
            for (int i = 0; i < m; i++) mix[i] += 0.5f * (stereo[2 * i] + stereo[2 * i + 1]);
            return;
        }
        // Caps the copy at the buffer size, so with 256 frames and stereo output at most 512
        // samples are added.
        int n = Math.min(frames * 2, mix.length);
        for (int i = 0; i < n; i++) mix[i] += stereo[i];
    }

    public synchronized boolean start() {
        if (running) return true;
        // A previous capture thread still blocked in a read owns the stream field until it exits.
        if (thread != null && thread.isAlive()) return false;
        if (!openStream()) return false;
        running = true;
        thread = new Thread(this::captureLoop, "MicCapture-" + deviceIndex);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public synchronized void stop() {
        running = false; // capture loop exits on its next iteration
        Thread t = thread;
        thread = null;
        if (t == null) { closeStream(); peak = 0f; return; }
        // The wait is capped at 1500 ms so stop() cannot hang forever on a read that never
        // returns.
        try { t.join(1500); } catch (InterruptedException ignored) { }
        // Only close the stream once the thread has actually stopped: closing it
        // while the thread is still blocked in Pa_ReadStream would free native
        // memory the read still uses. If it's stuck, leave the stream open; the
        // loop closes it itself when it exits.
        if (t.isAlive()) {
            System.err.println("[MicCapture] '" + label + "' capture thread stuck in Pa_ReadStream; "
                    + "leaving its stream to self-close (avoids a native use-after-free crash)");
            thread = t;
            peak = 0f;
            return;
        }
        closeStream();
        peak = 0f;
    }

    private boolean openStream() {
        PortAudioOutput.PA pa = PortAudioOutput.sharedPortAudio();
        if (pa == null) return false;
        PortAudioOutput.StreamParameters in = new PortAudioOutput.StreamParameters();
        in.device = deviceIndex;
        in.channelCount = channels;
        in.sampleFormat = new NativeLong(1);            // paFloat32, interleaved
        in.suggestedLatency = 0.05;
        in.hostApiSpecificStreamInfo = null;
        in.write();
        Pointer outPtr = null;
        PortAudioOutput.StreamParameters out = null;
        int oc = outChannels;                           // > 0 only after ensureDuplexOutput
        if (oc > 0) {
            out = new PortAudioOutput.StreamParameters();
            out.device = deviceIndex;
            out.channelCount = oc;
            out.sampleFormat = new NativeLong(1);
            out.suggestedLatency = 0.05;
            out.hostApiSpecificStreamInfo = null;
            out.write();
            outPtr = out.getPointer();
        }
        PointerByReference ref = new PointerByReference();
        // A null output pointer opens an input-only stream; the two trailing nulls select blocking
        // read/write mode instead of a callback.
        int err = pa.Pa_OpenStream(ref, in.getPointer(), outPtr, sampleRate, (long) FRAMES, 0L, (Pointer) null, null);
        if (err != paNoError) {
            System.err.println("[MicCapture] Pa_OpenStream failed for '" + label + "' (dev=" + deviceIndex
                    + " ch=" + channels + (oc > 0 ? "+" + oc + "out" : "")
                    + " sr=" + (int) sampleRate + "): " + pa.Pa_GetErrorText(err));
            return false;
        }
        // Set before starting so a failed Pa_StartStream can still close the opened stream.
        stream = ref.getValue();
        err = pa.Pa_StartStream(stream);
        if (err != paNoError) {
            System.err.println("[MicCapture] Pa_StartStream failed for '" + label + "': " + pa.Pa_GetErrorText(err));
            closeStream();
            return false;
        }
        return true;
    }

    private void closeStream() {
        PortAudioOutput.PA pa = PortAudioOutput.sharedPortAudio();
        Pointer s = stream;
        // Cleared before closing so a second close from the loop and stop() never frees the same
        // stream twice.
        stream = null;
        if (pa != null && s != null) {
            try { pa.Pa_StopStream(s); } catch (Throwable ignored) { }
            try { pa.Pa_CloseStream(s); } catch (Throwable ignored) { }
        }
    }

    private void captureLoop() {
        PortAudioOutput.PA pa = PortAudioOutput.sharedPortAudio();
        Memory inBuf = new Memory((long) FRAMES * channels * 4);
        float[] cap = new float[FRAMES * channels];
        float[] st = new float[FRAMES * 2];
        // The output channel count is fixed for the life of this loop because ensureDuplexOutput
        // stops and restarts the thread whenever it changes.
        int oc = outChannels;   // snapshot; changing the output count restarts the loop
        Memory outMem = oc > 0 ? new Memory((long) FRAMES * oc * 4) : null;
        outMix = oc > 0 ? new float[FRAMES * oc] : null;
        int reopens = 0;
        int errStreak = 0;
        while (running) {
            int err;
            try {
                err = pa.Pa_ReadStream(stream, inBuf, FRAMES);
            } catch (Throwable t) {
                // A native fault surfaces as a JNA Error, not an Exception.
                // Close, wait and reopen a few times before giving up.
                if (++reopens > 5) { System.err.println("[MicCapture] '" + label + "' faulted and won't reopen ("
                        + reopens + "x) — stopping: " + t); break; }
                System.err.println("[MicCapture] '" + label + "' faulted, reopening ("
                        + reopens + "/5)...");
                closeStream();
                // Backoff grows with each attempt: 150, 300, 450, 600 and 750 ms before the sixth
                // fault stops the loop.
                try { Thread.sleep(150L * reopens); } catch (InterruptedException ie) { break; }
                if (!running) break;
                // A failed reopen leaves stream null; the next read then faults again and counts
                // as another reopen attempt.
                if (!openStream()) continue; // a failed reopen shows up in the next read
                continue;
            }
            // An input overflow means samples were dropped, but the block read is still valid, so
            // it is processed like a clean read.
            if (err == paNoError || err == paInputOverflowed) {
                errStreak = 0;
                reopens = 0;
                inBuf.read(0, cap, 0, FRAMES * channels);
                float p = 0f;
                if (channels == 1) {
                    for (int i = 0; i < FRAMES; i++) {
                        float m = cap[i];
                        st[2 * i] = m; st[2 * i + 1] = m;
                        // Peak is the largest absolute sample of the block, before any sink
                        // processing; mono input is copied to both sides.
                        float a = m < 0 ? -m : m; if (a > p) p = a;
                    }
                } else {
                    for (int i = 0; i < FRAMES; i++) {
                        float l = cap[2 * i], r = cap[2 * i + 1];
                        st[2 * i] = l; st[2 * i + 1] = r;
                        float al = l < 0 ? -l : l, ar = r < 0 ? -r : r;
                        if (al > p) p = al;
                        if (ar > p) p = ar;
                    }
                }
                peak = p;
                // The accumulator must be cleared before the sinks run, or each block's mixOut
                // would add onto the previous block's output.
                if (outMix != null) Arrays.fill(outMix, 0f); // fresh accumulator for this block
                // Sinks see the dry input here and may mixOut() into the output buffer.
                for (Sink s : sinks) { try { s.onAudio(st, FRAMES); } catch (Throwable ignored) { } }
                if (oc > 0 && outMem != null) {
                    // outMix holds FRAMES * oc samples; with a one-channel output mixOut folds
                    // each stereo pair into a single mono sample.
                    for (int i = 0; i < FRAMES * oc; i++) {          // hard-clip + pack
                        float x = outMix[i];
                        if (x > 1f) x = 1f; else if (x < -1f) x = -1f;
                        outMem.setFloat(i * 4L, x);
                    }
                    // Single output write per block, after all sinks have run.
                    int we = pa.Pa_WriteStream(stream, outMem, FRAMES);
                    // The error streak is shared with reads and reset by each good read, so it
                    // only limits log spam here and never stops the loop on write errors.
                    if (we != paNoError && we != paOutputUnderflowed && errStreak++ < 5)
                        System.err.println("[MicCapture] '" + label + "' write: " + pa.Pa_GetErrorText(we));
                }
            } else {
                if (errStreak++ < 5)
                    System.err.println("[MicCapture] '" + label + "' read: " + pa.Pa_GetErrorText(err));
                // About 200 consecutive failed reads, roughly a second at 48000 Hz with 256-frame
                // blocks, end the loop; only the first five are logged.
                if (errStreak > 200) { System.err.println("[MicCapture] '" + label + "' too many read errors"); break; }
            }
        }
        outMix = null;
        closeStream();
        // Cleared here too so isRunning() turns false when the loop ends on its own after faults
        // or read errors.
        running = false;
        peak = 0f;
    }
}

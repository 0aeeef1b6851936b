/*
 * Drives one PortAudio stream directly, without MicCapture, opened with both input and output
 * parameters on the same device. A blocking loop reads a block, tracks the input peak and writes
 * one block of a 440 Hz sine until the time runs out. Successful reads and writes are counted
 * against the block count that the sample rate predicts, and both must exceed 60% of it. Exit code
 * 2 means PortAudio or a matching device is missing, and 1 means a failed open, failed start or
 * failed check.
 */
package DrabeRel.Audio;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Diagnostic: open ONE PortAudio stream on a device and both read its input AND
 * write a test tone to its output at once (one duplex stream), then report
 * whether reads and writes kept flowing.
 *
 * Arguments: [namesubstr] [seconds]
 *
 * Picks the first device whose name contains the substring (default "io")
 * and that has BOTH >=1 input AND >=1 output channels.
 */
public final class MicDuplexTest {

    static final int FRAMES = 256;
    static final int paFloat32 = 1;
    static final int paInputOverflowed = -9981;
    static final int paOutputUnderflowed = -9980;

    public static void main(String[] args) throws Exception {
        String want = (args.length > 0 && !args[0].isEmpty()) ? args[0].toLowerCase() : "io";
        int seconds = (args.length > 1 && !args[1].isEmpty()) ? Integer.parseInt(args[1]) : 6;

        PortAudioOutput.PA pa = PortAudioOutput.sharedPortAudio();
        // Without a PortAudio handle nothing can be listed or opened, so this exits before
        // touching any device.
        if (pa == null) { System.out.println("[duplex] PortAudio unavailable: " + PortAudioOutput.getStatusMessage()); System.exit(2); }

        PortAudioOutput.DeviceInfo dev = null;
        for (PortAudioOutput.DeviceInfo d : PortAudioOutput.listInputDevices()) {
            System.out.printf("  dev %d '%s'  in=%d out=%d  api=%s%n",
                    d.index, d.name, d.maxInputChannels, d.maxOutputChannels, d.hostApiName);
            // The dev == null test keeps the earliest match while the loop goes on printing every
            // device.
            if (dev == null && d.name.toLowerCase().contains(want) && d.maxOutputChannels > 0) dev = d;
        }
        if (dev == null) { System.out.println("[duplex] no in+out device matching '" + want + "'"); System.exit(2); }

        // Both sides are capped at 2 channels, so an 8-input device is opened with 2 input
        // channels.
        int inCh = Math.min(2, dev.maxInputChannels);
        int outCh = Math.min(2, dev.maxOutputChannels);
        double rate = (dev.defaultSampleRate > 0) ? dev.defaultSampleRate : 44100;
        System.out.printf("[duplex] device %d '%s'  in=%d out=%d @%dHz%n",
                dev.index, dev.name, inCh, outCh, (int) rate);

        // One stream — input params AND output params on the SAME device.
        PortAudioOutput.StreamParameters in = params(dev.index, inCh);
        PortAudioOutput.StreamParameters out = params(dev.index, outCh);

        PointerByReference ref = new PointerByReference();
        // A null callback puts the stream in blocking mode, so Pa_ReadStream and Pa_WriteStream
        // below pace the loop at one 256-frame block each.
        int err = pa.Pa_OpenStream(ref, in.getPointer(), out.getPointer(), rate, (long) FRAMES,
                0L, (Pointer) null, null);
        if (err != 0) {
            System.out.println("[duplex] Pa_OpenStream(duplex) FAILED: " + pa.Pa_GetErrorText(err));
            System.exit(1);
        }
        Pointer s = ref.getValue();
        if ((err = pa.Pa_StartStream(s)) != 0) {
            System.out.println("[duplex] Pa_StartStream FAILED: " + pa.Pa_GetErrorText(err));
            System.exit(1);
        }

        // 440 Hz test tone at 0.15 amplitude
        Memory inBuf = new Memory((long) FRAMES * inCh * 4);
        Memory outBuf = new Memory((long) FRAMES * outCh * 4);
        float[] cap = new float[FRAMES * inCh];
        int reads = 0, writes = 0, readErr = 0, writeErr = 0;
        float maxInPeak = 0f;
        double phase = 0, dphi = 2 * Math.PI * 440.0 / rate;

        long endNs = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < endNs) {
            // read input
            int re = pa.Pa_ReadStream(s, inBuf, FRAMES);
            // An input overflow still delivers valid data and counts as a read; any other code
            // counts as an error, yet the buffer is still read and scanned below.
            if (re == 0 || re == paInputOverflowed) reads++; else readErr++;
            inBuf.read(0, cap, 0, FRAMES * inCh);
            // The peak covers every channel over the whole run, not just the latest block.
            for (float v : cap) { float a = v < 0 ? -v : v; if (a > maxInPeak) maxInPeak = a; }
            // generate one block of test tone
            for (int i = 0; i < FRAMES; i++) {
                float t = (float) (Math.sin(phase) * 0.15);
                // Wrapping keeps the phase within one cycle; at 44100 Hz, dphi is about 0.0627 rad
                // per frame.
                phase += dphi; if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
                // Samples are interleaved, so frame i, channel c sits at byte (i * outCh + c) * 4;
                // in stereo, frame 3 has L at 24 and R at 28.
                outBuf.setFloat(i * outCh * 4L, t);                 // L
                if (outCh > 1) outBuf.setFloat((i * outCh + 1) * 4L, t); // R
            }
            int we = pa.Pa_WriteStream(s, outBuf, FRAMES);
            if (we == 0 || we == paOutputUnderflowed) writes++; else writeErr++;
        }
        pa.Pa_StopStream(s);
        pa.Pa_CloseStream(s);

        // For example, 6 s at 44100 Hz gives 6 * (int) 172.27 = 1032, so both counts must exceed
        // 619.2.
        int expected = seconds * (int) (rate / FRAMES);
        System.out.printf("[duplex] reads=%d writes=%d (expected ~%d)  readErr=%d writeErr=%d  maxInPeak=%.4f%n",
                reads, writes, expected, readErr, writeErr, maxInPeak);
        boolean ok = reads > expected * 0.6 && writes > expected * 0.6;
        System.out.println(ok ? "[duplex] PASS — input kept flowing alongside output (duplex works)"
                              : "[duplex] FAIL — reads/writes stalled (input starved)");
        System.exit(ok ? 0 : 1);
    }

    /**
     * write() copies the Java fields into the struct's native memory, which must happen before
     * getPointer() is handed to Pa_OpenStream.
     */
    static PortAudioOutput.StreamParameters params(int device, int channels) {
        PortAudioOutput.StreamParameters p = new PortAudioOutput.StreamParameters();
        p.device = device;
        p.channelCount = channels;
        p.sampleFormat = new NativeLong(paFloat32);
        p.suggestedLatency = 0.05;
        p.hostApiSpecificStreamInfo = null;
        p.write();
        return p;
    }

    private MicDuplexTest() { }
}

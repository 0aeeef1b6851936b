/*
 * Runs a MicCapture on the first input device whose lowercased name contains the argument and that
 * also has output channels. It runs input-only first, then is switched to duplex while still
 * running. One sink counts blocks and mixes a scaled copy of each block back out through mixOut.
 * The count taken right after ensureDuplexOutput returns is the baseline, so only blocks read by
 * the reopened stream decide the result. Exit code 2 means no usable device, 1 a failed start or
 * failed check, and 0 a pass.
 */
package DrabeRel.Audio;

/**
 * Manual integration test for MicCapture duplex streams: open input-only,
 * register a monitor-gain sink, then call ensureDuplexOutput(2) while running —
 * the stream reopens with an output side and the loop keeps reading+writing.
 * After the reopen, the block count must keep advancing (no starvation).
 *
 * Arguments: [namesubstr] [seconds]
 */
public final class MicCaptureDuplexTest {

    public static void main(String[] args) throws Exception {
        String want = (args.length > 0 && !args[0].isEmpty()) ? args[0].toLowerCase() : "io";
        int seconds = (args.length > 1 && !args[1].isEmpty()) ? Integer.parseInt(args[1]) : 6;

        PortAudioOutput.DeviceInfo dev = null;
        for (PortAudioOutput.DeviceInfo d : PortAudioOutput.listInputDevices())
            if (dev == null && d.name.toLowerCase().contains(want) && d.maxOutputChannels > 0) dev = d;
        if (dev == null) { System.out.println("[integ] no in+out device matching '" + want + "'"); System.exit(2); }

        double sr = (dev.defaultSampleRate > 0) ? dev.defaultSampleRate : 48000;
        System.out.printf("[integ] device %d '%s' in=%d out=%d @%dHz%n",
                dev.index, dev.name, dev.maxInputChannels, dev.maxOutputChannels, (int) sr);

        MicCapture cap = MicCapture.forDevice(dev.index, sr);
        if (cap == null) { System.out.println("[integ] forDevice returned null"); System.exit(2); }
        // A one-element array lets the lambda, which runs on the capture thread, bump a count that
        // the main thread reads.
        final int[] blocks = {0};
        cap.addSink((st, frames) -> {              // monitor sink
            blocks[0]++;
            // The capture loop reuses st for every block and hands it to each sink, so it is
            // scaled on a copy to leave the dry input untouched.
            float[] wet = st.clone();
            for (int i = 0; i < frames * 2; i++) wet[i] *= 0.3f; // −10dB-ish monitor
            cap.mixOut(wet, frames);
        });

        System.out.println("[phase1] input-only capture (mic VU)...");
        if (!cap.start()) { System.out.println("[integ] start() failed"); System.exit(1); }
        Thread.sleep(1500);
        int b1 = blocks[0];
        System.out.printf("[phase1] running=%b duplex=%b blocks=%d peak=%.4f%n",
                cap.isRunning(), cap.isDuplex(), b1, cap.getPeak());
        // In 1.5 s at 48000 Hz about 187 blocks of 256 frames arrive, so more than 100 shows input
        // is flowing.
        boolean phase1Flowing = b1 > 100;

        System.out.println("[phase2] ensureDuplexOutput(2) — reopen as duplex (like adding a strip)");
        cap.ensureDuplexOutput(2);                 // reopens the stream with output
        int b2 = blocks[0];                        // baseline AFTER the reopen

        long endNs = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < endNs) {
            Thread.sleep(1000);
            System.out.printf("  running=%b duplex=%b blocks=%d peak=%.4f%n",
                    cap.isRunning(), cap.isDuplex(), blocks[0], cap.getPeak());
        }
        int b3 = blocks[0];
        cap.stop();

        int duplexBlocks = b3 - b2;
        // This matches the 256-frame block size MicCapture uses; for example, 6 s at 48000 Hz
        // gives 6 * (int) 187.5 = 1122, and passing then needs more than 673.2 blocks.
        int expected = seconds * (int) (sr / 256);
        System.out.printf("[integ] phase1Blocks=%d  duplexBlocks=%d (expected ~%d)  isDuplex=%b%n",
                b1, duplexBlocks, expected, cap.isDuplex());

        boolean ok = phase1Flowing && duplexBlocks > expected * 0.6;
        System.out.println(ok ? "[integ] PASS — duplex capture kept reading+writing (no starvation)"
                              : "[integ] FAIL — reads stalled after duplex reopen");
        System.exit(ok ? 0 : 1);
    }

    private MicCaptureDuplexTest() { }
}

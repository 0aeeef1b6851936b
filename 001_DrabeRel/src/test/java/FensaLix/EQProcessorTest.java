/*
 * Feeds one second of a 500 Hz stereo tone through the EQ with band 4 cut by 12 dB, and checks
 * that the tone's level falls by more than 6 dB.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The karaoke EQ as PlayerEngine builds it, with the JSFX host from lib/native under APP_HOME
 * (stubs/native/build.sh): a band cut lowers a tone in that band.
 */
class EQProcessorTest {

    /**
     * RMS of the left channel only; each frame is 4 bytes of 16-bit little-endian samples, and the
     * low byte is masked so its sign is not extended.
     */
    private static double rms(byte[] pcm, int fromFrame) {
        double sum = 0;
        int n = 0;
        for (int i = fromFrame; i < pcm.length / 4; i++, n++) {
            short s = (short) ((pcm[i * 4] & 0xff) | (pcm[i * 4 + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / n);
    }

    @Test void cuttingThe500HzBandLowersA500HzTone() {
        EQProcessor eq = new EQProcessor(44100, 2);
        eq.setGain(4, -12f);
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < 44100; i++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * 500 * i / 44100.0));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) s;
                pcm[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        // Measured from frame 22050, the second half only, so the filter's start-up is left out of
        // both readings.
        double in = rms(pcm, 22050);
        // Processed in place in 4096-byte blocks; 4096 is a multiple of the 4-byte frame, so no
        // block splits a frame.
        for (int off = 0; off < pcm.length; off += 4096) eq.process(pcm, off, Math.min(4096, pcm.length - off));
        // A ratio of 0.5 gives about -6.02 dB, so the output level must fall below half the input.
        double db = 20 * Math.log10(rms(pcm, 22050) / in);
        eq.close();
        assertTrue(db < -6, "500 Hz tone after a -12 dB cut of its band: " + db + " dB");
    }
}

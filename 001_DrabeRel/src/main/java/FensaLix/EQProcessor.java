package FensaLix;

import DrabeRel.Jsfx.NativeJsfxChain;
import DrabeRel.Main;

import java.nio.file.Path;

/**
 * Parametric software graphic EQ.
 *
 * All filters: peaking EQ (bandpass-shaped), Q=1.41.
 *
 * Implementation: cascaded second-order IIR peaking filters
 * (biquad, Direct Form II). Processes 16-bit PCM in-place.
 *
 * Thread-safe: gains can be changed from the Swing EDT while the
 * DSP thread is running via volatile write of the coefficient array.
 *
 * Usage:
 *   EQProcessor eq = new EQProcessor(44100, 2);
 *   eq.setGain(0, +6.0f);   // band 0 +6dB
 *   byte[] out = eq.process(buf, 0, len);
 */
public class EQProcessor {

    // ---- Config ----
    private static final float[] BAND_HZ = EQPanel.BAND_HZ;
    /**
     * BANDS follows the panel's band list, so coefficient arrays, gain state and delay lines all
     * resize with it.
     */
    private static final int   BANDS = BAND_HZ.length;
    /**
     * Q sets the biquad bandwidth through alpha = sin(w0) / (2Q); a larger Q narrows every band at
     * once.
     */
    private static final float Q     = 1.41f;  // ~1 octave peaking (−3 dB BW)

    private final int    sampleRate;
    private final int    channels;

    // ---- Gain state (dB) ----
    private final float[] gainDb = new float[BANDS];

    // ---- Biquad coefficients [b0, b1, b2, a1, a2] per band ----
    private volatile float[][] activeCoeffs;   // used by DSP thread
    private volatile float[][] pendingCoeffs = null;
    private volatile boolean   pendingReset  = false;

    // ---- Biquad delay lines (DSP thread only) ----
    // z[band][channel][0..1]
    private final float[][][] z = new float[BANDS][2][2];

    // ---- Native JSFX path (preferred path) ----
    //
    // When the native chain can be created, it loads
    // jsfx/graphic_eq_10band.jsfx and routes audio through it.
    // The Java biquad path remains as the automatic fallback when
    // the native chain is unavailable.
    //
    // jsfxChain is non-null when the JSFX path is active. setGain()
    // forwards each band gain change to the JSFX side as a slider,
    // and process() routes audio through jsfxChain instead of the
    // Java biquad above.
    private final DrabeRel.Jsfx.NativeJsfxChain jsfxChain;
    // Reused interleaved float buffer for the JSFX path so we don't
    // allocate per-buffer. Sized lazily on first process() call once
    // we know the actual buffer length.
    private float[] jsfxFloatBuf;

    public EQProcessor(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        // Input with more than two channels is treated as stereo, since the delay lines hold only
        // two channels per band.
        this.channels   = Math.min(channels, 2);
        // Initialise all bands at 0 dB gain
        float[][] init = new float[BANDS][5];
        for (int b = 0; b < BANDS; b++)
            init[b] = computeCoeffs(b, 0f);
        this.activeCoeffs = init;

        // Try to instantiate the JSFX-backed chain. Escape hatch
        //   -Dqup.jsfx.eq=false   → skip JSFX, force the Java biquad path
        // (default behaviour tries JSFX first, falls back automatically
        // on any failure).
        NativeJsfxChain chain = null;
        // Any value other than "false" (ignoring case), including a missing property, leaves the
        // JSFX path enabled.
        boolean jsfxEnabled = !"false".equalsIgnoreCase(
            System.getProperty("qup.jsfx.eq", "true"));
        if (jsfxEnabled) {
            try {
                chain = new NativeJsfxChain(sampleRate, this.channels);
                // The script is resolved through Main.appFile.
                Path script =
                    Main.appFile("jsfx/graphic_eq_10band.jsfx").toPath();
                chain.load(script);
                System.err.println("[EQProcessor] JSFX path ACTIVE: " + script);
            } catch (Throwable t) {
                System.err.println("[EQProcessor] JSFX path failed, falling back to Java biquad: " + t);
                // A chain that was created but failed to load its script is closed here, so no
                // half-built native chain is kept.
                if (chain != null) {
                    try { chain.close(); } catch (Throwable ignore) {}
                }
                chain = null;
            }
        } else {
            System.err.println("[EQProcessor] Java biquad path ACTIVE (opted out via -Dqup.jsfx.eq=false)");
        }
        this.jsfxChain = chain;
    }

    // ---- Public API ----

    /**
     * Set gain for a band. Safe to call from EDT.
     * @param band  0-based index
     * @param db    gain in dB
     */
    public synchronized void setGain(int band, float db) {
        if (band < 0 || band >= BANDS) return;
        // Gains are not clamped; every value, including NaN, flows straight into computeCoeffs.
        gainDb[band] = db;
        // Recompute on the calling thread (EDT or DSP thread), then publish
        float[][] next = new float[BANDS][5];
        // All bands are recomputed and published as one fresh array, so the DSP thread never sees
        // a mix of old and new coefficients.
        for (int b = 0; b < BANDS; b++)
            next[b] = computeCoeffs(b, gainDb[b]);
        pendingCoeffs = next;
        // The delay lines are cleared only on the next Java-path process() call, because z belongs
        // to the DSP thread.
        pendingReset  = true;
        // When the JSFX path is active, also forward to the native side
        // (JSFX slider index = band + 1).
        if (jsfxChain != null) {
            // JSFX sliders are 1-based, so band 0 maps to slider 1.
            try { jsfxChain.setSlider(band + 1, db); }
            catch (Throwable t) {
                System.err.println("[EQProcessor] JSFX setSlider failed: " + t);
            }
        }
    }

    /** Returns true when all gains are 0 (bypass-equivalent). */
    public boolean isFlat() {
        // A gain under 0.01 dB in magnitude counts as flat; isFlat reads gainDb without the lock.
        for (float g : gainDb) if (Math.abs(g) > 0.01f) return false;
        return true;
    }

    /** True when this EQ can change gain while audio is running without
     *  reloading the chain or waiting for a new song. */
    public boolean supportsLiveGainUpdate() {
        return jsfxChain != null;
    }

    /**
     * Process PCM in-place. Called from DSP thread only.
     *
     * Path selection:
     *   - When the JSFX path is active (jsfxChain != null), this
     *     dispatches into processJsfx() which converts short→float,
     *     runs the native chain, and converts back.
     *   - When JSFX is unavailable, runs the pure-Java biquad path
     *     inline below.
     */
    public byte[] process(byte[] buf, int offset, int length) {
        // A flat EQ returns early on both paths, so neither the JSFX chain nor the delay lines run
        // while every gain is near 0 dB.
        if (isFlat()) return buf;
        if (jsfxChain != null) return processJsfx(buf, offset, length);

        // Copy pending coefficients to active
        float[][] pending = pendingCoeffs;
        // The pending array is taken once into a local, so a setGain racing this line can at worst
        // be applied one buffer later.
        if (pending != null) { activeCoeffs = pending; pendingCoeffs = null; }

        // Reset delay lines on gain change
        if (pendingReset) {
            for (int b = 0; b < BANDS; b++)
                for (int c = 0; c < channels; c++) {
                    z[b][c][0] = 0f; z[b][c][1] = 0f;
                }
            pendingReset = false;
        }

        float[][] coeffs = activeCoeffs;
        // Length is in bytes: 4096 bytes of stereo gives 4096 / 2 / 2 = 1024 frames. A trailing
        // partial frame is ignored.
        int frameCount = length / 2 / channels;
        // Working buffer as float — EQ is applied sample-by-sample;
        // we measure peak output and normalise once at the end.
        // This preserves relative band levels (unlike per-band normalisation
        // which collapses all bands to 0 dB) while guaranteeing no clipping
        // when boosting bands that sum above 1.0.
        float[] floatBuf = new float[frameCount * channels];
        float peak = 0f;

        for (int f = 0; f < frameCount; f++) {
            for (int c = 0; c < channels; c++) {
                // Little-endian 16-bit
                int idx  = offset + (f * channels + c) * 2;
                // The high byte is cast to short to sign-extend it, e.g. bytes 0x00 0x80 give
                // -32768.
                short sv = (short)((buf[idx+1] & 0xFF) << 8 | (buf[idx] & 0xFF));
                float s  = sv / 32768f;

                // Apply all bands sequentially (no inter-band clipping)
                for (int b = 0; b < BANDS; b++) {
                    float[] cb = coeffs[b];
                    float[] zc = z[b][c];
                    // Direct Form II step: w0 = x - a1*z1 - a2*z2, then y = b0*w0 + b1*z1 + b2*z2.
                    // The coefficients are already divided by a0.
                    float w0   = s - cb[3]*zc[0] - cb[4]*zc[1];
                    s          = cb[0]*w0 + cb[1]*zc[0] + cb[2]*zc[1];
                    zc[1]      = zc[0];
                    zc[0]      = w0;
                }
                floatBuf[f * channels + c] = s;
                float abs = Math.abs(s);
                if (abs > peak) peak = abs;
            }
        }

        // Normalise only if the total EQ sum exceeds full scale
        float scale = (peak > 1.0f) ? (1.0f / peak) : 1.0f;

        // Write back with scaling + clamp
        for (int f = 0; f < frameCount; f++) {
            for (int c = 0; c < channels; c++) {
                int idx = offset + (f * channels + c) * 2;
                float s = floatBuf[f * channels + c] * scale;
                // After scaling, +1.0 would round to 32768, so the clamp pins it to 32767.
                int ival = Math.max(-32768, Math.min(32767, Math.round(s * 32768f)));
                buf[idx]   = (byte)(ival & 0xFF);
                buf[idx+1] = (byte)((ival >> 8) & 0xFF);
            }
        }
        return buf;
    }

    /** Native JSFX path: short PCM → float → JSFX chain → short PCM. */
    private byte[] processJsfx(byte[] buf, int offset, int length) {
        int frameCount  = length / 2 / channels;
        // The native chain always takes interleaved stereo: 512 mono frames become 1024 floats.
        int stereoN     = frameCount * 2;             // JSFX always 2ch
        // The buffer only grows and is never shrunk, so a later, shorter buffer reuses the larger
        // array.
        if (jsfxFloatBuf == null || jsfxFloatBuf.length < stereoN) {
            jsfxFloatBuf = new float[stereoN];
        }
        float[] fb = jsfxFloatBuf;

        // Pack into interleaved stereo float. If the engine is mono
        // (channels == 1), duplicate the single channel into both JSFX
        // L and R inputs, then mix-down on the way out. 16-bit LE input.
        if (channels == 2) {
            for (int f = 0; f < frameCount; f++) {
                int iL = offset + (f * 2) * 2;
                int iR = offset + (f * 2 + 1) * 2;
                short sL = (short)((buf[iL + 1] & 0xFF) << 8 | (buf[iL] & 0xFF));
                short sR = (short)((buf[iR + 1] & 0xFF) << 8 | (buf[iR] & 0xFF));
                fb[2*f]     = sL / 32768f;
                fb[2*f + 1] = sR / 32768f;
            }
        } else {
            for (int f = 0; f < frameCount; f++) {
                // In mono, each frame is exactly 2 bytes, so the frame index times 2 gives its
                // byte offset.
                int idx = offset + f * 2;
                short sv = (short)((buf[idx + 1] & 0xFF) << 8 | (buf[idx] & 0xFF));
                float s = sv / 32768f;
                fb[2*f]     = s;
                fb[2*f + 1] = s;
            }
        }

        // Run the native chain in-place.
        jsfxChain.process(fb, frameCount);

        // Unpack back to 16-bit LE. Mono-in path mixes the two JSFX
        // output channels down to a single mono output.
        if (channels == 2) {
            for (int f = 0; f < frameCount; f++) {
                int iL = offset + (f * 2) * 2;
                int iR = offset + (f * 2 + 1) * 2;
                int vL = clamp16(Math.round(fb[2*f]     * 32768f));
                int vR = clamp16(Math.round(fb[2*f + 1] * 32768f));
                buf[iL]     = (byte)(vL & 0xFF);
                buf[iL + 1] = (byte)((vL >> 8) & 0xFF);
                buf[iR]     = (byte)(vR & 0xFF);
                buf[iR + 1] = (byte)((vR >> 8) & 0xFF);
            }
        } else {
            for (int f = 0; f < frameCount; f++) {
                int idx = offset + f * 2;
                // Averaging L and R undoes the duplication on input, so a mono signal keeps its
                // level when the JSFX output is symmetric.
                float mixed = (fb[2*f] + fb[2*f + 1]) * 0.5f;
                int v = clamp16(Math.round(mixed * 32768f));
                buf[idx]     = (byte)(v & 0xFF);
                buf[idx + 1] = (byte)((v >> 8) & 0xFF);
            }
        }
        return buf;
    }

    private static int clamp16(int v) {
        if (v >  32767) return  32767;
        if (v < -32768) return -32768;
        return v;
    }

    /**
     * Release the native JSFX chain if it was instantiated. No-op for
     * the Java biquad fallback path.
     */
    public void close() {
        // Close does not null the chain, so calling process() after close() still reaches the
        // closed native chain.
        if (jsfxChain != null) {
            try { jsfxChain.close(); } catch (Throwable ignore) {}
        }
    }

    // ---- Biquad coefficient calculator ----

    private float[] computeCoeffs(int b, float dB) {
        float f0 = BAND_HZ[b];
        // For peaking EQ, A = 10^(dB/40). At +6 dB, A ≈ 1.41, and the peak gain is A² ≈ 2.
        float A  = (float) Math.pow(10.0, dB / 40.0);
        // w0 is the band centre in radians per sample: 1 kHz at 44.1 kHz ≈ 0.1425.
        float w0 = (float) (2 * Math.PI * f0 / sampleRate);
        float sinW = (float) Math.sin(w0);
        float cosW = (float) Math.cos(w0);
        float alpha = sinW / (2f * Q);

        float b0 = 1f + alpha * A;
        float b1 = -2f * cosW;
        float b2 = 1f - alpha * A;
        // At 0 dB, A = 1, so the numerator equals the denominator and the filter passes the signal
        // unchanged.
        float a0 = 1f + alpha / A;
        float a1 = -2f * cosW;
        float a2 = 1f - alpha / A;

        return new float[]{ b0/a0, b1/a0, b2/a0, a1/a0, a2/a0 };
    }
}

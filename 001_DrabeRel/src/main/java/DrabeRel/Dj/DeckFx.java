package DrabeRel.Dj;

import DrabeRel.Jsfx.NativeJsfxChain;

import FensaLix.PcmInsert;

import java.io.File;
import java.nio.file.Path;

/**
 * A single deck channel-strip FX unit: ONE JSFX plugin, bypassable, hosted in its
 * own NativeJsfxChain, running INLINE on one deck's rendered PCM.
 *
 * Each deck gets its own instance wrapping its own chain, so every deck keeps
 * independent plugin state. setSlider() forwards live slider values to the
 * running plugin.
 *
 * THE INTERFACE. PcmInsert is a two-method contract: isBypassed() and
 * process(byte[] interleaved s16le, offset, length). This class satisfies it by
 * converting the s16le region to interleaved float[], calling
 * NativeJsfxChain.process(float[], frames), and converting back in place.
 *
 * SAFE BY CONSTRUCTION: a missing host leaves the chain null and the unit
 * bypassed; a load or process failure bypasses the unit.
 */
public final class DeckFx implements PcmInsert {

    private final Deck.Id deckId;

    /** Created in the constructor; null = no JSFX host available. */
    private volatile NativeJsfxChain chain;

    /** True until a plugin is loaded successfully. Default TRUE = pass audio
     *  through untouched, so an unassigned strip is a no-op. */
    private volatile boolean bypassed = true;

    /** Display name of the loaded plugin. */
    private volatile String loadedName = null;

    /** Reused float scratch so we do not allocate per PCM buffer. Grown on demand. */
    private float[] scratch = new float[0];

    /**
     * The chain is two-channel, matching the stereo frame count used in process().
     */
    public DeckFx(Deck.Id deckId, float sampleRate) {
        this.deckId = deckId;
        try {
            // Catching Throwable also catches linkage errors from a missing native library, not
            // just exceptions.
            this.chain = new NativeJsfxChain(sampleRate, 2);
        } catch (Throwable t) {
            // Host unavailable -> stay dead, deck audio passes through unaffected.
            System.err.println("[DeckFx " + deckId + "] no JSFX host: " + t);
            this.chain = null;
        }
    }

    /** Load a plugin file into this deck's chain. Returns true on success, in which
     *  case the effect is live (not bypassed). */
    public boolean load(File jsfxFile) {
        NativeJsfxChain c = chain;
        // A null chain, null file or non-file path returns false and leaves the bypass flag as it
        // was.
        if (c == null || jsfxFile == null || !jsfxFile.isFile()) {
            System.err.println("[DeckFx " + deckId + "] cannot load " + jsfxFile);
            return false;
        }
        try {
            c.load(Path.of(jsfxFile.getAbsolutePath()));
            loadedName = jsfxFile.getName();
            bypassed = false; // a successfully-loaded effect is live on its next buffer
            System.out.println("[DeckFx " + deckId + "] loaded " + loadedName);
            return true;
        } catch (Throwable t) {
            System.err.println("[DeckFx " + deckId + "] load failed: " + t);
            // A failed load re-bypasses the unit even if an earlier plugin had been live.
            bypassed = true;
            return false;
        }
    }

    /**
     * Setting false while the chain is null has no effect, because isBypassed() and process()
     * still check the chain.
     */
    public void setBypassed(boolean b) { this.bypassed = b; }

    @Override
    public boolean isBypassed() {
        // No host = nothing to run = hard bypass.
        return bypassed || chain == null;
    }

    public String loadedName() { return loadedName; }

    /** Forward a live slider value straight to the running plugin. */
    public void setSlider(int index, double value) {
        NativeJsfxChain c = chain;
        if (c == null) return;
        try { c.setSlider(index, value); } catch (Throwable t) {
            System.err.println("[DeckFx " + deckId + "] setSlider: " + t);
        }
    }

    @Override
    public byte[] process(byte[] pcm, int offset, int length) {
        NativeJsfxChain c = chain;
        // Returns the same array; this unit never allocates a new output buffer.
        if (c == null || bypassed || length <= 0) return pcm;

        // s16le interleaved -> float[] interleaved at frame granularity.
        final int samples = length / 2;       // total interleaved s16 samples
        final int frames  = samples / 2;      // stereo frames
        if (frames <= 0) return pcm;

        try {
            if (scratch.length < samples) scratch = new float[samples];
            float[] st = scratch;

            int i = 0, b = offset;
            while (i < samples) {
                // Little-endian: the low byte comes first, and the short cast restores the sign.
                short v = (short) ((pcm[b + 1] & 0xFF) << 8 | (pcm[b] & 0xFF));
                st[i] = v / 32768f;
                i++; b += 2;
            }

            c.process(st, frames);

            i = 0; b = offset;
            while (i < samples) {
                // Values at or above 1.0 after processing scale past 32767 and are clamped, not
                // wrapped.
                int v = Math.round(st[i] * 32768f);
                if (v > 32767) v = 32767;
                if (v < -32768) v = -32768;
                pcm[b] = (byte) (v & 0xFF);
                pcm[b + 1] = (byte) ((v >> 8) & 0xFF);
                i++; b += 2;
            }
        } catch (Throwable t) {
            // A host fault must never interrupt playback: drop to bypass and
            // hand the buffer back.
            System.err.println("[DeckFx " + deckId + "] process failed, bypassing: " + t);
            // Stays bypassed after a fault until load() or setBypassed(false) is called again. A
            // fault after the first write loop can leave the buffer partly written.
            bypassed = true;
        }
        return pcm;
    }

    /** Release the native chain. Idempotent. */
    public void close() {
        NativeJsfxChain c = chain;
        // The chain is cleared before closing, so concurrent process() calls see null and pass
        // audio through.
        chain = null;
        bypassed = true;
        if (c != null) {
            try { c.close(); } catch (Throwable ignored) { }
        }
    }
}

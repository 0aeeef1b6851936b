package DrabeRel.Audio;

import DrabeRel.Jsfx.NativeJsfxChain;
import DrabeRel.Main;

/**
 * One live mic channel: the capture of its input slot on the {@link MicInputBus}, through the
 * {@code jsfx/mic_reverb_delay.jsfx} effect (sliders 1-5: wet, delay ms, delay feedback, reverb
 * mix, reverb size), mixed out on the same device's duplex output. Without the effect the dry
 * mic is still heard.
 */
public final class MicStrip implements MicCapture.Sink {

    public final int id;
    private volatile String label;
    private volatile int inputSlot = -1;
    private volatile float wet = 0.40f;
    private volatile float delayMs = 300f;
    private volatile float delayFb = 0.35f;
    private volatile float reverbMix = 0.30f;
    private volatile float reverbSize = 0.60f;

    private volatile MicCapture capture;
    private volatile NativeJsfxChain fx;
    /**
     * Only grows, so onAudio allocates only when a larger block arrives.
     */
    private float[] work = new float[0];   // capture thread only

    public MicStrip(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() { return id; }
    public String getLabel() { return label; }

    public int getInputSlot() { return inputSlot; }

    /** Moves the strip to another input; a running strip follows at once. */
    public void setInputSlot(int slot) {
        // A non-null capture means the strip is running.
        boolean running = capture != null;
        if (running) stop();
        inputSlot = slot;
        if (running) start();
    }

    public float getWet() { return wet; }
    /**
     * Values are kept so start() can replay them into a new chain, and forwarded to a loaded one.
     */
    public void setWet(float v) { wet = v; slider(1, v); }
    public float getDelayMs() { return delayMs; }
    public void setDelayMs(float v) { delayMs = v; slider(2, v); }
    public float getDelayFb() { return delayFb; }
    public void setDelayFb(float v) { delayFb = v; slider(3, v); }
    public float getReverbMix() { return reverbMix; }
    public void setReverbMix(float v) { reverbMix = v; slider(4, v); }
    public float getReverbSize() { return reverbSize; }
    public void setReverbSize(float v) { reverbSize = v; slider(5, v); }

    private void slider(int index, double value) {
        // Read once, since stop() can clear fx while this runs.
        NativeJsfxChain c = fx;
        if (c != null) c.setSlider(index, value);
    }

    /** Peak of the strip's input, 0..1; 0 while its input is not open. */
    public float inputLevel() {
        MicCapture c = capture;
        return c != null && c.isRunning() ? c.getPeak() : 0f;
    }

    /** Attaches to the input slot's capture, loads the effect and opens the output side. */
    public synchronized void start() {
        if (capture != null) return;
        MicCapture c = MicInputBus.get().captureFor(inputSlot);
        // No capture for the slot: the strip stays stopped.
        if (c == null) return;
        try {
            NativeJsfxChain chain = new NativeJsfxChain(c.getSampleRate(), 2);
            chain.load(Main.appFile("jsfx/mic_reverb_delay.jsfx").toPath());
            fx = chain;
            // Replays the stored settings so a new chain starts where the strip left off.
            slider(1, wet);
            slider(2, delayMs);
            slider(3, delayFb);
            slider(4, reverbMix);
            slider(5, reverbSize);
        } catch (Throwable t) {
            fx = null;
            System.err.println("[MicStrip] " + label + ": effect unavailable, dry monitor only: " + t);
        }
        c.ensureDuplexOutput(2);
        c.addSink(this);
        // Set last: onAudio returns early while capture is null, so nothing mixes before output
        // and sink are in place.
        capture = c;
    }

    public synchronized void stop() {
        MicCapture c = capture;
        // Cleared first, so onAudio calls from here on return without mixing.
        capture = null;
        if (c != null) c.removeSink(this);
        NativeJsfxChain chain = fx;
        fx = null;
        if (chain != null) chain.close();
    }

    /** The input bus changed: reattach, as the slot's capture may be new or gone. */
    public void onInputsChanged() {
        // Restarts only when the slot's capture differs from the attached one.
        if (capture != MicInputBus.get().captureFor(inputSlot)) {
            stop();
            start();
        }
    }

    /** The output route changed: reopen the strip on it. */
    public void reopenOutput() {
        stop();
        start();
    }

    @Override
    public void onAudio(float[] stereoLR, int frames) {
        MicCapture c = capture;
        if (c == null) return;
        // Two interleaved floats per frame; the copy lets the effect work without touching the
        // capture's buffer.
        int n = frames * 2;
        if (work.length < n) work = new float[n];
        System.arraycopy(stereoLR, 0, work, 0, n);
        NativeJsfxChain chain = fx;
        if (chain != null) chain.process(work, frames);
        // With no effect the dry copy is mixed out.
        c.mixOut(work, frames);
    }
}

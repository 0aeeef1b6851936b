package DrabeRel.Dj;

import DrabeRel.Main;

import FensaLix.PcmInsert;

/**
 * A deck's channel-strip 3-band ISOLATOR -- low / mid / high gain, hosted as a
 * JSFX.
 *
 * It is NOT a new engine. It is the existing {@link DeckFx} host pointed at
 * jsfx/dj_isolator.jsfx: three independent 0..1 band sliders, where 0 kills a
 * band and 1 passes it at unity.
 *
 * BYPASS IS AUTOMATIC. With the three faders flat the isolator reports
 * bypassed, so the host is not called. Engaging a band engages the host.
 */
public final class DeckIsolator implements PcmInsert {

    /**
     * The host is created per deck, so each deck keeps its own isolator plugin state.
     */
    private final DeckFx host;

    /** Per-band gains, starting at unity. */
    private volatile float low = 1f, mid = 1f, high = 1f;

    public DeckIsolator(Deck.Id deckId, float sampleRate) {
        this.host = new DeckFx(deckId, sampleRate);
    }

    /** Load the isolator plugin and send it the current band gains. Returns
     *  false when the plugin could not be loaded, in which case the deck simply
     *  has no isolator. */
    public boolean load() {
        // If loading fails, loaded stays false and isBypassed() stays true, so the host is never
        // called.
        boolean ok = host.load(Main.appFile("jsfx/dj_isolator.jsfx"));
        if (!ok) {
            System.err.println("[DeckIsolator] could not load dj_isolator.jsfx -- this deck cannot isolate; recipes that need it will stand down");
        } else {
            push(); // send the current band gains to the plugin
        }
        // loaded is set after push(), so process() cannot see loaded while the sliders are still
        // unsent.
        this.loaded = ok;
        return ok;
    }

    /** True once the plugin loaded. */
    public boolean isLoaded() { return loaded; }
    private volatile boolean loaded = false;

    /** Set all three bands at once, each clamped to 0..1. */
    public void set(double lowGain, double midGain, double highGain) {
        // Values are clamped before storing, so out-of-range input such as 1.5 becomes exactly 1.0
        // and counts as flat.
        low = clamp(lowGain); mid = clamp(midGain); high = clamp(highGain);
        push();
    }

    public float low()  { return low; }
    public float mid()  { return mid; }
    public float high() { return high; }

    /** Back to flat -- isBypassed() goes true and the host stops being called. */
    public void reset() { set(1.0, 1.0, 1.0); }

    /** True when every band is at unity, which sounds the same as no isolator,
     *  so it is reported as bypassed. */
    public boolean isFlat() {
        // Exact float equality works because clamp maps any input at or above 1 to exactly 1f.
        return low == 1f && mid == 1f && high == 1f;
    }

    private static float clamp(double v) {
        return (float) Math.max(0.0, Math.min(1.0, v));
    }

    private void push() {
        // Slider indices are 1-based here: 1 is low, 2 is mid, 3 is high.
        host.setSlider(1, low);
        host.setSlider(2, mid);
        host.setSlider(3, high);
    }

    @Override
    public boolean isBypassed() {
        return !loaded || isFlat();
    }

    @Override
    public byte[] process(byte[] pcm, int offset, int length) {
        // Even if a caller skips isBypassed(), a flat or unloaded isolator
        // passes the audio through without calling the host.
        if (isBypassed()) return pcm;
        // The DeckFx host can still bypass itself on a load or process fault, returning the buffer
        // unchanged.
        return host.process(pcm, offset, length);
    }

    public void close() {
        host.close();
    }
}

package DrabeRel.Audio;

/**
 * Shared ASIO output for the mains device.
 *
 * <p>Every writer to the mains device goes through this singleton. Only one
 * ASIO stream is open at a time; {@link #ensureOpen} reuses it when the driver
 * and mains pair match, and reopens it otherwise.
 */
public final class MainsAsioBus {

    /** Process-wide instance. */
    private static final MainsAsioBus INSTANCE = new MainsAsioBus();
    /** Output slot for the mains bus. */
    public static final int MAINS  = 0;

    public static MainsAsioBus get() { return INSTANCE; }

    /** Output slot for the DJ filler. */
    public static final int FILLER = 1;

    private volatile AsioOutput asio;
    private String openDriver;

    private int openMainsPair = -1;



    private MainsAsioBus() {}

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /**
     * Open the ASIO stream if it is not already open for this (driver, mains pair). Idempotent.
     * If the stream is already running for the same driver and pair this returns true
     * immediately without touching the driver.
     */
    public synchronized boolean ensureOpen(String driver, int mainsPair) {
        if (!AsioOutput.isAvailable() || driver == null) return false;

        // Read once, so the check and the reuse see the same instance.
        AsioOutput a = asio;
        if (a != null && a.isRunning()
                && driver.equals(openDriver)
                && openMainsPair == mainsPair) return true;
        // The AsioOutput instance is reused on reopen; only open() switches driver or pair.
        if (a == null) { a = new AsioOutput(); asio = a; }
        boolean ok = a.open(driver, mainsPair);
        // After a failed open the cached key is cleared, so the next call always retries open().
        if (ok) { openDriver = driver; openMainsPair = mainsPair; }
        else    { openDriver = null; openMainsPair = -1; }
        return ok;
    }

    /**
     * Same as {@link #ensureOpen(String, int)}.
     */
    public boolean ensureOpenMains(String driver, int mainsPair) {
        return ensureOpen(driver, mainsPair);
    }

    /** True if the ASIO device is currently open. */
    public boolean fillerAvailable() { AsioOutput a = asio; return a != null && a.isRunning(); }

    /** Write int16-LE interleaved stereo PCM to the DJ filler output. No-op if there is no output. */
    public void writeFiller(byte[] pcm, int off, int len) {
        // Every hot-path method reads the volatile field once, so shutdown() nulling it mid-call
        // cannot cause an NPE.
        AsioOutput a = asio;
        if (a != null) a.write(FILLER, pcm, off, len);
    }

    /** Set the DJ-filler volume. No-op if there is no output. */
    public void setFillerVolume(float v) {
        AsioOutput a = asio;
        if (a != null) a.setVolume(FILLER, v);
    }

    // Per-deck ASIO strip fan-out ---------------------------------------

    /**
     * Claim an input slot for a deck strip. Returns the slot index, or -1 if there
     * is no output.
     */
    public int registerStripInput() {
        AsioOutput a = asio;
        return (a != null) ? a.registerInput() : -1;
    }

    /** Release a strip slot claimed via {@link #registerStripInput()}. */
    public void unregisterStripInput(int slot) {
        AsioOutput a = asio;
        if (a != null) a.unregisterInput(slot);
    }

    /** Write 16-bit interleaved stereo PCM for one strip. No-op if there is no output. */
    public void writeStrip(int slot, byte[] pcm, int off, int len) {
        AsioOutput a = asio;
        if (a != null) a.write(slot, pcm, off, len);
    }

    /** Per-strip volume 0..1. */
    public void setStripVolume(int slot, float v) {
        AsioOutput a = asio;
        if (a != null) a.setVolume(slot, v);
    }

    /** Drain a single strip's queued audio. Other strips keep flowing. */
    public void flushStrip(int slot) {
        AsioOutput a = asio;
        if (a != null) a.flushPair(slot);
    }

    /** Playback latency for the given strip, in frames. 0 when there is no output. */
    public long getStripLatencyFrames(int slot) {
        AsioOutput a = asio;
        return (a != null) ? a.getPlaybackLatencyFrames(slot) : 0L;
    }

    /**
     * Return the AsioOutput for direct access.
     * Returns null if the device isn't running.
     */
    public AsioOutput mains() {
        AsioOutput a = asio;
        return (a != null && a.isRunning()) ? a : null;
    }

    public boolean isRunning() {
        AsioOutput a = asio;
        return a != null && a.isRunning();
    }

    /** Flush queued audio for the specified pair immediately. */
    public void flush(int pairIdx) {
        AsioOutput a = asio;
        if (a != null) a.flushPair(pairIdx);
    }

    /** Close the ASIO stream unconditionally. */
    public synchronized void shutdown() {
        AsioOutput a = asio;
        if (a != null) {
            // Errors from the driver's shutdown are swallowed so the state below is always reset.
            try { a.shutdown(); } catch (Exception ignored) {}
        }
        asio          = null;
        openDriver    = null;
        openMainsPair = -1;
    }
}

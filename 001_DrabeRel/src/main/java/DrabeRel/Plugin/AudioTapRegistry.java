package DrabeRel.Plugin;

import com.cyvatix.plugin.AudioTap;

import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Holds installed {@link AudioTap}s and fans the engine's source audio out
 * to them.
 *
 * <p>Taps are registered PER AUDIO TRACK (filler / karaoke) and each
 * fan-out call delivers that track's PCM to that track's registered taps
 * ONLY — the other track's audio is invisible to a track's taps.
 *
 * <p>This runs for every source-audio buffer, so the fast path — no installed taps —
 * stays a cheap empty-check with zero allocation.
 *
 * <p>A misbehaving tap must never break the audio thread: any Throwable it throws is
 * caught, a warning is logged, and that tap is dropped.
 */
public final class AudioTapRegistry {

    private static final Logger LOG = Logger.getLogger("QUP.AudioTap");

    /* Thread-safe: iteration can run on the audio callback thread while taps are
     * installed/removed from another thread; ConcurrentHashMap's weakly-consistent
     * iterator never throws ConcurrentModificationException mid-fan-out. */
    private static final java.util.Map<String, AudioTap> fillerTaps  = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, AudioTap> karaokeTaps = new java.util.concurrent.ConcurrentHashMap<>();

    private AudioTapRegistry() { }

    /** Install / replace / (tap == null) remove {@code pluginId}'s tap on the
     *  FILLER track. */
    public static void setFillerTap(String pluginId, AudioTap tap) {
        // A null id is ignored outright, since ConcurrentHashMap rejects null keys and a null id
        // names no tap.
        if (pluginId == null) return;
        if (tap == null) {
            // Logs only when a tap was actually present, so removing an absent id stays silent.
            if (fillerTaps.remove(pluginId) != null)
                LOG.info("Filler audio tap removed: " + pluginId);
        } else {
            // A second install under the same id replaces the earlier tap, so each plugin holds at
            // most one filler tap.
            fillerTaps.put(pluginId, tap);
            LOG.info("Filler audio tap installed: " + pluginId);
        }
    }

    /** True if any FILLER-track tap is installed, so callers can skip
     *  per-buffer work when nothing listens. */
    public static boolean hasFillerTaps() { return !fillerTaps.isEmpty(); }

    /** Fan one FILLER-track (music/filler source) buffer
     *  out to every registered filler tap. Fast no-op when none are installed. */
    public static void fillerAudio(byte[] pcm, int offset, int length, AudioFormat format) {
        // Zero or negative lengths are dropped here, so taps never see an empty buffer.
        if (fillerTaps.isEmpty() || length <= 0) return;
        for (java.util.Map.Entry<String, AudioTap> e : fillerTaps.entrySet()) {
            try {
                e.getValue().onAudio(pcm, offset, length, format);
            } catch (Throwable t) {
                // Removing during iteration is allowed on this map; the failing tap gets no
                // further buffers, while the others still receive this one.
                fillerTaps.remove(e.getKey());
                LOG.warning("Filler audio tap threw, removing " + e.getKey() + ": " + t);
            }
        }
    }

    /** Install / replace / (tap == null) remove {@code pluginId}'s tap on the
     *  KARAOKE track. */
    public static void setKaraokeTap(String pluginId, AudioTap tap) {
        if (pluginId == null) return;
        if (tap == null) {
            if (karaokeTaps.remove(pluginId) != null)
                LOG.info("Karaoke audio tap removed: " + pluginId);
        } else {
            // Same rule as the filler track: one karaoke tap per plugin id, and the latest install
            // wins.
            karaokeTaps.put(pluginId, tap);
            LOG.info("Karaoke audio tap installed: " + pluginId);
        }
    }

    /** True if any KARAOKE-track tap is installed —
     *  the same check {@link #hasFillerTaps} offers for the filler track. */
    public static boolean hasKaraokeTaps() { return !karaokeTaps.isEmpty(); }

    /** Fan one KARAOKE-track buffer
     *  out to every registered karaoke tap. Fast no-op when none are installed. */
    public static void karaokeAudio(byte[] pcm, int offset, int length, AudioFormat format) {
        if (karaokeTaps.isEmpty() || length <= 0) return;
        for (java.util.Map.Entry<String, AudioTap> e : karaokeTaps.entrySet()) {
            try {
                e.getValue().onAudio(pcm, offset, length, format);
            } catch (Throwable t) {
                // Same drop-on-throw rule as fillerAudio, with the removal applied only to the
                // karaoke map.
                karaokeTaps.remove(e.getKey());
                LOG.warning("Karaoke audio tap threw, removing " + e.getKey() + ": " + t);
            }
        }
    }

    /** Remove every installed tap on both tracks. */
    public static void clear() {
        // The two maps are cleared one after the other, so a fan-out running meanwhile may still
        // see taps on the second track.
        fillerTaps.clear();
        karaokeTaps.clear();
    }
}
